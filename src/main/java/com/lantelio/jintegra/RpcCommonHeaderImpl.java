/*
 * Serves the protocol's constants by index through one switch: indexes 0 to 8 give the PDU type
 * numbers, 21 to 23 give the common header's length and version, and 24 to 27 give the pfc_flags
 * bits. Any other index, 9 to 20 included, throws IllegalArgumentException with the index as its
 * message.
 */
package com.lantelio.jintegra;

/**
 * The DCE/RPC 5.0 connection-oriented constants: the PDU types, the common
 * header's length and version, and the flags of its pfc_flags byte.
 */
final class RpcCommonHeaderImpl implements IRpcCommonHeader, RpcPduPart {

    public int getValue(int index) {
        switch (index) {
            case 0: return 0;      // request
            case 1: return 2;      // response
            case 2: return 3;      // fault
            case 3: return 11;     // bind
            case 4: return 12;     // bind_ack
            case 5: return 13;     // bind_nak
            case 6: return 14;     // alter_context
            case 7: return 15;     // alter_context_resp
            case 8: return 16;     // auth3
            case 21: return 16;    // common header length
            case 22: return 5;     // major version
            case 23: return 0;     // minor version
            case 24: return 0x01;  // first fragment
            case 25: return 0x02;  // last fragment
            // The OR of the first and last fragment flags, 0x01 | 0x02, for a PDU that holds a
            // whole call in one fragment.
            case 26: return 0x03;  // first and last fragment
            case 27: return 0x80;  // object uuid present
            default: throw new IllegalArgumentException(Integer.toString(index));
        }
    }
}

/*
 * Writes a bind-reject PDU that answers a bind with its call id, a context id and fixed trailing
 * values. It also parses one, tolerating a body that ends after the context id.
 */
package com.lantelio.jintegra;

import java.io.EOFException;
import java.io.IOException;

final class RpcBindNakPdu implements RpcPduPart
{
  long sessionId;
  int contextId;
  long timestamp;

  RpcBindNakPdu(RpcBindPdu header, int contextId)
  {
    // The bind's call id is stored as sessionId and becomes the call id of the reply header.
    this.sessionId = header.getCallId();
    this.contextId = contextId;
  }

  RpcBindNakPdu(NdrInputReader in) throws IOException
  {
    in.begin(decodeString(""));
    this.contextId = in.readUnsignedShort(decodeString(""), decodeString(""));
    // If the stream ends here, the two bytes are skipped and timestamp stays 0.
    try {
      int i = in.readUnsignedByte(decodeString(""), decodeString(""));
      int j = in.readUnsignedByte(decodeString(""), decodeString(""));
      this.timestamp = in.readUnsignedInt(decodeString(""), decodeString(""));
    }
    catch (EOFException ignored) {
    }
    in.end();
  }

  void write(NdrOutputStream out) throws IOException {
    out.begin(decodeString(""));
    IRpcCommonHeader header = ((IRpcCommonHeader)InternalInstanciator.getObj(this));
    int versionStatus = header.getValue(5);
    int flagsValue = header.getValue(26);
    // The header gets an explicit length of 20. Its first value and flags come from slots 5 and 26
    // of the common header values.
    new RpcFragmentHeader(versionStatus, flagsValue, this.sessionId, 20).write(out);
    out.writeShortAligned(this.contextId, decodeString(""), decodeString(""));
    // The two bytes come from slots 22 and 23, and the fixed value 5 follows them.
    out.writeByteAligned(header.getValue(22), decodeString(""), decodeString(""));
    out.writeByteAligned(header.getValue(23), decodeString(""), decodeString(""));
    out.writeLongField(5L, decodeString(""), decodeString(""));
    out.end();
  }

  private static final String decodeString(String s)
  {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++)
      c[i] = (char)(c[i] ^ "\u007F99\033b".charAt(i % 5));
    return new String(c);
  }
}

/*
 * Looks up a DCE/RPC header constant by its index.
 */
package com.lantelio.jintegra;

/**
 * The constants of the DCE/RPC connection-oriented PDU header, by index.
 */
interface IRpcCommonHeader {

    int getValue(int index);
}

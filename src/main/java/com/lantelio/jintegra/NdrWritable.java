/*
 * Lets a PDU writer marshal a body without knowing its concrete type.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Something that writes itself as the body of a PDU.
 */
interface NdrWritable {

    void writeTo(NdrOutputStream out) throws IOException;
}

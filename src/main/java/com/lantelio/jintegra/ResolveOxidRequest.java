/*
 * Sends an oxid value and parses the reply into a Moniker and a Uuid, which callers read through
 * getIpid and getStringBindings. writeBody writes the hyper oxid, then the count one as a short
 * and as a long, then a single short. readBody throws when the first long is zero; otherwise it
 * builds the Moniker from the stream, reads the Uuid and discards the remaining fields in order.
 * Both getters return null until readBody has finished.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ResolveOxidRequest extends Rpc {
  long oxid;
  private Uuid ipid;
  private Moniker stringBindings;

  String operationName() {
    return decodeString14("");
  }

  Uuid getIpid() {
    return this.ipid;
  }

  Moniker getStringBindings() {
    return this.stringBindings;
  }

  ResolveOxidRequest(long oxid) {
    this.oxid = oxid;
  }

  void writeBody(NdrOutputStream out) throws IOException {
    out.begin(decodeString14(""));
    out.writeHyper(this.oxid, decodeString14(""), decodeString14(""));
    out.writeUnsignedShort(1, decodeString14(""), decodeString14(""));
    out.writeUnsignedLong(1L, decodeString14(""), decodeString14(""));

    out.writeUnsignedShort(7, decodeString14(""), decodeString14(""));
    out.end();
  }

  void readBody(NdrInputReader in) throws IOException {
    in.begin(decodeString14(""));
    long content = in.readUnsignedLong(decodeString14(""), decodeString14(""));
    // A zero here means the reply carries no binding array, so parsing stops with an error instead
    // of building a Moniker.
    if (content == 0L)
      throw new RuntimeException(ErrorMessages.IOXID_RESOLVER_NO_DUAL_STRING_ARRAY);
    in.readUnsignedLong(decodeString14(""), decodeString14(""));

    // The Moniker is built straight from the stream, so the Uuid read that follows starts where
    // the Moniker's reads stop.
    this.stringBindings = new Moniker(in);

    this.ipid = in.readUuid(decodeString14(""), decodeString14(""));

    in.readUnsignedLong(decodeString14(""), decodeString14(""));

    // The two shorts in this nested section are read and dropped; they still have to be consumed
    // so that the final long is read from the right position.
    in.begin(decodeString14(""));

    in.readUnsignedShort(decodeString14(""), decodeString14(""));
    in.readUnsignedShort(decodeString14(""), decodeString14(""));

    in.end();

    in.readUnsignedLong(decodeString14(""), decodeString14(""));

    in.end();
  }

  @Override
  int opnum() {
    return 4;
  }

  private static String decodeString14(String arg) {
    char[] c = arg.toCharArray();
    for (int i = 0; i < c.length; i++)
      c[i] =
          (char)
              (c[i]
                  ^ (i % 5 == 0
                      ? '\022'
                      : i % 5 == 1
                          ? '>'
                          : i % 5 == 2 ? 'y' : i % 5 == 3 ? '=' : 'l'));
    return new String(c);
  }
}

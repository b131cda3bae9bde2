/*
 * A call with operation number 1. Its request body is one 64-bit hyper, the set id given at
 * construction, inside a begin/end pair, and its response body reads nothing.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class SimplePingRequest extends Rpc {
  long setId;

  SimplePingRequest(long setId) {
    this.setId = setId;
  }

  String operationName() {
    return decodeString15("");
  }

  void writeBody(NdrOutputStream out) throws IOException {
    out.begin(decodeString15(""));
    out.writeHyper(this.setId, decodeString15(""), decodeString15(""));
    out.end();
  }

  void readBody(NdrInputReader in) throws IOException {}

  @Override
  int opnum() {
    return 1;
  }

  /**
   * Returns a string of the same length, each character XORed with one of five fixed characters
   * chosen by its index modulo 5.
   */
  private static String decodeString15(String arg) {
    char[] c = arg.toCharArray();
    for (int i = 0; i < c.length; i++)
      c[i] =
          (char)
              (c[i]
                  ^ (i % 5 == 0
                      ? '3'
                      : i % 5 == 1
                          ? 'L'
                          : i % 5 == 2 ? '+' : i % 5 == 3 ? 'z' : '\004'));
    return new String(c);
  }
}

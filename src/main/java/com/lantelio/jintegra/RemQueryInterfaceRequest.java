/*
 * Builds the query-interface RPC (opnum 3), which asks for one more interface on an object already
 * identified by its IPID, and parses the object reference in the reply. The caller sends the body
 * written by writeBody, then feeds the reply to readBody, then reads the result with getObjRef.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemQueryInterfaceRequest extends Rpc {
  Uuid ipid;
  Uuid iid;
  StdObjRef objRef;

  /**
   * Null until readBody has parsed a reply with a zero result.
   */
  StdObjRef getObjRef() {
    return this.objRef;
  }

  RemQueryInterfaceRequest(Uuid ipid, Uuid iid) {
    this.ipid = ipid;
    this.iid = iid;
  }

  String operationName() {
    return decodeString12("");
  }

  void writeBody(NdrOutputStream out) throws IOException {
    out.begin(decodeString12(""));
    writeHeader(out);

    out.writeUuid(this.ipid, decodeString12(""));
    // The fixed values 30 and 1 come before the array, whose single entry is the requested iid.
    out.writeUnsignedLong(30L, decodeString12(""), decodeString12(""));
    out.writeUnsignedShort(1, decodeString12(""), decodeString12(""));
    out.begin(decodeString12(""));
    out.writeUnsignedLong(1L, decodeString12(""), decodeString12(""));
    out.writeUuid(iid, decodeString12(""));
    out.end();
  }

  void readBody(NdrInputReader in) throws IOException {
    in.begin(decodeString12(""));
    readResponse(in);

    in.begin(decodeString12(""));
    long ptrReferent = in.readUnsignedLong(decodeString12(""), decodeString12(""));
    // A zero first referent means the reply has no results. The array that follows is logged in
    // hex, for example values 5 and 255 log as "5 ff ", and the call fails.
    if (ptrReferent == 0L) {
      StringBuffer sb = new StringBuffer();
      int arraySize = in.readArraySize();
      for (int i = 0; i < arraySize; i++) {
        int value = in.readInt(null, null);
        sb.append(Integer.toHexString(value) + " ");
      }
      Log.info(ErrorMessages.translate(ErrorMessages.NO_QI_RESULT, sb));
      throw new RuntimeException(ErrorMessages.NO_QI_RESULTS_IN_RESPONSE);
    }

    ptrReferent = in.readUnsignedLong(decodeString12(""), decodeString12(""));
    // Only a second referent of 1 carries a result. Any other value skips straight to closing the
    // sections.
    if (ptrReferent == 1L) {
      long resultHR = in.readUnsignedLong(decodeString12(""), decodeString12(""));
      // A nonzero result is logged and the method returns at once, so objRef stays null.
      if (resultHR != 0L) {
        Log.info(decodeString12("") + resultHR);
        return;
      }

      // The object reference starts on an 8-byte boundary, so padding is skipped before it is
      // parsed.
      in.align(8);
      this.objRef = new StdObjRef(in);

      Log.log(Log.LEVEL_DEBUG, decodeString12("") + objRef);
    }

    in.end();

    // This last value is read only to consume it.
    in.readUnsignedLong(decodeString12(""), decodeString12(""));
    in.end();
  }

  @Override
  int opnum() {
    return 3;
  }

  /**
   * XORs each char with a five-char key that repeats, so running it twice gives back the input.
   */
  private static String decodeString12(String arg) {
    char[] c = arg.toCharArray();
    for (int i = 0; i < c.length; i++)
      c[i] =
          (char)
              (c[i]
                  ^ (i % 5 == 0
                      ? '<'
                      : i % 5 == 1
                          ? 'A'
                          : i % 5 == 2 ? '8' : i % 5 == 3 ? 'q' : '\\'));
    return new String(c);
  }
}

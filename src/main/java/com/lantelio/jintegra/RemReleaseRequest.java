/*
 * Writes a request that lists a reference count for each Uuid in a map, then reads back only the
 * response. The map is written as its size, first as a short and then as a long, followed by one
 * entry per key: the Uuid, its count and a zero. The one-Uuid constructor wraps its pair in a new
 * one-entry map, so both constructors share writeBody. The map passed in is stored as given, so
 * entries added to it before writeBody runs are also sent.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class RemReleaseRequest extends Rpc {
  /**
   * Maps Uuid keys to RefCount values; Hashtable iteration order is unspecified, so entries go out
   * in no fixed order.
   */
  Hashtable refCounts;

  RemReleaseRequest(Hashtable refCounts) {
    this.refCounts = refCounts;
  }

  RemReleaseRequest(Uuid ipid, int count) {
    refCounts = new Hashtable();
    refCounts.put(ipid, new RefCount(count));
  }

  String operationName() {
    return decodeString13("");
  }

  void writeBody(NdrOutputStream out) throws IOException {
    out.begin(decodeString13(""));
    writeHeader(out);

    // The same size goes out twice before the array section opens, and it must match the number of
    // entries the loop writes.
    int refCountSize = refCounts.size();
    out.writeUnsignedShort(refCountSize, decodeString13(""), decodeString13(""));
    out.writeUnsignedLong(refCountSize, decodeString13(""), decodeString13(""));
    out.begin(decodeString13(""));

    Log.log(Log.LEVEL_DEBUG, decodeString13("") + refCountSize + decodeString13(""));

    {
      Enumeration keys = refCounts.keys();
      while (keys.hasMoreElements()) {
        Uuid ipid = (Uuid) keys.nextElement();
        int count = ((RefCount) refCounts.get(ipid)).count;
        Log.log(Log.LEVEL_DEBUG, decodeString13("") + count + decodeString13("") + ipid);
        out.writeUuid(ipid, decodeString13(""));
        out.writeUnsignedLong(count, decodeString13(""), decodeString13(""));
        // A zero long closes each entry, after its count.
        out.writeUnsignedLong(0L, decodeString13(""), decodeString13(""));
      }
    }
    // closes the array section, then the request section
    out.end();
    out.end();
  }

  void readBody(NdrInputReader in) throws IOException {
    in.begin(decodeString13(""));
    // The response is read inside its own section, and nothing from the body is kept.
    readResponse(in);
    in.end();
  }

  @Override
  int opnum() {
    return 5;
  }

  private static String decodeString13(String arg) {
    char[] c = arg.toCharArray();
    for (int i = 0; i < c.length; i++)
      c[i] =
          (char)
              (c[i]
                  ^ (i % 5 == 0
                      ? '1'
                      : i % 5 == 1
                          ? '\005'
                          : i % 5 == 2 ? '1' : i % 5 == 3 ? 'b' : 's'));
    return new String(c);
  }
}

/*
 * Builds the remote activation RPC (opnum 0), which asks a server for an instance of clsid
 * exposing iid. It then parses the reply into the OXID, optional string bindings, IPID, server
 * version and object reference. writeBody writes one of two layouts, chosen by a setting, and
 * readBody fills the fields that the getters return.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemoteActivationRequest extends Rpc {

  private Uuid clsid;
  private Uuid iid;

  private long oxid;
  private Uuid ipid;
  private StdObjRef objRef;
  private Moniker stringBindings;
  /**
   * Read once when the class initialises, so changing the setting later has no effect on this
   * class.
   */
  private static boolean fullRequest = RuntimeSettings.isFullActivationRequest();
  int versionMajor;
  int versionMinor;

  /**
   * These getters return values set by readBody. They hold defaults or null before it runs.
   */
  long getOxid() {
    return this.oxid;
  }

  Uuid getIpid() {
    return this.ipid;
  }

  StdObjRef getObjRef() {
    return this.objRef;
  }

  Moniker getStringBindings() {
    return this.stringBindings;
  }

  RemoteActivationRequest(Uuid clsid, Uuid iid) {
    this.clsid = clsid;
    this.iid = iid;
  }

  String operationName() {
    return decodeString11("");
  }

  /**
   * The longer layout. It wraps two pairs of zero values in their own sections, and the interface
   * count sits in a section after the iid.
   */
  void writeRequestFull(NdrOutputStream out) throws IOException {
    out.begin(decodeString11(""));
    writeHeader(out);

    out.writeUuid(this.clsid, decodeString11(""));
    out.begin(decodeString11(""));
    {
      out.writeUnsignedLong(0L, decodeString11(""), decodeString11(""));
      out.writeUnsignedLong(0L, decodeString11(""), decodeString11(""));
    }
    out.end();

    out.begin(decodeString11(""));
    {
      out.writeUnsignedLong(0L, decodeString11(""), decodeString11(""));
      out.writeUnsignedLong(0L, decodeString11(""), decodeString11(""));
    }
    out.end();

    AuthBase auth = AuthBase.getCurrent();
    // With no current auth, level 1 is sent. Unlike the compact layout, a NullAuth here still
    // sends its own getLevel().
    out.writeUnsignedLong(
        auth == null ? 1 : auth.getLevel(), decodeString11(""), decodeString11(""));
    // -1 is written as an unsigned long, so all of its bits are set on the wire.
    out.writeUnsignedLong(-1L, decodeString11(""), decodeString11(""));
    out.writeUnsignedLong(1L, decodeString11(""), decodeString11(""));
    out.writeUuid(iid, decodeString11(""));
    out.writeUnsignedShort(1, decodeString11(""), decodeString11(""));
    out.begin(decodeString11(""));
    out.writeUnsignedLong(1L, decodeString11(""), decodeString11(""));
    out.writeUnsignedShort(7, decodeString11(""), decodeString11(""));
    out.end();
    out.end();
  }

  void writeBody(NdrOutputStream out) throws IOException {
    // The flag is fixed per class load. When set, the compact layout below is never written.
    if (fullRequest) {
      Log.log(Log.LEVEL_DEBUG, decodeString11(""));
      writeRequestFull(out);
      return;
    }

    out.begin(decodeString11(""));
    writeHeader(out);

    out.writeUuid(this.clsid, decodeString11(""));
    out.writeUnsignedLong(0L, decodeString11(""), decodeString11(""));
    out.writeUnsignedLong(0L, decodeString11(""), decodeString11(""));

    AuthBase auth = AuthBase.getCurrent();
    // AuthBase.getCurrent is the auth that RpcClientConnection.create set for the connection. No
    // auth, or NullAuth, sends level 1.
    out.writeUnsignedLong(
        auth == null || auth instanceof NullAuth ? 1 : auth.getLevel(),
        decodeString11(""),
        decodeString11(""));

    out.writeUnsignedLong(0L, decodeString11(""), decodeString11(""));

    out.writeUnsignedLong(1L, decodeString11(""), decodeString11(""));

    // A fresh referent id from the stream marks the pointer that follows as non-null.
    out.writeUnsignedLong(out.nextReferentId(), decodeString11(""), decodeString11(""));
    out.writeUnsignedLong(1L, decodeString11(""), decodeString11(""));

    out.writeUuid(iid, decodeString11(""));
    out.writeUnsignedShort(1, decodeString11(""), decodeString11(""));

    out.writeUnsignedLong(1L, decodeString11(""), decodeString11(""));

    out.writeUnsignedLong(7L, decodeString11(""), decodeString11(""));
    out.end();
  }

  void readBody(NdrInputReader in) throws IOException, AutomationException {
    in.begin(decodeString11(""));
    readResponse(in);

    this.oxid = in.readHyper(decodeString11(""), decodeString11(""));

    long referent = in.readUnsignedLong(decodeString11(""), decodeString11(""));
    // A nonzero referent means string bindings follow: one value is skipped, then the Moniker is
    // parsed. A zero referent leaves stringBindings null.
    if (referent != 0L) {
      in.readUnsignedLong(decodeString11(""), decodeString11(""));
      this.stringBindings = new Moniker(in);
    }

    this.ipid = in.readUuid(decodeString11(""), decodeString11(""));

    in.readUnsignedLong(decodeString11(""), decodeString11(""));

    in.begin(decodeString11(""));

    this.versionMajor = in.readUnsignedShort(decodeString11(""), decodeString11(""));
    this.versionMinor = in.readUnsignedShort(decodeString11(""), decodeString11(""));

    // The version pair is logged for debugging only.
    Log.log(Log.LEVEL_DEBUG, decodeString11("") + versionMajor + "" + versionMinor);

    in.end();

    // A nonzero status throws with that code before the object reference is read, so objRef stays
    // null.
    long status = in.readUnsignedLong(decodeString11(""), decodeString11(""));
    if (status != 0L)
      throw new AutomationException(status);

    // Two values are skipped before the reference, which is parsed with the false flag of
    // StdObjRef.
    in.readUnsignedLong(decodeString11(""), decodeString11(""));
    in.readUnsignedLong(decodeString11(""), decodeString11(""));
    this.objRef = new StdObjRef(false, in);

    // Two trailing values are read only to consume them before the section is closed.
    in.readUnsignedLong(decodeString11(""), decodeString11(""));
    in.readUnsignedLong(decodeString11(""), decodeString11(""));

    in.end();
  }

  @Override
  int opnum() {
    return 0;
  }

  /**
   * The same repeating five-char XOR as the other request classes, with its own key.
   */
  private static String decodeString11(String arg) {
    char[] chars = arg.toCharArray();
    int size = chars.length;
    for (int i = 0; i < size; i++)
      chars[i] =
          (char)
              (chars[i]
                  ^ (i % 5 == 0
                      ? '^'
                      : i % 5 == 1
                          ? '\037'
                          : i % 5 == 2 ? '&' : i % 5 == 3 ? 'a' : '\t'));
    return new String(chars);
  }
}

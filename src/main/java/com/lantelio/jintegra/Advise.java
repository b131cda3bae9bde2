package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IConnectionPoint::Advise: exports a Java listener to the remote
 * connection point, which answers the cookie of the subscription.
 */
class Advise extends Rpc {

    private final Object listener;
    private StdObjRef objRef;
    private long cookie;
    long status;

    Advise(Object listener) {
        this.listener = listener;
    }

    long getCookie() {
        return cookie;
    }

    /** The reference that the listener was exported under. */
    StdObjRef getObjRef() {
        return objRef;
    }

    String operationName() {
        return "Advise";
    }

    void writeBody(NdrOutputStream out) throws IOException {
        out.begin(operationName());
        writeHeader(out);
        objRef = ObjectRegistry.exportObject(listener, Constants.IID_IDISPATCH, null);
        out.writePointer(null, null);
        objRef.marshal(out, Constants.IID_IDISPATCH, false);
        out.end();
    }

    void readBody(NdrInputReader in) throws IOException {
        in.begin(operationName());
        readResponse(in);
        cookie = in.readUnsignedInt(null, null);
        status = in.readUnsignedInt(null, null);
        in.end();
    }

    int opnum() {
        return 5;
    }
}

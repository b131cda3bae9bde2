/*
 * Keeps a native thunk together with the interface id and flags that StdObjRef holds, and asks
 * NativeObjectProxy for the matching proxy, which in this runtime always comes back null.
 */
package com.lantelio.jintegra;

/**
 * A reference to an object that the native COM runtime exports. Only native
 * mode makes one, and this pure-Java runtime never runs in native mode.
 */
class NativeObjRef extends StdObjRef {

    private final long thunk;

    NativeObjRef(String iid, int flags, long thunk) {
        super(0L, 0L, null, null);
        this.iid = new Uuid(iid);
        this.flags = flags;
        this.thunk = thunk;
    }

    /** The native proxy of the exported object: none without the native runtime. */
    ObjectProxy getProxy() {
        return NativeObjectProxy.proxyFor(new Long(thunk));
    }
}

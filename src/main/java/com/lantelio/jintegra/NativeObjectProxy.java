/*
 * Answers the native-mode calls made by ObjectRegistry and NativeObjRef. proxyFor always returns
 * null and thunkFor always returns 0, so a native-mode export in ObjectRegistry.exportObject
 * yields null.
 */
package com.lantelio.jintegra;

/**
 * The bridge to the native COM runtime of Windows, which native mode uses.
 * This pure-Java runtime has no native library: native mode is never on,
 * so there are no native proxies and no thunks.
 */
final class NativeObjectProxy {

    private NativeObjectProxy() {
    }

    static ObjectProxy proxyFor(Object obj) {
        return null;
    }

    static long thunkFor(Object obj, String iid) {
        return 0L;
    }

    /** Native mode would license the class with the native runtime too; without it there is nothing to do. */
    static void licenseClass(Class licensedClass) {
    }
}

package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Releases remote references: one proxy's, or all of them when the JVM
 * stops; and tells the listeners when an exported object is unreferenced.
 */
public final class Cleaner {

    private static final Vector proxies = new Vector();
    private static final Vector unreferencedListeners = new Vector();

    private Cleaner() {
    }

    /** Keeps a proxy so that releaseAll can give its references back. */
    static void add(Dispatch proxy) {
        proxies.addElement(proxy);
    }

    /** Gives back the remote references of a proxy. */
    public static void release(Dispatch proxy) {
        if (proxy != null && proxies.removeElement(proxy)) {
            release(proxy.getObjRef());
        }
    }

    static void release(StdObjRef ref) {
        if (ref != null) {
            ref.release(null);
        }
    }

    static void releaseAll() {
        Object[] all = proxies.toArray();
        for (int i = 0; i < all.length; i++) {
            release((Dispatch) all[i]);
        }
    }

    static void addUnreferencedListener(Unreferenced listener) {
        unreferencedListeners.addElement(listener);
    }

    static void unreferenced(Object obj) {
        for (Enumeration e = unreferencedListeners.elements(); e.hasMoreElements();) {
            ((Unreferenced) e.nextElement()).objectUnreferenced(obj);
        }
    }
}

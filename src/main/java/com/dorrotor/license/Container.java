package com.dorrotor.license;

import java.util.Hashtable;

/**
 * Holds the values read from the licence, by key, for the whole JVM.
 */
public final class Container {

    private static final Hashtable values = new Hashtable();

    private Container() {
    }

    public static void put(String key, Object value) {
        values.put(key, value);
    }

    public static Object getValue(String key) {
        return values.get(key);
    }
}

package com.dorrotor.license;

import java.util.Hashtable;

/**
 * The named constants that the licence parser reads, for its handlers only.
 * A name that has no constant reads as an empty text.
 */
class JintegraConstants {

    private final Hashtable constants = new Hashtable();

    String lookup(String name, Object caller) {
        if (!(caller instanceof LicenseHandler)) {
            throw new LicenseException();
        }
        Object value = constants.get(name);
        return value == null ? "" : (String) value;
    }
}

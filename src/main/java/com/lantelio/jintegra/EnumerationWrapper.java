package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * A Java enumeration served to COM clients as IEnumVARIANT.
 */
class EnumerationWrapper {

    final Enumeration enumeration;

    EnumerationWrapper(Enumeration enumeration) {
        this.enumeration = enumeration;
    }
}

/*
 * Sorts analysed classes by the full Java name of the class each generator wraps; the dialog
 * argument is never used.
 */
package com.lantelio.java2com;

import java.util.Comparator;

/**
 * Orders analysed classes by their Java names.
 */
class ClassNameComparator implements Comparator {

    ClassNameComparator(ClassNameDialog dialog) {
    }

    public int compare(Object a, Object b) {
        return ((ComWrapperGenerator) a).wrappedClass.getName()
            .compareTo(((ComWrapperGenerator) b).wrappedClass.getName());
    }
}

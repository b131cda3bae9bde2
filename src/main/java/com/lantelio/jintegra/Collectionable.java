/*
 * Lets the runtime ask whether an object can be served as a COM collection, and then walk its
 * elements.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * Serves a Java object as a COM collection: tells whether it can, and
 * enumerates the object's elements.
 */
interface Collectionable {

    boolean canHandle(Object target);

    Enumeration _NewEnum();
}

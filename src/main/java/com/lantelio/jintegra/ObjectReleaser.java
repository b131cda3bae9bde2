/*
 * Notifies the object itself if it implements Unreferenced, and then always passes it to Cleaner.
 */
package com.lantelio.jintegra;

/**
 * Hands an exported object that lost its last reference to the object
 * itself, where it wants to know, and to the registered listeners.
 */
final class ObjectReleaser {

    private ObjectReleaser() {
    }

    static void release(Object target) {
        // A null target notifies no one.
        if (target == null) {
            return;
        }
        if (target instanceof Unreferenced) {
            ((Unreferenced) target).objectUnreferenced(target);
        }
        Cleaner.unreferenced(target);
    }
}

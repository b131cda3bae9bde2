/*
 * Holds a mutable reference count that callers raise or lower by any amount, with no locking and
 * no lower bound.
 */
package com.lantelio.jintegra;

/**
 * A count of references held on a remote interface or object.
 */
final class RefCount {

    int count;

    RefCount(int count) {
        this.count = count;
    }

    void increment(int n) {
        count += n;
    }

    void decrement(int n) {
        count -= n;
    }
}

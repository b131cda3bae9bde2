/*
 * Runs the thread manager's initializer under doPrivileged the first time start is called, and
 * never again.
 */
package com.lantelio.jintegra;

import java.security.AccessController;

/**
 * Starts the runtime's service providers once: the thread manager first.
 */
final class SpiStarter {

    private static boolean started;

    private SpiStarter() {
    }

    static synchronized void start() {
        if (!started) {
            // The flag is set before the initializer runs, so a later call does nothing even if
            // that run threw.
            started = true;
            AccessController.doPrivileged(new ThreadManagerInitializer());
        }
    }
}

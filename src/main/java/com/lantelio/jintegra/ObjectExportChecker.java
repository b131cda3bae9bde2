/*
 * ObjectRegistry asks the single installed checker before it creates a stub for an object.
 */
package com.lantelio.jintegra;

/**
 * Decides which Java objects may be exported to COM clients.
 */
public interface ObjectExportChecker {

    boolean exportAllowed(Object obj);
}

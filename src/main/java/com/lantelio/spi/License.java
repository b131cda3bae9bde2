/*
 * check takes a validity flag and two buffers, header and footer, and returns a boolean.
 */
package com.lantelio.spi;

/** A licence that checks itself. */
public interface License {

    boolean check(boolean valid, StringBuffer header, StringBuffer footer);
}

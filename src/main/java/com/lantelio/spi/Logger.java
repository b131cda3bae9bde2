/*
 * Takes a suggested output stream, lines tagged with a level, and flush requests.
 */
package com.lantelio.spi;

import java.io.PrintStream;

/** Writes the runtime's log lines. */
public interface Logger {

    void suggestOutput(PrintStream out);

    void println(int level, String line);

    void flush();
}

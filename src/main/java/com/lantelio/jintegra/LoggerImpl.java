/*
 * Prints log lines, at every level, to whichever PrintStream was last suggested.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Logger;

import java.io.PrintStream;

/**
 * The default {@link Logger}: prints each line to the stream that the log
 * was last pointed at.
 */
public class LoggerImpl implements Logger {

    private PrintStream out;

    public synchronized void suggestOutput(PrintStream out) {
        this.out = out;
    }

    public synchronized void println(int level, String line) {
        // Until suggestOutput gives a stream, lines are dropped.
        if (out != null) {
            out.println(line);
        }
    }

    public synchronized void flush() {
        if (out != null) {
            out.flush();
        }
    }
}

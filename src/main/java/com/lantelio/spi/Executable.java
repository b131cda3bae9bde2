/*
 * One method, execute, holding the work that an Executor runs.
 */
package com.lantelio.spi;

/** A unit of work run by an {@link Executor}. */
public interface Executable {

    void execute();
}

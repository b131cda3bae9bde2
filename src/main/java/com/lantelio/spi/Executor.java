/*
 * Runs work once or repeatedly at an interval in milliseconds, and keeps a per-thread context
 * object. It also reports whether threads are available and sets how long idle threads last.
 */
package com.lantelio.spi;

/** Runs the runtime's work on its threads. */
public interface Executor {

    boolean executeOnce(Executable executable, Object context, CallerCredentials callerCredentials);

    void executeRepeatedly(Executable executable, long intervalMs);

    Object getCurrentThreadContext();

    void setCurrentThreadContext(Object context);

    void clearCurrentThreadContext();

    void releaseThreadContext(Object context);

    boolean isThreadingAvailable();

    void setIdleThreadTimeout(long timeoutMillis);
}

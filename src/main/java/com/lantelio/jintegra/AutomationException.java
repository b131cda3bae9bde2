package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A COM error: its HRESULT code, and the source and description of the
 * EXCEPINFO that came with it.
 */
public class AutomationException extends IOException {

    /** DISP_E_EXCEPTION: the called method threw. */
    static final long DISP_E_EXCEPTION = 0x80020009L;

    private final long code;
    private final String source;
    private final String description;

    public AutomationException(long code) {
        this(code, null, null);
    }

    public AutomationException(long code, String source) {
        this(code, source, null);
    }

    public AutomationException(long code, String source, String description) {
        super(description == null ? "0x" + Long.toHexString(code) : description);
        this.code = code;
        this.source = source;
        this.description = description;
    }

    /** The error that a Java method threw, as its COM caller sees it. */
    static AutomationException fromThrowable(Throwable t) {
        if (t instanceof AutomationException) {
            return (AutomationException) t;
        }
        return new AutomationException(DISP_E_EXCEPTION, t.getClass().getName(), t.getMessage());
    }

    /** A copy that can travel back to the caller apart from this one's stack. */
    static AutomationException copyOf(AutomationException e) {
        return new AutomationException(e.code, e.source, e.description);
    }

    public long getCode() {
        return code;
    }

    public String getSource() {
        return source;
    }

    public String getDescription() {
        return description;
    }
}

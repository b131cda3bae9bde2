package com.lantelio.jintegra;

/**
 * The runtime's entry point and its global state.
 */
public class Dispatch {

    // Control-flow switches of the stream code; they always read false.
    static final boolean flowFlag = false;
    static final boolean controlFlag = false;
    static final boolean flagEnabled = false;

    /** Whether the log also goes to standard error when it goes to a file. */
    static boolean logToStderr = RuntimeSettings.isFlagSet3();

    /** Describes the runtime in the log's header. */
    static String runtimeInfo = BuildInfo.versionText;
}

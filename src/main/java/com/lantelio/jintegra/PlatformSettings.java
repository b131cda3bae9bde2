/*
 * Answers the log's questions about its file name, level, memory logging, timestamped names and
 * flush threshold by passing each straight through to RuntimeSettings, keeping no value of its
 * own.
 */
package com.lantelio.jintegra;

/** The log settings, read when the log starts. */
final class PlatformSettings {

    private PlatformSettings() {
    }

    static String getLogFileName() {
        return RuntimeSettings.readLogFileName();
    }

    static boolean isMemoryLoggingEnabled() {
        return RuntimeSettings.isMemoryLoggingEnabled();
    }

    static boolean isTimestampedLogFileName() {
        return RuntimeSettings.isTimestampedLogFileName();
    }

    static int getLogLevel() {
        return RuntimeSettings.readLogLevel();
    }

    static long getFlushThreshold() {
        return RuntimeSettings.readFlushThreshold();
    }
}

package com.lantelio.jintegra;

/** The log settings, read when the log starts. */
final class PlatformSettings {

    private PlatformSettings() {
    }

    static String getLogFileName() {
        return RuntimeSettings.readTextSetting();
    }

    static boolean isMemoryLoggingEnabled() {
        return RuntimeSettings.isFlagSet1();
    }

    static boolean isTimestampedLogFileName() {
        return RuntimeSettings.isFlagSet2();
    }

    static int getLogLevel() {
        return RuntimeSettings.readIntSetting3();
    }

    static long getFlushThreshold() {
        return RuntimeSettings.readLongSetting1();
    }
}

package com.lantelio.jintegra;

import com.lantelio.spi.Logger;
import com.lantelio.spi.Manager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides logging for the runtime.
 */
public final class Log {

    static private Logger logger = (Logger) Manager.get(Logger.class, LoggerImpl.class);

    // Log levels
    final static int LEVEL_NONE = 0;
    final static int LEVEL_INFO = 1;
    final static int LEVEL_WARN = 2;
    final static int LEVEL_DEBUG = 3;

    static final String[] levelPrefixes = {
        "", 
        decryptString(""),
        decryptString(""),
        decryptString("")
    };
    static final String[] levelNames = {
        decryptString(""),
        decryptString(""), 
        decryptString(""),
        decryptString("")
    };
    static SimpleDateFormat dateFormat   = new SimpleDateFormat(decryptString(""));
    static final boolean outputEnabled       = true;
    static final boolean timestampEnabled    = true;

    // The current log level
    static int currentLevel = LEVEL_DEBUG;

    // The number of log calls after which the log file is reopened. Zero disables this.
    static long flushThreshold;
    static long flushCounter;

    // The name of the file currently being used by logging.
    static String logFileName;

    // Whether the log file is being reopened now
    private static boolean reopening;

    // Whether the free memory is included in each log entry
    static boolean memoryEnabled;

    public static int reserved;

    // Apply the configured log level and destination
    static {
        flushThreshold = 0;
        flushCounter   = 0;
        memoryEnabled = PlatformSettings.isMemoryLoggingEnabled();
        String filename = PlatformSettings.getLogFileName(); 
        int level = PlatformSettings.getLogLevel();
        if (level != 0) {
            if (filename != null) {
                logImmediately(level, filename);
                // Also log to standard error when enabled
                if (Dispatch.logToStderr)
                    logImmediately(level, System.err);
            } else {
                logImmediately(level, System.err);
            }
        }
        flushThreshold = PlatformSettings.getFlushThreshold();
    }

    /**
     * Returns true if debug level logging is enabled
     */
    static boolean isDebugEnabled() {
        return currentLevel >= LEVEL_DEBUG;
    }

    /**
     * Sets the log level and starts logging to the named file.
     */
    public static void logImmediately(int level, String fileName) {
        logFileName = fileName;
        try {
            if (flushThreshold != 0 || PlatformSettings.isTimestampedLogFileName()) {
                // Insert a timestamp before the file extension so each
                // log goes into a file of its own
                int extPos = fileName.lastIndexOf('.');
                if (extPos >= 0) {
                    String suffix = fileName.substring(extPos);
                    fileName = fileName.substring(0, extPos) +
                        formatTimestamp() + suffix;
                }
            }
            debug(decryptString("")+fileName);
            logImmediately(level, new PrintStream(
                new FileOutputStream(fileName)));
        } catch (IOException e) {
            System.err.println(ErrorMessages.translate(
                ErrorMessages.CANNOT_CREATE_LOG_FILE, e));
        }
    }

    private static String formatTimestamp() {
        return new SimpleDateFormat(decryptString("")).
            format(new Date());
    }
    
    public static synchronized void logImmediately(int level, PrintStream out) {
        if (level < LEVEL_NONE || level > LEVEL_DEBUG) {
            throw new RuntimeException(ErrorMessages.
                LOG_IMMEDIATELY_INVALID_LOG_LEVEL);
        }
        if (out == System.err) {
            debug(decryptString(""));
        }
        if (out == System.out) {
            debug(decryptString(""));
        }

        currentLevel = level;
        logger.suggestOutput(out);
        logger.println(LEVEL_WARN, decryptString("")+
            BuildInfo.version+decryptString("")+
            new Date()+decryptString("")+
            currentLevel+ decryptString("")+
            levelNames[currentLevel] + "");
        logger.println(LEVEL_WARN, decryptString("")+
            Dispatch.runtimeInfo);
        try {
            ClassLoader cl = Log.class.getClassLoader();
            logger.println(LEVEL_WARN, decryptString("")+
                (cl == null ? (Object) decryptString("") : (Object) cl));
        }
        catch (Throwable e) {
            logger.println(LEVEL_WARN, decryptString(""));
        }

        try {
            logger.println(LEVEL_WARN, decryptString("")+
                System.getProperty(decryptString("")));

            logger.println(LEVEL_WARN, decryptString("")+
                System.getProperty(decryptString("")));

            logger.println(LEVEL_WARN, decryptString("")+
                System.getProperty(decryptString("")));

            logger.println(LEVEL_WARN, decryptString("")+
                System.getProperty(decryptString("")));

            logger.println(LEVEL_WARN, decryptString("")+
                System.getProperty(decryptString("")) + 
                "" +
                System.getProperty(decryptString("")) + 
                "" +
                System.getProperty(decryptString("")));
        }
        catch (Throwable e) {
            logger.println(LEVEL_WARN, decryptString(""));
        }
    }

    static void info(String msg) {
        log(LEVEL_INFO, msg);
    }

    static void debug(String msg) {
        log(LEVEL_DEBUG, msg);
    }

    public static void printStackTrace() {
        try {
            throw new Exception(ErrorMessages.DELIBERATE_EXCEPTION);
        }
        catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw  = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            debug(sw.toString());
        }
    }

    public static void printStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw  = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        debug(sw.toString());
    }

    // Reopens the log file once the configured number of log calls is reached
    private static synchronized void flushIfDue() {
        flushCounter++;
        // only a log file is reopened, and not again for the lines that the reopening logs
        if (flushCounter >= flushThreshold && logFileName != null && !reopening) {
            flushCounter = 0;
            reopening = true;
            try {
                logImmediately(currentLevel, logFileName);
            } finally {
                reopening = false;
            }
        }
    }

    /**
     * Writes the supplied message to the log file if the level is set
     * high enough.
     */
    public static void log(int level, String msg) {
        if (logger != null && currentLevel >= level) {
            if (flushThreshold != 0) flushIfDue();
            String memory = memoryEnabled ?
                decryptString("") +
                Runtime.getRuntime().freeMemory() + "" : "";
            logger.println(level, "" + System.currentTimeMillis() + memory +
                " " + levelPrefixes[level] + msg);
        }
    }

    public static void flush() {
        logger.flush();
    }

    private static String decryptString(String encryptedString) {
        char [] chars = encryptedString.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] = (char) (chars[i] ^
                (i % 5 == 0 ? 3 : i % 5 == 1 ? 84 : i % 5 == 2 ?
                64 : i % 5 == 3 ? 102 : 7));
        }
        return new String(chars);
    }
}

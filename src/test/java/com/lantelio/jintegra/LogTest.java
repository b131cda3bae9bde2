/*
 * Sets a flush threshold of 1 and logs once with no log file name, so output goes only to standard
 * error. It then points the log at a file with logImmediately and checks that the next line lands
 * in that file. The finally block restores the threshold, the name and the saved level, so later
 * tests log as before.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class LogTest {

    @Test
    public void aThresholdReopensOnlyALogFileAndOnceAtATime() throws Exception {
        int level = Log.currentLevel;
        Log.flushThreshold = 1;
        try {
            // standard error only: there is no file to reopen
            Log.logFileName = null;
            Log.info("to standard error");

            // the reopening's own lines do not reopen it again
            File dir = Files.createTempDirectory("log").toFile();
            Log.logImmediately(Log.LEVEL_DEBUG, new File(dir, "run.log").getPath());
            Log.info("after the reopening");
            String log = new String(Files.readAllBytes(new File(dir, "run.log").toPath()));
            assertTrue(log, log.contains("after the reopening"));
        } finally {
            Log.flushThreshold = 0;
            Log.logFileName = null;
            Log.logImmediately(level, (PrintStream) null);
        }
    }
}

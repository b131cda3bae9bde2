package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrotor.license.LicenseException;

import org.junit.Test;

public class ListenerLicenceTest {

    /** Starts the runtime's DCOM listener in a JVM that holds no licence. */
    public static class StartListener {
        public static void main(String[] args) {
            try {
                ConnectionRegistry.initialize(-1);
                System.out.println("listening");
            } catch (LicenseException e) {
                System.out.println("refused " + e.getClass().getName());
            }
        }
    }

    @Test
    public void listenerRefusesWithoutALicence() throws Exception {
        Process process = DcomTcpTest.jvm(StartListener.class).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(out, 0, process.waitFor());
        assertTrue(out, out.contains("refused " + LicenseException.class.getName()));
    }
}

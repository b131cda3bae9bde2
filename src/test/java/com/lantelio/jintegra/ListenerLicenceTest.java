/*
 * Checks two ways of starting the DCOM listener, each in a fresh JVM so that no licence or
 * listener state from other tests carries over. One child starts the listener without any unlock
 * and prints whether a LicenseException refused it. The other unlocks, opens the listening port,
 * connects a client before any handler exists, then registers a handler and prints whether the
 * waiting client was served. Each test reads the child's combined output and requires exit code 0
 * and the expected word.
 */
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
                // Printed only on success, so the output shows which branch ran.
                System.out.println("listening");
            } catch (LicenseException e) {
                System.out.println("refused " + e.getClass().getName());
            }
        }
    }

    /** Starts the listener as ConnectionRegistry.initialize does, init before the handler, with a client in between. */
    public static class EarlyClient {
        public static void main(String[] args) throws Exception {
            MarshalledCallTest.unlockAndDescribe();
            PDUManagerImpl manager = new PDUManagerImpl();
            // init opens the listening port before any handler exists, and the socket below
            // connects in that gap.
            manager.init(-1);
            java.net.Socket early = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), manager.getLocalPort());
            // The half-second pause lets the connection arrive while no handler is registered.
            Thread.sleep(500);
            final java.util.concurrent.CountDownLatch served = new java.util.concurrent.CountDownLatch(1);
            // The handler only counts down and returns null. The await below waits up to 10
            // seconds for it and prints lost otherwise.
            manager.registerConnectionHandler((sink, address, port) -> {
                served.countDown();
                return null;
            });
            System.out.println(served.await(10, java.util.concurrent.TimeUnit.SECONDS) ? "served" : "lost");
        }
    }

    @Test
    public void aClientBeforeTheHandlerWaitsForIt() throws Exception {
        Process process = DcomTcpTest.jvm(EarlyClient.class).redirectErrorStream(true).start();
        // Reads all output until the child closes it. The output is also the assertion message, so
        // a failure shows it.
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(out, 0, process.waitFor());
        assertTrue(out, out.contains("served"));
    }

    @Test
    public void listenerRefusesWithoutALicence() throws Exception {
        Process process = DcomTcpTest.jvm(StartListener.class).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(out, 0, process.waitFor());
        assertTrue(out, out.contains("refused " + LicenseException.class.getName()));
    }
}

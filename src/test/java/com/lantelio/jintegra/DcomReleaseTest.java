/*
 * Starts a server JVM that exports a Keeper and two Held objects, then checks three ways an
 * exported object is let go. The first is a client JVM that exits after one call; the second is a
 * release sent from this JVM and then flushed; the third is the orphan check run as if minutes had
 * passed. Each Held adds itself to Keeper.dropped once it is unreferenced, and Keeper reports that
 * count over the wire, so the tests compare it before and after. A released object must then fail
 * with code 0x80010113.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** How the objects of a server JVM are released by the clients that held them, or let go when their clients vanish. */
public class DcomReleaseTest {

    /** In the server JVM: counts the exported objects that lost their last reference. */
    public static class Keeper {
        /**
         * Shared by every Held in the server JVM; Held increments it while holding the
         * Keeper.class lock.
         */
        static int dropped;

        public synchronized int dropped() {
            return dropped;
        }

        /** Runs the orphan check as it will run that many minutes from now. */
        public int reap(int minutes) {
            // minutes * 60000L is long arithmetic: 7 gives now plus 420000 ms, which
            // releaseOrphans takes as the current time.
            ObjectRegistry.releaseOrphans(System.currentTimeMillis() + minutes * 60000L);
            return dropped();
        }

        public boolean keep(Object o) {
            // True for any non-null argument; the call exists so that the argument has to cross to
            // the server.
            return o != null;
        }
    }

    public static class Held implements Unreferenced {
        public String name() {
            return "held";
        }

        public void objectUnreferenced(Object obj) {
            synchronized (Keeper.class) {
                Keeper.dropped++;
            }
        }
    }

    /** A client JVM that calls the object in a file, then exits without releasing it. */
    public static class Client {
        public static void main(String[] args) throws Exception {
            System.out.println(new Dispatch(DcomTcpTest.read(new File(args[0]), args[1]), (Uuid) null)
                .invoke("name", Dispatch.DISPATCH_METHOD, new Object[0]));
            // Exits without releasing what it holds, leaving the cleanup to the server.
            System.exit(0);
        }
    }

    static class Banned {
    }

    private static File dir;
    private static Process server;

    @BeforeClass
    public static void start() throws Exception {
        MarshalledCallTest.unlockAndDescribe();
        dir = Files.createTempDirectory("dcom").toFile();
        server = startServer(dir);
    }

    private static Process startServer(File dir) throws Exception {
        // Each name=class pair names the file that read and call use later to reach that object.
        return DcomTcpTest.startServer(dir, "keeper=" + Keeper.class.getName(), "held1=" + Held.class.getName(),
            "held2=" + Held.class.getName());
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    private static Object call(File dir, String name, String method, Object... args) throws Exception {
        return new Dispatch(DcomTcpTest.read(dir, name), (Uuid) null).invoke(method, Dispatch.DISPATCH_METHOD, args);
    }

    private static void assertGone(File dir, String name) throws Exception {
        try {
            call(dir, name, "name");
            fail(name + " still answers");
        } catch (AutomationException e) {
            // The code is compared as a long, since 0x80010113L is a long literal.
            assertEquals(0x80010113L, e.getCode());
        }
    }

    @Test
    public void aClientThatStopsReleasesWhatItHeld() throws Exception {
        // The count is read first because all these tests share one server, so a test must not
        // depend on the order tests run in.
        Object before = call(dir, "keeper", "dropped");
        Process client = DcomTcpTest.jvm(Client.class, dir.getPath(), "held1").redirectErrorStream(true).start();
        String out = new String(client.getInputStream().readAllBytes());
        assertEquals(out, 0, client.waitFor());
        assertEquals(out, "held", out.trim());
        assertEquals(((Integer) before).intValue() + 1, call(dir, "keeper", "dropped"));
        assertGone(dir, "held1");
    }

    @Test
    public void aDeferredReleaseGoesOutWithTheNextFlush() throws Exception {
        Object before = call(dir, "keeper", "dropped");
        StdObjRef ref = DcomTcpTest.read(dir, "held2");
        // Finds the exporter for the object's oxid through the resolver named in the reference.
        RemoteObjectExporter exporter = RemoteObjectResolver.getOrCreate(ref.getResolverMoniker(), null).lookupEntry(ref.oxid);
        // Uses the reference's public ref count, so that the release gives back everything the
        // reference holds.
        new ReleaseTask(exporter, ref.ipid, ref.oid, ref.getCPublicRefs()).execute();
        exporter.flushDeferred();
        assertEquals(((Integer) before).intValue() + 1, call(dir, "keeper", "dropped"));
        assertGone(dir, "held2");
    }

    @Test
    public void objectsWhoseClientsStoppedPingingGoAfterSixMinutes() throws Exception {
        // A separate server and directory, so the reap cannot drop objects that the shared
        // server's other tests still use.
        File own = Files.createTempDirectory("dcom").toFile();
        Process alone = startServer(own);
        try {
            assertEquals("held", call(own, "held1", "name"));
            // At 5 minutes nothing goes; at 7 both Helds go, even held1 right after a call, so the
            // limit lies between the two; Keeper is not counted because it does not implement
            // Unreferenced.
            assertEquals(0, call(own, "keeper", "reap", new Integer(5)));
            assertEquals(2, call(own, "keeper", "reap", new Integer(7)));
            assertGone(own, "held1");
        } finally {
            alone.destroy();
        }
    }

    @Test
    public void theExportCheckerRefusesWhatItBans() throws Exception {
        // Installed in this JVM, so it applies to the arguments this JVM exports; a banned one is
        // refused with ref id 0x8001011B.
        ObjectRegistry.setExportChecker(o -> !(o instanceof Banned));
        assertEquals(Boolean.TRUE, call(dir, "keeper", "keep", new Object()));
        try {
            call(dir, "keeper", "keep", new Banned());
            fail("exported");
        } catch (RemoteRefException e) {
            assertEquals(0x8001011BL, e.getRefId());
        }
    }
}

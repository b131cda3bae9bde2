/*
 * Runs a Calc server in a separate JVM and calls it over loopback TCP. Class setup unlocks and
 * describes ICalc in this JVM, starts the child with Server as its main class, and waits until the
 * child has written each exported object's marshalled OBJREF to a file in a temporary directory.
 * Each test reads a file back into a StdObjRef and calls through Dispatch by name and by vtable.
 * One export is called without credentials and one with an AuthInfo. The same sequence checks
 * results, multi-fragment strings, remote exceptions and release. Two more tests use a listener
 * that refuses connections and a raw request sent before any bind.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A server JVM exports objects and listens; this JVM calls them over
 * loopback TCP from their OBJREFs, with and without NTLM.
 */
public class DcomTcpTest {

    /** Exports, for each path=class, an object of the class, its OBJREF in the file; serves until killed. */
    public static class Server {
        /**
         * Each argument is path=className. Each exported object's OBJREF goes into its own file,
         * written in argument order.
         */
        public static void main(String[] args) throws Exception {
            // Gives the server JVM the same licence unlock and ICalc description that the calling
            // JVM sets up for itself.
            MarshalledCallTest.unlockAndDescribe();
            for (int i = 0; i < args.length; i++) {
                String[] export = args[i].split("=");
                NdrOutputStream out = new NdrOutputStream(true, null);
                // exportObject returns the StdObjRef, and its marshal writes the OBJREF into the
                // little-endian NDR buffer that becomes the file's content.
                ObjectRegistry.exportObject(Class.forName(export[1]).newInstance(), null, null).marshal(out, null, true);
                File tmp = new File(export[0] + ".tmp");
                Files.write(tmp.toPath(), out.toByteArray());
                // The bytes go to path.tmp first and are then moved atomically, because the parent
                // only checks that the file exists and must never read a half-written one.
                Files.move(tmp.toPath(), new File(export[0]).toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
            // Keeps the JVM alive, and with it the exported objects and their listener, until stop
            // destroys the process.
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    /** A JVM on the tests' class path that runs the main class with the arguments. */
    public static ProcessBuilder jvm(Class main, String... args) {
        // Uses the running JVM's own java binary and class path, so the child sees the test
        // classes and the runtime with no further setup.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(java.util.List.of(args));
        return new ProcessBuilder(command);
    }

    /** Starts a server JVM exporting the name=class pairs into dir, and waits for the last. */
    static Process startServer(File dir, String... exports) throws Exception {
        // Puts dir in front of each name and keeps "=class" on the end, so "plain=...Calc" becomes
        // "<dir>/plain=...Calc", which Server splits back into a path and a class.
        String[] paths = new String[exports.length];
        for (int i = 0; i < exports.length; i++) {
            paths[i] = new File(dir, exports[i]).getPath();
        }
        // Output and errors both go to server.log in dir, so a failing start leaves its trace
        // there and no unread pipe can fill up.
        Process process = jvm(Server.class, paths).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        // Only the last file is awaited, since Server writes the exports in argument order and
        // every earlier file exists by then.
        File last = new File(dir, exports[exports.length - 1].split("=")[0]);
        // Polls up to 300 times at 100 ms, about 30 seconds. If the file never appears, the
        // process is still returned and the first read fails with an IOException.
        for (int i = 0; i < 300 && !last.exists(); i++) {
            Thread.sleep(100);
        }
        return process;
    }

    /**
     * Parses the bytes Server wrote, using a little-endian NdrInputReader, into a StdObjRef that
     * Dispatch can call.
     */
    static StdObjRef read(File dir, String name) throws IOException {
        byte[] objRef = Files.readAllBytes(new File(dir, name).toPath());
        return new StdObjRef(false, false, new NdrInputReader(true, new ByteArrayInputStream(objRef), null));
    }

    private static Process server;
    private static File dir;

    @BeforeClass
    public static void start() throws Exception {
        MarshalledCallTest.unlockAndDescribe();
        dir = Files.createTempDirectory("dcom").toFile();
        String calc = MarshalledCallTest.Calc.class.getName();
        server = startServer(dir, "plain=" + calc, "ntlm=" + calc);
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    private static StdObjRef read(String name) throws IOException {
        return read(dir, name);
    }

    /**
     * auth is null or the credentials to send, and caller is what Calc.who must report for them,
     * null when no credentials reach the object. Release comes last because the final step expects
     * the object to be gone.
     */
    private static void callThenRelease(String name, AuthInfo auth, String caller) throws Exception {
        StdObjRef ref = read(name);
        Dispatch byName = new Dispatch(ref, (Uuid) null);
        byName.authInfo = auth;
        // Calc.who answers null when the runtime hands it no caller credentials, which is what the
        // unauthenticated run expects.
        assertEquals(caller, byName.invoke("who", Dispatch.DISPATCH_METHOD, new Object[0]));

        // more than one fragment each way
        String big = "x".repeat(9000);
        assertEquals(big + big, byName.invoke("twice", Dispatch.DISPATCH_METHOD, new Object[] {big}));

        try {
            byName.invoke("fail", Dispatch.DISPATCH_METHOD, new Object[] {new Integer(3)});
            fail("no exception");
        } catch (AutomationException e) {
            // A Java exception in the called object comes back as DISP_E_EXCEPTION, with the
            // exception's class name as source and its message as description.
            assertEquals(AutomationException.DISP_E_EXCEPTION, e.getCode());
            assertEquals(IllegalStateException.class.getName(), e.getSource());
            assertEquals("failed 3", e.getDescription());
        }

        Dispatch typed = new Dispatch(ref, MarshalledCallTest.IID_ICALC);
        typed.authInfo = auth;
        Date when = new Date(1700000000123L);
        int[] io = {21};
        double[] ret = new double[1];
        // Opnum 7 and this argument list match the mix description: ret is a one-element array
        // that receives the return value, and io is in/out. Worked: 4 + 0.5 + "four".length() 4 +
        // 1000 for true + getTime() % 7. io becomes 21 * 2 + 3 = 45.
        typed.vtblInvoke("mix", 7, new Object[] {new Integer(4), new Double(0.5), "four", Boolean.TRUE, when, io, new int[] {1, 2, 3}, ret});
        assertEquals(4 + 0.5 + 4 + 1000 + when.getTime() % 7, ret[0], 0.0);
        assertEquals(45, io[0]);
        try {
            // Opnum 8 is fail. The int[1] fills its return slot, which stays unset because the
            // call throws.
            typed.vtblInvoke("fail", 8, new Object[] {new Integer(5), new int[1]});
            fail("no exception");
        } catch (AutomationException e) {
            assertEquals("failed 5", e.getDescription());
        }

        // Both Dispatch objects are released before the check, so no reference from this test
        // keeps the object alive.
        typed.release();
        byName.release();
        try {
            // A fresh Dispatch built from the same OBJREF file must now fail with the specific
            // code asserted below, compared as a long.
            new Dispatch(read(name), (Uuid) null).invoke("who", Dispatch.DISPATCH_METHOD, new Object[0]);
            fail("the released object still answers");
        } catch (AutomationException e) {
            assertEquals(0x80010113L, e.getCode());
        }
    }

    @Test
    public void callsWithoutAuthentication() throws Exception {
        callThenRelease("plain", null, null);
    }

    @Test
    public void callsWithNtlmAndTheObjectSeesItsCaller() throws Exception {
        callThenRelease("ntlm", new AuthInfo("LAB", "alice", "secret"), "LAB\\alice");
    }

    @Test
    public void aNewConnectionIsToldToTheListenersWhichMayRefuseIt() throws Exception {
        // Collects the address of each connection the listener is told about.
        final java.util.Vector told = new java.util.Vector();
        ConnectionListener refuse = new ConnectionListener() {
            // Returning false refuses every connection. The address is recorded first so the test
            // can count the calls.
            public boolean newConnection(java.net.InetAddress address, String domain, String user, boolean authenticated) {
                told.addElement(address);
                return false;
            }

            public void connectionClosed(java.net.InetAddress address) {
            }
        };
        // this JVM's own listener, reached over loopback
        StdObjRef ref = ObjectRegistry.exportObject(new MarshalledCallTest.Calc(), MarshalledCallTest.IID_ICALC, null);
        // Added only after the export and removed in finally, so the refusal cannot reach other
        // tests through the shared listener list.
        ConnectionPduHandler.addConnectionListener(refuse);
        try {
            RemoteObjectResolver resolver = RemoteObjectResolver.getOrCreate(ref.getResolverMoniker(), null);
            // Resolving the OXID opens a connection to this JVM's own listener. The refusal must
            // surface as an IOException, and any other outcome fails the test.
            resolver.resolveOxid(resolver.lookupEntry(ref.oxid), null);
            fail("resolved on a refused connection");
        } catch (IOException refused) {
        } finally {
            ConnectionPduHandler.removeConnectionListener(refuse);
        }
        // Exactly one connection was reported, the one that was refused.
        assertEquals(1, told.size());
    }

    @Test
    public void requestBeforeBindIsFaulted() throws Exception {
        Moniker binding = read("plain").getResolverMoniker();
        // reset rewinds the moniker so that nextName gives its first name. Together with
        // getInstanceNumber it supplies the host and port of the server's listener.
        binding.reset();
        try (Socket socket = new Socket(binding.nextName(), binding.getInstanceNumber())) {
            // a request PDU of call 7, with no bind on the connection
            socket.getOutputStream().write(new byte[] {5, 0, 0, 3, 0x10, 0, 0, 0, 24, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0});
            byte[] reply = new byte[40];
            // readFully blocks until exactly 40 bytes arrive, or throws EOFException if the server
            // closes first.
            new DataInputStream(socket.getInputStream()).readFully(reply);
            NdrInputReader in = new NdrInputReader(true, new ByteArrayInputStream(reply), null);
            // The header and the body after it are read in order from one reader: packet type 3
            // first, then the asserted ref id.
            assertEquals(3, new RpcFragmentHeader(in).getPacketType());
            assertEquals(0x1c010003L, new RemoteRefException(in).getRefId());
        }
    }
}

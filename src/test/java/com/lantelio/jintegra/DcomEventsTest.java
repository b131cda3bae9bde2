/*
 * Starts a server JVM that exports a Source object. From this JVM it subscribes a listener to
 * Source's tick events through a connection point, and walks a collection that Source hands out.
 * Both JVMs register a description of the same interface under IID_TICK: the server ties it to
 * TickProxy and the client to TickListener, so a tick fired in one JVM lands on the listener in
 * the other. The server is started once for the whole class and destroyed after the last test.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EventListener;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Events, collections and release between a server JVM and this one. */
public class DcomEventsTest {

    public interface TickListener extends EventListener {
        void tick(String what, int n);
    }

    /**
     * Both JVMs build it from this literal, so client and server agree on the interface id.
     */
    static final Uuid IID_TICK = new Uuid("5a0c1e22-7b3d-4c8e-9f10-2a3b4c5d6e7f");

    /** Describes the events interface: a server describes it by its proxy class, a client by the listener. */
    static void describeTick(Class javaClass) {
        // Puts the description into a shared map keyed by IID_TICK, so the latest call in a JVM
        // decides which Java type the interface maps to; tick has two in parameters plus a third,
        // unnamed entry.
        InterfaceDesc.descsByUuid.put(IID_TICK, new InterfaceDesc(IID_TICK, javaClass, null, 4, new MemberDesc[] {
            new MemberDesc("tick", new Class[] {String.class, int.class}, new Param[] {
                new Param("what", 8, Param.FLAG_IN, 0, null, null),
                new Param("n", 3, Param.FLAG_IN, 0, null, null),
                new Param("", 24, 8, 0, null, null)})}));
    }

    /** What the wrapper generator writes for an events interface: a proxy that calls the subscriber. */
    public static class TickProxy extends Dispatch implements TickListener {
        public TickProxy(Object sink) throws IOException {
            super(sink, IID_TICK.toString());
        }

        public void tick(String what, int n) {
            try {
                // Calls by name and slot 7, with n boxed; an IOException is rethrown unchecked
                // because tick declares no checked exceptions.
                vtblInvoke("tick", 7, new Object[] {what, new Integer(n)});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The server's object: an event source with add and remove methods, and a collection. */
    public static class Source {
        static {
            // Runs when the server first loads Source, so the proxy description is in place before
            // any listener arrives.
            describeTick(TickProxy.class);
        }

        private final Vector listeners = new Vector();

        public void addTickListener(TickListener listener) {
            listeners.addElement(listener);
        }

        public void removeTickListener(TickListener listener) {
            listeners.removeElement(listener);
        }

        public int fire(String what, int times) {
            // Snapshots the listeners first, so a listener added or removed during a tick does not
            // change this round.
            Object[] all = listeners.toArray();
            for (int i = 0; i < times; i++) {
                for (int j = 0; j < all.length; j++) {
                    ((TickListener) all[j]).tick(what, i);
                }
            }
            // Returns how many listeners were called, not how many calls were made: one listener
            // with times 2 makes two ticks and returns 1.
            return all.length;
        }

        /** What a collection handler hands out: the elements as an IEnumVARIANT. */
        public Object items() {
            return new EnumerationWrapper(new Vector(java.util.Arrays.asList("pen", new Integer(7), Boolean.TRUE)).elements());
        }
    }

    private static Process server;
    private static File dir;

    @BeforeClass
    public static void start() throws Exception {
        MarshalledCallTest.unlockAndDescribe();
        describeTick(TickListener.class);
        dir = Files.createTempDirectory("dcom").toFile();
        // The name before "=" is what DcomTcpTest.read later uses to find this object's reference
        // in dir.
        server = DcomTcpTest.startServer(dir, "source=" + Source.class.getName());
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    @Test
    public void eventsReachTheSubscriberUntilItUnsubscribes() throws Exception {
        StdObjRef ref = DcomTcpTest.read(dir, "source");
        Dispatch source = new Dispatch(ref, (Uuid) null);
        final Vector heard = new Vector();
        TickListener listener = new TickListener() {
            public void tick(String what, int n) {
                heard.addElement(what + n);
            }
        };

        ConnectionPoint point = new ConnectionPointContainer(ref, null).getConnectionPoint(IID_TICK, null);
        // The returned cookie identifies this connection and is what unadvise takes back.
        Long cookie = point.advise(listener, listener, null);
        // fire returns 1, for one listener, and both ticks have arrived in order by the time
        // invoke returns.
        assertEquals(1, source.invoke("fire", Dispatch.DISPATCH_METHOD, new Object[] {"a", new Integer(2)}));
        assertEquals("[a0, a1]", heard.toString());
        assertEquals("[" + cookie + "]", point.enumConnections(null).next(5).toString());
        // asking for all there may be hands out the one there is
        assertEquals("[" + cookie + "]", point.enumConnections(null).next(Integer.MAX_VALUE).toString());

        point.unadvise(cookie, listener, null);
        // After unadvise, fire counts no listeners and heard stays as it was.
        assertEquals(0, source.invoke("fire", Dispatch.DISPATCH_METHOD, new Object[] {"b", new Integer(2)}));
        assertEquals("[a0, a1]", heard.toString());
        assertEquals("[]", point.enumConnections(null).next(5).toString());
    }

    @Test
    public void aJavaEnumerationIsWalkedFromTheOtherJvmToItsEnd() throws Exception {
        Dispatch source = new Dispatch(DcomTcpTest.read(dir, "source"), (Uuid) null);
        VariantEnumeration items = new VariantEnumeration(source.invoke("items", Dispatch.DISPATCH_METHOD, new Object[0]));
        Vector walked = new Vector();
        try {
            // The walk ends either when hasMoreElements turns false or when the element after the
            // last throws; both are accepted.
            while (items.hasMoreElements()) {
                walked.addElement(items.nextElement());
            }
        } catch (java.util.NoSuchElementException end) {
            // the element after the last
        }
        assertEquals("[pen, 7, true]", walked.toString());
        assertEquals(false, items.hasMoreElements());
    }
}

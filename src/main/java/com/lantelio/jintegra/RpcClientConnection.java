/*
 * Callers get a connection from create, call bindInterface for each interface, then send PDUs and
 * block in waitForResponse. The transport thread pushes each received PDU into newPDU, which
 * groups fragments by call id and wakes waiters when the last fragment arrives. The connection's
 * monitor is shared by callers and the transport thread, the pool lock guards inUse, and a
 * class-wide lock issues call ids. release must follow each create, or the connection is never
 * handed out again.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A client connection to a DCOM server: it binds the interfaces it calls,
 * with NTLM where credentials are given, sends the request fragments, and
 * collects the response fragments of each call until the last one.
 * Connections are pooled by address and credentials.
 */
final class RpcClientConnection implements PDUFeedable {

    /**
     * The upper bound on fragment size. The first bind lowers it to the server's maximum if that
     * is smaller.
     */
    private static final int MAX_FRAGMENT = 5840;
    /**
     * Used both as the transport timeout and as the wait limit for each response.
     */
    private static final int TIMEOUT_SECONDS = 60;

    /**
     * Maps a key to a Vector of every connection made for that key, idle or not. Closed
     * connections stay in the Vector and are skipped.
     */
    private static final Hashtable pool = new Hashtable();
    private static final Hashtable aliases = new Hashtable();
    /**
     * Global across all connections and guarded by the class lock, so call ids never repeat
     * between connections while the int lasts.
     */
    private static int nextCall = 1;

    private final Moniker address;
    private final AuthBase auth;
    private OutputStream out;
    /**
     * Read and written under the pool lock.
     */
    boolean inUse;
    private boolean closed;

    /**
     * Maps an iid to its presentation context id, numbered from 0 in the order of first request.
     */
    private final Hashtable contextIds = new Hashtable();
    private int nextContextId;
    private long assocGroupId;
    private long authContextId;
    private int maxFragment = MAX_FRAGMENT;
    private int callId;

    /** Fragments received, by call id, until the call's last fragment. */
    private final Hashtable fragments = new Hashtable();
    /**
     * Maps a call id to its full fragment list until waitForResponse removes it.
     */
    private final Hashtable complete = new Hashtable();
    private final Vector discarded = new Vector();

    private RpcClientConnection(Moniker address, AuthBase auth) {
        this.address = address;
        this.auth = auth;
    }

    /**
     * Connections to the same address with authInfo values that print differently land in separate
     * pools.
     */
    private static Object keyOf(Moniker address, AuthInfo authInfo) {
        return address.toString() + "|" + authInfo;
    }

    /** A connection for calls to the address, bound to the interface; it is in use until released. */
    static RpcClientConnection create(Moniker address, Uuid iid, AuthInfo authInfo) throws IOException {
        // An alias is resolved one level only.
        Moniker target = aliases.containsKey(address) ? (Moniker) aliases.get(address) : address;
        Object key = keyOf(target, authInfo);
        RpcClientConnection handler = null;
        // Selecting and marking a connection happen under one lock, so two threads cannot take the
        // same idle connection.
        synchronized (pool) {
            Vector idle = (Vector) pool.get(key);
            if (idle == null) {
                idle = new Vector();
                pool.put(key, idle);
            }
            for (Enumeration e = idle.elements(); e.hasMoreElements();) {
                RpcClientConnection candidate = (RpcClientConnection) e.nextElement();
                if (!candidate.inUse && !candidate.closed) {
                    handler = candidate;
                    break;
                }
            }
            if (handler == null) {
                handler = new RpcClientConnection(target, AuthBase.create(authInfo));
                idle.addElement(handler);
            }
            handler.inUse = true;
        }
        // Makes this connection's auth the one that request writers see through
        // AuthBase.getCurrent.
        AuthBase.setCurrent(handler.auth);
        try {
            // Opening happens outside the pool lock. On failure the handler is released and stays
            // pooled, and a later create retries open because out is still null.
            handler.open();
        } catch (IOException e) {
            release(handler);
            throw e;
        }
        return handler;
    }

    static void release(RpcClientConnection handler) {
        synchronized (pool) {
            handler.inUse = false;
        }
    }

    /** Calls to alias go to address: the same server under another binding. */
    static void addAlias(Moniker alias, Moniker address) {
        // A mapping from an address to itself is not stored.
        if (!alias.equals(address)) {
            aliases.put(alias, address);
        }
    }

    private synchronized void open() throws IOException {
        // Does nothing once open, so reused connections keep their transport.
        if (out != null) {
            return;
        }
        // The reset makes nextName return the first host. The port is the address's instance
        // number.
        address.reset();
        String host = address.nextName();
        int port = address.getInstanceNumber();
        PDUManager manager = (PDUManager) Manager.get(PDUManager.class, PDUManagerImpl.class);
        // This connection is passed as the sink that receives each incoming PDU.
        out = manager.openConnection(host, port, -1, TIMEOUT_SECONDS, this);
    }

    AuthBase getAuth() {
        return auth;
    }

    long getAuthContextId() {
        return authContextId;
    }

    int getMaxFragmentLength() {
        return maxFragment;
    }

    long getAssocGroupId() {
        return assocGroupId;
    }

    int getCallId() {
        return callId;
    }

    synchronized int getContextId(Uuid iid) {
        Integer id = (Integer) contextIds.get(iid);
        if (id == null) {
            // For example, the first iid asked for gets 0 and the second gets 1. Asking again
            // returns the same id.
            id = new Integer(nextContextId++);
            contextIds.put(iid, id);
        }
        return id.intValue();
    }

    long nextCallId() {
        synchronized (RpcClientConnection.class) {
            // The id is also kept in callId, which bindInterface and getCallId read back.
            callId = nextCall++;
            return callId;
        }
    }

    NdrOutputStream newOutputStream() {
        return new NdrOutputStream(true, null);
    }

    NdrInputReader createInputReader(byte[] packet) {
        // The high nibble of byte 4, the data representation byte of the header, sets the reader's
        // first flag. For example 0x10 gives true and 0x00 gives false.
        return new NdrInputReader((packet[4] & 0xf0) != 0, new ByteArrayInputStream(packet), null);
    }

    NdrInputReader createAlignedInputReader(byte[] stub, boolean aligned) {
        NdrInputReader reader = new NdrInputReader(true, new ByteArrayInputStream(stub), null);
        reader.setPacketAlignment(aligned);
        return reader;
    }

    /** Binds the interface on this connection: a bind first, then an alter_context for each new one. */
    synchronized void bindInterface(Uuid iid) throws IOException {
        // An iid that already has a context id is not bound again.
        if (contextIds.containsKey(iid)) {
            return;
        }
        // The first bind on a connection is a full bind. Every later one is an alter_context.
        boolean first = contextIds.isEmpty();
        nextCallId();
        RpcBindPdu bind = first ? new RpcBindPdu(iid, 0, this, auth) : new RpcAlterContextPdu(iid, 0, this);
        NdrOutputStream pdu = newOutputStream();
        bind.write(pdu);
        Long call = new Long(callId);
        send(pdu.toByteArray(), bind.getAuthLength());
        // Only the first fragment of the ack is parsed. Its constructor throws if the server
        // rejected the bind.
        byte[] ack = (byte[]) waitForResponse(call).firstElement();
        NdrInputReader in = createInputReader(ack);
        RpcFragmentHeader header = new RpcFragmentHeader(in);
        RpcBindAckPdu reply = new RpcBindAckPdu(in, header, auth);
        if (first) {
            // For example, a server maximum of 4280 gives 4280 and 8192 gives 5840.
            maxFragment = Math.min(MAX_FRAGMENT, reply.getMaxXmitFrag());
            assocGroupId = reply.getAssocGroupId();
            authContextId = reply.getAuthContextId();
            // The AUTH3 goes out right after the first ack and no response is awaited. Its auth
            // length is the measured message size.
            if (!(auth instanceof NullAuth)) {
                NdrOutputStream auth3 = newOutputStream();
                RpcAuth3Pdu auth3Pdu = new RpcAuth3Pdu(auth, authContextId);
                auth3Pdu.write(auth3);
                send(auth3.toByteArray(), auth3Pdu.getSize());
            }
        }
    }

    /** Sends a whole PDU, its fragment length patched in; its header already holds its auth length. */
    void send(byte[] pdu) throws IOException {
        // The auth length is the little-endian short at bytes 10 and 11. For example 0x10, 0x00
        // gives 16.
        send(pdu, (pdu[10] & 0xff) | (pdu[11] & 0xff) << 8);
    }

    /** Sends a whole PDU, its fragment and auth lengths patched in. */
    private void send(byte[] pdu, int authLength) throws IOException {
        // The lengths are patched in before the write. Writing and flushing under the connection
        // lock keeps concurrent PDUs from interleaving on the stream.
        RpcFragmentHeader.writeFragLengths(pdu, pdu.length, authLength, true);
        synchronized (this) {
            out.write(pdu);
            out.flush();
        }
    }

    /** The fragments of the call's response, once its last fragment is in. */
    synchronized Vector waitForResponse(Long callId) throws IOException {
        // One deadline covers the whole wait, so spurious wakeups do not extend it.
        long deadline = System.currentTimeMillis() + TIMEOUT_SECONDS * 1000L;
        while (!complete.containsKey(callId)) {
            long left = deadline - System.currentTimeMillis();
            // A closed transport or an expired deadline both fail the call with an IOException.
            if (closed || left <= 0) {
                throw new IOException(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE, address));
            }
            try {
                // Waiting releases the monitor, so newPDU can deliver fragments meanwhile.
                wait(left);
            } catch (InterruptedException e) {
                throw new IOException(e.toString());
            }
        }
        // Removing the entry means each response is handed out once.
        return (Vector) complete.remove(callId);
    }

    /** The call expects no response: any that comes is dropped. */
    synchronized void discardResponse(Long callId) {
        // This must be registered before the response arrives. If it is registered later, the
        // response stays in complete and the id stays in this list.
        discarded.addElement(callId);
    }

    /** One whole PDU, as the transport reads it off the socket. */
    public synchronized void newPDU(InputStream is) throws IOException {
        // The stream holds exactly one PDU, and its call id is read in the byte order given by
        // byte 4.
        byte[] pdu = is.readAllBytes();
        Long call = new Long(RpcFragmentHeader.readCallId(pdu, (pdu[4] & 0xf0) != 0));
        // A PDU for a discarded call is dropped, and the id is removed from the list.
        if (discarded.removeElement(call)) {
            return;
        }
        Vector parts = (Vector) fragments.get(call);
        if (parts == null) {
            parts = new Vector();
            fragments.put(call, parts);
        }
        parts.addElement(pdu);
        // The last fragment moves the list to complete and wakes every waiter, and each waiter
        // checks for its own call id.
        if (RpcFragmentHeader.isLastFragment(pdu)) {
            fragments.remove(call);
            complete.put(call, parts);
            notifyAll();
        }
    }

    public synchronized void connectionClosed() {
        // Waiters are woken so they fail at once instead of waiting out the timeout.
        closed = true;
        notifyAll();
    }
}

/*
 * Serves remote calls on a resolver-style interface, choosing by operation number between resolve
 * requests, simple pings, complex pings and a liveness reply. The static initializer must run
 * before any request: it sets up connection providers, builds the shared Moniker from the TCP
 * string bindings plus two security entries, and creates the ObjectRegistry from that Moniker.
 * Ping sets live in a static Hashtable keyed by Long set id, each holding a Vector of object ids.
 * Complex pings create and edit these sets, simple pings only look them up, and both call touch on
 * each registered stub they find.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class OxidHandler {
    private static Moniker bindings;
    static Uuid machineId;
    static ObjectRegistry registry;
    static final long localOxid = 7021788454466775370L;
    private static final Uuid resolverUuid = new Uuid(decodeString(""));
    // maps ping set ids to vectors of object ids
    private static Hashtable pingSets;
    private static Hashtable clientSets;

    int sequence = 117669;
    static boolean dirty = false;
    static boolean shutdown = false;

    static OxidHandler instance = new OxidHandler();

    static {
    // initialize connection providers.
    ConnectionRegistry.initialize(-1);

    bindings = new Moniker();
    String bindingStrings[] = ConnectionRegistry.getStringBindings();

    for (int i = 0; i < bindingStrings.length; i++) {
        bindings.addBinding(Moniker.TOWER_ID_TCP, bindingStrings[i]);
    }

    // Security entries are appended after every TCP binding and before the registry is created, so
    // the registry receives the complete Moniker.
    bindings.addSecurity(RpcBindPdu.AUTH_TYPE, 65535, "");
    bindings.addSecurity(0, 0, "");

    registry = new ObjectRegistry(bindings);
    pingSets = new Hashtable();
    machineId = new Uuid();
    clientSets = new Hashtable();
    }

    static Moniker getBindings() {
    return bindings;
    }

    /**
     * Reads the arguments for op from in and builds the reply in a fresh NdrOutputStream over out.
     * The reply is sent only after the switch finishes, so an operation that throws
     * RemoteRefException gets an error response instead. For example, op 7 falls to default and
     * code 1745 goes to sendResponsePdu.
     */
    void processRequest(ConnectionPduHandler connection, NdrInputReader in, int op, long callId, int contextId, Uuid leasedObjectId, Uuid cid, int activation, PrintStream out) {
    try {
        NdrOutputStream outStream = new NdrOutputStream(true, out);
        outStream.setFlag(true);

        switch (op) {
            case 0: // ResolveOxid
                sendResolverReply(in, outStream, false);
                break;
            case 1: // SimplePing
                handleSetPing(in, outStream);
                break;
            case 2: // ComplexPing
                updateSet(in, outStream);
                break;
            case 3: // ServerAlive
                Log.log(Log.LEVEL_WARN, decodeString(""));
                // Consumes an empty argument block and replies with a single unsigned long of 0.
                in.begin(decodeString(""));
                in.end();
                outStream.begin(decodeString(""));
                outStream.writeUnsignedLong(0L, decodeString(""), decodeString(""));
                outStream.end();
                break;
            case 4: // ResolveOxid2
                sendResolverReply(in, outStream, true);
                break;
            default: // unknown method
                Log.log(Log.LEVEL_DEBUG, ErrorMessages.translate(ErrorMessages.IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED, Integer.toString(op)));
                throw new RemoteRefException(1745L);
        }

        connection.sendFragmentedPdu(outStream, callId, contextId, 0L);
    } catch (RemoteRefException e) {
        connection.sendResponsePdu(e, callId, contextId);
    } catch (IOException e) {
    }
    }

    /**
     * Prints the sizes of both tables, one per line.
     */
    static void dumpStats(PrintStream out) {
    out.println(decodeString("") + pingSets.size());
    out.println(decodeString("") + clientSets.size());
    }

    /**
     * Reads one hyper set id and replies 1 when no set is stored under it. Otherwise it pings
     * every object in the set and replies 0. The input block is closed before the lookup, so an
     * unknown id still leaves the request fully read.
     */
    private void handleSetPing(NdrInputReader in, NdrOutputStream out) throws IOException {
    in.begin(decodeString(""));
    long setId = in.readHyper(decodeString(""), decodeString(""));
    in.end();
    Log.log(Log.LEVEL_WARN, decodeString("") + setId);

    // A fresh Long works as the key because Hashtable compares keys by equals, matching the Long
    // keys stored by updateSet.
    Vector set = (Vector) pingSets.get(new Long(setId));

    out.begin(decodeString(""));

    if (set == null) {
        Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET, decodeString(""), Long.toString(setId)));
        out.writeUnsignedLong(1L, decodeString(""), decodeString(""));
        out.end();
        return;
    }

    pingClients(setId, set);
    out.writeUnsignedLong(0L, decodeString(""), decodeString(""));
    out.end();
    }

    /**
     * Looks up each id through ObjectRegistry and calls touch only on stubs still registered. Ids
     * without a stub are skipped but stay in the set. The cast requires every element to be a
     * Long.
     */
    private void pingClients(long setId, Vector set) {
    for (Enumeration e = set.elements(); e.hasMoreElements();) {
        Long oid = (Long) e.nextElement();
        ComStubObject cso = ObjectRegistry.lookupById(oid);
        if (cso != null) {
            Log.log(Log.LEVEL_DEBUG, decodeString("") + oid + decodeString("") + cso + "");
            cso.touch();
        }
    }
    }

    /**
     * A set id of 0 asks for a new set, whose id is the current time in milliseconds. An unknown
     * nonzero id creates a set under that same id. Additions are applied, then the whole set is
     * pinged, then deletions are removed. So an id both added and deleted in one request is still
     * touched once before removal.
     */
    private void updateSet(NdrInputReader in, NdrOutputStream out) throws IOException {
    ComplexPingRequest change = new ComplexPingRequest();
    change.readRefLists(in);

    long setId = change.getSetId();
    Log.log(Log.LEVEL_WARN, decodeString("") + setId);

    Vector set;

    if (setId == 0) {
        setId = System.currentTimeMillis();
        set = new Vector();
        Log.log(Log.LEVEL_WARN, decodeString("") + setId);
        pingSets.put(new Long(setId), set);
    } else {
            set = (Vector) pingSets.get(new Long(setId));

            if (set == null) {
            Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT, decodeString(""), Long.toString(setId)));
            set = new Vector();
            Log.log(Log.LEVEL_WARN, decodeString("") + setId);
            pingSets.put(new Long(setId), set);
        }
    }

    Vector addList = change.getAdd();
    Vector delList = change.getDel();

    for (Enumeration e = addList.elements(); e.hasMoreElements();) {
        Object oid = e.nextElement();
        Log.log(Log.LEVEL_DEBUG, decodeString("") + oid + decodeString("") + setId);
        set.addElement(oid);
    }

    // ping referenced interfaces to ensure they are alive
    pingClients(setId, set);

    for (Enumeration e = delList.elements(); e.hasMoreElements();) {
        Object oid = e.nextElement();
        Log.log(Log.LEVEL_DEBUG, decodeString("") + oid + decodeString("") + setId);
        // removeElement drops only the first equal entry, so an id added twice needs two deletions
        // to leave the set.
        set.removeElement(oid);
    }

    // The possibly newly assigned id is written back so the caller learns which set to use next.
    change.setSetId(setId);
    change.writeResponse(out, 0L);
    }

    /**
     * Consumes the caller's object-exporter id, a protocol count and that many protocol ids. It
     * then writes the host Moniker, the local Uuid and fixed fields. resolveOxid2 only adds a
     * block of two unsigned shorts.
     */
    private void sendResolverReply(NdrInputReader in, NdrOutputStream out, boolean resolveOxid2) throws IOException {
    String prefix = decodeString("")
            + (resolveOxid2 ? "" : "") + decodeString("");

    in.begin(prefix + decodeString(""));

    long clientObjectId = in.readHyper(decodeString(""), decodeString(""));
    int requestedProtocols = in.readUnsignedShort(decodeString(""), decodeString(""));
    in.readUnsignedLong(decodeString(""), decodeString(""));

    // Each requested protocol id is read and discarded to keep the stream aligned; the reply does
    // not depend on them.
    for (int i = 0; i < requestedProtocols; i++) {
        in.readUnsignedShort(decodeString(""), decodeString("") + i + "");
    }

    in.end();

    out.begin(prefix + decodeString(""));

    long clientStartTime = 0;
    long serverStartTime = ObjectRegistry.getStartTime();

    // An id matching neither the registry start time nor localOxid is only logged; the reply is
    // built the same way.
    if (clientObjectId != serverStartTime && clientObjectId != localOxid) {
        Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_FOR_UNKNOWN_OXID, prefix, Long.toHexString(clientObjectId)));
    }

    Log.log(Log.LEVEL_WARN, prefix + decodeString("") + clientObjectId);
    Moniker host = ObjectRegistry.getHost();
    Log.log(Log.LEVEL_DEBUG, prefix + decodeString("") + host);

    // A referent id and then a length equal to the Moniker's computed size minus 2 come before the
    // Moniker itself.
    out.writeUnsignedLong(out.nextReferentId(), decodeString(""), decodeString(""));
    out.writeUnsignedLong(host.computeSize() - 2, decodeString(""), decodeString(""));
    host.write(out);

    out.writeUuid(ObjectRegistry.getLocalUuid(), decodeString(""));
    out.writeUnsignedLong(1L, decodeString(""), decodeString(""));

    if (resolveOxid2) {
        out.begin(decodeString(""));
        out.writeUnsignedShort(5, decodeString(""), decodeString(""));
        out.writeUnsignedShort(2, decodeString(""), decodeString(""));
        out.end();
    }

    // clientStartTime stays 0, so this field is always written as 0.
    out.writeUnsignedLong(clientStartTime, decodeString(""), decodeString(""));
    out.end();
    }

    /**
     * XORs each char with a key picked by its index modulo 5. For example, index 7 uses the case-2
     * key because 7 % 5 is 2. Applying the routine twice restores the input.
     */
    private static String decodeString(String x) {
    char[] c = x.toCharArray();
    for (int i = 0, l = c.length; i < l; i++) {
        int j;
        switch (i % 5) {
            case 0: j = 14; break;
            case 1: j = 52; break;
            case 2: j = 14; break;
            case 3: j = 117; break;
            default: j = 103; break;
        }
        c[i] = (char) (c[i] ^ j);
    }
    return new String(c);
    }
    
}

/*
 * Keeps one resolver per remote resolver address and, under each one, one exporter entry per OXID.
 * getOrCreate and forHost create resolvers on first use and store them in a shared table; when
 * pinging is enabled they also schedule execute to run repeatedly. activate performs a remote
 * activation and registers the returned OXID with the resolver for the object reference's address.
 * Each scheduled run flushes deferred work on every exporter. Once per ping interval it also keeps
 * the remote ping set in step with the OIDs the exporters hold, using a first complex ping, simple
 * pings while nothing changes, and complex pings with additions and deletions. shutdownAll
 * releases every exporter of every resolver.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs as a repeating executor job: each execute call flushes the exporters and decides whether a
 * ping is due.
 */
final class RemoteObjectResolver
        implements Executable {
    private Moniker address;
    private static final int PING_PERIOD = 10000;
    /**
     * Shared starting minor version for new resolvers; activate lowers it when a server reports a
     * lower minor version.
     */
    static int protocolMinor = 4;
    static boolean pingingEnabled = Dispatch.isPingingEnabled();
    /**
     * Resolvers keyed by Moniker. Lookups go through Moniker.equals and hashCode, so forHost's
     * freshly built Moniker finds an existing entry only if those compare by content.
     */
    private static Hashtable instances = new Hashtable();

    // Exporters keyed by OXID.
    private Hashtable exportsById;
    /**
     * Sent as the major version of activation requests and copied to the target resolver in
     * activate.
     */
    int majorVersion;
    int minorVersion;
    private static boolean shutdown;
    private Object lock;

    Moniker getAddress() {
        return this.address;
    }

    public String toString() {
        return ErrorMessages.translate(ErrorMessages.REM_OXID_RESOLVER_TO_STRING,
                this.address);
    }

    // Use getOrCreate or forHost instead.
    private RemoteObjectResolver(Moniker moniker) {
        super();
        this.lock = new Object();
        this.exportsById = new Hashtable();
        this.majorVersion = 5;
        this.minorVersion = 4;
        // A lastPingTime of 0 makes the first execute ping at once, since the current time minus 0
        // exceeds the interval.
        this.lastPingTime = 0;
        Log.log(Log.LEVEL_DEBUG,
                new StringBuffer().append(xorString("")).append(moniker).toString());
        this.address = moniker;
        // Overrides the 4 set above, so a resolver created after activate has lowered
        // protocolMinor starts at the lower value.
        this.minorVersion = protocolMinor;
    }

    static void dump(PrintStream out) {
        // Prints the number of resolvers, then an index and an exporter count for each resolver.
        out.println(new StringBuffer().append(xorString("")).append(RemoteObjectResolver.instances.size()).toString());
        int i = 0;
        Enumeration e = RemoteObjectResolver.instances.elements();
        // When the flow flag is set, the first element is taken without checking.
        boolean skipCheck = Dispatch.flowFlag;
        while (skipCheck || e.hasMoreElements()) {
            skipCheck = false;
            RemoteObjectResolver resolver = (RemoteObjectResolver) e.nextElement();
            out.println(new StringBuffer().append(xorString("")).append(i++).append(xorString("")).append(resolver.exportsById.size()).toString());
        }
    }

    /**
     * Synchronized on the class, like forHost, so two callers cannot create and schedule two
     * resolvers for the same moniker. The resolver is scheduled before it is stored.
     */
    static synchronized RemoteObjectResolver getOrCreate(Moniker moniker, AuthInfo authInfo)
            throws IOException {
        RemoteObjectResolver resolver = (RemoteObjectResolver) RemoteObjectResolver.instances.get(moniker);
        if (resolver == null) {
            resolver = new RemoteObjectResolver(moniker);
            if (RemoteObjectResolver.pingingEnabled) {
                Dispatch.getExecutor().executeRepeatedly(resolver, PING_PERIOD);
            }
            RemoteObjectResolver.instances.put(moniker, resolver);
        }
        return resolver;
    }

    static synchronized RemoteObjectResolver forHost(String host)
            throws IOException {
        // A host without "[" is resolved to its numeric address and given a suffix, and the name
        // is kept as given if resolution fails. Bracketed hosts are used unchanged.
        if (host.indexOf("[") == -1) {
            try {
                host = InetAddress.getByName(host).getHostAddress();
            } catch (Throwable ignored) {
            }
            host = new StringBuffer().append(host).append(xorString("")).toString();
        }
        // The moniker holds a single TCP binding; the lookup and creation below follow the same
        // steps as getOrCreate.
        Moniker moniker = new Moniker();
        moniker.addBinding(Moniker.TOWER_ID_TCP, host);
        RemoteObjectResolver resolver = (RemoteObjectResolver) RemoteObjectResolver.instances.get(moniker);
        if (resolver == null) {
            resolver = new RemoteObjectResolver(moniker);
            if (RemoteObjectResolver.pingingEnabled) {
                Dispatch.getExecutor().executeRepeatedly(resolver, PING_PERIOD);
            }
            RemoteObjectResolver.instances.put(moniker, resolver);
        }
        return resolver;
    }

    /**
     * Returns the existing exporter for the OXID, or creates one from just the OXID and this
     * resolver and stores it, so repeated calls share one exporter.
     */
    synchronized RemoteObjectExporter lookupEntry(long oxid)
            throws IOException {
        RemoteObjectExporter exporter = (RemoteObjectExporter) this.exportsById.get(new Long(oxid));
        if (exporter != null) {
            return exporter;
        }
        exporter = new RemoteObjectExporter(oxid, this);
        this.exportsById.put(new Long(oxid), exporter);
        return exporter;
    }

    /**
     * The removed exporter is logged; it is null when the OXID was not present.
     */
    synchronized void removeEntry(long oxid) {
        RemoteObjectExporter exporter = (RemoteObjectExporter) this.exportsById.get(new Long(oxid));
        this.exportsById.remove(new Long(oxid));
        Log.info(new StringBuffer().append(xorString("")).append(exporter).toString());
    }

    void resolveOxid(RemoteObjectExporter exporter, AuthInfo authInfo)
            throws IOException {
        // Asks the remote resolver about the exporter's object id, then rebinds the exporter with
        // the IPID and string bindings from the reply.
        ResolveOxidRequest request = new ResolveOxidRequest(exporter.getObjectId());
        request.invoke(RpcClientConnection.create(this.address, Constants.IID_IOXID_RESOLVER, authInfo),
                null, 0L, Constants.IID_IOXID_RESOLVER);
        exporter.rebind(request.getIpid(), request.getStringBindings());
    }

    /**
     * Unlike lookupEntry, a new exporter gets the given IPID and moniker; an existing one is
     * returned unchanged and the arguments are ignored.
     */
    synchronized RemoteObjectExporter addEntry(long oxid, Uuid ipid, Moniker moniker) {
        RemoteObjectExporter exporter = (RemoteObjectExporter) this.exportsById.get(new Long(oxid));
        if (exporter != null) {
            return exporter;
        }
        exporter = new RemoteObjectExporter(oxid, ipid, moniker, this);
        this.exportsById.put(new Long(oxid), exporter);
        return exporter;
    }

    int getMajorVersion() {
        return this.majorVersion;
    }

    int getMinorVersion() {
        return this.minorVersion;
    }

    StdObjRef activate(Uuid clsid, Uuid iid, AuthInfo authInfo)
            throws IOException, AutomationException {
        RpcClientConnection connection = RpcClientConnection.create(this.address, Constants.IID_IOXID_RESOLVER,
                authInfo);
        Log.log(Log.LEVEL_WARN, new StringBuffer().append(xorString("")).append(this.address).append(xorString("")).append(clsid).append("").append(iid).toString());
        RemoteActivationRequest activation = new RemoteActivationRequest(clsid, iid);
        // The request carries this resolver's major version with minor version 1.
        activation.setVersion(this.majorVersion, 1);
        activation.invoke(connection, null, 0L, Constants.IID_IREMOTE_ACTIVATION);
        // Only ever lowers the version. With minorVersion 4 and a reply of 2, both this resolver
        // and protocolMinor become 2, so later resolvers also start at 2.
        if (activation.versionMinor < this.minorVersion) {
            this.minorVersion = activation.versionMinor;
            RemoteObjectResolver.protocolMinor = this.minorVersion;
            Log.info(new StringBuffer().append(xorString("")).append(this.minorVersion).toString());
        }
        // The object reference names its own resolver address, which is aliased to this address.
        // Its resolver, possibly a new one, gets that moniker as its address and this resolver's
        // versions before the OXID's exporter is rebound.
        Moniker moniker = activation.getObjRef().getResolverMoniker();
        RpcClientConnection.addAlias(moniker, this.address);
        RemoteObjectResolver resolver = RemoteObjectResolver.getOrCreate(moniker, authInfo);
        resolver.address = moniker;
        resolver.majorVersion = this.majorVersion;
        resolver.minorVersion = this.minorVersion;
        RemoteObjectExporter exporter = resolver.lookupEntry(activation.getOxid());
        exporter.rebind(activation.getIpid(), activation.getStringBindings());
        return activation.getObjRef();
    }

    static void shutdownAll() {
        Log.log(Log.LEVEL_DEBUG, xorString(""));
        // Sets the shared flag, then each resolver calls releaseAll on every exporter it holds.
        RemoteObjectResolver.shutdown = true;
        Enumeration e = RemoteObjectResolver.instances.elements();
        boolean skipCheck = Dispatch.flowFlag;
        while (skipCheck || e.hasMoreElements()) {
            skipCheck = false;
            ((RemoteObjectResolver) e.nextElement()).shutdown();
        }
    }

    private void shutdown() {
        RemoteObjectResolver.shutdown = true;
        Enumeration e = this.exportsById.elements();
        boolean skipCheck = Dispatch.flowFlag;
        while (skipCheck || e.hasMoreElements()) {
            skipCheck = false;
            ((RemoteObjectExporter) e.nextElement()).releaseAll();
        }
    }

    public void execute() {
        // Deferred work is flushed on every run, but the ping runs only when PING_INTERVAL ms have
        // passed since lastPingTime.
        Enumeration e = this.exportsById.elements();
        boolean skipCheck = Dispatch.flowFlag;
        while (skipCheck || e.hasMoreElements()) {
            skipCheck = false;
            ((RemoteObjectExporter) e.nextElement()).flushDeferred();
        }
        long cTime = System.currentTimeMillis();
        // After a ping at time T, runs before T + 120000 skip the ping, and the first run at or
        // after that time pings again.
        if (cTime - this.lastPingTime >= PING_INTERVAL) {
            this.lastPingTime = cTime;
            pingExportedObjects();
        }
    }

    private void pingExportedObjects() {
        // Gathers the OIDs currently held by all exporters.
        Vector newOids = new Vector();
        Enumeration e = this.exportsById.elements();
        while (e.hasMoreElements()) {
            ((RemoteObjectExporter) e.nextElement()).collectKeys(newOids);
        }
        // First ping ever. Send up plain set of OIDs and record success.
        if (this.setId == 0L) {
            // A setId of 0 means no ping set exists on the remote side yet; with no OIDs nothing
            // is sent and setId stays 0.
            if (newOids.size() == 0) {
                return;
            }
            // All OIDs go as additions with no deletions; sequenceNum advances with each complex
            // ping.
            ComplexPingRequest complexPing = new ComplexPingRequest(newOids, new Vector(), this.setId, this.sequenceNum++);
            try {
                Log.log(Log.LEVEL_WARN, new StringBuffer().append("").append(this).append(xorString("")).append(newOids).toString());
                complexPing.invoke(RpcClientConnection.create(this.address, Constants.IID_IOXID_RESOLVER, null), null, 0L, Constants.IID_IOXID_RESOLVER);

                // A non-zero status is raised as AutomationException, so the set is recorded only
                // after a zero status. An IOException leaves setId at 0, so the next due run
                // repeats the first ping.
                if (complexPing.status != 0L) {
                    throw new AutomationException(complexPing.status);
                }
                this.pingedOids = newOids;
                this.setId = complexPing.getSetId();
                Log.log(Log.LEVEL_WARN, new StringBuffer().append("").append(this).append(xorString("")).append(this.setId).toString());
            } catch (IOException ex) {
                Log.info(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_INITIAL_COMPLEX_PING, this, ex));
            }
            return;
        }

        // Complex ping. Need to work out what to add and what to delete.
        Vector oidAdditions = new Vector();
        Vector oidDeletes = new Vector();
        // Iterate through the new keys, finding those not in the old keys.
        e = newOids.elements();
        // For example, pinged {A, B} and current {B, C} give additions {C} and deletions {A}.
        while (e.hasMoreElements()) {
            Object newKey = e.nextElement();
            if (!this.pingedOids.contains(newKey)) {
                oidAdditions.addElement(newKey);
            }
        }
        // Then seek old keys that are no longer being pinged.
        e = this.pingedOids.elements();
        while (e.hasMoreElements()) {
            Object oldKey = e.nextElement();
            if (!newOids.contains(oldKey)) {
                oidDeletes.addElement(oldKey);
            }
        }
        // No changes: simple ping.
        if ((oidDeletes.size() == 0) && (oidAdditions.size() == 0)) {
            // When nothing changed and nothing is pinged, no request is sent.
            if (this.pingedOids.size() != 0) {
                Rpc simplePing = new SimplePingRequest(this.setId);
                try {
                    Log.log(Log.LEVEL_WARN, new StringBuffer().append("").append(this).append(xorString("")).append(this.setId).toString());
                    simplePing.invoke(RpcClientConnection.create(this.address, Constants.IID_IOXID_RESOLVER, null), null, 0L, Constants.IID_IOXID_RESOLVER);
                } catch (IOException ex) {
                    // Clearing setId makes the next due run start over with a first complex ping
                    // carrying every current OID.
                    this.setId = 0L;
                    Log.info(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_SIMPLE_PING, this, ex));
                }
            }
            return;
        }
        // Complex ping requiring a set of adds and deletes.
        ComplexPingRequest complexPing = new ComplexPingRequest(oidAdditions, oidDeletes, this.setId, this.sequenceNum++);
        try {
            // The pinged set is updated before the request, so it holds the new contents even if
            // the ping fails. A failure then clears setId, so the next due run sends a full first
            // ping.
            e = oidAdditions.elements();
            while (e.hasMoreElements()) {
                this.pingedOids.addElement(e.nextElement());
            }
            e = oidDeletes.elements();
            while (e.hasMoreElements()) {
                this.pingedOids.removeElement(e.nextElement());
            }
            Log.log(Log.LEVEL_WARN, new StringBuffer().append("").append(this).append(xorString("")).append(this.setId).append(xorString("")).append(oidAdditions)
                    .append(xorString("")).append(oidDeletes).toString());
            complexPing.invoke(RpcClientConnection.create(this.address, Constants.IID_IOXID_RESOLVER, null), null, 0L, Constants.IID_IOXID_RESOLVER);
            if (complexPing.status != 0L) {
                this.setId = 0L;
                throw new AutomationException(complexPing.status);
            }
        } catch (IOException ex) {
            this.setId = 0L;
            Log.info(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING, this, ex));
        }
    }

    // Decodes a string by XOR with a repeating five-value key.
    private static String xorString(String data) {
        // Each char is XORed with the key chosen by its index modulo 5; applying the method twice
        // gives back the input.
        char[] valueArray = data.toCharArray();
        int len = valueArray.length;
        for (int i = 0; i < len; i++) {
            int k = 0;
            switch (i % 5) {
                case 0:
                    k = 0x66;
                    break;
                case 1:
                    k = 0x50;
                    break;
                case 2:
                    k = 0x1f;
                    break;
                case 3:
                    k = 0x5c;
                    break;
                default:
                    k = 0x4d;
                    break;
            }
            valueArray[i] = ((char) (valueArray[i] ^ k));
        }
        return new String(valueArray);
    }

    /**
     * Null until the first complex ping succeeds. It is read only when setId is non-zero, and the
     * successful first ping sets both.
     */
    private Vector pingedOids;
    /**
     * Set id returned by the first complex ping; 0 means no set exists yet.
     */
    private long setId;
    private int sequenceNum;
    long lastPingTime;
    /**
     * 120000 ms, so each resolver sends a ping at most once every two minutes.
     */
    private static final long PING_INTERVAL = 120000L;

}

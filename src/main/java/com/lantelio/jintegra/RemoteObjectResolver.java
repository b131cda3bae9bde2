package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RemoteObjectResolver
        implements Executable {
    private Moniker address;
    private static final int PING_PERIOD = 10000;
    static int protocolMinor = 4;
    static boolean pingingEnabled = Dispatch.isPingingEnabled();
    private static Hashtable instances = new Hashtable();

    // Exporters keyed by OXID.
    private Hashtable exportsById;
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
    private RemoteObjectResolver(Moniker paramMoniker) {
        super();
        this.lock = new Object();
        this.exportsById = new Hashtable();
        this.majorVersion = 5;
        this.minorVersion = 4;
        this.lastPingTime = 0;
        Log.log(3,
                new StringBuffer().append(xorString("")).append(paramMoniker).toString());
        this.address = paramMoniker;
        this.minorVersion = protocolMinor;
    }

    static void dump(PrintStream paramPrintStream) {
        paramPrintStream.println(new StringBuffer().append(xorString("")).append(RemoteObjectResolver.instances.size()).toString());
        int i = 0;
        Enumeration localEnumeration = RemoteObjectResolver.instances.elements();
        // When the flow flag is set, the first element is taken without checking.
        boolean skipCheck = Dispatch.flowFlag;
        while (skipCheck || localEnumeration.hasMoreElements()) {
            skipCheck = false;
            RemoteObjectResolver localRemoteObjectResolver = (RemoteObjectResolver) localEnumeration.nextElement();
            paramPrintStream.println(new StringBuffer().append(xorString("")).append(i++).append(xorString("")).append(localRemoteObjectResolver.exportsById.size()).toString());
        }
    }

    static synchronized RemoteObjectResolver getOrCreate(Moniker paramMoniker, AuthInfo paramAuthInfo)
            throws IOException {
        RemoteObjectResolver localRemoteObjectResolver = (RemoteObjectResolver) RemoteObjectResolver.instances.get(paramMoniker);
        if (localRemoteObjectResolver == null) {
            localRemoteObjectResolver = new RemoteObjectResolver(paramMoniker);
            if (RemoteObjectResolver.pingingEnabled) {
                Dispatch.getExecutor().executeRepeatedly(localRemoteObjectResolver, 10000L);
            }
            RemoteObjectResolver.instances.put(paramMoniker, localRemoteObjectResolver);
        }
        return localRemoteObjectResolver;
    }

    static synchronized RemoteObjectResolver forHost(String paramString)
            throws IOException {
        if (paramString.indexOf("[") == -1) {
            try {
                paramString = InetAddress.getByName(paramString).getHostAddress();
            } catch (Throwable localThrowable) {
            }
            paramString = new StringBuffer().append(paramString).append(xorString("")).toString();
        }
        Moniker localMoniker = new Moniker();
        localMoniker.addBinding(7, paramString);
        RemoteObjectResolver localRemoteObjectResolver = (RemoteObjectResolver) RemoteObjectResolver.instances.get(localMoniker);
        if (localRemoteObjectResolver == null) {
            localRemoteObjectResolver = new RemoteObjectResolver(localMoniker);
            if (RemoteObjectResolver.pingingEnabled) {
                Dispatch.getExecutor().executeRepeatedly(localRemoteObjectResolver, 10000L);
            }
            RemoteObjectResolver.instances.put(localMoniker, localRemoteObjectResolver);
        }
        return localRemoteObjectResolver;
    }

    synchronized RemoteObjectExporter lookupEntry(long paramLong)
            throws IOException {
        RemoteObjectExporter localRemoteObjectExporter = (RemoteObjectExporter) this.exportsById.get(new Long(paramLong));
        if (localRemoteObjectExporter != null) {
            return localRemoteObjectExporter;
        }
        localRemoteObjectExporter = new RemoteObjectExporter(paramLong, this);
        this.exportsById.put(new Long(paramLong), localRemoteObjectExporter);
        return localRemoteObjectExporter;
    }

    synchronized void removeEntry(long paramLong) {
        RemoteObjectExporter localRemoteObjectExporter = (RemoteObjectExporter) this.exportsById.get(new Long(paramLong));
        this.exportsById.remove(new Long(paramLong));
        Log.info(new StringBuffer().append(xorString("")).append(localRemoteObjectExporter).toString());
    }

    void resolveOxid(RemoteObjectExporter paramRemoteObjectExporter, AuthInfo paramAuthInfo)
            throws IOException {
        ResolveOxidRequest localResolveOxidRequest = new ResolveOxidRequest(paramRemoteObjectExporter.getObjectId());
        localResolveOxidRequest.invoke(RpcClientConnection.getConnection(this.address, Constants.IID_IOXID_RESOLVER, paramAuthInfo),
                null, 0L, Constants.IID_IOXID_RESOLVER);
        paramRemoteObjectExporter.rebind(localResolveOxidRequest.getIpid(), localResolveOxidRequest.getStringBindings());
    }

    synchronized RemoteObjectExporter addEntry(long paramLong, Uuid paramUuid, Moniker paramMoniker) {
        RemoteObjectExporter localRemoteObjectExporter = (RemoteObjectExporter) this.exportsById.get(new Long(paramLong));
        if (localRemoteObjectExporter != null) {
            return localRemoteObjectExporter;
        }
        localRemoteObjectExporter = new RemoteObjectExporter(paramLong, paramUuid, paramMoniker, this);
        this.exportsById.put(new Long(paramLong), localRemoteObjectExporter);
        return localRemoteObjectExporter;
    }

    int getMajorVersion() {
        return this.majorVersion;
    }

    int getMinorVersion() {
        return this.minorVersion;
    }

    StdObjRef activate(Uuid paramUuid1, Uuid paramUuid2, AuthInfo paramAuthInfo)
            throws IOException, AutomationException {
        RpcClientConnection connection = RpcClientConnection.getConnection(this.address, Constants.IID_IOXID_RESOLVER,
                paramAuthInfo);
        Log.log(2, new StringBuffer().append(xorString("")).append(this.address).append(xorString("")).append(paramUuid1).append("").append(paramUuid2).toString());
        RemoteActivationRequest activation = new RemoteActivationRequest(paramUuid1, paramUuid2);
        activation.setVersion(this.majorVersion, 1);
        activation.invoke(connection, null, 0L, Constants.IID_IREMOTE_ACTIVATION);
        if (activation.versionMinor < this.minorVersion) {
            this.minorVersion = activation.versionMinor;
            RemoteObjectResolver.protocolMinor = this.minorVersion;
            Log.info(new StringBuffer().append(xorString("")).append(this.minorVersion).toString());
        }
        Moniker localMoniker = activation.getObjRef().getResolverMoniker();
        RpcClientConnection.addAlias(localMoniker, this.address);
        RemoteObjectResolver localRemoteObjectResolver = RemoteObjectResolver.getOrCreate(localMoniker, paramAuthInfo);
        localRemoteObjectResolver.address = localMoniker;
        localRemoteObjectResolver.majorVersion = this.majorVersion;
        localRemoteObjectResolver.minorVersion = this.minorVersion;
        RemoteObjectExporter localRemoteObjectExporter = localRemoteObjectResolver.lookupEntry(activation.getOxid());
        localRemoteObjectExporter.rebind(activation.getIpid(), activation.getStringBindings());
        return activation.getObjRef();
    }

    static void shutdownAll() {
        Log.log(3, xorString(""));
        RemoteObjectResolver.shutdown = true;
        Enumeration localEnumeration = RemoteObjectResolver.instances.elements();
        boolean skipCheck = Dispatch.flowFlag;
        while (skipCheck || localEnumeration.hasMoreElements()) {
            skipCheck = false;
            ((RemoteObjectResolver) localEnumeration.nextElement()).shutdown();
        }
    }

    private void shutdown() {
        RemoteObjectResolver.shutdown = true;
        Enumeration localEnumeration = this.exportsById.elements();
        boolean skipCheck = Dispatch.flowFlag;
        while (skipCheck || localEnumeration.hasMoreElements()) {
            skipCheck = false;
            ((RemoteObjectExporter) localEnumeration.nextElement()).releaseAll();
        }
    }

    public void execute() {
        Enumeration e = this.exportsById.elements();
        boolean skipCheck = Dispatch.flowFlag;
        while (skipCheck || e.hasMoreElements()) {
            skipCheck = false;
            ((RemoteObjectExporter) e.nextElement()).flushDeferred();
        }
        long cTime = System.currentTimeMillis();
        if (cTime - this.lastPingTime >= PING_INTERVAL) {
            this.lastPingTime = cTime;
            pingExportedObjects();
        }
    }

    private void pingExportedObjects() {
        Vector newOids = new Vector();
        Enumeration e = this.exportsById.elements();
        while (e.hasMoreElements()) {
            ((RemoteObjectExporter) e.nextElement()).collectKeys(newOids);
        }
        // First ping ever. Send up plain set of OIDs and record success.
        if (this.pingSequence == 0L) {
            if (newOids.size() == 0) {
                return;
            }
            ReferenceChangeRequest localReferenceChangeRequest = new ReferenceChangeRequest(newOids, new Vector(), this.pingSequence, this.complexPingCount++);
            try {
                Log.log(2, new StringBuffer().append("").append(this).append(xorString("")).append(newOids).toString());
                localReferenceChangeRequest.invoke(RpcClientConnection.getConnection(this.address, Constants.IID_IOXID_RESOLVER, null), null, 0L, Constants.IID_IOXID_RESOLVER);

                if (localReferenceChangeRequest.timestamp != 0L) {
                    throw new AutomationException(localReferenceChangeRequest.timestamp);
                }
                this.pingedOxids = newOids;
                this.pingSequence = localReferenceChangeRequest.getOxid();
                Log.log(2, new StringBuffer().append("").append(this).append(xorString("")).append(this.pingSequence).toString());
            } catch (IOException localIOException4) {
                Log.info(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_INITIAL_COMPLEX_PING, this, localIOException4));
            }
            return;
        }

        // Complex ping. Need to work out what to add and what to delete.
        Vector oidAdditions = new Vector();
        Vector oidDeletes = new Vector();
        // Iterate through the new keys, finding those not in the old keys.
        e = newOids.elements();
        while (e.hasMoreElements()) {
            Object newKey = e.nextElement();
            if (!this.pingedOxids.contains(newKey)) {
                oidAdditions.addElement(newKey);
            }
        }
        // Then seek old keys that are no longer being pinged.
        e = this.pingedOxids.elements();
        while (e.hasMoreElements()) {
            Object oldKey = e.nextElement();
            if (!newOids.contains(oldKey)) {
                oidDeletes.addElement(oldKey);
            }
        }
        // No changes: simple ping.
        if ((oidDeletes.size() == 0) && (oidAdditions.size() == 0)) {
            if (this.pingedOxids.size() != 0) {
                Rpc simplePing = new SimplePingRequest(this.pingSequence);
                try {
                    Log.log(2, new StringBuffer().append("").append(this).append(xorString("")).append(this.pingSequence).toString());
                    simplePing.invoke(RpcClientConnection.getConnection(this.address, Constants.IID_IOXID_RESOLVER, null), null, 0L, Constants.IID_IOXID_RESOLVER);
                } catch (IOException localIOException5) {
                    this.pingSequence = 0L;
                    Log.info(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_SIMPLE_PING, this, localIOException5));
                }
            }
            return;
        }
        // Complex ping requiring a set of adds and deletes.
        ReferenceChangeRequest localReferenceChangeRequest = new ReferenceChangeRequest(oidAdditions, oidDeletes, this.pingSequence, this.complexPingCount++);
        try {
            e = oidAdditions.elements();
            while (e.hasMoreElements()) {
                this.pingedOxids.addElement(e.nextElement());
            }
            e = oidDeletes.elements();
            while (e.hasMoreElements()) {
                this.pingedOxids.removeElement(e.nextElement());
            }
            Log.log(2, new StringBuffer().append("").append(this).append(xorString("")).append(this.pingSequence).append(xorString("")).append(oidAdditions)
                    .append(xorString("")).append(oidDeletes).toString());
            localReferenceChangeRequest.invoke(RpcClientConnection.getConnection(this.address, Constants.IID_IOXID_RESOLVER, null), null, 0L, Constants.IID_IOXID_RESOLVER);
            if (localReferenceChangeRequest.timestamp != 0L) {
                this.pingSequence = 0L;
                throw new AutomationException(localReferenceChangeRequest.timestamp);
            }
        } catch (IOException localIOException3) {
            this.pingSequence = 0L;
            Log.info(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING, this, localIOException3));
        }
    }

    // Decodes a string by XOR with a repeating five-value key.
    private static String xorString(String data) {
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

    private Vector pingedOxids;
    private long pingSequence;
    private int complexPingCount;
    long lastPingTime;
    private static final long PING_INTERVAL = 120000L;

}

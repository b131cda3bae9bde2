/*
 * Keeps reference counts for one remote object exporter and sends add-ref, release,
 * query-interface and general calls for it over an RpcClientConnection. Local counts sit in two
 * tables, one keyed by interface pointer UUID and one by OID, both changed under the exporter's
 * own lock. Releases can be queued in pendingRefs and later sent as one batched RemReleaseRequest,
 * and releaseAll sends the rest of the UUID table that way. After releaseAll has sent that batch,
 * queryInterface and invokeRemote throw. Every remote call first goes through ensureResolved,
 * which asks the resolver for a connection when none is set yet.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RemoteObjectExporter
{
    /**
     * Passed as the object id to every invoke, and used as the key when autoRelease removes this
     * exporter from the resolver.
     */
    private long objectId;
    private Uuid objectUuid;
    /**
     * Stays null when the two-argument constructor is used, until rebind or resolveOxid supplies a
     * value; ensureResolved tests it.
     */
    private Moniker connection;
    private RemoteObjectResolver transport;
    /**
     * Set only at the end of releaseAll; once true, checkNotReleased throws on every later query
     * or invoke.
     */
    private boolean released = false;
    /**
     * Counts per interface pointer UUID; release removes an entry when its count reaches exactly
     * zero.
     */
    private Hashtable refsByUuid = new Hashtable();
    private Hashtable refsByOid = new Hashtable();
    /**
     * Guarded by its own monitor rather than by this, and replaced by a fresh table on each
     * flushDeferred.
     */
    private Hashtable pendingRefs = new Hashtable();
    /**
     * Read once when the class loads, so a later change to the setting has no effect here.
     */
    private static boolean autoRelease = RuntimeSettings.isAutoRelease();
    static boolean deferRefCalls = Dispatch.isDeferredReleaseEnabled();
    /**
     * Handed to resolveOxid when the connection is resolved lazily.
     */
    AuthInfo authInfo;

    long getObjectId()
    {
        return this.objectId;
    }

    int getVersionMajor()
    {
        return this.transport.getMajorVersion();
    }

    int getVersionMinor()
    {
        return this.transport.getMinorVersion();
    }

    /**
     * The first count for a key stores a new RefCount(c); later calls add c to it. For example,
     * addRef(u, 7, 2) twice leaves both the count for u and the count for OID 7 at 4.
     */
    void addRef(Uuid ipid, long oid, int c)
    {
        boolean xlc = Dispatch.flowFlag;

        String ms =
            "" + c +
            "" + ipid +
            "" + oid;
        Log.log(Log.LEVEL_WARN, ms);

        // Each table gets its own RefCount object, so an increment or decrement on one table does
        // not also change the other.
        RefCount rc1 = new RefCount(c);
        RefCount rc2 = new RefCount(c);

        String tt = "";

        boolean new1 = false;
        boolean new2 = false;
        Long llOid = new Long(oid);
        int count1 = 0;
        int count2 = 0;
        // Both tables change inside one lock, so release and releaseAll never see one updated
        // without the other.
        synchronized(this) {
            // Add ref per UUID.
            RefCount ref = (RefCount)this.refsByUuid.get(ipid);
            Log.log(Log.LEVEL_DEBUG,
                "" + ref);

            new1 = ref == null;

            if (new1) {
                this.refsByUuid.put(ipid, rc1);
                if (xlc) ref.increment(c);
            } else ref.increment(c);
            count1 = new1 ? c : ref.count;

            // Add ref per OID.
            ref = (RefCount)this.refsByOid.get(llOid);
            Log.log(Log.LEVEL_DEBUG,
                "" + ref);

            new2 = ref == null;
            if (new2) {
                this.refsByOid.put(llOid, rc2);
                if (xlc) ref.increment(c);
            } else ref.increment(c);
            count2 = new2 ? c : ref.count;
        }
        tt +=
            "" + ipid +
            "" + count1 +
            "" + oid +
            "" + count2;
        Log.log(Log.LEVEL_DEBUG, tt);
    }

    /**
     * Subtracts c from the entry in each table and drops an entry whose count is exactly zero. For
     * example, a count of 3 released with c=3 becomes 0 and is removed. A count driven below zero
     * keeps its entry and logs a too-many-releases message.
     */
    void release(Uuid ipid, long oid, int c)
    {
        boolean xlc = Dispatch.flowFlag;

        String mess =
            "" + c +
            "" + ipid +
            "" + oid;
        Log.log(Log.LEVEL_DEBUG, mess);

        RefCount ref = null;
        RefCount reff = null;
        String tt = "";
        Long llOid = new Long(oid);
        int ll = 0;
        int ll2 = 0;
        synchronized(this) {
            // Release per UUID.
            ref = (RefCount)this.refsByUuid.get(ipid);
            if (ref != null) {
                ref.decrement(c);
                ll = ref.count;
                if (ll == 0) this.refsByUuid.remove(ipid);
            }
            // Release per OID.
            reff = (RefCount)this.refsByOid.get(llOid);
            if (reff != null) {
                reff.decrement(c);
                ll2 = reff.count;
                if (ll2 == 0) this.refsByOid.remove(llOid);
            }

            // When enabled, an exporter with no references left is removed from the resolver.
            if (autoRelease && this.refsByUuid.size() == 0 && this.refsByOid.size() == 0) {
                this.transport.removeEntry(this.objectId);
            }
        }  

        // Log nasties
        {
            if (ref == null) {
                String tm = ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT;
                Log.info(ErrorMessages.translate(tm, "", ipid));
            }
            if (ref != null || xlc) tt +=
                "" + ipid +
                "" + ll;
            if (ll < 0) {
                String tm = ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES;
                Log.info(ErrorMessages.translate(tm, "", ipid));
            }
            if (reff == null) {
                String tm = ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT;
                String s = Long.toString(oid);
                Log.info(ErrorMessages.translate(tm, "", s));
            }
            if (reff != null || xlc) tt +=
                "" + llOid +
                "" + ll2;
            if (ll2 < 0) {
                String tm = ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES;
                String s = Long.toString(oid);
                Log.info(ErrorMessages.translate(tm, "", s));
            }
            Log.log(Log.LEVEL_DEBUG, tt);
        }
    }

    /**
     * Marks the release task as shutting down and sends the deferred queue before the final batch.
     * If no UUID counts remain, it returns early and released stays false. An IOException is only
     * logged, and released is still set afterwards.
     */
    synchronized void releaseAll()
    {
        ReleaseTask.setShuttingDown(true);

        this.flushDeferred();

        if (this.refsByUuid.size() == 0) {
            return;
        }

        Log.log(Log.LEVEL_DEBUG,
            "" + this.refsByUuid.size());

        // The whole UUID table goes out as one request, not one call per interface.
        Rpc rpc = new RemReleaseRequest(this.refsByUuid);
        rpc.setVersion(this.getVersionMajor(), this.getVersionMinor());
        try {
            this.ensureResolved();
            RpcClientConnection ch = RpcClientConnection.create(this.connection, Constants.IID_IREM_UNKNOWN, null);
            rpc.invoke(ch, this.objectUuid, this.objectId, Constants.IID_IREM_UNKNOWN);
        } catch (IOException e) {
            String tm = ErrorMessages.ERROR_RELEASING_ALL_OBJ_REFS;
            Log.info(ErrorMessages.translate(tm, e));
        }
        this.released = true;
    }

    /**
     * Enumerates a clone, so addRef or release changing refsByOid meanwhile cannot disturb the
     * loop. Keys already in the vector are skipped, so several exporters can add into one list
     * without duplicates.
     */
    void collectKeys(Vector keys)
    {
        // Add keys from me
        Hashtable clone = (Hashtable)this.refsByOid.clone();
        for (Enumeration oids = clone.keys(); oids.hasMoreElements();) {
            Object oid = oids.nextElement();
            if (! keys.contains(oid)) keys.addElement(oid);
        }
    }

    RemoteObjectExporter(long objectId, Uuid objectUuid, Moniker connection, RemoteObjectResolver transport)
    {
        Log.log(Log.LEVEL_WARN,
            "" + objectId +
            "" + objectUuid +
            "" + connection);

        this.objectId = objectId;
        this.objectUuid = objectUuid;
        this.connection = connection;
        this.transport = transport;
    }

    /**
     * The connection is left null here and is resolved on first use.
     */
    RemoteObjectExporter(long objectId, RemoteObjectResolver transport)
    {
        Log.log(Log.LEVEL_WARN,
            "" + objectId +
            "" + transport);

        this.objectId = objectId;
        this.transport = transport;
    }

    void rebind(Uuid ipid, Moniker connection)
    {
        Log.log(Log.LEVEL_WARN,
            "" + this.objectId +
            "" + ipid +
            "" + connection);

        this.objectUuid = ipid;
        this.connection = connection;
    }

    /**
     * Double-checked. The unlocked test keeps the common case cheap, and the second test under the
     * lock means only one thread calls resolveOxid for a missing connection.
     */
    private void ensureResolved()
            throws IOException
    {
        if (this.connection == null) {
            Log.log(Log.LEVEL_DEBUG,
                "" + this);
            synchronized (this) {
                if (this.connection == null) {
                    this.transport.resolveOxid(this, this.authInfo);
                }
            }
        }
    }

    /**
     * The remote call comes first, so an IOException leaves the local counts unchanged.
     */
    void addRefRemote(Uuid ipid, long oid, int count, AuthInfo ai)
            throws IOException
    {
        Log.log(Log.LEVEL_DEBUG,
            "" + ipid);

        Rpc request = new RemAddRefRequest(ipid, count);
        request.setVersion(this.getVersionMajor(), this.getVersionMinor());

        this.ensureResolved();
        RpcClientConnection ch = RpcClientConnection.create(this.connection, Constants.IID_IREM_UNKNOWN, ai);
        request.invoke(ch, this.objectUuid, this.objectId, Constants.IID_IREM_UNKNOWN);
        this.addRef(ipid, oid, count);
    }

    /**
     * Adds c to the pending count for the ipid. For example, deferRelease(u, _, 1) then
     * deferRelease(u, _, 2) queues 3 for u. The oid is not recorded, and the local tables are not
     * touched.
     */
    void deferRelease(Uuid ipid, long oid, int c) {
        RefCount rce = new RefCount(c);
        synchronized(this.pendingRefs) {
            RefCount ref = (RefCount)this.pendingRefs.get(ipid);
            boolean newIpid = ref == null;

            if (newIpid) {
                this.pendingRefs.put(ipid, rce);
                if (Dispatch.flowFlag) ref.increment(c);
            } else 
                ref.increment(c);
        }
    }

    /**
     * Any deferRelease holding the old table's lock finishes before the swap. Calls that come
     * after the swap land in the new table, so nothing is lost or sent twice. A failed send is
     * logged together with the dropped queue.
     */
    void flushDeferred() {
        Log.log(Log.LEVEL_DEBUG, "");
        Hashtable q = this.pendingRefs;
        // Swap in a fresh table so that refs deferred from now on go to the new one.
        Hashtable ht = new Hashtable(); 
        synchronized(q) {
            this.pendingRefs = ht;
        }
        if (q.size() == 0) {
            Log.log(Log.LEVEL_DEBUG, "");
            return;
        }
        String s2 = ""+this+""+q.size()+"";
        Log.log(Log.LEVEL_WARN, s2);
        Rpc rpc = new RemReleaseRequest(q);
        rpc.setVersion(this.getVersionMajor(), this.getVersionMinor());
        try {
            Log.log(Log.LEVEL_DEBUG,
                ""+this+"");
            this.ensureResolved();
            Log.log(Log.LEVEL_DEBUG,
                ""+this+"");
            RpcClientConnection ch = RpcClientConnection.create(this.connection, Constants.IID_IREM_UNKNOWN, null);
            Log.log(Log.LEVEL_DEBUG,
                ""+this+"");
            rpc.invoke(ch, this.objectUuid, this.objectId, Constants.IID_IREM_UNKNOWN);
            Log.log(Log.LEVEL_DEBUG, "");
        } catch (IOException e) {
            String tm = ErrorMessages.ERROR_RELEASING_BATCHED_OBJ_REFS;
            Log.info(ErrorMessages.translate(tm, q, e));
        }
    }

    /**
     * With deferral enabled and inline false, the work is handed to a ReleaseTask and the method
     * returns at once. Otherwise the local counts drop before the remote call, and an IOException
     * from that call is swallowed despite the throws clause.
     */
    void releaseRemote(Uuid ipid, long oid, int c, boolean inline, AuthInfo ai)
            throws IOException
    {
        if (deferRefCalls && ! inline) {
            // Run the release on a separate task instead of inline.
            Dispatch dis = Dispatch.getInstance();
            ReleaseTask relTask = new ReleaseTask(this, ipid, oid, c);
            dis.executeOnce(relTask, null, null);
            return;
        }
        this.release(ipid, oid, c);
        Rpc request = new RemReleaseRequest(ipid, c);
        request.setVersion(this.getVersionMajor(), this.getVersionMinor());
        try {
            this.ensureResolved();
            RpcClientConnection ch = RpcClientConnection.create(this.connection, Constants.IID_IREM_UNKNOWN, ai);
            request.invoke(ch, this.objectUuid, this.objectId, Constants.IID_IREM_UNKNOWN);
        // A failed remote release is ignored.
        } catch (IOException e) {}
    }

    /**
     * Returns null when the reply carries no object reference. Otherwise the new reference is
     * attached to the resolver's address and to this exporter, so later calls on it go through
     * here.
     */
    StdObjRef queryInterface(Uuid ipid, Uuid iid, AuthInfo ai)
            throws IOException
    {
        this.checkNotReleased();

        Log.log(Log.LEVEL_DEBUG,
            "" + iid +
            "" + ipid);

        // A null IID fails at once with a NullPointerException.
        if (iid == null) iid.toString();

        RemQueryInterfaceRequest qi = new RemQueryInterfaceRequest(ipid, iid);
        qi.setVersion(this.getVersionMajor(), this.getVersionMinor());

        this.ensureResolved();
        RpcClientConnection ch = RpcClientConnection.create(this.connection, Constants.IID_IREM_UNKNOWN, ai);
        qi.invoke(ch, this.objectUuid, this.objectId, Constants.IID_IREM_UNKNOWN);

        if (qi.getObjRef() == null) {
            String tm = ErrorMessages.RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID;
            Log.info(ErrorMessages.translate(tm, iid, ipid));
            return null;
        }

        StdObjRef objRef = qi.getObjRef();

        objRef.attach(this.transport.getAddress(), this, iid);
        return objRef;
    }

    /**
     * Targets the caller's ipid and binds the requested interface on the connection, unlike the
     * IRemUnknown calls, which target objectUuid.
     */
    void invokeRemote(Uuid ipid, Rpc rpc, Uuid iid, AuthInfo ai)
            throws IOException
    {
        this.checkNotReleased();
        this.ensureResolved();
        RpcClientConnection ch = RpcClientConnection.create(this.connection, iid, ai);
        ch.bindInterface(iid);

        rpc.setVersion(this.getVersionMajor(), this.getVersionMinor());
        rpc.invoke(ch, ipid, this.objectId, iid);
    }

    private void checkNotReleased()
    {
        if (this.released) {
            String tm = ErrorMessages.CANNOT_USE_COM_OBJS;
            String s = ErrorMessages.translate(tm, "");
            Log.info(s);
            throw new RuntimeException(s);
        }
    }

    /**
     * Shows the object id in hexadecimal together with the connection, which may be null.
     */
    public String toString()
    {
        return ErrorMessages.translate(ErrorMessages.REM_OBJECT_EXPORTER_TO_STRING, Long.toHexString(this.objectId), this.connection);
    }
}

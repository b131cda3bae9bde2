/*
 * Reads references from NDR streams in three forms, a sized MInterfacePointer, a bare OBJREF or a
 * bare STDOBJREF, and writes them back in the same layouts. A custom OBJREF carries an error
 * instead, kept as an AutomationException. Remote work goes through a RemoteObjectExporter that
 * exporter() finds lazily from the resolver moniker and the OXID, and attach registers the public
 * reference count with it. getReferent tells a local reference from a remote one by comparing the
 * OXID with the registry's start time, and forInterface and release choose their path on that
 * result.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A DCOM object reference: the STDOBJREF (flags, public references, OXID,
 * OID and IPID), the interface it is for and the resolver bindings of its
 * exporter. A reference that this JVM exported resolves to the Java object;
 * any other calls its exporter through the resolver at those bindings.
 */
class StdObjRef {

    /** The OBJREF signature, 'MEOW', and its kinds (MS-DCOM 2.2.18). */
    static final long OBJREF_SIGNATURE = 0x574f454dL;
    static final int OBJREF_STANDARD = 1;
    static final int OBJREF_CUSTOM = 4;

    /**
     * The public reference count given to every reference this JVM exports through the first
     * constructor.
     */
    static final int PUBLIC_REFS = 5;

    int flags;
    int cPublicRefs;
    long oxid;
    long oid;
    Uuid ipid;
    Uuid iid;
    private Moniker resolver;
    /**
     * Null until attach sets it, which exporter() does on first remote use.
     */
    private RemoteObjectExporter exporter;
    /**
     * Set only by readCustom; null for a standard reference.
     */
    private AutomationException exception;

    /** A reference to an object that this JVM exports. */
    StdObjRef(long oid, long oxid, Moniker resolver, Uuid ipid) {
        this.oid = oid;
        this.oxid = oxid;
        this.resolver = resolver;
        this.ipid = ipid;
        // flags stays 0 and iid stays null here, so marshal falls back to IID_IUNKNOWN unless it
        // is given an iid.
        this.cPublicRefs = PUBLIC_REFS;
    }

    /** Reads a bare STDOBJREF. */
    StdObjRef(NdrInputReader in) throws IOException {
        readStd(in);
    }

    /** Reads an MInterfacePointer: its size, then the OBJREF. */
    StdObjRef(boolean addRef, NdrInputReader in) throws IOException {
        this(addRef, true, in);
    }

    /** Reads an OBJREF, after the MInterfacePointer's size where it is sized. */
    StdObjRef(boolean addRef, boolean sized, NdrInputReader in) throws IOException {
        if (sized) {
            // Of the two length words that writeSized puts out, the first is skipped and the
            // second sizes the OBJREF bytes.
            in.readUnsignedInt(null, null);
            byte[] objRef = new byte[(int) in.readUnsignedInt(null, null)];
            in.readBytes(objRef, null);
            // its fields align from its own start, as marshal writes them
            in = in.withBytes(objRef);
        }
        in.begin("");
        // The signature word is skipped, and any kind but OBJREF_CUSTOM is read as a standard
        // reference.
        in.readUnsignedInt(null, null);
        int kind = (int) in.readUnsignedInt(null, null);
        iid = in.readUuid(null, null);
        if (kind == OBJREF_CUSTOM) {
            readCustom(in);
        } else {
            readStd(in);
            resolver = new Moniker(in);
            // Only a remote reference is counted, and only after readStd and the resolver are set,
            // since getReferent needs the OXID and OID and exporter() needs the resolver. On first
            // use exporter() also runs attach, which adds cPublicRefs to the exporter before
            // addRefRemote runs.
            if (addRef && getReferent() == null) {
                exporter().addRefRemote(ipid, oid, cPublicRefs, null);
            }
        }
        in.end();
    }

    /**
     * Reads the fields in the order that marshal(NdrOutputStream) writes them.
     */
    private void readStd(NdrInputReader in) throws IOException {
        flags = (int) in.readUnsignedInt(null, null);
        cPublicRefs = (int) in.readUnsignedInt(null, null);
        oxid = in.readHyper(null, null);
        oid = in.readHyper(null, null);
        ipid = in.readUuid(null, null);
    }

    /** The error object: its code, source and description. */
    private void readCustom(NdrInputReader in) throws IOException {
        // Skips the class id and the two zero words that writeErrorCustomObjRef writes before the
        // code.
        in.readUuid(null, null);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        long code = in.readUnsignedInt(null, null);
        String source = in.readBstrPointer(null);
        String description = in.readBstrPointer(null);
        exception = new AutomationException(code, source, description);
    }

    /** Writes the bare STDOBJREF. */
    void marshal(NdrOutputStream out) throws IOException {
        // After alignment the two 4-byte words fill 8 bytes, so the OXID and OID hypers that
        // follow are 8-aligned.
        out.align(8);
        out.writeUnsignedInt(flags, null, null);
        out.writeUnsignedInt(cPublicRefs, null, null);
        out.writeHyper(oxid, null, null);
        out.writeHyper(oid, null, null);
        out.writeUuid(ipid, null);
    }

    /** Writes the reference for the interface: an MInterfacePointer, or a bare OBJREF. */
    void marshal(NdrOutputStream out, Uuid iid, boolean unsized) throws IOException {
        // Building the OBJREF in its own stream from position 0 makes its length known before it
        // is written, and aligns its fields from its own start, as the reading constructor's
        // withBytes expects.
        NdrOutputStream objRef = out.fork();
        objRef.position = 0;
        objRef.writeUnsignedInt(OBJREF_SIGNATURE, null, null);
        objRef.writeUnsignedInt(OBJREF_STANDARD, null, null);
        // The iid argument wins, then this reference's own iid, then IID_IUNKNOWN.
        objRef.writeUuid(iid == null ? this.iid == null ? Constants.IID_IUNKNOWN : this.iid : iid, null);
        marshal(objRef);
        resolver.write(objRef);
        writeSized(out, objRef.toByteArray(), unsized);
    }

    private static void writeSized(NdrOutputStream out, byte[] bytes, boolean unsized) throws IOException {
        // A sized pointer repeats the byte count, and the reader skips the first copy. An unsized
        // one sends the bare OBJREF alone.
        if (!unsized) {
            out.writeUnsignedInt(bytes.length, null, null);
            out.writeUnsignedInt(bytes.length, null, null);
        }
        out.writeBytes(bytes, 0, bytes.length, null);
    }

    /** Writes an error as a custom OBJREF: its code, source and description. */
    static void writeErrorCustomObjRef(NdrOutputStream out, AutomationException e) throws IOException {
        // Mirrors readCustom field for field: signature, custom kind, IID_IUNKNOWN, the handler
        // class id, two zero words, the code, then source and description.
        out.writeUnsignedInt(OBJREF_SIGNATURE, null, null);
        out.writeUnsignedInt(OBJREF_CUSTOM, null, null);
        out.writeUuid(Constants.IID_IUNKNOWN, null);
        out.writeUuid(Constants.ERROR_HANDLER_CLSID, null);
        out.writeUnsignedInt(0L, null, null);
        out.writeUnsignedInt(0L, null, null);
        out.writeUnsignedInt(e.getCode(), null, null);
        out.writeString(e.getSource(), null);
        out.writeString(e.getDescription(), null);
        // a reserved word on an 8-byte boundary ends it: the extent's size, one word short, leaves it out
        out.align(8);
        out.writeUnsignedInt(0L, null, null);
    }

    AutomationException getException() {
        return exception;
    }

    int getCPublicRefs() {
        return cPublicRefs;
    }

    Uuid getIid() {
        return iid;
    }

    Moniker getResolverMoniker() {
        return resolver;
    }

    /** The Java object behind the reference, where this JVM exported it; else null. */
    Object getReferent() {
        // A reference whose OXID equals the registry's start time was exported by this JVM. Its
        // OID then finds the stub, and a stub that is no longer registered gives null.
        if (oxid != ObjectRegistry.getStartTime()) {
            return null;
        }
        ComStubObject stub = ObjectRegistry.lookupById(new Long(oid));
        return stub == null ? null : stub.target;
    }

    /** Joins the reference to the exporter that serves it, which counts its references and pings its object. */
    void attach(Moniker resolver, RemoteObjectExporter exporter, Uuid iid) {
        this.resolver = resolver;
        this.exporter = exporter;
        this.iid = iid;
        exporter.addRef(ipid, oid, cPublicRefs);
    }

    /**
     * Synchronized so that concurrent first uses resolve and attach only one exporter.
     */
    private synchronized RemoteObjectExporter exporter() throws IOException {
        if (exporter == null) {
            attach(resolver, RemoteObjectResolver.getOrCreate(resolver, null).lookupEntry(oxid), iid);
        }
        return exporter;
    }

    /** The reference for another interface of the same object. */
    StdObjRef forInterface(Uuid iid, AuthInfo authInfo) throws IOException {
        // A null iid, or the reference's own iid, needs no query.
        if (iid == null || iid.equals(this.iid)) {
            return this;
        }
        // For a local object the registry stub gives the interface reference; a remote one is
        // queried through its exporter by IPID.
        if (getReferent() != null) {
            return ObjectRegistry.lookupById(new Long(oid)).getInterfaceRef(iid);
        }
        return exporter().queryInterface(ipid, iid, authInfo);
    }

    StdObjRef queryInterface(Uuid iid, AuthInfo authInfo) throws IOException {
        return forInterface(iid, authInfo);
    }

    /** Makes a call on the object, through the interface iid. */
    void invoke(Rpc rpc, Uuid iid, AuthInfo authInfo) throws IOException {
        exporter().invokeRemote(ipid, rpc, iid, authInfo);
    }

    /** Gives back the public references that this reference holds. */
    void release(AuthInfo authInfo) {
        // Local references, and references already released, hold nothing to give back. After the
        // call, or after a failure that is only logged, the count is zeroed so a second release
        // does nothing.
        if (getReferent() == null && cPublicRefs > 0) {
            try {
                exporter().releaseRemote(ipid, oid, cPublicRefs, false, authInfo);
            } catch (IOException e) {
                Log.info(ErrorMessages.translate(ErrorMessages.FAILED_TO_RELEASE, e));
            }
            cPublicRefs = 0;
        }
    }

    public String toString() {
        return oxid + ":" + oid + ":" + ipid;
    }
}

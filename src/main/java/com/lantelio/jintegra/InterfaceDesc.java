/*
 * Describes COM interfaces so that the runtime can map vtable slots to members and pick a Java
 * proxy class; every description sits in a static table keyed by IID. Slots are numbered through
 * the parent chain: IUnknown starts at 0, an interface with no parent starts after IDispatch's
 * seven, and a child starts after its parent's members.
 */
package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * A COM interface that Java code implements or calls: its IID, the Java
 * interface or class that stands for it, the interface it extends, its
 * TYPEKIND and its members in vtable order.
 */
public class InterfaceDesc {

    /** The known interfaces, by IID; the generated proxies add theirs. */
    public static Hashtable descsByUuid = new Hashtable();

    /** IUnknown, the root of interfaces that do not derive from IDispatch: IRemUnknown serves its three slots. */
    static final InterfaceDesc IUNKNOWN = new InterfaceDesc(Constants.IID_IUNKNOWN, Object.class, null, 3, new MemberDesc[3]);

    static {
        // IEnumVARIANT, which the runtime serves for Java enumerations and calls through VariantEnumeration
        descsByUuid.put(Constants.IID_IENUM_VARIANT, EnumerationWrapper.DESC);
    }

    final Uuid uuid;
    final Class javaClass;
    final InterfaceDesc parent;
    final int kind;
    final MemberDesc[] members;

    /** The object that serves the interface for an exported object, if not the object itself. */
    Object handler;

    public InterfaceDesc(Uuid uuid, Class javaClass, InterfaceDesc parent, int kind, MemberDesc[] members) {
        this.uuid = uuid;
        this.javaClass = javaClass;
        this.parent = parent;
        this.kind = kind;
        this.members = members;
    }

    /** Names a described interface in the log by its Java class. */
    public static void register(Uuid iid) {
        InterfaceDesc desc = lookup(iid);
        if (desc != null) {
            // Does nothing for an IID with no description.
            Constants.uuidsToNames.put(iid, desc.javaClass.getName());
        }
    }

    static InterfaceDesc lookup(Uuid iid) {
        // A null iid answers null without touching the Hashtable, which rejects null keys.
        return iid == null ? null : (InterfaceDesc) descsByUuid.get(iid);
    }

    /** The vtable slot of the first member: after IDispatch's seven, or after the parent's; IUnknown's at 0. */
    int firstSlot() {
        // For example, a child of IUNKNOWN starts at 0 + 3 = 3; if that child has two members, a
        // grandchild starts at 5.
        return parent != null ? parent.firstSlot() + parent.members.length : this == IUNKNOWN ? 0 : 7;
    }

    /** The member at a vtable slot. */
    MemberDesc getMember(int slot) {
        int first = firstSlot();
        // Slots below firstSlot go to the parent; IUNKNOWN's member array holds only nulls, so its
        // slots answer null.
        return slot < first && parent != null ? parent.getMember(slot) : members[slot - first];
    }

    static MemberDesc getMember(Uuid iid, int slot) throws AutomationException {
        InterfaceDesc desc = lookup(iid);
        if (desc == null) {
            throw new AutomationException(0x80004002L /* E_NOINTERFACE */, String.valueOf(iid));
        }
        return desc.getMember(slot);
    }

    /** A Java proxy for a remote object's interface: the interface's own class, else a plain Dispatch. */
    static Object createProxy(StdObjRef ref, Uuid iid) throws java.io.IOException {
        InterfaceDesc desc = lookup(iid);
        // Only classes that extend Dispatch are built reflectively, through a public constructor
        // that takes one Object, the StdObjRef.
        if (desc != null && Dispatch.class.isAssignableFrom(desc.javaClass)) {
            try {
                return desc.javaClass.getConstructor(new Class[] {Object.class}).newInstance(new Object[] {ref});
            } catch (Exception e) {
                // Any reflective failure, a missing constructor included, becomes a
                // RuntimeException that carries only the message text.
                throw new RuntimeException(e.toString());
            }
        }
        // Otherwise a plain Dispatch, which queries iid on the reference.
        return new Dispatch(ref, iid);
    }
}

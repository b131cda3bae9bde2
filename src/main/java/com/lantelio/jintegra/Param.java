/*
 * Describes one parameter or structure field for marshalling. The flag bits give its direction and
 * role, the variant type marks array and by-reference forms, and the associated class wraps
 * references to remote objects.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Field;

/**
 * One parameter of an interface member, or one field of a structure: its
 * name, its variant type and its flags, and the type it is bound to.
 */
public class Param {

    /**
     * Flag bits combine, and each is tested on its own by the methods below, so flags 6 mark a
     * parameter that is both in and out.
     */
    static final int FLAG_SKIPPED = 1;
    static final int FLAG_IN = 2;
    static final int FLAG_OUT = 4;
    // 8 marks an optional parameter
    static final int FLAG_RETVAL = 16;

    String name;
    int vt;
    int flags;
    /** The TYPEKIND of the associated type: 1 a record, 3 an interface, 4 a dispatch interface, 5 a coclass. */
    int assocKind;
    Uuid assocUuid;
    Class assocClass;
    /**
     * Set for fixed-size arrays, which count as arrays even when vt lacks the array bit.
     */
    int[] fixedArrayDimensions;
    int arraySizeParamIndex = -1;
    Field field;

    public Param(String name, int vt, int flags, int assocKind, String assocUuid, Class assocClass) {
        this.name = name;
        this.vt = vt;
        this.flags = flags;
        this.assocKind = assocKind;
        // A null Uuid string leaves assocUuid null.
        this.assocUuid = assocUuid == null ? null : new Uuid(assocUuid);
        this.assocClass = assocClass;
    }

    boolean isIn() {
        return (flags & FLAG_IN) != 0;
    }

    boolean isOut() {
        return (flags & FLAG_OUT) != 0;
    }

    boolean isRetval() {
        return (flags & FLAG_RETVAL) != 0;
    }

    boolean isSkipped() {
        return (flags & FLAG_SKIPPED) != 0;
    }

    /** VT_ARRAY, or a fixed-size array. */
    boolean isArray() {
        // Example: vt 0x2003 has the 0x2000 bit and is an array, while vt 3 is one only when
        // fixedArrayDimensions is set.
        return (vt & 0x2000) != 0 || fixedArrayDimensions != null;
    }

    /** VT_BYREF. */
    boolean isByRef() {
        return (vt & 0x4000) != 0;
    }

    /** The Java proxy of the associated class for a reference to a remote object. */
    Object wrap(StdObjRef ref) {
        try {
            // Needs a public constructor of assocClass that takes one Object. Any failure, a null
            // assocClass included, becomes a RuntimeException that carries only the original
            // exception's toString text.
            return assocClass.getConstructor(new Class[] {Object.class}).newInstance(new Object[] {ref});
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public String toString() {
        return name + ":" + vt;
    }
}

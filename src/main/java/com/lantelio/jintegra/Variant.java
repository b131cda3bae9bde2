/*
 * Holds a name, a variant type and a Java value, and moves them to and from NDR streams as the
 * wire VARIANT. vtOf and javaTypeOf map between Java classes and variant types. write and read
 * pass scalars, interface pointers and nested variants through writeValue and readValue, and the
 * SAFEARRAY methods handle the 0x2000 array bit. VT_ERROR, 10, keeps its code in returnValue
 * rather than in value. convert, coerceArray and toParameters fit received values to the Java
 * types of method parameters.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A COM VARIANT: a value with its variant type. Built from a Java value with
 * VT_VARIANT (12), it takes the type that stands for the value's class.
 */
public class Variant {

    /**
     * Passed with each begin and with each value written or read.
     */
    String name;
    /**
     * 0x2000 marks an array; writeValue and readValue ignore the 0x4000 bit.
     */
    int vt;
    /**
     * Null for VT_ERROR, whose code is kept in returnValue.
     */
    Object value;
    /** The SCODE of a VT_ERROR variant. */
    long returnValue;

    /**
     * vt stays 0 and value stays null until read fills them.
     */
    public Variant(String name) {
        this.name = name;
    }

    public Variant(String name, int vt, Object value) {
        this.name = name;
        // Wrapping a Variant as VT_VARIANT copies its type and value instead of nesting it.
        if (vt == 12 && value instanceof Variant) {
            Variant other = (Variant) value;
            this.vt = other.vt;
            this.value = other.value;
            this.returnValue = other.returnValue;
        } else if (vt == 12) {
            // The type comes from the value: new Integer(5) gives vt 3, and null gives 0.
            this.vt = vtOfValue(value);
            this.value = value;
        } else if (vt == 10) {
            this.vt = vt;
            // A value that is not a Number throws ClassCastException here.
            this.returnValue = ((Number) value).longValue();
        } else {
            this.vt = vt;
            this.value = value;
        }
    }

    int getVT() {
        return vt;
    }

    /** The Java value. */
    Object getVARIANT() {
        return vt == 10 ? new Long(returnValue) : value;
    }

    /** The variant type of values of a Java type; 12 for Object, 9 for any other object. */
    static int vtOf(Class c) {
        // int[] gives 3 | 0x2000 = 0x2003. int[][] also gives 0x2003, because ORing the bit again
        // changes nothing.
        if (c.isArray()) {
            return vtOf(c.getComponentType()) | 0x2000;
        }
        if (c == Short.TYPE || c == Short.class) return 2;
        if (c == Integer.TYPE || c == Integer.class) return 3;
        if (c == Float.TYPE || c == Float.class) return 4;
        if (c == Double.TYPE || c == Double.class) return 5;
        if (c == Date.class) return 7;
        if (c == String.class) return 8;
        if (c == Boolean.TYPE || c == Boolean.class) return 11;
        if (c == Object.class || c == Variant.class) return 12;
        if (c == BigDecimal.class) return 14;
        if (c == Byte.TYPE || c == Byte.class) return 17;
        if (c == Character.TYPE || c == Character.class) return 18;
        if (c == Long.TYPE || c == Long.class) return 20;
        return 9;
    }

    static int vtOfValue(Object value) {
        if (value == null) {
            return 0;
        }
        int t = vtOf(value.getClass());
        // A value of class Object or Variant would give 12, a variant inside a variant, so it is
        // sent as 9 instead.
        return t == 12 ? 9 : t;
    }

    /** The Java type of values of a variant type. */
    static Class javaTypeOf(int vt) {
        // Masking with 0xfff drops the array and byref bits, so 0x2003 gives Integer.TYPE. The
        // unsigned 4-byte types map to long, which holds their whole range. Unknown types,
        // VT_VARIANT among them, give Object.
        switch (vt & 0xfff) {
            case 2: return Short.TYPE;
            case 3: case 22: return Integer.TYPE;
            case 4: return Float.TYPE;
            case 5: return Double.TYPE;
            case 7: return Date.class;
            case 8: return String.class;
            case 11: return Boolean.TYPE;
            case 14: return BigDecimal.class;
            case 16: case 17: return Byte.TYPE;
            case 18: return Character.TYPE;
            case 6: case 19: case 20: case 21: case 23: return Long.TYPE;
            default: return Object.class;
        }
    }

    static void writeEmpty(NdrOutputStream out) throws IOException {
        // An empty variant, type 0, writes the header and no value.
        new Variant(null, 0, null).write(out);
    }

    /** The wire VARIANT: sizes, type, reserved words, the type again as the union's switch, then the value. */
    void write(NdrOutputStream out) throws IOException {
        // The VARIANT starts on an 8-byte boundary, and read aligns the same way before the
        // header.
        out.align(8);
        out.begin(name);
        out.writeUnsignedInt(0L, null, null);
        out.writeUnsignedInt(0L, null, null);
        out.writeShort(vt, null, null);
        out.writeShort(0, null, null);
        out.writeShort(0, null, null);
        out.writeShort(0, null, null);
        // read keeps the type from the header short and skips this word.
        out.writeUnsignedInt(vt, null, null);
        // VT_ERROR writes its returnValue, because its value field is null.
        writeValue(out, vt, vt == 10 ? new Long(returnValue) : value);
        out.end();
    }

    void read(NdrInputReader in) throws IOException {
        in.align(8);
        in.begin(name);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        vt = in.readUnsignedShort(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedInt(null, null);
        value = readValue(in, vt);
        // readValue gives VT_ERROR as a Long, which is copied here so getVARIANT returns it.
        if (vt == 10) {
            returnValue = ((Long) value).longValue();
        }
        in.end();
    }

    private void writeValue(NdrOutputStream out, int type, Object v) throws IOException {
        // An array goes out as a SAFEARRAY through a new Variant holding v, which leaves this
        // variant unchanged.
        if ((type & 0x2000) != 0) {
            new Variant(name, type, v).writeSafeArray(out, name);
            return;
        }
        // The byref bit 0x4000 is masked off, so a byref type is written as its plain value.
        switch (type & ~0x4000) {
            case 0: case 1:
                return;
            case 2: case 18:
                // Types 2 and 18 share a 2-byte slot, and a Character is written as its char code.
                out.writeShort(v instanceof Character ? ((Character) v).charValue() : ((Number) v).shortValue(), name, null);
                return;
            case 3: case 22:
                out.writeInt(((Number) v).intValue(), name, null);
                return;
            case 10: case 19: case 23:
                out.writeUnsignedInt(((Number) v).longValue(), name, null);
                return;
            case 4:
                out.writeFloat(((Number) v).floatValue(), name, null);
                return;
            case 5:
                out.writeDouble(((Number) v).doubleValue(), name, null);
                return;
            case 6: case 20: case 21:
                out.writeHyper(((Number) v).longValue(), name, null);
                return;
            case 7:
                out.writeDate((Date) v, name);
                return;
            case 8:
                out.writeString((String) v, name);
                return;
            case 9: case 13:
                // A null object is written as a zero pointer word.
                if (v == null) {
                    out.writeUnsignedInt(0L, name, null);
                    return;
                }
                // Type 9 exports the object for IDispatch and 13 for IUnknown, then writes a sized
                // MInterfacePointer after the referent pointer.
                Uuid iid = (type & ~0x4000) == 9 ? Constants.IID_IDISPATCH : Constants.IID_IUNKNOWN;
                out.writePointer(name, null);
                ObjectRegistry.exportObject(v, iid, null).marshal(out, iid, false);
                return;
            case 11:
                // True is written as -1, VARIANT_TRUE, and false as 0.
                out.writeShort(((Boolean) v).booleanValue() ? -1 : 0, name, null);
                return;
            case 12:
                out.writePointer(name, null);
                // The inner variant takes its own type from v, or copies it when v is itself a
                // Variant.
                new Variant(name, 12, v).write(out);
                return;
            case 14:
                out.writeDecimal((BigDecimal) v, name);
                return;
            case 16: case 17:
                out.writeByte(((Number) v).byteValue(), name, null);
                return;
            default:
                throw new IOException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(type)));
        }
    }

    private Object readValue(NdrInputReader in, int type) throws IOException {
        if ((type & 0x2000) != 0) {
            // A zero pointer word means a null array.
            return in.readUnsignedInt(null, null) == 0 ? null : readSafeArray(in, type);
        }
        switch (type & ~0x4000) {
            case 0: case 1:
                return null;
            case 2:
                return new Short(in.readShort(name, null));
            case 18:
                return new Character((char) in.readUnsignedShort(name, null));
            case 3: case 22:
                return new Integer(in.readInt(name, null));
            case 10: case 19: case 23:
                return new Long(in.readUnsignedInt(name, null));
            case 4:
                return new Float(in.readFloat(name, null));
            case 5:
                return new Double(in.readDouble(name, null));
            case 6: case 20: case 21:
                return new Long(in.readHyper(name, null));
            case 7:
                return in.readDate(name);
            case 8:
                return in.readBstrPointer(name);
            case 9: case 13: {
                if (in.readUnsignedInt(name, null) == 0) {
                    return null;
                }
                // Passing false means the reference is not counted with its exporter while it is
                // read. A local object comes back as itself, and any other object as a proxy for
                // the reference's iid.
                StdObjRef ref = new StdObjRef(false, in);
                Object local = ObjectRegistry.resolveRef(ref);
                return local != null ? local : InterfaceDesc.createProxy(ref, ref.iid);
            }
            case 11:
                // Any nonzero short reads as true.
                return Boolean.valueOf(in.readShort(name, null) != 0);
            case 12: {
                // The pointer word before a nested variant is skipped, and the inner value is
                // returned unwrapped.
                in.readUnsignedInt(name, null);
                Variant inner = new Variant(name);
                inner.read(in);
                return inner.getVARIANT();
            }
            case 14:
                return in.readDecimal(name);
            case 16: case 17:
                return new Byte((byte) in.readByte(name, null));
            default:
                throw new IOException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(type)));
        }
    }

    /** A SAFEARRAY parameter: a unique pointer, then the array. */
    void writeSafeArray(NdrOutputStream out, String name) throws IOException {
        // A null array is a zero pointer word with no data after it.
        if (value == null) {
            out.writeUnsignedInt(0L, name, null);
            return;
        }
        out.writePointer(name, null);
        writeSafeArrayData(out, name);
    }

    /**
     * A one-dimensional SAFEARRAY: its count, dimensions, features and
     * element type, the elements, then the bounds.
     */
    void writeSafeArrayData(NdrOutputStream out, String name) throws IOException {
        int elementVt = vt & 0xfff;
        // A variant array held in a typed Java array takes its element type from the component
        // class. A String[] sent as 0x200C goes out with elements of type 8, while an Object[]
        // stays 12 and each element is written as a full VARIANT.
        if (elementVt == 12 && value != null) {
            elementVt = vtOf(value.getClass().getComponentType());
        }
        int n = Array.getLength(value);
        out.begin(name);
        // The count is written three times: here before the header, again after the element type,
        // and once more as the bound after the elements, with lower bound 0. readSafeArray reads
        // the same words in the same order.
        out.writeUnsignedInt(n, name, null);
        out.writeShort(1, name, null);
        out.writeShort(0, name, null);
        out.writeUnsignedInt(0L, name, null);
        out.writeUnsignedInt(elementVt, name, null);
        out.writeUnsignedInt(n, name, null);
        for (int i = 0; i < n; i++) {
            Object element = Array.get(value, i);
            if (elementVt == 12) {
                new Variant(name, 12, element).write(out);
            } else {
                writeValue(out, elementVt, element);
            }
        }
        out.writeUnsignedInt(n, name, null);
        out.writeUnsignedInt(0L, name, null);
        out.end();
    }

    Object readSafeArray(NdrInputReader in, int arrayVt) throws IOException {
        in.begin(name);
        in.readUnsignedInt(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedInt(null, null);
        int elementVt = (int) in.readUnsignedInt(null, null);
        int n = (int) in.readUnsignedInt(null, null);
        // The array's Java type comes from javaTypeOf, so element type 3 builds an int[].
        Object array = Array.newInstance(javaTypeOf(elementVt), n);
        for (int i = 0; i < n; i++) {
            Object element;
            if (elementVt == 12) {
                Variant v = new Variant(name);
                v.read(in);
                element = v.getVARIANT();
            } else {
                element = readValue(in, elementVt);
            }
            Array.set(array, i, element);
        }
        // The bound and lower bound after the elements are read past.
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        in.end();
        // This variant now holds the array, with vt set to its element type plus 0x2000.
        value = array;
        vt = elementVt | 0x2000;
        return array;
    }

    /** An array with the same elements, of the given element type. */
    static Object coerceArray(Object value, Class componentType) {
        int n = Array.getLength(value);
        Object array = Array.newInstance(componentType, n);
        for (int i = 0; i < n; i++) {
            // convert throws IllegalArgumentException for any element that cannot be made the
            // component type.
            Array.set(array, i, convert(Array.get(value, i), componentType));
        }
        return array;
    }

    /**
     * The values as arguments of parameters of the given types, numbers
     * widened or narrowed to fit; null where one cannot be passed.
     */
    static Object[] toParameters(Object[] values, Class[] types) {
        // A count mismatch, or any conversion that fails, gives null rather than an exception.
        if (values.length != types.length) {
            return null;
        }
        Object[] converted = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            try {
                converted[i] = convert(values[i], types[i]);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return converted;
    }

    private static Object convert(Object v, Class type) {
        if (v == null) {
            // Null cannot fill a primitive parameter.
            if (type.isPrimitive()) {
                throw new IllegalArgumentException();
            }
            return null;
        }
        if (type.isInstance(v)) {
            return v;
        }
        // An array converts element by element into the parameter's component type.
        if (type.isArray() && v.getClass().isArray()) {
            return coerceArray(v, type.getComponentType());
        }
        // Numbers convert through Number's own methods, narrowing as Java casts do: an Integer of
        // 70000 passed as a short becomes 4464.
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == Integer.TYPE || type == Integer.class) return new Integer(n.intValue());
            if (type == Short.TYPE || type == Short.class) return new Short(n.shortValue());
            if (type == Long.TYPE || type == Long.class) return new Long(n.longValue());
            if (type == Double.TYPE || type == Double.class) return new Double(n.doubleValue());
            if (type == Float.TYPE || type == Float.class) return new Float(n.floatValue());
            if (type == Byte.TYPE || type == Byte.class) return new Byte(n.byteValue());
        }
        // A primitive type never passes isInstance, so a Boolean or Character meant for a boolean
        // or char parameter is let through here.
        if (type == Boolean.TYPE && v instanceof Boolean) return v;
        if (type == Character.TYPE && v instanceof Character) return v;
        throw new IllegalArgumentException();
    }

    public String toString() {
        return name + ":" + vt + ":" + getVARIANT();
    }
}

package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

/**
 * Marshals method parameters into DCE calls, and extracts output parameters
 * from DCE responses.
 */
public class Marshaller {

    // Meta info
    MemberDesc memberDesc;
    Uuid iid;

    // Parameter info
    Object[] arguments;
    int versionMajor = 0;
    int versionMinor = 0;
    static volatile int sequenceNumber = 0;

    NdrInputReader reader;

    boolean firstPass;
    // Pointer ids read in the first pass and consumed in the second pass
    Vector pointerIds = new Vector();

    /**
     * Create marshaller for specified invocation
     * @param iid IID of interface
     * @param dispIndex index of the method within the interface
     * @param args list of arguments
     */
    Marshaller(Uuid iid, int dispIndex, Object[] args) throws IOException, AutomationException {

        this.memberDesc = InterfaceDesc.getMember(iid, dispIndex);

        Log.log(Log.LEVEL_DEBUG, decodeString("") + memberDesc);

        this.arguments = args;
    }

    /**
     * Create marshaller for specified invocation
     * @param desc description of the invoked member
     */
    Marshaller(MemberDesc desc) throws IOException, AutomationException {

        this.memberDesc = desc;

        Log.log(Log.LEVEL_DEBUG, decodeString("") + memberDesc);
    }

    void setIid(Uuid iid) {
        this.iid = iid;
    }

    String getName() {
        return memberDesc.name;
    }

    void setVersion(int major, int minor) {
        this.versionMajor = major;
        this.versionMinor = minor;
    }

    Marshaller(NdrInputReader reader) {
        this.reader = reader;
    }

    Object[] readArguments(NdrInputReader reader) throws IOException {
        Object[] oldArguments = arguments;

        arguments = new Object[memberDesc.params.length - 1];
        if (oldArguments != null) {
            for (int i = 0; i < oldArguments.length && i < arguments.length; i++) {
                arguments[i] = oldArguments[i];
            }
        }

        this.reader = reader;
        Class[] paramTypes = memberDesc.paramTypes;

        if (memberDesc.method != null) {
            paramTypes = memberDesc.method.getParameterTypes();
        }

        for (int i = 0; i < arguments.length; i++) {
            if (!memberDesc.params[i].isIn()) {
                // out-only parameter: only a holder is needed
                arguments[i] = Array.newInstance(paramTypes[i].getComponentType(), 1);
                continue;
            }

            Object value_ = readParam(memberDesc.name, memberDesc.params[i]);

            Log.log(Log.LEVEL_DEBUG, decodeString("") + i + decodeString("") + memberDesc.params[i].name + decodeString("") + value_);

            if (memberDesc.params[i].isSkipped()) {
                continue;
            }

            if (memberDesc.params[i].isOut()) {
                arguments[i] = Array.newInstance(paramTypes[i].getComponentType(), 1);
                Array.set(arguments[i], 0, value_);
            } else {
                arguments[i] = value_;
            }

        }

        if (pointerIds.isEmpty()) {
            return arguments;
        }

        throw new RuntimeException(ErrorMessages.UNCLAIMED_POINTER_IDS);
    }

    void writeArguments(NdrOutputStream ndr_stream, Object retVal) throws IOException {
        // out parameters
        ndr_stream.skip(8);

        for (int i = 0; i < arguments.length; i++) {
            if (memberDesc.params[i].isOut()) {
                Log.log(Log.LEVEL_DEBUG, decodeString("") + i + decodeString("") + memberDesc.params[i].name + decodeString("") + Array.get(arguments[i], 0));

                writeParam(memberDesc.name, memberDesc.params[i], arguments[i],
                        ndr_stream);
            }
        }

        int retIdx = memberDesc.params.length - 1;

        // 24 is VT_VOID
        if (retIdx >= 0 && memberDesc.params[retIdx].isRetval()
                && memberDesc.params[retIdx].vt != 24) {

            Log.log(Log.LEVEL_DEBUG, decodeString("") + retVal);

            writeParam(memberDesc.name, memberDesc.params[retIdx],
                    new Object[]{retVal}, ndr_stream);
        }
    }

    NdrOutputStream buildRequest() throws IOException {
        NdrOutputStream ndr = new NdrOutputStream(true, null);

        if (versionMajor == 0) {
            throw new RuntimeException(ErrorMessages.COM_VERSION_NOT_INITIALIZED);
        }

        ndr.skip(40);
        ndr.setFlag(true);
        ndr.begin(memberDesc.name + decodeString(""));
        ndr.begin(decodeString(""));
        ndr.begin(decodeString(""));

        ndr.writeUnsignedShort(versionMajor, decodeString(""), decodeString(""));
        ndr.writeUnsignedShort(versionMinor, decodeString(""), decodeString(""));
        ndr.end();

        ndr.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        ndr.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        ndr.writeUuid(iid, decodeString(""));

        ndr.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        ndr.end();

        for (int i = 0; i < memberDesc.params.length; i++) {
            if (memberDesc.params[i].isIn()) {
                writeParam(memberDesc.name, memberDesc.params[i],
                        arguments[i], ndr);
            }
        }

        return ndr;
    }

    private void writeParam(String name, Param value, Object arg_value, NdrOutputStream ndr_stream) throws IOException {
        Log.log(Log.LEVEL_DEBUG, decodeString("") + value.name);

        // Marshalling in COM is done in two passes.

        firstPass = true;

        // strip VT_BYREF
        int actualType = value.vt & ~0x4000;

        if (value.isOut()) {
            Log.log(Log.LEVEL_DEBUG, decodeString("") + value.name);
            arg_value = Array.get(arg_value, 0);
        }

        if (value.isArray() && (value.fixedArrayDimensions == null)) {
            // VT_ARRAY
            Variant jv = new Variant(value.name, actualType | 0x2000, arg_value);

            jv.writeSafeArray(ndr_stream, value.name);
            return;
        }

        if (value.isArray()) {
            ndr_stream.align(alignmentOf(value));

            for (int i = 0; i < value.fixedArrayDimensions[0]; i++) {
                writeValue(value, Array.get(arg_value, i), name + decodeString("")
                        + value.name + "" + i + "", ndr_stream);
            }

            firstPass = false;

            for (int i = 0; i < value.fixedArrayDimensions[0]; i++) {
                writeValue(value, Array.get(arg_value, i), name + decodeString("")
                        + value.name + "" + i + "", ndr_stream);
            }

            return;
        }

        if (value.arraySizeParamIndex != -1) {
            int length = 0;

            if (this.memberDesc.params[value.arraySizeParamIndex].isOut()) {
                length = ((Number) Array.get(arguments[value.arraySizeParamIndex], 0)).intValue();
            } else {
                length = ((Number) arguments[value.arraySizeParamIndex]).intValue();
            }

            ndr_stream.writeUnsignedInt(length, decodeString(""), decodeString(""));
            ndr_stream.writeUnsignedInt(0L, decodeString(""), decodeString(""));
            ndr_stream.writeUnsignedInt(length, decodeString(""), decodeString(""));

            if ((length == 1) && (!(arg_value.getClass()).isArray())) {
                writeValue(value, arg_value, name + decodeString("") + value.name, ndr_stream);
                firstPass = false;
                writeValue(value, arg_value, name + decodeString("") + value.name, ndr_stream);
                return;
            }

            for (int i = 0; i < length; i++) {
                writeValue(value, Array.get(arg_value, i), name + decodeString("")
                        + value.name + "" + i + "", ndr_stream);
            }

            firstPass = false;

            for (int i = 0; i < length; i++) {
                writeValue(value, Array.get(arg_value, i), name + decodeString("")
                        + value.name + "" + i + "", ndr_stream);
            }

            return;
        }

        writeValue(value, arg_value, name + decodeString("") + value.name, ndr_stream);

        firstPass = false;

        writeValue(value, arg_value, name + decodeString("") + value.name, ndr_stream);
    }

    private Object readParam(String name, Param value) throws IOException {
        firstPass = true;

        int actualType = value.vt & ~0x4000;

        if (value.isArray()) {
            if (value.fixedArrayDimensions == null) {
                int ptr = reader.readInt(value.name + decodeString(""), decodeString(""));

                Log.log(Log.LEVEL_DEBUG, decodeString("") + ptr + decodeString("") + value.name);

                if (ptr != 0) {
                    Variant jv = new Variant(value.name);

                    return jv.readSafeArray(reader, value.vt);
                }

                return null;
            } else if (value.fixedArrayDimensions.length != 1) {
                throw new RuntimeException(ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
            }

            Object arrayObj = Array.newInstance(value.field.getType().getComponentType(), value.fixedArrayDimensions[0]);

            reader.align(alignmentOf(value));

            for (int i = 0; i < value.fixedArrayDimensions[0]; i++) {
                Object tmp = readValueNamed(value, null, value.name + "" + i + "");

                if (tmp != null) {
                    Array.set(arrayObj, i, tmp);
                }
            }

            firstPass = false;

            for (int i = 0; i < value.fixedArrayDimensions[0]; i++) {
                Object orig = Array.get(arrayObj, i);

                Object tmp = readValueNamed(value, orig, value.name + "" + i + "");

                if (tmp != null) {
                    Array.set(arrayObj, i, tmp);
                }
            }

            return arrayObj;
        }

        if (value.arraySizeParamIndex != -1) {
            reader.readUnsignedInt(decodeString(""), decodeString(""));
            reader.readUnsignedInt(decodeString(""), decodeString(""));

            long len = reader.readUnsignedInt(decodeString(""), decodeString(""));

            if (len > Integer.MAX_VALUE) {
                throw new IOException("Array length out of range: " + len);
            }

            firstPass = true;

            // elements are collected as they are read, so the array only grows with the data actually present
            Vector items = new Vector();

            for (int i = 0; i < len; i++) {
                items.addElement(readValueNamed(value, null, value.name + "" + i + ""));
            }

            Object arrayObj = Array.newInstance(value.assocClass, items.size());

            for (int i = 0; i < items.size(); i++) {
                Array.set(arrayObj, i, items.elementAt(i));
            }

            firstPass = false;

            for (int i = 0; i < len; i++) {
                Array.set(arrayObj, i, readValueNamed(value, Array.get(arrayObj, i), value.name + "" + i + ""));
            }

            return arrayObj;
        }

        Object tmp = readValueNamed(value, null, value.name);

        firstPass = false;

        return readValueNamed(value, tmp, value.name);
    }

    private void writeValue(Param value, Object arg_value, String name, NdrOutputStream ndr_stream) throws IOException {
        int actualType = value.vt & ~0x4000;
        Uuid iid = value.assocUuid;
        if (firstPass) {
            Number numArg = arg_value instanceof Number ? (Number) arg_value : null;

            if (numArg == null) {
                if (arg_value instanceof Character) {
                    numArg = new Short((short) ((Character) arg_value).charValue());
                } else {
                    numArg = new Long(0L);
                }
            }

            switch (actualType) {
                case 2:
                case 18: {
                    ndr_stream.writeShort(numArg.shortValue(), name, decodeString(""));
                    break;
                }
                case 3:
                case 19:
                case 22:
                case 23:
                case 24: {
                    ndr_stream.writeInt(numArg.intValue(), name, decodeString(""));
                    break;
                }
                case 4: {
                    ndr_stream.writeFloat(numArg.floatValue(), name, decodeString(""));
                    break;
                }
                case 5: {
                    ndr_stream.writeDouble(numArg.doubleValue(), name, decodeString(""));
                    break;
                }
                case 6:
                case 20:
                case 21: {
                    ndr_stream.writeHyper(numArg.longValue(), name, decodeString(""));
                    break;
                }
                case 7: {
                    ndr_stream.writeDate((Date) arg_value, name);
                    break;
                }
                case 8:
                case 12: {
                    ndr_stream.align(4);
                    ndr_stream.writePointer(decodeString(""), decodeString(""));
                    break;
                }
                case 9:
                case 13: {
                    // referent id of the interface pointer
                    ndr_stream.align(4);
                    ndr_stream.writeUnsignedInt(arg_value == null ? 0L : ndr_stream.nextReferentId(), decodeString(""), decodeString(""));
                    break;
                }
                case 10:
                case 25: {
                    ndr_stream.writeUnsignedInt(numArg.longValue(), name, decodeString(""));
                    break;
                }
                case 11: {
                    if (arg_value != null) {
                        ndr_stream.writeShort((((Boolean) arg_value).booleanValue() ? -1 : 0), name, decodeString(""));
                    } else {
                        ndr_stream.writeShort(0, name, decodeString(""));
                    }
                    break;
                }
                case 14: {
                    ndr_stream.writeDecimal((BigDecimal) arg_value, name);
                    break;
                }
                case 16:
                case 17: {
                    ndr_stream.writeByte(numArg.byteValue(), name, decodeString(""));
                    break;
                }
                case 29: {
                    if (value.assocKind == 1) {
                        writeStruct(arg_value, ndr_stream);
                        break;
                    }

                    ndr_stream.align(4);

                    ndr_stream.writeUnsignedInt(arg_value == null ? 0L : ndr_stream.nextReferentId(), decodeString(""), decodeString(""));

                    break;
                }
                case 30: {
                    String s = (String) arg_value;
                    if (s == null) {
                        s = "";
                    }

                    if ((s.length() == 0) || (s.charAt(s.length() - 1) != (char) 0)) {
                        s += "";
                    }

                    ndr_stream.writeUnsignedInt(s.length(), decodeString(""), decodeString(""));
                    ndr_stream.writeUnsignedInt(0L, decodeString(""), decodeString(""));
                    ndr_stream.writeUnsignedInt(s.length(), decodeString(""), decodeString(""));
                    ndr_stream.writeAsciiString(s, name);
                    break;
                }
                case 31: {
                    if (arg_value == null) {
                        break;
                    }

                    String s = (String) arg_value;

                    if (s == null) {
                        s = "";
                    }

                    if ((s.length() == 0) || (s.charAt(s.length() - 1) != (char) 0)) {
                        s += "";
                    }

                    ndr_stream.writeUnsignedInt(s.length(), decodeString(""), decodeString(""));
                    ndr_stream.writeUnsignedInt(0L, decodeString(""), decodeString(""));
                    ndr_stream.writeUnsignedInt(s.length(), decodeString(""), decodeString(""));
                    ndr_stream.writeWideString(s, name);
                    break;
                }
                case 36: {
                    writeStruct(arg_value, ndr_stream);
                    break;
                }
                default: {
                    throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name,
                            Integer.toString(actualType)));
                }
            }

        } else {
            switch (actualType) {
                case 8: {
                    ndr_stream.writeBstr((String) arg_value, name);
                    break;
                }
                case 9: {
                    if (arg_value != null) {
                        Uuid uuid = (iid == null ? Constants.IID_IDISPATCH : iid);

                        ObjectRegistry.exportObject(arg_value, uuid, null).marshal(ndr_stream, uuid, false);
                    }
                    break;
                }
                case 12: {
                    Variant jv = null;
                    if (arg_value instanceof com.lantelio.jintegra.Variant) {
                        com.lantelio.jintegra.Variant tmp = (com.lantelio.jintegra.Variant) arg_value;

                        if (tmp.vt == 10 && tmp.returnValue == 0x80020004L) {
                            jv = new Variant(name, 10, 0x80020004L);
                        } else {
                            jv = new Variant(name, 12, arg_value);
                        }
                    } else {
                        if (arg_value == null) {
                            jv = new Variant(name, 10, 0x80020004L);
                        } else {
                            jv = new Variant(name, 12, arg_value);
                        }
                    }
                    ndr_stream.align(8);
                    jv.write(ndr_stream);
                    break;
                }
                case 13: {
                    if (arg_value != null) {
                        Uuid uuid = (iid == null ? Constants.IID_IUNKNOWN : iid);

                        ObjectRegistry.exportObject(arg_value, uuid, null).marshal(ndr_stream, uuid, false);
                    }
                    break;
                }
                case 29: {
                    if (value.assocKind == 1) {
                        writeStruct(arg_value, ndr_stream);
                        break;
                    }

                    if (arg_value != null) {
                        ObjectRegistry.exportObject(arg_value, iid, null).marshal(ndr_stream, iid, false);
                    }

                    break;
                }
                case 36: {
                    writeStruct(arg_value, ndr_stream);
                    break;
                }
                default: {
                    break;
                }

            }
        }

    }

    void writeStruct(Object value, NdrOutputStream ndr_stream)
            throws IOException {
        StructDesc helper = StructDesc.forClass(value.getClass());

        Param[] args = helper.fields;

        if (args == null) {
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, helper));
        }

        if (firstPass) {
            ndr_stream.align(helper.alignment());
        }

        ndr_stream.begin(decodeString("") + helper.targetClass);

        for (int i = 0; i < args.length; i++) {
            Log.log(Log.LEVEL_DEBUG, decodeString("") + args[i]);

            Object item_value = null;

            try {
                item_value = args[i].field.get(value);
            } catch (IllegalAccessException e) {
                Log.info(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, e, args[i].field));
                throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, e, args[i].field));
            }

            int actualType = args[i].vt & ~0x4000;

            if (args[i].isArray()) {
                if (args[i].fixedArrayDimensions == null) {
                    if (firstPass) {
                        ndr_stream.align(4);
                        ndr_stream.writePointer(decodeString(""), decodeString(""));
                    } else {
                        Variant var = new Variant(args[i].name, actualType | 0x2000, item_value);
                        NdrOutputStream tmp = ndr_stream.fork();

                        var.writeSafeArrayData(tmp, args[i].name);
                        ndr_stream.align(4);
                        byte[] b = tmp.toByteArray();
                        ndr_stream.write(b, 0, b.length, decodeString(""));

                    }

                    continue;
                }

                if (firstPass) {
                    ndr_stream.align(alignmentOf(args[i]));
                }

                for (int j = 0; j < args[i].fixedArrayDimensions[0]; j++) {
                    if (firstPass) {
                        writeValue(args[i], Array.get(item_value, j), args[i].name, ndr_stream);
                    } else {
                        writeValue(args[i], Array.get(item_value, j), args[i].name + ""
                                + j + "", ndr_stream);
                    }
                }
                continue;
            }

            writeValue(args[i], item_value, args[i].name, ndr_stream);
        }

        ndr_stream.end();
    }

    void readOutParams(NdrInputReader _reader) throws IOException {
        this.reader = _reader;
        for (int i = 0; i < memberDesc.params.length; i++) {
            if (!memberDesc.params[i].isOut()) {
                continue;
            }
            Object value = readParam(memberDesc.name, memberDesc.params[i]);

            Log.log(Log.LEVEL_DEBUG, decodeString("") + i + decodeString("") + memberDesc.params[i].name + decodeString("") + value);

            try {
                if (arguments[i] == null) {
                    Object[] args = {null};

                    arguments[i] = args;
                }
                Array.set(arguments[i], 0, value);
            } catch (IllegalArgumentException e) {
                if (arguments[i].getClass() == VariantEnumeration[].class) {
                    Array.set(arguments[i], 0, new VariantEnumeration(value));
                    continue;
                }

                Class type = arguments[i].getClass().getComponentType();

                if (type.isArray() && value.getClass().isArray()) {

                    try {
                        Array.set(arguments[i], 0, Variant.coerceArray(value, type.getComponentType()));
                        continue;
                    } catch (Throwable t1) {
                    }
                }

                Object[] args = {value, arguments[i], memberDesc.params[i]};

                throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_VALUE, args));
            }
        }

        if (pointerIds.isEmpty()) {
            return;
        }
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.UNCLAIMED_POINTER_IDS, pointerIds));
    }

    Marshaller() {
    }

    Object readStruct(Class clazz, Object value) throws IOException {
        StructDesc helper = StructDesc.forClass(clazz);

        Param[] args = helper.fields;

        if (args == null) {
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, clazz));
        }
        Object item_value = null;
        if (firstPass) {
            reader.align(helper.alignment());
        }

        reader.begin(decodeString("") + helper.targetClass + decodeString("") + firstPass);

        if (value == null) {
            if (!firstPass) {
                throw new RuntimeException(ErrorMessages.STRUCTURE_NULL_ON_SECOND_PASS);
            }
            try {
                value = clazz.newInstance();
            } catch (InstantiationException e) {
                Log.info(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e, clazz));
                throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e, clazz));
            } catch (IllegalAccessException e) {
                Log.info(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e, clazz));
                throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e, clazz));
            }
        }

        for (int i = 0; i < args.length; i++) {
            Log.log(Log.LEVEL_DEBUG, decodeString("") + args[i]);

            if (args[i].isArray()) {
                Object arrayObj = null;

                if (args[i].fixedArrayDimensions != null) {
                    if (args[i].fixedArrayDimensions.length != 1) {
                        throw new RuntimeException(ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
                    }

                    if (firstPass) {
                        Log.log(Log.LEVEL_DEBUG, decodeString("") + args[i].field);

                        arrayObj = Array.newInstance(args[i].field.getType().getComponentType(), args[i].fixedArrayDimensions[0]);
                    } else {

                        Log.log(Log.LEVEL_DEBUG, decodeString("") + args[i].field);

                        try {
                            arrayObj = args[i].field.get(value);

                            if (arrayObj == null) {
                                Log.info(ErrorMessages.translate(ErrorMessages.INTERNAL_ERROR_ON, value));
                            }
                        } catch (IllegalAccessException e) {
                            Log.info(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, e, args[i].field));
                            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, e, args[i].field));
                        }
                    }

                    if (firstPass) {
                        reader.align(alignmentOf(args[i]));
                    }

                    for (int j = 0; j < args[i].fixedArrayDimensions[0]; j++) {
                        Object original = null;

                        if (!firstPass) {
                            original = Array.get(arrayObj, j);
                        }

                        Object tmp = readValueNamed(args[i], original,
                                args[i].name + "" + j + "");

                        if (tmp != null) {
                            Array.set(arrayObj, j, tmp);
                        }
                    }
                } else {
                    if (firstPass) {
                        int ref_ptr = reader.readInt(args[i].name + decodeString(""), decodeString(""));

                        Log.log(Log.LEVEL_DEBUG, decodeString("") + ref_ptr + decodeString("") + args[i].name);

                        pointerIds.addElement(new Integer(ref_ptr));
                    } else {
                        int ref_ptr = ((Integer) pointerIds.firstElement()).intValue();
                        pointerIds.removeElementAt(0);

                        Log.log(Log.LEVEL_DEBUG, decodeString("") + ref_ptr + decodeString("") + args[i].name);

                        arrayObj = (ref_ptr != 0 ? new Variant(args[i].name).readSafeArray(reader, args[i].vt) : null);
                    }
                }

                if (arrayObj != null) {
                    try {
                        Log.log(Log.LEVEL_DEBUG, decodeString("") + args[i].name + decodeString("") + arrayObj);

                        args[i].field.set(value, arrayObj);
                    } catch (IllegalAccessException e) {
                        Log.info(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, e, args[i].field));
                        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, e, args[i].field));
                    }
                }

                continue;
            }

            Object original = null;

            if (!firstPass) {
                try {
                    original = args[i].field.get(value);
                } catch (IllegalAccessException e) {
                    Log.info(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, e, args[i].field));
                    throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, e, args[i].field));
                }
            }

            item_value = readValue(args[i], original);

            if (item_value == null) {
                continue;
            }

            try {
                Log.log(Log.LEVEL_DEBUG, decodeString("") + args[i].name + decodeString("") + item_value);
                args[i].field.set(value, item_value);
            } catch (IllegalAccessException e) {
                Log.info(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, e, args[i].field));
                throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, e, args[i].field));
            }
        }

        reader.end();

        return value;
    }

    private Object readValue(Param field, Object original) throws IOException {
        return readValueNamed(field, original, field.name);
    }

    private Object readValueNamed(Param field, Object original, String name) throws IOException {
        int actualType = field.vt & ~0x4000;

        if (firstPass) {
            switch (actualType) {
                case 2:
                case 18: {
                    return new Short(reader.readShort(decodeString(""), name));
                }
                case 3:
                case 19:
                case 22:
                case 23: {
                    return new Integer(reader.readInt(decodeString(""), name));
                }
                case 4: {
                    return new Float(reader.readFloat(decodeString(""), name));
                }
                case 5: {
                    return new Double(reader.readDouble(decodeString(""), name));
                }
                case 6:
                case 20:
                case 21: {
                    return new Long(reader.readHyper(decodeString(""), name));
                }
                case 7: {
                    return reader.readDate(name);
                }
                case 8:
                case 9:
                case 12:
                case 13: {
                    // pointer types: only the referent id is read in the first pass
                    break;
                }
                case 10:
                case 25: {
                    return new Long(reader.readUnsignedInt(name, decodeString("")));
                }
                case 11: {
                    return new Boolean((reader.readShort(name, decodeString("")) != 0));
                }
                case 14: {
                    return reader.readDecimal(name);
                }
                case 16:
                case 17: {
                    return new Byte((byte) reader.readByte(decodeString(""), name));
                }
                case 29: {
                    if (field.assocKind != 4 && field.assocKind != 3 && field.assocKind != 5) {
                        if (field.assocKind == 1) {
                            return readStruct(field.assocClass, original);
                        }

                        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.TKIND_NOT_SUPPORTED,
                                Integer.toString(field.assocKind), field));
                    }

                    int ref_ptr = reader.readInt(name + decodeString(""), decodeString(""));

                    Log.log(Log.LEVEL_DEBUG, decodeString("") + ref_ptr + decodeString("") + name);

                    pointerIds.addElement(new Integer(ref_ptr));
                    return null;
                }
                case 30: {
                    int s_len = (int) reader.readUnsignedInt(decodeString(""), decodeString(""));

                    reader.readUnsignedInt(decodeString(""), decodeString(""));
                    reader.readUnsignedInt(decodeString(""), decodeString(""));

                    String s = reader.readString(s_len, name);

                    if (s_len != 0 && s.charAt(s_len - 1) == '\u0000') {
                        s = s.substring(0, s_len - 1);
                    }

                    return s;
                }
                case 31: {
                    int s_len = (int) reader.readUnsignedInt(decodeString(""), decodeString(""));

                    reader.readUnsignedInt(decodeString(""), decodeString(""));
                    reader.readUnsignedInt(decodeString(""), decodeString(""));

                    String s = reader.readWideString(name, s_len);

                    if (s_len != 0 && s.charAt(s_len - 1) == '\u0000') {
                        s = s.substring(0, s_len - 1);
                    }

                    return s;
                }
                case 36: {
                    return readStruct(field.assocClass, original);
                }
                default: {
                    throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name,
                            Integer.toString(actualType)));
                }
            }

            int ref_ptr = reader.readInt(name + decodeString(""), decodeString(""));

            Log.log(Log.LEVEL_DEBUG, decodeString("") + ref_ptr + decodeString("") + name);

            pointerIds.addElement(new Integer(ref_ptr));
            return null;

        } else {
            switch (actualType) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 10:
                case 11:
                case 14:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 25:
                case 30:
                case 31: {
                    return original;
                }

                case 36: {
                    return readStruct(field.assocClass, original);
                }

                default: {
                    // a record is read in place on both passes: the first pushed no pointer id
                    if (actualType == 29 && field.assocKind == 1) {
                        return readStruct(field.assocClass, original);
                    }

                    int ref_ptr = ((Integer) pointerIds.firstElement()).intValue();

                    pointerIds.removeElementAt(0);

                    if (ref_ptr == 0) {
                        return null;
                    }

                    switch (actualType) {
                        case 8: {
                            return reader.readBstr(name);
                        }
                        case 9:
                        case 13: {
                            StdObjRef jiref = new StdObjRef(false, reader);

                            Object local = ObjectRegistry.resolveRef(jiref);

                            return local == null ? InterfaceDesc.createProxy(jiref, jiref.iid) : local;
                        }
                        case 12: {
                            Variant jv = new Variant(name);

                            reader.align(8);
                            jv.read(reader);

                            return jv.getVARIANT();
                        }
                        case 29: {

                            if (field.assocKind != 4 && field.assocKind != 3 && field.assocKind != 5) {
                                throw new RuntimeException(ErrorMessages.translate(ErrorMessages.TKIND_NOT_SUPPORTED,
                                        Integer.toString(field.assocKind), field));
                            }

                            StdObjRef jiref = new StdObjRef(false, reader);

                            Object local = ObjectRegistry.resolveRef(jiref);

                            if (local != null) {
                                return local;
                            }

                            if (field.assocClass != null) {
                                return field.wrap(jiref);
                            } else {
                                return InterfaceDesc.createProxy(jiref, field.assocUuid);
                            }
                        }

                        default: {
                            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name,
                                    Integer.toString(actualType)));
                        }
                    }
                }
            }
        }

    }

    /**
     * NDR alignment in bytes of the given parameter's type.
     */
    static int alignmentOf(Param arg) {
        switch (arg.vt & ~0x4000) {
            case 2:
            case 11:
            case 18: {
                return 2;
            }

            case 3:
            case 4:
            case 8:
            case 9:
            case 10:
            case 13:
            case 19:
            case 22:
            case 23:
            case 25: {
                return 4;
            }

            case 5:
            case 6:
            case 7:
            case 12:
            case 20:
            case 21: {
                return 8;
            }

            case 16:
            case 17:
                return 1;

            case 29: {
                if ((arg.assocKind != 4) && (arg.assocKind != 3) && (arg.assocKind != 5)) {
                    break;
                }
                return 4;
            }

            case 36: {
                break;
            }

            default: {
                Log.info(ErrorMessages.translate(ErrorMessages.UNKNOWN_ALIGNMENT_FOR, arg));
                return 0;
            }

        }

        if (arg.isArray()) {
            return 4;
        }
        return StructDesc.alignmentOf(arg.assocClass);
    }

    private static String decodeString(String s) {
        char[] buf = s.toCharArray();
        for (int i = 0, n = buf.length; i < n; ++i) {
            int k;
            switch (i % 5) {
                case 0:
                    k = 64;
                    break;
                case 1:
                    k = 21;
                    break;
                case 2:
                    k = 24;
                    break;
                case 3:
                    k = 64;
                    break;
                default:
                    k = 18;
                    break;
            }
            buf[i] = (char) (buf[i] ^ k);
        }
        return new String(buf);
    }
}

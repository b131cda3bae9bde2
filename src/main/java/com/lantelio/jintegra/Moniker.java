/*
 * Holds a DCOM reference's string bindings (a type code and a string each) and its security
 * bindings (flag, mask and string each) in fixed arrays of MAX_BINDINGS slots, and reads and
 * writes them as NDR. An instance is filled either through addBinding and addSecurity or by the
 * NdrInputReader constructor, and write emits the layout that constructor parses. The value of a
 * TOWER_ID_TCP binding becomes name, optionally suffixed with "[instance]". equals, hashCode and
 * getInstanceNumber all work from that name, and nextName walks the TCP bindings after reset.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.Serializable;

/**
 * DCOM string bindings and security bindings.
 * @exclude
 */

final class Moniker implements Serializable
{

    private static final int MAX_BINDINGS = 255;

    static final int TYPE_8 = 8;
    static final int TOWER_ID_TCP = 7;
    static final int TYPE_14 = 14;
    static final int TYPE_12 = 12;
    static final int TYPE_18 = 18;
    static final int TYPE_13 = 13;

    static final int HEADER_SIZE = 4;
    static final int HASH_MULTIPLIER = 31;
    static final int MAX_USHORT = 0xffff;

    static final int NEWLINE_CODE = 10;

    private int bindingCount;
    private int[] types;
    private String[] values;
    private String name;
    private int nameIndex;
    private int instance;
    /**
     * Built once by toString and reused afterwards; nothing shown clears it, so bindings added
     * after the first toString do not appear in it.
     */
    private String cachedString;

    private int securityCount;
    private int[] securityFlags;
    private int[] securityMasks;
    private String[] securityValues;

    public String toString() {
        if (cachedString != null)
            return cachedString;

        cachedString = decodeString("");

        for (int i = 0; i < bindingCount; i++)
        {
            if (i != 0)
                cachedString += decodeString("");
            cachedString += decodeString("") + Integer.toHexString(types[i]) + decodeString("") + values[i] + "";
        }

        cachedString += decodeString("");

        for (int i = 0; i < securityCount; i++)
        {
            if (i != 0)
                cachedString += decodeString("");
            cachedString += decodeString("") +
                Integer.toHexString(securityFlags[i]) +
                decodeString("") +
                Integer.toHexString(securityMasks[i]) +
                decodeString("") +
                securityValues[i] + "";
        }

        cachedString += "";

        return cachedString;
    }

    /**
     * Monikers are equal when their names match, whatever their other bindings; hashCode uses the
     * same name so the two stay consistent.
     */
    public boolean equals(Object object) {
        Moniker otherMoniker = object instanceof Moniker ? (Moniker) object : null;
        if (otherMoniker != null)
            return name.equals(otherMoniker.name);
        else
            return false;
    }

    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Puts the cursor before slot 0, so the next nextName call scans from the first binding.
     */
    void reset() {
        nameIndex = -1;
    }

    /**
     * Advances past the last returned slot to the next TCP binding and returns its value without
     * any bracket suffix, so "host[2]" gives "host". Unused slots keep type 0 and are skipped;
     * null comes back once the whole array is scanned.
     */
    String nextName() {
        for (nameIndex++; nameIndex < values.length; nameIndex++)
            if (types[nameIndex] == TOWER_ID_TCP) {
                String name = values[nameIndex];
                int at = name.indexOf("[");
                if (at == -1)
                    return name;
                else
                    return name.substring(0, at);
            }
        return null;
    }

    String getName() {
        return name;
    }

    String getBaseName() {
        if (name == null)
            return null;

        int at = name.indexOf("[");
        if (at == -1)
            return name;
        else
            return name.substring(0, at);
    }

    /**
     * Appends "[instance]" only when name has no bracket yet and instance is not -1, so an
     * existing suffix is kept and a second call adds nothing.
     */
    void setInstance(int instance) {
        this.instance = instance;
        if (name == null) return;
        if (name.indexOf("[") == -1 && this.instance != -1)
            name += "[" + this.instance + "]";
    }

    /**
     * Prefers the number inside the name's brackets: "host[3]" gives 3. Without brackets it falls
     * back to the instance field and throws while that is still -1.
     */
    int getInstanceNumber() {
        int at1 = name.indexOf("[");
        if (at1 == -1)
            if (instance == -1)
                throw new RuntimeException(decodeString("") + this);
            else
                return instance;
        else {
            int at2 = name.indexOf("]");
            return Integer.parseInt(name.substring(at1+1, at2));
        }
    }

    /**
     * Creates an empty moniker with no instance (-1) and the cursor before the first slot, ready
     * for addBinding and addSecurity.
     */
    Moniker() {
        instance = -1;
        cachedString = null;
        nameIndex = -1;
        bindingCount = 0;
        types = new int[MAX_BINDINGS];
        values = new String[MAX_BINDINGS];
        securityCount = 0;
        securityFlags = new int[MAX_BINDINGS];
        securityMasks = new int[MAX_BINDINGS];
        securityValues = new String[MAX_BINDINGS];
    }

    void addSecurity(int flag, int mask, String values) {
        securityFlags[securityCount] = flag;
        securityMasks[securityCount] = mask;
        securityValues[securityCount++] = values;
    }

    /**
     * Each TCP binding replaces name, so after several of them the last one wins, unlike the
     * parsing constructor, which keeps the first.
     */
    void addBinding(int type, String value) {
        if (type == TOWER_ID_TCP) {
            this.name = value;
            if (name.indexOf("[") == -1 && instance != -1)
                name += "[" + instance + "]";
        }

        types[bindingCount] = type;
        values[bindingCount++] = value;
    }

    /**
     * Parses two size counts, then the binding entries, a zero terminator, the security entries
     * and another terminator, all inside one begin/end pair.
     */
    Moniker(NdrInputReader input) throws IOException {
        instance = -1;
        cachedString = null;
        nameIndex = -1;
        types = new int[MAX_BINDINGS];
        values = new String[MAX_BINDINGS];
        securityFlags = new int[MAX_BINDINGS];
        securityMasks = new int[MAX_BINDINGS];
        securityValues = new String[MAX_BINDINGS];
      
        input.begin(decodeString(""));

        int
            totalSize = input.readUnsignedShort(
                decodeString(""),
                decodeString("")),
            bindingSize = input.readUnsignedShort(
                decodeString(""),
                decodeString(""))
                ;

        // Both counts are in 16-bit units, so they are doubled to give byte end offsets measured
        // from the current position.
        int
            bindingEnd = input.position() + bindingSize * 2 - 3,
            securityEnd = input.position() + totalSize * 2 - 2;

        while (input.position() < bindingEnd - 2)
        {
            input.begin(decodeString(""));
          
            types[bindingCount] = input.readUnsignedShort(
                decodeString(""),
                decodeString(""));
          
            values[bindingCount] = input.readTerminatedString(
                    decodeString(""));
            // Only the first TCP binding sets name and nameIndex; later ones are stored but leave
            // the name alone.
            if (types[bindingCount] == TOWER_ID_TCP && name == null) {
                nameIndex = bindingCount;
                name = values[bindingCount];
                if (name.indexOf("[") == -1 && this.instance != -1)
                    name += "[" + this.instance + "]";
            }
            // Throws as soon as the count reaches MAX_BINDINGS, so no later entry can index past
            // the fixed arrays.
            if (++bindingCount == MAX_BINDINGS)
                throw new RuntimeException(ErrorMessages.TOO_MANY_STRING_BINDINGS);
            input.end();
        }

        // Consumes the zero that closes the binding list before the security entries begin.
        input.readUnsignedShort(
            decodeString(""),
            decodeString(""));
      
        while (input.position() < securityEnd - 2)
        {
            input.begin(decodeString(""));
            securityFlags[securityCount] = input.readUnsignedShort(
                decodeString(""),
                decodeString(""));
            securityMasks[securityCount] = input.readUnsignedShort(
                decodeString(""),
                decodeString(""));
            securityValues[securityCount] = input.
                readTerminatedString(
                    decodeString(""));
            securityCount ++;
            if (securityCount == MAX_BINDINGS)
                throw new RuntimeException(ErrorMessages.TOO_MANY_SECURITY_BINDINGS);
            input.end();
        }

        input.readUnsignedShort(
            decodeString(""),
            decodeString(""));

        input.end();
    }

    /**
     * Counts in 16-bit units: 4 for the header, value plus type and terminator per binding, and
     * value plus flag, mask and terminator per security entry. One binding "host" and one security
     * value "x" give 4 + (4+2) + (1+3) = 14.
     */
    int computeSize()
    {
        int size = HEADER_SIZE;
        for (int i = 0; i < bindingCount; i++)
            size += values[i].length() + 2;

        for (int i = 0; i < securityCount; i++)
            size += securityValues[i].length() + 3;

        return size;
    }

    /**
     * Covers the binding part only, plus one unit for its zero terminator. With the single binding
     * "host" this is (4+2) + 1 = 7.
     */
    private int computeNameSize()
    {
        int size2 = 0;
        for (int i = 0; i < bindingCount; i++)
            size2 += values[i].length() + 2;
        size2++;
        return size2;

    }

    void write(NdrOutputStream output) throws IOException
    {
        output.begin(decodeString(""));

        // With no bindings, a single zero 32-bit field stands in for the whole structure.
        if (bindingCount == 0)
        {
            output.writeLongField(
                0,
                decodeString(""),
                decodeString(""));
            output.end();
            return;
        }

        // Writes the computeSize total less 2 (12 for the example there), then the binding-part
        // size from computeNameSize.
        output.writeShortAligned(
            computeSize() - 2,
           decodeString(""),
            decodeString(""));
        output.writeShortAligned(
            computeNameSize(),
            decodeString(""),
            decodeString(""));

        for (int i = 0; i < bindingCount; i++)
        {
            output.begin(decodeString(""));
            int
                type = types[i];

            output.writeShortAligned(
                type,
                decodeString(""),
                decodeString(""));

            // Values go out as UTF-16 with an explicit NUL, matching the readTerminatedString
            // calls in the constructor.
            output.writeUtf16String(
                values[i] + '\0',
                decodeString(""));

            output.end();
        }

            // This zero closes the binding list and is the extra unit counted in computeNameSize.
            output.writeShortAligned(
                0,
                decodeString(""),
                decodeString(""));

        for (int i = 0; i < securityCount; i++)
        {
            output.begin(decodeString(""));

            output.writeShortAligned(
                securityFlags[i],
                 decodeString(""),
                decodeString(""));
            output.writeShortAligned(
                securityMasks[i],
                decodeString(""),
                decodeString(""));
            output.writeUtf16String(
                securityValues[i] + '\0',
                decodeString(""));
            output.end();
        }

        // Closes the security list; the parser reads this zero after its security loop.
        output.writeShortAligned(
            0,
            decodeString(""),
            decodeString(""));

        output.end();

    }
      
    /**
     * XORs each char with one of five keys, chosen by its position modulo 5. The labels passed to
     * begin, the read and write calls, and the messages built here go through it.
     */
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0, n = chars.length; i < n; i++) {
            char ch = chars[i];
            switch(i % 5) {
                case 0:
                    ch ^= 30;
                    break;
                case 1:
                    ch ^= 3;
                    break;
                case 2:
                    ch ^= 63;
                    break;
                case 3:
                    ch ^= 23;
                    break;
                default:
                    ch ^= 97;
            }
            chars[i] = ch;
        }
        return new String(chars);
    }
}

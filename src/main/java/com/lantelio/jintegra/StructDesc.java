/*
 * Builds the parameter list used to marshal a Java class as a structure and caches it, one per
 * class, skipping static fields. forClass fills the cache under the class lock. alignment asks
 * Marshaller for each field's alignment and keeps the largest.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Java class marshalled as a COM structure: its public instance fields,
 * in declaration order, each with the variant type of its Java type.
 */
final class StructDesc {

    /**
     * Keyed by class; read and filled only inside the synchronized forClass.
     */
    private static final Hashtable descsByClass = new Hashtable();

    final Class targetClass;
    final Param[] fields;

    private StructDesc(Class targetClass) {
        this.targetClass = targetClass;
        Vector params = new Vector();
        Field[] declared = targetClass.getFields();
        for (int i = 0; i < declared.length; i++) {
            if ((declared[i].getModifiers() & Modifier.STATIC) != 0) {
                continue;
            }
            Class type = declared[i].getType();
            Class element = type.isArray() ? type.getComponentType() : type;
            // An array field gets its element's variant type plus the 0x2000 array bit. For public
            // int a and public String[] b, the fields come out as vt 3 and 0x2008.
            int vt = Variant.vtOf(element) | (type.isArray() ? 0x2000 : 0);
            Param p = new Param(declared[i].getName(), vt, Param.FLAG_IN, vt == 36 ? 1 : 0, null, element);
            p.field = declared[i];
            params.addElement(p);
        }
        fields = new Param[params.size()];
        params.copyInto(fields);
    }

    static synchronized StructDesc forClass(Class c) {
        StructDesc desc = (StructDesc) descsByClass.get(c);
        if (desc == null) {
            desc = new StructDesc(c);
            descsByClass.put(c, desc);
        }
        return desc;
    }

    /** The structure's NDR alignment: that of its most aligned field. */
    int alignment() {
        // Starts at 1, so a class with no instance fields aligns on 1.
        int max = 1;
        for (int i = 0; i < fields.length; i++) {
            max = Math.max(max, Marshaller.alignmentOf(fields[i]));
        }
        return max;
    }

    static int alignmentOf(Class c) {
        return forClass(c).alignment();
    }
}

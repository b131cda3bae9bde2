package com.lantelio.jintegra;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * Describes a member (method or field) of a class by name and parameter
 * types, so that it can be resolved against a class.
 */
public class MemberDesc {
String name;
Class [] paramTypes;
Param [] params;
Member member;
boolean isField;
int modifiers;

Method method;
Constructor constructor;

    /**
     * Creates a new method description.
     *
     * @param name				the member name.
     * @param paramTypes		the Java types of the method's parameters.
     * @param params			the description of each parameter.
     */
    public MemberDesc(String name, Class [] paramTypes, Param [] params) {
    this(name, 0, paramTypes, params, false);
    }

    /**
     * Creates a new member description.
     *
     * @param name				the member name.
     * @param paramTypes		the Java types of the method's parameters.
     * @param params			the description of each parameter.
     * @param isField			true if the member is a field.
     */
    public MemberDesc(String name, Class [] paramTypes, Param [] params,
            boolean isField) {
	    this(name, 0, paramTypes, params, isField);
	}


    /**
     * Creates a new method description.
     *
     * @param name				the member name.
     * @param modifiers			the member's modifiers.
     * @param paramTypes		the Java types of the method's parameters.
     * @param params			the description of each parameter.
     */
    public MemberDesc(String name, int modifiers, Class [] paramTypes,
            Param [] params) {
        this(name, modifiers, paramTypes, params, false);
    }


    /**
     * Creates a new member description.
     *
     * @param name				the member name.
     * @param modifiers			the member's modifiers.
     * @param paramTypes		the Java types of the method's parameters.
     * @param params			the description of each parameter.
     * @param isField			true if the member is a field.
     */
    public MemberDesc(String name, int modifiers, Class [] paramTypes,
            Param [] params, boolean isField) {
	    this.name = name;
	    this.paramTypes = paramTypes;
	    this.params = params;
	    this.isField = isField;
	    this.modifiers = modifiers;
	}

    synchronized public void resolve(Class clazz, boolean extendible)
            throws NoSuchMethodException, NoSuchFieldException {
        if (!isField) {
	        member = clazz.getMethod(name, paramTypes);
	        if (extendible && paramTypes.length == 1 &&
	                !paramTypes [0].isPrimitive()) {
	            try {
	                constructor = paramTypes [0].getConstructor(Object.class);
	                // Look up the named method on the single parameter's type
	                Method [] methods = paramTypes [0].getMethods();
	                for (int i = 0; i < methods.length; ++i) {
	                    if (methods [i].getName().equals(decryptString(""))) {
	                        method = methods [i];
	                        break;
	                    }
	                }
	            } catch (NoSuchMethodException err) {
	                // No such constructor: leave the optional members unset
	            }
	        }
	    } else {
	        member = clazz.getField(name);
	    }
	}

    public String toString() {
        if (paramTypes == null) {
    	    return name + "";
	    }
	    String ret = name + "";
	    for (int i = 0; i < paramTypes.length; ++i) {
	        if (i != 0) ret = ret + decryptString("");
	        ret = ret + paramTypes [i];
	    }

	    ret = ret + "";
	    return ret;
	}

    private static String decryptString(String encryptedString) {
        char [] chars = encryptedString.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] = (char) (chars[i] ^
                (i % 5 == 0 ? 109 : i % 5 == 1 ? 32 : i % 5 == 2 ?
                126 : i % 5 == 3 ? 35 : 4));
        }
        return new String(chars);
    }
}

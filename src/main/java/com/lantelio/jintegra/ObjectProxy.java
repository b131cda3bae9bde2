/*
 * Calls a Java object's public members by reflection on behalf of COM clients. Vtable calls arrive
 * at invokeMember with an interface description and a slot. IDispatch calls first map a name to a
 * dispatch id through a per-class cache of sorted upper-case member names, then run through
 * performIDispatchInvoke. An intermediary registered for an interface, the interface's handler or
 * a listener can take a vtable call in place of the target. For events, JavaBeans introspection
 * finds the target's matching add and remove listener methods.
 */
package com.lantelio.jintegra;

import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Java side of an exported object: calls the Java object's methods by
 * reflection, for vtable calls through an interface description and for
 * IDispatch calls by dispatch id, and finds its event sets.
 */
abstract class ObjectProxy {

    /** How long an object whose last reference went stays alive, in milliseconds. */
    static long releaseDelay = RuntimeSettings.readReleaseDelay();

    Object target;
    Object compObject;
    /** When the object expires: 0 while referenced, -1 never. */
    long countZeroTime;
    Hashtable connectionPoints = new Hashtable();
    /**
     * Keyed by interface Uuid; filled by addIntermediary and checked first by invokeMember.
     */
    private final Hashtable intermediaries = new Hashtable();
    /**
     * Takes vtable calls when the interface has neither an intermediary nor a handler.
     */
    private Object listener;

    /** The dispatch ids of each class: the sorted names of its public methods and fields, from 1. */
    private static final Hashtable namesByClass = new Hashtable();

    ObjectProxy(Object target, Object compObject) {
        this.target = target;
        this.compObject = compObject;
    }

    Object getContext() {
        return compObject;
    }

    /** The context that the executor runs this object's calls in: one per object. */
    Object getThreadContext() {
        return this;
    }

    void setListener(Object listener) {
        this.listener = listener;
    }

    /** The object that serves an interface in the target's place. */
    void addIntermediary(Uuid iid, Object intermediary) {
        // A second call for the same Uuid replaces the earlier intermediary; Hashtable rejects a
        // null key or value with NullPointerException.
        intermediaries.put(iid, intermediary);
    }

    abstract void releaseOne();

    /** The delay after the last release has passed: the held reference goes. */
    void expire() {
        releaseOne();
    }

    /** Calls the member at a vtable slot of an interface. */
    Object invokeMember(InterfaceDesc di, int op, Object[] args) throws AutomationException {
        MemberDesc member = di.getMember(op);
        // The call goes to the intermediary registered for this interface if there is one, else
        // the interface's handler, else the listener, else the target itself.
        Object on = intermediaries.get(di.uuid);
        if (on == null) {
            on = di.handler != null ? di.handler : listener != null ? listener : target;
        }
        try {
            // The member is resolved only once, against the class of the object chosen on that
            // first call, and the MemberDesc keeps the result for every later call.
            if (member.member == null) {
                member.resolve(on.getClass(), false);
            }
            if (member.isField) {
                Field field = (Field) member.member;
                // With no arguments the field is read; otherwise the first argument is stored, any
                // further arguments are ignored and null is returned.
                if (args.length == 0) {
                    return field.get(on);
                }
                field.set(on, args[0]);
                return null;
            }
            return ((Method) member.member).invoke(on, args);
        } catch (InvocationTargetException e) {
            throw AutomationException.fromThrowable(e.getTargetException());
        } catch (Exception e) {
            throw AutomationException.fromThrowable(e);
        }
    }

    /**
     * The list is built once per class and cached; because the method is static and synchronized,
     * two threads never build the same list at once. getMethods includes inherited public methods,
     * such as those of Object, and overloads or a field with a method's upper-case name share one
     * entry. Example: a class with run(int), run(String) and a public field count gets COUNT,
     * EQUALS, GETCLASS, HASHCODE, NOTIFY, NOTIFYALL, RUN, TOSTRING, WAIT, so RUN has id 7.
     */
    private static synchronized Vector namesOf(Class c) {
        Vector names = (Vector) namesByClass.get(c);
        if (names == null) {
            names = new Vector();
            Method[] methods = c.getMethods();
            for (int i = 0; i < methods.length; i++) {
                String name = methods[i].getName().toUpperCase();
                if (!names.contains(name)) {
                    names.addElement(name);
                }
            }
            Field[] fields = c.getFields();
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName().toUpperCase();
                if (!names.contains(name)) {
                    names.addElement(name);
                }
            }
            // Sorting makes the ids independent of the order in which reflection lists the
            // members.
            java.util.Collections.sort(names);
            namesByClass.put(c, names);
        }
        return names;
    }

    /** The dispatch id of an upper-case member name, or -1. */
    int getIdOfName(String name) {
        // Case and surrounding spaces are ignored. The list index is shifted by one so that ids
        // start at 1: index 6 gives id 7.
        int index = namesOf(target.getClass()).indexOf(name.trim().toUpperCase());
        return index == -1 ? -1 : index + 1;
    }

    /**
     * IDispatch::Invoke: calls the method of that dispatch id whose parameters
     * take the arguments, or gets or sets the field of that id.
     */
    Variant performIDispatchInvoke(int id, long flags, Variant[] args) throws AutomationException {
        Vector names = namesOf(target.getClass());
        // Valid ids run from 1 to the number of names, the same range that getIdOfName hands out.
        if (id < 1 || id > names.size()) {
            throw new AutomationException(0x80020003L /* DISP_E_MEMBERNOTFOUND */);
        }
        String name = (String) names.elementAt(id - 1);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // A null argument stays null and is not unwrapped.
            values[i] = args[i] == null ? null : args[i].getVARIANT();
        }
        // Every public overload with the name is tried, and the first one whose parameter types
        // toParameters can convert the arguments to is called. When several overloads fit, the one
        // that reflection lists first wins.
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (!methods[i].getName().toUpperCase().equals(name)) {
                continue;
            }
            Object[] converted = Variant.toParameters(values, methods[i].getParameterTypes());
            if (converted == null) {
                continue;
            }
            try {
                // 12 is VT_VARIANT, so the return value is wrapped whatever its Java type.
                return new Variant(name, 12, methods[i].invoke(target, converted));
            } catch (InvocationTargetException e) {
                throw AutomationException.fromThrowable(e.getTargetException());
            } catch (IllegalAccessException e) {
                throw AutomationException.fromThrowable(e);
            }
        }
        // Fields are tried only when no method of that name accepted the arguments, and static
        // fields are skipped.
        Field[] fields = target.getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].getName().toUpperCase().equals(name) || (fields[i].getModifiers() & Modifier.STATIC) != 0) {
                continue;
            }
            try {
                // Flag 4 is DISPATCH_PROPERTYPUT: with exactly one argument the field is set and
                // null is returned, and any other call reads the field.
                if ((flags & 4L) != 0 && values.length == 1) {
                    fields[i].set(target, Variant.toParameters(values, new Class[] {fields[i].getType()})[0]);
                    return null;
                }
                return new Variant(name, 12, fields[i].get(target));
            } catch (Exception e) {
                throw AutomationException.fromThrowable(e);
            }
        }
        // Reached when the name exists but no method accepts the arguments and no instance field
        // carries it, for example a static field or a wrong argument count.
        throw new AutomationException(0x8002000EL /* DISP_E_BADPARAMCOUNT */, name);
    }

    /** Runs the static set-up of the target's interfaces, where generated code registers their descriptions. */
    void ensureInterface(Uuid iid) {
        // Once the interface's description is registered, nothing more is loaded.
        if (InterfaceDesc.lookup(iid) != null) {
            return;
        }
        // getInterfaces lists only the interfaces that the target's own class declares, not those
        // of its superclasses. Loading each one with initialization runs its static set-up.
        Class[] interfaces = target.getClass().getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            try {
                Class.forName(interfaces[i].getName(), true, interfaces[i].getClassLoader());
            } catch (ClassNotFoundException e) {
                // not loadable from here: nothing to register
            }
        }
    }

    /** The name of the Java class that stands for an interface, if it is known. */
    static String interfaceNameOf(Uuid iid) {
        InterfaceDesc desc = InterfaceDesc.lookup(iid);
        return desc == null ? null : desc.javaClass.getName();
    }

    Class loadClass(String name) {
        if (name == null) {
            return null;
        }
        try {
            // Uses the target's class loader so that classes visible to the exported object are
            // found; a missing class gives null.
            return Class.forName(name, true, target.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The listener interface that an event proxy class implements. */
    Class listenerInterfaceOf(Class proxyClass) {
        if (proxyClass == null) {
            return null;
        }
        Class[] interfaces = proxyClass.getInterfaces();
        // Takes the first implemented interface; a class that implements none is returned as it
        // is.
        return interfaces.length == 0 ? proxyClass : interfaces[0];
    }

    private EventSetDescriptor eventSetFor(String listenerName, Class listenerType) {
        try {
            EventSetDescriptor[] sets = Introspector.getBeanInfo(target.getClass()).getEventSetDescriptors();
            for (int i = 0; i < sets.length; i++) {
                Class type = sets[i].getListenerType();
                // The match is by exact type, and the name is compared only when no type is given,
                // so passing both never falls back to the name.
                if (type == listenerType || (listenerType == null && type.getName().equals(listenerName))) {
                    return sets[i];
                }
            }
        } catch (java.beans.IntrospectionException e) {
            // An introspection failure is logged and treated as though no event set matched.
            Log.printStackTrace(e);
        }
        return null;
    }

    /** The target's method that adds a listener of the type, found by the type or by its name. */
    Method getAddListenerMethod(String listenerName, Class listenerType) {
        EventSetDescriptor set = eventSetFor(listenerName, listenerType);
        return set == null ? null : set.getAddListenerMethod();
    }

    /** The method that removes what the add method added. */
    Method getRemoveListenerMethod(Method addMethod) {
        if (addMethod == null) {
            return null;
        }
        // The add method's first parameter is the listener type, which identifies the event set
        // that holds the paired remove method; the add method must take at least one parameter.
        EventSetDescriptor set = eventSetFor(null, addMethod.getParameterTypes()[0]);
        return set == null ? null : set.getRemoveListenerMethod();
    }
}

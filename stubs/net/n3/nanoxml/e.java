/*
 * Stand-in for the renamed NanoXML element type (IXMLElement) that the licence
 * parser was built against. It hands on to the NanoXML 2.2.3 package.
 */
package net.n3.nanoxml;

import java.util.Enumeration;
import java.util.Vector;

public class e {

    private final IXMLElement element;

    e(IXMLElement element) {
        this.element = element;
    }

    /** The child elements, each as an {@code e}. */
    public Enumeration e() {
        Vector children = new Vector();
        for (Enumeration all = element.enumerateChildren(); all.hasMoreElements();) {
            children.addElement(new e((IXMLElement) all.nextElement()));
        }
        return children.elements();
    }

    /** The element's name. */
    public String c() {
        return element.getName();
    }

    /** The element's text content. */
    public String o() {
        return element.getContent();
    }

    /** The named attribute, or the default when it is absent. */
    public String e(String name, String defaultValue) {
        return element.getAttribute(name, defaultValue);
    }
}

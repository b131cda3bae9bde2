/*
 * Stand-in for the renamed NanoXML parser factory (XMLParserFactory) that the
 * licence parser was built against. It hands on to the NanoXML 2.2.3 package.
 */
package net.n3.nanoxml;

public class q {

    private q() {
    }

    /** The default parser. */
    public static g a() throws Exception {
        return new g(XMLParserFactory.createDefaultXMLParser());
    }
}

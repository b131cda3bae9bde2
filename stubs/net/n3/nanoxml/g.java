/*
 * Stand-in for the renamed NanoXML parser type (IXMLParser) that the licence
 * parser was built against. It hands on to the NanoXML 2.2.3 package.
 */
package net.n3.nanoxml;

public class g {

    private final IXMLParser parser;

    g(IXMLParser parser) {
        this.parser = parser;
    }

    /** Sets the reader to parse. */
    public void a(m reader) {
        parser.setReader(reader.reader);
    }

    /** Parses the document and returns its root element. */
    public Object e() throws XMLException {
        return new e((IXMLElement) parser.parse());
    }
}

/*
 * Stand-in for the renamed NanoXML reader type (IXMLReader) that the licence
 * parser was built against. It hands on to the NanoXML 2.2.3 package.
 */
package net.n3.nanoxml;

import java.io.IOException;
import java.io.InputStream;

public class m {

    final IXMLReader reader;

    private m(IXMLReader reader) {
        this.reader = reader;
    }

    /** A reader of the stream, whose relative references resolve against systemId. */
    public static m a(String systemId, InputStream in) throws IOException {
        StdXMLReader reader = new StdXMLReader(in);
        reader.setSystemID(systemId);
        return new m(reader);
    }
}

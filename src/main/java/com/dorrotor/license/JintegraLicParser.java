/*
 * Reads an XML license stream and fills shared license state from it. The root's direct children
 * are read in document order: one supplies the licensee, which keys the cipher used for every
 * later decrypt, and one supplies the license id. A third holds entries, a data blob and a product
 * list, each decrypted and stored in Container or JintegraHelpers. Elements that need decryption
 * fail if they come before the licensee element, because the cipher is still null.
 */
package com.dorrotor.license;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

class JintegraLicParser implements LicenseHandler {
    private JintegraCrypto crypto;
    private String licensee;
    private String licenseId;
    /**
     * Static, so it is shared by every instance: a successful parse in any instance stops all
     * later loads from parsing again.
     */
    private static boolean loaded = true;
    
    protected JintegraLicParser () {
	crypto = null;
	licensee = "";
	licenseId = "";
    }

    
    private void parseStream (String password, InputStream aStream) { 
	
	try {
	    IXMLParser p = XMLParserFactory.createDefaultXMLParser ();
	    StdXMLReader reader = new StdXMLReader (aStream);
	    // The password is handed to the reader only as its system ID.
	    reader.setSystemID (password);
	    
	    p.setReader (reader);
	    IXMLElement rt = (IXMLElement) p.parse ();

	    for (Enumeration e = rt.enumerateChildren (); e.hasMoreElements ();) {
		IXMLElement toplevel = (IXMLElement) e.nextElement ();

		// The cipher is built here, so entry and product elements that appear before this element
		// reach a null cipher and end in a LicenseException.
		if (toplevel.getName ().equals (xorDecode (""))) {
		    licensee = toplevel.getContent ();
		    initCrypto (licensee);
		}
		
		if (toplevel.getName ().equals (xorDecode (""))) {
		    licenseId = toplevel.getContent ();
		    JintegraHelpers.registerValue (licenseId);
		}
		
		if (toplevel.getName ().equals (xorDecode (""))) {
		    for (Enumeration a = toplevel.enumerateChildren (); a.hasMoreElements ();) {
			IXMLElement lentry = (IXMLElement) a.nextElement ();
			if (lentry.getName ().equals (xorDecode (""))) {
			    addEntry (lentry.getContent (), lentry.getAttribute (xorDecode (""), ""));
			}
			if (lentry.getName ().equals (xorDecode (""))) {
			    String data = lentry.getContent ();
			    // The decrypted blob goes through two transforms, and the result replaces the
			    // shared serializedData.
			    JintegraHelpers.serializedData = com.dorrotor.license.Acme.Crypto.a.a (
				com.dorrotor.license.Acme.Crypto.a.b (crypto.decrypt (data)));
			}
			if (lentry.getName ().equals (xorDecode (""))) { 
			    parseProducts (lentry);
			}
		    }
		}
	    }
	} catch (Exception aEx) {
	    JintegraHelpers.logThrowable (aEx);
	    // Any failure inside the parse, including a null cipher, is logged and turned into one
	    // LicenseException.
	    throw new LicenseException (xorDecode (""));
	}
    }


    protected void load (String password, InputStream aStream) {
	try {
	    if (loaded) {
		parseStream (password, aStream);
		// The flag is cleared only after the parse returns normally, so a failed load leaves it
		// set and a later call parses again.
		loaded = false;
	    }
	} catch (Exception aEx) {
	    JintegraHelpers.logThrowable (aEx);
	    throw new LicenseException (xorDecode (""));
	}
    }


    private void parseProducts (IXMLElement aParent) {
	try {
	    SecureVector sv = new SecureVector ();
	    for (Enumeration e = aParent.enumerateChildren (); e.hasMoreElements ();) {
		IXMLElement toplevel = (IXMLElement) e.nextElement ();
		if (toplevel.getName ().equals (xorDecode (""))) {
		    
		    // Each product copies licensee and licenseId as they stand at this point, so those
		    // elements must come before the product list.
		    JintegraProductSpecificLicenseImpl p = new JintegraProductSpecificLicenseImpl ();
		    p.licensee = licensee;
		    p.serialNumber = licenseId;
		    
		    readIdentity (toplevel, p);
		    readValue (toplevel, p);
		    readFields (toplevel, p);
		    
		    sv.addItem (this, p);
		} 
	    }

	    // The vector is stored even when no product matched, so the key then maps to an empty
	    // vector.
	    Container.put (xorDecode (""), sv);

	} catch (Exception e) {
	    JintegraHelpers.logThrowable (e);
	    throw new LicenseException (xorDecode (""));
	}
    }
    
    
    private void addEntry (String key, String value) {
	key = crypto.decrypt (key);
	// An entry with no value attribute gets the default "", which is kept as is and not decrypted.
	if (!value.equals ("")) value = crypto.decrypt (value);

	LicenseEntry le = new LicenseEntry ();
	int idx = 1;
   
	StringTokenizer st = new StringTokenizer (key, "");
	while (st.hasMoreTokens ()) {
	    String keyword = st.nextToken ();
       
	    // The first token becomes the provider and the second the name; later tokens are ignored,
	    // and with fewer tokens those fields keep their defaults.
	    if (idx == 1) le.provider = keyword; 
	    if (idx == 2) le.name = keyword;
	    idx++;
	}

	le.value = value;
	Container.put (xorDecode (""), le);
    }


    private void initCrypto (String aLicensee) {
	JintegraConstants consts = new JintegraConstants ();

	// The key joins seven constant lookups, a fixed literal and the licensee, so a different
	// licensee name gives a different key and changes every decrypt.
	String keyText = consts.lookup (xorDecode (""), this) +
	    consts.lookup (xorDecode (""), this) +
	    consts.lookup (xorDecode (""), this) +
	    consts.lookup (xorDecode (""), this) +
	    consts.lookup (xorDecode (""), this) +
	    consts.lookup (xorDecode (""), this) +
	    consts.lookup (xorDecode (""), this) +
	    xorDecode ("") +
	    aLicensee; 
	
	crypto = new JintegraCrypto (keyText);
    }
    
    
    private void readIdentity (IXMLElement aParent, JintegraProductSpecificLicenseImpl p) {
	// Missing attributes give an empty product name or version.
	String pname = aParent.getAttribute (xorDecode (""), "");
	String pversion = aParent.getAttribute (xorDecode (""), "");
	p.productName = pname;
	p.productVersion = pversion;
    }
    

    private void readValue (IXMLElement aParent, JintegraProductSpecificLicenseImpl p) {
	for (Enumeration e = aParent.enumerateChildren (); e.hasMoreElements ();) {
	    IXMLElement toplevel = (IXMLElement) e.nextElement ();
	    if (toplevel.getName ().equals (xorDecode (""))) {
		String gStr = toplevel.getContent ();
		// Every matching child is passed to parseLicense in order, so a repeated element is parsed
		// more than once.
		p.parseLicense (crypto.decrypt (gStr));
	    }
	}
    }


    private void readFields (IXMLElement aParent, JintegraProductSpecificLicenseImpl p) {
	for (Enumeration e = aParent.enumerateChildren (); e.hasMoreElements ();) {
	    IXMLElement toplevel = (IXMLElement) e.nextElement ();

	    if (toplevel.getName ().equals (xorDecode (""))) {
		String nameStr = toplevel.getContent ();
		// If the element repeats, the last one wins.
		p.name = crypto.decrypt (nameStr);
	    }
	    if (toplevel.getName ().equals (xorDecode (""))) {
		String descStr = toplevel.getContent ();
		p.description = crypto.decrypt (descStr);
	    }
       }
    }

    // Decodes an obfuscated string literal.
    private static String xorDecode(String s) {
        char[] c = s.toCharArray();
        int len = c.length;
        for (int t=0; t < len; t++) {
            // The key repeats every five characters. For example, 'A' (65) at index 2 becomes 65 ^
            // 47 = 110, which is 'n'. XOR undoes itself, so applying the method twice gives back
            // the input.
            switch (t%5) {
                case 0: c[t] ^= 1; break;
                case 1: c[t] ^= 1; break;
                case 2: c[t] ^= 47; break;
                case 3: c[t] ^= 53; break;
                default: c[t] ^= 25; break;
            }
        }
        return new String(c);
    }
}

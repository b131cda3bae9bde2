package com.dorrotor.license;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

class JintegraLicParser implements LicenseHandler {
    private JintegraCrypto crypto;
    private String licensee;
    private String licenseId;
    private static boolean loaded = true;
    
    protected JintegraLicParser () {
	crypto = null;
	licensee = "";
	licenseId = "";
    }

    
    private void parseStream (String password, InputStream aStream) { 
	
	try {
	    net.n3.nanoxml.g p = net.n3.nanoxml.q.a();
	    net.n3.nanoxml.m reader = net.n3.nanoxml.m.a (password, aStream);
	    
	    p.a (reader);
	    net.n3.nanoxml.e rt = (net.n3.nanoxml.e) p.e ();

	    for (Enumeration e = rt.e (); e.hasMoreElements ();) {
		net.n3.nanoxml.e toplevel = (net.n3.nanoxml.e) e.nextElement ();

		if (toplevel.c ().equals (xorDecode (""))) {
		    licensee = toplevel.o ();
		    initCrypto (licensee);
		}
		
		if (toplevel.c ().equals (xorDecode (""))) {
		    licenseId = toplevel.o ();
		    JintegraHelpers.registerValue (licenseId);
		}
		
		if (toplevel.c ().equals (xorDecode (""))) {
		    for (Enumeration a = toplevel.e (); a.hasMoreElements ();) {
			net.n3.nanoxml.e lentry = (net.n3.nanoxml.e) a.nextElement ();
			if (lentry.c ().equals (xorDecode (""))) {
			    addEntry (lentry.o (), lentry.e (xorDecode (""), ""));
			}
			if (lentry.c ().equals (xorDecode (""))) {
			    String data = lentry.o ();
			    JintegraHelpers.serializedData = com.dorrotor.license.Acme.Crypto.a.a (
				com.dorrotor.license.Acme.Crypto.a.b (crypto.decrypt (data)));
			}
			if (lentry.c ().equals (xorDecode (""))) { 
			    parseProducts (lentry);
			}
		    }
		}
	    }
	} catch (Exception aEx) {
	    JintegraHelpers.logThrowable (aEx);
	    throw new LicenseException (xorDecode (""));
	}
    }


    protected void load (String password, InputStream aStream) {
	try {
	    if (loaded) {
		parseStream (password, aStream);
		loaded = false;
	    }
	} catch (Exception aEx) {
	    JintegraHelpers.logThrowable (aEx);
	    throw new LicenseException (xorDecode (""));
	}
    }


    private void parseProducts (net.n3.nanoxml.e aParent) {
	try {
	    SecureVector sv = new SecureVector ();
	    for (Enumeration e = aParent.e (); e.hasMoreElements ();) {
		net.n3.nanoxml.e toplevel = (net.n3.nanoxml.e) e.nextElement ();
		if (toplevel.c ().equals (xorDecode (""))) {
		    
		    JintegraProductSpecificLicenseImpl p = new JintegraProductSpecificLicenseImpl ();
		    p.licensee = licensee;
		    p.serialNumber = licenseId;
		    
		    readIdentity (toplevel, p);
		    readValue (toplevel, p);
		    readFields (toplevel, p);
		    
		    sv.addItem (this, p);
		} 
	    }

	    Container.put (xorDecode (""), sv);

	} catch (Exception e) {
	    JintegraHelpers.logThrowable (e);
	    throw new LicenseException (xorDecode (""));
	}
    }
    
    
    private void addEntry (String key, String value) {
	key = crypto.decrypt (key);
	if (!value.equals ("")) value = crypto.decrypt (value);

	LicenseEntry le = new LicenseEntry ();
	int idx = 1;
   
	StringTokenizer st = new StringTokenizer (key, "");
	while (st.hasMoreTokens ()) {
	    String keyword = st.nextToken ();
       
	    if (idx == 1) le.provider = keyword; 
	    if (idx == 2) le.name = keyword;
	    idx++;
	}

	le.value = value;
	Container.put (xorDecode (""), le);
    }


    private void initCrypto (String aLicensee) {
	JintegraConstants consts = new JintegraConstants ();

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
    
    
    private void readIdentity (net.n3.nanoxml.e aParent, JintegraProductSpecificLicenseImpl p) {
	String pname = aParent.e (xorDecode (""), "");
	String pversion = aParent.e (xorDecode (""), "");
	p.productName = pname;
	p.productVersion = pversion;
    }
    

    private void readValue (net.n3.nanoxml.e aParent, JintegraProductSpecificLicenseImpl p) {
	for (Enumeration e = aParent.e (); e.hasMoreElements ();) {
	    net.n3.nanoxml.e toplevel = (net.n3.nanoxml.e) e.nextElement ();
	    if (toplevel.c ().equals (xorDecode (""))) {
		String gStr = toplevel.o ();
		p.parseLicense (crypto.decrypt (gStr));
	    }
	}
    }


    private void readFields (net.n3.nanoxml.e aParent, JintegraProductSpecificLicenseImpl p) {
	for (Enumeration e = aParent.e (); e.hasMoreElements ();) {
	    net.n3.nanoxml.e toplevel = (net.n3.nanoxml.e) e.nextElement ();

	    if (toplevel.c ().equals (xorDecode (""))) {
		String nameStr = toplevel.o ();
		p.name = crypto.decrypt (nameStr);
	    }
	    if (toplevel.c ().equals (xorDecode (""))) {
		String descStr = toplevel.o ();
		p.description = crypto.decrypt (descStr);
	    }
       }
    }

    // Decodes an obfuscated string literal.
    private static String xorDecode(String s) {
        char[] c = s.toCharArray();
        int len = c.length;
        for (int t=0; t < len; t++) {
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

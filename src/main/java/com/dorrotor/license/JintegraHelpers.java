/*
 * Finds licence files and resources, reads version numbers and restores a serialized licence
 * object into the shared Container. The static block reads the path delimiter and file separator
 * from system properties. findInstallDirectory, findBaseDirectory and findFullPath split a path
 * list on that delimiter, clean each entry with decodeFileName and return the first place where
 * the wanted file opens. loadPending(String) supplies the bytes that verifyLicenseObject
 * deserializes once before clearing its pending flag. Property names and messages are passed
 * through decodeString before use.
 */
package com.dorrotor.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

class JintegraHelpers 
{
     /**
      * Constants are kept in encoded form and read through decodeString, but parseVersionNumber
      * splits on C as stored and findExistingPath prefixes A as stored.
      */
     protected static final String blankConstantA = "";
     protected static final String blankConstantB = "";	
     protected static final String blankConstantC = "";
     
     /**
      * Filled by the static block. If that block fails, both stay empty, and the path searches
      * still split and join with them.
      */
     protected static String pathDelimiter = "";
     protected static String fileSeparator = "";
     protected static byte[] serializedData = null;

     /**
      * Starts true, so the first verifyLicenseObject call tries to deserialize. A successful read
      * clears it, and loadPending(String) sets it again.
      */
     private static boolean loadPending = true;
     private static boolean debugEnabled = false;
     private final static String blankConstantD = "";
     /**
      * Shared by all callers, and Hashtable synchronizes each put and get. registerValue writes it
      * and lookupValue reads it.
      */
     private static Hashtable registry = new Hashtable();

     /**
      * Cached on first resource access so that both resource methods reuse it.
      */
     static Class helperClass;
      
     /**
      * Resolved by name on the first successful deserialization, then reused as the Container key.
      */
     static Class ownerClass;
     
     static {
	    // Debug output is turned on only when the property named by decoded C equals the decoded B
	    // text. Any Throwable here leaves debug off and both path strings empty.
	    try {
	        String ddd = System.getProperty(decodeString(blankConstantC));
	        if (ddd != null) {
	            if (ddd.equals(decodeString(blankConstantB))) debugEnabled = true;
	        }
	
	        pathDelimiter = System.getProperty(decodeString(blankConstantB));
	        fileSeparator = System.getProperty(decodeString(blankConstantA));
	    } catch (Throwable ex) {}
     }

     /**
      * Stores the value twice: in the local registry under decoded B, where lookupValue can read
      * it back, and in Container under decoded A.
      */
     protected static void registerValue(String v)
     {
	    registry.put(decodeString(blankConstantB), v);
	    Container.put(decodeString(blankConstantA), v);
     }

     // Keeps the licence data that verifyLicenseObject reads next
     protected static void loadPending(String data)
     {
	    // Passes the text through b and then a, and keeps the byte result for the
	    // ByteArrayInputStream in verifyLicenseObject.
	    serializedData = com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(data));
	    // Re-arms deserialization so that the next verify replaces the object stored by an earlier
	    // one.
	    loadPending = true;
     }
     // A blank key names no property and reads as an empty text
     static String property(String key)
     {
	    return key.length() == 0 ? "" : System.getProperty(key);
     }
     protected static String lookupValue(String keyValue)
     {
	    // Returns null when the key was never registered.
	    return (String)registry.get(keyValue);
     }

     protected static void doCheck(boolean checkValue)
     {
	    // A failed check surfaces as an unchecked RuntimeException carrying the decoded D message.
	    if (!checkValue) throw new RuntimeException(decodeString(blankConstantD));
     }

     // Joins at most the first two tokens of the version text and parses them as a number
     protected static int parseVersionNumber(String original)
     {
        int result = 0;
	    int temporaryValue = original.indexOf(" ");
        // With controlFlag clear, the text is cut at its first space and then at the first
        // occurrence of the decoded A text. A match at index 0 cuts nothing.
        if (!LicenseException.controlFlag) if (temporaryValue > 0) original = original.substring(0, original.indexOf(" "));
        if (!LicenseException.controlFlag) temporaryValue =  original.indexOf(decodeString(blankConstantA));
	    if (temporaryValue > 0) original = original.substring(0, original.indexOf(decodeString(blankConstantA)));
        String sValue = "";
        // A temporaryValue of 1 means the loop must check for another token before reading. It is
        // cleared before each read and set after it.
        if (LicenseException.controlFlag) temporaryValue = 0;
        else temporaryValue = 1;
        StringTokenizer vStr = new StringTokenizer(original, blankConstantC);
        int i = 0;
        while (true)
	      {
		if (temporaryValue != 0 && vStr.hasMoreTokens()) {
		    temporaryValue = 0;
		    continue;
		}
		// Parsing happens once two tokens are joined or the tokens run out. Example: tokens 1 and
		// 5 give sValue 15 and a result of 15. With no tokens sValue stays empty, parsing fails
		// and 0 is returned.
		if (temporaryValue != 0 || i > 1) {
		    try {
			    result = (new Integer(sValue)).intValue();
		    } catch (NumberFormatException ex) {
			    return result;
		    }
		    if (!LicenseException.controlFlag) return result;
		}
		String nValue = vStr.nextToken();
		sValue += nValue;
		i++;
		temporaryValue = 1;
	      }
     }

     protected static void doCheck(boolean checkValue, String additional)
     {
	    // The message is decoded B followed by the caller's detail.
	    if (!checkValue) throw new RuntimeException(decodeString(blankConstantB) + additional);
     }

     protected static String findInstallDirectory()
     {
    	 try {
    		 	// A missing or empty property gives null without a search. Any exception,
    		 	// including one from the search, also gives null.
    		 	String pathValue = System.getProperty(decodeString(""));
    		 	if (null != pathValue) {
    		 		if (!pathValue.equals("")) 
    		 			return findExistingPath(pathValue);
    		 	}	
    		 	return null;
    	 } catch (Exception ex) {
    		 return null;
    	 } 
    	
     }
     
     protected static String getResourceLocation()
     {
    	if (helperClass == null) helperClass = JintegraHelpers.class;
        // Returns the URL text of the resource named by decoded B. Unlike openResourceStream,
        // failures here are not caught.
        return helperClass.getResource(JintegraHelpers.decodeString(blankConstantB)).toString();
     }
     
     protected static InputStream openResourceStream()
     {
    	try {
    		if (helperClass == null) helperClass = JintegraHelpers.class;    		
    		// Any failure, including a missing resource, is swallowed and reported as null.
    		return helperClass.getResource(decodeString(blankConstantB)).openStream();
    	} catch (Exception ignore) {}
        return null;
     }

     protected static String findExistingPath(String pathInformation)
     {
        // A domainWindowCount of 1 means the next step must first check for another entry. Null is
        // returned once the entries run out.
        StringTokenizer stParser = new StringTokenizer(pathInformation, pathDelimiter);
        int domainWindowCount;
        if (LicenseException.controlFlag) domainWindowCount = 0;
    	else domainWindowCount = 1;
        while (true)
	      {
		if (domainWindowCount != 0) {
		    if (!stParser.hasMoreTokens()) return null;
		    domainWindowCount = 0;
		    continue;
		}
		pathInformation = stParser.nextToken();
		pathInformation = decodeFileName(pathInformation);
		// Each cleaned entry is joined with the separator and the decoded C file name. The first
		// one that opens is returned with constant A prefixed as stored.
		pathInformation +=  (fileSeparator + decodeString(blankConstantC));
		FileInputStream fis;
		try {
		    fis = new FileInputStream(pathInformation);
		    fis.close();
		    return (new String(blankConstantA + pathInformation));
		} catch (Exception ignore) {
		    domainWindowCount = 1;
		}
	      }
     }
     
    protected static String findBaseDirectory(String fileName)
    {
     // Tries the directory named by the decoded B property first and returns it if fileName exists
     // there. Otherwise it searches the path list in the decoded D property.
     String candidateValue =  property(decodeString(blankConstantB));
     if (!LicenseException.controlFlag) {
     File licFile = new File(candidateValue + fileSeparator + fileName);
     
     if (licFile.exists()) {
    	 if (!LicenseException.controlFlag) return candidateValue; 
     }   
     
     candidateValue = property(decodeString(blankConstantD));
     }
     StringTokenizer stParser = new StringTokenizer(candidateValue, pathDelimiter);
     int domainWindowCount;
    if (LicenseException.controlFlag) domainWindowCount = 0;
     else domainWindowCount = 1;
     while (true) {
		if (domainWindowCount != 0) {
		    if (!stParser.hasMoreTokens()) return null;
		    domainWindowCount = 0;
		    continue;
		}
		String pathValue = stParser.nextToken();
		pathValue = decodeFileName(pathValue);
		String compositeValue = pathValue + fileSeparator + fileName;
		FileInputStream fis;
        try {
            fis = new FileInputStream(compositeValue);
            fis.close();
            // Returns the directory, not the file path; findFullPath returns the joined path
            // instead.
            return pathValue;
        } catch (Exception ignore) {
            domainWindowCount = 1;
        }
     }
    }
    
    protected static String findFullPath(String fileName)
    {
     // The direct candidate is the full joined path, and it is returned when it exists.
     String candidateValue =  property(decodeString(blankConstantB)) + fileSeparator + fileName;
     File licFile = new File(candidateValue);
     
     if (!LicenseException.controlFlag) {     
     if (licFile.exists()) {
    	 if (!LicenseException.controlFlag) return candidateValue; 
     }
     
     property(decodeString(blankConstantD));
     }
     // Entries of candidateValue, split on pathDelimiter, are tried in order, each cleaned by
     // decodeFileName before fileName is appended.
     StringTokenizer stParser = new StringTokenizer(candidateValue, pathDelimiter);
     int domainWindowCount;
    if (LicenseException.controlFlag) domainWindowCount = 0;
     else domainWindowCount = 1;
     while (true)
	      {
		if (domainWindowCount != 0) {
		    if (!stParser.hasMoreTokens()) return null;
		    domainWindowCount = 0;
		    continue;
		}
		String pathValue = stParser.nextToken();
		pathValue = decodeFileName(pathValue);
		String compositeValue = pathValue + fileSeparator + fileName;
		FileInputStream fis;
        try {
            fis = new FileInputStream(compositeValue);
            fis.close();
            return compositeValue;
        } catch (Exception ignore) {
            domainWindowCount = 1;
        }
	      }
    }    
    
    protected static String transformText(String textToTransform)
     {
	    com.dorrotor.license.Acme.Crypto.g utils = new com.dorrotor.license.Acme.Crypto.h();
	    utils.d(textToTransform);
	    return utils.toString();
     }

     protected static void verifyLicenseObject(Object verifyObj)
     {
	    // Only a LicenseHandler is accepted. Anything else raises LicenseException with the
	    // decoded A message.
	    if (verifyObj instanceof LicenseHandler) {
		try {
		    // Deserializes at most once per loadPending(String) call. If serializedData is still
		    // null, the ByteArrayInputStream constructor throws NullPointerException, which the
		    // catch swallows, so loadPending stays set.
		    if (loadPending) {
		    	  ByteArrayInputStream b = new ByteArrayInputStream(serializedData);
		    	  ObjectInputStream o = new ObjectInputStream(b);
		    	  Object oValue = o.readObject();	    		
		    	  // The object is stored in Container under the name of the class resolved from
		    	  // decoded C.
		    	  Container.put((ownerClass == null ? (ownerClass = JintegraHelpers.loadClassByName(decodeString(blankConstantC))) : ownerClass).getName(), oValue);	    	
		    	  loadPending = false;
		    	  o.close();
		    }
		} catch (Throwable ex) {
		    // Only NoClassDefFoundError, including the one loadClassByName raises for a missing
		    // class, becomes a LicenseException. Every other failure is silently ignored.
		    if (ex instanceof NoClassDefFoundError) 	throw new LicenseException();
		}
	      } else {
		throw new LicenseException(decodeString(blankConstantA)); 
	    }
     }

     protected static void logThrowable(Throwable logItem)
     {
	// Prints nothing unless the static block enabled debug. The message and stack trace are framed
	// by the decoded D and B lines.
	if (debugEnabled) {
	        System.err.println(decodeString(blankConstantD));
	        System.err.println(logItem.getMessage());
	        logItem.printStackTrace();
	        System.err.println(decodeString(blankConstantB));	
	      }
     }

    // Strips a matching four-character suffix and the last path element from a path entry
    private static String decodeFileName(String fname)
     {  
        if (!LicenseException.controlFlag) {
        if (fname.length() > 4) {
	    	String needJar = fname.substring(fname.length() - 4, fname.length());
            if (!LicenseException.controlFlag) {
                // Only entries longer than four characters that end in the decoded A text are
                // changed. All others come back as given.
                if (needJar.equals(decodeString(blankConstantA))) {
                String pathOnly = fname.substring(0, fname.length() - 4);
                int cPos = pathOnly.length() - 1;
	            String cString;
                int nd = 1;
                if (LicenseException.controlFlag) nd = 0;
                // Scans pathOnly backwards from its last character, and an nd of 1 means the index
                // must be checked above 1 before reading. Indices 0 and 1 are never read, so if no
                // separator is found above them, pathOnly is returned with only the suffix
                // removed.
                while (true) {
                    if (nd == 0) cString = new StringBuffer("").append(pathOnly.charAt(cPos)).toString();
                    else {
                        if (cPos > 1) {
                            nd = 0;
                            continue;
                        }
                        cString = pathOnly;
                        if (!LicenseException.controlFlag) return cString;
                    }
                    if (LicenseException.controlFlag) return cString;
                    // Each read is a single character, so only a one-character fileSeparator can
                    // match.
                    if (cString.equals(fileSeparator)) break;
                    nd = 1;
                    cPos--;
                }
                // Example with separator /: pathOnly /a/b/c stops at index 4, which gives /a/b.
                fname = pathOnly.substring(0, cPos);
                if (LicenseException.controlFlag) return fname;
                }
            }
        }
        return fname;
        }
        
        return fname;
     }

   static Class loadClassByName(String className)
    {
        Class tClass = null;
        
        try {
		    tClass = Class.forName(className);			
		} catch (ClassNotFoundException e) {
		    // Rethrown as NoClassDefFoundError so that verifyLicenseObject maps it to
		    // LicenseException.
		    throw new NoClassDefFoundError(e.getMessage());
	    }	
		
		return tClass;
    }
    
    // Reverses the position-keyed XOR applied to the embedded strings
    private static String decodeString(String stringName)
    {   	
       char[] cs = stringName.toCharArray();
       int l = cs.length;
       for (int i=0;i<l;i++) {
            // Keys cycle every five characters, and XOR undoes itself, so the same call encodes
            // and decodes. Example: A (65) at index 0 becomes 65 ^ 122 = 59.
            switch (i % 5) {
	        case 0:
	          cs[i] =  (char) (cs[i] ^ 122);
	          break;
	        case 1:
	          cs[i] =  (char)( cs[i] ^ 79);
	          break;
	        case 2:
	          cs[i] =  (char)(cs[i] ^ 1);
	          break;
	        case 3:
	          cs[i] =  (char)(cs[i] ^ 41);
	          break;
	        default:
	          cs[i] =  (char)(cs[i] ^ 107);
	          break;
            }
       }
       String retValue = new String(cs);
       return retValue;
     }

}

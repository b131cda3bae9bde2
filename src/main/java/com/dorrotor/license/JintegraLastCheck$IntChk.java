/*
 * Sends a licence key, the local host address and the host name to a remote URL from a Runnable,
 * as the body of a request whose method, headers and text come from decodeString; any failure is
 * dropped.
 */
package com.dorrotor.license;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

class JintegraLastCheck$IntChk implements Runnable
    {
     private final LicenseVerifier owner;
     /**
      * Starts empty and is package-visible, so it can be set before run.
      */
     String licenseKey;
     
  public void run()
    {
	try {
	    URL implementation = new URL(decodeString(""));
	    URLConnection constructor = implementation.openConnection();
	    HttpURLConnection object = (HttpURLConnection) constructor;
	    InetAddress address = InetAddress.getLocalHost();
	    String hostname = address.getHostName();
	    String hostAddress = address.getHostAddress();
	    
	    // Output must be enabled before getOutputStream is called, or the connection will not
	    // supply a stream.
	    object.setDoOutput(true);
	    object.setDoInput(true);
	    object.setRequestMethod(decodeString(""));
	    
	    object.setRequestProperty(decodeString(""), decodeString(""));
	    object.setRequestProperty(decodeString(""), decodeString(""));

	    OutputStream os = constructor.getOutputStream();
	    
	    // Uses the platform default charset.
	    Writer pwr = new OutputStreamWriter(os);
	    
	    pwr.write(decodeString("") + licenseKey + decodeString("") + decodeString("") + hostAddress + decodeString("") + decodeString("") + hostname + decodeString("") + decodeString("") + decodeString("") + decodeString(""));
	    pwr.flush();
	    pwr.close();
	    // Opening the response stream makes the request complete; its content is never read.
	    object.getInputStream().close();
	    
	} catch (Throwable itString) {}
    }
 
  JintegraLastCheck$IntChk(LicenseVerifier o)
    {
	 super();
	 owner = o;
	 licenseKey = "";
    }

  // Reverses the position-keyed XOR applied to the embedded strings
  private static String decodeString(String stringName)
  {   	
     char[] cs = stringName.toCharArray();
     int l = cs.length;
     for (int i=0;i<l;i++) {
          // Same five-step cycle as the helper class, with keys 117, 64, 126, 109 and 86.
          switch (i % 5) {
	        case 0:
	          cs[i] =  (char) (cs[i] ^ 117);
	          break;
	        case 1:
	          cs[i] =  (char)( cs[i] ^ 64);
		      break;
	        case 2:
	          cs[i] =  (char)(cs[i] ^ 126);
	          break;
	        case 3:
	          cs[i] =  (char)(cs[i] ^ 109);
	          break;
	        default:
	          cs[i] =  (char)(cs[i] ^ 86);
	          break;
          }
     }
     String retValue = new String(cs);
     return retValue;
   }
    }

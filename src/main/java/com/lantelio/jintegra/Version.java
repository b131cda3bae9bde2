/*
 * Reports the build version and root version. Run as a program, it prints the version text, a
 * blank line, and then labelled JVM system properties. If any property lookup fails, the remaining
 * lines are replaced by a single fixed message.
 */
package com.lantelio.jintegra;

/**
* Holds static methods relating to the J-Integra version. Run as a
* program, it prints the version followed by details of the running
* JVM.
*/
public final class Version {



   public static void main(String[] args) throws Exception
   {
         System.out.println(BuildInfo.versionText);
         System.out.println("");
         try
         {
            // Both the labels and the property names come from decodeString.
            System.out.println(decodeString("")+ErrorMessages.IS+" "+System.getProperty(decodeString("")));
            System.out.println(decodeString("")+ErrorMessages.IS+" "+System.getProperty(decodeString("")));
            System.out.println(decodeString("")+ErrorMessages.IS+" "+System.getProperty(decodeString("")));
            System.out.println(decodeString("")+System.getProperty(decodeString("")));
            System.out.println(decodeString("")+ErrorMessages.IS+" "+System.getProperty(decodeString(""))+""+System.getProperty(decodeString(""))+""+System.getProperty(decodeString("")));

         }
         catch(Throwable t)
         {
            // A Throwable from any of the lines above stops the remaining output.
            System.out.println(ErrorMessages.CANNOT_GET_JVM_VERSION_INFO);
         }

   }
 
	public static String getVersion() {
		return BuildInfo.version;
	}

	public static String getRootVersion() {
		return ErrorMessages.ROOT_VERSION;
	}
	
   /**
    * Uses the same per-character XOR as the other decoders, with a key that cycles through 47, 52,
    * 48, 66 and 94 by position modulo 5.
    */
   private static String decodeString(String s) {
		char[] cc = s.toCharArray();
		int len = cc.length;
		for (int i = 0; i < len; i++) {
			cc[i] ^= ((i % 5) == 0 ? 47 : ((i % 5) == 1 ? 52 : ((i % 5) == 2 ? 48
					: ((i % 5) == 3 ? 66 : 94))));
		}
		return new String(cc);
	}
	
}

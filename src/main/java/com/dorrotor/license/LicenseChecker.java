/*
 * Base for license checks, with helpers to record the current call stack as text lines and to test
 * elapsed time since a stored start date. Subclasses implement doCheck. They can call
 * captureStackTrace and then containsLine to test whether a given text appears in the stack, and
 * isExpired or daysSince with an epoch-millisecond date string.
 */
package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

abstract class LicenseChecker {

	protected Vector lines = new Vector();
	protected String lineSeparator = "";


	protected LicenseChecker() {
	   try {
			// The property's value is discarded. lineSeparator becomes "\n" only if the lookup
			// throws, and otherwise keeps its initial value.
			System.getProperty(decodeString(""));
	   	}
		catch (Exception ex) {
			lineSeparator = "\n";	
		}
	}


	public abstract boolean doCheck( StringBuffer key, StringBuffer keyId );
	

	protected void captureStackTrace() {
		// Each capture replaces the previous lines, so containsLine reflects only the latest call.
		lines.removeAllElements();
		Exception e = new Exception();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter( bos );
		e.fillInStackTrace();
		e.printStackTrace( writer );
		writer.flush();
		splitLines( bos.toString() );
	}






	private void splitLines( String s ) {
		StringTokenizer st = new StringTokenizer( s, lineSeparator );
		while ( st.hasMoreTokens() ) {
			String line = st.nextToken();
			lines.addElement( line );
		}
	}






	protected boolean containsLine( String s ) {
		for ( int i = 0; i < lines.size(); i++ ) {

			String line = (String) lines.elementAt( i );

			if ( line.equals( s ) )
				return ( true );
			else {
				if ( s.length() > line.length() )
					continue;

				// Start offsets 0 through line.length() - s.length() - 2 are checked. For example,
				// a 10-character line and a 3-character s check offsets 0 to 5.
				for ( int j = 0; j < line.length() - s.length() - 1; j++ ) {
					String prefix = line.substring( j, j + s.length() );
					if ( prefix.equals( s ) )
						return ( true );
				}
			}
		}
		return ( false );
	}







	protected boolean isExpired( String date, int expirationDays ) {
		try {
			Date startDate = new Date( Long.parseLong( date ) );
			Date endDate = new Date();
			long diff = endDate.getTime() - startDate.getTime();
			diff /= 1000; // second
			// Elapsed seconds are compared to whole days. For example, 30 days gives a threshold
			// of 2592000 seconds.
			if ( diff > 24 * 60 * 60 * expirationDays )
				return ( true );
		}
		catch ( Exception ex ) {
			JintegraHelpers.logThrowable( ex );
			// An unparseable date counts as expired.
			return ( true );
		}

		return ( false );
	}







	protected int daysSince( String date ) {
		try {
			Date startDate = new Date( Long.parseLong( date ) );
			Date endDate = new Date();
			long diff = endDate.getTime() - startDate.getTime();
			diff /= 1000; // second
			diff /= 60; // minute
			diff /= 60; // hour
			diff /= 24; // day
			// Integer division truncates toward zero, so partial days are dropped. A start date in
			// the future gives a negative or zero result.
			return ( (int) diff );
		}
		catch ( NumberFormatException ex ) {
			JintegraHelpers.logThrowable(ex);
			// Only a malformed number is caught here, and it yields 0 days.
			return ( 0 );
		}
	}

	// XOR-decodes an obfuscated string literal with a repeating key
	private static String decodeString(String toDecode) {
		char[] chars = toDecode.toCharArray();
		int length = chars.length;
		for (int i=0;i<length;i++) {
			int j = i;
			chars[j] = (char) (chars[j] ^ CONSTANTS[i % CONSTANTS.length]);
		}
		return new String(chars);
	}

	private static final int[] CONSTANTS = new int[] {
		0x07, 0x34, 0x73, 0x6F, 0x2A
	};

}

/*
 * Wraps a private Vector so that each read and write first passes the caller check. No element is
 * reached without that check. The constructors only forward capacity settings to Vector.
 */
package com.dorrotor.license;

import java.util.Enumeration;
import java.util.Vector;

// Vector wrapper whose accessors only accept a LicenseHandler as caller
class SecureVector {
	private Vector items = null;



	protected SecureVector() {
		items = new Vector();
	}



	protected SecureVector( int initialCapacity ) {
		items = new Vector( initialCapacity );
	}



	protected SecureVector( int initialCapacity, int capacityIncrement ) {
		items = new Vector( initialCapacity, capacityIncrement );
	}



	protected int size( Object caller ) {
		checkItemType( caller );
		return ( items.size() );
	}



	protected boolean isEmpty( Object caller ) {
		checkItemType( caller );
		return ( items.isEmpty() );
	}



	protected Enumeration elements( Object caller ) {
		checkItemType( caller );
		return ( items.elements() );
	}



	protected Object elementAt( Object caller, int index ) {
		checkItemType( caller );
		// After the caller check, an out-of-range index throws ArrayIndexOutOfBoundsException from
		// Vector.
		return ( items.elementAt( index ) );
	}



	protected void addItem( Object caller, Object item ) {
		checkItemType( caller );
		// Items are appended without any type or null check; only the caller is checked.
		items.addElement( item );
	}



	private void checkItemType( Object caller ) {
		// A null caller fails instanceof and is rejected too.
		if ( !( caller instanceof LicenseHandler ) ) {
			throw new RuntimeException( decodeString( "" ) );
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
		0x70, 0x11, 0x3E, 0x4C, 0x64
	};

}

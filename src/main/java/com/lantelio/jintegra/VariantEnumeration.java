/*
 * Adapts a COM enumerator, reached through Dispatch, to java.util.Enumeration by fetching one
 * element per vtable call. In compatibility mode one element is always held in advance, so
 * hasMoreElements is accurate before each nextElement. Otherwise hasMore turns false only when a
 * fetch returns nothing, and nextElement then throws NoSuchElementException.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the values returned by a COM enumerator object, one
 * at a time.
 */
public class VariantEnumeration extends Dispatch implements Enumeration {

	private boolean hasMore = true;

	private Object nextValue = null;

	/**
	 * Set once from runtime settings.
	 */
	static boolean compatMode = false;

	static {
		try {
			// Only the attempt to load the class matters; any failure is ignored.
			Class.forName(decodeString(""));
		} catch (Throwable t) {

		}

		compatMode = RuntimeSettings.useLookAheadEnumeration();
	}

	protected String getJintegraVersion() {
		return ErrorMessages.INTERNAL_VERSION;
	}

	/**
	 * Wraps the given enumerator; in compatibility mode the first
	 * element is fetched at once.
	 */
	public VariantEnumeration(Object o) throws IOException {

		super(o, "00020404-0000-0000-c000-000000000046");

		if (compatMode == true) {

			// This look-ahead lets an empty enumerator report no elements immediately.
			nextValue = fetchElement();

			hasMore = (nextValue != null);
		}
	}

	public boolean hasMoreElements() {
		return hasMore;
	}

	/**
	 * @see java.util.Enumeration
	 */
	public Object nextElement() throws NoSuchElementException {

		if (!hasMore) {
			throw new NoSuchElementException();
		}

		Object ret = fetchElement();

		// Returns the held value and stores the fresh fetch. Once a fetch yields null, hasMore
		// turns false, but the last held value is still returned.
		if (compatMode == true) {

			Object nextValueTmp = nextValue;

			nextValue = ret;

			if (nextValue == null) {
				hasMore = false;
			}

			ret = nextValueTmp;
		} else {

			if (ret == null) {
				hasMore = false;
				throw new NoSuchElementException();
			}
		}

		return ret;
	}

	private Object fetchElement() {

		Object[] ret2 = {null};
		Object[] ret3 = {null};
		int[] ret4 = {0};

		// Asks for one element. The arrays are output holders filled by the call.
		Object[] args = {new Integer(1), ret3, ret4, ret2};

		try {
			// Requests one element; ret4 receives the number fetched
			vtblInvoke(decodeString(""), 3, args);

			// A fetched count of zero signals the end of the enumeration.
			if (ret4[0] == 0) {

				return null;

			} else {

				// An element that arrives wrapped in an array is unwrapped to its first entry.
				if ((ret3[0] instanceof Object[])) {
					return ((Object[])ret3[0])[0];
				}
				return ret3[0];
			}
		} catch (IOException ioe) {
			// Wrapped as unchecked because Enumeration methods cannot declare IOException.
			throw new RuntimeException(ioe);
		}

	}

	
	private static String decodeString(String s) {
	    char[] cc = s.toCharArray();
	    int len = cc.length;
	    for (int i = 0; i < len; i++) {
	      cc[i] ^= ((i % 5) == 0 ? 10 : ((i % 5) == 1 ? 44 : ((i % 5) == 2 ? 70
	          : ((i % 5) == 3 ? 49 : 104))));
	    }
	    return new String(cc);
	  }
}

/*
 * Represents a 16 byte identifier that is held either as text (the String constructor) or as
 * separate binary fields (the stream readers and the time-based constructor). The text form is
 * built lazily by toString, interned, and cached in text. The hash and equality both depend on
 * that interned text. writeTo parses the text into the binary fields the first time they are
 * needed, then writes them in NDR order. encodeBytes caches that encoding.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;

/**
* Holds a 16 byte value, representing a DCOM Universally Unique
* IDentifier.
* <p>
* A Uuid can be created from its text form, read from a stream, or
* generated from the current time and the local host address.
*/
public final class Uuid {

	/**
	 * Set in every constructor from the text form, so two Uuids with the same text have the same
	 * hash.
	 */
	private int hash;

	/**
	 * Binary layout: 32-bit time low, 16-bit time mid, 16-bit time high with version, two clock
	 * sequence bytes and six node bytes. For a text-built Uuid these stay zero until writeTo
	 * parses them.
	 */
	private long timeLow;
	private int timeMid;
	private int timeHiAndVersion;
	private int clockSeqHi;
	private int clockSeqLow;
	/**
	 * A null node marks the binary fields as not yet parsed from text. writeTo checks this.
	 */
	private int[] node = null;

	/**
	 * Shared by every time-based Uuid. Because toString compares by identity against this array,
	 * it can reuse the precomputed nodeHex.
	 */
	private static int[] localNode;
	private static String nodeHex;
	private static Object lock;
	/**
	 * Guarded by lock and advanced once per time-based Uuid.
	 */
	private static int clockSequence;

	/**
	 * Filled on the first encodeBytes call. Later calls return the same array, so callers share
	 * it.
	 */
	byte[] cachedBytes;

	static {
		localNode = new int[6];
		lock = new Object();
		clockSequence = 0;
		byte[] address = null;
		try {
			// For an IPv4 host this gives four bytes, which leaves the last two node entries at
			// zero. Longer addresses are cut to six bytes by the loop below.
			address = InetAddress.getLocalHost().getAddress();
		} catch (Throwable t) {
			Log.info(ErrorMessages.translate(ErrorMessages.CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS, t));
			address = new byte[6];

			// If the host address cannot be read, a random six byte node is used instead.
			new Random().nextBytes(address);
		}

		for (int i = 0; i < address.length; i++) {
			if (i >= 6) {
				break;
			}

			localNode[i] = address[i] & 0xFF;
		}

                StringBuffer nodeBuffer = new StringBuffer();

                for (int i = 0; i < localNode.length; i++) {
                        // Each byte becomes two hex digits. Values below 16 get a leading zero, so
                        // 10 becomes "0a".
                        nodeBuffer.append((localNode[i]<16) ? "0" : "").append(Integer.toHexString(localNode[i] & 0xFF));
                }
                nodeHex = nodeBuffer.toString();

                legacyFormat = false;
                // Read once here; it decides which text builder toString uses.
                legacyFormat = RuntimeSettings.useLegacyUuidFormat();
	}

	/**
	 * Parses the characters from off up to end as hex. Non-hex input throws NumberFormatException.
	 */
	private static int parseHex(String u, int off, int end) {
		return Integer.parseInt(u.substring(off, end), 16);

	}

	private String text = null;

	/**
	 * Creates a Uuid object from a text representation.
	 */
	public Uuid(String u) {
		// Lowercasing and interning mean "ABC..." and "abc..." end up as the same reference, which
		// is what equals compares.
		text = u.toLowerCase().intern();
		hash = text.hashCode();
	}

	Uuid(NdrInputReader ndr) throws IOException {

		// Fields are read in the same order and widths that writeTo writes them.
		timeLow = ndr.readUnsignedInt(null, null);
		timeMid = ndr.readUnsignedShort(null, null);
		timeHiAndVersion = ndr.readUnsignedShort(null, null);
		clockSeqHi = ndr.readUnsignedByte(null, null);
		clockSeqLow = ndr.readUnsignedByte(null, null);

		byte b[] = new byte[6];

		// read on the byte array stream returns each byte as 0..255, so node values are unsigned.
		ndr.readFully(b, null);

		ByteArrayInputStream bais = new ByteArrayInputStream(b);

		node = new int[6];

		for (int i = 0; i < node.length; i++)
			node[i] = bais.read();

		// Calling toString here also fills and interns text, which equals depends on.
		hash = toString().hashCode();
	}

	Uuid(DataInputStream dis) throws IOException {

		// The mask keeps the value unsigned: a read of -1 becomes 0xFFFFFFFF.
		timeLow = dis.readInt() & 0xFFFFFFFFL;
		timeMid = dis.readUnsignedShort();
		timeHiAndVersion = dis.readUnsignedShort();
		clockSeqHi = dis.readUnsignedByte();
		clockSeqLow = dis.readUnsignedByte();

		node = new int[6];

		for (int i = 0; i < node.length; i++)
			node[i] = dis.read();

		hash = toString().hashCode();
	}

	static byte[] toBytes(String sIid) throws IOException {
		return new Uuid(sIid).encodeBytes();
	}

	byte[] encodeBytes() throws IOException {

		// The NDR encoding is produced only once per instance.
		if (cachedBytes == null) {

			NdrOutputStream nos = new NdrOutputStream(true, null);

			writeTo(nos);

			cachedBytes = nos.toByteArray();
		}

		return cachedBytes;
	}


	/**
	* Creates a time-based UUID.
	*/
	public Uuid() {

		// Milliseconds since the epoch are split across the three time fields below.
		long currentTime = System.currentTimeMillis();

		int currentSequence;

		synchronized (lock) {
			// The bound is 0x4000 (16384). After 16383 the counter restarts at 1, so later values
			// run from 1 to 16383.
			if (clockSequence >= (0x10000 / 4)) {
				// Keep the sequence within 14 bits
				clockSequence = 1;
			}

			// The post-increment happens under the lock, so concurrent callers receive distinct
			// values until the counter wraps.
			currentSequence = clockSequence++;
		}

		// Example: a time of 0x0000018C12345678 gives timeLow 0x12345678, timeMid 0x018C and a
		// 12-bit high part of 0.
		timeLow = currentTime & 0xFFFFFFFFL;

		timeMid = (int) (currentTime >>> 32) & 0xFFFF;

		timeHiAndVersion = (int) (currentTime >>> 48) & 0xFFF;

		//Version 1
		timeHiAndVersion = timeHiAndVersion | (1 << 12);

		// Use the least significant byte for low clock sequence
		clockSeqLow = currentSequence & 0xFF;

		// Bits 8 to 13 of the sequence. For sequence 0x1234, clockSeqLow is 0x34 and clockSeqHi is
		// 0x12, which becomes 0x92 once the variant bit is ORed in.
		clockSeqHi = (currentSequence >>> 8) & 0x3F;

		//Apply the variant
		clockSeqHi = clockSeqHi | 0x80;

		// The node is taken from the local host address
		node = localNode;
		// Sharing localNode means toString takes the nodeHex path.
		hash = toString().hashCode();
	}

	/**
	* Returns the text representation, built field by field.
	*/
	public String oldToString() {
		if (text != null) {
			return text;
		}
		// Appends each field's hex digits after a prefix chosen by their length, then appends the
		// node digits.
		StringBuffer u = new StringBuffer(36);

		StringBuffer x = new StringBuffer(Long.toHexString(timeLow)); // Prefix
		// chosen by
		// hex length

		switch (x.length()) {

		case 1:
			x.insert(0, decodeChars(""));
			break;

		case 2:
			x.insert(0, decodeChars(""));
			break;

		case 3:
			x.insert(0, decodeChars(""));
			break;

		case 4:
			x.insert(0, decodeChars(""));
			break;

		case 5:
			x.insert(0, decodeChars(""));
			break;

		case 6:
			x.insert(0, decodeChars(""));
			break;

		case 7:
			x.insert(0, "");
			break;

		default:
		}

		u.append(x.toString() + "");

		x = new StringBuffer(Integer.toHexString(timeMid)); // Prefix
		// chosen by
		// hex length

		switch (x.length()) {
		case 1:
			x.insert(0, decodeChars(""));
			break;
		case 2:
			x.insert(0, decodeChars(""));
			break;
		case 3:
			x.insert(0, "");
			break;
		default:
		}

		u.append(x.toString() + "");

		x = new StringBuffer(Integer.toHexString(timeHiAndVersion)); // Prefix
		// chosen by
		// hex length

		switch (x.length()) {
		case 1:
			x.insert(0, decodeChars(""));
			break;
		case 2:
			x.insert(0, decodeChars(""));
			break;
		case 3:
			x.insert(0, "");
			break;
		default:
		}

		u.append(x.toString() + "");

		x = new StringBuffer(Integer.toHexString(clockSeqHi));

		if (x.length() == 1) {
			x.insert(0, "");
		}

		u.append(x);

		x = new StringBuffer(Integer.toHexString(clockSeqLow));

		if (x.length() == 1) {
			x.insert(0, "");
		}

		u.append(x.toString() + "");

		if (node == localNode) {
			u.append(nodeHex);
		} else {

			for (int i = 0; i < node.length; i++) {
				u.append((node[i]<16) ? "0" : "").append(Integer.toHexString(node[i] & 0xFF));
			}
		}

		// Interned and cached, so later calls and equals see the same reference.
		text = u.toString().intern();

		return text;

	}

	/**
	 * Set only in the static initializer.
	 */
	static boolean legacyFormat;
	
	/**
	 * Returns the text representation.
	 */
	public String toString() {
		if (text != null) {
			return text;
		}
		
		if (legacyFormat == true) {
			return oldToString();
		}
		
		// Each field's hex digits are right-aligned to end just before its hyphen, so the
		// template's zeros pad them. Example: timeMid 0x1a is copied to positions 11 and 12,
		// giving "001a".
		char[] uuidText = "00000000-0000-0000-0000-000000000000".toCharArray();
		
		char[] timeLowText = Long.toHexString(timeLow).toCharArray();
		
		System.arraycopy(timeLowText, 0, uuidText, 8 - timeLowText.length, timeLowText.length);
		
		char[] timeMidText = Integer.toHexString(timeMid).toCharArray();
		
		System.arraycopy(timeMidText, 0, uuidText, 13 - timeMidText.length, timeMidText.length);
		
		char[] hiVerText = Integer.toHexString(timeHiAndVersion).toCharArray();
		
		System.arraycopy(hiVerText, 0, uuidText, 18 - hiVerText.length, hiVerText.length);
		
		char[] clockSeqHiText = Integer.toHexString(clockSeqHi).toCharArray();
		
		System.arraycopy(clockSeqHiText, 0, uuidText, 21 - clockSeqHiText.length, clockSeqHiText.length);
		
		char[] clockSeqLowText = Integer.toHexString(clockSeqLow).toCharArray();
		
		System.arraycopy(clockSeqLowText, 0, uuidText, 23 - clockSeqLowText.length, clockSeqLowText.length);
		
		if (node == localNode) {
			char[] nodeText = nodeHex.toCharArray();
			
			// The twelve node digits fill positions 24 to 35.
			System.arraycopy(nodeText, 0, uuidText, 24, nodeText.length);
		} else {
			
			StringBuffer u = new StringBuffer();
			
			for (int i = 0; i < node.length; i++) {
				u.append((node[i]<16) ? "0" : "").append(Integer.toHexString(node[i] & 0xFF));
			}
			
			char[] nodeText = u.toString().toCharArray();
			
			System.arraycopy(nodeText, 0, uuidText, 24, nodeText.length);
		}
		
		// Interning lets equals compare by reference.
		text = new String(uuidText).intern();
		
		return text;			
	}

	/**
	 * Writes the binary form, parsing the text form first if needed.
	 */
	final void writeTo(NdrOutputStream nos) throws IOException {

		// An empty text leaves every field at zero, so 16 zero bytes are written.
		if (node == null && text.length() == 0) {
			node = new int[6];
		}
		// Fixed offsets follow the 8-4-4-4-12 layout and skip the hyphens at 8, 13, 18 and 23. For
		// example, "c000" at 19 to 22 gives clockSeqHi 0xc0 and clockSeqLow 0x00.
		if (node == null) {
			// Long is used because eight hex digits can exceed the int range.
			timeLow = Long.valueOf(text.substring(0, 8), 16).longValue();
			timeMid = parseHex(text, 9, 13);
			timeHiAndVersion = parseHex(text, 14, 18);
			clockSeqHi = parseHex(text, 19, 21);
			clockSeqLow = parseHex(text, 21, 23);

			node = new int[6];
			for (int i = 0; i < node.length; i++)
				node[i] = parseHex(text, 24 + (i * 2), 24 + (i * 2) + 2);
		}
		// This write order matches the field order read by the NdrInputReader constructor.
		nos.writeLongField(timeLow, null, null);
		nos.writeShortAligned(timeMid, null, null);
		nos.writeShortAligned(timeHiAndVersion, null, null);
		nos.writeByteAligned(clockSeqHi, null, null);
		nos.writeByteAligned(clockSeqLow, null, null);

		for (int i = 0; i < node.length; i++)
			nos.writeByteAligned(node[i], null, null);

	}

	public int hashCode() {
		return hash;
	}

	/**
	 * Compares a Uuid against another
	 */
	public boolean equals(Object other) {
		// Compares interned text references, which every constructor sets, directly or through
		// toString.
		return ((Uuid) other).text == text;
	}

	/**
	 * XORs each character with a key that cycles through 4, 42, 18, 107 and 77 by position modulo
	 * 5. The result has the same length as the input.
	 */
	private static String decodeChars(String s) {
		char[] cc = s.toCharArray();
		int len = cc.length;
		for (int i = 0; i < len; i++) {
			cc[i] ^= ((i % 5) == 0 ? 4 : ((i % 5) == 1 ? 42
					: ((i % 5) == 2 ? 18 : ((i % 5) == 3 ? 107 : 77))));
		}
		return new String(cc);
	}

}

/*
 * Sends a call with opnum 6 whose body is the ORPCTHIS header followed by the cookie given at
 * construction; the reply's ORPCTHAT is parsed and the value after it is read and discarded.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class UnAdvise extends Rpc
{
	/**
	 * Kept apart from the inherited cookie, which invoke sets for causality tracking.
	 */
	long cookie2;

	UnAdvise(long cookie)
	{
		this.cookie2 = cookie;
	}

	public long getCookie()
	{
		return cookie2;
	}

	String operationName()
	{
		return decodeString5("");
	}

	void writeBody(NdrOutputStream out) throws IOException
	{
		out.begin(decodeString5(""));
		writeHeader(out);
		out.writeLong(cookie2, decodeString5(""), decodeString5(""));
		out.end();
	}

	void readBody(NdrInputReader in) throws IOException {
		in.begin(decodeString5(""));
		readResponse(in);
		in.readLong(decodeString5(""), decodeString5(""));
		in.end();
	}

	int opnum()
	{
		return 6;
	}
	/**
	 * Same position-keyed XOR as Rpc.decodeString, with its own key table.
	 */
	private static String decodeString5(String a) {
		int offset = 5;
		char[] cc = a.toCharArray();
		int n = cc.length;
		for (int i = 0; i < n; i++) {
			int j = i;
			char c  = cc[j];
			int key;
			switch (i % offset) {
			case 0: key = 8; break;
			case 1: key = 61; break;	
			case 2: key = 115; break;	
			case 3: key = 118; break;	
			case 4: key = 119; break;	
			default: key = 119;
		}
		cc[j] = (char) (c ^ key);
	}
	return new String(cc);
	}
}

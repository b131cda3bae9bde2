/*
 * Builds the operation-4 RPC that sends an interface UUID and reads back an object reference for
 * the matching connection point. writeBody writes the Rpc header and then riid. readBody reads the
 * response header and a pointer value, then either builds a StdObjRef into connectionPoint or
 * throws.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class FindConnectionPoint extends Rpc
{
	//---------------------------------------------------

	Uuid riid;
	StdObjRef connectionPoint;

	//---------------------------------------------------

	public String getRIIDString()
	{
		// Concatenation gives the text "null" rather than throwing when riid is null.
		return riid + "";
	}

	//---------------------------------------------------

	StdObjRef getConnectionPoint()
	{
		return connectionPoint;
	}

	//---------------------------------------------------

	public void setConnectionPoint(StdObjRef p)
	{
		connectionPoint = p;
	}

	//---------------------------------------------------

	FindConnectionPoint(Uuid riid)
	{
		this.riid = riid;
	}

	//---------------------------------------------------

	String operationName()
	{
		return decodeString2("");
	}

	//---------------------------------------------------

	void writeBody(NdrOutputStream stream)
			throws IOException
	{
		stream.begin(decodeString2(""));
		writeHeader(stream);


		Log.log(Log.LEVEL_DEBUG, decodeString2("") + riid);

		stream.writeUuid(riid, decodeString2(""));
		stream.end();
	}

	//---------------------------------------------------

	void readBody(NdrInputReader stream)
			throws IOException
	{
		stream.begin(decodeString2(""));
		readResponse(stream);
		stream.begin(decodeString2(""));
		long size = stream.readUnsignedInt(decodeString2(""), decodeString2(""));

		// When the value is zero, one more unsigned int is read only for the log message; it stays
		// 0 if that read fails, and the RuntimeException leaves connectionPoint unset.
		if (size == 0)
		{
			long field = 0;
			try
			{
				field = stream.readUnsignedInt(decodeString2(""), decodeString2(""));
			}
			catch (IOException ioe)
			{
			}
			Log.info(ErrorMessages.translate(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT, Long.toString(field)));
			throw new RuntimeException(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT);
		}
		connectionPoint = new StdObjRef(false, stream);    // out-param
		// The two end calls close the two nested begin calls above, in reverse order.
		stream.end();
		stream.end();
	}

	//---------------------------------------------------

	int opnum()
	{
		return 4;
	}

	//---------------------------------------------------

	private static String decodeString2(String string)
	{
		char[] ac = string.toCharArray();
		for (int i = 0;i < ac.length; i++)
			ac[i] = (char)(ac[i] ^ "/r\\\007/".charAt(i%5));

		return new String(ac);
	}
}

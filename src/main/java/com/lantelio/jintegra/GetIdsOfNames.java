/*
 * Builds the operation-5 RPC that sends a single name and reads back one int id for it, leaving id
 * and a failed flag on this object for the caller. writeBody writes the header, a null UUID, a
 * count and a referent id, then the name as a NUL-terminated conformant string with its lengths,
 * then two fixed values. readBody checks the returned count and status and sets failed instead of
 * throwing.
 */
package com.lantelio.jintegra;

import java.io.IOException;

//--------------------------------------------------

class GetIdsOfNames extends Rpc
{
	//--------------------------------------------------

	public String name;
	public int id;
	/**
	 * Set only by readBody; callers should check isFailed before trusting id.
	 */
	public boolean failed = false;

	//--------------------------------------------------

	boolean isFailed()
	{
		return failed;
	}

	//--------------------------------------------------

	int getId()
	{
		return id;
	}

	//--------------------------------------------------

	void setId(int id)
	{
		this.id = id;
	}

	//--------------------------------------------------

	String getName()
	{
		return name;
	}

	//--------------------------------------------------

	GetIdsOfNames(String name)
	{
		this.name = name;
	}

	//--------------------------------------------------

	String operationName()
	{
		return decodeString3("");
	}

	//--------------------------------------------------

	void writeBody(NdrOutputStream stream)
			throws IOException
	{
		stream.begin(decodeString3(""));
		writeHeader(stream);
		stream.writeUuid(Constants.NULL_UUID, decodeString3(""));

		stream.writeUnsignedInt(1, decodeString3(""), decodeString3(""));
		stream.writeUnsignedInt(stream.nextReferentId(), decodeString3(""), decodeString3(""));

		// The name needs to be NULL padded.
		String paddedName = name;
		// name must be non-null and non-empty, since charAt(length - 1) throws on an empty string.
		// Example: "Add" (3 chars) becomes "Add\0", and 4 is written as both lengths below. A name
		// that already ends in '\0' is sent unchanged.
		if (name.charAt(name.length() - 1) != 0)
			paddedName = paddedName + '\0';

		// -- length of rgsznames here
		stream.writeUnsignedInt(paddedName.length(), decodeString3(""), decodeString3(""));

		stream.writeUnsignedInt(0L, decodeString3(""), decodeString3(""));

		// Now the sz names.
		stream.writeUnsignedInt(paddedName.length(), decodeString3(""), decodeString3(""));

		stream.writeConformantString(paddedName, decodeString3(""));

		// The two fixed values 1 and 1033 close the request after the name string.
		stream.writeUnsignedInt(1, decodeString3(""), decodeString3(""));
		stream.writeUnsignedInt(1033, decodeString3(""), decodeString3(""));
		stream.end();
	}

	//--------------------------------------------------

	void readBody(NdrInputReader stream)
			throws IOException
	{
		stream.begin(decodeString3(""));
		readResponse(stream);

		long size = stream.readUnsignedInt(decodeString3(""), decodeString3(""));
		// Exactly one id is expected; any other count sets failed and returns before id is read.
		if (size != 1)
		{
			Log.info(ErrorMessages.translate(ErrorMessages.RESPONSE_LENGTH_WAS_NOT_ONE, name, Long.toString(size)));
			failed = true;
			return;
		}

		// id is stored before the status is checked, so on a nonzero status failed is true but id
		// still holds the value read.
		id = stream.readInt(decodeString3(""), decodeString3(""));

		long status = stream.readUnsignedInt(decodeString3(""), decodeString3(""));
		if (status != 0)
		{
			Log.info(ErrorMessages.translate(ErrorMessages.RESPONSE_STATUS_NOT_OK, name, Long.toString(status)));
			failed = true;
			return;
		}

		Log.log(Log.LEVEL_DEBUG, decodeString3("") + name + decodeString3("") + id);
	}

	//--------------------------------------------------

	int opnum()
	{
		return 5;
	}

	private static String decodeString3(String string)
	{
		char[] ac = string.toCharArray();
		for (int i = 0;i < ac.length; i++)
			ac[i] = (char)(ac[i] ^ "^Ue0+".charAt(i%5));

		return new String(ac);
	}
}

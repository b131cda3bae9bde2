/*
 * Builds, fragments and sends one DCOM request over an RpcClientConnection, then reassembles and
 * parses its reply. Subclasses supply the operation name, opnum and body. invoke serializes the
 * writeBody output, which calls writeHeader for the ORPCTHIS. It splits that output into
 * fragments, each carrying a common header, an optional IPID and an optional auth trailer. It then
 * joins the stub data of every reply fragment and passes it to readBody, which calls readResponse
 * for the ORPCTHAT. The connection must be in use before invoke, which releases it when done,
 * including on failure.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Abstract base class for all DCOM/RPC calls.
 */
abstract class Rpc implements RpcPduPart
{
	RpcClientConnection connection;
	long cookie;

	Uuid interfaceId = null;

	int majorVersion = 0;
	int minorVersion = 0;

	/**
	 * Fixed per-fragment byte count before the stub data, set once in the static block; invoke
	 * adds 16 to it when an IPID is sent.
	 */
	private static int headerSize = 0;
	/**
	 * Auth trailers must start on a multiple of this; both writeAuthTrailer and the fragment
	 * slicing in invoke rely on it.
	 */
	private static int alignment = 16;

	/**
	 * Set by invoke: the whole serialized request before fragmenting, and the reassembled reply
	 * stub data, whose length readResponse uses to bound extent sizes.
	 */
	private byte[] requestBytes;
	private byte[] responseBytes;

	static
	{
		IRpcCommonHeader rpcHeader = (IRpcCommonHeader) InternalInstanciator.getObj(new RpcCommonHeaderImpl());
		// Calculate the known portion of the header size
		int commonHeaderLength = rpcHeader.getValue(21);
		headerSize = commonHeaderLength + 8;
	}

	/**
	 * Set by readFault when a reply extension carries error info; nothing clears it between calls
	 * on the same object.
	 */
	AutomationException lastError;

	AutomationException getLastError()
	{
		return lastError;
	}

	void setInterfaceId(Uuid interfaceId)
	{
		this.interfaceId = interfaceId;
	}

	void setVersion(int majorVersion, int minorVersion)
	{
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	final void writeHeader(NdrOutputStream out) throws IOException
	{
		// A major version of 0 means setVersion was never called, so the call fails before
		// anything is written.
		if (this.majorVersion == 0)
			throw new RuntimeException(ErrorMessages.COM_VERSION_NOT_INITIALIZED_IN_RPC);

		// ORPCTHIS
		out.begin(decodeString(""));

		out.begin(decodeString(""));
		out.writeShort(this.majorVersion, decodeString(""), decodeString(""));
		out.writeShort(this.minorVersion, decodeString(""), decodeString(""));
		out.end();
		out.writeLong(0L, decodeString(""), decodeString("")); // flags
		out.writeLong(0L, decodeString(""), decodeString("")); // reserved

		// Causality id
		this.interfaceId = CausalityTracker.acquireCausalityId(this.cookie, operationName());
		out.writeUuid(this.interfaceId, decodeString(""));

		out.writeLong(0L, decodeString(""), decodeString("")); // extensions, NULL

		out.end();
	}
	private final void writeAuthTrailer(RpcClientConnection conn, NdrOutputStream out) throws IOException
	{
		// With NullAuth nothing is appended, matching the authPart of 0 that invoke used when
		// sizing the fragment.
		if (conn.getAuth() instanceof NullAuth)
			return;

		out.setPacketAlignment(true);
		out.begin(decodeString(""));
		long contextId = conn.getAuthContextId();

		// Pad so that the auth trailer starts on an alignment boundary
		int startOfAuthToken = out.position();
		out.align(alignment);
		int lengthOfPadding = out.position() - startOfAuthToken;

		out.writeByte(RpcBindPdu.AUTH_TYPE, decodeString(""), decodeString("")); // auth value type
		out.writeByte(AuthBase.LEVEL_CONNECT, decodeString(""), decodeString("")); // auth level
		out.writeByte(lengthOfPadding, decodeString(""), decodeString("")); // entries to ignore for padding

		out.writeByte(0, decodeString(""), decodeString("")); // reserved
		out.writeLong(contextId, decodeString(""), decodeString(""));

		// Now the authToken: version 1, the rest zero
		byte[] authToken = new byte[16];
		authToken[0] = 0x01;
		out.writeBytes(authToken, 0, 16, decodeString(""));
		out.end();
	}

	/**
	 * readBody must call this first because the ORPCTHAT precedes the operation's results;
	 * consuming the extent array in place leaves the reader at the operation's own data.
	 */
	void readResponse(NdrInputReader in) throws IOException
	{
		in.begin(decodeString("")); // ORPCTHAT
		in.readLong(decodeString(""), decodeString("")); // flags
		long ifext = in.readLong(decodeString(""), decodeString(""));

		// A zero extension pointer means no extents follow.
		if (ifext != 0)
		{
		in.begin(decodeString("")); // ORPC extent array

		long count = in.readLong(decodeString(""), decodeString(""));
		in.readLong(decodeString(""), decodeString(""));

		for (int i = 0; i < count; ++i)
		{

			in.begin(decodeString("")); // ORPC extent
		    in.align(8);
			// Only the first extent's leading uuid is read from the stream; later extents use
			// NULL_UUID, which can still pass the error test below.
			Uuid id2 = i == 0 ? in.readUuid(decodeString(""), decodeString("")) : Constants.NULL_UUID;

			long size = in.readLong(decodeString(""), decodeString(""));
			// The size must be non-negative and no larger than the reassembled reply, because it
			// sizes a byte array below.
			if (size < 0 || (responseBytes != null && size > responseBytes.length))
				throw new IOException("Invalid ORPC extent size: " + size);

			Uuid id3 = in.readUuid(decodeString(""), decodeString(""));

			Log.log(Log.LEVEL_DEBUG, decodeString("") + id2 + decodeString("") + id3);

			// An extent whose ids mark error info is parsed into lastError; every other extent is
			// read and dropped.
			if ((id2.equals(Constants.ERR_UUID1) || id2.equals(Constants.ERR_UUID2) || id2.equals(Constants.NULL_UUID)) &&
				 id3.equals(Constants.ERROR_EXTENSION_CLSID))
			{
				// EXCEPINFO
				byte[] excepinfo = new byte[(int)size];
				in.readBytes(excepinfo, null);
				readFault(in, excepinfo);

				// When Dispatch.flowFlag is set, a further length and a block of the same size
				// follow and are consumed.
				if (Dispatch.flowFlag)
				{
					in.readLong(decodeString(""), decodeString(""));
					in.readBytes(new byte[(int)size], decodeString(""));
				}
			}
			else
			{
				in.readLong(decodeString(""), decodeString(""));
				in.readBytes(new byte[(int)size], decodeString(""));
			}

			in.end();
		}

		in.align(8);
		in.end();
		}
		in.end();
	}

	void readFault(NdrInputReader in, byte[] data) throws IOException
	{
		// A separate reader over the extent bytes makes alignment count from the start of the
		// extent; the STDOBJREF parsed from it supplies the exception.
		NdrInputReader mr = in.withBytes(data);
		mr.setPacketAlignment(true);
		StdObjRef stdObjRef = new StdObjRef(false, false, mr);
		// Skip the rest of the data after the STDOBJREF
		mr.readBytes(new byte[data.length - mr.position()], decodeString(""));

		lastError = stdObjRef.getException();
	}

	abstract String operationName();

	/**
	 * Returns true if the call does not wait for a response.
	 */
	boolean isAsync()
	{
		return false;
	}


	abstract int opnum();

	byte[] getRequestBytes()
	{
		return requestBytes;
	}

	byte[] getResponseBytes()
	{
		return responseBytes;
	}


	/**
	 * This is the core of all the Rpc classes.  It sends the serialized
	 * request in one or more RPC fragments and it
	 * receives the serialized response.
	 */
	void invoke(RpcClientConnection connection, Uuid ipid, long cookie, Uuid iid) throws IOException
	{
		// This check sits outside the try, so a connection that is not in use is not released
		// here.
		if (!connection.inUse)
			throw new RuntimeException(ErrorMessages.ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE);
		try
		{
		this.connection = connection;
		this.cookie = cookie;
		connection.bindInterface(iid);

		NdrOutputStream out = connection.newOutputStream();
		out.setPacketAlignment(true);

		// The two values differ by 16, the size of the IPID uuid written into each fragment when
		// one is given.
		int ipidOffset = ipid == null ? 24 : 40;
		out.writePointer(ipidOffset);
		writeBody(out);

		requestBytes = out.toByteArray();

		Vector responses = new Vector();
		int maxFragLength = connection.getMaxFragmentLength();
		boolean first = true;
		int fragmentOffset = headerSize + (ipid == null ? 0 : 16);
		// 8 for the auth trailer, 16 for the auth token data.
		int authPart = connection.getAuth() instanceof NullAuth ? 0 : 24;

		// This is the number of request bytes each fragment can carry. Example: a fragmentOffset
		// of 24, auth on (24) and a maximum of 5840 give 5792. Because 24 + 5792 = 5816 is 8 past
		// a multiple of 16, the slice drops to 5784 and the trailer starts at 5808.
		int fragmentSlice = maxFragLength - fragmentOffset - authPart;

		if (authPart != 0)
		{
			// Round the fragment length down so the auth trailer stays aligned
			int requiredPadding = alignment - ((fragmentOffset + fragmentSlice) % alignment);
			if (requiredPadding == alignment)
				requiredPadding = 0;

			fragmentSlice = fragmentSlice - requiredPadding;
		}

		// Every fragment shares one call id, and that id is the key used to wait for or discard
		// the reply.
		Long callSeq = new Long(connection.nextCallId());
		Log.log(Log.LEVEL_WARN, decodeString("") + operationName() + decodeString("")+ callSeq + decodeString("") + ipid);

		for (int offset = 0; offset < requestBytes.length; )
		{
			int remaining = requestBytes.length - offset;

			int thisFragmentSlice = remaining > fragmentSlice ? fragmentSlice : remaining;

			// Actual fragment length includes alignment padding and authTrailer (if required)
			int actualFragmentLength = thisFragmentSlice + fragmentOffset + authPart;

			if (authPart != 0)
			{
				int requiredPadding = alignment - ((fragmentOffset + thisFragmentSlice) % alignment);
				if (requiredPadding == alignment)
					requiredPadding = 0;

				actualFragmentLength = actualFragmentLength + requiredPadding;
			}

			// A request that fits in one slice gives a single fragment flagged both first and
			// last; only multi-fragment sends are logged per fragment.
			boolean last = remaining <= fragmentSlice;

			if (!(first && last))
			{
				if (first)
				{
					Log.log(Log.LEVEL_DEBUG, 	decodeString("") + operationName() + decodeString("") + callSeq
					);
				}
				else if (last)
				{
					Log.log(Log.LEVEL_DEBUG, 	decodeString("") + operationName() + decodeString("") + callSeq
					);
				}
				else
				{
					Log.log(Log.LEVEL_DEBUG, 	decodeString("") + operationName() + decodeString("") + callSeq
					);
				}
			}

			IRpcCommonHeader rpcHeader = (IRpcCommonHeader) InternalInstanciator.getObj(this);
			// The first, last and IPID-present flags are ORed into the fragment header.
			int outFlags = (first ? rpcHeader.getValue(24) : 0)
			 	   	     | (last ? rpcHeader.getValue(25) : 0)
			 	   	     | (ipid != null ? rpcHeader.getValue(27) : 0);

			first = false;

			RpcFragmentHeader header = new RpcFragmentHeader
								(rpcHeader.getValue(0),
								 outFlags,
								 callSeq.longValue(),
								 actualFragmentLength,
								 connection.getAuth() instanceof NullAuth ? 0 : 16);


			out = connection.newOutputStream();
			header.write(out);

			// Fake the alloc_hint as the whole buffer length
			out.writeLong(requestBytes.length, decodeString(""), decodeString(""));
			out.writeShort(connection.getContextId(iid), decodeString(""), decodeString("")); // p_cont_id
			out.writeShort(opnum(), decodeString(""), decodeString("")); // opnum
			if (ipid != null)
				out.writeUuid(ipid, decodeString(""));
			out.writeBytes(requestBytes, offset, thisFragmentSlice, null);
			offset += thisFragmentSlice;

			out.setPacketAlignment(true);
			// This will add the authTrailer to the end of the packet
			writeAuthTrailer(connection, out);

			connection.send(out.toByteArray());
			out.trace(out.toByteArray());
		}

			// Async calls never read a reply; the connection is told to drop it under the call id.
			if (isAsync())
				connection.discardResponse(callSeq);
			else
			{
				Vector vector = connection.waitForResponse(callSeq);
				// Only the first fragment's header is checked; later fragments contribute only
				// their stub bytes.
				byte[] packet = (byte[])vector.firstElement();
				NdrInputReader in = connection.createInputReader(packet);
				boolean useClientAlignment = in.isPacketAligned();

				RpcFragmentHeader responseHeader = new RpcFragmentHeader(in);
				IRpcCommonHeader	rpcHeader	=	(IRpcCommonHeader) InternalInstanciator.getObj(this);
				if (responseHeader.getPacketType() != rpcHeader.getValue(1))
				{
					// A fault packet becomes an AutomationException carrying the fault's ref id;
					// any other unexpected packet type becomes a RuntimeException.
					if (responseHeader.getPacketType() == rpcHeader.getValue(2))
					{
						RemoteRefException fault = new RemoteRefException(in);
						out.trace(packet);
						Object[] args =
						{
							java.lang.Long.toString(fault.getRefId()),
							operationName(),
							callSeq.toString()
						};
						Log.info(ErrorMessages.translate(ErrorMessages.RPC_FAULT_RECEIVED, args));
						throw new AutomationException(fault.getRefId(), ErrorMessages.INVOKE);
					}
					else
					{
						Object[]  args =
						{
							operationName(), callSeq.toString(), Integer.toString(responseHeader.getPacketType())
						};
						Log.info(ErrorMessages.translate(ErrorMessages.RPC_PROTOCOL_ERROR, args));
						throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_RESPONSE_BUT_GOT, Integer.toString(responseHeader.getPacketType())));
					}
				}

				Log.log(Log.LEVEL_WARN, decodeString("") + operationName() + decodeString("") + callSeq
				);

			    int stubLength = (int)in.readLong(decodeString(""), decodeString("")); // stub_data length
			    in.readShort(decodeString(""), decodeString("")); // p_cont_id
			    in.readByte(decodeString(""), decodeString("")); // cancel_count
			    in.readByte(decodeString(""), decodeString("")); // reserved

				// Fragment header plus any auth trailer, excluded from the stub data
				int trailerLength = responseHeader.getAuthLength();
				if (trailerLength != 0)
					trailerLength += 8;
				// Each fragment's stub data is its length minus the 24-byte prefix and any auth
				// trailer. Example: an auth length of 16 gives 16 + 8 + 24 = 48, so a 200-byte
				// fragment yields 152 bytes copied from offset 24; without auth it yields 176.
				trailerLength += 24;
				int receivedLength = 0;
				for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
					receivedLength += ((byte[])enumeration.nextElement()).length;
				// The declared stub length is only a capacity hint, used when it lies between 0
				// and the total received.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(stubLength >= 0 && stubLength <= receivedLength ? stubLength : receivedLength);
				for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
				{
					packet = (byte[])enumeration.nextElement();
					baos.write(packet, 24, packet.length - trailerLength);
				}

				responseBytes = baos.toByteArray();

				out.trace(responseBytes);

				// The reader keeps the first packet's alignment mode, so readBody decodes with the
				// same rules.
				NdrInputReader stubReader = connection.createAlignedInputReader(responseBytes, useClientAlignment);

				// The full packet has been re-assembled at this point.
				stubReader.setPacketAlignment(true);

				readBody(stubReader);
			}
		}
		finally
		{
			// Ends the causality opened in writeHeader; this is skipped when there is no cookie or
			// no id was set.
			if (cookie != 0L && this.interfaceId != null)
				CausalityTracker.endCausality(cookie, operationName(), this.interfaceId);
			// Runs on success and failure alike, so the connection is returned once the call has
			// passed the in-use check.
			RpcClientConnection.release(connection);
		}
	}

	/**
	 * Serialize the request body.
	 */
	abstract void writeBody(NdrOutputStream out) throws IOException;

	/**
	 * Deserialize the response body.
	 */
	abstract void readBody(NdrInputReader in) throws IOException;
	
	/**
	 * XORs each character with a key chosen by its position modulo 5 and returns the resulting
	 * string.
	 */
	private static String decodeString(String a) {
		int offset = 5;
		char[] cc = a.toCharArray();
		int n = cc.length;
		for (int i = 0; i < n; i++) {
			int j = i;
			char c  = cc[j];
			int key;
			switch (i % offset) {
			case 0: key = 29; break;
			case 1: key = 112; break;	
			case 2: key = 108; break;	
			case 3: key = 116; break;	
			case 4: key = 108; break;	
			default: key = 108;
		}
		cc[j] = (char) (c ^ key);
	}
	return new String(cc);
	}
}

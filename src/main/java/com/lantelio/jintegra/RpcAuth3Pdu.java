/*
 * Writes the AUTH3 PDU that completes NTLM after the first bind, and parses an incoming one that
 * carries an NTLM authenticate message. write lays out a fragment header, 8 zero bytes and the
 * auth verifier header, then lets auth write its message, and records that message's length in
 * size. The caller then patches size in as the auth length. The parsing constructor keeps the LM
 * and NT responses and the domain, user and workstation names.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class RpcAuth3Pdu implements RpcPduPart
{
	AuthBase auth;
	int size;
	long authContextId;
	byte[] lmResponse;
	byte[] ntResponse;
	
	String userName;
	String domainName;
	String workstation;

	/**
	 * Valid only after write. Before that it is 0.
	 */
	int getSize() {
		return size;
	}

	RpcAuth3Pdu(AuthBase auth, long authContextId) {
		this.auth = auth;
		this.authContextId = authContextId;
	}

	/**
	 * Parsing constructor. The header argument is not read, and on success the three sections
	 * begun here are closed at the end.
	 */
	RpcAuth3Pdu(NdrInputReader in, RpcFragmentHeader header) throws IOException {
		in.begin(decode(""));
		byte[] pad = new byte[4];
		in.readFully(pad, decode(""));
		in.begin(decode(""));
		// The four verifier header bytes and the context id are read and discarded.
		in.readUnsignedByte(decode(""), decode(""));
		in.readUnsignedByte(decode(""), decode(""));
		in.readUnsignedByte(decode(""), decode(""));
		in.readUnsignedByte(decode(""), decode(""));
		in.readUnsignedInt(decode(""), decode(""));
		in.begin(decode(""));
		byte[] ntlmSignature = new byte[8];
		// The 8-byte signature is read but not compared.
		in.readFully(ntlmSignature, decode(""));
		long messageType;
		// Only message type 3 is parsed. Any other type is logged and returns early, leaving every
		// field null.
		if ((messageType = in.readUnsignedInt(decode(""), decode(""))) != 3) {
			Log.info(ErrorMessages.translate(ErrorMessages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, Long.toString(messageType)));

			return;
		}

		// Each buffer is a length, a max length and an offset. Only the lengths, plus the domain
		// offset below, are kept.
		int lmResponseSize = in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedInt(decode(""), decode(""));
		int ntResponseSize = in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedInt(decode(""), decode(""));
		int domainNameSize = in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedShort(decode(""), decode(""));
		long domainNameOffset = in.readUnsignedInt(decode(""), decode(""));
		int userNameSize = in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedInt(decode(""), decode(""));
		int workstationSize = in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedInt(decode(""), decode(""));
		// Signature 8 + type 4 + five buffers of 8 gives 52 (0x34). Strings starting there mean
		// the message has no session-key buffer and no flags.
		boolean oldAuthenticationPackage = domainNameOffset == 0x34L;
		if (oldAuthenticationPackage) {
			Log.log(Log.LEVEL_DEBUG, decode(""));
		}

		boolean isUnicode = true;
		long flags = 0L;
		int messageSize = 0;

		// The newer layout adds a session-key buffer and a flags word. Unicode is assumed unless
		// flag bit 0 is set.
		if (!oldAuthenticationPackage) {
			messageSize = in.readUnsignedShort(decode(""), decode(""));
			in.readUnsignedShort(decode(""), decode(""));
			in.readUnsignedInt(decode(""), decode(""));
			flags = in.readUnsignedInt(decode(""), decode(""));

			isUnicode = (flags & 1L) == 0L;
		}

		// this flag adds 8 more bytes before the strings
		if ((flags & 0x2000000L) != 0L) {
			in.readFixedString(8, decode(""));
		}
		// The strings are read in this fixed order and their offsets are ignored. Non-Unicode
		// sizes are halved for readChars, so 10 bytes gives 5.
		domainName = isUnicode ? in.readFixedString(domainNameSize, decode("")) : in.readChars(decode(""), domainNameSize / 2);
		userName = isUnicode ? in.readFixedString(userNameSize, decode("")) : in.readChars(decode(""), userNameSize / 2);
		workstation = isUnicode ? in.readFixedString(workstationSize, decode("")) : in.readChars(decode(""), workstationSize / 2);

		// The LM then NT responses must follow the strings directly, because offsets are not used
		// to seek.
		lmResponse = new byte[lmResponseSize];
		in.readFully(lmResponse, decode(""));
		ntResponse = new byte[ntResponseSize];
		in.readFully(ntResponse, decode(""));
		if (!oldAuthenticationPackage) {
			// The session-key bytes are read only to consume them.
			in.readFully(new byte[messageSize], decode(""));
		}
		in.end();
		in.end();
		in.end();
	}

	final void write(NdrOutputStream out) throws IOException {
		out.begin(decode(""));
		IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(this);
		// The type comes from slot 8 of the common header values. The fragment and auth lengths
		// stay zero here until RpcClientConnection.send patches them.
		RpcFragmentHeader header = new RpcFragmentHeader(constants.getValue(8), 0, 0L);
		header.write(out);
		out.writeBytesTraced(new byte[8], 0, 8, decode(""));
		out.begin(decode(""));
		out.writeByteAligned(RpcBindPdu.AUTH_TYPE, decode(""), decode(""));
		out.writeByteAligned(AuthBase.LEVEL_CONNECT, decode(""), decode(""));
		out.writeByteAligned(0x0, decode(""), decode(""));
		out.writeByteAligned(0x0, decode(""), decode(""));
		// The verifier header uses the NTLM auth type, connect level and the context id taken from
		// the bind ack.
		out.writeLongField(authContextId, decode(""), decode(""));
		// size spans only what writeAuthMessage emits, so the verifier header itself is not
		// counted.
		int pos = out.position();
		auth.writeAuthMessage(out);
		this.size = out.position() - pos;
		out.end();
		out.end();
	}

	// Undoes the XOR masking of constant strings.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 126;
				break;
			case 1:
				key = 70;
				break;
			case 2:
				key = 61;
				break;
			case 3:
				key = 121;
				break;
			default:
				key = 103;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}

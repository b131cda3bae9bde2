package com.lantelio.jintegra;

import java.io.IOException;

final class SessionPdu implements RpcPduPart
{
	AuthBase owner;
	int size;
	long sessionId;
	byte[] payload;
	byte[] digest;
	
	String userName;
	String domainName;
	String workstation;

	int getSize() {
		return size;
	}

	SessionPdu(AuthBase owner, long sessionId) {
		this.owner = owner;
		this.sessionId = sessionId;
	}

	SessionPdu(NdrInputReader in, RpcFragmentHeader header) throws IOException {
		in.readMarker(decode(""));
		byte[] signature = new byte[4];
		in.readFully(signature, decode(""));
		in.readMarker(decode(""));
		in.readUnsignedByte(decode(""), decode(""));
		in.readUnsignedByte(decode(""), decode(""));
		in.readUnsignedByte(decode(""), decode(""));
		in.readUnsignedByte(decode(""), decode(""));
		in.readUnsignedInt(decode(""), decode(""));
		in.readMarker(decode(""));
		byte[] connUuid = new byte[8];
		in.readFully(connUuid, decode(""));
		long sPDUType;
		if ((sPDUType = in.readUnsignedInt(decode(""), decode(""))) != 3) {
			Log.info(ErrorMessages.translate(ErrorMessages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, Long.toString(sPDUType)));

			return;
		}

		int payloadSize = in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedInt(decode(""), decode(""));
		int digestSize = in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedInt(decode(""), decode(""));
		int domainNameSize = in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedShort(decode(""), decode(""));
		long reserved6 = in.readUnsignedInt(decode(""), decode(""));
		int userNameSize = in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedInt(decode(""), decode(""));
		int workstationSize = in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedInt(decode(""), decode(""));
		boolean oldAuthenticationPackage = reserved6 == 0x34L;
		if (oldAuthenticationPackage) {
			Log.log(3, decode(""));
		}

		boolean isUnicode = true;
		long flags = 0L;
		int messageSize = 0;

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
		domainName = isUnicode ? in.readFixedString(domainNameSize, decode("")) : in.readChars(decode(""), domainNameSize / 2);
		userName = isUnicode ? in.readFixedString(userNameSize, decode("")) : in.readChars(decode(""), userNameSize / 2);
		workstation = isUnicode ? in.readFixedString(workstationSize, decode("")) : in.readChars(decode(""), workstationSize / 2);

		payload = new byte[payloadSize];
		in.readFully(payload, decode(""));
		digest = new byte[digestSize];
		in.readFully(digest, decode(""));
		if (!oldAuthenticationPackage) {
			in.readFully(new byte[messageSize], decode(""));
		}
		in.endRecord();
		in.endRecord();
		in.endRecord();
	}

	final void write(NdrOutputStream out) throws IOException {
		out.writeMarker(decode(""));
		IRpcCommonHeader req = (IRpcCommonHeader) com.lantelio.jintegra.InternalInstanciator.getObj(this);
		RpcFragmentHeader header = new RpcFragmentHeader(req.getValue(8), 0, 0L);
		header.write(out);
		out.writeBytesTraced(new byte[8], 0, 8, decode(""));
		out.writeMarker(decode(""));
		out.writeByteAligned(0xa, decode(""), decode(""));
		out.writeByteAligned(0x2, decode(""), decode(""));
		out.writeByteAligned(0x0, decode(""), decode(""));
		out.writeByteAligned(0x0, decode(""), decode(""));
		out.writeLongField(sessionId, decode(""), decode(""));
		int pos = out.position();
		owner.writeAuthMessage(out);
		this.size = out.position() - pos;
		out.endRecord();
		out.endRecord();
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

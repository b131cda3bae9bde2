package com.lantelio.jintegra;

import com.lantelio.spi.DES;
import com.lantelio.spi.Manager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class PureAuth extends AuthBase {

        private boolean unicode;
        private byte[] serverChallenge;
        private String targetName;
        String workstation;

        private AuthInfo authInfo;

        private static final long flagUnicode = 1L;
        private static final long flagOem = 2L;
        static final long ntlmVersion = 3L;
        static final long typeFlag = 1L;
        static final long typeFlagAlt = 2L;

        static final long flagRequestTarget = 4L;
        private static final long flagSign = 16L;
        private static final long flagSeal = 32L;
        private static final long flagDatagram = 64L;
        private static final long flagLmKey = 128L;
        private static final long flagNtlm = 256L;
        private static final long flagAnonymous = 512L;
        static final long flagAlwaysSign = 4096L;
        static final long flagTargetInfo = 8192L;
        private static final long flagVersion = 16384L;
        private static final long flagExtra = 32768L;
        static final long flagKeyExchange = 65536L;
        static final long flag128 = 33554432L;

        public byte[] ntResponseForChallenge(byte[] challenge) {
                byte[] hash = this.authInfo.getNtHash();
                if (hash == null) {
                        return new byte[0];
                }
                return computeResponse(challenge, hash);
        }

        byte[] lmResponseForChallenge(byte[] challenge) {
                byte[] hash = this.authInfo.getLmHash();
                if (hash == null) {
                        return new byte[0];
                }
                return computeResponse(challenge, hash);
        }

        void readChallenge(NdrInputReader stream) throws IOException {

                stream.begin(decodeString3(""));
                stream.readString(7, decodeString3(""));
                stream.align(4);
                stream.readUnsignedInt(decodeString3(""), decodeString3(""));
                int targetFieldLength = stream.readUnsignedShort(decodeString3(""), decodeString3(""));
                stream.readUnsignedShort(decodeString3(""), decodeString3(""));
                stream.readUnsignedInt(decodeString3(""), decodeString3(""));
                long flags = stream.readUnsignedInt(decodeString3(""), decodeString3(""));
                this.unicode = ((flags & 1L) == 0L);
                this.serverChallenge = new byte[8];
                stream.readBytes(this.serverChallenge, decodeString3(""));
                this.targetName = stream.readString(targetFieldLength, decodeString3(""));
                stream.end();
        }

        void writeAuthMessage(NdrOutputStream stream) throws IOException {
                byte[] ntHash = this.authInfo.getNtHash();
                byte[] lmHash = this.authInfo.getLmHash();

                byte[] emptyResponse = new byte[0];

                byte[] ntResponse = ntHash == null ? emptyResponse : computeResponse(this.serverChallenge, ntHash);
                byte[] lmResponse = lmHash == null ? emptyResponse : computeResponse(this.serverChallenge, lmHash);


                String userName = this.authInfo.getUserName();
                String domain = this.authInfo.getDomain();
                String workstation = AuthInfo.getWorkstation();


                stream.begin(decodeString3(""));
                int pos = 64;
                int domainOffset = pos;
                int domainLength = this.unicode ? domain.length() : domain.length() << 1;
                pos += domainLength;
                int userOffset = pos;
                pos += userName.length() << 1;
                int workstationOffset = pos;
                pos += workstation.length() << 1;
                int lmOffset = pos;
                pos += lmResponse.length;
                int ntOffset = pos;
                pos += ntResponse.length;
                int sessionOffset = pos;


                stream.writeAsciiString("NTLMSSP", decodeString3(""));
                stream.writeByte(0, decodeString3(""), decodeString3(""));
                stream.writeUnsignedInt(3L, decodeString3(""), decodeString3(""));


                stream.writeUnsignedShort(lmResponse.length, decodeString3(""), decodeString3(""));
                stream.writeUnsignedShort(lmResponse.length, decodeString3(""), decodeString3(""));
                stream.writeUnsignedInt(lmOffset, decodeString3(""), decodeString3(""));


                stream.writeUnsignedShort(ntResponse.length, decodeString3(""), decodeString3(""));
                stream.writeUnsignedShort(ntResponse.length, decodeString3(""), decodeString3(""));
                stream.writeUnsignedInt(ntOffset, decodeString3(""), decodeString3(""));


                stream.writeUnsignedShort(domainLength, decodeString3(""), decodeString3(""));
                stream.writeUnsignedShort(domainLength, decodeString3(""), decodeString3(""));
                stream.writeUnsignedInt(domainOffset, decodeString3(""), decodeString3(""));


                stream.writeUnsignedShort(userName.length() << 1, decodeString3(""), decodeString3(""));
                stream.writeUnsignedShort(userName.length() << 1, decodeString3(""), decodeString3(""));
                stream.writeUnsignedInt(userOffset, decodeString3(""), decodeString3(""));


                stream.writeUnsignedShort(workstation.length() << 1, decodeString3(""), decodeString3(""));
                stream.writeUnsignedShort(workstation.length() << 1, decodeString3(""), decodeString3(""));
                stream.writeUnsignedInt(workstationOffset, decodeString3(""), decodeString3(""));


                stream.writeUnsignedShort(0, decodeString3(""), decodeString3(""));
                stream.writeUnsignedShort(0, decodeString3(""), decodeString3(""));
                stream.writeUnsignedInt(sessionOffset, decodeString3(""), decodeString3(""));


                long flags = 0x8200L;
                if (this.unicode) {
                        flags = flags | 2L;
                } else {
                        flags = flags | 1L;
                }
                stream.writeUnsignedInt(flags, decodeString3(""), decodeString3(""));


                if (this.unicode) {
                        stream.writeAsciiString(domain, decodeString3(""));
                        if (Dispatch.controlFlag) {
                            stream.writeUnicodeString(domain, decodeString3(""));

                        }
                } else {
                        stream.writeUnicodeString(domain, decodeString3(""));
                }
                stream.writeUnicodeString(userName, decodeString3(""));
                stream.writeUnicodeString(workstation, decodeString3(""));

                stream.writeBytes(lmResponse, 0, lmResponse.length, decodeString3(""));
                stream.writeBytes(ntResponse, 0, ntResponse.length, decodeString3(""));

                stream.end();
        }

        private byte[] computeResponse(byte[] challenge, byte[] space) {
                byte[] buffer = new byte[21];
                System.arraycopy(space, 0, buffer, 0, space.length);
                byte[] block1 = desEncryptBlock(challenge, buffer, 0);
                byte[] block2 = desEncryptBlock(challenge, buffer, 7);
                byte[] block3 = desEncryptBlock(challenge, buffer, 14);

                byte[] result = new byte[24];
                System.arraycopy(block1, 0, result, 0, block1.length);
                System.arraycopy(block2, 0, result, 8, block1.length);
                System.arraycopy(block3, 0, result, 16, block1.length);
                return result;
        }

        static byte[] desEncryptBlock(byte[] data, byte[] key, int offset) {
                boolean flag = Dispatch.controlFlag;

                int[] workspace = new int[32];
                byte[] buffer = new byte[8];
                byte[] encrypted = new byte[8];
                int[] binaryKey = new int[7];
                ByteArrayInputStream stream = new ByteArrayInputStream(key, offset, 7);
                for (int i = 0; i < 7; i++) {
                        binaryKey[i] = stream.read();
                }
                while (true) {
                        // spread the 56 key bits over 8 bytes of 7 bits each
                        encrypted[0] = (byte) (binaryKey[0] >> 1);
                        encrypted[1] = (byte) ((binaryKey[0] & 0x1) << 6 & 0xFF | binaryKey[1] >> 2);
                        encrypted[2] = (byte) ((binaryKey[1] & 0x3) << 5 & 0xFF | binaryKey[2] >> 3);
                        encrypted[3] = (byte) ((binaryKey[2] & 0x7) << 4 & 0xFF | binaryKey[3] >> 4);
                        encrypted[4] = (byte) ((binaryKey[3] & 0xF) << 3 & 0xFF | binaryKey[4] >> 5);
                        encrypted[5] = (byte) ((binaryKey[4] & 0x1F) << 2 & 0xFF | binaryKey[5] >> 6);
                        encrypted[6] = (byte) ((binaryKey[5] & 0x3F) << 1 & 0xFF | binaryKey[6] >> 7);
                        encrypted[7] = (byte) (binaryKey[6] & 0x7F);

                        if (!flag) {
                            for (int i = 0; i < 8; i++) {
                                encrypted[i] = (byte) (encrypted[i] << 1);
                            }

                            DES des = (DES) Manager.get(DES.class, DESImpl.class);

                            if (des == null) {
                                throw new RuntimeException(ErrorMessages.NO_SPI_DES);
                            }

                            des.setKey(encrypted, workspace);
                            des.ecbEncrypt(data, buffer, workspace);
                            return buffer;
                        }
                }
        }

        void release() {
        }

        public String toString() {
                return String.valueOf(this.authInfo) + "";
        }

        public boolean equals(Object obj) {
                if (!(obj instanceof PureAuth)) {
                        return false;
                }
                PureAuth other = (PureAuth) obj;
                if ((other.authInfo == null) && (this.authInfo == null)) {
                        return true;
                }
                return this.authInfo.equals(other.authInfo);
        }

        public int hashCode() {
                return this.authInfo.hashCode();
        }

        AuthInfo getAuthInfo() {
                return this.authInfo;
        }

        public PureAuth(AuthInfo authInfo_) {
                this.authInfo = authInfo_;
        }

        void writeNegotiateMessage(NdrOutputStream stream) throws IOException {
                stream.begin(decodeString3(""));

                String string = this.authInfo.getUserName();
                String workstation = AuthInfo.getWorkstation();

                stream.writeAsciiString("NTLMSSP", decodeString3(""));
                stream.writeByte(0, decodeString3(""), decodeString3(""));
                stream.writeUnsignedInt(1L, decodeString3(""), decodeString3(""));


                stream.writeUnsignedInt(45571L, decodeString3(""), decodeString3(""));



                stream.writeUnsignedShort(string.length(), decodeString3(""), decodeString3(""));
                stream.writeUnsignedShort(string.length(), decodeString3(""), decodeString3(""));
                stream.writeUnsignedInt(32 + workstation.length(), decodeString3(""), decodeString3(""));


                stream.writeUnsignedShort(workstation.length(), decodeString3(""), decodeString3(""));
                stream.writeUnsignedShort(workstation.length(), decodeString3(""), decodeString3(""));
                stream.writeUnsignedInt(32L, decodeString3(""), decodeString3(""));

                stream.writeAsciiString(workstation, decodeString3(""));
                stream.writeAsciiString(string, decodeString3(""));

                stream.end();
        }

        int getFlags() {
                return this.authInfo.getFlags();
        }

        private static String decodeString3(String str){
            char[] data = str.toCharArray();
            int length = data.length;
            for (int i = 0; i < length; i++) {
              int index = i;
              char ch1 = data[index];
              char ch2;
              switch (i % 5) {
                  case 0:
                      ch2 = 73;
                      break;
                  case 1:
                      ch2 = 19;
                      break;
                  case 2:
                      ch2 = 5;
                      break;
                  case 3:
                      ch2 = 28;
                      break;
                  default:
                      ch2 = 61;
                      break;
              }
              data[index] = (char) (ch1 ^ ch2);
            }
            return new String(data);
        }

}

package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * The credentials that a client authenticates with: domain, user and
 * password, kept as the NT and LM hashes of the password.
 */
public class AuthInfo {

    private static final ThreadLocal callerCredentials = new ThreadLocal();

    private final String domain;
    private final String userName;
    private final byte[] ntHash;
    private final byte[] lmHash;

    public AuthInfo(String domain, String userName, String password) {
        this.domain = domain;
        this.userName = userName;
        this.ntHash = ntHashOf(password);
        this.lmHash = lmHashOf(password);
    }

    String getDomain() {
        return domain;
    }

    String getUserName() {
        return userName;
    }

    byte[] getNtHash() {
        return ntHash;
    }

    byte[] getLmHash() {
        return lmHash;
    }

    /** NTLM negotiate flags beyond the defaults: none. */
    int getFlags() {
        return 0;
    }

    /** MD4 of the UTF-16LE password. */
    static byte[] ntHashOf(String password) {
        try {
            byte[] unicode = password.getBytes("UTF-16LE");
            MD4Digest md4 = new MD4Digest();
            md4.update(unicode, 0, unicode.length);
            byte[] hash = new byte[16];
            md4.doFinal(hash, 0);
            return hash;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** The upper-case password, null-padded to 14 bytes, keys DES twice over the constant that NTLM fixes. */
    static byte[] lmHashOf(String password) {
        byte[] pwd = new byte[14];
        byte[] upper = password.toUpperCase(Locale.ROOT).getBytes();
        System.arraycopy(upper, 0, pwd, 0, Math.min(14, upper.length));
        byte[] magic = {0x4b, 0x47, 0x53, 0x21, 0x40, 0x23, 0x24, 0x25};
        byte[] hash = new byte[16];
        try {
            for (int half = 0; half < 2; half++) {
                Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
                des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey(pwd, half * 7), "DES"));
                System.arraycopy(des.doFinal(magic), 0, hash, half * 8, 8);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
        return hash;
    }

    /** Spreads 7 bytes over the 8 of a DES key, seven bits each. */
    static byte[] desKey(byte[] b, int off) {
        byte[] key = new byte[8];
        key[0] = b[off];
        key[1] = (byte) (b[off] << 7 | (b[off + 1] & 0xff) >>> 1);
        key[2] = (byte) (b[off + 1] << 6 | (b[off + 2] & 0xff) >>> 2);
        key[3] = (byte) (b[off + 2] << 5 | (b[off + 3] & 0xff) >>> 3);
        key[4] = (byte) (b[off + 3] << 4 | (b[off + 4] & 0xff) >>> 4);
        key[5] = (byte) (b[off + 4] << 3 | (b[off + 5] & 0xff) >>> 5);
        key[6] = (byte) (b[off + 5] << 2 | (b[off + 6] & 0xff) >>> 6);
        key[7] = (byte) (b[off + 6] << 1);
        return key;
    }

    static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    /** The name that NTLM sends for this machine: the host name before its first dot. */
    static String getWorkstation() {
        String host = getLocalHostName();
        int dot = host.indexOf('.');
        return (dot == -1 ? host : host.substring(0, dot)).toUpperCase(Locale.ROOT);
    }

    /** The caller of the incoming call that this thread runs. */
    static void setCallerCredentials(CallerCredentials credentials) {
        callerCredentials.set(credentials);
    }

    public boolean equals(Object o) {
        if (!(o instanceof AuthInfo)) {
            return false;
        }
        AuthInfo other = (AuthInfo) o;
        return String.valueOf(domain).equals(String.valueOf(other.domain))
            && String.valueOf(userName).equals(String.valueOf(other.userName))
            && java.util.Arrays.equals(ntHash, other.ntHash);
    }

    public int hashCode() {
        return String.valueOf(domain).hashCode() ^ String.valueOf(userName).hashCode();
    }

    public String toString() {
        return domain + "\\" + userName;
    }
}

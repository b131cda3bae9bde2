package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Locale;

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
        System.arraycopy(PureAuth.desEncryptBlock(magic, pwd, 0), 0, hash, 0, 8);
        System.arraycopy(PureAuth.desEncryptBlock(magic, pwd, 7), 0, hash, 8, 8);
        return hash;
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

    /** Who made the incoming call that this thread runs: null outside a call, or when the caller gave no credentials. */
    public static CallerCredentials getCallerCredentials() {
        return (CallerCredentials) callerCredentials.get();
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

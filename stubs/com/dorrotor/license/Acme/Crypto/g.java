/*
 * Stand-in for the small crypto library's hash base, which no registry serves.
 * It hands on to the JDK's message digests.
 */
package com.dorrotor.license.Acme.Crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class g {

    private final MessageDigest digest;
    private byte[] result;

    protected g(String algorithm) {
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Adds len bytes of data at off. */
    public void d(byte[] data, int off, int len) {
        digest.update(data, off, len);
        result = null;
    }

    /** Adds the text's characters, as UTF-8. */
    public void d(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        d(data, 0, data.length);
    }

    /** The hash of what was added. */
    public byte[] d() {
        if (result == null) {
            result = digest.digest();
        }
        return result;
    }

    /** The hash as hex text. */
    public String toString() {
        return a.c(d());
    }
}

/*
 * Stand-in for the small crypto library's stream cipher, which no registry
 * serves. It hands on to the JDK's RC4, keyed by the bytes of a text.
 */
package com.dorrotor.license.Acme.Crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class f {

    private final SecretKeySpec key;

    public f(String key) {
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "ARCFOUR");
    }

    /** Enciphers len bytes of in at inOff into out at outOff. */
    public void c(byte[] in, int inOff, byte[] out, int outOff, int len) {
        run(Cipher.ENCRYPT_MODE, in, inOff, out, outOff, len);
    }

    /** Deciphers len bytes of in at inOff into out at outOff. */
    public void d(byte[] in, int inOff, byte[] out, int outOff, int len) {
        run(Cipher.DECRYPT_MODE, in, inOff, out, outOff, len);
    }

    private void run(int mode, byte[] in, int inOff, byte[] out, int outOff, int len) {
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(mode, key);
            cipher.doFinal(in, inOff, len, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }
}

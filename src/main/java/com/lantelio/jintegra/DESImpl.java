/*
 * Encrypts single 8-byte blocks with DES in ECB mode, without padding, under the key that setKey
 * stored.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.DES;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The default {@link DES}: the JDK's DES in ECB mode, one 8-byte block at a time.
 */
public class DESImpl implements DES {

    private byte[] key;

    public void setKey(byte[] key, int[] workspace) {
        // The key is cloned, so later changes to the caller's array leave the stored key as it
        // was.
        this.key = (byte[]) key.clone();
    }

    public void ecbEncrypt(byte[] in, byte[] out, int[] workspace) {
        try {
            // Each call builds a new Cipher from the stored key, so setKey must come first. Only
            // in[0..8) is encrypted, into out[0..8).
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            des.doFinal(in, 0, 8, out, 0);
        } catch (GeneralSecurityException e) {
            // Security exceptions become an unchecked IllegalStateException, so the DES method
            // does not need to declare them.
            throw new IllegalStateException(e.toString());
        }
    }
}

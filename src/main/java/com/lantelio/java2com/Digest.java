package com.lantelio.java2com;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The 16-byte MD5 hash that the licence code is checked against.
 */
class Digest {

    private MessageDigest md5;

    void init() {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    void update(byte[] data, int length) {
        md5.update(data, 0, length);
    }

    byte[] finish() {
        return md5.digest();
    }
}

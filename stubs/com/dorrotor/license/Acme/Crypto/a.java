/*
 * Stand-in for the small crypto library's byte and text conversions, which no
 * registry serves: bytes as hex text, and back.
 */
package com.dorrotor.license.Acme.Crypto;

import java.nio.charset.StandardCharsets;

public final class a {

    private a() {
    }

    /** Bytes as lower-case hex text. */
    public static String c(byte[] bytes) {
        StringBuffer text = new StringBuffer(bytes.length * 2);
        for (int k = 0; k < bytes.length; k++) {
            text.append(Character.forDigit((bytes[k] >> 4) & 0xf, 16));
            text.append(Character.forDigit(bytes[k] & 0xf, 16));
        }
        return text.toString();
    }

    /** The characters of text, one byte each. */
    public static byte[] b(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Hex digits, as bytes, back to the bytes they stand for. */
    public static byte[] a(byte[] hex) {
        byte[] bytes = new byte[hex.length / 2];
        for (int k = 0; k < bytes.length; k++) {
            bytes[k] = (byte) (Character.digit(hex[2 * k], 16) << 4 | Character.digit(hex[2 * k + 1], 16));
        }
        return bytes;
    }
}

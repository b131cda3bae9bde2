package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.a;
import com.dorrotor.license.Acme.Crypto.f;

/**
 * Decrypts the licence's fields: hex text, enciphered with a key made
 * from the licensee's name.
 */
class JintegraCrypto {

    private final String key;

    JintegraCrypto(String key) {
        this.key = key;
    }

    String decrypt(String text) {
        byte[] in = a.a(a.b(text));
        byte[] out = new byte[in.length];
        new f(key).d(in, 0, out, 0, in.length);
        return new String(out);
    }
}

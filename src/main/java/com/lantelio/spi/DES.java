/*
 * Key setup and block encryption, each given the caller's int workspace array.
 */
package com.lantelio.spi;

/** DES in ECB mode, as NTLM's LM and NT responses use it. */
public interface DES {

    void setKey(byte[] key, int[] workspace);

    void ecbEncrypt(byte[] in, byte[] out, int[] workspace);
}

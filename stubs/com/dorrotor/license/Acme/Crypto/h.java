/*
 * Stand-in for the small crypto library's text hash, which no registry serves:
 * SHA-1 from the JDK.
 */
package com.dorrotor.license.Acme.Crypto;

public class h extends g {

    public h() {
        super("SHA-1");
    }
}

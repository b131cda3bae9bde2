/*
 * Stand-in for the small crypto library's checksum hash, which no registry
 * serves: SHA-1 from the JDK.
 */
package com.dorrotor.license.Acme.Crypto;

public class i extends g {

    public i() {
        super("SHA-1");
    }
}

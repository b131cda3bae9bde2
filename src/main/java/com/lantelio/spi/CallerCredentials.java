/*
 * Gives, for a call received, the caller's user and domain and whether the caller was
 * authenticated.
 */
package com.lantelio.spi;

/** The identity of the caller of an incoming call. */
public interface CallerCredentials {

    String getCallerUser();

    String getCallerDomain();

    boolean isCallerAuthenticated();
}

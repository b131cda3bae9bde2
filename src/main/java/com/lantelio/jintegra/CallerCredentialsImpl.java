package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

/**
 * The user and domain that a client's NTLM messages named, and whether
 * its response proved them.
 */
final class CallerCredentialsImpl implements CallerCredentials {

    private final String user;
    private final String domain;
    private final boolean authenticated;

    CallerCredentialsImpl(String user, String domain, boolean authenticated) {
        this.user = user;
        this.domain = domain;
        this.authenticated = authenticated;
    }

    public String getCallerUser() {
        return user;
    }

    public String getCallerDomain() {
        return domain;
    }

    public boolean isCallerAuthenticated() {
        return authenticated;
    }
}

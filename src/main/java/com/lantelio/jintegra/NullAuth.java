/*
 * Reports no authentication level and writes or reads nothing at any step of the auth handshake.
 */
package com.lantelio.jintegra;

/**
 * No authentication: the connection carries no auth verifier.
 */
class NullAuth extends AuthBase {

    int getLevel() {
        return LEVEL_NONE;
    }

    void writeNegotiateMessage(NdrOutputStream stream) {
    }

    void readChallenge(NdrInputReader stream) {
    }

    void writeAuthMessage(NdrOutputStream stream) {
    }

    /**
     * All NullAuth instances are equal, so the constant hash keeps equals and hashCode consistent.
     */
    public boolean equals(Object other) {
        return other instanceof NullAuth;
    }

    public int hashCode() {
        return 0;
    }
}

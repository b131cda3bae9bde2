package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The authentication of a client connection: none, or NTLM.
 */
abstract class AuthBase {

    /** RPC_C_AUTHN_LEVEL_NONE and RPC_C_AUTHN_LEVEL_CONNECT. */
    static final int LEVEL_NONE = 1;
    static final int LEVEL_CONNECT = 2;

    private static final ThreadLocal current = new ThreadLocal();

    static AuthBase create(AuthInfo authInfo) {
        return authInfo == null ? (AuthBase) new NullAuth() : new PureAuth(authInfo);
    }

    /** The authentication of the calls that this thread makes now, if any. */
    static AuthBase getCurrent() {
        return (AuthBase) current.get();
    }

    static void setCurrent(AuthBase auth) {
        current.set(auth);
    }

    int getLevel() {
        return LEVEL_CONNECT;
    }

    /** The NEGOTIATE message of the bind. */
    abstract void writeNegotiateMessage(NdrOutputStream stream) throws IOException;

    /** The CHALLENGE message of the bind_ack. */
    abstract void readChallenge(NdrInputReader stream) throws IOException;

    /** The AUTHENTICATE message of the auth3. */
    abstract void writeAuthMessage(NdrOutputStream stream) throws IOException;
}

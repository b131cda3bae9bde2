/*
 * Lets a client call Next on a remote IEnumConnections: it sends an EnumConnectionsNextRequest
 * through the enumerator's reference with the stored credentials.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Vector;

/**
 * The client's side of a remote IEnumConnections: the reference to the
 * enumerator and the credentials to call it with.
 */
class EnumConnections {

    final StdObjRef enumerator;
    final AuthInfo credentials;

    EnumConnections(StdObjRef enumerator, AuthInfo credentials) {
        this.enumerator = enumerator;
        this.credentials = credentials;
    }

    /** IEnumConnections::Next: the cookies of up to count more subscriptions. */
    Vector next(int count) throws IOException {
        EnumConnectionsNextRequest next = new EnumConnectionsNextRequest(count);
        enumerator.invoke(next, Constants.IID_IENUM_CONNECTIONS, credentials);
        // Only the cookies are returned; the references read along with them stay in the request.
        return next.cookies;
    }
}

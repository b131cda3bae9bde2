package com.lantelio.jintegra;

/**
 * The client's side of a remote IEnumConnections: the reference to the
 * enumerator and the credentials to call it with.
 */
class EnumConnectionPoints {

    final StdObjRef enumerator;
    final AuthInfo credentials;

    EnumConnectionPoints(StdObjRef enumerator, AuthInfo credentials) {
        this.enumerator = enumerator;
        this.credentials = credentials;
    }
}

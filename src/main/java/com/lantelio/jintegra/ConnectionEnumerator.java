/*
 * Serves IEnumConnections calls by passing them to a DispatchRegistry, which it shares with the
 * connection point and which keys each enumerator's state by its IPID.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Serves IEnumConnections over the subscriptions of a connection point:
 * each enumerator, by its IPID, walks the subscriptions once.
 */
final class ConnectionEnumerator {

    private final DispatchRegistry registry;

    ConnectionEnumerator(DispatchRegistry registry) {
        this.registry = registry;
    }

    /** Fills the next cookies and references; answers how many it filled. */
    int next(Uuid enumeratorId, long[] cookies, StdObjRef[] refs) throws IOException {
        return registry.collectRefs(enumeratorId, cookies, refs);
    }

    /** How many subscriptions there are: no Next hands out more. */
    int size() {
        // Reads the size of the registry's dispatchByRef table directly.
        return registry.dispatchByRef.size();
    }

    /**
     * Drops the enumerator's state from the registry once the client releases its IPID.
     */
    void releaseIpid(Uuid enumeratorId) {
        registry.dropEnumerator(enumeratorId);
    }
}

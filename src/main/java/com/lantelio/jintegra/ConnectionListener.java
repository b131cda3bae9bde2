/*
 * Reports each client connection that opens or closes to application code, which can veto new
 * connections.
 */
package com.lantelio.jintegra;

import java.net.InetAddress;

/**
 * Told of each client connection that opens or closes; may refuse a new one.
 */
interface ConnectionListener {

    /** Answers false to refuse the connection. */
    boolean newConnection(InetAddress address, String domain, String user, boolean authenticated);

    void connectionClosed(InetAddress address);
}

/*
 * init takes a port, and a ConnectionHandler is registered for incoming connections. The local
 * host names and port can be read. openConnection takes a host, port, local port, timeout in
 * seconds and a PDUFeedable, and returns an OutputStream.
 */
package com.lantelio.spi;

import java.io.IOException;
import java.io.OutputStream;

/** Listens for, and opens, the connections that carry PDUs. */
public interface PDUManager {

    void init(int port);

    void registerConnectionHandler(ConnectionHandler handler);

    String[] getLocalHostNames();

    int getLocalPort();

    OutputStream openConnection(String hostname, int port, int localPort, int timeoutSeconds, PDUFeedable feedable) throws IOException;
}

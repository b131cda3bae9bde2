/*
 * Given the stream for outgoing PDUs and the client's address and port, it returns the PDUFeedable
 * that receives that connection's PDUs.
 */
package com.lantelio.spi;

import java.io.OutputStream;
import java.net.InetAddress;

/** Creates the handler of each new incoming connection. */
public interface ConnectionHandler {

    PDUFeedable newConnection(OutputStream pduSink, InetAddress clientAddress, int clientPort);
}

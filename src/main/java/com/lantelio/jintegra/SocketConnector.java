/*
 * Opens an outgoing TCP socket as a privileged action, optionally bound to a given local port. It
 * applies the read timeout and no-delay setting, then hands the socket and the feedable to a
 * PDUManagerImpl run on a new daemon thread. It returns the socket's output stream so the caller
 * can write to the peer.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.PDUFeedable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

class SocketConnector implements PrivilegedExceptionAction {

    private final PDUFeedable feedable;
    private final int localPort;
    private final String remoteHost;
    private final int remotePort;
    private final int timeout;
    private final PDUManagerImpl owner;

    SocketConnector(PDUManagerImpl owner, int localPort, String remoteHost, int remotePort, int timeout, PDUFeedable feedable) {
        this.owner = owner;
        this.localPort = localPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.timeout = timeout;
        this.feedable = feedable;
    }

    /**
     * A localPort of -1 lets the system pick the local port; any other value binds to the local
     * host address at that port. The timeout is in seconds: 30 becomes 30000 ms, and 0 means reads
     * never time out.
     */
    public Object run() throws IOException {
        Socket serverSocket;

        if (localPort == -1) {
            serverSocket = new Socket(remoteHost, remotePort);
        } else {
            serverSocket = new Socket(remoteHost, remotePort, InetAddress.getLocalHost(), localPort);
        }

        serverSocket.setSoTimeout(timeout * 1000);

        serverSocket.setTcpNoDelay(PDUManagerImpl.getTcpNoDelay());

        // When configured, the reader thread joins the main thread group. If that is refused with
        // a SecurityException, the refusal is logged and the thread is created in the default
        // group. The thread is a daemon either way, so it does not keep the JVM running.
        if (RuntimeSettings.useMainThreadGroup()) {

            try {
                Thread thread = new Thread(ExecutorWorker.getMainThreadGroup(),
                        new PDUManagerImpl(feedable, serverSocket), decryptString(""));

                thread.setDaemon(true);

                thread.start();
            } catch (SecurityException e) {

                Log.log(Log.LEVEL_DEBUG, decryptString("")
                    + e.getMessage());

                Thread thread = new Thread(new PDUManagerImpl(feedable, serverSocket),
                        decryptString(""));

                thread.setDaemon(true);

                thread.start();
            }

        } else {

            Thread thread = new Thread(new PDUManagerImpl(feedable, serverSocket), decryptString(""));

            thread.setDaemon(true);

            thread.start();
        }

        return serverSocket.getOutputStream();
    }

    /**
     * Same XOR scheme as the connection handler, but with different constants.
     */
    private static String decryptString(String str) {
        char[] chars = str.toCharArray();

        for (int i = 0, len1 = chars.length; i < len1; ++i) {
            chars[i % len1] ^= (char) (i % 5 != 0 ? ((i % 5 != 1 ? ((i % 5 != 2 ? ((i % 5 != 3 ? (99) : (64))) : (32))) : (44))) : (85));
        }

        return new String(chars);
    }
}

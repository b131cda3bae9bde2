/*
 * Holds the process-wide endpoint data used for incoming connections. initialize gets the PDU
 * manager, starts it with the run mode, copies its local host names and port into the static
 * fields, registers a new ConnectionRegistry as its connection handler, builds one binding string
 * per host and then calls SpiStarter.start. newConnection later passes the shared hosts and port
 * to a new ConnectionPduHandler. The setters overwrite the same static fields, so later
 * connections see the new values while the bindings built by initialize keep the old ones.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.OutputStream;
import java.net.InetAddress;

/*
 * Registers with the PDU manager and creates a handler for each
 * new incoming connection.
 */
class ConnectionRegistry implements ConnectionHandler
{
	/** Server bindings for local endpoints. */
	private static String[] stringBindings;

	/** Server hostnames. */
	private static String[] localHosts;
	/** Server port. */
	private static int localPort;

	/**
	 * Set before any setup step, so a failed first call (for example, a null manager) still leaves
	 * it true and any later initialize call does nothing.
	 */
	static boolean initialized = false;

	public static void setLocalHosts(String[] localHosts) {
		ConnectionRegistry.localHosts = localHosts;
	}

	public static void setLocalPort(int localPort) {
		ConnectionRegistry.localPort = localPort;
	}

	public static String[] getLocalHosts() {
		return localHosts;
	}

	public static int getLocalPort() {
		return localPort;
	}

	/**
	 * Returns the shared array itself, which stays null until initialize has run.
	 */
	public static String[] getStringBindings() {
		return stringBindings;
	}

	public PDUFeedable newConnection(OutputStream pduSink, InetAddress clientAddress, int clientPort) {
		return new ConnectionPduHandler(pduSink, localHosts, localPort, clientAddress, clientPort);
	}
	
	static synchronized void initialize(int runMode) {
		if (!initialized) {
			initialized = true;
			PDUManager mgr = (PDUManager) Manager.get(PDUManager.class, PDUManagerImpl.class);
			if (mgr == null) {
				throw new RuntimeException(ErrorMessages.NO_SPI_DES);
			}

			mgr.init(runMode);
			
			localHosts = mgr.getLocalHostNames();
			localPort = mgr.getLocalPort();

			mgr.registerConnectionHandler(new ConnectionRegistry());
			// Hosts {"a", "b"} with port 5000 give the bindings "a[5000]" and "b[5000]".
			stringBindings = new String[localHosts.length];
			
			for (int i = 0; i < localHosts.length; ++i) {
				stringBindings[i] = localHosts[i] + "[" + localPort + "]";
			}
			SpiStarter.start();
		}
	}
	
	// Undoes the XOR masking of constant strings.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 63;
				break;
			case 1:
				key = 85;
				break;
			case 2:
				key = 19;
				break;
			case 3:
				key = 82;
				break;
			default:
				key = 25;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}

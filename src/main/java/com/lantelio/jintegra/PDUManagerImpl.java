/*
 * Accepts TCP connections for an RPC runtime and turns each inbound byte stream into whole PDUs
 * handed to a PDUFeedable. startListening, reached from init or registerConnectionHandler, checks
 * the licence, resolves local host addresses, binds a ServerSocket by scanning upward from the
 * configured port, and starts a daemon listener thread. That listener runs an instance holding
 * only serverSocket; for each accepted socket it asks the registered ConnectionHandler for a
 * PDUFeedable. It then starts a reader instance holding that feedable and socket, which splits the
 * stream into fragments by their header length. Port, host names, handler and flags are static,
 * shared by every instance in the JVM.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.Container;
import com.dorrotor.license.LicenseException;
import com.dorrotor.license.LicenseFactory;
import com.lantelio.spi.License;
import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedActionException;

public class PDUManagerImpl implements PDUManager, Runnable, RpcPduPart {
	/**
	 * Initial per-connection read buffer; a longer fragment replaces it with a larger array that
	 * stays in use for later fragments.
	 */
	private static final int BUFFER_SIZE = 5840;
	private static String[] localHostNames;
	private static ConnectionHandler connectionHandler;
	private static int count = 0;
	/**
	 * Starting port; startListening increments it past ports that fail to bind, so afterwards it
	 * holds the bound port that getLocalPort returns.
	 */
	private static int port = RuntimeSettings.readIntOrRandomPort(-1);
	private static int socketTimeout = 0;

	private ServerSocket serverSocket;
	private PDUFeedable feedable;
	private Socket socket;

	private static boolean tcpNoDelay = RuntimeSettings.isTcpNoDelay();

	private static boolean licensed = false;
	/**
	 * Set before the bind is attempted, so a failed bind is never retried by later calls.
	 */
	private static boolean started = false;

	public PDUManagerImpl() {
	}

	/**
	 * Listener instance: run accepts connections on this socket.
	 */
	private PDUManagerImpl(final ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	/**
	 * Reader instance: run reads PDUs from this socket and feeds them here.
	 */
	PDUManagerImpl(final PDUFeedable feedable, final Socket socket) {
		this.feedable = feedable;
		this.socket = socket;
	}

	/**
	 * The name check throws before any flag changes; on success later startListening calls skip
	 * the licence lookup.
	 */
	protected static synchronized void licenseClass(final Class licensedClass) {
		if (!licensedClass.getName().startsWith(decrypt(""))) throw new LicenseException(decrypt(""));
		PDUManagerImpl.licensed = true;
		ObjectRegistry.checkLicense(licensedClass);
		NativeObjectProxy.licenseClass(licensedClass);
	}

	public void registerConnectionHandler(final ConnectionHandler handler) {
		synchronized (PDUManagerImpl.class) {
			PDUManagerImpl.connectionHandler = handler;
			// Wakes a listener thread blocked in awaitConnectionHandler; startListening below does
			// nothing if init already started the listener.
			PDUManagerImpl.class.notifyAll();
		}
		PDUManagerImpl.startListening();
	}

	/** init starts the listener before the handler is registered: a client that comes first waits for it. */
	private static synchronized ConnectionHandler awaitConnectionHandler() throws InterruptedIOException {
		try {
			while (PDUManagerImpl.connectionHandler == null) PDUManagerImpl.class.wait();
		} catch (final InterruptedException e) {
			throw new InterruptedIOException();
		}
		return PDUManagerImpl.connectionHandler;
	}

	static synchronized void startListening() {
		if (started) return;
		if (!licensed) {
			// The licence, where the runtime's package has one, checks itself
			final License license = LicenseFactory.getLicense(PDUManagerImpl.class);
			if (license != null) license.check(true, new StringBuffer(), new StringBuffer());
		}
		// Checked before started is set, so a call that throws here can be retried.
		if (Container.getValue(decrypt("")) == null && !licensed) throw new LicenseException(decrypt(""));
		started = true;
		// Bind to a specific address only when a host name was configured
		boolean set = false;
		try {
			final String hostName = RuntimeSettings.readLocalHostName();
			if (hostName != null) {
				PDUManagerImpl.localHostNames = new String[] { hostName };
			}
			PDUManagerImpl.socketTimeout = RuntimeSettings.readSocketTimeout();
			if (PDUManagerImpl.localHostNames == null) {
				// With no configured host name, every address of the local host is recorded as a
				// textual IP; if resolution throws, the error is logged, the names may stay null
				// and the socket binds on all interfaces.
				final InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
				PDUManagerImpl.localHostNames = new String[addresses.length];
				for (int index = 0; index < addresses.length; index++)
					PDUManagerImpl.localHostNames[index] = addresses[index].getHostAddress();
			} else {
				set = true;
			}
		} catch (final Throwable e) {
			Log.info(ErrorMessages.translate(ErrorMessages.CANNOT_GET_LOCAL_HOST_ADDRESSES, e));
		}
		ServerSocket serverSocket = null;
		// An IOException, such as a busy port, moves to the next port; a SecurityException stops
		// the scan. Example: 1500 busy and 1501 free binds 1501 and leaves port at 1501.
		while (PDUManagerImpl.port < 65536) {
			try {
				// Backlog of 50; binds to the configured host only when one was set.
				serverSocket = set ? new ServerSocket(PDUManagerImpl.port, 50, InetAddress.getByName(PDUManagerImpl.localHostNames[0])) : new ServerSocket(PDUManagerImpl.port);
				break;
			} catch (final IOException e) {
			} catch (final SecurityException e2) {
				Log.info(ErrorMessages.translate(ErrorMessages.SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT, decrypt(""), ""));
				break;
			}
			PDUManagerImpl.port++;
		}
		if (serverSocket == null) {
			Log.info(ErrorMessages.translate(ErrorMessages.UNABLE_TO_RECEIVE_CALLS, decrypt(""), ""));
			return;
		}
		Log.log(Log.LEVEL_WARN, decrypt("") + PDUManagerImpl.port);
		// If the main thread group is refused by a SecurityException, the thread is created in the
		// default group below.
		if (RuntimeSettings.useMainThreadGroup()) {
			try {
				final Thread thread = new Thread(ExecutorWorker.getMainThreadGroup(), new PDUManagerImpl(serverSocket), decrypt(""));
				thread.setDaemon(true);
				thread.start();
				return;
			} catch (final SecurityException e) {
				Log.log(Log.LEVEL_DEBUG, decrypt("") + e.getMessage());
			}
		}
		final Thread thread = new Thread(new PDUManagerImpl(serverSocket), decrypt(""));
		thread.setDaemon(true);
		thread.start();
	}

	public String[] getLocalHostNames() {
		return PDUManagerImpl.localHostNames;
	}

	public int getLocalPort() {
		return PDUManagerImpl.port;
	}

	public void run() {
		// The count header.getValue(21) is how many leading bytes are read before the fragment
		// length can be parsed.
		final IRpcCommonHeader header = (IRpcCommonHeader) InternalInstanciator.getObj(this);
		try {
			if (this.serverSocket != null) {
				while (this.serverSocket != null) {
					final Socket socket = this.serverSocket.accept();
					final PDUFeedable feedable;
					try {
						socket.setSoTimeout(PDUManagerImpl.socketTimeout);
						socket.setTcpNoDelay(PDUManagerImpl.tcpNoDelay);
						Log.debug(decrypt("") + PDUManagerImpl.connectionHandler);
						// Blocks this listener, and so every further accept, until a handler is
						// registered.
						feedable = PDUManagerImpl.awaitConnectionHandler().newConnection(socket.getOutputStream(), socket.getInetAddress(),
								socket.getPort());
					} catch (final IOException e) {
						// this client is lost; the listener goes on with the next
						Log.debug(decrypt("") + e);
						try {
							socket.close();
						} catch (final IOException ignored) {
						}
						continue;
					}
					if (RuntimeSettings.useMainThreadGroup()) {
						try {
							final Thread thread = new Thread(ExecutorWorker.getMainThreadGroup(), new PDUManagerImpl(feedable, socket), decrypt(""));
							thread.setDaemon(true);
							thread.start();
							continue;
						} catch (final SecurityException sx) {
							Log.log(Log.LEVEL_DEBUG, decrypt("") + sx.getMessage());
						}
					}
					final Thread thread = new Thread(new PDUManagerImpl(feedable, socket), decrypt(""));
					thread.setDaemon(true);
					thread.start();
				}
			} else if (this.feedable != null && this.socket != null) {
				final InputStream is = this.socket.getInputStream();
				final DataInputStream dataStream = new DataInputStream(is);
				byte[] buffer = new byte[PDUManagerImpl.BUFFER_SIZE];
				while (true) {
					// Example: with h leading bytes and a parsed length of 8000, the buffer grows
					// to 8000, keeps the h bytes already read and reads the remaining 8000 - h.
					dataStream.readFully(buffer, 0, header.getValue(21));
					final boolean littleEndian = RpcFragmentHeader.isLittleEndian(buffer);
					final int length = RpcFragmentHeader.readFragLength(buffer, littleEndian);
					// A length below the leading count would make the next read count negative.
					if (length < header.getValue(21)) {
						throw new IOException("Invalid fragment length: " + length);
					}
					if (length > buffer.length) {
						final byte[] old = buffer;
						buffer = new byte[length];
						System.arraycopy(old, 0, buffer, 0, header.getValue(21));
					}
					dataStream.readFully(buffer, header.getValue(21), length - header.getValue(21));
					// The stream views the shared buffer, which the next iteration overwrites.
					this.feedable.newPDU(new ByteArrayInputStream(buffer, 0, length));
				}
			}
		} catch (final IOException e) {
			// Any IOException, including end of stream, ends this thread: the reader closes its
			// socket and tells the feedable; the listener has neither field set, so it only logs
			// and stops accepting.
			try {
				if (this.socket != null) {
					this.socket.close();
				}
			} catch (final Throwable t) {
			}
			Log.debug(decrypt("") + e);
			if (this.feedable != null) {
				this.feedable.connectionClosed();
			}
		}
	}

	public void init(final int port) {
		// -1 keeps the current port.
		if (port != -1) {
			PDUManagerImpl.port = port;
		}
		PDUManagerImpl.startListening();
	}

	public OutputStream openConnection(final String hostname, final int port, final int localPort, final int timeoutSeconds, final PDUFeedable feedable) throws BindException, IOException {
		Log.log(Log.LEVEL_DEBUG, decrypt("") + hostname + "" + port + decrypt("") + localPort);
		try {
			// The socket is opened inside doPrivileged; a checked failure comes back wrapped and
			// is unwrapped to its IOException below.
			return (OutputStream) AccessController.doPrivileged(new SocketConnector(this, localPort, hostname, port, timeoutSeconds, feedable));
		} catch (final PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}

	static boolean getTcpNoDelay() {
		// The same no-delay flag applied to accepted sockets.
		return PDUManagerImpl.tcpNoDelay;
	}

	// XOR-decodes an obfuscated string literal with a repeating five-value key
	private static String decrypt(final String s) {
		final char[] chars = s.toCharArray();
		final int length = chars.length;
		for (int index = 0; index < length; index++) {
			final int key;
			// The key repeats every five characters, so applying decrypt twice returns the input.
			switch (index % 5) {
			case 0:
				key = 108;
				break;
			case 1:
				key = 8;
				break;
			case 2:
				key = 24;
				break;
			case 3:
				key = 37;
				break;
			default:
				key = 86;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars);
	}
}

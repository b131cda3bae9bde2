/*
 * Wraps a remote object's IConnectionPointContainer interface and hands out ConnectionPoint
 * clients for the interface IDs it is asked about. The constructor gets the container interface
 * through queryInterface. getConnectionPoint asks the remote container once per iid and caches
 * each client. release frees the container reference and then the cached connection points. Every
 * remote call carries the caller's AuthInfo, and release leaves the container reference null, so a
 * later lookup that needs a remote call cannot be served.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Client side of a remote DCOM IConnectionPointContainer.
 */
class ConnectionPointContainer {
    // remote IConnectionPointContainer
    private StdObjRef containerRef;
    /**
     * Cache of ConnectionPoint clients keyed by the iid given to getConnectionPoint.
     */
    private Hashtable connectionPoints = new Hashtable();

    /**
     * Only drops local references when the object is finalized; the remote references are freed
     * only by release.
     */
    protected void finalize() throws Throwable {
	Log.log(Log.LEVEL_DEBUG, decodeString(""));
	super.finalize();
        containerRef = null;
        if (connectionPoints != null) {
            connectionPoints.clear();
            connectionPoints = null;
        }
    }

    ConnectionPointContainer(StdObjRef objectReference, AuthInfo credentials) throws IOException {

        // A null result means the remote object does not offer the container interface.
        containerRef = objectReference.queryInterface(Constants.IID_ICONNECTION_POINT_CONTAINER,
                                                          credentials);

        // That case is reported as an unchecked ClassCastException rather than an IOException.
        if (containerRef == null)
            throw new ClassCastException(com.lantelio.jintegra.ErrorMessages.REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER);
    }

    ConnectionPoint getConnectionPoint(Uuid iid, AuthInfo credentials)
                throws IOException {

        // see if we've already got a connection point
        ConnectionPoint connectionPoint =
            (ConnectionPoint)connectionPoints.get(iid);

        // A hit for an iid equal to one already looked up returns the same client without a remote
        // round trip.
        if (connectionPoint != null)
            return connectionPoint;

        // ask the container for a connection point
        FindConnectionPoint findConnectionPoint =
            new FindConnectionPoint(iid);

	// On a miss, the FindConnectionPoint request goes over the container interface, and its reply
	// carries the reference to the connection point for iid.
	containerRef.invoke(findConnectionPoint,
                            Constants.IID_ICONNECTION_POINT_CONTAINER,
                            credentials);

        StdObjRef connectionPointRef =
            findConnectionPoint.getConnectionPoint();

	// Constructing the ConnectionPoint also runs its one-time static registration (init4) before
	// the client is cached under iid.
	connectionPoint = new ConnectionPoint(connectionPointRef);
        connectionPoints.put(iid, connectionPoint);

	return connectionPoint;
    }

    public void release(AuthInfo credentials) {

        boolean mobfus = Dispatch.flowFlag;
        containerRef.release(credentials);
	containerRef = null;

	Enumeration elements = connectionPoints.elements();
	// With Dispatch.flowFlag false, the loop alternates: shouldFinish true checks for another
	// element, false fetches and releases it, so each cached connection point is released once
	// before the cache is cleared and set to null.
	boolean shouldFinish = !mobfus;
	while (true) {
	    Object element;
	    if (shouldFinish) {
	        if (elements.hasMoreElements()) {
	            shouldFinish = false;
	            continue;
	        }
	        connectionPoints.clear();
	        element = this;
	        if (!mobfus) {
	            ((ConnectionPointContainer) element).connectionPoints = null;
	            return;
	        }
	    } else {
	        element = elements.nextElement();
	    }
	    ((ConnectionPoint) element).release(credentials);
	    shouldFinish = true;
        }
    }

    /** Decodes an XOR-obfuscated string. */
    private static String decodeString(String s) {

	// XORs each character with one of five keys picked by its index modulo 5, so applying it twice
	// returns the input.
	char[] array = s.toCharArray();
	int block = 5;
	int elem = 0;
	int length = array.length;
	while (elem < length) {
	    switch (elem % block) {
	       case 0: array[elem] ^= 'w';
			 break;
	       case 1: array[elem] ^= '8';
			 break;
	       case 2: array[elem] ^= 'G';
			 break;
	       case 3: array[elem] ^= 'E';
			 break;
	       default: array[elem] ^= 23;
	    }
	    ++elem;
	}
	return new String(array);
    }
}

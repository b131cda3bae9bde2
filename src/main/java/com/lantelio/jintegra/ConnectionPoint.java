package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Client side of a remote DCOM IConnectionPoint.
 */
class ConnectionPoint {

    private static boolean needsInit = true;
    static Class ownerClass;

    // remote IConnectionPoint
    private StdObjRef objRef;

    ConnectionPoint(StdObjRef objectReference) throws IOException {
	init4();
        this.objRef = objectReference;
    }

    /**
     * Subscribe to notifications from the represented object.
     *
     * @param listener The listener object sent with the Advise request.
     * @param listenerInterface Handed to the proxy of the advised object.
     * @param credentials For the user on whose behalf identity you wish to
     * perform this action.
     * @return The cookie value which should ultimately be passed to
     * {@link #unadvise}.
     */
    Long advise(Object listener, Object listenerInterface,
                AuthInfo credentials) throws IOException {

        Advise advise = new Advise(listener);

        objRef.invoke(advise, 
                                   Constants.IID_ICONNECTION_POINT,
                                   credentials);

        Log.log(Log.LEVEL_DEBUG, decodeString("") + advise.getCookie() +
                decodeString("") + advise.status);

        ObjectProxy proxy;

	if (Dispatch.isNativeMode()) proxy = ((NativeObjRef)advise.getObjRef()).getProxy();
	else proxy = ObjectRegistry.getProxy(advise.getObjRef().getReferent());
	if (proxy == null) 
            Log.info(ErrorMessages.translate(com.lantelio.jintegra.ErrorMessages.CANNOT_FIND_OBJECT_PROXY, advise.getObjRef()));
        else proxy.setListener(listenerInterface);

        return new Long(advise.getCookie());
    }

    /**
     * Unsubscribe from notifications from the represented object.
     *
     * @param cookie which was returned by the corresponding call of {@link
     * #advise}.
     * @param listener The listener whose proxy is looked up.
     * @param credentials For the user on whose behalf identity you wish to
     * perform this action.
     */
    void unadvise(Long cookie, Object listener, AuthInfo credentials)
	      throws IOException {

        ObjectProxy proxy;
	if (Dispatch.isNativeMode()) 
	    proxy = NativeObjectProxy.proxyFor(listener);
	else proxy = ObjectRegistry.getProxy(listener);
	if (proxy == null) {
	    Log.info(ErrorMessages.translate(com.lantelio.jintegra.ErrorMessages.ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER, listener));
            return;
        }

        UnAdvise unadvise = new UnAdvise(cookie);
        objRef.invoke(unadvise,
                        Constants.IID_ICONNECTION_POINT, credentials);

        proxy.setListener(null);
    }

    /**
     * Requests an enumerator from the remote connection point.
     */
    EnumConnections enumConnections(AuthInfo credentials) throws IOException {

        EnumConnectionsRequest request = new EnumConnectionsRequest();

        objRef.invoke(request, 
			Constants.IID_ICONNECTION_POINT,
			credentials);

        return new EnumConnections(request.getObjRef(), credentials);
    }

    /** 
     * Loads the class with the given name; null when there is none.
     */
    static Class loadClass(String name) {

        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Registers the owner class with PDUManagerImpl once; failures are ignored
     * and the registration is retried on the next call.
     */
    protected static synchronized void init4() {
	if (needsInit == false) return;

	try {

            if (ownerClass == null) ownerClass = loadClass(decodeString(""));

            PDUManagerImpl.licenseClass(ownerClass);
	    needsInit = false;

	} catch (Exception ex) {
	    return;
	}
    }

    void release(AuthInfo credentials) {

        objRef.release(credentials);
    }

    /** Decodes an XOR-obfuscated string. */
    private static String decodeString(String s) {

	char[] array = s.toCharArray();
	int block = 5;
	int elem = 0;
	int length = array.length;
	while (elem < length) {
	    switch (elem % block) {
	       case 0: array[elem] ^= 3;
			 break;
	       case 1: array[elem] ^= 'A';
			 break;
	       case 2: array[elem] ^= '?';
			 break;
	       case 3: array[elem] ^= 'W';
			 break;
	       case 4: array[elem] ^= 'W';
			 break;
	    }
	    ++elem;
	}
	return new String(array);
    }
}

/*
 * Implemented by Java proxies for remote COM objects, to expose the Dispatch that carries their
 * calls.
 */
package com.lantelio.jintegra;

/**
 * A Java object that stands for a remote COM object through its proxy.
 */
public interface RemoteObjRef {

    Dispatch getJintegraDispatch();
}

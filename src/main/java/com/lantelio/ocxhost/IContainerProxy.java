/*
 * Implements IContainer by calling each method by name through Dispatch, boxing primitive
 * arguments into the Object array it passes.
 */
package com.lantelio.ocxhost;

import com.lantelio.jintegra.AuthInfo;
import com.lantelio.jintegra.Dispatch;

import java.io.IOException;

/**
 * The proxy of a remote IContainer: its methods are called by name.
 */
public class IContainerProxy extends Dispatch implements IContainer {

    /** Creates the container of a class id on a host, given as host[port]. */
    public IContainerProxy(String clsid, String host, AuthInfo authInfo) throws IOException {
        super(clsid, host, authInfo);
    }

    /**
     * Wraps an object that a call returned, as newContainer does with its result.
     */
    public IContainerProxy(Object obj) throws IOException {
        super(obj, "");
    }

    public Object create(String progID) throws IOException {
        // The call's result is returned as Dispatch gives it.
        return invokeMethodByName("create", new Object[] {progID});
    }

    public void setVisible(boolean visible) throws IOException {
        invokeMethodByName("setVisible", new Object[] {Boolean.valueOf(visible)});
    }

    public void move(int left, int top, int cx, int cy) throws IOException {
        invokeMethodByName("move", new Object[] {new Integer(left), new Integer(top), new Integer(cx), new Integer(cy)});
    }

    public IContainer newContainer() throws IOException {
        // The returned object is wrapped in a new proxy so that the caller gets an IContainer.
        return new IContainerProxy(invokeMethodByName("newContainer", new Object[0]));
    }
}

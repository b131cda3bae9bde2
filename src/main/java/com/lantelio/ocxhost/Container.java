package com.lantelio.ocxhost;

import com.lantelio.jintegra.AuthInfo;
import com.lantelio.jintegra.AutomationException;
import com.lantelio.jintegra.Cleaner;
import com.lantelio.jintegra.Dispatch;
import com.lantelio.jintegra.RemoteObjRef;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Information about the Container interface
 */
public class Container implements RemoteObjRef, IContainer {
    private static final String EMPTY = "";
    private IContainerProxy proxy;
    /**
     * The version string of the JIntegra runtime.
     */
    protected String getJintegraVersion() {
        return decrypt(EMPTY);
    }
    /**
     * A Type Narrow method used to get an instance of the interface <b>IContainer</b>.
     *
     * @return  the interface <b>IContainer</b> of this object
     */
    public IContainer getAsIContainer(){
        return proxy;
    }
    /**
     * Tests whether one object references the same remote Automation object as another.
     *
     * @param o the object to compare
     *
     * @return  true if the two objects reference the same remote object, false otherwise
     */
    public boolean equals(Object o){
        if (proxy == null){
            return false;
        }
        return proxy.equals(o);
    }
    /**
     * Get reference to an already running instance of Container.
     *
     * @return  reference to an already running instance
     */
    public static Container getActiveObject()
    throws AutomationException, IOException {
        return new Container(Dispatch.getActiveObject(decrypt(EMPTY)));
    }
    /**
     * Get reference to an instance bound to a moniker.
     *
     * @return  reference to an instance bound to a moniker
     */
    public static Container bindUsingMoniker(String monikerDisplayName)
    throws AutomationException, IOException {
        return new Container(Dispatch.bindUsingMoniker(monikerDisplayName));
    }
    /**
     * Returns the dispatch interface to the com object
     *
     * @return  the dispatch interface to the com object
     */
    public Dispatch getJintegraDispatch(){
        return proxy;
    }
    /**
     * Constructs a new Container object.
     */
    public Container()
    throws IOException, UnknownHostException {
        this(decrypt(EMPTY), null);
    }
    /**
     * Constructs a new Container object on the given host.
     */
    public Container(String host)
    throws IOException, UnknownHostException {
        this(host, null);
    }
    /**
     * Constructs a new Container object using the given authentication.
     */
    public Container(AuthInfo authInfo)
    throws IOException, UnknownHostException {
        this(decrypt(EMPTY), authInfo);
    }
    /**
     * Constructor.
     */
    public Container(String host, AuthInfo authInfo)
    throws IOException, UnknownHostException {
        proxy = new IContainerProxy(decrypt(EMPTY), host, authInfo);
    }
    /**
     * Constructor.
     */
    public Container(Object ocxComObj) throws IOException {
        proxy = new IContainerProxy(ocxComObj);
    }
    /**
     * Releases the remote object associated with this object.
     */
    public void release() {
        Cleaner.release(proxy);
    }
    /**
     * Gets property value from name.
     *
     * @param propertyName name of the property to get.
     * @return value Object from the property get method.
     */
    public Object getPropertyByName(String propertyName)
    throws NoSuchFieldException, IOException, AutomationException {
        try{
            return proxy.getPropertyByName(propertyName);
        }catch(AutomationException mErr){
            mErr.fillInStackTrace();
            throw mErr;
        }catch(NoSuchFieldException nsfErr){
            nsfErr.fillInStackTrace();
            throw nsfErr;
        }
    }
    /**
     * Gets property value from name, including parameters.
     *
     * @param propertyName name of the property to get.
     * @return value Object from the property get method.
     */
    public Object getPropertyByName(String propertyName, Object param)
    throws NoSuchFieldException, IOException, AutomationException {
        try{
            return proxy.getPropertyByName(propertyName, param);
        }catch(AutomationException mErr){
            mErr.fillInStackTrace();
            throw mErr;
        }catch(NoSuchFieldException nsfErr){
            nsfErr.fillInStackTrace();
            throw nsfErr;
        }
    }
    /**
     * Invoke method by name.
     *
     * @param methodName name of the method to invoke.
     * @param params array of parameters used in the method invocation.
     * @return method return value.
     */
    public Object invokeMethodByName(String methodName, Object[] params)
    throws NoSuchMethodException,IOException, AutomationException {
        return proxy.invokeMethodByName(methodName, params);
    }
    public Object create(String progID)throws IOException, AutomationException{
        try{
            return proxy.create(progID);
        }catch(AutomationException mErr){
            mErr.fillInStackTrace();
            throw mErr;
        }
    }
    /**
     * Sets the visibility of the object.
     */
    public void setVisible(boolean visible)throws IOException, AutomationException{
        try{
            proxy.setVisible(visible);
        }catch(AutomationException mErr){
            mErr.fillInStackTrace();
            throw mErr;
        }
    }
    public void move(int left, int top, int cx, int cy)throws IOException, AutomationException{
        try{
            proxy.move(left, top, cx, cy);
        }catch(AutomationException mErr){
            mErr.fillInStackTrace();
            throw mErr;
        }
    }
    public IContainer newContainer()throws IOException, AutomationException{
        try{
            return proxy.newContainer();
        }catch(AutomationException mErr){
            mErr.fillInStackTrace();
            throw mErr;
        }
    }
    /** 
     * Decodes an obfuscated string by XOR with a repeating five-value key.
     */
    private static String decrypt(String str) {
        final int n = 5;
        final int c[] = new int[] { 63, 36, 43, 71, 103 };
        final char[] chars = str.toCharArray();
        final int count = chars.length;
        for (int i = 0; i < count; ++i){
            chars[i] = (char) (chars[i] ^ c[i % n]);
        }
        str = new String(chars);
        return str;
    }
}

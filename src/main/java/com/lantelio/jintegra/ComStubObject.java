package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

final class ComStubObject
    extends ObjectProxy
{
    private long lastUsedTime = System.currentTimeMillis();

    private Uuid dispatchIpid;
    private Uuid proxyIpid;
    private Uuid errorInfoIpid;
    private Uuid containerIpid;
    private Uuid typeInfoIpid;
    private Uuid enumConnectionsIpid;

    private Hashtable ipidDescs;
    private Hashtable ipidHandlers;

    private long objectId;

    private static long idCounter = System.currentTimeMillis();
    private static Object idLock = new Object();

    int instanceNumber;
    static volatile int instanceCounter = 0;

    Throwable lastError = null;


    ComStubObject(Object obj, Object compobj)
    {
        super(obj, compobj);
        ipidDescs = new Hashtable();
        ipidHandlers = new Hashtable();
        
        dispatchIpid = new Uuid();
        containerIpid = new Uuid();
        errorInfoIpid = new Uuid();
        typeInfoIpid = new Uuid();
        proxyIpid = new Uuid();
        enumConnectionsIpid = new Uuid();
        instanceNumber = instanceCounter++;

        addRef(1);

        synchronized(idLock)
            {
                objectId = idCounter++;
            }

        ObjectRegistry.registerUuid(dispatchIpid, this);
        ObjectRegistry.registerUuid(containerIpid, this);
        ObjectRegistry.registerUuid(errorInfoIpid, this);
        ObjectRegistry.registerUuid(typeInfoIpid, this);
        ObjectRegistry.registerUuid(enumConnectionsIpid, this);
        ObjectRegistry.registerId(objectId, this);

        if(releaseDelay != 0)
            {
                addRef(1);
            }
    }


    ComStubObject(Object obj, long objectId, Object compobj)
    {
        super(obj, compobj);
        ipidDescs = new Hashtable();
        ipidHandlers = new Hashtable();
        
        dispatchIpid = new Uuid();
        containerIpid = new Uuid();
        errorInfoIpid = new Uuid();
        typeInfoIpid = new Uuid();
        proxyIpid = new Uuid();
        enumConnectionsIpid = new Uuid();

        instanceNumber = instanceCounter++;        
        this.objectId = objectId;

        ObjectRegistry.registerUuid(dispatchIpid, this);
        ObjectRegistry.registerUuid(containerIpid, this);
        ObjectRegistry.registerUuid(errorInfoIpid, this);
        ObjectRegistry.registerUuid(typeInfoIpid, this);
        ObjectRegistry.registerUuid(enumConnectionsIpid, this);

        ObjectRegistry.registerId(objectId, this);

        if(releaseDelay != 0)
            {
                addRef(1);
            }

    }


    long refCount = 0;

    synchronized void addRef(int cRefs)
    {
        refCount += cRefs;

        if(countZeroTime != -1)
            {
                countZeroTime = 0;
            }

       Log.log(Log.LEVEL_DEBUG, decryptString("") + refCount + 
                      decryptString("") + this);
    }


    synchronized void release(long cRefs)
    {
        refCount -= cRefs;

        Log.log(Log.LEVEL_DEBUG, decryptString("") + refCount + 
                       decryptString("") + this);

        if(refCount == 0)
            {
                Log.log(Log.LEVEL_DEBUG, this + decryptString(""));
                releaseResources();
                return;
            }

        if(countZeroTime != -1)
            {
                if(refCount == 1 && releaseDelay != 0)
                    {
                        countZeroTime = System.currentTimeMillis() + releaseDelay;
                    }
            }
    }


    synchronized long getRemainingLifetime(long now)
    {
        if(refCount == 0)
            {
                return 2 * 60 * 1000;
            }

        Log.log(Log.LEVEL_DEBUG, this + decryptString("") + 
                       ((now - lastUsedTime) / 1000) + decryptString(""));

        if(lastUsedTime < (now - 360000L))
            {
                Log.log(Log.LEVEL_WARN, this + decryptString("") + 
                                6 + decryptString(""));
                release(refCount);
                return 2 * 60 * 1000;
            }

        return (lastUsedTime + 360000L) - now;
    }


    private void releaseResources()
    {
        if(dispatchIpid != null)
            {
                ObjectRegistry.unregisterUuid(dispatchIpid);
            }
        if(containerIpid != null)
            {
                ObjectRegistry.unregisterUuid(containerIpid);
            }
        if(errorInfoIpid != null)
            {
                ObjectRegistry.unregisterUuid(errorInfoIpid);
            }
        if(typeInfoIpid != null)
            {
                ObjectRegistry.unregisterUuid(typeInfoIpid);
            }
        if(proxyIpid != null)
            {
                ObjectRegistry.unregisterUuid(proxyIpid);
            }
        if(enumConnectionsIpid != null)
            {
                ObjectRegistry.unregisterUuid(enumConnectionsIpid);

                if(target instanceof ConnectionEnumerator)
                    {
                        ((ConnectionEnumerator)target).releaseIpid(enumConnectionsIpid);
                    }            
            }

        if(ipidDescs != null)
            {
                for(Enumeration ipids = ipidDescs.keys();
                    ipids.hasMoreElements(); )
                    {
                        ObjectRegistry.unregisterUuid((Uuid)ipids.nextElement());
                    }
            }
        
        if(ipidHandlers != null)
            {
                for(Enumeration ipids = ipidHandlers.keys();
                    ipids.hasMoreElements(); )
                    {
                        Uuid ipid = (Uuid)ipids.nextElement();
                        ipidHandlers.remove(ipid);
                        ObjectRegistry.unregisterUuid(ipid);
                    }
            }
        
        if(connectionPoints != null)
            {
                for(Enumeration ipids = connectionPoints.keys();
                    ipids.hasMoreElements(); )
                    {
                        Uuid oxid = (Uuid)ipids.nextElement();
                        connectionPoints.remove(oxid);
                        ObjectRegistry.unregisterUuid(oxid);
                    }
            }
            
        ObjectRegistry.unregisterId(objectId);
        ObjectRegistry.removeObject(target);
        ObjectReleaser.release(target);
        target = null;
        compObject = null;
    }




    long getLastUsedTime()
    {
        return lastUsedTime;
    }




    void touch()
    {
        lastUsedTime = System.currentTimeMillis();
    }


    StdObjRef createObjRef()
    {
        StdObjRef objRef = new StdObjRef(objectId,
                                         ObjectRegistry.getStartTime(),
                                         OxidHandler.getBindings(),
                                         dispatchIpid);

        addRef(objRef.getCPublicRefs());
            
        return objRef;
    }


    StdObjRef createObjRefFor(Uuid ipid)
    {
        StdObjRef objRef = new StdObjRef(objectId,
                                         ObjectRegistry.getStartTime(),
                                         OxidHandler.getBindings(),
                                         ipid);

        addRef(objRef.getCPublicRefs());

        return objRef;
    }


    AutomationException dispatchCall(NdrInputReader din, NdrOutputStream dout, 
                            Uuid ipid, int op)
        throws IOException
    {
        if(ipid.equals(containerIpid))
            {
                handleConnectionPointContainerCall(din, dout, op);
                return null;
            }

        if(ipidHandlers.containsKey(ipid))
            {
                handleConnectionPointCall(din, dout, op, ipid);
                return null;
            }

        if(ipid.equals(dispatchIpid))
            {
                handleInvoke(din, dout, op);
                return null;
            }

        if(ipid.equals(errorInfoIpid))
            {
                handleSupportErrorInfoCall(din, dout, op);
                return null;
            }

        if(ipid.equals(typeInfoIpid))
            {
                handleTypeInfoCall(din, dout, op);
                return null;
            }

        if(ipid.equals(enumConnectionsIpid))
            {
                handleConnectionPointsCall(din, dout, op, ipid);
                return null;
            }

        AutomationException ae = invokeTargetMethod(din, dout, ipid, op);
        return ae;
    }
    


    private void handleTypeInfoCall(NdrInputReader din, 
                                    NdrOutputStream dout, int op)
        throws IOException
    {
        switch(op)
            {
            case 3:
                Log.log(Log.LEVEL_WARN,  decryptString("") +
                               this + decryptString(""));
                dout.writeUnsignedInt(1, decryptString(""), decryptString(""));
                dout.writeUnsignedInt(1, decryptString(""), decryptString(""));
                dout.writeUnsignedInt(1, decryptString(""), decryptString(""));
                return;
            case 5:
                Log.log(Log.LEVEL_WARN, decryptString("") + 
                               this + decryptString(""));
                dout.writeUnsignedInt(1, decryptString(""), decryptString(""));
                dout.writeUnsignedInt(1, decryptString(""), decryptString(""));
                dout.writeUnsignedInt(0, decryptString(""), decryptString(""));
                return; 
            }

        Log.log(Log.LEVEL_INFO, ErrorMessages.translate(
                                ErrorMessages.ITYPE_INFO_METHOD_NOT_IMPLEMENTED,
                                                            Integer.toString(op)));
        
        throw new RemoteRefException(1745L);   
    }


    private void handleSupportErrorInfoCall(NdrInputReader din, 
                                                  NdrOutputStream dout, int op)
        throws IOException
                
    {
        switch(op)
            {
            case 3:
                din.begin(decryptString(""));
                Uuid iid = din.readUuid(decryptString(""), 
                                      decryptString(""));
                din.end();
                Log.log(Log.LEVEL_WARN, decryptString("") +
                               this);
                Log.log(Log.LEVEL_DEBUG, 
                               decryptString("") +
                               this + decryptString("") + iid);
                dout.begin(decryptString(""));
                dout.writeUnsignedInt(0, decryptString(""),
                                  decryptString(""));                
                dout.end();
                return;
            }

        Log.log(Log.LEVEL_INFO, ErrorMessages.translate(
                            ErrorMessages.ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(op)));
        throw new RemoteRefException(1745L);
    }
    

    private void handleConnectionPointCall(NdrInputReader din,
                                           NdrOutputStream dout, int op, Uuid ipid)
        throws IOException
    {
        switch(op)
            {
            case 5:
                handleAdvise(din, dout, ipid);
                return;
            case 6:
                handleUnadvise(din, dout, ipid);
                return;
            case 7:
                handleEnumConnectionsCall(din, dout, ipid);
                return;
            } 
    
        Log.log(Log.LEVEL_INFO, ErrorMessages.translate(
                       ErrorMessages.ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED, Integer.toString(op)));
        throw new RemoteRefException(1745L);
    }


    private void handleAdvise(NdrInputReader din, 
                              NdrOutputStream dout, Uuid ipid)
        throws IOException
    {
        Log.log(Log.LEVEL_WARN, decryptString("") +
                       this + decryptString(""));

        din.begin(decryptString(""));  
        din.readUnsignedInt( decryptString(""), 
                         decryptString(""));
        StdObjRef sink = new StdObjRef(false, din);

        din.end();

        try
            {
                DispatchRegistry dh = (DispatchRegistry)ipidHandlers.get(ipid);
                long m = dh.createProxyRef(sink);

                dout.begin(decryptString(""));
                dout.writeUnsignedInt(m, decryptString(""), decryptString(""));
                dout.writeUnsignedInt(0, decryptString(""),
                                  decryptString(""));
                dout.end();
            }
        catch(InvocationTargetException e)
            {
                Log.info(ErrorMessages.translate( 
                                ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
                e.getTargetException().printStackTrace();
                throw new RuntimeException(ErrorMessages.translate( 
                                ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e.getTargetException()));
            }
        catch(Exception e)
            {
                Log.info(ErrorMessages.translate(
                                           ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
                e.printStackTrace();
                throw new RuntimeException(ErrorMessages.translate( 
                                ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
            }
    }


    private void handleUnadvise(NdrInputReader din, 
                                NdrOutputStream dout, Uuid ipid)
        throws IOException
    {
        Log.log(Log.LEVEL_WARN,  decryptString("") +
                       this + decryptString(""));

        din.begin(decryptString(""));  

        long cookie = din.readUnsignedInt(
                               decryptString(""), decryptString(""));

        din.end();

        long result = 2147614729L;

        try
            {
                DispatchRegistry dh = (DispatchRegistry)ipidHandlers.get(ipid);

                dh.releaseRef(cookie);
                result = 0;
            }
        catch(IllegalAccessException e)
            {
                Log.info(ErrorMessages.translate(
                            ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
                throw new RuntimeException(ErrorMessages.translate( 
                        ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
            }
        catch(InvocationTargetException e)
            {
                Log.info(ErrorMessages.translate(
                     ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
                throw new RuntimeException(ErrorMessages.translate( 
                        ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, 
                                e.getTargetException()));
            }        
        finally
            {
                dout.begin(decryptString(""));
                dout.writeUnsignedInt(result, decryptString(""), 
                                  decryptString(""));
                dout.end();
            }

    }


    private void handleEnumConnectionsCall(NdrInputReader din,
                                           NdrOutputStream dout, Uuid ipid)
        throws IOException
    {
        Log.log(Log.LEVEL_WARN,  decryptString("") +
                       this + decryptString(""));

        din.begin(decryptString(""));
        din.end();

        dout.begin(decryptString(""));
        dout.writeUnsignedInt(dout.nextReferentId(),
                          decryptString(""),
                          decryptString(""));

        DispatchRegistry dh = (DispatchRegistry)ipidHandlers.get(ipid);
        
        ObjectRegistry.exportObject(new ConnectionEnumerator(dh),
                                    Constants.IID_IENUM_CONNECTIONS, null)
            .marshal(dout, Constants.IID_IENUM_CONNECTIONS, false);

        Log.debug(decryptString("") 
                       + enumConnectionsIpid);

        dout.writeUnsignedInt(0, decryptString(""),
                         decryptString(""));

        dout.end();
    }


    private void handleConnectionPointsCall(NdrInputReader din,
                                            NdrOutputStream dout, int op, Uuid id)
        throws IOException
    {
        switch(op)
            {
            case 3:
                handleEnumConnectionRefs(din, dout, id);
                return;
            }

        Log.log(Log.LEVEL_INFO, ErrorMessages.translate(
                            ErrorMessages.IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED, Integer.toString(op)));
        throw new RemoteRefException(1745L);
    }



    private void handleEnumConnectionRefs(NdrInputReader din,
                                          NdrOutputStream dout, Uuid id)
        throws IOException
    {
        Log.log(Log.LEVEL_WARN, decryptString(""));
        din.begin(decryptString(""));
        long reqElemCount = din.readUnsignedInt(
                                          decryptString(""), 
                                          decryptString(""));

        ConnectionEnumerator enumerator = (ConnectionEnumerator)target;

        din.end();

        if(reqElemCount < 0 || reqElemCount > Integer.MAX_VALUE)
            {
                throw new IOException();
            }

        // no more than the subscriptions there are
        int size = (int)Math.min(reqElemCount, enumerator.size());
        long[] cookies = new long[size];
        StdObjRef[] refs = new StdObjRef[size];
        
        int elemCount = enumerator.next(id, cookies, refs);

        dout.begin(decryptString(""));
        dout.writeUnsignedInt(reqElemCount,
                          decryptString(""),
                          decryptString(""));
       
        dout.writeUnsignedInt(0, decryptString(""),
                         decryptString(""));     

        dout.writeUnsignedInt(elemCount, decryptString(""), decryptString(""));

        for(int i = 0; i < elemCount; i++)
            {
                dout.writeUnsignedInt(cookies[i], decryptString(""), decryptString(""));
                dout.writeUnsignedInt(cookies[i], decryptString(""), decryptString(""));
            }

        for(int i = 0; i < elemCount; i++)
            {
                if(refs[i] != null)
                    {
                        refs[i].forInterface(Constants.IID_IUNKNOWN, null)
                            .marshal(dout, Constants.IID_IUNKNOWN, false);
                    }
            }

        dout.writeUnsignedInt(elemCount, 
                          decryptString(""),
                          decryptString(""));

        boolean fetchComplete = (elemCount == reqElemCount);

        dout.writeUnsignedInt(fetchComplete ? 0 : 1,
                          decryptString(""),
                          decryptString(""));     

        dout.end();
    }


    private void handleConnectionPointContainerCall(NdrInputReader din,
                                                    NdrOutputStream dout, int op)
        throws IOException
    {
        switch(op)
            {
            case 4:
                handleFindConnectionPoint(din, dout);
                return;                
            }

        Log.log(Log.LEVEL_INFO, ErrorMessages.translate(
                            ErrorMessages.ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED, Integer.toString(op)));
        try
            {
                throw new Exception();
            }
        catch(Exception e)
            {
                e.printStackTrace();
            }
        throw new RemoteRefException(1745L);
    }


    private void handleFindConnectionPoint(NdrInputReader din, 
                                           NdrOutputStream dout)
        throws IOException
    {
        din.begin( decryptString(""));
        Uuid iid = din.readUuid(decryptString(""), 
                              decryptString(""));

        din.end();

        Log.log(Log.LEVEL_DEBUG, decryptString("") + iid + 
                       decryptString("") + this);

        DispatchRegistry dh = (DispatchRegistry)connectionPoints.get(iid);

        if(dh == null)
            {
                String iname = ObjectProxy.interfaceNameOf(iid);
                Class idirect = loadClass(iname);
                Class ibase = listenerInterfaceOf(idirect); 
                Method iface = getAddListenerMethod(iname, ibase);
                Method disp = getRemoveListenerMethod(iface);

                if(iface != null && disp != null)
                    {
                        
                        Uuid dispIpid = new Uuid();
                        
                        ObjectRegistry.registerUuid(dispIpid, this);
                        
                        Log.log(Log.LEVEL_DEBUG, decryptString(""));
                        
                        try
                            {
                                if(idirect != null)
                                    {
                                        dh = new DispatchRegistry(target, iface, 
                                                                  disp, idirect, 
                                                                  dispIpid, iid);        
                                    }
                                else
                                    {
                                        Class[] iparams = iface.getParameterTypes();
                                        dh = new DispatchRegistry(target, iface, 
                                                                  disp, iparams[0].getName(), 
                                                                  dispIpid, iid);        
                                    }

                                ipidHandlers.put(dispIpid, dh);
                                connectionPoints.put(iid, dh);                    
                            }
                        catch(ClassNotFoundException e)
                            {
                                Log.printStackTrace(e);
                                ObjectRegistry.unregisterUuid(dispIpid);
                            }
                        catch(NoSuchMethodException e)
                            {
                                Log.printStackTrace(e);
                                ObjectRegistry.unregisterUuid(dispIpid);
                            }
                    }            
            }

        if(dh != null)
            {
                Uuid eid = (Uuid)dh.getLocalObject();

                dout.begin( decryptString("") );
                dout.writeUnsignedInt(dout.nextReferentId(), decryptString(""),
                                  decryptString(""));

                StdObjRef ref = createObjRefFor(eid);

                ref.marshal(dout, Constants.IID_ICONNECTION_POINT, false);

                dout.writeUnsignedInt(0, decryptString(""),
                                  decryptString(""));
                dout.end();
            }
        else
            {
                Log.info(ErrorMessages.translate(
                            ErrorMessages.ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED,
                            this));
                
                dout.begin(decryptString(""));
                dout.writeUnsignedInt(0, decryptString(""),
                                  decryptString(""));
                dout.writeUnsignedInt(-2147220992L, 
                                  decryptString(""),
                                  decryptString(""));
                dout.end();                
            }
    }


    StdObjRef getInterfaceRef(Uuid iid)
    {
        if(iid.equals(Constants.IID_IENUM_CONNECTIONS))
            {
                if(target instanceof ConnectionEnumerator)
                    {
                        Log.log(Log.LEVEL_DEBUG, decryptString("") +
                                       this);
                        return createObjRefFor(enumConnectionsIpid);
                    }
            }

        if(iid.equals(Constants.IID_ICONNECTION_POINT_CONTAINER))
            {
                Log.log(Log.LEVEL_DEBUG, decryptString("") +
                               this);
                return createObjRefFor(containerIpid);
            }

        if(iid.equals(Constants.IID_IDISPATCH))
            {
                Log.log(Log.LEVEL_DEBUG, decryptString("") +
                               this);
                return createObjRefFor(dispatchIpid);
            }

        if(iid.equals(Constants.IID_IUNKNOWN))
            {
                Log.log(Log.LEVEL_DEBUG, decryptString("") +
                               this);
                return createObjRefFor(dispatchIpid);
            }

        if(iid.equals(Constants.IID_ISUPPORT_ERROR_INFO))
            {
                Log.log(Log.LEVEL_DEBUG, decryptString("") +
                               this);
                return createObjRefFor(errorInfoIpid);
            }

        if(iid.equals(Constants.IID_VB_COLLECTION))
            {
                Collectionable vc = 
                    _CollectionProxy.findCollectionable(target);
                if(vc != null)
                    {
                        Uuid colId = new Uuid();
                        ObjectRegistry.registerUuid(colId, this);

                        ipidDescs.put(colId, _CollectionProxy.collectionDesc);
                        addIntermediary(iid, vc);

                        Log.log(Log.LEVEL_DEBUG, decryptString("") 
                                       + this);

                        return createObjRefFor(colId);
                    }
                else
                    {
                        Log.log(Log.LEVEL_DEBUG, decryptString("") +
                                       this);

                        return null;
                    }                
            }

        if(iid.equals(Constants.IID_IENUM_VARIANT))
            {
                if(target instanceof EnumerationWrapper)
                    {
                        Uuid eid = new Uuid();
                        ObjectRegistry.registerUuid(eid, this);
                        ipidDescs.put(eid, InterfaceDesc.lookup(Constants.IID_IENUM_VARIANT));
                        Log.log(Log.LEVEL_DEBUG, decryptString("") +
                                       this);
                        return createObjRefFor(eid);
                    }
                else
                    {
                        Log.log(Log.LEVEL_DEBUG, decryptString("") +
                                       this);
                        return null;
                    }
            }

        ensureInterface(iid);
        InterfaceDesc vi = InterfaceDesc.lookup(iid);
        if(vi != null)
            {
                if(vi.javaClass.isInstance(target))
                    {
                        Uuid infId = new Uuid();
                        ObjectRegistry.registerUuid(infId, this);
                        ipidDescs.put(infId, vi);

                        StdObjRef ref = createObjRefFor(infId);
                        Log.log(Log.LEVEL_DEBUG, decryptString("") +
                                       Constants.nameOf(iid) + decryptString("") + this + decryptString("") +  ref);
                        return ref;
                    }
                else
                    {
                        Log.info(ErrorMessages.translate(
                                        ErrorMessages.TARGET_NOT_INTERFACE_DESC_TARGET_CLASS,
                                        target, vi.javaClass));
                    }
            }
        else
            {
                Log.info(ErrorMessages.translate(
                                   ErrorMessages.INTERFACE_IS_NULL, iid));
            }
        
         Log.log(Log.LEVEL_DEBUG, decryptString("") +
                        Constants.nameOf(iid) +
                        decryptString("") + this);
         return null;
    }


    void registerInterface(Uuid ipid, Uuid iid)
    {        
        ObjectRegistry.registerUuid(ipid, this);
        ipidDescs.put(ipid, InterfaceDesc.lookup(iid));
    }


    private AutomationException invokeTargetMethod(NdrInputReader din,
                                                   NdrOutputStream dout, 
                                                   Uuid ipid, int op)
        throws IOException
    {
        MemberDesc vm = null;

        try
            {
                InterfaceDesc di = (InterfaceDesc)ipidDescs.get(ipid);

                if(di == null)
                    {
                        Object[] parms = {Integer.toString(op),
                                          ipid, this};
                        Log.log(Log.LEVEL_INFO, ErrorMessages.translate(
                                    ErrorMessages.CALL_METHOD_ON_NONEXISTANT_IPID, parms));
                                    
                        throw new RemoteRefException(1745L);                                
                    }

                // the IDispatch slots of such interfaces are served by the stub itself
                if(di.handler == null && op <= 6 && (di.kind == 7 || di.parent == null)) 
                    {
                        handleInvoke(din,dout,op);
                        return null;
                    }

                vm = di.getMember(op);

                Marshaller marsh = new Marshaller(vm);               
                Object[] methArgs = marsh.readArguments(din);
                Object retVal = null;

                AutomationException ae = null;

                try
                    {
                        retVal = invokeMember(di, op, methArgs);
                    }
                catch(AutomationException e)
                    {
                        ae = e;
                    }

                marsh.writeArguments(dout, retVal);

                if(ae == null)
                    {
                        dout.writeUnsignedInt(0, decryptString(""), decryptString(""));
                    }
                else
                    {
                        if(ae instanceof AutomationException)
                            {
                                dout.writeUnsignedInt(((AutomationException)ae).getCode(),
                                                  decryptString(""), decryptString(""));                    
                                return AutomationException.copyOf(ae);
                            }
                        else
                            {
                                dout.writeUnsignedInt(2147549445L,
                                                  decryptString(""), decryptString(""));                    
                            }
                        return AutomationException.copyOf(ae);
                    }
            }
        catch(RemoteRefException e)
            {
                throw e;
            }
        catch(Throwable e)
            {
                Log.info(ErrorMessages.translate(
                               ErrorMessages.UNEXPECTED_ERROR_INVOKING, e, vm));
                Log.printStackTrace(e);
                e.printStackTrace();
                throw new RemoteRefException(2147614719L);                
            }

        return null;
    }


    private void handleInvoke(NdrInputReader din, NdrOutputStream dout,
                              int op)
        throws IOException
    {
        switch(op)
            {
            case 3:
                handleGetTypeInfoCount(din, dout);
                return;
            case 4:
                handleGetTypeInfo(din, dout);
                return;
            case 5:
                handleGetIdsOfNames(din, dout);
                return;
            case 6:
                handleDispatchCall(din, dout);
                return;
            }

        Log.log(Log.LEVEL_INFO, 
                ErrorMessages.translate(
                        ErrorMessages.ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD,
                        Integer.toString(op), this));
        
        throw new RemoteRefException(1745L);   
    }


    private void handleGetTypeInfoCount(NdrInputReader din, 
                                        NdrOutputStream dout)
        throws IOException
    {
        Log.log(Log.LEVEL_WARN, decryptString("") +
                       this + decryptString(""));

        din.begin(decryptString(""));
        din.end();
        
        dout.begin(decryptString(""));
        dout.writeUnsignedInt(0, decryptString(""), decryptString(""));
        dout.writeUnsignedInt(2147500033L, decryptString(""), decryptString(""));
        dout.end();
    }


    private void handleGetTypeInfo(NdrInputReader din, 
                                   NdrOutputStream dout)
        throws IOException
    {
        Log.log(Log.LEVEL_WARN, decryptString("") +
                         this + decryptString(""));
        
        din.begin(decryptString(""));
        din.readUnsignedInt(decryptString(""), decryptString(""));
        din.readUnsignedInt(decryptString(""), decryptString(""));
        
        din.end();
        
        dout.begin(decryptString(""));
        dout.writeUnsignedInt(0, decryptString(""), decryptString(""));
        dout.writeUnsignedInt(2147614731L, decryptString(""), decryptString(""));        
        dout.end();
    }


    private void handleGetIdsOfNames(NdrInputReader din, 
                                     NdrOutputStream dout)
        throws IOException
    {
        
        din.begin(decryptString(""));
        din.readUuid(decryptString(""), 
                                      decryptString(""));

        if(din.readUnsignedInt(
                             decryptString(""), 
                             decryptString("")) != 1)
            {
                Log.log(Log.LEVEL_INFO, ErrorMessages.translate(
                   ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED, this));
                                
                        dout.begin(decryptString(""));
                        dout.writeUnsignedInt(1, decryptString(""), decryptString(""));
                        dout.writeUnsignedInt(0, decryptString(""), decryptString(""));
                        dout.writeUnsignedInt(2147614727L, 
                                          decryptString(""), decryptString(""));    
                        dout.end();

                return;                
            }

        din.readUnsignedInt(decryptString(""), decryptString(""));
        din.readUnsignedInt(decryptString(""), decryptString(""));
        din.readUnsignedInt(decryptString(""), decryptString(""));
        din.readUnsignedInt(decryptString(""), decryptString(""));
            
        String name = din.readString(decryptString(""));
        name = name.toUpperCase();
        
        din.readUnsignedInt(decryptString(""), decryptString(""));
        din.readUnsignedInt(decryptString(""), decryptString(""));
        din.end();
        
        int id = -1;
        long status = 2147614726L;

        if((id = getIdOfName(name)) != -1)
            {
                status = 0;
                Log.log(Log.LEVEL_WARN, decryptString("") +
                               this + decryptString("") + name +
                               decryptString("") +id);
                
            }
        else
            {
                Log.log(Log.LEVEL_INFO, 
                        ErrorMessages.translate(
                           ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER, this, name));
        
            }

        dout.begin(decryptString(""));
        dout.writeUnsignedInt(1, decryptString(""), decryptString(""));
        dout.writeUnsignedInt(id, decryptString(""), decryptString(""));
        dout.writeUnsignedInt(status, decryptString(""), decryptString(""));
        dout.end();
    }


    private void handleDispatchCall(NdrInputReader din, NdrOutputStream dout)
        throws IOException
    {
        Object di = target;
        Variant[] namedArgs = null;

        try
            {
                din.begin(decryptString(""));
                int id = din.readInt(decryptString(""), decryptString(""));
                din.readUuid(decryptString(""), decryptString(""));
                din.readUnsignedInt(decryptString(""), decryptString(""));
                long flags = din.readUnsignedInt(decryptString(""), decryptString(""));
                
                int[] count = new int[1];
                Variant[] args = readVariants(din, flags, count);
                
                int nr = args.length;
                int na = count[0];
                
                int[] argIndices = readArgIndices(din, na);
                
                long cNamesRead = din.readUnsignedInt(decryptString(""), decryptString(""));
                if(cNamesRead < 0 || cNamesRead > nr)
                    {
                        throw new IOException();
                    }
                int cNames = (int)cNamesRead;
                int[] argIds = new int[cNames];
                
                namedArgs = readNamedArgs(din, args, argIds);
                
                reorderArguments(args, argIndices, flags);

                Variant result = performIDispatchInvoke(id, flags, args);

                // named arguments whose argument slot is now empty are dropped
                for(int i = 0; i < cNames; i++)
                    {
                        if(args[args.length - argIds[i] - 1] == null)
                            {
                                namedArgs[i] = null;
                            }
                    }

                writeInvokeResult(dout, null, result, namedArgs);
            }
        catch(AutomationException ae)
            {
                writeInvokeResult(dout, ae, null, namedArgs);                
                return;
            }
        catch(Throwable e)
            {
                Log.info(ErrorMessages.translate(
                                ErrorMessages.UNEXPECTED_ERROR_AT_STAGE, Integer.toString(-1), e));
                e.printStackTrace();
                throw new RemoteRefException(2147614719L);
            }
    }

 
    private Variant[] readVariants(NdrInputReader din, long flags, int[] argcp)
        throws IOException
    {
        din.begin(decryptString(""));     
        din.readUnsignedInt(decryptString(""), decryptString(""));
        din.readUnsignedInt(decryptString(""), decryptString(""));
        long argcRead = din.readUnsignedInt(decryptString(""), decryptString(""));
        if(argcRead < 0 || argcRead > Integer.MAX_VALUE)
            {
                throw new IOException();
            }
        int argc = (int)argcRead;
                                       
        Variant[] args = new Variant[argc];
        
        long namedCount = din.readUnsignedInt(decryptString(""), decryptString(""));
        if(namedCount < 0 || namedCount > argc)
            {
                throw new IOException();
            }
        argcp[0] = (int)namedCount;     
        din.readUnsignedInt(decryptString(""), decryptString(""));

        for(int i = 0; i < argc; i++)
            {
                din.readRaw(4, decryptString(""));
            }

        for(int i = argc - 1; i >= 0; i--)
            {
                din.align(8);
                args[i] = new Variant(decryptString("") + i);
                args[i].read(din);
            }   

        if(din.paddingFor(8) >= 4)
            {
                din.align(4);
            }
        else
            {
                din.align(8);
            }

        din.end();
        return args;
    }


    int[] readArgIndices(NdrInputReader din, int na)
        throws IOException
    {
        if(na == 0)
            {
                return null;
            }

        int[] argIndices = new int[na];
        din.readUnsignedInt(decryptString(""), decryptString(""));
        for(int i = 0; i < na; i++)
            {
                argIndices[i] = (int)din.readUnsignedInt(
                                                        decryptString(""), 
                                                        decryptString(""));
            }
        return argIndices;
    }


    void reorderArguments(Variant[] args, int[] argIndices, long flags)
    {
        if(argIndices == null)
            {
                return;
            }

        if(argIndices.length > args.length)
            {
                throw new IllegalArgumentException();
            }

        for(int i = 0; i < argIndices.length; i++)
            {
                if(argIndices[i] < 0 || argIndices[i] >= args.length)
                    {
                        throw new IllegalArgumentException();
                    }
            }

        Variant[] rargs = new Variant[args.length];
        for(int i = 0; i < args.length; i++)
            {
                rargs[i] = args[i];
                args[i] = null;
            }

        if((flags & 4L) != 0 && argIndices.length == 1)
            {
                argIndices[0] = 0;
            }    

        for(int i = 0; i < argIndices.length; i++)
            {
                args[argIndices[i]] = rargs[args.length - i - 1];
            }
    }


    private Variant[] readNamedArgs(NdrInputReader din, Variant[] args,
                                    int[] argIds)
        throws IOException
    {
        din.readUnsignedInt(decryptString(""), decryptString(""));
        
		for (int i=0;i<argIds.length;i++)
		{
			argIds[i] = (int) din.readUnsignedInt(
								decryptString(""),
								(decryptString("") + i + ""));
			if (argIds[i] < 0 || argIds[i] >= args.length)
			{
				throw new IOException();
			}
		}

        din.readUnsignedInt(decryptString(""), decryptString(""));

        int actualLen = argIds.length;

        if(actualLen > 0)
            {
                if(!din.readRaw(4, decryptString("")).equals(decryptString("")))
                    {
                        din.readRaw(4, decryptString(""));
                    }

                for(int i = 1; i < actualLen; i++)
                    {
                        din.readRaw(4, decryptString(""));
                    }
            }
        
        Variant[] namedArgs = new Variant[argIds.length];
 
        for(int i = 0; i < namedArgs.length; i++)
            {
                Variant narg;

                din.align(8);
                int argIndex = args.length - argIds[i] - 1;
                namedArgs[i] = new Variant(decryptString("") 
                                           + argIndex);
                narg = namedArgs[i];
                args[argIndex] = narg;
                narg.read(din);
            }  

        return namedArgs;
    }


    void writeInvokeResult(NdrOutputStream dout, AutomationException ae,
                           Variant result,  Variant[] namedArgs)
        throws IOException
    {
        dout.begin(decryptString(""));
        dout.writePointer(decryptString(""), decryptString(""));
        dout.writeUnsignedInt(1, decryptString(""), decryptString(""));

        if(result == null)
            {
                Variant.writeEmpty(dout);
            }
        else
            {
                result.write(dout);
            }

        dout.writeUnsignedInt(0, decryptString(""), decryptString(""));
        dout.writePointer(decryptString(""), decryptString(""));

        long hresult = 0;
        String errDescription = null;
        String errSource = null;
        String errHelpFile = null;

        if(ae != null)
            {
                hresult = ae.getCode();
                errDescription = ae.getDescription();
                errSource = ae.getSource();      
                errHelpFile = decryptString("");
            }

        dout.begin( decryptString(""));

        dout.writeShort(0, decryptString(""), decryptString(""));

        dout.writeShort(0, decryptString(""), decryptString(""));

        dout.writeUnsignedInt(0, decryptString(""), decryptString(""));

        dout.writeUnsignedInt(0, decryptString(""), decryptString(""));
        dout.writeUnsignedInt(hresult, decryptString(""), decryptString(""));

        dout.writeString(errSource, decryptString(""));
        dout.writeString(errDescription, decryptString(""));
        dout.writeString(errHelpFile, decryptString(""));

        dout.end();        
       
        dout.writeUnsignedInt(0, decryptString(""), decryptString(""));

        if(namedArgs == null || namedArgs.length <= 0)
            {
                dout.writeUnsignedInt(0, decryptString(""), decryptString(""));
            }
        else
            {
                dout.writeUnsignedInt(namedArgs.length, decryptString(""), decryptString(""));

                for(int i = 0; i < namedArgs.length; i++)
                    {
                        if(namedArgs[i] != null && 
                           !(namedArgs[i].getVT() == 9 && 
                                namedArgs[i].getVARIANT() == null) && 
                           !(namedArgs[i].getVT() == 13 && 
                                namedArgs[i].getVARIANT() == null))
                            {
                                dout.writePointer(decryptString(""),
                                                  decryptString(""));
                            }
                        else
                            {
                                dout.writeUnsignedInt(0, decryptString(""),
                                                  decryptString(""));
                            }
                    }

                dout.align(8);
                
                for(int i = 0; i < namedArgs.length; i++)
                    {
                        if(namedArgs[i] != null && 
                           !(namedArgs[i].getVT() == 9 && 
                                namedArgs[i].getVARIANT() == null) && 
                           !(namedArgs[i].getVT() == 13 && 
                                namedArgs[i].getVARIANT() == null))
                            {
                                namedArgs[i].write(dout);
                            }
                    }
            }

        dout.writeUnsignedInt(hresult, decryptString(""), 
                          decryptString(""));

        dout.end();
    }


    void releaseOne()
    {
        release(1);
    }


    private byte[] serializeLong(long l)
        throws IOException
    {
        NdrOutputStream dout = new NdrOutputStream(true, null);
        dout.writeLong(l, null, null);
        return dout.toByteArray();
    }


    protected void finalize()
    {
        target = null;
    }

    private static String decryptString(String var_)
    { char[] array = var_.toCharArray();
      int length = array.length;
      for(int i=0; i < length; i++) {
        char var=array[i];
        int XOR_KEY=0;
        switch( i % 5 ) {
          case 0: XOR_KEY=95; break; 
          case 1: XOR_KEY=44; break; 
          case 2: XOR_KEY=80; break; 
          case 3: XOR_KEY=45; break; 
          default: XOR_KEY=74; break; 
        }
      array[i]=(char) (var ^ XOR_KEY);
      }
      return(new String(array));
    }}

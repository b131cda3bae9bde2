/*
 * Holds the runtime's process-wide state: the executor, the singleton and settings read from
 * RuntimeSettings at class load. It also acts as a client proxy for one remote COM object. A proxy
 * holds a StdObjRef, which queryInterface narrows to the proxy's interface, and every call goes
 * through that reference with the proxy's AuthInfo. A call by name first resolves the name with
 * GetIdsOfNames and then sends IDispatch::Invoke; a typed call marshals its arguments with
 * Marshaller and sends them to a vtable slot. Each proxy that a constructor builds is handed to
 * Cleaner, so that release can give its references back.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.io.IOException;

/**
 * The runtime's entry point and its global state, and the Java proxy of a
 * remote COM object: calls by name through IDispatch, and typed calls
 * through an interface's vtable.
 */
public class Dispatch {

    // Control-flow switches of the stream code; they always read false.
    static final boolean flowFlag = false;
    static final boolean controlFlag = false;
    static boolean flagEnabled = false;
    static final boolean flowControlFlag = false;

    /** Whether the log also goes to standard error when it goes to a file. */
    static boolean logToStderr = RuntimeSettings.isLogToStderr();

    /** Describes the runtime in the log's header. */
    static String runtimeInfo = BuildInfo.versionText;

    /** Whether each exported object keeps one more reference, so that it outlives its clients' releases. */
    static boolean checkMode = RuntimeSettings.isCheckMode();

    /** The IDispatch::Invoke flags of a method call and of a property get. */
    static final int DISPATCH_METHOD = 1;
    static final int DISPATCH_PROPERTYGET = 2;

    /**
     * invoke raises this HRESULT when GetIdsOfNames fails; propertyGet turns it into
     * NoSuchFieldException.
     */
    private static final long DISP_E_UNKNOWNNAME = 0x80020006L;
    private static final long MK_E_UNAVAILABLE = 0x800401e3L;

    /**
     * The locale id sent in every Invoke request.
     */
    private static final long LOCALE_USER_DEFAULT = 0x400L;

    /**
     * Set through setExecutor. getExecutor calls SpiStarter.start while this is still null, and
     * then returns whatever is set, which may still be null.
     */
    private static Executor executor;
    private static Dispatch instance;

    /**
     * The remote object's reference; queryInterface replaces it with one for iid.
     */
    private StdObjRef objRef;
    private Uuid iid;
    AuthInfo authInfo;

    /** A proxy that a generated subclass joins to its object. */
    public Dispatch() {
    }

    /** A proxy for a remote object, or for the object behind another proxy; iid names its interface. */
    public Dispatch(Object obj, String iid) throws IOException {
        // An empty iid leaves iid null, so queryInterface keeps the reference on whatever
        // interface it already names.
        this(refOf(obj), iid.length() == 0 ? null : new Uuid(iid));
    }

    /** Creates the object of a class id on a host, given as host[port], through the host's activator. */
    public Dispatch(String clsid, String host, AuthInfo authInfo) throws IOException {
        this.authInfo = authInfo;
        // The object is activated for IDispatch; iid stays null and no queryInterface follows.
        this.objRef = RemoteObjectResolver.forHost(host).activate(new Uuid(clsid), Constants.IID_IDISPATCH, authInfo);
        Cleaner.add(this);
    }

    Dispatch(StdObjRef objRef, Uuid iid) throws IOException {
        this.objRef = objRef;
        this.iid = iid;
        // queryInterface runs before Cleaner.add, so a query that throws leaves nothing
        // registered.
        queryInterface();
        Cleaner.add(this);
    }

    private static StdObjRef refOf(Object obj) throws IOException {
        if (obj instanceof Dispatch) {
            return ((Dispatch) obj).getObjRef();
        }
        if (obj instanceof StdObjRef) {
            return (StdObjRef) obj;
        }
        // Any other Java object is exported locally, so the proxy wraps this runtime's own
        // reference to it.
        return ObjectRegistry.exportObject(obj, null, null);
    }

    StdObjRef getObjRef() {
        return objRef;
    }

    /** Moves the reference to the proxy's interface. */
    void queryInterface() throws IOException {
        if (objRef != null && iid != null) {
            // Within the Dispatch(StdObjRef, Uuid) constructor authInfo is still null here, so the
            // query goes without credentials.
            objRef = objRef.forInterface(iid, authInfo);
        }
    }

    /** Gives the remote object's references back. */
    public void release() {
        Cleaner.release(this);
    }

    // -- calls by name

    /** Calls a method, or gets or puts a property, by name through IDispatch. */
    public Object invoke(String name, int flags, Object[] args) throws IOException {
        // Each call makes two round trips, because the name is resolved afresh every time.
        GetIdsOfNames ids = new GetIdsOfNames(name);
        objRef.invoke(ids, Constants.IID_IDISPATCH, authInfo);
        if (ids.isFailed()) {
            throw new AutomationException(DISP_E_UNKNOWNNAME, name);
        }
        // Opnum 6 is IDispatch::Invoke: it follows IUnknown's three methods, GetTypeInfoCount,
        // GetTypeInfo and GetIDsOfNames.
        Request call = new Request(6, null, name, Constants.IID_IDISPATCH) {
            void writeBody(NdrOutputStream out) throws IOException {
                writeHeader(out);
                writeInvokeRequest(out, ids.getId(), flags, args);
            }
        };
        objRef.invoke(call, Constants.IID_IDISPATCH, authInfo);
        return readInvokeResult(call.getStream());
    }

    /** Calls a method by name. */
    public Object invokeMethodByName(String name, Object[] args) throws IOException {
        return invoke(name, DISPATCH_METHOD, args);
    }

    /** Gets a property by name. */
    public Object getPropertyByName(String name) throws NoSuchFieldException, IOException {
        return propertyGet(name, new Object[0]);
    }

    /** Gets a property by name, with its parameter. */
    public Object getPropertyByName(String name, Object param) throws NoSuchFieldException, IOException {
        return propertyGet(name, new Object[] {param});
    }

    private Object propertyGet(String name, Object[] args) throws NoSuchFieldException, IOException {
        try {
            return invoke(name, DISPATCH_PROPERTYGET, args);
        } catch (AutomationException e) {
            // Only an unknown name becomes NoSuchFieldException; every other code is rethrown as
            // it came.
            if (e.getCode() == DISP_E_UNKNOWNNAME) {
                throw new NoSuchFieldException(name);
            }
            throw e;
        }
    }

    /**
     * The running object of a class, and the object that a moniker names, come from the
     * running object table of Windows' native COM, which this pure-Java runtime does without.
     */
    public static Object getActiveObject(String clsid) throws IOException {
        throw new AutomationException(MK_E_UNAVAILABLE, clsid);
    }

    public static Object bindUsingMoniker(String displayName) throws IOException {
        throw new AutomationException(MK_E_UNAVAILABLE, displayName);
    }

    /** The body of IDispatch::Invoke after its ORPCTHIS: dispatch id, flags and DISPPARAMS, no named arguments. */
    static void writeInvokeRequest(NdrOutputStream out, int dispId, int flags, Object[] args) throws IOException {
        out.writeInt(dispId, null, null);
        // riid always goes as the null UUID.
        out.writeUuid(Constants.NULL_UUID, null);
        out.writeUnsignedInt(LOCALE_USER_DEFAULT, null, null);
        out.writeUnsignedInt(flags, null, null);
        out.writePointer(null, null);
        out.writeUnsignedInt(0L, null, null);
        // The first args.length is cArgs; the second counts the argument array's elements just
        // before they are written.
        out.writeUnsignedInt(args.length, null, null);
        out.writeUnsignedInt(0L, null, null);
        out.writeUnsignedInt(args.length, null, null);
        for (int i = 0; i < args.length; i++) {
            out.writePointer(null, null);
        }
        // the arguments go last first, as rgvarg holds them
        for (int i = args.length - 1; i >= 0; i--) {
            // Each argument is wrapped as a Variant of type 12, VT_VARIANT.
            new Variant(null, 12, args[i]).write(out);
        }
        // Picks align(4) when paddingFor(8) is at least 4, else align(8). For example, at position
        // 18 paddingFor(8) is 6, so align(4) takes it to 20; at 22 it is 2, so align(8) takes it
        // to 24.
        out.align(out.paddingFor(8) >= 4 ? 4 : 8);
        // No by-reference arguments are sent, so the closing words are zero.
        out.writeUnsignedInt(0L, null, null);
        out.writeUnsignedInt(0L, null, null);
        out.writeUnsignedInt(0L, null, null);
    }

    /** The result of IDispatch::Invoke, or the exception that its EXCEPINFO and HRESULT tell of. */
    static Object readInvokeResult(NdrInputReader in) throws IOException {
        // Of the reply, only the result VARIANT, the error code, source, description and the final
        // HRESULT are kept; every other field is read only to move past it.
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        Variant result = new Variant(null);
        result.read(in);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        long code = in.readUnsignedInt(null, null);
        String source = in.readBstrPointer(null);
        String description = in.readBstrPointer(null);
        in.readBstrPointer(null);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        long hresult = in.readUnsignedInt(null, null);
        // A nonzero HRESULT throws with the EXCEPINFO code if there is one, else with the HRESULT
        // itself. For example, code 0 and HRESULT 0x80020009 throw with 0x80020009.
        if (hresult != 0) {
            throw new AutomationException(code != 0 ? code : hresult, source, description);
        }
        return result.getVARIANT();
    }

    // -- calls through the vtable

    /**
     * Calls the member at a vtable slot of the proxy's interface. Out
     * parameters and the return value come back in the one-element arrays
     * that args holds for them.
     */
    public void vtblInvoke(String name, int slot, Object[] args) throws IOException {
        // Both setters run before buildRequest, which turns the arguments into the bytes that are
        // sent.
        Marshaller marshaller = new Marshaller(iid, slot, args);
        marshaller.setIid(iid);
        marshaller.setVersion(5, RemoteObjectResolver.protocolMinor);
        Request call = new Request(slot, marshaller.buildRequest().toByteArray(), name, iid);
        objRef.invoke(call, iid, authInfo);
        NdrInputReader in = call.getStream();
        // The out parameters come before the HRESULT that ends the response; reading them fills
        // the one-element arrays in args.
        marshaller.readOutParams(in);
        long hresult = in.readUnsignedInt(null, null);
        if (hresult != 0) {
            // The call's own recorded error wins; otherwise the exception carries only the HRESULT
            // and the member name.
            AutomationException error = call.getLastError();
            throw error != null ? error : new AutomationException(hresult, name);
        }
    }

    // -- the runtime

    static synchronized Executor getExecutor() {
        if (executor == null) {
            SpiStarter.start();
        }
        return executor;
    }

    static void setExecutor(Executor e) {
        executor = e;
    }

    /**
     * Unlike getExecutor, this never starts the SPI, so it may return null.
     */
    static Executor getThreadManager() {
        return executor;
    }

    /** Releases the remote references when the JVM stops. */
    static void initialize() {
        // Each call registers one more ShutdownHook.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
    }

    /** Starts the check that lets exported objects go once their release delay has passed, or their clients' pings stopped. */
    static void start() {
        // executor is used directly here, so it must already be set. Every
        // PONG_SLEEP_INTERVAL_MILLIS the task expires proxies first, then releases orphans against
        // the current time.
        executor.executeRepeatedly(new Executable() {
            public void execute() {
                ObjectRegistry.expireProxies();
                ObjectRegistry.releaseOrphans(System.currentTimeMillis());
            }
        }, Constants.PONG_SLEEP_INTERVAL_MILLIS);
    }

    /** Native mode needs the native COM runtime of Windows, which this pure-Java runtime does without. */
    static boolean isNativeMode() {
        return false;
    }

    static boolean isPingingEnabled() {
        return !RuntimeSettings.isPingingDisabled();
    }

    static boolean isDeferredReleaseEnabled() {
        return RuntimeSettings.isDeferredReleaseEnabled();
    }

    /**
     * Synchronized, so only one instance is ever created.
     */
    static synchronized Dispatch getInstance() {
        if (instance == null) {
            instance = new Dispatch();
        }
        return instance;
    }

    boolean executeOnce(Executable task, Object context, CallerCredentials credentials) {
        // Goes through getExecutor, so it may start the SPI on its first use.
        return getExecutor().executeOnce(task, context, credentials);
    }
}

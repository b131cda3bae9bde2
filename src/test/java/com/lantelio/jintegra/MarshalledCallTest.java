/*
 * Exercises marshalling on both sides without a socket. A test builds a client request with
 * Marshaller or Request, serve hands its bytes to the exported object's stub as a connection
 * would, and readReply positions a reader for the client to parse the result. unlockAndDescribe
 * runs before these tests and is also called by the other tests' child JVMs. It licenses Calc and
 * registers the ICalc description that gives each opnum its parameters. The tests cover typed
 * calls, records, named arguments, Java exceptions, IDispatch by name and VARIANT round trips.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A typed call and an IDispatch call made through the runtime's own two
 * halves, with the bytes handed from one to the other in place of a socket.
 */
public class MarshalledCallTest {

    /**
     * The tests call mix, fail and sum at opnums 7, 8 and 9, in the order of the description
     * below.
     */
    public interface ICalc {
        double mix(int i, double d, String s, boolean b, Date t, int[] io, int[] arr);

        int fail(int code);

        int sum(Point p);
    }

    /** A record: its fields travel in place. */
    public static class Point {
        public int x;
        public int y;
    }

    /**
     * twice and who are not in ICalc, so they can be reached only by name through IDispatch.
     */
    public static class Calc implements ICalc {
        public double mix(int i, double d, String s, boolean b, Date t, int[] io, int[] arr) {
            // Worked: io {21} with an arr of length 3 becomes 21 * 2 + 3 = 45.
            io[0] = io[0] * 2 + arr.length;
            // With 4, 0.5, "four" and true, this gives 4 + 0.5 + 4 + 1000, plus the date's
            // milliseconds modulo 7.
            return i + d + s.length() + (b ? 1000 : 0) + t.getTime() % 7;
        }

        public int fail(int code) {
            throw new IllegalStateException("failed " + code);
        }

        public int sum(Point p) {
            return p.x + p.y;
        }

        public String twice(String s) {
            return s + s;
        }

        /** The caller of this call, as the runtime hands it to the called object. */
        public String who() {
            com.lantelio.spi.CallerCredentials caller = AuthInfo.getCallerCredentials();
            // Answers null when no caller credentials are present. Otherwise it joins domain and
            // user with a backslash, as in "LAB\alice".
            return caller == null ? null : caller.getCallerDomain() + "\\" + caller.getCallerUser();
        }
    }

    /**
     * A fixed IID shared by every JVM in these tests, so the server's description and the client's
     * agree.
     */
    static final Uuid IID_ICALC = new Uuid("6f2a8d10-3c4b-4e5f-9a1b-2c3d4e5f6a7b");
    static final int IN = Param.FLAG_IN;
    static final int OUT = Param.FLAG_OUT;
    /**
     * Marks an output that carries the method's return value.
     */
    static final int RETVAL = Param.FLAG_OUT | Param.FLAG_RETVAL;

    @BeforeClass
    public static void unlockAndDescribe() {
        // the runtime's own unlock path, which ConnectionPoint.init4 takes
        PDUManagerImpl.licenseClass(Calc.class);
        // Each member lists the Java parameter types, then one Param for each wire slot with the
        // return last. So mix has seven Java parameters but eight Params.
        InterfaceDesc desc = new InterfaceDesc(IID_ICALC, ICalc.class, null, 4, new MemberDesc[] {
            new MemberDesc("mix",
                new Class[] {int.class, double.class, String.class, boolean.class, Date.class, int[].class, int[].class},
                new Param[] {
                    new Param("i", 3, IN, 0, null, null),
                    new Param("d", 5, IN, 0, null, null),
                    new Param("s", 8, IN, 0, null, null),
                    new Param("b", 11, IN, 0, null, null),
                    new Param("t", 7, IN, 0, null, null),
                    new Param("io", 0x4003, IN | OUT, 0, null, null),
                    new Param("arr", 0x2003, IN, 0, null, null),
                    new Param("ret", 5, RETVAL, 0, null, null)}),
            new MemberDesc("fail", new Class[] {int.class}, new Param[] {
                new Param("code", 3, IN, 0, null, null),
                new Param("ret", 3, RETVAL, 0, null, null)}),
            new MemberDesc("sum", new Class[] {Point.class}, new Param[] {
                new Param("p", 29, IN, 1, null, Point.class),
                new Param("ret", 3, RETVAL, 0, null, null)})});
        InterfaceDesc.descsByUuid.put(IID_ICALC, desc);
        InterfaceDesc.register(IID_ICALC);
    }

    /**
     * What the server does with a request's stub: the connection reads the
     * ORPCTHIS, the stub dispatches the call, and the reply is the ORPCTHAT
     * followed by the call's output.
     */
    private static byte[] serve(ComStubObject stub, Uuid ipid, int op, byte[] request) throws IOException {
        // Skips the request's first 32 bytes, the part the connection would consume, so
        // dispatchCall starts at the call's parameters.
        NdrInputReader din = new NdrInputReader(true, new ByteArrayInputStream(request), null);
        din.readFully(new byte[32], null);
        NdrOutputStream dout = new NdrOutputStream(true, null);
        stub.dispatchCall(din, dout, ipid, op);
        NdrOutputStream reply = new NdrOutputStream(true, null);
        // What writeFaultPdu writes with a null argument goes ahead of the call's output.
        // readResponse consumes it on the client side.
        ConnectionPduHandler.writeFaultPdu(reply, null);
        byte[] body = dout.toByteArray();
        reply.writeBytes(body, 0, body.length, null);
        return reply.toByteArray();
    }

    private static NdrInputReader readReply(byte[] reply, Rpc rpc) throws IOException {
        NdrInputReader in = new NdrInputReader(true, new ByteArrayInputStream(reply), null);
        // Consumes the reply's leading part, so the returned reader is positioned at the output
        // parameters.
        rpc.readResponse(in);
        return in;
    }

    @Test
    public void typedCallCarriesEachParameterKindAndTheReturn() throws Exception {
        Calc calc = new Calc();
        StdObjRef ref = ObjectRegistry.exportObject(calc, IID_ICALC, null);
        ComStubObject stub = ObjectRegistry.lookupByUuid(ref.ipid);

        Date when = new Date(1700000000123L);
        int[] io = {21};
        double[] ret = new double[1];
        Object[] args = {new Integer(4), new Double(0.5), "four", Boolean.TRUE, when, io, new int[] {1, 2, 3}, ret};
        Marshaller client = new Marshaller(IID_ICALC, 7, args);
        client.setIid(IID_ICALC);
        // The IID and version are set before buildRequest, which writes them into the request.
        client.setVersion(5, 7);
        byte[] reply = serve(stub, ref.ipid, 7, client.buildRequest().toByteArray());

        NdrInputReader in = readReply(reply, new Request(7, null, "mix", IID_ICALC));
        client.readOutParams(in);
        // After the out parameters comes the call's status as an unsigned int, 0 on success.
        assertEquals(0L, in.readUnsignedInt(null, null));
        assertEquals(4 + 0.5 + 4 + 1000 + when.getTime() % 7, ret[0], 0.0);
        assertEquals(45, io[0]);
    }

    @Test
    public void aRecordParameterIsReadInPlaceOnBothPasses() throws Exception {
        StdObjRef ref = ObjectRegistry.exportObject(new Calc(), IID_ICALC, null);
        ComStubObject stub = ObjectRegistry.lookupByUuid(ref.ipid);
        Point p = new Point();
        p.x = 3;
        p.y = 4;
        int[] ret = new int[1];
        // ret takes sum's return: 3 + 4 = 7, read back in place after the record travelled.
        Marshaller client = new Marshaller(IID_ICALC, 9, new Object[] {p, ret});
        client.setIid(IID_ICALC);
        client.setVersion(5, 7);
        NdrInputReader in = readReply(serve(stub, ref.ipid, 9, client.buildRequest().toByteArray()),
            new Request(9, null, "sum", IID_ICALC));
        client.readOutParams(in);
        assertEquals(0L, in.readUnsignedInt(null, null));
        assertEquals(7, ret[0]);
    }

    @Test
    public void aNamedArgumentTakesItsOwnSlotInAMethodCall() throws Exception {
        ComStubObject stub = ObjectRegistry.lookupByUuid(ObjectRegistry.exportObject(new Calc(), IID_ICALC, null).ipid);
        Variant a = new Variant("a");
        Variant b = new Variant("b");
        Variant[] args = {a, b};
        // rgvarg[0], the last read, is named as argument 1
        stub.reorderArguments(args, new int[] {1}, Dispatch.DISPATCH_METHOD);
        // The named argument ends in slot 1, and slot 0 stays null because no positional argument
        // fills it.
        assertSame(b, args[1]);
        assertNull(args[0]);
    }

    @Test
    public void javaExceptionComesBackWithItsCode() throws Exception {
        StdObjRef ref = ObjectRegistry.exportObject(new Calc(), IID_ICALC, null);
        ComStubObject stub = ObjectRegistry.lookupByUuid(ref.ipid);

        Object[] args = {new Integer(3), new int[1]};
        Marshaller client = new Marshaller(IID_ICALC, 8, args);
        client.setIid(IID_ICALC);
        client.setVersion(5, 7);
        NdrInputReader in = readReply(serve(stub, ref.ipid, 8, client.buildRequest().toByteArray()),
            new Request(8, null, "fail", IID_ICALC));
        client.readOutParams(in);
        // On the typed path the failure shows only as the status after the out parameters.
        assertEquals(AutomationException.DISP_E_EXCEPTION, in.readUnsignedInt(null, null));

        // by name, the EXCEPINFO brings the code, the source and the description
        Uuid dispatchIpid = stub.getInterfaceRef(Constants.IID_IDISPATCH).ipid;
        // The same stub exposes IDispatch under its own IPID. The DISPID comes from GetIdsOfNames
        // through serve.
        int id = dispId(stub, dispatchIpid, "fail");
        try {
            invoke(stub, dispatchIpid, id, new Object[] {new Integer(3)});
            fail("no exception");
        } catch (AutomationException e) {
            assertEquals(AutomationException.DISP_E_EXCEPTION, e.getCode());
            assertEquals(IllegalStateException.class.getName(), e.getSource());
            assertEquals("failed 3", e.getDescription());
        }
    }

    /**
     * Sends GetIdsOfNames for one name at opnum 5 and returns the DISPID, failing the test if the
     * stub reports a failure.
     */
    private static int dispId(ComStubObject stub, Uuid ipid, String name) throws IOException {
        GetIdsOfNames ids = new GetIdsOfNames(name);
        ids.setVersion(5, 7);
        NdrOutputStream out = new NdrOutputStream(true, null);
        ids.writeBody(out);
        NdrInputReader in = new NdrInputReader(true, new ByteArrayInputStream(serve(stub, ipid, 5, out.toByteArray())), null);
        ids.readBody(in);
        assertEquals(false, ids.isFailed());
        return ids.getId();
    }

    /**
     * Sends Invoke at opnum 6 with a header and the request body. readInvokeResult returns the
     * result, or throws AutomationException built from the returned EXCEPINFO.
     */
    private static Object invoke(ComStubObject stub, Uuid ipid, int id, Object[] args) throws IOException {
        Request call = new Request(6, null, "Invoke", Constants.IID_IDISPATCH);
        call.setVersion(5, 7);
        NdrOutputStream out = new NdrOutputStream(true, null);
        call.writeHeader(out);
        Dispatch.writeInvokeRequest(out, id, Dispatch.DISPATCH_METHOD, args);
        return Dispatch.readInvokeResult(readReply(serve(stub, ipid, 6, out.toByteArray()), call));
    }

    @Test
    public void invokeByNameFindsTheMethodThroughGetIdsOfNames() throws Exception {
        StdObjRef ref = ObjectRegistry.exportObject(new Calc(), IID_ICALC, null);
        ComStubObject stub = ObjectRegistry.lookupByUuid(ref.ipid);
        Uuid dispatchIpid = stub.getInterfaceRef(Constants.IID_IDISPATCH).ipid;

        // The upper-case name still finds mix.
        int id = dispId(stub, dispatchIpid, "MIX");
        // A Short is accepted for the int parameter. Boolean.FALSE adds nothing, and new Date(7)
        // gives 7 % 7 = 0, so the result is 4 + 0.5 + 4 = 8.5.
        Object result = invoke(stub, dispatchIpid, id, new Object[] {new Short((short) 4), new Double(0.5), "four",
            Boolean.FALSE, new Date(7), new int[] {1}, new int[] {9, 9}});
        assertEquals(new Double(4 + 0.5 + 4), result);
        // An unknown name gives -1 rather than an exception.
        assertEquals(-1, stub.getIdOfName("NOSUCHMETHOD"));
    }

    /**
     * Writes a Variant of the given vt, reads it into a fresh Variant and returns the value it
     * holds.
     */
    private static Object roundTrip(Object value, int vt) throws IOException {
        NdrOutputStream out = new NdrOutputStream(true, null);
        new Variant("v", vt, value).write(out);
        Variant read = new Variant("v");
        read.read(new NdrInputReader(true, new ByteArrayInputStream(out.toByteArray()), null));
        return read.getVARIANT();
    }

    @Test
    public void everyVariantTypeReadsBackEqual() throws Exception {
        Object[] values = {
            new Short((short) -7), new Integer(-70000), new Float(1.25f), new Double(-2.5e300),
            new Date(1700000000123L), "text \u00e9", Boolean.TRUE, Boolean.FALSE,
            new BigDecimal("-12345.6789"), new Byte((byte) 200), new Long(1L << 40), new Character('x')};
        for (int i = 0; i < values.length; i++) {
            // Every value goes through vt 12 and must come back as an equal object of the same
            // class, so a Short that came back as an Integer would fail.
            assertEquals(values[i], roundTrip(values[i], 12));
        }
        assertNull(roundTrip(null, 12));
        // The same Long comes back when written with vt 10.
        assertEquals(new Long(0x80020004L), roundTrip(new Long(0x80020004L), 10));
        assertArrayEquals(new int[] {1, -2, 3}, (int[]) roundTrip(new int[] {1, -2, 3}, 12));
        assertArrayEquals(new String[] {"a", null, "c"}, (String[]) roundTrip(new String[] {"a", null, "c"}, 12));
        assertArrayEquals(new Object[] {"a", new Integer(2), null},
            (Object[]) roundTrip(new Object[] {"a", new Integer(2), null}, 0x200c));

        // an object travels as an interface pointer, and in this JVM comes back as itself
        Calc calc = new Calc();
        assertSame(calc, roundTrip(calc, 12));
    }
}

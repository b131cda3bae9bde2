/*
 * Frame lengths and context ids are always read as little-endian, ignoring the data representation
 * in each header that a Windows endpoint honours, so senders that use big-endian are not
 * understood here. The answer always carries one IDispatch reference and success, whatever
 * interfaces were requested, whereas the Windows activator returns one result for each requested
 * interface.
 */
package com.lantelio.jintegra;

import com.lantelio.ocxhost.StandInHost;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/*
 * Stand-in for the activator of a Windows host, the part of its service control manager that
 * answers IRemoteActivation::RemoteActivation (opnum 0). It listens on this machine's loopback
 * at the port it is given (0: any free one) and prints its binding, host[port]. Whatever class id
 * it is asked for, it creates a StandInHost in this JVM and answers its reference. All other
 * traffic, binds, NTLM and the OXID resolver's calls, it passes on to the runtime's own listener
 * here, as the host's resolver would serve them. The runtime starts its listener behind the
 * licence check, so started alone, with no licence, this refuses there.
 */
public final class StandInActivator implements Runnable {

    private static final int BIND = 11;
    private static final int ALTER_CONTEXT = 14;
    private static final int REQUEST = 0;

    private final DataInputStream from;
    private final OutputStream to;
    private final OutputStream back;
    /** The presentation contexts bound to IRemoteActivation, when this pump is the client's. */
    private final Set activations;

    private StandInActivator(InputStream from, OutputStream to, OutputStream back, Set activations) {
        this.from = new DataInputStream(from);
        this.to = to;
        this.back = back;
        this.activations = activations;
    }

    public static void main(String[] args) throws IOException {
        ConnectionRegistry.initialize(-1);
        int runtimePort = ConnectionRegistry.getLocalPort();
        ServerSocket listener = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 0, 50, InetAddress.getLoopbackAddress());
        System.out.println(listener.getInetAddress().getHostAddress() + "[" + listener.getLocalPort() + "]");
        System.out.flush();
        while (true) {
            Socket client = listener.accept();
            Socket runtime = new Socket(InetAddress.getLoopbackAddress(), runtimePort);
            OutputStream toClient = client.getOutputStream();
            new Thread(new StandInActivator(client.getInputStream(), runtime.getOutputStream(), toClient, new HashSet())).start();
            new Thread(new StandInActivator(runtime.getInputStream(), toClient, null, null)).start();
        }
    }

    /** Passes whole PDUs on, and answers the activation requests of the client's pump itself. */
    public void run() {
        try {
            while (true) {
                byte[] pdu = new byte[16];
                from.readFully(pdu);
                int length = (pdu[8] & 0xff) | (pdu[9] & 0xff) << 8;
                byte[] whole = new byte[length];
                System.arraycopy(pdu, 0, whole, 0, 16);
                from.readFully(whole, 16, length - 16);
                if (activations != null && whole[2] == REQUEST && activations.contains(new Integer(shortAt(whole, 20)))) {
                    send(back, activate(whole));
                    continue;
                }
                if (activations != null && (whole[2] == BIND || whole[2] == ALTER_CONTEXT) && isActivation(whole)) {
                    activations.add(new Integer(shortAt(whole, 28)));
                }
                send(to, whole);
            }
        } catch (IOException e) {
            // the connection closed
        }
    }

    private static int shortAt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    /** Whether the first presentation context of a bind or alter_context names IRemoteActivation. */
    private static boolean isActivation(byte[] bind) throws IOException {
        NdrOutputStream iid = new NdrOutputStream(true, null);
        iid.writeUuid(Constants.IID_IREMOTE_ACTIVATION, null);
        byte[] want = iid.toByteArray();
        for (int i = 0; i < 16; i++) {
            if (bind[32 + i] != want[i]) {
                return false;
            }
        }
        return true;
    }

    private static void send(OutputStream out, byte[] pdu) throws IOException {
        synchronized (out) {
            out.write(pdu);
            out.flush();
        }
    }

    /** The response to RemoteActivation: a new StandInHost's OXID, bindings and reference. */
    private static byte[] activate(byte[] request) throws IOException {
        StdObjRef ref = ObjectRegistry.exportObject(new StandInHost(), Constants.IID_IDISPATCH, null);
        Moniker bindings = OxidHandler.getBindings();
        NdrOutputStream body = new NdrOutputStream(true, null);
        ConnectionPduHandler.writeFaultPdu(body, null);
        body.writeHyper(ObjectRegistry.getStartTime(), null, null);
        body.writeUnsignedLong(body.nextReferentId(), null, null);
        body.writeUnsignedLong(bindings.computeSize() - 2, null, null);
        bindings.write(body);
        body.writeUuid(ObjectRegistry.getLocalUuid(), null);
        body.writeUnsignedLong(0L, null, null);
        body.writeUnsignedShort(5, null, null);
        body.writeUnsignedShort(7, null, null);
        body.writeUnsignedLong(0L, null, null);
        body.writeUnsignedLong(body.nextReferentId(), null, null);
        body.writeUnsignedLong(1L, null, null);
        ref.marshal(body, Constants.IID_IDISPATCH, false);
        body.writeUnsignedLong(0L, null, null);
        body.writeUnsignedLong(0L, null, null);
        byte[] stub = body.toByteArray();

        NdrOutputStream pdu = new NdrOutputStream(true, null);
        new RpcFragmentHeader(2, 3, NdrInputReader.unsignedIntAt(true, request, 12)).write(pdu);
        pdu.writeUnsignedInt(stub.length, null, null);
        pdu.writeUnsignedShort(shortAt(request, 20), null, null);
        pdu.writeUnsignedShort(0, null, null);
        pdu.writeBytes(stub, 0, stub.length, null);
        byte[] response = pdu.toByteArray();
        RpcFragmentHeader.writeFragLengths(response, response.length, 0, true);
        return response;
    }
}

/*
 * Serves one RPC connection. newPDU reads each incoming frame from the stream and dispatches it by
 * packet type to the bind, alter-context, auth or request handler. A bind records the peer's
 * maximum receive fragment size and sends a bind ack. The NTLM state in that ack is later used by
 * auth handling to build caller credentials. Request fragments are gathered per call id until the
 * last one arrives, then the whole request is parsed and passed to the OxidHandler registry or
 * instance. Replies go out through sendResponsePdu or sendFragmentedPdu, which share the output
 * stream. Connection listeners are static and shared by every handler.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.PDUFeedable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ConnectionPduHandler implements PDUFeedable, RpcPduPart {

    private OutputStream out;
    private String endpoints[];
    private int port;
    /**
     * Call id placed in each bind ack; it starts at 1 and goes up by one per bind ack sent.
     */
    private int nextCallId = 1;
    private PrintStream debugStream;
    /**
     * Log prefix, replaced by one built from the product name once a request has been parsed.
     */
    private String logPrefix = decryptString("");
    private InetAddress address;

    /**
     * Stays true until the first request without an object UUID, so listeners get at most one
     * opened notification per handler.
     */
    private boolean newConnectionPending = true;
    /**
     * Set by sendPdu. While it is null no bind has happened, and a request gets a fault reply
     * instead of being processed.
     */
    private RpcBindAckPdu bindAck;
    private CallerCredentials callerCredentials;
    private Uuid activityUuid;

    /**
     * Static, so listeners added here are notified for every connection handled in the process.
     */
    private static Vector connectionListeners = new Vector();

    /**
     * Maps a call id (as Long) to the bytes gathered so far for that fragmented request.
     */
    private Hashtable fragmentBuffers = new Hashtable();
    private int pduCount;
    private int remotePort;
    /**
     * Taken from the bind PDU. sendFragmentedPdu sizes its fragments from it, so a bind must come
     * before any fragmented reply.
     */
    private int maxFragmentSize;
    /**
     * Length of the request now being parsed; readActivityUuid uses it as the upper bound for
     * declared entry sizes.
     */
    private int requestLength;

    ConnectionPduHandler(OutputStream out, String[] endpoints, int port, InetAddress address, int remotePort) {
        this.endpoints = endpoints;
        this.port = port;
        this.out = out;
        this.address = address;
        this.remotePort = remotePort;
    }

    /**
     * The reply is sent before the association UUID is stored, so the bind ack is built from the
     * bind PDU alone.
     */
    private final void handleBindPdu(NdrInputReader in) throws IOException {

        RpcBindPdu bindPdu = new RpcBindPdu(in);

        maxFragmentSize = bindPdu.getMaxRecvFrag();

        sendPdu(bindPdu);

        activityUuid = bindPdu.getAssocUuid();

    }

    /**
     * Uses nextCallId rather than the bind's own call id, and stores the ack so later auth and
     * request PDUs can reach its NTLM state.
     */
    private final RpcBindAckPdu sendPdu(RpcBindPdu bindPdu) throws IOException {
        NdrOutputStream body = new NdrOutputStream(true, debugStream);
        bindAck = new RpcBindAckPdu(bindPdu, nextCallId++, port + "");
        bindAck.write(body);

        byte[] buffered = body.toByteArray();

        // The fragment and auth lengths are known only once the whole ack is serialized, so they
        // are patched into the finished buffer.
        RpcFragmentHeader.writeFragLengths(buffered, buffered.length, bindAck.getAuthLength(), true);

        body.trace(buffered);
        out.write(buffered);
        return bindAck;
    }

    /**
     * Checks the NTLM response only when the bind ack holds NTLM state and the auth PDU has an NT
     * response; otherwise the names are kept with authenticated set to false. It reads bindAck, so
     * a bind must have been handled first.
     */
    private final void handleAuthPdu(NdrInputReader in) throws IOException {
        RpcFragmentHeader fragHead = new RpcFragmentHeader(in);
        RpcAuth3Pdu auth3Pdu = new RpcAuth3Pdu(in, fragHead);

        if (bindAck.ntlmAuth != null && auth3Pdu.ntResponse != null) {
            boolean authenticated = bindAck.ntlmAuth.checkResponse(auth3Pdu.domainName, auth3Pdu.userName,
                auth3Pdu.ntResponse, auth3Pdu.lmResponse);

            Log.log(Log.LEVEL_DEBUG, decryptString("") + auth3Pdu.userName + ""
                + auth3Pdu.domainName + decryptString(""));

            callerCredentials = new CallerCredentialsImpl(auth3Pdu.userName, auth3Pdu.domainName, authenticated);
        } else {
            Log.log(Log.LEVEL_DEBUG, decryptString("") + auth3Pdu.userName
                + "" + auth3Pdu.domainName + decryptString(""));

            callerCredentials = new CallerCredentialsImpl(auth3Pdu.userName, auth3Pdu.domainName, false);
        }

    }

    /**
     * The reply reuses the alter-context PDU's call id and is written with an auth length of 0.
     */
    private final void handleAlterContextPdu(NdrInputReader in) throws IOException {

        RpcFragmentHeader fragHeader = new RpcFragmentHeader(in);

        RpcAlterContextPdu alterContextPdu = new RpcAlterContextPdu(in, fragHeader);
        activityUuid = alterContextPdu.getAssocUuid();

        RpcBindAckPdu authReply = new RpcAlterContextRespPdu(alterContextPdu, alterContextPdu.getCallId(), port + "");

        // send the pdu
        NdrOutputStream body = new NdrOutputStream(true, debugStream);
        authReply.write(body);

        byte[] buffered = body.toByteArray();
        RpcFragmentHeader.writeFragLengths(buffered, buffered.length, 0, true);
        body.trace(buffered);

        out.write(buffered);

    }

    /**
     * Prints a fixed label followed by the number of registered listeners.
     */
    static void printConnectionCount(PrintStream ps) {
        ps.println(decryptString("") + connectionListeners.size());
    }

    static void addConnectionListener(ConnectionListener listener) {
        connectionListeners.addElement(listener);
    }

    static void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.removeElement(listener);
    }

    /**
     * On open, each listener gets the peer address plus the caller domain, user and authenticated
     * flag, or null, null and false if no auth PDU was seen. The first listener that returns false
     * stops the loop with an IOException, so later listeners are not asked.
     */
    private final void notifyConnectionListeners(boolean opened) throws IOException {

        for (Enumeration e = connectionListeners.elements(); e.hasMoreElements();) {

            ConnectionListener listener = (ConnectionListener) e.nextElement();

            if (opened) {

                String domain = (callerCredentials == null) ? null : callerCredentials.getCallerDomain();

                String user = (callerCredentials == null) ? null : callerCredentials.getCallerUser();

                boolean authenticated = (callerCredentials == null) ? false : callerCredentials.isCallerAuthenticated();

                if (!listener.newConnection(address, domain, user, authenticated)) {
                    throw new IOException(ErrorMessages.CONNECTION_LISTENER_REJECTED_CONNECTION);
                }
            } else {

                listener.connectionClosed(address);
            }
        }
    }

    /**
     * Reads alloc hint, context id and opnum after the header, plus the object and activity UUIDs
     * when the header flags an object UUID.
     */
    private final void handleRequestPdu(NdrInputReader in) throws IOException {

        RpcFragmentHeader fragHeader = new RpcFragmentHeader(in);

        long allocHint = in.readUnsignedInt(decryptString(""), decryptString(""));
        int contextId = in.readUnsignedShort(decryptString(""), decryptString(""));
        int opnum = in.readUnsignedShort(decryptString(""), decryptString(""));
        Uuid objectUuid = null, pfactUuid = null;

        if (fragHeader.hasObjectUuid()) {

            objectUuid = in.readUuid(decryptString(""), decryptString(""));

            in.setPacketAlignment(true); // alignment

            pfactUuid = readActivityUuid(in);

        }

        in.setPacketAlignment(true); // alignment

        // Object calls return before the new-connection check, so they never trigger listener
        // notification; they are also the only path that passes caller credentials.
        if (objectUuid != null) {
            logPrefix = ErrorMessages.PRODUCT_NAME + decryptString("");
            OxidHandler.registry.scheduleCall(this, in, opnum, fragHeader.getCallId(), contextId, objectUuid, pfactUuid,
                fragHeader.getAuthLength(), callerCredentials, debugStream);
            return;
        }

        // A rejecting listener throws out of here, so processRequest is not reached for that
        // request.
        if (newConnectionPending) {

            logPrefix = ErrorMessages.PRODUCT_NAME + decryptString("");
            newConnectionPending = false;
            notifyConnectionListeners(true);
        }

        OxidHandler.instance.processRequest(this, in, opnum, fragHeader.getCallId(), contextId, objectUuid, pfactUuid,
            fragHeader.getAuthLength(), debugStream);

    }

    /**
     * Reads two unsigned shorts inside nested blocks, two unsigned ints and a UUID, which is
     * returned. If the following count is nonzero, it then reads an array of entries whose
     * contents are skipped.
     */
    private final Uuid readActivityUuid(NdrInputReader in) throws IOException {
        in.begin(decryptString(""));
        in.begin(decryptString(""));
        in.readUnsignedShort(decryptString(""), decryptString(""));
        in.readUnsignedShort(decryptString(""), decryptString(""));
        in.end();

        in.readUnsignedInt(decryptString(""), decryptString(""));
        in.readUnsignedInt(decryptString(""), decryptString(""));
        Uuid cid = in.readUuid(decryptString(""), decryptString(""));

        long actSize;

        if ((actSize = in.readUnsignedInt(decryptString(""), decryptString(""))) != 0) {

            in.begin(decryptString(""));
            long maxSize = in.readUnsignedInt(decryptString(""), decryptString(""));
            in.readUnsignedInt(decryptString(""), decryptString(""));

            // Each entry holds a UUID, a size, another UUID, an int and then size bytes, which are
            // read and discarded.
            for (int i = 0; i < maxSize; i++) {

                in.begin(decryptString(""));
                in.readUuid(decryptString(""), decryptString(""));
                long size = in.readUnsignedInt(decryptString(""), decryptString(""));
                // Bounds the allocation by the request's own length. For example, with
                // requestLength 200 a declared size of 4096 throws instead of allocating 4096
                // bytes.
                if (size < 0 || size > requestLength) {
                    throw new IOException("Invalid activity size: " + size);
                }
                in.readUuid(decryptString(""), decryptString(""));
                in.readUnsignedInt(decryptString(""), decryptString(""));
                in.readBytes(new byte[(int) size], decryptString(""));
            }

            // Pads to an 8-byte boundary after the entry array before closing the block.
            in.align(8);
            in.end();
        }

        in.end();
        return cid;
    }

    /* ---------------- callbacks -------------- */

    public void connectionClosed() {
    }

    /**
     * Reads a fixed-size header first, takes the fragment length from it, then reads the rest of
     * the frame so that body holds the whole frame. Each handler parses body through a fresh
     * reader.
     */
    public void newPDU(InputStream is) throws IOException {

        IRpcCommonHeader ccommon = (IRpcCommonHeader) InternalInstanciator.getObj(this);

        pduCount++;

        // read the header
        NdrInputReader in = new NdrInputReader(true, is, debugStream);
        // The count of header bytes read up front comes from ccommon.getValue(21).
        byte[] buffer = new byte[ccommon.getValue(21)];
        in.readBytes(buffer, 0, buffer.length, null);

        int len = RpcFragmentHeader.readFragLength(buffer, true);

        byte[] body = new byte[len];

        // A frame length shorter than the header already read cannot be split into header and
        // body, so the frame is logged and dropped.
        if (len < buffer.length) {

            // we have read more bytes than necessary for this frame

            Object[] os = {logPrefix, Integer.toString(pduCount), Integer.toString(buffer.length),
                Integer.toString(len) };
            Log.info(ErrorMessages.translate(ErrorMessages.PDU_HEADER_LARGER_THAN_BODY, os));
            in.trace(buffer);
            return;
        }

        // Copies the header to the front of body, then fills the rest. For example, a header of H
        // bytes and len 100 reads the remaining 100 - H bytes.
        System.arraycopy(buffer, 0, body, 0, buffer.length);

        in.readBytes(body, buffer.length, len - buffer.length, null);

        byte pduType = RpcFragmentHeader.getPacketType(body);

        if (pduType == ccommon.getValue(3)) {

            in.trace(body);
            handleBindPdu(new NdrInputReader(true, new ByteArrayInputStream(body), debugStream));

            return;
        }

        if (pduType == ccommon.getValue(6)) {

            handleAlterContextPdu(new NdrInputReader(true, new ByteArrayInputStream(body), debugStream));
            return;
        }

        if (pduType == ccommon.getValue(8)) {

            handleAuthPdu(new NdrInputReader(true, new ByteArrayInputStream(body), debugStream));
            return;
        }

        // Anything that is not a request at this point is logged and ends with a RuntimeException.
        if ((pduType != ccommon.getValue(0))) {
            in.trace(body);

            Object[] os = {logPrefix, Integer.toString(pduCount), Integer.toString(pduType)};
            Log.info(ErrorMessages.translate(ErrorMessages.NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER, os));
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_REQUEST_BUT_GOT, Integer.toString(pduType)));
        }

        // we got a request, clean up the NTLM stuff

        if (bindAck == null) {
            // no bind yet, so no interface: fault nca_s_unk_if
            sendResponsePdu(new RemoteRefException(0x1c010003L), RpcFragmentHeader.readCallId(body, true), 0);
            return;
        }

        // After the first request the NTLM exchange is over, so its state is closed and dropped.
        // An auth PDU that arrives later records unauthenticated credentials.
        if (bindAck.ntlmAuth != null) {
            bindAck.ntlmAuth.close();
            bindAck.ntlmAuth = null;
        }

        // Boxed so that it can be used as a Hashtable key.
        Long callid = new Long(RpcFragmentHeader.readCallId(body, true));

        // check for fragmentation
        ByteArrayOutputStream fragBuffer = (ByteArrayOutputStream) fragmentBuffers.get(callid);

        // No buffer plus a last-fragment flag means the request fits in one frame and is handled
        // at once.
        if (fragBuffer == null) {

            // first fragment

            if (RpcFragmentHeader.isLastFragment(body)) {

                Log.log(Log.LEVEL_DEBUG, logPrefix + pduCount + decryptString("") + callid);

                in.trace(body);
                requestLength = body.length;
                handleRequestPdu(new NdrInputReader(true, new ByteArrayInputStream(body), debugStream));

                return;

            }
        }

        // From here on the frame is one piece of a fragmented request.
        NdrInputReader req = in.withBytes(body);

        RpcFragmentHeader fragHead = new RpcFragmentHeader(req);
        int authLen = fragHead.getAuthLength();
        // A nonzero auth length gets 8 extra bytes for the auth header, and the result is trimmed
        // from the end. For example, 16 becomes 24.
        if (authLen != 0) {

            authLen += 8;
        }

        // Bytes of header and request fields skipped on later fragments: 24, or 40 when a 16-byte
        // object UUID is present.
        int reqFragLen = fragHead.hasObjectUuid() ? 40 : 24;

        if (fragBuffer == null) {

            // fragmented, first fragment
            Log.log(Log.LEVEL_DEBUG, logPrefix + pduCount + decryptString("") + callid);

            req.readUnsignedInt(decryptString(""), decryptString(""));

            fragBuffer = new ByteArrayOutputStream(body.length);

            fragmentBuffers.put(callid, fragBuffer);

            // The first fragment is kept whole apart from its auth trailer. This way the assembled
            // request starts with a header and request fields that handleRequestPdu can parse.
            fragBuffer.write(body, 0, body.length - authLen);

            return;

        } else if (!RpcFragmentHeader.isLastFragment(body)) {

            // fragment, not last
            Log.log(Log.LEVEL_DEBUG, logPrefix + pduCount + decryptString("") + callid);

            // Middle fragments add only their stub data, without header or auth trailer.
            fragBuffer.write(body, reqFragLen, body.length - authLen - reqFragLen);

            return;

        } else {

            // last fragment

            Log.log(Log.LEVEL_DEBUG, logPrefix + pduCount + decryptString("") + callid);

            // The last fragment adds everything after reqFragLen. For example, a 1000-byte body
            // with reqFragLen 24 adds 976 bytes.
            fragBuffer.write(body, reqFragLen, body.length - reqFragLen);

            // Removed before parsing, so a later request using the same call id starts a new
            // buffer.
            fragmentBuffers.remove(callid);

            byte[] fragment = fragBuffer.toByteArray();

            req.trace(fragment);

            // The assembled length bounds activity entry sizes for this request.
            requestLength = fragment.length;
            handleRequestPdu(new NdrInputReader(true, new ByteArrayInputStream(fragment), debugStream));

            return;
        }

    }

    /**
     * Synchronized so that frames from concurrent calls do not interleave on the shared stream. An
     * IOException while writing is caught here and not passed to the caller.
     */
    final synchronized void sendResponsePdu(NdrWritable response, long callId, int contextId) {

        IRpcCommonHeader ccommon = (IRpcCommonHeader) InternalInstanciator.getObj(this);

        try {

            // serialize the body / ndr
            NdrOutputStream body = new NdrOutputStream(true, debugStream);
            response.writeTo(body);

            byte[] bodyData = body.toByteArray();

            // create the fragment header
            NdrOutputStream frame = new NdrOutputStream(true, debugStream);
            // The header is written first so that the body bytes follow it in one buffer. The
            // lengths are patched after, with an auth length of 0.
            new RpcFragmentHeader(ccommon.getValue(2), ccommon.getValue(26), callId).write(frame);

            frame.writeBytes(bodyData, 0, bodyData.length, null);

            byte[] buffered = frame.toByteArray();

            RpcFragmentHeader.writeFragLengths(buffered, buffered.length, 0, true);
            frame.trace(buffered);

            out.write(buffered);

            out.flush();

        } catch (IOException e) {
        }
    }

    /**
     * With e null it writes two zero ints and closes the block. Otherwise it writes a referent id,
     * a one-entry extension array and a UUID, then the error object reference under the error
     * extension CLSID.
     */
    static final void writeFaultPdu(NdrOutputStream dst, AutomationException e) throws IOException {

        dst.begin(decryptString(""));
        dst.writeUnsignedInt(0, decryptString(""), decryptString(""));

        if (e == null) {

            dst.writeUnsignedInt(0, decryptString(""), decryptString(""));
            dst.end();
            return;

        } else {

            dst.writeUnsignedInt(dst.nextReferentId(), decryptString(""), decryptString(""));
            dst.begin(decryptString(""));

            dst.writeUnsignedInt(1, decryptString(""), decryptString(""));
            dst.writeUnsignedInt(0, decryptString(""), decryptString(""));
            dst.begin(decryptString(""));
            dst.writeUuid(new Uuid(decryptString("")), decryptString(""));
        }

        // Serializes the object reference once into a throwaway stream only to measure it. The
        // size excludes 4 bytes and is rounded up to a multiple of 8. For example, 53 bytes gives
        // size 49 and padding 7, so 56; a size of 48 gives padding 8, which adds nothing.
        NdrOutputStream sizing = new NdrOutputStream(true, null);
        StdObjRef.writeErrorCustomObjRef(sizing, e);
        int size = sizing.toByteArray().length - 4;
        int padding = 8 - size % 8;

        dst.writeUnsignedInt(size + ((padding != 8) ? padding : 0), decryptString(""), decryptString(""));
        /* serialized size */
        dst.writeUuid(Constants.ERROR_EXTENSION_CLSID, decryptString(""));

        // The object reference is serialized into a stream forked from dst and its bytes are
        // copied in after the size and CLSID.
        NdrOutputStream objRef = dst.forkWithOption(true);

        StdObjRef.writeErrorCustomObjRef(objRef, e);

        byte[] buffered = objRef.toByteArray();
        dst.writeBytes(buffered, 0, buffered.length, null);

    }

    /**
     * Splits the body into fragments of at most maxFragmentSize - 24 bytes. For example, 1024
     * gives 1000, so a 2500-byte body goes as 1000, 1000 and 500. The first fragment carries flag
     * getValue(24) and the last getValue(25); a single fragment carries both.
     */
    final synchronized void sendFragmentedPdu(NdrOutputStream body, long callId, int contextId, long authContext) {

        IRpcCommonHeader ccommon = (IRpcCommonHeader) InternalInstanciator.getObj(this);

        int reservedLen = maxFragmentSize - 24;

        try {

            byte[] bodyData = body.toByteArray();

            for (int i = 0; i < bodyData.length;) {

                int remaining = bodyData.length - i;
                int toCopy;

                if (remaining > reservedLen) {

                    // This runs on the first pass whenever the body needs more than one fragment,
                    // so a multi-fragment reply carries no auth trailer at all.
                    authContext = 0;
                    toCopy = reservedLen;

                } else {

                    toCopy = remaining;
                }

                int flags = (i == 0) ? ccommon.getValue(24) : 0;

                if (remaining == toCopy) {
                    flags |= ccommon.getValue(25);
                }

                // create the fragment head
                NdrOutputStream frame = new NdrOutputStream(true, debugStream);
                new RpcFragmentHeader(ccommon.getValue(1), flags, callId).write(frame);

                // Every fragment repeats the total body length, then the context id and two zero
                // bytes, before its slice of the body.
                frame.writeUnsignedInt(bodyData.length, decryptString(""), decryptString(""));
                frame.writeUnsignedShort(contextId, decryptString(""), decryptString(""));
                frame.writeByte(0, decryptString(""), decryptString(""));
                frame.writeByte(0, decryptString(""), decryptString(""));

                frame.writeBytes(bodyData, i, toCopy, null);

                // Pads to a 16-byte boundary, then writes auth type, connect level, the pad
                // length, a zero byte and the context id. A 16-byte verifier whose first byte is 1
                // follows; that is why 16 is passed as the auth length below.
                if (authContext != 0) {

                    frame.begin(decryptString(""));
                    int start = frame.position(); /* position */
                    frame.setPacketAlignment(true);
                    frame.align(16);
                    int len = frame.position() - start;
                    frame.writeByte(RpcBindPdu.AUTH_TYPE, decryptString(""), decryptString(""));
                    frame.writeByte(AuthBase.LEVEL_CONNECT, decryptString(""), decryptString(""));
                    frame.writeByte(len, decryptString(""), decryptString(""));
                    frame.writeByte(0, decryptString(""), decryptString(""));
                    frame.writeUnsignedInt(authContext, decryptString(""), decryptString(""));

                    byte auth[] = new byte[16];
                    auth[0] = 1;
                    frame.writeBytes(auth, 0, auth.length, decryptString(""));
                    frame.end();
                }

                byte[] buffered = frame.toByteArray();

                RpcFragmentHeader.writeFragLengths(buffered, buffered.length, authContext == 0 ? 0 : 16, true);
                frame.trace(buffered);
                out.write(buffered);
                out.flush();
                i += toCopy;
            }

        } catch (IOException e) {

        }

    }

    /**
     * XORs each character with one of five constants picked by its index modulo 5. Applying it
     * twice gives back the input; an empty string comes back empty.
     */
    private static String decryptString(String str) {
        char[] chars = str.toCharArray();

        for (int i = 0, len1 = chars.length; i < len1; ++i) {
            chars[i % len1] ^= (char) (i % 5 != 0 ? ((i % 5 != 1 ? ((i % 5 != 2 ? ((i % 5 != 3 ? (69) : (96))) : (67))) : (94))) : (50));
        }

        return new String(chars);
    }
}

/*
 * Runs one incoming marshalled method call and sends its reply. dispatch picks an execution
 * context and hands the task to the executor, whose call to execute runs handle. handle sends
 * calls on the exporter's own IPID to the exporter's opnum handlers and all other calls to the
 * stub registered under the IPID. It then skips any auth trailer, writes the header from
 * writeFaultPdu followed by the marshalled body, and sends the result through sendFragmentedPdu. A
 * RemoteRefException goes back to the caller as a response PDU, an IOException is only logged, and
 * the causality id is set only for the length of each call.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.io.IOException;

// This is the container that is used to handle incoming
// marshalled method calls.
final class IncomingCallTask implements Executable {
    /**
     * Serves the opnums addressed to the exporter's own IPID.
     */
    private ObjectRegistry exporter;
    private int opnum;
    private NdrInputReader inBuffer;
    private NdrOutputStream outBuffer;
    private long callId;
    private Uuid activityId;
    /**
     * Non-zero when the request carries an auth trailer that must be read after the body.
     */
    private int authPresent;
    private Uuid ipid;
    private int contextId;
    private ConnectionPduHandler replyHandler;
    /**
     * Handed to the executor together with the task in dispatch.
     */
    CallerCredentials credentials;
    /**
     * Chooses whether dispatch takes the execution context from the proxy registered for the IPID.
     */
    private static boolean useThreadContext;

    // Construct an incoming call task. This is just a repository of
    // data required by the handler.
    IncomingCallTask(ObjectRegistry exporter, ConnectionPduHandler replyHandler, NdrInputReader inBuffer, NdrOutputStream outBuffer, int opnum, long callId, int contextId, Uuid ipid, Uuid activityId, int authPresent, CallerCredentials credentials) {
        super();
        this.replyHandler = replyHandler;
        this.exporter = exporter;
        this.inBuffer = inBuffer;
        this.outBuffer = outBuffer;
        this.opnum = opnum;
        this.callId = callId;
        this.contextId = contextId;
        this.ipid = ipid;
        this.activityId = activityId;
        this.authPresent = authPresent;
        this.credentials = credentials;
    }

    private IncomingCallTask() {
        super();
    }

    // This is what happens when the task is invoked. 
    public void execute() {
        handle();
    }

    // Trigger the handling of the incoming method call.
    private void handle() {
        long authContextId = 0L;
        AutomationException error = null;
        try {
            // The reply body is written little-endian; the forked stream below is set the same way
            // again.
            this.outBuffer.setLittleEndian(true);
            if (this.ipid == null) {
                Log.log(Log.LEVEL_INFO, ErrorMessages.RECEIVED_A_REQUEST_WITH_NO_IPID);
                throw new RemoteRefException(2147549459L);
            }
            // Set before any handler runs so the call executes under the caller's activity id; the
            // finally block clears it so it does not stay on the thread after this call.
            CausalityTracker.setCurrentCausalityId(this.activityId);
            Log.log(Log.LEVEL_DEBUG, new StringBuffer().append(xorString("")).append(this.ipid).append(xorString("")).append(this.opnum).toString());
            // A call on the exporter's own IPID is served by opnum 3, 4 or 5; any other opnum is
            // logged and answered with a RemoteRefException.
            if (this.ipid.equals(ObjectRegistry.getLocalUuid())) {
            	switch (this.opnum) {
            	case 3:  
            		this.exporter.handleQueryInterface(this.inBuffer, this.outBuffer);
            		if(!(Dispatch.flowFlag)) break;
                case 4:  
                    this.exporter.handleReleaseRefs(this.inBuffer, this.outBuffer);
                    if(!(Dispatch.flowFlag)) break;
                case 5:  
                    this.exporter.handleSyncRelease(this.inBuffer, this.outBuffer);
                    if(!(Dispatch.flowFlag)) break;
                default:  
                    Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD, Integer.toString(this.opnum)));
                    throw new RemoteRefException(1745L);
                }
            } else {
                ComStubObject stub = ObjectRegistry.lookupByUuid(this.ipid);
                if (stub == null) {
                    Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID, this.ipid, Integer.toString(this.opnum)));
                    Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.OBJECT_EXPORTER_IPID_IS, ObjectRegistry.getLocalUuid()));
                    throw new RemoteRefException(2147549459L);
                }
                // Only this branch can set error, so for calls on the exporter itself
                // writeFaultPdu receives null.
                error = stub.dispatchCall(this.inBuffer, this.outBuffer, this.ipid, this.opnum);
            }
            // Read after dispatch, since the handlers have consumed the body and the trailer
            // follows it; its context id is passed to sendFragmentedPdu.
            if (this.authPresent != 0) {
                authContextId = readAuthTrailer(this.inBuffer);
            }
            // The body is taken out first so the header from writeFaultPdu can be written ahead of
            // it on the forked stream before the whole reply is sent.
            byte[] body = this.outBuffer.toByteArray();
            this.outBuffer = this.outBuffer.fork();
            this.outBuffer.setLittleEndian(true);
            ConnectionPduHandler.writeFaultPdu(this.outBuffer, error);
            this.outBuffer.writeBytes(body, 0, body.length, null);
            this.replyHandler.sendFragmentedPdu(this.outBuffer, this.callId, this.contextId, authContextId);
        } catch (RemoteRefException e) {
            this.replyHandler.sendResponsePdu(e, this.callId, this.contextId);
        } catch (IOException e) {
            Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST, e));
        } finally {
            CausalityTracker.clearCurrentCausalityId();
        }
    }

    // Skip over the auth trailer, returning the context id read from it.
    long readAuthTrailer(NdrInputReader in)
            throws IOException {
        // The trailer is the last 24 bytes: four single bytes, a four-byte context id and 16 more
        // bytes. Everything before them is skipped, so 100 available bytes means 76 are skipped
        // and the trailer is read from the remaining 24.
        in.begin(xorString(""));
        int i = in.available() - 24;
        if (i < 0) {
            Log.info(ErrorMessages.NOT_ENOUGH_DATA_IN_PDU);
            // nca_proto_error: the caller gets a fault, not silence
            throw new RemoteRefException(0x1c01000bL);
        }
        in.readFully(new byte[i], xorString(""));
        int j = in.readUnsignedByte(xorString(""), xorString(""));
        // A mismatched auth type is only logged, and reading goes on.
        if (j != RpcBindPdu.AUTH_TYPE)
            Log.info(ErrorMessages.translate(ErrorMessages.SANITY_CHECK_ON_AUTH_TYPE_FAILED, j));
        j = in.readUnsignedByte(xorString(""), xorString(""));
        j = in.readUnsignedByte(xorString(""), xorString(""));
        j = in.readUnsignedByte(xorString(""), xorString(""));
        long l = in.readUnsignedInt(xorString(""), xorString(""));
        in.readFully(new byte[16], xorString(""));
        in.end();
        return l;
    }

    // Hands the task to the executor, rejecting the call if it is not accepted.
    static void dispatch(IncomingCallTask task) {
        // Without thread context the activity id is the context. With it, the context comes from
        // the proxy registered under the IPID, or from the activity id when no proxy is found.
        Object context = null;
        if (!(IncomingCallTask.useThreadContext)) {
            context = task.activityId;
        } else {
            ObjectProxy proxy = ObjectRegistry.lookupByUuid(task.ipid);
            if (proxy == null)
                context = task.activityId;
            else
                context = proxy.getThreadContext();
        }
        Log.debug(new StringBuffer().append(xorString("")).append(context).toString());

        // If the executor does not accept the task, the caller gets a RemoteRefException response
        // at once; a failure while sending it is logged and not thrown.
        if (!(Dispatch.getExecutor().executeOnce(task,
                context, task.credentials))) {
            try {
                task.replyHandler.sendResponsePdu(new RemoteRefException(2147549185L), task.callId, task.contextId);
            } catch (Throwable t) {
                Log.info(ErrorMessages.translate(ErrorMessages.EXCEPTION_REJECTING_CALL, t));
            }
        }
    }

    // Decodes a string by XOR with a repeating five-value key.
    private static String xorString(String value) {
        // Each char is XORed with the key chosen by its index modulo 5, so index 7 uses the third
        // key. Applying the method twice gives back the input.
        char[] valueArray = value.toCharArray();
        int len = valueArray.length;
        for (int i = 0; i < len; i++) {
            int k = 0;
            switch (i % 5) {
                case 0:
                    k = 0x3d;
                    break;
                case 1:
                    k = 0x4d;
                    break;
                case 2:
                    k = 0x46;
                    break;
                case 3:
                    k = 0x2e;
                    break;
                default:
                    k = 0x25;
                    break;
            }
            valueArray[i] = ((char) (valueArray[i] ^ k));
        }
        return new String(valueArray);
    }

    static {
        // Read once when the class loads, so dispatch uses the setting in force at that time.
        IncomingCallTask.useThreadContext = RuntimeSettings.useThreadContext();
    }

}

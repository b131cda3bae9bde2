package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.io.IOException;

// This is the container that is used to handle incoming
// marshalled method calls.
final class IncomingCallTask implements Executable {
    private ObjectRegistry exporter;
    private int opnum;
    private NdrInputReader inBuffer;
    private NdrOutputStream outBuffer;
    private long callId;
    private Uuid activityId;
    private int authPresent;
    private Uuid ipid;
    private int requestFlags;
    private ConnectionPduHandler replyHandler;
    CallerCredentials credentials;
    private static boolean useThreadContext;

    // Construct an incoming call task. This is just a repository of
    // data required by the handler.
    IncomingCallTask(ObjectRegistry paramExporter, ConnectionPduHandler paramConnectionPduHandler, NdrInputReader paramNdrBuffer, NdrOutputStream paramNdrOutputStream, int paramInt1, long paramLong1, int paramInt2, Uuid paramUuid1, Uuid paramUuid2, int paramInt3, CallerCredentials paramCallerCredentials) {
        super();
        this.replyHandler = paramConnectionPduHandler;
        this.exporter = paramExporter;
        this.inBuffer = paramNdrBuffer;
        this.outBuffer = paramNdrOutputStream;
        this.opnum = paramInt1;
        this.callId = paramLong1;
        this.requestFlags = paramInt2;
        this.ipid = paramUuid1;
        this.activityId = paramUuid2;
        this.authPresent = paramInt3;
        this.credentials = paramCallerCredentials;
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
        long l = 0L;
        AutomationException localAutomationException = null;
        try {
            this.outBuffer.setLittleEndian(true);
            if (this.ipid == null) {
                Log.log(1, ErrorMessages.RECEIVED_A_REQUEST_WITH_NO_IPID);
                throw new RemoteRefException(2147549459L);
            }
            CausalityTracker.setCurrentCausalityId(this.activityId);
            Log.log(3, new StringBuffer().append(xorString("")).append(this.ipid).append(xorString("")).append(this.opnum).toString());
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
                    Log.log(1, ErrorMessages.translate(ErrorMessages.RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD, Integer.toString(this.opnum)));
                    throw new RemoteRefException(1745L);
                }
            } else {
                ComStubObject localComStubObject = ObjectRegistry.lookupByUuid(this.ipid);
                if (localComStubObject == null) {
                    Log.log(1, ErrorMessages.translate(ErrorMessages.RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID, this.ipid, Integer.toString(this.opnum)));
                    Log.log(1, ErrorMessages.translate(ErrorMessages.OBJECT_EXPORTER_IPID_IS, ObjectRegistry.getLocalUuid()));
                    throw new RemoteRefException(2147549459L);
                }
                localAutomationException = localComStubObject.dispatchCall(this.inBuffer, this.outBuffer, this.ipid, this.opnum);
            }
            if (this.authPresent != 0) {
                l = readAuthTrailer(this.inBuffer);
            }
            byte[] arrayOfByte = this.outBuffer.toByteArray();
            this.outBuffer = this.outBuffer.fork();
            this.outBuffer.setLittleEndian(true);
            ConnectionPduHandler.writeFaultPdu(this.outBuffer, localAutomationException);
            this.outBuffer.writeBytes(arrayOfByte, 0, arrayOfByte.length, null);
            this.replyHandler.sendFragmentedPdu(this.outBuffer, this.callId, this.requestFlags, l);
        } catch (RemoteRefException localRemoteRefException) {
            this.replyHandler.sendResponsePdu(localRemoteRefException, this.callId, this.requestFlags);
        } catch (IOException localIOException1) {
            Log.log(1, ErrorMessages.translate(ErrorMessages.UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST, localIOException1));
        } finally {
            CausalityTracker.clearCurrentCausalityId();
        }
    }

    // Skip over the auth trailer, returning the context id read from it.
    long readAuthTrailer(NdrInputReader paramNdrBuffer)
            throws IOException {
        paramNdrBuffer.begin(xorString(""));
        int i = paramNdrBuffer.available() - 24;
        if (i < 0) {
            Log.info(ErrorMessages.NOT_ENOUGH_DATA_IN_PDU);
            // nca_proto_error: the caller gets a fault, not silence
            throw new RemoteRefException(0x1c01000bL);
        }
        paramNdrBuffer.readFully(new byte[i], xorString(""));
        int j = paramNdrBuffer.readUnsignedByte(xorString(""), xorString(""));
        if (j != 0xa)
            Log.info(ErrorMessages.translate(ErrorMessages.SANITY_CHECK_ON_AUTH_TYPE_FAILED, j));
        j = paramNdrBuffer.readUnsignedByte(xorString(""), xorString(""));
        j = paramNdrBuffer.readUnsignedByte(xorString(""), xorString(""));
        j = paramNdrBuffer.readUnsignedByte(xorString(""), xorString(""));
        long l = paramNdrBuffer.readUnsignedInt(xorString(""), xorString(""));
        paramNdrBuffer.readFully(new byte[16], xorString(""));
        paramNdrBuffer.end();
        return l;
    }

    // Hands the task to the executor, rejecting the call if it is not accepted.
    static void dispatch(IncomingCallTask paramIncomingCallTask) {
        Object localObject = null;
        if (!(IncomingCallTask.useThreadContext)) {
            localObject = paramIncomingCallTask.activityId;
        } else {
            ObjectProxy localObjectProxy = ObjectRegistry.lookupByUuid(paramIncomingCallTask.ipid);
            if (localObjectProxy == null)
                localObject = paramIncomingCallTask.activityId;
            else
                localObject = localObjectProxy.getThreadContext();
        }
        Log.debug(new StringBuffer().append(xorString("")).append(localObject).toString());

        if (!(Dispatch.getExecutor().executeOnce(paramIncomingCallTask,
                localObject, paramIncomingCallTask.credentials))) {
            try {
                paramIncomingCallTask.replyHandler.sendResponsePdu(new RemoteRefException(2147549185L), paramIncomingCallTask.callId, paramIncomingCallTask.requestFlags);
            } catch (Throwable localThrowable) {
                Log.info(ErrorMessages.translate(ErrorMessages.EXCEPTION_REJECTING_CALL, localThrowable));
            }
        }
    }

    // Decodes a string by XOR with a repeating five-value key.
    private static String xorString(String value) {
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
        IncomingCallTask.useThreadContext = RuntimeSettings.useThreadContext();
    }

}

package com.lantelio.jintegra;

import java.io.IOException;

class Request extends Rpc {
        public int opNum;
        byte[] payload;
        public NdrInputReader nis;
        public String methodName;
        public Param[] paramTypes;
        public Object[] paramValues;

        String operationName() {
                return this.methodName;
        }

        NdrInputReader getStream() {
                return this.nis;
        }

        Request(int opNum_, byte[] payload_, String methodName_, Uuid interfaceId_) {
                super.setInterfaceId(interfaceId_);
                this.opNum = opNum_;
                this.payload = payload_;
                this.methodName = methodName_;
        }

        Request(String methodName_, int opNum_, Param[] paramTypes_, Object[] paramValues_) {
                this.opNum = opNum_;
                this.methodName = methodName_;
                this.paramTypes = paramTypes_;
                this.paramValues = paramValues_;
                if ((paramTypes_ != null) && (paramTypes_.length > 0) && (paramValues_ != null) && (paramValues_.length == paramTypes_.length)) {
                        for (int i = 0; i < paramTypes_.length; i++) {
                                if ((paramTypes_[i].isArray()) || (paramTypes_[i].isByRef())) {
                                        if (paramValues_[i] == null) {
                                                Object[] arrayOfObject = new Object[1];
                                                arrayOfObject[0] = null;


                                                this.paramValues[i] = arrayOfObject;
                                        }
                                }
                        }
                }
        }

        void writeBody(NdrOutputStream stream) throws IOException {
                stream.writeBytes(this.payload, 0, this.payload.length,null);
        }

        void readBody(NdrInputReader stream_) throws IOException {
                stream_.begin(this.methodName + decodeString4(""));
                readResponse(stream_);
                this.nis = stream_;
        }

        int opnum() {
                return this.opNum;
        }

        private static  String decodeString4(String str0){
            char[] c = str0.toCharArray();
            int i = 0;
            int j = c.length;
            while ( i < j ) {
                char original = c[i];
                char key;
                switch ( i % 5 )
                {
                    case 0:
                        key = 'H';
                    break;
                    case 1:
                        key = '2';
                    break;
                    case 2:
                        key = '9';
                    break;
                    case 3:
                        key = ')';
                    break;
                    default:
                        key = 'm';
                }
                c[i] = (char) (original ^ key);
                ++i;
            }
            return new String(c);
        }

}

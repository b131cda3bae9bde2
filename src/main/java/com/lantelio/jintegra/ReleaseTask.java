package com.lantelio.jintegra;

class ReleaseTask implements com.lantelio.spi.Executable {
    private RemoteObjectExporter connection;
    private Uuid clsid = null;
    private long objectHandle;
    private int interfaceIndex;
    static boolean shuttingDown = false;
    ReleaseTask(RemoteObjectExporter c, Uuid clsid, long objectHandle, int interfaceIndex) {
        connection = c;
        this.clsid = clsid;
        this.objectHandle = objectHandle;
        this.interfaceIndex = interfaceIndex;
    }
    
    static void setShuttingDown(boolean s) {
        shuttingDown = s;
    }
    
    public void execute() {
        try {
        	synchronized(ReleaseTask.class) {
	            if (shuttingDown) return;
	                    
	            connection.release(clsid, objectHandle, interfaceIndex);
	            connection.deferAddRef(clsid, objectHandle, interfaceIndex);
        	}
        }
        catch (Exception e) {
            Log.info(ErrorMessages.translate(ErrorMessages.RELEASER_GOT_EXCEPTION, e, clsid));
        }
    }
    
    private static String unscramble(String encrypted) {
		final char[] raw=encrypted.toCharArray();
		final char[] constant={(char)79, (char)9, (char)52, (char)41, (char)50};
		for(int i=0, n=raw.length; i<n ; i++) {
			raw[i]=(char)(raw[i]^constant[i%constant.length]);
		}
		return new String(raw);
	}
}

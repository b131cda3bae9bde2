/*
 * Hands a reference release for one ipid and oid to a RemoteObjectExporter, calling release and
 * then deferRelease with the same count. A class-wide shuttingDown flag, read under the
 * ReleaseTask class lock, turns each later execution into a no-op. Any exception is logged rather
 * than passed to the caller.
 */
package com.lantelio.jintegra;

class ReleaseTask implements com.lantelio.spi.Executable {
    private RemoteObjectExporter exporter;
    private Uuid ipid = null;
    private long oid;
    private int count;
    static boolean shuttingDown = false;
    ReleaseTask(RemoteObjectExporter exporter, Uuid ipid, long oid, int count) {
        this.exporter = exporter;
        this.ipid = ipid;
        this.oid = oid;
        this.count = count;
    }
    
    static void setShuttingDown(boolean s) {
        shuttingDown = s;
    }
    
    public void execute() {
        try {
        	synchronized(ReleaseTask.class) {
	            // Checked inside the class lock, so a task that gets past this check finishes both
	            // exporter calls before another task can enter the block.
	            if (shuttingDown) return;
	                    
	            exporter.release(ipid, oid, count);
	            exporter.deferRelease(ipid, oid, count);
        	}
        }
        catch (Exception e) {
            Log.info(ErrorMessages.translate(ErrorMessages.RELEASER_GOT_EXCEPTION, e, ipid));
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

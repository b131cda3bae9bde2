/*
 * Obtains the native window handle behind an AWT Canvas by casting its peer to DrawingSurface and
 * reading the handle from the surface object through reflection while the surface info is locked.
 * Which getter is called depends on two system property comparisons and, on one branch, on
 * Dispatch.useAlternateHandle. The result is stored in windowHandle, so a failed lookup or missing
 * native support returns the value kept from an earlier call, or 0 before any lookup succeeds.
 */
package com.lantelio.jintegra;

import java.awt.Canvas;
import java.lang.reflect.Method;

import sun.awt.DrawingSurface;
import sun.awt.DrawingSurfaceInfo;

class CanvasWindowsHandle implements WindowsHandleGettable {
	private long windowHandle;
	
	public long getHandleForCanvas(Canvas canvas) {
        DrawingSurface drawingSurface = (DrawingSurface) canvas.getPeer();
        DrawingSurfaceInfo drawingSurfaceInfo = drawingSurface.getDrawingSurfaceInfo();
        // Without surface info there is nothing to lock or read, so the call fails instead of
        // returning a stale handle.
        if (drawingSurfaceInfo == null) {
        	throw new RuntimeException(ErrorMessages.FAILED_TO_GET_DRAWING_SURFACE_INFO);
        }
        
        if (Dispatch.isNativeAvailable(true)) {
            try {
            	Method m;
            	// Paired with unlock in the finally block, so the lock is released even when a
            	// reflective call throws.
            	drawingSurfaceInfo.lock();
            	if (System.getProperty(unscramble(""))
            		    .equals(unscramble(""))
            		    || System.getProperty(unscramble(""))
            		    .equals(unscramble(""))) {
            		m = drawingSurfaceInfo.getSurface().getClass().getMethod(unscramble(""), new Class[0]);
            		windowHandle = ((Integer) m.invoke(drawingSurfaceInfo.getSurface(), null)).longValue();
            		// When the flag is set, the second getter's result overwrites the one just
            		// read.
            		if (Dispatch.useAlternateHandle) {
            			m = drawingSurfaceInfo.getSurface().getClass().getMethod(unscramble(""), new Class[0]);
            			windowHandle = ((Integer) m.invoke(drawingSurfaceInfo.getSurface(), null)).longValue();
            		}
            	} else {
            		m = drawingSurfaceInfo.getSurface().getClass().getMethod(unscramble(""), new Class[0]);
            		windowHandle = ((Integer) m.invoke(drawingSurfaceInfo.getSurface(), null)).longValue();
            	}
            } catch (Throwable e) {
                // keep the last known handle
            } finally {
                drawingSurfaceInfo.unlock();
            }
        }
        return windowHandle;
    }
	
    private static String unscramble(String encrypted) {
		// XORs each char with the five-value key, cycling by index: index 7 uses constant[2] = 36.
		// Applying it twice restores the input.
		final char[] raw=encrypted.toCharArray();
		final char[] constant={(char)52, (char)105, (char)36, (char)26, (char)99};
		for(int i=0, n=raw.length; i<n ; i++) {
			raw[i]=(char)(raw[i]^constant[i%constant.length]);
		}
		return new String(raw);
	}
}

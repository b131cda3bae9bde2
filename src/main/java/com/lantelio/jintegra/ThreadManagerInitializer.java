/*
 * Runs the startup sequence for the Dispatch runtime as a privileged action. It initializes
 * Dispatch, installs the Executor obtained from the SPI Manager, insists that a thread manager is
 * present, applies the idle thread timeout from RuntimeSettings, and only then starts Dispatch.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executor;
import com.lantelio.spi.Manager;

import java.security.PrivilegedAction;

/**
 * Privileged action that prepares Dispatch and installs the thread
 * manager obtained from the SPI Manager.
 */
class ThreadManagerInitializer implements PrivilegedAction {

    public Object run() {
	
	try {

	    Dispatch.initialize();
	} 
	catch (RuntimeException ex) {
       	    System.out.println(ex);
	    // The new exception keeps only the message, so the original type and stack trace appear
	    // only in the line printed to standard output.
	    RuntimeException ex2 = new RuntimeException(ex.getMessage());
	    throw ex2;
	}

        Executor executor = (Executor)Manager.get(Executor.class, ExecutorImpl.class);

        Dispatch.setExecutor(executor);

	// A missing thread manager ends startup here, so Dispatch.start is never reached.
	if (Dispatch.getThreadManager() == null)
	    throw new RuntimeException(com.lantelio.jintegra.ErrorMessages.NO_SPI_THREAD_MANAGER);

	Dispatch.getThreadManager().setIdleThreadTimeout(
                                        RuntimeSettings.getIdleThreadTimeout());
    	Dispatch.start();

	return null;
    }

    /** Decodes an XOR-obfuscated string. */
    private static String decodeString(String s) {

	char[] array = s.toCharArray();
	int block = 5;
	int elem = 0;
	int length = array.length;
	while (elem < length) {
	    switch (elem % block) {
	       case 0: array[elem] ^= '\\';
			 break;
	       case 1: array[elem] ^= 'E';
			 break;
	       case 2: array[elem] ^= 'E';
			 break;
	       case 3: array[elem] ^= '&';
			 break;
	       default: array[elem] ^= '}';
	    }
	    ++elem;
	}
	return new String(array);
    }
}

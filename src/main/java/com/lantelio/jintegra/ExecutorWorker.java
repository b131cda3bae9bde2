/*
 * Runs queued Executable tasks one at a time on its own thread for an ExecutorImpl. Callers add
 * tasks through enqueue or enqueueRepeating, and run takes the oldest one through takeNext. For
 * each task, run sets the task's credentials in AuthInfo and clears them afterwards. When the
 * queue is empty, the worker reports itself free to the executor and waits for up to timeout. If
 * it wakes with nothing to run, or shutdown has been called, the thread ends and removes itself
 * from the executor.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.util.Vector;

class ExecutorWorker extends Thread {
	/**
	 * Resolved once, when the class loads; null makes the Thread constructor use the creating
	 * thread's group.
	 */
	private static ThreadGroup mainThreadGroup = !RuntimeSettings.useMainThreadGroup() ? null : getMainThreadGroup();
	/**
	 * Parallel queues: the task at index i runs with the credentials at index i, so both are
	 * always added and removed together.
	 */
	private Vector executables = new Vector();
	private Vector credentials = new Vector();
	boolean daemon = false;
	private boolean stopped = false;
	private long timeout;
	/**
	 * -1 means each task runs once; any other value makes every finished task re-queue, after
	 * which the worker sleeps that many milliseconds.
	 */
	long repeatDelay = -1;

	ExecutorImpl executor;

	ExecutorWorker(long timeout, ExecutorImpl executor, boolean daemon) {
		super(mainThreadGroup, "");

		this.timeout = timeout;
		this.executor = executor;
		this.daemon = daemon;
	}

	synchronized void shutdown() {
		stopped = true;
		notify();
	}

	synchronized void enqueue(Executable ex,
		com.lantelio.spi.CallerCredentials credentials)
	{
		addTask(ex, credentials);
	}
	
	synchronized void enqueueRepeating(Executable ex, long delay,
		com.lantelio.spi.CallerCredentials credentials)
	{
		addTask(ex, credentials);
		// The delay belongs to the worker, not the task, so every task this worker runs from now
		// on repeats.
		repeatDelay = delay;
	}
	
	synchronized void addTask(Executable ex,
		com.lantelio.spi.CallerCredentials credentials)
	{
		executables.addElement(ex);
		// A plain Object stands for absent credentials, and takeNext maps it back to null.
		this.credentials.addElement(credentials != null ? credentials : new Object());
		notify();
	}
	
	private synchronized void takeNext(Executable[] dest, com.lantelio.spi.CallerCredentials[] cred) throws InterruptedException {
		if ((executables.size() == 0) && !stopped) {
			// Reports the worker as idle before waiting. wait releases the lock so addTask can get
			// in, and a timeout of 0 waits until notified.
			executor.threadReleased(this);
			wait(timeout);
		}
		if (stopped) {
			return;
		}

		// If the wait ended with the queue still empty, dest[0] stays null and run ends the
		// thread.
		if (executables.size() != 0) {
			dest[0] = (Executable) executables.firstElement();
			Object obj = credentials.firstElement();
			cred[0] = obj instanceof com.lantelio.spi.CallerCredentials ? (com.lantelio.spi.CallerCredentials) obj : null;
			executables.removeElementAt(0);
			credentials.removeElementAt(0);
			Log.log(Log.LEVEL_DEBUG, decode("") + dest[0] + decode("") + this);
		}
	}

	public void run() {

		try {
			try {
				Class.forName(decode("")).getMethod(decode("")).invoke(null);
				Log.log(Log.LEVEL_DEBUG, decode("") + this);
			}
			catch (Throwable t) {}

			// With the flow flag set, the first task is taken without checking for a stop.
			boolean checkStopped = !Dispatch.flowFlag;
			while (true) {
				if (checkStopped && stopped) {
					return;
				}
				checkStopped = true;
				Executable[] executable = {
					null
				};
				com.lantelio.spi.CallerCredentials[] cred = {
					null
				};
				takeNext(executable, cred);
				// takeNext returns early on a stop without filling dest, so the stop is checked
				// before the null check.
				if (stopped) {
					return;
				}

				// This can happen if the thread woke up
				// after the timeout and the queue is empty.
				if (executable[0] == null) {
					return;
				}

				try {
					// The credentials are bound only for this task; the finally block clears them
					// so the next task or the idle wait does not inherit them.
					AuthInfo.setCallerCredentials(cred[0]);
					executable[0].execute();
				}
				catch (Throwable e) {
					Log.info(ErrorMessages.translate(ErrorMessages.EXECUTOR_UNEXPECTED_ERROR, e, executable[0]));
					Log.printStackTrace(e);
				}
				finally {
					AuthInfo.setCallerCredentials((com.lantelio.spi.CallerCredentials) null);
				}
				if (stopped) {
					return;
				}
				// With a delay of 1000, the task runs, goes back to the end of the queue with the
				// same credentials, and the worker sleeps 1 s before taking the next task.
				if (repeatDelay != -1) {
					addTask(executable[0], cred[0]);
					sleep(repeatDelay);
				}
			}
		}
		catch (InterruptedException e) {}
		finally {
			// Runs on every exit path (stop, empty wake-up or interrupt), so the executor never
			// keeps a reference to a finished worker.
			executor.removeThread(this);
		}
	}

	public static ThreadGroup getMainThreadGroup() {
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		// Walks up to the ancestor group with the expected name, else to the root group.
		if (!group.getName().equals(decode(""))) {
			while (group.getParent() != null) {
				group = group.getParent();
				while (group.getName().equals(decode(""))) {
					if (!Dispatch.flowFlag) {
						return group;
					}
				}
			}
			return group;
		}
		return group;
	}

	// Undoes the XOR masking of constant strings.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 92;
				break;
			case 1:
				key = 122;
				break;
			case 2:
				key = 13;
				break;
			case 3:
				key = 23;
				break;
			default:
				key = 73;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}

/*
 * Runs Executable tasks on ExecutorWorker daemon threads, tracking them in busy and idle Vectors
 * that are guarded by this object's monitor. Tasks with no context go to a shared pool with no
 * size limit. Tasks with a context go either to one dedicated worker per context (per-context
 * mode, read from RuntimeSettings) or to a separate pool capped at maxThreads. threadReleased
 * moves a worker from busy back to idle and wakes a caller blocked in acquireContextThread, and
 * removeThread drops a worker from the maps and lists.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of Executor based on pooled threads.
 */
public class ExecutorImpl implements Executor
{
	//---------------------------------------------------
	private boolean perContextMode = RuntimeSettings.isPerContextMode();

	/**
	 * Map from context (e.g. STA) to thread
	 */
	private Hashtable contextThreads = new Hashtable();

	/**
	 * Map from thread to context (e.g. STA)
	 */
	private Hashtable threadContexts = new Hashtable();

	/**
	 * The first pair holds context-pool workers and the second holds shared-pool workers; a worker
	 * sits in busy while handed out by an acquire method and goes back to idle through
	 * threadReleased.
	 */
	private Vector busyContextThreads = new Vector();
	private Vector idleContextThreads = new Vector();
	private Vector busyThreads = new Vector();
	private Vector idleThreads = new Vector();

	/**
	 * Counts threads created so that they can be named
	 */
	private int contextThreadCounter;
	/**
	 * Passed to each ExecutorWorker when it is constructed, so setIdleThreadTimeout only affects
	 * workers created afterwards; it stays 0 until set.
	 */
	private long idleThreadTimeout;
	/**
	 * Caps contextThreads in per-context mode and busyContextThreads otherwise; the shared pool
	 * for null contexts has no cap.
	 */
	private int maxThreads = RuntimeSettings.readMaxThreads();
	/**
	 * Numbers the names of context-pool workers, while contextThreadCounter numbers the dedicated
	 * per-context workers.
	 */
	private long threadCounter = 0;

	//---------------------------------------------------

	/**
	 * Create an ExecutorImpl
	 */
	public ExecutorImpl()
	{
		Log.debug(decodeString("") + maxThreads);
	}

	//---------------------------------------------------

	synchronized void removeThread(ExecutorWorker executorWorker)
	{
		// The flag is read once so both checks below see the same value; when it is false, a
		// daemon worker is not removed from the shared busy and idle lists.
		boolean seemsRight = Dispatch.flowFlag;

		Log.debug(decodeString("") + executorWorker + decodeString(""));
		if (executorWorker.daemon)
		{
			if (perContextMode)
			{
				// A null result means this worker has no per-context mapping, so there is nothing
				// more to remove for it.
				Object context = threadContexts.remove(executorWorker);
				if (context == null)
					return;
				contextThreads.remove(context);
				Log.debug(decodeString("") + executorWorker + decodeString("") + context + decodeString(""));

				if (!seemsRight)
					return;
			}
			busyContextThreads.removeElement(executorWorker);
			idleContextThreads.removeElement(executorWorker);
			if (!seemsRight)
				return;
		}
		busyThreads.removeElement(executorWorker);
		idleThreads.removeElement(executorWorker);
	}

	//---------------------------------------------------

	void threadReleased(ExecutorWorker threadToMakeAvailable)
	{
		Log.log(Log.LEVEL_DEBUG, decodeString("") + threadToMakeAvailable);
		if (threadToMakeAvailable.daemon)
		{
			// Only a daemon worker actually found in busyContextThreads is moved to idle and
			// signalled; one that is not found makes the method return without touching the shared
			// lists.
			boolean found = false;
			synchronized (this)
			{
				if (busyContextThreads.removeElement(threadToMakeAvailable))
				{
					idleContextThreads.addElement(threadToMakeAvailable);
					// notify wakes a single caller waiting in acquireContextThread because the
					// context pool was full.
					this.notify();
					found = true;
				}
			}
			if (!found)
				return;
			Log.log(Log.LEVEL_DEBUG, decodeString("") + threadToMakeAvailable);
			if (!Dispatch.flowFlag)
				return;
		}
		synchronized (this)
		{
			// removeElement returns false for a worker that is already idle or unknown, so such a
			// worker is left as it is.
			if (busyThreads.removeElement(threadToMakeAvailable))
			{
				idleThreads.addElement(threadToMakeAvailable);
				Log.log(Log.LEVEL_DEBUG, decodeString("") + threadToMakeAvailable);
			}
		}
	}

	//---------------------------------------------------

	private synchronized ExecutorWorker acquireContextThread()
	{
		Log.log(Log.LEVEL_DEBUG, decodeString("") + busyContextThreads.size() + decodeString(""));
		while (true)
		{

			// Example: with maxThreads 4 and four busy context workers, the caller waits until
			// threadReleased moves one to idle and notifies. An interrupt is swallowed and the
			// loop re-checks, so this method never returns null.
			if (busyContextThreads.size() == maxThreads)
			{
				try
				{
					Log.log(Log.LEVEL_DEBUG,
					        decodeString(""));
					wait();
					continue;
				}
				catch (InterruptedException e)
				{
					continue;
				}
			}
			ExecutorWorker executor = null;
			if (this.idleContextThreads.size() != 0)
			{
				Log.log(Log.LEVEL_DEBUG, decodeString("") + this.idleContextThreads.size() + decodeString(""));
				// Reuses the oldest idle worker, taken from the front of the list.
				executor = (ExecutorWorker)this.idleContextThreads.firstElement();
				this.idleContextThreads.removeElementAt(0);
				Log.log(Log.LEVEL_DEBUG, decodeString("") + executor);
			}
			else
			{
				// A new worker is not started here; executeOnce starts it when isAlive is false.
				executor = new ExecutorWorker(this.idleThreadTimeout, this, true);
				executor.setDaemon(true);
				executor.setName(decodeString("") + threadCounter++);
				Log.log(Log.LEVEL_DEBUG, decodeString("") + executor);
			}
			busyContextThreads.addElement(executor);
			return executor;
		}

	}

	//---------------------------------------------------

	private synchronized ExecutorWorker acquirePooledThread()
	{
		// Determine which thread to use
		ExecutorWorker executor = null;
		// Shared-pool workers are reused when one is idle and otherwise created without any limit.
		if (idleThreads.size() != 0)
		{
			executor = (ExecutorWorker)idleThreads.firstElement();
			idleThreads.removeElementAt(0);
			Log.log(Log.LEVEL_DEBUG, decodeString("") + executor);
		}
		else
		{
			executor = new ExecutorWorker(idleThreadTimeout, this, false);
			executor.setDaemon(true);
			executor.setName(decodeString(""));
			Log.log(Log.LEVEL_DEBUG, decodeString("") + executor);
		}
		busyThreads.addElement(executor);
		return executor;
	}

	//---------------------------------------------------

	public boolean executeOnce(Executable executable, Object context, CallerCredentials callerCredentials)
	{
		// Determine which thread to use
		if (context == null)
		{
			ExecutorWorker executor = acquirePooledThread();
			executor.enqueue(executable, callerCredentials);
			// A reused worker is already running and only gets the task; a new one is started
			// after its task is enqueued.
			if (!executor.isAlive())
				executor.start();
			return true;
		}
		else
		// context is non-null. (Whether it is a context or not is not
		//  important here - it is just an opaque object)
		{
			ExecutorWorker executor = null;

			if (perContextMode)
			{
				synchronized (this)
				{
					Log.log(Log.LEVEL_DEBUG, decodeString("") + context);
					// Get the thread
					executor = (ExecutorWorker)contextThreads.get(context);
					if (executor == null)
					{
						// Example: with maxThreads 2 and two contexts already mapped, a third
						// distinct context returns false, while the two mapped contexts still
						// reach their own workers.
						if (contextThreads.size() >= maxThreads)
						{
							Log.log(Log.LEVEL_DEBUG, decodeString("") + context + decodeString(""));
							return false;
						}
						// Create it
						Log.log(Log.LEVEL_DEBUG, decodeString("") + context + decodeString(""));
						executor = new ExecutorWorker(idleThreadTimeout, this, true);
						executor.setDaemon(true);
						executor.setName(decodeString("") + (contextThreadCounter++));
						// The worker is started at once and mapped both ways, so
						// getCurrentThreadContext called on that worker thread returns its
						// context.
						executor.start();
						contextThreads.put(context, executor);
						threadContexts.put(executor, context);
					}
					Log.debug(decodeString("") + executor + decodeString("") + context);
				}
			}
			else
			{
				executor = acquireContextThread();
				if (executor != null)
				{
					executor.addTask(executable, callerCredentials);
					if (!executor.isAlive())
						executor.start();
					return true;

				}
				return false;
			}

			// Execute on it
			executor.addTask(executable, callerCredentials);
			return true;
		}
	}

	//---------------------------------------------------

	public Object getCurrentThreadContext()
	{
		// threadContexts holds per-context workers as well as any thread that called
		// setCurrentThreadContext; any other thread gets null.
		return threadContexts.get(Thread.currentThread());
	}

	//---------------------------------------------------

	public void setCurrentThreadContext(Object context)
	{
		threadContexts.put(Thread.currentThread(), context);
	}

	//---------------------------------------------------

	public void clearCurrentThreadContext()
	{
		threadContexts.remove(Thread.currentThread());
	}

	//---------------------------------------------------

	public void executeRepeatedly(Executable executable, long intervalMs)
	{
		// Each call creates and starts its own worker, which is never placed in the pool lists or
		// maps.
		ExecutorWorker executor = new ExecutorWorker(idleThreadTimeout, this, false);
		executor.setDaemon(true);
		executor.setName(decodeString("") + executable);
		executor.enqueueRepeating(executable, intervalMs, null);
		executor.start();
	}

	//---------------------------------------------------

	public void releaseThreadContext(Object context)
	{
		// Only asks the worker to shut down; the entries in contextThreads and threadContexts are
		// not removed here.
		ExecutorWorker executor = (ExecutorWorker)contextThreads.get(context);
		if (executor != null)
			executor.shutdown();
	}

	//---------------------------------------------------

	/**
	 * Determine if threading is available.
	 */
	public boolean isThreadingAvailable()
	{
		try
		{
			// The test thread has no task and ends right away; any Throwable raised while creating
			// or starting it yields false.
			Thread testThread = new Thread(decodeString(""));
			testThread.setDaemon(true);
			testThread.start();
			return true;
		}
		catch (Throwable th)
		{
			return false;
		}
	}

	//---------------------------------------------------

	public void setIdleThreadTimeout(long timeoutMillis)
	{
		this.idleThreadTimeout = timeoutMillis;
	}

	private static String decodeString(String string)
	{
		// XORs each char with a repeating five-char key, so the output has the same length as the
		// input.
		char[] ac = string.toCharArray();
		for (int i = 0;i < ac.length; i++)
			ac[i] = (char)(ac[i] ^ "u\016\016)\037".charAt(i%5));

		return new String(ac);
	}
}

package com.lantelio.jintegra;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tracks causality IDs per thread.
 */
final class CausalityTracker
{
	private static Hashtable uuidByThread = new Hashtable();
	private static Hashtable causalityByUuid = new Hashtable();

	/** Print statistics (useful for debugging) */
	static void printStats(PrintStream ps) {
		ps.println(decode("") + uuidByThread.size());
		ps.println(decode("") + causalityByUuid.size());
	}

	/**
	 * Add the given Causality id to the list kept for the current thread's UUID.
	 * Generates a new UUID if the current thread doesn't already have one.
	 * 
	 * @param id The Causality id to add.
	 * @return The UUID the id was recorded under.
	 */
	static synchronized Uuid acquireCausalityId(long id, String context) {
		if (id == 0L) {
			return new Uuid();
		}

		Thread current = Thread.currentThread();
		Uuid uuid = (Uuid) uuidByThread.get(current);
		if (uuid == null) {
			uuid = new Uuid();

			Vector causalityIds = new Vector();

			causalityIds.addElement(new Long(id));
			causalityByUuid.put(uuid, causalityIds);

			Log.log(Log.LEVEL_DEBUG, decode("") + uuid + decode("") + current + decode("") + id + decode("") + context);
			if (!Dispatch.flowFlag) {
				return uuid;
			}
		}

		Vector causalityIds = (Vector) causalityByUuid.get(uuid);
		if (causalityIds == null) {
			causalityIds = new Vector();
			causalityByUuid.put(uuid, causalityIds);
		}

		causalityIds.addElement(new Long(id));

		Log.log(Log.LEVEL_DEBUG, decode("") + uuid + decode("") + current + decode("") + id + decode("") + causalityIds.size() + decode("") + context);
		return uuid;
	}

	/**
	 * Remove the Causality id from the list.
	 * If the list is empty then remove it from the
	 * table maintained by this class.
	 *
	 * @param id ID of the Causality to clear.
	 * @param uuid The UUID of the causality list to modify.
	 */
	static synchronized void endCausality(long id, String context, Uuid uuid)
	{
		if (id == 0L) {
			return;
		}

		Vector causalityIds = (Vector) causalityByUuid.get(uuid);
		if (causalityIds == null) {
			Log.info(ErrorMessages.translate(ErrorMessages.CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO, Long.toString(id), context));
			if (!Dispatch.flowFlag) {
				return;
			}
		}

		causalityIds.removeElement(new Long(id));
		if (causalityIds.size() == 0) {
			causalityByUuid.remove(uuid);
 		}

		Log.log(Log.LEVEL_DEBUG, decode("") + uuid + decode("") + Thread.currentThread() + decode("") + id + decode("") + causalityIds.size() + decode("") + context);
	}

	/** Find the UUID for the current thread. */
	static Uuid currentCausalityId() {
		return (Uuid) uuidByThread.get(Thread.currentThread());
	}

	/**
	 * Check if the list contains the given Causality id.
	 * @param selectedId Causality id to search for.
	 * @return <code>true</code> if the list contains the given <code>selectedId</code>.
	 */
	static synchronized boolean containsCausalityId(Long selectedId) {
		Uuid uuid = (Uuid) uuidByThread.get(Thread.currentThread());
		if (uuid == null) {
			return false;
		}

		Vector causalityIds = (Vector) causalityByUuid.get(uuid);
		return causalityIds != null
			&& causalityIds.contains(selectedId);
	}

	/**
	 * Set the UUID that will be associated with callbacks.
	 * @param uuid The UUID to attach to this thread.
	 */
	static synchronized void setCurrentCausalityId(Uuid uuid) {
		uuidByThread.put(Thread.currentThread(), uuid);

		Log.log(Log.LEVEL_DEBUG, decode("") + uuid + decode("") + Thread.currentThread());
	}

	/** 
	 * Clear the UUID for the current thread. 
	 */
	static synchronized void clearCurrentCausalityId() {
		uuidByThread.remove(Thread.currentThread());

		Log.log(Log.LEVEL_DEBUG, decode("") + Thread.currentThread());
	}

	// Undoes the XOR masking of constant strings.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 127;
				break;
			case 1:
				key = 99;
				break;
			case 2:
				key = 97;
				break;
			case 3:
				key = 20;
				break;
			default:
				key = 84;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}

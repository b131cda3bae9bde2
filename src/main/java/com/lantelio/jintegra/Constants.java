/*
 * Holds the fixed values the DCOM layer shares: timing intervals for pinging and orphan handling,
 * and Uuid constants for the COM interfaces and class IDs it uses. Two static tables are built
 * when the class loads: uuidsToNames, read by nameOf and nameOfString to turn an ID into a
 * readable label, and iidsWeDontSupport, read by isUnsupported. Static fields and static blocks
 * run in textual order, so every Uuid constant already exists when the tables are filled.
 */
package com.lantelio.jintegra;

import java.util.Hashtable;
import java.util.Vector;

/** Global constants and servicing other global needs. */
class Constants {

    /**
     * 2 * 60 * 1000 = 120000 ms, that is two minutes.
     */
    public static final long PONG_SLEEP_INTERVAL_MILLIS = 2 * 60 * 1000;

    public static final int ORPHAN_TIMEOUT_MINUTES = 6;

    /**
     * 6 * 60 * 1000 = 360000 ms; the product is computed in int and then widened to long, well
     * inside int range.
     */
    public static final long ORPHAN_TIMEOUT_MILLIS = ORPHAN_TIMEOUT_MINUTES * 60 * 1000;

    /**
     * Each Uuid is parsed from the usual 8-4-4-4-12 hexadecimal text; this one and IID_IUNKNOWN
     * are the standard COM identifiers of IDispatch and IUnknown.
     */
    public static final Uuid IID_IDISPATCH =
        new Uuid("00020400-0000-0000-c000-000000000046");

    public static final Uuid IID_IDISPATCH_EX =
        new Uuid("a6ef9860-c720-11d0-9337-00a0c90dcaa9");

    public static final Uuid IID_IUNKNOWN =
        new Uuid("00000000-0000-0000-c000-000000000046");

    public static final Uuid ERROR_HANDLER_CLSID =
        new Uuid("0000031b-0000-0000-c000-000000000046");

    public static final Uuid RECORD_HANDLER_CLSID =
        new Uuid(decodeString(""));

    public static final Uuid RECORD_HANDLER_CLSID2 =
        new Uuid(decodeString(""));

    public static final Uuid NULL_UUID =
        new Uuid("00000000-0000-0000-0000-000000000000");

    public static final Uuid ERR_UUID1 =
        new Uuid(decodeString(""));

    public static final Uuid ERR_UUID2 =
        new Uuid(decodeString(""));

    public static final Uuid ERROR_EXTENSION_CLSID =
        new Uuid("0000031c-0000-0000-c000-000000000046");

    public static final Uuid IID_IREM_UNKNOWN =
        new Uuid("00000131-0000-0000-c000-000000000046");

    public static final Uuid IID_ISUPPORT_ERROR_INFO =
        new Uuid("df0b3d60-548f-101b-8e65-08002b2bd119");

    public static final Uuid IID_IPROVIDE_CLASS_INFO =
        new Uuid("b196b283-bab4-101a-b69c-00aa00341d07");

    /**
     * This and IID_ICONNECTION_POINT are the interface IDs that ConnectionPointContainer and
     * ConnectionPoint pass with their remote calls and queryInterface.
     */
    public static final Uuid IID_ICONNECTION_POINT_CONTAINER =
        new Uuid("b196b284-bab4-101a-b69c-00aa00341d07");

    public static final Uuid IID_ICONNECTION_POINT =
        new Uuid("b196b286-bab4-101a-b69c-00aa00341d07");

    public static final Uuid IID_IENUM_CONNECTIONS =
        new Uuid("b196b287-bab4-101a-b69c-00aa00341d07");

    public static final Uuid IID_ITYPE_INFO =
        new Uuid("00020401-0000-0000-c000-000000000046");

    public static final Uuid IID_ISOMETHING =
        new Uuid(decodeString(""));

    public static final Uuid IID_VB_COLLECTION =
        new Uuid(decodeString(""));

    public static final Uuid IID_IENUM_VARIANT =
        new Uuid("00020404-0000-0000-c000-000000000046");

    public static final Uuid IID_IOXID_RESOLVER =
        new Uuid("99fcfec4-5260-101b-bbcb-00aa0021347a");

    public static final Uuid IID_IREMOTE_ACTIVATION =
        new Uuid("4d9f4ab8-7d1c-11cf-861e-0020af6e7c57");

    public static final Uuid ACTIVATOR_IPID =
        new Uuid(decodeString(""));

    public static final Uuid IID_IOBJECT_CONTEXT =
        new Uuid(decodeString(""));

    public static final Uuid IID_IGET_CONTEXT_PROPERTIES =
        new Uuid(decodeString(""));

    public static final Uuid IID_IENUM_NAMES =
        new Uuid(decodeString(""));

    public static final Uuid IID_ISECURITY_PROPERTY =
        new Uuid(decodeString(""));

    public static final Uuid IID_IOBJECT_CONTROL =
        new Uuid(decodeString(""));

    public static final Uuid IID_IOBJECT_CONTEXT_ACTIVITY =
        new Uuid(decodeString(""));

    public static final Uuid IID_IMTS_EVENTS =
        new Uuid(decodeString(""));

    public static final Uuid IID_IMTS_EVENT_INFO =
        new Uuid(decodeString(""));

    public static final Uuid IID_IEVENT_MONIKER =
        new Uuid(decodeString(""));

    public static final Uuid IID_IMTS_LOCATER =
        new Uuid(decodeString(""));

    public static final Uuid IID_IPERSIST_PROPERTY_BAG =
        new Uuid("37d84f60-42cb-11ce-8135-00aa004bb851");

    public static final Uuid IID_IPERSIST_STREAM_INIT =
        new Uuid("7fd52380-4e07-101b-ae2d-08002b2ec713");

    /* map uuids to human readable strings */

    public static Hashtable uuidsToNames = new Hashtable();

    static {

        // Each put maps an ID to its display name; a second put with an equal key replaces the
        // earlier value, and Hashtable throws on a null key, so each constant must be set before
        // this block runs.
        uuidsToNames.put(IID_IDISPATCH, decodeString(""));
        uuidsToNames.put(IID_IDISPATCH_EX, decodeString(""));
        uuidsToNames.put(IID_IUNKNOWN, decodeString(""));
        uuidsToNames.put(IID_ISUPPORT_ERROR_INFO, decodeString(""));
        uuidsToNames.put(IID_IPROVIDE_CLASS_INFO, decodeString(""));
        uuidsToNames.put(IID_ICONNECTION_POINT_CONTAINER, decodeString(""));
        uuidsToNames.put(IID_ICONNECTION_POINT, decodeString(""));
        uuidsToNames.put(IID_IENUM_CONNECTIONS, decodeString(""));
        uuidsToNames.put(IID_IENUM_CONNECTIONS, decodeString(""));
        uuidsToNames.put(IID_ITYPE_INFO, decodeString(""));
        uuidsToNames.put(IID_VB_COLLECTION, decodeString(""));
        uuidsToNames.put(IID_IENUM_VARIANT, decodeString(""));
        uuidsToNames.put(IID_IOBJECT_CONTEXT, decodeString(""));
        uuidsToNames.put(IID_IGET_CONTEXT_PROPERTIES, decodeString(""));
        uuidsToNames.put(IID_IENUM_NAMES, decodeString(""));
        uuidsToNames.put(IID_ISECURITY_PROPERTY, decodeString(""));
        uuidsToNames.put(IID_IOBJECT_CONTROL, decodeString(""));
        uuidsToNames.put(IID_IOBJECT_CONTEXT_ACTIVITY, decodeString(""));
        uuidsToNames.put(IID_IMTS_EVENTS, decodeString(""));
        uuidsToNames.put(IID_IMTS_EVENT_INFO, decodeString(""));
        uuidsToNames.put(IID_IEVENT_MONIKER, decodeString(""));
        uuidsToNames.put(IID_IMTS_LOCATER, decodeString(""));
        uuidsToNames.put(IID_IPERSIST_PROPERTY_BAG, decodeString(""));
        uuidsToNames.put(IID_IPERSIST_STREAM_INIT, decodeString(""));
    }

    /**
     * The text goes through the Uuid constructor first, so an unmapped ID comes back as
     * Uuid.toString renders it, not necessarily as passed in.
     */
    static String nameOfString(String uuidString) {
        return nameOf(new Uuid(uuidString));
    }

    static String nameOf(Uuid uuid) {
        // Lookup relies on Uuid's equals and hashCode; an ID with no entry falls back to its own
        // toString.
        Object object = uuidsToNames.get(uuid);
        return object == null ? uuid.toString() : object.toString();
    }

    // Add an unsupported iid here
    public static Vector iidsWeDontSupport = new Vector();

    /**
     * Vector.contains scans linearly with equals; the block below registers four IDs, and the
     * public Vector can be changed elsewhere.
     */
    static boolean isUnsupported(Uuid iid) {
        return iidsWeDontSupport.contains(iid);
    }

    static {
        // Runs after the Vector above is created, since static initializers execute in textual
        // order.
        iidsWeDontSupport.addElement(IID_IPERSIST_PROPERTY_BAG);
        iidsWeDontSupport.addElement(IID_IPERSIST_STREAM_INIT);
        iidsWeDontSupport.addElement(IID_IDISPATCH_EX);
        iidsWeDontSupport.addElement(IID_IPROVIDE_CLASS_INFO);
    }

    /** Decodes an XOR-obfuscated string. */
    private static String decodeString(String s) {

	// XORs each character with one of five keys picked by its index modulo 5, so indexes 0 and 5
	// share a key and applying the method twice returns the input.
	char[] array = s.toCharArray();
	int block = 5;
	int elem = 0;
	int length = array.length;
	while (elem < length) {
	    switch (elem % block) {
	       case 0: array[elem] ^= 'I';
			 break;
	       case 1: array[elem] ^= 'E';
			 break;
	       case 2: array[elem] ^= '+';
			 break;
	       case 3: array[elem] ^= '9';
			 break;
	       default: array[elem] ^= 18;
	    }
	    ++elem;
	}
	return new String(array);
    }
}

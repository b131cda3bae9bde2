/*
 * Tracks exported Java objects and answers the reference calls that remote clients make on them.
 * exportObject turns an object into an object reference: it reuses a reference the object already
 * carries, or else finds or creates a ComStubObject in objectTable. Stubs are also indexed by Uuid
 * and by id for lookup. handleQueryInterface and the two release handlers read a request, find
 * stubs by IPID and write a matching reply, while scheduleCall passes other incoming calls to
 * IncomingCallTask. Periodic sweeps touch, check and expire the table's entries. The state is
 * static, but the handlers and scheduleCall need an instance.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.LicenseException;
import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executor;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

class ObjectRegistry
{
	//
	// Hash table of objects by Id and by Uuid.
	//

	private static Hashtable	objectsById  = new Hashtable();
	/**
	 * handleQueryInterface and the release handlers find stubs here by the IPID in each request; a
	 * later registerUuid for the same Uuid replaces the earlier stub.
	 */
	private static Hashtable	objectsByUuid = new Hashtable();

	//
	// Local Uuid.
	//

	private static Uuid	localUuid = new Uuid();
	 
	/**
	 * Set once when the class initializes; getStartTime returns it and the constructor logs it.
	 */
	private static long startTime	= System.currentTimeMillis();
	private int counter;
 
 
	private static volatile int 		generation = 0;
	

	/**
	 * Taken from Dispatch when the class initializes; createEntry asks it for the current thread
	 * context.
	 */
	private static Executor executor	= Dispatch.getExecutor();
   
	private static boolean	licensed = false;

	/**
	 * Installed at most once through setExportChecker; while it is null, every object may be
	 * exported.
	 */
	private static ObjectExportChecker exportChecker = null;
	
   static String describeTables()
   {
      return decrypt("") + objectsById.size() + 
      		decrypt("") + objectsByUuid.size();
   }

   /**
    * Throws LicenseException unless the class name has the required prefix, and otherwise marks
    * the registry licensed. Being synchronized, the check and the flag update happen together.
    */
   protected  static synchronized void checkLicense( Class cls )
   { 
      if (!cls.getName().startsWith(decrypt("")))
      {
         throw new LicenseException( decrypt("") );
      }
      licensed = true;
   }

	static void dumpStats(PrintStream out){
		out.println(decrypt("") + objectsById.size());
		out.println(decrypt("") + objectsByUuid.size());
	}

	/**
	 * A second installation throws SecurityException even for the same checker. Installing null
	 * leaves the slot open for a later call.
	 */
	static synchronized void setExportChecker(ObjectExportChecker checker)
	throws SecurityException
	{
		if (exportChecker != null)
		{
			throw new SecurityException(ErrorMessages.OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED);
		}
		else
		{
			exportChecker = checker;
		}
	}
	
    
	static void logTables(){
		Log.log(Log.LEVEL_DEBUG, decrypt("") + objectsById);
		Log.log(Log.LEVEL_DEBUG, decrypt("") + objectsByUuid);
	}


	static Object resolveRef(StdObjRef objRef)
	{
		// A null reference resolves to null instead of throwing.
		return (objRef == null) ? null : objRef.getReferent();
	}


	//
	// Registry of stub objects by Uuid and by Id.
	//
	
	static long getStartTime()
	{
	   return startTime;
    }
    
    static void registerUuid (Uuid uuid, ComStubObject obj)
	{  
		objectsByUuid.put(uuid, obj);  
	}

	static void registerId (long id, ComStubObject obj)
	{   
		// Ids are boxed as Long, so lookupById must be given a Long of the same value.
		// registerId(7, s) is found by lookupById(new Long(7)) because Long compares by value.
		objectsById.put(new Long(id), obj);   
	}

	static void unregisterUuid (Uuid uuid)
	{ 
		objectsByUuid.remove(uuid); 
	}

	static void unregisterId (long id)
	{
		objectsById.remove(new Long(id));  
	}

	static Uuid getLocalUuid()
	{
		return localUuid;
	}
	
	static ComStubObject lookupByUuid(Uuid uuid)
	{
		return (ComStubObject)objectsByUuid.get(uuid);
	}

	static ComStubObject lookupById(Long id)
	{
		return (ComStubObject)objectsById.get(id);
	}
	
	//
	//  The host passed to the constructor.
	//
	
	private static Moniker host;
   
	static Moniker getHost()
	{
		return host;
	}

	ObjectRegistry(Moniker host)
	{
		// host is static, so each new registry replaces the host that getHost returns everywhere.
		this.host = host;
		Log.log(Log.LEVEL_WARN, decrypt("") + host + decrypt("") +startTime);
	}
	

	//
	// Queue an incoming call for execution.
	//

	void scheduleCall(ConnectionPduHandler handler, NdrInputReader input, int opnum, long callId, int contextId, Uuid ipid, Uuid activityId, int authLength, CallerCredentials creds, PrintStream _dbgOut)
	{
		// The reply stream is made here and handed to the task together with the request stream.
		NdrOutputStream output  = new NdrOutputStream(true, _dbgOut);
		output.setFlag(true);
		IncomingCallTask.dispatch(new IncomingCallTask(this, handler, input, output, opnum, callId, contextId, ipid, activityId, authLength, creds)); 
	}

	/**
	 * Reads the IPID and the requested IIDs, then writes one entry per IID followed by an overall
	 * status. The reads follow the wire order exactly, because each field is taken from the stream
	 * in sequence.
	 */
	void handleQueryInterface(NdrInputReader input, NdrOutputStream output)
   throws IOException
   {
		//
		// The request carries the IPID, a count of IIDs and the IIDs
		// themselves. The other fields are ignored.
		//
		
		
		//
		// Read in the message.
		//

		input.begin(decrypt(""));
		
		Uuid ipid = input.readUuid(decrypt(""), decrypt(""));

		// Read only to move past this field.
		input.readUnsignedInt(decrypt(""), decrypt(""));

		int cIIDs = input.readUnsignedShort(decrypt(""), decrypt(""));
		
		long cid = input.readUnsignedInt(decrypt(""), decrypt(""));
 
		// cIIDs comes from an unsigned short, so at most 65535 slots are allocated; zero gives an
		// empty array.
		Uuid iids[] = new Uuid[cIIDs];
		for (int i = 0; i < cIIDs; i++)
		{
			iids[i] = input.readUuid(decrypt(""), decrypt("") + i + "");
		}
		
		input.end();
		
		//
		// Construct the response.
		//
		
		output.begin(decrypt(""));
		output.begin(decrypt(""));

		// An unknown IPID gets the disconnected reply below instead of per-interface entries.
		ComStubObject obj = lookupByUuid(ipid);

		//
		// Return a pointer to each of the interfaces.
		//

		if (obj != null)
		{
			Log.log(Log.LEVEL_WARN, decrypt("") + obj);
			
			// A referent id and the count open the array of entries, one per requested IID, in
			// request order.
			output.writeIntField((int) output.nextReferentId(), decrypt(""), decrypt(""));
			output.writeLongField(cIIDs, decrypt(""), decrypt(""));

			// anyUnreferenced stays true only if every IID was found, and anyDangling only if none
			// was. All found gives 0, none found gives E_NOINTERFACE, and a mix gives 1. Example:
			// three IIDs with two found clears both flags, so 1 is written; with zero IIDs both
			// flags stay true and 0 is written.
			boolean anyUnreferenced = true;
			boolean anyDangling = true;

			for (int i = 0; i < cIIDs; i++)
			{
				StdObjRef objRef = obj.getInterfaceRef(iids[i]);
				//
				// Handle the case where the object doesn't implement interface.
				//

				if (objRef == null)
				{
					Object msgArgs[] = {ipid, obj, iids[i]};
					Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_IID_NOT_SUPPORTED, msgArgs));
					// A missing interface still takes a full entry, an error code followed by an
					// empty reference, so the entries stay lined up with the requested IIDs.
					output.writeLongField(0x80004002L /* E_NOINTERFACE */, decrypt(""), decrypt(""));
					output.align(8);
					output.writeLongField(0L, decrypt(""), decrypt(""));
					output.writeLongField(0L, decrypt(""), decrypt(""));
					output.writeShortField(0, decrypt(""), decrypt(""));
					output.writeShortField(0, decrypt(""), decrypt(""));
					output.writeUuid(Constants.NULL_UUID, decrypt(""));
					anyUnreferenced = false;
				}
				else
				{
 		Log.log(Log.LEVEL_DEBUG, decrypt("") + objRef.getIid());
					// A zero status comes first, then a referent id and the marshalled reference.
					output.writeLongField(0L, decrypt(""), decrypt(""));
					output.writeIntField((int) output.nextReferentId(), decrypt(""), decrypt(""));
					objRef.marshal(output);
					anyDangling = false;
				}
			}

			long intResult = 1L;

			if (anyUnreferenced)
			{
				intResult = 0L;
			}
			else if (anyDangling)
			{
				intResult = 0x80004002L /* E_NOINTERFACE */;
			}

			output.writeLongField(intResult, decrypt(""), decrypt(""));
		}
		else
		{
			Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID, decrypt(""), ipid));
			output.writeLongField(0L, decrypt(""), decrypt(""));
			output.writeLongField(0x80010114L /* RPC_E_DISCONNECTED */, decrypt(""), decrypt(""));
		}

		// The two ends close the two begins that opened the response.
		output.end();
		output.end();
	}

	/**
	 * For each entry, adds the entry's reference count to the stub named by its IPID and records
	 * 0, or records 1 when the IPID is unknown; under Dispatch.checkMode a found entry is also
	 * reported as 1 after the count is added. The reply is the number of results, each result and
	 * a trailing 0.
	 */
	void handleReleaseRefs(NdrInputReader input, NdrOutputStream output)
   throws IOException
   { 

		input.begin(decrypt(""));
		
		//
		// Open the sequence.
		//
		
		int sp = input.readUnsignedShort(decrypt(""), decrypt(""));
		// Read only to move past this field.
		input.readUnsignedInt(decrypt(""), decrypt(""));
		
		//
		// Read in the message payload
		//

		long[] results = new long[sp];
		Log.log(Log.LEVEL_WARN, decrypt("") + sp + decrypt(""));

		
		// Each entry has its own begin and end and is read in full even when its IPID is unknown,
		// so the next entry starts at the right place.
		for (int i = 0; i < sp; i++){
			input.begin(decrypt("") + i + "");
			
			Uuid ipid = input.readUuid(decrypt(""), decrypt(""));
			long cPublicRefs =input.readUnsignedInt(decrypt(""), decrypt(""));
			input.readUnsignedInt(decrypt(""), decrypt(""));
			
			ComStubObject obj = lookupByUuid(ipid);
    
			if (obj != null)
			{
				Log.log(Log.LEVEL_DEBUG, decrypt("") + cPublicRefs + decrypt("") + localUuid + decrypt("") + obj + "");

				results[i] = 0;
				obj.addRef((int)cPublicRefs);

				if (Dispatch.checkMode)
				{
					Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID, decrypt(""), ipid));
					results[i] = 1;
				}
			}
			else
			{	 
				Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID, decrypt(""), ipid));
				results[i] = 1;
			}

			input.end();
		}

		input.end();

		//
		// Construct the response
		//
		
		output.begin(decrypt(""));

		// Unlike handleSyncRelease, this reply starts with the number of results.
		output.writeLongField(results.length, decrypt(""), decrypt(""));
		
		for (int i = 0; i < results.length; i++)
		{
			output.writeLongField(results[i], decrypt(""), decrypt("") + i + "");
		}

		output.writeLongField(0L, decrypt(""), decrypt(""));
		output.end();
	}

	/**
	 * Reads the same entry layout as handleReleaseRefs but releases the given number of references
	 * from each stub. The reply lists one result per entry, 0 for found or 1 for an unknown IPID,
	 * then a trailing 0, with no leading count.
	 */
	void handleSyncRelease(NdrInputReader input, NdrOutputStream output)
   throws IOException
   {
		input.begin(decrypt(""));
		
		//
		// Open the sequence.
		//
		
		int sp = input.readUnsignedShort(decrypt(""), decrypt(""));
		input.readUnsignedInt(decrypt(""), decrypt(""));
		
		//
		// Read in the message
		//
		
		long[] results = new long[sp];
		Log.log(Log.LEVEL_WARN, decrypt("") + sp + decrypt(""));

		for (int i = 0; i < sp; i++)
		{
			input.begin(decrypt("") + i + "");
			Uuid ipid = input.readUuid(decrypt(""), decrypt(""));
			long cPublicRefs = input.readUnsignedInt(decrypt(""), decrypt(""));
			input.readUnsignedInt(decrypt(""), decrypt(""));
                	ComStubObject obj = lookupByUuid(ipid);
			
			if (obj != null)
			{ 
				Log.log(Log.LEVEL_DEBUG, decrypt("") + cPublicRefs + decrypt("") + ipid + decrypt("") + obj + "");

				results[i] = 0;
				// Releasing under the objectTable lock keeps the release from interleaving with
				// exportObject's lookup and reference counting on the same stub.
				synchronized(objectTable)
				{
					 obj.release((int) cPublicRefs);
				}

			}
			else  
			{	 
				Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID, decrypt(""), ipid));
				results[i] = 1;
			}

			input.end();
		}

		input.end();

		//
		// Construct the response
		//
		
		output.begin(decrypt(""));

		for (int i = 0; i < results.length; i++)
		{
			output.writeLongField(results[i], decrypt(""), decrypt("") + i + "");
		}

		output.writeLongField(0L, decrypt(""), decrypt(""));
		output.end();
	}

	//
	// Table of exported objects.
	//

	static JHashtable objectTable = new JHashtable();

	static void removeObject(Object object)
	{
		objectTable.remove(object);
	}

	/**
	 * In native mode the table is not consulted, and this runtime's native lookup always returns
	 * null.
	 */
	static ObjectProxy getProxy(Object obj){
		if(Dispatch.isNativeMode())
			return NativeObjectProxy.proxyFor(obj);
		return (ObjectProxy) objectTable.get(obj);   
	}

	static void putObject(Object object, ComStubObject obj){
		objectTable.put(object, obj);
	}

	/**
	 * An object that already carries a reference (RemoteObjRef, Dispatch or StdObjRef) is
	 * re-targeted with forInterface and never enters objectTable. In native mode the export goes
	 * through a thunk, and every other object is exported through a ComStubObject.
	 */
	static StdObjRef exportObject(Object obj, Uuid iid, AuthInfo authInfo) 
	throws IOException
	{
		StdObjRef objRef = null;

		if (obj instanceof RemoteObjRef)
		{
			objRef = ((RemoteObjRef)obj).getJintegraDispatch().getObjRef();		
		}
		else if (obj instanceof Dispatch)
		{
			objRef = ((Dispatch)obj).getObjRef();
		}
		else if (obj instanceof StdObjRef)
		{
			objRef = (StdObjRef)obj;
		}

		if (objRef != null)
		{
			return objRef.forInterface(iid, authInfo);
		}
		else if (Dispatch.isNativeMode())
		{
			// A null iid means IDispatch in native mode; a zero thunk, which NativeObjectProxy
			// always returns, gives null.
			if (iid == null)
				iid = Constants.IID_IDISPATCH;
			long thunk = NativeObjectProxy.thunkFor(obj, iid.toString());
			return ((thunk == 0) ? null : new NativeObjRef(iid.toString(), 0, thunk));
		}
		else
		{
			ComStubObject stub = null;
			try
			{
				// Lookup and creation happen under the table lock, so two threads exporting the
				// same object share one stub.
				synchronized (objectTable)
				{
					Log.log(Log.LEVEL_DEBUG, decrypt("") + obj);
					stub = (ComStubObject) objectTable.get(obj);
					if (stub == null)
					{
						stub = createEntry(obj);
						if (Dispatch.checkMode) 
						{
							stub.addRef(1);


							Log.log(Log.LEVEL_DEBUG, decrypt(""));
						}
					}
					else
					{
						// An existing stub gains a reference while the lock is held, so a
						// concurrent release can't drop it before the reference below is built
						// outside the lock.
						stub.addRef(1);
						Log.log(Log.LEVEL_DEBUG, decrypt(""));
					}
				}

				// A null iid gives the stub's default reference; otherwise the result is the
				// reference for that interface, which is null when the stub has none for it.
				if (iid == null)
				{
					return stub.createObjRef();
				}
				else
				{
					return stub.getInterfaceRef(iid);
				}
			}
			finally
			{
				// The finally gives back one reference whenever a stub was found or made, and also
				// when building the reference throws.
				if (stub != null)
				{
					stub.release(1L);
				}
			}
		}
	}

	//
	// Create a new entry in the object table 
	//

	private static ComStubObject createEntry(Object obj) throws RemoteRefException
	{
		//
		// Is this class exportable?
		//
		
		if ((exportChecker != null) && (!exportChecker.exportAllowed(obj)))
		{
			Log.log(Log.LEVEL_DEBUG, decrypt("") + obj + decrypt(""));
			// A rejected object fails the export with RPC_E_INVALID_OBJREF and leaves no table
			// entry.
			throw new RemoteRefException(0x8001011BL /* RPC_E_INVALID_OBJREF */);
		}

		//
		// Make sure we have a causality identifier.
		//
		
		Object causalityId = executor.getCurrentThreadContext();
		   
		// When the executor has no thread context, the stub takes the current causality id from
		// CausalityTracker instead.
		if (causalityId == null)
      {
			causalityId = CausalityTracker.currentCausalityId();
      }
 
		//
		// Create a new entry.
		//
		
   	ComStubObject stub = new ComStubObject(obj, causalityId);
			
		// exportObject calls this while holding the objectTable lock, so the check and the put
		// happen atomically with its lookup.
		objectTable.put(obj, stub);

		return stub;
	}
	
	static void touchEntries()
	{
		long now = System.currentTimeMillis();

		Log.log(Log.LEVEL_DEBUG, decrypt(""));

		Enumeration it = objectTable.elements();
		while (it.hasMoreElements())
		{
			ComStubObject obj = (ComStubObject) it.nextElement();
			// Stubs whose context is a Jvm are never touched by this sweep.
			if (obj.getContext() instanceof Jvm) continue;
			obj.touch();
      }

		Log.log(Log.LEVEL_DEBUG, decrypt(""));
   }

	// Releases the objects whose clients stopped pinging them.
	static void releaseOrphans(long now)
	{
		// The returned lifetimes are not used here.
		Enumeration it = objectTable.elements();
		while (it.hasMoreElements())
		{
			((ComStubObject) it.nextElement()).getRemainingLifetime(now);
		}
	}

	static void expireProxies()
	{
		long now = System.currentTimeMillis();

		Log.log(Log.LEVEL_DEBUG, decrypt(""));

		Enumeration it = objectTable.elements();
		while (it.hasMoreElements())
		{

			ObjectProxy proxy = (ObjectProxy)it.nextElement();

			// Locking each proxy keeps the check and the change of countZeroTime together, so no
			// proxy is expired twice.
			synchronized (proxy)
			{
				// 0 means still referenced and -1 means never or already expired; only a time
				// already past triggers expiry. Example: a countZeroTime of 1000 with now at 1500
				// expires the proxy, while 2000 waits for a later sweep.
				if ((proxy.countZeroTime != -1 ) && (proxy.countZeroTime != 0) && (proxy.countZeroTime < now))
				{
					Log.log(Log.LEVEL_DEBUG, decrypt("") + proxy);

					// Set to -1 before expire so that later sweeps skip this proxy.
					proxy.countZeroTime = -1;
					proxy.expire();
				}
			}
		}

		Log.log(Log.LEVEL_DEBUG, decrypt(""));
	}


   /**
    * Each character is XORed with a key chosen by its position modulo 5, so applying the method
    * twice gives back the input.
    */
   private static String decrypt( String value )
   {
      char[] temp = value.toCharArray();
      int len = temp.length;
      for (int i = 0; i < len; i++)
      {
         int k = 0x14;
         switch(i % 5)
         {
            case 0 :
               k = 0x18;
            break;
            case 1 :
               k = 0x41;
            break;
            case 2 :
               k = 0x5B;
            break;
            case 3 :
               k = 0x50;
            break;
            default :
               k = 0x18;
            break;
         }
         temp[i] = (char) (temp[i] ^ k);
      }
     return(new String(temp));
   }

}

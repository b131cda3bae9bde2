/*
 * Tracks the proxies handed to one export target. createProxyRef wraps an object reference in a
 * proxy built by reflection, passes it to the target's export method and files it under a fresh
 * numeric id. releaseRef takes the id out, passes the proxy to the release method and releases it
 * through Cleaner. collectRefs pages through the current ids in batches, keeping one Enumeration
 * per caller key in enumeratorsByKey so that repeated calls resume where the last one stopped,
 * until dropEnumerator discards it. Ids come from a static counter that all instances share.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

final class DispatchRegistry
{
	/*private*/Object localObject;
	/*private*/Uuid interfaceId;
	/*private*/Constructor proxyConstructor;
	/*private*/Object target;
	/*private*/Method exportMethod;
	/*private*/Method releaseMethod;
	/*private*/Hashtable dispatchByRef = new Hashtable();
	/*private*/Hashtable enumeratorsByKey = new Hashtable();
	
	/*private*/static long nextRefId = 1;

	Object getLocalObject()
	{
		return localObject;
	}

	Uuid getInterfaceId()
	{
		return interfaceId;
	}

	DispatchRegistry( 
		Object target, 
		Method exportMethod,
		Method releaseMethod,
		Class proxyClass,
		Object localObject,
		Uuid interfaceId
	)
		throws NoSuchMethodException
	{
		this.target = target;
		this.exportMethod = exportMethod;
		this.releaseMethod = releaseMethod;
		this.localObject = localObject;
		this.interfaceId = interfaceId;
		// The proxy class must declare a public constructor taking a single Object; otherwise
		// getConstructor throws NoSuchMethodException and no registry is built.
		this.proxyConstructor = proxyClass.getConstructor(new Class[]{Object.class});
	}

	DispatchRegistry( 
		Object target, 
		Method exportMethod,
		Method releaseMethod,
		String proxyClassName,
		Object localObject,
		Uuid interfaceId
	)
		throws ClassNotFoundException, NoSuchMethodException
	{
		// Loads the class named by proxyClassName with the decodeString result appended, then
		// hands it to the Class-based constructor.
		this( 
		  target, 
		  exportMethod,
		  releaseMethod,
		  Class.forName( proxyClassName + decodeString("") ),
		  localObject,
		  interfaceId
		);
	}

	long createProxyRef( StdObjRef ref )
		throws 
			InstantiationException, 
			IllegalAccessException, 
			InvocationTargetException
	{
		// Construct the proxy.
		Object[] args = new Object[1];
		args[0] = ref;
		// The StdObjRef is passed as the constructor's only Object argument.
		Dispatch proxy = (Dispatch)proxyConstructor.newInstance(args);
		// If the proxy ended up with a different object reference,
		// release the one that was passed in.
		try 
		{
			proxy.queryInterface();
			// If the proxy holds a different reference after queryInterface, the reference that
			// was passed in is released through Cleaner.
			if ( proxy.getObjRef() != ref )
			{
				Cleaner.release( ref );
			}
		}
		catch ( IOException ex )
		{
			// ignore, no way to do anything here.
		}
		// Hand the proxy to the target through the export method.
		args[0] = proxy;
		Log.log(
			Log.LEVEL_DEBUG,
			decodeString("") + exportMethod
		);
		// The export runs before an id is assigned, so if invoke throws, no id is consumed and
		// nothing is stored.
		exportMethod.invoke( target, args );
                // Post-increment: the first proxy gets id 1 and the next gets 2, counting across
                // every registry instance.
                long result = nextRefId ++;
		dispatchByRef.put( new Long( result ), proxy );
                Log.debug( decodeString("") + result + decodeString("") + dispatchByRef );
                return result;
	}

	Dispatch releaseRef( long id )
		throws 
			IllegalAccessException, 
			InvocationTargetException
	{
		// Removing first means a second release of the same id finds no entry in dispatchByRef.
		Dispatch proxy = (Dispatch)dispatchByRef.remove( new Long( id ) );
		
                Log.debug( decodeString("") + id + decodeString("") + dispatchByRef );
		
		Object[] args = new Object[1];
		args[0] = proxy;
		releaseMethod.invoke( target, args );
		Cleaner.release( proxy );
		return proxy;
	}
	
	int collectRefs( Object key, long[] refIds, StdObjRef[]refs )
		throws IOException
	{
		boolean flowFlag = Dispatch.flowFlag;
		// The first call for a key creates an Enumeration over dispatchByRef's keys; later calls
		// with that key reuse it and continue from where it stopped.
		Enumeration keys = (Enumeration)enumeratorsByKey.get( key );
		Log.log( 
			Log.LEVEL_DEBUG, 
			decodeString("") + key + decodeString("") + keys
		);

		if( keys == null )
		{
			keys = dispatchByRef.keys();
			enumeratorsByKey.put( key, keys );
		}

		// Fill the arrays until they are full or the keys run out.
		for ( int ref = 0; ; ref++ )
		{
			if ( ( !flowFlag || ref > 0 ) && ref >= refIds.length )
			{
				Log.log( 
					Log.LEVEL_DEBUG, 
					decodeString("") + key + decodeString("") + refIds.length + decodeString("")
				);
				if ( !flowFlag )
					return refIds.length;
			}
			else if ( !keys.hasMoreElements() )
			{
				Log.log( 
					Log.LEVEL_DEBUG, 
					decodeString("") + key + decodeString("") + ref + decodeString("")
				);
				// Returns the number of slots filled, so a result below refIds.length means the
				// ids are exhausted. With flowFlag false, arrays of length 10 and 25 ids give 10,
				// 10, then 5 over three calls with the same key.
				return ref;
			}
                        Long refIdKey = (Long)keys.nextElement();
                        // This slot is written before the proxy is checked; if the proxy is gone,
                        // the next id overwrites it.
                        refIds[ref] = refIdKey.longValue();
                        Dispatch proxy = (Dispatch)dispatchByRef.get( refIdKey );
                        // released since the enumeration began: its slot goes to the next
                        if ( proxy == null ) { ref--; continue; }
                        StdObjRef eref = proxy.getObjRef();
                        refs[ref] = eref;
		}
	}

	void dropEnumerator( Object key )
	{
		Log.log( 
			Log.LEVEL_DEBUG, 
			decodeString("") + key + decodeString("")
		);
		// The next collectRefs with this key starts a fresh enumeration from the first id.
		enumeratorsByKey.remove( key );
	}

    /**
     * Same per-character XOR as in the other classes, with a key that repeats every five
     * positions.
     */
    private static String decodeString( String xmlescaped )
    {
      char[] s = xmlescaped.toCharArray();
      for ( int i = 0, size = s.length; i < size; ++i)
      {
        char ch;
        
        switch ( i % 5 )
          {
            case 0: ch = 41; break;
            case 1: ch = 18; break;
            case 2: ch = 4; break;
            case 3: ch = 24; break;
            default: ch = 116; break;
          }
        s[i] ^= ch;
      }
      return new String(s);
    }

}

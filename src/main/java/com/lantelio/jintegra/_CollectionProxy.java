/*
 * Describes a dispatch interface of five members under one Uuid, registers that description when
 * the class loads, and turns Java objects into enumeration Variants. createEnumVariant asks
 * findCollectionable for a handler, which tries each class named in handlerClassNames in order.
 * Each class is instantiated by reflection, and the first one whose canHandle accepts the object
 * is used. The handler's _NewEnum result is wrapped in an EnumerationWrapper inside a Variant, and
 * an object with no accepting handler gives null.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;

/**
* Dispatch proxy for collection objects. Finds a Collectionable handler
* for a Java object and exposes its enumeration.
*/
public class _CollectionProxy
extends Dispatch
{


    /**
     * Tried in array order, so the earlier entry wins when both handlers accept the same object.
     */
    static final private String[] handlerClassNames =
    {
        decodeString("")
        ,decodeString("")
    };
public static final Class targetClass = _CollectionProxy.class;
/**
 * Member and parameter names come from decodeString, while the numeric Param arguments are passed
 * through exactly as written.
 */
static InterfaceDesc
        collectionDesc = new InterfaceDesc
    (
        new Uuid(decodeString(""))
        ,_CollectionProxy.class
        , null
        , 7
        , new MemberDesc[] // member definitions.
        {
        new MemberDesc
        (
            decodeString(""),
            new Class[] { Object.class },
            new Param[]
            {
                new Param(decodeString("") , 16396 , 2 , 8 , null,null)
                ,new Param(decodeString("") , 12 , 20 , 8 , null,null)
            }
        )
        ,new MemberDesc
        (
            decodeString(""),
            new Class[] { Object.class, Object.class, Object.class, Object.class },
            new Param[]
            {
                new Param(decodeString("") , 16396 , 2 , 8 , null,null)
                ,new Param(decodeString("") , 16396 , 10 , 8 , null,null)
                ,new Param(decodeString("") , 16396 , 10 , 8 , null,null)
                ,new Param(decodeString("") , 16396 , 10 , 8 , null,null)
                ,new Param("" , 24 , 8 , -842150451 , null,null)
            }
        )
        ,new MemberDesc
        (
            decodeString(""),
            new Class[] {},
            new Param[]
            {
                new Param(decodeString("") , 3 , 20 , 8 , null,null)
            }
        )
        ,new MemberDesc
        (
            decodeString(""),
            new Class[] { Object.class },
            new Param[]
            {
                new Param(decodeString("") , 16396 , 2 , 8 , null,null)
                ,new Param("" , 24 , 8 , -842150451 , null,null)
            }
        )
        ,new MemberDesc
        (
            decodeString(""),
            new Class[] {},
            new Param[]
            {
                new Param(decodeString("") , 13 , 20 , 8 , null,null)
            }
        )
        }
    );
static {
            // The descriptor is stored in descsByUuid under its own uuid and registered, both
            // while the class initializes.
            InterfaceDesc.descsByUuid.put(collectionDesc.uuid, collectionDesc);
            InterfaceDesc.register(collectionDesc.uuid);
}
static Collectionable findCollectionable(Object target)
    {
        for ( int i = 0; i < handlerClassNames.length ; i ++ )
        {
            try
            {
                // A new handler instance is created on every lookup; nothing is cached between
                // calls.
                Collectionable cn = (Collectionable)Class.forName( handlerClassNames[i] ).newInstance();
                
                // Any Throwable from loading, instantiating, casting or canHandle skips to the
                // next class name instead of ending the lookup.
                if ( cn.canHandle(target) )
                    return cn;
            }
            catch ( Throwable ex )
            {
                // handler not usable, try the next one
            }
        }
        
        // Reached when no listed class loads or none accepts the target.
        return null;
    }
    static Variant createEnumVariant( Object obj ) throws IOException
    {
        Collectionable col  = findCollectionable(obj);
        // A null handler makes createEnumVariant return null rather than throw, so callers must
        // check the result.
        if ( col != null )
        {   
            // The Enumeration comes from the handler that accepted this particular object.
            Enumeration enum_ = col._NewEnum();
            
            Log.log( Log.LEVEL_DEBUG,
                         decodeString("") + obj + decodeString("") + enum_);
            // Wrap the handler's enumeration in a Variant.
            return new Variant( decodeString(""), 9, new EnumerationWrapper(enum_));
        }
        else
            return null;
    }
    protected String getJintegraVersion()
    {
        return ErrorMessages.CONFIG_VERSION;
    }

    /**
     * XORs each character with a key that repeats every five positions; the result has the same
     * length as the input.
     */
    private static String decodeString( String xmlescaped )
    {
      char[] s = xmlescaped.toCharArray();
      for ( int i = 0, size = s.length; i < size; ++i)
      {
        char ch;
        
        switch ( i % 5 )
          {
            case 0: ch = 125; break;
            case 1: ch = 113; break;
            case 2: ch = 112; break;
            case 3: ch = 48; break;
            default: ch = 101; break;
          }
        s[i] ^= ch;
      }
      return new String(s);
    }

}

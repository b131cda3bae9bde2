/*
 * Applies a License check by calling a named method on a stored object through reflection.
 * initialize records the target and the method name, and check invokes that method with the header
 * and footer buffers. Any failure is logged and leaves check as a LicenseException, which keeps
 * its message when the cause is itself a LicenseException.
 */
package com.dorrotor.license;

import com.lantelio.spi.License;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveLicense implements License{
  protected Object target=null;
  protected Object methodName=null;

  /**
   * Must run before check; if target is still null, getClass fails and check throws its generic
   * LicenseException.
   */
  protected void initialize(Object target,Object methodName){
    this.target=target;
    this.methodName=methodName;

  }
  public boolean check(boolean valid,StringBuffer header,StringBuffer footer){
    String errorText=null;
    if(!valid){
      errorText=decrypt("");
      throw new LicenseException(errorText);
    }
    try{
      Class clazz=target.getClass();
      // Both parameter slots get the same class. It is loaded by name on first use and cached in
      // the static field, so the looked-up method must take two arguments of that type.
      Class[] params=new Class[]{stringBufferType==null?(stringBufferType=ReflectiveLicense.loadClass(decrypt(""))):stringBufferType,stringBufferType==null?(stringBufferType=ReflectiveLicense.loadClass(decrypt(""))):stringBufferType};

      Object[] args=new Object[]{header,footer};
      Method method=clazz.getMethod((String)methodName,params);
      method.invoke(target,args);
      return true;
    }catch(Throwable e){
      JintegraHelpers.logThrowable(e);
      if(e instanceof LicenseException){
        // A new exception is thrown so that only the message carries over, not the original stack.
        throw new LicenseException(e.getMessage());
      }else if(e instanceof InvocationTargetException){
        InvocationTargetException ite=(InvocationTargetException)e;
        JintegraHelpers.logThrowable(ite.getTargetException());
        if(ite.getTargetException() instanceof LicenseException){
          throw new LicenseException(ite.getTargetException().getMessage());
        }
      }
      throw new LicenseException(decrypt(""));
    }
  }
  static Class stringBufferType;
  static Class loadClass(String name){
    try{
      return Class.forName(name);
    }catch(ClassNotFoundException nd){
      // A missing class becomes an Error, which check's Throwable catch turns into the generic
      // LicenseException.
      throw new NoClassDefFoundError(nd.getMessage());
    }
  }
  // XOR-decodes an obfuscated string with a five-byte repeating key
  private static String decrypt(String i){
    char[] s=i.toCharArray();
    int k=s.length;
    for(int j=0;j<k;j++){
      switch(j%5){
      case 0:
        s[j]^=0x62;
        break;
      case 1:
        s[j]^=0x63;
        break;
      case 2:
        s[j]^=0x32;
        break;
      case 3:
        s[j]^=0x0b;
        break;
      default:
        s[j]^=0x1a;
      }
    }
    return new String(s);
  }
}

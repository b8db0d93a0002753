/*
 * Static factory that hands out GssContext, KerberosContext, NtlmAuthenticator and ByteTransformer
 * instances. The two createConnection overloads look up a driver class through ClassLoaderProvider
 * under a shared lock. They wrap that class in a ReflectiveGssContext when one is found, or build
 * a NativeGssContext when none is. The Kerberos factories first check the running Java
 * specification version and fail with a ConversionException below their minimum. The remaining
 * factories either construct NtlmAuthenticator directly or adapt arguments and delegate to
 * createConnection.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import com.ibm.fluidquery.classloader.ClassLoaderProvider;
import org.ietf.jgss.GSSCredential;

public class ConnectionFactory {
  
  private static String footprint = "$Revision$";
  
  static final double MIN_JAVA_1_4 = 1.4;
  static final double MIN_JAVA_1_8 = 1.8;
  
  /**
   * Guards the lookup of driverClass so that concurrent first calls query ClassLoaderProvider one
   * at a time.
   */
  static Object classLoaderLock = new Object();
  /**
   * Stays null until getDriverClass returns a class; while it is null, every createConnection call
   * asks ClassLoaderProvider again.
   */
  static Class driverClass = null;
  
  public static GssContext createConnection(String host, int port, String serviceName)  throws ConversionException  {
    
    synchronized (classLoaderLock) {
      if (driverClass == null) {
        final ClassLoaderProvider clp = ClassLoaderProvider.getInstance();
        driverClass = clp.getDriverClass();
      }
    }
    // A null driver class selects the native context; otherwise the loaded class is handed to the
    // reflective one.
    if (driverClass == null) {
      return new NativeGssContext(host, port, serviceName);
      
    } else {
      return new ReflectiveGssContext(driverClass, host, port,
          serviceName);
    }
  }
  
  public static GssContext createConnection(String host, int port, String serviceName,
                                             String username, String password, String realm)  throws ConversionException  {
    
    synchronized (classLoaderLock) {
      if (driverClass == null) {
        final ClassLoaderProvider clp = ClassLoaderProvider.getInstance();
        driverClass = clp.getDriverClass();
      }
    }
    if (driverClass == null) {
      return new NativeGssContext(host, port, serviceName, username, password, realm);
    } else {
      return new ReflectiveGssContext(driverClass, host, port, serviceName, username, password, realm);
    }
  }
  
  
  /**
   * Delegates with port 1 and null username, password and realm, so the six-argument path receives
   * those nulls as given.
   */
  public static GssContext createDefaultConnection(String server, String serviceName)  throws ConversionException  {
    return createConnection(server, 1, serviceName, null, null, null);
  }
  
  public static KerberosContext createKerberosConnection(String serviceName,
                                                           String serverName)  throws ConversionException  {
    // Compares the runtime specification version as a double, so 1.4 and later pass; anything
    // lower fails with code 1036 before a context is built.
    if (JavaVersion.getSpecVersion() < MIN_JAVA_1_4) {
      throw new ConversionException(1036);
    }
      return  new KerberosContext(serviceName, serverName);
  }
  
  public static KerberosContext createDelegatedConnection(String serviceName,
                                                          String serverName)  throws ConversionException  {
    if (JavaVersion.getSpecVersion() < MIN_JAVA_1_4) {
      throw new ConversionException(1036);
    }
   // Passes Boolean.TRUE as a third argument, which is the only difference from
   // createKerberosConnection.
   return new KerberosContext(serviceName, serverName, Boolean.valueOf(true));
  }
  
  public static ByteTransformer createGssConnection(String serviceName,
                                                    String serverName, GSSCredential userCreds)  throws ConversionException  {
    // Requires specification version 1.8 or later for the GSSCredential-based context and fails
    // with code 1075 otherwise.
    if (JavaVersion.getSpecVersion() < MIN_JAVA_1_8) {
      throw new ConversionException(1075);
    }
    return new KerberosContext(serviceName, serverName, userCreds);
  }
  
  public static NtlmAuthenticator createPasswordConnection(char[] username,
                                                           char[] password, String domain, boolean isRCMD)  throws ConversionException  {
    return new NtlmAuthenticator(username, password, domain, isRCMD);
  }
  
  /**
   * Same as the four-argument overload, with isRCMD fixed to false.
   */
  public static NtlmAuthenticator createPasswordConnection(char[] username,
                                                           char[] password, String domain)  throws ConversionException  {
    return new NtlmAuthenticator(username, password, domain, false);
  }
  
  public static ByteTransformer createPasswordConnection(String server, String serviceName,
                                                           char[] user, char[] password,
                                                           String realm)  throws ConversionException  {
    // Copies the user and password char arrays into Strings and routes them through
    // createConnection with port 1.
    return createConnection(server, 1, serviceName, new String(user), new String(password), realm);
  }
  
}

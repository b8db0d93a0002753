/*
 * Performs a native GSS token exchange through a library class supplied by the caller, reached
 * only through reflection. The constructor instantiates that class, reads its library name, loads
 * the library, creates a native handle and initializes it. transform and transformBlock then pass
 * tokens through the handle, and cleanup releases it. Failures fall into three groups: the library
 * method itself threw, a reflective lookup or access failed, or another exception occurred.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

public class ReflectiveGssContext extends GssContext 
{
	private static String footprint = "$Revision$";
	static Class libraryClass = null;
	Object libraryInstance = null;
	protected long nativeHandle = 0;

	public ReflectiveGssContext(Class classname, String serviceName, int connectionId, String libraryName) throws ConversionException {
		this(classname, serviceName, connectionId, libraryName, null, null, null);
	}

	public ReflectiveGssContext(Class classname, String serviceName, int connectionId, String libraryName, String username, String password, String realm) throws ConversionException
	{
		super(serviceName);
		// libraryClass is static and each new instance overwrites it, so later calls look up
		// methods on the class of this instance's own libraryInstance.
		libraryClass = classname;
		try {
			libraryInstance = libraryClass.newInstance();
		}
		catch (Exception e) {
			throw new ConversionException(1048, e.getClass().getName());
		}
		String libName = null;
		try {
			// The library name is fetched first, so a failure while loading the library can still
			// be reported by that name with a .dll suffix.
			Method getLibraryName = libraryClass.getMethod("getLibraryName", null);
			libName = (String)getLibraryName.invoke(libraryInstance, null);
		}
		catch (Exception e) {
			throw new ConversionException(1048, e.getClass().getName());
		}
		try {
			Method init = libraryClass.getMethod("init", new Class[] { String.class } );
			// Any exception from the reflective init call, including a lookup failure, is reported
			// as code 1037 rather than sorted by isReflectionError.
			init.invoke(libraryInstance, new Object[] { libraryName } );
		}
		catch (Exception e) {
			throw new ConversionException(1037, libName + ".dll");
		}
		try {
			Method nativeCreate = libraryClass.getMethod("nativeCreate", null);
			// The native method returns a boxed Long holding the handle that every later native
			// call receives.
			nativeHandle = ((Long)nativeCreate.invoke(libraryInstance, null)).longValue();
		}
		catch (InvocationTargetException ie) {
			// An InvocationTargetException means nativeCreate itself threw, so it is reported by
			// method name. Lookup and access failures report the exception's class name instead.
			throw new ConversionException(1049, "nativeCreate");
		}
		catch (Exception e) {
			if (isReflectionError(e))
				throw new ConversionException(1048, e.getClass().getName());
			else
				throw new ConversionException(1035, e.getMessage());
		}
		try {
			// All three of username, password and realm must be non-null for the credential form.
			// Otherwise only the handle, service name and connection id are passed.
			if ((username != null) && (password != null) && (realm != null)) {
				Method nativeInitialize3 = libraryClass.getMethod("nativeInitialize3", 
				new Class[] { Long.TYPE, String.class, Integer.TYPE, String.class, String.class, String.class });
				nativeInitialize3.invoke(libraryInstance, new Object[] { new Long(nativeHandle), serviceName,
				new Integer(connectionId), new String(username), new String(password), new String(realm) });
			}
			else {
				Method nativeInitialize2 = libraryClass.getMethod("nativeInitialize2", 
				new Class[] { Long.TYPE, String.class, Integer.TYPE });
				nativeInitialize2.invoke(libraryInstance, new Object[] { new Long(nativeHandle), serviceName, new Integer(connectionId) });
			}
		}
		catch (InvocationTargetException ie) {
			throw new ConversionException(1049, "nativeInitialize2");
		}
		catch (Exception e) {
			if (isReflectionError(e)) {
				throw new ConversionException(1048, e.getClass().getName());
			}
			else {
				throw new ConversionException(1035, e.getMessage());
			}
		}
	}

	@Override
	public byte[] transform(byte[] strin) throws ConversionException
	{
		try {
			int qop = 2079;
			// The method is looked up on the instance's runtime class on every call, and the fixed
			// protection value 2079 is passed.
			Method nativeGetSecurityToken2 = libraryInstance.getClass().getMethod("nativeGetSecurityToken2", 
			new Class[] { Long.TYPE, byte[].class, Integer.TYPE });
			return (byte[])nativeGetSecurityToken2.invoke(libraryInstance, new Object[] { new Long(nativeHandle), strin, new Integer(qop) });
		}
		catch (InvocationTargetException ie) {
			String message;
			// When the library method threw, the message comes from its cause if that is an
			// exception, otherwise from the wrapper, and is reported as code 1070.
			if (ie.getCause() instanceof Exception)
				message = ie.getCause().getMessage();
			else
				message = ie.getMessage();
			throw new ConversionException(1070, message);
		}
		catch (Exception e) {
			if (isReflectionError(e))
				throw new ConversionException(1048, e.getClass().getName());
			else
				throw new ConversionException(1035, e.getMessage());
		}
	}

	@Override
	public byte[] transformBlock(byte[] tokenIn, int qop) throws ConversionException
	{
		try {
			Method nativeGetSecurityToken2 = libraryInstance.getClass().getMethod("nativeGetSecurityToken2", 
			new Class[] { Long.TYPE, byte[].class, Integer.TYPE });
			return (byte[])nativeGetSecurityToken2.invoke(libraryInstance, new Object[] { new Long(nativeHandle), tokenIn, new Integer(qop) });
		}
		catch (Exception e) {
			// Here an exception thrown inside the library is not singled out, so it falls through
			// to code 1035 with the wrapper's message.
			if (isReflectionError(e))
				throw new ConversionException(1048, e.getClass().getName());
			else
				throw new ConversionException(1035, e.getMessage());
		}
	}

	@Override
	public void cleanup() throws ConversionException
	{
		try {
			Method nativeCleanup = libraryInstance.getClass().getMethod("nativeCleanup", new Class[] { Long.TYPE });
			nativeCleanup.invoke(libraryInstance, new Object[] { new Long(nativeHandle) });
		}
		catch (InvocationTargetException ie) {
			throw new ConversionException(1049, "nativeCleanup");
		}
		catch (Exception e) {
			if (isReflectionError(e))
				throw new ConversionException(1048, e.getClass().getName());
			else
				throw new ConversionException(1000, e.getMessage());
		}
	}

	static boolean isReflectionError(Exception e)
	{
		// Only these five lookup, access and instantiation failures count as reflection errors.
		// InvocationTargetException, argument errors and all others return false.
		if (e instanceof ClassNotFoundException ||
			e instanceof IllegalAccessException ||
			e instanceof InstantiationException ||
			e instanceof MalformedURLException ||
			e instanceof NoSuchMethodException)
			return true;
		else
			return false;
	}
}

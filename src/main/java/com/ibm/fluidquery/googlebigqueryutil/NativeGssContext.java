/*
 * Drives a GSS token exchange through a native library. The constructor loads the library, creates
 * a native handle and initializes it. transform and getSecurityToken then pass tokens through that
 * handle, and cleanup releases it.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import com.ddtek.util.UtilType2DLLInterface;

public class NativeGssContext extends GssContext 
{
	private static String footprint = "$Revision$";
	UtilType2DLLInterface nativeLibrary;
	protected long        nativeHandle = 0;

	public NativeGssContext(String serviceName, int connectionId, String libraryName) throws ConversionException {
		this(serviceName, connectionId, libraryName, null, null, null);
	}

	public NativeGssContext(String serviceName, int connectionId, String libraryName, String username, String password, String realm) throws ConversionException
	{
		super(serviceName);
		try {
			nativeLibrary = new UtilType2DLLInterface();
			// If loading fails with an Error, the message names the library with a .dll suffix.
			nativeLibrary.init(libraryName);
		}
		catch (Error e){
			throw new ConversionException(1037, nativeLibrary.getLibraryName() + ".dll");
		}
		try {
			nativeHandle = nativeLibrary.nativeCreate();
			// Explicit credentials are used only when username, password and realm are all
			// non-null. Otherwise the library's default initialization is called with just the
			// service name and connection id.
			if ((username != null) && (password != null) && (realm != null))
				nativeLibrary.nativeInitialize3(nativeHandle, serviceName, connectionId, username, password, realm);
			else
				nativeLibrary.nativeInitialize2(nativeHandle, serviceName, connectionId);
		}
		catch (Exception e){
			throw new ConversionException(1035, e.getMessage());
		}
		catch (Error e){
			throw new ConversionException(1035, e.toString());
		}
	}

	@Override
	public byte[] transform(byte[] strin) throws ConversionException
	{
		try {
			// The fixed value 2079 is passed as the protection argument. On failure, the message
			// is taken from the exception's cause when that cause is an exception, and is reported
			// as code 1070.
			return nativeLibrary.nativeGetSecurityToken2(nativeHandle, strin, 2079);
		}
		catch (Exception e) {
			String message;
			if (e.getCause() instanceof Exception)
				message = e.getCause().getMessage();
			else
				message = e.getMessage();
			throw new ConversionException(1070, message);
		}
	}

	@Override
	public byte[] getSecurityToken(byte[] tokenIn, int qop) throws ConversionException
	{
		try {
			// Unlike transform, the caller picks the protection value, and errors map to code 1035
			// with the exception's own message.
			return nativeLibrary.nativeGetSecurityToken2(nativeHandle, tokenIn, qop);
		}
		catch (Exception e) {
			throw new ConversionException(1035, e.getMessage());
		}
	}

	@Override
	public void cleanup() throws ConversionException
	{
		try {
			nativeLibrary.nativeCleanup(nativeHandle);
		}
		catch (Exception e) {
			throw new ConversionException(1000, e.getMessage());
		}
	}
}

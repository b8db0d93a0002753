/*
 * Chooses a class creator once at class load from a system property, then builds connections by
 * naming convention. The driver's simple name is cut from a qualified name. The creator supplies a
 * BaseConnection, and an implementation class is loaded reflectively from a package built from
 * that name. URL parsers are located the same way, with a fallback when the class is absent.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class DriverFactory
{

    private static String footprint = "$Revision$";
	public static BaseClassCreator creator = null;

	/**
	 * The lenient calendar the binary date and time holders resolve their day and second counts
	 * in; shared by all of them.
	 */
	public static java.util.Calendar calendar = new java.util.GregorianCalendar();
    
    static {
    	
    	// If the property is "FALSE" in any case, the creator is DirectClassCreator. If it is
    	// unset or has any other value, the creator is NonFinalizingWrapperFactory.
    	String propValue = getSystemProperty("DDTEK.includeFinalizers");
    	boolean includeFinalizers = true;
    	if( propValue != null && propValue.equalsIgnoreCase("FALSE") )
    		includeFinalizers = false;

    	if( includeFinalizers )
    		creator = new NonFinalizingWrapperFactory();
    	else
    		creator = new DirectClassCreator();
    }    
    	//---------------------------------------------------------------------
	/**
	 * Safely gets a system property. The AccessController call can be disallowed on some
	 * systems, in which case a null is returned.
	 * @param name The name of the property that needs to be retrieved.
	 * @return The property, or null.
	 */
	private static String getSystemProperty(final String name) {

		// Any Throwable, including a SecurityException, yields null, which the static block treats
		// as the default.
		String returnValue = null;
		try {
			returnValue = (String)AccessController.doPrivileged (
								new PrivilegedAction() {
									@Override
									public Object run() {
										return System.getProperty (name);
		}});
		} catch( Throwable t ) {
			returnValue = null;
		}

		return returnValue;
	}

    
    protected static String extractDriverName(BaseDriver trueOwner) {
        return extractSimpleName(trueOwner.toString(), "Driver");
    }

    protected static BaseConnection connectionFor(BaseDriver driver) {
        return createConnection(extractDriverName(driver));
    }
        
    public static BaseConnection createConnection(String driverName) {
        BaseConnection connection = creator.getConnection();
        // Example: driverName "Foo" loads com.ibm.fluidquery.jdbc.foo.FooImplConnection. Any
        // failure leaves implConnection null, which ClobImpl then rejects with 6009.
        connection.implConnection = loadConnectionImpl(driverName);
        connection.driverName = driverName;
        return connection;
    }

    public static AbstractConnectionImpl loadConnectionImpl(String driverName) 
    {
        AbstractConnectionImpl connectionImpl = null;
        try 
        {
            Class c = Class.forName("com.ibm.fluidquery.jdbc."+driverName.toLowerCase()+"."+driverName+"ImplConnection");
            connectionImpl = (AbstractConnectionImpl)c.newInstance();
        }
        catch (Exception e) {}
        return connectionImpl;
    }    

    public static BaseURLParser loadURLParser(String driverName) 
    {
        BaseURLParser urlParser = null;
        try 
        {
           Class c = Class.forName("com.ibm.fluidquery.jdbc."+driverName.toLowerCase()+"."+driverName+"URLParser");
           urlParser = (BaseURLParser)c.newInstance();
        }
        catch ( ClassNotFoundException e ) {
           // A missing parser class falls back to BaseURLParserConnectDrivers. Instantiation or
           // access failures return null instead.
           urlParser = new BaseURLParserConnectDrivers();
        }
        catch (InstantiationException e) {}
        catch (IllegalAccessException e) {}
        return urlParser;
    }

    /**
     * Takes the text after the last dot up to the first occurrence of driver. Example:
     * "a.b.FooDriver" leaves location at 3, start at 4 and end at 7, giving "Foo". If driver does
     * not occur after the last dot, end is -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String extractSimpleName(String qualifiedName, String driver) {
        int nextDot = 0;
        int location = 0;
        int prevLocation = 0;
        do {
            location = nextDot;
            prevLocation = location;
            nextDot = qualifiedName.indexOf(".", location + 1);
        } while (nextDot != -1);
        int start = location + 1;
        int end = qualifiedName.indexOf(driver, start);
        return qualifiedName.substring(start, end);
    }
    
    public static boolean usesSunSql() {
        // Searches a fixed literal that does not contain "sun.sql", so this returns false.
        return ("com.ibm.fluidquery".indexOf("sun.sql") != -1);
    }
    
    public static boolean doesNotUseSunSql() {
        return !usesSunSql();
    }
}

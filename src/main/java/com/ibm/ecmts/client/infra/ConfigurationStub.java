/*
 * Acts as a dynamic-proxy handler that sends every call made on a configuration interface to the
 * text search server and turns the reply back into the method's declared return type. The wrapped
 * object is cast to SystemPropertiesStub, and whether its repository path is null decides
 * system-wide or per-collection configuration for both the request and the parsing of the reply.
 * Each call borrows a client from ConnectionPool, sends an ACTION_CONFIG "monitor" request naming
 * the method and its arguments, and releases the client in a finally block. A FAILED status is
 * turned into a configuration exception chosen by the server's sub-error code.
 */
package com.ibm.ecmts.client.infra;

import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.ecmts.common.config.api.AllSystemProperties;
import com.ibm.ecmts.common.config.meta.Property;
import com.ibm.ecmts.common.config.meta.PropertyFactory;
import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.StatusStructure;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Stub integration between client and server for Configurations.
 * 
 */
public class ConfigurationStub
implements InvocationHandler
{
    private static final String className =
        ConfigurationStub.class.getName();

	private static final ECMTSClientLogger s_logger =
        new ECMTSClientLogger(className);

    private Object obj;
    private TextSearchServer server;
    
    /**
     * Create a new proxy instance, implementing obj interface.
     * @param obj
     * @param server
     * @return instance
     */
    public static Object newInstance(Object obj, TextSearchServer server)
    {
        // The proxy implements all interfaces of obj's class and uses that class's loader; every
        // call on it is routed to invoke.
        return Proxy.newProxyInstance(obj.getClass().getClassLoader(),
            obj.getClass().getInterfaces(), new ConfigurationStub(obj, server));
    }
    
    /**
     * Creates a new Stub.
     * @param obj
     */
    private ConfigurationStub(Object obj, TextSearchServer server)
    {
        this.obj = obj;
        this.server = server;
        
    }
    
    /** {@inheritDoc} */
    @Override
    public Object invoke(Object proxy, Method m, Object[] args)
        throws Throwable
    {
    	// Only setter calls are logged, and the message is built only when INFO is enabled, so
    	// other calls skip the string work.
    	if(m.getName().startsWith("set") && s_logger.isLoggable(Level.INFO))
    	{
		    StringBuilder parameters =
		    new StringBuilder("Calling " + m.getName() + " with ");
		
		    if ((args == null) || (args.length ==0))
		    {
		        parameters.append("no parameters");
		    }
		    else
		    {
		        parameters.append("the following parameters:");
		        for (int i = 0; i < args.length; i++)
		        {
		        	parameters.append(" " + args[i]);
		        }
		    }
		    s_logger.info(parameters.toString());
    	}

        InyoClient client = null;
        try
        {
            client = ConnectionPool.getInstance().acquire(server);
            RequestParams parameters = new RequestParams("ACTION_CONFIG", "monitor",
                null, server.getAuthToken(), server.getLocale(), server.getHost());
            ArrayList<String> specificParams = new ArrayList<String>();
            // A null repository path selects the system configuration class; otherwise the
            // collection class is sent together with the language and the repository path.
            if(((SystemPropertiesStub)obj).getRepositoryPath() == null)
            {
            	specificParams.add("PARAM_CONFIG_CLASS:com.ibm.ecmts.common.config.api.CFGSystem");
            }
            else
            {
            	specificParams.add("PARAM_CONFIG_CLASS:com.ibm.ecmts.common.config.api.CFGCollection");
            	specificParams.add("PARAM_CONFIG_LANG:" + ((SystemPropertiesStub)obj).getLang());
            	specificParams.add("PARAM_CONFIG_REP:" + ((SystemPropertiesStub)obj).getRepositoryPath());
            }
            // The server is given the method name so it can run the method of the same name on its
            // side.
            specificParams.add("PARAM_CONFIG_METHOD:" + m.getName());
            StringBuilder sb = new StringBuilder();
            // Each argument must be non-null and non-blank, else a ValidationException is thrown
            // before anything is sent; each value is followed by its class name, e.g.
            // ("maxThreads", 5) gives " maxThreads java.lang.String 5 java.lang.Integer".
            if(args != null){
	            for(int i=0; i<args.length; i++)
	            {            
	            	Object arg = args[i];
	                if((arg == null || arg.toString().trim().equals("")))
	                {
	                	throw new ValidationException(new Message("D0120E.NULL_INVALID_VAL"), server.getLocale());
	                }
	            	sb.append(" " + arg);
	            	sb.append(" " + arg.getClass().getName());
	            }
            }
            // Newlines inside argument values are replaced by spaces so the whole argument list
            // stays on one line.
            specificParams.add("PARAM_CONFIG_ARGS:" + sb.toString().replace('\n', ' '));
            
            parameters.setSpecialParms(specificParams);
            
            Request req = new Request(client, parameters);
            req.send();
            
            // The response is read as a stream and must be created after req.send() on the same
            // client.
            Response resp = new Response(client);
            resp.setResponseType(Response.Response_Type.Stream);
            
            StatusStructure.StatusCode stats = resp.getStatusCode(req);
            
            // Sub-error codes are tested in order by substring: D0117E gives
            // ConcurrentModificationException, D0116E gives RestartRequiredException, and D0113E,
            // D0114E, D0115E, D0118E or any other code give ValidationException; each carries the
            // server's main error code and localized message.
            if(stats == StatusStructure.StatusCode.FAILED)
            {
            	// indexOf(...) >= 0 matches the code anywhere in the sub-error code, including at
            	// the very start.
            	if ((resp.getException().getSubErrorCode().indexOf("D0113E")) >= 0)
            	{
            		throw new ValidationException(resp.getException().getMainErrorCode(), resp.getException().getLocalizedMessage(), server.getLocale());
            	}
                else if ((resp.getException().getSubErrorCode().indexOf("D0114E")) >= 0)
                {
            		throw new ValidationException(resp.getException().getMainErrorCode(), resp.getException().getLocalizedMessage(), server.getLocale());
                }
                else if ((resp.getException().getSubErrorCode().indexOf("D0115E")) >= 0)
                {
            		throw new ValidationException(resp.getException().getMainErrorCode(), resp.getException().getLocalizedMessage(), server.getLocale());
                }
                else if ((resp.getException().getSubErrorCode().indexOf("D0117E")) >= 0)
                {
                	throw new ConcurrentModificationException(resp.getException().getMainErrorCode(), resp.getException().getLocalizedMessage(), server.getLocale());
                }
                else if ((resp.getException().getSubErrorCode().indexOf("D0116E")) >= 0)
                {
            		throw new RestartRequiredException(resp.getException().getMainErrorCode(), resp.getException().getLocalizedMessage(), server.getLocale());
                } 
                else if ((resp.getException().getSubErrorCode().indexOf("D0118E")) >= 0)
                {
            		throw new ValidationException(resp.getException().getMainErrorCode(), resp.getException().getLocalizedMessage(), server.getLocale());
                } 
                throw new ValidationException(resp.getException().getMainErrorCode(), resp.getException().getLocalizedMessage(), server.getLocale());
                
            }
            // should return values according to the return types of the methods
        	if(m.getReturnType().getName().indexOf(Object.class.getName()) >= 0)
            {
                return getObj(args[0].toString(), resp.getStatusMessage());
            }
        	else if(m.getReturnType().getName().indexOf(Integer.class.getName()) >= 0)
            {
                // The Integer, Float, Long and Boolean branches parse the status text directly;
                // text that cannot be parsed throws, and the catch block below wraps that error.
                return Integer.valueOf(resp.getStatusMessage());
            }
        	else if(m.getReturnType().getName().indexOf(Float.class.getName()) >= 0)
            {
                return Float.valueOf(resp.getStatusMessage());
            }
        	else if(m.getReturnType().getName().indexOf(Long.class.getName()) >= 0)
            {
                return Long.valueOf(resp.getStatusMessage());
            }
        	else if(m.getReturnType().getName().indexOf(Boolean.class.getName()) >= 0)
            {
                return Boolean.valueOf(resp.getStatusMessage());
            }
        	else if(m.getReturnType().getName().indexOf(PropertyMetadata.class.getName()) >= 0)
            {
                
        		// The metadata is parsed with a flag that is true for system scope; its value and
        		// default are then converted to the property's own type by getObj and stored back
        		// through resetPropertyMetadata.
        		PropertyMetadata pm = PropertyFactory.propertyMetadata(resp.getStatusMessage(), ((SystemPropertiesStub)obj).getRepositoryPath() == null);
        		Object val = getObj(args[0].toString(), pm.getValue()!= null?pm.getValue().toString():null);
        		Object defVal = getObj(args[0].toString(), pm.getDefaultValue()!= null?pm.getDefaultValue().toString():null);
        		PropertyFactory.resetPropertyMetadata(val,defVal,pm);
            	return pm;
            }
        	else if(m.getReturnType().getName().indexOf(List.class.getName()) >= 0 && m.getName().equals("list"))
            {
        		// For "list", the status message holds metadata records separated by ';', and each
        		// record is typed by the property name it carries rather than by a call argument.
        		List<PropertyMetadata> list = new ArrayList<PropertyMetadata>();
        		StringTokenizer stringTokenizer = new StringTokenizer(resp.getStatusMessage(),";");
        		while (stringTokenizer.hasMoreTokens()) {
        			PropertyMetadata pm = PropertyFactory.propertyMetadata(stringTokenizer.nextToken(), ((SystemPropertiesStub)obj).getRepositoryPath() == null);
            		Object val = getObj(pm.getName().name(), pm.getValue()!= null?pm.getValue().toString():null);
            		Object defVal = getObj(pm.getName().name(), pm.getDefaultValue()!= null?pm.getDefaultValue().toString():null);
            		PropertyFactory.resetPropertyMetadata(val,defVal,pm);
            		list.add(pm);
        		}
            	return list;
            	
            }
        	else if(m.getReturnType().getName().indexOf(List.class.getName()) >= 0 && m.getName().equals("listProperties"))
            {
        		// For "listProperties", each ';' token becomes a system or collection Property,
        		// depending on the same repository-path test.
        		List<Property> list = new ArrayList<Property>();
        		StringTokenizer stringTokenizer = new StringTokenizer(resp.getStatusMessage(),";");
        		while (stringTokenizer.hasMoreTokens()) {
        			Property property = null;
        			if(((SystemPropertiesStub)obj).getRepositoryPath() == null)
                    {
        				property = PropertyFactory.systemProperty(stringTokenizer.nextToken());
                    }
                    else
                    {
                    	property = PropertyFactory.collectionProperty(stringTokenizer.nextToken());
                    }
        			list.add(property);
        		}
            	return list;
            	
            }
        	else if(m.getReturnType().getName().indexOf(List.class.getName()) >= 0 && m.getName().equals("getLanguages"))
            {
        		// For "getLanguages", the status text is split on commas; an empty message gives
        		// an empty list.
        		List<String> list = new ArrayList<String>();
        		StringTokenizer stringTokenizer = new StringTokenizer(resp.getStatusMessage(),",");
        		while (stringTokenizer.hasMoreTokens()) {
        			list.add(stringTokenizer.nextToken());
        		}
            	return list;
            	
            }
        	else if(m.getReturnType().getName().indexOf(Property.class.getName()) >= 0)
            {
                
        		// A Property is built from args[0] alone; the server reply is used only for its
        		// success status.
        		Property property = null;
    			if(((SystemPropertiesStub)obj).getRepositoryPath() == null)
                {
    				property = PropertyFactory.systemProperty(args[0].toString());
                }
                else
                {
                	property = PropertyFactory.collectionProperty(args[0].toString());
                }
            	return property;
                
            }
        	else
        	{
        		// Any other return type, e.g. String, receives the raw status message unchanged.
        		return resp.getStatusMessage();
        	}
            
            
        }
        catch (Throwable t)
        {
        	// ValidationException is rethrown unchanged; any other Throwable is wrapped in a
        	// D0027E ValidationException that keeps the original as its cause.
        	if(t instanceof ValidationException)
        	{
        		throw t;
        	}
            throw new ValidationException(new Message("D0027E.UNSUPORTED_ACTION"), server.getLocale(), t);
        }
        finally
        {
            // client stays null if acquire failed, so release only runs for a client that was
            // actually borrowed.
            if (client != null)
            {
                ConnectionPool.getInstance().release(client);
            }
        }
        
    }

    /**
     * Returns specific type of object from a string representation of an object.
     * @param property property name, to extract type from AllSystemProperties object
     * @param val value that had been asigned to this property
     * @return object 
     */
	private Object getObj(String property,String val)
	{
		String m = null;
		try
		{
			// The getter name is built from the property name, e.g. "maxThreads" becomes
			// "getMaxThreads", and the return type of that AllSystemProperties method decides the
			// conversion.
			m = AllSystemProperties.class.getMethod("get" + property.toString().substring(0, 1).toUpperCase() + property.toString().substring(1)).getReturnType().getName();
		}
		catch(NoSuchMethodException e){e.printStackTrace();}

		if(m.indexOf(Integer.class.getName()) >= 0)
		{
			// Both null and the literal text "null" map to null instead of being parsed.
			return (val != null && !val.equals("null"))?Integer.valueOf(val):null;
		}
		else if(m.indexOf(Float.class.getName()) >= 0)
		{
			return (val != null && !val.equals("null"))?Float.valueOf(val):null;
		}
		else if(m.indexOf(Long.class.getName()) >= 0)
		{
			return (val != null && !val.equals("null"))?Long.valueOf(val):null;
		}
		else if(m.indexOf(Boolean.class.getName()) >= 0)
		{
			return (val != null && !val.equals("null"))?Boolean.valueOf(val):null;
		}
		else
		{
			// Properties of any other type keep their string value.
			return val;
		}
	}
	
}

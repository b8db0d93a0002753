/*
 * Base for parser rules: begin receives an element's attributes, chars a text value, and end takes
 * no input, with end and chars doing nothing unless overridden. Each rule reaches the object stack
 * through the parser given to setParser. Helpers find a public method by case-insensitive name and
 * parameter count, convert a string to that parameter's type, and invoke it through the
 * three-argument invokeMethod, which subclasses can override to see every result.
 */
package com.ibm.es.nuvo.util.parser.rule;

import com.ibm.es.nuvo.util.parser.Parser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xml.sax.Attributes;

public abstract class Rule {
    private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";

    public abstract void begin(Attributes attributes) throws Exception;
    public void end() throws Exception {}
    public void chars(String value) throws Exception {}

    private Parser parser;

    /**
     * Returns null until setParser has been called.
     */
    protected Parser getParser() {
        return parser;
    }
    
    public void setParser(Parser parser){
        this.parser = parser;
    }
    
    protected void invokeMethod(Object object, String name, String value) throws IllegalAccessException,InvocationTargetException {
        // Any null input makes the call a silent no-op.
        if(      object == null
             ||  name   == null
             ||  value  == null ) return;
        invokeMethod(object, object.getClass().getMethods(), name, value);
    }
    protected void invokeMethod(Object object, Method[] methods, String name, String value) throws IllegalAccessException,InvocationTargetException {
        if(      object  == null
             ||  methods == null
             ||  name    == null
             ||  value   == null ) return;
        
        // Only one-parameter methods qualify, and the first name match wins; with overloads such
        // as setSize(int) and setSize(String), either may be picked because getMethods returns
        // them in no fixed order.
        Method method = getMethod(methods, name, 1);
        if(      method == null ) return;
        
        Class   cls   = method.getParameterTypes()[0];
        invokeMethod(method, object, new Object[]{ convert(value, cls) } );
    }

    /**
     * Every reflective call made by these rules goes through here, which is why overriding it
     * captures each returned value.
     */
    protected Object invokeMethod(Method method, Object object, Object[] arguments) throws IllegalAccessException,InvocationTargetException {
       return method.invoke(object, arguments);
    }

    /**
     * For example "42" with int.class gives Integer 42, non-numeric text throws
     * NumberFormatException, and booleans are true only for "true" in any case; types not listed
     * return null.
     */
    protected Object convert(String value, Class cls) {
        if      (cls == String.class  || cls == Object.class) {
            return value;
        } else if (cls == int.class   || cls == Integer.class) {
            return Integer.parseInt(value);
        } else if (cls == long.class  || cls == Long.class) {
            return Long.parseLong(value);
        } else if (cls == boolean.class || cls == Boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (cls == short.class || cls == Short.class) {
            return Short.parseShort(value);
        } else if (cls == float.class || cls == Float.class) {
            return Float.parseFloat(value);
        } else if (cls == double.class || cls == Double.class) {
            return Double.parseDouble(value);
        } else {
            System.out.println(value + " " + cls.getName());
        }
        return null;
    }

    /**
     * The comparison ignores case, so the name "setname" matches a method setName; null is
     * returned when nothing matches.
     */
    protected Method getMethod(Method[] methods, String name, int numArgs) {
        for (Method method : methods) {
            if (   method.getName().equalsIgnoreCase(name)
                && method.getParameterTypes() != null
                && method.getParameterTypes().length == numArgs) 
            {
                return method;
            }
        }
        return null;
    }
}

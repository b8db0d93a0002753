/*
 * Calls a named method on the object at the top of the parser's stack when an element begins,
 * filling its arguments from the element's attributes and, for a null argument name, from the
 * element's text. begin picks a public method by case-insensitive name and argument count and
 * converts each attribute it finds to that parameter's type. It then either invokes at once or,
 * when a body argument is needed, stores the method, target and arguments so chars can fill in the
 * text and make the call. With no argument names, chars instead calls a one-argument method of
 * that name with the trimmed text.
 */
package com.ibm.es.nuvo.util.parser.rule;

import java.lang.reflect.Method;

import org.xml.sax.Attributes;

public class CallMethodRule extends MethodRule {
    private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";
    private String[] args;
    private Object[] defaults;
    private Object obj;
    private Method method;
    private Object[] tmpargs;

    /**
     * Both arrays are copied, so the caller changing its own arrays afterwards does not alter this
     * rule.
     */
    public CallMethodRule(String method, String[] args, Object[] defaults) {
        super(method);
        if (null != args) {
            this.args = new String[args.length];
            System.arraycopy(args, 0, this.args, 0, args.length);
        }
        if (null != defaults) {
            this.defaults = new Object[defaults.length];
            System.arraycopy(defaults,  0, this.defaults, 0, defaults.length);
        }
    }

    public CallMethodRule(String method) {
        super(method);
    }

    @Override
    public void begin(Attributes attributes) throws Exception {
        if (args == null)
            args = new String[0];
        Object[] arguements = new Object[args.length];
        // Defaults seed the arguments only when their count equals the argument-name count;
        // otherwise every argument starts as null.
        if (defaults != null && defaults.length == args.length) {
            System.arraycopy(defaults, 0, arguements, 0, arguements.length);
        }
        Object object = getParser().peek();
        Method m = getMethod(object.getClass().getMethods(), getMethod(), arguements.length);
        // No public method with this name and argument count means the element is ignored without
        // error.
        if (m == null) return;
        Class[] params = m.getParameterTypes();
        Class cls;
        String value;
        int i = 0;
        boolean needBody = false;
        for (String argName : args) {
            // a null argument name takes its value from the element body
            if (argName == null) {
                needBody = true;
            }
            value = attributes.getValue(argName);
            cls = params[i];
            // An absent attribute leaves the default or null already in that slot, so for args
            // {"id","size"} with defaults {"0", null} and only size present, the call gets "0"
            // converted plus the converted size.
            if (value != null) {
                arguements[i] = convert(value, cls);
            }
            i++;
        }
        if (!needBody) {
            invokeMethod(m, object, arguements);
        } else {
            // The pending call is held in fields until chars runs for this element, so the
            // invocation happens only once the text is known.
            method = m;
            obj = object;
            tmpargs = arguements;
        }
    }
    
    @Override
    public void chars(String value) throws Exception {
        if (value == null) return;
        value = value.trim();
        if (method != null) {
            try {
                Object[] arguements = tmpargs;
                tmpargs = null;
                Class<?>[] params = method.getParameterTypes();
                int i=0;
                // Only the first null argument name takes the text, so args {"id", null} puts the
                // converted text at index 1.
                for (String argName : this.args) {
                    if (argName == null) {
                        Class cls = params[i];
                        if (value != null) {
                            arguements[i] = convert(value, cls);
                        }
                        break;
                    }
                    i++;
                }
                invokeMethod(method, obj, arguements);
            } finally {
                method = null;
                obj = null;
                tmpargs = null;
            }
        } else {
            // A rule with named arguments but no pending call ignores the text instead of calling
            // a one-argument method.
            if (this.args != null && this.args.length > 0) return;
            invokeMethod(getParser().peek(), getMethod(), value);
        }
    }
}

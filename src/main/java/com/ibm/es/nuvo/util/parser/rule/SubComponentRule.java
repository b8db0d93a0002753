/*
 * Makes the result of the called method the current object: any non-null return value is pushed
 * onto the parser stack, so rules on nested elements act on it, and end pops it again. A flag
 * records whether this rule pushed.
 */
package com.ibm.es.nuvo.util.parser.rule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SubComponentRule extends CallMethodRule {
    private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";
    private boolean pushed = false;

    public SubComponentRule(String method) {
        super(method);
    }
    
    public SubComponentRule(String method, String[] args, Object[] defaults) {
        super(method, args, defaults);
    }

    @Override
    protected Object invokeMethod(Method method, Object object, Object[] arguments) throws IllegalAccessException,InvocationTargetException {
        // A null result, including that of a void method, pushes nothing, so end then pops
        // nothing.
        Object obj = super.invokeMethod(method, object, arguments);
        if (obj != null) {
            pushed = true;
            getParser().push(obj);
        }
        return obj;
    }

    @Override
    public void end() {
        // Pops only when this rule pushed, leaving the stack as it was before the element.
        if (pushed) {
            getParser().pop();
            pushed = false;
        }
    }
}

/*
 * Calls, for each attribute of the element, a one-argument setter on the object at the top of the
 * parser's stack, converting the value to the setter's parameter type. The map renames attributes
 * before the setter name is built; unmapped attributes use their qualified name as it stands.
 * Attributes with no matching setter are skipped.
 */
package com.ibm.es.nuvo.util.parser.rule;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class SetAttributeRule extends Rule {
    private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";
    private Map<String, String> names; 

    public SetAttributeRule(Map<String, String> names) {
        this.names = names;
        // A null map is replaced by an empty one so every lookup simply falls back to the
        // attribute name.
        if(names == null) {
            this.names = new HashMap<String, String>(0);
        }
    }

    public SetAttributeRule() {
        this.names = new HashMap<String, String>(0);
    }

    @Override
    public void begin(Attributes attributes) throws Exception {
        Object                   object = getParser().peek();
        int                      length = attributes.getLength();
        // The method list is fetched once per element and shared by all its attributes.
        Method[]                 methods = object.getClass().getMethods();
        for(int i=0; i<length; i++) {
            String               qname  = attributes.getQName(i);
            String               value  = attributes.getValue(i);
            String               name   = names.get(qname);
            if(name == null)     name   = qname;
            // For example attribute "maxCount" becomes "setMaxCount", and with a map entry
            // "max-count" to "maxCount" the attribute max-count reaches the same setter.
            if(Character.isLowerCase(name.charAt(0)))
                                 name   = name.substring(0,1).toUpperCase()+name.substring(1);
                                 name   = "set"+name;
            invokeMethod(object, methods, name, value);
        }
    }
}

/*
 * Base for rules that act on a method name fixed at construction; getMethod returns that name,
 * which rules then match case-insensitively against the target object's public methods.
 */
package com.ibm.es.nuvo.util.parser.rule;

public abstract class MethodRule extends Rule {
    private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";

    private String method;

    public MethodRule(String method) {
        this.method = method;
    }

    public String getMethod() {
       return this.method;
    }

}

/*
 * One node of the element-path tree that ParseTree builds, keyed by an element name. Each node
 * carries what to do when that element is reached: start and end method names, the parameter type
 * for the element value, a list of rules, and a flag for also processing the contents. ParseTree
 * descends by matching child names in order and calls addNode only when no child matches. Nodes
 * built that way therefore keep distinct names among siblings.
 */
package com.ibm.es.nuvo.util.parser;

import com.ibm.es.nuvo.util.parser.rule.Rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ParseTreeNode {
    private final static String copyright =
            "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Inc. 2006, 2012. " +
            "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA " +
            "ADP Schedule Contract with Examplesoft Inc.";


    private String elementName;
    private String startElementMethodName;
    private String endElementMethodName;
    private Vector<ParseTreeNode> children;
    private Class parameterType;
    /**
     * ParseTree only ever sets this to true, so once set on a shared node it stays set for every
     * rule on that path.
     */
    private boolean processContents = false;
    private List<Rule> rules;

    public void setProcessContents(boolean processContents) {
        this.processContents = processContents;
    }

    public ParseTreeNode(String elementName) {
        rules = new ArrayList<Rule>();
        this.elementName = elementName;
        children = new Vector<ParseTreeNode>();
        // Nodes made with only a name, which ParseTree creates for rule paths, default to String
        // values.
        parameterType = String.class;
    }

    public ParseTreeNode(String elementName, Class parameterType) {
        rules = new ArrayList<Rule>();
        this.elementName = elementName;
        children = new Vector<ParseTreeNode>();
        this.parameterType = parameterType;
    }

    public boolean isProcessContents() {
        return processContents;
    }

    public void setMethodNames(String startElementMethodName, String endElementMethodName) {
        this.startElementMethodName = startElementMethodName;
        this.endElementMethodName = endElementMethodName;
    }

    public void setParameterType(Class parameterType) {
        this.parameterType = parameterType;
    }

    public String getEndElementMethodName() {
        return endElementMethodName;
    }

    public String getStartElementMethodName() {
        return startElementMethodName;
    }

    public String getElementName() {
        return elementName;
    }

    public Class getParameterType() {
        return parameterType;
    }

    public ParseTreeNode addNode(ParseTreeNode node) {
        children.addElement(node);
        // Returns the added node so the caller can keep descending from it. No check for an
        // existing child with the same name is made here.
        return node;
    }

    /**
     * Returns the live Vector, not a copy, so changes made through it alter this node's children.
     */
    public Vector<ParseTreeNode> getChildren() {
        return children;
    }

    public boolean isTreeLeaf() {
        // A node counts as a leaf once an end element method is set, whatever children it has.
        return endElementMethodName != null;
    }

    public void addRule(Rule rule) {
        rules.add(rule);
    }

    public List<Rule> getRules() {
        return rules;
    }
}

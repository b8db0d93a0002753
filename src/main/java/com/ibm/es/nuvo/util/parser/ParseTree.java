package com.ibm.es.nuvo.util.parser;

import com.ibm.es.nuvo.util.parser.rule.CallMethodRule;
import com.ibm.es.nuvo.util.parser.rule.Rule;
import com.ibm.es.nuvo.util.parser.rule.SetAttributeRule;
import com.ibm.es.nuvo.util.parser.rule.SubComponentRule;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Tree of XML element paths, keyed by element name from a synthetic "$ROOT$" node, where each node
 * holds method names or rules to apply on matching elements.
 */
public class ParseTree {
    private final static String copyright =
            "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Inc. 2006, 2012. " +
            "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA " +
            "ADP Schedule Contract with Examplesoft Inc.";


    private ParseTreeNode root;

    public ParseTreeNode getRoot() {
        return root;
    }

    public ParseTree() {
        root = new ParseTreeNode("$ROOT$");
    }

    /**
     * Adds a new path under which an end element method will be called on an object.
     *
     * @param path - xml path defining an element, for ex. /ROOT/PARENT/CHILD
     * @param methodName - method name in the object being instantiated to call
     *                     when end element is reached. The element value will be
     *                     passed to the method as String.
     */
    public void addPath(String path, String methodName) throws ParseException {
        addPath(path, null, methodName, String.class);
    }

    /**
     * Adds a new path under which start/end element methods will be called on an object.
     *
     * @param path - xml path defining an element, for ex. /ROOT/PARENT/CHILD
     * @param startElementMethodName - method name available in the object being instantiated, to
     * call at the beginning of the element. No value will be passed to the method if it is not
     * null.
     * @param endElementMethodName - method name in the object being instantiated to call
     * when end element is reached. The element value will be passed to the method as String.
     */
    public void addPath(String path, String startElementMethodName, String endElementMethodName) throws ParseException {
        addPath(path, startElementMethodName, endElementMethodName, String.class);
    }

    /**
     * Adds a new path under which an end element method will be called on an object.
     *
     * @param path - xml path defining an element, for ex. /ROOT/PARENT/CHILD
     * @param methodName - method name available in the object being instantiated to call
     * when end element is reached.
     * @param parameterType - the type of the single parameter to the method. The element value
     * will be converted to that type and passed to the method.
     *
     */
    public void addPath(String path, String methodName, Class parameterType) throws ParseException {
        addPath(path, null, methodName, parameterType);
    }

    /**
     * Adds a new path under which an end element method will be called on an object.
     *
     * @param path - xml path defining an element, for ex. /ROOT/PARENT/CHILD
     * @param startElementMethodName - method name available in the object being instantiated, to
     * call at the beginning of the element. No value will be passed to the method if it is not
     * null.
     * @param endElementMethodName - method name available in the object being instantiated to call
     * when end element is reached.
     * @param parameterType - the type of the single parameter to the method. The element value
     * will be converted to that type and passed to the method.
     *
     */
    public void addPath(String path, String startElementMethodName, String endElementMethodName, Class parameterType) throws ParseException {
        // Empty tokens are skipped, so "/A//B/" and "A/B" denote the same path; an empty path
        // targets the root.
        StringTokenizer tokenizer = new StringTokenizer(path, "/", false);
        ParseTreeNode current = root;
        while (tokenizer.hasMoreTokens()) {
            String token = (String) tokenizer.nextElement();
            Vector children = current.getChildren();
            ParseTreeNode match = null;
            for (int index = 0; match == null && index < children.size(); index++) {
                ParseTreeNode node = (ParseTreeNode) children.elementAt(index);
                if (node.getElementName().equals(token)) match = node;
            }

            if (match != null) {
                current = match;
            } else {
                // The parameter type is set only on nodes created here; existing intermediate
                // nodes keep theirs.
                current = current.addNode(new ParseTreeNode(token, parameterType));
            }
        }

        // A path may carry only one end-element method; a second registration fails, but a path
        // whose end method is null may be registered again.
        if (current.getEndElementMethodName() != null) {
            throw new ParseException("Duplicated path specification");
        } else {
            current.setMethodNames(startElementMethodName, endElementMethodName);
        }
    }


    /**
     * Adds a new rule under the path (this will only create intermediate nodes in the path as
     * needed, and will only add the rule to the target node).
     *
     * @param path
     * @param rule
     * @param processContents
     */
    public void addPath(String path, Rule rule, boolean processContents) {
        // Unlike the method-name variant, this never fails on duplicates: rules on the same path
        // accumulate in insertion order.
        StringTokenizer tokenizer = new StringTokenizer(path, "/", false);
        ParseTreeNode current = root;
        while (tokenizer.hasMoreTokens()) {
            String token = (String) tokenizer.nextElement();
            Vector children = current.getChildren();
            ParseTreeNode match = null;
            for (int index = 0; match == null && index < children.size(); index++) {
                ParseTreeNode node = (ParseTreeNode) children.elementAt(index);
                if (node.getElementName().equals(token)) match = node;
            }

            if (match != null) {
                current = match;
            } else {
                current = current.addNode(new ParseTreeNode(token));
            }
        }

        // Only ever turns the flag on, so a later call with false cannot clear it.
        if (processContents) current.setProcessContents(processContents);

        current.addRule(rule);
    }

    @Override
    public String toString() {
        return toStringHelper(0, root);
    }

    /**
     * Leaves print their own name; an inner node prints its own name once per child, indented five
     * spaces per level.
     */
    public String toStringHelper(int indentation, ParseTreeNode node) {
        StringBuffer buffer = new StringBuffer();
        Vector children = node.getChildren();
        if (children.size() == 0) {
            buffer.append("\n");
            for (int j = 0; j < indentation; j++) buffer.append(" ");
            buffer.append(node.getElementName());
            String endElementMethodName = node.getEndElementMethodName();
            buffer.append("[" + endElementMethodName + "]");
        } else {
            for (int i = 0; i < children.size(); i++) {
                ParseTreeNode child = (ParseTreeNode) children.elementAt(i);
                buffer.append("\n");
                for (int j = 0; j < indentation; j++) buffer.append(" ");
                buffer.append(node.getElementName());
                String methodName = node.getEndElementMethodName();
                buffer.append("[" + methodName + "]");
                buffer.append(toStringHelper(indentation + 5, child));
            }
        }

        return buffer.toString();
    }


    /**
     * Adds a new CallMethod rule that call the specified method with the contents of the specified elements.
     *
     * @param path        the path to search for
     * @param method      the method name to call on the component
     * @param args        the argument elements that will provide the arguments for the method
     * @param defaults    the default values for optional arguments
     */
    public void addCallMethod(String path, String method, String[] args, Object[] defaults) {
        CallMethodRule rule = new CallMethodRule(method, args, defaults);
        addPath(path, rule, false);
    }

    /**
     * Adds a new CallMethod rule that call the specified method with the contents of the element specified in the path.
     *
     * @param path        the path to search for
     * @param method      the method name to call on the component
     */
    public void addCallMethod(String path, String method) {
        CallMethodRule rule = new CallMethodRule(method);
        addPath(path, rule, false);
    }

    /**
     * Adds a new CallMethod rule that call the specified method with the contents of the element(s) specified in the path.
     *
     * @param path        the path to search for
     * @param method      the method name to call on the component
     * @param processContents   true if contents of this element should also be processed normally (true if there are subelements)
     */
    public void addCallMethod(String path, String method, boolean processContents) {
        CallMethodRule rule = new CallMethodRule(method);
        addPath(path, rule, processContents);
    }

    /**
     * Adds a new SubComponent Rule that will create a component if necessary,
     * and set the sub component from the specified element.
     *
     * @param path        the path to search for
     * @param method      the method to call to set the sub component onto
     */
    public void addSetSubcomponent(String path, String method) {
        SubComponentRule rule = new SubComponentRule(method);
        addPath(path, rule, false);
    }

    /**
     * Adds a new SubComponent Rule that will create a component if necessary,
     * and set the sub component from the specified element.
     *
     * @param path        the path to search for
     * @param method      the method to call to set the sub component onto
     * @param args        the element paths or "*" to provid the arguments to the method
     * @param defaults    the default values for optinal arguments
     */
    public void addSetSubcomponent(String path, String method, String[] args, Object[] defaults) {
        SubComponentRule rule = new SubComponentRule(method, args, defaults);
        addPath(path, rule, false);
    }


    /**
     * Adds a new SetAttributeRule that will create a component if necessary and call the setters to
     * pass breadcrumb attributes down the stack.
     *
     * @param path        the path to search for
     */
    public void addAttributesRule(String path) {
        SetAttributeRule rule = new SetAttributeRule();
        addPath(path, rule, false);
    }

    /**
     * Adds a new SetAttributeRule that will create a component if necessary and call the setters to
     * pass breadcrumb attributes down the stack.
     *
     * @param path          the path to search for
     * @param attribMappings the mapping from attribute to method name
     */
    public void addAttributesRule(String path, Map<String, String> attribMappings) {
        SetAttributeRule rule = new SetAttributeRule(attribMappings);
        addPath(path, rule, false);
    }
}

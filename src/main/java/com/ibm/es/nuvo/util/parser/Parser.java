package com.ibm.es.nuvo.util.parser;

import com.ibm.es.nuvo.util.parser.rule.Rule;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that walks a ParseTree in step with the document, collecting element text and
 * calling target methods by reflection. Holds per-parse state, so one instance must not run two
 * parses at once.
 */
public class Parser extends DefaultHandler {

	private SAXParser parser;

	/**
	 * Tree nodes of the elements currently open; only elements matched by the tree are pushed, so
	 * its depth can be less than the document depth.
	 */
	private Stack<ParseTreeNode> stack;

	/**
	 * Stack exposed to rules through push, pop and peek; parse seeds it with the target object and
	 * never clears it.
	 */
	private Stack<Object> targets = new Stack<Object>();

	private StringBuilder buffer;

	private ParseTree tree;

	private ParseTreeNode currentNode;

	/**
	 * While true, start and end tags are copied into the text buffer, so a processContents node
	 * receives its inner markup as text.
	 */
	private boolean includeElementName = false;
	
	private String triggedIncludedElementName = null;
	
	/**
	 * Objects that reflective calls act on; each matched start pushes one entry and each matched
	 * end pops one.
	 */
	private Stack<Object> objectStack = new Stack<Object>();
	
    private static final String copyright =
            "Acme Systems Confidential OCO Source Materials \u00A9 Copyright Acme Systems 2006, 2012.   " +
                    "US Government Users Restricted Rights - Use, " +
                    "duplication or disclosure restricted by GSA ADP Schedule " +
                    "Contract with Acme Systems.";

	/**
	 * Constructor of the parser.
	 */
	public Parser() throws ParseException {
		try {
			// External DTDs and external entities are switched off, so parsing never fetches
			// outside files or URLs.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			//turn off loading of any external DTD files
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			factory.setFeature("http://xml.org/sax/features/validation", false);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new ParseException("Cannot create parser", e);
		} catch (SAXException e) {
			throw new ParseException("Cannot create parser", e);
		}
	}

	/**
	 * Parses a document.
	 * 
	 * @param is
	 *            a Inputstream containing the document
	 * @param parseTree
	 *            the parse tree describing the elements to process
	 * @param obj
	 *            the target object receiving the parsed values
	 * @exception ParseException
	 *                thrown when the parsing failed.
	 * 
	 */
	public void parse(InputStream is, ParseTree parseTree, Object obj) throws ParseException {

		tree = parseTree;
		// Matching always starts at the root's children, so the first tracked element must be a
		// child of the root.
		currentNode = parseTree.getRoot();
		stack = new Stack<ParseTreeNode>();
		// Both stacks keep their earlier entries when the same Parser is reused, so later parses
		// stack on top of them.
		objectStack.push(obj);
		targets.push(obj);

		try {
			parser.parse(is, this);
		} catch (IOException e) {
			throw new ParseException("Cannot parse document ", e);
		} catch (SAXException e) {
			throw new ParseException("Cannot parse document ", e);
		}
	}

	/**
	 * parser call back, called when stats to parse a document
	 * 
	 * @exception SAXException.
	 */
	public void startDocument() throws SAXException {
		super.startDocument();

	}

	/**
	 * parser call back, called when a new element is parsed
	 * 
	 * @param namespaceURI
	 *            the namespace prefix for the element
	 * @param localname
	 *            the name of the element without namespace
	 * @param qName
	 *            the name of the element with namespace
	 * @param attributes
	 *            attributes specified for the element
	 * 
	 */
	public void startElement(String namespaceURI, String localname, String qName, Attributes attributes) { 

		// The children are those of the last matched node, so an unmatched element is ignored, but
		// its own children are still looked up against that same node.
		Vector<ParseTreeNode> children = currentNode.getChildren();
		String stripedQName = stripNameSpace(qName);
		
		if (includeElementName)
		{
			// Attribute values are copied as given, without escaping quotes or markup.
			buffer.append("<" + stripedQName);
			for (int i = 0; i < attributes.getLength(); ++i) {
				buffer.append(" " + attributes.getQName(i) + "=\"" + attributes.getValue(i) + "\"");
			}
			buffer.append(">");
		}

		for (ParseTreeNode node : children) {
			if (node.getElementName().equals(stripedQName)) {
				// Each matched element starts a fresh buffer, dropping any text collected for an
				// enclosing element.
				buffer = new StringBuilder();
				currentNode = node;
				
				if (currentNode.isProcessContents()) {
					includeElementName = true;
					triggedIncludedElementName = stripedQName;
					
				}

				stack.push(currentNode);
				try {
					// Failures here are printed and parsing carries on; the current object is pushed
					// in place of the start method's result.
					dispatchStartElementMethod(currentNode);
				} catch (ParseException e1) {
					e1.printStackTrace();
				} catch (UnsupportedTypeException e1) {
					e1.printStackTrace();
				}

				List<Rule> rules = node.getRules();
				if (rules != null) {
					try {
						for (Rule rule : rules) {
							rule.setParser(this);
							rule.begin(attributes);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
	
	/**
	 * Keeps the text after the first colon, so "ns:item" becomes "item"; a leading colon (index 0)
	 * is left unchanged.
	 */
	private String stripNameSpace(String qName) {
		int colonIndex = qName.indexOf(':');
		if (colonIndex > 0) {
			qName = qName.substring(colonIndex+1);
		}
		
		return qName;
	}

	/**
	 * parser call back, called when exiting from a element
	 * 
	 * @param namespaceURI
	 *            the namespace prefix for the element
	 * @param localname
	 *            the name of the element without namespace
	 * @param qName
	 *            the name of the element with namespace
	 * 
	 */
	public void endElement(String namespaceURI, String localname, String qName) throws SAXException { 

		
		
		if ( stack.size() == 0 )
			return; // no tracked element is open
		
		ParseTreeNode node = stack.peek();

		// Compared with the stripped name, as the trigger stored it.
		if ( (triggedIncludedElementName != null) && (stripNameSpace(qName).equals(triggedIncludedElementName))) {
			triggedIncludedElementName = null;
			includeElementName  = false;
		}
		
		if (includeElementName) {
			buffer.append("</" + stripNameSpace(qName) + ">");

		}
		
		qName = stripNameSpace(qName);

		if (node.getElementName().equals(qName)) {
			List<Rule> rules = node.getRules();		

			if (rules != null) {
				try {
					// An element with no text never calls chars, yet its rules still get end.
					if (buffer.length() > 0) {
						String value = buffer.toString();

						for (Rule rule : rules) {
							rule.chars(value);
						}
					}
					// Rules end in the reverse of their begin order, so nested rule effects unwind
					// like a stack.
					for (int i = rules.size() - 1; i >= 0; i--) {
						rules.get(i).end();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Checks currentNode yet dispatches on node; the two are the same here because
			// endElement only acts when the top of the stack matches.
			if (currentNode.isTreeLeaf() && currentNode.getEndElementMethodName() != null) {
				try {
					dispatchMethod(node);
				} catch (ParseException e) {
					throw new SAXException("Cannot parse configuration ", e);
				} catch (UnsupportedTypeException e) {
					throw new SAXException("Cannot parse configuration ", e);
				}
			} else {
				objectStack.pop();
			}

			// Restores the parent node as the match context, or the root once all tracked elements
			// have closed.
			stack.pop();
			if (stack.isEmpty()) {
				currentNode = tree.getRoot();
			} else {
				currentNode = stack.peek();
			}
		}
	}

	/**
	 * parser call back, called when parsing the contents of the element
	 * 
	 * @param ch
	 *            an array contains the contents of the element
	 * @param start
	 *            the offset where the contents begins in ch
	 * @param length
	 *            the length of the contents in ch
	 * 
	 */
	public void characters(char[] ch, int start, int length) {
		// Text before the first matched element is dropped because no buffer exists yet.
		if (buffer != null) {
			buffer.append(ch, start, length);
		}
	}

	/**
	 * Pushes the object that later children and the leaf setter act on. With no start method the
	 * current object is reused; a start method receives that object and returns the new one, and a
	 * null return keeps the current one.
	 */
	private void dispatchStartElementMethod(ParseTreeNode node) throws ParseException,
	UnsupportedTypeException {
		String methodName = node.getStartElementMethodName();	

		if (methodName == null) {
			objectStack.push(objectStack.peek());
		}
		else {
			Class<?>[] parameterTypes = new Class<?>[1];
			parameterTypes[0] = Object.class;
			Object target =  objectStack.peek();
			Method method;
			try {
				method = target.getClass().getMethod(methodName, parameterTypes);
			} catch (SecurityException e) {
				objectStack.push(target);
				throw new ParseException("Cannot access method to set property ", e);
			} catch (NoSuchMethodException e) {
				objectStack.push(target);
				throw new ParseException("Cannot find method " + methodName + " to set property", e);
			}

			Object[] parameters = new Object[1];
			parameters[0] = target;

			Object resultObject;
			try {
				// If the call throws, the current object is pushed so the stack stays in step with
				// the open elements.
				resultObject = method.invoke(target, parameters);
				if (resultObject == null)
					resultObject = objectStack.peek();
				objectStack.push(resultObject);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				objectStack.push(target);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				objectStack.push(target);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				objectStack.push(target);
			}
		}

	}

	/**
	 * Pops the element's target and calls its end method with the buffered text converted to the
	 * node's parameter type. Only String, int, double, long and boolean are accepted. Number text
	 * must match exactly, so surrounding whitespace makes parsing fail.
	 */
	private void dispatchMethod(ParseTreeNode node) throws ParseException,
	UnsupportedTypeException {

		String methodName = node.getEndElementMethodName();

		Class<?>[] parameterTypes = new Class<?>[1];
		parameterTypes[0] = node.getParameterType();
		Object target =  objectStack.pop();

		Method method;
		try {
			method = target.getClass().getMethod(methodName,
					parameterTypes);
		} catch (SecurityException e) {
			throw new ParseException("Cannot access method to set property ", e);
		} catch (NoSuchMethodException e) {
			throw new ParseException("Cannot find method " + methodName + " to set property", e);
		}

		Object[] parameters = new Object[1];

		if (node.getParameterType() == String.class) {
			parameters[0] = buffer.toString();
		} else if (node.getParameterType() == int.class) {
			parameters[0] = new Integer(Integer.parseInt(buffer.toString()));
		} else if (node.getParameterType() == double.class) {
			parameters[0] = new Double(Double.parseDouble(buffer.toString()));
		} else if (node.getParameterType() == long.class) {
			parameters[0] = new Long(Long.parseLong(buffer.toString()));
		} else if (node.getParameterType() == boolean.class) {
			// Any text other than a case-insensitive "true" gives false.
			parameters[0] = new Boolean(Boolean.parseBoolean(buffer.toString()));
		} else {
			throw new UnsupportedTypeException("does not support type "
					+ node.getParameterType().toString());
		}

		try {
			method.invoke(target, parameters);
		} catch (IllegalArgumentException e) {
			throw new ParseException("Illegal argument for method " + methodName + " to set property", e);
		} catch (IllegalAccessException e) {
			throw new ParseException("Illegal access for method " + methodName + " to set property", e);
		} catch (InvocationTargetException e) {
			throw new ParseException("Invocation target for method " + methodName + " to set property", e);
		}
	}

    /**
     * Lets rules share objects through the targets stack, which is separate from the object stack.
     */
    public void push(Object obj) {
        targets.push(obj);
    }

    public Object pop() {
        return targets.pop();
    }

    public Object peek() {
        return targets.peek();
    }
}

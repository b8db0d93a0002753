package com.ibm.es.nuvo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLDOMUtils {
    private static final String COPYRIGHT = "Examplecorp Confidential OCO Source Materials "+
    "\u00a9 Copyright Examplecorp Corp. "+
    "2006, 2012.   "+
    "US Government Users Restricted Rights - Use, duplication or disclosure "+
    "restricted by GSA ADP Schedule Contract with Examplecorp Corp.";
    
	private static DocumentBuilderFactory NonValidatingDOMBuilderFactory = null;
	
	
	/**
	 * Provide a static non-validating DOM factory. This function makes sure that multiple threads can
	 * get access to the builder factory without creating a new one each time.
	 * @return the shared non-validating builder factory
	 */
		
	private static synchronized DocumentBuilderFactory getNonValidatingDOMFactory() throws ParserConfigurationException {
		if (null == NonValidatingDOMBuilderFactory) {
			NonValidatingDOMBuilderFactory = DocumentBuilderFactory.newInstance();
			// External DTDs are not loaded, validation is off, and external general and parameter
			// entities are not resolved. Documents that reference external entities therefore
			// parse without their content.
			NonValidatingDOMBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			NonValidatingDOMBuilderFactory.setFeature("http://xml.org/sax/features/validation", false);
			// Do not resolve external entities
			NonValidatingDOMBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			NonValidatingDOMBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		return NonValidatingDOMBuilderFactory;
	}
	
	
	/**
	 * Performs a non-validating read of an XML document.
	 * @param is The input stream for the xml file or data
	 * @return The document node for the DOM
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	
	public static Document readAsNonValidatingDOM(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		Document xmlDoc = null;
		DocumentBuilder builder = getNonValidatingDOMFactory().newDocumentBuilder();
		xmlDoc = builder.parse(is);
		return xmlDoc;
	}


	/**
	 * Performs a non-validating read of an XML document.
	 * @param xmlFile The file object for the xml file or data
	 * @return The document node for the DOM
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	
	public static Document readAsNonValidatingDOM(File xmlFile) throws ParserConfigurationException, SAXException, IOException {
        // The file stream is always closed, even when parsing throws.
        FileInputStream fis = new FileInputStream(xmlFile);
        Document doc = null;
        try {
        	doc = readAsNonValidatingDOM(fis);
        } finally {
        	fis.close();
        }
        return doc;
	}
	
	/**
	 * Utility function to write an XML Document to an output stream. 
	 * @param xmlDoc A {@link Document} object representing the XML data to write.
	 * @param os The output stream to write to.
	 * @throws TransformerException
	 */
	public static void writeDOM(Document xmlDoc, OutputStream os) throws TransformerException {
		// A new transformer is created per call. Copying the public and system ids keeps the
		// source DOCTYPE in the output, since the DOM serializer does not emit it otherwise.
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();

		DocumentType docType = xmlDoc.getDoctype();
		if (null != docType) {
			transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docType.getPublicId());
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
		}

		DOMSource source = new DOMSource(xmlDoc);
		StreamResult result = new StreamResult(os);
		transformer.transform(source, result);
	}


	/**
	 * Utility function to create an output stream and write an XML Document. The function will also close the stream
	 * after writing the data, so the caller should NOT close the file. 
	 * @param xmlDoc A {@link Document} object representing the XML data to write.
	 * @param targetFile The file to write to.
	 * @throws TransformerException
	 */
	public static void writeDOM(Document xmlDoc, File targetFile) throws FileNotFoundException, TransformerException {
		// The target file is truncated rather than appended to. An IOException on close is
		// ignored.
		FileOutputStream fos = new FileOutputStream(targetFile, false);
		writeDOM(xmlDoc, fos);
		try {fos.close();} catch (IOException ignore) {}

	}
	
	/**
	 * Candidates are found by the last path name, then kept only when their depth equals the
	 * number of path names and every ancestor's tag matches its position. For example, "/a/b/c"
	 * gives [a, b, c] and matches a c element whose parent is b and whose grandparent is the root
	 * a. A null or empty path makes lastElement throw NoSuchElementException.
	 */
	public static Vector<Element> getAllNodes(Document xmlDoc, String xPath) {
		Vector<Element> foundElements = new Vector<Element>();
		Vector<String> elementNames = getElementNamesFromXPath(xPath);
		
		int desiredDepth = elementNames.size();
		
		Node tempNode = null;
		NodeList nodeList = xmlDoc.getElementsByTagName(elementNames.lastElement());
		for (int i = 0; i < nodeList.getLength(); i++) {
			tempNode = nodeList.item(i);
			if (tempNode instanceof Element) {
				if (desiredDepth == countDepth(tempNode)) {
					Node tempNode2 = tempNode;
					boolean namesEqual = true;
					int currentDepth = desiredDepth - 1;
					// The walk goes from the candidate up toward the document node while
					// currentDepth counts down in step. The depth check above guarantees the index
					// stays at or above 0.
					while (!(tempNode2 instanceof Document) && namesEqual) {
						if (tempNode2 instanceof Element) {
							Element tempElement = (Element) tempNode2;
							namesEqual = elementNames.get(currentDepth).equals(tempElement.getTagName());
						} else {
							//  We found a node that isn't an element while traversing the tree.
							namesEqual = false;
						}
						tempNode2 = tempNode2.getParentNode();
						currentDepth--;
					}
					if (namesEqual) {
						foundElements.add((Element) tempNode);
					}
				}
			}
		}
		return foundElements;
	}

	
	/**
	 * Retrieve a list of elements matching the parameters.
	 * @param xmlDoc
	 * @param xPath - The path of the global search
	 * @param elementValue - The text content of the element being search for
	 * @return the matching elements
	 */

	public static Vector<Element> getAllNodes(Document xmlDoc, String xPath, String elementValue) {
		Vector<Element> elements = getAllNodes(xmlDoc, xPath);
		
		// A null elementValue applies no text filter. Otherwise only elements whose full text
		// content equals the value exactly are kept.
		if (elementValue != null) {

			// Loop backwards so we can delete from vector without having to reset the iterator.
			for (int i = elements.size() - 1; i >= 0; i--) {
				Element e = elements.get(i);
				if (!elementValue.equals(e.getTextContent())) {
					elements.remove(i);
				}
			}
		}
		return elements;
	}

	/**
	 * Retrieve a list of elements matching the parameters.
	 * @param xmlDoc
	 * @param xPath - The path of the global search
	 * @param elementValue - The text content of the element being search for
	 * @param filterXPath - The xpath of the element group that must be in the same hierarchy as the found element
	 * @param filterElementValue - The text content of the element associated with the filterXPath
	 * @return the matching elements
	 */
	public static Vector<Element> getAllNodes(Document xmlDoc, String xPath, String elementValue, 
			String filterXPath, String filterElementValue) {
		Vector<Element> elements = getAllNodes(xmlDoc, xPath, elementValue);
		
		// The filter applies only when both filter arguments are non-null and the path is
		// non-empty. An element survives if it shares a branch with at least one element matched
		// by the filter.
		if (filterXPath != null && filterElementValue != null && filterXPath.length() > 0) {
			// Get all the elements with the same value first, then go through them all.
			Vector<Element> relatedElements = getAllNodes( xmlDoc, filterXPath, filterElementValue);
			
			// Loop backwards so we can delete from vector without having to reset the iterator.
			for (int i = elements.size() - 1; i >= 0; i--) {
				Element e = elements.get(i);
				Element relatedElem;
				
				// See if the current element we are validating is related to any found in the filter array.
				boolean keepElement = false;
				for (int j = relatedElements.size() - 1; j >= 0 && ! keepElement; j--) {
					relatedElem = relatedElements.get(j);
					keepElement = areNodesFromSameBranch(e, relatedElem);
				}
				if (! keepElement ) {
					elements.remove(i);
				}
			}
		}
		
		return elements;
	}

	/**
	 * This counts parent steps up to the Document. For example, the root element is 1 and its
	 * child is 2.
	 */
	public static int countDepth(Node node) {
		int currentDepth = 0;
		Node tempNode = null;
		tempNode = node;
		while (!(tempNode instanceof Document)) {
			tempNode = tempNode.getParentNode();
			currentDepth++;
		}
		return currentDepth;
	}
	
	/**
	 * Builds a slash path of node names from the root down, for example "/a/b/c".
	 */
	public static String getFullName(Node node) {
		StringBuilder sb = new StringBuilder(100);
		Node tempNode = null;
		tempNode = node;
		while (!(tempNode instanceof Document)) {
			sb.insert(0, tempNode.getNodeName());
			sb.insert(0, "/");
			tempNode = tempNode.getParentNode();
		}
		return sb.toString();
	}
	
	
	public static Vector<String> getElementNamesFromXPath(String xPath) {
		Vector<String> names = new Vector<String>();
		if (xPath != null && xPath.length() > 0) {
			// StringTokenizer drops empty tokens, so "/a//b/" yields [a, b].
			StringTokenizer st = new StringTokenizer( xPath, "/");
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				names.add(s);
			}
		}
		return names;
	}
	
	/**
	 * Set the content and value of an element.
	 * @param node
	 * @param textValue If non-null, the text content of the node is set to the value in this string
	 * @param attributes If non-null, the attributes in the hash map are set on the node.
	 */
	public static void setNodeValueTo(Element node, String textValue, HashMap<String, String> attributes) {
		if (textValue != null) {
			node.setTextContent(textValue);			
		}
		if (attributes != null && attributes.size() > 0) {
			Iterator<Map.Entry<String, String>> iter2 = attributes.entrySet().iterator();
			while (iter2.hasNext()) {
                Map.Entry<String, String> entry = iter2.next();
                node.setAttribute(entry.getKey(), entry.getValue());
            }			
		}
	}
	
	/**
	 * Given two Element objects, determine if they belong to the same branch. Their ancestor chains
	 * are compared from the root down; at the first level where the ancestors are different elements,
	 * the two are considered to be in different branches if those ancestors have the same tag name.
	 * @param e1 Element which also provides access to entire XML document including this node's ancestry.
	 * @param e2 Element which also provides access to entire XML document including this node's ancestry.
	 * @return False if the first differing ancestors have the same tag name, true otherwise.
	 */
	
	public static boolean areNodesFromSameBranch(Element e1, Element e2) {

		// Both lists run from the topmost element down. Only the first differing level is
		// examined. If one chain is a prefix of the other, or they never differ, the result is
		// true.
		boolean sameBranch = true;
		boolean keepGoing = true;
		
		Vector<Element> parentList1 = getParentList(e1);
		Vector<Element> parentList2 = getParentList(e2);
		
		int count = 0;
		while (keepGoing && sameBranch && count < parentList1.size() && count < parentList2.size()) {
			Element parent1 = parentList1.get(count);
			Element parent2 = parentList2.get(count);
			if (parent1 != parent2) {
				keepGoing = false; // If we get a mismatch, we are done.
				if (parent1.getTagName().equals(parent2.getTagName())) {
					sameBranch = false;
				}
			}
			count++;
		}
		return sameBranch;
	}

	/**
	 * Generate a list of element's ancestor elements, starting with the topmost ancestor element and ending with the element.
	 * @param e
	 * @return the ancestor elements followed by the element itself
	 */
	
	public static Vector<Element> getParentList(Element e) {
		Vector<Element> parentList = new Vector<Element>();
		parentList.add(e);
		Node tempNode = e.getParentNode();
		// Ancestry stops at the Document or at any non-element parent, such as a document
		// fragment, so the list may start below the true root.
		while (tempNode != null && !(tempNode instanceof Document)) {
			if (tempNode instanceof Element) {
				parentList.add(0, (Element) tempNode);
				tempNode = tempNode.getParentNode();
			} else {
				tempNode = null; // Could be a document fragment
			}
		}
		return parentList;
	}

	
	/**
	 * Removes elements in place. A null attrName keeps everything. A null attrValue keeps any
	 * element that has the attribute, and otherwise the attribute must equal attrValue exactly.
	 */
	public static void filterListByAttribute(Vector<Element> elements, String attrName, String attrValue) {
		if (attrName != null) {
			for (int i = elements.size() - 1; i >= 0; i--) {
				Element e = elements.get(i);
				boolean keepElement = true;
				if (e.hasAttribute( attrName )) {
					if (attrValue != null) {
						if (! (attrValue.equals(e.getAttribute(attrName)))) {
							keepElement = false;
						}
					}
				} else {
					keepElement = false;
				}

				if (! keepElement ) {
					elements.remove(i);
				}
			}
		}
	}
	

	public static Element getElement(String path, Document document) {
		Element[] elements = getElements(path, document, 1);
		
		if (null == elements || 0 == elements.length)
			return null;
		return elements[0];
	}
	
	/**
	 * This is a depth-first search over segments of the form "name" or "name@attr=value", stopping
	 * once count elements have been found. It returns null rather than an empty array when nothing
	 * matches.
	 */
	public static Element[] getElements(String path, Document document, int count) {
		ArrayList<Element> retElements = new ArrayList<Element>();
		if (null == path)
			return null;
		if (path.startsWith("/"))
			path = path.substring(1);
		String[] values = path.split("/");
		if (values == null)
			return null;
		
		Node curNode = document.getFirstChild();
		int i = 0;
		
		Stack<Node> parentStack = new Stack<Node>();
		while (i < values.length && curNode != null) {
			if (curNode instanceof Element) {
				String[] elementAttribute = values[i].split("@");
				if (curNode.getNodeName().equals(elementAttribute[0])) {
					String attributeToFind = null;
					String attributeToFindValue = null;
					if (elementAttribute.length > 1) {
						String[] splits = elementAttribute[1].split("=");
						attributeToFind = splits[0];
						attributeToFindValue = splits[1];
					}
					if (null != attributeToFind) {
						NamedNodeMap attributes = curNode.getAttributes();
						Node namedAttribute = attributes.getNamedItem(attributeToFind);
						if (null == namedAttribute || !namedAttribute.getNodeValue().equals(attributeToFindValue)) {
							curNode = curNode.getNextSibling();
							while (null == curNode && parentStack.size() > 0) {
								i--;
								curNode = parentStack.pop().getNextSibling();
							}
							continue;
						}
					}
					if (i == values.length - 1 && curNode instanceof Element) {
						retElements.add((Element) curNode);
						if (retElements.size() == count) {
							break;
						}
					} else {
						// The matched ancestor is pushed so that, when its children run out, the
						// search resumes at its next sibling one level up.
						parentStack.push(curNode);
						curNode = curNode.getFirstChild();
						i++;
						continue;
					} 
				}
			}
			curNode = curNode.getNextSibling();
			// Popping back a level also steps i back to the segment that matched the popped node.
			while (null == curNode && parentStack.size() > 0) {
				i--;
				curNode = parentStack.pop().getNextSibling();
			}
		}
		if (retElements.size() > 0) {
			Element[] elements = new Element[retElements.size()];
			return retElements.toArray(elements);
		}
		return null;
	}
}

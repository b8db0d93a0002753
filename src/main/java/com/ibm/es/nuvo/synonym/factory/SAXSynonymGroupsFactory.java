/*
 * Maps a synonymgroups XML document onto InternalSynonymGroups through a network of element
 * trackers. The root tracker starts a fresh result, the synonymgroup tracker opens a group and
 * adds it when the element closes, and the synonym tracker adds each element's trimmed text to the
 * open group. getObject returns the result built by the last parse.
 */
package com.ibm.es.nuvo.synonym.factory;

import com.ibm.es.nuvo.util.parser.ISAXElementTracker;
import com.ibm.es.nuvo.util.parser.SAXElementTracker;
import com.ibm.es.nuvo.util.parser.SAXXMLToObjectMapper;

import java.io.CharArrayWriter;

import org.xml.sax.Attributes;

public class SAXSynonymGroupsFactory extends SAXXMLToObjectMapper
{
	private static final String COPYRIGHT= "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012. "+
		"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule "+
		"Contract with Example Corp.";

	private InternalSynonymGroups request = null;
	private InternalSynonymGroup curGroup = null;

	@Override
	public ISAXElementTracker createSAXElementTrackerNetwork()
	{
		SAXElementTracker root = new SAXElementTracker() {

			@Override
			public void onStart(String namespaceURI, String localName, String qName, Attributes attr)
			{
				// Each synonymgroups start replaces any earlier result.
				request = new InternalSynonymGroups();
			}
		};
		root.trackElement("synonymgroups", root);

		SAXElementTracker synonymGroupTracker = new SAXElementTracker() {
			@Override
			public void onStart(String namespaceURI, String localName, String qName, Attributes attr)
			{
				curGroup = new InternalSynonymGroup();
			}
			@Override
			public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter contents)
			{
				// Here add silently drops a group with fewer than two distinct synonyms, with no
				// parse error.
				request.add(curGroup);
				curGroup=null;
			}
		};
		root.trackElement("synonymgroup", synonymGroupTracker);

		SAXElementTracker synonymTracker = new SAXElementTracker() {
			@Override
			public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter contents)
			{
				// The trimmed text is also normalized inside add, and empty text adds nothing.
				curGroup.add(contents.toString().trim());				
			}
		};
		synonymGroupTracker.trackElement("synonym", synonymTracker);

		return root;
	}

	@Override
	public Object getObject()
	{
		// Null until a synonymgroups element has been parsed.
		return request;
	}
}

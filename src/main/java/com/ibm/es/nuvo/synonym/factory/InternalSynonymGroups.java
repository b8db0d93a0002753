/*
 * Keeps a sorted collection of synonym groups, ordered by each group's string form, and reads and
 * writes it as a synonymgroups XML document. add accepts only groups with at least two synonyms.
 * get, remove and replace find a group by its MD5 key through a linear scan. createFrom parses XML
 * with a SAX handler that builds groups element by element and stops with an error at the first
 * group holding fewer than two distinct synonyms.
 */
package com.ibm.es.nuvo.synonym.factory;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.util.XMLTagger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.TreeSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class InternalSynonymGroups extends TreeSet<InternalSynonymGroup>
{
	private static final String copyright = "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012. "+
		"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule "+
		"Contract with Example Corp.";

	private static final long serialVersionUID = -235465083404805444L;

	public static final String  Element_SynonymGroups = "synonymgroups";
	public static final String  Attribute_version = "version";

	// Public constructors

	public InternalSynonymGroups(InternalSynonymGroup... groups)
	{
		super();
		
		if( null != groups )
		{
			for(int i = 0; i < groups.length; i++)
			{
				add(groups[i]);
			}
		}
	}

	// Public methods - modification methods

	public boolean add(InternalSynonymGroup group)
	{
		if( null == group )
		{
			return false;
		}

		// A group needs two distinct normalized synonyms to be kept; a smaller group is dropped
		// with false rather than an error.
		if (group.size() < 2)
		{
			return false;
		}

		// The TreeSet orders by InternalSynonymGroup.compareTo, so a group whose string form
		// equals one already held is not added.
		return super.add(group);
	}
	
	public InternalSynonymGroup replace(byte [] synonymGroupKey, InternalSynonymGroup newGroup)
	{
		// The old group is removed before newGroup is added; if newGroup is null or too small, add
		// rejects it and the collection ends up with neither group.
		InternalSynonymGroup group = remove(synonymGroupKey);
		
		if( null == group )
		{
			// An unknown key leaves the collection unchanged, and newGroup is not added.
			return null;
		}
		
		add(newGroup);
		return group;
	}
	
	public InternalSynonymGroup remove(byte [] synonymGroupKey)
	{
		if( null == synonymGroupKey )
		{
			return null;
		}
		
		// get finds the group by key; the set removal then locates it through the group's
		// compareTo ordering.
		InternalSynonymGroup groupToRemove = get(synonymGroupKey);

		// Remove it from the collection; report null if the removal fails
		if( (null != groupToRemove) && !super.remove(groupToRemove) )
		{
			groupToRemove = null;
		}
		return groupToRemove;
	}
	
	// Public methods - search/get methods
	
	public InternalSynonymGroup get(byte [] synonymGroupKey)
	{
		if( null == synonymGroupKey )
		{
			return null;
		}
		
		// Iterate synonym groups looking for target one
		for( Iterator<InternalSynonymGroup> iterator = iterator(); iterator.hasNext(); )
		{
			// Each group's key is hashed once and cached, so repeated lookups cost one array copy
			// per group visited.
			InternalSynonymGroup curGroup = iterator.next();

			// Constant-time key comparison
			if( MessageDigest.isEqual(curGroup.getKey(), synonymGroupKey) )
			{
				return curGroup;
			}
		}
		
		// Not found
		return null;
	}
	
	// Public methods - serialization methods / xml conversion methods

	public String serialize()
	{
		XMLTagger tagger = new XMLTagger(true);
		
		// Writes an XML declaration naming UTF-8, then a synonymgroups root with version 1.0 that
		// holds each group's XML in sorted order.
		tagger.startPI("xml");
		tagger.writeAttr("version", "1.0");
		tagger.writeAttr("encoding", "UTF-8");
		tagger.endPI();
		
		tagger.openStartElement(Element_SynonymGroups);
		tagger.writeAttr(Attribute_version, "1.0");
		tagger.closeTag();
		for( Iterator<InternalSynonymGroup> iterator = iterator(); iterator.hasNext(); )
		{
			tagger.writeText(iterator.next().serialize(), false);
		}
		// A platform line separator goes before the closing root tag.
		tagger.writeText(System.getProperty("line.separator"), false);
		tagger.endElement(Element_SynonymGroups);
		
		return tagger.getXML();
	}

	public void serialize(OutputStream outStream) throws IOException
	{
		serialize(outStream, "UTF-8");
	}
	
	public void serialize(OutputStream outStream, String encoding) throws IOException
	{
		String result = serialize();
		// As in InternalSynonymGroup, the whole document is built as one string, then encoded and
		// written in a single call.
		byte [] bytes = result.getBytes(encoding);
		result = null;
		
		outStream.write(bytes);
	}
	
	// Public methods - accessor methods

	public InternalSynonymGroup [] toArray()
	{
		InternalSynonymGroup [] array = new InternalSynonymGroup [super.size( )];
		return super.toArray(array);
	}

	public InternalSynonymGroup [] toArray(InternalSynonymGroup[] a)
	{
		return super.toArray(a);
	}

	// Public methods - xml conversion methods
	
	public static InternalSynonymGroups createFrom(InputStream is) throws SynonymGroupsSAXParseException
	{
		// Any failure while setting features, creating the parser, reading or parsing is wrapped
		// into SynonymGroupsSAXParseException.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SynonymGroupsHandler handler = new SynonymGroupsHandler();

		SAXParser parser = null;
		try
		{
			// Keep external entities and DTDs from being resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser = factory.newSAXParser();
			parser.parse(is, handler);
		}
		catch(Exception e)
		{
			throw new SynonymGroupsSAXParseException(e);
		}
		// An error the handler records, such as a group with fewer than two synonyms, is reported
		// only after parsing ends, because the handler ignores every event after it.
		ExtendedException ee = handler.getParseError();
		if( null != ee )
		{
			throw new SynonymGroupsSAXParseException(ee);
		}
		return handler.getSynonymGroups();
	}

	public static InternalSynonymGroups createFrom(String data) throws SynonymGroupsSAXParseException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SynonymGroupsHandler handler = new SynonymGroupsHandler();

		SAXParser parser = null;
		try
		{
			// Keep external entities and DTDs from being resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser = factory.newSAXParser();
			// The string is encoded as UTF-8 bytes and handed to the parser as a byte stream.
			parser.parse(new InputSource(new ByteArrayInputStream(data.getBytes("utf-8"))), handler);
		}
		catch(Exception e)
		{
			throw new SynonymGroupsSAXParseException(e);
		}
		ExtendedException ee = handler.getParseError();
		if( null != ee )
		{
			throw new SynonymGroupsSAXParseException(ee);
		}
		return handler.getSynonymGroups();
	}
	
	/**
	 * Builds groups from SAX events. A synonymgroup start opens a new group, each synonym
	 * element's text is gathered and added at its end, and a synonymgroup end commits the group.
	 * Once parseError is set, all three callbacks return at once, so the first error is the one
	 * reported.
	 */
	private final static class SynonymGroupsHandler extends DefaultHandler
	{
		private InternalSynonymGroups groups = null;
		private InternalSynonymGroup curGroup = null;
		private boolean inSynonymElement = false;
		private ExtendedException parseError = null;
		
		public SynonymGroupsHandler()
		{
			groups = new InternalSynonymGroups();
			curGroup = null;
			inSynonymElement = false;
		}

		public InternalSynonymGroups getSynonymGroups()
		{
			return groups;
		}
		
		public ExtendedException getParseError()
		{
			return parseError;
		}
		
		/**
		 * Text of the current synonym element; reset at each synonym start.
		 */
		String elementContents = "";
		
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			if( parseError != null )
			{
				return;
			}
			
			String elementName = localName;
			// A parser that is not namespace aware may pass an empty localName, so the qualified
			// name is used instead.
			if( 0 == elementName.length() )
			{
				elementName = qName;
			}
			
			if( elementName.equals(InternalSynonymGroup.Element_SynonymGroup) )
			{
				curGroup = new InternalSynonymGroup();
			}
			else if( elementName.equals(InternalSynonymGroup.Element_Synonym) )
			{
				inSynonymElement = true;
				elementContents = "";
			}
		}

		public void endElement(String uri, String localName, String qName)
		{
			if( parseError != null )
			{
				return;
			}
			
			String elementName = localName;
			if( 0 == elementName.length() )
			{
				elementName = qName;
			}
		
			if( elementName.equals(InternalSynonymGroup.Element_SynonymGroup) )
			{
				// Size counts distinct normalized synonyms, so a group holding "car" and " car "
				// has one entry and raises the error.
				if (curGroup.size() < 2)
				{
					// Less than 2 elements found inside this group
					Message errorMsg = new Message("A1483E.synonyms.more.than.one");
					parseError = new ExtendedException(errorMsg);
				}
				else
				{
					// Because the group has passed the size check, groups.add rejects it only if
					// its string form duplicates an earlier group.
					groups.add(curGroup);
					curGroup = null;
				}
			}
			else if( elementName.equals(InternalSynonymGroup.Element_Synonym) )
			{
				inSynonymElement = false;
				
				// Accumulate the synonym
				curGroup.add(elementContents.trim());
			}
		}
		
		public void characters(char [] ch, int start, int length)
		{
			if( parseError != null )
			{
				return;
			}
			
			if( inSynonymElement && null != curGroup && length > 0 )
			{
				// SAX may deliver one element's text in several chunks, so the chunks are appended
				// until the element ends.
				elementContents = elementContents + new String(ch, start, length);
			}
		}
	}
}

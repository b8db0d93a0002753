/*
 * Holds one set of equivalent terms as a sorted, duplicate-free set of trimmed, normalized
 * strings. From that set it derives a bracketed string form, an MD5 key of that form and a Base64
 * copy of the key. All three are cached, and add, addAll and remove clear the caches, so the
 * cached values match the contents as long as changes go through those methods. Equality uses the
 * key and ordering uses the string form, which is how InternalSynonymGroups sorts, deduplicates
 * and finds groups. A group can be written as a synonymgroup XML element and built back from one.
 */
package com.ibm.es.nuvo.synonym.factory;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.normalizer.NormalizedStringBuffer;
import com.ibm.es.nuvo.normalizer.NormalizedStringBufferType1;
import com.ibm.es.nuvo.util.Base64;
import com.ibm.es.nuvo.util.HashUtils;
import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseException;
import com.ibm.es.nuvo.util.parser.ParseTree;
import com.ibm.es.nuvo.util.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InternalSynonymGroup extends TreeSet<String> implements Comparable<Object>
{
	private static final String copyright = "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012. "+
		"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule "+
		"Contract with Example Corp.";
	private static String s_className = InternalSynonymGroup.class.getName( );
	private static final Logger s_logger = Logger.getLogger(s_className);

	private static final long serialVersionUID = 7139266052791815029L;

	public static final String Element_Synonym = "synonym";
	public static final String Element_SynonymGroup = "synonymgroup";

	private static final String PARSE_TREE_PATH = "/" + Element_SynonymGroup + "/" + Element_Synonym + "/";

	/**
	 * Caches for toString, getKey and getBase64Key; null means not yet computed or cleared by
	 * resetCachedInstances.
	 */
	private String toString = null;
	private byte [] key = null;
	private String base64EncodedKey = null;
	/**
	 * Reused by every add call; add is synchronized, so only one caller at a time resets and fills
	 * the buffer.
	 */
	private NormalizedStringBuffer normalizer = new NormalizedStringBufferType1();

	// Public constructors

	public InternalSynonymGroup(String... synonyms)
	{
		super();
		
		if( null != synonyms )
		{
			for( int i = 0; i < synonyms.length; i++ )
			{
				add(synonyms[i]);
			}
		}
	}
	
	// Private methods

	private synchronized void resetCachedInstances()
	{
		toString = null;
		key = null;
		base64EncodedKey = null;
	}

	// Public methods - modification methods

	public synchronized boolean add(String synonym)
	{
		boolean retValue = false;
		
		if( null == synonym )
		{
			return false;
		}
		
		// Because the value is trimmed first, null, empty and blank inputs all return false
		// without touching the set; for example "  car " is stored as the normalized form of
		// "car".
		synonym = synonym.trim();
		if( synonym.length() == 0 )
		{
			return false;
		}
		
		normalizer.setLength(0);
		normalizer.append(synonym);
		// The set holds the normalizer's output, so a second value that normalizes to the same
		// string counts as a duplicate and add returns false.
		retValue = super.add(normalizer.toString());
		
		// Caches are cleared even when nothing was added.
		resetCachedInstances();
		return retValue;
	}
	
	public synchronized boolean addAll(Collection<? extends String> c)
	{
		if( null == c )
		{
			return false;
		}
		
		boolean retValue = false;
		
		// Use custom add logic for every element in the argument Collection
		for( String syn : c )
		{
			// Each element goes through add, so it is trimmed and normalized; the result is true
			// if at least one element was new.
			retValue |= add(syn);
		}
		
		resetCachedInstances();
		return retValue;
	}
	
	public synchronized boolean remove(Object synonym)
	{
		// The argument is matched as given, without the trimming and normalizing that add applies.
		boolean retValue = super.remove(synonym);
		resetCachedInstances();
		return retValue;
	}
	
	// Public methods - serialization methods / xml conversion methods

	public String serialize()
	{
		XMLTagger tagger = new XMLTagger(true);

		tagger.openStartElement(Element_SynonymGroup);
		tagger.closeTag();
		for( Iterator<String> iterator = iterator(); iterator.hasNext(); )
		{
			tagger.openStartElement(Element_Synonym);
			tagger.closeTag();
			tagger.writeText(iterator.next());
			tagger.endElement(Element_Synonym);
		}
		tagger.endElement(Element_SynonymGroup);
		
		return tagger.getXML();
	}

	public void serialize(OutputStream outStream) throws IOException
	{
		serialize(outStream, "UTF-8");
	}
	
	public void serialize(OutputStream outStream, String encoding) throws IOException
	{
		String result = serialize();
		// An unknown encoding name raises UnsupportedEncodingException, which is an IOException.
		byte [] bytes = result.getBytes(encoding);
		result = null;
		
		outStream.write(bytes);
	}
	
	// Public methods - accessor methods
	
	public String [] toArray()
	{
		// The array is exactly the set's size and is filled in sorted order.
		String [] array = new String[super.size()];
		return super.toArray(array);
	}
	
	public String [] toArray( String[] a )
	{
		return super.toArray(a);
	}
	
	/**
	 * Builds "[a] [b]" for a group holding a and b, and an empty string for an empty group; the
	 * result stays cached until the next modification.
	 */
	public synchronized String toString()
	{
		if (null == toString)
		{
			StringBuilder builder = new StringBuilder();
			
			for( Iterator<String> iterator = iterator(); iterator.hasNext(); )
			{
				builder.append('[');
				builder.append(iterator.next());
				builder.append(']');
				builder.append(' ');
			}
			// Drop the trailing separator, if any
			toString = builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";
		}
		
		return toString;
	}

	public synchronized byte [] getKey()
	{
		if( null == key )
		{
			try
			{
				// The key is the MD5 of the string form, so two groups with the same normalized
				// synonyms get the same key.
				key = HashUtils.md5(toString());
			}
			catch( ExtendedException ee )
			{
				s_logger.log(Level.WARNING, ee.getFormattedText(true));
				// On hash failure the warning is logged, null is returned and nothing is cached,
				// so the next call tries again.
				return null;
			}
		}
		
		// A copy is returned so callers cannot alter the cached key.
		byte [] retKey = new byte[key.length];
		System.arraycopy(key, 0, retKey, 0, key.length);
		return retKey;
	}

	public synchronized String getBase64Key()
	{
		if( null == base64EncodedKey )
		{
			base64EncodedKey = Base64.encode(getKey());
		}
		
		return base64EncodedKey;
	}

	public boolean equals(Object o)
	{
		boolean retValue = false;
		
		if( o instanceof InternalSynonymGroup )
		{
			// Compares the MD5 keys of the two string forms byte by byte.
			retValue = MessageDigest.isEqual(getKey(), ((InternalSynonymGroup) o).getKey());
		}

		return retValue;
	}

	public int compareTo(Object o)
	{
		if( null == o )
		{
			// A null argument compares as the empty string, so any non-empty group sorts after it.
			o = "";
		}

		// Any object can be compared by its toString. InternalSynonymGroups relies on this order
		// to keep its groups sorted and to treat two groups with equal string forms as the same
		// element.
		return toString().compareTo(o.toString());
	}

	public static InternalSynonymGroup createFrom(InputStream is) throws ParseException
	{
		Parser parser = new Parser();
		ParseTree tree = new ParseTree();			
		// Registers the /synonymgroup/synonym/ path with the method name add and type String; the
		// new group is passed to the parser as the target object.
		tree.addPath(PARSE_TREE_PATH, "add", String.class);
		
		InternalSynonymGroup group = new InternalSynonymGroup();
		parser.parse(is, tree, group);
		
		return group;
	}
}

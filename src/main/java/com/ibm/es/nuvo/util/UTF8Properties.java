/*
 * Reads a UTF-8 properties file into one ordered list that keeps blank lines, plain comment lines
 * and key/value pairs in file order, so writeAnnotated can write the same layout back. A line of
 * the form "#@key[name] text" gives a key a name and a description. addAnnotation merges that line
 * with the key's value line and keeps a map from each key to its position in the list. Lookups and
 * setters go through that map. Removal and normalisation put null into list slots instead of
 * shrinking the list, so stored positions stay valid. A dirty flag records changes made since the
 * last read or write.
 */
package com.ibm.es.nuvo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Utility class to process property files that are UTF-8.
 */
public class UTF8Properties 
{
	enum PropertyType
	{
		UNKNOWN,
		PROPERTY,
		COMMENT,
		EMPTY
	}
	
	/**
	 * One entry of the file: either a key/value pair, which may carry a name and description from
	 * a "#@" line, or, with a null key, a raw comment or blank line held in description.
	 */
	public class UTF8Property
	{
		public String key = null;
		public String value = null;
		public String name = null;
		public String description = null;
		UTF8Property(String k, String v, String n, String d)
		{
			key = k; value = v; name = n; description = d;
		}
		/**
		 * Prints "key = value" for a bare pair and just the text for a comment or blank line.
		 * Anything else, such as an annotated key, prints as a bracketed dump of all four fields.
		 */
		public String toString()
		{
			if( key != null && value != null && name == null && description == null )
				return key + " = " + value;
			else if( key == null && value == null && name == null && description != null )
				return description;
			else
				return "****** [" +
				               "description=" + description + ", " +
				                        "key=" + key + ", " + 
				                       "name=" + name + ", " + 
				                      "value=" + value + 
				       "]";
		}
		
		/**
		 * A key with a value is PROPERTY whatever its name or description. An entry with only a
		 * description is COMMENT when it has non-space text and EMPTY otherwise. A key without a
		 * value, as left by deleteValue or by setDescription on a new key, is UNKNOWN.
		 */
		public PropertyType getType()
		{
			if( key != null && value != null )
				return PropertyType.PROPERTY;
			else if( key == null && value == null && name == null && description != null && description.trim().length() > 0 )
				return PropertyType.COMMENT;
			else if( key == null && value == null && name == null && description != null && description.trim().length() == 0 )
				return PropertyType.EMPTY;
			else
				return PropertyType.UNKNOWN;
		}
	}
	
	/**
	 * Entries in file order; slots may hold null after removal or normalisation, so every reader
	 * of the list skips nulls.
	 */
	private ArrayList m_annotated_array = new ArrayList();
	/**
	 * Key to Integer index into m_annotated_array.
	 */
	private HashMap m_annotated_hash = new HashMap();
	private boolean m_dirty_bit = false;
	private boolean m_loaded = false;
	
	public boolean getDirtyBit()
	{
		return m_dirty_bit;
	}
	@SuppressWarnings("resource")
	private static String ReadAndConvert(File file) throws FileNotFoundException, IOException
	{
		try
		{
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader in = new InputStreamReader(fis, "UTF-8");
			char [] buf = new char[1024];
			int len = 0;
			String str = "";
			while( (len = in.read(buf)) > 0 )
				str += new String(buf, 0, len);
			return str;
		}
		catch( UnsupportedEncodingException uee )
		{
			return "";
		}
	}
	
	/**
	 * Splits str on separator. Each separator closes the current item and adds "" when nothing
	 * came before it, so "a\n\nb" gives "a", "", "b". A trailing separator adds no empty item at
	 * the end. With use_escape, a doubled separator becomes one literal separator inside the item.
	 */
	private static ArrayList Tokenize(String str, char separator, boolean use_escape)
	{
		ArrayList arr = new ArrayList();
		StringBuffer item = new StringBuffer();
		int sz = str.length();
		for(int i = 0; i < sz; i++)
		{
			char c = str.charAt(i);
			if( c == separator )
			{
				if( use_escape && i+1 < sz && str.charAt(i+1) == separator )
				{
					item.append(c);
					i++;
				}
				else
				{
					if( item.length() > 0 )
					{
						arr.add(item.toString());
						item.setLength(0);
					}
					else if( item.length() == 0 )
					{
						arr.add("");
						item.setLength(0);
					}
				}
			}
			else
				item.append(c);
		}
		if( item.length() > 0 )
			arr.add(item.toString());
		return arr;
	}
	
	public void readAnnotated(String path) throws IOException, InvalidPropertiesFormatException
	{
		File file = new File(path);
		if( ! file.isFile() )
			throw new FileNotFoundException("Missing configuration file " + path);
		String data = ReadAndConvert(file);
		UTF8Property annotated = null;
		// Lines are split on '\n' only; the trim below also drops the '\r' that CRLF files leave
		// on each line.
		ArrayList lines = Tokenize(data, '\n', false);
		for(int i = 0; i < lines.size(); i++)
		{
			String line = ((String) lines.get(i)).trim();
			// A blank line flushes any pending annotation, then is stored as an entry of its own
			// so it is written back.
			if( line.length() == 0 )
			{
				if( annotated != null )
				{
					addAnnotation( annotated );
					annotated = null;
				}
				addAnnotation( new UTF8Property(null, null, null, line) );
				continue;
			}
			else if( line.startsWith("#@") )
			{
				if( annotated != null )
				{
					addAnnotation( annotated );
					annotated = null;
				}
				// A "#@" line without a key becomes a plain comment. One with a key is held as
				// pending so the '#' lines after it can extend its description.
				UTF8Property p = parseComment(line);
				if( p.key == null )
					addAnnotation( p );
				else
					annotated = p;
				
				continue;
			}
			else if( line.charAt(0) == '#' )
			{
				if( annotated == null )
					addAnnotation( new UTF8Property(null, null, null, line) );
				else
					annotated.description = annotated.description + "\r\n" + line;
				continue;
			}
			
			// value
			if( annotated != null )
			{
				addAnnotation( annotated );
				annotated = null;
			}
			
			// A line ending in a single backslash joins the next trimmed line with CRLF, and the
			// backslash is kept in the text. Running out of lines throws.
			while( line.endsWith("\\") && ! line.endsWith("\\\\") )
			{
				if( ++i >= lines.size() ) 
					throw new InvalidPropertiesFormatException( getPropertyError( line, i ) );
				line = line+ "\r\n" + ((String) lines.get(i)).trim();
			}
			
			// The key ends at the first '='; only if there is none does it end at the first space,
			// then the first tab. For example "a b=c" gives key "a b" and value "c".
			int n = line.indexOf('=');
			if( n < 0 ) n = line.indexOf(' ');
			if( n < 0 ) n = line.indexOf('\t');
			
			if( n < 0 )
				throw new InvalidPropertiesFormatException( getPropertyError( line, i ) );
			
			String key = line.substring(0, n).trim();
			String value = line.substring(n + 1).trim();
			
			// Both parts must be non-empty after trimming, so "key=" is rejected.
			if( key.length() == 0 || value.length() == 0 )
				throw new InvalidPropertiesFormatException( getPropertyError( key, i ) );
			
			addAnnotation(new UTF8Property(key, value, null, null));
		}
		if( annotated != null )
			addAnnotation( annotated );
		
		// Loading went through addAnnotation, which marks the object dirty, so the flag is cleared
		// once the file is fully read.
		m_dirty_bit = false;		
		m_loaded = true;
	}
	public boolean isLoaded()
	{
		return m_loaded;
	}
	
	private UTF8Property parseComment(String line)
	{
		UTF8Property p = new UTF8Property(null, null, null, null);
		int breaker = line.indexOf('[', 2);
		int space = line.indexOf(' ', 2);
		if( breaker < 0 || ( space >= 0 && space < breaker ) )
			breaker = space;
		if( breaker < 3 )
		{
			p.description = line;
			return p;
		}	
		p.key = line.substring(2, breaker).trim();
		int mark1 = breaker, mark2;
		// Spaces between the key and '[' are skipped, so "#@port [Port] x" also yields a name.
		while( mark1 < line.length() && line.charAt(mark1) == ' ' )
			mark1++;
		if( mark1 < line.length() && line.charAt(mark1) == '[' ){;}
		else
			mark1 = -1;
		// Without a closing ']' the rest of the line, bracket included, becomes the description;
		// "[]" sets no name.
		if( mark1 > 0 )
		{
			mark2 = line.indexOf(']', mark1+1);
			if( mark2 > 0 )
			{
				breaker = mark2 + 1;
				if( mark2 - mark1 > 1 )
					p.name = line.substring(mark1+1, mark2);
			}
		}
		if( breaker < line.length() )
			p.description = line.substring(breaker).trim();
		else
			p.description = "";
		return p;
	}	
	/**
	 * Keyless entries are always appended. A new key is appended and its index recorded. A known
	 * key is merged in place: each non-null field of p overwrites the stored one, so the "#@" line
	 * and the value line become one entry at the position of whichever came first.
	 */
	private void addAnnotation( UTF8Property p )
	{
		if( p.key == null )
			m_annotated_array.add( p );
		else
		{
			UTF8Property existing = getUTF8Property( p.key );
			
			if( existing == null )
			{
				Integer index = new Integer( m_annotated_array.size() );
				m_annotated_hash.put(p.key, index);
				m_annotated_array.add( p );
			}
			else // merge into the existing entry
			{
				if( p.value != null )
					existing.value = p.value;
				if( p.name != null )
					existing.name = p.name;
				if( p.description != null )
					existing.description = p.description;
			}
		}
		m_dirty_bit = true;
	}
	/**
	 * Counts keyed entries, including keys whose value was deleted.
	 */
	public int getNumberOfProperties() 
	{
		int numberOfProperties = 0;
		for(int i = 0; i < m_annotated_array.size(); i++ )
		{
			UTF8Property p = ((UTF8Property) m_annotated_array.get(i) );
			if( p != null && p.key != null )
				numberOfProperties++;
		}
		return numberOfProperties;
	}
	/**
	 * Inserting at i shifts every stored index at or after i up by one, so key lookups still reach
	 * the same entries.
	 */
	private void addEmptyLine(int i)
	{
		m_annotated_array.add( i, new UTF8Property(null, null, null, "") );
		Set<Map.Entry<String, Integer>> entries = m_annotated_hash.entrySet();
		for( Map.Entry<String, Integer> entry : entries )
		{
			if( entry.getValue().intValue() >= i )
			{
				System.out.println("Increasing index for " + entry.getKey());
				entry.setValue( entry.getValue().intValue() + 1);
			}
		}
		m_dirty_bit = true;
	}
	/**
	 * Collapses each run of blank entries to one, and inserts a blank after any PROPERTY entry not
	 * already followed by one; for example PROPERTY, COMMENT becomes PROPERTY, blank, COMMENT.
	 * Null slots are skipped without resetting the previous type, so blanks separated only by
	 * removed slots still count as one run.
	 */
	public void normalizeEmptyLines()
	{
		PropertyType previousLineType = PropertyType.UNKNOWN;
		for( int i = 0; i < m_annotated_array.size(); i++ )
		{
			UTF8Property p = ((UTF8Property) m_annotated_array.get(i) );
			if( p == null )
				continue;
			
			PropertyType lineType = p.getType();
			
			if( previousLineType == PropertyType.EMPTY )
			{
				if( lineType == PropertyType.EMPTY ) // remove empty line
				{
					m_annotated_array.set(i, null);
					m_dirty_bit = true;
				}
			}
			else if( previousLineType == PropertyType.PROPERTY ) // must have an empty line
			{
				if( lineType != PropertyType.EMPTY )
				{
					addEmptyLine( i );
					// The inserted blank now sits at i and the current entry has moved to i+1,
					// where the next pass sees it after an EMPTY line.
					lineType = PropertyType.EMPTY;
				}
			}
			
			previousLineType = lineType;
		}
	}
	public void writeAnnotated( String path ) throws IOException
	{
		FileOutputStream fs = new FileOutputStream( new File(path) );
		
		for( int i = 0; i < m_annotated_array.size(); i++ )
		{
			UTF8Property p = ((UTF8Property) m_annotated_array.get(i) );
			if( p == null )
				continue;
			if( p.key == null )
			{
				fs.write( p.description.getBytes("UTF-8") );
				fs.write( "\r\n".getBytes("UTF-8") );
			}
			else
			{
				if( p.description != null || p.name != null )
				{
					fs.write( "#@".getBytes("UTF-8") );
					fs.write( p.key.getBytes("UTF-8") );
					if( p.name != null )
					{
						fs.write( '[' );
						fs.write( p.name.getBytes("UTF-8") );
						fs.write( ']' );
					}
					fs.write( ' ' );
					if( p.description != null )
						fs.write( p.description.getBytes("UTF-8") );
					fs.write( "\r\n".getBytes("UTF-8") );
				}
				// value
				if( p.value != null && p.value.length() > 0 )
				{
					fs.write( p.key.getBytes("UTF-8") );
					fs.write( " = ".getBytes("UTF-8") );
					fs.write( p.value.getBytes("UTF-8") );
					fs.write( "\r\n".getBytes("UTF-8") );
				}
			}
		}
		
		fs.close();
		m_dirty_bit = false;		
	}
	/**
	 * Returns the list itself, null slots included.
	 */
	public ArrayList getAnnotatedArray()
	{
		return m_annotated_array;
	}
	public UTF8Property getUTF8Property(String key)
	{
		if( m_annotated_hash.containsKey(key) )
		{
			Integer index = (Integer) m_annotated_hash.get(key);
			return (UTF8Property) m_annotated_array.get(index.intValue());
		}
		return null;
	}
	
	public String getValue(String key)
	{
		UTF8Property p = getUTF8Property( key );
		return p == null ? null : p.value;
	}
	public String getProperty(String key)
	{
		return getValue( key );
	}
	public boolean containsKeyNotEmpty(String key)
	{
		String val = getValue( key );
		return val != null && val.trim().length() > 0;
	}
	public String getDescription(String key)
	{
		UTF8Property p = getUTF8Property( key );
		return p == null ? null : p.description;
	}
	public String getName(String key)
	{
		UTF8Property p = getUTF8Property( key );
		return p == null ? null : p.name;
	}
	public Enumeration keys()
	{
		Vector ret = new Vector();
		for( int i = 0; i < m_annotated_array.size(); i++ )
		{
			UTF8Property p = ((UTF8Property) m_annotated_array.get(i) );
			if( p != null && p.key != null )
				ret.add( p.key );
		}
		return ret.elements();
	}
	/**
	 * Returns true after updating a known key. For an unknown key it appends a new entry and
	 * returns false.
	 */
	public boolean setValue(String key, String value)
	{
		UTF8Property p = getUTF8Property( key );
		m_dirty_bit = true;
		if( p == null )
		{
			addAnnotation( new UTF8Property( key, value, null, null ) );
			return false;
		}
		p.value = value;
		return true;
	}
	/**
	 * Clears only the value; the entry, its annotation and its index remain.
	 */
	public boolean deleteValue(String key)
	{
		UTF8Property p = getUTF8Property( key );
		if( p == null )
			return false;
		m_dirty_bit = true;
		p.value = null;
		return true;
	}
	/**
	 * Nulls the first entry with this key, then walks upward nulling entries until it reaches a
	 * null slot, a keyed entry, the "# NLS_ENCODING=UNICODE" line or the list start. The comment
	 * and blank lines directly above the key go with it.
	 */
	public boolean removeKeyWithComment(String key)
	{
		String str = "For key \"" + key + "\" removing indexes: ";
		UTF8Property p = null;
		for(int i = 0; i < m_annotated_array.size(); i++ )
		{
			p = (UTF8Property) m_annotated_array.get(i);
			if( p != null && p.key != null && p.key.equals(key) )
			{
				while( i >= 0 )
				{
					m_annotated_array.set(i, null);
					System.out.println("Removing " + i + ": " + p.toString());
					str += i +", ";
					i--;
					if( i < 0 )
						break;
					p = (UTF8Property) m_annotated_array.get(i);
					if( p == null || 
					    p.key != null || 
					    ( p.description != null && p.description.equals("# NLS_ENCODING=UNICODE") ) )
					{
						System.out.println(str);
						m_dirty_bit = true;
						return true;
					}
				}
				
				System.out.println(str);
				m_dirty_bit = true;
				return true;
			}
		}
		System.out.println("*****NOT removed anything for key " + key );
		return false;
	}
	/**
	 * Walks upward from the first entry for key, prepending each keyless non-blank line so the
	 * result reads in file order, joined by "\n". The walk stops at a null slot, a keyed entry, a
	 * blank line, the "# NLS_ENCODING=UNICODE" line or the list start. The result is null when the
	 * key is absent or has no such lines.
	 */
	public String getComment(String key)
	{
		String str = null;
		UTF8Property p = null;
		for(int i = 0; i < m_annotated_array.size(); i++ )
		{
			p = (UTF8Property) m_annotated_array.get(i);
			if( p != null && p.key != null && p.key.equals(key) )
			{
				while( i >= 0 )
				{
					i--;
					if( i < 0 )
					{
						System.out.println(str);
						return str;
					}
					p = (UTF8Property) m_annotated_array.get(i);
					if( p != null && 
					    ( p == null || p.key == null ) && 
					    ( p.description != null && ( p.description == null || p.description.trim().length() != 0 ) ) &&
					    ( p.description != null && p.description.equals("# NLS_ENCODING=UNICODE") == false ) )
					{
						if( str == null )
							str = p.description;
						else
							str = p.description + "\n" + str ;
					}
					else
					{
						return str;
					}
				}
				
				System.out.println(str);
				return str;
			}
		}
		return null;
	}
	public boolean setDescription(String key, String desc)
	{
		UTF8Property p = getUTF8Property( key );
		m_dirty_bit = true;
		if( p == null )
		{
			// A new key created this way has no value, so getType reports UNKNOWN until setValue
			// is called.
			addAnnotation( new UTF8Property( key, null, null, desc ) );
			return false;
		}
		p.description = desc;
		return true;
	}
	public boolean setName(String key, String name)
	{
		UTF8Property p = getUTF8Property( key );
		m_dirty_bit = true;
		if( p == null )
		{
			addAnnotation( new UTF8Property( key, null, name, null ) );
			return false;
		}
		p.name = name;
		return true;
	}
	/**
	 * Copies the entry for key from other, together with the block directly above it. The block
	 * starts after the nearest entry above that is null, lacks a description or is blank, or at
	 * index 0 if none is found. A blank entry is added first. Each entry goes through
	 * addAnnotation, so keys already present here are merged, not duplicated.
	 */
	public void copySetting(String key, UTF8Properties other)
	{	
		UTF8Property p = null;
		int foundIndex = -1;
		for(int i = 0; i < other.m_annotated_array.size(); i++ )
		{
			p = (UTF8Property) other.m_annotated_array.get(i);
			if( p != null && p.key != null && p.key.equals(key) )
			{
				foundIndex = i;
				break;
			}
		}
		if( foundIndex < 0 )
		{
			System.out.println("***** ERROR: Can't find key: " + key);
			return;
		}
		m_dirty_bit = true;
		// look upward for the start of the key's comment block
		int foundIndexStart = 0;
		for(int i = foundIndex-1; i >= 0; i-- )
		{
			p = (UTF8Property) other.m_annotated_array.get(i);
			if( p == null || p.description == null || p.description.trim().length() == 0 )
			{
				foundIndexStart = i+1;
				break;
			}
		}
		// copy from other
		addAnnotation( new UTF8Property( null, null, null, "" ) );
		for(int i = foundIndexStart; i <= foundIndex; i++ )
		{
			p = (UTF8Property) other.m_annotated_array.get(i);
			if( p != null )
				addAnnotation( new UTF8Property(p.key, p.value, p.name, p.description) );
		} 
	}
	public void print()
	{
		UTF8Property p = null;
		for(int i = 0; i < m_annotated_array.size(); i++ )
		{
			p = (UTF8Property) m_annotated_array.get(i);
			if( p != null )
				System.out.println("" + i + ") " + p );
		}
	}
	
	/**
	 * @param property property or line text
	 * @param lineNum line number in properties file
	 * @return message
	 */
	private String getPropertyError( String property, int lineNum ) {
		return "The property " + property + " is specified but no value is provided in line " + lineNum + ".";
	}
}

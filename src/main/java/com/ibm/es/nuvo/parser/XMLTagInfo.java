package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.util.datetime.IndexableDate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Contain information about one XML tag with its attributes.
 */
public final class XMLTagInfo 
{
	/**
	 * Root is 0; each nesting level adds 1.
	 */
	private int depth;				// depth of this node (root = 0)
	/**
	 * Together with serialNumber this bounds the subtree: a tag's descendants are exactly the
	 * serial numbers from serialNumber + 1 up to lastDescendant. A leaf has lastDescendant equal
	 * to serialNumber.
	 */
	private int lastDescendant;		// serial number of last descendant or this node itself if leaf node 
	private final int serialNumber;	// order in which the tag was encountered in xml
	
	private String tagName;			// name of tag
	private Long longValue;
	private Double doubleValue;
	private IndexableDate date;

	// Pointers in XMLTextBuffers array
	private int tagTextStartPos;	// Start position of text for the tag
	private int tagTextLength;		// Length of text for the tag

	private List<Attribute> attributes;		// all attributes of this tag
	private XMLTextBuffers textBuffers;

	// set to indicate that this tag has grown over the preset limit value
	private boolean overLimit;

	// Used while formatting output depending on white space related parser flags
	private boolean whitespaceSeparatorPrepended;

	// Number of characters used in tag and all attribute names
	private long numberOfCharsInNames;
	
	/**
	 * Constructor for a tag.
	 * @param tagSerialNumber = sequential number of this tag encountered in parsing
	 */
	public XMLTagInfo(int tagSerialNumber)
	{
		// The serial number is final and fixed at construction. Tree position is then given by
		// serialNumber, depth and lastDescendant.
		serialNumber = tagSerialNumber;
		// The node starts out as a leaf, so the serial-number range covers only itself until
		// setLastDescendant widens it.
		lastDescendant = serialNumber; // will be overwritten at end, when it's known if this node has children
	}
	
	
	/**
	 * @return the text buffers of this tag
	 */
	public XMLTextBuffers getTextBuffers() 
	{
		return textBuffers;
	}
	
	
	/**
	 * Constructor used where there is no actual tag information.
	 * @param textBuffers
	 */
	public XMLTagInfo(XMLTextBuffers textBuffers) 
	{
		this.textBuffers = textBuffers;
		serialNumber = 0;
	}
	
	
	
	public int getDepth()
	{
		return depth;
	}
	public int getSerialNumber()
	{
		return serialNumber;
	}
	public int getLastDescendant()
	{
		return lastDescendant;
	}
	/**
	 * @return Returns the tagName.
	 */
	public String getTagName() 
	{
		return tagName;
	}
	public int getTagTextStartPos()
	{
		return tagTextStartPos;
	}
	public int getTagTextLength()
	{
		return tagTextLength;
	}
	public boolean isOverLimit() 
	{
		return overLimit;
	}
	public boolean isWhitespaceSeparatorPrepended() 
	{
		return whitespaceSeparatorPrepended;
	}
	public void setDepth(int tagDepth)
	{
		depth = tagDepth;
	}
	public void setLastDescendant(int lastDesc)
	{
		lastDescendant = lastDesc;
	}
	public void setOverLimit(boolean yesno) 
	{
		overLimit = yesno;
	}
	public void setTagName(String name) 
	{
		tagName = name;
		// The count accumulates and is never reset. Calling this twice adds both names' lengths,
		// and a null name adds 0.
		numberOfCharsInNames += (name == null) ? 0 : name.length();
	}
	public void setTagTextStartPos(int startPos)
	{
		tagTextStartPos = startPos;
	}

	public Long getLongValue() 
	{
		return longValue;
	}
	public Double getDoubleValue() 
	{
		return doubleValue;
	}

	public void setValue(double v) 
	{
		doubleValue = v;
	}

	public void setValue(long v) 
	{
		longValue = v;
	}

	/**
	 * Setups the run length of the tag in buffer
	 */
	public void setTagTextEnd(int endPosition)
	{
		// Call setTagTextStartPos first, because the length is taken relative to the stored start.
		// For example, start 10 and end 25 give length 15.
		tagTextLength = endPosition - tagTextStartPos;
	}
	/**
	 * @param xtb
	 *            The textBuffer to set.
	 */
	public void setTextBuffers(XMLTextBuffers xtb) 
	{
		textBuffers = xtb;
	}

	public void setWhitespaceSeparatorPrepended(boolean yesno) 
	{
		whitespaceSeparatorPrepended = yesno;
	}
	
	public long getNumberOfCharsInNames()
	{
		return numberOfCharsInNames;
	}
	
	/**
	 * Add empty attribute.
	 * Fill in the information with Attribute set methods
	 */
	public synchronized Attribute addAttribute()
	{
		Attribute attribute 				= new Attribute();
		
		// The list is created only on the first attribute. Tags without attributes keep it null,
		// which is why getAttributes can return null.
		if(attributes == null)
		{
			// create list of only 1 element
			attributes = new ArrayList<Attribute>(1);
		}		
		attributes.add(attribute);
		String name = attribute.getName();
		numberOfCharsInNames += (name == null) ? 0 : name.length();
		return attribute;
	}
	
	/**
	 * Gets iterator for attributes
	 * 
	 * @return iterator over the attributes, or null if there are none
	 */
	public Iterator<Attribute> getAttributes()
	{
		// Callers must check for null before iterating.
		return (attributes == null) ? null : attributes.iterator();
	}

	
	/**
	 * Class used to hold information belonging to an attribute.
	 * 
	 */
	public class Attribute
	{
		private String attrName;
		private int valueStartPos;
		private int valueLength;
		private Long longValue;
		private Double doubleValue;
		private IndexableDate date;

		public String getName() 
		{
			return attrName;
		}

		public int getValueLength() 
		{
			return valueLength;
		}

		public int getValueStartPos() 
		{
			return valueStartPos;
		}

		public Long getLongValue() 
		{
			return longValue;
		}

		public Double getDoubleValue() 
		{
			return doubleValue;
		}

		public boolean hasNumericValue() 
		{
			// A date value alone does not count as numeric.
			return (longValue != null || doubleValue != null);
		}

		public void setName(String name) 
		{
			attrName = name;
		}

		public void setValueLength(int len) 
		{
			valueLength = len;
		}

		public void setValueStartPos(int pos) 
		{
			valueStartPos = pos;
		}

		public void setValue(Long l) 
		{
			longValue = l;
		}

		public void setValue(Double d) 
		{
			doubleValue = d;
		}

		public IndexableDate getDateValue() 
		{
			return date;
		}

		public void setDateValue(IndexableDate date) 
		{
			this.date = date;
		}

	}
	/* end - class Attribute */

	@Override
	public String toString() 
	{
		StringBuffer sb = new StringBuffer();
		// The layout is Tag(serial,lastDescendant,depth,name,start,length), then one
		// Att(name,start,length) per attribute, then a closing parenthesis.
		sb.append("Tag(").append(serialNumber).append(",").append(
				lastDescendant).append(",").append(depth).append(",").append(
				tagName).append(",").append(tagTextStartPos).append(",").append(tagTextLength);
		// The iterator is null when there are no attributes, so the loop guards against it.
		Iterator<XMLTagInfo.Attribute> it = getAttributes();
		while (it != null && it.hasNext()) 
		{
			Attribute a = it.next();
			sb.append("Att(").append(a.getName()).append(",").append(
					a.getValueStartPos()).append(",").append(
					a.getValueLength()).append(")");
		}
		sb.append(")");
		return sb.toString();
	}


}

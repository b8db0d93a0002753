/*
 * Shared base for keys built from an ordered, fixed-length array of fields under a MemberContainer
 * parent. The part count is fixed by the constructor, and setPart fills the slots one at a time.
 * readAttributes and writeXml carry the name and the navigability flag to and from XML, and
 * subclasses add their own body through writeContent.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base class for indexes and foreign keys.
 */
public abstract class KeyedItem extends FieldKey
{
	static String footprint="$Revision$";
	protected MemberContainer parent;
	protected final AbstractField[] keyParts;
	protected boolean canNavigate = true;

	protected KeyedItem(MemberContainer parent, int count)
	{
		this.parent = parent;
		this.keyParts = new AbstractField[count];
	}
	
	protected void readAttributes(XMLStreamReader rdr)
	throws XMLStreamException
	{
		name=rdr.getAttributeValue(null, "name");
		canNavigate = readBooleanAttribute(rdr, null, "canNavigate", true);
	}
		
	void writeXml(XMLStreamWriter xw) throws XMLStreamException
    {
		xw.writeAttribute("name", name);
		// Only the non-default false value is written, so navigable keys carry no canNavigate
		// attribute; this matches the true default passed when reading.
		if (!canNavigate)
			xw.writeAttribute("canNavigate", "false");
		// A key with a single part omits the keyParts attribute, so it is written only for
		// composite keys.
		if (keyParts.length>1)
			xw.writeAttribute("keyParts", Integer.toString(keyParts.length));
		writeContent(xw);
    }
	
	/**
	 * Hook for subclasses to write nested content after the attributes; here it writes nothing.
	 */
	protected void writeContent(XMLStreamWriter xw)
	throws XMLStreamException
	{
	}

	public MetaObject getSchema()
	{
		return parent.getTable();
	}
	
	public MemberContainer getParent()
	{
		return parent;
	}
	
	/**
	 * A key created with zero parts throws ArrayIndexOutOfBoundsException here.
	 */
	public AbstractField getFirstPart()
	{
		return keyParts[0];
	}
	
	public AbstractField getPart(int index)
	{
		return keyParts[index];
	}

	public int getPartCount()
	{
		return keyParts.length;
	}

	/**
	 * The cast means a MetaItem that is not an AbstractField fails with ClassCastException.
	 */
	public void setPart(int index, MetaItem field)
	{
		keyParts[index] = (AbstractField)field;
	}
	
	public boolean isCanNavigate()
	{
		return canNavigate;
	}
	
	public void setCanNavigate(boolean b)
	{
		canNavigate = b;
	}
}

package com.ibm.es.nuvo.tokenizer;

import com.ibm.es.nuvo.ilel.markup.util.MarkupPayload;
import com.ibm.es.nuvo.util.datetime.IndexableDate;

/**
 * Token for an XML tag or attribute.
 */
public abstract class XMLToken
extends TToken
{
    /**
     * Every XML tag or attribute token is created with the GENERIC type.
     */
    public XMLToken()
    {
    	// Force correct type call super constructor
        super(TToken.Type.GENERIC);
    }


    /**
     * All CharSequence methods delegate to the tag or attribute name, so the token's text is its
     * name, not its source span.
     */
    @Override
    public char charAt(int i)
    {
        return this.getTagAttrName().charAt(i);
    }


    @Override
    public int length()
    {
        return this.getTagAttrName().length();
    }


    @Override
    public CharSequence subSequence(int start, int end)
    {
        return this.getTagAttrName().subSequence(start, end);
    }


    @Override
    public String toString()
    {
        return this.getTagAttrName();
    }

    
	/**
	 * Called to get tag/attribute name of this XMLToken.
	 * Single source and simple implementation of abstract CharSequence interface.
	 */
    public abstract String getTagAttrName();

    
    /** If it's an attribute */
    public abstract boolean isAttr();

    
    /** Tag/Attr serial */
    public abstract int getTagAttrSerial();
    
    
    /** Tag/Attr last descendant */
    public abstract int getTagAttrLastDescendant();
    
    
    /** element/attribute depth */
    public abstract int getTagAttrDepth();
    
    
    /** Token begin offset within parent token stream (Abs. begin offset) */
    public abstract int getTagAttrTokenBegin();
    
    
    /** Token end offset within parent token stream (Abs. end offset) */
    public abstract int getTagAttrTokenEnd();
    
    
    /** Token zero offset within parent token stream (Abs. zero offset) */
    public abstract int getTagAttrTokenZero();
    public abstract void setTagAttrTokenZero(int ix);

    public abstract Object getNumericValue();
    public abstract IndexableDate getDateValue();
    
    
    /**
     * Returns the position increment: token begin offset relative to
     * the token zero offset.
     */
    @Override
	public int getPositionIncrement()
    {
    	// Example: begin 12 with zero 10 gives an increment of 2; setTagAttrTokenZero changes this
    	// result.
    	return this.getTagAttrTokenBegin() - this.getTagAttrTokenZero();
    }
    
    
    /**
	 *  Returns a byte [] payload for this tag/attribute token, built lazily
	 *  from its serial, token span, depth and descendant range.
     * @return byte string [] containing the payload.
	 */
    @Override
	public byte[] getPayload()
	{
    	// Built once and cached; later changes to serial, span, depth or descendants are not
    	// reflected.
    	if(null == this.payload)
    	{
    		// Both branches currently pass identical arguments, so attributes and elements yield
    		// the same payload layout.
    		if(this.isAttr())
    		{
				this.payload =
        			MarkupPayload.newPayload(
        				this.getTagAttrSerial(),
        				this.getTagAttrTokenEnd() - this.getTagAttrTokenBegin(),
        				this.getTagAttrDepth(),
        				this.getTagAttrLastDescendant() - this.getTagAttrSerial()
        		);
    		}
        	else
        	{
				this.payload =
        			MarkupPayload.newPayload(
        				this.getTagAttrSerial(),
        				this.getTagAttrTokenEnd() - this.getTagAttrTokenBegin(),
        				this.getTagAttrDepth(),
        				this.getTagAttrLastDescendant() - this.getTagAttrSerial()
        		);
        	}
    	}
    	
        return this.payload;
    }

    
    /** Debug only */
    public String toStringDebug()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("XMLToken[");
        sb.append(" nam="+this.getTagAttrName());
        sb.append(" ser="+this.getTagAttrSerial());
        sb.append(" ld="+this.getTagAttrLastDescendant());
        sb.append(" dep="+this.getTagAttrDepth());
        sb.append(" beg="+this.getTagAttrTokenBegin());
        sb.append(" end="+this.getTagAttrTokenEnd());
        sb.append(" ]");
        return sb.toString();
    }
}

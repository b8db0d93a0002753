/*
 * A `Segment` is a run of characters tagged with a field name, flag bits and an optional
 * `Decimal`, and it is exposed as a `CharSequence`. The `newSegment` factories pick one of three
 * private views: `NullSegment` with no text, `CharArraySegment` over a range of a char array, and
 * `CharSequenceSegment` over a range of any `CharSequence`. The views keep a reference to the
 * given text rather than a copy, so the caller must leave that range unchanged while the segment
 * is in use. `compatible` compares the field and the low 16 flag bits only.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.normalizer.FieldNormalizer;
import com.ibm.es.nuvo.normalizer.NormalizedStringBuffer;
import com.ibm.es.nuvo.util.decimal.Decimal;

import java.io.IOException;
import java.io.Writer;

public abstract class Segment implements CharSequence
{
    private String field;

    private int flags;

    private Decimal numericValue;

    protected Segment(String fieldName, int flags)
    {
	// The name is normalized only here. `setName` stores its argument as given.
	this.field = FieldNormalizer.normalize(fieldName);
	this.flags = flags;
    }

    public final String getName()
    {
	return field;
    }

    public final void setName(String name)
    {
	field = name;
    }

    public final int getFlags()
    {
	return flags;
    }

    public final void setFlags(int flags)
    {
	this.flags = flags;
    }

    /**
     * Builds the text through `appendTo(StringBuffer)`, which each view overrides.
     */
    public String getText()
    {
	StringBuffer buffer = new StringBuffer();
	appendTo(buffer);
	return buffer.toString();
    }
    
    public String getText(int length)
    {
	StringBuffer buffer = new StringBuffer();
	appendTo(buffer, length);
	return buffer.toString();
    }

    public abstract boolean hasText();

    public Decimal getNumericValue()
    {
	return numericValue;
    }

    public abstract void appendTo(Appendable buf) throws IOException;

    public void appendTo(StringBuffer buf)
    {
	// `StringBuffer.append(CharSequence)` reads through `length()` and `charAt`, so this base
	// version works for any subclass.
	buf.append(this);
    }
    
    public void appendTo(StringBuffer buf, int end)
    {
    	// An `end` past the segment length appends the whole segment instead of failing. For
    	// example, length 5 with end 8 appends all 5 characters.
    	if(end > length())
    	{
    		buf.append(this);
    	}
    	else
    	{
    		buf.append(this,0,end);
    	}
	
    }

    public void appendTo(StringBuilder buf)
    {
	buf.append(this);
    }

    public void appendTo(NormalizedStringBuffer buf)
    {
	buf.append(this);
    }

    public abstract void writeTo(Writer writer) throws IOException;

    public abstract int offset();

    /**
     * A null name matches only another null name. Bits at 0x10000 and above do not take part in
     * the comparison.
     */
    public final boolean compatible(Segment other)
    {
	return other != null &&
	    ((field == null && other.field == null) || 
	     (field != null && field.equals(other.field))) &&
	    (flags & 0xffff) == (other.flags & 0xffff);
    }

    /**
     * Returns true if any bit of `f` is set, not only when all of them are.
     */
    public final boolean test(int f)
    {
	return (flags & f) != 0;
    }

    public String toString()
    {
	StringBuilder buffer = new StringBuilder();
	buffer.append(getName());
	buffer.append(": [");
	buffer.append(Flags.toString(flags));
	buffer.append("] \"");
	// Appends the segment's own characters through its `CharSequence` view.
	buffer.append(this);
	buffer.append("\"");
	return buffer.toString();
    }

    public static final Segment newSegment(String name, int flags)
    {
	return new NullSegment(name, flags);
    }

    public static final Segment newSegment(String name, char[] text,
	    int begin, int length, int flags)
    {
	return new CharArraySegment(name, text, begin, length, flags);
    }

    public static final Segment newSegment(String name, CharSequence text,
	    int begin, int length, int flags)
    {
	return new CharSequenceSegment(name, text, begin, length, flags);
    }

    /**
     * `text` must be non-null here because `text.length()` is called. The range factories instead
     * accept null and yield an empty segment.
     */
    public static final Segment newSegment(String name, String text, int flags)
    {
	return newSegment(name, (CharSequence) text, 0, text.length(), flags);
    }
    
    public static final Segment newSegment(String name, CharSequence text,
	     Decimal numeric, int flags)
    {
        Segment segment = newSegment(name, text, 0 , text.length(), flags );
        // The numeric value is attached after construction. The factory can reach this private
        // field because it is declared in the same class.
        segment.numericValue = numeric;
        return segment;
    }

    public static final Segment newSegment(String name, CharSequence text,
	    int begin, int length, Decimal numeric, int flags )
    {
        Segment segment = newSegment(name, text, begin, length, flags );
        segment.numericValue = numeric;
        return segment;
    }

    /**
     * Has length 0; `charAt` therefore throws for every index.
     */
    private static final class NullSegment extends Segment
    {
	private NullSegment(String name, int flags)
	{
	    super(name, flags);
	}

	public String getText()
	{
	    return "";
	}
	
	public boolean hasText()
	{
	    return false;
	}

	public void appendTo(Appendable buf)
	{
	}

	public void writeTo(Writer writer)
	{
	}

	public char charAt(int i)
	{
	    throw new IndexOutOfBoundsException();
	}

	public CharSequence subSequence(int start, int end)
	{
	    return "";
	}

	public int length()
	{
	    return 0;
	}

	public int offset()
	{
	    return 0;
	}
    }

    private static final class CharSequenceSegment extends Segment
    {
	/**
	 * `hasText` compares against this marker by identity to recognise segments that were built
	 * from null text.
	 */
	private static final String NULL = "";

	private final CharSequence sequence;

	private final int begin;

	private final int length;

	private CharSequenceSegment(String name, CharSequence text, int begin,
		int length, int flags)
	{
	    super(name, flags);
	    if (text == null)
	    {
		this.sequence = NULL;
		this.begin = 0;
		this.length = 0;
	    }
	    else
	    {
		this.sequence = text;
		this.begin = begin;
		this.length = length;
	    }
	}
	
	public boolean hasText()
	{
	    boolean bHasText = true;
	    if( length() <= 0 || sequence == null || sequence == NULL )
	    {
		bHasText = false;
	    }
	    return bHasText;
	}

	public void appendTo(Appendable buf) throws IOException
	{
	    if (sequence != null && length > 0)
	    {
		// The range is checked against the sequence's current length on every call, because the
		// sequence may be a growing buffer such as the one `SegmentSorter` passes in.
		int last = begin + length;
		if (last > sequence.length())
		{
		    throw new IndexOutOfBoundsException();
		}
		buf.append(sequence, begin, last);
	    }
	}

	public void appendTo(StringBuffer buf)
	{
	    if (sequence != null && length > 0)
	    {
		int last = begin + length;
		if (last > sequence.length())
		{
		    throw new IndexOutOfBoundsException();
		}
		buf.append(sequence, begin, last);
	    }
	}
	
	public void appendTo(StringBuilder buf)
	{
	    if (sequence != null && length > 0)
	    {
		int last = begin + length;
		if (last > sequence.length())
		{
		    throw new IndexOutOfBoundsException();
		}
		buf.append(sequence, begin, last);
	    }
	}

	public void writeTo(Writer writer) throws IOException
	{
	    if (sequence != null && length > 0)
	    {
		int last = begin + length;
		if (last > sequence.length())
		{
		    throw new IndexOutOfBoundsException();
		}
		for (int i = begin; i < last; i++)
		{
		    writer.write(sequence.charAt(i));
		}
	    }
	}

	public char charAt(int i)
	{
	    // `i` is relative to `begin`; only the underlying sequence's own bounds are enforced.
	    return sequence.charAt(begin + i);
	}

	public CharSequence subSequence(int start, int end)
	{
	    // `start` and `end` are relative to `begin`.
	    return sequence.subSequence(begin + start, begin + end);
	}

	public int length()
	{
	    return length;
	}

	public int offset()
	{
	    return begin;
	}
    }

    private static final class CharArraySegment extends Segment
    {
	private static final char[] NULL = new char[0];

	private final char[] text;

	private final int begin;

	private final int length;

	private CharArraySegment(String name, char[] text, int begin, int length, 
		int flags)
	{
	    super(name, flags);
	    if (text == null)
	    {
		this.text = NULL;
		this.begin = 0;
		this.length = 0;
	    }
	    else
	    {
		this.text = text;
		this.begin = begin;
		this.length = length;
	    }
	}

	public String getText()
	{
	    if (text == null)
	    {
		return "";
	    }
	    return new String(text, begin, length);
	}
	
	public boolean hasText()
	{
	    boolean bHasText = true;
	    if( length() <= 0 || text == null || text == NULL )
	    {
		bHasText = false;
	    }
	    return bHasText;
	}

	public void appendTo(Appendable buf) throws IOException
	{
	    buf.append(this);
	}

	public void appendTo(StringBuffer buf)
	{
	    if (text != null && length > 0)
	    {
		// `StringBuffer.append(char[], int, int)` takes a count, while the `CharSequence` overload
		// used in the other view takes an end index.
		buf.append(text, begin, length);
	    }
	}

	public void appendTo(StringBuilder buf)
	{
	    if (text != null && length > 0)
	    {
		buf.append(text, begin, length);
	    }
	}

	public void appendTo(NormalizedStringBuffer buf)
	{
	    if (text != null && length > 0)
	    {
		buf.append(text, begin, length);
	    }
	}

	public void writeTo(Writer writer) throws IOException
	{
	    if (text != null && length > 0)
	    {
		writer.write(text, begin, length);
	    }
	}

	public char charAt(int i)
	{
	    return text[begin + i];
	}

	public CharSequence subSequence(int start, int end)
	{
	    // `String(char[], offset, count)` needs a count. For example, begin 10, start 2 and end 5
	    // copy characters 12 through 14.
	    return new String(text, begin + start, end - start);
	}

	public int length()
	{
	    return length;
	}

	public int offset()
	{
	    return begin;
	}
    }
}

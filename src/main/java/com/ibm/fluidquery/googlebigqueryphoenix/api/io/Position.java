package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

/**
 * Tracking info: stride, offset, message, detail and index.
 *
 *
 * @version $Revision$
 */
public class Position
{

	/**
	 * Stride and offset are fixed at construction. The message, detail and index are mutable.
	 */
	static String footprint = "$Revision$";
	private final int stride;
	private final int offset;
	private String message;
	private String detail;
	private int index;

	/**
	 * Constructs a position
	 *
	 * @param stride size of a chunk
	 * @param offset
	 */
	public Position(int stride, int offset)
	{
		this.stride = stride;
		this.offset = offset;
	}

	/**
	 * Builds a nested position
	 *
	 * @param i an index
	 * @param p a parent position
	 */
	public Position(int i, Position p)
	{
		this.stride = 0;
		// For example, a parent with stride 10 and offset 5 at index 3 gives offset 35. A nested
		// position has stride 0, so nesting it again adds only the parent offset.
		this.offset = p.stride * i + p.offset;
		// The message, detail and index are copied from the parent. Later changes to the parent do
		// not affect the child.
		this.message = p.message;
		this.detail = p.detail;
		this.index = p.index;
	}

	/**
	 * Returns the chunk size
	 *
	 * @return size
	 */
	public int getStride()
	{
		return stride;
	}

	/**
	 * Returns the chunk offset
	 *
	 * @return the offset
	 */
	public int getOffset()
	{
		return offset;
	}

	/**
	 * Sets the message
	 *
	 * @param message the message to set
	 */
	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * Returns the message
	 *
	 * @return the message
	 */
	public String getMessage()
	{
		return this.message;
	}

	/**
	 * Sets the detail
	 *
	 * @param detail the detail to set
	 */
	public void setDetail(String detail)
	{
		this.detail = detail;
	}

	/**
	 * Returns the detail
	 *
	 * @return the detail
	 */
	public String getDetail()
	{
		return this.detail;
	}

	/**
	 * Sets the index, if any
	 *
	 * @param index the index to set
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * Returns the index, if any
	 *
	 * @return index
	 */
	public int getIndex()
	{
		return index;
	}
}

/*
 * Record of one document that failed checking. It holds the number used in the report, a reason,
 * an optional Document and TermPositions, and the deleted flag. report reads the fields directly.
 * The Document-based constructors serve validation failures, and the exception constructor serves
 * read failures.
 */
package com.ibm.es.nuvo.checkindex;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.TermPositions;

public class CheckIndexItem
{
	protected Document doc = null;
	protected int sequence = 0;
	protected String reason = null;
	protected TermPositions termPosition = null;
	protected boolean deleted = false;
	
	public CheckIndexItem(Document doc, int sequence, String reason, boolean deleted)
	{
		this.doc = doc;
		this.sequence = sequence;
		this.reason = reason;
		this.deleted = deleted;
	}

	/**
	 * doc stays null here, so report prints no id details. The reason falls back to "threw
	 * exception" when there is no message.
	 */
	public CheckIndexItem(int sequence, Exception e, boolean deleted)
	{
		this.sequence = sequence;
		if (e != null && e.getLocalizedMessage() != null)
			this.reason = e.getLocalizedMessage();
		else
			this.reason = "threw exception";

		this.deleted = deleted;
	}

	public CheckIndexItem(Document doc, int sequence, String reason, TermPositions termPosition, boolean deleted)
	{
		this.doc = doc;
		this.sequence = sequence;
		this.reason = reason;
		this.termPosition = termPosition;
		this.deleted = deleted;
	}

	/**
	 * Returns the first `_plain_summary` value, or null when there is no document or no such
	 * value.
	 */
	public String getSummary()
	{
		if (doc != null)
		{
			String[] summary = doc.getValues("_plain_summary");
			if (summary != null && summary.length > 0)
				return summary[0];
		}
		return null;
	}
}

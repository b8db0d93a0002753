/*
 * Parser stage that caps the segment text passed on for each document at a set character limit.
 * startDocument resets the remaining budget, and addSegment passes whole segments while they fit
 * and cuts the first one that overflows. The call after that throws. XML tag info is tracked
 * against a text-buffer object, and the count of characters it has used sets the budget.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

public class LargeTextTruncater extends ParserStage {
	/**
	 * Copyright notice.
	 **/
	private static final String copyright = "Confidential Source Materials \u00a9 Copyright Example Corp.";

	private final long limit;
	private String uri = null;

	private long remain;

	private XMLTextBuffers xmlTextBuffers;

	/**
	 * 
	 * @param handler
	 * @param maxTextSize
	 */
	public LargeTextTruncater(ParserHandler handler, Integer maxTextSize) {
		super(handler);
		// The Integer is unboxed here, so a null maxTextSize throws NullPointerException.
		this.limit = maxTextSize.intValue();
	}

	@Override
	public void startDocument(String u, Metadata meta) throws ParserException {
		super.startDocument(u, meta);
		this.uri = u;
		this.remain = this.limit;
	}

	@Override
	public void addSegment(Segment segment) throws ParserException {
		// A remain of -1 marks that the limit was hit. For example, with limit 10, segments of 6
		// and 7 chars pass all 6, then 4 chars of the second; the next segment resets remain to
		// the limit and throws TextTruncatedException. A null segment is ignored while budget
		// remains.
		if (remain >= 0) {
			if (segment != null) {
				int l = segment.length();
				if (remain >= l) {
					this.remain -= l;
					super.addSegment(segment);
				} else {
					super.addSegment(Segment.newSegment(segment.getName(), segment, 0, (int) remain, segment
							.getFlags()));
					this.remain = -1;
				}
			}
			return;
		}

		this.remain = this.limit;
		throw new TextTruncatedException(InyoUtil.base64ToString(uri, "UTF-8"), this.limit);
	}

	@Override
	public void addXMLTagInfo(XMLTagInfo xti) throws ParserException {
		XMLTextBuffers xtb = xti.getTextBuffers();
		if (xtb != null) {
			// A buffers object not seen before is only recorded and not passed on; when the same
			// object arrives again, the tag info is forwarded.
			if (xtb != this.xmlTextBuffers) {
				xmlTextBuffers = xtb;
			} else {
				super.addXMLTagInfo(xti);
			}
		} else {
			// Tag info without buffers recomputes the budget from the characters used in the last
			// recorded buffers, so an earlier call must have supplied them. Negative results are
			// clamped to -1 and handed back to those buffers.
			remain = this.limit - this.xmlTextBuffers.getNumberOfCharsUsed();
			if (remain < 0) {
				remain = -1;
			}
			this.xmlTextBuffers.setTruncaterRemainingChars(remain);
			super.addXMLTagInfo(xti);
		}

	}

	@Override
	public void endDocument() throws ParserException {
		super.endDocument();
		this.uri = null;
		this.remain = this.limit;
	}
}

package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.entity.ContentType;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.message.BasicHeader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Base64Codec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.NumberUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Translate a RFC2397 data URI to a request entity. The incoming string will be seen as:
 *     data:[<mime>[;base64],]<data>
 * If the mime type was not specified, it will be taken from the format or guessed from the
 * first byte of the decoded content.
 */
public class DataUriEntity extends ResourceEntity
{
	private final byte[] data;

	/** @param buildURI the full data URI including the "data:" scheme */
	DataUriEntity(RequestContext context, String buildURI, ResultFormat format)
	{
		// The first comma ends the header. Any later commas belong to the data.
		int comma = buildURI.indexOf(',');
		if (comma == -1) {
			throw new IllegalArgumentException("\"data:\" URI Decoder: Missing comma to begin content");
		}

		/* Skip the "data:" scheme and any slashes after it */
		int mimeBegin = 5;
		while(mimeBegin < comma && buildURI.charAt(mimeBegin) == '/')
		{
			mimeBegin++;
		}

		String mime = buildURI.substring(mimeBegin, comma);
		boolean base64 = mime.endsWith(";base64");
		if(base64)
		{
			// 7 is the length of ";base64".
			mime = mime.substring(0, mime.length() - 7);
		}

		if(base64)
		{
			// Base64 data is decoded from just after the comma to the end of the string.
			data = Base64Codec.decode(buildURI, comma + 1, buildURI.length() - comma - 1);
		}
		else
		{
			data = decodePercent(buildURI, comma + 1);
		}

		if(mime.isEmpty())
		{
			if(format.getMimeType() == null)
			{
				// With empty data, 0 is passed instead of a first byte. It matches no case, so the
				// type falls back to plain text.
				mime = guessContentType(data.length == 0 ? 0 : data[0]).toString();
			}
			else
			{
				mime = format.getMimeType();
			}
		}

		contentType = new BasicHeader("Content-Type", mime);
	}

	/** Guess content type based on the first content byte */
	private ContentType guessContentType(byte firstByte)
	{
		switch(firstByte)
		{
			case '{':	/* JSON - object */
			case '[':	/* JSON - array */
			case 'n':	/* JSON - null */
			case 't':	/* JSON - true */
			case 'f':	/* JSON - false */
			case '"':	/* JSON - string */
			case '-':	/* JSON - number */
			case '0': case '1': case '2': case '3': case '4':
			case '5': case '6': case '7': case '8': case '9':
				return ContentType.APPLICATION_JSON;

			case '<':	/* XML */
				return TextUtils.XML_UTF8;

			default:
				break;
		}

		return TextUtils.TEXT_PLAIN_UTF8;
	}

	@Override public long getContentLength()
	{
		/* Trivial, since the data is already in memory */
		return data.length;
	}

	@Override protected InputStream openStream() throws IOException
	{
		return new ByteArrayInputStream(data);
	}

	@Override
	public void writeTo(OutputStream stream) throws IOException
	{
		/* The data is already in memory; write what the content stream has not consumed yet */
		int remaining = getContent().available();
		stream.write(data, data.length - remaining, remaining);
	}

	static byte[] decodePercent(String buildURI, int offset)
	{
		int length = buildURI.length();
		ByteBuilder output = new ByteBuilder(length);

		while(offset < length)
		{
			char ch = buildURI.charAt(offset);
			switch(ch)
			{
				/* A plus stands for a space */
				case '+':
				{
					output.appendByte((byte) ' ');
					offset++;
					break;
				}
				/* Begin a percent-encoded escape character */
				case '%':
				{
					// An escape needs '%' plus two hex digits. Example: "%4" at the end of the
					// string throws.
					if(offset + 3 > length)
					{
						throw new IllegalArgumentException("\"data:\" URI Decoder: Incomplete ending percent-escape value");
					}
					/* Parse a single encoded octet */
					int value = NumberUtils.parseIntRange(16, buildURI, offset + 1, 2);
					if(value < 0)
					{
						throw new IllegalArgumentException("\"data:\" URI Decoder: Illegal hex characters in percent-escape");
					}
					output.appendByte((byte) value);
					offset+= 3;
					break;
				}
				/* Not an escape, just copy this character */
				default:
				{
					// Other characters are copied as characters, not as encoded bytes.
					output.appendChar(ch);
					offset++;
					break;
				}
			}
		}

		return output.toByteArray();
	}
}

package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the top-level fields of a query results response (getQueryResults or jobs.query) from a
 * stream and stops where the "rows" array begins, so the rows can then be read one by one from
 * the same stream. The fields before it (schema, jobReference, totalRows, pageToken,
 * numDmlAffectedRows, jobComplete) are handed to the response object.
 */
public class GoogleBigQueryContext
{
	private int line = 1;
	private int column = 0;
	private int count = 0;

	/**
	 * Positions the reader just after the '[' of the "rows" array.
	 *
	 * @param response receives the fields read on the way
	 * @param reader the response body
	 * @param statusOnly true for a statement without result rows, whose response is read to its
	 *        end
	 * @return line, column, character count and the character stopped at ('[', or '}' when the
	 *         response has no rows); null when the job is not complete yet or the body ends early
	 */
	public int[] skipToBracket(GoogleBigQueryResponse response, Reader reader, boolean statusOnly)
			throws IOException
	{
		boolean complete = true;
		int c = skipSpace(reader);
		if (c != '{')
			return null;
		while (true)
		{
			c = skipSpace(reader);
			if (c == '}')
				break;
			if (c == ',')
				c = skipSpace(reader);
			if (c != '"')
				return null;
			String key = readString(reader);
			if (skipSpace(reader) != ':')
				return null;
			c = skipSpace(reader);
			if (c < 0)
				return null;
			if ("rows".equals(key) && c == '[' && !statusOnly)
				return new int[] { line, column, count, c };
			String value = readValue(reader, c);
			if (value == null)
				return null;
			switch (key)
			{
				case "schema":
					response.setSchema(parse(value).path("fields").toString());
					break;
				case "jobReference":
					response.setJobId(parse(value).path("jobId").asText());
					break;
				case "totalRows":
					response.setTotalRows(Long.parseLong(unquote(value)));
					break;
				case "pageToken":
					response.setPageToken(unquote(value));
					break;
				case "numDmlAffectedRows":
					response.setAffectedRows(Long.parseLong(unquote(value)));
					break;
				case "jobComplete":
					complete = "true".equals(value);
					break;
				default:
					break;
			}
		}
		return complete ? new int[] { line, column, count, '}' } : null;
	}

	private static JsonNode parse(String json) throws IOException
	{
		return TextUtils.JSON_MAPPER.readTree(json);
	}

	private static String unquote(String value)
	{
		return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
	}

	private int read(Reader reader) throws IOException
	{
		int c = reader.read();
		if (c >= 0)
		{
			count++;
			if (c == '\n')
			{
				line++;
				column = 0;
			}
			else
			{
				column++;
			}
		}
		return c;
	}

	private int skipSpace(Reader reader) throws IOException
	{
		int c;
		do
		{
			c = read(reader);
		}
		while (c == ' ' || c == '\t' || c == '\r' || c == '\n');
		return c;
	}

	/**
	 * The rest of a string whose opening quote was read, escapes kept as written.
	 */
	private String readString(Reader reader) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (int c = read(reader); c >= 0; c = read(reader))
		{
			if (c == '"')
				return sb.toString();
			if (c == '\\')
			{
				sb.append((char) c);
				c = read(reader);
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * The text of the value starting with c, which was read already; objects and arrays are
	 * taken whole, strings with their quotes.
	 */
	private String readValue(Reader reader, int c) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		if (c == '"')
			return sb.append('"').append(readString(reader)).append('"').toString();
		if (c == '{' || c == '[')
		{
			int depth = 0;
			while (c >= 0)
			{
				sb.append((char) c);
				if (c == '"')
					sb.append(readString(reader)).append('"');
				else if (c == '{' || c == '[')
					depth++;
				else if ((c == '}' || c == ']') && --depth == 0)
					return sb.toString();
				c = read(reader);
			}
			return null;
		}
		// A number or a literal: it ends before the next separator, which is pushed back.
		reader.mark(1);
		while (c >= 0 && c != ',' && c != '}' && c != ' ' && c != '\n' && c != '\r' && c != '\t')
		{
			sb.append((char) c);
			reader.mark(1);
			c = reader.read();
			if (c >= 0)
			{
				count++;
				column++;
			}
		}
		if (c >= 0)
		{
			reader.reset();
			count--;
			column--;
		}
		return sb.toString();
	}
}

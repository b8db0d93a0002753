/*
 * Turns a column value into JSON text by walking the column's complex-field metadata alongside the
 * data. convert handles a top-level null and hands one shared StringBuilder to dispatch. dispatch
 * chooses list, udt or simple from the metadata, and list and udt call back into dispatch for
 * every element, so nesting can go to any depth. In this data, list elements and struct fields are
 * each wrapped in a UdtData, and only the value of its first entry is used. simple converts
 * scalars through the matching SqlType converter and formats them.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ListValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.UdtData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaItem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ByteCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.CharacterParser;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.Converter;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Map;

public class GoogleBigQueryPrettyJsonifier implements Converter
{
	/**
	 * The class has no state besides this field, so one shared instance serves every call.
	 */
	final static GoogleBigQueryPrettyJsonifier INSTANCE = new GoogleBigQueryPrettyJsonifier();
	
	/**
	 * scale and mode are not used. A Java null or a SqlType.Null value gives the bare JSON literal
	 * null.
	 */
	public String convert(RequestContext context, ColumnMetadata meta, DataValue value, long scale, int mode)
	{
		if (value == null || value.getType() == SqlType.Null)
			return "null";
		StringBuilder sb = new StringBuilder();
		dispatch(context, sb, meta.getComplexField(), value, meta);
		return sb.toString();
	}
	
	/**
	 * Every element is formatted with the member at index 0, which is the single element type of
	 * the list. Elements are separated by commas, so three elements give [a,b,c] and an empty list
	 * gives [].
	 */
	@SuppressWarnings("unchecked")
	private void list(RequestContext context, StringBuilder sb, ComplexField meta, DataValue value, ColumnMetadata cm)
	{
		sb.append('[');
		ListValue listValue = (ListValue) value;
		MetaItem member = meta.getMemberAt(0);
		for (int i = 0; i < listValue.size(); i++)
		{
			if (i > 0)
				sb.append(',');
			Map.Entry<String, DataValue> entry = ((UdtData) listValue.get(i)).iterator().next();
			dispatch(context, sb, member, entry.getValue(), cm);
		}
		sb.append(']');
	}

	/**
	 * Fields are matched to members by position, so field i is written with member i's name and
	 * type. The loop runs over the number of fields in the data, which means the metadata needs at
	 * least that many members.
	 */
	@SuppressWarnings("unchecked")
	private void udt(RequestContext context, StringBuilder sb, ComplexField meta, DataValue value, ColumnMetadata cm)
	{
		sb.append('{');
		Map.Entry<String, DataValue> entry = ((UdtData) value).iterator().next();
		ListValue listValue = (ListValue) entry.getValue();
		for (int i = 0; i < listValue.size(); i++)
		{
			if (i > 0)
				sb.append(',');
			MetaItem member = meta.getMemberAt(i);
			sb.append('"').append(member.getName()).append("\":");
			entry = ((UdtData) listValue.get(i)).iterator().next();
			dispatch(context, sb, member, entry.getValue(), cm);
		}
		sb.append('}');
	}

	/**
	 * The null check is repeated here because a nested element can be null even when the top-level
	 * value is not. Any aggregate kind other than LIST is treated as a struct.
	 */
	private void dispatch(RequestContext context, StringBuilder sb, MetaItem meta, DataValue value, ColumnMetadata cm)
	{
		if (value == null || value.getType() == SqlType.Null)
			sb.append("null");
		else if (meta.isAggregate())
		{
			ComplexField fld = (ComplexField) meta;
			if (fld.getKind() == ComplexKind.LIST)
				list(context, sb, fld, value, cm);
			else
				udt(context, sb, fld, value, cm);
		}
		else
			simple(context, sb, (AbstractField) meta, value, cm);
	}
	
	/**
	 * The case is chosen by getSqlWidth. Each branch converts with the column metadata cm and
	 * appends a JSON token to sb.
	 */
	private void simple(RequestContext context, StringBuilder sb, AbstractField fld, DataValue value, ColumnMetadata cm)
	{
		switch (fld.getSqlWidth())
		{
		case 25:
		{
			long num = (long) SqlType.BigInt.getConverter().convertValue(context, cm, value, 0, 0);
			sb.append(num);
			break;
		}
		case Types.DECIMAL:
		{
			// Trailing zeros are removed and the number is printed without exponent notation, so
			// 12.500 gives 12.5.
			BigDecimal bd = (BigDecimal) SqlType.Decimal.getConverter().convertValue(context, cm, value, -1, -1);
			sb.append(bd.stripTrailingZeros().toPlainString());
			break;
		}
		case Types.DOUBLE:
		{
			double dbl = (double) SqlType.Double.getConverter().convertValue(context, cm, value, 0, 0);
			// valueOf goes through Double.toString, so 2.0 gives 2 once trailing zeros are
			// stripped, and 1.0E10 gives 10000000000.
			BigDecimal db = BigDecimal.valueOf(dbl);
			sb.append(db.stripTrailingZeros().toPlainString());
			break;
		}
		case Types.BOOLEAN:
		{
			boolean bol = (boolean) SqlType.Boolean.getConverter().convertValue(context, cm, value, 0, 0);
			sb.append(bol);
			break;
		}
		// For these two widths the value writes its own JSON form, without going through a
		// converter.
		case 61:
		case 91:
			value.appendJson(sb, false);
			break;
		case Types.VARCHAR:
		{
			// The converter gets the field's own precision and scale, and the result is escaped as
			// a JSON string.
			String str = (String) SqlType.VarChar.getConverter().convertValue(context, cm, value, fld.getPrecision(), fld.getScale());
			serializeVarChar(sb, str);
			break;
		}
		case Types.TIMESTAMP:
		{
			// The value is converted with a scale of 6 and then quoted.
			TimestampValue ts = (TimestampValue) SqlType.Timestamp.getConverter().convertValue(context, cm, value, -1, 6);
			sb.append('"').append(ts.toFormattedString()).append('"');
			break;
		}
		case Types.TIME:
		{
			TimeValue tv = (TimeValue) SqlType.Time.getConverter().convertValue(context, cm, value, -1, 6);
			sb.append('"').append(tv.toString()).append('"');
			break;
		}
		default:
			// Any width not handled above raises error 10603, which reports the width and the
			// field path.
			throw PhoenixError.createErrorByCodeWithArgs(10603, fld.getSqlWidth(), fld.getPath());
		}
	}
	
	private static void serializeVarChar(StringBuilder sb, String value)
	{
		sb.append('"');
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '"':
			case '\\':
				sb.append('\\').append(c);
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				if ((c < ' ' || c >= 127) && !CharacterParser.isXmlChar(c))
					sb.append("\\u")
							.append(ByteCodec.UPPER_HEX_DIGITS[((int) c >> 12) & 0xF])
							.append(ByteCodec.UPPER_HEX_DIGITS[((int) c >> 8) & 0xF])
							.append(ByteCodec.UPPER_HEX_DIGITS[((int) c >> 4) & 0xF])
							.append(ByteCodec.UPPER_HEX_DIGITS[(int) c & 0xF]);
				else
					sb.append(c);
				break;
			}
		}
		sb.append('"');
	}

	/**
	 * This is the Converter entry point and returns the same String that convert produces.
	 */
	@Override
	public Object convertValue(RequestContext context, ColumnMetadata meta, DataValue value, long scale, int mode)
	{
		return convert(context, meta, value, scale, mode);
	}
}

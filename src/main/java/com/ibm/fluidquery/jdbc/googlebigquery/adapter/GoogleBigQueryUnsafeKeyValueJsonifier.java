/*
 * Turns a DataValue into key=value text. A list prints as [..] with ", " between items, a
 * structured (UDT) value prints as {..}, and a scalar prints as name=value. dispatch picks the
 * shape by type and recurses through list and udt, passing true so that nested lists and
 * structures print their own name= prefix; the top-level call passes false. For example, a
 * top-level UDT with fields a (BigInt 1) and b (VarChar x) gives "{a=1, b=x}".
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ListValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.UdtData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.VarCharData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.Converter;

import java.math.BigDecimal;
import java.util.Map;

/** Convert values to a key value string
  * The result is a STRING that isn't really a Json but extremely close
  */
class GoogleBigQueryUnsafeKeyValueJsonifier implements Converter {

	@Override
	public Object convertValue(RequestContext rx, ColumnMetadata col, DataValue val, long row, int cidx) {
        return convert(rx, col, val, row, cidx);
	}
	
    public String convert(RequestContext rx, ColumnMetadata col, DataValue val, long row, int cidx) {
        if (val == null || val.getType() == SqlType.Null)
        {
            // A null value or SQL null gives the bare text null with no name, both at the top
            // level and, through dispatch, inside lists and structures.
            return "null";
        }
        StringBuilder str = new StringBuilder();
        dispatch(str, val, false);
        return str.toString();
    }
	
    /** Simple key value json
	  * @param buffer where the string will be added
	  * @param element what will be printed
	  * @param inAList true inside a list or structure, where the name of a list or structure is printed too
	  */
	private void dispatch(StringBuilder buffer, final DataValue element, boolean inAList) {
		if (element == null || element.getType() == SqlType.Null) {
			buffer.append("null");
			return;
		}
	    switch (element.getType())
	    {
	        case List:
	        {
	        	list(buffer, element, inAList);
	            return;
	        }
	        case UDT:
	        {
	        	udt(buffer, element, inAList);
	            return;
	        }
	        default:
	        {
	            simple(buffer, element);
	            return;
	        }
	    }
	}

	private void list(StringBuilder buffer, final DataValue element, boolean inAList) {
		// The name prints only when the list is nested and the name is non-empty. An empty list
		// prints as [].
		if (inAList && !element.getName().isEmpty())
		{
			buffer.append(element.getName()).append('=');
		}
	    ListValue lv = (ListValue) element;
	    buffer.append('[');
	    for (int i = 0; i < lv.size(); ++i)
	    {
	    	if (i > 0) {
	    		buffer.append(", ");
	    	}
	    	dispatch(buffer, lv.get(i), true);
	    }
	    buffer.append(']');
	}

	private void udt(StringBuilder buffer, final DataValue element, boolean inAList) {
	    if (inAList && !element.getName().isEmpty())
		{
			buffer.append(element.getName()).append('=');
		}
	    UdtData lv = (UdtData) element;
	    buffer.append('{');
	    int col = 0;
	    for (Map.Entry<String, DataValue> templateColumn : lv)
	    {
	    	// The separator goes before every entry except the first.
	    	if (col++ == 0) {
	    	} else {
	    		buffer.append(", ");
	    	}
	    	dispatch(buffer, templateColumn.getValue(), true);
	    }
	    buffer.append('}');
	}

	private void simple(StringBuilder buffer, final DataValue val) {
		// Scalars always print name=, even at the top level, so a BigInt named n holding 5 gives
		// n=5.
		buffer.append(val.getName()).append('=');
	    switch (val.getType())
	    {
	        case BigInt:
	        {
	        	buffer.append(((ValueColumn<Long>)val).getValue());
	            break;
	        }
	        case Boolean:
	        {
	        	buffer.append(((ValueColumn<Boolean>)val).getValue());
	            break;
	        }
	        case Decimal:
	        {
	        	// stripTrailingZeros followed by toPlainString drops trailing zero digits and
	        	// avoids exponent form: 1.500 gives 1.5 and 100.00 gives 100.
	        	buffer.append(((ValueColumn<BigDecimal>)val).getValue().stripTrailingZeros().toPlainString());
	            break;
	        }
	        case Double:
	        {
	        	// The double goes through BigDecimal.valueOf, so 100.0 gives 100 and 1.0E10 gives
	        	// 10000000000 rather than the usual double text.
	        	buffer.append(BigDecimal.valueOf(((ValueColumn<Double>)val).getValue()).stripTrailingZeros().toPlainString());
	            break;
	        }
	        case Time:
	        {
	        	buffer.append(((ValueColumn<TimeValue>)val).getValue().toString());
	            break;
	        }
	        case Timestamp:
	        {
	        	buffer.append(((ValueColumn<TimestampValue>)val).getValue().toText());
	            break;
	        }
	        case Date:
	        case VarBinary:
	        {
	        	// Date and VarBinary values use their own appendJson output after the name=.
	        	val.appendJson(buffer, false);
	            break;
	        }
	        case VarChar:
	        {
	        	appendString(buffer, (VarCharData) val);
	            break;
	        }
	        default:
	            // Any type without a case here, such as a type not listed above, fails with error
	            // 10603, which carries the type and the value's name.
	            throw PhoenixError.createErrorByCodeWithArgs(10603, new Object[]{val.getType().toString(), val.getName()});
	    }
	}

	/** Classes that extends this one can override this method */
	protected void appendString(StringBuilder buffer, VarCharData data) {
		// The text is appended exactly as getString returns it, with no quotes added.
		buffer.append(data.getString());
	  
	}

	/**
	 * The class has no fields, so this one shared instance carries no state from call to call.
	 */
	static final GoogleBigQueryUnsafeKeyValueJsonifier INSTANCE = new GoogleBigQueryUnsafeKeyValueJsonifier();
}

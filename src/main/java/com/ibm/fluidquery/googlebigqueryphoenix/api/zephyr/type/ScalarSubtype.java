/*
 * Moves binary column values between Base64 text and BinaryData. Literals take a form that depends
 * on the column's protocol mode: hex inside X'...' for OData 2, Base64 inside binary'...' for
 * OData 4, and bare Base64 otherwise. The typed methods do the work. The Object-typed overrides
 * cast to BinaryData, TypedColumn and RequestContext and dispatch to them, and BINARY is the
 * shared instance.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Base64Codec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ByteCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.CharSequenceUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;

public class ScalarSubtype extends BaseType
{
  public static final ScalarSubtype BINARY = new ScalarSubtype();

  public BinaryData parse(Object text, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
    // The input must be a CharSequence. The whole char array is decoded from offset 0, and the
    // array the codec returns becomes the value.
    char[] nameChars = CharSequenceUtils.toCharArray((CharSequence) text); 
    
    byte[]bytes = Base64Codec.decode(nameChars, 0, null, 0, nameChars.length);
    
    return ValueFactory.binaryOf(bytes);
  }
  
  public Object toBase64Text(BinaryData data, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
    byte[] bytes = data.getBytes();
    char[] base64chars = Base64Codec.encode(bytes, 0, null, 0, bytes.length);
    return new String(base64chars);
  }
  
  public String formatLiteral(BinaryData data, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
    // Null renders as "null" in every mode, before any bytes are read.
    if (data == null) return "null";
    
    byte[] bytes = data.getBytes();
    if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE)
    {
      // hex digits wrapped in X'...'
      char[] base64chars = new char[2 + bytes.length * 2 + 1];
      int position = 0;
      
      base64chars[position++] = 'X';
      base64chars[position++] = '\'';
      
      // The hex digits fill positions 2 through length minus 2, so they end just before this
      // closing quote.
      base64chars[base64chars.length - 1] = '\'';
      
      ByteCodec.encodeHex(bytes, 0, base64chars, 2, bytes.length);
      
      return new String(base64chars);
    }
    else if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE)
    {
      // padded base64 length plus the binary'...' wrapper
      int totalLength = 7 + (bytes.length + (bytes.length % 3 == 1 ? 2 : 0) + (bytes.length % 3 == 2 ? 1 : 0)) / 3 * 4 + 1;
      char[] base64chars = new char[totalLength];
      
      base64chars[0] = 'b';
      base64chars[1] = 'i';
      base64chars[2] = 'n';
      base64chars[3] = 'a';
      base64chars[4] = 'r';
      base64chars[5] = 'y';
      base64chars[6] = '\'';
      
      base64chars[base64chars.length - 1] = '\'';
      
      // Encoding starts at offset 7, right after the seven-char binary' prefix written above.
      Base64Codec.encode(bytes, 0, base64chars, 7, bytes.length);
      
      return new String(base64chars);
    }
    else
    {
      // Outside both OData modes the plain Base64 text is returned with no wrapper.
      char[] base64chars = Base64Codec.encode(bytes, 0, null, 0, bytes.length);
      return new String(base64chars);
    }
  }

  public String encodeBase64(BinaryData data, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
    // Unlike toBase64Text, this goes through ValueFormatter with a limit of 64 instead of calling
    // Base64Codec directly.
    return ValueFormatter.formatBinaryLimit(data, 64);
  }

  @Override
  public Object formatValue(Object value, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
    BinaryData binaryValue = (BinaryData) value;
    
    return formatLiteral(binaryValue, column, context);
  }

	@Override
	public Object toText(Object value, TypedColumn column, RequestContext context)
			throws PhoenixException
	{
		return this.toBase64Text((BinaryData)value, column, context);
	}
	
	@Override
	public String toText(Object value, Object column, Object context)
	    throws PhoenixException
	{
    // This Object overload returns encodeBase64's output, while the typed toText returns the full
    // Base64Codec encoding.
    return encodeBase64((BinaryData)value, (TypedColumn)column, (RequestContext)context);
	}

	@Override
	public Object toDatabase(Object value, Object column, Object context)
		  throws PhoenixException
	{
	  return formatLiteral((BinaryData)value, (TypedColumn)column, (RequestContext)context);
	}

	@Override
	public Object toObject(Object value, Object column, Object context)
	  throws PhoenixException
	{
	  return toBase64Text((BinaryData)value, (TypedColumn)column, (RequestContext)context);
	}

	@Override
	public Object parse(Object value, Object column, Object context)
		  throws PhoenixException
	{
	  return parse(value, (TypedColumn)column, (RequestContext)context);
	}
}

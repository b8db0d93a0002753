package com.ibm.es.nuvo.tokenizer;

import java.util.EnumSet;

/**
 * Generic interface for dealing with tokens. Subclasses should implement the
 * {@link CharSequence} interface.
 */
abstract public class TToken implements CharSequence {
	
	private static final String copyright = "Example Corp Confidential OCO Source Materials © Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
  /**
   * The type - should be one of the static objects in {@link Type}
   */
  private final Type type;
  
  /**
   * Properties of this token.  (null if empty)
   */
  private EnumSet<Property> props;

  /**
   * Payload (optional)
   */
  protected byte[] payload;

  /**
   * The position of this token in the token stream relative
   * to the previous token.
   */
  protected int positionIncrement;

  
  
  /**
   * A list of properties that can be associated with a token.
   *
   */
  public enum Property {
	  STOPWORD,
	  ALL_UPPER,     // Token was entire upper case
	  HAS_WILDCARD,  // Token has a wild card
	  PURE_SPECIAL   // regular expression token is entirely special characters so is not a real word
  }
  
  
  /**
   * The position of this token in the token stream relative
   * to the previous token.
   * @return The position increment.
   */
  public int getPositionIncrement() {
    return positionIncrement;
  }
  
  /**
   * Sets the position of this token in the token stream relative
   * to the previous token
   * @param increment The position increment
   */
  public void setPositionIncrement( int increment ) {
    this.positionIncrement = increment;
  }

  /**
   * Get the payload for this token. Null if none.
   * @return The payload
   */
  public byte[] getPayload() {
    return payload;
  }

  /**
   * Set the payload for this token.
   * @param newPayload The payload
   */
  public void setPayload( byte[] newPayload ) {
    this.payload = newPayload;
  }
  

  /**
   * The sub-token shares this token's characters and type but not its properties, payload or
   * position increment; start and end are not checked against length() here.
   */
  public CharSequence subSequence(int start, int end) {
	  return new SubToken(this, start, end);
  }
  
  /**
   * Builds the string one char at a time through charAt, so it works for every subclass; a
   * NullToken or HeaderToken yields "" because length() is 0.
   */
  public String toString() {
	  int len = length();
	  StringBuffer buf = new StringBuffer(len);
	  for( int i = 0; i < len; i++ ) {
		  buf.append(charAt(i));
	  }
	  return buf.toString();
  }
 
    
  //=============================================================
  //  Package protected
  //=============================================================
  
  /**
   * Only invoked via factory method.  Subclass must init all variables of this
   * class.
   * @param type
   */
  TToken( Type type ) {
	  this.type = type;
	  this.props = null;
  }

  
  //=============================================================
  //  Public methods
  //=============================================================
  
  /**
   * Retrieve the type of this token.  This will be one of the statically defined types included here
   * or for filters that need a special token type, one that is created.
   * @return The token type for this token.
   */
  public final Type getType() {
	  return type;
  }
  
  /**
   * Retrieves the properties set on this Token.
   *
   * The actual EnumSet will be lazy instantiated when this is called.
   * @return The EnumSet of properties set on this object
   */
  public final EnumSet<Property> getProperties() {
	  // Lazy creation keeps tokens that never get a property from allocating an EnumSet; once
	  // created, the set is returned live, so callers can change it directly.
	  if( props == null ) {
		  // Lazy init
		  props = EnumSet.noneOf(Property.class);
	  }
	  return props;
  }

  /**
   * Sets a property on this token.  Note that the same prop can only be set once.
   * @param prop The prop to set
   */
  public final void addProperty( Property prop ) {
	  // EnumSet.add ignores a property that is already present, so setting it twice leaves one
	  // entry.
	  getProperties().add(prop);
  }
  
  //=============================================================
  //  Factory methods
  //=============================================================
  /**
   * Factory method to create a token on the fly inline for this tokenizer to return.
   * @param sequence The characters the token is taken from
   * @param begin The beginning offset into <code>sequence</code> (inclusive) of the token
   * @param end The ending offset into <code>sequence</code> of the token
   * @return The new token
   */
  public static final TToken newToken( CharSequence sequence, int begin, int end, Type type ) {
	  return new TokenCharSequence(sequence, begin, end, type);
  }
  
  /**
   * Factory method to create a token on the fly inline for this tokenizer to return.
   * @param text The characters the token is taken from
   * @param begin The beginning offset into <code>text</code> (inclusive) of the token
   * @param end The ending offset into <code>text</code> of the token
   * @return The new token
   */
  public static final TToken newToken( char[] text, int begin, int end, Type type ) {
	  return new TokenCharArray(text, begin, end, type);
  }
  
  /**
   * Factory method to create a token on the fly inline for this tokenizer to return.
   * @param text The characters of the whole token
   * @return The new token
   */
  public static final TToken newToken( CharSequence text, Type type ) {
	  // Checked here because text.length() is read before the constructor would reject null.
	  if( text == null ) {
		  throw new NullPointerException();
	  }
	  return new TokenCharSequence(text, 0, text.length(), type);
  }
  
  /**
   * Factory method to create a token that indicates a sentence break.
   * @return The new token
   */
  public static final TToken newSentenceBreak() {
	  // Always returns the same shared instance, so its properties, payload and increment are
	  // shared by every sentence break.
	  return TOKEN_SENTENCE;
  }
  
  /**
   * Factory method to create a token that indicates a whitespace.
   * @return The new token
   */
  public static final TToken newWhitespace() {
	  // Always returns the same shared instance, so anything set on one whitespace token shows on
	  // all of them.
	  return TOKEN_WHITESPACE;
  }
  
  /**
   * Factory method to create a token to put header info into the vector
   * @return The new token
   */
  public static final TToken newHeaderToken( int version, byte[] header ) {
	  return new HeaderToken(version, header);
  }
  
  //=============================================================
  //  Private methods
  //=============================================================

  
  private final static TToken TOKEN_WHITESPACE = new NullToken(Type.WHITESPACE);
  private final static TToken TOKEN_SENTENCE = new NullToken(Type.SENTENCE);
  
  //=============================================================
  //  Private classes
  //=============================================================

  
  /**
   * Token representation that is based on a char array.  This is the implementation that will be
   * used to generate all tokens during tokenization.
   */
  private final static class TokenCharArray extends TToken {
	  private final char[] text;
	  private final int begin;
	  private final int length;
	  
	  /**
	   * end may equal text.length(); a negative begin is not rejected and only fails later in
	   * charAt.
	   */
	  TokenCharArray(char[] text, int begin, int end, Type type) {
		  super(type);
		  if( text == null ) {
			  throw new NullPointerException();
		  }
		  if( text.length < end || end < begin ) {
			  throw new IndexOutOfBoundsException();
		  }
		  this.text = text;
		  this.begin = begin;
		  length = end - begin;
	  }

	  /**
	   * No bounds check against length, so an index past length can read characters outside the
	   * token but still inside the array.
	   */
	  public char charAt(int i) {
		  return text[begin+i];
	  }

	  public int length() {
		  return length;
	  }	  
  }


  /**
   * Token representation that is based on a CharSequence.
   */
  private final static class TokenCharSequence extends TToken {
	  private final CharSequence sequence;
	  private final int begin;
	  private final int length;
	  
	  /**
	   * Same bounds rule as TokenCharArray: end <= sequence.length() and begin <= end.
	   */
	  private TokenCharSequence(CharSequence sequence, int begin, int end, Type type) {
		  super(type);
		  if( sequence == null ) {
			  throw new NullPointerException();
		  }
		  if( sequence.length() < end || end < begin ) {
			  throw new IndexOutOfBoundsException();
		  }
		  this.sequence = sequence;
		  this.begin = begin;
		  this.length = end - begin;
	  }
	  
	  public char charAt(int i) {
		  return sequence.charAt(begin+i);
	  }

	  public int length() {
		  return length;
	  }
  }

  /**
   * A subtoken of an existing TToken.  This is used to allow the
   * subSequence method to return a TToken.
   */
  private final static class SubToken extends TToken {
	  private final TToken token;
	  private final int start;
	  private final int length;
	  
	  /**
	   * No bounds check; a reversed range gives a negative length.
	   */
	  private SubToken(TToken token, int start, int end ) {
		  super(token.type);
		  this.token = token;
		  this.start = start;
		  this.length = end - start;
	  }
	  
	  public int length() {
		  return length;
	  }

	  public char charAt(int i) {
		  return token.charAt(start+i);
	  }
  }
  
  /**
   * Token without any characters. Use for faking the creation of a token.
   */
  private final static class NullToken extends TToken {
	  
	  private NullToken( Type type) {
		  super(type);
	  }
	  public int length() {
		  return 0;
	  }
	  public char charAt(int index) {
		  throw new UnsupportedOperationException();
	  }
  };

  /**
   * Token without characters for dealing with headers.
   *
   */
  private final static class HeaderToken extends TToken {
	  
	  private HeaderToken(int version, byte[] headerbytes) {
		  super(Type.HEADER);
		  // The header version is stored in the position increment field, and the header bytes are
		  // stored as the payload.
		  setPositionIncrement(version);
		  setPayload(headerbytes);
	  }
	  public int length() {
		  return 0;
	  }
	  public char charAt(int index) {
		  throw new IndexOutOfBoundsException("Header doesn't have character string.");
	  }
  };
  
  /**
   * Token types.
   */
  public static class Type {
	  /**
	   * typeStr is the one-letter code used by equals(String) and getTType; type holds the basic
	   * type in the low nibble and attributes in the high nibble.
	   */
	  private Type( String type, int internalType ) {
		  this.typeStr= type;
		  this.type = internalType;
	  }
	  
	  final String typeStr;
	  final int type;
	  
	  private static final int TYPE_HEADER		= 0;
	  private static final int TYPE_LEMMA		= 2;
	  private static final int TYPE_ORIGINAL	= 1;
	  private static final int TYPE_BOTH		= 3;
	  private static final int TYPE_PUNCTUATION	= 4;
	  private static final int TYPE_SENTENCE	= 5;
	  private static final int TYPE_NGRAM		= 6;
	  private static final int TYPE_GENERIC		= 7;
	  
	  // Attributes
	  static final int ATTR_WHITESPACE			= 0x80;
	  static final int ATTR_METADATA			= 0x40;		// Not yet used.
	  static final int ATTR_PAYLOAD				= 0x20;		// Not yet used.
	  
	  static final int MASK_TYPE				= 0x0F;		// Mask for extracting basic type.
	  static final int MASK_ATTR				= 0xF0;		// Mask for extracting attributes
	  static final int MASK_ALL					= 0xFF;		// Mask everything off
	  
	  /**
	   * Only the first letter is compared, and strings of any length other than one never match;
	   * this overloads equals rather than overriding Object.equals.
	   */
	  public boolean equals(String t) {
		  if( t == null || t.length() != 1) {
			  return false;
		  }
		  return typeStr.charAt(0) == t.charAt(0);
	  }
	  
	  public String toString() {
		  return typeStr;
	  }
	  
	  /**
	   * Only the low nibble is used, so WHITESPACE (0x80) maps to HEADER; this throws an Error
	   * rather than an exception because nibble values 8 through 15 are unmapped.
	   */
	  static Type getType(int type) {
		  switch( type&MASK_TYPE ) {
		  case TYPE_HEADER:
			  return HEADER;
		  case TYPE_ORIGINAL:
			  return ORIGINAL;
		  case TYPE_LEMMA:
			  return LEMMA;
		  case TYPE_BOTH:
			  return BOTH;
		  case TYPE_PUNCTUATION:
			  return PUNCTUATION;
		  case TYPE_SENTENCE:
			  return SENTENCE;
		  case TYPE_NGRAM:
			  return NGRAM;
		  case TYPE_GENERIC:
			  return GENERIC;
		  default:
			  throw new IllegalAccessError();
		  }
	  }
	  
	  /**
	   * True when every attribute bit of this type is also in attrs; a type with no attribute bits
	   * returns true for any attrs.
	   */
	  boolean hasAttribute(int attrs) {
		  return (type&attrs&MASK_ATTR) == (type&MASK_ATTR);
	  }

	  public static final Type HEADER		= new Type( "H", TYPE_HEADER     );
	  public static final Type LEMMA       	= new Type( "L", TYPE_LEMMA      );
	  public static final Type ORIGINAL		= new Type( "O", TYPE_ORIGINAL   );
	  public static final Type BOTH        	= new Type( "B", TYPE_BOTH       );
	  public static final Type PUNCTUATION 	= new Type( "P", TYPE_PUNCTUATION);
	  public static final Type SENTENCE    	= new Type( "S", TYPE_SENTENCE   );
	  public static final Type NGRAM		= new Type( "N", TYPE_NGRAM      );
	  public static final Type GENERIC		= new Type( "G", TYPE_GENERIC    );
	  /**
	   * Its basic-type nibble is 0, the same as HEADER; only the 0x80 attribute bit tells them
	   * apart.
	   */
	  public static final Type WHITESPACE	= new Type( "W", ATTR_WHITESPACE  );

	  
	  
	  /**
	   * Empty or unknown codes fall back to BOTH; a null argument throws NullPointerException.
	   */
	  public static Type getTType( String tokenType ) {
		  if( tokenType.length() > 0 ) {
			  char c = tokenType.charAt(0);
			  switch( c ) {
			  case 'H':
				  return HEADER;
			  case 'O':
				  return ORIGINAL;
			  case 'L':
				  return LEMMA;
			  case 'P':
				  return PUNCTUATION;
			  case 'S':
				  return SENTENCE;
			  case 'N':
				  return NGRAM;
			  case 'G':
				  return GENERIC;
			  case 'W':
				  return WHITESPACE;
			  case 'B':
			  default:
				  return BOTH;
			  }
		  }
		  return BOTH;
	  }
  }
  
  
	
}

package com.ibm.es.nuvo.tokenizer;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.normalizer.NormalizedStringBuffer;
import com.ibm.es.nuvo.normalizer.NormalizedStringBufferType2;
import com.ibm.es.nuvo.util.Vint8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.index.Payload;

public class TokenVector extends TokenStream implements Serializable
{
	private static final String copyright = 
        "Example Confidential " +
        "OCO Source Materials " +
        "\u00a9 Copyright Example Corp. 2006, 2012. " +
      "  US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Example Corp." ;
	
	private static final Logger s_logger = Logger.getLogger( TokenVector.class.getName() );

	// The following enumerated values are for backward compatability only.
	// New code should use TokenVectorIterator.Mode.CREATE, INDEXER, or SUMMARY,
	// instead of the corresponding int values.
	public static final int MODE_CREATE = 0;
	public static final int MODE_INDEXER = 1;
	public static final int MODE_SUMMARY = 2;

	public static final int SENTENCE_GAP = 10;

	public static final int FLAG_NO_NORM = 0x01;
	public static final int FLAG_NOT_NORMALIZE = 0x02;

	private static final String EMPTY = "";

	private static final long serialVersionUID = 1L;

	private static class Block
	{
		private byte[] bytes = new byte[BLOCK_SIZE];
		private int length;

		// Return block to raw state
		void reset()
		{
			length = 0;
		}

		// Return number of bytes remaining in block
		int remain()
		{
			return bytes.length - length;
		}

	}

	private static class BlockIterator 
	{
		private Block current;
		private ListIterator<Block> iterator;

		BlockIterator(List<Block> blocks)
		{
			iterator = blocks.listIterator();
		}

		boolean hasMoreBlocks()
		{
			while (current == null && iterator.hasNext())
			{
				current = iterator.next();
				if (current.length == 0) current = null;
			}
			return current != null;
		}

		Block nextBlock()
		{
			if (current != null || hasMoreBlocks())
			{
				Block ret = current;
				current = null;
				return ret;
			}
			return null;
		}

	}

	// Walks the serialized tokens stored in a list of token blocks.
	private static class TokenIterator extends BlockIterator
	{
		private Vint8.Position position;
		private byte[] bytes;
		private int length;
		private UTF16CharacterStream text;
		private Payload payload;
		private TToken.Type type;
		private int attr;
		private int positionIncrement;
		private int begin;
		private int end;
		public int getBegin(){
			return begin;
		}
		
		public int getEnd(){
			return end;
		}
		

		TokenIterator(List<Block> blocks)
		{
			super(blocks);
			text = new UTF16CharacterStream();
			position = new Vint8.Position();
			length = 0;
			bytes = null;
		}

		Payload getPayload()
		{
			return payload;
		}

		public CharSequence getText()
		{
			return text;
		}

		int getAttribute()
		{
			return attr;
		}

		boolean hasMoreTokens()
		{
			return (position.pos < length || hasMoreBlocks());
		}

		public String toString()
		{
			return text.toString();
		}

		TToken.Type getType()
		{
			return type;
		}


		int getPositionIncrement()
		{
			return positionIncrement;
		}

		boolean next()
		{
			int tokenType;
			int serializedPayloadLength;

			if (position.pos >= length)
			{
	
				Block block = nextBlock();
				if (block == null)
				{
					// No more blocks, can't access the requested token.
					return false;
				}
	
				bytes = block.bytes;
				length = block.length;
				position.pos = 0;
			}
	
			// Read token type byte
			tokenType = bytes[position.pos] & 0xFF;
			position.pos++;
			type = TToken.Type.getType(tokenType);
			attr = tokenType & 0xF0;
	
			// Get position increment, if needed
			if (getType() == TToken.Type.GENERIC || getType() == TToken.Type.HEADER)
			{
				positionIncrement = Vint8.decode(bytes, position);
			}
			else
			{
				positionIncrement = -1;
			}
	
			// Get payload, if there is one
			if ((attr & 0x20) != 0)
			{
				serializedPayloadLength = Vint8.decode(bytes, position);
				payload = new Payload(bytes, position.pos, serializedPayloadLength);
				position.pos += serializedPayloadLength;
			}
			else payload = null;
	
			// Load token length
			int tokenTermLengthInUTF16 = Vint8.decode(bytes, position);
	
			// Set range of token text within byte array
			text.reset(bytes, position.pos, position.pos + tokenTermLengthInUTF16);
			position.pos += tokenTermLengthInUTF16;
			
			// Read begin and end offsets
			begin = Vint8.decode(bytes, position);
			end = Vint8.decode(bytes, position);
			return true;
		}

	}

	// Provides access to the TokenVector object as a byte-compressed, token by token, character sequence that
	// can be addressed without allocating object space for the character sequence. This class supports the
	// TokenVectorIterator interface, which maintains information about the token that is associated with a 
	// given token position.
	private static class DefaultTokenVectorIterator implements TokenVectorIterator
	{
		private static final int BUFFER_SIZE = 32;  

		private final Mode readMode;
		private int location;
		private int startOffset;
		private int endOffset;
		private int lastOrigTokenLength;
		private boolean first = true;
		private StringBuilder buffer;
		private NormalizedStringBuffer normalized;
		private boolean generateLemma;
		private boolean generateWhitespace;
		private boolean isMetadata;
		private TToken.Type currentTokenType;
		private CharSequence currentTokenText;
		private Payload payload;
		private TokenIterator iterator;
		private boolean disableNormalize;

		private boolean isFirstSequenceIsPunctuation = false;

		// Constructs a TokenVectorIterator on a particular TokenVector
		private DefaultTokenVectorIterator(Mode mode, TokenIterator iterator,int flags)
		{
			readMode = mode;
			location = 0;
			startOffset = 0;
			lastOrigTokenLength = 0;
			generateLemma = false;
			generateWhitespace = false;
			isMetadata = false;
			currentTokenType = null;
			currentTokenText = EMPTY;
			buffer = new StringBuilder(BUFFER_SIZE);
			normalized = new NormalizedStringBufferType2(BUFFER_SIZE);
			this.iterator = iterator;
			disableNormalize = (flags & FLAG_NOT_NORMALIZE) != 0;
		}

		public final boolean next()
		{

			if (generateLemma)
			{
				payload = null;
				if (currentTokenText != normalized)
				{
					normalized.setLength(0);
					normalized.append(currentTokenText);
					currentTokenText = normalized;
				}
				generateLemma = false;
				normalized.append('\u0001');
				currentTokenType = TToken.Type.LEMMA;
				return true;
			}

			while (true)
			{
				payload = null;
				if (generateWhitespace)
				{
					generateWhitespace = false;
					currentTokenText = EMPTY;
					currentTokenType = TToken.Type.WHITESPACE;
					return true;
				}

				if (!moveToNextToken()) return false;
				
				boolean needNormalization = false;
				generateLemma = false;

				switch (readMode)
				{
				case CREATE:
					break;

				case INDEXER:
					if (TToken.Type.SENTENCE == currentTokenType)
					{
						continue;
					}

					needNormalization =
							(TToken.Type.BOTH == currentTokenType) ||
							(TToken.Type.ORIGINAL == currentTokenType) ||
							(TToken.Type.NGRAM == currentTokenType);

					generateLemma = (TToken.Type.BOTH == currentTokenType);
					break;

				case SUMMARY:
					if (isMetadata && readMode == Mode.SUMMARY)
					{
						generateWhitespace = false;
						continue;
					}

					if(TToken.Type.LEMMA == currentTokenType)
					{
						continue;
					}
					break;

				default:
				}

				if (TToken.Type.WHITESPACE == currentTokenType || 
					TToken.Type.HEADER == currentTokenType)
				{
					continue;
				}

				if (needNormalization && !disableNormalize)
				{
					normalized.setLength(0);
					normalized.append(iterator.getText());
					currentTokenText = normalized;
				}
				else if (TToken.Type.LEMMA == currentTokenType)
				{
					this.buffer.setLength(0);
					this.buffer.append(iterator.getText());
					this.buffer.append('\u0001');
					currentTokenText = this.buffer;
				}
				else
				{
					currentTokenText = iterator.getText();
				}
				payload = iterator.getPayload();
				return true;
    		}
	    }

		/* Implements CharSequence interface methods
  	     ************************************************************************************************************************/
		public final char charAt(int index)
		{
			return currentTokenText.charAt(index);
		}

		public final Payload getPayload()
		{
			return payload;
		}

		public final TToken.Type getType()
		{
			return currentTokenType;
		}

		public final int length()
		{
			return currentTokenText.length();
		}

		public final CharSequence subSequence(int start, int end)
		{
			return currentTokenText.subSequence(start, end);
		}


		/* Implement TokenVector-specific TokenVectorIterator methods
   		 ************************************************************************************************************************/
		public final int getPosition()
		{
			return location;
		}

		public final int getStartOffset()
		{
			return startOffset;
		}

		public final int getEndOffset()
		{
			return endOffset;
		}
		public String getCurrentTokenNonNormalized(){
			return iterator.toString();
		}

		public final int getTokenPositionIncrement()
		{
			return iterator.getPositionIncrement();
		}

		public final int skip(int n)
		{
			final int startLocation = location;
			while (location < startLocation + n)
			{
				if (!moveToNextToken()) break;
			}
			return location - startLocation;
		}

		public final String toString()
		{
			return currentTokenText.toString();
		}

		private boolean moveToNextToken()
		{
			if (!iterator.next()) return false;
			currentTokenType = iterator.getType();

			int attr = iterator.getAttribute();
			if (!generateWhitespace)
			{
				generateWhitespace = TToken.Type.WHITESPACE.hasAttribute(attr) && readMode == Mode.SUMMARY;
			}
			isMetadata = (attr & 0x40) == 64;

			// If the last token before the end of block is a whitespace token, but there
			// is no more content after this, suppress it.
			if (generateWhitespace && !iterator.hasMoreTokens())
			{
				generateWhitespace = false;
			}

			getCurrentTokenNonNormalized();

			if (TToken.Type.BOTH == currentTokenType || 
				TToken.Type.ORIGINAL == currentTokenType ||
				TToken.Type.NGRAM == currentTokenType)
			{
				location++;
				startOffset = iterator.getBegin();
				endOffset = iterator.getEnd();
			}
			else if(TToken.Type.SENTENCE == currentTokenType)
			{
				location += SENTENCE_GAP;
			}
			
			else if(TToken.Type.PUNCTUATION == currentTokenType)
			{
				// A leading punctuation token takes the first position.
				if (isFirstSequenceIsPunctuation==false && location == 0  ){
					isFirstSequenceIsPunctuation=true;
					location++;
				}

				startOffset = iterator.getBegin();
				endOffset = iterator.getEnd();
			}	

			return true;
		}
	}


	public static class Header
	{
		private static final int VERSION_1 = 1;
		private static final int CURRENT_VERSION = VERSION_1;

		private int flags;

		public Header(int flags)
		{
			this.flags = flags;
		}


		private Header(int version, byte[] data)
		{
			loadHeader(version, data);
		}

		public int getFlags()
		{
			return flags;
		}

		private TToken getHeaderToken()
		{
			byte[] data = new byte[Vint8.bytesNeeded(flags)];
			Vint8.encode(flags, data, 0);
			return TToken.newHeaderToken(CURRENT_VERSION, data);
		}

		private void loadHeader(int version, byte[] bytes)
		{
			if (version == VERSION_1)
			{
				Vint8.Position pos = new Vint8.Position();
				flags = Vint8.decode(bytes, pos);
			}
			else
			{
				throw new UnsupportedOperationException("Unsupported token vector version : " + version);
			}
		}

		public String toString()
		{
			ArrayList<String> tmp = new ArrayList<String>();
			if ((flags & FLAG_NO_NORM) != 0)
			{
				tmp.add("NO_NORM");
			}
			if ((flags & FLAG_NOT_NORMALIZE) != 0)
			{
				tmp.add("NOT_NORMALIZE");
			}

			return "[Header (Flags:" + tmp + ")]";
		}
	}

	// The current mode for interpreting a token
	private TokenVectorIterator.Mode mode = TokenVectorIterator.Mode.CREATE;

	// The block size (in bytes) of blocks containing document data.
	private static final int BLOCK_SIZE = 4096;

	// The free list of expired blocks.
	private static LinkedList<Block> freePool = new LinkedList<Block>();

	// Object used for locking freePool and changes to the size of blocks.
	private static Object freeLock = new Object();

	// Linked list of blocks of serialized token data.
	private LinkedList<Block> blocks = new LinkedList<Block>();

	// The current block being appended to.
	private transient Block currentBlock = null;

	// The buffer used for normalizing text of tokens.
	private transient NormalizedStringBuffer normalizedBuffer = new NormalizedStringBufferType2();

	private int currentTokenTypePos;

	private TokenVectorIterator tokenIterator;

	private Header header;
	private CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private TypeAttribute typeAtt = addAttribute(TypeAttribute.class);
	private PositionIncrementAttribute posIncrAtt = addAttribute(PositionIncrementAttribute.class);
	private PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
	private OffsetAttribute offsetAttribute = addAttribute(OffsetAttribute.class);
	private static  Boolean enableAsciiFoldingFilter =null;
	private static long lastCFGSystemVarRefresh=0; //will refresh after 1 minutes;


	public void setReadMode(int readMode)
	{
		switch (readMode)
		{
		case MODE_INDEXER:  mode = TokenVectorIterator.Mode.INDEXER; break;
		case MODE_SUMMARY:  mode = TokenVectorIterator.Mode.SUMMARY; break;
		default:            mode = TokenVectorIterator.Mode.CREATE;  break;
		}
	}

	// Returns a byte array containing the contents of this token vector in a
	// compressed sequential format.
	public byte[] getBytes()
	{
		// If there are no blocks, return an empty byte array.
		if (blocks == null) return new byte[0];

		// Create the ouput stream to write the token vector contents to.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Copy each block to the output stream.
		ListIterator<Block> it = blocks.listIterator();
		while (it.hasNext())
		{
			Block b = it.next();
			baos.write(b.bytes, 0, b.length);
		}

		// Return the resulting byte array.
		return baos.toByteArray();
	}

	// Clear pool up to some size.
	public static void clearPool(int maxBlocks)
	{
		synchronized (freeLock)
		{
			for (int blocksInPool = freePool.size(); blocksInPool > maxBlocks; blocksInPool--)
			{
				freePool.removeFirst();
			}
		}
	}

	// Adds a block to the free pool.
	private static void addToPool(Block b)
	{
		synchronized (freeLock)
		{
			freePool.add(b);
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.analysis.TokenStream#reset()
	 */
	public void reset() throws IOException{
		super.reset();
		begin();
	}

	// Gets a block from the free pool.
	private static Block getFromPool()
	{
		Block b;

		synchronized (freeLock)
		{
			if (freePool.isEmpty()) return null;
			b = freePool.removeFirst();
		}

		b.reset();
		return b;
	}

	// Return all blocks to the free pool.
	private void freeBlocks()
	{
		// Return all of the blocks in block to the free pool.
		while (!blocks.isEmpty())
		{
			addToPool(blocks.removeFirst());
		}

		// Clear the token iterator so that none of the blocks are accidentally accessed.
		tokenIterator = null;
	}

	// Clear the contents of a token queue. Free up any allocated memory. This can be reused after this operation.
	public void clear()
	{
		freeBlocks();
		tokenIterator = null;

		addBlock();
	}

	// Returns true if this document is empty.
	public boolean isEmpty()
	{
		return (blocks.size() == 1 && currentBlock.length == 0);
	}

	public void begin()
	{
		tokenIterator = iterator(this.mode);
	}

	private void moveToEnd()
	{
		if( blocks == null ) addBlock();
		currentBlock = blocks.getLast();
	}

	@Deprecated
	public Token next()
	{
		return next(new Token());
	}
	
	public Token next(Token token){
		if (tokenIterator == null) return null;
		int previous =tokenIterator.getPosition();
		if (tokenIterator.next()){
			char[] array = token.buffer();
			int length = tokenIterator.length();
			
			if(array.length<length){
				array = token.resizeBuffer(length);
			}

			for(int i=0; i<length; i++){
				array[i] = tokenIterator.charAt(i);
			}

			token.setType(tokenIterator.getType().toString());
			token.setStartOffset(0);
			token.setEndOffset(length);
			token.setLength(length);
			int tpi = tokenIterator.getTokenPositionIncrement();
			if(tpi<0 ){
				//then this is not original or other non any token like P,U etc..
				//then we need to add the current
				token.setPositionIncrement( tokenIterator.getPosition() - previous );
			}
			else{
			 token.setPositionIncrement( tokenIterator.getTokenPositionIncrement() );
			}
			token.setPayload(tokenIterator.getPayload());
			return token;
		}

		return null;
	}
	
	public void close()
	{
		freeBlocks();
		tokenIterator = null;
	}

	public int skip(int n)
	{
		return tokenIterator.skip(n);
	}

	// Adds a block to the end of the list and initializes it.
	private void addBlock()
	{
		Block newBlock = getFromPool();
		if (newBlock == null)
		{
			newBlock = new Block();
		}

		if (blocks == null) blocks = new LinkedList<Block>();

		blocks.add(newBlock);
		currentBlock = newBlock;
	}

	public TokenVector()
	{
		this(null);
	}

	public TokenVector(Header initialHeader)
	{
		if(this.enableAsciiFoldingFilter==null || (System.currentTimeMillis()-this.lastCFGSystemVarRefresh)> 60 * 1000 ){
			//refresh conf var
			this.enableAsciiFoldingFilter = CFG.System().getEnableAsciiFoldingFilter();
			this.lastCFGSystemVarRefresh = System.currentTimeMillis();
		}
		
		addAttribute(OffsetAttribute.class);
		addAttribute(CharTermAttribute.class);
		addAttribute(PayloadAttribute.class);
		addAttribute(TypeAttribute.class);
		header = initialHeader;
		addBlock();
		if (initialHeader != null)
		{
			try
			{
				addToken(initialHeader.getHeaderToken());
			}
			catch (TokenTooLongException e)
			{
				s_logger.warning("Caught an unexpected TokenTooLongException: " + e.getFormattedText(true));
			}
		}
	}

	public void addToken(TToken token) throws TokenTooLongException
	{
		addToken(token, true);
	}

	public void addToken(TToken token, boolean isContent) throws TokenTooLongException
	{
		addToken(token, isContent, -1, -1);
	}

	public void addToken(TToken token, boolean isContent, int begin, int end) throws TokenTooLongException
	{
		TToken.Type type = token.getType();

		if (type == TToken.Type.WHITESPACE)
		{
			currentBlock.bytes[currentTokenTypePos] |= 0x80;
			if (!isContent) currentBlock.bytes[currentTokenTypePos] |= 0x40;
			return;
		}

		CharSequence term = token;
		if(this.enableAsciiFoldingFilter!= null && this.enableAsciiFoldingFilter){
			char[] output = new char[term.length()*4];

			char[] input = new char[term.length()];
			for(int i=0; i<term.length(); i++){
				input[i] = term.charAt(i);
			}

			for (int i = 0; i < input.length; i++) {
	            final char c = input[i];
	            if (c >= '\u0080') {
	            	int outputPos = ASCIIFoldingFilter.foldToASCII(input,0,output,0,input.length);
	            	term = TToken.newToken(output,0,outputPos,token.getType());
	            	break;
	            }
	        }
			
		}

		if (type == TToken.Type.LEMMA)
		{
			normalizedBuffer.setLength(0);
			normalizedBuffer.append(term);
			term = normalizedBuffer;
		}

		// bytes = 1 + pos + payload + text-len + text + begin + end
		byte serializedType = (byte) (type.type & 0x0F);
		if (!isContent) serializedType |= 0x40;
		byte[] payload = token.getPayload();
		int termLength = term.length();
		int bytesForText = (Character.SIZE / Byte.SIZE) * termLength;
		int bytesForTextLength = Vint8.bytesNeeded(bytesForText);
		int bytesForPositionIncrement = (type == TToken.Type.GENERIC || type == TToken.Type.HEADER ?
				Vint8.bytesNeeded(token.getPositionIncrement()) : 0);
		int bytesForPayload = (payload != null ? Vint8.bytesNeeded(payload.length) + payload.length : 0);

		int bytesForBegin = Vint8.bytesNeeded(begin);
		int bytesForEnd = Vint8.bytesNeeded(end);


		int bytesNeeded = (1 + bytesForPositionIncrement + bytesForPayload +  bytesForTextLength + bytesForText
				+ bytesForBegin + bytesForEnd);

		if (currentBlock.length + bytesNeeded > BLOCK_SIZE)
		{
			// Requires an overflow block. See if the overflow is too big.
			if (bytesNeeded > BLOCK_SIZE)
			{
				throw new TokenTooLongException();
			}

			addBlock();
		}

		// Write the byte that identifies the token type. Also, add attributes indicating the presence of other values.
		currentTokenTypePos = currentBlock.length;

		if (payload != null)
		{
			serializedType |= 0x20;
		}

		currentBlock.bytes[currentBlock.length++] = serializedType;

		if (type == TToken.Type.GENERIC || type == TToken.Type.HEADER)
		{
			Vint8.encode(token.getPositionIncrement(), currentBlock.bytes, currentBlock.length);
			currentBlock.length += bytesForPositionIncrement;
		}

		// Encode payload, if there is one
		if (payload != null)
		{
			currentBlock.length += Vint8.encode(payload.length, currentBlock.bytes, currentBlock.length);

			System.arraycopy(payload, 0, currentBlock.bytes, currentBlock.length, payload.length);
			currentBlock.length += payload.length;
		}

		// Encode the text length followed by the UTF-16 characters, high byte first
		Vint8.encode(bytesForText, currentBlock.bytes, currentBlock.length);
		currentBlock.length += bytesForTextLength;
		for (int i = 0; i < termLength; i += 1)
		{
			char c = term.charAt(i);
			byte lo = (byte) (c & 0xFF);
			byte hi = (byte) (c >> 8);
			currentBlock.bytes[currentBlock.length+i*2] = hi;
			currentBlock.bytes[currentBlock.length+i*2+1] = lo;
		}
		currentBlock.length += bytesForText;

		Vint8.encode(begin, currentBlock.bytes, currentBlock.length);
		currentBlock.length += bytesForBegin;
		Vint8.encode(end, currentBlock.bytes, currentBlock.length);
		currentBlock.length += bytesForEnd;

	}

	// Write this document to the specified output stream.
	public void serialize(OutputStream out) throws IOException
	{
		Block block;

		// Iterate over the blocks and write them to the file.
		ListIterator iter = blocks.listIterator();
		while (iter.hasNext())
		{
			// Get the next block and write it.
			block = (Block) iter.next();
			if (block.length > 0)
			{
				// Each block is written in length + data format.
				Vint8.encode(block.length, out);
				out.write(block.bytes, 0, block.length);
			}
		}

		// A zero length block serves as an end marker for the serialized representation.
		Vint8.encode(0, out);
	}
	
		
	// Read this document from the specified input stream.
	public void deserialize(InputStream in) throws IOException
	{
		int remain;           // Remaining number of bytes to read.
		int off;              // Offset in block being filled.
		int length;
		while (true)
		{
			// Read the next block length, possibly with a little Vint8 magic.
			length = Vint8.decode(in);
			if (length == 0)
			{
				// Zero length indicates end of serialized form.
				// Also check for header and parse into useful values.
				if (blocks != null && blocks.size() > 0)
				{
					TokenIterator ti = new TokenIterator(blocks);
					if (ti.next() && TToken.Type.HEADER == ti.getType())
					{
						Payload payload = ti.getPayload();
						if (payload != null)
						{
							header = new Header(ti.getPositionIncrement(), payload.toByteArray());
						}
					}
				}

				return;
			}
			if (this.currentBlock == null || currentBlock.remain() < length)
			{
				// Start new block if length does not fit.
				addBlock();
			}

			// Read the bytes of the block, appending to the current block.
			remain = length;
			off = currentBlock.length;
			while (remain > 0)
			{
				int actual = in.read(currentBlock.bytes, off, remain);
				if (actual == -1) break;
				remain -= actual;
				off += actual;
			}

			// Possibly corrupted or truncated serialized form.
			if (remain != 0)
			{
				throw new IOException("truncated serialized form.");
			}

			// Set the length of data read in the current block.
			currentBlock.length += length - remain;
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		serialize(out);
		out.writeObject(mode);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		deserialize(in);
		mode = (TokenVectorIterator.Mode) in.readObject();
		normalizedBuffer = new NormalizedStringBufferType2();
		termAtt = addAttribute(CharTermAttribute.class);
		typeAtt = addAttribute(TypeAttribute.class);
		posIncrAtt = addAttribute(PositionIncrementAttribute.class);
		payloadAtt = addAttribute(PayloadAttribute.class);
		offsetAttribute = addAttribute(OffsetAttribute.class);
	}

	// Append a token vector to the current object
	public void appendTokenVector(TokenVector tokenVector)
	{
		BlockIterator otherBlocks = new BlockIterator(tokenVector.blocks);

		int copyStart = -1;
		int tokenStart = -1;
		int nextTokenStart = -1;
		Block block;
		int textLength;

		Vint8.Position position = new Vint8.Position();
		block = otherBlocks.nextBlock();

		moveToEnd();
		while(block != null)
		{
			// We've reached the end of this block: immediately move to next block,
			// making sure to copy the current token onto the end of the current block.
			if( position.pos >= block.length )
			{
				appendByteRangeFromOther(block, copyStart, nextTokenStart);
				copyStart = -1;
				tokenStart = -1;
				nextTokenStart = -1;

				block = otherBlocks.nextBlock();
				if( block == null ) return;

				position.pos = 0;
			}

			tokenStart = position.pos++;                // memorize start of this token
			if( copyStart < 0 ) copyStart = tokenStart; // memorize start of initial token (oustanding bytes to copy)
			int tokenType = block.bytes[tokenStart] & 0xFF;
			TToken.Type tType = TToken.Type.getType(tokenType);
			if( tType == TToken.Type.GENERIC || tType == TToken.Type.HEADER ) Vint8.decode(block.bytes, position);
			if( (tokenType & 0x20) != 0 )
			{
				int payloadLength = Vint8.decode(block.bytes, position);
				position.pos += payloadLength;
			}
			textLength = Vint8.decode(block.bytes, position);
			position.pos += textLength;
			Vint8.decode(block.bytes, position);        // begin offset
			Vint8.decode(block.bytes, position);        // end offset
			nextTokenStart = position.pos;              // memorize start of token after this one


			if( currentBlock.length + (nextTokenStart - copyStart) > BLOCK_SIZE )
			{
				// Start a new block (spanning operation) and copy the preceding token bytes (from the original buffer) on to this new block.
				appendByteRangeFromOther(block, copyStart, tokenStart);
				copyStart = tokenStart;

				position.pos = nextTokenStart;

				addBlock();
			}
			else
			{
				position.pos = nextTokenStart;
			}
		}
	}

	private void appendByteRangeFromOther(Block source, int start, int end)
	{
		for( int j = start; j < end; j++ ) currentBlock.bytes[currentBlock.length++] = source.bytes[j];
	}

	public String toString()
	{
		return (header != null ? header.toString() : EMPTY) + TokenStreamToString(this, -1);
	}

	public String toTruncatedString(int length)
	{
		return (header != null ? header.toString() : EMPTY) + TokenStreamToString(this, length);
	}

	public static String TokenStreamToString(TokenStream ts, int lengthLimit)
	{
		StringBuilder str = new StringBuilder(ts.getClass().getSimpleName() + ": ");
		CharTermAttribute term;
		TypeAttribute type;
		PositionIncrementAttribute posIncr;
		PayloadAttribute payload;
		Payload p;
		boolean first = true;
		int pos = 0;

		if (ts != null)
		{
			try
			{
				ts.reset();

				while (ts.incrementToken())
				{
					if( lengthLimit != -1 && str.length() >= lengthLimit ) return str.substring(0,lengthLimit) + "...[TRUNCATED]";

					term = ts.getAttribute(CharTermAttribute.class);
					type = ts.getAttribute(TypeAttribute.class);
					posIncr = ts.getAttribute(PositionIncrementAttribute.class);
					payload = ts.getAttribute(PayloadAttribute.class);
					if (!first)
					{
						str.append(" ");
					}
					else
					{
						first = false;
					}
					
					pos += posIncr.getPositionIncrement();
					str.append(term.buffer(), 0, term.length());
					str.append("@");
					str.append(pos);
					str.append("[");
					str.append(type.type());
					p = payload.getPayload();
					if (p != null)
					{
						for (int j = 0, lim = p.length(); j < lim; j++)
						{
							str.append(p.byteAt(j));
							if (j < lim-1) str.append(",");
						}
					}
					str.append("]");
				}
			} catch (IOException e)
			{
				str.append("\n***EXCEPTION: ");
				str.append(e);
			}
		}
		return str.toString();
	}

	public TokenVector getTruncatedTokenVector( int numOfCharactersForHighlighting, int shift )
	{
		TToken.Type type;
		String tokenText;
		int begin;
		int end;

		try
		{
			this.reset();
		}
		catch( IOException e )
		{
			return null;
		}

		TokenVector truncatedTV = new TokenVector();
		while(this.tokenIterator.next())
		{
			type = this.tokenIterator.getType();
			tokenText = this.tokenIterator.toString();
			begin = this.tokenIterator.getStartOffset() - shift;
			end = this.tokenIterator.getEndOffset() - shift;

			if( type == TToken.Type.ORIGINAL || type == TToken.Type.BOTH || type == TToken.Type.PUNCTUATION || type == TToken.Type.NGRAM )
			{
				if( numOfCharactersForHighlighting != -1 && end > numOfCharactersForHighlighting ) break;
				try
				{
					truncatedTV.addToken(TToken.newToken(tokenText, type), true, begin, end);
				}
				catch (TokenTooLongException e)
				{
					s_logger.warning("Caught an unexpected TokenTooLongException: " + e.getFormattedText(true));
				}
			}
			else if(type == TToken.Type.LEMMA)
			{
				tokenText = tokenText.substring(0,tokenText.length() - 1);
				try
				{
					truncatedTV.addToken(TToken.newToken(tokenText, type), true, begin, end);
				}
				catch (TokenTooLongException e)
				{
					s_logger.warning("Caught an unexpected TokenTooLongException: " + e.getFormattedText(true));
				}
			}
		}

		return truncatedTV;
	}

	public String toString(int readMode)
	{
		String str;
		TokenVectorIterator.Mode oldReadMode;			

		oldReadMode = this.mode;
		this.setReadMode(readMode);
		str = TokenStreamToString(this, -1);
		this.mode = oldReadMode;

		return str;
	}


	public boolean equals(Object other)
	{
		TokenVector otherTV = null;

		if (!(other instanceof TokenVector)) return false;
		otherTV = (TokenVector) other;
		if (blocks == null ^ otherTV.blocks == null) return false;
		if (blocks == null) return true;
		if (blocks.size() != otherTV.blocks.size()) return false;
		ListIterator<Block> it1 = blocks.listIterator();
		ListIterator<Block> it2 = otherTV.blocks.listIterator();
		Block b1, b2;
		while (it1.hasNext() && it2.hasNext())
		{
			b1 = it1.next();
			b2 = it2.next();
			if (b1.length != b2.length) return false;
			for (int i = 0; i < b1.length; i += 1)
			{
				if (b1.bytes[i] != b2.bytes[i]) return false;
			}
		}

		return true;
	}

	public int hashCode()
	{
		return super.hashCode();
	}

	// Returns the size of this token vector in bytes.
	public int getSize()
	{
		int size = 0;
		ListIterator<Block> it = blocks.listIterator();
		while (it.hasNext())
		{
			size += it.next().length;
		}
		return size;
	}

	// Returns the size of this token vector in bytes (including reserved bytes that haven't yet been used by a token).
	public int getLength()
	{
		return blocks.size() * BLOCK_SIZE;
	}

	public TokenVectorIterator iterator(TokenVectorIterator.Mode readMode)
	{
		int flags = (header != null ? header.getFlags() : 0);
		return new DefaultTokenVectorIterator(readMode, new TokenIterator(blocks),flags);
	}

	public Header getHeader()
	{
		return header;
	}
	
	@Override
	public boolean incrementToken() throws IOException 
	{
		
		if (tokenIterator == null) return false;
		int previous =tokenIterator.getPosition();

		if (tokenIterator.next())
		{
			int length = tokenIterator.length();
			char[] array = new char[ length ];

			for( int i = 0; i < length; i++ )
			{
				array[i] = tokenIterator.charAt(i);
			}


			String termBuffer =  new String(array);
			termAtt.resizeBuffer(termBuffer.length());
			termAtt.copyBuffer(array, 0, array.length);
			//handle type
			typeAtt.setType(tokenIterator.getType().toString());
			//	handle position increment and offset
			posIncrAtt.setPositionIncrement( tokenIterator.getPosition() );
			offsetAttribute.setOffset(tokenIterator.getStartOffset(),tokenIterator.getEndOffset());
			int tpi = tokenIterator.getTokenPositionIncrement();
			if(tpi<0 ){
				//then this is not original or other non any token like P,U etc..
				//then we need to add the current
				posIncrAtt.setPositionIncrement( tokenIterator.getPosition() - previous );			
			}
			else{
				posIncrAtt.setPositionIncrement( tokenIterator.getTokenPositionIncrement() );
			}
			
			
			//handle payload
			payloadAtt.setPayload(tokenIterator.getPayload());

			return true;
		}
		return false;
	}
	


}

package com.ibm.ecmts.client.api;

import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class IndexableDocumentStream extends IndexableDocument {
	private static String s_className = IndexableDocumentStream.class.getName();
	private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(s_className);
	/**
	 * This parameter keeps the reference to the  indexable documents data stream.
	 */
	private InputStream input = null;
	/**
	 * This parameter keeps the reference to the  indexable documents data length.
	 */
	private int dataLength = 0;
	/**
	 * The default chunk size is 64 KB (65536 bytes), and every stream constructor sets it.
	 */
	private static int defaultDataChunkSize = 64*1024;
	/**
	 * If its value is -1 we do not know the size of the stream 
	 */
	public static final int UNKNOWN_SIZE = -1;
	
	/**
	 * Creates a document read from a stream of known length.
	 * @param id the document id.
	 * @param input the document stream to be used as data source.
	 * @param length the document stream length.
	 * @param possibleLanguages the list of languages to be used during the doc processing.
	 * @param fallbackLanguage the default language to be used during the doc processing.
	 */
	public IndexableDocumentStream(byte[] id, InputStream input, int length, String[] possibleLanguages, String fallbackLanguage) 
	{
		super(id, possibleLanguages, fallbackLanguage);
		if (length < 0)
		{
			throw new java.lang.IllegalArgumentException("Negative length");
		}
		this.input = input;
		this.dataLength = length;
		dataChunkSize = defaultDataChunkSize;
	}
	/**
	 * Creates a document read from a stream of known length.
	 * @param id the document id.
	 * @param input the document stream to be used as data source.
	 * @param length the document stream length.
	 * @param language the language to be used during the doc processing.
	 */
	public IndexableDocumentStream(byte[] id, InputStream input, int length, String language)
	{
		super(id, language);
		if (length < 0)
		{
			throw new java.lang.IllegalArgumentException("Negative length");
		}
		this.input = input;
		this.dataLength = length;
		dataChunkSize = defaultDataChunkSize;
	}
	/**
	  * Creates a document read from a stream of unknown length.
	  * @param id the document id.
	  * @param input the document stream to be used as doc data source.
	  * @param possibleLanguages the list of languages to be used during the doc processing.
	  * @param fallbackLanguage the default language to be used during the doc processing.
	  */
	 public IndexableDocumentStream(byte[] id, InputStream input, String[] possibleLanguages, String fallbackLanguage)
	 {
			super(id, possibleLanguages, fallbackLanguage);
			this.input = input;
			this.documentLengthKnown = false;
			this.documentReadComplete = false;
			dataChunkSize = defaultDataChunkSize;
	 }
	 /**
	  * Creates a document read from a stream of unknown length.
	  * @param id the document id.
	  * @param input the document stream to be used as doc data source.
	  * @param language the language of the document.
	  */
	 public IndexableDocumentStream(byte[] id, InputStream input, String language)
	 {
		 super(id, language);
		 this.input = input;
		 this.documentLengthKnown = false;
		 this.documentReadComplete = false;
		 dataChunkSize = defaultDataChunkSize;
	 }
	 	
	public DataAndLength getNextData() 
            throws IOException
    {
		if (documentLengthKnown)
		{
			return getNextDataWithLength();
		}
		else
		{
			return getNextDataWithoutLength();
		}
    }
	
	/**
	 * Reads until the chunk is full or the stream reaches EOF. dataLength grows as bytes are read,
	 * so it reaches the full size only after EOF.
	 */
	private DataAndLength getNextDataWithoutLength() 
	    throws IOException
	{
		// check that stream existed and was not already read until EOF
		if (input == null)
		{
			Message msg = new Message("G0193W.ERROR_READING_DOCUMENT_STREAM", InyoUtil.idToString(docId));
			s_logger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
			throw new IOException(msg.getFormattedTextWithDisplayKey());

		}
		if (documentReadComplete)
		{
			s_logger.severe("Document " + InyoUtil.idToString(docId) + " was already read until EOF. No more data to read.");
			throw new EOFException("Document " + InyoUtil.idToString(docId) + " was already read until EOF. No more data to read.");
		}

		int totalRead = 0;
		int totalBytesToRead = 0;
		int curr;
		int chunksize = (dataChunkSize == 0 ? defaultDataChunkSize : dataChunkSize);
		// A chunk size of 0 means read everything. The buffer then starts at 64 KB and grows as
		// needed.
		totalBytesToRead = dataChunkSize == 0 ? Integer.MAX_VALUE : dataChunkSize;
		byte[] returnedData;
		if (dataChunkSize == 0)
			returnedData = new byte[defaultDataChunkSize];
		else
			returnedData = new byte[dataChunkSize];
		try
		{
			while ( (totalRead < totalBytesToRead))
			{
				int currentBytesToRead = Math.min(chunksize, totalBytesToRead);
				returnedData = ensureCapacity(returnedData, totalRead, currentBytesToRead);
				curr = input.read(returnedData, totalRead, currentBytesToRead);
				if (curr < 0)
				{
					// EOF
					documentReadComplete = true;
					// documentReadComplete is set only on EOF, so a chunk that is full right at
					// the end of the data still takes one more call, which returns 0 bytes.
					break;
				}
				totalRead += curr;
				totalBytesToRead -= curr;
				dataLength += curr;
			}
		}
		catch (IOException e)
		{
			Message msg = new Message("G0193W.ERROR_READING_DOCUMENT_STREAM", InyoUtil.idToString(docId));
			s_logger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
			throw new IOException(msg.getFormattedTextWithDisplayKey(), e);
		}

		// update the current position. 
		currentPosition += totalRead;
		return new DataAndLength(returnedData, totalRead);	
	}
	
	// doubles the buffer when the next read would not fit into it
	private byte[] ensureCapacity(byte[] buf, int totalRead, int length)
	{	
		// Doubling is enough only when the new read is no larger than the current buffer. That
		// holds here, because each read is at most chunksize and the buffer starts at least that
		// large.
		if (totalRead + length > buf.length)
		{
			byte[] newBuf = new byte[2 * buf.length];
			System.arraycopy(buf, 0, newBuf, 0, totalRead);
			return newBuf;
		}
		return buf;
	}
		
	private DataAndLength getNextDataWithLength() 
        throws IOException
        {
		byte[] returnedData = null;
		int length = dataChunkSize ;
		int bytesRead = 0;

		if (length == 0)
		{
			length = dataLength;
		}
		// When the position plus the chunk size passes the declared length, only the remainder is
		// read. For example, a length of 100 with a chunk size of 64 gives 64 and then 36.
		if (dataLength < (currentPosition + length))
		{
			length = dataLength - currentPosition ; 
		}
		
		returnedData = new byte[length];
		if(length == 0)
		{
			return new DataAndLength( returnedData, bytesRead);
		}
		if (input == null)
		{
			Message msg = new Message("G0193W.ERROR_READING_DOCUMENT_STREAM", InyoUtil.idToString(docId));
			s_logger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
			throw new IOException(msg.getFormattedTextWithDisplayKey());
		}

		try
		{
			// A single read may return fewer bytes than requested. currentPosition moves only by
			// the bytes actually read, so the rest comes in the next call.
			bytesRead = input.read(returnedData, 0, length);
			if (bytesRead < 0)
			{
				// EOF before the declared length is reached is reported as an error. The catch
				// below rethrows it wrapped in an IOException.
				throw new EOFException("Specified file size was " + dataLength + " bytes but reached the end of file after reading " + currentPosition + " bytes.");
			}
			currentPosition += bytesRead;
		}
		catch (IOException ex)
		{
			Message msg = new Message("G0193W.ERROR_READING_DOCUMENT_STREAM", InyoUtil.idToString(docId));
			s_logger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
			throw new IOException(msg.getFormattedTextWithDisplayKey(), ex);
		}
		return new DataAndLength( returnedData, bytesRead);	
	}
	
	/**
	 * 
	 * This method returns the overall data length we allocated so far.
	 * If we could not find the length we return back -1.
	 * 
	 * */	
        @Override
	public int getDataLength() throws IOException
	{
        	// The length is known once it was declared or once the stream has been read to EOF.
        	if (documentLengthKnown || documentReadComplete)
        		return dataLength;
        	else
        		return UNKNOWN_SIZE; // we were not able to calculate the size of the document
	}	
	/**
	* This method indicates whether there is more data to return.
	* @return boolean has more data to be read
	*
	*/
	public boolean hasNextData() 
            throws IOException {
		if (documentLengthKnown)
		{
			if (dataChunkSize > 0)
			{
				int dataLength = getDataLength();
				if (dataLength > 0 && currentPosition < dataLength)
				{
					return true;
				}
			}
			return false;
		}
		// no knowledge of total length of the document, must assume there is another chunk
		// until we reach EOF (then documentReadComplete flag will be true)
		else 
			return !documentReadComplete;
	} 
	 
	/**
	 * Deprecated - has no effect; the data of a stream document comes from its InputStream.
	 * @param data the text to be used as data.
	 * @param encoding the text encoding.
	 */
    @Deprecated
	 public void setTextualData(String data, String encoding)  throws UnsupportedEncodingException
	 {
		 return; 
	 }
    /**
	 * Deprecated - has no effect; the data of a stream document comes from its InputStream.
	 * @param data the byte array to be used as data.
	 * @param encoding the text encoding.
	 */
   @Override
   @Deprecated
	 public void setTextualData(byte[] data, String encoding) throws UnsupportedEncodingException 
	 {
		 return; 
	 }
    /**
	 * Deprecated - has no effect; the data of a stream document comes from its InputStream.
	 * @param data the byte array to be used as data.
	 * @param mimeType the mime type.
	 * @param extension the file extension.
	 */
    @Override
    @Deprecated
	 public void setBinaryData(byte[] data, String mimeType, String extension)
	 {
		 return;
	 }
    /**
	 * Deprecated - has no effect; the data of a stream document comes from its InputStream.
	 * @param data the XML data.
	 */
    @Override
    @Deprecated
	 public void setXMLData(byte[] data)
	 {
		return;
	 }
    /**
	 * Deprecated - has no effect; the data of a stream document comes from its InputStream.
	 * @param data the data 
	 */
    @Override
    @Deprecated
    public void setXMLData(String data)
    {
    	return;
    }
    /**
	 * Deprecated - has no effect; the data of a stream document comes from its InputStream.
	 * @param data the byte array to be used as data.
	 */
    @Override
    @Deprecated
    public void setData(byte []data)
    {
    	return;
    }
/**
*
* @return the input stream of the document
*/
public  InputStream getInput()
{
	   return this.input;
}
	 
	 
}

package com.ibm.ecmts.client.api;

import com.ibm.ecmts.common.ContentTypes;
import com.ibm.ecmts.common.ContentTypes.ContentType;
import com.ibm.ecmts.common.Metadata;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * This class contains a document with a unique Document id and the mime type.
 *
 */
public class IndexableDocument {
	// Indicates the sample of the document which is required to be highlighted
	protected int numOfCharactersForHighlighting = 51200;

	/**
	 * @return the numOfCharactersForHighlighting
	 */
	public int getNumOfCharactersForHighlighting() {
		// The default is 51200 characters, which is 50 * 1024.
		return numOfCharactersForHighlighting;
	}

	/**
	 * @param numOfCharactersForHighlighting the numOfCharactersForHighlighting to set
	 */
	public void setNumOfCharactersForHighlighting(int numOfCharactersForHighlighting) {
		this.numOfCharactersForHighlighting = numOfCharactersForHighlighting;
	}

	/**
	 * The actual binary data of the document.
	 */
	protected byte[] data = new byte[0];
	
	/**
	 * The current read position in the data.
	 */
	protected int currentPosition = 0 ;
	
	/**
	 * The size of the chunks returned by getNextData; 0 returns all data at once.
	 */
	protected int dataChunkSize = 0 ;
	
	/**
	 * The id of the document.
	 */
	protected byte[] docId = null;

	/**
	 * The list of the possible languages to be set by the user.
	 */
	protected String[] possibleLanguages = null;
	
	/**
	 * The default language to be set by the user.
	 */
	protected String defaultLanguage = null;
	
	/*
	 * The content type of the data.
	 */
	protected ContentType contentType = ContentType.UNKNOWN;
	
	/*The constructor name
	 * 
	 */
	protected String constructorName;
	
	/**
	 * 
	 * The constructed document data.
	 */
	protected byte[] constructedDocumentData;
	
	/**
	 * The document sub level field metadata. 
	 */
	protected List<Metadata> metadata;
	/**
	 * The encoding.
	 */
	protected String encoding = "unknown";
	
	/**
	 * The mime type.
	 */
	protected String mimeType = "unknown";
	
	/**
	 * The extension.
	 */
	protected String extension = null;
    /**
     * The number of characters of summary of document.
     */
    protected int summaryLength = 0;
	
    /**
     * Indicates is highlighted supported for a document
     */    
    protected boolean highlightingSupported = false;
    
    /**
	 * 
	 * @param docId the document id.
	 * @param possibleLanguages the possible languages of the document.
	 * @param fallbackLanguage the default language.
	 */
    public IndexableDocument(byte[] docId, String[] possibleLanguages, String fallbackLanguage)
    {
    	this.docId = docId;
    	this.possibleLanguages = possibleLanguages;
    	this.defaultLanguage = fallbackLanguage;
    	this.encoding   = "unknown";
	    this.mimeType   = "unknown";
    }
	
    public IndexableDocument(byte[] docId, String language, String fallbackLanguage)
    {
    	this.docId = docId;
    	this.defaultLanguage = fallbackLanguage;
    	this.encoding   = "unknown";
	    this.mimeType   = "unknown";
	    if(language!= null)
	    	this.possibleLanguages = new String[]{language};
    }
	
	public IndexableDocument(byte[] docId, String language)
    {
    	this.docId = docId;
    	this.encoding   = "unknown";
	    this.mimeType   = "unknown";
	    if(language!= null)
	    	this.possibleLanguages = new String[]{language};
    }

	/**
	 * This method sets the data to a plain text we get in the String form.
	 * The text is stored UTF-8 encoded.
	 * @param data the text to be used as data.
	 */
	public void setTextualData(String data) {
                try
                  {
                    // Every JVM supports UTF-8, so this catch is not expected to run. The encoding
                    // is recorded as UTF-8 to match the bytes.
                    this.data = data.getBytes("UTF-8");
                  } catch (UnsupportedEncodingException e)
                  {
                  }
		this.contentType = ContentType.PlainText;
		this.encoding = "UTF-8";
	}

	/**
	 * This method sets the data and encoding to a plain text.
	 * @param data the byte array to be used as data.
	 * @param encoding the text encoding.
	 * @throws UnsupportedEncodingException if encoding can't be used.
	 */
	public void setTextualData(byte[] data, String encoding) throws UnsupportedEncodingException {
		// throws exception if encoding is not supported
		this.data = data;
		this.contentType = ContentType.PlainText;
		// The content type must be set before setEncoding, because setEncoding rejects any content
		// type other than PlainText.
		this.setEncoding(encoding);
	}
	
	/**
	 * This method sets the binary data, mime type and extension.
	 * @param data the byte array to be used as data.
	 * @param mimeType the mime type, or null if it is unknown.
	 * @param extension the file extension.
	 */
	public void setBinaryData(byte[] data, String mimeType, String extension) {
		this.data = data;
		this.mimeType = mimeType == null ? "unknown" : mimeType;
		this.extension = extension;
		this.contentType = ContentType.BINARY;
	}

	/**
	 * This method sets the XML data.
	 * @param data the XML data.
	 */
	public void setXMLData(byte[] data) {
		this.data = data;
		this.contentType = ContentType.XML;
	}

	/**
	 * This method sets the data to XML we get in the String form.
	 * @param data the data must be a valid XML.
	 */
	public void setXMLData(String data) {
                try
                  {
                    this.data = data.getBytes("UTF-8");
                  } catch (UnsupportedEncodingException e)
                  {
                  }
		this.contentType = ContentType.XML;
	}	
	
	/**
	 * This method sets the raw data.
	 * @param data the data.
	 *
	 */
	public void setData(byte[] data) {
		this.data = data;
	}	
	
	/**
	 * To be used by the contributor.
	 * @return the document id.
	 */
	public byte[] getDocId() {
		return docId;
	}
	
	/**
	 * To be used by the contributor.
	 * @param docId the document id.
	 */
	public void setDocId(byte[] docId) {
		this.docId = docId;
	}
	
	/**
	 * Holds a buffer and the number of valid bytes in it, and the buffer may be longer than that
	 * count. A null buffer or a negative length leaves the data null and the length 0.
	 */
	public class DataAndLength
	{
		private byte[] data = null;
		private int length = 0;
		
		public DataAndLength(byte[] data, int length)
		{
			if (data != null && length >= 0)
			{
				this.data = data;
				this.length = length;
			}
		}

		public byte[] getData()
		{
			return data;
		}
		
		public int getLength()
		{
			return length;
		}
	}
	/**
	 * This method returns the next chunk of data.
	 * @return the data and its length.
	 *
	 */
	public DataAndLength getNextData() throws IOException 
    {
		byte[] returnedData = null;
        // A dataChunkSize of 0 returns the whole array each time without moving currentPosition. A
        // positive size returns copies of up to that many bytes and advances currentPosition.
        int length = dataChunkSize;
		// no data chunk size so just return the data to be index
		if (length == 0)
		{
			return new DataAndLength(data, data.length);
		}
		// the data length is less then dataChunkSize
		else if (data.length < (currentPosition + dataChunkSize))
		{
			// The last chunk is shorter than the others. For example, 10 bytes with a chunk size
			// of 4 give chunks of 4, 4 and 2.
			length = data.length - currentPosition ;
		}
		returnedData = new byte[length];

		for(int i = 0 ; i < length ;  i++)
		{
			returnedData[i] = data[currentPosition + i];
		}
		
		// update the offset
		currentPosition += length;
		return new DataAndLength(returnedData, length);
		
    }
	/**
	* This method indicates whether there is more data to return.
	* @return boolean has more data to be read
	*
	*/
	public boolean hasNextData() throws IOException 
	{
		// Without chunking, this always returns false, so the single getNextData call returns all
		// the data.
		if( dataChunkSize > 0 )
		{
			int dataLength = getDataLength();
			// offset is now the current position of the file pointer
			if (dataLength > 0 && currentPosition < dataLength)
				return true;
		}
		return false;
	}
	/**
	* This method returns the full length of the data.
	* @return int length of the data
	*/
	public int getDataLength() throws IOException
	{	
		return data.length;
	}
	
	public ContentType getContentType() {
		return contentType;
	}
	
	/**
	 * This method returns the encoding set by the user.
	 * @return the encoding.
	 */
	public String getEncoding() {
		return encoding;
	}
	
	/**
	 * If data is not text, IllegalArgumentException is thrown.
	 * If encoding is not supported, UnsupportedEncodingException is thrown.
	 * @param encoding  a supported charset name; null, empty or "unknown" sets the encoding to unknown.
	 */
	public void setEncoding(String encoding) throws UnsupportedEncodingException {
		// Only plain text can carry an encoding. Any other content type throws, so the content
		// type has to be set first.
		if (this.contentType != ContentType.PlainText)
		{
			Message msg = new Message("G0203E.SET_ENCODING_ERROR", InyoUtil.idToString(docId));
		    throw new IllegalArgumentException(msg.getFormattedText());
		}
		// A null, empty or "unknown" value resets the encoding to "unknown" without checking the
		// charset.
		if (encoding != null && !encoding.equals("unknown") && !encoding.equals(""))
		{
			if (!Charset.isSupported(encoding))
			{
				// this will throw an exception - encoding is not supported.
				throw new UnsupportedEncodingException("Unsupported encoding :" + encoding);
			}
			this.encoding = encoding;
		}
		else
			this.encoding = "unknown";
	}
	
	/**
	 * 
	 * This method returns an instance mime type
	 */
	public String getMimeType() {
		return mimeType;
	}
	
	/**
	 * If data type is not binary, IllegalArgumentException is thrown.
	 * @param mimeType  the mime type of the document.
	 */
	public void setMimeType(String mimeType) {
		if (this.contentType != ContentType.BINARY)
		{
			Message msg = new Message("G0204E.SET_MIME_TYPE_ERROR", InyoUtil.idToString(docId));
			throw new IllegalArgumentException(msg.getFormattedText());
		}

		this.mimeType = mimeType;
	}

	/**
	 * Sets the content type of this document.
	 * 
	 * @param contentType
	 */
	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}
        
        /**
         * This method returns an instance of the array of possible languages set by user. 
         */
        public String[] getPossibleLanguages() {
                return possibleLanguages;
        }
               
        public String getKnownLanguage()
        { 
        	// A language counts as known only when exactly one possible language is set.
        	if(possibleLanguages != null && possibleLanguages.length == 1)
        		return possibleLanguages[0];
                return null; 
        }
        
        /**
         * 
         * @param possibleLanguages The possible languages of the document. 
         */
        public void setPossibleLanguages(String[] possibleLanguages) {
                this.possibleLanguages = possibleLanguages;
        }
        
        public void setKnownLanguage(String knownLanguage) {
        	// A null value leaves the current possible languages unchanged.
        	if(knownLanguage != null)
        		possibleLanguages = new String[]{knownLanguage};
        }

        public String getDefaultLanguage() {
                return defaultLanguage;
        }
        
        /**
         * @param defaultLanguage  The default language of the document.
         */
        public void setDefaultLanguage(String defaultLanguage) {
                this.defaultLanguage = defaultLanguage;
        }

	public String getConstructorName() {
		return constructorName;
	}


	public void setConstructorName(String constructorName) {
		this.constructorName = constructorName;
	}




	public byte[] getConstructedDocumentData() {
		return constructedDocumentData;
	}
	
	public String getExtension() {
		return extension;
	}


	public void setConstructedDocumentData(byte[] constructedDocumentData) {
		this.constructedDocumentData = constructedDocumentData;
	}

	public List<Metadata> getMetadata() {
		return metadata;
	}

	public void setMetadata(List<Metadata>  metadata) {
		this.metadata =  metadata;
	}
	
	public String getContentTypeasString()
        {
          return ContentTypes.getContentTypeasString(contentType);
        }
	
	public int getDataChunkSize()
	{
		return dataChunkSize;
	}
	
	//the data chunk size in bytes.
	public void setDataChunkSize(int dataChunkSize)
	{
		this.dataChunkSize = dataChunkSize;
	}
	
	/**
	 * Get the configured number of characters for a generated summary on indexing
	 * @return int, number of characters
	 */
	public int getSummaryLength(){
		return summaryLength;
	}
	
	/**
	 * Set the number of characters for a generated summary on indexing
	 * @param summaryLength, number of characters
	 */
	public void setSummaryLength(int summaryLength)
	{
		// Allowed values run from 0 to 65000 inclusive.
		if (summaryLength < 0 || summaryLength > 65000)
		{
			Message msg = new Message("G0353E.ILLEGAL_SUMMARY_LENGTH", Integer.valueOf(summaryLength));
			throw new IllegalArgumentException(msg.getFormattedTextWithDisplayKey());
		}
		this.summaryLength = summaryLength;
	}
	
	/**
	 * Get method for highlightingSupported in the IndexableDocument
	 * @return boolean highlightingSupported
	 */
	public boolean isHighlightingSupported() {
		return highlightingSupported;
	}

	/**
	 * Set method for highlightingSupported in the IndexableDocument
	 * @param highlightingSupported - boolean IndexableDocument
	 */
	public void setHighlightingSupported(boolean highlightingSupported) {
		this.highlightingSupported = highlightingSupported;
	}

	// a flag that indicates if the total document length is known at indexing time
	// or not.
	protected boolean documentLengthKnown = true;
	// a flag that indicates if the documents data was read completely or not by the contributor
	// This flag is supported for IndexableDocumentStream and it indicates if the InputStream
	// provided for the IndexableDocumentStream was read until EOF or not
	protected boolean documentReadComplete = true;
	public boolean isDocumentLengthKnown()
	{
		return documentLengthKnown;
	}
	public boolean isDocumentReadComplete()
	{
		return documentReadComplete;
	}
}

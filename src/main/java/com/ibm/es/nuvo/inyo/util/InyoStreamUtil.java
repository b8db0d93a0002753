/*
 * Parses length-prefixed key/value records from a DataInputStream into either a
 * ConstructorConfiguration or an InyoDocument, and offers helpers for copying streams and wrapping
 * them so they support reset. Both parsers discard one int, read a record length, then loop over
 * entries made of a keyspec int, key bytes, a valspec int, value bytes and an optional attributes
 * int, adding consumed bytes to a running count that is checked against the record length.
 * getDocument sends each key to document content, typed fields, low-level metadata or a property
 * table, and builds a DocumentImpl wrapped in InyoDocument at the end. Content at or above a
 * configured threshold is written to a file instead of being held in memory; that threshold is
 * computed once and shared by the spooling checks and markableInputStreamWrapper.
 */
package com.ibm.es.nuvo.inyo.util;

import com.ibm.ecmts.common.ContentTypes;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.constructor.ConstructorConfiguration;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.documentqueue.DocumentImpl;
import com.ibm.es.nuvo.indexer.IndexFactoryImpl;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InyoStreamUtil implements InyoConstants {

	private static final String copyright = "Example Confidential OCO Source Materials " +
	"\u00A9 Copyright Example Corp. 2006, 2012.  " +
	" US Government Users Restricted Rights - " +
	"Use, duplication or disclosure restricted by " +
	"GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Tracing for method entry and exit goes through InyoTracer under sourceClass; this logger is
	 * for spooling and chunk diagnostics.
	 */
	private static final Logger s_logger = Logger.getLogger(InyoStreamUtil.class
			.getName());
	private static final String sourceClass = InyoStreamUtil.class.getName(); //$NON-NLS-1$

	/**
	 * One factory instance is shared by every getDocument call to create the DocumentImpl.
	 */
	private static IndexFactoryImpl indexFactory = new IndexFactoryImpl();

	/**
	 * Chunk size for readBytes and copy, and the mark read limit used by copy.
	 */
	static final int BUFF_SIZE = 100000;
	static final int MARKABLE_BUFFER_SIZE = 16 * 1024;
	/**
	 * A value of -1 means not yet computed; getFlushToDiskThreshold replaces it on first use and
	 * the result is kept for the life of the class.
	 */
	private static int flushToDiskThreshold = -1;//no value
	
	/**
	 * Format arguments, in order: document id, collection, bytes actually read, bytes expected.
	 */
	private static String INCOMPLETE_DATA_READ_1 = "Incomplete read in deserialize(); Unexpected end of stream encountered while reading document\nDocument ID: %s \nCollection: %s \nBytes read: %d \nTotal bytes expected: %d";
	private static String INCOMPLETE_DATA_READ_2 = "Incomplete read in deserialize(); Unexpected end of stream encountered while getting constructor configuration\nBytes read: %d \nTotal bytes expected: %d";
	private static String INCOMPLETE_ATTRB_READ_1 = "Incomplete read in deserialize(); Received %d value for %s attribute.";
	/**
	 * Format arguments, in order: the length value, the field name ("keylen" or "vallen"),
	 * document id, collection.
	 */
	private static String INCOMPLETE_ATTRB_READ_2 = "Incomplete read in deserialize(); Received %d value for %s attribute while reading document\nDocument ID: %s \nCollection: %s";
	
	/**
	 * The top bit of a keyspec marks an entry that is followed by an extra attributes int.
	 */
	protected static final int FLAG_HAS_ATTRIBUTES = 0x80000000;
	protected static final String PARAM_DATA = "data";
  protected static final int VALUE_TYPE_NUMBER	= 0;
  protected static final int VALUE_TYPE_STRING	= 1;
  protected static final int VALUE_TYPE_BINARY	= 2;
	

	public static ConstructorConfiguration getConstructorConfiguration(
			DataInputStream din) throws InyoException {

		InyoTracer.entering(sourceClass, "getConstructorConfiguration"); //$NON-NLS-1$

		String name = null;
		byte configData[] = null;
		
		try {
			// The first int of a record is read only to move past it.
			din.readInt();
			int recordLength = din.readInt();
			// A non-positive length means there is no configuration in this record, so the method
			// returns null before any entry is read.
			if (recordLength <= 0) {
				return null;
			}

			int curLength = 0;
			while (curLength < recordLength) {

				int keyspec = din.readInt();
				// Worked example: keyspec 0x80000005 gives hasAttributes true and keylen 5,
				// because the low 30 bits hold the length.
				boolean hasAttributes = ((keyspec & FLAG_HAS_ATTRIBUTES) == FLAG_HAS_ATTRIBUTES) ? true : false;
				int keylen = (keyspec & 0x3fffffff);
				curLength += 4;

				if (keylen < 0) {
				    throw new InyoException(new IOException(String.format(INCOMPLETE_ATTRB_READ_1,keylen,"keylen")));
				}

				byte keybytes[] = readBytes(din, keylen);

				// readBytes returns fewer bytes only when the stream ended early, so a short array
				// means the record was truncated.
				if (keybytes.length < keylen) {
					throw new InyoException(new IOException(String.format(INCOMPLETE_DATA_READ_2,keybytes.length,keylen)));
				}

				curLength += keylen;

				String key = new String(keybytes, "UTF-8"); //$NON-NLS-1$ 

				int valspec = din.readInt();
				// The two high bits of valspec are the value type and the low 30 bits are the
				// value length; for example 0x40000003 gives valtype 1 and vallen 3.
				int valtype = (valspec >> 30) & 0x0003;
				int vallen = (valspec & 0x3fffffff);
				curLength += 4;

				if (vallen < 0) {
				    throw new InyoException(new IOException(String.format(INCOMPLETE_ATTRB_READ_1,vallen,"vallen")));
				}

				byte valbytes[] = readBytes(din, vallen);

				if (valbytes.length < vallen) {
					throw new InyoException(new IOException(String.format(INCOMPLETE_DATA_READ_2,valbytes.length,vallen)));
				}

				curLength += vallen;
				
				// The attributes int carries no data used here, but it must be consumed so that
				// the next keyspec is read at the correct offset.
				if (hasAttributes) {
					din.readInt();
					curLength += 4;
				}

				if (key.equals("ctor.config")) { //$NON-NLS-1$
					configData = valbytes;
				} else if (key.equals("ctor.name")) { //$NON-NLS-1$
					name = new String(valbytes, "UTF-8"); //$NON-NLS-1$
				}

				// Reading stops as soon as both entries are found, so any later entries of the
				// record are left unread in the stream.
				if ((name != null) && (configData != null)) {
					break;
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new InyoException(ioe);
		} catch (Exception e) {
			System.err.println("Other exception occurred!");
			throw new InyoException(e);
		} 
		
		// If either entry is missing, no configuration is built.
		if ((name == null) || (configData == null)) {
			return null;
		}
		return new ConstructorConfiguration(name,configData);
	}
	
	public static InyoDocument getDocument(DataInputStream din,Locale locale,String colId)
	   throws InyoException,SocketException, ParserException {
	   
	      InyoTracer.entering(sourceClass, "getDocument"); //$NON-NLS-1$
	      
	      // A missing indexingTrace setting counts as off.
	      Boolean indexingTrace = CFG.Preloaded.System.indexingTrace; 
		  boolean printContent = (indexingTrace != null) ? indexingTrace.booleanValue(): false;
		  
		  String docRowId = null;
		  String docInputURI = null;
		  
		  String fileID = null;
	   
	   try {
	      String documentURI = null;
	      // "-" is what error messages show until a docId or rowId entry supplies a readable name.
	      String documentName = "-"; //$NON-NLS-1$

	      String contentType = null;
	      String mimeType = null;
	      String encoding = null;
	      String extension = null;
	      String uriPayload = null;
	      Metadata metadata = new Metadata();

	      InputStream documentInputStream = null;
		  ByteArrayOutputStream accumulativeData = null;
	      byte[] constructedDocumentData = null;
		  String constructorName = null;

		  // non indexing metadata, added to the document metadata at the end
		  Hashtable<String, String> documentProperties = new Hashtable<>();
		  
	      din.readInt();
	      int recordLength = din.readInt();
	      if (recordLength <= 0) {
	         return null;
	      }

	      int curLength = 0;
	      int summaryLength = 0;
		  boolean waitingForLastChunk = false;
	      
	      // Worked example: keyspec 0x80000005, 5 key bytes, valspec 0x40000003, 3 value bytes and
	      // an attributes int add 4+5+4+3+4 = 20 to curLength. Once a dataChunk has been read the
	      // loop keeps running past the declared record length until a lastDataChunk arrives or
	      // chunks are spooled to a file.
	      while (curLength < recordLength || waitingForLastChunk ) {

	         int keyspec = din.readInt();
	         boolean hasAttributes = ((keyspec & FLAG_HAS_ATTRIBUTES) == FLAG_HAS_ATTRIBUTES) ? true : false;
	         int keylen = (keyspec & 0x3fffffff);
	         curLength += 4;

	         if (keylen < 0) {
	        	 throw new InyoException(new IOException(String.format(INCOMPLETE_ATTRB_READ_2,keylen,"keylen",documentName,colId)));
			 }
	         
	         byte keybytes[] = readBytes(din, keylen);

	         if (keybytes.length < keylen) {
	        	 throw new InyoException(new IOException(String.format(INCOMPLETE_DATA_READ_1,documentName, colId,keybytes.length,keylen)));
		      }

	         curLength += keylen;

	         String key = new String(keybytes, "UTF-8"); //$NON-NLS-1$ 
	         
	         int valspec = din.readInt();
	         int valtype = (valspec >> 30) & 0x0003;
			 int vallen = (valspec & 0x3fffffff);
	         curLength += 4;

	         if (vallen < 0) {
	        	 throw new InyoException(new IOException(String.format(INCOMPLETE_ATTRB_READ_2,vallen,"vallen",documentName,colId)));
		     }

	         byte valbytes[] = null;
			 
			 // A zero-length value skips all reading and becomes an empty array, so string-valued
			 // keys receive "".
			 if (vallen > 0) {
				
				/*
				the document content arrives either all at once under 'data'
				or in pieces under 'dataChunk' / 'lastDataChunk';
				payloads above the threshold are spooled to a file on disk
				*/
				if (key.equals(PARAM_DATA) && checkThreshold(vallen)) {
					// save it to disk...
					long fileGenerateStart = System.currentTimeMillis();
					
					// The value bytes are read from din by this call, so valbytes stays null and
					// the 'data' branch below does nothing. documentURI is whatever a previous
					// docId or rowId entry set, or null if neither has been read yet.
					ResetFileInputStream resetFileInputStream = ResetFileInputStream.generateResetFileInputStream(documentURI, din, vallen);
	
					long fileGenerateDuration = System.currentTimeMillis() - fileGenerateStart;
					
					// Note - take documentInputStream only from data or datachunks - no other place!
					documentInputStream = resetFileInputStream;
					
					if (s_logger.isLoggable(Level.FINE))
						s_logger.fine("Saving document " + documentURI 
								+ " stream to a file " + resetFileInputStream.getFile() 
								+ " len=" +
								 vallen + " took " + fileGenerateDuration + "ms");
				}
				else 
				if((key.equals("dataChunk") || key.equals("lastDataChunk")) && 
							accumulativeData != null && checkThreshold(accumulativeData.size())){
					// the rest of the chunks is read straight into the file
					ResetFileInputStream resetFileInputStream = ResetFileInputStream.generateResetFileInputStream(
								documentURI, accumulativeData.toByteArray(), din, key, vallen);
					
					documentInputStream = resetFileInputStream;
					
					// The file holds the buffered bytes plus everything read here, so this adds
					// only the newly read bytes plus vallen. Example: 30 buffered, 100 available,
					// vallen 20 adds 90.
					curLength += resetFileInputStream.available() - accumulativeData.size() + vallen;
					waitingForLastChunk = false;
					if (s_logger.isLoggable(Level.FINE))
						s_logger.fine("Saving document " + documentURI 
								+ " stream to a file " + resetFileInputStream.getFile() 
									+ ". This file was read in chunks." );
					// Skips the attributes read and the key dispatch, because the chunk bytes are
					// already in the file.
					continue;
				}
				else {
					valbytes = readBytes(din, vallen);

					if (valbytes.length < vallen) {
						throw new InyoException(new IOException(String.format(INCOMPLETE_DATA_READ_1,documentName, colId,valbytes.length,vallen)));
					}					
				}
			} else {
				valbytes = new byte[0];
			}

	         // Also counts the bytes of a 'data' value that went to a file, because those were
	         // read from din as well.
	         curLength += vallen;
	         
	         int attributes = 0;
	         if (hasAttributes) {
	            attributes = din.readInt();
	            curLength += 4;
	         }

			if (key.equals("docId")) { //$NON-NLS-1$
		    	documentURI = new String(valbytes, "UTF-8"); //$NON-NLS-1$
		    	documentName = InyoUtil.idToString(valbytes);
		    	if (printContent)
		    		docInputURI = documentURI;
			} else if (key.equals("rowId")) { //$NON-NLS-1$
				// rowId becomes a URI only if no docId was read before it; a docId read later
				// still replaces documentURI.
				uriPayload = Base64.encode(valbytes);
				if (documentURI == null) { // Update both as docURI and ID used interchangeably
					documentURI = uriPayload;
					documentName = InyoUtil.idToString(valbytes);
				}
	    		if (printContent)
	    			docRowId = new String(valbytes, "UTF-8");
			} else if (key.equals(PARAM_DATA)) { //$NON-NLS-1$
			 if (valbytes != null) {
				if (s_logger.isLoggable(Level.FINE)) 
					s_logger.fine("Processing in memory " + documentURI);
				
				// Scans for any byte other than line feed (0x0A) or space (0x20); for example a
				// value of "\n \n" yields an empty stream.
				if (valbytes.length > 0) {
					boolean bNonLFOrSpace = false;
					for (int i = 0; i < valbytes.length; i++) {
						if (valbytes[i] == 0xA || valbytes[i] == 0x20)
							continue;
						bNonLFOrSpace = true;
						break;
					}
					// content of only line feeds and spaces is treated as empty
					if (bNonLFOrSpace) {
						documentInputStream = new ByteArrayInputStream(valbytes);
					} else {
						documentInputStream = new ByteArrayInputStream(new byte[0]);
					}
				} else {
					// empty 'data': pass an empty stream
					documentInputStream = new ByteArrayInputStream(valbytes);
				}
			 } else {// valbytes == null when the data was spooled to a file
				// Do nothing
			 }
			} else if (key.equals("dataChunk")) //$NON-NLS-1$
			{
			  if(valbytes != null){
				if(accumulativeData == null)
				{
					// The buffer starts at 64 KiB and grows as chunks are appended; each chunk is
					// appended in arrival order.
					accumulativeData = new ByteArrayOutputStream(64* 1024);
					if (s_logger.isLoggable(Level.FINE)) 	
						s_logger.fine("Processing in memory " + documentURI + ". Getting file in chunks." );
					
				}
				accumulativeData.write(valbytes);
				// Keeps the outer loop running past recordLength until the final chunk is read.
				waitingForLastChunk = true;
			  }
			}
			else if (key.equals("lastDataChunk")) //$NON-NLS-1$
			{
			  if(valbytes != null){
				if(accumulativeData == null)
				{	
					// A final chunk with no earlier chunks is still accepted, and the document
					// content is that chunk alone.
					s_logger.warning("Processing in memory " + documentURI + ". Received LAST_CHUNK before any other CHUNK." );
					accumulativeData = new ByteArrayOutputStream(64* 1024);
				}
				accumulativeData.write(valbytes);
				waitingForLastChunk = false;
				// The document stream is a copy of all bytes accumulated so far.
				documentInputStream = new ByteArrayInputStream(accumulativeData.toByteArray());
				if (s_logger.isLoggable(Level.FINE)) 
					s_logger.fine("Last chunk received for document: " + documentURI);
			  }
			}
			else if (key.equals("ctor.doc.data")) //$NON-NLS-1$
			{
				constructedDocumentData = valbytes;
			} 
			else if (key.equals("ctor.name")) //$NON-NLS-1$
			{
				constructorName = new String(valbytes, "UTF-8"); //$NON-NLS-1$
			} 
			else if (key.equals("KnownCharset")) //$NON-NLS-1$
			{
				// These typed keys are kept both in their own variable and in documentProperties,
				// so they also reach the metadata.
				encoding = new String(valbytes, "UTF-8"); //$NON-NLS-1$ 
				documentProperties.put(key, new String(valbytes, "UTF-8")); //$NON-NLS-1$ 
			} 
			else if (key.equals("mime.type")) { //$NON-NLS-1$
				mimeType = new String(valbytes, "UTF-8"); //$NON-NLS-1$
				documentProperties.put(key, new String(valbytes, "UTF-8")); //$NON-NLS-1$ 
			} 
			else if (key.equals("extension")) { //$NON-NLS-1$
				extension = new String(valbytes, "UTF-8"); //$NON-NLS-1$ 
				documentProperties.put(key, new String(valbytes, "UTF-8")); //$NON-NLS-1$ 
			} 
			else if (key.equals("KnownContentType")) { //$NON-NLS-1$
				contentType = new String(valbytes, "UTF-8"); //$NON-NLS-1$ 
				documentProperties.put(key, contentType); //$NON-NLS-1$ 
			}
			else if (key.equals("summaryLength")) {// set on the low level Metadata
				// These three keys go straight into the metadata as strings and are not added to
				// documentProperties.
				metadata.set(key, new String(valbytes, "UTF-8"));
			} 
			else if (key.equals("highlightingSupported")) {// set on the low level Metadata
				metadata.set(key, new String(valbytes, "UTF-8"));
			}
			else if (key.equals("numOfCharactersForHighlighting")) {// set on the low level Metadata
				metadata.set(key, new String(valbytes, "UTF-8"));
			}
			else if (key.startsWith("Indexable:")) { //$NON-NLS-1$
				/*
				    Careful when changing the content of the 'Indexable:' elements
				    Because the code assumes :
                    PARAM_INDEXABLE_METADATA_PREFIX_LENGTH - PARAM_INDEXABLE_METADATA_SOTRABLE_LENGTH is the name of the field
                    if it is a sortable field then the [sortable] word is added
				*/
				if (key.length()>PARAM_INDEXABLE_METADATA_SOTRABLE_LENGTH && "[sortable]".equals(key.substring(PARAM_INDEXABLE_METADATA_PREFIX_LENGTH, PARAM_INDEXABLE_METADATA_SOTRABLE_LENGTH)))
					{
				    	metadata.add(Metadata.Type.IndexingNonTokenizedMetadata
								,key.substring(PARAM_INDEXABLE_METADATA_SOTRABLE_LENGTH) + "_$0_sort"
								, new String(valbytes, "UTF-8"));
				    	metadata.add(Metadata.Type.IndexingMetadata
								,key.substring(PARAM_INDEXABLE_METADATA_SOTRABLE_LENGTH)
								, new String(valbytes, "UTF-8"));				    	
					}
				else
					metadata.add(Metadata.Type.IndexingMetadata
							,key.substring(PARAM_INDEXABLE_METADATA_PREFIX_LENGTH)
							, new String(valbytes, "UTF-8"));
			} else {
				// non indexing metadata
				documentProperties.put(key, new String(valbytes, "UTF-8")); //$NON-NLS-1$ 
			}
	         
		 }//while

		 // The trace dump runs only when indexingTrace is on and no constructor name was received.
		 if (printContent && constructorName == null) {
			 StringBuilder indexingTraceBuffer = new StringBuilder() ;
			 indexingTraceBuffer.append("################ new Document ################\n"); //$NON-NLS-1$  //$NON-NLS-1$
			 indexingTraceBuffer.append("documentProperties: " + documentProperties.toString() + "\n");
			 indexingTraceBuffer.append("indexableMetadata: " + metadata.getMetadataPart(Metadata.Type.IndexingMetadata).toString() + "\n");
		  	 indexingTraceBuffer.append("constructorName: " + constructorName + "\n"); //$NON-NLS-1$  //$NON-NLS-1$
		  	if (constructedDocumentData != null) {
		  		//the content to index (as byte[] and as UTF-8 string)
				indexingTraceBuffer.append(
					"constructedDocumentData: " + InyoUtil.binaryToHex(constructedDocumentData) + "\n"); //$NON-NLS-1$  //$NON-NLS-1$
				try {
					// UTF-8 is a charset every Java platform must support, so the empty catch
					// block below is not expected to run.
					String constructedDocumentDataToTrace = new String(constructedDocumentData, "UTF-8"); //$NON-NLS-1$
					indexingTraceBuffer.append("constructedDocumentData (utf-8): " + //$NON-NLS-1$
							constructedDocumentDataToTrace + "\n");
				} catch (UnsupportedEncodingException e1) {
				}
	  		}
			indexingTraceBuffer.append("contentType: " + contentType + "\n"); // in document
			indexingTraceBuffer.append("mimeType: " + mimeType + "\n"); // in indexingProperties
			indexingTraceBuffer.append("extension: " + extension + "\n"); // in indexingProperties
			indexingTraceBuffer.append("encoding: " + encoding + "\n"); // in indexingProperties

			//write the full doc to trace
			if (documentInputStream == null) {
				indexingTraceBuffer.append("docData: null\n"); //$NON-NLS-1$
			} else {
				indexingTraceBuffer.append("documentInputStream.length: "+ documentInputStream.available() + "\n"); //$NON-NLS-1$
				String savedFileName = IndexingPrinterDebug.getSingleInstance().printFileContent(documentInputStream);
				if (savedFileName != null) {
					indexingTraceBuffer.append("documentSavedOnDisk: "+ savedFileName + "\n"); //$NON-NLS-1$
				} else {
					indexingTraceBuffer.append("documentSavedOnDisk: ERROR\n"); //$NON-NLS-1$
				}
			} 
			
			indexingTraceBuffer.append("documentURI: " + documentURI + "\n"); //$NON-NLS-1$ 
			IndexingPrinterDebug.getSingleInstance().printFileInfo(indexingTraceBuffer.toString());

		 }
		// no content received: index an empty document
		if (documentInputStream == null) {
			// When no content entry arrived, the document is created with empty content.
			documentInputStream = new ByteArrayInputStream(new byte[0]);
		}
		DocumentImpl doc = indexFactory.createDocument(documentURI, documentInputStream, "","");
		doc.setFileID( fileID );
		doc.setLocale( locale );
		doc.setCollectionId( colId );
		// The properties are added after the loop, so they come after every metadata value set
		// during parsing.
		Enumeration<String> docKeys = documentProperties.keys();
		while (docKeys.hasMoreElements()) {
			String docKey = docKeys.nextElement();
			metadata.add(docKey, documentProperties.get(docKey));
		}
		
		// This is the Base64 rowId, or null when the record had no rowId entry.
		metadata.set("_binary_key", uriPayload); //$NON-NLS-1$
		
		doc.setMimeType(mimeType);
		doc.setEncoding(encoding);
		doc.setExtension(extension);
		doc.setMetadata(metadata);
		// With no KnownContentType entry the content type is UNKNOWN; otherwise the string is
		// resolved by ContentTypes.
		doc.setContentType( contentType == null ? ContentTypes.ContentType.UNKNOWN : ContentTypes.getContentType(contentType) );
		doc.setConstructedDocumentData(constructedDocumentData);
		doc.setConstructorName(constructorName);
		 
		InyoDocument myDoc = new InyoDocument(doc);
		InyoTracer.exiting(sourceClass, "getDocument"); //$NON-NLS-1$
		return myDoc;
	 }
	 catch (SocketException se) {
	    throw se;
	 }
	 catch (ParserException pe) {
	    throw pe;
	 }
	 catch (IOException ioe) {
	    throw new InyoException(ioe);
	 }
	 catch (InyoException inyoEception) {
		 throw inyoEception;
	 }
	 catch (Exception e) {
	    System.err.println("Other exception occurred!");
	    throw new InyoException(e);
	 } 
	}//getDocument()
	
	/**
	 * Wraps the in InputStream with OnDemandInputStream unless it is a ResetFileInputStream
	 * @param in
	 * @return OnDemandInputStream, which is a FilterInputstream and supports reset()
	 * @throws IOException
	 * @throws InyoException 
	 * @throws ParserException 
	 */
	public static InputStream markableInputStreamWrapper(final InputStream in)
		throws IOException, InyoException, ParserException
	{
		//no need if it is ResetFileInputStream
		if (in instanceof ResetFileInputStream) return in;
		// The threshold passed is the same cached value used to decide when document content is
		// written to a file.
		return new OnDemandInputStream(in, getFlushToDiskThreshold());
	}
	
	private static boolean checkThreshold(int size) {
		// The boundary is inclusive: a size equal to the threshold is spooled.
		return size >= getFlushToDiskThreshold();
	}
	
	private static int getFlushToDiskThreshold() {
		if (flushToDiskThreshold < 0) {
			try {
				// The product is computed in long because one operand is a Long, then divided as a
				// percentage; for example 200000000 × 10 / 100 = 20000000 before the cast to int.
				flushToDiskThreshold = (int)(
						CFG.Preloaded.System.inputQueueMemorySize.intValue() * 
						new Long(CFG.System().getFlushToDiskThreshold().intValue()) / 100);
				// A cast result that came out negative is replaced with Integer.MAX_VALUE, which
				// in effect stops content from being written to disk.
				if (flushToDiskThreshold < 0) {
					s_logger.log(Level.SEVERE, "Invalid flushToDiskThreshold value " + 
							flushToDiskThreshold + ", resetting to MAX_INT");
					flushToDiskThreshold = Integer.MAX_VALUE;
				}
				if (s_logger.isLoggable(Level.FINE))
					s_logger.log(Level.FINE, "Setting flushToDiskThreshold=" + flushToDiskThreshold);
			} catch (NumberFormatException nfe) {
				s_logger.log(Level.SEVERE, "Failed to check for the flushToDiskThreshold, please check this setting" +
						" in config.xml file, resetting to MAX_INT: " +
						ExtendedException.getFormattedText(nfe));
				// A configuration value that cannot be parsed also turns spooling off in effect,
				// and the value is cached like any other result.
				flushToDiskThreshold = Integer.MAX_VALUE;
			}
			
		}
		return flushToDiskThreshold;
	}
	
	
	/**
	 * Reads up to length bytes, growing the buffer only as data arrives.
	 * The returned array is shorter than length if the stream ended early.
	 */
	private static byte[] readBytes(DataInputStream din, int length) throws IOException {
		// Both the output and the scratch buffer are capped at BUFF_SIZE, so a large declared
		// length does not allocate memory until bytes actually arrive. A length of 0 returns an
		// empty array without reading.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, BUFF_SIZE));
		byte[] buffer = new byte[Math.min(length, BUFF_SIZE)];
		int remaining = length;
		while (remaining > 0) {
			// Each read asks for no more than the bytes still needed, so bytes of the next entry
			// are never consumed.
			int curRead = din.read(buffer, 0, Math.min(buffer.length, remaining));
			// End of stream stops the loop early, and the caller detects the short array.
			if (curRead < 0) {
				break;
			}
			out.write(buffer, 0, curRead);
			remaining -= curRead;
		}
		return out.toByteArray();
	}
	
	public static void copy(InputStream source, OutputStream destination) throws IOException {
		if (source.markSupported()) {
			// The read limit is BUFF_SIZE + 1, so under the InputStream contract the reset below
			// is only guaranteed to return to the start when the source is no longer than that.
			source.mark(BUFF_SIZE + 1);
		}
		byte[] buffer = new byte[BUFF_SIZE];
		while (true) {
			int amountRead = source.read(buffer);
			if (amountRead == -1) {
				break;
			}
			destination.write(buffer, 0, amountRead);
		}
		// The destination is flushed but not closed; the caller keeps ownership of both streams.
		destination.flush();	
		if (source.markSupported()) {
			source.reset();
		}
	}
	
}

package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

// SQLXML value held in one of several forms; dataType tells which form data has.

public class SqlXmlValue implements SQLXML {
	static final String footprint = "$Revision$";

	/**
	 * Holds the value in the form named by dataType; each TYPE_ constant below fixes which Java
	 * type data must be cast to.
	 */
	Object data;
	int dataType;
	BaseExceptions exceptions;
	com.ibm.fluidquery.googlebigqueryutil.PipeBuffer pipe = null;
	
    static final int BUFFER_SIZE = 65536;

	/**
	 * Lifecycle flags: readable and writable are each cleared by the first read or write, assigned
	 * marks a value set through setData, and freed marks the object as released.
	 */
	boolean readable;
	boolean writable;
	boolean assigned;
	boolean freed;

	private static final int TYPE_EMPTY = 0;
	private static final int TYPE_CLOB = 1;
	private static final int TYPE_BLOB = 2;
	private static final int TYPE_BINARY_STREAM = 3;
	private static final int TYPE_STRING = 4;
	private static final int TYPE_OUTPUT_STREAM = 5;
	private static final int TYPE_CHAR_WRITER = 6;
	private static final int TYPE_STREAM_RESULT = 7;
	private static final int TYPE_DOM_RESULT = 8;
	private static final int TYPE_SAX_RESULT = 9;
	private static final int TYPE_STAX_RESULT = 10;
	private final TransformerFactory transformerFactory;

	/**
	 * A new value starts empty, readable and writable, so exactly one setter must run before any
	 * getter succeeds.
	 */
	protected SqlXmlValue(BaseExceptions exceptions) {

		data = null;
		dataType = TYPE_EMPTY;       
		this.exceptions = exceptions;
		
		readable = true;
		writable = true;
		freed = false;
		assigned = false;
		
		// Only one transformer factory is made per value; it is reused each time a DOM result is
		// serialized into the pipe.
		transformerFactory = TransformerFactory.newInstance();
		// Failure to enable secure processing is swallowed, so the factory keeps working with its
		// default settings.
		try {
		    // make transformer factory secure
		    transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (TransformerConfigurationException e) {
		    // ignore
		}
	}

	// Assigns an existing value; the object can then only be read.

	protected void setData(Object newData) throws SQLException {
		// Only these four types are accepted; anything else, including null, ends in error 6008
		// and leaves the value unchanged.
		if (newData instanceof String) {
			dataType = TYPE_STRING;
		} else if (newData instanceof Clob) {
			dataType = TYPE_CLOB;
		} else if (newData instanceof Blob) {
			dataType = TYPE_BLOB;
		} else if (newData instanceof InputStream) {
			dataType = TYPE_BINARY_STREAM;
		} else {
			throw exceptions.createException(6008);
		}
		data = newData;
		assigned = true;
		// An assigned value is closed to writing, so checkWritable rejects every setter
		// afterwards.
		writable = false;
	}

	private void checkReadable() throws SQLException {
		// An empty value cannot be read, whatever the other flags say.
		if (dataType == TYPE_EMPTY) {
			throw exceptions.createException(6147);
		}

		if (freed) {
			throw exceptions.createException(6149);
		}

		// An assigned value was never writable, so only readable is checked; a value the caller
		// wrote has writable cleared by its setter and is rejected here.
		if (assigned) {
			if (!readable) {
				throw exceptions.createException(6148);
			}
		} else {
			if (!readable || !writable) {
				throw exceptions.createException(6148);
			}
		}

	}

	private void checkWritable() throws SQLException {
		// Checked before the flags, so writing over an assigned value always fails with 6148.
		if (assigned) {
			throw exceptions.createException(6148);
		}
		if (!readable || !writable) {
			throw exceptions.createException(6148);
		}
		if (freed) {
			throw exceptions.createException(6149);
		}
	}

	// Implementation of JDBC methods

	/**
	 * This method frees this <code>SQLXML</code> object and releases the
	 * resources that it holds.
	 * 
	 * The object is invalid once the <code>free</code> method is called. If
	 * <code>free</code> is called multiple times, the subsequent calls to
	 * <code>free</code> are treated as a no-op. Errors while releasing
	 * resources are ignored.
	 */
	@Override
	public void free() throws SQLException {
		// A second call returns at once, which keeps free idempotent.
		if (freed)
			return;
		try {
			switch (dataType) {                
			case TYPE_CLOB:
				((Clob) data).free();
				break;
			case TYPE_BLOB:
				((Blob) data).free();
				break;
			case TYPE_BINARY_STREAM:
				((InputStream) data).close();
				break;
			case TYPE_OUTPUT_STREAM:
				((OutputStream) data).close();
				break;
			case TYPE_CHAR_WRITER:
				((Writer) data).close();
				break;
			case TYPE_STREAM_RESULT:
				// Only the output-stream side of the result is closed.
				StreamResult result = (StreamResult) data;
				OutputStream os = result.getOutputStream();
				os.close();
				break;
			default:
				break;
			}
			
			// The value is cleared before the pipe commit, so a commit failure, which is swallowed
			// below, still leaves the object freed.
			data = null;
			dataType = TYPE_EMPTY;
			freed = true;
			if (pipe != null) {
				pipe.commit();
			}

		} catch (Exception e) {
			// ignore
		}
	}

	// Convert any type of SQLXML object to an InputStream

	InputStream openBinaryStream() throws SQLException {
		if (freed) {
			throw exceptions.createException(6149);
		}
		
		InputStream stream = null;
		
		switch (dataType) {
		
		case TYPE_EMPTY:
		    break;
		    
		case TYPE_CLOB:
			try {
				com.ibm.fluidquery.googlebigqueryutil.CharToByteConverter util;
				util = new com.ibm.fluidquery.googlebigqueryutil.CharToByteConverter();
				Reader reader = ((Clob) data).getCharacterStream();
				// The clob length caps the copy, so the reader is read for at most that many
				// characters.
				long length = ((Clob) data).length();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				util.copyReaderLimited(reader, length, bos);
				stream = new ByteArrayInputStream(bos.toByteArray());
			} catch ( com.ibm.fluidquery.googlebigqueryutil.UtilException se) {
				throw exceptions.mapException( se);
			}
			break;
			
		case TYPE_BLOB:
			stream = ((Blob) data).getBinaryStream();
			break;

		case TYPE_BINARY_STREAM:
			// The caller gets the held stream itself, so it can be consumed only once.
			stream = (InputStream)data;
			break;

		case TYPE_STRING:
			stream = new ByteArrayInputStream(((String) data).getBytes());
			break;

		case TYPE_OUTPUT_STREAM:
			// Bytes go through the default charset twice, from toString and from getBytes.
			byte[] streamBytes = ((OutputStream) data).toString().getBytes();
			stream = new ByteArrayInputStream(streamBytes);
			break;

		case TYPE_CHAR_WRITER:
			byte[] writerBytes = ((CharArrayWriter) data).toString().getBytes();
			stream = new ByteArrayInputStream(writerBytes);
			break;

		case TYPE_STREAM_RESULT:
			StreamResult result = (StreamResult) data;
			byte[] resultBytes = ((ByteArrayOutputStream) result.getOutputStream()).toByteArray();
			stream = new ByteArrayInputStream(resultBytes);
			break;

		case TYPE_DOM_RESULT:
		    try {
				// The pipe is reused across calls; committing the old one first ends any earlier
				// content before the new transform writes.
				if ( pipe == null) {
					pipe = new com.ibm.fluidquery.googlebigqueryutil.PipeBuffer();
				} else {
					try {
					    pipe.commit();
					} catch ( com.ibm.fluidquery.googlebigqueryutil.UtilException e) {
					    // ignore
					}
				}
				DOMSource domSource = new DOMSource( 
				        ((DOMResult) data).getNode());
				transformerFactory.newTransformer().transform(domSource, 
						new StreamResult(
								new OutputStreamWriter(pipe.getOutputStream())) );
				stream = pipe.getInputStream();
				// The break sits inside the try, so a transform error becomes an SQLException with
				// the cause's message only.
				break;
		    } catch (Exception e) {
		    	throw new SQLException( 
		    	        "DOM Transformation error: " + e.getMessage());
		    }
		    
		case TYPE_SAX_RESULT:
			BufferedSaxResult saxResult = (BufferedSaxResult) data;
			stream = saxResult.getInputStream();
			break;
			
		case TYPE_STAX_RESULT:
			// Reads whatever the StAX writer sent into the pipe that newStAXResult created.
			stream = pipe.getInputStream();
			break;
			
		default:
		    throw new SQLException( "Invalid SQLXML object.  Data type is " + 
		        dataType);
		}
		// After one read the value cannot be read again through the public getters.
		readable = false;
		return stream;
	}

	/**
	 * This method returns a binary stream that contains the data in the XML
	 * element designated by this <code>SQLXML</code> object.
	 * 
	 * @return a binary input stream containing the data
	 * @throws SQLException
	 *             if an error occurs
	 */
	@Override
	public InputStream getBinaryStream() throws SQLException {
	    checkReadable();
	    return openBinaryStream();
	}


	// Decode the data in any type of SQLXML object to a Reader

	Reader openReader() throws SQLException {
		if (freed) {
			throw exceptions.createException(6149);
		}

		Reader reader = null;

		switch (dataType) {

		case TYPE_EMPTY:
		    break;
		    
		case TYPE_CLOB:
			reader = ((Clob) data).getCharacterStream();
			break;
			
		case TYPE_BLOB:
			reader = new com.ibm.fluidquery.googlebigqueryutil.DecodingReader(
			        ((Blob) data).getBinaryStream());
			break;
			
		case TYPE_BINARY_STREAM:
			try {
				com.ibm.fluidquery.googlebigqueryutil.Utf16Codec decoder =
				    new com.ibm.fluidquery.googlebigqueryutil.Utf16Codec();
				// Raw binary streams are decoded as little-endian, unlike blobs, which go through
				// DecodingReader's own defaults.
				decoder.setLittleEndian();
				reader = decoder.newDecodingReader((InputStream) data);
			} catch ( com.ibm.fluidquery.googlebigqueryutil.ConversionException se) {
				throw exceptions.mapException( se);
			}
			break;
		case TYPE_STRING:
			reader = new StringReader((String) data);
			break;
		case TYPE_OUTPUT_STREAM:
			reader = new StringReader(((OutputStream) data).toString());
			break;
		case TYPE_CHAR_WRITER:
			reader = new CharArrayReader(((CharArrayWriter) data).toCharArray());
			break;
		case TYPE_STREAM_RESULT:
			StreamResult result = (StreamResult) data;
			ByteArrayOutputStream bos = 
			    (ByteArrayOutputStream) result.getOutputStream();
			reader = new StringReader( bos.toString());
			break;
			
		case TYPE_DOM_RESULT:
		    try {
				if ( pipe == null) {
					pipe = new com.ibm.fluidquery.googlebigqueryutil.PipeBuffer();
				} else {
					try {
					    pipe.commit();
					} catch ( com.ibm.fluidquery.googlebigqueryutil.UtilException e) {
					    // ignore
					}
				}
				DOMSource domSource = new DOMSource( 
				        ((DOMResult) data).getNode());
				transformerFactory.newTransformer().transform(domSource, 
						new StreamResult(
								new OutputStreamWriter(pipe.getOutputStream())) );
				reader = new com.ibm.fluidquery.googlebigqueryutil.DecodingReader(
				        pipe.getInputStream());
				break;
		    } catch (Exception e) {
		    	throw new SQLException( 
		    	        "DOM Transformation error: " + e.getMessage());
		    }
		    
		case TYPE_SAX_RESULT:
			BufferedSaxResult saxResult = (BufferedSaxResult) data;
			reader = new com.ibm.fluidquery.googlebigqueryutil.DecodingReader(
			        saxResult.getInputStream());
			break;
			
		case TYPE_STAX_RESULT:
			reader = new com.ibm.fluidquery.googlebigqueryutil.DecodingReader(pipe.getInputStream());
			break;

		default:
		    throw new SQLException( "Invalid SQLXML object.  Data type is " + 
		        dataType);
		}
		
		readable = false;
		return reader;
	}

	
	/**
	 * Retrieves a stream to be used to read the XML value designated by this
	 * <code>SQLXML</code> instance.
	 * 
	 * @return a stream containing the XML data.
	 * @throws SQLException
	 */
	@Override
	public Reader getCharacterStream() throws SQLException {
	    checkReadable();
	    return openReader();
	}

	// Decodes any type of SQLXML object into a Java String

	String readString() throws SQLException {

		String value = null;

		switch (dataType) {
		
		case TYPE_CLOB:
			value = readAll(((Clob) data).getCharacterStream());
			break;
			
		case TYPE_BLOB:
		case TYPE_BINARY_STREAM:
			// openReader is used here, so the stream behind the value is used up and readable is
			// cleared twice.
			value = readAll(openReader());
			break;
			
		case TYPE_STRING:
			value = (String) data;
			break;
			
		case TYPE_OUTPUT_STREAM:
			value = ((OutputStream) data).toString();
			break;
			
		case TYPE_CHAR_WRITER:
			value = ((CharArrayWriter) data).toString();
			break;
			
		case TYPE_STREAM_RESULT:
			StreamResult result = (StreamResult) data;
			ByteArrayOutputStream resultStream = (ByteArrayOutputStream) result.getOutputStream();
			value = resultStream.toString();
			break;
			
		// Yields null unless the node is a Document whose implementation supports load-and-save
		// serialization.
		case TYPE_DOM_RESULT:
		    Node node = ((DOMResult) data).getNode();
		    if (node instanceof Document) {
		    	DOMImplementation impl = ((Document)node).getImplementation();
		    	if (impl instanceof DOMImplementationLS) {
		    		value = ((DOMImplementationLS)impl).createLSSerializer().writeToString(node);
		    	}
		    }
		    break;
		    
		case TYPE_SAX_RESULT:
			BufferedSaxResult saxResult = (BufferedSaxResult) data;
			value = readAll( new com.ibm.fluidquery.googlebigqueryutil.DecodingReader(saxResult.getInputStream()));
			break;
			
		case TYPE_STAX_RESULT:
			value = readAll( new com.ibm.fluidquery.googlebigqueryutil.DecodingReader(pipe.getInputStream()));
			break;

		default:
		    throw new SQLException( "Invalid SQLXML object.  Data type is " + 
		        dataType);
		}
		readable = false;
		return value;
	}

	/**
	 * Returns a <code>String</code> representation of the XML value designated
	 * by this <code>SQLXML</code> instance.
	 * 
	 * @return the XML value as a <code>String</code>
	 * @throws SQLException
	 *             if there is an error processing the XML value or if this
	 *             method is called on a closed SQLXML instance.
	 */
	@Override
	public String getString() throws SQLException {
	    checkReadable();
		return readString();
	}

	// Reads all of a character stream into a String

	private String readAll(Reader reader) throws SQLException {
		char[] buf = new char[BUFFER_SIZE];
		StringBuilder sb = new StringBuilder();

		int len = 0;
		try {
			// read returns -1 at end of stream; a zero-length read just loops.
			while ((len = reader.read(buf)) >= 0) {
				sb.append(buf, 0, len);
			}
		} catch (IOException e) {
			throw new SQLException("Error getting string value: " + e);
		}
		return sb.toString();
	}

	/**
	 * Returns a Source for reading the XML value designated by this SQLXML
	 * instance. StreamSource, DOMSource, SAXSource and StAXSource are
	 * supported.
	 * 
	 * @param sourceClass
	 *            The class of the source being requested.
	 * @return a Source for reading the XML value.
	 * @throws SQLException
	 *             if there is an error processing the XML value or the
	 *             source class is not supported
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException {
		// Dispatch is by exact class, so a subclass of a supported Source type is rejected.
		checkReadable();

		Source result = null;

		if (sourceClass == StreamSource.class) {
			result = toStreamSource();
		} else if (sourceClass == DOMSource.class) {
			result = toDOMSource();
		} else if (sourceClass == SAXSource.class) {
			result = toSAXSource();
		} else if (sourceClass == StAXSource.class) {
			result = toStAXSource();
		} else {
			throw new SQLException("Specified source (" + sourceClass + ") is not supported");
		}

		// Set only after a Source was built, so an unsupported class leaves the value readable.
		readable = false;
		return (T) result;
	}

	/**
	 * Only values set by setData, setString, setBinaryStream or setCharacterStream can become a
	 * StreamSource; the result forms fail.
	 */
	private StreamSource toStreamSource() throws SQLException {
		StreamSource source = null;

		switch (dataType) {
		
		case TYPE_CLOB:
			source = new StreamSource(((Clob) data).getCharacterStream());
			break;
			
		case TYPE_BLOB:
		case TYPE_BINARY_STREAM:
			source =  new StreamSource(openReader());	
			break;
			
		case TYPE_STRING:
			StringReader data1 = new StringReader((String) data);
			source = new StreamSource(data1);
			break;
			
		case TYPE_OUTPUT_STREAM:
			source =  new StreamSource(openReader());
			break;
			
		case TYPE_CHAR_WRITER:
			source =  new StreamSource(openReader());
			break;
			
		default:
		    throw new SQLException( "Invalid SQLXML object.  Data type is " + 
		        dataType);
		}
		
		return source;
		
	}

	private DOMSource toDOMSource() throws SQLException {
		Document document = null;
		DocumentBuilder builder = null;
		DocumentBuilderFactory factory = null;
		try {
			factory = DocumentBuilderFactory.newInstance();
			// make document builder factory secure
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// The document is parsed from the same input a SAXSource would give, so the same data
			// types are supported.
			builder = factory.newDocumentBuilder();
			SAXSource saxSource = toSAXSource();
			document = builder.parse(saxSource.getInputSource());
			return new DOMSource(document);
		} catch (Exception e) {
			throw new SQLException("Error creating DOM Source: " + e);
		}
	}

	private SAXSource toSAXSource() throws SQLException {
		SAXParser parser = null;
		XMLReader reader = null;
		SAXParserFactory spf;
		try {
			spf = SAXParserFactory.newInstance();
	        // make parser factory secure
            spf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			parser = spf.newSAXParser();
			InputSource source;
			switch (dataType) {
			
			case TYPE_CLOB:
				source = new InputSource(((Clob) data).getCharacterStream());
				break;			
			case TYPE_BLOB:
			case TYPE_BINARY_STREAM:
				source = new InputSource(openReader());
				break;				
			case TYPE_STRING:
				StringReader data1 = new StringReader((String) data);
				source = new InputSource(data1);
				break;				
			case TYPE_OUTPUT_STREAM:
				source = new InputSource(openReader());
				break;				
			case TYPE_CHAR_WRITER:
				source = new InputSource(openReader());
				break;				
			default:
				throw new SQLException( "Invalid SQLXML object.  Data type is " + 
				        dataType);
			}
			reader = parser.getXMLReader();
			return new SAXSource(reader, source);
		} catch (Exception e) {
			// This message is shared with the DOM path, so it does not show which Source type
			// failed.
			throw new SQLException("Error creating DOM Source: " + e);
		}
	}

	private StAXSource toStAXSource() throws SQLException {        
		XMLInputFactory factory = null;
		XMLStreamReader xsr = null;
		try {
			factory = XMLInputFactory.newInstance();
			// External entities and DTDs are turned off for StAX reading.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			switch (dataType) {
			
			case TYPE_CLOB:
				xsr = factory.createXMLStreamReader(((Clob) data).getCharacterStream());
				break;		
			case TYPE_BLOB:
			case TYPE_BINARY_STREAM:
			case TYPE_OUTPUT_STREAM:
			case TYPE_CHAR_WRITER:
				xsr = factory.createXMLStreamReader(openReader());
				break;		
			case TYPE_STRING:
				xsr = factory.createXMLStreamReader(new StringReader((String) data));
				break;			
			case TYPE_STREAM_RESULT:
			// For these types no reader is made, so the StAXSource is built with null and that
			// construction fails inside the try.
			case TYPE_DOM_RESULT:
			case TYPE_SAX_RESULT:
			case TYPE_STAX_RESULT:
			    break;
			default:
				throw new SQLException( "Invalid SQLXML object.  Data type is " + 
				        dataType);
			} 
			return new StAXSource(xsr);
		} catch (Exception e) {
			throw new SQLException("Error creating DOM Source: " + e);
		}
	}

	/**
	 * Returns a stream that can be used to set the XML value for this SQLXML
	 * instance. The data is buffered in memory.
	 * 
	 * @return the stream to which data can be written.
	 * @throws SQLException
	 *             if the object cannot be written
	 */
	@Override
	public OutputStream setBinaryStream() throws SQLException {
		checkWritable();
		// Written bytes stay in memory until they are read back through toString.
		data = new ByteArrayOutputStream();
		dataType = TYPE_OUTPUT_STREAM;
		writable = false;
		return (OutputStream) data;

	}

	/**
	 * Returns a stream to be used to write the XML value designated by this
	 * SQLXML instance. The data is buffered in a character array.
	 * 
	 * @return a stream to which data can be written.
	 * @throws SQLException
	 *             if an error occurs
	 */
	@Override
	public 	Writer setCharacterStream() throws SQLException {
		checkWritable();
		data = new CharArrayWriter();
		dataType = TYPE_CHAR_WRITER;
		writable = false;
		return (Writer) data;
		
	}

	/**
	 * Sets the XML value designated by this SQLXML instance to the given String
	 * representation.
	 * 
	 * @param value
	 *            for the XML value
	 * @throws SQLException
	 *             if the object cannot be written
	 */
	@Override
	public void setString(String value) throws SQLException {
		checkWritable(); 
		data = value;
		dataType = TYPE_STRING;
		writable = false;
	}

	/**
	 * Returns a Result for setting the XML value designated by this SQLXML
	 * instance. StreamResult, DOMResult, SAXResult and StAXResult are
	 * supported.
	 * 
	 * @param resultClass
	 *            The class of the result being requested.
	 * @return Returns a Result for setting the XML value.
	 * @throws SQLException
	 *             if there is an error processing the XML value
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Result> T setResult(Class<T> resultClass) throws SQLException {
		checkWritable();

		Result result = null;

		if (resultClass == StreamResult.class) {
			result = newStreamResult();
		} else if (resultClass == DOMResult.class) {
			result = newDOMResult();
		} else if (resultClass == SAXResult.class) {
			result = newSAXResult();
		} else if (resultClass == StAXResult.class) {
			result = newStAXResult();
		} else {
			throw new SQLException("Specified result (" + resultClass + ") is not supported");
		}

		// Writing is closed only after a supported Result was made; an unsupported class leaves
		// the value writable.
		writable = false;
		return (T) result;
	}

	private StreamResult newStreamResult() {
		data =  new StreamResult(new ByteArrayOutputStream());
		dataType = TYPE_STREAM_RESULT;
		return (StreamResult) data;
	}

	private DOMResult newDOMResult() {
		data = new DOMResult();
		dataType = TYPE_DOM_RESULT;
		return (DOMResult) data;
	}

	private SAXResult newSAXResult() {
		data = new BufferedSaxResult();
		dataType = TYPE_SAX_RESULT;
		return (SAXResult) data;
	}

	private StAXResult newStAXResult() throws SQLException {
		OutputStream os = null;
		OutputStreamWriter osw = null;
		// The pipe is kept on the object so later reads find what the StAX writer wrote.
		if ( pipe == null) {
			pipe = new com.ibm.fluidquery.googlebigqueryutil.PipeBuffer();
		} else {
			try {
			    pipe.commit();
			} catch ( com.ibm.fluidquery.googlebigqueryutil.UtilException e) {
			    // ignore
			}
		}
		os =  pipe.getOutputStream();
		// The writer uses the platform default charset.
		osw = new OutputStreamWriter(os);
		try {
			data = new StAXResult( 
					XMLOutputFactory.newInstance().createXMLStreamWriter(osw));
		} catch (Exception e) {
			throw new SQLException( e.getMessage());
		}
		dataType = TYPE_STAX_RESULT;
		return (StAXResult) data;
	}

}

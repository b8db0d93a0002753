package com.ibm.es.nuvo.parser.binary;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.parser.ExtractedInputStream;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * This class classifies a stream as binary or text, and as a MIME type. It uses configured magic
 * numbers, an HTML probe, a strict UTF-8 decode and ICU charset detection.
 */
public class BinaryRecognizer 
{
	 private static final String copyright = "Example Corp Confidential Source Materials "+
	 											"\u00a9 Copyright Example Corp. 2006, 2012.   "+
	 											"Restricted Rights - "+ 
	 											"Use, duplication or disclosure restricted by "+ 
	 											"Contract with Example Corp.";
	 
	private static final String UTF_8 = "UTF-8";
	private static final String BIG5 = "Big5";
	private static final String BIG5_HKSCS = "Big5-HKSCS";
	
	private final static String [] STRICT_ENCODINGS_LIST = 
	{
		 UTF_8
	};

	
	private String declaredEncoding 	= null;
	private ExtractedInputStream input  = null;
	private byte buf [] 				= null;

	 /**
	  * Init function. 
	  * Loads preset file signatures before the calls to determineMimeType() or determineContent()
	  * @param config configuration stream
	  * @throws ExtendedException 
	  */	
	public static void init(InputStream config) throws ExtendedException
	{
		// This must succeed before determineMimeType or determineContent is called. Without loaded
		// signatures, both throw G0191E.BINARY_RECOGNIZER_INIT_FAILED.
		BinaryRecognizerConfig.loadConfiguration(config);		
	}

	public BinaryRecognizer(ExtractedInputStream input, String declaredEncoding) 
		throws IOException,  ExtendedException
	{
		this.input = input;
		this.declaredEncoding = declaredEncoding;
	}
	
	public class MimeTypeResult
	{
		private String recognizedMimeType = null;
		private StringBuffer comments     = null;
		/**
		 * @return the recognizedMimeType
		 */
		public String getRecognizedMimeType()
		{
			return recognizedMimeType;
		}
		/**
		 * @param recognizedMimeType the recognizedMimeType to set
		 */
		public void setRecognizedMimeType(String recognizedMimeType)
		{
			this.recognizedMimeType = recognizedMimeType;
		}
		/**
		 * @return the comments
		 */
		public StringBuffer getComments()
		{
			return comments;
		}
		/**
		 * @param comments the comments to set
		 */
		public void setComments(StringBuffer comments)
		{
			this.comments = comments;
		}

	}

	public class ContentTypeResult extends MimeTypeResult
	{
		private String encoding 				= null;
		private boolean binary 					= false;
		private boolean strictBinary 			= false;
		private char[] decodedTextualContent 	= null;
		
	/**
	 * @return the decodedTextualContent
	 */
	public char[] getDecodedTextualContent()
	{
		return decodedTextualContent;
	}
	/**
	 * @param decodedTextualContent the decodedTextualContent to set
	 */
	public void setDecodedTextualContent(char[] decodedTextualContent)
	{
		this.decodedTextualContent = decodedTextualContent;
	}
		/**
		 * @return the binary
		 */
		public boolean isBinary()
		{
			return binary;
		}
		/**
		 * @param binary the binary to set
		 */
		public void setBinary(boolean binary)
		{
			this.binary = binary;
		}
		/**
		 * @return the encoding
		 */
		public String getEncoding()
		{
			return encoding;
		}
		/**
		 * @param encoding the encoding to set
		 */
		public void setEncoding(String encoding)
		{
			this.encoding = encoding;
		}
		/**
		 * @return the strictBinary
		 */
		public boolean isStrictBinary()
		{
			return strictBinary;
		}
		/**
		 * @param strictBinary the strictBinary to set
		 */
		public void setStrictBinary(boolean strictBinary)
		{
			this.strictBinary = strictBinary;
		}
	}
	 /**
	  * Checks magic numbers and return the recognized mime type or null if no match
	  * @return the MIME type of the file or null if no match 
	  * @throws IOException 
	  * @throws ExtendedException 
	  */
	public MimeTypeResult determineMimeType() 
		throws IOException, ExtendedException
	{
		MimeTypeResult result = new MimeTypeResult();
		
		if(BinaryRecognizerConfig.getSignatures() == null)
		{
			throw new ExtendedException(new Message("G0191E.BINARY_RECOGNIZER_INIT_FAILED"));
		}
		
		result.setComments(new StringBuffer());
		
		int bufferSize = BinaryRecognizerConfig.getTextBufferSize();
		
		// read no more than what is available
		int bufLength = Math.min(bufferSize, input.available());
		buf = new byte[bufLength];
		int pos = 0, remain = bufLength;
		int len;

		// Empty input is reported as UTF-8 text and gets no signature check.
		if(bufLength == 0)
		{
			result.getComments().append("strict encoding UTF-8 found");
			// Every return path resets input, so the caller can read the stream again from where
			// it was reset to.
			input.reset();
			return result;
		}

		PushbackInputStream pis = new PushbackInputStream(input, bufLength);
		
		// The loop stops when the sample is full or when a read returns 0 or end of stream. pos
		// ends up as the number of bytes actually read.
		while(remain > 0 && (len = pis.read(buf, pos, remain)) > 0)
		{
			pos += len;
			remain -= len;
		}
		
		if(pos > 0)
		{
			// The first configured signature match takes precedence over the HTML probe.
			MagicNumber match = FileSignatureMatcher.match(buf,
					BinaryRecognizerConfig.getSignaturesTrie());

			//TODO: Add ignore case test
			if (match != null) 
			{
				result.getComments().append("Magic number found " + match.getName());
				result.setRecognizedMimeType(match.getMimeType());
				input.reset();
				return result;
			}
			
			// Assumption. All HTML files start with text which somehow 
			// imply HTML format. Look for "<html" string in the buffer.
			// Test for <HTML is used to exclude some of text files.
			PatternFinder finder = new PatternFinder();
			finder.parse(buf, "<html");
			
			boolean isHTML = finder.isMatch();
			
			if(isHTML)
			{
				result.getComments().append("Determined as HTML file");
				result.setRecognizedMimeType("text/html");
				input.reset();
				return result;				
			}
		}
		input.reset();
		return result;
	}

	 /**
	  * Determines binary or textual input
	  * @return the content type result, telling whether the content is binary
	  * @throws IOException 
	  * @throws ExtendedException 
	  */
	public ContentTypeResult determineContent() 
		throws IOException, ExtendedException
	{
		ContentTypeResult result = new ContentTypeResult();

		if(BinaryRecognizerConfig.getSignatures() == null)
		{
			throw new ExtendedException(new Message("G0191E.BINARY_RECOGNIZER_INIT_FAILED"));
		}
		
		result.setComments(new StringBuffer());
	
		int encodingDetectionConfidence = 
			BinaryRecognizerConfig.getEncodingDetectionConfidence();

		int bufferSize = BinaryRecognizerConfig.getTextBufferSize();
		
		// read no more than what is available
		int bufLength = Math.min(bufferSize, input.available());
		buf = new byte[bufLength];
		int pos = 0, remain = bufLength;
		int len;

		if(bufLength == 0)
		{
			result.setEncoding(UTF_8);
			result.getComments().append("strict encoding UTF-8 found");
			result.setBinary(false);
			input.reset();
			return result;
		}

		PushbackInputStream pis = new PushbackInputStream(input, bufLength);
		
		while(remain > 0 && (len = pis.read(buf, pos, remain)) > 0)
		{
			pos += len;
			remain -= len;
		}
		
		if(pos > 0)
		{
			MagicNumber match = FileSignatureMatcher.match(buf,
					BinaryRecognizerConfig.getSignaturesTrie());

			//TODO: Add ignore case test
			if (match != null) 
			{
				result.getComments().append("Magic number found " + match.getName() + "\n");
				result.setRecognizedMimeType(match.getMimeType());

				// Only a signature whose MIME type is text/plain counts as text. Any other match,
				// including one with a null MIME type, is strictly binary.
				if(match.getMimeType() != null && match.getMimeType().equals("text/plain"))
				{
					result.setBinary(false);
					result.setStrictBinary(false);
				}

				else
				{
					result.setBinary(true);
					result.setStrictBinary(true);
				}
				input.reset();
				return result;
			}
			
			// Assumption. All HTML files start with text which somehow imply
			// HTML format. Look for "<html" string in the buffer.
			// Test for <HTML is used to exclude some of text files.
			PatternFinder finder = new PatternFinder();
			finder.parse(buf, "<html");
			
			boolean isHTML = finder.isMatch();
			
			if(isHTML)
			{
				result.getComments().append("Determined as HTML file\n");
				// HTML is flagged binary here even though its MIME type is text/html.
				result.setBinary(true);
				result.setRecognizedMimeType("text/html");
				input.reset();
				return result;				
			}
			
			// Mark binary if Illegal Byte Sequence.  Limited to failures caused by
			// incorrectly formed bytes.  Other anomalies will remain undetected.
			for(int j=0;j<STRICT_ENCODINGS_LIST.length;j++)
			{		
				try
				{
					CharsetDecoder dec = Charset.forName(STRICT_ENCODINGS_LIST[j]).newDecoder();
					dec.decode(ByteBuffer.wrap(buf));
					
					// for a strict encoding other than UTF_8 a successful decode
					// breaks the encoding loop
					if(!STRICT_ENCODINGS_LIST[j].equals(UTF_8))
					{
						result.setBinary(false);
						break;
					}
					
					// decode is a success from strict UTF_8
					result.setEncoding(STRICT_ENCODINGS_LIST[j]);
					result.getComments().append("strict encoding UTF-8 found\n");
					result.setBinary(false);
					input.reset();
					return result;
				}
				
				catch(Exception e)
				{
					result.setBinary(true);
				}
			}		
			
			CharsetDetector detector = new CharsetDetector();
			// Detection sees only the pos bytes actually read. Any declared encoding is passed
			// along as a hint.
			detector.setText(new ByteArrayInputStream(buf, 0, pos));
			if(declaredEncoding != null)
				detector.setDeclaredEncoding(declaredEncoding);
			CharsetMatch c_match = detector.detect();
			if(c_match != null)
			{
				if(c_match.getConfidence() >= encodingDetectionConfidence)
				{
					// An unsupported top match is replaced by the second match only if that one
					// also meets the threshold and is supported. Otherwise the unsupported name is
					// kept as the encoding.
					if(!Charset.isSupported(c_match.getName()))
					{
						CharsetMatch c_matches[] = detector.detectAll();
						if(c_matches != null && c_matches.length > 1
								&& c_matches[1].getConfidence() >= encodingDetectionConfidence
								&& Charset.isSupported(c_matches[1].getName()))
						{
							result.getComments().append("encoding [" + c_match.getName()													
													+ "(" + c_match.getConfidence()
													+ ")] is not supported, trying to use the second-scoring encoding"
													+ "\n");
							c_match = c_matches[1];
						}
					}
					
					result.getComments().append("encoding [" + c_match.getName()
												+ "(" + c_match.getConfidence()
												+ ")] auto detected with score more than "
												+ encodingDetectionConfidence
												+ "\n");
					result.setEncoding(c_match.getName());
				}
				else
				{
					result.getComments().append("encoding [" + c_match.getName()
												+ "(" + c_match.getConfidence()
												+ ")] auto detected with score less than "
												+ encodingDetectionConfidence
												+ "\n");
				}
			}

			PushbackInputStream tempBuf = null;
			// Having Encoding, now decode the input stream to determine if the encoding
			// determined results in the IllegalByteSequence
			if(result.getEncoding() != null)
			{
                // Big5-HKSCS is a superset of Big5, so Big5 input decodes under it as well.
                String c_encoding = result.getEncoding();
                // treat Big5 as Big5-HKSCS
                if (result.getEncoding().equals(BIG5))
                	c_encoding = BIG5_HKSCS ;
				// Decode Input Stream. An Exception like "MALFORMED_INPUT" and "UNMAPPABLE_CHARACTER"
				// would be undecipherable.  Exception is only thrown IF outside the range of the
				// accepted encoding, i.e., misinterpretation.
				try
				{
					// This validation pass re-reads everything available, not just the sample. A
					// malformed byte anywhere therefore keeps the result binary.
					input.reset();
					tempBuf = new PushbackInputStream(input, input.available());
					buf = new byte[input.available()];
					len = 0;
					pos = 0;
					remain = input.available();
					while(remain > 0 && (len = tempBuf.read(buf, pos, remain)) > 0)
					{
						pos += len;
						remain -= len;
					}

					// Decode buf.  Buf is created specific to length of file.
					CharsetDecoder dec = Charset.forName(c_encoding).newDecoder();
					dec.decode(ByteBuffer.wrap(buf));
					// The input is marked text only when the whole input decodes cleanly. On
					// failure, binary keeps the value set by the failed UTF-8 attempt.
					result.setBinary(false);
					return result;
				}

				catch (Exception e)
				{
					// c_match is non-null here, because an encoding is set only from a detector
					// match.
					result.getComments().append("decode validation for [" + c_match.getName()
							+ "(" + c_match.getConfidence()
							+ ")] failed with Exception[" + e.getMessage()
							+ "]\n");
					return result;
				}

				finally 
				{
					// The reset runs after either return value has been computed.
					input.reset();
				}
			}
			
			else
			{
				// With no encoding confidently detected, the input is treated as binary.
				result.setBinary(true);
				input.reset();
				return result;
			}
		}
		
		// This is reached only when nothing could be read. The result then has no encoding and
		// binary stays false.
		return result;
	}

	public static long total_time     = 0;
	public static long throughput     = 0;
	public static long binary_counter = 0;
	public static long textual_counter = 0;
	
	public static void main(String [] args) 
	{
		if (args.length != 4) 
		{
			usage();
			System.exit(1);
		}
		
		String inputData 		= null;
		String configFile 		= null;

		if (args[0].equals("-dir") || args[0].equals("-file")) 
		{
			inputData = args[1];
		}
			
		else {
			usage();
			System.exit(1);
		}

		//Configuration  Parameters
		if (args[2].equals("-config") ) 
		{
			configFile = args[3]; 
		} 
		else 
		{
			usage(); System.exit(1);
		}
	
		try 
		{
			init(new java.io.FileInputStream(configFile));
		} 
		catch (java.io.FileNotFoundException e)
		{
			 e.printStackTrace();
		}
		catch (ExtendedException e)
		{
			e.printStackTrace();
		}
		
		File data = new File(inputData);

		System.out.println("File Name\t\t\t\t\t     isBinary\t\t Comments");
		System.out.println("-------------------------------------------------------------");

		if(data.isDirectory()) 
		{
			processDirectory(data);
		}
		else 
		{
			processFile(data);
		}

		System.out.println("-------------------------------------------------------------");
		System.out.println("End recognition");
		System.out.println("Total time is: " + total_time);
		System.out.println("Found " + binary_counter + "  binary files");
		System.out.println("Found " + textual_counter + "  textual files");
		// total_time is in milliseconds and is divided down to whole seconds, with at least 1
		// second. For example, 5000 bytes over 2500 ms gives 5000 / 2 = 2500.
		System.out.println("Throughtput bytes/sec: " + throughput / Math.max(total_time / 1000, 1));
	 }  

	 private static void usage()
	 {
		System.out.println("Usage: -dir <directory> | -file < file>  -config <config> \n");
		System.out.println("");
		System.out.println("\twhere:");
		System.out.println("\t-dir   : input directory");
		System.out.println("\t-file  : file name");
		System.out.println("\t-config: cofiguratio file name");
	 }

	 private static void processFile(File file) 
	 {
		  try 
		  {
			byte [] data = BinaryRecognizer.getBytesFromFile(file);
			throughput += data.length;
			long tt = System.currentTimeMillis();
			ExtractedInputStream eis = 
					new ExtractedInputStream(new java.io.ByteArrayInputStream(data));
			BinaryRecognizer recognizer = new BinaryRecognizer(eis, null); 
			ContentTypeResult result = recognizer.determineContent();
			total_time += System.currentTimeMillis() - tt; 
			if((result != null) && result.isBinary())
			{
				binary_counter++;
			}
			else
			{
				textual_counter++;
			}
			System.out.println(" " + file.getName() + "\t\t\t\t " +
					result.isBinary() + "   ("+ result.getComments() + ")");
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} catch (ExtendedException e)
		{
			e.printStackTrace();
		}
	 }

	 private static void processDirectory(File dir)
	 {
		 File [] files = dir.listFiles();

		 for(int i=0; i<files.length; i++) 
		 {
		  	if(files[i].isDirectory()) 
		  	{
		  		processDirectory(files[i]);
		  	} 
		  	else 
		  	{
		   		processFile(files[i]);
		  	}
		 }
	 }

	// Returns the contents of the file in a byte array.
	public static byte[] getBytesFromFile(File file) throws IOException
	{
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int)length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// The loop reads until the array is full or the stream ends. A short file causes the
		// IOException below.
		while (offset < bytes.length
				&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "+file.getName());
		}
		// Close the input stream and return bytes
		is.close();
		return bytes;
	}
}

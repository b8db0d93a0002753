/*
 * Extracts the text of a PDF with PDFBox and reports it as a single segment. The input is buffered
 * for random access, parsed into a COS document, wrapped in a PDDocument and stripped of text
 * across all pages. When isDocParent is true, startDocument and endDocument bracket the segment.
 * Failures become parser exceptions carrying the decoded URI, and a message that mentions
 * decryption is reported as protected content. open must run first to set the parser name and
 * fall-back parser name.
 */
package com.ibm.es.nuvo.parser.pdf;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.parser.AbstractTextParser;
import com.ibm.es.nuvo.parser.ExtractedInputStream;
import com.ibm.es.nuvo.parser.FileCursor;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.parser.ParserHandler;
import com.ibm.es.nuvo.parser.ProtectedOrEncryptedException;
import com.ibm.es.nuvo.parser.Segment;

import java.io.IOException;
import java.util.Properties;

import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.io.RandomAccessBufferedFileInputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class PDFParser extends AbstractTextParser {

	private static final String copyright = "Example Co. Confidential OCO Source Materials "
			+ "© Copyright Example Co. 2006, 2012.   "
			+ "US Government Users Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Co.";


	private Properties params;
	
	
	/* (non-Javadoc)
	 * @see Parser#open(java.util.Properties)
	 */
	public void open(Properties props) {
		// The name comes from "parser.name" and the fall-back parser from "fall.back.parser".
		this.params = props;
		
		this.name = params.getProperty("parser.name");
		if(params != null) {
			this.fallBackParserName = params.getProperty("fall.back.parser");
		}
	}


	public FileCursor parseText(String uri, Metadata metadata, ExtractedInputStream input,
			ParserHandler handler, boolean isDocParent, String detectedCharset) throws ParserException {
		
		if (isDocParent) {
			handler.startDocument(uri, metadata);
		}
		
				
		String parsedText = null;	
	    PDFTextStripper pdfStripper = null;
	    PDDocument pdDoc = null;
	    COSDocument cosDoc = null;
        
	    
	    // load PDF, parse, transform into text
		
		org.apache.pdfbox.pdfparser.PDFParser parser;
		// Declared outside the try so the catch can close the buffered source if building the
		// PDFBox parser fails after the source was created.
		RandomAccessBufferedFileInputStream pdfSource = null;
		try {
            parser =
               new org.apache.pdfbox.pdfparser.PDFParser(pdfSource = new RandomAccessBufferedFileInputStream(input));
        }
        catch (IOException e) {
            if (pdfSource != null) {
                try {
                    pdfSource.close();
                } catch (IOException ignored) {
                }
            }
            // The URI is base64-encoded and is decoded as UTF-8 for the exception message.
            throw new PDFParserException(InyoUtil.base64ToString(uri, "UTF-8"));
        }
				
        try{
               parser.parse();
               cosDoc =  parser.getDocument();
			   pdfStripper = new PDFTextStripper();
               pdDoc =  new PDDocument(cosDoc);
			   int pageNumber = pdDoc.getNumberOfPages();
               // Start page 1 and end page getNumberOfPages cover every page. Sorting by position
               // orders text by where it sits on the page, and bead separation follows article
               // threads.
               pdfStripper.setStartPage(1);
			   pdfStripper.setSortByPosition(true);
			   pdfStripper.setShouldSeparateByBeads(true);
			   pdfStripper.setEndPage(pageNumber);
               parsedText = pdfStripper.getText(pdDoc);
               
        } catch (Exception e) {
            
            // Only the message text is examined. A message containing "decrypting" means protected
            // or encrypted content, while a null message falls through to the generic PDF failure.
            if (e.getMessage() != null && e.getMessage().indexOf("decrypting") != -1) {
               throw new ProtectedOrEncryptedException(e, new Object[] {this.name, 
                                                                    InyoUtil.base64ToString(uri, "UTF-8")});
            }
            throw new PDFParserException(InyoUtil.base64ToString(uri, "UTF-8"));
         } finally {
            // Closes the COS document, the PDDocument and the source. Any close failure throws
            // ParserException, which replaces an exception already leaving the try block.
            try {
                if (cosDoc != null) {
                    cosDoc.close();
                }
                if (pdDoc != null) {
                    pdDoc.close();
                }
                pdfSource.close();

            } catch (Exception e) {
    		    	throw new ParserException(InyoUtil.base64ToString(uri, "UTF-8"), e);
            }
        }
        
		// add parsed text content as a segment
		 
		if (parsedText != null) {  
			// The whole text goes out as one segment that spans offset 0 to its full length.
			handler.addSegment(Segment.newSegment(null, parsedText.toCharArray(), 0, parsedText.length(), 0)); 
		}

		// finish parsing

		if (isDocParent) {
			handler.endDocument();
			}

		// No cursor is kept, so the caller always receives null.
		return null;
	}


	/* (non-Javadoc)
	 * @see Parser#close()
	 */
	public void close() throws ParserException {

	}


	/* (non-Javadoc)
	 * @see Parser#getFallBackParserName()
	 */
	public String getFallBackParserName() {
		return fallBackParserName;
	}

	/* (non-Javadoc)
	 * @see Parser#clean()
	 */
	public void clean() throws ParserException {
 
	}


}

/*
 * Wraps one archive member for parsing, either a TrueZIP TFile or a JunRAR header with its
 * Archive; the trueZip flag set by the constructor picks the branch in each accessor. newStream
 * opens the member's bytes, and the name methods build display paths from the enclosing archives
 * or from parentName. RAR members are unpacked fully into memory unless their unpacked size
 * exceeds a limit read once from configuration and cached in a static field. The four-argument
 * constructor also sets the stellent flag and a temp file name, which ExtractedInputStream then
 * uses with getPath instead of newStream.
 */
package com.ibm.es.nuvo.parser;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.volume.FileVolume;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

public class ExtractedDocument {

    static private final String copyright = "Acme Software Confidential OCO Source Materials"
	    + " \u00A9 Copyright Acme Software 2006, 2012."
	    + "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.";

    private final static Logger s_logger = Logger
	    .getLogger(ExtractedDocument.class.getName());

    public TFile entry;

    private Archive archive;

    private FileHeader rarEntry;

    private String parentName;

    private String tempFileName;

    private String fileName;

    /**
     * -1 means not yet read; after the first call it holds a value of at least 1000000 for the
     * life of the class.
     */
    private static int maxExtractedDocumentSizeBytes = -1;

    private boolean trueZip;
    
    private boolean stellentParserNeeded = false;

      

    public ExtractedDocument(TFile entry) {
	trueZip = true;
	this.entry = entry;
    }

    /**
     * parentName is converted with InyoUtil.base64ToString here and in the other constructors that
     * take it; the single-TFile constructor leaves it null.
     */
    public ExtractedDocument(Archive archive, FileHeader entry,
	    String parentName) {
	trueZip = false;
	this.archive = archive;
	rarEntry = entry;
	this.parentName = InyoUtil.base64ToString(parentName, "UTF-8");
    }

    public ExtractedDocument(TFile entry, String parentName) {
	trueZip = true;
	this.entry = entry;
	this.parentName = InyoUtil.base64ToString(parentName, "UTF-8");
    }

    public ExtractedDocument(TFile entry, String tempFileName, String fileName, String parentName) {
	trueZip = true;
	this.stellentParserNeeded = true;
	this.entry = entry;
	this.tempFileName = tempFileName;
	this.fileName = fileName;
	this.parentName = InyoUtil.base64ToString(parentName, "UTF-8");
    }

    /**
     * The TrueZIP prefix holds the names of the archives enclosing the entry, each followed by the
     * separator, and it excludes the top-level archive itself.
     */
    public String getFullDocumentName() {
	String entryName;
	String parentPrefix = "";
	LinkedList<String> parentNames = new LinkedList<String>();

	if (trueZip) {
	    entryName = entry.getName();

	    TFile parent;
	    TFile topParent = entry.getTopLevelArchive();
	    for (parent = entry.getEnclArchive(); parent != null
		    && parent != topParent; parent = parent.getEnclArchive()) {
		parentNames.addFirst(parent.getName());
	    }

	    while (parentNames.size() > 0) {
		parentPrefix += parentNames.removeLast() + TFile.separator;
	    }
	} else {
	    FileVolume fv;
	    fv = (FileVolume) archive.getVolume();
	    // RAR names are the volume file name, then "/../", then the member name, for example
	    // "x.rar/../dir/doc.txt".
	    parentPrefix = fv.getFile().getName() + "/../";
	    entryName = rarEntry.getFileName();
	}

	return parentPrefix + entryName;
    }

    /*
     * this is similar to getFullDocumentName but is more canonical - we just concat the parent name
     * with the subarchive/file path not worrying about the system name of the nested file itself.
     */
    public String getLogicalFullDocumentName() {
      String fullDocumentName = null;
      if (trueZip) {
        String topName = entry.getTopLevelArchive().getAbsolutePath();
        int topNameLength = topName.length();
        String entryPath = entry.getPath();
	String nn;
	// When the entry path is longer than the top-level path plus one separator character, the
	// remainder becomes the inner name; for example, top /t/a.zip and entry /t/a.zip/dir/doc.txt
	// give dir/doc.txt. Otherwise fileName is used, which stays null unless the four-argument
	// constructor set it.
	if(entryPath.length() > (topNameLength+1)){
	  nn = entryPath.substring(topNameLength+1);
	}else{
	  nn = fileName;
	}
	fullDocumentName = parentName + "/" + nn;
      } else {
	fullDocumentName = parentName + "/" + rarEntry.getFileName();
      }

      /* convert backslash separators to forward slashes */
      fullDocumentName = fullDocumentName.replaceAll("\\\\", "/");
      return fullDocumentName;
    }
    
    /**
     * The TrueZIP branch returns a live stream. The RAR branch returns an in-memory copy of the
     * member.
     */
    public InputStream newStream() throws ParserException {
	String tmpFileName = null;
	if (trueZip) {
	    try {
	        tmpFileName = entry.getName();
	        return new TFileInputStream(entry);
            } catch (Exception e_) {
                // Is the document encrypted?
              if ((e_.getCause() instanceof ZipException)
                  && ((e_.getCause().getMessage()).contains("encrypted compression method"))
                  && ((e_.getCause().getMessage()).contains("is not supported"))) {
                
                // Both phrases must appear in the ZipException message text; any other wording
                // goes to CorruptedDocumentException instead.
                Message msg = new Message(
                    "P0031E.PROTECTED_OR_ENCRYPTED_DOCUMENT");
                msg.addArgument("ZIPParser");
                
                // use the logical full document name here.
                msg.addArgument(this.getLogicalFullDocumentName());
                
                throw new ParserException(msg);
              } else {
                throw new CorruptedDocumentException(e_, "ZIPParser", this.getParentName());
              }
	    }
	} else {
	    try {
		tmpFileName = rarEntry.getFileName();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// Avoid unpacking very large documents with the JunRAR parsing.  If the
		// unpacked size is greater than the maxExtractedDocumentSizeBytes configuration,
		// then "extract" a zero-byte member.
		long unpackedSize = rarEntry.getFullUnpackSize();
		// A size of 0 or below always extracts. Otherwise a member over the limit gives an empty
		// stream; for example, a 2000000000-byte member with the default limit of 1000000000.
		if (unpackedSize > 0 &&
		  unpackedSize > getMaxExtractedDocumentSizeBytes()) {
		  s_logger.log(Level.WARNING,
		      "Extracted file " + tmpFileName + " not indexed, unpacked size (" + unpackedSize +
		      ") exceeds configured maxExtractedDocumentSizeBytes (" + getMaxExtractedDocumentSizeBytes() +")");
		} else {
		   
		  archive.extractFile(rarEntry, out);
		}

		// The whole member is held in memory in out before being wrapped.
		return new ByteArrayInputStream(out.toByteArray());
	    } catch (Exception e_) {
		// Any failure, including one from the size check, is rethrown with tmpFileName, which is
		// null if getFileName itself failed.
		throw new ParserException(tmpFileName, e_);
	    }
	}
    }

    // getDocumentName retrieves the name of the compressed/archived document.
    public String getDocumentName() {
	if (trueZip) {
	    return entry.getName();
	} else {
	    return rarEntry.getFileName();
	}
    }

    public String getParentName() {
	return parentName;
    }

    /**
     * Only TrueZIP entries have a path; RAR members return null.
     */
    public String getPath() throws IOException {
	if (trueZip) {
	    return entry.getCanonicalPath();
	} else {
	    return null;
	}
    }
    
    public String getTempFileName() {
	return tempFileName;
    }

    public long getDocumentSize() {
	if (trueZip) {
	    return entry.length();
	} else {
	    return rarEntry.getFullUnpackSize();
	}
    }

    public boolean isDirectory() {
	if (trueZip) {
	    return entry.isDirectory();
	} else {
	    return rarEntry.isDirectory();
	}
    }

    public long length() {
	if (trueZip) {
	    return entry.getAbsoluteFile().length();
	} else {
	    return rarEntry.getFullUnpackSize();
	}
    }

    public void close() {

    }
    
    public boolean isStellentParserNeeded() {
	return stellentParserNeeded;
    }
    
    /**
     * private helper method to
     * (a) check the configuration setting for 'maxExtractedDocumentSizeBytes',
     * which limits the size of files extracted from archive/compound-docs, and
     * (b) return its value.
     */
    private static int getMaxExtractedDocumentSizeBytes() {
      // Values under 1000000 and any failure reading the configuration both fall back to
      // 1000000000; for example, a configured 500000 is replaced.
      if (maxExtractedDocumentSizeBytes < 0) {
        try {
          maxExtractedDocumentSizeBytes = CFG.System().getMaxExtractedDocumentSizeBytes();
          if (maxExtractedDocumentSizeBytes < 1000000) {
            s_logger.log(Level.SEVERE, "Invalid maxExtractedDocumentSizeBytes value " +
                maxExtractedDocumentSizeBytes + ", resetting to default of 1 GB (1000000000 bytes)");
            maxExtractedDocumentSizeBytes = 1000000000;
          }
          if (s_logger.isLoggable(Level.FINE)) {
            s_logger.log(Level.FINE, "Read maxExtractedDocumentSizeBytes=" +
                maxExtractedDocumentSizeBytes);
          }
        } catch (Exception e) {
          s_logger.log(Level.SEVERE, "Failed checking maxExtractedDocumentSizeBytes, please check this setting in config.xml file, resetting to default of 1 GB (1000000000 bytes): " +
              ExtendedException.getFormattedText(e));
          maxExtractedDocumentSizeBytes = 1000000000;
        }
      }

      return maxExtractedDocumentSizeBytes;
    }
}

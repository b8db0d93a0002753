/*
 * Copies an archive stream into a temporary file and opens it, either as a RAR archive through
 * junrar or through TrueZIP with xps added as a zip-handled scheme. The opened archive is returned
 * wrapped in a FileCursor. createFile names the temp file from the uri or the mime type and
 * rejects zip data whose first header has the encryption flag. parseText picks RAR or TrueZIP from
 * the mime.type metadata entry. For archives it cannot read it raises
 * UnsupportedArchiveFormatException, which the log messages tie to reverting to the fallback
 * parser. The temp file stays on disk while a returned cursor uses it, and the failure paths try
 * to delete it.
 */
package com.ibm.es.nuvo.parser.zip;

import com.github.junrar.Archive;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.normalizer.ExtensionMimetypeMap;
import com.ibm.es.nuvo.parser.AbstractTextParser;
import com.ibm.es.nuvo.parser.ExtractedInputStream;
import com.ibm.es.nuvo.parser.FileCursor;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.parser.ParserHandler;
import com.ibm.es.nuvo.parser.ParserIOException;
import com.ibm.es.nuvo.parser.ProtectedOrEncryptedException;
import com.ibm.es.nuvo.parser.TextExceedsLimitException;
import com.ibm.es.nuvo.parser.UnsupportedFormatException;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.FsScheme;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriverService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZIPParser extends AbstractTextParser {
    private static final String copyright = "Example Confidential OCO Source Materials " +
            "\u00A9 Copyright Example Corp. 2006, 2012.   " +
            "US Government Users Restricted Rights - Use, duplication or disclosure " +
            "restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

    private static final String s_className = ZIPParser.class.getName();
    private static final String shortClassName = ZIPParser.class.getSimpleName();
    private static final Logger s_logger = Logger.getLogger(s_className);

    /**
     * Resolved once at class load; every temporary archive file is created directly in this
     * directory.
     */
    public static final String pathZipFiles = ConfigurationManager.getTempDir();
    /**
     * Checked before the last-dot extension, so a.tar.gz keeps .tar.gz instead of .gz.
     */
    private static final String[] specialExtensions = { "tar.gz", "tar.bz2" };
    private static final String[] zipExtensions = { "tar.gz", "zip", "tar",
            "bzip2", "gzip", "ear", "jar", "tb2", "exe", "tzp", "odf",
            "tar.bz2", "odt", "odp", "ods", "ots", "odg", "ott", "oth", "odm",
            "otg", "odm", "otg", "odc", "odb", "otp", "rar", "xps" };
	private static final String RAR = "application/x-rar-compressed";
	private static final String MIME_TYPE = "mime.type";

	/**
	 * Kept from open; the parser name and fallback parser name are read from it.
	 */
	private Properties params;
	
	/**
	 * Built by getArchiveDetectorWithXps on first use and reused for all later files of this
	 * instance.
	 */
	private TArchiveDetector archiveDetector;

    @Override
    public void open(Properties properties) { 
        // Also creates the temp directory when it is missing, so createFile can write into it.
        this.params = properties;
        this.name = params.getProperty("parser.name");
	if (params != null) {
        	this.fallBackParserName = params.getProperty("fall.back.parser");
	}
	java.io.File zipPath = new TFile(pathZipFiles);
        if (!zipPath.isDirectory()) {
    		TFile zipTPath = new TFile(pathZipFiles);
            zipTPath.mkdirs();
        }
    }

	/**
	 * Writes the stream to pathZipFiles/ZIPParser_<random base-36 number><extension> and returns
	 * that path; for example, a random 12345 gives ZIPParser_9ix.zip for a .zip uri.
	 */
	public static String createFile(String uri, ExtractedInputStream input, String mimetype)
			throws ParserException {
		FileOutputStream out = null;
		try {
			Random r = new Random();
			String pathName = pathZipFiles + TFile.separator + 
				shortClassName + "_"
					+ Long.toString(Math.abs(r.nextInt(Integer.MAX_VALUE)), 36);
					
			String uri8 = InyoUtil.base64ToString(uri, "UTF-8");
			int extBegin = uri8.lastIndexOf(".");
			String extension = null;
			for (int i = 0; i < specialExtensions.length; i++) {
				if (uri8.endsWith(specialExtensions[i])) {
					extension = "." + specialExtensions[i];
				}
			}
			if (extension == null && extBegin > 0) {
				extension = uri8.substring(extBegin);
			}
			// The extension is kept only if the lowercased uri ends with a known archive
			// extension. It keeps its original case: report.ZIP keeps .ZIP, while report.txt drops
			// to null.
			if (extension != null) {
				boolean isKnownExtension = false;
				uri8 = uri8.toLowerCase();
				for (int i = 0; i < zipExtensions.length && !isKnownExtension; i++) {
					if (uri8.endsWith(zipExtensions[i].toLowerCase())) {
						isKnownExtension = true;
					}
				}
				if (!isKnownExtension) {
					extension = null;
				}
			}

			// The mime type supplies the extension when none was kept, or when a kept extension
			// lacks zip but the mime type ends with /zip, as for a.jar with application/zip. With
			// no extension and no mime type, string concatenation makes the name end in null.
			if (extension == null && mimetype != null
					|| extension != null && mimetype != null
					&& mimetype.endsWith("/zip") && !extension.contains("zip")) {
				extension = ExtensionMimetypeMap
						.getExtesionFromMimetype(mimetype);
			}

			String fileName = pathName + extension;

			out = new FileOutputStream(new File(fileName));
			int read = 0;
			byte[] bytes = new byte[8096];
			// Only the first chunk is checked for the zip header, and it is written before the
			// check, so the finally block must remove the partial file.
			boolean isFirstBytes = true;
			boolean completed = false;
			try {
				while ((read = input.read(bytes)) != -1) {
					out.write(bytes, 0, read);
					if (isFirstBytes) {
						isFirstBytes = false;
						// zip local file header with the encryption flag set
						if (read >= 22 && bytes[0] == 0x50 && bytes[1] == 0x4b
								&& bytes[2] == 0x03 && bytes[3] == 0x04
								&& (bytes[6] & 1) == 1) {
							throw new ProtectedOrEncryptedException(
									"ZIPParser", InyoUtil.base64ToString(uri,
											"UTF-8"));
						}
					}
				}
				out.flush();
				completed = true;
			} finally {
				out.close();
				if (!completed) {
					new File(fileName).delete();
				}
			}
			
			return fileName;
		} catch (ProtectedOrEncryptedException pe) {
			// Rethrown unchanged so the generic handler below does not wrap it.
			throw pe;
		} catch (Exception e) {

			if (e instanceof IOException) {
				IOException ioe = (IOException) e;
				// A disk-full IOException becomes a ParserIOException that carries the
				// out-of-disk-space exception.
				if (InyoUtil.isOutOfDiskSpace(ioe)) {
					InyoException ie = InyoUtil.createOutOfDiskSpaceException(ioe);
					throw new ParserIOException(uri, ie);
				}
			}
			
			// A TextExceedsLimitException cause keeps its type and is rethrown with the uri;
			// anything else becomes a plain ParserException.
			if (e.getCause() != null 
					&& e.getCause() instanceof TextExceedsLimitException) {
				throw new TextExceedsLimitException(uri);
			} else {
				throw new ParserException(uri, e);
			}
		}
	}

	/**
	 * Copies the scheme-to-driver map of TArchiveDetector.ALL and adds xps with the driver
	 * registered for zip; the result is cached in archiveDetector.
	 */
	private TArchiveDetector getArchiveDetectorWithXps() {
		if (archiveDetector != null) {
			return archiveDetector;
		}
		FsScheme.create("xps");
		Map<FsScheme, FsDriver> newMap = new HashMap<FsScheme, FsDriver>();
		Map<FsScheme, FsDriver> map = TArchiveDetector.ALL.get();
		Set<FsScheme> keySet = map.keySet();
		Iterator iterator = keySet.iterator();
		while (iterator.hasNext()) {
			FsScheme fsScheme = (FsScheme) iterator.next();
			FsDriver fsDriver = map.get(fsScheme);
			newMap.put(fsScheme, fsDriver);
			// xps files are handled by the zip driver
			if (fsScheme.toString().equals("zip")) {
				newMap.put(FsScheme.create("xps"), fsDriver);
			}
		}
		archiveDetector = new TArchiveDetector(new ZipDriverService(), newMap);
		return archiveDetector;
	}

    @Override
    public FileCursor parseText(String uri, Metadata metadata, ExtractedInputStream input, ParserHandler handler, boolean isDocParent, String detectedCharset) throws ParserException {
		String mime = metadata.get(MIME_TYPE);
		String fileName = createFile(uri, input, mime);
		Archive archiveRar = null;

		try {
			// Any mime type containing the RAR type goes to junrar; every other type, zip, tar and
			// xps included, goes to TrueZIP.
			if (mime.indexOf(RAR) >= 0) {
				archiveRar = new Archive(new TFile(fileName,
						getArchiveDetectorWithXps()));
				// A RAR with no listable headers is rejected. isEncrypted picks the message code,
				// and any error from it counts as not encrypted.
				if (archiveRar == null || archiveRar.getFileHeaders() == null
						|| archiveRar.getFileHeaders().size() == 0) {
					Message msg = null;
					boolean isEncryptedRar = false;
					try {
						isEncryptedRar = archiveRar.isEncrypted();
					} catch (Throwable e) {
					}
					if (isEncryptedRar) {
						s_logger.warning("The archive file ["
								+ InyoUtil.base64ToString(uri, "UTF-8")
								+ "] is encrypted or password protected, reverting to fallback parser.");
						msg = new Message(
								UnsupportedArchiveFormatException.PROTECTED_MESSAGE_CODE);
						msg.addArgument(InyoUtil.base64ToString(uri, "UTF-8"));
					} else {
						s_logger.warning("The archive file ["
								+ InyoUtil.base64ToString(uri, "UTF-8")
								+ "] format is corrupted or not supported by default parser, reverting to fallback parser.");
						msg = new Message(
								UnsupportedArchiveFormatException.MESSAGE_CODE);
						msg.addArgument(InyoUtil.base64ToString(uri, "UTF-8"));
					}
					throw new UnsupportedArchiveFormatException(msg);
				} else {
					if (s_logger.isLoggable(Level.FINER)) {
						s_logger.finer("This archive file " + fileName
								+ " is processed by "
								+ this.getClass().getSimpleName());
					}
					
					return new FileCursor(archiveRar,uri);
				}
			} else {

				TFile archive = new TFile(fileName, getArchiveDetectorWithXps());
				// When isArchive is false or listFiles gives null, TrueZIP could not read the file
				// as an archive, so the temp tree is removed with rm_r before throwing.
				if (archive == null || !archive.isArchive()
						|| archive.listFiles() == null) {
					s_logger.warning("This archive file "
							+ InyoUtil.base64ToString(uri, "UTF-8")
							+ " format is corrupted or password protected or not supported by default parser, reverting to fallback parser.");
					Message msg = new Message(
							UnsupportedArchiveFormatException.MESSAGE_CODE);
					msg.addArgument(InyoUtil.base64ToString(uri, "UTF-8"));
					if (archive != null) {
						try {
							archive.rm_r();
						} catch (Exception e) {
							s_logger.warning("Deletion of temporarily created file ["
											+ archive.getAbsolutePath()
											+ "] failed");
						}
					}
					throw new UnsupportedArchiveFormatException(msg);

				} else if (archive.listFiles().length == 0) {
					// delete the file created directly
					try {
						archive.rm_r();
							return null;
					} catch (Exception e) {
						s_logger.warning("Deletion of temporarily created file ["
								+ archive.getAbsolutePath() + "] failed");
					}
				} else {
					if (s_logger.isLoggable(Level.FINER)) {
						s_logger.finer("This archive file " + fileName
								+ " is processed by "
								+ this.getClass().getSimpleName());
					}
					
					return new FileCursor(archive,uri);
				}
			}
		} catch (UnsupportedArchiveFormatException e) {
			// Only the RAR path needs cleanup here, because the TrueZIP path removed its file
			// before throwing; the exception is rethrown unchanged so its message code survives.
			if (archiveRar != null) {
				try {
					archiveRar.close();
					if (!new File(fileName).delete()) {
						s_logger.warning("Deletion of temporarily created file ["
										+ new File(fileName).getAbsolutePath()
										+ "] failed");
					}
				} catch (IOException ioe) {
					s_logger.warning("Deletion of temporarily created file ["
							+ new File(fileName).getAbsolutePath() + "] failed");
				}
			}
			throw e;

		} catch (UnsupportedFormatException e) {
			// Same RAR cleanup and unchanged rethrow as for UnsupportedArchiveFormatException.
			if (archiveRar != null) {
				try {
					archiveRar.close();
					if (!new File(fileName).delete()) {
						s_logger.warning("Deletion of temporarily created file ["
										+ new File(fileName).getAbsolutePath()
										+ "] failed");
					}
				} catch (IOException ioe) {
					s_logger.warning("Deletion of temporarily created file ["
							+ new File(fileName).getAbsolutePath() + "] failed");
				}
			}
			throw e;
		} catch (Exception e) {
			// For any other failure the RAR archive is closed before its file is deleted; on the
			// TrueZIP path the file is deleted directly. The error is then wrapped with the uri.
			if (archiveRar != null) {
				try {
					archiveRar.close();
					if (!new File(fileName).delete()) {
						s_logger.warning("Deletion of temporarily created file ["
										+ new File(fileName).getAbsolutePath()
										+ "] failed");
					}
				} catch (IOException ioe) {
					s_logger.warning("Deletion of temporarily created file ["
							+ new File(fileName).getAbsolutePath() + "] failed");
				}
			} else if (!new File(fileName).delete()) {
				s_logger.warning("Deletion of temporarily created file ["
						+ new File(fileName).getAbsolutePath() + "] failed");
			}
			throw new ParserException(uri, e);
		}
		// Reached only when an empty archive's temp file could not be removed.
		return null;
	}

    @Override
    public void close() throws ParserException {
    }
    
    @Override
    public String getFallBackParserName(){
    	// Set from the fall.back.parser property in open, so it stays null until open runs.
    	return fallBackParserName;
    }

	@Override
	public void clean() throws ParserException {
	}
}

package com.ibm.es.nuvo.parser;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.volume.FileVolume;
import com.ibm.es.nuvo.parser.zip.ZIPParser;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Walks either a zip-like TFile tree or a RAR archive, one entry per call to next(); the trueZip
 * flag chooses which set of fields is in use.
 */
public class FileCursor {

	private static final Logger s_logger = Logger.getLogger(FileCursor.class.getName());

	private static final String shortClassName = FileCursor.class.getSimpleName();

	// Every TFile is treated as a Folder. Compressed files are treated as
	// folders in which we start (first call to next)
	// to uncompress the contents depth-first.
	private Archive compressedRarFile;
	private TFile compressedFile;
	private TFile[] dirContents;
	private List<FileHeader> dirRarContents;
	private boolean trueZip = true; // true-->TZip
	private int counter = 0;
	private boolean stellentParserNeeded = false;
	private TFile fileOpenoffice;

	private String parentName;

	/**
	 * @param archive Zip file
	 * @throws ParserException
	 */
	public FileCursor(TFile archive, String parentUri) throws ParserException {
		trueZip = true;
		compressedFile = archive;

		// The top-level listing is also checked for an office-style package, so the whole archive
		// can be flagged for the Stellent parser.
		dirContents = compressedFile.listFiles();
		stellentParserNeeded = isStellentParserNeeded(dirContents);

		parentName = parentUri;
	}

	/**
	 * @param archive RAR File
	 * @throws ParserException
	 */
	public FileCursor(Archive archive, String parentUri) throws ParserException {
		trueZip = false;
		compressedRarFile = archive;
		dirRarContents = compressedRarFile.getFileHeaders();

		parentName = parentUri;
		// remove all the directories from the entry list
		for (Iterator<FileHeader> iter = dirRarContents.iterator(); iter.hasNext();) {
			FileHeader next = iter.next();
			if (next.isDirectory()) {
				iter.remove();
			}
		}
	}

	/**
	 * Builds a random temp path under ZIPParser.pathZipFiles that keeps the extension of uri. If
	 * uri has no dot after its first character, the string "null" is appended instead.
	 */
	public String getUniqueFileName(String uri) {
		Random r = new Random();
		// The random int is written in base 36, e.g. 1295 becomes "zz".
		String pathName = ZIPParser.pathZipFiles + File.separator + shortClassName + "_"
				+ Long.toString(Math.abs(r.nextInt(Integer.MAX_VALUE)), 36);

		int extBegin = uri.lastIndexOf(".");
		String extension = null;
		if (extension == null && extBegin > 0) {
			extension = uri.substring(extBegin);
		}

		return pathName + extension;
	}

	/**
	 * @throws ParserException
	 */
	public ExtractedDocument next() throws ParserException {
		boolean isDirOpenOffice = false;
		if (trueZip) {
			if (dirContents[counter].isDirectory()) {
				TFile[] files = dirContents[counter].listFiles();
				// A directory that looks like an office package is copied out whole and returned
				// as one document, so its parts are not listed on their own.
				isDirOpenOffice = isStellentParserNeeded(files);
				if (isDirOpenOffice) {
					String tempFileName = getUniqueFileName(dirContents[counter].getName());
					fileOpenoffice = new TFile(tempFileName);
					try {
						dirContents[counter].cp_r(fileOpenoffice);
						// for moving folder out of zip
						TFile.umount(fileOpenoffice, true, true, true, true);
					} catch (Exception e) {
						throw new ParserException(tempFileName, e);
					}
					// The counter moves past the package directory, and its children are never
					// spliced in.
					counter++;
					return new ExtractedDocument(fileOpenoffice, tempFileName, dirContents[counter - 1].getName(),
							parentName);
				}
				// insert the directory's files right after the directory
				// itself so that the files are listed in depth-first order
				TFile[] temp = dirContents[counter].listFiles();
				TFile[] temp2 = new TFile[dirContents.length + temp.length];
				// The array is split after counter, so the directory stays at its place and its
				// children follow it straight away. For example, [a, d, b] with d holding [x, y]
				// at counter 1 becomes [a, d, x, y, b].
				System.arraycopy(dirContents, 0, temp2, 0, counter + 1);
				System.arraycopy(temp, 0, temp2, counter + 1, temp.length);
				System.arraycopy(dirContents, counter + 1, temp2, counter + 1 + temp.length,
						dirContents.length - (counter + 1));
				dirContents = temp2;
			}
			counter++;
			// Directories are returned as entries too, not just files.
			return new ExtractedDocument(dirContents[counter - 1], parentName);
		} else {
			counter++;
			return new ExtractedDocument(compressedRarFile, dirRarContents.get(counter - 1), parentName);
		}
	}

	public boolean hasMoreElements() {
		if (trueZip) {
			return (dirContents.length > counter);
		} else {
			return (dirRarContents.size() > counter);
		}
	}

	/**
	 * Deletes the temporary archive. Failures are only logged, except the IOException from closing
	 * the RAR.
	 */
	public void close() throws IOException {
		// delete the temporarily created archive file
		if (trueZip) {
			if (compressedFile != null && compressedFile.exists()) {
				try {
					compressedFile.rm_r();
				} catch (Exception e) {
					s_logger.warning("Deletion of temporarily created file [" + compressedFile.getAbsolutePath()
							+ "] failed");
				}
			}
		} else {
			if (compressedRarFile != null) {
				compressedRarFile.close();
			}

			// The volume is read after close() so its backing file can be deleted.
			FileVolume fv = (FileVolume)compressedRarFile.getVolume();
			if (!fv.getFile().delete()) {
				s_logger.warning("Deletion of temporarily created file [" + fv.getFile().getAbsolutePath()
						+ "] failed");
			}
		}
	}

	/**
	 * @param docs
	 * @param name
	 * @return ExtractedDocument of the file - Returns the Extracted document
	 *         object of the file contained in the current directory.
	 */
	public static ExtractedDocument specificFileInCurrentDir(TFile[] docs, String name) {

		boolean isFileFound = false;

		int num = 0;
		for (; num < docs.length; num++) {
			if (!docs[num].isDirectory()) {
				if (docs[num].getName().equalsIgnoreCase(name)) {
					isFileFound = true;
					break;
				}
			}
		}

		if (isFileFound) {
			return new ExtractedDocument(docs[num]);
		}

		return null;

	}

	/*
	 * This method is used to check if the document is a Microsoft Office file,
	 * OpenOffice or Apple iWorks file. OpenOffice: Checks for the 'mimetype'
	 * file and its content.
	 */
	private boolean isStellentParserNeeded(TFile[] docs) throws ParserException {

		if (checkOpenOffice(docs) == true) {
			return true;
		} else if (checkAppleiWorks2013(docs) == true) {
			return true;
		} else if (checkAppleiWorks(docs) == true) {
			return true;
		} else if (checkMicrosoft(docs) == true) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * It identifies whether this is Open Office file
	 * 
	 * @param docs
	 * @return booleans
	 * @throws ParserException
	 */
	private boolean checkOpenOffice(TFile[] docs) throws ParserException {
		return checkSpecificFile(docs, "mimetype", "application/vnd.oasis.opendocument.");
	}

	/**
	 * It identifies whether this is Apple iworks file
	 * 
	 * @param docs
	 * @return booleans
	 * @throws ParserException
	 */
	private boolean checkAppleiWorks(TFile[] docs) throws ParserException {

		return checkSpecificFile(docs, "buildVersionHistory.plist", "http://www.apple.com");
	}

	/**
	 * It identifies whether this is Microsoft Office file
	 * 
	 * @param docs
	 * @return booleans
	 * @throws ParserException
	 */
	private boolean checkMicrosoft(TFile[] docs) throws ParserException {

		return checkSpecificFile(docs, "[Content_Types].xml", "application/vnd.openxmlformats");

	}

	/**
	 * It identifies any specific file is there in the zip
	 * 
	 * @param docs
	 * @return boolean
	 * @throws ParserException
	 */
	private boolean checkSpecificFile(TFile[] docs, String fileName, String identifyContent) throws ParserException {
		ExtractedDocument doc = specificFileInCurrentDir(docs, fileName);
		if (doc != null) {
			try {
				ExtractedInputStream eIs = new ExtractedInputStream(doc);
				// Only the first 511 bytes are read, so the marker text has to show up near the
				// start of the file.
				byte[] b = new byte[511];
				eIs.read(b, 0, 511);
				eIs.reset();
				eIs.close();
				// The bytes are decoded as UTF-8. Unread bytes stay zero, and a binary file only
				// needs to hold the marker as text.
				String content = new String(b, "UTF-8");// this may also be an
														// binary file..so
														// the stream is read
														// as byte[]

				if (content != null && content.contains(identifyContent)) {
					return true;
				}
			} catch (IOException e) {
				throw new ParserException(doc.getLogicalFullDocumentName(), e);
			}

		}

		return false;
	}

	/**
	 * It identifies whether this is Apple iworks 2013 file
	 * 
	 * @param docs
	 * @return booleans
	 * @throws ParserException
	 */

	private boolean checkAppleiWorks2013(TFile[] docs) throws ParserException {
		if (docs == null || docs.length == 0) {
			return false;
		}

		TFile[] temp1 = null;
		// Handles a listing whose first entry is a .key, .pages or .numbers bundle directory, or a
		// listing that is already the bundle contents. Any other first-entry directory returns
		// false.
		if (docs[0].isDirectory()
				&& (docs[0].getName().endsWith(".key") || docs[0].getName().endsWith(".pages") || docs[0].getName()
						.endsWith(".numbers"))) {
			temp1 = docs[0].listFiles();
		} else {
			if (docs[0].isDirectory())
				return false;
			else
				temp1 = docs;
		}

		for (int num = 0; num < temp1.length; num++) {
			if (temp1[num].isDirectory() && temp1[num].getName().equalsIgnoreCase("Metadata")) {
				TFile[] temp2 = temp1[num].listFiles();
				// Only the first directory named Metadata (ignoring case) is checked.
				return checkAppleiWorks(temp2);
			}
		}

		return false;
	}

	public boolean isStellentParserNeeded() {
		return stellentParserNeeded;
	}

	/**
	 * True when every entry, searched depth-first through nested directories, is a directory. An
	 * empty listing counts as empty.
	 */
	public boolean isEmptyArchive() {
		TFile[] contents = dirContents;
		if (trueZip) {
			TFile[] temp;
			for (int i = 0; i < contents.length; i++) {
				if (!contents[i].isDirectory()) {
					return false;
				}
				temp = contents[i].listFiles();
				// insert the directory's files right after the directory
				// itself so that the files are visited in depth-first order
				TFile[] temp2 = new TFile[contents.length + temp.length];
				System.arraycopy(contents, 0, temp2, 0, i + 1);
				System.arraycopy(temp, 0, temp2, i + 1, temp.length);
				System.arraycopy(contents, i + 1, temp2, i + 1 + temp.length, contents.length - (i + 1));
				contents = temp2;
			}
			return true;
		} else {
			for (FileHeader header : dirRarContents) {
				if (!header.isDirectory()) {
					return false;
				}
			}
			return true;
		}
	}
}

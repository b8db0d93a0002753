package com.ibm.es.nuvo.backup;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *	Miscellaneous utility methods shared between classes in the backup
 *   package.
 */
public class BackupUtil {

	/**
	 * Check that the given configuration item has content.
	 * @param configuration The configuration.
	 * @param itemName Item name.
	 * @return Returns nonempty string value of the item.
	 * @throws ExtendedException if the item is missing or empty.
	 */
	public static String checkNonempty(BackupConfiguration configuration,
			String itemName) throws ExtendedException {
		String [] tr = new String [1];
		// noData stores the item's value in tr[0] when it has data; a missing or empty item raises
		// the warning.
		if (StringUtils.noData(configuration.getProperty(itemName), tr)) {
			throw new ExtendedException(new Message(
                    "X0043W.BNR",
					itemName));
		}
		return tr[0];
	}

    /**
     * Convenience method to close an input stream and ignore any exception
     * that arises.
     * 
     * @param inputStream Stream to be closed.
     */
	public static void assuredClose(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ioe) {
				// Ignored.
			}
		}
	}

    /**
     * Convenience method to close an output stream and ignore any exception
     * that arises.
     * 
     * @param outputStream Stream to be closed.
     */
	public static void assuredClose(OutputStream outputStream) {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException ioe) {
				// Ignored.
			}
		}
	}

	public static void assuredClose(ResultSet resultSet) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException sqle) {
				// Ignored.
			}
		}
	}

	public static void assuredClose(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException sqle) {
				// Ignored.
			}
		}
	}

	public static void assuredClose(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException sqle) {
				// Ignored.
			}
		}
	}
	/**
	 * Copy content of a file to a file.
	 * @param inputFile File to be copied.
	 * @param outputFile Created/overwritten as the copy of inputFile.
	 * @throws IOException If the inputfile can't be opened for input or the
	 * outputfile can't be opened for output or writing to output fails or
	 * reading from input fails.
	 */
	public static void copyFile(File inputFile, File outputFile) throws IOException {
		// The input stream opened here is closed by copyInputStream, even when the copy fails.
		copyInputStream(new FileInputStream(inputFile), outputFile);
	}

	/**
	 * Copy content of an input stream to a file.  The input stream is closed
	 *  when done.
	 * @param inputStream Stream to be copied.
	 * @param outputFile Created/overwritten as the copy of inputStream.
	 * @throws IOException If the outputfile can't be opened for output or
	 * writing to output fails or reading from input fails.
	 */
	public static void copyInputStream(InputStream inputStream, File outputFile) 
			throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outputFile);
			byte[] buf = new byte [4096]; 
			int nbr;
			// A read returning 0 also ends the copy, though streams return 0 only when asked for
			// zero bytes.
			while ( (nbr = inputStream.read(buf, 0, 4096)) > 0) {
				fos.write(buf, 0, nbr);
			}
		} finally {
			// The input stream is closed too, so callers must not reuse it after the copy.
			BackupUtil.assuredClose(inputStream);
			assuredClose(fos);
		}
	}

	/**
	 * Quick comparison of the content of an input stream and a file.
	 * @param stream1 An input stream to be compared; it is closed when done.
	 * @param file2 File to be compared to stream1.
	 * @return True if every byte of stream1 matches the corresponding byte
	 *  at the start of file2.
	 * @throws IOException Could be due to I/O error or failure to open
	 *  the file.
	 */
	public static boolean contentMatch(InputStream stream1, File file2) 
	  throws IOException {
		boolean matched = true;
		FileInputStream stream2 = null;
		try {
			stream2 = new FileInputStream(file2);
			byte[] buf1 = new byte [4096];
			byte[] buf2 = new byte [4096]; 
			int nbr1;
			int nbr2;
			int ncib2;
			// Only stream1's length is compared: a file longer than the stream still matches, and
			// an empty stream always matches.
			while ((nbr1 = stream1.read(buf1, 0, 4096)) > 0) {
				// Read the same number of bytes from the file.  Stop as soon
				//  as the file runs out of bytes.
				ncib2 = 0;
				// The file may return fewer bytes per read, so reading repeats until it has as
				// many bytes as stream1 gave.
				while (ncib2 < nbr1) {
					nbr2 = stream2.read(buf2, ncib2, nbr1-ncib2);
					if (nbr2 <= 0) {
						matched = false;
						break;
					}
					ncib2 += nbr2;
				}
				if (! matched)
					break;
				// The two streams advanced so far have the same number of bytes.
				//  Compare the contents.
				for (int j = 0; j < nbr1; j++) {
					if (buf1[j] != buf2[j]) {
						matched = false;
						break;
					}
				}
				if (! matched)
					break;
			}
		} finally {
			BackupUtil.assuredClose(stream1);
			BackupUtil.assuredClose(stream2);
		}
		return matched;
	}

}

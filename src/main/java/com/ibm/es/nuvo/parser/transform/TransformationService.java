/*
 * Reads OIT settings from the system configuration and unpacks the native OIT files from a zip
 * when the data-access module is missing. It lists the version*.txt patch files in that folder,
 * then starts the fenced manager with pool-size, timeout and retry properties. When a version is
 * configured, it also checks the configured version against the one the running service reports.
 * All state is static and is written by initialize. The getters only read it. getManager and
 * terminate act only when OIT is enabled, so initialize must run first.
 */
package com.ibm.es.nuvo.parser.transform;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.parser.transform.oi.fenced.FencedOITransformationManager;
import com.ibm.es.nuvo.util.OperatingSystemUtils;
import com.ibm.es.nuvo.util.remoteprocess.RemoteProcessException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class provides access to a TransformationManager. It returns an instance
 * of FencedOITransformationManager if OIT is enabled, otherwise no
 * transformation service is available. Use of OIT is controlled by
 * configuration properties.
 */
public class TransformationService {
	private static String s_className = TransformationService.class.getName();

	private static final Logger s_logger = Logger.getLogger(s_className);

	private static final String copyright = "Examplesoft Confidential OCO Source Materials \u00A9 Copyright Examplesoft 2006, 2012. "
			+ "  US Government Users Restricted Rights - Use, duplication or disclosure"
			+ " restricted by GSA ADP Schedule Contract with Examplesoft.";

	/**
	 * Set by initialize from the configuration; while false, getManager throws and terminate does
	 * nothing.
	 */
	private static boolean useStellent = false;

	/**
	 * Stays true unless the service version cannot be read or the configured version number is
	 * higher than the reported one; validateServiceVersion returns it.
	 */
	private static boolean compatibleStellentVersion = true;

	private static boolean useStellentVersionValidation = false;

	/**
	 * Null when no version is configured, which skips the version comparison in initialize.
	 */
	private static String configStellentVersion = null; // configured outside in
														// version

	private static String actualStellentVersion = null; // actual outside in
														// version

	private static String actualStellentVersionLongFormat = "";

	/**
	 * Comma-separated, sorted names of the version*.txt files found in the OIT folder; empty if
	 * there are none or the folder is missing.
	 */
	private static String oitVersionPatch = "";

	private static String stellentPath = null;

	/**
	 * Get an implementation of the TransformationManager.
	 * 
	 * @return a TransformationManager initialized via a successful call to
	 *         TransformationService.initialize()
	 * @throws TransformationException
	 */
	public static TransformationManager getManager() throws TransformationException {
		TransformationManager manager = null;

		// Without a prior initialize that enabled OIT, this takes the unavailable-error branch.
		if (useStellent) {
			try {
				// Returns the shared instance started in initialize; a fenced process failure is
				// wrapped as a TransformationException.
				manager = FencedOITransformationManager.getInstance();
			} catch (RemoteProcessException rpe) {
				throw new TransformationException(rpe);
			}
		} else {
			// Don't support transformation without Stellent
			Message msg = new Message("P2600E.TRANSFORMATION_SERVICE_NOTAVAILABLE_ERROR");
			throw new TransformationException(msg);
		}

		return manager;
	}

	/**
	 * Both version getters report "unknown" until initialize has filled the field.
	 */
	public static String getConfigServiceVersion() {
		return (configStellentVersion == null) ? "unknown" : configStellentVersion;
	}

	public static String getActualServiceVersion() {
		return (actualStellentVersion == null) ? "unknown" : actualStellentVersion;
	}

	public static boolean validateServiceVersion() {
		return compatibleStellentVersion;
	}

	/**
	 * Initialize the TransformationService.
	 * 
	 * @param props
	 *            containing transformation service properties such as
	 *            transformation timeout values.
	 * @throws TransformationException
	 */
	public static void initialize(Properties props) throws TransformationException {
		// The caller's properties become defaults of a new Properties object, so values set below
		// override them without altering the caller's object.
		Properties workingProps = new Properties(props);
		useStellent = CFG.System().getStellentEnabled();
		configStellentVersion = CFG.System().getStellentVersion();

		if (s_logger.isLoggable(Level.CONFIG)) {
			s_logger.log(Level.CONFIG, "useStellent=" + useStellent);
		}

		if (useStellent && configStellentVersion != null) {
			useStellentVersionValidation = true;
			if (s_logger.isLoggable(Level.CONFIG)) {
				s_logger.log(Level.CONFIG, "configStellentVersion=" + configStellentVersion);
			}
		}

		stellentPath = CFG.System().getStellentPath();
		// Runs even when OIT is disabled; the folder must be unpacked before
		// computeOITVersionPatch scans it.
		prepareStellent(stellentPath);
		computeOITVersionPatch();

		if (useStellent) {
			if (s_logger.isLoggable(Level.CONFIG)) {
				s_logger.log(Level.CONFIG, "stellentPath=" + stellentPath);
			}

			Integer textExtractorInitPoolSize = CFG.System().getTextExtractorInitPoolSize();
			Integer numberOfPreprocessingThreads = CFG.System().getNumberOfPreprocessingThreads();
			// A negative configured size means "use the number of preprocessing threads"; the max
			// size follows the same rule below.
			if (textExtractorInitPoolSize.intValue() < 0) {
				textExtractorInitPoolSize = numberOfPreprocessingThreads;
			}

			Integer textExtractorMaxPoolSize = CFG.System().getTextExtractorMaxPoolSize();
			if (textExtractorMaxPoolSize.intValue() < 0) {
				textExtractorMaxPoolSize = CFG.System().getNumberOfPreprocessingThreads();
			}

			// Example: init -1, threads 4, max 2 gives init 4, which stays under the thread cap;
			// the next check then raises max from 2 to 4.
			if (textExtractorInitPoolSize.intValue() > numberOfPreprocessingThreads.intValue()) {
				s_logger.log(Level.WARNING, "textExtractorInitPoolSize (" + textExtractorInitPoolSize
						+ ") is larger then numberOfPreprocessingThreads (" + numberOfPreprocessingThreads
						+ ") textExtractorInitPoolSize is set to: " + numberOfPreprocessingThreads);
				textExtractorInitPoolSize = numberOfPreprocessingThreads;
			}

			if (textExtractorInitPoolSize.intValue() > textExtractorMaxPoolSize.intValue()) {
				s_logger.log(Level.WARNING, "textExtractorMaxPoolSize (" + textExtractorMaxPoolSize
						+ ") is smaller then textExtractorInitPoolSize (" + textExtractorInitPoolSize
						+ ") textExtractorMaxPoolSize is set to: " + textExtractorInitPoolSize);
				textExtractorMaxPoolSize = textExtractorInitPoolSize;
			}

			// Zero leaves the manager's own initial pool size; max size and timeout are likewise
			// passed on only when positive.
			if (textExtractorInitPoolSize.intValue() != 0) {
				workingProps.setProperty(FencedOITransformationManager.ManagerProperty.INIT_POOLSIZE.getPropertyName(),
						textExtractorInitPoolSize.toString());
			}

			if (textExtractorMaxPoolSize.intValue() > 0) {
				workingProps.setProperty(FencedOITransformationManager.ManagerProperty.MAX_POOLSIZE.getPropertyName(),
						textExtractorMaxPoolSize.toString());
			}

			Integer transformationTimeout = CFG.System().getTextExtractorTimeoutMS();
			if (transformationTimeout.intValue() > 0) {
				workingProps.setProperty(FencedOITransformationManager.ManagerProperty.TIMEOUT.getPropertyName(),
						transformationTimeout.toString());
			}

			Integer transformationRetries = CFG.System().getTransformationRetries();
			// Retries are clamped to at least 1 and always passed on, so 0 or -3 becomes 1.
			if (transformationRetries.intValue() < 1) {
				transformationRetries = Integer.valueOf(1);
			}
			workingProps.setProperty(FencedOITransformationManager.ManagerProperty.RETRY_COUNT.getPropertyName(),
					transformationRetries.toString());

			try {
				// init must precede getInstance; a RemoteProcessException from either is wrapped
				// as a start error.
				FencedOITransformationManager.init(workingProps);
				FencedOITransformationManager manager = FencedOITransformationManager.getInstance();

				if (configStellentVersion != null) {
					try {
						// Short version without a build number; if reading it fails, the service
						// is marked incompatible and actualStellentVersion stays null, which skips
						// the comparison below.
						actualStellentVersion = manager.getVersion(false);
					} catch (TransformationException te) {
						compatibleStellentVersion = false;
						Message msg = new Message("P9023W.TRANSFORMATION_SERVICE_VERSION_NOT_SUPPORTED");
						s_logger.logp(Level.WARNING, s_className, "initialize", msg.getFormattedTextWithDisplayKey(
								InyoConstants.LOG_LOCALE));
					}

					if (actualStellentVersion != null) {
						OperatingSystemUtils.OperatingSystem operatingSystem = OperatingSystemUtils.getOperatingSystem();
						// Version comparison between configStellentVersion and
						// actualStellentVersion is skipped on AIX and z/Linux.
						boolean shouldCompareVersions = (operatingSystem != OperatingSystemUtils.OperatingSystem.AIX)
								&& (operatingSystem != OperatingSystemUtils.OperatingSystem.zLinux);

						// front end version is greater than service version
						if (shouldCompareVersions && compareServiceVersions(configStellentVersion,
								actualStellentVersion) == 1) {
							// Result 1 means the configured number is lower than the reported one,
							// e.g. 8.3.1 against 8.4.0 gives 831 < 840; this only logs a warning
							// and keeps compatibility.
							Message msg = new Message("P9020W.TRANSFORMATION_SERVICE_OLDER_VERSION_WARNING",
									configStellentVersion, actualStellentVersion);
							s_logger.logp(Level.WARNING, s_className, "initialize", msg
									.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
						}// front end version is lesser than service version
						else if (shouldCompareVersions) {
							// A result of -1 means the configured number is higher, or one of the
							// versions did not parse as digits; either case marks the service
							// incompatible.
							if (compareServiceVersions(configStellentVersion, actualStellentVersion) == -1) {
								compatibleStellentVersion = false;
								Message msg = new Message("P9021E.TRANSFORMATION_SERVICE_NEWER_VERSION_ERROR",
										configStellentVersion, actualStellentVersion);
								s_logger.logp(Level.WARNING, s_className, "initialize",
										msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
							}
						}
					}
				}

				// get the long version with build number
				try {
					// The long form is read even when no version is configured; any Throwable is
					// only logged, and isExtensionSupported later checks its suffix.
					actualStellentVersionLongFormat = manager.getVersion(true);
				} catch (Throwable t) {
					s_logger.warning("Throwable while getting OIT long version: "
							+ ExtendedException.getFormattedText(t));
				}
				// Keeps the field non-null so that getOITVersionLongFormat and
				// isExtensionSupported never see null.
				if (actualStellentVersionLongFormat == null)
					actualStellentVersionLongFormat = "";

			} catch (RemoteProcessException rpe) {
				Message msg = new Message("P2601E.START_TRANSFORMATION_SERVICE_ERROR");
				throw new TransformationException(msg, rpe);
			}
		}
	}

	/**
	 * Terminate the transformation service if OIT is enabled.
	 */
	public static void terminate() throws TransformationException {

		if (useStellent) {
			try {
				// Stops the fenced manager that initialize started; a failure is wrapped as a stop
				// error.
				FencedOITransformationManager.term();
			} catch (RemoteProcessException rpe) {
				Message msg = new Message("P2602E.STOP_TRANSFORMATION_SERVICE_ERROR");
				throw new TransformationException(msg, rpe);
			}
		}
	}

	/**
	 * Picks the data-access module name by platform and treats its presence as proof that OIT is
	 * already unpacked; otherwise it extracts outsidein_sx_hx.zip into the same folder when that
	 * zip exists.
	 */
	private static void prepareStellent(String stellentPath) {
		String stellentFilename;
		String dataAccessModuleWindows = "sccda.dll";
		String dataAccessModuleUnix = "libsc_da.so";
		String StellentZipFile = "outsidein_sx_hx.zip";

		if (InyoUtil.isWindows()) {
			stellentFilename = stellentPath + File.separator + dataAccessModuleWindows;
		} else {
			stellentFilename = stellentPath + File.separator + dataAccessModuleUnix;
		}

		// Check if Stellent already exists at path
		File stellentExecutable = new File(stellentFilename);
		if (stellentExecutable.exists()) {
			return;
		}

		// need to extract zipped stellent
		String stellentZipFilePath = stellentPath + File.separator + StellentZipFile;
		File stellentZipFile = new File(stellentZipFilePath);
		// With neither the module nor the zip present, nothing is extracted and only a CONFIG
		// message is logged.
		if (!stellentZipFile.exists()) {
			s_logger.log(Level.CONFIG, "Need to extract Stellent to " + stellentZipFilePath);
			return;
		}
		s_logger.log(Level.CONFIG, "Unpacking Stellent");

		try {
			ZipFile zipFile = new ZipFile(stellentZipFile);

			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();

				if (entry.isDirectory()) {

				} else {
					InputStream is = zipFile.getInputStream(entry);
					int bytesRead = 0;
					byte[] buffer = new byte[4096];

					// Entry names are appended to the folder path, and the canonical check below
					// skips any entry that resolves outside the folder, e.g. a name containing
					// "../".
					String fullPath = stellentPath + File.separator + entry.getName();

					// skip entries that would be written outside the Stellent folder
					if (!new File(fullPath).getCanonicalPath().startsWith(
							new File(stellentPath).getCanonicalPath() + File.separator)) {
						is.close();
						continue;
					}

					// make sure parent exists...
					File dir = new File(new File(fullPath).getParent());
					// Directory entries are ignored, so each file's parent folders are created
					// here before writing.
					dir.mkdirs();

					FileOutputStream os = new FileOutputStream(fullPath);

					while ((bytesRead = is.read(buffer)) != -1) {
						os.write(buffer, 0, bytesRead);
					}
					os.close();
				}
			}
		} catch (Exception e) {
			// Extraction errors are printed and swallowed, so initialize continues with whatever
			// files were written.
			e.printStackTrace();
		}

		if (!InyoUtil.isWindows()) {
			try {
				// On non-Windows systems, grants read and execute to all users on the four helper
				// executables; exec starts each chmod without waiting for it to finish.
				Runtime.getRuntime().exec(
						new String[] { "chmod", "ugo+rx", stellentPath + File.separator + "tsmanager" });
				Runtime.getRuntime().exec(
						new String[] { "chmod", "ugo+rx", stellentPath + File.separator + "tsagent" });
				Runtime.getRuntime().exec(
						new String[] { "chmod", "ugo+rx", stellentPath + File.separator + "ts_msg_logger_app" });
				Runtime.getRuntime().exec(
						new String[] { "chmod", "ugo+rx", stellentPath + File.separator + "textExtractor" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		s_logger.log(Level.CONFIG, "finished unpacking stellent");
	}

	private static void computeOITVersionPatch() {
		File stellentFolder = new File(stellentPath);
		if (!stellentFolder.exists() || !stellentFolder.isDirectory()) {
			return;
		}

		String[] fileNames = stellentFolder.list();
		// find matches anywhere in the name, and the greedy group stops before the last ".txt", so
		// "version8.5.txt" yields "version8.5".
		Pattern version_txt_pattern = Pattern.compile("(version.*)\\.txt");
		List<String> versions = new ArrayList<String>();

		for (String fileName : fileNames) {
			Matcher matcher = version_txt_pattern.matcher(fileName);
			if (matcher.find()) {
				String version = matcher.group(1);
				versions.add(version);
			}
		}

		// A lexicographic sort makes the joined string independent of the directory listing order.
		Collections.sort(versions);

		for (String version : versions) {
			if (oitVersionPatch.length() == 0) {
				oitVersionPatch = version;
			} else {
				oitVersionPatch = oitVersionPatch + ", " + version;
			}
		}

	}

	/**
	 * Compares two versions of transformation service. The format of version is
	 * Major.Minor.Patch [Eg. 8.3.1]; the dots are removed and the remaining
	 * digits are compared as numbers. Returns 0 : if versions are equal RTN 1 :
	 * if config version is older than installed version RTN -1: if config
	 * version is newer than installed version or versions do not match the
	 * specified format
	 */
	private static int compareServiceVersions(String config_version, String actual_version) {
		// Null on either side counts as a mismatch and gives the same -1 as a higher configured
		// version.
		if (config_version == null || actual_version == null)
			return -1;

		String config_version_numStr = "";
		String actual_version_numStr = "";
		// Only dots are dropped, so "8.3.1" becomes "831"; any other character stays and makes
		// parseInt fail.
		for (int i = 0; i < config_version.length(); i++) {
			if (config_version.charAt(i) != '.')
				config_version_numStr = config_version_numStr + config_version.charAt(i);
		}

		for (int i = 0; i < actual_version.length(); i++) {
			if (actual_version.charAt(i) != '.')
				actual_version_numStr = actual_version_numStr + actual_version.charAt(i);
		}

		try {
			int config_version_num = Integer.parseInt(config_version_numStr);
			int actual_version_num = Integer.parseInt(actual_version_numStr);

			if (config_version_num > actual_version_num)
				return -1;
			else if (config_version_num < actual_version_num)
				return 1;
			else
				return 0;
		} catch (NumberFormatException nfe) {
			// Digit strings that are non-numeric or too large for an int end up here and are
			// reported as -1.
			return -1;
		}

	}

	/**
	 * Private constructor, since all state and methods are static.
	 */
	private TransformationService() {
	}

	public static String getOITVersionLongFormat() {
		return actualStellentVersionLongFormat;
	}

	public static String getOITPath() {
		return stellentPath;
	}

	public static boolean getUseOIT() {
		return useStellent;
	}

	public static String getOITVersionPatch() {
		return oitVersionPatch;
	}

	/**
	 * Returns false until initialize has read a long version ending in "-V2".
	 */
	public static boolean isExtensionSupported() {
		// we support extension for OIT V2
		if (actualStellentVersionLongFormat.endsWith("-V2"))
			return true;
		return false;
	}
}

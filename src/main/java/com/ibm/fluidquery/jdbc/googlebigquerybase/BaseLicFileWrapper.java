package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

/**
 * Checks the local CPU count, product version, evaluation period and license term against values
 * read from a license file and a sibling data file, and warns or fails the connection when they
 * disagree.
 */
public class BaseLicFileWrapper {
	// Constants
	private static String footprint = "$Revision$";
	private static final long PRODUCT_VERSION = 600L;
	
	private static final String FEBOD_KEY_SUFFIX = "febod";
	
	// Encoded values decode as (value % cpuEncodeModulus) / cpuEncodeStep;
	// a non-zero remainder of the step marks the value as invalid
	long cpuEncodeStep = 270815413524L;
	/**
	 * Worked example: an encoded value of 3 * 270815413524 = 812446240572 is below the modulus,
	 * leaves remainder 0 by the step and decodes to 3; adding 1 to it leaves remainder 1, so it
	 * decodes to 0.
	 */
	long cpuEncodeModulus = 2708154135240077L;
	// Fields
	int detectedCpuCount = 0;
	long licensedCpuCount = 0;
	
	/**
	 * 86400000 ms; the int product still fits, since it is below 2^31.
	 */
	long oneDayMillis = 1000 * 60 * 60 * 24;
	long oneHourMillis = 1000 * 60 * 60;
	public String licFileLocation = null;
	public String datFileLocation = null;
	Date currentDate = null;
	BaseConnection connection = null;
	String driverName = null;
	/**
	 * End of the CPU/version warning period; set by checkCpuLicense before reportCpuLicenseWhine
	 * reads it.
	 */
	Date whineEndDate = null;
	/**
	 * End of the license-term warning period; set by checkLicenseTerm before
	 * reportLicenseTermWhine reads it.
	 */
	Date licenseTermEndDate = null;
	protected Properties licProperties = null; 
	protected Properties datProperties = null;
	boolean diagnose = false;	
	/**
	 * When false, the license file is read from licFileLocation on disk instead of from the
	 * classpath.
	 */
	boolean licResourceFound = true;	// keep track if the .lic was found as resource or not
	StringBuilder diagnosticLog = new StringBuilder();
	  
	// -------------------------
	public BaseLicFileWrapper (BaseConnection connection) throws SQLException {

		// Any value of the property, even an empty one, turns on diagnostics; most warnings then
		// become exceptions that carry diagnosticLog.
		if (System.getProperty("diagnose_lic")!=null) diagnose = true;

		URL locationUrl = null;
		try {
			locationUrl = AccessController.doPrivileged(new PrivilegedExceptionAction<URL>() {
			    public URL run() {
					// license file as a resource
			        return getClass().getResource("ddjdbc.lic");
			    }
			});
		} catch (PrivilegedActionException pe) {
			// The connection field is not assigned yet, so the parameter is used for error
			// reporting here.
			throw connection.getExceptions().mapException(pe.getException());
		}
		if (locationUrl == null) {
			licResourceFound = false;
		}

		URL anchorLoc = null;
		// location of this class, used as anchor for the file locations
		try {
			anchorLoc = AccessController.doPrivileged(new PrivilegedExceptionAction<URL>() {
			    public URL run() {
			       // The URL of this class file anchors both file paths next to the jar or the
			       // class directory.
			       return getClass().getResource(BaseLicFileWrapper.class.getSimpleName() + ".class");
			    }
			});
		} catch (PrivilegedActionException pe) {
			throw connection.getExceptions().mapException(pe.getException());
		}
	  
		if (diagnose) { 
			diagnosticLog.append("location URL: " + locationUrl + "\n");
			diagnosticLog.append("anchorLoc URL: " + anchorLoc + "\n");
		}
		// Without an anchor no file path can be derived, so construction fails.
		if (anchorLoc == null) {
			if (diagnose) { 
				String[] argsx = {diagnosticLog.toString()};
				throw connection.getExceptions().createExceptionWithArgsOnly(6136,argsx);
			} else {
				throw connection.getExceptions().mapExceptionWithState(new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1028, "ddjdbc.lic"), "08000");			
			}
		}

		// location of .jar or location of class file for direct call
		int d = anchorLoc.getPath().indexOf("!");

		// d is not -1, in case jar file is called
		if (d!=-1) {
			// For a jar URL the path looks like "file:/dir/x.jar!/pkg/Cls.class"; the text before
			// "!" names the jar file.
			String dol = anchorLoc.getPath().substring(0, d);
			int d2 = dol.lastIndexOf('/');
			if (d2 == -1) d2 = dol.lastIndexOf('\\');
			String anchorFileName = dol.substring(d2 + 1);
			if (getOSName().indexOf("windows") != -1) {
				// Worked example: "file:/C:/lib/x.jar!/..." drops the 6 characters "file:/",
				// giving "C:/lib/ddjdbc.lic".
				licFileLocation = anchorLoc.getPath().substring(6, anchorLoc.getPath().lastIndexOf(anchorFileName)) + "ddjdbc.lic";
				datFileLocation = anchorLoc.getPath().substring(6, anchorLoc.getPath().lastIndexOf(anchorFileName)) + "ddjdbc.dat";
			} else {
				// Worked example: "file:/opt/lib/x.jar!/..." drops the 5 characters "file:",
				// giving "/opt/lib/ddjdbc.lic".
				licFileLocation = anchorLoc.getPath().substring(5, anchorLoc.getPath().lastIndexOf(anchorFileName)) + "ddjdbc.lic";
				datFileLocation = anchorLoc.getPath().substring(5, anchorLoc.getPath().lastIndexOf(anchorFileName)) + "ddjdbc.dat";
			}
		} else {
			if (getOSName().indexOf("windows") != -1) {
				// A plain class-file path on Windows starts "/C:/...", so the leading slash is
				// dropped.
				licFileLocation = anchorLoc.getPath().substring(1, anchorLoc.getPath().lastIndexOf("/") + 1) + "ddjdbc.lic";
				datFileLocation = anchorLoc.getPath().substring(1, anchorLoc.getPath().lastIndexOf("/") + 1) + "ddjdbc.dat";
			}
			else {
				licFileLocation = anchorLoc.getPath().substring(0, anchorLoc.getPath().lastIndexOf("/") + 1) + "ddjdbc.lic";
				datFileLocation = anchorLoc.getPath().substring(0, anchorLoc.getPath().lastIndexOf("/") + 1) + "ddjdbc.dat";
			}

		}



		if (diagnose) {
			diagnosticLog.append("licFileLoc: " + this.licFileLocation + "\n");
			diagnosticLog.append("datFileLoc: " + this.datFileLocation + "\n");
		}

		// One timestamp is taken per wrapper, so every check on this instance compares against the
		// same moment.
		currentDate = new Date();
		this.connection = connection;

		// Initialize license file object;
		licProperties = new Properties();
		datProperties = new Properties();
	}
	// -------------------------
	private String getOSName() throws SQLException {
		String v_os=new String("");
		try {
			v_os = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
			    public String run() {
			        // Lowercased so callers can match "windows" regardless of case.
			        return System.getProperty("os.name").toLowerCase();
			    }
			});
		} catch (PrivilegedActionException pe) {
			throw connection.getExceptions().mapException(pe.getException());
		}
		return v_os;
	}
	// -------------------------
	public Properties loadLicProperties() throws SQLException {
		// A classpath copy of the license file takes precedence over the file on disk.
		if (licResourceFound) {
			try {
				licProperties = new com.ibm.fluidquery.googlebigqueryutil.PropertiesResource(getClass(), "ddjdbc.lic").getAsProperties();
			} catch (com.ibm.fluidquery.googlebigqueryutil.ConversionException cex) {
				throw connection.getExceptions().mapException(cex);
			}
		} else {
			try {
				licProperties = AccessController.doPrivileged(new PrivilegedExceptionAction<Properties>() {
				    public Properties run() {
						try {
							// Loads into the existing object, so keys already present remain
							// unless the file overrides them.
							licProperties.load(new FileInputStream (licFileLocation));
						} catch (IOException e)	{
							// a missing or unreadable file leaves the properties unchanged
						}
				       return licProperties;
				    }
				});
			} catch (PrivilegedActionException pe) {
				throw connection.getExceptions().mapException(pe.getException());
			}
		}
		return licProperties;	
	}
	// -------------------------
	public Properties loadDatProperties() throws SQLException {
		try {
			datProperties = AccessController.doPrivileged(new PrivilegedExceptionAction<Properties>() {
			    public Properties run() {
					try {
						datProperties.load(new FileInputStream (datFileLocation));
					} catch (IOException e)	{
						// a missing or unreadable file leaves the properties unchanged
					}
			       return datProperties;
			    }
			});
		} catch (PrivilegedActionException pe) {
			throw connection.getExceptions().mapException(pe.getException());
		}
		return datProperties;
	}
	// -------------------------
	public void storeDatProperties() throws SQLException {
		try {
			datProperties = AccessController.doPrivileged(new PrivilegedExceptionAction<Properties>() {
			    public Properties run() {
			    	try {
			    		// The output stream is passed straight to store and not closed here.
			    		datProperties.store(new FileOutputStream(datFileLocation), null);
			    	} catch (IOException e) {
						// write failures are ignored
					}
			    	return datProperties;
			    }
			});
		} catch (PrivilegedActionException pe) {
			throw connection.getExceptions().mapException(pe.getException());
		}
	}
	// -------------------------
	public String getLicFileLocation() {
		return this.licFileLocation;
	}
	// -------------------------
	public String getDatFileLocation() {
		return this.datFileLocation;
	}
	// -------------------------
	public boolean tryCreateFile(String filePath) {
		boolean result = false;
		File licFile;
		licFile = new File(filePath);
		try {
			// Returns false both when the file already exists and when creation throws.
			result = licFile.createNewFile();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	// -------------------------
	public void checkCpuLicense() throws SQLException {
		String encryptedCPUCountString = null;
		String encryptedVersionString = null;

		// Get the number of processors on machine
		if (com.ibm.fluidquery.googlebigqueryutil.JavaVersion.getSpecVersion() >= 1.4) {
			// Every logical processor counts toward the licensed CPU limit.
			detectedCpuCount = Runtime.getRuntime().availableProcessors();
		} else {
			detectedCpuCount = 1;
		}

		// Get the driver name
		driverName = connection.getDriverName().toLowerCase();

		// Get the properties file with encrypted license count by driver type
		licProperties = loadLicProperties();
		// Licensed CPU counts are keyed by the lowercased driver name, one entry per driver.
		encryptedCPUCountString = licProperties.getProperty(driverName);
		// encryptedVersionString is same but key is always "ProductVersion"
		encryptedVersionString = licProperties.getProperty("ProductVersion");

		if (diagnose) {
			// outputs
			diagnosticLog.append("detectedCPUs: " + detectedCpuCount + "\n");
			diagnosticLog.append("driverName: " + driverName + "\n");
			diagnosticLog.append("encryptedCPUCountString: " + encryptedCPUCountString + "\n");
			diagnosticLog.append("encryptedVersionString: " + encryptedVersionString + "\n");
		}

		// fall back to the properties file lookup when the license values are missing
		if ((licProperties == null)||(encryptedCPUCountString==null)||(encryptedVersionString==null)) {
			
			try {
				BasePropertiesFile pf  = new BasePropertiesFile();	
				// Secondary lookup; any failure here is swallowed and treated as no value.
				encryptedCPUCountString = pf.getProperty ("ddjdbc.lic", driverName);
			} catch (Exception e) {}
		
			if (encryptedCPUCountString == null) {
			
				// A file that cannot be created and does not exist ends the check with a warning
				// only; the connection proceeds.
				boolean createFile = tryCreateFile(licFileLocation);

				if (!createFile) {
					File licFile = new File(licFileLocation);
					if (!licFile.exists()) {
						String[] argsx = {getLicFileLocation()};
						connection.getWarningsHolder().addWithArgs(6116,argsx);
						System.out.println(connection.getWarningsHolder().getLastWarnings().getMessage());
						System.err.println(connection.getWarningsHolder().getLastWarnings().getMessage());
						return;
					}
				}
				licProperties = loadLicProperties();
			}
		}

		// Round off encrypted license count
		licensedCpuCount = 0;
		long cpuCountValue = 0;		
		if (encryptedCPUCountString!=null) {
			// Throws NumberFormatException for text that is not a decimal long.
			cpuCountValue = new Long(encryptedCPUCountString).longValue();
			licensedCpuCount = (cpuCountValue % cpuEncodeModulus) / cpuEncodeStep;
			// A value that does not divide evenly by the step counts as zero licensed CPUs, which
			// always triggers the warning path.
			if ((cpuCountValue % cpuEncodeModulus) % cpuEncodeStep!=0) licensedCpuCount=0;
		} else {
			licensedCpuCount = 0;
		}

		// Round off encrypted version number
		long versionNumber = 0;
		if (encryptedVersionString!=null) {
			long encryptedProductVersion = new Long(encryptedVersionString).longValue();
			versionNumber = (encryptedProductVersion % cpuEncodeModulus) / cpuEncodeStep;
			// An invalid version decodes to 0, which never equals PRODUCT_VERSION.
			if ((encryptedProductVersion % cpuEncodeModulus) % cpuEncodeStep!=0) versionNumber=0;   
		}

		if (diagnose) {
			diagnosticLog.append("cpuCountLic: " + licensedCpuCount + "\n");
			diagnosticLog.append("productVersion: " + versionNumber + "\n");
			diagnosticLog.append("PRODUCTVERSION: " + PRODUCT_VERSION + "\n");
		}

		// compare and complain if necessary
		if ((detectedCpuCount > licensedCpuCount) || (versionNumber != PRODUCT_VERSION)) {

			datProperties = loadDatProperties();

			if (datProperties == null) {
				boolean createFile = tryCreateFile(datFileLocation);

				if (!createFile) {
					String[] argsx = {getDatFileLocation()};


					connection.getWarningsHolder().addWithArgs(6116,argsx);
					System.out.println(connection.getWarningsHolder().getLastWarnings().getMessage());
					System.err.println(connection.getWarningsHolder().getLastWarnings().getMessage());
					return;
				}
				datProperties = loadLicProperties();
			}

			// create necessary strings to use when evaluating properties from file
			String whineBeginKey = driverName.toLowerCase() + ".wdbgn";
			String lastWhineKey = driverName.toLowerCase() + ".dlw";
			String whineDurationKey = driverName.toLowerCase() + ".wdur";


			// Retrieve warning specifics from dat properties
			// start of the warning period
			String whineDateBeginString = datProperties.getProperty(whineBeginKey);
			// last date we warned the user
			String lastWhineDateString = datProperties.getProperty(lastWhineKey);
			// optional length of the warning period in milliseconds
			String whineDurationString = datProperties.getProperty(whineDurationKey);
			// default warning period is 15 days
			long whineDuration = oneDayMillis * 15;
			// A stored duration is in milliseconds; a non-numeric value throws
			// NumberFormatException.
			if (whineDurationString!=null) whineDuration = Long.parseLong(whineDurationString);
			// Whole days, truncated: the default 1296000000 ms gives "15".
			String whineDurationDays = String.valueOf(whineDuration/1000/60/60/24);


			if (diagnose) {
				diagnosticLog.append("whineDateBeginString: " + whineDateBeginString + "\n");
				diagnosticLog.append("dateOfLastWhineString: " + lastWhineDateString + "\n");
				diagnosticLog.append("whineDurationString: " + whineDurationString + "\n");
				diagnosticLog.append("whineDuration: " + whineDuration + "\n");
				diagnosticLog.append("whineDurationDays: " + whineDurationDays + "\n");
				diagnosticLog.append("currentDate: " + currentDate.toString() + "\n");
			}

			// Locate warning date from dat properties.
			// check whining dates, if empty, write them
			if ((whineDateBeginString == null) || (lastWhineDateString==null)) {
				// set warning begin date to the time right now
				datProperties.setProperty(driverName + ".wdbgn",String.valueOf(currentDate.getTime()));
				// set warning end date by taking time of the beginning of the grace period and add whineDuration to it
				whineEndDate = new Date((Long.parseLong(datProperties.getProperty(driverName + ".wdbgn")) + whineDuration));
				// First detection records the start date and warns immediately;
				// reportCpuLicenseWhine also stores the data file.
				reportCpuLicenseWhine();
			// else whining dates were found which means we already are in whine period
			} else {

				// Create endWhine date from string of whine date begin and duration
				whineEndDate = new Date((Long.parseLong(whineDateBeginString) + whineDuration));

				if (diagnose) diagnosticLog.append("endWhineDate: " + whineEndDate.toString() + "\n");
		  
				// If current date is after warning period has ended, fail with version or CPU count mismatch
				if (currentDate.after(whineEndDate)) {
					if (diagnose) { 
						String[] argsx = {diagnosticLog.toString()};
						throw connection.getExceptions().createExceptionWithArgsOnly(6136,argsx);
					}
					if (versionNumber != PRODUCT_VERSION) {
						String[] argsx = {String.valueOf(versionNumber), "DriverVer:" + String.valueOf(PRODUCT_VERSION)};
						throw connection.getExceptions().createExceptionWithArgsOnly(6135,argsx);
					} else {
						String[] argsx = {String.valueOf(licensedCpuCount),String.valueOf(detectedCpuCount), whineDurationDays};
						throw connection.getExceptions().createExceptionWithArgsOnly(6114,argsx);
					}
				} else {

					// issue warning every day, except for the last five days where it is issued every hour.
					// hourly whine date is five days from whine end date
					Date hourlyWhineDate = new Date(whineEndDate.getTime() - oneDayMillis * 5); 
					if (diagnose) {
						diagnosticLog.append("hourlyWhineDate: " + hourlyWhineDate + "\n");
					}

					// An invalid or zero licensed count warns hourly for the whole period.
					if ((currentDate.after(hourlyWhineDate) || (licensedCpuCount == 0))) {
						// hourly whining period: warn if more than one hour has passed since the last warning
						if (currentDate.after(new Date(Long.parseLong(lastWhineDateString)+oneHourMillis))) {
							reportCpuLicenseWhine();
						} // otherwise, don't say anything
					} else {
						// day whining period
						if (currentDate.after(new Date(Long.parseLong(lastWhineDateString)+oneDayMillis))) {
							reportCpuLicenseWhine();
						} // otherwise, don't say anything
					}
				}
			}
		}		
	}
	// -------------------------
	// evaluation period check based on the first-use date stored in the dat properties
	public void checkEvaluationPeriod() throws SQLException {
		String whineBeginKey = null;
		String whineBeginString = null;

		// Runs only when the connection reports an expired license.
		if (!connection.isLicenseExpired()) return;

		datProperties = loadDatProperties();

		if (datProperties == null) {
			boolean createFile = tryCreateFile(this.datFileLocation);
			if (!createFile) {
				String[] argsx = {getDatFileLocation()};

				connection.getWarningsHolder().addWithArgs(6116,argsx);
				System.out.println(connection.getWarningsHolder().getLastWarnings().getMessage());
				System.err.println(connection.getWarningsHolder().getLastWarnings().getMessage());
				return;
			}
			datProperties = loadLicProperties();
		}

		// Uses driverName, which checkCpuLicense or checkLicenseTerm must have set beforehand.
		whineBeginKey = driverName.toLowerCase() + "." + FEBOD_KEY_SUFFIX;
		whineBeginString = datProperties.getProperty(whineBeginKey);
		long whineDuration = oneDayMillis * 15;

		if (whineBeginString != null) {
			Date endWhineDate = new Date((Long.parseLong(whineBeginString) + whineDuration));
			if (currentDate.after(endWhineDate)) {
				throw connection.getExceptions().createException(6171);
			}
		} else {
			// The first-use date is only set in memory here and is not stored by this method.
			datProperties.setProperty(whineBeginKey, String.valueOf(currentDate.getTime()));
		}

	}
	// -------------------------
	private void reportCpuLicenseWhine() throws SQLException {

		// Write date of last whine
		datProperties.setProperty(driverName + ".dlw", String.valueOf(currentDate.getTime()));
		// The last-warning time is written before the message, so the next hourly or daily
		// interval counts from now.
		storeDatProperties();

		// Determine number of remaining days
		// whineEndDate - currentDate / seconds / minutes / hours / days.
		String remainingDaysString = String.valueOf(((whineEndDate.getTime() - currentDate.getTime()) / 1000 / 60 / 60 / 24));

		String[] argsx = {
			      String.valueOf(licensedCpuCount),
			      String.valueOf(detectedCpuCount), 
			      remainingDaysString
		};

		connection.getWarningsHolder().addWithArgs(6115,argsx);

		System.out.println(connection.getWarningsHolder().getLastWarnings().getMessage());
		System.err.println(connection.getWarningsHolder().getLastWarnings().getMessage());
		if (diagnose) { 
			String[] argsxx = {diagnosticLog.toString()};
			// In diagnostic mode every warning ends the connection with the collected log.
			throw connection.getExceptions().createExceptionWithArgsOnly(6136,argsxx);
		}

	}
	// -------------------------
	public void checkLicenseTerm() throws SQLException {

		String whineBeginKey = null;
		String lastWhineKey = null;
		String whineDurationKey = null;
		String whineBeginString = null;
		String lastwhineDateString = null;
		// Default license-term warning window is 30 days, overridable by the ".ltwdur" entry.
		long whineDuration = 30*oneDayMillis;

		// need to get last activity time stamp and check for license term
		if (connection.getLastActivityTime() == 0) return;
		// Runs only if the last activity time is less than the warning window ahead of now; a zero
		// time skips the check.
		Date tm = new Date(connection.getLastActivityTime()-whineDuration);
		if (currentDate.after(tm)) {

			// Get the driver name
			driverName = connection.getDriverName().toLowerCase();

			datProperties = loadDatProperties();

			if (datProperties == null) {
				boolean createFile = tryCreateFile(this.datFileLocation);
				if (!createFile) {
					String[] argsx = {getDatFileLocation()};
					connection.getWarningsHolder().addWithArgs(6116,argsx);
					System.out.println(connection.getWarningsHolder().getLastWarnings().getMessage());
					System.err.println(connection.getWarningsHolder().getLastWarnings().getMessage());
					return;
				}
				datProperties = loadDatProperties();
			}

			// create necessary strings to use when evaluating properties from file
			whineBeginKey = driverName.toLowerCase() + ".ltwdbgn";
			lastWhineKey = driverName.toLowerCase() + ".ltdlw";
			whineDurationKey = driverName.toLowerCase() + ".ltwdur";


			// Retrieve warning specifics from dat properties
			whineBeginString = datProperties.getProperty(whineBeginKey);
			lastwhineDateString = datProperties.getProperty(lastWhineKey);
			String whineDurationString = datProperties.getProperty(whineDurationKey);
			if (whineDurationString!=null) whineDuration = Long.parseLong(whineDurationString);
			String whineDurationDays = String.valueOf(whineDuration/1000/60/60/24);


			if (diagnose) {
				diagnosticLog.append("whineDateBeginString: " + whineBeginString + "\n");
				diagnosticLog.append("dateOfLastWhineString: " + lastwhineDateString + "\n");
				diagnosticLog.append("whineDurationString: " + whineDurationString + "\n");
				diagnosticLog.append("whineDuration: " + whineDuration + "\n");
				diagnosticLog.append("whineDurationDays: " + whineDurationDays + "\n");
				diagnosticLog.append("currentDate: " + currentDate.toString() + "\n");
			}

			// check whining dates, if empty, write them
			if ((whineBeginString == null) || (lastwhineDateString==null)) {
				datProperties.setProperty(driverName + ".ltwdbgn",String.valueOf(currentDate.getTime()));
				licenseTermEndDate = new Date((Long.parseLong(datProperties.getProperty(driverName + ".ltwdbgn")) + whineDuration));
				// Starts the license-term period, which is tracked under its own keys and kept
				// apart from the CPU warning keys.
				reportLicenseTermWhine();
			} else {
				// Create endWhineDate from string
				licenseTermEndDate = new Date((Long.parseLong(whineBeginString) + whineDuration));

				if (diagnose) {
					diagnosticLog.append("endWhineDateForLicenseTerm: " + licenseTermEndDate.toString()+ "\n");
				}

				// If current date is after the license term warning period has ended, fail
				if (currentDate.after(licenseTermEndDate)) {
					if (diagnose) { 
						String[] argsx = {diagnosticLog.toString()};
						throw connection.getExceptions().createExceptionWithArgsOnly(6136,argsx);
					}
					// After the license-term window ends, every connection fails.
					throw connection.getExceptions().createException(6197);
				} else {
					// hourly whining starts five days before the end date
					Date hourlyWhineDate = new Date(licenseTermEndDate.getTime() - 5 * oneDayMillis);
					if (diagnose) {
						diagnosticLog.append("hourlyWhineDate: " + hourlyWhineDate+ "\n");
					}
					if (currentDate.after(hourlyWhineDate)) {
						if (currentDate.after(new Date(Long.parseLong(lastwhineDateString)+oneHourMillis))) {
							reportLicenseTermWhine();
						}
					} else {
						if (currentDate.after(new Date(Long.parseLong(lastwhineDateString)+oneDayMillis))) {
							reportLicenseTermWhine();
						}
					}
				}

			}

		}

	}
	// -------------------------
	private void reportLicenseTermWhine() throws SQLException {

		// Write date of last whine
		datProperties.setProperty(driverName + ".ltdlw", String.valueOf(currentDate.getTime()));
		// Stored first so that the interval to the next warning counts from this one.
		storeDatProperties();

		// Determine number of remaining days
		String remainingDaysString = String.valueOf(((licenseTermEndDate.getTime() - currentDate.getTime()) / 1000 / 60 / 60 / 24));

		String[] argsx = {remainingDaysString};

		connection.getWarningsHolder().addWithArgs(6198,argsx);

		System.out.println(connection.getWarningsHolder().getLastWarnings().getMessage());
		System.err.println(connection.getWarningsHolder().getLastWarnings().getMessage());
		if (diagnose) { 
			String[] argsxx = {diagnosticLog.toString()};
			throw connection.getExceptions().createExceptionWithArgsOnly(6136,argsxx);
		}
	}

}

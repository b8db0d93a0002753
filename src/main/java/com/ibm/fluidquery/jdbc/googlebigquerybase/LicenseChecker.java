package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.Date;

/**
 * This class contains the logic for checking and enforcing the licensing rules
 * for this driver.
 * 
 */

public final class LicenseChecker {

	private static String footprint = "$Revision$";

	// default bulk load row limit
	static final long DefaultRowLimit = 10000;
	
	private static final String PropertiesFileName = "connectjdbc.properties";
	private static final String BulkLoadRowLimitKey = "BulkLoadRowLimit";
	private static final String ApplicationKeyName = "applicationKey";
	private static final String KeepAliveSqlKey = "keepAliveSQLKey";
	
	protected static String moduleStatus = null;
	
	// cache the current limit
	private static long cachedRowLimit = 0;

	/**
	 * Checks the license. The resulting state is put in the connection's
	 * license attributes.
	 * 
	 * @param dc
	 *            the BaseConnection to check
	 * @return false if a license was found; true only if the fallback check
	 *         found no license
	 * @throws SQLException
	 *             if the license has expired or a configuration error occurs
	 */
	public static boolean checkLicense(BaseConnection dc) throws SQLException {
		String driver = dc.driverName;
		
		boolean licenseValid = false;
		try {

			// nothing to check in "open" mode
			String appKey = readApplicationKey(dc);
			// An application key of "open" skips every check below and the method returns false; a
			// null key (no file or unreadable value) still goes through the checks.
			if (!"open".equals(appKey)) {

				// get the version specific license class
				Class lcl = Class.forName("com.ibm.fluidquery.jdbc." + driver.toLowerCase() + "." + driver + "License");
				BaseLicense lv = (BaseLicense) lcl.newInstance();

				dc.licenseValid = lv.doCPUCheck();

				// finally check for term expiration if needed
				if (lv.doLicenseTermCheck()) {
					long te = dc.implConnection.getLicenseExpiration();
					// Only the -2 value triggers the properties file lookup, and that lookup
					// throws rather than returns when the term is missing or unparsable.
					if (te == -2) // -2 means terminator is undetermined
						te = readTermExpiration(dc, driver);
					applyTermExpiration(dc, driver, te);
				}

				// Once the version specific class loads, the result is false whatever the CPU
				// check said; that outcome is kept in dc.licenseValid and the term fields.
				licenseValid = false;
			}
		}
		catch (ClassNotFoundException cnfe) {
			// no version specific license class; use the fallback checks
			licenseValid = checkFallbackLicense(dc, driver);
		}
		catch (InstantiationException e) {
			throw dc.exceptions.mapException(e);
		}
		catch (IllegalAccessException e) {
			throw dc.exceptions.mapException(e);
		}

		return licenseValid;
	}

	/**
	 * Checks the evaluation period and the class, module and connection option
	 * keys in connectjdbc.properties.
	 * 
	 * @return false if a license was found, true if none was found
	 * @throws SQLException
	 *             if the evaluation period has expired
	 */
	private static boolean checkFallbackLicense(BaseConnection dc, String driver) throws SQLException {
		// True is returned only when the evaluation status is 2 and none of the three key checks
		// matches.
		boolean licenseValid = true;
		int eval = getEvaluationStatus(driver, dc);
		// Order matters: the evaluation status is settled before any key is consulted, and status
		// 1 throws before the keys are read.
		if (eval == 0) {
			dc.licenseExpired = true;
			licenseValid = false;
		}
		else if (eval == 1)
			throw dc.exceptions.createException(6044);
		else if (checkClassKey()) {
			dc.licenseInvalid = true;
			licenseValid = false;
		}
		else if (checkModuleKey()) {
			dc.licenseInvalid = true;
			licenseValid = false;
		}
		else if (checkConnectionOption(dc)) {
			dc.licenseInvalid = true;
			licenseValid = false;
		}

		return licenseValid;
	}

	/**
	 * Checks to see if an entered "unlock" value matches the value in the
	 * connectjdbc.properties file. If the stored key starts with "sp:" or
	 * "connopt:", that prefix is added to the entered key before comparing.
	 * 
	 * @param key
	 *            the user entered key.
	 * @return true if the key matches, false if not or if no key is stored.
	 * 
	 */
	static boolean unlock(String key) {
		// read the key from the properties file
		BasePropertiesFile pf = new BasePropertiesFile();
		String confKey = pf.getProperty(PropertiesFileName, ApplicationKeyName);
		if (confKey != null) {
			// check for match
			if (confKey.startsWith("sp:")) {
				if (key != null) {
					key = "sp:" + key;
				}
			}
			else if (confKey.startsWith("connopt:")) {
				if (key != null)
					key = "connopt:" + key;
			}
			if (confKey.equals(key))
				return true;
		}
		return false;
	}
	
	static boolean isKeepAliveEnabled() {
		// read the key from the properties file
		BasePropertiesFile pf = new BasePropertiesFile();
		String keyFlag = pf.getProperty(PropertiesFileName, KeepAliveSqlKey);
		// Only the exact value "1" enables it; an absent key or any other value disables it.
		return ("1".equals(keyFlag));
	}

	/**
	 * Get the bulk load row limit, read once and cached
	 * @return the row limit
	 */
	public static long getBulkLoadRowLimit() {
		// Zero marks "not yet read", so a stored limit of 0 is read again on every call.
		if (cachedRowLimit == 0 )
			cachedRowLimit = readBulkLoadRowLimit();
		return cachedRowLimit;
	}

	public static boolean isBulkLoadUnlimited() {
		// A stored limit of -1 means no limit.
		return (getBulkLoadRowLimit() == -1);
	}
	
	/**
	 * Returns the row limit value in the connectjdbc.properties file. 
	 * If the key does not exist or if the value cannot be parsed for
	 * any reason, the default limit is returned
	 * @return the row limit
	 */
	private static long readBulkLoadRowLimit() {
		long limit = DefaultRowLimit;
		AesCipher cipher = new AesCipher();
		BasePropertiesFile file = new BasePropertiesFile();
		// The property name is stored encrypted, so the lookup uses the encrypted form of the key;
		// every failure below falls back to DefaultRowLimit (10000).
		String encryptedKey = cipher.encrypt(BulkLoadRowLimitKey);
		if (encryptedKey == null)
			return DefaultRowLimit;
		
		String encryptedValue = null;
		try {
			encryptedValue = file.getProperty(PropertiesFileName, encryptedKey);
		}
		catch (Exception e) {
			return DefaultRowLimit;
		}
		
		if (encryptedValue == null)
			return DefaultRowLimit;
		
		String strLimit = cipher.decrypt(encryptedValue);
		if (strLimit == null)
			return DefaultRowLimit;
		
		try {
			// Any parseable long is returned as is, including 0 and negatives other than -1.
			limit = Long.parseLong(strLimit);
		}
		catch (Exception e) {
			return DefaultRowLimit;
		}
		
		return limit;
	}

	/**
	 * Checks for evaluation expiration. The expiration time comes from the
	 * connection if it is determined; otherwise it is read from the
	 * properties file.
	 * 
	 * @param driver
	 *            the driver name
	 * @param dc
	 *            connection
	 * @return 1 if expired, 0 if OK, 2 if there is no expiration date
	 */
	private static int getEvaluationStatus(String driver, BaseConnection dc) {

		int eval = 0; // OK
		Date expDate = null;

		// the -2 return value means terminator is indeterminate
		long expTime = dc.implConnection.getLicenseExpiration();
		if (expTime == -2) {
			StringBuffer name = new StringBuffer();
			name.append(driver.toLowerCase());
			name.append(".eval.expiration");
			// This key is looked up in plain text, e.g. driver "Foo" reads "foo.eval.expiration",
			// unlike the encrypted term key.
			String exp = new BasePropertiesFile().getProperty(PropertiesFileName, name.toString());
			if (exp != null) {
				// Not inside a try, so a non-numeric value propagates as a NumberFormatException
				// to the caller.
				expTime = Long.parseLong(exp);
				expDate = new Date(expTime);
			}
			else
				eval = 2; // no such key or properties file
		}
		else
			expDate = new Date(expTime);

		// check for expiration
		if (expDate != null && (new Date()).after(expDate))
			eval = 1; // expired

		return eval;
	}

	/**
	 * Checks for matching class key.
	 * 
	 * @return true if class is present, false if absent.
	 */
	private static boolean checkClassKey() {
		String key = new BasePropertiesFile().getProperty(PropertiesFileName, ApplicationKeyName);
		// The "class:" prefix is matched ignoring case; 6 is its length.
		if (key != null && key.regionMatches(true, 0, "class:", 0, 6)) {
			String className = key.substring(6);
			try {
				Class.forName(className);
				return true;
			}
			catch (ClassNotFoundException cnfe) {
				try {
					// Retried with the context class loader for classes the defining loader cannot
					// see.
					ClassLoader cl = Thread.currentThread().getContextClassLoader();
					cl.loadClass(className);
					return true;
				}
				catch (ClassNotFoundException cnfe2) {
					// forget it
				}
			}
		}
		return false;
	}

	/**
	 * Checks for matching module value.
	 * 
	 * @return true if module is instantiated, false if absent.
	 */
	protected static boolean checkModuleKey() {
		boolean matched = false;
		final String applicationKey = new BasePropertiesFile().getProperty(PropertiesFileName, ApplicationKeyName);
		if (applicationKey != null && applicationKey.regionMatches(true, 0, "sp:", 0, 3)) {
			PrivilegedAction action = new PrivilegedAction() {
				public Boolean checkModuleStatus() {
					if (moduleStatus != null) {
						// Compared case-sensitively, although the prefix test above ignores case.
						if (("sp:" + moduleStatus).equals(applicationKey))
							return Boolean.TRUE;
					} else {
						// On the first call the system property is cached, replaced by "running",
						// and checkModuleKey recurses once to take the cached branch.
						String status = System.getProperty("module.core.status");
						if (status != null && status.length() > 0) {
							moduleStatus = status;
							System.setProperty("module.core.status", "running");
							return checkModuleKey() ? Boolean.TRUE : Boolean.FALSE;
						}
					}
					return Boolean.FALSE;
				}

				@Override
				public Object run() {
					return checkModuleStatus();
				}
			};

			try {
				// Any throwable, including one from the action, leaves matched false.
				matched = ((Boolean) AccessController.doPrivileged(action)).booleanValue();
			}
			catch (Throwable thr) {
			}
		}
		return matched;
	}

	/**
	 * Checks for matching connection option value.
	 * 
	 * @return true if a connection option applicationKey is defined.
	 */
	protected static boolean checkConnectionOption(BaseConnection dc) {
		// Allow passing ApplicationKey as a connection option if it's wrapped in
		// single quotes
		final String applicationKey = dc.connectionProperties.get(ApplicationKeyName);

		// The value needs at least 3 characters with a quote at each end, so "''" is rejected;
		// e.g. 'abc' is compared as connopt:abc.
		if (applicationKey != null && applicationKey.length() >= 3 && applicationKey.charAt(0) == '\'' && applicationKey.charAt(applicationKey.length()-1) == '\'') {
			String key = applicationKey.substring(1, applicationKey.length() - 1);
			// Add the connopt: header - require key exactly matches key/value pair
			// stored in connectjdbc.properties
			final String wrapped = "connopt:" + key;
			final String stored = new BasePropertiesFile().getProperty(PropertiesFileName, ApplicationKeyName);
			return wrapped.equals(stored);
		}
		return false;
	}

	/**
	 * Reads and decodes the application key from the connectjdbc.properties
	 * file.
	 * 
	 * @param dc
	 * @return the application key, or null if the properties file or the key
	 *         does not exist or cannot be read.
	 * @throws SQLException
	 */
	private static String readApplicationKey(BaseConnection dc) throws SQLException {
		String result = null;
		BasePropertiesFile pf = new BasePropertiesFile();
		// Null is returned when the file is absent, the key is missing, or reading or decrypting
		// throws.
		if (pf.resourceExists(PropertiesFileName)) {
			// encode the key name
			AesCipher ac = new AesCipher();
			String encKeyName = ac.encrypt(ApplicationKeyName);
			
			// decode the key value
			try {
				String encodedValue = pf.getProperty(PropertiesFileName, encKeyName);
				if (encodedValue != null) {
					result = ac.decrypt(encodedValue);
				}
			}
			catch (Exception e) {
				result = null;	
			}
			
		}
		return result;
	}

	/**
	 * Reads and decodes the term expiration from the connectjdbc.properties
	 * file. Implementation note: if the properties file or the term value does
	 * not exist or cannot be parsed, throws an exception.
	 * 
	 * @param dc
	 * @return the timestamp from the connectjdbc.properties file
	 * @throws SQLException
	 */
	private static long readTermExpiration(BaseConnection dc, String driver) throws SQLException {
		long result = -1;
		StringBuffer name = new StringBuffer();
		name.append(driver.toLowerCase());
		name.append(".term.expiration");
		String keyName = name.toString(); 
		BasePropertiesFile pf = new BasePropertiesFile();
		
		// Every failure in this method throws the same exception code 6199.
		if (!pf.resourceExists(PropertiesFileName)) {
			throw dc.exceptions.createException(6199);
		}
		else {
			// encode the key name
			AesCipher ac = new AesCipher();
			String encKeyName = ac.encrypt(keyName);
			
			// decode the key value
			String encodedValue = null;
			try {
				encodedValue = pf.getProperty(PropertiesFileName, encKeyName);
			}
			catch (Exception e) {
				encodedValue = null;
			}
			
			if (encodedValue == null)
				throw dc.exceptions.createException(6199);
			
			String timestamp = ac.decrypt(encodedValue);

			// turn it into a long
			try {
				// A null decrypt result also ends up in the catch, since parseLong rejects null.
				result = Long.parseLong(timestamp);
			}
			catch (Exception e) {
				throw dc.exceptions.createException(6199);
			}
		}
		return result;
	}

	/**
	 * Given an expiration timestamp, checks that it has not passed and stores
	 * it in the connection.
	 * 
	 * @param dc
	 *            connection
	 * @param driver
	 *            short name of driver
	 * @param te
	 *            terminator as long
	 * @throws SQLException
	 *             if the expiration time has passed
	 */
	private static void applyTermExpiration(BaseConnection dc, String driver, long te) throws SQLException {
		// A zero term leaves the connection fields untouched.
		if (te != 0) { // 0 means "never"
			Date expDate = new Date(te);
			if ((new Date()).after(expDate))
				throw dc.exceptions.createException(6197);
			else {
				// Any future term is stored in lastActivityTime and sets licenseWarning.
				dc.lastActivityTime = te;
				dc.licenseWarning = true;
			}
		}
	}
}

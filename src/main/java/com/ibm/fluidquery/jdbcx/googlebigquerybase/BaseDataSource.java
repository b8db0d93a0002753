package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;
import com.ibm.fluidquery.googlebigqueryutil.JavaVersion;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;
import com.ibm.fluidquery.jdbc.extensions.ExtDataSource;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnectionProperties;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDriver;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDriverPropertyInfos;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseExceptions;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DriverFactory;
import com.ibm.fluidquery.jdbc.googlebigquerybase.WrapperSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * Data source for both plain and pooled connections. Every property is held in a nullable wrapper
 * or string, and null means "not set": an unset property is left out of the connection URL and the
 * JNDI reference, and its getter reports a built-in default instead.
 */
public class BaseDataSource implements ExtDataSource, Serializable, Referenceable, ConnectionPoolDataSource,
		DataSource {

	private static final long serialVersionUID = 1L;

	// ===========================================================
	/**
	 * Contains the logger. debug tracing methods and pool debugger.
	 */
	public transient AssertUtil debug;

	/**
	 * Creates the exceptions for this data source.
	 */
	protected transient BaseExceptions exceptions;

	/**
	 * Transient fields are not serialized. After deserialization, spyLogger and exceptions are
	 * rebuilt the next time a connection or log writer is requested.
	 */
	private transient PrintWriter printWriter;

	/**
	 * Contains the information for spy loggers or null if no logging is desired.
	 */
	protected transient Object spyLogger;

	private transient boolean internalConnectionCallDoNotLog = false;

	/**
	 * Contains the property value which overrides the default queryTimeout value. A
	 * null value means the default.
	 */
	Integer queryTimeout = null;
	// =============================================================
	// DataSource attributes:

	protected String databaseName;
	String dataSourceName = "";
	String description;
	private char[] encryptedPassword;
	String portNumber;
	String roleName;
	String serverName;
	String importStatementPool;
	private char[] encryptedUser;
	String extendedOptions;

	// =============================================================
	// ConnectionPoolDataSource attributes:

	Integer loginTimeout = null;

	/**
	 * Whether the Statement.executeBatch method has a performance workaround.
	 * 
	 * null means use the default -- false.
	 */
	Boolean batchPerformanceWorkaround = null;

	/**
	 * The registerStatementPoolMonitorMBean connectionProperty allows to register
	 * an MBean for monitoring statement pool. Default value is false.
	 * 
	 * null means use the default -- false.
	 */
	Boolean registerStatementPoolMonitorMBean = null;
	String spyAttributes;
	Integer maxPooledStatements = null;
	Integer initialPoolSize = null;
	Integer minPoolSize = null;
	Integer maxPoolSize = null;
	Integer maxIdleTime = null;
	Integer propertyCycle = null;
	Integer insensitiveResultSetBufferSize = null;
	String alternateServers;
	Integer connectionRetryCount = null;
	Integer connectionRetryDelay = null;

	Boolean loadBalancing = null;
	Boolean javaDoubleToString = null;

	Boolean enableBulkLoad = null;
	Integer bulkLoadBatchSize = null;
	
	String hostNameInCertificate = null;
	Boolean isTLSTunnel = null;
	String keyPassword = null;
	String keystore = null;
	String keystorePassword = null;
	String truststore = null;
	String truststorePassword = null;
	String proxyHost = null;
	Integer proxyPort = null;
	String proxyUser = null;
	String proxyPassword = null;
	Boolean useSystemProxyOptions = null;
	Boolean validateIsClosed = null;
	Boolean validateServerCertificate = null;

	Integer jdbcBehavior = null;

	Integer resultsetMetaDataOptions = null;
	String initializationString;
	String loadLibraryPath;
	String clientAppName;

	String clientHostName;
	String clientUser;
	String clientAcctInfo;
	String clientProgramID;
	Integer workarounds = null;
	Integer convertNull = null;

	String cryptoProtocolVersion;
	String servicePrincipalName;
	String loginConfigName;
	Object gssCredentials;

	Integer catalogOptions = null;
	/**
	 * True once catalogOptions has been set directly; the deprecated
	 * catalogIncludesSynonyms setting is then ignored.
	 */
	boolean ignoreCatalogIncludesSynonymsSetting = false;

	String failoverMode = "connect";

	/**
	 * Default nonAtomic
	 */
	String failoverGranularity = "nonAtomic";

	Boolean failoverPreconnect = null;

	protected Properties connectionPropertiesFile = null;

	String randomGenerator = "SECURERANDOM";
	String secureRandomAlgorithm;

	public static String getSubProtocolPrefix() {
		// This is the sub-protocol that appears in URLs as "jdbc:ibm:".
		return "ibm";
	}

	/**
	 * Constructs a data source, applying the user default connection properties.
	 *
	 */
	public BaseDataSource() {
		// Defaults from the bundled userDefaults.properties resource are applied through the
		// public setters. So the setters' own rules hold here too: for example, a non-positive
		// BULKLOADBATCHSIZE is dropped.
		getUserDefaultConnectionPropertiesFile();

		if (connectionPropertiesFile != null && !connectionPropertiesFile.isEmpty()) {
			try {
				// In each guarded block, a value that fails to parse is skipped, and that property
				// stays unset.
				String bulkLoadBatchSize = (String) connectionPropertiesFile.get("BULKLOADBATCHSIZE");
				if (bulkLoadBatchSize != null && bulkLoadBatchSize.length() > 0) {
					this.setBulkLoadBatchSize(Integer.parseInt(bulkLoadBatchSize));
					bulkLoadBatchSize = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			String alternateServers = (String) connectionPropertiesFile.get("ALTERNATESERVERS");
			if (alternateServers != null && alternateServers.length() > 0) {
				this.setAlternateServers(alternateServers);
				alternateServers = null;
			}

			try {
				String batchPerformanceWorkaround = (String) connectionPropertiesFile
						.get("BATCHPERFORMANCEWORKAROUND");
				if (batchPerformanceWorkaround != null && batchPerformanceWorkaround.length() > 0) {
					// This value is only applied when the setter's DriverFactory check allows it.
					this.setBatchPerformanceWorkaround(StringUtils.isTrueValue(batchPerformanceWorkaround));
					batchPerformanceWorkaround = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			try {
				String registerStatementPoolMonitorMBean = (String) connectionPropertiesFile
						.get("REGISTERSTATEMENTPOOLMONITORMBEAN");
				if (registerStatementPoolMonitorMBean != null && registerStatementPoolMonitorMBean.length() > 0) {
					this.setRegisterStatementPoolMonitorMBean(StringUtils.isTrueValue(registerStatementPoolMonitorMBean));
					registerStatementPoolMonitorMBean = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			try {
				String maxPooledStatements = (String) connectionPropertiesFile.get("MAXPOOLEDSTATEMENTS");
				if (maxPooledStatements != null && maxPooledStatements.length() > 0) {
					this.setMaxPooledStatements(Integer.parseInt(maxPooledStatements));
					maxPooledStatements = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			String importStatementPool = (String) connectionPropertiesFile.get("IMPORTSTATEMENTPOOL");
			if (importStatementPool != null && importStatementPool.length() > 0) {
				this.setImportStatementPool(importStatementPool);
				importStatementPool = null;
			}

			try {
				String insensitiveResultSetBufferSize = (String) connectionPropertiesFile
						.get("INSENSITIVERESULTSETBUFFERSIZE");
				if (insensitiveResultSetBufferSize != null && insensitiveResultSetBufferSize.length() > 0) {
					this.setInsensitiveResultSetBufferSize(Integer.parseInt(insensitiveResultSetBufferSize));
					insensitiveResultSetBufferSize = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			try {
				String connectionRetryCount = (String) connectionPropertiesFile
						.get(BaseConnection.CONNECTION_RETRY_COUNT_UPPER);
				if (connectionRetryCount != null && connectionRetryCount.length() > 0) {
					this.setConnectionRetryCount(Integer.parseInt(connectionRetryCount));
					connectionRetryCount = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			try {
				String connectionRetryDelay = (String) connectionPropertiesFile.get("CONNECTIONRETRYDELAY");
				if (connectionRetryDelay != null && connectionRetryDelay.length() > 0) {
					this.setConnectionRetryDelay(Integer.parseInt(connectionRetryDelay));
					connectionRetryDelay = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			try {
				String loadBalancing = (String) connectionPropertiesFile.get("LOADBALANCING");
				if (loadBalancing != null && loadBalancing.length() > 0) {
					this.setLoadBalancing(StringUtils.isTrueValue(loadBalancing));
					loadBalancing = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			try {
				String resultsetMetaDataOptions = (String) connectionPropertiesFile.get("RESULTSETMETADATAOPTIONS");
				if (resultsetMetaDataOptions != null && resultsetMetaDataOptions.length() > 0) {
					this.setResultsetMetaDataOptions(Integer.parseInt(resultsetMetaDataOptions));
					resultsetMetaDataOptions = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			try {
				String javaDoubleToString = (String) connectionPropertiesFile.get("JAVADOUBLETOSTRING");
				if (javaDoubleToString != null && javaDoubleToString.length() > 0) {
					this.setJavaDoubleToString(StringUtils.isTrueValue(javaDoubleToString));
					javaDoubleToString = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			String initializationString = (String) connectionPropertiesFile.get("INITIALIZATIONSTRING");
			if (initializationString != null && initializationString.length() > 0) {
				this.setInitializationString(initializationString);
				initializationString = null;
			}

			String loadLibraryPath = (String) connectionPropertiesFile.get("LOADLIBRARYPATH");
			if (loadLibraryPath != null && loadLibraryPath.length() > 0) {
				this.setLoadLibraryPath(loadLibraryPath);
				loadLibraryPath = null;
			}

			try {
				String workarounds = (String) connectionPropertiesFile.get("WORKAROUNDS");
				if (workarounds != null && workarounds.length() > 0) {
					this.setWorkarounds(Integer.parseInt(workarounds));
					workarounds = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			try {
				String convertNull = (String) connectionPropertiesFile.get("CONVERTNULL");
				if (convertNull != null && convertNull.length() > 0) {
					// CONVERTNULL is read as a boolean and stored as 1 for true and 0 otherwise.
					this.setConvertNull(StringUtils.isTrueValue(convertNull) ? 1 : 0);
					convertNull = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			try {
				String queryTimeout = (String) connectionPropertiesFile.get("QUERYTIMEOUT");
				if (queryTimeout != null && queryTimeout.length() > 0) {
					this.setQueryTimeout(Integer.parseInt(queryTimeout));
					queryTimeout = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			try {
				String catalogOptions = (String) connectionPropertiesFile.get("CATALOGOPTIONS");
				if (catalogOptions != null && catalogOptions.length() > 0) {
					this.setCatalogOptions(Integer.parseInt(catalogOptions));
					catalogOptions = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			String failoverMode = (String) connectionPropertiesFile.get("FAILOVERMODE");
			if (failoverMode != null && failoverMode.length() > 0) {
				this.setFailoverMode(failoverMode);
				failoverMode = null;
			}

			try {
				String failoverPreconnect = (String) connectionPropertiesFile.get("FAILOVERPRECONNECT");
				if (failoverPreconnect != null && failoverPreconnect.length() > 0) {
					this.setFailoverPreconnect(StringUtils.isTrueValue(failoverPreconnect));
					failoverPreconnect = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			String failoverGranularity = (String) connectionPropertiesFile.get("FAILOVERGRANULARITY");
			if (failoverGranularity != null && failoverGranularity.length() > 0) {
				this.setFailoverGranularity(failoverGranularity);
				failoverGranularity = null;
			}

			String applicationName = (String) connectionPropertiesFile.get("APPLICATIONNAME");
			if (applicationName != null && applicationName.length() > 0) {
				this.setApplicationName(applicationName);
				applicationName = null;
			}

			String clientUser = (String) connectionPropertiesFile.get("CLIENTUSER");
			if (clientUser != null && clientUser.length() > 0) {
				this.setClientUser(clientUser);
				clientUser = null;
			}

			String clientHostName = (String) connectionPropertiesFile.get("CLIENTHOSTNAME");
			if (clientHostName != null && clientHostName.length() > 0) {
				this.setClientHostName(clientHostName);
				clientHostName = null;
			}

			String accountingInfo = (String) connectionPropertiesFile.get("ACCOUNTINGINFO");
			if (accountingInfo != null && accountingInfo.length() > 0) {
				this.setAccountingInfo(accountingInfo);
				accountingInfo = null;
			}

			String programID = (String) connectionPropertiesFile.get("PROGRAMID");
			if (programID != null && programID.length() > 0) {
				this.setProgramID(programID);
				programID = null;
			}

			try {
				String jdbcBehavior = (String) connectionPropertiesFile.get("JDBCBEHAVIOR");
				if (jdbcBehavior != null && jdbcBehavior.length() > 0) {
					this.setJDBCBehavior(Integer.parseInt(jdbcBehavior));
					jdbcBehavior = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			try {
				String enableBulkLoad = (String) connectionPropertiesFile.get("ENABLEBULKLOAD");
				if (enableBulkLoad != null && enableBulkLoad.length() > 0) {
					this.setEnableBulkLoad(StringUtils.isTrueValue(enableBulkLoad));
					enableBulkLoad = null;
				}
			} catch (Exception e) {
				/* do nothing, assume its defaulted */ }

			String cryptoProtocolVersion = (String) connectionPropertiesFile.get("CRYPTOPROTOCOLVERSION");
			if (cryptoProtocolVersion != null && cryptoProtocolVersion.length() > 0) {
				this.setCryptoProtocolVersion(cryptoProtocolVersion);
				cryptoProtocolVersion = null;
			}

			String randomGenerator = (String) connectionPropertiesFile.get("RANDOMGENERATOR");
			if (randomGenerator != null && randomGenerator.length() > 0) {
				this.setRandomGenerator(randomGenerator);
				randomGenerator = null;
			}

			String secureRandomAlgorithm = (String) connectionPropertiesFile.get("SECURERANDOMALGORITHM");
			if (secureRandomAlgorithm != null && secureRandomAlgorithm.length() > 0) {
				this.setSecureRandomAlgorithm(secureRandomAlgorithm);
				secureRandomAlgorithm = null;
			}

			String hostNameInCertificate = (String) connectionPropertiesFile.get("HOSTNAMEINCERTIFICATE");
			if (hostNameInCertificate != null && hostNameInCertificate.length() > 0) {
				this.setHostNameInCertificate(hostNameInCertificate);
				hostNameInCertificate = null;
			}
			
			String isTLSTunnel = (String) connectionPropertiesFile.get("ISTLSTUNNEL");
			if (isTLSTunnel != null && isTLSTunnel.length() > 0) {
				this.setIsTLSTunnel(StringUtils.isTrueValue(isTLSTunnel));
				isTLSTunnel = null;
			}
			
			String keyPassword = (String) connectionPropertiesFile.get("KEYPASSWORD");
			if (keyPassword != null && keyPassword.length() > 0) {
				this.setKeyPassword(keyPassword);
				keyPassword = null;
			}
			
			String keystore = (String) connectionPropertiesFile.get("KEYSTORE");
			if (keystore != null && keystore.length() > 0) {
				this.setKeystore(keystore);
				keystore = null;
			}
			
			String keystorePassword = (String) connectionPropertiesFile.get("KEYSTOREPASSWORD");
			if (keystorePassword != null && keystorePassword.length() > 0) {
				this.setKeystorePassword(keystorePassword);
				keystorePassword = null;
			}
			
			String truststore = (String) connectionPropertiesFile.get("TRUSTSTORE");
			if (truststore != null && truststore.length() > 0) {
				this.setTruststore(truststore);
				truststore = null;
			}
			
			String truststorePassword = (String) connectionPropertiesFile.get("TRUSTSTOREPASSWORD");
			if (truststorePassword != null && truststorePassword.length() > 0) {
				this.setTruststorePassword(truststorePassword);
				truststorePassword = null;
			}
			
			String proxyHost = (String) connectionPropertiesFile.get("PROXYHOST");
			if (proxyHost != null && proxyHost.length() > 0) {
				this.setProxyHost(proxyHost);
				proxyHost = null;
			}
			
			String proxyPort = (String) connectionPropertiesFile.get("PROXYPORT");
			if (proxyPort != null && proxyPort.length() > 0) {
				this.setProxyPort(Integer.parseInt(proxyPort));
				proxyPort = null;
			}
			
			String proxyUser = (String) connectionPropertiesFile.get("PROXYUSER");
			if (proxyUser != null && proxyUser.length() > 0) {
				this.setProxyUser(proxyUser);
				proxyUser = null;
			}
			
			String proxyPassword = (String) connectionPropertiesFile.get("PROXYPASSWORD");
			if (proxyPassword != null && proxyPassword.length() > 0) {
				this.setProxyPassword(proxyPassword);
				proxyPassword = null;
			}

			String useSystemProxyOptions = (String) connectionPropertiesFile.get("USESYSTEMPROXYOPTIONS");
			if (useSystemProxyOptions != null && useSystemProxyOptions.length() > 0) {
				this.setUseSystemProxyOptions(StringUtils.isTrueValue(useSystemProxyOptions));
				useSystemProxyOptions = null;
			}
			
			String validateIsClosed = (String) connectionPropertiesFile.get("VALIDATEISCLOSED");
			if (validateIsClosed != null && validateIsClosed.length() > 0) {
				this.setValidateIsClosed(StringUtils.isTrueValue(validateIsClosed));
				validateIsClosed = null;
			}
			
			String validateServerCertificate = (String) connectionPropertiesFile.get("VALIDATESERVERCERTIFICATE");
			if (validateServerCertificate != null && validateServerCertificate.length() > 0) {
				this.setValidateServerCertificate(StringUtils.isTrueValue(validateServerCertificate));
				validateServerCertificate = null;
			}
		}
	}

	private void getUserDefaultConnectionPropertiesFile() {
		InputStream inputStream = null;

		this.connectionPropertiesFile = new Properties();
		String filePath = "/com/ibm/fluidquery/googlebigqueryutil/userDefaults.properties";
		inputStream = this.getClass().getResourceAsStream(filePath);

		try {
			try {
				if (inputStream != null) {
					// If the resource is missing, the Properties object stays empty and the
					// constructor applies no defaults.
					connectionPropertiesFile.load(inputStream);
				}

				// Store every key in upper case.
				Object[] keys = connectionPropertiesFile.keySet().toArray();
				// Keys are rewritten in upper case so the constructor can look each one up by a
				// single upper-case name, whatever case the file used.
				for (int i = 0; i < keys.length; i++) {
					String key = (String) keys[i];
					String value = (String) connectionPropertiesFile.get(key);
					connectionPropertiesFile.remove(key);
					connectionPropertiesFile.setProperty(key.toUpperCase(), value);
				}

			} catch (IOException ioe) {
				/* do nothing, assume its defaulted */ }
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * Sets the catalogOptions. Afterwards the deprecated catalogIncludesSynonyms
	 * setting is ignored.
	 *
	 * @param catalogOptions The catalog options
	 * 
	 */
	public void setCatalogOptions(int catalogOptions) {
		this.catalogOptions = catalogOptions;
		// Setting this directly locks out the deprecated setCatalogIncludesSynonyms setter.
		ignoreCatalogIncludesSynonymsSetting = true;
	}

	public int getCatalogOptions() {
		// The default when unset is 2.
		if (catalogOptions != null)
			return catalogOptions;
		else
			return 2;
	}

	/**
	 * Returns whether the catalogOptions include synonyms.
	 * 
	 * @deprecated Use catalogOptions
	 */
	@Deprecated
	public boolean getCatalogIncludesSynonyms() {
		if (catalogOptions == null) {
			return false;
		}
		// Bit value 2 marks synonyms. For example, 3 gives true and 1 gives false. While the
		// property is unset this returns false, even though getCatalogOptions reports 2.
		return (catalogOptions.intValue() & 2) > 0;
	}

	/**
	 * Sets catalogOptions to 2 or 0, unless catalogOptions was set directly.
	 * 
	 * @deprecated Use catalogOptions
	 * 
	 * @param catalogIncludesSynonyms true or false
	 */
	@Deprecated
	public void setCatalogIncludesSynonyms(boolean catalogIncludesSynonyms) {
		// Once setCatalogOptions has been called, this setter has no effect.
		if (!ignoreCatalogIncludesSynonymsSetting) {
			catalogOptions = new Integer(catalogIncludesSynonyms ? 2 : 0);
		}
	}

	/**
	 * Returns the database name.
	 *
	 * @return Database name
	 */
	public final String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Sets the database name.
	 *
	 * @param databaseName Database name
	 */
	public final void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	/**
	 * Returns the data source name.
	 *
	 * @return Data source name
	 */
	public final String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * Sets the data source name.
	 *
	 * @param dataSourceName Data source name
	 */
	public final void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/**
	 * Returns the data source description.
	 *
	 * @return Data source description
	 */
	public final String getDescription() {
		return description;
	}

	/**
	 * Sets the description.
	 *
	 * @param description Data source description
	 */
	public final void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the user password.
	 *
	 * @return User password
	 */
	@Override
	public final String getPassword() {
		if (encryptedPassword == null) {
			return null;
		}

		// Scrambling and unscrambling both use the current randomGenerator and
		// secureRandomAlgorithm. Set those before setUser or setPassword, or the stored value may
		// not unscramble the same way later.
		return new String(BaseConnectionProperties.unscramble(encryptedPassword, getRandomGenerator(), getSecureRandomAlgorithm()));
	}

	/**
	 * Sets the user password.
	 *
	 * @param password User password
	 */
	public final void setPassword(String password) {

		if (password != null) {
			// A null password clears the stored value rather than scrambling it.
			encryptedPassword = BaseConnectionProperties.scramble(password.toCharArray(), getRandomGenerator(), getSecureRandomAlgorithm());
		} else {
			encryptedPassword = null;
		}
	}

	/**
	 * Returns the port number.
	 *
	 * @return Port number
	 */
	public int getPortNumber() {
		if (portNumber == null) {
			return 0;
		}

		// The port is stored as text because it is copied straight into the URL and the reference.
		// The getter reports 0 when no port is set.
		return Integer.parseInt(portNumber);
	}

	/**
	 * Sets the port number.
	 *
	 * @param portNumber Port number
	 */
	public final void setPortNumber(int portNumber) {
		this.portNumber = new Integer(portNumber).toString();
	}

	/**
	 * Returns the role name.
	 *
	 * @return Role name
	 */
	public final String getRoleName() {
		return roleName;
	}

	/**
	 * Sets the role name.
	 *
	 * @param roleName Role name
	 */
	public final void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	/**
	 * Returns the server name.
	 *
	 * @return Server name
	 */
	public final String getServerName() {
		return serverName;
	}

	/**
	 * Sets the server name.
	 *
	 * @param serverName Server name
	 */
	public final void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public final String getImportStatementPool() {
		return importStatementPool;
	}

	public final void setImportStatementPool(String importStatementPool) {
		this.importStatementPool = importStatementPool;
	}

	public final String getExtendedOptions() {
		return extendedOptions;
	}

	public final void setExtendedOptions(String extendedOptions) {
		this.extendedOptions = extendedOptions;
	}

	/**
	 * Returns the user name.
	 *
	 * @return User name
	 */
	@Override
	public final String getUser() {
		if (encryptedUser == null) {
			return null;
		}
		return new String(BaseConnectionProperties.unscramble(encryptedUser, getRandomGenerator(), getSecureRandomAlgorithm()));
	}

	/**
	 * Sets the user name.
	 *
	 * @param user User name
	 */
	public final void setUser(String user) {
		if (user != null) {
			encryptedUser = BaseConnectionProperties.scramble(user.toCharArray(), getRandomGenerator(), getSecureRandomAlgorithm());
		} else {
			encryptedUser = null;
		}
	}

	/**
	 * Getter for registerStatementPoolMonitorMBean - allows to register statement
	 * pool monitoring MBean.
	 *
	 * @return Boolean value
	 */
	public final boolean getRegisterStatementPoolMonitorMBean() {
		if (registerStatementPoolMonitorMBean != null) {
			return registerStatementPoolMonitorMBean;
		} else {
			return false;
		}
	}

	/**
	 * Setter for registerStatementPoolMonitorMBean - allows to register statement
	 * pool monitoring MBean.
	 *
	 * @param registerStatementPoolMonitorMBean flag to register statement pool
	 *                                          monitor mbean or not
	 */
	public final void setRegisterStatementPoolMonitorMBean(boolean registerStatementPoolMonitorMBean) {
		this.registerStatementPoolMonitorMBean = new Boolean(registerStatementPoolMonitorMBean);
	}

	/**
	 * Returns the batchPerformanceWorkaround property value.
	 * 
	 * @return true or false - batchPerformanceWorkaround property value
	 */

	public final boolean getBatchPerformanceWorkaround() {
		if (batchPerformanceWorkaround != null) {
			return batchPerformanceWorkaround;
		} else {
			return false;
		}
	}

	/**
	 * Sets the batchPerformanceWorkaround property value.
	 * 
	 * @param batchPerformanceWorkaround true or false depending on the setting
	 *                                   desired for the connection property
	 *                                   batchPerformanceWorkaround property value
	 */

	public final void setBatchPerformanceWorkaround(boolean batchPerformanceWorkaround) {
		// The value is kept only when DriverFactory.doesNotUseSunSql() is true. Otherwise the call
		// is ignored and the property stays unset.
		if (DriverFactory.doesNotUseSunSql())
			this.batchPerformanceWorkaround = new Boolean(batchPerformanceWorkaround);
	}

	/**
	 * Sets the query timeout value.
	 *
	 * @param value The timeout value in seconds.
	 */
	public void setQueryTimeout(int value)
	{
		this.queryTimeout = new Integer(value);
	}

	/**
	 * Gets the query timeout.
	 *
	 * @return The value
	 */
	public int getQueryTimeout()
	{
		if (this.queryTimeout != null)
			return this.queryTimeout.intValue();
		return 0;
	}

	/**
	 * Returns the login timeout.
	 *
	 * @return Login timeout
	 */
	@Override
	public final int getLoginTimeout() {
		if (loginTimeout != null) {
			return loginTimeout.intValue();
		} else {
			return 0;
		}
	}

	/**
	 * Sets the login timeout.
	 *
	 * @param timeoutInSeconds Timeout in seconds
	 */
	@Override
	public final void setLoginTimeout(int timeoutInSeconds) {
		this.loginTimeout = new Integer(timeoutInSeconds);
	}

	/**
	 * Returns the spy attributes.
	 *
	 * @return Spy attributes
	 */
	public final String getSpyAttributes() {
		return spyAttributes;
	}

	/**
	 * Sets the spy attributes.
	 *
	 * @param spyAttributes Spy attributes
	 */
	public final void setSpyAttributes(String spyAttributes) {
		this.spyAttributes = spyAttributes;

		// Remove the enclosing parentheses, if any.
		if (this.spyAttributes != null) {
			// One leading "(" and one trailing ")" are removed, so "(a=b)" is stored as "a=b".
			if (this.spyAttributes.charAt(0) == '(') {
				this.spyAttributes = this.spyAttributes.substring(1);
			}

			if (this.spyAttributes.charAt(this.spyAttributes.length() - 1) == ')') {
				this.spyAttributes = this.spyAttributes.substring(0, this.spyAttributes.length() - 1);
			}
		}
	}

	/**
	 * Sets the maximum number of pooled statements.
	 *
	 * @param maxStatements The value
	 */
	public void setMaxStatements(int maxStatements)
	{
		// This setter and setMaxPooledStatements write the same field.
		this.maxPooledStatements = new Integer(maxStatements);
	}

	/**
	 * Sets the maximum number of pooled statements.
	 *
	 * @param value The value
	 */
	public void setMaxPooledStatements(int value) {
		this.maxPooledStatements = new Integer(value);
	}

	/**
	 * Gets the maximum number of pooled statements. Default is 0.
	 * 
	 * @return The value
	 */
	public int getMaxStatements() {
		if (maxPooledStatements != null)
			return maxPooledStatements.intValue();
		else
			return 0;
	}

	/**
	 * Return int value for maxPooledStatements
	 */
	public int getMaxPooledStatements() {
		if (maxPooledStatements != null)
			return maxPooledStatements.intValue();
		else
			return 0;
	}

	/**
	 * Sets the initial pool size.
	 *
	 * @param initialPoolSize The value
	 */
	public void setInitialPoolSize(int initialPoolSize) {
		this.initialPoolSize = new Integer(initialPoolSize);
	}

	/**
	 * Gets the initial pool size.
	 *
	 * @return The value
	 */
	public int getInitialPoolSize() {
		if (initialPoolSize != null)
			return initialPoolSize.intValue();
		else
			return 0;
	}

	/**
	 * Sets the minimum pool size.
	 *
	 * @param minPoolSize The value
	 */
	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = new Integer(minPoolSize);
	}

	/**
	 * Gets the minimum pool size.
	 *
	 * @return The value
	 */
	public int getMinPoolSize() {
		if (minPoolSize != null)
			return minPoolSize.intValue();
		else
			return 0;
	}

	/**
	 * Sets the maximum pool size.
	 *
	 * @param maxPoolSize The value
	 */
	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = new Integer(maxPoolSize);
	}

	/**
	 * Gets the maximum pool size.
	 *
	 * @return The value
	 */
	public int getMaxPoolSize() {
		if (maxPoolSize != null)
			return maxPoolSize.intValue();
		else
			return 0;
	}

	/**
	 * Sets the maximum idle timeout.
	 *
	 * @param maxIdleTime The value in seconds.
	 */
	public void setMaxIdleTime(int maxIdleTime) {
		this.maxIdleTime = new Integer(maxIdleTime);
	}

	/**
	 * Gets the maximum idle timeout.
	 *
	 * @return The value in seconds.
	 */
	public int getMaxIdleTime() {
		if (maxIdleTime != null)
			return maxIdleTime.intValue();
		else
			return 0;
	}

	/**
	 * Sets the property cycle value.
	 *
	 * @param propertyCycle The value in seconds
	 */
	public void setPropertyCycle(int propertyCycle) {
		this.propertyCycle = new Integer(propertyCycle);
	}

	/**
	 * Gets the property cycle value.
	 *
	 * @return The value in seconds
	 */
	public int getPropertyCycle() {
		if (propertyCycle != null)
			return propertyCycle.intValue();
		else
			return 0;
	}

	/**
	 * Sets the InsensitiveResultSetBufferSize.
	 * 
	 * @param insensitiveResultSetBufferSize The value
	 */
	public void setInsensitiveResultSetBufferSize(int insensitiveResultSetBufferSize) {
		this.insensitiveResultSetBufferSize = new Integer(insensitiveResultSetBufferSize);
	}

	/**
	 * Gets the InsensitiveResultSetBufferSize.
	 * 
	 * @return The result
	 */
	public int getInsensitiveResultSetBufferSize() {
		// The default when unset is 2048.
		if (insensitiveResultSetBufferSize != null)
			return insensitiveResultSetBufferSize.intValue();
		else
			return 2048;
	}

	/**
	 * Returns the alternateServers
	 *
	 * @return alternateServers
	 */
	public final String getAlternateServers() {
		return alternateServers;
	}

	/**
	 * Sets the alternateServer.
	 *
	 * @param value The value
	 */
	public final void setAlternateServers(String value) {
		alternateServers = value;
	}

	/**
	 * Sets the connectionRetryCount.
	 *
	 * @param value The value.
	 */
	public final void setConnectionRetryCount(int value) {
		connectionRetryCount = new Integer(value);
	}

	/**
	 * Gets the connectionRetryCount.
	 *
	 * @return The value.
	 */
	public final int getConnectionRetryCount() {
		// The default when unset is 5 retries.
		if (connectionRetryCount != null)
			return connectionRetryCount.intValue();
		else
			return 5;
	}

	/**
	 * Sets the connectionRetryDelay.
	 *
	 * @param value The value
	 */
	public final void setConnectionRetryDelay(int value) {
		connectionRetryDelay = new Integer(value);
	}

	/**
	 * Gets the connectionRetryDelay.
	 *
	 * @return The value.
	 */
	public final int getConnectionRetryDelay() {
		// The default when unset is 1.
		if (connectionRetryDelay != null)
			return connectionRetryDelay.intValue();
		else
			return 1;
	}

	/**
	 * Sets the loadBalancing.
	 *
	 * @param value The boolean value.
	 */
	public final void setLoadBalancing(boolean value) {
		loadBalancing = new Boolean(value);
	}

	/**
	 * Gets the loadBalancing.
	 *
	 * @return The value.
	 */
	public final boolean getLoadBalancing() {
		if (loadBalancing != null)
			return loadBalancing.booleanValue();
		else
			return false;
	}

	public final void setJavaDoubleToString(boolean bool) {
		javaDoubleToString = new Boolean(bool);
	}

	public final boolean getJavaDoubleToString() {
		if (javaDoubleToString != null)
			return javaDoubleToString.booleanValue();
		else
			return false;
	}

	/**
	 * Sets the enableBulkLoad.
	 *
	 * @param value The boolean value.
	 */
	public final void setEnableBulkLoad(boolean value) {
		enableBulkLoad = value;
	}

	/**
	 * Gets the enableBulkLoad.
	 *
	 * @return The value.
	 */
	public final boolean getEnableBulkLoad() {
		if (enableBulkLoad != null)
			return enableBulkLoad.booleanValue();
		else
			return false;
	}

	public int getBulkLoadBatchSize() {
		if (bulkLoadBatchSize != null)
			return bulkLoadBatchSize.intValue();
		else
			return 0;
	}

	/**
	 * Sets the bulk load batch size. Values that are not positive are ignored.
	 *
	 * @param value The value
	 */
	public final void setBulkLoadBatchSize(int value) {
		// Zero and negative sizes are ignored, and the previous value stays.
		if (value > 0)
			bulkLoadBatchSize = value;
	}

	/**
	 * Sets the JDBCBehavior, only on Java 1.6 or later.
	 *
	 * @param jdbcBehavior integer constant JDBCBehavior.
	 */
	public final void setJDBCBehavior(int jdbcBehavior) {
		// On Java versions below 1.6 the call is ignored, and the getter keeps reporting 1.
		if (JavaVersion.getSpecVersion() >= 1.6)
			this.jdbcBehavior = jdbcBehavior;
	}

	/**
	 * Gets the JDBCBehavior. Default is 1.
	 */
	public final int getJDBCBehavior() {
		if (jdbcBehavior != null)
			return jdbcBehavior.intValue();
		else
			return 1;
	}

	/**
	 * Sets the resultsetMetaDataOptions.
	 *
	 * @param value Value of the resultsetMetaDataOptions
	 */
	public final void setResultsetMetaDataOptions(int value) {
		resultsetMetaDataOptions = new Integer(value);
	}

	/**
	 * Gets the resultsetMetaDataOptions.
	 *
	 * @return The value.
	 */
	public final int getResultsetMetaDataOptions() {
		if (resultsetMetaDataOptions != null)
			return resultsetMetaDataOptions.intValue();
		else
			return 0;
	}

	/**
	 * Getter for initializationString.
	 */
	public final String getInitializationString() {
		return initializationString;
	}

	/**
	 * Setter for initializationString.
	 *
	 * @param initializationString
	 */
	public final void setInitializationString(String initializationString) {
		this.initializationString = initializationString;
	}

	/**
	 * Returns the getLoadLibraryPath
	 */
	public final String getLoadLibraryPath() {
		return loadLibraryPath;
	}

	/**
	 * Setter for loadLibraryPath.
	 *
	 * @param loadLibraryPath
	 */
	public final void setLoadLibraryPath(String loadLibraryPath) {
		this.loadLibraryPath = loadLibraryPath;
	}

	/**
	 * Sets the name of the client application.
	 *
	 * @param clientAppName The name of the client application.
	 */
	public final void setClientAppName(String clientAppName) {
		this.clientAppName = clientAppName;
	}

	/**
	 * Sets the name of the client application.
	 *
	 * @param clientAppName The name of the client application.
	 */
	public final void setApplicationName(String clientAppName)
	{
		// This is another name for setClientAppName. Both write clientAppName, which goes into the
		// URL and the reference as "applicationName".
		this.clientAppName = clientAppName;
	}

	/**
	 * Returns the name of the client application.
	 *
	 * @return The client application
	 */
	public final String getClientAppName() {
		return clientAppName;
	}

	/**
	 * Returns the name of the client application.
	 *
	 * @return The name of the client application.
	 */
	public final String getApplicationName()
	{
		return clientAppName;
	}

	/**
	 * Sets the host name of the client application.
	 *
	 * @param clientHostName_ The host name of the client application.
	 */
	public final void setClientHostName(String clientHostName_) {
		clientHostName = clientHostName_;
	}

	/**
	 * Returns the host name of the client application.
	 *
	 * @return The host name of the client application.
	 */
	public final String getClientHostName() {
		return clientHostName;
	}

	/**
	 * Sets the client user.
	 *
	 * @param clientUser_ The client user.
	 */
	public final void setClientUser(String clientUser_) {
		clientUser = clientUser_;
	}

	/**
	 * Returns the client user.
	 *
	 * @return The client user.
	 */
	public final String getClientUser() {
		return clientUser;
	}

	/**
	 * Sets the accounting information.
	 *
	 * @param clientAcctInfo_ The accounting information
	 */
	public final void setClientAcctInfo(String clientAcctInfo_) {
		clientAcctInfo = clientAcctInfo_;
	}

	/**
	 * Sets the accounting information.
	 *
	 * @param clientAcctInfo_ The accounting information
	 */
	public final void setAccountingInfo(String clientAcctInfo_)
	{
		// This is another name for setClientAcctInfo. The value goes out as "accountingInfo".
		clientAcctInfo = clientAcctInfo_;
	}

	/**
	 * Returns the accounting information.
	 *
	 * @return clientAcctInfo The accounting information
	 */
	public final String getClientAcctInfo() {
		return clientAcctInfo;
	}

	/**
	 * Returns the accounting information.
	 *
	 * @return clientAcctInfo The accounting information
	 */
	public final String getAccountingInfo()
	{
		return clientAcctInfo;
	}

	/**
	 * Sets the client program id.
	 *
	 * @param clientProgramID_ The client program id
	 */
	public final void setClientProgramID(String clientProgramID_) {
		clientProgramID = clientProgramID_;
	}

	/**
	 * Sets the programID.
	 *
	 * @param clientProgramID_ The program ID
	 */
	public final void setProgramID(String clientProgramID_)
	{
		// This is another name for setClientProgramID. The value goes out as "programID".
		clientProgramID = clientProgramID_;
	}

	/**
	 * Returns the client program id.
	 *
	 * @return clientProgramID The client program id
	 */
	public final String getClientProgramID() {
		return clientProgramID;
	}

	/**
	 * Returns the program id.
	 *
	 * @return clientProgramID The client program id
	 */
	public final String getProgramID()
	{
		return clientProgramID;
	}

	/**
	 * Returns the workarounds.
	 *
	 * @return Workarounds
	 */
	public final int getWorkarounds() {
		if (workarounds != null) {
			return workarounds.intValue();
		} else {
			return 0;
		}
	}

	/**
	 * Sets the workarounds.
	 *
	 * @param workarounds
	 */
	public final void setWorkarounds(int workarounds) {
		this.workarounds = new Integer(workarounds);
	}

	/**
	 * Getter for convertNull
	 * 
	 * @return The value
	 */
	public int getConvertNull() {
		if (convertNull != null) {
			return convertNull.intValue();
		} else {
			// The default when unset is 1.
			return 1;
		}
	}

	/**
	 * Setter for convertNull
	 * 
	 * @param flag boolean value; false sets 0, true sets 1, which is the default
	 */
	public void setConvertNull(boolean flag) {
		this.convertNull = flag ? new Integer(1) : new Integer(0);
	}

	/**
	 * Setter for convertNull
	 * 
	 * @param convertNullCode The convertNull value
	 */
	public void setConvertNull(int convertNullCode) {
		this.convertNull = new Integer(convertNullCode);
	}

	/**
	 * Gets the value of failoverMode setting on this connection.
	 *
	 * @return The failoverMode value. Default is "connect".
	 */
	public final String getFailoverMode() {
		return failoverMode;
	}

	/**
	 * Sets the failoverMode property value on this connection.
	 *
	 * @param failoverMode A String corresponding to the failoverMode setting.
	 */
	public final void setFailoverMode(String failoverMode) {
		this.failoverMode = failoverMode;
	}

	/**
	 * Gets the failover granularity setting for this connection. Default is
	 * nonAtomic
	 *
	 * @return failoverGranularity The failoverGranularity parameter for this
	 *         connection.
	 */
	public final String getFailoverGranularity() {
		return failoverGranularity;
	}

	/**
	 * Sets failover granularity for the statements on this connection. Default is
	 * nonAtomic
	 *
	 * @param failoverGranularity String representing the failoverGranularity
	 *                            setting.
	 */
	public final void setFailoverGranularity(String failoverGranularity) {
		this.failoverGranularity = failoverGranularity;
	}

	/**
	 * Gets the failover preconnect setting for this connection.
	 *
	 * @return boolean true or false value..
	 */
	public final boolean getFailoverPreconnect() {
		if (failoverPreconnect != null)
			return failoverPreconnect.booleanValue();
		else
			return false;
	}

	/**
	 * Sets failover preconnect option for the statements on this connection.
	 *
	 * @param failoverPreconnect true or false value representing the
	 *                           failoverPreconnect setting.
	 */
	public final void setFailoverPreconnect(boolean failoverPreconnect) {
		this.failoverPreconnect = new Boolean(failoverPreconnect);
	}

	/**
	 * Returns the cryptoProtocolVersion.
	 *
	 * @return The value.
	 */
	public final String getCryptoProtocolVersion() {
		return cryptoProtocolVersion;
	}

	/**
	 * Sets the cryptoProtocolVersion.
	 *
	 * @param cryptoProtocolVersion_ The value.
	 */

	public final void setCryptoProtocolVersion(String cryptoProtocolVersion_) {
		cryptoProtocolVersion = cryptoProtocolVersion_;
	}

	/**
	 * Returns the servicePrincipalName.
	 *
	 * @return The value.
	 */
	public String getServicePrincipalName() {
		return servicePrincipalName;
	}

	/**
	 * Sets the servicePrincipalName.
	 *
	 * @param servicePrincipalName_ The value.
	 */
	public void setServicePrincipalName(String servicePrincipalName_) {
		servicePrincipalName = servicePrincipalName_;
	}

	/**
	 * Returns the loginConfigName.
	 *
	 * @return The value.
	 */
	public String getLoginConfigName() {
		return loginConfigName;
	}

	/**
	 * Sets the loginConfigName.
	 *
	 * @param loginConfigName_ The value.
	 */
	public void setLoginConfigName(String loginConfigName_) {
		loginConfigName = loginConfigName_;
	}

	/**
	 * Return the GSS credentials
	 */
	public Object getGSSCredentials() {
		return gssCredentials;
	}

	/**
	 * Set the GSS credentials object
	 */
	public void setGSSCredentials(Object credential) {
		gssCredentials = credential;
	}

	public void setHostNameInCertificate(String name) {
		hostNameInCertificate = name;
	}

	public String getHostNameInCertificate() {
		return hostNameInCertificate;
	}
	
	public void setIsTLSTunnel(boolean value) {
		isTLSTunnel = value;
	}

	public boolean getIsTLSTunnel() {
		return isTLSTunnel != null && isTLSTunnel.booleanValue();
	}

	public void setKeyPassword(String name) {
		keyPassword = name;
	}
	
	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeystore(String name) {
		keystore = name;
	}
	
	public String getKeystore() {
		return keystore;
	}

	public void setKeystorePassword(String name) {
		keystorePassword = name;
	}
	
	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setTruststore(String name) {
		truststore = name;
	}
	
	public String getTruststore() {
		return truststore;
	}

	public void setTruststorePassword(String name) {
		truststorePassword = name;
	}
	
	public String getTruststorePassword() {
		return truststorePassword;
	}

	public void setProxyHost(String name) {
		proxyHost = name;
	}
	
	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyPort(int name) {
		proxyPort = new Integer(name);
	}
	
	/**
	 * The port is returned as an Integer, so it is null while unset, with no default.
	 */
	public Integer getProxyPort() { 
		return proxyPort;
	}

	public void setProxyUser(String name) {
		proxyUser = name;
	}
	
	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyPassword(String name) {
		proxyPassword = name;
	}
	
	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setUseSystemProxyOptions(boolean value) {
		useSystemProxyOptions = value;
	}

	public boolean getUseSystemProxyOptions() {
		return useSystemProxyOptions == null || useSystemProxyOptions.booleanValue();
	}
	
	public void setValidateIsClosed(boolean value) {
		validateIsClosed = value;
	}

	public boolean getValidateIsClosed() {
		return validateIsClosed != null && validateIsClosed.booleanValue();
	}

	public void setValidateServerCertificate(boolean value) {
		validateServerCertificate = value;
	}

	public boolean getValidateServerCertificate() {
		return validateServerCertificate == null || validateServerCertificate.booleanValue();
	}

	protected BaseConnection getBaseConnection() throws SQLException {

		// Sets up the class to exception map.
		BaseExceptions localExceptions = setupExceptionHandling();

		// Gets the connection object to be returned.
		BaseConnection connection = DataSourceHelper.connectionFor(this);

		// Sets up the map of driver-specific connection properties.
		BaseDriverPropertyInfos connectionOnlyDriverPropertyInfos = connection.getDriverPropertyInfos();

		// Gets the minimum properties for the connection-only case.
		BaseConnectionProperties connectProperties = getConnectionProperties(connectionOnlyDriverPropertyInfos,
				connection, localExceptions);

		// Initializes the debug tracing/logging facility.
		debug = BaseDriver.createLogger(connectProperties);

		// Validates that the properties are OK.
		connectProperties.validate(connectionOnlyDriverPropertyInfos, localExceptions);

		// Initializes the physical connection.
		connection.initialize(connectProperties, localExceptions, debug);

		return connection;
	}

	protected BaseConnection getBaseConnection(String user, String password) throws SQLException {

		// Sets up the class to exception map.
		BaseExceptions localExceptions = setupExceptionHandling();

		// Gets the connection object to be returned.
		BaseConnection connection = DataSourceHelper.connectionFor(this);

		// Sets up the map of driver-specific connection properties.
		BaseDriverPropertyInfos connectionOnlyDriverPropertyInfos = connection.getDriverPropertyInfos();

		// Gets the minimum properties for the connection-only case.
		BaseConnectionProperties connectProperties = getConnectionProperties(connectionOnlyDriverPropertyInfos,
				connection, localExceptions);

		// A null argument keeps the user or password taken from the data source's own properties.
		// Non-null arguments override them before validation runs.
		if (user != null) {
			connectProperties.setUser(user.toCharArray());
		}

		if (password != null) {
			connectProperties.setPassword(password.toCharArray());
		}

		// Initializes the debug tracing/logging facility.
		debug = BaseDriver.createLogger(connectProperties);

		// Validates that the properties are OK.
		connectProperties.validate(connectionOnlyDriverPropertyInfos, localExceptions);

		// Initializes the physical connection.
		connection.initialize(connectProperties, localExceptions, debug);

		return connection;
	}

	// =============================================================

	// DataSource methods:

	/**
	 * Creates a connection to the same database as this DataSource object. Does not
	 * check pool.
	 *
	 * @return A Connection object to the same database as this DataSource.
	 * @throws SQLException If a database error occurs.
	 */
	@Override
	public final Connection getConnection() throws SQLException {
		// The spy logger is rebuilt on each request, so spyAttributes set after construction still
		// take effect.
		initializeLogging();

		// Logs an entry.
		if (spyLogger != null) {
			// Exceptions are passed through the spy logger when one exists. Without spy logging,
			// the raw connection is returned unwrapped.
			BaseLog.Println(spyLogger, "\nDataSource.getConnection()");
		}

		BaseConnection connection;

		try {
			connection = getBaseConnection();
		} catch (SQLException sqle) {
			if (spyLogger != null) {
				throw BaseLog.GetSqlException(spyLogger, sqle);
			} else {
				throw sqle;
			}
		}

		// If tracing is not turned on, we return an unwrapped
		// connection.
		if (spyLogger == null) {
			return connection;
		} else {
			Connection wrappedConnection = BaseLog.GetSpyConnection(connection, spyLogger);
			BaseLog.Println(spyLogger, "OK (" + wrappedConnection + ")");

			return wrappedConnection;
		}
	}

	/**
	 * Creates a connection to the same database. Does not check pool.
	 *
	 * @param user     The user name
	 * @param password The password
	 * @return A Connection object corresponding to the same database as this data
	 *         source.
	 * @exception SQLException There was a problem connecting to the server.
	 */
	@Override
	public final Connection getConnection(String user, String password) throws SQLException {
		initializeLogging();

		// Logs an entry.
		if (spyLogger != null) {
			BaseLog.Println(spyLogger, "\nDataSource.getConnection(String user, String password)");
			BaseLog.Println(spyLogger, "user = " + user);
			// The password is never written to the spy log, only a masked placeholder.
			BaseLog.Println(spyLogger, "password = ********");
		}

		BaseConnection connection;

		try {
			connection = getBaseConnection(user, password);
		} catch (SQLException sqle) {
			if (spyLogger != null) {
				throw BaseLog.GetSqlException(spyLogger, sqle);
			} else {
				throw sqle;
			}
		}

		// If tracing is not turned on, we return an unwrapped
		// connection.
		if (spyLogger == null) {
			return connection;
		} else {
			Connection wrappedConnection = BaseLog.GetSpyConnection(connection, spyLogger);
			BaseLog.Println(spyLogger, "OK (" + wrappedConnection + ")");

			return wrappedConnection;
		}
	}

	/**
	 * Creates the spy logger when spyAttributes is set. This is called at the top
	 * of the getConnection methods so that logging requested by setting
	 * spyAttributes after the data source was created takes effect.
	 */
	protected void initializeLogging() {
		if (spyAttributes != null) {
			spyLogger = BaseLog.GetSpyLoggerForDataSource(this, spyAttributes);
		}
	}

	/**
	 * Get the user name that the relative connection authenticated to
	 */
	public final String getAuthenticatedUser() throws SQLException {
		// The stored user is unscrambled and passed to the overridable method, which returns ""
		// here.
		String userName = null;

		if (encryptedUser != null) {
			userName = new String(BaseConnectionProperties.unscramble(encryptedUser, getRandomGenerator(), getSecureRandomAlgorithm()));
		}

		return getAuthenticatedUser(userName);
	}

	/**
	 * Returns an empty string here; subclasses may override.
	 */
	@Override
	public String getAuthenticatedUser(String userName) throws SQLException {
		return "";
	}

	/**
	 * Creates a pooled connection to the same database. Does not check pool.
	 */
	@Override
	public final PooledConnection getPooledConnection() throws SQLException {
		initializeLogging();

		// Logs an entry.
		if (spyLogger != null) {
			BaseLog.Println(spyLogger, "\nDataSource.getPooledConnection()");
		}

		BasePooledConnection pooledConnection;
		try {
			BaseConnection physicalConnection = this.getBaseConnection();

			pooledConnection = DriverFactory.creator.createPooledConnection(physicalConnection);

		} catch (SQLException sqle) {
			if (spyLogger != null) {
				throw BaseLog.GetSqlException(spyLogger, sqle);
			} else {
				throw sqle;
			}
		}

		// If tracing is not turned on, we return the pooled connection
		// as is.
		if (spyLogger == null) {
			return pooledConnection;
		} else {
			PooledConnection wrappedPooledConnection = BaseLog.GetSpyPooledConnection(pooledConnection, spyLogger);
			BaseLog.Println(spyLogger, "OK (" + wrappedPooledConnection + ")");
			return wrappedPooledConnection;
		}
	}

	/**
	 * Creates a pooled connection to the same database as this DataSource object.
	 * Does not check pool.
	 * 
	 * @param user     The user name
	 * @param password The password
	 * @return a PooledConnection object to the data source.
	 * @throws SQLException If the connection cannot be established.
	 */
	@Override
	public final PooledConnection getPooledConnection(String user, String password) throws SQLException {
		initializeLogging();

		// Logs an entry.
		if (spyLogger != null) {
			BaseLog.Println(spyLogger, "\nDataSource.getPooledConnection(String user, String password)");
			BaseLog.Println(spyLogger, "user = " + user);
			BaseLog.Println(spyLogger, "password = ********");
		}

		BasePooledConnection pooledConnection;
		try {
			BaseConnection physicalConnection = this.getBaseConnection(user, password);

			pooledConnection = DriverFactory.creator.createPooledConnection(physicalConnection);

		} catch (SQLException sqle) {
			if (spyLogger != null) {
				throw BaseLog.GetSqlException(spyLogger, sqle);
			} else {
				throw sqle;
			}
		}

		// If tracing is not turned on, we return the pooled connection
		// as is.
		if (spyLogger == null) {
			return pooledConnection;
		} else {
			PooledConnection wrappedPooledConnection = BaseLog.GetSpyPooledConnection(pooledConnection, spyLogger);
			BaseLog.Println(spyLogger, "OK (" + wrappedPooledConnection + ")");
			return wrappedPooledConnection;
		}
	}

	/**
	 * Returns the print writer.
	 *
	 * @return The print writer
	 */
	@Override
	public final PrintWriter getLogWriter() throws SQLException {
		// Calling this also makes sure the exceptions object exists.
		setupExceptionHandling();
		return printWriter;
	}

	/**
	 * Sets the print writer.
	 *
	 * @param printWriter The print writer
	 */
	@Override
	public final void setLogWriter(PrintWriter printWriter) throws SQLException {
		setupExceptionHandling();
		this.printWriter = printWriter;
		// A null writer turns spy logging off. Any other writer builds a spy logger from the
		// current spyAttributes, which may be null.
		if (printWriter == null) {
			spyLogger = null;
		} else {
			spyLogger = BaseLog.GetSpyLoggerForDataSource(this, spyAttributes);
		}
	}

	// =============================================================

	// Reference methods:

	/**
	 * Obtains a JNDI reference to this DataSource.
	 *
	 * @return A JNDI reference to this DataSource.
	 * @throws NamingException If the reference cannot be obtained.
	 */
	@Override
	public final Reference getReference() throws NamingException {
		String name = DataSourceHelper.dataSourceName(this);
		// Example: helper name "Abc" gives the class "com.ibm.fluidquery.jdbcx.abc.AbcDataSource"
		// and the factory "com.ibm.fluidquery.jdbcx.abc.AbcDataSourceFactory".
		String className = "com.ibm.fluidquery.jdbcx." + name.toLowerCase() + "." + name
				+ "DataSource";
		Reference reference = new Reference(className, className + "Factory", null);

		if (databaseName != null) {
			reference.add(new StringRefAddr("databaseName", databaseName));
		}

		// dataSourceName starts as "", so it is always present unless it is set to null.
		if (dataSourceName != null) {
			reference.add(new StringRefAddr("dataSourceName", dataSourceName));
		}

		if (description != null) {
			reference.add(new StringRefAddr("description", description));
		}

		if (encryptedPassword != null) {
			// The reference holds the unscrambled password and user, not the scrambled form.
			reference.add(new StringRefAddr("password", this.getPassword()));
		}

		if (portNumber != null) {
			reference.add(new StringRefAddr("portNumber", portNumber));
		}

		if (roleName != null) {
			reference.add(new StringRefAddr("roleName", roleName));
		}

		if (serverName != null) {
			reference.add(new StringRefAddr("serverName", serverName));
		}

		if (importStatementPool != null) {
			reference.add(new StringRefAddr("importStatementPool", importStatementPool));
		}

		if (encryptedUser != null) {
			reference.add(new StringRefAddr("user", this.getUser()));
		}

		if (loginTimeout != null) {
			reference.add(new StringRefAddr("loginTimeout", loginTimeout.toString()));
		}

		if (spyAttributes != null) {
			reference.add(new StringRefAddr("spyAttributes", spyAttributes));
		}

		if (alternateServers != null) {
			reference.add(new StringRefAddr("alternateServers", alternateServers));
		}

		if (resultsetMetaDataOptions != null) {
			reference.add(new StringRefAddr("resultsetMetaDataOptions", resultsetMetaDataOptions.toString()));
		}

		if (initializationString != null) {
			reference.add(new StringRefAddr("initializationString", initializationString));
		}

		if (loadLibraryPath != null) {
			reference.add(new StringRefAddr("loadLibraryPath", loadLibraryPath));
		}

		if (clientAppName != null) {
			reference.add(new StringRefAddr("applicationName", clientAppName));
		}

		if (clientHostName != null) {
			reference.add(new StringRefAddr("clientHostName", clientHostName));
		}

		if (clientUser != null) {
			reference.add(new StringRefAddr("clientUser", clientUser));
		}

		if (clientAcctInfo != null) {
			reference.add(new StringRefAddr("accountingInfo", clientAcctInfo));
		}

		if (clientProgramID != null) {
			reference.add(new StringRefAddr("programID", clientProgramID));
		}

		if (workarounds != null) {
			reference.add(new StringRefAddr("workarounds", workarounds.toString()));
		}

		if (connectionRetryCount != null)
			reference.add(new StringRefAddr("connectionRetryCount", connectionRetryCount.toString()));

		if (connectionRetryDelay != null)
			reference.add(new StringRefAddr("connectionRetryDelay", connectionRetryDelay.toString()));

		if (queryTimeout != null)
			reference.add(new StringRefAddr("queryTimeout", queryTimeout.toString()));

		if (loadBalancing != null)
			reference.add(new StringRefAddr("loadBalancing", loadBalancing.toString()));

		if (javaDoubleToString != null)
			reference.add(new StringRefAddr("JavaDoubleToString", javaDoubleToString.toString()));

		if (enableBulkLoad != null)
			reference.add(new StringRefAddr("enableBulkLoad", enableBulkLoad.toString()));

		if (bulkLoadBatchSize != null)
			reference.add(new StringRefAddr("bulkLoadBatchSize", bulkLoadBatchSize.toString()));

		if (jdbcBehavior != null)
			reference.add(new StringRefAddr("JDBCBehavior", jdbcBehavior.toString()));

		if (maxPooledStatements != null)
			reference.add(new StringRefAddr("maxPooledStatements", maxPooledStatements.toString()));

		if (initialPoolSize != null)
			reference.add(new StringRefAddr("initialPoolSize", initialPoolSize.toString()));

		if (minPoolSize != null)
			reference.add(new StringRefAddr("minPoolSize", minPoolSize.toString()));

		if (maxPoolSize != null)
			reference.add(new StringRefAddr("maxPoolSize", maxPoolSize.toString()));

		if (maxIdleTime != null)
			reference.add(new StringRefAddr("maxIdleTime", maxIdleTime.toString()));

		if (propertyCycle != null)
			reference.add(new StringRefAddr("propertyCycle", propertyCycle.toString()));

		if (insensitiveResultSetBufferSize != null)
			reference.add(
					new StringRefAddr("insensitiveResultSetBufferSize", insensitiveResultSetBufferSize.toString()));

		if (convertNull != null)
			reference.add(new StringRefAddr("convertNull", convertNull.toString()));

		if (extendedOptions != null)
			reference.add(new StringRefAddr("extendedOptions", extendedOptions));

		if (catalogOptions != null) {
			reference.add(new StringRefAddr("catalogOptions", catalogOptions.toString()));
			// Whenever catalogOptions is present, CatalogIncludesSynonyms is also written, always
			// as "false".
			reference.add(new StringRefAddr("CatalogIncludesSynonyms", "false"));
		}

		DataSourceHelper.connectionFor(this);
		if (batchPerformanceWorkaround != null) {
			reference.add(new StringRefAddr("batchPerformanceWorkaround", batchPerformanceWorkaround.toString()));
		}

		if (registerStatementPoolMonitorMBean != null) {
			reference.add(
					new StringRefAddr("registerStatementPoolMonitorMBean", registerStatementPoolMonitorMBean.toString()));
		}

		// failoverMode, failoverGranularity and randomGenerator have non-null defaults, so they
		// always appear in the reference and the URL unless set to null.
		if (failoverMode != null) {
			reference.add(new StringRefAddr("failoverMode", failoverMode));
		}

		if (failoverGranularity != null) {
			reference.add(new StringRefAddr("failoverGranularity", failoverGranularity));
		}

		if (failoverPreconnect != null) {
			reference.add(new StringRefAddr("failoverPreconnect", failoverPreconnect.toString()));
		}

		if (cryptoProtocolVersion != null) {
			reference.add(new StringRefAddr("cryptoProtocolVersion", cryptoProtocolVersion));
		}

		if (servicePrincipalName != null) {
			reference.add(new StringRefAddr("servicePrincipalName", servicePrincipalName));
		}

		// Only add as a ref when property is not the default option
		if (loginConfigName != null && !loginConfigName.equalsIgnoreCase("JDBC_DRIVER_01")) {
			reference.add(new StringRefAddr("loginConfigName", loginConfigName));
		}

		if (randomGenerator != null) {
			reference.add(new StringRefAddr("randomGenerator", randomGenerator));
		}

		if (secureRandomAlgorithm != null) {
			reference.add(new StringRefAddr("secureRandomAlgorithm", secureRandomAlgorithm));
		}

		if (hostNameInCertificate != null) {
			reference.add(new StringRefAddr("hostNameInCertificate", hostNameInCertificate));
		}

		if (isTLSTunnel != null) {
			reference.add(new StringRefAddr("isTLSTunnel", isTLSTunnel.toString()));
		}

		if (keyPassword != null) {
			reference.add(new StringRefAddr("keyPassword", keyPassword));
		}

		if (keystore != null) {
			reference.add(new StringRefAddr("keystore", keystore));
		}

		if (keystorePassword != null) {
			reference.add(new StringRefAddr("keystorePassword", keystorePassword));
		}

		if (truststore != null) {
			reference.add(new StringRefAddr("truststore", truststore));
		}

		if (truststorePassword != null) {
			reference.add(new StringRefAddr("truststorePassword", truststorePassword));
		}

		if (proxyHost != null) {
			reference.add(new StringRefAddr("proxyHost", proxyHost.toString()));
		}

		if (proxyPort != null) {
			reference.add(new StringRefAddr("proxyPort", proxyPort.toString()));
		}

		if (proxyUser != null) {
			reference.add(new StringRefAddr("proxyUser", proxyUser.toString()));
		}

		if (proxyPassword != null) {
			reference.add(new StringRefAddr("proxyPassword", proxyPassword.toString()));
		}
		
		if (useSystemProxyOptions != null) {
			reference.add(new StringRefAddr("useSystemProxyOptions", useSystemProxyOptions.toString()));
		}

		if (validateIsClosed != null) {
			reference.add(new StringRefAddr("validateIsClosed", validateIsClosed.toString()));
		}

		if (validateServerCertificate != null) {
			reference.add(new StringRefAddr("validateServerCertificate", validateServerCertificate.toString()));
		}

		// Subclass entries are added last. They can call upsertReference to replace base entries.
		implAddProperties(reference);

		return reference;
	}

	/**
	 * Set the result reference properties in the passed in Refere in a named
	 * property or update with a new value if already existed.
	 */
	protected final static void upsertReference(Reference ref, String refAddrType, String refAddrContent_) {
		int count = ref.size();
		for (int c = 0; c < count; c++) {
			RefAddr rAddr = ref.get(c);
			if (rAddr.getType().equalsIgnoreCase(refAddrType)) {
				// Same object, or both null: the entry already holds this value, so nothing
				// changes.
				if (refAddrContent_ == rAddr.getContent())
					return;
				else {
					// The old entry is replaced at the same index, so the order of the reference's
					// addresses stays the same. Types are matched ignoring case, but the new entry
					// takes the caller's spelling of the type.
					if (refAddrContent_ == null || !refAddrContent_.equals(rAddr.getContent())) {
						ref.remove(c);
						ref.add(c, (new StringRefAddr(refAddrType, refAddrContent_)));
					}
					// Only the first entry with a matching type is looked at.
					return;

				}
			}
		}

		// This property does not exist in the current refAdr,
		// we are going to add a new StringRefAddr
		ref.add((new StringRefAddr(refAddrType, refAddrContent_)));
	}

	/**
	 * Allows subclass to add to Reference
	 **/
	protected void implAddProperties(Reference r) {
	}

	/**
	 * Allows subclass to add to propertyNameValuePairs String used to create
	 * BaseConnectionProperties
	 **/
	protected String implGetPropertyNameValuePairs() throws SQLException {
		return null;
	}

	/**
	 * Allows subclass to fill in its BaseConnectionProperties.
	 **/
	protected void mergeObjectConnectProperties(BaseConnectionProperties baseConnectProperties) throws SQLException {
		return;
	}

	/**
	 * Initializes the map of class to exceptions. This method is synchronized so
	 * that only one object gets created if several threads insert new connections
	 * at the same time. Once the map exists, a new exceptions object is created
	 * from it and returned without being stored.
	 *
	 * @return The exception map for this product
	 * @throws SQLException Something went wrong
	 */
	protected synchronized BaseExceptions setupExceptionHandling() throws SQLException {
		// The first call builds the exceptions object, stores it and returns that stored instance.
		// Every later call returns a fresh object made from the stored one's messages and
		// vendor-code flag, and the stored instance is not changed. The method is synchronized so
		// that only one stored instance is ever created.
		if (exceptions == null) {
			try {
				exceptions = DriverFactory.creator.createExceptions(DataSourceHelper.dataSourceName(this));
			} catch (SQLException closedException) {
				throw closedException;
			}
		} else {
			try {
				return DriverFactory.creator.createExceptionsFromMessages(exceptions.getMessages(), exceptions.isReturnVendorCode());
			} catch (SQLException closedException) {
				throw closedException;
			}
		}

		return exceptions;
	}

	// Initializes the minimum number of connection properties needed
	// for the case where only a connection is needed.
	protected BaseConnectionProperties getConnectionProperties(BaseDriverPropertyInfos driverPropertyInfos,
			BaseConnection connection, BaseExceptions localExceptions) throws SQLException {
		BaseConnectionProperties transientConnectProperties = new BaseConnectionProperties();
		String dataSourceName = DataSourceHelper.dataSourceName(this);

		// Example: server "h" and port "1" give "jdbc:ibm:<name>://h:1", and each set property is
		// then appended as ";key=value".
		String urlString = "jdbc:ibm:" + dataSourceName + ":";
		// A port with no server is rejected with exception 6101. A server with no port gives
		// "//server" with no ":port".
		if (serverName == null) {
			if (portNumber != null) {
				throw localExceptions.createException(6101);
			}
		} else {
			urlString = urlString + "//" + serverName;
			if (portNumber != null)
				urlString = urlString + ":" + portNumber;
		}

		// Add to the url string as map name-value pairs:
		if (encryptedUser != null)
			urlString = urlString + ";user=" + this.getUser();

		if (encryptedPassword != null)
			urlString = urlString + ";password=" + this.getPassword();

		if (databaseName != null)
			urlString = urlString + ";databaseName=" + databaseName;

		if (loginTimeout != null)
			urlString = urlString + ";loginTimeout=" + loginTimeout.toString();

		if (maxPooledStatements != null)
			urlString = urlString + ";maxPooledStatements=" + maxPooledStatements.toString();

		if (importStatementPool != null)
			urlString = urlString + ";importStatementPool=" + importStatementPool;

		if (alternateServers != null)
			urlString = urlString + ";alternateServers=" + alternateServers;

		if (batchPerformanceWorkaround != null)
			urlString = urlString + ";batchPerformanceWorkaround=" + batchPerformanceWorkaround.toString();

		if (registerStatementPoolMonitorMBean != null)
			urlString = urlString + ";registerStatementPoolMonitorMBean=" + registerStatementPoolMonitorMBean.toString();

		if (insensitiveResultSetBufferSize != null)
			urlString = urlString + ";insensitiveResultSetBufferSize=" + insensitiveResultSetBufferSize.toString();

		if (connectionRetryCount != null)
			urlString = urlString + ";connectionRetryCount=" + connectionRetryCount.toString();

		if (connectionRetryDelay != null)
			urlString = urlString + ";connectionRetryDelay=" + connectionRetryDelay.toString();

		if (loadBalancing != null)
			urlString = urlString + ";loadBalancing=" + loadBalancing.toString();

		if (javaDoubleToString != null)
			urlString = urlString + ";JavaDoubleToString=" + javaDoubleToString.toString();

		if (enableBulkLoad != null)
			urlString = urlString + ";enableBulkLoad=" + enableBulkLoad.toString();

		if (bulkLoadBatchSize != null)
			urlString = urlString + ";bulkLoadBatchSize=" + bulkLoadBatchSize.toString();

		if (jdbcBehavior != null)
			urlString = urlString + ";JDBCBehavior=" + jdbcBehavior.toString();

		if (resultsetMetaDataOptions != null)
			urlString = urlString + ";resultsetMetaDataOptions=" + resultsetMetaDataOptions.toString();

		if (convertNull != null)
			urlString = urlString + ";convertNull=" + convertNull.toString();

		if (queryTimeout != null)
			urlString = urlString + ";queryTimeout=" + queryTimeout.toString();

		if (initializationString != null) {
			// initializationString is the only value that is appended inside parentheses.
			urlString = urlString + ";initializationString=(" + initializationString + ")";
		}

		if (loadLibraryPath != null) {
			urlString = urlString + ";loadLibraryPath=" + loadLibraryPath;
		}

		if (clientAppName != null)
			urlString = urlString + ";applicationName=" + clientAppName;

		if (clientHostName != null)
			urlString = urlString + ";clientHostName=" + clientHostName;

		if (clientUser != null)
			urlString = urlString + ";clientUser=" + clientUser;

		if (clientAcctInfo != null)
			urlString = urlString + ";accountingInfo=" + clientAcctInfo;

		if (clientProgramID != null)
			urlString = urlString + ";programID=" + clientProgramID;

		if (workarounds != null)
			urlString = urlString + ";workarounds=" + workarounds.toString();

		// extendedOptions is appended as it is, with no key name, so it must already be in
		// name=value form.
		if (extendedOptions != null)
			urlString = urlString + ";" + extendedOptions;

		if (catalogOptions != null)
			urlString = urlString + ";catalogOptions=" + catalogOptions;

		if (failoverMode != null) {
			urlString = urlString + ";failoverMode=" + failoverMode;
		}

		if (failoverGranularity != null) {
			urlString = urlString + ";failoverGranularity=" + failoverGranularity;
		}

		if (failoverPreconnect != null) {
			urlString = urlString + ";failoverPreconnect=" + failoverPreconnect.toString();
		}

		if (cryptoProtocolVersion != null) {
			urlString = urlString + ";cryptoProtocolVersion=" + cryptoProtocolVersion;
		}

		if (servicePrincipalName != null) {
			urlString = urlString + ";servicePrincipalName=" + servicePrincipalName;
		}

		// Only add when property is not the default option
		if (loginConfigName != null && !loginConfigName.equalsIgnoreCase("JDBC_DRIVER_01")) {
			urlString = urlString + ";loginConfigName=" + loginConfigName;
		}

		// GSS credentials are an object, not text, so they go into the properties map directly
		// instead of into the URL.
		if (gssCredentials != null) {
			// The credentials object is passed in the properties, not the url string
			transientConnectProperties.put("GSSCREDENTIAL", getGSSCredentials());
		}

		// encryption related properties
		if (randomGenerator != null) {
			urlString = urlString + ";randomGenerator=" + randomGenerator;
		}

		if (secureRandomAlgorithm != null) {
			urlString = urlString + ";secureRandomAlgorithm=" + secureRandomAlgorithm;
		}

		if (hostNameInCertificate != null) {
			urlString = urlString + ";hostNameInCertificate=" + hostNameInCertificate;
		}
		
		if (isTLSTunnel != null) {
			urlString = urlString + ";isTLSTunnel=" + isTLSTunnel;
		}
		
		if (keyPassword != null) {
			urlString = urlString + ";keyPassword=" + keyPassword;
		}

		if (keystore != null) {
			urlString = urlString + ";keystore=" + keystore;
		}

		if (keystorePassword != null) {
			urlString = urlString + ";keystorePassword=" + keystorePassword;
		}

		if (truststore != null) {
			urlString = urlString + ";truststore=" + truststore;
		}

		if (truststorePassword != null) {
			urlString = urlString + ";truststorePassword=" + truststorePassword;
		}

		if (proxyHost != null) {
			urlString = urlString + ";proxyHost=" + proxyHost;
		}

		if (proxyPort != null) {
			urlString = urlString + ";proxyPort=" + proxyPort;
		}

		if (proxyUser != null) {
			urlString = urlString + ";proxyUser=" + proxyUser;
		}

		if (proxyPassword != null) {
			urlString = urlString + ";proxyPassword=" + proxyPassword;
		}
		
		if (useSystemProxyOptions != null) {
			urlString = urlString + ";useSystemProxyOptions=" + useSystemProxyOptions;
		}

		if (validateIsClosed != null) {
			urlString = urlString + ";validateIsClosed=" + validateIsClosed;
		}

		if (validateServerCertificate != null) {
			urlString = urlString + ";validateServerCertificate=" + validateServerCertificate;
		}

		// Subclass pairs are appended last, after every base property.
		String propertyNameValuePairs = implGetPropertyNameValuePairs();
		if (propertyNameValuePairs != null) {
			urlString = urlString + ";" + propertyNameValuePairs;
		}

		// Subclass properties go into the map first. The parse of the URL then fills the same map.
		mergeObjectConnectProperties(transientConnectProperties);

		DriverFactory.loadURLParser(dataSourceName).parse(dataSourceName, urlString, transientConnectProperties);

		connection.implConnection.modifyUserSpecifiedConnectProperties(transientConnectProperties, connection,
				localExceptions);

		// Fill in defaults in the map of connection properties.
		transientConnectProperties.applyDefaults(driverPropertyInfos);

		return transientConnectProperties;
	}

	private String getBooleanString(boolean l) {
		return (l ? "true" : "false");
	}

	public String getRandomGenerator() {
		return randomGenerator;
	}

	public void setRandomGenerator(String randomGenerator) {
		this.randomGenerator = randomGenerator;
	}

	public String getSecureRandomAlgorithm() {
		return secureRandomAlgorithm;
	}

	public void setSecureRandomAlgorithm(String secureRandomAlgorithm) {
		this.secureRandomAlgorithm = secureRandomAlgorithm;
	}

	// === JDBC 4.0 methods ===

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return WrapperSupport.canCast(iface, this);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		Object result = WrapperSupport.castOrNull(iface, this);

		if (result == null) {
			// "HY000" is the general-error SQLSTATE.
			throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
		}

		return (T) result;
	}
	// === JDBC 4.0 methods end ===

	// JDBC 4.1: the data source logs through its own log writer, not java.util.logging.
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}
}

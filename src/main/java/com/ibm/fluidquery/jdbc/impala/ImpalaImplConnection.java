package com.ibm.fluidquery.jdbc.impala;

import com.ibm.fluidquery.impalautil.GssContextFactory;
import com.ibm.fluidquery.impalautil.GssContext;
import com.ibm.fluidquery.impalautil.GssException;
import com.ibm.fluidquery.jdbc.extensions.DDBulkLoad;
import com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2Protocol;
import com.ibm.fluidquery.jdbc.impala.network.ImpalaNetworkConnection;
import com.ibm.fluidquery.jdbc.impalabase.BaseConnection;
import com.ibm.fluidquery.jdbc.impalabase.ConnectionProperties;
import com.ibm.fluidquery.jdbc.impalabase.BulkLoader;
import com.ibm.fluidquery.jdbc.impalabase.ServerObject;
import com.ibm.fluidquery.jdbc.impalabase.ObjectContext;
import com.ibm.fluidquery.jdbc.impalabase.AbstractConnection;
import com.ibm.fluidquery.jdbc.impalabase.RowSetFactoryBase;
import com.ibm.fluidquery.jdbc.impalabase.PropertyRegistry;
import com.ibm.fluidquery.jdbc.impalabase.DatabaseMetaDataBase;
import com.ibm.fluidquery.jdbc.impalabase.ConnectionContext;
import com.ibm.fluidquery.jdbc.impalabase.StatementBase;
import com.ibm.fluidquery.jdbc.impalabase.StatementImpl;

import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * <P>Implementation of the JDBC connection interface for both Impala and Spark
 */
public class ImpalaImplConnection extends AbstractConnection {

	private static String footprint = "$Revision$";

	/** The network connection to the specified server.  */
    public com.ibm.fluidquery.jdbc.impala.network.ImpalaNetworkConnection networkConnection;
	/** Statement owned by the connection and used to execute SQL against the server. */
	Statement statement;
	/** Protocol instance handling the communication between the driver and the server. */
	public ImpalaProtocol protocol;

	public ImpalaRowSetFactory rowSetFactory;
	int stringDescribeType;
	ImpalaMetadataHelper metadataHelper;
	/** Transaction mode: 0 = No transactions; 1 = Ignore */
	int transactionMode;
	/** Maximum of number of characters to include for string columns.
	 If the string exceeds the maximum string size, the driver will
	 ignore the rest of the data */
	private int maxStringSize = Integer.MAX_VALUE;
	/** Use the current schema for DatabaseMetadata functions when no input schema. */
	boolean useCurrentSchema;
	/** The current schema name */
	public String schemaName;
	/** Remove column qualifiers from query and replace with column
	 alias when user query is run */
	boolean removeColumnQualifiers;
	/** Use SQL Parser if necessary for metadata queries */
	boolean enableSqlParser;
	public boolean impalaDetected = false;
	public boolean sparkDetected = false;
	public boolean useNativeCatalogFunctions = false;

	/** Default order by limit value to use */
	public int defaultOrderByLimit = -1;  // -1 means use none specified

	/** True when the NullBehavior property is set to STRING */
	public boolean nullBehaviorString;
	public boolean supportsBatchInsert;
	public boolean supportsArrayInsert;
	public boolean supportsTypedNulls;
	public boolean supportsDecimal;

	public boolean multiRowInsertBatch; //false: native batch enabled, true: multi row insert batch enabled (default)
	/** batchEnabled determine if the bulkload method is available */
	public boolean batchEnabled;

	/** arrayInsertSize tells the size of the ArrayInsert. */
	public int arrayInsertSize;
	public int wireProtocolVersion;
    public int defaultFetchSize = 1;
	public ImpalaHelper auxiliaryHelper;
	public ImpalaHelper secondaryHelper;
	public ImpalaRowFetcher impalaRowFetcher;
	/** Security context used for Kerberos authentication */
	GssContext gssContext = null;

	static final char[] impalaName = {'I','m','p','a','l','a'};
	static final char[] sparkName = {'S','p','a','r','k','S','Q','L'};
	public String impVersionString = "00.00.0000";
	public String productName = "ApacheImpala";
	public int impVersion;
	public int impNumDigits;
	public int impBuildNumber;
    public boolean kerberosAuth;

	// Set when Kerberos authentication is started on an Impala connection.
    public boolean kerberosSessionStarted;

    /**
     * Indicates that the authentication function is not yet finished for the current connection.
     **/
    public boolean authPending;

	/**
	 * Reads "major.minor.build" from impVersionString into impVersion, impNumDigits and
	 * impBuildNumber. For example, "2.12.0-cdh" gives 2, 12 and 0. The build number is taken
	 * either at the third dot or at the first character that is not a digit.
	 */
	private final void parseServerVersion() {
		try {
			int vlen = impVersionString.length();
			int octet = 0;
			int j = 0;
			for (int i = 0; i < vlen; i++) {
				char c = impVersionString.charAt(i);
				// A version with fewer than three dots and no trailing non-digit, such as "3.1",
				// sets only the fields that end in a dot. The final field is left unchanged, so
				// here impNumDigits keeps its prior value.
				if (c == '.') {
					String piece = impVersionString.substring(octet, i);
					switch (j) {
					case 0:
						impVersion = Integer.parseInt(piece);
						break;
					case 1:
						impNumDigits = Integer.parseInt(piece);
						break;
					case 2:
						impBuildNumber = Integer.parseInt(piece);
						return;
					}
					j++;
					octet = i + 1;
				} else if ((c < '0') || (c > '9')) {
					impBuildNumber = Integer.parseInt(impVersionString
							.substring(octet, i));
					return;
				}
			}
		}
		catch (Exception e) {
			// keep whatever parts were parsed so far
		}
	}

    /**
     * Product detection works in this order: first the object's toString text is checked for the
     * lowercase product names, then the DDImpalaFlag environment variable is read, where 1 means
     * Impala and 2 means Spark. A non-numeric flag throws NumberFormatException from the
     * constructor.
     */
    public ImpalaImplConnection() {
	    String lowerString0 = new String(impalaName).toLowerCase();
		if (toString().indexOf(lowerString0) != -1) {
			impalaDetected = true;
		}
	    String lowerString2 = new String(sparkName).toLowerCase();
		if (toString().indexOf(lowerString2) != -1) {
			sparkDetected = true;
		}
		// if both impala and spark are still not found, then check the environment variable
		if ( !sparkDetected && !impalaDetected ) {
			String s = System.getenv("DDImpalaFlag");
			if ( s != null ) {
				int iFlag = Integer.parseInt(s);
				if ( iFlag == 1 ) {
					impalaDetected = true;
				} else if ( iFlag == 2 ) {
					sparkDetected = true;
				}
			}
		}
	}

	/*
	 * Returns the object that is responsible for building objects which
	 * implement the RowSet and related interfaces. The object in question
	 * is an instance of RowSetFactoryBase or a class derived from it.
	 *
	 * @return                    the factory which implements Apache Impala-specific
     *                            RowSetMetaData-related objects.
	 * @throws SQLException       if a database access error occurs
	 */
	@Override
	protected RowSetFactoryBase getRowSetFactory()
	throws SQLException {

		return this.rowSetFactory;
	}

	/*
	 * Returns a statement.
	 *
	 * @param resultSetType       the type of result set
	 * @param resultSetConcurrency the result set concurrency
	 * @return                    a statement
	 * @throws SQLException       if a database access error occurs
	 */
	@Override
	protected StatementBase createStatementImpl(int resultSetType, int resultSetConcurrency)
	throws SQLException {


		ImpalaStatement statement = new ImpalaStatement(this.networkConnection, resultSetType,
				resultSetConcurrency, exceptions);

		// The protocol is chosen from wireProtocolVersion, kerberosAuth and impalaDetected.
		// Version 1 uses Server1. Impala without Kerberos uses ImpProtocol. Every other case uses
		// Server2, and open() casts to Server2Protocol when Kerberos is used.
		ImpalaProtocol protocol;

		// Depending on what wire protocol we were configured to use, send
		// down a protocol instance
		if ( 1 == this.wireProtocolVersion )
			protocol = new com.ibm.fluidquery.jdbc.impala.impalaServer1.Server1Protocol(this.networkConnection, statement);
		else if ( (false == this.kerberosAuth) && this.impalaDetected )
			protocol = new com.ibm.fluidquery.jdbc.impala.imp.ImpProtocol(this.networkConnection, statement);
		else
			protocol = new com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2Protocol(this.networkConnection, statement);

		statement.setProtocol(protocol);
		return statement;
	}
	
    /**
     * cmp must be given in upper case. Only in is folded, so a match needs each character to equal
     * cmp exactly or to equal it after upper-casing. A null in returns false, while a null cmp
     * throws.
     */
    final boolean matchesIgnoreCase(String in, String cmp) {
	
	    int length = cmp.length();
	
	    if ( in == null || in.length() != length ) 
            return false;
    	
	    for ( int i = 0; i < length; i++ ) {
	    	char l = in.charAt(i);
	    	char r = cmp.charAt(i);
    	
		    if ( l != r ) {
			    if ( Character.toUpperCase(l) != r )
			    	return false;
		    }
	    }
	
	    return true;
    }

	
    /*
     * Define the names of all of the Apache Impala/Spark-specific connection
     * properties.
     */
    @Override
    protected void defineProperties(PropertyRegistry propertyRegistry) {

		propertyRegistry.addProperty("TransactionMode",
				           "Specifies how the driver handles manual transactions.",
				           "noTransactions",
				           new String[] {"noTransactions", "ignore"},
				           false);
    	
		propertyRegistry.addProperty("StringDescribeType",
		                   "Specifies whether all string columns are described as VARCHAR or LONGVARCHAR.",
		                   "VARCHAR",
		                   new String[] {"VARCHAR", "LONGVARCHAR"},
		                   false);

		String[] booleanChoices = {"true", "false"};

		propertyRegistry.addProperty("UseCurrentSchema",
				           "Specifies whether results are restricted to the tables and views in the current schema if" +
				           " a DatabaseMetaData.getTables() or DatabaseMetaData.getColumns() method is called without" +
				           " specifying a schema.",
				           "false",
				           booleanChoices,
		                   false);

	    propertyRegistry.addProperty("RemoveColumnQualifiers",
	                       "Specifies whether the driver removes 3-part column qualifiers and replaces them with alias.column" +
	                       " qualifiers.",
	                       "false",
	                       booleanChoices,
	                       false);

		propertyRegistry.addProperty("maxStringSize", 
		                   "Specifies maximum number of characters the driver should read for string columns. The driver will" +
		                   " skip/discard any characters exceeding this length. This option also affects how the column is" +
		                   " described.",
						   Integer.toString(Integer.MAX_VALUE),
		                   null,
		                   false);

		// The property set depends on the product detected in the constructor. Only the generic
		// case exposes WireProtocolVersion and useNativeCatalogFunctions, and only Impala makes
		// portNumber required.
		if ( this.impalaDetected ) {
				propertyRegistry.addProperty("portNumber", "Port number", "21050", null, true);
				propertyRegistry.addProperty("defaultOrderByLimit",
                    "Specifies the default value of the LIMIT clause to be specified to the server at connect time",
                    "-1", null, false);
		} else if ( this.sparkDetected ) {
				propertyRegistry.addProperty("portNumber", "Port number", "10000", null, false);
		} else {
			    propertyRegistry.addProperty("WireProtocolVersion",
									"Indicates what protocol to use when attempting a connection to the specified Impala server.",
									"auto", 
									new String[] {"auto", "ImpalaServer1", "ImpalaServer2"},
									false);
		    	propertyRegistry.addProperty("portNumber", "Port number", "10000", null, false);
	    		propertyRegistry.addProperty("useNativeCatalogFunctions",
                    "Specifies whether the driver should use native catalog functions (when possible) for support of DatabaseMetaData functions",
                    "false",
                    booleanChoices,
                    false);
		}

    	propertyRegistry.addProperty("user", "Login ID", "", null, false);
    	propertyRegistry.addProperty("password", "Login Password", "", null, false);

    	propertyRegistry.addProperty("databaseName", "Database name", "", null, false);
    	propertyRegistry.addProperty("serverName", "Server name", "", null, true);

        propertyRegistry.addProperty("loginTimeout",
                           "Specifies the amount of time, in seconds, that the driver waits for a connection",
                           "0", null, false);
        
        propertyRegistry.addProperty("longDataCacheSize",
                           "Specifies the maximum amount of memory, in kilobytes, the driver will use to buffer long data",
                           "2048", null, false);

		/* SSL properties */
		propertyRegistry.addProperty("encryptionMethod",
		                    "Specifies the driver encryption method. The encryption method determines whether the driver encrypts " +
		                    "and decrypts the data sent between the driver and the database server.",
		                    "NoEncryption",
		                    new String[] {"NoEncryption", "SSL"},
		                    false);
		propertyRegistry.addProperty("keyStore",
		                   "The location of the key store used for SSL client authentication",
		                   "", null, false);
		propertyRegistry.addProperty("keyStorePassword",
		                   "The password needed to access the contents of the key store",
		                   "", null, false);
		propertyRegistry.addProperty("keyPassword",
		                   "The password of the key in the key store used for SSL client authentication",
		                   "", null, false);
		propertyRegistry.addProperty("trustStore",
		                   "The location of the trust store used for SSL server authentication",
		                   "", null, false);
		propertyRegistry.addProperty("trustStorePassword",
				           "The password needed to access the contents of the trust store",
				           "", null, false);
		propertyRegistry.addProperty("validateServerCertificate",
                           "Specifies whether the driver will validate the server certificate returned by the database server.",
                           "true", null, false);
		propertyRegistry.addProperty("hostNameInCertificate",
                           "Specifies the name the driver will use to compare with the Common Name in the certificate returned " +
                           "by the database server during the SSL session establishment.",
                           "", null, false);
		
		propertyRegistry.addProperty("BatchMechanism", "Indicates what mechanism should be used by the batch execution.", "",
				new String[] {"", "NativeBatch", "MultiRowInsert"},
				 false);
    }

    /*
     * Set up a new connection.
     */
    @Override
    public void open()
    throws SQLException {

	    Statement statementSpark = null;
	    Statement statementImp = null;

		String wp_ver = this.connectionProperties.getProperty("WIREPROTOCOLVERSION");
		String authMethod = this.connectionProperties.getProperty("AUTHENTICATIONMETHOD");
		
		// Kerberos must be known before any protocol is created, because createStatementImpl uses
		// it to pick Server2 over ImpProtocol.
		this.kerberosAuth = (authMethod != null && authMethod.equalsIgnoreCase("kerberos")) ? true : false;

		try {

			// Enable transaction detection
			super.detectTransactions = true;

			
			if ( this.impalaDetected ) {
				this.wireProtocolVersion = 2;
				// Initialize the driver-level state
				this.networkConnection = new com.ibm.fluidquery.jdbc.impala.network.ImpalaNetworkConnection(this.connectionProperties, this.warnings, this.exceptions, this, -1);
				// createStatement calls back into createStatementImpl, which reads
				// wireProtocolVersion and networkConnection. Both must therefore be set before
				// this line.
				this.statement = this.baseConnection.createStatement();
				this.protocol = ((ImpalaStatement)((StatementImpl)this.statement).getImplStatement()).protocol;

				// Clear the socket timeout now that communication is established
				try {
					this.networkConnection.setSocketTimeout(0);
				} catch (SocketException pupok) {
				}
				
				if (kerberosAuth) {
					// Kerberos on Impala authenticates before completeLogin. The GSS context is
					// handed to the protocol only after the handshake has produced it.
					kerberosSessionStarted = true;
					authenticateKerberos(this.networkConnection, (com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2Protocol)protocol, this.statement);
				    protocol.completeLogin();
					((com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2Protocol)protocol).setGssContext(gssContext);
				} 

                authPending = false;

				this.networkConnection.state = 9; /* logon in progress */
				this.protocol.openSession();
				String s = super.getCurrentSchema();
				// An empty or absent current schema falls back to "default", which is then
				// selected on the server. Here a failure to select it is reported as 7008 with the
				// schema name.
				this.schemaName = ((null != s) && (0 != s.length())) ? s : "default";
				try {
				  this.protocol.useDatabase(this.schemaName);
				} catch (SQLException x) {
				  throw exceptions.getException(7008, new String[] { this.schemaName });
				}
			} else {

				int wp_def;
				if ( this.sparkDetected ) wp_def = 2;
				else if ( matchesIgnoreCase(wp_ver, "IMPALASERVER1") )   wp_def = 1;
				else {
					wp_def = matchesIgnoreCase(wp_ver, "IMPALASERVER2") ? 2 : 0;
					// Without Kerberos, a user and a password are required whenever the wire
					// protocol is not explicitly Server1. An empty value fails with 6097 and
					// SQLState 08001.
					if ( false == this.kerberosAuth )  {
						// User and Password for Basic Auth
						char[] userID = connectionProperties.getUser();
						if ((null == userID) || (0 == userID.length)) {
							String[] rgs = { "USER" };
							throw exceptions.getException(6097, rgs, "08001");
						}
						char[] password = connectionProperties.getPassword();
						if ((null == password) || (0 == password.length)) {
							String[] rgs = { "PASSWORD" };
							throw exceptions.getException(6097, rgs, "08001");
						}
					}
				}

				// In auto mode, both a Server1 and a Server2 login are opened, each on its own
				// network connection with a timeout of 100. The loop polls both until one
				// completes. The winner becomes this.statement, protocol and networkConnection,
				// and the loser is closed.
				if (0 == wp_def) {

					// Try both wire protocols and keep whichever logs on first
					this.wireProtocolVersion = 1;
					// Initialize the driver-level state
					ImpalaNetworkConnection networkImp = new ImpalaNetworkConnection(connectionProperties, warnings, exceptions, this,100);
					this.networkConnection = networkImp;
					statementImp = this.baseConnection.createStatement();

					ImpalaStatement statementObjImp = (ImpalaStatement)((StatementImpl)statementImp).getImplStatement();
					ImpalaProtocol protocolImp = statementObjImp.protocol;

					protocolImp.login(this.connectionProperties);

					// wireProtocolVersion is changed before each createStatement so that
					// createStatementImpl builds the matching protocol for that attempt.
					this.wireProtocolVersion = 2;
					// Initialize the driver-level state
					ImpalaNetworkConnection networkSpark = new ImpalaNetworkConnection(connectionProperties, warnings, exceptions, this,100);
					this.networkConnection = networkSpark;
					statementSpark = this.baseConnection.createStatement();
					ImpalaStatement statementObj = (ImpalaStatement)((StatementImpl)statementSpark).getImplStatement();
					ImpalaProtocol protocolSpark = statementObj.protocol;
					if (kerberosAuth)
						authenticateKerberos(this.networkConnection, (com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2Protocol)protocolSpark, statementSpark);
					else
						protocolSpark.login(this.connectionProperties);

					boolean keepTryingOn = true;
					boolean impYes = true;
					boolean sparkYes = true;
					SQLException loginException = null;
					do {
						try {
							if ( impYes && protocolImp.completeLogin() == true ) {
								// Server1 login succeeded, close the Server2 attempt
								statementObj.protocol = null;
								networkSpark.close();
								statementSpark.close();
								statementSpark = null;
								this.statement = statementImp;
								statementImp = null;
								this.protocol = protocolImp;
								this.wireProtocolVersion = 1;
								this.networkConnection = networkImp;
								break;
							}
						}
						catch (Exception sqlx) {
							// Stop trying this protocol unless the attempt is still pending
							if ( ((com.ibm.fluidquery.jdbc.impala.network.NetworkState)protocolImp.reader).pending == false )
								impYes = false;
						}

						try {
							if ( sparkYes && protocolSpark.completeLogin() == true ) {
								// Server2 login succeeded, close the Server1 attempt
								statementObjImp.protocol = null;
								networkImp.close();
								statementImp.close();
								statementImp = null;
								this.statement = statementSpark;
								statementSpark = null;
								this.protocol = protocolSpark;
								this.wireProtocolVersion = 2;
								this.networkConnection = networkSpark;
								// The Server2 winner is given back the short timeout, which is
								// then cleared to 0 right after the branch, so the net effect is
								// blocking reads.
								this.networkConnection.setSocketTimeout(100);
								break;
							}
						}
						catch (Exception sqlx) {
							// Stop trying this protocol unless the attempt is still pending
							if ( ((com.ibm.fluidquery.jdbc.impala.network.NetworkState)protocolSpark.reader).pending == false ) {
								sparkYes = false;
								// A definitive Server2 failure drops only that protocol, and this
								// exception is the one rethrown when no protocol won.
								loginException = (SQLException)sqlx;
							}
						}
						// Polling stops when both protocols have been dropped or when the base
						// connection reports that the login time has run out.
						keepTryingOn = (impYes || sparkYes) && (super.baseConnection.isLoginTimedOut() == false);
					} while ( keepTryingOn );    // Run until server confirms login

					// this.protocol is set only by the winning branch. A null here means neither
					// login finished: the Server2 error is thrown if there was one, otherwise
					// 7011.
					if ( this.protocol == null ) {
						if ( loginException != null ) {
							throw loginException;
						} else
							throw exceptions.getException(7011);
					}

                } else {

					this.wireProtocolVersion = wp_def;
					// Initialize the driver-level state
				 	this.networkConnection = new com.ibm.fluidquery.jdbc.impala.network.ImpalaNetworkConnection(this.connectionProperties, this.warnings, this.exceptions, this, -1);
					this.statement = this.baseConnection.createStatement();
					this.protocol = ((ImpalaStatement)((StatementImpl)this.statement).getImplStatement()).protocol;
					if (this.wireProtocolVersion == 2 && kerberosAuth)
						authenticateKerberos(this.networkConnection, (com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2Protocol)this.protocol, this.statement);
					else
						this.protocol.login(this.connectionProperties);

					this.protocol.completeLogin();

				}

				// Clear the socket timeout now that communication is established
				try {
					this.networkConnection.setSocketTimeout(0);
				} catch (SocketException zum) {
				}

				if ( 1 == this.wireProtocolVersion ) {
					// State 8 marks a Server1 connection as logged on. If the dummy query fails,
					// state 7 is set instead, which this code comments as marking the connection
					// closed.
					this.networkConnection.state = 8; /* logged on */

					/* Try a dummy query; if it fails the connection is marked as closed. */
					try {
						this.protocol.executeDummyQuery();
					} catch (Exception I_think_my_socket_closed) {
						this.networkConnection.state = 7;
					}

				} else {
					this.networkConnection.state = 9; /* logon in progress */
                    // The GSS context must be attached before openSession so that the session runs
                    // over the authenticated Server2 channel.
                    if( kerberosAuth )
                        ((com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2Protocol)protocol).setGssContext(gssContext);
					this.protocol.openSession();

				}

				String s = super.getCurrentSchema();
				this.schemaName = ((null != s) && (0 != s.length())) ? s : "default";

				this.protocol.useDatabase(this.schemaName);
			}

			// The server info calls are wrapped in the static fetchingServerInfo flag, and
			// serverInfoSuppressed is reset afterwards. Because both are static, they are shared
			// by every connection in the JVM.
			if (2 == this.wireProtocolVersion) {
				if (! ImpalaRowFetcher.serverInfoSuppressed)  {
					ImpalaRowFetcher.fetchingServerInfo = true;
					this.impVersionString = ((com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2Protocol)this.protocol).getServerInfo(18);
					this.productName = ((com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2Protocol)this.protocol).getServerInfo(17);
				}
				ImpalaRowFetcher.fetchingServerInfo = false;
				ImpalaRowFetcher.serverInfoSuppressed = false;
			}

			// A Spark server on a connection not set up for Spark fails with 7010. A Spark setup
			// that finds a non-Spark server only adds warning 7009.
			if ( parseSparkServer() == true )
			{
				if ( this.sparkDetected == false )
					// Improper server was detected
					throw exceptions.getException(7010);
			}
			else if ( this.sparkDetected == true )
			{
				// Improper server was detected
				warnings.add(7009);
			}
				

			if (this.impalaDetected || this.sparkDetected)
				this.useNativeCatalogFunctions = true;
			else if ( 2 == this.wireProtocolVersion ) {
				String s = this.connectionProperties.getProperty("USENATIVECATALOGFUNCTIONS");
				this.useNativeCatalogFunctions = matchesIgnoreCase(s, "true"); 
			}else
				this.useNativeCatalogFunctions = false;
			
			String s = this.connectionProperties.getProperty("TRANSACTIONMODE");
			this.transactionMode = matchesIgnoreCase(s, "IGNORE") ? 1 : 0;
		
			s = this.connectionProperties.getProperty("STRINGDESCRIBETYPE");
			this.stringDescribeType = matchesIgnoreCase(s, "LONGVARCHAR") ? java.sql.Types.LONGVARCHAR : java.sql.Types.VARCHAR;
			
			s = this.connectionProperties.getProperty("USECURRENTSCHEMA");
			this.useCurrentSchema = matchesIgnoreCase(s, "TRUE");

            s = this.connectionProperties.getProperty("REMOVECOLUMNQUALIFIERS");
            this.removeColumnQualifiers = matchesIgnoreCase(s, "TRUE");

   			s = this.connectionProperties.getProperty("ENABLESQLPARSER");
            // The SQL parser is enabled unless the property is exactly FALSE in any case, so an
            // absent value enables it.
            this.enableSqlParser = !matchesIgnoreCase(s, "FALSE");

			s = this.connectionProperties.getProperty("NULLBEHAVIOR");
			this.nullBehaviorString = matchesIgnoreCase(s, "STRING");


			// Turn off tracing
			super.tracingEnabled = false;

            s = this.connectionProperties.getValue("MAXSTRINGSIZE");
            if ( s != null && s.length() > 0 ) {
            	try {
					// Values that are non-numeric, zero or negative are ignored and the default of
					// Integer.MAX_VALUE is kept.
					int maxSize = Integer.parseInt(s);
					if ( maxSize > 0 ) 
						this.maxStringSize = maxSize;
				}
				catch (NumberFormatException ign) {}
            }
			
			
			// wire protocol 1 supports none of the batch features
			if (this.wireProtocolVersion == 1) {	
				this.supportsBatchInsert  = false;
				this.supportsArrayInsert = false;
			    this.supportsTypedNulls = false;
			    this.supportsDecimal = false;
			} else {
                parseServerVersion();
                s = this.connectionProperties.getProperty("BATCHMECHANISM");
                // An empty or missing BatchMechanism selects multi-row insert, and only
                // "NativeBatch" or some other value turns it off.
                this.multiRowInsertBatch = (s == null || s.length()==0 || s.equalsIgnoreCase("MultiRowInsert"));

                batchEnabled = true;
                s = this.connectionProperties.getValue("ArrayInsertSize");
				// An ArrayInsertSize that is not numeric throws NumberFormatException out of
				// open(). It is not caught as an SQLException, so the statements opened above are
				// not closed.
				this.arrayInsertSize = (s != null && s.length() > 0) ? Integer.parseInt(s) : 20000;

                this.supportsBatchInsert = false;
				this.supportsArrayInsert = false;
                this.supportsTypedNulls = false;
			    this.supportsDecimal = false;
				// The feature flags depend on the parsed server version. For Impala, 2.x and later
				// gets all flags but decimal, 1.4 and later gets batch insert only, and major 0 or
				// minor 0 disables batching. The generic server path gates its features on minor
				// numbers 11, 12, 13 and 14.
				if (this.sparkDetected) batchEnabled = false;
				else if (this.impalaDetected) {
					if (this.impVersion >= 2) {
						supportsBatchInsert = true;
						this.supportsTypedNulls = true;
						this.supportsArrayInsert = true;
					} else if (this.impVersion == 1 && this.impNumDigits > 3){
						this.supportsBatchInsert = true;
					} else if (this.impVersion < 1 || 0 == this.impNumDigits)
							batchEnabled = false;
				} else {
					if (this.impVersion > 0) {
						supportsBatchInsert  = true;
						this.supportsTypedNulls = true;
						this.supportsArrayInsert = true;
						this.supportsDecimal = true;
					} else {
						if (this.impNumDigits > 11) { //ostensible minor version
							this.supportsBatchInsert = true;
							this.supportsTypedNulls = true;
						    this.supportsDecimal = true;
						    if (this.impNumDigits > 12) //ostensible minor version
						      this.supportsArrayInsert = true;
						} else if (this.impNumDigits > 10) { //ostensible minor version
							this.supportsBatchInsert = true;
						}
						// For example, "0.13.x" gets batch insert, typed nulls, decimal and array
						// insert, but batchEnabled is still false because 13 is less than 14.
						if (this.impVersion < 0 || this.impNumDigits < 14) { //ostensible minor version
							batchEnabled = false;
						}
					}
				}
			}

			// Create the rowset factory now we know the major
			// version for the particular server we're talking to
			this.rowSetFactory = new ImpalaRowSetFactory(this);
			// The metadata helper receives the network state as it stands at this point, which is
			// 7, 8 or 9.
			this.metadataHelper = new ImpalaMetadataHelper(this, this.networkConnection.state, this.enableSqlParser, this.removeColumnQualifiers);

		}
		catch (SQLException sqlx) {
			if (null != statementImp) try { statementImp.close(); } catch (SQLException foo) {}
			if (null != statementSpark) try { statementSpark.close(); } catch (SQLException foo) {}
			if (null != statement) try { statement.close(); } catch (SQLException foo) {}
			throw sqlx;
		}
    }

    /*
     * Determine whether the server is a Spark server, either from its product
     * name or from the error a Spark server returns for a probe statement.
     */
    private final boolean parseSparkServer()
    {
    	// A product name containing "Spark" decides the answer without a query. Otherwise the
    	// server's error text for a probe statement is checked for "spark.sql", and a successful
    	// probe means the server is not Spark.
    	if ( productName.indexOf("Spark") != -1 )
    		return true;


    	try {
           protocol.execute("Progress");
        }
        catch(SQLException sqlx) {
           String s = sqlx.getMessage();
           if ( s.indexOf("spark.sql") != -1 )  {
               productName = "Apache Spark SQL";
               return true;
           }
        }   

		return false;

    }


    /*
     * Return the current schema.
     *
     * @return                    the name of the current schema
     */
    @Override
    public String getCurrentSchema() {
    	
    	return this.schemaName;
    }

    /*
     * Close the connection, cleaning up any connection state data required by the Apache Impala/Spark
     * initialization protocol.
     *
     * @throws SQLException       if a database access error occurs
     */
    @Override
    public void closeImpl()
    throws SQLException {
    	
    	if (null != this.statement) {
    		try { this.statement.close(); }
    		catch (SQLException foo) {}
    		this.statement = null;
    	}

    	// logoff runs even if closing the statement failed. A GSS dispose error is converted to an
    	// SQLException after logoff.
    	this.protocol.logoff();
    	if (null != this.gssContext) {
    		try {
    			this.gssContext.dispose();
    		}
    		catch (GssException gssx) {
    			throw this.exceptions.getException(gssx);
    		}
    	}
    }

    /*
     * Disable transactions mode.
     *
     * @throws SQLException       if a database access error occurs
     */
    @Override
    protected void disableTransactions()
    throws SQLException {
    }

    /* 
     * Enable automatic transaction mode.
     *
     * @throws SQLException       if a database access error occurs
     */
    @Override
    protected void enableAutoCommit()
    throws SQLException {
    }

    /* 
     * Disable automatic transaction mode.
     *
     * @throws SQLException       if a database access error occurs
     */
    @Override
    protected void disableAutoCommit()
    throws SQLException {

        // In IGNORE mode (1), turning autocommit off is rejected with 7004 and SQLState 25000. In
        // the default mode it is silently accepted.
        if ( 1 == this.transactionMode )
            throw this.exceptions.getException(7004, "25000");
    }

    /*
     * Restore automatic transaction mode to its previous setting.
     *
     * @throws SQLException       if a database access error occurs
     */
    @Override
    protected void restoreAutoCommit()
    throws SQLException {
    }

    /*
     * Return a database metadata object for the connection.
     *
     * @return           a database metadata object
     * @throws SQLException       if a database access error occurs
     */
    @Override
    public DatabaseMetaDataBase getDatabaseMetaDataImpl()
    throws SQLException {

        return new ImpalaDatabaseMetaData(this);
    }

    /*
     * Retrieves a client object for the specified object context.
     * 
     * @param objectType          a numeric code for the server object type
     * @param objectContext       the context of the object
     * @return                    a server object
     */
    @Override
    public ServerObject getServerObject(int objectType, ObjectContext objectContext) {
		
		// These object type codes map to Server1 classes for 150 through 159 and to Server2
		// classes for 160 through 170. Codes without a case, including 154 and 169, go to the base
		// class.
		switch (objectType) {
			case 150:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer1.Server1ResultSetOp(this, objectContext);
			case 151:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer1.Server1CursorOp(this, objectContext);
			case 152:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer1.Server1RowOp(this, objectContext);
			case 153:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer1.Server1FetchOp(this, objectContext);
			case 155:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer1.Server1CloseOp(this, objectContext);
			case 156:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer1.Server1ExecuteOp(this, objectContext);
			case 157:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer1.Server1PrepareOp(this, objectContext);
			case 158:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer1.Server1ColumnOp(this, objectContext);
			case 159:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer1.Server1SetOp(this, objectContext);
			case 160:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2ResultSetOp(this, objectContext);
			case 161:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2CursorOp(this, objectContext);
			case 162:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2RowOp(this, objectContext);
			case 163:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2FetchOp(this, objectContext);
			case 164:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2SessionOp(this, objectContext);
			case 165:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2CloseOp(this, objectContext);
			case 166:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2ExecuteOp(this, objectContext);
			case 167:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2SetOp(this, objectContext);
			case 168:
				return new com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2ColumnOp(this, objectContext);
			case 170:	
				return new com.ibm.fluidquery.jdbc.impala.impalaServer2.Server2PrepareOp(this, objectContext);
			default :
					return super.getServerObject(objectType,objectContext);
		}
    	
    }

    /*
     * Return a bulk load object for this connection.
     */
    @Override
    public DDBulkLoad getBulkLoad() throws SQLException {
        return new BulkLoader(baseConnection);
    }

    /*
     * Return the transaction mode for the connection.
     * 
     * @return                    the transaction mode for the connection
     */
    @Override
    protected int getTransactionMode()
    throws SQLException {

        return ((0 == this.transactionMode) ? 0 : 1);
    }

    /*
     * Sets the transaction mode for the connection.
     *
     * @param mode                a numeric code indicating the transaction mode
     * @throws SQLException       if a database access error occurs
     */
    @Override
    protected void setTransactionMode(int mode)
    throws SQLException {

        // Only the current mode is accepted. Any other value fails with 7003 and SQLState HY024.
        if (getTransactionMode() != mode)
            throw this.exceptions.getException(7003, "HY024");
    }

    /*
     * Return the socket of the network connection.
     */
	@Override
	public Socket getSocket() {
		return this.networkConnection.getSocket();
	}

	   /*
     * Indicate whether the driver starts a transaction at connection time.
     * 
     * @return                    true if the driver starts a transaction at
     *                            connection time.
     */
    @Override
    public boolean startsTransactionOnConnect() {
    	
    	return true;
    }

    /*
     * Not supported; does nothing.
     */
    @Override
    public void applyProperties(Properties properties)
    throws SQLException {
    	
    	return;
    }

    /*
     * Not supported; always returns null.
     */
    @Override
    public String getMethodValue(String method)
    throws SQLException {
    	
    	return null;
    }

    /*
     * Not supported; does nothing.
     */
    @Override
    public void invokeMethod(String method, Object arguments)
    throws SQLException {

    	return;
    }

    /*
     * Return an array containing the methods which must be executed at the
     * commencement of a new Apache Impala/Spark transaction.
     * 
     * @return                    an array containing the methods which must be
     *                            executed at the commencement of a new connection.
     */
    @Override
    protected String[] getTransactionStartMethods() {
    	
    	return null;
    }

    /*
     * Indicate whether the driver deals with the connection failing and reconnecting.
     */
	@Override
	public boolean handlesReconnect() {

		return true;
	}

    /*
     * Return a begin work statement matching the isolation level.
     *
     * @return                    the begin work statement, always null
     */
    @Override
    protected String getBeginWorkStatement()
    throws SQLException {

        return null;
    }

    /*
     * Return the connection concurrency mode.
     * 
     * @return                    the connection concurrency mode
     */
    @Override
    public int getConcurrencyMode() {
    	
    	return 3;
    }

    /**
    *
    * @param connProperties1         a lhs property set
    *
    * @param connProperties2         a rhs property set
    *
    * @throws SQLException           if the connection attributes conflict with
    *                                one or more attributes set on the connection
     */
    @Override
    public void compareConnectionProperties(ConnectionProperties connProperties1, ConnectionProperties connProperties2)
    throws SQLException
    {
        // delegate to the base class
        super.compareConnectionProperties(connProperties1, connProperties2);
    	return;

    }	/*	End of compareConnectionProperties	*/

    /**
    * Apply the Impala-specific connection properties.
    *
    * @param connProperties          the connection property set
    *
    * @param connectionHandle        the connection
    *
    * @param connectionContext       the connection context
    */
    @Override
    public void applyConnectionProperties(ConnectionProperties connProperties, BaseConnection connectionHandle, ConnectionContext connectionContext)
    throws SQLException
    {
		String value;
		
		value = connProperties.getValue("defaultOrderByLimit");
		if ( value != null && value.length() > 0 )
		{
			try
			{
				// A value that is not numeric leaves the default of -1, which means no limit, in
				// place.
				this.defaultOrderByLimit = Integer.valueOf(value);
			}
			catch(Exception ignore)
			{
			}
		}
    }

    /*
     * Activate autocommit mode.
     *
     * @param statement           the SQL for the statement
     */
    @Override
    protected void activateAutoCommit(String statement)
    throws SQLException {
    }

    /*
     * Commit the current Apache Impala/Spark transaction.
     *
     * @param statement           the SQL for the statement
     */
    @Override
    protected void commitTransaction(String statement)
    throws SQLException {
    }

    /*
     * Roll back the current Apache Impala/Spark transaction.
     *
     * @param statement           the SQL for the statement
     */
    @Override
    protected void rollbackTransaction(String statement)
    throws SQLException {
    }

    /*
     * Check a statement for Apache Impala/Spark transaction management;
     * does nothing here.
     * 
     * @param statement           the SQL for the statement
     */
    @Override
    protected void checkTransactionStatement(String statement)
    throws SQLException {
    }

    @Override
    public boolean isPoolingUnsupported()
    {
        return true;
    }            

    @Override
    public boolean isResetRequired()
    {
       return false;
    }

    @Override
    public void resetConnectionState() 
    throws SQLException
    {
        // no-op
        return;
    }

    @Override
    protected boolean usesServerSideCursors()
    {
        return false;
    }

    @Override
    public boolean supportsSavepoints()
    {
        return false;
    }

    @Override
    public boolean supportsDistributedTransactions()
    {
        return false;
    }

    @Override
    protected boolean ignoresTransactionIsolation()
    {
        return true;
    }
    
    @Override
    protected boolean handleTransactionStatement(String operation, String statement)
    throws SQLException
    {
        return false;
    }

    @Override
    public ImpalaConnectionInfo getConnectionInfo() 
    {
        return new ImpalaConnectionInfo(this);
    }

	@Override
	public String qualifyTableName(String tbl) {

		// metadataHelper is created only at the end of open(), so calling this before open
		// completes fails.
		return this.metadataHelper.qualifyTableName(tbl, schemaName);
	}

    /**
     * Runs a SASL GSSAPI handshake over the Server2 protocol: step 1 sends the negotiate header
     * with the initial token, step 2 answers the server's first token, step 3 answers the second
     * and ends the loop once it is sent. Any server status other than 2 before the final send
     * closes the statement, context and connection and fails with 7001.
     */
    private final void authenticateKerberos(ImpalaNetworkConnection connection, Server2Protocol protocol, Statement statement)
            throws SQLException {
        // The SASL start message for the GSSAPI mechanism
        byte[] negotiateHeader = new byte[] { (byte)0x1, 0x00, 0x00, 0x00, 6, 71, 83, 83, 65, 80, 73, 2 };
        // SASL status bytes sent with the following tokens
        byte[] abort = new byte[] {2};
        byte[] complete = new byte[] {5};

        byte[] inToken, outToken;
        byte[] outputStatus;
        int inputTokenLength = 0, outputTokenLen = 0;
        byte step, stepDone;
        String servicePrincipalName = "";
        // A missing property falls back to an empty principal name, so the context factory always
        // receives a non-null string.
        String servicePrincipal = connectionProperties.getProperty("servicePrincipalName", "");
        if (servicePrincipal != null) servicePrincipalName = servicePrincipal;

        try {
            // Log in to the KDC
            gssContext = GssContextFactory.createContext(servicePrincipalName, connectionProperties.getProperty("loginConfigName", "JDBC_DRIVER_01"));
            gssContext.login();

            outToken = gssContext.initSecContext(null);

			step = 1;
            stepDone = 4;
            try {
                // Blocking reads with no timeout are used during the handshake, since the KDC
                // round trips can be slow.
                connection.setSocketTimeout(0);
            } catch (SocketException e1) {
                // do nothing.
            }

            // Now do the SASL handshake
            while (step < 4) {
                switch (step) {
                    case 1:
                        // Send the header and the GSSAPI name first
                        outputTokenLen = outToken.length;
                        outputStatus = negotiateHeader;
                        break;

                    default:
                        // extract the server's output token
                        inToken = new byte[inputTokenLength];
                        // The server token begins 5 bytes into the reader buffer, and its length
                        // comes from the previous readSaslStatus round, so this copy depends on
                        // getSaslPayloadLength having been read first.
                        System.arraycopy(((ImpalaRowFetcher)((ImpalaProtocol)protocol).reader).buffer, 5, inToken, 0, inputTokenLength);

                        outToken = gssContext.processToken(inToken, inputTokenLength, 7);
                        outputStatus = complete;
                        outputTokenLen = outToken.length;
                        // In step 2 the status byte sent is the one held in abort; in step 3 it
                        // stays the one held in complete, and the break leaves the switch before
                        // the step 2 assignment.
                        if ((step == 2)) {
                            outputStatus = abort;
                        } else {
                            if (step == (stepDone-1)) outputStatus = complete;
                            break;
                        }
                }
                protocol.sendSaslMessage(outputStatus, outputTokenLen, outToken);
                if (impalaDetected) authPending = true;  // only tracked for Impala

                // No reply is read after the final token; setting step to stepDone (4) ends the
                // while loop.
                if (step == (stepDone -1)) step = stepDone; 
                else {
                	switch (protocol.readSaslStatus()) {
                         case 2:  
                                // A status of 2 only advances steps 1 and 2; at step 3 the loop
                                // never reaches this read, because it leaves right after sending.
                                if (step == 1 || step == 2) {
                                    step++;
                                    inputTokenLength = protocol.getSaslPayloadLength();
                                } 
                                break;
                            default:
                            	statement.close();
                            	gssContext.dispose();
                            	connection.close();
                                throw exceptions.getException(7001);
                        }
                }
            }
        } catch (GssException gssEx) {
            statement.close();
            if (null != gssContext) {
                try {
                    gssContext.dispose();
                } catch (GssException we_are_dead) { }
            }
            connection.close();
            throw exceptions.getException(gssEx);
        }
    }

    public int getMaxStringSize() {
    	return maxStringSize;
    }
}

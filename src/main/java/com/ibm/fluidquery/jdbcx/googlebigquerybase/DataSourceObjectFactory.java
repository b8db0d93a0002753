/*
 * Rebuilds a data source from a JNDI Reference. The driver name is taken from this factory's
 * toString and turns into an expected data source class name. Only a reference naming that class
 * gets an instance, and the "40"-suffixed class is preferred over the plain one.
 * populateDataSource then copies each known address into the new object's fields or setters and
 * finally calls the implLoadProperties hook. A reference for any other class yields null.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import com.ibm.fluidquery.jdbc.googlebigquerybase.DriverFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public
class DataSourceObjectFactory implements ObjectFactory {

public Object getObjectInstance(Object refObj, Name name, Context context,
                                Hashtable<?,?> env) throws Exception {

    // Build a BaseDataSource from the reference and return it populated with
    // the data stored in the reference.
    BaseDataSource baseDataSource = null;

    Reference reference = (Reference) refObj;
    // getDriverName strips the suffix "DataSourceFactory" from this.toString(). The result is used
    // both lowercased as a package segment and as a class prefix.
    String driverName = this.getDriverName();
    // For a driver name of "Foo" this gives "com.ibm.fluidquery.jdbcx.foo.FooDataSource".
    String baseDSClass = "com.ibm.fluidquery.jdbcx." + driverName.toLowerCase() + "." + driverName + "DataSource";
    // Under the ObjectFactory contract, returning null for a non-matching reference signals that
    // this factory cannot build the object.
    if (reference.getClassName().equals(baseDSClass)) {
        try {
            // Loads "...FooDataSource40" first. Only ClassNotFoundException triggers the fallback.
            // Instantiation, access and cast failures propagate to the caller.
            baseDataSource = (BaseDataSource) Class.forName(baseDSClass + "40").newInstance();
        } catch (ClassNotFoundException e) {
            // Fall back to the base DataSource class
            baseDataSource = (BaseDataSource) Class.forName(baseDSClass).newInstance();
        }
        // Population runs only after an instance exists. A reference whose class matched but
        // carries no addresses still returns a data source with default field values.
        populateDataSource(reference, baseDataSource);
    }
    return baseDataSource;
}

/**
 * Each attribute sits in its own try block. getAddress returns null when the name is absent, so
 * getContent throws NullPointerException and the catch leaves that field unchanged while later
 * attributes still load. Only NullPointerException is caught, so a non-String content
 * (ClassCastException) or a non-numeric value for an Integer field (NumberFormatException) ends
 * population and fails getObjectInstance.
 */
private void populateDataSource(Reference JNDIRef, BaseDataSource myDS) {
    RefAddr thisAttr;

    try {
        thisAttr = this.getAddress(JNDIRef, "databaseName");
        // Most attributes are assigned straight to fields of the data source, bypassing any setter
        // logic.
        myDS.databaseName = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "dataSourceName");
        myDS.dataSourceName = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "description");
        myDS.description = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "password");
        // Password and user go through their setters instead of direct field access, unlike the
        // surrounding attributes.
        myDS.setPassword((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "portNumber");
        myDS.portNumber = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "roleName");
        myDS.roleName = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "serverName");
        myDS.serverName = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "user");
        myDS.setUser((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "spyAttributes");
        myDS.spyAttributes = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "loginTimeout");
        // new Integer parses decimal text, so "30" becomes 30. A null content throws
        // NumberFormatException, not NullPointerException, and so escapes the catch.
        myDS.loginTimeout = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }

    try {
        thisAttr = this.getAddress(JNDIRef, "alternateServers");
        myDS.alternateServers = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "connectionRetryCount");
        myDS.connectionRetryCount = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "connectionRetryDelay");
        myDS.connectionRetryDelay = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "loadBalancing");
        String lb = (String) thisAttr.getContent();
        // new Boolean yields true only for "true" in any letter case. "yes", "1" and a null
        // content all give false.
        myDS.loadBalancing = new Boolean(lb);
    } catch (NullPointerException e) {
    }
    try {
        // Address types are matched case-insensitively, so "JavaDoubleToString" also finds
        // "javadoubletostring".
        thisAttr = this.getAddress(JNDIRef, "JavaDoubleToString");
        String thisValue = (String) thisAttr.getContent();
        myDS.javaDoubleToString = new Boolean(thisValue);
    } catch (NullPointerException e) {
    }

    try {
        thisAttr = this.getAddress(JNDIRef, "enableBulkLoad");
        String thisValue = (String) thisAttr.getContent();
        myDS.enableBulkLoad = new Boolean(thisValue);
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "bulkLoadBatchSize");
        String thisValue = (String) thisAttr.getContent();
        myDS.bulkLoadBatchSize = new Integer(thisValue);
    } catch (NullPointerException e) {
    }

    try {
        thisAttr = this.getAddress(JNDIRef, "JDBCBehavior");
        // Parsed with parseInt and handed to the setter, so any range handling lives in
        // setJDBCBehavior.
        myDS.setJDBCBehavior(Integer.parseInt((String) thisAttr.getContent()));
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "batchPerformanceWorkaround");
        String thisValue = (String) thisAttr.getContent();
        myDS.batchPerformanceWorkaround = new Boolean(thisValue);
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "registerStatementPoolMonitorMBean");
        String thisValue = (String) thisAttr.getContent();
        myDS.registerStatementPoolMonitorMBean = new Boolean(thisValue);
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "maxPooledStatements");
        myDS.maxPooledStatements = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "importStatementPool");
        myDS.importStatementPool = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "initialPoolSize");
        myDS.initialPoolSize = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "minPoolSize");
        myDS.minPoolSize = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "maxPoolSize");
        myDS.maxPoolSize = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "maxIdleTime");
        myDS.maxIdleTime = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "propertyCycle");
        myDS.propertyCycle = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }

    try {
        thisAttr = this.getAddress(JNDIRef, "insensitiveResultSetBufferSize");
        myDS.insensitiveResultSetBufferSize = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "extendedOptions");
        myDS.extendedOptions = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "resultsetMetaDataOptions");
        myDS.resultsetMetaDataOptions = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "initializationString");
        myDS.initializationString = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "loadLibraryPath");
        myDS.loadLibraryPath = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "applicationName");
        // Several reference names differ from the field they fill: applicationName feeds
        // clientAppName, accountingInfo feeds clientAcctInfo and programID feeds clientProgramID.
        myDS.clientAppName = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "clientHostName");
        myDS.clientHostName = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "clientUser");
        myDS.clientUser = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "accountingInfo");
        myDS.clientAcctInfo = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "programID");
        myDS.clientProgramID = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "workarounds");
        myDS.workarounds = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "convertNull");
        myDS.convertNull = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "queryTimeout");
        myDS.queryTimeout = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "failoverMode");
        myDS.failoverMode = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "failoverGranularity");
        myDS.failoverGranularity = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "failoverPreconnect");
        String thisValue = (String) thisAttr.getContent();
        myDS.failoverPreconnect = new Boolean(thisValue);
    } catch (NullPointerException e) {
    }
    try {
        // catalogOptions takes precedence. catalogIncludesSynonyms is read only when
        // catalogOptions is absent, and the explicit null checks keep an absent catalogOptions
        // from throwing.
        if ((thisAttr = this.getAddress(JNDIRef, "catalogOptions")) != null)
            myDS.catalogOptions = new Integer((String) thisAttr.getContent());
        else if ((thisAttr = this.getAddress(JNDIRef, "catalogIncludesSynonyms")) != null) {
            // Maps the boolean-like text to a catalogOptions value. "FALSE" in any case gives 0
            // and every other string gives 2, so "False" becomes 0 and "true" or "maybe" become 2.
            String compareFalse = "FALSE";
            // A null content here throws NullPointerException in compareToIgnoreCase, which is
            // caught and leaves catalogOptions unchanged.
            String cIS = (String) thisAttr.getContent();
            int notFalse = 2;
            if (cIS.compareToIgnoreCase(compareFalse) == 0)
                notFalse = 0;
            myDS.catalogOptions = notFalse;
        }
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "cryptoProtocolVersion");
        myDS.cryptoProtocolVersion = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "servicePrincipalName");
        myDS.servicePrincipalName = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "loginConfigName");
        myDS.loginConfigName = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }

    try {
        thisAttr = this.getAddress(JNDIRef, "randomGenerator");
        myDS.randomGenerator = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }

    try {
        thisAttr = this.getAddress(JNDIRef, "secureRandomAlgorithm");
        myDS.secureRandomAlgorithm = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }

    try {
        thisAttr = this.getAddress(JNDIRef, "hostNameInCertificate");
        myDS.hostNameInCertificate = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }

    try {
        thisAttr = this.getAddress(JNDIRef, "isTLSTunnel");
        // Same Boolean rule as above: only "true", ignoring case, turns the flag on.
        myDS.isTLSTunnel = new Boolean((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }

    try {
        thisAttr = this.getAddress(JNDIRef, "keyPassword");
        myDS.keyPassword = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "keystore");
        myDS.keystore = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "keystorePassword");
        myDS.keystorePassword = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "truststore");
        myDS.truststore = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "truststorePassword");
        myDS.truststorePassword = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }

    try {
        thisAttr = this.getAddress(JNDIRef, "proxyHost");
        myDS.proxyHost = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "proxyPort");
        // The proxy port is parsed like the other Integer fields, so "8080" becomes 8080 and text
        // that is not a number aborts population.
        myDS.proxyPort = new Integer((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "proxyUser");
        myDS.proxyUser = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "proxyPassword");
        myDS.proxyPassword = (String) thisAttr.getContent();
    } catch (NullPointerException e) {
    }

    try {
        thisAttr = this.getAddress(JNDIRef, "useSystemProxyOptions");
        myDS.useSystemProxyOptions = new Boolean((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "validateIsClosed");
        myDS.validateIsClosed = new Boolean((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }
    try {
        thisAttr = this.getAddress(JNDIRef, "validateServerCertificate");
        myDS.validateServerCertificate = new Boolean((String) thisAttr.getContent());
    } catch (NullPointerException e) {
    }

    // The subclass hook runs last, so values it sets override anything copied above.
    implLoadProperties(JNDIRef, myDS);

}

/**
 * Extension point for driver-specific attributes. The base version adds nothing.
 */
protected void implLoadProperties(Reference JNDIRef, BaseDataSource myDS) {

}

/**
 * The result depends entirely on this object's toString. A subclass that overrides toString
 * changes which data source class name is expected.
 */
public String getDriverName() {
    String thisDSName = this.toString();
    return DriverFactory.extractSimpleName(thisDSName, "DataSourceFactory");
}

/**
 * Linear scan over every address of the reference. The first address whose type matches
 * case-insensitively wins, so later duplicates are ignored. The method returns null when nothing
 * matches, and each call rescans the whole reference.
 */
protected final RefAddr getAddress(Reference JNDIRef, String attrName) {
    RefAddr thisAttr = null;
    int numAttrs = JNDIRef.size();

    for (int index = 0; index < numAttrs; index++) {
        thisAttr = JNDIRef.get(index);
        if (thisAttr.getType().equalsIgnoreCase(attrName))
            return thisAttr;
    }
    return null;
}

}

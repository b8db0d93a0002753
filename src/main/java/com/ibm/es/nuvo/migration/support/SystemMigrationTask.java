/*
 * Abstract base for tasks that migrate a system configuration file; migrate takes the target
 * version id and that file's path, and AuthenticationFileName names one such file.
 */
package com.ibm.es.nuvo.migration.support;

public abstract class SystemMigrationTask extends MigrationTask
{
	private static final String copyright = 
	"IBM Confidential OCO Source Materials" + " \u00a9 Copyright IBM Corp. 2006, 2012. " +
	"  US Government Users Restricted Rights - Use, duplication or disclosure " +
	"restricted by GSA ADP Schedule Contract with IBM Corp."; 

	protected final static String AuthenticationFileName = "authentication.xml";

	public  abstract boolean migrate(String newVersionId, String systemConfigFile);
}

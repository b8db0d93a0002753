/*
 * Abstract base for tasks that migrate the global configuration file; migrate takes the target
 * version id and that file's path and returns success.
 */
package com.ibm.es.nuvo.migration.support;

public abstract class GlobalConfigMigrationTask extends MigrationTask
{
	private static final String copyright = 
	"IBM Confidential OCO Source Materials" + " \u00a9 Copyright IBM Corp. 2006, 2012. " +
	"  US Government Users Restricted Rights - Use, duplication or disclosure " +
	"restricted by GSA ADP Schedule Contract with IBM Corp."; 
	
	public abstract boolean migrate(String newVersionId, String globalConfigFile);

}

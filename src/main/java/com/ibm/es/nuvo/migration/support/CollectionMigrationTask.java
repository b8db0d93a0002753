/*
 * Abstract base for migration tasks that work on a single collection. Subclasses implement migrate
 * with the target version id, the collection name and the collection directory path, and may
 * signal failure by throwing ExtendedException as well as by returning false.
 */
package com.ibm.es.nuvo.migration.support;

import com.ibm.es.nuvo.common.ExtendedException;

public abstract class CollectionMigrationTask extends MigrationTask
{
	private static final String copyright = 
	"IBM Confidential OCO Source Materials" + " \u00a9 Copyright IBM Corp. 2006, 2012. " +
	"  US Government Users Restricted Rights - Use, duplication or disclosure " +
	"restricted by GSA ADP Schedule Contract with IBM Corp."; 
	
	/**
	 * These are bare file names. Subclasses join them to a collection path;
	 * SutterCollectionMigration uses CollectionFileName only to name the file in its error
	 * message.
	 */
	protected final static String CollectionFileName = "collection.xml";
	protected final static String CollectionCrawlspaceFileName = "collection_crawlspace.xml";
	protected final static String WebCrawlspaceFileName = "web_crawlspace.xml";
	protected final static String FileCrawlspaceFileName = "fs_crawlspace.xml";
	protected final static String ParserConfigFileName = "parser_config.xml";
	

	/**
	 * Method migrate.
	 * @param newVersionId
	 * @param collectionName
	 * @param collectionPath
	 * @return boolean
	 */
	public abstract boolean migrate(String newVersionId, String collectionName, String collectionPath) throws ExtendedException;
}

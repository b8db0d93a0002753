/*
 * Holds two optional strings, a new name and a directory pending deletion, and converts them to
 * and from a small XML document rooted at restart_data. Writing goes through XMLTagger and emits
 * only non-empty values. Reading registers element paths on a ParseTree, and the parser then calls
 * the matching setter on a fresh instance.
 */
package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseException;
import com.ibm.es.nuvo.util.parser.ParseTree;
import com.ibm.es.nuvo.util.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class  RestartData {

	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


	public static final String RestartDataElement = "restart_data";
	private static final String NewNameElement = "new_name";
	private static final String DirectoryPendingDeleteElement = "dir_pending_delete";


	private String newName = null;

	private String directoryPendingDelete = null;

	public String getNewName() {
		return newName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public String getDirectoryPendingDelete() {
		return directoryPendingDelete;
	}

	public void setDirectoryPendingDelete(String directoryPendingDelete) {
		this.directoryPendingDelete = directoryPendingDelete;
	}


	/**
	 * Prepends an XML declaration before the element, then encodes the whole text as UTF-8 and
	 * writes it in one call; the stream is not closed here.
	 */
	public void writeTo(OutputStream os) throws IOException {

		XMLTagger xmlTagger = new XMLTagger(true);

		xmlTagger.startPI("xml");
		xmlTagger.writeAttr("version", "1.0");
		xmlTagger.writeAttr("encoding", "UTF-8");
		xmlTagger.endPI();

		writeTo(xmlTagger);

		String xmlDoc = xmlTagger.getXML();

		os.write(xmlDoc.getBytes("UTF-8"));
	}

	/**
	 * A null or empty field produces no child element, so after a round trip an empty string comes
	 * back as null.
	 */
	public void writeTo(XMLTagger tagger) {

		tagger.startElement(RestartDataElement);

		if (newName != null && newName.length() > 0) {
			tagger.startElement(NewNameElement);
			tagger.writeText(newName);
			tagger.endElement(NewNameElement);
		}

		if (directoryPendingDelete != null && directoryPendingDelete.length() > 0) {
			tagger.startElement(DirectoryPendingDeleteElement);
			tagger.writeText(directoryPendingDelete);
			tagger.endElement(DirectoryPendingDeleteElement);
		}
		
		tagger.endElement(RestartDataElement);
		
	}

	public static RestartData loadFrom(InputStream is) throws ParseException {

		Parser parser = new Parser();
		ParseTree tree = new ParseTree();

		String key = "/";

		RestartData.prepareParseTree(key, tree);

		RestartData   restartData = new RestartData();

		parser.parse(is, tree, restartData);

		return restartData;
	}


	/**
	 * Appends a slash only when it is missing, so a parent of "/" gives "/restart_data/new_name"
	 * and a parent of "config" gives "config/restart_data/new_name".
	 */
	public static void prepareParseTree(String parentPath, ParseTree tree) {

		if (parentPath.endsWith("/") != true) {
			parentPath = parentPath + "/";
		}
		parentPath += RestartDataElement + "/";

		tree.addCallMethod(parentPath+NewNameElement, "setNewName");

		tree.addCallMethod(parentPath+DirectoryPendingDeleteElement, "setDirectoryPendingDelete");			

	}
	
}

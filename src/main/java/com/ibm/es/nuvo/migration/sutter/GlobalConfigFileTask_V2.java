/*
 * Migrates the global configuration XML in place. It reads the file into a DOM, overwrites three
 * existing tuning values, and appends any of thirteen settings that are missing under /config with
 * fixed defaults. It then writes the whole document back to the same path. Settings that are
 * already present keep their values, so a second run appends nothing, although the three
 * overwrites happen again. Any exception is logged as severe and reported only through a false
 * return.
 */
package com.ibm.es.nuvo.migration.sutter;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.migration.support.GlobalConfigMigrationTask;
import com.ibm.es.nuvo.util.ReliableFileInputStream;
import com.ibm.es.nuvo.util.ReliableFileOutputStream;
import com.ibm.es.nuvo.util.XMLDOMUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GlobalConfigFileTask_V2 extends GlobalConfigMigrationTask
{
	private static final String copyright = 
	"IBM Confidential OCO Source Materials" + " \u00a9 Copyright IBM Corp. 2006, 2012. " +
	"  US Government Users Restricted Rights - Use, duplication or disclosure " +
	"restricted by GSA ADP Schedule Contract with IBM Corp."; 

	
	
	private static String s_className					= GlobalConfigFileTask_V2.class.getName();

	public GlobalConfigFileTask_V2()
	{
	}

	/**
	 * Method migrate.
	 * @param newVersionId
	 * @param globalConfigFile
	 * @return boolean
	 */
	@Override
	public boolean migrate(String newVersionId, String globalConfigFile) 
	{					
		// Stays false unless every step through the final write succeeds, so any exception leaves
		// it false.
		boolean success = false;
		
		try {
			// Parse the global configuration file
			InputStream is = new ReliableFileInputStream(globalConfigFile);
			// The file is parsed without validation, and the whole document is held in memory as a
			// DOM until it is written back.
			Document xmlDoc = XMLDOMUtils.readAsNonValidatingDOM(is);
			// Closed before the same path is opened again for writing below.
			is.close();
			
			// Update the values	
			Element documentQueueSizeElement = XMLDOMUtils.getElement("/config/documentQueueSize", xmlDoc);			//$NON-NLS-N$
			// A missing element is skipped, so these three values are only replaced and never
			// created, unlike the settings appended further down.
			if (null != documentQueueSizeElement) {
				// Replaces any existing text, so a value tuned by hand is reset on every run.
				documentQueueSizeElement.setTextContent("0");													//$NON-NLS$
			}
			
			Element numberOfIndexersElement = XMLDOMUtils.getElement("/config/numberOfIndexers", xmlDoc);			//$NON-NLS-N$
			if (null != numberOfIndexersElement) {
				numberOfIndexersElement.setTextContent("4");													//$NON-NLS$
			}
			
			Element numberOfTokenizersElement = XMLDOMUtils.getElement("/config/numberOfTokenizers", xmlDoc);		//$NON-NLS-N$
			if (null != numberOfTokenizersElement) {
				numberOfTokenizersElement.setTextContent("8");													//$NON-NLS$
			}
			
			// Add missing settings with their default values
			Vector<Element> configNodes = XMLDOMUtils.getAllNodes(xmlDoc, "/config");
			// New settings go under this first /config element. If the lookup finds nothing, this
			// call fails, and the catch returns false before the file is rewritten.
			Element configNode = configNodes.firstElement();
			
			Vector<Element> useMultipleThreadPerCollectionNodes = XMLDOMUtils.getAllNodes(xmlDoc, "/config/useMultipleThreadPerCollection");
			// Each setting below is created only when it is absent, so values already in the file
			// are kept. For example, a file with documentBatchSize 30 keeps 30, while a missing
			// startupHeapSize gets 1500M.
			if (useMultipleThreadPerCollectionNodes.size() == 0) {
				
					Element useMultipleThreadPerCollectionNode = xmlDoc.createElement("useMultipleThreadPerCollection");
					useMultipleThreadPerCollectionNode.setTextContent("true");
					// appendChild places each new element after the existing children of config,
					// in the order of these blocks.
					configNode.appendChild(useMultipleThreadPerCollectionNode);
				
			}
			
			Vector<Element> documentBatchSizeNodes = XMLDOMUtils.getAllNodes(xmlDoc, "/config/documentBatchSize");
			if (documentBatchSizeNodes.size() == 0) {
					Element documentBatchSizeNode = xmlDoc.createElement("documentBatchSize");
					documentBatchSizeNode.setTextContent("15");
					configNode.appendChild(documentBatchSizeNode);
				
			}
			
			Vector<Element> startupHeapSizeNodes = XMLDOMUtils.getAllNodes(xmlDoc, "/config/startupHeapSize");
			if (startupHeapSizeNodes.size() == 0) {
				Element startupHeapSizeNode = xmlDoc.createElement("startupHeapSize");
				// Stored as text exactly as written, suffix included; nothing here checks or
				// converts the value.
				startupHeapSizeNode.setTextContent("1500M");
				configNode.appendChild(startupHeapSizeNode);
				
			}
			
			Vector<Element> inputQueueMemorySize = XMLDOMUtils.getAllNodes(xmlDoc, "/config/inputQueueMemorySize");
			if (inputQueueMemorySize.size() == 0) {
				Element inputQueueMemorySizeNode = xmlDoc.createElement("inputQueueMemorySize");
				inputQueueMemorySizeNode.setTextContent("15M");
				configNode.appendChild(inputQueueMemorySizeNode);
				
			}
			
			Vector<Element> documentTimeout = XMLDOMUtils.getAllNodes(xmlDoc, "/config/documentTimeout");
			if (documentTimeout.size() == 0) {
				Element documentTimeoutNode = xmlDoc.createElement("documentTimeout");
				documentTimeoutNode.setTextContent("600");
				configNode.appendChild(documentTimeoutNode);
				
			}
			
			// This looks up documentRetryNumber, so it adds an element only when that setting is
			// absent.
			Vector<Element> documentRetryNumber = XMLDOMUtils.getAllNodes(xmlDoc, "/config/documentRetryNumber");
			if (documentRetryNumber.size() == 0) {
				Element documentTimeoutNode = xmlDoc.createElement("documentRetryNumber");
				documentTimeoutNode.setTextContent("1");
				configNode.appendChild(documentTimeoutNode);
				
			}
	
			// Checks numberOfPreprocessingThreads, so this block appends it only when that setting
			// is absent.
			Vector<Element> numberOfPreprocessingThreads = XMLDOMUtils.getAllNodes(xmlDoc, "/config/numberOfPreprocessingThreads");
			if (numberOfPreprocessingThreads.size() == 0) {
				Element documentTimeoutNode = xmlDoc.createElement("numberOfPreprocessingThreads");
				documentTimeoutNode.setTextContent("2");
				configNode.appendChild(documentTimeoutNode);
				
			}
			
			Vector<Element> numberOfIndexerThreads = XMLDOMUtils.getAllNodes(xmlDoc, "/config/numberOfIndexerThreads");
			if (numberOfIndexerThreads.size() == 0) {
				Element numberOfIndexerThreadsNode = xmlDoc.createElement("numberOfIndexerThreads");
				numberOfIndexerThreadsNode.setTextContent("2");
				configNode.appendChild(numberOfIndexerThreadsNode);
				
			}
			
			Vector<Element> numberOfSearchables = XMLDOMUtils.getAllNodes(xmlDoc, "/config/numberOfSearchables");
			if (numberOfSearchables.size() == 0) {
				Element numberOfSearchablesNode = xmlDoc.createElement("numberOfSearchables");
				numberOfSearchablesNode.setTextContent("4");
				configNode.appendChild(numberOfSearchablesNode);
				
			}					
			
			
			// The default is the upper-case text FALSE, written exactly as shown.
			Vector<Element> IPv6 = XMLDOMUtils.getAllNodes(xmlDoc, "/config/IPv6");
			if (IPv6.size() == 0) {
				Element IPv6Node = xmlDoc.createElement("IPv6");
				IPv6Node.setTextContent("FALSE");
				configNode.appendChild(IPv6Node);
				
			}
				
			Vector<Element> serverMode = XMLDOMUtils.getAllNodes(xmlDoc, "/config/serverMode");
			if (serverMode.size() == 0) {
				Element serverModeNode = xmlDoc.createElement("serverMode");
				serverModeNode.setTextContent("indexing");
				configNode.appendChild(serverModeNode);
				
			}
			
			// The port is written as the text 8191, and the value is not checked.
			Vector<Element> indexingServerPort = XMLDOMUtils.getAllNodes(xmlDoc, "/config/indexingServerPort");
			if (indexingServerPort.size() == 0) {
				Element indexingServerPortNode = xmlDoc.createElement("indexingServerPort");
				indexingServerPortNode.setTextContent("8191");
				configNode.appendChild(indexingServerPortNode);
				
			}
			
			Vector<Element> preprocessingServerBatchSize = XMLDOMUtils.getAllNodes(xmlDoc, "/config/preprocessingServerBatchSize");
			if (preprocessingServerBatchSize.size() == 0) {
				Element preprocessingServerBatchSizeNode = xmlDoc.createElement("preprocessingServerBatchSize");
				preprocessingServerBatchSizeNode.setTextContent("15");
				configNode.appendChild(preprocessingServerBatchSizeNode);
				
			}
			
			// Write the document back
			OutputStream os = new ReliableFileOutputStream(globalConfigFile);	
			// Writes the full updated document over the file that was read at the start.
			XMLDOMUtils.writeDOM(xmlDoc, os);
			os.close();
			// Set only after the stream is closed, so a failure while closing still yields false.
			success = true;
			getLogger().log(Level.INFO, "migrate");
		} 
		catch (Exception e) {
			// Any exception lands here, whether from parsing, a missing /config element or
			// writing. It is logged as severe with the file path and is not rethrown.
			Message msg = new Message("M0010E.ERROR_MIGRATING_FILE", globalConfigFile);									//$NON-NLS$
			ExtendedException ee = new ExtendedException(msg, e);
			getLogger().log(Level.SEVERE, ee.getFormattedText());
		}
				
		// false means the step failed; the file is unchanged if the error came before the write
		// began.
		return success;
		
	}

}

package com.ibm.ecmts.constructor;

import com.ibm.ecmts.constructor.exceptions.ConstructorConfigurationException;
import com.ibm.ecmts.constructor.exceptions.ConstructorException;
import com.ibm.ecmts.constructor.exceptions.ConstructorInitException;
import com.ibm.ecmts.constructor.exceptions.FilterServiceException;
import com.ibm.ecmts.constructor.exceptions.PopulateDocumentsException;
import com.ibm.ecmts.constructor.service.IFilterService;

import java.util.LinkedList;
import java.util.Map;

/***
 * <p>
 * In this interface the developer will define the Constructor initialization and termination methods as well as the configuration method.
 * And also the Constructor.
 * </p>
 * <p>
 * Each IConstructor that implements IConstructor will have a set of instances per Collection that can run and populate content to that instance documents.
 * </p>
 * <p>
 * Pay attention: any static data that can have some side-effect (ex. semaphore, file access, etc...) can have unexpected behaviors in real production code.
 * </p>
 *
 * To register a new Constructor add the Constructor details to the Constructors' configuration file.<br>
 * Example:<br>
 * &nbsp;<ctor name="MyFirstCtor" className="my.fisrtctor.ctor.MyFisrtCtor" libraries="${TMS.ROOT}/Constructors/MyFirst">
        <p>
        <configApplication name="MyCustomConfig1" value=""/>
        </p>
        <p>
        <configApplication name="MyCustomConfig2" value=""/>
        </p>
    </ctor>
 *
 */
public interface IConstructor {
	/**
	 * Initializing the Constructor.
	 * @param ctorName		name of the Constructor as defined in the Constructor configuration file; see class's JavaDoc for more details
	 * @param customConfig	Constructor custom string configuration.
	 *
	 * @throws ConstructorInitException			Will be Thrown if some error occurred during Constructor initialization
	 * The Constructors' repository calls {@link IConstructor#initialize(String, Map)} first and falls back to this method
	 * only when {@link IConstructor#initialize(String, Map)} is not implemented.
	 */
	void initialize(String ctorName, String customConfig) throws ConstructorInitException;

	/**
	 *
	 * @param ctorName
	 * @param customConfigs
	 * @throws ConstructorInitException
	 */
	void initialize(String ctorName, Map<String, String> customConfigs) throws ConstructorInitException;

	/**
	 * Method to set Constructor/Collection configuration.
	 * @param collId Collection Id
	 * @param config raw data of the Constructor configuration
	 * @throws ConstructorConfigurationException	will be thrown if some error occurred during configuration process 
	 */
	public void setConfiguration(String collId, byte[] config) throws ConstructorConfigurationException;

	/**
	 * code sample: <br>
	 *  IConstructorMetadataService metadataService = IConstructorService.getService(IConstructorMetadataService.class);<br>
	 *  constructedDocs = filterService.filter(content);<br>
	 *  for (IConstructedDocument currentDocument: constructedDocs) {<br>
	 *  String metadata = null, contentType = null;<br>
	 *  metadataService.storeMetadata(metadata,contentType,currentDocument.getDocId(), currentDocument.getCollectionId(), <br>
	 *             Constructor_ProcessingStatuses.CLASSIFIED, <br>
	 *             Constructor_OperationTypes.IX_CLASSIFY, <br>
	 *             IConstructorMetadataService.CREATE);<br>
	 *  filterService.commitFilter(<br>
	 *  IFilterService.FILTER_STATUS_COMITTED,<br>
	 *  currentDocument.getDocId(), currentDocument.getCollectionId());<br>
	 * @param constructedDocuments	Array of tracked objects of currently processed documents
	 * @param filterService			provides the service that extract the content and metadata out of the raw data of the documents.
	 * See IFilterService for more details
	 * @throws PopulateDocumentsException
	 * @throws FilterServiceException
	 *
	 */
	public void populateDocuments(LinkedList<IConstructedDocument> constructedDocuments, IFilterService filterService) throws PopulateDocumentsException, FilterServiceException;

	/**
	 * This method gives a signal to the Constructor to stop due to server shut down.
	 * the developer should ensure that all resources are freed.
	 */
	public void notifyShutdown();

	/**
	 * A signal for uninitializing the Constructor. The developer should ensure
	 * that all resources are freed.
	 *
	 * @throws ConstructorException
	 *             re thrown from inheriting methods if
	 *             needed.
	 */
	public void uninitialize() throws ConstructorException;

}

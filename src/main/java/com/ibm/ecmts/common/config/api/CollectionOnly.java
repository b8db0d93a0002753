package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Settings and facts that apply to a single collection, as opposed to the system-wide properties.
 */
public interface CollectionOnly {
	/**
	 * <p>Sets the collection local update counter.</p>
	 * @param updateCount
	 */
	public void setUpdateCount(Integer updateCount);
	/**
	 * <p>Sets the physical base path of the collection.</p>
	 * @param physicalPath
	 */
	public void setPhysicalPath(String physicalPath);
	/**
	 * <p>Sets the description of the collection.</p>
	 * @param description
	 */
	public void setDescription(String description);
	/**
	 * <p>Sets whether n-gram analysis is forced for CJK languages.</p>
	 * @param forceNgramForCJK
	 */
	public void setForceNgramForCJK(Boolean forceNgramForCJK) throws RestartRequiredException,ConcurrentModificationException;
	/**
	 * <p>Sets the default constructor name.<p>
	 * @param defaultConstructorName
	 */
	public void setDefaultConstructorName(String defaultConstructorName) throws RestartRequiredException,ConcurrentModificationException;
	/**
	 * <p>Sets the maximum number of buffered documents.<p>
	 * @param maxBufferedDocs
	 */
	public void setMaxBufferedDocs(Integer maxBufferedDocs) throws RestartRequiredException,ConcurrentModificationException;
	/**
	 * <p>Set the maximum number of merge documents.</p>
	 * @param maxMergeDocs
	 */
	public void setMaxMergeDocs(Integer maxMergeDocs) throws  RestartRequiredException,ConcurrentModificationException;
	/**
	  * <p>Sets the version from which the collection is upgraded</p>
	  * 
	  * @param serverUpdateVersion
	  */
	public void setServerUpdateVersion(String serverUpdateVersion);
	/**
	  * <p>Sets the date of the last index update.</p>
	  *
	  * @param updateDate epoch time when the index update was made
	  */
	public void setUpdateDate(Long updateDate);
	
	/**
	 * The buffered-documents limit last set through setMaxBufferedDocs.
	 */
	public Integer getMaxBufferedDocs();
	
	/**
	 * The merge-documents limit last set through setMaxMergeDocs.
	 */
	public Integer getMaxMergeDocs();
	
	public String[] getSubCollectionDirectories();
	
	public String getCollectionState() ;
	/**
	 * <p>Gets the collection local update counter</p>
	 * @return update counter
	 */
	public Integer getUpdateCount();
	
	/**
	 * The version string recorded for the server that created the collection, the counterpart to
	 * setServerUpdateVersion.
	 */
	public String getServerCreationVersion();
	/**
	 * <p>Gets the creation time</p>
	 * 
	 * @return creation time (epoch)
	 */
	public Long getCreationDate();
	/**
	 * <p>Gets the absolute path on disk for the Collection.
	 * @return The <code>String</code> physical path.</p>
	 */
	public String getPhysicalPath();
	/**
	 * <p>Custom description about the collection.
	 * @return The <code>String</code> description</p>
	 */
	public String getDescription();
	/**
	 * <p>Specifies the supported language for the collection
	 * @return The <code>String</code> of the language abbreviation.</p>
	 */
	public String getLanguage();
	/**
	 * <p>Gets the absolute path on disk where the collection's index is.</p>
	 */
	public String getDataPath();
	/**
	 * <p>Gets the absolute path on disk where the collection's text data is.</p>
	 */
	public String getTextDataPath();
	/**
	 * <p>Gets the absolute path on disk where the collection's synonym data is.</p>
	 */
	public String getSynonymDataPath();
	/**
	 * <p>Specifies the unique name, also called identifier of the collection.</p>
	 * @return The <code>String</code> identifier</p>
	 */
	public String getId();
	/**
	 * <p>Gets the configuration path.</p>
	 */
	public String getConfigurationPath();
	
	/**
	 * An identifier distinct from getId; callers should not assume the two return the same string.
	 */
	public String getNameId();
	
	/**
	 * Gets the backup generation of this collection.
	 */
	public long getBackupGeneration();
	
	/**
	 * Returns the metadata File that defines this collection's backup metadata
	 *
	 * @return File
	 */
	public File getBackupMetadataFile();

	/**
	 * The argument is a language short name, matching the abbreviation form returned by
	 * getLanguage.
	 */
	public boolean languageExists(String shortName);
	/**
	 * Adds a language that already exists in the collection to the collection
	 * @param lang
	 */
	public void addExistingLanguage(String lang);
	/**
	 * Gets a list of all the languages that already exist in the Collection
	 * @return a list of all the languages that already exist in the Collection
	 */
	public List<String> getExistingLanguages();
	/**
	 * <p>Whether query language expansion is enabled.</p>
	 */
	public Boolean getEnableQueryLanguageExpansion();
	/**
	 * Increments the BackupGeneration
	 */
	public void incrementBackupGeneration();
	
	/**
	 * <p>Increment the update counter</p>
	 * @throws IOException 
	 */
	public void incrementUpdateCount() throws IOException;
	
	/**
	 * <p>Serialize the existing configuration to the local file system</p>
	 * @throws IOException
	 * @throws ConcurrentModificationException
	 */
	public void serialize() throws ConcurrentModificationException, IOException;
	
	/**
	 * A size expressed in megabytes, as the name's suffix indicates.
	 */
	public Integer getIndexUpdateBitSizeMB();
}

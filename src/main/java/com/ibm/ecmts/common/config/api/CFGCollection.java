/*
 * Holds one collection's configuration, backed by a repository file whose parent directory
 * supplies the collection's name, id and default data location. Construction either stamps a fresh
 * collection with its creation date and server version, or rejects an existing one whose recorded
 * version the running server is not permitted to use. Most setters only assign fields of the
 * inherited config object; incrementUpdateCount serializes at once, and setParserConfig writes its
 * own file. The backup generation is cached in a field and mirrored in backupgen.dat in the config
 * directory. Languages are kept as one comma-separated string that the language methods parse and
 * normalize.
 */
package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.ecmts.common.config.meta.CollectionProperty;
import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.backup.BackupUtil;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.configuration.ConfigurationRuntimeException;
import com.ibm.es.nuvo.util.FileUtils;
import com.ibm.es.nuvo.util.VersionUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

/**
 * Collection configuration
 */
public class CFGCollection extends CFGRepository implements AllCollectionProperties, CollectionProperties, CollectionOnly, Repository, Serializable {
	/**
	 * Shared by every instance; used for version warnings and for parser-config, version-stamp and
	 * merge-update failures.
	 */
	private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(CFGCollection.class.getName());
	
	/**
	 * Default file name of a collection's configuration repository.
	 */
	public static final String REPOSITORY_NAME = "collectionConfiguration.xml";

	/**
	 * Default data directory, used by getDataPath when no physical path is set; text and synonym
	 * sit below it.
	 */
	private static final String DATA_DIR_NAME = "data";
	private static final String TEXT_DIR_NAME = "text";
	private static final String SYNONYM_DIR_NAME = "synonym";

	/** Name of the file contains the back up generation */
	public static final String BackupGenFileName = "backupgen.dat";

	/**
	 * Name of the backup metadata file that getBackupMetadataFile resolves inside the config
	 * directory.
	 */
	private static final String BackupFileName = "backup.dat";

	public enum State {
		Normal,
		Restoring
	}

	/**
	 * Cached backup generation; -1 means not yet read or the last save failed, and
	 * getBackupGeneration turns any negative value into 0.
	 */
	private long backupGeneration = -1;

	/**
	 * Name of the directory holding the repository file, set only by the three-argument
	 * constructor.
	 */
	private String nameId;

	// Path where the configuration is present.
	private String configPath;

	/**
	 * Constructor
	 * @param repositoryFullPath
	 */
	public CFGCollection(File repositoryFullPath) {
		super();
		// Only the path is stored here, so nameId and configPath stay null and path-based methods
		// such as getDataPath build on a null configPath.
		this.repositoryPath = repositoryFullPath;
	}

	/**
	 * Constructor
	 * @param repositoryFullPath config file full path and name
	 * @param defaultRepositoryFullPath default config file full path and name
	 * @param legacyconfig 
	 */
	public CFGCollection(File repositoryFullPath, File defaultRepositoryFullPath, Repository legacyconfig) {
		super(repositoryFullPath, defaultRepositoryFullPath, legacyconfig);

		// we need to set the repository path to the given config path if it is not null
		if (repositoryFullPath != null) {
			this.repositoryPath = repositoryFullPath;

			// For a repository at /coll/c1/collectionConfiguration.xml this gives nameId "c1" and
			// configPath "/coll/c1".
			this.nameId = repositoryFullPath.getParentFile().getName();

			// we need to set the config path
			this.configPath = repositoryFullPath.getParentFile().getPath();
			// Only a brand-new, unloaded collection with no default or legacy source gets stamped;
			// language configs are excluded so they never get creation metadata of their own.
			if (defaultRepositoryFullPath == null && legacyconfig == null && !(this instanceof CFGLanguage) && !this.isLoaded()) {
				this.config.index.creationDate = Calendar.getInstance().getTimeInMillis();
				try {
					// A failure here is only logged, leaving serverCreationVersion unset, so the
					// version check in later loads is skipped for this collection.
					this.config.index.serverCreationVersion = VersionUtils.getServerVersion();
				} catch(Exception e) {
					s_logger.log(Level.SEVERE, "Failed to create collection configuration: " + ExtendedException.getFormattedText(e));
				}
				this.config.index.updateCount = 0;
				this.config.index.physicalPath = "";
			} else if(this.config.index.serverCreationVersion != null) {
				// An existing collection whose recorded version is not permitted on this server is
				// rejected, with the collection directory's absolute path as the exception
				// message.
				if(isCollectionNewerVersion())
					throw new ConfigurationRuntimeException(repositoryFullPath.getParentFile().getAbsolutePath());
			}
		}
	}

	/**
	 * Returns true only when both versions are real build numbers and VersionUtils rejects the
	 * pair; the build placeholder on either side, or a failure to read the server version, counts
	 * as compatible.
	 */
	private boolean isCollectionNewerVersion() {
		boolean bret = false;
		if(this.config.index.serverCreationVersion.contains("@build.version@"))
			return false;

		String currentServerVersionStr = null;
		try {
			currentServerVersionStr = VersionUtils.getServerVersion();
		} catch(Exception e) {
		}
		if(currentServerVersionStr != null && !currentServerVersionStr.contains("@build.version@")) {
			VersionUtils.Version CollectionVersion = null;
			// The last updating server version takes precedence over the creating one, so a
			// collection upgraded by a newer server is judged by that newer version.
			boolean isServerUpdateVersionExists = (this.config.index.serverUpdateVersion != null) ? true : false;
			if (isServerUpdateVersionExists) {
				CollectionVersion = new VersionUtils.Version(this.config.index.serverUpdateVersion);
			} else {
				CollectionVersion = new VersionUtils.Version(this.config.index.serverCreationVersion);
			}
			VersionUtils.Version currentServerVersion = new VersionUtils.Version(currentServerVersionStr);
			if(!VersionUtils.Version.isUsePermitted(CollectionVersion, currentServerVersion)) {
					s_logger.log(Level.WARNING,"Current server version (" + currentServerVersion.toString() +
									") is older than the one used to create or modify the collection (" +
									CollectionVersion.toString() + ")");
				bret = true;
			}
		}	
		return bret;
	}

	@Override
	public void setProperty(CollectionProperty propertyName, Object value) throws ValidationException, RestartRequiredException {
		super.setProperty(propertyName, value);
	}
	@Override
	public PropertyMetadata getMetadata(CollectionProperty propertyName, boolean cascade) throws ValidationException {
		return super.getMetadata(propertyName, cascade);
	}
	@Override
	public Object getValue(CollectionProperty propertyName, boolean cascade) throws ValidationException {
		return super.getValue(propertyName, cascade);
	}
	@Override
	public void clearProperty(CollectionProperty propertyName) throws RestartRequiredException, ValidationException
	{
		// Delegates to the superclass method named cleanProperty.
		super.cleanProperty(propertyName);
	}

	@Override
	public String getNameId(){
		return this.nameId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecmts.common.config.api.Repository#getId()
	 */
	@Override
	public String getId() {
		// Same value as getConfigurationPath: the config directory path.
		return configPath;
	}

	@Override
	public String getDataPath() {
		// A configured physical path overrides the default location.
		String dataPath = this.getPhysicalPath();

		// null and blank will return to the default
		if (dataPath == null || dataPath.equals("")) {
			// For example configPath "/coll/c1" with an empty physical path yields "/coll/c1/data"
			// on a system using "/" as separator.
			dataPath = this.configPath + File.separator + DATA_DIR_NAME;
		}

		return dataPath;
	}

	@Override
	public String getTextDataPath() {
		// Derived from getDataPath, so it follows a relocated physical path; with the example
		// above this is "/coll/c1/data/text".
		return this.getDataPath() + File.separator + TEXT_DIR_NAME;
	}

	@Override
	public String getSynonymDataPath() {
		return this.getDataPath() + File.separator + SYNONYM_DIR_NAME;
	}

	@Override
	public String[] getSubCollectionDirectories() {
		// Names relative to the data path, matching the text and synonym paths above.
		return new String[] {TEXT_DIR_NAME, SYNONYM_DIR_NAME};
	}

	@Override
	public void setParserConfig(String parserConfig) {
		// create the parser_config.xml next to the repository file
		try {
			// Null is written as an empty file rather than skipped, so the old parser_config.xml
			// is always replaced.
			if (parserConfig == null) {
				parserConfig = "";
			}
			File pc = new File(this.repositoryPath.getParent(), "parser_config.xml");
			// The existing file is deleted before writing; write errors are logged, not thrown, so
			// callers cannot tell whether the new content landed.
			if(pc.exists())
				pc.delete();
			FileUtils.stringToFile(parserConfig, pc, "UTF-8");
		} catch(IOException e) {
			s_logger.severe("Failed to create parser_config.xml at " + this.repositoryPath + ": " + ExtendedException.getFormattedText(e));
		}
	}

	/**
	 * This setter and most below only assign the in-memory field: no validation runs and nothing
	 * is written, despite the declared exceptions.
	 */
	@Override
	public void setUseSynonyms(Boolean useSynonyms) throws RestartRequiredException, ConcurrentModificationException {
		this.config.index.useSynonyms = useSynonyms;
	}

	@Override
	public void setUseQueryCache(Boolean useQueryCache) throws RestartRequiredException, ConcurrentModificationException {
		this.config.index.useQueryCache = useQueryCache;
	}

	@Override
	public void setEnableConcurrentSearchOptimization(Boolean ConcurrentSearchMode) throws RestartRequiredException, ConcurrentModificationException {
		this.config.index.enableConcurrentSearchOptimization = ConcurrentSearchMode;
	}

	@Override
	public void setMaxConcurrentSearchThreadsPerQuery(Integer factor) throws RestartRequiredException, ConcurrentModificationException, ValidationException {
		this.config.index.maxConcurrentSearchThreadsPerQuery = factor;
	}

	@Override
	public void setDescription(String description) {
		this.config.index.description = description;
	}

	@Override
	public void setEnableHebrewMorphologicalDictionary(Boolean enableHebrewMorphologicalDictionary) {
		this.config.index.enableHebrewMorphologicalDictionary = enableHebrewMorphologicalDictionary;
	}

	@Override
	public void setEnablePunctuationSearch(Boolean enablePunctuationSearch) {
		this.config.index.enablePunctuationSearch = enablePunctuationSearch;
	}

	@Override
	public void setDefaultConstructorName(String defaultConstructorName) {
		this.config.index.defaultConstructorName = defaultConstructorName;
	}

	@Override
	public void setForceNgramForCJK(Boolean forceNgramForCJK) {
		this.config.index.forceNgramForCJK = forceNgramForCJK;
	}

	@Override
	public void setIndexAllLemmas(Boolean indexAllLemmas) {
		this.config.index.indexAllLemmas = indexAllLemmas;
	}

	@Override
	public void setBufferSize(Integer bufferSize) {
		this.config.index.bufferSize = bufferSize;
	}

	@Override
	public void setMergeFactor(Integer mergeFactor) {
		this.config.index.mergeFactor = mergeFactor;
	}

	@Override
	public void setMaxMergeMB(Integer maxMergeMB) {
		this.config.index.maxMergeMB = maxMergeMB;
	}

	@Override
	public void setCriticalIndexingMaxMergeMB(Integer criticalIndexingMaxMergeMB) {
		this.config.index.criticalIndexingMaxMergeMB = criticalIndexingMaxMergeMB;
	}

	@Override
	public void setCriticalIndexing(Boolean criticalIndexing) {
		this.config.index.criticalIndexing = criticalIndexing;

		// Only a server-mode collection pushes the new setting to the live indexer; system
		// configuration and other runtime modes just keep the value.
		if ( CFG.runtimeMode == CFG.RuntimeMode.SERVER && !(this instanceof CFGSystem) ) {
			try {
				GlobalSystem.getSingleInstance().getIndexManager().getDocumentIndexer().updateMaxMergeMB(this.configPath);
			} catch (Exception e){
				// Failures are logged so the new flag stays set even if the indexer did not pick
				// it up.
				s_logger.log(Level.SEVERE, "Failed to call maybeMerge on collection: " + this.configPath + ": " + ExtendedException.getFormattedText(e));
			}
		}

	}

	@Override
	public void setMinDeletePercentageForMergeDeletes(Integer minDeletePercentageForMergeDeletes) {
		this.config.index.minDeletePercentageForMergeDeletes = minDeletePercentageForMergeDeletes;
	}

	@Override
	public void setUseCompoundFile(Boolean useCompoundFile) {
		this.config.index.useCompoundFile = useCompoundFile;
	}

	@Override
	public void setMaxMergeDocs(Integer maxMergeDocs) {
		this.config.index.maxMergeDocs = maxMergeDocs;
	}

	@Override
	public void setMaxMergeThreadCount(Integer maxMergeThreadCount) {
		this.config.index.maxMergeThreadCount = maxMergeThreadCount;
	}

	@Override
	public void setMaxMergeCount(Integer maxMergeCount) {
		this.config.index.maxMergeCount = maxMergeCount;
	}

	@Override
	public void setSweetSpotMinValue(Float sweetSpotMinValue) {
		this.config.index.sweetSpotMinValue = sweetSpotMinValue;
	}

	@Override
	public void setSweetSpotLength(Integer sweetSpotLength) {
		this.config.index.sweetSpotLength = sweetSpotLength;
	}

	@Override
	public void setMinMergeMB(Float minMergeMB) {
		this.config.index.minMergeMB = minMergeMB;
	}

	@Override
	public void setMaxBufferedDocs(Integer maxBufferedDocs) {
		this.config.index.maxBufferedDocs = maxBufferedDocs;
	}

	@Override
	public void setSweetSpotMaxValue(Float sweetSpotMaxValue) {
		this.config.index.sweetSpotMaxValue = sweetSpotMaxValue;
	}

	@Override
	public void setQueryTimeout(Integer queryTimeout) {
		// Unlike the index settings, this one lives in the query section of the config.
		this.config.query.queryTimeout = queryTimeout;
	}

	@Override
	public void setUpdateCount(Integer updateCount) {
		this.config.index.updateCount = updateCount;
	}

	@Override
	public void incrementUpdateCount() throws IOException {
		// if there is no update count defined we need to set one
		if (this.config.index.updateCount == null) {
			// Starting at -1 makes the first increment produce 0, the same value a freshly created
			// collection is stamped with.
			this.config.index.updateCount = new Integer(-1);
		}

		// increment the counter
		this.config.index.updateCount++;

		// serialize the increment
		try {
			// IOException from serialize reaches the caller, but a ConcurrentModificationException
			// is swallowed, leaving the in-memory count incremented.
			this.serialize();
		} catch (ConcurrentModificationException e) {
		}
	}

	@Override
	public void setPhysicalPath(String path) {
		this.config.index.physicalPath = path;
	}

	public void setCollectionState(String state) {
		this.config.index.state = state;
	}

	/**
	 * Reads the current value first, which may create the file with 0; for example a file holding
	 * 4 leads to 5 being written.
	 */
	@Override
	public void incrementBackupGeneration() {
		// Save incremented generation
		backupGeneration = getBackupGeneration() + 1;
		saveBackupGeneration();
	}

	/**
	 * Writes the cached value as an 8-byte long, replacing backupgen.dat in the config directory.
	 */
	private void saveBackupGeneration() {
		DataOutputStream dos = null;
		FileOutputStream fos = null;
		// Any failure, including while closing either stream, marks the save as failed.
		boolean saved = true;
		final long valueToSave = backupGeneration;
		try {
			File backupGenFile = new File(this.configPath, BackupGenFileName);
			fos = new FileOutputStream(backupGenFile);
			dos = new DataOutputStream(fos);
			dos.writeLong(valueToSave);
		} catch (Throwable e) {
			saved = false;
		}
		finally {
			try {
				if (dos != null)
					dos.close();
			} catch (Throwable t) {
				saved = false;
			}
			try {
				if (fos != null)
					fos.close();
			} catch (Throwable t) {
				saved = false;
			}
		}
		// After a failed save the field drops to -1, so the next getBackupGeneration rereads the
		// file instead of trusting the cache.
		backupGeneration = saved ? valueToSave : -1;
	}

	@Override
	public long getBackupGeneration() {
		// The file takes precedence over the cached field whenever it can be read.
		File backupGenFile = new File(this.configPath, BackupGenFileName);
		if (backupGenFile.canRead()) {
			DataInputStream dis = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(backupGenFile);
				dis = new DataInputStream(fis);
				// A read error is ignored, so the previously cached value stays in place.
				backupGeneration = dis.readLong();
			} catch (Throwable e) {
			}
			finally {
				BackupUtil.assuredClose(dis);
				BackupUtil.assuredClose(fis);
			}
		}
		// A missing file, or an earlier failed save, resets the generation to 0 and tries to
		// persist it; if that save fails too, -1 is returned and incrementBackupGeneration then
		// writes 0.
		if (backupGeneration < 0) {
			backupGeneration = 0;
			saveBackupGeneration();
		}
		return backupGeneration;
	}

	@Override
	public File getBackupMetadataFile() {
		// Only builds the path; the file is not created or checked here.
		return new File(this.configPath, BackupFileName);
	}

	@Override
	public void setMaxBinaryTextSize(Integer maxBinaryTextSize) throws RestartRequiredException, ConcurrentModificationException {
		this.config.index.maxBinaryTextSize = maxBinaryTextSize;
	}

	@Override
	public void setMaxXmlTextSize(Integer maxXmlTextSize) throws RestartRequiredException, ConcurrentModificationException {
		this.config.index.maxXmlTextSize = maxXmlTextSize;
	}

	@Override
	public void setMaxTextSize(Integer maxTextSize) throws RestartRequiredException, ConcurrentModificationException {
		this.config.index.maxTextSize = maxTextSize;
	}

	@Override
	public void setEnableQueryLanguageExpansion(Boolean enableQueryLanguageExpansion) throws RestartRequiredException, ConcurrentModificationException, ValidationException {
		this.config.query.enableQueryLanguageExpansion = enableQueryLanguageExpansion;
	}

	@Override
	public String getLanguage() {

		// we will return the first language in the comma separated string
		String language = null;

		// An empty or null list yields null; otherwise the first comma-separated entry, so
		// "en,fr," gives "en".
		if (this.config.index.existingLanguages != null && !this.config.index.existingLanguages.equals("")) {
			String[] split = this.config.index.existingLanguages.split(",");
			language = split[0];

			return language;
		}

		// there are no existing languages, we must return a null
		return null;
	}

	@Override
	public void addExistingLanguage(String language) {

		if (this.config.index.existingLanguages == null) {
			this.config.index.existingLanguages = "";
		}

		// Keeps the list ending in a comma; "en" plus "fr" becomes "en,fr,", and a null list plus
		// "fr" becomes "fr,". Duplicates are not checked, so callers use languageExists first if
		// needed.
		if (this.config.index.existingLanguages.length() > 0 && !this.config.index.existingLanguages.endsWith(",")) {
			this.config.index.existingLanguages = this.config.index.existingLanguages + "," + language + ",";
		} else  {
			this.config.index.existingLanguages = this.config.index.existingLanguages + language + ",";
		}

	}

	@Override
	public boolean languageExists(String language) {

		// make sure the language list ends with a separator
		if (this.config.index.existingLanguages != null && this.config.index.existingLanguages.length() > 0 && !this.config.index.existingLanguages.endsWith(",")) {
			// Side effect: a list not ending in a comma is rewritten in place so the search below
			// can rely on the trailing separator.
			this.config.index.existingLanguages = this.config.index.existingLanguages + ",";
		}

		// look for the language followed by its separator
		return (this.config.index.existingLanguages != null) ? this.config.index.existingLanguages.contains(language + ",") : false;
	}

	@Override
	public List<String> getExistingLanguages() {

		List<String> result = null;
		// A null list gives an empty, modifiable ArrayList; a stored list gives a fixed-size view
		// that rejects add and remove.
		if (this.config.index.existingLanguages == null) {
			result = new ArrayList<String>();
		} else {
			// String.split drops trailing empty strings, so "en,fr," gives [en, fr], while an
			// empty string gives one empty entry.
			result = Arrays.asList(this.config.index.existingLanguages.split(","));
		}

		return result;
	}

	@Override
	public List<String> getLanguages() {
		// Alias kept for the interface; same list as getExistingLanguages.
		return this.getExistingLanguages();
	}

	@Override
	public String getServerUpdateVersion() {
		// This value, when present, is what the constructor's version check compares against the
		// running server.
		return this.config.index.serverUpdateVersion;
	}

	@Override
	public Long getUpdateDate() {
		return this.config.index.updateDate;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecmts.common.config.api.CollectionProperties#getConfigurationPath()
	 */
	@Override
	public String getConfigurationPath() {
		// Directory of the repository file; also the base for the default data path and the backup
		// files.
		return this.configPath;
	}

	@Override
	public void setEnableXMLDateSearch(Boolean enableXMLDateSearch) throws RestartRequiredException,
			ConcurrentModificationException, ValidationException {
		this.config.index.enableXMLDateSearch = enableXMLDateSearch;
	}

	@Override
	public void setIndexUpdateBitSizeMB(Integer indexUpdateBitSizeMB) throws RestartRequiredException,
			ConcurrentModificationException, ValidationException {
		this.config.index.indexUpdateBitSizeMB = indexUpdateBitSizeMB;
	}

	@Override
	public void setEnableXMLNameSpaceSearch(Boolean enableXMLNameSpaceSearch) throws RestartRequiredException,
			ConcurrentModificationException, ValidationException {
		this.config.index.enableXMLNameSpaceSearch = enableXMLNameSpaceSearch;
	}

	@Override
	public void setDirectoryTypeForSearch(String directoryTypeForSearch) throws ValidationException {
		// Stored as given; no check against known directory types happens here.
		this.config.index.directoryTypeForSearch = directoryTypeForSearch;
	}
}

/*
 * Implements the SystemProperties contract with no backing store. Only two values are kept: the
 * repository path given to the File constructor and the language passed to setLang, each read back
 * by its own getter. Every other query returns null, including the ones that return lists. Every
 * mutator, for system or collection properties alike, returns without doing anything and throws
 * none of the checked exceptions it declares. Callers get no validation, persistence or restart
 * signal, and must check each returned value for null before using it, for example before unboxing
 * an Integer into an int.
 */
package com.ibm.ecmts.client.infra;

import com.ibm.ecmts.common.config.api.SystemProperties;
import com.ibm.ecmts.common.config.meta.CollectionProperty;
import com.ibm.ecmts.common.config.meta.Property;
import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.meta.SearchCriteria;
import com.ibm.ecmts.common.config.meta.SystemProperty;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.ValidationException;

import java.io.File;
import java.util.List;

/**
 * The two fields are the only state, so instances are independent of each other, and a subclass
 * can reach repositoryPath directly because it is protected.
 */
public class SystemPropertiesStub implements SystemProperties {
    
    
    /**
     * The no-argument constructor leaves this null; it is assigned by the File constructor, or
     * directly by a subclass.
     */
    protected File repositoryPath; 
    /**
     * Only getLang reads this, so setting it changes the result of no other method here.
     */
    private String lang;

    /**
     * Leaves both fields null, so getRepositoryPath returns null unless a subclass assigns the
     * field.
     */
    public SystemPropertiesStub(){}
    
    /**
     * Stores the given reference without checking that the file exists or is a directory; passing
     * null gives the same state as the no-argument constructor.
     */
    public SystemPropertiesStub(File repositoryFullPath){
        this.repositoryPath = repositoryFullPath;
    }

    /**
     * Returns the stored reference itself, so callers get the same File object that was passed to
     * the constructor.
     */
    public File getRepositoryPath(){
        return this.repositoryPath;
    }
    
    /**
     * Accepts any value, including null or an empty string, without checking it against
     * getSupportedLanguages, which returns null anyway.
     */
    public void setLang(String language){
        this.lang = language;
    }
    
    public String getLang(){
        return lang;
    }
    
    /**
     * Ignores both the criteria and the cascading flag and returns null rather than an empty list,
     * so a caller that iterates over the result gets a NullPointerException.
     */
    @Override
    public List<PropertyMetadata> list(SearchCriteria criteria, boolean cascading) {
        return null;
    }

    /**
     * Returns null like list, so a for-each loop over the result throws NullPointerException.
     */
    @Override
    public List<Property> listProperties() {
        return null;
    }

    /**
     * Nothing is stored, so nothing is removed, and every getter returns the same result as before
     * the call.
     */
    @Override
    public void clearAll() {
        
    }

    /**
     * The compiler picks this overload when the argument's static type is SystemProperty; the
     * CollectionProperty overload further down also returns null.
     */
    @Override
    public PropertyMetadata getMetadata(SystemProperty property, boolean cascading) {
        return null;
    }

    /**
     * Returns null whatever the cascading flag, so callers cannot tell an unset property from a
     * set one.
     */
    @Override
    public Object getValue(SystemProperty property, boolean cascading) {
        return null;
    }

    /**
     * Discards the value and throws neither ValidationException nor RestartRequiredException, so a
     * following getValue for the same property still returns null.
     */
    @Override
    public void setProperty(SystemProperty property, Object value) throws ValidationException, RestartRequiredException {
        
    }

    /**
     * Does nothing, so it never signals that a restart is needed.
     */
    @Override
    public void clearProperty(SystemProperty property) throws RestartRequiredException {
        
    }

    /**
     * The result is a null Integer; an assignment such as int p = getPort() unboxes it and throws
     * NullPointerException.
     */
    @Override
    public Integer getPort() {
        return null;
    }

    @Override
    public Integer getMaxIdleTimeMs() {
        return null;
    }

    @Override
    public String getTempDirectory() {
        return null;
    }

    @Override
    public String getInstallPath() {
        return null;
    }

    /**
     * Declares ValidationException but returns null without reading or parsing any memory-size
     * text.
     */
    @Override
    public String getInputQueueMemorySize() throws ValidationException {
        return null;
    }

    @Override
    public String getOutputQueueMemorySize() {
        return null;
    }

    @Override
    public String getDocumentBatchMemorySize() {
        return null;
    }

    @Override
    public Integer getDocumentDeleteBatchSize() {
        return null;
    }

    @Override
    public Integer getDocumentTimeout() {
        return null;
    }

    public Integer getIdleSearchableTimeoutMS() {
        return null;
    }

    @Override
    public Integer getDocumentRetryNumber() {
        return null;
    }

    @Override
    public String getPluginsPath() {
        return null;
    }

    @Override
    public String getLogFolder() {
        return null;
    }

    @Override
    public String getLogLevel() {
        return null;
    }

    @Override
    public Integer getSecurePort() {
        return null;
    }

    @Override
    public String getKeyStoreName() {
        return null;
    }

    @Override
    public String getMaxHeapSize() {
        return null;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String getSupportedLanguages() {
        return null;
    }

    public String getDemo() {
        return null;
    }

    /**
     * Discards the port, so a set followed by getPort returns null, not the value just given.
     */
    public void setPort(Integer port) throws RestartRequiredException,
            ConcurrentModificationException, RestartRequiredException {
        
    }

    @Override
    public void setMaxIdleTimeMs(Integer maxIdleTimeMs) throws RestartRequiredException,
            ConcurrentModificationException {
        
    }

    public void setMaxConcurrentIndexingCollections(String maxConcurrentIndexingCollections)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public void setOutsideInMaxProcessableDocuments(String outsideInMaxProcessableDocuments)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public void setTextExtractorMaxPoolSize(String textExtractorMaxPoolSize)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public void setTextExtractorInitPoolSize(String textExtractorInitPoolSize)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public void setTextExtractorTimeoutMS(String textExtractorTimeoutMS)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    @Override
    public void setInputQueueMemorySize(String inputQueueMemorySize)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    @Override
    public void setOutputQueueMemorySize(String outputQueueMemorySize)
            throws RestartRequiredException, ConcurrentModificationException {
        
    }

    @Override
    public void setDocumentBatchMemorySize(String documentBatchMemorySize)
            throws RestartRequiredException, ConcurrentModificationException {
        
    }

    @Override
    public void setDocumentDeleteBatchSize(Integer documentDeleteBatchSize)
            throws RestartRequiredException, ConcurrentModificationException {
        
    }

    @Override
    public void setDocumentTimeout(Integer documentTimeout)
            throws RestartRequiredException, ConcurrentModificationException {
        
    }

    public void setIdleSearchableTimeoutMS(Integer idleSearchableTimeoutMS)
            throws RestartRequiredException, ConcurrentModificationException {
        
    }

    public void setDocumentRetryNumber(Integer documentRetryNumber)
            throws RestartRequiredException, ConcurrentModificationException {
        
    }

    public void setSecurePort(Integer securePort) throws RestartRequiredException,
            ConcurrentModificationException {
        
    }

    public void setKeyStoreName(String keyStoreName) throws RestartRequiredException,
            ConcurrentModificationException {
        
    }

    public void setMaxHeapSize(String maxHeapSize) throws RestartRequiredException,
            ConcurrentModificationException {
        
    }

    public void setSupportedLanguages(String supportedLanguages)
            throws RestartRequiredException, ConcurrentModificationException {
        
    }

    public void setDemo(String demo) throws RestartRequiredException,
            ConcurrentModificationException {
        
    }

    /**
     * The collection-scoped overload of getMetadata; it returns null for any property and either
     * cascading flag.
     */
    @Override
    public PropertyMetadata getMetadata(CollectionProperty property, boolean cascading) {
        return null;
    }

    @Override
    public Object getValue(CollectionProperty property, boolean cascading) {
        return null;
    }

    /**
     * Discards the value, as the SystemProperty overload does; no value set here reaches any
     * getter.
     */
    @Override
    public void setProperty(CollectionProperty property, Object value) throws ValidationException, RestartRequiredException {
        
    }

    @Override
    public void clearProperty(CollectionProperty property) throws RestartRequiredException {
        
    }

    @Override
    public Integer getMaxDocumentSizeBytes() {
        return null;
    }

    @Override
    public Integer getMaxExtractedDocumentSizeBytes() {
        return null;
    }

    @Override
    public Integer getMaxIndexWriteLockMin() {
        return null;
    }

    @Override
    public Integer getMaxXmlTextSize() {
        return null;
    }

    @Override
    public Integer getMaxTextSize() {
        return null;
    }

    @Override
    public Integer getMaxBinaryTextSize() {
        return null;
    }

    @Override
    public String getDefaultConstructorName() {
        return null;
    }

    @Override
    public Integer getQueryTimeout() {
        return null;
    }

    /**
     * Returns a null Boolean, so a test like if (getForceNgramForCJK()) unboxes it and throws
     * NullPointerException; Boolean.TRUE.equals(...) treats the null as false.
     */
    @Override
    public Boolean getForceNgramForCJK() {
        return null;
    }

    /**
     * Returns null rather than an empty list, and does not build languages from lang or
     * getSupportedLanguages.
     */
    @Override
    public List<String> getLanguages() {
        return null;
    }

    public String getServerUpdateVersion() {
        return null;
    }

    public Long getUpdateDate() {
        return null;
    }

    public void setDefaultConstructorName(String defaultConstructorName) throws RestartRequiredException,
            ConcurrentModificationException, ValidationException {
        
    }

    @Override
    public void setForceNgramForCJK(Boolean forceNgramForCJK)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public void setMaxBinaryTextSize(Integer maxBinaryTextSize)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public void setMaxDocumentSizeBytes(Integer maxDocumentSizeBytes)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public void setMaxExtractedDocumentSizeBytes(Integer maxExtractedDocumentSizeBytes)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public void setMaxIndexWriteLockMin(Integer maxIndexWriteLockMin)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public void setMaxXmlTextSize(Integer maxXmlTextSize)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public void setMaxTextSize(Integer maxTextSize) throws RestartRequiredException,
            ConcurrentModificationException, ValidationException {
        
    }

    /**
     * Discards the value whatever its sign or size, and getQueryTimeout still returns null.
     */
    @Override
    public void setQueryTimeout(Integer fractionOfPositionsToProcess) throws RestartRequiredException,
            ConcurrentModificationException, ValidationException {
        
    }

    /**
     * Returns null even after setDescription, because that method discards its argument.
     */
    @Override
    public String getDescription() {
        return null;
    }

    public String getPhysicalPath() {
        return null;
    }

    @Override
    public String getConfigurationPath() {
        return null;
    }

    public Boolean getConcatenateSmallFiles() {
        return null;
    }

    /**
     * Has no effect on getConcatenateSmallFiles, which returns null either way.
     */
    public void setConcatenateSmallFiles(Boolean concatenateSmallFiles)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public Boolean getRemoveStopwordsFromBooleanQuery() {
        return null;
    }

    public void setRemoveStopwordsFromBooleanQuery(Boolean removeStopwordsFromBooleanQuery)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public void setBackLog(Integer backLog) throws RestartRequiredException,
            ConcurrentModificationException, RestartRequiredException {
        
    }

    public void setDescription(String description)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    @Override
    public Integer getMaxQueryCharacterLength() {
        return null;
    }

    @Override
    public String getDefaultDataDirectory() {
        return null;
    }

    @Override
    public void setMaxQueryCharacterLength(Integer maxQueryCharacterLength)
            throws RestartRequiredException, ConcurrentModificationException {
        
    }

    public void setDefaultDataDirectory(String defaultDataDirectory)
            throws RestartRequiredException, ConcurrentModificationException {
        
    }

    @Override
    public Boolean getEnableQueryLanguageExpansion() {
        return null;
    }

    public void setEnableQueryLanguageExpansion(Boolean enableQueryLanguageExpansion)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public Boolean getEnableCaseInsensitiveEstimate() {
        return null;
    }

    public void setEnableCaseInsensitiveEstimate(Boolean enableCaseInsensitiveEstimate)
            throws RestartRequiredException, ConcurrentModificationException,
            ValidationException {
        
    }

    public Long getCreationDate() {
        return null;
    }

    public String getServerCreationVersion() {
        return null;
    }

    /**
     * Does no lookup: any string, including null, an empty string or an unknown name, yields null
     * and no ValidationException.
     */
    @Override
    public Object getValueByName(String property, boolean cascading)
            throws ValidationException {
        return null;
    }

    /**
     * Returns null for any name, like getValueByName, so a null result does not show that the name
     * is unknown.
     */
    @Override
    public Property getPropertyByName(String property, boolean cascading)
            throws ValidationException {
        return null;
    }

    public void setLogFolder(String defaultDataDirectory) throws RestartRequiredException,
            ConcurrentModificationException {
        
    }

    /**
     * Returns null, as getConfigurationPath does, so neither method gives a location for a
     * configuration file.
     */
    @Override
    public String getConfigPath() throws ValidationException {
        return null;
    }

    @Override
    public Long getLogFileTimestampRefreshInterval() throws ValidationException {
        return null;
    }

    @Override
    public Integer getRequiredMinimumFreeHeapSpaceMB()
            throws ValidationException {
        return null;
    }

    /**
     * Ignores the criteria and returns null, like list, rather than a filtered list.
     */
    @Override
    public List<PropertyMetadata> listHiddedAndEditableProperties(SearchCriteria criteria)
            throws ValidationException {
        return null;
    }

}

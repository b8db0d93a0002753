package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.ecmts.common.config.meta.CFGAnnotation.Scope;
import com.ibm.ecmts.common.config.meta.CFGAnnotation.SubSystem;
import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.meta.SystemProperty;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.NullableValidator;
import com.ibm.ecmts.common.config.validation.PathValidator;
import com.ibm.ecmts.common.config.validation.PortValidator;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.StateValidator;
import com.ibm.ecmts.common.config.validation.TypeValidator;
import com.ibm.ecmts.common.config.validation.TypeValidatorZeroValueAllowed;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.ecmts.common.config.validation.XmxValidator;

/**
 * The API for the base system properties.
 * 
 * 
 */
public interface BaseSystemProperties {

    /**
     * Returns the metadata for the property.
     * 
     * @param sp
     * @return
     */
    PropertyMetadata getMetadata(SystemProperty sp, boolean secret) throws ValidationException;

    /**
     * Returns the value for the property.
     * 
     * @param sp
     * @return
     */
    Object getValue(SystemProperty sp, boolean secret) throws ValidationException;

    /**
     * Sets the property to the given value.
     * 
     * @param sp
     * @param value
     */
    void setProperty(SystemProperty sp, Object value) throws ValidationException, RestartRequiredException;

    /**
     * Clears the given system property
     * 
     * @param sp
     * @throws RestartRequiredException
     */
    void clearProperty(SystemProperty sp) throws RestartRequiredException, ValidationException;

    /**
     * Gets the configuration path property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, editable = false, description = "Path to the configuration folder")
    String getConfigPath() throws ValidationException;

    /**
     * Gets the port property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, validators = { PortValidator.class, TypeValidator.class,
            StateValidator.class, NullableValidator.class }, description = "Server listen port")
    Integer getPort() throws ValidationException;

    /**
     * Gets the temp directory property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, editable = true, validators = { StateValidator.class,
            NullableValidator.class, TypeValidator.class, PathValidator.class }, description = "Path to the temp folder")
    String getTempDirectory() throws ValidationException;

    /**
     * Gets the install path property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, editable = true, validators = { StateValidator.class,
            NullableValidator.class, TypeValidator.class, PathValidator.class }, description = "Path to the installation home directory")
    String getInstallPath() throws ValidationException;

    /**
     * Gets the input queue size property for memory.
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, restart = false, validators = { StateValidator.class, XmxValidator.class,
            TypeValidator.class }, description = "Input queue memory size size")
    String getInputQueueMemorySize() throws ValidationException;

    /**
     * Gets the output queue size property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, restart = false, validators = { StateValidator.class, XmxValidator.class,
            TypeValidator.class }, description = "Output queue size")
    String getOutputQueueMemorySize() throws ValidationException;

    /**
     * Gets the document batch memory size property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, validators = { StateValidator.class, XmxValidator.class, TypeValidator.class }, restart = false, description = "Document batch memory size")
    String getDocumentBatchMemorySize() throws ValidationException;

    /**
     * Gets the document delete batch size property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, restart = false, description = "Document delete batch size")
    Integer getDocumentDeleteBatchSize() throws ValidationException;

    /**
     * Gets the document timeout
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, restart = false, description = "Document timeout")
    Integer getDocumentTimeout() throws ValidationException;

    /**
     * Gets the document retry number
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, hidden = true, editable = false, description = "Number of retries per document")
    Integer getDocumentRetryNumber() throws ValidationException;

    /**
     * Gets the plugins path
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, editable = false, description = "Path to the plug-in folder")
    String getPluginsPath() throws ValidationException;

    /**
     * Gets the log folder property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, editable = true, description = "Path to the logs folder")
    String getLogFolder() throws ValidationException;

    /**
     * Gets the log file timestamp refresh interval property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, hidden = true, editable = false, description = "Interval between forced refreshes of log files on Windows")
    Long getLogFileTimestampRefreshInterval() throws ValidationException;

    /**
     * Gets the minimum required free heap space
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, hidden = true, editable = false, validators = {
            TypeValidatorZeroValueAllowed.class, StateValidator.class, NullableValidator.class }, description = "The minimum required free space in bytes in the heap before the server tries to shut down")
    Integer getRequiredMinimumFreeHeapSpaceMB() throws ValidationException;

    /**
     * Gets the log level property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, editable = true, description = "The level of the logging")
    String getLogLevel() throws ValidationException;

    /**
     * Gets the secure port property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, validators = { PortValidator.class, TypeValidator.class,
            StateValidator.class, NullableValidator.class }, description = "Server secure listen port")
    Integer getSecurePort() throws ValidationException;

    /**
     * Gets the key store name property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, editable = true, description = "Key store name")
    String getKeyStoreName() throws ValidationException;

    /**
     * Gets the max heap size property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, validators = { StateValidator.class, XmxValidator.class, TypeValidator.class }, description = "JVM max heap size")
    String getMaxHeapSize() throws ValidationException;

    /**
     * Gets the version property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, editable = false, description = "Version")
    String getVersion() throws ValidationException;

    /**
     * Gets the supported languages property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, editable = false, description = "Supported languages")
    String getSupportedLanguages() throws ValidationException;

    /**
     * Gets the max query length property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, restart = false, subSystem = SubSystem.QUERY, description = "Max query length")
    Integer getMaxQueryCharacterLength() throws ValidationException;

    /**
     * Gets the default data directory property.
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, validators = { StateValidator.class, PathValidator.class, TypeValidator.class }, description = "Default data directory")
    String getDefaultDataDirectory() throws ValidationException;

    /**
     * Gets the max idle time property.
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, restart = false, advanced = true, description = "Maximum socket listen idle time")
    Integer getMaxIdleTimeMs() throws ValidationException;

    /**
     * Gets the max document size property
     * 
     * @return
     * @throws ValidationException
     */
    @CFGAnnotation(scope = Scope.SYSTEM, validators = { StateValidator.class, XmxValidator.class, TypeValidator.class }, description = "Max document size")
    Integer getMaxDocumentSizeBytes() throws ValidationException;

    /**
     * Gets the max extracted document size property
     * 
     * @return
     * @throws ValidationException
     */
    @CFGAnnotation(scope = Scope.SYSTEM, validators = { StateValidator.class, XmxValidator.class, TypeValidator.class }, description = "Max extracted document size")
    Integer getMaxExtractedDocumentSizeBytes() throws ValidationException;

    /**
     * Gets the max index write lock minutes property
     * 
     * @return
     */
    @CFGAnnotation(scope = Scope.SYSTEM, validators = { StateValidator.class, XmxValidator.class, TypeValidator.class }, description = "Maximum time (minutes) allowed for a Lucene write.lock file to exist before its considered obsolete and is deleted")
    Integer getMaxIndexWriteLockMin() throws ValidationException;

    /**
     * Sets the max idle time. Might throw a ConcurrentModificationException.
     * 
     * @param maxIdleTimeMs
     * @throws RestartRequiredException
     * @throws ConcurrentModificationException
     * @throws ValidationException
     */
    void setMaxIdleTimeMs(Integer maxIdleTimeMs) throws RestartRequiredException,
            ConcurrentModificationException, ValidationException;

    /**
     * Set the input queue memory size
     * 
     * @param inputQueueMemorySize
     * @throws RestartRequiredException
     * @throws ConcurrentModificationException
     * @throws ValidationException
     */
    void setInputQueueMemorySize(String inputQueueMemorySize) throws RestartRequiredException,
            ConcurrentModificationException, ValidationException;

    /**
     * Set the output queue memory size
     * 
     * @param outputQueueMemorySize
     * @throws RestartRequiredException
     * @throws ConcurrentModificationException
     * @throws ValidationException
     */
    void setOutputQueueMemorySize(String outputQueueMemorySize) throws RestartRequiredException,
            ConcurrentModificationException, ValidationException;

    /**
     * Set the document batch memory size
     * 
     * @param documentBatchMemorySize
     * @throws RestartRequiredException
     * @throws ConcurrentModificationException
     * @throws ValidationException
     */
    void setDocumentBatchMemorySize(String documentBatchMemorySize) throws RestartRequiredException,
            ConcurrentModificationException, ValidationException;

    /**
     * Set the document delete batch size. Might throw a
     * ConcurrentModificationException.
     * 
     * @param documentDeleteBatchSize
     * @throws RestartRequiredException
     * @throws ConcurrentModificationException
     * @throws ValidationException
     */
    void setDocumentDeleteBatchSize(Integer documentDeleteBatchSize) throws RestartRequiredException,
            ConcurrentModificationException, ValidationException;

    /**
     * Set document timeout. Might throw a ConcurrentModificationException.
     * 
     * @param documentTimeout
     * @throws RestartRequiredException
     * @throws ConcurrentModificationException
     * @throws ValidationException
     */
    void setDocumentTimeout(Integer documentTimeout) throws RestartRequiredException,
            ConcurrentModificationException, ValidationException;

    /**
     * Set query max length. Might throw a ConcurrentModificationException
     * 
     * @param maxQuery
     * @throws RestartRequiredException
     * @throws ConcurrentModificationException
     * @throws ValidationException
     */
    void setMaxQueryCharacterLength(Integer maxQuery) throws RestartRequiredException,
            ConcurrentModificationException, ValidationException;
}

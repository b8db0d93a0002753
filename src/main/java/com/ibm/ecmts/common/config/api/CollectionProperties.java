/*
 * Declares configuration operations for one collection. Generic calls read, write and clear a
 * property by its CollectionProperty key, and typed getters each carry a CFGAnnotation giving that
 * property's editability, cascading, restart need, subsystem, validators and description. These
 * marks are retained at runtime, so they can be read by reflection from the getter methods. Typed
 * setters are declared here only for query timeout and forced n-gram indexing, which are also the
 * only two getters marked restart = false.
 */
package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.ecmts.common.config.meta.CFGAnnotation.SubSystem;
import com.ibm.ecmts.common.config.meta.CollectionProperty;
import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.StateValidator;
import com.ibm.ecmts.common.config.validation.TypeValidator;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.ecmts.common.config.validation.XmxValidator;

import java.util.List;

public interface CollectionProperties extends BaseProperties {

    /**
     * Returns the PropertyMetadata for the key, a CFGProperty holding the value, default value,
     * flags, type, scope and subsystem. Failures surface as ValidationException.
     */
    PropertyMetadata getMetadata(CollectionProperty collectionName, boolean exportMode)
                    throws ValidationException;

    Object getValue(CollectionProperty collectionName, boolean exportMode) throws ValidationException;

    void setProperty(CollectionProperty collectionName, Object value) throws ValidationException,
                    RestartRequiredException;

    public void clearProperty(CollectionProperty property) throws RestartRequiredException,
                    ValidationException;

    /**
     * Overrides the defaults for editable and cascading, both true, to false, while restart stays
     * at its default of true.
     */
    @CFGAnnotation(editable = false, cascading = false, subSystem = SubSystem.INDEX, description = "Collection description set as comment on creation")
    public String getDescription() throws ValidationException;

    @CFGAnnotation(subSystem = SubSystem.INDEX, description = "Maximum BINARY document size truncation limit")
    public Integer getMaxBinaryTextSize() throws ValidationException;

    @CFGAnnotation(subSystem = SubSystem.INDEX, description = "Maximum XML document size truncation limit")
    public Integer getMaxXmlTextSize() throws ValidationException;

    /**
     * Naming validators replaces the whole default list, so this property is checked by
     * XmxValidator instead of NullableValidator.
     */
    @CFGAnnotation(subSystem = SubSystem.INDEX, description = "Maximum TEXT document size truncation limit", validators = {
                                                                                                                          TypeValidator.class,
                                                                                                                          StateValidator.class,
                                                                                                                          XmxValidator.class })
    public Integer getMaxTextSize() throws ValidationException;

    @CFGAnnotation(subSystem = SubSystem.INDEX, description = "Default constructor name")
    public String getDefaultConstructorName() throws ValidationException;

    /**
     * Keeps editable and cascading at their default of true but turns restart off, matching the
     * typed setter setQueryTimeout below.
     */
    @CFGAnnotation(restart = false, subSystem = SubSystem.QUERY, description = "Query timeout setting")
    public Integer getQueryTimeout() throws ValidationException;

    @CFGAnnotation(subSystem = SubSystem.INDEX, restart = false, description = "Force n-gram indexing for CJK languages")
    public Boolean getForceNgramForCJK() throws ValidationException;

    @CFGAnnotation(subSystem = SubSystem.INDEX, editable = false, cascading = false, description = "List of existing languages for the index documents")
    public List<String> getLanguages() throws ValidationException;

    /**
     * Read-only yet still cascading, and marked advanced, unlike the three read-only INDEX
     * entries, which also turn cascading off.
     */
    @CFGAnnotation(editable = false, advanced = true, subSystem = SubSystem.QUERY, description = "Enables query expansion by supported languages")
    public Boolean getEnableQueryLanguageExpansion() throws ValidationException;

    @CFGAnnotation(subSystem = SubSystem.INDEX, editable = false, cascading = false, description = "The configuration path of collection")
    public String getConfigurationPath() throws ValidationException;

    public void setForceNgramForCJK(Boolean forceNgramForCJK) throws RestartRequiredException,
                    ConcurrentModificationException, ValidationException;

    public void setQueryTimeout(Integer queryTimeout) throws RestartRequiredException,
                    ConcurrentModificationException, ValidationException;
}

package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.common.config.meta.Property;
import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.meta.SearchCriteria;
import com.ibm.ecmts.common.config.validation.ValidationException;

import java.util.List;

/**
 * An interface for querying information about properties.
 * 
 * 
 */
public interface BaseProperties {

    /**
     * Lists all properties for this collection matching the scope and hidden
     * configuration.
     * 
     * @param scope
     * @param listHidden
     * @return The list of properties.
     */
    List<PropertyMetadata> list(SearchCriteria scope, boolean listHidden) throws ValidationException;

    /**
     * Lists all properties matching the given search criteria. Hidden
     * properties are included in the result. Only properties are being included
     * that can be edit.
     * 
     * @param searchCriteria
     * @return
     */
    List<PropertyMetadata> listHiddedAndEditableProperties(SearchCriteria searchCriteria) throws ValidationException;

    /**
     * Returns a list of all properties available. Hidden properties are
     * included.
     * 
     * @return
     */
    List<Property> listProperties() throws ValidationException;

    /**
     * Returns the value of the property for this name.
     * 
     * @param name
     * @return
     */
    Object getValueByName(String name, boolean secret) throws ValidationException;

    /**
     * Returns the property for this name.
     * 
     * @param name
     * @return
     */
    Property getPropertyByName(String name, boolean secret) throws ValidationException;

    /**
     * Clears all values
     */
    void clearAll() throws ValidationException;
}

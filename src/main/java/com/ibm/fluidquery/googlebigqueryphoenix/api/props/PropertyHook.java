package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;

/**
 * This interface describes a set of hooks used for event handling during the processing of the connection properties.
 */
public interface PropertyHook {
    /**
     * This method is invoked while the connection properties are prepared, allowing connection level property dependencies.
     *
     * @param driver
     *     The driver involved in the management of the properties
     * @param descriptor
     *     The descriptor for the property that was set
     * @param props
     *     The set properties
     */
    void prepare(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props);

    /**
     * This method is invoked while the connection properties are validated.
     *
     * @param driver
     *     The driver involved in the management of the properties
     * @param descriptor
     *     The descriptor for the property that was checked
     * @param properties
     *     The set properties
     * @throws PhoenixException
     *     If the properties are not valid
     */
    void validate(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 properties) throws PhoenixException;
}

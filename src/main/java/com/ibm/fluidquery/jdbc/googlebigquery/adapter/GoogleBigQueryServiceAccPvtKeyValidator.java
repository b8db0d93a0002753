package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyDescriptor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyHook;

/**
 * Validates the service account private key property.
 */
public  class GoogleBigQueryServiceAccPvtKeyValidator implements PropertyHook
{

    /** The Constant INSTANCE. */
    public static final GoogleBigQueryServiceAccPvtKeyValidator INSTANCE =
            new GoogleBigQueryServiceAccPvtKeyValidator();

    @Override
    public void prepare(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props) {
        String value = props.getString(descriptor.getName());
        // A missing key is stored as an empty string and others are trimmed, so validate never
        // sees null after prepare.
        props.setValue(descriptor.getName(), value == null ? "" : value.trim());
    }

    @Override
    public void validate(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props) {
        String v = props.getString(descriptor.getName());
        // An empty value (no key file path) is accepted; otherwise only .json and .p12 endings are
        // accepted, matching the two key file types the service account can load; others fail with 10611.
        if (!v.isEmpty() && !v.endsWith(".json") && !v.endsWith(".p12"))
            throw PhoenixError.createErrorByCodeWithArgs(10611, v);
    }
}

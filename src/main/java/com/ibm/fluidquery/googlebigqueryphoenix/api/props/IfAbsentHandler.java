package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;

/**
 * <p>This handler is used to store a property's value only if the property was
 * not explicitly supplied.</p>
 */
public class IfAbsentHandler implements PropertyHook
{
    public static final IfAbsentHandler IF_ABSENT = new IfAbsentHandler();

    @Override
    public void prepare( AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props )
    {
        // Only null counts as absent. An empty or blank string is kept, unlike
        // StringPropertyDefaulter. The stored default may itself be null.
        if ( props.isNull( descriptor.getName() ) )
        {
            //
            // Store this property's default if not explicitly supplied.
            //
            props.setValue( descriptor.getName(), descriptor.getValue() );
        }
    }
    
    @Override
    public void validate(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props)
        throws PhoenixException
    {
        // There's nothing to validate
    }
}

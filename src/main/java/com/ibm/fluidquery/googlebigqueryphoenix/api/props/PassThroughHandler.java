package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;

/**
 * <p>This handler is used to unconditionally store a property's default
 * value.</p>
 */
public class PassThroughHandler implements PropertyHook
{
    /**
     * Shared instance; the handler holds no state.
     */
    public static final PassThroughHandler PASS_THROUGH = new PassThroughHandler();

    /**
     * Overwrites any value the caller supplied. IfAbsentHandler is the variant that keeps explicit
     * values.
     */
    @Override
    public void prepare( AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props )
    {
        //
        // Unconditionally store this property.
        //
        props.setValue( descriptor.getName(), descriptor.getValue() );
    }
    
    @Override
    public void validate(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props)
    {
        // There's nothing to validate
    }
}

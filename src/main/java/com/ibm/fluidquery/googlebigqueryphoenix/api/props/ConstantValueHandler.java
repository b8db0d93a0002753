package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;

/**
 * <p>This handler is used to unconditionally store a constant property
 * value.</p>
 */
public class ConstantValueHandler implements PropertyHook
{
    /**
     * Fixed at construction and stored as is, including null; the descriptor's own default is
     * never used.
     */
    private final Object    value;
    
    public ConstantValueHandler( Object value )
    {
        this.value = value;
    }
    
    /**
     * Always replaces whatever was supplied, so the user cannot override this property.
     */
    @Override
    public void prepare( AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props )
    {
        //
        // Unconditionally store this property.
        //
        props.setValue( descriptor.getName(), value );
    }
    
    @Override
    public void validate(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props)
        throws PhoenixException
    {
        // There's nothing to validate
    }
}

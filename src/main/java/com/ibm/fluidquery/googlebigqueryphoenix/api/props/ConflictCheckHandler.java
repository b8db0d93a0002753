package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;

/**
 * <p>This traditional singleton is used to check that a required property
 * has been set.</p>
 */
public class ConflictCheckHandler implements PropertyMarker, PropertyHook
{
    /**
     * Shared stateless instance.
     */
    public static final ConflictCheckHandler    CONFLICT_VALIDATOR = new ConflictCheckHandler();

    @Override
    public void prepare( AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props )
    {}
    
    /**
     * prepare() leaves values alone, so an empty required property is reported here instead of
     * being filled in. Emptiness is whatever isEmpty decides.
     */
    @Override
    public void validate( AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props )
    {
        if ( props.isEmpty( descriptor.getName() ) )
        {
            throw PhoenixError.missingPropertyError( descriptor.getName() );
        }
    }
}

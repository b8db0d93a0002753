/*
 * Checks in validate that a property's string value, when present, is accepted by
 * java.util.logging.Level.parse, which takes level names such as FINE or integer values; prepare
 * changes nothing.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

import java.util.logging.Level;

/**
 * <p>This handler is used to check that a log level is valid.</p>
 */
public class LogLevelValidator implements PropertyHook
{
    public static final LogLevelValidator LOG_LEVEL_VALIDATOR = new LogLevelValidator();

    @Override
    public void prepare( AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props )
    {}
    
    @Override
    public void validate(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props)
    {
        String  raw = props.getString( descriptor.getName() );

        // A null or empty value skips the check, so leaving the log level unset is allowed.
        if ( TextUtils.isEmpty( raw ) )  { return; }
        
        try {
            Level.parse( raw );
        } catch (IllegalArgumentException iae) {
            // The IllegalArgumentException from Level.parse becomes the cause of the thrown logged
            // error.
            throw PhoenixError.createLoggedError( null, iae, 9912 );
        }
    }
}

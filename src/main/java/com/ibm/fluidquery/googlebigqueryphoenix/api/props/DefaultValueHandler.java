/*
 * Supplies a property hook whose prepare replaces a null value with false, zero or an empty value
 * chosen by the descriptor's type, while validate does nothing. The static constants are shared,
 * so every defaulted property of one type receives the same instance.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryutil.CharBufferPool;

/**
 * <p>This handler is used to apply property defaulting. It replaces NULL
 * values with a zero or empty value for the property's type.</p>
 */
public class DefaultValueHandler implements PropertyHook
{
    public static final DefaultValueHandler DEFAULT_VALUE_INSTANCE = new DefaultValueHandler();

    static  final   Double  ZERO_DOUBLE = Double.valueOf( 0d );
    static  final   Integer ZERO_INTEGER = Integer.valueOf( 0 );
    static  final   Long    ZERO_LONG = Long.valueOf( 0L );
    /**
     * Secrets default to the pooled empty char[] rather than a String, which matches
     * PropertyDescriptor keeping SECRET defaults as char[].
     */
    static  final   char[]  EMPTY_SECRET = CharBufferPool.EMPTY;
    static  final   String    EMPTY_STRING = "";

    @Override
    public void prepare( AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props )
    {
        // Only isNull is tested, so a value already present, even an empty string or zero, is
        // kept; a null INTEGER becomes 0 while an explicit 5 stays 5.
        switch ( descriptor.getType() )
        {
        case BOOLEAN:
            if ( props.isNull( descriptor.getName() ) )
            {  props.setValue( descriptor.getName(), Boolean.FALSE ); }
            break;
            
        case INTEGER:
            if ( props.isNull( descriptor.getName() ) )
            { props.setValue( descriptor.getName(), ZERO_INTEGER ); }
            break;
            
        case LONG:
            if ( props.isNull( descriptor.getName() ) )
            { props.setValue( descriptor.getName(), ZERO_LONG ); }
            break;
            
        case DOUBLE:
            if ( props.isNull( descriptor.getName() ) )
            { props.setValue( descriptor.getName(), ZERO_DOUBLE ); }
            break;
            
        case STRING:
            if ( props.isNull( descriptor.getName() ) )
            { props.setValue( descriptor.getName(), EMPTY_STRING ); }
            break;
            
        case SECRET:
            if ( props.isNull( descriptor.getName() ) )
            { props.setValue( descriptor.getName(), EMPTY_SECRET ); }
            break;
            
        // Any other type, such as ENUM, keeps its null value here.
        default:
            break;
        }
    }

    @Override
    public void validate(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props)
    {
    }
}

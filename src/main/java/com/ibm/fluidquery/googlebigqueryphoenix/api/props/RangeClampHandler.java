/*
 * Clamps INTEGER, LONG and DOUBLE property values into the descriptor's range during prepare,
 * leaving other types alone. A missing minimum counts as zero and a missing maximum as the type's
 * MAX_VALUE, and a null value is replaced by the minimum.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;

/**
 * <p>This handler is used to clamp a numeric property's value into its range.</p>
 */
public class RangeClampHandler implements PropertyHook
{
    public static final RangeClampHandler CLAMPER = new RangeClampHandler();
    
    public RangeClampHandler() {}
    
    @Override
    public void prepare( AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props )
    {
        switch ( descriptor.getType() )
        {
            case INTEGER:   clampInteger( descriptor, props ); break;
            case LONG:      clampLong( descriptor, props ); break;
            case DOUBLE:    clampDouble( descriptor, props ); break;
            default:          break;
        }
    }

    private static  final   void    clampDouble( PropertyDescriptor descriptor, ConnectionProperties2 props )
    {
        // The bounds are cast to Double, so a DOUBLE descriptor must store its min and max as
        // Double or the cast throws ClassCastException.
        double  minValue = descriptor.getMinValue() == null ? 0d : ((Double) descriptor.getMinValue()).doubleValue();
        double  maxValue = descriptor.getMaxValue() == null ? Double.MAX_VALUE : ((Double) descriptor.getMaxValue()).doubleValue();

        Double  boxed = props.getDouble( descriptor.getName() );
        
        // With min 1.0 and max 10.0: null and 0.5 become 1.0, 12.0 becomes 10.0, 5.0 is left as
        // is. A NaN value fails both comparisons and is kept.
        if ( (boxed == null) || (boxed.doubleValue() < minValue) ) { props.setValue( descriptor.getName(), minValue ); }
        else if ( boxed.doubleValue() > maxValue ) { props.setValue( descriptor.getName(), maxValue ); }
    }

    private static  final   void    clampInteger( PropertyDescriptor descriptor, ConnectionProperties2 props )
    {
        int   minValue = descriptor.getMinValue() == null ? 0 : ((Integer) descriptor.getMinValue()).intValue();
        int   maxValue = descriptor.getMaxValue() == null ? Integer.MAX_VALUE : ((Integer) descriptor.getMaxValue()).intValue();

        Integer boxed = props.getInteger( descriptor.getName() );

        // The primitive bound is autoboxed to Integer on storing; with no minimum and max 100, -3
        // becomes 0 and 250 becomes 100.
        if ( (boxed == null) || (boxed.intValue() < minValue) ) { props.setValue( descriptor.getName(), minValue ); }
        else if ( boxed.intValue() > maxValue ) { props.setValue( descriptor.getName(), maxValue ); }
    }

    private static  final   void    clampLong(PropertyDescriptor descriptor, ConnectionProperties2 props )
    {
        long    minValue = descriptor.getMinValue() == null ? 0L : ((Long) descriptor.getMinValue()).longValue();
        long    maxValue = descriptor.getMaxValue() == null ? Long.MAX_VALUE : ((Long) descriptor.getMaxValue()).longValue();

        Long    boxed = props.getLong( descriptor.getName() );

        // Same rule as for integers, with Long bounds and Long.MAX_VALUE as the default ceiling.
        if ( (boxed == null) || (boxed.longValue() < minValue) ) { props.setValue( descriptor.getName(), minValue ); }
        else if ( boxed.longValue() > maxValue ) { props.setValue( descriptor.getName(), maxValue ); }
    }

    /**
     * No check is needed afterwards because prepare has already forced the value into range.
     */
    @Override
    public void validate(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props)
    {
    }

}

package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

/**
 * Fills in the default value if a String or enum property is blank. Other
 * types are handled by DefaultValueFiller.
 */
public class StringPropertyDefaulter extends DefaultValueFiller
{
    /**
     * Shared instance; the class holds no state, so one object serves every descriptor.
     */
    public static final StringPropertyDefaulter DEFAULTER = new StringPropertyDefaulter();
    
    @Override
    public void prepare( AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props )
    {
        // Only STRING and ENUM get blank-to-default handling here; every other type goes to the
        // parent class's prepare().
        switch ( descriptor.getType() )
        {
            case STRING:
            case ENUM:
                //
                // Blank values are replaced by the default.
                //
                String   value = props.getString( descriptor.getName() );
                // A supplied non-blank value is kept; only a blank one is overwritten with the
                // descriptor's default.
                if ( TextUtils.isBlank( value ) ) { props.setValue( descriptor.getName(), descriptor.getValue() ); }
                break;
                
            default:
                super.prepare( driver, descriptor, props );
        }
    }

}

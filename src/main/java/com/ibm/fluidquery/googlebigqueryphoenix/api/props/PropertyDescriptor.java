package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

/**
 * <p>
 * This describes one property which can be read, displayed, hidden,
 * edited, stored, etc.
 * </p>
 */
public class PropertyDescriptor
{
    ///////////////////////////////////////////////////////////////////////////////////
    //
    //	CONSTANTS
    //
    ///////////////////////////////////////////////////////////////////////////////////

    static  String    footprint = "$Revision$";

    /** Property is required. */
    public  static  final   int FLAG_BIT_1 = 1;

    /** Property is hidden. */
    public  static  final   int FLAG_BIT_2 = 2;

    /** Property is read-only. */
    public  static  final   int FLAG_BIT_3 = 4;

    /** Property is deprecated. */
    public  static  final   int FLAG_BIT_4 = 8;

    /** Property's value is a secret. */
    public  static  final   int FLAG_BIT_5 = 16;

    /** Property's value is masked. */
    public  static  final   int FLAG_BIT_6 = 32;

    /** Property is internal. */
    public  static  final   int FLAG_BIT_7 = 64;

    ///////////////////////////////////////////////////////////////////////////////////
    //
    //	INSTANCE FIELDS
    //
    ///////////////////////////////////////////////////////////////////////////////////

    //
    // No mutators. The properties of a descriptor are unchangeable.
    //

    private final   String  name;
    private final   String  description;
    private final   String  label;
    private final   PropertyType    type;
    private final   Object  value;
    private final   Object  minValue;
    private final   Object  maxValue;
    private final   PropertyHook  handler;
    /**
     * A bit set of FLAG_BIT_ values. For SECRET properties the hidden and read-only bits are
     * always clear.
     */
    private final   int     flags;

    ///////////////////////////////////////////////////////////////////////////////////
    //
    //	CONSTRUCTOR
    //
    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * <p>
     * Create a descriptor.
     * </p>
     */
    public PropertyDescriptor
    (
        String name,    // property name
        String rawDescription,  // description, empty means none
        int flags,  // boolean property bits: required, hidden, etc.
        Localizer localizer,
        PropertyType type,
        Object value,   // default value
        Object minValue,    // minimum value
        Object maxValue,    // maximum value
        PropertyHook handler // handlers for application-specific behaviors
    )
    {
        this.name = name;
        // Empty text is stored as null, so getDescription() returns null rather than "".
        this.description = TextUtils.isEmpty( rawDescription ) ? null : rawDescription;
        // The label comes from the localizer, with null passed as its fallback.
        this.label = localizer.mapProperty( this.name, null );
        this.type = type;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.handler = handler;

        // Secret defaults are kept as char[], string defaults as String.
        if ( value == null ) { this.value = null; }
        else if ( (this.type != PropertyType.SECRET) && (this.type != PropertyType.STRING) ) { this.value = value; }
        else
        {
            // A char[] default for SECRET is kept as the same array without a copy, so later
            // changes to the caller's array show here. For STRING the characters become a String.
            if ( value instanceof char[] ) { this.value = this.type == PropertyType.SECRET ? (char[]) value : new String( (char[]) value ); }
            else
            {
                // Any other object goes through toString(). For example, Integer 5 becomes "5" for
                // STRING and {'5'} for SECRET.
                this.value = this.type == PropertyType.SECRET ? value.toString().toCharArray() : value.toString();
            }
        }


        // SECRET forces the hidden and read-only bits off. For example, flags 7 (required, hidden,
        // read-only) become 1.
        if ( type == PropertyType.SECRET) { flags &= ~(FLAG_BIT_2 | FLAG_BIT_3); }
        
        this.flags = flags;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //
    //	ACCESSORS
    //
    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * <p>
     * Get the name of this property.
     * </p>
     */
    public String getName()
    {
        return name;
    }

    /**
     * <p>
     * Get the description of this property.
     * </p>
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * <p>
     * Get the label of this property.
     * </p>
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * <p>
     * Return true if this property is required.
     * </p>
     */
    public boolean isRequired()
    {
        // Each flag test reads one bit of the flags fixed at construction.
        return ( (flags & FLAG_BIT_1) != 0);
    }

    /**
     * <p>
     * Return true if this property is hidden.
     * </p>
     */
    public boolean isHidden()
    {
        return ( (flags & FLAG_BIT_2) != 0);
    }

    /**
     * <p>
     * Return true if this property is read-only.
     * </p>
     */
    public boolean isReadOnly()
    {
        return ( (flags & FLAG_BIT_3) != 0);
    }

    /**
     * <p>
     * Return true if this property is deprecated.
     * </p>
     */
    public boolean isDeprecated()
    {
        return ( (flags & FLAG_BIT_4) != 0);
    }

    /**
     * <p>
     * Return true if this property's value is a secret.
     * </p>
     */
    public boolean isSecretFlag()
    {
        // Independent of the SECRET type: a SECRET property may lack this bit, and another type
        // may have it.
        return ( (flags & FLAG_BIT_5) != 0);
    }

    /**
     * <p>
     * Return true if this property's value is masked.
     * </p>
     */
    public boolean isMasked()
    {
        return ( (flags & FLAG_BIT_6) != 0);
    }

    /**
     * Always the opposite of isInternal().
     */
    public boolean isNotInternal()
    {
        return ( (flags & FLAG_BIT_7) == 0);
    }

    public boolean isInternal()
    {
        return ( (flags & FLAG_BIT_7) != 0);
    }

    /**
     * <p>
     * Get the kind of this property.
     * </p>
     */
    public PropertyType getType()
    {
        return type;
    }

    /* Get the default property's value */
    public Object getValue()
    {
        // Holds a char[] for SECRET, a String for STRING, and may be null for any type.
        return value;
    }

    /**
     * <p>
     * Get the application-specific handler for this property.
     * </p>
     */
    public PropertyHook getHandler()
    {
        return handler;
    }

    /* Get the minimum value of this property */
    public Object getMinValue()
    {
        // Untyped. RangeClampHandler casts it to Double, Integer or Long to match the property
        // type and treats null as 0.
        return minValue;
    }

    /* Get the maximum value of this property */
    public Object getMaxValue()
    {
        // Same typing as the minimum; RangeClampHandler treats null as the type's largest value.
        return maxValue;
    }
}

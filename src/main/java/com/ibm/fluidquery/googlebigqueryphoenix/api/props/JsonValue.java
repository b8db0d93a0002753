package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;

/**
 * A key paired with a JSON value.
 */
class JsonValue
{
    String  key;
    JsonNode  value;

    JsonValue( String key, JsonNode value )
    {
        this.key = key;
        this.value = value;
    }

    /**
     * Returns the encoded value
     */
    @Override
    public String toString()
    {
        // A null key encodes the same as an empty key. U+FFFF separates key from JSON text, and
        // value must be non-null here.
        return ( key == null ? "" : key ) + '\uFFFF' + value.toString();
    }

}

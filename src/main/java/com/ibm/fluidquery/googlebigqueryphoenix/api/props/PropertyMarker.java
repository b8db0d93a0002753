package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

/**
 * <p>A marker interface for property handlers.</p>
 */
public interface PropertyMarker
{
}

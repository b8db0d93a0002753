package com.ibm.fluidquery.googlebigqueryphoenix.api.parser;

/** A marker interface. */
public interface ParseMarker
{
}

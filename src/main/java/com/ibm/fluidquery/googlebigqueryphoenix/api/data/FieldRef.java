/*
 * Identifies a field by position and name, and exposes the metadata path that locates it.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;

public interface FieldRef {
    int getPosition();

    String getName();

    MetaPath getMetadata();
}

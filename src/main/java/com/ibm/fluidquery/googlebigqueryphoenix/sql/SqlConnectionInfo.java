package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ResourceSource;

/**
 * Where an engine connection keeps the files of its database.
 */
public interface SqlConnectionInfo
{
    /**
     * SqlSession gives a file location unless the connection names a persistence property.
     */
    DatabaseURLType getUrlType();

    ResourceSource getResourceSource();
}

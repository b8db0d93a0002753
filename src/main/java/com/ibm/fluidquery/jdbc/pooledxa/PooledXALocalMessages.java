package com.ibm.fluidquery.jdbc.pooledxa;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseLocalMessages;

/**
 * Local message codes of the generic pooled XA data source (jdbcx PooledXADataSource): it has
 * none of its own, its messages are the base layer's.
 */
public class PooledXALocalMessages extends BaseLocalMessages {
}

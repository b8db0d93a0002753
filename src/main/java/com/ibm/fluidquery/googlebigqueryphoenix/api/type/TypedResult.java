package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultObject;

/**
 * As the JDBC spec allows to get typed values from one column for multiple result set types,
 * some object types are based on this interface to provide these typed values.
 */
public interface TypedResult extends ResultObject {
}

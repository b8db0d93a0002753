package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;

/**
 * The driver's session with an engine, as the results it receives use it: a result whose rows
 * the engine sends in blocks asks the session for the next block.
 */
public interface SessionInterface
{
    /**
     * The next block of rows of a result.
     *
     * @param resultId the engine's id of the result
     * @param fetchSize the number of rows wanted
     * @param metadata the columns of the result
     */
    Result fetchRows(long resultId, int fetchSize, ResultMetadata metadata);
}

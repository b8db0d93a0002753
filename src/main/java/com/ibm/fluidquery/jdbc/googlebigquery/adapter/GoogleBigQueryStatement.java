package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DataSourceType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ExecutionHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;
import com.ibm.fluidquery.jdbc.googlebigquery.storageapi.StorageApiRows;

import java.util.Iterator;
import java.util.List;

/**
 * A query ready for remote execution.
 */
public class GoogleBigQueryStatement extends ExecutionHandle
{
    /** The job id of the query */
    private String jobId;
    
    /** The result page token if any */
    private String pageToken = null;
    
    /** BQ StorageApi reader */
    private StorageApiRows avroReader = null;
    
    /** If true, the StorageApi was used with this query */
    private boolean storageApiUsed = false;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getPageToken() {
        return pageToken;
    }

    public void setPageToken(String pageToken) {
        this.pageToken = pageToken;
    }
    
    public GoogleBigQueryStatement(String asNativeSql)
    {
        super(asNativeSql);
        dataSourceType = null;
        // A leading "#legacySQL" or "#standardSQL" line picks the dialect and is cut from sqlText.
        // Case is ignored and "\r\n" or "\r" may end the line. Without the prefix, dataSourceType
        // stays null and sqlText is left as the superclass set it.
        int legacy = begins(asNativeSql, "#legacySQL\n");
        if (legacy > -1)
        {
            dataSourceType = DataSourceType.GoogleBigQueryLegacy;
            // For "#legacySQL\nSELECT 1", legacy is 11, so sqlText is "SELECT 1".
            sqlText = asNativeSql.substring(legacy);
        }
        else
        {
            int standard = begins(asNativeSql, "#standardSQL\n");
            if (standard > -1)
            {
                dataSourceType = DataSourceType.GoogleBigQueryStandard;
                sqlText = asNativeSql.substring(standard);
            }
        }
    }

    /**
     * Native results carry no result set property flag: forward only, read only, not holdable.
     */
    public int getResultFlags() {
        return 0;
    }

    public StorageApiRows getAvroReader() {
        return avroReader;
    }

    public void setAvroReader(StorageApiRows avroReader) {
        this.avroReader = avroReader;
    }

    public boolean isStorageApiUsed() {
        return storageApiUsed;
    }

    public void setStorageApiUsed(boolean storageApiUsed) {
        this.storageApiUsed = storageApiUsed;
    }

    @Override
    public void initResultMetadata(RequestContext request)
    {
        // Result metadata is sized from getNameCount, and each slot takes the type named at the
        // same position in getParts.
        resultMetadata = ResultMetadata.create(getNameCount());
        List<String> neededCols = getParts();
        if (getNameCount() > 0)
        {
            TypeSystem types = request.getDriver().getTypeSystem();
            Iterator<String>  aliases = this.nameIterator();
            for (int p = 0; p < getNameCount(); p++)
            {
                // Without aliases, names are p1, p2, and so on. With aliases, the iterator must
                // yield at least getParamCount entries.
                String alias = aliases == null ?  "p" + (p + 1) : aliases.next();
                resultMetadata.columnNames[p] = alias;
                resultMetadata.columnTypes[p] = (SqlDataType) types.findTypeByUpperName(neededCols.get(p)).getSqlColumn();
                // Every column is flagged nullable and searchable.
                resultMetadata.nullableFlags[p] = 1;
                resultMetadata.searchableFlags[p] = 1;
            }
        }
    }
    
    /**
     * Return the char index to the end of the match at the start of the source string, or -1 if
     * the source does not start with the match. Line breaks "\r\n" and "\r" count as "\n" and
     * case is ignored.
     * 
     * @param theSource the string to search in
     * @param theMatch the prefix to look for
     * @return the match offset, or -1
     */
    private static int begins(String theSource, String theMatch)
    {
        if (theSource == null || theMatch == null)
        {
            return -1;
        }
        // A source shorter than the match cannot contain it. This check ignores line-break
        // folding.
        if (theSource.length() < theMatch.length())
        {
            return -1;
        }
        int len = theSource.length();
        int moff = theMatch.length();
        int i = 0;
        int m = 0;
        // i and m can advance at different rates when only one side has "\r\n", so the returned i
        // is an offset into the source.
        for (; i < len && m < moff; i++, m++)
        {
            char c1 = theSource.charAt(i);
            char c2 = theMatch.charAt(m);

            if (c1 == '\r')
            {
                if ((i + 1 < len) && theSource.charAt(i + 1) == '\n')
                {
                    // A "\r\n" pair is consumed as one "\n"; the loop's i++ then steps past the
                    // '\n'.
                    i++;
                }
                c1 = '\n';
            }
            if (c2 == '\r')
            {
                if ((m + 1 < moff) && theMatch.charAt(m + 1) == '\n')
                {
                    m++;
                }
                c2 = '\n';
            }
            // Both characters are compared after lowercasing, so "#LEGACYSQL" matches.
            if (!(c1 == c2 || Character.toLowerCase(c2) == Character.toLowerCase(c1)))
            {
                return -1;
            }
        }
        // i is the source index just past the match. If the source ends first, i is returned even
        // though m has not reached moff.
        return i;
    }
}

package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.tokenizer.ListedTokenStream;
import com.ibm.es.nuvo.util.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

/**
 * The status of an indexed document.
 */
public class DocumentStatus
{
    /** copyright statement */
    private static final String COPYRIGHT = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    
    /**
     * 200 (OK). The request was successful.
     */
    public static final int SC_OK = 200; // From HttpServletResponse

    /**
     * The document was truncated to the given size.
     */
    public static final int SC_TRUNCATED = 206; // From HttpServletResponse

    /**
     * An error has occurred.
     */
    public static final int SC_ERROR = 404; // 404 NOT FOUND

    /**
     * Codes 405 to 423 are local status values, not standard HTTP meanings.
     */
    public static final int SC_CONSTRUCTOR_ERROR = 405; // java.lang.reflect.Constructor.newInstance()
    // throws InstantiationException
    // if the class that declares the underlying
    // constructor represents an abstract class.

    public static final int SC_UNSUPPORTED_TYPE = 415; // UNSUPPORTED_DATA_TYPE

    public static final int SC_MALFORMED_ENCODING = 421; // throws IllegalArgumentException

    public static final int SC_MALFORMED_FORMAT = 422; // throws IllegalArgumentException

    public static final int SC_INDEXING_TIME_EXPIRED = 423;
    
    /**
     * Integer code for a document description in the index that signals that the containing
     * index is being rebuilt.
     */
    public static final int SC_REBUILD_MARKER = 110;  // Not from HttpServletResponse
    
    /**
     * Tests the processing <code>status</code> to determine if it was
     * successfully indexed.  
     * @param status Processing status of the document.
     * @return <code>true</code> if <code>status</code> is 
     * <code>SC_OK</code> or <code>SC_TRUNCATED</code>, <code>false</code>
     * otherwise.
     */
    public static final boolean isSuccess(String status)
    {
        // Compares against decimal strings, so only exactly "200" or "206" count as success. Null
        // or padded input such as " 200" gives false.
        return STR_OK.equals(status) || STR_TRUNCATED.equals(status);
    }
    
    /**
     * These constants are declared after isSuccess but are static initializers, so they are set
     * before any outside caller can reach the method.
     */
    private static final String STR_OK = Integer.toString(SC_OK);
    private static final String STR_TRUNCATED = Integer.toString(SC_TRUNCATED);
    
    /** 
     * Index term for successfully processed document.
     */
    public static final Term SUCCESS_TERM = new Term("_code", "ok"); // Term form uses lower case "ok"

    /**
     * String form of copy stored in index for successfully processed documents. 
     */
    public static final String SUCCESS_STRING = "ok"; // String form uses lower case "ok"

    /**
     * Factory method for creating status fields for indexed documents. For
     * successful documents, the field {@link #SUCCESS_TERM} is also indexed
     * which might be used to retrieve successful documents faster.
     * 
     * @param code processing status code
     * @return a new, correctly configured {@link Field} for the <i>_code</i> field.
     */
    public static final Field newStatusField(int code)
    {
        // The value is the decimal code, for example 206 becomes "206". Norms are omitted because
        // this field is only used for matching.
        Field field = new Field("_code", Integer.toString(code), 
            Field.Store.YES, Field.Index.ANALYZED);
        field.setOmitNorms(true);
        return field; 
    }

    /**
     * A "tokenizer" to read the status field.  Note that this is 
     * not listed by the FieldInfo configurator because that will pass on the
     * string itself; <i>i.e.</i> it is independant of the actual analyzer used.
     * @param input
     * @return TokenStream
     */
    public static final TokenStream tokenStream(Reader input)
    {
        List<String> stringList = new ArrayList<String>();
        try {
            // The whole reader becomes one token. A successful code also adds the "ok" token, so
            // SUCCESS_TERM matches both 200 and 206 documents.
            String s = StringUtils.readerToString(input);
            stringList.add(s);
            if (isSuccess(s)) {
                stringList.add(SUCCESS_STRING);
            }
        } catch (IOException ioe) {
            // On a read error, an empty token list is returned rather than throwing.
            ioe.printStackTrace();
        }
        return new ListedTokenStream(stringList);
    }

}

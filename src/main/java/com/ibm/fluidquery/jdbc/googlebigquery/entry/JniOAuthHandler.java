/*
 * Bridges native callers to the OAuth flow of OAuthHandler. Each public method takes plain JNI
 * arguments and either loads a class or calls an inherited handler (authorize, handleToken,
 * redirect). Every reply is one byte array built by serializeResponse. Exceptions are turned into
 * a plain-text HttpResult with the message and code 0 rather than thrown. The constructor
 * configures Connection2 for the memory segment and builds the logger that loadDriver writes to.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.entry;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.portal.OAuthHandler;
import com.ibm.fluidquery.googlebigqueryphoenix.portal.HttpResult;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio.RowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio.RowWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JniOAuthHandler extends OAuthHandler {    
    /**
     * These are the result codes passed as the third HttpResult argument: 0 for any failure and 1
     * for success.
     */
    static final int OAR_RC_ERROR = 0;
    static final int OAR_RC_SUCCESS = 1;    
    static final String MIME_TYPE_PLAIN_TEXT = "text/plain";
    /**
     * Only loadDriver logs through this builder, and its logger is fixed in the constructor.
     */
    private AsyncLogBuilder logBuilder;

    /**
     * The logger name is made from the adapter that the connect properties of this memory segment
     * name.
     */
    public JniOAuthHandler(String memorySegmentName, int memorySegmentSize) {
        super(memorySegmentName, memorySegmentSize);
        Connection2.configure(null, memorySegmentName);
        // The segment's driver name becomes the logger suffix; for example, driver name "x" gives
        // logger "datadirect.cloud.drivercommunication.x".
        String packageName = Connection2.getDriverName(memorySegmentName);
        Logger l = Logger.getLogger("datadirect.cloud.drivercommunication." + packageName);
        logBuilder = new AsyncLogBuilder(l);
    }
    
    /**
     * Class.forName runs the class's static initializers. The reply body is a CRLF-separated
     * report such as "loadDriver\r\npackaged name: a.B\r\nstatus: success".
     */
    public byte[] loadDriver(String packagedName) {        
        boolean success = false;
        StringBuilder builder = new StringBuilder("loadDriver");
        builder.append("\r\n");
        builder.append("packaged name: ");
        builder.append(packagedName);
        builder.append("\r\n");
        builder.append("status: ");
        try {
            Class.forName(packagedName);
            success = true;
            builder.append("success");
            logBuilder.newEntry()
            .withPair("class", packagedName)
            .withPair("status", "success")
            .log(Level.CONFIG, "JniOAuthHandler.loadDriver");
        } catch (Exception ex) {
            // A null exception message is appended as the text "null". Errors such as
            // ExceptionInInitializerError are not Exceptions, so they are not caught here.
            builder.append(ex.getMessage());
            logBuilder.newEntry()
            .withPair("class", packagedName)
            .withPair("status", "fail")
            .withError(ex, true)
            .log(Level.SEVERE, "JniOAuthHandler.loadDriver");
        }
        return serializeResponse(new HttpResult(MIME_TYPE_PLAIN_TEXT, builder.toString().getBytes(StandardCharsets.UTF_8), success ? OAR_RC_SUCCESS : OAR_RC_ERROR));
    }

    /**
     * The row holds a count followed by that many name/value string pairs; for example, count 2
     * then "a","1","b","2" gives {a=1, b=2}. A repeated name keeps its last value.
     */
    public byte[] jniDoOAuth2Authorize(byte[] nextRow) {
        Map<String, String> parameters;
        HttpResult oar;
        try {
            // A null row or one shorter than four bytes is rejected before the count is read.
            if(nextRow == null || nextRow.length < 4) {
                throw new IllegalArgumentException("jniDoOAuth2Authorize: invalid data provided via JNI");
            }
            parameters = new HashMap<>();
            { RowReader rowReader = new RowReader(nextRow, 0, nextRow.length);
                int total = rowReader.readInt();
                for(int index = 0; index < total; index++) {
                    String name = rowReader.readString();
                    String value = rowReader.readString();
                    parameters.put(name, value);
                }
            }                                    
            // Failures from RowReader or authorize fall into the same catch, so a malformed row
            // yields an error reply instead of an exception.
            oar = authorize(parameters);
        } catch (Exception e) {
            // Falling back to toString keeps the body non-null when the exception has no message,
            // for example "java.lang.NullPointerException".
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            oar = new HttpResult(MIME_TYPE_PLAIN_TEXT, message.getBytes(StandardCharsets.UTF_8), OAR_RC_ERROR);
        }
        return serializeResponse(oar);
    }

    public byte[] jniDoOAuth2Token(String parameters) {
        HttpResult oar;
        try {            
            // The parameter string is handed to handleToken unchanged.
            oar = handleToken(parameters);
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
			oar = new HttpResult(MIME_TYPE_PLAIN_TEXT, message.getBytes(StandardCharsets.UTF_8), OAR_RC_ERROR);
        }        
        return serializeResponse(oar);
    }

    public byte[] jniDoOAuthRedirect(String url) {
        HttpResult oar;        
        try {
            // The URL goes to redirect unchanged, and failures become a code-0 text reply.
            oar = redirect(url);            
        } catch (Exception e) {              
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            oar = new HttpResult(MIME_TYPE_PLAIN_TEXT, message.getBytes(StandardCharsets.UTF_8), OAR_RC_ERROR);            
        }
        return serializeResponse(oar);
    }

    /**
     * Writes, in order: a leading byte, the result's status code as an int, the content type
     * string, and the body bytes. The leading byte is 1 for every reply, error replies included.
     */
    private byte[] serializeResponse(HttpResult oar) {        
        // This is the starting buffer given to RowWriter; data is replaced by toByteArray only
        // after all four fields are written.
        byte[] data = new byte[16];
        try(RowWriter rowWriter = new RowWriter(data)) {
            rowWriter.writeByte(OAR_RC_SUCCESS);
            rowWriter.writeInt(oar.getStatusCode());            
            rowWriter.writeString(oar.getContentType());
            rowWriter.writeByteArray(oar.getBody());
            data = rowWriter.toByteArray();
        } catch (IOException e) {          
            // ignored; the initial buffer is returned
        }
        return data;
    }

}

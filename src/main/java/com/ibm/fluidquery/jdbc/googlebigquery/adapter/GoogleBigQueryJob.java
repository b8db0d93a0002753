/*
 * Runs one SQL statement against the BigQuery REST jobs API and turns the outcome into a driver
 * Result. executeNativeQuery posts a job body built by buildRequestJSON, retrying with exponential
 * backoff on rate limits. When a connection is passed, it then requests the first results page and
 * hands the rows either to a Storage API read session or to a streaming reader attached to the
 * statement. Without a connection, the job is a dry run that only learns parameter types and the
 * result schema. The statement field holds the statement being run and is cleared at the end. The
 * schema, reader, totalRows and affectedRows fields carry state between these steps and the
 * response setters.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ArrayNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ObjectNode;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.entity.ContentType;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.entity.StringEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpGet;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpPost;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResultFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RandomSource;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.StatementKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ExecutionHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DataSourceType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPackage;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.NestedMode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Schema2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaItem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.KeyBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.TableSource;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ColumnInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;
import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;
import com.ibm.fluidquery.jdbc.googlebigquery.storageapi.StorageApiRows;
import com.ibm.fluidquery.jdbc.googlebigquery.storageapi.ReadSessionOpener;
import com.ibm.fluidquery.jdbc.googlebigquery.syntax.BigQueryDataType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Runs one statement at a time. The GoogleBigQueryResponse methods let code that is handed this
 * object, such as skipToBracket, report the schema, page token and row counts back into it.
 */
public class GoogleBigQueryJob implements GoogleBigQueryResponse {

    /**
     * Supplies the session options, HTTP execution, metadata and type system used by each step.
     */
    private final GoogleBigQuerySession session;
    /**
     * Set at the start of executeNativeQuery and reset to null before it returns normally.
     */
    private GoogleBigQueryStatement statement = null;
    /**
     * JSON text of the result fields array. It is set by the dry run, by the Storage API branch or
     * through setSchema, and buildResultForDQL parses it back into an array.
     */
    private String schema = null;
    /**
     * Reader over the results stream. handleResponseandRetry parses an error body from it whenever
     * it is non-null.
     */
    private BufferedReader reader = null;
    /**
     * Written only through setAffectedRows and used as the DML row count.
     */
    private long affectedRows;
    /**
     * Written only through setTotalRows and handed to the statement together with the reader.
     */
    private long totalRows;

	private AsyncLogBuilder logger;

    /**
     * The session's row tracer is taken once here and used for every debug entry in this class.
     */
    GoogleBigQueryJob(GoogleBigQuerySession session){
        this.session = session;
        this.logger= session.getRowTracer();

    }

    @Override
    public boolean isReader(){
        return false;
    }

    @Override
    public void setSchema(String schema){
        this.schema = schema;
    }

    @Override
    public int getPageSize() { return -1; }

    @Override
    public void setJobId(String jobId) {

    }

    @Override
    public void setPageToken(String pageToken){ statement.setPageToken(pageToken); }

    @Override
    public void setTotalRows(long rows) { this.totalRows = rows; }

    @Override
    public void setAffectedRows(long rows){
        this.affectedRows = rows;
    }

    /**
     * Sends the statement as a BigQuery job and returns its Result. A null pdbcConnection marks a
     * prepare call: the job is a dry run, parameter types and schema are taken from its
     * statistics, and no rows are fetched. Otherwise the job runs, its first results page is
     * requested, and the rows go either to the Storage API or to a reader attached to the
     * statement.
     */
    public Result executeNativeQuery(ExecutionHandle m, Connection2 pdbcConnection) {
        // The handle must be a GoogleBigQueryStatement. The Storage API flag is reset so the value
        // from an earlier run does not carry over.
        statement = (GoogleBigQueryStatement) m;
        statement.setStorageApiUsed(false);

        ConnectionProperties2 props = session.getSessionOptions();

        // Determine the output format for nested columns
        Integer jsonFormat = props.getInteger("JSONFormat");
        // An unset JSONFormat counts as 0, which selects the raw jsonifier for aggregate columns
        // in buildResultForDQL.
        int jsonFormatInt = jsonFormat == null ? 0 : jsonFormat.intValue();

        // Get Google project ID
        String projectId = props.getString("Project");

        // Submit the async query request to google
        HttpPost httpPost = new HttpPost(
                "https://www.googleapis.com/bigquery/v2/projects/" + projectId + "/jobs");
        httpPost.setHeader("User-Agent", "Progress Software GoogleBigQuery Driver (gzip)");

        // The project id is passed both as the job project and as the project for the default
        // dataset.
        ObjectNode content = buildRequestJSON(statement, projectId, projectId, pdbcConnection);
        httpPost.setEntity(new StringEntity(content.toString(),
                ContentType.APPLICATION_JSON));

        JsonNode responseJson = null;

        // At least five attempts are made whatever WSRetryCount says: a setting of 3 still gives 5
        // attempts, while 8 gives 8.
        int maxRetry = props.getInteger("WSRetryCount").intValue();
        maxRetry = Math.max(5, maxRetry);
        int backoff = 1000;
        int sleep;
        SecureRandom rand = RandomSource.SECURE_RANDOM;

        // Each pass resends the same HttpPost. Only a rate-limit answer leads to another pass; any
        // other answer ends the loop or throws.
        for (int i = 0; i < maxRetry; i++) {
            ApiResponse response = session.execute(httpPost, m.getOperationType(), null, ResultFormat.JSON, "native");
            responseJson = response.getJsonBody();

            List<String> parameterTypes = new ArrayList<>();
            // Prepare path. The dry-run response lists the undeclared query parameters, whose
            // types become the statement's parts in order; buildRequestJSON later reads them back
            // to type the bound values.
            if(pdbcConnection==null) {
            	Iterator<JsonNode> iterEntSch = responseJson.path("statistics").path("query").path("undeclaredQueryParameters").elements();

				while (iterEntSch.hasNext()) {
					JsonNode olEntSch = iterEntSch.next();
					String parameterType = olEntSch.path("parameterType").path("type").asText();
					parameterTypes.add(parameterType);
				}

				statement.setParts(parameterTypes);

				if(logger.isErrorEnabled())
                	logger.newEntry()
	                .withText("Prepare Call")
	                .withField("Parameterized columns count", parameterTypes.size())
	                .log(Level.FINE, "GoogleBigQueryJob.executeNativeQuery");

				/*
				 * Storing the schema obtained in case of Prepare call
				 */
			schema = responseJson.path("statistics").path("query").path("schema").path("fields").toString();
        	}


            /**
             * Check the response, 400, 404 and 409 error results are returned in the body element.
             */
            try {
                // Retry is refused on the last attempt, so a rate limit then turns into error
                // 10605 instead of another pass.
                if (handleResponseandRetry(response.getStatusCode(), responseJson, i != maxRetry - 1)) {
                    // The delay doubles from its starting 1000 ms: attempt 1 waits 2000 ms,
                    // attempt 2 4000 ms and attempt 3 8000 ms, each plus 0 to 999 ms of random
                    // jitter.
                    backoff = Math.max(backoff << 1,64);
                    sleep = backoff + rand.nextInt(1000);
                    if(logger.isErrorEnabled()) {
                    	logger.newEntry();
                    	logger.withField("Exponential backoff for attempt ", i+1);
                    	logger.withField("sleep ", sleep);
                    	logger.log(Level.FINE, "GoogleBigQueryJob.executeNativeQuery");
                    }
                    Thread.sleep(sleep);
                    // With a Location set, the body carries a client-made job id, so a fresh prgs_
                    // id replaces it and the entity is rebuilt before the next send.
                    if (TextUtils.isEmpty(props.getString("Location")) == false){
                        ((ObjectNode)content.get("jobReference")).put("jobId", "prgs_" + TextUtils.removeChar((CharSequence) UUID.randomUUID().toString(), '-'));
                        httpPost.setEntity(new StringEntity(content.toString(),
                                ContentType.APPLICATION_JSON));
                    }
                }
                else break;
            } catch (IOException e) {
                // I/O failures are not retried; they end the call at once.
                throw PhoenixError.ioError(e);
            } catch (InterruptedException e) {

                // Restores the interrupt flag; the loop then goes on to its next attempt.
                Thread.currentThread().interrupt();
            }
        }

        // Setup for metadata and data queries to job id
        String jobId = responseJson.path("jobReference").path("jobId").asText();
        // Both values come from the last response, so a job id assigned by the service is used
        // when no Location property was set.
        String Location = responseJson.path("jobReference").path("location").asText();

        // Setup and send the data request to the job id
        if (pdbcConnection != null) {
            Integer fetchSize = props.getInteger("WSFetchSize");

            Integer timeOutVal = props.getInteger("WSTimeout").intValue();
            timeOutVal*=1000; //wsTimeout is in seconds so multiply by 1000 for jobs api

            // Unset or non-positive values fall back to 1,000,000 rows per page and 120,000 ms; a
            // WSTimeout of 30 becomes 30,000 ms.
            if (fetchSize == null || fetchSize <= 0)
                fetchSize = 1000000;
            if (timeOutVal == null || timeOutVal <= 0)
                timeOutVal = 120_000;

            if(logger.isErrorEnabled())
	            logger.newEntry()
	            .withText("JOBS QUERY request")
	            .withField("WSFETCHSIZE", fetchSize)
	            .withField("WSTIMEOUT", timeOutVal)
	            .withPair("PROJECTID", projectId)
	            .withPair("JOBID", jobId)
	            .withPair("LOCATION", Location)
	            .log(Level.FINE, "GoogleBigQueryJob.executeNativeQuery");

	        String queryOutGetQueryResults = "https://www.googleapis.com/bigquery/v2/projects/" + projectId + "/queries/" + jobId;
            // With the defaults this ends in maxResults=1000000&timeoutMs=120000, after the job's
            // own location.
            String queryJobLocation = "?location=" + Location + "&pp=0&maxResults=" + fetchSize + "&timeoutMs=" + timeOutVal;


            try {
                int[] bracket = null;
                int retryAtt = maxRetry;
                // Repeats the results request until skipToBracket returns a non-null array, at
                // most maxRetry times; the post-decrement counts down before each pass.
                while (retryAtt-->0 && bracket == null) {
                    HttpGet httpGet = new HttpGet(queryOutGetQueryResults + queryJobLocation);
                    httpGet.setHeader("User-Agent", "Progress Software GoogleBigQuery Driver (gzip)");

                    ApiResponse response = session.execute(httpGet, m.getOperationType(), null, ResultFormat.STREAM_JSON, "job");
                    int rows = 0, pages = 0, numrows = 0;
                    if ( this.statement.getKind() == StatementKind.DQL) {
                    	JsonNode jNode = response.getJsonBody();
                        rows = jNode.path("totalRows").asInt();
                        numrows = jNode.path("rows").size();
                        // Estimates how many pages the result spans: 50,000 total rows with 10,000
                        // in this page gives 5. With no rows in the page it is -1, which is below
                        // any minimum of 0 or more.
                        pages = (numrows > 0) ? (rows / numrows) : (-1);
                        // The Storage API is chosen only when it is enabled and both the row total
                        // and the page estimate reach their thresholds.
                        if (props.getBoolean("UseStorageAPI")
                        		&& props.getInteger("StorageAPIThreshold").intValue() <= rows
                                && props.getInteger("StorageAPIMinPageCount").intValue() <= pages) {
                        	// This schema comes from the results response, not from the dry run,
                        	// while buildResultForDQL still reads the destination table from the
                        	// job insert response.
                        	this.schema = jNode.path("schema").path("fields").toString();
                            Result r = buildResultForDQL(this.schema, responseJson, this.statement, jsonFormatInt);

                        	if(logger.isErrorEnabled())
                        		logger.withName("Using Storage API")
            	                .withField("Total rows returned", rows)
            	                .withField("Pages", pages)
            	                .log(Level.FINE, "GoogleBigQueryJob.executeNativeQuery");

                            // A null return here falls through to the standard API path below,
                            // using the same response.
                            StorageApiRows apirows = executeStorageAPI(responseJson);
                            if(apirows != null) {
                            	apirows.setResult(r);
                            	return r;
                            }
                        }
						if (logger.isErrorEnabled())
							logger.withName("Using Standard API")
								.withField("Total rows returned", rows)
								.withField("Pages", pages)
								.log(Level.FINE, "GoogleBigQueryJob.executeNativeQuery");
                    }

                    // The body is read as UTF-8 text from the response stream.
                    reader = new BufferedReader(new InputStreamReader(response.getResourceStream(), TextUtils.UTF8));

                    // For statements that are not queries, a 400, 404 or 409 body is parsed from
                    // this new reader and thrown as error 10605.
                    if(this.statement.getKind() != StatementKind.DQL) {
                    	handleResponseandRetry(response.getStatusCode(), null, false);
                    }
                    // skipToBracket is given this object, whose setters are the only writers of
                    // totalRows and affectedRows in this class. The flag tells it whether the
                    // statement is something other than a query.
                    bracket = new GoogleBigQueryContext().skipToBracket(this, reader,
                            this.statement.getKind() != StatementKind.DQL);
                }
                // When every pass ends without a bracket, error 10604 reports the retry count and
                // the two properties that govern it.
                if (bracket == null)
                    throw PhoenixError.createErrorByCodeWithArgs(10604, new Object[]{ maxRetry,"WSRetryCount","WSTimeout" });
            } catch (IOException e) {
                // I/O failures while fetching results are logged and raised as error 10602.
                throw PhoenixError.createLoggedError(null, e, 10602);
            }

            // Attach the results reader to the statement
            statement.setReader(reader, totalRows);
            // The reader and totalRows attached just above, and this job id, stay with the
            // statement after this method drops its reference.
            statement.setJobId(jobId);

        } else{
            // Prepare path: no results stream is read, and the reader is closed quietly if one is
            // still open from an earlier call.
            TextUtils.closeQuietly(reader);
        }

        Result result;
        // DQL needs a schema, from the dry run, from setSchema or from the Storage API branch,
        // else error 10615. DML reports affectedRows, and every other kind reports 0 rows.
        switch (statement.getKind()) {
            case DQL:
                if (schema != null)
                    result = buildResultForDQL(schema, responseJson, statement, jsonFormatInt);
                else
                    throw PhoenixError.createErrorByCode(10615);
                break;
            case DML:
                result = buildResultForDML(affectedRows);
                break;
            default:
                result = buildResultForDML(0);
        }

        // Clears the statement so this job can run another one; setPageToken works again only
        // during a new call.
        statement = null;

        return result;
    }

	/**
	 * Opens a Storage API read session from the job insert response. On success the statement is
	 * flagged and given the row source; on null the statement is left as it was and the caller
	 * uses the standard API.
	 */
	public StorageApiRows executeStorageAPI(JsonNode responseJson) {

		ReadSessionOpener rso = new ReadSessionOpener(session);
		StorageApiRows rows = rso.openRows(responseJson);
		if (rows != null) {
			statement.setStorageApiUsed(true);
			statement.setAvroReader(rows);
		}
		return rows;
	}

    /**
     * Returns true only for a 200 response whose status error reason is rateLimitExceeded while
     * retries are allowed. A 200 response with any other error reason throws 10605 with the
     * service message. For 400, 404 and 409, the error body is read from reader when one is open,
     * replacing responseJson, and error/message is thrown as 10605. Any other status, or a body
     * without a message, returns false.
     */
    private boolean handleResponseandRetry(int statusCode, JsonNode responseJson, boolean retryAllowed) throws IOException {
        if (statusCode == 200) {
            // Error text could be null depending on results
            String errorReason = TextUtils.getText(TextUtils.getNode(responseJson, "status/errorResult/reason"), null);

            if (errorReason != null) {

                // Rate limits error return a 200 response with a reason
                if (retryAllowed && errorReason.equals("rateLimitExceeded"))
                    return true;

                String errorMessage = responseJson.path("status").path("errorResult").path("message").asText();
                throw PhoenixError.createErrorByCodeWithArgs(10605, new Object[] { errorMessage });
            }
        } else if (statusCode == 400 || statusCode == 404 || statusCode == 409) {
            if (this.reader != null) {
                try{
                    responseJson = TextUtils.JSON_MAPPER.readValue(this.reader, JsonNode.class);
                } catch (IOException e) {
                    throw PhoenixError.ioError(e);
                }
            }

            String errorMessage = TextUtils.getText(TextUtils.getNode(responseJson, "error/message"), null);
            if (errorMessage != null)
                throw PhoenixError.createErrorByCodeWithArgs(10605, new Object[] { errorMessage });
        }
        return false;
    }

    /**
     * Builds the jobs.insert body: configuration.query with the SQL text and options, optional
     * dryRun and jobTimeoutMs, and a jobReference when a Location is set. Each option is sent only
     * when its property is set or positive, so the service defaults apply otherwise.
     */
    ObjectNode buildRequestJSON(GoogleBigQueryStatement statement, String projectId,
                                        String projectDataSet, Connection2 pdbcConnection){

        ConnectionProperties2 props = session.getSessionOptions();
        String datasetName = props.getString("Dataset");

        ObjectNode request = TextUtils.JSON_MAPPER.createObjectNode();
        ObjectNode configuration = TextUtils.JSON_MAPPER.createObjectNode();
        ObjectNode query = TextUtils.JSON_MAPPER.createObjectNode();
        request.set("configuration", configuration);
        configuration.set("query", query);
        query.put("query", statement.getSqlText());

        if(pdbcConnection==null) {
        	// No connection means a prepare call, so the job is only validated and not run.
        	configuration.put("dryRun",true);
        }

        // Job timeout
        long jobTimeout = props.getLong("JobTimeout");
        // or the statement's query timeout (seconds), when it is shorter
        long queryTimeout = pdbcConnection == null ? 0 : pdbcConnection.getQueryTimeout() * 1000L;
        // The shorter positive limit wins: JobTimeout 60000 with a 30 s query timeout gives 30000
        // ms, JobTimeout 0 with 10 s gives 10000 ms, and with both at 0 no jobTimeoutMs is sent.
        if (queryTimeout > 0 && (jobTimeout <= 0 || queryTimeout < jobTimeout))
            jobTimeout = queryTimeout;
        if (jobTimeout > 0)
            configuration.put("jobTimeoutMs", jobTimeout);

        // Set the provided default dataset
        if(!TextUtils.isEmpty(datasetName))
            query.set("defaultDataset", target(projectDataSet, datasetName, null));

        String location = props.getString("Location");
        if(!TextUtils.isEmpty(location)) {
            // The client-made id is prgs_ followed by the 32 hex digits of a random UUID with its
            // dashes removed.
            String jobId = "prgs_" + TextUtils.removeChar((CharSequence) UUID.randomUUID().toString(), '-');
            ObjectNode jobRef = TextUtils.JSON_MAPPER.createObjectNode();
            jobRef.put("jobId", jobId);
            jobRef.put("location", location);
            jobRef.put("projectId",projectId);
            request.set("jobReference", jobRef);
        }

        /**
         * Query options
         */

        // Set SQL dialect
        boolean useLegacy = statement.getDataSourceType() == DataSourceType.GoogleBigQueryLegacy;
        // Legacy SQL is chosen by the statement's data source type, not by a property.
        query.put("useLegacySql", useLegacy);

        if (useLegacy) {
            boolean allowLargeResults = props.isTrue("AllowLargeResults");
            query.put("allowLargeResults", allowLargeResults);
            if(allowLargeResults){
                String legacyDataset = props.getString("LegacyDataset");

                // The destination dataset falls back from LegacyDataset to Dataset to _queries_. A
                // destination table is set only when LegacyTable is given, and target may rewrite
                // its * or # marker.
                if (TextUtils.isEmpty(legacyDataset))
                    legacyDataset = datasetName;

                if (TextUtils.isEmpty(legacyDataset))
                    legacyDataset = "_queries_";

                String legacyTable = props.getString("LegacyTable");
                if (!TextUtils.isEmpty(legacyTable))
                    query.set("destinationTable", target(projectDataSet, legacyDataset, legacyTable));
            }
        }

        // A zero or negative billing tier, and likewise a zero or negative byte limit below,
        // leaves the field out.
        int maxBillingTier = props.getInteger("MaximumBillingTier");

        if (maxBillingTier > 0)
            query.put("maximumBillingTier", maxBillingTier);

        long maxBytesBilled = props.getLong("MaximumBytesBilled");

        if (maxBytesBilled > 0)
            query.put("maximumBytesBilled", maxBytesBilled);

        String kmsKeyName = props.getString("KMSKeyName");

		// The encryption key goes into destinationEncryptionConfiguration for every kind of
		// statement except DDL.
		if (!TextUtils.isEmpty(kmsKeyName) && statement.getKind() != StatementKind.DDL) {
			ObjectNode encryptionConfiguration = TextUtils.JSON_MAPPER.createObjectNode();
			query.set("destinationEncryptionConfiguration", encryptionConfiguration);
			encryptionConfiguration.put("kmsKeyName", kmsKeyName);

			if (logger.isErrorEnabled())
				logger.newEntry().withText("Setting the customer managed encryption key in the job configuration")
						.log(Level.FINE, "GoogleBigQueryJob.buildRequestJSON");
		}

        // Only send the cache option when it was set explicitly
		Boolean cache = props.getBoolean("UseQueryCache");
		// Null means the property was never set, so the service default applies.
		if (cache != null) {
			query.put("useQueryCache", cache.booleanValue());
		}

        /**
         * Query parameters (positional requires parameter mode to be set to POSITIONAL)
         */
        ArrayNode queryParameters = TextUtils.JSON_MAPPER.createArrayNode();
        // The parameter array is always present, even when empty; positional mode is set only for
        // standard SQL.
        query.set("queryParameters", queryParameters);
        if(!useLegacy)
            query.put("parameterMode", "POSITIONAL");

        List<String> parameterTypes = statement.getParts();
        // Values are filled only on a real execution with declared parts, and the i-th part type
        // pairs with the i-th bound value.
        if (parameterTypes.size() > 0 && pdbcConnection != null) {
            Object[] values = pdbcConnection == null ? null : pdbcConnection.parameterData.getValues();

            Iterator<String> nameIterator = statement.nameIterator();

            for(int i = 0; i < statement.getParts().size(); i++) {
                String name = null;
                // Names come from the statement's name iterator while it lasts; later parameters
                // stay unnamed.
                if(nameIterator != null && nameIterator.hasNext())
                    name = nameIterator.next();
                ObjectNode elem = TextUtils.JSON_MAPPER.createObjectNode();
                ObjectNode paramType = TextUtils.JSON_MAPPER.createObjectNode();
                ObjectNode paramVal = TextUtils.JSON_MAPPER.createObjectNode();
                String pType = parameterTypes.get(i);

                elem.set("parameterType", paramType);
                elem.set("parameterValue", paramVal);
                paramType.put("type",pType);
                // safe turns the bound object into the text form sent as the parameter value.
                String parameterValue = safe(values[i], pType);
                paramVal.put("value", parameterValue);

				if (logger.isErrorEnabled())
					logger.newEntry().withText("Assigning parameter values and parameter types")
							.withPair("Parameter Value", parameterValue).withPair("Parameter Type", pType)
							.log(Level.FINE, "GoogleBigQueryJob.buildRequestJSON");

                if(name != null)
                    elem.put("name", name);

                queryParameters.add(elem);
            }
        }

        query.put("priority", "INTERACTIVE");
        return request;
    }

    /**
     * Converts a bound value to its parameter text. A LongIntPair holds seconds plus nanos: DATE
     * parameters become yyyy-MM-dd, and any other type becomes Timestamp text. IntPair uses
     * toText, BinaryData becomes base64, anything else uses its toString, and null stays null.
     */
    private static String safe(Object o, String pType) {

        String result;
        if (o instanceof LongIntPair) {
            LongIntPair id = (LongIntPair) o;
            long ms = id.getSeconds() * 1000L;
            if (pType.equals(BigQueryDataType.DATE.getSqlName())) {
                TimeZone tz = java.util.TimeZone.getDefault();
                // Shifting by the zone offset makes the local-zone formatter print the UTC date.
                // Seconds 86400 in a UTC-5 zone give 86400000 + 18000000 ms, printed as 1970-01-02
                // instead of 1970-01-01.
                int utcOffset = tz.getOffset(ms);
                Date d = new Date(ms - utcOffset);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                result = sdf.format(d);
            } else {
                int nanos = id.getNanos();
                Timestamp ts = new java.sql.Timestamp(ms);
                // With zero nanos the text shows .0. Otherwise setNanos sets the fraction, so
                // nanos 500000000 prints .5.
                if (nanos != 0)
                    ts.setNanos(nanos);
                result = ts.toString();
            }
        } else if (o instanceof IntPair) {
            result = ((IntPair) o).toText();
        } else if (o instanceof BinaryData) {
            byte[] bytes = ((BinaryData) o).getBytes();
            // Bytes are sent as base64 text, the form the service takes.
            result = Base64.getEncoder().encodeToString(bytes);
        } else {
            result = o == null ? null : o.toString();
        }
        return result;
    }

    /**
     * Builds result metadata for a query from the schema JSON text and the job's destination
     * table. A table object named after the destination gets one column per schema field. Its
     * package is named project, then ':' for legacy SQL or '.' otherwise, then dataset. Aggregate
     * fields become hidden JSON columns whose converter follows jsonFormat. The table definition
     * goes onto the statement and the metadata onto a new Result.
     */
    private Result buildResultForDQL(String schema, JsonNode responseJson, GoogleBigQueryStatement statement, int jsonFormat) {
        ArrayNode sc = null;
        try {
            sc = TextUtils.JSON_MAPPER.readValue(schema, ArrayNode.class);
        } catch (IOException e) {
            PhoenixError.createLoggedError(null, e, 10602);
        }

        GoogleBigQueryMetaData reader = (GoogleBigQueryMetaData) session.getDatabaseMetadata().getConnection();

        // Error 10615 is raised when the job response names no destination table, since the
        // table's identity comes from it.
        if (TextUtils.getText(responseJson,"configuration/query/destinationTable") == null) {
            throw PhoenixError.createErrorByCode(10615);
        }
        String projectId = TextUtils.getText(responseJson, "configuration/query/destinationTable/projectId");
        String datasetId = TextUtils.getText(responseJson, "configuration/query/destinationTable/datasetId");
        String destinationTable = TextUtils.getText(responseJson, "configuration/query/destinationTable/tableId");

        // Create a table to hold the fields
        int jdbcStdSql = statement.getDataSourceType() == DataSourceType.GoogleBigQueryLegacy ? 1 : 0;
        GoogleBigQueryMetaData mdp = reader;
        MetaPackage pkg = mdp.createPackage();
        pkg.setName(projectId + (jdbcStdSql==1?':':'.') + datasetId);
        Schema2 schema2 = new Schema2(reader.getNativeContext().getSchema(), pkg, true);
        schema2.setName(pkg.getName());
        MetaObject obj = pkg.createObject();
        obj.setName(destinationTable);
        com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata nObj = new
                com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata(obj.getName(), schema2, obj, NestedMode.NATIVE);

        // The table key nests under the dataset key, which uses the same separator as the package
        // name.
        KeyBuilder.Key datasetKey = reader.keyBuilder.beginKey(projectId + (jdbcStdSql==1?':':'.') + datasetId, true, 2);
        KeyBuilder.Key kp = reader.keyBuilder.addKey(datasetKey, destinationTable, true, 3);

        TableSource table = new TableSource(reader, kp, nObj);

        // Find basic types
        TypeSystem ts = session.getDriver().getTypeSystem();
        // Common BQ types
        com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata colIntType = ts.findTypeByUpperName("INT64");
        com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata colFloatType = ts.findTypeByUpperName("FLOAT64");
        com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata colBooleanType = ts.findTypeByUpperName("BOOL");
        com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata colRecordType = ts.findTypeByUpperName("RECORD");
        // Record, string, geography and array types are copied with precision varcharLength when
        // theirs differs, and bytes use binaryLength.
        if (colRecordType.getPrecision() != mdp.varcharLength)
            colRecordType = ts.copyType(colRecordType.getColumnIndex(), colRecordType.getColumnIndex(), Long.valueOf(mdp.varcharLength), null, "");
        com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata colStringType = ts.findTypeByUpperName("STRING");
        if (colStringType.getPrecision() != mdp.varcharLength)
            colStringType = ts.copyType(colStringType.getColumnIndex(), colStringType.getColumnIndex(), Long.valueOf(mdp.varcharLength), null, "");
        com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata colGeographyType = ts.findTypeByUpperName("GEOGRAPHY");
        if (colGeographyType.getPrecision() != mdp.varcharLength)
        	colGeographyType = ts.copyType(colGeographyType.getColumnIndex(), colGeographyType.getColumnIndex(), Long.valueOf(mdp.varcharLength), null, "");
        com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata colArrayType = ts.findTypeByUpperName("ARRAY");
        if (colArrayType.getPrecision() != mdp.varcharLength)
            colArrayType = ts.copyType(colArrayType.getColumnIndex(), colArrayType.getColumnIndex(), Long.valueOf(mdp.varcharLength), null, "");
        com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata colBytesType = ts.findTypeByUpperName("BYTES");
        if (colBytesType.getPrecision() != mdp.binaryLength)
            colBytesType = ts.copyType(colBytesType.getColumnIndex(), colBytesType.getColumnIndex(), Long.valueOf(mdp.binaryLength), null, "");

		SqlDataType[] sqlColumnTypes = new SqlDataType[sc.size()];
		String[] colNames = new String[sc.size()];
		int[] colndxs = new int[sc.size()];
		int[] cindxs = new int[sc.size()];
		ColumnInfo[] colinfos = new ColumnInfo[sc.size()];

		ArrayList<ColumnMetadata> cols = new ArrayList<>(sc.size());
		table.reserve(sc.size());

		for (int i = 0; i < sc.size(); i++) {
			com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata cType;
			colNames[i] = sc.get(i).get("name").asText();
			String bqtype = sc.get(i).get("type").asText();
			String bqmode = sc.get(i).get("mode").asText();
			// REPEATED mode wins over the field type, so a repeated INTEGER or RECORD maps to the
			// ARRAY type. Types not listed, such as TIMESTAMP, are looked up by name.
			if (bqmode.equals("REPEATED")) // check for an array, RECORD/REPEATED
				cType = colArrayType;
			else if (bqtype.equals("INTEGER"))
				cType = colIntType;
			else if (bqtype.equals("STRING"))
				cType = colStringType;
			else if (bqtype.equals("FLOAT"))
				cType = colFloatType;
			else if (bqtype.equals("BOOLEAN"))
				cType = colBooleanType;
			else if (bqtype.equals("RECORD"))
				cType = colRecordType;
			else if (bqtype.equals("GEOGRAPHY"))
				cType = colGeographyType;
			else if (bqtype.equals("BYTES"))
				cType = colBytesType;
			else
				// Any other type is looked up by name
				cType = ts.findTypeByUpperName(bqtype);

			MetaItem mField = GoogleBigQueryMetaData.addField(obj, sc.get(i), i, null,
							mdp.varcharLength);

			sqlColumnTypes[i] = (SqlDataType) cType.getSqlColumn();
			colndxs[i] = i;
			// The metadata column index is the type's column index, while colndxs keeps the schema
			// position.
			cindxs[i] = cType.getColumnIndex();
			colinfos[i] = new ColumnInfo(null, null, null, colNames[i]);
			colinfos[i].setSqlType((SqlDataType) cType.getSqlColumn());
			// Only NULLABLE mode counts as nullable; any other mode, or none, does not.
			colinfos[i].setNullable(bqmode.equals("NULLABLE"));

			ColumnMetadata colMd;
			// An aggregate field is exposed as one hidden, disabled JSON-text field in JSONIFY
			// unwind mode. Its type is ARRAY when the mapped type is the array type, else RECORD.
			if (mField.isAggregate()) {
				String fieldJsonType = cType.getColumnLabel().equals("ARRAY") ? "ARRAY" : "RECORD";

				// Field type switches between record and array here depending on type returned.
				AbstractField field =
						mField.getTable().createSimpleField((ComplexField) mField, fieldJsonType);
				ComplexField cField = (ComplexField) mField;
				cField.setUnwindMode(NestedMode.JSONIFY, 0);
				field.setName(mField.getName());
				field.setVisible(false);
				field.setEnabled(false);
				field.setNullable(true);
				field.setIndexed(false);
				field.setJsonified(true);
				((GoogleBigQueryMetaField) field).prepareField(session);

				colMd = new ColumnMetadata(mField.getName(), nObj, field,
						(ComplexField) mField, field.getTypeCode(), null);

				// JSONFormat 1, 2 and 3 pick the pretty, safe key-value and unsafe key-value
				// jsonifiers; 0, unset or any other value picks the raw one.
				switch (jsonFormat) {
					case 1:
						colMd.setConverter(GoogleBigQueryPrettyJsonifier.INSTANCE);
						break;
					case 2:
						colMd.setConverter(GoogleBigQuerySafeKeyValueJsonifier.INSTANCE);
						break;
					case 3:
						colMd.setConverter(GoogleBigQueryUnsafeKeyValueJsonifier.INSTANCE);
						break;
					default:
						colMd.setConverter(GoogleBigQueryRawJsonifier.INSTANCE);
				}
			} else {
				// Scalar fields keep the field made by addField and use the schema position as
				// their index.
				AbstractField field = (AbstractField) mField;
				colMd = new ColumnMetadata(field.getName(), nObj, field, i, null);
			}
			cols.add(colMd);
			table.addColumn(reader, kp, colMd);
		}

        // Columns are indexed on the table metadata only after all of them have been added.
        nObj.indexColumns(cols);

        com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata metadata =
                com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata.create
                        (sqlColumnTypes, colndxs, sqlColumnTypes.length, sqlColumnTypes.length);
        metadata.columnIndexes = cindxs;
        metadata.columnNames = colNames;
        metadata.columns = colinfos;

        // The table definition is kept on the statement, and the result flags are copied from it.
        statement.setTableDef(table);
        Result result = new Result(3);
        result.metadata = metadata;
        result.resultFlags = statement.getResultFlags();
        return result;
    }

    /**
     * Maps a row count to a Result. Zero or less queues a no-result notice on the session and
     * gives EMPTY, and 1 gives SINGLE. A larger count is clamped to int range, so 3,000,000,000
     * becomes 2,147,483,647. Every branch gets empty column metadata.
     */
    private Result buildResultForDML(long rows){
        Object notice213 = null;
        Result result;
        if (rows <= 0) {
            session.sendOrQueue(PhoenixError.createErrorByCode(ProtocolException.ERROR_NO_RESULT));
            result = Result.EMPTY;
        }
        else if (rows == 1) {
            result = Result.SINGLE;
        }
        else {
            int iRows = (int) Math.min(rows, Integer.MAX_VALUE);
            result = new Result(1, iRows);
        }
        result.metadata = com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata.empty(0);
        return result;
    }

    /**
     * Builds a dataset or table reference. A datasetId of the form proj:ds, split at its first
     * colon, overrides projectId, giving projectId proj and datasetId ds.
     */
    public static ObjectNode target(String projectId, String datasetId, String tableId){
        int c = datasetId.indexOf(':');
        ObjectNode node = TextUtils.JSON_MAPPER.createObjectNode();
        if (c == -1){
            node.put("datasetId", datasetId);
            node.put("projectId", projectId);
        }
        else {
            node.put("datasetId", datasetId.substring(c+1));
            node.put("projectId", datasetId.substring(0, c));
        }
        // A tableId is added only when non-empty. Its first '*' becomes a local time stamp in
        // yyyyMMdd'T'HHmmssSSS form; when there is no '*', its first '#' becomes the current epoch
        // milliseconds, so each run gets a new table name.
        if (TextUtils.isEmpty(tableId) == false){
            int i = tableId.indexOf('*');
            if (i > -1){
                String timeStamp = new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS").format(System.currentTimeMillis());
                tableId = tableId.substring(0, i) + timeStamp + tableId.substring(i+1);
            }
            else {
                i = tableId.indexOf('#');
                if (i > -1) {
                    String timeStamp = Long.toString(System.currentTimeMillis());
                    tableId = tableId.substring(0, i) + timeStamp + tableId.substring(i + 1);
                }
            }
            node.put("tableId", tableId);
        }
        return node;
    }
}

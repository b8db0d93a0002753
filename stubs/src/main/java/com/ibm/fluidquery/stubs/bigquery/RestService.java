/*
 * Stand-in for the BigQuery service's REST API, which can't be had here: the calls the driver
 * makes, with the JSON shapes the service answers with.
 *   POST /oauth2/v4/token, /o/oauth2/token, /token       access tokens (TokenService)
 *   GET  /bigquery/v2/projects                             projects.list
 *   GET  /bigquery/v2/projects/{p}/datasets                datasets.list
 *   GET  /bigquery/v2/projects/{p}/datasets/{d}/tables     tables.list
 *   GET  /bigquery/v2/projects/{p}/datasets/{d}/tables/{t} tables.get, with the schema
 *   POST /bigquery/v2/projects/{p}/jobs                    jobs.insert (query jobs, dryRun too)
 *   GET  /bigquery/v2/projects/{p}/jobs/{j}                jobs.get
 *   POST /bigquery/v2/projects/{p}/queries                 jobs.query, first page
 *   GET  /bigquery/v2/projects/{p}/queries/{j}             jobs.getQueryResults, paged by
 *                                                          maxResults and pageToken or startIndex
 * Lists are paged by maxResults and pageToken. Errors come as {"error": {...}} with the status.
 */
package com.ibm.fluidquery.stubs.bigquery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class RestService implements HttpHandler
{
    private static final String API = "/bigquery/v2/";

    private final QueryRunner runner;
    private final TokenService tokens;
    private final AtomicLong etag = new AtomicLong();

    RestService(QueryRunner runner, TokenService tokens)
    {
        this.runner = runner;
        this.tokens = tokens;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = TokenService.parseForm(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
            byte[] body;
            try (InputStream in = exchange.getRequestBody())
            {
                body = in.readAllBytes();
            }
            if (method.equals("POST") && (path.equals("/token") || path.equals("/oauth2/v4/token") || path.equals("/o/oauth2/token")))
            {
                Object[] answer = tokens.token(TokenService.parseForm(new String(body, StandardCharsets.UTF_8)),
                        exchange.getRequestHeaders().getFirst("Authorization"));
                send(exchange, (Integer) answer[0], (JsonNode) answer[1]);
                return;
            }
            if (!path.startsWith(API))
                throw new ServiceException(404, "notFound", "Not found: " + path);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (!tokens.accepts(authorization))
            {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"stand-in\", error=\"invalid_token\"");
                throw new ServiceException(401, authorization == null ? "required" : "authError", authorization == null
                        ? "Request is missing required authentication credential. Expected OAuth 2 access token, login cookie or other valid authentication credential."
                        : "Request had invalid authentication credentials. Expected OAuth 2 access token, login cookie or other valid authentication credential.");
            }
            String[] parts = path.substring(API.length()).split("/");
            for (int i = 0; i < parts.length; i++)
                parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
            JsonNode request = body.length == 0 ? TableField.JSON.objectNode() : TokenService.MAPPER.readTree(body);
            send(exchange, 200, route(method, parts, query, request));
        }
        catch (ServiceException e)
        {
            send(exchange, e.status, e.toJson());
        }
        catch (SQLException | RuntimeException e)
        {
            send(exchange, 500, new ServiceException(500, "internalError", String.valueOf(e)).toJson());
        }
    }

    private JsonNode route(String method, String[] parts, Map<String, String> query, JsonNode request)
            throws ServiceException, SQLException
    {
        if (!parts[0].equals("projects"))
            throw new ServiceException(404, "notFound", "Not found: " + String.join("/", parts));
        if (parts.length == 1)
            return projects(query);
        if (!parts[1].equals(runner.project))
            throw ServiceException.notFound("Project " + parts[1]);
        String resource = parts.length > 2 ? parts[2] : "";
        if (resource.equals("datasets") && method.equals("GET"))
        {
            if (parts.length == 3)
                return datasets(query);
            runner.checkDataset(parts[3]);
            if (parts.length == 4)
                return dataset(parts[3]);
            if (parts.length == 5 && parts[4].equals("tables"))
                return tables(parts[3], query);
            if (parts.length == 6 && parts[4].equals("tables"))
                return table(parts[3], parts[5]);
        }
        else if (resource.equals("jobs") && method.equals("POST") && parts.length == 3)
            return insertJob(request);
        else if (resource.equals("jobs") && method.equals("GET") && parts.length == 4)
        {
            QueryRunner.Job job = runner.job(parts[3]);
            return jobJson(job, TableField.JSON.objectNode());
        }
        else if (resource.equals("queries") && method.equals("POST") && parts.length == 3)
        {
            QueryRunner.Job job = runner.run(request, request.path("dryRun").asBoolean(false), null, request.path("location").asText(null), 0);
            return results(job, request.path("maxResults").asLong(Long.MAX_VALUE), 0, "bigquery#queryResponse");
        }
        else if (resource.equals("queries") && method.equals("GET") && parts.length == 4)
        {
            QueryRunner.Job job = runner.job(parts[3]);
            long start = query.containsKey("startIndex") ? parseLong(query.get("startIndex"))
                    : query.containsKey("pageToken") ? parseLong(query.get("pageToken")) : 0;
            return results(job, query.containsKey("maxResults") ? parseLong(query.get("maxResults")) : Long.MAX_VALUE, start,
                    "bigquery#getQueryResultsResponse");
        }
        throw new ServiceException(404, "notFound", "Not found: " + method + ' ' + String.join("/", parts));
    }

    private static long parseLong(String text) throws ServiceException
    {
        try
        {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            throw new ServiceException(400, "invalid", "Invalid value: " + text);
        }
    }

    /** The items from start, at most maxResults of them, and the token of the next page. */
    private static <T> List<T> page(List<T> items, Map<String, String> query, ObjectNode answer) throws ServiceException
    {
        int start = query.containsKey("pageToken") ? (int) parseLong(query.get("pageToken")) : 0;
        long max = query.containsKey("maxResults") ? parseLong(query.get("maxResults")) : 50;
        int end = (int) Math.min(items.size(), start + Math.max(1, max));
        if (end < items.size())
            answer.put("nextPageToken", String.valueOf(end));
        return items.subList(Math.min(start, items.size()), end);
    }

    private JsonNode projects(Map<String, String> query) throws ServiceException
    {
        ObjectNode answer = TableField.JSON.objectNode();
        answer.put("kind", "bigquery#projectList");
        answer.put("etag", etag());
        ArrayNode list = answer.putArray("projects");
        // Only the runner's single project is listed, with totalItems fixed at 1, unlike
        // projects.list, which lists every project the caller can see.
        for (String id : page(List.of(runner.project), query, answer))
        {
            ObjectNode p = list.addObject();
            p.put("kind", "bigquery#project");
            p.put("id", id);
            p.putObject("projectReference").put("projectId", id);
            p.put("friendlyName", id);
        }
        answer.put("totalItems", 1);
        return answer;
    }

    private JsonNode datasets(Map<String, String> query) throws ServiceException, SQLException
    {
        ObjectNode answer = TableField.JSON.objectNode();
        answer.put("kind", "bigquery#datasetList");
        answer.put("etag", etag());
        ArrayNode list = answer.putArray("datasets");
        for (String name : page(runner.datasets(), query, answer))
        {
            ObjectNode d = list.addObject();
            d.put("kind", "bigquery#dataset");
            d.put("id", runner.project + ':' + name);
            d.set("datasetReference", reference(name, null));
            d.put("location", "US");
        }
        return answer;
    }

    private JsonNode dataset(String name)
    {
        ObjectNode d = TableField.JSON.objectNode();
        d.put("kind", "bigquery#dataset");
        d.put("etag", etag());
        d.put("id", runner.project + ':' + name);
        d.set("datasetReference", reference(name, null));
        d.put("location", "US");
        return d;
    }

    private JsonNode tables(String dataset, Map<String, String> query) throws ServiceException, SQLException
    {
        ObjectNode answer = TableField.JSON.objectNode();
        answer.put("kind", "bigquery#tableList");
        answer.put("etag", etag());
        List<String[]> all = runner.tables(dataset);
        ArrayNode list = answer.putArray("tables");
        for (String[] t : page(all, query, answer))
        {
            ObjectNode item = list.addObject();
            item.put("kind", "bigquery#table");
            item.put("id", runner.project + ':' + dataset + '.' + t[0]);
            item.set("tableReference", reference(dataset, t[0]));
            item.put("type", t[1]);
        }
        answer.put("totalItems", all.size());
        return answer;
    }

    private JsonNode table(String dataset, String table) throws ServiceException, SQLException
    {
        QueryRunner.TableData data = runner.table(dataset, table, false);
        ObjectNode t = TableField.JSON.objectNode();
        t.put("kind", "bigquery#table");
        t.put("etag", etag());
        t.put("id", runner.project + ':' + dataset + '.' + table);
        t.set("tableReference", reference(dataset, table));
        if (data.description != null)
            t.put("description", data.description);
        t.set("schema", TableField.schemaJson(data.schema));
        if (data.type.equals("TABLE"))
            t.put("numRows", String.valueOf(runner.table(dataset, table, true).rows.size()));
        t.put("type", data.type);
        t.put("location", "US");
        return t;
    }

    private ObjectNode reference(String dataset, String table)
    {
        ObjectNode r = TableField.JSON.objectNode();
        r.put("projectId", runner.project);
        r.put("datasetId", dataset);
        if (table != null)
            r.put("tableId", table);
        return r;
    }

    private JsonNode insertJob(JsonNode request) throws ServiceException
    {
        JsonNode configuration = request.path("configuration");
        // Load, copy and extract jobs, which the real service runs, are refused here with 400.
        if (!configuration.has("query"))
            throw new ServiceException(400, "invalid", "Only query jobs are supported: configuration.query is missing");
        JsonNode reference = request.path("jobReference");
        QueryRunner.Job job = runner.run(configuration.get("query"), configuration.path("dryRun").asBoolean(false),
                reference.path("jobId").asText(null), reference.path("location").asText(null),
                configuration.path("jobTimeoutMs").asLong(0));
        return jobJson(job, (ObjectNode) configuration.get("query").deepCopy());
    }

    /** The job resource of jobs.insert and jobs.get. */
    private JsonNode jobJson(QueryRunner.Job job, ObjectNode queryConfiguration)
    {
        ObjectNode j = TableField.JSON.objectNode();
        j.put("kind", "bigquery#job");
        j.put("etag", etag());
        j.put("id", runner.project + ':' + job.location + '.' + job.id);
        ObjectNode configuration = j.putObject("configuration");
        if (job.schema != null)
            queryConfiguration.set("destinationTable", reference(QueryRunner.RESULTS_DATASET, "anon_" + job.id));
        // Priority is always overwritten with INTERACTIVE, even where the request asked for BATCH,
        // which the real service keeps.
        queryConfiguration.put("priority", "INTERACTIVE");
        configuration.set("query", queryConfiguration);
        configuration.put("jobType", "QUERY");
        if (job.dryRun)
            configuration.put("dryRun", true);
        ObjectNode reference = j.putObject("jobReference");
        reference.put("projectId", runner.project);
        reference.put("jobId", job.id);
        reference.put("location", job.location);
        ObjectNode statistics = j.putObject("statistics");
        statistics.put("creationTime", String.valueOf(job.created));
        statistics.put("startTime", String.valueOf(job.created));
        statistics.put("endTime", String.valueOf(job.created));
        // Byte counts are always zero and cacheHit is always false, unlike the service, which
        // reports the bytes a query processed and whether the cache answered it.
        statistics.put("totalBytesProcessed", "0");
        ObjectNode queryStatistics = statistics.putObject("query");
        queryStatistics.put("totalBytesProcessed", "0");
        queryStatistics.put("cacheHit", false);
        queryStatistics.put("statementType", job.statementType);
        if (job.dryRun && job.schema != null)
            queryStatistics.set("schema", TableField.schemaJson(job.schema));
        if (job.dryRun && !job.parameterTypes.isEmpty())
        {
            ArrayNode parameters = queryStatistics.putArray("undeclaredQueryParameters");
            for (String type : job.parameterTypes)
                parameters.addObject().putObject("parameterType").put("type", type);
        }
        if (!job.dryRun && QueryRunner.isDml(job))
            queryStatistics.put("numDmlAffectedRows", String.valueOf(job.affectedRows));
        // Jobs are reported DONE as soon as they are inserted, so clients never see the PENDING or
        // RUNNING states the real service returns while a query runs.
        j.putObject("status").put("state", "DONE");
        return j;
    }

    /**
     * A page of a job's results, the fields in the service's order: the schema, the job
     * reference, totalRows and pageToken come before the rows.
     */
    private JsonNode results(QueryRunner.Job job, long maxResults, long start, String kind)
    {
        ObjectNode r = TableField.JSON.objectNode();
        r.put("kind", kind);
        r.put("etag", etag());
        if (job.schema != null)
            r.set("schema", TableField.schemaJson(job.schema));
        ObjectNode reference = r.putObject("jobReference");
        reference.put("projectId", runner.project);
        reference.put("jobId", job.id);
        reference.put("location", job.location);
        if (QueryRunner.isDml(job))
            r.put("numDmlAffectedRows", String.valueOf(job.affectedRows));
        r.put("totalRows", String.valueOf(job.rows.size()));
        int from = (int) Math.min(Math.max(0, start), job.rows.size());
        int to = (int) Math.min(job.rows.size(), from + Math.max(1, Math.min(maxResults, Integer.MAX_VALUE)));
        if (to < job.rows.size())
            r.put("pageToken", String.valueOf(to));
        if (to > from)
        {
            ArrayNode rows = r.putArray("rows");
            for (Object[] row : job.rows.subList(from, to))
            {
                ArrayNode cells = rows.addObject().putArray("f");
                for (int i = 0; i < row.length; i++)
                    cells.add(job.schema.get(i).cell(row[i]));
            }
        }
        r.put("totalBytesProcessed", "0");
        // jobComplete is always true, unlike jobs.query and getQueryResults, which return false
        // when a query outlasts the request's timeout.
        r.put("jobComplete", true);
        r.put("cacheHit", false);
        return r;
    }

    private String etag()
    {
        // A new etag comes from a counter on every response, even for an unchanged resource,
        // unlike the service, whose etag stays the same while the resource is unchanged.
        return "\"" + Long.toHexString(etag.incrementAndGet()) + "\"";
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException
    {
        byte[] bytes = TokenService.MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}

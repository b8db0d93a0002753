/*
 * Stand-in for the BigQuery service, which can't be had here: the query side. Its data lives in
 * an in-memory H2 database named after the project, one schema per dataset, loaded from an SQL
 * script at start. Standard (and legacy) SQL as the driver sends it is turned into H2's SQL and
 * run there; every answer is computed from that data. Jobs keep their results for paging and for
 * the Storage Read API, which reads them as the job's anonymous destination table.
 */
package com.ibm.fluidquery.stubs.bigquery;

import com.fasterxml.jackson.databind.JsonNode;
import org.h2.api.ErrorCode;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class QueryRunner
{
    /** Dataset of the jobs' anonymous destination tables; not listed, like the service's own. */
    static final String RESULTS_DATASET = "_results";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** TIMESTAMP parameter text, e.g. "2020-01-02 10:11:12.5" with an optional zone. */
    private static final DateTimeFormatter TIMESTAMP_TEXT = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE).optionalStart().appendLiteral('T').optionalEnd()
            .optionalStart().appendLiteral(' ').optionalEnd().append(DateTimeFormatter.ISO_LOCAL_TIME)
            .optionalStart().appendLiteral(' ').optionalEnd().optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendLiteral("UTC").optionalEnd()
            .parseDefaulting(ChronoField.OFFSET_SECONDS, 0).toFormatter(Locale.ROOT);

    /** A job and its result. */
    static final class Job
    {
        String id;
        String location;
        String statementType;
        boolean dryRun;
        /** Result schema of a query, null for other statements. */
        List<TableField> schema;
        List<Object[]> rows = Collections.emptyList();
        long affectedRows;
        /** Types of the parameters a dry run found, in standard SQL names. */
        List<String> parameterTypes = Collections.emptyList();
        long created;
    }

    /** A table's schema and rows. */
    static final class TableData
    {
        final List<TableField> schema;
        final List<Object[]> rows;
        final String type;
        final String description;

        TableData(List<TableField> schema, List<Object[]> rows, String type, String description)
        {
            this.schema = schema;
            this.rows = rows;
            this.type = type;
            this.description = description;
        }
    }

    final String project;
    private final String url;
    /**
     * Jobs are never removed from this map, so a job's results and its anonymous destination table
     * stay readable until the JVM ends, whereas BigQuery lets the anonymous result tables of query
     * jobs expire after about a day.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    QueryRunner(String project)
    {
        this.project = project;
        // CASE_INSENSITIVE_IDENTIFIERS lets dataset and table names match in any case here, unlike
        // BigQuery, where dataset and table names are case-sensitive by default; column names are
        // case-insensitive in both.
        this.url = "jdbc:h2:mem:" + project
                + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;TIME ZONE=UTC";
    }

    Connection connect() throws SQLException
    {
        return DriverManager.getConnection(url, "sa", "");
    }

    /** Runs the SQL script (H2 syntax) that makes and fills the datasets. */
    void load(String script) throws SQLException
    {
        try (Connection c = connect(); Statement s = c.createStatement())
        {
            s.execute("RUNSCRIPT FROM '" + script.replace("'", "''") + "' CHARSET 'UTF-8'");
        }
    }

    void shutdown()
    {
        try (Connection c = connect(); Statement s = c.createStatement())
        {
            s.execute("SHUTDOWN");
        }
        catch (SQLException e)
        {
            // already gone
        }
    }

    /** The datasets: the schemas that hold the data. */
    List<String> datasets() throws SQLException
    {
        List<String> names = new ArrayList<>();
        try (Connection c = connect(); ResultSet r = c.getMetaData().getSchemas())
        {
            while (r.next())
            {
                String name = r.getString("TABLE_SCHEM");
                if (!name.equalsIgnoreCase("information_schema") && !(name.equalsIgnoreCase("public") && tables(name).isEmpty()))
                    names.add(name);
            }
        }
        return names;
    }

    void checkDataset(String dataset) throws SQLException, ServiceException
    {
        if (!datasets().contains(dataset))
            throw ServiceException.notFound("Dataset " + project + ':' + dataset);
    }

    /** Names and types (TABLE or VIEW) of the tables of a dataset. */
    List<String[]> tables(String dataset) throws SQLException
    {
        List<String[]> names = new ArrayList<>();
        try (Connection c = connect(); ResultSet r = c.getMetaData().getTables(null, dataset, null, null))
        {
            while (r.next())
            {
                if (dataset.equals(r.getString("TABLE_SCHEM")))
                    names.add(new String[] { r.getString("TABLE_NAME"), r.getString("TABLE_TYPE").contains("VIEW") ? "VIEW" : "TABLE" });
            }
        }
        return names;
    }

    /** A table with its rows, or a job's anonymous destination table. */
    TableData table(String dataset, String table, boolean withRows) throws SQLException, ServiceException
    {
        if (RESULTS_DATASET.equals(dataset))
        {
            Job job = jobs.get(table.substring(table.indexOf('_') + 1));
            if (job == null || job.schema == null || job.dryRun)
                throw ServiceException.notFound("Table " + project + ':' + dataset + '.' + table);
            return new TableData(job.schema, job.rows, "TABLE", null);
        }
        checkDataset(dataset);
        try (Connection c = connect())
        {
            DatabaseMetaData meta = c.getMetaData();
            String type = null;
            String description = null;
            try (ResultSet r = meta.getTables(null, dataset, table, null))
            {
                while (r.next())
                {
                    if (dataset.equals(r.getString("TABLE_SCHEM")) && table.equals(r.getString("TABLE_NAME")))
                    {
                        type = r.getString("TABLE_TYPE").contains("VIEW") ? "VIEW" : "TABLE";
                        description = r.getString("REMARKS");
                    }
                }
            }
            if (type == null)
                throw ServiceException.notFound("Table " + project + ':' + dataset + '.' + table);
            try (Statement s = c.createStatement();
                 ResultSet r = s.executeQuery("SELECT * FROM " + quote(dataset) + '.' + quote(table) + (withRows ? "" : " WHERE 1=0")))
            {
                List<TableField> schema = schema(r.getMetaData());
                return new TableData(schema, withRows ? rows(r, schema) : Collections.emptyList(), type,
                        description == null || description.isEmpty() ? null : description);
            }
        }
    }

    Job job(String jobId) throws ServiceException
    {
        Job job = jobs.get(jobId);
        if (job == null)
            throw ServiceException.notFound("Job " + project + ":US." + jobId);
        return job;
    }

    /**
     * Runs (or, for a dry run, only checks and types) the query of a job configuration
     * ({"query", "useLegacySql", "defaultDataset", "queryParameters"}, as jobs.insert and
     * jobs.query take it) in a job of the given id (a new one when null); a job that runs longer
     * than its timeout (jobTimeoutMs, 0 for none) fails.
     */
    Job run(JsonNode query, boolean dryRun, String jobId, String location, long timeoutMs) throws ServiceException
    {
        if (!query.hasNonNull("query"))
            throw new ServiceException(400, "invalid", "Required parameter is missing: query");
        Job job = new Job();
        job.id = jobId == null || jobId.isEmpty() ? newJobId() : jobId;
        if (jobs.containsKey(job.id))
            throw new ServiceException(409, "duplicate", "Already Exists: Job " + project + ':' + location + '.' + job.id);
        // A job without a location always gets US here, and the not-found messages of job() and
        // error() also always name US, whereas BigQuery takes the location from the datasets the
        // query uses.
        job.location = location == null || location.isEmpty() ? "US" : location;
        job.dryRun = dryRun;
        job.created = System.currentTimeMillis();
        boolean legacy = query.path("useLegacySql").asBoolean(false);
        List<String> parameterNames = new ArrayList<>();
        String sql = translate(query.get("query").asText(), legacy, parameterNames);
        job.statementType = statementType(sql);
        try (Connection c = connect())
        {
            JsonNode dataset = query.path("defaultDataset");
            if (dataset.hasNonNull("datasetId"))
            {
                String projectId = dataset.path("projectId").asText(project);
                if (!project.equals(projectId))
                    throw ServiceException.notFound("Project " + projectId);
                checkDataset(dataset.get("datasetId").asText());
                c.setSchema(dataset.get("datasetId").asText());
            }
            sql = resolveFields(c, sql);
            try (PreparedStatement s = c.prepareStatement(sql))
            {
                if (dryRun)
                {
                    ResultSetMetaData meta = s.getMetaData();
                    job.schema = meta == null ? null : schema(meta);
                    ParameterMetaData parameters = s.getParameterMetaData();
                    job.parameterTypes = new ArrayList<>();
                    for (int i = 1; i <= parameters.getParameterCount(); i++)
                        job.parameterTypes.add(TableField.of("p", parameters.getParameterTypeName(i), true).standardType());
                }
                else
                {
                    bind(s, query.path("queryParameters"), parameterNames);
                    if (timeoutMs > 0)
                        s.setQueryTimeout((int) ((timeoutMs + 999) / 1000));
                    if (s.execute())
                    {
                        try (ResultSet r = s.getResultSet())
                        {
                            job.schema = schema(r.getMetaData());
                            job.rows = rows(r, job.schema);
                        }
                    }
                    else
                        job.affectedRows = Math.max(0, s.getUpdateCount());
                }
            }
        }
        catch (SQLException e)
        {
            throw error(e);
        }
        jobs.put(job.id, job);
        return job;
    }

    /**
     * The statement as H2 reads it. A name a.b that H2 can't resolve as a column of a table is,
     * as the service reads it, the field b of the RECORD column a: H2 writes that (a).b.
     */
    private static String resolveFields(Connection c, String sql) throws SQLException
    {
        while (true)
        {
            try (PreparedStatement s = c.prepareStatement(sql))
            {
                return sql;
            }
            catch (SQLException e)
            {
                // Column "a.b" not found
                String[] path = e.getMessage().replaceFirst("(?s)^[^\"]*\"([^\"]*)\".*", "$1").split("\\.");
                if (e.getErrorCode() != ErrorCode.COLUMN_NOT_FOUND_1 || path.length < 2)
                    throw e;
                String column = "";
                String quoted = "";
                for (int i = 0; i < path.length - 1; i++)
                {
                    column += (i > 0 ? "\\." : "") + "\"?" + Pattern.quote(path[i]) + "\"?";
                    quoted += (i > 0 ? "." : "") + quote(path[i]);
                }
                String field = "\\.\"?" + Pattern.quote(path[path.length - 1]) + "\"?";
                String resolved = sql.replaceAll("(?i)(?<![\\w\")])" + column + field + "(?![\\w\"])",
                        Matcher.quoteReplacement('(' + quoted + ")." + quote(path[path.length - 1])));
                if (resolved.equals(sql))
                    throw e;
                sql = resolved;
            }
        }
    }

    static String newJobId()
    {
        byte[] bytes = new byte[21];
        RANDOM.nextBytes(bytes);
        return "job_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The service's word for the kind of statement, e.g. SELECT, INSERT or CREATE_TABLE. */
    static String statementType(String sql)
    {
        String[] words = sql.trim().replaceAll("^\\(+", "").toUpperCase(Locale.ROOT).split("\\s+");
        switch (words[0])
        {
            case "SELECT":
            case "WITH":
            case "VALUES":
                return "SELECT";
            case "CREATE":
            case "DROP":
            case "ALTER":
                String object = words.length > 1 ? words[1] : "";
                if (object.equals("OR") && words.length > 3)
                    object = words[3];
                // Any object other than VIEW or SCHEMA counts as a table here. CREATE FUNCTION f
                // gives CREATE_TABLE, where BigQuery reports CREATE_FUNCTION. CREATE TABLE t AS
                // SELECT also gives CREATE_TABLE, where BigQuery reports CREATE_TABLE_AS_SELECT.
                // With OR REPLACE the object is the fourth word, so CREATE OR REPLACE VIEW v gives
                // CREATE_VIEW.
                return words[0] + '_' + (object.equals("VIEW") || object.equals("SCHEMA") ? object : "TABLE");
            default:
                return words[0];
        }
    }

    private static boolean isDml(String statementType)
    {
        return statementType.equals("INSERT") || statementType.equals("UPDATE") || statementType.equals("DELETE")
                || statementType.equals("MERGE");
    }

    static boolean isDml(Job job)
    {
        return isDml(job.statementType);
    }

    /** The field names of a result: unnamed columns become f0_, f1_, ... as the service names them. */
    static List<TableField> schema(ResultSetMetaData meta) throws SQLException
    {
        List<TableField> schema = new ArrayList<>();
        int unnamed = 0;
        for (int i = 1; i <= meta.getColumnCount(); i++)
        {
            String name = meta.getColumnLabel(i);
            if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*"))
                name = "f" + unnamed++ + '_';
            schema.add(TableField.of(name, meta.getColumnTypeName(i), meta.isNullable(i) != ResultSetMetaData.columnNoNulls));
        }
        return schema;
    }

    static List<Object[]> rows(ResultSet r, List<TableField> schema) throws SQLException
    {
        List<Object[]> rows = new ArrayList<>();
        while (r.next())
        {
            Object[] row = new Object[schema.size()];
            for (int i = 0; i < row.length; i++)
                row[i] = schema.get(i).readColumn(r, i + 1);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Binds the query parameters: positional ones in order, named ones (@name, whose places the
     * translation listed in names) by name.
     */
    private static void bind(PreparedStatement s, JsonNode parameters, List<String> names) throws SQLException, ServiceException
    {
        int count = s.getParameterMetaData().getParameterCount();
        for (int i = 0; i < count; i++)
        {
            JsonNode parameter = null;
            if (names.isEmpty())
                parameter = parameters.get(i);
            else
            {
                for (JsonNode p : parameters)
                    if (names.get(i).equalsIgnoreCase(p.path("name").asText()))
                        parameter = p;
            }
            if (parameter == null)
                throw ServiceException.invalid("Query parameter " + (names.isEmpty() ? String.valueOf(i + 1) : "'" + names.get(i) + "'")
                        + " not found");
            JsonNode value = parameter.path("parameterValue").path("value");
            String type = parameter.path("parameterType").path("type").asText("STRING");
            s.setObject(i + 1, value.isNull() || value.isMissingNode() ? null : parameterValue(type, value.asText()));
        }
    }

    private static Object parameterValue(String type, String text) throws ServiceException
    {
        try
        {
            switch (type)
            {
                case "INT64":
                    return Long.valueOf(text);
                case "FLOAT64":
                    return Double.valueOf(text);
                case "NUMERIC":
                case "BIGNUMERIC":
                    return new BigDecimal(text);
                case "BOOL":
                    return Boolean.valueOf(text);
                case "BYTES":
                    return Base64.getDecoder().decode(text);
                case "DATE":
                    return LocalDate.parse(text);
                case "TIME":
                    return LocalTime.parse(text);
                case "DATETIME":
                    return LocalDateTime.parse(text.replace(' ', 'T'));
                case "TIMESTAMP":
                    return OffsetDateTime.parse(text.trim(), TIMESTAMP_TEXT).withOffsetSameInstant(ZoneOffset.UTC);
                default:
                    return text;
            }
        }
        catch (RuntimeException e)
        {
            throw ServiceException.invalid("Invalid " + type + " value: " + text);
        }
    }

    /** An H2 error as the service would give it. */
    ServiceException error(SQLException e)
    {
        String message = e.getMessage();
        int end = message.indexOf("; SQL statement:");
        if (end > 0)
            message = message.substring(0, end);
        String name = message.indexOf('"') >= 0 ? message.substring(message.indexOf('"') + 1, message.lastIndexOf('"')) : message;
        switch (e.getErrorCode())
        {
            case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1:
            case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_WITH_CANDIDATES_2:
            case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1:
                return ServiceException.notFound("Table " + project + ':' + name + " was not found in location US");
            case ErrorCode.SCHEMA_NOT_FOUND_1:
                return ServiceException.notFound("Dataset " + project + ':' + name + " was not found in location US");
            case ErrorCode.COLUMN_NOT_FOUND_1:
                return ServiceException.invalid("Unrecognized name: " + name);
            case ErrorCode.STATEMENT_WAS_CANCELED:
                return new ServiceException(400, "timeout", "Job execution was cancelled: Job timed out");
            case ErrorCode.SYNTAX_ERROR_1:
            case ErrorCode.SYNTAX_ERROR_2:
                return ServiceException.invalid("Syntax error: " + message);
            // Every other H2 error becomes a 400 invalid error whose message is H2's own text, cut
            // before "; SQL statement:". It does not carry the wording BigQuery would use.
            default:
                return ServiceException.invalid(message);
        }
    }

    static String quote(String identifier)
    {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /**
     * The H2 form of a statement in standard (or legacy) SQL: `a.b.c` and [p:d.t] paths become
     * quoted H2 names (the project is the database's catalog), "text" and 'text' with backslash
     * escapes become SQL string literals, # comments are dropped, the type names INT64, FLOAT64,
     * BOOL, STRING, BYTES, DATETIME and TIMESTAMP become H2's, and each @name becomes a ? whose
     * name goes to names.
     */
    static String translate(String sql, boolean legacy, List<String> names)
    {
        StringBuilder out = new StringBuilder(sql.length() + 16);
        int n = sql.length();
        int i = 0;
        while (i < n)
        {
            char c = sql.charAt(i);
            if (c == '#' || (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-'))
            {
                while (i < n && sql.charAt(i) != '\n')
                    i++;
            }
            else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*')
            {
                int close = sql.indexOf("*/", i + 2);
                i = close < 0 ? n : close + 2;
                out.append(' ');
            }
            else if (c == '\'' || (c == '"'))
            {
                StringBuilder text = new StringBuilder();
                i++;
                while (i < n && sql.charAt(i) != c)
                {
                    char t = sql.charAt(i++);
                    if (t == '\\' && i < n)
                    {
                        t = sql.charAt(i++);
                        // Only \n, \t and \r are decoded here; after any other backslash the next
                        // character is kept as it is. So '\x41' becomes 'x41', where BigQuery
                        // decodes hex and Unicode escapes.
                        t = t == 'n' ? '\n' : t == 't' ? '\t' : t == 'r' ? '\r' : t;
                    }
                    else if (t == c && i < n && sql.charAt(i) == c)
                        i++;
                    text.append(t);
                }
                i++;
                out.append('\'').append(text.toString().replace("'", "''")).append('\'');
            }
            else if (c == '`' || (legacy && c == '['))
            {
                int close = sql.indexOf(c == '`' ? '`' : ']', i + 1);
                if (close < 0)
                    close = n;
                String path = sql.substring(i + 1, close);
                if (c == '[')
                    path = path.replace(':', '.');
                String[] parts = path.split("\\.");
                for (int p = 0; p < parts.length; p++)
                    out.append(p > 0 ? "." : "").append(quote(parts[p]));
                i = close + 1;
            }
            else if (c == '@' && i + 1 < n && Character.isJavaIdentifierStart(sql.charAt(i + 1)))
            {
                int start = ++i;
                while (i < n && Character.isJavaIdentifierPart(sql.charAt(i)))
                    i++;
                names.add(sql.substring(start, i));
                out.append('?');
            }
            else if (Character.isJavaIdentifierStart(c))
            {
                int start = i;
                while (i < n && Character.isJavaIdentifierPart(sql.charAt(i)))
                    i++;
                String word = sql.substring(start, i);
                boolean qualified = (start > 0 && sql.charAt(start - 1) == '.') || (i < n && sql.charAt(i) == '.');
                out.append(qualified ? word : typeName(word));
            }
            else
            {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static String typeName(String word)
    {
        switch (word.toUpperCase(Locale.ROOT))
        {
            case "INT64":
                return "BIGINT";
            case "FLOAT64":
                return "DOUBLE PRECISION";
            case "BOOL":
                return "BOOLEAN";
            case "STRING":
                return "VARCHAR";
            case "BYTES":
                return "VARBINARY";
            case "DATETIME":
                return "TIMESTAMP";
            case "TIMESTAMP":
                return "TIMESTAMP WITH TIME ZONE";
            default:
                return word;
        }
    }
}

/*
 * Static helpers for a connection portal. They turn property errors into JSON, parse a JDBC URL
 * into driver properties and OAuth2 settings, open JDBC connections with a single retry, and read
 * schema metadata into an "entityList" JSON array. loadConfig parses the URL first and fills the
 * ConnectionConfig only when both a config and parsed properties exist. addNormalizedEntityList
 * loads TableEntry objects into two maps, nests foreign-key tables under the tables that reference
 * them through visitEntity and linkEntity, and then serializes the results. The visitEntity and
 * linkEntity calls of one listing share a single visitedNames set, so each nested table has only
 * one parent.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.portal;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.core.JsonProcessingException;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.ObjectMapper;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ArrayNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ObjectNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.AuthMethod;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.AuthType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.OAuth2Auth;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.SchemedUrl;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.GoogleBigQueryProperties;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseDataSource;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MetadataHelper {

    private MetadataHelper() {
        /* prevent instantiation */
    }

    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String JSON_CONTENT_TYPE = "application/json;charset=utf-8";

    public static final String SVG_CONTENT_TYPE = "image/svg+xml;charset=utf-8";

    public static final String PNG_CONTENT_TYPE = "image/png";

    public static final String HTML_CONTENT_TYPE = "text/html;charset=utf-8";

    /**
     * Keys lose their dots and are lower-cased, so "Auth.Type" becomes "authtype". Entries with a
     * null message are skipped. Two keys that differ only in dots or case collapse into one JSON
     * field, and the one put last wins.
     */
    public static ObjectNode toObjectNode(Map<String, ConnectionProperties2.PropertyError> connProps) {
        ObjectNode errorNode = TextUtils.JSON_MAPPER.createObjectNode();
        for (Map.Entry<String, ConnectionProperties2.PropertyError> propError : connProps.entrySet()) {
            if (propError.getValue().message != null) {
                errorNode.put(propError.getKey().replace(".", "").toLowerCase(), propError.getValue().message);
            }
        }
        return errorNode;
    }

    /**
     * Parse errors from either property registry are not thrown: they are stored under
     * "globalError" in connProps. If the first registry fails, props stays null and the method
     * returns early. If only the second fails, props is set and settings stays null. A malformed
     * authorization URI raises URISyntaxException after cfg.scope may already be set but before
     * tokenUri is written.
     */
    public static ConnectionProperties2 loadConfig(String adapterName, String jdbcUrl, Map<String, ConnectionProperties2.PropertyError> connProps, ConnectionConfig cfg) throws URISyntaxException {
        AbstractSqlDriver adapter = MetaDatabase.findAdapter(adapterName);
        GoogleBigQueryProperties options = MetaDatabase.findOptions(adapterName);
        ConnectionProperties settingsDef = MetaDatabase.findSettingsDef(adapterName);
        ConnectionProperties2 props = null;
        ConnectionProperties2 settings = null;
        try {
            String prefix = "jdbc:" + BaseDataSource.getSubProtocolPrefix() + ':';
            if (jdbcUrl.startsWith(prefix)) {
                String rest = jdbcUrl.substring(prefix.length());
                int sep = rest.indexOf(':');
                jdbcUrl = sep == -1 ? "" : rest.substring(sep + 1);
                if (jdbcUrl.startsWith("//")) {
                    // When there is no ';', indexOf returns -1 and substring(0) keeps the whole
                    // "//..." string.
                    jdbcUrl = jdbcUrl.substring(jdbcUrl.indexOf(';') + 1);
                }
            }
            props = options.getProperties().createProperties(adapter, jdbcUrl, connProps);
            settings = settingsDef.getRegistry().createProperties(adapter, jdbcUrl, connProps);
        } catch (PhoenixException editorError) {
            connProps.put("globalError", new ConnectionProperties2.PropertyError(editorError));
        }
        // Without a config object, or when parsing failed, only the parsed properties are returned
        // and no OAuth2 lookup happens.
        if (cfg == null || props == null) {
            return props;
        }
        // These three properties are read as plain, non-required strings, so an absent property
        // yields null instead of an exception.
        String authUrl = getProperty("AuthURI", "string", props, false);
        String tokenUrl = getProperty("TokenURI", "string", props, false);
        String scope = getProperty("Scope", "string", props, false);
        // The OAuth2 method's defaults are consulted only when a URL is missing. If both URLs are
        // set as properties, a missing scope stays null and cfg.scope is left unchanged.
        if (authUrl == null || tokenUrl == null) {
            // A statement context over an empty ConnectionContext is built only so the OAuth2
            // method can resolve its URIs and scope from the parsed properties.
            RequestContext jc = adapter.createStatement(new ConnectionContext(""), props, settings, null);
            AuthMethod authMethod = options.selectAuthMethod(AuthType.OAuth2.name());
            if (authMethod instanceof OAuth2Auth) {
                OAuth2Auth oauth2amethod = (OAuth2Auth) authMethod;
                SchemedUrl authUrls = oauth2amethod.getAuthUri(jc);
                SchemedUrl tokenUrls = oauth2amethod.getTokenUri(jc);
                // Explicit property values always take precedence: a default fills a slot only
                // when that slot is still null.
                if (authUrl == null && authUrls != null) {
                    authUrl = authUrls.url;
                }
                if (tokenUrl == null && tokenUrls != null) {
                    tokenUrl = tokenUrls.url;
                }
                if (scope == null) {
                    scope = oauth2amethod.getScope(jc);
                }
            }
        }
        if (authUrl != null) {
            // Only authUri is converted to a URI; the token URL is stored as the raw string.
            cfg.authUri = new URI(authUrl);
        }
        if (!TextUtils.isEmpty(scope)) {
            // The scope written to cfg is either the property or the OAuth2 method's default.
            cfg.scope = scope;
        }
        // Set unconditionally, so cfg.tokenUri becomes null when neither the property nor the
        // OAuth2 method supplies one, unlike authUri which is left untouched.
        cfg.tokenUri = tokenUrl;
        // Copied as is, so cfg.clientCredentialsMode becomes null when the property is absent.
        cfg.clientCredentialsMode = props.getString("ClientCredentialsMode");
        return props;
    }

    /**
     * For type "secret" (any case), the secret store is read first and converted to a String. If
     * no secret exists, the plain string value is used instead. The method throws only when
     * required is true and TextUtils.isEmpty reports the value empty.
     */
    public static String getProperty(String propName, String propType, ConnectionProperties2 props, boolean required) {
        String propValue = null;
        if (propType.equalsIgnoreCase("secret") && props.getSecret(propName) != null) {
            propValue = new String(props.getSecret(propName));
        } else {
            propValue = props.getString(propName);
        }

        if (TextUtils.isEmpty(propValue) && required) {
            throw PhoenixError.missingPropertyError(propName);
        }
        return propValue;
    }

    /**
     * Without a user, only the URL is passed; otherwise the password comes from the "pw" entry of
     * secSettings. On a failure accepted by shouldRetryWithNewMap, the call retries once with
     * ";CreateMap=ForceNew" appended. The retry passes forceNew=true, so recursion stops at one
     * level.
     */
    static Connection connect(String jdbcUrl, String user, Map<String, String> secSettings, boolean forceNew) throws SQLException {
        SQLException sqlError = null;
        try {
            return user == null || user.isEmpty() ? DriverManager.getConnection(jdbcUrl) : DriverManager.getConnection(jdbcUrl, user, secSettings.get("pw"));
        } catch (SQLException e) {
            if (forceNew || !shouldRetryWithNewMap(e)) {
                throw e;
            }
            sqlError = e;
        }
        try {
            // If the retry also fails, its error is discarded and the first failure is rethrown,
            // so callers see the original cause.
            return connect(jdbcUrl + ";CreateMap=ForceNew", user, secSettings, true);
        } catch (SQLException ignoreOnForceNew) {
            throw sqlError;
        }
    }

    static final String CONFIGURATION_QUERY = "SELECT CONTENT FROM _CONFIGURATION"; // no parameters

    static boolean shouldRetryWithNewMap(SQLException e) {
        // The absolute value is compared, so both 9090 and -9090 trigger a retry.
        return Math.abs(e.getErrorCode()) == 9090;
    }

    /**
     * Only the first row's CONTENT is copied. With no rows, result is left without a "restContent"
     * field.
     */
    static void addRestContent(Connection c, ObjectNode result) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(CONFIGURATION_QUERY)) {
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result.put("restContent", rs.getString("CONTENT"));
                }
            }
        }
    }

    /**
     * The LEFT JOIN keeps tables that no foreign key references, with FKTABLE_NAME null. A
     * referenced table yields one row per referencing table.
     */
    static final String NORMALIZED_ENTITY_LIST_QUERY = "SELECT DISTINCT TABLE_NAME ,FKTABLE_NAME, NORMALIZATION_TYPE, UIMETA FROM INFORMATION_SCHEMA.SYSTEM_TABLES_INTERNAL \r\n"
            + "LEFT JOIN INFORMATION_SCHEMA.SYSTEM_CROSSREFERENCE ON SYSTEM_TABLES_INTERNAL.TABLE_NAME = SYSTEM_CROSSREFERENCE.PKTABLE_NAME \r\n"
            + "WHERE TABLE_SCHEM=?";
    static final String ENTITY_LIST_QUERY = "SELECT DISTINCT TABLE_NAME ,UIMETA FROM INFORMATION_SCHEMA.SYSTEM_TABLES_INTERNAL WHERE TABLE_SCHEM=?";
    static final String PATHS_KEY = "paths";
    static final String META_PATH_KEY = "metaPath";

    /**
     * Tables are grouped by the last element of the "paths" array in their UIMETA JSON. For
     * example, paths ["a","b"] groups the table under "b". Rows with null UIMETA, or with a
     * missing or empty "paths" array, are dropped. Malformed UIMETA aborts the method with
     * JsonProcessingException.
     */
    static void addEntityList(Connection c, ObjectNode result, final String schemaName) throws SQLException, JsonProcessingException {
        Map<String, ArrayNode> entityList = new HashMap<>();

        ObjectMapper mapper = new ObjectMapper();
        try (PreparedStatement ps = c.prepareStatement(ENTITY_LIST_QUERY)) {
            ps.setString(1, schemaName);
            try (ResultSet rs = ps.executeQuery()) {
                String tableName;
                String uiMeta;
                while (rs.next()) {
                    tableName = rs.getString("TABLE_NAME");
                    uiMeta = rs.getString("UIMETA");
                    if (uiMeta != null) {
                        JsonNode uimetaJson = TextUtils.JSON_MAPPER.readTree(uiMeta);
                        if (uimetaJson.has(PATHS_KEY) && uimetaJson.get(PATHS_KEY).size() > 0) {
                            String pathsValues = uimetaJson.get(PATHS_KEY).get(uimetaJson.get(PATHS_KEY).size() - 1).asText();
                            ObjectNode entity = mapper.createObjectNode();
                            entity.put("entityName", tableName);
                            if (uimetaJson.has(META_PATH_KEY)) {
                                entity.put(META_PATH_KEY, uimetaJson.get(META_PATH_KEY).asText());
                            }
                            // The put is only needed for a newly created array; an existing array
                            // is already mutated in place.
                            ArrayNode array = (entityList.containsKey(pathsValues)) ? entityList.get(pathsValues) : TextUtils.JSON_MAPPER.createArrayNode();
                            array.add(entity);
                            entityList.put(pathsValues, array);
                        }
                    }
                }
            }
        }
        ArrayNode result2 = TextUtils.JSON_MAPPER.createArrayNode();
        // The array is attached before it is filled, and the lambda adds to the same instance.
        // Group order follows HashMap iteration, so it is not stable.
        result.set("entityList", result2);
        entityList.forEach((path, array) -> {
            ObjectNode tmp = mapper.createObjectNode();
            tmp.set(path, array);
            result2.add(tmp);
        });
    }

    /**
     * Rows with a non-null NORMALIZATION_TYPE go to fkTables, the rest to plainTables, so one name
     * can land in both maps. Each row adds its FKTABLE_NAME as a label, and the last metaPath seen
     * becomes the description. Elements of entityList are JSON strings, not nested objects.
     */
    static void addNormalizedEntityList(Connection c, ObjectNode result, final String schemaName) throws SQLException, JsonProcessingException {
        Map<String, TableEntry> plainTables = new HashMap<>();
        Map<String, TableEntry> fkTables = new HashMap<>();
        String tableName;
        String normalizationType;
        String fkTableName;
        String uiMeta;
        TableEntry entry;
        try (PreparedStatement ps = c.prepareStatement(NORMALIZED_ENTITY_LIST_QUERY)) {
            ps.setString(1, schemaName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tableName = rs.getString("TABLE_NAME");
                    fkTableName = rs.getString("FKTABLE_NAME");
                    normalizationType = rs.getString("NORMALIZATION_TYPE");
                    uiMeta = rs.getString("UIMETA");
                    entry = normalizationType != null ? getOrCreateEntity(tableName, fkTables) : getOrCreateEntity(tableName, plainTables);
                    if (fkTableName != null) {
                        entry.addLabel(fkTableName);
                    }
                    if (uiMeta != null) {
                        JsonNode uimetaJson = TextUtils.JSON_MAPPER.readTree(uiMeta);
                        if (uimetaJson.has(META_PATH_KEY)) {
                            entry.setDescription(uimetaJson.get(META_PATH_KEY).asText());
                        }
                    }
                }
            }
        }
        // collect all visited tables names
        Set<String> visitedNames = new HashSet<>();
        for (final Map.Entry<String, TableEntry> entityName : fkTables.entrySet()) {
            if (!entityName.getValue().getLabels().isEmpty()) {
                // Nesting is done before any serialization, so the plain tables written below
                // already carry their linked children.
                visitEntity(entityName.getValue(), visitedNames, fkTables);
            }
        }

        // collect all not visited tables names and link them
        ArrayNode result2 = TextUtils.JSON_MAPPER.createArrayNode();
        result.set("entityList", result2);

        ObjectMapper mapper = new ObjectMapper();
        for (final Map.Entry<String, TableEntry> entityName : plainTables.entrySet()) {
            if (!entityName.getValue().getLabels().isEmpty()) {
                // A plain table claims only fkTables entries not yet claimed during the visiting
                // pass.
                linkEntity(entityName.getValue(), visitedNames, fkTables);
            }
            result2.add(mapper.writeValueAsString(entityName.getValue()));
        }
        // visitedNames only ever receives fkTables keys, so equal sizes mean every foreign-key
        // table was nested somewhere. Otherwise, the unclaimed tables are emitted at top level.
        if (visitedNames.size() != fkTables.size()) {
            for (final Map.Entry<String, TableEntry> entityName : fkTables.entrySet()) {
                if (!visitedNames.contains(entityName.getKey())) {
                    result2.add(mapper.writeValueAsString(entityName.getValue()));
                }
            }
        }
    }

    /**
     * Each top-level visit starts with an empty ancestor path.
     */
    static void visitEntity(TableEntry entry, Set<String> visitedNames, Map<String, TableEntry> fkTables) {
        visitEntity(entry, visitedNames, fkTables, new HashSet<>());
    }

    /**
     * This is a depth-first walk that links an entry's children only after their own subtrees are
     * linked. Example: A labels B and B labels A. Visiting A puts A on the path, and visiting B
     * then skips A because A is on the path. B links nothing, and A claims B. A later visit of B
     * returns at once because B is already in visitedNames.
     */
    private static void visitEntity(TableEntry entry, Set<String> visitedNames, Map<String, TableEntry> fkTables, Set<String> onPath) {
        // An entry is skipped if it is already claimed by a parent, or if add fails because it is
        // already an ancestor on the current path.
        if (visitedNames.contains(entry.getName()) || !onPath.add(entry.getName())) {
            return;
        }
        Set<String> children = entry.getLabels();
        if (!children.isEmpty()) {
            for (final String child : children) {
                TableEntry entity = fkTables.get(child);
                if (entity != null) {
                    visitEntity(entity, visitedNames, fkTables, onPath);
                }
            }
            linkEntity(entry, visitedNames, fkTables, onPath);
        }
        // Removing the name lets a table reached through a different branch be visited again. Only
        // true cycles are cut.
        onPath.remove(entry.getName());
    }

    /**
     * Child names absent from fkTables are skipped; a child is attached only to the first entry
     * that claims it.
     */
    public static void linkEntity(TableEntry entry, Set<String> visitedNames, Map<String, TableEntry> fkTables) {
        linkEntity(entry, visitedNames, fkTables, Collections.<String>emptySet());
    }

    /** A child that is the entry itself or one of its ancestors (on the path) is not claimed. */
    private static void linkEntity(TableEntry entry, Set<String> visitedNames, Map<String, TableEntry> fkTables, Set<String> onPath) {
        // Children are linked in the iteration order of the label set, which decides ties between
        // entries that claim the same child.
        for (final String child : entry.getLabels()) {
            TableEntry linkEntity = fkTables.get(child);
            if (linkEntity == null || onPath.contains(linkEntity.getName())) {
                continue;
            }
            if (!visitedNames.contains(linkEntity.getName())) {
                entry.addChild(linkEntity);
            }
            visitedNames.add(linkEntity.getName());
        }
    }

    /**
     * There is one TableEntry per name per map, so repeated rows for a table accumulate labels on
     * the same object.
     */
    private static TableEntry getOrCreateEntity(String entityName, Map<String, TableEntry> tableDB) {
        TableEntry entry = null;
        if (tableDB.containsKey(entityName)) {
            entry = tableDB.get(entityName);
        } else {
            entry = new TableEntry(entityName);
            tableDB.put(entityName, entry);
        }
        return entry;
    }
}

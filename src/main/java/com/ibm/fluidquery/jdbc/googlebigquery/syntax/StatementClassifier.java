/*
 * Classifies a SQL statement for BigQuery. It returns the prepared handle with a statement type
 * code and a BigQuery dialect set. It returns null when the statement has no tokens, has an
 * unknown first keyword, targets INFORMATION_SCHEMA or SYSTEM_LOBS, or names a table found in a
 * schema whose isStale() is false. classify prepares the statement and tokenizes it in the chosen
 * dialect, then records parameter names. It next tries to bind a simple SELECT list to a native
 * routine's parameters, and otherwise switches on the first token's SqlKeywords code to locate the
 * target table. The private helpers hold no state and only read the request context.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.syntax;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DataSourceType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ExecutionHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.StatementKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.DatabaseMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.NestedMode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Schema2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.dbinfo.SchemaVisibility;

public class StatementClassifier {

    private StatementClassifier() {
        // do not instantiate
    }

    public static ExecutionHandle classify(RequestContext ctx, String sql) {

        // Syntax option 1 makes legacy SQL the default dialect, and any other value makes it
        // standard; a BigQuery dialect already on the prepared handle overrides this below.
        boolean forcefullyLegacy = ctx.getConfigOptions().getInteger("Syntax").intValue() == 1;

        ExecutionHandle result = ctx.prepareStatement(sql);

        // Only the two BigQuery dialects change the flag; other source types keep the configured
        // default, which then drives tokenizing and every dialect chosen below.
        if (result.getDataSourceType() != null) {
            switch (result.getDataSourceType()) {
                case GoogleBigQueryLegacy:
                    forcefullyLegacy = true;
                    break;
                case GoogleBigQueryStandard:
                    forcefullyLegacy = false;
                    break;
                default:
                    break;
            }
        }

        // The handle's SQL text is tokenized rather than the sql argument, so the text as held by
        // the handle is what gets classified.
        Token[] tokens = SqlTokenizer.tokenize(ctx, result.getSqlText(), forcefullyLegacy);

        if (tokens.length == 0) {
            return null;
        }

        Token token = tokens[0];
        // No code in either SqlKeywords map is 0, so a first token with code 0 gives no statement
        // type to choose.
        if (token.code == 0) {
            return null;
        }

        // Registers one name per parameter token, in order: the text after '@' for a named
        // parameter, so @id gives "id", and null for any other parameter form.
        for (Token t : tokens) {
            if (t.kind == TokenKind.PARAMETER) {
                result.addName(t.text.charAt(0) == '@' ? t.text.substring(1) : null);
            }
        }

        // A statement shaped SELECT a, b FROM routine that binds to a native routine goes to the
        // preview source and skips the keyword switch; if binding fails, classification continues
        // below.
        if (isSimpleSelectFrom(tokens)) {
            TableMetadata routine = findNativeRoutine(tokens, ctx);
            if (routine != null && bindRoutineArguments(tokens, routine, result)) {
                return result;
            }
        }

        int i = 0;
        switch (token.code) {
            // The type code is the first token's code. A second token with code 569 rejects the
            // statement, and a second token with code 902 is dropped from the array used
            // afterwards.
            case 4:
            case 55: // CREATE
            case 88: // DROP
                if (tokens.length >= 2 && tokens[1].code == 569) {
                    return null;
                }
                if (tokens.length >= 2 && tokens[1].code == 902) {
                    tokens = withoutToken(tokens, 1);
                }
                result.setTypeCode(tokens[0].code);
                break;
            case 79: // DELETE
                result.setTypeCode(79);
                i = 1;
                // i ends as the index of the target table token: 2 for DELETE FROM t and 1 for
                // DELETE t.
                if (i < tokens.length && tokens[i].code == 115) { // FROM
                    ++i;
                }
                break;
            case 135: // INSERT
                result.setTypeCode(135);
                i = 1;
                // The optional INTO is skipped the same way, so INSERT INTO t gives i = 2; MERGE
                // below follows the same rule.
                if (i < tokens.length && tokens[i].code == 141) { // INTO
                    ++i;
                }
                break;
            case 166: // MERGE
                result.setTypeCode(166);
                i = 1;
                if (i < tokens.length && tokens[i].code == 141) { // INTO
                    ++i;
                }
                break;
            case 251: // SELECT
                result.setTypeCode(251);
                /* An UNNEST makes the statement standard SQL; otherwise the table follows FROM. */
                for (int j = 0; j < tokens.length; ++j) {
                    if (tokens[j].code == 301) { // UNNEST
                        result.setDataSourceType(DataSourceType.GoogleBigQueryStandard);
                        return result;
                    }
                    // Only the first FROM counts, because i stays 0 until then; in SELECT x FROM
                    // t, FROM is at index 2, so i becomes 3.
                    if (tokens[j].code == 115 && i == 0) { // FROM
                        i = j + 1;
                    }
                }
                // A FROM at index j gives i of at least 1, so i == 0 means the SELECT has no FROM
                // and no table to check.
                if (i == 0) {
                    result.setDataSourceType(forcefullyLegacy
                        ? DataSourceType.GoogleBigQueryLegacy
                        : DataSourceType.GoogleBigQueryStandard);
                    return result;
                }
                break;
            case 303: // UPDATE
                result.setTypeCode(303);
                // In UPDATE t, the table directly follows the keyword.
                i = 1;
                break;
            case 319: // WITH
                result.setTypeCode(319);
                // WITH statements are marked standard whatever the Syntax option or the handle's
                // own dialect says.
                result.setDataSourceType(DataSourceType.GoogleBigQueryStandard);
                return result;
            default:
                return null;
        }

        // When the handle reports DML or DDL, the dialect is filled in only if none is set yet,
        // and no table lookup happens.
        if (result.getKind() == StatementKind.DML || result.getKind() == StatementKind.DDL) {
            result.setDataSourceTypeIfAbsent(forcefullyLegacy
                ? DataSourceType.GoogleBigQueryLegacy
                : DataSourceType.GoogleBigQueryStandard);
            return result;
        }

        // The keyword had nothing after it; for example, DELETE FROM has 2 tokens and leaves i at
        // 2.
        if (i >= tokens.length) {
            return null;
        }

        String dataset, name = tokens[i].text;
        // A name with both ':' and '.' (project:dataset.table) is legacy SQL, and a name with no
        // dot has no dataset. One dot splits dataset.table, so sales.orders gives sales and
        // orders. Two or more dots return with the configured dialect and no lookup.
        int dot = name.indexOf('.');
        if (name.indexOf(':') != -1 && dot != -1) {
            result.setDataSourceType(DataSourceType.GoogleBigQueryLegacy);
            return result;
        }
        else if (dot == -1) {
            dataset = "";
        }
        else if (dot == name.lastIndexOf('.')) {
            dataset = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        else {
            result.setDataSourceType(forcefullyLegacy
                ? DataSourceType.GoogleBigQueryLegacy
                : DataSourceType.GoogleBigQueryStandard);
            return result;
        }

        // The alias keeps the original case; when no dataset was written, the session Dataset
        // becomes the cache key.
        result.setAlias(name);
        if (dataset == null || dataset.isEmpty()) {
            dataset = ctx.getSessionOptions().getString("Dataset");
        }
        result.setCacheKey(dataset);

        // Unquoted identifiers are looked up in upper case, while quoted ones keep their case.
        if (tokens[i].kind == TokenKind.IDENTIFIER && !tokens[i].quoted) {
            name = name.toUpperCase();
        }

        if (dataset.equals("INFORMATION_SCHEMA") || dataset.equals("SYSTEM_LOBS")) {
            return null;
        }

        // The dataset is still empty here only if the session Dataset is empty. In that case the
        // single stale schema, if exactly one exists, supplies it; otherwise it stays empty and
        // enabled schemas are searched under any name.
        if (dataset.isEmpty()) {
            String defaultDataset = ctx.getSessionOptions().getString("Dataset");
            if (TextUtils.isEmpty(defaultDataset)) {
                /* Look for the native schemas of the database. */
                Schema2 candidateSchema = null;
                Schema2 otherSchema = null;
                for (Schema2 schema2 : ctx.getDatabaseMetadata().getSchemas()) {
                    if (!schema2.isStale()) {
                        continue;
                    }
                    // candidateSchema takes the first stale schema and otherSchema the second; a
                    // third ends the loop, because two already rule out a unique choice.
                    if (candidateSchema == null) {
                        candidateSchema = schema2;
                        continue;
                    }
                    if (otherSchema != null) {
                        break;
                    }
                    otherSchema = schema2;
                }
                if (candidateSchema != null && otherSchema == null) {
                    /* Exactly one native schema exists. */
                    dataset = candidateSchema.getName();
                }
            }
            else {
                dataset = defaultDataset;
            }
        }

        int schemaView = ctx.getSessionOptions().getInteger("SchemaView");
        DatabaseMetadata db = ctx.getDatabaseMetadata();
        // Searches the default schema first (j == -1), then each other schema, skipping the
        // default so it is not searched twice.
        for (int j = -1; j < db.getSchemaCount(); ++j) {
            Schema2 schema2;
            if (j == -1) {
                schema2 = db.getDefaultSchema();
            }
            else {
                schema2 = db.getSchema(j);
                if (schema2 == db.getDefaultSchema()) {
                    continue;
                }
            }
            if (SchemaVisibility.isHidden(schemaView, schema2)) {
                continue;
            }
            if (schema2.isStale()) {
                continue;
            }
            // With a dataset, only the schema of that name is searched; without one, enabled
            // schemas are searched under any name, and disabled ones must still match the dataset
            // name.
            if (!dataset.isEmpty() || !schema2.isEnabled()) {
                if (!dataset.equals(schema2.getName())) {
                    continue;
                }
            }
            TableMetadata tableEntry = schema2.getTableByName(name);
            if (tableEntry != null) {
                /*
                 * The table or view exists in a non-native schema.
                 */
                return null;
            }
        }

        // No searched schema holds the table, so the statement is marked with the configured
        // dialect.
        result.setDataSourceType(forcefullyLegacy
            ? DataSourceType.GoogleBigQueryLegacy
            : DataSourceType.GoogleBigQueryStandard);
        return result;
    }

    /**
     * True only for more than three tokens shaped SELECT … FROM identifier, for example SELECT a ,
     * b FROM t with 6 tokens; the tokens in between are checked by bindRoutineArguments.
     */
    private static boolean isSimpleSelectFrom(Token[] tokens) {
        if (tokens.length <= 3) {
            return false;
        }
        if (tokens[0].code != 251) { // SELECT
            return false;
        }
        if (tokens[tokens.length - 2].code != 115) { // FROM
            return false;
        }
        if (tokens[tokens.length - 1].kind != TokenKind.IDENTIFIER) {
            return false;
        }
        return true;
    }

    /**
     * Resolves the identifier after FROM as a routine and keeps it only when its options equal
     * NestedMode.NATIVE.
     */
    private static TableMetadata findNativeRoutine(Token[] tokens, RequestContext ctx) {
        TableMetadata routine = lookupRoutine(ctx, tokens[tokens.length - 1].text);
        if (routine == null) {
            return null;
        }
        if (routine.getOptions() != NestedMode.NATIVE) {
            return null;
        }
        return routine;
    }

    /**
     * Walks the select list in pairs: tokens[j] must be a comma when j > 0, and tokens[j+1] must
     * be an identifier naming a routine parameter. For SELECT a , b FROM t, cols gets 6/2 − 1 = 2
     * slots, filled at j = 0 and j = 2. SELECT a b FROM t fails because no comma is found at index
     * 2.
     */
    private static boolean bindRoutineArguments(Token[] tokens, TableMetadata routine, ExecutionHandle result) {
        ColumnMetadata[] cols = new ColumnMetadata[tokens.length / 2 - 1];
        for (int j = 0; j < tokens.length - 3; j += 2) {
            if (routine == null) {
                break;
            }
            if (j > 0) {
                // Each separator must be an OTHER token that is a comma.
                if (tokens[j].kind != TokenKind.OTHER || !",".equals(tokens[j].text)) {
                    return false;
                }
            }
            if (tokens[j + 1].kind != TokenKind.IDENTIFIER) {
                return false;
            }
            ColumnMetadata col = findRoutineParameter(routine, tokens[j + 1].text);
            if (col == null) {
                return false;
            }
            cols[j / 2] = col;
        }
        // The handle is changed only after every argument binds, and any earlier return leaves it
        // untouched.
        result.setTypeCode(251);
        result.setDataSourceType(DataSourceType.GoogleBigQueryPreview);
        result.setMetadata(routine, cols);
        return true;
    }

    /**
     * Builds the schema name project:dataset, defaulting to the session Project and Dataset. p:d.t
     * and p.d.t both give p, d and t; d.t keeps the session project; t keeps both defaults.
     */
    private static TableMetadata lookupRoutine(RequestContext ctx, String name) {
        String projectName = ctx.getSessionOptions().getString("Project");
        String datasetName = ctx.getSessionOptions().getString("Dataset");
        String tableName = name;

        int colon;

        colon = tableName.indexOf(':');
        if (colon > -1) {
            projectName = tableName.substring(0, colon);
            tableName = tableName.substring(colon + 1);
        }
        int dot1 = tableName.indexOf('.');
        int dot2 = tableName.lastIndexOf('.');
        // Without a colon, two or more dots mean the first part is the project.
        if (colon == -1 && dot1 != -1 && dot2 != -1 && dot1 != dot2) {
            projectName = tableName.substring(0, dot1);
            tableName = tableName.substring(dot1 + 1);
        }

        dot1 = tableName.indexOf('.');
        dot2 = tableName.lastIndexOf('.');
        // Once the project is removed, exactly one dot may remain for dataset.table, so a.b.c.d
        // returns null.
        if (dot1 != -1 && dot2 != -1) {
            if (dot1 != dot2) {
                return null;
            }
            datasetName = tableName.substring(0, dot1);
            tableName = tableName.substring(dot1 + 1);
        }

        String schemaName = projectName + ':' + datasetName;
        Schema2 schema = ctx.getDatabaseMetadata().getSchemaByName(schemaName);
        if (schema == null) {
            return null;
        }
        // Only a stale schema, which the classifier counts as native, can yield a routine.
        if (!schema.isStale()) {
            return null;
        }
        return schema.getTableByName(tableName);
    }

    /**
     * Matches on the part after the last dot, so t.x matches column x; a name with no dot is used
     * whole, because lastIndexOf returns -1.
     */
    private static ColumnMetadata findRoutineParameter(TableMetadata routine, String argumentName) {
        int position = argumentName.lastIndexOf('.');
        return routine.getColumnByName(argumentName.substring(position + 1));
    }

    /**
     * Copies the tokens before and after index into an array one shorter, so removing index 1 from
     * [A, B, C] gives [A, C]; index must lie inside the original array.
     */
    private static Token[] withoutToken(Token[] original, int index) {
        Token[] result = new Token[original.length - 1];
        if (index > 0) {
            System.arraycopy(original, 0, result, 0, index);
        }
        if (index < result.length) {
            System.arraycopy(original, index + 1, result, index, result.length - index);
        }
        return result;
    }
}

/*
 * Parses a comma-separated filter text once, in the constructor, into a list of PatternRule
 * objects, each holding optional schema, table and column patterns separated by colons. A
 * hand-written scanner walks the text through the shared offset field: parseFilters drives
 * readToken, which picks readQuotedToken for slash-enclosed tokens or readPlainToken otherwise,
 * and compilePattern turns each token into a Pattern, or null for match-all. A name matches when
 * any rule accepts it, and an empty rule list accepts everything. Instances are two-tier or
 * three-tier, and the tier-specific match methods reject the wrong kind.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class analyzes table name patterns and decides whether individual
 * names match them. A pattern enclosed in slashes is a regular expression,
 * an empty pattern or * matches everything, and any other pattern is
 * matched literally.
 */
public class SchemaFilter {
    private final boolean threeTier;
    private final List<PatternRule> rules = new LinkedList<PatternRule>();
    private final String filterText;
    /**
     * Scan position in filterText, advanced only by the parsing methods; it equals the text length
     * once everything is consumed.
     */
    private int offset;

    public SchemaFilter(String filterText, boolean threeTier) {
        this.threeTier = threeTier;
        this.filterText = filterText;
        this.offset = 0;
        parseFilters();
    }

    public boolean matchesSchema3(String schemaName) {
        if (!threeTier) {
            throw new IllegalArgumentException("Cannot use 3-tier option with 2-tier SchemaFilter instance");
        }
        // Passing null for table and column makes every rule check only its schema pattern.
        return matchesAny(schemaName, null, null);
    }

    public boolean matchesSchema2(String tableName) {
        if (threeTier) {
            throw new IllegalArgumentException("Cannot use 2-tier option with 3-tier SchemaFilter instance");
        }
        return matchesAny(null, tableName, null);
    }

    /**
     * Unlike the other match methods this accepts either tier; in a two-tier filter the rules have
     * no schema pattern, so the schema name has no effect.
     */
    public boolean matchesPair(String schemaName, String tableName) {
        return matchesAny(schemaName, tableName, null);
    }

    public boolean matchesTable2(String tableName, String columnName) {
        if (threeTier) {
            throw new IllegalArgumentException("Cannot use 2-tier option with 3-tier SchemaFilter instance");
        }
        return matchesAny(null, tableName, columnName);
    }

    public boolean matches3(String schemaName, String tableName, String columnName) {
        if (!threeTier) {
            throw new IllegalArgumentException("Cannot use 3-tier option with 2-tier SchemaFilter instance");
        }
        return matchesAny(schemaName, tableName, columnName);
    }

    /**
     * A null name skips that level's check, so each caller fills only the levels it knows.
     */
    private boolean matchesAny(String schemaName, String tableName, String columnName) {
        if (rules.isEmpty())
            return true;
        for (PatternRule r : rules)
            if (r.matchesColumnName(schemaName, tableName, columnName))
                return true;
        return false;
    }

    int peekChar() {
        if (offset == filterText.length())
            return -1;
        else
            return filterText.charAt(offset);
    }

    boolean isWhitespace() {
        int c = peekChar();
        return c == ' ' || c == '\n' || c == '\r' || c == '\t';
    }

    int skipWhitespace() {
        while (isWhitespace())
            ++offset;
        return peekChar();
    }

    void parseFilters() {
        while (peekChar() != -1) {
            Pattern schemaPattern, tablePattern, columnPattern;
            if (threeTier) {
                String schemaToken = readToken();
                schemaPattern = compilePattern(schemaToken);
            } else {
                schemaPattern = null;
            }
            // In three-tier mode the schema token already stopped at the colon, so this read
            // returns an empty string and the real table token is read after the colon below.
            String tableToken = readToken();
            if (threeTier && peekChar() == ':') {
                ++offset;
                tablePattern = compilePattern(readToken());
            } else if (threeTier)
                tablePattern = null;
            else
                tablePattern = compilePattern(tableToken);
            if (peekChar() == ':') {
                ++offset;
                columnPattern = compilePattern(readToken());
            } else
                columnPattern = null;
            rules.add(new PatternRule(schemaPattern, tablePattern, columnPattern));
            // After a rule only the end of the text or a comma may follow; anything else raises an
            // error carrying the current offset.
            int c = skipWhitespace();
            if (c == -1) {
                break;
            } else if (c == ',') {
                ++offset;
            } else {
                throw PhoenixError.createErrorByCodeWithArgs(9973, new Object[]{offset});
            }
        }
    }

    String readToken() {
        // An empty token, as after a leading comma or a colon with nothing behind it, later
        // compiles to null and so matches everything.
        int c = skipWhitespace();
        if (c == -1 || c == ':' || c == ',')
            return "";
        else if (peekChar() == '/')
            return readQuotedToken();
        else
            return readPlainToken();
    }

    String readQuotedToken() {
        // The token keeps both slashes, which compilePattern strips; the first slash after the
        // opening one ends it, so the regex itself cannot contain a slash.
        int beginOffset = offset++;
        while (true) {
            int c = peekChar();
            if (c == '/') {
                ++offset;
                break;
            } else if (c == -1)
                throw PhoenixError.createErrorByCodeWithArgs(9974, new Object[]{offset});
            ++offset;
        }
        int endOffset = offset;
        // After the closing slash only whitespace may come before the end, a colon or a comma.
        int c = skipWhitespace();
        if (c == -1 || c == ':' || c == ',')
            return filterText.substring(beginOffset, endOffset);
        throw PhoenixError.createErrorByCodeWithArgs(9975, new Object[]{offset, (char) c});
    }

    String readPlainToken() {
        int beginOffset = offset;
        while (true) {
            int c = peekChar();
            // Whitespace ends a plain token, and only a separator or the end may follow it, so the
            // text a b raises an error rather than matching a name containing a space.
            if (c == -1 || c == ':' || c == ',' || isWhitespace())
                break;
            ++offset;
        }
        int endOffset = offset;
        if (isWhitespace()) {
            int c = skipWhitespace();
            switch (c) {
                case -1:
                case ':':
                case ',':
                    break;
                default:
                    throw PhoenixError.createErrorByCodeWithArgs(9976, new Object[]{offset, (char) c});
            }
        }
        return filterText.substring(beginOffset, endOffset);
    }

    Pattern compilePattern(String pattern) {
        // Null stands for match-all in PatternRule, so empty text and * need no compiled pattern.
        if (pattern.isEmpty() || pattern.equals("*"))
            return null;
        if (pattern.charAt(0) == '/')
            return Pattern.compile(pattern.substring(1, pattern.length() - 1));
        String regex = pattern;
        // Other tokens are literal, so a dot or star inside them matches only itself and the whole
        // name must be equal.
        return Pattern.compile(regex, Pattern.LITERAL);
    }

    /**
     * This class encapsulates an inclusion rule of a schema filter.
     */
    private static class PatternRule {
        /**
         * Each pattern may be null, which accepts any name at that level.
         */
        final Pattern
            schemaPattern,
            tablePattern,
            columnPattern;

        private PatternRule(Pattern schemaName, Pattern tableName, Pattern columnName) {
            this.schemaPattern = schemaName;
            this.tablePattern = tableName;
            this.columnPattern = columnName;
        }

        boolean matchesSchemaName(String schemaName) {
            return schemaName == null ||
                schemaPattern == null ||
                schemaPattern.matcher(schemaName).matches();
        }

        boolean matchesTableName(String schemaName, String tableName) {
            return matchesSchemaName(schemaName) &&
                (tableName == null ||
                 tablePattern == null ||
                 tablePattern.matcher(tableName).matches());
        }

        /**
         * Checks levels from schema down, so a rule accepts only when every non-null name passes
         * its non-null pattern.
         */
        boolean matchesColumnName(String schemaName, String tableName, String columnName) {
            return matchesTableName(schemaName, tableName) &&
                (columnName == null ||
                 columnPattern == null ||
                 columnPattern.matcher(columnName).matches());
        }
    }
}

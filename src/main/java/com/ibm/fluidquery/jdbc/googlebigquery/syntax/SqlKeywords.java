/*
 * Holds the tables that give SQL words the integer codes StatementClassifier compares against,
 * such as 251 for SELECT and 115 for FROM. statementTokens and keywordTokens are package-visible,
 * mutable HashMaps filled once in static initializers. Their keys are upper case, so a lookup only
 * matches upper-cased text. Eight keywords have no number in the table and take named constants
 * from 10600 to 10607. Each of those constants is paired with a string constant equal to its key.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.syntax;

import java.util.HashMap;
import java.util.Map;

class SqlKeywords {

    /**
     * Statement words here are DELETE, DROP, INSERT and UPDATE. The classifier also switches on
     * CREATE, MERGE, SELECT and WITH, and those live in keywordTokens instead, so a search for
     * statement starters needs both maps.
     */
    static Map<String, Integer> statementTokens = new HashMap<String, Integer>();
    static {
        statementTokens.put("DELETE", 79);
        statementTokens.put("DROP", 88);
        statementTokens.put("INSERT", 135);
        statementTokens.put("UPDATE", 303);
    }

    /**
     * Each general keyword has its own code, and none reuses a code from statementTokens, so one
     * code identifies one word across both maps.
     */
    static Map<String, Integer> keywordTokens = new HashMap<String, Integer>();
    static {
        keywordTokens.put("ALL", 2);
        keywordTokens.put("AND", 5);
        keywordTokens.put("ANY", 6);
        keywordTokens.put("ARRAY", 8);
        keywordTokens.put("AS", 10);
        keywordTokens.put("ASC", 338);
        // The token constants are read here although they are declared further down. This works
        // because each is a static final int with a literal value, which Java treats as a
        // compile-time constant and inlines. The map therefore receives 10600, not the 0 that an
        // ordinary field read before its initializer would give.
        keywordTokens.put("ASSERT_ROWS_MODIFIED", SqlKeywords.assertRowsModifiedToken);
        keywordTokens.put("AT", 13);
        keywordTokens.put("BETWEEN", 18);
        keywordTokens.put("BY", 24);
        keywordTokens.put("CASE", 29);
        keywordTokens.put("CAST", 30);
        keywordTokens.put("COLLATE", 41);
        keywordTokens.put("CONTAINS", 375);
        keywordTokens.put("CREATE", 55);
        keywordTokens.put("CROSS", 56);
        keywordTokens.put("CUBE", 57);
        keywordTokens.put("CURRENT", 59);
        keywordTokens.put("DEFAULT", 78);
        keywordTokens.put("DEFINE", SqlKeywords.defineToken);
        keywordTokens.put("DESC", 389);
        keywordTokens.put("DISTINCT", 85);
        keywordTokens.put("ELSE", 92);
        keywordTokens.put("END", 94);
        keywordTokens.put("ENUM", SqlKeywords.enumToken);
        keywordTokens.put("ESCAPE", 96);
        keywordTokens.put("EXCEPT", 98);
        keywordTokens.put("EXCLUDE", 398);
        keywordTokens.put("EXISTS", 101);
        keywordTokens.put("EXTRACT", 105);
        keywordTokens.put("FALSE", 106);
        keywordTokens.put("FETCH", 107);
        keywordTokens.put("FOLLOWING", 402);
        keywordTokens.put("FOR", 112);
        keywordTokens.put("FROM", 115);
        keywordTokens.put("FULL", 116);
        keywordTokens.put("GROUP", 122);
        keywordTokens.put("GROUPING", 123);
        keywordTokens.put("GROUPS", SqlKeywords.groupsToken);
        keywordTokens.put("HASH", SqlKeywords.hashToken);
        keywordTokens.put("HAVING", 125);
        keywordTokens.put("IF", 412);
        keywordTokens.put("IGNORE", 413);
        keywordTokens.put("IN", 130);
        keywordTokens.put("INNER", 132);
        keywordTokens.put("INTERSECT", 138);
        keywordTokens.put("INTERVAL", 140);
        keywordTokens.put("INTO", 141);
        keywordTokens.put("IS", 142);
        keywordTokens.put("JOIN", 144);
        keywordTokens.put("LATERAL", 149);
        keywordTokens.put("LEFT", 153);
        keywordTokens.put("LIKE", 154);
        keywordTokens.put("LIMIT", 600);
        keywordTokens.put("LOOKUP", SqlKeywords.lookupToken);
        keywordTokens.put("MERGE", 166);
        keywordTokens.put("NATURAL", 176);
        keywordTokens.put("NEW", 179);
        keywordTokens.put("NO", 180);
        keywordTokens.put("NOT", 183);
        keywordTokens.put("NULL", 186);
        keywordTokens.put("NULLS", 451);
        keywordTokens.put("OF", 191);
        keywordTokens.put("ON", 194);
        keywordTokens.put("OR", 197);
        keywordTokens.put("ORDER", 198);
        keywordTokens.put("OUTER", 200);
        keywordTokens.put("OVER", 201);
        keywordTokens.put("PARTITION", 205);
        keywordTokens.put("PRECEDING", 475);
        keywordTokens.put("PROTO", SqlKeywords.protoToken);
        keywordTokens.put("RANGE", 216);
        keywordTokens.put("RECURSIVE", 220);
        keywordTokens.put("RESPECT", 483);
        keywordTokens.put("RIGHT", 240);
        keywordTokens.put("ROLLUP", 242);
        keywordTokens.put("ROWS", 245);
        keywordTokens.put("SELECT", 251);
        keywordTokens.put("SET", 254);
        keywordTokens.put("SOME", 258);
        keywordTokens.put("STRUCT", SqlKeywords.structToken);
        keywordTokens.put("TABLESAMPLE", 279);
        keywordTokens.put("THEN", 280);
        keywordTokens.put("TO", 285);
        keywordTokens.put("TREAT", 290);
        keywordTokens.put("TRUE", 294);
        keywordTokens.put("UNBOUNDED", 536);
        keywordTokens.put("UNION", 298);
        keywordTokens.put("UNNEST", 301);
        keywordTokens.put("USING", 306);
        keywordTokens.put("WHEN", 314);
        keywordTokens.put("WHERE", 316);
        keywordTokens.put("WINDOW", 318);
        keywordTokens.put("WITH", 319);
        keywordTokens.put("WITHIN", 320);
        keywordTokens.put("VALUES", 308);
    }

    /**
     * These are the codes for the eight keywords without a table number. Starting at 10600, they
     * stay clear of every other code in both maps, the highest of which is 600.
     */
    static final int assertRowsModifiedToken = 10600;
    static final int defineToken = 10601;
    static final int enumToken = 10602;
    static final int groupsToken = 10603;
    static final int hashToken = 10604;
    static final int lookupToken = 10605;
    static final int protoToken = 10606;
    static final int structToken = 10607;

    /**
     * Each string holds the text of a constant-coded keyword and equals its key in keywordTokens,
     * so defineKeyword looks up defineToken, hashKeyword looks up hashToken, and so on.
     */
    static final String defineKeyword = "DEFINE";
    static final String groupsKeyword = "GROUPS";
    static final String hashKeyword = "HASH";
    static final String assertRowsModifiedKeyword = "ASSERT_ROWS_MODIFIED";
    static final String lookupKeyword = "LOOKUP";
    static final String protoKeyword = "PROTO";
    static final String structKeyword = "STRUCT";
    static final String enumKeyword = "ENUM";
}

package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import com.ibm.fluidquery.googlebigqueryphoenix.api.parser.ReservedWords;

@SuppressWarnings("unused")
public class IdentifierMapper {

    public final static int MAX_NAME_LENGTH = 128;
    public final static int DEFAULT_RETRY_COUNT = 3;

    private HashMap<String,String> mappedToOriginal = new HashMap<String,String>();
    private HashMap<String,String> originalToMapped = new HashMap<String,String>();
    private final boolean upperCase;
    private final String suffix;

    public IdentifierMapper(boolean upperCase, String suffix) {
        this.upperCase = upperCase;
        this.suffix = suffix;
    }

    /**
     * Generates a valid identifier by dropping invalid characters. Keywords
     * get a pre-specified suffix.
     *
     * @param input The original name.
     * @param replease The suffix appended to keywords.
     * @return Valid identifier name.
     */
    private static String makeIdentifier(String input, String replease) {

        // The first loop discards characters until a valid identifier start; the second keeps only
        // identifier-part characters after it.
        int i = 0,
        len = input.length();
        StringBuilder buf = new StringBuilder();
        char c;

        // skip invalid characters that can not appear at the first position
        for (i = 0; i < len; ++i) {
            c = input.charAt(i);
            if (Character.isUnicodeIdentifierStart(c)) {
                // here is a valid start character, break
                buf.append(c);
                break;
            }
        }
        // from this point onwards, any identifier part character can appear
        i++;
        for (; i < len; ++i) {
            c = input.charAt(i);
            if (Character.isUnicodeIdentifierPart(c)) {
                buf.append(c);
            }
        }
        String out = buf.toString();

        // take care of keywords
        if (ReservedWords.isReserved(out))
            out = out + replease; // add a suffix to all keywords

        // if our output is same as the input, keep the input
        if (out.equals(input)) {
            out = input;
        } else {
            // add uuid to the end
            out = out + '_' + UUID.randomUUID();
        }

        return out;
    }

    private String register(String original, String mappedName) {

        // On a collision the numbered suffixes start at _2, because retry is pre-incremented from
        // 1.
        String temp = mappedToOriginal.get(mappedName);
        if (temp != null) {
            // the mapped name is taken: find the next unused numbered name
            int retry = 1;
            String name2 = null;

            while (null != mappedToOriginal.get(name2 = mappedName + '_' + ++retry));

            // When the newcomer's original equals the contested name, it takes that name and the
            // earlier owner moves to the numbered one.
            if (original.equals(mappedName)) {
                originalToMapped.put(original, mappedName);
                mappedToOriginal.put(mappedName, original);

                originalToMapped.put(temp, name2);
                mappedToOriginal.put(name2, temp);
            } else {
                originalToMapped.put(original, name2);
                mappedToOriginal.put(name2, original);
            }
        } else {
            originalToMapped.put(original, mappedName);
            mappedToOriginal.put(mappedName, original);
        }
        // Returns the requested name even when the caller was actually given name2, so the result
        // can disagree with lookups.
        return mappedName;
    }

    /**
     * Maps column. If the column name needs to be renamed, this method will
     * automatically create a mapping.
     *
     * @param tableName
     * @param columnSanitizedName
     */
    public void mapColumn(String tableName, String columnSanitizedName, String columnOriginalName) {
        mapNames(tableName, columnSanitizedName, columnSanitizedName, columnOriginalName);
    }

    public void mapNames(String tableName, String columnSanitizedName, String columnLookupName, String columnOriginalName) {
        // A null table name is stored under "", so a column key becomes ".column".
        if (tableName == null)
            tableName = "";

        // The table is registered only once; later calls reuse the first mapping.
        if (lookupName(tableName) == null) {
            String tableNameName = makeIdentifier(tableName, suffix);
            if (upperCase)
                tableNameName = tableNameName.toUpperCase();
            register(tableName, tableNameName);
        }

        if (null != columnSanitizedName) {
            // check for existing names and create names for new instances along the way

            // here we check if the column exists
            String columnName = lookupTable(tableName, columnSanitizedName);
            if (columnName == null) {
                String columnNameName = makeIdentifier(columnLookupName, suffix);
                if (upperCase)
                    columnNameName = columnNameName.toUpperCase();

                String columnNameName2 = tableName + '.' + columnNameName;
                // The registered value is "table.column"; lookupTable() strips everything up to
                // the first dot.
                columnName = register(tableName + '.' + columnSanitizedName, columnNameName2);
            }

            // finally map the original column name
            if (null != columnOriginalName) {
                String temp2 = makeIdentifier(columnOriginalName, suffix);
                if (upperCase)
                    temp2 = temp2.toUpperCase();
                // The key uses the sanitized column and the value the mapped column;
                // lookupColumn() keeps only the text after the last dot.
                register(tableName + '.' + columnSanitizedName + '.' + columnOriginalName, tableName + '.' + columnName + '.' + temp2);
            }
        }
    }

    /**
     * Looks up the finalized name of an original column.
     */
    public String lookupColumn(String tableName, String columnName, String originalColumnName) {
        String temp = originalToMapped.get(tableName + '.' + columnName + '.' + originalColumnName);
        if (temp != null) {
            int index = temp.lastIndexOf('.');
            temp = temp.substring(index + 1);
        }
        return temp;
    }

    /**
     * Looks up the finalized column name within a table.
     */
    public String lookupTable(String tableName, String columnName) {
        String temp = originalToMapped.get(tableName + '.' + columnName);
        if (temp != null) {
            // Cutting at the first dot assumes the table name itself contains no dot.
            int index = temp.indexOf('.');
            temp = temp.substring(index + 1);
        }
        return temp;
    }

    /**
     * Looks up the finalized name for any table and column.
     */
    public String lookupName(String tableName) {
        return originalToMapped.get(tableName);
    }

    /**
     * Generates a fully qualified name.
     */
    public String qualifiedName(String tableName, String columnName, String originalColumnName) {
        // Throws if any of the three lookups returns null, since StringBuilder cannot be built
        // from a null string.
        return new StringBuilder(lookupName(tableName)).append('.').
                append(lookupTable(tableName, columnName)).append('.').
                append(lookupColumn(tableName, columnName, originalColumnName)).toString();
    }

    /**
     * Truncates a name to the maximum length and makes it unique against a
     * set of other names.
     *
     * @param name the name to be used in comparison.
     * @param nameset a set of other names to be compared against.
     * @return a unique name.
     */
    public static String uniqueName(String name, HashSet<String> nameset) {
        // name is larger than the max then get an appropriate subset
        if (name.length() > IdentifierMapper.MAX_NAME_LENGTH) {
            // Names are cut to 128 characters before the uniqueness check, so two long names
            // sharing a prefix collide here.
            name = name.substring(0, IdentifierMapper.MAX_NAME_LENGTH);
        }

        String temp2 = name,
        temp;
        int i = 1;

        // create a temporary name by adding an integer
        while (nameset.contains(temp2)) {
            // Suffixes count _1, _2, and so on; the base is shortened further when the suffix
            // would push it past 128, for example to 126 characters for "_1".
            temp = "_" + Integer.toString(i++);

            // make sure after we shorten it's within range
            if (name.length() + temp.length() > IdentifierMapper.MAX_NAME_LENGTH)
                name = name.substring(0, IdentifierMapper.MAX_NAME_LENGTH - temp.length());
            // record new name
            temp2 = name + temp;
        }

        // return the valid name
        return temp2;
    }

    public static String replaceLeadingUnderscore(String nameIn, String replaceStr) {

        // Only one leading underscore is replaced, and nothing changes when the replacement is "_"
        // itself.
        if ((null != nameIn) && (!nameIn.isEmpty()) && (!"_".equals(replaceStr)) && (nameIn.charAt(0) == '_')) {

            return (replaceStr + nameIn.substring(1));
        } else
            return nameIn;

    }

    public static String shortenName(String origName) {

        String result = origName;
        String[] parts = origName.split("_");
        int i;

        // Each word in turn is cut to three characters, and the first result shorter than 128 is
        // returned; names without underscores skip straight to trimming.
        if (parts.length > 1) {
            for (i = 0; i < parts.length; i++) {
                // eliminate parts (words) longer than 3 characters
                if (parts[i].length() > 3) {
                    parts[i] = parts[i].substring(0, 3);
                    // build new name
                    result = "";
                    for (int j = 0; j < parts.length; j++) {
                        result += parts[j];
                        if (j + 1 < parts.length)
                            result += "_";
                    }
                    if (result.length() < MAX_NAME_LENGTH)
                        return result;
                }
            }
        }
        // exit with name shortened up to last 128 chars and leading '_' removed (if any)
        while (result.length() > MAX_NAME_LENGTH) {
            result = result.substring(1);

            while ((result.charAt(0) == '_') && (1 != result.length()))
                result = result.substring(1);
        }

        return result;
    }
}

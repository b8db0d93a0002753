package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * A utility class for converting between singular and plural forms of English nouns.
 * <p>
 * This class loads its mapping of singular/plural forms from <tt>singulars.properties</tt> and
 * applies it as needed, falling back to simple suffix rules.
 */
public class Inflector
{
    private Inflector() {}

    private static final Properties singulars = new Properties();
    private static final Properties plurals = new Properties();

    static
    {
        //Load the mapping of singular/plural words
        String propsPath = Inflector.class.getPackage().getName().replace('.', '/') + "/singulars.properties";
        try (InputStream singulars = Inflector.class.getClassLoader().getResourceAsStream(propsPath))
        {
            Inflector.singulars.load(singulars);

            //Build the reverse mapping for lookups in the other direction
            for (Map.Entry<Object,Object> e : Inflector.singulars.entrySet())
                plurals.put(e.getValue(), e.getKey());
        }
        catch (IOException ex)
        {
            //If the .properties file can't be read, simple singular/plural conversion will be used instead
        }
    }

    /**
     * Converts the given word to singular form (e.g. "positions" to "position")
     */
    public static String toSingular(String word)
    {
        // A word already found among the plural values of the mapping is returned unchanged.
        if (plurals.containsKey(word))
            return word;

        String singular = word;
        int len = word.length();
        // An empty word throws here, before the length check below.
        char lastChar = word.charAt(len - 1);
        // Any last character that is not lower case, including digits and punctuation, counts as
        // upper case, so the result is written in upper case.
        boolean isUpper = !Character.isLowerCase(lastChar);

        // Avoid trying to convert short strings
        if (2 >= len)
            return singular;

        //Lookup lowercase form if the source string isn't lowercase
        if (isUpper)
        {
            // Mapping keys are lower case; a match is upper-cased as a whole, so "Children" gives
            // "CHILD".
            String singularName = singulars.getProperty(word.toLowerCase());
            if (singularName != null)
                return singularName.toUpperCase();
        }
        else
        {
            //Source string is lowercase: look it up directly
            String singularName = singulars.getProperty(word);
            if (singularName != null)
                return singularName;
        }

        //Normalize the trailing characters by converting to lower case
        lastChar = Character.toLowerCase(lastChar);
        // Words of length 2 have already returned, so this index is always valid.
        char secondLastChar = Character.toLowerCase(word.charAt(len - 2));

        if (lastChar == 'i')
        {
            // A trailing 'i' is read as a Latin plural: "radii" gives "radius".
            singular = word.substring(0, len - 1) + (isUpper ? "US" : "us");
        }
        else if (lastChar == 's')
        {
            // Words of three letters ending in 's' only lose the 's': "gas" gives "ga".
            if (len >= 4)
            {
                char next = Character.toLowerCase(word.charAt(len - 3));
                char next2 = Character.toLowerCase(word.charAt(len - 4));
                if ('e' == secondLastChar)
                {
                    if ('i' == next)
                    {
                        // Drops "ies" and appends 'y' in the case of the input.
                        singular = word.substring(0, len - 3) + (isUpper ? "Y" : "y"); // babies -> baby
                    }
                    else if ('x' == next)
                    {
                        singular = word.substring(0, len - 2); // boxes -> box
                    }
                    else if ('h' == next && ('c' == next2 || 's' == next2))
                    {
                        singular = word.substring(0, len - 2); // matches -> match
                    }
                    else if ('s' == next && 's' == next2)
                    {
                        singular = word.substring(0, len - 2); // addresses -> address
                    }
                    else if ('z' == next && 'z' == next2)
                    {
                        // Drops "zes" as well as the "es", so only a double 'z' keeps one 'z'.
                        singular = word.substring(0, len - 3); // buzzes -> buzz
                    }
                    else if ('o' == next)
                    {
                        //Remove "s"
                        singular = word.substring(0, len - 1);
                    }
                    else
                    {
                        //Remove "s"
                        singular = word.substring(0, len - 1);
                    }
                }
                else
                {
                    //Remove "s"
                    singular = word.substring(0, len - 1);
                }
            }
            else
            {
                //Remove "s"
                singular = word.substring(0, len - 1);
            }
        }
        // A word ending in neither 'i' nor 's' comes back unchanged.
        return singular;
    }

    /**
     * Converts the given word to plural form (e.g. "position" to "positions")
     */
    public static String toPlural(String word)
    {
        // A word already found among the singular keys of the mapping is returned unchanged.
        if (singulars.containsKey(word))
            return word;

        String plural = word;
        int len = word.length();
        // An empty word throws here, before the length check below.
        char lastChar = word.charAt(len - 1);
        boolean isUpper = !Character.isLowerCase(lastChar);

        // Avoid trying to convert short strings
        if (1 >= len)
            return plural;

        //Lookup lowercase form if the source string isn't lowercase
        if (isUpper)
        {
            // Looks up the reverse mapping built in the static block, then upper-cases the hit.
            String pluralName = plurals.getProperty(word.toLowerCase());
            if (pluralName != null)
                return pluralName.toUpperCase();
        }
        else
        {
            //Source string is lowercase: look it up directly
            String pluralName = plurals.getProperty(word);
            if (pluralName != null)
                return pluralName;
        }

        //Normalize the trailing characters by converting to lower case
        lastChar = Character.toLowerCase(lastChar);
        char secondLastChar = Character.toLowerCase(word.charAt(len - 2));

        // Checked before the 's' rule so that "-us" words become "-i" and not "-uses".
        if (secondLastChar == 'u' && lastChar == 's')
        {
            // radius -> radii
            return word.substring(0, len - 2) + (isUpper ? "I" : "i");
        }
        else if (lastChar == 's' || lastChar == 'x')
        {
            // gas -> gases, box -> boxes
            return word + (isUpper ? "ES" : "es");
        }
        else if (secondLastChar == 's' && lastChar == 'h')
        {
            // wish -> wishes
            return word + (isUpper ? "ES" : "es");
        }
        else if (lastChar == 'y' && "aeiou".indexOf(secondLastChar) < 0)
        {
            //Replace 'y' with "ies" when appropriate
            plural = word.substring(0, len - 1) + (isUpper ? "IES" : "ies");
        }
        else
        {
            plural += isUpper ? 'S' : 's';
        }
        return plural;
    }
}

package com.ibm.es.nuvo.configuration.tool;

import java.util.Locale;

/**
 * Helpers shared by the command-line configuration tools.
 */
public final class ConfigurationTool
{
    private ConfigurationTool()
    {
    }

    /**
     * Turns a locale argument such as "fr", "zh_TW" or "zh-TW" into a locale; the part after the
     * language, if any, is the country. A null or empty argument gives the default locale.
     *
     * @param localeString the argument
     * @return the locale
     */
    public static Locale getLocale(String localeString)
    {
        // An argument of only blanks counts as empty.
        if (localeString == null || localeString.trim().length() == 0)
        {
            return Locale.getDefault();
        }
        // Limit 2 leaves any further parts in the country, e.g. "en_US_POSIX" gives language "en"
        // and country "US_POSIX".
        String[] parts = localeString.trim().split("[_-]", 2);
        return (parts.length == 2) ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}

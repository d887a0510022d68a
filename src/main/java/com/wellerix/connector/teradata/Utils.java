package com.wellerix.connector.teradata;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Small helpers shared by the import and export jobs.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Sqoop takes the null substitution values as Java string-literal text, so a user types
     * '\\N' for \N. Returns the value with those escapes resolved.
     */
    public static String removeEscapeCharacters(String value) {
        return StringEscapeUtils.unescapeJava(value);
    }
}

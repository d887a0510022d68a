/*
 * Stand-in for the Teradata connector library's character converter: delimiters travel in the job's
 * Configuration as Java unicode escapes (a backslash, u and four hex digits), which the text
 * plugins decode.
 */
package com.teradata.connector.common.utils;

public final class ConnectorUnicodeCharacterConverter {

    private ConnectorUnicodeCharacterConverter() {
    }

    public static String toEncodedUnicode(String text) {
        StringBuilder encoded = new StringBuilder();
        for (char c : text.toCharArray()) {
            encoded.append(String.format("\\u%04x", (int) c));
        }
        return encoded.toString();
    }
}

/*
 * Part of the stand-in for the Teradata connector library: the delimited text that its hdfs-textfile
 * plugins write and read. Fields are joined by the separator, enclosed and escaped when those are
 * set; a null is the null string for character columns and the null non-string for the others;
 * dates, times and timestamps follow the given formats when set.
 */
package com.teradata.connector.hdfs;

import com.teradata.connector.hdfs.utils.HdfsPlugInConfiguration;

import java.io.IOException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.hadoop.conf.Configuration;

public class HdfsTextFormat {

    private static final char NONE = 0;

    private final char separator;
    private final char enclosedBy;
    private final char escapedBy;
    private final String nullString;
    private final String nullNonString;
    private final String dateFormat;
    private final String timeFormat;
    private final String timestampFormat;

    /**
     * @param side "input" or "output"
     */
    public HdfsTextFormat(Configuration conf, String side) {
        String prefix = "tdch." + side + ".hdfs.";
        String formats = "tdch." + side;
        separator = character(conf, prefix + HdfsPlugInConfiguration.SEPARATOR, ',');
        enclosedBy = character(conf, prefix + HdfsPlugInConfiguration.ENCLOSED_BY, NONE);
        escapedBy = character(conf, prefix + HdfsPlugInConfiguration.ESCAPED_BY, NONE);
        nullString = conf.get(prefix + HdfsPlugInConfiguration.NULL_STRING, "null");
        nullNonString = conf.get(prefix + HdfsPlugInConfiguration.NULL_NON_STRING, "null");
        dateFormat = conf.get(formats + ".date.format");
        timeFormat = conf.get(formats + ".time.format");
        timestampFormat = conf.get(formats + ".timestamp.format");
    }

    public String format(int[] types, Object[] row) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            if (i > 0) {
                line.append(separator);
            }
            if (row[i] == null) {
                line.append(nullFor(types[i]));
                continue;
            }
            String pattern = patternFor(types[i]);
            String text = pattern != null && row[i] instanceof Date
                ? new SimpleDateFormat(pattern).format((Date) row[i]) : String.valueOf(row[i]);
            enclose(line);
            for (char c : text.toCharArray()) {
                if (escapedBy != NONE && (c == separator || c == enclosedBy || c == escapedBy)) {
                    line.append(escapedBy);
                }
                line.append(c);
            }
            enclose(line);
        }
        return line.toString();
    }

    /**
     * Character fields come back as strings; dates, times and timestamps with a format as
     * Timestamps; other fields as their text, which the database converts.
     */
    public Object[] parse(String line, int[] types) throws IOException {
        List<Object> row = new ArrayList<Object>();
        StringBuilder field = new StringBuilder();
        boolean enclosed = false;
        int start = 0;
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : separator;
            if (i == line.length() || c == separator && !enclosed) {
                if (row.size() == types.length) {
                    throw new IOException("More fields than the " + types.length + " columns: " + line);
                }
                row.add(value(line.substring(start, i), field.toString(), types[row.size()]));
                field.setLength(0);
                start = i + 1;
            } else if (c == escapedBy && escapedBy != NONE && i + 1 < line.length()) {
                field.append(line.charAt(++i));
            } else if (c == enclosedBy && enclosedBy != NONE) {
                enclosed = !enclosed;
            } else {
                field.append(c);
            }
        }
        if (row.size() != types.length) {
            throw new IOException("Fewer fields than the " + types.length + " columns: " + line);
        }
        return row.toArray();
    }

    private Object value(String raw, String text, int type) throws IOException {
        if (raw.equals(nullFor(type))) {
            return null;
        }
        String pattern = patternFor(type);
        if (pattern == null) {
            return text;
        }
        try {
            return new Timestamp(new SimpleDateFormat(pattern).parse(text).getTime());
        } catch (ParseException e) {
            throw new IOException("Value '" + text + "' does not match format " + pattern, e);
        }
    }

    private void enclose(StringBuilder line) {
        if (enclosedBy != NONE) {
            line.append(enclosedBy);
        }
    }

    private String nullFor(int type) {
        return isCharacter(type) ? nullString : nullNonString;
    }

    private String patternFor(int type) {
        switch (type) {
            case Types.DATE:
                return dateFormat;
            case Types.TIME:
                return timeFormat;
            case Types.TIMESTAMP:
                return timestampFormat;
            default:
                return null;
        }
    }

    private static boolean isCharacter(int type) {
        switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return true;
            default:
                return false;
        }
    }

    private static char character(Configuration conf, String key, char unset) {
        String encoded = conf.get(key);
        return encoded == null ? unset : StringEscapeUtils.unescapeJava(encoded).charAt(0);
    }
}

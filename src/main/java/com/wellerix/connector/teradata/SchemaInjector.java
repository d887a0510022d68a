package com.wellerix.connector.teradata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rewrites a Teradata JDBC connection string so that its DATABASE= parameter names the schema
 * given by the user, either by replacing the existing value or by adding one.
 */
public class SchemaInjector {

    /**
     * Configuration key that holds the rewritten connection string. TeradataManager reads it back
     * when it opens a connection.
     */
    public static final String JDBC_CONNECTION_STRING = "jdbc.connection.string";

    private static final Log LOG = LogFactory.getLog(SchemaInjector.class.getName());

    /**
     * This constant defines string used in connect URI to identify particular
     * database.
     */
    private static final String DATABASE_PARAM = "DATABASE=";

    /**
     * This pattern extracts the database name from connection strings
     * that contain the DATABASE= parameter after "/" or ",".
     */
    private static final Pattern CONN_STRING_WITH_DB_PATTERN = Pattern
            .compile("jdbc:teradata://.*[,/]DATABASE=([^,]*).*");

    /**
     * This pattern checks presence of other connection parameters after "/"
     * while not taking into the account connection parameter DATABASE= to
     * distinguish between connection string URL/DB and URL/PARAM1=VALUE1
     * formats.
     */
    private static final Pattern CONN_STRING_WITH_OPTION = Pattern.compile("jdbc:teradata://.*/.*=.*");

    public String injectSchema(String connectString, String schema) {
        String result;
        if (StringUtils.isBlank(schema)) {
            //no change to the input connect string as no extra schema name is provided
            result = connectString;
        } else {
            //need to replace existing schema name (or add a new one) in connection string
            String originalDatabaseName = extractOriginalDatabaseName(connectString);
            // No DATABASE= match, or an empty value after it, both count as absent and lead to
            // appending.
            if (StringUtils.isBlank(originalDatabaseName)) {
                result = appendDatabaseNameToConnectString(connectString, schema);
            } else {
                result = replaceDatabaseNameInConnectString(connectString, schema, originalDatabaseName);
            }
        }

        LOG.info("Using connection string: " + result.replaceAll("(?i)([,/](USER|PASSWORD)=)[^,]*", "$1*****"));
        return result;
    }

    private String replaceDatabaseNameInConnectString(String connectString,
            String schema,
            String originalDatabaseName) {
        LOG.info("Replacing original schema name '" + originalDatabaseName + "' with provided schema name: '"
                 + schema + "'");
        // This is a plain text replacement of every occurrence of "DATABASE=" plus the old name,
        // not a regex replacement.
        return connectString.replace(DATABASE_PARAM + originalDatabaseName, DATABASE_PARAM + schema);
    }

    private String appendDatabaseNameToConnectString(String connectString, String schema) {
        LOG.info("Appending schema name '" + schema + "' to connection string.");
        if (CONN_STRING_WITH_OPTION.matcher(connectString).matches()) {
            return connectString + "," + DATABASE_PARAM + schema;
        } else {
            return connectString + "/" + DATABASE_PARAM + schema;
        }
    }

    /**
     * Group 1 is the text after DATABASE= up to the next comma. The greedy ".*" picks the last
     * DATABASE= in the string. It returns "" when nothing matches.
     */
    private String extractOriginalDatabaseName(String connectString) {
        Matcher matcher = CONN_STRING_WITH_DB_PATTERN.matcher(connectString);
        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }
}

/*
 * Stand-in for the Teradata server and its JDBC driver. A URL jdbc:teradata://HOST[/NAME=VALUE,...]
 * opens an embedded H2 database, one per HOST, in the folder named by the system property
 * teradata.server.dir (default target/teradata). DATABASE=name makes that database (an H2 schema)
 * the session's default; other parameters are ignored. Identifiers are case-insensitive, as in
 * Teradata; user and password are the H2 database's.
 */
package com.teradata.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class TeraDriver implements Driver {

    private static final String PREFIX = "jdbc:teradata://";
    private static final String DATABASE_PARAM = "DATABASE=";

    private final Driver h2 = new org.h2.Driver();

    static {
        try {
            DriverManager.registerDriver(new TeraDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] hostAndParams = url.substring(PREFIX.length()).split("/", 2);
        File database = new File(System.getProperty("teradata.server.dir", "target/teradata"), hostAndParams[0]);
        StringBuilder h2Url = new StringBuilder("jdbc:h2:file:").append(database.getAbsolutePath())
            .append(";CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        if (hostAndParams.length > 1) {
            for (String param : hostAndParams[1].split(",")) {
                if (param.toUpperCase().startsWith(DATABASE_PARAM)) {
                    h2Url.append(";SCHEMA=").append(param.substring(DATABASE_PARAM.length()));
                }
            }
        }
        return h2.connect(h2Url.toString(), info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}

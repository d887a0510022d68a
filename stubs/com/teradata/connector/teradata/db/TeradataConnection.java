/*
 * Stand-in for the Teradata connector library's session. It loads the given driver, opens the URL
 * and answers every call from that database.
 */
package com.teradata.connector.teradata.db;

import com.teradata.connector.teradata.schema.TeradataColumnDesc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TeradataConnection {

    private final String driver;
    private final String url;
    private final String user;
    private final String password;
    /**
     * No method of this stub reads skipXViews: its lookups go through JDBC metadata, whereas the
     * library reads Teradata's data dictionary views and uses this setting to choose between the X
     * views and the plain ones.
     */
    private final boolean skipXViews;
    private Connection connection;

    public TeradataConnection(String driver, String url, String user, String password, boolean skipXViews) {
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.password = password;
        this.skipXViews = skipXViews;
    }

    public void connect() throws ClassNotFoundException, SQLException {
        Class.forName(driver);
        connection = DriverManager.getConnection(url, user, password);
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            // The session is gone either way.
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public String getCurrentDatabase() throws SQLException {
        return connection.getSchema();
    }

    public String[] listDatabases() throws SQLException {
        return names(connection.getMetaData().getSchemas(), "TABLE_SCHEM");
    }

    public String[] listTables(String database) throws SQLException {
        return names(connection.getMetaData().getTables(null, database, "%", null), "TABLE_NAME");
    }

    /**
     * The table's primary-key columns in the current database, empty when it has none.
     */
    public String[] getPrimaryKey(String table) throws SQLException {
        return names(connection.getMetaData().getPrimaryKeys(null, getCurrentDatabase(), table), "COLUMN_NAME");
    }

    public String[] getColumnNamesForTable(String table) throws SQLException {
        return getColumnNamesForSQL("SELECT * FROM " + table);
    }

    public String[] getColumnNamesForSQL(String sql) throws SQLException {
        return getColumnTypesForSQL(sql).keySet().toArray(new String[0]);
    }

    /**
     * Column name to java.sql.Types, in column order.
     */
    public Map<String, Integer> getColumnTypesForSQL(String sql) throws SQLException {
        Map<String, Integer> types = new LinkedHashMap<String, Integer>();
        for (TeradataColumnDesc column : getColumnDescsForSQL(sql)) {
            types.put(column.getName(), column.getType());
        }
        return types;
    }

    public TeradataColumnDesc[] getColumnDescsForSQL(String sql) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            ResultSetMetaData metaData = statement.getMetaData();
            TeradataColumnDesc[] columns = new TeradataColumnDesc[metaData.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = new TeradataColumnDesc(metaData.getColumnLabel(i + 1), metaData.getColumnType(i + 1));
            }
            return columns;
        }
    }

    /**
     * The session keeps the query band in its variable @QUERY_BAND.
     */
    public void setQueryBandProperty(String queryBand) throws SQLException {
        // Teradata takes a query band through SET QUERY_BAND = '...' FOR SESSION, which the
        // library issues; this stub assigns a session variable instead.
        try (PreparedStatement statement = connection.prepareStatement("SET @QUERY_BAND = ?")) {
            statement.setString(1, queryBand);
            statement.execute();
        }
    }

    private static String[] names(ResultSet rows, String column) throws SQLException {
        List<String> names = new ArrayList<String>();
        try (ResultSet closing = rows) {
            while (rows.next()) {
                names.add(rows.getString(column));
            }
        }
        return names.toArray(new String[0]);
    }
}

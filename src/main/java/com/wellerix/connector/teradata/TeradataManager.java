package com.wellerix.connector.teradata;

import com.wellerix.connector.teradata.exports.ExportJob;
import com.wellerix.connector.teradata.imports.QueryImportJob;
import com.wellerix.connector.teradata.imports.TableImportJob;
import com.wellerix.connector.teradata.options.ExtraOptions;
import com.wellerix.connector.teradata.options.OptionsCompatibility;
import com.teradata.connector.common.ConnectorInputFormat;
import com.teradata.connector.common.ConnectorOutputFormat;
import com.teradata.connector.teradata.TeradataInputFormat;
import com.teradata.connector.teradata.db.TeradataConnection;
import com.teradata.connector.teradata.schema.TeradataColumnDesc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Mapper;
import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.manager.ExportJobContext;
import com.cloudera.sqoop.manager.ImportJobContext;
import org.apache.sqoop.manager.SqlManager;
import com.cloudera.sqoop.util.ExportException;
import com.cloudera.sqoop.util.ImportException;

/**
 * Sqoop connection manager that answers metadata calls through a single TeradataConnection and
 * runs imports and exports as connector jobs. Direct table reads and direct SQL execution throw
 * UnsupportedOperationException.
 */
public class TeradataManager extends SqlManager {

    public static final Log LOG = LogFactory.getLog(TeradataManager.class.getName());

    // for storing connection
    private TeradataConnection teradataConnection;

    // handling properties
    private ExtraOptions extraOptions;

    public static final String DRIVER_NAME = "com.teradata.jdbc.TeraDriver";
    public static final String DEFAULT_NULL_SUBSTITUTION = "null";

    /**
     * Basic constructor that is used from Sqoop
     * @param options SqoopOptions that are used in the rest of connector module
     *                they are parsed from command line
     */
    public TeradataManager(SqoopOptions options) {
        this(options, new SchemaInjector());
    }

    /**
     * Constructor with a custom schema injector.
     * @param options SqoopOptions that are used in the rest of connector module
     *                they are parsed from command line
     * @param schemaInjector SchemaInjector, that is used for injecting user specified schema name into JDBC connection string
     */
    public TeradataManager(SqoopOptions options, SchemaInjector schemaInjector) {
        super(options);
        if (options.getVerbose()) {
            printVersion();
        }
        // The result is ignored here. Forbidden properties are only logged and do not stop
        // construction.
        validateTeradataProperties(options.getConf());
        extraOptions = new ExtraOptions(options.getExtraArgs());
        OptionsCompatibility.check(options, extraOptions);

        // This must run after extraOptions is built, because it supplies the schema. It must also
        // run before createTeradataConnection, which reads the connection string back from this
        // configuration key.
        options.getConf().set(SchemaInjector.JDBC_CONNECTION_STRING,
                              schemaInjector.injectSchema(options.getConnectString(), extraOptions.getSchema()));

        // The connection is opened eagerly. Any failure here surfaces as a RuntimeException from
        // the constructor.
        teradataConnection = createTeradataConnection();
    }

    @Override
    public void exportTable(ExportJobContext context)
        throws IOException, ExportException {
        LOG.info("Beginning Teradata export");
        context.setConnManager(this);
        OptionsCompatibility.checkExport(context.getOptions(), extraOptions, this);
        ExportJob job = new ExportJob(context, Mapper.class, null, ConnectorOutputFormat.class);
        job.setExtraOptions(extraOptions);
        job.runExport();
    }

    /**
     * The connection stays open here and is closed only by discardConnection or close.
     */
    @Override
    public void release() {
        // Nothing to do
    }

    @Override
    public String[] listDatabases() {
        pingConnection();
        try {
            return teradataConnection.listDatabases();
        } catch (SQLException e) {
            LOG.error("Can't get database list", e);
            throw new RuntimeException("Can't get database list", e);
        }
    }

    @Override
    public String[] listTables() {
        pingConnection();
        try {
            // Tables are listed only for the session's current database.
            return teradataConnection.listTables(teradataConnection.getCurrentDatabase());
        } catch (SQLException e) {
            LOG.error("Can't get database list", e);
            throw new RuntimeException("Can't get database list", e);
        }
    }

    @Override
    public String[] getColumnNames(String tableName) {
        pingConnection();
        try {
            return teradataConnection.getColumnNamesForTable(tableName);
        } catch (SQLException e) {
            LOG.error("Can't get column names", e);
            throw new RuntimeException("Can't get column names", e);
        }
    }

    @Override
    public String[] getColumnNamesForQuery(String query) {
        pingConnection();
        try {
            // Every $CONDITIONS is replaced. "(1 = 0)" keeps the query returning no rows while
            // still exposing its column metadata. For example, "SELECT a FROM t WHERE $CONDITIONS"
            // becomes "SELECT a FROM t WHERE (1 = 0)".
            return teradataConnection.getColumnNamesForSQL(query.replaceAll("\\$CONDITIONS",
                "(1 = 0)"));
        } catch (SQLException e) {
            LOG.error("Can't get column names", e);
            throw new RuntimeException("Can't get column names", e);
        }
    }

    @Override
    public String getPrimaryKey(String tableName) {
        pingConnection();
        try {
            String[] primaryKeys = teradataConnection.getPrimaryKey(tableName);
            // With no primary key, a single mapper needs no split column and gets null, but more
            // than one mapper is an error. A composite key is always an error.
            if (primaryKeys.length == 0) {
                if (options.getNumMappers() > 1) {
                    throw new RuntimeException("Table " + tableName
                        + " does not have primary key. Please use --split-by argument if applicable");
                } else {
                    return null;
                }
            } else if (primaryKeys.length > 1) {
                throw new RuntimeException("Table " + tableName
                    + " has a composite primary key that is not supported by Sqoop. Please use --split-by"
                    + " argument if applicable");
            } else {
                return primaryKeys[0];
            }
        } catch (SQLException e) {
            LOG.error("Can't get primary key", e);
            throw new RuntimeException("Can't get primary key", e);
        }
    }

    @Override
    public Map<String, Integer> getColumnTypes(String tableName) {
        pingConnection();
        try {
            return teradataConnection.getColumnTypesForSQL(getQueryForTable(tableName));
        } catch (SQLException e) {
            LOG.error("Can't get column types", e);
            throw new RuntimeException("Can't get column types", e);
        }
    }

    @Override
    public Map<String, Integer> getColumnTypesForQuery(String query) {
        pingConnection();
        try {
            // This uses the same $CONDITIONS substitution as getColumnNamesForQuery, with every
            // occurrence replaced.
            return teradataConnection.getColumnTypesForSQL(query.replaceAll("\\$CONDITIONS",
                "(1 = 0)"));
        } catch (SQLException e) {
            LOG.error("Can't get column types", e);
            throw new RuntimeException("Can't get column types", e);
        }
    }

    @Override
    public ResultSet readTable(String tableName, String[] columns) throws SQLException {
        throw new UnsupportedOperationException("Direct data reading is not supported");
    }

    @Override
    public Connection getConnection() throws SQLException {
        pingConnection();
        return teradataConnection.getConnection();
    }

    /**
     * doClose is ignored, and the connection is always closed.
     */
    @Override
    public void discardConnection(boolean doClose) {
        teradataConnection.close();
    }

    @Override
    public String getDriverClass() {
        return DRIVER_NAME;
    }

    @Override
    public void execAndPrint(String sql) {
        throw new UnsupportedOperationException("Running direct SQL queries is not supported.");
    }

    /**
     * Teradata specific code that will run table-based import
     * @param context Context that contain all required information for the import.
     * @throws IOException In case of any IO fail
     * @throws ImportException In case of expected issue during import.
     */
    @Override
    public void importTable(ImportJobContext context) throws IOException, ImportException {
        LOG.info("Beginning Teradata table based import");
        context.setConnManager(this);
        OptionsCompatibility.checkImport(context.getOptions(), extraOptions, this);
        TableImportJob importer = new TableImportJob(options, ConnectorInputFormat.class, context);
        importer.setExtraOptions(extraOptions);
        importer.runImport(context.getTableName(), context.getJarFile(),
            getSplitColumn(options, context.getTableName()), options.getConf());
    }

    /**
     * Teradata specific code that will run query-based import
     * @param context Context that contain all required information for the import.
     * @throws IOException In case of any IO fail
     * @throws ImportException In case of expected issue during import.
     */
    @Override
    public void importQuery(ImportJobContext context) throws IOException, ImportException {
        LOG.info("Beginning Teradata query based import");
        context.setConnManager(this);
        OptionsCompatibility.checkImport(context.getOptions(), extraOptions, this);
        QueryImportJob importer = new QueryImportJob(context.getOptions(),
            TeradataInputFormat.class, context);
        importer.setExtraOptions(extraOptions);
        // Query imports pass a null table name.
        importer.runImport(null, context.getJarFile(),
            getSplitColumn(context.getOptions(), context.getTableName()), context.getOptions()
                .getConf());
    }

    /**
     * All table names are put in double quotes.
     * @param tableName table name to escape
     * @return quoted name
     */
    @Override
    public String escapeTableName(String tableName) {
        // For example, orders becomes "orders". A dotted name such as db.t becomes the single
        // quoted string "db.t".
        return "\"" + tableName + "\"";
    }

    @Override
    public void close() throws SQLException {
        discardConnection(true);
    }

    @SuppressWarnings("checkstyle:DesignForExtension")
    private TeradataConnection createTeradataConnection() {
        // The URL comes from the configuration value set in the constructor, not directly from
        // SqoopOptions.
        TeradataConnection connection = new TeradataConnection(DRIVER_NAME,
                options.getConf().get(SchemaInjector.JDBC_CONNECTION_STRING),
                options.getUsername(), options.getPassword(),
                extraOptions.isSkipXViews());
        try {
            connection.connect();

            String queryBand = extraOptions.getQueryBand();
            // The query band is applied only when the option is given, and only after connect
            // succeeds.
            if (null != queryBand) {
                LOG.info("Setting query band for new connection: " + queryBand);
                connection.setQueryBandProperty(queryBand);
            }

            return connection;
        } catch (Exception ex) {
            connection.close();
            LOG.error("Can't initialize connection to Teradata server", ex);
            throw new RuntimeException("Can't initialize connecion to Teradata server", ex);
        }
    }

    /**
     * Makes one reconnect attempt when the connection is not valid. If the new connection is still
     * not valid, it throws.
     */
    private void pingConnection() {
        if (!isCurrentConnectionValid()) {
            // Re-try to connect. Do it only once.
            teradataConnection = createTeradataConnection();
        }
        if (!isCurrentConnectionValid()) {
            throw new RuntimeException("Can't create valid connection to Teradata server");
        }
    }

    /**
     * Returns true only for a non-null, open connection. An SQLException from the check is logged
     * and counted as not valid, so pingConnection reconnects in that case.
     */
    public boolean isCurrentConnectionValid() {
        try {
            Connection jdbcConnection = teradataConnection.getConnection();
            if (jdbcConnection == null) {
                return false;
            } else if (!jdbcConnection.isClosed()) {
                return true;
            }
        } catch (SQLException ex) {
            // Can't do anything.
            LOG.error("Got exception while checking connection validity", ex);
            return false;
        }
        return false;
    }

    private String getQueryForTable(String tableName) {
        StringBuilder sb = new StringBuilder("SELECT * FROM ");
        sb.append(escapeTableName(tableName));
        String query = sb.toString();
        LOG.info("Converting table import to query: " + query);
        return query;
    }

    /**
     * Verify if there are any teradata properties in environment
     * and report to customer in case they are present.
     */
    public boolean validateTeradataProperties(Configuration conf) {
        // Matches keys starting with "teradata.db." or "tdch.". It logs each match and returns
        // false, but never throws.
        Map<String, String> props = conf.getValByRegex("(^teradata\\.db\\..*)|(^tdch\\..*)");

        if (props.size() == 0) {
            return true;
        } else {
            LOG.error("Detected properties starting with teradata.db.* or tdch.* in the environment.");
            LOG.error("Please note direct usage of such properties is not supported and");
            LOG.error("might lead to connector instability. List of the properties follows:");

            for (Map.Entry<String, String> entry : props.entrySet()) {
                LOG.error("Property " + entry.getKey() + " with value " + entry.getValue());
            }

            return false;
        }
    }

    private void printVersion() {
        // A null version leaves nothing logged.
        VersionInfo version = VersionInfo.get(getClass());
        if (version == null) {
            return;
        }

        LOG.info(version.getName());
        LOG.info("Version: " + version.getVersion());
        LOG.info("Compiled: " + version.getBuildDate());
        LOG.info("Revision: " + version.getGitRevision());
    }

    @SuppressWarnings("checkstyle:OverloadMethodsDeclarationOrder")
    public TeradataColumnDesc[] getColumnDescsForTable(String tableName) {
        // Builds the same query as getQueryForTable but skips its log line.
        return getColumnDescsForSQL("SELECT * FROM " + escapeTableName(tableName));
    }

    @SuppressWarnings("checkstyle:OverloadMethodsDeclarationOrder")
    public TeradataColumnDesc[] getColumnDescsForSQL(String query) {
        pingConnection();
        try {
            return teradataConnection.getColumnDescsForSQL(query);
        } catch (SQLException e) {
            LOG.error("Can't get column descs", e);
            throw new RuntimeException("Can't get column descs", e);
        }
    }
}

/*
 * Stand-in for the Teradata connector library's Teradata plugin settings: each setter stores its
 * value in the job's Configuration under a tdch. key. The stand-in's plugins open their sessions and
 * build their SQL from these keys; settings that only tune Teradata's own loading are stored only.
 */
package com.teradata.connector.teradata.utils;

import com.teradata.connector.teradata.db.TeradataConnection;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.hadoop.conf.Configuration;

public final class TeradataPlugInConfiguration {

    public static final String INPUT = "tdch.input.teradata.";
    public static final String OUTPUT = "tdch.output.teradata.";
    public static final String QUERY = INPUT + "query";
    public static final String CONDITIONS = INPUT + "conditions";
    public static final String TABLE = "table";
    public static final String FIELD_NAMES = "field.names";
    public static final String BATCH_SIZE = "batch.size";

    private TeradataPlugInConfiguration() {
    }

    /**
     * Opens a session with one side's settings (INPUT or OUTPUT) and sets its query band.
     */
    public static TeradataConnection connect(Configuration conf, String side) throws IOException {
        TeradataConnection connection = new TeradataConnection(conf.get(side + "jdbc.driver.class"),
            conf.get(side + "jdbc.url"), conf.get(side + "jdbc.user.name"), conf.get(side + "jdbc.password"),
            !conf.getBoolean(side + "data.dictionary.use.xview", true));
        try {
            connection.connect();
            if (conf.get(side + "query.band") != null) {
                connection.setQueryBandProperty(conf.get(side + "query.band"));
            }
            return connection;
        } catch (Exception e) {
            connection.close();
            throw new IOException("Can't connect to " + conf.get(side + "jdbc.url"), e);
        }
    }

    /**
     * SELECT of one side's field names (all columns when none) from its table.
     */
    public static String selectFields(Configuration conf, String side) {
        return "SELECT " + conf.get(side + FIELD_NAMES, "*") + " FROM " + conf.get(side + TABLE);
    }

    /**
     * The JDBC types of one side's field names (all columns when none), in order.
     */
    public static int[] fieldTypes(TeradataConnection session, Configuration conf, String side) throws SQLException {
        return session.getColumnTypesForSQL(selectFields(conf, side)).values().stream()
            .mapToInt(Integer::intValue).toArray();
    }

    public static void setInputJdbcDriverClass(Configuration conf, String value) {
        set(conf, INPUT + "jdbc.driver.class", value);
    }

    public static void setInputJdbcUrl(Configuration conf, String value) {
        set(conf, INPUT + "jdbc.url", value);
    }

    public static void setInputJdbcUserName(Configuration conf, String value) {
        set(conf, INPUT + "jdbc.user.name", value);
    }

    public static void setInputJdbcPassword(Configuration conf, String value) {
        set(conf, INPUT + "jdbc.password", value);
    }

    public static void setInputDataDictionaryUseXView(Configuration conf, boolean value) {
        conf.setBoolean(INPUT + "data.dictionary.use.xview", value);
    }

    public static void setInputSplitByColumn(Configuration conf, String value) {
        set(conf, INPUT + "split.by.column", value);
    }

    public static void setInputBatchSize(Configuration conf, int value) {
        conf.setInt(INPUT + BATCH_SIZE, value);
    }

    public static void setInputStageDatabase(Configuration conf, String value) {
        set(conf, INPUT + "stage.database", value);
    }

    public static void setInputStageTableName(Configuration conf, String value) {
        set(conf, INPUT + "stage.table.name", value);
    }

    public static void setInputStageTableForced(Configuration conf, boolean value) {
        conf.setBoolean(INPUT + "stage.table.forced", value);
    }

    public static void setInputFieldNamesArray(Configuration conf, String[] value) {
        conf.setStrings(INPUT + FIELD_NAMES, value);
    }

    public static void setInputAccessLock(Configuration conf, boolean value) {
        conf.setBoolean(INPUT + "access.lock", value);
    }

    public static void setInputQueryBand(Configuration conf, String value) {
        set(conf, INPUT + "query.band", value);
    }

    public static void setInputNumPartitions(Configuration conf, long value) {
        conf.setLong(INPUT + "num.partitions", value);
    }

    public static void setInputTable(Configuration conf, String value) {
        set(conf, INPUT + TABLE, value);
    }

    public static void setInputConditions(Configuration conf, String value) {
        set(conf, CONDITIONS, value);
    }

    public static void setInputQuery(Configuration conf, String value) {
        set(conf, QUERY, value);
    }

    public static void setInputFastExportSocketHost(Configuration conf, String value) {
        set(conf, INPUT + "fastexport.socket.host", value);
    }

    public static void setInputFastExportSocketPort(Configuration conf, int value) {
        conf.setInt(INPUT + "fastexport.socket.port", value);
    }

    public static void setOutputJdbcDriverClass(Configuration conf, String value) {
        set(conf, OUTPUT + "jdbc.driver.class", value);
    }

    public static void setOutputJdbcUrl(Configuration conf, String value) {
        set(conf, OUTPUT + "jdbc.url", value);
    }

    public static void setOutputJdbcUserName(Configuration conf, String value) {
        set(conf, OUTPUT + "jdbc.user.name", value);
    }

    public static void setOutputJdbcPassword(Configuration conf, String value) {
        set(conf, OUTPUT + "jdbc.password", value);
    }

    public static void setOutputDataDictionaryUseXView(Configuration conf, boolean value) {
        conf.setBoolean(OUTPUT + "data.dictionary.use.xview", value);
    }

    public static void setOutputTable(Configuration conf, String value) {
        set(conf, OUTPUT + TABLE, value);
    }

    public static void setOutputBatchSize(Configuration conf, int value) {
        conf.setInt(OUTPUT + BATCH_SIZE, value);
    }

    public static void setOutputStageDatabase(Configuration conf, String value) {
        set(conf, OUTPUT + "stage.database", value);
    }

    public static void setOutputStageTableName(Configuration conf, String value) {
        set(conf, OUTPUT + "stage.table.name", value);
    }

    public static void setOutputStageTableForced(Configuration conf, boolean value) {
        conf.setBoolean(OUTPUT + "stage.table.forced", value);
    }

    public static void setOutputStageTableKept(Configuration conf, boolean value) {
        conf.setBoolean(OUTPUT + "stage.table.kept", value);
    }

    public static void setOutputFieldNamesArray(Configuration conf, String[] value) {
        conf.setStrings(OUTPUT + FIELD_NAMES, value);
    }

    public static void setOutputQueryBand(Configuration conf, String value) {
        set(conf, OUTPUT + "query.band", value);
    }

    public static void setOutputErrorTableName(Configuration conf, String value) {
        set(conf, OUTPUT + "error.table.name", value);
    }

    public static void setOutputErrorTableDatabase(Configuration conf, String value) {
        set(conf, OUTPUT + "error.table.database", value);
    }

    public static void setOutputFastloadSocketHost(Configuration conf, String value) {
        set(conf, OUTPUT + "fastload.socket.host", value);
    }

    /**
     * A missing value, such as a password not given, is left unset.
     */
    private static void set(Configuration conf, String key, String value) {
        if (value != null) {
            conf.set(key, value);
        }
    }
}

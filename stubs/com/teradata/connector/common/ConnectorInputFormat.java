/*
 * Stand-in for the Teradata connector library's input format: splits and records come from the
 * input plugin named in the job's Configuration. A record's key holds the column JDBC types (null
 * where the source has none, as in Avro files), its value the row's values.
 */
package com.teradata.connector.common;

import com.teradata.connector.common.utils.ConnectorPluginUtils;
import com.teradata.connector.hdfs.HdfsTextFormat;
import com.teradata.connector.teradata.db.TeradataConnection;
import com.teradata.connector.teradata.utils.TeradataPlugInConfiguration;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapreduce.AvroKeyInputFormat;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.db.DBInputFormat;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class ConnectorInputFormat extends InputFormat<Object, Object> {

    private static final List<String> TERADATA_PLUGINS = Arrays.asList("teradata-split.by.value",
        "teradata-split.by.hash", "teradata-split.by.partition", "teradata-split.by.amp",
        "teradata-internal.fastexport");

    @Override
    public List<InputSplit> getSplits(JobContext job) throws IOException, InterruptedException {
        String plugin = job.getConfiguration().get(ConnectorPluginUtils.INPUT_PLUGIN);
        if (TERADATA_PLUGINS.contains(plugin)) {
            // Returns one split whatever number of mappers the configuration asks for, so a single
            // task runs the whole query; in the library, the split.by.value, hash, partition and
            // amp methods divide the source rows among several mappers.
            return Collections.<InputSplit>singletonList(new DBInputFormat.DBInputSplit(0, 0));
        } else if ("hdfs-textfile".equals(plugin)) {
            return new TextInputFormat().getSplits(job);
        } else if ("hdfs-avrofile".equals(plugin)) {
            return new AvroKeyInputFormat<GenericRecord>().getSplits(job);
        }
        throw new IOException("Unknown input plugin: " + plugin);
    }

    @Override
    public RecordReader<Object, Object> createRecordReader(InputSplit split, TaskAttemptContext context) {
        String plugin = context.getConfiguration().get(ConnectorPluginUtils.INPUT_PLUGIN);
        if ("hdfs-textfile".equals(plugin)) {
            return new TextReader();
        } else if ("hdfs-avrofile".equals(plugin)) {
            return new AvroReader();
        }
        return new TeradataReader();
    }

    /**
     * A reader's current record: the column types and the row's values.
     */
    private abstract static class RowReader extends RecordReader<Object, Object> {
        protected int[] types;
        protected Object[] row;

        @Override
        public Object getCurrentKey() {
            return types;
        }

        @Override
        public Object getCurrentValue() {
            return row;
        }
    }

    /**
     * Reads the input query, or the table's field names (all columns when none) with the conditions.
     */
    private static final class TeradataReader extends RowReader {
        private TeradataConnection session;
        private ResultSet rows;

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
            Configuration conf = context.getConfiguration();
            String query = conf.get(TeradataPlugInConfiguration.QUERY);
            if (query == null) {
                query = TeradataPlugInConfiguration.selectFields(conf, TeradataPlugInConfiguration.INPUT);
                if (conf.get(TeradataPlugInConfiguration.CONDITIONS) != null) {
                    query += " WHERE " + conf.get(TeradataPlugInConfiguration.CONDITIONS);
                }
            }
            session = TeradataPlugInConfiguration.connect(conf, TeradataPlugInConfiguration.INPUT);
            try {
                rows = session.getConnection().createStatement().executeQuery(query);
                ResultSetMetaData metaData = rows.getMetaData();
                types = new int[metaData.getColumnCount()];
                for (int i = 0; i < types.length; i++) {
                    types[i] = metaData.getColumnType(i + 1);
                }
            } catch (SQLException e) {
                throw new IOException("Can't run " + query, e);
            }
        }

        @Override
        public boolean nextKeyValue() throws IOException {
            try {
                if (!rows.next()) {
                    return false;
                }
                row = new Object[types.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rows.getObject(i + 1);
                }
                return true;
            } catch (SQLException e) {
                throw new IOException("Can't read a row", e);
            }
        }

        @Override
        public float getProgress() {
            return 0;
        }

        @Override
        public void close() {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Reads delimited text lines, typed by the columns that the output table's fields have.
     */
    private static final class TextReader extends RowReader {
        private final LineRecordReader lines = new LineRecordReader();
        private HdfsTextFormat format;

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
            Configuration conf = context.getConfiguration();
            lines.initialize(split, context);
            format = new HdfsTextFormat(conf, "input");
            TeradataConnection session = TeradataPlugInConfiguration.connect(conf, TeradataPlugInConfiguration.OUTPUT);
            try {
                types = TeradataPlugInConfiguration.fieldTypes(session, conf, TeradataPlugInConfiguration.OUTPUT);
            } catch (SQLException e) {
                throw new IOException("Can't get the output table's columns", e);
            } finally {
                session.close();
            }
        }

        @Override
        public boolean nextKeyValue() throws IOException {
            if (!lines.nextKeyValue()) {
                return false;
            }
            row = format.parse(lines.getCurrentValue().toString(), types);
            return true;
        }

        @Override
        public float getProgress() throws IOException {
            return lines.getProgress();
        }

        @Override
        public void close() throws IOException {
            lines.close();
        }
    }

    /**
     * Reads the records of Avro data files, their fields in schema order.
     */
    private static final class AvroReader extends RowReader {
        private RecordReader<AvroKey<GenericRecord>, ?> records;

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
            records = new AvroKeyInputFormat<GenericRecord>().createRecordReader(split, context);
            records.initialize(split, context);
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            if (!records.nextKeyValue()) {
                return false;
            }
            GenericRecord record = records.getCurrentKey().datum();
            row = new Object[record.getSchema().getFields().size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = record.get(i);
            }
            return true;
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            return records.getProgress();
        }

        @Override
        public void close() throws IOException {
            records.close();
        }
    }
}

/*
 * Stand-in for the Teradata connector library's output format: records go to the output plugin
 * named in the job's Configuration. hdfs-textfile and hdfs-avrofile write files under the job's
 * output path; teradata-batch.insert and teradata-internal.fastload insert into the output table.
 */
package com.teradata.connector.common;

import com.teradata.connector.common.utils.ConnectorPluginUtils;
import com.teradata.connector.hdfs.HdfsTextFormat;
import com.teradata.connector.hdfs.utils.HdfsPlugInConfiguration;
import com.teradata.connector.teradata.db.TeradataConnection;
import com.teradata.connector.teradata.utils.TeradataPlugInConfiguration;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class ConnectorOutputFormat extends OutputFormat<Object, Object> {

    /** Places the files of the HDFS plugins, which alone have an output path. */
    private final FileOutputFormat<Object, Object> files = new TextOutputFormat<Object, Object>();

    @Override
    public void checkOutputSpecs(JobContext job) throws IOException {
        if (FileOutputFormat.getOutputPath(job) != null) {
            files.checkOutputSpecs(job);
        }
    }

    @Override
    public OutputCommitter getOutputCommitter(TaskAttemptContext context) throws IOException {
        return FileOutputFormat.getOutputPath(context) != null
            ? files.getOutputCommitter(context) : new NullOutputFormat<Object, Object>().getOutputCommitter(context);
    }

    @Override
    public RecordWriter<Object, Object> getRecordWriter(TaskAttemptContext context) throws IOException {
        Configuration conf = context.getConfiguration();
        String plugin = conf.get(ConnectorPluginUtils.OUTPUT_PLUGIN);
        if ("hdfs-textfile".equals(plugin)) {
            return new TextWriter(conf, files.getDefaultWorkFile(context, ""));
        } else if ("hdfs-avrofile".equals(plugin)) {
            return new AvroWriter(conf, files.getDefaultWorkFile(context, ".avro"));
        } else if ("teradata-batch.insert".equals(plugin) || "teradata-internal.fastload".equals(plugin)) {
            // Both Teradata plugins take the same path here: batched JDBC INSERT statements. In
            // the library, internal.fastload loads through Teradata's FastLoad protocol instead.
            return new TeradataWriter(conf);
        }
        throw new IOException("Unknown output plugin: " + plugin);
    }

    /**
     * Writes a line a row.
     */
    private static final class TextWriter extends RecordWriter<Object, Object> {
        private final HdfsTextFormat format;
        private final Writer out;

        TextWriter(Configuration conf, Path file) throws IOException {
            format = new HdfsTextFormat(conf, "output");
            out = new OutputStreamWriter(file.getFileSystem(conf).create(file, false), StandardCharsets.UTF_8);
        }

        @Override
        public void write(Object types, Object row) throws IOException {
            out.write(format.format((int[]) types, (Object[]) row));
            out.write('\n');
        }

        @Override
        public void close(TaskAttemptContext context) throws IOException {
            out.close();
        }
    }

    /**
     * Writes an Avro data file with the schema in the configuration, a field a column.
     */
    private static final class AvroWriter extends RecordWriter<Object, Object> {
        private final Schema schema;
        private final DataFileWriter<GenericRecord> out;

        AvroWriter(Configuration conf, Path file) throws IOException {
            schema = new Schema.Parser().parse(conf.get(HdfsPlugInConfiguration.AVRO_SCHEMA));
            out = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(schema))
                .create(schema, file.getFileSystem(conf).create(file, false));
        }

        @Override
        public void write(Object types, Object row) throws IOException {
            Object[] values = (Object[]) row;
            GenericRecord record = new GenericData.Record(schema);
            for (Schema.Field field : schema.getFields()) {
                record.put(field.pos(), toAvro(values[field.pos()], field.schema()));
            }
            out.append(record);
        }

        @Override
        public void close(TaskAttemptContext context) throws IOException {
            out.close();
        }

        private static Object toAvro(Object value, Schema schema) {
            if (value == null) {
                return null;
            }
            List<Schema> branches = schema.getType() == Schema.Type.UNION
                ? schema.getTypes() : Collections.singletonList(schema);
            for (Schema branch : branches) {
                switch (branch.getType()) {
                    case STRING:
                        return value.toString();
                    case LONG:
                        return value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue();
                    case INT:
                        return ((Number) value).intValue();
                    case DOUBLE:
                        return ((Number) value).doubleValue();
                    case FLOAT:
                        return ((Number) value).floatValue();
                    case BYTES:
                        return ByteBuffer.wrap((byte[]) value);
                    case BOOLEAN:
                        return value;
                    default:
                        break;
                }
            }
            return value;
        }
    }

    /**
     * Inserts into the output table (its field names when given) with parameters, in batches of
     * the batch size.
     */
    private static final class TeradataWriter extends RecordWriter<Object, Object> {
        private final TeradataConnection session;
        private final PreparedStatement insert;
        private final int[] types;
        private final int batchSize;
        private int pending;

        TeradataWriter(Configuration conf) throws IOException {
            String side = TeradataPlugInConfiguration.OUTPUT;
            batchSize = conf.getInt(side + TeradataPlugInConfiguration.BATCH_SIZE, 10000);
            session = TeradataPlugInConfiguration.connect(conf, side);
            try {
                types = TeradataPlugInConfiguration.fieldTypes(session, conf, side);
                String fields = conf.get(side + TeradataPlugInConfiguration.FIELD_NAMES);
                StringBuilder sql = new StringBuilder("INSERT INTO ").append(conf.get(side + TeradataPlugInConfiguration.TABLE));
                if (fields != null) {
                    sql.append(" (").append(fields).append(')');
                }
                sql.append(" VALUES (?");
                for (int i = 1; i < types.length; i++) {
                    sql.append(", ?");
                }
                insert = session.getConnection().prepareStatement(sql.append(')').toString());
            } catch (SQLException e) {
                session.close();
                throw new IOException("Can't prepare the insert", e);
            }
        }

        @Override
        public void write(Object key, Object row) throws IOException {
            Object[] values = (Object[]) row;
            try {
                for (int i = 0; i < types.length; i++) {
                    insert.setObject(i + 1, toJdbc(values[i], types[i]));
                }
                insert.addBatch();
                if (++pending == batchSize) {
                    flush();
                }
            } catch (SQLException e) {
                throw new IOException("Can't insert a row", e);
            }
        }

        @Override
        public void close(TaskAttemptContext context) throws IOException {
            try {
                flush();
            } catch (SQLException e) {
                throw new IOException("Can't insert a batch", e);
            } finally {
                session.close();
            }
        }

        private void flush() throws SQLException {
            if (pending > 0) {
                insert.executeBatch();
                pending = 0;
            }
        }

        /**
         * Avro strings and bytes as JDBC values; Avro's long dates and times as timestamps.
         */
        private static Object toJdbc(Object value, int type) {
            if (value instanceof CharSequence) {
                return value.toString();
            } else if (value instanceof ByteBuffer) {
                ByteBuffer buffer = ((ByteBuffer) value).duplicate();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                return bytes;
            } else if (value instanceof Long && (type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP)) {
                return new Timestamp((Long) value);
            }
            return value;
        }
    }
}

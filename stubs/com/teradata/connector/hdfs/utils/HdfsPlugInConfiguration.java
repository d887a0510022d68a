/*
 * Stand-in for the Teradata connector library's HDFS plugin settings: each setter stores its value in
 * the job's Configuration under a tdch. key, which the stand-in's text and Avro plugins read back.
 */
package com.teradata.connector.hdfs.utils;

import org.apache.hadoop.conf.Configuration;

public final class HdfsPlugInConfiguration {

    public static final String INPUT = "tdch.input.hdfs.";
    public static final String OUTPUT = "tdch.output.hdfs.";
    public static final String SEPARATOR = "separator";
    public static final String ENCLOSED_BY = "enclosed.by";
    public static final String ESCAPED_BY = "escaped.by";
    public static final String NULL_STRING = "null.string";
    public static final String NULL_NON_STRING = "null.non.string";
    public static final String AVRO_SCHEMA = OUTPUT + "avro.schema";

    private HdfsPlugInConfiguration() {
    }

    public static void setInputSeparator(Configuration conf, String value) {
        conf.set(INPUT + SEPARATOR, value);
    }

    public static void setInputEnclosedBy(Configuration conf, String value) {
        conf.set(INPUT + ENCLOSED_BY, value);
    }

    public static void setInputEscapedBy(Configuration conf, String value) {
        conf.set(INPUT + ESCAPED_BY, value);
    }

    public static void setInputNullString(Configuration conf, String value) {
        conf.set(INPUT + NULL_STRING, value);
    }

    public static void setInputNullNonString(Configuration conf, String value) {
        conf.set(INPUT + NULL_NON_STRING, value);
    }

    public static void setOutputSeparator(Configuration conf, String value) {
        conf.set(OUTPUT + SEPARATOR, value);
    }

    public static void setOutputEnclosedBy(Configuration conf, String value) {
        conf.set(OUTPUT + ENCLOSED_BY, value);
    }

    public static void setOutputEscapedBy(Configuration conf, String value) {
        conf.set(OUTPUT + ESCAPED_BY, value);
    }

    public static void setOutputNullString(Configuration conf, String value) {
        conf.set(OUTPUT + NULL_STRING, value);
    }

    public static void setOutputNullNonString(Configuration conf, String value) {
        conf.set(OUTPUT + NULL_NON_STRING, value);
    }

    public static void setOutputAvroSchema(Configuration conf, String value) {
        conf.set(AVRO_SCHEMA, value);
    }
}

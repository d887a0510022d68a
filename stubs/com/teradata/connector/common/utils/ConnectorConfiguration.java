/*
 * Stand-in for the Teradata connector library's job settings: each setter stores its value in the
 * job's Configuration under a tdch. key.
 */
package com.teradata.connector.common.utils;

import org.apache.hadoop.conf.Configuration;

public final class ConnectorConfiguration {

    public static final String NUM_MAPPERS = "tdch.num.mappers";

    private ConnectorConfiguration() {
    }

    public static void setNumMappers(Configuration conf, int value) {
        // This stub only stores the value, and none of the other stubs read it back, while the
        // library runs this many map tasks.
        conf.setInt(NUM_MAPPERS, value);
    }

    public static void setInputDateFormat(Configuration conf, String value) {
        conf.set("tdch.input.date.format", value);
    }

    public static void setInputTimeFormat(Configuration conf, String value) {
        conf.set("tdch.input.time.format", value);
    }

    public static void setInputTimestampFormat(Configuration conf, String value) {
        conf.set("tdch.input.timestamp.format", value);
    }

    public static void setOutputDateFormat(Configuration conf, String value) {
        conf.set("tdch.output.date.format", value);
    }

    public static void setOutputTimeFormat(Configuration conf, String value) {
        conf.set("tdch.output.time.format", value);
    }

    public static void setOutputTimestampFormat(Configuration conf, String value) {
        conf.set("tdch.output.timestamp.format", value);
    }
}

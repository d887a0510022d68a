/*
 * Stand-in for the Teradata connector library's plugin selection: the input and output plugin names
 * are stored in the job's Configuration, and ConnectorInputFormat and ConnectorOutputFormat read them.
 */
package com.teradata.connector.common.utils;

import org.apache.hadoop.conf.Configuration;

public final class ConnectorPluginUtils {

    public static final String INPUT_PLUGIN = "tdch.input.plugin";
    public static final String OUTPUT_PLUGIN = "tdch.output.plugin";

    private ConnectorPluginUtils() {
    }

    public static void configConnectorInputPlugins(Configuration conf, String plugin) {
        conf.set(INPUT_PLUGIN, plugin);
    }

    public static void configConnectorOutputPlugins(Configuration conf, String plugin) {
        conf.set(OUTPUT_PLUGIN, plugin);
    }
}

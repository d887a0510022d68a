/*
 * Stand-in for the Teradata connector library's job runner: runs the job as a map-only Hadoop job
 * that reads through the input plugin and writes through the output plugin.
 */
package com.teradata.connector.common.tool;

import com.teradata.connector.common.ConnectorInputFormat;
import com.teradata.connector.common.ConnectorOutputFormat;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;

public final class ConnectorJobRunner {

    private ConnectorJobRunner() {
    }

    /**
     * Returns 0 when the job succeeds, 1 when it fails.
     */
    public static int runJob(Job job) throws IOException, InterruptedException, ClassNotFoundException {
        if (!ConnectorInputFormat.class.isAssignableFrom(job.getInputFormatClass())) {
            job.setInputFormatClass(ConnectorInputFormat.class);
        }
        job.setMapperClass(Mapper.class);
        job.setOutputFormatClass(ConnectorOutputFormat.class);
        job.setNumReduceTasks(0);
        return job.waitForCompletion(true) ? 0 : 1;
    }
}

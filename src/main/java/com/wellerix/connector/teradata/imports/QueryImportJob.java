/*
 * Configures a free-form query import. After the shared base setup, it selects the
 * split-by-partition plugin and stores the user's query, with its condition placeholder filled in,
 * as the input query.
 */
package com.wellerix.connector.teradata.imports;

import com.teradata.connector.common.utils.ConnectorPluginUtils;
import com.teradata.connector.teradata.utils.TeradataPlugInConfiguration;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.manager.ImportJobContext;

public class QueryImportJob extends BaseImportJob {
	public QueryImportJob(SqoopOptions opts) {
		super(opts);
	}

	public QueryImportJob(SqoopOptions opts,
	                      Class<? extends InputFormat> inputFormatClass,
	                      ImportJobContext context) {
		super(opts, inputFormatClass, context);
	}

	@Override
	protected void configureInputFormat(Job job, String tableName, String tableClassName, String splitByCol) throws IOException {
		// The base call comes first, because it sets the connection, delimiter and format keys
		// that this query setup adds to.
		super.configureInputFormat(job, tableName, tableClassName, splitByCol);
		Configuration configuration = job.getConfiguration();

		// This runs after the base method, so query imports ask for the split-by-partition plugin
		// whatever input method ExtraOptions named.
		ConnectorPluginUtils.configConnectorInputPlugins(configuration, InputMethod.SPLIT_BY_PARTITION.getCorrespondingTDCHPluginName());

		// Every $CONDITIONS is replaced, with an always-true test. For example, "SELECT * FROM t
		// WHERE $CONDITIONS" becomes "SELECT * FROM t WHERE (1 = 1)". A null query throws here.
		TeradataPlugInConfiguration.setInputQuery(configuration, options.getSqlQuery().replaceAll("\\$CONDITIONS", "(1 = 1)"));
	}
}

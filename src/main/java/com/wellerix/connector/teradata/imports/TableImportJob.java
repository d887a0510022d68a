/*
 * Configures a whole-table import. After the shared base setup, it names the source table and adds
 * the user's where clause as input conditions when one is given. It also passes on the optional
 * FastExport socket host and port settings.
 */
package com.wellerix.connector.teradata.imports;

import com.teradata.connector.teradata.utils.TeradataPlugInConfiguration;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.manager.ImportJobContext;

public class TableImportJob extends BaseImportJob {
	public static final Log LOG = LogFactory.getLog(TableImportJob.class.getName());

	public TableImportJob(SqoopOptions opts) {
		super(opts);
	}

	public TableImportJob(SqoopOptions opts,
	                 Class<? extends InputFormat> inputFormatClass,
	                 ImportJobContext context) {
		super(opts, inputFormatClass, context);
	}

	@Override
	protected void configureInputFormat(Job job, String tableName, String tableClassName, String splitByCol) throws IOException {
		// The base setup runs first, so the connection, plugin and format keys are in place before
		// the table-specific keys are added.
		super.configureInputFormat(job, tableName, tableClassName, splitByCol);
		Configuration configuration = job.getConfiguration();

		TeradataPlugInConfiguration.setInputTable(configuration, tableName);
		// A null where clause leaves the conditions key unset.
		if (options.getWhereClause() != null) {
			TeradataPlugInConfiguration.setInputConditions(configuration, options.getWhereClause());
		}

		// A null hostname and a port of 0 each count as unset and leave their keys unwritten, so
		// the host and the port can be given independently.
		if (extraOptions.getFastexportSocketHostname() != null) {
			TeradataPlugInConfiguration.setInputFastExportSocketHost(configuration, extraOptions.getFastexportSocketHostname());
		}

		if (extraOptions.getFastexportSocketPort() != 0) {
			TeradataPlugInConfiguration.setInputFastExportSocketPort(configuration, extraOptions.getFastexportSocketPort());
		}
	}
}

/*
 * Shared setup for Teradata import jobs. configureInputFormat lets Sqoop's data-driven import
 * configure first. It then writes into the job's Configuration the connection details, the plugin
 * for the chosen split method, delimiters, null markers, staging, locking and date settings.
 * Finally it picks an HDFS output plugin by file layout. Subclasses call this method first and
 * then add their source, either a table or a query. doSubmitJob runs the job through
 * ConnectorJobRunner.
 */
package com.wellerix.connector.teradata.imports;

import com.wellerix.connector.teradata.SchemaInjector;
import com.wellerix.connector.teradata.TeradataManager;
import com.wellerix.connector.teradata.Utils;
import com.wellerix.connector.teradata.options.ExtraOptions;
import com.teradata.connector.common.tool.ConnectorJobRunner;
import com.teradata.connector.common.utils.ConnectorConfiguration;
import com.teradata.connector.common.utils.ConnectorPluginUtils;
import com.teradata.connector.common.utils.ConnectorUnicodeCharacterConverter;
import com.teradata.connector.hdfs.utils.HdfsPlugInConfiguration;
import com.teradata.connector.teradata.utils.TeradataPlugInConfiguration;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.lib.DelimiterSet;
import com.cloudera.sqoop.manager.ImportJobContext;
import org.apache.sqoop.mapreduce.DataDrivenImportJob;
import org.apache.sqoop.orm.AvroSchemaGenerator;

public abstract class BaseImportJob extends DataDrivenImportJob {
	public static final Log LOG = LogFactory.getLog(BaseImportJob.class.getName());

	/**
	 * Used when ExtraOptions names no input method, which gives plugin "teradata-split.by.value".
	 */
	private static final InputMethod DEFAULT_INPUT_METHOD = InputMethod.SPLIT_BY_VALUE;

	/**
	 * Protected so that subclasses can read their own settings. It is read without a null check,
	 * so setExtraOptions must come before configureInputFormat.
	 */
	protected ExtraOptions extraOptions;

	public BaseImportJob(SqoopOptions opts) {
		super(opts);
	}

	public BaseImportJob(SqoopOptions opts,
	                 Class<? extends InputFormat> inputFormatClass,
	                 ImportJobContext context) {
		super(opts, inputFormatClass, context);
	}

	public void setExtraOptions(ExtraOptions extraOptions) {
		this.extraOptions = extraOptions;
	}

	/**
	 * Reports success only when the connector's runner returns 0.
	 */
	protected boolean doSubmitJob(Job job) throws IOException, InterruptedException, ClassNotFoundException {
		return ConnectorJobRunner.runJob(job) == 0;
	}

	@Override
	protected void configureInputFormat(Job job, String tableName, String tableClassName, String splitByCol) throws IOException {
		super.configureInputFormat(job, tableName, tableClassName, splitByCol);
		Configuration configuration = job.getConfiguration();

		TeradataPlugInConfiguration.setInputJdbcDriverClass(configuration, TeradataManager.DRIVER_NAME);
		// The JDBC URL comes from the Configuration under the SchemaInjector key, so it relies on
		// that key being set earlier.
		TeradataPlugInConfiguration.setInputJdbcUrl(configuration, configuration.get(SchemaInjector.JDBC_CONNECTION_STRING));
		TeradataPlugInConfiguration.setInputJdbcUserName(configuration, options.getUsername());
		TeradataPlugInConfiguration.setInputJdbcPassword(configuration, options.getPassword());

		InputMethod inputMethod;
		if (extraOptions.getInputMethod() != null) {
			// A name that matches no InputMethod gives UNKNOWN_INPUT_METHOD, whose plugin name is
			// "teradata-UNKNOWN". No error is raised at this point.
			inputMethod = InputMethod.fromName(extraOptions.getInputMethod());
		} else {
			inputMethod = DEFAULT_INPUT_METHOD;
		}

		ConnectorPluginUtils.configConnectorInputPlugins(configuration, inputMethod.getCorrespondingTDCHPluginName());

		if (extraOptions.isSkipXViews()) {
			TeradataPlugInConfiguration.setInputDataDictionaryUseXView(configuration, false);
		}

		// The split column is passed on only when Sqoop supplied one.
		if (splitByCol != null) {
			TeradataPlugInConfiguration.setInputSplitByColumn(configuration, splitByCol);
		}

		ConnectorConfiguration.setNumMappers(configuration, options.getNumMappers());

		DelimiterSet delimiterSet = options.getOutputDelimiters();
		// The delimiter char becomes a one-character string before encoding. The field separator
		// is always written, while the enclosing and escaping characters below are written only
		// when they differ from Sqoop's defaults.
		HdfsPlugInConfiguration.setOutputSeparator(configuration,
				ConnectorUnicodeCharacterConverter.toEncodedUnicode("" + delimiterSet.getFieldsTerminatedBy()));

		if (delimiterSet.getEnclosedBy() != DelimiterSet.DEFAULT_DELIMITERS.getEnclosedBy()) {
			HdfsPlugInConfiguration.setOutputEnclosedBy(configuration,
					ConnectorUnicodeCharacterConverter.toEncodedUnicode("" + delimiterSet.getEnclosedBy()));
		}

		if (delimiterSet.getEscapedBy() != DelimiterSet.DEFAULT_DELIMITERS.getEscapedBy()) {
			HdfsPlugInConfiguration.setOutputEscapedBy(configuration,
					ConnectorUnicodeCharacterConverter.toEncodedUnicode("" + delimiterSet.getEscapedBy()));
		}

		// User null markers have their escapes removed. A missing marker falls back to
		// TeradataManager.DEFAULT_NULL_SUBSTITUTION, for string and non-string columns alike.
		if (options.getNullStringValue() != null) {
			HdfsPlugInConfiguration.setOutputNullString(configuration,
					Utils.removeEscapeCharacters(options.getNullStringValue()));
		} else {
			HdfsPlugInConfiguration.setOutputNullString(configuration, TeradataManager.DEFAULT_NULL_SUBSTITUTION);
		}

		if (options.getNullNonStringValue() != null) {
			HdfsPlugInConfiguration.setOutputNullNonString(configuration,
					Utils.removeEscapeCharacters(options.getNullNonStringValue()));
		} else {
			HdfsPlugInConfiguration.setOutputNullNonString(configuration, TeradataManager.DEFAULT_NULL_SUBSTITUTION);
		}

		// A batch size of zero, null names, false flags and a partition count of 0 or below each
		// leave the matching key unset.
		if (extraOptions.getBatchSize() != 0) {
			TeradataPlugInConfiguration.setInputBatchSize(configuration, extraOptions.getBatchSize());
		}
		if (extraOptions.getStagingDatabase() != null) {
			TeradataPlugInConfiguration.setInputStageDatabase(configuration, extraOptions.getStagingDatabase());
		}
		if (extraOptions.getStagingTable() != null) {
			TeradataPlugInConfiguration.setInputStageTableName(configuration, extraOptions.getStagingTable());
		}
		if (extraOptions.getStagingForce()) {
			TeradataPlugInConfiguration.setInputStageTableForced(configuration, true);
		}

		if (options.getColumns() != null && options.getColumns().length > 0) {
			TeradataPlugInConfiguration.setInputFieldNamesArray(configuration, options.getColumns());
		}

		// Only a true access lock is written, so a false value never reaches the Configuration.
		if (extraOptions.getAccessLock()) {
			TeradataPlugInConfiguration.setInputAccessLock(configuration, extraOptions.getAccessLock());
		}
		if (extraOptions.getQueryBand() != null) {
			TeradataPlugInConfiguration.setInputQueryBand(configuration, extraOptions.getQueryBand());
		}
		if (extraOptions.getNumPartitionsForStagingTable() > 0) {
			TeradataPlugInConfiguration.setInputNumPartitions(configuration, extraOptions.getNumPartitionsForStagingTable());
		}

		if (extraOptions.getDateFormat() != null) {
			ConnectorConfiguration.setOutputDateFormat(configuration, extraOptions.getDateFormat());
		}

		if (extraOptions.getTimeFormat() != null) {
			ConnectorConfiguration.setOutputTimeFormat(configuration, extraOptions.getTimeFormat());
		}

		if (extraOptions.getTimestampFormat() != null) {
			ConnectorConfiguration.setOutputTimestampFormat(configuration, extraOptions.getTimestampFormat());
		}

		switch (options.getFileLayout()) {
			case AvroDataFile: {
				ConnectorPluginUtils.configConnectorOutputPlugins(configuration, "hdfs-avrofile");
				// For Avro output, a schema is generated from the options, the connection manager
				// and the table name. It is stored in its string form for the output plugin.
				AvroSchemaGenerator generator = new AvroSchemaGenerator(options, getContext().getConnManager(), tableName);
				HdfsPlugInConfiguration.setOutputAvroSchema(configuration, generator.generate().toString());
				break;
			}
			case TextFile:
				ConnectorPluginUtils.configConnectorOutputPlugins(configuration, "hdfs-textfile");
				break;
			default:
				// Other layouts get no output plugin here
				break;
		}
	}
}

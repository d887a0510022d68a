/*
 * Configures a Sqoop export job so that it runs through the Teradata connector.
 * configureOutputFormat first lets the base class set up output. It then copies into the job's
 * Configuration the connection details, output method, delimiters, null markers, staging and error
 * table settings and date formats from SqoopOptions and ExtraOptions. Last, it picks an HDFS input
 * plugin from the file type found in the export directory. doSubmitJob hands the configured job to
 * ConnectorJobRunner.
 */
package com.wellerix.connector.teradata.exports;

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

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import com.cloudera.sqoop.lib.DelimiterSet;
import com.cloudera.sqoop.manager.ExportJobContext;
import org.apache.sqoop.mapreduce.ExportJobBase;

public class ExportJob extends ExportJobBase {
	/**
	 * Connector-specific settings. setExtraOptions must be called before configureOutputFormat
	 * runs, because that method reads this field without a null check.
	 */
	private ExtraOptions extraOptions;

	public ExportJob(ExportJobContext ctxt) {
		super(ctxt);
	}

	public ExportJob(ExportJobContext ctxt,
	                 Class<? extends Mapper> mapperClass,
	                 Class<? extends InputFormat> inputFormatClass,
	                 Class<? extends OutputFormat> outputFormatClass) {
		super(ctxt, mapperClass, inputFormatClass, outputFormatClass);
	}

	public void setExtraOptions(ExtraOptions extraOptions) {
		this.extraOptions = extraOptions;
	}

	/**
	 * Submits through the connector's runner instead of the base submission path. It reports
	 * success only when the runner returns 0, and any other code gives false.
	 */
	protected boolean doSubmitJob(Job job) throws IOException, InterruptedException, ClassNotFoundException {
		return ConnectorJobRunner.runJob(job) == 0;
	}

	@Override
	protected void configureOutputFormat(Job job, String tableName, String tableClassName) throws ClassNotFoundException, IOException {
		// The base configuration runs first, so the Teradata and HDFS plugin keys below are set
		// after whatever it wrote.
		super.configureOutputFormat(job, tableName, tableClassName);
		Configuration configuration = job.getConfiguration();

		TeradataPlugInConfiguration.setOutputJdbcDriverClass(configuration, TeradataManager.DRIVER_NAME);
		// The JDBC URL is read back from the Configuration under the SchemaInjector key, not taken
		// from the options, so it relies on that key having been set earlier.
		TeradataPlugInConfiguration.setOutputJdbcUrl(configuration, configuration.get(SchemaInjector.JDBC_CONNECTION_STRING));
		TeradataPlugInConfiguration.setOutputJdbcUserName(configuration, options.getUsername());
		TeradataPlugInConfiguration.setOutputJdbcPassword(configuration, options.getPassword());

		String outputMethod = extraOptions.getOutputMethod();
		// With no method given, batch.insert is used, so the plugin name built below becomes
		// "teradata-batch.insert".
		if (outputMethod == null) {
			outputMethod = "batch.insert";
		}

		// The old name is mapped, with a warning, to internal.fastload, giving plugin
		// "teradata-internal.fastload". Any other name passes through unchecked.
		if ("multiple.fastload".equals(outputMethod)) {
			LOG.warn("Method multiple.fastload had been removed. Using internal.fastload instead.");
			outputMethod = "internal.fastload";
		}

		ConnectorPluginUtils.configConnectorOutputPlugins(configuration, "teradata-" + outputMethod);

		if (extraOptions.isSkipXViews()) {
			TeradataPlugInConfiguration.setOutputDataDictionaryUseXView(configuration, false);
		}

		TeradataPlugInConfiguration.setOutputTable(configuration, tableName);
		ConnectorConfiguration.setNumMappers(configuration, options.getNumMappers());

		DelimiterSet delimiterSet = options.getInputDelimiters();
		// Concatenating with "" turns the delimiter char into a one-character string before
		// encoding. The field separator is always written, unlike the enclosing and escaping
		// characters.
		HdfsPlugInConfiguration.setInputSeparator(configuration,
				ConnectorUnicodeCharacterConverter.toEncodedUnicode("" + delimiterSet.getFieldsTerminatedBy()));

		// The enclosing and escaping characters are written only when they differ from Sqoop's
		// default delimiter set, so default values leave these keys untouched here.
		if (delimiterSet.getEnclosedBy() != DelimiterSet.DEFAULT_DELIMITERS.getEnclosedBy()) {
			HdfsPlugInConfiguration.setInputEnclosedBy(configuration,
					ConnectorUnicodeCharacterConverter.toEncodedUnicode("" + delimiterSet.getEnclosedBy()));
		}

		if (delimiterSet.getEscapedBy() != DelimiterSet.DEFAULT_DELIMITERS.getEscapedBy()) {
			HdfsPlugInConfiguration.setInputEscapedBy(configuration,
					ConnectorUnicodeCharacterConverter.toEncodedUnicode("" + delimiterSet.getEscapedBy()));
		}

		// A user-supplied null marker has its escape sequences removed before use. Without one,
		// both the string and the non-string null markers fall back to
		// TeradataManager.DEFAULT_NULL_SUBSTITUTION.
		if (options.getInNullStringValue() != null) {
			HdfsPlugInConfiguration.setInputNullString(configuration,
					Utils.removeEscapeCharacters(options.getInNullStringValue()));
		} else {
			HdfsPlugInConfiguration.setInputNullString(configuration, TeradataManager.DEFAULT_NULL_SUBSTITUTION);
		}

		if (options.getInNullNonStringValue() != null) {
			HdfsPlugInConfiguration.setInputNullNonString(configuration,
					Utils.removeEscapeCharacters(options.getInNullNonStringValue()));
		} else {
			HdfsPlugInConfiguration.setInputNullNonString(configuration, TeradataManager.DEFAULT_NULL_SUBSTITUTION);
		}

		// A batch size of 0 means unset. The staging, error table, query band, socket host and
		// format settings below are likewise written only when given, and the flags only when
		// true.
		if (extraOptions.getBatchSize() != 0) {
			TeradataPlugInConfiguration.setOutputBatchSize(configuration, extraOptions.getBatchSize());
		}
		if (extraOptions.getStagingDatabase() != null) {
			TeradataPlugInConfiguration.setOutputStageDatabase(configuration, extraOptions.getStagingDatabase());
		}
		if (extraOptions.getStagingTable() != null) {
			TeradataPlugInConfiguration.setOutputStageTableName(configuration, extraOptions.getStagingTable());
		}
		if (extraOptions.getStagingForce()) {
			TeradataPlugInConfiguration.setOutputStageTableForced(configuration, true);
		}

		// A null or empty column array leaves the field names unset instead of writing an empty
		// list.
		if (options.getColumns() != null && options.getColumns().length > 0) {
			TeradataPlugInConfiguration.setOutputFieldNamesArray(configuration, options.getColumns());
		}

		if (extraOptions.getQueryBand() != null) {
			TeradataPlugInConfiguration.setOutputQueryBand(configuration, extraOptions.getQueryBand());
		}

		if (extraOptions.getErrorTable() != null) {
			TeradataPlugInConfiguration.setOutputErrorTableName(configuration, extraOptions.getErrorTable());
		}
		if (extraOptions.getErrorDatabase() != null) {
			TeradataPlugInConfiguration.setOutputErrorTableDatabase(configuration, extraOptions.getErrorDatabase());
		}

		if (extraOptions.getFastloadSocketHostname() != null) {
			TeradataPlugInConfiguration.setOutputFastloadSocketHost(configuration, extraOptions.getFastloadSocketHostname());
		}

		if (extraOptions.isKeepStagingTable()) {
			TeradataPlugInConfiguration.setOutputStageTableKept(configuration, true);
		}

		if (extraOptions.getDateFormat() != null) {
			ConnectorConfiguration.setInputDateFormat(configuration, extraOptions.getDateFormat());
		}

		if (extraOptions.getTimeFormat() != null) {
			ConnectorConfiguration.setInputTimeFormat(configuration, extraOptions.getTimeFormat());
		}

		if (extraOptions.getTimestampFormat() != null) {
			ConnectorConfiguration.setInputTimestampFormat(configuration, extraOptions.getTimestampFormat());
		}

		// The input plugin follows the type of the files under the export directory. An Avro data
		// file selects hdfs-avrofile, and every other type, including unrecognized ones, selects
		// hdfs-textfile.
		switch (getFileType(configuration, new Path(options.getExportDir()))) {
			case AVRO_DATA_FILE:
				ConnectorPluginUtils.configConnectorInputPlugins(configuration, "hdfs-avrofile");
				break;
			default:
				ConnectorPluginUtils.configConnectorInputPlugins(configuration, "hdfs-textfile");
				break;
		}
	}
}

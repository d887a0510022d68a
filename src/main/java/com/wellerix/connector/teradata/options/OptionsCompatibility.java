/*
 * Rejects Sqoop and connector settings that the Teradata connector cannot run together, by
 * throwing IllegalArgumentException at the first problem it finds. check covers settings that
 * apply to any job, while checkExport and checkImport each reject options that belong to the other
 * direction and tie method-specific options to the chosen output or input method. For
 * internal.fastload export and internal.fastexport import, the table's column descriptions are
 * fetched through the manager so that CLOB columns can be refused. Every failure passes through
 * the private helpers, which build one shared message prefix, and the class keeps no state beyond
 * its logger.
 */
package com.wellerix.connector.teradata.options;

import com.wellerix.connector.teradata.TeradataManager;
import com.wellerix.connector.teradata.imports.InputMethod;
import com.teradata.connector.teradata.schema.TeradataColumnDesc;

import java.sql.Types;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.lib.DelimiterSet;
import org.apache.sqoop.lib.LargeObjectLoader;

/**
 * Class validating overall compatibility of various Sqoop and connector
 * parameters. Suppose someone is executing an import job with some parameters
 * in sqoop options, some parameters in extra options and the rest of them in
 * common parameters. Although each of them is correct in itself, they might
 * be incompatible as a whole. This class is responsible for checking for such
 * cases.
 *
 * Some parameters are never supported by Teradata connector. We will check
 * for them here and instruct user to remove these parameters from running
 * sqoop job.
 */
public class OptionsCompatibility {

  /**
   * Shared logger; only check writes to it, once per call, before any test runs.
   */
  public static final Log LOG = LogFactory.getLog(
    OptionsCompatibility.class.getName());

  /**
   * Check general compatibility of Sqoop options. This check doesn't have to
   * be tied to a particular Sqoop job.
   *
   * @param options
   * @param extraOptions
   */
  public static void check(SqoopOptions options,
                              ExtraOptions extraOptions) {
    // The tests run in sequence and the first failing one throws, so a user with several bad
    // options sees only one at a time.
    LOG.info("Checking options compatibility");
    // The terminator characters are compared with !=, so setting one explicitly to the default
    // character passes as if it were never given.
    if (options.getInputDelimiters().getLinesTerminatedBy() !=
      DelimiterSet.DEFAULT_DELIMITERS.getLinesTerminatedBy()) {
      unsupportedArgument("--input-lines-terminated-by");
    }
    if (options.getOutputDelimiters().getLinesTerminatedBy() !=
      DelimiterSet.DEFAULT_DELIMITERS.getLinesTerminatedBy()) {
      unsupportedArgument("--lines-terminated-by");
    }
    if (options.getStagingTableName() != null) {
      unsupportedArgument("--staging-table");
    }
    if (options.doClearStagingTable()) {
      unsupportedArgument("--clear-staging-table");
    }
    // Any layout other than these two fails with a general message rather than a parameter name.
    if (options.getFileLayout() != SqoopOptions.FileLayout.TextFile &&
        options.getFileLayout() != SqoopOptions.FileLayout.AvroDataFile) {
      throwIllegalArgumentException(
        "Only text and avro files are supported");
    }
    if (options.isDirect()) {
      unsupportedArgument("--direct");
    }
    // Zero is read as "not set"; any other size, positive or negative, is rejected.
    if (options.getDirectSplitSize() != 0) {
      unsupportedArgument("--direct-split-size");
    }
    if (options.getHBaseTable() != null) {
      unsupportedArgument("--hbase-table");
    }
    if (options.getHBaseRowKeyColumn() != null) {
      unsupportedArgument("--hbase-row-key");
    }
    if (options.getCreateHBaseTable()) {
      unsupportedArgument("--hbase-create-table");
    }
    if (options.getHBaseColFamily() != null) {
      unsupportedArgument("--column-family");
    }
    if (options.doHiveDropDelims()) {
      unsupportedArgument("--hive-drop-import-delims");
    }
    if (options.getHiveDelimsReplacement() != null) {
      unsupportedArgument("--hive-delims-replacement");
    }
    // A null mode and UpdateOnly both pass; only a different mode is reported.
    if (options.getUpdateMode() != null &&
      options.getUpdateMode() != SqoopOptions.UpdateMode.UpdateOnly) {
      unsupportedArgument("--update-mode");
    }
    if (options.getUpdateKeyCol() != null) {
      unsupportedArgument("--update-key");
    }
    // Null and empty collections both pass, and a single entry is reported under the
    // parameter-file option name.
    if (options.getConnectionParams() != null &&
      options.getConnectionParams().size() > 0) {
      unsupportedArgument("--connection-param-file");
    }
    if (options.getBoundaryQuery() != null) {
      unsupportedArgument("--boundary-query");
    }
    // The limit is compared against Sqoop's default of 16 MiB. Any other value is rejected, but
    // passing exactly the default explicitly is accepted as if the option were absent.
    if (options.getInlineLobLimit() != LargeObjectLoader.DEFAULT_MAX_LOB_LENGTH) {
      unsupportedArgument("--inline-lob-limit");
    }
    if (options.isBatchMode()) {
      unsupportedArgument("--batch");
    }
  }

  /**
   * Check if compatible combination of arguments was used for export.
   *
   * @param options SqoopOptions.
   * @param extraOptions ExtraOptions.
   * @param manager TeradataManager used for validation.
   */
  public static void checkExport(SqoopOptions options,
                                 ExtraOptions extraOptions,
                                 TeradataManager manager) {
    // A null or zero-length column array passes; naming even one column fails the export check.
    if (options.getColumns() != null && options.getColumns().length > 0) {
      unsupportedArgument("--columns");
    }
    // Following are import parameters - we should allow user to specify only
    // export parameters.
    if (extraOptions.getInputMethod() != null) {
      unsupportedArgument("--input-method");
    }
    if (extraOptions.getAccessLock()) {
      unsupportedArgument("--access-lock");
    }
    if (extraOptions.getOutputMethod() != null) {
      String outputMethod = extraOptions.getOutputMethod();
      // Matching is exact and case-sensitive, so "Batch.Insert" is rejected as an unknown method.
      if (!outputMethod.equals("batch.insert") &&
        !outputMethod.equals("internal.fastload") &&
        !outputMethod.equals("multiple.fastload")) {
        unsupportedValue("--output-method", outputMethod);
      }
    }
    // The literal is placed first in equals so that a null output method gives false instead of a
    // NullPointerException; an error table with no output method set is therefore rejected too.
    if (extraOptions.getErrorTable() != null &&
      !"internal.fastload".equals(extraOptions.getOutputMethod())) {
      // The reported value is the fixed string "true", not the configured table name.
      unsupportedValue("--error-table", "true", "Error table is " +
        "available only for internal.fastload output method.");
    }
    if (extraOptions.getErrorDatabase() != null &&
      !"internal.fastload".equals(extraOptions.getOutputMethod())) {
      unsupportedValue("--error-database", "true", "Error database is " +
        "available only for internal.fastload output method.");
    }
    if (extraOptions.getFastloadSocketHostname() != null &&
      !"internal.fastload".equals(extraOptions.getOutputMethod())) {
      unsupportedValue("--fastload-socket-host",
        extraOptions.getFastloadSocketHostname(), "Fastload socket host is " +
        "available only for internal.fastload output method.");
    }
    // Only batch.insert is excluded here, so keeping the staging table with no output method set
    // passes.
    if (extraOptions.isKeepStagingTable() &&
      "batch.insert".equals(extraOptions.getOutputMethod())) {
      unsupportedValue("--keep-staging-table", "true", "Keep staging table " +
        "is not available for batch.insert export method.");
    }
    // Zero or a negative count passes; any positive count fails, since the option applies only to
    // import.
    if (extraOptions.getNumPartitionsForStagingTable() > 0) {
      unsupportedValue("--num-partitions-for-staging-table",
        "" + extraOptions.getNumPartitionsForStagingTable(),
        "Number of partitions in staging table can be specified only for " +
          "import job.");
    }
    // The column lookup, which asks the manager using the table name, happens only for this
    // method, so other methods avoid the metadata query.
    if ("internal.fastload".equals(extraOptions.getOutputMethod())) {
      TeradataColumnDesc[] tableColumns =
        manager.getColumnDescsForTable(options.getTableName());
      if (containsClobField(tableColumns)) {
        // The scan is repeated to name the column; with columns ID (INTEGER) and NOTES (CLOB) the
        // message names NOTES.
        unsupportedValue("--output-method", extraOptions.getOutputMethod(),
          "Column " + findFirstClobColumn(tableColumns) + " have type CLOB " +
          "that is not supported in this output method, please use " +
          "different one.");
      }
    }
    // The fastexport socket options belong to import, so any hostname or a nonzero port fails for
    // export.
    if (extraOptions.getFastexportSocketHostname() != null) {
      unsupportedArgument("--fastexport-socket-hostname");
    }
    if (extraOptions.getFastexportSocketPort() != 0 ) {
      unsupportedArgument("--fastexport-socket-port");
    }
  }

  /**
   * Check if compatible combination of arguments was used for import.
   *
   * @param options SqoopOptions.
   * @param extraOptions ExtraOptions.
   * @param manager TeradataManager used for validation.
   */
  public static void checkImport(SqoopOptions options,
                            ExtraOptions extraOptions,
                            TeradataManager manager) {
    // Following are export parameters - we should allow user to specify only
    // import parameters.
    if (extraOptions.getOutputMethod() != null) {
      unsupportedArgument("--output-method");
    }
    if (extraOptions.getFastloadSocketHostname() != null) {
      unsupportedArgument("--fastload-socket-host");
    }

    // Runs before the partition and fastexport checks, so an unknown or query-incompatible input
    // method is reported ahead of them.
    validateInputMethod(options, extraOptions);
    if (extraOptions.getErrorTable() != null) {
      unsupportedValue("--error-table", "true", "Error table prefix is " +
        "available only in export tool.");
    }
    if (extraOptions.getErrorDatabase() != null) {
      unsupportedValue("--error-database", "true", "Error database is " +
        "available only in export tool.");
    }
    if (extraOptions.isKeepStagingTable()) {
      unsupportedValue("--keep-staging-table", "true", "Keep staging table " +
        "is currently available only for export.");
    }
    // With 4 partitions and no input method set, equals(null) is false and the check fails.
    if (extraOptions.getNumPartitionsForStagingTable() > 0 &&
      !InputMethod.SPLIT_BY_PARTITION.getInputMethodName().equals(
        extraOptions.getInputMethod())) {
      unsupportedValue("--num-partitions-for-staging-table",
        "" + extraOptions.getNumPartitionsForStagingTable(),
        "Number of partitions in staging table is applicable only to " +
        "split.by.partition input method.");
    }
    if (extraOptions.getFastexportSocketHostname() != null &&
      !InputMethod.INTERNAL_FASTEXPORT.getInputMethodName().equals(
       extraOptions.getInputMethod())) {
      unsupportedValue("--fastexport-socket-hostname",
        extraOptions.getFastexportSocketHostname(),
        "Fastexport socket host is available only for internal.fastexport " +
          "input method.");
    }
    // A port given with any other input method fails here first, so the negative check below only
    // fires when the method is internal.fastexport.
    if (extraOptions.getFastexportSocketPort() != 0 &&
      !InputMethod.INTERNAL_FASTEXPORT.getInputMethodName().equals(
        extraOptions.getInputMethod())) {
      unsupportedValue("--fastexport-socket-port",
        String.valueOf(extraOptions.getFastexportSocketPort()),
        "Fastexport socket port is available only for internal.fastexport " +
          "input method.");
    }
    // For example, port -1 with internal.fastexport passes the check above and fails here.
    if (extraOptions.getFastexportSocketPort() < 0 ) {
      unsupportedValue("--fastexport-socket-port",
        String.valueOf(extraOptions.getFastexportSocketPort()),
        "Fastexport socket port must not be negative.");
    }
    // Same CLOB guard as the fastload export path, applied to the import method that reads through
    // fastexport.
    if (InputMethod.INTERNAL_FASTEXPORT.getInputMethodName().equals(
      extraOptions.getInputMethod())) {
      TeradataColumnDesc[] tableColumns =
        manager.getColumnDescsForTable(options.getTableName());
      if (containsClobField(tableColumns)) {
        unsupportedValue("--input-method", extraOptions.getInputMethod(),
          "Column " + findFirstClobColumn(tableColumns) + " have type CLOB " +
            "that is not supported in this input method, please use " +
            "different one.");
      }
    }
  }

  /**
   * Verifies that the input method name resolves and that a free-form query import is paired only
   * with split.by.partition.
   */
  private static void validateInputMethod(SqoopOptions options,
                                          ExtraOptions extraOptions) {
    if (extraOptions.getInputMethod() == null) {
      // if user have not set input method, we have nothing more to check here
      return;
    }

    String inputMethodName = extraOptions.getInputMethod();
    InputMethod inputMethod = InputMethod.fromName(inputMethodName);
    // Any name that fromName resolves to UNKNOWN_INPUT_METHOD is rejected with the raw string the
    // user gave.
    if (inputMethod == InputMethod.UNKNOWN_INPUT_METHOD) {
      unsupportedValue("--input-method", inputMethodName);
    }

    // The comparison uses the name string rather than the resolved enum, so only the exact name
    // split.by.partition is accepted with a query.
    if (options.getSqlQuery() != null &&
      !InputMethod.SPLIT_BY_PARTITION.getInputMethodName().equals(
        inputMethodName)) {
      unsupportedValue("--input-method", inputMethodName, "Query based import " +
          "is compatible only with 'split.by.partition' input method.");
    }
  }

  /**
   * For example, parameter "--error-table", value "true" and message "X" give "Detected
   * incompatible parameters: Unsupported value 'true' for parameter --error-table: X".
   */
  private static void unsupportedValue(String parameter, String value,
                                       String message) {
    throwIllegalArgumentException("Unsupported value '" + value +
      "' for parameter " + parameter + ": " + message);
  }

  /**
   * Same message without the trailing explanation, used when the value alone shows the problem.
   */
  private static void unsupportedValue(String parameter, String value) {
    throwIllegalArgumentException("Unsupported value '" + value +
      "' for parameter " + parameter);
  }

  /**
   * Used when the mere presence of the option is the problem, so no value is reported.
   */
  private static void unsupportedArgument(String parameter) {
    throwIllegalArgumentException("Unsupported parameter: " + parameter);
  }

  /**
   * Every rejection ends here and the method never returns normally, so the code after each
   * failing condition runs only when that condition was false.
   */
  private static void throwIllegalArgumentException(String detailMessage) {
    throw new IllegalArgumentException("Detected incompatible parameters: " +
      detailMessage);
  }

  /**
   * Delegates to the search, so when a CLOB exists the callers scan the array twice, once to test
   * and once to name it.
   */
  private static boolean containsClobField(TeradataColumnDesc[] columns) {
    return findFirstClobColumn(columns) != null;
  }

  /**
   * Compares only against java.sql.Types.CLOB and returns the first match in array order, or null
   * when no column matches or the array is empty.
   */
  private static String findFirstClobColumn(TeradataColumnDesc[] columns) {
    for (TeradataColumnDesc columnDesc : columns) {
      if (columnDesc.getType() == Types.CLOB) {
        return columnDesc.getName();
      }
    }
    return null;
  }

}

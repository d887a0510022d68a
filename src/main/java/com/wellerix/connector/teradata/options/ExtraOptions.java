/*
 * Declares the Teradata-specific command-line switches for a Sqoop connector and turns an array of
 * extra arguments into typed settings. getExtraOptions builds a fresh RelatedOptions group from
 * the shared long-option name constants. The parsing constructor feeds that group to a GnuParser
 * and copies each option it finds into a field, logging every value it loads. Value options are
 * stored as strings or parsed into numbers, and switches without arguments become true. The
 * getters and setters then expose the fields, so callers can either parse arguments or fill an
 * instance by hand through the no-argument constructor.
 */
package com.wellerix.connector.teradata.options;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.sqoop.cli.RelatedOptions;

/**
 * Teradata extra options for Sqoop connector.
 */
public class ExtraOptions {

    /**
     * Shared logger that the parsing constructor uses to record each extra option it loads.
     */
    public static final Log LOG = LogFactory.getLog(ExtraOptions.class.getName());

    /**
     * These long option names are used both when building the options and when querying the parsed
     * command line, so renaming one here changes both the accepted switch and its lookup together.
     */
    public static String OPT_STAGING_TABLE = "staging-table";
    public static String OPT_STAGING_DATABASE = "staging-database";
    public static String OPT_STAGING_FORCE = "staging-force";
    public static String OPT_INPUT_METHOD = "input-method";
    public static String OPT_OUTPUT_METHOD = "output-method";
    public static String OPT_BATCH_SIZE = "batch-size";
    public static String OPT_ACCESS_LOCK = "access-lock";
    public static String OPT_QUERY_BAND = "query-band";
    public static String OPT_ERROR_TABLE = "error-table";
    public static String OPT_ERROR_DATABASE = "error-database";
    public static String OPT_FASTLOAD_SOCKET_HOSTNAME="fastload-socket-hostname";
    public static String OPT_KEEP_STAGING_TABLE = "keep-staging-table";
    public static String OPT_NUM_PARTITIONS_FOR_STAGING_TABLE = "num-partitions-for-staging-table";
    public static String OPT_SKIP_XVIEWS = "skip-xviews";
    public static String OPT_DATE_FORMAT = "date-format";
    public static String OPT_TIME_FORMAT = "time-format";
    public static String OPT_TIMESTAMP_FORMAT = "timestamp-format";
    public static String OPT_SCHEMA = "schema";
    public static String OPT_FASTEXPORT_SOCKET_HOSTNAME = "fastexport-socket-hostname";
    public static String OPT_FASTEXPORT_SOCKET_PORT = "fastexport-socket-port";

    /**
     * Returns a new RelatedOptions group on every call, so parsing never reuses option objects
     * from an earlier call.
     */
    @SuppressWarnings("static-access")
    public static RelatedOptions getExtraOptions() {
        RelatedOptions extraOptions =
            new RelatedOptions("Teradata connector extra options");

        // OptionBuilder keeps its pending settings in static state, and create() builds the option
        // and then resets that state. Each option's calls must therefore run back to back with
        // create() last, or settings would carry into the next option. create() needs a long
        // option here because no short name is given.
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("table name");
        OptionBuilder.withDescription("Name of the staging table if required.");
        OptionBuilder.withLongOpt(OPT_STAGING_TABLE);
        extraOptions.addOption(OptionBuilder.create());

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("staging database name");
        OptionBuilder.withDescription("Name of the database where staging tables will be created");
        OptionBuilder.withLongOpt(OPT_STAGING_DATABASE);
        extraOptions.addOption(OptionBuilder.create());

        // No hasArg call is made, so this is a switch with no value, and its mere presence sets
        // the matching field to true in the constructor.
        OptionBuilder.withDescription("Force staging table usage");
        OptionBuilder.withLongOpt(OPT_STAGING_FORCE);
        extraOptions.addOption(OptionBuilder.create());

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("input method name");
        OptionBuilder.withDescription("Specify input method");
        OptionBuilder.withLongOpt(OPT_INPUT_METHOD);
        extraOptions.addOption(OptionBuilder.create());

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("output method name");
        OptionBuilder.withDescription("Specify output method");
        OptionBuilder.withLongOpt(OPT_OUTPUT_METHOD);
        extraOptions.addOption(OptionBuilder.create());

        // The constructor parses this value with Integer.valueOf, so "--batch-size 10000" gives
        // batchSize 10000. A non-numeric value or one outside the int range throws
        // NumberFormatException.
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("long");
        OptionBuilder.withDescription("Number of rows per single transaction");
        OptionBuilder.withLongOpt(OPT_BATCH_SIZE);
        extraOptions.addOption(OptionBuilder.create());

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("string");
        OptionBuilder.withDescription("Query bands that should be used for queries.");
        OptionBuilder.withLongOpt(OPT_QUERY_BAND);
        extraOptions.addOption(OptionBuilder.create());

        // Another switch: when present, the constructor sets accessLock to true, and otherwise it
        // stays false.
        OptionBuilder.withDescription("Put an access lock on the database during transfer.");
        OptionBuilder.withLongOpt(OPT_ACCESS_LOCK);
        extraOptions.addOption(OptionBuilder.create());

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("string");
        OptionBuilder.withDescription("Prefix name for created error tables.");
        OptionBuilder.withLongOpt(OPT_ERROR_TABLE);
        extraOptions.addOption(OptionBuilder.create());

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("string");
        OptionBuilder.withDescription("Name of the database where the error tables will be created.");
        OptionBuilder.withLongOpt(OPT_ERROR_DATABASE);
        extraOptions.addOption(OptionBuilder.create());

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("string");
        OptionBuilder.withDescription("This node hostname or IP address for helper_Dee fastload master process.");
        OptionBuilder.withLongOpt(OPT_FASTLOAD_SOCKET_HOSTNAME);
        extraOptions.addOption(OptionBuilder.create());

        OptionBuilder.withDescription("Keep staging table in case that export job fails when moving data from staging to final table.");
        OptionBuilder.withLongOpt(OPT_KEEP_STAGING_TABLE);
        extraOptions.addOption(OptionBuilder.create());

        // The constructor parses this value with Long.valueOf, so it may exceed the int range. For
        // example, "--num-partitions-for-staging-table 32" stores 32.
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("long");
        OptionBuilder.withDescription("Number of partitions that will be created for the staging table (if needed).");
        OptionBuilder.withLongOpt(OPT_NUM_PARTITIONS_FOR_STAGING_TABLE);
        extraOptions.addOption(OptionBuilder.create());


        // A switch: when present, the constructor sets skipXViews to true.
        OptionBuilder.withDescription("Do not use XViews, use Views instead.");
        OptionBuilder.withLongOpt(OPT_SKIP_XVIEWS);
        extraOptions.addOption(OptionBuilder.create());

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("string");
        OptionBuilder.withDescription("Format that should be used to serialize/deserialize date values.");
        OptionBuilder.withLongOpt(OPT_DATE_FORMAT);
        extraOptions.addOption(OptionBuilder.create());

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("string");
        OptionBuilder.withDescription("Format that should be used to serialize/deserialize time values.");
        OptionBuilder.withLongOpt(OPT_TIME_FORMAT);
        extraOptions.addOption(OptionBuilder.create());

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("string");
        OptionBuilder.withDescription("Format that should be used to serialize/deserialize timestamp values.");
        OptionBuilder.withLongOpt(OPT_TIMESTAMP_FORMAT);
        extraOptions.addOption(OptionBuilder.create());

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("schema name");
        OptionBuilder.withDescription("The name of the schema which will be used during the import/export.");
        OptionBuilder.withLongOpt(OPT_SCHEMA);
        extraOptions.addOption(OptionBuilder.create());

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("string");
        OptionBuilder.withDescription("The node hostname or IP address for helper_Dee fastexport master process.");
        OptionBuilder.withLongOpt(OPT_FASTEXPORT_SOCKET_HOSTNAME);
        extraOptions.addOption(OptionBuilder.create());

        // The constructor parses this value with Integer.valueOf. When the option is absent the
        // port field stays 0.
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("int");
        OptionBuilder.withDescription("The port of the fastexport master process.");
        OptionBuilder.withLongOpt(OPT_FASTEXPORT_SOCKET_PORT);
        extraOptions.addOption(OptionBuilder.create());

        return extraOptions;
    }

    /**
     * Holds the parsed values. An option that was never given keeps the Java default for its
     * field: null for strings, false for booleans, and 0 for numbers.
     */
    private String stagingTable;
    private String stagingDatabase;
    private boolean stagingForce;
    private String inputMethod;
    private String outputMethod;
    private int batchSize;
    private boolean accessLock;
    private String queryBand;
    private String errorTable;
    private String errorDatabase;
    private String fastloadSocketHostname;
    private boolean keepStagingTable;
    private long numPartitionsForStagingTable;
    private boolean skipXViews;
    private String dateFormat;
    private String timeFormat;
    private String timestampFormat;
    private String schema;
    private String fastexportSocketHostname;
    private int fastexportSocketPort;

    /**
     * Leaves every field at its default, so callers must fill the values through the setters.
     */
    public ExtraOptions() {
    }
    /**
     * Parses the extra arguments into fields, and on null or empty input leaves every field at its
     * default.
     */
    public ExtraOptions(String []extraArgs) {

        LOG.info("Parsing extra arguments");

        // No extra arguments
        if (extraArgs == null || extraArgs.length == 0) {
            // Returning here skips building the parser, so an empty argument array never reaches
            // GnuParser.
            return;
        }
        // GnuParser accepts long options written with a double dash, such as "--staging-table T1".
        CommandLineParser parser = new GnuParser();
        CommandLine cmdLine = null;
        try {
            // With stopAtNonOption set to true, an unrecognized token stops option processing
            // instead of raising ParseException, and the remaining tokens go to the leftover
            // argument list, which this constructor does not read. For example,
            // {"--staging-force", "x", "--access-lock"} sets only stagingForce.
            cmdLine = parser.parse(getExtraOptions(), extraArgs, true);
        } catch (ParseException e) {
            // A ParseException, for instance from a value option with no value, is rethrown as an
            // unchecked IllegalArgumentException with the original as its cause.
            throw new IllegalArgumentException("Can't parse extra arguments", e);
        }

        // Each block below follows one pattern: test for presence, copy or convert the value, then
        // log it. Options that are not present leave their fields unchanged.
        if (cmdLine.hasOption(OPT_STAGING_TABLE)) {
            stagingTable = cmdLine.getOptionValue(OPT_STAGING_TABLE);
            LOG.info("Loaded extra option for staging table " + stagingTable);
        }

        if (cmdLine.hasOption(OPT_STAGING_DATABASE)) {
            stagingDatabase = cmdLine.getOptionValue(OPT_STAGING_DATABASE);
            LOG.info("Loaded extra option for staging database " + stagingDatabase);
        }

        // The switch carries no value, so presence alone decides the field.
        if (cmdLine.hasOption(OPT_STAGING_FORCE)) {
            stagingForce = true;
            LOG.info("Loaded extra option for staging force " + stagingForce);
        }

        if (cmdLine.hasOption(OPT_INPUT_METHOD)) {
            inputMethod = cmdLine.getOptionValue(OPT_INPUT_METHOD);
            LOG.info("Loaded extra option for input method " + inputMethod);
        }

        if (cmdLine.hasOption(OPT_OUTPUT_METHOD)) {
            outputMethod= cmdLine.getOptionValue(OPT_OUTPUT_METHOD);
            LOG.info("Loaded extra option for output method " + outputMethod);
        }

        if (cmdLine.hasOption(OPT_BATCH_SIZE)) {
            // The conversion runs without a try block, so a malformed number surfaces as
            // NumberFormatException from this constructor. That exception is a subclass of
            // IllegalArgumentException, so one catch of IllegalArgumentException covers both this
            // case and parse failures.
            batchSize = Integer.valueOf(cmdLine.getOptionValue(OPT_BATCH_SIZE));
            LOG.info("Loaded extra option for batch size " + batchSize);
        }

        if (cmdLine.hasOption(OPT_ACCESS_LOCK)) {
            accessLock = true;
            LOG.info("Loaded extra option for access lock " + accessLock);
        }

        if (cmdLine.hasOption(OPT_QUERY_BAND)) {
            queryBand = cmdLine.getOptionValue(OPT_QUERY_BAND);
            LOG.info("Loaded extra option for query band " + queryBand);
        }

        if (cmdLine.hasOption(OPT_ERROR_TABLE)) {
            errorTable = cmdLine.getOptionValue(OPT_ERROR_TABLE);
            LOG.info("Loaded extra option for error table " + errorTable);
        }

        if (cmdLine.hasOption(OPT_ERROR_DATABASE)) {
            errorDatabase = cmdLine.getOptionValue(OPT_ERROR_DATABASE);
            LOG.info("Loaded extra option for error database " + errorDatabase);
        }

        if (cmdLine.hasOption(OPT_FASTLOAD_SOCKET_HOSTNAME)) {
            fastloadSocketHostname = cmdLine.getOptionValue(OPT_FASTLOAD_SOCKET_HOSTNAME);
            LOG.info("Loaded extra option for fastload socket hostname " + fastloadSocketHostname);
        }

        if (cmdLine.hasOption(OPT_KEEP_STAGING_TABLE)) {
            keepStagingTable = true;
            LOG.info("Loaded extra option for keeping staging table: " + keepStagingTable);
        }

        if (cmdLine.hasOption(OPT_NUM_PARTITIONS_FOR_STAGING_TABLE)) {
            // A long conversion, matching the field type.
            numPartitionsForStagingTable = Long.valueOf(cmdLine.getOptionValue(OPT_NUM_PARTITIONS_FOR_STAGING_TABLE));
            LOG.info("Loaded extra option number of partitions for staging table: " + numPartitionsForStagingTable);
        }

        if (cmdLine.hasOption(OPT_SKIP_XVIEWS)) {
            skipXViews = true;
            LOG.info("Loaded extra option for skipping XViews: " + skipXViews);
        }

        if (cmdLine.hasOption(OPT_DATE_FORMAT)) {
            dateFormat = cmdLine.getOptionValue(OPT_DATE_FORMAT);
            LOG.info("Loaded extra option for date format " + dateFormat);
        }

        if (cmdLine.hasOption(OPT_TIME_FORMAT)) {
            timeFormat = cmdLine.getOptionValue(OPT_TIME_FORMAT);
            LOG.info("Loaded extra option for time format " + timeFormat);
        }

        if (cmdLine.hasOption(OPT_TIMESTAMP_FORMAT)) {
            timestampFormat = cmdLine.getOptionValue(OPT_TIMESTAMP_FORMAT);
            LOG.info("Loaded extra option for timestamp format " + timestampFormat);
        }

        // Stores the given schema name as written.
        if (cmdLine.hasOption(OPT_SCHEMA)) {
            schema = cmdLine.getOptionValue(OPT_SCHEMA);
            LOG.info("Loaded extra option for database name " + schema);
        }

        if (cmdLine.hasOption(OPT_FASTEXPORT_SOCKET_HOSTNAME)) {
            fastexportSocketHostname = cmdLine.getOptionValue(OPT_FASTEXPORT_SOCKET_HOSTNAME);
            LOG.info("Loaded extra option for fastexport socket hostname: " + fastexportSocketHostname);
        }

        if (cmdLine.hasOption(OPT_FASTEXPORT_SOCKET_PORT)) {
            // An int conversion like batchSize. For example, "--fastexport-socket-port 8678"
            // stores 8678.
            fastexportSocketPort = Integer.valueOf(cmdLine.getOptionValue(OPT_FASTEXPORT_SOCKET_PORT));
            LOG.info("Loaded extra option for fastexport socket port: " + fastexportSocketPort);
        }
    }

    /**
     * Overrides the value from parsing. It also applies to instances made with the no-argument
     * constructor.
     */
    public void setStagingTable(String value) {
        this.stagingTable = value;
    }

    public String getStagingTable() {
        return stagingTable;
    }

    public void setStagingDatabase(String value) {
        this.stagingDatabase = value;
    }

    public String getStagingDatabase() {
        return stagingDatabase;
    }

  public void setStagingForce(boolean value) {
      this.stagingForce = value;
  }

  /**
   * Returns true only if the switch was given or was set through setStagingForce.
   */
  public boolean getStagingForce() {
      return stagingForce;
  }

  public void setInputMethod(String value) {
      this.inputMethod= value;
  }

  public String getInputMethod() {
      return inputMethod;
  }

  public void setOutputMethod(String value) {
      this.outputMethod = value;
  }

  public String getOutputMethod() {
      return outputMethod;
  }

  /**
   * batchSize is written only by the parsing constructor, so this returns 0 unless "--batch-size"
   * was supplied.
   */
  public int getBatchSize() {
      return batchSize;
  }

  /**
   * Returns false unless the access-lock switch was present or setAccessLock(true) was called.
   */
  public boolean getAccessLock() {
      return accessLock;
  }

  public void setAccessLock(boolean value) {
      this.accessLock = value;
  }

  public String getQueryBand() {
      return queryBand;
  }

  public void setQueryBand(String value) {
      this.queryBand = value;
  }

  public String getErrorTable() {
      return errorTable;
  }

  public void setErrorTable(String value) {
      this.errorTable = value;
  }

  public String getErrorDatabase() {
      return errorDatabase;
  }

  public void setErrorDatabase(String value) {
      this.errorDatabase = value;
  }

  /**
   * Returns null unless the fastload hostname option was given or set.
   */
  public String getFastloadSocketHostname() {
      return fastloadSocketHostname;
  }

  public void setFastloadSocketHostname(String value) {
      this.fastloadSocketHostname = value;
  }

  /**
   * Reflects the keep-staging-table switch, which defaults to false.
   */
  public boolean isKeepStagingTable() {
    return keepStagingTable;
  }

  public void setKeepStagingTable(boolean keepStagingTable) {
    this.keepStagingTable = keepStagingTable;
  }

  /**
   * Returns 0 when the option was absent.
   */
  public long getNumPartitionsForStagingTable() {
    return numPartitionsForStagingTable;
  }

  public void setNumPartitionsForStagingTable(long numPartitionsForStagingTable) {
    this.numPartitionsForStagingTable = numPartitionsForStagingTable;
  }

  /**
   * Returns true only when the skip-xviews switch was given or set.
   */
  public boolean isSkipXViews() {
    return skipXViews;
  }

  public void setSkipXViews(boolean skipXViews) {
    this.skipXViews = skipXViews;
  }

  public String getDateFormat() {
      return dateFormat;
  }

  public void setDateFormat(String value) {
      this.dateFormat = value;
  }

  public String getTimeFormat() {
      return timeFormat;
  }

  public void setTimeFormat(String value) {
      this.timeFormat = value;
  }

  public String getTimestampFormat() {
      return timestampFormat;
  }

  public void setTimestampFormat(String value) {
      this.timestampFormat = value;
  }

  /**
   * Returns null when no schema option was parsed or set.
   */
  public String getSchema() {
      return schema;
  }

  public void setSchema(String schema) {
      this.schema = schema;
  }

  public String getFastexportSocketHostname() {
    return fastexportSocketHostname;
  }

  public void setFastexportSocketHostname(String fastexportSocketHostname) {
    this.fastexportSocketHostname = fastexportSocketHostname;
  }

  /**
   * Returns 0 when no port was given.
   */
  public int getFastexportSocketPort() {
    return fastexportSocketPort;
  }

  /**
   * Replaces any port parsed from the arguments, without checking its range.
   */
  public void setFastexportSocketPort(int fastexportSocketPort) {
    this.fastexportSocketPort = fastexportSocketPort;
  }
}

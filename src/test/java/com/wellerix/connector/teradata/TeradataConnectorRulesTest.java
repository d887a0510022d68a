/*
 * Tests the connector's rules directly, without running Sqoop: ExtraOptions parsing,
 * OptionsCompatibility's general, import and export checks, SchemaInjector, InputMethod lookup,
 * and TeradataManager's primary-key and session behaviour. Seeding creates schema R once, with
 * KEYED, NOKEY, TWOKEY and NOTES, which has a CLOB column. options() builds SqoopOptions for
 * DATABASE=R with table NOTES. refused runs a check and requires a RuntimeException whose message
 * contains the given text.
 */
package com.wellerix.connector.teradata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cloudera.sqoop.SqoopOptions;
import com.wellerix.connector.teradata.imports.InputMethod;
import com.wellerix.connector.teradata.options.ExtraOptions;
import com.wellerix.connector.teradata.options.OptionsCompatibility;

import java.io.File;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on: extra option parsing, option compatibility, schema injection,
 * input methods and the manager's session and primary-key rules.
 */
public class TeradataConnectorRulesTest {

    static final String SERVER = "jdbc:teradata://rules";
    static final File WORK = new File("target/rules-test");

    @BeforeClass
    public static void seed() throws Exception {
        FileUtils.deleteDirectory(WORK);
        // The server directory is WORK itself, so the delete above also clears data kept from an
        // earlier run.
        System.setProperty("teradata.server.dir", WORK.getPath());
        Class.forName(TeradataManager.DRIVER_NAME);
        Properties user = new Properties();
        user.put("user", "u");
        user.put("password", "p");
        // NOTES's CLOB column drives the fastload and fastexport refusals; KEYED, NOKEY and TWOKEY
        // drive the primary-key rules.
        java.sql.DriverManager.getConnection(SERVER, user).createStatement().execute("CREATE SCHEMA R;"
            + "CREATE TABLE R.KEYED (ID INT PRIMARY KEY); CREATE TABLE R.NOKEY (A INT);"
            + "CREATE TABLE R.TWOKEY (A INT, B INT, PRIMARY KEY (A, B)); CREATE TABLE R.NOTES (ID INT, NOTE CLOB)");
    }

    /**
     * extraArgs stand for the arguments after "--". Table NOTES is the default, so the CLOB rule
     * applies unless a test changes the table.
     */
    static SqoopOptions options(String... extraArgs) {
        SqoopOptions options = new SqoopOptions(new Configuration());
        options.setConnectString(SERVER + "/DATABASE=R");
        options.setUsername("u");
        options.setPassword("p");
        options.setTableName("NOTES");
        options.setExtraArgs(extraArgs);
        return options;
    }

    static void refused(String message, Runnable check) {
        try {
            check.run();
            // fail throws AssertionError, which is not a RuntimeException, so the catch below does
            // not swallow it when a check passes.
            fail("Expected refusal: " + message);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    static void refusedImport(String message, SqoopOptions options, String... extraArgs) {
        // No manager is passed, so these checks run without a TeradataManager.
        refused(message, () -> OptionsCompatibility.checkImport(options, new ExtraOptions(extraArgs), null));
    }

    static void refusedExport(String message, String... extraArgs) {
        SqoopOptions options = options();
        refused(message, () -> OptionsCompatibility.checkExport(options, new ExtraOptions(extraArgs), null));
    }

    @Test
    public void extraOptionsParseValuesAndFlagsAndStopAtAStrayToken() {
        ExtraOptions options = new ExtraOptions(new String[] {"--batch-size", "500", "--staging-force",
            "--num-partitions-for-staging-table", "4", "--schema", "S", "--fastexport-socket-port", "9"});
        assertEquals(500, options.getBatchSize());
        assertTrue(options.getStagingForce());
        // The partition count is read as a long, hence 4L.
        assertEquals(4L, options.getNumPartitionsForStagingTable());
        assertEquals("S", options.getSchema());
        assertEquals(9, options.getFastexportSocketPort());
        // A flag that was not given reads as false.
        assertFalse(options.getAccessLock());

        // Parsing stops at a token that is not an option, so the --batch-size after "stray" is
        // ignored and the batch size stays 0.
        ExtraOptions stray = new ExtraOptions(new String[] {"stray", "--batch-size", "5"});
        assertEquals(0, stray.getBatchSize());
        refused("Can't parse extra arguments", () -> new ExtraOptions(new String[] {"--batch-size"}));
        // 3000000000 is above the int maximum of 2147483647, and the refusal quotes the value.
        refused("3000000000", () -> new ExtraOptions(new String[] {"--batch-size", "3000000000"}));
    }

    @Test
    public void generalCheckRefusesUnsupportedSqoopArguments() {
        // Default options pass, both with an empty ExtraOptions and, below, with null.
        OptionsCompatibility.check(options(), new ExtraOptions());
        SqoopOptions lines = options();
        lines.setInputLinesTerminatedBy('\r');
        refused("Unsupported parameter: --input-lines-terminated-by", () -> OptionsCompatibility.check(lines, null));
        SqoopOptions layout = options();
        layout.setFileLayout(SqoopOptions.FileLayout.SequenceFile);
        refused("Only text and avro files are supported", () -> OptionsCompatibility.check(layout, null));
        SqoopOptions update = options();
        update.setUpdateMode(SqoopOptions.UpdateMode.AllowInsert);
        refused("--update-mode", () -> OptionsCompatibility.check(update, null));
        SqoopOptions lob = options();
        // A limit of 16 × 1024 × 1024 = 16777216 bytes passes and a limit of 1 is refused.
        lob.setInlineLobLimit(16 * 1024 * 1024L);
        OptionsCompatibility.check(lob, null);
        lob.setInlineLobLimit(1);
        refused("--inline-lob-limit", () -> OptionsCompatibility.check(lob, null));
    }

    @Test
    public void importCheckRefusesExportOptionsAndMismatchedInputMethods() {
        refusedImport("Unsupported parameter: --output-method", options(), "--output-method", "batch.insert");
        // Names match case-sensitively, so upper case is refused as an unsupported value.
        refusedImport("Unsupported value 'SPLIT.BY.HASH' for parameter --input-method", options(),
            "--input-method", "SPLIT.BY.HASH");
        SqoopOptions query = options();
        query.setSqlQuery("SELECT 1 WHERE $CONDITIONS");
        // A free-form query allows only split.by.partition, which the next line accepts.
        refusedImport("compatible only with 'split.by.partition'", query, "--input-method", "split.by.hash");
        OptionsCompatibility.checkImport(query, new ExtraOptions(new String[] {"--input-method", "split.by.partition"}), null);
        refusedImport("--num-partitions-for-staging-table", options(), "--num-partitions-for-staging-table", "2");
        refusedImport("--error-table", options(), "--error-table", "E");
        refusedImport("Fastexport socket port is available only", options(), "--fastexport-socket-port", "5");
        // Together with the previous line: a port without internal.fastexport is refused for the
        // method, and with the method a negative port is refused for its sign.
        refusedImport("must not be negative", options(), "--input-method", "internal.fastexport",
            "--fastexport-socket-port", "-1");
    }

    @Test
    public void exportCheckRefusesImportOptionsAndFastloadOnlySettings() {
        SqoopOptions columns = options();
        columns.setColumns(new String[] {"ID"});
        refused("--columns", () -> OptionsCompatibility.checkExport(columns, new ExtraOptions(), null));
        // An empty column array counts as no --columns and passes.
        columns.setColumns(new String[0]);
        OptionsCompatibility.checkExport(columns, new ExtraOptions(), null);
        refusedExport("Unsupported parameter: --input-method", "--input-method", "split.by.value");
        refusedExport("Unsupported value 'fast' for parameter --output-method", "--output-method", "fast");
        refusedExport("Error table is available only for internal.fastload", "--error-table", "E");
        refusedExport("Keep staging table is not available", "--output-method", "batch.insert", "--keep-staging-table");
        // --keep-staging-table passes with the default output method, unlike with batch.insert.
        OptionsCompatibility.checkExport(options(), new ExtraOptions(new String[] {"--keep-staging-table"}), null);
        // On export the port is refused as unsupported, whatever its value.
        refusedExport("Unsupported parameter: --fastexport-socket-port", "--fastexport-socket-port", "-3");
    }

    @Test
    public void clobColumnsRefuseFastloadAndFastexport() throws Exception {
        // The constructor connects, so the CLOB checks can read NOTES's columns through this
        // manager.
        TeradataManager manager = new TeradataManager(options());
        // --error-table is given with internal.fastload so that the error-table rule passes and
        // the refusal can only come from the CLOB column.
        refused("Column NOTE have type CLOB", () -> OptionsCompatibility.checkExport(options(),
            new ExtraOptions(new String[] {"--output-method", "internal.fastload", "--error-table", "E"}), manager));
        refused("Column NOTE have type CLOB", () -> OptionsCompatibility.checkImport(options(),
            new ExtraOptions(new String[] {"--input-method", "internal.fastexport"}), manager));
        // KEYED has only an INT column, so fastload passes with the same manager.
        SqoopOptions keyed = options();
        keyed.setTableName("KEYED");
        OptionsCompatibility.checkExport(keyed,
            new ExtraOptions(new String[] {"--output-method", "internal.fastload"}), manager);
    }

    @Test
    public void schemaIsReplacedOrAddedInTheConnectString() {
        SchemaInjector injector = new SchemaInjector();
        // A blank schema leaves the string unchanged.
        assertEquals("jdbc:teradata://h/DATABASE=A", injector.injectSchema("jdbc:teradata://h/DATABASE=A", " "));
        // An existing DATABASE value is replaced in place, and the parameters around it keep their
        // order.
        assertEquals("jdbc:teradata://h/CHARSET=UTF8,DATABASE=B,TMODE=ANSI",
            injector.injectSchema("jdbc:teradata://h/CHARSET=UTF8,DATABASE=A,TMODE=ANSI", "B"));
        // With no parameter list, "/DATABASE=B" is added.
        assertEquals("jdbc:teradata://h/DATABASE=B", injector.injectSchema("jdbc:teradata://h", "B"));
        // With other parameters present, ",DATABASE=B" is added after them.
        assertEquals("jdbc:teradata://h/CHARSET=UTF8,DATABASE=B", injector.injectSchema("jdbc:teradata://h/CHARSET=UTF8", "B"));
    }

    @Test
    public void inputMethodsMatchExactlyAndNameTheirPlugin() {
        // The plugin name is the method name prefixed with "teradata-".
        assertEquals("teradata-split.by.hash", InputMethod.fromName("split.by.hash").getCorrespondingTDCHPluginName());
        // Lookup is case-sensitive, and null also maps to UNKNOWN_INPUT_METHOD.
        assertEquals(InputMethod.UNKNOWN_INPUT_METHOD, InputMethod.fromName("Split.By.Hash"));
        assertEquals(InputMethod.UNKNOWN_INPUT_METHOD, InputMethod.fromName(null));
    }

    @Test
    public void primaryKeySplitsOnOneColumnOnly() throws Exception {
        SqoopOptions options = options();
        options.setNumMappers(1);
        TeradataManager manager = new TeradataManager(options);
        // "keyed" in lower case still finds KEYED's key ID.
        assertEquals("ID", manager.getPrimaryKey("keyed"));
        // With one mapper a table without a key gives null, since nothing needs to be split.
        assertNull(manager.getPrimaryKey("NOKEY"));
        options.setNumMappers(2);
        // With two mappers the split column is required, so no key or a composite key is refused.
        refused("Table NOKEY does not have primary key", () -> manager.getPrimaryKey("NOKEY"));
        refused("Table TWOKEY has a composite primary key", () -> manager.getPrimaryKey("TWOKEY"));
    }

    @Test
    public void everyNewSessionGetsTheQueryBand() throws Exception {
        TeradataManager manager = new TeradataManager(options("--query-band", "app=rules;"));
        assertEquals("app=rules;", queryBand(manager));
        // Discarding the connection makes getConnection open a new session, which must get the
        // query band again.
        manager.discardConnection(true);
        assertEquals("app=rules;", queryBand(manager));
    }

    static String queryBand(TeradataManager manager) throws Exception {
        ResultSet result = manager.getConnection().createStatement().executeQuery("SELECT @QUERY_BAND");
        result.next();
        return result.getString(1);
    }

    @Test
    public void unknownDatabaseOrWrongPasswordFailToConnect() {
        SqoopOptions password = options();
        password.setPassword("wrong");
        // A wrong password and an unknown schema both fail in the constructor with the same
        // message.
        refused("Can't initialize connecion to Teradata server", () -> new TeradataManager(password));
        refused("Can't initialize connecion to Teradata server", () -> new TeradataManager(options("--schema", "NOPE")));
    }
}

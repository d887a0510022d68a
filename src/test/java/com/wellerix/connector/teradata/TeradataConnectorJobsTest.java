/*
 * Runs each Sqoop tool end to end against a SALES database seeded once before all tests, with the
 * connector's factory listed ahead of Sqoop's default factory, then checks printed output, log
 * text, written files or table contents. The helpers are layered: sql runs raw statements over
 * JDBC, sqoop builds the argument list and calls Sqoop.runTool with conf(), and printed and logged
 * wrap sqoop to capture standard output or log4j output. All tests share one database and one work
 * folder, and JUnit fixes no test order, so import tests write to separate target directories and
 * export tests create their own copy tables.
 */
package com.wellerix.connector.teradata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.manager.ConnManager;
import com.cloudera.sqoop.metastore.JobData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.sqoop.ConnFactory;
import org.apache.sqoop.Sqoop;
import org.apache.sqoop.manager.MySQLManager;
import org.apache.sqoop.tool.ImportTool;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the connector, run through Sqoop with the factory registered, against the stand-in
 * Teradata server.
 */
public class TeradataConnectorJobsTest {

    /**
     * No database in the URL, so seeding can create the SALES and OTHER schemas before anything
     * connects to them.
     */
    static final String SERVER = "jdbc:teradata://jobs";
    /**
     * With DATABASE=SALES, unqualified names such as ORDERS resolve in SALES, while
     * OTHER.ELSEWHERE must be named in full or reached through --schema.
     */
    static final String URL = SERVER + "/DATABASE=SALES";
    static final File WORK = new File("target/jobs-test");

    @BeforeClass
    public static void seed() throws Exception {
        // Clears files and codegen output from an earlier run, so checks such as "refused does not
        // exist" start from nothing.
        FileUtils.deleteDirectory(WORK);
        // The server directory sits inside WORK, so the delete above also clears data kept from an
        // earlier run; the property is set before the driver class is loaded below.
        System.setProperty("teradata.server.dir", new File(WORK, "teradata").getPath());
        // Loading the class registers the driver, so DriverManager can resolve jdbc:teradata URLs
        // in sql() and in Sqoop.
        Class.forName(TeradataManager.DRIVER_NAME);
        // Row 2 has a comma in CUSTOMER and a NULL AMOUNT, and row 3 has NULL CUSTOMER and
        // ORDERED; the delimiter and null tests depend on these values. NOKEY and TWOKEY give
        // tables with no key and with a composite key.
        sql(SERVER, "CREATE SCHEMA SALES; CREATE SCHEMA OTHER; CREATE TABLE OTHER.ELSEWHERE (A INT);"
            + "CREATE TABLE SALES.ORDERS (ID INT PRIMARY KEY, CUSTOMER VARCHAR(40), AMOUNT DECIMAL(10,2), ORDERED DATE);"
            + "INSERT INTO SALES.ORDERS VALUES (1, 'Ann', 12.50, DATE '2024-01-02'), (2, 'Bob, Jr.', NULL,"
            + " DATE '2024-02-03'), (3, NULL, 7.25, NULL);"
            + "CREATE TABLE SALES.NOKEY (A INT); CREATE TABLE SALES.TWOKEY (A INT, B INT, PRIMARY KEY (A, B))");
    }

    /**
     * Each row becomes its values' List.toString, so two queries can be compared as lists of
     * strings. A statement that yields no result set gives an empty list.
     */
    static List<String> sql(String url, String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Connection connection = DriverManager.getConnection(url, "u", "p");
             Statement statement = connection.createStatement()) {
            // execute returns true only when the first result is a ResultSet, so a multi-statement
            // script returns rows only when it starts with a query.
            if (statement.execute(sql)) {
                ResultSet result = statement.getResultSet();
                while (result.next()) {
                    List<Object> row = new ArrayList<Object>();
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        row.add(result.getObject(i));
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    static Configuration conf() {
        Configuration conf = new Configuration();
        // The connector's factory comes first so it is asked before the default factory. Keeping
        // the default lets connect strings the connector refuses, such as MySQL ones, still get a
        // manager.
        conf.set("sqoop.connection.factories", TeradataManagerFactory.class.getName()
            + ",com.cloudera.sqoop.manager.DefaultManagerFactory");
        return conf;
    }

    /**
     * Runs a Sqoop tool on the SALES database, the connection arguments placed before the extra
     * arguments; generated code goes under the work folder.
     */
    static int sqoop(String tool, String... args) {
        // The caller's arguments come first; the connection arguments are inserted into this list
        // below.
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        List<String> connection = new ArrayList<String>(Arrays.asList("--connect", URL, "--username", "u",
            "--password", "p"));
        // List tools get no --outdir or --bindir.
        if (!tool.startsWith("list")) {
            connection.addAll(Arrays.asList("--outdir", WORK + "/gen", "--bindir", WORK + "/bin"));
        }
        // Inserting before "--" keeps everything after it as extra arguments for the connector:
        // ("--table","X","--","--schema","S") becomes
        // ("--table","X","--connect",URL,…,"--","--schema","S"). With no "--", the connection
        // arguments go at the end.
        all.addAll(all.contains("--") ? all.indexOf("--") : all.size(), connection);
        // The tool name must be the first argument for runTool.
        all.add(0, tool);
        return Sqoop.runTool(all.toArray(new String[0]), conf());
    }

    static String printed(String tool, String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes the printed text reach the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(0, sqoop(tool, args));
        } finally {
            // Restoring in finally puts System.out back even when the tool fails, so later tests
            // print normally.
            System.setOut(out);
        }
        return printed.toString();
    }

    static String logged(String tool, String... args) {
        StringWriter log = new StringWriter();
        // SimpleLayout writes each event as "LEVEL - message", which is why a later test looks for
        // "ERROR - Property …".
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getRootLogger().addAppender(appender);
        try {
            assertEquals(0, sqoop(tool, args));
        } finally {
            // The appender is removed even on failure, so one test's log never collects another's
            // output.
            Logger.getRootLogger().removeAppender(appender);
        }
        return log.toString();
    }

    static String read(String dir, String file) throws Exception {
        return new String(Files.readAllBytes(new File(WORK, dir + "/" + file).toPath()), StandardCharsets.UTF_8);
    }

    static String target(String dir) {
        return new File(WORK, dir).getPath();
    }

    @Test
    public void factoryAnswersTeradataAndDeclinesOthers() throws Exception {
        SqoopOptions options = new SqoopOptions(conf());
        options.setConnectString(URL);
        options.setUsername("u");
        options.setPassword("p");
        // ConnFactory asks the factories named in conf() in order, so getting TeradataManager
        // shows the connector accepted the URL first.
        ConnManager manager = new ConnFactory(conf()).getManager(new JobData(options, new ImportTool()));
        assertEquals(TeradataManager.class, manager.getClass());
        manager.close();

        options.setConnectString("jdbc:mysql://localhost/db");
        // accept returns null for a MySQL URL, so ConnFactory moves on to the default factory,
        // which supplies MySQLManager.
        assertNull(new TeradataManagerFactory().accept(options));
        assertEquals(MySQLManager.class, new ConnFactory(conf()).getManager(new JobData(options, new ImportTool())).getClass());
    }

    @Test
    public void listsDatabases() {
        String printed = printed("list-databases");
        assertTrue(printed, printed.contains("SALES") && printed.contains("OTHER"));
    }

    @Test
    public void listsTablesOfTheCurrentOrTheGivenSchema() {
        // Output is split into lines because list-tables prints one table per line.
        List<String> tables = Arrays.asList(printed("list-tables").split("\n"));
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("NOKEY", "ORDERS", "TWOKEY"))
            && !tables.contains("ELSEWHERE"));
        // "--schema OTHER" comes after "--", so the connector reads it and lists only OTHER's
        // single table.
        assertEquals("ELSEWHERE\n", printed("list-tables", "--", "--schema", "OTHER"));
    }

    @Test
    public void generatesCodeForTablesAndQueries() throws Exception {
        assertEquals(0, sqoop("codegen", "--table", "ORDERS"));
        // The DECIMAL column AMOUNT must map to a BigDecimal field.
        assertTrue(read("gen", "ORDERS.java").contains("private java.math.BigDecimal AMOUNT;"));
        assertEquals(0, sqoop("codegen", "--query", "SELECT ID, CUSTOMER FROM ORDERS WHERE $CONDITIONS",
            "--class-name", "Customers"));
        String source = read("gen", "Customers.java");
        // The query's select list alone shapes the class: CUSTOMER is present and AMOUNT, which
        // the query leaves out, is absent.
        assertTrue(source.contains("private String CUSTOMER;") && !source.contains("AMOUNT"));
    }

    @Test
    public void importsTableToTextWithDelimitersNullsAndExtraOptions() throws Exception {
        // The Java literal "\\\\" is the text \\, which Sqoop's escape handling turns into a
        // single backslash; "\\\\N" likewise ends up as \N.
        assertEquals(0, sqoop("import", "--table", "ORDERS", "--columns", "ID,CUSTOMER,AMOUNT,ORDERED",
            "--where", "ID > 1", "-m", "2", "--target-dir", target("text"), "--fields-terminated-by", "|",
            "--escaped-by", "\\\\", "--enclosed-by", "'", "--null-string", "\\\\N", "--null-non-string", "NA",
            "--", "--input-method", "split.by.hash", "--batch-size", "50", "--access-lock",
            "--query-band", "app=test;", "--date-format", "dd.MM.yyyy", "--skip-xviews"));
        // WHERE ID > 1 leaves rows 2 and 3. Row 2 gives '2'|'Bob, Jr.'|NA|'03.02.2024': the comma
        // needs no escape with | as the delimiter, the NULL decimal becomes NA, and the date
        // follows dd.MM.yyyy. Row 3 gives '3'|\N|'7.25'|NA. Null markers are not enclosed. Both
        // rows land in part-m-00000 although -m is 2.
        assertEquals("'2'|'Bob, Jr.'|NA|'03.02.2024'\n'3'|\\N|'7.25'|NA\n", read("text", "part-m-00000"));
    }

    @Test
    public void importsAndExportsAvroDataFiles() throws Exception {
        assertEquals(0, sqoop("import", "--table", "ORDERS", "--as-avrodatafile", "--target-dir", target("avro")));
        assertTrue(new File(WORK, "avro/part-m-00000.avro").isFile());
        // WITH NO DATA copies ORDERS' columns but no rows, so after the export the copy must match
        // ORDERS row for row, NULLs included.
        sql(URL, "CREATE TABLE AVRO_COPY AS SELECT * FROM ORDERS WITH NO DATA");
        assertEquals(0, sqoop("export", "--table", "AVRO_COPY", "--export-dir", target("avro")));
        assertEquals(sql(URL, "SELECT * FROM ORDERS ORDER BY ID"), sql(URL, "SELECT * FROM AVRO_COPY ORDER BY ID"));
    }

    @Test
    public void importsFreeFormQueryWithTheQueryBandOnTheTransferSession() throws Exception {
        // @QUERY_BAND reads the band of the session that runs the query, so each row shows the
        // band was set on the data-reading session and not only on the connection that planned the
        // job.
        assertEquals(0, sqoop("import", "--query", "SELECT ID, @QUERY_BAND AS BAND FROM ORDERS WHERE ID < 3 AND $CONDITIONS",
            "-m", "1", "--target-dir", target("query"), "--", "--query-band", "app=query;"));
        assertEquals("1,app=query;\n2,app=query;\n", read("query", "part-m-00000"));
        // Both $CONDITIONS tokens must be filled in for the UNION to run. The expected rows are 1
        // and 3.
        assertEquals(0, sqoop("import", "--query", "SELECT ID FROM ORDERS WHERE ID = 1 AND $CONDITIONS UNION ALL"
            + " SELECT ID FROM ORDERS WHERE ID = 3 AND $CONDITIONS", "-m", "1", "--target-dir", target("union")));
        assertEquals("1\n3\n", read("union", "part-m-00000"));
    }

    @Test
    public void exportsTextBackToTheSameRowsWithEveryOutputMethod() throws Exception {
        String[] delimiters = {"--fields-terminated-by", "|", "--escaped-by", "\\\\", "--enclosed-by", "'",
            "--null-string", "\\\\N", "--null-non-string", "NA"};
        List<String> importArgs = new ArrayList<String>(Arrays.asList("--table", "ORDERS", "--target-dir", target("round")));
        importArgs.addAll(Arrays.asList(delimiters));
        importArgs.addAll(Arrays.asList("--", "--date-format", "dd.MM.yyyy"));
        assertEquals(0, sqoop("import", importArgs.toArray(new String[0])));
        // null means no --output-method, so the default method is tested along with the two
        // fastload methods.
        for (String method : new String[] {null, "internal.fastload", "multiple.fastload"}) {
            // Dropping and recreating COPY gives each method an empty table; otherwise rows from
            // the previous pass would double the count.
            sql(URL, "DROP TABLE IF EXISTS COPY; CREATE TABLE COPY AS SELECT * FROM ORDERS WITH NO DATA");
            List<String> args = new ArrayList<String>(Arrays.asList("--table", "COPY", "--export-dir", target("round")));
            for (String delimiter : delimiters) {
                // Export reads the same text, so each option name turns into its input form, e.g.
                // "--fields-terminated-by" becomes "--input-fields-terminated-by". Values pass
                // through unchanged.
                args.add(delimiter.startsWith("--") ? "--input-" + delimiter.substring(2) : delimiter);
            }
            // A batch size of 2 against 3 rows forces more than one batch.
            args.addAll(Arrays.asList("--", "--date-format", "dd.MM.yyyy", "--batch-size", "2"));
            if (method != null) {
                args.addAll(Arrays.asList("--output-method", method));
            }
            // The method is the assertion message, so a failure names the method; null means the
            // default.
            assertEquals(method, 0, sqoop("export", args.toArray(new String[0])));
            assertEquals(method, sql(URL, "SELECT * FROM ORDERS ORDER BY ID"), sql(URL, "SELECT * FROM COPY ORDER BY ID"));
        }
    }

    @Test
    public void refusesIncompatibleOptionsBeforeAnyDataMoves() throws Exception {
        // Each call must fail while the job is being checked: --direct, an unknown input method,
        // an error table without internal.fastload, and a non-numeric batch size.
        assertNotEquals(0, sqoop("import", "--table", "ORDERS", "--direct", "--target-dir", target("refused")));
        assertNotEquals(0, sqoop("import", "--table", "ORDERS", "--target-dir", target("refused"),
            "--", "--input-method", "bogus"));
        assertNotEquals(0, sqoop("export", "--table", "ORDERS", "--export-dir", target("text"),
            "--", "--error-table", "ERR"));
        assertNotEquals(0, sqoop("import", "--table", "ORDERS", "--target-dir", target("refused"),
            "--", "--batch-size", "many"));
        // No target directory means every refused import stopped before writing anything.
        assertFalse(new File(WORK, "refused").exists());
        // The refused export into ORDERS added no rows; the three seeded rows remain.
        assertEquals(3, sql(URL, "SELECT * FROM ORDERS").size());
    }

    @Test
    public void schemaReachesTheTransferSessions() throws Exception {
        // Written through the SALES URL, so the table needs its OTHER qualifier.
        sql(URL, "INSERT INTO OTHER.ELSEWHERE VALUES (42)");
        // Built by hand so the connect string carries CHARSET=UTF8 after DATABASE=SALES; --schema
        // must then replace the DATABASE value within that list.
        List<String> args = Arrays.asList("import", "--connect", SERVER + "/DATABASE=SALES,CHARSET=UTF8",
            "--username", "u", "--password", "p", "--outdir", WORK + "/gen", "--bindir", WORK + "/bin",
            "--table", "ELSEWHERE", "-m", "1", "--target-dir", target("schema"), "--", "--schema", "OTHER");
        assertEquals(0, Sqoop.runTool(args.toArray(new String[0]), conf()));
        // SALES has no ELSEWHERE table, so reading 42 shows the schema reached the sessions that
        // moved the data.
        assertEquals("42\n", read("schema", "part-m-00000"));
    }

    @Test
    public void verbosePrintsTheConnectorVersion() {
        // Needs version.properties beside TeradataManager; without it get returns null and this
        // line fails with a NullPointerException.
        VersionInfo version = VersionInfo.get(TeradataManager.class);
        String log = logged("list-tables", "--verbose");
        assertTrue(log, log.contains(version.getName()) && log.contains("Version: " + version.getVersion())
            && log.contains("Compiled: " + version.getBuildDate()) && log.contains("Revision: " + version.getGitRevision()));
    }

    @Test
    public void connectStringIsLoggedWithoutCredentials() {
        // Credentials are embedded in the connect string; the log must show their values replaced
        // by *****.
        String log = logged("list-tables", "--connect", URL + ",USER=u,PASSWORD=p");
        assertTrue(log, log.contains("Using connection string: " + URL + ",USER=*****,PASSWORD=*****"));
    }

    @Test
    public void connectorPropertiesAreLoggedAsErrorsAndTheJobGoesOn() {
        // -D sets Hadoop properties with the tdch. and teradata.db. prefixes. Each one must be
        // logged at ERROR, yet logged() still requires exit code 0.
        String log = logged("list-tables", "-D", "tdch.input.plugin=x", "-D", "teradata.db.y=z");
        assertTrue(log, log.contains("ERROR - Property tdch.input.plugin with value x")
            && log.contains("ERROR - Property teradata.db.y with value z"));
    }
}

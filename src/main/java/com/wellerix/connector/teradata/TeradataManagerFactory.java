/*
 * Lets Sqoop pick this connector: accept returns a new TeradataManager for Teradata connect
 * strings and null otherwise, and a static block logs the connector name and version once at class
 * load when version info is found.
 */
package com.wellerix.connector.teradata;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.manager.ConnManager;
import com.cloudera.sqoop.manager.ManagerFactory;

/**
 * Root entry where Sqoop identify connector.
 */
public class TeradataManagerFactory extends ManagerFactory {

    public static final Log LOG = LogFactory.getLog(TeradataManagerFactory.class.getName());

    static {
        VersionInfo version = VersionInfo.get(TeradataManagerFactory.class);
        if (version != null) {
            LOG.info("Loaded connector factory for '" + version.getName() + "' on version " + version.getVersion());
        }
    }

    @Override
    public ConnManager accept(SqoopOptions options) {
        // The prefix match is case-sensitive, so a string starting "JDBC:TERADATA:" falls through
        // to null.
        if (options.getConnectString().startsWith("jdbc:teradata:")) {
            return new TeradataManager(options);
        } else {
            return null;
        }

    }
}

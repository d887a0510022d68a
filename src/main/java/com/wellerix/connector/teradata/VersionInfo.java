package com.wellerix.connector.teradata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The connector's name, version, build date and git revision as recorded by the build in
 * version.properties beside the given class.
 */
public final class VersionInfo {

    private static final String RESOURCE = "version.properties";

    private final Properties properties;

    private VersionInfo(Properties properties) {
        this.properties = properties;
    }

    /**
     * Returns null when the build recorded no version for the given class.
     */
    public static VersionInfo get(Class<?> clazz) {
        try (InputStream in = clazz.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(in);
            return new VersionInfo(properties);
        } catch (IOException e) {
            return null;
        }
    }

    public String getName() {
        return properties.getProperty("name");
    }

    public String getVersion() {
        return properties.getProperty("version");
    }

    public String getBuildDate() {
        return properties.getProperty("build.date");
    }

    public String getGitRevision() {
        return properties.getProperty("git.revision");
    }
}

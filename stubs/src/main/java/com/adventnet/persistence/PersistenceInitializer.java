// Stand-in for the framework's persistence start (com.adventnet.persistence.PersistenceInitializer): the
// values of conf/Persistence/persistence-configurations.xml and of conf/database_params.conf under the
// server home.
package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceInitializer {
    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
    private static ConfigurationParser parser;

    private PersistenceInitializer() {
    }

    private static String confDir() {
        return System.getProperty("server.home", ".") + File.separator + "conf";
    }

    private static synchronized ConfigurationParser parser() {
        if (parser == null) {
            try {
                parser = new ConfigurationParser(confDir() + File.separator + "Persistence" + File.separator
                        + "persistence-configurations.xml");
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot read persistence-configurations.xml", e);
                return null;
            }
        }
        return parser;
    }

    /** Reads the settings again. */
    public static synchronized void loadPersistenceConfigurations() {
        parser = null;
        parser();
    }

    public static String getConfigurationValue(String name) {
        ConfigurationParser p = parser();
        return p == null ? null : p.getConfigurationValues().get(name);
    }

    public static Properties getConfigurationProps(String name) {
        ConfigurationParser p = parser();
        return p == null ? null : p.getConfigurationProps().get(name);
    }

    public static String getDBParamsFilePath() {
        return confDir() + File.separator + "database_params.conf";
    }

    public static Properties getDBProps(String dbParamsFilePath) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(dbParamsFilePath)) {
            props.load(in);
        }
        return props;
    }

    public static HashMap<String, String> getConfigurationValues() {
        ConfigurationParser p = parser();
        return p == null ? new HashMap<>() : p.getConfigurationValues();
    }

    /** Opens the database named in confDir/database_params.conf (the update manager's start). */
    public static void initializeDB(String confDir) throws Exception {
        Properties props = getDBProps(confDir + File.separator + "database_params.conf");
        Class.forName(props.getProperty("drivername"));
        com.adventnet.db.api.RelationalAPI.getInstance().initialize(props.getProperty("url"), props.getProperty("username"),
                com.zoho.framework.utils.crypto.CryptoUtil.decrypt(props.getProperty("password")));
    }

    /** The database adapter that the settings name (dbadapter; the PostgreSQL one by default), not yet initialized. */
    public static com.adventnet.db.adapter.DBAdapter createDBAdapter(Properties props) throws Exception {
        String className = props == null ? null : props.getProperty("dbadapter");
        return (com.adventnet.db.adapter.DBAdapter) Class.forName(className != null ? className : "com.adventnet.db.adapter.postgres.PostgresDBAdapter")
                .getDeclaredConstructor().newInstance();
    }

    /** A tool's start of the persistence layer: the database of confDir opened, then the layer over it. */
    public static void initialize(String confDir) throws Exception {
        initializeDB(confDir);
        initializeMickey(false, false);
    }

    /** The persistence layer over the opened database: nothing more to start in this stand-in. */
    public static void initializeMickey(boolean startServices, boolean populateData) {
        LOGGER.log(Level.INFO, "Persistence ready");
    }

    /** The same, as the backup tool asks it. */
    public static void initializeMickey(boolean startServices) {
        initializeMickey(startServices, false);
    }

    /** Connections are opened per use here, so none stay open to reset. */
    public static void resetMickey(boolean closeConnections) {
        LOGGER.log(Level.INFO, "Persistence reset");
    }

    /** The database is not the bundled one, so it keeps running. */
    public static void stopDB() {
        LOGGER.log(Level.INFO, "Database left running: it is not started by the product");
    }
}

// Stand-in for the database migration's helpers (com.adventnet.db.migration.util.DBMigrationUtil): connections to the source database (conf/database_params.conf) and the destination (conf/DestDb.conf), and the product's hooks named in conf/dbmigration.conf.
package com.adventnet.db.migration.util;

import com.adventnet.db.migration.handler.AbstractDBMigrationHandler;
import com.adventnet.db.migration.notifier.ConsoleProgressNotifier;
import com.adventnet.db.migration.test.SanityTestHandler;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class DBMigrationUtil {

    public static Connection getSrcConnection() throws Exception {
        return connect("database_params.conf");
    }

    public static Connection getDestConnection() throws Exception {
        return connect("DestDb.conf");
    }

    /**
     * The per-table hook: migration.handler in conf/dbmigration.conf.
     */
    public static AbstractDBMigrationHandler getMigrationHandler() throws Exception {
        return (AbstractDBMigrationHandler) newHook("migration.handler");
    }

    /**
     * The progress notifier: progress.notifier in conf/dbmigration.conf.
     */
    public static ConsoleProgressNotifier getProgressNotifier() throws Exception {
        return (ConsoleProgressNotifier) newHook("progress.notifier");
    }

    /**
     * The sanity test's hook: sanitytest.handler in conf/dbmigration.conf.
     */
    public static SanityTestHandler getSanityTestHandler() throws Exception {
        return (SanityTestHandler) newHook("sanitytest.handler");
    }

    private static Object newHook(String key) throws Exception {
        String className = load("dbmigration.conf").getProperty(key);
        return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    }

    private static Properties load(String fileName) throws Exception {
        File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + fileName);
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            props.load(in);
        }
        return props;
    }

    private static Connection connect(String fileName) throws Exception {
        Properties props = load(fileName);
        Class.forName(props.getProperty("drivername"));
        return DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"),
                CryptoUtil.decrypt(props.getProperty("password")));
    }
}

// Stand-in for the database migration's helpers (com.adventnet.db.migration.util.DBMigrationUtil): connections to the source database (conf/database_params.conf) and the destination (conf/DestDb.conf).
package com.adventnet.db.migration.util;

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

    private static Connection connect(String fileName) throws Exception {
        File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + fileName);
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            props.load(in);
        }
        Class.forName(props.getProperty("drivername"));
        return DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"),
                CryptoUtil.decrypt(props.getProperty("password")));
    }
}

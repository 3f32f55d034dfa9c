// Stand-in for the security alert library's settings (com.zoho.me.security.alert.common.Config): the
// properties file conf/securityalert.conf under server.home.
package com.zoho.me.security.alert.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Config {
    private static final Config INSTANCE = new Config();

    public static Config getInstance() {
        return INSTANCE;
    }

    /** The settings; those that can't be read are left out (logged), as callers read them outside a try. */
    public synchronized Properties getConfig() {
        Properties props = new Properties();
        File file = file();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                java.util.logging.Logger.getLogger(Config.class.getName()).log(java.util.logging.Level.WARNING, "The security alert settings could not be read", e);
            }
        }
        return props;
    }

    public synchronized void storeProperties(Properties props) throws IOException {
        try (OutputStream out = new FileOutputStream(file())) {
            props.store(out, "security alert settings");
        }
    }

    private static File file() {
        return new File(System.getProperty("server.home", "."), "conf" + File.separator + "securityalert.conf");
    }
}

// Stand-in for the sign-in framework's multi-factor switch (com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler): read from conf/ids-authn.properties.
package com.calvodex.ads.fw.authentication.mfa;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class MFAMigrationHandler {
    /**
     * Whether mfa.enabled is true in conf/ids-authn.properties; false without the file.
     */
    public static boolean isMFAEnabled() throws Exception {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "ids-authn.properties");
        if (!file.isFile()) {
            return false;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return Boolean.parseBoolean(props.getProperty("mfa.enabled"));
    }
}

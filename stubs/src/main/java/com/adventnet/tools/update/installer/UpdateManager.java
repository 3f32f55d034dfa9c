// Stand-in for the update manager (com.adventnet.tools.update.installer.UpdateManager): finds the product's version components.
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.zoho.versioning.Component;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The product names its version components in conf/components.conf: "installed" is the component
 * of the installed product, "components" lists every edition's component (comma separated).
 */
public class UpdateManager {
    private static final Logger LOGGER = Logger.getLogger(UpdateManager.class.getName());
    public static final String COMPONENTS_FILE = "components.conf";
    private static boolean gui = false;
    private static boolean autoUpgrade = Boolean.getBoolean("updatemanager.autoupgrade");

    /**
     * The name of the installed product's component; confDir is relative to the home directory
     * unless absolute.
     */
    public static String getProductName(String confDir) {
        try {
            return getInstalledComponent(confDir).name();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the installed component from " + confDir, e);
            return null;
        }
    }

    public static Component getInstalledComponent(String confDir) throws Exception {
        return newComponent(readComponents(confDir).getProperty("installed"));
    }

    public static List<Component> getComponents(String confDir) throws Exception {
        List<Component> components = new ArrayList<>();
        for (String className : readComponents(confDir).getProperty("components", "").split(",")) {
            if (!className.trim().isEmpty()) {
                components.add(newComponent(className.trim()));
            }
        }
        return components;
    }

    private static Component newComponent(String className) throws Exception {
        return (Component) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static Properties readComponents(String confDir) throws Exception {
        File dir = new File(confDir);
        if (!dir.isAbsolute()) {
            dir = new File(UpdateManagerUtil.getHomeDirectory(), confDir);
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, COMPONENTS_FILE))) {
            props.load(in);
        }
        return props;
    }

    public static boolean isGUI() {
        return gui;
    }

    public static boolean isInvokedFromAutoUpgrade() {
        return autoUpgrade;
    }

    /**
     * Sends the update manager's log to logs/updatemanager_log.txt under the home directory.
     */
    public static void initLog(String homeDir, String confDir) throws Exception {
        File logDir = new File(homeDir, "logs");
        logDir.mkdirs();
        FileHandler handler = new FileHandler(new File(logDir, "updatemanager_log.txt").getPath(), true);
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);
    }
}

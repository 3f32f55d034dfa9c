// Stand-in for the update manager's state store (com.zoho.update.state.StateKeeper): values kept across the steps of one upgrade, in logs/updatestate.properties.
package com.zoho.update.state;

import com.adventnet.tools.update.UpdateManagerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StateKeeper {
    private static final Logger LOGGER = Logger.getLogger(StateKeeper.class.getName());

    private static File stateFile() {
        return new File(UpdateManagerUtil.getHomeDirectory(), "logs" + File.separator + "updatestate.properties");
    }

    private static Properties load() {
        Properties props = new Properties();
        File file = stateFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot read " + file, e);
            }
        }
        return props;
    }

    /**
     * The stored value, or "" when none is stored.
     */
    public static synchronized String getStateValue(String key) {
        return load().getProperty(key, "");
    }

    public static synchronized void set(String key, String value) {
        Properties props = load();
        props.setProperty(key, value);
        File file = stateFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot write " + file, e);
        }
    }
}

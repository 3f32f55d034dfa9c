// Stand-in for the update manager's helpers (com.adventnet.tools.update.UpdateManagerUtil): home directory and the patch being installed.
package com.adventnet.tools.update;

import java.awt.Component;

public class UpdateManagerUtil {
    /**
     * The descriptor of the patch being installed; this stand-in installs no patch, so none.
     */
    public static XmlData getXmlData() {
        return null;
    }

    /**
     * The product's home: server.home, else the working directory.
     */
    public static String getHomeDirectory() {
        return System.getProperty("server.home", System.getProperty("user.dir"));
    }

    /**
     * The update manager's window; null when it runs on the console.
     */
    public static Component getParent() {
        return null;
    }
}

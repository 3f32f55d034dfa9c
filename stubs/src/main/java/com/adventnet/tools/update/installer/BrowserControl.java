// Stand-in for the update manager's browser opener (com.adventnet.tools.update.installer.BrowserControl).
package com.adventnet.tools.update.installer;

import java.awt.Desktop;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BrowserControl {
    private static final Logger LOGGER = Logger.getLogger(BrowserControl.class.getName());

    /**
     * Opens the URL in the desktop's browser; without a desktop it is only logged.
     */
    public static void displayURL(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot open " + url, e);
        }
        LOGGER.log(Level.INFO, "Open in a browser: {0}", url);
    }
}

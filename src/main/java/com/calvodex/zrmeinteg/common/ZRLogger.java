/*
 * Gives each helpdesk its own java.util.logging logger that writes to rotating files under the
 * framework's root directory, and offers static log methods that route through it. getZRLogger
 * resolves the framework handler once and reads the current helpdesk ID. On the first use of an
 * ID, it attaches an asynchronous file handler sized from per-helpdesk properties, then caches the
 * logger. The cache is touched only inside the synchronized getZRLogger, and the log methods catch
 * its exceptions and report them at INFO.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.mfw.logging.AsyncExtendedJDKFileHandler;
import com.adventnet.mfw.logging.DefaultFormatter;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.framework.ZRSDPFrameWorkImpl;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRLogger {

    private static ZRMEFrameWorkHandler zrHandler = null;
    private static HashMap<Long, Logger> logCache = new HashMap<Long, Logger>();

    /**
     * Leaves zrHandler null when resolution fails; getZRLogger then throws on its next
     * dereference, which the log methods catch, and the following call tries to resolve again.
     */
    private static void getZRHandler() {
        try {
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        } catch (Exception e) {
            Logger.getLogger(ZRSDPFrameWorkImpl.class.getName()).log(Level.INFO, "Error While Initiating handler for ZRLogger", e);
        }
    }

    /**
     * Failures while fetching or writing are reported at INFO on the helpdesk-suffixed logger, or on the
     * unsuffixed logger when the handler is unavailable.
     */
    public static void log(Level level, String loggingContent) {
        try {
            getZRLogger().log(level, loggingContent);
        } catch (Exception e) {
            Logger.getLogger(ZRSDPFrameWorkImpl.class.getName() + (zrHandler == null ? "" : "_" + zrHandler.getCurrentHelpdeskID())).log(Level.INFO, "Error in printing the log", e);
        }
    }

    public static void log(Level level, String loggingContent, Exception exp) {
        try {
            getZRLogger().log(level, loggingContent, exp);
        } catch (Exception e) {
            Logger.getLogger(ZRSDPFrameWorkImpl.class.getName() + (zrHandler == null ? "" : "_" + zrHandler.getCurrentHelpdeskID())).log(Level.INFO, "Error in printing the log", e);
        }
    }

    /**
     * loggingContent2 becomes the record's single parameter, filling a {0} placeholder if the
     * attached formatter substitutes parameters.
     */
    public static void log(Level level, String loggingContent, Object loggingContent2) {
        try {
            getZRLogger().log(level, loggingContent, loggingContent2);
        } catch (Exception e) {
            Logger.getLogger(ZRSDPFrameWorkImpl.class.getName() + (zrHandler == null ? "" : "_" + zrHandler.getCurrentHelpdeskID())).log(Level.INFO, "Error in printing the log", e);
        }
    }

    public static synchronized Logger getZRLogger() throws Exception {
        if (zrHandler == null) {
            getZRHandler();
        }
        // Without a current helpdesk ID the plain class-named logger is returned, and no file
        // handler is attached to it here.
        if (zrHandler.getCurrentHelpdeskID() == null) {
            return Logger.getLogger(ZRSDPFrameWorkImpl.class.getName());
        }
        Logger log = logCache.get(zrHandler.getCurrentHelpdeskID());
        if (log == null) {
            log = Logger.getLogger(ZRSDPFrameWorkImpl.class.getName() + "_" + zrHandler.getCurrentHelpdeskID());
        }
        // Configuration runs only for a logger with no handlers, so each helpdesk's file handler
        // is added once; the method lock keeps two threads from both adding one.
        if (log.getHandlers().length == 0) {

            Long helpdeskID = zrHandler.getCurrentHelpdeskID();
            ZRConfigurator configurator = ZRConfigurator.getInstance();
            int limit = 10000000;
            int count = 3;
            String level = "ALL";
            // If any of the three properties is an empty string, all three are rewritten to the
            // defaults, even ones that had values, and the defaults are used for this handler.
            if ("".equalsIgnoreCase(ZRConfigurator.getInstance().getPropertyValue(helpdeskID + ".logs.Limit"))
                    || "".equalsIgnoreCase(ZRConfigurator.getInstance().getPropertyValue(helpdeskID + ".logs.Count"))
                    || "".equalsIgnoreCase(ZRConfigurator.getInstance().getPropertyValue(helpdeskID + ".logs.Level"))) {

                Properties uploadToolProps = new Properties();
                uploadToolProps.setProperty(helpdeskID + ".logs.Limit", "10000000");
                uploadToolProps.setProperty(helpdeskID + ".logs.Count", "3");
                uploadToolProps.setProperty(helpdeskID + ".logs.Level", "ALL");
                configurator.overwriteUploadToolProps(uploadToolProps);
            } else {
                limit = Integer.parseInt(configurator.getPropertyValue(helpdeskID + ".logs.Limit"));
                count = Integer.parseInt(configurator.getPropertyValue(helpdeskID + ".logs.Count"));
                level = configurator.getPropertyValue(helpdeskID + ".logs.Level");
            }

            // The home's logs folder, and %g is the rotation index, giving one file set per helpdesk.
            AsyncExtendedJDKFileHandler fh = new AsyncExtendedJDKFileHandler(zrHandler.getRootDir() + "logs/zrmeinteglog_" + zrHandler.getCurrentHelpdeskID() + "_%g.txt", limit, count, true);
            fh.setFormatter(new DefaultFormatter());
            // Level.parse accepts names such as ALL or INFO, or an integer; anything else throws,
            // which the log methods catch, leaving the logger without a handler so the next call
            // tries again.
            fh.setLevel(Level.parse(level));
            log.addHandler(fh);
            // Cached only after the handler is attached, so later calls for the same ID skip the
            // configuration block.
            logCache.put(zrHandler.getCurrentHelpdeskID(), log);
        }
        return log;
    }

}

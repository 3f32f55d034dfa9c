package com.calvodex.servicedesk.mailutils.graph;

import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Graph SDK's logger, written to the product's log: errors always, debug messages at FINE
 * unless the level is raised to DEBUG (mail debug).
 */
public class GraphAPILogger implements ILogger {

    private static final Logger LOGGER = Logger.getLogger(GraphAPILogger.class.getName());

    private LoggerLevel level = LoggerLevel.ERROR;

    @Override
    public void setLoggingLevel(LoggerLevel level) {
        this.level = level;
    }

    @Override
    public LoggerLevel getLoggingLevel() {
        return level;
    }

    @Override
    public void logDebug(String message) {
        LOGGER.log(level == LoggerLevel.DEBUG ? Level.INFO : Level.FINE, message);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        LOGGER.log(Level.SEVERE, message, throwable);
    }
}

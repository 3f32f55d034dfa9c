/*
 * Lazily created singleton that passes every mail map on to the RequestMailHandler singleton and
 * returns its boolean result unchanged.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultMailHandler {

    private static Logger logger = Logger.getLogger(DefaultMailHandler.class.getName());

    private static DefaultMailHandler defaultHandler = null;
    private static RequestMailHandler reqMailHandler = null;

    /**
     * The request handler is fetched once and kept in a static field shared by all callers.
     */
    private DefaultMailHandler() throws Exception {
        reqMailHandler = RequestMailHandler.getInstance();
    }

    public static DefaultMailHandler getInstance()throws Exception{
        logger.entering("DefaultMailHandler", "getInstance()");
        // A failed construction leaves defaultHandler null, so a later call retries building it.
        if(defaultHandler == null){
            defaultHandler = new DefaultMailHandler();
        }
        logger.exiting("DefaultMailHandler", "getInstance()");
        return defaultHandler;
    }

    public boolean handleMailObject(HashMap mailMAP)throws Exception{
        logger.log(Level.INFO, "handlemailobject called and request forwarded to request mailhandler");
        boolean processingStatus = reqMailHandler.handleMailObject(mailMAP);
        return processingStatus;
    }
}

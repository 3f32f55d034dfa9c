/*
 * Lazily created singleton for change-module mail. It only logs, then forwards the mail map to the
 * DefaultMailHandler singleton and returns that handler's processing status.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeMailHandler {

    private static Logger logger = Logger.getLogger(ChangeMailHandler.class.getName());

    private static ChangeMailHandler chHandler = null;
    private static DefaultMailHandler defaultHandler = null;

    /**
     * The default handler is held in a static field, fetched when the first instance is built.
     */
    private ChangeMailHandler() throws Exception {
        defaultHandler = DefaultMailHandler.getInstance();
    }

    public static ChangeMailHandler getInstance()throws Exception{
        logger.entering("ChangeMailHandler", "getInstance()");
        // If construction throws, chHandler stays null, so the next call tries again.
        if(chHandler == null){
            chHandler = new ChangeMailHandler();
        }
        logger.exiting("ChangeMailHandler", "getInstance()");
        return chHandler;
    }

    public boolean handleMailObject(HashMap mailMAP)throws Exception{
        logger.log(Level.INFO, "handlemailobject called");
        boolean processingStatus = defaultHandler.handleMailObject(mailMAP);
        return processingStatus;
    }

}

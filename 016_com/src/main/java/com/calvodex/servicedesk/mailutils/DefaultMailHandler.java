/*
 * Catch-all for mails with no recognised module, or that a module handler could not place: it logs
 * the hand-off and passes the mail unchanged to the shared RequestMailHandler, so such mails are
 * treated as requests.
 */
package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DefaultMailHandler.java
 * <br><br>
 * Mail message that cannot be associated with any module are handled by this Class.
 * <br><br>
 *
 */
public class DefaultMailHandler
{
    private static Logger logger = Logger.getLogger(DefaultMailHandler.class.getName());
    private static DefaultMailHandler defaultHandler = new DefaultMailHandler();
    /**
     * Read when this singleton is created, so RequestMailHandler.getInstance() must already return
     * a usable instance at that point.
     */
    private RequestMailHandler reqMailHandler = RequestMailHandler.getInstance();
    
    private DefaultMailHandler()
    {
        
    }
    
    public static DefaultMailHandler getInstance()
    {
        return defaultHandler;        
    }
    
    public void handleMailObject(IncomingMail incomingMail) throws FetcherException
    {
        logger.log(Level.INFO,"handlemailobject called and request forwarded to request mailhandler");
         
        reqMailHandler.handleMailObject(incomingMail);
        
    }
}

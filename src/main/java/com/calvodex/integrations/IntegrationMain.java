package com.calvodex.integrations;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationMain
{
    private static Logger logger=Logger.getLogger(IntegrationMain.class.getName()); 
    
    public static void main(String args[])
    {
        try
        {
            // Redirected before anything else, so printStackTrace output from later steps also
            // goes through SysLogStream. The root handlers are made first, so that the console
            // handler keeps the real error stream rather than writing back into SysLogStream.
            Logger.getLogger("").getHandlers();
            System.setOut(new SysLogStream(true));
            System.setErr(new SysLogStream(false));

            logger.log(Level.INFO, "Integration started################");
            IntegrationHandler.getInstance().handleIntegrations();
            logger.log(Level.INFO, "Integration Finished###############");
            // Metadata is pushed only if handleIntegrations returned without an exception.
            MetaSync.pushMeta();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Integration Failed#################");
            e.printStackTrace();
        }
    }
    /**
     * Unlike main, this lets any exception reach the caller and skips the stream redirection.
     */
    public static void start() throws Exception
    {
        logger.log(Level.INFO, "Integration started################");
        IntegrationHandler.getInstance().handleIntegrations();
        logger.log(Level.INFO, "Integration Finished###############");
        logger.info("Pushing meta data");
        MetaSync.pushMeta();
        logger.info("Pushed meta data");
    }
}

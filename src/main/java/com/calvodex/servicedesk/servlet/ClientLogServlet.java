/*
 * Receives log text posted by browser-side code and writes it to the server's java.util.logging
 * logger, prefixed with the current user's id. A posted message is logged at the level that its
 * numeric level parameter selects from a table filled in init. A posted error report is always
 * logged at SEVERE with its file name and line number. The two parts are checked separately, so
 * one post can produce zero, one or two log records.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClientLogServlet extends HttpServlet{

    Logger logger = Logger.getLogger(ClientLogServlet.class.getName());
    
    private ServiceDeskUtil sdUtil;
    
    /**
     * Maps the level strings sent by the client to Level objects. Each key is the standard
     * intValue of its java.util.logging level, and both "1000" and "1200" map to SEVERE; the map
     * is filled once in init and only read afterwards.
     */
    HashMap<String,Level> levelVals = new HashMap<String,Level>();
    
    @Override
    public void init() throws ServletException {
        levelVals.put("300", Level.FINEST);
        levelVals.put("400", Level.FINER);
        levelVals.put("500", Level.FINE);
        levelVals.put("700", Level.CONFIG);
        levelVals.put("800", Level.INFO);
        levelVals.put("900", Level.WARNING);
        levelVals.put("1000", Level.SEVERE);
        levelVals.put("1200", Level.SEVERE);
        try {
            // If getInstance throws, sdUtil stays null and the failure is only logged, so init
            // still completes.
            this.sdUtil = ServiceDeskUtil.getInstance();
        }
        catch(Exception e) {
            this.logger.log(Level.SEVERE,"Problem while initiating Util classes.");
            e.printStackTrace();
        }
    }
    
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String userID =  String.valueOf(this.sdUtil.getUserId());
        
        String logMessage = req.getParameter("logString");
        String logLevel = req.getParameter("logLevel");
        // The literal text "null" is treated like an absent parameter, so a client that
        // stringifies a missing value logs nothing.
        if(logMessage!= null && !logMessage.equals("null"))    
        {   
            Level lvl = this.levelVals.get(logLevel);
            // An absent or unknown level, such as "600", falls back to INFO rather than dropping
            // the message.
            if (lvl == null) {
                lvl = Level.INFO;
            }
            this.logger.log(lvl,"Login user(id):"+userID+", Logged Message-->"+logMessage);
        }
        
        String errLogMessage = req.getParameter("errorLogString");
        String fileName = req.getParameter("file");
        String lineNo = req.getParameter("line");
        if(errLogMessage!= null && !errLogMessage.equals("null"))    
        {   
             this.logger.log(Level.SEVERE,"Login user(id):"+userID+", Error occurred-->"+errLogMessage+", in file name:"+fileName+", at line number:"+lineNo);
        }
    }
    
}

package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fallback used by the change and custom-module handlers. It holds no state and passes every mail
 * to RequestMailHandler as received.
 */
public class DefaultMailHandler{

	private static Logger logger = Logger.getLogger(DefaultMailHandler.class.getName());
	private static DefaultMailHandler defaultHandler = new DefaultMailHandler();
	private static final RequestMailHandler REQUEST_MAIL_HANDLER = RequestMailHandler.getInstance(); 
	private DefaultMailHandler(){}
	
	public static DefaultMailHandler getInstance(){
		return defaultHandler;
	}
	
	/*** This function forwards the default handling of mail to the request mail handler.
	*** @param incomingMail - holds the mail details
	**/
	
	public void handleMailObject(IncomingMail incomingMail) throws FetcherException{
		logger.log(Level.INFO,"handlemailobject called and request forwarded to request mailhandler");
		REQUEST_MAIL_HANDLER.handleMailObject(incomingMail);		
	}
}

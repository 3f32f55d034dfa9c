/*
 * Service whose lifecycle drives one EmailThread: start creates it and stop calls stopEmailService
 * on it. create only logs, while destroy and onMessage do nothing.
 */
package com.adventnet.servicedesk.helpdesk.mail.internal;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.mailutils.EmailThread;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Message;
import javax.jms.MessageListener;

public class MailFetcherService implements MailFetcherServiceMBean, MessageListener  {

	private Logger logger = Logger.getLogger(this.getClass().getName());
	/**
	 * Stays null until start succeeds; stop checks it before use.
	 */
	EmailThread et = null;
	public MailFetcherService() {
		logger.log(Level.INFO,"Inside MailFetcherService constructor ");
	}
	
	
	public void start() {
		logger.log(Level.INFO,"Inside startService of MailFetcher1.");
		try {
			// A failure here is printed and reported to the caller, so start() does not complete.
			this.et = new EmailThread();
		}
		catch(Exception ettn) {
			ettn.printStackTrace();
			throw new RuntimeException(ettn);
		}
		logger.log(Level.INFO,"Inside startService of MailFetcher2.");
	}

	public void stop() {
		// Only stops the thread if start() created et.
		if (et != null) {
			et.stopEmailService();
		}
		logger.log(Level.INFO,"Inside stopService - MF");
	}

	public void create(DataObject serviceDO) {
		logger.log(Level.INFO,"Inside createService - MF");
	}

	public void destroy() throws Exception {
		
	}


	public void onMessage(Message msg) {
	}

	}

/*
 * Exception raised while fetching and processing mail. Besides the message and cause, it carries
 * flags for the fetch loop: whether to stop fetching, whether to write a system log entry, whether
 * to skip the current schedule, and whether the failure concerns deleting the mail. It also
 * carries a cause string, action and type codes, and the mail being processed.
 */
package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

public class FetcherException extends MailException
{
    /**
     * These defaults apply when the two-argument constructor is used: stop fetching, write the
     * log, and use action and type 1.
     */
    private boolean stopMailFetching = true;
    private boolean populateSystemLog = true;
	private boolean skipThisSchedule = false;
	private boolean isDeleteFlagException = false;
    /**
     * A text field kept apart from the Throwable returned by getCause().
     */
    public String cause =null;
	public int action = 1;
	public int type = 1;
    public IncomingMail incomingMail = null;
    
	public FetcherException(final String message, final Throwable cause) {
		super(message, cause);		
	}
	
	/**
	 * Returns a copy with the new text placed before the old message, e.g. clone("Saving failed")
	 * on an exception with message "Timeout" gives "Saving failed\nCaused by : Timeout"; the
	 * cause, every flag, both codes and the mail are carried over.
	 */
	public FetcherException clone(final String message) {
		FetcherException me = new FetcherException(message+"\nCaused by : "+this.getMessage(), this.getCause(), this.stopMailFetching,
				this.populateSystemLog, this.cause, this.action, this.type);
		me.incomingMail = this.incomingMail;
		me.isDeleteFlagException = this.isDeleteFlagException;
		me.skipThisSchedule = this.skipThisSchedule;
		return me;
	}

    public FetcherException(String message, Throwable cause, boolean stopMailFetching, boolean populateSystemLog) {
        super(message, cause);
        this.stopMailFetching = stopMailFetching;
        this.populateSystemLog = populateSystemLog;
    }

	public FetcherException(String message, Throwable throwable, boolean stopMailFetching, boolean populateSystemLog, String cause, int action, int type){
		super(message, throwable);
		this.stopMailFetching = stopMailFetching;
		this.populateSystemLog = populateSystemLog;
		this.cause = cause;
		this.action = action;
		this.type = type;
	}
    
    public boolean isStopMailFetching() {
        return stopMailFetching;
    }
    
    public boolean doPopulateSystemLog() {
        return populateSystemLog;
    }

	public boolean isSkipThisSchedule() {
		return skipThisSchedule;
	}
	
	public void setSkipThisSchedule(boolean skipThisSchedule) {
		this.skipThisSchedule = skipThisSchedule;
	}

	public boolean isDeleteFlagException() {
		return isDeleteFlagException;
	}

	public void setDeleteFlagException(boolean deleteFlagException) {
		isDeleteFlagException = deleteFlagException;
	}
}

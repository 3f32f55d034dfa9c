package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

/**
 * Carries flags that tell the catcher how to react. Stopping fetching and writing a system log
 * default to true; skipping the schedule, the delete flag and ignoring the skip map default to
 * false.
 */
public class FetcherException extends MailException {

    private boolean stopMailFetching = true; //denotes whether the mail fetching process has to be stopped. Defaulted to true
    private boolean populateSystemLog = true; //denotes whether a system log should be made. Defaulted to true
	private boolean skipThisSchedule = false;
    private boolean isDeleteFlagException = false;
    private boolean ignoreSkipMap = false;
    
    /**
     * A string field separate from getCause(). Only the seven-argument constructor fills it; the
     * Throwable passed in goes to the superclass.
     */
    public String cause = null;
    public int action = 1;
    public int type = 1;
    public IncomingMail incomingMail = null;

    /**
	 * Initializes the exception by setting the error message and the exception object that caused this exception to be thrown. Default values will be assigned to stopMailFetching and populateSystemLog.
	 * @param message String specifying the error message.
	 * @param cause Throwable giving the cause that led to this exception being thrown.
	 */
    
	public FetcherException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Initializes the exception by setting the error message, the error code and the exception object that caused this exception to be thrown. Default values will be assigned to stopMailFetching and populateSystemLog.
	 * @param message String specifying the error message.
	 * @param cause Throwable giving the cause that led to this exception being thrown.
	 * @param errorCode the error code of this exception.
	 */
	public FetcherException(String message, Throwable cause, int errorCode)
	{
		super(message, cause,errorCode);
	}
	
	/**
	 * Copies the mail and the flags, and stacks the messages, e.g. clone("Retry failed") on
	 * "Timeout" gives "Retry failed\nCaused by : Timeout". ignoreSkipMap is not copied, and the
	 * copy starts with it false.
	 */
	public FetcherException clone(String message){
		FetcherException me =  new FetcherException(message + "\nCaused by : " + getMessage(), getCause(),stopMailFetching,populateSystemLog,cause, action, type);
		me.incomingMail = incomingMail;
		me.isDeleteFlagException = this.isDeleteFlagException;
		me.skipThisSchedule = this.skipThisSchedule;
		return me;
	}

	/**
	 * Initializes the exception by setting the error message, exception object that caused this exception to be thrown, and setting specific values of stopMailFetching and populateSystemLog.
	 * @param message String specifying the error message.
	 * @param cause Throwable giving the cause that led to this exception being thrown.
	 * @param stopMailFetching boolean value which denotes whether the mail fetching process has to be stopped
	 * @param populateSystemLog boolean value which denotes whether a system log should be made
	 */
	public FetcherException(String message, Throwable cause, boolean stopMailFetching, boolean populateSystemLog)
	{
		super(message, cause);
		this.stopMailFetching = stopMailFetching;
		this.populateSystemLog = populateSystemLog;
	}
	
	
	/**
	 * skipThisSchedule, isDeleteFlagException and ignoreSkipMap keep their defaults here; use the
	 * setters to change them.
	 */
	public FetcherException(String message, Throwable throwable, boolean stopMailFetching, boolean populateSystemLog, 
	        String cause, int action, int type)
	{
		super(message, throwable);
		this.stopMailFetching = stopMailFetching;
		this.populateSystemLog = populateSystemLog;
		this.cause = cause;
		this.action = action;
		this.type = type;
	}

	/**
	 * Gives the information related to whether mail fetching has to be stopped i.e., should the service that is fetching the mails be terminated.
	 * @return true indicates that the service should be terminated, if false the service should be allowed to continue.
	 */
	public boolean isStopMailFetching()
	{
		return this.stopMailFetching;
	}
	
	/**
	 * Gives the information related to whether system log has to be added for this exception.
	 * @return true indicates that system log has to be added for this exception, false indicates otherwise.
	 */
	public boolean doPopulateSystemLog()
	{
		return this.populateSystemLog;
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

	public boolean isIgnoreSkipMap() {
		return ignoreSkipMap;
	}

	public void setIgnoreSkipMap(boolean ignoreSkipMap) {
		this.ignoreSkipMap = ignoreSkipMap;
	}
	
}

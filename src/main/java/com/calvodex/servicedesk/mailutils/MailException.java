package com.calvodex.servicedesk.mailutils;

/**
 * A failure while fetching or sending mail. The error code is the server's or the protocol's
 * answer where one is known (407 for a proxy that asks for authentication, 18009 for a send that failed), else 0.
 */
public class MailException extends Exception
{
	private int errorCode = 0;

	public MailException(String message)
	{
		super(message);
	}

	public MailException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public MailException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MailException(String message, Throwable cause, int errorCode)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}
}

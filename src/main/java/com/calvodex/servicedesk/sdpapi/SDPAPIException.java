package com.calvodex.servicedesk.sdpapi;

/**
 * A failure of an API operation, with the status code the API answers with (4001 for invalid
 * input, 4002 for no permission, 3001 for an internal failure ...; 0 when none was given).
 */
public class SDPAPIException extends Exception
{
	private int errorCode = 0;

	public SDPAPIException(String message)
	{
		super(message);
	}

	public SDPAPIException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}

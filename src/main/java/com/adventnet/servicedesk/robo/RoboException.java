package com.adventnet.servicedesk.robo;

import com.adventnet.servicedesk.ResultObject;

/**
 * A failed robo task: its error code, and the result object that the task and its failure handling
 * mark (GETUSERDOMAIN, ONFAILURE, ONSUCCESS) for the page that started it.
 */
public class RoboException extends Exception
{
	private int errorCode;
	private ResultObject resultObj = new ResultObject();

	public RoboException(String message)
	{
		super(message);
	}

	public RoboException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public ResultObject getResultObj()
	{
		return resultObj;
	}
}

package com.adventnet.servicedesk;

import com.calvodex.servicedesk.framework.form.StatusMessageForm;

/**
 * The product's checked exception. Besides the message it carries a numeric error code (see
 * ServiceDeskErrorCode; 0 when none was set), the status message form shown to an API or UI
 * caller, and a ResultObject with details of a denied operation (REASON, ACTION_INFO).
 */
public class ServiceDeskException extends Exception
{
	private int errorCode = 0;
	private StatusMessageForm statusMessageForm = null;
	private ResultObject resultObj = null;

	public ServiceDeskException()
	{
		super();
	}

	public ServiceDeskException(String message)
	{
		super(message);
	}

	public ServiceDeskException(String message, Throwable cause)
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

	public StatusMessageForm getStatusMessageForm()
	{
		return statusMessageForm;
	}

	public void setStatusMessageForm(StatusMessageForm statusMessageForm)
	{
		this.statusMessageForm = statusMessageForm;
	}

	public ResultObject getResultObj()
	{
		return resultObj;
	}

	public void setResultObj(ResultObject resultObj)
	{
		this.resultObj = resultObj;
	}
}

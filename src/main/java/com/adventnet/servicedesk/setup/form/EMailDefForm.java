package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * The mail server settings form: fetching, debugging and the error folder of the incoming mails.
 */
public class EMailDefForm extends ActionForm
{
	private String fetchInterval = null;
	private String disableNewRequest = null;
	private String enableDebug = null;
	private String exceptionList = null;
	private String errorFolderOption = null;
	private String incomingEmailType = null;
	private String incomingMailOption = null;
	private String errorFolderName = null;
	private String stopMailFetching = null;
	private String errorFolderThreshold = null;
	private String errorNotification = null;

	public String getFetchInterval()
	{
		return fetchInterval;
	}

	public void setFetchInterval(String fetchIntervalArg)
	{
		this.fetchInterval = fetchIntervalArg;
	}

	public String getDisableNewRequest()
	{
		return disableNewRequest;
	}

	public void setDisableNewRequest(String disableNewRequestArg)
	{
		this.disableNewRequest = disableNewRequestArg;
	}

	public String getEnableDebug()
	{
		return enableDebug;
	}

	public void setEnableDebug(String enableDebugArg)
	{
		this.enableDebug = enableDebugArg;
	}

	public String getExceptionList()
	{
		return exceptionList;
	}

	public void setExceptionList(String exceptionListArg)
	{
		this.exceptionList = exceptionListArg;
	}

	public String getErrorFolderOption()
	{
		return errorFolderOption;
	}

	public void setErrorFolderOption(String errorFolderOptionArg)
	{
		this.errorFolderOption = errorFolderOptionArg;
	}

	public String getIncomingEmailType()
	{
		return incomingEmailType;
	}

	public void setIncomingEmailType(String incomingEmailTypeArg)
	{
		this.incomingEmailType = incomingEmailTypeArg;
	}

	public String getIncomingMailOption()
	{
		return incomingMailOption;
	}

	public void setIncomingMailOption(String incomingMailOptionArg)
	{
		this.incomingMailOption = incomingMailOptionArg;
	}

	public String getErrorFolderName()
	{
		return errorFolderName;
	}

	public void setErrorFolderName(String errorFolderNameArg)
	{
		this.errorFolderName = errorFolderNameArg;
	}

	public String getStopMailFetching()
	{
		return stopMailFetching;
	}

	public void setStopMailFetching(String stopMailFetchingArg)
	{
		this.stopMailFetching = stopMailFetchingArg;
	}

	public String getErrorFolderThreshold()
	{
		return errorFolderThreshold;
	}

	public void setErrorFolderThreshold(String errorFolderThresholdArg)
	{
		this.errorFolderThreshold = errorFolderThresholdArg;
	}

	public String getErrorNotification()
	{
		return errorNotification;
	}

	public void setErrorNotification(String errorNotificationArg)
	{
		this.errorNotification = errorNotificationArg;
	}
}

package com.calvodex.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class WOConversationForm extends ActionForm
{
	private Long conversationID = null;
	private Long notificationID = null;
	private String workOrderID = null;

	public Long getConversationID()
	{
		return conversationID;
	}

	public void setConversationID(Long conversationIDArg)
	{
		this.conversationID = conversationIDArg;
	}

	public Long getNotificationID()
	{
		return notificationID;
	}

	public void setNotificationID(Long notificationIDArg)
	{
		this.notificationID = notificationIDArg;
	}

	public String getWorkOrderID()
	{
		return workOrderID;
	}

	public void setWorkOrderID(String workOrderIDArg)
	{
		this.workOrderID = workOrderIDArg;
	}
}

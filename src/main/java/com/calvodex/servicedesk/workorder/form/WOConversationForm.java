package com.calvodex.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class WOConversationForm extends ActionForm
{
	private Long conversationID = null;
	private Long notificationID = null;
	private Long workOrderID = null;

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

	public Long getWorkOrderID()
	{
		return workOrderID;
	}

	public void setWorkOrderID(Long workOrderIDArg)
	{
		this.workOrderID = workOrderIDArg;
	}
}

package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class QueueDefForm extends ActionForm
{
	private String queueName = null;

	public String getQueueName()
	{
		return queueName;
	}

	public void setQueueName(String queueNameArg)
	{
		this.queueName = queueNameArg;
	}
}

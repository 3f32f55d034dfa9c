package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class WsRequestHistoryForm extends ActionForm
{
	private String wsId = null;

	public String getWsId()
	{
		return wsId;
	}

	public void setWsId(String wsIdArg)
	{
		this.wsId = wsIdArg;
	}
}

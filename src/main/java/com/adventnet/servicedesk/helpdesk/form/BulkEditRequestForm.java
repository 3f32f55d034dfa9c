package com.adventnet.servicedesk.helpdesk.form;

import com.adventnet.servicedesk.workorder.form.WorkOrderForm;

public class BulkEditRequestForm extends WorkOrderForm
{
	private String[] requestIDs = null;
	private String bulkUpdateButton = null;

	public String[] getRequestIDs()
	{
		return requestIDs;
	}

	public void setRequestIDs(String[] requestIDsArg)
	{
		this.requestIDs = requestIDsArg;
	}

	public String getBulkUpdateButton()
	{
		return bulkUpdateButton;
	}

	public void setBulkUpdateButton(String bulkUpdateButtonArg)
	{
		this.bulkUpdateButton = bulkUpdateButtonArg;
	}
}

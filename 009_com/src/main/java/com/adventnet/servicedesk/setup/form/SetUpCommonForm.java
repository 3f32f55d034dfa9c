package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * The fields that the admin setup forms share.
 */
public class SetUpCommonForm extends ActionForm
{
	private String isDeleted = null;

	public String getIsDeleted()
	{
		return isDeleted;
	}

	public void setIsDeleted(String isDeleted)
	{
		this.isDeleted = isDeleted;
	}
}

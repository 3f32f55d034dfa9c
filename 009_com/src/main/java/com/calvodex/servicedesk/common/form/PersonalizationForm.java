package com.calvodex.servicedesk.common.form;

import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

public class PersonalizationForm extends ActionForm
{
	private JSONObject formAsJson = null;

	public JSONObject getFormAsJson()
	{
		return formAsJson;
	}

	public void setFormAsJson(JSONObject formAsJsonArg)
	{
		this.formAsJson = formAsJsonArg;
	}
}

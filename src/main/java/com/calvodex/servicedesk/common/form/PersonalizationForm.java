package com.calvodex.servicedesk.common.form;

import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

public class PersonalizationForm extends ActionForm
{
	private JSONObject formAsJson = null;
	private String personalizeKey = null;
	private String personalizeData = null;

	public JSONObject getFormAsJson()
	{
		return formAsJson;
	}

	public void setFormAsJson(JSONObject formAsJsonArg)
	{
		this.formAsJson = formAsJsonArg;
	}

	public String getPersonalizeKey()
	{
		return personalizeKey;
	}

	public void setPersonalizeKey(String personalizeKeyArg)
	{
		this.personalizeKey = personalizeKeyArg;
	}

	public String getPersonalizeData()
	{
		return personalizeData;
	}

	public void setPersonalizeData(String personalizeDataArg)
	{
		this.personalizeData = personalizeDataArg;
	}
}

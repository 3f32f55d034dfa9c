package com.calvodex.servicedesk.common.form;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

public class PersonalizationForm extends ActionForm
{
	private JSONObject formAsJson = null;
	private Long personalizeId = null;
	private String personalizeKey = null;
	private String personalizeData = null;
	private Long createdBy = null;
	private boolean isUserBased = false;

	/**
	 * The form as the API answers it (key, data, created_by) unless one was set.
	 */
	public JSONObject getFormAsJson() throws Exception
	{
		return formAsJson != null ? formAsJson : new JSONObject().put("key", getPersonalizeKey()).put("data", personalizeData).put("created_by", getCreatedBy());
	}

	public void setFormAsJson(JSONObject formAsJsonArg)
	{
		this.formAsJson = formAsJsonArg;
	}

	public Long getPersonalizeId()
	{
		return personalizeId;
	}

	public void setPersonalizeId(Object personalizeIdArg)
	{
		this.personalizeId = personalizeIdArg == null || "".equals(personalizeIdArg) ? null : Long.valueOf(personalizeIdArg.toString());
	}

	/**
	 * A user-based key is stored as the key followed by "_" and the user's id.
	 */
	public String getPersonalizeKey() throws Exception
	{
		return isUserBased ? personalizeKey + "_" + ServiceDeskUtil.getInstance().getUserId() : personalizeKey;
	}

	public void setPersonalizeKey(Object personalizeKeyArg)
	{
		this.personalizeKey = (String) personalizeKeyArg;
	}

	public String getPersonalizeData()
	{
		return personalizeData;
	}

	public void setPersonalizeData(Object personalizeDataArg)
	{
		this.personalizeData = (String) personalizeDataArg;
	}

	/**
	 * An unset creator is the current user.
	 */
	public Long getCreatedBy() throws Exception
	{
		return createdBy == null ? ServiceDeskUtil.getInstance().getUserId() : createdBy;
	}

	public void setCreatedBy(Object createdByArg)
	{
		this.createdBy = createdByArg == null || "".equals(createdByArg) ? null : Long.valueOf(createdByArg.toString());
	}

	public void setIsUserBased(Object isUserBasedArg)
	{
		this.isUserBased = "true".equals(String.valueOf(isUserBasedArg));
	}
}

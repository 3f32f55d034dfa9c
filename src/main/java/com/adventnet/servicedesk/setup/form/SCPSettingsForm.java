package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * The support center edition's settings page: products by account, the dashboards of all business
 * units, whether requesters are searched among contacts only, the topic groups of contacts'
 * solutions; save and headSubmit tell what was submitted.
 */
public class SCPSettingsForm extends ActionForm
{
	private String save;
	private String headSubmit;
	private String productSettings;
	private String allBuViewSettings;
	private String reqOrgUserOption;
	private String contactTopicGroups;

	public String getSave()
	{
		return save;
	}

	public void setSave(String save)
	{
		this.save = save;
	}

	public String getHeadSubmit()
	{
		return headSubmit;
	}

	public void setHeadSubmit(String headSubmit)
	{
		this.headSubmit = headSubmit;
	}

	public String getProductSettings()
	{
		return productSettings;
	}

	public void setProductSettings(String productSettings)
	{
		this.productSettings = productSettings;
	}

	public String getAllBuViewSettings()
	{
		return allBuViewSettings;
	}

	public void setAllBuViewSettings(String allBuViewSettings)
	{
		this.allBuViewSettings = allBuViewSettings;
	}

	public String getReqOrgUserOption()
	{
		return reqOrgUserOption;
	}

	public void setReqOrgUserOption(String reqOrgUserOption)
	{
		this.reqOrgUserOption = reqOrgUserOption;
	}

	public String getContactTopicGroups()
	{
		return contactTopicGroups;
	}

	public void setContactTopicGroups(String contactTopicGroups)
	{
		this.contactTopicGroups = contactTopicGroups;
	}
}

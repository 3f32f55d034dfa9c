package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class SiteDefForm extends ActionForm
{
	private String assocTechSetting = null;
	private String groupsSetting = null;
	private String rulesSetting = null;
	private String slaSetting = null;
	private String region = null;

	public String getAssocTechSetting()
	{
		return assocTechSetting;
	}

	public void setAssocTechSetting(String assocTechSettingArg)
	{
		this.assocTechSetting = assocTechSettingArg;
	}

	public String getGroupsSetting()
	{
		return groupsSetting;
	}

	public void setGroupsSetting(String groupsSettingArg)
	{
		this.groupsSetting = groupsSettingArg;
	}

	public String getRulesSetting()
	{
		return rulesSetting;
	}

	public void setRulesSetting(String rulesSettingArg)
	{
		this.rulesSetting = rulesSettingArg;
	}

	public String getSlaSetting()
	{
		return slaSetting;
	}

	public void setSlaSetting(String slaSettingArg)
	{
		this.slaSetting = slaSettingArg;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String regionArg)
	{
		this.region = regionArg;
	}
}

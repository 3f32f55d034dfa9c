package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class ChangeTemplateForm extends ActionForm
{
	private String deleteChangeTemplate = null;
	private String tempName = null;
	private String tempComments = null;
	private Boolean isDeleted = null;
	private String tempStr = null;
	private String defaultStr = null;
	private String tempId = null;

	public String getDeleteChangeTemplate()
	{
		return deleteChangeTemplate;
	}

	public void setDeleteChangeTemplate(String deleteChangeTemplateArg)
	{
		this.deleteChangeTemplate = deleteChangeTemplateArg;
	}

	public String getTempName()
	{
		return tempName;
	}

	public void setTempName(String tempNameArg)
	{
		this.tempName = tempNameArg;
	}

	public String getTempComments()
	{
		return tempComments;
	}

	public void setTempComments(String tempCommentsArg)
	{
		this.tempComments = tempCommentsArg;
	}

	public Boolean getIsDeleted()
	{
		return isDeleted;
	}

	public void setIsDeleted(Boolean isDeletedArg)
	{
		this.isDeleted = isDeletedArg;
	}

	public String getTempStr()
	{
		return tempStr;
	}

	public void setTempStr(String tempStrArg)
	{
		this.tempStr = tempStrArg;
	}

	public String getDefaultStr()
	{
		return defaultStr;
	}

	public void setDefaultStr(String defaultStrArg)
	{
		this.defaultStr = defaultStrArg;
	}

	public String getTempId()
	{
		return tempId;
	}

	public void setTempId(String tempIdArg)
	{
		this.tempId = tempIdArg;
	}
}

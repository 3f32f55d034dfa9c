package com.adventnet.servicedesk.setup.form;

/**
 * One field of a form customizer: whether it is mandatory, editable and shown.
 */
public class Filter
{
	private String fieldName = null;
	private Boolean mandatory = null;
	private Boolean edit = null;
	private Boolean viewable = null;

	public Filter(String fieldName, Boolean mandatory, Boolean edit, Boolean viewable)
	{
		this.fieldName = fieldName;
		this.mandatory = mandatory;
		this.edit = edit;
		this.viewable = viewable;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public Boolean getMandatory()
	{
		return mandatory;
	}

	public void setMandatory(Boolean mandatory)
	{
		this.mandatory = mandatory;
	}

	public Boolean getEdit()
	{
		return edit;
	}

	public void setEdit(Boolean edit)
	{
		this.edit = edit;
	}

	public Boolean getViewable()
	{
		return viewable;
	}

	public void setViewable(Boolean viewable)
	{
		this.viewable = viewable;
	}
}

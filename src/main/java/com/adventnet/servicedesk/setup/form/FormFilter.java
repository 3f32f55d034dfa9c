package com.adventnet.servicedesk.setup.form;

import java.util.ArrayList;

/**
 * The fields of one customizable form (FORM_NAME of Form_Customizer), in order.
 */
public class FormFilter
{
	private String formName = null;
	private ArrayList filters = null;

	public FormFilter(String formName, ArrayList filters)
	{
		this.formName = formName;
		this.filters = filters;
	}

	public String getFormName()
	{
		return formName;
	}

	public ArrayList getFilters()
	{
		return filters;
	}
}

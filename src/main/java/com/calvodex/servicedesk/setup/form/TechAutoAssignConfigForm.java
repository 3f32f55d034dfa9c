/*
 * Carries the technician auto-assign settings between the admin page and
 * TechAutoAssignConfigAction. Struts fills it from request parameters, and
 * TechAutoAssignUtil.setTAAConfig refills it before the page is shown. Every setting is a string,
 * and the selected technicians are a string array.
 */
package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class TechAutoAssignConfigForm extends ActionForm
{	
	/**
	 * Each flag is stored as raw text and is null when its parameter is absent; no value is
	 * interpreted here.
	 */
	private String enableTAA = null;

	public void setEnableTAA(String enableTAA){

		this.enableTAA =enableTAA;
	}
	public String getEnableTAA(){
		return this.enableTAA;
	}

	private String whenToExec = null;


	public String getWhenToExec()
	{
		return whenToExec;
	}


	public void setWhenToExec(String whenToExec)
	{
		this.whenToExec = whenToExec;
	}

	private String taaWhileAddTo =null;

	public void setTaaWhileAddTo(String taaWhileAddTo){

		this.taaWhileAddTo =taaWhileAddTo;
	}

	public String getTaaWhileAddTo(){
		return this.taaWhileAddTo;
	}

	/**
	 * The setter keeps the given array reference, and the field stays null until some technician
	 * list is set.
	 */
	private String[] techArray = null;
	public void setTechArray(String[] techArray){

		this.techArray =techArray;
	}

	public String[] getTechArray(){
		return this.techArray;
	}

	private String model =null;

	public void setModel(String model){

		this.model =model;
	}

	public String getModel(){
		return this.model;
	}

	private String allowExclusion =null;

	public void setAllowExclusion(String allowExclusion){

		this.allowExclusion =allowExclusion;
	}

	public String getAllowExclusion(){
		return this.allowExclusion;
	}

	private String allowException =null;

	public void setAllowException(String allowException){

		this.allowException =allowException;
	}

	public String getAllowException(){
		return this.allowException;
	}

	/**
	 * TechAutoAssignConfigAction treats any non-null value here as a save request, so an empty
	 * string also triggers a save.
	 */
	private String save = null;


	public void setSave(String saveArg)
	{
		this.save = saveArg;
	}


	public String getSave()
	{
		return this.save;
	}
	
	private String onlineTechsOnly = null;


	public void setOnlineTechsOnly(String onlineTechsOnly)
	{
		this.onlineTechsOnly = onlineTechsOnly;
	}


	public String getOnlineTechsOnly()
	{
		return this.onlineTechsOnly;
	}

}

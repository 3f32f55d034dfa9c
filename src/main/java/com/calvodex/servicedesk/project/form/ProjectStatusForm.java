package com.calvodex.servicedesk.project.form;

import org.apache.struts.action.ActionForm;

public class ProjectStatusForm extends ActionForm
{
	private String statusname = null;
	private String disp_Statusdescription = null;
	private String isdeleted = null;
	private String internalname = null;
	private boolean iscompleted;

	public String getStatusname()
	{
		return statusname;
	}

	public void setStatusname(String statusnameArg)
	{
		this.statusname = statusnameArg;
	}

	public String getDisp_Statusdescription()
	{
		return disp_Statusdescription;
	}

	public void setDisp_Statusdescription(String disp_StatusdescriptionArg)
	{
		this.disp_Statusdescription = disp_StatusdescriptionArg;
	}

	public String getIsdeleted()
	{
		return isdeleted;
	}

	public void setIsdeleted(String isdeletedArg)
	{
		this.isdeleted = isdeletedArg;
	}

	public void setIsdeleted(boolean isdeletedArg)
	{
		this.isdeleted = String.valueOf(isdeletedArg);
	}

	public String getInternalname()
	{
		return internalname;
	}

	public void setInternalname(String internalnameArg)
	{
		this.internalname = internalnameArg;
	}

	public boolean getIscompleted()
	{
		return iscompleted;
	}

	public void setIscompleted(boolean iscompletedArg)
	{
		this.iscompleted = iscompletedArg;
	}
}

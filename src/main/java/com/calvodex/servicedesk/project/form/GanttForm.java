package com.calvodex.servicedesk.project.form;

import org.apache.struts.action.ActionForm;
import java.util.LinkedHashMap;

public class GanttForm extends ActionForm
{
	private Long gantt_projectstatus = null;
	private String gantt_projectid = null;
	private String gantt_milestoneid = null;
	private String gantt_bar = null;
	private String gantt_rowtype = null;
	private LinkedHashMap projectID_TitleMap = null;
	private LinkedHashMap milestoneID_TitleMap = null;
	private String statusMSG = null;
	private String jsonForGantt = null;

	public Long getGantt_projectstatus()
	{
		return gantt_projectstatus;
	}

	public void setGantt_projectstatus(Long gantt_projectstatusArg)
	{
		this.gantt_projectstatus = gantt_projectstatusArg;
	}

	public String getGantt_projectid()
	{
		return gantt_projectid;
	}

	public void setGantt_projectid(String gantt_projectidArg)
	{
		this.gantt_projectid = gantt_projectidArg;
	}

	public String getGantt_milestoneid()
	{
		return gantt_milestoneid;
	}

	public void setGantt_milestoneid(String gantt_milestoneidArg)
	{
		this.gantt_milestoneid = gantt_milestoneidArg;
	}

	public String getGantt_bar()
	{
		return gantt_bar;
	}

	public void setGantt_bar(String gantt_barArg)
	{
		this.gantt_bar = gantt_barArg;
	}

	public String getGantt_rowtype()
	{
		return gantt_rowtype;
	}

	public void setGantt_rowtype(String gantt_rowtypeArg)
	{
		this.gantt_rowtype = gantt_rowtypeArg;
	}

	public LinkedHashMap getProjectID_TitleMap()
	{
		return projectID_TitleMap;
	}

	public void setProjectID_TitleMap(LinkedHashMap projectID_TitleMapArg)
	{
		this.projectID_TitleMap = projectID_TitleMapArg;
	}

	public LinkedHashMap getMilestoneID_TitleMap()
	{
		return milestoneID_TitleMap;
	}

	public void setMilestoneID_TitleMap(LinkedHashMap milestoneID_TitleMapArg)
	{
		this.milestoneID_TitleMap = milestoneID_TitleMapArg;
	}

	public String getStatusMSG()
	{
		return statusMSG;
	}

	public void setStatusMSG(String statusMSGArg)
	{
		this.statusMSG = statusMSGArg;
	}

	public String getJsonForGantt()
	{
		return jsonForGantt;
	}

	public void setJsonForGantt(String jsonForGanttArg)
	{
		this.jsonForGantt = jsonForGanttArg;
	}
}

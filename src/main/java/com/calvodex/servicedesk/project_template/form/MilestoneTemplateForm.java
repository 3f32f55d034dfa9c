/*
 * Holds one milestone template's fields as they arrive from requests or stored records, and turns
 * loosely typed setter input (String, Long, JSON) into typed values. Getters fill in defaults
 * where a field is unset: the "Open" project status, the current user, the current time and an
 * index of -1. getAttributeGettersMap names the getter that supplies each output key, and
 * toggleOverViewMap decides whether the associated task templates are part of that set.
 * getTrimmedData and toString build a short JSON view and a readable text view from the same
 * getters.
 */
package com.calvodex.servicedesk.project_template.form;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MilestoneTemplateForm extends SDPBaseForm
{
	//MILESTONE_TEMPLATE ATTRIBUTES
	private Long milestoneTemplateId;
	/**
	 * Accepts a numeric String or a Long, and a String must parse as a long. Null, "", the literal
	 * "null" and other types leave the current value unchanged, so this setter cannot clear the
	 * id.
	 */
	public void setMilestoneTemplateID(Object milestoneTemplateId)
	{
		if((milestoneTemplateId != null) && (milestoneTemplateId instanceof String) && (!"null".equals(milestoneTemplateId)) && (!"".equals(milestoneTemplateId)))
		{
			this.milestoneTemplateId = new Long((String)milestoneTemplateId);
		}
		else if(milestoneTemplateId instanceof Long)
		{
			this.milestoneTemplateId = (Long)milestoneTemplateId;
		}
	}
	public Long getMilestoneTemplateID(){ return milestoneTemplateId;}
	
	private Long projectTemplateId;
	/**
	 * Follows the same input rules as setMilestoneTemplateID: null, "" and "null" keep the
	 * previous value.
	 */
	public void setProjectTemplateID(Object projectTemplateId)
	{
		if((projectTemplateId != null) && (projectTemplateId instanceof String) && (!"null".equals(projectTemplateId)) && (!"".equals(projectTemplateId)))
		{
			this.projectTemplateId = new Long((String)projectTemplateId);
		}
		else if(projectTemplateId instanceof Long)
		{
			this.projectTemplateId = (Long)projectTemplateId;
		}
	}
	public Long getProjectTemplateID(){ return projectTemplateId;}
	
	private String title;
	/**
	 * Stores any non-null object through toString, without trimming; null keeps the previous
	 * title.
	 */
	public void setTitle(Object title)
	{
		if(title != null)
		{
			this.title = title.toString();
		}
	}
	public String getTitle(){ return title;}
	
	private String description;
	/**
	 * Blank text ends up as null because the second check overrides the first: "  " becomes null,
	 * while " a " is kept untrimmed as " a ".
	 */
	public void setDescription(Object description)
	{
		if(description != null)
		{
			this.description = description.toString();
		}
		if(description == null || "".equals(description.toString().trim()))
		{
			this.description = null;
		}
	}
	public String getDescription(){ return description;}
	
	private Long priorityID = null;
	private String comments;
	
	/**
	 * "" and "null" keep the previous priority, while a real null clears it, so callers can only
	 * reset the field by passing null.
	 */
	public void setPriorityID(Object priorityID)
	{
		if(priorityID != null && priorityID instanceof String && !"null".equals(priorityID) && !"".equals(priorityID))
		{
			this.priorityID = new Long((String)priorityID);
		}
		else if(priorityID instanceof Long)
		{
			this.priorityID = (Long)priorityID;
		}
		if(priorityID == null)
		{
			this.priorityID = null;
		}
	}
	public Long getPriorityID(){ return priorityID;}
	/**
	 * Looks up the display name from the stored ID on every call; nothing is cached here.
	 */
	public String getDisp_Priority()throws Exception{ return CommonUtil.getInstance().getDispPriorityName(getPriorityID());}
	
	/**
	 * Text that is blank after trimming keeps the previous comments (" " after "ok" leaves "ok");
	 * only null clears them.
	 */
	public void setComments(Object comments)
	{
		if(comments != null && !"".equals(((String)comments).trim()))
		{
			this.comments=comments.toString();
		}
		if(comments == null)
		{
			this.comments=null;
		}
	}
	public String getComments() 
	{
		return comments;
	}
	
	private Long statusID = null;
	/**
	 * Any String is handed to the Long constructor, so it must hold a number; other non-Long types
	 * are ignored.
	 */
	public void setStatusID(Object statusID) throws Exception
	{
		if(statusID != null && statusID instanceof String)
		{
			this.statusID = new Long((String)statusID);
		}
		else if(statusID instanceof Long)
		{
			this.statusID = (Long)statusID;
		}
	}
	/**
	 * The first read with no status looks up the "Open" status ID and stores it, so later reads
	 * return that same ID.
	 */
	public Long getStatusID() throws Exception
	{
		if (statusID == null)
		{
			statusID = ProjectConfigUtil.getInstance().getProjectStatusID("Open");
		}
		return statusID;
	}
	public String getDisp_Status() throws Exception{ return CommonUtil.getInstance().getDispPorjectStatus(new Long(this.getStatusID()));}
		
	private Long createdBy;
	/**
	 * A Long is copied into a new Long through its text form; an empty String is ignored.
	 */
	public void setCreatedBy(Object createdBy)
	{
		if(createdBy != null && createdBy instanceof String && !createdBy.equals(""))
		{
			this.createdBy=new Long((String)createdBy);
		}
		else if(createdBy instanceof Long)
		{
			this.createdBy=new Long(createdBy.toString());
		}
	}
	/**
	 * Falls back to the current user's ID on each call without storing it, so until a creator is
	 * set the result depends on who is calling.
	 */
	public Long getCreatedBy() throws Exception
	{
		if(createdBy == null)
		{
			return ServiceDeskUtil.getInstance().getUserId();
		}
		return createdBy;
	}
	public String getDisp_CreatedBy() throws Exception{ return CommonUtil.getInstance().getDispUserName(getCreatedBy());}
	
	private Long estimatedhours = null;
	/**
	 * Zero is skipped rather than cleared: setting "5" and then "0" leaves 5. Only null or ""
	 * resets the field to null.
	 */
	public void setEstimatedHours(Object estimatedhours)
	{
		if(estimatedhours != null && estimatedhours instanceof String && !"".equals(estimatedhours) && !"0".equals(estimatedhours))
		{
			this.estimatedhours = new Long((String)estimatedhours);
		}
		else if(estimatedhours != null && estimatedhours instanceof Long  && !"0".equals(estimatedhours.toString()))
		{
			this.estimatedhours = (Long)estimatedhours;
		}
		if(estimatedhours == null || "".equals(estimatedhours))
		{
			this.estimatedhours = null;
		}
		
	}
	public Long getEstimatedHours(){ return estimatedhours;}
	
	private Long milestoneIndex = null;
	/**
	 * Zero and empty input are ignored, and nothing here clears an index once it is set.
	 */
	public void setMilestoneIndex(Object milestoneIndex)
	{
		if(milestoneIndex != null && milestoneIndex instanceof String && !"".equals(milestoneIndex) && !"0".equals(milestoneIndex))
		{
			this.milestoneIndex = new Long((String)milestoneIndex);
		}
		else if(milestoneIndex != null && milestoneIndex instanceof Long && !"0".equals(milestoneIndex.toString()))
		{
			this.milestoneIndex = (Long)milestoneIndex;
		}
	}
	public Long getMilestoneIndex(){
		// An unset index is stored as -1 on the first read, so later setter calls that pass zero
		// still leave -1.
		if(milestoneIndex == null)
		{
			milestoneIndex = new Long(-1l);
		}
		return milestoneIndex;
	}
	
	
	private Long createdtime = null;

	public void setCreatedtime(Object createdtime)
	{
		if(createdtime != null && createdtime instanceof String && !"".equals(createdtime) && !"0".equals(createdtime))
		{
			this.createdtime = new Long((String)createdtime);
		}
		else if(createdtime != null && createdtime instanceof Long  && !"0".equals(createdtime.toString()))
		{
			this.createdtime = (Long)createdtime;
		}
	}
	/**
	 * While unset, returns a fresh timestamp on every call without storing it, so two reads (for
	 * example the getters map and toString) can differ.
	 */
	public Long getCreatedtime() throws Exception
	{
		if(createdtime == null)
		{
			return System.currentTimeMillis();
		}
		return createdtime;
	}
	
	/**
	 * Starts false; getAttributeGettersMap adds task_templates only while this is true.
	 */
	private Boolean overViewMap = false;
	
	/**
	 * Flips the flag, so two calls restore the original state; check getOverViewMap first if a
	 * specific state is needed.
	 */
	public void toggleOverViewMap()
	{
		if(overViewMap){
			overViewMap = false;
		}
		else {
			overViewMap = true;
		}
	}
	public Boolean getOverViewMap()
	{
		return overViewMap;
	}
	
		
	
	private JSONArray associatedTaskTemplates = new JSONArray();
	/**
	 * Replaces the whole array with the given instance; non-JSONArray input is ignored.
	 */
	public void setAssociatedTaskTemplates(Object templates)
	{
		if(templates != null && templates instanceof JSONArray)
		{
			associatedTaskTemplates = (JSONArray)templates; 
		}
	}
	public JSONArray getAssociatedTaskTemplates()
	{
		return associatedTaskTemplates;
	}

	
	
	public String getTrimmedData() throws Exception{
		// org.json drops a key when the value put is null, so an unset id, project template or
		// title is missing from the output rather than null.
		JSONObject trimmedData = new JSONObject();
		
		trimmedData.put("id", getMilestoneTemplateID());
		trimmedData.put("project_template", getProjectTemplateID());
		trimmedData.put("title", getTitle());
		
		return trimmedData.toString();
	}
	/**
	 * Maps each output field name to the name of the getter that supplies it. status, created_by,
	 * created_time and milestone_index go through getters with defaults, so they always resolve to
	 * a value.
	 */
	public Map getAttributeGettersMap() throws Exception
	{
		HashMap attributesMap = new HashMap();
		attributesMap.put("id", "getMilestoneTemplateID");
		attributesMap.put("project_template", "getProjectTemplateID");
		attributesMap.put("title", "getTitle");
		attributesMap.put("description", "getDescription");
		attributesMap.put("comments", "getComments");
		attributesMap.put("status", "getStatusID");
		attributesMap.put("priority", "getPriorityID");
		attributesMap.put("estimated_hours", "getEstimatedHours");
		attributesMap.put("milestone_index", "getMilestoneIndex");
		attributesMap.put("created_by", "getCreatedBy");
		attributesMap.put("created_time", "getCreatedtime");
		if(getOverViewMap()) {
			attributesMap.put("task_templates", "getAssociatedTaskTemplates");
		}
		
		return attributesMap;
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		// An exception from any display lookup stops the appending; the stack trace is printed and
		// the text built so far is returned.
		try 
		{
			str.append("id :"+getMilestoneTemplateID()+"\n");
			str.append("Project template ID : "+getProjectTemplateID() +"\n");
			str.append("Title : "+getTitle()+"\n");
			str.append("Description : "+getDescription()+"\n");
			str.append("Createdby : " + getDisp_CreatedBy() + "\n");
			str.append("Createdtime : " + CommonUtil.getInstance().getDispDateFromLong(getCreatedtime()) + "\n");
			str.append("Status : " + getDisp_Status() + "\n");
			str.append("Priority : " + getDisp_Priority() + "\n");
			str.append("Comments : " + getComments() + "\n");
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return str.toString();
	}
}

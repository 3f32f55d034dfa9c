/*
 * Holds one task's fields as a form bean. Lenient setters turn request strings or already typed
 * values into Longs, Doubles, Integers and Booleans. Plain getters return those values, and
 * getDisp_ getters turn ids into display text through CommonUtil and other helpers. Several values
 * are worked out lazily and cached in fields: the project id, the associated entity's details, the
 * edit and delete permissions, and the schedule differences. Setting a completed status backs up
 * the end time and percentage, forces 100 percent and stamps an end time. getFormAsJson gathers
 * the values into one JSONObject.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TaskDetailsForm extends SDPBaseForm
{
    private Long assocentity = null;
    /**
     * Setters in this class take Object so they accept both request strings and typed values, and
     * an argument of any other type is ignored. Here null and the literal "null" leave the
     * previous value in place. An empty string is not filtered out, so it reaches new Long and
     * throws NumberFormatException, as does any non-numeric text.
     */
    public void setAssocentity( Object assocentity )
    {
        if( assocentity != null && assocentity instanceof String && !"null".equals( assocentity ) )
        {
			this.assocentity = new Long((String)assocentity);
        }
        else if( assocentity instanceof Long )
        {
            this.assocentity = (Long)assocentity;
        }
    }
    public Long getAssocentity() 
    {
        return this.assocentity;
    }
	
	/**
	 * getDisp_ getters either return the raw value or resolve it to display text, and
	 * getFormAsJson reads several of them.
	 */
	public Long getDisp_Assocentity()
	{
		return this.getAssocentity();
	}
    
    private Boolean isAssociationChanged = false;
    public void setIsAssociationChanged( Boolean isAssociationChanged )
    {
        this.isAssociationChanged = isAssociationChanged;
    }
    public Boolean getIsAssociationChanged()
    {
        return this.isAssociationChanged;
    }
    
    private Long projectid = null;
    /**
     * Same parsing as setAssocentity, but an empty string is also skipped, so "", "null" and null
     * all keep the current value.
     */
    public void setProjectid( Object projectid )
    {
        if( projectid != null && projectid instanceof String && !projectid.equals("") && !"null".equals( projectid ) )
        {
			this.projectid = new Long((String)projectid);
        }
        else if( projectid instanceof Long )
        {
            this.projectid = (Long)projectid;
        }
    }
    /**
     * Derives the project id on first need when none was set. For module "project" the associated
     * entity is the project itself; for "milestone" MileStoneUtil looks up the milestone's parent
     * project. Example: module "milestone" and assocentity 42 store the parent of 42. The result
     * is cached in the field, so module and assocentity must be set before the first call; for
     * other modules it stays null and is re-checked on each call.
     */
    public Long getProjectid() throws Exception
    {
        if( this.projectid == null )
        {
			if( "project".equals( getModule() ) )
			{
				this.projectid = this.getAssocentity();
			}
			else if( "milestone".equals( getModule() ) )
			{
				this.projectid = MileStoneUtil.getInstance().getParentProjectID( this.getAssocentity() );
			}
        }
        return this.projectid;
    }
	
	public Long getDisp_Projectid() throws Exception
	{
		return this.getProjectid();
	}
    
	/**
	 * Not cached and set by nothing else: it is the associated entity id for milestone tasks and
	 * null for every other module.
	 */
	public Long getMilestoneid()
    {
        Long entityid = null;
        if( "milestone".equals( getModule() ) )
		{
			entityid = this.getAssocentity();
		}
        return entityid;
    }
	
    private String description;
    /**
     * A non-null argument is stored via toString but then cast to String for the blank check, so a
     * non-String argument throws ClassCastException. A description of only whitespace, such as "
     * ", ends up null rather than empty.
     */
    public void setDescription( Object description )
    {
        if( description != null )
        {
            this.description = description.toString();
        }
		if( ( description == null ) || ("".equals(((String)description).trim())) )
        {
            this.description = null;
        }
    }
    public String getDescription()
    {
        return this.description;
    }
	public String getDisp_Description()
	{
		return this.getDescription();
	}
    
    /**
     * Stays -1 until a caller sets an index.
     */
    private Long taskIndex = new Long(-1); //No I18N
    /**
     * Null is ignored here, unlike in setTaskType; an empty or non-numeric string throws
     * NumberFormatException.
     */
    public void setTaskIndex( Object taskIndex )
    {
        if( (taskIndex != null) && (taskIndex instanceof String) )
        {
            this.taskIndex = new Long( (String)taskIndex );
        }
        else if ( taskIndex instanceof Long )
        {
            this.taskIndex = (Long)taskIndex;
        }
    }
    public Long getTaskIndex()
    {
        return this.taskIndex;
    }
	public Long getDisp_TaskIndex()
	{
		return this.getTaskIndex();
	}
    
    private Long taskType = null; 
    /**
     * Only a null argument clears the type; an argument of another type keeps the old value.
     */
    public void setTaskType( Object taskType )
    {
        if( (taskType != null) && (taskType instanceof String) )
        {
            this.taskType = new Long( (String)taskType );
        }
        else if ( taskType instanceof Long )
        {
            this.taskType = (Long)taskType;
        }
        if( taskType == null )
        {
            this.taskType = null;
        }
    }
    public Long getTaskType()
    {
        return this.taskType;
    }
	public String getDisp_TaskType() throws Exception
	{
		return CommonUtil.getInstance().getDispTasktypeName(this.getTaskType());
	}
    
    /**
     * Starts true, while the association, schedule and estimation flags start false; nothing in
     * this class reads it.
     */
    private Boolean isOwnerChanged = true;
    public void setIsOwnerChanged( Boolean isOwnerChanged )
    {
        this.isOwnerChanged = isOwnerChanged;
    }
    public Boolean getIsOwnerChanged()
    {
        return this.isOwnerChanged;
    }
	
    private Long ownerID = null;
    /**
     * The strings "-1", "0" and "" count as no selection and keep the current owner rather than
     * clearing it, and only null clears. Example: with owner 5, passing "0" leaves 5 and passing
     * null gives null.
     */
    public void setOwnerID( Object ownerID )
    {
        if( ( ownerID != null ) && (ownerID instanceof String ) 
                && !ownerID.equals( "-1" ) && !ownerID.equals( "0" ) && !ownerID.equals( "" ) )
        {
            this.ownerID = new Long( (String)ownerID );
        }
        else if( ( ownerID instanceof Long ) && ( ownerID != null ) )
        {
            this.ownerID = (Long)ownerID;
        }
        if( ownerID == null )
        {
            this.ownerID = null;
        }
    }
    public Long getOwnerID()
    {
        return this.ownerID;  
    }
	public String getDisp_OwnerID() throws Exception
	{
		return CommonUtil.getInstance().getDispUserName(this.getOwnerID());
	}
    private Long groupID = null;
    /**
     * "0" is skipped by the parse and then cleared to null by the second check, while "-1" keeps
     * the old value. Example: with group 7, "0" gives null and "-1" keeps 7. An empty string is
     * not filtered and throws NumberFormatException.
     */
    public void setGroupID( Object groupID )
    {
        if( ( groupID != null ) && (groupID instanceof String ) 
                && !groupID.equals( "-1" ) && !groupID.equals( "0" ) )
        {
            this.groupID = new Long( (String)groupID );
        }
        else if( ( groupID instanceof Long ) && ( groupID != null ) )
        {
            this.groupID = (Long)groupID;
        }
        if( ( groupID == null ) || ("0".equals(groupID) ) ) 
        {
            this.groupID = null;
        }
    }
    public Long getGroupID()
    {
        return this.groupID;
    }
	public String getDisp_GroupID() throws Exception
	{
		return CommonUtil.getInstance().getDispGroupName(this.getGroupID());
	}
    
    private Long priority = null;
    /**
     * Null clears the priority; any string must be numeric or new Long throws.
     */
    public void setPriority( Object priority )
    {
        if( ( priority != null ) && ( priority instanceof String ) )
        {
            this.priority = new Long( (String)priority );
        }
        else if ( priority instanceof Long )
        {
            this.priority = (Long)priority;
        }
        if( priority == null )
        {
            this.priority = null;
        }
    }
    public Long getPriority()
    {
        return this.priority;
    }
	public String getDisp_Priority() throws Exception
	{
		return CommonUtil.getInstance().getDispPriorityName(this.getPriority());
	}
    
    /**
     * Defaults to true like isOwnerChanged; only its getter reads it here.
     */
    private Boolean isStatusChanged = true;
    public void setIsStatusChanged( Boolean isStatusChanged )
    {
        this.isStatusChanged = isStatusChanged;
    }
    public Boolean getIsStatusChanged()
    {
        return this.isStatusChanged;
    }
    
    private Boolean isScheduleStartChanged = false;
    public void setIsScheduleStartChanged( Boolean isScheduleStartChanged )
    {
        this.isScheduleStartChanged = isScheduleStartChanged;
    }
    public Boolean getIsScheduleStartChanged()
    {
        return this.isScheduleStartChanged;
    }
    
    private Boolean isScheduleEndChanged = false;
    public void setIsScheduleEndChanged( Boolean isScheduleEndChanged )
    {
        this.isScheduleEndChanged = isScheduleEndChanged;
    }
    public Boolean getIsScheduleEndChanged()
    {
        return this.isScheduleEndChanged;
    }
    
    private Long statusID = null;
    /**
     * Stores the new id first, then runs the completion side effects only if a status is now held
     * and isCompleted agrees. Null input keeps the old id, so the check can fire again on the old
     * status. isCompleted reads skipCompletionStatus, so that flag must be set before this call.
     */
    public void setStatusID( Object statusID ) throws Exception
    {
        if( ( statusID != null ) && ( statusID instanceof String ) )
        {
            this.statusID = new Long( (String)statusID );
        }
        else if ( statusID instanceof Long )
        {
            this.statusID = (Long)statusID;
        }
        //On completion 
        if( (this.statusID != null) && (this.isCompleted())) 
        {
            // Must run before the two lines below overwrite percentage and end time, so that
            // getPrePerOfCompletion and getPreActualEndTime report the values from before
            // completion.
            this.backUpTaskCompletionProps();
            this.setPerOfCompletion( "100" );
            // An existing end time is kept; only a missing one is stamped with the current
            // milliseconds. Example: a task loaded with end time 1000 keeps 1000 when its
            // completed status is set.
            if( this.getActualEndTime() == null )
            {
                this.setActualEndTime( System.currentTimeMillis() );
            }
        }
    }
    public Long getStatusID() throws Exception
    {
        return this.statusID;
    }
	public String getDisp_StatusID() throws Exception
	{
		// The status is unboxed with longValue, so a null status id throws NullPointerException
		// here.
		return CommonUtil.getInstance().getDispStatusName( new Long( this.getStatusID().longValue() ) );
	}
    
    /**
     * Module name that decides how assocentity is read; getProjectid, getMilestoneid, getScopeid,
     * the links and the status display all branch on it.
     */
    private String module = "general"; //No I18N
    /**
     * Any String is accepted without checking it against the known module names; null and
     * non-String values keep the current module.
     */
    public void setModule( Object module )
    {
        if( ( module != null ) && ( module instanceof String ) )
        {
            this.module = (String)module;
        }
    }
    public String getModule()
    {
        return this.module;
    }
	public String getDisp_Module()
	{
		return this.getModule();
	}
	/**
	 * Maps each of the six known modules to its resource key; any other module name returns null.
	 */
	public String getDisp_ModuleI18N()
	{
		if( "request".equals( getModule() ) )
		{
			return "sdp.project.taskattribute.module.request";
		}
		else if( "problem".equals( getModule() ) )
		{
			return "sdp.project.taskattribute.module.problem";
		}
		else if( "change".equals( getModule() ) )
		{
			return "sdp.project.taskattribute.module.change";
		}
		else if( "general".equals( getModule() ) )
		{
			return "sdp.project.taskattribute.module.general";
		}
		else if( "project".equals( getModule() ) )
		{
			return "sdp.project.taskattribute.module.project";
		}
		else if( "milestone".equals( getModule() ) ) //No I18N
		{
			
			return "sdp.project.taskattribute.module.milestone";
		}
		else
		{
			return null;
		}
	}
    
    private Long actualStartTime = null;
    /**
     * The strings "null" and "" keep the current start time; only a real null clears it.
     */
    public void setActualStartTime( Object actualStartTime )
    {
        if( ( actualStartTime != null ) && ( actualStartTime instanceof String ) && !"null".equals( actualStartTime ) && !"".equals( actualStartTime ) )
        {
            this.actualStartTime = new Long( (String)actualStartTime );
        }
        else if( actualStartTime instanceof Long )
        {
            this.actualStartTime = (Long)actualStartTime;
        }
        if( actualStartTime == null )
        {
            this.actualStartTime = null;
        }
    }
    public Long getActualStartTime()
    {
        return this.actualStartTime;
    }
	public String getDisp_ActualStartTime() throws Exception
	{
		return CommonUtil.getInstance().getDispTimeFromLong( getActualStartTime() );
	}
    
    private String title;
    /**
     * A non-String argument is ignored unless it is null, which clears the title. An empty string
     * is stored as it is, unlike in setDescription.
     */
    public void setTitle( Object title )
    {
        if( ( title != null ) && ( title instanceof String ) )
        {
            this.title = (String)title;
        }
		if( title == null )
		{
			this.title = null;
		}
    }
    public String getTitle()
    {
        return this.title;
    }
	public String getDisp_Title()
	{
		return this.getTitle();
	}
       
    private Long schedStartTime = null;
    /**
     * Same rules as setActualStartTime: "null" and "" keep the value, and null clears it.
     */
    public void setSchedStartTime( Object schedStartTime )
    {
        if( ( schedStartTime != null ) && ( schedStartTime instanceof String ) && !"null".equals( schedStartTime ) && !"".equals( schedStartTime ) )
        {
            this.schedStartTime = new Long( (String)schedStartTime );
        }
        else if( schedStartTime instanceof Long )
        {
            this.schedStartTime = (Long)schedStartTime;
        }
        if( schedStartTime == null )
        {
            this.schedStartTime = null;
        }
    }
    public Long getSchedStartTime()
    {
        return this.schedStartTime;
    }
	public String getDisp_SchedStartTime() throws Exception
	{
		return CommonUtil.getInstance().getDispTimeFromLong(getSchedStartTime());
	}
	
    private Long taskID;
    /**
     * There is no clearing path: null, "null" and "" all keep the current id.
     */
    public void setTaskID( Object taskID )
    {
        if( ( taskID != null ) && ( taskID instanceof String ) && !"null".equals( taskID ) && !"".equals( taskID ) )
        {
            this.taskID = new Long( (String)taskID );
        }
        else if ( taskID instanceof Long )
        {
            this.taskID = (Long)taskID;
        }
    }
    public Long getTaskID()
    {
        return this.taskID;
    }
	public Long getDisp_TaskID()
	{
		return this.getTaskID();
	}
	
    /**
     * Starts at 0.0, and the setter below never stores null.
     */
    private Double additionalCost = new Double( 0.0 );
    /**
     * Null or "" resets the cost to 0.0 instead of null. Only a String or a Double is taken, so an
     * Integer or Float argument keeps the old cost.
     */
    public void setAdditionalCost( Object additionalCost )
    {
        if( ( additionalCost != null ) && ( additionalCost instanceof String ) && !additionalCost.equals( "" ) )
        {
            this.additionalCost = new Double( (String)additionalCost );
        }
        else if( additionalCost instanceof Double )
        {
            this.additionalCost = (Double)additionalCost;
        }
        if( ( additionalCost == null ) || ( "".equals( additionalCost ) ) )
        {
            this.additionalCost = new Double( 0.0 );
        }
    }
    public Double getAdditionalCost()
    {
        return this.additionalCost;
    }
	public Double getDisp_AdditionalCost()
	{
		return this.getAdditionalCost();
	}
    
    private Long schedEndTime = null;
    /**
     * Only "" is filtered, so the string "null" reaches new Long and throws. A Long is copied
     * through toString into a new Long with the same value.
     */
    public void setSchedEndTime( Object schedEndTime )
    {
        if( ( schedEndTime != null ) && ( schedEndTime instanceof String ) && !schedEndTime.equals( "" ) )
        {
            this.schedEndTime = new Long( (String)schedEndTime );
        }
        else if ( schedEndTime instanceof Long )
        {
            this.schedEndTime = new Long( schedEndTime.toString() );
        }
        if( schedEndTime == null )
        {
            this.schedEndTime = null;
        }
    }
    public Long getSchedEndTime()
    {
        return this.schedEndTime;
    }
	public String getDisp_SchedEndTime() throws Exception
	{
		return CommonUtil.getInstance().getDispTimeFromLong(getSchedEndTime());
	}
    
	//If modifying actualEndTime, then dont forget to update preActualEndTime with the old value
	private void backUpTaskCompletionProps()
	{
		this.preActualEndTime = this.getActualEndTime();
		this.prePerOfCompletion = this.getPerOfCompletion();
	}
	/**
	 * Null until a completed status has been set through setStatusID.
	 */
	private Long preActualEndTime = null;
	public Long getPreActualEndTime()
	{
		return preActualEndTime;
	}
    private Long actualEndTime = null;
    /**
     * With null input a completed task gets the current time instead of being cleared, so a
     * completed task keeps an end time. Otherwise null clears it. The outcome depends on the
     * status already held, because isCompleted reads statusID.
     */
    public void setActualEndTime( Object actualEndTime ) throws Exception
    {
        if( ( actualEndTime != null ) && ( actualEndTime instanceof String ) && !actualEndTime.equals( "" ) )
        {
            this.actualEndTime = new Long( (String)actualEndTime );
        }
        else if ( actualEndTime instanceof Long )
        {
            this.actualEndTime = new Long( actualEndTime.toString() );
        }
        if ( actualEndTime == null )
        {
			if( isCompleted() )
			{
				this.actualEndTime = System.currentTimeMillis();
			}
			else
			{
				this.actualEndTime = null;
			}
        }
    }
    public Long getActualEndTime()
    {
        return this.actualEndTime;
    }
	public String getDisp_ActualEndTime() throws Exception
	{
		return CommonUtil.getInstance().getDispTimeFromLong(getActualEndTime());
	}
	
	/**
	 * Starts at 0 and changes only through backUpTaskCompletionProps.
	 */
	private Integer prePerOfCompletion = new Integer(0);
	public Integer getPrePerOfCompletion()
	{
		return prePerOfCompletion;
	}
    private Integer perOfCompletion = new Integer(0);
    /**
     * Works in four steps in order: parse, reset null or "" to 0, force 100 for a completed
     * status, then cap anything above 100. Example: "150" gives 100, "40" under a completed status
     * gives 100, and "" gives 0. Values below 0 are not raised.
     */
    public void setPerOfCompletion( Object perOfCompletion ) throws Exception
    {
        if( ( perOfCompletion != null ) && ( perOfCompletion instanceof String ) && !perOfCompletion.equals( "" ) )
        {
            this.perOfCompletion = new Integer( (String)perOfCompletion );
        }
        else if ( perOfCompletion instanceof Integer )
        {
            this.perOfCompletion = (Integer)perOfCompletion;
        }
        if( ( perOfCompletion == null ) || ( "".equals( perOfCompletion ) ) )
        {
            this.perOfCompletion = new Integer( 0 );
        }
		// Calls TaskUtils directly rather than isCompleted, so skipCompletionStatus is not
		// consulted on this step.
		if( TaskUtils.getInstance().isCompletedTask( statusID ) )
		{
			this.perOfCompletion = new Integer("100");
		}
		// Caps after the completion step, so the stored percentage is never above 100.
		if( (this.perOfCompletion.intValue()) > (new Integer("100").intValue()) )
		{
			this.perOfCompletion = new Integer("100");
		}
		
    }
    public Integer getPerOfCompletion()
    {
        return this.perOfCompletion;
    }
	public Integer getDisp_PerOfCompletion()
	{
		return this.getPerOfCompletion();
	}
    
    private Long siteid = null;
    /**
     * The strings "-1" and "0", "NULL" in any letter case, and null all keep the current site;
     * there is no path that clears it. An empty string throws NumberFormatException.
     */
    public void setSiteid( Object siteid )
    {
        if( ( siteid != null ) && ( siteid instanceof String ) && !siteid.equals( "-1" ) && 
			!(siteid).equals( "0" ) && (!(((String)siteid).equalsIgnoreCase( "NULL" ))) )
        {
            this.siteid = new Long( (String)siteid );
        }
        else if ( ( siteid instanceof Long ) && ( siteid != null ) )
        {
            this.siteid = (Long)siteid;
        }
    }
    public Long getSiteid()
    {
        return this.siteid;
    }
	public String getDisp_Siteid() throws Exception
	{
		return ServiceDeskUtil.getInstance().getSiteName( this.getSiteid() );
	}
    private Long createdBy;  
    public void setCreatedBy( Object createdBy )
    {
        if( ( createdBy != null ) && ( createdBy instanceof String ) && !createdBy.equals( "" ) )
        {
            this.createdBy = new Long( (String)createdBy );
        }
        else if ( createdBy instanceof Long )
        {
            this.createdBy = new Long( createdBy.toString() );
        }
    }
    /**
     * With no creator set, returns the current user's id from ServiceDeskUtil without storing it,
     * so each call queries again.
     */
    public Long getCreatedBy() throws Exception
    {
		if( createdBy == null )
		{
			return ServiceDeskUtil.getInstance().getUserId();
		}
        return this.createdBy;
    }
	public String getDisp_CreatedBy() throws Exception
	{
		return CommonUtil.getInstance().getDispUserName( this.getCreatedBy() );
	}
	
	/**
	 * Project and milestone tasks are scoped by their project id, and every other module by its
	 * site id.
	 */
	public Long getScopeid() throws Exception
	{
		if( "project".equals( getModule() ) || "milestone".equals( getModule() ) ) //No I18N
		{
			return getProjectid();
		}
		else
		{
			return getSiteid();
		}
	}
    
    private Long createdDate;
    public void setCreatedDate( Object createdDate )
    {
        if( ( createdDate != null ) && ( createdDate instanceof String ) && !createdDate.equals( "" ) )
        {
            this.createdDate = new Long( (String)createdDate );
        }
        else if ( createdDate instanceof Long )
        {
            this.createdDate = new Long( createdDate.toString() );
        }
    }
    /**
     * With no date set, returns the current time without storing it. Two calls can therefore
     * differ by milliseconds, for example the JSON created_date and getDisp_CreatedDate.
     */
    public Long getCreatedDate()
    {
		if( this.createdDate == null )
		{
			return System.currentTimeMillis();
		}
        return this.createdDate;
    }
	public String getDisp_CreatedDate() throws Exception
	{
		return CommonUtil.getInstance().getDispTimeFromLong( this.getCreatedDate() );
	}
    
    private String comments;
    public String getComments()
    {
        return comments;
    }
	public String getDisp_Comments()
	{
		return this.getComments();
	}
    /**
     * The argument is cast to String for the blank check, so a non-String argument throws
     * ClassCastException. A blank comment keeps the previous text rather than clearing it, unlike
     * setDescription, and only null clears.
     */
    public void setComments( Object comments )
    {
        if( ( comments != null ) && !("".equals(((String)comments).trim())) )
        {
            this.comments = comments.toString();
        }
		if( comments == null )
        {
            this.comments = null;
        }
    }
	
	/**
	 * Queried from CommonUtil on each call by entity name "Task" and the task id; it does not read
	 * the comments field.
	 */
	public String getRecentComment() throws Exception
	{
		return CommonUtil.getInstance().getRecentComment("Task",getTaskID());
	}
	
	/**
	 * remindBefore starts at 0. status is free text kept apart from statusID. fromModule is stored
	 * as given.
	 */
	private Long remindBefore = new Long(0);
	private String status;
	private String fromModule;
	
	public Long getRemindBefore() {
		return remindBefore;
	}
	public String getDisp_RemindBefore() {
		return remindBefore.toString();
	}

	/**
	 * Accepts a Long or a numeric String; null and other types keep the current value.
	 */
	public void setRemindBefore(Object remindBefore) {
		if(remindBefore != null && remindBefore instanceof Long)
        {
            this.remindBefore = (Long)remindBefore;
        }
        else if (remindBefore != null && remindBefore instanceof String)
		{
			this.remindBefore = new Long ((String)remindBefore);
		}
	}

	/**
	 * Null, empty and non-String values keep the current text.
	 */
	public void setStatus(Object status) 
	{
		if(status != null && status instanceof String && !("".equals(status)))
        {
            this.status = (String)status;
        }		
	}

	public String getStatus() 
	{
		return status;
	}

	public void setFromModule(String fromModule) {
		this.fromModule = fromModule;
	}
	public String getFromModule() {
		return fromModule;
	}

	/**
	 * The list is stored by reference as given, and the same applies to dependents below.
	 */
	private ArrayList dependsOn = null;
	public void setDependsOn( ArrayList dependsOn1 )
	{
		dependsOn = dependsOn1;
	}
	public ArrayList getDependsOn()
	{
		return dependsOn;
	}
	
	private ArrayList dependents = null;
	public void setDependents( ArrayList dependents1 )
	{
		dependents = dependents1;
	}
	public ArrayList getDependents()
	{
		return dependents;
	}
	
	/**
	 * Starts true. A non-empty string goes through Boolean.valueOf, so anything other than "true"
	 * in any case, such as "yes", gives false.
	 */
	private Boolean isParent = true;
	public void setIsParent( Object isParent ) 
	{
		if( ( isParent != null ) && ( isParent instanceof String ) && !isParent.equals( "" ) )
        {
            this.isParent = Boolean.valueOf( (String)isParent );
        }
        else if ( isParent instanceof Boolean )
        {
            this.isParent = (Boolean)isParent;
        }
	}	
	public Boolean getIsParent()
	{
		return isParent;
	}
	
	/**
	 * Cache shared by the associated-entity getters and isParentRequestTrashed. It is loaded once,
	 * and the keys read are "Owner", "Status", "Title", "siteID", "Stage" and "TrashedRequest".
	 */
	HashMap assocEntityDetails = null;
	/**
	 * The lookup takes both assocentity and module, so both must be set before the first access;
	 * later changes to them are not reflected. With no associated entity an empty map is cached,
	 * so the getters return null.
	 */
	private void loadAssocEntityDetails() throws Exception
	{
		assocEntityDetails = this.getAssocentity() != null ? TaskNotifyUtil.getInstance().getAssocEntityDetails( this.getAssocentity(), this.getModule() ) : new HashMap();
	}
	/**
	 * The getter loads the cache on first use, as do the status, title and site getters below, and
	 * casts the stored value.
	 */
	public Long getAssocEntityOwner() throws Exception
	{
		if( assocEntityDetails == null )
		{
			loadAssocEntityDetails();
		}
		return (Long)assocEntityDetails.get("Owner");
	}
	public String getDisp_AssocEntityOwner() throws Exception
	{
		return CommonUtil.getInstance().getDispUserName( this.getAssocEntityOwner() );
	}
	public Long getAssocEntityStatus() throws Exception
	{
		if( assocEntityDetails == null )
		{
			loadAssocEntityDetails();
		}
		return (Long)assocEntityDetails.get("Status");
	}
	/**
	 * Each module has its own status vocabulary. Change tasks show the stage name, " - ", then the
	 * status name. A missing stage or status key appears in the text as "null".
	 */
	public String getDisp_AssocEntityStatus() throws Exception
	{
		if( "change".equals( getModule() ) ) 
		{
			// Besides fetching the status, this call makes sure assocEntityDetails is loaded
			// before the "Stage" key is read directly from it below.
			Long status = getAssocEntityStatus();
			Map changeStatusMap = AccessTheChange.getInstance().getAllStatusDefinition();
			Map changeStageMap = AccessTheChange.getInstance().getAllStageDefinition();
			
			return changeStageMap.get( (Long)assocEntityDetails.get("Stage") ) + " - " + changeStatusMap.get(status);
		}
		else if( "project".equals( getModule() ) || "milestone".equals( getModule() ) )
		{
			// Project and milestone tasks use project status names, and every other module uses
			// the general status names.
			return CommonUtil.getInstance().getDispPorjectStatus( getAssocEntityStatus() );
		}
		else
		{
			return CommonUtil.getInstance().getDispStatusName( getAssocEntityStatus() );
		}
	}
	public String getAssocEntityTitle() throws Exception
	{
		if( assocEntityDetails == null )
		{
			loadAssocEntityDetails();
		}
		return (String)assocEntityDetails.get("Title");
	}
	public Long getAssocEntitySiteID() throws Exception
	{
		if( assocEntityDetails == null )
		{
			loadAssocEntityDetails();
		}
		return (Long)assocEntityDetails.get("siteID");
	}
	
	/**
	 * Gives a one-element list holding the owner when an owner is set. Otherwise it gives every
	 * technician of the group, which is null when there is no group or the group has no
	 * technicians.
	 */
	public List getOwner_GroupTechs() throws Exception //For that task, only owner related to the group should be listed from resource allocation.
    {
        List list = null;
        if(( this.getOwnerID() != null ))
        {
            list = new ArrayList(); //No I18N
            list.add( this.getOwnerID() );
        }
        else
        {
            list = this.getGroupTechnicians();
        }
        return list;
    }
    /**
     * Returns the key set of the group's technician table as a list, in the table's iteration
     * order. It returns null rather than an empty list when no group is set or the table is empty.
     */
    public List getGroupTechnicians() throws Exception
    {
        List groupTechnicians = null;
        if( this.getGroupID() != null )
        {
            Hashtable techHash = HdServiceDeskUtil.getInstance().getQueueTechnicians(this.getGroupID().toString());
            if( techHash != null && !techHash.isEmpty() )
            {
                groupTechnicians = new ArrayList( techHash.keySet() );
            }
        }
        return groupTechnicians;
    }
	/**
	 * With no task id the link ends in "TASKID=null".
	 */
	public String getTaskLink() throws Exception 
	{
		String url = CommonUtil.getInstance().getBaseServerURL();
		return url + "/TaskDetails.cc?TASKID="+this.getTaskID();
	}
	/**
	 * Each known module maps to its own view path with assocentity as the id. The milestone link
	 * also needs the project id, which getProjectid derives. Any other module, including
	 * "general", returns an empty string rather than the base URL.
	 */
	public String getAssocEntityLink() throws Exception 
	{
		String url = CommonUtil.getInstance().getBaseServerURL();
		if("request".equals(module))
		{
			url +=  "/WorkOrder.do?woMode=viewWO&woID="+this.getAssocentity() ;
		}
		else if("problem".equals(module))
		{
			url += "/ProblemDetails.cc?PROBLEMID="+this.getAssocentity();
		}
		else if("change".equals(module))
		{
			url += "/ChangeDetails.do?CHANGEID="+this.getAssocentity();
		}
		else if("project".equals(module)) //No I18N
		{
			url += "/ProjectAction.do?submitaction=ViewProject&projectid="+this.getAssocentity();
		}
		else if ( "milestone".equals(module) ) //No I18N
		{
			url += "/MileStoneAction.do?projectid="+this.getProjectid()+"&submitaction=ViewMileStone&milestoneid="+this.getAssocentity();			
		}
		else
		{
			url = "";
		}
		return url;
	}
	
	public String getProjectTitle() throws Exception
	{
		return ProjectUtil.getInstance().getProjectTitle( this.getProjectid() );
	}
	/**
	 * The project title is cut to at most 50 characters by CommonUtil.trimStrLength; the milestone
	 * title below is cut the same way.
	 */
	public String getTrimmedProjectTitle() throws Exception
	{
		return CommonUtil.getInstance().trimStrLength( this.getProjectTitle(), 50 );
	}
	public String getMileStoneTitle() throws Exception
	{
		return MileStoneUtil.getInstance().getMileStoneTitle( this.getMilestoneid() );
	}
	public String getTrimmedMileStoneTitle() throws Exception
	{
		return CommonUtil.getInstance().trimStrLength( this.getMileStoneTitle(), 50 );
	}
	
	/**
	 * Only stored and returned; no logic in this class reads it.
	 */
	Long prevOwner = null;
	public Long getPreviousOwner() throws Exception 
	{
		return prevOwner;
	}
	public void setPreviousOwner( Long ownerid ) throws Exception 
	{
		this.prevOwner = ownerid;
	}
	
	HashMap diffDaysMap = null;
	/**
	 * Computed from the scheduled end and actual end times together with the request.
	 */
	private void loadDiffDays( HttpServletRequest req ) throws Exception
	{
		this.diffDaysMap = TaskUtils.getInstance().getTaskDiffDays( getSchedEndTime(), getActualEndTime(), req );
	}
	
	/**
	 * The request is used only on the first call, after which the cached map is reused even if the
	 * end times change. When the map has no "scheduleDiff" entry, a two-element array of nulls is
	 * returned so callers can index 0 and 1.
	 */
	public String[] getScheduleEndDiffDays( HttpServletRequest req ) throws Exception
	{
		if( diffDaysMap == null )
		{
			loadDiffDays( req );	
		}
		String[] diff = (String[])diffDaysMap.get("scheduleDiff");
		if( diff == null )
		{
			diff = new String[2];
		}			
		
		return diff;
	}
	
	/**
	 * Both color lookups go through ProjectUtil's color codes, with "status" or "priority" naming
	 * the kind of value.
	 */
	public String getStatusColor() throws Exception
	{
		return ProjectUtil.getInstance().getProjectColorCodes( "status", this.getStatusID() );
	}
	
	public String getPriorityColor() throws Exception
	{
		return ProjectUtil.getInstance().getProjectColorCodes( "priority", this.getPriority() );
	}
	
	/**
	 * When applyScope is false, true is returned before any other check, even for a trashed parent
	 * request. Otherwise a trashed parent gives false. Only then is permission asked of
	 * TaskScopeUtils once and cached, so later changes to owner or group do not alter the cached
	 * answer.
	 */
	public Boolean isTaskEditable() throws Exception
	{
		if(!getApplyScope())
		{
			return true;
		}
		if( this.isParentRequestTrashed() )
		{
			return false;	
		}
		if( taskEditable == null )
		{
			this.taskEditable = TaskScopeUtils.getInstance().isAllowedToEditTask( getModule(), getAssocentity(), getAssocEntityOwner(), getGroupID(), getOwnerID(), getProjectid() );
		}
		return this.taskEditable;
	}
	Boolean taskEditable = null;

	/**
	 * Unlike isTaskEditable it does not consult applyScope. The trashed-parent check runs on every
	 * call, while the TaskScopeUtils answer is cached.
	 */
	public Boolean isTaskDeletable() throws Exception
	{
		if( this.isParentRequestTrashed() )
		{
			return false;	
		}
		if( taskDeletable == null )
		{
			this.taskDeletable = TaskScopeUtils.getInstance().isAllowedToDeleteTask( getModule(), getAssocentity(), getAssocEntityOwner(), getGroupID(), getOwnerID(), getProjectid() );
		}
		return this.taskDeletable;
	}
	Boolean taskDeletable = null;
	
	/**
	 * Starts true; setting it false makes isTaskEditable return true without checks.
	 */
	private Boolean applyScope = true;
	public Boolean getApplyScope(){
		return applyScope;
	}
	public void setApplyScope(Boolean applyScope){
		this.applyScope = applyScope;
	}
	
	private Boolean siteVisit=false;
	/**
	 * Null or "false" in any case gives false; any other value, including "", "0" or "no", gives
	 * true.
	 */
	public void setSiteVisit(Object siteVisit){
		if(siteVisit == null || "false".equalsIgnoreCase(siteVisit.toString()))
			this.siteVisit=false;
		else
			this.siteVisit=true;
	}
	public Boolean getSiteVisit(){
		return this.siteVisit;
	}
	public Boolean getDisp_SiteVisit() {
		return this.siteVisit;
	}

	private Boolean isOverDue = false;
	public Boolean getIsOverDue() {
		return isOverDue;
	}
	
	public String getDisp_IsOverDue() {
		return this.getIsOverDue().toString();
	}

	/**
	 * Same rule as setSiteVisit: only null or "false" in any case gives false.
	 */
	public void setIsOverDue(Object isOverDue) {
		if(isOverDue == null || "false".equalsIgnoreCase(isOverDue.toString()))
			this.isOverDue = false;
		else
			this.isOverDue = true;
	}
	
	private Boolean isEscalated = false;
	public Boolean getIsEscalated() {
		return isEscalated;
	}
	/**
	 * Same rule as setSiteVisit: only null or "false" in any case gives false.
	 */
	public void setIsEscalated(Object isEscalated) {
		if(isEscalated == null || "false".equalsIgnoreCase(isEscalated.toString()))
			this.isEscalated = false;
		else
			this.isEscalated = true;
	}


	/**
	 * Days, hours and minutes each start at 0, and null or "" resets them to 0 rather than null.
	 */
	private Long estimatedEffortDays = new Long(0);
    public void setEstimatedEffortDays( Object estimatedEffortDays )
    {
        if( ( estimatedEffortDays != null ) && ( estimatedEffortDays instanceof String ) && !"".equals( estimatedEffortDays ) )
        {
            this.estimatedEffortDays = new Long( (String)estimatedEffortDays );
        }
        else if( ( estimatedEffortDays != null ) &&  ( estimatedEffortDays instanceof Long ) )
        {
            this.estimatedEffortDays = (Long)estimatedEffortDays;
        }
        if( ( estimatedEffortDays == null ) || ( "".equals( estimatedEffortDays ) ) ) 
        {
            this.estimatedEffortDays = new Long(0);
        }
    }
    public Long getEstimatedEffortDays()
    {
        return this.estimatedEffortDays;
    }
	/**
	 * All three effort parts are passed each time, and the last argument picks the unit.
	 * getDisp_EstimatedEffort passes null for that argument.
	 */
	public String getDisp_EstimatedEffortDays() throws Exception
	{
		return TaskUtils.getInstance().getEstimatedEffortDisplayString( this.getEstimatedEffortDays(), this.getEstimatedEffortHours(), this.getEstimatedEffortMinutes(), "days" );
	}
    
    private Long estimatedEffortHours = new Long(0);
    public void setEstimatedEffortHours( Object estimatedEffortHours )
    {
        if( ( estimatedEffortHours != null ) && ( estimatedEffortHours instanceof String ) && !"".equals( estimatedEffortHours ) )
        {
            this.estimatedEffortHours = new Long( (String)estimatedEffortHours );
        }
        else if( ( estimatedEffortHours != null ) && ( estimatedEffortHours instanceof Long ) )
        {
            this.estimatedEffortHours = (Long)estimatedEffortHours;
        }
        if( ( estimatedEffortHours == null ) || ( "".equals( estimatedEffortHours ) ) ) 
        {
            this.estimatedEffortHours = new Long(0);
        }
    }
    public Long getEstimatedEffortHours()
    {
        return this.estimatedEffortHours;
    }
	public String getDisp_EstimatedEffortHours() throws Exception
	{
		return TaskUtils.getInstance().getEstimatedEffortDisplayString( this.getEstimatedEffortDays(), this.getEstimatedEffortHours(), this.getEstimatedEffortMinutes(), "hours" );
	}

	
    private Long estimatedEffortMinutes= new Long(0);
    public void setEstimatedEffortMinutes( Object estimatedEffortMinutes )
    {
        if( ( estimatedEffortMinutes != null ) && ( estimatedEffortMinutes instanceof String ) && !"".equals( estimatedEffortMinutes ) )
        {
            this.estimatedEffortMinutes = new Long( (String)estimatedEffortMinutes );
        }
        else if( ( estimatedEffortMinutes != null ) && ( estimatedEffortMinutes instanceof Long ) )
        {
            this.estimatedEffortMinutes = (Long)estimatedEffortMinutes;
        }
        if( ( estimatedEffortMinutes == null ) || ( "".equals( estimatedEffortMinutes ) ) ) 
        {
            this.estimatedEffortMinutes = new Long(0);
        }
    }
    public Long getEstimatedEffortMinutes()
    {
        return this.estimatedEffortMinutes;
    }
	public String getDisp_EstimatedEffortMinutes() throws Exception
	{
		return TaskUtils.getInstance().getEstimatedEffortDisplayString( this.getEstimatedEffortDays(), this.getEstimatedEffortHours(), this.getEstimatedEffortMinutes(), "minutes" );
	}
	
	/**
	 * Unlike the three parts, null clears this total to null and "" throws NumberFormatException.
	 * Its display getter reads the three parts, not this field.
	 */
	private Long estimatedEffort = new Long(0);
	public void setEstimatedEffort( Object estimatedEffort )
    {
        if( ( estimatedEffort != null ) && ( estimatedEffort instanceof String ) )
        {
            this.estimatedEffort = new Long( (String)estimatedEffort );
        }
        else if ( estimatedEffort instanceof Long )
        {
            this.estimatedEffort = (Long)estimatedEffort;
        }
        if( estimatedEffort == null )
        {
            this.estimatedEffort = null;
        }
    }
    public Long getEstimatedEffort()
    {
        return this.estimatedEffort;
    }
	public String getDisp_EstimatedEffort() throws Exception
	{
		return TaskUtils.getInstance().getEstimatedEffortDisplayString( this.getEstimatedEffortDays(), this.getEstimatedEffortHours(), this.getEstimatedEffortMinutes(), null );
	}
	
	private Boolean isEstimationChanged = false;
    public void setIsEstimationChanged( Boolean isEstimationChanged )
    {
        this.isEstimationChanged = isEstimationChanged;
    }
    public Boolean getIsEstimationChanged()
    {
        return this.isEstimationChanged;
    }
	
	private Boolean markedToDelete = false;
    public void setMarkedToDelete( Boolean markedToDelete )
    {
        this.markedToDelete = markedToDelete;
    }
    public Boolean getMarkedToDelete()
    {
        return this.markedToDelete;
    }
	
	private Long markedTechnicianID = null;
    /**
     * Same rules as setOwnerID: "-1", "0" and "" keep the current value, and only null clears.
     */
    public void setMarkedTechnicianID( Object markedTechnicianID )
    {
        if( ( markedTechnicianID != null ) && (markedTechnicianID instanceof String ) 
                && !markedTechnicianID.equals( "-1" ) && !markedTechnicianID.equals( "0" ) && !markedTechnicianID.equals( "" ) )
        {
            this.markedTechnicianID = new Long( (String)markedTechnicianID );
        }
        else if( ( markedTechnicianID instanceof Long ) && ( markedTechnicianID != null ) )
        {
            this.markedTechnicianID = (Long)markedTechnicianID;
        }
        if( markedTechnicianID == null )
        {
            this.markedTechnicianID = null;
        }
    }
    public Long getMarkedTechnicianID()
    {
        return this.markedTechnicianID;
    }
	public String getDisp_MarkedTechnicianID() throws Exception
	{
		return CommonUtil.getInstance().getDispUserName( this.getMarkedTechnicianID() );
	}
	
	private Long markedGroupID = null;
    /**
     * Same rules as setGroupID: "0" clears, "-1" keeps the current value, and "" throws.
     */
    public void setMarkedGroupID( Object markedGroupID )
    {
        if( ( markedGroupID != null ) && ( markedGroupID instanceof String ) && !markedGroupID.equals( "-1" ) && !markedGroupID.equals( "0" ) )
        {
            this.markedGroupID = new Long( (String)markedGroupID );
        }
        else if ( ( markedGroupID instanceof Long ) && ( markedGroupID != null ) )
        {
            this.markedGroupID = (Long)markedGroupID;
        }
        if( ( markedGroupID == null ) || ( "0".equals( markedGroupID ) ) )
        {
            this.markedGroupID = null;
        }
    }
    public Long getMarkedGroupID()
    {
        return this.markedGroupID;
    }
	public String getDisp_MarkedGroupID() throws Exception
	{
		return CommonUtil.getInstance().getDispGroupName( this.getMarkedGroupID() );
	}
	/**
	 * True when a marked group, a marked technician or both are set.
	 */
	public Boolean getIsGroupTechMarked()
	{
		if( this.getMarkedGroupID() == null && this.getMarkedTechnicianID() == null )
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	/**
	 * Shown when something is already marked or when the task has neither group nor owner.
	 * Example: owner 5 with no marks gives false, and no owner, no group and no marks gives true.
	 */
	public Boolean getShowMarkAssignOption()
	{
		if( this.getIsGroupTechMarked() )
		{
			return true;
		}
		else if( this.getGroupID() == null && this.getOwnerID() == null )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * A task counts as triggered only when it has a scheduled start and at least one of owner and
	 * group.
	 */
	public Boolean isTaskTriggered()
	{
		if( this.getSchedStartTime() != null && ( this.getOwnerID() != null || this.getGroupID() != null ) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Only request tasks are checked; they return the Boolean cached under "TrashedRequest", or
	 * null when that key is absent. Every other module returns false.
	 */
	public Boolean isParentRequestTrashed() throws Exception
	{
		if( "request".equals( getModule() ) )
		{
			if( assocEntityDetails == null )
			{
				loadAssocEntityDetails();
			}
			return (Boolean)assocEntityDetails.get("TrashedRequest");
		}
		return false;
	}
	
	/**
	 * Both arrays are public static and shared by all instances. Arrays.asList returns a
	 * fixed-size view backed by the same array.
	 */
	public static String[] dateAttributes = new String[] { };
	public List<String> getDateAttributes() throws Exception
    {
        return Arrays.asList(dateAttributes);
    }
	
	/**
	 * Names of the millisecond-time properties, matching their getter names without the get
	 * prefix.
	 */
	public static String[] dateTimeAttributes = new String[] { "ActualStartTime", "SchedStartTime", "SchedEndTime", "ActualEndTime", "CreatedDate"  }; 
	public List<String> getDateTimeAttributes() throws Exception
    {
        return Arrays.asList(dateTimeAttributes);
    }
	
	/**
	 * With skipCompletionStatus set, any status that HdServiceDeskUtil does not report as pending
	 * counts as completed. Otherwise TaskUtils decides from the status id.
	 */
	public Boolean isCompleted() throws Exception
	{
		if(getSkipCompletionStatus()) {
			return !HdServiceDeskUtil.getInstance().getIsPending(getStatusID());
		}
		return TaskUtils.getInstance().isCompletedTask( this.getStatusID() );
	}
	
	/**
	 * Must be set before setStatusID or setActualEndTime, because both call isCompleted.
	 */
	private boolean skipCompletionStatus = false;

	public void setSkipCompletionStatus(boolean skipCompletionStatus) {  
		this.skipCompletionStatus = skipCompletionStatus;
	}
	
	public boolean getSkipCompletionStatus() {
		return this.skipCompletionStatus;
	
	}
	/**
	 * Attachment rights reuse the edit and delete checks, including their cached answers.
	 */
	public Boolean isAllowedToAddAttachment() throws Exception
	{
		return isTaskEditable();
	}
	public Boolean isAllowedToDeleteAttachment() throws Exception
	{
		return isTaskDeletable();
	}
	/**
	 * Queried from WorkLogUtil on each call with the current task id.
	 */
	public Boolean getHasWorkLog() throws Exception { 
		return WorkLogUtil.getInstance().hasWorkLogForTask( this.getTaskID() ); 
	}

	/**
	 * The whole form is handed to TaskClosingRulesUtil, which reads whatever fields it needs.
	 */
	public Boolean canCompleteTask() throws Exception
	{
		return TaskClosingRulesUtil.getInstance().canCompleteTask( this );
	}
	/**
	 * Missing ids and times become "-", and missing type, status, priority, owner, group and marks
	 * become "". created_date and created_by use their fallbacks of the current time and current
	 * user. The call may query the milestone's parent project, the effort display strings and the
	 * recent comment. Example: a task with no scheduled end yields "scheduled_endtime":"-".
	 */
	public JSONObject getFormAsJson() throws Exception {
		JSONObject jsonForm = new JSONObject();
	    jsonForm.put("task_id", getDisp_TaskID()!=null?getDisp_TaskID():"-");
	    jsonForm.put("actual_starttime", getActualStartTime()!=null?getActualStartTime():"-");
	    jsonForm.put("scheduled_starttime", getSchedStartTime()!=null?getSchedStartTime():"-");
	    jsonForm.put("scheduled_endtime", getSchedEndTime()!=null?getSchedEndTime():"-");
	    jsonForm.put("actual_endtime", getActualEndTime()!=null?getActualEndTime():"-");
	    jsonForm.put("created_date", getCreatedDate());
	    jsonForm.put("additional_cost", getDisp_AdditionalCost()!=null?getDisp_AdditionalCost():"-");
	    jsonForm.put("percentage_completion", getDisp_PerOfCompletion()!=null?getDisp_PerOfCompletion():"-");
	    jsonForm.put("created_by", getCreatedBy());
	    jsonForm.put("estimated_effort_days", getDisp_EstimatedEffortDays());
	    jsonForm.put("estimated_effort_hours", getDisp_EstimatedEffortHours());
	    jsonForm.put("estimated_effort_minutes", getDisp_EstimatedEffortMinutes());
	    jsonForm.put("task_type", getTaskType()!=null?getTaskType():"");
	    jsonForm.put("marked_owner", getMarkedTechnicianID()!=null?getMarkedTechnicianID():"");
	    jsonForm.put("marked_group", getMarkedGroupID()!=null?getMarkedGroupID():"");
	    jsonForm.put("associated_entity_id", getDisp_Assocentity()!=null?getDisp_Assocentity():"-");
	    jsonForm.put("projectid", getDisp_Projectid()!=null?getDisp_Projectid():"-");
	    jsonForm.put("milestoneid", getMilestoneid()!=null?getMilestoneid():"-");
	    jsonForm.put("entity", getDisp_Module()!=null?getDisp_Module():"-");
		// No placeholder is used here. org.json's put removes the key when the value is null, so a
		// task without comments has no "comment" entry.
		jsonForm.put("comment", getRecentComment());
	    jsonForm.put("title", getDisp_Title()!=null?getDisp_Title():"-");
	    jsonForm.put("description", getDisp_Description()!=null?getDisp_Description():"-");
	    jsonForm.put("status", getStatusID()!=null?getStatusID():"");
	    jsonForm.put("priority", getPriority()!=null?getPriority():"");
	    jsonForm.put("owner", getOwnerID()!=null?getOwnerID():"");
	    jsonForm.put("group", getGroupID()!=null?getGroupID():"");
	    return jsonForm;
	}

	/**
	 * Set from outside and read only through the getDisp_ getter; the same holds for dependencyId
	 * below.
	 */
	private String dependencyTitle;

	public void setDependencyTitle(String dependencyTitle) {
		this.dependencyTitle = dependencyTitle;
	} 
	public String getDisp_DependencyTitle() {
		return this.dependencyTitle;
	} 

	private Long dependencyId;
	public void setDependencyId(Long dependencyId) {
		this.dependencyId = dependencyId;
	} 
	public Long getDisp_DependencyId() {
		return this.dependencyId;
	} 
}

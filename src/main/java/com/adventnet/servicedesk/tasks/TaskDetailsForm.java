/*
 * Holds the editable fields of one task as a form bean. Lenient setters accept Strings or typed
 * values and convert them, and the getDisp_ getters turn stored ids into display text through
 * shared utility singletons. The association fields are coupled: each module-specific id setter
 * also sets assocentity and switches module, while setAssocentity routes back to the setter for
 * the current module. Status drives completion: a completing status saves the old end time and
 * percentage, then forces the percentage to 100 and stamps an end time. Entity details, schedule
 * differences, edit and delete permissions and the derived project id are computed on first use
 * and cached, so later setter calls do not refresh them.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.comment.util.CommentUtil;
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

/**
 * Setters take Object so the same bean can be filled from request text or from typed values. Each
 * getDisp_ getter returns the display form of the field with the same suffix.
 */
public class TaskDetailsForm extends SDPBaseForm
{
    /**
     * Id of the entity the task belongs to, read together with module. The request, problem,
     * change, milestone and Long-based project setters keep it equal to their own id.
     */
    private Long assocentity = null;
    public void setAssocentity(Object assocentity)
    {
        // Any text other than "null" is parsed with new Long, so non-numeric text throws
        // NumberFormatException. Inputs of other types leave the field as it was.
        if(assocentity != null && assocentity instanceof String && (!"null".equals(assocentity))) 
        {
            this.assocentity= new Long((String)assocentity);
        }
        else if(assocentity instanceof Long)
        {
            this.assocentity= (Long)assocentity;
        }

        // Routing uses the module that is already set, so setModule must run before this setter.
        // For example, module "problem" with input "42" gives assocentity 42, and setProblemid
        // then stores problemid 42. With module "general", no specific id is set.
        if(this.assocentity != null)
        {
            if("request".equals(this.getModule()))
            {
                setRequestid(this.assocentity);
            }
            if("problem".equals(this.getModule()))
            {
                this.setProblemid(this.assocentity);
            }
            if("change".equals(this.getModule()))
            {
                this.setChangeid(this.assocentity);
            }
            if("project".equals(this.getModule()))
            {
                this.setProjectid(this.assocentity);
            }
            if("milestone".equals(this.getModule()))
            {
                this.setMilestoneid(this.assocentity);
            }
        }
    }

    public Long getAssocentity() {
        return assocentity;
    }

    public Long getDisp_Assocentity()
    {
        return getAssocentity();
    }

    private Long projectid = null;
    public void setProjectid(Object projectid)
    {
        this.setProjectid(projectid, false);
    }
    
    
    /**
     * With skipAssociationChange false, a Long id also becomes assocentity. A String id is stored
     * only in projectid.
     */
    public void setProjectid(Object projectid, boolean skipAssociationChange)
    {
        if(projectid != null && projectid instanceof String && !projectid.equals("") && !"null".equals(projectid) ) 
        {
            this.projectid= new Long((String)projectid);
        }
        else if(projectid instanceof Long)
        {
            this.projectid= (Long)projectid;
            if(!skipAssociationChange)
            {
                this.assocentity = (Long)projectid;   
            }
        }
        
        // Skipping returns before the module switch below, so the association and the module stay
        // as they were.
        if(skipAssociationChange)
        {
            return;
        }
        // Only a task still in the general module moves to project. For example, module "general"
        // with input "7" gives projectid 7, assocentity 7 and module "project". A request or
        // milestone task keeps its module.
        if("general".equals(this.getModule()) && this.projectid != null)
        {
            this.assocentity = this.projectid;
            this.setModule("project");
        }
    }
    /**
     * When no project id was set, it is derived here and cached in the field. Project tasks use
     * the associated entity, and milestone tasks use the milestone's parent project from
     * MileStoneUtil. Tasks in other modules return null until a project id is set explicitly.
     */
    public Long getProjectid() throws Exception {
        if(projectid == null)
        {
            if("project".equals(this.getModule()))
            {
                projectid = this.getAssocentity();
            }
            else if("milestone".equals(this.getModule()))
            {
                projectid = MileStoneUtil.getInstance().getParentProjectID(this.getAssocentity());
            }
        }
        return projectid;
    }

    public Long getDisp_Projectid() throws Exception
    {
        return getProjectid();
    }

    private Long milestoneid = null;
    public void setMilestoneid(Object milestoneid)
    {
        // Zero is ignored whether it is given as "0" or as Long 0, whose toString is "0". An
        // accepted id also becomes assocentity and switches the module to milestone.
        if(milestoneid != null && milestoneid instanceof String && !"".equals(milestoneid) && (!"0".equals(milestoneid))) 
        {
            this.milestoneid= this.assocentity= new Long((String)milestoneid);
            this.setModule("milestone");
        }
        else if(milestoneid != null && (milestoneid instanceof Long) &&  (!"0".equals(milestoneid.toString())))
        {
            this.milestoneid= this.assocentity= (Long)milestoneid;
            this.setModule("milestone");
        }
        
        // Null clears only milestoneid. The assocentity and the module keep their previous values.
        if(milestoneid == null)
        {
            this.milestoneid = null;
        }
    }

    public Long getMilestoneid() {
        return milestoneid;
    }

    public Long getDisp_Milestoneid()
    {
        return milestoneid;
    }
    
    private Long requestid = null;
    public void setRequestid(Object requestid)
    {
        // Uses the same acceptance rules as setMilestoneid, but null leaves requestid unchanged.
        // setProblemid and setChangeid below follow this pattern with their own module names.
        if(requestid != null && requestid instanceof String && !("".equals(requestid)) && (!"0".equals(requestid))) 
        {
            this.requestid= this.assocentity= new Long((String)requestid);
            this.setModule("request");
        }
        else if(requestid != null && (requestid instanceof Long) &&  (!"0".equals(requestid.toString())))
        {
            this.requestid= this.assocentity= (Long)requestid;
            this.setModule("request");
        }
    }

    public Long getRequestid() {
        return requestid;
    }

    public Long getDisp_Requestid()
    {
        return requestid;
    }
    private Long problemid = null;
    public void setProblemid(Object problemid)
    {
        // Each of these setters overwrites assocentity. After setRequestid(5) then
        // setProblemid(9), the task points at problem 9 with module "problem", while requestid
        // still holds 5.
        if(problemid != null && problemid instanceof String && !("".equals(problemid)) && (!"0".equals(problemid))) 
        {
            this.problemid= this.assocentity= new Long((String)problemid);
            this.setModule("problem");
        }
        else if(problemid != null && (problemid instanceof Long) &&  (!"0".equals(problemid.toString())))
        {
            this.problemid= this.assocentity= (Long)problemid;
            this.setModule("problem");
        }
    }

    public Long getProblemid() {
        return problemid;
    }

    public Long getDisp_Problemid()
    {
        return problemid;
    }

    private Long changeid = null;
    public void setChangeid(Object changeid)
    {
        // An accepted change id replaces the association and sets module "change".
        // getDisp_AssocEntityStatus relies on that module to build its stage-and-status text.
        if(changeid != null && changeid instanceof String && !("".equals(changeid)) && (!"0".equals(changeid))) 
        {
            this.changeid= this.assocentity= new Long((String)changeid);
            this.setModule("change");
        }
        else if(changeid != null && (changeid instanceof Long) &&  (!"0".equals(changeid.toString())))
        {
            this.changeid= this.assocentity= (Long)changeid;
            this.setModule("change");
        }
    }

    public Long getChangeid() {
        return changeid;
    }

    public Long getDisp_Changeid()
    {
        return changeid;
    }

    private Boolean isAssociationChanged = false;
    public void setIsAssociationChanged(Boolean isAssociationChanged)
    {
        this.isAssociationChanged = isAssociationChanged;
    }

    public Boolean getIsAssociationChanged() {
        return isAssociationChanged;
    }

    private String description ;
    public void setDescription(Object description)
    {
        // Text is stored untrimmed, but null or whitespace-only input becomes null. So "  " clears
        // the description, while " a " is kept with its spaces.
        if(description != null)
        {
            this.description= description.toString();
        }
        if(description == null || "".equals(description.toString().trim()))
        {
            this.description=null;
        } 
    }

    public String getDescription() {
        return description;
    }

    public String getDisp_Description()
    {
        return getDescription();
    }

    /**
     * Defaults to -1 until a value is set. Null and inputs of other types leave the current index.
     */
    private Long taskIndex=-1L;
    public void setTaskIndex(Object taskIndex)
    {
        if(taskIndex != null && taskIndex instanceof String) 
        {
            this.taskIndex= new Long((String)taskIndex);
        }
        else if(taskIndex instanceof Long)
        {
            this.taskIndex= (Long)taskIndex;
        }
    }

    public Long getTaskIndex() {
        return taskIndex;
    }

    public Long getDisp_TaskIndex()
    {
        return getTaskIndex();
    }

    private Long taskType = null;
    /**
     * Null clears the type. Inputs that are neither String nor Long keep the previous type.
     */
    public void setTaskType(Object taskType)
    {
        if(taskType != null && taskType instanceof String) 
        {
            this.taskType= new Long((String)taskType);
        }
        else if(taskType instanceof Long)
        {
            this.taskType= (Long)taskType;
        }

        if(taskType == null)
        {
            this.taskType= null;
        } 
    }

    public Long getTaskType() {
        return taskType;
    }

    public String getDisp_TaskType() throws Exception
    {
        return CommonUtil.getInstance().getDispTasktypeName(this.getTaskType());
    }

    private Boolean isOwnerChanged = true;
    public void setIsOwnerChanged(Boolean isOwnerChanged)
    {
        this.isOwnerChanged = isOwnerChanged;
    }

    public Boolean getIsOwnerChanged() {
        return isOwnerChanged;
    }

    private Long ownerID= null;
    public void setOwnerID(Object ownerID)
    {
        // The strings "-1", "0" and "" mean no selection and leave the current owner in place;
        // only null clears it. A Long is taken as given, so Long -1 would be stored.
        if(ownerID != null && ownerID instanceof String  && !(ownerID.equals("-1")) && !(ownerID.equals("0")) && !(ownerID.equals("")) ) 
        {
            this.ownerID= new Long((String)ownerID);
        }
        else if(ownerID instanceof Long && ownerID != null)
        {
            this.ownerID= (Long)ownerID;
        }

        if(ownerID == null)
        {
            this.ownerID= null;
        } 
    }

    public Long getOwnerID() {
        return ownerID;
    }

    public String getDisp_OwnerID()throws Exception
    {
        return CommonUtil.getInstance().getDispUserName(this.getOwnerID()); 
    }

    private Long groupID= null;
    public void setGroupID(Object groupID)
    {
        if(groupID != null && groupID instanceof String && !(groupID.equals("-1")) && !(groupID.equals("0")) && !(groupID.equals("")) ) 
        {
            this.groupID= new Long((String)groupID);
        }
        else if(groupID instanceof Long && groupID != null)
        {
            this.groupID= (Long)groupID;
        }

        // The String "0" skips the parse and then clears the group to null, while "-1" and ""
        // leave the previous group. For example, with group 3, setGroupID("0") gives null and
        // setGroupID("-1") keeps 3.
        if(groupID == null || ("0".equals(groupID)))
        {
            this.groupID= null;
        } 
    }

    public Long getGroupID() {
        return groupID;
    }

    public String getDisp_GroupID() throws Exception
    {
        return CommonUtil.getInstance().getDispGroupName(this.getGroupID());
    }
    /**
     * Null clears the priority. Text is parsed with new Long, so non-numeric text throws
     * NumberFormatException.
     */
    private Long priority= null; 
    public void setPriority(Object priority)
    {
        if(priority != null && priority instanceof String) 
        {
            this.priority= new Long((String)priority);
        }
        else if(priority instanceof Long)
        {
            this.priority= (Long)priority;
        }

        if(priority == null)
        {
            this.priority= null;
        } 
    }

    public Long getPriority() {
        return priority;
    }

    public String getDisp_Priority() throws Exception
    {
        return CommonUtil.getInstance().getDispPriorityName(this.getPriority());
    }
    
    
    private Boolean isStatusChanged = true;
    public void setIsStatusChanged(Boolean isStatusChanged)
    {
        this.isStatusChanged = isStatusChanged;
    }
    public Boolean getIsStatusChanged() {
        return isStatusChanged;
    }

    private Boolean isScheduleStartChanged = false;

    public void setIsScheduleStartChanged(Boolean scheduleStartChanged) {
        isScheduleStartChanged = scheduleStartChanged;
    }

    public Boolean getIsScheduleStartChanged() {
        return isScheduleStartChanged;
    }

    private Boolean isScheduleEndChanged = false;

    public void setIsScheduleEndChanged(Boolean scheduleEndChanged) {
        isScheduleEndChanged = scheduleEndChanged;
    }

    public Boolean getIsScheduleEndChanged() {
        return isScheduleEndChanged;
    }
    private Long statusID= null;
    public void setStatusID(Object statusID) throws Exception
    {
        // Null and inputs of other types leave the current status, so this setter cannot clear a
        // status once set.
        if(statusID != null && statusID instanceof String) 
        {
            this.statusID= new Long((String)statusID);
        }
        else if(statusID instanceof Long)
        {
            this.statusID= (Long)statusID;
        }
        // When the new status counts as completed, the previous end time and percentage are saved
        // first, which keeps them readable through getPreActualEndTime and getPrePerOfCompletion.
        // The percentage is then forced to 100, and the current time becomes the end time only if
        // none exists.
        if(this.statusID != null && this.isCompleted())
        {
            backUpTaskCompletionProps();
            this.setPerOfCompletion("100");
            if(this.getActualEndTime() == null)
            {
                this.setActualEndTime(System.currentTimeMillis())   ;
            }
        }
    }

    public Long getStatusID() throws Exception
    {
        return statusID;
    }

    public String getDisp_StatusID() throws Exception
    {
        // Requires a status: the call to longValue throws NullPointerException when statusID is
        // null.
        return CommonUtil.getInstance().getDispStatusName(new Long(this.getStatusID().longValue())); 
    }

    /**
     * Starts as "general". The setters in this class assign request, problem, change, project and
     * milestone as the other values.
     */
    private String module = "general";
    public void setModule(Object module)
    {
        // Only String values replace the module; null and other types are ignored.
        if(module != null && module instanceof String) 
        {
            this.module = (String)module;
        }
    }

    public String getModule()
    {
        return module;
    }

    public String getDisp_Module()
    {
        return getModule();
    }

    /**
     * Maps the module to a resource key for its localized label. A module outside the six known
     * values returns null.
     */
    public String getDisp_ModuleI18N()
    {
        if("request".equals(this.getModule())) {
            return "sdp.project.taskattribute.module.request";
        }
        else if("problem".equals(this.getModule())) {
            return "sdp.project.taskattribute.module.problem";
        }
        else if("change".equals(this.getModule())) {
            return "sdp.project.taskattribute.module.change";
        }
        if("general".equals(this.getModule())) {
            return "sdp.project.taskattribute.module.general";
        }
        else if("project".equals(this.getModule())) {
            return "sdp.project.taskattribute.module.project";
        }
        else if("milestone".equals(this.getModule())) {
            return "sdp.project.taskattribute.module.milestone";
        }
        return null;
    }
    private Long actualStartTime=null;
    public void setActualStartTime(Object actualStartTime)
    {
        // The text "null" and "" are skipped, which leaves the old time. Only a real null clears
        // it.
        if(actualStartTime != null && actualStartTime instanceof String && !"null".equals(actualStartTime) && !"".equals(actualStartTime)) 
        {
            this.actualStartTime= new Long((String)actualStartTime);
        }
        else if(actualStartTime instanceof Long)
        {
            this.actualStartTime= (Long)actualStartTime;
        }

        if(actualStartTime == null)
        {
            this.actualStartTime= null;
        } 
    }

    public Long getActualStartTime() {
        return actualStartTime;
    }

    public String getDisp_ActualStartTime() throws Exception
    {
        return CommonUtil.getInstance().getDispTimeFromLong(this.getActualStartTime());
    }

    private String title ; 
    public void setTitle(Object title)
    {
        // Values that are neither null nor a String are ignored. An empty string is kept as given,
        // unlike description, which turns blank text into null.
        if(title != null && title instanceof String )
        {
            this.title=(String)title;
        }
        if(title == null)
        {
            this.title=null;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getDisp_Title()
    {
        return getTitle();
    }

    private Long schedStartTime=null;
    public void setSchedStartTime(Object schedStartTime)
    {
        if(schedStartTime != null && schedStartTime instanceof String && !"null".equals(schedStartTime) && !"".equals(schedStartTime)) 
        {
            this.schedStartTime= new Long((String)schedStartTime);
        }
        else if(schedStartTime instanceof Long)
        {
            this.schedStartTime= (Long)schedStartTime;
        }

        if(schedStartTime == null)
        {
            this.schedStartTime= null;
        } 
    }

    public Long getSchedStartTime() {
        return schedStartTime;
    }

    public String getDisp_SchedStartTime() throws Exception
    {
        return CommonUtil.getInstance().getDispTimeFromLong(this.getSchedStartTime());
    }

    private Long taskID;
    public void setTaskID(Object taskID)
    {
        // Null, "null" and "" leave the id unchanged. The id drives the task link, the
        // recent-comment lookups and the work-log check.
        if(taskID != null && taskID instanceof String&& !"null".equals(taskID) && !"".equals(taskID)) 
        {
            this.taskID= new Long((String)taskID);
        }
        else if(taskID instanceof Long)
        {
            this.taskID= (Long)taskID;
        }
    }

    public Long getTaskID() {
        return taskID;
    }
    public Long getDisp_TaskID()
    {
        return getTaskID();
    }

    private Double additionalCost = 0.0;
    public void setAdditionalCost(Object additionalCost)
    {
        if(additionalCost != null && additionalCost instanceof String && !(additionalCost.equals(""))) 
        {
            this.additionalCost= new Double((String)additionalCost);
        }
        else if(additionalCost instanceof Double)
        {
            this.additionalCost= (Double)additionalCost;
        }

        // Null or "" resets the cost to 0.0, so this setter never leaves it null. Values of other
        // numeric types, such as Integer, are ignored.
        if ((additionalCost==null) || ("").equals(additionalCost) )
        {
            this.additionalCost = 0.0;
        } 

    }

    public Double getAdditionalCost() {
        return additionalCost;
    }

    public Double getDisp_AdditionalCost()
    {
        return getAdditionalCost();
    }
    private Long schedEndTime=null;
    public void setSchedEndTime(Object schedEndTime)
    {
        if(schedEndTime != null && schedEndTime instanceof String && !(schedEndTime.equals(""))) 
        {
            this.schedEndTime= new Long((String)schedEndTime);
        }
        else if(schedEndTime instanceof Long)
        {
            // A Long input is rebuilt from its string form, which gives an equal value.
            this.schedEndTime= new Long(schedEndTime.toString());
        }

        if(schedEndTime == null)
        {
            this.schedEndTime= null;
        } 

    }


    public Long getSchedEndTime() {
        return schedEndTime;
    }
    public String getDisp_SchedEndTime() throws Exception
    {
        return CommonUtil.getInstance().getDispTimeFromLong(this.getSchedEndTime());
    }

    /**
     * Must run before completion overwrites the end time and percentage. Its only caller is
     * setStatusID, so the saved values show the state just before the most recent completing
     * status was applied.
     */
    private void backUpTaskCompletionProps()
    {
        this.preActualEndTime = this.getActualEndTime();
        this.prePerOfCompletion = this.getPerOfCompletion();
    }
    
    /**
     * Stays null until a completing status has been set at least once.
     */
    private Long preActualEndTime = null;
    public Long getPreActualEndTime()
    {
        return preActualEndTime;
    }
    private Long actualEndTime=null;
    public void setActualEndTime(Object actualEndTime) throws Exception
    {
        if(actualEndTime != null && actualEndTime instanceof String && !(actualEndTime.equals(""))) 
        {
            this.actualEndTime= new Long((String)actualEndTime);
        }
        else if(actualEndTime instanceof Long)
        {
            this.actualEndTime= new Long(actualEndTime.toString());
        }

        // A null end time on a completed task is replaced by System.currentTimeMillis, so a
        // completed task always keeps an end time. On other tasks, null clears the end time.
        // Completion is judged from the status already held, so setStatusID has to run first when
        // both are filled.
        if(actualEndTime == null)
        {
            if(this.isCompleted())
            {
                this.actualEndTime= System.currentTimeMillis();
            }
            else
            {
                this.actualEndTime= null;
            }
        } 

    }

    public Long getActualEndTime() {
        return actualEndTime;
    }

    public String getDisp_ActualEndTime() throws Exception
    {
        return CommonUtil.getInstance().getDispTimeFromLong(this.getActualEndTime());
    }
    
    /**
     * Starts at 0 and changes only when backUpTaskCompletionProps runs.
     */
    private Integer prePerOfCompletion = 0;
    public Integer getPrePerOfCompletion()
    {
        return this.prePerOfCompletion;
    }


    private Integer perOfCompletion = 0;
    public void setPerOfCompletion(Object perOfCompletion) throws Exception
    {
        if(perOfCompletion != null && perOfCompletion instanceof String && !(perOfCompletion.equals(""))) 
        {
            this.perOfCompletion= new Integer((String)perOfCompletion);
        }
        else if(perOfCompletion instanceof Integer)
        {
            this.perOfCompletion= (Integer)perOfCompletion;
        }

        if((perOfCompletion==null) || ("").equals(perOfCompletion) )
        {
            this.perOfCompletion= 0;
        }
        // Completion is checked against statusID directly through TaskUtils rather than through
        // isCompleted, so skipCompletionStatus has no effect here.
        if(TaskUtils.getInstance().isCompletedTask(statusID))
        {
            this.perOfCompletion = new Integer("100");   
        }
        // Values above 100 are capped. For example, "150" becomes 100, while "40" stays 40 unless
        // the status is completed.
        if(this.perOfCompletion.intValue() > new Integer("100").intValue() )
        {
            this.perOfCompletion = new Integer("100");
        }

    }

    public Integer getPerOfCompletion() {
        return perOfCompletion;
    }
    public Integer getDisp_PerOfCompletion()
    {   
        return getPerOfCompletion();
    }

    private Long siteid=null;;
    public void setSiteid(Object siteid)
    {
        // The strings "-1" and "0", and "null" in any letter case, leave the site unchanged. Null
        // does the same, so no input clears the site.
        if(siteid != null && siteid instanceof String &&  (!siteid.equals("-1")) && (!siteid.equals("0")) && (!((String)siteid).equalsIgnoreCase("NULL")))
        {
            this.siteid= new Long((String)siteid);
        }
        else if(siteid instanceof Long && siteid != null)
        {
            this.siteid= (Long)siteid;
        }

    }

    public Long getSiteid() {
        return siteid;
    }

    public String getDisp_Siteid() throws Exception {
        return ServiceDeskUtil.getInstance().getSiteName(getSiteid());
    }
    
    
    private Long createdBy ;
    public void setCreatedBy(Object createdBy)
    {
        if(createdBy != null && createdBy instanceof String  && !(createdBy.equals(""))) 
        {
            this.createdBy= new Long((String)createdBy);
        }
        else if(createdBy instanceof Long)
        {
            this.createdBy= new Long(createdBy.toString());
        }
    }

    /**
     * When no creator is stored, falls back to ServiceDeskUtil's getUserId without saving it. The
     * reported creator therefore follows that call until a value is set.
     */
    public Long getCreatedBy() throws Exception 
    {
        if(this.createdBy == null)
        {
            return ServiceDeskUtil.getInstance().getUserId();
        }
        return createdBy;
    }

    public String getDisp_CreatedBy() throws Exception
    {
        return CommonUtil.getInstance().getDispUserName(this.getCreatedBy()); 

    }

    /**
     * Project and milestone tasks are scoped by their project, which getProjectid may derive. All
     * other modules are scoped by site id.
     */
    public Long getScopeid() throws Exception {
        if("project".equals(this.getModule()) || "milestone".equals(this.getModule()))
        {
            return this.getProjectid();
        }

        return this.getSiteid();
    }

    private Long createdDate;
    public void setCreatedDate(Object createdDate)
    {
        if(createdDate != null && createdDate instanceof String  && !(createdDate.equals(""))) 
        {
            this.createdDate= new Long((String)createdDate);
        }
        else if(createdDate instanceof Long)
        {
            this.createdDate= new Long(createdDate.toString());
        }
    }

    /**
     * An unset date falls back to the current time on each call without being stored, so two calls
     * can return different values.
     */
    public Long getCreatedDate() {
        if(this.createdDate == null)
        {
            return System.currentTimeMillis();
        }
        return createdDate;
    }

    public String getDisp_CreatedDate() throws Exception 
    {
        return CommonUtil.getInstance().getDispTimeFromLong(this.getCreatedDate());
    }

    private String comments ; 
    public String getComments()
    {
        return comments;
    }

    public String getDisp_Comments()
    {
        return getComments();
    }

    public void setComments(Object comments)
    {
        // The argument is cast to String before trimming, so a non-String argument throws
        // ClassCastException. Whitespace-only text keeps the previous comment instead of clearing
        // it; only null clears.
        if(comments!= null && !"".equals(((String)comments).trim()) )
        {
            this.comments=comments.toString();
        } 
        if(comments== null )
        {
            this.comments=null;
        }   
    }
    /**
     * Fetched from CommentUtil on every call using the "Task" entity name and the task id; the
     * result is not cached.
     */
    public String getRecentComment() throws Exception
    {
        return CommentUtil.getInstance().getRecentComment("Task", getTaskID());
    }
    private Long remindBefore=0L;
    public Long getRemindBefore()
    {
        return remindBefore;
    }
    public String getDisp_RemindBefore()
    {
        return remindBefore.toString();
    }
    public void setRemindBefore(Object remindBefore)
    {
        // Null keeps the current value, which starts at 0. Strings are parsed with new Long.
        if(remindBefore!= null && remindBefore instanceof  Long)
        {
            this.remindBefore=(Long)remindBefore;
        } 
        else if(remindBefore!= null && remindBefore instanceof  String)
        {
            this.remindBefore=new Long((String)remindBefore);
        } 

    }
    private String status;
    public void setStatus(Object status) {
        // Only non-empty strings replace the text. This field is separate from statusID and does
        // not trigger completion handling.
        if(status!= null && status instanceof String && !"".equals(status))
        {
            this.status = (String)status;
        }
    }
    public String getStatus() {
        return status;
    }
    private String fromModule;

    public void setFromModule(String fromModule) {
        this.fromModule = fromModule;
    }

    public String getFromModule() {
        return fromModule;
    }
    
  /**
   * The list is stored by reference, so changes the caller makes afterwards are visible through
   * getDependsOn. The same holds for dependents below.
   */
  private ArrayList dependsOn = null;
  public void setDependsOn( ArrayList dependsOn1){
      dependsOn = dependsOn1;
  }
  public ArrayList getDependsOn() {
      return dependsOn;
  }
  private ArrayList dependents = null;
  public void setDependents( ArrayList dependents1){
      dependents = dependents1;
  }
  public ArrayList getDependents() {
      return dependents;
  }
  
  private Boolean isParent = true;
  public void setIsParent(Object isParent)
  {
      // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" set false.
      // Null or "" keep the current value, which starts as true.
      if(isParent!= null && isParent instanceof  String  && !isParent.equals("")) 
      {
          this.isParent= Boolean.valueOf((String)isParent);
      }
      else if(isParent instanceof  Boolean )
      {
          this.isParent= (Boolean)isParent;
      }
  }
  public Boolean getIsParent()
    {
               return isParent;
     }
  /**
   * Cache filled on first use by the associated-entity getters below. With no assocentity it is an
   * empty map, so those getters return null. It is not reset when the association changes, so the
   * association should be set before any of them is called.
   */
  HashMap assocEntityDetails = null;
  private void loadAssocEntityDetails() throws Exception
  {
      assocEntityDetails = (this.getAssocentity() != null) ? TaskNotifyUtil.getInstance().getAssocEntityDetails(this.getAssocentity(), this.getModule()) : new HashMap();
  }
  public Long getAssocEntityOwner() throws Exception
  {
      if(assocEntityDetails == null)
      {
          loadAssocEntityDetails();
      }
      return (Long)assocEntityDetails.get("Owner");
  }
  public String getDisp_AssocEntityOwner() throws Exception
  {
      return CommonUtil.getInstance().getDispUserName(this.getAssocEntityOwner());
  }
  
  public Long getAssocEntityStatus() throws Exception
  {
      if(assocEntityDetails == null)
      {
          loadAssocEntityDetails();
      }
      return (Long)assocEntityDetails.get("Status");
  }
  public String getDisp_AssocEntityStatus() throws Exception
  {
      // Change tasks show the stage name and the status name joined by " - ". The stage id is read
      // from the details map that getAssocEntityStatus has just loaded.
      if("change".equals(this.getModule()))
      {
          Long status = this.getAssocEntityStatus();
          Map changeStatusMap=AccessTheChange.getInstance().getAllStatusDefinition();
          Map changeStageMap=AccessTheChange.getInstance().getAllStageDefinition();
          return changeStageMap.get((Long)assocEntityDetails.get("Stage")) + " - "+changeStatusMap.get(status);
      }
      else if("project".equals(this.getModule()) || "milestone".equals(this.getModule()))
      {
          return CommonUtil.getInstance().getDispPorjectStatus(this.getAssocEntityStatus());
      }
      return CommonUtil.getInstance().getDispStatusName(this.getAssocEntityStatus());
  }
  public String getAssocEntityTitle() throws Exception 
  {
      if(assocEntityDetails == null)
      {
          loadAssocEntityDetails();
      }
      return (String)assocEntityDetails.get("Title");
  }
  public Long getAssocEntitySiteID() throws Exception 
  {
      if(assocEntityDetails == null)
      {
          loadAssocEntityDetails();
      }
      return (Long)assocEntityDetails.get("siteID");
  }
  /**
   * An owner takes precedence and yields a one-element list. Otherwise the group's technicians are
   * returned, which is null when neither an owner nor a group yields any.
   */
  public List getOwner_GroupTechs() throws Exception
  {
      List list = null;
      if(this.getOwnerID() != null)
      {
          list = new ArrayList();
          list.add(this.getOwnerID());
      }
      else
      {
          list = this.getGroupTechnicians();
      }
      return list;
  }
  public List getGroupTechnicians() throws Exception
  {
      List groupTechnicians = null;
      if (this.getGroupID() != null)
      {
          // The group id is passed as text, and the technicians are the keys of the returned
          // table. Null is returned for no group or an empty table, never an empty list.
          Hashtable techHash = HdServiceDeskUtil.getInstance().getQueueTechnicians(this.getGroupID().toString());
          if(techHash != null && !techHash.isEmpty())
          {
              groupTechnicians = new ArrayList(techHash.keySet());
          }
      }
      return groupTechnicians;
  }
  public String getTaskLink() throws Exception
  {
      // Builds an absolute link by appending the task details page and taskID to the base server
      // URL.
      String url = CommonUtil.getInstance().getBaseServerURL();
      url = url + "/TaskDetails.cc?TASKID="+this.getTaskID();
      return url;
  }
  public String getAssocEntityLink() throws Exception
  {
      String url = CommonUtil.getInstance().getBaseServerURL();
      // Each module has its own page and parameter name, and milestone links also need the project
      // id, derived through getProjectid. The general module gets an empty string rather than the
      // base URL.
      if("request".equals(this.module))
      {   
          url = url + "/WorkOrder.do?woMode=viewWO&woID="+this.getAssocentity();
      }
      else if("problem".equals(this.module))  
      {
          url = url + "/ProblemDetails.cc?PROBLEMID="+this.getAssocentity();
      }
      else if("change".equals(this.module))  
      {
          url = url + "/ChangeDetails.do?CHANGEID="+this.getAssocentity();
      }
      else if("project".equals(this.module))  
      {
          url = url + "/ProjectAction.do?submitaction=ViewProject&projectid="+this.getAssocentity();
      }
      else if("milestone".equals(this.module))  
      {
          url = url + "/MileStoneAction.do?projectid="+this.getProjectid()+"&submitaction=ViewMileStone&milestoneid="+this.getAssocentity();
      }
      else
      {
          url = "";
      }
      return url;
  }
  
    public String getProjectTitle() throws Exception {
        return ProjectUtil.getInstance().getProjectTitle(this.getProjectid());        
    }
    
    public String getTrimmedProjectTitle() throws Exception {
        // Cuts the project title to at most 50 characters with CommonUtil; the milestone variant
        // below does the same.
        return CommonUtil.getInstance().trimStrLength(this.getProjectTitle(), 50);
    }
    
    public String getMileStoneTitle() throws Exception
    {
        return MileStoneUtil.getInstance().getMileStoneTitle(this.getMilestoneid());
    }
    
    public String getTrimmedMileStoneTitle() throws Exception {
        return CommonUtil.getInstance().trimStrLength(this.getMileStoneTitle(), 50);
    }
    
     /**
      * Previous owner id, held as given by callers. No method in this class assigns it.
      */
     Long prevOwner  = null;
     public Long getPreviousOwner() throws Exception
     {
         return prevOwner;
     }
     public void setPreviousOwner(Long ownerid) throws Exception
     {
         prevOwner = ownerid;
     }
     
     HashMap diffDaysMap = null;
     private void loadDiffDays(HttpServletRequest req) throws Exception
     {
         diffDaysMap = TaskUtils.getInstance().getTaskDiffDays(this.getSchedEndTime(), this.getActualEndTime(), req);
     }
     /**
      * The request is used only on the first call. Later calls reuse the cached map, even when the
      * schedule or end times have changed since.
      */
     public String[] getScheduleEndDiffDays(HttpServletRequest req) throws Exception
     {
         if(diffDaysMap == null)
         {
             loadDiffDays(req);
         }
         String[] diff = (String[])diffDaysMap.get("scheduleDiff");
         // A missing scheduleDiff entry yields a two-slot array of nulls, so callers can read
         // indexes 0 and 1 without a null check.
         if(diff == null)
         {
             diff = new String[2];
         }
         return diff;
     }
     public String getStatusColor() throws Exception{
         
         // Color codes come from the project color table, looked up by the kind ("status" or
         // "priority") and the current id.
         return ProjectUtil.getInstance().getProjectColorCodes("status",this.getStatusID());
     }
    public String getPriorityColor() throws Exception{
        return ProjectUtil.getInstance().getProjectColorCodes("priority",this.getPriority());
   }
    Boolean taskEditable = null;
     public Boolean isTaskEditable() throws Exception
     {
        // All scope checks are skipped when applyScope is false, even for a trashed parent
        // request.
        if(!this.getApplyScope())
        {
            return true;
        }
         // A trashed parent request blocks editing. Otherwise the permission is computed once from
         // module, association, associated owner, group, owner and project, and then cached.
         if(isParentRequestTrashed())
         {
             return false;
         }
         if(taskEditable == null)
         {
             taskEditable = TaskScopeUtils.getInstance().isAllowedToEditTask(this.getModule(), this.getAssocentity(), this.getAssocEntityOwner(), this.getGroupID(), this.getOwnerID(), this.getProjectid());
         }
         return taskEditable;
     }
     Boolean taskDeletable = null;
     public Boolean isTaskDeletable() throws Exception
     {
         // Unlike isTaskEditable, this ignores applyScope, so the scope check always runs after
         // the trash test.
         if(isParentRequestTrashed())
         {
             return false;
         }
         if(taskDeletable == null)
         {
             taskDeletable = TaskScopeUtils.getInstance().isAllowedToDeleteTask(this.getModule(), this.getAssocentity(), this.getAssocEntityOwner(), this.getGroupID(), this.getOwnerID(), this.getProjectid());
         }
         return taskDeletable;
     }
     private Boolean applyScope = true;
     
     public Boolean getApplyScope()
     {
         return applyScope;
     }
     
     public void setApplyScope(Boolean applyScope)
    {
        this.applyScope = applyScope;
    }
     private Boolean siteVisit=false;
     public void setSiteVisit(Object siteVisit)
     {
         
         // Any non-null value whose text is not "false" in any letter case counts as true, so "no"
         // or "0" mark a site visit. Null means false.
         if (siteVisit != null && !"false".equalsIgnoreCase(siteVisit.toString())) {
           this.siteVisit = true;
         }
         else {
           this.siteVisit = false;
         }
     }
    public Boolean getSiteVisit()
    {
       return siteVisit;
    }
    public String getDisp_SiteVisit()
    {
      String siteVisit = "no";
      if(this.siteVisit)
      {
          siteVisit = "yes";
      }
      return siteVisit;
    } 
    
    private Boolean isOverDue = false;
    public Boolean getIsOverDue()
    {
        return isOverDue;
    }
    public String getDisp_IsOverDue()
    {
        return this.getIsOverDue().toString();
    }
    public void setIsOverDue(Object isOverDue)
    {
       // Same rule as setSiteVisit, so "off" marks the task overdue. getDisp_IsOverDue renders the
       // result as "true" or "false".
       if (isOverDue != null && !"false".equalsIgnoreCase(isOverDue.toString())) {
        this.isOverDue = true;
       }
       else {
        this.isOverDue = false;
       }
    }
    private Boolean isEscalated = false;
    public Boolean getIsEscalated()
    {
        return isEscalated;
    }
    public void setIsEscalated(Object isEscalated)
    {
       // Same rule as setSiteVisit: only null or the text "false" in any letter case leave the
       // flag false.
       if (isEscalated != null && !"false".equalsIgnoreCase(isEscalated.toString())) {
        this.isEscalated = true;
       }
       else {
        this.isEscalated = false;
       }
    }
    private Long estimatedEffortDays=0L;
    public void setEstimatedEffortDays(Object estime) {
        if(estime != null && estime instanceof String && !"".equals(estime)) 
        {
            this.estimatedEffortDays= new Long((String)estime);
        }
        else if(estime != null && estime instanceof  Long)
        {
            this.estimatedEffortDays= (Long)estime;
        }
        
        // Null or "" resets the value to 0, so the part is never null. The hours and minutes
        // setters below follow the same rule.
        if(estime == null || "".equals(estime))
        {
            this.estimatedEffortDays = 0L;
        }
    }
    public Long getEstimatedEffortDays() {
        return estimatedEffortDays;
    }
    public String getDisp_EstimatedEffortDays() throws Exception {
        // All three parts go to TaskUtils together with a unit name. The hours and minutes display
        // getters differ only in that unit, and getDisp_EstimatedEffort passes null as the unit.
        return TaskUtils.getInstance().getEstimatedEffortDisplayString(this.getEstimatedEffortDays(), this.getEstimatedEffortHours(), this.getEstimatedEffortMinutes(), "days");
    }
    private Long estimatedEffortHours=0L;
    public void setEstimatedEffortHours(Object estime) {
        if(estime != null && estime instanceof String && !"".equals(estime)) 
        {
            this.estimatedEffortHours= new Long((String)estime);
        }
        else if(estime != null && estime instanceof  Long)
        {
            this.estimatedEffortHours= (Long)estime;
        }
        
        if(estime == null || "".equals(estime))
        {
            this.estimatedEffortHours = 0L;
        }
    }
    public Long getEstimatedEffortHours() {
        return estimatedEffortHours;
    }
    public String getDisp_EstimatedEffortHours() throws Exception{
        return TaskUtils.getInstance().getEstimatedEffortDisplayString(this.getEstimatedEffortDays(), this.getEstimatedEffortHours(), this.getEstimatedEffortMinutes(), "hours");
    }
    private Long estimatedEffortMinutes=0L;
    public void setEstimatedEffortMinutes(Object estime) {       
        if(estime != null && estime instanceof String && !"".equals(estime)) 
        {
            this.estimatedEffortMinutes= new Long((String)estime);
        }
        else if(estime != null && estime instanceof  Long)
        {
            this.estimatedEffortMinutes= (Long)estime;
        }
        
        if(estime == null || "".equals(estime))
        {
            this.estimatedEffortMinutes = 0L;
        }
    }
    public Long getEstimatedEffortMinutes() {
        return estimatedEffortMinutes;
    }
    public String getDisp_EstimatedEffortMinutes() throws Exception{
        return TaskUtils.getInstance().getEstimatedEffortDisplayString(this.getEstimatedEffortDays(), this.getEstimatedEffortHours(), this.getEstimatedEffortMinutes(), "minutes");
    }
    private Long estimatedEffort=0L;
    public void setEstimatedEffort(Object estTime) {
        if(estTime != null && estTime instanceof String) 
        {
            this.estimatedEffort= new Long((String)estTime);
        }
        else if(estTime instanceof  Long)
        {
            this.estimatedEffort= (Long)estTime;
        }
        // Unlike the day, hour and minute parts, null clears this total to null rather than 0. Its
        // display getter ignores the total and uses the three parts.
        if(estTime == null)
        {
            this.estimatedEffort= null;
        } 
    }
    public Long getEstimatedEffort() {
        return estimatedEffort;
    }
    public String getDisp_EstimatedEffort() throws Exception{
        return TaskUtils.getInstance().getEstimatedEffortDisplayString(this.getEstimatedEffortDays(), this.getEstimatedEffortHours(), this.getEstimatedEffortMinutes(), null);
    }
  
    private Boolean isEstimationChanged = false;
    public void setIsEstimationChanged(Boolean isEstimationChanged)
    {
        this.isEstimationChanged = isEstimationChanged;
    }

    public Boolean getIsEstimationChanged() {
        return isEstimationChanged;
    }
    
    private Boolean markedToDelete = false;
    
    public void setMarkedToDelete(Boolean deletedToDelete) {
        this.markedToDelete = deletedToDelete;
    }

    public Boolean getMarkedToDelete() {
        return markedToDelete;
    }
    
    private Long markedTechnicianID= null;
    public void setMarkedTechnicianID(Object markedTechnicianID)
    {
        // Uses the same input rules as setOwnerID: "-1", "0" and "" keep the current value, and
        // only null clears it.
        if(markedTechnicianID != null && markedTechnicianID instanceof String  && !(markedTechnicianID.equals("-1")) && !(markedTechnicianID.equals("0")) && !(markedTechnicianID.equals("")) ) 
        {
            this.markedTechnicianID= new Long((String)markedTechnicianID);
        }
        else if(markedTechnicianID instanceof Long && markedTechnicianID != null)
        {
            this.markedTechnicianID= (Long)markedTechnicianID;
        }
        
        if(markedTechnicianID == null)
        {
            this.markedTechnicianID= null;
        } 
    }

    public Long getMarkedTechnicianID() {
        return markedTechnicianID;
    }

    public String getDisp_MarkedTechnicianID()throws Exception
    {
        return CommonUtil.getInstance().getDispUserName(this.getMarkedTechnicianID()); 
    }
    
    private Long markedGroupID= null;
    public void setMarkedGroupID(Object markedGroupID)
    {
        if(markedGroupID != null && markedGroupID instanceof String && !(markedGroupID.equals("-1")) && !(markedGroupID.equals("0")) ) 
        {
            this.markedGroupID= new Long((String)markedGroupID);
        }
        else if(markedGroupID instanceof Long && markedGroupID != null)
        {
            this.markedGroupID= (Long)markedGroupID;
        }
        
        // As in setGroupID, the String "0" ends up clearing the marked group, while "-1" leaves it
        // unchanged.
        if(markedGroupID == null || ("0".equals(markedGroupID)))
        {
            this.markedGroupID= null;
        } 
    }

    public Long getMarkedGroupID() {
        return markedGroupID;
    }

    public String getDisp_MarkedGroupID() throws Exception
    {
        return CommonUtil.getInstance().getDispGroupName(this.getMarkedGroupID());
    }
    public Boolean getIsGroupTechMarked()
    {
        // A mark exists when either a marked technician or a marked group is set.
        if(this.getMarkedGroupID() == null && this.getMarkedTechnicianID() == null)
        {
            return false;
        }
        return true;
    }
    
    public Boolean getShowMarkAssignOption()
    {
        // The option is shown when a mark already exists or when the task has neither a group nor
        // an owner. For example, owner 12 with no marks gives false.
        if(this.getIsGroupTechMarked())
        {
            return true;
        }
        
        if(this.getGroupID() == null && this.getOwnerID() == null)
        {
            return true;
        }
        
        return false;
    }
    
    public Boolean isTaskTriggered()
    {
        // Needs a scheduled start plus an owner or a group. A start with group 4 gives true; a
        // start with neither gives false.
        if(this.getSchedStartTime() != null && (this.getOwnerID() != null || this.getGroupID() != null))
        {
            return true;
        }
        
        return false;
    }
    
    public Boolean isParentRequestTrashed() throws Exception
    {
        // Only request tasks can have a trashed parent. The flag is read from the cached details
        // map.
        if("request".equals(this.getModule()))
        {
            if(assocEntityDetails == null)
            {
                  loadAssocEntityDetails();
            }
            return (Boolean)assocEntityDetails.get("TrashedRequest");
        }
        
        return false;
    }
    /**
     * Public static array shared by all instances. Arrays.asList returns a view of it, so changes
     * to the array show in getDateAttributes.
     */
    public static String[] dateAttributes = new String[0];
    
    public List<String> getDateAttributes() throws Exception
    {
        return Arrays.asList(dateAttributes);
    }
    
    /**
     * Names match the getter and setter suffixes of the five time fields in this class, for
     * example SchedStartTime.
     */
    public static String[] dateTimeAttributes = {"ActualStartTime", "SchedStartTime", "SchedEndTime", "ActualEndTime", "CreatedDate"};
    
    public List<String> getDateTimeAttributes() throws Exception
    {
        return Arrays.asList(dateTimeAttributes);
    }
    
    public Boolean isCompleted() throws Exception
    {
        // With skipCompletionStatus set, any status that HdServiceDeskUtil does not report as
        // pending counts as completed. Otherwise TaskUtils decides. setStatusID and
        // setActualEndTime both depend on this, so the flag should be set before them.
        if(this.getSkipCompletionStatus())
        {
            return !(HdServiceDeskUtil.getInstance().getIsPending(this.getStatusID()));
        }
        return TaskUtils.getInstance().isCompletedTask(this.getStatusID());
    }
    private boolean skipCompletionStatus = false;
    public void setSkipCompletionStatus(boolean skipCompletionState)
    {
        this.skipCompletionStatus = skipCompletionState;
    }
    public boolean getSkipCompletionStatus()
    {
        return this.skipCompletionStatus;
    }

    public Boolean isAllowedToAddAttachment() throws Exception {
        // Attachment rights reuse the task rights: adding follows edit permission and deleting
        // follows delete permission.
        return this.isTaskEditable();
    }
    
    public Boolean isAllowedToDeleteAttachment() throws Exception {
        return this.isTaskDeletable();
    }
    
    public Boolean getHasWorkLog() throws Exception
    {
        return WorkLogUtil.getInstance().hasWorkLogForTask(this.getTaskID());
    }
    
    public Boolean canCompleteTask() throws Exception
    {
        // The whole form is passed to the closing rules, which can read any of its fields.
        return TaskClosingRulesUtil.getInstance().canCompleteTask(this);
    }
    
    public JSONObject getRecentCommentAsJson() throws Exception
    {
        return CommentUtil.getInstance().getRecentCommentAsJson("Task", this.getTaskID());
    }
    
    /**
     * Maps external attribute keys to the names of getters on this class. A new map is built on
     * every call, and only the getter names are returned, not their values.
     */
    public Map getAttributeGettersMap() throws Exception {
        HashMap attributesMap = new HashMap();

        attributesMap.put("id", "getDisp_TaskID");
        attributesMap.put("scheduled_start_time", "getSchedStartTime");
        attributesMap.put("scheduled_end_time", "getSchedEndTime");
        attributesMap.put("actual_start_time", "getActualStartTime");
        attributesMap.put("actual_end_time", "getActualEndTime");
        attributesMap.put("created_date", "getCreatedDate");
        attributesMap.put("created_by", "getCreatedBy");
        attributesMap.put("additional_cost", "getDisp_AdditionalCost");
        attributesMap.put("percentage_completion", "getDisp_PerOfCompletion");
        attributesMap.put("estimated_effort_days", "getDisp_EstimatedEffortDays");
        attributesMap.put("estimated_effort_hours", "getDisp_EstimatedEffortHours");
        attributesMap.put("estimated_effort_minutes", "getDisp_EstimatedEffortMinutes");
        attributesMap.put("task_type", "getTaskType");
        attributesMap.put("marked_owner", "getMarkedTechnicianID");
        attributesMap.put("marked_group", "getMarkedGroupID");
        attributesMap.put("comment", "getRecentCommentAsJson");
        attributesMap.put("issitevisit", "getSiteVisit");
        attributesMap.put("title", "getDisp_Title");
        attributesMap.put("description", "getDisp_Description");
        attributesMap.put("status", "getStatusID");
        attributesMap.put("priority", "getPriority");
        attributesMap.put("owner", "getOwnerID");
        attributesMap.put("group", "getGroupID");
        attributesMap.put("email_before", "getDisp_RemindBefore");
        attributesMap.put("overdue", "getDisp_IsOverDue");
        attributesMap.put("associated_entity", "getModule");

        String module = this.getModule();

        // The associated-id key depends on the current module. A general task gets none of these
        // keys, only associated_entity.
        if ("request".equals(module)) {
            attributesMap.put("request", "getRequestid");
        }
        if ("change".equals(module)) {
            attributesMap.put("change", "getChangeid");
        }
        if ("problem".equals(module)) {
            attributesMap.put("problem", "getProblemid");
        }
        if ("project".equals(module)) {
            attributesMap.put("project", "getProjectid");
        }
        // Milestone tasks expose both keys, and their project id may be derived from the
        // milestone's parent through getProjectid.
        if ("milestone".equals(module)) {
            attributesMap.put("project", "getProjectid");
            attributesMap.put("milestone", "getMilestoneid");
        }
        attributesMap.put("account","getDisp_AccountId");
        return attributesMap;
    }
    /**
     * Title and id of a related dependency task, set by callers and returned unchanged.
     */
    private String dependencyTitle;
    public void setDependencyTitle(String title)
    {
        this.dependencyTitle = title;
    }
    public String getDisp_DependencyTitle()
    {
        return this.dependencyTitle;
    } 
    private Long dependencyId;
    public void setDependencyId(Long id)
    {
        this.dependencyId = id;
    }
    public Long getDisp_DependencyId()
    {
        return this.dependencyId;
    }
  	/**
  	 * Zero means no account and is the default.
  	 */
  	private Long accountId = 0l;
	public String getDisp_AccountId() throws Exception {
		Long accId = this.getAccountId();
		// Zero or null both display as "-". Other ids are resolved to a name through the account
		// utility from MSPFactory.
		if (accId == null || accId==0l) {
			return "-";
		}
		return MSPFactory.getAccountUtil().getAccountName(accId);
	}
	public Long getAccountId() throws Exception {
  		return this.accountId;
  	}
  	public void setAccountId(Object accountId) throws Exception {
		// Any non-null value is parsed from its text with Long.parseLong, so non-numeric input
		// throws NumberFormatException. Null resets the id to 0.
		if (accountId != null) {
			this.accountId = Long.parseLong(accountId.toString());
		}
		else {
			this.accountId = 0l;
		}
	}
	
}

/*
 * Holds one project's fields for the servicedesk form layer and turns loosely typed input, such as
 * request strings or already-typed values, into Long, Integer, Double, Boolean or String fields.
 * Each field has a setter that takes Object, a plain getter, and usually a getDisp_ getter that
 * returns the value or a display string from CommonUtil or ServiceDeskUtil. Some setters depend on
 * each other: a Closed status or a null actual end fills the actual end time, and a scheduled end
 * seeds the projected end, so the order of setter calls changes the result. Count, permission,
 * attachment and color getters query helpers on every call, while change details, request details
 * and day differences are loaded once and cached in fields. getAttributeGettersMap ties these
 * together by mapping output keys to getter names, gated by the caller's view permissions.
 */
package com.calvodex.servicedesk.project.form;

import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.comment.util.CommentUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form bean built on SDPBaseForm; udfMap, validateJsonAttributeValue and setIsFromTemplate, used
 * below but not declared here, are inherited from it.
 */
public class ProjectForm extends SDPBaseForm
{

    /**
     * Starts as false, and setIs24x7 puts it back to false whenever it is handed null.
     */
    private Boolean is24x7 = false;


    public void setIs24x7(Object is24x7) {
		// A non-empty string goes through Boolean.valueOf, so only "true" in any letter case gives
		// true, while "yes" or "1" give false. An empty string, or an object that is neither
		// String nor Boolean, leaves the current value untouched.
		if (is24x7 != null && is24x7 instanceof String && !"".equals(is24x7)){
			this.is24x7 = Boolean.valueOf((String) is24x7);
		}
		else if (is24x7 != null && is24x7 instanceof Boolean)
		{
			this.is24x7 = (Boolean) is24x7;
		}

		// This tests the argument, not the field, so a null input resets a value set by an earlier
		// call back to false.
		if (is24x7 == null) {
			this.is24x7 = false;
		}
	}

	public Boolean getIs24x7() {
		return this.is24x7;
	}

	public Boolean getDisp_Is24x7() {
		return getIs24x7();
	}

    /**
     * Null means no percentage has been given; none of the setter's branches stores zero.
     */
    private Integer per_of_completion = null;
    public void setPer_of_completion(Object per_of_completion)
    {
        // Both the string "0" and an Integer zero are skipped, so they keep the earlier value
        // rather than storing 0. A non-numeric string makes the Integer constructor throw
        // NumberFormatException: "45" stores 45, but "45%" throws. A Long argument is ignored.
        if(per_of_completion != null && per_of_completion instanceof String && !"".equals(per_of_completion) && !"0".equals(per_of_completion))
        {
            this.per_of_completion = new Integer((String) per_of_completion);
        }
        else if(per_of_completion != null && per_of_completion instanceof Integer && !"0".equals(per_of_completion.toString()))
        {
            this.per_of_completion = (Integer) per_of_completion;
        }

        // Only null or an empty string clear the field back to null.
        if(per_of_completion == null || "".equals(per_of_completion))
        {
            this.per_of_completion = null;
        }
    }
    public Integer getPer_of_completion()
    {
        return per_of_completion;
    }
    public Integer getDisp_Per_of_completion()
    {
        return getPer_of_completion();
    }

    /**
     * Epoch milliseconds of the actual finish; it can also be filled automatically when the
     * project is closed, through this setter's null branch or through setStatusid.
     */
    private Long actualendtime = null;
    /**
     * Declared to throw because the null branch looks up the Closed status id through
     * ProjectConfigUtil.
     */
    public void setActualendtime(Object actualendtime) throws Exception
    {
        // Strings are parsed as milliseconds, and a non-numeric string throws
        // NumberFormatException. The string "0" and a Long zero keep the previous value.
        if(actualendtime != null && actualendtime instanceof String && !"".equals(actualendtime) && !"0".equals(actualendtime))
        {
            this.actualendtime = new Long((String) actualendtime);
        }
        else if(actualendtime != null && actualendtime instanceof Long && !"0".equals(actualendtime.toString()))
        {
            this.actualendtime = (Long) actualendtime;
        }
        // For a null input, the stored value depends on the statusid already set. If it equals the
        // Closed status id, the end of the current day is stored instead of null. An empty string
        // reaches neither branch and keeps the previous value.
        if(actualendtime==null)
        {
            if(ProjectConfigUtil.getInstance().getProjectStatusID("Closed").equals(statusid))
            {
                this.actualendtime = CommonUtil.getInstance().getEndOfCurrentDay();
            }
            else
            {
            	this.actualendtime = null;
            }
        }

    }
    public Long getActualendtime()
    {
    	return actualendtime;
    }
    /**
     * Formats the stored milliseconds as a display date through CommonUtil.
     */
    public String getDisp_Actualendtime() throws Exception
    {
        return CommonUtil.getInstance().getDispDateFromLong(getActualendtime());
    }

    /**
     * Key for the count, permission, attachment, comment and link lookups below; it stays null
     * until set.
     */
    private Long projectid = null;
    /**
     * Unlike most Long setters here, this one has no clearing branch: null, empty and zero inputs
     * all keep the earlier id.
     */
    public void setProjectid(Object projectid)
    {
        if(projectid != null && projectid instanceof String && !"".equals(projectid) && !"0".equals(projectid))
        {
            this.projectid = new Long((String) projectid);
        }
        else if(projectid != null && projectid instanceof Long && !"0".equals(projectid.toString()))
        {
            this.projectid = (Long) projectid;
        }
    }
    public Long getProjectid()
    {
        return projectid;
    }
    public Long getDisp_Projectid()
    {
       return getProjectid();
    }

    /**
     * Id of the associated change, read by getAssocChangeDetails the first time change details are
     * needed. Null, empty and zero inputs keep the earlier id.
     */
    private Long changeid = null;
    public void setChangeid(Object changeid)
    {
        if(changeid != null && changeid instanceof String && !"".equals(changeid) && !"0".equals(changeid))
        {
            this.changeid = new Long((String) changeid);
        }
        else if(changeid != null && changeid instanceof Long && !"0".equals(changeid.toString()))
        {
            this.changeid = (Long) changeid;
        }
    }
    public Long getChangeid()
    {
        return changeid;
    }
    public Long getDisp_Changeid()
    {
        return getChangeid();
    }

    /**
     * Scheduled finish in epoch milliseconds; setting it can also fill projectedend.
     */
    private Long scheduledendtime = null;
    public void setScheduledendtime(Object scheduledendtime)
    {
        if(scheduledendtime != null && scheduledendtime instanceof String && !"".equals(scheduledendtime) && !"0".equals(scheduledendtime))
        {
            this.scheduledendtime = new Long((String) scheduledendtime);
        }
        else if(scheduledendtime != null && scheduledendtime instanceof Long && !"0".equals(scheduledendtime.toString()))
        {
            this.scheduledendtime = (Long) scheduledendtime;
        }
        // Only a null argument clears the field; an empty string or zero keeps the previous value.
        if(scheduledendtime==null)
        {
        	this.scheduledendtime = null;
        }
        // Copies the scheduled end into the projected end only while the projected end is still
        // null. Example: on a new form, binding scheduledendtime "5000" also sets projectedend to
        // 5000. If projectedend was already bound to 7000, it stays 7000. The Long is passed on,
        // so setProjectedend takes its Long branch.
        if(getProjectedend() == null && this.scheduledendtime != null)
        {
            setProjectedend(this.scheduledendtime);
        }

    }
    public Long getScheduledendtime()
    {
        return scheduledendtime;
    }
    public String getDisp_Scheduledendtime() throws Exception
    {
        return CommonUtil.getInstance().getDispDateFromLong(getScheduledendtime());
    }

    /**
     * Projected finish in milliseconds, filled by setScheduledendtime while it is still null.
     */
    private Long projectedend = null;
    public void setProjectedend(Object projectedend)
    {
        if(projectedend != null && projectedend instanceof String && !"".equals(projectedend) && !"0".equals(projectedend))
        {
            this.projectedend = new Long((String) projectedend);
        }
        else if(projectedend != null && projectedend instanceof Long && !"0".equals(projectedend.toString()))
        {
            this.projectedend = (Long) projectedend;
        }
        // Only null clears it; "" and "0" keep the previous value.
        if(projectedend==null)
        {
        	this.projectedend = null;
        }

    }
    public Long getProjectedend()
    {
        return projectedend;
    }
    public String getDisp_Projectedend() throws Exception
    {
        return CommonUtil.getInstance().getDispDateFromLong(getProjectedend());
    }

    /**
     * Creator's user id; the getter supplies a fallback while this is null.
     */
    private Long createdby = null;
    public void setCreatedby(Object createdby)
    {
        if(createdby != null && createdby instanceof String && !"".equals(createdby) && !"0".equals(createdby))
        {
            this.createdby = new Long((String) createdby);
        }
        else if(createdby != null && createdby instanceof Long && !"0".equals(createdby.toString()))
        {
            this.createdby = (Long) createdby;
        }

    }
    /**
     * While no creator is set, returns the logged-in user's id, so a new project reports the
     * current user as its creator. The fallback is not stored, so each call repeats the lookup.
     */
    public Long getCreatedby() throws Exception
    {
        if(createdby == null)
        {
            return ServiceDeskUtil.getInstance().getUserId();
        }
        return createdby;
    }
    public String getDisp_Createdby() throws Exception
    {
        return CommonUtil.getInstance().getDispUserName(getCreatedby());
    }

    /**
     * Zero marks an unset creation time. The setter ignores "0" and a Long zero and never assigns
     * null, so the unboxing comparison in the getter cannot meet a null.
     */
    private Long createdtime =  0L;
    public void setCreatedtime(Object createdtime)
    {
        if(createdtime != null && createdtime instanceof String && !"".equals(createdtime) && !"0".equals(createdtime))
        {
            this.createdtime = new Long((String) createdtime);
        }
        else if(createdtime != null && createdtime instanceof  Long  && !"0".equals(createdtime.toString()))
        {
            this.createdtime = (Long) createdtime;
        }

    }
    /**
     * While unset, returns the current time on every call without saving it, so two calls can
     * return different values.
     */
    public Long getCreatedtime()
    {
        if(createdtime == 0)
        {
            return System.currentTimeMillis() ;
        }
        return createdtime;
    }
    public String getDisp_Createdtime() throws Exception
    {
        return CommonUtil.getInstance().getDispTimeFromLong(getCreatedtime());
    }

    /**
     * Planned start in milliseconds; null clears it, while "" and "0" keep the previous value.
     */
    private Long scheduledstarttime = null;
    public void setScheduledstarttime(Object scheduledstarttime)
    {
        if(scheduledstarttime != null && scheduledstarttime instanceof String && !"".equals(scheduledstarttime) && !"0".equals(scheduledstarttime))
        {
            this.scheduledstarttime = new Long((String) scheduledstarttime);
        }
        else if(scheduledstarttime != null && scheduledstarttime instanceof Long && !"0".equals(scheduledstarttime.toString()))
        {
            this.scheduledstarttime = (Long) scheduledstarttime;
        }
        if(scheduledstarttime==null)
        {
        	this.scheduledstarttime = null;
        }

    }
    public Long getScheduledstarttime()
    {
        return scheduledstarttime;
    }
    public String getDisp_Scheduledstarttime() throws Exception
    {
        return CommonUtil.getInstance().getDispDateFromLong(getScheduledstarttime());
    }

    /**
     * Title text. Null, empty or non-string input keeps the previous title, so this setter can
     * never clear it.
     */
    private String title = null;
    public void setTitle(Object title)
    {
        if(title != null && title instanceof String  && !"".equals(title)){
            this.title = (String) title;
        }
    }
    public String getTitle()
    {
        return title;
    }
    public String getDisp_Title()
    {
        return title;
    }

    /**
     * Actual start in milliseconds, with the same null-clears and zero-keeps rules as the other
     * time fields.
     */
    private Long actualstarttime = null;
    public void setActualstarttime(Object actualstarttime)
    {
        if(actualstarttime != null && actualstarttime instanceof String && !"".equals(actualstarttime) && !"0".equals(actualstarttime))
        {
            this.actualstarttime = new Long((String) actualstarttime);
        }
        else if(actualstarttime != null && actualstarttime instanceof Long && !"0".equals(actualstarttime.toString()))
        {
            this.actualstarttime = (Long) actualstarttime;
        }
        if(actualstarttime==null)
        {
        	this.actualstarttime = null;
        }
    }
    public Long getActualstarttime()
    {
        return actualstarttime;
    }
    public String getDisp_Actualstarttime() throws Exception
    {
        return CommonUtil.getInstance().getDispDateFromLong(getActualstarttime());
    }

    /**
     * Project status id; it is compared with the Closed status id to fill the actual end time.
     */
    private Long statusid = null;
    /**
     * Null, empty or zero input keeps the previous status, and the Closed check below still runs
     * against that kept status.
     */
    public void setStatusid(Object statusid) throws Exception
    {
        if(statusid != null && statusid instanceof String && !"".equals(statusid) && !"0".equals(statusid))
        {
            this.statusid = new Long((String) statusid);
        }
        else if(statusid != null && statusid instanceof Long && !"0".equals(statusid.toString()))
        {
            this.statusid = (Long) statusid;
        }
        // If the stored status is Closed and there is no actual end time, the end of the current
        // day is stored through setActualendtime. This mirrors the null branch of
        // setActualendtime, so the end time gets filled whether status or end time is bound first.
        if(ProjectConfigUtil.getInstance().getProjectStatusID("Closed").equals(this.statusid) && getActualendtime()==null)
        {
            setActualendtime(CommonUtil.getInstance().getEndOfCurrentDay());
        }
    }
    public Long getStatusid()
    {
        return statusid;
    }
    public String getDisp_Statusid() throws Exception
    {
        return CommonUtil.getInstance().getDispPorjectStatus(getStatusid());
    }

    /**
     * Duration kept as raw text; it is never parsed.
     */
    private String duration = null;
    public void setDuration(Object duration)
    {
        // A non-empty string is stored, null or an empty string clears the field, and any other
        // type is ignored.
        if(duration != null && duration instanceof String && !"".equals(duration))
        {
            this.duration = (String) duration;
        }
        if(duration == null || "".equals(duration))
        {
            this.duration = null;
        }
    }
    public String getDuration()
    {
        return duration;
    }
    public String getDisp_Duration()
    {
        return duration;
    }

    /**
     * Priority id, resolved to a name and a color by the display and color getters.
     */
    private Long priorityid = null;
    public void setPriorityid(Object priorityid)
    {
        if(priorityid != null && priorityid instanceof String && !"".equals(priorityid) && !"0".equals(priorityid))
        {
            this.priorityid = new Long((String) priorityid);
        }
        else if(priorityid != null && priorityid instanceof Long && !"0".equals(priorityid.toString()))
        {
            this.priorityid = (Long) priorityid;
        }
        // Null clears the id, while "" and "0" keep the previous id; the owner, type and site
        // setters follow similar rules.
        if(priorityid == null)
        {
        	this.priorityid = null;
        }
    }
    public Long getPriorityid()
    {
        return priorityid;
    }
    public String getDisp_Priorityid() throws Exception
    {
        return CommonUtil.getInstance().getDispPriorityName(getPriorityid());
    }

    /**
     * Owner's user id; getDisp_Ownerid turns it into a user name.
     */
    private Long ownerid = null;
    public void setOwnerid(Object ownerid)
    {
        if(ownerid != null && ownerid instanceof String && !"".equals(ownerid) && !"0".equals(ownerid))
        {
            this.ownerid = new Long((String) ownerid);
        }
        else if(ownerid != null && ownerid instanceof Long && !"0".equals(ownerid.toString()))
        {
            this.ownerid = (Long) ownerid;
        }
        if(ownerid == null)
        {
        	this.ownerid = null;
        }
    }
    public Long getOwnerid()
    {
        return ownerid;
    }
    public String getDisp_Ownerid() throws Exception
    {
        return CommonUtil.getInstance().getDispUserName(getOwnerid());
    }

    /**
     * Free-text project code, not parsed.
     */
    private String projectcode = null;
    public void setProjectcode(Object projectcode)
    {
    	// An empty string and null both clear the code; a non-string object reaches neither branch
    	// and keeps the previous code.
    	if ("".equals(projectcode) || projectcode == null) {
    		this.projectcode = null;
    	} else if (projectcode instanceof String) {
    		this.projectcode = (String) projectcode;
    	}
    }
    public String getProjectcode()
    {
        return projectcode;
    }
    public String getDisp_Projectcode()
    {
        return getProjectcode();
    }

    /**
     * Project type id; its display name comes from CommonUtil.
     */
    private Long projecttypeid = null;
    public void setProjecttypeid(Object projecttypeid)
    {
        if(projecttypeid != null && projecttypeid instanceof String && !"".equals(projecttypeid) && !"0".equals(projecttypeid))
        {
            this.projecttypeid = new Long((String) projecttypeid);
        }
        else if(projecttypeid != null && projecttypeid instanceof Long && !"0".equals(projecttypeid.toString()))
        {
            this.projecttypeid = (Long) projecttypeid;
        }
        if(projecttypeid == null)
        {
        	this.projecttypeid = null;
        }
    }
    public Long getProjecttypeid()
    {
        return projecttypeid;
    }
    public String getDisp_Projecttypeid() throws Exception
    {
        return CommonUtil.getInstance().getDispProjecttypeName(getProjecttypeid());
    }

    /**
     * Same parsing as setIs24x7 but without the null reset: null keeps the flag as it was.
     */
    private Boolean hasattachment = false;
    public void setHasattachment(Object hasattachment)
    {
        if(hasattachment != null && hasattachment instanceof String && !"".equals(hasattachment))
        {
            this.hasattachment = Boolean.valueOf((String) hasattachment);
        }
        else if(hasattachment != null && hasattachment instanceof Boolean)
        {
            this.hasattachment = (Boolean) hasattachment;
        }
    }
    public Boolean getHasattachment()
    {
        return hasattachment;
    }
    public Boolean getDisp_Hasattachment()
    {
        return getHasattachment();
    }

    /**
     * Whole hours, stored as Long, so a string such as "2.5" throws NumberFormatException.
     */
    private Long estimatedhours = null;
    public void setEstimatedhours(Object estimatedhours)
    {
        if(estimatedhours != null && estimatedhours instanceof String && !"".equals(estimatedhours) && !"0".equals(estimatedhours))
        {
            this.estimatedhours = new Long((String) estimatedhours);
        }
        else if(estimatedhours != null && estimatedhours instanceof Long && !"0".equals(estimatedhours.toString()))
        {
            this.estimatedhours = (Long) estimatedhours;
        }
        // Null or an empty string clears the value; zero is never stored.
        if(estimatedhours == null || "".equals(estimatedhours))
        {
        	this.estimatedhours = null;
        }
    }
    public Long getEstimatedhours()
    {
        return estimatedhours;
    }
    public Long getDisp_Estimatedhours() throws Exception
    {
        return getEstimatedhours();
    }

    /**
     * Null clears it, while "" and "0" keep the previous value.
     */
    private Long scheduledtaskhours = null;
    public void setScheduledtaskhours(Object scheduledtaskhours)
    {
        if(scheduledtaskhours != null && scheduledtaskhours instanceof String && !"".equals(scheduledtaskhours) && !"0".equals(scheduledtaskhours))
        {
            this.scheduledtaskhours = new Long((String) scheduledtaskhours);
        }
        else if(scheduledtaskhours != null && scheduledtaskhours instanceof Long && !"0".equals(scheduledtaskhours.toString()))
        {
            this.scheduledtaskhours = (Long) scheduledtaskhours;
        }
        if(scheduledtaskhours==null)

        {
        	this.scheduledtaskhours = null;
        }
    }
    public Long getScheduledtaskhours()
    {
        return scheduledtaskhours;
    }
    public Long getDisp_Scheduledtaskhours() throws Exception
    {
        return getScheduledtaskhours();
    }

    /**
     * Exposed as actual_hours by getAttributeGettersMap; null or "" clears it.
     */
    private Long actualtaskhours = null;
    public void setActualtaskhours(Object actualtaskhours)
    {
        if(actualtaskhours != null && actualtaskhours instanceof String && !"".equals(actualtaskhours) && !"0".equals(actualtaskhours))
        {
            this.actualtaskhours = new Long((String) actualtaskhours);
        }
        else if(actualtaskhours != null && actualtaskhours instanceof Long && !"0".equals(actualtaskhours.toString()))
        {
            this.actualtaskhours = (Long) actualtaskhours;
        }
        if(actualtaskhours == null || "".equals(actualtaskhours))
        {
        	this.actualtaskhours = null;
        }
    }
    public Long getActualtaskhours()
    {
        return actualtaskhours;
    }
    public Long getDisp_Actualtaskhours() throws Exception
    {
        return getActualtaskhours();
    }

    /**
     * Starts at 0 rather than null.
     */
    private Long tot_worklog_cost = 0L;
    public void setTot_worklog_cost(Object tot_worklog_cost)
    {
        if(tot_worklog_cost != null && tot_worklog_cost instanceof String && !"".equals(tot_worklog_cost) && !"0".equals(tot_worklog_cost))
        {
            this.tot_worklog_cost = new Long((String) tot_worklog_cost);
        }
        else if(tot_worklog_cost != null && tot_worklog_cost instanceof Long && !"0".equals(tot_worklog_cost.toString()))
        {
            this.tot_worklog_cost = (Long) tot_worklog_cost;
        }
        // An empty string resets the cost to 0, while null keeps the previous value, unlike the
        // Double cost setters below.
        if(tot_worklog_cost != null && tot_worklog_cost instanceof String && "".equals(tot_worklog_cost.toString()))
        {
            this.tot_worklog_cost = 0L;
        }
    }
    public Long getTot_worklog_cost()
    {
        return tot_worklog_cost;
    }
    public Long getDisp_Tot_worklog_cost()
    {
        return getTot_worklog_cost();
    }

    /**
     * Cost-inclusion flags that use Boolean.valueOf parsing for strings; null or "" keeps the
     * earlier value.
     */
    private Boolean inc_emp_cost = false;
    public void setInc_emp_cost(Object inc_emp_cost)
    {
        if(inc_emp_cost != null && inc_emp_cost instanceof String && !"".equals(inc_emp_cost))
        {
            this.inc_emp_cost = Boolean.valueOf((String) inc_emp_cost);
        }
        else if(inc_emp_cost != null && inc_emp_cost instanceof Boolean)
        {
            this.inc_emp_cost = (Boolean) inc_emp_cost;
        }
    }
    public Boolean getInc_emp_cost()
    {
        return inc_emp_cost;
    }
    public Boolean getDisp_Inc_emp_cost()
    {
        return getInc_emp_cost();
    }
    private Boolean inc_TaskhourCost = false;
    public void setInc_TaskhourCost(Object inc_TaskhourCost)
    {
        if(inc_TaskhourCost != null && inc_TaskhourCost instanceof String && !"".equals(inc_TaskhourCost))
        {
            this.inc_TaskhourCost = Boolean.valueOf((String) inc_TaskhourCost);
        }
        else if(inc_TaskhourCost != null && inc_TaskhourCost instanceof Boolean)
        {
            this.inc_TaskhourCost = (Boolean) inc_TaskhourCost;
        }
    }
    public Boolean getInc_TaskhourCost()
    {
        return inc_TaskhourCost;
    }
    public Boolean getDisp_Inc_TaskhourCost()
    {
        return getInc_TaskhourCost();
    }
    private Boolean inc_WorkLogCost = false;
    public void setInc_WorkLogCost(Object inc_WorkLogCost)
    {
        if(inc_WorkLogCost != null && inc_WorkLogCost instanceof String && !"".equals(inc_WorkLogCost))
        {
            this.inc_WorkLogCost = Boolean.valueOf((String) inc_WorkLogCost);
        }
        else if(inc_WorkLogCost != null && inc_WorkLogCost instanceof Boolean)
        {
            this.inc_WorkLogCost = (Boolean) inc_WorkLogCost;
        }
    }
    public Boolean getInc_WorkLogCost()
    {
        return inc_WorkLogCost;
    }
    public Boolean getDisp_Inc_WorkLogCost()
    {
        return getInc_WorkLogCost();
    }

    /**
     * Starts at 0.0, and the setter never stores null, so the getter never returns null.
     */
    private Double estimatedcost = 0.0;
    public void setEstimatedcost(Object estimatedcost)
    {
        // Zero is detected differently for each type. The string "0" and a Double whose text is
        // "0.0" are skipped, but strings such as "0.0" or "0.00" are parsed and stored as 0.0.
        // "12.5" stores 12.5, and a non-numeric string throws NumberFormatException.
        if(estimatedcost != null && estimatedcost instanceof String && !"".equals(estimatedcost) && !"0".equals(estimatedcost))
        {
            this.estimatedcost = new Double((String) estimatedcost);
        }
        else if(estimatedcost != null && estimatedcost instanceof Double  && !"0.0".equals(estimatedcost.toString()))
        {
            this.estimatedcost = (Double) estimatedcost;
        }
        // Null or an empty string resets the cost to 0.0, not null.
        if(estimatedcost == null || "".equals(estimatedcost))
        {
        	this.estimatedcost = 0.0;
        }
    }
    public Double getEstimatedcost()
    {
        return estimatedcost;
    }

	public Double getDisp_Estimatedcost()
    {
        return getEstimatedcost();
    }

    /**
     * Same rules as setEstimatedcost; getAttributeGettersMap exposes this value as actual_cost.
     */
    private Double tot_taskhours_cost = 0.0;
    public void setTot_taskhours_cost(Object tot_taskhours_cost)
    {
        if(tot_taskhours_cost != null && tot_taskhours_cost instanceof String && !"".equals(tot_taskhours_cost) && !"0".equals(tot_taskhours_cost))
        {
            this.tot_taskhours_cost = new Double((String) tot_taskhours_cost);
        }
        else if(tot_taskhours_cost != null && tot_taskhours_cost instanceof Double && !"0.0".equals(tot_taskhours_cost.toString()))
        {
            this.tot_taskhours_cost = (Double) tot_taskhours_cost;
        }
        if(tot_taskhours_cost == null || "".equals(tot_taskhours_cost))
        {
        	this.tot_taskhours_cost = 0.0;
        }
    }
    public Double getTot_taskhours_cost()
    {
        return tot_taskhours_cost;
    }
    public Double getDisp_Tot_taskhours_cost()
    {
        return getTot_taskhours_cost();
    }

    private Long basecost_perhour = 0L;
    public void setBasecost_perhour(Object basecost_perhour)
    {
        if(basecost_perhour != null && basecost_perhour instanceof String && !"".equals(basecost_perhour) && !"0".equals(basecost_perhour))
        {
            this.basecost_perhour = new Long((String) basecost_perhour);
        }
        else if(basecost_perhour != null && basecost_perhour instanceof Long && !"0".equals(basecost_perhour.toString()))
        {
            this.basecost_perhour = (Long) basecost_perhour;
        }
        // Null resets the rate to 0, while an empty string keeps the previous rate.
        if(basecost_perhour == null)
        {
        	this.basecost_perhour = 0L;
        }
    }
    public Long getBasecost_perhour()
    {
        return basecost_perhour;
    }
    public Long getDisp_Basecost_perhour()
    {
        return getBasecost_perhour();
    }

    /**
     * This setter has no reset branch: null, empty and zero all keep the previous value, which
     * starts as null.
     */
    private Integer emp_hoursperday = null;
    public void setEmp_hoursperday(Object emp_hoursperday)
    {
        if(emp_hoursperday != null && emp_hoursperday instanceof String && !"".equals(emp_hoursperday) && !"0".equals(emp_hoursperday))
        {
            this.emp_hoursperday = new Integer((String) emp_hoursperday);
        }
        else if(emp_hoursperday != null && emp_hoursperday instanceof Integer && !"0".equals(emp_hoursperday.toString()))
        {
            this.emp_hoursperday = (Integer) emp_hoursperday;
        }
    }
    public Integer getEmp_hoursperday()
    {
        return emp_hoursperday;
    }
    public Integer getDisp_Emp_hoursperday()
    {
        return getEmp_hoursperday();
    }

    private String description = null;
    public void setDescription(Object description)
    {
        if(description != null && description instanceof String && !"".equals(description))
        {
            this.description = (String) description;
        }
        // Null or an empty string clears the description; non-string input is ignored.
        if(description == null || "".equals(description))
        {
        	this.description = null;
        }
    }
    public String getDescription()
    {
        return description;
    }
    /**
     * Shows "-" when no description is set; the raw getter still returns null.
     */
    public String getDisp_Description()
    {
    	if ( getDescription() == null )
    	{
    		return "-";
    	}
    	
    	return getDescription();
    }


    /**
     * Wraps this single project id in a list for the batch helper, which returns a map keyed by
     * entity id. A project missing from the map counts as 0. getInProgressTaskCount calls the same
     * helper with true instead of false.
     */
    public Long getUnAssignedTaskCount() throws Exception
    {
        ArrayList list = new ArrayList();
        list.add(getProjectid());
        HashMap map = ProjectUtil.getInstance().getEntityAssignedTaskCount(list,"project",false);
        Long value = (Long) map.get(getProjectid());
        if(value==null)
        {
            value = 0L;

        }
        return value;
    }

    public Long getInProgressTaskCount() throws Exception
    {
       ArrayList list = new ArrayList();
        list.add(getProjectid());
        HashMap map = ProjectUtil.getInstance().getEntityAssignedTaskCount(list,"project",true);
        Long value = (Long) map.get(getProjectid());
        if(value==null)
        {
            value = 0L;

        }
        return value;
    }


    /**
     * Same pattern through TaskSummaryUtils.getTaskDataCount with true. getOpenTaskCount and
     * getUnClosedTaskCount pass false and so return the same number.
     */
    public Long getClosedTaskCount() throws Exception
    {
        ArrayList list = new ArrayList();
        list.add(getProjectid());
        HashMap map = TaskSummaryUtils.getInstance().getTaskDataCount(list,"project",true);
        Long value = (Long) map.get(getProjectid());
        if(value==null)
        {
            value = 0L;

        }
        return value;
    }
  /**
   * Runs the same query as getUnClosedTaskCount.
   */
  public Long getOpenTaskCount() throws Exception
    {
        ArrayList list = new ArrayList();
        list.add(getProjectid());
        HashMap map = TaskSummaryUtils.getInstance().getTaskDataCount(list,"project",false);
        Long value = (Long) map.get(getProjectid());
        if(value==null)
        {
            value = 0L;

        }
        return value;
    }


    /**
     * Feeds getTasksCount and the task_pending key.
     */
    public Long getUnClosedTaskCount() throws Exception
    {
        ArrayList list = new ArrayList();
        list.add(getProjectid());
        HashMap map = TaskSummaryUtils.getInstance().getTaskDataCount(list,"project",false);
        Long value = (Long) map.get(getProjectid());
        if(value==null)
        {
            value = 0L;

        }
        return value;
    }

    /**
     * Milestone counts come from ProjectUtil.getProjectMileCount. False here and in
     * getOpenMileStoneCount gives the same count, and true gives the closed count.
     */
    public Long getUnClosedMileStoneCount() throws Exception
    {
        ArrayList list = new ArrayList();
        list.add(getProjectid());
        HashMap map = ProjectUtil.getInstance().getProjectMileCount(list,false);
        Long value = (Long) map.get(getProjectid());
        if(value==null)
        {
            value = 0L;

        }
        return value;
    }

    public Long getClosedMileStoneCount() throws Exception
    {
        ArrayList list = new ArrayList();
        list.add(getProjectid());
        HashMap map = ProjectUtil.getInstance().getProjectMileCount(list,true);
        Long value = (Long) map.get(getProjectid());
        if(value==null)
        {
            value = 0L;

        }
        return value;
    }

    /**
     * Runs the same query as getUnClosedMileStoneCount.
     */
    public Long getOpenMileStoneCount() throws Exception
    {
        ArrayList list = new ArrayList();
        list.add(getProjectid());
        HashMap map = ProjectUtil.getInstance().getProjectMileCount(list,false);
        Long value = (Long) map.get(getProjectid());
        if(value==null)
        {
            value = 0L;

        }
        return value;
    }
    /**
     * Lazily filled cache of the associated change. Once it is loaded, a later setChangeid does
     * not reload it; only setAssocChangeDetails can replace it or set it back to null.
     */
    private HashMap changeDetails = null;
    public HashMap getAssocChangeDetails() throws Exception
    {
        // The helper runs only while the cache is null, so a null result means the next call looks
        // it up again.
        if(changeDetails == null)
        {
            changeDetails = ChangeManagementUtil.getInstance().getTrimmedChangeDetails(getChangeid());
        }
        return changeDetails;
    }
    public void setAssocChangeDetails( HashMap changeDetails ) throws Exception
    {
         this.changeDetails = changeDetails;
    }
    /**
     * Loads the cache when needed, then reads the TITLE entry; the OWNERID, STAGE and STATUS
     * readers below follow the same two steps.
     */
    public String getAssocChangeTitle()  throws Exception
    {
        if(changeDetails == null)
        {
            getAssocChangeDetails();
        }

        return (String)changeDetails.get("TITLE");
    }
    public String getDisp_AssocChangeTitle()  throws Exception
    {
       
    	return getAssocChangeTitle();
        
    }
     public Long getAssocChangeOwnerID()  throws Exception
    {
         if(changeDetails == null)
        {
            getAssocChangeDetails();
        }

        return (Long)changeDetails.get("OWNERID");
    }
    public String getAssocChangeStage()  throws Exception
    {
         if(changeDetails == null)
        {
            getAssocChangeDetails();
        }

        return (String)changeDetails.get("STAGE");
    }
     public String getAssocChangeStatus()  throws Exception
    {
         if(changeDetails == null)
        {
            getAssocChangeDetails();
        }

        return (String)changeDetails.get("STATUS");
    }
     /**
      * Id of the associated request, read by getAssocRequestDetails; null, empty and zero inputs
      * keep the earlier id.
      */
     private Long workorderid = null ;
    public void setWORKORDERID(Object workorderid)
    {
	if(workorderid != null && workorderid instanceof String && !"".equals(workorderid) && !"0".equals(workorderid))
        {
            this.workorderid = new Long((String) workorderid);
        }
        else if(workorderid != null && workorderid instanceof Long && !"0".equals(workorderid.toString()))
        {
            this.workorderid = (Long) workorderid;
        }


	}
	public Long getWORKORDERID()
	 {
		return workorderid;
	}
	public Long getDisp_WORKORDERID()
	 {
		return getWORKORDERID();
	}
        /**
         * Package-visible cache of the linked request's details, loaded once from getWORKORDERID;
         * getAssocRequestTitle reads its woTitle entry.
         */
        HashMap requestDetails = null;
        public HashMap getAssocRequestDetails() throws Exception
        {
            if(requestDetails == null)
            {
                requestDetails = WorkOrderUtil.getInstance().getTrimmedWODetails(getWORKORDERID());
            }
            return requestDetails;
        }
         public String getAssocRequestTitle()  throws Exception
        {
        if(requestDetails == null)
        {
            getAssocRequestDetails();
        }
        return (String)requestDetails.get("woTitle");
        }
        public String getDisp_AssocRequestTitle()  throws Exception
    {
        return(getAssocRequestTitle());
        }
    /**
     * Builds an absolute view URL from the server base URL; with no project id set, string
     * concatenation writes projectid=null.
     */
    public String getProjectLink() throws Exception
    {
        String url  = CommonUtil.getInstance().getBaseServerURL() ;
        return url + "/ProjectAction.do?submitaction=ViewProject&projectid=" + getProjectid();
    }

    /**
     * Package-visible; it is set only through setPreviousOwner and is never derived in this class.
     */
    Long prevOwner = null;

    public Long getPreviousOwner()  throws Exception
    {
        return prevOwner;
    }

   public void setPreviousOwner(Long ownerid)  throws Exception
   {
 		prevOwner = ownerid;
   }
	/**
	 * Starts as true, so getIsStatusChanged reports true unless something calls
	 * setIsStatusChanged(false).
	 */
	private Boolean isStatusChanged = true;
	public void setIsStatusChanged(Boolean isStatusChanged) {
		this.isStatusChanged = isStatusChanged;
	}
	public Boolean getIsStatusChanged()
	{
		return this.isStatusChanged;
	}
        /**
         * Like the status flag, this starts as true until something sets it false.
         */
        private Boolean isOwnerChanged = true;
	/**
	 * Raw comment text from the form, separate from the stored comments that getRecentComment
	 * fetches.
	 */
	private String comments;

	public void setIsOwnerChanged(Boolean isOwnerChanged) {
		this.isOwnerChanged = isOwnerChanged;
	}

	public Boolean getIsOwnerChanged()
	{
		return this.isOwnerChanged;
	}

        public String getComments() {
	return comments;
}

/**
 * Accepts any object and stores its toString, while the other text setters take only String. An
 * empty string keeps the previous comment, and null clears it.
 */
public void setComments(Object comments) {
	if (comments != null && !"".equals(comments))
	{
		this.comments = comments.toString();
	}
	if(comments==null)
	{
		this.comments=null;
	}
}
public String getDisp_Comments()
{
	return getComments();
}
/**
 * Queried fresh on each call for entity type "Project" and this id.
 */
public String getRecentComment() throws Exception
{
	return CommentUtil.getInstance().getRecentComment("Project",getProjectid());
}

        /**
         * Package-visible site id; null means no site.
         */
        Long siteID = null;

      public void setSiteID(Object siteID){
		if(siteID != null && siteID instanceof String && !"".equals(siteID) && !"0".equals(siteID))
		{
           	this.siteID = new Long((String) siteID);
	    }
	    else if(siteID != null && siteID instanceof Long && !"0".equals(siteID.toString()))
	    {
         	this.siteID = (Long)siteID;
	    }

	    // Null or the string "0" clears the site. A Long zero is skipped by both branches above
	    // and keeps the previous site, and an empty string keeps it too.
	    if(siteID == null  || "0".equals(siteID))
	    {
		this.siteID = null;
	    }
	}

	public Long getSiteID(){
		return this.siteID;
	}
	/**
	 * Looks up the name among the current user's sites, using key 0 when no site is set, so the
	 * result depends on that map having an entry for 0. A site missing from the map gives null.
	 */
	public String getDisp_SiteID() throws Exception
    {
		
		Long siteid=this.getSiteID();
		if(siteid==null)
		{
			siteid=0L;
		}
       	Map sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
 		return (String)sites.get(siteid);
    }

        /**
         * Starts as true, like the status and owner change flags.
         */
        private Boolean isSiteChanged = true;
	public Boolean getIsSiteChanged() {
		return isSiteChanged;
	}

	public void setIsSiteChanged(Boolean isSiteChanged) {
		this.isSiteChanged = isSiteChanged;
	}
        /**
         * Cache of day differences computed from the scheduled, projected and actual end times.
         * The first call of either diff getter builds it with that call's request, and it is not
         * rebuilt, so end times changed afterwards are not reflected.
         */
        HashMap diffDaysMap = null;
	private void loadDiffDays(HttpServletRequest req) throws Exception{
		diffDaysMap =ProjectUtil.getInstance().getDiffDays(getScheduledendtime(),getProjectedend(),getActualendtime(),req);
	}
	public String[] getScheduleEndDiffDays(HttpServletRequest req) throws Exception{
		if(diffDaysMap == null){
			loadDiffDays(req);
		}
		// A missing scheduleDiff entry gives a two-element array of nulls instead of null, so
		// callers can read index 0 and 1 without a null check.
		String diff[] = (String[])diffDaysMap.get("scheduleDiff");
		if(diff == null){
			diff = new String[2];
		}
		return diff;
	}

	public String[] getProjectedEndDiffDays(HttpServletRequest req) throws Exception{
		if(diffDaysMap == null){
			loadDiffDays(req);
		}
		// Same fallback for the projectedDiff entry.
		String diff[] = (String[])diffDaysMap.get("projectedDiff");
		if(diff == null){
			diff = new String[2];
		}
		return diff;
	}
        /**
         * Looks up the color for the current status id in the projectstatus category;
         * getPriorityColor does the same in the priority category.
         */
        public String getStatusColor() throws Exception
        {
            return ProjectUtil.getInstance().getProjectColorCodes("projectstatus", getStatusid());
        }
        public String getPriorityColor() throws Exception
        {
           return ProjectUtil.getInstance().getProjectColorCodes("priority", getPriorityid());
        }
        /**
         * Checks the EditProject permission for this project on every call; both attachment
         * permission getters reuse it.
         */
        public Boolean isEditable() throws Exception
        {
            return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", getProjectid(), null, null);
        }
        public Boolean isDeletable() throws Exception
        {
            return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProject", getProjectid(), null, null);
        }

    /**
     * Names of the date-valued properties, matching getter suffixes such as getActualendtime. The
     * array is public, static and mutable, and getDateAttributes returns a fixed-size list backed
     * by it, so changing an element affects every form.
     */
    public  static String dateAttributes[] = {"Actualendtime","Scheduledendtime","Projectedend","Createdtime","Scheduledstarttime","Actualstarttime"};

     public List<String> getDateAttributes() throws Exception
    {
        return Arrays.asList(dateAttributes);
    }


      /**
       * Empty, so getDateTimeAttributes always returns an empty list.
       */
      public  static String dateTimeAttributes[] = { };

     public List<String> getDateTimeAttributes() throws Exception
    {
        return Arrays.asList(dateTimeAttributes);
    }

     /**
      * Granted when the user may add projects in general, which passes no project id, or may edit
      * this one. The edit check runs only if the first check fails.
      */
     public Boolean isAllowedToAddAttachment()     throws Exception
     {
         return (ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null) || isEditable());
     }

     public Boolean isAllowedToDeleteAttachment() throws Exception
     {
         return isEditable();
     }

     /**
      * Adds two separate queries, pending plus closed, so each call reaches the helper twice.
      * Example: 3 pending and 2 closed give 5.
      */
     public Long getMileStonesCount() throws Exception
    {
        return (getUnClosedMileStoneCount() + getClosedMileStoneCount());
    }

     /**
      * Adds unclosed and closed task counts the same way; for example, 4 and 6 give 10.
      */
     public Long getTasksCount() throws Exception
    {
        return (getUnClosedTaskCount() + getClosedTaskCount());
    }

	 /**
	  * Has no default, so getIsOverDue returns null until setIsOverDue is called; nothing in this
	  * class computes it.
	  */
	 private Boolean isOverDue;

	 public Boolean getIsOverDue(){
		 return this.isOverDue;
	 }
	 public void setIsOverDue(Boolean bool){
		 this.isOverDue = bool;
	 }

    /**
     * The three view checks each query ProjectPermissionUtil with a different permission name for
     * this project on every call.
     */
    public Boolean getHasProjectViewPermission() throws Exception
    {
        return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", getProjectid(), null, null);
    }

    public Boolean getHasMilestoneViewPermission() throws Exception
    {
        return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedMilestones", getProjectid(), null, null);
    }

    public Boolean getHasTaskViewPermission() throws Exception
    {
        return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks", getProjectid(), null, null);
    }


    /**
     * Asks the v2 API operation GET_ALL for every attachment of entity "Project" with this id and
     * returns the attachment array of the reply. org.json's getJSONArray throws JSONException if
     * the reply has no such array.
     */
    public JSONArray getProjectAttachments() throws Exception
    {
        JSONObject attachmentEntityData = new JSONObject();
        attachmentEntityData.put("entityid", validateJsonAttributeValue(getProjectid()));
        attachmentEntityData.put("entity", "Project");

        // The result of validateJsonAttributeValue is cast to Long, so anything other than a Long
        // or null there throws ClassCastException.
        JSONObject attachmentDetails = SDPAPIV2Util.getInstance().invokeAPIOperation("GET_ALL", attachmentEntityData, "attachment", (Long)validateJsonAttributeValue(getProjectid()));

        return attachmentDetails.getJSONArray("attachment");
    } 

    /**
     * Adds the count of linked requests to the count of archived linked requests, reading the
     * projectid field directly rather than through getProjectid.
     */
    public Long getAssociatedRequestCount() throws Exception
    {
        Long incidentsList = ProjectRequestAssociationUtil.getInstance().getProjectRequestsCount(projectid);
        Long arcIncidentsList = ProjectRequestAssociationUtil.getInstance().getArcProjectRequestsCount(projectid);
        return (incidentsList+arcIncidentsList);
    }

        private Long projectTemplateId;
        public void setProjectTemplateID(Object projectTemplateId)
        {
            // Any non-empty string other than the literal "null" is parsed, and any Long, zero
            // included, is stored. Both cases also mark the form as created from a template
            // through setIsFromTemplate, while null leaves the id and that flag untouched.
            if(projectTemplateId != null && projectTemplateId instanceof String && !"null".equals(projectTemplateId) && !"".equals(projectTemplateId))
            {
                this.projectTemplateId = new Long((String)projectTemplateId);
                setIsFromTemplate(true);
            }
            else if(projectTemplateId instanceof Long)
            {
                this.projectTemplateId = (Long)projectTemplateId;
                setIsFromTemplate(true);
            }
        }
        public Long getProjectTemplateID()
        {
            return this.projectTemplateId;
        }
        public Long getDisp_ProjectTemplateID()
        {
            return this.getProjectTemplateID();
        }

    /**
     * Converts the cached change map to JSON for the change output key, loading it first like the
     * other change getters.
     */
    public JSONObject getChangeDetails() throws Exception
    {
       return CommonUtil.getInstance().getHashMapAsJson(this.getAssocChangeDetails());
    }

    private Long requestedby = null;
    public void setRequestedby(Object requestedby)
    {
	if(requestedby != null && requestedby instanceof String && !"".equals(requestedby) && !"0".equals(requestedby))
        {
            this.requestedby = new Long((String) requestedby);
        }
        else if(requestedby != null && requestedby instanceof Long && !"0".equals(requestedby.toString()))
        {
            this.requestedby = (Long) requestedby;
        }

        // requestedby.toString() is reached only for non-null input because || short-circuits. An
        // empty string clears the id, while "0" keeps the previous one.
        if(requestedby == null || "".equals(requestedby.toString()))
	{
		this.requestedby = null;
	}

    }

    public Long getRequestedby() throws Exception
    {
        return requestedby;
    }
    /**
     * Shows "-" when the user-name lookup returns null.
     */
    public String getDisp_Requestedby() throws Exception
    {
    	String dispReq = ServiceDeskUtil.getInstance().getUserName(getRequestedby());
    	return dispReq != null ? dispReq : "-";
    }
    
    private Long deptId = null;
    /**
     * Stores into deptId with the same rules as setRequestedby: null or empty clears it, and zero
     * keeps the previous id.
     */
    public void setDepartmentId(Object deptId)
    {
	if(deptId != null && deptId instanceof String && !"".equals(deptId) && !"0".equals(deptId))
        {
            this.deptId = new Long((String) deptId);
        }
        else if(deptId != null && deptId instanceof Long && !"0".equals(deptId.toString()))
        {
            this.deptId = (Long) deptId;
        }

        if(deptId == null || "".equals(deptId))
	{
		this.deptId = null;
	}

    }

    public Long getDepartmentId()
    {
        return deptId;
    }
    /**
     * Shows "-" when the department-name lookup returns null.
     */
    public String getDisp_DepartmentId() throws Exception
    {
    	String dispDept = CommonUtil.getInstance().getDepartmentName(getDepartmentId());
    	return dispDept != null ? dispDept : "-";
    }
    /**
     * Overrides the base form's hook with a fixed table name.
     */
    @Override
    public String getUDFTableName()
    {
    	return "Project_Fields";
    }

    /**
     * Maps each output key to the name of a getter in this class, stored as a plain string, so
     * renaming a getter also needs its string changed here.
     */
    public Map getAttributeGettersMap() throws Exception {
        HashMap attributesMap =  new HashMap();
        // id and title go into the map whatever the caller's permissions.
        attributesMap.put("id", "getProjectid");
        attributesMap.put("title", "getTitle");
        // The detailed fields need the ViewProject permission. This is a fresh permission query,
        // and it runs again in the milestone condition below.
        if(getHasProjectViewPermission()) {
            attributesMap.put("description", "getDescription");
            attributesMap.put("project_code", "getProjectcode");
            attributesMap.put("status", "getStatusid");
            attributesMap.put("site", "getSiteID");
            attributesMap.put("owner", "getOwnerid");
            attributesMap.put("project_type", "getProjecttypeid");
            attributesMap.put("priority", "getPriorityid");
            attributesMap.put("scheduled_start_time", "getScheduledstarttime");
            attributesMap.put("scheduled_end_time", "getScheduledendtime");
            attributesMap.put("actual_start_time", "getActualstarttime");
            attributesMap.put("actual_end_time", "getActualendtime");
            attributesMap.put("projected_on", "getProjectedend");
            attributesMap.put("created_time", "getCreatedtime");
            attributesMap.put("created_by", "getCreatedby");
            attributesMap.put("estimated_hours", "getEstimatedhours");
            attributesMap.put("actual_hours", "getActualtaskhours");
            attributesMap.put("estimated_cost", "getEstimatedcost");
            attributesMap.put("actual_cost", "getTot_taskhours_cost");
            attributesMap.put("change", "getChangeDetails");
            attributesMap.put("attachments", "getProjectAttachments");
            attributesMap.put("request_count", "getAssociatedRequestCount");
            attributesMap.put("project_template", "getProjectTemplateID");
            attributesMap.put("requested_by", "getRequestedby");
            attributesMap.put("department", "getDepartmentId");
            // udf_fields is added only when the inherited udfMap has entries; a null udfMap would
            // throw NullPointerException here.
            if (!this.udfMap.isEmpty()) {
                attributesMap.put("udf_fields", "getUDFFieldsAsJson");
            }
        }
        // Milestone counts need milestone or project view permission. The milestone check runs
        // first, and the project check runs only if it fails.
        if(getHasMilestoneViewPermission() || getHasProjectViewPermission()) {
            attributesMap.put("milestone_count", "getMileStonesCount");
            attributesMap.put("milestone_pending", "getUnClosedMileStoneCount");
            attributesMap.put("milestone_completed", "getClosedMileStoneCount");
        }
        // Task counts are added for every caller; getHasTaskViewPermission is not consulted here.
        attributesMap.put("task_count", "getTasksCount");
        attributesMap.put("task_pending", "getUnClosedTaskCount");
        attributesMap.put("task_completed", "getClosedTaskCount");
        return attributesMap;
    }
    
}

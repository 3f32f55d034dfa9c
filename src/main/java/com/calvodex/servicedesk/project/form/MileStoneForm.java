/*
 * Holds the fields of one project milestone. Object setters take each raw value as a String or a
 * boxed number, and typed getters return it, with getDisp_ variants that render dates, users,
 * priority and status through CommonUtil. Most setters follow one pattern: an empty or "0" input
 * leaves the field unchanged. Linked setters also fill defaults from each other: the scheduled end
 * seeds the projected end, and a Closed status seeds the actual end time, so the result can depend
 * on the order setters run. Task counts, project details, schedule-difference days, colors, links
 * and permission checks are fetched on demand from the ProjectUtil, TaskSummaryUtils,
 * ProjectPermissionUtil and CommentUtil singletons. The project details and the difference-days
 * map are cached in fields after they are first loaded.
 */
package com.calvodex.servicedesk.project.form;

import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.comment.util.CommentUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class MileStoneForm extends SDPBaseForm
{

private Long projectedend=null;
/**
 * A String is parsed with new Long, so a non-numeric value throws NumberFormatException. "" and
 * "0" (or a Long zero) are skipped and keep the current value, while null clears it. Any other
 * type, such as an Integer, is silently ignored. The other numeric setters share this shape.
 */
public void setProjectedend(Object projectedend){
if((projectedend!=null) &&(projectedend instanceof String) && !("".equals(projectedend)) && !("0".equals(projectedend)))
{ 
this.projectedend= new Long((String)projectedend);
}
else if((projectedend!=null) && (projectedend instanceof Long ) && !("0".equals(projectedend.toString())) )
{
this.projectedend = (Long) projectedend;
}
// Tests the argument rather than the field, so only an explicit null clears a projected end
// already stored.
if((projectedend==null)  )
{
this.projectedend= null;
}
}
public Long getProjectedend(){
return projectedend;
}

/**
 * Passes the possibly null field straight to CommonUtil's date formatter.
 */
public String getDisp_Projectedend() throws Exception
{
return CommonUtil.getInstance().getDispDateFromLong(getProjectedend());
}
private String description=null;
/**
 * Any non-empty String is kept verbatim, and both null and "" clear the field, so an empty input
 * erases an existing description.
 */
public void setDescription(Object description){
if( (description!=null) && (description instanceof String) &&!("".equals(description)) )
{
this.description=(String)description;
}
if( description==null || "".equals(description)  )
{
this.description=null;
}
}
public String getDescription(){
return description;
}

public String getDisp_Description() 
{
return  getDescription();
}

private Integer per_of_completion=null;
/**
 * There is no clearing branch here, so null, "" and "0" all keep the previous percentage and zero
 * is never stored. For example, "50" becomes Integer 50. Besides String, only Integer is accepted,
 * so a Long argument is dropped.
 */
public void setPer_of_completion(Object per_of_completion){
if((per_of_completion!=null) &&(per_of_completion instanceof String) && !("".equals(per_of_completion)) && !("0".equals(per_of_completion)))
{ 
this.per_of_completion= new Integer((String)per_of_completion);
}
else if((per_of_completion!=null) && (per_of_completion instanceof Integer ) && !("0".equals(per_of_completion.toString())) )
{
this.per_of_completion = (Integer) per_of_completion;
}
}
public Integer getPer_of_completion(){
return per_of_completion;
}

public Integer getDisp_Per_of_completion() 
{
return  getPer_of_completion();
}

private Long actualendtime=null;
/**
 * The Closed default only fires if statusid is already set; with statusid still null the equals
 * check fails and the field stays null. setStatusid covers the opposite call order by filling the
 * end time itself.
 */
public void setActualendtime(Object actualendtime) throws Exception{
if((actualendtime!=null) &&(actualendtime instanceof String) && !("".equals(actualendtime)) && !("0".equals(actualendtime)))
{ 
this.actualendtime= new Long((String)actualendtime);
}
else if((actualendtime!=null) && (actualendtime instanceof Long ) && !("0".equals(actualendtime.toString())) )
{
this.actualendtime = (Long) actualendtime;
}
if((actualendtime==null)  )
{
	// a closed milestone without an end time defaults to the end of today
	if(ProjectConfigUtil.getInstance().getProjectStatusID("Closed").equals(statusid))
		this.actualendtime = CommonUtil.getInstance().getEndOfCurrentDay();
	else
		this.actualendtime= null;	
}
}
public Long getActualendtime(){
return actualendtime;
}

public String getDisp_Actualendtime() throws Exception
{
return CommonUtil.getInstance().getDispDateFromLong(getActualendtime());
}
private Long projectid=null;
/**
 * There is no clearing branch, so once set, the project id survives null, "" and "0". The id keys
 * the project-details cache, links and permission checks.
 */
public void setProjectid(Object projectid){
if((projectid!=null) &&(projectid instanceof String) && !("".equals(projectid)) && !("0".equals(projectid)))
{ 
this.projectid= new Long((String)projectid);
}
else if((projectid!=null) && (projectid instanceof Long ) && !("0".equals(projectid.toString())) )
{
this.projectid = (Long) projectid;
}
}
public Long getProjectid(){
return projectid;
}

public Long getDisp_Projectid() 
{
return  getProjectid();
}
private Long milestoneid=null;
/**
 * Keeps its value on null, "" and "0". Every task-count lookup, the recent comment and the
 * milestone link are keyed by this id.
 */
public void setMilestoneid(Object milestoneid){
if((milestoneid!=null) &&(milestoneid instanceof String) && !("".equals(milestoneid)) && !("0".equals(milestoneid)))
{ 
this.milestoneid= new Long((String)milestoneid);
}
else if((milestoneid!=null) && (milestoneid instanceof Long ) && !("0".equals(milestoneid.toString())) )
{
this.milestoneid = (Long) milestoneid;
}
}
public Long getMilestoneid(){
return milestoneid;
}

public Long getDisp_Milestoneid() 
{
return  getMilestoneid();
}
private Long scheduledendtime=null;
public void setScheduledendtime(Object scheduledendtime){
if((scheduledendtime!=null) &&(scheduledendtime instanceof String) && !("".equals(scheduledendtime)) && !("0".equals(scheduledendtime)))
{ 
this.scheduledendtime= new Long((String)scheduledendtime);
}
else if((scheduledendtime!=null) && (scheduledendtime instanceof Long ) && !("0".equals(scheduledendtime.toString())) )
{
this.scheduledendtime = (Long) scheduledendtime;
}
if((scheduledendtime==null)  )
{
this.scheduledendtime= null;
}
// the projected end defaults to the scheduled end
if(this.scheduledendtime != null && this.getProjectedend() == null)
{
	this.setProjectedend(this.scheduledendtime);
}
}
public Long getScheduledendtime(){
return scheduledendtime;
}

public String getDisp_Scheduledendtime() throws Exception
{
return CommonUtil.getInstance().getDispDateFromLong(getScheduledendtime());
}
private Long createdby=null;
public void setCreatedby(Object createdby){
if((createdby!=null) &&(createdby instanceof String) && !("".equals(createdby)) && !("0".equals(createdby)))
{ 
this.createdby= new Long((String)createdby);
}
else if((createdby!=null) && (createdby instanceof Long ) && !("0".equals(createdby.toString())) )
{
this.createdby = (Long) createdby;
}
}
/**
 * A missing creator is reported as the current user from ServiceDeskUtil, but that id is not
 * stored, so the field stays null and every call asks again.
 */
public Long getCreatedby() throws Exception
{
	if(this.createdby == null)
	{
		return ServiceDeskUtil.getInstance().getUserId();
	}
	return createdby;
}

public String getDisp_Createdby() throws Exception
{
return CommonUtil.getInstance().getDispUserName(getCreatedby());
}
private Long createddate=null;
public void setCreateddate(Object createddate){
if((createddate!=null) &&(createddate instanceof String) && !("".equals(createddate)) && !("0".equals(createddate)))
{ 
this.createddate= new Long((String)createddate);
}
else if((createddate!=null) && (createddate instanceof Long ) && !("0".equals(createddate.toString())) )
{
this.createddate = (Long) createddate;
}
}
/**
 * Falls back to System.currentTimeMillis() without storing it, so two calls on a milestone with no
 * creation date can return different values.
 */
public Long getCreateddate(){
if(this.createddate == null)
{
	return System.currentTimeMillis();
}
return createddate;
}

/**
 * Formats through getDispTimeFromLong, whereas the other date fields here use getDispDateFromLong.
 */
public String getDisp_Createddate() throws Exception
{
return CommonUtil.getInstance().getDispTimeFromLong(getCreateddate());
}
private Long scheduledstarttime=null;
public void setScheduledstarttime(Object scheduledstarttime){
if((scheduledstarttime!=null) &&(scheduledstarttime instanceof String) && !("".equals(scheduledstarttime)) && !("0".equals(scheduledstarttime)))
{ 
this.scheduledstarttime= new Long((String)scheduledstarttime);
}
else if((scheduledstarttime!=null) && (scheduledstarttime instanceof Long ) && !("0".equals(scheduledstarttime.toString())) )
{
this.scheduledstarttime = (Long) scheduledstarttime;
}
if((scheduledstarttime==null)  )
{
this.scheduledstarttime= null;
}
}
public Long getScheduledstarttime(){
return scheduledstarttime;
}

public String getDisp_Scheduledstarttime() throws Exception
{
return CommonUtil.getInstance().getDispDateFromLong(getScheduledstarttime());
}
private String title=null;
/**
 * Only a non-empty String is stored. Null and "" both keep the old title, so unlike description,
 * the title cannot be cleared through this setter.
 */
public void setTitle(Object title){
if( (title!=null) && (title instanceof String) &&!("".equals(title)) )
{
this.title=(String)title;
}
}
public String getTitle(){
return title;
}

public String getDisp_Title() 
{
return  getTitle();
}
private Long actualstarttime=null;
public void setActualstarttime(Object actualstarttime){
if((actualstarttime!=null) &&(actualstarttime instanceof String) && !("".equals(actualstarttime)) && !("0".equals(actualstarttime)))
{ 
this.actualstarttime= new Long((String)actualstarttime);
}
else if((actualstarttime!=null) && (actualstarttime instanceof Long ) && !("0".equals(actualstarttime.toString())) )
{
this.actualstarttime = (Long) actualstarttime;
}
if((actualstarttime==null)  )
{
this.actualstarttime= null;
}
}
public Long getActualstarttime(){
return actualstarttime;
}

public String getDisp_Actualstarttime() throws Exception
{
return CommonUtil.getInstance().getDispDateFromLong(getActualstarttime());
}
private Long scheduletaskhours=null;
/**
 * Follows the usual numeric pattern. The field is not listed in getAttributeGettersMap.
 */
public void setScheduletaskhours(Object scheduletaskhours){
if((scheduletaskhours!=null) &&(scheduletaskhours instanceof String) && !("".equals(scheduletaskhours)) && !("0".equals(scheduletaskhours)))
{ 
this.scheduletaskhours= new Long((String)scheduletaskhours);
}
else if((scheduletaskhours!=null) && (scheduletaskhours instanceof Long ) && !("0".equals(scheduletaskhours.toString())) )
{
this.scheduletaskhours = (Long) scheduletaskhours;
}
if((scheduletaskhours==null)  )
{
this.scheduletaskhours= null;
}
}
public Long getScheduletaskhours(){
return scheduletaskhours;
}

public Long getDisp_Scheduletaskhours() 
{
return  getScheduletaskhours();
}
private Long statusid=null;
/**
 * Parses the id like the other setters; null and "0" keep the old status. The Closed check then
 * runs on whatever statusid now holds, whether or not it changed. If there is no actual end time
 * yet, it calls setActualendtime with the end of the current day, which takes that setter's Long
 * branch.
 */
public void setStatusid(Object statusid)throws Exception
{
if((statusid!=null) &&(statusid instanceof String) && !("".equals(statusid)) && !("0".equals(statusid)))
{ 
this.statusid= new Long((String)statusid);
}
else if((statusid!=null) && (statusid instanceof Long ) && !("0".equals(statusid.toString())) )
{
this.statusid = (Long) statusid;
}
if(ProjectConfigUtil.getInstance().getProjectStatusID("Closed").equals(this.statusid) && getActualendtime()==null)
{
	setActualendtime(CommonUtil.getInstance().getEndOfCurrentDay());
}
}
public Long getStatusid(){
return statusid;
}

public String getDisp_Statusid() throws Exception
{
return CommonUtil.getInstance().getDispPorjectStatus(getStatusid());
}
private String duration=null;
/**
 * Stored as free-form text; null and "" are ignored rather than clearing the field.
 */
public void setDuration(Object duration){
if( (duration!=null) && (duration instanceof String) &&!("".equals(duration)) )
{
this.duration=(String)duration;
}
}
public String getDuration(){
return duration;
}

public String getDisp_Duration() 
{
return  getDuration();
}
private Long priorityid=null;
public void setPriorityid(Object priorityid){
if((priorityid!=null) &&(priorityid instanceof String) && !("".equals(priorityid)) && !("0".equals(priorityid)))
{ 
this.priorityid= new Long((String)priorityid);
}
else if((priorityid!=null) && (priorityid instanceof Long ) && !("0".equals(priorityid.toString())) )
{
this.priorityid = (Long) priorityid;
}
if((priorityid==null)  )
{
this.priorityid= null;
}
}
public Long getPriorityid(){
return priorityid;
}

public String getDisp_Priorityid() throws Exception
{
return CommonUtil.getInstance().getDispPriorityName(getPriorityid());
}
private Long ownerid=null;
public void setOwnerid(Object ownerid){
if((ownerid!=null) &&(ownerid instanceof String) && !("".equals(ownerid)) && !("0".equals(ownerid)))
{ 
this.ownerid= new Long((String)ownerid);
}
else if((ownerid!=null) && (ownerid instanceof Long ) && !("0".equals(ownerid.toString())) )
{
this.ownerid = (Long) ownerid;
}
if((ownerid==null)  )
{
this.ownerid= null;
}
}
public Long getOwnerid(){
return ownerid;
}

public String getDisp_Ownerid() throws Exception
{
return CommonUtil.getInstance().getDispUserName(getOwnerid());
}
private Integer milestoneindex=null;
/**
 * Besides String, accepts only Integer; null, "" and "0" keep the old index.
 */
public void setMilestoneindex(Object milestoneindex){
if((milestoneindex!=null) &&(milestoneindex instanceof String) && !("".equals(milestoneindex)) && !("0".equals(milestoneindex)))
{ 
this.milestoneindex= new Integer((String)milestoneindex);
}
else if((milestoneindex!=null) && (milestoneindex instanceof Integer ) && !("0".equals(milestoneindex.toString())) )
{
this.milestoneindex = (Integer) milestoneindex;
}
}
/**
 * Unlike the creator and created-date defaults, the fallback of 1 is written into the field. After
 * the first read, a later null or "0" still leaves 1.
 */
public Integer getMilestoneindex(){
if(milestoneindex == null)
{
	milestoneindex = 1;
}
return milestoneindex;
}

public Integer getDisp_Milestoneindex() 
{
return  getMilestoneindex();
}
private Long actualtaskhours=null;
/**
 * Like estimatedhours, an empty String clears the field as well as null, because the second check
 * runs after the parsing branches skip "". "0" still keeps the old value.
 */
public void setActualtaskhours(Object actualtaskhours){
if((actualtaskhours!=null) &&(actualtaskhours instanceof String) && !("".equals(actualtaskhours)) && !("0".equals(actualtaskhours)))
{ 
this.actualtaskhours= new Long((String)actualtaskhours);
}
else if((actualtaskhours!=null) && (actualtaskhours instanceof Long ) && !("0".equals(actualtaskhours.toString())) )
{
this.actualtaskhours = (Long) actualtaskhours;
}
if((actualtaskhours==null) || ("".equals(actualtaskhours)) )
{
this.actualtaskhours= null;
}
}
public Long getActualtaskhours(){
return actualtaskhours;
}

public Long getDisp_Actualtaskhours() throws Exception
{
return getActualtaskhours();
}
private Long estimatedhours=null;
public void setEstimatedhours(Object estimatedhours){
if((estimatedhours!=null) &&(estimatedhours instanceof String) && !("".equals(estimatedhours)) && !("0".equals(estimatedhours)))
{ 
this.estimatedhours= new Long((String)estimatedhours);
}
else if((estimatedhours!=null) && (estimatedhours instanceof Long ) && !("0".equals(estimatedhours.toString())) )
{
this.estimatedhours = (Long) estimatedhours;
}
if((estimatedhours==null) || ("".equals(estimatedhours)) )
{
this.estimatedhours= null;
}
}
public Long getEstimatedhours(){
return estimatedhours;
}

public Long getDisp_Estimatedhours() throws Exception
{
return getEstimatedhours();
}
/**
 * Wraps the milestone id in a one-element list for ProjectUtil's batch lookup with the flag false,
 * then reads the count keyed by that id. A milestone missing from the result map counts as 0.
 */
public Long getUnAssignedTaskCount() throws Exception
{
	ArrayList list = new ArrayList();
	list.add(getMilestoneid());
	HashMap map = ProjectUtil.getInstance().getEntityAssignedTaskCount(list, "milestone", false);
	Long value = (Long)map.get(getMilestoneid());
	if(value == null)
		value =0L;
	return value;
}
/**
 * Same lookup as getUnAssignedTaskCount, but with the flag true.
 */
public Long getInProgressTaskCount() throws Exception
{
	ArrayList list = new ArrayList();
	list.add(getMilestoneid());
	HashMap map = ProjectUtil.getInstance().getEntityAssignedTaskCount(list, "milestone", true);
	Long value = (Long)map.get(getMilestoneid());
	if(value == null)
		value =0L;
	return value;
}
/**
 * Uses TaskSummaryUtils.getTaskDataCount with the flag true; getOpenTaskCount uses the same call
 * with false, and both default a missing entry to 0.
 */
public Long getClosedTaskCount() throws Exception
{
	ArrayList list = new ArrayList();
	list.add(getMilestoneid());
	HashMap map = TaskSummaryUtils.getInstance().getTaskDataCount(list, "milestone", true);
	Long value = (Long)map.get(getMilestoneid());
	if(value == null)
		value =0L;
	return value;
}
public Long getOpenTaskCount() throws Exception
{
	ArrayList list = new ArrayList();
	list.add(getMilestoneid());
	HashMap map = TaskSummaryUtils.getInstance().getTaskDataCount(list, "milestone", false);
	Long value = (Long)map.get(getMilestoneid());
	if(value == null)
		value =0L;
	return value;
}
/**
 * Runs two separate lookups and adds the results; for example, 3 open plus 2 closed gives 5. The
 * unassigned and in-progress counts are not added.
 */
public Long getTasksCount() throws Exception
{
	return (getOpenTaskCount()+getClosedTaskCount());
}
/**
 * Filled on first use from the project id current at that time. Changing projectid later keeps the
 * earlier project's details.
 */
HashMap projectDetails = null;
private HashMap getProjectDetails() throws Exception
{
	if(projectDetails == null)
		projectDetails = ProjectUtil.getInstance().getProjectTrimmedDetails(this.getProjectid());
	return projectDetails;
}
/**
 * Each project getter loads the cache only when it is empty, then reads a single key: TITLE,
 * PROJECTCODE or OWNERID.
 */
public String getProjectTitle() throws Exception
{
	if(projectDetails == null)
		getProjectDetails();
	return (String)projectDetails.get("TITLE");
}
public String getTrimmedProjectTitle() throws Exception
{
	// Cuts the project title to at most 50 characters through CommonUtil.
	return CommonUtil.getInstance().trimStrLength(this.getProjectTitle(), 50);
}
public String getProjectCode() throws Exception
{
	if(projectDetails == null)
		getProjectDetails();
	return (String)projectDetails.get("PROJECTCODE");
}
public Long getProjectOwnerID() throws Exception
{
	if(projectDetails == null)
		getProjectDetails();
	return (Long)projectDetails.get("OWNERID");
}
public String getDisp_ProjectOwnerID() throws Exception
{
	return CommonUtil.getInstance().getDispUserName(getProjectOwnerID());
}
/**
 * The ids are concatenated straight into the query string, so a null id appears as the text
 * "null".
 */
public String getProjectLink() throws Exception
{
	String url = CommonUtil.getInstance().getBaseServerURL();
	return url+"/ProjectAction.do?submitaction=ViewProject&projectid="+this.getProjectid();
}
public String getMileStoneLink() throws Exception
{
	String url = CommonUtil.getInstance().getBaseServerURL();
	return url+"/MileStoneAction.do?projectid="+this.getProjectid()+"&submitaction=ViewMileStone&milestoneid="+this.getMilestoneid();
}
/**
 * setOwnerid never writes this field; only setPreviousOwner does, so the old owner has to be
 * recorded explicitly.
 */
Long prevOwner = null;
public Long getPreviousOwner() throws Exception
{
	return prevOwner;
}
public void setPreviousOwner(Long ownerid) throws Exception
{
	prevOwner = ownerid;
}
/**
 * The status, owner and projection flags start true, while the schedule flag starts false. Each
 * keeps its value until its setter is called.
 */
private Boolean isStatusChanged = true;
public void setIsStatusChanged(Boolean isStatusChanged)
{
	this.isStatusChanged = isStatusChanged;
}
public Boolean getIsStatusChanged()
{
	return this.isStatusChanged;
}
private Boolean isOwnerChanged = true;
public void setIsOwnerChanged(Boolean isOwnerChanged)
{
	this.isOwnerChanged = isOwnerChanged;
}
public Boolean getIsOwnerChanged()
{
	return this.isOwnerChanged;
}
private Boolean isScheduleChanged = false;
public void setIsScheduleChanged(Boolean isScheduleChanged)
{
	this.isScheduleChanged = isScheduleChanged;
}
public Boolean getIsScheduleChanged()
{
	return this.isScheduleChanged;
}
private Boolean isProjectionChanged = true;
private String comments;

public void setIsProjectionChanged(Boolean isProjectionChanged)
{
	this.isProjectionChanged = isProjectionChanged;
}
public Boolean getIsProjectionChanged()
{
	return this.isProjectionChanged;
}
public String getComments()
{
	return comments;
}
/**
 * Accepts any non-null object and stores its toString(), not only Strings. "" keeps the existing
 * comment, while null clears it.
 */
public void setComments(Object comments)
{

	if(comments!=null && !"".equals(comments)){
		this.comments=comments.toString();
	}
	if(comments==null){
		this.comments=null;
	}
}
public String getDisp_Comments()
{
   return getComments();
}
/**
 * Queried on every call with the entity name "MileStone" and this milestone id; the result is not
 * cached.
 */
public String getRecentComment() throws Exception
{
	return CommentUtil.getInstance().getRecentComment("MileStone",this.getMilestoneid());
}
/**
 * Loaded by the first call to either diff getter, using that call's request and the current
 * scheduled, projected and actual end times. Later calls reuse the map, ignore their own request
 * and do not pick up changed dates.
 */
HashMap diffDaysMap = null;
private void loadDiffDays(HttpServletRequest req) throws Exception{
	diffDaysMap = ProjectUtil.getInstance().getDiffDays(this.getScheduledendtime(), this.getProjectedend(),this.getActualendtime(), req);
}
/**
 * Returns the "scheduleDiff" entry. When it is missing, a new two-slot array of nulls is returned,
 * so indexes 0 and 1 are always present.
 */
public String[] getScheduleEndDiffDays(HttpServletRequest req) throws Exception
{
	
	if(diffDaysMap == null)
	{
		loadDiffDays(req);
	}
	String[] diff = (String[])diffDaysMap.get("scheduleDiff");
	if(diff == null)
	{
		diff = new String[2];
	}
	return diff;
}
/**
 * Same as getScheduleEndDiffDays, but reads the "projectedDiff" entry from the shared map.
 */
public String[] getProjectedEndDiffDays(HttpServletRequest req) throws Exception
{
	
	if(diffDaysMap == null)
	{
		loadDiffDays(req);
	}
	String[] diff = (String[])diffDaysMap.get("projectedDiff");
	if(diff == null)
	{
		diff = new String[2];
	}
	return diff;
}
/**
 * Both colors are looked up per call by category name ("projectstatus" or "priority") and the
 * matching id.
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
 * Passes the project id, this milestone's owner and the project owner from the cached details, so
 * it triggers the project-details load. isDeletable does the same for the DeleteMileStone right.
 */
public Boolean isEditable() throws Exception
{
	return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditMileStone", this.getProjectid(), this.getOwnerid(), this.getProjectOwnerID());
}
public Boolean isDeletable() throws Exception
{
	return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteMileStone", this.getProjectid(), this.getOwnerid(), this.getProjectOwnerID());
}
/**
 * The names match the getter suffixes, e.g. Createddate for getCreateddate. getDateAttributes
 * wraps this shared static array with Arrays.asList, giving a fixed-size list backed by the array.
 */
public static String[] dateAttributes = new String[]{"Actualendtime","Scheduledendtime","Projectedend","Createddate","Scheduledstarttime","Actualstarttime"};
public List<String> getDateAttributes()throws Exception{
	return Arrays.asList(dateAttributes);
}

/**
 * Empty, so getDateTimeAttributes always returns an empty list.
 */
public static String[] dateTimeAttributes = new String[]{};
public List<String> getDateTimeAttributes()throws Exception{
	return Arrays.asList(dateTimeAttributes);
}
/**
 * Either the AddMileStone right on the project, checked with no owner ids, or full edit rights is
 * enough. Deleting an attachment needs edit rights alone.
 */
public Boolean isAllowedToAddAttachment() throws Exception
{
	return ProjectPermissionUtil.getInstance().isUserPermittedTo("AddMileStone", this.getProjectid(), null, null) || this.isEditable();
}
public Boolean isAllowedToDeleteAttachment() throws Exception
{
	return this.isEditable();
}
/**
 * Passes null for the project owner, so unlike the edit and delete checks it does not load the
 * project details.
 */
public Boolean getHasMilestoneViewPermission() throws Exception
{
	return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewMileStone", this.getProjectid(), this.getOwnerid(), null);
}
/**
 * Maps external attribute keys to the names of the getters that supply them. id and title are
 * always included; the rest are added only with view permission. Through these getters, created_by
 * and created_time report the current user and time when unset, and task_count costs two lookups.
 */
public Map getAttributeGettersMap() throws Exception{
	HashMap attributesMap = new HashMap();
	attributesMap.put("id","getMilestoneid");
	attributesMap.put("title","getTitle");
	if(this.getHasMilestoneViewPermission())
	{
		attributesMap.put("description","getDescription");
		attributesMap.put("project","getProjectid");
		attributesMap.put("status","getStatusid");
		attributesMap.put("owner","getOwnerid");
		attributesMap.put("priority","getPriorityid");
		attributesMap.put("scheduled_start_time","getScheduledstarttime");
		attributesMap.put("scheduled_end_time","getScheduledendtime");
		attributesMap.put("actual_start_time","getActualstarttime");
		attributesMap.put("actual_end_time","getActualendtime");
		attributesMap.put("projected_on","getProjectedend");
		attributesMap.put("created_time","getCreateddate");
		attributesMap.put("created_by","getCreatedby");
		attributesMap.put("estimated_hours","getEstimatedhours");
		attributesMap.put("actual_hours","getActualtaskhours");
		attributesMap.put("task_count","getTasksCount");
		attributesMap.put("task_pending","getOpenTaskCount");
		attributesMap.put("task_completed","getClosedTaskCount");
	}
	return attributesMap;
}
}

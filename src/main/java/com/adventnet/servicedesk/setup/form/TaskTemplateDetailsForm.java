/*
 * Holds the editable fields of a task template as a form bean on top of SDPBaseForm. Each setter
 * takes an Object, either a String or an already typed Long, Double or Boolean, and turns it into
 * the stored type; blanks, zeros and nulls are handled field by field. Plain getters return the
 * stored values, and a few substitute a computed default when nothing is stored. The getDisp_
 * methods pass stored ids to the CommonUtil, HdServiceDeskUtil and TaskUtils singletons to get
 * display text. getAttributeGettersMap and toString read the fields only through these getters, so
 * those fallbacks and lookups apply there too.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.HashMap;
import java.util.Map;

public class TaskTemplateDetailsForm extends SDPBaseForm {
    
    private Long ownerid = null;
    /**
     * A numeric String is parsed and a nonzero Long is stored as is. Null, an empty string or
     * anything whose text is "0" clears the owner to null, so "0" and 0L both mean no owner. Any
     * other type, such as an Integer 5, leaves the previous value in place. A non-numeric String
     * makes new Long throw NumberFormatException.
     */
    public void setOwnerid(Object ownerid) {
        if(ownerid != null && ownerid instanceof String && !"".equals(ownerid) && !"0".equals(ownerid) ) {
            this.ownerid = new Long((String)ownerid);
        }else if(ownerid != null && ownerid instanceof Long && !"0".equals(ownerid.toString())) {
            this.ownerid = (Long)ownerid;
        }
        if( ownerid == null || "".equals(ownerid) || "0".equals(ownerid.toString())) {
            this.ownerid = null;
        }
    }

    public Long getOwnerid() {
        return ownerid;
    }

    /**
     * Passes the raw field to CommonUtil, so when no owner is set the lookup receives null.
     */
    public String getDisp_Ownerid() throws Exception{
        return CommonUtil.getInstance().getDispUserName(ownerid);
    }

    private Long createdtime = null;
    /**
     * Unlike setOwnerid there is no clearing branch, so null, "", "0" or 0L all leave the earlier
     * value unchanged.
     */
    public void setCreatedtime(Object createdtime) {
        if(createdtime != null && createdtime instanceof String && !"".equals(createdtime) && !"0".equals(createdtime) ) {
            this.createdtime = new Long((String)createdtime);
        }else if(createdtime != null && createdtime instanceof Long && !"0".equals(createdtime.toString())) {
            this.createdtime = (Long)createdtime;
        }
    }

    /**
     * When nothing is stored, this returns the current clock time without saving it, so two calls
     * on an unset form can return different values.
     */
    public Long getCreatedtime() throws Exception{
	if ( this.createdtime == null ) {
			return System.currentTimeMillis();
 	}
        return createdtime;
    }

    private Long createdby = null;
    public void setCreatedby(Object createdby) {
        if(createdby != null && createdby instanceof String && !"".equals(createdby) && !"0".equals(createdby) ) {
            this.createdby = new Long((String)createdby);
        }else if(createdby != null && createdby instanceof Long && !"0".equals(createdby.toString())) {
            this.createdby = (Long)createdby;
        }
    }

    /**
     * Falls back to the current user's id from ServiceDeskUtil when no creator was set. The
     * fallback is not stored, so getDisp_Createdby still receives null in that case.
     */
    public Long getCreatedby() throws Exception{
	if ( this.createdby == null ) {
	    return ServiceDeskUtil.getInstance().getUserId();
	}
        return createdby;
    }

    public String getDisp_Createdby() throws Exception{
        return CommonUtil.getInstance().getDispUserName(createdby);
    }

    private Long templateid = null;
    /**
     * Once set, this id can only be replaced by another nonzero value, because null, "", "0" and
     * 0L are all ignored.
     */
    public void setTemplateid(Object templateid) {
        if(templateid != null && templateid instanceof String && !"".equals(templateid) && !"0".equals(templateid) ) {
            this.templateid = new Long((String)templateid);
        }else if(templateid != null && templateid instanceof Long && !"0".equals(templateid.toString())) {
            this.templateid = (Long)templateid;
        }
    }

    public Long getTemplateid() {
        return templateid;
    }

    private Long tasktypeid = null;
    /**
     * Null or "" clears the field, but "0" and 0L fall through every branch and keep the previous
     * value. This differs from setOwnerid, where "0" clears.
     */
    public void setTasktypeid(Object tasktypeid) {
         if(tasktypeid != null && tasktypeid instanceof String && !"".equals(tasktypeid) && !"0".equals(tasktypeid)) {
            this.tasktypeid = new Long((String)tasktypeid);
        }else if(tasktypeid != null && tasktypeid instanceof Long && !"0".equals(tasktypeid.toString())) {
            this.tasktypeid = (Long)tasktypeid;
        }
	if( tasktypeid == null || "".equals(tasktypeid)) {
	    this.tasktypeid = null;
	 }
    }

    public Long getTasktypeid() {
        return tasktypeid;
    }

    public String getDisp_Tasktypeid() throws Exception{
        return CommonUtil.getInstance().getDispTasktypeName(tasktypeid);
    }

    /**
     * Starts as the text "0" rather than null, so an untouched form reports a zero duration.
     */
    private String duration = "0";
    /**
     * Only Strings are stored, without parsing. Null or "" sets the field to null, and any
     * non-String value leaves it unchanged.
     */
    public void setDuration(Object duration) {
        if(duration != null && duration instanceof String && !"".equals(duration) ) {
            this.duration = (String)duration;
        }
         if( duration == null || "".equals(duration)) {
            this.duration = null;
        }
    }

    public String getDuration() {
        return duration;
    }

    private String title = null;
    /**
     * No clearing branch: null or "" keeps the old title, whereas setDescription and setComments
     * reset to null.
     */
    public void setTitle(Object title) {
        if(title != null && title instanceof String && !"".equals(title) ) {
            this.title = (String)title;
        }
    }

    public String getTitle() {
        return title;
    }

    private String description = null;
    public void setDescription(Object description) {
        if(description != null && description instanceof String && !"".equals(description) ) {
            this.description = (String)description;
        }
        if( description == null || "".equals(description)) {
            this.description = null;
        }
    }

    public String getDescription() {
        return description;
    }

    /**
     * Shows "-" for a missing description. getAttributeGettersMap uses this method for
     * "description", so that placeholder reaches callers of the map.
     */
    public String getDisp_Description() {
	if ( this.description == null ) {
			return "-";
	 }
        return description;
    }

    private Long statusid = null;
    /**
     * Same rules as setTasktypeid: null or "" clears, while "0" or 0L keeps the previous status.
     */
    public void setStatusid(Object statusid) {
        if(statusid != null && statusid instanceof String && !"".equals(statusid) && !"0".equals(statusid) ) {
            this.statusid = new Long((String)statusid);
        }else if(statusid != null && statusid instanceof Long && !"0".equals(statusid.toString())) {
            this.statusid = (Long)statusid;
        }
	if( statusid == null || "".equals(statusid)) {
	    this.statusid = null;
	 }
    }

    /**
     * When no status is set or HdServiceDeskUtil reports the stored one as inactive, this returns
     * the id StatusUtil gives for "Open" and leaves the field unchanged. If either lookup throws,
     * the trace is printed and the stored value, which may be null, is returned.
     */
    public Long getStatusid() {
	try {
	    if ( this.statusid == null || HdServiceDeskUtil.getInstance().isStatusInactive(this.statusid) ) {
		return StatusUtil.getInstance().getStatusID("Open", null);
	    }
	}catch (Exception e) {
	    e.printStackTrace();
	}
        return statusid;
    }

    public String getDisp_Statusid() throws Exception{
        return CommonUtil.getInstance().getDispStatusName(statusid);
    }

    private Long siteid = null;
    /**
     * The ID suffix is capitalised here, unlike the other accessors, so the bean property is
     * siteID. Null or "" clears the field; "0" or 0L keeps the previous site.
     */
    public void setSiteID(Object siteid) {
        if(siteid != null && siteid instanceof String && !"".equals(siteid) && !"0".equals(siteid) ) {
            this.siteid = new Long((String)siteid);
        }else if(siteid != null && siteid instanceof Long && !"0".equals(siteid.toString())) {
            this.siteid = (Long)siteid;
        }
        if( siteid == null || "".equals(siteid)) {
            this.siteid = null;
        }
    }

    public Long getSiteID() {
        return siteid;
    }

    /**
     * An unset site becomes key 0L for the lookup. The key is a Long, so the map from getUserSites
     * must be keyed by Long values for a match. A missing entry yields null.
     */
    public String getDisp_Site() throws Exception{
	Long siteid = getSiteID();
	if ( siteid == null ) {
	    siteid = 0L;
	}
	Map sites = HdServiceDeskUtil.getInstance().getUserSites( ServiceDeskUtil.getInstance().getUserId() );
	return (String)sites.get(siteid);
    }

    private Long groupid = null;
    /**
     * Follows the same rules as setOwnerid: null, "", "0" and 0L all clear the group.
     */
    public void setGroupid(Object groupid) {
	if(groupid != null && groupid instanceof String && !"".equals(groupid) && !"0".equals(groupid) ) {
            this.groupid = new Long((String)groupid);
        }else if(groupid != null && groupid instanceof Long && !"0".equals(groupid.toString())) {
            this.groupid = (Long)groupid;
        }
	if( groupid == null || "".equals(groupid) || "0".equals(groupid.toString())) {
	    this.groupid = null;
	 }
    }

    public Long getGroupid() {
        return groupid;
    }

    public String getDisp_Groupid() throws Exception{
        return CommonUtil.getInstance().getDispGroupName(getGroupid());
    }

    /**
     * The misspelling carries through to the getter and setter names and to the getter string in
     * getAttributeGettersMap, so renaming it means changing all of them together.
     */
    private Double addtional_cost = 0.0;
    /**
     * "12.5" becomes 12.5 and null or "" reset to 0.0. The String "0" and a Double whose text is
     * "0.0" keep the previous value, while the String "0.0" passes the first test and is parsed to
     * 0.0.
     */
    public void setAddtional_cost(Object addtional_cost) {
        if(addtional_cost != null && addtional_cost instanceof String && !"".equals(addtional_cost) && !"0".equals(addtional_cost) ) {
            this.addtional_cost = new Double((String)addtional_cost);
        }else if(addtional_cost != null && addtional_cost instanceof Double && !"0.0".equals(addtional_cost.toString())) {
            this.addtional_cost = (Double)addtional_cost;
        }
        if( addtional_cost == null || "".equals(addtional_cost)) {
            this.addtional_cost = 0.0;
        }
    }

    public Double getAddtional_cost() {
        return addtional_cost;
    }

    private Long priorityid = null;
    /**
     * Follows setTasktypeid: null or "" clears, while "0" and 0L leave the previous priority.
     */
    public void setPriorityid(Object priorityid) {
        if(priorityid != null && priorityid instanceof String && !"".equals(priorityid) && !"0".equals(priorityid) ) {
            this.priorityid = new Long((String)priorityid);
        }else if(priorityid != null && priorityid instanceof Long && !"0".equals(priorityid.toString())) {
            this.priorityid = (Long)priorityid;
        }
        if( priorityid == null || "".equals(priorityid)) {
            this.priorityid = null;
        }
    }

    public Long getPriorityid() {
        return priorityid;
    }

    public String getDisp_Priorityid() throws Exception{
        return CommonUtil.getInstance().getDispPriorityName(priorityid);
    }

    private String comments = null;
    /**
     * Null or "" resets to null, which getDisp_Comments then shows as "-".
     */
    public void setComments(Object comments) {
        if(comments != null && comments instanceof String && !"".equals(comments) ) {
            this.comments = (String)comments;
        }
        if( comments == null || "".equals(comments)) {
            this.comments = null;
        }
    }

    public String getComments() {
        return comments;
    }

    public String getDisp_Comments() {
	if ( getComments() == null ) {
	    return "-";
	}
        return getComments();
    }
    
    @Override
    public String toString() {
	StringBuffer str = new StringBuffer();
	try {
	    str.append("Title : "+this.getTitle()+"\n");
	    str.append("Description : "+this.getDisp_Description()+"\n");
	    str.append("Createdby : "+this.getDisp_Createdby()+"\n");
	    str.append("Createdtime : "+this.getCreatedtime()+"\n");
	    str.append("Ownerid : "+this.getDisp_Ownerid()+"\n");
	    str.append("Tasktypeid : "+this.getDisp_Tasktypeid()+"\n");
	    str.append("Statusid : "+this.getDisp_Statusid()+"\n");
	    str.append("Addtional_cost : "+this.getAddtional_cost()+"\n");
	    str.append("Priorityid : "+this.getDisp_Priorityid()+"\n");
	    str.append("Comments : "+this.getDisp_Comments()+"\n");
	    str.append("siteVisit : "+this.getSiteVisit()+"\n");
	}catch(Exception e) {
	    e.printStackTrace();
	}

	return str.toString();
    }
    private Boolean siteVisit = false;
    /**
     * Any non-null value whose text is not "false", ignoring case, counts as true. For example
     * "on", "1" and even "" give true, while null and Boolean.FALSE give false.
     */
    public void setSiteVisit(Object siteVisit) {
        if(siteVisit != null && !"false".equalsIgnoreCase(siteVisit.toString()) ) {
            this.siteVisit = true;
        }else {
            this.siteVisit = false;
        }
    }

    public Boolean getSiteVisit() {
        return siteVisit;
    }

    private Long estimatedEffortDays = 0L;
    /**
     * Here "0" is accepted and parsed, unlike most id setters. Null or "" resets to 0L, and a
     * non-Long, non-String value keeps the old count. The hours and minutes setters below follow
     * the same rules.
     */
    public void setEstimatedEffortDays(Object estimatedEffortDays) {
        if(estimatedEffortDays != null && estimatedEffortDays instanceof String && !"".equals(estimatedEffortDays) ) {
            this.estimatedEffortDays = new Long((String)estimatedEffortDays);
        }else if(estimatedEffortDays != null && estimatedEffortDays instanceof Long ) {
            this.estimatedEffortDays = (Long)estimatedEffortDays;
        }
	if( estimatedEffortDays == null || "".equals(estimatedEffortDays)) {
            this.estimatedEffortDays = 0L;
        }
    }

    public Long getEstimatedEffortDays() {
        return estimatedEffortDays;
    }

    /**
     * All three effort parts go to TaskUtils together, and the last argument selects the unit. The
     * hours, minutes and combined display getters differ only in that argument, which is null for
     * the combined one.
     */
    public String getDisp_EstimatedEffortDays() throws Exception{
        return TaskUtils.getInstance().getEstimatedEffortDisplayString(getEstimatedEffortDays(),getEstimatedEffortHours(), getEstimatedEffortMinutes(),"days");
    }

    private Long estimatedEffortHours = 0L;
    public void setEstimatedEffortHours(Object estimatedEffortHours) {
	if(estimatedEffortHours != null && estimatedEffortHours instanceof String && !"".equals(estimatedEffortHours) ) {
            this.estimatedEffortHours = new Long((String)estimatedEffortHours);
        }else if(estimatedEffortHours != null && estimatedEffortHours instanceof Long ) {
            this.estimatedEffortHours = (Long)estimatedEffortHours;
        }
        if( estimatedEffortHours == null || "".equals(estimatedEffortHours)) {
            this.estimatedEffortHours = 0L;
        }
    }

    public Long getEstimatedEffortHours() {
        return estimatedEffortHours;
    }

    public String getDisp_EstimatedEffortHours() throws Exception{
        return TaskUtils.getInstance().getEstimatedEffortDisplayString(getEstimatedEffortDays(),getEstimatedEffortHours(), getEstimatedEffortMinutes(),"hours");
    }

    private Long estimatedEffortMinutes = 0L;
    public void setEstimatedEffortMinutes(Object estimatedEffortMinutes) {
        if(estimatedEffortMinutes != null && estimatedEffortMinutes instanceof String && !"".equals(estimatedEffortMinutes) ) {
            this.estimatedEffortMinutes = new Long((String)estimatedEffortMinutes);
        }else if(estimatedEffortMinutes != null && estimatedEffortMinutes instanceof Long ) {
            this.estimatedEffortMinutes = (Long)estimatedEffortMinutes;
        }
        if( estimatedEffortMinutes == null || "".equals(estimatedEffortMinutes)) {
            this.estimatedEffortMinutes = 0L;
        }
    }

    public Long getEstimatedEffortMinutes() {
        return estimatedEffortMinutes;
    }

    public String getDisp_EstimatedEffortMinutes() throws Exception{
        return TaskUtils.getInstance().getEstimatedEffortDisplayString(getEstimatedEffortDays(),getEstimatedEffortHours(), getEstimatedEffortMinutes(),"minutes");
    }

    private Long estimatedEffort = 0L;
    /**
     * Any String is parsed, so "" reaches new Long and throws NumberFormatException. Null sets the
     * field to null, unlike the days, hours and minutes setters, which reset to 0L.
     */
    public void setEstimatedEffort(Object estimatedEffort) {
        if(estimatedEffort != null && estimatedEffort instanceof String  ) {
            this.estimatedEffort = new Long((String)estimatedEffort);
        }else if(estimatedEffort instanceof Long ) {
            this.estimatedEffort = (Long)estimatedEffort;
        }
	if( estimatedEffort == null ) {
            this.estimatedEffort = null;
        }
    }

    public Long getEstimatedEffort() {
        return estimatedEffort;
    }

    /**
     * Builds its text from days, hours and minutes only. The estimatedEffort field itself is never
     * read here.
     */
    public String getDisp_EstimatedEffort() throws Exception{
        return TaskUtils.getInstance().getEstimatedEffortDisplayString(getEstimatedEffortDays(),getEstimatedEffortHours(), getEstimatedEffortMinutes(),null);
    }

    private  Long markedTechnicianID = null   ;
    /**
     * The Strings "-1" and "" leave the previous value, and "0" clears it. Any Long, including 0L,
     * is stored, because comparing "0" with a Long is never equal.
     */
    public void setMarkedTechnicianID(Object markedTechnicianID){
        if(markedTechnicianID != null && markedTechnicianID instanceof String && !markedTechnicianID.equals("-1") && !markedTechnicianID.equals("0") && !markedTechnicianID.equals("") ) {
            this.markedTechnicianID = new Long((String)markedTechnicianID);
        }else if(markedTechnicianID instanceof Long && markedTechnicianID != null) {
            this.markedTechnicianID = (Long)markedTechnicianID;
        }
        if( markedTechnicianID == null || "0".equals(markedTechnicianID)) {
            this.markedTechnicianID = null;
        }
    }

    public Long getMarkedTechnicianID(){
        return this.markedTechnicianID;
    }

    public String getDisp_MarkedTechnicianID() throws Exception{
		return CommonUtil.getInstance().getDispUserName(getMarkedTechnicianID());
    }

    private  Long markedGroupID = null   ;
    /**
     * Same rules as setMarkedTechnicianID, applied to the marked group.
     */
    public void setMarkedGroupID(Object markedGroupID){
        if(markedGroupID != null && markedGroupID instanceof String && !markedGroupID.equals("-1") && !markedGroupID.equals("0") && !markedGroupID.equals("") ) {
            this.markedGroupID = new Long((String)markedGroupID);
        }else if( markedGroupID instanceof Long && markedGroupID != null) {
            this.markedGroupID = (Long)markedGroupID;
        }
        if( markedGroupID == null || "0".equals(markedGroupID)) {
            this.markedGroupID = null;
        }
    }

    public Long getMarkedGroupID(){
        return this.markedGroupID;
    }

    public String getDisp_MarkedGroupID() throws Exception{
        return CommonUtil.getInstance().getDispGroupName(getMarkedGroupID());
    }

    /**
     * True as soon as either a marked group or a marked technician is present.
     */
    public Boolean getIsGroupTechMarked(){
        if(getMarkedGroupID() == null && getMarkedTechnicianID() == null){
            return false;
        }
        return true;
    }

    /**
     * The option shows when something is already marked, or when neither a group nor an owner is
     * assigned. It is hidden only when an owner or group is set and nothing is marked.
     */
    public Boolean getShowMarkAssignOption(){
        if(getIsGroupTechMarked()){
            return true;
        }
        if(getGroupid() == null && getOwnerid() == null){
            return true;
        }
        return false;
    }

    /**
     * Returns a new map from attribute keys to getter names on this class on each call. The names
     * are plain Strings, so the compiler does not check them against the methods. Several entries
     * point at getters with fallbacks or display formatting, such as status, created_by,
     * description and estimated_effort, so those keys yield derived values rather than raw fields.
     */
    public Map getAttributeGettersMap() throws Exception{
	HashMap attributesMap = new HashMap();
	attributesMap.put("id","getTemplateid");
	attributesMap.put("title","getTitle");
	attributesMap.put("description","getDisp_Description");
	attributesMap.put("comments","getDisp_Comments");
	attributesMap.put("task_type","getTasktypeid");
	attributesMap.put("site","getSiteID");
	attributesMap.put("status","getStatusid");
	attributesMap.put("priority","getPriorityid");
	attributesMap.put("additional_cost","getAddtional_cost");
	attributesMap.put("group","getGroupid");
	attributesMap.put("owner","getOwnerid");
    attributesMap.put("marked_owner","getMarkedTechnicianID");
    attributesMap.put("marked_group","getMarkedGroupID");
        attributesMap.put("estimated_effort","getDisp_EstimatedEffort");
	attributesMap.put("estimated_effort_minutes","getEstimatedEffortMinutes");
	attributesMap.put("estimated_effort_hours","getEstimatedEffortHours");
	attributesMap.put("estimated_effort_days","getEstimatedEffortDays");
	attributesMap.put("created_by","getCreatedby");
	attributesMap.put("created_time","getCreatedtime");

	return attributesMap;
    }
}

/*
 * Holds one work log entry: time spent, start and end times, charges, creator, technician and the
 * request, problem, change or task it belongs to. Setters take Object so that raw form strings and
 * typed Long or Double values can both be passed in, and most of them ignore blank or zero input
 * and keep the earlier value. Each field has a raw getter and a getDisp_ getter for output, and
 * getAttributeGettersMap maps output keys to those getter names. The generic entity id and the
 * four entity-specific ids update each other. Several getters fill in defaults when a field is
 * unset: the current time, the current user or a global config value.
 */
package com.calvodex.servicedesk.common.form;

import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class WorkLogForm extends WorkLogAdditionalFieldForm{
	/**
	 * Stays null until a non-zero id is set.
	 */
	private Long chargeid = null;

	/**
	 * A non-empty String other than "0" is parsed, and a non-numeric one throws
	 * NumberFormatException. A Long other than 0 is stored as is, and null clears the field.
	 * Anything else, such as "", "0", 0L or another type, leaves the previous value in place.
	 */
	public void setChargeid(Object chargeid) {
		if (chargeid != null && chargeid instanceof String
				&& !"".equals(chargeid) && !"0".equals(chargeid)) {
			this.chargeid = new Long((String) chargeid);
		} else if (chargeid != null && chargeid instanceof Long
				&& !"0".equals(chargeid.toString())) {
			this.chargeid = (Long) chargeid;
		}
		if (chargeid == null) {
			this.chargeid = null;
		}
	}

	public Long getChargeid() {
		return this.chargeid;
	}

	/**
	 * String concatenation turns a null id into the text "null".
	 */
	public String getDisp_Chargeid() {
		return getChargeid() + "";
	}
	
	private Long createdtime = null;

	/**
	 * Same parsing as setChargeid, except that null does not clear a value already set.
	 */
	public void setCreatedtime(Object createdtime) {
		if (createdtime != null && createdtime instanceof String
				&& !"".equals(createdtime) && !"0".equals(createdtime)) {
			this.createdtime = new Long((String) createdtime);
		} else if (createdtime != null && createdtime instanceof Long
				&& !"0".equals(createdtime.toString())) {
			this.createdtime = (Long) createdtime;
		}
	}

	/**
	 * The fallback is not stored, so while the field is unset each call can return a different
	 * time.
	 */
	public Long getCreatedtime() {
		if (createdtime == null) {
			return System.currentTimeMillis();
		}
		return this.createdtime;
	}

	public String getDisp_Createdtime() {
		return getCreatedtime() + "";
	}

	private Long createdby = null;

	public void setCreatedby(Object createdby) {
		if (createdby != null && createdby instanceof String
				&& !"".equals(createdby) && !"0".equals(createdby)) {
			this.createdby = new Long((String) createdby);
		} else if (createdby != null && createdby instanceof Long
				&& !"0".equals(createdby.toString())) {
			this.createdby = (Long) createdby;
		}
	}

	/**
	 * When no creator was set, this returns the current user's id from ServiceDeskUtil on every
	 * call, without storing it.
	 */
	public Long getCreatedby() throws Exception {
		if (createdby == null) {
			return ServiceDeskUtil.getInstance().getUserId();
		}
		return this.createdby;
	}

	public String getDisp_Createdby() throws Exception {
		return CommonUtil.getInstance().getDispUserName(getCreatedby());
	}

	private Long technicianid = null;

	public void setTechnicianid(Object technicianid) {
		if (technicianid != null && technicianid instanceof String && !"".equals(technicianid) && !"0".equals(technicianid)) {
			this.technicianid = new Long((String) technicianid);
		}
		else if (technicianid != null && technicianid instanceof Long && !"0".equals(technicianid.toString())) 
		{	
			this.technicianid = (Long) technicianid;
		}
	}

	public Long getTechnicianid() {
		return this.technicianid;
	}


	/**
	 * Returns null when no technician is set, so the name lookup never receives null.
	 */
	public String getDisp_Technicianid() throws Exception {
		if (getTechnicianid() != null) {
			return CommonUtil.getInstance().getDispUserName(getTechnicianid());
		}
		return null;
	}

	/**
	 * Starts at 0 and the setter never assigns null.
	 */
	private Long timespent = 0L;

	/**
	 * Unlike the other numeric setters, "0" and 0L are accepted here, so time spent can be reset
	 * to zero. An empty string, null or another type leaves the value unchanged.
	 */
	public void setTimespent(Object timespent) {
		if (timespent != null) {
			if (timespent instanceof String && !"".equals(timespent)) {
				this.timespent = new Long((String) timespent);
			} else if (timespent instanceof Long) {
				this.timespent = (Long) timespent;
			}
		}
	}

	public Long getTimespent() {
		return this.timespent;
	}

	/**
	 * The Long is passed to CommonUtil's millis-to-hours/minutes formatter with no request.
	 */
	public String getDisp_Timespent() throws Exception {
		if (getTimespent() != null) {
			return CommonUtil.getInstance().getHrs_MinsFromMillis(
					getTimespent(), (HttpServletRequest) null);
		}
		return null;
	}

	private Double tech_charge = 0.0;

	/**
	 * null or "" resets the charge to 0.0, while the String "0" leaves the old value. A Double
	 * zero prints as "0.0", not "0", so it passes the check and is stored. For example,
	 * setTech_charge(0.0) stores 0.0, but setTech_charge("0") keeps whatever was there before.
	 */
	public void setTech_charge(Object tech_charge) {
		if(tech_charge != null && tech_charge instanceof String && !"".equals(tech_charge) && !"0".equals(tech_charge)){
            this.tech_charge = new Double((String) tech_charge);
        }
		else if (tech_charge != null
				&& tech_charge instanceof Double
				&& !"0".equals(tech_charge.toString())) {
			this.tech_charge = (Double) tech_charge;
		}
		if (tech_charge == null || "".equals(tech_charge)) {
			this.tech_charge = 0.0;
		}
	}

	public Double getTech_charge() throws Exception {
		return this.tech_charge;
	}

	public String getDisp_Tech_charge() throws Exception {
		return getTech_charge() + "";
	}

	private String description = null;

	/**
	 * A null or empty value clears the description. A non-String object leaves it unchanged.
	 */
	public void setDescription(Object description) {
		if (description != null && description instanceof String
				&& !"".equals(description)) {
			this.description = (String) description;
		}
		if (description == null || "".equals(description)) {
			this.description = null;
		}
	}

	public String getDescription() {
		return this.description;
	}

	public String getDisp_Description() {
		return this.getDescription();
	}

	private Double other_charge = 0.0;

	/**
	 * Same rules as setTech_charge: null or "" gives 0.0, "0" is ignored, and any Double, zero
	 * included, is stored.
	 */
	public void setOther_charge(Object other_charge) {
		if (other_charge != null
				&& other_charge instanceof String
				&& !"".equals(other_charge) && !"0".equals(other_charge)) {
			this.other_charge = new Double((String) other_charge);
		} else if (other_charge != null
				&& other_charge instanceof Double
				&& !"0".equals(other_charge.toString())) {
			this.other_charge = (Double) other_charge;
		}
		if (other_charge == null || "".equals(other_charge)) {
			this.other_charge = 0.0;
		}
	}

	public Double getOther_charge() {
		return this.other_charge;
	}

	public String getDisp_Other_charge() {
		return getOther_charge() + "";
	}

	private Double total_charge = 0.0;

	/**
	 * Same rules as setTech_charge. A stored 0.0 makes getTotal_charge derive the total instead of
	 * using it.
	 */
	public void setTotal_charge(Object total_charge) {
		if (total_charge != null
				&& total_charge instanceof String && !"".equals(total_charge)
				&& !"0".equals(total_charge)) {
			this.total_charge = new Double((String) total_charge);
		} else if (total_charge != null
				&& total_charge instanceof Double
				&& !"0".equals(total_charge.toString())) {
			this.total_charge = (Double) total_charge;
		}
		if (total_charge == null || "".equals(total_charge)) {
			this.total_charge = 0.0;
		}
	}

	/**
	 * When the total is 0.0, it is computed as other charge plus tech charge and written back to
	 * the field. For example, tech 10.0 and other 2.5 give 12.5, which is then kept even if either
	 * charge changes later. An explicitly set total such as "5" is returned unchanged.
	 */
	public Double getTotal_charge() throws Exception {
		if(this.total_charge.equals(0.0)) {
			total_charge = this.getOther_charge() + this.getTech_charge();
		}
		return this.total_charge;
	}

	public String getDisp_Total_charge() throws Exception {
		return getTotal_charge() + "";
	}

	private Long ts_endtime = null;

	/**
	 * Like setChargeid, but null does not clear the field.
	 */
	public void setTs_endtime(Object ts_endtime) {
		if (ts_endtime != null && ts_endtime instanceof String
				&& !"".equals(ts_endtime) && !"0".equals(ts_endtime)) {
			this.ts_endtime = new Long((String) ts_endtime);
		} else if (ts_endtime != null && ts_endtime instanceof Long
				&& !"0".equals(ts_endtime.toString())) {
			this.ts_endtime = (Long) ts_endtime;
		}
	}

	public Long getTs_endtime() {
		return this.ts_endtime;
	}

	/**
	 * Formatted by CommonUtil and may pass null when no end time was set.
	 */
	public String getDisp_Ts_endtime() throws Exception {
		return CommonUtil.getInstance().getDispTimeFromLong(getTs_endtime());
	}

	private Long ts_starttime = null;

	public void setTs_starttime(Object ts_starttime) {
		if (ts_starttime != null
				&& ts_starttime instanceof String
				&& !"".equals(ts_starttime) && !"0".equals(ts_starttime)) {
			this.ts_starttime = new Long((String) ts_starttime);
		} else if (ts_starttime != null
				&& ts_starttime instanceof Long
				&& !"0".equals(ts_starttime.toString())) {
			this.ts_starttime = (Long) ts_starttime;
		}
	}

	public Long getTs_starttime() {
		return this.ts_starttime;
	}

	public String getDisp_Ts_starttime() throws Exception {
		return CommonUtil.getInstance().getDispTimeFromLong(getTs_starttime());
	}

	private String associatedEntity = null;

	/**
	 * A null or empty value is ignored, so once an entity type is set it can only be replaced, not
	 * cleared.
	 */
	public void setAssociatedEntity(Object associatedEntity) {
		if (associatedEntity != null && associatedEntity instanceof String
				&& !"".equals(associatedEntity)) {
			this.associatedEntity = (String) associatedEntity;
		}
	}

	public String getAssociatedEntity() {
		return this.associatedEntity;
	}

	/**
	 * Requires an associated entity to be set, because toString is called on the getter's result.
	 */
	public String getDisp_AssociatedEntity() {
		return this.getAssociatedEntity().toString();
	}

	private Long associatedEntityID = null;

	/**
	 * Parses like the other id setters, then copies the stored id into the field that matches the
	 * current entity type. It checks the field rather than the argument, so an ignored input such
	 * as "0" still copies the earlier id. The entity type has to be set first: with type
	 * "problem", setAssociatedEntityID("42") sets problemid to 42, but with no type set, no
	 * specific id is touched.
	 */
	public void setAssociatedEntityID(Object associatedEntityID) {
		if (associatedEntityID != null
				&& associatedEntityID instanceof String
				&& !"".equals(associatedEntityID) && !"0".equals(associatedEntityID)) {
			this.associatedEntityID = new Long((String) associatedEntityID);
		} else if (associatedEntityID != null
				&& associatedEntityID instanceof Long
				&& !"0".equals(associatedEntityID.toString())) {
			this.associatedEntityID = (Long) associatedEntityID;
		}
		// keep the entity-specific id in sync with the associated entity type
		if(this.associatedEntityID != null){
			if ("request".equals(getAssociatedEntity())) {
				setRequestid(this.associatedEntityID);
			}
			if ("problem".equals(getAssociatedEntity())) {
				setProblemid(this.associatedEntityID);
			}
			if ("change".equals(getAssociatedEntity())) {
				setChangeid(this.associatedEntityID);
			}
			if ("task".equals(getAssociatedEntity())) {
				setTaskid(this.associatedEntityID);
			}
		}
	}

	public Long getAssociatedEntityID() {
		return this.associatedEntityID;
	}

	public String getDisp_AssociatedEntityID() {
		return this.getAssociatedEntityID().toString();
	}

	private Long taskid = null;

	/**
	 * The task id also becomes the generic associated id and switches the entity type to "task".
	 * Ids set earlier for a request, problem or change are not cleared, so several specific ids
	 * can be non-null while the entity type names only the last one set.
	 */
	public void setTaskid(Object taskid) {
		if (taskid != null && taskid instanceof String && !"".equals(taskid) && !"0".equals(taskid)) {
			this.taskid = this.associatedEntityID = new Long((String) taskid);
			this.setAssociatedEntity("task");
		} else if (taskid != null && taskid instanceof Long && !"0".equals(taskid.toString())) {
			this.taskid = this.associatedEntityID = (Long) taskid;
			this.setAssociatedEntity("task");
		}
	}

	public Long getTaskid() {
		return this.taskid;
	}

	public Long getDisp_Taskid() {
		return this.getTaskid();
	}

	private Long requestid = null;

	/**
	 * Same pattern as setTaskid, with the entity type "request".
	 */
	public void setRequestid(Object requestid) {
		if (requestid != null && requestid instanceof String && !"".equals(requestid) && !"0".equals(requestid)) {
			this.requestid = this.associatedEntityID = new Long((String) requestid);
			this.setAssociatedEntity("request");
		} else if (requestid != null && requestid instanceof Long && !"0".equals(requestid.toString())) {
			this.requestid = this.associatedEntityID = (Long) requestid;
			this.setAssociatedEntity("request");
		}
	}

	public Long getRequestid() {
		return this.requestid;
	}

	/**
	 * Unlike the problem and change display getters, this one has no fallback to the generic id.
	 */
	public Long getDisp_Requestid() {
		return this.requestid;
	}

	private Long problemid = null;

	/**
	 * Same pattern as setTaskid, with the entity type "problem".
	 */
	public void setProblemid(Object problemid) {
		if (problemid != null && problemid instanceof String && !"".equals(problemid) && !"0".equals(problemid)) {
			this.problemid = this.associatedEntityID = new Long((String) problemid);
			this.setAssociatedEntity("problem");
		} else if (problemid != null && problemid instanceof Long && !"0".equals(problemid.toString())) {
			this.problemid = this.associatedEntityID = (Long) problemid;
			this.setAssociatedEntity("problem");
		}
	}

	public Long getProblemid() {
		return this.problemid;
	}

	/**
	 * Falls back to the generic entity id when no problem id was set directly.
	 */
	public Long getDisp_Problemid() {
		return (problemid != null) ? this.problemid : this.associatedEntityID;
	}

	private Long changeid = null;

	/**
	 * Same pattern as setTaskid, with the entity type "change".
	 */
	public void setChangeid(Object changeid) {
		if (changeid != null && changeid instanceof String && !"".equals(changeid) && !"0".equals(changeid)) {
			this.changeid = this.associatedEntityID = new Long((String) changeid);
			this.setAssociatedEntity("change");
		} else if (changeid != null && changeid instanceof Long && !"0".equals(changeid.toString())) {
			this.changeid = this.associatedEntityID = (Long) changeid;
			this.setAssociatedEntity("change");			
		}
	}

	public Long getChangeid() {
		return this.changeid;
	}

	public Long getDisp_Changeid() {
		return (changeid != null)?this.changeid:this.associatedEntityID;
	}

	private String addTimeForLinkedRequests = null;

	/**
	 * Any non-null value is cast to String, so a non-String argument throws ClassCastException.
	 */
	public void setAddTimeForLinkedRequests(Object addTimeForLinkedRequests) {
		if (addTimeForLinkedRequests != null) {
			this.addTimeForLinkedRequests = (String) addTimeForLinkedRequests;
		}
	}

	public String getAddTimeForLinkedRequests() {
		return this.addTimeForLinkedRequests;
	}

	public String getDisp_AddTimeForLinkedRequests() {
		return this.getAddTimeForLinkedRequests();
	}
	
	private Long worklogtypeid = null;
	
	/**
	 * Like setChargeid: null clears the field, while "" or "0" leaves it unchanged.
	 */
	public void setWorklogtypeid(Object worklogtypeid) {
		if (worklogtypeid != null && worklogtypeid instanceof String
				&& !"".equals(worklogtypeid) && !"0".equals(worklogtypeid)) {
			this.worklogtypeid = new Long((String) worklogtypeid);
		} else if (worklogtypeid != null && worklogtypeid instanceof Long
				&& !"0".equals(worklogtypeid.toString())) {
			this.worklogtypeid = (Long) worklogtypeid;
		}
		if (worklogtypeid == null) {
			this.worklogtypeid = null;
		}
	}

	public Long getWorklogtypeid() {
		return this.worklogtypeid;
	}

	/**
	 * The display value is the type name looked up in WorkLogUtil by id, and the id may be null.
	 */
	public String getDisp_Worklogtypeid() throws Exception {
		return WorkLogUtil.getInstance().getWorkLogType(getWorklogtypeid());
	}
	
	/**
	 * Cached result of getTaskDetails.
	 */
	private TaskDetailsForm taskForm=null;
	/**
	 * The task details are loaded once, and only when the entity type is "task". Otherwise null is
	 * returned. The cached form is kept even if the entity type or id changes afterwards.
	 */
	public TaskDetailsForm getTaskDetails()	throws Exception {
			if(("task").equals(getAssociatedEntity()) && (taskForm==null)){
				taskForm = TaskUtils.getInstance().getTaskDetails(getAssociatedEntityID());
			}
			return taskForm;
	}
	
	private String module = null;
	public String getModule() {
		return this.module;
	}

	public String getDisp_Module() {
		return getModule();
	}
	
	/**
	 * A null argument is stored as the text "null", not as null.
	 */
	public void setModule(Object module) {
		this.module = (module+"");
	}
	
	/**
	 * Each entry is a getter suffix: "Ts_endtime" refers to getTs_endtime. The lists below are
	 * fixed-size views backed by these public static arrays.
	 */
	public static String[] dateAttributes = new String[] {};

	public List<String> getDateAttributes() throws Exception {
		return Arrays.asList(dateAttributes);
	}

	public static String[] dateTimeAttributes = new String[] {"Ts_endtime","Ts_starttime","Createdtime"};

	public List<String> getDateTimeAttributes() throws Exception {
		return Arrays.asList(dateTimeAttributes);
	}
	
	private String markFirstResponse;
	
	/**
	 * Any non-null value is cast to String, and a non-String throws ClassCastException.
	 */
	public void setMarkFirstResponse(Object markFirstResponse) {
		if (markFirstResponse != null) {
			this.markFirstResponse = (String) markFirstResponse;
		}
	}

	public String getMarkFirstResponse() {
		return this.markFirstResponse;
	}

	public String getDisp_MarkFirstResponse() {
		return this.markFirstResponse;
	}
	
	private Long requestRespondedTime = null;
	/**
	 * Unlike the other setters, this one takes a Long and stores it without checks, null included.
	 */
	public void setRequestRespondedTime(Long requestRespondedTime) {
			this.requestRespondedTime = requestRespondedTime;
	}
	public Long getRequestRespondedTime() {
		return this.requestRespondedTime;
	}
	public String getDisp_RequestRespondedTime() throws Exception {
		return getRequestRespondedTime()+"";
	}
	
	private Boolean inc_nonOperationalHours = null;
	/**
	 * Only a value whose toString is exactly "true" gives true. null, "TRUE" and anything else
	 * give false. Any call to this setter therefore stops the getter from reading the global
	 * config.
	 */
	public void setInc_nonOperationalHours(Object inc_nonOperationalHours) {
		if (inc_nonOperationalHours != null && inc_nonOperationalHours.toString().equals("true")) {
			this.inc_nonOperationalHours = true;
		} else {
			this.inc_nonOperationalHours = false;
		}
	}

	/**
	 * While unset, the Include_non_operational_hours value is read from the Worklog global config,
	 * parsed with Boolean.parseBoolean (which ignores case) and cached.
	 */
	public Boolean getInc_nonOperationalHours() throws Exception {
		if(inc_nonOperationalHours == null){
			inc_nonOperationalHours = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Include_non_operational_hours", "Worklog"));
		}
		return this.inc_nonOperationalHours;
	}

	/**
	 * Returns the raw field without the config fallback, so it is null until the setter or
	 * getInc_nonOperationalHours has run.
	 */
	public Boolean getDisp_Inc_nonOperationalHours() {
		return this.inc_nonOperationalHours;
	}
	
	/**
	 * Missing start and end times are written as "" so that both keys are always present. The
	 * entity fields need an associated entity and id to be set. Reading inc_nonOperationalHours
	 * here caches the config value on this form.
	 */
	public JSONObject getTimeSpentOutput() throws Exception {
		
		JSONObject jsonForm = new JSONObject();
		jsonForm.put("start_time",getTs_starttime() != null ? getTs_starttime() : "");
		jsonForm.put("end_time",getTs_endtime() != null ? getTs_endtime() : "");
		jsonForm.put("total_time_spent",getDisp_Timespent());
		jsonForm.put("associated_entity",getDisp_AssociatedEntity());
		jsonForm.put("associated_entity_id",getDisp_AssociatedEntityID());
		jsonForm.put("inc_nonOperationalHours",getInc_nonOperationalHours());
		
		return jsonForm;

	}
	
	/**
	 * Values are getter method names, not values. Only the one entity-specific key that matches
	 * the current associated entity is added, so an entry with no entity type set gets none of
	 * them. created_time, start_time and end_time use the raw Long getters rather than display
	 * strings.
	 */
	public Map getAttributeGettersMap() throws Exception {
		Map attributesMap = new HashMap();
		attributesMap.put("id", "getDisp_Chargeid");
		attributesMap.put("description", "getDisp_Description");
		attributesMap.put("created_time", "getCreatedtime");
		attributesMap.put("start_time", "getTs_starttime");
		attributesMap.put("end_time", "getTs_endtime");
		attributesMap.put("total_time_spent", "getDisp_Timespent");
		attributesMap.put("other_charge","getDisp_Other_charge");
		attributesMap.put("total_charge","getDisp_Total_charge");
		attributesMap.put("tech_charge","getDisp_Tech_charge");
		attributesMap.put("created_by", "getCreatedby");
		attributesMap.put("technician", "getTechnicianid");
		attributesMap.put("associated_entity", "getAssociatedEntity");
		String module = getAssociatedEntity();
		if("task".equals(module))
			attributesMap.put("task", "getTaskid");
		if("request".equals(module))
			attributesMap.put("request", "getRequestid");
		if("change".equals(module))
			attributesMap.put("change", "getChangeid");
		if("problem".equals(module))
			attributesMap.put("problem","getProblemid");
		attributesMap.put("inc_nonOperationalHours","getInc_nonOperationalHours");

		return attributesMap;
	}
	
	/**
	 * Plain flag, false by default, with no link to the other fields.
	 */
	private boolean inContract = false;
	public boolean getInContract(){
		return inContract;
	}
	public void setInContract(boolean inContract){		
		this.inContract=inContract;
	}	
}

/*
 * Holds one work-log entry as a form bean. Its setters take raw Object values, either request
 * strings or typed values, and its Disp_ getters turn the fields into display text. Most setters
 * ignore empty strings and "0", so a blank field keeps the value already stored. Some getters fill
 * gaps when read: created time falls back to now, the creator falls back to the current user, and
 * total charge falls back to technician plus other charge. getFormAsJson gathers the fields into
 * one JSON object.
 */
package com.calvodex.servicedesk.common.form;

import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class WorkLogForm extends SDPBaseForm {

	// Charge ID
	private Long chargeid = null;

	/**
	 * A String is parsed and a Long is taken as is, but "" and "0" (or 0L) leave the old value,
	 * and only null clears it. For example, setChargeid("0") keeps the previous id, while
	 * setChargeid(null) sets it to null. A non-numeric string throws NumberFormatException, and
	 * values of any other type are ignored.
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
		return chargeid;
	}

	/**
	 * An unset id becomes the text null.
	 */
	public String getDisp_Chargeid() {
		return getChargeid() + "";
	}

	// Created Time
	private Long createdtime = null;

	/**
	 * Follows the same rules as setChargeid, except that null is ignored as well, so this setter
	 * cannot clear a stored time.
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

	public Long getCreatedtime() {
		// An unset time is not stored; each call returns the current clock, so two reads can
		// differ.
		if (createdtime == null) {
			return System.currentTimeMillis();
		} else {
			return createdtime;
		}
	}

	public String getDisp_Createdtime() {
		return getCreatedtime() + "";
	}

	// Created By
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

	public Long getCreatedby() throws Exception {
		// Falls back to the logged-in user's id from ServiceDeskUtil without storing it.
		if (createdby == null) {
			return ServiceDeskUtil.getInstance().getUserId();
		} else {
			return createdby;
		}
	}

	public String getDisp_Createdby() throws Exception {
		return CommonUtil.getInstance().getDispUserName(getCreatedby());
	}

	// Technician
	private Long technicianid = null;

	public void setTechnicianid(Object technicianid) {

		if (technicianid != null && technicianid instanceof String
				&& !"".equals(technicianid) && !"0".equals(technicianid)) {
			this.technicianid = new Long((String) technicianid);
		} else if (technicianid != null && technicianid instanceof Long
				&& !"0".equals(technicianid.toString())) {
			this.technicianid = (Long) technicianid;
		}
	}

	public Long getTechnicianid() {
		return technicianid;
	}

	public String getDisp_Technicianid() throws Exception {
		if (getTechnicianid() != null) {
			return CommonUtil.getInstance().getDispUserName(getTechnicianid());
		} else {
			return null;
		}
	}

	// Total Time Spent
	private Long timespent = 0L;

	/**
	 * Unlike the id setters, this one accepts "0", so a time spent of zero can be set. Null and ""
	 * leave the value unchanged, and it starts at 0.
	 */
	public void setTimespent(Object timespent) {

		if (timespent != null && timespent instanceof String
				&& !"".equals(timespent)) {
			this.timespent = new Long((String) timespent);
		} else if (timespent != null && timespent instanceof Long) {
			this.timespent = (Long) timespent;
		}
	}

	public Long getTimespent() {
		return timespent;
	}

	public String getDisp_Timespent() throws Exception {
		if (getTimespent() != null) {
			// The form has no request at hand, so null is passed as the request.
			return CommonUtil.getInstance().getHrs_MinsFromMillis(getTimespent(),
					(HttpServletRequest) null);
		} else {
			return null;
		}
	}

	// Charge for Technician
	private Double tech_charge = 0.0d;

	/**
	 * A "0" string, or a Double whose text is "0", is skipped by the first checks. Null or "" then
	 * resets the charge to 0.0. A Double 0.0 prints as 0.0, not 0, so it is stored.
	 */
	public void setTech_charge(Object tech_charge) {

		if (tech_charge != null && tech_charge instanceof String
				&& !"".equals(tech_charge) && !"0".equals(tech_charge)) {
			this.tech_charge = new Double((String) tech_charge);
		} else if (tech_charge != null && tech_charge instanceof Double
				&& !"0".equals(tech_charge.toString())) {
			this.tech_charge = (Double) tech_charge;
		}

		if (tech_charge == null || "".equals(tech_charge)) {
			this.tech_charge = 0.0d;
		}

	}

	public Double getTech_charge() throws Exception {
		return tech_charge;
	}

	public String getDisp_Tech_charge() throws Exception {
		return getTech_charge() + "";
	}

	// Description
	private String description = null;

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
		return description;
	}

	public String getDisp_Description() {
		return getDescription();
	}

	// Other Charges
	private Double other_charge = 0.0d;

	public void setOther_charge(Object other_charge) {

		if (other_charge != null && other_charge instanceof String
				&& !"".equals(other_charge) && !"0".equals(other_charge)) {
			this.other_charge = new Double((String) other_charge);
		} else if (other_charge != null && other_charge instanceof Double
				&& !"0".equals(other_charge.toString())) {
			this.other_charge = (Double) other_charge;
		}

		if (other_charge == null || "".equals(other_charge)) {
			this.other_charge = 0.0d;
		}
	}

	public Double getOther_charge() {
		return other_charge;
	}

	public String getDisp_Other_charge() {
		return getOther_charge() + "";
	}

	// Total Charge
	private Double total_charge = 0.0d;

	public void setTotal_charge(Object total_charge) {

		if (total_charge != null && total_charge instanceof String
				&& !"".equals(total_charge) && !"0".equals(total_charge)) {
			this.total_charge = new Double((String) total_charge);
		} else if (total_charge != null && total_charge instanceof Double
				&& !"0".equals(total_charge.toString())) {
			this.total_charge = (Double) total_charge;
		}

		if (total_charge == null || "".equals(total_charge)) {
			this.total_charge = 0.0d;
		}
	}

	public Double getTotal_charge() throws Exception {
		// A total of 0.0 counts as unset: it is replaced by other charge plus technician charge
		// and written back, so 5.0 and 10.0 give 15.0. Once the total is non-zero it stays, and
		// later changes to either charge do not update it.
		if (total_charge.equals(0.0d)) {
			total_charge = (getOther_charge() + getTech_charge());
		}

		return total_charge;
	}

	public String getDisp_Total_charge() throws Exception {
		return getTotal_charge() + "";
	}

	// Time End
	private Long ts_endtime = null;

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
		return ts_endtime;
	}

	public String getDisp_Ts_endtime() throws Exception {
		return CommonUtil.getInstance().getDispTimeFromLong(getTs_endtime());
	}

	// Time Start
	private Long ts_starttime = null;

	public void setTs_starttime(Object ts_starttime) {

		if (ts_starttime != null && ts_starttime instanceof String
				&& !"".equals(ts_starttime) && !"0".equals(ts_starttime)) {
			this.ts_starttime = new Long((String) ts_starttime);
		} else if (ts_starttime != null && ts_starttime instanceof Long
				&& !"0".equals(ts_starttime.toString())) {
			this.ts_starttime = (Long) ts_starttime;
		}
	}

	public Long getTs_starttime() {
		return ts_starttime;
	}

	public String getDisp_Ts_starttime() throws Exception {
		return CommonUtil.getInstance().getDispTimeFromLong(getTs_starttime());
	}

	// Task ID
	private Long taskid = null;

	public void setTaskid(Object taskid) {

		if (taskid != null && taskid instanceof String && !"".equals(taskid)
				&& !"0".equals(taskid)) {
			this.taskid = new Long((String) taskid);
		} else if (taskid != null && taskid instanceof Long
				&& !"0".equals(taskid.toString())) {
			this.taskid = (Long) taskid;
		}
	}

	public Long getTaskid() {
		return taskid;
	}

	public String getDisp_Taskid() {
		// getFormAsJson calls this only after checking that taskid is set.
		return getTaskid().toString();
	}

	// Associated Module Or Entity ID
	private Long associatedEntityID = null;

	public void setAssociatedEntityID(Object associatedEntityID) {

		if (associatedEntityID != null && associatedEntityID instanceof String
				&& !"".equals(associatedEntityID)
				&& !"0".equals(associatedEntityID)) {
			this.associatedEntityID = new Long((String) associatedEntityID);
		} else if (associatedEntityID != null
				&& associatedEntityID instanceof Long
				&& !"0".equals(associatedEntityID.toString())) {
			this.associatedEntityID = (Long) associatedEntityID;
		}
	}

	public Long getAssociatedEntityID() {
		return associatedEntityID;
	}

	public String getDisp_AssociatedEntityID() {
		// getFormAsJson calls this and getDisp_AssociatedEntity without a null check, so both
		// associated entity fields must be set before it runs.
		return getAssociatedEntityID().toString();
	}

	// Associated Module Or Entity
	private String associatedEntity = null;

	public void setAssociatedEntity(Object associatedEntity) {

		if (associatedEntity != null && associatedEntity instanceof String
				&& !"".equals(associatedEntity)) {
			this.associatedEntity = (String) associatedEntity;
		}
	}

	public String getAssociatedEntity() {
		return associatedEntity;
	}

	public String getDisp_AssociatedEntity() {
		return getAssociatedEntity().toString();
	}

	private String addTimeForLinkedRequests = null;

	public void setAddTimeForLinkedRequests(Object addTimeForLinkedRequests) {
		if (addTimeForLinkedRequests != null) {
			this.addTimeForLinkedRequests = (String) addTimeForLinkedRequests;
		}
	}

	public String getAddTimeForLinkedRequests() {
		return addTimeForLinkedRequests;
	}

	public String getDisp_AddTimeForLinkedRequests() {
		return getAddTimeForLinkedRequests();
	}

	private TaskDetailsForm taskForm = null;
         
	public TaskDetailsForm getTaskDetails() throws Exception {
		// Loaded once and then kept, and only when the entity is a task; for other entities this
		// returns null. A later change to associatedEntityID does not reload it.
		if ("task".equals(getAssociatedEntity()) && taskForm == null) {
			taskForm = TaskUtils.getInstance().getTaskDetails(
					getAssociatedEntityID());
		}
		return taskForm;
	}

	private String module = null;

	public String getModule() {
		return module;
	}

	public String getDisp_Module() {
		return getModule();
	}

	public void setModule(Object module) {
		// Concatenation turns any value into text, so null is stored as the string null.
		this.module = module + "";
	}

	/**
	 * Lists properties that hold plain dates; there are none, so the returned list is empty.
	 */
	public static String[] dateAttributes = new String[] {};

	public List<String> getDateAttributes() throws Exception {
		return Arrays.asList(dateAttributes);
	}

	/**
	 * Lists properties that hold date-time values, named as in their setters and getters.
	 */
	public static String[] dateTimeAttributes = new String[] {
		"Ts_endtime",
		"Ts_starttime",
		"Createdtime"
	};

	public List<String> getDateTimeAttributes() throws Exception {
		return Arrays.asList(dateTimeAttributes);
	}

	private String markFirstResponse;

	/**
	 * A non-null value must be a String, or the cast throws ClassCastException; null keeps the
	 * current value.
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

	public void setRequestRespondedTime(Long requestRespondedTime) {
		this.requestRespondedTime = requestRespondedTime;
	}

	public Long getRequestRespondedTime() {
		return this.requestRespondedTime;
	}

	public String getDisp_RequestRespondedTime() throws Exception {
		return getRequestRespondedTime() + "";
	}

	/**
	 * Charges and time spent are added as display strings, while the times and user ids are
	 * numbers, or an empty string when unset. created_time and created_by are never empty because
	 * their getters fall back to now and the current user. Reading total_charge here may also
	 * store the computed sum in the form.
	 */
	public JSONObject getFormAsJson() throws Exception {

		JSONObject jsonForm = new JSONObject();
		jsonForm.put("associated_entity_id", this.getDisp_AssociatedEntityID());
		jsonForm.put("charge_id", this.getDisp_Chargeid());
		jsonForm.put("description", this.getDisp_Description());
		jsonForm.put("associated_entity", this.getDisp_AssociatedEntity());
		jsonForm.put("created_time",
				(this.getCreatedtime() != null) ? this.getCreatedtime() : "");
		jsonForm.put("start_time",
				(this.getTs_starttime() != null) ? this.getTs_starttime() : "");
		jsonForm.put("end_time", (this.getTs_endtime() != null) ? this.getTs_endtime()
				: "");
		jsonForm.put("total_time_spent", this.getDisp_Timespent());
		jsonForm.put("other_charge", this.getDisp_Other_charge());
		jsonForm.put("total_charge", this.getDisp_Total_charge());
		jsonForm.put("tech_charge", this.getDisp_Tech_charge());
		jsonForm.put("task_id", (this.getTaskid() != null) ? this.getDisp_Taskid()
				: "");
		jsonForm.put("created_by", (this.getCreatedby() != null) ? this.getCreatedby()
				: "");
		jsonForm.put("technician", (this.getTechnicianid() != null) ? this.getTechnicianid()
				: "");

		return jsonForm;
	}

}

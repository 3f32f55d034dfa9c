/*
 * Maps a service-desk request record onto the JSON object that WorkOrder inherits from
 * DynamicEntityBean, with typed getters and setters for its keys. Reads go through getValue, which
 * treats an absent key and JSON null alike, and then convert the value. Reference fields are
 * stored as objects built by EntityBeanUtil.getTempObject and are read back as the "id" of the
 * stored entity bean object, with 0 treated as absent. Nested sections such as resolution,
 * closure_info, udf_fields, onhold_scheduler, priority, status and linked_to_request are read with
 * getSectionValue, which hides blank text, and written with setSectionValue, which creates a
 * section on its first non-null write. The only state kept outside the JSON is the last id passed
 * to setLinkedRequestID.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrder extends DynamicEntityBean {
    /**
     * Records only failures to build reference objects in setReferEntityID and
     * setSectionReferEntityID, at SEVERE and with just the exception message.
     */
    private static Logger logger = Logger.getLogger(WorkOrder.class.getName());

    /**
     * An absent key and an explicit JSON null both give null, so callers need only one null check;
     * any other stored value comes back as opt returns it, whether number, string, object or
     * array.
     */
    private Object getValue(String attributeName) {
        if (has(attributeName) && !this.get(attributeName).equals(JSONObject.NULL)) {
            return this.opt(attributeName);
        }
        return null;
    }

    /**
     * Converts with toString, so a stored number 42 comes back as "42" and any non-null value
     * yields some string.
     */
    private String getStringValue(String attributeName) {
        Object returnVal = this.getValue(attributeName);
        return (returnVal != null) ? returnVal.toString() : null;
    }

    /**
     * Parses the text form, so both 1001 and "1001" give 1001L; non-numeric text makes the Long
     * constructor throw NumberFormatException.
     */
    private Long getLongValue(String attributeName) {
        Object value = this.getValue(attributeName);
        return (value != null) ? new Long(value.toString()) : null;
    }

    /**
     * Goes through optBoolean, unlike getHasAttachments, which uses the strict getBoolean; callers
     * unbox the result (getIsRead) or compare it with Boolean.TRUE (getHasLinkedRequests).
     */
    protected Boolean getBooleanValue(String attributeName) {
        return this.optBoolean(attributeName);
    }

    public Long getWorkOrderID() {
        return this.getLongValue("id");
    }

    public void setWorkOrderID(Long workOrderID) {
        this.put("id", workOrderID);
    }

    /**
     * Returns the "id" of the reference object stored under the attribute; a missing object gives
     * null, and an id that reads as 0 is also turned into null, so a reference with id 0 reads the
     * same as no reference.
     */
    public Long getReferEntityID(String attributeName) {
        EntityBeanObject beanObject = this.getEntityBeanObject(attributeName);
        if (beanObject == null) {
            return null;
        }
        Long returnLong = beanObject.optLong("id");
        if (returnLong != null && (new Long(0)).equals(returnLong)) {
            returnLong = null;
        }
        return returnLong;
    }

    /**
     * The entity argument only chooses the reference type for getTempObject, while attributeName
     * is the JSON key the getters read back, e.g. setRequesterID(5L) stores getTempObject("user",
     * 5) under "requester".
     */
    protected void setReferEntityID(String attributeName, String entity, Long id) {
        if (id == null) {
            // A null id writes JSON null instead of removing the key, so the field stays present
            // and reads back as null.
            this.put(attributeName, NULL);
        } else {
            try {
                this.put(attributeName, EntityBeanUtil.getTempObject(entity, id));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }

    /**
     * The section must be a JSONObject or the cast throws ClassCastException. An inner value is
     * returned only when it is present, not JSON null and its optString text is non-blank, so "  "
     * reads as null, while numbers and nested objects pass because their text is non-empty.
     */
    protected Object getSectionValue(String sectionName, String attrName) {
        JSONObject sectionObj = (JSONObject) this.getValue(sectionName);
        if (sectionObj == null) {
            return null;
        }
        if (sectionObj.has(attrName) && !sectionObj.get(attrName).equals(NULL) && !("".equals(sectionObj.optString(attrName).trim()))) {
            return sectionObj.opt(attrName);
        }
        return null;
    }

    public void setValue(String attributeName, Object value) {
        this.put(attributeName, value);
    }

    /**
     * e.g. setClosureComments("  ") on a request that has closure_info stores closure_comments as
     * JSON null; with no closure_info and a null value nothing is written, so clearing a value
     * never creates an empty section.
     */
    private void setSectionValue(String sectionName, String attributeName, Object value) {
        JSONObject sectionObj = (JSONObject) this.getValue(sectionName);
        if (sectionObj == null) {
            if (value == null) {
                return;
            }
            sectionObj = new JSONObject();
        }
        if (value == null || "".equals(value.toString().trim())) {
            sectionObj.put(attributeName, NULL);
        } else {
            sectionObj.put(attributeName, value);
        }
        // Putting the section back is what attaches a newly created section to the work order.
        this.setValue(sectionName, sectionObj);
    }

    /**
     * Unlike getReferEntityID, an id of 0 is returned as it is, and a non-null inner value that is
     * not an EntityBeanObject makes the cast throw ClassCastException.
     */
    private Long getSectionReferEntityID(String sectionName, String attributeName) {
		JSONObject sectionObj = (JSONObject)this.getValue(sectionName);
		if(sectionObj == null) {
			return null;
		}
		Object toRet = sectionObj.opt(attributeName);
		if(toRet != null && toRet != JSONObject.NULL){
			EntityBeanObject beanObject = (EntityBeanObject) toRet;
			return beanObject.optLong("id");
		}
		else {
			return null;
		}
	}

    /**
     * Follows setSectionValue, but the inner value is a reference from getTempObject, e.g.
     * setHeldBy(7L) stores getTempObject("user", 7) as held_by inside onhold_scheduler.
     */
    private void setSectionReferEntityID(String sectionName, String attributeName, String entity, Long id) {
        JSONObject sectionObj = (JSONObject) this.getValue(sectionName);
        if (sectionObj == null) {
            if (id == null) {
                return;
            }
            sectionObj = new JSONObject();
        }
        if (id == null) {
            // Clearing only marks the inner key as JSON null on the section object already
            // fetched; unlike the non-null branch, the section is not put back afterwards.
            sectionObj.put(attributeName, NULL);
        } else {
            try {
                sectionObj.put(attributeName, EntityBeanUtil.getTempObject(entity, id));
				// The section is put only after getTempObject succeeds, so on failure a newly
				// created section stays unattached and an existing one is left unchanged.
				this.put(sectionName, sectionObj);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }

    /**
     * Null is stored as JSON null here and never reaches the inherited setter; other values go to
     * super.setDateTimeValue, which the created, completed, resolved, assigned, due-by and
     * time_elapsed setters below all use.
     */
    @Override
    public void setDateTimeValue(String fieldName, Long val) {
        if (val == null) {
            this.put(fieldName, JSONObject.NULL);
        } else {
            super.setDateTimeValue(fieldName, val);
        }
    }

    /**
     * Builds the object only when both hours and mins are given, e.g. (2, 30, 9000) gives
     * {"hours":2,"minutes":30,"value":9000}; if either is null, a null object is passed to put for
     * the field. Because timeDiffObj is a plain JSONObject, a null value leaves out the "value"
     * key.
     */
    public void setTimeDiffValue(String fieldName, Long hours, Long mins, Long value) {
        JSONObject timeDiffObj = null;
        if (hours != null && mins != null) {
            timeDiffObj = new JSONObject();
            timeDiffObj.put("hours", hours);
            timeDiffObj.put("minutes", mins);
            timeDiffObj.put("value", value);
        }
        this.put(fieldName, timeDiffObj);
    }

    /**
     * Returns the stored object itself when the field holds a JSONObject; a missing field or any
     * other type gives null.
     */
    public JSONObject getTimeDiffValue(String fieldName) {
        JSONObject timeDiffObj = this.optJSONObject(fieldName);
        if (timeDiffObj != JSONObject.NULL && timeDiffObj != null) {
            Long hours = timeDiffObj.optLong("hours");
            Long mins = timeDiffObj.optLong("minutes");
            if (hours != null && mins != null) {
                return timeDiffObj;
            }
        }
        return null;
    }

    public Long getRequesterID() {
        return this.getReferEntityID("requester");
    }

    /**
     * The attribute and the entity name can differ, e.g. "template" uses "requesttemplate",
     * "group" uses "support_group" and "service_category" uses "servicecategory".
     */
    public void setRequesterID(Long requesterID) {
        this.setReferEntityID("requester", "user", requesterID);
    }

    public Long getTemplateID() {
        return this.getReferEntityID("template");
    }

    public void setTemplateID(Long templateID) {
        this.setReferEntityID("template", "requesttemplate", templateID);
    }

    public void setDepartmentID(Long departmentID) {
        this.setReferEntityID("department", "department", departmentID);
    }

    public Boolean getIsServiceRequest() {
        return this.getBooleanValue("is_service_request");
    }

    public void setIsServiceRequest(Boolean is_service_request) {
        this.put("is_service_request", is_service_request);
    }

    public Long getSiteID() {
        return this.getReferEntityID("site");
    }

    public void setSiteID(Long siteID) {
        this.setReferEntityID("site", "site", siteID);
    }

    public Long getGroupID() {
        return this.getReferEntityID("group");
    }

    public void setGroupID(Long groupID) {
        this.setReferEntityID("group", "support_group", groupID);
    }

    public Long getTechnicianID() {
        return this.getReferEntityID("technician");
    }

    public void setTechnicianID(Long technicianID) {
        this.setReferEntityID("technician", "user", technicianID);
    }

    public Long getServiceCategoryID() {
        return this.getReferEntityID("service_category");
    }

    public void setServiceCategoryID(Long serviceId) {
        this.setReferEntityID("service_category", "servicecategory", serviceId);
    }

    public Long getStatusID() {
        return this.getReferEntityID("status");
    }

    public Long getFlowID() {
        return this.getReferEntityID("workflow");
    }

    public void setStatusID(Long siteID) {
        this.setReferEntityID("status", "status", siteID);
    }

    public void setModeID(Long modeID) {
        this.setReferEntityID("mode", "mode", modeID);
    }

    public Long getModeID() {
        return this.getReferEntityID("mode");
    }

    public String getResolution() {
        return (String) this.getSectionValue("resolution", "content");
    }

    /**
     * Unlike setSectionValue, this always creates the resolution section and stores null as an
     * empty string rather than JSON null; getResolution then reads that "" as null, because
     * getSectionValue hides blank text.
     */
    public void setResolutionContent(String value) {
        JSONObject sectionObj = (JSONObject) this.getValue("resolution");
        if (sectionObj == null) {
            sectionObj = new JSONObject();
        }
        if (value == null) {
            sectionObj.put("content", "");
        } else {
            sectionObj.put("content", value);
        }
        this.setValue("resolution", sectionObj);
    }
	
	/**
	 * Null or blank text becomes JSON null through setSectionValue; other objects are stored as
	 * given.
	 */
	public void setResolutionSubmittedOn(Object value){
		this.setSectionValue("resolution", "submitted_on", value);
	}

	public void setResolutionSubmittedBy(Object value){
		this.setSectionValue("resolution", "submitted_by", value);
	}

    public String getClosureComments() {
        return (String) this.getSectionValue("closure_info", "closure_comments");
    }

    public void setClosureComments(String value) {
        this.setSectionValue("closure_info", "closure_comments", value);
    }

    /**
     * The closure code is a nested object inside closure_info; its "id" is read and 0 becomes
     * null, matching getReferEntityID, so {"closure_code":{"id":0}} gives null.
     */
    public Long getClosureCodeID() {
        JSONObject closureCodeJSON = (JSONObject) this.getSectionValue("closure_info", "closure_code");
        if (closureCodeJSON != null) {
            Long returnLong = closureCodeJSON.optLong("id");
            if (returnLong != null && (new Long(0)).equals(returnLong)) {
                returnLong = null;
            }
            return returnLong;
        }
        return null;
    }

    public void setClosureCode(Long value) {
        // Writes {"id": value}; a null value takes setSectionValue's null path, which creates no
        // section but clears an existing closure_code to JSON null.
        this.setSectionValue("closure_info", "closure_code", value == null ? null : new JSONObject().put("id", value));
    }

    public String getRequesterAckComments() {
        return (String) this.getSectionValue("closure_info", "requester_ack_comments");
    }

    public void setRequesterAckComments(String value) {
        this.setSectionValue("closure_info", "requester_ack_comments", value);
    }

    public Boolean getIsFCR() {
        return this.getBooleanValue("is_fcr");
    }

    public void setIsFCR(Boolean value) {
        this.setValue("is_fcr", value);
    }

    public void setTemplateFields(JSONObject templateFields) {
        this.put("template_fields", templateFields);
    }

    /**
     * Does the same lookup as getUDFFieldValue; both read one key of udf_fields and report blank
     * values as null.
     */
    public Object getUDFValue(String udfField) {
        return this.getSectionValue("udf_fields", udfField);
    }

    public Long getCategoryID() {
        return this.getReferEntityID("category");
    }

    public Long getSubCategoryID() {
        return this.getReferEntityID("subcategory");
    }

    public Long getItemID() {
        return this.getReferEntityID("item");
    }

    public void setCategoryID(Long categoryID) {
        this.setReferEntityID("category", "category", categoryID);
    }

    public void setSubCategoryID(Long subCategoryID) {
        this.setReferEntityID("subcategory", "subcategory", subCategoryID);
    }

    public void setItemID(Long itemID) {
        this.setReferEntityID("item", "item", itemID);
    }

    public void setSubject(String subject) {
        this.setValue("subject", subject);
    }

    /** The chat a request was made from: 1 a dropped chat, 2 any other (WorkOrderStates.REQ_CHAT_TYPE). */
    public void setChatType(int chatType) {
        this.setValue("chat_type", chatType);
    }

    public String getDescription() {
        return this.getStringValue("description");
    }

    public void setDescription(String description) {
        this.setValue("description", description);
    }

    public String getShortDescription() {
        return this.getStringValue("short_description");
    }

    public void setShortDescription(String shortDescription) {
        this.setValue("short_description", shortDescription);
    }

    /**
     * Returns the whole udf_fields object, so blank entries that getUDFFieldValue hides are still
     * visible here.
     */
    public JSONObject getUDFFieldSection() {
        return this.optJSONObject("udf_fields");
    }

    public void setUDFFieldSection(JSONObject udfSection) {
        this.setValue("udf_fields", udfSection);
    }

    public Object getUDFFieldValue(String fieldName) {
        return this.getSectionValue("udf_fields", fieldName);
    }

    /**
     * Creates udf_fields on its first non-null write; setUDFFieldSection instead replaces the
     * whole section.
     */
    public void setUDFFieldValue(String fieldName, Object value) {
        this.setSectionValue("udf_fields", fieldName, value);
    }

    public Long getCompletedTime() {
        return this.getDateTimeValue("completed_time");
    }

    public Long getCreatedTime() {
        return this.getDateTimeValue("created_time");
    }

    public void setCreatedTime(Long createdTime) {
        this.setDateTimeValue("created_time", createdTime);
    }

    public void setCompletedTime(Long completedTime) {
        this.setDateTimeValue("completed_time", completedTime);
    }

    public Long getTimeSpentOnReq() {
        return this.getDateTimeValue("time_elapsed");
    }

    public void setTimeSpentOnReq(Long value) {
        this.setDateTimeValue("time_elapsed", value);
    }

    public Long getRespondedTime() {
        return this.getDateTimeValue("responded_time");
    }

    public Long getResolvedTime() {
        return this.getDateTimeValue("resolved_time");
    }

    public void setResolvedTime(Long resolvedTime) {
        this.setDateTimeValue("resolved_time", resolvedTime);
    }

    public Long getLastUpdatedTime() {
        return this.getDateTimeValue("last_updated_time");
    }

    /**
     * The Boolean from getBooleanValue is unboxed to a primitive boolean here.
     */
    public boolean getIsRead() {
        return this.getBooleanValue("is_read");
    }

    public void setIsRead(Boolean is_read) {
        this.setValue("is_read", is_read);
    }

    public Long getAssignedTime() {
        return this.getDateTimeValue("assigned_time");
    }

    public void setAssignedTime(Long assignedTime) {
        this.setDateTimeValue("assigned_time", assignedTime);
    }

    public Long getDueByTime() {
        return this.getDateTimeValue("due_by_time");
    }

    public void setDueByTime(Long dueByTime) {
        this.setDateTimeValue("due_by_time", dueByTime);
    }

    public Long getFRDueByTime() {
        return this.getDateTimeValue("first_response_due_by_time");
    }

    public void setFRDueByTime(Long frDueByTime) {
        this.setDateTimeValue("first_response_due_by_time", frDueByTime);
    }

    public JSONArray getEmailCC() {
        return (JSONArray) this.getValue("email_cc");
    }

    public void setEmailCC(JSONArray emailCC) {
        this.setValue("email_cc", emailCC);
    }

    public JSONArray getEmailTO() {
        return (JSONArray) this.getValue("email_to");
    }

    public void setEmailTO(JSONArray emailTO) {
        this.setValue("email_to", emailTO);
    }

    public JSONArray getEmailIdsToNotify() {
        return (JSONArray) this.getValue("email_ids_to_notify");
    }

    public void setEmailIdsToNotify(JSONArray emailIdsToNotify) {
        this.setValue("email_ids_to_notify", emailIdsToNotify);
    }

    public String getCallBackURL() {
        return this.getStringValue("callback_url");
    }

    public void setCallBackURL(String callBackURL) {
        this.setValue("callback_url", callBackURL);
    }

    public Long getEditorID() {
        return this.getReferEntityID("editor");
    }

    public void setEditorID(Long editorID) {
        this.setReferEntityID("editor", "user", editorID);
    }

    public Boolean getIsEditingCompleted() {
        return this.getBooleanValue("is_editing_completed");
    }

    public void setIsEditingCompleted(Boolean is_editing_completed) {
        this.setValue("is_editing_completed", is_editing_completed);
    }

    public Boolean getIsTrashed() {
        return this.getBooleanValue("is_trashed");
    }

    public void setIsTrashed(Boolean value) {
        this.setValue("is_trashed", value);
    }

    public String getStatusChangeComments() {
        return this.getStringValue("status_change_comments");
    }

    public void setStatusChangeComments(String value) {
        this.setValue("status_change_comments", value);
    }

    /**
     * Reads change_to_status inside onhold_scheduler through getSectionReferEntityID, so an id of
     * 0 is not turned into null here, unlike top-level references.
     */
    public Long getScheduledStatusID() {
        return this.getSectionReferEntityID("onhold_scheduler", "change_to_status");
    }

    public JSONObject getOnHoldScheduler() {
        return (JSONObject) this.getValue("onhold_scheduler");
    }

    public String getOnHoldSchedulerComments() {
        return (String) this.getSectionValue("onhold_scheduler", "comments");
    }

    /**
     * scheduled_time must be a nested JSONObject, whose "value" is returned through optLong; a
     * plain number or string stored there gives null.
     */
    public Long getOnHoldSchedulerTime() {
        Object onHoldSchedulerTimeJSON = this.getSectionValue("onhold_scheduler", "scheduled_time");
        if ((onHoldSchedulerTimeJSON instanceof JSONObject) && onHoldSchedulerTimeJSON != JSONObject.NULL && onHoldSchedulerTimeJSON != null) {
            return ((JSONObject) onHoldSchedulerTimeJSON).optLong("value");
        }
        return null;
    }

    public void setHeldBy(Long userID) {
        this.setSectionReferEntityID("onhold_scheduler", "held_by", "user", userID);
    }

    public Long getHeldBy() {
        return this.getSectionReferEntityID("onhold_scheduler", "held_by");
    }

    public JSONArray getAssets() {
        return (JSONArray) this.getValue("assets");
    }

    public String getUpdateReason() {
        return this.getStringValue("update_reason");
    }

    public JSONArray getAttachments() {
        return (JSONArray) this.getValue("attachments");
    }

    public void setAttachments(JSONArray attachments) {
        this.setValue("attachments", attachments);
    }

    public void setDeletedAssets(JSONArray deleted_assets) {
        this.setValue("deleted_assets", deleted_assets);
    }

    public void setDeletedBy(JSONObject deleted_by) {
        this.setValue("deleted_by", deleted_by);
    }

    public void setDeletedOn(JSONObject deleted_on) {
        this.setValue("deleted_on", deleted_on);
    }

    public Boolean getIsActiveRequest() {
        return this.getBooleanValue("is_active_request");
    }

    public Boolean getHasDependency() {
        return this.getBooleanValue("has_dependency");
    }

    public void setAssets(JSONArray assets) {
        this.setValue("assets", assets);
    }

    /**
     * Reads "request" inside linked_to_request, and getLinkComment reads link_comments from the
     * same object. Both setLinkedToRequest and setLinkedRequestID replace that whole object, the
     * latter with a reference object.
     */
    public JSONObject getLinkedRequest() {
        return (JSONObject)this.getSectionValue("linked_to_request","request");
    }

    public void setLinkedToRequest(JSONObject linkedToRequest) {
        this.setValue("linked_to_request", linkedToRequest);
    }

    /**
     * Integer values pass through; any other value is parsed from its text, e.g. Long 3 or "3"
     * gives 3, and non-numeric text throws NumberFormatException. An absent key or JSON null gives
     * the NOT_CONFIGURED editing status value.
     */
    public Integer getEditingStatus() {
        Object editingStatus = this.getValue("editing_status");
        if (editingStatus instanceof Integer) {
            return (Integer) editingStatus;
        }
        if (editingStatus != null) {
            return Integer.parseInt(editingStatus.toString());
        }
        return WorkOrderAPIUtil.EDITOR_EDITING_STATUS.NOT_CONFIGURED.val();
    }

	//get the request's sla id.
	public Long getSLAId(){
		return this.getReferEntityID("sla");
	}
	//get the request's impact details
	public String getImpactDetails(){
		return this.getStringValue("impact_details");
	}
	//set the request's impact details
	public void setImpactDetails(String value){
		this.setValue("impact_details", value);
	}
	
    /**
     * The color is kept inside the priority value, which setPriorityID replaces whole with a
     * reference object, so calling setPriorityID after this drops the color; set the id first. The
     * same holds for setStatusColor and setStatusID.
     */
    public void setPriorityColor(String value) {
        this.setSectionValue("priority", "color", value);
    }
	public void setStatusColor(String value) {
        this.setSectionValue("status", "color", value);
    }
	
	/**
	 * Blank color text reads as null because it goes through getSectionValue.
	 */
	public String getPriorityColor() {
        return (String) this.getSectionValue("priority", "color");
    }
	
	public String getStatusColor() {
        return (String) this.getSectionValue("status", "color");
    }
	
	//set the request's priority id.
	public void setPriorityID(Long value){
		this.setReferEntityID("priority", "priority", value);
	}

	//get the request's priority id.
	public Long getPriorityID(){
		return this.getReferEntityID("priority");
	}

	//get the request's urgency id.
	public Long getUrgencyID(){
		return this.getReferEntityID("urgency");
	}

	//get the request's impact id.
	public Long getImpactID(){
		return this.getReferEntityID("impact");
	}

	//set the resolution attachment id's.
	public void setResoluionAttachments(JSONArray attachments) {
        // The blank check uses the array's text, and an empty array's "[]" is not blank, so it is
        // stored rather than turned into JSON null.
        this.setSectionValue("resolution", "resolution_attachments", attachments);
    }
	
	//get the request's service approver info.
	public JSONObject getServiceApprovers(){
		return (JSONObject) this.getValue("service_approvers");
	}
	
	//set true or false to provide acknowledgement to resolution
	public void setRequester_Ack_Resolution(boolean value){
		// The text "true" or "false" is never blank, so both values are stored;
		// getRequester_Ack_Resolution casts the stored value back to Boolean and throws
		// ClassCastException if it holds text instead.
		this.setSectionValue("closure_info", "requester_ack_resolution", value);
	}
	
	//get the requester's acknowledgement of the resolution provided
	public Boolean getRequester_Ack_Resolution(){
		return (Boolean) this.getSectionValue("closure_info", "requester_ack_resolution");
	}

	//get the closure info object.
    public JSONObject getClosureInfo() {
        return (JSONObject) this.getValue("closure_info");
    }

	//get the resources object.
	public JSONObject getResources(){
		return (JSONObject) this.getValue("resources");
	}

	//get the requester id for the obo request.
	public Long getOBOUserId(){
		return this.getReferEntityID("on_behalf_of");
	}

	public void setRequestTemplateTaskIds(JSONArray requestTemplateTaskIds){
		this.setValue("request_template_task_ids",requestTemplateTaskIds);
	}

	public JSONArray getRequestTemplateTaskIds(){
		return (JSONArray)this.getValue("request_template_task_ids");
	}

	// last id passed to setLinkedRequestID, returned when the stored field yields no id
	private Long linkedToRequest = null;
	/**
	 * Also keeps the id in linkedToRequest, which lives only on this object and is not written
	 * into the JSON; passing null clears both.
	 */
	public void setLinkedRequestID(Long linkedRequestID) {
		this.setReferEntityID("linked_to_request", "request", linkedRequestID);
		this.linkedToRequest = linkedRequestID;
	}

	/**
	 * After setLinkedRequestID(9L), if linked_to_request later holds a reference whose id reads as
	 * 0, getReferEntityID gives null and this returns 9; any non-zero stored id wins over the
	 * remembered one.
	 */
	public Long getLinkedRequestID() {
		Long id = this.getReferEntityID("linked_to_request");
		if((id == null) && (linkedToRequest != null)){
			return linkedToRequest;
		}
		return id;
	}

	/**
	 * setResolutionSubmittedBy can store any object under submitted_by, but this read casts it to
	 * EntityBeanObject, so a value of another type throws ClassCastException.
	 */
	public Long getSubmittedBy(){
		return this.getSectionReferEntityID("resolution", "submitted_by");
	}

	public Long getLifeCycleID() {
		return this.getReferEntityID("lifecycle");
	}

	public void setLifeCycleID(Long lifeCycleID) {
		this.setReferEntityID("lifecycle", "lifecycle", lifeCycleID);
	}

	public Long getCurrentTransitionID() {
		return this.getReferEntityID("current_transition");
	}

	public void setCurrentTransitionID(Long transitionID) {
		this.setReferEntityID("current_transition", "transition", transitionID);
	}

	public void setOperationFrom(String operationFrom){
		this.setValue("operation_from",operationFrom);
	}

	public String getLinkComment(){
		return (String)this.getSectionValue("linked_to_request", "link_comments");
	}

	/**
	 * getBoolean is strict: a missing key, or a value that is neither a boolean nor its text,
	 * throws JSONException instead of defaulting as getBooleanValue does.
	 */
	public boolean getHasAttachments(){
		return this.getBoolean("has_attachments");
	}

    /**
     * Uses opt directly rather than getValue; an absent key or JSON null gives null, and any other
     * value gives its toString, so a numeric subject comes back as text.
     */
    public String getSubject() {
        Object subject = this.opt("subject");
        return subject == null || NULL.equals(subject) ? null : subject.toString();
    }

    /** The reason an edit records in the request's history. */
    public void setUpdateReason(String updateReason) {
        this.setValue("update_reason", updateReason);
    }

    public void setImpactID(Long impactID) {
        this.setReferEntityID("impact", "impact", impactID);
    }

    public void setRequestTypeID(Long requestTypeID) {
        this.setReferEntityID("request_type", "request_type", requestTypeID);
    }

    /**
     * The id of the request's approval status.
     */
    public Long getApprovalStatus() {
        return this.getReferEntityID("approval_status");
    }

    public Boolean getHasLinkedRequests() {
        // Comparing with Boolean.TRUE makes every result other than true read as false.
        return Boolean.TRUE.equals(this.getBooleanValue("has_linked_requests"));
    }

    /**
     * The service SLA of a service request (its template's association with the SLA).
     */
    public SCTemplateSLAAssociationBean getServiceSLA() {
        EntityBeanObject serviceSLA = this.getEntityBeanObject("service_sla");
        // An object of any other type, or none, gives null rather than a cast failure.
        return serviceSLA instanceof SCTemplateSLAAssociationBean ? (SCTemplateSLAAssociationBean) serviceSLA : null;
    }

    public void setLevelID(Long levelID) {
        this.setReferEntityID("level", "level", levelID);
    }

    public void setUrgencyID(Long urgencyID) {
        this.setReferEntityID("urgency", "urgency", urgencyID);
    }

    /**
     * The service SLA of a service request: the id of its template's association with the SLA.
     */
    public void setServiceSLAId(Long serviceSLAId) {
        // The entity name passed to getTempObject differs from the JSON key "service_sla" that
        // getServiceSLA reads.
        this.setReferEntityID("service_sla", "service_template_sla_association", serviceSLAId);
    }

    public void setResources(JSONObject resources) {
        this.setValue("resources", resources);
    }

    public void setServiceApprovers(JSONObject serviceApprovers) {
        this.setValue("service_approvers", serviceApprovers);
    }

    /**
     * The module (and its record) that the request is copied from, whose attachments it takes.
     */
    public void setCopiedFromModule(String module) {
        this.put("copied_from_module", module);
    }

    /**
     * Goes with setCopiedFromModule, where module names the source module and this value its
     * record id; both go straight to put without the JSON null handling of the other setters.
     */
    public void setCopiedFromModuleId(Long moduleId) {
        this.put("copied_from_module_id", moduleId);
    }
}

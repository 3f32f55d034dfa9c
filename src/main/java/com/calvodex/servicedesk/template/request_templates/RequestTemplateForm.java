/*
 * Holds the values of one request template while it is created or edited: names, ids, JSON group
 * and layout data, trigger and approval flags, help texts and a status message. Callers fill it
 * through the setters and read it back through the getters. No setter validates or copies its
 * input; each one stores the reference it is given. The status message object is the one piece of
 * state that accumulates across calls, because setResponseObj changes only the parts it is given
 * and initResponseObj swaps in a fresh one.
 */
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateForm {
	
	private static Logger logger = Logger.getLogger(RequestTemplateForm.class.getName());
	/**
	 * Boxed flags start at false here, but their setters accept null, so their getters can return
	 * null after a null is set.
	 */
	private Boolean is_service_template = false; 
	private String tempName = null;
	/**
	 * Set and read separately from tempName, so a form can carry a template's name both before and
	 * after an edit.
	 */
	private String oldTempName = null;
	private Long servCatId = null;
	private Long tempId = null;
	private String tempComments = null;
	private Boolean showToRequester = false;
	private JSONArray selectedGroupsId = null;	
	private JSONArray selectedUserGroupsId = null;	
	private Boolean triggerTaskOnCreate = false;
	private Boolean triggerTaskOnApprove = false;
	private JSONArray formLayoutDetails = null;
	private Long createdBy = null;
	private JSONObject default_values = null;
	private String realPath = null;
	private String defaultTemplate = "Default Request";
	private Boolean is_default_template = false;
	private Long userId = null;
	private String helpText = null;
	private String technicianHelptext = null;
	/**
	 * Primitive flags default to false and cannot hold null, unlike the Boolean fields above.
	 */
	private boolean allShouldApprove;
	private boolean anyCanApprove;
	private DataObject oldFormDO;
	private ArrayList resQnIds;
	private ArrayList<String> moduleSpecificUDFFields = null;
	
	/**
	 * Created with the form, so getResponseObj returns an object even if setResponseObj is never
	 * called.
	 */
	private StatusMessageForm responseObj = new StatusMessageForm();
	

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show up
     * here.
     */
    public void setModuleSpecificUDFFields(ArrayList<String> udfFieldList) {
        moduleSpecificUDFFields = udfFieldList;
    }

	public ArrayList<String> getModuleSpecificUDFFields() {
		return moduleSpecificUDFFields;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
	
	public Long getUserId() {
		return userId;
	}
	
	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public String getTechnicianHelpText() {
		return technicianHelptext;
	}

	public void setTechnicianHelpText(String technicianHelpText) {
		this.technicianHelptext = technicianHelpText;
	}

	public void setServiceCategoryId(Long servCatId) {
		this.servCatId = servCatId;
	}

	public Long getServiceCategoryId() {
		return this.servCatId;
	}

	/**
	 * Protected, so only subclasses and code in this package can set or read this flag.
	 */
	protected void setDefaultTemplate(Boolean is_default_template) {
		this.is_default_template = is_default_template;
	}

	protected Boolean getDefaultTemplate() {
		return this.is_default_template;
	}


	public void setTemplateId(Long tempId) {
		this.tempId = tempId;
	}

	public Long getTemplateId() {
		return this.tempId;
	}
	

	public void setRealPath(String realPath) {
		this.realPath = realPath;
	}

	public String getRealPath() {
		return this.realPath;
	}

	
	/**
	 * Stores the given flag in is_service_template, and getTemplateType returns it; it starts as
	 * false.
	 */
	public void setTemplateType(Boolean isCatalog) {
		this.is_service_template = isCatalog;
	}
	
	public Boolean getTemplateType() {
		return this.is_service_template;
	}

	
		
	public void setTempName(String tempname) {
		this.tempName = tempname;
	}
	
	public String getTempName() {
		return this.tempName;
	}

	public void setOldTempName(String tempname) {
		this.oldTempName = tempname;
	}
	
	public String getOldTempName() {
		return this.oldTempName;
	}
	
	public void setDefaultValues(JSONObject default_values) {
		this.default_values = default_values;
	}
	
	public JSONObject getDefaultValues() {
		return default_values;
	}
	
	public void setTempComments(String tempcomments) {
		this.tempComments = tempcomments;
	}
	
	public String getTempComments() {
		return this.tempComments;
	}	
	
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Long getCreatedBy() {
		return this.createdBy;
	}	
	
	public void setSelectedGroupsId(JSONArray selectedGroupsId) {
		this.selectedGroupsId = selectedGroupsId;
	}
	
	public JSONArray getSelectedGroupsId() {
		return selectedGroupsId;
	}

	public void setAllShouldApprove(boolean allShouldApprove) {
		this.allShouldApprove=allShouldApprove;
	}

	public boolean getAllShouldApprove(){
		return this.allShouldApprove;
	}

	public boolean getAnyCanApprove() {
		return anyCanApprove;
	}

	public void setAnyCanApprove(boolean anyCanApprove) {
		this.anyCanApprove = anyCanApprove;
	}

    
	public void setSelectedUserGroupsId(JSONArray selectedUserGroupsId) {
		this.selectedUserGroupsId = selectedUserGroupsId;
	}

	public StatusMessageForm getResponseObj() {
		return responseObj;
	}

	/**
	 * Each argument is applied only when it is non-null, and also non-empty for the strings and
	 * the list; otherwise the value already on responseObj is kept. For example, after ("old",
	 * "failure", ...) a call with ("new", null, null, null) changes the key to "new" but leaves
	 * the status "failure". concatParams is applied whenever it is non-null, even if it is an
	 * empty array.
	 */
	public void setResponseObj(String msgkey, String statusType,List params,Object[] concatParams) {
		if(msgkey != null && !msgkey.isEmpty()) {
			this.responseObj.setMessageKey(msgkey);
		}
		if(params != null && !params.isEmpty()) {
			this.responseObj.setParamsList(params);		
		}
		if(concatParams != null) {
			this.responseObj.setConcatParams(concatParams);
		}
		if(statusType != null && !statusType.isEmpty()) {
			this.responseObj.setStatusType(statusType);
		}
	}
	/**
	 * Replaces the object rather than clearing it, so a caller still holding the old one from
	 * getResponseObj keeps its contents.
	 */
	public void initResponseObj() {
		this.responseObj = new StatusMessageForm();

	}
	
	public JSONArray getSelectedUserGroupsId() {
		return selectedUserGroupsId;
	}
	
	public Boolean getTriggerTaskOnCreate() {
		return triggerTaskOnCreate;
	}

	public void setTriggerTaskOnCreate(Boolean triggerTaskOnCreate) {
		this.triggerTaskOnCreate = triggerTaskOnCreate;
	}

	public Boolean getTriggerTaskOnApprove() {
		return triggerTaskOnApprove;
	}

	public void setTriggerTaskOnApprove(Boolean triggerTaskOnApprove) {
		this.triggerTaskOnApprove = triggerTaskOnApprove;
	}
	
	public Boolean getShowToRequester() {
		return showToRequester;
	}

	public void setShowToRequester(Boolean showToRequester) {
		this.showToRequester = showToRequester;
	}

	public void setLayoutDetails(JSONArray layout) {
		this.formLayoutDetails = layout;
	}

	public JSONArray getLayoutDetails() {
		return formLayoutDetails;
	}
	
	/**
	 * Keeps the given DataObject reference as is; getOldFormDO returns that same instance.
	 */
	public void setOldFormDO(DataObject oldFieldDO) {
		this.oldFormDO = oldFieldDO;
	}

	public DataObject getOldFormDO() {
		return this.oldFormDO;
	}

	/**
	 * Takes a raw ArrayList, so the element type is not checked; read it back with
	 * getResQnIdForRuleRemoval.
	 */
	public void setResQnIdsForRuleRemoval(ArrayList resQnIds){
		this.resQnIds = resQnIds;
	}

	public ArrayList getResQnIdForRuleRemoval(){
		return this.resQnIds;
	}

	private String templateImage = null;

	public String getTemplateImage() {
		return this.templateImage;
	}

	public void setTemplateImage(String templateImage) {
		this.templateImage = templateImage;
	}
}

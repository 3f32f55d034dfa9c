package com.adventnet.servicedesk.workorder.form;

import com.adventnet.servicedesk.UDFForm;

/**
 * WorkOrderForm.java
 * 
 * WorkOrderForm.java is the backing bean for the JSP pages related to the Work
 * Order module. It provides the properties and operations that will be used in
 * the JSP page.
 */
@SuppressWarnings ( { "unchecked", "serial" })
public class WorkOrderForm extends UDFForm implements Cloneable{

	// Builds a one-line summary of a subset of the fields. Null fields print as "null". Fields
	// that are not listed, such as title, description, the requester and the attachment fields,
	// never appear. After setInitialValues the text starts "workOrderID:-1, status:0, level:-1,
	// createdTime:-1".
	public String toString() {

		StringBuilder sb = new StringBuilder();
		// Some labels name the field rather than the bean property. The "subCategoryItem" value is
		// the one behind getItem, and the "template" value is the one behind getReqTemplate.
		// Anything that reads this output has to match these labels exactly.
		sb.append("workOrderID:").append(workOrderID).append(", status:").append(status).append(", level:").append(level)
				.append(", createdTime:").append(createdTime).append(", dyeByDate:").append(dueByDate).append(
						", frDueByDate:").append(frDueByDate).append(", completedTime:").append(completedTime).append(
						", resolvedTime:").append(resolvedTime).append(", respondedTime:").append(respondedTime)
				.append(", reqName:").append(reqName).append(", reqID:").append(reqID).append(", selectedCIs:").append(
						selectedCIs).append(", category:").append(category).append(", subCategory:").append(subCategory)
				.append(", subCategoryItem:").append(subCategoryItem).append(", priority:").append(priority).append(
						", modeID:").append(modeID).append(", technician:").append(technician).append(", group:").append(
						group).append(", Site:").append(siteID).append(", template:").append(template).append(
						", urgency:").append(urgency).append(", requestType:").append(requestType).append(
						", templateName:").append(templateName).append(", incidentService:").append(incidentService)
				.append(", checkFCR:").append(checkFCR);
		return sb.toString();
	}

	/**
	 * the work order id
	 */
	private String workOrderID = null;

	/**
	 * Gets the workOrderID
	 * 
	 * @return workOrderID
	 */
	public String getWorkOrderID() {
		return workOrderID;
	}

	/**
	 * Sets the workOrderID
	 * 
	 * @param String
	 *            workOrderID
	 */
	public void setWorkOrderID(String workOrderID) {
		this.workOrderID = workOrderID;
	}

	private String oldWorkOrderID = null;

	public String getOldWorkOrderID() {
		return oldWorkOrderID;
	}

	public void setOldWorkOrderID(String oldWorkOrderID) {
		this.oldWorkOrderID = oldWorkOrderID;
	}

	/**
	 * the status
	 */
	private String status = null;

	/**
	 * Gets the status
	 * 
	 * @return status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets the status
	 * 
	 * @param String
	 *            status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	private String statusComment = null;

	/**
	 * Gets statusComment
	 * 
	 * @return statusComment
	 */
	public String getStatusComment() {
		return statusComment;
	}

	/**
	 * Sets the statusComment
	 * 
	 * @param String
	 *            statusComment
	 */
	public void setStatusComment(String statusComment) {
		this.statusComment = statusComment;
	}

	/**
	 * the level
	 */
	private String level = null;

	/**
	 * Gets the level
	 * 
	 * @return level
	 */
	public String getLevel() {
		return level;
	}

	/**
	 * Sets the level
	 * 
	 * @param String
	 *            level
	 */
	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * the createdTime
	 */
	private String createdTime = null;

	/**
	 * Gets the createdTime
	 * 
	 * @return createdTime
	 */
	public String getCreatedTime() {
		return createdTime;
	}

	/**
	 * Sets the createdTime
	 * 
	 * @param String
	 *            createdTime
	 */
	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	/**
	 * Tells whether the template is changed while editing from a rule.
	 * */

	private String isTemplateChangedFromRule = null;

	public String getIsTemplateChangedFromRule() {
		return isTemplateChangedFromRule;
	}

	public void setIsTemplateChangedFromRule(String isTemplateChangedFromRule) {
		this.isTemplateChangedFromRule = isTemplateChangedFromRule;
	}

	/**
	 * the dueByDate
	 */
	private String dueByDate = null;

	/**
	 * Gets the dueByDate
	 * 
	 * @return dueByDate
	 */
	public String getDueByDate() {
		return dueByDate;
	}

	/**
	 * Sets the dueByDate
	 * 
	 * @param String
	 *            dueByDate
	 */
	public void setDueByDate(String dueByDate) {
		this.dueByDate = dueByDate;
	}

	/**
	 * It is true when the due date is modified .
	 * */

	private String dueByDateChanged = null;

	/**
	 * @return the dueByDateChanged
	 */
	public String getDueByDateChanged() {
		return dueByDateChanged;
	}

	/**
	 * @param dueByDateChanged
	 *            the dueByDateChanged to set
	 */
	public void setDueByDateChanged(String dueByDateChanged) {
		this.dueByDateChanged = dueByDateChanged;
	}

	/**
	 * the frDueByDate
	 */
	private String frDueByDate = null;

	/**
	 * Gets the frDueByDate
	 * 
	 * @return frDueByDate
	 */
	public String getFrDueByDate() {
		return frDueByDate;
	}

	/**
	 * Sets the frDueByDate
	 * 
	 * @param String
	 *            frDueByDate
	 */
	public void setFrDueByDate(String frDueByDate) {
		this.frDueByDate = frDueByDate;
	}

	/**
	 * It is true when the fr due date is modified .
	 * */
	private String frDueByDateChanged = null;

	/**
	 * @return the frDueByDateChanged
	 */
	public String getFrDueByDateChanged() {
		return frDueByDateChanged;
	}

	/**
	 * @param frDueByDateChanged
	 *            the frDueByDateChanged to set
	 */
	public void setFrDueByDateChanged(String frDueByDateChanged) {
		this.frDueByDateChanged = frDueByDateChanged;
	}

	/**
	 * the completedTime
	 */
	private String completedTime = null;

	/**
	 * Gets the completedTime
	 * 
	 * @return completedTime
	 */
	public String getCompletedTime() {
		return completedTime;
	}

	/**
	 * Sets the completedTime
	 * 
	 * @param String
	 *            completedTime
	 */
	public void setCompletedTime(String completedTime) {
		this.completedTime = completedTime;
	}

	/**
	 * the resolvedTime
	 */
	private String resolvedTime = null;

	/**
	 * Gets the resolvedTime
	 * 
	 * @return resolvedTime
	 */
	public String getResolvedTime() {
		return resolvedTime;
	}

	/**
	 * Sets the resolvedTime
	 * 
	 * @param String
	 *            resolvedTime
	 */
	public void setResolvedTime(String resolvedTime) {
		this.resolvedTime = resolvedTime;
	}

	/**
	 * the respondedTime
	 */
	private String respondedTime = null;

	/**
	 * Gets the respondedTime
	 * 
	 * @return respondedTime
	 */
	public String getRespondedTime() {
		return respondedTime;
	}

	/**
	 * Sets the respondedTime
	 * 
	 * @param String
	 *            respondedTime
	 */
	public void setRespondedTime(String respondedTime) {
		this.respondedTime = respondedTime;
	}

	/**
	 * the reqName
	 */
	private String reqName = null;

	/**
	 * Gets the reqName
	 * 
	 * @return reqName
	 */
	public String getReqName() {
		return reqName;
	}

	/**
	 * Sets the reqName
	 * 
	 * @param String
	 *            reqName
	 */
	public void setReqName(String reqName) {
		this.reqName = reqName;
	}

	/**
	 * the reqID
	 */
	private String reqID = null;

	/**
	 * Gets the reqID
	 * 
	 * @return reqID
	 */
	public String getReqID() {
		return reqID;
	}

	/**
	 * Sets the reqID
	 * 
	 * @param String
	 *            reqID
	 */
	public void setReqID(String reqID) {
		this.reqID = reqID;
	}

	/**
	 * the oboName
	 */
	private String oboName = null;

	/**
	 * Gets the oboName
	 * 
	 * @return oboName
	 */
	public String getOboName() {
		return oboName;
	}

	/**
	 * Sets the oboName
	 * 
	 * @param String
	 *            oboName
	 */
	public void setOboName(String oboName) {
		this.oboName = oboName;
	}

	/**
	 * the oboID
	 */
	private String oboID = null;

	/**
	 * Gets the oboID
	 * 
	 * @return oboID
	 */
	public String getOboID() {
		return oboID;
	}

	/**
	 * Sets the oboID
	 * 
	 * @param String
	 *            oboID
	 */
	public void setOboID(String oboID) {
		this.oboID = oboID;
	}

	// Unlike most fields, this starts as "-1" rather than null. That is the same marker
	// setInitialValues writes into most fields, so code that only tests for null will not see an
	// empty selection.
	private String selectedCIs = "-1";

	/**
	 * Gets the ciids
	 * 
	 * @return ciids
	 */
	public String getSelectedCIs() {
		return selectedCIs;
	}

	/**
	 * Sets the ciids
	 * 
	 * @param String
	 *            ciids
	 */
	public void setSelectedCIs(String ciids) {
		// The parameter is named ciids, but the bean property is still "selectedCIs", because
		// property names come from the method names.
		selectedCIs = ciids;
	}

	/**
	 * the contactNumber
	 */
	private String contactNumber = null;

	/**
	 * Gets the contactNumber
	 * 
	 * @return contactNumber
	 */
	public String getContactNumber() {
		return contactNumber;
	}

	/**
	 * Sets the contactNumber
	 * 
	 * @param contactNumber
	 *            the contactNumber to set
	 */
	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}

	private String jobTitle = null;

	/**
	 * method getJobTitle
	 * 
	 * @return the job title
	 * */
	public String getJobTitle() {
		return jobTitle;
	}

	/**
	 * set the job title
	 * 
	 * @param jobTitle
	 *            the job title
	 * */
	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	/**
	 * Name of the person who edits the request.
	 * */

	private String editorName = null;

	public void setEditorName(String editorName) {
		this.editorName = editorName;
	}

	public String getEditorName() {
		return editorName;
	}

	/**
	 * User id of editor of the request.
	 * */
	private String editor = null;

	public void setEditor(String editor) {
		this.editor = editor;
	}

	public String getEditor() {
		return editor;
	}

	private String emailCC = null;

	/**
	 * Gets the emailCC
	 * 
	 * @return emailCC
	 */
	public String getEmailCC() {
		return emailCC;
	}

	/**
	 * Sets the emailCC
	 * 
	 * @param emailCC
	 *            the emailCC to set
	 */
	public void setEmailCC(String emailCC) {
		this.emailCC = emailCC;
	}

	private String location = null;

	/**
	 * Gets the location
	 * 
	 * @return location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * Sets the location
	 * 
	 * @param location
	 *            the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	private String category = null;

	/**
	 * Gets the category
	 * 
	 * @return category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Sets the category
	 * 
	 * @param category
	 *            the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	private String subCategory = null;

	/**
	 * Gets the subCategory
	 * 
	 * @return subCategory
	 */
	public String getSubCategory() {
		return subCategory;
	}

	/**
	 * Sets the subCategory
	 * 
	 * @param subCategory
	 *            the subCategory to set
	 */
	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	// This field is reached only through getItem and setItem. Pages and form binding therefore use
	// the property name "item", not "subCategoryItem".
	private String subCategoryItem = null;

	/**
	 * Gets the subcategory item
	 * 
	 * @return subCategoryItem
	 */
	public String getItem() {
		return subCategoryItem;
	}

	/**
	 * Sets the subcategory item
	 * 
	 * @param subCategoryItem
	 */
	public void setItem(String subCategoryItem) {
		this.subCategoryItem = subCategoryItem;
	}

	/**
	 * the priority
	 */
	private String priority = null;

	/**
	 * Gets the priority
	 * 
	 * @return priority
	 */
	public String getPriority() {
		return priority;
	}

	/**
	 * Sets the priority
	 * 
	 * @param String
	 *            priority
	 */
	public void setPriority(String priority) {
		this.priority = priority;
	}

	private String title = null;

	/**
	 * Gets the title
	 * 
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title to the form
	 * 
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	private String description = null;

	/**
	 * Gets the description
	 * 
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description to the form
	 * 
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	private Long attachmentid = null;

	public void setAttachmentid(Long aid) {
		this.attachmentid = aid;
	}

	public Long getAttachmentid() {
		return attachmentid;
	}

	private String attachments = null;

	public String getAttachments() {
		return attachments;
	}

	public void setAttachments(String attachments) {
		this.attachments = attachments;
	}

	private String attSize = null;

	public String getAttSize() {
		return attSize;
	}

	public void setAttSize(String attSize) {
		this.attSize = attSize;
	}

	private String addWO = null;

	public String getAddWO() {
		return addWO;
	}

	public void setAddWO(String addWO) {
		this.addWO = addWO;
	}

	private String updateWO = null;

	public String getUpdateWO() {
		return updateWO;
	}

	public void setUpdateWO(String updateWO) {
		this.updateWO = updateWO;
	}

	private String editWO = null;

	public String getEditWO() {
		return editWO;
	}

	public void setEditWO(String editWO) {
		this.editWO = editWO;
	}

	private String isCompleted = null;

	public String getIsCompleted() {
		return isCompleted;
	}

	public void setIsCompleted(String isCompleted) {
		this.isCompleted = isCompleted;
	}

	private String modeID = null;

	public String getModeID() {
		return modeID;
	}

	public void setModeID(String modeID) {
		this.modeID = modeID;
	}

	private String siteID = null;

	public String getSiteID() {
		return siteID;
	}

	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}

	private String attach = null;

	public String getAttach() {
		return attach;
	}

	public void setAttach(String attach) {
		this.attach = attach;
	}

	private String attPath = null;

	public String getAttPath() {
		return attPath;
	}

	public void setAttPath(String attPath) {
		this.attPath = attPath;
	}

	private String workstation = null;

	public String getWorkstation() {
		return workstation;
	}

	public void setWorkstation(String workstation) {
		this.workstation = workstation;
	}

	private String editPage = null;

	public String getEditPage() {
		return editPage;
	}

	public void setEditPage(String editPage) {
		this.editPage = editPage;
	}

	private String quickReq = null;

	public String getQuickReq() {
		return quickReq;
	}

	public void setQuickReq(String quickReq) {
		this.quickReq = quickReq;
	}

	private String technician = null;

	public String getTechnician() {
		return technician;
	}

	public void setTechnician(String technician) {
		this.technician = technician;
	}

	// Public, so it can be written directly as well as through setMemo. Any check added to the
	// setter would not cover direct writes.
	public String memo = null;

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	// Public like memo, so writes can bypass setGroup. The same value is printed by toString under
	// "group".
	public String group = null;

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	// Exposed only as the "reqTemplate" property through getReqTemplate and setReqTemplate; there
	// is no "template" property to bind to.
	private String template = null;

	/**
	 * Gets the reqTemplate
	 * 
	 * @return reqTemplate
	 */
	public String getReqTemplate() {
		return template;
	}

	/**
	 * Sets the reqTemplate
	 * 
	 * @param String
	 *            reqTemplate
	 */
	public void setReqTemplate(String reqTemplate) {
		this.template = reqTemplate;
	}

	private String resolution = null;

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	private String createdByID;

	public String getCreatedByID() {
		return createdByID;
	}

	public void setCreatedByID(String createdByID) {
		this.createdByID = createdByID;
	}

	// A primitive, so it is never null and starts false. The getter uses the get prefix; JavaBeans
	// introspection accepts get as well as is for a boolean property.
	private boolean spotEdit;

	public void setSpotEdit(boolean spotEdit) {
		this.spotEdit = spotEdit;
	}

	public boolean getSpotEdit() {
		return spotEdit;
	}

	// Puts a fixed set of fields back to the values of a blank work order. Fields not listed here
	// keep whatever they held, including frDueByDate, title, description, the requester fields,
	// the attachment fields and the flags. Calling this after the form has been filled overwrites
	// the listed values.
	public void setInitialValues() {
		String val = "-1";
		setWorkOrderID(val);
		// Status takes "0", not "-1", so a check for the "-1" marker will not treat status as
		// unset.
		setStatus("0");
		setGroup(val);
		setModeID(val);
		setLevel(val);
		setSelectedCIs(val);
		setPriority(val);
		setCategory(val);
		setSubCategory(val);
		setItem(val);
		// The due date is cleared to null rather than "-1", so a test for an unset due date must
		// check for null.
		setDueByDate(null);
		setCompletedTime(val);
		setResolvedTime(val);
		setCreatedTime(val);
		setTechnician(val);
		// Resets to the primitive default, so a later getSpotEdit returns false until
		// setSpotEdit(true) is called.
		setSpotEdit(false);
		setIncidentService(val);
	}

	// These fields start null and setInitialValues resets none of them. Urgency, requestType and
	// templateName do appear in toString, and print as "null" while unset.
	private String urgency;
	private String requestType;
	private String impact;
	private String impactDetails;
	private String[] tmplTaskId;
	private String sla;
	private String department;
	private String templateName; 

	/**
	 * @return the urgency
	 */
	public String getUrgency() {
		return urgency;
	}

	/**
	 * @param urgency
	 *            the urgency to set
	 */
	public void setUrgency(String urgency) {
		this.urgency = urgency;
	}

	/**
	 * @return the requestType
	 */
	public String getRequestType() {
		return requestType;
	}

	/**
	 * @param requestType
	 *            the requestType to set
	 */
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	/**
	 * @return the impact
	 */
	public String getImpact() {
		return impact;
	}

	/**
	 * @param impact
	 *            the impact to set
	 */
	public void setImpact(String impact) {
		this.impact = impact;
	}

	/**
	 * @return the impactDetails
	 */
	public String getImpactDetails() {
		return impactDetails;
	}

	/**
	 * @param impactDetails
	 *            the impactDetails to set
	 */
	public void setImpactDetails(String impactDetails) {
		this.impactDetails = impactDetails;
	}

	/**
	 * @return the tmplTaskId
	 */
	public String[] getTmplTaskId() {
		// Returns the stored array itself, not a copy, so changing its elements changes the form's
		// state.
		return tmplTaskId;
	}

	/**
	 * @param tmplTaskId
	 *            the tmplTaskId to set
	 */
	public void setTmplTaskId(String[] tmplTaskId) {
		this.tmplTaskId = tmplTaskId;
	}

	// Returns a copy made by super.clone(). If that throws, the message goes to standard output,
	// the stack trace goes to standard error and null is returned. Callers must check for null
	// before using the copy.
	public Object clone() {
		WorkOrderForm woForm = null;
		try {
			woForm = (WorkOrderForm) super.clone();
		} catch (Exception e) {
			System.out.println("Exception occuered while cloning of WorkOrderForm");
			e.printStackTrace();
		}
		return woForm;
	}

	/**
	 * Returns the sla.
	 * 
	 * @return String
	 */
	public String getSla() {
		return sla;
	}

	/**
	 * Sets the sla.
	 * 
	 * @param sla
	 *            The sla to set
	 */
	public void setSla(String sla) {
		this.sla = sla;
	}

	/**
	 * Returns the department.
	 * 
	 * @return String
	 */
	public String getDepartment() {
		return department;
	}

	/**
	 * Sets the department.
	 * 
	 * @param department
	 *            The department to set
	 */
	public void setDepartment(String department) {
		this.department = department;
	}

	/**
	 * Returns the templateName.
	 * @return String
	 */
	public String getTemplateName() {
		return templateName;
	}
	
	/**
	 * Sets the templateName.
	 * @param templateName The templateName to set
	 */
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	
	private String searchUser;

	/**
	 * @return the searchUser
	 */
	public String getSearchUser() {
		return searchUser;
	}

	/**
	 * @param searchUser the searchUser to set
	 */
	public void setSearchUser(String searchUser) {
		this.searchUser = searchUser;
	}
	private String deleteRequest = null;

	public void setDeleteRequest(String deleteRequest){
		this.deleteRequest = deleteRequest;
	}

	public String getDeleteRequest(){
		return deleteRequest;
	}

	private String closeRequest = null;

	public void setCloseRequest(String closeRequest){
		this.closeRequest = closeRequest;
	}

	public String getCloseRequest(){
		return closeRequest;
	}

	private String more = null;

	public void setMore(String more){
		this.more = more;
	}

	public String getMore(){
		return more;
	}

	private String deleteReqYes = null;

	public void setDeleteReqYes(String deleteReqYes){
		this.deleteReqYes = deleteReqYes;
	}

	public String getDeleteReqYes(){
		return deleteReqYes;
	}

	private String deleteReqNo = null;

	public void setDeleteReqNo(String deleteReqNo){	
		this.deleteReqNo = deleteReqNo;
	}

	public String getDeleteReqNo(){
		return deleteReqNo;
	}

	private String cancelResolution = null;

	public void setCancelResolution(String cancelResolution){
		this.cancelResolution = cancelResolution;
	}

	public String getCancelResolution(){
		return cancelResolution;
	}

	private String addResolution = null;

	public void setAddResolution(String addResolution){
		this.addResolution = addResolution;
	}

	public String getAddResolution(){
		return addResolution;
	}

	private String addWorkLog = null;

	public void setAddWorkLog(String addWorkLog){
		this.addWorkLog = addWorkLog;
	}

	public String getAddWorkLog(){
		return addWorkLog;
	}

	private String cancelWO = null;

	public void setCancelWO(String cancelWO){
		this.cancelWO = cancelWO;
	}

	public String getCancelWO(){
		return cancelWO;
	}

	private String back = null;

	public void setBack(String back){
		this.back = back;
	}

	public String getBack(){
		return back;
	}

	// A Long rather than a primitive, so null means no service is linked. isServiceRequest, by
	// contrast, is kept as a String and is never converted here.
	private Long requestServiceId = null;

	/**
	 * the isServiceRequest
	 */
	private String isServiceRequest;

	/**
	 * @param requestServiceId
	 *            the requestServiceId to set
	 */
	public void setRequestServiceId(Long requestServiceId) {
		this.requestServiceId = requestServiceId;
	}

	/**
	 * @return the requestServiceId
	 */
	public Long getRequestServiceId() {
		return requestServiceId;
	}

	public String getIsServiceRequest() {
		return isServiceRequest;
	}

	public void setIsServiceRequest(String isServiceRequest) {
		this.isServiceRequest = isServiceRequest;
	}

	private String closureCode = null;
	
	public String getClosureCode(){
		return this.closureCode;
	}

	public void setClosureCode(String closureCode){
		this.closureCode = closureCode;
	}

	private String closureComments = null;

	public String getClosureComments(){
		return this.closureComments;
	}

	public void setClosureComments(String closureComments){
		this.closureComments = closureComments;
	} 

	private String incidentService = null;

	public String getIncidentService() {
		return this.incidentService;
	}

	public void setIncidentService(String incidentService) {
		this.incidentService = incidentService;
	}
	
	private String callbackURL = null;
	
	public String getCallbackURL(){
		return callbackURL;
	}

	public void setCallbackURL(String callbackURL){
		this.callbackURL = callbackURL;
	}
	
	private String[] resourcesInfo = null;
	
	// Storing a new array does not touch resourceModified. Callers that change the resources must
	// set that flag themselves.
	public void setResourcesInfo(String[] resourcesInfo){
		this.resourcesInfo = resourcesInfo;
	}
	
	// Returns the stored array itself, so changes to its elements are seen by the form.
	public String[] getResourcesInfo(){
		return resourcesInfo;
	}
	
	/** a flag to mark whether the resource has been modified or not.
	 */
	private boolean resourceModified = false;
	
	public void setResourceModified(boolean resourceModified){
		this.resourceModified = resourceModified;
	}
	
	public boolean getResourceModified(){
		return this.resourceModified;
	}
	
	/**
	 * This variable holds the Approvers info.
	 */
	private String approvers;
	
	/**
	 * @return the approvers
	 */
	public String getApprovers() {
		return approvers;
	}

	/**
	 * @param approvers the approvers to set
	 */
	public void setApprovers(String approvers) {
		this.approvers = approvers;
	}
	
	// A Boolean object, so it has three states: null means never set, which is different from an
	// explicit false. toString prints "null" in that case.
	private Boolean checkFCR = null;
	
	/**
	 * Gets the FCR of checkFCR
	 * @return checkFCR
	 */
	public Boolean getCheckFCR() {
		return this.checkFCR;
	}
	
	/**
	 * Sets the checkFCR
	 * @param checkfcr the input
	 */
	public void setCheckFCR(Boolean checkfcr) {
		this.checkFCR = checkfcr;
	}
	
	// Starts at 0 rather than null. The setter still accepts null, and unboxing a null value, for
	// example in arithmetic or a comparison with an int, throws NullPointerException.
	private Integer reqChatType = 0;
	
	public Integer getReqChatType() {
		return reqChatType;
	}

	public void setReqChatType(Integer reqChatType) {
		this.reqChatType = reqChatType;
	}
	
	private Long requestChatId = null;

	public Long getRequestChatId() {
		return requestChatId;
	}
	
	public void setRequestChatId(Long requestChatId) {
		this.requestChatId = requestChatId;
	}
	
	// Defaults to false, but being a Boolean it can be set to null. Code that unboxes it, for
	// example in an if condition, then throws NullPointerException.
	private Boolean fromAPIV3 = false;
	
	/**
	 * Gets the fromAPIV3
	 * @return fromAPIV3 returns Boolean
	 */
	public Boolean getFromAPIV3() {
		return fromAPIV3;
	}
	
	/**
	 * Sets the fromAPIV3
	 * @param fromAPIV3 the to fromAPIV3 are set
	 */
	public void setFromAPIV3(Boolean fromAPIV3) {
		this.fromAPIV3 = fromAPIV3;
	}
	
	// Stays null until set, so callers must check for null before unboxing it to a long.
	private Long onHoldScheduledTime = null;
	
	/**
	 * Gets the onHoldScheduledTime
	 * @return onHoldScheduledTime returns Long
	 */
	
	public Long getOnHoldScheduledTime() {
		return this.onHoldScheduledTime;
	}
	
	/**
	 * @param onHoldScheduledTime the onHoldScheduledTime to set
	 */
	
	public void setOnHoldScheduledTime(Long onHoldScheduledTime) {
		this.onHoldScheduledTime = onHoldScheduledTime;
	}
	
	private String changeToStatus = null;
	
	/**
	 * Get the changeToStatus which holds the value of newly set status when Status and Sub Status both are associated with the request.
	 * @return
	 */
	public String getChangeToStatus() {
		return changeToStatus;
	}
	
	/**
	 * To change the Status of request that is in onHold, this form method is used to hold newly set value.
	 * @param changeToStatus
	 */
	public void setChangeToStatus(String changeToStatus) {
		this.changeToStatus = changeToStatus;
	}
	
	private String requesterAcknowledgedResolution = null;
	/**
	 * @return the requesterAcknowledgedResolution
	 */
	public String getRequesterAcknowledgedResolution() {
		return requesterAcknowledgedResolution;
	}

	/**
	 * @param requesterAcknowledgedResolution the requesterAcknowledgedResolution to set
	 */
	public void setRequesterAcknowledgedResolution(String requesterAcknowledgedResolution) {
		this.requesterAcknowledgedResolution = requesterAcknowledgedResolution;
	}

	/** The collected requester acknowledged resolution comments */
	private String requesterAckClosureComments = null;
	/**
	 * @return the requesterAckClosureComments
	 */
	public String getRequesterAckClosureComments() {
		return requesterAckClosureComments;
	}

	/**
	 * @param requesterAckClosureComments the requesterAckClosureComments to set
	 */
	public void setRequesterAckClosureComments(String requesterAckClosureComments) {
		this.requesterAckClosureComments = requesterAckClosureComments;
	}
	
	// The account ID is a Long and the name a String. Both start null and are set independently,
	// so one can be present without the other.
	private Long accountID = null;
	private String accountName = null;

	/**
	 * @return the accountID
	 */
	public Long getAccountID() {
		return accountID;
	}
	/**
	 * @param accountID the accountID to set
	 */
	public void setAccountID(Long accountID) {
		this.accountID = accountID;
	}
	/**
	 * @return the accountName
	 */
	public String getAccountName() {
		return accountName;
	}
	/**
	 * @param accountName the accountName to set
	 */
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	
}

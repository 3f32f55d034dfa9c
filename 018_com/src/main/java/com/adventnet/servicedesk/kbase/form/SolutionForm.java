/*
 * Holds one knowledge-base solution as a form bean, filled either from submitted request values or
 * from stored data. Most setters accept either a String or a Long, ignore null, empty and "0"
 * input, and keep the previous value otherwise. Getters fall back to defaults: the current time,
 * the current user, or creator as modifier. The Disp_ getters turn raw ids and times into display
 * text through the utility singletons. getSolutionFieldsMap gathers the display values into a map,
 * and getSolutionFormAsJSON picks requested fields from that map into a JSON object.
 * setCreatedTime must run before setUpdatedTime, because the updated time is clamped against the
 * created time.
 */
package com.adventnet.servicedesk.kbase.form;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.kbase.util.SolutionCommentsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * One instance describes one solution: the attachment table and the latest comment are loaded
 * once, for the solution ID seen on first use, and then kept.
 */
public final class SolutionForm extends SDPBaseForm {
    private static final long serialVersionUID = 1L;

	private String siteID = null;

	/**
	 * Only a non-empty String is stored; null, other types and "" leave the current value
	 * unchanged, and there is no way to clear it.
	 */
	public void setSite(Object siteID) {
		if (siteID != null && siteID instanceof String && !"".equals(siteID)) {
			this.siteID = (String) siteID;
		}
	}
	
	public String getSite() {
		return this.siteID;
	}
	

	private String comment = null;

	public void setComment(Object comment) {
		if (comment != null && comment instanceof String && !"".equals(comment)) {
			this.comment = (String) comment;
		}
	}

	public String getComment() {
		return this.comment;
	}

	public String getDisp_Comment() throws Exception {
		return this.comment;
	}

	/**
	 * Not cached: every call asks the comments utility again for the full history of the current
	 * solution ID.
	 */
	public ArrayList getSolutionComments() throws Exception {
		return SolutionCommentsUtil.getInstance().getSolutionCommentsHistory(
				getSolutionID());
	}

	private String solutionType = "Solution";

	/**
	 * Only "WORKAROUND", in any case, changes the value, to "WorkAround"; any other string is
	 * ignored, so a form once switched to WorkAround cannot return to "Solution" through this
	 * setter.
	 */
	public void setSolutionType(Object solutionType) {
		if (solutionType != null && solutionType instanceof String
				&& !"".equals(solutionType)) {
			if (solutionType.toString().equalsIgnoreCase("WORKAROUND")) {
				this.solutionType = "WorkAround";
			}
		}
	}

	public String getSolutionType() {
		return this.solutionType;
	}

	public String getDisp_SolutionType() {
		return this.solutionType;
	}

	/**
	 * Defaults to 1 and keeps that value until a non-zero status arrives.
	 */
	private Long approvalStatusID = 1L;

	/**
	 * A String is parsed with new Long, so non-numeric text throws NumberFormatException; a Long 0
	 * is filtered through its toString form just like the string "0".
	 */
	public void setApprovalStatusID(Object approvalStatusID) throws Exception {
		if (approvalStatusID != null && approvalStatusID instanceof String
				&& !"".equals(approvalStatusID)
				&& !"0".equals(approvalStatusID)) {
			this.approvalStatusID = new Long((String) approvalStatusID);
} else if (approvalStatusID != null && approvalStatusID instanceof Long
				&& !"0".equals(approvalStatusID.toString())) {
			this.approvalStatusID = (Long) approvalStatusID;
		}
	}

	public Long getApprovalStatusID() throws Exception {
		return this.approvalStatusID;
	}

	public String getDisp_ApprovalStatus() throws Exception {
		return SolutionDetailsUtil.getInstance().getSolutionStatusName(
				getApprovalStatusID());
	}

	/**
	 * Maps the trimmed status name to a resource key, so " Approved " yields the approved key; any
	 * name other than the three listed, including a custom status, falls through to the unapproved
	 * key.
	 */
	public String getDisp_ApprovalStatusKey() throws Exception {
		String statusString = getDisp_ApprovalStatus().trim();
		if (statusString.equals("Approved")) {
			return "sdp.purchase.status.approved";
		} else if (statusString.equals("Rejected")) {
			return "sdp.purchase.status.rejected";
		} else if (statusString.equals("Approval Pending")) {
			return "sdp.solution.status.approvalpending";
		}
		return "sdp.solution.status.unapproved";
	}

	/**
	 * Uses the same name matching as getDisp_ApprovalStatusKey, so the icon and the label always
	 * agree; unknown names get the unapproved icon.
	 */
	public String getApprovalStatusIcon() throws Exception {
		String statusString = (getDisp_ApprovalStatus().trim());
		if (statusString.equals("Approved")) {
			return "listapprove";
		} else if (statusString.equals("Rejected")) {
			return "listreject";
		} else if (statusString.equals("Approval Pending")) {
			return "listapp_pending";
		}
		return "listunapprove";
	}

	Boolean isUserSelfApprover = false;

	public Boolean getisUserSelfApprover() {
		return this.isUserSelfApprover;
	}

	/**
	 * Unlike the other setters, this one takes no value; it asks the permission utility whether
	 * the user behind the request may approve their own solutions.
	 */
	public void setisUserSelfApprover(SDRequestWrapper request)
			throws Exception {
		isUserSelfApprover = SolutionPermissionUtil.getInstance()
				.getSolutionSelfApprove(request);
	}

	private Long createdTime = null;

	/**
	 * Strings are read as dates in the current user's time format; Long values are taken as
	 * milliseconds unchanged.
	 */
	public void setCreatedTime(Object createdTime) throws Exception {
		if (createdTime != null && createdTime instanceof String
				&& !"".equals(createdTime) && !"0".equals(createdTime)) {
			String DateFormat = SDUtil
					.getTimeFormatForUser(HdServiceDeskUtil.getInstance()
							.getUserId());
			String date = (String) createdTime;
			this.createdTime = SDUtil.getDateStringAsLong(date, DateFormat);
		} else if (createdTime != null && createdTime instanceof Long
				&& !"0".equals(createdTime.toString())) {
			this.createdTime = (Long) createdTime;
		}
		// A creation time in the future is pulled back to now, so a later created-versus-updated
		// comparison never sees a future start.
		if(this.createdTime != null && this.createdTime > System.currentTimeMillis()){
			this.createdTime=System.currentTimeMillis();
		}
	}

	/**
	 * When nothing was set, the current time is returned but not stored, so two calls can return
	 * different values.
	 */
	public Long getCreatedTime() {
		if (createdTime == null) {
			return System.currentTimeMillis();
		}
		return this.createdTime;
	}

	public String getdisp_CreatedTime() throws Exception {
		return CommonUtil.getInstance().getDispTimeFromLong(getCreatedTime());
	}

	private Long expiryDate = null;

	public void setExpiryDate(Object expiryDate) {
		if (expiryDate != null && expiryDate instanceof String
				&& !"".equals(expiryDate) && !"0".equals(expiryDate)) {
			this.expiryDate = new Long((String) expiryDate);
		} else if (expiryDate != null && expiryDate instanceof Long
				&& !"0".equals(expiryDate.toString())) {
			this.expiryDate = (Long) expiryDate;
		}
	}

	public Long getExpiryDate() {
		return this.expiryDate;
	}

	public String getdisp_expiryDate() throws Exception {
		return CommonUtil.getInstance().getDispTimeFromLong(getExpiryDate());
	}

	private Long remaindMeBeforeDays = null;

	/**
	 * Takes a number of days and stores it as milliseconds: "3" becomes 3 * 24 * 60 * 60 * 1000 =
	 * 259,200,000.
	 */
	public void setRemaindMeBeforeDays(Object remaindMeBeforeDays) {
		if (remaindMeBeforeDays != null && remaindMeBeforeDays instanceof String
				&& !"".equals(remaindMeBeforeDays)
				&& !"0".equals(remaindMeBeforeDays)) {
			this.remaindMeBeforeDays = new Long((String) remaindMeBeforeDays);
		} else if (remaindMeBeforeDays != null
				&& remaindMeBeforeDays instanceof Long
				&& !"0".equals(remaindMeBeforeDays.toString())) {
			this.remaindMeBeforeDays = (Long) remaindMeBeforeDays;
		}
		// A null argument clears the stored value, unlike most setters here, which keep what they
		// had.
		if (remaindMeBeforeDays != null && !"".equals(remaindMeBeforeDays)) {
			this.remaindMeBeforeDays = this.remaindMeBeforeDays * 24 * 60 * 60
					* 1000;
		} else {
			this.remaindMeBeforeDays = null;
		}
	}

	public Long getRemaindMeBeforeDays() {
		return this.remaindMeBeforeDays;
	}

	public String getdisp_remaindMeBeforeDays() throws Exception {
		return CommonUtil.getInstance().getDispTimeFromLong(
				getRemaindMeBeforeDays());
	}

	private String techniciansToNotify = null;

	public void setTechniciansToNotify(Object techniciansToNotify) {
		if (techniciansToNotify != null && techniciansToNotify instanceof String
				&& !"".equals(techniciansToNotify)) {
			this.techniciansToNotify = (String) techniciansToNotify;
		}
		// Null clears the list, while an empty string keeps the previous value.
		if (techniciansToNotify == null) {
			this.techniciansToNotify = null;
		}
	}

	public String[] getTechniciansToNotify() {
		String[] Technicians = techniciansToNotify.split("and");
		return Technicians;
	}

	/**
	 * -1 marks "not set yet"; getUpdatedTime replaces it with the current time on first read.
	 */
	private Long updatedTime = -1L;

	public void setUpdatedTime(Object updatedTime) throws Exception {
		if (updatedTime != null && updatedTime instanceof String
				&& !"".equals(updatedTime) && !"0".equals(updatedTime)) {
			this.updatedTime = new Long((String) updatedTime);
		} else if (updatedTime != null && updatedTime instanceof Long
				&& !"0".equals(updatedTime.toString())) {
			this.updatedTime = (Long) updatedTime;
		}
		// Clamps a future update time to now, as setCreatedTime does.
		if (this.updatedTime > System.currentTimeMillis()) {
			this.updatedTime = System.currentTimeMillis();
		}
		// If the update precedes creation, the method calls itself with the created time as a
		// Long; on that pass both times are equal, so the recursion stops after one level. With
		// creation 5000 and update 4000, updated becomes 5000.
		if (getCreatedTime() > getUpdatedTime()) {
			this.setUpdatedTime(getCreatedTime());
		}
	}

	public Long getUpdatedTime() {
		// Stores the current time on first read, so later calls return that same instant.
		if (this.updatedTime == -1L) {
			this.updatedTime = System.currentTimeMillis();
		}
		return this.updatedTime;
	}

	public String getDisp_UpdatedTime() throws Exception {
		return CommonUtil.getInstance().getDispTimeFromLong(getUpdatedTime());
	}

	private Long topic = null;

	public void setTopic(Object topic) {
		if (topic != null && topic instanceof String && !"".equals(topic)
				&& !"0".equals(topic)) {
			this.topic = new Long((String) topic);
		} else if (topic != null && topic instanceof Long
				&& !"0".equals(topic.toString())) {
			this.topic = (Long) topic;
		}
	}

	public Long getTopic() {
		return this.topic;
	}

	public String getDisp_Topic() throws Exception {
		return TopicUtil.getInstance().getTopicName(getTopic());
	}

	private Long viewCount = 0L;

	public void setViewCount(Object viewCount) {
		if (viewCount != null && viewCount instanceof String
				&& !"".equals(viewCount) && !"0".equals(viewCount)) {
			this.viewCount = new Long((String) viewCount);
		} else if (viewCount != null && viewCount instanceof Long
				&& !"0".equals(viewCount.toString())) {
			this.viewCount = (Long) viewCount;
		}
	}

	public Long getViewCount() {
		return this.viewCount;
	}

	private Long craetedBy = null;

	public void setCreatedBy(Object craetedBy) {
		if (craetedBy != null && craetedBy instanceof String
				&& !"".equals(craetedBy) && !"0".equals(craetedBy)) {
			this.craetedBy = new Long((String) craetedBy);
		} else if (craetedBy != null && craetedBy instanceof Long
				&& !"0".equals(craetedBy.toString())) {
			this.craetedBy = (Long) craetedBy;
		}
	}

	/**
	 * Falls back to the current user and stores that ID, so the fallback is fixed after the first
	 * call.
	 */
	public Long getCreatedBy() throws Exception {
		if (craetedBy == null) {
			craetedBy = ServiceDeskUtil.getInstance().getUserId();
		}
		return this.craetedBy;
	}

	public String getDisp_CreatedBy() throws Exception {
		return CommonUtil.getInstance().getDispUserName(getCreatedBy());
	}

	private Long solutionID = null;

	public void setSolutionID(Object solutionID) {
		if (solutionID != null && solutionID instanceof String
				&& !"".equals(solutionID) && !"0".equals(solutionID)) {
			this.solutionID = new Long((String) solutionID);
		} else if (solutionID != null && solutionID instanceof Long
				&& !"0".equals(solutionID.toString())) {
			this.solutionID = (Long) solutionID;
		}
	}

	public Long getSolutionID() {
		return this.solutionID;
	}

	private Long requestID = null;

	public void setRequestID(Object requestID) {
		if (requestID != null && requestID instanceof String
				&& !"".equals(requestID) && !"0".equals(requestID)) {
			this.requestID = new Long((String) requestID);
		} else if (requestID != null && requestID instanceof Long
				&& !"0".equals(requestID.toString())) {
			this.requestID = (Long) requestID;
		}
	}

	public Long getRequestID() {
		return this.requestID;
	}

	private Long wOStatusID = null;

	public void setWOStatusID(Object wOStatusID) {
		if (wOStatusID != null && wOStatusID instanceof String
				&& !"".equals(wOStatusID) && !"0".equals(wOStatusID)) {
			this.wOStatusID = new Long((String) wOStatusID);
		} else if (wOStatusID != null && wOStatusID instanceof Long
				&& !"0".equals(wOStatusID.toString())) {
			this.wOStatusID = (Long) wOStatusID;
		}
	}

	public Long getWOStatusID() {
		return this.wOStatusID;
	}

	private Long problemID = null;

	public void setProblemID(Object problemID) {
		if (problemID != null && problemID instanceof String
				&& !"".equals(problemID) && !"0".equals(problemID)) {
			this.problemID = new Long((String) problemID);
		} else if (problemID != null && problemID instanceof Long
				&& !"0".equals(problemID.toString())) {
			this.problemID = (Long) problemID;
		}
	}

	public Long getProblemID() {
		return this.problemID;
	}

	private Long lastModifiedBy = null;

	public void setLastModifiedBy(Object lastModifiedBy) {
		if (lastModifiedBy != null && lastModifiedBy instanceof String
				&& !"".equals(lastModifiedBy) && !"0".equals(lastModifiedBy)) {
			this.lastModifiedBy = new Long((String) lastModifiedBy);
		} else if (lastModifiedBy != null && lastModifiedBy instanceof Long
				&& !"0".equals(lastModifiedBy.toString())) {
			this.lastModifiedBy = (Long) lastModifiedBy;
		}
	}

	public Long getLastModifiedBy() throws Exception {

		// With no modifier set, the creator is copied in, which may itself trigger the
		// current-user fallback of getCreatedBy.
		if (lastModifiedBy == null) {
			lastModifiedBy = getCreatedBy();
		}

		return this.lastModifiedBy;
	}

	public String getDisp_LastModifiedBy() throws Exception {
		return CommonUtil.getInstance().getDispUserName(getLastModifiedBy());
	}

	/**
	 * getLastModifiedBy already falls back to the creator, so this returns the same value as
	 * getLastModifiedBy except when both are still null.
	 */
	public Long getAcknowledgeUser() throws Exception {
		if (getLastModifiedBy() != null) {
			return getLastModifiedBy();
		}

		return getCreatedBy();
	}

	private String title = null;

	public void setTitle(Object title) {
		// The literal text "null", as a form can submit it, is rejected along with null and "".
		if (title != null && title instanceof String && !"".equals(title) && !"null".equals(title)) {
			this.title = (String) title;
		}
	}

	public String getTitle() {
		return this.title;
	}

	public String getDisp_Title() {
		return this.title;
	}

	private String description = null;

	public void setDescription(Object description) throws Exception {
		if (description != null && description instanceof String
				&& !"".equals(description)) {
			// Word-style HTML comments are stripped before the description is stored, so every
			// getter sees the cleaned text.
			this.description = StringUtil.getInstance().removeMSHtmlComment(
					(String) description);
		}
	}

	public String getDescription() {
		return this.description;
	}
	
	public String getDisp_Description() {
		return this.description;
	}

	private String keywords = null;

	public void setKeywords(Object keywords) {
		if (keywords != null && keywords instanceof String
				&& !"".equals(keywords)) {
			this.keywords = (String) keywords;
		}
	}

	public String getKeywords() {
		return this.keywords;
	}

	private Boolean isPublic = false;

	/**
	 * "on" is the value a checked HTML checkbox submits; any other string is ignored, so only a
	 * Boolean argument can set this back to false.
	 */
	public void setIsPublic(Object isPublic) {
		if (isPublic != null && isPublic instanceof String
				&& !"".equals(isPublic)
				&& isPublic.toString().equalsIgnoreCase("on")) {
			this.isPublic = true;
		} else if (isPublic != null && isPublic instanceof Boolean) {
			this.isPublic = (Boolean) isPublic;
		}
	}

	public Boolean getIsPublic() {
		return this.isPublic;
	}

	public String getDisp_IsPublic() {
		if (getIsPublic()) {
			return "Public";
		}
		return "Private";
	}

	private String[] attachmentsSizes = null;

	/**
	 * A multi-value parameter arrives as String[] and a single value as a String; the single value
	 * is wrapped in a one-element array, so getters always see an array.
	 */
	public void setAttachmentsSizes(Object attachmentsSizes) {
		if (attachmentsSizes != null && attachmentsSizes instanceof String[]
				&& !"".equals(attachmentsSizes)) {
			this.attachmentsSizes = (String[]) attachmentsSizes;
		}
		if (attachmentsSizes != null && attachmentsSizes instanceof String
				&& !"".equals(attachmentsSizes)) {
			this.attachmentsSizes = new String[1];
			this.attachmentsSizes[0] = (String) attachmentsSizes;
		}
	}

	@Override
	public String[] getAttachmentsSizes() {
		return this.attachmentsSizes;
	}

	private String[] attachmentsNames = null;

	public void setAttachmentsNames(Object attachmentsNames) {
		if (attachmentsNames != null && attachmentsNames instanceof String[]
				&& !"".equals(attachmentsNames)) {
			this.attachmentsNames = (String[]) attachmentsNames;
		}
		if (attachmentsNames != null && attachmentsNames instanceof String
				&& !"".equals(attachmentsNames)) {
			this.attachmentsNames = new String[1];
			this.attachmentsNames[0] = (String) attachmentsNames;
		}
	}

	@Override
	public String[] getAttachmentsNames() {
		return this.attachmentsNames;
	}

	private String[] toBeDeletedAttachments = null;

	public void setToBeDeletedAttachments(Object toBeDeletedAttachments) {
		if (toBeDeletedAttachments != null
				&& toBeDeletedAttachments instanceof String[]
				&& !"".equals(toBeDeletedAttachments)) {
			this.toBeDeletedAttachments = (String[]) toBeDeletedAttachments;
		}
		if (toBeDeletedAttachments != null
				&& toBeDeletedAttachments instanceof String
				&& !"".equals(toBeDeletedAttachments)) {
			this.toBeDeletedAttachments = new String[1];
			this.toBeDeletedAttachments[0] = (String) toBeDeletedAttachments;
		}
	}

	public String[] getToBeDeletedAttachments() {
		return this.toBeDeletedAttachments;
	}

	private String component = null;

	public void setComponent(Object component) {
		if (component != null && component instanceof String
				&& !"".equals(component)) {
			this.component = (String) component;
		}
	}

	public String getComponent() {
		return this.component;
	}

	private String[] availableUserGroupsId = null;

	/**
	 * Same array-or-single-string handling as the attachment setters.
	 */
	public void setAvailableUserGroupsId(Object availableUserGroupsId) {
		if (availableUserGroupsId != null
				&& availableUserGroupsId instanceof String[]
				&& !"".equals(availableUserGroupsId)) {
			this.availableUserGroupsId = (String[]) availableUserGroupsId;
		}
		if (availableUserGroupsId != null
				&& availableUserGroupsId instanceof String
				&& !"".equals(availableUserGroupsId)) {
			this.availableUserGroupsId = new String[1];
			this.availableUserGroupsId[0] = (String) availableUserGroupsId;
		}
	}

	public String[] getAvailableUserGroupsId() {
		return this.availableUserGroupsId;
	}

	/**
	 * Lists the user groups for the current solution, or with a null ID when there is no solution
	 * yet, as two-element lists of key then value, in the key order of the TreeMap.
	 */
	public ArrayList getDisp_AvailableUserGroupsId() throws Exception {
		TreeMap availablableUG = null;
		ArrayList availablableUGAL = new ArrayList();

		if (getSolutionID() != null) {
			availablableUG = UserGroupUtil.getInstance().getUserGroupList(
					getSolutionID().toString(), "Solution");
		} else {
			availablableUG = UserGroupUtil.getInstance().getUserGroupList(null,
					"Solution");
		}

		Set set = availablableUG.entrySet();
		Iterator i = set.iterator();
		while (i.hasNext()) {
			ArrayList list = new ArrayList();
			Map.Entry entry = (Map.Entry) i.next();
			list.add(entry.getKey());
			list.add(entry.getValue());
			// Each entry is removed from the map once copied, so the TreeMap returned by the
			// utility is empty after the loop.
			i.remove();
			availablableUGAL.add(list);
		}

		return availablableUGAL;
	}

	private String[] selectedUserGroupsId = null;

	public void setSelectedUserGroupsId(Object selectedUserGroupsId) {
		if (selectedUserGroupsId != null
				&& selectedUserGroupsId instanceof String[]
				&& !"".equals(selectedUserGroupsId)) {
			this.selectedUserGroupsId = (String[]) selectedUserGroupsId;
		}
		if (selectedUserGroupsId != null
				&& selectedUserGroupsId instanceof String
				&& !"".equals(selectedUserGroupsId)) {
			this.selectedUserGroupsId = new String[1];
			this.selectedUserGroupsId[0] = (String) selectedUserGroupsId;
		}

		// Null clears the selection, which getHasSolutionHaveUG reads as "no groups chosen".
		if (selectedUserGroupsId == null) {
			this.selectedUserGroupsId = null;
		}
	}

	public String[] getSelectedUserGroupsId() {
		return this.selectedUserGroupsId;
	}

	public ArrayList getDisp_SelectedUserGroupId() throws Exception {

		ArrayList selectedUserGroup = new ArrayList();
		// Here the solution ID is passed as a Long, and a null ID is passed through as is.
		TreeMap selectedUserGroupTeeeMap = UserGroupUtil.getInstance()
				.getSelectedUserGroupsList(getSolutionID(), "Solution");

		int count = 0;
		Set set = selectedUserGroupTeeeMap.entrySet();
		Iterator i = set.iterator();
		while (i.hasNext()) {
			ArrayList list = new ArrayList();
			Map.Entry entry = (Map.Entry) i.next();
			list.add(entry.getKey());
			list.add(entry.getValue());
			i.remove();
			selectedUserGroup.add(list);
		}

		return selectedUserGroup;
	}

	Boolean hasSolutionHaveUG = Boolean.FALSE;

	/**
	 * Turns TRUE when the solution is public and some user groups are selected; once TRUE, later
	 * calls never reset it.
	 */
	public Boolean getHasSolutionHaveUG() {
		if (hasSolutionHaveUG == Boolean.FALSE
				&& (this.isPublic && this.selectedUserGroupsId != null)) {
			this.hasSolutionHaveUG = Boolean.TRUE;
		}
		return this.hasSolutionHaveUG;
	}

	public void setHasSolutionHaveUG(Object hasSolutionHaveUG) {

		if (hasSolutionHaveUG != null && hasSolutionHaveUG instanceof String
				&& !"".equals(hasSolutionHaveUG)
				&& hasSolutionHaveUG.toString().equalsIgnoreCase("on")) {
			this.hasSolutionHaveUG = true;
		} else if (hasSolutionHaveUG != null
				&& hasSolutionHaveUG instanceof Boolean) {
			this.hasSolutionHaveUG = (Boolean) hasSolutionHaveUG;
		}
	}

	private Hashtable solutionAttachments = null;

	/**
	 * Loaded once per instance and then reused, so attachments changed after the first call are
	 * not seen. Keys are attachment IDs and values are lists with the file size at index 1.
	 */
	public Hashtable getSolutionAttachments() throws Exception {
		if (solutionAttachments == null) {
			solutionAttachments = SolutionDetailsUtil.getInstance()
					.getAttachmentDetails(this.getSolutionID());
		}
		return this.solutionAttachments;
	}

	/**
	 * Appends a formatted-size table to the end of each cached attachment list in place, so the
	 * returned table is the same object as the cache, now with one more element per list.
	 */
	public Hashtable getDisp_SolutionAttachments(HttpServletRequest request)
			throws Exception {
		Enumeration keys = getSolutionAttachments().keys();
		int count = 0;
		while (keys.hasMoreElements()) {
			Long id = (Long) keys.nextElement();
			ArrayList list = (ArrayList) solutionAttachments.get(id);
			Long fileSize = (Long) list.get(1);
			Hashtable hash = AttachmentUtil.getInstance()
					.getFormattedAttachmentSize(fileSize);
			list.add(hash);
		}
		return this.solutionAttachments;
	}

	Boolean hasAttahments = Boolean.FALSE;

	public Boolean getHasAttahments() throws Exception {

		// During a view-count update, the stored flag is returned without looking at attachments.
		if (this.isUpdateViewcount) {
			return this.hasAttahments;
		}

		// True when new files are being added, when fewer attachments are deleted than exist (3
		// stored and 2 deleted gives true), or when stored attachments exist and nothing is
		// deleted. Deleting all 2 of 2 with no new files leaves the earlier value, since the flag
		// is only ever set to TRUE here.
		if ((this.getAttachmentsNames() != null
				&& this.getAttachmentsNames().length > 0)
				|| (this.getToBeDeletedAttachments() != null
						&& this.getToBeDeletedAttachments().length > 0 && (this
						.getSolutionAttachments().size() > this
						.getToBeDeletedAttachments().length))
				|| (this.getSolutionAttachments().size() > 0 && this
						.getToBeDeletedAttachments() == null)) {
			this.hasAttahments = Boolean.TRUE;
		}
		return this.hasAttahments;
	}

	public void setHasAttahments(Object hasAttahments) {
		// Only the string "true" sets the flag; other strings are ignored.
		if (hasAttahments != null && hasAttahments instanceof String
				&& !"".equals(hasAttahments)
				&& hasAttahments.toString().equalsIgnoreCase("true")) {
			this.hasAttahments = Boolean.TRUE;
		} else if (hasAttahments != null && hasAttahments instanceof Boolean) {
			this.hasAttahments = (Boolean) hasAttahments;
		}
	}

	/**
	 * Builds one HTML link per associated problem ID, joined by commas; IDs 5 and 9 give a link
	 * for 5, a comma, then a link for 9. An empty list yields "".
	 */
	public String getDisp_AssociatedProblemID() throws Exception {
		ArrayList<Long> associatedProblems = SolutionDetailsUtil.getInstance()
				.getAssociatedProblems(this.getSolutionID());
		String associatedProblemsLink = "";
		int count = 0;
		while (count < associatedProblems.size()) {
			associatedProblemsLink = associatedProblemsLink
					+ "<a href=/ProblemDetails.cc?PROBLEMID="
					+ associatedProblems.get(count) + ">"
					+ associatedProblems.get(count) + "</a>";
			// The pre-increment adds a comma only when another ID follows, so there is no trailing
			// comma.
			if (++count < associatedProblems.size()) {
				associatedProblemsLink = associatedProblemsLink + ",";
			}
		}
		return associatedProblemsLink;
	}

	/**
	 * Read by position: index 0 is the commenter name, 1 the comment time, 2 the comment text;
	 * shorter lists make the getters return their defaults.
	 */
	private ArrayList recentComment = null;

	private void loadRecentCommentDetails() throws Exception {
		if (recentComment == null) {
			recentComment = SolutionDetailsUtil.getInstance()
					.getLatestSolutionComment(getSolutionID());
		}
		return;
	}

	/**
	 * Returns the latest comment text with resource keys in the stored text replaced by strings in
	 * the current user's language, or "-" when there is no text.
	 */
	public String getRecentComment() throws Exception {
		loadRecentCommentDetails();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil
				.getInstance().getUserId());
		if (recentComment.size() > 2) {
			String commentStr = (String) recentComment.get(2);
			if (commentStr != null && !commentStr.trim().equals("")) {
				commentStr = commentStr.replace(
						"sdp.kbase.comment.saveandapprove",
						bnd.getString("sdp.kbase.comment.saveandapprove"));
				// The escaped break tag is turned back into a real one so the stored line breaks
				// show in the page.
				commentStr = commentStr.replace("&lt;br&gt;", "<br>");
				commentStr = commentStr.replace(
						"sdp.solutions.attachments.deletedby", "<br><br><strong>"
								+ bnd.getString("sdp.solutions.attachments.deletedby")
								+ "</strong>");
				commentStr = commentStr.replace(
						"sdp.solutions.attachments.addedby", "<br><br><strong>"
								+ bnd.getString("sdp.solutions.attachments.addedby")
								+ "</strong>");

				return commentStr;
			}
		}

		return "-";
	}

	/**
	 * Returns "-" when the latest-comment list is empty.
	 */
	public String getCommentedBy() throws Exception {
		loadRecentCommentDetails();
		if (recentComment.size() > 0) {
			return (String) recentComment.get(0);
		}
		return "-";
	}

	/**
	 * Null when the list has no time entry; that null is passed on to the display formatter by
	 * getDisp_CommentedTime.
	 */
	public Long getCommentedTime() throws Exception {
		loadRecentCommentDetails();
		if (recentComment.size() > 1) {
			return (Long) recentComment.get(1);
		}
		return null;
	}

	public String getDisp_CommentedTime() throws Exception {
		return CommonUtil.getInstance()
				.getDispTimeFromLong(this.getCommentedTime());
	}

	/**
	 * Absolute link to the solution page, built from the server's base URL and the current ID.
	 */
	public String getSolutionLink() throws Exception {
		String url = CommonUtil.getInstance().getBaseServerURL();
		return (url + "/AddSolution.do?solID=" + this.getSolutionID());
	}

	/**
	 * Collects the keys of the technician table as IDs; Hashtable key order is not defined, so
	 * neither is the order of the result.
	 */
	public ArrayList getAllTechsIDsToNotify() throws Exception {
		Hashtable userID_NameHash = ServiceDeskUtil.getInstance()
				.getAllTechnician();
		ArrayList userIDs = new ArrayList();
		for (Object userID : userID_NameHash.keySet()) {
			userIDs.add((Long) userID);
		}
		return userIDs;
	}

	/**
	 * One-way flag: it can be set but not cleared, and while set, getHasAttahments stops
	 * recomputing.
	 */
	Boolean isUpdateViewcount = Boolean.FALSE;

	public void setIsUpdateViewCount() {
		this.isUpdateViewcount = Boolean.TRUE;
		return;
	}

	public Boolean getIsUpdateViewCount() {

		return isUpdateViewcount;
	}

	Boolean isUpdateAttachmentStatus = Boolean.FALSE;

	public void setIsUpdateAttachmentStatus() {
		this.isUpdateAttachmentStatus = Boolean.TRUE;
		return;
	}

	public Boolean getIsUpdateAttachmentStatus() {

		return isUpdateAttachmentStatus;
	}

	public String getEmailSignature() throws Exception {
		String emailsignature = ServiceDeskUtil.getUserSignature(ServiceDeskUtil.getInstance().getUserId().toString());
		emailsignature = ServiceDeskUtil.getInstance().getModifiedDescForHTMLArea(emailsignature);
		return emailsignature;
	}

	String operation = null;

	/**
	 * Maps operation names to labels: add operations become "Created", updateSolution becomes
	 * "Edited", attachment operations keep the caller's text, and XLS imports become "Imported
	 * From XLS". Any other name leaves the previous value.
	 */
	public void setOperation(Object operation) {
		if (operation != null && operation instanceof String
				&& !"".equals(operation)) {
			if (operation.toString().equalsIgnoreCase("addSolution")
					|| operation.toString().equalsIgnoreCase("addResolution")) {
				this.operation = "Created";
			} else if (operation.toString().equalsIgnoreCase("updateSolution")) {
				this.operation = "Edited";
			} else if (operation.toString()
					.equalsIgnoreCase("Added Attachment")
					|| operation.toString().equalsIgnoreCase(
							"Deleted Attachment")) {
				this.operation = operation.toString();
			} else if (operation.toString().equalsIgnoreCase(
					"importXLSSolutionCheck")
					|| operation.toString().equalsIgnoreCase(
							"importXLSSolution")) {
				this.operation = "Imported From XLS";
			}

		}
	}

	public String getOperation() {
		return this.operation;
	}

	/**
	 * On by default; a String can only confirm "true", so turning notifications off needs a
	 * Boolean false.
	 */
	Boolean isNotificationRequireed = Boolean.TRUE;

	public void setIsNotificationRequired(Object isNotificationRequireed) {
		if (isNotificationRequireed != null
				&& isNotificationRequireed instanceof String
				&& !"".equals(isNotificationRequireed)
				&& isNotificationRequireed.toString().equalsIgnoreCase("true")) {
			this.isNotificationRequireed = Boolean.TRUE;
		} else if (isNotificationRequireed != null
				&& isNotificationRequireed instanceof Boolean) {
			this.isNotificationRequireed = (Boolean) isNotificationRequireed;
		}
	}

	public Boolean getIsNotificationRequired() {
		return this.isNotificationRequireed;
	}
	
	/**
	 * Returns null when the field map could not be built; otherwise each requested name is looked
	 * up in the map from getSolutionFieldsMap.
	 */
	public JSONObject getSolutionFormAsJSON(String[] fields) throws Exception {

		try

		{
			HashMap solutionFieldsHashMap = getSolutionFieldsMap();

			if (solutionFieldsHashMap == null) {
				return null;
			}

			JSONObject solJsonObj = new JSONObject();

			for (int i = 0; i < fields.length; i++) {
				String fieldname = fields[i];
				// The trimmed description is written under the key "description" but read from the
				// "trimmeddescription" entry; if both names are requested, whichever comes later
				// in the array decides that key's value.
				if (fields[i].equalsIgnoreCase("trimmeddescription")) {
					fieldname = "description";
				}

				solJsonObj.put(fieldname, solutionFieldsHashMap.get(fields[i]));

			}

			return solJsonObj;

		}

		catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Any exception while gathering values, for example a null solution ID at the first put, makes
	 * the whole method return null rather than a partial map.
	 */
	public HashMap getSolutionFieldsMap() {

		try {
			HashMap solutionFields = new HashMap();

			solutionFields.put("id", this.getSolutionID().toString());
			solutionFields.put("title", this.getDisp_Title());
			solutionFields.put("description", this.getDisp_Description());
			solutionFields.put("topic", this.getDisp_Topic());
			solutionFields.put("keywords", this.getKeywords());
			solutionFields.put("views", this.getViewCount().toString());
			solutionFields.put("createdby", this.getDisp_CreatedBy());
			solutionFields.put("updatedby", this.getDisp_LastModifiedBy());
			solutionFields.put("createdon", this.getdisp_CreatedTime());
			solutionFields.put("updatedon", this.getDisp_UpdatedTime());

			String trimdesc = StringUtil.getInstance()
					.getUnHTMLTrimmedString(this.getDisp_Description(), 200);

			// Caps the text at 200 characters plus an ellipsis: a 250-character result becomes its
			// first 200 characters followed by "...", 203 in all.
			if (trimdesc.length() > 200) {
				trimdesc = trimdesc.substring(0, 200) + "...";
			}
			solutionFields.put("trimmeddescription", trimdesc);

			return solutionFields;
		}

		catch (Exception e) {
			return null;
		}

	}
}

/*
 * Holds one knowledge-base solution as a form bean, taking loosely typed request values (String,
 * Long, Boolean, String array or JSON-style text) through setters that mostly ignore null, empty
 * or "0" input, so defaults and earlier values survive. Raw getters return stored values, while
 * the "Disp_" getters resolve IDs to names or formatted times through the util singletons. Several
 * getters fill their fields lazily on first read: creator from the current user, last modifier
 * from the creator, update time from the clock, and attachments and the latest comment by solution
 * ID. setUpdatedTime reads the creation time, so set that first. getSolutionFieldsMap feeds
 * getSolutionFormAsJSON, and getAttributeGettersMap names the getter behind each API attribute.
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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getAttachmentsSizes and getAttachmentsNames below override members of SDPBaseForm.
 */
public class SolutionForm extends SDPBaseForm
{

    private static final long serialVersionUID = 1L;

    private String siteID = null;

    /**
     * Only a non-empty String replaces the site; null, empty or non-String input keeps the current
     * value, so this setter can never clear it.
     */
    public void setSite(Object siteID) {
        if (siteID != null && siteID instanceof String && !"".equals(siteID)) {
            this.siteID = (String) siteID;
        }
    }

    public String getSite() {
        return siteID;
    }

    private String comment = null;

    /**
     * Same rule as setSite: only a non-empty String is kept, and other input leaves the previous
     * comment in place.
     */
    public void setComment(Object comment) {
        if (comment != null && comment instanceof String && !"".equals(comment)) {
            this.comment = (String) comment;
        }
    }

    public String getComment() {
        return comment;
    }

    public String getDisp_Comment() throws Exception {
        return comment;
    }

    /**
     * Queried fresh by solution ID on each call rather than cached in the form.
     */
    public ArrayList getSolutionComments() throws Exception {
        return SolutionCommentsUtil.getInstance().getSolutionCommentsHistory(getSolutionID());
    }

    /**
     * Defaults to "Solution" and can only ever move to "WorkAround".
     */
    private String solutionType = "Solution";

    /**
     * Only "WORKAROUND" in any letter case changes the field, and it stores the fixed spelling
     * "WorkAround"; any other input, including "Solution", leaves the current value.
     */
    public void setSolutionType(Object solutionType) {
        if (solutionType != null && solutionType instanceof String && !"".equals(solutionType)
                && solutionType.toString().equalsIgnoreCase("WORKAROUND")) {
            this.solutionType = "WorkAround";
        }
    }

    public String getSolutionType() {
        return solutionType;
    }

    public String getDisp_SolutionType() {
        return solutionType;
    }

    /**
     * Defaults to status ID 1 until a non-zero value is set.
     */
    private Long approvalStatusID = 1L;

    /**
     * A numeric String is parsed and a Long is copied, so "3" and 3L both give 3; "0", 0L, empty
     * and other types keep the previous ID. A non-numeric String makes the Long constructor throw
     * NumberFormatException.
     */
    public void setApprovalStatusID(Object approvalStatusID) throws Exception {
        if ((approvalStatusID != null && approvalStatusID instanceof String) && !"".equals(approvalStatusID)
                && !"0".equals(approvalStatusID)) {
            this.approvalStatusID = new Long((String) approvalStatusID);
        } else if ((approvalStatusID != null && approvalStatusID instanceof Long)
                && !"0".equals(approvalStatusID.toString())) {
            this.approvalStatusID = (Long) approvalStatusID;
        }
    }

    public Long getApprovalStatusID() throws Exception {
        return approvalStatusID;
    }

    public String getDisp_ApprovalStatus() throws Exception {
        return SolutionDetailsUtil.getInstance().getSolutionStatusName(getApprovalStatusID());
    }

    /**
     * Maps the resolved status name, after trimming, to a resource key; any name other than the
     * three listed falls to the unapproved key. Keep these names in step with
     * getApprovalStatusIcon.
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
     * Same name matching as getDisp_ApprovalStatusKey, but it returns an icon name, and any
     * unmatched status gets the unapproved icon.
     */
    public String getApprovalStatusIcon() throws Exception {
        String statusString = getDisp_ApprovalStatus().trim();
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
        return isUserSelfApprover;
    }

    /**
     * Computed, not copied: SolutionPermissionUtil decides from the request and this form, so the
     * result depends on the fields set at call time.
     */
    public void setisUserSelfApprover(SDRequestWrapper request) throws Exception {
        isUserSelfApprover = SolutionPermissionUtil.getInstance().getSolutionSelfApprove(request, this);
    }

    /**
     * Epoch milliseconds, or null while unset.
     */
    private Long createdTime = null;

    /**
     * A String is parsed as a date in the current user's time format, while a Long is taken as
     * epoch milliseconds; "0", 0L and empty input are skipped.
     */
    public void setCreatedTime(Object createdTime) throws Exception {
        if (createdTime != null && createdTime instanceof String && !"".equals(createdTime)
                && !"0".equals(createdTime)) {
            String DateFormat = SDUtil.getTimeFormatForUser(HdServiceDeskUtil.getInstance().getUserId());
            String date = (String) createdTime;
            this.createdTime = SDUtil.getDateStringAsLong(date, DateFormat);
        } else if (createdTime != null && createdTime instanceof Long && !"0".equals(createdTime.toString())) {
            this.createdTime = (Long) createdTime;
        }

        // Clamps a future creation time to now, so a value one hour ahead is stored as the current
        // time.
        if (this.createdTime != null && this.createdTime > System.currentTimeMillis()) {
            this.createdTime = System.currentTimeMillis();
        }
    }

    /**
     * An unset creation time reads as the current clock on every call and is never stored, so two
     * reads can differ.
     */
    public Long getCreatedTime() {
        if (createdTime == null) {
            return System.currentTimeMillis();
        }
        return createdTime;
    }

    public String getdisp_CreatedTime() throws Exception {
        return CommonUtil.getInstance().getDispTimeFromLong(getCreatedTime());
    }

    private Long expiryDate = null;

    /**
     * Unlike createdTime, a String here must already be a number of milliseconds; it is not parsed
     * with a date format.
     */
    public void setExpiryDate(Object expiryDate) {
        if ((expiryDate != null && expiryDate instanceof String) && !"".equals(expiryDate)
                && !"0".equals(expiryDate)) {
            this.expiryDate = new Long((String) expiryDate);
        } else if ((expiryDate != null && expiryDate instanceof Long) && !"0".equals(expiryDate.toString())) {
            this.expiryDate = (Long) expiryDate;
        }
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public String getdisp_expiryDate() throws Exception {
        return CommonUtil.getInstance().getDispTimeFromLong(getExpiryDate());
    }

    private Long remaindMeBeforeDays = null;

    /**
     * Takes a day count and stores milliseconds. "2" becomes 2 × 24 × 60 × 60 × 1000 =
     * 172,800,000.
     */
    public void setRemaindMeBeforeDays(Object remaindMeBeforeDays) {
        if ((remaindMeBeforeDays != null && remaindMeBeforeDays instanceof String) && !"".equals(remaindMeBeforeDays)
                && !"0".equals(remaindMeBeforeDays)) {
            this.remaindMeBeforeDays = new Long((String) remaindMeBeforeDays);
        } else if ((remaindMeBeforeDays != null && remaindMeBeforeDays instanceof Long)
                && !"0".equals(remaindMeBeforeDays.toString())) {
            this.remaindMeBeforeDays = (Long) remaindMeBeforeDays;
        }

        // Converting days to milliseconds
        if (remaindMeBeforeDays != null && !"".equals(remaindMeBeforeDays)
                && !"0".equals(remaindMeBeforeDays.toString())) {
            this.remaindMeBeforeDays = this.remaindMeBeforeDays * 24 * 60 * 60 * 1000;
        } else {
            // Null, empty or "0" input clears the field, unlike most setters here, which keep the
            // old value.
            this.remaindMeBeforeDays = null;
        }
    }

    public Long getRemaindMeBeforeDays() {
        return remaindMeBeforeDays;
    }

    /**
     * Passes the stored millisecond offset, not the day count, to the time formatter.
     */
    public String getdisp_remaindMeBeforeDays() throws Exception {
        return CommonUtil.getInstance().getDispTimeFromLong(getRemaindMeBeforeDays());
    }

    private String techniciansToNotify = null;

    /**
     * A non-empty String replaces the list and null clears it; empty or non-String input keeps the
     * current value.
     */
    public void setTechniciansToNotify(Object techniciansToNotify) {
        if (techniciansToNotify != null && techniciansToNotify instanceof String && !"".equals(techniciansToNotify)) {
            this.techniciansToNotify = (String) techniciansToNotify;
        }
        if (techniciansToNotify == null) {
            this.techniciansToNotify = null;
        }
    }

    /**
     * The list must have been set first. It splits on the literal text "and", so "12and15" yields
     * {"12", "15"}.
     */
    public String[] getTechniciansToNotify() {
        String[] Technicians = techniciansToNotify.split("and");
        return Technicians;
    }

    /**
     * -1 marks "not yet set"; getUpdatedTime swaps it for the current time.
     */
    private Long updatedTime = -1L;

    /**
     * Parses a String of milliseconds or copies a Long, then clamps a future value to now. Because
     * it compares with getCreatedTime, set the creation time first: when that is still null it
     * reads as now, and any earlier update time is raised to the current clock.
     */
    public void setUpdatedTime(Object updatedTime) throws Exception {
        if (updatedTime != null && updatedTime instanceof String && !"".equals(updatedTime)
                && !"0".equals(updatedTime)) {
            this.updatedTime = new Long((String) updatedTime);
        } else if (updatedTime != null && updatedTime instanceof Long && !"0".equals(updatedTime.toString())) {
            this.updatedTime = (Long) updatedTime;
        }

        // If no value came in, the field is still -1, which is never ahead of the clock, so it
        // passes here unchanged.
        if (this.updatedTime > System.currentTimeMillis()) {
            this.updatedTime = System.currentTimeMillis();
        }

        // getUpdatedTime replaces a leftover -1 with now before this comparison. If the update
        // time is earlier than the creation time, the recursive call stores the creation time:
        // created 1000 and updated 500 becomes 1000, and the second pass stops because 1000 is not
        // greater than 1000.
        if (getCreatedTime() > getUpdatedTime()) {
            setUpdatedTime(getCreatedTime());
        }
    }

    /**
     * The first read stores the clock value, so later reads return the same time, unlike
     * getCreatedTime.
     */
    public Long getUpdatedTime() {
        if (updatedTime == -1L) {
            updatedTime = System.currentTimeMillis();
        }
        return updatedTime;
    }

    public String getDisp_UpdatedTime() throws Exception {
        return CommonUtil.getInstance().getDispTimeFromLong(getUpdatedTime());
    }

    private Long topic = null;

    /**
     * Stores a topic ID; getDisp_Topic resolves its name through TopicUtil.
     */
    public void setTopic(Object topic) {
        if (topic != null && topic instanceof String && !"".equals(topic) && !"0".equals(topic)) {
            this.topic = new Long((String) topic);
        } else if (topic != null && topic instanceof Long && !"0".equals(topic.toString())) {
            this.topic = (Long) topic;
        }
    }

    public Long getTopic() {
        return topic;
    }

    public String getDisp_Topic() throws Exception {
        return TopicUtil.getInstance().getTopicName(getTopic());
    }

    /**
     * Starts at 0, so skipping "0" in the setter still leaves a zero count.
     */
    private Long viewCount = 0L;

    public void setViewCount(Object viewCount) {
        if (viewCount != null && viewCount instanceof String && !"".equals(viewCount) && !"0".equals(viewCount)) {
            this.viewCount = new Long((String) viewCount);
        } else if (viewCount != null && viewCount instanceof Long && !"0".equals(viewCount.toString())) {
            this.viewCount = (Long) viewCount;
        }
    }

    public Long getViewCount() {
        return viewCount;
    }

    private Long craetedBy = null;

    /**
     * Same String-or-Long parsing as the other ID setters; "0" and 0L keep the previous value.
     */
    public void setCreatedBy(Object craetedBy) {
        if (craetedBy != null && craetedBy instanceof String && !"".equals(craetedBy) && !"0".equals(craetedBy)) {
            this.craetedBy = new Long((String) craetedBy);
        } else if (craetedBy != null && craetedBy instanceof Long && !"0".equals(craetedBy.toString())) {
            this.craetedBy = (Long) craetedBy;
        }
    }

    /**
     * On first read with no creator, the current user's ID is stored, so later reads keep that
     * user even if the session changes.
     */
    public Long getCreatedBy() throws Exception {
        if (craetedBy == null) {
            craetedBy = ServiceDeskUtil.getInstance().getUserId();
        }
        return craetedBy;
    }

    public String getDisp_CreatedBy() throws Exception {
        return CommonUtil.getInstance().getDispUserName(getCreatedBy());
    }

    /**
     * Stays null for a solution not yet saved; several lookups below pass it straight to the util
     * classes.
     */
    private Long solutionID = null;

    /**
     * Accepts a numeric String or a Long; "0", 0L, empty and other types leave the ID unchanged.
     */
    public void setSolutionID(Object solutionID) {
        if (solutionID != null && solutionID instanceof String && !"".equals(solutionID) && !"0".equals(solutionID)) {
            this.solutionID = new Long((String) solutionID);
        } else if (solutionID != null && solutionID instanceof Long && !"0".equals(solutionID.toString())) {
            this.solutionID = (Long) solutionID;
        }
    }

    public Long getSolutionID() {
        return solutionID;
    }

    private Long requestID = null;

    /**
     * Same parsing rule as setSolutionID.
     */
    public void setRequestID(Object requestID) {
        if (requestID != null && requestID instanceof String && !"".equals(requestID) && !"0".equals(requestID)) {
            this.requestID = new Long((String) requestID);
        } else if (requestID != null && requestID instanceof Long && !"0".equals(requestID.toString())) {
            this.requestID = (Long) requestID;
        }
    }

    public Long getRequestID() {
        return requestID;
    }

    private Long wOStatusID = null;

    /**
     * Same parsing rule as setSolutionID.
     */
    public void setWOStatusID(Object wOStatusID) {
        if (wOStatusID != null && wOStatusID instanceof String && !"".equals(wOStatusID) && !"0".equals(wOStatusID)) {
            this.wOStatusID = new Long((String) wOStatusID);
        } else if (wOStatusID != null && wOStatusID instanceof Long && !"0".equals(wOStatusID.toString())) {
            this.wOStatusID = (Long) wOStatusID;
        }
    }

    public Long getWOStatusID() {
        return wOStatusID;
    }

    private Long problemID = null;

    /**
     * Same parsing rule as setSolutionID.
     */
    public void setProblemID(Object problemID) {
        if (problemID != null && problemID instanceof String && !"".equals(problemID) && !"0".equals(problemID)) {
            this.problemID = new Long((String) problemID);
        } else if (problemID != null && problemID instanceof Long && !"0".equals(problemID.toString())) {
            this.problemID = (Long) problemID;
        }
    }

    public Long getProblemID() {
        return problemID;
    }

    private Long lastModifiedBy = null;

    public void setLastModifiedBy(Object lastModifiedBy) {
        if (lastModifiedBy != null && lastModifiedBy instanceof String && !"".equals(lastModifiedBy)
                && !"0".equals(lastModifiedBy)) {
            this.lastModifiedBy = new Long((String) lastModifiedBy);
        } else if (lastModifiedBy != null && lastModifiedBy instanceof Long && !"0".equals(lastModifiedBy.toString())) {
            this.lastModifiedBy = (Long) lastModifiedBy;
        }
    }

    /**
     * Falls back to the creator, which in turn falls back to the current user, and stores the
     * result; a creator set afterwards does not flow into this field.
     */
    public Long getLastModifiedBy() throws Exception {
        if (lastModifiedBy == null) {
            lastModifiedBy = getCreatedBy();
        }
        return lastModifiedBy;
    }

    public String getDisp_LastModifiedBy() throws Exception {
        return CommonUtil.getInstance().getDispUserName(getLastModifiedBy());
    }

    /**
     * getLastModifiedBy already falls back to the creator, so the second branch runs only if that
     * fallback itself yields null.
     */
    public Long getAcknowledgeUser() throws Exception {
        if (getLastModifiedBy() != null) {
            return getLastModifiedBy();
        }
        return getCreatedBy();
    }

    private String title = null;

    /**
     * Also rejects the literal text "null", so a title sent as that word keeps the previous title.
     */
    public void setTitle(Object title) {
        if (title != null && title instanceof String && !"".equals(title) && !"null".equals(title)) {
            this.title = (String) title;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getDisp_Title() {
        return title;
    }

    private String description = null;

    /**
     * Strips MS HTML comments through StringUtil before storing; empty or non-String input keeps
     * the old description.
     */
    public void setDescription(Object description) throws Exception {
        if (description != null && description instanceof String && !"".equals(description)) {
            this.description = StringUtil.getInstance().removeMSHtmlComment((String) description);
        }
    }

    public String getDescription() {
        return description;
    }

    public String getDisp_Description() {
        return description;
    }

    private String keywords = null;

    /**
     * Takes three shapes and stores one comma-separated String. Text such as ["a","b"] loses its
     * brackets and quotes and becomes a,b. Other non-empty text is kept as given. A String array
     * {"a","b"} is joined into a,b, and an empty array gives "".
     */
    public void setKeywords(Object keywords) {
        if (keywords != null && keywords instanceof String && keywords.toString().startsWith("[")
                && keywords.toString().length() > 1) {
            String keywordsListString = keywords.toString().substring(1, keywords.toString().length() - 1);
            this.keywords = keywordsListString.replaceAll("\"", "");
        } else if (keywords != null && keywords instanceof String && !"".equals(keywords)) {
            this.keywords = (String) keywords;
        } else if (keywords instanceof String[]) {
            String[] arr = (String[]) keywords;
            String keyWords = "";
            for (String key : arr) {
                // The comma is added only once keyWords is non-empty, so there is no leading
                // separator.
                keyWords = (("".equals(keyWords)) ? keyWords : keyWords + ",") + key;
            }
            this.keywords = keyWords;
        }

        // Null or an empty String clears the keywords, whichever branch ran above.
        if (keywords == null || "".equals(keywords)) {
            this.keywords = null;
        }
    }

    public String getKeywords() {
        return keywords;
    }

    /**
     * Splits the stored text on commas, so a,b gives {"a", "b"}; returns null when no keywords are
     * set.
     */
    public String[] getKeyWordsAsArray() {
        return this.keywords != null ? this.keywords.split(",") : null;
    }

    private Boolean isPublic = false;

    /**
     * Accepts checkbox "on" or "true" for public and "false" for private, in any letter case, or a
     * Boolean; any other text leaves the flag unchanged.
     */
    public void setIsPublic(Object isPublic) {
        if (isPublic != null && isPublic instanceof String && !"".equals(isPublic)
                && (isPublic.toString().equalsIgnoreCase("on") || isPublic.toString().equalsIgnoreCase("true"))) {
            this.isPublic = true;
        } else if (isPublic != null && isPublic instanceof String && !"".equals(isPublic)
                && isPublic.toString().equalsIgnoreCase("false")) {
            this.isPublic = false;
        } else if (isPublic != null && isPublic instanceof Boolean) {
            this.isPublic = (Boolean) isPublic;
        }
    }

    public Boolean getIsPublic() {
        return isPublic;
    }

    public String getDisp_IsPublic() {
        if (this.getIsPublic()) {
            return "Public";
        }
        return "Private";
    }

    // Atignmnet details
    private String[] attachmentsSizes = null;

    /**
     * A String array is kept as given, and a single String is wrapped into a one-element array,
     * because one upload arrives as a plain value.
     */
    public void setAttachmentsSizes(Object attachmentsSizes) {
        if (attachmentsSizes != null && attachmentsSizes instanceof String[] && !"".equals(attachmentsSizes)) {
            this.attachmentsSizes = (String[]) attachmentsSizes;
        }
        if (attachmentsSizes != null && attachmentsSizes instanceof String && !"".equals(attachmentsSizes)) {
            this.attachmentsSizes = new String[1];
            this.attachmentsSizes[0] = (String) attachmentsSizes;
        }

    }

    @Override
    public String[] getAttachmentsSizes() {
        return attachmentsSizes;
    }

    private String[] attachmentsNames = null;

    /**
     * Same array-or-single-String handling as setAttachmentsSizes.
     */
    public void setAttachmentsNames(Object attachmentsNames) {
        if (attachmentsNames != null && attachmentsNames instanceof String[] && !"".equals(attachmentsNames)) {
            this.attachmentsNames = (String[]) attachmentsNames;
        }
        if (attachmentsNames != null && attachmentsNames instanceof String && !"".equals(attachmentsNames)) {
            this.attachmentsNames = new String[1];
            this.attachmentsNames[0] = (String) attachmentsNames;
        }
    }

    @Override
    public String[] getAttachmentsNames() {
        return this.attachmentsNames;
    }

    // Atignmnet details ends here

    private String[] toBeDeletedAttachments = null;

    /**
     * Same array-or-single-String handling; getHasAttahments counts these entries against the
     * stored attachments.
     */
    public void setToBeDeletedAttachments(Object toBeDeletedAttachments) {
        if (toBeDeletedAttachments != null && toBeDeletedAttachments instanceof String[]
                && !"".equals(toBeDeletedAttachments)) {
            this.toBeDeletedAttachments = (String[]) toBeDeletedAttachments;
        }

        if (toBeDeletedAttachments != null && toBeDeletedAttachments instanceof String
                && !"".equals(toBeDeletedAttachments)) {
            this.toBeDeletedAttachments = new String[1];
            this.toBeDeletedAttachments[0] = (String) toBeDeletedAttachments;
        }
    }

    public String[] getToBeDeletedAttachments() {
        return toBeDeletedAttachments;
    }

    private String component = null;

    /**
     * Only a non-empty String replaces the component.
     */
    public void setComponent(Object component) {
        if (component != null && component instanceof String && !"".equals(component)) {
            this.component = (String) component;
        }
    }

    public String getComponent() {
        return component;
    }

    // UserGroups
    private String[] availableUserGroupsId = null;

    /**
     * Same array-or-single-String handling as the attachment setters.
     */
    public void setAvailableUserGroupsId(Object availableUserGroupsId) {
        if (availableUserGroupsId != null && availableUserGroupsId instanceof String[]
                && !"".equals(availableUserGroupsId)) {
            this.availableUserGroupsId = (String[]) availableUserGroupsId;
        }
        if (availableUserGroupsId != null && availableUserGroupsId instanceof String
                && !"".equals(availableUserGroupsId)) {
            this.availableUserGroupsId = new String[1];
            this.availableUserGroupsId[0] = (String) availableUserGroupsId;
        }
    }

    public String[] getAvailableUserGroupsId() {
        return availableUserGroupsId;
    }

    /**
     * Fetches the group list for this solution, or with a null ID for an unsaved one. Each map
     * entry becomes a two-element list [key, value] in the TreeMap's key order. The iterator
     * removes each entry after copying it, so the fetched map is emptied.
     */
    public ArrayList getDisp_AvailableUserGroupsId() throws Exception {
        TreeMap availablableUG = null;
        ArrayList availablableUGAL = new ArrayList();
        if (getSolutionID() != null) {
            availablableUG = UserGroupUtil.getInstance().getUserGroupList(getSolutionID().toString(), "Solution");
        } else {
            availablableUG = UserGroupUtil.getInstance().getUserGroupList(null, "Solution");
        }
        Set set = availablableUG.entrySet();
        Iterator i = set.iterator();
        while (i.hasNext()) {
            ArrayList list = new ArrayList();
            Map.Entry entry = (Map.Entry) i.next();
            list.add(entry.getKey());
            list.add(entry.getValue());
            i.remove();
            availablableUGAL.add(list);
        }
        return availablableUGAL;
    }

    private String[] selectedUserGroupsId = null;

    /**
     * A String array is kept. A String starting with "[" is parsed as a JSON array and each
     * element is stringified, so [3,7] gives {"3", "7"}; other text becomes a one-element array.
     * Null clears the field. Malformed JSON makes the JSONArray constructor throw.
     */
    public void setSelectedUserGroupsId(Object selectedUserGroupsId) throws Exception {
        if (selectedUserGroupsId != null && selectedUserGroupsId instanceof String[]
                && !"".equals(selectedUserGroupsId)) {
            this.selectedUserGroupsId = (String[]) selectedUserGroupsId;
        }

        if (selectedUserGroupsId != null && selectedUserGroupsId instanceof String
                && !"".equals(selectedUserGroupsId)) {
            if ((selectedUserGroupsId.toString().charAt(0) + "").equals("[")) {
                JSONArray userGroups = new JSONArray(selectedUserGroupsId.toString());
                this.selectedUserGroupsId = new String[userGroups.length()];
                for (int i = 0; i < userGroups.length(); i++) {
                    this.selectedUserGroupsId[i] = userGroups.get(i).toString();
                }

            } else {
                this.selectedUserGroupsId = new String[1];
                this.selectedUserGroupsId[0] = (String) selectedUserGroupsId;
            }
        }
        if (selectedUserGroupsId == null) {
            this.selectedUserGroupsId = null;
        }
    }

    public String[] getSelectedUserGroupsId() throws Exception {
        return selectedUserGroupsId;
    }

    /**
     * When no groups were set, and unless isMSPLicense is true, it loads the solution's selected
     * groups and caches their keys in the field. The keys must be Strings for the copy into
     * String[] to succeed. Returns a JSON array of IDs, or null when there are none.
     */
    public JSONArray getAPISelectedUserGroupsId() throws Exception {
        if (this.selectedUserGroupsId == null) {
            if (!ServiceDeskUtil.getInstance().isMSPLicense()) { // No sonar
                TreeMap selectedUserGroupTeeeMap = UserGroupUtil.getInstance().getSelectedUserGroupsList(getSolutionID(),
                        "Solution");
                if (selectedUserGroupTeeeMap != null) {
                    Object[] userGroupsArray = selectedUserGroupTeeeMap.keySet().toArray();
                    selectedUserGroupsId = Arrays.copyOf(userGroupsArray, userGroupsArray.length, String[].class);
                }
            }
        }
        String[] selectedUserGroups = this.selectedUserGroupsId;
        if (selectedUserGroups != null && selectedUserGroups.length != 0) {
            JSONArray returnArray = new JSONArray();
            for (String userGroup : selectedUserGroups) {
                returnArray.put(userGroup);
            }
            return returnArray;
        }
        return null;
    }

    /**
     * Queried fresh by solution ID and never uses or fills selectedUserGroupsId. Entries become
     * [key, value] lists and are removed from the fetched map as they are copied.
     */
    public ArrayList getDisp_SelectedUserGroupId() throws Exception {
        ArrayList selectedUserGroup = new ArrayList();
        TreeMap selectedUserGroupTeeeMap = UserGroupUtil.getInstance().getSelectedUserGroupsList(getSolutionID(),
                "Solution");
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

    // userGroups Ends here.

    Boolean hasSolutionHaveUG = Boolean.FALSE;

    /**
     * Derived on read: while false, a public solution with selected groups flips the flag to true,
     * and it then stays true for this form.
     */
    public Boolean getHasSolutionHaveUG() {
        if (hasSolutionHaveUG == Boolean.FALSE && isPublic == true && this.selectedUserGroupsId != null) {
            hasSolutionHaveUG = true;
        }
        return hasSolutionHaveUG;
    }

    /**
     * "on" in any letter case sets true, and a Boolean is copied; other text, including "off",
     * leaves the flag unchanged.
     */
    public void setHasSolutionHaveUG(Object hasSolutionHaveUG) {
        if (hasSolutionHaveUG != null && hasSolutionHaveUG instanceof String && !"".equals(hasSolutionHaveUG)
                && hasSolutionHaveUG.toString().equalsIgnoreCase("on")) {
            this.hasSolutionHaveUG = true;
        } else if (hasSolutionHaveUG != null && hasSolutionHaveUG instanceof Boolean) {
            this.hasSolutionHaveUG = (Boolean) hasSolutionHaveUG;
        }
    }

    private Hashtable solutionAttachments = null;

    /**
     * Loaded once per form by solution ID and reused by getDisp_SolutionAttachments and
     * getHasAttahments.
     */
    public Hashtable getSolutionAttachments() throws Exception {
        if (solutionAttachments == null) {
            solutionAttachments = SolutionDetailsUtil.getInstance().getAttachmentDetails(getSolutionID());
        }
        return solutionAttachments;
    }

    /**
     * Each value is a list whose element 1 is the file size as a Long. A formatted-size Hashtable
     * is appended to that list in place, so readers of getSolutionAttachments see the added
     * element too.
     */
    public Hashtable getDisp_SolutionAttachments(HttpServletRequest request) throws Exception {
        Enumeration keys = getSolutionAttachments().keys();
        int count = 0;
        while (keys.hasMoreElements()) {
            Long id = (Long) keys.nextElement();
            ArrayList list = (ArrayList) solutionAttachments.get(id);
            Long fileSize = (Long) list.get(1);
            Hashtable hash = AttachmentUtil.getInstance().getFormattedAttachmentSize(fileSize);
            list.add(hash);
        }
        return solutionAttachments;
    }

    Boolean hasAttahments = Boolean.FALSE;

    /**
     * Once the view-count flag is set, it returns the stored flag without loading attachments.
     * Otherwise it becomes true when new files are named, or when listed deletions leave some
     * stored files (3 stored and 1 deleted leaves 2), or when files exist and none are being
     * deleted. This path never sets false, so a true from the setter survives.
     */
    public Boolean getHasAttahments() throws Exception {
        if (isUpdateViewcount == true) {
            return hasAttahments;
        } else {
            if (((getAttachmentsNames() != null && getAttachmentsNames().length > 0)
                    || (getToBeDeletedAttachments() != null && getToBeDeletedAttachments().length > 0
                            && getSolutionAttachments().size() > getToBeDeletedAttachments().length))
                    || (getSolutionAttachments().size() > 0 && getToBeDeletedAttachments() == null)) {
                hasAttahments = true;
            }
            return hasAttahments;
        }
    }

    /**
     * Only "true" in any letter case or a Boolean changes the flag; the text "false" is ignored.
     */
    public void setHasAttahments(Object hasAttahments) {
        if (hasAttahments != null && hasAttahments instanceof String && !"".equals(hasAttahments)
                && hasAttahments.toString().equalsIgnoreCase("true")) {
            this.hasAttahments = true;
        } else if (hasAttahments != null && hasAttahments instanceof Boolean) {
            this.hasAttahments = (Boolean) hasAttahments;
        }
    }

    /**
     * Builds comma-separated HTML links to the associated problems. IDs [4, 9] give two anchors
     * joined by a single comma, and an empty list gives "".
     */
    public String getDisp_AssociatedProblemID() throws Exception {
        ArrayList<Long> associatedProblems = SolutionDetailsUtil.getInstance().getAssociatedProblems(getSolutionID());
        int count = 0;
        String associatedProblemsLink = "";
        while (count < associatedProblems.size()) {
            associatedProblemsLink = associatedProblemsLink + "<a href=/ProblemDetails.cc?PROBLEMID="
                    + associatedProblems.get(count) + ">" + associatedProblems.get(count) + "</a>";
            count++;
            // The comma is added only when another ID follows, so there is none after the last.
            if (count < associatedProblems.size()) {
                associatedProblemsLink = associatedProblemsLink + ",";
            }
        }
        return associatedProblemsLink;
    }

    private ArrayList recentComment = null;

    /**
     * Loads the latest comment once per form. Element 0 is read as the commenter and element 1 as
     * the time by the getters below.
     */
    private void loadRecentCommentDetails() throws Exception {
        if (recentComment == null) {
            recentComment = SolutionDetailsUtil.getInstance().getLatestSolutionComment(getSolutionID());
        }
    }

    public String getRecentComment() throws Exception {
        loadRecentCommentDetails();
        return SolutionDetailsUtil.getInstance().constructRecentComment(recentComment);
    }

    /**
     * Returns "-" when there is no recent comment.
     */
    public String getCommentedBy() throws Exception {
        loadRecentCommentDetails();
        if (recentComment.size() > 0) {
            return (String) recentComment.get(0);
        }
        return "-";
    }

    /**
     * Returns null unless the comment list has a time at element 1.
     */
    public Long getCommentedTime() throws Exception {
        loadRecentCommentDetails();
        if (recentComment.size() > 1) {
            return (Long) recentComment.get(1);
        }
        return null;
    }

    public String getDisp_CommentedTime() throws Exception {
        return CommonUtil.getInstance().getDispTimeFromLong(getCommentedTime());
    }

    /**
     * Builds an absolute link from the server base URL and the solution ID.
     */
    public String getSolutionLink() throws Exception {
        String url = CommonUtil.getInstance().getBaseServerURL();
        return url + "/AddSolution.do?solID=" + getSolutionID();
    }

    /**
     * Collects every technician ID from the key set, which must hold Longs for the cast. It does
     * not read techniciansToNotify.
     */
    public ArrayList getAllTechsIDsToNotify() throws Exception {
        Hashtable userID_NameHash = ServiceDeskUtil.getInstance().getAllTechnician();
        ArrayList userIDs = new ArrayList();
        for (Object userID : userID_NameHash.keySet()) {
            userIDs.add((Long) userID);
        }
        return userIDs;
    }

    /**
     * Set-only flag with no way to clear it; once set, getHasAttahments returns its stored value
     * without recomputing.
     */
    Boolean isUpdateViewcount = Boolean.FALSE;

    public void setIsUpdateViewCount() {
        this.isUpdateViewcount = Boolean.TRUE;
    }

    public Boolean getIsUpdateViewCount() {
        return isUpdateViewcount;
    }

    /**
     * Set-only flag, like isUpdateViewcount.
     */
    Boolean isUpdateAttachmentStatus = Boolean.FALSE;

    public void setIsUpdateAttachmentStatus() {
        this.isUpdateAttachmentStatus = Boolean.TRUE;
    }

    public Boolean getIsUpdateAttachmentStatus() {
        return isUpdateAttachmentStatus;
    }

    /**
     * Reads the current user's signature and converts it for the HTML editor area.
     */
    public String getEmailSignature() throws Exception {
        String emailsignature = ServiceDeskUtil
                .getUserSignature(ServiceDeskUtil.getInstance().getUserId().toString());
        emailsignature = ServiceDeskUtil.getInstance().getModifiedDescForHTMLArea(emailsignature);
        return emailsignature;
    }

    String operation = null;

    /**
     * Maps request operation names to history labels. addSolution and addResolution give
     * "Created", updateSolution gives "Edited", and either XLS import name gives "Imported From
     * XLS". The two attachment operations are kept as sent, letter case included. Any other name
     * leaves the previous label.
     */
    public void setOperation(Object operation) {
        if (operation != null && operation instanceof String && !"".equals(operation)) {
            if (!operation.toString().equalsIgnoreCase("addSolution")
                    && !operation.toString().equalsIgnoreCase("addResolution")) {
                if (operation.toString().equalsIgnoreCase("updateSolution")) {
                    this.operation = "Edited";
                } else if (operation.toString().equalsIgnoreCase("Added Attachment")
                        || operation.toString().equalsIgnoreCase("Deleted Attachment")) {
                    this.operation = operation.toString();
                } else if (operation.toString().equalsIgnoreCase("importXLSSolutionCheck")
                        || operation.toString().equalsIgnoreCase("importXLSSolution")) {
                    this.operation = "Imported From XLS";
                }
            } else {
                this.operation = "Created";
            }
        }
    }

    public String getOperation() {
        return operation;
    }

    // true to notifity; false to ignore notification
    Boolean isNotificationRequireed = Boolean.TRUE;

    /**
     * Only the text "true" or a Boolean changes the flag. The text "false" is ignored and the
     * default true remains, so only Boolean false turns notification off.
     */
    public void setIsNotificationRequired(Object isNotificationRequireed) {
        if (isNotificationRequireed != null && isNotificationRequireed instanceof String
                && !"".equals(isNotificationRequireed) && isNotificationRequireed.toString().equalsIgnoreCase("true")) {
            this.isNotificationRequireed = true;
        } else if (isNotificationRequireed != null && isNotificationRequireed instanceof Boolean) {
            this.isNotificationRequireed = (Boolean) isNotificationRequireed;
        }
    }

    public Boolean getIsNotificationRequired() {
        return this.isNotificationRequireed;
    }

    /**
     * Copies the requested fields from getSolutionFieldsMap into a JSON object, and returns null
     * when that map is null. "trimmeddescription" is read under its own name but written under
     * "description", so asking for {"title", "trimmeddescription"} gives title plus the trimmed
     * text as description. With org.json, a field missing from the map puts null, which leaves no
     * key.
     */
    public JSONObject getSolutionFormAsJSON(String[] fields) throws Exception {
        try {
            HashMap solutionFieldsHashMap = getSolutionFieldsMap();
            if (solutionFieldsHashMap == null) {
                return null;
            }
            JSONObject solJsonObj = new JSONObject();
            for (int i = 0; i < fields.length; i++) {
                String fieldname = fields[i];
                if (fields[i].equalsIgnoreCase("trimmeddescription")) {
                    fieldname = "description"; // No I18N
                }
                solJsonObj.put(fieldname, solutionFieldsHashMap.get(fields[i]));
            }
            return solJsonObj;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Collects display values as Strings keyed by API field name. Any exception, including one
     * from calling toString on a null solution ID, makes it return null.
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
            // The description is stripped of HTML and trimmed to 200 characters by StringUtil. A
            // longer result is cut to 200 and given "...", so 250 characters become 203.
            String trimdesc = StringUtil.getInstance().getUnHTMLTrimmedString(this.getDisp_Description(), 200);
            if (trimdesc.length() > 200) {
                trimdesc = trimdesc.substring(0, 200) + "..."; // No I18N
            }
            solutionFields.put("trimmeddescription", trimdesc);
            return solutionFields;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adding attachments requires the "ModifySolutions" role; deleting uses the same rule through
     * isAllowedToDeleteAttachment.
     */
    public Boolean isAllowedToAddAttachment() throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("ModifySolutions");
    }

    public Boolean isAllowedToDeleteAttachment() throws Exception {
        return this.isAllowedToAddAttachment();
    }

    /**
     * Delegates the "ViewSolutions" check to SolutionPermissionUtil with this form, so the result
     * depends on the fields set at call time.
     */
    public boolean isSolutionViewable() throws Exception {
        return SolutionPermissionUtil.getInstance().isUserPermitted("ViewSolutions", this);
    }

    /**
     * Maps API attribute names to getter method names. The values are plain Strings, so they must
     * match the getters above exactly; renaming a getter without updating this map is not caught
     * by the compiler.
     */
    public Map getAttributeGettersMap() throws Exception {
        HashMap attributesMap = new HashMap();
        attributesMap.put("id", "getSolutionID");
        attributesMap.put("title", "getTitle");
        attributesMap.put("description", "getDescription");
        attributesMap.put("topic", "getTopic");
        attributesMap.put("key_words", "getKeyWordsAsArray");
        attributesMap.put("comment", "getRecentComment");
        attributesMap.put("public", "getIsPublic");
        attributesMap.put("user_groups", "getAPISelectedUserGroupsId");
        attributesMap.put("approval_status", "getApprovalStatusID");
        attributesMap.put("view_count", "getViewCount");
        attributesMap.put("has_attachments", "getHasAttahments");
        attributesMap.put("created_by", "getCreatedBy");
        attributesMap.put("last_updated_by", "getLastModifiedBy");
        attributesMap.put("created_time", "getCreatedTime");
        attributesMap.put("last_updated_time", "getUpdatedTime");
        return attributesMap;
    }
}

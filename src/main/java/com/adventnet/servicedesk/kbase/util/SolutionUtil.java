/*
 * Handles the knowledge-base solutions of the service desk. commonExecute maps the request's
 * submitaction, or a bare solID, to the view, add, update, edit, delete, approve, reject and
 * resolution handlers. Each handler checks a permission or the approver flag, loads or fills a
 * SolutionForm, stores it on the request as "SolutionForm" and returns the name of the page to
 * show. Writes go through addSolutionDetails and saveSolutionDetails, which map the form onto
 * Solution, SolutionInfo and Solution_Keywords rows inside one user transaction, using the
 * request-to-form and column-to-form tables of getSolutionhtmlTOJForm and getSolutionDBTOJForm.
 * The remaining methods serve the API and scheduled jobs: search suggestions as JSON, list and
 * requester criteria, notification templates, topic counts, and review and expiry queries and
 * flags. One shared instance comes from getInstance, which also sets the static messageUtil that
 * nearly every handler uses.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.kbase.action.SolutionsListViewController;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.StoreActionsUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The class has only static fields, so handlers keep nothing between calls. Each result lives on
 * the request wrapper (the SolutionForm attribute and the message forms), which lets the one
 * shared instance serve every request.
 */
public class SolutionUtil {
    private static Logger logger;
    /**
     * Null until the first getInstance call. That call fills it with the object registered as
     * SOLUTION_UTIL, or with a plain SolutionUtil when none is registered.
     */
    private static SolutionUtil solutionUtil;
    /**
     * Set by getInstance before the shared instance is stored. Handlers that build or append
     * messages read it, so they must run only after getInstance has been called at least once.
     */
    protected static MessageUtil messageUtil;
    
    /**
     * Chooses one handler by submitaction, compared without case except for "editSolutionForm",
     * which must match exactly. The handler's page name is returned. Approve and reject keep the
     * default page, so after them the caller always gets "showHomePage"; their own failures are
     * reported only as messages on the request.
     */
    public String commonExecute(final SDRequestWrapper requestWrapper) throws Exception {
        String submitaction = requestWrapper.getParameter("submitaction");
        // A request that carries only solID is treated as a view. For example, ?solID=5 with no
        // submitaction runs viewSolution for solution 5.
        if (submitaction == null && requestWrapper.getParameter("solID") != null) {
            submitaction = "viewsolution";
        }
        String returnTo = "showHomePage";
        // With neither submitaction nor solID, nothing runs and the home page name comes back. An
        // unknown action also falls through every branch to the same default.
        if (submitaction == null) {
            return returnTo;
        }
        if (submitaction.equalsIgnoreCase("addSolution")) {
            returnTo = getInstance().addSolution(requestWrapper);
        }
        else if (submitaction.equalsIgnoreCase("updateSolution")) {
            returnTo = getInstance().updateSolution(requestWrapper);
        }
        else if (submitaction.equalsIgnoreCase("newsolution")) {
            returnTo = getInstance().newSolution(requestWrapper);
        }
        else if (submitaction.equalsIgnoreCase("editsolution")) {
            returnTo = getInstance().editSolution(requestWrapper);
        }
        else if (submitaction.equalsIgnoreCase("viewsolution") || "editSolutionForm".equals(submitaction)) {
            returnTo = getInstance().viewSolution(requestWrapper);
        }
        else if (submitaction.equalsIgnoreCase("deleteSolution")) {
            // A page's deletion is only accepted through POST requests (the API's input, a map, comes by its DELETE)
            if (requestWrapper.getBaseObj() instanceof HttpServletRequest && !"POST".equals(((HttpServletRequest)requestWrapper.getBaseObj()).getMethod())) {
                // Returned before any permission check or database work, so a page request that is
                // not a POST deletes nothing.
                return "AuthError";
            }
            returnTo = getInstance().deleteSolution(requestWrapper);
        }
        else if (submitaction.equalsIgnoreCase("newResolution")) {
            returnTo = getInstance().newResolution(requestWrapper);
        }
        else if (submitaction.equalsIgnoreCase("addResolution")) {
            returnTo = getInstance().addResolution(requestWrapper);
        }
        else if (submitaction.equalsIgnoreCase("approveSolution")) {
            getInstance().approveSolution(requestWrapper);
        }
        else if (submitaction.equalsIgnoreCase("rejectSolution")) {
            getInstance().rejectSolution(requestWrapper);
        }
        return returnTo;
    }
    
    /**
     * Whether requesters may see solutions: not when the requester features hide them
     * (RequesterFeatures' HideSolutions).
     */
    public boolean checkRequesterCanAccessSolution() throws Exception {
        // Boolean.parseBoolean returns false for null and for any text other than "true" in any
        // case. So a missing or unset HideSolutions value leaves solutions visible to requesters.
        return !Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("HideSolutions", "RequesterFeatures"));
    }

    /**
     * A solutions' setting named as its category and parameter joined by "_"
     * (RequesterFeatures_HideSolutions).
     */
    public String getSolutionGlobalConfigParamValue(String name) throws Exception {
        // The name is split at its first underscore. For "RequesterFeatures_HideSolutions", split
        // is 17, the parameter is "HideSolutions" and the category is "RequesterFeatures". "A_B_C"
        // gives category "A" and parameter "B_C". A name without "_" gives split -1, and
        // substring(0, -1) then throws StringIndexOutOfBoundsException.
        int split = name.indexOf('_');
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(name.substring(split + 1), name.substring(0, split));
    }

    /**
     * Creates the shared instance lazily on first use. messageUtil is filled before the instance,
     * so the instance can report errors from its first call. Once the field is non-null, later
     * calls return it unchanged, including a registered subclass.
     */
    public static SolutionUtil getInstance() throws Exception {
        if (SolutionUtil.solutionUtil == null) {
            SolutionUtil.messageUtil = MessageUtil.getInstance();
            ServiceDeskUtil.getInstance();
            // The registry may return a subclass, which can override the protected hooks
            // (getSolutionForm, the two field tables and the form/row copying). A null result
            // falls back to the base class.
            SolutionUtil.solutionUtil = (SolutionUtil) ServiceDeskUtil.getUtilClassInstance("SOLUTION_UTIL", null);
            if (SolutionUtil.solutionUtil == null) {
                SolutionUtil.solutionUtil = new SolutionUtil();
            }
        }
        return SolutionUtil.solutionUtil;
    }
    
    /**
     * Reads the id, checks the ViewSolution permission for it, loads the form and puts it on the
     * request. It then counts a hit, records the recent item and store action, and adds a success
     * message. Any exception, including a bad id, becomes an error message and the home page
     * instead of "showSolution".
     */
    public String viewSolution(final SDRequestWrapper request) throws Exception {
        Long solutionId = null;
        String returnTo = "showSolution";
        try {
            // The ids are tried in the order solID, solutionID, id. The first two ignore the
            // literal text "null"; id does not. Text that is not a number makes new Long throw
            // NumberFormatException, which the catch turns into the home page. If no id is given,
            // solutionId stays null and is passed on as null.
            if (request.getParameter("solID") != null && !"null".equals(request.getParameter("solID"))) {
                solutionId = new Long(request.getParameter("solID"));
            }
            else if (request.getParameter("solutionID") != null && !"null".equals(request.getParameter("solutionID"))) {
                solutionId = new Long(request.getParameter("solutionID"));
            }
            else if (request.getParameter("id") != null) {
                solutionId = new Long(request.getParameter("id"));
            }
            // The permission is checked before any solution data is read. A refusal therefore
            // shows nothing, not even a not-found message.
            SolutionPermissionUtil.getInstance().checkIfUserAuthorized("ViewSolution", solutionId);
            final SolutionForm solForm = getInstance().getSolutionDetails(solutionId);
            request.setAttribute("SolutionForm", solForm);
            // The hit is counted after the form is already on the request. If counting or the
            // later bookkeeping throws, the catch still sends the user to the home page.
            SolutionDetailsUtil.getInstance().incrementHitCount(solForm);
            updateRecentItemsAndStoreActions(solutionId, request);
            SolutionUtil.messageUtil.appendMessageForm(request, SolutionUtil.messageUtil.constructMSGForm("success", "sdp.api.solution.get.success"));
        }
        catch (Exception e) {
            SolutionUtil.logger.log(Level.SEVERE, "Error Occuered viewing a solution" + e);
            e.printStackTrace();
            SolutionUtil.messageUtil.handleServiceDeskException(request, e);
            returnTo = "showHomePage";
        }
        return returnTo;
    }
    
    /**
     * Order matters here. The self-approver flag is set from the request before the request's
     * fields are loaded. addSolutionDetails then stores everything in one transaction and copies
     * the new solution id back into the form. The problem mapping is written after that commit.
     * Finally, the page is filled from a fresh form read from the stored rows.
     */
    public String addSolution(final SDRequestWrapper request) throws Exception {
        String returnTo = "showSolution";
        try {
            SolutionPermissionUtil.getInstance().checkIfUserAuthorized("AddSolution");
            SolutionForm solForm = getSolutionForm();
            solForm.setisUserSelfApprover(request);
            // Request parameters are copied onto form properties by the getSolutionhtmlTOJForm
            // table. For example, "resolution" becomes Description and "submitaction" becomes
            // Operation, which setSolutionComments later passes on.
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(solForm, request, getInstance().getSolutionhtmlTOJForm());
            final DataObject addKBDO = getInstance().addSolutionDetails(solForm);
            StoreActionsUtil.getInstance().storeAction("Add Solution", null, 1);
            // Tells the user that the user groups chosen for a private solution are not mapped.
            // The solution itself has already been saved by this point.
            if (!solForm.getIsPublic() && solForm.getSelectedUserGroupsId() != null && solForm.getSelectedUserGroupsId().length > 0) {
                SolutionUtil.messageUtil.appendMessageForm(request, SolutionUtil.messageUtil.constructMSGForm("warning", "sdp.api.solutions.usergroup.cannotmap"));
            }
            // Runs outside the transaction that addSolutionDetails committed. It needs the
            // solution id that addSolutionDetails copied into solForm. If it fails, the catch
            // reports an error even though the solution is already stored.
            addToMappingTable(solForm);
            // A new form is used so that the page shows only what the stored rows hold, not
            // leftovers of the request values on the old form.
            solForm = getSolutionForm();
            getInstance().getSolutionDetails(addKBDO, solForm, null);
            request.setAttribute("SolutionForm", solForm);
            SolutionUtil.messageUtil.appendMessageForm(request, SolutionUtil.messageUtil.constructMSGForm("success", "sdp.solutions.newsolution.add.success"));
        }
        catch (Exception e) {
            SolutionUtil.logger.log(Level.SEVERE, " Exception while adding the solution details : ", e);
            SolutionUtil.messageUtil.handleServiceDeskException(request, e);
            returnTo = "showHomePage";
        }
        return returnTo;
    }
    
    /**
     * The id comes from solutionID (ignoring the text "null") or else from id. It is read before
     * the try, so a non-numeric id throws out of this method instead of becoming an error message.
     */
    public String updateSolution(final SDRequestWrapper request) throws Exception {
        String returnTo = "showSolution";
        Long solutionID = null;
        if (request.getParameter("solutionID") != null && !"null".equals(request.getParameter("solutionID"))) {
            solutionID = new Long(request.getParameter("solutionID"));
        }
        else if (request.getParameter("id") != null) {
            solutionID = new Long(request.getParameter("id"));
        }
        try {
            SolutionPermissionUtil.getInstance().checkIfUserAuthorized("UpdateSolution");
            SolutionForm solForm = null;
            // Loading the stored solution first also applies the not-found and viewability checks
            // of getSolutionDetails before anything is changed.
            solForm = getSolutionDetails(solutionID);
            ServiceDeskUtil.getInstance();
            // The approval status is reset before the request's values are loaded onto the form.
            // Under an MSP license it becomes status id 1; otherwise it becomes the id of
            // "UnApproved".
            if (ServiceDeskUtil.isMSPLicense()) {
                solForm.setApprovalStatusID(new Long(1L));
            }
            else {
                solForm.setApprovalStatusID(SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved"));
            }
            solForm.setisUserSelfApprover(request);
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(solForm, request, getInstance().getSolutionhtmlTOJForm());
            // Stamps the edit with the current time in milliseconds, which maps to SolutionInfo's
            // LASTUPDATEDTIME through getSolutionDBTOJForm.
            solForm.setUpdatedTime(System.currentTimeMillis());
            final DataObject kbUpdated = getInstance().saveSolutionDetails(solForm);
            StoreActionsUtil.getInstance().storeAction("Update Solution", null, 1);
            if (!solForm.getIsPublic() && solForm.getSelectedUserGroupsId() != null && solForm.getSelectedUserGroupsId().length > 0) {
                SolutionUtil.messageUtil.appendMessageForm(request, SolutionUtil.messageUtil.constructMSGForm("warning", "sdp.api.solutions.usergroup.cannotmap"));
                // Clears the groups only on the form, after the save, so the redisplayed solution
                // does not list groups for a private solution.
                solForm.setSelectedUserGroupsId(null);
            }
            // Refills the same form from the updated rows. solutionID is passed so that a
            // not-found message can name the id.
            solForm = getInstance().getSolutionDetails(kbUpdated, solForm, solutionID);
            SolutionUtil.messageUtil.appendMessageForm(request, SolutionUtil.messageUtil.constructMSGForm("success", "sdp.api.solution.update.success"));
            request.setAttribute("SolutionForm", solForm);
        }
        catch (Exception e) {
            SolutionUtil.logger.log(Level.SEVERE, " Exception while saving the solution details : ", e);
            // Leaves the id on the request so the error page can refer back to the solution.
            request.setAttribute("solutionID", solutionID);
            SolutionUtil.messageUtil.handleServiceDeskException(request, e);
            returnTo = "showHomePage";
        }
        return returnTo;
    }
    
    /**
     * Deletes one or more solutions after checking DeleteSolution. The id list comes from the
     * "checkbox" values of a list view or from solID, but an "id" parameter overrides both because
     * it is checked last. Each id is loaded, then deleted; a ServiceDeskException on one id
     * records it as failed and the loop goes on. Any other exception ends the loop and is reported
     * by the outer catch. The home page is returned in every case.
     */
    public String deleteSolution(final SDRequestWrapper request) throws Exception {
        try {
            SolutionPermissionUtil.getInstance().checkIfUserAuthorized("DeleteSolution");
            String[] solIDs = null;
            if (request.getParameter("ListView") != null) {
                solIDs = request.getParameterValues("checkbox");
            }
            else if (request.getParameter("solID") != null) {
                solIDs = request.getParameterValues("solID");
            }
            if (request.getParameter("id") != null) {
                solIDs = request.getParameterValues("id");
            }
            final List successList = new ArrayList();
            final List failedList = new ArrayList();
            SolutionForm solutionForm = null;
            for (int i = 0; i < solIDs.length; ++i) {
                final Long solutionID = new Long(solIDs[i]);
                try {
                    // getSolutionDetails throws when the solution is missing or not viewable, so
                    // such an id is never deleted. solutionForm ends up holding the last id whose
                    // details loaded.
                    solutionForm = getSolutionDetails(solutionID);
                    deleteSolution(solutionID);
                    successList.add(solutionID);
                }
                catch (ServiceDeskException sde) {
                    SolutionUtil.messageUtil.handleServiceDeskException(request, sde);
                    failedList.add(solutionID);
                }
            }
            if (solutionForm != null) {
                request.setAttribute("SolutionForm", solutionForm);
            }
            // The store action is recorded once per call, whether all, some or none of the
            // deletions succeeded.
            StoreActionsUtil.getInstance().storeAction("Delete Solution", null, 1);
            if (successList.size() > 0) {
                SolutionUtil.messageUtil.appendMessageForm(request, SolutionUtil.messageUtil.constructMSGForm("success", "sdp.solutions.viewtopic.deletesolution.success"));
            }
            if (failedList.size() > 0) {
                // The failed ids go into the message as a single parameter in List.toString form.
                // For example, failures on 12 and 15 give "[12, 15]".
                final String[] idsStr = { failedList.toString() };
                SolutionUtil.messageUtil.appendMessageForm(request, SolutionUtil.messageUtil.constructMSGForm("error", "sdp.api.solution.delete.failed", idsStr));
            }
        }
        catch (Exception e) {
            SolutionUtil.logger.log(Level.INFO, "Exception while deleting solution(s). Message ---> " + e.getMessage());
            SolutionUtil.messageUtil.handleServiceDeskException(request, e);
        }
        return "showHomePage";
    }
    
    /**
     * Needs an "id" parameter. Instead of a named permission, it requires the user to be a
     * self-approver, which is set from the request before the request's fields (notably comments)
     * are loaded. The status becomes "Approved", and the comment and status are written through
     * SolutionCommentsUtil with notification on. Errors, including the refusal, end as messages on
     * the request.
     */
    private void approveSolution(final SDRequestWrapper request) throws Exception {
        try {
            final Long solutionID = new Long(request.getParameter("id"));
            final SolutionForm solutionForm = getSolutionDetails(solutionID);
            solutionForm.setisUserSelfApprover(request);
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(solutionForm, request, getSolutionhtmlTOJForm());
            if (!solutionForm.getisUserSelfApprover()) {
                throw SolutionUtil.messageUtil.constructNotAuthorizedSDException();
            }
            solutionForm.setApprovalStatusID(SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"));
            // Only the status and comment entry are written here; the other fields loaded from the
            // request are not saved through saveSolutionDetails.
            SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionID, solutionForm.getApprovalStatusID(), solutionForm.getComment(), "Approved", Boolean.valueOf(true));
            request.setAttribute("SolutionForm", solutionForm);
            SolutionUtil.messageUtil.appendMessageForm(request, SolutionUtil.messageUtil.constructMSGForm("success", "sdp.api.solutions.approve.success"));
        }
        catch (Exception e) {
            SolutionUtil.logger.log(Level.SEVERE, "Exception while approving solution ---> " + e.getMessage());
            SolutionUtil.messageUtil.handleServiceDeskException(request, e);
        }
    }
    
    /**
     * Works like approveSolution with the "Rejected" status. It also requires the self-approver
     * flag and writes the comment with notification on.
     */
    private void rejectSolution(final SDRequestWrapper request) throws Exception {
        try {
            final Long solutionID = new Long(request.getParameter("id"));
            final SolutionForm solutionForm = getSolutionDetails(solutionID);
            solutionForm.setisUserSelfApprover(request);
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(solutionForm, request, getSolutionhtmlTOJForm());
            if (!solutionForm.getisUserSelfApprover()) {
                throw SolutionUtil.messageUtil.constructNotAuthorizedSDException();
            }
            solutionForm.setApprovalStatusID(SolutionDetailsUtil.getInstance().getSolutionStatusId("Rejected"));
            SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionID, solutionForm.getApprovalStatusID(), solutionForm.getComment(), "Rejected", Boolean.valueOf(true));
            request.setAttribute("SolutionForm", solutionForm);
            SolutionUtil.messageUtil.appendMessageForm(request, SolutionUtil.messageUtil.constructMSGForm("success", "sdp.api.solutions.reject.success"));
        }
        catch (Exception e) {
            SolutionUtil.logger.log(Level.SEVERE, "Exception while approving solution ---> " + e.getMessage());
            SolutionUtil.messageUtil.handleServiceDeskException(request, e);
        }
    }
    
    /**
     * Adds the solution through addSolution, which reports its own errors instead of throwing.
     * Because of that, success is judged by a SolutionForm with an id on the request. The new
     * solution is then associated with the request named by requestID. The request-details path is
     * set whether or not the add worked.
     */
    public String addResolution(final SDRequestWrapper request) throws Exception {
        this.addSolution(request);
        final SolutionForm solutionForm = (SolutionForm)request.getAttribute("SolutionForm");
        if (solutionForm != null && solutionForm.getSolutionID() != null) {
            // Set before getAssocForm, which builds the association form from this same request.
            request.setAttribute("From", "Solution");
            final SolutionAssociationForm assocForm = SolutionAssociationUtil.getInstance().getAssocForm(request);
            assocForm.setSolutionID(solutionForm.getSolutionID());
            SolutionAssociationUtil.getInstance().associateSolutionToRequest(request, assocForm);
            final String addResolutionToLinkedRequest = request.getParameter("addToLinkedRequest");
            // Accepts "true" or "on" (the value an HTML checkbox sends), in any case, to also
            // associate the solution with the linked requests.
            if (addResolutionToLinkedRequest != null && (addResolutionToLinkedRequest.equalsIgnoreCase("true") || addResolutionToLinkedRequest.equalsIgnoreCase("on"))) {
                SolutionAssociationUtil.getInstance().associateLinkedRequests(request);
            }
        }
        request.setAttribute("forwardPath", "?woMode=viewWO&woID=" + request.getParameter("requestID"));
        return "showRequestDetails";
    }
    
    /**
     * Prepares an add page prefilled from a request. The title comes from the work order and the
     * description from the request's resolution. The resolution's attachments are listed under
     * "attDetails". A missing or non-numeric requestID, a refused permission or a missing work
     * order sends the user to the requests home page instead.
     */
    public String newResolution(final SDRequestWrapper request) throws Exception {
        String returnTo = "showAddSolutionForm";
        try {
            SolutionPermissionUtil.getInstance().checkIfUserAuthorized("AddSolution");
            SolutionForm solForm = getSolutionForm();
            solForm.setRequestID(new Long(request.getParameter("requestID")));
            getInstance().loadRequestDetails(solForm);
            request.setAttribute("SolutionForm", solForm);
            final Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("WOResolution", solForm.getRequestID());
            request.setAttribute("attDetails", attDetails);
        }
        catch (Exception e) {
            SolutionUtil.logger.log(Level.INFO, "Exception while adding resolution. Message ---> " + e.getMessage());
            SolutionUtil.messageUtil.handleServiceDeskException(request, e);
            returnTo = "showRequestsHomePage";
        }
        return returnTo;
    }
    
    /**
     * Shows an empty add page. The topic is preselected from topicID when it is given.
     */
    public String newSolution(final SDRequestWrapper request) throws Exception {
        String returnTo = "showAddSolutionForm";
        try {
            SolutionPermissionUtil.getInstance().checkIfUserAuthorized("AddSolution");
            final SolutionForm solForm = getSolutionForm();
            if (request.getParameter("topicID") != null) {
                solForm.setTopic(request.getParameter("topicID"));
            }
            request.setAttribute("SolutionForm", solForm);
        }
        catch (Exception e) {
            SolutionUtil.logger.log(Level.INFO, "Exception while trying to add solutions. Message ---> " + e.getMessage());
            SolutionUtil.messageUtil.handleServiceDeskException(request, e);
            returnTo = "showHomePage";
        }
        return returnTo;
    }
    
    /**
     * Without a solutionID parameter, the add page is shown with no SolutionForm attribute. With
     * one, the stored solution is loaded after the UpdateSolution check.
     */
    public String editSolution(final SDRequestWrapper request) throws Exception {
        try {
            SolutionPermissionUtil.getInstance().checkIfUserAuthorized("UpdateSolution");
            Long solutionId = null;
            if (request.getParameter("solutionID") != null) {
                final SolutionForm solForm = getSolutionDetails(new Long(request.getParameter("solutionID")));
                request.setAttribute("SolutionForm", solForm);
            }
            return "showAddSolutionForm";
        }
        catch (Exception e) {
            SolutionUtil.logger.log(Level.SEVERE, "Exception while trying to edit solution. Message ---> " + e.getMessage());
            e.printStackTrace();
            SolutionUtil.messageUtil.handleServiceDeskException(request, e);
            return "showHomePage";
        }
    }
    
    /**
     * The recent-items update runs only when a user type is known. Its failure adds an error
     * message but does not stop the store action. The store action is recorded with 1 for a
     * Technician and 2 for any other or unknown user type.
     */
    private void updateRecentItemsAndStoreActions(final Long solutionId, final SDRequestWrapper request) throws Exception {
        final String utype = HdServiceDeskUtil.getInstance().getUserType();
        try {
            if (utype != null) {
                HdServiceDeskUtil.getInstance().updateRecentItemsList(solutionId, "Solution", HdServiceDeskUtil.getInstance().getUserId());
            }
        }
        catch (Exception e) {
            SolutionUtil.messageUtil.setErorrMessageForm(request, SolutionUtil.messageUtil.constructMSGForm("error", "sdp.solutions.newsolution.edit.failure.recentitems"));
            SolutionUtil.logger.log(Level.SEVERE, "Exception while updating the recent items list : ", e);
        }
        int user = 2;
        if ("Technician".equalsIgnoreCase(utype)) {
            user = 1;
        }
        StoreActionsUtil.getInstance().storeAction("Solution Details", null, user);
    }
    
    /**
     * All writes happen between begin and commit of one user transaction. On any exception, the
     * transaction is rolled back and a new ServiceDeskException is thrown with the default
     * add-failure message, so the original exception type does not reach the caller.
     */
    public DataObject addSolutionDetails(final SolutionForm solForm) throws Exception {
        DataObject kbAdded = null;
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            // The form is turned into rows using the column table of getSolutionDBTOJForm.
            final DataObject kbDO = SDFormUtil.getInstance().loadFormToDO(solForm, this.getSolutionDBTOJForm());
            kbAdded = ResourcesUtil.getInstance().add(kbDO);
            ServiceDeskUtil.getInstance();
            if (ServiceDeskUtil.isMSPLicense()) {
                // Under an MSP license, the selected groups are always added. Without MSP, they
                // are added only for a public solution, further down.
                UserGroupUtil.getInstance().handleUserGroups(kbDO, solForm.getSelectedUserGroupsId(), "add", "Solution");
            }
            // Copies the stored rows, including the generated solution id, back into solForm.
            // addSolutionAttachments and setSolutionComments below read that id. This copy also
            // applies the viewability check, whose failure rolls the whole add back.
            this.getSolutionDetails(kbAdded, solForm, null);
            addSolutionAttachments(solForm, kbAdded);
            if (solForm.getIsPublic()) {
                ServiceDeskUtil.getInstance();
                if (!ServiceDeskUtil.isMSPLicense()) {
                    UserGroupUtil.getInstance().handleUserGroups(kbDO, solForm.getSelectedUserGroupsId(), "add", "Solution");
                }
            }
            CommonUtil.getInstance().updateImageURLInDOB(kbAdded, solForm);
            // Runs after the attachments step, because that step appends the added file names to
            // the form's comment that is stored here.
            setSolutionComments(solForm);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            return kbAdded;
        }
        catch (Exception e) {
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, updation of solution");
            SolutionUtil.logger.log(Level.SEVERE, "Error Occuered While adding a new Solution");
            e.printStackTrace();
            final ServiceDeskException sde = new ServiceDeskException("Error Occuered While adding a new Solution");
            sde.setStatusMessageForm(SolutionUtil.messageUtil.constructMSGForm("error", "sdp.solutions.newsolution.add.failure.defaulterror"));
            throw sde;
        }
    }
    
    /**
     * The names and sizes are parallel arrays, and sizes must be at least as long as names. For
     * names {"a.txt","b.png"} and sizes {"10","20"}, the method builds "a.txt,b.png," and
     * "10,20,", and adds "sdp.solutions.attachments.addedby<br>a.txt<br>b.png" to the comment.
     * With no names, it appends an empty text. The request's WOResolution attachments are copied
     * on every call.
     */
    private void addSolutionAttachments(final SolutionForm solForm, final DataObject kbAdded) throws Exception {
        final String[] attachArray = solForm.getAttachmentsNames();
        final String[] attachSize = solForm.getAttachmentsSizes();
        String attachments = "";
        String attSize = "";
        String addedFiles = "";
        final Long solID = solForm.getSolutionID();
        final Long woID = solForm.getRequestID();
        if (attachArray != null) {
            addedFiles = "sdp.solutions.attachments.addedby";
            for (int i = 0; i < attachArray.length; ++i) {
                attachments = attachments + attachArray[i] + ",";
                addedFiles = addedFiles + "<br>" + attachArray[i];
                attSize = attSize + attachSize[i] + ",";
            }
        }
        // A null comment is replaced instead of concatenated, so the comment never becomes the
        // text "null…".
        if (solForm.getComment() != null) {
            solForm.setComment(solForm.getComment() + addedFiles);
        }
        else {
            solForm.setComment(addedFiles);
        }
        // New attachment rows are added only when at least one name was given. They are stamped
        // with the current user and time.
        if (attachments != null && !attachments.equals("")) {
            final AttachmentUtil aUtil = AttachmentUtil.getInstance();
            aUtil.addAttachments(attachments, attSize, "Solutions", ServiceDeskUtil.getInstance().getUserId(), solID, System.currentTimeMillis());
        }
        final HdAttachmentUtil hdAttachObj = HdAttachmentUtil.getInstance();
        hdAttachObj.copyAttachments(woID, solID, "WOResolution", "Solutions", null);
    }
    
    /**
     * Writes the comment and status entry for the solution. When the shown status is "Approved"
     * and the user is a self-approver, a first entry is written with the save-and-approve key and
     * no notification. The final call then also uses that key, with the form's notification flag.
     * Otherwise, the final call uses the form's comment and status.
     */
    private void setSolutionComments(final SolutionForm solForm) throws Exception {
        String comments = solForm.getComment();
        Long statusId = solForm.getApprovalStatusID();
        final Long solutionId = solForm.getSolutionID();
        final String status = solForm.getDisp_ApprovalStatus();
        if ("Approved".equals(status)) {
            final Boolean selfApprover = solForm.getisUserSelfApprover();
            if (selfApprover) {
                statusId = solForm.getApprovalStatusID();
                comments = "sdp.kbase.comment.saveandapprove";
                SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionId, statusId, comments, solForm.getOperation(), false);
            }
        }
        SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionId, statusId, comments, solForm.getOperation(), solForm.getIsNotificationRequired());
    }
    
    /**
     * Updates a stored solution in one transaction. Any exception is rolled back and rethrown as a
     * new ServiceDeskException with the default save-failure message, so the not-found error below
     * also reaches callers in that form. The early commits let a view-count-only or
     * attachment-status-only update skip the remaining steps.
     */
    public DataObject saveSolutionDetails(final SolutionForm solForm) throws Exception {
        DataObject kbUpdated = null;
        try {
            // A public solution with no selected groups is marked as having no user group before
            // the rows are updated from the form.
            if (solForm.getIsPublic() && solForm.getSelectedUserGroupsId() == null) {
                solForm.setHasSolutionHaveUG(Boolean.FALSE);
            }
            ResourcesUtil.getInstance().getUserTransaction().begin();
            DataObject kbDO = SolutionDetailsUtil.getInstance().getSolutionDataObject(solForm.getSolutionID());
            kbDO = SDFormUtil.getInstance().updateFormToDO(kbDO, solForm, this.getSolutionDBTOJForm());
            // An empty object means no stored solution has this id, so nothing is updated.
            if (kbDO.isEmpty()) {
                final ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
                sde.setErrorCode(HdServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
                throw sde;
            }
            kbUpdated = ResourcesUtil.getInstance().update(kbDO);
            // A view-count update commits right after the row update, without comments,
            // attachments or groups.
            if (solForm.getIsUpdateViewCount()) {
                ResourcesUtil.getInstance().getUserTransaction().commit();
                return kbUpdated;
            }
            // An attachment-status update writes only the comment entry before committing.
            if (solForm.getIsUpdateAttachmentStatus()) {
                setSolutionComments(solForm);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                return kbUpdated;
            }
            // Attachments go first, so their deleted and added names are part of the comment that
            // setSolutionComments stores next.
            updateSolutionAttacments(solForm, kbUpdated);
            setSolutionComments(solForm);
            CommonUtil.getInstance().updateImageURLInDOB(kbUpdated, solForm);
            updateSolutionUserGroups(solForm, kbDO);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            return kbUpdated;
        }
        catch (Exception e) {
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, updation of solution");
            SolutionUtil.logger.log(Level.SEVERE, "Error Occuered While adding a new Solution");
            e.printStackTrace();
            final ServiceDeskException sde = new ServiceDeskException("Error Occuered While updating a Solution");
            sde.setStatusMessageForm(SolutionUtil.messageUtil.constructMSGForm("error", "sdp.solutions.newsolution.save.failure.defaulterror"));
            throw sde;
        }
    }
    
    private void updateKeywords(final SolutionForm solForm, final DataObject kbDO) throws Exception {
        if (solForm.getKeywords() == null && kbDO.containsTable("Solution_Keywords")) {
            new Criteria(Column.getColumn("Solution_Keywords", "SOLUTIONID"), solForm.getSolutionID(), QueryConstants.EQUAL);
            kbDO.deleteRows("Solution_Keywords", (Criteria)null);
        }
    }
    
    /**
     * Each attachment marked for deletion has its name read first and its SDeskAttachment row
     * deleted after. The name would be gone once the row is deleted. For comment "x" with old.txt
     * deleted and new.txt added, the comment becomes
     * "xsdp.solutions.attachments.deletedby<br>old.txt" and then gains
     * "sdp.solutions.attachments.addedby<br>new.txt" in addSolutionAttachments.
     */
    private void updateSolutionAttacments(final SolutionForm solForm, final DataObject kbUpdated) throws Exception {
        final String[] toBeDeleted = solForm.getToBeDeletedAttachments();
        String deletedFiles = "";
        if (toBeDeleted != null) {
            deletedFiles = "sdp.solutions.attachments.deletedby";
            for (int cn = 0; cn < toBeDeleted.length; ++cn) {
                final String attId = toBeDeleted[cn];
                // A non-numeric attachment id throws NumberFormatException here, which fails the
                // whole save and rolls it back.
                final Criteria attCrit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), new Long(attId), QueryConstants.EQUAL);
                deletedFiles = deletedFiles + "<br>" + AttachmentUtil.getInstance().getAttachmentName(new Long(attId));
                ResourcesUtil.getInstance().delete(attCrit);
            }
        }
        if (solForm.getComment() != null) {
            solForm.setComment(solForm.getComment() + deletedFiles);
        }
        else {
            solForm.setComment(deletedFiles);
        }
        addSolutionAttachments(solForm, kbUpdated);
    }
    
    /**
     * A private solution without an MSP license loses all of its SolutionUGMapping rows. In every
     * other case, the groups are edited to match the form's selection.
     */
    private void updateSolutionUserGroups(final SolutionForm solForm, final DataObject kbDO) throws Exception {
        if (!solForm.getIsPublic()) {
            ServiceDeskUtil.getInstance();
            if (!ServiceDeskUtil.isMSPLicense()) {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"), solForm.getSolutionID(), QueryConstants.EQUAL));
                return;
            }
        }
        UserGroupUtil.getInstance().handleUserGroups(kbDO, solForm.getSelectedUserGroupsId(), "edit", "Solution");
    }
    
    public SolutionForm getSolutionDetails(final Long solutionID) throws Exception {
        // Reads the rows and fills a new form through the three-argument version, so the not-found
        // and viewability checks apply.
        return this.getSolutionDetails(SolutionDetailsUtil.getInstance().getSolutionDataObject(solutionID), null, solutionID);
    }
    
    /**
     * As getSolutionDetails(solutionID); with skipViewCheck the solution is read whoever asks (the
     * scheduled escalation of solutions has no user who views it).
     */
    public SolutionForm getSolutionDetails(final Long solutionID, final boolean skipViewCheck) throws Exception {
        // Without the skip flag, this is exactly the one-argument lookup with its viewability
        // check.
        if (!skipViewCheck) {
            return this.getSolutionDetails(solutionID);
        }
        // This path repeats the not-found check and the form fill but leaves out
        // isSolutionViewable, so the form is returned for any caller.
        final DataObject kbDO = SolutionDetailsUtil.getInstance().getSolutionDataObject(solutionID);
        if (kbDO.isEmpty()) {
            final List paramsList = new LinkedList();
            paramsList.add(String.valueOf(solutionID));
            throw SolutionUtil.messageUtil.constructSDException("sdp.api.solution.solutionid.notfound", paramsList);
        }
        final SolutionForm solForm = getSolutionForm();
        SDFormUtil.getInstance().updateDOTOForm(kbDO, solForm, this.getSolutionDBTOJForm());
        // The description is never left null; a single space stands in.
        if (solForm.getDescription() == null) {
            solForm.setDescription(" ");
        }
        return solForm;
    }

    /**
     * Shared by every read path. An empty object throws not-found, naming the id from the argument
     * or else from the form. The rows are then copied onto the form given, or onto a new one when
     * it is null. The viewability check runs last, on the filled form, and throws not-authorized.
     */
    protected SolutionForm getSolutionDetails(final DataObject kbDO, SolutionForm solForm, final Long solutionID) throws Exception {
        if (kbDO.isEmpty()) {
            SolutionUtil.logger.log(Level.SEVERE, "Solution does not exist.");
            final List paramsList = new LinkedList();
            // When both ids are null, the not-found message gets an empty parameter list.
            if (solutionID != null) {
                paramsList.add(solutionID.toString());
            }
            else if (solForm.getSolutionID() != null) {
                paramsList.add(solForm.getSolutionID().toString());
            }
            throw SolutionUtil.messageUtil.constructSDException("sdp.api.solution.solutionid.notfound", paramsList);
        }
        if (solForm == null) {
            solForm = getSolutionForm();
        }
        SDFormUtil.getInstance().updateDOTOForm(kbDO, solForm, this.getSolutionDBTOJForm());
        if (solForm.getDescription() == null) {
            solForm.setDescription(" ");
        }
        if (!solForm.isSolutionViewable()) {
            throw SolutionUtil.messageUtil.constructNotAuthorizedSDException();
        }
        return solForm;
    }
    
    /**
     * Maps request parameter names to form property names for SDFormUtil.loadEntityhtmlTOJForm. A
     * new table is built on each call, so a caller may change it. It is protected so that a
     * registered subclass can add fields.
     */
    protected Hashtable getSolutionhtmlTOJForm() throws Exception {
        final Hashtable htmlTOJForm = new Hashtable();
        htmlTOJForm.put("siteID", "Site");
        htmlTOJForm.put("topicID", "Topic");
        htmlTOJForm.put("ownerID", "CreatedBy");
        htmlTOJForm.put("solutionID", "SolutionID");
        htmlTOJForm.put("lastModifiedBy", "LastModifiedBy");
        htmlTOJForm.put("title", "Title");
        htmlTOJForm.put("resolution", "Description");
        htmlTOJForm.put("keywords", "Keywords");
        htmlTOJForm.put("isPublicSolution", "IsPublic");
        htmlTOJForm.put("comments", "Comment");
        htmlTOJForm.put("approveStatusID", "ApprovalStatusID");
        htmlTOJForm.put("TYPE", "SolutionType");
        htmlTOJForm.put("statusID", "WOStatusID");
        htmlTOJForm.put("requestID", "RequestID");
        htmlTOJForm.put("PROBLEMID", "ProblemID");
        htmlTOJForm.put("selectedUserGroupsId", "SelectedUserGroupsId");
        htmlTOJForm.put("toBeDeleted", "ToBeDeletedAttachments");
        htmlTOJForm.put("attach", "AttachmentsNames");
        htmlTOJForm.put("attSize", "AttachmentsSizes");
        htmlTOJForm.put("component", "Component");
        htmlTOJForm.put("createdTime", "CreatedTime");
        htmlTOJForm.put("lastModifiedTime", "UpdatedTime");
        htmlTOJForm.put("viewCount", "ViewCount");
        // The key and the property name are the same here, unlike the other entries.
        htmlTOJForm.put("incrementHitCount", "incrementHitCount");
        htmlTOJForm.put("submitaction", "Operation");
        return htmlTOJForm;
    }
    
    /**
     * Maps "Table:COLUMN" names of Solution, SolutionInfo and Solution_Keywords to form
     * properties. These are used when copying a form into rows and rows back into a form.
     */
    protected Hashtable getSolutionDBTOJForm() throws Exception {
        final Hashtable htmlTOJForm = new Hashtable();
        htmlTOJForm.put("Solution:TOPICID", "Topic");
        htmlTOJForm.put("Solution:SOLUTIONID", "SolutionID");
        htmlTOJForm.put("Solution:TITLE", "Title");
        htmlTOJForm.put("Solution:DESCRIPTION", "Description");
        htmlTOJForm.put("Solution:STATUSID", "ApprovalStatusID");
        htmlTOJForm.put("Solution:SOLUTIONTYPE", "SolutionType");
        htmlTOJForm.put("Solution:ATTACHMENTS", "HasAttahments");
        htmlTOJForm.put("SolutionInfo:CREATEDBY", "CreatedBy");
        htmlTOJForm.put("SolutionInfo:LASTUPDATEDBY", "LastModifiedBy");
        htmlTOJForm.put("Solution_Keywords:KEYWORD", "Keywords");
        htmlTOJForm.put("SolutionInfo:ISPUBLIC", "IsPublic");
        htmlTOJForm.put("SolutionInfo:CREATEDTIME", "CreatedTime");
        htmlTOJForm.put("SolutionInfo:LASTUPDATEDTIME", "UpdatedTime");
        htmlTOJForm.put("SolutionInfo:NOOFHITS", "ViewCount");
        htmlTOJForm.put("SolutionInfo:HAS_USER_GROUP", "HasSolutionHaveUG");
        // The two "uvh" entries are not fields. They list the columns of Solution_Keywords and
        // SolutionInfo that refer to a solution, and name Solution:SOLUTIONID as the key, for the
        // SDFormUtil methods that receive this table.
        htmlTOJForm.put("uvhFKList", new String[] { "Solution_Keywords:SOLUTIONID", "SolutionInfo:SOLUTIONID" });
        htmlTOJForm.put("uvhPKColumn", "Solution:SOLUTIONID");
        return htmlTOJForm;
    }
    
    /**
     * Does nothing when the form has no request id. Otherwise it reads the work order with its
     * related rows. If none is found, it throws an error with the resolution-not-found message.
     * The title is filled only when a WorkOrder row is present, and the description only when a
     * RequestResolution row is present.
     */
    private void loadRequestDetails(final SolutionForm solForm) throws Exception {
        final Long requestID = solForm.getRequestID();
        if (requestID != null) {
            final Row row = new Row("WorkOrder");
            row.set("WORKORDERID", requestID);
            DataObject woDO = ResourcesUtil.getInstance().constructDataObject();
            woDO = ResourcesUtil.getInstance().getForPersonality("WorkOrder", row);
            if (woDO.isEmpty()) {
                SolutionUtil.logger.log(Level.SEVERE, "Resolution does not exist.");
                final ServiceDeskException sde = new ServiceDeskException("Resolution does not exist.");
                sde.setStatusMessageForm(SolutionUtil.messageUtil.constructMSGForm("error", "sdp.solutions.newsolution.resolution.failure.nodata"));
                throw sde;
            }
            if (woDO.containsTable("WorkOrder")) {
                solForm.setTitle((String)woDO.getFirstValue("WorkOrder", "TITLE"));
            }
            if (woDO.containsTable("RequestResolution")) {
                solForm.setDescription((String)woDO.getFirstValue("RequestResolution", "RESOLUTION"));
            }
        }
    }
    
    /**
     * Acts only for a solution created from a problem. A solution type of "WORKAROUND", in any
     * case, goes to SolutionToWorkAround; any other type goes to SolutionToResolution. One row
     * pairs the problem id with the solution id, which must already be set on the form.
     */
    private void addToMappingTable(final SolutionForm solForm) throws Exception {
        if (solForm.getProblemID() != null) {
            String mappTable = "SolutionToResolution";
            final DataObject addDO = ResourcesUtil.getInstance().constructDataObject();
            if ("WORKAROUND".equalsIgnoreCase(solForm.getSolutionType())) {
                mappTable = "SolutionToWorkAround";
            }
            final Row solRow = new Row(mappTable);
            solRow.set("PROBLEMID", solForm.getProblemID());
            solRow.set("SOLUTIONID", solForm.getSolutionID());
            addDO.addRow(solRow);
            ResourcesUtil.getInstance().add(addDO);
            SolutionUtil.logger.exiting("SolutionUtil", "addToMappingTable", addDO);
        }
    }
    
    /**
     * Turns search hits into JSON while keeping the search order. Duplicates are removed in place,
     * keeping the first occurrence, so the caller's list changes. One query fetches all candidate
     * rows with the requester filter. Ids are then walked in order until count forms have been
     * built. Ids that the filter removed have no row and do not count. A solution the user may not
     * view makes getSolutionDetails throw, which ends the whole call.
     */
    public JSONObject suggestedSolutionsAsJsonObject(final ArrayList searchsolnIds, int count, final boolean applyRequesterCriteria, final boolean trimmed, final Long userId) throws Exception {
        try {
            SolutionUtil.logger.log(Level.INFO, "Suggested solutions as json object...START:{0}", searchsolnIds);
            if (searchsolnIds == null || searchsolnIds.isEmpty()) {
                return null;
            }
            // -1 means all hits. The size is taken before duplicates are removed: for [7,3,7],
            // count becomes 3 and the list becomes [7,3].
            if (count == -1) {
                count = searchsolnIds.size();
            }
            final Set uniqueSolutionIds = new LinkedHashSet(searchsolnIds);
            // Removing the list's own elements empties it, so addAll then leaves only the unique
            // ids in their first-seen order.
            searchsolnIds.removeAll(searchsolnIds);
            searchsolnIds.addAll(uniqueSolutionIds);
            final JSONObject returnobj = new JSONObject();
            final SelectQuery squery = this.getSuggestedSolutionsQuery(searchsolnIds, applyRequesterCriteria, userId);
            SolutionUtil.logger.log(Level.FINE, "Final query for requesters with filters attached:{0}", squery);
            final DataObject solutionSuggestdob = DataAccessUtil.getInstance().get(squery);
            final ArrayList tableList = new ArrayList();
            tableList.add("Solution");
            tableList.add("SolutionInfo");
            tableList.add("KB_Topics");
            tableList.add("Solution");
            SolutionForm solForm = null;
            int returncount = 0;
            if (solutionSuggestdob == null) {
                return null;
            }
            for (int i = 0; i < searchsolnIds.size() && returncount < count; ++i) {
                final Row solutionDetailsRow = solutionSuggestdob.getRow("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), searchsolnIds.get(i), QueryConstants.EQUAL));
                if (solutionDetailsRow != null) {
                    final DataObject solutionDOb = solutionSuggestdob.getDataObject((List)tableList, solutionDetailsRow);
                    if (solutionDOb != null) {
                        solForm = this.getSolutionDetails(solutionDOb, null, (Long)solutionDetailsRow.get("SOLUTIONID"));
                    }
                    if (solForm != null) {
                        final JSONObject solJsonObj;
                        String[] fields;
                        // Trimmed output carries id, title and a shortened description. The full
                        // output adds topic, views and the update time.
                        if (trimmed) {
                            fields = new String[] { "id", "title", "trimmeddescription" };
                        }
                        else {
                            fields = new String[] { "id", "title", "description", "topic", "views", "updatedon" };
                        }
                        solJsonObj = solForm.getSolutionFormAsJSON(fields);
                        if (solJsonObj != null) {
                            // Each solution is keyed by "key" plus its id; id 42 becomes "key42".
                            returnobj.put("key" + searchsolnIds.get(i).toString(), solJsonObj);
                        }
                        // A solution counts toward the limit once its form is built, even if its
                        // JSON conversion gave null.
                        ++returncount;
                    }
                }
            }
            SolutionUtil.logger.log(Level.FINE, "JSON Object returned for Solutions:{0}", returnobj);
            return returnobj;
        }
        catch (Exception e) {
            SolutionUtil.logger.log(Level.SEVERE, "Exception while getting suggested Solutions as jsonObject:{0}", e);
            throw e;
        }
    }
    
    /**
     * Returns null when Lucene search is off, when it finds nothing, or when none of the hits
     * yields JSON. Hits are passed with the requester filter on and trimmed fields, and errors are
     * logged and rethrown.
     */
    public JSONObject invokeSearchForSolutionSuggest(final String searchText, final int count, final Long userId) throws Exception {
        SolutionUtil.logger.log(Level.INFO, "Invoking search for Suggestions...{0}", searchText);
        try {
            final boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
            if (!isEnableLucene) {
                return null;
            }
            final ArrayList solutionID = LuceneIndexUtil.getInstance().search(LuceneIndexUtil.getInstance().getSearchModuleID("Solution"), searchText);
            if (solutionID == null || solutionID.isEmpty()) {
                return null;
            }
            final JSONObject suggestedSolutionsJson = this.suggestedSolutionsAsJsonObject(solutionID, count, true, true, userId);
            if (suggestedSolutionsJson == null) {
                return null;
            }
            return suggestedSolutionsJson;
        }
        catch (Exception e) {
            SolutionUtil.logger.log(Level.SEVERE, "Exception occured while searching for Suggested solutions: {0}", e);
            throw e;
        }
    }
    
    /**
     * Starts from the standard solutions query and sets an IN criterion on the given ids. For
     * requesters, the user-specific filter is added on top. An empty id array still builds a
     * query; suggestedSolutionsAsJsonObject never passes one.
     */
    public SelectQuery getSuggestedSolutionsQuery(final ArrayList solnIds, final boolean applyRequesterCriteria, final Long userId) throws Exception {
        try {
            final SelectQuery sqImpl = SolutionDetailsUtil.getInstance().getSolutionsSelectQuery();
            Criteria searchCriteria = null;
            searchCriteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solnIds.toArray(), QueryConstants.IN);
            sqImpl.setCriteria(searchCriteria);
            if (applyRequesterCriteria) {
                SolutionsListViewController.getInstance().applyRequesterCriteria(sqImpl, userId);
            }
            return sqImpl;
        }
        catch (Exception e) {
            SolutionUtil.logger.log(Level.SEVERE, "Exception while getting SelectQuery for suggestedSolutions: {0}", e);
            throw e;
        }
    }
    
    /**
     * Returns whether the API call should go on with its normal handling. "newSolutionForm" always
     * stops here, with operation status "0" as success or as an auth error. "editSolutionForm"
     * stops only when the user lacks UpdateSolution, and then drops "allowed_values" from the
     * response. Any other action, or an exception other than ServiceDeskException, leaves this
     * method's result to the caller.
     */
    public boolean specialOperationHandlings(final SDPAPIForm apiForm, final String submitAction) throws Exception {
        if ("newSolutionForm".equals(submitAction)) {
            try {
                SolutionPermissionUtil.getInstance().checkIfUserAuthorized("AddSolution");
                // For a new-solution form, the response carries the allowed values of the fields
                // and no list information.
                apiForm.setAllowedValuesRequired(true);
                apiForm.setListInfoRequired(false);
                apiForm.addOperationStatus("0", SolutionUtil.messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
                return false;
            }
            catch (ServiceDeskException sde) {
                apiForm.addOperationStatus("0", SolutionUtil.messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                return false;
            }
        }
        if ("editSolutionForm".equals(submitAction)) {
            try {
                SolutionPermissionUtil.getInstance().checkIfUserAuthorized("UpdateSolution");
            }
            catch (ServiceDeskException sde) {
                apiForm.addOperationStatus("0", SolutionUtil.messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                apiForm.getResponseIncludes().remove("allowed_values");
                return false;
            }
        }
        return true;
    }
    
    /**
     * The fields of a solution that a requester sees.
     */
    public static ArrayList<String> getRequesterFields() {
        // Builds a new list on each call, so callers may add to or remove from it.
        ArrayList<String> fields = new ArrayList<String>();
        for (String field : new String[] { "id", "title", "description", "short_description", "topic", "keywords", "attachments", "images", "created_time", "last_updated_time", "review_date", "expiry_date" }) {
            fields.add(field);
        }
        return fields;
    }

    /**
     * The criteria joined with what a requester may see: public, approved solutions without a
     * user group or of one of the requester's groups.
     */
    public Criteria getCriteriaForRequester(Criteria criteria) throws Exception {
        // The query is never run. It only carries the criteria through applyRequesterCriteria,
        // which joins the requester conditions onto them, and the joined criteria are then read
        // back.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("Solution"));
        query.setCriteria(criteria);
        SolutionsListViewController.getInstance().applyRequesterCriteria(query);
        return query.getCriteria();
    }

    /**
     * Whether requesters may forward solutions: not when the requester features hide them
     * (RequesterFeatures' HideSolutionForward), nor when they may not see solutions at all.
     */
    public boolean checkRequesterCanAccessForward() throws Exception {
        // The && stops early: when solutions are hidden, the forward setting is not read and the
        // answer is false.
        return this.checkRequesterCanAccessSolution() && !Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("HideSolutionForward", "RequesterFeatures"));
    }

    /**
     * A notification template of solutions (NotificationContent) with the solution's title,
     * description and id in place of $Title, $Description and $SolutionId.
     */
    public JSONObject getSolutionNotificationContent(final Long solutionId, final Long templateId) throws Exception {
        // Both rows are looked up by their ids. If either is missing, SDPAPIException 4007 is
        // thrown.
        final DataObject templateDO = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), templateId, QueryConstants.EQUAL));
        final DataObject solutionDO = DataAccessUtil.getInstance().get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
        if (templateDO.isEmpty() || solutionDO.isEmpty()) {
            throw new SDPAPIException(4007);
        }
        final Row template = templateDO.getFirstRow("NotificationContent");
        final Row solution = solutionDO.getFirstRow("Solution");
        final JSONObject content = new JSONObject();
        // The template id is returned as text, not as a number.
        content.put("id", String.valueOf(templateId));
        content.put("subject", this.replaceSolutionVariables((String) template.get("SUBJECT"), solutionId, solution));
        content.put("content", this.replaceSolutionVariables((String) template.get("CONTENT"), solutionId, solution));
        return content;
    }

    /**
     * A null template text becomes "", and a null title or description is replaced by "".
     * Replacements run in the order $Title, $Description, $SolutionId. For example, "Re: $Title
     * (#$SolutionId)" with title "VPN" and id 9 gives "Re: VPN (#9)".
     */
    private String replaceSolutionVariables(final String text, final Long solutionId, final Row solution) {
        if (text == null) {
            return "";
        }
        final String title = (String) solution.get("TITLE");
        final String description = (String) solution.get("DESCRIPTION");
        return text.replace("$Title", title == null ? "" : title).replace("$Description", description == null ? "" : description).replace("$SolutionId", String.valueOf(solutionId));
    }

    /**
     * The criteria of a solution list view by its name: All_Solutions, Approved_Solutions,
     * UnApproved_Solutions, Rejected_Solutions, Expired_Solutions, ApprovalPending_Solutions,
     * My_Solutions (created by the user), Public_Solutions, Private_Solutions; null for another name.
     */
    public Criteria getCriteriaForDefaultView(final SelectQuery sq, final String viewName, final Long userId) throws Exception {
        if ("All_Solutions".equals(viewName)) {
            // SOLUTIONID NOT_EQUAL null matches every solution row, since each has an id.
            return new Criteria(Column.getColumn("Solution", "SOLUTIONID"), null, QueryConstants.NOT_EQUAL);
        }
        if ("My_Solutions".equals(viewName)) {
            return new Criteria(Column.getColumn("SolutionInfo", "CREATEDBY"), userId, QueryConstants.EQUAL);
        }
        if ("Public_Solutions".equals(viewName) || "Private_Solutions".equals(viewName)) {
            // One criterion serves both views: ISPUBLIC equals true for Public_Solutions and false
            // for Private_Solutions.
            return new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), "Public_Solutions".equals(viewName), QueryConstants.EQUAL);
        }
        // Each view name is paired with the status name whose id SolutionDetailsUtil looks up. The
        // names are compared exactly, so "approved_solutions" returns null.
        final String[][] statusViews = { { "Approved_Solutions", "Approved" }, { "UnApproved_Solutions", "UnApproved" }, { "Rejected_Solutions", "Rejected" },
                { "Expired_Solutions", "Expired" }, { "ApprovalPending_Solutions", "Approval Pending" } };
        for (final String[] statusView : statusViews) {
            if (statusView[0].equals(viewName)) {
                return new Criteria(Column.getColumn("Solution", "STATUSID"), SolutionDetailsUtil.getInstance().getSolutionStatusId(statusView[1]), QueryConstants.EQUAL);
            }
        }
        return null;
    }

    /**
     * An attachment's history entry as the API shows it: the attachment's name and size from the
     * history's diff values.
     */
    public JSONObject modifyAttachmentJsonObject(final JSONObject historyJson) throws Exception {
        // Walks the history's "diff" entries. From each entry, it takes current_value unless that
        // is missing or JSON null, and then previous_value. Each value found rewrites "attachment"
        // as {"name": value}, so the last entry with a value wins. For example, diff
        // [{"previous_value":"a.txt","current_value":null}] gives "attachment" {"name":"a.txt"}.
        // With no "diff" array, the object is returned unchanged.
        final org.json.JSONArray diffs = historyJson.optJSONArray("diff");
        if (diffs != null) {
            for (int i = 0; i < diffs.length(); ++i) {
                final JSONObject diff = diffs.getJSONObject(i);
                final Object value = diff.has("current_value") && !diff.isNull("current_value") ? diff.get("current_value") : diff.opt("previous_value");
                if (value != null && value != JSONObject.NULL) {
                    historyJson.put("attachment", new JSONObject().put("name", String.valueOf(value)));
                }
            }
        }
        return historyJson;
    }

    /**
     * Points the inline images of a solution's description at the solution (its
     * /api/v3/solutions/ID/images URL), where they were uploaded before the solution had an id.
     */
    public void modifyInlineImgUrl(final Long solutionId) throws Exception {
        // Does nothing when the solution is missing or its description has no "/solutions/images/"
        // path. For id 55, "/api/v3/solutions/images/x.png" becomes
        // "/api/v3/solutions/55/images/x.png". The rewritten path no longer contains the old one,
        // so a second call changes nothing.
        final DataObject solutionDO = DataAccessUtil.getInstance().get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
        if (solutionDO.isEmpty()) {
            return;
        }
        final String description = (String) solutionDO.getFirstValue("Solution", "DESCRIPTION");
        if (description == null || !description.contains("/solutions/images/")) {
            return;
        }
        solutionDO.set("Solution", "DESCRIPTION", description.replace("/solutions/images/", "/solutions/" + solutionId + "/images/"));
        DataAccessUtil.getInstance().update(solutionDO);
    }

    /**
     * Adds one to (increment) or takes one from a topic's count of solutions (KB_Topics'
     * SOLUTION_COUNT), never below zero.
     */
    public void updateTopicCount(final Long topicId, final boolean increment) throws Exception {
        // The new count is computed from the value read, and a null count is taken as 0.
        // Incrementing 5 gives 6, decrementing 5 gives 4, and decrementing 0 stays 0. A topic id
        // with no row changes nothing.
        final DataObject topicDO = DataAccessUtil.getInstance().get("KB_Topics", new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicId, QueryConstants.EQUAL));
        if (topicDO.isEmpty()) {
            return;
        }
        final Long count = (Long) topicDO.getFirstValue("KB_Topics", "SOLUTION_COUNT");
        final long current = count == null ? 0L : count;
        final UpdateQuery query = new UpdateQueryImpl("KB_Topics");
        query.setCriteria(new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicId, QueryConstants.EQUAL));
        query.setUpdateColumn("SOLUTION_COUNT", increment ? current + 1 : Math.max(0L, current - 1));
        ResourcesUtil.getInstance().update(query);
    }

    /**
     * Marks a solution sent for approval: its status becomes Approval Pending.
     */
    public void updateSolutionStatusForApprovalPending(final long solutionId) throws Exception {
        // Looks up the status id by its name "Approval Pending". The update touches only the row
        // with this id, and none when no such solution exists.
        final UpdateQuery query = new UpdateQueryImpl("Solution");
        query.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
        query.setUpdateColumn("STATUSID", SolutionDetailsUtil.getInstance().getSolutionStatusId("Approval Pending"));
        ResourcesUtil.getInstance().update(query);
    }

    /**
     * The days left to a solution's review date, for the header that warns of it; -1 when it has
     * no review date (-1 or none).
     */
    public int showSolutionReviewHeader(final Long reviewDate) {
        return this.getDaysLeft(reviewDate);
    }

    /**
     * The days left to a solution's expiry date; -1 when it has none.
     */
    public int showSolutionExpiryHeader(final Long expiryDate) {
        return this.getDaysLeft(expiryDate);
    }

    /**
     * A null date, or one below 1 ms, means no date and gives -1. A date at or before now gives 0.
     * Otherwise the result is days rounded up: 1 ms left gives 1, exactly 86,400,000 ms gives 1,
     * and 129,600,000 ms (a day and a half) gives (129600000 + 86399999) / 86400000 = 2.
     */
    private int getDaysLeft(final Long date) {
        if (date == null || date < 1L) {
            return -1;
        }
        final long left = date - System.currentTimeMillis();
        return left <= 0L ? 0 : (int) ((left + 86399999L) / 86400000L);
    }

    /**
     * Every new form is made here, so a registered subclass can return its own form type.
     */
    protected SolutionForm getSolutionForm() throws Exception {
        return new SolutionForm();
    }
    
    /**
     * Deletes by the Solution key. The result is true whenever the delete call returns without
     * throwing; a failure propagates instead of returning false.
     */
    protected boolean deleteSolution(final Long solutionID) throws Exception {
        boolean delSuccess = false;
        final Criteria crit = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionID, QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(crit);
        delSuccess = true;
        return delSuccess;
    }
    
    static {
        // Only the logger is ready at class load. The instance and messageUtil stay null until
        // getInstance fills them.
        SolutionUtil.logger = Logger.getLogger(SolutionUtil.class.getName());
        SolutionUtil.solutionUtil = null;
        SolutionUtil.messageUtil = null;
    }

    /** The solutions (not deleted) whose review date has come and whose owner has not been told of it yet. */
    public DataObject getSolutionNotifyReviewDO() throws Exception {
        return getSolutionsPastDate("REVIEW_DATE", "REVIEW_NOTIFIED");
    }

    /** The solutions (not deleted) whose expiry date has come and whose owner has not been told of it yet. */
    public DataObject getSolutionNotifyExpiryDO() throws Exception {
        return getSolutionsPastDate("EXPIRY_DATE", "EXPIRY_NOTIFIED");
    }

    /** The solutions (not deleted) whose review date has come and has not been acted on (REVIEWDATE_ELAPSED). */
    public DataObject getSolutionReviewDO() throws Exception {
        return getSolutionsPastDate("REVIEW_DATE", "REVIEWDATE_ELAPSED");
    }

    /** The solutions (not deleted) whose expiry date has come and has not been acted on (EXPIRYDATE_ELAPSED). */
    public DataObject getSolutionExpiryDO() throws Exception {
        return getSolutionsPastDate("EXPIRY_DATE", "EXPIRYDATE_ELAPSED");
    }

    /**
     * The conditions combine as date <= now, and date > 0, and (flag != true or flag is null), and
     * DELETEDTIME is null. The null test is needed because in SQL a NOT_EQUAL comparison never
     * matches a NULL flag, so rows that were never flagged would otherwise be missed. Dates of 0
     * or below count as not set, as in getDaysLeft.
     */
    private DataObject getSolutionsPastDate(String dateColumn, String doneColumn) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SolutionInfo", dateColumn), System.currentTimeMillis(), com.adventnet.ds.query.QueryConstants.LESS_EQUAL)
                .and(new Criteria(Column.getColumn("SolutionInfo", dateColumn), Long.valueOf(0), com.adventnet.ds.query.QueryConstants.GREATER_THAN))
                .and(new Criteria(Column.getColumn("SolutionInfo", doneColumn), Boolean.TRUE, com.adventnet.ds.query.QueryConstants.NOT_EQUAL)
                        .or(new Criteria(Column.getColumn("SolutionInfo", doneColumn), null, com.adventnet.ds.query.QueryConstants.EQUAL)))
                .and(new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, com.adventnet.ds.query.QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get("SolutionInfo", criteria);
    }

    /** Marks the solution's review date acted on (or not). */
    public void updateReviewDateElapsed(Long solutionId, Boolean elapsed) throws Exception {
        updateSolutionInfo(solutionId, "REVIEWDATE_ELAPSED", elapsed);
    }

    /** Marks the solution's expiry date acted on (or not). */
    public void updateExpiryDateElapsed(Long solutionId, Boolean elapsed) throws Exception {
        updateSolutionInfo(solutionId, "EXPIRYDATE_ELAPSED", elapsed);
    }

    /**
     * Writes one SolutionInfo column for the solution without reading it first. No row with this
     * id means no change.
     */
    private void updateSolutionInfo(Long solutionId, String column, Object value) throws Exception {
        com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl("SolutionInfo");
        update.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solutionId, com.adventnet.ds.query.QueryConstants.EQUAL));
        update.setUpdateColumn(column, value);
        DataAccessUtil.getInstance().update(update);
    }

    /**
     * The solutions' settings (SolutionGlobalConfig), each CATEGORY and PARAMETER together to its value
     * ("SolutionReviewDateReached"); what happens when a review date comes defaults to leaving the solution.
     */
    public JSONObject getSolutionSettingsAsJSON() throws Exception {
        JSONObject settings = new JSONObject();
        // The default is put first, so a stored row that yields the same key overrides it.
        settings.put("SolutionReviewDateReached", "leaveSolution");
        for (java.util.Iterator rows = DataAccessUtil.getInstance().get("SolutionGlobalConfig", (Criteria) null).getRows("SolutionGlobalConfig"); rows.hasNext();) {
            Row row = (Row) rows.next();
            // The key is the category and the parameter joined with no separator, unlike the "_"
            // that getSolutionGlobalConfigParamValue splits on. For example, category "Solution"
            // and parameter "ReviewDateReached" give "SolutionReviewDateReached". A null category
            // adds nothing to the key, and rows with a null value are skipped, leaving any default
            // in place.
            String category = row.get("CATEGORY") == null ? "" : row.get("CATEGORY").toString();
            if (row.get("PARAMVALUE") != null) {
                settings.put(category + row.get("PARAMETER"), row.get("PARAMVALUE"));
            }
        }
        return settings;
    }

    /**
     * Whether the user's support groups (ids) hold one of the groups given (objects with an id,
     * or ids).
     */
    public boolean checkUserPermission(org.json.JSONArray supportGroups, java.util.Collection userGroups) {
        // Group ids are compared as text, so a Long 5 in one collection matches "5" in the other.
        // A JSONObject entry is matched by its "id"; any other entry is taken as the id itself. If
        // either collection is empty, the result is false.
        for (Object group : supportGroups) {
            Object id = group instanceof JSONObject ? ((JSONObject) group).opt("id") : group;
            for (Object userGroup : userGroups) {
                if (id != null && String.valueOf(id).equals(String.valueOf(userGroup))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records a call on the solutions (or their topics) in the user audit: its entity, operation
     * and id.
     */
    public void createUserAuditLogs(com.calvodex.sdpod.v3api.APIRequest apiRequest, String operationName) {
        try {
            JSONObject userAuditObject = new JSONObject();
            userAuditObject.put("module", "Solutions");
            userAuditObject.put("mode", "api");
            // The given operation name wins. Otherwise, the request's operation is turned into
            // lowercase text.
            userAuditObject.put("action", operationName != null ? operationName : String.valueOf(apiRequest.operation).toLowerCase());
            userAuditObject.put("sub_module", apiRequest.entity.getName());
            userAuditObject.put("module_id", apiRequest.entityId);
            com.calvodex.servicedesk.v3api.utils.UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not record the solutions' audit", e);
        }
    }

    /**
     * The article type's line of a generated solution's prompt ("general", "how_to", ...).
     */
    public String getTypeContext(String type) {
        // Every underscore becomes a space: "how_to" gives "Write the article as a how to
        // article."
        return "Write the article as a " + type.replace('_', ' ') + " article.";
    }

    /**
     * Keeps of each topic of the tree (and of its sub_topics) only what names it: its id and name.
     */
    public void removeUnwantedTopicFields(org.json.JSONArray topics) {
        // Trims each topic object in place. The keys are copied into a new list first, because
        // removing keys while iterating over the object's own key set would break that iteration.
        // sub_topics is kept and trimmed recursively to any depth. For example,
        // {"id":1,"name":"Net","description":"d","sub_topics":[...]} becomes
        // {"id":1,"name":"Net","sub_topics":[...]}.
        for (int i = 0; i < topics.length(); i++) {
            JSONObject topic = topics.getJSONObject(i);
            for (String key : new java.util.ArrayList<>(topic.keySet())) {
                if (!"id".equals(key) && !"name".equals(key) && !"sub_topics".equals(key)) {
                    topic.remove(key);
                }
            }
            if (topic.optJSONArray("sub_topics") != null) {
                removeUnwantedTopicFields(topic.getJSONArray("sub_topics"));
            }
        }
    }
}

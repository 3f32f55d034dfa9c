package com.calvodex.servicedesk.change.auth;

import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.CMApproval;
import com.calvodex.servicedesk.change.CMClose;
import com.calvodex.servicedesk.change.CMPlanningReview;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton facade for all the APIs related to Change Management
 */
public class AccessTheChange {

    /**
     * These static fields are filled by the private constructor on the first getInstance call and
     * stay null until then. Static methods such as isGivenChangePreApproved depend on that call
     * having happened.
     */
    private static AccessTheChange ac = null;
    private static ChangeManagementUtil cmUtil = null;
    private static CMSubmission cmSubmn = null;
    private static ChangeAdminUtil cmAdmin = null;
    private static ChangeTemplateUtil cmTpltUtil = null;
    private static CMApproval cmAppvl = null;
    private static CMPlanningReview cmPlngRvw = null;
    private static CMClose cmCls = null;
    private static Logger logger = Logger.getLogger(AccessTheChange.class.getName());
    public static DataAccessUtil dataAccess = null;
    public static ServiceDeskUtil serviceDeskUtil = null;
    public static HdServiceDeskUtil hdUtil = null;
    public static HdCMDBUtil hdCmdbUtil = null;
    public static CMDBUtil cmdbUtil = null;
    private static ProblemAndChangeUtil pcUtil = null;

    private AccessTheChange() throws Exception {
        dataAccess = DataAccessUtil.getInstance();
        serviceDeskUtil = ServiceDeskUtil.getInstance();
        hdUtil = HdServiceDeskUtil.getInstance();
        hdCmdbUtil = HdCMDBUtil.getInstance();
        cmdbUtil = CMDBUtil.getInstance();
        cmUtil = ChangeManagementUtil.getInstance();
        cmSubmn = CMSubmission.getInstance();
        cmAppvl = CMApproval.getInstance();
        cmPlngRvw = CMPlanningReview.getInstance();
        cmAdmin = ChangeAdminUtil.getInstance();
        cmTpltUtil = ChangeTemplateUtil.getInstance();
        cmCls = CMClose.getInstance();
        pcUtil = ProblemAndChangeUtil.getInstance();
    }

    /**
     * Gets an instance of AccessTheChange if it's not available
     *
     * @return AccessTheChange
     */
    public static AccessTheChange getInstance() throws Exception {
        logger.entering("ChangeManagementUtil", "getInstance()");
        // The first call builds the instance and, through the constructor, fills every static
        // helper field.
        if (ac == null) {
            ac = new AccessTheChange();
        }
        logger.exiting("ChangeManagementUtil", "getInstance()");
        return ac;
    }

    /**
     * Gets change details for changeID param it returns ChangeDetails and
     * Attachment details that will be present in the DataObject
     *
     * @param changeId String changeId
     * @return DataObject changeDObj
     * @throws Exception
     */
    public DataObject getChangeDO(String changeId) throws Exception {
        return cmSubmn.getChangeDO(changeId);
    }

    /**
     * Gets change details for changeID param it returns ChangeDetails and
     * Attachment details that will be present in the DataObject
     *
     * @param changeId Long changeId
     * @return DataObject changeDObj
     * @throws Exception
     */
    public DataObject getChangeDO(Long changeId) throws Exception {
        return cmSubmn.getChangeDO(changeId);
    }

    /**
     * Gets DataObject containing ChangeDetails containing General tab row,
     * CMCOCR, Technician, Attachment, CS, Whose, Renewal, NonLoginKeys ,
     * ChangeRequesterDetails, ChangeScheduleDetails,
     * StatusCommentNotificationTable, ChangeApprovalAssociation.
     *
     * @param changeId Long changeId
     * @return DataObject
     * @throws Exception
     */
    public DataObject getChangeDetailsTable(Long changeId) throws Exception {
        return cmSubmn.getChangeDetailsTable(changeId);
    }

    /**
     * Gets DataObject containing ChangeDetails containing without
     * Attachment,StatusCommentNotificationTable,ChangeRatingHistory,
     * ChangeApprovalAssociation,ASDTable , AssetToChange
     *
     * @param changeId Long changeId
     * @return DataObject
     * @throws Exception
     */
    public DataObject fetchChangeDetailsTable(Long changeId) throws Exception {
        return cmSubmn.fetchChangeDetailsTable(changeId);
    }

    /**
     * Updates the Change details and its involving other tables If the changeID
     * exists it is Editing/Updating otherwise adding. changeId can be null also
     *
     * @param changeId String changeId
     * @param bfKeyVals HashMap attributes like Subject, Description, etc
     * @param realPath String real path for attachment
     * @return DataObject containing the newly added/modified detail
     * @throws Exception
     */
    public DataObject updateBasicChangeDetails(String changeId, HashMap bfKeyVals, String realPath) throws Exception {
        // An existing change needs Submission edit permission, and a submitted status passes the
        // status check, as in the four-argument overload (which also needs TEMPLATEID).
        if (changeId != null && !changeId.equals("")) {
            Long userId = HdServiceDeskUtil.getInstance().getUserId();
            if (!isUserHasSpecificPermission(null, changeId, cmAdmin.getStageId("Submission").toString(), userId.toString(), "edit")) {
                logger.log(Level.SEVERE, "ECODE-002:EditChange:User does not have sufficient permission");
                throw new Exception("ECODE-002:EditChange:User does not have sufficient permission");
            }
            if (bfKeyVals.get("WFSTATUSID") != null) {
                statusCheck(cmUtil.getChangeDOWithSiteRule(changeId), bfKeyVals, "update");
            }
        }
        return cmSubmn.updateBasicChangeDetails(changeId, null, bfKeyVals, realPath);
    }

    /**
     * Updates the Change details and its involving other tables after checking
     * the user's edit permission in the submission stage
     *
     * @param changeId String changeId
     * @param dataObject DataObject for ChangeDetails
     * @param bfKeyVals HashMap attributes like Subject, Description, etc
     * @param realPath String real path for attachment
     * @return DataObject containing the newly added/modified detail
     * @throws Exception
     */
    public DataObject updateBasicChangeDetails(String changeId, DataObject dataObject, HashMap bfKeyVals, String realPath) throws Exception {

        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        logger.log(Level.FINE, "updateBasicChangeDetails:: changeId" + changeId + " userId " + userId);

        // Edit permission for the Submission stage is checked before the change is loaded. The
        // check uses the current user, not a caller-supplied ID.
        if (!isUserHasSpecificPermission(null, changeId, cmAdmin.getStageId("Submission").toString(), userId.toString(), "edit")) {
            logger.log(Level.SEVERE, "ECODE-002:EditChange:User does not have sufficient permission");
            throw new Exception("ECODE-002:EditChange:User does not have sufficient permission");
        }
        // The change is reloaded with the site rule applied. statusCheck and hasStatusChanged
        // compare the request against this stored row.
        DataObject chgObject = cmUtil.getChangeDOWithSiteRule(changeId);

        statusCheck(chgObject, bfKeyVals, "update");
        boolean hasStatusChanged = hasStatusChanged(chgObject, bfKeyVals);
        Object comments = null;
        // TEMPLATEID must be present in bfKeyVals as a numeric string; Long.parseLong throws
        // otherwise.
        Boolean statusCommentsMandatory = isStatusCommentsMandatory(Long.parseLong((String) bfKeyVals.get("TEMPLATEID")));
        comments = bfKeyVals.get("STATUSCOMMENTS");
        // Status comments are enforced only when stage or status actually changes, so editing
        // other fields never trips the mandatory-comments rule.
        if (hasStatusChanged) {
            comments = checkStatusCommentsAndThrowExceptionIfNeeded(changeId, statusCommentsMandatory, comments);
        }
        return cmSubmn.updateBasicChangeDetails(changeId, chgObject, bfKeyVals, realPath);
    }

    /**
     * Blank means null or only whitespace. A blank comment with mandatory set raises
     * ServiceDeskException with error code 50001. Otherwise a blank comment becomes null and any
     * other text is returned unchanged. comments must be a String when non-null.
     */
    private String checkStatusCommentsAndThrowExceptionIfNeeded(String changeId, boolean statusCommentsMandatory, Object comments) throws ServiceDeskException {
        if (comments == null || ((String) comments).trim().equals("")) {
            if (statusCommentsMandatory) {
                ServiceDeskException sde = new ServiceDeskException("Status comments is mandatory but has not been entered. Change id : " + changeId + ":: Status comments mandatory : " + statusCommentsMandatory);
                sde.setErrorCode(50001);
                throw sde;
            }
            comments = null;
        }
        return (String) comments;
    }

    public DataObject addChange(HashMap bfKeyVals, String realPath) throws Exception {
        // Creating needs the CreateChanges role. No change exists yet, so there is no per-change
        // permission check.
        if (!serviceDeskUtil.isUserContainsRole("CreateChanges")) {
            logger.log(Level.SEVERE, "ECODE-001:Not authorized to create change");
            throw new Exception("ECODE-001:Not authorized to create change");
        }

        // A null change row is expected in "add" mode, where only the template-default rule
        // applies.
        statusCheck(null, bfKeyVals, "add");

        Object comments = null;
        String templateId = null;
        templateId = (String) bfKeyVals.get("TEMPLATEID");
        // TEMPLATEID must be present in bfKeyVals; new Long(null) throws NumberFormatException.
        Boolean statusCommentsMandatory = isStatusCommentsMandatory(new Long(templateId));
        comments = bfKeyVals.get("STATUSCOMMENTS");
        // A new change has no previous status, so mandatory comments are enforced unconditionally.
        comments = checkStatusCommentsAndThrowExceptionIfNeeded(null, statusCommentsMandatory, comments);
        return cmSubmn.addChange(bfKeyVals, realPath);
    }

    /**
     * Compares the stored Long IDs as text with the request's strings; a difference in either
     * stage or status counts. Example: stored stage 3 and status 12 against request "3" and "14"
     * gives true. Both stored IDs must be non-null.
     */
    private boolean hasStatusChanged(DataObject changeObj, HashMap bfKeyVals) throws DataAccessException {

        String wfstageId = (String) bfKeyVals.get("WFSTAGEID");
        String wfStatusId = (String) bfKeyVals.get("WFSTATUSID");
        Row changeRow = changeObj.getRow("ChangeDetails");
        Long wfstage = (Long) changeRow.get("WFSTAGEID");
        Long wfStatus = (Long) changeRow.get("WFSTATUSID");

        if (!wfStatus.toString().equals(wfStatusId) || !wfstage.toString().equals(wfstageId)) // status has changed
        {
            return true;
        }
        return false;
    }

    /**
     * Guards moves into a prominent status, meaning one of the approved or rejected status IDs
     * configured for the target stage. SDChangeManager users skip every check, and a null or empty
     * bfKeyVals skips them too. WFSTAGEID and WFSTATUSID must be numeric strings, and the target
     * stage must have an entry in the prominent-status map.
     */
    private void statusCheck(DataObject changeObj, HashMap bfKeyVals, String ope) throws Exception {
        Boolean isSDChgManager = ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
        if (isSDChgManager) {
            return;
        }

        Long userID = ServiceDeskUtil.getInstance().getUserId();
        ResourcesUtil resUtil = ResourcesUtil.getInstance();
        Locale locale = resUtil.getLocale(userID);
        ResourceBundle bnd = resUtil.getResourceBundle(locale);

        // Map of stage ID to that stage's prominent statuses, keyed by Long.
        HashMap promStsMap = CMQueryUtil.getInstance().getApprovedRejectedId();
        if (bfKeyVals != null && !bfKeyVals.isEmpty()) {
            String wfstageId = (String) bfKeyVals.get("WFSTAGEID");
            HashMap stMap = (HashMap) promStsMap.get(Long.valueOf(wfstageId));
            String wfStatusId = (String) bfKeyVals.get("WFSTATUSID");

            String statusName = cmAdmin.getStatusDisplayName(Long.valueOf(wfStatusId), true);
            String stageName = cmAdmin.getStageDisplayName(Long.valueOf(wfstageId), true);

            if (ope.equals("update")) {
                Row changeRow = changeObj.getRow("ChangeDetails");
                Object changeID = changeRow.get("CHANGEID");
                Object wfstage = changeRow.get("WFSTAGEID");
                Object wfStatus = changeRow.get("WFSTATUSID");
                String stageId = String.valueOf(wfstage);
                String statusId = String.valueOf(wfStatus);

                // On update the check runs only when stage or status differs from the stored row.
                // Re-saving a change already in a prominent status therefore needs no approve
                // permission.
                if (!wfstageId.equals(stageId) || !wfStatusId.equals(statusId)) {
                    // containsValue uses equals, so the map values must be Long to match
                    // Long.valueOf(wfStatusId).
                    if (stMap.containsValue(Long.valueOf(wfStatusId))) {//status has changed to a prominent status
                        // Approve permission is read for the target stage, not the change's
                        // current stage.
                        HashMap perm = getUIPermissionsWithoutStage(null, null, String.valueOf(changeID), Long.valueOf(wfstageId), userID);
                        Hashtable actionPerm = (Hashtable) perm.get("MAIN");
                        Boolean isApprovePerm = (Boolean) actionPerm.get("approve");
                        if (!isApprovePerm) {
                            // ECODE-010 prefixes a message localized for the user, built with the
                            // target stage and status display names.
                            throw new Exception("ECODE-010" + resUtil.getString(bnd, "sdp.change.updateerror.post", new Object[]{stageName, statusName}));
                        }
                    }
                }

            } else if (ope.equals("add")) {
                // On add, the template's own WFSTATUSID value is the only prominent status a
                // non-manager may start with; any other prominent status raises ECODE-009. When a
                // prominent status is requested, the template's fields must include WFSTATUSID,
                // because statusIDTpl is then converted with toString.
                Object tempID = bfKeyVals.get("TEMPLATEID");
                Object statusIDTpl = null;
                ArrayList tpltFields = cmTpltUtil.getTemplateFieldDetails(tempID, null, userID, null);
                Iterator<FieldDetail> iter = tpltFields.iterator();
                while (iter.hasNext()) {
                    FieldDetail fd = iter.next();
                    String dispName = fd.getName();
                    if (dispName.equalsIgnoreCase("WFSTATUSID")) {
                        statusIDTpl = fd.getValue();
                        break;
                    }
                }
                if (!isSDChgManager) {
                    if (stMap.containsValue(Long.valueOf(wfStatusId))) {
                        if (!statusIDTpl.toString().equals(wfStatusId)) {
                            throw new Exception("ECODE-009" + resUtil.getString(bnd, "sdp.change.adderror.post", new Object[]{stageName, statusName}));
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes Changes specified by paramter changeIds
     *
     * @param changeIds String[] changeIds
     * @throws Exception
     */
    public void deleteChanges(String[] changeIds) throws Exception {
        cmUtil.deleteChanges(changeIds);
    }

    /**
     * Deletes Change specified by changeID
     *
     * @param changeId Long changeId
     * @return boolean status of deletion
     * @throws Exception
     */
    public boolean deleteChange(Long changeId) throws Exception {
        return cmUtil.deleteChange(changeId);
    }

    /**
     * Gets changeHistory for the given changeId & its details in an ArrayList
     *
     * @param changeId String changeId
     * @param userID Long userID
     * @return ArrayList of changeHistory for the changeId
     * @throws Exception
     */
    public ArrayList getChangeHistory(String changeId, Long userID) throws Exception {
        return cmUtil.getChangeHistory(changeId, userID);
    }

    /**
     * Gets Resolution Details of given changeId
     *
     * @param changeId Long changeId
     * @return DataObject containing resolution details
     * @throws Exception
     */
    public DataObject getResolutionDetails(Long changeId) throws Exception {
        return cmUtil.getResolutionDetails(changeId);
    }

    /**
     * associate the given problems to the change
     *
     * @param changeId String changeId
     * @param problems String[] problems seperated by comma
     * @param userId Object user id to associate problem
     * @throws Exception
     *
     */
    public void associateProblemsToChange(String changeId, String[] problems, Object userId) throws Exception {
        cmPlngRvw.associateProblemsToChange(changeId, problems, userId);
    }

    /**
     * Disassociates Probelems from the chnage
     *
     * @param changeId String changeId
     * @param problems String[] problems seperated by comma
     * @throws Exception
     */
    public void dissociateProblemsFromChange(String changeId, String[] problems, Object userId) throws Exception {
        cmPlngRvw.dissociateProblemsFromChange(changeId, problems, userId);
    }

    /**
     * Gets fields for a new change
     *
     * @param tpltId Long ChangeTemplateID
     * @param id Long detail id
     * @param module String module
     * @param userId Long userID
     * @return ArrayList of FieldDetails for a new Change
     * @throws Exception
     */
    public ArrayList getFieldsForNewChangeFromModule(Long tpltId, Long id, String module, Long userId) throws Exception {
        return cmSubmn.getFieldsForNewChangeFromModule(tpltId,  id,  module,  userId);
    }

    /**
     * Gets the CABvStatus values for the given Change
     *
     * @param changeId Long changeId
     * @return ArrayList of CABvStatus values for the given Change
     * @throws Exception
     */
    public ArrayList getChangeCAB(Long changeId) throws Exception {
        return cmAppvl.getChangeCAB(changeId);
    }

    /**
     * Updates ChangeApprovalAssociation for the given Change with given
     * CABvsStatus and newCABvsStatus
     *
     * @param changeId Long changeId
     * @param newCABvsStatus ArrayList newCABvsStatus
     * @param users String[] users
     * @param loginUserID Long loginuserID
     * @return ArrayList of modified CAB usernames
     * @throws Exception
     */
    public ArrayList updateChangeCAB(Long changeId, ArrayList newCABvsStatus, String[] users, Long loginUserID) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        logger.log(Level.FINE, "updateChangeCAB() changeId:" + changeId + " userid:" + userId);
        // The check uses the current user's ID; loginUserID is only passed through to CMApproval.
        if (!isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Approval").toString(), userId.toString(), "edit")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change approval info");
            throw new Exception("User does not have sufficient permission to add/edit change approval info");
        }
        return cmAppvl.updateChangeCAB(changeId, newCABvsStatus, users, loginUserID);
    }

    /**
     * Gets the count of problems associated with this change
     * <br>
     * If problem module is not present then return -1
     *
     * @param changeId Long changeId
     * @return Integer count of problems associated with this change
     * @throws Exception
     */
    public Integer getProblemsCount(Long changeId) throws Exception {
        // -1 marks a disabled problem module, distinct from a real count of zero.
        if (serviceDeskUtil.isModuleEnabled("ProblemModule")) {
            return cmPlngRvw.getProblemsCount(changeId);
        } else {
            return -1;
        }
    }

    /**
     * associate the given incidents to the change
     *
     * @param changeId String changeId
     * @param incidents String[]
     * @param userId Object user id to associate incidents
     * @throws Exception
     */
    public void associateIncidentsToChange(String changeId, String[] incidents, Object userId) throws Exception {
        associateIncidentsToChange(changeId, incidents, userId, null);
    }

    /**
     * associate the given incidents to the change
     *
     * @param changeId String changeId
     * @param incidents String[]
     * @param userId Object user id to associate incidents
     * @param module String module
     * @throws Exception
     */
    public void associateIncidentsToChange(String changeId, String[] incidents, Object userId, String module) throws Exception {
        cmPlngRvw.associateIncidentsToChange(changeId, incidents, userId, module);
    }

    /**
     * Disassociates incidents from the chnage
     *
     * @param changeId String changeId
     * @param incidents String[] incidents seperated by comma
     * @throws Exception
     */
    public void dissociateIncidentsFromChange(String changeId, String[] incidents, Object userId) throws Exception {
        dissociateIncidentsFromChange(changeId, incidents, userId, null);
    }

    /**
     * Disassociates incidents from the change
     *
     * @param changeId String changeId
     * @param incidents String[] incidents seperated by comma
     * @param userId Object
     * @param module String module
     * @throws Exception
     */
    public void dissociateIncidentsFromChange(String changeId, String[] incidents, Object userId, String module) throws Exception {
        cmPlngRvw.dissociateIncidentsFromChange(changeId, incidents, userId, module);
    }

    /**
     * Gets the count of open changes for the given Change manager(cm) or
     * Technician(tech)
     *
     * @param userId Long cmId/techId
     * @return Long count of open changes for cm/tech
     * @throws Exception
     */
    public Long getMyOpenChangesCount(Long userId) throws Exception {
        return cmUtil.getMyOpenChangesCount(userId);
    }

    /**
     * Gets FieldDetails for the given templateID
     *
     * @param changeTemplate Object templateID
     * @param userId Long userID
     * @return ArrayList of FieldDetails for given templateID
     */
    public ArrayList getFieldsForNewChange(Object changeTemplate, Long userId) {
        return cmSubmn.getFieldsForNewChange(changeTemplate, userId);
    }

    /**
     * Gets all Fields values for the given templateId and stageId where fields
     * contain details such as workflow, status, technician, CM, requester, etc.
     *
     * @param templateVal String templateId
     * @return HashMap containing field values for given templateId
     */
    public HashMap getCommonFieldsForNewChange(String templateVal) {
        return cmSubmn.getCommonFieldsForNewChange(templateVal, null);
    }

    /**
     * Gets all values for the fields of the given templateId for selected
     * stageId
     *
     * @param templateVal String templateId
     * @param wfVal String stageId
     * @return HashMap containing field values for given templateId
     */
    public HashMap getCommonFieldsForNewChange(String templateVal, String wfVal) {
        return cmSubmn.getCommonFieldsForNewChange(templateVal, wfVal);
    }

    /**
     * Gets common fields values for new changes from other module.
     *
     * @param templateVal String containing vals of field
     * @return HashMap containing field with its values
     */
    public HashMap getCommonFieldsForNewChangeFromModule(String templateVal) {
        return cmSubmn.getCommonFieldsForNewChangeFromModule(templateVal);
    }

    /**
     * Gets basicChangeDetails of a given changeId
     *
     * @param changeId String changeId
     * @param userId Long userId
     * @return HashMap containing basicChangeDetails of given changeId
     * @throws Exception
     */
    public HashMap getBasicChangeDetails(String changeId, Long userId) throws Exception {
        return cmSubmn.getBasicChangeDetails(changeId, userId);
    }

    /**
     * Gets RoleVsId for the given changeId in HashMap
     *
     * @param changeId Long change id
     * @return HashMap containing roleVsId for change of given changeId
     * @throws Exception
     */
    public HashMap<Long, ArrayList> getChangeRoles(Long changeId) throws Exception {
        return cmSubmn.getChangeRoles(changeId);
    }

    /**
     * Gets ChangeManager, CABvsstatus values for the given change
     *
     * @param changeId Long changeId
     * @return ArrayList containing change details of given changeId
     * @throws Exception
     */
    public ArrayList<ArrayList> getCmCoCrValues(Long changeId) throws Exception {
        return cmSubmn.getCmCoCrValues(changeId);
    }

    /**
     * Gets ChangeManager, CABvsstatus values for the given change in a HashMap
     *
     * @param changeId Long changeId
     * @return HashMap containing changeDetails of given changeId
     * @throws Exception
     */
    public HashMap<Long, ArrayList> getCmCoCrValuesInHM(Long changeId) throws Exception {
        return cmSubmn.getCmCoCrValuesInHM(changeId);
    }

    /**
     * return true if the user is login user and in change updation role or
     * change manager or technician
     *
     * @param userId Long userId
     * @param changeId Long changeId to be edited or viewed
     * @param dObj DataObject of the change; loaded when null
     * @return boolean status for userAuthorization
     * @throws Exception
     */
    public boolean toAllowGlobalEdit(Long userId, Long changeId, DataObject dObj) throws Exception {
        // Fetched with getChangeDetailsFromThreadLocal when the caller passes no DataObject.
        if (dObj == null) {
            dObj = cmUtil.getChangeDetailsFromThreadLocal(changeId);
        }
        Row data = dObj.getRow("ChangeDetails");
        Long cmId = (Long) data.get("CHANGEMANAGERID");
        Long techId = (Long) data.get("TECHNICIANID");
        logger.log(Level.FINE, "toAllowGlobalEdit() userId:" + userId + " cmId:" + cmId + " techId:" + techId);
        // A change with neither a manager nor a technician can be edited by any SDChangeManager,
        // with no stage permission check.
        if (cmId == null && techId == null && serviceDeskUtil.isUserContainsRole("SDChangeManager", userId)) {
            return true;
        }
        // Otherwise the user must be this change's manager or technician and also hold edit
        // permission in the Submission stage. The same DataObject is reused for the site check.
        if ((userId != null) && (userId.equals(cmId) || userId.equals(techId))) {
            if (isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Submission").toString(), userId.toString(), "edit", dObj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves changeRoles for the given change Id
     *
     * @param roleidVsUsers HashMap
     * @param changeId Long change id
     * @param userId Long user id
     * @throws Exception
     */
    public void saveChangeRoles(HashMap roleidVsUsers, Long changeId, Long userId) throws Exception {
        if (!isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Submission").toString(), userId.toString(), "edit")) {
            logger.log(Level.SEVERE, "ECODE-003:EditChangeRoles:User does not have sufficient permission");
            throw new Exception("ECODE-003:EditChangeRoles:User does not have sufficient permission");
        }

        cmSubmn.saveChangeRoles(roleidVsUsers, changeId, userId);
    }

    /**
     * Saves change details for manager, CAB and CR
     *
     * @param cmCoCrVals Long[] cmcocr values
     * @param changeId Long change id
     * @param oldCmCoCrVals Long[] old cmcocr values
     * @throws Exception
     */
    public void saveCmCoCrValues(Long[] cmCoCrVals, Long changeId, Long[] oldCmCoCrVals) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        // The current user is both checked and passed on as the modifier. ECODE-003 is shared with
        // saveChangeRoles.
        if (!isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Submission").toString(), userId.toString(), "edit")) {
            logger.log(Level.SEVERE, "ECODE-003:EditChangeRoles:User does not have sufficient permission");
            throw new Exception("ECODE-003:EditChangeRoles:User does not have sufficient permission");
        }

        cmSubmn.saveCmCoCrValues(cmCoCrVals, changeId, oldCmCoCrVals, userId);
    }

    /**
     * Insert/Updates Change Roles Details for change along with audit entry
     *
     * @param cmCoCrVals Long[cm,CAB,CR ids]
     * @param oldCmCoCrVals Long [old cm,CAB,CR ids]
     * @param cabUsersList list of CAB users
     * @param roleidVsUsers HashMap having roleId vs users
     * @param changeId Long changeId
     * @param userId Long current userId who updates
     * @throws Exception
     */
    public void updateChangeRoles(Long[] cmCoCrVals, Long[] oldCmCoCrVals, ArrayList<String> cabUsersList, HashMap roleidVsUsers, Long changeId, Long userId) throws Exception {
        // A user whose name is "System", in any case, passes even without Submission edit
        // permission.
        if (!isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Submission").toString(), userId.toString(), "edit") && !ServiceDeskUtil.getInstance().getUserName(userId).equalsIgnoreCase("System")) {
            logger.log(Level.SEVERE, "User doesn't have previlage to update the Change Roles");
            throw new ServiceDeskException("sdp.api.change.get.nopermission");
        }
        // Order: manager, CAB and CR values first, then role users, then CAB approvals from the
        // user list with newCABvsStatus null. cabUsersList must not be null.
        cmSubmn.saveCmCoCrValues(cmCoCrVals, changeId, oldCmCoCrVals, userId);
        cmSubmn.saveChangeRoles(roleidVsUsers, changeId, userId);
        String[] cabUsers = cabUsersList.toArray(new String[cabUsersList.size()]);
        cmAppvl.updateChangeCAB(changeId, null, cabUsers, userId);
    }

    /**
     * delete rows form NonLOginKeys tables corresponds to given columnName
     *
     * @param changeId Long change Id
     * @param delList ArrayList delList
     * @throws Exception
     */
    public void deleteNonLoginKeys(Long changeId, ArrayList delList) throws Exception {
        cmUtil.deleteNonLoginKeys(changeId, delList);
    }

    /**
     * Notifies the given roles with appopriate notification Id by modifying the
     * file name and its content
     *
     * @param roles HashMap roleVsVal map
     * @param changeId Long changeId
     */
    public void notifyRoles(HashMap<Long, ArrayList> roles, Long changeId) {
        cmUtil.notifyRoles(roles, changeId);
    }

    /**
     * Notify ChangeManager action onCABAction or CABAction on Change
     *
     * @param changeId Long changed id
     * @param apprDO DataObject apprDO
     */
    public void notifyCABAction(Long changeId, DataObject apprDO) {
        cmUtil.notifyCABAction(changeId, apprDO);
    }

    /**
     * Replaces roles specific variables in the emailtemplate/subject with
     * respective values
     *
     * @param text String
     * @param changeId Long changeId
     * @return string text replaces variables
     * @throws Exception
     */
    public String replaceRolesVariables(String text, Long changeId) throws Exception {
        return cmUtil.replaceRolesVariables(text, changeId);
    }

    /**
     * Replaces variables for status comments with given status comments
     *
     * @param retText String ret value
     * @param comments String comments
     * @return string text after status comments replaced
     * @throws Exception
     */
    public String replaceStatusComments(String retText, String comments) throws Exception {
        return cmUtil.replaceStatusComments(retText, comments);
    }

    /**
     * Replaces all variables specific for change i.e $subject,$type,$category,
     * etc.. with corresponding values from realDO or chgDO
     *
     * @param text String
     * @param chgDO DataObject
     * @param colNames ArrayList containing name of text
     * @param comments String comments
     * @return string text replaced with variable
     * @throws Exception
     */
    public String getReplacedString(String text, DataObject chgDO, ArrayList colNames, String comments) throws Exception {
        return cmUtil.getReplacedString(text, chgDO, colNames, comments);
    }

    /**
     * Gets Change Attachments for the given changeId
     *
     * @param chgDO DataObject
     * @return ArrayList of attachments for a change
     * @throws Exception
     */
    public ArrayList getAttachments(DataObject chgDO) throws Exception {
        return cmUtil.getAttachments(chgDO);
    }

    /**
     * Gets fieldDetails for a given changeId with its values
     *
     * @param changeId String changeId
     * @param templateIdStr String changeTemplate id
     * @param chgDO DataObject change Object
     * @param overwrite String overwrite value
     * @param getMeAsSuch boolean
     * @param userId Long
     * @return ArrayList of FieldDetails for a given changeId
     */
    public ArrayList getFieldsForGivenChange(String changeId, String templateIdStr, DataObject chgDO, String overwrite, boolean getMeAsSuch, Long userId) {
        return cmSubmn.getFieldsForGivenChange(changeId, templateIdStr, chgDO, overwrite, getMeAsSuch, userId);
    }

    /**
     * Gets all values for the allowed fields of the given changeId for the
     * corresponding templateId and stageId
     *
     * @param changeId String changeId
     * @param templateVal String templateId
     * @param wfVal String stageId OR statusID
     * @param chgDO DataObject change Object
     * @param overwrite String overwrite value if uses
     * @param getMeAsSuch boolean if true only uses the template fields as such
     * for others it will give corresponding value
     * @return HashMap containing fields and its values for a given change
     */
    public HashMap getCommonFieldsForGivenChange(String changeId, String templateVal, String wfVal, DataObject chgDO, String overwrite, boolean getMeAsSuch) {
        return cmSubmn.getCommonFieldsForGivenChange(changeId, templateVal, wfVal, chgDO, overwrite, getMeAsSuch);
    }

    /**
     * Gets whether the template field is to be disabled for the given
     * DataObject
     *
     * @param daObj dataObject
     * @return boolean disable status of a field
     * @throws Exception
     */
    public boolean disableTemplateField(DataObject daObj) throws Exception {
        return cmSubmn.disableTemplateField(daObj);
    }

    /**
     * Replace static Link to given chageId case in the subject/description with
     * original link
     *
     * @param subject String
     * @param content String
     * @param userid Long userid
     * @param changeId Long module id
     * @return Hashtable containing replaced subject and content
     * @throws Exception
     */
    public Hashtable replaceLink(String subject, String content, Long userid, Long changeId) throws Exception {
        return cmUtil.replaceLink(subject, content, userid, changeId);
    }

    /**
     * Gets whether the given userName in change is login user or not
     *
     * @param userid String userId
     * @return boolean isloginUser status
     * @throws Exception
     */
    public static Boolean isLoginUser(String userid) throws Exception {
        return ChangeManagementUtil.isLoginUser(userid);
    }

    /**
     * Gets changeDetails similar to
     * getSubmissionDetails/getJustificationDetails in HTML map format
     *
     * @param changeId String changeId
     * @param userId Long userId
     * @return HashMap`changeDetails for the given change
     * @throws Exception
     */
    public HashMap<String, HashMap> getChangeDetails(String changeId, Long userId) throws Exception {
        return cmSubmn.getChangeDetails(changeId, userId);
    }

    /**
     * Gets submission details of Change
     * @param changeId String changeId
     * @param userId Long
     * @return HashMap containing change details
     * @throws Exception
     */
    private HashMap getSubmissionDetails(String changeId, Long userId) throws Exception {
        return getBasicChangeDetails(changeId, userId);
    }

    /**
     * Adds ChangeAnalysis fields Add/Update review(Objective/Scope/Benefits) or
     * analysis(background implementationPlan rollBack ChangeRisk CabRecom,etc)
     *
     * @param changeId Long changeid
     * @param type String type
     * @param desc String object from type
     * @param images String[] images names
     * @param mode String mode
     * @param path String path
     * @param reviewDate Long date
     * @return DataObject which contain attachments
     * @throws Exception
     */
    public DataObject addChangeAnalysisValue(Long changeId, String type, String desc, String[] images, String mode, String path, Long reviewDate) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        // A type of "REVIEW", in any case, is checked against the Review stage. Every other type
        // is checked against the Planning stage.
        if (type.equalsIgnoreCase("REVIEW")) {
            if (!isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Review").toString(), userId.toString(), "edit")) {
                logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change review info");
                throw new Exception("User does not have sufficient permission to add/edit change review info");
            }
        } else if (!isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Planning").toString(), userId.toString(), "edit")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        return cmPlngRvw.addChangeAnalysisValue(changeId, type, desc, images, mode, path, reviewDate, userId);
    }

    /**
     * Gets changeAnalysis values for the given changeId
     *
     * @param changeid Long changeId
     * @param userID Long userId
     * @return HashMap containing changeAnalysis values for given changeId
     * @throws Exception
     */
    public HashMap getChangeAnalysisMap(Long changeid, Long userID) throws Exception {
        return cmPlngRvw.getChangeAnalysisMap(changeid, userID);
    }

    /**
     * Gets changeAnalysis attachment details of changeId
     *
     * @param module String module
     * @param changeid Long changeId
     * @param request HttpReqeuest
     * @return LinkedHashMap analysis_attachments details for given changeId
     * @throws Exception
     */
    public LinkedHashMap getChangeAnalysis_attachmentDetails(String module, Long changeid, HttpServletRequest request) throws Exception {
        return getChangeAnalysis_attachmentDetails(module, changeid, request, null);
    }

    /**
     * Gets changeAnalysis attachment details of changeId
     *
     * @param module String module
     * @param changeid Long changeId
     * @param request HttpReqeuest
     * @param userID Long userId
     * @return LinkedHashMap analysis_attachments details for given changeId
     * @throws Exception
     */
    public LinkedHashMap getChangeAnalysis_attachmentDetails(String module, Long changeid, HttpServletRequest request, Long userID) throws Exception {
        return cmPlngRvw.getChangeAnalysis_attachmentDetails(module, changeid, request, userID);
    }

    /**
     * Saves downtime details of the given change after checking the user's
     * edit permission in the planning stage
     *
     * @param map LinkedHashMap containing downtime details
     * @param changeId String changeID
     * @throws Exception
     */
    public JSONObject saveDownTime(LinkedHashMap map, String changeId) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        // Downtime writes need edit permission in the Planning stage for the current user. The
        // downtime reads go straight to CMPlanningReview.
        if (!isUserHasSpecificPermission(null, changeId, ChangeAdminUtil.getInstance().getStageId("Planning").toString(), userId.toString(), "edit")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        return cmPlngRvw.saveDownTime(map, changeId);
    }

    /**
     * Gets downtime details of a given changeId in LinkedHashMap
     *
     * @param changeId Long changeId
     * @param userID Long userId
     * @return LinkedHashMap containing the downtime for given changeId
     * @throws Exception
     *
     */
    public LinkedHashMap getDownTimeDetails(Long changeId, Long userID) throws Exception {
        return cmPlngRvw.getDownTimeDetails(changeId, userID);
    }

    /**
     * Deletes the single downtime details with dtid of given changeId
     *
     * @param changeid String change id
     * @param dtid String downtime details to be deleted
     * @throws Exception
     */
    public void deleteDownTime(String changeid, String dtid) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        if (!isUserHasSpecificPermission(null, changeid, ChangeAdminUtil.getInstance().getStageId("Planning").toString(), userId.toString(), "edit")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        cmPlngRvw.deleteDownTime(changeid, dtid);
    }

    /**
     * Gets single downtime details based on change id and downtime id
     *
     * @param changeid String changeId
     * @param dtid String downtime id
     * @return Hashtable containing downtime info based on the passed input
     * @throws Exception
     */
    public Hashtable getSingleDownTimeInfo(String changeid, String dtid) throws Exception {
        return cmPlngRvw.getSingleDownTimeInfo(changeid, dtid);
    }

    /**
     * Updates downtime info for the selected downtime change id
     *
     * @param changeid String changeid
     * @param dtid downtime changeId
     * @param desc description of change
     * @param start start time of change
     * @param end end time of change
     * @throws Exception
     */
    public void updateSingleDownTimeInfo(String changeid, String dtid, String desc, String start, String end) throws Exception {
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        if (!isUserHasSpecificPermission(null, changeid, ChangeAdminUtil.getInstance().getStageId("Planning").toString(), userID.toString(), "edit")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        cmPlngRvw.updateSingleDownTimeInfo(changeid, dtid, desc, start, end);
    }

    /**
     * Deletes the given attachName in plannung table attachment and in
     * attachment table
     *
     * @param attid String attachmentId
     * @param changeId String changeId
     * @param subModule String submodule
     * @param attName String attachmentName
     * @throws Exception
     */
    public void deleteAnalysisAttachment(String attid, String changeId, String subModule, String attName) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        if (!isUserHasSpecificPermission(null, changeId, cmAdmin.getStageId("Planning").toString(), userId.toString(), "edit")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        // attid and changeId must be numeric strings. The attachment is removed under module
        // "Change", with history recorded for the current user.
        AttachmentUtil.getInstance().deleteAttachmentWithHistory(Long.valueOf(attid), attName, Long.valueOf(changeId), "Change", subModule, userId);
    }

    /**
     * Gets approved state id for the given submoduleId
     *
     * @param submoduleId Long submoduleid
     * @return Long state id
     * @throws Exception
     */
    public Long getApprovedStatusId(Long submoduleId) throws Exception {
        return cmAdmin.getApprovedStatusId(submoduleId);

    }

    /**
     * Gets Rejected state id for the given submoduleId
     *
     * @param submoduleId Long submoduleid
     * @return Long satatus id
     * @throws Exception
     */
    public Long getRejectedStatusId(Long submoduleId) throws Exception {
        return cmAdmin.getRejectedStatusId(submoduleId);
    }

    /**
     * Returns a HashMap with the following keys corresponding to the details a
     * submission or justification change pages. Gives change details with values
     * stages like General detail & sceduledetails inside changedetails give
     * mandatory fields values WFID WFSTAGEID WFSTATUSID WFSTATUSCOMMENTS
     * Description InitialChange Subject CHANGETEMPLATEID
     *
     * @param changeId String changeId
     * @return HashMap containing changedetails for the given action set
     * @throws Exception
     */
    public HashMap getChangeDetailsForActionSet(String changeId) throws Exception {
        return cmUtil.getChangeDetailsForActionSet(changeId);
    }

    /**
     * Deletes approver info for a change along with its notes corresponding to
     * approver Id
     *
     * @param changeId Long change id
     * @param apprvrID Long approver id
     * @param userId Long user id who is deleting
     * @return boolean status of deletion
     * @throws Exception
     */
    public boolean deleteApproverInfo(Long changeId, Long apprvrID, Long userId) throws Exception {
        // The userId argument is used both for the check and as the deleting user.
        if (!isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Approval").toString(), userId.toString(), "edit")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change approval info");
            throw new Exception("User does not have sufficient permission to add/edit change approval info");
        }
        return cmAppvl.deleteApproverInfo(changeId, apprvrID, userId);
    }

    /**
     * Saves the closure details of the change after checking the user's edit
     * or approve permission in the close stage
     *
     * @param changeId Long change id
     * @param closeId Long close id
     * @param comments String comments on closing change
     * @param userID Long user ID who is closing the change
     * @param authKey String auth key
     * @param images String[] attachment images
     * @param mode String mode
     * @param path String path
     * @throws Exception
     */
    public DataObject saveChangeClosureDtls(Long changeId, Long closeId, String comments, Long userID, String authKey, String[] images, String mode, String path) throws Exception {
        String closeStgId = cmAdmin.getStageId("Close").toString();
        // Either edit or approve in the Close stage suffices. authKey is passed through, so
        // key-based non-login access is evaluated here too.
        boolean editPerm = isUserHasSpecificPermission(authKey, changeId.toString(), closeStgId, userID.toString(), "edit");
        boolean appPerm = isUserHasSpecificPermission(authKey, changeId.toString(), closeStgId, userID.toString(), "approve");
        if (!editPerm && !appPerm) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change-close info");
            throw new Exception("User does not have sufficient permission to add/edit change-close info");
        }
        return cmCls.saveChangeClosureDtls(changeId, closeId, comments, userID, authKey, images, mode, path);
    }
    /**
     * Gets the ChangeClosureDetails for the given changeId in HashMap
     *
     * @param changeid Long changeId
     * @param userID Long userID
     * @return HashMap containing the ChangeClosureSummary info for given change
     * @throws Exception
     */
    public HashMap getChangeClosureDtls(Long changeid, Long userID) throws Exception {
        return cmCls.getChangeClosureDtls(changeid, userID);
    }
    
    /**
     * Gets the attachment class for change
     *
     * @return HashMap containing the attachment class for change
     * @throws Exception
     */
    public HashMap getAttClasses() throws Exception {
        return cmUtil.getAttClasses();
    }

    //ADMIN
    /**
     * Gets whether the id corresponds to deleted for the given stageid
     *
     * @param stageid Long stageId
     * @return ReadOnlyMap of status id vs deleted flag for given stageid
     * @throws Exception
     */
    public ReadOnlyMap<Long, Boolean> getDeletedStatusListForStage(Long stageid) throws Exception {
        return cmAdmin.getDeletedStatusListForStage(stageid);
    }

    /**
     * Updates change Stage/Status
     *
     * @param authKey String auth key
     * @param changeID String change id
     * @param stageID String stage id
     * @param userID String user id
     * @param operation String operation type
     * @param statusID String status id
     * @param wfID String workflow id
     * @param comments String comments associated with the status change
     * @return HashMap containing if the status is not prominent then
     * CHANGE_STATUS_UPDATED/CHANGE_STAGE_UPDATED and if prominent status is
     * updated then it will give PROMINENT_STATUS_UPDATED
     * <br>
     * "ONAPPROVAL" or ONREJECTION will be set for notification
     * @throws Exception
     */
    public HashMap updateChangeStatusDetails(String authKey, String changeID, String stageID, String userID, String operation, String statusID, String wfID, String comments) throws Exception {
        String currentStageId = stageID;
        String nextStageId = "";
        String currentStatusId = statusID;
        String nextStatusId = "";
        // userID falls back to the current user when null or empty.
        if (userID == null || userID.equals("")) {
            userID = HdServiceDeskUtil.getInstance().getUserId().toString();
        }
        // Permission is evaluated first but enforced only after the comment check. A caller
        // without permission who leaves mandatory comments blank therefore gets error 50001
        // instead of the permission error.
        Boolean isUserHasPermission = isUserHasSpecificPermission(authKey, changeID, stageID, userID, operation);

        // changeID must be a numeric string. The template for the comment rule comes from the
        // stored change, not from the request.
        DataObject dObj = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(new Long(changeID));
        Long templateId = (Long) dObj.getRow("ChangeDetails").get("TEMPLATEID");
        Boolean statusCommentsMandatory = isStatusCommentsMandatory(templateId);
        comments = checkStatusCommentsAndThrowExceptionIfNeeded(changeID, statusCommentsMandatory, comments);

        if (isUserHasPermission) {
            return cmUtil.updateChangeStatusDetails(authKey, changeID, stageID, userID, operation, statusID, wfID, comments);
        } else {
            logger.log(Level.SEVERE, "User does not have sufficient permission to update the status of the change" + changeID + " ::: Stage/Status attempt to udpate: Stage:" + stageID + " Status:" + statusID);
            throw new Exception("User does not have sufficient permission to update the status of the change" + changeID + " ::: Stage/Status attempt to udpate: Stage:" + stageID + " Status:" + statusID);
        }
    }

    /**
     * Treats comments as mandatory when the template field lookup throws. It does the same when
     * the "mandatory" entry is missing, because unboxing null inside the try throws.
     */
    public boolean isStatusCommentsMandatory(Long changeTemplateid) {
        try {
            HashMap fieldChars = ChangeTemplateUtil.getInstance().getChangeTemplateFieldChar(changeTemplateid, "statuscomments");
            return (Boolean) fieldChars.get("mandatory");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while fetching change template field details. isStatusCommentsMandatory() returns true by default.");
        }
        return true;
    }

    /**
     * Notifies and processes work flow based on the input which is
     * OnlyNotification or WorkFlowProcess
     *
     * @param chgID Long change id
     * @param sgID Long state id
     * @param stID Long status id
     * @param wfID Long workflow id
     * @param userID Long user id; replaced by the current user
     * @param stComments String status comments
     * @throws Exception
     */
    public void notifyAndProcessWorkflow(Long chgID, Long sgID, Long stID, Long wfID, Long userID, String stComments) throws Exception {
        // The passed userID is always replaced by the current user.
        userID = HdServiceDeskUtil.getInstance().getUserId();
        cmUtil.notifyAndProcessWorkflow(chgID, sgID, stID, wfID, userID, stComments);
    }

    /**
     * Updates Change details
     *
     * @param changeID String change id
     * @param userID Long user id
     * @param prevStageID String previous stage id
     * @param prevStatusID String previous status id
     * @param curStageID String current stage id
     * @param curStatusID String current status id
     * @throws Exception
     */
    public void updateChangeByWorkFlow(String changeID, Long userID, String prevStageID, String prevStatusID, String curStageID, String curStatusID) throws Exception {
        // Permission is checked with the passed userID. The update is then recorded under the
        // current user, which replaces the argument.
        if (!isUserHasSpecificPermission(null, changeID.toString(), curStageID, userID.toString(), "edit")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to update the status of the change" + changeID + " ::: Stage/Status attempt to udpate: Stage:" + curStageID + " Status:" + curStatusID);
            throw new Exception("User does not have sufficient permission to update the status of the change" + changeID + " ::: Stage/Status attempt to udpate: Stage:" + curStageID + " Status:" + curStatusID);
        }
        userID = HdServiceDeskUtil.getInstance().getUserId();
        cmUtil.updateChangeByWorkFlow(changeID, userID, prevStageID, prevStatusID, curStageID, curStatusID);
    }

    /**
     * Updates Change Status history
     *
     * @param changeid String change id
     * @param userID Long user id
     * @param prevStg String previous stage id
     * @param curStg String current stage id
     * @param prevSts String previous status id
     * @param curSts String current status id
     * @param operation String operation type
     * @throws Exception
     */
    public void updateChangeStageStatusHistory(String changeid, Long userID, String prevStg, String curStg, String prevSts, String curSts, String operation) throws Exception {
        // The userID argument is overwritten with the current user before the history is recorded.
        userID = HdServiceDeskUtil.getInstance().getUserId();
        cmUtil.updateChangeStageStatusHistory(changeid, userID, prevStg, curStg, prevSts, curSts, operation);
    }

    /**
     * Updates Change Status history
     *
     * @param changeid Long change id
     * @param userID Long user id
     * @param prevStgId Long previous stage id
     * @param curStgId Long current stage id
     * @param prevStsId Long previous status id
     * @param curStsId Long current status id
     * @param operation String operation type
     * @throws Exception
     */
    public void updateChangeStageStatusHistory(Long changeid, Long userID, Long prevStgId, Long curStgId, Long prevStsId, Long curStsId, String operation) throws Exception {
        // The userID argument is overwritten with the current user before the history is recorded.
        userID = HdServiceDeskUtil.getInstance().getUserId();
        cmUtil.updateChangeStageStatusHistory(changeid, userID, prevStgId, curStgId, prevStsId, curStsId, operation);
    }

    /**
     * Updated non login key details for change
     *
     * @param changeID Long change id
     * @param userID Long user id
     * @param authkey String auth key
     * @throws Exception
     */
    public void updateNonLoginKeyDetails(Long changeID, Long userID, String authkey) throws Exception {
        cmUtil.updateNonLoginKeyDetails(changeID, userID, authkey);
    }

    /**
     * Updates change status notification
     *
     * @param changeID String change id
     * @param stageID String stage id
     * @param statusID String status id
     * @param comments String comments for changing
     * @throws Exception
     */
    public void updateChangeStatusNotification(String changeID, String stageID, String statusID, String comments) throws Exception {
        cmUtil.updateChangeStatusNotification(changeID, stageID, statusID, comments);
    }

    /**
     * Gets approved or unapproved change count containing module name,
     * completed, total
     *
     * @param userID Long user id
     * @param identifier String identifier
     * @return SelectQueryImpl containing approved or unapproved change count
     * @throws Exception
     */
    public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID, String identifier) throws Exception {
        return cmUtil.getApprovedUnApprovedCntSQL(userID, identifier);
    }

    /**
     * Gets emergency workflow status
     *
     * @param wfId Long WF id
     * @return Boolean containing emergency or not
     * @throws Exception
     */
    public Boolean isEmergencyWorkflow(Long wfId) throws Exception {
        return cmAdmin.isEmergencyWorkflow(wfId);
    }

    /**
     * Gets action status details for stage based on user admin and change
     * manager permission
     *
     * @param stageid Long stage id
     * @param canAppr Boolean containing change approve or not
     * @param canEdit Boolean containing change edit or not
     * @return HashMap containing action status details for change based on
     * admin and manager
     * @throws Exception
     */
    public HashMap getActionStatusForStage(Long stageid, Boolean canAppr, Boolean canEdit) throws Exception {
        return cmAdmin.getActionStatusForStage(stageid, canAppr, canEdit);
    }

    /**
     * Gets status comments for given change
     *
     * @param changeID String change id
     * @param stageID String stage id
     * @param userID Long user id
     * @return LinkedHashMap containing status comment details for change
     * @throws Exception
     */
    public LinkedHashMap getStatusCommentsForStage(String changeID, String stageID, Long userID) throws Exception {
        return cmUtil.getStatusCommentsForStage(changeID, stageID, userID);
    }

    /**
     * Updates status comments for a change
     *
     * @param changeID String changeId
     * @param stageID String stage id
     * @param statusID String status id
     * @param userID String user id
     * @param comments String comments for that status
     * @throws Exception
     */
    public void updateChangeStatusComments(String changeID, String stageID, String statusID, String userID, String comments) throws Exception {
        cmUtil.updateChangeStatusComments(changeID, stageID, statusID, userID, comments);
    }

    /**
     * Gets calendar change details for the given change Id
     *
     * @param changeId Long change id
     * @param userId Long user id
     * @return HashMap containing change calendar details
     * @throws Exception
     */
    public HashMap<String, String> getCalendarChangeDetails(Long changeId, Long userId) throws Exception {
        return cmUtil.getCalendarChangeDetails(changeId, userId);
    }

    /**
     * Deletes change attachment details
     *
     * @param attId Long attachment id
     * @throws Exception
     */
    public void deleteChangeAttachment(Long attId) throws Exception {
        cmUtil.deleteChangeAttachment(attId);
    }

    /**
     * Returns CVTableModelImpl from Criteria details
     *
     * @param mod String module
     * @param type String type
     * @param critTime Criteria critTime
     * @param siteId String site id
     * @return CVTableModelImpl for CVTableModelImpl from Criteria details
     * @throws Exception
     */
    public CVTableModelImpl getCVModelForChart(String mod, String type, Criteria critTime, String siteId) throws Exception {
        return cmUtil.getCVModelForChart(mod, type, critTime, siteId);
    }

    /**
     * Returns CVTableModelImpl from Criteria details
     *
     * @param critTime Criteria critTime
     * @param siteId String siteId
     * @return CVTableModelImpl for ChangeType
     * @throws Exception
     */
    public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws Exception {
        return cmUtil.getCVModelForChangeTypeChart(critTime, siteId);
    }

    /**
     * Gets HashMap containing mail information like "subject","Message"
     * corresponding to the "MAILCOMPOSE"+Mode
     *
     * @param changeId Long change id
     * @return HashMap containing mail info for the given change
     * @throws Exception
     */

    public HashMap getMailList(Long changeId) throws Exception {
        return cmAppvl.getMailList(changeId);
    }

    /**
     * Submits change for approval
     *
     * @param params HashMap containing the parameter details
     * @param changeId Long change id
     * @throws Exception
     */
    public void submitChangeForApproval(HashMap<String, String> params, Long changeId) throws Exception {
        Long uId = HdServiceDeskUtil.getInstance().getUserId();
        // Requires edit permission in the Approval stage for the current user.
        if (!isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Approval").toString(), uId.toString(), "edit")) {
           logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change approval info");
           throw new Exception("User does not have sufficient permission to add/edit change approval info");
        }
        cmAppvl.submitChangeForApproval(params, changeId);
    }

    /**
     * Gets Approval Sent Details for change
     *
     * @param changeId Long change id
     * @param list ArrayList list
     * @param userID Long user id
     * @param bnd SDResourceBundle
     * @return HashMap containing approval sent info for change
     * @throws Exception
     */
    public HashMap getApprovalSentDetails(Long changeId, ArrayList list, Long userID, SDResourceBundle bnd) throws Exception {
        return cmAppvl.getApprovalSentDetails(changeId, list, userID, bnd);
    }

    /**
     * Gets submitted user list in Array List
     *
     * @param changeId Long change id
     * @param notifyto String notify to
     * @return ArrayList list of submitted user
     * @throws Exception
     */
    public ArrayList getSubmittedUserList(Long changeId, String notifyto) throws Exception {
        return cmAppvl.getSubmittedUserList(changeId, notifyto);
    }

    /**
     * Gets unapproved changes for group view
     *
     * @param crit Criteria crit
     * @param siteId Long site id
     * @return HashMap containing unapproved changes for group view
     * @throws Exception
     */
    public HashMap getUnapprovedChangesforGV(Criteria crit, Long siteId) throws Exception {
        return cmUtil.getUnapprovedChangesforGV(crit, siteId);
    }

    /**
     * Gets approved changes for group view
     *
     * @param crit Criteria crit
     * @param siteId Long site id
     * @return HashMap containing approved changes for group view
     * @throws Exception
     */
    public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria crit, Long siteId) throws Exception {
        return cmUtil.getApprovedChangesForGV(crit, siteId);
    }

    /**
     * Checks whether the change is preapproved or not
     *
     * @param ctID Long change template id
     * @return boolean containing approval status of the given change
     * @throws Exception
     */
    public static boolean isChangePreApproved(Long ctID) throws Exception {
        return ChangeManagementUtil.isChangePreApproved(ctID);
    }

    /**
     * Checks whether the change is preapproved or not
     *
     * @param changeID Long change id
     * @return boolean containing approval status of the given change
     * @throws Exception
     */
    public static boolean isGivenChangePreApproved(Long changeID) throws Exception {
        // cmUtil is set only once getInstance has run.
        return (cmUtil.isGivenChangePreApproved(changeID));
    }

    /**
     * Gets field values for given field name and DataObject in ArrayList
     * <br>
     * Eg: for field - ChangeDetails.CHANGE_MANAGEMENT_ID -- CIGroupId will be
     * returned <br>
     * for field - ChangeCMCOCR.CM_COCTR_VALS -- cm,cab,cr ids will be returned
     *  <br>
     * for field - ChangeRoleDetails.ROLE_DETAILS -- user ids corresponding to
     * roles will be returned
     *
     * @param fieldName String field name
     * @param dataObject DataObject dataObject
     * @return ArrayList containing field values
     * @throws Exception
     */
    public ArrayList<Long> getFieldValuesAsList(String fieldName, DataObject dataObject) throws Exception {

        return cmSubmn.getFieldValuesAsList(fieldName, dataObject);
    }

    /**
     * Updates the CMDB for the services and assets of the change based on the
     * status change
     *
     * @param currentStatus Long current status
     * @param newStatus Long new status
     * @param servicesMap HashMap services map
     * @param assetsMap HashMap asset map
     * @throws Exception
     */
    public void updateCMDB(Long currentStatus, Long newStatus, HashMap servicesMap, HashMap assetsMap) throws Exception {
        cmSubmn.updateCMDB(currentStatus, newStatus, servicesMap, assetsMap);
    }

    /**
     * If CAB members removed manually from the UI,removes the corresponding
     * approval state if the user removed is CAB member
     *
     * @param changeId Long change id
     * @param userId Long user id
     * @throws Exception
     */
    public void removeApprForRemovedCABMember(Long changeId, Long userId) throws Exception {
        cmAppvl.removeApprForRemovedCABMember(changeId, userId);
    }

    /**
     * Gets change from a workorder(problem or incident only)
     *
     * @param workorderId String WO id
     * @param module String module
     * @return DataObject containing change from WO
     * @throws Exception
     */
    public DataObject getChangeDOforWOID(String workorderId, String module) throws Exception {
        return cmPlngRvw.getChangeDOforWOID(workorderId, module);
    }

    /**
     * Gets the associated incidents' count for a change from both live and
     * archive
     *
     * @param changeId Incidents' count of this change will be returned
     * @return the number of incidents associated with the changeId
     */
    public Long getIncidentsCount(Long changeId) throws Exception {
        return cmPlngRvw.getIncidentsCount(changeId);
    }

    /**
     * Gets the associated incidents' count for a change from both live and
     * archive
     *
     * @param changeId Incidents' count of this change will be returned
     * @param module String module
     * @return the number of incidents associated with the changeId
     */
    public Long getIncidentsCount(Long changeId, String module) throws Exception {
        return cmPlngRvw.getIncidentsCount(changeId, module);
    }

    /**
     * Gets the associated incidents' count for a change from incident archive
     * table
     *
     * @param changeId Incidents' count of this change will be returned
     * @return the number of incidents associated with the changeId from archive
     */
    public Long getArcIncidentsCount(Long changeId) throws Exception {
        return cmPlngRvw.getArcIncidentsCount(changeId);
    }

    /**
     * Gets the associated incidents' count for a change from incident archive
     * table
     *
     * @param changeId Incidents' count of this change will be returned
     * @param module String module
     * @return the number of incidents associated with the changeId from archive
     */
    public Long getArcIncidentsCount(Long changeId, String module) throws Exception {
        return cmPlngRvw.getArcIncidentsCount(changeId, module);
    }

    public void getServicesAssetsList(Long changId, ArrayList serList, ArrayList assList) throws Exception {
        cmSubmn.getServicesAssetsList(changId, serList, assList);
    }

    public ArrayList getCABRecommendationHistory(Long changeId) throws Exception {
        return cmAppvl.getCABRecommendationHistory(changeId);
    }

    public LinkedHashMap getOldStatusDetails() throws Exception {
        return cmAdmin.getOldStatusDetails();
    }

    public void saveMigrateStatus(LinkedHashMap map) throws Exception {
        cmAdmin.saveMigrateStatus(map);
    }

    public JSONObject getChangeMigDummyInfo() throws Exception {
        return cmAdmin.getChangeMigDummyInfo();
    }
    
    public boolean isChgStatusMigNotDone() throws Exception {
        return cmAdmin.isChgStatusMigNotDone();
    }
    
    public String getStageDisplayName(Long stageId, boolean selectAll) throws Exception {
        return cmAdmin.getStageDisplayName(stageId, selectAll);
    }
    
    public String getStatusDisplayName(Long statusId, boolean selectAll) throws Exception {
        return cmAdmin.getStatusDisplayName(statusId, selectAll);
    }

    public Row getInfoForCommonList(String id, String tablename) throws Exception {
        return cmAdmin.getInfoForCommonList(id, tablename);
    }

    public DataObject addCAB(HashMap keyVals) throws Exception {
        return cmAdmin.addCAB(keyVals);
    }

    public DataObject updateCAB(HashMap keyVals) throws Exception {
        return cmAdmin.updateCAB(keyVals);
    }

    public HashMap<Long, LinkedHashMap> getAllCAB() throws Exception {
        return cmAdmin.getAllCAB();
    }

    public HashMap<Long, String> getAllCABMembers() throws Exception {
        return cmAdmin.getAllCABMembers();
    }

    public ReadOnlyMap<Long, String> getAllReasonForChangeDetails() throws Exception {
        return cmAdmin.getAllReasonForChangeDetails();
    }

    public ReadOnlyMap<Long, String> getActiveReasonForChangeDetails(Long reasonID) throws Exception {
        return cmAdmin.getActiveReasonForChangeDetails(reasonID);
    }

    public TreeMap getWorkflowConfigurationDetails(Long wfid, Long stageid, Boolean selectAll) throws Exception {
        return cmAdmin.getWorkflowConfigurationDetails(wfid, stageid, selectAll);
    }

    public TreeMap getAllStageVsStatusDetails() throws Exception {
        return cmAdmin.getAllStageVsStatusDetails();
    }

    public TreeMap getStageDetails() throws Exception {
        return cmAdmin.getStageDetails();
    }

    public String getDefaultWFName() throws Exception {
        return cmAdmin.getDefaultWFName();
    }

    public Long getDefaultWFID() throws Exception {
        return cmAdmin.getDefaultWFID();
    }

    public Long getDefaultWorkFlowID(String wfname) throws Exception {
        return cmAdmin.getDefaultWorkFlowID(wfname);
    }

    public String getWorkFlowName(String wId) throws Exception {
        return cmAdmin.getWorkFlowName(wId);
    }

    public HashMap getStageAndStatusDetails() throws Exception {
        return cmAdmin.getStageAndStatusDetails();
    }

    public HashMap getStageAndStatusDetails(Long wfID) throws Exception {
        return cmAdmin.getStageAndStatusDetails(wfID);
    }

    public Boolean saveWFStatusDetails(String wfid, String ctstatusid, String ntstageid, String ntstatusid, String notify_current, String notify_next) throws Exception {
        return cmAdmin.saveWFStatusDetails(wfid, ctstatusid, ntstageid, ntstatusid, notify_current, notify_next);
    }

    public JSONObject getCategoryCMModel() {
        return cmAdmin.getCategoryCMModel();
    }

    public JSONObject getTemplateWFModel(String tId, String wId) {
        return cmTpltUtil.getTemplateWFModel(tId, wId);
    }

    public JSONObject getTemplateWFModel() {
        return getTemplateWFModel(null, null);
    }

    public JSONObject getMappedTemplateWFModel() {
        return cmAdmin.getMappedTemplateWFModel();
    }

    public ReadOnlyMap<Long, String> getAllWorkFlows() throws Exception {
        return cmAdmin.getAllWorkFlows();
    }

    public ReadOnlyMap<Long, String> getActiveWorkFlows(Long wfId) throws Exception {
        return cmAdmin.getActiveWorkFlows(wfId);
    }

    public HashMap<Long, HashMap> getWorkFlowsFullInfo() throws Exception {
        return cmAdmin.getWorkFlowsFullInfo();
    }

    public ReadOnlyMap<Long, String> getAllEmergencyWorkFlows() throws Exception {
        return cmAdmin.getAllEmergencyWorkFlows();
    }

    public ReadOnlyMap<Long, String> getActiveEmergencyWorkFlows(Long wfId) throws Exception {
        return cmAdmin.getActiveEmergencyWorkFlows(wfId);
    }

    public ReadOnlyMap<Long, String> getAllTemplates() throws Exception {
        return cmTpltUtil.getAllTemplates();
    }

    public ReadOnlyMap<Long, String> getAllRiskDetails() throws Exception {
        return cmAdmin.getAllRiskDetails();
    }

    public DataObject getCategoryVsChangeManager() throws Exception {
        return cmAdmin.getCategoryVsChangeManager();
    }

    public ReadOnlyMap getMappedTemplateWF() throws Exception {
        return cmAdmin.getMappedTemplateWF();
    }

    public void updateActionsTable(Long id) throws Exception {
        cmAdmin.updateActionsTable(id);
    }

    public ReadOnlyMap getAllStageDefinition() throws Exception {
        return cmAdmin.getAllStageDefinition();
    }

    public ReadOnlyMap getActiveStageDefinition(Long stageID) throws Exception {
        return cmAdmin.getActiveStageDefinition(stageID);
    }

    public ReadOnlyMap<Long, String> getAllStageIDWithName() throws Exception {
        // Failures are logged and turned into a null return, so callers must handle null.
        try {
            return cmAdmin.getAllStageIDWithName();
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception getting all stageid with name: ", e.getMessage());
        }
        return null;
    }

    public ReadOnlyMap<Long, String> getActiveStageIDWithName(Long stageID) throws Exception {
        // Failures are logged and turned into a null return, so callers must handle null.
        try {
            return cmAdmin.getActiveStageIDWithName(stageID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception getting active stageid with name: ", e.getMessage());
        }
        return null;
    }

    public ReadOnlyMap getAllStatusDefinition() throws Exception {
        return cmAdmin.getAllStatusDefinition();
    }

    public ReadOnlyMap getActiveStatusDefinition(Long statusID) throws Exception {
        return cmAdmin.getActiveStatusDefinition(statusID);
    }

    public JSONObject getStageStatusModel(Boolean selectAll, Long curStageId, Long curStatusID, Long changeID, String submodule) throws Exception {
        // Removes prominent statuses from the stage-to-status model unless the user may approve in
        // that stage. Prominent statuses are the per-stage approved and rejected IDs from
        // getApprovedRejectedId. Template editing and SDChangeManager users get the unfiltered
        // model.
        Boolean isSDChgManager = ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
        Boolean isApprovePerm = false;
        JSONObject stModel = cmAdmin.getStageStatusModel(selectAll, curStageId, curStatusID);
        // && binds tighter than ||, so this reads as "template submodule, or change manager".
        if (submodule != null && submodule.equalsIgnoreCase("template") || isSDChgManager) {
            return stModel;
        }
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        HashMap promStsMap = CMQueryUtil.getInstance().getApprovedRejectedId();
        Iterator stageIterator = promStsMap.keySet().iterator();

        while (stageIterator.hasNext()) {
            Long stageId = (Long) stageIterator.next();
            String stageIdStr = String.valueOf(stageId);
            JSONArray newStatusList = new JSONArray();
            HashMap promStatus = (HashMap) promStsMap.get(stageId);
            // Without a change ID no approve permission is looked up. isApprovePerm then stays
            // false, and a prominent status survives only when it is the current status.
            if (changeID != null) {
                HashMap perm = getUIPermissionsWithoutStage(null, null, String.valueOf(changeID), stageId, userID);
                Hashtable actionPerm = (Hashtable) perm.get("MAIN");
                isApprovePerm = (Boolean) actionPerm.get("approve");
            }
            // Every stage in promStsMap must have an entry in the model, because org.json's get
            // throws JSONException for a missing key.
            JSONArray statusList = (JSONArray) stModel.get(stageIdStr);
            // The values of the stage's map are its prominent status IDs. contains compares with
            // equals, so model entries and map values must have the same numeric type to match.
            Collection promStatusIds = promStatus.values();
            for (int j = 0; j < statusList.length(); j++) {
                if (!promStatusIds.contains(statusList.get(j))) {
                    newStatusList.put(statusList.get(j));
                } else {
                    // prominent statuses only for approvers or when already the current status
                    if (isApprovePerm == true || curStatusID != null && curStatusID.equals(statusList.get(j))) {
                        newStatusList.put(statusList.get(j));
                    }
                }
            }
            // The filtered list replaces the stage's entry. Stages with no entry in promStsMap
            // keep their list as it is.
            stModel.put(stageIdStr, newStatusList);
        }
        return stModel;
    }

    public LinkedHashMap getStatusListForStage(Long stageid, Boolean selectAll, Long curStatusID, Long curStageID, String permission) throws Exception {
        // Failures are logged and turned into a null return, so callers must handle null.
        try {
            return cmAdmin.getStatusListForStage(stageid, selectAll, curStatusID, curStageID, permission);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception getting statuslist for stage: ", e.getMessage());
        }
        return null;
    }

    public JSONObject getStatusID_NameModel() throws Exception {
        return cmAdmin.getStatusID_NameModel(null, null);
    }

    public JSONObject getStatusID_NameModel(Long curStId, Boolean selectAll) throws Exception {
        return cmAdmin.getStatusID_NameModel(curStId, selectAll);
    }

    public JSONObject getStatusToRolesModel() throws Exception {
        return cmAdmin.getStatusToRolesModel();
    }

    public JSONObject getRoleID_NameModel(boolean selectAll) throws Exception {
        return cmAdmin.getRoleID_NameModel(selectAll);
    }

    public ReadOnlyMap<Long, String> getRoleIdVsInternalName() throws Exception {
        return cmAdmin.getRoleIdVsInternalName();
    }

    public ReadOnlyMap<Long, String> getRoleIdVsDisplayName() throws Exception {
        return cmAdmin.getRoleIdVsDisplayName();
    }

    public JSONObject getRoleID_InternalNameModel() throws Exception {
        return cmAdmin.getRoleID_InternalNameModel();
    }

    public String getRoleInternalName(Long roleId) throws Exception {
        return cmAdmin.getRoleInternalName(roleId);
    }

    public String getRoleDisplayName(Long roleId) throws Exception {
        return cmAdmin.getRoleDisplayName(roleId);
    }

    public Long getRoleID(String internalName) throws Exception {
        return cmAdmin.getRoleID(internalName);
    }

    public ReadOnlyMap<String, String> getNotificationTemplateInfo(Long notifyid) throws Exception {
        return cmAdmin.getNotificationTemplateInfo(notifyid);
    }

    public Long addStatusInfo(String stageid, String statusname, String actionname, String description, String subject, String message, String notify_to) throws Exception {
        return cmAdmin.addStatusInfo(stageid, statusname, actionname, description, subject, message, notify_to);
    }

    public Long updateStatusInfo(String stageid, String statusid, String statusname, String actionname, String description, String subject, String message, String notify_to, Boolean isdeleted) throws Exception {
        return cmAdmin.updateStatusInfo(stageid, statusid, statusname, actionname, description, subject, message, notify_to, isdeleted);
    }

    public ReadOnlyMap<String, String> getDefaultTemplateContent() throws Exception {
        return cmAdmin.getDefaultTemplateContent();
    }

    public Long updateStatus_TemplateInfo(String stageid, String statusid, String subject, String message) throws Exception {
        return cmAdmin.updateStatus_TemplateInfo(stageid, statusid, subject, message);
    }

    public Long getStageId(String stageName) throws Exception {
        return cmAdmin.getStageId(stageName);
    }

    public String getStageName(Long stageId, String defaultValue) throws Exception {
        return cmAdmin.getStageName(stageId, defaultValue);
    }

    public LinkedHashMap getStatusIDVsNameForGivenStage(Long stageId) throws Exception {
        return cmAdmin.getStatusIDVsNameForGivenStage(stageId);
    }

    public Long getStatusId(Long stageId, String statusName) throws Exception {
        return cmAdmin.getStatusId(stageId, statusName);
    }

    public JSONObject getPermissionEnabledForRoles(String roleid) throws Exception {
        return cmAdmin.getPermissionEnabledForRoles(roleid);
    }

    public TreeMap getProminentStatusListForStage(Long stageid) throws Exception {
        return cmAdmin.getProminentStatusListForStage(stageid);
    }

    public HashMap<Long, String> getAllChangeRoles(boolean selectAll) throws Exception {
        return getAllChangeRoles(selectAll, null);
    }

    public HashMap<Long, String> getAllChangeRoles(boolean selectAll, HashMap activeIds) throws Exception {
        HashMap map = cmAdmin.getAllChangeRoles(selectAll, activeIds);
        return map;
    }

    public HashMap<Long, ArrayList> getAllChangeRolesWithType(boolean selectAll, HashMap<Long, ArrayList> activeIds) throws Exception {
        return cmAdmin.getAllChangeRolesWithType(selectAll, activeIds);
    }

    public StringBuffer getStageStatusBuffer(Long wfid, HttpServletRequest request) throws Exception {
        return cmAdmin.getStageStatusBuffer(wfid, request);
    }

    public ReadOnlyMap<Long, String> getChange_AllClosureCodeDef() throws Exception {
        return cmAdmin.getChange_AllClosureCodeDef();
    }

    public ReadOnlyMap<Long, String> getChange_ActiveClosureCodeDef(Long closeId) throws Exception {
        return cmAdmin.getChange_ActiveClosureCodeDef(closeId);
    }

    public JSONObject getRoleVsStagePermissionModel(String stageid) throws Exception {
        return cmAdmin.getRoleVsStagePermissionModel(stageid);
    }

    public String duplicateWorkflow(String wfid, String wfname, String desc, Boolean isemergency) throws Exception {
        return cmAdmin.duplicateWorkflow(wfid, wfname, desc, isemergency);
    }

    public HashMap<String, HashMap> getChangeTypeWithColorCode() throws Exception {
        return cmAdmin.getChangeTypeWithColorCode();
    }

    public JSONObject getCloseMandFields(Long changeId, Long currentStage, Long nextStage, Long nextStatus) throws Exception {
        return cmUtil.getCloseMandFields(changeId, currentStage, nextStage, nextStatus);
    }

    public JSONObject getAllCloseMandFields(Long changeId, Long templateID) throws Exception {
        return cmAdmin.getCloseMandFields(changeId, templateID, null);
    }

    public JSONArray getClosureRulesStageWise() throws Exception {
        return cmAdmin.getClosureRulesStageWise();
    }

    public void updateCloseMandFields(JSONObject closureFields) throws Exception {
        cmAdmin.updateCloseMandFields(closureFields);
    }

    public void updateUDFFieldsInChgClosureRules(DataObject udfFieldsDO) throws Exception {
        cmAdmin.updateUDFFieldsInChgClosureRules(udfFieldsDO);
    }

    public void deleteCAB(String[] cabIds) throws Exception {
        cmAdmin.deleteCAB(cabIds);
    }

    public String deleteColorCodeConfiguration(String configType, String[] configIds) throws Exception {
        return cmAdmin.deleteColorCodeConfiguration(configType, configIds);
    }

    public DataObject addColorCodeConfiguration(String configType, HashMap requestMap) throws Exception {
        return cmAdmin.addColorCodeConfiguration(configType, requestMap);
    }

    public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap) throws Exception {
        return cmAdmin.updateColorCodeConfiguration(configType, requestMap);
    }

    public static ReadOnlyMap getAllChangeTypeDefinition() throws Exception {
        return ChangeAdminUtil.getAllChangeTypeDefinition();
    }

    public static ReadOnlyMap getActiveChangeTypeDefinition(Long typeID) throws Exception {
        return ChangeAdminUtil.getActiveChangeTypeDefinition(typeID);
    }

    public Boolean isUserHasSpecificPermission(String authkey, Long changeid, Long stageid, Long userid, String operation) throws Exception {
        // Any null argument yields false without a lookup. Otherwise the IDs are converted to text
        // and no DataObject is supplied.
        if (changeid != null && stageid != null && userid != null && operation != null) {
            return isUserHasSpecificPermission(authkey, changeid.toString(), stageid.toString(), userid.toString(), operation, null);
        } else {
            return false;
        }
    }

    public Boolean isUserHasSpecificPermission(String authkey, String changeid, String stageid, String userid, String operation) throws Exception {
        return isUserHasSpecificPermission(authkey, changeid, stageid, userid, operation, null);
    }

    /**
     * Central permission check. A request counts as logged in when a user credential is present or
     * when no auth key was given (null or the literal text "null"). Otherwise it is treated as
     * non-login access through the auth key. A site restriction, a missing role list or a key
     * mismatch raises a RuntimeException instead of returning false. Every exception is printed
     * and rethrown, so callers get true, false or an exception.
     */
    public Boolean isUserHasSpecificPermission(String authkey, String changeid, String stageid, String userid, String operation, DataObject singleDO) throws Exception {
        try {
            Boolean operationPermitted = false;
            Boolean sysRolePermitted = false;
            ArrayList roleID = null;
            Long useridL = 0l;
            if (userid != null) {
                useridL = new Long(userid);
            }
            // Role IDs are looked up before the login decision because both branches need them.
            roleID = getChangeRoleIDsOfUser(userid, changeid);
            logger.log(Level.FINE, "isUserHasSpecificPermission(): userid:" + userid + " changeid:" + changeid + " authkey:" + authkey + "stageid:" + stageid + " operation:" + operation + "roleId:" + roleID);
            // Login path: the site restriction is checked first, then the role list. A null role
            // list is rejected here. An empty list goes on to the role check and can still succeed
            // through a global role.
            if (AuthenticationUtil.getUserCredential() != null || authkey == null || authkey.equals("null")) {
                Boolean siteRestriction = ProblemAndChangeUtil.getInstance().checkSiteRestriction("ChangeDetails", Long.valueOf(Long.parseLong(changeid)), new Long(userid), singleDO);
                logger.log(Level.FINE, "isUserHasSpecificPermission(): siteRestriction" + siteRestriction);
                if (!siteRestriction) {
                    throw new RuntimeException("you do not have permission to view this site's change");
                }
                if (roleID == null) {
                    throw new RuntimeException("you do not have permission in this change");
                }
                operationPermitted = checkOperationForUser(roleID, stageid, operation);
                sysRolePermitted = applySystemRole(useridL, operation);
                logger.log(Level.FINE, "isUserHasSpecificPermission(): operationPermitted" + operationPermitted + " sysRolePermitted: " + sysRolePermitted);
                // Either source is enough. One is a change role with the operation enabled for
                // this stage. The other is the matching global role: view needs ViewChanges, edit
                // needs ModifyChanges and approve needs SDChangeManager.
                if (sysRolePermitted || operationPermitted) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // non-login access through an auth key
                if (roleID != null && roleID.size() > 0) {
                    // Non-login path: global roles are not consulted. The role list must be
                    // non-empty, the auth key must match this user and change, and then only the
                    // change-role flag for the stage decides.
                    Boolean keywithuserid = checkKeyWithUserid(authkey, userid, changeid);
                    logger.log(Level.FINE, "isUserHasSpecificPermission():NonLoginmode: keywithuserid" + keywithuserid);
                    if (keywithuserid) {
                        operationPermitted = checkOperationForUser(roleID, stageid, operation);
                        logger.log(Level.FINE, "isUserHasSpecificPermission():NonLoginmode: operationPermitted" + operationPermitted);
                        if (operationPermitted) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        throw new RuntimeException("Key not matched with userid");
                    }
                } else {
                    throw new RuntimeException("You don't have permission in this change");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Builds two tables, "MAIN" and "ACTION". Without a workflow both carry the stage flags
     * unchanged. With a workflow, the requested stage is compared with the change's current
     * WFSTAGEID. An earlier stage is view only in both tables. A later stage keeps edit and
     * approve in MAIN but is view only in ACTION. The current stage keeps all flags in both.
     * stagePosId and userid must be non-null, since both are converted with toString before any
     * check.
     */
    public HashMap<String, Hashtable> getUIPermissionsForChange(DataObject dObj, String authkey, String changeid, Long stagePosId, Long userid) throws Exception {
        Long id = new Long(changeid);
        if (dObj == null) {
            dObj = getChangeDetailsTable(id);
        }
        logger.log(Level.FINE, "getUIPermissionsForChange(): authKey:" + authkey + " changeid:" + changeid + " stagePosId:" + stagePosId + " userid:" + userid);
        Hashtable<String, Boolean> uiPerms = getPermissionsForChange(dObj, authkey, changeid.toString(), stagePosId.toString(), userid.toString());
        logger.log(Level.FINE, "getUIPermissionsForChange():" + uiPerms);
        Row row = dObj.getRow("ChangeDetails");
        // Sized for the two entries stored, "MAIN" and "ACTION".
        HashMap<String, Hashtable> uiSetPerms = new HashMap<String, Hashtable>(2);
        Long wfID = (Long) row.get("WFID");
        if (wfID == null) {
            //no workflow set for the change
            Hashtable<String, Boolean> mainVals = new Hashtable<String, Boolean>();
            mainVals.put("view", uiPerms.get("view"));
            mainVals.put("edit", uiPerms.get("edit"));
            mainVals.put("approve", uiPerms.get("approve"));
            uiSetPerms.put("MAIN", mainVals);
            Hashtable<String, Boolean> actionVals = new Hashtable<String, Boolean>();
            actionVals.put("view", uiPerms.get("view"));
            actionVals.put("edit", uiPerms.get("edit"));
            actionVals.put("approve", uiPerms.get("approve"));
            uiSetPerms.put("ACTION", actionVals);
            // The no-workflow branch returns early, so the non-login edit restriction is applied
            // here as well as after the workflow branch.
            if (AuthenticationUtil.getUserCredential() == null && userid != null && authkey != null) {
                setPermissionsForNonLoginUsers(uiSetPerms, stagePosId);
            }
            logger.log(Level.FINE, "getUIPermissionsForChange(): NO Workflow: permissions set:" + uiSetPerms);
            return uiSetPerms;
        } else {
            //workflow is set
            Long curStgPosId = (Long) row.get("WFSTAGEID");
            logger.log(Level.FINE, "getUIPermissionsForChange(): stagePosId:" + stagePosId + " curStgPosId:" + curStgPosId);
            // Stage IDs are compared as numbers, so a lower ID counts as an earlier workflow
            // position.
            if (new Long(stagePosId).compareTo(curStgPosId) < 0) {
                //Passed stage is earlier than current stage: view only
                Hashtable<String, Boolean> mainVals = new Hashtable<String, Boolean>();
                mainVals.put("view", uiPerms.get("view"));
                // In an earlier stage only the view flag survives; edit and approve are forced off
                // in both tables.
                mainVals.put("edit", false);
                mainVals.put("approve", false);
                uiSetPerms.put("MAIN", mainVals);
                Hashtable<String, Boolean> actionVals = new Hashtable<String, Boolean>();
                actionVals.put("view", uiPerms.get("view"));
                actionVals.put("edit", false);
                actionVals.put("approve", false);
                uiSetPerms.put("ACTION", actionVals);
            } else if (new Long(stagePosId).compareTo(curStgPosId) > 0) {
                //Passed stage is higher than current stage.Display data if permission has
                Hashtable<String, Boolean> mainVals = new Hashtable<String, Boolean>();
                mainVals.put("view", uiPerms.get("view"));
                mainVals.put("edit", uiPerms.get("edit"));
                mainVals.put("approve", uiPerms.get("approve"));
                uiSetPerms.put("MAIN", mainVals);
                Hashtable<String, Boolean> actionVals = new Hashtable<String, Boolean>();
                actionVals.put("view", uiPerms.get("view"));
                actionVals.put("edit", false);
                actionVals.put("approve", false);
                uiSetPerms.put("ACTION", actionVals);
            } else if (new Long(stagePosId).compareTo(curStgPosId) == 0) {
                //Passed stage is the current stage
                Hashtable<String, Boolean> mainVals = new Hashtable<String, Boolean>();
                mainVals.put("view", uiPerms.get("view"));
                mainVals.put("edit", uiPerms.get("edit"));
                mainVals.put("approve", uiPerms.get("approve"));
                uiSetPerms.put("MAIN", mainVals);
                Hashtable<String, Boolean> actionVals = new Hashtable<String, Boolean>();
                actionVals.put("view", uiPerms.get("view"));
                actionVals.put("edit", uiPerms.get("edit"));
                actionVals.put("approve", uiPerms.get("approve"));
                uiSetPerms.put("ACTION", actionVals);
            }
        }
        // For non-login access only MAIN's edit flag can be cleared. Approve and the whole ACTION
        // table stay as computed.
        if (AuthenticationUtil.getUserCredential() == null && userid != null && authkey != null) {
            setPermissionsForNonLoginUsers(uiSetPerms, stagePosId);
        }
        logger.log(Level.FINE, "getUIPermissionsForChange(): Permissions set:" + uiSetPerms);
        return uiSetPerms;
    }

    /**
     * Unlike getUIPermissionsForChange, the current stage is not considered: MAIN and ACTION both
     * carry the flags for stagePosId. The change details are always loaded afresh here, whatever
     * dObj is passed.
     */
    public HashMap<String, Hashtable> getUIPermissionsWithoutStage(DataObject dObj, String authkey, String changeid, Long stagePosId, Long userid) throws Exception {
        Long id = new Long(changeid);
        dObj = getChangeDetailsTable(id);
        logger.log(Level.FINE, " getUIPermissionsWithoutStage(): changeid:" + changeid + " authKey:" + authkey + " stagePosId:" + stagePosId + " userid:" + userid);
        Hashtable<String, Boolean> uiPerms = getPermissionsForChange(dObj, authkey, changeid.toString(), stagePosId.toString(), userid.toString());
        HashMap<String, Hashtable> uiSetPerms = new HashMap<String, Hashtable>(2);
        Hashtable<String, Boolean> mainVals = new Hashtable<String, Boolean>();
        mainVals.put("view", uiPerms.get("view"));
        mainVals.put("edit", uiPerms.get("edit"));
        mainVals.put("approve", uiPerms.get("approve"));
        uiSetPerms.put("MAIN", mainVals);
        Hashtable<String, Boolean> actionVals = new Hashtable<String, Boolean>();
        actionVals.put("view", uiPerms.get("view"));
        actionVals.put("edit", uiPerms.get("edit"));
        actionVals.put("approve", uiPerms.get("approve"));
        uiSetPerms.put("ACTION", actionVals);
        
        if (AuthenticationUtil.getUserCredential() == null && userid != null && authkey != null) {
            setPermissionsForNonLoginUsers(uiSetPerms, stagePosId);
         }
        
        logger.log(Level.FINE, " getUIPermissionsWithoutStage(): Permissions returning: " + uiSetPerms);
        return uiSetPerms;
    }

    /**
     * ORs one permission flag across all of the user's roles for the given stage. Once a role
     * grants it, later roles are not read. Roles absent from the stage's model grant nothing. An
     * operation other than "view", "edit" or "approve" always yields false. Example: with roles
     * [3, 7], where role 3 has editPermission false and role 7 has it true, "edit" returns true.
     */
    private Boolean checkOperationForUser(ArrayList roleArr, String stageid, String operation) throws Exception {
        logger.log(Level.FINE, " checkOperationForUser(): roleArr:" + roleArr + " stageid:" + stageid + " operation:" + operation);
        Boolean operationVal = false;
        JSONObject roleModel = getRoleVsStagePermissionModel(stageid);
        logger.log(Level.FINE, " checkOperationForUser(): rolemodel" + roleModel);
        for (int i = 0; i < roleArr.size(); i++) {
            String roleid = roleArr.get(i).toString();
            if (roleModel.has(roleid)) {
                JSONObject model = (JSONObject) roleModel.get(roleid);
                if (operation.equals("view") && !operationVal) {
                    operationVal = (Boolean) model.get("viewPermission");
                } else if (operation.equals("edit") && !operationVal) {
                    operationVal = (Boolean) model.get("editPermission");
                } else if (operation.equals("approve") && !operationVal) {
                    operationVal = (Boolean) model.get("approvePermission");
                }
            }
        }
        logger.log(Level.FINE, " checkOperationForUser(): returning operationval:" + operationVal);
        return operationVal;
    }

    /**
     * Maps the operation to the global role that grants it on every change, regardless of change
     * roles or stage. Unknown operations get false.
     */
    private Boolean applySystemRole(Long userid, String operation) throws Exception {
        Boolean granted = false;
        if (operation.equals("view")) {
            granted = ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges");
        } else if (operation.equals("edit")) {
            granted = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges");
        } else if (operation.equals("approve")) {
            granted = ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
        }
        return granted;
    }

    /**
     * Mutates the given map in place. Only MAIN's edit flag is touched; ACTION keeps its values.
     */
    private void setPermissionsForNonLoginUsers(HashMap<String, Hashtable> uiSetPerms, Long stagePosId) throws Exception {
       logger.log(Level.INFO, "setPermissionsForNonLoginUsers (): Passed Permisions" + uiSetPerms+"Stage"+stagePosId);
       // non-login users may edit only in the approval and close stages
       if(!getStageId("Approval").equals(stagePosId) && !getStageId("Close").equals(stagePosId)) {
	        Hashtable<String, Boolean> mainVals = uiSetPerms.get("MAIN");
	        mainVals.put("edit", false);
        }
        logger.log(Level.INFO, "setPermissionsForNonLoginUsers ():Altered  Permisions" + uiSetPerms+"Stage"+stagePosId);
    }

    /**
     * Builds the view, edit and approve flags for one stage. Logged-in callers get the change-role
     * flags ORed with the global roles. Non-login callers with a matching key get the change-role
     * flags alone. The site restriction here is checked with a null user ID and the passed
     * DataObject.
     */
    private Hashtable<String, Boolean> getPermissionsForChange(DataObject dObj, String authkey, String changeid, String stageid, String userid) throws Exception {
        try {
            logger.log(Level.FINE, "getPermissionsForChange(): changeid" + changeid + " stageid:" + stageid + " userid:" + userid + " authkey:" + authkey);
            Hashtable<String, Boolean> ht = new Hashtable<String, Boolean>();
            Boolean permitToView = Boolean.FALSE;
            Boolean permitToEdit = Boolean.FALSE;
            Boolean permitToApprove = Boolean.FALSE;
            Boolean viewChange = null;
            Boolean editChange = null;
            Boolean approveChange = null;
            ArrayList roleID = null;
            Long useridL = null;
            if (userid != null) {
                useridL = new Long(userid);
            }
            roleID = getChangeRoleIDsOfUser(userid, changeid);
            logger.log(Level.FINE, "getPermissionsForChange(): userid" + userid + " RoleIds of user" + roleID);
            if (AuthenticationUtil.getUserCredential() != null || authkey == null || authkey.equals("null")) {
                Boolean siteRestriction = ProblemAndChangeUtil.getInstance().checkSiteRestriction("ChangeDetails", Long.valueOf(Long.parseLong(changeid)), null, dObj);
                logger.log(Level.FINE, " getPermissionsforchange(): siteRestriction" + siteRestriction);
                if (!siteRestriction) {
                    throw new RuntimeException("you do not have permission to view this site's change");
                }
                if (roleID == null) {
                    throw new RuntimeException("you do not have permission in this change");
                }
                Hashtable chRole = checkChangePermissions(roleID, stageid);
                logger.log(Level.FINE, " getPermissionsforchange(): userid " + userid + " permissions:" + chRole);
                permitToView = (Boolean) chRole.get("view");
                permitToEdit = (Boolean) chRole.get("edit");
                permitToApprove = (Boolean) chRole.get("approve");
                viewChange = ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges");
                editChange = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges");
                approveChange = ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
                logger.log(Level.FINE, " getPermissionsforchange(): userid " + userid + "overall viewchange:" + viewChange + " overall editchange:" + editChange);
                // Each flag is the OR of the change-role flag for this stage and the matching
                // global role.
                if ((viewChange == true) || permitToView) {
                    permitToView = true;
                } else {
                    permitToView = false;
                }
                if ((editChange == true) || permitToEdit) {
                    permitToEdit = true;
                } else {
                    permitToEdit = false;
                }
                if ((approveChange == true) || permitToApprove) {
                    permitToApprove = true;
                } else {
                    permitToApprove = false;
                }
            } else {
                // Non-login path: a non-empty role list and a key that matches user and change are
                // required, and no global role is added.
                if (roleID != null && roleID.size() > 0) {
                    Boolean keywithuserid = checkKeyWithUserid(authkey, userid, changeid);
                    logger.log(Level.FINE, "getPermissionsForChange(): userid " + userid + " keywithuserid:" + keywithuserid);
                    if (keywithuserid) {
                        Hashtable chRole = checkChangePermissions(roleID, stageid);
                        logger.log(Level.FINE, "getPermissionsForChange():NonLoginMode:: userid" + userid + " permissions chRole" + chRole);
                        permitToView = (Boolean) chRole.get("view");
                        permitToEdit = (Boolean) chRole.get("edit");
                        permitToApprove = (Boolean) chRole.get("approve");
                    } else {
                        throw new RuntimeException("Key not matched with userid");
                    }
                } else {
                    throw new RuntimeException("You don't have permission in this change");
                }
            }
            ht.put("view", permitToView);
            ht.put("edit", permitToEdit);
            ht.put("approve", permitToApprove);
            logger.log(Level.FINE, " getPermissionsforchange(): userid:" + userid + " Final permissions set:" + ht);
            return ht;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Boolean checkKeyWithUserid(String authkey, String userid, String changeid) throws Exception {
        return cmAdmin.checkKeyWithUserid(authkey, userid, changeid);
    }

    public String getUserKeyForGivenChange(Long userId, Long changeId) throws Exception {
        return cmAdmin.getUserKeyForGivenChange(userId, changeId);
    }

    public static ArrayList getChangeRoleIDsOfUser(String userid, String changeid) throws Exception {
        return CMSubmission.getChangeRoleIDsOfUser(userid, changeid);
    }

    /**
     * Same OR rule as checkOperationForUser, but for all three flags at once. Each flag turns true
     * as soon as any role grants it and then stays true.
     */
    private Hashtable checkChangePermissions(ArrayList roleArr, String stageid) throws Exception {
        Boolean view = false;
        Boolean edit = false;
        Boolean approve = false;
        Hashtable ht = new Hashtable();
        JSONObject roleModel = getRoleVsStagePermissionModel(stageid);
        logger.log(Level.FINE, " checkChangePermissions(): roleModel " + roleModel);
        for (int i = 0; i < roleArr.size(); i++) {
            String roleid = roleArr.get(i).toString();
            if (roleModel.has(roleid)) {
                JSONObject model = (JSONObject) roleModel.get(roleid);
                if (!view) {
                    view = (Boolean) model.get("viewPermission");
                }
                if (!edit) {
                    edit = (Boolean) model.get("editPermission");
                }
                if (!approve) {
                    approve = (Boolean) model.get("approvePermission");
                }
            }
        }
        ht.put("view", view);
        ht.put("edit", edit);
        ht.put("approve", approve);
        logger.log(Level.FINE, " checkChangePermissions(): permissions set:" + ht);
        return ht;
    }

    public String getWFName(Long wfId) throws Exception {
        return cmAdmin.getWFName(wfId);
    }

    public void addAttachments(String fileName, String size, String moduleName, Long userID, Long modId, long time, String description, String operation, String subModule) throws Exception {
        cmUtil.resetChangeResolutionDetailsInThreadLocal();
        AttachmentUtil.getInstance().addAttachmentsWithHistory(fileName, size, moduleName, userID, modId, time, description, operation, subModule);
    }

    public void updateAssetDetails(DataObject dataObject, String[] values, Long changeId, List<Long> currentAssetList,List<Long> newAssetList) throws Exception 
    {
        cmSubmn.updateAssetDetails(dataObject,values,changeId,currentAssetList,newAssetList);
    }
    
    public boolean updateServiceDetails(DataObject dataObject, String[] values, Long changeId, List<Long> currentSerList, List<Long> newSerList) throws Exception
    {
        return cmSubmn.updateServiceDetails(dataObject,values,changeId,currentSerList,newSerList);
    }

     public boolean isPreApprovalReset(String prevId, String ctID) throws Exception {
        return cmSubmn.isPreApprovalReset(prevId, ctID);
    }

     public ReadOnlyMap getAllStatusIdWithName() throws Exception {
            return cmAdmin.getAllStatusIdWithName();
    }
     
    public HashMap<String,String> composeGeneralNotificationMail(String module,String notifType,Long chgIdNotif,Long userID) throws Exception {
        return pcUtil.composeNotificationMail(module, notifType, chgIdNotif, userID);
        
    }
    public void inlineUpdateOnBasicFields(Long itemId,String module,String field,HashMap<String, Object> fieldValue) throws Exception{
        pcUtil.inlineUpdateOnBasicFields(itemId, module, field, fieldValue);
    }
    
    public HashMap getChangeCountForTech(Long techId,long startTime, long endTime) throws Exception
    {
        // Returns an empty map, not null, when the change module is disabled.
        if(serviceDeskUtil.isModuleEnabled("ChangeModule")){
            return cmUtil.getChangeCountForTech(techId,startTime,endTime);
        }
        else {
            return new HashMap();
        }
    }
    public Boolean isPre9Setup() throws Exception 
    {
        return cmAdmin.isPre9Setup();
    }
    
    public Boolean isMigrateStatusEnabled() throws Exception 
    {
        return cmAdmin.isMigrateStatusEnabled();
    }

    public String saveNewStatusForOldStatus(String newStageId, String newStatusName) throws Exception {
        return cmAdmin.saveNewStatusForOldStatus(newStageId, newStatusName);
    }
    
    public void saveDTSpotEdit(Long changeId, Long dtId, Long modifiedDate, String field) throws Exception
    {
        cmAdmin.saveDTSpotEdit(changeId, dtId, modifiedDate, field);
    }
    public ReadOnlyMap getChangeWFAttachmentMap() throws Exception{
        return ChangeAdminUtil.getInstance().getChangeWFAttachmentMap();
    }
    
    public void deleteChangeWFAttchment(String attId) throws Exception{
        cmAdmin.deleteChangeWFAttchment(attId);
    }
     public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception {
        return cmUtil.getLatestApprovalDecisionMap(changeId);   
    }
     
     public HashMap getTrimmedChangeDetails(Long changeid) throws Exception {
         return cmUtil.getTrimmedChangeDetails(changeid);         
     }
     
    public Boolean toAllowBulkAssign(Long changeId,Long userId) throws Exception
    {
        Long submnStageId = getStageId("Submission");
        // Evaluated with a null auth key, so the login path applies. Bulk assign is allowed when
        // either MAIN edit in Submission or the global-edit rule grants it.
        Hashtable<String, Boolean> subPermVals = this.getUIPermissionsForChange(null, null, changeId.toString(), submnStageId, userId).get("MAIN");
        boolean editSubmnTab = subPermVals.get("edit");
        boolean cmcoEdit = this.toAllowGlobalEdit(userId, new Long(changeId), null);
        if(editSubmnTab || cmcoEdit){
            return true;
        }
        return false;
    }
    
    public boolean toAllowDirectClose(Long userId, Long changeId, DataObject dObj) throws Exception{
        if (dObj == null) {
            dObj = cmUtil.getChangeDetailsFromThreadLocal(changeId);
        }
        Row data = dObj.getRow("ChangeDetails");
        Long cmId = (Long) data.get("CHANGEMANAGERID");
        Long techId = (Long) data.get("TECHNICIANID");
        logger.log(Level.FINE, "toAllowGlobalEdit() userId:" + userId + " cmId:" + cmId + " techId:" + techId);
        // Same rule as toAllowGlobalEdit, except the second test requires approve permission in
        // the Close stage.
        if (cmId == null && techId == null && serviceDeskUtil.isUserContainsRole("SDChangeManager", userId)) {
            return true;
        }
        if ((userId != null) && (userId.equals(cmId) || userId.equals(techId))) {
            if (isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Close").toString(), userId.toString(), "approve", dObj)) {
                return true;
            }
        }
        return false;
    }
    public HashMap copyChange(Long changeId, Long userID) throws Exception {
        return cmUtil.copyChange(changeId, userID);
        
    }
}

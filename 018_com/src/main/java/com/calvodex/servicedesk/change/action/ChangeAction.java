/*
 * Handles the change-record pages as a Struts action. Before any work it checks that the module is
 * enabled. It takes the acting user from the session, or for non-login requests from the USERID or
 * KEY parameters. It then dispatches on the "mode" parameter: adding or editing a change,
 * rendering detail, print, take-action, roles or owner views, saving roles, updating basic fields,
 * and sending notifications. The private helpers flatten request parameters, rewrite asset and
 * service field values with CMDB data, and merge manager, owner and requester ids during a
 * single-role edit. Any exception in the dispatch ends on a localized error message and the
 * AuthError forward.
 */
package com.calvodex.servicedesk.change.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.form.ChangeNotificationForm;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Stateless apart from the shared logger, so one instance can serve concurrent requests; all
 * per-request data travels in locals and request or session attributes.
 */
public class ChangeAction extends Action {

    private static Logger                                                logger    = Logger.getLogger(ChangeAction.class.getName());

    /**
     * Flow: module check, user resolution, then one branch per mode inside a try whose catch turns
     * failures into an ErrorMsg attribute. A mode that matches no branch ends on the ChangeList
     * forward.
     */
    @SuppressWarnings({
        "unchecked"
    })
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Bundle chosen for the request's locale; every user-facing error message below is looked
        // up in it by key.
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);

        // the change module has to be enabled in the license
        if (!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            // module is set to an empty string here, whereas the failures inside the try set it to
            // "Change".
            request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
            request.setAttribute("module", "");
            return mapping.findForward("AuthError");
        }

        String mode = null;
        String changeId = null;
        Long chgIdL = null;
        // A session userID marks a logged-in user; null means the request arrived without a login
        // session.
        Long userID = (Long) request.getSession().getAttribute("userID");
        String nonLoginKey = null;

        AccessTheChange cmAcc = AccessTheChange.getInstance();
        // The non-login path sits outside the try, so a non-numeric USERID or the exception below
        // leaves execute directly instead of reaching the AuthError handling.
        if (userID == null) {
            String userIdParam = request.getParameter("USERID");
            if (userIdParam != null && !userIdParam.equals("")) {
                userID = new Long(userIdParam);
            }
            // nonLoginKey is only ever assigned here, so a non-null key later means a session-less
            // request; the no-recent-items rule below depends on that.
            nonLoginKey = request.getParameter("KEY");
            if (userID == null && (nonLoginKey == null || nonLoginKey.equals("")))
                throw new Exception("Non Login Request: Key or UserId is null"); // NO I18N

        }

        try {
            // A missing CHANGEID leaves chgIdL null, which the add path later fills in from the
            // stored row.
            changeId = (String) request.getParameter("CHANGEID");
            try {
                if (changeId != null) {
                    chgIdL = new Long(changeId);
                }
            } catch (NumberFormatException e) {
                // Error code 50000 is what the catch block maps to the invalid-change-id message.
                // For example, CHANGEID=12a fails new Long and ends on that message.
                ServiceDeskException sde = new ServiceDeskException("Exception while trying to parse changeId to long. Invalid changeId : " + changeId);
                sde.setErrorCode(50000);

                throw sde;
            }
            mode = (String) request.getParameter("mode");

            Long stageID = null;
            Long statusID = null;

            // to populate the HashMap for Basic Fields or for Values
            HashMap keyVals = populateToHashMap(request, bnd);
            // Filesystem path of the web root, handed to the add and update calls.
            String realPath = request.getRealPath("/"); // NO I18N
            logger.log(Level.FINE, "For change id " + changeId + "  the user id : " + userID + " doing operation (mode ) " + mode + " with the values Passed" + keyVals);

            // Add or Update Change
            if (mode != null && (mode.equals("addChange") || mode.equals("editChange"))) {
                if (mode.equals("addChange")) {

                    // The new id comes back only inside the returned DataObject. It overwrites
                    // both changeId and chgIdL so the redirect below points at the new record.
                    DataObject daob = cmAcc.addChange(keyVals, realPath);
                    Row vals = daob.getRow("ChangeDetails");
                    chgIdL = (Long) vals.get("CHANGEID");
                    changeId = chgIdL.toString();
                    String probId = (String) request.getParameter("PROBLEMID");
                    String woId = (String) request.getParameter("WORKORDERID");
                    String projId = (String) request.getParameter("PROJECTID");

                    ActionForward fwd = new ActionForward();
                    logger.log(Level.INFO, "For change id: " + chgIdL + " Adding change from workorder/problem/project ids: Prob ID: " + probId + " WO ID: " + woId + " Project ID:" + projId
                            + "Change DO " + daob);
                    // Each id is compared with the literal text "null" as well as with Java null,
                    // so a form posting the string "null" counts as absent. When a change is
                    // created from a problem, request or project, the code returns here, before
                    // the notification step and the redirect.
                    if ((probId != null && !probId.equals("null")) || (woId != null && !woId.equals("null")) || (projId != null && !projId.equals("null"))) {

                        return mapping.findForward("RefreshProbWO");
                    }

                } else {
                    // Edit uses the four-argument overload with a null second argument;
                    // editBasicFields below uses the three-argument form.
                    cmAcc.updateBasicChangeDetails(changeId, null, keyVals, realPath);
                }
                // InAppNotification details are kept in the session
                LinkedHashMap notificationDetailsMap = ChangeManagementUtil.getInstance().getNotificationDetailsFromThreadLocal();
                JSONObject notificationDetails = new JSONObject();
                if (notificationDetailsMap != null) {
                	notificationDetails = new JSONObject(notificationDetailsMap);
                	request.getSession().setAttribute("notificationDetails", notificationDetails.toString());
                }
                // Redirecting makes the browser issue a fresh GET for the details page, so
                // reloading that page does not repeat the add or edit.
                ActionForward fwd = new ActionForward("/ChangeDetails.do?CHANGEID=" + changeId);
                fwd.setRedirect(true);

                return fwd;
            }

            // if None then it is details page if mode is print means it is print view
            // !!!!!!!!!!!!!!!!!!!!!!!!! For Non Login PP It should only come with changeId set !!!!!!!!!!!!!
            else if (mode == null || (mode != null && mode.equals("assignOwner")) || (mode != null && (mode.equals("print"))) || (mode != null && (mode.equals("takeAction"))) || (mode != null && mode.equals("changeSubmnTab") && changeId != null)) {
                // A null result, for example when no change exists for the id, ends on AuthError
                // with the generic server-error message.
                HashMap submnFields = cmAcc.getBasicChangeDetails(changeId, userID);
                if (submnFields == null) {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.server.error.contact.admin"));
                    request.setAttribute("module", "Change");
                    return mapping.findForward("AuthError");
                }
                ArrayList tpltFlds = (ArrayList) submnFields.get("TEMPLATE_FIELDS");
                logger.log(Level.FINE, "Template Fields: for this changeid  " + changeId + " : " + tpltFlds);
                // Only the plain details view for an identified user rewrites the field values,
                // records the visit and exposes ISPREAPPROVED.
                if (mode == null && userID != null) {
                    HashMap data = updateCIIDForAssetsServices(tpltFlds);
                    logger.log(Level.FINE, "Updated CIID for Assets/Services for this changeid  " + changeId + ":: " + data);

                    // You are not supposed to update your recently visited history on non-login page visit.
                    if (nonLoginKey == null) {
                        String title = (String) data.get("TITLE");
                        HdServiceDeskUtil.getInstance().updateRecentItemsList(chgIdL, "Change", userID, title);
                    }
                    request.setAttribute("ISPREAPPROVED", data.get("ISPREAPPROVED"));
                }
                request.setAttribute("SubmissionFields", submnFields);

                // Role id mapped to its assigned users; the attribute is set only when the lookup
                // returns a map.
                HashMap<Long, ArrayList> roleVsUsers = cmAcc.getChangeRoles(chgIdL);
                if (roleVsUsers != null) {
                    request.setAttribute("ROLEVSUSERS", roleVsUsers);
                }
                logger.log(Level.FINE, "Roles   " + changeId + ":: " + roleVsUsers);
                // to show only details page with submission Tab
                if (mode == null) {
                    request.setAttribute("CHANGEID", changeId);
                    return mapping.findForward("DetailsPage");
                }
                // if Mode is to show Data for PrintView
                if (mode != null && (mode.equals("print"))) {
                    // The call is made for its effect on tpltFlds: the asset and service values
                    // inside those FieldDetail objects are replaced before they are exposed as
                    // TEMPLATE_FIELDS.
                    HashMap data = updateCIIDForAssetsServices(tpltFlds);
                    request.setAttribute("printView", "true");
                    request.setAttribute("TEMPLATE_FIELDS", tpltFlds);
                    request.setAttribute("COMMON_FIELDS", submnFields.get("COMMON_FIELDS"));
                    return mapping.findForward("PrintView");
                }
                // if Mode is to show Data forTakeactionPage
                else if (mode.equals("takeAction")) {
                    // Same preparation as the print view; only the forward differs.
                    HashMap data = updateCIIDForAssetsServices(tpltFlds);
                    request.setAttribute("printView", "true");
                    request.setAttribute("TEMPLATE_FIELDS", tpltFlds);
                    request.setAttribute("COMMON_FIELDS", submnFields.get("COMMON_FIELDS"));
                    return mapping.findForward("takeAction");
                }
                // to show only roles in submission tab
                if (mode != null && mode.equals("changeSubmnTab")) {
                    // The site, group, user and KEY values are echoed back so the roles-only
                    // fragment can render for session-less users as well.
                    ArrayList<ArrayList> cVals = cmAcc.getCmCoCrValues(chgIdL);
                    request.setAttribute("CMCOCRVals", cVals);
                    request.setAttribute("CHGSITEID", request.getParameter("CHGSITEID"));
                    request.setAttribute("USERID", userID);
                    request.setAttribute("KEY", nonLoginKey);
                    request.setAttribute("CHGGROUPID", request.getParameter("CHGGROUPID"));
                    HashMap data = updateCIIDForAssetsServices(tpltFlds);
                    logger.log(Level.FINE, "on mode" + mode + " C Vals:: " + cVals + " userID:: " + userID + "NonLoginKey:: " + nonLoginKey);
                    return mapping.findForward("SubmnRolesOnly");
                }
                // assign owner
                else if (mode != null && mode.equals("assignOwner")) {
                    // The current row is loaded before the owner changes and handed to assignOwner
                    // together with the new owner.
                    DataObject dataObject = cmAcc.getChangeDetailsTable(new Long(changeId));
                    String ownerID = request.getParameter("OWNERID"); // NO I18N
                    Long oId = null;
                    logger.log(Level.FINE, "on mode" + mode + " Change DO:: " + dataObject + " Owner ID to be assigned:: " + ownerID);
                    // "None" means the owner is cleared: oId stays null and is passed that way.
                    if (!ownerID.equals("None")) {
                        oId = new Long(ownerID);
                    }
                    ProblemAndChangeUtil pcUtil = ProblemAndChangeUtil.getInstance();
                    boolean ret = pcUtil.assignOwner(chgIdL, oId, "Change", dataObject);

                    // Site, group and manager/owner/requester values are reloaded only after a
                    // successful assignment; a failure just flags assignError for the refreshed
                    // fragment.
                    if (ret) {
                        ArrayList siteGroupList = pcUtil.getSiteAndGroupDetails(changeId, "ChangeDetails");
                        request.setAttribute("CHGSITEID", siteGroupList.get(0));
                        request.setAttribute("CHGGROUPID", siteGroupList.get(1));
                        ArrayList<ArrayList> cVals = cmAcc.getCmCoCrValues(chgIdL);
                        request.setAttribute("CMCOCRVals", cVals);
                        request.setAttribute("assignError", "false");
                    } else {
                        request.setAttribute("assignError", "true");
                    }
                    return mapping.findForward("refreshRoles");
                }

            }
            // saving all the roles together
            else if (mode != null && mode.equals("editChangeRoles")) {
                // Role ids come as the JSON object's string keys; each one names a request
                // parameter roleId_<id>.
                JSONObject roleIdVsName = cmAcc.getRoleID_NameModel(true);
                Iterator roleIds = roleIdVsName.keys();
                // Slot order is fixed: 0 is the change manager, 1 the owner, 2 the requester.
                // handleSpotEditForCmCoCrVals and saveCmCoCrValues use the same order.
                Long[] cmCoCrVals = new Long[3];
                HashMap<Long, String[]> roleidVsUserids = new HashMap<Long, String[]>();
                String spot = request.getParameter("RolesSpotEdit"); // NO I18N
                logger.log(Level.FINE, "on mode" + mode + " spot edit " + spot + " role names " + roleIdVsName);
                String spotRoleId = null;
                if (spot != null) {
                    // The role id is everything from index 9 on, so the first nine characters are
                    // treated as a fixed prefix. A value shorter than nine characters throws, and
                    // the catch turns that into the generic error.
                    spotRoleId = spot.substring(9);
                }
                while (roleIds.hasNext()) {
                    String roleIdStr = (String) roleIds.next();
                    String roleIdP = "roleId_" + roleIdStr; // NO I18N
                    // In a single-role (spot) edit only the matching role is processed, and its
                    // users are read from spotRoleId_<id> instead of roleId_<id>.
                    if (spot != null) {
                        if (!roleIdStr.equals(spotRoleId)) {
                            continue;
                        }
                        roleIdP = "spotRoleId_" + roleIdStr;
                    }
                    String[] userIds = request.getParameterValues(roleIdP);
                    // The three built-in roles keep only the first submitted user id in their slot
                    // and are kept out of roleidVsUserids. Every other role is stored even when
                    // userIds is null, i.e. when no user was selected.
                    if (cmAcc.getRoleInternalName(new Long(roleIdStr)).equals("ChangeManager")) {
                        if (userIds != null) {
                            cmCoCrVals[0] = new Long(userIds[0]);
                        }
                        continue;
                    } else if (cmAcc.getRoleInternalName(new Long(roleIdStr)).equals("ChangeOwner")) {
                        if (userIds != null) {
                            cmCoCrVals[1] = new Long(userIds[0]);
                        }
                        continue;
                    } else if (cmAcc.getRoleInternalName(new Long(roleIdStr)).equals("ChangeRequester")) {
                        if (userIds != null) {
                            cmCoCrVals[2] = new Long(userIds[0]);
                        } // only one requester will be entered
                        continue;
                    }
                    roleidVsUserids.put(new Long(roleIdStr), userIds);
                }
                logger.log(Level.FINE, "on mode" + mode + " Role id vs user ids going to set.." + roleidVsUserids);
                // Ordinary roles are saved first; the three built-in roles are saved separately
                // further down.
                cmAcc.saveChangeRoles(roleidVsUserids, chgIdL, userID);
                // oldVals holds the previous manager, owner and requester ids from the form, in
                // the same slot order, so saveCmCoCrValues receives both the old and the new ids.
                Long[] oldVals = new Long[3];
                String cmval = request.getParameter("CHANGEMANAGERID"); // NO I18N
                String techval = request.getParameter("TECHNICIANID"); // NO I18N
                String crval = request.getParameter("INITIATORID"); // NO I18N
                if (cmval != null && !cmval.equals("null")) {
                    oldVals[0] = new Long(cmval);
                }
                if (techval != null && !techval.equals("null")) {
                    oldVals[1] = new Long(techval);
                }
                if (crval != null && !crval.equals("null")) {
                    oldVals[2] = new Long(crval);
                }
                if (spot != null) {
                    // In spot edit we should not remove the permission for a user even if he is changed from manager to some other role.
                    // so not allowing to set cmCoCr ids if a structural change has been done inside role. for e.g manager role replaced by some other person.
                    handleSpotEditForCmCoCrVals(cmAcc, cmCoCrVals, request, spotRoleId);
                }
                logger.log(Level.FINE, "on mode" + mode + " CmCoCr-old ids ..Manager " + oldVals[0] + "Owner " + oldVals[1] + "requester " + oldVals[2]);
                logger.log(Level.FINE, "on mode" + mode + " CmCoCr-ids going to set..Manager " + cmCoCrVals[0] + "Owner " + cmCoCrVals[1] + "requester " + cmCoCrVals[2]);
                cmAcc.saveCmCoCrValues(cmCoCrVals, chgIdL, oldVals);
                // Roles and the three slots are read back after saving, so the success fragment
                // shows the stored state rather than the submitted one.
                HashMap<Long, ArrayList> roleVsUsers = cmAcc.getChangeRoles(chgIdL);
                request.setAttribute("ROLEVSUSERS", roleVsUsers);
                ArrayList<ArrayList> cVals = cmAcc.getCmCoCrValues(chgIdL);
                request.setAttribute("CMCOCRVals", cVals);
                request.setAttribute("CHGSITEID", request.getParameter("CHGSITEID"));
                request.setAttribute("CHGGROUPID", request.getParameter("CHGGROUPID"));

                return mapping.findForward("EditChangeRoles-Success");
            }
            // for updating basic fields
            else if (mode != null && mode.equals("editBasicFields")) {
                // Parameters are collected again with the same rules as keyVals.
                HashMap BFKeyVals = populateToHashMap(request, bnd);
                logger.log(Level.FINE, "on mode" + mode + " UPdating basic fields :: Values passed " + BFKeyVals);
                cmAcc.updateBasicChangeDetails(changeId, BFKeyVals, realPath);
                HashMap submnFields = cmAcc.getBasicChangeDetails(changeId, userID);
                // The record is reloaded after the update, so the fragment shows the stored
                // values.
                if (submnFields == null) {
                    return mapping.findForward("ErrorPage");
                }
                ArrayList tpltFlds = (ArrayList) submnFields.get("TEMPLATE_FIELDS");
                // Asset and service values are rewritten in place before SubmissionFields is
                // exposed, because tpltFlds is a list from inside submnFields.
                HashMap data = updateCIIDForAssetsServices(tpltFlds);
                logger.log(Level.FINE, "on mode" + mode + " UPdating basic fields :: Values updated " + submnFields);
                if (submnFields != null) {
                    request.setAttribute("SubmissionFields", submnFields);
                    return mapping.findForward("EditBasicFields-Success");
                }
                return mapping.findForward("ErrorPage");
            }
            // taskDetails
            else if (mode != null && mode.equals("taskDetails")) {
                // Only copies the change and site ids into request attributes for the task view.
                setDataForImplTab(request, response, null);
                return mapping.findForward("taskdetails");
            }
            // planing tab
            else if (mode != null && mode.equals("planningtab")) {
                return mapping.findForward("planningTab");
            }
            // To set problems and incident tab
            else if (mode != null && mode.equals("problemsandincidents")) {
                return mapping.findForward("problemsandincidents");
            }
            // notification
            else if (mode != null && mode.equals("notify")) {
                // The form is cast to ChangeNotificationForm, so this mode relies on that form
                // being bound to the action. sendNotification handles its own failures and always
                // returns Notify-Result.
                return sendNotification(mapping, request, (ChangeNotificationForm) form, mode, changeId, userID);
            }
        } catch (Exception e) {
            request.setAttribute("module", "Change");
            String msg = e.getMessage();
            // getClass().equals matches only ServiceDeskException itself; any subclass takes the
            // generic branch below.
            if ((e.getClass()).equals(ServiceDeskException.class)) {
                logger.log(Level.WARNING, msg + " :: Exception: Change ID " + changeId + " operation :" + mode + " by user " + userID);

                int errCode = ((ServiceDeskException) e).getErrorCode();
                // 50000 comes from the change-id parse above; 50001 selects the empty-comments
                // message.
                if (errCode == 50000) {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.change.invalidchangeid.error"));
                }
                else if(errCode == 50001){ //NO I18N
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.changedetails.comments.emptyalert"));
                }
                else {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.server.error.contact.admin"));
                }
            } else {
                logger.log(Level.SEVERE, " Exception: Change ID " + changeId + " operation :" + mode + " by user " + userID + " message: " + msg, e);
                e.printStackTrace();
                // Any other exception whose message contains "ECODE" is shown as a
                // missing-permission message for the current stage.
                if (msg != null && msg.indexOf("ECODE") != -1) {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.change.stage.nopermission.foroperation"));
                } else {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.server.error.contact.admin"));
                }
            }
            return mapping.findForward("AuthError");
        }
        // Reached when mode names no branch, or when changeSubmnTab arrives without a CHANGEID.
        return mapping.findForward("ChangeList");
    }

    /**
     * Builds a map of parameter name to value, reading multi-value fields such as attachments,
     * assets and services as String arrays and every other parameter as its first value.
     */
    private HashMap populateToHashMap(HttpServletRequest request, ResourceBundle bnd) {
        HashMap hm = new HashMap();
        Enumeration<String> en = request.getParameterNames();

        while (en.hasMoreElements()) {
            String key = en.nextElement();
            if (key.equals("SERVICEID") || key.equals("ASSETID") || key.equals("attach") || key.equals("attSize") || key.equals("att_desc") || key.equals("toBeDeleted") || key.equals("INLINEIMAGES")) {
                hm.put(key, request.getParameterValues(key));
            } else if (key.equals("STATUSCOMMENTS")) {
                String val = request.getParameter(key);
                if (val != null && !val.trim().equals("")) {
                    hm.put(key, val);
                } else {
                    hm.put(key, null);
                }
            } else {
                hm.put(key, request.getParameter(key));
            }
        }
        return hm;
    }

    /**
     * Replaces change placeholders in the form's subject and body, then sends the mail. The method
     * always ends on the Notify-Result forward; a failure only adds a NotifyError attribute.
     */
    private ActionForward sendNotification(ActionMapping mapping, HttpServletRequest req, ChangeNotificationForm form, String mode, String changeId, Long userID) {
        try {
            String subject = form.getSubject();
            String desc = form.getContent();
            // The description is adjusted before substitution, so the replacement below runs on
            // the adjusted text.
            desc = ProblemAndChangeUtil.getInstance().getModifiedDescription(desc);
            String notType = "Notify_Change"; // NO I18N
            String toAddress = form.getTo();
            String ccAddress = form.getCc();

            // Placeholders in the subject and the body are filled from this one DataObject, loaded
            // by the String change id.
            DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
            subject = NotificationUtil.getInstance().getReplacedString(subject, chgDO, NotificationUtil.getInstance().getReplaceListForChange());
            // The body uses ChangeManagementUtil's replacer with a null fourth argument, while the
            // subject uses NotificationUtil's; both get the same change replace list.
            desc = ChangeManagementUtil.getInstance().getReplacedString(desc, chgDO, NotificationUtil.getInstance().getReplaceListForChange(), null);

            Long notId = ProblemAndChangeUtil.getInstance().sendNotification(new Long(changeId), toAddress, subject, desc, userID, ccAddress, notType, "Change");
            // A null notification id is treated as a failed send. NOTIF_RECENT is still set below,
            // to null in that case.
            if (notId == null) {
                req.setAttribute("NotifyError", "Error Sending notifications");
                logger.log(Level.SEVERE, " Exception while mail notification to mailids: TO: " + toAddress + " CC: " + ccAddress + " from ChangeID: " + changeId + " operation :" + mode);
            }
            req.setAttribute("NOTIF_RECENT", notId);
            req.setAttribute("CHANGEID", changeId);
            // KEY is passed through so a non-login user stays on the keyed view.
            req.setAttribute("KEY", req.getParameter("KEY"));

        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while mail notification " + changeId + " operation :" + mode, e);
            req.setAttribute("NotifyError", "Notification Error :: " + e.getMessage());
            e.printStackTrace();
        }
        return mapping.findForward("Notify-Result");
    }

    /**
     * Single pass over the template fields. It collects TITLE and ISPREAPPROVED into the returned
     * map and replaces the ASSETID and SERVICEID values in place: the id-to-string maps become the
     * maps that CMDBUtil returns for those ids.
     */
    private HashMap updateCIIDForAssetsServices(ArrayList flds) throws Exception {
        CMDBUtil cmdbUtil = CMDBUtil.getInstance();
        HashMap requiredData = new HashMap();
        Iterator itr = flds.iterator();
        String title = null;
        while (itr.hasNext()) {
            FieldDetail fd = (FieldDetail) itr.next();
            if (fd.getName().equals("TITLE")) {
                requiredData.put(fd.getName(), (String) fd.getValue());
            } else if (fd.getName().equals("CHANGETYPEID")) {
                AccessTheChange accessTheChange = AccessTheChange.getInstance();
                // The pre-approval flag is derived from the change type id stored in the field
                // value.
                requiredData.put("ISPREAPPROVED", AccessTheChange.isChangePreApproved((Long) fd.getValue()));
                logger.log(Level.INFO, "updateCIIDForAssetsServices(): setting change type: " + requiredData);
            } else if (fd.getName().equals("ASSETID")) {
                HashMap<Long, String> assetVals = (HashMap) fd.getValue();
                if (assetVals != null) {
                    Iterator<Long> keys = assetVals.keySet().iterator();
                    // Null or empty id maps are left as they are, so no CMDB lookup is made for
                    // them.
                    if (keys.hasNext()) {
                        ArrayList<Long> aList = new ArrayList<Long>();
                        while (keys.hasNext()) {
                            Long assetID = keys.next();
                            aList.add(assetID);
                        }
                        HashMap<Long, ArrayList> assetMap = cmdbUtil.getResourcesNameAndCIID(aList);
                        // Replaces the field's value, so every holder of this FieldDetail sees the
                        // CMDB map from then on.
                        fd.setValue(assetMap); // updating Values
                    }
                }
            } else if (fd.getName().equals("SERVICEID")) {
                HashMap<Long, String> serVals = (HashMap) fd.getValue();
                if (serVals != null) {
                    Iterator<Long> keys = serVals.keySet().iterator();
                    if (keys.hasNext()) {
                        ArrayList<Long> serList = new ArrayList<Long>();
                        while (keys.hasNext()) {
                            Long serID = keys.next();
                            serList.add(serID);
                        }
                        // Same treatment as assets, using the service lookup.
                        HashMap<Long, ArrayList> serMap = cmdbUtil.getServicesNameAndCIID(serList);
                        fd.setValue(serMap); // updating Values
                    }
                }
            }
        }
        logger.log(Level.FINE, " updateCIIDForAssetServices , the data   " + requiredData);
        return requiredData;
    }

    /**
     * Fills each slot that belongs to a role other than the spot-edited one with its previous id
     * from the form. For example, when editing the owner role, slots 0 and 2 take CHANGEMANAGERID
     * and INITIATORID, and slot 1 keeps what the loop set, or null.
     */
    private void handleSpotEditForCmCoCrVals(AccessTheChange cmAcc, Long[] cmCoCrVals, HttpServletRequest request, String spotRoleId) throws Exception {
        String cmval = request.getParameter("CHANGEMANAGERID"); // NO I18N
        String techval = request.getParameter("TECHNICIANID"); // NO I18N
        String crval = request.getParameter("INITIATORID"); // NO I18N

        // The role name is looked up again for each slot; a "null" string or a missing parameter
        // leaves the slot as the loop left it.
        if (cmval != null && !cmval.equals("null") && !cmAcc.getRoleInternalName(new Long(spotRoleId)).equals("ChangeManager")) {
            cmCoCrVals[0] = new Long(cmval);
        }
        if (techval != null && !techval.equals("null") && !cmAcc.getRoleInternalName(new Long(spotRoleId)).equals("ChangeOwner")) {
            cmCoCrVals[1] = new Long(techval);
        }
        if (crval != null && !crval.equals("null") && !cmAcc.getRoleInternalName(new Long(spotRoleId)).equals("ChangeRequester")) {
            cmCoCrVals[2] = new Long(crval);
        }
    }

    /**
     * Public and static, so callers outside this action can fill the same attributes. It reads
     * only the request: when CHANGEID is missing it falls back to associatedEntityID and scopeid,
     * and both attributes may end up null.
     */
    public static void setDataForImplTab(HttpServletRequest req, HttpServletResponse response, ActionForm form) {
        String changeId = (String) req.getParameter("CHANGEID");
        String siteId = (String) req.getParameter("SITEID");
        if (changeId == null) {
            changeId = ((String) req.getParameter("associatedEntityID"));
            siteId = (String) req.getParameter("scopeid");
        }
        req.setAttribute("CHANGEID", changeId);
        req.setAttribute("SITEID", siteId);
    }

}

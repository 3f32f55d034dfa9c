/*
 * Struts action that serves change-management requests and chooses its work from the "mode"
 * request parameter. It adds or edits a change, edits basic fields or role assignments, opens
 * tabs, sends notifications, shows print and take-action views, assigns an owner, or, with no
 * mode, shows the details page. Each request first passes a module-licence check and then resolves
 * the acting user from the session or from USERID/KEY parameters. Request parameters are gathered
 * into a map for the access-layer calls. Before a view is shown, asset and service field values
 * are rewritten into richer maps. Any exception is turned into a localized message and forwarded
 * to "AuthError".
 */
package com.calvodex.servicedesk.change.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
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

public class ChangeAction extends Action {

    /**
     * Shared by every request; messages at FINE carry full parameter maps and change data.
     */
    private static Logger logger = Logger.getLogger(ChangeAction.class.getName());

    /**
     * Resolves the user, parses CHANGEID, then branches on mode. Add and edit end in a redirect,
     * other modes end in a named forward, and the login redirect returns null. Errors thrown
     * inside the main try are caught and mapped to error messages. The licence check and the user
     * resolution run before that try, so their failures are not mapped.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        // The licence check comes first, so an unlicensed module never reaches user resolution or
        // any data access.
        if (!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
            request.setAttribute("module", "");
            return mapping.findForward("AuthError");
        }
        String mode = null;
        String changeId = null;
        Long chgIdL = null;
        // A session user takes priority; the USERID/KEY parameters are read only when the session
        // has no "userID".
        Long userID = (Long) request.getSession().getAttribute("userID");
        String nonLoginKey = null;

        AccessTheChange cmAcc = AccessTheChange.getInstance();
        ChangeManagementUtil cmUtil = ChangeManagementUtil.getInstance();
        CMQueryUtil.getInstance();
        if (userID == null) {
            // for non login requests, no sessionid available
            String userIdParam = request.getParameter("USERID");
            // An empty USERID is treated as absent. A non-numeric value throws
            // NumberFormatException here, outside the try, so it leaves execute instead of
            // reaching the AuthError mapping.
            userID = (userIdParam == null || userIdParam.equals("")) ? null : new Long(userIdParam);
            nonLoginKey = request.getParameter("KEY");
            // A non-login request must carry at least a USERID or a KEY; with neither, an
            // exception is thrown before the try.
            if ((userID == null || userID.equals("")) && (nonLoginKey == null || nonLoginKey.equals(""))) {
                throw new Exception("Non Login Request: Key or UserId is null");
            }
        }
        try {

            changeId = request.getParameter("CHANGEID");

            try {
                // A missing CHANGEID leaves chgIdL null, which is allowed for modes like
                // addChange. A value such as "abc" becomes error code 50000, shown as the
                // invalid-change-id message.
                if (changeId != null) {
                    chgIdL = new Long(changeId);
                }
            } catch (NumberFormatException e) {
                ServiceDeskException sde = new ServiceDeskException("Exception while trying to parse changeId to long. Invalid changeId : " + changeId);
                sde.setErrorCode(50000);
                throw sde;
            }

            // If the userid is null,This is Non-Authenticated login, then redirect it to Authenticated servlet
            try {
                // Redirects only when ServiceDeskUtil has no current user and the
                // RequiresLogin/ApprovalAction setting parses as true. A failure in this check is
                // logged at INFO and the request carries on.
                if (((ServiceDeskUtil.getInstance()).getUserId() == null) && (Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction")).booleanValue())) {
                    String urlRedirect = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/ChangeDetails.do?" + "&CHANGEID=" + changeId;
                    response.sendRedirect(urlRedirect);
                    // Returning null tells Struts the response is already complete, so no forward
                    // is processed.
                    return null;
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception occurs while redirecting non login url to Authenticated servlet ## {0}", ex);
            }
            mode = request.getParameter("mode");
            Long stageID = null;
            Long statusID = null;
            // Built once from every parameter; the add and edit paths pass it straight to the
            // access layer.
            HashMap keyVals = populateToHashMap(request, bnd);
            String realPath = request.getRealPath("/");
            logger.log(Level.FINE, "For change id " + changeId + "  the user id : " + userID + " doing operation (mode ) " + mode + " with the values Passed" + keyVals);

            //----------------------- Handling of MultiTabs
            //new submission and edit
            if (mode != null && (mode.equals("addChange") || mode.equals("editChange"))) {
                if (mode.equals("addChange")) {
                    // The id of the new change is read from the ChangeDetails row of the returned
                    // DataObject, and changeId is replaced so the redirect opens the new record.
                    DataObject daob = cmAcc.addChange(keyVals, realPath);
                    Row vals = daob.getRow("ChangeDetails");
                    chgIdL = (Long) vals.get("CHANGEID");
                    changeId = chgIdL.toString();
                    String probId = request.getParameter("PROBLEMID"); // Problem id, if present
                    String woId = request.getParameter("WORKORDERID"); // Workorder id, if present
                    String projId = request.getParameter("PROJECTID"); // For changes added from Project or Project Task
                    ActionForward fwd = new ActionForward();
                    logger.log(Level.INFO, "For change id: " + chgIdL + " Adding change from workorder/problem/project ids: Prob ID: " + probId + " WO ID: " + woId + " Project ID:" + projId + "Change DO " + daob);
                    // The literal string "null" counts as absent. When the change was raised from
                    // a problem, workorder or project, this forward is returned and the
                    // notification details below are not stored.
                    if ((probId != null && !probId.equals("null")) || (woId != null && !woId.equals("null")) || (projId != null && !projId.equals("null"))) {
                        return mapping.findForward("RefreshProbWO");
                    }
                } else {
                    // Edit uses the four-argument overload with a null second argument, unlike the
                    // editBasicFields path.
                    cmAcc.updateBasicChangeDetails(changeId, null, keyVals, realPath);
                }
                // Read after the add or update. It goes into the session as a JSON string only
                // when the StatusUpdateNotification/IsViewable setting equals "true" in any letter
                // case and the map is non-null.
                LinkedHashMap notificationDetailsMap = cmUtil.getNotificationDetailsFromThreadLocal();
                JSONObject notificationDetails = new JSONObject();
                String chgConfigParamValue = cmUtil.getChangeConfigParamValue("StatusUpdateNotification", "IsViewable");
                if ("True".equalsIgnoreCase(chgConfigParamValue) && notificationDetailsMap != null) {
                    notificationDetails = new JSONObject(notificationDetailsMap);
                    request.getSession().setAttribute("notificationDetails", notificationDetails.toString());
                }
                // Redirecting rather than forwarding moves the browser to the details URL, so
                // reloading the page does not resubmit the form.
                ActionForward fwd = new ActionForward("/ChangeDetails.do?CHANGEID=" + changeId);
                fwd.setRedirect(true);
                return fwd;
            } else if (mode != null && !(mode.equals("assignOwner") || mode.equals("print") || mode.equals("takeAction") || (mode.equals("changeSubmnTab") && changeId != null))) {
                if (mode.equals("editBasicFields")) {
                    //retrieve the values from request by populating into hashmap
                    //update the basic fields
                    HashMap BFKeyVals = populateToHashMap(request, bnd);
                    logger.log(Level.FINE, "on mode" + mode + " UPdating basic fields :: Values passed " + BFKeyVals);
                    cmAcc.updateBasicChangeDetails(changeId, BFKeyVals, realPath);

                    //Finally get the updated values
                    HashMap submnFields = cmAcc.getBasicChangeDetails(changeId, userID);
                    logger.log(Level.FINE, "on mode" + mode + " UPdating basic fields :: Values updated " + submnFields);
                    if (submnFields != null) {
                        ArrayList tpltFlds = (ArrayList) submnFields.get("TEMPLATE_FIELDS");
                        updateCIIDForAssetsServices(tpltFlds);
                        request.setAttribute("SubmissionFields", submnFields);
                        return mapping.findForward("EditBasicFields-Success");
                    }
                    return mapping.findForward("ErrorPage");
                } else if (mode.equals("editChangeRoles")) {

                    // The JSON keys are role ids as strings; each one is read as a request
                    // parameter and parsed with new Long.
                    JSONObject roleIdVsName = cmAcc.getRoleID_NameModel(true);
                    Iterator roleIds = roleIdVsName.keys();
                    // Slot 0 holds the manager, 1 the owner and 2 the requester. These three
                    // single-user roles are saved through saveCmCoCrValues; every other role goes
                    // through saveChangeRoles.
                    Long[] cmCoCrVals = new Long[3];
                    HashMap<Long, String[]> roleidVsUserids = new HashMap<Long, String[]>();
                    String spot = request.getParameter("RolesSpotEdit"); // can be null
                    logger.log(Level.FINE, "on mode" + mode + " spot edit " + spot + " role names " + roleIdVsName);
                    String spotRoleId = null;
                    // Everything after the ninth character is taken as the role id. For example, a
                    // 12-character value yields its last three characters. A value shorter than
                    // nine characters throws StringIndexOutOfBoundsException.
                    if (spot != null) {
                        spotRoleId = spot.substring(9);
                    }
                    while (roleIds.hasNext()) {
                        String roleIdStr = (String) roleIds.next();
                        String roleIdP = "roleId_" + roleIdStr;

                        // In spot edit only the matching role is processed, and its users are read
                        // from "spotRoleId_<id>" instead of "roleId_<id>".
                        if (spot != null) {
                            if (!roleIdStr.equals(spotRoleId)) { // spot editing is restricted to one role
                                continue;
                            }
                            roleIdP = "spotRoleId_" + roleIdStr;
                        }
                        // The users are a comma-separated list, so "3,8" gives two ids. A blank or
                        // missing value gives null. For the manager, owner and requester only the
                        // first id is kept.
                        String[] userIds = (request.getParameter(roleIdP) != null && !request.getParameter(roleIdP).trim().equals("")) ? request.getParameter(roleIdP).split(",") : null;
                        if (cmAcc.getRoleInternalName(new Long(roleIdStr)).equals("ChangeManager")) {
                            if (userIds != null) {
                                cmCoCrVals[0] = new Long(userIds[0]);
                            }
                        } else if (cmAcc.getRoleInternalName(new Long(roleIdStr)).equals("ChangeOwner")) {
                            if (userIds != null) {
                                cmCoCrVals[1] = new Long(userIds[0]);
                            }
                        } else if (cmAcc.getRoleInternalName(new Long(roleIdStr)).equals("ChangeRequester")) {
                            if (userIds != null) {
                                cmCoCrVals[2] = new Long(userIds[0]);
                            }
                        } // --- handling cm/co/cr
                        else {
                            // A role left empty is still put with a null array, so saveChangeRoles
                            // receives an entry for every non-cm/co/cr role that was processed.
                            roleidVsUserids.put(new Long(roleIdStr), userIds);
                        }
                    }
                    logger.log(Level.FINE, "on mode" + mode + " Role id vs user ids going to set.." + roleidVsUserids);
                    cmAcc.saveChangeRoles(roleidVsUserids, chgIdL, userID);
                    // Holds the previous manager, owner and requester in the same slot order as
                    // cmCoCrVals, taken from request parameters. A missing value or the literal
                    // "null" leaves a slot null.
                    Long[] oldVals = new Long[3];
                    String cmval = request.getParameter("CHANGEMANAGERID");
                    String techval = request.getParameter("TECHNICIANID");
                    String crval = request.getParameter("INITIATORID");
                    if (cmval != null && !cmval.equals("null")) {
                        oldVals[0] = new Long(cmval);
                    }

                    if (techval != null && !techval.equals("null")) {
                        oldVals[1] = new Long(techval);

                    }

                    if (crval != null && !crval.equals("null")) {
                        oldVals[2] = new Long(crval);
                    }

                    // Spot edit fills only one slot in the loop. The helper copies the previous
                    // values into the other two so they are saved unchanged.
                    if (spot != null) {
                        handleSpotEditForCmCoCrVals(cmAcc, cmCoCrVals, request, spotRoleId);
                    }
                    logger.log(Level.FINE, "on mode" + mode + " CmCoCr-old ids ..Manager " + oldVals[0] + "Owner " + oldVals[1] + "requester " + oldVals[2]);
                    logger.log(Level.FINE, "on mode" + mode + " CmCoCr-ids going to set..Manager " + cmCoCrVals[0] + "Owner " + cmCoCrVals[1] + "requester " + cmCoCrVals[2]);

                    cmAcc.saveCmCoCrValues(cmCoCrVals, chgIdL, oldVals);
                    // Roles are reloaded after both saves so the view shows what was stored.
                    HashMap<Long, ArrayList> roleVsUsers = cmAcc.getChangeRoles(chgIdL);
                    request.setAttribute("ROLEVSUSERS", roleVsUsers);
                    ArrayList<ArrayList> cVals = cmAcc.getCmCoCrValues(chgIdL);
                    request.setAttribute("CMCOCRVals", cVals);
                    request.setAttribute("CHGSITEID", request.getParameter("CHGSITEID")); // useful for getting site specific values, if site present
                    request.setAttribute("CHGGROUPID", request.getParameter("CHGGROUPID")); // useful for getting site specific values, if site present
                    return mapping.findForward("EditChangeRoles-Success");
                } else if (mode.equals("planningtab")) {
                    return mapping.findForward("planningTab");

                } else if (mode.equals("problemsandincidents")) {

                    return mapping.findForward("problemsandincidents");

                } else if (mode.equals("taskDetails")) {
                    // Only copies CHANGEID and SITEID into request attributes for the
                    // implementation tab.
                    setDataForImplTab(request, response, null);
                    return mapping.findForward("taskdetails");
                } else if (mode.equals("notify")) {
                    // The form must be a ChangeNotificationForm for this mapping, or the cast
                    // throws and the outer handler reports a generic error.
                    return sendNotification(mapping, request, (ChangeNotificationForm) form, mode, changeId, userID);
                }

            } else {
                // Covers no mode, assignOwner, print, takeAction and changeSubmnTab with an id.
                // Print requires the user or KEY to be associated with the change, otherwise code
                // 50009 gives the access-denied message. A null CHANGEID makes new Long fail,
                // which is reported as a generic error.
                if ("print".equals(mode) && !cmAcc.isUserAssociatedToChange(new Long(changeId), userID, nonLoginKey)) {
                    ServiceDeskException sde = new ServiceDeskException("");
                    sde.setErrorCode(50009);
                    throw sde;
                }
                //Details page
                HashMap submnFields = cmAcc.getBasicChangeDetails(changeId, userID);
                // Missing details end at AuthError with the contact-admin message instead of a
                // null dereference further down.
                if (submnFields == null) {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.server.error.contact.admin"));
                    request.setAttribute("module", "Change");
                    return mapping.findForward("AuthError");
                }
                ArrayList tpltFlds = (ArrayList) submnFields.get("TEMPLATE_FIELDS");
                logger.log(Level.FINE, "Template Fields: for this changeid  " + changeId + " : " + tpltFlds);
                // Only the default details view with a known user resolves asset and service names
                // and sets ISPREAPPROVED. A KEY-only request with no USERID skips this step.
                if (mode == null && userID != null) {

                    HashMap data = updateCIIDForAssetsServices(tpltFlds);
                    logger.log(Level.FINE, "Updated CIID for Assets/Services for this changeid  " + changeId + "::" + " " + data);

                    // nonLoginKey is set only when the session had no user, so session users
                    // always get the recent-items update and key-based visitors never do.
                    if (nonLoginKey == null) {
                        String title = (String) data.get("TITLE");// used for showing in the recent items list
                        HdServiceDeskUtil.getInstance().updateRecentItemsList(chgIdL, "Change", userID, title);
                    }

                    request.setAttribute("ISPREAPPROVED", data.get("ISPREAPPROVED"));

                }
                request.setAttribute("SubmissionFields", submnFields);
                HashMap<Long, ArrayList> roleVsUsers = cmAcc.getChangeRoles(chgIdL);
                if (roleVsUsers != null) {
                    request.setAttribute("ROLEVSUSERS", roleVsUsers);
                }
                logger.log(Level.FINE, "Roles  " + changeId + "::" + roleVsUsers);
                // mode is null on the default details view, which forwards to DetailsPage with
                // CHANGEID as an attribute.
                if (mode == null) {

                    request.setAttribute("CHANGEID", changeId);
                    return mapping.findForward("DetailsPage");

                } else if (mode != null && mode.equals("print")) {
                    // Print and take-action prepare the same attributes and differ only in the
                    // forward name.
                    updateCIIDForAssetsServices(tpltFlds);
                    request.setAttribute("printView", "true");
                    request.setAttribute("TEMPLATE_FIELDS", tpltFlds);
                    request.setAttribute("COMMON_FIELDS", submnFields.get("COMMON_FIELDS"));
                    return mapping.findForward("PrintView");

                } else if (mode.equals("takeAction")) {
                    updateCIIDForAssetsServices(tpltFlds);
                    request.setAttribute("printView", "true");
                    request.setAttribute("TEMPLATE_FIELDS", tpltFlds);
                    request.setAttribute("COMMON_FIELDS", submnFields.get("COMMON_FIELDS"));
                    return mapping.findForward("takeAction");

                } else if (mode != null && mode.equals("changeSubmnTab")) {
                    // USERID and KEY are passed to the view so later requests from this fragment
                    // can still identify a non-login user.
                    ArrayList<ArrayList> cVals = cmAcc.getCmCoCrValues(chgIdL);
                    request.setAttribute("CMCOCRVals", cVals);
                    request.setAttribute("CHGSITEID", request.getParameter("CHGSITEID")); // useful for getting site specific values, if site present
                    request.setAttribute("USERID", userID);
                    request.setAttribute("KEY", nonLoginKey);
                    request.setAttribute("CHGGROUPID", request.getParameter("CHGGROUPID")); // useful for getting group details
                    updateCIIDForAssetsServices(tpltFlds);
                    logger.log(Level.FINE, "on mode" + mode + " C Vals:: " + cVals + " userID:: " + userID + "NonLoginKey:: " + nonLoginKey);
                    return mapping.findForward("SubmnRolesOnly");

                } else if (mode != null && mode.equals("assignOwner")) {

                    // OWNERID "None" clears the owner by passing null. A missing OWNERID throws at
                    // equals and ends as a generic error.
                    DataObject dataObject = cmAcc.getChangeDetailsTable(new Long(changeId));
                    String ownerID = request.getParameter("OWNERID");
                    Long oId = null;
                    logger.log(Level.FINE, "on mode" + mode + " Change DO:: " + dataObject + " Owner ID to be assigned:: " + ownerID);
                    if (!ownerID.equals("None")) {
                        oId = new Long(ownerID);
                    }
                    ProblemAndChangeUtil pcUtil = ProblemAndChangeUtil.getInstance();
                    boolean ret = pcUtil.assignOwner(chgIdL, oId, "Change", dataObject);
                    // Site and group (list indexes 0 and 1) and the cm/co/cr values are reloaded
                    // only on success. "assignError" is a string flag the view reads either way.
                    if (ret) {
                        ArrayList siteGroupList = pcUtil.getSiteAndGroupDetails(changeId, "ChangeDetails");
                        request.setAttribute("CHGSITEID", siteGroupList.get(0)); // useful for getting site specific values, if site present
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
            // Reached when a mode outside the add/edit branch matches none of its inner cases.
            return mapping.findForward("ChangeList");
        } catch (Exception e) {
            request.setAttribute("module", "Change");
            String msg = e.getMessage();
            // The exact-class comparison means a subclass of ServiceDeskException takes the
            // generic branch and its error code is ignored.
            if (e.getClass().equals(ServiceDeskException.class)) {
                logger.log(Level.WARNING, msg + " :: Exception: Change ID " + changeId + " operation :" + mode + " by user " + userID);
                int errCode = ((ServiceDeskException) e).getErrorCode();
                // Codes 50000 and 50009 are set within execute itself; the other codes arrive from
                // the methods it calls.
                if (errCode == 50000) { // invalid change id given, hence unable to retrieve
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.change.invalidchangeid.error"));
                } else if (errCode == 50001) {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.changedetails.comments.emptyalert"));
                } else if (errCode == 50008) {
                    // The "roleVsUsers" attribute of the attached result object fills the message
                    // placeholder. The text is set as both DisplayErrorMsg and ErrorMsg.
                    ResultObject rObj = ((ServiceDeskException) e).getResultObj();
                    String[] params = new String[]{(String) rObj.getAttribute("roleVsUsers")};
                    SDResourceBundle sBnd = new SDResourceBundle(request);
                    String ErrorMessage = sBnd.getString("sdp.change.role.cannot.assign", params);
                    request.setAttribute("DisplayErrorMsg", ErrorMessage);
                    request.setAttribute("ErrorMsg", ErrorMessage);
                } else if (errCode == 50009) {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.change.error.accessdenied"));
                } else {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.server.error.contact.admin"));
                }

            } else {
                logger.log(Level.SEVERE, " Exception: Change ID " + changeId + " operation :" + mode + " by user " + userID + " message: " + msg, e);
                e.printStackTrace();
                // A message containing "ECODE" is shown as a stage-permission denial; any other
                // message gets the contact-admin text.
                if (msg != null && (msg.indexOf("ECODE") != -1)) // check for the error code for unauthorised operation based on current status.
                {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.change.stage.nopermission.foroperation"));
                } else {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.server.error.contact.admin"));
                }
            }
            // Every caught failure ends on the same forward, with "module" set to Change and a
            // localized message.
            return mapping.findForward("AuthError");
        }
    }

    /**
     * Most keys keep only their first value as a String. SERVICEID and the attachment keys keep
     * all values as String[]. ASSETID is split on commas from its first value, so "4,9" becomes
     * {"4","9"}, and it is omitted when blank. A blank STATUSCOMMENTS is stored as a null value
     * with the key present.
     */
    private HashMap populateToHashMap(HttpServletRequest request, ResourceBundle bnd) {
        HashMap hm = new HashMap();
        Enumeration<String> en = request.getParameterNames();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            if (key.equals("SERVICEID") || key.equals("ASSETID") || key.equals("attach") || key.equals("attSize") || key.equals("att_desc") || key.equals("toBeDeleted") || key.equals("INLINEIMAGES")) {
                if (key.equals("ASSETID")) {

                    if (request.getParameter(key) != null && !request.getParameter(key).equals("")) {
                        hm.put(key, request.getParameter(key).split(","));
                    }
                    //Add support for empty validation as there is no mandatory condition here

                } else {
                    hm.put(key, request.getParameterValues(key));
                }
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
     * Always returns "Notify-Result"; failures show up only as the "NotifyError" request
     * attribute. The content is reformatted before placeholders in the subject and content are
     * filled from the change DataObject.
     */
    private ActionForward sendNotification(ActionMapping mapping, HttpServletRequest req, ChangeNotificationForm form, String mode, String changeId, Long userID) {
        try {
            String subject = form.getSubject();
            String desc = form.getContent();
            // doing content formatting
            desc = ProblemAndChangeUtil.getInstance().getModifiedDescription(desc);
            String notType = "Notify_Change";
            // preparing the toAddress and CC
            String toAddress = form.getTo();
            String ccAddress = form.getCc();
            AccessTheChange cmAcc = AccessTheChange.getInstance();

            DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);

            subject = NotificationUtil.getInstance().getReplacedString(subject, chgDO, NotificationUtil.getInstance().getReplaceListForChange());
            desc = ChangeManagementUtil.getInstance().getReplacedString(desc, chgDO, NotificationUtil.getInstance().getReplaceListForChange(), null);

            // The KEY parameter is passed along so a non-login sender is identified by key when
            // userID is null.
            Long notId = cmAcc.sendNotification(new Long(changeId), toAddress, subject, desc, userID, req.getParameter("KEY"), ccAddress, notType, "Change");
            // A null id means nothing was sent. NOTIF_RECENT is still set, to null, so the view
            // must check NotifyError.
            if (notId == null) {
                req.setAttribute("NotifyError", "Error Sending notifications");
                logger.log(Level.SEVERE, " Exception while mail notification to mailids: TO: " + toAddress + " CC: " + ccAddress + " from ChangeID: " + changeId + " operation :" + mode);
            }
            req.setAttribute("NOTIF_RECENT", notId);
            req.setAttribute("CHANGEID", changeId);
            req.setAttribute("KEY", req.getParameter("KEY"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while mail notification " + changeId + " operation :" + mode, e);
            req.setAttribute("NotifyError", "Notification Error :: " + e.getMessage());
            e.printStackTrace();
        }
        return mapping.findForward("Notify-Result");
    }

    /**
     * Changes each FieldDetail in place. An ASSETID map such as {7:"x"} becomes {7:[7, display
     * name]}, and a SERVICEID map is replaced by the result of getServicesNameAndCIID for its
     * keys. Empty or null maps are left as they are. The returned map holds only TITLE and
     * ISPREAPPROVED, and only when those fields are present. A null list throws
     * NullPointerException.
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
            } // The following is for getting the value of preapproved boolean for the details page.
            else if (fd.getName().equals("CHANGETYPEID")) {
                AccessTheChange ao = AccessTheChange.getInstance();
                // The CHANGETYPEID value must be a Long for this cast; its pre-approval flag is
                // what the details page receives as ISPREAPPROVED.
                requiredData.put("ISPREAPPROVED", ao.isChangePreApproved((Long) fd.getValue()));
                logger.log(Level.INFO, "updateCIIDForAssetsServices(): setting change type: " + requiredData);
            } else if (fd.getName().equals("ASSETID")) {
                HashMap<Long, String> assetVals = (HashMap) fd.getValue();
                if (assetVals != null) {
                    Iterator<Long> keys = assetVals.keySet().iterator();
                    if (keys.hasNext()) {
                        HashMap<Long, ArrayList> assetMap = new HashMap<Long, ArrayList>();
                        ArrayList<Long> aList = new ArrayList<Long>();
                        while (keys.hasNext()) {
                            Long assetID = keys.next();
                            aList.add(assetID);
                            ArrayList ciVal = new ArrayList();
                            ciVal.add(0, assetID); // ci id
                            ciVal.add(1, cmdbUtil.getCINameToDisplay(assetID));
                            assetMap.put(assetID, ciVal);
                        }
                        // Replaces the original id-to-string map, so the views read an id and
                        // display name pair per asset.
                        fd.setValue(assetMap); // this will be having assetname and ciid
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
                        // The service ids are resolved in one call instead of one lookup per id,
                        // as is done for assets.
                        HashMap<Long, ArrayList> serMap = cmdbUtil.getServicesNameAndCIID(serList);
                        fd.setValue(serMap); // this will be having servicename and ciid
                    }

                }
            }
        }
        logger.log(Level.FINE, " updateCIIDForAssetServices , the data   " + requiredData);

        return requiredData;
    }

    /**
     * For each of the three slots the previous value from the request is copied in, unless the
     * spot-edited role is that slot's role. The edited slot keeps what the loop set, including
     * null when its field was left blank.
     */
    private void handleSpotEditForCmCoCrVals(AccessTheChange cmAcc, Long[] cmCoCrVals, HttpServletRequest request, String spotRoleId) throws Exception {
        // keep the existing manager/owner/requester for roles other than the spot-edited one
        String cmval = request.getParameter("CHANGEMANAGERID");
        String techval = request.getParameter("TECHNICIANID");
        String crval = request.getParameter("INITIATORID");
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
     * Ignores response and form. When CHANGEID is absent, both ids come from associatedEntityID
     * and scopeid, and any SITEID parameter is then discarded.
     */
    public static void setDataForImplTab(HttpServletRequest req, HttpServletResponse response, ActionForm form) {
        // sets the change and site ids needed by the implementation tab
        String changeId = req.getParameter("CHANGEID");
        String siteId = req.getParameter("SITEID");
        if (changeId == null) {
            changeId = req.getParameter("associatedEntityID");
            siteId = req.getParameter("scopeid");
        }

        req.setAttribute("CHANGEID", changeId);
        req.setAttribute("SITEID", siteId);
    }
}

package com.adventnet.servicedesk.change;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Static collaborators start as null. The methods that use them throw NullPointerException if
 * called before they are assigned.
 */
public class ChangeManagementUtil {

    private static ChangeAdminUtil cmAdmin = null;
    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
    private ProblemAndChangeUtil pcUtil = null;
    public static NotificationUtil nUtil = null;

    public static NotificationStringParser nParser = null;

    /**
     * Each thread lazily gets one map, shared by every cache key in this class. Entries stay until
     * reset, and the reset methods store null rather than removing the key. A pooled thread
     * therefore keeps its values across requests unless they are reset.
     */
    public static ThreadLocal<HashMap> thLocalRef = new ThreadLocal<HashMap>();

    public static CMQueryUtil cmQUtil = null;

    /**
     *
     * Sets chgDO to ThreadLocal
     *
     * @param chgDO
     * @param changeId
     * @return
     * @throws Exception
     */
    public DataObject setChangeResolutionDetailsInThreadLocal(DataObject chgDO, Long changeId) throws Exception {
        // A supplied DataObject is cached as given. Only when it is null is it loaded for
        // changeId.
        if (chgDO == null) {
            chgDO = cmQUtil.getChangeResolutionDetails(changeId);
        }
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("ChangeResolutionDetails", chgDO);

        return chgDO;
    }

    /**
     *
     * Clears the resolution details in ThreadLocal
     *
     */
    public void resetChangeResolutionDetailsInThreadLocal() {

        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            return;
        }
        if (hMapLcl.get("ChangeResolutionDetails") != null) {
            hMapLcl.put("ChangeResolutionDetails", null);
        }
    }

    /**
     * Returns the down-time details of the change, loading them into the ThreadLocal if absent
     *
     * @param changeId
     * @return
     * @throws Exception
     */
    public DataObject getChangeDownTimeDetailsFromThreadLocal(Long changeId) throws Exception {

        // A missing map or a null entry both count as a miss and load from the database. A null
        // load is cached as null, so it reloads next time.
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl != null) {
            DataObject chgDO = (DataObject) hMapLcl.get("ChangeDownTimeDetails");
            if (chgDO != null) {
                return chgDO;
            } else {
                return setChangeDownTimeDetailsInThreadLocal(null, changeId);
            }
        } else {
            return setChangeDownTimeDetailsInThreadLocal(null, changeId);
        }
    }

    /**
     * Sets the down-time details in ThreadLocal.
     *
     * @param chgDO
     * @param changeId
     * @return
     * @throws Exception
     */
    public DataObject setChangeDownTimeDetailsInThreadLocal(DataObject chgDO, Long changeId) throws Exception {
        if (chgDO == null) {
            chgDO = cmQUtil.getDownTimeDO(changeId);
        }
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("ChangeDownTimeDetails", chgDO);

        return chgDO;
    }

    /**
     *
     * Clears the down-time details in ThreadLocal
     *
     */
    public void resetChangeDownTimeDetailsInThreadLocal() {

        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            return;
        }
        if (hMapLcl.get("ChangeDownTimeDetails") != null) {
            hMapLcl.put("ChangeDownTimeDetails", null);
        }
    }

    /**
     * The method returns the roles of the user from threadlocal
     *
     * @param userId - The userId
     * @param changeId - The changeid
     * @return List - The list of roles of the user for the change.
     */
    public List getUsersRoleFromThreadLocal(String userId, String changeId) {
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl != null) {
            // The key is "ROLEIDS_<userId>_<changeId>", e.g. user "5" and change "12" give
            // "ROLEIDS_5_12". Null means not cached.
            return (List) hMapLcl.get("ROLEIDS_" + userId + "_" + changeId);
        } else {
            return null;
        }
    }

    /**
     * The method sets the role of the user in threadlocal
     *
     * @param userId - The userId
     * @param changeId - The changeid
     * @param roleIds - The list of roles of the user for the change.
     */
    public void setUsersRolesInThreadLocal(String userId, String changeId, List roleIds) {
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("ROLEIDS_" + userId + "_" + changeId, roleIds);
    }

    /**
     * Sets preApp flag in ThreadLocal
     *
     */
    private void setPreAppFlagInThreadLocal() {

        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        // Any non-null value marks the flag as set, and reset stores null.
        hMapLcl.put("PreApp", new Object());
    }

    /**
     *
     * Clears preApp flag in ThreadLocal
     *
     */
    private void resetPreAppFlagInThreadLocal() {

        HashMap hMapLcl = thLocalRef.get();
        // Unlike the other resets, this one creates the map when absent.
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("PreApp", null);
    }

    /**
     *
     * Returns preApp FlagFromThreadLocal
     */
    private Object getPreAppFlagFromThreadLocal() {

        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl != null) {
            Object result = (Object) hMapLcl.get("PreApp");
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns CloseMandFieldsFromThreadLocal
     */
    public JSONObject getCloseMandFieldsFromThreadLocal() throws Exception {
        HashMap hMapLcl = thLocalRef.get();
        // Unlike the other getters, this one expects the thread's map to exist already.
        JSONObject closeMandFields = (JSONObject) hMapLcl.get("CloseMandFields");
        return closeMandFields;
    }

    /**
     * Sets CloseMandFieldsInThreadLocal
     */
    public void setCloseMandFieldsInThreadLocal(JSONObject closeMandFields) throws Exception {
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("CloseMandFields", closeMandFields);
    }

    /**
     * ResetCloseMandFieldsInThreadLocal
     */
    public void resetCloseMandFieldsInThreadLocal() {

        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            return;
        }
        if (hMapLcl.get("CloseMandFields") != null) {
            hMapLcl.put("CloseMandFields", null);
        }
    }

    /**
     * Deletes the non-login keys only for users in delList who hold no part in the change: a role
     * mapping, technician, change manager, initiator or CAB member. For example, if delList is [7,
     * 9] and 7 is the technician, only 9 is deleted.
     */
    public void deleteNonLoginKeys(Long changeId, ArrayList delList) throws Exception {
        logger.log(Level.FINER, "deletenonloginkeys() changeid::" + changeId + " dellist::" + delList);

        ArrayList<Long> playingUsrs = new ArrayList<Long>();
        DataObject dObj = cmQUtil.getChangeRoleUserMappingDO(changeId);
        Iterator<Row> rows = dObj.getRows("ChangeRoleUserMapping");
        while (rows.hasNext()) {
            Row entry = rows.next();
            Long uId = (Long) entry.get("USERID");
            playingUsrs.add(uId);
        }

        DataObject obj = getChangeDetailsFromThreadLocal(changeId);
        Row data = obj.getRow("ChangeDetails");
        playingUsrs.add((Long) data.get("TECHNICIANID"));
        playingUsrs.add((Long) data.get("CHANGEMANAGERID"));
        playingUsrs.add((Long) data.get("INITIATORID"));


        HashMap cabMap = getChangeCABUsers(changeId);
        ArrayList cab = (ArrayList) cabMap.get(ChangeAdminUtil.getInstance().getRoleID("CAB"));
        if (cab != null) {
            Iterator cabIterator = cab.iterator();
            while (cabIterator.hasNext()) {
                ArrayList temp = (ArrayList) cabIterator.next();
                // Each CAB entry is a list whose first element is the user id.
                playingUsrs.add((Long) temp.get(0));
            }
        }

        logger.log(Level.INFO, "Playing Users " + playingUsrs + " Users to be deleted " + delList);
        Iterator<Long> ir = delList.iterator();
        ArrayList usersToBeDeleted = new ArrayList();
        while (ir.hasNext()) {
            Long uId = (Long) ir.next();
            if (!playingUsrs.contains(uId)) {
                usersToBeDeleted.add(uId);
            }
        }
        logger.log(Level.FINER, "deletenonloginkeys() userstobedeleted::" + usersToBeDeleted);
        // Nothing is deleted when every listed user still plays a part.
        if (!usersToBeDeleted.isEmpty()) {
            cmQUtil.deleteNonLoginKeys(changeId, usersToBeDeleted);
        }
    }

    /**
     * Sends both the e-mail and SMS assignment templates.
     */
    public void notifyRoles(HashMap<Long, ArrayList> roles, Long changeId) {
        ArrayList notTypes = new ArrayList();
        notTypes.add("ChangeAssigned");
        notTypes.add("ChangeAssigned_SMS");
        String notInd = "CH_NOT_TECH";
        notifyRoles(changeId, roles, notTypes, notInd);
    }

    public void notifyRemovedUsers(HashMap<Long, ArrayList> roles, Long changeId) {
        ArrayList notTypes = new ArrayList();
        notTypes.add("ChangeRoleRemoval");
        String notInd = "CH_NOT_REMOVAL_TECH";
        notifyRoles(changeId, roles, notTypes, notInd);
    }

    /**
     * roles maps role id to user ids. An empty map sends nothing, and exceptions are logged and
     * swallowed.
     */
    public void notifyRoles(Long changeId, HashMap<Long, ArrayList> roles, ArrayList notTypes, String notInd) {
        logger.log(Level.FINER, "notifyroles() roles::" + roles + " changeid::" + changeId);
        try {
            if (!roles.isEmpty()) {
                DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
                nUtil.getReplaceListForChange();
                String type = null;
                boolean hasNonLogin = false;
                for (int count = 0; count < notTypes.size(); count++) {
                    String notType = (String) notTypes.get(count);
                    String to = null;
                    if (nUtil.isNotificationEnabled(notType)) {
                        String subjectOrg = nParser.getSubjectConfiguration(notType);
                        String content = nParser.getContentConfiguration(notType);

                        // Non-login links are detected on the raw templates, before variables are
                        // replaced.
                        hasNonLogin = verifyNonLoginLink(subjectOrg, content);
                        subjectOrg = nUtil.getReplacedString(subjectOrg, chgDO, nUtil.getReplaceListForChange());
                        content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);

                        Iterator<Long> it = roles.keySet().iterator();
                        while (it.hasNext()) {
                            // The type resets to e-mail for each role and becomes SMS only when
                            // the template name contains "_SMS" after its first character.
                            type = "E-Mail";
                            Long role = it.next();
                            String roleName = ChangeAdminUtil.getInstance().getRoleDisplayName(role);
                            logger.log(Level.FINER, "notifyroles() rolename::" + roleName);
                            // $RoleName is filled per role from the already-replaced subject.
                            String subject = replaceVariable(subjectOrg, "$RoleName", roleName);
                            ArrayList<Long> users = roles.get(role);
                            String toAddresses = "";
                            Hashtable notifDetails = null;
                            for (int i = 0; i < users.size(); i++) {
                                Long usrId = users.get(i);
                                logger.log(Level.FINER, "notifyroles() userid::" + usrId);
                                if (notType.indexOf("_SMS") > 0) {
                                    type = "SMS";
                                }
                                to = NotificationFactory.getInstance().getNotifyToAddress(usrId, type);
                                if (to != null && !to.equals("")) {
                                    if (!hasNonLogin) {
                                        if (toAddresses.equals("")) {
                                            toAddresses = to;
                                        } else {
                                            toAddresses = toAddresses + "," + to;
                                        }
                                    }
                                }

                                // Non-login links are per user, so each user is mailed separately;
                                // otherwise all addresses of the role are sent in one mail after the last user.
                                if ((hasNonLogin && to != null && !to.equals("")) || (i == users.size() - 1 && !toAddresses.equals(""))) {
                                    if (!hasNonLogin) {
                                        to = toAddresses;
                                    }

                                    notifDetails = replaceLink(subject, content, usrId, changeId);
                                    // SMS is also sent when the mail server is configured, even
                                    // without an SMS gateway.
                                    if ((HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() || (type.equals("SMS") && SmsConfigUtil.getInstance().isSMSGatewayConfigured())) || (!type.equals("E-Mail") && !type.equals("SMS"))) {
                                        pcUtil.sendNotification(changeId, to, (String) notifDetails.get("subject"), (String) notifDetails.get("content"), new Long("1"), null, notInd, "Change",type);
                                    } else {
                                        logger.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
                                        // This break leaves only the current role's user loop. The
                                        // remaining roles and templates are still tried.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while notifying Roles " + roles, e);
            e.printStackTrace();
        }
    }

    /**
     * Sends a template to each user and returns user id to notification id. A null id means
     * nothing was sent to that user. Errors are logged, not thrown, except those from the outer
     * catch itself.
     */
    public HashMap<Long, Long> notifyUsingTemplate(List<Long> users, Long changeId, String notifTpltName, DataObject chgDO, HashMap<String, String> additionParam) throws Exception {
        logger.log(Level.INFO, "ChangeManagementUtil.notifyusingtemplate() :: users : " + users + " changeid : " + changeId + " notiftpltname : " + notifTpltName);
        logger.log(Level.FINE, "ChangeManagementUtil.notifyusingtemplate() :: chgDO : " + chgDO);

        HashMap<Long, Long> notIds = new HashMap<Long, Long>();
        try {
            // "Change_SLA" is sent even when its template is disabled. Every other template must
            // be enabled.
            if ((notifTpltName.equalsIgnoreCase("Change_SLA")) || nUtil.isNotificationEnabled(notifTpltName)) {
                String subjectOrg = nParser.getSubjectConfiguration(notifTpltName);
                String content = nParser.getContentConfiguration(notifTpltName);
                if (additionParam != null) {
                    // The caller's keys are replaced literally, not as regular expressions, and
                    // before the standard change variables.
                    for (String key : additionParam.keySet()) {
                        String value = additionParam.get(key);
                        subjectOrg = subjectOrg.replace(key, value);
                        content = content.replace(key, value);
                    }

                }
                subjectOrg = nUtil.getReplacedString(subjectOrg, chgDO, nUtil.getReplaceListForChange());
                content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);

                logger.log(Level.INFO, "ChangeManagementUtil.notifyusingtemplate() ::  Parsed <<SUBJECT>>" + subjectOrg + "<<CONTENT>>" + content);


                DataObject notDO = nUtil.getNotificationDetails(notifTpltName);

                Row notRow = notDO.getRow("NotificationContent");
                Object escid = notRow.get("ESCALATETOID");
                // When the template has an escalation target, its users fully replace the users
                // passed in. The list built on the line below is discarded at once.
                if (escid != null) {
                    if (users == null) {
                        users = new ArrayList<Long>();
                    }
                    SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
                    sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
                    Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, QueryConstants.EQUAL);
                    sqlimpl.setCriteria(escCrit);

                    DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
                    Iterator<Row> iter = escDo.getRows("EscalateToN");
                    int sz = escDo.size("EscalateToN");
                    users = new ArrayList<Long>(sz);
                    for (int i = 0; iter.hasNext(); i++) {
                        Row escRow = iter.next();
                        Long ownerId = (Long) escRow.get("USERID");
                        users.add(ownerId);
                    }
                }


                String to = null;
                String type = "E-Mail";
                for (int i = 0; i < users.size(); i++) {
                    Long usrId = users.get(i);
                    // Every user is entered with a null id up front, so users without an address,
                    // or not reached, still appear in the result.
                    notIds.put(usrId, null);
                    if (notifTpltName.indexOf("_SMS") > 0) {
                        to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "SMS");
                        type = "SMS";
                    } else {
                        to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
                    }
                    if (to != null && !to.equals("")) {
                        Hashtable notifDetails = replaceLink(subjectOrg, content, usrId, changeId);
                        String notInd = "CH_NOT_TECH";
                        Long notId = null;
                        HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
                        // With no outgoing mail server, e-mail, and SMS sent through mail
                        // ("smsMail" true), stop the whole run. Users already sent to keep their
                        // ids, and later users stay null.
                        if ((!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (type.equals("E-Mail") || (type.equals("SMS") && (hmp.get("smsMail").toString()).equals("true"))))) {
                            logger.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
                            return notIds;
                        }
                        try {
                          // One user's send failure is logged and the loop goes on, leaving that
                          // user's id null.
                          notId = pcUtil.sendNotification(changeId, to, (String) notifDetails.get("subject"), (String) notifDetails.get("content"), new Long("1"), null, notInd, "Change",type);
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID " + usrId + " for Change " + changeId + " with subject" + subjectOrg + " : " + e.getMessage());
                            e.printStackTrace();
                        }                        
                        notIds.put(usrId, notId);
                        logger.log(Level.INFO, "ChangeManagementUtil.notifyUsingTemplate():: Mail sent to userID " + usrId + " for Change " + changeId + " with subject" + subjectOrg);
                    }

                }
            } else {
                logger.log(Level.INFO, "ChangeManagementUtil.notifyUsingTemplate():: notification template " + notifTpltName + " is not enabled");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID " + users + " for Change " + changeId + " : " + e.getMessage());
            for (Long userId : users) {
                notIds.put(userId, null);
            }
        }
        return notIds;
    }

    /**
     * Recipients are change approvers, CAB members, the technician and the change manager. The set
     * mails each user once even if they hold several of these parts.
     */
    public void notifyCABAction(Long changeId, DataObject apprDO) {
        logger.log(Level.FINER, "notifycabaction() changeid::" + changeId + " apprdo::" + apprDO);
        try {
            HashSet<Long> users = new HashSet<Long>();
            ArrayList<String> roles = new ArrayList<String>();
            roles.add("ChangeApprover");
            HashSet<Long> approverIds = cmQUtil.getFilteredRoleIDs(changeId, roles);
            users.addAll(approverIds);
            DataObject cabDO = cmQUtil.getChangeCABUsersDO(changeId);
            Iterator roleItr1 = cabDO.getRows("ChangeToCAB");
            while (roleItr1.hasNext()) {
                Row useridRow = (Row) roleItr1.next();
                users.add((Long) useridRow.get("USERID"));
            }

            DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
            Row details = chgDO.getRow("ChangeDetails");
            if (details.get("TECHNICIANID") != null) {
                users.add((Long) details.get("TECHNICIANID"));
            }
            if (details.get("CHANGEMANAGERID") != null) {
                users.add((Long) details.get("CHANGEMANAGERID"));
            }

            logger.log(Level.INFO, "notifyCABAction():: List of users to be notified::" + users);
            if (!users.isEmpty()) {
                String notInd = "CH_NOT_TECH";
                nUtil.getReplaceListForChange();
                // This name has no "_SMS", so only e-mail is sent.
                String notType = "ApproveAction_Change";
                if (nUtil.isNotificationEnabled(notType)) {
                    String subject = nParser.getSubjectConfiguration(notType);
                    String content = nParser.getContentConfiguration(notType);
                    subject = nUtil.getReplacedString(subject, chgDO, nUtil.getReplaceListForChange());
                    content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);
                    // Approval variables are replaced after the change variables, on the
                    // already-replaced text.
                    subject = NotificationUtil.getInstance().getReplacedString(subject, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval());
                    content = NotificationUtil.getInstance().getReplacedString(content, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval());

                    String to = null;
                    Iterator<Long> it = users.iterator();
                    while (it.hasNext()) {
                        String type = "E-Mail";
                        Long usrId = it.next();
                        if (notType.indexOf("_SMS") > 0) {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "SMS");
                            type = "SMS";
                        } else {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
                        }
                        if (to != null && !to.equals("")) {
                            Hashtable notifDetails = replaceLink(subject, content, usrId, changeId);
                            if (HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                                pcUtil.sendNotification(changeId, to, (String) notifDetails.get("subject"), (String) notifDetails.get("content"), new Long("1"), null, notInd, "Change",type);
                            } else {
                                logger.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
                                // A missing mail server stops the whole method, not just the
                                // current user.
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while notifying Roles on CAB Action ", e);
            e.printStackTrace();
        }
    }

    /**
     * Only text containing $ChangeRoles is changed. Each role becomes "<br/>Name: x,y", where x
     * and y are element 1 of each user entry.
     */
    public String replaceRolesVariables(String text, Long changeId) throws Exception {
        logger.log(Level.FINER, "replacerolesvariables() text::" + text + " changeid::" + changeId);
        if (text.contains("$ChangeRoles")) {
            HashMap<Long, ArrayList> roleVsUsers = CMSubmission.getInstance().getChangeRoles(changeId);
            HashMap<Long, ArrayList> cRoleVsUsers = CMSubmission.getInstance().getCmCoCrValuesInHM(changeId);

            HashMap<Long, ArrayList> cabVsUsers = getChangeCABUsers(changeId);
            // Later putAll calls win for the same role id, so CAB users override the
            // getCmCoCrValuesInHM values, which override the plain change roles.
            roleVsUsers.putAll(cRoleVsUsers);
            roleVsUsers.putAll(cabVsUsers);
            // Roles are listed in this map's key order. A role with no users shows only its name.
            HashMap<Long, String> idVsName = cmAdmin.getAllChangeRoles(false, roleVsUsers);
            StringBuilder allRoles = new StringBuilder();
            Iterator<Long> roleNames = idVsName.keySet().iterator();

            while (roleNames.hasNext()) {
                Long roleId = roleNames.next();
                allRoles.append("<br/>" + ChangeAdminUtil.getInstance().getRoleDisplayName(roleId) + ": ");
                ArrayList<ArrayList> users = roleVsUsers.get(roleId);
                if (users != null) {
                    int size = users.size();
                    int i;
                    for (i = 0; i < size - 1; i++) {
                        allRoles.append(users.get(i).get(1) + ",");
                    }
                    allRoles.append(users.get(size - 1).get(1));
                }
            }
            String allRolesStr = allRoles.toString();
            text = text.replaceAll("\\$ChangeRoles", allRolesStr);
        }
        logger.log(Level.FINER, "replacerolesvariables() text::" + text);
        return text;
    }
}

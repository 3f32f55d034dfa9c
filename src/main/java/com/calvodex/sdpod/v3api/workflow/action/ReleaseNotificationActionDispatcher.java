/*
 * Sends workflow notifications for releases by adding release-specific recipients and bookkeeping
 * to the generic notification dispatcher. sendNotification stores the release's new entity object
 * in releaseBean and then delegates to the parent. The placeholder and org-role address lookups
 * read releaseBean, so they rely on sendNotification having run first for the current release.
 * Role placeholders resolve to user lists, and org roles each resolve to a single user; both are
 * passed to the parent's address helpers. The id of each sent notification is linked back to the
 * release id.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.ReleaseOPWorkFlowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher {

    /**
     * Null until sendNotification assigns it; holds the release as it stands after the triggering
     * operation.
     */
    private EntityBeanObject releaseBean = null;

    public ReleaseNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
        super(workFlowExecutionIO, actionDetails);
    }

    public ReleaseNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
        super(workFlowExecutionIO, module, jsonFromExternalScript);
    }

    @Override
    protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {
        // Assigned before delegating so that any address lookup made during the parent's dispatch
        // reads this release rather than a previous one.
        releaseBean = entityDOHolder.getNewEntityObject();
        super.sendNotification(inputNotificationActionDetail);

    }

    @Override
    protected boolean sendMailOrSMS(Long entityID,NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress,
                                    List<String> fileAttachmentPathList, List<Long> fileAttachmentSizeList, String contentType,
                                    String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode) throws ServiceDeskException, Exception {
        // Only fills in a default; a display type that is already set is kept, including the one
        // getAddressesForOrgRoles sets when a recipient is a requester.
        if(notificationActionDetail.notificationDisplayType == null) {
            notificationActionDetail.setNotificationDisplayType("Notify_Release");
        }
        return super.sendMailOrSMS(entityID,notificationActionDetail, toAddress, ccAddress, fileAttachmentPathList, fileAttachmentSizeList, contentType, notificationContentType, notificationMode);
    }

    protected void populateNotificationIDToEntityTable(Long entityID, NotificationActionDetail notificationJson, Long notificationID, String notificationContentType) throws Exception {
        // Records the notification against the release, so the release's notifications can be
        // found from its id.
        ReleaseOPWorkFlowUtil.getInstance().mapNotificationIdToReleaseId(notificationID, entityID);
    }

    public void getPlaceHoldersAddresses(List placeHolders, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception {
        if (placeHolders != null && !placeHolders.isEmpty()) {
            Map roleUserIdMap = null;
            // The operation name is read from the first event in workFlowEvents; it separates a
            // soft delete from a permanent one.
            String convOperationName  = ((WorkFlowEvent) ((List) workFlowEvents.get()).get(0)).getConvenienceOperationName();
            // On a permanent delete the release roles are read from the values stored on the bean
            if ( entityOperation.equals(EntityOperation.DELETE) && !"move_to_trash".equalsIgnoreCase(convOperationName)) {
                // A soft delete (move_to_trash) and all other operations take the else branch,
                // which looks the role users up from the bean.
                roleUserIdMap = releaseBean.getJSONObject("RELEASE_ROLE_PLACEHOLDER_VALUES").toMap();
            } else {
                roleUserIdMap = ReleaseUtil.getInstance().getUserIdsForReleaseRoles(releaseBean);
            }
            for (Object placeHolderID : placeHolders) {
                // Each placeholder id is turned into a Long through its string form, so Long and
                // String ids both work; a non-numeric value throws NumberFormatException.
                String placeHolderName = HdServiceDeskUtil.getInstance().getPlaceHolderName(new Long(placeHolderID.toString()), "NAME");
                appendPlaceHolderAddress(placeHolderName, mode, notificationDetails, addressType, roleUserIdMap);
            }
        }
    }

    private void appendPlaceHolderAddress(String placeHolder, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType, Map roleUserIdMap) throws Exception {
        // A placeholder name with no entry in the map, or one whose entry holds a null list, adds
        // no address.
        if (roleUserIdMap.containsKey(placeHolder)) {
            List userList = (List)roleUserIdMap.get(placeHolder);
            if (userList != null) {
                super.getAddressForUsers(userList,mode,notificationDetails,addressType);
            }
        }
    }

    public void getAddressesForOrgRoles(List orgRoleIds, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception {
        if (orgRoleIds != null && !orgRoleIds.isEmpty()) {
            // The requester id comes from the "id" of the bean's requester object, and is null
            // when that key is missing or holds JSON null; optLong yields 0 if the object has no
            // "id".
            Long requesterID = releaseBean.has(ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName()) && !JSONObject.NULL.equals(releaseBean.optJSONObject(ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName()))? Long.valueOf(releaseBean.optJSONObject(ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName()).optLong("id")) : null;
            HashMap roleUserMap = new HashMap();
            // -1 stands for a release with no site and is passed as-is to the SITE and REGION
            // lookups.
            Long siteId = -1L;
            for(int i = 0; i < orgRoleIds.size(); i++) {
                // Role 1 is the requester's department head, role 2 the requester's reporting manager
                if ((long)orgRoleIds.get(i) == 1L) {
                    // With no requester, roles 1 and 2 add nobody.
                    Long roleUserID = requesterID != null ? UserAdminUtil.getInstance().getUserDepartmentHead(requesterID) : null;
                    if (roleUserID != null) {
                        roleUserMap.put(orgRoleIds.get(i), roleUserID);
                    }
                } else if ((long)orgRoleIds.get(i) == 2L) {
                    Long roleUserID = requesterID != null ? UserAdminUtil.getInstance().getReportingTo(requesterID) : null;
                    if (roleUserID != null) {
                        roleUserMap.put(orgRoleIds.get(i), roleUserID);
                    }
                } else {
                    // Any other id names an org role whose associated_entity selects the scope
                    // (site, region, department, group or whole organisation) used to find its
                    // member.
                    JSONObject orgRole = RoleUtils.getInstance().getOrgRoleDetails((Long)orgRoleIds.get(i));
                    String entityType = orgRole.getString("associated_entity");
                    // Starts empty, so an unknown entity type, a DEPARTMENT role without a
                    // requester or a GROUP role on a release without a group adds no user.
                    JSONArray roleArray = new JSONArray();
                    switch (entityType) {
                        case "ORG":
                            roleArray = RoleUtils.getInstance().getAssociationDetails(null, orgRole.getLong("id"), null);
                            break;
                        case "SITE":
                            siteId = !releaseBean.isNull("site") ? releaseBean.optJSONObject("site").getLong("id") : -1L;
                            roleArray = RoleUtils.getInstance().getAssociationDetails(siteId, orgRole.getLong("id"), null);
                            break;
                        case "REGION":
                            siteId = !releaseBean.isNull("site") ? releaseBean.optJSONObject("site").getLong("id") : -1L;
                            // The region is derived from the release's site, so a release without
                            // a site asks for the region of -1.
                            roleArray = RoleUtils.getInstance().getAssociationDetails(RoleUtils.getInstance().getRegionIdFromSite(siteId), orgRole.getLong("id"), null);
                            break;
                        case "DEPARTMENT":
                            if(requesterID != null) {
                                Long deptId = DBUtilities.getInstance().getDepartmentOfRequester(requesterID);
                                roleArray = RoleUtils.getInstance().getAssociationDetails(deptId, orgRole.getLong("id"), null);
                            }
                            break;
                        case "GROUP":
                            Long groupID = !releaseBean.isNull("group") ? Long.valueOf(releaseBean.optJSONObject("group").getLong("id")) : null;
                            if(groupID != null) {
                                roleArray = RoleUtils.getInstance().getAssociationDetails(groupID, orgRole.getLong("id"), null);
                            }
                            break;
                    }
                    // Only the first association is used. The map is keyed by role id, so a role
                    // id listed twice, such as [5, 5], still yields one user.
                    if(roleArray != null && roleArray.length() > 0) {
                        JSONObject roleObj = roleArray.getJSONObject(0);
                        JSONObject userJSON = roleObj.getJSONObject("user");
                        roleUserMap.put(orgRole.getLong("id"), userJSON.getLong("id"));
                    }
                }
            }
            // Each entry left in the map yields exactly one appendUserAddress call.
            if(roleUserMap != null && roleUserMap.values().size() > 0) {
                Iterator userIdsIter = roleUserMap.values().iterator();
                while (userIdsIter.hasNext()) {
                    Long userId = (Long) userIdsIter.next();
                    appendUserAddress(userId, mode, notificationDetails, addressType);
                    // Setting the display type here marks the whole notification as Notify_Release
                    // once any recipient is a requester; sendMailOrSMS then leaves it unchanged.
                    if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
                        notificationDetails.setNotificationDisplayType("Notify_Release");
                    }
                }
            }
        }
    }

    public Boolean canSendNotificationUsingAPI() {
        // Always true, whatever the release or action.
        return Boolean.TRUE;
    }

    @Override
    protected String getNotificationModuleName() {
        // Module name the parent uses for release notifications.
        return "release";
    }

}

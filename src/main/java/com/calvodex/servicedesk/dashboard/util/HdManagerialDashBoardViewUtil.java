/*
 * Adapts the shared managerial dashboard logic to the help desk by delegating to the desk's user,
 * role, queue and self-service utilities. A single lazily created instance fills the inherited
 * share-type lists. Sharing checks walk the mapping rows for a view and match the user against
 * direct user entries, org roles, user roles and support groups. Customization and external URL
 * data are stored per view owner under the name "DashboardView_<id>". Global layout properties are
 * stripped before saving and added back on every read.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HdManagerialDashBoardViewUtil extends ManagerialDashBoardUtil {

    /**
     * The logger is named after the parent class, so records from this class appear under
     * ManagerialDashBoardUtil's logger name.
     */
    private static Logger logger = Logger.getLogger(ManagerialDashBoardUtil.class.getName());

    /**
     * The holder class is initialized on first access, so INSTANCE is built once, when getInstance
     * is first called.
     */
    private static class ObjectHolder
    {
        public static final HdManagerialDashBoardViewUtil INSTANCE = new HdManagerialDashBoardViewUtil();
    }

    private HdManagerialDashBoardViewUtil()
    {
        // The two lists are parallel: position i of shareInfoTypeNames pairs with position i of
        // shareInfoDBKeys. isDashboardViewShared switches on the position in shareInfoDBKeys, so
        // reordering either list changes which branch handles which reference table.
        this.shareInfoTypeNames = Arrays.asList(new String[]{"user", "orgrole", "user_role", "support_group"});
        this.shareInfoDBKeys = Arrays.asList(new String[]{"SDUSER", "ORGROLE", "USERROLE", "SUPPORTGROUP"});
    }

    public static HdManagerialDashBoardViewUtil getInstance()
    {
        return ObjectHolder.INSTANCE;
    }

    @Override
    protected boolean isDashboardViewShared(Iterator mappingRowItr, Long userId) throws Exception {
        Map roleDetailsForUser = null;
        ArrayList supportGroupIdsForUser = null;
        while (mappingRowItr.hasNext()) {
            Row sharedInfoRow = (Row) mappingRowItr.next();
            String refTable = (String) sharedInfoRow.get("REFERENCE_TABLE");
            Long refId = (Long) sharedInfoRow.get("REFERENCE_ID");
            int index = shareInfoDBKeys.indexOf(refTable);
            switch (index) {
                case 0:
                    if (userId.equals(refId)) {
                        return true;
                    }
                    break;
                case 1:
                    // Builds a one-element IN criteria to find this org role among the cached org
                    // roles.
                    ArrayList orgRoleIds = new ArrayList(2);
                    orgRoleIds.add(refId.toString());
                    DataObject orgRoleDObj = ServiceTemplateUtil.getInstance().getOrgRoles();
                    Row roleRow = orgRoleDObj.getRow("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleIds.toArray(), QueryConstants.IN));
                    // A view shared to the department-head role reaches any user who heads a
                    // department, even without explicit membership in that role.
                    if (roleRow != null && "$DEPT_HEAD$".equals(roleRow.get("ORGROLENAME")) && isDeptHeadUser(userId)) {
                        return true;
                    }
                    if (RoleUtils.getInstance().isUserInOrgRole(userId, refId)) {
                        return true;
                    }
                    break;
                case 2:
                    if (roleDetailsForUser == null) {
                        roleDetailsForUser = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
                    }
                    // The role map is keyed by role id, so a USERROLE row matches when the user
                    // holds that role.
                    if (roleDetailsForUser.containsKey(refId)) {
                        return true;
                    }
                    break;
                case 3:
                    if (supportGroupIdsForUser == null) {
                        supportGroupIdsForUser = ServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
                    }
                    if (supportGroupIdsForUser.contains(refId)) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    protected DataObject getSupportGroupDO() throws Exception {
        return ServiceDeskUtil.getInstance().getQueueTechnicianCache();
    }

    @Override
    protected DataObject getAllQueuesDO() throws Exception {
        return QueueUtil.getInstance().getAllQueuesDO(-1L);
    }
    
    @Override
    protected boolean isAnyViewSharedBySupportGroupForUser(DataObject dobj, Join join, Long userId) throws Exception {
        // Requesters never see support-group-shared views, and a technician with no groups returns
        // early instead of building an IN criteria over an empty list.
        if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType())) {
            return false;
        }
        ArrayList supportGroupIds = ServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
        if (supportGroupIds.isEmpty()) {
            return false;
        }
        // Only existence matters: any SUPPORTGROUP mapping row whose reference id is one of the
        // user's groups, filtered through the given join, makes the result true.
        Criteria roleCrit = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "SUPPORTGROUP", QueryConstants.EQUAL).and(new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), supportGroupIds.toArray(), QueryConstants.IN));
        Iterator itr = dobj.getRows("DashboardViewToUserMapping", roleCrit, join);
        return itr.hasNext();
    }

    @Override
    protected boolean isDeptHeadUser(Long userId) {
        // A user is a department head when some DepartmentDefinition row has DEPTHEADID equal to
        // the user id; lookup errors are printed and reported as false.
        try {
            DataObject deptObj = ServiceDeskUtil.getInstance().getDepartmentDO();
            Row deptHeadRow = deptObj.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTHEADID"), userId, QueryConstants.EQUAL));
            if (deptHeadRow == null) {
                return false;
            }
            return true;
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return false;
    }

    @Override
    protected Long getDeptHeadOrgRoleId() {
        try {
            DataObject orgRoleDObj = ServiceTemplateUtil.getInstance().getOrgRoles();
            // Returns null both when no role named $DEPT_HEAD$ exists and when the lookup throws.
            Row roleRow = orgRoleDObj.getRow("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), "$DEPT_HEAD$", QueryConstants.EQUAL, false));
            if (roleRow == null) {
                return null;
            }
            return (Long) roleRow.get("ORGROLEID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected Map getUserRoleMap() {
        Map userRoles = null;
        try {
            userRoles = UserAdminUtil.getInstance().getUserRoles();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return userRoles;
    }

    @Override
    protected void removeCustomizationDimentions(Long userId, String name) {
        try {
            SelfServiceUtil.getInstance().removeDimensionInfo(userId, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected JSONArray getExternalDashboardUrlInfo(Long dashboardViewId) throws Exception {
        return SelfServiceUtil.getInstance().getUrlInfoForDashboard(getDashboardViewOwner(dashboardViewId), "DashboardView_" + dashboardViewId.toString());
    }

    @Override
    protected void addExternalDashboardUrlInfo(DataObject dobj, Object viewIdOrUVHID, JSONArray detailsArr) throws Exception {
        boolean removePrevExtUrlDetails = viewIdOrUVHID instanceof Long;
        Long ownerId = ServiceDeskUtil.getInstance().getUserId();
        if (removePrevExtUrlDetails) {
            ownerId = getDashboardViewOwner((Long) viewIdOrUVHID);
            viewIdOrUVHID = "DashboardView_" + viewIdOrUVHID;
        }
        SelfServiceUtil.getInstance().putUrlInfoIntoDataObject(dobj, ownerId, viewIdOrUVHID, detailsArr, removePrevExtUrlDetails);
    }

    @Override
    protected void updateExternalUrlInfoViewName(Long dashboardViewId) throws Exception {
        String newViewName = "DashboardView_" + dashboardViewId;
        SelfServiceUtil.getInstance().updateExternalUrlInfoViewName(getDashboardViewOwner(dashboardViewId), dashboardViewId.toString(), newViewName);
    }

    @Override
    protected String saveCustomizationInDB(Long ownerOfView, String viewName, String newConfig) {
        String dummyVsActualId = "";
        try {
            JSONObject configJson = new JSONObject(newConfig);
            JSONObject propDetails = configJson.optJSONObject("properties");
            if (propDetails != null) {
                propDetails.remove("bgColor");
                propDetails.remove("isWideLayout");
                logger.log(Level.INFO, "Original Customization config : {0} and after removing Global props, config : {1}", new Object[]{newConfig, configJson.toString()});
                newConfig = configJson.toString();
            }
            dummyVsActualId = ownerOfView == null ? SelfServiceUtil.getInstance().saveConfiguration(viewName, newConfig) : SelfServiceUtil.getInstance().saveConfiguration(ownerOfView, viewName, newConfig);
            ServiceDeskUtil.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dummyVsActualId;
    }

    @Override
    protected String getDashboardCustomizationFromDB(Long ownerOfView, String viewName) {
        String customizationStr = null;
        try {
            if (ownerOfView == null) {
                customizationStr = SelfServiceUtil.getInstance().getWidgetsInfo(viewName);
            } else {
                customizationStr = SelfServiceUtil.getInstance().getWidgetsInfo(ownerOfView, viewName);
            }
            if (customizationStr == null || customizationStr.isEmpty()) {
                customizationStr = "{}";
            }
            JSONObject custimizationJson = new JSONObject(customizationStr);
            JSONObject propJson = custimizationJson.optJSONObject("properties");
            if (propJson == null) {
                propJson = new JSONObject();
                custimizationJson.put("properties", propJson);
            }
            propJson.put("bgColor", getDashboardBGColor());
            propJson.put("isWideLayout", isWideDashboardLayout());
            if ("ProjectHome".equals(viewName) && !propJson.has("max_cols")) {
                propJson.put("max_cols", 3);
            }
            customizationStr = custimizationJson.toString();
        } catch (Exception ex) {
            Logger.getLogger(HdManagerialDashBoardViewUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return customizationStr;
    }

    @Override
    protected boolean isCustomizationExistsInDB(Long userId, String view) throws Exception {
        return SelfServiceUtil.getInstance().isDimensionInfoExist(userId, view);
    }

    @Override
    protected JSONObject getExternalUtlInfoJson(Long dashboardViewId) throws Exception {
        return SelfServiceUtil.getInstance().getUrlInfo(getDashboardViewOwner(dashboardViewId), "DashboardView_" + dashboardViewId);
    }

    @Override
    protected JSONObject getDashboardDimensionInfo(Long owner, String viewName) throws Exception {
        String dimensions = SelfServiceUtil.getInstance().getDimensionInfo(owner, viewName);
        if (dimensions.length() == 0) {
            return new JSONObject();
        }
        return new JSONObject(dimensions);
    }

    @Override
    protected void removeDashboardDimensionInfo(Long owner, String viewName) throws Exception {
        SelfServiceUtil.getInstance().removeDimensionInfo(owner, viewName);
    }

    @Override
    protected void saveNumberOfColumns(long ownerOfView, String viewName, int max_cols) throws Exception {
        SelfServiceUtil.getInstance().saveNumberOfColumns(ownerOfView, viewName, max_cols);
    }

    @Override
    protected int getDashboardNumberOfColumns(long dashboardViewId) throws Exception {
        return SelfServiceUtil.getInstance().getNumberOfColumnsForView(getDashboardViewOwner(dashboardViewId), "DashboardView_" + dashboardViewId);
    }

    public int getDefaultAndCustomWidgetsCount(long userId, String dashboardViewName) throws Exception {
        // Passes straight through to the self-service store for the given user and view name.
        return SelfServiceUtil.getInstance().getDefaultAndCustomWidgetsCount(userId, dashboardViewName);
    }

    public int getExternalWidgetCount(long userId, String dashboardViewName) throws Exception {
        // Passes straight through to the self-service store for the given user and view name.
        return SelfServiceUtil.getInstance().getExternalWidgetCount(userId, dashboardViewName);
    }

    protected String getOrgRoleName(Long orgRoleId) {
        // Ids other than 1 are looked up through RoleUtils and log a warning on every call. If the
        // lookup throws, the empty string is returned.
        String name = "";
        if (orgRoleId == 1) {//In HD dept head role id is 1
            name = "$DEPT_HEAD$";
        } else {
            try {
                name = RoleUtils.getInstance().getRoleNameFromId(orgRoleId);
                logger.log(Level.WARNING, "Retrieving orgRoleName for orgRoleId : {0} yet to be handled", orgRoleId);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while retrieving role name with id {0}", orgRoleId);
                e.printStackTrace();
            }
        }
        return name;
    }

    protected boolean isRoleExist(long id) {
        // Reports false when the existence check throws.
        Boolean roleExists = false;
        try {
            roleExists = RoleUtils.getInstance().isRoleExist(id);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking if role {0} exists.", id);
            e.printStackTrace();
        }
        return roleExists;
    }
}

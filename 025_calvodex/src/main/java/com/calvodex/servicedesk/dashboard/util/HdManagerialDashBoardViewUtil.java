/*
 * Help-desk dashboard view helper that decides whether a dashboard view or home tab is visible to
 * a user, and stores and loads per-view widget customization, dimension info, column counts and
 * external URL details. Visibility is decided by matching DashboardViewToUserMapping rows against
 * the user's own id, org roles, user roles, support groups and user groups. Persistence is
 * delegated to SelfServiceUtil, with saved views keyed by the view owner and the name
 * "DashboardView_<id>". Callers reach the single instance through getInstance. Most protected
 * methods are thin wrappers over SelfServiceUtil, RoleUtils and similar utilities.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class HdManagerialDashBoardViewUtil extends ManagerialDashBoardUtil {
	
	private static Logger logger = Logger.getLogger(HdManagerialDashBoardViewUtil.class.getName());
	
	/**
	 * The nested holder's static block runs once, on the first getInstance call, so the JVM
	 * serializes construction. In MSP/SCP mode the instance comes from the utility-class registry,
	 * with a plain instance as fallback. If that lookup or its cast throws, the error is only
	 * logged and instance stays null.
	 */
	private static class ObjectHolder
	{
		public static HdManagerialDashBoardViewUtil instance;
		static{
			if(ServiceDeskUtil.isMSPOrSCP()) {
				try {
					ServiceDeskUtil.getInstance();
					instance = (HdManagerialDashBoardViewUtil) ServiceDeskUtil.getUtilClassInstance("HD_MANAGERIAL_DASH_BOARD_VIEW_UTIL", null);
					if (instance == null) {
						instance = new HdManagerialDashBoardViewUtil();
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unable to instantiate classs for HdManagerialDashBoardViewUtil:",e);
				}

			}
			else {
				instance = new HdManagerialDashBoardViewUtil();
			}


		}
	}
	
	/**
	 * Protected rather than private so that a subclass, such as one supplied by the registry
	 * lookup above, can be created.
	 */
	protected HdManagerialDashBoardViewUtil(){}
	
	public static HdManagerialDashBoardViewUtil getInstance() {
		return ObjectHolder.instance;
	}
	
	/**
	 * Walks the share-mapping rows and returns true on the first row that matches the user; an
	 * empty iterator yields false. User roles, support groups and user groups are fetched at most
	 * once per call, on the first row of that kind, and reused for later rows. Rows whose
	 * REFERENCE_TABLE is not one of the five handled kinds are skipped.
	 */
	public boolean isDashboardViewShared(Iterator mappingRowItr, Long userId) throws Exception{
		
		Map roleDetailsForUser = null;
		ArrayList supportGroupIdsForUser = null;
		ArrayList userGroupIdsForUser = null;
		
		while (mappingRowItr.hasNext()) {
			Row sharedInfoRow = (Row) mappingRowItr.next();
			String refTable = (String) sharedInfoRow.get("REFERENCE_TABLE");
			Long refId = (Long) sharedInfoRow.get("REFERENCE_ID");
			switch (refTable) {
				case "SDUSER":
					if (userId.equals(refId)) {
						return true;
					}
					break;
				// The role row is looked up by id in the cached org roles. The department-head
				// placeholder role matches any department head without a membership check. If the
				// user is not a department head, the code falls through to the ordinary org-role
				// membership test.
				case "ORGROLE": {
					ArrayList orgRoleIds = new ArrayList(2);
					orgRoleIds.add(refId.toString());
					DataObject orgRoleDObj = ServiceTemplateUtil.getInstance().getOrgRoles();
					Row roleRow = orgRoleDObj.getRow("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleIds.toArray(), 8));
					if (roleRow != null && "$DEPT_HEAD$".equals(roleRow.get("ORGROLENAME")) && DepartmentApiUtil.getInstance().isDeptHead(userId)) {
						return true;
					} else if (RoleUtils.getInstance().isUserInOrgRoles(userId, refId)) {
						return true;
					}
					break;
				}
				case "USERROLE":
					// Loaded lazily so that views shared only with users or org roles never
					// trigger the role lookup.
					if (roleDetailsForUser == null) {
						roleDetailsForUser = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
					}
					if (roleDetailsForUser.containsKey(refId)) {
						return true;
					}
					break;
				case "SUPPORTGROUP":
					if (supportGroupIdsForUser == null) {
						supportGroupIdsForUser = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId);
					}
					if (supportGroupIdsForUser.contains(refId)) {
						return true;
					}
					break;
				case "USERGROUP":
					if (userGroupIdsForUser == null) {
						userGroupIdsForUser = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
					}
					if (userGroupIdsForUser.contains(refId)) {
						return true;
					}
					break;
				default:
					break;
			}
		}
		return false;
	}

	protected DataObject getSupportGroupDO() throws Exception {
		return ServiceDeskUtil.getInstance().getQueueTechnicianCache();
	}

	protected DataObject getAllQueuesDO() throws Exception {
		return QueueUtil.getInstance().getAllQueuesDO(-1l);
	}

	/**
	 * Tests whether any mapping row in dobj, reached through the given join, shares a view with
	 * one of the user's support groups. Requesters get false before any lookup. An empty group
	 * list returns early, so no IN criterion with an empty array is built.
	 */
	protected boolean isAnyViewSharedBySupportGroupForUser(DataObject dobj ,Join join,Long userId ) throws Exception{
		//Requesters are not matched against support group sharing
		if("Requester".equals(HdServiceDeskUtil.getInstance().getUserType())){
			return false;
		}
		ArrayList supportGroupIds = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId);
		if(supportGroupIds.isEmpty()){
			return false;
		}
		Criteria roleCrit = new Criteria(new Column("DashboardViewToUserMapping","REFERENCE_TABLE"), "SUPPORTGROUP", QueryConstants.EQUAL);
		roleCrit = roleCrit.and(new Criteria(new Column("DashboardViewToUserMapping","REFERENCE_ID"), supportGroupIds.toArray(), QueryConstants.IN));
		Iterator itr = dobj.getRows("DashboardViewToUserMapping",roleCrit,join);
		if(itr.hasNext()){
			return true;
		}
		return false;
	}


	/**
	 * Same test as the support-group variant but for user groups, with no user-type check, so
	 * requesters are matched too.
	 */
	protected boolean isAnyViewSharedByUserGroupForUser(DataObject dobj ,Join join,Long userId ) throws Exception{
		ArrayList userGroupIds = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
		if(userGroupIds.isEmpty()){
			return false;
		}
		Criteria roleCrit = new Criteria(new Column("DashboardViewToUserMapping","REFERENCE_TABLE"), "USERGROUP", QueryConstants.EQUAL);
		roleCrit = roleCrit.and(new Criteria(new Column("DashboardViewToUserMapping","REFERENCE_ID"), userGroupIds.toArray(), QueryConstants.IN));
		Iterator itr = dobj.getRows("DashboardViewToUserMapping",roleCrit,join);
		if(itr.hasNext()){
			return true;
		}
		return false;
	}

	
	/**
	 * Finds the org-role id whose name is the department-head placeholder. Returns null when no
	 * such role exists or the lookup throws.
	 */
	protected Long getDeptHeadOrgRoleId() {
		try {
			DataObject orgRoleDObj = ServiceTemplateUtil.getInstance().getOrgRoles();
			Row roleRow = orgRoleDObj.getRow("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), "$DEPT_HEAD$",QueryConstants.EQUAL,false));
			if(roleRow == null){
				return null;
			}
			return (Long) roleRow.get("ORGROLEID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null if the role lookup throws, so callers must handle a null map.
	 */
	protected Map getUserRoleMap() {
		Map userRoles = null;
		try {
			userRoles = UserAdminUtil.getInstance().getUserRoles();
		} catch (Exception ee) {
			ee.printStackTrace();					
		}
		return userRoles;
	}

	protected void removeCustomizationDimentions(Long userId, String name) {
		try{
			SelfServiceUtil.getInstance().removeDimensionInfo(userId, name);
		}catch(Exception e){
			e.printStackTrace();	
		}
	}

	/**
	 * The owner of the view scopes the lookup. For example, view 42 is read under its owner with
	 * the key "DashboardView_42".
	 */
	protected JSONArray getExternalDashboardUrlInfo(Long dashboardViewId) throws Exception {
		return SelfServiceUtil.getInstance().getUrlInfoForDashboard(getDashboardViewOwner(dashboardViewId), "DashboardView_" + dashboardViewId.toString());
	}

	/**
	 * A Long argument means a saved dashboard view. The owner becomes that view's owner, the key
	 * becomes "DashboardView_<id>", and earlier URL details are replaced. Any other value is
	 * passed through unchanged, with the current user as owner and no removal. The URLs are
	 * checked before they are written into dobj.
	 */
	protected void addExternalDashboardUrlInfo(HttpServletRequest request, DataObject dobj, Object viewIdOrUVHID, JSONArray detailsArr) throws Exception {
		boolean removePrevExtUrlDetails = viewIdOrUVHID instanceof Long;
		Long ownerId = ServiceDeskUtil.getInstance().getUserId();
		if(removePrevExtUrlDetails){
			ownerId = getDashboardViewOwner((Long) viewIdOrUVHID);
			viewIdOrUVHID = "DashboardView_" + viewIdOrUVHID;
		}
		SelfServiceUtil.getInstance().checkExternalURL(detailsArr);
		SelfServiceUtil.getInstance().putUrlInfoIntoDataObject(request, dobj, ownerId, viewIdOrUVHID, detailsArr, removePrevExtUrlDetails);
	}


	/**
	 * Moves URL info stored under the bare id string to the prefixed view name, for example from
	 * "42" to "DashboardView_42", under the view's owner.
	 */
	protected void updateExternalUrlInfoViewName(Long dashboardViewId) throws Exception{
		String newViewName = "DashboardView_"+ dashboardViewId;
		SelfServiceUtil.getInstance().updateExternalUrlInfoViewName(getDashboardViewOwner(dashboardViewId), dashboardViewId.toString(), newViewName);
	}

	/**
	 * The bgColor and isWideLayout properties are stripped before saving.
	 * getDashboardCustomizationFromDB re-adds them from the current global settings, so they are
	 * never stored per view. A null owner uses the save overload without an owner. Returns "" if
	 * parsing or saving throws.
	 */
	protected String saveCustomizationInDB(HttpServletRequest request, Long ownerOfView , String viewName, String newConfig) {
		String dummyVsActualId = "";
		try{
			JSONObject configJson = new JSONObject(newConfig);
			JSONObject propDetails = configJson.optJSONObject("properties");
			if(propDetails != null){
				propDetails.remove("bgColor");
				propDetails.remove("isWideLayout");
				logger.log(Level.FINE, "Original Customization config : {0} and after removing Global props, config : {1}", new Object[]{newConfig, configJson.toString()});
				newConfig = configJson.toString();
			}
			dummyVsActualId = ownerOfView == null ? SelfServiceUtil.getInstance().saveConfiguration(request,viewName,newConfig) :  SelfServiceUtil.getInstance().saveConfiguration(request, ownerOfView,  viewName, newConfig);
			ServiceDeskUtil.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dummyVsActualId;
	}
	
	/**
	 * Normalizes stored customization: a missing or empty value becomes "{}", and a properties
	 * object is created if absent. The current global bgColor and isWideLayout are then injected.
	 * For example, an empty ProjectHome record becomes
	 * {"properties":{"bgColor":…,"isWideLayout":…,"max_cols":3}}. If parsing throws, the raw
	 * stored string is returned after logging.
	 */
	protected String getDashboardCustomizationFromDB(Long ownerOfView, String viewName) {
		String customizationStr = null;
		try{
			if(ownerOfView == null){
				customizationStr = SelfServiceUtil.getInstance().getWidgetsInfo(viewName);
			}else{
				customizationStr = SelfServiceUtil.getInstance().getWidgetsInfo(ownerOfView, viewName);
			}
			if(customizationStr == null || customizationStr.isEmpty()){
				customizationStr = "{}";
			}
			JSONObject custimizationJson = new JSONObject(customizationStr);
			JSONObject propJson = custimizationJson.optJSONObject("properties");
			if(propJson == null){
				propJson = new JSONObject();
				custimizationJson.put("properties", propJson);
			}
			propJson.put("bgColor", getDashboardBGColor());
			propJson.put("isWideLayout", isWideDashboardLayout());
			// The default of three columns applies only to ProjectHome and never overrides a
			// stored max_cols.
			if ("ProjectHome".equals(viewName) && !propJson.has("max_cols")) {
				propJson.put("max_cols", 3);
			}
			customizationStr = custimizationJson.toString();
		} catch (Exception ex) {	
			logger.log(Level.SEVERE, null, ex);
		}
		return customizationStr;
	}

	protected boolean isCustomizationExistsInDB(Long userId, String view) throws Exception {		
		return SelfServiceUtil.getInstance().isDimensionInfoExist(userId, view);
	}

	protected JSONObject getExternalUtlInfoJson(Long dashboardViewId) throws Exception {
		return  SelfServiceUtil.getInstance().getUrlInfo(getDashboardViewOwner(dashboardViewId), "DashboardView_" + dashboardViewId);
	}

	/**
	 * An empty stored string yields an empty JSON object instead of a parse error.
	 */
	protected JSONObject getDashboardDimensionInfo(Long owner, String viewName) throws Exception {
		String dimensions = SelfServiceUtil.getInstance().getDimensionInfo(owner, viewName);
		if(dimensions.length() == 0) return new JSONObject();
		return new JSONObject(dimensions);
	}

	protected void removeDashboardDimensionInfo(Long owner, String viewName) throws Exception {
		SelfServiceUtil.getInstance().removeDimensionInfo(owner, viewName);
	}

	protected void saveNumberOfColumns(Long dashboardId, long ownerOfView, String viewName , int max_cols , int min_height ) throws Exception {
		SelfServiceUtil.getInstance().saveNumberOfColumns(dashboardId, ownerOfView, viewName , max_cols, min_height);
	}
	
	/**
	 * Read under the view owner with the "DashboardView_<id>" key, matching how the other
	 * view-level settings are stored.
	 */
	protected int getDashboardNumberOfColumns(long dashboardViewId) throws Exception {
		return SelfServiceUtil.getInstance().getNumberOfColumnsForView(getDashboardViewOwner(dashboardViewId), "DashboardView_"+dashboardViewId);
	}
	
	protected int getDashboardMinHeight(long dashboardViewId) throws Exception {
		return SelfServiceUtil.getInstance().getDashboardMinHeight(getDashboardViewOwner(dashboardViewId), "DashboardView_"+dashboardViewId);
	}
			
	public int getDefaultAndCustomWidgetsCount(long userId, String dashboardViewName) throws Exception {
		return SelfServiceUtil.getInstance().getDefaultAndCustomWidgetsCount(userId, dashboardViewName);
	}

	public int getExternalWidgetCount(long userId, String dashboardViewName) throws Exception {
		return SelfServiceUtil.getInstance().getExternalWidgetCount(userId, dashboardViewName);
	}
	
	/**
	 * Id 1 is mapped straight to the department-head placeholder without a lookup. This pairs with
	 * getOrgRolesForUser, which adds id 1 for department heads. If the lookup throws, the empty
	 * string is returned.
	 */
	protected String getOrgRoleName(Long orgRoleId){
		String name = "";
		if(orgRoleId == 1l){
			name = "$DEPT_HEAD$";
		}else{
			try {
				name = RoleUtils.getInstance().getRoleNameFromId(orgRoleId);
				logger.log(Level.FINE, "Retrieving orgRoleName for orgRoleId : {0} yet to be handled" , orgRoleId);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while retrieving role name with id {0}", orgRoleId);
				e.printStackTrace();
			}
		}
		return name;
	}
	
	/**
	 * Returns false when the existence check throws, so an error reads as a missing role.
	 */
	protected boolean isRoleExist(long id){
		Boolean roleExists = false;
		try {
			roleExists = RoleUtils.getInstance().isRoleExist(id);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checking if role {0} exists.", id);
			e.printStackTrace();
		}
		return roleExists;
	}
		
	/**
	 * Replaces the owner's WidgetDimensionDetail row for the view: the old row is removed first,
	 * then a new row is added. The new row's DIMINFO is the config's diminfo object with the
	 * config's properties copied in under "props". Both "diminfo" and "properties" must be present
	 * in newConfig, or getJSONObject throws and no new row is added. Always returns "".
	 */
	protected String updateWidgetDimensionDetails(String viewName, Long ownerOfView, String newConfig) {
		try{
			SelfServiceUtil.getInstance().removeDimensionInfo(ownerOfView, viewName);	
			DataObject dimensionObject = DataAccessUtil.getInstance().constructDataObject();
			Row dimensionRow = new Row("WidgetDimensionDetail");
			dimensionRow.set("USERID", ownerOfView);
			dimensionRow.set("VIEWNAME", viewName);
			//Adding the props value from properties into dim info
			JSONObject configJson = new JSONObject(newConfig);
			// For example, {"diminfo":{"w1":{}},"properties":{"max_cols":3}} stores DIMINFO as
			// {"w1":{},"props":{"max_cols":3}}.
			configJson.getJSONObject("diminfo").put("props",configJson.getJSONObject("properties")); 

			dimensionRow.set("DIMINFO", configJson.getJSONObject("diminfo").toString());
			dimensionObject.addRow(dimensionRow);
			ResourcesUtil.getInstance().add(dimensionObject);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}


	/**
	 * A home tab is accessible if the current user created it or its managerial details have
	 * VIEWOPTION 3. The left join keeps definitions without a ManagerialDashboardDetails row, so
	 * the creator check still applies to them. When neither holds, sharing rules decide. If the
	 * query throws, the method returns false without checking sharing.
	 */
	@Override
	public boolean isHomeTabAccessible(Long homeTabId){
		try {
			SelectQueryImpl select = new SelectQueryImpl(Table.getTable("DashboardViewDefinition"));
			select.addSelectColumn(new Column("DashboardViewDefinition","DVDID"));
			String[] joinIdCol = new String[]{"DVDID"};
			select.addJoin(new Join("DashboardViewDefinition","ManagerialDashboardDetails",joinIdCol,joinIdCol,Join.LEFT_JOIN));
			
			long userId = ServiceDeskUtil.getInstance().getUserId();		
			Criteria homeIdCriteria  = new Criteria(new Column("DashboardViewDefinition", "DVDID"), homeTabId,QueryConstants.EQUAL);
			Criteria createdCriteria = new  Criteria(new Column("DashboardViewDefinition","CREATEDBY"),userId,QueryConstants.EQUAL);
			Criteria publicCriteria = new Criteria(new Column("ManagerialDashboardDetails","VIEWOPTION"),3L,QueryConstants.EQUAL);
			select.setCriteria(homeIdCriteria.and((createdCriteria.or(publicCriteria))));
			DataObject dataObj = DataAccessUtil.getInstance().get(select);
			if(!dataObj.isEmpty()){
				Iterator itr = dataObj.getRows("DashboardViewDefinition");
				if(itr.hasNext()){
					return true;
				}
			}

		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return isHomePageShared(homeTabId);
	}

	/**
	 * Builds one OR criterion of share clauses for the tab. The SDUSER clause for the user's own
	 * id is always included. The ORGROLE, USERROLE and SUPPORTGROUP clauses are added only when
	 * the user has ids of that kind, so no IN criterion gets an empty array. USERGROUP mappings
	 * are not part of this check. Returns true if any mapping row matches, and false on an empty
	 * result or any exception.
	 */
	private boolean isHomePageShared(Long homeTabId){
		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			Criteria sharedToUserCri = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "SDUSER", QueryConstants.EQUAL);
			sharedToUserCri = sharedToUserCri.and(new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), userId, QueryConstants.EQUAL));
			Criteria sharedCri = sharedToUserCri;

			// The org-role ids include 1 for department heads, which matches mappings stored
			// against the placeholder role.
			ArrayList<Long> orgIds = getOrgRolesForUser(userId);
			Criteria OrgRoleCri = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "ORGROLE", QueryConstants.EQUAL);
			if (!orgIds.isEmpty()) {
				sharedCri = sharedCri.or(OrgRoleCri.and(new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), orgIds.toArray(), QueryConstants.IN)));
			}

			Map userRoles = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
			Criteria userRoleCri = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "USERROLE", QueryConstants.EQUAL);
			if (!userRoles.isEmpty()) {
				sharedCri = sharedCri.or(userRoleCri.and(new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), userRoles.keySet().toArray(), QueryConstants.IN)));
			}


			ArrayList supportGroups = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId);
			Criteria supportGroupCri = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "SUPPORTGROUP", QueryConstants.EQUAL);
			if (!supportGroups.isEmpty()) {
				sharedCri = sharedCri.or(supportGroupCri.and(new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), supportGroups.toArray(), QueryConstants.IN)));
			}

			Criteria homeTabIdCriteria = new Criteria(new Column("DashboardViewToUserMapping", "DVDID"), homeTabId,QueryConstants.EQUAL);
			Criteria finalCriteria = homeTabIdCriteria.and(sharedCri);

			SelectQuery select = new SelectQueryImpl(Table.getTable("DashboardViewToUserMapping"));
			select.addSelectColumn(Column.getColumn("DashboardViewToUserMapping","MDUMID"));
			select.setCriteria(finalCriteria);
			DataObject dataObj = DataAccessUtil.getInstance().get(select);
			if (dataObj.isEmpty()) {
				return false;
			}
			Iterator itr = dataObj.getRows("DashboardViewToUserMapping");
			if (!itr.hasNext()) {
				return false;
			}
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return  false;
	}
	@Override
	public ArrayList<Long> getOrgRolesForUser(long userId){
		ArrayList<Long> orgIds = new ArrayList();
		try {
			JSONObject getJson = RoleUtils.getInstance().getOrgRolesForUserId(new JSONObject(), userId, true);
			JSONArray orgroles = getJson.optJSONArray("orgroles");
			if (orgroles != null) {
				int orgrolesCount = orgroles.length();
				for (int i = 0; i < orgrolesCount; i++) {
					JSONObject role = orgroles.optJSONObject(i);
					if (role != null) {
						JSONArray roleDetails = role.optJSONArray("role_details");
						int roleDetailsCount = roleDetails.length();
						for (int j = 0; j < roleDetailsCount; j++) {
							Long id = roleDetails.optJSONObject(j).optLong("id");
							orgIds.add(id);
						}
					}
				}
			}
			if (DepartmentApiUtil.getInstance().isDeptHead(userId)) {
				orgIds.add(1l);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return  orgIds;
	}


}

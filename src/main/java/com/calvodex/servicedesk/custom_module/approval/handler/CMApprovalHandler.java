/*
 * Supplies the custom-module side of multi-level approvals: permission checks for approvals,
 * levels and approval actions, approval notification text and links, history rows for approval
 * adds and deletes, and query pieces that bring pending custom-module instances into the
 * all-approvals listing. A lazily created singleton keeps a MultiLevelApprovalUtil instance in a
 * static field, and most methods ask it for the current module name. The listing methods instead
 * read the "approval_module" transient value of the current APIRequest as a numeric module id and
 * look that module up among the modules with approvals. getModuleModifiedJoinForAllApprovals calls
 * modifyQueryForModulePendingApprovals before adding its own joins, and stores the finished query
 * back on the request.
 */
package com.calvodex.servicedesk.custom_module.approval.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.InstanceHandler;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.ApprovalSDModuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LOGGER, used in getLevelActionTemplateID, is not declared here and so comes from the
 * MLAModuleHandler hierarchy.
 */
public class CMApprovalHandler extends MLAModuleHandler{
	
	private static CMApprovalHandler cmApprovalHandler = null;
	/**
	 * The constructor is private, so an instance can only exist after getInstance has set this
	 * field, and instance methods use it without a null check.
	 */
	private static MultiLevelApprovalUtil mlaUtil = null;

	private CMApprovalHandler() {

	}

	/**
	 * Synchronized so that concurrent first calls create one handler and set mlaUtil once; if
	 * MultiLevelApprovalUtil.getInstance fails, the exception is rethrown unchecked, the singleton
	 * stays null, and the next call tries again.
	 */
	public static synchronized CMApprovalHandler getInstance()  {
		if(cmApprovalHandler == null) {
			try {
				mlaUtil = MultiLevelApprovalUtil.getInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			cmApprovalHandler = new CMApprovalHandler();
		}
		return cmApprovalHandler;
	}
	
	/**
	 * GET is always allowed and deletes coming from a custom-module sub-entity skip the check;
	 * every other operation, including add and delete, needs UPDATE permission on the module for
	 * the requesting user.
	 */
	public boolean approvalAuthorization(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject,APIRequest apiRequest) throws Exception {

		if(apiRequest.operation.equals(EntityOperation.GET)) {
			return true;
		}
		
		if(MultiLevelApprovalUtil.isFromCMSubEntityDelete(apiRequest)) {
			return true;
		}
		
		return CustomPermissionUtil.isUserAllowed(mlaUtil.getModule(), EntityOperation.UPDATE, null, apiRequest.userId);
	}
	
	/**
	 * Unlike approvalAuthorization, GET is not waved through here: it is checked as GET
	 * permission, while every other operation is checked as UPDATE.
	 */
	public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject,APIRequest apiRequest) throws Exception {

		if(MultiLevelApprovalUtil.isFromCMSubEntityDelete(apiRequest)) {
			return true;
		}
		EntityOperation operation = apiRequest.operation.equals(EntityOperation.GET) ? EntityOperation.GET : EntityOperation.UPDATE;
		return CustomPermissionUtil.isUserAllowed(mlaUtil.getModule(),operation, null, apiRequest.userId);
	}
	
	/**
	 * This method and the two after it apply the same rule: the module must be active and the user
	 * must hold UPDATE permission, so a deactivated module blocks even users who have the
	 * permission.
	 */
	public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception {

		return SDModuleUtil.getModuleDetails(mlaUtil.getModule()).isActive() && CustomPermissionUtil.isUserAllowed(mlaUtil.getModule(),EntityOperation.UPDATE, null, apiRequest.userId);
	}

	public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception {

		return SDModuleUtil.getModuleDetails(mlaUtil.getModule()).isActive() && CustomPermissionUtil.isUserAllowed(mlaUtil.getModule(),EntityOperation.UPDATE, null, apiRequest.userId);
	}

	public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {

		return SDModuleUtil.getModuleDetails(mlaUtil.getModule()).isActive() && CustomPermissionUtil.isUserAllowed(mlaUtil.getModule(),EntityOperation.UPDATE, null, apiRequest.userId);
	}
	
	/**
	 * Always refuses, so deleting action-taken entries is never authorized through this handler.
	 */
	public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
		return false;
	}

	/**
	 * The system user always passes; anyone else passes when the module is active and isTrashed
	 * reports false for the id from getModuleId, with no per-user permission check.
	 */
	public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception {
		
		if(ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId)){
			return true;
		}
		
		Long entityId = MultiLevelApprovalUtil.getInstance().getModuleId();
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		
		return SDModuleUtil.getModuleDetails(mlaUtil.getModule()).isActive() && !mlaUtil.isTrashed(module, entityId);
		
	}

	/**
	 * Returns null because no site is resolved for custom-module entities here;
	 * getGroupIdForEntity does the same for groups.
	 */
	public Long getSiteIdForEntity(Long entityId) {
		
		return null;
	}

	public Long getGroupIdForEntity(Long entityId) {

		return null;
	}

	/**
	 * The link is scheme + "://" + web URL plus a path; if the user's web-tab custom modules
	 * include the current module it points at the instance, for example /ui/modules/<api plural
	 * name>/42?PORTALID=7#approval_levels for entity 42 in helpdesk 7, otherwise at the home
	 * page's my view.
	 */
	public String[] replaceApprovalLink(String content, Long entityId, String key, Long userId, JSONObject levelJson, Long approvalId) throws Exception {
		
		String notificationContent = content;
		StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme());
		link.append("://").append(ServiceDeskUtil.getInstance().getSDWebUrl());
		
		String module = mlaUtil.getModule();

		List <SDModule> customModules = ApprovalSDModuleUtil.getWebTabCustomModulesForUser(userId);
		
		boolean hasModulePermission = false;
		
		for (SDModule sdmodule: customModules) {

			if(sdmodule.getName().equals(module)) {
				
				link.append("/ui/modules/").append(sdmodule.getApiPluralName()).append("/")
				.append(entityId).append("?PORTALID=").append(sdmodule.getHelpdeskId()).append("#approval_levels");
				
				hasModulePermission = true;
				break;
			}
		}
		
		if(hasModulePermission == false) {
			link.append("/ui/home?view_type=my_view");
		}
		
		// Content that already contains "href" gets the bare link in place of each $ApprovalLink,
		// on the assumption that the placeholder sits inside an anchor; otherwise each placeholder
		// becomes an anchor whose text is the link itself.
		if( content.contains("href") ) {
			
			content = content.replaceAll("\\$ApprovalLink", link.toString());	
			
		} else {
			
			String pendingUrl = "<a href='"+link.toString()+"' rel=\"noopener noreferrer\">"+link.toString()+"</a>";
			
			content = content.replaceAll("\\$ApprovalLink", pendingUrl);
		}
		
		// For HTML notifications the content is reworked again with the level id (0 when levelJson
		// has no "id"), the approval id, the link and the "Approval_CM" tag.
		if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
			content = ApprovalUtil.getInstance().getModifiedMailContent(content, mlaUtil.getModule(), entityId.toString(), levelJson.optLong("id") , approvalId, userId, String.valueOf(link), "Approval_CM");
		}
		
		// notificationContent still holds the input as it was passed in, with the placeholder
		// unreplaced; only its anchors around $ApprovalLink are made non-clickable, so element 1
		// of the result differs from element 0 in carrying no real link.
		notificationContent = HtmlParser.getInstance().disableClickableActionForAnchorTag(notificationContent, "$ApprovalLink");
		
		String[] contents = new String[2];
		contents[0] = content;
		contents[1] = notificationContent;

		return contents;
	}

	/**
	 * Subject and body come from the level's notification template when one is mapped, otherwise
	 * from the module's APPROVAL_TEMPLATE content, otherwise from the built-in text below; if a
	 * template id exists but its GET call fails, the built-in text is kept and the stored template
	 * is not tried.
	 */
	public JSONObject getNotificationJSON(Long entityId, Long userId) throws Exception {
		
		String module = mlaUtil.getModule();
		SDModule cm_module = SDModuleUtil.getModuleDetails(module);
		// module now holds the module's name, which is used both in the default body and to find
		// the entity handler further down.
		module = cm_module.getName();

		String subject = "Approval required for a "+cm_module.getDisplayValue();

		String description = "<div>Dear $ApproverName</br></br>Your approval is required for a "+cm_module.getDisplayValue()+ " to proceed with its execution. "
				+ "</br></br>The details of the "+module+" can be found at  <a href=\"$ApprovalLink\" target=\"_blank\" rel=\"noopener noreferrer\">$ApprovalLink</a>"
				+ "<br></div>";
		
		APIRequest apiRequest =  APIContext.getAPIRequest();
		// The approval level id is derived from the name of the entity in the current request.
		Long levelid = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(apiRequest.entity.getName());
		
		Long templateId= getLevelActionTemplateID(levelid);
		
		if(templateId!=null) {
			
			InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("notification_template"), templateId).buildAndInvoke();
            NotificationTemplateBean notificationBean = null;
            if (apiResult.isAPICallSuccessfull()) {
                notificationBean = (NotificationTemplateBean) apiResult.getOutputData();
                subject = notificationBean.getSubject();
                description = notificationBean.getContent();
            }
			
		}else {
			
			DataObject notifDO = NotificationUtil.getInstance().getNotificationDetails("APPROVAL_TEMPLATE", cm_module.getName());
			if(!notifDO.isEmpty()) {
				Row r = notifDO.getFirstRow("NotificationContent");
				subject = r.getString("SUBJECT");
				description = r.getString("CONTENT");
			}	
		}
		
		// A failure while replacing global variables is only printed; the text continues with
		// those variables left as they were.
		try {
			subject = GlobalVariablesUtil.replace(subject, false, false);
			description = GlobalVariablesUtil.replace(description, false, true);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		InstanceHandler handler = (InstanceHandler) Entity.getByName(module).getHandlerInstance();
		
		EntityBeanObject cmInstanceBean = (EntityBeanObject) SDPAPIUtil.getJSONObjectForEntity(module, entityId, EntityOperation.GET, null, null, true, null);
		// Set before both replaceVariables calls so that anything reading "custom_module" from the
		// request during them sees this module's name.
		APIContext.getAPIRequest().setTransientValue("custom_module", module);
		subject = handler.replaceVariables(entityId, subject, cmInstanceBean, false);
		description = handler.replaceVariables(entityId, description, cmInstanceBean, true);
		
		JSONObject notificationContent = new JSONObject();
		
		notificationContent.put("title", subject);
		notificationContent.put("description", description);

		// Approval-specific variables are handled last, after module field variables have already
		// been replaced in title and description.
		mlaUtil.replaceApprovalVariables(APIContext.getAPIRequest(), notificationContent, entityId);
		
		return notificationContent;
	}
	
	/**
	 * Two lookups: level id to ACTIONID through the module's approval mapping table, then ACTIONID
	 * to NOTIFICATIONCONTENTID through the cached WFNotificationAction rows. It returns null when
	 * no mapping row has a non-null ACTIONID, the cache is empty, no action row matches, or any
	 * exception is thrown (logged as SEVERE); with several matching mapping rows the first
	 * ACTIONID is used.
	 */
	private Long getLevelActionTemplateID(Long levelid) {
		
		String module = mlaUtil.getModule();
		try {
			String mappingTable = ApprovalSDModuleUtil.getApprovalMappingTable(module);
			SDModule cm_module = SDModuleUtil.getModuleDetails(module);
			
			// The entity and level column names of the mapping table are resolved from metadata
			// rather than fixed, since the table is per module.
			String referringEntityColumn = SDPMetaDataUtil
					.getReferringColumnName(cm_module.getIdentifierField().getTableName(), mappingTable);
			String referringLevelColumn = SDPMetaDataUtil.getReferringColumnName("ApprovalLevel", mappingTable);
			SelectQuery sql = new SelectQueryImpl(Table.getTable(mappingTable));
			sql.addSelectColumn(Column.getColumn(mappingTable, referringEntityColumn));
			sql.addSelectColumn(Column.getColumn(mappingTable, referringLevelColumn));
			sql.addSelectColumn(Column.getColumn(mappingTable, "ACTIONID"));
			Criteria levelCriteria = new Criteria(Column.getColumn(mappingTable, referringLevelColumn), levelid,
					QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(mappingTable, "ACTIONID"), null, QueryConstants.NOT_EQUAL));
			sql.setCriteria(levelCriteria);
			
			DataObject levelObject = DataAccessUtil.getInstance().get(sql);
			if (levelObject == null || !levelObject.containsTable(mappingTable)) {
				return null;
			}
			Long actionID = (Long) levelObject.getFirstValue(mappingTable, "ACTIONID");
			
			CachedEntityHandler cachedEntityHandler = (CachedEntityHandler) Entity.getByName("wfapprovalaction")
					.getHandlerInstance();
			
			DataObject cacheDao = cachedEntityHandler.getFromCache();
			if (cacheDao == null) {
				return null;
			}
			
			Row actionRow = cacheDao.getRow("WFNotificationAction",
					new Criteria(Column.getColumn("WFNotificationAction", "ACTIONID"), actionID, QueryConstants.EQUAL));
			if (actionRow == null) {
				return null;
			}
			
			return (Long) actionRow.get("NOTIFICATIONCONTENTID");
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to resolve notification template for approval level " + levelid, e);
		}
		
		return null;
	}

	/**
	 * The module value is tried as a numeric id first; if parsing or the id-based lookup throws,
	 * the name-based lookup is used. A failure to get the module is rethrown unchecked because
	 * this override declares no checked exceptions.
	 */
	@Override
	public String getModuleMappingTable() {
		String module = null;
		try {
			module = mlaUtil.getModule();
		} catch (Exception e1) {
			
			throw new RuntimeException(e1);
		}
		
		try {
			return ApprovalSDModuleUtil.getApprovalMappingTable(Long.valueOf(module));
		}
		catch(Exception e) {
			return ApprovalSDModuleUtil.getApprovalMappingTable(module);			
			}
	}

	/**
	 * There is no stage column for custom modules, and the setter below ignores its argument.
	 */
	public String getStageColumn() {
		return null;
	}

	public void setStageColumn(String stageColumn) {
		
		
	}

	/**
	 * The "approval_module" transient must hold a numeric module id as a string: a null or
	 * non-numeric value makes Long.valueOf throw, and an id missing from the modules with
	 * approvals makes Optional.get throw NoSuchElementException.
	 */
	public String getBaseTableName() {
		Long cm_module_id = Long.valueOf((String) APIContext.getAPIRequest().getTransientValue("approval_module"));
		SDModule sdModule = ApprovalSDModuleUtil.getModulesWithApprovals().stream()
				.filter(sdmodule -> sdmodule.getId().equals(cm_module_id))
				.findFirst()
				.get();
		return sdModule.getIdentifierField().getTableName();
	}

	public String getBaseColumnName() {
		return "INSTANCE_ID";
	}
	
	/**
	 * The mapping table links to ApprovalLevel.id through id_C_REF and to the instance's
	 * identifier column through INSTANCE_ID_P_REF, as used by the joins in
	 * getModuleModifiedJoinForAllApprovals.
	 */
	public String getMappingColumnName()
	{
		return "id_C_REF";
	}
	
	public String getParentColumnName()
	{
		return "INSTANCE_ID_P_REF";
	}

	/**
	 * Builds: identifier not null AND DELETED_TIME null, plus APPROVAL_STATUS pending for the two
	 * pending filters, AND HELPDESKID in the non-retired portal ids. If every portal is retired,
	 * the IN list is empty.
	 */
	public Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria,String filterName) throws Exception {
		Long cm_module_id = Long.valueOf((String) APIContext.getAPIRequest().getTransientValue("approval_module"));
		SDModule sdModule = ApprovalSDModuleUtil.getModulesWithApprovals().stream()
				.filter(sdmodule -> sdmodule.getId().equals(cm_module_id))
				.findFirst()
				.get();
		
		// For a module named "change" the module-specific filter is "my_change_pending_approvals".
		String moduel_pending_filter_name = "my_"+sdModule.getName()+"_pending_approvals";

		Field idetifierField = sdModule.getIdentifierField();
		String moduleTable = idetifierField.getTableName();
		String customInstaceAlias = moduleTable;
		Criteria moduleCrit = new Criteria(Column.getColumn(customInstaceAlias , "DELETED_TIME"), null, QueryConstants.EQUAL);
		if ("my_pending_approvals".equals(filterName) || moduel_pending_filter_name.equals(filterName)) {

			Criteria pendingCrit = new Criteria(Column.getColumn(customInstaceAlias , "APPROVAL_STATUS"),
					MultiLevelApprovalUtil.pending, QueryConstants.EQUAL);
			moduleCrit = moduleCrit.and(pendingCrit);

		}
		
		Criteria moduleNotNullcrit =  new Criteria(Column.getColumn(customInstaceAlias , idetifierField.getColumnName()), null, QueryConstants.NOT_EQUAL);
		moduleCrit = moduleNotNullcrit.and(moduleCrit);
		
		// only instances in portals that are not retired
		DataObject helpdeskDObj = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
		// Portal ids come from the cached HelpDeskDetails rows, keeping only those whose status is
		// not the "Retired" portal status.
		Criteria helpdeskCrit = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), MDHSettings.getInstance().getPortalStatusId("Retired"), QueryConstants.NOT_EQUAL);
		Iterator itr = helpdeskDObj.getRows("HelpDeskDetails",  helpdeskCrit);
		ArrayList helpdeskIds = new ArrayList();
		while(itr.hasNext()) {
			Row row = (Row) itr.next();
			helpdeskIds.add(row.getLong("ID"));
		}
		helpdeskCrit = new Criteria(Column.getColumn(customInstaceAlias, "HELPDESKID"), helpdeskIds.toArray(), QueryConstants.IN);
		return moduleCrit.and(helpdeskCrit);
	}

	public SelectQuery modifyQueryForModulePendingApprovals(SelectQuery query, String filterName, ArrayList<String> reqTables) throws Exception {
		Long cm_module_id = Long.valueOf((String) APIContext.getAPIRequest().getTransientValue("approval_module"));
		SDModule sdModule = ApprovalSDModuleUtil.getModulesWithApprovals().stream()
				.filter(sdmodule -> sdmodule.getId().equals(cm_module_id)).findFirst().get();
		String moduel_pending_filter_name = "my_"+sdModule.getName()+"_pending_approvals";
		
		// The module name is taken as the text between the first underscore and the second-to-last
		// one, so "my_release_plan_pending_approvals" gives "release_plan" even though the name
		// itself contains an underscore.
		if (moduel_pending_filter_name.equals(filterName)) {
			// module name sits between the "my_" prefix and the "_pending_approvals" suffix
			int firstUnderscore = filterName.indexOf("_");
			int lastUnderscore = filterName.lastIndexOf("_");
			int secondLastUnderscore = filterName.lastIndexOf("_", lastUnderscore - 1);
			String module = filterName.substring(firstUnderscore + 1, secondLastUnderscore);
			List<SDModule> sdModules = ApprovalSDModuleUtil.getModulesWithApprovals().stream()
					.filter(sdmodule -> sdmodule.getName().equals(module)).collect(Collectors.toList());
			// Only a name shared by exactly one module with approvals changes the query; the
			// tables added are the mapping table and the table of the module found by id.
			if (sdModules.size() == 1) {
				String moduleTable = sdModule.getIdentifierField().getTableName();
				reqTables.addAll(Arrays.asList(getModuleMappingTable(), moduleTable));
				query = mlaUtil.ModifyQueryForModulePendingApprovals(query, reqTables);
			}
		}
		return query;
	}

	/**
	 * reqTablesCommon may gain tables from the pending-approvals step before the joins are added.
	 * ApprovalLevel, under the alias approval_level_ApprovalLevel, is left-joined to the mapping
	 * table and then to the instance table, so levels without instances are kept. Selected columns
	 * are prefixed with the module id, e.g. id 12 gives 12_INSTANCE_ID, 12_TITLE and
	 * 12_CREATED_TIME.
	 */
	public HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery query, 
			HashMap<String, Join> modifiedJoins,String filterName, ArrayList<String> reqTablesCommon) throws Exception{
		query = modifyQueryForModulePendingApprovals(query, filterName,reqTablesCommon);
		Long cm_module_id = Long.valueOf((String) APIContext.getAPIRequest().getTransientValue("approval_module"));
		String mappingTable = ApprovalSDModuleUtil.getApprovalMappingTable(cm_module_id);
		SDModule sdModule = ApprovalSDModuleUtil.getModulesWithApprovals().stream()
				.filter(sdmodule -> sdmodule.getId().equals(cm_module_id))
				.findFirst()
				.get();
		Field idetifierField = sdModule.getIdentifierField();
		String moduleTable = idetifierField.getTableName();
		String customInstaceAlias = moduleTable; 
		query.addJoin(new Join("ApprovalLevel", mappingTable, new String[]{"id"}, new String[]{getMappingColumnName()}, "approval_level_ApprovalLevel" ,mappingTable, Join.LEFT_JOIN));
		query.addJoin(new Join(mappingTable , moduleTable, new String[]{getParentColumnName()}, new String[]{idetifierField.getColumnName()}, mappingTable ,customInstaceAlias, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn(customInstaceAlias, idetifierField.getColumnName(),cm_module_id+"_INSTANCE_ID"));
		query.addSelectColumn(Column.getColumn(customInstaceAlias, sdModule.getFieldByName(sdModule.getPrimaryField()).getColumnName(), cm_module_id+"_TITLE")); 
		query.addSelectColumn(Column.getColumn(customInstaceAlias, "CREATED_TIME", cm_module_id+"_CREATED_TIME"));
		
		// The finished query is handed back only through this transient value; the returned
		// modifiedJoins map is the one passed in, untouched here.
		APIContext.getAPIRequest().setTransientValue("modified_query_for_approvals", query);

		return modifiedJoins;
	}
	
	/**
	 * Always refuses clarification on custom-module approvals.
	 */
	public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray jsonArray,EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		return false;
	}

	/**
	 * Adds an "approval_add" row tied to the grandparent id from the navigation info, a diff row
	 * for the approver id and another for the org_role id when each is present and not JSON null,
	 * and the level name taken from the "approval_level" transient, which must be set. Rows go
	 * into newdo and are not saved here.
	 */
	public void addHistoryForApprovalOperation(Object id, String operation, String desc, DataObject newdo,
			DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		String cm_module = mlaUtil.getModule();

		MultiLevelApprovalUtil.fillHistoryRow(cm_module, newdo, "approval_add", APIContext.getAPIRequest().userId, info.getGrandParentInfo().getParentId());
		
		if(newBean.has("approver") && newBean.get("approver")!=null && newBean.get("approver")!=JSONObject.NULL )
		{
			MultiLevelApprovalUtil.fillHistoryDiffRow(cm_module, newdo, "approver", null, newBean.getJSONObject("approver")
					.getLong("id"));
		}
		if(newBean.has("org_role") && newBean.get("org_role")!=JSONObject.NULL)
		{
			MultiLevelApprovalUtil.fillHistoryDiffRow(cm_module, newdo, "org_role", null, newBean.getJSONObject("org_role")
					.getLong("id"));
		}
		JSONObject level = (JSONObject) APIContext.getAPIRequest().getTransientValue("approval_level");
		MultiLevelApprovalUtil.fillHistoryDiffRow(cm_module, newdo, "approval_level",null,level.getString("name"));
	}

	/**
	 * Works from the old bean: the approver is recorded when present and not null, the org role
	 * only otherwise, then the level name. The rows are built in a new DataObject and added
	 * directly, and any exception is caught and dropped, so the caller never sees a failure from
	 * this method.
	 */
	public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {
    	try{
    		EntityBeanObject approval=apiRequest.authInfo.oldBean;

    		String cm_module = mlaUtil.getModule();

    		DataObject dobj=com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
    		
    		MultiLevelApprovalUtil.fillHistoryRow(cm_module, dobj, "approval_delete", apiRequest.userId, apiRequest.navigationInfo.getGrandParentInfo().getParentId());
    		
    		if(approval.has("approver") && approval.get("approver")!=null && approval.get("approver")!=JSONObject.NULL)
    		{
    			MultiLevelApprovalUtil.fillHistoryDiffRow(cm_module,dobj, "approver", null,approval.getJSONObject("approver")
    					.getLong("id"));
    		}
    		else if(approval.has("org_role"))
    		{
    			MultiLevelApprovalUtil.fillHistoryDiffRow(cm_module, dobj, "org_role", null, approval.getJSONObject("org_role")
    					.getLong("id"));
    		}
    		MultiLevelApprovalUtil.fillHistoryDiffRow(cm_module ,dobj, "approval_level", null,approval.getJSONObject("approval_level").getString("name"));
    		
    		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().add(dobj);
			
		} catch (Exception e) {}
	}


}

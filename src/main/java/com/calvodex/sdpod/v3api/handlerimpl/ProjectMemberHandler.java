/*
 * Serves the project member entity: it authorizes member reads and changes, limits which users can
 * be offered as new members, and lists members across projects with one row per user.
 * Authorization accepts GET on a project's members when the parent project passes a GET check, and
 * other operations when it passes an UPDATE check. Deletion runs in two stages that share the
 * request's "isDeletable" transient value. propagateHistoryToParent checks whether the member owns
 * the project or any milestone or task that is not open, and records the outcome; handleDelete
 * later reads that value and either deletes the row or fails. A member who cannot be removed is
 * recorded in history as deactivated, not deleted.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.MemberUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtilExt;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectMemberHandler extends DefaultEntityHandler{
	
	private Logger logger = Logger.getLogger(ProjectMemberHandler.class.getName());
	
	public ProjectMemberHandler (Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception
	{
		if (!apiRequest.requestPolicy.isImport && !apiRequest.requestPolicy.skipAuthorization) {
			// A GET that lists members across all projects (no parent, no convenience operation)
			// is allowed only when the caller's default project role holds ViewAllProjects;
			// otherwise it fails with 4002.
			if(apiRequest.operation.equals(EntityOperation.GET) && apiRequest.entity.getName().equals("project_member") && apiRequest.navigationInfo.getParentId() == null && apiRequest.convenienceOperationName == null) { //checking the default projects role if operation is GET and listing all the members.
				Long defaultRoleID = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(apiRequest.userId);
				if(!PermissionUtil.getInstance().getRolesWithPermission("ViewAllProjects").contains(defaultRoleID)){
					throw new SDPAPIException(4002);
				}
			}
			String convenienceOperationName = apiRequest.convenienceOperationName;
			if (convenienceOperationName != null) {
				// allowed_values_for_fields is always refused; allowed_values is refused when it
				// carries a parameter, when navigated through the project field, or through the
				// user field with a parent id.
				if (convenienceOperationName.equals("allowed_values_for_fields")) {
					throw new SDPAPIException(4007);
				} 
				else if (convenienceOperationName.equals("allowed_values")) {
					if (apiRequest.convenienceOperationParam != null || apiRequest.navigationInfo.getRefField().getName().equals("project")) {
						throw new SDPAPIException(4007);
					}
					else if(apiRequest.navigationInfo.getRefField().getName().equals("user") && apiRequest.navigationInfo.getParentId() != null){
						throw new SDPAPIException(4007);
					}
				}
			}
			
			// Plain reads, metainfo and _links only need read access to the parent project; every
			// other operation needs update access to it.
			if (apiRequest.operation.equals(EntityOperation.GET) && (convenienceOperationName == null || convenienceOperationName.equals("metainfo") || convenienceOperationName.equals("_links"))) {
				info.checkParent = true;
				info.parentOpertionToCheck = EntityOperation.GET;
			} 
			else {
				info.checkParent = true;
				// A member cannot delete the membership that belongs to the requesting user
				// (4002), except when the delete comes through links.
				if(apiRequest.operation.equals(EntityOperation.DELETE) && !info.isFromLinks()){
					Long userID = eob.getJSONObject("user").getLong("id");
					if(userID.equals(apiRequest.userId)){
						throw new SDPAPIException(4002);
					}
				}
				info.parentOpertionToCheck = EntityOperation.UPDATE;
			}
			return super.isAuthorized(info, definedRoles, eob,apiRequest);
		}
		else {
			// Imports and requests marked to skip authorization are accepted without any check.
			return true;
		}
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,APIRequest apiRequest) throws Exception {
		// List view filters get the unrestricted user list, so existing members can still be
		// filtered on.
		if("list_view_filter".equals(apiRequest.inputData.getContextParam()))
		{
			return baseCrit;
		}
		if (referEnt.getName().equals("user") && referringField.getName().equals("user")) {
			// When the request is nested one level deeper, the project id comes from the
			// grandparent info instead of the direct parent.
			Long projectID = apiRequest.navigationInfo.getGrandParentInfo() != null ? apiRequest.navigationInfo.getGrandParentInfo().getParentId() : apiRequest.navigationInfo.getParentId();
			// Users who are already members of this project are removed from the candidate list,
			// so a user cannot be added twice.
			baseCrit = baseCrit.and(MemberUtil.getInstance().criteriaToExcludeExistingMembers(entity, projectID, "project", "user"));
			if (ServiceDeskUtil.isMSPLicense()) {
				baseCrit = baseCrit.and(MSPFactory.getMSPDeskUtil().getAllowedProjectMembersCriteria(projectID));
			}
		}
		return baseCrit;
	}

	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception{
		SelectQuery query = super.getSelectQueryWithoutSelectColumns();
		return query;
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception{
		super.addSelectColumnsToSelectQuery(query, input);
		// Member-specific columns are added after the base columns, using joins that
		// modifyListQuery adds for ProjectMembers.
		MemberUtil.getInstance().addSelectColumnsForMembers(query);
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// Expects the "isDeletable" transient value, which propagateHistoryToParent sets during
		// the same request; any value other than true fails with 4005.
		if (apiRequest.getTransientValue("isDeletable").equals(true)) {
			super.handleDelete(entityDO,apiRequest,entityJSON);
		} 
		else {
			throw new SDPAPIException(4005);
		}
	}

	/**
	 * The project owner cannot be removed; a project with no owner places no limit here.
	 */
	private boolean isMemberDeletableForProject(Long projectID, Long userID) throws Exception{
		Long ownerID = ProjectUtil.getInstance().getProjectOwner(projectID);
		if (ownerID != null && ownerID.equals(userID)) 
			return false;
		return true;
	}

	private boolean isMemberDeletableForMilestoneAndTask(Long projID, Long userID, String entityName) throws Exception{
		Boolean validationState = true;
		// Tasks also fetch associated_entity and milestone so that tasks under a milestone can be
		// updated through the milestone path.
		JSONArray fieldsReq = new JSONArray(Arrays.asList("id", "status"));
		if (entityName.equals("project_task")) {
			fieldsReq.put("associated_entity");
			fieldsReq.put("milestone");
		}
		Entity tmEntity = Entity.getByName(entityName);
		String entityPath = entityName.equals("milestone") ? "milestones" : "tasks";
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(Entity.getByName("project").getPath() + "/" + projID + "/" + entityPath);
		// Selects only the milestones or tasks owned by this user in this project.
		JSONObject search_criteria = new JSONObject();
		search_criteria.put("field", "owner.id");
		search_criteria.put("value", userID);
		search_criteria.put("condition", "EQ");
		search_criteria.put("logical_operator", "");
		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", search_criteria);
		listInfo.put("fields_required", fieldsReq);
		JSONArray milestoneTaskArr = SDPAPIUtil.getJSONArrayForEntity(entityName, listInfo, Entity.getByName("project").getPath() + "/" + projID + "/" + entityPath, true, false);
		
		// Only items in the status field's open status are treated as releasable.
		Long openStatusID = ((EntityBeanObject)PlaceHolderUtilExt.getInstance().getOpenStatus(tmEntity.getFieldByName("status"))).getId();
		
		for (int i = 0; i < milestoneTaskArr.length(); i++) {
			JSONObject entityDetails = milestoneTaskArr.getJSONObject(i);
			Long statusID = entityDetails.getJSONObject("status").getLong("id");
			NavigationInfo itemNavInfo = navInfo;
			// Open items have their owner cleared right away through an UPDATE API call. This
			// happens before the other checks finish, so it takes effect even if the member is
			// later found not deletable. For example, two open items and one closed item give two
			// owner clears and a result of false.
			if (statusID.equals(openStatusID)) {
				if (entityName.equals("project_task")) {
					if (entityDetails.getString("associated_entity").equals("milestone")) {
						Long milestoneID = entityDetails.getJSONObject("milestone").getLong("id");
						itemNavInfo = SDPAPIUtil.getNavigationInfo("/projects/" + projID + "/milestones/" + milestoneID + "/" + entityPath);
					}
				}
				JSONObject inputData = tmEntity.getNewBeanObject().putOnce("owner", JSONObject.NULL);
				APIRequest apiReq = SDPAPIUtil.invokeAPICall(entityName, entityDetails.getLong("id"), EntityOperation.UPDATE, inputData, itemNavInfo, false , null);
				// A failed owner update stops the whole check, raising the first error code of the
				// first message.
				if(apiReq.result.er.getFinalStatus() != MessageType.SUCCESS) {
					throw new SDPAPIException(apiReq.result.er.getMessages().get(0).getMessages().get(0).getErrorCode());
				}				
			}
			else {
				// Any owned item that is not open blocks deletion, but the loop still clears the
				// remaining open items.
				validationState = false;
			}
		}
		return validationState;
	}
	
	/**
	 * Adds scoping only for the all-members listing (no parent id), where a user can belong to
	 * many projects. The subquery keeps the minimum MEMBERID per USERID, so a user with
	 * memberships 7 and 12 is listed once, through row 7.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		Criteria uniqueMemberCriteria = null;
		if (apiRequest.navigationInfo.getParentId() == null) { //isAll Members
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ProjectMembers"));
			subQuery.addSelectColumn(Column.getColumn("ProjectMembers","MEMBERID").minimum());
			Column column = Column.getColumn("ProjectMembers","USERID");
			subQuery.setGroupByClause(new GroupByClause(Collections.singletonList(column)));
			Criteria mspCri = null;
			if (ServiceDeskUtil.isMSPLicense()) {
				// Under an MSP license, non-technicians only see projects accessible to them; the
				// same criteria also restrict the outer query.
				if (!ServiceDeskUtil.getInstance().isTechnician()) {
					mspCri = MSPFactory.getMSPDeskUtil().getAccessibleProjectsCriteria(ServiceDeskUtil.getInstance().getUserId(), "ProjectMembers");
					subQuery.setCriteria(mspCri);
				}
				else {
					Long threadLocalAccount = MSPFactory.getAccountUtil().getThreadLocalAccount();
					// A technician working within a specific account (a non-null, non-zero
					// thread-local account) only sees members of projects mapped to that account.
					if (threadLocalAccount != null && threadLocalAccount != 0) {
						subQuery.addJoin(new Join("ProjectMembers", "ProjectAccMapping", new String[] {"PROJECTID"}, new String[] {"PROJECTID"} , Join.INNER_JOIN));
						subQuery.setCriteria(new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"),threadLocalAccount,QueryConstants.EQUAL));
					}
				}
			}
			// Helpdesk scoping is applied to the subquery before it is wrapped as the IN list.
			MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
			DerivedColumn derivedColumn = new DerivedColumn("MEMBERID", subQuery);
			uniqueMemberCriteria = new Criteria(Column.getColumn("ProjectMembers","MEMBERID"), derivedColumn, QueryConstants.IN);
			if (mspCri != null) {
				uniqueMemberCriteria = uniqueMemberCriteria.and(mspCri);
			}
		}
		// Scoping is combined with AND into any criteria already on the query, so existing filters
		// are kept.
		Criteria originalCrit = query.getCriteria();
    	if (originalCrit == null) {
    		query.setCriteria(uniqueMemberCriteria);
    	}
    	else {
    		query.setCriteria(originalCrit.and(uniqueMemberCriteria));
    	}
	}
	
	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		super.handleSortField(input, query);
		// With no sort requested, active members come first and then members ordered by first
		// name, ascending.
		if (input.getSortField() == null && input.getSortFields() == null) {
			query.addSortColumn(new SortColumn(Column.getColumn("ProjectMembers","ISACTIVE"), false));
			query.addSortColumn(new SortColumn(Column.getColumn("user_aaauser","FIRST_NAME"), true));
		}
		// The identifier column is always added as the last sort key, so rows that tie on the
		// earlier keys keep a fixed order.
		Field idField = entity.getIdentifierField();
		query.addSortColumn(new SortColumn(Column.getColumn(idField.getTableName(),idField.getColumnName()),true));
	}
	
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String,Long> entityIDMap, JSONObject additionalInfo) throws Exception{
		// Only deletes get the deletability check; every other operation goes straight to the base
		// history handling.
		if(operation != "delete"){
			super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
			return;
		}
		Boolean isDeletable = true;
		Long projectId = info.getParentId();
		Long userID = childDO.getFirstRow("ProjectMembers").getLong("USERID");
		boolean isDeletableForMilestone = isMemberDeletableForMilestoneAndTask(projectId, userID, "milestone");
		boolean isDeletableForTask = isMemberDeletableForMilestoneAndTask(projectId, userID, "project_task");
		boolean isDeletableForProject = isMemberDeletableForProject(projectId, userID);
		// The member is truly deleted only when all three checks pass. The milestone and task
		// checks run before the owner check, so their owner clears happen even for the project
		// owner.
		if (isDeletableForProject && isDeletableForMilestone && isDeletableForTask) {
			super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
		}
		else {
			// A blocked delete is logged as an edit that turns Isactive from true to false, with
			// the user's name as the Userid entry. An already inactive member gets no history
			// entry.
			isDeletable = false;
			operation = "edit";
			Boolean isActive = childDO.getFirstRow("ProjectMembers").getBoolean("ISACTIVE");
			if (isActive) {
				historyDiffValues = new ArrayList<>();
				JSONObject userBean = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), userID);
				historyDiffValues.add(0,new FieldDiff("Userid", null, userBean.get("name")));
				historyDiffValues.add(1,new FieldDiff("Isactive", true, false));
				super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
			}
		}
		// handleDelete reads this value to decide between deleting and failing.
		APIContext.getAPIRequest().setTransientValue("isDeletable", isDeletable);
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> fieldDiffs = super.getDiff(olddo, newdo);
		// When there are no changes, no history is written, so the user lookup is skipped.
		if (fieldDiffs.size() == 0) {
			return fieldDiffs;
		}
		// Puts the member's user name first in the diff, so each history entry shows which member
		// changed.
		JSONObject userBean = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), (Long) newdo.getFirstValue("ProjectMembers","USERID"));
		fieldDiffs.add(0, new FieldDiff("Userid", null, (String) userBean.get("name")));
		return fieldDiffs;
	}
	
	public String getColumnNameForHistoryDiff(Field field){
		// Matches column names case-insensitively; columns other than these three keep their own
		// names as history labels.
		if(field.getColumnName().equalsIgnoreCase("USERID")){
			return "Userid";
		}
		else if(field.getColumnName().equalsIgnoreCase("PROJECTROLEID")){
			return "Roleid";
		}
		else if(field.getColumnName().equalsIgnoreCase("ISACTIVE")){
			return "Isactive";
		}
		return field.getColumnName();
	}
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		JSONObject fields = metaInfo.getJSONObject("fields");
		JSONObject is_active = fields.getJSONObject("is_active");
		// Removes the sortable flag from is_active in the metainfo that clients receive.
		is_active.remove("sortable");
		
		return metaInfo;
	}
	
	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData)
 {
		try {
			// User sub-fields are included only when MemberUtil treats them as member user fields
			// and they are among the allowed API keys. If fetching the keys throws, the error is
			// logged and the base rule decides.
			Set<String> allowedKeys = UserAPIUtil.getInstance().getAllowedAPIKeys();
			if(f.getName().equals("user"))
			{
				if(MemberUtil.getInstance().isChildFieldForUser(childfield.getName()) && allowedKeys.contains(childfield.getName())) {
					return true;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while trying to fetch allowed apikeys for User field", e);
		}
		return super.includeChildFields(f, childfield, inputData);
	}
	
	@Override
	protected boolean includeFieldInMetainfo (Field field, InputData inputData, NavigationInfo parentInfo) {
		// The project field is never shown in metainfo.
		return super.includeFieldInMetainfo(field, inputData, parentInfo) && !field.getName().equals("project");
	}
	
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
		// Adds the joins that addSelectColumnsToSelectQuery relies on for member columns.
		MemberUtil.getInstance().addJoinsForMemberTable(query, "ProjectMembers");
		return query;
	}
	
}

/*
 * Serves the project member API: it decides who may read or change members, narrows the users
 * offered when adding one, scopes and sorts member lists, and shapes member history. isAuthorized
 * runs its own checks first and then hands the parent project check to the superclass with either
 * GET or UPDATE as the operation. On delete, propagateHistoryToParent clears owners on the
 * member's open milestones and tasks through nested update calls. It also checks project ownership
 * and stores an "isDeletable" transient value on the current request. handleDelete reads that
 * value later in the same request and either deletes the member or rejects the call, so the
 * history step has to run first. getDiff, getColumnNameForHistoryDiff and getJSONForDiffRow share
 * the Userid, Roleid and Isactive names used in history entries.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.MemberUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtilExt;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectMemberHandler extends DefaultEntityHandler
{
	/**
	 * Used only by includeChildFields, to log a failure to read the allowed API keys.
	 */
	private Logger logger = Logger.getLogger(ProjectMemberHandler.class.getName());
	public ProjectMemberHandler(Entity entity){
		super(entity);
	}
	/**
	 * Import requests and requests that skip authorization pass at once. A top-level member list
	 * (a GET with no parent id and no convenience operation) needs the user's default project role
	 * to hold ViewAllProjects, or the call fails with 4002. Some allowed_values calls are refused
	 * with 4007. Every other request is then checked against the parent project: GET for plain
	 * reads, metainfo and _links, and UPDATE for everything else.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest) throws Exception {
		if (apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}

		// With no parent id the list would span every project, so it is gated on the role
		// permission rather than on membership of one project.
		if(apiRequest.operation.equals(EntityOperation.GET) && apiRequest.entity.getName().equals("project_member") && apiRequest.navigationInfo.getParentId() == null && apiRequest.convenienceOperationName == null ) {			
			Long defaultRoleID = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(apiRequest.userId);
			if(!PermissionUtil.getInstance().getRolesWithPermission("ViewAllProjects").contains(defaultRoleID)) {
				//user cannot view all projects
				throw new SDPAPIException(4002);
			}
		}
		
		//Disabling the following convenience APIs
		String convenienceOperationName = apiRequest.convenienceOperationName;
		// allowed_values_for_fields is always refused. allowed_values is refused when it has a
		// parameter or targets the project field, and for the user field when called under a
		// project URL.
		if(convenienceOperationName != null) {
			//1 allowed_values_for_fields API
			if(convenienceOperationName.equals("allowed_values_for_fields"))
				throw new SDPAPIException(4007);
			
			//2 allowed_values API
			if(convenienceOperationName.equals("allowed_values")) {
				//2.1 excluding allowed_values call to project field of project member API
				if(apiRequest.convenienceOperationParam != null || apiRequest.navigationInfo.getRefField().getName().equals("project")) {
					throw new SDPAPIException(4007);
				}
				//2.2.excluding allowed_values call to user field under the parent URL
				else if(apiRequest.navigationInfo.getRefField().getName().equals("user") && apiRequest.navigationInfo.getParentId() != null) {
					throw new SDPAPIException(4007);
				}
			}
		}
		
		//Allow GET for metainfo,links and regular GET call
		if(apiRequest.operation.equals(EntityOperation.GET) && (convenienceOperationName == null || convenienceOperationName.equals("metainfo") || convenienceOperationName.equals("_links"))) {
			// Plain reads, metainfo and _links only need view access on the parent project.
			info.checkParent = true;
			info.parentOpertionToCheck = EntityOperation.GET;	
		}
		//For POST, PUT, DELETE check for EDIT permission
		else {
			// Writes and any other convenience GET, such as allowed_values on the user field
			// without a parent, fall here and need update access on the parent project.
			info.checkParent = true;
			//Should not allow user to delete self from the Project
			if(apiRequest.operation.equals(EntityOperation.DELETE) && !info.isFromLinks()){
				Long userID = eob.getJSONObject("user").getLong("id");
				if(userID.equals(apiRequest.userId)) {
					throw new SDPAPIException(4002);
				}
			}
			//Check for edit permission
			info.parentOpertionToCheck = EntityOperation.UPDATE;
		}
		// The superclass performs the parent check using the checkParent and parentOpertionToCheck
		// values set above.
		return super.isAuthorized(info,definedRoles,eob,apiRequest);
	}
	
	/**
	 * For list view filters the incoming criteria are returned untouched. For the user field
	 * pointing at the user entity, the incoming criteria are discarded and replaced with active
	 * portal users. These can be narrowed by id or by first name, and existing members of the
	 * project are excluded.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
		Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		//filtering out changes from list filter API
		if("list_view_filter".equals(apiRequest.inputData.getContextParam())) {
			return baseCrit;
		}
		if(referEnt.getName().equals("user") && referringField.getName().equals("user")) {
			// Under a nested URL the project is the grandparent's parent id; otherwise it is the
			// direct parent id.
			Long projectID = apiRequest.navigationInfo.getGrandParentInfo() != null ? apiRequest.navigationInfo.getGrandParentInfo().getParentId() : apiRequest.navigationInfo.getParentId();	
			// The criteria passed in are dropped here, not extended.
			baseCrit = new Criteria(	
					Column.getColumn("PortalUsers", "STATUS"),	
					"ACTIVE",	
					0	
			);

			Long userID;
			String userName;
			//if id details is provided use it as part of criteria
			if(referEntData != null) {
				// An id takes precedence over a name, so {"id":7,"name":"x"} filters only on
				// USER_ID 7.
				if(((EntityBeanObject)referEntData).has("id")){
					userID = ((JSONObject)referEntData).getLong("id");
					baseCrit = baseCrit.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0));
				}
				//else search based on name
				else if(((EntityBeanObject)referEntData).has("name")) {
					userName = ((JSONObject)referEntData).getString("name");
					baseCrit = baseCrit.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, 0));
				}
			}

			//Exclude members who are already added
			baseCrit = baseCrit.and(MemberUtil.getInstance().criteriaToExcludeExistingMembers(this.entity,projectID,"project","user"));
			// Under an MSP license the choice is further limited to users the MSP helper allows
			// for this project.
			if(ServiceDeskUtil.isMSPLicense()) {
				baseCrit = baseCrit.and(MSPFactory.getMSPDeskUtil().getAllowedProjectMembersCriteria(projectID)); 
			}
		}
		return baseCrit;
	}
	
	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery query =  super.getSelectQueryWithoutSelectColumns();
		return query;
	}
	
	/**
	 * Member-specific columns are added after the superclass columns. They match the joins added
	 * in modifyListQuery.
	 */
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		super.addSelectColumnsToSelectQuery(query, input);
		MemberUtil.getInstance().addSelectColumnsForMembers(query);
	}
	
	/**
	 * "isDeletable" is set by propagateHistoryToParent earlier in the same delete. When it is
	 * false the member row stays and the call fails with 4005, although owner changes made on
	 * milestones and tasks have already been applied.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		if (apiRequest.getTransientValue("isDeletable").equals(true)) {
			super.handleDelete(entityDO,apiRequest,entityJSON);
		} else {
			throw new SDPAPIException(4005);
		}
	}
	
	/**
	 * Only the project owner is blocked. A project with no owner (null) lets any member be
	 * removed.
	 */
	private boolean isMemberDeletableForProject(Long projectID, Long userID) throws Exception {
		Long ownerID = ProjectUtil.getInstance().getProjectOwner(projectID);
		if (ownerID != null && ownerID.equals(userID)) {
			return false;
		}
		return true;
	}

	/**
	 * Finds the milestones or project tasks in this project owned by the user. Each one in the
	 * open status has its owner cleared through a nested UPDATE API call. Any item in another
	 * status makes the result false, but the loop still goes on. For example, with one open and
	 * one closed milestone, the open one loses its owner and the method returns false.
	 */
	private boolean isMemberDeletableForMilestoneAndTask(Long projID, Long userID, String entityName) throws Exception {
		Boolean validationState = true;
		Entity tmEntity = Entity.getByName(entityName);
		// The plural path builds the navigation URL for the nested update, such as
		// /projects/3/milestones/12.
		String entityPath = entityName.equals("milestone") ? "milestones" : "tasks";

		String tableName = tmEntity.getIdentifierField().getTableName();
		String columnName = tmEntity.getIdentifierField().getColumnName();

		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, columnName));
		query.addSelectColumn(Column.getColumn(tableName, "STATUSID"));

		Criteria criteria = new Criteria(Column.getColumn(tableName, "OWNERID"), userID, 0);

		// Project tasks are linked to projects through TaskToProjects; milestones carry PROJECTID
		// on their own table.
		if (entityName.equals("project_task")) {
			query.addJoin(new Join(tableName, "TaskToProjects", new String[]{columnName}, new String[]{"TASKID"}, 2));
			criteria = criteria.and(new Criteria(Column.getColumn("TaskToProjects", "PROJECTID"), projID, 0));
		} else {
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "PROJECTID"), projID, 0));
		}

		query.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(query);

		// When the user owns nothing matching, the table is absent and the result stays true.
		if (dataObject.containsTable(tableName)) {
			Row row = null;
			// The open status id is looked up once and compared with every row.
			Long openStatusID = ((EntityBeanObject) PlaceHolderUtilExt.getInstance().getOpenStatus(tmEntity.getFieldByName("status"))).getId();
			Iterator it = dataObject.getRows(tableName);

			while (it.hasNext()) {
				row = (Row) it.next();
				Long entityID = row.getLong(columnName);
				Long statusID = row.getLong("STATUSID");

				if (statusID.equals(openStatusID)) {
					NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo("/projects/"+projID+"/"+entityPath+"/"+entityID);
					// The update body sets only owner to JSON null, which removes the user as
					// owner.
					JSONObject inputData = tmEntity.getNewBeanObject().putOnce("owner",JSONObject.NULL);
					APIRequest apiReq = SDPAPIUtil.invokeAPICall(entityName,entityID,EntityOperation.UPDATE,inputData,navInfo,false,null);
					// If the nested update does not succeed, the first message of the first entity
					// result supplies the error code for the thrown exception.
					if(apiReq.result.er.getFinalStatus() != MessageType.SUCCESS) {
						Message messageObj = (Message)((EntityMessages) apiReq.result.er.getMessages().get(0)).getMessages().get(0);
						throw new SDPAPIException(messageObj.getErrorCode());
					}
				} else {
					// A non-open item is left as it is, and it blocks the member's removal.
					validationState = false;
				}
			}
		}
		return validationState;
	}
	
    /**
     * For a list with no parent project, one user can be a member of several projects. A subquery
     * takes the minimum MEMBERID per USERID, and the outer query is limited against those ids, so
     * each user shows up once. MSP and helpdesk scoping are applied inside the subquery so the
     * chosen ids respect them.
     */
    @Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query,apiRequest);

		Criteria uniqueMemberCriteria = null;
		if (apiRequest.navigationInfo.getParentId() == null) {
			// Create a SelectQuery to get the minimum MEMBERID
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ProjectMembers"));

			subQuery.addSelectColumn(
					Column.getColumn("ProjectMembers", "MEMBERID").minimum());

			Column column = Column.getColumn("ProjectMembers", "USERID");
			subQuery.setGroupByClause(new GroupByClause(Collections.singletonList(column)));

			if(ServiceDeskUtil.isMSPLicense()) {
				//Scoping for MSP
				if(!ServiceDeskUtil.getInstance().isTechnician()) { //adding criteria for portal users
					subQuery.setCriteria(MSPFactory.getMSPDeskUtil().getAccessibleProjectsCriteria(ServiceDeskUtil.getInstance().getUserId(), "ProjectMembers"));
				} else { 
					//adding criteria for accounts if added
					Long threadLocalAccount = MSPFactory.getAccountUtil().getThreadLocalAccount();
					// A null or zero account means no account filter is applied.
					if(threadLocalAccount != null && threadLocalAccount != 0) { 
						subQuery.addJoin(new Join("ProjectMembers", "ProjectAccMapping", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 2));
						subQuery.setCriteria(new Criteria(Column.getColumn("ProjectAccMapping", "ACCOUNTID"), threadLocalAccount, 0));
					}
				}
			}
			MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);

			DerivedColumn derivedColumn = new DerivedColumn("MEMBERID", subQuery);
			uniqueMemberCriteria = new Criteria(Column.getColumn("ProjectMembers", "MEMBERID"), derivedColumn, 8);
		}

		// The member criteria are combined with whatever criteria the superclass scoping left on
		// the query.
		Criteria originalCrit = query.getCriteria();
		if(originalCrit == null) {
			query.setCriteria(uniqueMemberCriteria);
		} else {
			query.setCriteria(originalCrit.and(uniqueMemberCriteria));
		}
    }

	/**
	 * Only when the caller gives no sort field at all, ISACTIVE is sorted with the flag false,
	 * then the user's first name with the flag true as a tiebreaker.
	 */
	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		super.handleSortField(input,query);

		// setting default sort field as ISACTIVE column if there is no sort field passed by user
		if (input.getSortField() == null && input.getSortFields() == null) {
			query.addSortColumn(new SortColumn(Column.getColumn("ProjectMembers", "ISACTIVE"), false));

			//making secondary sort as first name
			query.addSortColumn(new SortColumn(Column.getColumn("user_aaauser", "FIRST_NAME"), true));
		}
	}

	/**
	 * Non-delete operations go straight to the superclass. For a delete, all three checks run
	 * without short-circuiting, so open milestones and tasks lose this owner even when the owner
	 * check fails. If any check fails, the delete is recorded as an edit. An active member gets
	 * history of a name plus Isactive true to false; an inactive member gets no history. The
	 * result is stored for handleDelete.
	 */
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		if (operation != "delete") {
			super.propagateHistoryToParent(id,operation,desc,childDO,info,historyDiffValues,partialObj,entityIDMap,additionalInfo);
			return;
		}

		Boolean isDeletable = true;
		Long projectId = info.getParentId();
		// The user id comes from the first ProjectMembers row of the deleted object.
		Long userID = childDO.getFirstRow("ProjectMembers").getLong("USERID");
		boolean isDeletableForMilestone = isMemberDeletableForMilestoneAndTask(projectId, userID, "milestone");
		boolean isDeletableForTask = isMemberDeletableForMilestoneAndTask(projectId, userID, "project_task");
		boolean isDeletableForProject = isMemberDeletableForProject(projectId, userID);
		if (!isDeletableForProject || !isDeletableForMilestone || !isDeletableForTask) {
			isDeletable = false;
			operation = "edit";

			Boolean isActive = childDO.getFirstRow("ProjectMembers").getBoolean("ISACTIVE");
			// The original diff list is replaced, so only these two entries are recorded for the
			// blocked delete.
			if(isActive) {
				historyDiffValues = new ArrayList<>();

				JSONObject userBean = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"),userID);
				historyDiffValues.add(0,new FieldDiff("Userid", null, userBean.get("name")));
				historyDiffValues.add(1,new FieldDiff("Isactive", true, false));

				super.propagateHistoryToParent(id,operation,desc,childDO,info,historyDiffValues,partialObj,entityIDMap,additionalInfo);
			}
		} else {
			super.propagateHistoryToParent(id,operation,desc,childDO,info,historyDiffValues,partialObj,entityIDMap,additionalInfo);
		}

		// This is stored on the request held in APIContext, which is where handleDelete's
		// getTransientValue reads it.
		APIContext.getAPIRequest().setTransientValue("isDeletable", isDeletable);
	}
	/**
	 * An empty diff is returned as it is, so no history is written. Otherwise the member's user
	 * name is put first, with no old value, so each history entry names the user.
	 */
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> fieldDiffs = super.getDiff(olddo, newdo);
        if(fieldDiffs.size() == 0) {
			return fieldDiffs; //if no difference present then no history must be stored
		}

		//add user name to the history
		Long userId = (Long) newdo.getFirstValue("ProjectMembers","USERID");
		JSONObject userBean = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"),userId);
		fieldDiffs.add(0,new FieldDiff("Userid", null,(String) userBean.get("name")));
		return fieldDiffs;
	}

	//Maps column names to the names used in history diffs
	@Override
	public String getColumnNameForHistoryDiff(Field field) {
		// The match is case-insensitive; any other column name is returned unchanged.
		if(field.getColumnName().equalsIgnoreCase("USERID")) {
			return "Userid";
		} else if(field.getColumnName().equalsIgnoreCase("PROJECTROLEID")) {
			return "Roleid";
		} else if(field.getColumnName().equalsIgnoreCase("ISACTIVE")) {
			return "Isactive";
		}
		return field.getColumnName();
	}

	/**
	 * This reverses the history names: Roleid maps back to PROJECTROLEID, and the others are
	 * uppercased, so Userid becomes USERID and Isactive becomes ISACTIVE.
	 */
	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
		fieldOrColName = "Roleid".equals(fieldOrColName) ? "PROJECTROLEID" : fieldOrColName;
		return super.getJSONForDiffRow(fieldOrColName.toUpperCase(), curVal, prevVal);
	}

	/**
	 * is_active is made unsortable in metainfo. getJSONObject throws if fields has no is_active
	 * entry.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		JSONObject fields = metaInfo.getJSONObject("fields");
		JSONObject is_active = fields.getJSONObject("is_active");
		is_active.remove("sortable");
		return metaInfo;
	}

	/**
	 * A child field of user is included only when the member helper accepts it and the caller's
	 * allowed API keys contain it. If reading the keys fails, the error is logged and the
	 * superclass decides.
	 */
	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		try {
			Set<String> allowedKeys = UserAPIUtil.getInstance().getAllowedAPIKeys();
				if (f.getName().equals("user") && MemberUtil.getInstance().isChildFieldForUser(childfield.getName()) && allowedKeys.contains(childfield.getName())) {
					return true;
				}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while trying to fetch allowed apikeys for User field",e);
		}
		return super.includeChildFields(f, childfield, inputData);
	}

	/**
	 * The project field is hidden from metainfo because members are always reached through their
	 * project.
	 */
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		return super.includeFieldInMetainfo(field, inputData, parentInfo) && !field.getName().equals("project");
	}

	/**
	 * Joins the member's user tables onto ProjectMembers so the added select and sort columns
	 * resolve, and returns the same query object.
	 */
	@Override
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
		MemberUtil.getInstance().addJoinsForMemberTable(query, "ProjectMembers");
		return query;
	}
}

/*
 * Serves reminders in the v3 API, stored as TaskTable rows. Listing is limited to the caller's own
 * rows and sorted by status then task date by default. Under a built-in parent module the list
 * query is rebuilt without that module's tables, and filter_by adds status and module conditions.
 * Authorization starts from the inherited check, then adds rules for adding under a parent,
 * reading one reminder and requester users. The open and close convenience operations become a
 * bulk status update, remind_before history diffs are reformatted, and history is not passed to
 * the parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseReminderHandler extends DefaultEntityHandler {

	public BaseReminderHandler(Entity entity){
		super(entity);
	}

	/**
	 * Restricts the listed reminders to those of the requesting user
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
        // The user filter is put on the query before the inherited scoping runs, so the superclass
        // sees a query already limited to rows whose USERID is the caller.
        Criteria crit = new Criteria(new Column("TaskTable","USERID"),apiRequest.userId,0);
        query.setCriteria(crit);
        super.applyScopingRulesForSelectQuery(query, apiRequest);
    }

	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		String sortFields =  input.getSortField();
		// Status and task date are added at sort positions 0 and 1 only when the request names no
		// sort field; a named sort field is left to the superclass alone.
		if(sortFields == null || sortFields.isEmpty()) {
			query.addSortColumn(new SortColumn(Column.getColumn("TaskTable", "STATUSID"), true),0);
			query.addSortColumn(new SortColumn(Column.getColumn("TaskTable", "TASKDATE"), true),1);
		}
		super.handleSortField(input, query);
	}
	/**
	 * Each rule below can only deny: a request is allowed only if it passes every rule and the
	 * inherited check, except for the skip policies and the history operation, which return early.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		
		if (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation) { 
			return true;
		}
		// The inherited check runs with GET as the parent operation, and its result is held in
		// isAuth as the fallback answer.
		info.parentOpertionToCheck = EntityOperation.GET;
		EntityOperation operation = apiRequest.operation;
		NavigationInfo navInfo = apiRequest.navigationInfo;
		String moduleName = null;
		boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(navInfo!=null) { 
			moduleName = navInfo.getParentEntity().getName();
			if(operation.equals(EntityOperation.ADD)) {
				SDModule module = SDModuleUtil.getModuleDetails(moduleName);
				if(module != null && module.isCustomModule()) {
					// An empty branch means allowed: an active custom module that is not a draft,
					// or a draft created by the caller; any other custom module denies the add.
					if((module.isActive() && !module.isDraft()) || ((module.isDraft() && module.getCreatedBy().equals(apiRequest.userId)))) {
					}
					else {
						return false;
					}
				}
				else {
					// Built-in parents: a change needs at least one stage the caller may edit, a
					// release needs edit permission, and any other module falls through.
					if(moduleName.equals("change")) {

						List editPermStageIds = AccessTheChange.getInstance().getEditPermittedStageIds(navInfo.getParentId(),apiRequest.userId);
						if(editPermStageIds.isEmpty()) {
							return false;
						}
					}
					else if(moduleName.equals("release")) {
						if(!ReleaseAuthUtil.getInstance().canEditRelease(navInfo.getParentId(),apiRequest.userId)) {
							return false;
						}
					}
				}
			}
		}
		String convName = apiRequest.convenienceOperationName;
		if(convName != null) {
			// History access rests only on canAccessReminder, so neither isAuth nor the requester
			// rule below applies to it.
			if(convName.equals("history")) {
				return ReminderAPIUtil.getInstance().canAccessReminder(eob.getId(), apiRequest.userId);
			}
			else if(ReminderAPIUtil.getInstance().isOpenOrClosedOperation(convName)==null) {
				return isAuth;
			}
		}
		else if( operation.equals(EntityOperation.GET) )
		{
			// Fetching a single reminder is denied unless the caller created it; list fetches skip
			// this, as listing is already scoped by USERID.
			if(!info.isGetList && eob.getJSONObject("created_by").getLong("id") != apiRequest.userId.longValue()) {
				return false;
			}
		}

		// A Requester is allowed only under a change or release parent, unless this is a scheduler
		// sub-request.
		if( (!apiRequest.isSubRequest()||!apiRequest.getEntityOrRelationshipName().equals("scheduler"))
				&&
				"Requester".equals(ServiceDeskUtil.getInstance().getUserType(apiRequest.userId)) ){
			if(navInfo==null) {
				return false;
			}
			else if(!"release".equals(navInfo.getParentEntity().getName()) && !"change".equals(navInfo.getParentEntity().getName()) ){
				return false;
			}
		}
		return isAuth;
	}

	/**
	 * handle Operation convenience apis  open and close
	 */
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {

		// The helper returns a status internal name for open or close and null for anything else,
		// which falls back to the inherited handling.
		String convOpr = ReminderAPIUtil.getInstance().isOpenOrClosedOperation(apiRequest.convenienceOperationName);
		if(convOpr != null) {

			JSONObject status = new JSONObject();
			// Builds the update body {"status": {"internal_name": <name>}} that is applied to
			// every input id.
			status.put("status", new JSONObject().put("internal_name", convOpr));	
			// The request returned by the bulk update replaces the local one, so the result and er
			// read below come from the update.
			apiRequest = SDPAPIUtil.invokeBulkUpdateAPI(apiRequest.entity.getName(), getInputIds(apiRequest), "/reminders", status, apiRequest.userId, false, true, false, false, null, false, false);
			apiRequest.result.removeInternalFields(apiRequest.entity);
			return new APIResult(apiRequest.er);
		}
		return super.handleOperation(apiRequest);
	}

	public Field getPrimaryField(Entity entity) {

		// Reminders use summary as their primary field, matching the entity name without regard to
		// case.
		if(entity != null && "reminder".equalsIgnoreCase(entity.getName())){
			return EntityFields.getFieldByName(entity, "summary");
		}

		return super.getPrimaryField(entity);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected SelectQuery modifyListQuery(ListInfo input,SelectQuery query,APIRequest apiRequest) throws Exception
	{
		// With no parent, or with a custom-module parent, the inherited query is returned
		// unchanged.
		if (apiRequest.navigationInfo==null || apiRequest.navigationInfo.getParentEntity()==null){
			return super.modifyListQuery(input,query,apiRequest);
		}
		String module = apiRequest.navigationInfo.getParentEntity().getName();
		SDModule sdModule = SDModuleUtil.getModuleDetails(module);
		if(sdModule!=null && sdModule.isCustomModule()) {
			return super.modifyListQuery(input,query,apiRequest);
		}
		// Maps each join alias to its table name and collects every joined table, so select
		// columns, which carry only an alias, can be traced to a table.
		ArrayList<Join> joins = (ArrayList)query.getJoins();
		HashMap<String, String> tableAliasToTable = new HashMap<>();
		HashSet<String> requiredTables = new HashSet<>();
		for(Join join :joins) {
			tableAliasToTable.put(join.getBaseTableAlias(), join.getBaseTableName());
			tableAliasToTable.put(join.getReferencedTableAlias(), join.getReferencedTableName());
			requiredTables.add(join.getBaseTableName());
			requiredTables.add(join.getReferencedTableName());
		}
		requiredTables.removeAll(ReminderAPIUtil.getInstance().tablesToRemoveFromListQuery(module));

		List<Column> selectColumns = query.getSelectColumns();
		List<Column> moduleSelectColumn = new ArrayList<>();

		for (Column selectCol : selectColumns) {
			// A column is kept only if its alias maps to a remaining table; with no joins the map
			// is empty and no column survives.
			if (requiredTables.contains(tableAliasToTable.get(selectCol.getTableAlias())))
				moduleSelectColumn.add(selectCol);
		}
		// The rebuilt query keeps a join only if its referenced table remains, in the original
		// order, and copies criteria, sort columns and range. The superclass is not called on this
		// path.
		SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable("TaskTable"));
		for (Join join : joins) {
			String refTable = join.getReferencedTableName();
			if (requiredTables.contains(refTable))
				modifiedSql.addJoin(join);
		}
		modifiedSql.setCriteria(query.getCriteria());
		modifiedSql.addSelectColumns(moduleSelectColumn);
		modifiedSql.addSortColumns(query.getSortColumns());
		modifiedSql.setRange(query.getRange());
		return modifiedSql;
	}
	/**
	 * Formats remind_before diffs after the inherited transformation; other fields pass through
	 * unchanged.
	 */
	protected JSONObject transformHistoryJson(JSONObject historyJson,Row historyRow)throws Exception
	{
		Long userID = ServiceDeskUtil.getInstance().getUserId();
    	new SDResourceBundle(userID);
		historyJson = super.transformHistoryJson(historyJson,historyRow);
		JSONArray diffArr = historyJson.getJSONArray("diff");
		int diffLength = historyJson.getJSONArray("diff").length();
		for(int count=0;count<diffLength;count++)
		{
			JSONObject diff = (JSONObject)diffArr.get(count);
			String fieldName = diff.optJSONObject("field").optString("name");
			if("remind_before".equals(fieldName)) {
				// optLong gives 0 when the value is missing or not numeric, so such a side is
				// converted as 0 minutes.
				diff.put("previous_value", ReminderAPIUtil.getInstance().convertMinsToString(diff.optLong("previous_value")));
				diff.put("current_value", ReminderAPIUtil.getInstance().convertMinsToString(diff.optLong("current_value")));
			}
		}

		return historyJson;
	}
	
	/**
	 *  To handle the filter_by parameter
	 */
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input,NavigationInfo navigationInfo) throws SDPAPIException{
		Criteria filterCriteria = super.getFilterCriteria(sq, input, navigationInfo);
		JSONObject listInfoObj = input.getListInfo();
		Long moduleId=null;
		if(navigationInfo != null){
			moduleId = SDModuleUtil.getEntityID(navigationInfo.getParentEntity().getName());
		}
		// Filtering applies only when filter_by has a non-null name: close and open add a status
		// condition, all adds none, and any other name fails with code 4001.
		if(!listInfoObj.isNull("filter_by") && !listInfoObj.getJSONObject("filter_by").isNull("name")){
				JSONObject filterBy = listInfoObj.getJSONObject("filter_by");
				if(filterBy.get("name").toString().equals("close")){
					Criteria closedCriteria = new Criteria(Column.getColumn("TaskTable", "STATUSID"), ReminderAPIUtil.getInstance().getStatusId("Closed"),0);
					filterCriteria = ReminderAPIUtil.getInstance().appendANDCriteria(filterCriteria, closedCriteria);
				}else if(filterBy.get("name").toString().equals("open")){
					Criteria openCriteria = new Criteria(Column.getColumn("TaskTable", "STATUSID"), ReminderAPIUtil.getInstance().getStatusId("Open"),0);
					filterCriteria = ReminderAPIUtil.getInstance().appendANDCriteria(filterCriteria, openCriteria);
				} else if(!(filterBy.get("name").toString().equals("all"))){
					throw new SDPAPIException(4001, "filter_by");	
				}
				// The parent-module condition is added only inside filter_by handling and only
				// when criteria already exist, so all with no inherited criteria adds no module
				// condition.
				if(moduleId!=null && filterCriteria!=null){
					Criteria moduleCriteria = new Criteria(Column.getColumn("TaskTable", "MODULEID"), moduleId,0);
					filterCriteria =  ReminderAPIUtil.getInstance().appendANDCriteria(filterCriteria, moduleCriteria);
				}
			}
		return filterCriteria;
	} 

	protected boolean checkWriteProtection(EntityBeanObject eob,EntityOperation operation) throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		// A delete by the system user passes; every other write is allowed only to the reminder's
		// creator.
		if(EntityOperation.DELETE.equals(apiRequest.operation) && ServiceDeskUtil.getInstance().getSystemUser()==apiRequest.userId){
			return true;
		}
		return (eob.getJSONObject("created_by").getLong("id") == apiRequest.userId.longValue());
	}
	

	/**
	 * Overridden to do nothing so that reminder history is not appended to the audit trail of the parent.
	 */
	@Override
	 protected void propagateHistoryToParent(Object id,String operation, String desc, DataObject childDO,NavigationInfo info,List<FieldDiff> historyDiffValues,EntityBeanObject partialObj,Map<String,Long> entityIDMap,JSONObject additionalInfo) throws Exception
	 {
		
	 }

}

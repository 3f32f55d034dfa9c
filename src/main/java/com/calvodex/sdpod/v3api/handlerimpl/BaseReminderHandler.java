/*
 * Handles reminders stored as TaskTable rows. List queries are scoped to the requesting user's own
 * rows and sorted by status and then date unless a sort is given. Authorization combines the
 * inherited check with parent-module edit rights for adds, creator ownership for single reads, and
 * refusal of requesters outside the scheduler or non-request, non-problem parents. The open and
 * close convenience operations become a bulk status update. List queries under built-in parent
 * modules are trimmed of unneeded tables, remind_before history values are shown as readable
 * durations, and reminder changes are not written to the parent's history.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
    
    public BaseReminderHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception 
    {
        // Sets the owner check as the query's criteria before the inherited scoping runs, so every
        // listed reminder belongs to the requesting user.
        Criteria crit = new Criteria(new Column("TaskTable", "USERID"), apiRequest.userId,QueryConstants.EQUAL);
        query.setCriteria(crit);
        super.applyScopingRulesForSelectQuery(query, apiRequest);
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        String sortFields = input.getSortField();
        if (sortFields == null || sortFields.isEmpty()) {
            // Only when no sort field was requested are status and date placed at sort positions 0
            // and 1. The inherited handling still runs afterwards.
            query.addSortColumn(new SortColumn(Column.getColumn("TaskTable", "STATUSID"), true), 0);
            query.addSortColumn(new SortColumn(Column.getColumn("TaskTable", "TASKDATE"), true), 1);
        }
        super.handleSortField(input, query);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
    {
        // Either policy flag bypasses every check below.
        if(apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation) {
            return true;
        }
        // The base check is told to test GET on the parent, and its result is kept as the default
        // answer for later branches.
        info.parentOpertionToCheck = EntityOperation.GET;
        EntityOperation operation = apiRequest.operation;
        NavigationInfo navInfo = apiRequest.navigationInfo;
        String moduleName = null;
        boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if(navInfo != null) {
            moduleName = navInfo.getParentEntity().getName();
            // For ADD under a parent, flag true means deny. A custom module allows the add if it
            // is active and not a draft, or if it is a draft created by this user. A change allows
            // it only when the user has at least one edit-permitted stage, and a release only when
            // canEditRelease is true. Any other parent leaves the flag false.
            if(operation.equals(EntityOperation.ADD))
            {
				boolean flag=false;
                SDModule module = SDModuleUtil.getModuleDetails(moduleName);
                if(module != null && module.isCustomModule()) {
                    if(module.isActive() && !module.isDraft()) {
                        flag = false;
                    }
                    else if(module.isDraft() && module.getCreatedBy().equals(apiRequest.userId)) {
                        flag = false;
                    }
                    else {
                        flag = true;
                    }
                } 
                else if(moduleName.equals("change"))
                {
                    List editPermStageIds = AccessTheChange.getInstance().getEditPermittedStageIds(navInfo.getParentId(), apiRequest.userId);
                    flag = editPermStageIds.isEmpty();
                }
                else if(moduleName.equals("release"))
                {
                    flag = !ReleaseAuthUtil.getInstance().canEditRelease(navInfo.getParentId(), apiRequest.userId);
                }

                if(flag)
                {
					return false;
                }
            }  
        }     
        String convName = apiRequest.convenienceOperationName;
        if(convName != null) {
            // History access depends only on canAccessReminder for the record, not on the
            // inherited result.
            if(convName.equals("history")){
                return ReminderAPIUtil.getInstance().canAccessReminder(eob.getId(), apiRequest.userId);
            }
            String isOpenOrClosedOperation = ReminderAPIUtil.getInstance().isOpenOrClosedOperation(convName);
            // Convenience operations other than open or close return the inherited result. Open
            // and close continue to the scheduler and requester checks below.
            if(isOpenOrClosedOperation==null){
                return isAuth;
            }
        }
        else if(operation.equals(EntityOperation.GET) && !info.isGetList)
        {
            // A single-record GET without a convenience operation is allowed only to the
            // reminder's creator. List reads skip this.
            if(eob.getJSONObject("created_by").getLong("id") != apiRequest.userId) {
                return false;
            }
        }
		// Subrequests from the scheduler keep the inherited result. A requester is refused when
		// there is no parent, or when the parent is a request or a problem.
		if (apiRequest.isSubRequest() && apiRequest.getEntityOrRelationshipName().equals("scheduler")) {
			return isAuth;
		}else if("Requester".equals(ServiceDeskUtil.getInstance().getUserType(apiRequest.userId)) && (navInfo==null || ("request".equals(moduleName) || "problem".equals(moduleName)) )){
			return false;
		}
        return isAuth;
    }
    


    @Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String convName = apiRequest.convenienceOperationName;
		// A non-null value means an open or close operation. All input ids are then bulk-updated
		// to that status internal_name, and the response is built from the bulk request's result.
		String convOpr = ReminderAPIUtil.getInstance().isOpenOrClosedOperation(convName);
		if (convOpr != null) {
			JSONObject status = new JSONObject();
			status.put("status", new JSONObject().put("internal_name", convOpr));
			apiRequest = SDPAPIUtil.invokeBulkUpdateAPI(apiRequest.entity.getName(), getInputIds(apiRequest), "/reminders", status, apiRequest.userId,false,true, false, false,null,false,false);
			apiRequest.result.removeInternalFields(apiRequest.entity);
			return new APIResult(apiRequest.er);
		}
		return super.handleOperation(apiRequest);
	}

    @Override
    public Field getPrimaryField(Entity entity) 
    {
        if(entity != null && "reminder".equalsIgnoreCase(entity.getName()))
        {
            return EntityFields.getFieldByName(entity, "summary");
        }
        return super.getPrimaryField(entity);
    }

    /**
     * Left empty so that reminder changes are not propagated into the parent record's history.
     */
    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
    }


    //Drops the joins and select columns of tables that the parent module's reminders don't need.
    @Override
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null) {
            String module = apiRequest.navigationInfo.getParentEntity().getName();
            SDModule sdModule = SDModuleUtil.getModuleDetails(module); 
            // Custom-module parents keep the full inherited list query, and only built-in modules
            // are trimmed.
            if(sdModule != null && sdModule.isCustomModule()) {
                return super.modifyListQuery(input, query, apiRequest);
            }
            ArrayList<Join> joins = (ArrayList<Join>) query.getJoins();
            HashMap<String, String> tableAliasToTable = new HashMap<String,String>();
            HashSet<String> requiredTables = new HashSet<String>();
            // Maps every join alias to its table and gathers all joined table names, then removes
            // the module-specific table list from the required set.
            for(Join join : joins) {
                tableAliasToTable.put(join.getBaseTableAlias(),join.getBaseTableName());
                tableAliasToTable.put(join.getReferencedTableAlias(),join.getReferencedTableName());
                requiredTables.add(join.getBaseTableName());
                requiredTables.add(join.getReferencedTableName());
            }
            requiredTables.removeAll(ReminderAPIUtil.getInstance().tablesToRemoveFromListQuery(module));
            List<Column> selectColumns = query.getSelectColumns();
            List<Column> moduleSelectColumn = new ArrayList<Column>();
            for(Column selectCol : selectColumns) {
                // A select column is kept only when its alias resolves to a table still in the
                // required set.
                if(requiredTables.contains(tableAliasToTable.get(selectCol.getTableAlias()))){
                    moduleSelectColumn.add(selectCol);
                }
            }
            // Rebuilds the query on TaskTable with only the joins whose referenced table is still
            // required. Criteria, sort columns and range are copied over so scoping and paging are
            // unchanged.
            SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable("TaskTable"));
            for(Join join : joins) {
                String refTable = join.getReferencedTableName();
                if(requiredTables.contains(refTable)){
                    modifiedSql.addJoin(join);
                }
            }
            modifiedSql.setCriteria(query.getCriteria());
            modifiedSql.addSelectColumns(moduleSelectColumn);
            modifiedSql.addSortColumns(query.getSortColumns());
            modifiedSql.setRange(query.getRange());
            return modifiedSql;
        }
        return super.modifyListQuery(input, query, apiRequest);
    }
    
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRow) throws Exception 
    {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
	SDResourceBundle bundle = new SDResourceBundle(userID);
	historyJson= super.transformHistoryJson(historyJson, historyRow);
	JSONArray diffArr = historyJson.getJSONArray("diff");
	int diffLength = historyJson.getJSONArray("diff").length();
	// remind_before diffs hold minute counts, and both previous and current values are replaced
	// with text from convertMinsToString. A missing value is read as 0 by optLong.
	for(int count =0; count<diffLength; count++)
	{
		JSONObject diff =  (JSONObject)diffArr.get(count);
		String fieldName = diff.optJSONObject("field").optString("name");
		if("remind_before".equals(fieldName))
		{
			diff.put("previous_value",ReminderAPIUtil.getInstance().convertMinsToString(Long.valueOf(diff.optLong("previous_value"))));
			diff.put("current_value",ReminderAPIUtil.getInstance().convertMinsToString(Long.valueOf(diff.optLong("current_value"))));
		}
	}
        return historyJson;
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria filterCriteria = super.getFilterCriteria(sq, input, navigationInfo);
        JSONObject listInfoObj = input.getListInfo();
        Long moduleId = null;
        if (navigationInfo != null) {
            moduleId = SDModuleUtil.getEntityID(navigationInfo.getParentEntity().getName());
        }
        // Only runs when filter_by carries a name. "close" and "open" AND a TaskTable status
        // condition onto the inherited criteria, "all" adds none, and any other name fails with
        // 4001 on filter_by.
        if (listInfoObj.isNull("filter_by") == false && listInfoObj.getJSONObject("filter_by").isNull("name") == false) {
            JSONObject filterBy = listInfoObj.getJSONObject("filter_by");
            if (filterBy.get("name").toString().equals("close")) {
                Criteria closedCriteria = new Criteria(Column.getColumn("TaskTable", "STATUSID"), ReminderAPIUtil.getInstance().getStatusId("Closed"), QueryConstants.EQUAL);
                filterCriteria = ReminderAPIUtil.getInstance().appendANDCriteria(filterCriteria, closedCriteria);
            } else if (filterBy.get("name").toString().equals("open")) {
                Criteria openCriteria = new Criteria(Column.getColumn("TaskTable", "STATUSID"), ReminderAPIUtil.getInstance().getStatusId("Open"), QueryConstants.EQUAL);
                filterCriteria = ReminderAPIUtil.getInstance().appendANDCriteria(filterCriteria, openCriteria);
            }
            else if (!filterBy.get("name").toString().equals("all")) {
                throw new SDPAPIException(4001, "filter_by");
            }

            // The parent-module condition is added only when a parent was navigated and some
            // criteria already exist, such as after an open or close filter.
            if (moduleId != null && filterCriteria != null) {
                Criteria moduleCriteria = new Criteria(Column.getColumn("TaskTable", "MODULEID"), moduleId, QueryConstants.EQUAL);
                filterCriteria = ReminderAPIUtil.getInstance().appendANDCriteria(filterCriteria, moduleCriteria);
            }
        }
        return filterCriteria;
    }

    protected boolean checkWriteProtection(EntityBeanObject eob, EntityOperation operation) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // A delete by the system user is always permitted. Otherwise only the reminder's creator
        // may write. The request is read from APIContext, and the operation argument is not
        // consulted.
        if( EntityOperation.DELETE.equals(apiRequest.operation)
        && ServiceDeskUtil.getInstance().getSystemUser() == apiRequest.userId) {
           return true;
        }
        return ( eob.getJSONObject("created_by").getLong("id") == apiRequest.userId );
    }
}

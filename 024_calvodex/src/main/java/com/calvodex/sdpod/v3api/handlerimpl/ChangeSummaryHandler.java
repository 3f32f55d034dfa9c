/*
 * Builds summary JSON for one or more changes: task counts, linked problems, requests, releases
 * and projects, reminder counts, worklog totals and whether conversations exist. getSummary picks
 * the change ids from the bulk input or the navigation parent id and authorizes each id through
 * isAuthorized. The authorized ids then go to getChangeSummaryData. That method runs batched count
 * queries for all ids in a first pass over the requested fields, then builds one JSON object per
 * id in a second pass. When no id is given, the superclass overall summary is returned instead.
 * getSummary overwrites request.navigationInfo per id, and isAuthorized reads that shared request
 * state.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeSummaryHandler extends SummaryAPIHandler {

	private static final Logger LOGGER = Logger.getLogger(ChangeSummaryHandler.class.getName());

	/**
	 * Set once by the static block below; if getInstance throws, the error is only logged and the
	 * field keeps its null value.
	 */
	private static AccessTheChange acChange;
	
	static {
		try {
			acChange = AccessTheChange.getInstance();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils {0}", new Object[]{ex.getMessage()});
		}
	}

	
	public ChangeSummaryHandler(Entity e) {
		super(e);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// This returns before both the role check and the change association check.
		if(apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		// This mutates the caller's AuthInfo in place before the role check is handed to the
		// superclass.
		info.checkParent = false;
		// The association check runs only when the role check passes, and it reads the parent id
		// that getSummary has just placed in request.navigationInfo for the current id.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// additional authorization to check if logged in user is associated to the change
		return isAuthorized ? acChange.isUserAssociatedToChange(apiRequest.navigationInfo.getParentId(), apiRequest.userId) : false;
	}

	@Override
	public APIResult getSummary(APIRequest request) throws Exception {
		
		// Bulk ids are validated against the change entity before any per-id work, so an invalid
		// set fails the whole call with 4001.
		if (request.isBulkOperation() && !APIFrameworkUtil.validateEntityIDs(Entity.getByName("change"), request.inputData.getEntityIDs())) {
			throw new SDPAPIException(4001);
		}

		InputData inputData = request.inputData;
		Long[] ids = null;

		// Bulk calls take ids from the input; a single call uses the parent id from the URL, and
		// ids stays null when there is none.
		if (request.isBulkOperation()) {
			ids = inputData.getEntityIDs();
		} else {
			Long parentID = request.navigationInfo.getParentId();
			if (parentID != null) {
				ids = new Long[]{request.navigationInfo.getParentId()};
			}
		}

		ListInfo listInfo = inputData.getListInfo();
		List<Field> summaryFields = getFieldsToReturn(listInfo);

		// With no target id, the overall summary is returned, and the per-id authorization loop
		// below is not run.
		if ((ids == null) || (ids.length == 0)) {
			EntityMessages em = new EntityMessages();
			JSONObject overallSummary = getOverallSummary(request.navigationInfo, listInfo, summaryFields);
			request.er.setData(overallSummary);
			request.er.addMessages(em);
			return new APIResult(request.er);
		}

		// A clone is kept because request.navigationInfo is reassigned inside the loop, while
		// every per-id NavigationInfo must be built from the original parent, ref field and
		// grandparent.
		NavigationInfo originalNavigationInfo = (NavigationInfo) request.navigationInfo.clone();

		Entity parent = originalNavigationInfo.getParentEntity();
		Field refField = originalNavigationInfo.getRefField();
		NavigationInfo grandParentInfo  = originalNavigationInfo.getGrandParentInfo();

		ArrayList<Long> authorizedIds = new ArrayList<>();

		// Each id gets its own message; a failure is recorded and the loop moves on, and the
		// finally block adds the message whether the id passed or failed.
		for (Long id : ids) {
			EntityMessages em = new EntityMessages(id);
			try {
				NavigationInfo parentInfo = new NavigationInfo(parent, id, refField, grandParentInfo);
				// The rebuilt info replaces the request's navigation info so that isAuthorized
				// sees this id as the parent id.
				request.navigationInfo = modifyNavigationInfo(id, parentInfo);
				AuthInfo authInfo = new AuthInfo(entity, EntityOperation.GET);
				if(!isAuthorized(authInfo, null, null, request)) {
					throw new SDPAPIException(4002);
				}
				authorizedIds.add(id);
			} catch (Exception ex) {
				em.addFailure(ex);
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			} finally {
				request.er.addMessages(em);
			}
		}

		// When every id failed, 4002 is thrown even though the per-id failure messages were
		// already added to request.er.
		if (authorizedIds.isEmpty()) {
			throw new SDPAPIException(4002);
		}

		// At this point request.navigationInfo holds the info built for the last id in the loop,
		// whether or not that id was authorized.
		JSONObject[] summary = getChangeSummaryData(authorizedIds, request.navigationInfo, listInfo, summaryFields);

		// Bulk calls return the whole array in authorizedIds order; a single call had exactly one
		// id, so summary[0] is its summary.
		if (request.isBulkOperation()) {
			request.er.setData(summary);
		} else {
			request.er.setData(summary[0]);
		}
		return new APIResult(request.er);
	}

	private JSONObject[] getChangeSummaryData(ArrayList<Long> changeIds, NavigationInfo navigationInfo, ListInfo listInfo, List<Field> summaryFields) throws Exception {

		// Index i of this array always matches changeIds.get(i), which the second loop relies on.
		JSONObject[] summary = new JSONObject[changeIds.size()];
		
		DataObject taskDO = null;
		HashMap<Long, Long[]> projectCountMap = null;
		HashMap<String, Long> resultCounts = null;
		List<DerivedTable> tablesForCount = new LinkedList<>();
		boolean needResultCounts = false;
		
		// First pass: for each requested field, one query is built or run that covers all ids at
		// once, so the per-id loop below only reads from the results.
		for(Field field : summaryFields) {			
			String fieldName = field.getName();
			switch(fieldName) {
				case "task_total_count":	
				case "task_completed_count":
				case "my_task_total_count":
				case "my_task_completed_count":
					// All four task field names assign the same taskDO, which holds every task row
					// for every requested change.
					taskDO = getTaskDetailsDO(changeIds);
					break;				
				case "projects":
					projectCountMap = getProjectChangeMap(changeIds);
					break;
				case "problems":
					// A null tableToJoin means the association rows are counted without any trash
					// check.
					tablesForCount.add(getAssociationCountTable(changeIds, "ProblemToChangeMapping", "PROBLEMID", null));		
					needResultCounts = true;
					break;
				case "requests":	
					// Two live tables are filtered for deleted work orders, and two archive tables
					// are counted as they are; the second pass sums them in pairs.
					tablesForCount.add(getAssociationCountTable(changeIds, "IncidentCausedByChange", "WORKORDERID", "WorkOrder"));
					tablesForCount.add(getAssociationCountTable(changeIds, "Arc_InciCausedByChange", "WORKORDERID", null));
					tablesForCount.add(getAssociationCountTable(changeIds, "IncidentToChangeMapping", "WORKORDERID", "WorkOrder"));
					tablesForCount.add(getAssociationCountTable(changeIds, "Arc_InciToChangeMapping", "WORKORDERID", null));
					needResultCounts = true;
					break;
				case "arc_requests":
					tablesForCount.add(getAssociationCountTable(changeIds, "Arc_InciCausedByChange", "WORKORDERID", null));
					tablesForCount.add(getAssociationCountTable(changeIds, "Arc_InciToChangeMapping", "WORKORDERID", null));
					needResultCounts = true;
					break;
				case "releases":
					tablesForCount.add(getAssociationCountTable(changeIds, "ReleaseToChanges", "RELEASEID", "ReleaseDetails"));
					needResultCounts = true;
					break;
				case "reminder_summary_count":
					tablesForCount.add(getRemindersCountTable(changeIds, "ChangeDetailsToTaskTable", "TASKID"));
					needResultCounts = true;
					break;
				case "has_conversation":
					tablesForCount.add(getConversationTable(changeIds));
					needResultCounts = true;
					break;
				default:
					// do nothing
			}
		}
		
		// Get counts of all the required associations stored in hashmap
		if(needResultCounts && !tablesForCount.isEmpty() ) {
			// When no count field was requested, resultCounts stays null and the second pass skips
			// those fields.
			resultCounts = joinTablesAndGetResultAsMap(changeIds, tablesForCount);
		}
		
		// Second pass: builds one JSON object per id from the batched results.
		for(int i=0; i < changeIds.size(); i++) {
			Long id = changeIds.get(i);
			JSONObject summaryJson = new JSONObject();
			summaryJson.put("id", id);
			
			
			for(Field field : summaryFields) {
				String fieldName = field.getName();
				switch(fieldName) {
					case "task_total_count":	
					case "task_completed_count":
					case "my_task_total_count":
					case "my_task_completed_count":
						// Inside the switch, continue applies to the enclosing field loop, so this
						// field is skipped and the next one is handled.
						if(taskDO == null) {
							continue;
						}
						// Narrows the shared task data to rows linked to this change through
						// ChangeToTaskDetails.CHANGEID.
						DataObject taskDOForID = taskDO.getDataObject("TaskDetails", new Criteria(new Column("ChangeToTaskDetails", "CHANGEID"), id, QueryConstants.EQUAL));
						// Statuses with ISPENDING false count as completed. These rows come from
						// the join in getTaskDetailsDO, so only statuses used by some fetched task
						// appear here.
						Iterator<Row> statusIter = taskDO.getRows("StatusDefinition", new Criteria(new Column("StatusDefinition", "ISPENDING"), Boolean.FALSE, QueryConstants.EQUAL));
						ArrayList<Long> statusIds = new ArrayList<>();
						while (statusIter.hasNext()) {
							Row row = statusIter.next();
							statusIds.add(row.getLong("STATUSID"));
						}
						JSONObject taskSummaryJson = getTaskDetailsForChange(taskDOForID, statusIds, summaryFields);
						// Each requested task field rebuilds the same "tasks" object, and that
						// object already holds every requested field, so later rebuilds overwrite
						// it with identical content.
						summaryJson.put("tasks", taskSummaryJson);
						break;
					case "problems":
						if(resultCounts == null) {
							continue;
						}
						JSONObject problemJson = new JSONObject();
						// Keys have the form "<table alias>_<change id>", built in
						// joinTablesAndGetResultAsMap; the default covers ids that produced no row
						// there.
						problemJson.put("all", resultCounts.getOrDefault("ProblemToChangeMapping_"+id, 0L));
						summaryJson.put("problems", problemJson);
						break;
					case "has_conversation":
						if(resultCounts == null) {
							continue;
						}
						// Only a present, nonzero notification count gives true.
						boolean hasConv = resultCounts.get("Notify_Change_"+id) != null && resultCounts.get("Notify_Change_"+id) != 0;
						summaryJson.put("has_conversation",hasConv);
						break;
					case "requests":	
						if(resultCounts == null) {
							continue;
						}
						JSONObject requestJson = new JSONObject();
						// For example, 2 live and 1 archived caused-by rows give
						// initiated_requests 3.
						requestJson.put("initiated_requests",resultCounts.getOrDefault("IncidentCausedByChange_"+id, 0L) + resultCounts.getOrDefault("Arc_InciCausedByChange_"+id, 0L));
						requestJson.put("initiated_by_requests", resultCounts.getOrDefault("IncidentToChangeMapping_"+id, 0L) + resultCounts.getOrDefault("Arc_InciToChangeMapping_"+id, 0L));
						summaryJson.put("requests", requestJson);
						break;
					case "arc_requests":
						if(resultCounts == null) {
							continue;
						}
						JSONObject arcRequestJson = new JSONObject();
						arcRequestJson.put("arc_initiated_requests",resultCounts.getOrDefault("Arc_InciCausedByChange_"+id, 0L));
						arcRequestJson.put("arc_initiated_by_requests", resultCounts.getOrDefault("Arc_InciToChangeMapping_"+id, 0L));
						summaryJson.put("arc_requests", arcRequestJson);
						break;
					case "projects":
						if(projectCountMap == null) {
							continue;
						}
						JSONObject projectJson = new JSONObject();
						Long[] projectCounts = projectCountMap.get(id);
						// Slot 0 holds the count of projects the change initiated, and defaults to
						// 0. Slot 1 is only tested for presence, so a project-initiated row turns
						// it into a boolean.
						projectJson.put("initiated_by_change", projectCounts != null && projectCounts[0] != null ? projectCounts[0] : 0L);
						projectJson.put("initiated_by_project", projectCounts != null && projectCounts[1] != null);
						summaryJson.put("projects", projectJson);
						break;
					case "releases":
						if(resultCounts == null) {
							continue;
						}
						JSONObject releaseJson = new JSONObject();
						releaseJson.put("all",resultCounts.getOrDefault("ReleaseToChanges_"+id, 0L));
						summaryJson.put("releases", releaseJson);
						break;
					case "reminder_summary_count":
						if(resultCounts == null) {
							continue;
						}
						summaryJson.put("reminder_summary_count", resultCounts.getOrDefault("ChangeDetailsToTaskTable_"+id, 0L));
						break;
					case "worklogs":
						// Unlike the other fields, worklogs cost one list API call per change id.
						Long worklogCount = getWorklogsCount(id);
						JSONObject worklogJson = new JSONObject();
						worklogJson.put("all",worklogCount);
						summaryJson.put("worklogs", worklogJson);
						break;
					default:
						//do nothing
				}
			}
			
			summary[i] = summaryJson;
		}
		return summary;
	}

/**
 * 
 * @param changeIds
 * @param tablesForCount - The list of derived tables involved in the join to get the result counts
 * @return - returns a map with table name as key (combined with changeid) and associated values 
 * @throws Exception
 */
	private HashMap<String,Long> joinTablesAndGetResultAsMap(ArrayList<Long> changeIds, List<DerivedTable> tablesForCount) throws Exception {
		
		// Returns null for an empty list; the caller treats a null map as "skip count fields".
		if(tablesForCount == null || tablesForCount.size() == 0) {
			return null;
		}
		
		// base table restricted to the requested change ids
		SelectQuery baseTableQuery = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		baseTableQuery.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		// The base derived table limits the outer query to the requested ids, so changes missing
		// from ChangeDetails never get a key.
		baseTableQuery.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeIds.toArray(), QueryConstants.IN));
		DerivedTable baseTable = new DerivedTable("ChangeDetails", baseTableQuery);
		SelectQuery sql = new SelectQueryImpl(baseTable);
		sql.addSelectColumn(Column.getColumn(baseTable.getTableAlias(), "CHANGEID"));
		
		HashMap<String,Long> map = new HashMap<>();
		// one query per count table, each joined to the base table
		for (DerivedTable derivedTable : tablesForCount) {
			// Each count table gets its own query, built on a clone, so the shared base query
			// never piles up joins from earlier iterations.
			SelectQuery sqlmod = (SelectQuery) sql.clone();
			// The left join keeps every base change, and a change with no associations reads as a
			// null count.
			sqlmod.addJoin(new Join(baseTable, derivedTable, new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, Join.LEFT_JOIN));
			// Selects the count column of the derived table under the derived table's alias, so
			// the result column is named after the source table, for example
			// "ProblemToChangeMapping".
			sqlmod.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), derivedTable.getSubQuery().getSelectColumn(1).getColumnAlias(), derivedTable.getTableAlias()));
			SDQueryExecutor.execQuery(sqlmod, (SDQueryExecutor.SDDataSetTransformer) dataSet -> {
						int colCount = dataSet.getColumnCount();
						while (dataSet.next()) {
							Long changeId = dataSet.getAsLong("CHANGEID");
							// Dataset columns are numbered from 1; every column except CHANGEID is
							// stored, and a null count from the left join becomes 0.
							for(int i=1; i<= colCount; i++) {
								String colName = dataSet.getColumnName(i);
								if(!colName.equals("CHANGEID")) {
									// For example, change 42 with 3 problem links gives the key
									// "ProblemToChangeMapping_42" with the value 3.
									map.put(colName+"_" + changeId, dataSet.getAsLong(i) != null ? dataSet.getAsLong(i) : 0L);
								}
							}
						}
						// The lambda writes into the same outer map on every iteration, so the map
						// collects the keys of all count queries.
						return map;
			});
		}
		return map;
	}

	// To fetch count of the associations	
	private DerivedTable getAssociationCountTable(ArrayList<Long> changeIds, String tableName, String columnName, String tableToJoin) {

		// Builds a count of columnName grouped by CHANGEID, aliased as tableName; the alias later
		// serves as the key prefix.
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		String changeid = "CHANGEID";
		sql.addSelectColumn(Column.getColumn(tableName, changeid));
		if(tableToJoin != null)	{
			// The trash join must come before the criteria below, because addJoinToCheckForTrash
			// replaces the criteria with setCriteria.
			addJoinToCheckForTrash(tableName, tableToJoin, columnName ,sql);
		}
		addCountColumn(sql,tableName, columnName);
		sql.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn(tableName, changeid))));
		Criteria crit = new Criteria(Column.getColumn(tableName, changeid), changeIds.toArray(), QueryConstants.IN);
		// ANDs the id filter onto any trash filter, so both conditions apply.
		if(sql.getCriteria() != null) {
			sql.setCriteria(sql.getCriteria().and(crit));
		}
		else {
			sql.setCriteria(crit);	
		}

		return (new DerivedTable(tableName, sql));
	}
	
	private void addJoinToCheckForTrash(String tableName, String tableToJoin, String colName,SelectQuery sql) {
		// Check if the associated record has been deleted i.e. present in the trash
		// if yes then, ignore them
		// Requests and releases have separate trash checks
		if(tableToJoin.equals("WorkOrder")) {
			sql.addJoin(new Join(tableName, tableToJoin, new String[]{colName},new String[]{colName},Join.LEFT_JOIN));
			sql.addJoin(new Join(tableToJoin, "WORKORDERDELETEHISTORY", new String[]{colName}, new String[]{colName}, Join.LEFT_JOIN));
			// Keeps only work orders with no matching WORKORDERDELETEHISTORY row, which is the
			// left join plus an IS NULL test.
			sql.setCriteria(new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), null, QueryConstants.EQUAL));
		}
		else if(tableToJoin.equals("ReleaseDetails")) {
			sql.addJoin(new Join(tableName, tableToJoin, new String[]{colName},new String[]{colName},Join.LEFT_JOIN));
			// A null DELETEDTIME marks a release as not deleted; any other tableToJoin value adds
			// no join or filter at all.
			sql.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, QueryConstants.EQUAL));
		}
	}
	
	private DerivedTable getRemindersCountTable(ArrayList<Long> changeIds, String tableName, String columnName) {
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		String changeid = "CHANGEID";
		sql.addSelectColumn(Column.getColumn(tableName, changeid));
		
		Column reminders = Column.getColumn("TaskTable", "TASKID");
		// Counts distinct tasks under the alias "reminders", which joinTablesAndGetResultAsMap
		// reads through the subquery's count column.
		Column reminders_count = reminders.distinct().count();
		reminders_count.setColumnAlias("reminders");
		sql.addSelectColumn(reminders_count);

		Criteria joinCriteria     = new Criteria(Column.getColumn(tableName, columnName), Column.getColumn("TaskTable", "TASKID"), QueryConstants.EQUAL, false);
		Criteria userCriteria     = new Criteria(new Column("TaskTable", "USERID"), APIContext.getLoggedInUserId(), QueryConstants.EQUAL, false);
		Criteria changeCriteria   = new Criteria(Column.getColumn(tableName, changeid), changeIds.toArray(), QueryConstants.IN, false);

		// The user and change filters sit in the left join's ON clause and there is no WHERE
		// clause. Every link row stays, and only tasks of the logged-in user add to the count; the
		// outer join to the base table limits the result to the requested ids.
		sql.addJoin(new Join("ChangeDetailsToTaskTable", "TaskTable", joinCriteria.and(userCriteria).and(changeCriteria),Join.LEFT_JOIN));
		sql.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn(tableName, changeid))));
		return (new DerivedTable(tableName, sql));
		
	}

	private DerivedTable getConversationTable(ArrayList<Long> changeIds) {
		String tableName  = "Notify_Change";
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		Criteria joinCrit = 
				new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"),
		Column.getColumn(tableName, "NOTIFICATIONID"), QueryConstants.EQUAL);
		// Notifications with SENDERID 1 are excluded from the count.
		joinCrit = joinCrit.and(new Criteria(Column.getColumn("Notification", "SENDERID"), 1, QueryConstants.NOT_EQUAL));
		joinCrit = joinCrit.and(new Criteria(new Column(tableName, "CHANGEID"), changeIds.toArray(), QueryConstants.IN));
		// An inner join means only changes with a qualifying notification produce rows; other
		// changes read 0 through the outer left join.
		Join join = new Join(tableName, "Notification",joinCrit, Join.INNER_JOIN);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn(tableName, "CHANGEID"));
		Column countColumn = Column.getColumn(tableName, "NOTIFICATIONID").count();
		countColumn.setColumnAlias("NOTIFICATIONID");
		sql.addSelectColumn(countColumn);
		sql.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn(tableName, "CHANGEID"))));
		return (new DerivedTable(tableName, sql));
	}

	private JSONObject getTaskDetailsForChange(DataObject taskDO, ArrayList<Long> statusIds, List<com.calvodex.sdpod.v3api.entity.Field> requiredFields) throws Exception {
		HashMap<String, Long> resultMap = new HashMap<>();
		
		long allTasks = 0L;
		long completedTasks = 0L;
		long myAllTasks = 0L;
		long myCompletedTasks = 0L;
		// The user id comes from the current API request context, not from the request passed to
		// getSummary.
		Long userId = APIContext.getAPIRequest().userId;
			
		Iterator<Row> iter = taskDO.getRows("TaskDetails");
			
		while (iter.hasNext()) {
			Row row = iter.next();
			boolean closed = false;
			
			// A task counts as completed when its status is one of the non-pending status ids.
			if (statusIds.contains(row.getLong("STATUSID"))) {
				closed = true;
				completedTasks++;	
			}
			
			Long ownerId = (Long) row.getLong("OWNERID");
			// A task counts as "mine" when its owner is the requesting user; a null owner counts
			// only toward the totals.
			if (ownerId != null && userId.equals(ownerId)) {
				myAllTasks++;
				if (closed) {
					myCompletedTasks++;
				}
			}
			
			allTasks++;
		}
		
		// Every requested field name is put, so a non-task name such as "problems" also appears
		// here with 0. For example, 5 tasks with 3 closed, 2 of them owned and 1 of those closed,
		// give 5, 3, 2 and 1.
		for(Field field : requiredFields) {
			String fieldName = field.getName();
			long count = 0L;
			switch(fieldName) {
				case "task_total_count":
					count = allTasks;
					break;
				case "task_completed_count":
					count = completedTasks;
					break;
				case "my_task_total_count":
					count = myAllTasks;
					break;
				case "my_task_completed_count":
					count = myCompletedTasks;
					break;
			}
			resultMap.put(fieldName, count);
		}
		return new JSONObject(resultMap);

	}
	
	private DataObject getTaskDetailsDO(ArrayList<Long> changeIds) throws Exception {
		SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
		// Because of the criteria on ChangeToTaskDetails, only tasks linked to the requested
		// changes are fetched, together with their status rows.
		selQuery.addJoin(new Join("TaskDetails", "ChangeToTaskDetails", new String []{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
		selQuery.addJoin(new Join("TaskDetails", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN));
		selQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));
		selQuery.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
		selQuery.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "*"));
		selQuery.setCriteria(new Criteria(new Column("ChangeToTaskDetails", "CHANGEID"), changeIds.toArray(), QueryConstants.IN));
		
		// The returned DataObject holds rows of all three tables, and getChangeSummaryData filters
		// them per change.
		DataObject dObj = DataAccessUtil.getInstance().get(selQuery);
		return dObj;	
	}
	
	private HashMap<Long, Long[]> getProjectChangeMap(ArrayList<Long> changeIds) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ChangeToProjects"));
		Column changeColumn = Column.getColumn("ChangeToProjects", "CHANGEID");
		Column initiatedColumn = Column.getColumn("ChangeToProjects", "INITIATED_BY");
		addProjectCountColumn(sql,Column.getColumn("ChangeToProjects", "PROJECTID"),"ProjectCount");
		sql.addSelectColumn(changeColumn);
		sql.addSelectColumn(initiatedColumn);
		// Grouping by change and initiator yields at most one row per pair, so each slot is
		// written once.
		sql.setGroupByClause(new GroupByClause(Arrays.asList(changeColumn, initiatedColumn)));
		sql.setCriteria(new Criteria(changeColumn, changeIds.toArray(), QueryConstants.IN));

		HashMap<Long, Long[]> changeToProjectMap = (HashMap) SDQueryExecutor.execQuery(sql, (SDQueryExecutor.SDDataSetTransformer) dataSet -> {
						HashMap<Long, Long[]> map = new HashMap<>();
				while (dataSet.next()) {
					Long changeID = dataSet.getAsLong("CHANGEID");
					String initiatedBy = dataSet.getAsString("INITIATED_BY");
					Long projCount = dataSet.getAsLong("ProjectCount");
					
					// Slot 0 holds the "change" count and slot 1 the "project" count; rows with
					// any other INITIATED_BY value leave both slots untouched.
					Long[] projCountsArray = map.getOrDefault(changeID, new Long[2]);
					
					if(initiatedBy.equals("change")) {
						projCountsArray[0] = projCount;
					} else if(initiatedBy.equals("project")) {
						projCountsArray[1] = projCount;
					}
					
					map.put(changeID, projCountsArray);
				}
				return map;
		});

		return changeToProjectMap;
	}
	
	private Long getWorklogsCount(Long changeId) throws Exception {
		// Only the total count is requested, and include_inactive_value is passed as true. The
		// result is read from list_info.total_count.
		JSONObject listInfo = new JSONObject().put("get_total_count", Boolean.TRUE);
		String path = "/changes/"+changeId+"/worklogs";
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_worklog", new JSONObject().put("list_info", listInfo).put("include_inactive_value", true), EntityLocator.getURIParseResult(path).navigationInfo, path , null, ServiceDeskUtil.getInstance().getUserId(), true, false, null, null, null, false);
		return apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("total_count"); 
	}
	
	protected void addCountColumn(SelectQuery sql, String tableName, String columnName) {
		Column countColumn = Column.getColumn(tableName, columnName).count();
		// The alias equals the counted column name, for example "PROBLEMID", which lets the outer
		// query find the count column by its alias.
		countColumn.setColumnAlias(columnName);
		sql.addSelectColumn(countColumn);
	}
	protected void addProjectCountColumn(SelectQuery sql, Column column, String columnAlias) {
		Column countColumn = column.count();
		// The alias passed here, "ProjectCount", must match the name read back from the dataset in
		// getProjectChangeMap.
		countColumn.setColumnAlias(columnAlias);
		sql.addSelectColumn(countColumn);
	}

}

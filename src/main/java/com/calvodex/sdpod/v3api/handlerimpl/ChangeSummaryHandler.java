/*
 * Serves task counts for a single change, or for several changes in a bulk request. getSummary
 * gathers the change ids, checks each one on its own through isAuthorized, and records a per-id
 * message for every id, whether it passes or fails. It then loads the tasks of all authorized
 * changes in one query and counts total, completed, own and own-completed tasks for each change. A
 * task counts as completed when its status is not pending. If there are no ids at all, an overall
 * summary is returned instead.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeSummaryHandler extends SummaryAPIHandler{

	private static final Logger LOGGER = Logger.getLogger(SummaryAPIHandler.class.getName());
	public ChangeSummaryHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Requests that are flagged to skip authorization pass without any check.
		if(apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		// The parent-entity check is turned off here because it is replaced by the
		// change-association check below.
		info.checkParent = false;
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// Access requires both the inherited role check and the user's association with the change
		// whose id is the current navigation parent id.
		return isAuthorized ? AccessTheChange.getInstance().isUserAssociatedToChange(apiRequest.navigationInfo.getParentId(), apiRequest.userId) : false;
	}
	
	@Override
	public APIResult getSummary(APIRequest request) throws Exception {

		// Bulk ids are validated against the change entity before any work is done; an invalid set
		// fails the whole request with 4001.
		if (request.isBulkOperation() && !APIFrameworkUtil.validateEntityIDs(Entity.getByName("change"), request.inputData.getEntityIDs())) {
			throw new SDPAPIException(4001);
		}
		InputData inputData = request.inputData;
		Long ids[] = null;
		if (request.isBulkOperation()) {
			ids = inputData.getEntityIDs();
		} else {
			// A non-bulk request without a parent id leaves ids null, which leads to the overall
			// summary below.
			Long parentID = request.navigationInfo.getParentId();
			if (parentID != null) {
				ids = new Long[] {request.navigationInfo.getParentId()};
			}
		}

		ListInfo listInfo = inputData.getListInfo();
		List<Field> summaryFields = getFieldsToReturn(listInfo);
		
		// With no ids, the overall summary is returned with one empty message set rather than
		// per-id messages.
		if(ids == null || ids.length == 0) {
			EntityMessages em = new EntityMessages();
			JSONObject overallSummary=getOverallSummary(request.navigationInfo, listInfo, summaryFields);
			request.er.setData(overallSummary);
			request.er.addMessages(em);
			return new APIResult(request.er);
		}
		
		// A clone keeps the original parent, reference field and grandparent, because
		// request.navigationInfo is overwritten on every pass of the loop.
		NavigationInfo originalNavigationInfo = (NavigationInfo) request.navigationInfo.clone();
		Entity parent = originalNavigationInfo.getParentEntity();
		Field refField = originalNavigationInfo.getRefField();
		NavigationInfo grandParentInfo = originalNavigationInfo.getGrandParentInfo();
		
		ArrayList<Long> authorizedIds = new ArrayList<>();
		for (Long id : ids) {
			EntityMessages em = new EntityMessages(id);
			try {
				NavigationInfo parentInfo = new NavigationInfo(parent, id, refField, grandParentInfo);
				// isAuthorized reads the parent id from request.navigationInfo, so it must point
				// at this id before that call.
				request.navigationInfo = modifyNavigationInfo(id, parentInfo);
				AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.GET);
				if (!isAuthorized(authInfo, null, null, request)) {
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

		// The request fails as a whole only when no id passed.
		if(authorizedIds.isEmpty()) {
			throw new SDPAPIException(4002);
		}
		JSONObject[] summary = getChangeSummaryData(authorizedIds,request.navigationInfo, listInfo, summaryFields);
		// Bulk requests get one summary per authorized id, in authorizedIds order; a single
		// request gets the first and only one.
		if (request.isBulkOperation()) {
			request.er.setData(summary);
		} else {
			request.er.setData(summary[0]);
		}
		return new APIResult(request.er);
	}
	
	private JSONObject[] getChangeSummaryData(ArrayList<Long> changeIds, NavigationInfo navigationInfo,ListInfo listInfo,List<Field> summaryFields) throws Exception {

		JSONObject[] summary = new JSONObject[changeIds.size()];

		DataObject taskDO = getTaskDetailsDO(changeIds);
		// Statuses that are not pending count as completed
		Iterator<Row> statusIter = taskDO.getRows("StatusDefinition", new Criteria (new Column("StatusDefinition", "ISPENDING"), Boolean.FALSE, QueryConstants.EQUAL));
		// The StatusDefinition rows come from the same task query, so only statuses used by the
		// loaded tasks are collected here.
		ArrayList<Long> statusIds = new ArrayList<>();
		while (statusIter.hasNext()) {
			Row row = statusIter.next();
			statusIds.add(row.getLong("STATUSID"));
		}

		for (int i = 0; i < changeIds.size(); i++) {
			Long id = changeIds.get(i);
			// Takes out only the tasks linked to this change, so each summary is counted
			// separately from the shared result.
			DataObject taskDOForID = taskDO.getDataObject("TaskDetails", new Criteria(new Column("ChangeToTaskDetails", "CHANGEID"), id, QueryConstants.EQUAL));
			JSONObject summaryJson=getTaskDetailsForChange(taskDOForID,statusIds,summaryFields);
			summaryJson.put("id", id);
			summary[i] = summaryJson;
		}
		return summary;
	}
	
	private JSONObject getTaskDetailsForChange(DataObject taskDO, ArrayList<Long> statusIds, List<Field> requiredFields) throws Exception {
		HashMap<String, Long> resultMap = new HashMap<>();
		// For example, tasks A (non-pending status, owned by the user), B (non-pending, someone
		// else) and C (pending, owned by the user) give 3 total, 2 completed, 2 mine and 1 mine
		// completed.
		long allTasks = 0, completedTasks = 0, myAllTasks = 0, myCompletedTasks = 0;
		Long userId = APIContext.getAPIRequest().userId;
		Iterator<Row> iter = taskDO.getRows("TaskDetails");
		while(iter.hasNext()) {
			Row row = iter.next();
			boolean closed = false;
			if (statusIds.contains(row.getLong("STATUSID"))) {
				closed = true;
				completedTasks++;
			}
			Long ownerId = row.getLong("OWNERID");
			// Tasks without an owner are counted in the totals but never as the user's own.
			if (ownerId != null && userId.equals(ownerId)) {
				myAllTasks++;
				if (closed) {
					myCompletedTasks++;
				}
			}
			allTasks++;
		}
		// Only the requested fields appear in the result; any other field name is put with a count
		// of 0.
		for(Field field:requiredFields) {
			String fieldName = field.getName();
			long count = 0;
			switch (fieldName) {
				case "task_total_count": count = allTasks; break;
				case "task_completed_count": count = completedTasks; break;
				case "my_task_total_count": count = myAllTasks; break;
				case "my_task_completed_count": count = myCompletedTasks; break;
			}
			resultMap.put(fieldName, count);
		}
		return new JSONObject(resultMap);
	}

	private DataObject getTaskDetailsDO(ArrayList<Long> changeIds) throws Exception {
		// One query fetches the tasks of all given changes, joining the change link for the
		// CHANGEID filter and the status table for the pending flag.
		SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
		selQuery.addJoin(new Join("TaskDetails", "ChangeToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
		selQuery.addJoin(new Join("TaskDetails", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN));
		selQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));
		selQuery.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
		selQuery.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "*"));
		selQuery.setCriteria(new Criteria(new Column("ChangeToTaskDetails", "CHANGEID"), changeIds.toArray(), QueryConstants.IN));
		DataObject dObj = DataAccessUtil.getInstance().get(selQuery);
		return dObj;
	}

}

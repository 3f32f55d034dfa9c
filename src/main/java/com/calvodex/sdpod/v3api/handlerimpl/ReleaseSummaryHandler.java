/*
 * Builds per-release count summaries for the API: tasks, closed tasks, worklogs, the caller's
 * reminders, approvals, changes and projects. getSummaryData checks that the release module is on,
 * then getReleaseSummary builds a single grouped SELECT over ReleaseDetails. It LEFT JOINs one
 * link table per requested field and counts distinct child IDs, applies release scoping for the
 * logged-in user, and maps each result row into a JSON object. Column positions carry the state
 * between query building and row parsing: the closed-task count sits right after the task count,
 * and the release ID comes last.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseSummaryHandler extends SummaryAPIHandler
{
	private static Logger logger = Logger.getLogger(ReleaseSummaryHandler.class.getName());

    public ReleaseSummaryHandler(Entity entity) {
		super(entity);
	}
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    	// Grants access to every caller here; scoping applied inside the query limits which
    	// releases appear.
    	return true;
    }
	
    public JSONObject[] getSummaryData(ArrayList<Long> ids, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {
    	// When the release module is off, the request fails with error 7001 before any query runs.
    	if(!ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
    		throw new SDPAPIException(7001);
    	}
        
    	return getReleaseSummary(ids, requiredFields);
    }
    
    private JSONObject[] getReleaseSummary(ArrayList<Long> releaseIds, List<Field> requiredFields) throws Exception {
        
    	// The array has one slot per requested ID and is filled in result-row order. Releases
    	// filtered out by scoping or not found leave null slots at the end; for example, three IDs
    	// with two visible rows give [obj, obj, null].
    	JSONObject[] summary = new JSONObject[releaseIds.size()];
    	
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
        String[] pkCol = { "RELEASEID" };
        Criteria criteria = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseIds.toArray(), QueryConstants.IN, false);
        sql.setCriteria(criteria);
        
        List<Column> groupList = new ArrayList<>();
        groupList.add(Column.getColumn("ReleaseDetails", "RELEASEID"));
        // Grouping by release ID is needed because each LEFT JOIN multiplies rows. That is also
        // why every count uses distinct, so one task is not counted once per worklog.
        GroupByClause grp = new GroupByClause(groupList);
        sql.setGroupByClause(grp);
        
        List<String> fieldsList = new ArrayList<>();
        int idIndex = -1;
        int closedTaskIndex = -1;
        
        for(Field field : requiredFields) {
        	fieldsList.add(field.getName());
        	
        	// A "tasks_closed" pseudo-field is inserted right after "tasks" and its position is
        	// recorded. For example, fields [worklogs, tasks] give [worklogs, tasks, tasks_closed]
        	// and closedTaskIndex 2, which is the position of its count column.
        	if("tasks".equals(field.getName())) {
        		closedTaskIndex = fieldsList.size();
        		fieldsList.add(field.getName()+"_closed");
        	}
        }
        
        for(String field : fieldsList) {
        	
    			switch(field) {
    				case "tasks":
    					sql.addJoin(new Join("ReleaseDetails", "ReleaseToTasks", pkCol, pkCol, Join.LEFT_JOIN));
    			        Column tasks = Column.getColumn("ReleaseToTasks", "TASKID");
    			        Column taskcount = tasks.distinct().count();
    			        taskcount.setColumnAlias(field);
    			        sql.addSelectColumn(taskcount);
    					break;
    				// This join starts from ReleaseToTasks, which the "tasks" case has already
    				// joined because "tasks_closed" always comes right after it. The status
    				// criteria sit in the join condition, so releases with no closed tasks still
    				// return a row with a zero count.
    				case "tasks_closed":
    					Criteria statusCriteria1 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(true, false);
    					Criteria joinCriteria1 = new Criteria(Column.getColumn("ReleaseToTasks", "TASKID"),
    							Column.getColumn("TaskDetails", "TASKID"), QueryConstants.EQUAL, false);
    					sql.addJoin(new Join("ReleaseToTasks", "TaskDetails", statusCriteria1.and(joinCriteria1), Join.LEFT_JOIN));
    					Column closed_tasks = Column.getColumn("TaskDetails", "TASKID");
    			        Column closed_taskcount = closed_tasks.distinct().count();
    			        closed_taskcount.setColumnAlias(field);
    			        sql.addSelectColumn(closed_taskcount);
    					break;
    				case "worklogs":
    					sql.addJoin(new Join("ReleaseDetails", "ReleaseToCharge", pkCol, pkCol, Join.LEFT_JOIN));
    			        Column worlklogs = Column.getColumn("ReleaseToCharge", "CHARGEID");
    			        Column worklogcount = worlklogs.distinct().count();
    			        worklogcount.setColumnAlias(field);
    			        sql.addSelectColumn(worklogcount);
    					break;
    				// Only tasks owned by the logged-in user are counted as reminders, because the
    				// user criterion is part of the LEFT JOIN condition rather than a WHERE
    				// filter.
    				case "reminders":
    					sql.addJoin(new Join("ReleaseDetails", "ReleaseToTasksTable", pkCol, pkCol, Join.LEFT_JOIN));
    					Criteria joinCriteria = new Criteria(Column.getColumn("ReleaseToTasksTable", "TASKID"),
    							Column.getColumn("TaskTable", "TASKID"), QueryConstants.EQUAL, false);
    					Criteria userCriteria = new Criteria(Column.getColumn("TaskTable", "USERID"),
    							APIContext.getLoggedInUserId(), QueryConstants.EQUAL, false);
    					sql.addJoin(new Join("ReleaseToTasksTable", "TaskTable", joinCriteria.and(userCriteria), Join.LEFT_JOIN));
    					Column reminders = Column.getColumn("TaskTable", "TASKID");
    					Column reminders_count = reminders.distinct().count();
    					reminders_count.setColumnAlias(field);
    					sql.addSelectColumn(reminders_count);
    					break;
    				// Approvals are reached in two hops: the release maps to approval levels by
    				// EntityID, and each level maps to approvals through approval_level_id.
    				case "approvals":
    					sql.addJoin(new Join("ReleaseDetails", "ReleaseApprovalLevel", pkCol, new String[] {"EntityID"}, Join.LEFT_JOIN));
    					sql.addJoin(new Join("ReleaseApprovalLevel", "ApprovalDetails", new String[] {"LevelID"}, new String[] {"approval_level_id"}, Join.LEFT_JOIN));
    					Column approvals = Column.getColumn("ApprovalDetails", "APPROVALID");
    			        Column approvals_count = approvals.distinct().count();
    			        approvals_count.setColumnAlias(field);
    			        sql.addSelectColumn(approvals_count);
    					break;
    				case "changes":
    					sql.addJoin(new Join("ReleaseDetails", "ReleaseToChanges", pkCol, pkCol, Join.LEFT_JOIN));
    			        Column changes = Column.getColumn("ReleaseToChanges", "CHANGEID");
    			        addCountColumn(sql, field, changes);
    					break;
    				case "projects":
    					sql.addJoin(new Join("ReleaseDetails", "ReleaseToProjects", pkCol, pkCol, Join.LEFT_JOIN));
    			        Column projects = Column.getColumn("ReleaseToProjects", "PROJECTID");
    			        addCountColumn(sql, field, projects);
    					break;
    			}
        }
        
        // The ID column is selected last, after one count column per name in fieldsList, so its
        // zero-based index equals the list size. With [worklogs, tasks, tasks_closed], idIndex is
        // 3.
        idIndex = fieldsList.size();
        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID", "ID"));
       	ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(sql, APIContext.getLoggedInUserId()); 
        try {
        	List<Object[]> rows = DButilities.getInstance().executeAndGetValueFromDB(sql, true);
        	// The first row holds column headers (the aliases), so at least two rows are needed
        	// before any release data exists.
        	if(rows != null && rows.size() > 1) {
        		Object[] headers = rows.get(0);
        		for(int i = 1;i <rows.size();i++) {
        			
        			Object[] row_cols = rows.get(i);
        			String releaseId =  row_cols[idIndex].toString();
        			
        			JSONObject obj = new JSONObject();
        			// The loop stops one short of the end to skip the trailing ID column. Each
        			// count becomes {"all": value} under its alias.
        			for(int j = 0;j<row_cols.length-1;j++) {
        				// The closed-task count is not emitted as a field of its own. Instead it
        				// is nested into the tasks object below, giving for example "tasks":
        				// {"all": 5, "closed": 2}.
        				if(j==closedTaskIndex) {
        					continue;
        				}
        				
        				String field = String.valueOf(headers[j]);
        				
           			 	Object value = row_cols[j];
        					JSONObject temp = new JSONObject();
        					temp.put("all", value);
        					obj.put(field, temp);
        			}
        			
        			obj.put("id", releaseId);
        			
        			if(closedTaskIndex != -1) {
        	        	obj.getJSONObject("tasks").put("closed", row_cols[closedTaskIndex]);
        	        }
        			
        			summary[i - 1] = obj;
        		}
        	}
        	
        	return summary;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			throw new SDPAPIException(4004);
		}
    }
    
    /**
     * Adds a distinct count of the given column, aliased with the field name, so that row parsing
     * can find it by its header.
     */
    protected void addCountColumn(SelectQueryImpl sql, String field,Column col) throws Exception{
    	Column countCol = col.distinct().count();
    	countCol.setColumnAlias(field);
        sql.addSelectColumn(countCol);
    }
}

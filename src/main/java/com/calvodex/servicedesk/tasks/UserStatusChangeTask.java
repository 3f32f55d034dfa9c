/*
 * Runs as a task-engine job that reconciles user status and then turns off its own schedule. It
 * reads SDUser rows whose STATUS is neither ACTIVE nor RESIGNED. A status that reads resigned in
 * any case is handled by whether PortalUsers links the user to a CI: if linked, both tables go
 * back to ACTIVE and the user is deleted through the v3 API; if not, both tables become RESIGNED.
 * A status that reads active only gets SDUser set to ACTIVE. The schedule is then disabled through
 * the Task_Input row of the UserStatusChangeTemplate task.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserStatusChangeTask implements Task {
	
	private Logger logger = Logger.getLogger(UserStatusChangeTask.class.getName());
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.log(Level.INFO, "User status change task invoked");
		// The schedule is disabled only after handleResignedUsers returns normally; any exception
		// is logged and printed, so the task engine never sees a failure.
		try {
			handleResignedUsers();
			disableScheduleTask();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while changing status for user : " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void handleResignedUsers() throws Exception {
		logger.log(Level.INFO, "Going to check user status in SDUser and PortalUser table");
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
		sql.addSelectColumn(Column.getColumn("SDUser", "*"));
		// The later equalsIgnoreCase branches act only on statuses that spell active or resigned
		// in another case; every other fetched status is left unchanged.
		Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.NOT_EQUAL, true); 		//No I18N
		cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "RESIGNED", QueryConstants.NOT_EQUAL, true)); 	//No I18N
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		int count = 0;
		if(dObj != null) {
			count = dObj.size("SDUser"); 	//No I18N
		}
		logger.log(Level.INFO, "Total No of mismatch count : " + count);
		// The isSchedule marker is set on the current thread before any update or API call in the
		// loop.
		if(dObj != null && dObj.containsTable("SDUser")) { 	//No I18N
			MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
			Iterator itr = dObj.getRows("SDUser"); 			//No I18N
			while(itr.hasNext()) {
				Row row = (Row)itr.next();
				String status = (String)row.getString("STATUS"); 	//No I18N
				Long userID = (Long)row.get("USERID"); 			//No I18N
				if(status.equalsIgnoreCase("resigned")) { 			//No I18N
					SelectQuery puSql = new SelectQueryImpl(Table.getTable("PortalUsers")); 	//No I18N
					puSql.addSelectColumn(Column.getColumn("PortalUsers", "*")); 	//No I18N
					Criteria puCri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL); 	//No I18N
					// Only PortalUsers rows that carry a CIID count, so a user without a CI link
					// falls to the RESIGNED branch.
					puCri = puCri.and(new Criteria(Column.getColumn("PortalUsers", "CIID"), null, QueryConstants.NOT_EQUAL)); 	//No I18N
					puSql.setCriteria(puCri);
					DataObject puDO = DataAccessUtil.getInstance().get(puSql);
					if(puDO != null && puDO.containsTable("PortalUsers")) { 		//No I18N
						logger.log(Level.INFO, "Going to update status as ACTIVE and deleting user ID : " + userID); 	//No I18N
//						Going to update status as active in sduser and portaluser tables
						UpdateQuery up = new UpdateQueryImpl("SDUser"); 							//No I18N
						up.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL)); 	//No I18N
						up.setUpdateColumn("STATUS", "ACTIVE"); 									//No I18N
						DataAccessUtil.getInstance().update(up);
						up = new UpdateQueryImpl("PortalUsers"); 									//No I18N
						up.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL)); //No I18N
						up.setUpdateColumn("STATUS", "ACTIVE");  									//No I18N
						DataAccessUtil.getInstance().update(up);
//						Delete user API call
						String entityName = "user"; 				//No I18N
						// In an MDH setup the delete goes to the orguser entity instead of user.
						if(MDHSettings.getInstance().isMDHSetup()) {
							entityName = "orguser"; 				//No I18N
						}
						APIResult result = SDPAPIUtil.invokeAPICall(entityName, userID, EntityOperation.DELETE, null, null, false, null).result;
						JSONObject jObj = result.getResultJSON(EntityOperation.DELETE);
						// A response without response_status counts as success; otherwise only a
						// status of exactly success does.
						if(!jObj.has("response_status") || "success".equals(jObj.getJSONObject("response_status").getString("status"))) { 	//No I18N
							logger.log(Level.INFO, "Successfully deleted user ID : " + userID); 	//No I18N
						} else {
							logger.log(Level.INFO, "Exception while deleting user ID : " + userID); 	//No I18N
							logger.log(Level.INFO, "Response of Exception while deleting user : " + jObj); 	//No I18N
						}
					} else {
						// With no CI-linked portal row, RESIGNED is written in upper case to both
						// SDUser and PortalUsers.
						logger.log(Level.INFO, "Going to update status as RESIGNED in sduser and portaluser for user ID : " + userID);
						UpdateQuery up = new UpdateQueryImpl("SDUser"); 							//No I18N
						up.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL)); 	//No I18N
						up.setUpdateColumn("STATUS", "RESIGNED"); 									//No I18N
						DataAccessUtil.getInstance().update(up);
						up = new UpdateQueryImpl("PortalUsers"); 									//No I18N
						up.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL)); //No I18N
						up.setUpdateColumn("STATUS", "RESIGNED");  									//No I18N
						DataAccessUtil.getInstance().update(up);
					}
				} else if(status.equalsIgnoreCase("active")) {
//					Going to update status as active
					logger.log(Level.INFO, "Going to update status as ACTIVE for user ID : " + userID); 	//No I18N
					// Only SDUser is changed here; the PortalUsers status is left as it is.
					UpdateQuery up = new UpdateQueryImpl("SDUser"); 								//No I18N
					up.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL)); 	//No I18N
					up.setUpdateColumn("STATUS", "ACTIVE"); 										//No I18N
					DataAccessUtil.getInstance().update(up);
				}
			}
		}
	}
	
	/**
	 * Inner-joins TaskEngine_Task with Task_Input on TASK_ID for the task named
	 * UserStatusChangeTemplate, sets ADMIN_STATUS to 4 on the first Task_Input row only, and
	 * writes that row back; with no matching row nothing is changed.
	 */
	private void disableScheduleTask() throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task")); 	//No I18N
		sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*")); 					//No I18N
		sq.addSelectColumn(Column.getColumn("Task_Input", "*")); 						//No I18N
		Criteria c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "UserStatusChangeTemplate", QueryConstants.EQUAL); 		//No I18N
		sq.setCriteria(c);
		String[] column1 = {"TASK_ID"}; 		//No I18N
		String[] column2 = {"TASK_ID"}; 		//No I18N
		Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, Join.INNER_JOIN); 	//No I18N
		sq.addJoin(j1);
		DataObject doObject = DataAccessUtil.getInstance().get(sq);
		if(!doObject.isEmpty()) {
			Row row = doObject.getFirstRow("Task_Input"); 	//No I18N
			row.set("ADMIN_STATUS", 4); 					//No I18N
			doObject.updateRow(row);
			DataAccessUtil.getInstance().update(doObject);
		}
	}

	/**
	 * Does nothing, so a running executeTask is not interrupted.
	 */
	@Override
	public void stopTask() {
	}
	
}

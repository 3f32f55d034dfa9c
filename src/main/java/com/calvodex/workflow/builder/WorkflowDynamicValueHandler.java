/*
 * Resolves name-based workflow values into database ids. getColumnValue picks a lookup by column
 * name and by what the JSON text holds. Each helper queries through DataAccessUtil, and any value
 * that matches no branch is returned unchanged. The dObj field only carries whatever set received
 * back out through get. copyAndReturnApprovalNotificationId also writes a new NotificationContent
 * row, so resolving a notification value changes the database.
 */
package com.calvodex.workflow.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.persistence.xml.SQLDynamicValueHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowDynamicValueHandler extends SQLDynamicValueHandler {

	private static Logger logger = Logger.getLogger(WorkflowDynamicValueHandler.class.getName());

	/**
	 * Holds the object passed to set and stays null until set is called.
	 */
	private DataObject dObj;

	@Override
	public DataObject get() {
		logger.log(Level.INFO, "WorkflowDynamicValueHandler "+dObj);
		return dObj;
	}

	@Override
	public void set(Object obj) {
		// Throws ClassCastException if obj is not a DataObject.
		dObj = (DataObject) obj;
	}

	/**
	 * Matches the stage by exact NAME and takes the first WFSTAGEID of the result. Any query or
	 * cast failure is wrapped in a DynamicValueHandlingException that names the stage.
	 */
	private Long getStageId(String name) throws DynamicValueHandlingException {
		Long stageId = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
			sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID"));
			sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "NAME"));
			Criteria stageCriteria = new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), name,
					QueryConstants.EQUAL);
			sql.setCriteria(stageCriteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			logger.log(Level.FINE, "dataObject ......... " + dataObject);
			// If several stages share the name, only the first value is returned.
			stageId = (Long) dataObject.getFirstValue("Change_StageDefinition", "WFSTAGEID");
		} catch (Exception ex) {
			throw new DynamicValueHandlingException(
					"Exception handling dynamic change stage id value for workflow " + name, ex);
		}
		return stageId;

	}

	/**
	 * Reuses getStatusIds with a one-element array. It returns null when nothing matches, so
	 * getColumnValue falls back to the raw value.
	 */
	private Long getStatusId(String stageName, String statusName) throws DynamicValueHandlingException {
		try {
			Long statusId = null;
			JSONArray filteredStatuses = getStatusIds(stageName, new String[] { statusName });
			if (filteredStatuses.length() != 0) {
				// The id was stored as a String, so getLong parses "42" back to 42L.
				statusId = filteredStatuses.getJSONObject(0).getLong("id");
			}
			return statusId;
		} catch (Exception ex) {
			throw new DynamicValueHandlingException(
					"Exception handling dynamic change status id value for workflow " + statusName, ex);
		}
	}

	/**
	 * Any query error is logged and rethrown as a DynamicValueHandlingException. Each id is stored as a
	 * String, for example {"id":"42"}, which JSONObject.getLong still parses.
	 */
	private JSONArray getStatusIds(String stageName, String[] statusNames) throws DynamicValueHandlingException {
		JSONArray filteredStatuses = new JSONArray();
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
			sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"));
			sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSNAME"));
			sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID"));
			sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "NAME"));
			// The inner join drops any status that has no matching stage, so a status name from
			// another stage is never returned.
			sql.addJoin(new Join("Change_StatusDefinition", "Change_StageDefinition",
					new String[] { "WFSTAGEID" }, new String[] { "WFSTAGEID" }, Join.INNER_JOIN));

			Criteria stageCriteria = new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), stageName,
					QueryConstants.EQUAL);
			Criteria statusCriteria = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"),
					statusNames, QueryConstants.IN);
			// Both conditions must hold. For example, stage "Planning" with statuses
			// ["Open","Closed"] yields at most one entry per matching status row of that stage.
			sql.setCriteria(stageCriteria.and(statusCriteria));
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			logger.log(Level.FINE, "dataObject ......... " + dataObject);
			// A null result gives an empty array, not an error.
			if (dataObject != null) {
				Iterator iter = dataObject.getRows("Change_StatusDefinition");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					Long statusId = (Long) row.get("WFSTATUSID");
					JSONObject statusJSON = new JSONObject();
					statusJSON.put("id", "" + statusId);
					filteredStatuses.put(statusJSON);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in retrieving statusIds", e);
			throw new DynamicValueHandlingException("Error in retrieving statusIds for stage " + stageName, e);
		}
		return filteredStatuses;
	}

	@Override
	public String getAttributeValue(String tableName, String columnName, Properties configuredDHVP, Object columnValue)
			throws DynamicValueHandlingException {
		// Returns the same constant whatever the table, column or value.
		return "NOT_AVAILABLE";
	}

	@Override
	public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String columnValue)
			throws DynamicValueHandlingException {
		logger.log(Level.FINE, "column details : {0}", columnName + ":" + columnValue);
		// The literal "output" passes through unchanged. Any other SOURCE_PORT value must be JSON,
		// or the JSONObject constructor throws an unchecked JSONException that is not wrapped.
		if (columnName.equals("SOURCE_PORT") && !columnValue.equals("output")) {
			JSONObject attValJSON = new JSONObject(columnValue);
			// A "stage" key wins over "approval_port". JSON with neither key falls through and is
			// returned as given.
			if (attValJSON.has("stage")) {
				String stageName = attValJSON.getString("stage");
				// getString throws if "status" is missing alongside "stage".
				String statusName = attValJSON.getString("status");
				Long statusId = getStatusId(stageName, statusName);
				if (statusId != null) {
					return String.valueOf(statusId);
				}
			} else if (attValJSON.has("approval_port")) {

				String port = attValJSON.getString("approval_port");
				// The port text is matched against ApprovalStatusDefinition STATUSNAME.
				Long statusId = getApprovalStatusId(port);
				if (statusId != null) {
					return "" + statusId;
				}

			}
		} else if (columnName.equals("TARGET_PORT") && !columnValue.equals("input")) {
			// Apart from the literal "input", TARGET_PORT always needs both "stage" and "status"
			// keys.
			JSONObject attValJSON = new JSONObject(columnValue);

			String stageName = attValJSON.getString("stage");
			String statusName = attValJSON.getString("status");
			Long statusId = getStatusId(stageName, statusName);
			if (statusId != null) {
				return String.valueOf(statusId);
			}
		} else if (columnName.equals("ATTRIBUTE_VALUE")) {
			// These are plain substring checks on the raw text, not key checks, so their order
			// decides the branch. {"stage":"x","statuses":[..]} takes the array path. A value that
			// merely contains the word "stage" anywhere takes the stage path before "notification"
			// or "approval_rule" are tried.
			if (columnValue.contains("statuses")) {
				JSONObject attValJSON = new JSONObject(columnValue);
				JSONArray statusJSONArr = attValJSON.getJSONArray("statuses");
				String stageName = attValJSON.getString("stage");
				String[] statusArr = new String[statusJSONArr.length()];
				for (int i = 0; i < statusJSONArr.length(); i++) {
					// Each element must be a JSON string, or the cast throws ClassCastException.
					statusArr[i] = (String) statusJSONArr.get(i);
				}
				// An empty result returns the raw value instead of an empty array.
				JSONArray filteredStatuses = getStatusIds(stageName, statusArr);
				if (filteredStatuses.length() > 0) {
					// Returns a JSONArray rather than a String, such as [{"id":"42"}].
					return filteredStatuses;
				}
			} else if (columnValue.contains("stage")) {
				JSONObject attValJSON = new JSONObject(columnValue);
				String stageName = attValJSON.getString("stage");
				Long stageId = getStageId(stageName);
				if (stageId != null) {
					return "" + stageId;
				}
			} else if (columnValue.contains("notification")) {
				JSONObject attValJSON = new JSONObject(columnValue);
				String notif = attValJSON.getString("notification");
				Long notifId = copyAndReturnApprovalNotificationId(notif);
				if (notifId != null) {
					return "" + notifId;
				}
			} else if (columnValue.contains("approval_rule")) {
				JSONObject attValJSON = new JSONObject(columnValue);
				String ruleName = attValJSON.getString("approval_rule");
				Long ruleId = getApprovalRuleId(ruleName);
				if (ruleId != null) {
					return "" + ruleId;
				}
			}
		} else if (columnName.equals("CREATEDTIME") || columnName.equals("LASTUPDATEDTIME")) {
			// The supplied value is ignored, and both timestamp columns get the current epoch
			// milliseconds as a String.
			return "" + System.currentTimeMillis();
		} else if (tableName.equals("Statement") && columnName.equals("STATEMENTTYPEID")) {

			// Returns a Long, unlike most other branches, which return Strings.
			return getStatementTypeId(columnValue);
		}
		return columnValue;
	}

	/**
	 * Public and static, so it can be called without a handler instance. It matches STATEMENTTYPE
	 * exactly and takes the first STATEMENTTYPEID.
	 */
	public static Long getStatementTypeId(String typeName) throws DynamicValueHandlingException {
		try {
			Criteria crit = new Criteria(Column.getColumn("Statement_Type", "STATEMENTTYPE"), typeName,
					QueryConstants.EQUAL);
			DataObject dobj = DataAccessUtil.getInstance().get("Statement_Type", crit);
			return (Long) dobj.getFirstValue("Statement_Type", "STATEMENTTYPEID");

		} catch (Exception ex) {
			throw new DynamicValueHandlingException(
					"Exception handling statement type id value for workflow -" + typeName, ex);
		}
	}

	/**
	 * Looks the rule up by its RULE_TYPE column and returns RULE_ID from the first row.
	 */
	private Long getApprovalRuleId(String rule) throws DynamicValueHandlingException {

		Long ruleId = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ApprovalRule"));
		sql.setCriteria(new Criteria(Column.getColumn("ApprovalRule", "RULE_TYPE"), rule, QueryConstants.EQUAL));
		sql.addSelectColumn(Column.getColumn("ApprovalRule", "*"));

		try {
			// Any failure, including a query with no usable row, is printed and rethrown as a
			// DynamicValueHandlingException.
			DataObject DO = DataAccessUtil.getInstance().get(sql);
			ruleId = DO.getRow("ApprovalRule").getLong("RULE_ID");
			return ruleId;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DynamicValueHandlingException("Exception handling statement type id value for workflow " + rule,
					e);
		}
	}

	// Copies the "Approval_Change" notification content into a new row bound to the
	// "Approval Level 1" statement and returns the id of the new row.
	private Long copyAndReturnApprovalNotificationId(String notifType) throws DynamicValueHandlingException {

		try {
			Criteria approvalNoti = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),
					"Approval_Change", QueryConstants.EQUAL);
			DataObject notificationDO = DataAccessUtil.getInstance().get("NotificationContent", approvalNoti);
			// This row is the template whose SUBJECT and CONTENT are copied.
			Row notificationRow = notificationDO.getRow("NotificationContent");

			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Statement"));
			// The join keeps only statements that belong to an existing Workflow row.
			sq.addJoin(
					new Join("Statement", "Workflow", new String[] { "WORKFLOWID" }, new String[] { "WORKFLOWID" }, Join.INNER_JOIN));
			Criteria crit = new Criteria(Column.getColumn("Statement", "NAME"), "Approval Level 1",
					QueryConstants.EQUAL);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("Statement", "*"));
			DataObject dobj = DataAccessUtil.getInstance().get(sq);
			// If several statements are named "Approval Level 1", the first row is used.
			Long apprStmtId = dobj.getRow("Statement").getLong("STATEMENTID");

			Row notifContent = new Row("NotificationContent");
			notifContent.set("SUBJECT", notificationRow.get("SUBJECT"));
			notifContent.set("CONTENT", notificationRow.get("CONTENT"));
			notifContent.set("ISENABLED", true);
			notifContent.set("MODULE", "Change");
			// The type embeds the statement id, so statement 7 gives "Approval_Statement_7".
			notifContent.set("NOTIFICATIONTYPE", "Approval_Statement_" + apprStmtId);

			// Adding the new row to the already-fetched DataObject lets one update persist it. The
			// id is read from notifContent after the update, so the method relies on the update
			// having filled it in.
			notificationDO.addRow(notifContent);
			DataAccessUtil.getInstance().update(notificationDO);
			return notifContent.getLong("NOTIFICATIONCONTENTID");

		} catch (Exception e) {
			e.printStackTrace();
			throw new DynamicValueHandlingException("Exception handling statement type id value for workflow", e);
		}

	}

	/**
	 * Finds the approval status by exact STATUSNAME and returns STATUSID from the first row. Any
	 * failure is printed and wrapped.
	 */
	private Long getApprovalStatusId(String status) throws DynamicValueHandlingException {
		Long approvalId = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
		sql.setCriteria(new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), status,
				QueryConstants.EQUAL));
		sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
		try {
			DataObject DO = DataAccessUtil.getInstance().get(sql);
			approvalId = DO.getRow("ApprovalStatusDefinition").getLong("STATUSID");
			return approvalId;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DynamicValueHandlingException("Exception handling statement type id value for workflow", e);
		}
	}
}

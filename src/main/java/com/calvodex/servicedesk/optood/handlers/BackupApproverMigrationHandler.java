/*
 * Migrates backup-approver records whose end date is still in the future as "unavailability"
 * entries on the target. Counting the records first enables global delegation on the target with a
 * PUT, so that step happens whenever getTotalCount runs. Each record is renamed from/to into
 * from_date/to_date, stripped of audit and status fields, and has its backup approver wrapped in
 * an action that assigns approvals to that user.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BackupApproverMigrationHandler extends DefaultEntityMigrationHandler {
	
	private static Logger logger = Logger.getLogger(BackupApproverMigrationHandler.class.getName());
	
	public BackupApproverMigrationHandler() {
		logger.log(Level.INFO, "BackupApproverMigrationHandler instantiated");
	}
	
	@Override
	public Long getTotalCount() throws Exception {
		// odUrlMap supplies the target base URL and access token; the PUT response is not used.
		String url = odUrlMap.get("ondemand_url");
		url += "/api/v3/global_delegation_settings";
		String accessToken = odUrlMap.get("accessToken");
		String input_data = "{\"global_delegation_settings\": {\"is_enabled\": true}}";
		OPtoODMigrationUtil.getInstance().getResponseJSON(url, input_data, accessToken, "PUT", null, false);
		return super.getTotalCount();
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The parent transformation changes entityData in place first; its return value is
		// ignored.
		super.getTransformedEntityData(entityData);
		JSONObject backupApproverData = entityData.getJSONObject("backup_approver");
		backupApproverData.remove("created_by");
		backupApproverData.remove("created_time");
		backupApproverData.remove("status");
		backupApproverData.remove("move_pending_approvals");
		// The nested approver is read before the outer "backup_approver" key is removed further
		// down.
		JSONObject backupApprover = backupApproverData.getJSONObject("backup_approver");
		JSONObject actionForApproval = new JSONObject();
		actionForApproval.put("approval_delegation_option", new JSONObject().put("name", "ASSIGNED_TO_USER"));
		actionForApproval.put("backup_approver", backupApprover);
		backupApproverData.put("action", new JSONObject().put("for_approval", actionForApproval));
		backupApproverData.remove("backup_approver");
		backupApproverData.remove("move_pending_approvals");
		// The reshaped record is moved from the "backup_approver" key to "unavailability".
		entityData.put("unavailability", backupApproverData);
		entityData.remove("backup_approver");
		return entityData;
	}
	
	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		Map<String, String> renamedAttributes = new HashMap();
		renamedAttributes.put("from", "from_date");
		renamedAttributes.put("to", "to_date");
		return renamedAttributes;
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("comments");
		return fields;
	}
	
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		// Only records whose TO_DATE is later than the moment of the query are selected, and any
		// criteria already on sql are replaced.
		sql.setCriteria(new Criteria(Column.getColumn(entityTableName, "TO_DATE"), Long.valueOf(System.currentTimeMillis()), QueryConstants.GREATER_THAN));
		return sql;
	}
	
}

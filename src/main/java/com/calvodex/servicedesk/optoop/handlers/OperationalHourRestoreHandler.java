/*
 * Restores operational hours in three stages that share the special-handling map. Before restore,
 * beforeEntityRestore clears ISBASE on the definitions that currently have it set. As each backup
 * record passes through, its associated_operational_hours array is taken out of the JSON and
 * stored under the record's old id. After every record is restored, each stored array has its ids
 * mapped from source to target, and the array is written to the new record with an update call.
 * Deferring the association means its ids are only looked up once every operational hour has been
 * restored and can have a target id.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationalHourRestoreHandler extends ImportInstanceAPIHandler {

	/**
	 * Uses ImportInstanceInitializer's class name, so these messages go to that class's logger
	 * rather than one named for this handler.
	 */
	private static final Logger LOGGER = Logger.getLogger(ImportInstanceInitializer.class.getName());

	// Resets ISBASE to false on all operational hour definitions before restoring
	@Override
	protected void beforeEntityRestore() throws Exception {
		// The criteria limits the update to rows whose ISBASE is true, so rows already false are
		// not touched.
		UpdateQuery query = new UpdateQueryImpl("OperationalHoursDef");
		query.setUpdateColumn("ISBASE", false);
		query.setCriteria(new Criteria(Column.getColumn("OperationalHoursDef", "ISBASE"), true, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().update(query);
	}

	@Override
	protected boolean preInvokeForEntityJSON(InstanceEntity instanceEntity, JSONObject backupEntityJSON) {
		if(backupEntityJSON.has("associated_operational_hours")) {
			// The first record with associations creates the map and later records add to it; a
			// repeated old id replaces the earlier entry. JSONObject.remove returns the removed
			// value, so the stored value is the array and the restored record no longer carries
			// the key.
			if(getSpecialHandlingObject().containsKey("special_handling_associated_op_hours")) {
				((Map<Long, Object>)getSpecialHandlingObject().get("special_handling_associated_op_hours")).put(backupEntityJSON.getLong("id"), backupEntityJSON.remove("associated_operational_hours"));
			}
			else {
				Map<Long, Object> map = new HashMap<Long, Object>();
				map.put(backupEntityJSON.getLong("id"), backupEntityJSON.remove("associated_operational_hours"));
				getSpecialHandlingObject().put("special_handling_associated_op_hours", map);
			}
		}
		return Boolean.FALSE;
	}

	@Override
	protected void afterEntityRestore() {
		if (getSpecialHandlingObject().containsKey("special_handling_associated_op_hours")) {
			Map<Long, Object> associatedOPHoursMap = (Map<Long, Object>) getSpecialHandlingObject().get("special_handling_associated_op_hours");
			for(Map.Entry<Long, Object> entry : associatedOPHoursMap.entrySet()) {
				Long oldOperationalHourID = entry.getKey();
				// The owning record and each associated id go through the same source-to-target
				// lookup on the operational_hour entity.
				Long newOperationalHourID = getTargetEntityIdForSourceEntityId(InstanceEntity.getEntity("operational_hour"), oldOperationalHourID);
				JSONArray associatedOperationalHours = (JSONArray) entry.getValue();

				for(Object object : associatedOperationalHours) {
					JSONObject operationHour = (JSONObject) object;
					Long oldAssociatedOpHourID = operationHour.getLong("id");

					Long newAssociatedOpHourID = getTargetEntityIdForSourceEntityId(InstanceEntity.getEntity("operational_hour"), oldAssociatedOpHourID);
					// The ids are overwritten inside the stored array, so the array placed in
					// updateJSON already carries target ids.
					operationHour.put("id", newAssociatedOpHourID);
				}

				JSONObject updateJSON = new JSONObject().put("associated_operational_hours", associatedOperationalHours);

				// One update is made per stored record, and its result is logged whether or not it
				// succeeded.
				JSONObject resultJSON = updateEntity(Entity.getByName("operational_hour"), newOperationalHourID, updateJSON, Boolean.FALSE, null);
				LOGGER.info(" ::: OPERATIOANL HOURS ASSOCIATION UPDATE ::: "+resultJSON); 
			}
		}
	}
}

/*
 * Restores departments while deferring their heads. preInvokeForEntityJSON removes each
 * department_head from the backup JSON and records source department id against source head id in
 * the shared special-handling map under Department_Head_Update. Departments passed to
 * postEntitySearchOperation or handleEntityAddFailed are dropped from that map. Searched ones are
 * also listed under Departments_Already_Found_In_Restoreation_Setup, which
 * DepartmentRoleAssociationRestoreHandler reads. invokeUpdateAPIForEntity then maps each remaining
 * pair to target ids, sets the head through an update call and clears the map.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DepartmentRestoreHandler extends ImportInstanceAPIHandler {

	private static final Logger LOGGER = Logger.getLogger(ImportInstanceInitializer.class.getName());

	@Override
	protected boolean preInvokeForEntityJSON(InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, JSONObject backupEntityJSON) {

		if (backupEntityJSON.has("department_head")) {
			// The department is sent without its head; the head is set later by
			// invokeUpdateAPIForEntity.
			JSONObject departmentHeadJSON = (JSONObject) backupEntityJSON.remove("department_head");
	
			Long sourceDepartmentID = backupEntityJSON.getLong("id"); // No I18N
			Long departmentHeadID = departmentHeadJSON.getLong("id"); // No I18N
	
			// The first department with a head creates the map and later ones add to it. A
			// repeated source department id overwrites the earlier head id.
			if (!getSpecialHandlingObject().containsKey("Department_Head_Update")) { // No I18N
				Map<Long, Long> departmentVsHeadId = new HashMap<>();
				departmentVsHeadId.put(sourceDepartmentID, departmentHeadID);
				getSpecialHandlingObject().put("Department_Head_Update", departmentVsHeadId); // No I18N
			} else {
				Map<Long, Long> departmentVsHeadId = (Map<Long, Long>) getSpecialHandlingObject().get("Department_Head_Update"); // No I18N
				departmentVsHeadId.put(sourceDepartmentID, departmentHeadID);
			}
		}

		return Boolean.FALSE;
	}

	@Override
	protected void postEntitySearchOperation(InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, Long oldEntityID, Long newEntityID) {

		// Dropping the entry means no head update is issued later for this department.
		if (getSpecialHandlingObject().containsKey("Department_Head_Update")) { // No I18N
			((Map<Long, Long>) getSpecialHandlingObject().get("Department_Head_Update")).remove(oldEntityID); // No I18N
		}
		
		// The source id is listed so that DepartmentRoleAssociationRestoreHandler can recognise
		// associations belonging to this department.
		if(getSpecialHandlingObject().containsKey("Departments_Already_Found_In_Restoreation_Setup")) {
			((List<Long>) getSpecialHandlingObject().get("Departments_Already_Found_In_Restoreation_Setup")).add(oldEntityID); // No I18N
		} else {
			List<Long> alreadyFoundDepartmentIdsList = new ArrayList<>();
			alreadyFoundDepartmentIdsList.add(oldEntityID);
			getSpecialHandlingObject().put("Departments_Already_Found_In_Restoreation_Setup", alreadyFoundDepartmentIdsList); // No I18N
		}
	}

	@Override
	protected void invokeUpdateAPIForEntity(String updateOperationaName) throws Exception {

		if (getSpecialHandlingObject().get("Department_Head_Update") != null) { // No I18N
			Map<Long, Long> departmentVsHeadId = (Map<Long, Long>) getSpecialHandlingObject().get("Department_Head_Update"); // No I18N

			for (Map.Entry<Long, Long> entry : departmentVsHeadId.entrySet()) {
				Long oldDepartmentID = entry.getKey();
				// Both ids are translated from source to target. For example, source department 10
				// with head 55 becomes an update that sets the department_head of department 10's
				// target id to user 55's target id.
				Long newDepartmentID = getTargetEntityIdForSourceEntityId(
						InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("department"), oldDepartmentID); // No I18N

				Long oldDepartmentHeadID = entry.getValue();
				Long newDepartmentHeadID = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("orguser"),
						oldDepartmentHeadID); // No I18N

				JSONObject updateJSON = new JSONObject().put("department_head", new JSONObject().put("id", newDepartmentHeadID)); // No I18N

				JSONObject resultJSON = updateEntity(Entity.getByName("department"), newDepartmentID, updateJSON,
						Boolean.TRUE, null);
				// A null result is only logged, and the loop goes on to the next department.
				if (resultJSON != null) {
					LOGGER.info(" :: Department Head updated successfully for department ID :: " + newDepartmentID); // No I18N
				} else {
					LOGGER.info(" :: Department Head updated failed for department ID :: " + newDepartmentID); // No I18N
				}
			}

			// Removing the key means a second call finds nothing and does no updates.
			getSpecialHandlingObject().remove("Department_Head_Update"); // No I18N
		}
	}

	@Override
	protected void handleEntityAddFailed(InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, Long sourceInstanceEntityId) throws Exception {
		// A department whose add failed gets no later head update.
		if (getSpecialHandlingObject().containsKey("Department_Head_Update")) { // No I18N
			((Map<Long, Long>) getSpecialHandlingObject().get("Department_Head_Update")).remove(sourceInstanceEntityId); // No I18N
		}
	}
}

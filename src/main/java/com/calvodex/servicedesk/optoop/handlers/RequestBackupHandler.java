/*
 * Cleans up three request fields before export, each handled when modifyEntityJSONFieldValue is
 * called with that field's name. For a non-empty resolution, it passes the attachments and HTML
 * content through inherited helpers and flags a submitter who is the system user. For non-empty
 * udf_fields, it drops every UDF listed under request_udffields_with_reference_Entity in the
 * special-handling map. For onhold_scheduler, it either trims the block to its identifying keys or
 * removes it.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class RequestBackupHandler extends ExportInstanceAPIHandler {

	private static final String RESOLUTION = "resolution";
	private static final String RESOLUTION_ATTACHMENTS = "resolution_attachments";
	private static final String RESOLUTION_CONTENT = "content";
	private static final String UDF_FIELDS = "udf_fields";

	@Override
	protected void modifyEntityJSONFieldValue(InstanceEntity instanceBREntity, InstanceEntity parentInstanceBREntity,
			String fieldName, JSONObject fetchedResultantJSON) throws Exception {
		String entityName = instanceBREntity.getAPIEntityName();

		if ("request".equalsIgnoreCase(entityName) && RESOLUTION.equalsIgnoreCase(fieldName)
				&& ! fetchedResultantJSON.getJSONObject(RESOLUTION).isEmpty()) {
			// A non-empty resolution must carry resolution_attachments as an array, or
			// getJSONArray throws.
			handleAttachments(fetchedResultantJSON.getJSONObject(RESOLUTION).getJSONArray(RESOLUTION_ATTACHMENTS));
			if(! fetchedResultantJSON.getJSONObject(RESOLUTION).isNull(RESOLUTION_CONTENT)) {
				fetchedResultantJSON.getJSONObject(RESOLUTION).put(RESOLUTION_CONTENT,
						handleHTMLField(fetchedResultantJSON.getJSONObject(RESOLUTION).getString(RESOLUTION_CONTENT)));
			}
			if(! fetchedResultantJSON.getJSONObject(RESOLUTION).isNull("submitted_by")) {
				JSONObject submittedByJSON = fetchedResultantJSON.getJSONObject(RESOLUTION).getJSONObject("submitted_by");
				// The flag is added only when the submitted_by id matches the system user;
				// otherwise submitted_by is left as fetched.
				if(MDHUsers.getInstance().getSystemUser().equals(submittedByJSON.getLong("id"))) {
					submittedByJSON.put("is_system_user_submitted", Boolean.TRUE);
				}
			}
		}
		else if ("request".equalsIgnoreCase(entityName) && UDF_FIELDS.equalsIgnoreCase(fieldName)
				&& ! fetchedResultantJSON.getJSONObject(UDF_FIELDS).isEmpty()) {
			// This is the same key OptionBackupHandler checks, so these UDFs are handled in both
			// the request export and the option export.
			List<String> requestUDFFieldsWithReferenceEntityList = (List<String>) getSpecialHandlingObject().get("request_udffields_with_reference_Entity");
			if(requestUDFFieldsWithReferenceEntityList != null) {
				for(String udfFieldName : requestUDFFieldsWithReferenceEntityList) {
					fetchedResultantJSON.getJSONObject(UDF_FIELDS).remove(udfFieldName);
				}
			}
		}
		// Keep only the id/value of held_by, scheduled_time and change_to_status, otherwise drop onhold_scheduler
		else if("request".equalsIgnoreCase(entityName) && "onhold_scheduler".equalsIgnoreCase(fieldName)) 
		{
			// optJSONObject returns null when the key is missing or not an object, and that case
			// drops the key just like an empty block.
			JSONObject onholdSchedulerJSON = fetchedResultantJSON.optJSONObject("onhold_scheduler");
			{
				if(onholdSchedulerJSON != null && !onholdSchedulerJSON.isEmpty()) 
				{
					JSONObject heldByJSON = onholdSchedulerJSON.optJSONObject("held_by");
					JSONObject scheduledTimeJSON = onholdSchedulerJSON.optJSONObject("scheduled_time");
					JSONObject changeToStatusJSON = onholdSchedulerJSON.optJSONObject("change_to_status");
					
					if(heldByJSON != null && scheduledTimeJSON != null && changeToStatusJSON != null) 
					{
						// keySet is a view of the object's entries, so retainAll strips the other
						// keys in place. Example: held_by {id:5, name:"a"} becomes {id:5}. If any
						// one of the three parts is missing, the whole scheduler is dropped.
						heldByJSON.keySet().retainAll(Collections.singleton("id"));
						scheduledTimeJSON.keySet().retainAll(Collections.singleton("value"));
						changeToStatusJSON.keySet().retainAll(Collections.singleton("id"));
					} 
					else 
					{
						fetchedResultantJSON.remove("onhold_scheduler");
					}	
				} 
				else 
				{
					fetchedResultantJSON.remove("onhold_scheduler");
				}
			}
		}
	}	
}

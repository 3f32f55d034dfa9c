/*
 * Migrates archive request checklists together with their items. getData records the parent
 * archive request's key as parentID before delegating to the inherited getData.
 * getTransformedEntityData reads parentID to build the path for an internal GET that fetches the
 * checklist's items, so getData must run first. The checklist status text becomes a boolean, and
 * each item is reshaped field by field. The result is returned under arc_checklist, with the items
 * under checklistitems.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveChecklistMigrationHandler extends DefaultEntityMigrationHandler {
	
	private static final Logger LOGGER = Logger.getLogger(ArchiveChecklistMigrationHandler.class.getName());

	@Override
	public String getPluralName() throws Exception {
		return "checklists";
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		Long entityId = parentEntityDetails.getPrimaryKeyValue();
		// Stored before the base getData runs, because the transform reads parentID to build the
		// item path.
		entityDetails.setTransientValue("parentID", entityId);
		return super.getData(parentEntityDetails);
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		JSONObject arcChecklist = entityData.optJSONObject("archive_checklist");
		JSONObject transformedData = new JSONObject();
		if (arcChecklist != null) {
			// The id is read as a string and parsed, so it must hold digits; a missing id makes
			// parseLong throw.
			Long checklistID = Long.parseLong((String) arcChecklist.opt("id"));
			// Verified becomes true and Not Verified becomes false; any other status value is left
			// unchanged.
			if (arcChecklist.opt("status") != null && arcChecklist.opt("status").equals("Verified")) {
				arcChecklist.put("status", true);
			}
			if (arcChecklist.opt("status") != null && arcChecklist.opt("status").equals("Not Verified")) {
				arcChecklist.put("status", false);
			}
			// Example: parent 12 and checklist 3 give
			// /archive_requests/12/archive_checklists/3/archive_checklist_items.
			String path = "/archive_requests/" + entityDetails.getTransientValue("parentID") + "/archive_checklists/"
					+ checklistID + "/archive_checklist_items";
			// Runs the GET as the current user returned by ServiceDeskUtil.
			APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("archive_checklist_item", null, path,
					ServiceDeskUtil.getInstance().getUserId(), false , false , false , null);
			JSONObject apiResponse = apiRequest.result.getResultJSON(EntityOperation.GET);
			JSONArray  items = apiResponse.optJSONArray("archive_checklist_items");
			JSONArray finalChecklistItem = new JSONArray();
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					JSONObject checklistItem = items.optJSONObject(i);
					if(checklistItem != null){
						// Items are edited in place, and the item id is dropped from each.
						checklistItem.remove("id");
						String name = checklistItem.isNull("fieldname") ? null : checklistItem.optString("fieldname") ;
						// When fieldname is missing or JSON null, put with null removes name, so
						// the item ends up with no name key.
						checklistItem.put("name", name != null ? convertToODSDPSafeString(name) : null );
						checklistItem.remove("fieldname");
						// fieldType keeps the source type name, so the cl_value checks below still
						// match Radio, Boolean and Numeric after the renames.
						String fieldType = checklistItem.opt("field_type") != null ? (String)checklistItem.opt("field_type"): null ;
						if (fieldType != null &&  fieldType.equals("Numeric") ) {
							checklistItem.put("field_type", "Numeric Field");
						}
						if (fieldType != null && fieldType.equals("Radio") ) {
							checklistItem.put("field_type", "Radio Button");
						}
						if (fieldType != null && fieldType.equals("Boolean") ) {
							checklistItem.put("field_type", "Decision Box");
						}
						if(checklistItem.opt("cl_value") != null && !checklistItem.opt("cl_value").equals("") && "Radio".equals(fieldType) ) {//fieldType can be null, so compare null-safely
							checklistItem.put("cl_value", removeInvalidCharsInUDFOptions(checklistItem.optString("cl_value") ));
						} else if (checklistItem.opt("cl_value") != null && !checklistItem.isNull("cl_value") && "Boolean".equals(fieldType) ) {
							// Boolean and Numeric values are stored in string form; for example,
							// true becomes "true".
							checklistItem.put("cl_value", checklistItem.opt("cl_value").toString());
						} else if (checklistItem.opt("cl_value") != null && !checklistItem.isNull("cl_value") && "Numeric".equals(fieldType) ) {
							checklistItem.put("cl_value", checklistItem.opt("cl_value").toString());
						}
						else if (checklistItem.opt("cl_value") != null && !checklistItem.opt("cl_value").equals("") && "Single Line".equals(fieldType) ) {
							checklistItem.put("cl_value", convertToODSDPSafeString(checklistItem.optString("cl_value")));
						} else {
							// Empty values and every other field type end with cl_value set to
							// JSON null.
							checklistItem.put("cl_value", JSONObject.NULL);
						}
						checklistItem.put("is_enabled", true);
						// order is sent as text; for example, 2 becomes "2".
						checklistItem.put("order", checklistItem.opt("order") != null ? checklistItem.opt("order").toString() : JSONObject.NULL);
						// updated_on takes the value member of last_updated_time; without that
						// object, the null put removes the key.
						checklistItem.put("updated_on", checklistItem.optJSONObject("last_updated_time") != null ? checklistItem.optJSONObject("last_updated_time").opt("value"): null);
						if(checklistItem.optJSONObject("last_updated_by") != null) {
							// Only the updater's name and id are kept, under updated_by.
							JSONObject last_updated_by = new JSONObject();
							last_updated_by.put("name", checklistItem.optJSONObject("last_updated_by").opt("name"));
							last_updated_by.put("id", checklistItem.optJSONObject("last_updated_by").opt("id"));
							checklistItem.put("updated_by", last_updated_by);
						}
						else {
							checklistItem.put("updated_by", JSONObject.NULL);
						}
						checklistItem.remove("last_updated_by");
						checklistItem.remove("last_updated_time");
						checklistItem.remove("archive_checklist");
						finalChecklistItem.put(checklistItem);
					}
				}
			}
			

			// The collected items replace archive_checklist_items, and the checklist is wrapped as
			// arc_checklist.
			arcChecklist.put("checklistitems", finalChecklistItem);
			arcChecklist.remove("archive_checklist_items");
			transformedData.put("arc_checklist", arcChecklist);
		}

		// This is an empty object when the input has no archive_checklist.
		return transformedData;
	}


	/**
	 * Reports name and description as this handler's safe-string field list, in place of the
	 * inherited one.
	 */
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");
		list.add("description");
		return list;
	}

}

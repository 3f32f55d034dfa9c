/*
 * Re-targets attachments gathered by the parent handler for change records. Those under a
 * descriptive field get a module and the entity "change", and those under a change notification
 * get the entity "notification". The change id read in getData is kept in a field, and
 * getMetaDataJSON builds the change's URL from it, so getData must run on the same instance first.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeAttachmentEntityMigrationHandler extends AttachmentMigrationHandler{
	private Long changeID;
	
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		JSONObject allAttachments = super.getData(parentEntityDetails);
		// The id is stored even when no attachments are found, so the later URL still has it.
		changeID = (Long) parentEntityDetails.getTransientValue("CHANGE_ID");
		JSONArray attachArray = allAttachments.optJSONArray("attachment");
		if(attachArray == null || attachArray.length() == 0) {
			return allAttachments;
		}
		String modName = (String) parentEntityDetails.getTransientValue("ATT_MODULE");
		for(int i=0; i<attachArray.length(); i++) {
			JSONObject attachJSON = attachArray.getJSONObject(i);
			if(parentEntityDetails.getEntityName().equals("change_descriptive_field")) {
				attachJSON.put("module", modName);
				attachJSON.put("entity", "change");
			}
			else if(parentEntityDetails.getEntityName().equals("change_notification")) {
				attachJSON.put("entity", "notification");
			}
		}
		return allAttachments;
	}
	
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta = super.getMetaDataJSON(url, entityName);
		String parentEntityName = entityDetails.getParentEntityName();
		if(parentEntityName.equals("change_descriptive_field")) {
			// With change id 5 the URL becomes "changes/5/attachments".
			meta.put("url", "changes/"+changeID+"/attachments");
			meta.put("isPartiallyAdded", true);
		}
		else if(parentEntityName.equals("change_notification")) {
			// The existing URL is kept as a suffix after the change's path.
			String suffix = meta.getString("url");
			meta.put("url", "changes/"+changeID+"/"+suffix);
		}
		return meta;
	}
}

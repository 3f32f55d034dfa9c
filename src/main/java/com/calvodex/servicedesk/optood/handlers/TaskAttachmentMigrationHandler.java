/*
 * Routes task attachments that belong to a change. getData stores the parent name and id from
 * transient values in instance fields, and getMetaDataJSON later reads them. getData must
 * therefore run first on the same instance, and the values persist for later calls.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import org.json.JSONObject;

public class TaskAttachmentMigrationHandler extends AttachmentMigrationHandler{

	private String parentName;
	private Long parentId;

	public JSONObject getData(EntityDetailsForm parentEntityDetails)
			throws Exception {
		if("change".equals(parentEntityDetails.getParentEntityName())){
			parentName = (String) parentEntityDetails.getTransientValue("ParentEntityName");
			parentId = (Long) parentEntityDetails.getTransientValue("ParentEntityId");
			parentEntityDetails.getTransientValue("ParentEntityName");
		 }
		return super.getData(parentEntityDetails);
	}		
	
	/**
	 * For example, url "attachments" with parentId 42 becomes "changes/42/attachments". Otherwise
	 * the base metadata is used.
	 */
	public JSONObject getMetaDataJSON(String url, String entityName) {
		if(parentName!=null && "change".equals(parentName)){
			JSONObject meta = new JSONObject();
			meta.put("entity",entityName);
			url="changes/"+parentId+"/"+url;
			meta.put("url",url);
			return meta;
		}
		return super.getMetaDataJSON(url, entityName);
	}	
	
}

/*
 * Serves the API for release templates on top of the generic template handler. The entity name
 * "release" ties the template to releases. Fields for disabled asset, CMDB or site features are
 * removed from fetched templates. The release template listener runs on the data object when
 * templates are created or edited, and a release-specific transformer runs on responses. History
 * for layout additions is skipped, history records are limited to release templates, and system
 * log entries are tagged with a sub-module name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.ReleaseTemplateListener;
import com.calvodex.sdpod.v3api.transformer.ReleaseTemplateTransformer;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ReleaseTemplateHandler extends TemplateHandler {
	
	private static Logger logger = Logger.getLogger(ReleaseTemplateHandler.class.getName());
	
	public ReleaseTemplateHandler(Entity entity) {
		super(entity);
	}

	public String getEntityNameForTemplate() throws SDPAPIException {
		return "release";
	}
	
	/**
	 * Only these columns are exposed when templates are offered as allowed values for a reference
	 * field.
	 */
	protected String[] getFieldsForAllowedValues() {
		return new String[] { "id", "name", "is_default", "is_emergency", "deleted" };
	}
	
	/**
	 * Collects the fields tied to disabled modules or sites and removes them from the template's
	 * layouts in place. Their default values are cleared only when the layout removal reports that
	 * something was actually removed.
	 */
	public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) {
		List<String> removeFields = new ArrayList<String>();
		
		try {
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				removeFields.add("assets");
			}
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
				removeFields.add("configuration_items");
			}
			if(!ServiceDeskUtil.getInstance().isSiteEnabled()) {
				removeFields.add("site");
			}
				
			if(!removeFields.isEmpty()) {
				JSONArray layouts = TemplateUtil.getLayouts(obj);
				if(TemplateUtil.removeFieldsFromLayout(layouts, removeFields)) {
					TemplateUtil.removeDefaultValueForFields(getEntityNameForTemplate(), obj, removeFields);
				}
			}
		}catch(Exception ex) {
			logger.log(Level.SEVERE, "Error while scoping template with ID : {0}", obj.getId());
		}
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject templateDO = super.convertToDO(apiRequest);
		// On create, the listener sees the data object after the base class has built it from the
		// request.
		ReleaseTemplateListener.beforeDBEvent(apiRequest, templateDO);
		return templateDO;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// On edit, the listener runs before the base update, so its changes to the data object are
		// in place when the base edit logic applies the request.
		ReleaseTemplateListener.beforeDBEvent(apiRequest, dobj);
		super.updateDOForEdit(apiRequest, dobj);
	}
	
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff){
		
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		// Adds a sub_module tag on top of the base system log details for every template
		// operation.
		sysLogInfo.put("sub_module", "Release Template");
		return sysLogInfo;
	}
	
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject entityJson = super.convertToJSON(apiRequest, dobj);
		ReleaseTemplateTransformer.addAdditionalDataInResponse(entityJson);
		return entityJson;
	}
	
	@Override
	public EntityBeanObject get(Long id) throws Exception {
		// Loads the template's data object by ID and passes it to the two-argument get, which
		// builds the result from it.
		DataObject dobj = getEntityDO(id);
		return get(id, dobj);
	}
	
	@Override
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		// History entries for the release_template_layout_add operation are dropped; every other
		// child operation is recorded by the base handler.
		if (!"release_template_layout_add".equals(operation)) {
			super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
		}
	}
	
	protected Criteria getCriteriaForHistoryRecords() {
		// History lookups are limited to TemplateDefinition rows whose ENTITY_ID is the one
		// registered for "release".
		return new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getEntityID("release"), QueryConstants.EQUAL);
	}
}

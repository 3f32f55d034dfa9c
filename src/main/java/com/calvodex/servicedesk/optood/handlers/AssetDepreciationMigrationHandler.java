/*
 * Fetches one entity's asset depreciation settings through the migration utility and reshapes them
 * into a single config object for the target system. The config holds the settings, the entity's
 * own name as its type, a name resolved for the depreciation type, and the source response status.
 * It also builds request metadata whose identifier is parsed from the URL.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import org.json.JSONObject;

public class AssetDepreciationMigrationHandler extends DefaultEntityMigrationHandler {
	public String getPluralName() throws Exception {
		return "configure_depreciation";
	}

	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(parentEntityDetails.getEntityName(), parentEntityDetails.getPrimaryKeyValue(), null, null, null, null, parentEntityDetails.getApiFramework());
		JSONObject entityJSON = entityData.getJSONObject(parentEntityDetails.getEntityName()).getJSONObject("asset_depreciation");
		JSONObject depreciation = new JSONObject();
		// To adjust the depreciation data to fit as single entity data in OD
		entityJSON.remove("id");
		// The same entityJSON object is nested here, so the type name added to it below still
		// appears in the returned result.
		depreciation.put(parentEntityDetails.getEntityName(), new JSONObject().put("config", new JSONObject().put("depreciation", entityJSON)));
		
		// To add depreciation_type name
		DepreciationUtil depreciationUtil = new DepreciationUtil();
		// optLong gives 0 when the depreciation type has no id.
		String depreciationType = depreciationUtil.getDepreciationType(entityJSON.getJSONObject("depreciation_type").optLong("id"));
		entityJSON.getJSONObject("depreciation_type").put("name", depreciationType);
		depreciation.getJSONObject(parentEntityDetails.getEntityName()).getJSONObject("config").put("type", parentEntityDetails.getEntityName());
		depreciation.put("response_status", entityData.getJSONObject("response_status"));
		
		return depreciation;
	}
	
	public JSONObject getMetaDataJSON(String url,String entityName){
		JSONObject meta = super.getMetaDataJSON(url,entityName);
		// The identifier is the text between the first and the last slash, so
		// "assets/12/depreciation" gives 12; that middle segment must be a plain integer or
		// parseInt throws.
		meta.put("identifier", Integer.parseInt(url.substring(url.indexOf("/")+1, url.lastIndexOf("/"))));
		meta.put("isCustomOperation", "true");
		return meta;
	}
}

/*
 * Handles category admin requests plus two convenience operations, which read or add the CSI model
 * directly through CSIUtil instead of the base handler. After the base handler converts input to a
 * data object, and after it prepares an edit, the first Category_Technician and
 * Category_ChangeManager rows are dropped when their id column is null. In metadata,
 * change_manager gets an href to a users list filtered by the SDChangeManager role. The field is
 * kept only while the change module is enabled.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.utils.WFLicenseUtil;

import org.json.JSONObject;

public class CategoryHandler extends AdminEntityHandler {
	public CategoryHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		APIResult result = null;
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("csi_model");
		String convenienceOperationName =  apiRequest.convenienceOperationName;
		// get_csi_model answers with the current CSI as csi_model data and an empty message set.
		if (convenienceOperationName.equals("get_csi_model")) {
			JSONObject csi = CSIUtil.getInstance().getCSI();
			er.setData(csi);
			er.addMessages(new EntityMessages());
			result = new APIResult(er);
		} else if (convenienceOperationName.equals("add_csi_model")) {
			JSONObject jsonObject = apiRequest.inputData.getInputJSON();
			// The input must wrap the model under "csi_model", and the csi_model object inside
			// addCSI's result is returned.
			jsonObject = jsonObject.getJSONObject("csi_model");
			JSONObject csi = CSIUtil.getInstance().addCSI(jsonObject);
			er.setData(csi.getJSONObject("csi_model"));
			er.addMessages(new EntityMessages());
			result = new APIResult(er);

		} else {

			// Every other convenience or standard operation goes to the base admin handler.
			result = super.handleOperation(apiRequest);
		}
		return  result;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		super.updateDOForEdit(apiRequest,dobj);
		// Only the first row of each table is checked. A row whose TECHNICIANID is null is deleted
		// from the data object.
		if(dobj.containsTable("Category_Technician")){
			Row row = dobj.getFirstRow("Category_Technician");
			if (row != null){
				Long techId = (Long) row.get("TECHNICIANID");
				if (techId == null) {
					dobj.deleteRow(row);
				}
			}
		}
		// The same null check applies to CHANGEMANAGERID.
		if(dobj.containsTable("Category_ChangeManager")){
			Row row = dobj.getFirstRow("Category_ChangeManager");
			if (row != null){
				Long techId = (Long) row.get("CHANGEMANAGERID");
				if (techId == null) {
					dobj.deleteRow(row);
				}
			}
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// The same pruning runs on the freshly converted data object, in the same order as for
		// edits.
		DataObject dobj = super.convertToDO(apiRequest);
		if(dobj.containsTable("Category_Technician")){
			Row row = dobj.getFirstRow("Category_Technician");
			if (row != null){
				Long techId = (Long) row.get("TECHNICIANID");
				if (techId == null) {
					dobj.deleteRow(row);
				}
			}
		}
		if(dobj.containsTable("Category_ChangeManager")){
			Row row = dobj.getFirstRow("Category_ChangeManager");
			if (row != null){
				Long techId = (Long) row.get("CHANGEMANAGERID");
				if (techId == null) {
					dobj.deleteRow(row);
				}
			}
		}
		return dobj;
	}

	@Override
	protected JSONObject getMetaInfoFor(final APIRequest apiRequest) throws Exception {
		final JSONObject metaInfoObj = super.getMetaInfoFor(apiRequest);
		final JSONObject metaFieldsObj = metaInfoObj.optJSONObject("fields");
		// The href is built from search_criteria like
		// {"field":"associated_roles.name","value":"SDChangeManager","condition":"eq"}, nested
		// under list_info in input_data and appended to /users.
		if (metaFieldsObj != null && metaFieldsObj.has("change_manager")) {
			final JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "associated_roles.name");
			searchCriteria.put("value", "SDChangeManager");
			searchCriteria.put("condition", "eq");
			final JSONObject listInfoObj = new JSONObject();
			listInfoObj.put("search_criteria", (Object)searchCriteria);
			final JSONObject inputData = new JSONObject();
			inputData.put("list_info", (Object)listInfoObj);
			final String href = "/users?input_data=" + inputData;
			final JSONObject changeManagerField = metaFieldsObj.optJSONObject("change_manager");
			// optJSONObject gives null when change_manager is not a JSON object, and then no href
			// is set.
			if (changeManagerField != null) {
				changeManagerField.put("href", (Object)href);
			}
		}
		return metaInfoObj;
	}

	@Override
	protected boolean includeFieldInMetainfo(final Field field, final InputData inputData, final NavigationInfo parentInfo) {
		boolean toInclude = super.includeFieldInMetainfo(field, inputData, parentInfo);
		if ("change_manager".equals(field.getName())) {
			// The base decision is ANDed with the change-module check, so a disabled change module
			// always hides the field.
			toInclude = (toInclude && WFLicenseUtil.isChangeModuleEnabled());
		}
		return toInclude;
	}
}

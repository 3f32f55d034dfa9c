/*
 * Decides access to a change's descriptive fields sub-entity, hides fields of stages the user may
 * not view in list results, and records history for attachment children. One shared instance,
 * created lazily by getInstance, holds the change utility and the stage handler map it loads at
 * construction. isAuthorized checks run in order. First come the bypass cases, then the rejection
 * of adds by anyone other than the system user. Last, it loads the parent change, stores it in the
 * request as PARENT_CHANGE_JSON and passes the decision to the handler for the relevant stage.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.util.DescriptiveFieldsUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.handler.CMCommonHandler;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeDescriptiveFieldsUtil extends DescriptiveFieldsUtil {

	/**
	 * Created on the first getInstance call; every later call returns this same object.
	 */
	private static ChangeDescriptiveFieldsUtil chgDescriptiveFieldsUtil = null;
	
	private ChangeODAPIUtil chgODUtil = null;
	
	private HashMap<String, CMBaseHandler> stageHandlerMap = null;
	
	private ChangeDescriptiveFieldsUtil() throws Exception {
		
		this.chgODUtil = ChangeODAPIUtil.getInstance();
		// Handlers are keyed by stage internal name; isAuthorized picks one by the stage's
		// internal_name.
		this.stageHandlerMap = chgODUtil.getStageHandlers();
	}

	public static ChangeDescriptiveFieldsUtil getInstance() throws Exception {

		if (chgDescriptiveFieldsUtil == null) {

			chgDescriptiveFieldsUtil = new ChangeDescriptiveFieldsUtil();
		}

		return chgDescriptiveFieldsUtil;
	}
	
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		
		// Grouping matters here: A || (B && C) || D. Policy flags, sub-requests and list requests
		// return true unconditionally. The metainfo, allowed_values and _links operations return
		// true only when toAccessChangeModule also holds.
		if ((apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation || apiRequest.requestPolicy.isImport) ||
				(("metainfo".equals(apiRequest.convenienceOperationName))||("allowed_values".equals(apiRequest.convenienceOperationName))||("_links".equals(apiRequest.convenienceOperationName))) && AccessTheChange.getInstance().toAccessChangeModule() ||
				(apiRequest.isSubRequest()) || info.isGetList)			
			
			return true;
		
		EntityOperation operation = apiRequest.operation;
		
		// Image and media requests, and uploads done as an ADD, skip the stage check entirely.
		if ("images".equals(apiRequest.convenienceOperationName) ||
				apiRequest.entity.getName().equals("media") || 
				("upload".equals(apiRequest.convenienceOperationName) && operation.equals(EntityOperation.ADD)))
			
			return true;
		
		// Any other ADD is refused with error 4002 unless the requesting user is the system user.
		if (operation.equals(EntityOperation.ADD) && !(apiRequest.userId).equals(ServiceDeskUtil.getInstance().getSystemUser())) {
			
			throw new SDPAPIException(4002);
		}
		
		Long changeIdForSubentity = apiRequest.navigationInfo.getParentId();
		
		//Parent change is kept in the request for later use
		JSONArray fieldsRequired = new JSONArray().put("id").put("template").put("group").put("site").put("stage").put("status");
		// Only these six fields are fetched; the stage among them is not used below, which reads
		// the stage from the beans instead.
		JSONObject parentChangeJson = chgODUtil.getFilteredChange(changeIdForSubentity, true, fieldsRequired);
		apiRequest.setTransientValue("PARENT_CHANGE_JSON", parentChangeJson);
		
		JSONObject stageJson = null;
		
		// An update other than upload is judged by the stage stored on the existing record
		// (oldBean). An add or an upload is judged by the stage in the incoming bean.
		if (EntityOperation.UPDATE.equals(apiRequest.operation) && !"upload".equals(apiRequest.convenienceOperationName)) {
			
			stageJson = info.oldBean.getJSONObject("stage");
		}
		else{
			
			stageJson = eob.getJSONObject("stage");
		}
		
		String stageName = stageJson.getString("internal_name");
		return stageHandlerMap.get(stageName).isAuthorized(stageJson, null, null, apiRequest);
	}
	
	/**
	 * Removing fields which cannot be accessed in the stage for list view
	 */
	@Override
	public void scopeListData(APIRequest apiRequest, SelectQuery query, ListInfo listInfo, JSONArray resultArray)
			throws Exception {
		
		// The parent change is obtained through chgODUtil from the request rather than queried
		// again here.
		JSONObject parentChangeJson = chgODUtil.getParentChangeJSON(apiRequest);
		
		// Only these three stages are checked; fields belonging to any other stage are never
		// removed here.
		JSONArray stages = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames("Planning", "Review", "Close");
		
		// The rows are wrapped under descriptive_fields and merged with the parent change, so the
		// permission check sees the change's context.
		EntityBeanObject obj = EntityBeanObject.getNewBeanObject(apiRequest.entity, new JSONObject().put("descriptive_fields", resultArray));
		obj.merge(parentChangeJson);
		
		JSONObject stageJSON;
		for (int i = 0; i < stages.length(); i++) { 
			
			stageJSON = (JSONObject) stages.getJSONObject(i);
			
			Boolean viewPermission = false;
			
			HashMap nonLogin = (HashMap) apiRequest.getTransientValue("nonLogin");
			
			// If the check throws, the trace is printed and viewPermission stays false, so that
			// stage's fields are removed.
			try {
				
				viewPermission = AccessTheChange.getInstance().authorizeUserOperation(stageJSON, obj, "view",nonLogin, Boolean.FALSE);
			}
			catch(Exception e) {
				
				e.printStackTrace();
			}
			
			if (!viewPermission) {
				
				// Runs once per stage the user cannot view, so with no view rights all three
				// stages' fields are removed from obj.
				ChangeODAPIUtil.getInstance().removeFields(stageJSON, obj, null);
			}
		}
	}
	
	/**
	 * Adds history for attachments of the change
	 * @throws Exception 
	 */
	@Override
	public void handleHistoryForSubEntity(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap ) throws Exception {
		
		// Only attachment children produce history; every other child entity is ignored.
		if (childEntity.getName().equals("attachment")) {
			
			CMCommonHandler.getInstance().addHistoryForAttachments(null, childDO, entityIDMap, operation);
		}
	}
}

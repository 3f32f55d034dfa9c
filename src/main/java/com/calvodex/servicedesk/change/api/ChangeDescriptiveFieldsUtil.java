/*
 * Authorizes and trims descriptive-field requests on a change by handing the decision to the
 * handler of the parent change's stage. isAuthorized lets skipped, imported, sub, list and
 * qualifying meta requests pass straight through. Otherwise it loads the parent change's id,
 * template, group, site, stage and status, and refuses adds by anyone but the system user unless
 * they are uploads or images. It then asks the stage handler keyed by the stage's internal name.
 * scopeListData merges the parent change into a bean of the listed fields and strips the fields of
 * every Planning, Review or Close stage the user cannot view. The single instance builds its stage
 * handler map once, in its constructor.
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
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static ChangeDescriptiveFieldsUtil chgDescriptiveFieldsUtil = null;
	
	private ChangeODAPIUtil chgODUtil = null;
	
	/**
	 * Keyed by stage internal name; isAuthorized looks up the stage's "internal_name" here, so the
	 * map must hold every stage name that reaches it.
	 */
	private HashMap<String, CMBaseHandler> stageHandlerMap = null;

	private ChangeDescriptiveFieldsUtil() throws Exception { 
		chgODUtil = ChangeODAPIUtil.getInstance();
		stageHandlerMap = chgODUtil.getStageHandlers();
	}
	
	public static ChangeDescriptiveFieldsUtil getInstance() throws Exception
	{
		if(chgDescriptiveFieldsUtil == null)
		{
			chgDescriptiveFieldsUtil = new ChangeDescriptiveFieldsUtil();
		}
		return chgDescriptiveFieldsUtil;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

		// Skipped, imported, sub and list requests, and meta requests with change module access, need no stage check
		if((apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation ||
				apiRequest.requestPolicy.isImport || 
				(("metainfo".equals(apiRequest.convenienceOperationName) || "allowed_values".equals(apiRequest.convenienceOperationName) || "_links".equals(apiRequest.convenienceOperationName)) &&
				AccessTheChange.getInstance().toAccessChangeModule()) || 
				apiRequest.isSubRequest() || info.isGetList))
		{
			return true;
		}

		// The parent id from the navigation path, i.e. the change that owns these descriptive
		// fields.
		Long changeIdForSubentity = apiRequest.navigationInfo.getParentId();
		EntityOperation operation = apiRequest.operation;		
		
		JSONArray fieldsRequired = new JSONArray().put("id").put("template").put("group").put("site").put("stage").put("status");
		JSONObject parentChangeJson = chgODUtil.getFilteredChange(changeIdForSubentity, true, fieldsRequired);
		// Kept on the request as a transient value under PARENT_CHANGE_JSON, next to the request
		// it was loaded for.
		apiRequest.setTransientValue("PARENT_CHANGE_JSON", parentChangeJson);
		// A plain add of descriptive fields is refused with 4002 unless the caller is the system
		// user; upload and images operations are exempt here.
		if(!"upload".equals(apiRequest.convenienceOperationName) && !"images".equals(apiRequest.convenienceOperationName)  && operation.equals(EntityOperation.ADD)  && !apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser()))
		{
			throw new SDPAPIException(4002);
		}

		JSONObject stageJson;
		String stageName;

		if(!"upload".equals(apiRequest.convenienceOperationName) && !"images".equals(apiRequest.convenienceOperationName))
		{
			// For updates the stage comes from the old bean, so permission follows the stage the
			// change is in before the update, not any stage given in the input.
			if(EntityOperation.UPDATE.equals(apiRequest.operation))
				stageJson = info.oldBean.getJSONObject("stage");
			else
				stageJson = eob.getJSONObject("stage");
		}
		else
		{
			// Adding an upload or image passes without a stage check.
			if(operation.equals(EntityOperation.ADD))
			{
				return true;
			}
			stageJson = eob.getJSONObject("stage");
		}
		stageName = stageJson.getString("internal_name");

		// Example: a stage with internal_name "Close" is checked by the handler mapped to "Close",
		// with no diff and no bean.
		return stageHandlerMap.get(stageName).isAuthorized(stageJson, null, null, apiRequest);
	}

	

	@Override
	public void scopeListData(APIRequest apiRequest, SelectQuery query, ListInfo listInfo, JSONArray resultArray) throws Exception { //Field Level security
		
		JSONObject parentChangeJson = chgODUtil.getParentChangeJSON(apiRequest);
		// Only these three stages can have their fields removed from the list.
		JSONArray stages = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames("Planning", "Review", "Close");

		EntityBeanObject obj = EntityBeanObject.getNewBeanObject(apiRequest.entity, new JSONObject().put("descriptive_fields", resultArray));
		// The parent change is merged in so the view check can see the change's own data next to
		// the listed fields.
		obj.merge(parentChangeJson);

		for(int i = 0 ; i < stages.length(); i++)
		{
			JSONObject stageJSON = stages.getJSONObject(i);
			// Starts false, so a permission check that throws still removes the stage's fields.
			Boolean viewPermission = false;
            HashMap nonLogin = (HashMap) apiRequest.getTransientValue("nonLogin");
			try {
				viewPermission = AccessTheChange.getInstance().authorizeUserOperation(stageJSON, obj, "view",nonLogin ,false);
			} catch(Exception e) {
				e.printStackTrace();
			}
			if(!viewPermission)
			{
				ChangeODAPIUtil.getInstance().removeFields(stageJSON, obj, null);
			}

		}
	}
	
	@Override
	public void handleHistoryForSubEntity(Long parentId, Entity childEntity, String operation, String desc,
			EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
	    
	    // Other child entities get no history from this method.
	    if(childEntity.getName().equals("attachment"))
	    {
	        CMCommonHandler.getInstance().addHistoryForAttachments(null, childDO, entityIDMap, operation);
	    }
	}
}

/*
 * Handles milestone templates as a cached entity. Authorization always also checks the parent with
 * the original operation, and it refuses the media sub-entity to users without the SDAdmin role.
 * History reaches the parent only for adds and deletes. Under task-template parents the history's
 * primary value comes from the name change. During bulk adds of project task templates from the
 * product's own client, the first resolved milestone template id is kept on the request, and later
 * lookups in that request reuse it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MilestoneTemplateHandler extends CachedEntityHandler {
	public MilestoneTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Forces the parent entity to be authorized for the same operation the caller asked for.
		info.checkParent = true;
		info.parentOpertionToCheck = info.originalEntityOperation;
		// Denial happens before the parent check, so media under a milestone template is
		// admin-only.
		if (apiRequest.entity.getName().equals("media") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return false;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Edits and any other operation produce no parent history entry.
		if (operation.equals("add") || operation.equals("delete")) {
			super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
		}

	}

	@Override
	protected String getPrimaryFieldValue(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		// When the navigation's referenced entity name contains "task_template", the new value of
		// the first diff named "name" is used. For example, a rename to "Design" yields "Design".
		// Without such a diff it falls back to the parent.
		NavigationInfo navigationInfo = APIContext.getNavigationInfo();
		if (navigationInfo != null) {
			String refEntity = navigationInfo.getRefField().getRefEntityName();
			if (refEntity.contains("task_template")) {
				for (FieldDiff diff : historyDiffValues) {
					if (diff.getFieldOrColName().equals("name")) {
						return String.valueOf(diff.getNewValue());
					}
				}
			}
		}
		return super.getPrimaryFieldValue(entity, dataObject, historyDiffValues);
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		JSONObject fieldJSON = super.transformHistoryDiffJson(histDiff).getJSONObject("field");
		// The label is added only for the milestone_templates field and only when no display name
		// is already set.
		if ("milestone_templates".equals(fieldJSON.getString("name")) && !fieldJSON.has("display_name")) {
			fieldJSON.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.milestonetemplate"));
		}
		return histDiff;
	}

	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		APIRequest req = APIContext.getAPIRequest();
		// Once stored, the transient value short-circuits the parent lookup for every later call
		// in the same request, whatever the referring entity.
		if ((req != null) && (req.getTransientValue("milestoneTemplateId") != null)) {
			return Long.valueOf(req.getTransientValue("milestoneTemplateId").toString());
		}
		Long milestoneTemplateId = super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
		// The id is stored only when all four conditions hold: the referring entity is
		// project_task_template, the operation is a bulk one, it is an ADD, and the request comes
		// from the product's own client.
		if (("project_task_template".equals(referringEntity.getName())) && (req != null) && (req.isBulkOperation()) && 
				(SDPAPIUtil.isRequestFromOurOwnClient(req)) && (req.operation == EntityOperation.ADD)) {
			req.setTransientValue("milestoneTemplateId", milestoneTemplateId);
		}
		return milestoneTemplateId;
	}
}

/*
 * Handles checklists attached to module records and serves as their workflow instance handler.
 * Authorization skips checks for system users or a skip policy. When the owning module is a
 * request, it applies request role checks per operation before checking the parent for view
 * access. Listing with print=true fills each checklist with all its items, fetched in pages of 100
 * through the list API. Parent history drops order and, except on updates, status. Edit history
 * always carries the checklist name. A workflow signal matches when the new status is Verified.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.signal.Signal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleChecklistHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {
	public ModuleChecklistHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// To handle authorization for requests checklists with many or many-many
		// relationship with module entity

		if (apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return true;
		}

		// Prefers the request's own navigation and falls back to the parent info carried in the
		// auth info.
		NavigationInfo navigationInfo = apiRequest.navigationInfo != null ? apiRequest.navigationInfo : info.parentInfo;
		Entity moduleEntity = navigationInfo.getParentEntity();
		EntityOperation operation = info.originalEntityOperation;
		// When the direct parent is itself a checklist, as for checklist items, the module is
		// taken from the grandparent navigation.
		if (moduleEntity.getName().equalsIgnoreCase("checklist")) {
			moduleEntity = navigationInfo.getGrandParentInfo().getParentEntity();
		}
		if ("request".equals(moduleEntity.getName())) {
			Boolean isAuthorized = false;
			// GET needs ViewRequests. For metainfo or allowed_values, HelpdeskConfig also
			// suffices. ADD accepts CreateRequests or ModifyRequests, UPDATE needs ModifyRequests
			// and DELETE needs DeleteRequests. Any other operation stays false and is denied.
			switch (operation) {
			case GET:
				isAuthorized = apiRequest.convenienceOperationName != null && ("metainfo".equalsIgnoreCase(apiRequest.convenienceOperationName)||"allowed_values".equalsIgnoreCase(apiRequest.convenienceOperationName))
						? apiRequest.isUserInRole("ViewRequests") || apiRequest.isUserInRole("HelpdeskConfig")
						: apiRequest.isUserInRole("ViewRequests");
				break;
			case ADD:
				isAuthorized = apiRequest.isUserInRole("CreateRequests") || apiRequest.isUserInRole("ModifyRequests");
				break;
			case UPDATE:
				isAuthorized = apiRequest.isUserInRole("ModifyRequests");
				break;
			case DELETE:
				isAuthorized = apiRequest.isUserInRole("DeleteRequests");
				break;
			default:
				break;
			}
			if(!isAuthorized) {
				return false;
			}
			// Once request roles pass, the parent request only needs to be viewable, not
			// modifiable.
			info.parentOpertionToCheck = EntityOperation.GET;
		}
		// For modules other than request, the parent is checked with whatever
		// parentOpertionToCheck already holds.
		info.checkParent = true;
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray checklistArray = super.converToJSONArray(apiRequest, query, listInfo);
		Map params = apiRequest.inputData.getParams();
		// Only the first value of the print parameter counts, and it must be exactly "true".
		if (params != null && params.containsKey("print") && ((String[]) params.get("print"))[0].equals("true")) {
			int len = checklistArray.length();
			for (int i = 0; i < len; i++) {
				if ("checklist".equals(entity.getName())) {
					JSONObject checklist = checklistArray.optJSONObject(i);
					Long checklistId = checklist.getLong("id");
					Entity parent = Entity.getByName(entity.getName());
					// Builds the chain module → this checklist → checklist_items, so the list call
					// returns only this checklist's items.
					NavigationInfo grandParent = new NavigationInfo(apiRequest.navigationInfo.getParentEntity(), apiRequest.navigationInfo.getParentId(), EntityFields.getFieldByName(Entity.getByName(apiRequest.navigationInfo.getParentEntity().getName()), "checklists"), null);
					NavigationInfo navInfo = new NavigationInfo(parent, checklistId, EntityFields.getFieldByName(Entity.getByName(entity.getName()), "checklist_items"), grandParent);
					JSONArray checklistitemObj = new JSONArray();
					JSONObject listinfo = new JSONObject();
					// Placeholder only: the do-while runs at least once and overwrites it from the
					// first response.
					long total_count = 500;
					int start_index = 1;
					Boolean has_more_rows = false;
					// Fetches pages at start_index 1, 101, 201 and so on. It stops when
					// has_more_rows is false or start_index passes total_count. With 250 items it
					// reads three pages, then 301 > 250 ends the loop.
					do {
						listinfo.put("row_count", "100");
						listinfo.put("start_index", start_index);
						listinfo.put("get_total_count", Boolean.TRUE);
						// Runs as the logged-in user, so the user's own permissions apply to the
						// item listing.
						APIRequest checklistitemsReq = SDPAPIUtil.invokeListAPICall(EntityFields.getFieldByName(Entity.getByName(entity.getName()),"checklist_items").getRefEntity().getName(), new JSONObject().put("list_info", listinfo), navInfo, null, null, APIContext.getLoggedInUserId(), Boolean.valueOf(false), Boolean.valueOf(false), null, null, null, Boolean.valueOf(false));
						JSONObject resultObj = checklistitemsReq.result.getResultJSON(EntityOperation.GET);
						checklistitemObj.putAll(resultObj.getJSONArray("checklist_items"));
						start_index += 100;
						JSONObject linfoObj = resultObj.getJSONObject("list_info");
						total_count = linfoObj.optLong("total_count");
						has_more_rows = linfoObj.optBoolean("has_more_rows");
					} while (has_more_rows && start_index <= total_count);
					// Replaces any checklist_items already present on the row with the full
					// collected list.
					checklist.put("checklist_items", checklistitemObj);
				}
			}
		}
		return checklistArray;
	}

	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}
	@Override
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newDO) throws Exception {
		EntityBeanObject eob = super.getPartialFieldsForParentHistory(newDO);
		// Order is never reported to parent history, and status is kept only when the current
		// request is an UPDATE.
		if(eob.has("order")) {
			eob.remove("order");
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(!EntityOperation.UPDATE.equals(apiRequest.operation) && eob.has("status")) {
			eob.remove("status");
		}
		return eob;
	}
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		List<FieldDiff> historyDiffValues = null;
		// Only "edit" produces diffs; every other operation returns null. The name is appended
		// with no old value so the entry identifies which checklist changed.
		if(operation.equals("edit")) {
			historyDiffValues = getDiff(olddo, newdo);
			FieldDiff fDiff = new FieldDiff("name", null, newBean.getString("name"));
			historyDiffValues.add(fDiff);

		}
		
		return historyDiffValues;
	}
	@Override
	public String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName) {

		//default url
		String url = "/checklists";
		// Example: a bean with id 12 whose parent bean is a request with id 5 gives
		// "/requests/5/checklists/12". The parent plural is formed by appending "s".
		if(bean!=null && bean.getId() != null) {
			url = url+"/"+bean.getId();
		}
		if(ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
			url = url+"/_metainfo";
		}

		//if parent info is availabe
		String parentEntity = WorkFlowConfig.getEntityDefaultConf(this.entity.getName()).isPresent() ? WorkFlowConfig.getEntityDefaultConf(this.entity.getName()).get().getParentEntity() : null; 
		// If the bean has parent info but no parent bean, no parent prefix is added and the
		// configured default parent is ignored.
		if(bean!=null && bean.getParentInfo() != null ) {
			parentEntity = bean.getParentInfo().getParentEntity().getName();
			EntityBeanObject parentBean = bean.getEntityBeanObject(parentEntity);
			if(parentBean!=null) {
				url = "/"+parentEntity+"s/"+parentBean.getId()+url;
			} 
		}else if(parentEntity != null) {
			url = "/"+parentEntity+"s"+url;
		}

		return url;
	}
	public Optional<Boolean> checkSignalMatch(Signal signal, EntityEvent event, JSONObject additionalData) { 
		// Always returns a present Optional. Only an internal_name of exactly "Verified",
		// case-sensitive, matches. The new bean must carry a status object, since getJSONObject
		// throws when it is absent.
		String checklistStatus = event.new_beanobj.getJSONObject("status").optString("internal_name");
		if("Verified".equals(checklistStatus)) {
			return Optional.of(Boolean.TRUE);
		}
		else {
		    return Optional.of(Boolean.FALSE);
			}
		}
}

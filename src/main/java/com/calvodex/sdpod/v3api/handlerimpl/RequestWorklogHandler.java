/*
 * Specializes worklog handling for worklogs under requests or tasks. When the parent is a task,
 * authorization uses the task rules. Otherwise it requires request view rights and access to the
 * parent request, and for anything but a read also an active request and modify rights; updates
 * and deletes then pass an ownership check. The metadata, diff and name overrides trim form
 * fields, turn raw time spent into display strings and resolve referenced names through partial
 * data.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestWorklogHandler extends WorklogHandler {
	protected static final Logger LOGGER = Logger.getLogger(WorklogHandler.class.getName());
	public RequestWorklogHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized (AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean isAuthorized = true;
		// A request policy that skips authorization bypasses every check below, including the
		// ownership check.
		if(apiRequest.requestPolicy.skipAuthorization)
		{
			return true;
		}
		Entity parentEntity = info.parentInfo.getParentEntity();
		Long parentID = info.parentInfo.getParentId();
		// operationToCheck, not the original operation, decides below whether the write rules and
		// the ownership check apply.
		EntityOperation operationToCheck = getOperationToCheckForConvOp(info.originalEntityOperation, apiRequest);
		EntityBeanObject parentBean = info.parentInfo.getParentBean();
		// When the auth info carries no parent bean, the navigation info's parent bean is tried,
		// and it may still be null.
		if(parentBean == null)
		{
			parentBean=apiRequest.navigationInfo.getParentBean();
		}
		// Worklogs under any task type are judged by the task rules alone, and the request checks
		// in the else branch are skipped.
		if(parentEntity.isDescendantOf(Entity.getByName("base_task")))
		{
			isAuthorized=checkTaskAuthorization(info,definedRoles,eob,apiRequest,operationToCheck);
		}
		
		else{
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
			{
				return false;
			}
			else
			{
				if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(parentID))
				{
					return false;
				}
				if(operationToCheck != EntityOperation.GET) {
					if(parentBean == null)
					{
						// In MSP or SCP mode, for allowed_values or the additional cost item
						// entity, the bean is taken from the grandparent level of the navigation.
						if(ServiceDeskUtil.isMSPOrSCP())
						{
							String convOperation = apiRequest.convenienceOperationName;
							if(convOperation != null && "allowed_values".equals(convOperation) || "worklog_additional_cost_items".equals(apiRequest.entity.getName()))
							{
								parentBean=apiRequest.navigationInfo.getGrandParentInfo().getParentBean();
							}
						}
						// With no parent or grandparent bean, the request's active state is read
						// from the database.
						boolean isActiveRequest = parentBean != null ? parentBean.optBoolean("is_active_request") : (boolean)SDPAPIUtil.getFieldValueFromDB(parentEntity.getName(), parentID,"is_active_request");
						if(!isActiveRequest || !apiRequest.isUserInRole("ModifyRequests"))
						{
							return false;
						}
					} 
					else 
					{
						if(!parentBean.optBoolean("is_active_request") || !apiRequest.isUserInRole("ModifyRequests"))
						{
							return false;
						}
					}
				}
			}
		}
		// Only an authorized update or delete goes on to the ownership check, and its result
		// replaces the earlier verdict.
		if(isAuthorized && (operationToCheck == EntityOperation.UPDATE || operationToCheck == EntityOperation.DELETE))
		{
			return isAllowedTOEditDeleteOthers(info.oldBean,apiRequest);
		}
		return isAuthorized;
	}

	/**
	 * Returns true when the user has DeletingOthersTimeEntry, created the worklog, or owns it. For
	 * MSP cost items and for convenience operations, the bean is refetched with a GET. That GET
	 * uses the parent id for cost items and allowed_values, and the request's entity id otherwise.
	 * A _links call without an id is allowed outright. Media requests refetch the worklog through
	 * the request's worklogs path.
	 */
	private boolean isAllowedTOEditDeleteOthers(EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		ServiceDeskUtil.getInstance();
		boolean allowForMSP = ServiceDeskUtil.isMSPOrSCP() && apiRequest.entity.getName().equals("worklog_additional_cost_items");
		if(allowForMSP || apiRequest.convenienceOperationName != null)
		{
			String convOperation=apiRequest.convenienceOperationName;
			Long entityid = allowForMSP || convOperation.equals("allowed_values") ? apiRequest.navigationInfo.getParentId() : apiRequest.entityId;
			if("_links".equals(convOperation) && entityid == null)
			{
				return true;
			}
			else 
			{
				APIRequest apiReq = SDPAPIUtil.invokeAPICall(entity.getName(), entityid, EntityOperation.GET, null, apiRequest.navigationInfo, true, null);
				eob = (EntityBeanObject) apiReq.result.er.getData();
			}
		}
		if(apiRequest.entity.getName().equals("media"))
		{
			Long entityID = eob.getId();
			APIRequest apiReq = SDPAPIUtil.invokeGetAPI(entity.getName(), entityID,"/requests/"+apiRequest.navigationInfo.getParentId()+"/worklogs", null, true, true,false, null);
			eob = (EntityBeanObject) apiReq.result.er.getData();
		}
		Long createdbyID = eob.optJSONObject("created_by").getLong("id");
		Long ownerID = eob.getJSONObject("owner").getLong("id");
		if(apiRequest.isUserInRole("DeletingOthersTimeEntry") || apiRequest.userId.equals(createdbyID) || apiRequest.userId.equals(ownerID))
		{
			return true;
		}
		return false;
	}
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception 
	{
		// Both fields start marked for removal and are kept only when the checks below prove they
		// apply, so a non-form context or a failed lookup removes them.
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		JSONObject fields = metaInfo.getJSONObject("fields");
		Boolean removeAddWorkogForLinkedReq = true;
		Boolean removeMarkFirstRespForRequest = true;
		if(apiRequest.inputData.getContextParam() != null && apiRequest.inputData.getContextParam().equals("form"))
		{
			NavigationInfo parentInfo = apiRequest.navigationInfo;
			if(parentInfo.getParentEntity().getName().equals("request"))
			{
				// Linked-request time applies only on create, when the current API request has no
				// entity id, and only if the parent request has at least one linked request; zero
				// linked requests leaves the field removed.
				if(APIContext.getAPIRequest().entityId == null)
				{
					try
					{
						APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request", parentInfo.getParentId(), "/requests/"+ parentInfo.getParentId() + "/link_requests", EntityOperation.GET, null, APIContext.getAPIRequest().userId,"link_requests", null, true, true,false, false, null, false);
						JSONObject[] linkedReqArr = (JSONObject[]) apiReq.result.er.getData();
						if(linkedReqArr.length != 0)
						{
							removeAddWorkogForLinkedReq = false;
						}
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
					}
				}
				try
				{
					// mark_first_response stays only when global config sets responded time
					// through worklogs and the parent request has no responded_time yet.
					if(GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request").equalsIgnoreCase("true"))
					{
						APIRequest apiReq = SDPAPIUtil.invokeGetAPI("request", parentInfo.getParentId(), null, null, true, true,false, null);
						JSONObject reqObj = (JSONObject) apiReq.result.er.getData();
						if(!reqObj.has("responded_time"))
						{
							removeMarkFirstRespForRequest = false;
						}
					}
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		if(removeAddWorkogForLinkedReq)
		{
			fields.remove("add_time_for_linked_requests");
		}
		if(removeMarkFirstRespForRequest)
		{
			fields.remove("mark_first_response");
		}
		return metaInfo;
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
		Iterator<FieldDiff> itr = historyDiffValues.iterator();
		// Only the first Timespent diff is swapped for one holding display strings of the old and
		// new values. The loop breaks right after the list changes, so the iterator is never
		// advanced over the modified list. The replacement is appended at the end.
		while(itr.hasNext()){
			FieldDiff fieldDiff = itr.next();
			if (!"Timespent".equals(fieldDiff.getFieldOrColName())) {
				continue;
			}
			Long oldValue = (Long) fieldDiff.getOldValue();
			String oldDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(oldValue ,entity.getFieldByName("time_spent"));
			Long newValue = (Long) fieldDiff.getNewValue();
			String newDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(newValue ,entity.getFieldByName("time_spent"));
			historyDiffValues.remove(fieldDiff);
			historyDiffValues.add(new FieldDiff("Timespent", oldDispValue, newDispValue));
			break;
		}
		return historyDiffValues;
	}

	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		// Outside task parents, a referenced entity's name comes from its partial data when that
		// data has a name. Otherwise, or under a task, the parent's lookup is used.
		if(!APIContext.getAPIRequest().navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task")) ){
			JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long) value);
			if (partialData != null && partialData.has("name")) {
				return partialData.get("name");
			}
		}
		return super.getNameForReferEntity(value, field);
	}
}

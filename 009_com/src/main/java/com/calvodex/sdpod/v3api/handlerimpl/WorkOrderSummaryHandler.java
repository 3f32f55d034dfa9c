/*
 * Builds a JSON summary of counts for one work order: completed and total tasks, purchase orders,
 * purchase requests, dependencies, notes and linked requests, keyed by the requested field names.
 * getSummaryData loads the work order's DataObject once and filters each requested field by user
 * type, the Purchase module and the user's roles. It then hands each surviving field to
 * getSummaryInfo together with that shared DataObject. Non-technicians get only the fields listed
 * by getRequesterFields. Authorization delegates to the superclass after fixing the parent
 * operation to GET.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderSummaryHandler extends SummaryHandler
{
	private static Logger logger = Logger.getLogger(WorkOrderSummaryHandler.class.getName());
	
	public WorkOrderSummaryHandler(Entity entity)
	{
		super(entity);
	}
	
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception {
		// Sets the parent operation on the shared AuthInfo to GET before delegating, whatever
		// operation the summary request carries. The field stays set after the call returns.
		info.parentOpertionToCheck = EntityOperation.GET;
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	

	public JSONObject getSummaryData(Long woID, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception{
		// An empty field list returns an empty object before the work order is loaded or
		// validated.
		if(requiredFields.size() == 0){
	   		return new JSONObject();
	   	}
		
		
		// This single load is reused for every field, so the purchase checks and the per-field
		// counts all read the same DataObject.
		DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, false);
		
		JSONObject returnJson = new JSONObject();
		Boolean isTechnician=HdServiceDeskUtil.getInstance().isTechnician();
		List requesterFields = getRequesterFields();
		for(Field field : requiredFields){
			String fieldName = field.getName();
			// Requesters only pass when the field is in the requester list. For example, a
			// requester asking for note_count and task_total_count receives only note_count.
			if(isTechnician || requesterFields.contains(fieldName)){
				
				// Both purchase counts are dropped when the Purchase module is disabled or
				// hasEntity reports no IS_CATALOG_TEMPLATE for the work order. Past that gate,
				// each count still needs its own view role.
				if(("purchase_order_count".equals(fieldName) || "purchase_request_count".equals(fieldName)) && (!ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") || !(RequestSummaryUtil.getInstance().hasEntity("IS_CATALOG_TEMPLATE",personalityDO,"WorkOrder")))){
					continue;
				}
				else if("purchase_order_count".equals(fieldName) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")){
					continue;
				}
				else if("purchase_request_count".equals(fieldName) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR")){
					continue;
				}
			   returnJson.put(field.getName(),getSummaryInfo(woID,fieldName,personalityDO,isTechnician));
			}
		}
		return returnJson;
	}
	
	/**
	 * Each task count calls getAssociatedTasksCount separately, so asking for both makes two
	 * lookups. optInt yields 0 when a key is absent.
	 */
	private Object getSummaryInfo(Long woID, String fieldName, DataObject personalityDO,Boolean isTechnician){
		try
		{ 
			if("task_completed_count".equals(fieldName)){ 
				JSONObject taskCount = RequestSummaryUtil.getInstance().getAssociatedTasksCount(woID);
				return taskCount.optInt("completedTasks");
			}
			else if("task_total_count".equals(fieldName)){
				JSONObject taskCount = RequestSummaryUtil.getInstance().getAssociatedTasksCount(woID);
				return taskCount.optInt("allTasks");
			}
			
			else if("purchase_order_count".equals(fieldName)){
				return RequestSummaryUtil.getInstance().getAssociatedPOCount(woID);
			}
			else if("purchase_request_count".equals(fieldName)){
				return RequestSummaryUtil.getInstance().getAssociatedPRCount(woID);
			}
			else if("dependency_count".equals(fieldName)){
				return RequestSummaryUtil.getInstance().getDependencyCount(woID, personalityDO);
			}
			else if("note_count".equals(fieldName)){
				return RequestSummaryUtil.getInstance().getAssociatedNotesCount(woID, isTechnician);
			}
			else if("link_request_count".equals(fieldName)){
				return RequestSummaryUtil.getInstance().getLinkedRequestCount(woID, personalityDO);
			}
			
		}
		catch (Exception e){ 
			logger.log(Level.INFO,"Exception while getting request summary data. Message ---> "+e.getMessage());
			e.printStackTrace();
		}
		return JSONObject.NULL;
	}
	
	/**
	 * A new list is built on each call, and it holds only note_count.
	 */
	private ArrayList getRequesterFields(){
		ArrayList requesterFields = new ArrayList();
		requesterFields.add("note_count");
		return requesterFields;
	}

}

/*
 * Builds the summary counters for a work order (task, checklist, dependency, purchase, note, link
 * and worklog counts) for one ID or, in a bulk call, for many IDs at once. For a bulk call,
 * getSummary first checks the request, then fetchBulkDataFromDB loads task, checklist and
 * dependency maps for every ID and stores them as transient values on the current APIRequest. The
 * per-ID lookups in getSummaryInfo read those same transient keys and, if they are absent, load
 * and store a map for the single ID. getFieldsToReturn decides which fields are computed, and
 * getSummaryData drops any field a non-technician may not see.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API for summary of WorkOrder module in service desk plus
 *
 * summary Fields: task_pending_count -- count of pending tasks in the workorder task_completed_count -- count of completed tasks in the workorder task_total_count -- total count of tasks in the workorder purchase_order_count -- count of purchase orders associated with the current workorder has_pending_dependency -- boolean value indicating whether the workorder has pending dependencies; dependency_count -- count of the workorder dependents
 *
 */

public class WorkOrderSummaryHandler extends SummaryAPIHandler {
	private static Logger logger = Logger.getLogger(WorkOrderSummaryHandler.class.getName());
	/**
	 * When the list info names fields, getFieldsToReturn keeps only names in these nine entries,
	 * whether or not the call is bulk.
	 */
	private static final List<String> SUPPORTEDFIELDSFORBULKOPERATION = Arrays.asList(new String[] {"task_pending_count", "task_completed_count", "task_total_count", "my_task_pending_count", "my_task_completed_count", "has_pending_dependency", "checklists_completed_count", "checklists_pending_count", "checklists_total_count"});
	
	public WorkOrderSummaryHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception {
		// Sets the parent operation to GET before any return, so the check below treats the
		// summary as a read of the parent.
		info.parentOpertionToCheck = EntityOperation.GET;
		if(apiRequest.isBulkOperation())
		{
			return true;
		}
    	return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	public APIResult getSummary(APIRequest request) throws Exception {
		InputData inputData= request.inputData;
		Long[] ids= null;
	
		// Only a bulk call prefetches data; a single-ID call goes straight to the superclass, and
		// values are then loaded one ID at a time.
		if(request.isBulkOperation())
		{
			ids= inputData.getEntityIDs();
			if(!request.requestPolicy.fromClient){
				// A bulk summary that does not come from a client is rejected with code 4002
				// before any data is read.
				throw new SDPAPIException(4002);
			}
			ListInfo listInfo = inputData.getListInfo();
			// A bulk call must name its fields; without list info or required fields it fails with
			// code 4001.
			if(listInfo ==null || listInfo.getRequiredFields()==null)throw new SDPAPIException(4001);
			List<String> summaryFieldNames = listInfo.getRequiredFields();
			ArrayList<Long> requestsList = new ArrayList<Long>(Arrays.asList(ids));
			//for validating api call for request module
			requestsList = RequestSummaryUtil.getInstance().validateSummaryAPIForRequests(listInfo, requestsList);
			fetchBulkDataFromDB(requestsList , summaryFieldNames);
		}
		return super.getSummary(request);
	}
	
	/**
	 * Runs one batched load per field group that was asked for and stores each map under the
	 * transient key that getTasksForID, getChecklistsForID and the has_pending_dependency branch
	 * read later. A group that was not requested is left unset, so those readers fall back to a
	 * single-ID load.
	 */
	private void fetchBulkDataFromDB(ArrayList<Long> requestIdArr, List<String> summaryFieldNames) throws Exception{
	
		APIRequest apiRequest = APIContext.getAPIRequest();
		// dependency_count also triggers this load, although its own value comes from a separate
		// per-ID call in getSummaryInfo.
		if(summaryFieldNames.contains("dependency_count") || summaryFieldNames.contains("has_pending_dependency")){

			HashMap depRequestHash = RequestDependencyUtil.getInstance().getDependencyReqDetails(requestIdArr);
			apiRequest.setTransientValue("depRequestHash", depRequestHash);
		}
		
		if(summaryFieldNames.contains("task_pending_count") || summaryFieldNames.contains("task_completed_count") || summaryFieldNames.contains("task_total_count") || summaryFieldNames.contains("my_task_pending_count") || summaryFieldNames.contains("my_task_completed_count"))
		{
			HashMap tasksHash = WorkOrderUtil.getInstance().getTasksForRequests(requestIdArr);
			apiRequest.setTransientValue("tasksHash", tasksHash);
		}
		
		if(summaryFieldNames.contains("checklists_completed_count") || summaryFieldNames.contains("checklists_pending_count") || summaryFieldNames.contains("checklists_total_count"))
		{
			HashMap checklistsHash = ChecklistUtil.getChecklistsForRequest(requestIdArr);
			apiRequest.setTransientValue("checklistsHash", checklistsHash);
		}	
	}
	
	/**
	 * Returns an empty object when no fields are requested. A technician gets every requested
	 * field. Anyone else gets only the fields that getRequesterFields allows for this work order,
	 * and other requested fields are left out of the object rather than set to null.
	 */
	public JSONObject getSummaryData(Long woID,NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception
    {
        if(requiredFields.size() == 0)
        {
           return new JSONObject();
        }
        JSONObject returnJson = new JSONObject();
        Boolean isTechnician = HdServiceDeskUtil.getInstance().isTechnician();
        List requesterFields = null;
        // requesterFields stays null for technicians; the isTechnician test below comes first, so
        // that null list is never read.
        if(!isTechnician){
        	requesterFields = getRequesterFields(woID);
        }
        for(Field field:requiredFields)
        {
        	String fieldName = field.getName();
        	if(isTechnician || requesterFields.contains(fieldName)){
        		returnJson.put(field.getName(), getSummaryInfo(woID, fieldName, isTechnician));
        	}
        }
        // In a bulk call each object carries its own id so the caller can match rows to work
        // orders.
        if(APIContext.getAPIRequest().isBulkOperation())returnJson.put("id",woID);
        return returnJson;
    }
	
	/**
	 * Returns the cached task-count array for the work order, or null if the map has no entry for
	 * it. Going by getSummaryInfo, index 0 is pending, 1 is completed, 2 is the caller's pending
	 * and 3 is the caller's completed.
	 */
	private Long[] getTasksForID(Long woID) throws Exception{
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		HashMap tasksHash = (HashMap) apiRequest.getTransientValue("tasksHash");
		// A missing map means no bulk prefetch ran, so a map for this ID alone is loaded and
		// stored for the other task fields in the same request.
		if(tasksHash == null)
		{
			ArrayList requestIdArr = new ArrayList();
			requestIdArr.add(woID);
			tasksHash = WorkOrderUtil.getInstance().getTasksForRequests(requestIdArr);
			apiRequest.setTransientValue("tasksHash", tasksHash);
		}
		if(tasksHash.containsKey(woID))
		{
			return (Long[]) tasksHash.get(woID);
		}
		return null;
	}
	
	/**
	 * Works like getTasksForID for checklists; the stored JSONObject holds "pending", "completed"
	 * and "all" counts.
	 */
	private JSONObject getChecklistsForID(Long woID) throws Exception{
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		HashMap checklistsHash = (HashMap) apiRequest.getTransientValue("checklistsHash");
		if(checklistsHash == null)
		{
			ArrayList requestIdArr = new ArrayList();
			requestIdArr.add(woID);
			checklistsHash = ChecklistUtil.getChecklistsForRequest(requestIdArr);
			apiRequest.setTransientValue("checklistsHash", checklistsHash);
		}
		if(checklistsHash.containsKey(woID))
		{
			return (JSONObject) checklistsHash.get(woID);
		}
		return null;
		
	}
	
	/**
	 * Matches the field name against each supported field in turn. A work order with no cached
	 * tasks or checklists gives 0 for those counts. For example, a task array {3, 5, 1, 2} gives a
	 * task_total_count of 3 + 5 = 8. Any exception is logged and swallowed. An unknown field, or a
	 * failure, returns JSONObject.NULL.
	 */
	private Object getSummaryInfo(Long woID,String fieldName, Boolean isTechnician)
	{	
		try{
			
			if("task_pending_count".equals(fieldName))
			{
			 Long tasksPendingCount=0L;
			 Long[] tasks = getTasksForID(woID);
			 if(tasks!=null)
			  tasksPendingCount =tasks[0];
			 return tasksPendingCount;
			}
			
			
			if("task_completed_count".equals(fieldName))
			{
				Long tasksCompletedCount =0L;
				Long[] tasks = getTasksForID(woID);
			    if(tasks!=null)
				  tasksCompletedCount = tasks[1];
			    return tasksCompletedCount;
			}
			
			
			if("task_total_count".equals(fieldName))
			{
				  Long tasksTotalCount =0L;
				  Long[] tasks = getTasksForID(woID);
				  if(tasks!=null)
					  tasksTotalCount = tasks[0]+tasks[1];
				  return tasksTotalCount;
			}
			
			if("task_total_count".equals(fieldName))
			{
				  Long tasksTotalCount =0L;
				  Long[] tasks = getTasksForID(woID);
				  if(tasks!=null)
					  tasksTotalCount = tasks[0]+tasks[1];
				  return tasksTotalCount;
			}
			
			if("my_task_pending_count".equals(fieldName))
			{
				Long myTasksPendingCount=0L;
				Long[] tasks = getTasksForID(woID);
			  	if(tasks!=null)
				    myTasksPendingCount =  tasks[2];
			  	return myTasksPendingCount;
			}
			
			if("my_task_completed_count".equals(fieldName))
			{
				Long myTasksCompletedCount=0L;
				Long[] tasks = getTasksForID(woID);
			  	if(tasks!=null)
			  		myTasksCompletedCount = tasks[3];
			  	return myTasksCompletedCount;
			}
			if("purchase_order_count".equals(fieldName))
			{

			   return RequestSummaryUtil.getInstance().getAssociatedPOCount(woID);
			} 
			if("purchase_request_count".equals(fieldName))
			{
			   return RequestSummaryUtil.getInstance().getAssociatedPRCount(woID);
			} 
			if("dependency_count".equals(fieldName))
			{
				   return RequestSummaryUtil.getInstance().getDependencyCount(woID);
			}
			if("has_pending_dependency".equals(fieldName))
			{
				APIRequest apiRequest = APIContext.getAPIRequest();
				HashMap depRequestHash = (HashMap) apiRequest.getTransientValue("depRequestHash");
				if(depRequestHash == null)
				{
					ArrayList requestIdArr = new ArrayList();
					requestIdArr.add(woID);
					depRequestHash = RequestDependencyUtil.getInstance().getDependencyReqDetails(requestIdArr);
					apiRequest.setTransientValue("depRequestHash", depRequestHash);
				}
				// A work order with no entry in the dependency map is reported as having no
				// pending dependency.
				Boolean hasPendingDepRequests = (Boolean)depRequestHash.get(woID);
				hasPendingDepRequests = ((hasPendingDepRequests == null) ? false :hasPendingDepRequests);
				return hasPendingDepRequests; 
			}
			if("note_count".equals(fieldName))
			{
				   return RequestSummaryUtil.getInstance().getAssociatedNotesCount(woID,isTechnician);
			}
			if("link_request_count".equals(fieldName))
			{
				  return RequestSummaryUtil.getInstance().getLinkedRequestCount(woID);
			}
			
			if("checklists_pending_count".equals(fieldName))
			{
				Long checklistsPendingCount = 0L;
				JSONObject jObj = getChecklistsForID(woID);
				if(jObj!=null)
				{
					checklistsPendingCount =  jObj.getLong("pending");
				}
				 return checklistsPendingCount;
			}
		
			if("checklists_completed_count".equals(fieldName))
			{
				Long checklistsCompletedCount = 0L;
				JSONObject jObj = getChecklistsForID(woID);
				if(jObj!=null)
				{
					checklistsCompletedCount =  jObj.getLong("completed");
				}
				 return checklistsCompletedCount;
			}
			
			if("checklists_total_count".equals(fieldName))
			{
				Long checklistsTotalCount = 0L;
				JSONObject jObj = getChecklistsForID(woID);
				if(jObj!=null)
				{
					checklistsTotalCount =  jObj.getLong("all");
				}
				 return checklistsTotalCount;
			}
			// worklog_count is computed only when both the deployment check and the feature flag
			// are on; otherwise it falls through to JSONObject.NULL.
			if(ServiceDeskUtil.isMSPOrSCP()){
				if(FeatureConfigurator.IS_WORKLOG_COUNT_ENABLED){
					if("worklog_count".equals(fieldName))
					{
						int worklog_count = WorklogUtil.getInstance().getWorklogCount("request", woID);
						return worklog_count;
					}
				}
			}	
			
		}catch (Exception e) {
			
			logger.log(Level.INFO, "Exception while getting request summary data. Message ---> "+e.getMessage());
			e.printStackTrace();
		}
		return JSONObject.NULL;
		
	}
	
	/**
	 * note_count is always visible to a requester. The three task counts are added only outside
	 * bulk calls and only when the requester may view this work order's tasks. If that check
	 * throws, the error is logged and the list is returned with note_count only.
	 */
	private ArrayList getRequesterFields(Long woId){
		ArrayList requesterFields = new ArrayList();
		requesterFields.add("note_count");
		try{
			APIRequest apiRequest = APIContext.getAPIRequest();
			if(!apiRequest.isBulkOperation() && TaskScopeUtils.getInstance().canRequesterViewTasks(woId)){
				requesterFields.add("task_total_count");
				requesterFields.add("task_completed_count");
				requesterFields.add("task_pending_count");
			}
		}catch (Exception ex) {
			logger.log(Level.INFO,"Exception while getting can Requester View Tasks", ex);
		}
		return requesterFields;
	}
	
    @Override
    protected List<Field> getFieldsToReturn(ListInfo listInfo) {
        Boolean isBulkOperation = APIContext.getAPIRequest().isBulkOperation();
    	List<Field> summaryFields = new ArrayList<Field>();
        if (listInfo != null) {
            List<String> summaryFieldNames = listInfo.getRequiredFields();
            if (summaryFieldNames != null) {
                for (String fieldName : summaryFieldNames) {
                	if(SUPPORTEDFIELDSFORBULKOPERATION.contains(fieldName)){
                		Field field = EntityFields.getFieldByName(entity, fieldName);
	                    if (field != null) {
	                        summaryFields.add(field);
	                    }
                	}
                }
            }
        }
        else{
        	if(summaryFields.isEmpty()){
	       	     for (Field field : EntityFields.getFields(entity)) {
	                  if (isBulkOperation || (!field.getName().equals("has_pending_dependency"))) {
	                      summaryFields.add(field);
	                  }
	            }
	      }
        }
        return summaryFields;
    }
	
}

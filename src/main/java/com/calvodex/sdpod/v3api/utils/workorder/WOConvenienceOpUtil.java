/*
 * Implements the request convenience actions of the v3 API: close, assign, pick up, read and write
 * resolution, reopen, link and unlink, trash and restore, and the close-time mandatory-field
 * check. Most of them build a fresh request bean that holds only the changed fields and hand it to
 * the generic UPDATE or GET call in SDPAPIUtil. getTransientObject supplies the workorder and
 * workflow transient objects, with the current operation recorded on the workorder one. The
 * APIResult-returning methods other than reopenRequest catch their own exceptions and turn them
 * into EntityMessages. Linking and unlinking check the given ids against list-API results before
 * changing any link.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WOConvenienceOpUtil {

	/**
	 * Lazily created shared instance; the class has no instance fields, so one object can serve
	 * every caller.
	 */
	private static WOConvenienceOpUtil woConvenienceOpUtil=null; 
	private static Logger logger=Logger.getLogger(WOConvenienceOpUtil.class.getName()); 

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized WOConvenienceOpUtil getInstance() throws Exception{
		if(woConvenienceOpUtil==null){
			woConvenienceOpUtil=new WOConvenienceOpUtil();
		}
		return woConvenienceOpUtil;
	}


	/**
	 * Returns a map with the keys WORKORDER_TRANSIENT_OBJECT and WORKFLOW_TRANSIENT_OBJECT, both
	 * built from apiRequest; reopenRequest reads these keys back by name, so they must stay in
	 * step with it.
	 */
	private HashMap getTransientObject(APIRequest apiRequest,WOConvenienceOperations operationFrom) throws Exception{
		HashMap transientMap=new HashMap();
		WorkOrderTransientObject woTransObj  = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		// Marks which convenience action is running on the workorder transient object that travels
		// with the update.
		woTransObj.setCurrentConvenienceOperation(operationFrom);
		transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
		transientMap.put("WORKFLOW_TRANSIENT_OBJECT", WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest));
		return transientMap;
	}


	public APIResult closeRequest(APIRequest apiRequest){
		EntityMessages em=new EntityMessages();
		EntityOrRelationshipResponse response=new EntityOrRelationshipResponse("close_request");
		try{
			Long woID=apiRequest.entityId;
			// An already closed request is rejected with 4001 before anything is changed.
			if(WorkOrderAPIUtil.getInstance().isRequestClosed(woID)){
				throw new SDPAPIException("api.closed.alreadyclosed",4001);
			}
			Long closedStatus=HdServiceDeskUtil.getInstance().getStatusID("Closed");
			WorkOrder currentBean = (WorkOrder)apiRequest.inputData.getCurrentBeanObject();
			// The bean starts empty and carries only the id and the Closed status, plus
			// closure_info and is_fcr when the input has them.
			WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
			woBean.setId(woID);
			woBean.setStatusID(closedStatus);
			if(currentBean.has("closure_info")){
				woBean.put("closure_info", currentBean.get("closure_info"));
			}
			if(currentBean.has("is_fcr")){
				woBean.setIsFCR(currentBean.getIsFCR());
			}
			// Requester users may send only the keys in the allowed list; any other key fails with
			// 4001, even though only two input keys are copied into the bean.
			if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(apiRequest.userId))){
				ArrayList<String> permissibleKeys=WorkOrderAPIUtil.getAllowedKeysForRequesterClose();
				if( WorkOrderAuthorizationUtil.getInstance().checkForExtraKeys(currentBean,permissibleKeys)){
					throw new SDPAPIException("api.extrakey.message",4001);
				}
			}
			HashMap transientMap=getTransientObject(apiRequest,WOConvenienceOperations.CLOSE);
			// apiRequest is replaced by the request returned from the update, so the finally block
			// reads the update's messages; if an exception came earlier, it reads the original
			// request's messages instead.
			apiRequest=SDPAPIUtil.invokeAPICall("request", woID, EntityOperation.UPDATE, woBean,null,null, false, apiRequest.userId, true, transientMap);
			em.addLocalizedSuccessMessage("sdp.requests.viewrequest.closesuccessmsg");
		}
		catch(Exception ex){
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE,ex.getMessage(),ex);
		}
		finally{
			// If any message from the update has a final status other than SUCCESS, those messages
			// are returned; otherwise, or when there are none, the local messages are returned,
			// holding either the close success or the caught failure.
			if(apiRequest.er.getMessages()!=null){
				boolean hasFailure=false;
				List<EntityMessages> msgs=apiRequest.er.getMessages();
				for(EntityMessages msg: msgs){
					if(!(MessageType.SUCCESS==msg.getFinalStatus())){
						hasFailure=true;
					}
				}
				if(hasFailure){
					response.addMessages(apiRequest.er.getMessages());
				}
				else
					response.addMessages(em);
			}
			else{
				response.addMessages(em);
			}
		}
		return new APIResult(response);
	}

	public APIResult assignRequest(APIRequest apiRequest){
		EntityMessages em=new EntityMessages();
		EntityOrRelationshipResponse response=new EntityOrRelationshipResponse("assign_request");
		try{
			Long woID=apiRequest.entityId;
			WorkOrder currentBean = (WorkOrder)apiRequest.inputData.getCurrentBeanObject();
			// At least one of technician or group is required; with neither, the update is skipped
			// and entitykeynotfound is returned.
			if(currentBean.has("technician") || currentBean.has("group")){
				WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
				woBean.setId(apiRequest.entityId);
				if(currentBean.has("technician")){
					woBean.put("technician",currentBean.get("technician"));
				}
				if(currentBean.has("group")){
					woBean.put("group",currentBean.get("group"));
				}
				HashMap transientMap=getTransientObject(apiRequest,WOConvenienceOperations.ASSIGN);
				apiRequest=SDPAPIUtil.invokeAPICall("request", woID, EntityOperation.UPDATE, woBean,null,null, false, apiRequest.userId, true, transientMap);
			}
			else{
				em.addLocalizedMesasge(MessageType.FAILED,"sdp.api.errormessage.inputdata.entitykeynotfound");
				response.addMessages(em);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE,ex.getMessage(),ex);
			response.addMessages(em);
		}
		finally{
			boolean responseAdded=false;
			// Any message with a final status of SUCCESS adds the assign success text to em. If
			// none succeeded, the update's own messages are returned. When the input had neither
			// key, em was already added and apiRequest still holds the incoming request.
			if(apiRequest.er.getMessages()!=null){
				List<EntityMessages> responseMsgs=apiRequest.er.getMessages();
				for(EntityMessages msg: responseMsgs){
					if(MessageType.SUCCESS==msg.getFinalStatus()){
						em.addLocalizedSuccessMessage("sdp.common.assign.success");
						response.addMessages(em);
						responseAdded=true;
					}
				}
				if(!responseAdded){
					response.addMessages(apiRequest.er.getMessages());
				}
			}
		}
		return new APIResult(response);
	}

	public APIResult pickUpRequest(APIRequest apiRequest){
		EntityMessages em=new EntityMessages();
		EntityOrRelationshipResponse response=new EntityOrRelationshipResponse("pickup_request");
		try{
			Long woID=apiRequest.entityId;
			WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
			woBean.setId(apiRequest.entityId);
			// Picking up assigns the calling user as the request's technician; nothing from the
			// input body is used.
			woBean.setTechnicianID(apiRequest.userId);
			HashMap transientMap=getTransientObject(apiRequest,WOConvenienceOperations.PICKUP);
			apiRequest=SDPAPIUtil.invokeAPICall("request", woID, EntityOperation.UPDATE, woBean,null,null, false, apiRequest.userId, true, transientMap);
		}
		catch(Exception ex){
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE,ex.getMessage(),ex);
			response.addMessages(em);
		}
		finally{
			// Chooses the response the same way as assignRequest, using the pick-up success text.
			boolean responseAdded=false;
			if(apiRequest.er.getMessages()!=null){
				List<EntityMessages> responseMsgs=apiRequest.er.getMessages();
				for(EntityMessages msg : responseMsgs){
					if(MessageType.SUCCESS==msg.getFinalStatus()){
						em.addLocalizedSuccessMessage("sdp.requests.viewrequest.pickupsuccessmsg");
						response.addMessages(em);
						responseAdded=true;
					}
				}
				if(!responseAdded){
					response.addMessages(apiRequest.er.getMessages());
				}
			}
		}
		return new APIResult(response);
	}

	public APIResult addResolution(APIRequest apiRequest){
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("resolution");
		Boolean validInput = true;
		Boolean add_to_linked_requests = false;
		JSONArray solutionIds = new JSONArray();
		try{
			// This inner try checks only the shape resolution.content; each missing piece throws a
			// bare Exception, so every one yields the same entitykeynotfound message and sets
			// validInput to false.
			try{
				if(apiRequest.inputData == null || apiRequest.inputData.getInputJSON() == null || apiRequest.inputData.getInputJSON().length() == 0){
					throw new Exception();
				}
				JSONObject inputData = apiRequest.inputData.getInputJSON();
				if(!inputData.has("resolution") || inputData.optJSONObject("resolution") == null){
					throw new Exception();
				}
				JSONObject resolutionData = inputData.optJSONObject("resolution");
				if(!resolutionData.has("content")){
					throw new Exception();
				}
			}
			catch(Exception e){
				e.printStackTrace();
				em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.inputdata.entitykeynotfound");
				validInput = false;
			}
			if(validInput){
				JSONObject inputData = apiRequest.inputData.getInputJSON();
				JSONObject resolutionData = (JSONObject) inputData.get("resolution");
				Long requestId = apiRequest.entityId;
				// The current status and the existing solution associations are read before the
				// update; solution ids are validated against them and associated with them
				// afterwards.
				Long statusId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates","STATUSID",requestId,"WORKORDERID");
				DataObject associatedSolutionDO = WorkOrderAPIUtil.getInstance().getAssociatedSolutionsDO(requestId);
				if(resolutionData.has("add_to_linked_requests")){
					add_to_linked_requests = resolutionData.optBoolean("add_to_linked_requests");
				}
				if(resolutionData.has("associated_solution_ids")){
					solutionIds = resolutionData.getJSONArray("associated_solution_ids");
					// Duplicates are removed from the array in place before the ids are validated.
					WorkOrderAPIUtil.getInstance().removeDuplicatesFromArray(solutionIds);
					WorkOrderValidationUtil.getInstance().validateSolutionIds(solutionIds,associatedSolutionDO,statusId);
				}
				String content = resolutionData.optString("content");
				WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
				woBean.setId(requestId);
				woBean.setResolutionContent(content);
				HashMap transientMap = getTransientObject(apiRequest, WOConvenienceOperations.RESOLUTIONS);
				// The update bean carries only the id and the resolution content.
				APIRequest newRequest = SDPAPIUtil.invokeAPICall("request",woBean.getId(), EntityOperation.UPDATE, woBean,null,null,true,apiRequest.userId,true,transientMap);
				boolean isSuccess = false;
				if(newRequest.er.getMessages() != null){
					List<EntityMessages> responseMsgs = newRequest.er.getMessages();
					for(EntityMessages msg: responseMsgs){
						if(MessageType.SUCCESS == msg.getFinalStatus()){
							em.addLocalizedSuccessMessage("sdp.requests.viewrequest.resolutionsuccessmsg");
							er.addMessages(em);
							isSuccess = true;
						}
					}
					// Solutions are associated only after the update succeeded. Copying to linked
					// requests also needs the flag set and content that is not blank after
					// trimming. Before the copy, solutionIds is passed with the existing
					// associations to addParentRequestSolutionsToList.
					if(isSuccess){
						WorkOrderAPIUtil.getInstance().associateSolutionsToRequest(requestId,solutionIds,apiRequest.userId,associatedSolutionDO,Boolean.FALSE);
						if(add_to_linked_requests && content != null && !"".equals(content.trim())){
							WorkOrderAPIUtil.getInstance().addParentRequestSolutionsToList(associatedSolutionDO,solutionIds);
							ArrayList notProcessedRequests = WorkOrderAPIUtil.getInstance().copyResolutionToLinkedRequests(requestId,content,apiRequest.userId,solutionIds);
							// Linked requests that could not be updated are reported as a warning
							// that lists them, not as a failure.
							if(notProcessedRequests.size() > 0){
								em.addLocalizedMesasge(MessageType.WARNING,"api.resolution.linked.notprocessed",new Object[]{notProcessedRequests});
							}
						}
					}
					else{
						er.addMessages(newRequest.er.getMessages());
					}
				}
				// Valid input always returns here; only invalid input or an exception reaches the
				// code after the try.
				return new APIResult(er);
			}
		}
		catch(Exception ex){
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		er.addMessages(em);
		return new APIResult(er);
	}

	public APIResult getResolution(APIRequest apiRequest){
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("resolution");
		try{
			HashMap transientMap = getTransientObject(apiRequest, WOConvenienceOperations.RESOLUTIONS);
			// A GET with no bean reads the request with the transient map tagged RESOLUTIONS.
			APIRequest newRequest = SDPAPIUtil.invokeAPICall("request",apiRequest.entityId, EntityOperation.GET, null,null,null,true,apiRequest.userId,true,transientMap);
			WorkOrder woBean = (WorkOrder)newRequest.er.getData();
			if(woBean != null){
				JSONObject resolutionData = woBean.optJSONObject("resolution");
				// A request without a resolution yields data of {"resolution": null} rather than
				// an empty object.
				if(resolutionData == null){
					resolutionData = new JSONObject();
					resolutionData.put("resolution", JSONObject.NULL);
				}
				er.setData(resolutionData);
				er.addMessages(em);
			}
			else{
				er.addMessages(newRequest.er.getMessages());
			}
		}
		catch(Exception ex){
			em.addFailure(ex);
			er.addMessages(em);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return new APIResult(er);
	}

	public APIResult getAllLinkedRequests(APIRequest apiRequest){
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("link_requests");
		try{
			// The cap of 250 stops paging once the next start index passes 250.
			er.setData(getLinkedRequestsArray(apiRequest.entityId,null,250));
			er.addMessages(em);
		}
		catch(Exception ex){
			em.addFailure(ex);
			er.addMessages(em);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return new APIResult(er);
	}
	
	/**
	 * Returns one object per request whose linked_to_request points at entityId, in the form
	 * {comments, linked_request}. rule, when given, adds an extra condition. maxCount caps paging;
	 * null means every page is read.
	 */
	public JSONObject[] getLinkedRequestsArray(Long entityId, JSONObject rule, Integer maxCount) throws Exception{
		List<Field> partialFields=EntityFields.getPartialFields(Entity.getByName("request"));
		List<JSONObject> outputList = new ArrayList<JSONObject>();
		JSONArray fieldsReq = new JSONArray();
		Iterator itr;
		boolean hasMore = false;
		itr=partialFields.iterator();
		while(itr.hasNext()){
			Field field = (Field) itr.next();
			fieldsReq.put(field.getName());
		}
		// The link fields are requested on top of the partial fields so that the link comment can
		// be read; the link block is then stripped from each returned bean.
		fieldsReq.put("linked_to_request.request");
		fieldsReq.put("linked_to_request.link_comments");
		JSONObject listInfo = new JSONObject();
		JSONObject searchRule = new JSONObject();
		searchRule.put("field", "linked_to_request.request.id");
		searchRule.put("values", entityId);
		searchRule.put("condition", "eq");
		// The caller's rule object is changed to carry "and" and nested as a child of the link
		// condition, so a request must meet both conditions.
		if(rule != null){
			JSONArray searchChildren = new JSONArray();
			rule.put("logical_operator", "and");
			searchChildren.put(rule);
			searchRule.put("children",searchChildren);
		}
		listInfo.put("row_count", 100);
		// Runs at least once and keeps fetching pages of 100 while the server reports more rows
		// and maxCount has not been passed.
		do{
			APIRequest newRequest = SDPAPIUtil.invokeListAPICall("request",searchRule, fieldsReq, listInfo,null,true,true);
			JSONObject[] result = (JSONObject[])((newRequest.er.getData() != null ) ? newRequest.er.getData() : new JSONObject[0]);
			// list_info from the response gives the has-more flag and the start index and row
			// count that the page actually used.
			hasMore = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optBoolean("has_more_rows");
			int startindex = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optInt("start_index");
			int rowCount = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optInt("row_count");
			for(int i=0;i<result.length;i++){
				WorkOrder woBean = (WorkOrder)result[i];
				JSONObject output = new JSONObject();
				String linkComments = woBean.getLinkComment();
				if(linkComments != null){
					output.put("comments",linkComments);
				}
				else{
					output.put("comments",JSONObject.NULL);
				}
				// The comment has already been copied out, so the nested link data is dropped from
				// the returned bean.
				woBean.remove("linked_to_request");
				output.put("linked_request",woBean);
				outputList.add(output);
			}
			// The next page begins after the reported rows. For example, with start_index 1 and
			// row_count 100 the next call asks from 101. With maxCount 250 the third page moves
			// the index to 301 and stops, so up to 300 rows can come back.
			startindex += rowCount;
			listInfo.put("start_index",startindex);
			// stop paging once more than maxCount rows have been requested
			if(maxCount != null && startindex > maxCount){
				hasMore = false;
			}
		}while(hasMore);
		return outputList.toArray(new JSONObject[outputList.size()]);
	}

	public APIResult unlinkRequests(APIRequest apiRequest){
		EntityMessages em=new EntityMessages();
		EntityOrRelationshipResponse er=new EntityOrRelationshipResponse("unlink_requests");
		try{
			Boolean failed=false;
			JSONObject searchRule;
			ArrayList<Long> linkedIDs=null;
			// Missing input fails with 4001.
			if(apiRequest.inputData==null || apiRequest.inputData.getInputJSON()==null){
				throw new SDPAPIException(4001);
			}
			// Collects each element's linked_request.id; optLong gives 0 when an id is absent.
			JSONArray requestArray=apiRequest.inputData.getInputJSON().optJSONArray("link_requests");
			ArrayList<Long> requestIDs=new ArrayList<Long>();
			for(int i=0;i<requestArray.length();i++){
				JSONObject request=requestArray.optJSONObject(i);
				JSONObject requestData=request.optJSONObject("linked_request");
				requestIDs.add(Long.valueOf(requestData.optLong("id")));
			}
			searchRule=new JSONObject();
			searchRule.put("field", "id");
			searchRule.put("values",requestIDs.toArray());
			searchRule.put("condition", "is");		
			// Only links among the given ids are listed, with maxCount equal to their count. If
			// the count found differs from the count given, some id is not linked to this request
			// and no link is removed.
			JSONObject[] linkedRequests=getLinkedRequestsArray(apiRequest.entityId,searchRule,requestIDs.size());
			if(requestIDs.size()!=linkedRequests.length){
				em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.request.unlink.linknotfound");
				failed=true;
			}
			linkedIDs=requestIDs;
			if(!failed){
				// The removal is made as the logged-in user from APIContext, not as
				// apiRequest.userId.
				WorkOrderUtil.getInstance().removeRequestLink(apiRequest.entityId,linkedIDs,APIContext.getLoggedInUserId());
				em.addLocalizedSuccessMessage("sdp.requests.actions.linkrequest.remove.success");
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			em.addFailure(ex);
		}
		finally{
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	public APIResult linkRequests(APIRequest apiRequest){
		EntityMessages em=new EntityMessages();
		EntityOrRelationshipResponse er=new EntityOrRelationshipResponse("link_requests");
		try{
			// Validation throws on bad ids; the catch below turns that into the failure message,
			// so no link is made.
			ArrayList<Long> woIDs = validateLinkRequestInput(apiRequest);
			JSONObject inputJson = apiRequest.inputData.getInputJSON();
			// Comments are keyed by the id of the linked request and passed with the ids to
			// linkRequests.
			JSONObject commentsJson = getEntityCommentsJson(inputJson,WOConvenienceOperations.LINK_REQUESTS);
			Long[] woIdlist = woIDs.toArray(new Long[0]);
			WorkOrderUtil.getInstance().linkRequests(apiRequest.entityId, woIdlist, apiRequest.userId,null,commentsJson);
			em.addLocalizedSuccessMessage("sdp.request.listview.link");

		}catch (Exception ex){
			ex.printStackTrace();
			em.addFailure(ex);
		}
		finally{
			er.addMessages(em);
		}
		return new APIResult(er);
	}
	
	
	/**
	 * Returns the ids of requests the list call finds. It fails with 4001 when the request lists
	 * itself, with 4002 when any given id is not found, and with 4001 when nothing is found.
	 */
	private ArrayList<Long> validateLinkRequestInput(APIRequest apiRequest) throws Exception{
		JSONObject inputData=apiRequest.inputData.getInputJSON();
		ArrayList<Long> validData=new ArrayList<Long>();
		JSONArray requestArray=inputData.optJSONArray("link_requests");
		ArrayList<Long> requestIDs=new ArrayList<Long>();
		for(int i=0;i<requestArray.length();i++){
			JSONObject request=requestArray.optJSONObject(i);
			JSONObject requestData=request.optJSONObject("linked_request");
			requestIDs.add(Long.valueOf(requestData.optLong("id")));
		}
		Long parentId = apiRequest.entityId;
		if(requestIDs.contains(parentId)){
			throw new SDPAPIException("sdp.api.request.link.input.samerequest",4001);
		}		
		JSONObject searchRule=new JSONObject();
		searchRule.put("field", "id");
		searchRule.put("values",requestIDs.toArray());
		searchRule.put("condition", "is");
		JSONObject listInfo = new JSONObject();
		// Here the id condition goes inside list_info as search_criteria, while
		// getLinkedRequestsArray passes its rule as a separate argument.
		listInfo.put("search_criteria", searchRule);
		listInfo.put("row_count", requestIDs.size());
		JSONArray fieldsReq = new JSONArray();
		fieldsReq.put("id");
		APIRequest newRequest = SDPAPIUtil.invokeListAPICall("request",null, fieldsReq, listInfo,null,false,true);
		JSONObject[] result = (JSONObject[])newRequest.er.getData();
		for(int i=0;i<result.length;i++){
			WorkOrder woBean = (WorkOrder)result[i];
			validData.add(woBean.getWorkOrderID());
			// Each found id is removed from requestIDs, so whatever is left was not found. For
			// example, input [5, 7] with only 5 returned leaves [7] and fails with 4002.
			requestIDs.remove(woBean.getWorkOrderID());
		}
		if(requestIDs.size()>0){
			throw new SDPAPIException("sdp.api.request.link.input.unauthorized",4002);
		}
		// For an empty link_requests array nothing is left over, so the check above passes, and
		// this check fails it with 4001.
		if(validData.size()==0){
			throw new SDPAPIException(4001);
		}
		return validData;
	}


	/**
	 * Builds a map from entity id, as a string, to its comment. It reads the array named by the
	 * operation's URL string and, in each element, the object named by its JSON key string. A
	 * missing comment becomes an empty string through optString, and a repeated id keeps the last
	 * comment.
	 */
	public JSONObject getEntityCommentsJson(JSONObject inputData,WOConvenienceOperations convenienceOp) throws Exception{
		JSONObject entityCommentJson = new JSONObject();
		JSONObject entityObj = new JSONObject();
		JSONArray entityArray = inputData.getJSONArray(convenienceOp.getURLString());

		for(int i = 0 ; i<entityArray.length() ; i++)
		{
			entityObj = entityArray.getJSONObject(i);
			// Empty elements of the array are skipped.
			if(entityObj != null && entityObj.length() > 0){
				JSONObject entityData = entityObj.getJSONObject(convenienceOp.getJSONKeyString());
				if(entityData != null){
					entityCommentJson.put(entityData.optString("id"), entityObj.optString("comments"));
				}
			}
		}
		return entityCommentJson;
	}

	/**
	 * For each request id, deletes its timer entries and then moves it to trash. A failure adds a
	 * failure message for that id only, and the loop goes on. The finally block stores an entry in
	 * entitymesages for every id, reusing any messages already there.
	 */
	public  void moveToTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData,Map<Long, EntityMessages> entitymesages){
		if(entityData != null){
			Set woIDs = entityData.keySet();
			Iterator itr = woIDs.iterator();
			while(itr.hasNext()){
				Long woId = (Long) itr.next();
				EntityMessages em = (entitymesages.get(woId) == null)  ? new EntityMessages() : entitymesages.get(woId);
				try {
					TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woId);
					WorkOrderUtil.getInstance().deleteToTrash(woId);
				} catch (Exception ex) {
					ex.printStackTrace();
					em.addLocalizedMesasge(MessageType.FAILED,"sdp.requests.viewrequest.deletetotrashfailuremsg");
					logger.log(Level.SEVERE,ex.getMessage(),ex);
				}
				finally{
					entitymesages.put(woId, em);
				}

			}
		}
	}

	/**
	 * Works like moveToTrash but restores each request after its timer entries are deleted, with
	 * the restore failure message on error.
	 */
	public  void restoreFromTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData,Map<Long, EntityMessages> entitymesages){
		if(entityData != null){
			Set woIDs = entityData.keySet();
			Iterator itr = woIDs.iterator();
			while(itr.hasNext()){
				Long woId = (Long) itr.next();
				EntityMessages em = (entitymesages.get(woId) == null)  ? new EntityMessages() : entitymesages.get(woId);
				try {
					TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woId);
					WorkOrderUtil.getInstance().restoreWorkorder(woId);
				} catch (Exception ex) {
					ex.printStackTrace();
					em.addLocalizedMesasge(MessageType.FAILED,"sdp.requests.viewrequest.restorefailuremsg");
					logger.log(Level.SEVERE,ex.getMessage(),ex);
				}
				finally{
					entitymesages.put(woId, em);
				}

			}
		}
	}

	/*
	 Re-open Request API
	 */
	public APIResult reopenRequest(APIRequest apiRequest) throws Exception {
		// The reopen is allowed only for a technician who has ModifyRequests and ReOpeningRequest
		// but not EditClosedRequest. Everyone else, and a request whose bean is not found, ends at
		// the 4002 permission message at the bottom.
		ServiceDeskUtil sUtil = ServiceDeskUtil.getInstance();
		EntityMessages messages = new EntityMessages();
		if(sUtil.isTechnicianCheck(apiRequest.userId) && sUtil.isUserContainsRole("ModifyRequests",apiRequest.userId) && (sUtil.isUserContainsRole("ReOpeningRequest",apiRequest.userId) && !sUtil.isUserContainsRole("EditClosedRequest",apiRequest.userId))){
			WorkOrder old_woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(apiRequest.entityId);
			if(old_woBean != null){
				Long statusId = (old_woBean.getStatusID());
				Long workflowID = (old_woBean.getFlowID());
				old_woBean.getTemplateID();
				// Only closed requests can be reopened; any other status returns 4001 without an
				// update.
				if(statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
					/*
					Next status is the resume node if a flow exists,
					else Open
					 */
					Entity entity = Entity.getByName("request");
					WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(entity);

					HashMap transientMap = getTransientObject(apiRequest, WOConvenienceOperations.REOPEN);
					WorkOrderTransientObject woTrans=(WorkOrderTransientObject)transientMap.get("WORKORDER_TRANSIENT_OBJECT");
					WorkFlowTransientObject wfTrans = (WorkFlowTransientObject)transientMap.get("WORKFLOW_TRANSIENT_OBJECT");
					// Both the flow and template mandatory-field checks are switched off on the
					// transient objects, so the reopen update is not held to those checks.
					wfTrans.setSkipFlowMandatoryValidation(true);
					woTrans.setSkipTemplateMandatoryFieldsCheck(true);
					if(workflowID != null) {
						// With a workflow, the new status is the flow's resume node after Closed;
						// when none is found, 4001 is returned and nothing is updated.
						Long nextResumeNode = RequestFlowBuilderUtil.getInstance().getNextResumeNodeEntityID(statusId, old_woBean, workflowID);
						if (nextResumeNode == null) {
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Valid Reopen Transistion not found");
							messages.addMessageObj(new Message(MessageType.FAILED, 4001, "Valid Reopen Transistion not found"));
							apiRequest.er.addMessages(messages);
							return new APIResult(apiRequest.er);
						} else {
							woBean.setStatusID(nextResumeNode);
						}
					}else{
						woBean.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Open"));
					}

					// The update runs through the internal call builder with basic validation
					// skipped and fromClient set to false, and its APIResult is returned as it is.
					InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(entity, apiRequest.entityId, woBean).setTransientObj(transientMap).setUserId(apiRequest.userId).setSkipBasicValidation(true).setFromClient(false).buildAndInvoke();
					return result.getApiResult();
				}
				else{
					WorkOrderAPIUtil.getInstance().logWarningMessage(this,"Reopen Operation can only be applied to Closed Requests");
					messages.addMessageObj(new Message(MessageType.FAILED, 4001, "Reopen Operation can only be applied to Closed Requests"));
					apiRequest.er.addMessages(messages);
					return new APIResult(apiRequest.er);
				}
			}
		}
		WorkOrderAPIUtil.getInstance().logWarningMessage(this,"User does not have this permission");
		messages.addMessageObj(new Message(MessageType.FAILED, 4002, "User does not have this permission"));
		apiRequest.er.addMessages(messages);
		return new APIResult(apiRequest.er);
	}

	/**
	 * Lists what still blocks closing a pending request: the fields to fill, the ids of mandatory
	 * tasks, and the requests it depends on that are still open.
	 */
	public APIResult getCloseMandatoryFieldsForRequest(APIRequest apiRequest){
		EntityMessages em = new EntityMessages();
	EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("close_mandatory_fields");
		try{
			HashMap transientMap = getTransientObject(apiRequest, WOConvenienceOperations.STATUS_MANDATORY_FIELDS);
			APIRequest newRequest = SDPAPIUtil.invokeAPICall("request",apiRequest.entityId, EntityOperation.GET, null,null,null,true,apiRequest.userId,true,transientMap);
			WorkOrder woBean = (WorkOrder)newRequest.er.getData();
			if(woBean != null){
				Long statusId=woBean.getStatusID();
				// Only pending statuses are checked; for any other status the failure
				// api.request.completed is returned.
				if(HdServiceDeskUtil.getInstance().getIsPending(statusId)){
				ArrayList fieldsToBeFilled= new ArrayList();
				// checkClosability adds the names of unmet requirements to fieldsToBeFilled, which
				// the loop below copies into the output.
				WorkOrderValidationUtil.getInstance().checkClosability(woBean, fieldsToBeFilled, EventType.UPDATE);
				JSONObject mandatoryFields = new JSONObject();
				JSONArray fields = new JSONArray();
				JSONArray mandatoryTaskIds = new JSONArray();
				JSONArray depends_on_requests = new JSONArray();
					for(int i =0; i < fieldsToBeFilled.size() ; i++){
						if(fieldsToBeFilled.get(i).equals("tasks")){
						// For the "tasks" entry, the mandatory task ids are read from the
						// workorder transient object of the GET request.
						WorkOrderTransientObject woTransObject=WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(newRequest);
						ArrayList taskIds = woTransObject.getMandatoryTaskIds();
						mandatoryTaskIds = WorkOrderAPIUtil.getInstance().getJSONArrayFromList(taskIds);
							fields.put("tasks");
						}
						else{
							fields.put(fieldsToBeFilled.get(i));
						}
					}
					Boolean hasDepedencyRequests = woBean.getHasDependency();
					if(hasDepedencyRequests)
					{
						ArrayList<Long> dependsOnRequests=RequestDependencyUtil.getInstance().getDependsOnRequestIds(apiRequest.entityId);
						// The dependency check fills depends_on_requests and reports whether all
						// of them are closed; only when they are not is depends_on_requests added
						// to fields.
						Boolean isDependencyRequestsClosed = WorkOrderAPIUtil.getInstance().checkDependencyRequestStatus(dependsOnRequests, depends_on_requests);
						if(!isDependencyRequestsClosed){
							fields.put("depends_on_requests");
						}
					}
					// Data shape: {"fields": [...], "tasks": [...], "depends_on_requests": [...]}.
					mandatoryFields.put("fields",fields);
					mandatoryFields.put("tasks",mandatoryTaskIds);
					mandatoryFields.put("depends_on_requests",depends_on_requests);
					er.setData(mandatoryFields);
					logger.log(Level.INFO,"Mandatory FIelds : {0}",mandatoryFields);
				}
				else{
					em.addLocalizedMesasge(MessageType.FAILED, "api.request.completed");
				}
			}
			else{
				er.addMessages(newRequest.er.getMessages());
			}
	}
		catch(Exception ex){
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		finally{
		// em is always added, holding a failure, the not-pending message, or nothing.
		er.addMessages(em);
		}
		return new APIResult(er);
	}


}

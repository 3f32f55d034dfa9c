/*
 * Handles API calls for the lifecycle entity, layered on the default entity handler's hooks.
 * handleOperation dispatches named convenience operations (drafts, publish, get_connected_nodes,
 * validate_draft, mark_as_active/inactive). Several of these forward a nested request to the
 * lifecycle_draft entity handler, and most hand the module-specific work to the LifeCycleUtil
 * instance for the lifecycle's module. The conversion hooks make every stored lifecycle an
 * unpublished draft, and on read they drop draft template rows and expand transitions. A
 * LifeCycleTransientObject attached to the request carries flags between these steps: delete sets
 * the allowed-values skip flag that convertToJSON checks, and updateDOForEdit and history reading
 * read the convenience operation and the skip flags.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleValidationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.transaction.Transaction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity handler for lifecycles that overrides the default handler's conversion, edit, delete and
 * history hooks.
 */
public class LifeCycleHandler extends DefaultEntityHandler
{

	
	public LifeCycleHandler(Entity entity)
	{
		super(entity);
	}

	private static Logger logger  = Logger.getLogger(LifeCycleHandler.class.getName());
	/**
	 * Returns null when the convenience operation name matches no branch, or when
	 * get_connected_nodes has no input. Every other branch builds a response and copies it onto
	 * the incoming request at the end.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		APIResult result = null;
		
		String convenienceOperationName = apiRequest.convenienceOperationName;
		Long entityId = apiRequest.entityId;
		
		LifeCycleBean convenienceInputData = null;
		
		// The input bean is used only when the body has a "lifecycle" key. Otherwise the current
		// bean is set to null, so branches that read it see no input.
		if(apiRequest.inputData.getInputJSON()!=null && apiRequest.inputData.getInputJSON().has("lifecycle")){
			convenienceInputData = (LifeCycleBean) apiRequest.inputData.getBeanObjectInInput();
		}

		apiRequest.inputData.setCurrentBeanObject(convenienceInputData);
		
		if ("drafts".equals(convenienceOperationName)) {
			
			Boolean isDeleteOperation = false;
			
			LifeCycleBean inputBean = null;
			if (apiRequest.inputData.getCurrentBeanObject() != null) {
				inputBean = (LifeCycleBean) apiRequest.inputData.getCurrentBeanObject();
			}
			// ADD and UPDATE with a body get module-specific draft handling first. The nested
			// draft call below still runs afterwards with the same bean.
			if (inputBean != null && (apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.ADD)) {
				
				String module = inputBean.getLifeCycleModule();
				LifeCycleUtil.getInstance(module).handleDraftOperations(apiRequest.operation, inputBean);
			}
			else if(apiRequest.operation == EntityOperation.DELETE){
				
				// Get life cycle
				DataObject lcDO = LifeCycleUtil.getLifeCyclePartialDO(new Long[] {entityId});
				// If no lifecycle data is found, nothing is thrown. The request then goes on as a
				// plain DELETE, and isDeleteOperation stays false.
				if(lcDO!=null && lcDO.containsTable("Lifecycle")){
					
					Row lcRow = lcDO.getRow("Lifecycle");
					
					// A draft can be deleted only from a lifecycle that is both published and
					// flagged as having a draft. Any other combination fails with 4007.
					Boolean isPublishedLC = (Boolean) lcRow.get("ISPUBLISHED");
					Boolean hasDraft = (Boolean) lcRow.get("HASDRAFT");
					
					//Published life cycle can only have drafts
					if(!isPublishedLC || !hasDraft){
						throw new SDPAPIException(4007);
					}
					
					// Deleting a draft is carried out as an UPDATE on lifecycle_draft. The
					// "lifecycle" value sent is the request body, or JSON null when there is none.
					// isDeleteOperation keeps the original intent for messages and logs.
					apiRequest.operation = EntityOperation.UPDATE;
					isDeleteOperation =true;
					
				}
			}
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			APIHandler handler = EntityLocator.getEntityHandler(Entity.getByName("lifecycle_draft"));
			// The nested request wraps the bean under "lifecycle" for the lifecycle_draft entity
			// and uses the operation after any DELETE-to-UPDATE rewrite.
			APIRequest apiReq = APIRequest.getInstance(new InputData(new JSONObject().put("lifecycle", inputBean!=null?inputBean:JSONObject.NULL), Entity.getByName("lifecycle_draft"), entityId),null, true, apiRequest.operation);
			handler.handleAPICall(apiReq);

			if (SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
				JSONObject responseObj = apiReq.er.getResultJSON(apiRequest.operation);
				JSONObject lifeCycleObj = null;
				// If the draft key is missing or null, the response stays empty, with no data and
				// no messages.
				if (!responseObj.has("lifecycle_draft") || JSONObject.NULL.equals(responseObj.get("lifecycle_draft"))) {
					// No draft object in the response, return an empty entity response
				}
				else {
					Object lcObj = responseObj.getJSONObject("lifecycle_draft").opt("lifecycle");

					// A null lifecycle in the draft response is expected only after a draft
					// delete. In every other case it is reported as a failure with code 4007.
					if (lcObj == null || JSONObject.NULL.equals(lcObj)) {
						if (!isDeleteOperation) {
							//Lifecycle object can only be null in the case of delete draft
							EntityMessages em = new EntityMessages();
							em.addMessageObj(new Message(MessageType.FAILED, 4007, (String) null));
							er.addMessages(em);
						}
						else {
							er.addMessages(apiReq.result.er.getMessages());
						}
					}
					else {
						// Builds a fresh lifecycle bean from the draft's JSON text and lets the
						// module adjust it before it becomes the response data.
						lifeCycleObj = new JSONObject(lcObj.toString());

						LifeCycleBean lcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(Entity.getByName("lifecycle"));
						lcBean.merge(lifeCycleObj);
						LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).modifyLifeCycleDraftJSON(lcBean);

						er.setData(lcBean);
						er.addMessages(apiReq.result.er.getMessages());
					}

				}

				if (isDeleteOperation) {
					// The success log entry is written only for draft deletes, not for adds or
					// updates.
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle", "Draft deleted successfully. Life cycle ID : " + entityId, "drafts", 2, 3, apiRequest.userId);
				}

			}
			else {
				if (isDeleteOperation) {
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle", "Error occured while deleting draft. Life cycle ID : " + entityId + " Error : " + apiReq.result.er.toString(), "", 1, 3, apiRequest.userId);
				}
				er.addMessages(apiReq.result.er.getMessages());
			}

			result = new APIResult(er);
		}
		else if("publish".equals(convenienceOperationName)) //No I18N
		{
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			APIHandler handler = EntityLocator.getEntityHandler(Entity.getByName("lifecycle_draft"));
			// Publishing first reads the stored draft through a GET on lifecycle_draft with no
			// input body.
			APIRequest apiReq = APIRequest.getInstance(new InputData(null, Entity.getByName("lifecycle_draft"), entityId),null, true, EntityOperation.GET);
			
			handler.handleAPICall(apiReq);
			
			JSONObject responseObj = apiReq.er.getResultJSON(apiRequest.operation);
			LifeCycleBean lcBean = null;
			if(responseObj.has("lifecycle_draft") && !JSONObject.NULL.equals(responseObj.get("lifecycle_draft"))){
				String lcObj = responseObj.getJSONObject("lifecycle_draft").optString("lifecycle");
				
				// An empty or blank string, or the text "null", counts as no draft lifecycle, and
				// lcBean stays null.
				if(lcObj!=null && !"null".equals(lcObj) && !"".equals(lcObj.trim()) ) {
					
					lcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(Entity.getByName("lifecycle"));
					lcBean.merge(new JSONObject(lcObj));
				}
			}
			
			// Publishing runs only when a draft bean was rebuilt and its has-draft flag is true.
			// Otherwise the empty response is returned.
			if(lcBean == null || JSONObject.NULL.equals(lcBean) || !lcBean.getHasDraft()){
				// No draft to publish, return the empty entity response
				result = new APIResult(er);
			}
			else{
				String module = lcBean.getLifeCycleModule();
				er = LifeCycleUtil.getInstance(module).handlePublishOperation(lcBean);
				
				// A null result from the module's publish step is treated as success and answered
				// with the draft bean and a success message. A non-null response is returned as
				// is.
				if(er==null) // No response from publish means success
				{
					er = new EntityOrRelationshipResponse(entity.getName());
					er.setData(lcBean);
					EntityMessages em = new EntityMessages();
					em.addLocalizedMesasge(MessageType.SUCCESS, "published successfully");
					er.addMessages(em);
				}
			}

			result = new APIResult(er);
		}
		else if ("get_connected_nodes".equals(convenienceOperationName)) {

			// Reads "module", "node_entity_id" and "nodes_list_info" from the body. optLong gives
			// 0 and optJSONObject gives null when a key is absent.
			InputData inputData = apiRequest.inputData;
			if (inputData != null) {
				Long lifeCycleID = apiRequest.entityId;
				JSONObject inputJSON = inputData.getInputJSON();
				if (inputJSON != null) {
					String module = inputJSON.optString("module");
					Boolean isAuthorized = LifeCycleUtil.getInstance(module).isAuthorizedConvenienceOperation(apiRequest);
					if (!isAuthorized) {
						// The module decides whether this request may use the operation. A refusal
						// ends the call with code 4002.
						throw new SDPAPIException(4002);
					}
					Long nodeEntityID = inputJSON.optLong("node_entity_id");
					JSONObject listInfo = inputJSON.optJSONObject("nodes_list_info");
					// Returns straight away, so this result is not copied onto apiRequest.er the
					// way the other branches' results are.
					return LifeCycleUtil.getInstance(module).getConnectedNodes(lifeCycleID, nodeEntityID, listInfo);
				}

			}

		}
		else if("validate_draft".equals(convenienceOperationName)) //No I18N
		{
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			APIHandler handler = EntityLocator.getEntityHandler(Entity.getByName("lifecycle_draft"));
			APIRequest apiReq = APIRequest.getInstance(new InputData(null, Entity.getByName("lifecycle_draft"), entityId),null, true, EntityOperation.GET);
			
			handler.handleAPICall(apiReq);
			
			JSONObject responseObj = apiReq.er.getResultJSON(apiRequest.operation);
			LifeCycleBean lcBean = null;
			// hasDraft becomes true only when a draft lifecycle exists and its has-draft flag is
			// set. In that case the graph validation messages become the response. Otherwise a
			// single "draft not available" failure is returned.
			Boolean hasDraft = Boolean.FALSE;
			if(responseObj.has("lifecycle_draft") && !JSONObject.NULL.equals(responseObj.get("lifecycle_draft")))
			{
				String lcObj = responseObj.getJSONObject("lifecycle_draft").optString("lifecycle");
				
				if(lcObj!=null && !"null".equals(lcObj) && !"".equals(lcObj.trim()))
				{
					
					lcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(Entity.getByName("lifecycle"));
					lcBean.merge(new JSONObject(lcObj));
					if(lcBean.getHasDraft())
					{
						hasDraft = Boolean.TRUE;
						String module = lcBean.getLifeCycleModule();
						LifeCycleValidationUtil validationUtilInstance = LifeCycleValidationUtil.getInstance(lcBean.getLifeCycleModule());
						EntityMessages validationMessages = validationUtilInstance.validateLifeCycleGraph(lcBean);
						er.addMessages(validationMessages);
					}
				}
			}
			if(!hasDraft){
				em.addLocalizedMesasge(MessageType.FAILED, "lifecycle.draft.not.available");
				er.addMessages(em);
			}
			result = new APIResult(er);
		}
		else if("mark_as_active".equals(convenienceOperationName) || "mark_as_inactive".equals(convenienceOperationName)) //No I18N
		{
			// A null entity id yields an empty response. A missing lifecycle yields an "invalid
			// field" failure naming the localized lifecycle label.
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			if(apiRequest.entityId !=  null) {
				DataObject lifeCycleDO = LifeCycleUtil.getLifeCyclePartialDO(new Long[] {apiRequest.entityId});
				if(lifeCycleDO!=null) {
					String lifeCycleModule =(String)lifeCycleDO.getFirstValue("Lifecycle", "MODULE");
					boolean isEnabledFieldvalue = false;
					// Both operations share one path. Only the boolean passed on differs: true for
					// mark_as_active and false for mark_as_inactive.
					if("mark_as_active".equals(convenienceOperationName))
					{
						isEnabledFieldvalue = true;
					}
					// The module's response replaces the empty one built above.
					er = LifeCycleUtil.getInstance(lifeCycleModule).markLifeCycleActiveOrInactive(apiRequest.entityId,lifeCycleDO,isEnabledFieldvalue);
				}
				else {
					String lc = LifeCycleUtil.getI18NedMessage("common.lifecycle");
					em.addLocalizedMesasge(MessageType.FAILED, "common.invalid.field.error.msg",new String[]{lc});
					er.addMessages(em);
				}
			}
			result= new APIResult(er);
		}
		
		if(result!=null)
		{
			// Publishes the response on the incoming request so callers reading apiRequest.er see
			// it.
			apiRequest.er = result.er;
		}
		return result;
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// Expects the current bean to be a non-null LifeCycleBean set by the caller. Duplicate
		// template associations are removed by "id", and UI attributes are stored as a string
		// before the default conversion runs.
		LifeCycleBean lcBean = (LifeCycleBean) apiRequest.inputData.getCurrentBeanObject();
		
		try{
			
		// Remove duplicate template associations before conversion to DO
			LifeCycleValidationUtil.removeDuplicatesInJSONArray(lcBean.getTemplateAssociation(), "id");
		
		lcBean.setUiAttributesAsString(lcBean.getUiAttributes());
		
		DataObject lcDO =  super.convertToDO(apiRequest);
		
		Row lcRow = lcDO.getRow("Lifecycle");
		// Whatever the input says, the converted lifecycle is forced to be an unpublished draft. A
		// Lifecycle_Drafts row is also added, linked by the same LIFECYCLEID.
		lcRow.set("HASDRAFT", true);
		lcRow.set("ISPUBLISHED",false);
		lcDO.updateRow(lcRow);
		
		Row draftRow =  new Row("Lifecycle_Drafts");
		draftRow.set("LIFECYCLEID", lcDO.getFirstValue("Lifecycle","LIFECYCLEID"));
		lcDO.addRow(draftRow);

		return lcDO;
		}
		catch(Exception e){
			
			// On failure, any current user transaction is suspended so the failure log write
			// happens outside it. The transaction is resumed in finally, even if logging fails,
			// and the original exception is rethrown.
			Transaction txn = null;
			if (ResourcesUtil.getInstance().getUserTransaction() != null && ResourcesUtil.getInstance().getUserTransaction().getTransaction() != null) {
				txn = ResourcesUtil.getInstance().getUserTransaction().suspend();
			}
			try {
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle", "Failure in adding new life cycle." + e.getMessage(), "", 1, 1, apiRequest.userId);
			}
			finally {
				if (txn != null) {
					ResourcesUtil.getInstance().getUserTransaction().resume(txn);
				}
			}
			throw e;
		}
		
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		// Returns null when the data object has no Lifecycle table, which skips all conversion.
		if (dobj != null && dobj.containsTable("Lifecycle")) {
			String module = (String) dobj.getFirstValue("Lifecycle", "MODULE");

			LifeCycleTransientObject transientObj = LifeCycleUtil.getLifeCycleTransientObject(apiRequest);
			// The lifecycle's module is recorded on the request's transient object so later steps
			// in the same request can use it.
			transientObj.setLifeCycleModule(module);
			
			// For every operation except ADD, draft template association rows (ISDRAFT true) for
			// this lifecycle are removed from the data object before conversion. The bean then
			// carries only non-draft associations.
			if(!EntityOperation.ADD.equals(apiRequest.operation)){
				
				Long lcID = (Long)dobj.getFirstValue("Lifecycle", "LIFECYCLEID");
				
				Field templateAssociationField = LifeCycleUtil.getInstance(module).getTemplateAssociationField();
				String tableName = templateAssociationField.getTableName();
				
				Criteria delIdCrit = new Criteria( Column.getColumn(tableName, "LIFECYCLEID"),lcID,	QueryConstants.EQUAL);
				Criteria delDraftCrit = new Criteria( Column.getColumn(tableName, "ISDRAFT"), true, QueryConstants.EQUAL);
				delIdCrit = delIdCrit.and(delDraftCrit);
				// Drop draft template association rows before JSON conversion
				dobj.deleteRows(tableName, delIdCrit);
			}
			
			LifeCycleBean lcBean = (LifeCycleBean) super.convertToJSON(apiRequest, dobj);
			// Allowed values for the bean's templates are computed unless the skip flag is set, as
			// delete does before calling the default delete.
			if(!transientObj.getSkipAllowedValuesCheckInGET()) {
				JSONObject allowedValues = LifeCycleUtil.getInstance(module).getAllowedValues(lcBean.getTemplateIds());
			
				transientObj.setAllowedValues(allowedValues);
			}
			
			// For GET and DELETE, each transition is replaced with the full result of its own
			// transition GET, which receives the transient map. The new array is swapped in only
			// when it has as many entries as the original.
			if(EntityOperation.GET.equals(apiRequest.operation) || EntityOperation.DELETE.equals(apiRequest.operation)) {
				
				HashMap transientMap = LifeCycleUtil.getTransientObjectAsMap(apiRequest);//Transient object is passed on to the transition calls
			
				// Replace each transition with its full details
				JSONArray newTransitionArr = new JSONArray();
				JSONArray transitions = lcBean.getTransitions();
				
				if(transitions!=null) {
					
					for (int i = 0; i < transitions.length(); i++) 
					{
						TransitionBean transObj = (TransitionBean) transitions.getJSONObject(i);
						APIRequest transitionReq = SDPAPIUtil.invokeAPICall("transition",transObj.getId(),EntityOperation.GET,null,null,null,true,APIContext.getLoggedInUserId(),false,transientMap);
						JSONObject transitionObj = (JSONObject) transitionReq.er.getData();
						newTransitionArr.put(transitionObj);
					}
				}
				
				if(transitions != null && newTransitionArr.length() == transitions.length()) {
					lcBean.setTransitions(newTransitionArr);
				}
			}
			return lcBean;
		}
		return null;
	}

	
	@SuppressWarnings("unchecked") 
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject lifeCycleDO) throws Exception
	{

		// The transient object is read under "LIFECYCLE_TRANSIENT_OBJECT". It may be null, and
		// every use below checks for that.
		LifeCycleBean lifeCycleBean = (LifeCycleBean) apiRequest.inputData.getCurrentBeanObject();
		LifeCycleTransientObject transObj = (LifeCycleTransientObject) apiRequest.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT");
		lifeCycleBean.setUiAttributesAsString(lifeCycleBean.getUiAttributes());
		
		// Collect published templates that are no longer present in the draft
		
		ArrayList<Long> dissociatedTemplates = new ArrayList<Long>();
		
		if(lifeCycleDO!=null & lifeCycleDO.containsTable("RLC_Template_Association"))
		{
			// During publish, collects published template associations (ISDRAFT false) that have
			// no draft row with the same TEMPLATEID. For example, published rows for templates 5
			// and 7 with a draft row only for 5 give [7]. This runs on the data object as it
			// stands before the default edit logic.
			if(transObj !=null && "publish".equals(transObj.getConvenienceOperation()))
			{
				Criteria publishedRowCrit = new Criteria(Column.getColumn("RLC_Template_Association", "ISDRAFT"),false,QueryConstants.EQUAL);
				Iterator rowItr = lifeCycleDO.getRows("RLC_Template_Association",publishedRowCrit);
				if(rowItr!=null)
				{
					while(rowItr.hasNext())
					{
						Row publishedRow = (Row) rowItr.next();
						Long templateID = (Long) publishedRow.get("TEMPLATEID");
						
						Criteria draftCriteria = new Criteria(Column.getColumn("RLC_Template_Association", "ISDRAFT"),true,QueryConstants.EQUAL);
						draftCriteria = draftCriteria.and(new Criteria(Column.getColumn("RLC_Template_Association", "TEMPLATEID"),templateID,QueryConstants.EQUAL));
					
						if(lifeCycleDO.getRow("RLC_Template_Association",draftCriteria) == null)
						{
							dissociatedTemplates.add(templateID);
						}
					}
				}
			}
		}
		super.updateDOForEdit(apiRequest, lifeCycleDO);
		
		// Publishing stamps the current time in milliseconds and the acting user on the Lifecycle
		// row.
		if (transObj != null && "publish".equals(transObj.getConvenienceOperation())) {
			Row lcRow = lifeCycleDO.getRow("Lifecycle");
			lcRow.set("PUBLISHEDTIME", System.currentTimeMillis());
			lcRow.set("PUBLISHEDBY", apiRequest.userId);
			lifeCycleDO.updateRow(lcRow);

			// Template association changes, including the dissociated list, are left to the module
			// unless the bean has no associations or the transient object asks to skip them.
			if(lifeCycleBean.getTemplateAssociation() != null && !transObj.getSkipTemplateAssociationOperation())
			{
				LifeCycleUtil.getInstance(lifeCycleBean.getLifeCycleModule()).handleTemplateAssociationInPublish(lifeCycleBean, lifeCycleDO, dissociatedTemplates);
			}
		}
	}
	
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// Runs the default delete first. Extra cleanup happens only when the deleted bean is a
		// published lifecycle.
		super.handleDelete(entityDO, apiRequest, entityJSON);
		if(entityJSON != null) {
			LifeCycleBean lcBean = (LifeCycleBean) entityJSON;
			if(lcBean.getIsPublished()) {
				ArrayList<Long> transitionIds = new ArrayList<Long>();
				ArrayList<Long> ruleIds = new ArrayList<Long>();
				ArrayList<Long> actionIds = new ArrayList<Long>();

				// Gathers the ids of each transition, its before rule, its during and after rules,
				// and the action ids of the during and after rules.
				JSONArray transitionArr = lcBean.getTransitions();
				if(transitionArr!=null) {

					for (int i = 0; i < transitionArr.length(); i++) {
						TransitionBean transition = (TransitionBean) transitionArr.getJSONObject(i);
						WFRuleBean beforeRule = transition.getBeforeRule();
						if (beforeRule != null) {
							ruleIds.add(beforeRule.getId());
						}
						JSONArray duringRules = transition.getDuringRules();
						if (duringRules != null) {
							for (int j = 0; j < duringRules.length(); j++) {
								WFRuleBean rule = (WFRuleBean) duringRules.getJSONObject(j);
								ruleIds.add(rule.getId());
								actionIds.addAll(rule.getActionIds());
							}
						}
						JSONArray afterRules = transition.getAfterRules();
						if (afterRules != null) {
							for (int j = 0; j < afterRules.length(); j++) {
								WFRuleBean rule = (WFRuleBean) afterRules.getJSONObject(j);
								ruleIds.add(rule.getId());
								actionIds.addAll(rule.getActionIds());
							}
						}
						transitionIds.add(transition.getId());
					}
				}

				// Deletes in a fixed order: actions, then rules, then transitions, then the
				// lifecycle's nodes. Each delete matches its id list with an IN criteria.
				Criteria actionCrit = new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionIds.toArray(), QueryConstants.IN);
				ResourcesUtil.getInstance().delete(actionCrit);
				Criteria ruleCrit = new Criteria(Column.getColumn("WFRule", "RULEID"), ruleIds.toArray(), QueryConstants.IN);
				ResourcesUtil.getInstance().delete(ruleCrit);
				Criteria transitionCrit = new Criteria(Column.getColumn("Transition", "TRANSITIONID"), transitionIds.toArray(), QueryConstants.IN);
				ResourcesUtil.getInstance().delete(transitionCrit);
				Criteria nodeCrit = new Criteria(Column.getColumn("Node", "NODEID"), lcBean.getNodeIds().toArray(), QueryConstants.IN);
				ResourcesUtil.getInstance().delete(nodeCrit);
			}
		}
	}
	
	
	@Override
	public APIResult delete(APIRequest apiRequest)
	{
		// Sets the skip flag before the default delete, so the lifecycle's conversion to JSON in
		// this request skips the allowed-values lookup.
		LifeCycleTransientObject lcTransObj = LifeCycleUtil.getLifeCycleTransientObject(apiRequest);
		lcTransObj.setSkipAllowedValuesCheckInGET(true);
		return super.delete(apiRequest);
	}
	/**
	 * Always returns null. For "add" it stores a LifecycleHistory row whose DETAILS holds
	 * {"lifecycle":{"name":...}}. For "edit" it stores nothing directly and defers the field
	 * differences to the transient object.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String operationOwnerDisplayname, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
		
		if(operation!=null && operation.equals("add")) {
			JSONObject detailsJson = new JSONObject();
			JSONObject lcJson = new JSONObject();
			lcJson.put("name" , newBean.get("name"));
			detailsJson.put("lifecycle" ,lcJson);
			Row historyRow = new Row("LifecycleHistory");
			historyRow.set("LIFECYCLEID",id);
			historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
			historyRow.set("OPERATIONTIME", System.currentTimeMillis());
			historyRow.set("OPERATION", "LIFECYCLE ADDED");
			historyRow.set("DETAILS", detailsJson.toString());
			newdo.addRow(historyRow);
		}
		else if(operation!=null && operation.equals("edit")) {
			List<FieldDiff> historyDiffValues = getDiff(olddo,newdo);
			// The transient object comes from the request held in APIContext, not from a
			// parameter. Non-empty differences are recorded as "LIFECYCLE UPDATED" unless history
			// is skipped.
			LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
			if(historyDiffValues!=null && !historyDiffValues.isEmpty() && !lifeCycleTransObj.getSkipHistory())
			{
				LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj,"LIFECYCLE UPDATED",historyDiffValues,null);
			}
		}
		return null;
	}
}

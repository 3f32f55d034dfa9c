/*
 * Supplies the request-specific hooks that LifeCycleExecutor calls while moving a request through
 * its life cycle. These hooks read and write the life cycle, the current transition and the
 * status, check mandatory fields and rule criteria, and record history. Almost every hook branches
 * on applyOnBean, working either on the WorkOrder bean from getNewEntityJSON or on rows of the
 * WorkOrderToLifecycle and WorkOrderStates tables in the new entity DataObject. The mandatory
 * checks for tasks and dependent requests leave their results in instance fields, which callers
 * read afterwards through the getters. When a thread-local internal operation is set, role and
 * rule validation before the transition are skipped and failures are written once to the request
 * history.
 */
package com.calvodex.servicedesk.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.setup.workflow.action.ActionDispatcher;
import com.calvodex.servicedesk.setup.workflow.action.ActionDispatcherImpl;
import com.calvodex.servicedesk.setup.workflow.entitydata.RequestEntityData;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestLifeCycleExecutor extends LifeCycleExecutor{
	private static Logger logger = Logger.getLogger(RequestLifeCycleExecutor.class.getName());
	
	/**
	 * Filled by the first getTemplateJSON call and then returned by every later call, whatever
	 * template ID or operation mode those calls pass.
	 */
	private JSONObject templateFieldsJSON;
	
	// results of the last mandatory checks, exposed to callers through the getters below
	private Boolean isDependencyReqClosedFailure = false;
	/**
	 * Set only by the UPDATE check of the tasks field in isMandatoryCriteriaSatisfied, so it stays
	 * false until that check has run.
	 */
	private Boolean isAssociatedTasksClosed = false;
	/**
	 * Null until the first tasks check. Each tasks check replaces it with a new list handed to
	 * checkClosureForAssociatedTasks.
	 */
	private ArrayList openTasksList;
	/**
	 * Assigned only when the dependency check fails. A later passing check leaves an earlier value
	 * in place.
	 */
	private JSONArray depends_on_requests;
	
	public Boolean throwSDExceptionForMandFailure = true; // when false, mandatory failures raise an SDPAPIException instead
	/**
	 * Used only on the SDPAPIException path: the failed field names are replaced by their
	 * localized labels from the request template.
	 */
	public Boolean returnI18NValuesForException = false;
	/**
	 * Rows of WorkOrderHistoryDiff that match this criteria are deleted before
	 * persistLifeCycleHistory stores the update history.
	 */
	public Criteria criteriaToSkipHistory = null;
	
	/**
	 * Enables the priority matrix and SLA steps in processEntitySpecificFlows, and only when both
	 * old and new DataObjects are present.
	 */
	public Boolean processRequestFlowsInDuring = false;
	
	/**
	 * Becomes true only when addWOHistory returns a row set, so a failed insert lets a later
	 * failure try again.
	 */
	private Boolean failureHistoryAdded = false; // for internal operations, we add only one LIFE_CYCLE_FAILURE activity in history

	/**
	 * Used with no logged-in user; each constructor sets the action executor module to Request
	 * before checking for an internal operation.
	 */
	public RequestLifeCycleExecutor(EntityOperation currentEntityOperation) {
		super(currentEntityOperation, null, "request", null);
		actionExecutorModuleName = "Request";
		skipBeforeForInternalOperations();
	}
	
	public RequestLifeCycleExecutor(EntityOperation currentEntityOperation, LifeCycleInstanceData lifeCycleData) {
		super(currentEntityOperation, lifeCycleData, "request", null);
		actionExecutorModuleName = "Request";
		skipBeforeForInternalOperations();
	}
	
	/**
	 * Lets the caller choose the exception type for mandatory failures and supply the user whose
	 * template view is used for field lookups.
	 */
	public RequestLifeCycleExecutor(EntityOperation currentEntityOperation, Boolean throwSDExceptionForMandFailure, Long loggedInUserID) {
		super(currentEntityOperation, null, "request", loggedInUserID);
		actionExecutorModuleName = "Request";
		this.throwSDExceptionForMandFailure = throwSDExceptionForMandFailure;
		skipBeforeForInternalOperations();
	}
	
	/**
	 * Any non-null internal operation in the thread-local turns both skip flags on; nothing here
	 * turns them back off.
	 */
	private void skipBeforeForInternalOperations() {
		WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOp = WorkOrderAPIUtil.getInternalOperationFromThreadLocal();
		if(internalOp != null) {
			skipBeforeRoleValidation = true;
			skipBeforeRuleValidation = true;
		}
	}

	/**
	 * These getters only reflect results after validation has run isMandatoryCriteriaSatisfied on
	 * an UPDATE.
	 */
	public Boolean getIsDependencyReqClosedFailure() {
		return isDependencyReqClosedFailure;
	}

	public Boolean getIsAssociatedTasksClosed() {
		return isAssociatedTasksClosed;
	}

	public ArrayList getOpenTasksList() {
		return openTasksList;
	}

	public JSONArray getDependsOnRequests() {
		return depends_on_requests;
	}
	
	@Override
	protected Boolean validateMandatoryFields(Boolean throwExceptionForFailure) throws ServiceDeskException, SDPAPIException, Exception {
		// Passing false keeps the parent from throwing, so this method alone decides between
		// returning, an SDPAPIException and the negate exception.
		Boolean isRLCMandFieldsFilled = super.validateMandatoryFields(false);		
		if(isRLCMandFieldsFilled == false) {
			// When the caller does not want an exception, nothing is written to history and the
			// result is returned as is.
			if(throwExceptionForFailure == false) {
				return false;
			}
			// Written before either exception, so an internal operation records the failure
			// whichever exception type follows.
			addFailureToHistory("common.mandatory.fields.notfilled", null, null);
			// For API callers the raw field names, or their localized labels, travel with code
			// 4012 inside the SDPAPIException.
			if(throwSDExceptionForMandFailure == false) {
				ArrayList failedFieldsList = failedMandatoryFields;
				if(returnI18NValuesForException) {
					failedFieldsList = getI18nedListForFields(failedMandatoryFields);
				}
				throw new SDPAPIException("api.validation.mandatory", 4012, failedFieldsList);
			}
			// Otherwise the localized labels are joined into one string and placed in the message
			// with code 80003.
			String mandatoryFieldsListStr = getI18nedStringForFields(failedMandatoryFields);
			throwNegateException("sdp.admin.zreports.fill.mandatory.fields.error.message", new Object[]{mandatoryFieldsListStr}, Integer.valueOf(80003));
		}
		return isRLCMandFieldsFilled;
	}

	@Override
	protected Boolean isMandatoryCriteriaSatisfied(String fieldName, Long templateID) throws Exception {
		
		// On UPDATE, tasks, depends_on_requests and worklog are judged by stored data rather than
		// by a field value. On ADD they fall through to the parent check.
		if(currentEntityOperation == EntityOperation.UPDATE && fieldName.equals("tasks")){
			// The request ID comes from the bean or from the DataObject, depending on applyOnBean.
			// The same pattern repeats in the branches below.
			Long woID = null ;
			if(applyOnBean) {
				woID = ((WorkOrder) entityData.getNewEntityJSON()).getWorkOrderID();
			}
			else {
				woID = ((RequestEntityData) entityData).getEntityIDFromDO(entityData.getNewEntityDO());
			}
			
			// A fresh list for each check keeps open tasks from a previous run out of the result.
			openTasksList = new ArrayList();
			isAssociatedTasksClosed = WorkOrderUtil.getInstance().checkClosureForAssociatedTasks(woID.toString(),openTasksList);
			
			return isAssociatedTasksClosed;
		}
		
		
		if(currentEntityOperation == EntityOperation.UPDATE && fieldName.equals("depends_on_requests")){
			Long woID = null ;
			if(applyOnBean) {
				woID = ((WorkOrder) entityData.getNewEntityJSON()).getWorkOrderID();
			}
			else {
				woID = ((RequestEntityData) entityData).getEntityIDFromDO(entityData.getNewEntityDO());
			}
			Boolean hasDependency = false;
			
			// The HASDEPENDENCY flag decides whether the dependency lookup is made at all.
			if(applyOnBean) {
				hasDependency = ((WorkOrder) entityData.getNewEntityJSON()).getHasDependency();
			}
			else {
				hasDependency = (Boolean) entityData.getNewEntityDO().getFirstValue("WorkOrder", "HASDEPENDENCY");
			}
			
			if(hasDependency) {
				ArrayList<Long> dependsOnRequests =  RequestDependencyUtil.getInstance().getDependsOnRequestIds(woID);
				JSONArray depends_on_requestsArr = new JSONArray();
				// The array collects details of the dependent requests while their statuses are
				// checked. The result is negated because the field records failure, not success.
				isDependencyReqClosedFailure = !WorkOrderAPIUtil.getInstance().checkDependencyRequestStatus(dependsOnRequests, depends_on_requestsArr);
				// keep the unresolved dependencies for callers
				if(isDependencyReqClosedFailure) {
					depends_on_requests = depends_on_requestsArr;
					return false;
				}
			}
			// True when the request has no dependency or every dependency passed the status check.
			return true;
		}
		
		if(currentEntityOperation == EntityOperation.UPDATE && fieldName.equals("worklog")){
			Long woID = null ;
			if(applyOnBean) {
				woID = ((WorkOrder) entityData.getNewEntityJSON()).getWorkOrderID();
			}
			else {
				woID = ((RequestEntityData) entityData).getEntityIDFromDO(entityData.getNewEntityDO());
			}
			// A worklog counts as filled only if at least one WorkOrderToCharge row exists for
			// this request ID.
			DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woID, QueryConstants.EQUAL));
			if(reqChargeDO != null && !reqChargeDO.isEmpty() && reqChargeDO.containsTable("WorkOrderToCharge")) {
				return true;
			}
			return false;
		}
		
		// Resolution is checked under the key resolution.content rather than under its own name.
		if(fieldName.equals("resolution")) {
			return super.isMandatoryCriteriaSatisfied("resolution.content", templateID);
		}
		return super.isMandatoryCriteriaSatisfied(fieldName, templateID);
	}
	
	@Override
	protected boolean matches(DataObject dataObject, Criteria criteria) throws Exception {
		// The rule runs on a copy that also carries requester data. When the request has a queue,
		// the matching QueueDefinition row is added so that criteria on queue columns can match.
		DataObject woDO = ((RequestEntityData) entityData).getEntityDOWithRequesterData(dataObject); // includes requester information
		if(woDO.containsTable("WorkOrder_Queue")){
			Long woGroupID = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
			DataObject queueDefinition = QueueUtil.getInstance().getAllQueuesDO(-1L);

			if(queueDefinition != null && queueDefinition.containsTable("QueueDefinition")){
				Row qRow = queueDefinition.getRow("QueueDefinition",new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), woGroupID, QueryConstants.EQUAL, false));
				if(qRow != null){
					// If no queue definition matches the ID, the rule is evaluated without it.
					woDO.addRow(qRow);
				}
			}
		}
		return WorkOrderUtil.getInstance().matchesRule(woDO, criteria);
	}
	
	@Override
	protected ActionDispatcher getActionDispatcherInstance(){
		try {
			// EXECUTE_AFTER selects the life_cycle_post executor. Every other transition state
			// selects life_cycle_pre.
			String executor = LifeCycleExecutor.TRANSITION_STATE.EXECUTE_AFTER == currentStateOfTransition ? "life_cycle_post" : "life_cycle_pre";
			Boolean isServiceCatalog = false;
			if(applyOnBean) {
				isServiceCatalog = ((WorkOrder) entityData.getNewEntityJSON()).getIsServiceRequest();
			}
			else {
				isServiceCatalog = ((RequestEntityData) entityData).checkIsCatalogTemplateFromDO(entityData.getNewEntityDO());
			}
			// Service catalog requests get their own dispatcher module, so their actions are kept
			// apart from those of ordinary requests.
			String moduleNameForDispatcher = isServiceCatalog ? "ServiceRequest" : "Request";
			return ActionDispatcherImpl.getNewInstanceForActionDispatcher(moduleNameForDispatcher, executor);
		} catch (Exception ex) {
			// Any failure is logged and null is returned, so callers receive no dispatcher rather
			// than an exception.
			logUnknownException(ex);
			return null;
		}
	}
	
	@Override
	protected void storeLifeCycleToEntity() throws Exception {
		// A null ID, when no life cycle data is loaded, detaches the request from any life cycle.
		Long lifeCycleID = lifeCycleData != null ? lifeCycleData.getLifeCycleBean().getId() : null;
		if(applyOnBean) {
			WorkOrder woBean = (WorkOrder) entityData.getNewEntityJSON();
			woBean.setLifeCycleID(lifeCycleID);
		}
		else {
			DataObject woDO = entityData.getNewEntityDO();
			// A WorkOrderToLifecycle row is created only when there is a life cycle to attach. A
			// missing row with a null ID needs no change.
			if(!woDO.containsTable("WorkOrderToLifecycle")) {
				if(lifeCycleID != null) {
					com.adventnet.persistence.Row woToLifeCycleRow = new com.adventnet.persistence.Row("WorkOrderToLifecycle");
					woToLifeCycleRow.set("WORKORDERID", woDO.getFirstValue("WorkOrder", "WORKORDERID"));
					woToLifeCycleRow.set("LIFECYCLEID", lifeCycleID);
					woDO.addRow(woToLifeCycleRow);
				}
			}
			else {
				woDO.set("WorkOrderToLifecycle", "LIFECYCLEID", lifeCycleID);
				// Removing the life cycle also clears the current transition, so no transition is
				// left pointing into a detached life cycle.
				if(lifeCycleID == null) {
					woDO.set("WorkOrderToLifecycle", "CURRENT_TRANSITION_ID", null);
				}
			}
		}
	}
	
	@Override
	protected void storeCurrentTransitionToEntity(TransitionBean currentTransition) throws Exception {
		Long currentTransitionID = currentTransition != null ? currentTransition.getId() : null;
		if(applyOnBean) {
			WorkOrder woBean = (WorkOrder) entityData.getNewEntityJSON();
			woBean.setCurrentTransitionID(currentTransitionID);
		}
		else {
			DataObject woDO = entityData.getNewEntityDO();
			// In DataObject mode the transition is only written onto an existing
			// WorkOrderToLifecycle row; no row is created here.
			if(woDO.containsTable("WorkOrderToLifecycle")) { 
				woDO.set("WorkOrderToLifecycle", "CURRENT_TRANSITION_ID", currentTransitionID);
			}
		}
	}
	
	@Override
	protected TransitionBean getCurrentTransitionForEntity() throws Exception {
		// In bean mode the stored ID is resolved through the loaded life cycle's transition map.
		// With no ID the result is null.
		if(applyOnBean) {
			WorkOrder woBean = (WorkOrder) entityData.getNewEntityJSON();
			Long currentTransitionID = woBean.getCurrentTransitionID();
			if(currentTransitionID != null) {
				return lifeCycleData.getTransitionBeanFromMap(currentTransitionID);
			}
		}
		else {
			DataObject woDO = entityData.getNewEntityDO();
			return getCurrentTransitionForEntity(woDO);
		}
		return null;
	}	
	
	/**
	 * Also used by getNextResumeStatus with a DataObject passed in. The ID is always resolved
	 * against this executor's lifeCycleData, so that must be loaded first.
	 */
	private TransitionBean getCurrentTransitionForEntity(DataObject woDO) throws Exception {
		if(woDO.containsTable("WorkOrderToLifecycle")) {
			Long currentTransitionID = (Long) woDO.getFirstValue("WorkOrderToLifecycle", "CURRENT_TRANSITION_ID");
			if(currentTransitionID != null) {
				return lifeCycleData.getTransitionBeanFromMap(currentTransitionID);
			}
		}
		return null;
	}
	
	@Override
	protected void resetEntityToNodeEntityID(Long newStatusID) throws Exception {
		if(applyOnBean) {
			WorkOrder woBean = (WorkOrder) entityData.getNewEntityJSON();
			woBean.setStatusID(newStatusID);
		}
		else {
			DataObject woDO = entityData.getNewEntityDO();
			woDO.set("WorkOrderStates", "STATUSID", newStatusID);
		}
	}
	
	@Override
	protected void executeEndTransition(Long oldNodeEntityID, Long newNodeEntityID) throws Exception{
		// Flows run when the request reaches the END state.
		if(currentStateOfTransition == LifeCycleExecutor.TRANSITION_STATE.EXECUTE_AFTER) {
			// Only the EXECUTE_AFTER state reaches this point; it logs the request ID and starts
			// no flows.
			Long woID = null;
			if(applyOnBean) {
				woID = ((WorkOrder) entityData.getNewEntityJSON()).getWorkOrderID();
			}
			else {
				woID = ((RequestEntityData) entityData).getEntityIDFromDO(entityData.getNewEntityDO());
			}
			logger.log(Level.INFO, "Request {0} has reached the end of its life cycle.", woID);
		}
	}


	@Override
	protected Boolean isFieldPresentInTemplate(String fieldName, Long templateID) throws Exception {
		// replaceFirst treats its pattern as a regular expression, so the dot removes any one
		// character after udf_fields; for example, udf_fields.txt_code becomes txt_code.
		if(fieldName.startsWith("udf_fields")) {
			fieldName = fieldName.replaceFirst("udf_fields.", "");
		}
		else if(fieldName.startsWith("resolution") || fieldName.equals("tasks") || fieldName.equals("worklog")  || fieldName.equals("depends_on_requests")) {
			return true;
		}
		if(getTemplateJSON(templateID).has(fieldName)) {
			return true;
		}
		return false;
	}
	
	private JSONObject getTemplateJSON(Long templateID) throws Exception {
		// ADD loads the template's add view; every other operation loads the edit view.
		String mode = currentEntityOperation == EntityOperation.ADD ? "add" : "edit";
		if(templateFieldsJSON == null) {
			String userType = HdServiceDeskUtil.getInstance().getUserType(this.loggedInUserID);
			// The system user is treated as a technician, so that technician template fields apply
			// to it.
			if(this.loggedInUserID != null && this.loggedInUserID.equals(HdServiceDeskUtil.getInstance().getSystemUser())) {
				userType = "Technician";
			}
			templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, this.loggedInUserID, mode, userType);
		}
		return templateFieldsJSON;
	}
	
	@Override
	protected String getI18nedStringForFields(ArrayList<String> fields) throws Exception {
		// The localized labels are joined into one string by makeString. Null input gives null.
		ArrayList<String> i18nedList = getI18nedListForFields(fields);
		if(i18nedList != null) {
			return StringUtil.getInstance().makeString(i18nedList.toArray(new String[0]));
		}
		return null;
	}
	
	protected ArrayList<String> getI18nedListForFields(ArrayList<String> fields) throws Exception {
		if(fields != null) {
			// Reuses the cached template fields. Only when nothing is cached yet is the template
			// ID read from the new entity and the fields loaded, which also fills the cache.
			JSONObject templateFields = this.templateFieldsJSON;
			if(templateFields == null) {
				Long templateID = null;
				if(applyOnBean) {
					templateID = entityData.getTemplateIDFromJSON(entityData.getNewEntityJSON());
				}
				else {
					templateID = entityData.getTemplateIDFromDO(entityData.getNewEntityDO());
				}
				templateFields = getTemplateJSON(templateID);
			}
			return WorkOrderAPIUtil.getInstance().getI18nedListForFields(fields, templateFields, this.loggedInUserID);
		}
		return null;
	}
	
	/**
	 * Picks the status a request should move to when it resumes, or null when none is found. A
	 * pending status without a stop clock returns null at once. A non-pending status connected to
	 * End returns the first outgoing target that is a pending status. Other cases return the
	 * source status of the stored transition, if it is pending without a stop clock and the
	 * current status leads back to it.
	 */
	public Long getNextResumeStatus(LifeCycleInstanceData rlcData, Long currentStatusID, DataObject woDO) throws Exception{
		Long nextStatusID = null;
		Boolean isCurrentStatusPending = HdServiceDeskUtil.getInstance().getIsPending(currentStatusID);
		Boolean isCurrentStatusStopClock = HdServiceDeskUtil.getInstance().getStatusStopClock(currentStatusID);
		if(isCurrentStatusPending == false || (isCurrentStatusPending && isCurrentStatusStopClock)){
			
			ArrayList<Long> nodeEntityIdsConnectedToEnd = rlcData.getNodeEntityIdsConnectedToEnd();
			// Only a non-pending status that is also connected to End takes the first branch.
			// Every other status that passes the outer test takes the else branch.
			Boolean isCurrentStatusConnnectedToEnd = nodeEntityIdsConnectedToEnd.contains(currentStatusID);
			//for custom statuses that are connected from start and not pending and not connected to end, next statuschange from custom status cannot be handled
			if(isCurrentStatusPending == false && isCurrentStatusConnnectedToEnd) {
				ArrayList<TransitionBean> transitionArr = rlcData.getOutgoingTransitions(currentStatusID);
				if(transitionArr != null) {
					for (int i = 0; i < transitionArr.size(); i++) {
						Long tempStatusID = rlcData.getNodeEntityID(transitionArr.get(i).getTargetNodeID());
						// Start and End node entity IDs are skipped, and the first pending target
						// in transition order wins. For example, if status 5 has outgoing targets
						// End and status 7, with 7 pending, the result is 7.
						if(tempStatusID != null && !tempStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id")) && !tempStatusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) && HdServiceDeskUtil.getInstance().getIsPending(tempStatusID)) {//check for transitions that lead to a pending state
							nextStatusID = tempStatusID;
							break;
						}
					}
				}

			}
			else {
				//From pending status, get next non pending status for the current workflow instance.
				//When a pending status is not stop clock, there could be multiple next states and only one transition
				//from these will be taken. From that transition, get the next status to figure out the next status data
				TransitionBean existingTransition = getCurrentTransitionForEntity(woDO);
				// The stored transition is read from the passed DataObject's WorkOrderToLifecycle
				// row, not from the executor's entity.
				if(existingTransition != null) {
					Long tempStatusID = rlcData.getNodeEntityID(existingTransition.getSourceNodeID());
					// The status this transition came from must not be Start, and must be pending
					// with no stop clock.
					if(tempStatusID != null && !tempStatusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) && HdServiceDeskUtil.getInstance().getIsPending(tempStatusID) && !HdServiceDeskUtil.getInstance().getStatusStopClock(tempStatusID)) {
						ArrayList<TransitionBean> transitionArr = rlcData.getOutgoingTransitions(currentStatusID);
						if(transitionArr != null) {
							for (int i = 0; i < transitionArr.size(); i++) {
								// It is chosen only if one of the current status's outgoing
								// transitions leads back to it.
								if(tempStatusID.equals(rlcData.getNodeEntityID(transitionArr.get(i).getTargetNodeID()))) {
									nextStatusID = tempStatusID;
									break;
								}
							}
						}
					}
				}
			}
		}
		return nextStatusID;
	}
	
	@Override
	protected void addFailureToHistory(String reasonI18Nkey, Object[] params, JSONObject actionInfoJSON) {
		try {
			// Only UPDATE operations write this history, and only once for each executor, through
			// failureHistoryAdded.
			if(currentEntityOperation == EntityOperation.UPDATE && failureHistoryAdded == false) {
				WorkOrderAPIUtil.INTERNAL_OPERATIONS currentInternalOperation = WorkOrderAPIUtil.getInternalOperationFromThreadLocal();
				if(currentInternalOperation != null) {
					// failure is due to an internal operation
					if(actionInfoJSON == null) {
						// Without action info from the caller, the map from fetchActionInfoMap
						// describes the action.
						actionInfoJSON = new JSONObject(fetchActionInfoMap());
					}
					Long woID = null;
					if(applyOnBean) {
						woID = ((WorkOrder) entityData.getNewEntityJSON()).getWorkOrderID();
					}
					else {
						woID = ((RequestEntityData) entityData).getEntityIDFromDO(entityData.getNewEntityDO());
					}
					JSONObject lifeCycleFailureDescriptionJSON = new JSONObject();
					lifeCycleFailureDescriptionJSON.put("ACTION_INFO_JSON", actionInfoJSON);
					lifeCycleFailureDescriptionJSON.put("LIFE_CYCLE_FAILURE_REASON", reasonI18Nkey);
					JSONArray paramsArr = new JSONArray();
					if(params != null && params.length > 0) {
						for (int i = 0; i < params.length; i++) {
							paramsArr.put(params[i]);
						}
					}
					// The params key is written only when at least one parameter was given.
					if(paramsArr.length() > 0)
						lifeCycleFailureDescriptionJSON.put("LIFE_CYCLE_FAILURE_REASON_PARAMS", paramsArr);
					// The source records which internal operation caused the failure, using that
					// operation's own i18n key.
					lifeCycleFailureDescriptionJSON.put("LIFE_CYCLE_FAILURE_SOURCE", currentInternalOperation.getI18NKeyForOperationDescription());
					
					//suspending the running transaction
		            Transaction txn = null;
		            // The running transaction is suspended, so the history insert is not part of
		            // it and is not undone if that transaction rolls back.
		            if (ResourcesUtil.getInstance().getUserTransaction() != null && ResourcesUtil.getInstance().getUserTransaction().getTransaction()!=null) {
		                txn = ResourcesUtil.getInstance().getUserTransaction().suspend();
		            }
		            try{
		            	// The entry is recorded under the system user, not under the logged-in
		            	// user.
		            	DataObject addedHistoryDO = WorkOrderUtil.getInstance().addWOHistory(HdServiceDeskUtil.getInstance().getSystemUser(), woID, "LIFE_CYCLE_FAILURE", lifeCycleFailureDescriptionJSON.toString());
		            	if(addedHistoryDO != null) {
		            		failureHistoryAdded = true;
		            	}
		            }//finally resuming the suspended transaction
		            finally {
		                // The transaction is resumed in finally, so it comes back even if the
		                // history insert throws.
		                if (txn != null) {
		                	ResourcesUtil.getInstance().getUserTransaction().resume(txn);
		                }
		            }
				}
			}
		} catch (Exception e) {
			// Every exception is caught and logged here, so recording the failure can never stop
			// the caller's failure handling.
			super.logUnknownException(e);
			e.printStackTrace();
		}
	}
	
	@Override
	protected Long getOldNodeEntityIDFromEntityData() throws Exception{
		Long statusID = null;
		if(applyOnBean) {
			statusID = ((RequestEntityData) entityData).getStatusIDFromJSON(entityData.getOldEntityJSON());
		}
		else {
			statusID = ((RequestEntityData) entityData).getStatusIDFromDO(entityData.getOldEntityDO());
			
		}
		return statusID;
	}
	
	@Override
	protected void persistLifeCycleHistory() {
		try {
			// History is written only when both old and new DataObjects exist; bean-mode updates
			// write nothing here.
			if(entityData.getOldEntityDO() != null && entityData.getNewEntityDO() != null) {
				Long woID = ((RequestEntityData) entityData).getEntityIDFromDO(entityData.getNewEntityDO());
				DataObject rlcHistoryDO = ResourcesUtil.getInstance().constructDataObject();
				DataObject workflowHistoryDO = entityData.getHistoryDO();
				if(workflowHistoryDO != null && !workflowHistoryDO.isEmpty()) {
					// Workflow history rows from entityData and the request's own update history
					// go into one DataObject, so a single add call stores both.
					rlcHistoryDO.append(workflowHistoryDO);
				}
				DataObject updatedWOHistoryDO = ResourcesUtil.getInstance().constructDataObject();
				Row historyUpdateRow = WorkOrderUtil.getInstance().createHistoryRow(woID, loggedInUserID, "UPDATE");
				updatedWOHistoryDO.addRow(historyUpdateRow);
				// The diff rows are built from the new DataObject, using the group ID of the old
				// one.
				WorkOrderUtil.getInstance().getUpdatedData(entityData.getNewEntityDO(), updatedWOHistoryDO, entityData.getGroupID(entityData.getOldEntityDO()));
				if(updatedWOHistoryDO.containsTable("WorkOrderHistoryDiff")){
					if(criteriaToSkipHistory != null) {
						try{
							updatedWOHistoryDO.deleteRows("WorkOrderHistoryDiff", criteriaToSkipHistory);
						}catch (Exception e) {
							logUnknownException(e);
						}
					}
					// Checked again because the delete may have removed every diff row. In that
					// case the UPDATE history row is not stored either.
					if(updatedWOHistoryDO.containsTable("WorkOrderHistoryDiff")){
						// Both tables get the HISTORYID of the created row, so the diff rows link
						// to their history entry.
						updatedWOHistoryDO.set("WorkOrderHistory", "HISTORYID", historyUpdateRow.get("HISTORYID"));
		        		updatedWOHistoryDO.set("WorkOrderHistoryDiff", "HISTORYID", historyUpdateRow.get("HISTORYID"));
		        		rlcHistoryDO.append(updatedWOHistoryDO);
		            }
				}
				
				if(rlcHistoryDO != null && !rlcHistoryDO.isEmpty()) {
					// Nothing is added when neither workflow history nor diffs remain. Any
					// exception in this method is only logged.
					ResourcesUtil.getInstance().add(rlcHistoryDO);
				}
			}
		}catch (Exception e) {
			super.logUnknownException(e);
		}
	}
	

	@Override
	protected void processEntitySpecificFlows() throws Exception {
		if(processRequestFlowsInDuring && entityData.getNewEntityDO() != null && entityData.getOldEntityDO() != null) {
			// The priority matrix is applied to the new DataObject before the SLA lookup runs on
			// it.
			WorkOrderUtil.getInstance().applyPriorityMatrix(entityData.getNewEntityDO());
			WorkOrderUtil.getInstance().getSLAID(entityData.getNewEntityDO());
		}
	}
	
}

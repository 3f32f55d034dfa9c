package com.calvodex.servicedesk.lifecycle;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WFRuleActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.actionplugin.ActionData;
import com.calvodex.servicedesk.actionplugin.SDPScriptExecutor;
import com.calvodex.servicedesk.setup.workflow.action.ActionDispatcher;
import com.calvodex.servicedesk.setup.workflow.entitydata.EntityData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract class to handle Life Cycle execution for a module
 */
public abstract class LifeCycleExecutor implements LifeCycleInstance{

	//LifeCycle Executor supporting classes
	private static Logger logger = Logger.getLogger(LifeCycleExecutor.class.getName());
	
	//LifeCycle Executor supporting attributes
	protected LifeCycleInstanceData lifeCycleData = null;
	/**
	 * The status before and after the change, as node entity ids. Each execute and test call
	 * overwrites them.
	 */
	protected Long sourceNodeEntityID = null;
	protected Long targetNodeEntityID = null;
	
	protected EntityData entityData = null;
	protected String module = null;
	protected EntityOperation currentEntityOperation = null;
	protected TransitionBean currentTransition = null;
	protected String actionExecutorModuleName = null;
	
	/**
	 * Compared against the system user to decide whether before checks apply.
	 */
	public Long loggedInUserID = null;
	
	//Enum indicates at what stage of transition are we
	protected enum TRANSITION_STATE {
		EXECUTE_BEFORE, EXECUTE_DURING, EXECUTE_AFTER, TEST_BEFORE_CONDITIONS, TEST_DURING_CONDITIONS
	}
	protected TRANSITION_STATE currentStateOfTransition = null;
	
	//Flags for handling life cycle execution
	public Boolean applyOnBean = true;
	public Boolean canResetToDefaultForInvalidTransition = false;
	public Boolean resetLifeCycle = false;
	public Boolean skipMandatoryValidation = false;
	public Boolean skipDuringRulesValidation = false;
	public Boolean skipBeforeRoleValidation = false;
	public Boolean skipBeforeRuleValidation = false;
	public Boolean ignoreNewValueForInvalidTransition = false;
	public Boolean skipLifeCycle = false;
	public Boolean persistLifeCycleHistory = false;
	
	protected Boolean isNodeEntityIdResetToStart = false;
	protected Boolean isNodeEntityIdChangeIgnored = false;
	protected Boolean isBeforeRoleCriteriaSatisfied = false;
	protected Boolean isBeforeConditionsSatisfied = false;
	protected Boolean isDuringMandatoryFieldsFilled = false;
	protected Boolean isDuringConditionsSatisfied = false;
	protected Boolean isDuringSuccessful = false;
	/**
	 * Filled by validateMandatoryFields and kept for the life of the instance.
	 */
	protected ArrayList<String> failedMandatoryFields = new ArrayList<String>();
	protected Boolean isEndOfLifeCycle = false;
	
	private static final HashMap<String, String> NOTIFICATION_MODULE_NAME = new HashMap<String, String>()
	{{
		put("request", "WORKORDER");
	}};
	
	/**
	 * Constructor for the class
	 * @param currentEntityOperation
	 * @param lifeCycleData
	 * @param module
	 * @param loggedInUserID
	 */
	public LifeCycleExecutor(EntityOperation currentEntityOperation, LifeCycleInstanceData lifeCycleData, String module, Long loggedInUserID)
	{
		this.currentEntityOperation = currentEntityOperation;
		this.lifeCycleData = lifeCycleData;
		this.module = module;
		
		// Fallback order: the caller's id, then the current user, then the system user. If lookup
		// throws, the field stays null.
		if (loggedInUserID == null) {
			try {
				loggedInUserID = HdServiceDeskUtil.getInstance().getUserId();
				if(loggedInUserID == null) {
					loggedInUserID = HdServiceDeskUtil.getInstance().getSystemUser();
				}
				
			} catch (Exception e) {
				logUnknownException(e);
				e.printStackTrace();
			}
		}
		this.loggedInUserID = loggedInUserID;
	}
	
	/**
	 * Returns the life cycle instance data
	 * @return LifeCycleInstanceData
	 */
	public LifeCycleInstanceData getLifeCycleInstanceData(){
		return lifeCycleData;
	}
	
	/**
	 * Returns the value of the flag isNodeEntityIdResetToStart
	 * @return Boolean
	 */
	public Boolean getIsNodeEntityIdResetToStart()
	{
		return this.isNodeEntityIdResetToStart;
	}
	
	/**
	 * Returns the value of the flag isNodeEntityIdChangeIgnored
	 * @return Boolean
	 */
	public Boolean getIsNodeEntityIdChangeIgnored()
	{
		return this.isNodeEntityIdChangeIgnored;
	}
	
	/**
	 * Returns the value of the flag isBeforeRoleCriteriaSatisfied
	 * @return Boolean
	 */
	public Boolean getIsBeforeRoleCriteriaSatisfied()
	{
		return this.isBeforeRoleCriteriaSatisfied;
	}
	
	/**
	 * Returns the value of the flag isBeforeConditionsSatisfied
	 * @return Boolean
	 */
	public Boolean getIsBeforeConditionsSatisfied()
	{
		return this.isBeforeConditionsSatisfied;
	}
	
	/**
	 * Returns the value of the flag isDuringMandatoryFieldsFilled
	 * @return Boolean
	 */
	public Boolean getIsDuringMandatoryFieldsFilled()
	{
		return this.isDuringMandatoryFieldsFilled;
	}
	
	/**
	 * Returns the value of the flag isDuringConditionsSatisfied
	 * @return Boolean
	 */
	public Boolean getIsDuringConditionsSatisfied()
	{
		return this.isDuringConditionsSatisfied;
	}
	
	/**
	 * Returns the list of failed mandatory fields
	 * @return ArrayList<String>
	 */
	public ArrayList getFailedMandatoryFields()
	{
		return this.failedMandatoryFields;
	}
	
	/**
	 * Returns the value of the flag isEndOfLifeCycle
	 * @return Boolean
	 */
	public Boolean getIsEndOfLifeCycle()
	{
		return this.isEndOfLifeCycle;
	}
	
	/**
	 * Determines whether a lifecycle is associated or not for the module
	 * @return Boolean - true or false
	 */
	@Override
	public Boolean hasLifeCycle()
	{
		if(!skipLifeCycle && lifeCycleData != null)
		{
			LifeCycleBean lifeCycleBean = lifeCycleData.getLifeCycleBean();
			// Only lifecycles that are both published and enabled restrict the entity.
			return lifeCycleBean != null && lifeCycleBean.getIsPublished() && lifeCycleBean.getIsEnabled(); //Only life cycles which are published and enabled has to be validated
		}
		return false;
	}
	
	/**
	 * Initializes the life cycle instance data based on the old and new values of template and life cycle
	 * @throws ServiceDeskException 
	 * @throws Exception 
	 */
	protected void initLifeCycleInstanceData() throws ServiceDeskException, Exception
	{
		if(entityData != null)
		{
			Long newTemplateID = null;
			// applyOnBean selects the JSON/bean form of the entity data throughout this class.
			// Otherwise the DataObject form is used.
			if(applyOnBean) {
				newTemplateID = entityData.getTemplateIDFromJSON(entityData.getNewEntityJSON());
			}
			else
			{
				newTemplateID = entityData.getTemplateIDFromDO(entityData.getNewEntityDO());
			}
			
			//Fetch life cycle data only for Add/Update operations
			if(currentEntityOperation == EntityOperation.ADD) //Get life cycle instance data associated with the template for add operation - not considering group here
			{
				lifeCycleData = LifeCycleUtil.getInstance(module).getLifeCycleInstanceDataForTemplate(newTemplateID); //If life cycle is not available, it is treated as not restricted by lifecycle
			}
			else if(currentEntityOperation == EntityOperation.UPDATE)
			{
				//Fetch lifecycle associated with the older/newer template only if required (i.e. has template change happened)
				Long oldTemplateID = null;
				Long lifeCycleID = null;
				Long newLifeCycleID = null;
				if(applyOnBean) {
					lifeCycleID = LifeCycleUtil.getInstance(module).getLifeCycleID(entityData.getNewEntityJSON());
					oldTemplateID = entityData.getTemplateIDFromJSON(entityData.getOldEntityJSON());
				} else {
					lifeCycleID = LifeCycleUtil.getInstance(module).getLifeCycleID(entityData.getNewEntityDO());
					oldTemplateID = entityData.getTemplateIDFromDO(entityData.getOldEntityDO());
				}
				
				// When the template changes there are three cases. If the new template has no
				// lifecycle, the entity becomes unrestricted. If it has the same lifecycle as now,
				// the current status is kept. If it has a different lifecycle, the entity switches
				// to it and the status restarts from the start node.
				if(!newTemplateID.equals(oldTemplateID)) //If old and new template is different, need to fetch the lifecycle instance based on template.
				{
					newLifeCycleID = LifeCycleUtil.getInstance(module).getLifeCycleForTemplate(newTemplateID);
					if(newLifeCycleID == null) //if no lifecycle is associated to new request type/template, set the lifecycleid as null because when template is changed it is treated as unrestricted
					{
						lifeCycleID = null;
					}
					else if(!newLifeCycleID.equals(lifeCycleID)) //if same life cycle is associated to both old and new request types, no need to reset the status
					{
						lifeCycleID = newLifeCycleID;
						// resetLifeCycle makes validateAndInitTransition treat this as a
						// transition from the start node instead of from the old status.
						resetLifeCycle = true;
					}
				}
			
				//Fetch lifecycle data
				lifeCycleData = LifeCycleUtil.getInstance(module).getLifeCycleInstanceData(lifeCycleID);
			}
			
			//Validate if the current status (and new status) is present inside lifecycle
			if(!resetLifeCycle && lifeCycleData != null)
			{
				// Only the request module rejects a target status that is outside the lifecycle.
				// Other modules, or callers allowed to reset to the default, pass through.
				if (!lifeCycleData.getAllNodeEntityIDs().contains(targetNodeEntityID) && !canResetToDefaultForInvalidTransition && module.equals("request"))
				{
					throwNegateException("lifecycle.instance.status.notfound", null, 80003);
				}
			}
			
			//update the life cycle and template information to the BO
			storeLifeCycleToEntity();
		}
	}
	
	/**
	 * Validates the transition and initializes the current transition
	 * @throws ServiceDeskException 
	 * @throws Exception 
	 */
	protected void validateAndInitTransition() throws ServiceDeskException, Exception
	{
		if(lifeCycleData != null)
		{
			if(resetLifeCycle) //If life cycle has to be reset, then the source node entity should be start node and should get the default node entity id as target
			{
				sourceNodeEntityID = LifeCycleUtil.getStartNode().getLong("entity_id"); //Consider life cycle status change from start node (create)
				// The requested status is kept if the start node links straight to it. Otherwise
				// the template's default status is used.
				if(!lifeCycleData.getNextConnectedNodeEntityIds(sourceNodeEntityID).contains(targetNodeEntityID))
				{
					targetNodeEntityID = getDefaultNodeEntityID();
				}
				// The flag stops a second reset when executeBefore and executeDuring both run on
				// the same instance for one update.
				if (!isNodeEntityIdResetToStart) 
				{
					resetEntityToNodeEntityID(targetNodeEntityID);
					isNodeEntityIdResetToStart = true;
				}
			}
			
			LifeCycleBean lifeCycleBean = lifeCycleData.getLifeCycleBean();
			if(lifeCycleBean.getIsPublished() && lifeCycleBean.getIsEnabled() && targetNodeEntityID != null)
			{
				// If the status is unchanged there is no transition lookup. On update, the stored
				// transition is kept only while it still ends at the current status, and cleared
				// otherwise.
				if(!targetNodeEntityID.equals(sourceNodeEntityID)){
					Long transitionID = lifeCycleData.getTransitionIDForNodePair(sourceNodeEntityID, targetNodeEntityID);
					if(transitionID == null)
					{
						// Fallback: restart from the start node at the template default. This
						// throws only if even start to default is not a valid transition.
						if(canResetToDefaultForInvalidTransition) 
						{			
							sourceNodeEntityID = LifeCycleUtil.getStartNode().getLong("entity_id");
							targetNodeEntityID = getDefaultNodeEntityID();
							resetEntityToNodeEntityID(targetNodeEntityID);
							isNodeEntityIdResetToStart = true;
							
							transitionID = lifeCycleData.getTransitionIDForNodePair(LifeCycleUtil.getStartNode().getLong("entity_id"), targetNodeEntityID);
							if(transitionID == null)
							{
								throwNegateException("lifecycle.instance.transition.notfound", new Object[]{lifeCycleData.getNodeDisplayName(sourceNodeEntityID), lifeCycleData.getNodeDisplayName(targetNodeEntityID)}, 80003);
							}
							currentTransition = lifeCycleData.getTransitionBeanFromMap(transitionID);
						}
						else if(ignoreNewValueForInvalidTransition && currentEntityOperation == EntityOperation.UPDATE)
						{
							addFailureToHistory("lifecycle.instance.transition.notfound", new Object[]{lifeCycleData.getNodeDisplayName(sourceNodeEntityID), lifeCycleData.getNodeDisplayName(targetNodeEntityID)}, new JSONObject(fetchActionInfoMap()));
							ignoreNewValueAndSetOldNodeEntityID();
						}
						else
						{
							throwNegateException("lifecycle.instance.transition.notfound", new Object[]{lifeCycleData.getNodeDisplayName(sourceNodeEntityID), lifeCycleData.getNodeDisplayName(targetNodeEntityID)}, 80003);
						}
					}
					else
					{
						currentTransition = lifeCycleData.getTransitionBeanFromMap(transitionID);
					}
				}else if(currentEntityOperation == EntityOperation.UPDATE){
					currentTransition = getCurrentTransitionForEntity();
					if(!currentTransition.getTargetNodeEntityID().equals(targetNodeEntityID))
					{
						storeCurrentTransitionToEntity(null);
						currentTransition = null;
					}
				}
			}
		}
	}
	
	/**
	 * Ignores the new value and sets the old node entity id to the field
	 */
	protected void ignoreNewValueAndSetOldNodeEntityID()
	{
		try {
			if(currentEntityOperation == EntityOperation.UPDATE) //Only in case of update operation
			{
				// After a reset the source is the start node, so the real previous status is read
				// back from the entity data.
				if(sourceNodeEntityID.equals(LifeCycleUtil.getStartNode().getLong("entity_id")))
				{
					sourceNodeEntityID = getOldNodeEntityIDFromEntityData();
				}
				// Source and target now match, so no transition runs for this operation.
				targetNodeEntityID = sourceNodeEntityID; //Transition is not executed as the target status is also same as source
				resetEntityToNodeEntityID(targetNodeEntityID);
				currentTransition = getCurrentTransitionForEntity();
				isNodeEntityIdChangeIgnored = true;
				if(!currentTransition.getTargetNodeEntityID().equals(targetNodeEntityID))
				{
					storeCurrentTransitionToEntity(null);
					currentTransition = null;
				}
			}
		} catch (Exception e) {
			logUnknownException(e);
		}
	}
	
	/**
	 * method to initialize the lifecycle instance for test
	 * @throws ServiceDeskException
	 * @throws Exception
	 */
	protected void initLifeCycleInstanceDataForTest() throws ServiceDeskException, Exception
	{
		if(entityData != null){
			Long newTemplateID = null;
			Long oldTemplateID = null;
			Long lifeCycleID = null;
			Long newLifeCycleID = null;
			if(applyOnBean) {
				newTemplateID = entityData.getTemplateIDFromJSON(entityData.getNewEntityJSON());
				lifeCycleID = LifeCycleUtil.getInstance(module).getLifeCycleID(entityData.getNewEntityJSON());
				oldTemplateID = entityData.getTemplateIDFromJSON(entityData.getOldEntityJSON());
			} else {
				newTemplateID = entityData.getTemplateIDFromDO(entityData.getNewEntityDO());
				lifeCycleID = LifeCycleUtil.getInstance(module).getLifeCycleID(entityData.getNewEntityDO());
				oldTemplateID = entityData.getTemplateIDFromDO(entityData.getOldEntityDO());
			}
			if(!newTemplateID.equals(oldTemplateID)) //If old and new template is different, need to fetch the lifecycle instance based on template.
			{
				newLifeCycleID = LifeCycleUtil.getInstance(module).getLifeCycleForTemplate(newTemplateID);
				if(newLifeCycleID == null) //if no lifecycle is associated to new request type/template, clear the lifecycle data
				{
					lifeCycleID = null;
				}
				else if(!newLifeCycleID.equals(lifeCycleID)) //if same life cycle is associated to both old and new request types, no need to reset the status
				{
					lifeCycleID = newLifeCycleID;
				}
			}
			// The lifecycle is loaded by id here, so a null id yields whatever
			// getLifeCycleInstanceData returns for null.
			lifeCycleData = LifeCycleUtil.getInstance(module).getLifeCycleInstanceData(lifeCycleID);
		}
	}
	
	/**
	 * method to initialize the transition for test
	 * @throws ServiceDeskException
	 * @throws Exception
	 */
	protected void initTransitionForTest() throws ServiceDeskException, Exception
	{
		if(!skipLifeCycle && lifeCycleData != null)
		{
			LifeCycleBean lifeCycleBean = lifeCycleData.getLifeCycleBean();
			// Test mode only looks up the transition. It never resets, reverts or throws for a
			// missing transition.
			if(lifeCycleBean.getIsPublished() && lifeCycleBean.getIsEnabled() && targetNodeEntityID != null){
				if(!targetNodeEntityID.equals(sourceNodeEntityID))
				{
					Long transitionID = lifeCycleData.getTransitionIDForNodePair(sourceNodeEntityID, targetNodeEntityID);
					if(transitionID != null)
					{
						currentTransition = lifeCycleData.getTransitionBeanFromMap(transitionID);
					}
				}
			}
		}
	}
	
	/**
	 * Validates transition-permission-profile-roles (i.e.before criteria) for the current user. Also does target node validation
	 * This method implementation must be customized per module if needed
	 * @param Long oldNodeEntityID - old node entity id
	 * @param Long newNodeEntityID - new node entity id
	 * @param EntityData entityData
	 * @throws ServiceDeskException 
	 * @throws SDPAPIException
	 */
	@Override
	public void executeBefore(Long oldNodeEntityID, Long newNodeEntityID, EntityData entityData) throws ServiceDeskException, SDPAPIException
	{
		// Before validation applies only to updates that actually change the status. Adds and
		// same-status saves pass straight through.
		if(!skipLifeCycle && currentEntityOperation == EntityOperation.UPDATE) //Validate life cycle only for update operations
		{
			if(newNodeEntityID != null && !newNodeEntityID.equals(oldNodeEntityID)) //Status change validation to be done only if status is changed 
			{
				try
				{
					currentStateOfTransition = TRANSITION_STATE.EXECUTE_BEFORE;
					
					this.entityData = entityData;
					this.sourceNodeEntityID = oldNodeEntityID;
					this.targetNodeEntityID = newNodeEntityID;
					// The system user skips lifecycle loading and every before check, so its
					// status changes are never restricted here.
					if(!loggedInUserID.equals(HdServiceDeskUtil.getInstance().getSystemUser())) {
						initLifeCycleInstanceData();
						validateAndInitTransition();
						if(currentTransition != null) //if transition is available, then process role criterias
						{
							if(!skipBeforeRoleValidation)
							{
								validateUserRoles();
							}
							if(!skipBeforeRuleValidation)
							{
								validateBeforeCriteria();
							}
						}
					} 
				}
				catch (ServiceDeskException sde) {
					if(ignoreNewValueForInvalidTransition)
					{
						ignoreNewValueAndSetOldNodeEntityID();
					}
					else
					{
						throw sde;
					}
				//No need to throw exception here
				} catch (Exception e) {
					logUnknownException(e);
					e.printStackTrace();
				}finally{
					entityData = null;
					currentStateOfTransition = null;
				}
			}
		}
	}
	
	/**
	 * Method to determine whether before criteria will be satisfied or not for the transition
	 * @param Long oldNodeEntityID
	 * @param Long newNodeEntityID
	 * @return Boolean
	 * @throws ServiceDeskException
	 * @throws SDPAPIException
	 */
	@Override
	public Boolean testBeforeConditions(Long oldNodeEntityID, Long newNodeEntityID, EntityData entityData) throws ServiceDeskException, SDPAPIException
	{
		Boolean beforeConditionsSatisfied = false;
		if(!skipLifeCycle)
		{
			try
			{
				currentStateOfTransition = TRANSITION_STATE.TEST_BEFORE_CONDITIONS;
				
				this.entityData = entityData;
				this.sourceNodeEntityID = oldNodeEntityID;
				this.targetNodeEntityID = newNodeEntityID;
				initLifeCycleInstanceDataForTest();
				initTransitionForTest();
				if(currentTransition != null)
				{
					if(!loggedInUserID.equals(HdServiceDeskUtil.getInstance().getSystemUser()))
					{
						if(!skipBeforeRoleValidation)
						{
							try
							{
								validateUserRoles();
								isBeforeRoleCriteriaSatisfied = true;
							}
							catch(ServiceDeskException sde)
							{
								isBeforeRoleCriteriaSatisfied = false;
							}
						}
						if(!skipBeforeRuleValidation)
						{
							try
							{
								validateBeforeCriteria();
								isBeforeConditionsSatisfied = true;
							}
							catch(ServiceDeskException sde)
							{
								isBeforeConditionsSatisfied = false;
							}
						}
					}
				}
				
				// Both flags must be true. A check that is skipped, or not reached (no transition,
				// system user), leaves its flag at its previous value, which starts false.
				if(isBeforeConditionsSatisfied && isBeforeRoleCriteriaSatisfied)
				{
					beforeConditionsSatisfied = true;
				}
			}
			catch(Exception e)
			{
				// Any non-ServiceDeskException counts as not satisfied and is logged only at FINE.
				logger.log(Level.FINE, "Exception occured in testBeforeConditions");
			}
			finally
			{
				entityData = null;
				currentStateOfTransition = null;
			}
		}
		return beforeConditionsSatisfied;
	}
	
	/**
	 * Validates mandatory fields and during rules for the current transition
	 * @param Long oldNodeEntityID
	 * @param Long newNodeEntityID
	 * @param EntityData entityData
	 * @throws ServiceDeskException
	 * @throws SDPAPIException 
	 */
	@Override
	public void executeDuring(Long oldNodeEntityID, Long newNodeEntityID, EntityData entityData) throws ServiceDeskException, SDPAPIException
	{
		// Unlike executeBefore, this phase runs for both add and update.
		if(!skipLifeCycle)
		{
			try{
				currentStateOfTransition = TRANSITION_STATE.EXECUTE_DURING;
				
				this.entityData = entityData;
				this.sourceNodeEntityID = oldNodeEntityID;
				this.targetNodeEntityID = newNodeEntityID;
				initLifeCycleInstanceData();
				validateAndInitTransition();
				
				if(currentTransition != null)
				{
					if(!skipMandatoryValidation)
					{
						validateMandatoryFields(true);
					}
					if(!skipDuringRulesValidation)
					{
						JSONArray rulesArr = currentTransition.getDuringRules();
						applyWFRules(rulesArr);
					}
					
					// This is reached only after mandatory fields and during rules pass, because
					// any failure above throws first.
					storeCurrentTransitionToEntity(currentTransition);
					
					processEntitySpecificFlows();
					
					//isEndOfLifeCycle Handling
					if(oldNodeEntityID != null && !newNodeEntityID.equals(oldNodeEntityID))
					{
						ArrayList<Long> nodeEntityIdsConnectedToEnd = lifeCycleData.getNodeEntityIdsConnectedToEnd();
						isEndOfLifeCycle = nodeEntityIdsConnectedToEnd.contains(newNodeEntityID);
					}
					
					// executeAfter calls executeEndTransition again when this flag is true, so
					// implementations see it in both phases.
					if(isEndOfLifeCycle) {
						executeEndTransition(oldNodeEntityID, newNodeEntityID);
					}
				}
				
				// This is also set when there is no transition. It stays false when an exception
				// is caught below, which blocks executeAfter.
				isDuringSuccessful = true;
			} catch (ServiceDeskException sde) {
				if(ignoreNewValueForInvalidTransition)
				{
					ignoreNewValueAndSetOldNodeEntityID();
				}
				else
				{
					throw sde;
				}	
			} catch (SDPAPIException sdAPIe) {
				if (ignoreNewValueForInvalidTransition) {
					ignoreNewValueAndSetOldNodeEntityID();
				} else {
					throw sdAPIe;
				}
			} catch (Exception e) {
				logUnknownException(e);
				e.printStackTrace();
			}
			finally{
				entityData = null;
				currentStateOfTransition = null;
			}
		}
	}
	
	/**
	 * Method to determine whether during criteria will be satisfied or not for the transition
	 * @param Long oldNodeEntityID
	 * @param Long newNodeEntityID
	 * @return Boolean
	 * @throws ServiceDeskException
	 * @throws SDPAPIException
	 */
	@Override
	public Boolean testDuringConditions(Long oldNodeEntityID, Long newNodeEntityID, EntityData entityData) throws ServiceDeskException, SDPAPIException
	{
		Boolean duringConditionsSatisfied = false;
		if(!skipLifeCycle)
		{
			try
			{
				currentStateOfTransition = TRANSITION_STATE.TEST_DURING_CONDITIONS;
				
				this.entityData = entityData;
				this.sourceNodeEntityID = oldNodeEntityID;
				this.targetNodeEntityID = newNodeEntityID;
				initLifeCycleInstanceDataForTest();
				initTransitionForTest();
				if(currentTransition != null)
				{
					if(!skipMandatoryValidation)
					{
						try
						{
							if(validateMandatoryFields(false))
							{
								isDuringMandatoryFieldsFilled = true;
							}
						}
						catch(ServiceDeskException sde)
						{
							isDuringMandatoryFieldsFilled = false;
						}
					}
					if(!skipDuringRulesValidation)
					{
						try
						{
							JSONArray rulesArr = currentTransition.getDuringRules();
							applyWFRules(rulesArr);
							isDuringConditionsSatisfied = true;
						}
						catch(ServiceDeskException sde)
						{
							isDuringConditionsSatisfied = false;
						}
					}
				}
				
				if(isDuringConditionsSatisfied && isDuringMandatoryFieldsFilled)
				{
					duringConditionsSatisfied = true;
				}
			}
			catch(Exception e)
			{
				logger.log(Level.FINE, "Exception occured in testDuringConditions");
			}
			finally
			{
				entityData = null;
				currentStateOfTransition = null;
			}
		}
		return duringConditionsSatisfied;
	}
	
	/**
	 * Executes the actions that are to be performed after the life cycle update 
	 * @param EntityData entityData
	 */
	@Override
	public void executeAfter(EntityData entityData) {
		//Process after only when there is a status change
		if(!skipLifeCycle && currentTransition != null && sourceNodeEntityID != null && !sourceNodeEntityID.equals(targetNodeEntityID) && isDuringSuccessful)
		{
			try {
				currentStateOfTransition = TRANSITION_STATE.EXECUTE_AFTER;
				
				this.entityData = entityData;
				
				if(persistLifeCycleHistory){
					//Persist life cycle history of the entity
					persistLifeCycleHistory();
				}
				
				JSONArray afterRulesJSONArr = currentTransition.getAfterRules();
				applyWFRules(afterRulesJSONArr);
				
				if(isEndOfLifeCycle)
				{
					executeEndTransition(this.sourceNodeEntityID, this.targetNodeEntityID);
				}
			} catch (Exception e) {
				logUnknownException(e);
				e.printStackTrace();
			}
			finally {
				entityData = null;
				currentStateOfTransition = null;
			}
		}
	}
	
	/**
	 * Validates that the current user matches one of the placeholders (ticket owner / group members) of the transition
	 * @throws ServiceDeskException 
	 * @throws Exception 
	 */
	protected void validateUserRoles() throws ServiceDeskException, Exception
	{
		// An empty or missing placeholder list means no role restriction. Otherwise one matching
		// placeholder is enough, and names other than ticket_owner and group_members never match.
		JSONArray placeHolders = currentTransition.getBeforePlaceHolders();
		if(placeHolders != null && placeHolders.length() > 0)
		{
			Boolean isValidUser = false;
			for(int i=0; i<placeHolders.length(); i++)
			{
				JSONObject placeHolder = (JSONObject)placeHolders.get(i); 
				String placeHolderName = HdServiceDeskUtil.getInstance().getPlaceHolderName(placeHolder.getLong("id"), "NAME");
				if("ticket_owner".equalsIgnoreCase(placeHolderName)) {
					Long ticketOwnerID = null;
					if(applyOnBean) {
						// Old values are used because the transition is judged against the owner
						// and group already stored.
						ticketOwnerID = entityData.getOwnerID(entityData.getOldEntityJSON()); //old values have to be considered as the new transition is applied on the old value in db
					}
					else
					{
						ticketOwnerID = entityData.getOwnerID(entityData.getOldEntityDO());
					}
					if( ticketOwnerID != null && loggedInUserID.equals(ticketOwnerID)) {
						isValidUser = true;
						break;
					}
				} else if("group_members".equalsIgnoreCase(placeHolderName)) {
					Long groupID = null;
					if(applyOnBean) {
						groupID = entityData.getGroupID(entityData.getOldEntityJSON());
					}
					else
					{
						groupID = entityData.getGroupID(entityData.getOldEntityDO());
					}
					if(groupID!= null) {
						Hashtable allTechniciansInGroup = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID.toString());
						if(allTechniciansInGroup != null && allTechniciansInGroup.containsKey(loggedInUserID)) {
							isValidUser = true;
							break;
						}
					}
				}
			}
			if(!isValidUser) {
				throwNegateException("sdp.common.noprivilege", null, 80003);
			}
		}
	}
	
	/**
	 * Validates the before criteria specified in the transition and negates the operation if it is not satisfied
	 * @throws ServiceDeskException 
	 * @throws Exception 
	 */
	protected void validateBeforeCriteria() throws ServiceDeskException, Exception
	{
		WFRuleBean beforeRule = currentTransition.getBeforeRule();
		// Before criteria are evaluated against the old values, since the transition starts from
		// the stored state.
		if(beforeRule != null && !applyCriteria(beforeRule, false)) //Before criteria has to be matched with old values only
		{
			throwNegateException("lifecycle.instance.before.notsatisfied", null, 80003);
		}
	}
	
	/**
	 * Validates the mandatory fields specified in the life cycle transition for the current operation
	 * @param Boolean throwExceptionForFailure
	 * @return Boolean
	 * @throws ServiceDeskException 
	 * @throws SDPAPIException
	 * @throws Exception 
	 */
	protected Boolean validateMandatoryFields(Boolean throwExceptionForFailure) throws ServiceDeskException, SDPAPIException, Exception
	{
		// Failures are appended to the instance-level list, which this method does not clear.
		// getFailedMandatoryFields returns the same list.
		JSONArray mandatoryFieldsArr = currentTransition.getDuringMandatoryFields();
		if(mandatoryFieldsArr != null && mandatoryFieldsArr.length() > 0) 
		{
			Long templateID = null;
			if(applyOnBean) {
				templateID = entityData.getTemplateIDFromJSON(entityData.getNewEntityJSON());
			}
			else
			{
				templateID = entityData.getTemplateIDFromDO(entityData.getNewEntityDO());
			}
			
			//Check only the fields present in the module template
			for(int i=0; i<mandatoryFieldsArr.length(); i++)
			{
				String fieldName = (String)mandatoryFieldsArr.get(i);
				// A mandatory field that is not on the entity's template is not required.
				if(isFieldPresentInTemplate(fieldName, templateID))
				{
					if(!isMandatoryCriteriaSatisfied(fieldName, templateID))
					{
						// The prefix is removed for display, e.g. "udf_fields.udf_char1" becomes
						// "udf_char1".
						if(fieldName.startsWith("udf_fields")) {
							fieldName = fieldName.replaceFirst("udf_fields.", "");
						}
						failedMandatoryFields.add(fieldName);
					}
				}
			}
		}
		
		//Process the missed out mandatory fields
		if(failedMandatoryFields.size() > 0)
		{
			if(throwExceptionForFailure)
			{
				// In execute mode all missing fields are reported together with code 4012. Test
				// mode just returns false.
				throw new SDPAPIException("api.validation.mandatory", 4012, failedMandatoryFields);
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Determines whether the mandatory field condition is satisfied by the value available in entity template definition or not
	 * @param fieldName
	 * @param templateID
	 * @return Boolean
	 * @throws Exception
	 */
	protected Boolean isMandatoryCriteriaSatisfied(String fieldName, Long templateID) throws Exception
	{
		if(applyOnBean) 
		{
			Rule mandatoryRule = lifeCycleData.getRuleForDuringMandatoryField(fieldName);
			return matches((EntityBeanObject)entityData.getNewEntityJSON(), mandatoryRule);
		}
		else
		{
			Criteria mandatoryCrit = lifeCycleData.getCriteriaForDuringMandatoryField(fieldName); //get mandatory criteria for field name
			return matches(entityData.getNewEntityDO(), mandatoryCrit);
		}
	}
	
	/**
	 * Applies the rules available in the passed JSONArray on the new/old entity value (can be DO/JSON) 
	 * @param rulesArr
	 * @throws ServiceDeskException 
	 * @throws Exception 
	 */
	protected void applyWFRules(JSONArray rulesArr) throws ServiceDeskException, Exception
	{
		if(rulesArr != null)
		{
			for(int i=0; i<rulesArr.length(); i++)
			{
				// Rules run in array order. A matching rule that is not cascading stops the loop,
				// while non-matching rules never stop it.
				WFRuleBean wfRule = (WFRuleBean)rulesArr.get(i);
				if(wfRule != null && applyCriteria(wfRule, true)) //apply the rules only when the new values satisfies the conditions
				{
					JSONArray actionJSONArr = wfRule.getActions();
					// Every action of a matched rule is applied in order before the cascade check.
					for(int j=0; j<actionJSONArr.length(); j++)
					{
						WFRuleActionBean wfRuleaction = (WFRuleActionBean)actionJSONArr.get(j);
						applyAction(wfRule, wfRuleaction.getAction());
					}
					
					if(!wfRule.getIsCascade())
					{
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Applies the criteria present in the rule to the specified new/old value (can be DataObject/JSONObject)
	 * @param wfRule
	 * @param Boolean applyOnNewData
	 * @return boolean
	 * @throws Exception 
	 */
	protected boolean applyCriteria(WFRuleBean wfRule, Boolean applyOnNewData) throws Exception
	{
		Boolean isCriteriaMatched = false;
		// The rule form is chosen to match how the entity is held, via getRuleFromWFRule or
		// getMickeyCriteriaFromWFRule.
		if(applyOnBean) {
			Rule rule = lifeCycleData.getRuleFromWFRule(wfRule);
			if(applyOnNewData) {
				isCriteriaMatched = matches((EntityBeanObject)entityData.getNewEntityJSON(), rule);
			} else {
				isCriteriaMatched = matches((EntityBeanObject)entityData.getOldEntityJSON(), rule);
			}
		} else {
			Criteria ruleCriteria = lifeCycleData.getMickeyCriteriaFromWFRule(wfRule);
			if(applyOnNewData) {
				isCriteriaMatched = matches(entityData.getNewEntityDO(), ruleCriteria);
			} else {
				isCriteriaMatched = matches(entityData.getOldEntityDO(), ruleCriteria);
			}
		}
		return isCriteriaMatched;
	}
	
	/**
	 * Performs or schedules the action based on the current stage of the transition
	 * @param wfRule
	 * @param wfAction
	 * @throws Exception 
	 */
	protected void applyAction(WFRuleBean wfRule, WFActionBean wfAction) throws Exception
	{
		String actionType = wfAction.getActionType();
		if(actionType != null)
		{
			// Both during phases act at once: NEGATE aborts and SCRIPT is dispatched, even while
			// only testing. In the after phase SCRIPT and NOTIFICATION are scheduled instead. Any
			// other type or phase is ignored.
			if(currentStateOfTransition == TRANSITION_STATE.EXECUTE_DURING || currentStateOfTransition == TRANSITION_STATE.TEST_DURING_CONDITIONS) 
			{
				if(actionType.equalsIgnoreCase("NEGATE")) 
				{
					throwNegateException(wfAction.getNegateActionReason(), wfRule.getRuleName(), null, null);
				} 
				else if(actionType.equalsIgnoreCase("SCRIPT")) 
				{
					dispatchScriptAction(wfRule, wfAction);
				}
			}
			else if(currentStateOfTransition == TRANSITION_STATE.EXECUTE_AFTER)
			{
				if(actionType.equalsIgnoreCase("SCRIPT")) {
					scheduleScriptAction(wfRule, wfAction);
				} else if(actionType.equalsIgnoreCase("NOTIFICATION")) {
					scheduleNotificationActions(wfRule, wfAction);
				}
			}
		}
	}
	
	/**
	 * Dispatch the script action available in the rule
	 * @param wfRule
	 * @param wfAction
	 * @throws Exception 
	 */
	protected void dispatchScriptAction(WFRuleBean wfRule, WFActionBean wfAction) throws Exception
	{
		String scriptCommand = wfAction.getScriptActionCommand();
		
		HashMap actionProperties = new HashMap();
		// The rule name goes into ACTION_INFO_MAP as subActionName.
		HashMap actionInfo = fetchActionInfoMap(wfRule.getRuleName());
		actionProperties.put("ACTION_INFO_MAP", actionInfo);
		
		actionProperties.put("scriptName", scriptCommand);
		// Only ADD maps to "add". Every other operation is reported as "update".
		String operationType = "update"; //to give accurate script name for add operation
		if(currentEntityOperation == EntityOperation.ADD) {
			operationType = "add";
		}
		actionProperties.put("OPERATION_TYPE", operationType);
		
		ActionDispatcher actionDispatcher = getActionDispatcherInstance();
		actionDispatcher.createAction("SCRIPT", actionProperties);
		actionDispatcher.dispatchAllActions(entityData);
	}
	
	/**
	 * Schedule the script action available in the rule
	 * @param wfRule
	 * @param wfAction
	 * @throws Exception 
	 */
	protected void scheduleScriptAction(WFRuleBean wfRule, WFActionBean wfAction) throws Exception
	{
		String scriptCommand = wfAction.getScriptActionCommand();
		
		HashMap actionProperties = new HashMap();
		HashMap actionInfo = fetchActionInfoMap(wfRule.getRuleName());
		actionProperties.put("ACTION_INFO_MAP", actionInfo);
		
		actionProperties.put("scriptName", scriptCommand);
		// Unlike dispatchScriptAction, this passes the enum name as is.
		actionProperties.put("OPERATION_TYPE", currentEntityOperation.toString());
		actionProperties.put("invokeClass", SDPScriptExecutor.class.getCanonicalName());
		actionProperties.put("executorClass", scriptCommand);
		// Example: rule "Close rule" in lifecycle "Default" gives "Close rule (Default)".
		actionProperties.put("actionName", wfRule.getRuleName() + " (" + lifeCycleData.getLifeCycleBean().getLifeCycleName() + ")");
		if (actionExecutorModuleName != null) {
			actionProperties.put("EXECUTOR_MODULE", actionExecutorModuleName);
		}
		actionProperties.put("EXECUTORTYPE", "SCRIPT");
		String login_Name = ServiceDeskUtil.getInstance().getLoginName();
		actionProperties.put("LOGIN_NAME", login_Name);
		Long technicianID = loggedInUserID;
		if (technicianID != null) {
			String logged_in_sup_name = ServiceDeskUtil.getInstance().getUserName(technicianID);
			actionProperties.put("LOGGEDIN_USER_NAME", logged_in_sup_name);
		}
		actionProperties.put("isFromAutoIntegration", "true");
		
		ActionDispatcher actionDispatcher = getActionDispatcherInstance();
		actionDispatcher.createScheduleAction("SCRIPT", actionProperties);
		actionDispatcher.dispatchAllActions(entityData);
	}
	
	/**
	 * Schedule the notification action available in the rule. Method will store the notification info in the form of json string. So, it will be parsed when scheduler invokes the action.
	 * @param wfRule
	 * @param wfAction
	 * @throws Exception
	 */
	protected void scheduleNotificationActions(WFRuleBean wfRule, WFActionBean wfAction) throws Exception
	{
		HashMap actionProperties = new HashMap();
		HashMap actionInfo = fetchActionInfoMap(wfRule.getRuleName());
		actionProperties.put("ACTION_INFO_MAP", actionInfo);
		
		ActionDispatcher actionDispatcher = getActionDispatcherInstance();
		// The recipients are stored as JSON so the scheduler can rebuild the notification when it
		// fires.
		JSONObject notifJson = new JSONObject();
		WFNotificationBean wfNotifBean = wfAction.getNotificationAction();
		notifJson.put("to_users", wfNotifBean.getNotifyToUserIds());
		notifJson.put("cc_users", wfNotifBean.getNotifyCCUserIds());
		notifJson.put("to_placeholders", wfNotifBean.getNotifyToPlaceHolderIds());
		notifJson.put("cc_placeholders", wfNotifBean.getNotifyCCPlaceHolderIds());
		notifJson.put("to_org_roles", wfNotifBean.getNotifyToOrgRoleIds());
		notifJson.put("cc_org_roles", wfNotifBean.getNotifyCCOrgRoleIds());
		notifJson.put("template_id", wfNotifBean.getNotificationTemplateID());
		// Only "request" has an entry. For any other module ENTITY_NAME is null.
		actionProperties.put("ENTITY_NAME", NOTIFICATION_MODULE_NAME.get(module));
		actionProperties.put("NOTIFICATION_JSON", notifJson);
		actionDispatcher.createScheduleAction("NOTIFICATION", actionProperties);
		actionDispatcher.dispatchAllActions(entityData);
	}
	
	/**
	 * Determine whether the object matches the rule (old/new value can be available as JSONObject/DataObject based on Workflow)
	 * @param toBeMatched
	 * @param rule
	 * @return Boolean
	 * @throws Exception 
	 */
	protected boolean matches(EntityBeanObject toBeMatched, Rule rule) throws Exception
	{
		// A missing rule or missing entity counts as not matched. For a mandatory field this means
		// it is reported as failed.
		if(rule != null && toBeMatched != null) {
			return rule.eval(new EntityDOHolder(Entity.getByName(toBeMatched.getEntityOrRelationName()), null, toBeMatched));
		}
		return false;
	}
	
	/**
	 * Throws ServiceDeskException with the reason for failure
	 * @param negateReason
	 * @param reasonParams
	 * @param errorCode
	 * @throws Exception 
	 */
	protected void throwNegateException(String negateReason, Object[] reasonParams, Integer errorCode) throws ServiceDeskException, Exception
	{
		throwNegateException(negateReason, null, reasonParams, errorCode);
	}
	
	/**
	 * Throws ServiceDeskException with the reason for failure. For workflow based life cycle, the rule name has to be sent as subActionName  
	 * @param negateReason
	 * @param subActionName
	 * @param reasonParams
	 * @param errorCode
	 * @throws Exception 
	 */
	protected void throwNegateException(String negateReason, String subActionName, Object[] reasonParams, Integer errorCode) throws ServiceDeskException, Exception
	{
		// This method throws nothing itself. Any ServiceDeskException comes from dispatchAction,
		// and the failure is written to history before dispatch either way.
		HashMap actionProperties = new HashMap();
		HashMap actionInfo = fetchActionInfoMap(subActionName);
		addFailureToHistory(negateReason, reasonParams, new JSONObject(actionInfo));
		actionProperties.put("ACTION_INFO_MAP", actionInfo);
		actionProperties.put("REASON", LifeCycleUtil.getI18NedMessage(negateReason, reasonParams, loggedInUserID));
		if(errorCode != null) {
			actionProperties.put("ERROR_CODE", errorCode);
		}
		
		ActionDispatcher actionDispatcher = getActionDispatcherInstance();
		ActionData actionData = new ActionData();
		actionData.setActionName("NEGATE");
		actionData.setActionProperties(actionProperties);
		actionDispatcher.dispatchAction(actionData, entityData);
	}
	
	/**
	 * Returns the action info map which contains the source and target nodes and lifecycle information
	 * @return
	 */
	protected HashMap fetchActionInfoMap()
	{
		return fetchActionInfoMap(null);
	}
	
	/**
	 * Returns the action info map which contains the source and target nodes, rule and lifecycle information
	 * @return
	 */
	protected HashMap fetchActionInfoMap(String subActionName)
	{
		// OPERATION_INVOKE is always "life_cycle". Node names are added only when lifecycle data
		// is loaded, and the transition name only once one is chosen.
		HashMap actionInfo = new HashMap();
		actionInfo.put("OPERATION_INVOKE", "life_cycle");
		if(subActionName != null) {
			actionInfo.put("subActionName", subActionName);
		}
		if(lifeCycleData != null)
		{
			actionInfo.put("source_node", lifeCycleData.getNodeDisplayName(sourceNodeEntityID));
			actionInfo.put("target_node", lifeCycleData.getNodeDisplayName(targetNodeEntityID));
		}
		if(lifeCycleData != null && lifeCycleData.getLifeCycleBean() != null)
		{
			actionInfo.put("ACTION_ID", lifeCycleData.getLifeCycleBean().getId());
			actionInfo.put("actionName", lifeCycleData.getLifeCycleBean().getLifeCycleName());
		}
		if(currentTransition != null)
		{
			actionInfo.put("EXECUTED_TRANSITION_NAME", currentTransition.getName());
		}
		
		return actionInfo;
	}
	
	/**
	 * Logs the unknown exceptions with entity data and context
	 * @param ex
	 */
	protected void logUnknownException(Exception ex)
	{
		// Logging must not throw, since it runs inside catch blocks. Its own failures are reduced
		// to a fixed message.
		try {
			StringBuilder messageBuilder=new StringBuilder("Unknown error occurred. ");
			HashMap actionInfoMap = fetchActionInfoMap();
			
			messageBuilder.append("Life Cycle. Module : ").append(module).append(". ");
			if(entityData != null) {
				Long entityID = null;
				// The DataObject id is preferred. The JSON "id" is used only when there is no new
				// DataObject.
				if(entityData.getNewEntityDO() != null)
				{
					entityID = entityData.getEntityIDFromDO(entityData.getNewEntityDO());
				}
				else if(entityData.getNewEntityJSON() != null && entityData.getNewEntityJSON().has("id"))
				{
					entityID = entityData.getNewEntityJSON().getLong("id");
				}
				if(entityID != null) {
					messageBuilder.append("Entity ID : ").append(entityID.toString()).append(". ");
				}
			}
			if(actionInfoMap != null && !actionInfoMap.isEmpty()) {
				messageBuilder.append("Action info : ").append(actionInfoMap.toString()).append(". ");
			}
			if(ex != null && ex.getMessage() != null){
				messageBuilder.append("Exception message : ").append(ex.getMessage());
			}
			
			logger.log(Level.SEVERE, messageBuilder.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while logging the exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the default node entity ID based on entity data and life cycle
	 * @return
	 * @throws Exception 
	 */
	protected Long getDefaultNodeEntityID() throws Exception
	{
		// Returns null when the entity has no template or the template has no default status with
		// an "entity_id".
		Long templateID = null;
		if(applyOnBean) {
			templateID = entityData.getTemplateIDFromJSON(entityData.getNewEntityJSON());
		}
		else{
			templateID = entityData.getTemplateIDFromDO(entityData.getNewEntityDO());
		}
		
		if(templateID != null)
		{
			JSONObject obj = LifeCycleUtil.getInstance(module).getDefaultNodeEntityValueInTemplate(templateID);
			if(obj != null && obj.has("entity_id")) {
				return obj.getLong("entity_id");
			}
		}
		return null;
	}
	
	/**
	 * Determines whether the object matches the criteria
	 * @param toBeMatched
	 * @param criteria
	 * @return Boolean
	 * @throws Exception 
	 */
	protected abstract boolean matches(DataObject toBeMatched, Criteria criteria) throws Exception;
	
	/**
	 * Returns the instance of the implementation class of ActionDispatcher interface
	 * @return ActionDispatcher
	 */
	protected abstract ActionDispatcher getActionDispatcherInstance();
	
	/**
	 * Stores the lifecycle and template ID to the entity
	 * @throws Exception 
	 */
	protected abstract void storeLifeCycleToEntity() throws Exception;
	
	/**
	 * Updates the current transition information in the entity
	 * @param currentTransition
	 * @throws Exception 
	 */
	protected abstract void storeCurrentTransitionToEntity(TransitionBean currentTransition) throws Exception;
	
	/**
	 * Fetches the current transition information from the entity data
	 * @return
	 * @throws Exception 
	 */
	protected abstract TransitionBean getCurrentTransitionForEntity() throws Exception;
	
	/**
	 * Resets the entity job status to passed jobstatus id
	 * @param nodeEntityID
	 * @throws Exception 
	 */
	protected abstract void resetEntityToNodeEntityID(Long nodeEntityID) throws Exception;
	
	/**
	 * Performs actions to be performed at end of life cycle (if needed)
	 * @param oldNodeEntityID
	 * @param newNodeEntityID
	 * @throws Exception
	 */
	protected abstract void executeEndTransition(Long oldNodeEntityID, Long newNodeEntityID) throws Exception;
	
	/**
	 * Returns true if field is present in the template, false otherwise
	 * @param fieldName
	 * @param templateID
	 * @return
	 * @throws Exception
	 */
	protected abstract Boolean isFieldPresentInTemplate(String fieldName, Long templateID) throws Exception;
	
	/**
	 * Returns the i18ned String for the fields
	 * @param fieldNames
	 * @return
	 * @throws Exception
	 */
	protected abstract String getI18nedStringForFields(ArrayList<String> fieldNames) throws Exception;
	
	/**
	 * Adds the reason for failure to history
	 * @param negateReason
	 * @param reasonParams
	 * @param jobj
	 */
	protected abstract void addFailureToHistory(String negateReason, Object[] reasonParams, JSONObject jobj);
	
	/**
	 * Fetches the old node entity ID from the entity data
	 * @return
	 * @throws Exception
	 */
	protected abstract Long getOldNodeEntityIDFromEntityData() throws Exception;
	
	/**
	 * Persists the life cycle history
	 */
	protected abstract void persistLifeCycleHistory();
	
	/**
	 * Possibility of entity specific actions to be implemented here
	 */
	protected abstract void processEntitySpecificFlows() throws Exception;	
}

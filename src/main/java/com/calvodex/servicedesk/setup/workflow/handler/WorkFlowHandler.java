/*
 * Base class for module workflow handlers. Subclasses register named plans through
 * addWorkFlowPlansMap. executeWorkFlow then walks a plan's rules for the pre or post phase and
 * applies the actions of each rule whose criteria match the entity data, recording it in
 * executedWorkFlows. executeAllWorkFlows runs the registered plans in insertion order, so plans
 * must be registered first or the calls return false. Both maps start as null and are created on
 * the first add.
 */
package com.calvodex.servicedesk.setup.workflow.handler;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.setup.workflow.WorkFlow;
import com.calvodex.servicedesk.setup.workflow.entitydata.EntityData;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WorkFlowHandler implements WorkFlowChain{

	private static Logger logger = Logger.getLogger(RequestWorkFlowHandler.class.getName());

	protected EntityData entityData;
	
	protected String module;
	
	protected String operationType;

	protected LinkedHashMap<String, WorkFlow> workFlowPlansMap;// holds the workflows pre-configured for the given entity

	protected LinkedHashMap<String, LinkedList<WorkFlow>> executedWorkFlows;// holds the workflowrule actually executed for the given entity

	public WorkFlowHandler(String module, EntityData inputData, String operationType){

		this.module = module;
		this.entityData = inputData;
		this.operationType = operationType;
	}
	
	public EntityData getEntityDataObject(){
		return entityData;
	}
	
	/**
	 * Get executed WorkFlow Rules 
	 */
	public LinkedList<WorkFlow> getExecutedWorkFlows(String workFlowName){

		// Returns null rather than an empty list when nothing ran under that name, so callers must
		// check for null.
		LinkedList<WorkFlow> executedWorkFlowList = null;
		if(executedWorkFlows != null && executedWorkFlows.containsKey(workFlowName)){

			return executedWorkFlows.get(workFlowName);
		}
		return executedWorkFlowList;
	}

	protected void addWorkFlowPlansMap(String workFlowName, WorkFlow workFlowPlan){
		
		if(workFlowPlansMap == null){

			workFlowPlansMap = new LinkedHashMap<String, WorkFlow>();
		}
		workFlowPlansMap.put(workFlowName, workFlowPlan);
	}

	protected void addToExecutedWorkFlows(String workFlowName, WorkFlow workFlowRule){

		if(executedWorkFlows == null){

			executedWorkFlows = new LinkedHashMap<String, LinkedList<WorkFlow>>();
		}

		// Rules are appended to the per-name list, which keeps them in the order they were
		// applied.
		LinkedList<WorkFlow> executedWorkFlowList = null;
		if(executedWorkFlows.containsKey(workFlowName)){

			executedWorkFlowList = executedWorkFlows.get(workFlowName);
		}else{

			executedWorkFlowList = new LinkedList<WorkFlow>();
		}

		executedWorkFlowList.add(workFlowRule);
		executedWorkFlows.put(workFlowName, executedWorkFlowList);
	}

	/**
	 * Returns the field itself rather than a copy, so changes made through it alter the registered
	 * plans.
	 */
	public LinkedHashMap<String, WorkFlow> getWorkFlowPlansMap(){

		return workFlowPlansMap;
	}
	
	public boolean executePreWorkFlow(String workFlowName) throws ServiceDeskException{
		
		return executeWorkFlow(workFlowName,true);
	}
	public boolean executeAllPreWorkFlows() throws ServiceDeskException{
			
			return executeAllWorkFlows(true);
	}
	
	public boolean executePostWorkFlow(String workFlowName) throws ServiceDeskException{
			
		return executeWorkFlow(workFlowName,false);
	}
	public boolean executeAllPostWorkFlows() throws ServiceDeskException{
			
			return executeAllWorkFlows(false);
	}
	
	protected boolean executeAllWorkFlows(boolean forPre) throws ServiceDeskException{

		boolean success = true;
		if(workFlowPlansMap != null){
			
			Set workflowset =  workFlowPlansMap.keySet();
			
			Iterator itr =  workflowset.iterator();
			
			while(itr.hasNext()){
				String workFlowName = (String)itr.next();
				// Calls go through executePre/PostWorkFlow, so subclass overrides apply. The &&
				// short-circuits: with plans A, B and C, if A returns false then B and C are never
				// run.
				if(forPre==true){
					success = success && executePreWorkFlow(workFlowName);
				}
				else{
					success = success && executePostWorkFlow(workFlowName);
				}
			}
			
		}else{

			logger.log(Level.INFO, "There is no WorkFlowPlan configured. Initialize WorkFlow");
			// Having no registered plans counts as failure.
			success = false;
		}

		return success;
	}
	protected boolean executeWorkFlow(String workFlowName,boolean forPre) throws ServiceDeskException{

		boolean success = true;
			
		if(workFlowPlansMap != null && workFlowPlansMap.containsKey(workFlowName)){
			
			WorkFlow workFlowPlan = workFlowPlansMap.get(workFlowName);
			
			WorkFlow workFlow = null;
			
			try{
				// Rules are fetched one at a time for the phase, and a rule whose criteria fail is
				// skipped. Any number of matching cascading rules may apply, but the first
				// matching non-cascading rule ends the loop.
				while(workFlowPlan.hasNextWorkFlowRule(forPre)){
					
					workFlow = workFlowPlan.getNextWorkFlowRule(forPre);
					if(workFlow.applyCriteria(entityData)){
						
						workFlow.initWorkFlowActions(entityData);
						workFlow.applyAction(entityData);
						addToExecutedWorkFlows(workFlowName, workFlow);	
										
						if(!workFlow.isCascading()){
							break;
						}
					}
				}
			}catch(ServiceDeskException sde){
		         // The hook receives the rule that was current when the exception was thrown,
		         // which is null if it came before the first fetch. The exception is then
		         // rethrown, whereas any other exception becomes a false result.
		         handleServiceDeskException(workFlow,sde);
		         throw sde;
		    }catch(Exception e){
				success = false;
				logger.log(Level.WARNING, "Exception occured while Executing workflow. Hence quiting the execution.");
				e.printStackTrace();
			}
		}else{

			logger.log(Level.INFO, "There is no WorkFlow configured for "+workFlowName+". Initialize this WorkFlow");
			// A name with no registered plan returns false without running anything.
			success = false;
		}
		return success;
	}
	/**
	 * Hook for subclasses that runs just before the exception is rethrown; the base version only
	 * logs.
	 */
	protected void handleServiceDeskException(WorkFlow workFlow, ServiceDeskException sde)
    {
		logger.log(Level.FINE, "ServiceDeskException occured while Executing workflow. Hence quiting the execution.");
    }
	
}

package com.calvodex.servicedesk.setup.workflow;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.setup.workflow.action.ActionDispatcher;
import com.calvodex.servicedesk.setup.workflow.entitydata.EntityData;

import java.util.NoSuchElementException;

/**
 * Callers check hasNextWorkFlowRule before getNextWorkFlowRule, which throws
 * NoSuchElementException once rules run out. Each returned rule is tested with applyCriteria and
 * run through initWorkFlowActions and applyAction.
 */
public interface WorkFlow {

    
        //identifies business rule workflows as the invoking operation
        public static final String BUSINESS_RULE_WORKFLOW = "BUSINESS_RULE_WORKFLOW";   
	
        //whether another pre or post workflow rule is available
	public boolean hasNextWorkFlowRule(boolean isPreWorkFlowRule);
        
        //get the next pre or post workflow rule
	public WorkFlow getNextWorkFlowRule(boolean forPreRule) throws NoSuchElementException,Exception;
    	
    	//if Criteria satisfies then it will return true otherwise false 
    	public boolean applyCriteria(EntityData entityData);
    
    	//create workflow actions
        public ActionDispatcher initWorkFlowActions(EntityData entityData) throws Exception;
    
    	//invoke workflow actions
        public boolean applyAction(EntityData entityData) throws ServiceDeskException,Exception;
      
        //if the rule is cascading
    	public boolean isCascading();
        
        //did workflow execute successfully
        public boolean isWorkFlowSuccess();
}

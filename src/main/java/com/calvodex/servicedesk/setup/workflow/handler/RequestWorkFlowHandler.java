/*
 * Runs the business-rule workflow for requests and then sends notifications for the rules that
 * fired. initWorkFlowPlan registers a RequestBRWorkFlow plan under the business-rule name, and the
 * inherited pre-phase methods run its rules and record the matches. The post phase is overridden
 * here and runs no rules. It reads the recorded rules, groups their IDs by e-mail and SMS flags,
 * and passes them to WorkOrderUtil with the work order ID from the new entity data.
 */
package com.calvodex.servicedesk.setup.workflow.handler;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.setup.workflow.RequestBRWorkFlow;
import com.calvodex.servicedesk.setup.workflow.WorkFlow;
import com.calvodex.servicedesk.setup.workflow.entitydata.EntityData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestWorkFlowHandler extends WorkFlowHandler{

	private static Logger logger = Logger.getLogger(RequestWorkFlowHandler.class.getName());
	
	/**
	 * Key in the notification table that maps to the list of rule IDs flagged for e-mail.
	 */
	public static final String EMAIL = "E-Mail";
	
	/**
	 * Key in the same table for the list of rule IDs flagged for SMS.
	 */
	public static final String SMS = "SMS";

	public RequestWorkFlowHandler(EntityData inputData, String operationType){
		
		super("Request", inputData ,operationType);
	}
	
	/**
	 * For the business-rule name this always returns true, because sendEmailSmsForAppliedRules
	 * catches its own failures; any other name returns false and nothing runs.
	 */
	public boolean executePostWorkFlow(String workFlowName) throws ServiceDeskException {

		if("BUSINESS_RULE_WORKFLOW".equals(workFlowName)){
			
			boolean isExecutionSuccess = true;
			sendEmailSmsForAppliedRules();
			return isExecutionSuccess;
		}
		return false;
	}

	/**
	 * A key is added only when its list is non-empty, and nothing is sent when no rule was
	 * recorded or no rule asked for a channel. Example: rule 5 (e-mail only) and rule 7 (both)
	 * give {E-Mail: [5, 7], SMS: [7]}.
	 */
	public void sendEmailSmsForAppliedRules() {
            try
            {
		LinkedList<WorkFlow> wfList = getExecutedWorkFlows("BUSINESS_RULE_WORKFLOW");

		if(wfList != null){
                    Hashtable ruleIDsToSendNotification = new Hashtable();
                    ArrayList emailList= new ArrayList();
                    ArrayList smsList= new ArrayList();
                    Iterator<WorkFlow> wfListIterator = wfList.listIterator();
                    while(wfListIterator.hasNext()){
                        // Assumes every recorded rule under this name is a RequestBRWorkFlow; any
                        // other type throws ClassCastException, which the catch below only logs.
                        RequestBRWorkFlow workFlowObj = (RequestBRWorkFlow)wfListIterator.next();
			if(workFlowObj.notifyByEmail){
                            emailList.add(workFlowObj.ruleID);
			}
			
			if(workFlowObj.notifyBySms){
                             smsList.add(workFlowObj.ruleID);
			}
                    }
                    if(!emailList.isEmpty()){
                            ruleIDsToSendNotification.put(EMAIL,emailList);
			}
			
			if(!smsList.isEmpty() ){
                             ruleIDsToSendNotification.put( SMS,smsList);
					
			}
                  
                    // The work order ID is read from the WorkOrder row of the post-operation
                    // entity data object.
                    Long woID = (Long)entityData.getNewEntityDO().getFirstValue("WorkOrder", "WORKORDERID");
                    if(ruleIDsToSendNotification.isEmpty()==false){
                         WorkOrderUtil.getInstance().checkAndSendBRNotification(ruleIDsToSendNotification,woID);
                    
			}
                    
		}
            }catch(Exception e)
              {
                // Every failure, including a failed cast or lookup, is logged and swallowed, so
                // callers cannot tell that notifications were not sent.
                logger.log(Level.INFO, "Exception While sending Email Notifications for Applied Business Rules");
                e.printStackTrace();

                }
            }

	/**
	 * Only the business-rule name is recognised; registering it again replaces the earlier plan,
	 * and other names return false with the plan map unchanged.
	 */
	public boolean initWorkFlowPlan(String workFlowName) {
		
		WorkFlow reqWorkFlowPlan = null;
		if("BUSINESS_RULE_WORKFLOW".equals(workFlowName)){
			
			reqWorkFlowPlan = new RequestBRWorkFlow(entityData, operationType);
		}
		if(reqWorkFlowPlan != null){
				
			addWorkFlowPlansMap(workFlowName, reqWorkFlowPlan);
			return true;
		}
			
		return false;
	}
}

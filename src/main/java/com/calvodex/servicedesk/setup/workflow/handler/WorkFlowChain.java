/*
 * Contract for handlers that register named workflow plans with initWorkFlowPlan and then run them
 * in a pre or post phase, one by name or all together, each reporting success as a boolean.
 */
package com.calvodex.servicedesk.setup.workflow.handler;

import com.adventnet.servicedesk.ServiceDeskException;

public interface WorkFlowChain {

	public boolean initWorkFlowPlan(String workFlowName);
	
	public boolean executePreWorkFlow(String workFlowName) throws ServiceDeskException;
	
	public boolean executePostWorkFlow(String workFlowName) throws ServiceDeskException;
	
	public boolean executeAllPreWorkFlows() throws ServiceDeskException;
	
	public boolean executeAllPostWorkFlows() throws ServiceDeskException;
}

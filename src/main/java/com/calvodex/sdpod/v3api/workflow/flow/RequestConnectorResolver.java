/*
 * Picks the next workflow connector for a request as it is saved, adding request-specific cases on
 * top of the base ConnectorResolver. When the API request is a cancel and the new status maps to a
 * workflow state, it jumps straight to that state through a virtual connector. Otherwise it defers
 * to the base resolver. If that finds nothing, it checks whether the status change came from
 * assigning an editor (moving to on-hold) or finishing editing (moving back to open), and sets
 * failureMsg to describe the missing transition.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.Optional;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestConnectorResolver extends ConnectorResolver
{
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestConnectorResolver.class.getName());

	public RequestConnectorResolver(WorkFlowExecutionIO workFlowExecutionIO, FlowInstanceData flowInstanceData)
	{
	    super(workFlowExecutionIO, flowInstanceData);
	}

    @Override
    protected Optional<WFStatement.Connector> getNextConnectorToExecute(Optional<Pair<WFStatement.State, WFStatement.Port>> sourceStatePortPair, Optional<Pair<WFStatement.State, WFStatement.Port>> targetStatePortPair)
    {
    	// The entity after the change; its status ID selects the target workflow state for every
    	// branch below.
    	WorkOrder woBean=(WorkOrder) workFlowExecutionIO.bindings.getNewEntityObject();

    	Optional<WFStatement.State> stateStatement = flowGraphData.getStateStatementForRefEntityValue(woBean.getStatusID());
        try {
            WorkOrderTransientObject workOrderTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // Without a state mapped to the new status, a cancel falls through to normal
            // resolution.
            if (WOConvenienceOperations.CANCEL.equals(workOrderTransientObject.getCurrentConvenienceOperation()) && stateStatement.isPresent())
            {
                flowInstanceData.setFlowExecutionJumped(true); //This is to suppress the need for state change validation when work order is cancelled.
                // The virtual connector goes from the current state to the status's state even
                // when the graph has no edge between them.
                return Optional.of(new WFStatement.VirtualConnector(flowGraphData.getStatement(flowInstanceData.getCurrentStateId()), flowGraphData.getStatement(stateStatement.get().getId())));
            }
        } catch (Exception e) {
            // A failure while reading the transient object is only logged, and resolution
            // continues as if this were not a cancel.
            WF_LOGGER.log(Level.SEVERE, "Exception while checking cancel status {0}",new Object[]{e});
        }

        //If request editor assigned for the first time - then special handling for transition from begin node to not required
        if (EntityOperation.ADD.equals(workFlowExecutionIO.entityOperation) && woBean.getIsServiceRequest() && woBean.getReferEntityID("editor") != null)
        {
            // True only when the graph has a connector from the start statement to the state of
            // the new status; it is assigned before the base resolver below runs.
            executeStartAutoTransition = stateStatement.isPresent() && flowGraphData.getConnectorBetweenStatements(flowGraphData.getStartStatement(), stateStatement.get()).isPresent();
        }

    	Optional<WFStatement.Connector> connector=super.getNextConnectorToExecute(sourceStatePortPair, targetStatePortPair);

    	// On editor update or first time addition, status will be changed to onhold
		// If transition is not present between current node and onhold, then show error message

    	if(!connector.isPresent())
    	{
    		WorkOrder oldBean=(WorkOrder) workFlowExecutionIO.bindings.getOldEntityObject();

    		// Matches a newly assigned editor: either an add, or no editor before and one now. On
    		// an add the first test short-circuits, so oldBean's editor is not read.
    		if((EntityOperation.ADD.equals(workFlowExecutionIO.entityOperation) || oldBean.getEditorID()==null) && woBean.getEditorID()!=null)
    		{
    			// If a status lookup fails this stays false and no message is set.
    			Boolean isStatusChangedToOnhold = false;
    			try {
					isStatusChangedToOnhold=((EntityOperation.ADD.equals(workFlowExecutionIO.entityOperation) || HdServiceDeskUtil.getInstance().getStatusID("Open").equals(oldBean.getStatusID())) && HdServiceDeskUtil.getInstance().getStatusID("Onhold").equals(woBean.getStatusID())) ;
				} catch (Exception e) {
					WF_LOGGER.log(Level.SEVERE,"Exception in RequestConnectorResolver",new Object[]{e});
				}
    			if(isStatusChangedToOnhold)
    			{
					// This branch relies on the source pair being present.
					Pair<WFStatement.State, WFStatement.Port> sourcePair = sourceStatePortPair.get();
    				WFStatement source = sourcePair.getKey();
    				WF_LOGGER.logWarning("On setting editor for the first time, status is moved to onhold by default. Transition is not present between current node and onhold");
    				// The message parameter is the source node's name, or the localized start
    				// label when the source is the start node.
    				failureMsg = new JSONObject().put("key","editor.wf.hold.msg").put("value",new JSONArray().put((source.getStatementType() == WFStatement.STATEMENT_TYPES.START) ? SDPAPIUtil.getI18NString("sdp.common.start") : source.getName())).put("error_code", APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode());
    			}
    		}

    		// Checked independently of the branch above; when both match on an update, this
    		// message replaces the earlier one.
    		if(EntityOperation.UPDATE.equals(workFlowExecutionIO.entityOperation))
    		{
    			Boolean isStatusChangedToOpen = false;
    			try {
					isStatusChangedToOpen=HdServiceDeskUtil.getInstance().getStatusID("Onhold").equals(oldBean.getStatusID()) && HdServiceDeskUtil.getInstance().getStatusID("Open").equals(woBean.getStatusID()) ;
				} catch (Exception e) {
					WF_LOGGER.log(Level.SEVERE,"Exception in RequestConnectorResolver",new Object[]{e});
				}

    			// Requires both the status move from Onhold to Open and the editing status going
    			// from ACTIVE to COMPLETED.
    			if( isStatusChangedToOpen && oldBean.getEditingStatus() == WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val() && woBean.getEditingStatus() == WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val())
        		{
        			//status is moved to open on removal of editor and the transition is not present between onhold and open
					failureMsg = new JSONObject().put("key","editor.wf.open.msg").put("value",new JSONArray()).put("error_code", APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode());
        			WF_LOGGER.logWarning("On editor update or on removal of editor, status is moved to open by default. Transition is not present between onhold and open.");
        		}
    		}
    	}

    	// The connector is returned unchanged; failureMsg is the only signal that the transition
    	// was missing.
    	return connector;
    }
}

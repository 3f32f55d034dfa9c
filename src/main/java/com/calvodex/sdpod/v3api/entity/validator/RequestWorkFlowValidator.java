/*
 * Adds request-specific rules to flow builder validation by sorting the statuses allowed for the
 * flow field into pending, pending with the timer stopped, and completed. A state statement for a
 * completed status may not lead to a timer-stopped status or to the Cancelled status. When linked
 * to an end node, it may also not lead to more than one pending status. Transitions leaving the
 * start node may carry no before criteria, before scopes or optional fields, and catalog templates
 * are refused while the service catalog module is off. Two public checks tie end nodes to
 * completed statuses and keep start targets away from Cancelled.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.bean.FlowConnectorBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestWorkFlowValidator extends FlowBuilderValidator {
    
    public RequestWorkFlowValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreprocessStatement(FlowBuilderBean workflowBean, FlowStatementBean statement) throws Exception {
        // Base statement checks run first; the rules below apply only to state statements.
        super.validateAndPreprocessStatement(workflowBean, statement);
        if (statement.getType().equals(WFStatement.STATEMENT_TYPES.STATE)) {
            // Null criteria fetch every allowed status of the flow field.
            JSONArray statusDetails = getFlowFieldAllowedValues(null);
            List pendingStatusList = new ArrayList();
            List pendingStopTimerStatusList = new ArrayList();
            List completedStatusList =  new ArrayList();
            int completedToPendingStatusCount = 0;
            // Stays 0 when no status has the internal name Cancelled.
            long cancelledStatusId = 0l;
            List<FlowStatementBean> completeStatementsList = workflowBean.getStatementList();
            int statusCount = statusDetails.length();
            // Sort statuses into pending (timer running), pending (timer stopped) and completed
            for (int i=0; i<statusCount; i++) {
                JSONObject status = statusDetails.getJSONObject(i);
                long statusId = status.getLong("id");
                boolean inProgress = status.optBoolean("in_progress");
                boolean stopTimer = status.optBoolean("stop_timer"); 
                // in_progress decides pending versus completed, and stop_timer splits pending into
                // running and on hold; a status without in_progress counts as completed.
                if(inProgress && stopTimer)
                {
                    pendingStopTimerStatusList.add(statusId);
                }
                else if(inProgress && !stopTimer)
                {
                    pendingStatusList.add(statusId);
                } 
                else
                {
                    completedStatusList.add(statusId);
                }
                if("Cancelled".equals(status.optString("internal_name"))) {
                    cancelledStatusId = statusId;
                }
            }
            
            // The state_value attribute is a JSON string whose id is this statement's status.
            long sourceStatusId = new JSONObject(statement.getStatementAttributeVal(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.state_value).toString()).getLong("id");
            if (completedStatusList.contains(sourceStatusId)) {
                // Only connectors whose target is another state statement are kept, so end nodes
                // and other statement types are filtered out.
                List<FlowConnectorBean> outgoingConnectors = statement.getAllOutgoingConnectors().stream().filter(connectorBean -> connectorBean.getTargetStatementFromList(completeStatementsList).getType().equals(WFStatement.STATEMENT_TYPES.STATE)).collect(Collectors.toList());
                int outgoingConnectorSize = outgoingConnectors.size();
                for (int i=0; i < outgoingConnectorSize; i++) {
                    FlowStatementBean targetStatement = outgoingConnectors.get(i).getTargetStatementFromList(completeStatementsList);
                    long targetStatusId = new JSONObject(targetStatement.getStatementAttributeVal(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.state_value).toString()).getLong("id");
                    // A completed status may not move to an on-hold status.
                    if (pendingStopTimerStatusList.contains(targetStatusId)) {
                        String errorMessage = SDPAPIUtil.getI18NString("admin.rlc.transition.completed.to.hold.status");
                        FlowBuilderUtil.throwWorkFlowError(errorMessage, statement, null,null, completeStatementsList,APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                    }
                    // Tells whether this statement has any connector to an end node; pending
                    // targets are counted only in that case.
                    boolean isConnectedToEnd = statement.getAllOutgoingConnectors().stream().filter(connectorBean -> connectorBean.getTargetStatementFromList(completeStatementsList).isEndNode()).count() > 0;
                    if (isConnectedToEnd && (pendingStatusList.contains(targetStatusId) || pendingStopTimerStatusList.contains(targetStatusId))) {
                        // Counts pending targets, running or on hold, that are reached from a
                        // completed status linked to an end node.
                        completedToPendingStatusCount++;
                    }
                    // The Cancelled status may not be entered from a completed status, and the
                    // error is reported on the target statement.
                    if (targetStatusId == cancelledStatusId) {
                        String errorMessage = SDPAPIUtil.getI18NString("invalid.incoming.transition");
                        FlowBuilderUtil.throwWorkFlowError(errorMessage, targetStatement, null,null, completeStatementsList,APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                    }
                }
                
                // For example, a completed status linked to End with transitions to two pending
                // statuses gives a count of 2 and is rejected, while a single pending target is
                // allowed.
                if (completedToPendingStatusCount>1) {
                    String errorMessage = SDPAPIUtil.getI18NString("admin.rlc.transition.completed.to.pending.status");
                    FlowBuilderUtil.throwWorkFlowError(errorMessage, statement, null,null, completeStatementsList,APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                }
            }
            
        }
    }

    @Override
    public void validateTransitions(FlowConnectorBean connector, FlowStatementBean statementBean, List<FlowStatementBean> completeStatementsList) throws Exception {
        TransitionBean transition = connector.getTransition();
        
        // Only transitions leaving the start node are restricted; all others go straight to the
        // base checks.
        boolean isInitialTransition = statementBean.isStartNode();
        if (isInitialTransition) {
            if(transition.getBeforeCriteria() != null && !transition.getBeforeCriteria().isEmpty())
            {
                throw new SDPAPIException("common.invalid.field.error.msg",new Object[]{"transition.before.criteria"}, 4001,"connectors");
            }
            // Before scopes cover placeholders, group roles, user roles and user reference fields,
            // and any one of them being set is refused.
            if(!transition.getBeforePlaceHolders().isEmpty() || !transition.getBeforeGroupRoleScope().isEmpty() || !transition.getBeforeUserRoleScope().isEmpty() || !transition.getBeforeUserReferFieldScope().isEmpty())
            {
                throw new SDPAPIException("common.invalid.field.error.msg",new Object[]{"before_scope"}, 4001,"connectors");
            }
            if(transition.getDuringOptionalFields()!=null && !transition.getDuringOptionalFields().isEmpty())
            {
                throw new SDPAPIException("common.invalid.field.error.msg",new Object[]{"optional_fields"}, 4001,"connectors");
            }
        }
        // Base transition checks run once the start-node checks pass.
        super.validateTransitions(connector, statementBean, completeStatementsList);
    }

    /**
     * Only a completed status, one with in_progress false, may connect to an end node.
     */
    public void isValidStateToEnd(FlowStatementBean statementBean, List<FlowStatementBean> completeStatementsList) throws Exception {
        ArrayList completedStatusList = new ArrayList();
        // The criteria limit the allowed statuses to those whose in_progress is false.
        JSONArray searchCriteria = new JSONArray().put(new JSONObject().put("field", "in_progress").put("value", false).put("condition", "is"));
        JSONArray statusDetails = getFlowFieldAllowedValues(searchCriteria);
        int statusCount = statusDetails.length();
        for (int i=0; i<statusCount; i++) {
            JSONObject status = statusDetails.getJSONObject(i);
            completedStatusList.add(status.getLong("id"));
        }
        long statusId = new JSONObject(statementBean.getStatementAttributeVal(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.state_value).toString()).getLong("id");
        if (!completedStatusList.contains(statusId)) {
            String errorMessage = SDPAPIUtil.getI18NString("admin.rlc.transition.pending.to.end.node");
            FlowBuilderUtil.throwWorkFlowError(errorMessage, statementBean, null, null, completeStatementsList, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
        }
    }

    public void isValidStateFromStart(FlowStatementBean targetStmt, List<FlowStatementBean> completeStatementsList) throws Exception {
        // A transition from the start node may not lead straight into a status whose internal name
        // is Cancelled.
        JSONArray searchCriteria = new JSONArray().put(new JSONObject().put("field", "internal_name").put("value", "Cancelled").put("condition", "is"));
        JSONArray statusDetails = getFlowFieldAllowedValues(searchCriteria);
        long statusId = new JSONObject(targetStmt.getStatementAttributeVal(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.state_value).toString()).getLong("id");
        ArrayList cancelledStatusList = new ArrayList();
        int statusCount = statusDetails.length();
        for (int i=0; i<statusCount; i++) {
            JSONObject status = statusDetails.getJSONObject(i);
            cancelledStatusList.add(status.getLong("id"));
        }
        if (cancelledStatusList.contains(statusId)) {
            FlowBuilderUtil.throwWorkFlowError(SDPAPIUtil.getI18NString("invalid.state"), targetStmt, null, null, completeStatementsList,APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
        }
    }

    @Override
    protected void validateTemplates(FlowBuilderBean flowBuilderBean) throws Exception {
        super.validateTemplates(flowBuilderBean);
        // With the service catalog enabled, no extra check runs; with it off, any catalog template
        // id in templates is reported as not existing.
        if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
            if (flowBuilderBean.has("templates")) {
                JSONArray templatesArray = flowBuilderBean.getJSONArray("templates");
                // Each template entry must carry an id, or getLong throws.
                for (Object templateJSON : templatesArray) {
                    Long id = ((JSONObject) templateJSON).getLong("id");
                    boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(id);
                    if (isCatalogTemplate) {
                        throw new SDPAPIException("template.not.exist", 4001);
                    }
                }
            }
        }
    }

    /**
     * Resolves the flow field name to its entity and returns that entity's allowed values,
     * filtered by the criteria when given.
     */
    private JSONArray getFlowFieldAllowedValues(JSONArray searchCriteria) throws Exception{
        String stateFieldName = FlowBuilderUtil.getFlowFieldName();
        Entity stateFieldEntity = Entity.getByName(stateFieldName);
        return FlowBuilderUtil.getAllowedValues(stateFieldEntity, null,searchCriteria, stateFieldName);
    }
}

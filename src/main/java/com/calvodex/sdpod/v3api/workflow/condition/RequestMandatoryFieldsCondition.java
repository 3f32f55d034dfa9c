/*
 * Decides whether each named mandatory field on a request is satisfied, with its own handling for
 * tasks, checklists, dependencies, child requests, worklog, resolution and notes. All checks share
 * one RequestMandatoryConditionOutput held on the WorkFlowExecutionIO, which is created on first
 * use. Failed checks record the open items that blocked them there, and the same object caches the
 * template field JSON for the run. Most of the special checks run only on a new transition,
 * meaning a GET, or an UPDATE that changes the status or names a transition to execute. Other
 * fields go through the parent's criteria only when the request's template defines them.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMandatoryFieldsCondition extends MandatoryFieldsCondition {
    public RequestMandatoryFieldsCondition(List<String> mandatoryFieldList) {
        super(mandatoryFieldList);
    }

    public RequestMandatoryFieldsCondition(List<String> fieldList, RuleValidator validator) throws Exception {
        super(fieldList, validator);
    }

    /**
     * Creates the shared output on the first call and returns that same instance after it. The
     * cast assumes that any object already stored there is a RequestMandatoryConditionOutput.
     */
    private RequestMandatoryConditionOutput getRequestMandatoryConditionOutput(WorkFlowExecutionIO workFlowExecutionIO) {

        if (!workFlowExecutionIO.mandatoryConditionOutputObject.isPresent()) {
            workFlowExecutionIO.mandatoryConditionOutputObject = Optional.of(new RequestMandatoryConditionOutput());
        }
        return (RequestMandatoryConditionOutput) workFlowExecutionIO.mandatoryConditionOutputObject.get();
    }

    @Override
    protected boolean isMandatoryFieldCriteriaSatisfied(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName) throws Exception {
        RequestMandatoryConditionOutput mandatoryConditionOutput = getRequestMandatoryConditionOutput(workFlowExecutionIO);
        WorkOrder oldBean = (WorkOrder) workFlowExecutionIO.bindings.getOldEntityObject();
        WorkOrder newBean = (WorkOrder) workFlowExecutionIO.bindings.getNewEntityObject();
        // On UPDATE, oldBean must be non-null, because its status is read directly. Example: a
        // status change from 2 to 3 is a new transition. An unchanged status with a null
        // transition_to_execute is not, so "tasks" and the other gated names fall through to the
        // later branches.
        boolean isNewTransition = EntityOperation.GET.equals(workFlowExecutionIO.entityOperation) || (EntityOperation.UPDATE.equals(workFlowExecutionIO.entityOperation) && (!oldBean.getStatusID().equals(newBean.getStatusID()) || !newBean.isNull("transition_to_execute")));
        if (fieldName.equals("tasks") && isNewTransition) {
            Long woID = workFlowExecutionIO.entityID;
            // The list is replaced with a new one before the call, so it never carries open items
            // from an earlier evaluation in the same run.
            mandatoryConditionOutput.openTasksList = new ArrayList();
            mandatoryConditionOutput.isAssociatedTasksClosed = WorkOrderUtil.getInstance().checkClosureForAssociatedTasks(woID.toString(), mandatoryConditionOutput.openTasksList);
            return mandatoryConditionOutput.isAssociatedTasksClosed;
        } else if (fieldName.equals("checklists") && isNewTransition) {
            Long woID = workFlowExecutionIO.entityID;
            mandatoryConditionOutput.openChecklistsList = new ArrayList();
            mandatoryConditionOutput.isAssociatedChecklistsClosed = WorkOrderUtil.getInstance().checkClosureForAssociatedChecklists(woID.toString(), mandatoryConditionOutput.openChecklistsList);
            return mandatoryConditionOutput.isAssociatedChecklistsClosed;
        } else if (fieldName.equals("depends_on_requests") && isNewTransition) {
            Long woID = workFlowExecutionIO.entityID;
            Boolean hasDependency = false;
            // has_dependency counts as false when the binding is absent, so a request without that
            // variable passes this check.
            if (bindings.getValue(new Variable("has_dependency")) != null) {
                hasDependency = (Boolean) bindings.getValue(new Variable("has_dependency")).getValue();
            }
            if (hasDependency) {
                ArrayList<Long> dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(woID);
                JSONArray depends_on_requestsArr = new JSONArray();
                // The failure flag is the negation of the status check. The collected array is
                // stored only on failure, so a passing check leaves any earlier
                // depends_on_requests value unchanged.
                mandatoryConditionOutput.isDependencyReqClosedFailure = !WorkOrderAPIUtil.getInstance().checkDependencyRequestStatus(dependsOnRequests, depends_on_requestsArr);
                if (mandatoryConditionOutput.isDependencyReqClosedFailure) {
                    mandatoryConditionOutput.depends_on_requests = depends_on_requestsArr;
                    return false;
                }
            }
            return true;
        } else if (fieldName.equals("child_requests") && isNewTransition) {
            Long woID = workFlowExecutionIO.entityID;
            // The returned array is stored whether or not it is empty, so the unclosed children
            // stay available in the output.
            mandatoryConditionOutput.child_requests = WorkOrderAPIUtil.getInstance().getUnclosedChildRequests(woID);
            return mandatoryConditionOutput.child_requests.isEmpty();
        } else if (fieldName.equals("worklog") && isNewTransition) {
            Long woID = workFlowExecutionIO.entityID;
            // Worklog is satisfied when at least one WorkOrderToCharge row links to this request.
            // A null or empty result fails the check.
            DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woID, QueryConstants.EQUAL));
            if (reqChargeDO != null && !reqChargeDO.isEmpty() && reqChargeDO.containsTable("WorkOrderToCharge")) {
                return true;
            } else {
                return false;
            }
        } else if (fieldName.equals("resolution")) {
            // Resolution is checked on its content sub-field whether or not this is a new
            // transition.
            return super.isMandatoryFieldCriteriaSatisfied(workFlowExecutionIO, bindings, "resolution.content");
        } else if (fieldName.equals("note_comments") && isNewTransition) {
            // oldStatusID stays null when there is no old object. String.valueOf turns that null
            // into "null", which differs from any real new status, so the note description is then
            // enforced.
            Long oldStatusID = null;
            if (((EntityDOHolder) bindings).getOldEntityObject() != null) {
                oldStatusID = ((WorkOrder) ((EntityDOHolder) bindings).getOldEntityObject()).getStatusID();
            }
            Long newStatusID = ((WorkOrder) ((EntityDOHolder) bindings).getNewEntityObject()).getStatusID();
            // When the status is unchanged, for example when transition_to_execute is set but the
            // status stays 5, the description is not checked and the method falls through to
            // return true.
            if (!String.valueOf(oldStatusID).equals(String.valueOf(newStatusID))) {
                return super.isMandatoryFieldCriteriaSatisfied(workFlowExecutionIO, bindings, "note_comments.description");
            }
        } else if (isFieldPresentInTemplate(workFlowExecutionIO, bindings, fieldName)) {
            return super.isMandatoryFieldCriteriaSatisfied(workFlowExecutionIO, bindings, fieldName);
        }
        return true;
    }

    /**
     * Strips the udf_fields prefix so that custom fields are looked up under the template's own
     * keys.
     */
    private Boolean isFieldPresentInTemplate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName) throws Exception {
        if (fieldName.startsWith("udf_fields")) {
            fieldName = fieldName.replaceFirst("udf_fields.", "");
        }
        Long templateID = ((WorkOrder) ((EntityDOHolder) bindings).getNewEntityObject()).getTemplateID();
        if (getTemplateJSON(workFlowExecutionIO, templateID).has(fieldName)) {
            return true;
        }
        return false;
    }

    /**
     * The JSON is built once per run and cached on the shared output. The templateID and mode of
     * the first call therefore decide the result for every later field. The system user is looked
     * up as a Technician whatever its stored user type.
     */
    private JSONObject getTemplateJSON(WorkFlowExecutionIO workFlowExecutionIO, Long templateID) throws Exception {
        RequestMandatoryConditionOutput mandatoryConditionOutput = getRequestMandatoryConditionOutput(workFlowExecutionIO);
        String mode = (workFlowExecutionIO.entityOperation == EntityOperation.ADD) ? "add" : "edit";
        if (mandatoryConditionOutput.templateFieldsJSON == null) {
            String userType = HdServiceDeskUtil.getInstance().getUserType(workFlowExecutionIO.loginUserID);
            if (workFlowExecutionIO.loginUserID != null && workFlowExecutionIO.loginUserID.equals(HdServiceDeskUtil.getInstance().getSystemUser())) {
                userType = "Technician";
            }
            mandatoryConditionOutput.templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, workFlowExecutionIO.loginUserID, mode, userType);
        }
        return mandatoryConditionOutput.templateFieldsJSON;
    }

    /**
     * A note_comments field gets two criteria on the same field. One has the value JSON null and
     * the other an empty string, and both carry logical_operator AND. All other fields use the
     * parent's criteria.
     */
    @Override
    protected JSONArray getMandatoryCriteriaForField(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName) throws Exception {
        if (fieldName.startsWith("note_comments")) {
            JSONArray mandatoryCriteria = new JSONArray();
            JSONObject nullCrit = RuleParser.getCriteriaObject(fieldName, null, 1);
            nullCrit.put("value", JSONObject.NULL);
            nullCrit.put("logical_operator", " AND ".trim());
            mandatoryCriteria.put(nullCrit);

            JSONObject emptyCrit = RuleParser.getCriteriaObject(fieldName, "", 1);
            emptyCrit.put("logical_operator", " AND ".trim());
            mandatoryCriteria.put(emptyCrit);
            return mandatoryCriteria;
        } else {
            return super.getMandatoryCriteriaForField(workFlowExecutionIO, bindings, fieldName);
        }
    }

    /**
     * Maps udf_fields.x to x and returns any other name unchanged. Example: udf_fields.txt_1
     * becomes txt_1.
     */
    protected String getModifiedFieldName(String fieldName) {
        if (fieldName.startsWith("udf_fields")) {
            fieldName = fieldName.substring("udf_fields.".length());
        }
        return fieldName;
    }
}

/*
 * Decides whether each mandatory field of a request is satisfied during a workflow run, overriding
 * the generic check for some fields. On UPDATE, tasks, checklists, dependency requests and worklog
 * are judged by closure or stored charge rows rather than by field values. Resolution and notes
 * are redirected to their content subfields, and any other field is enforced only when the request
 * template lists it. Results and the template JSON live on one RequestMandatoryConditionOutput
 * kept in the WorkFlowExecutionIO and created on first use, so every check in the same run shares
 * them.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

	public RequestMandatoryFieldsCondition(List<String> fieldList, RuleValidator ruleValidator) throws Exception {
		super(fieldList, ruleValidator);
	}

	/**
	 * Lazily creates the shared output on the IO object; if something else is already present
	 * there, the cast throws ClassCastException.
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

		if (workFlowExecutionIO.entityOperation == EntityOperation.UPDATE && fieldName.equals("tasks")) {
			Long woID = workFlowExecutionIO.baseEntityID;
			
			// A fresh list per evaluation keeps open tasks from an earlier check on the same IO
			// object from carrying over.
			mandatoryConditionOutput.openTasksList = new ArrayList();
			mandatoryConditionOutput.isAssociatedTasksClosed = WorkOrderUtil.getInstance().checkClosureForAssociatedTasks(woID.toString(),(ArrayList) mandatoryConditionOutput.openTasksList);
			
			// On ADD, "tasks" skips this branch and reaches the final else, so it is then checked
			// only through the template.
			return mandatoryConditionOutput.isAssociatedTasksClosed;
		} else if (workFlowExecutionIO.entityOperation == EntityOperation.UPDATE && fieldName.equals("checklists")) {
			Long woID = workFlowExecutionIO.baseEntityID;
			
			mandatoryConditionOutput.openChecklistsList = new ArrayList();
			mandatoryConditionOutput.isAssociatedChecklistsClosed = WorkOrderUtil.getInstance().checkClosureForAssociatedChecklists(woID.toString(),(ArrayList) mandatoryConditionOutput.openChecklistsList);
			
			return mandatoryConditionOutput.isAssociatedChecklistsClosed;
		} else if (workFlowExecutionIO.entityOperation == EntityOperation.UPDATE && fieldName.equals("depends_on_requests")) {
			// Only checked on update: all requests this one depends on must be closed
			Long woID = workFlowExecutionIO.baseEntityID;
			// A missing has_dependency binding leaves this false, so the field passes without any
			// lookup.
			Boolean hasDependency = false;
			
			if (bindings.getValue(new Variable("has_dependency")) != null) {
				hasDependency = (Boolean) bindings.getValue(new Variable("has_dependency")).getValue();
			}
			
			if (hasDependency) {// if has dependency
				ArrayList<Long> dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(woID);
				JSONArray depends_on_requestsArr = new JSONArray();
				
				// The failure flag is the inverse of the status check, and the filled array is
				// stored only when that check fails.
				mandatoryConditionOutput.isDependencyReqClosedFailure = !WorkOrderAPIUtil.getInstance().checkDependencyRequestStatus(dependsOnRequests, depends_on_requestsArr);
				
				if (mandatoryConditionOutput.isDependencyReqClosedFailure) {// if a dependency request is not closed
					mandatoryConditionOutput.depends_on_requests = depends_on_requestsArr;
					return false;
				}
			}
			
			return true;
		} else if (workFlowExecutionIO.entityOperation == EntityOperation.UPDATE && fieldName.equals("worklog")) {
			Long woID = workFlowExecutionIO.baseEntityID;

			// Looks up WorkOrderToCharge rows for this request id; worklog counts as satisfied
			// only when at least one row comes back.
			DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woID, 0));

			if ((reqChargeDO == null || reqChargeDO.isEmpty()) || !reqChargeDO.containsTable("WorkOrderToCharge")) {
				return false;
			}
			
			return true;
		} else if (fieldName.equals("resolution")) {
			// Applies to any operation, delegating the generic check to the resolution.content
			// subfield.
			return super.isMandatoryFieldCriteriaSatisfied(workFlowExecutionIO, bindings, "resolution.content");
		} else if (fieldName.equals("note_comments")) { // note is only required when the status changes
			// Stays null when there is no old entity, so String.valueOf gives "null"; for example,
			// an old "null" against a new "5" differs, so a note is required.
			Long oldStatusID = null;

			if (((EntityDOHolder) bindings).getOldEntityObject() != null) {
				oldStatusID = ((WorkOrder) ((EntityDOHolder) bindings).getOldEntityObject()).getStatusID();
			}

			Long newStatusID = ((WorkOrder) ((EntityDOHolder) bindings).getNewEntityObject()).getStatusID();

			// Comparing string forms handles null ids and avoids Long reference comparison; equal
			// statuses fall through to return true.
			if (!String.valueOf(oldStatusID).equals(String.valueOf(newStatusID))) {
				return super.isMandatoryFieldCriteriaSatisfied(workFlowExecutionIO, bindings, "note_comments.description");
			}
		} else {
			// The below check ensures that mandatory fields are checked only if it is available in the template
			if (isFieldPresentInTemplate(workFlowExecutionIO, bindings, fieldName)) {
				return super.isMandatoryFieldCriteriaSatisfied(workFlowExecutionIO, bindings, fieldName);
			}
		}
		return true;
	}

	private Boolean isFieldPresentInTemplate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName) throws Exception {
		if (fieldName.startsWith("udf_fields")) {
			// Strips the prefix so the bare name is looked up, for example "udf_fields.code"
			// becomes "code".
			fieldName = fieldName.replaceFirst("udf_fields.", "");
		}

		// The template id comes from the new entity, so a template change within the update is
		// respected on the first lookup.
		Long templateID = ((WorkOrder) ((EntityDOHolder) bindings).getNewEntityObject()).getTemplateID();
		
		if (getTemplateJSON(workFlowExecutionIO, templateID).has(fieldName)) {
			return true;
		}

		return false;
	}

	private JSONObject getTemplateJSON(WorkFlowExecutionIO workFlowExecutionIO, Long templateID) throws Exception {
		RequestMandatoryConditionOutput mandatoryConditionOutput = getRequestMandatoryConditionOutput(workFlowExecutionIO);
		String mode = workFlowExecutionIO.entityOperation == EntityOperation.ADD ? "add" : "edit";
		
		// Once cached, the JSON is reused for the rest of the run regardless of the templateID or
		// mode passed later.
		if (mandatoryConditionOutput.templateFieldsJSON == null) {
			String userType = HdServiceDeskUtil.getInstance().getUserType(workFlowExecutionIO.loginUserID);
			
			// The system user's fields are resolved as a Technician's.
			if (workFlowExecutionIO.loginUserID != null && workFlowExecutionIO.loginUserID.equals(HdServiceDeskUtil.getInstance().getSystemUser())) {//When the system user is used
				userType = "Technician";
			}
			
			mandatoryConditionOutput.templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, workFlowExecutionIO.loginUserID, mode, userType);
		}

		return mandatoryConditionOutput.templateFieldsJSON;
	}

	@Override
	protected JSONArray getMandatoryCriteriaForField(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName) throws Exception {
		// Notes get two criteria, value null AND value empty string, instead of the generic
		// criteria.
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
	 * Same prefix strip as in isFieldPresentInTemplate, done by length, for example
	 * "udf_fields.code" becomes "code".
	 */
	protected String getModifiedFieldName(String fieldName) {
		if (fieldName.startsWith("udf_fields")) {
			fieldName = fieldName.substring("udf_fields.".length());
		}

		return fieldName;
	}

}

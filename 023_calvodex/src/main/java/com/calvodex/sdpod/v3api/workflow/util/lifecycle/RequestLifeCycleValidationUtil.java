/*
 * Adds request-specific rules to the generic lifecycle validation, using status definitions as the
 * lifecycle's node entities. Each override calls the parent and adds failures to the shared
 * EntityMessages instead of throwing, so all problems in a lifecycle are reported together. The
 * node check compares every transition's source and target against each status's pending and
 * stop-clock flags. Other checks reject unsuitable mandatory fields and criteria on transitions
 * leaving Start, and reject transitions into the Cancelled status from Start or from a completed
 * status. Further methods count requests per status for a lifecycle, request service field loading
 * when a catalog template is associated, and store the site set by field-update actions in the
 * lifecycle transient object.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.RequestWorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.entity.validator.WFActionValidator;
import com.calvodex.sdpod.v3api.entity.validator.WorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestLifeCycleValidationUtil extends LifeCycleValidationUtil {
    /**
     * The single shared instance, created by the static block; getInstance returns it and never
     * creates another.
     */
    private static RequestLifeCycleValidationUtil rlcValidationUtil = null;
    private static Logger logger = Logger.getLogger(RequestLifeCycleValidationUtil.class.getName());

    public static RequestLifeCycleValidationUtil getInstance() throws Exception {
        return rlcValidationUtil;
    }

    static {
        rlcValidationUtil = new RequestLifeCycleValidationUtil();
    }

    protected RequestLifeCycleValidationUtil() {
    }

    /**
     * The node entities are the status IDs, taken from the key set of the status definition map.
     */
    protected Collection getAllActiveNodeEntities() throws Exception {
        HashMap<Long, ArrayList<Object>> statusDef = StatusUtil.getInstance().getStatusDefinition(false);
        return statusDef.keySet();
    }

    @Override
    protected void validateAllNodes(LifeCycleGraph lifeCycleGraph, LifeCycleBean lcBean, EntityMessages em) throws Exception {
        // The parent checks run first, so their messages come before the request-specific ones in
        // the same EntityMessages.
        super.validateAllNodes(lifeCycleGraph, lcBean, em);
        // A graph with no node list produces no request-specific messages.
        if (lifeCycleGraph.nodeEntityIDs != null) {
            Hashtable statusIdToNameMap = SDUtil.getAllStatusName();
            HashSet<Long> pendingStatusSet = new HashSet<Long>();
            HashSet<Long> pendingStopClockStatusSet = new HashSet<Long>();
            DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            if (statusDO != null) {
                // Collects every status flagged ISPENDING; a status missing from this set is
                // treated as not pending below.
                Criteria pendingCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
                Iterator pendingRowIter = statusDO.getRows("StatusDefinition", pendingCrit);
                while (pendingRowIter.hasNext()) {
                    Row pendingStatusRow = (Row) pendingRowIter.next();
                    pendingStatusSet.add((Long) pendingStatusRow.get("STATUSID"));
                }
                // A narrower set: statuses that are both pending and stop-clock, found by adding
                // the STATUSSTOPCLOCK condition to the pending one.
                Criteria stopClockCrit = pendingCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), true, 0));
                Iterator pendingStopClockRowIter = statusDO.getRows("StatusDefinition", stopClockCrit);
                while (pendingStopClockRowIter.hasNext()) {
                    Row pendingStopClockStatusRow = (Row) pendingStopClockRowIter.next();
                    pendingStopClockStatusSet.add((Long) pendingStopClockStatusRow.get("STATUSID"));
                }
            }
            // The list sourceNodeEntityMap holds for the End node; a pending target that appears
            // in this list counts toward the one-transition limit checked below.
            LinkedList<Long> endNodesList = (LinkedList) lifeCycleGraph.sourceNodeEntityMap.get(LifeCycleUtil.getEndNode().getLong("entity_id"));
            ListIterator<Long> allNodesIter = lifeCycleGraph.nodeEntityIDs.listIterator();
            while (allNodesIter.hasNext()) {
                Long sourceStatusID = allNodesIter.next();
                // The Start and End pseudo-nodes are skipped as sources; only real statuses are
                // checked.
                if (sourceStatusID != null && !sourceStatusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) && !sourceStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
                    Boolean isSourceStatusPending = pendingStatusSet.contains(sourceStatusID);
                    Boolean isSourceStatusPendingStopClock = pendingStopClockStatusSet.contains(sourceStatusID);
                    // targetNodeEntityMap gives the outgoing targets of a source; a null entry
                    // means the status has no outgoing transitions and nothing is checked for it.
                    LinkedList<Long> nodesConnectedToSource = (LinkedList) lifeCycleGraph.targetNodeEntityMap.get(sourceStatusID);
                    if (nodesConnectedToSource != null) {
                        Iterator<Long> nodesIter = nodesConnectedToSource.listIterator();
                        // The count is reset for each source status, so the limit applies per
                        // source and not to the whole lifecycle.
                        int numberOfCompletedToPendingTrans = 0;
                        String sourceStatusName = (String) statusIdToNameMap.get(sourceStatusID);
                        while (nodesIter.hasNext()) {
                            Long targetStatusID = nodesIter.next();
                            // Transitions that point back to Start are never checked.
                            if (!targetStatusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id"))) {
                                String errorMessage = null;
                                // From a non-pending source, a target that is both pending and
                                // stop-clock is an error. A pending target that is not stop-clock
                                // and is in endNodesList only raises the count. For example, two
                                // such targets from one source give a count of 2, which triggers
                                // message 20101.
                                if (!isSourceStatusPending) {
                                    if (!targetStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
                                        Boolean isTargetStatusPending = pendingStatusSet.contains(targetStatusID);
                                        Boolean isTargetStatusPendingStopClock = pendingStopClockStatusSet.contains(targetStatusID);
                                        if (isTargetStatusPending && isTargetStatusPendingStopClock) {
                                            errorMessage = LifeCycleUtil.getI18NedMessage("admin.rlc.transition.completed.to.hold.status");
                                        } else if (isTargetStatusPending && endNodesList != null && endNodesList.contains(targetStatusID)) {
                                            numberOfCompletedToPendingTrans++;
                                        }
                                    }
                                } else {
                                    // A pending source may not go directly to the End node.
                                    if (targetStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
                                        errorMessage = LifeCycleUtil.getI18NedMessage("admin.rlc.transition.pending.to.end.node");
                                    }
                                }
                                if (errorMessage != null) {
                                    // The target name comes from the pseudo-node's own name for
                                    // Start or End, and from the status name map otherwise.
                                    String targetStatusName = null;
                                    if (targetStatusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id"))) {
                                        targetStatusName = LifeCycleUtil.getStartNode().get("name").toString();
                                    } else if (targetStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
                                        targetStatusName = LifeCycleUtil.getEndNode().get("name").toString();
                                    } else {
                                        targetStatusName = (String) statusIdToNameMap.get(targetStatusID);
                                    }
                                    JSONObject messageObject = new JSONObject();
                                    // The source name, target name and specific reason are
                                    // combined into one message in the API user's language; one
                                    // 20100 message is added per bad transition.
                                    String display_msg = LifeCycleUtil.getI18NedMessage("admin.lifecycle.transition.invalid", new String[]{sourceStatusName, targetStatusName, errorMessage}, APIContext.getAPIRequest().userId);
                                    messageObject.put("display_message", display_msg);
                                    em.addMessageObj(new Message(MessageType.FAILED, 20100, messageObject, "transitions"));
                                }
                            }
                        }
                        if (numberOfCompletedToPendingTrans > 1) { //At most one transition from completed status to pending status is allowed.
                            JSONObject messageObject = new JSONObject();
                            messageObject.put("display_message", LifeCycleUtil.getI18NedMessage("admin.rlc.transition.completed.to.pending.status"));
                            em.addMessageObj(new Message(MessageType.FAILED, 20101, messageObject, "transitions"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns one entry for each status in nodeEntityIds that has at least one request linked to
     * the lifecycle. Each entry holds the trimmed status as "node" and the request total as
     * "entity_count". A null or empty id list returns an empty array without running a query.
     */
    protected JSONArray getNodeEntitiesInUse(Long lifeCycleId, LifeCycleGraph lifeCycleGraph, ArrayList<Long> nodeEntityIds) throws Exception {
        JSONArray nodesInUse = new JSONArray();
        if (nodeEntityIds != null && nodeEntityIds.size() > 0) {
            SelectQuery requestsQuery = new SelectQueryImpl(Table.getTable("WorkOrder")); //No I18N
            // The join links each request to its WorkOrderStates row, so that requests can be
            // grouped by their current STATUSID.
            Join woStatesJoin = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
            requestsQuery.addJoin(woStatesJoin);
            List<Column> gpColumnList = new ArrayList();
            gpColumnList.add(Column.getColumn("WorkOrderStates", "STATUSID"));
            // Grouping by STATUSID with a count of WORKORDERID gives rows of the form (status id,
            // number of requests).
            GroupByClause clause = new GroupByClause(gpColumnList);
            requestsQuery.setGroupByClause(clause);
            Column col = Column.getColumn("WorkOrder", "WORKORDERID").count();
            col.setColumnAlias("Count");
            requestsQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
            requestsQuery.addSelectColumn(col);

            // The subquery selects the ids of requests linked to this lifecycle; the criteria
            // below limit the outer query to those requests and to the given node statuses.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrderToLifecycle"));
            subQuery.addSelectColumn(Column.getColumn("WorkOrderToLifecycle", "WORKORDERID")); //No I18N
            subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderToLifecycle", "LIFECYCLEID"), lifeCycleId, 0)); //No I18N
            DerivedColumn woId = new DerivedColumn("WORKORDERID", subQuery);
            Criteria requestsCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 8); //No I18N
            requestsCriteria = requestsCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), (Object[]) nodeEntityIds.toArray(), 8)); //No I18N
            requestsQuery.setCriteria(requestsCriteria);
            CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(requestsQuery);
            if (model != null) {
                int count = model.getRowCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        Long statusID = (Long) model.getValueAt(i, 0);
                        // Column 1 is the count alias, read as an Integer; null or zero totals are
                        // skipped.
                        Integer total = (Integer) model.getValueAt(i, 1);
                        if (total != null && total > 0) {
                            JSONObject val = new JSONObject();
                            JSONObject statusObj = StatusUtil.getInstance().getTrimmedStatusForAPI(statusID, false);
                            // Statuses that the status utility cannot resolve are left out of the
                            // result.
                            if (statusObj != null) {
                                // The status id is exposed as entity_id, and the original "id" key
                                // is removed so that only one identifier remains.
                                statusObj.put("entity_id", statusID);
                                statusObj.remove("id");
                                val.put("node", statusObj);
                                val.put("entity_count", total);
                                nodesInUse.put(val);
                            }
                        }
                    }
                }
            }
        }
        return nodesInUse;
    }

    @Override
    protected void validateMandatoryAndOptionalFields(TransitionBean transitionBean, EntityMessages em) throws Exception {
        // Only transitions leaving Start are checked. tasks, checklists, note_comments, worklog
        // and depends_on_requests are not accepted as during-mandatory fields. For example,
        // ["subject","tasks","worklog"] produces a single 20102 message with values
        // ["tasks","worklog"].
        super.validateMandatoryAndOptionalFields(transitionBean, em);
        ArrayList<String> invalidFields = new ArrayList<String>();
        JSONArray mandatoryFields = transitionBean.getDuringMandatoryFields();
        // A transition without during-mandatory fields, or one whose source is not Start, adds
        // nothing beyond the parent's checks.
        if (mandatoryFields != null && transitionBean.getSourceNodeEntityID().equals(LifeCycleUtil.getStartNode().getLong("entity_id"))) {
            for (int i = 0; i < mandatoryFields.length(); i++) {
                String value = mandatoryFields.get(i).toString();
                if ("tasks".equals(value) || "checklists".equals(value) || "note_comments".equals(value) || "worklog".equals(value) || "depends_on_requests".equals(value)) {
                    invalidFields.add(value);
                }
            }
            if (invalidFields.size() > 0) {
                JSONObject messageObject = new JSONObject();
                messageObject.put("display_message", LifeCycleUtil.getI18NedMessage("admin.rlc.transition.start.during.mandatory.invalid"));
                messageObject.put("values", new JSONArray(invalidFields));
                Message msg = new Message(MessageType.FAILED, 20102, messageObject, "transitions.during.mandatory_fields"); // No I18N
                em.addMessageObj(msg);
            }
        }
    }

    protected WFActionValidator getActionValidatorInstance() throws Exception {
        // The action validator is looked up through the "request_rule_action" entity.
        return (WFActionValidator) EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName("request_rule_action"));
    }

    @Override
    protected void validateTransistionIsAllowedOrNot(TransitionBean transitionBean, EntityMessages entityMessage) throws Exception {
        super.validateTransistionIsAllowedOrNot(transitionBean, entityMessage);
        // The cancelled status is found by the name "Cancelled".
        Long requestCancelStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");
        Long sourceNodeEntityId = transitionBean.getSourceNodeEntityID();
        Long targetNodeEntityId = transitionBean.getTargetNodeEntityID();
        // A transition is rejected only when its target is Cancelled and its source is Start or
        // one of the completed statuses; transitions into Cancelled from any other status pass.
        if (targetNodeEntityId.equals(requestCancelStatusId) && (sourceNodeEntityId.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) || StatusUtil.getInstance().getCompletedStatusIDs().contains(sourceNodeEntityId))) {
            String errorMsg = null;
            if (sourceNodeEntityId.equals(LifeCycleUtil.getStartNode().getLong("entity_id"))) {
                // These messages are plain English strings and are not translated like the other
                // messages.
                errorMsg = "Incoming transition for cancelled status is not allowed from Start node."; //No I18N
            } else {
                errorMsg = "Incoming transition for cancelled status is not allowed from completed status."; //No I18N
            }
            JSONObject messageObj = new JSONObject();
            JSONObject valObj = getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
            messageObj.put("values", new JSONArray().put(valObj));
            messageObj.put("display_message", errorMsg);
            // Reported with code 4001 against transitions.source_node, with the transition details
            // as its values.
            Message msg = new Message(MessageType.FAILED, 4001, messageObj, "transitions.source_node");
            entityMessage.addMessageObj(msg);
        }
    }

    protected WorkFlowCriteriaValidator getCriteriaValidatorInstance() throws Exception {
        // The criteria validator is built for the entity named by this utility's module.
        return new RequestWorkFlowCriteriaValidator(Entity.getByName(module), null);
    }

    @Override
    protected void validateTemplateAssociations(LifeCycleGraph lifeCycleGraph, LifeCycleBean lcBean, EntityMessages em) throws Exception {
        super.validateTemplateAssociations(lifeCycleGraph, lcBean, em);
        // The associations are read without a null check. The loop stops at the first catalog
        // template, because one is enough to set the flag.
        JSONArray templateAssociations = lcBean.getTemplateAssociation();
        boolean isServiceTemplatePresent = false;
        for (int i = 0; i < templateAssociations.length(); i++) {
            Long templateId = ((JSONObject) templateAssociations.get(i)).getLong("id");
            if (WOTemplateUtil.getInstance().isCatalogTemplate(templateId)) {
                isServiceTemplatePresent = true;
                break;
            }
        }
        if (isServiceTemplatePresent) {
            // Service field loading is requested only when an API request is in context; otherwise
            // the catalog template has no effect here.
            if (APIContext.getAPIRequest() != null) {
                WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                transObj.setLoadUdfFor("service");
            }
        }
    }

    @Override
    protected boolean isValidFieldInCriteria(String field, JSONObject criteriaMeta, TransitionBean transBean, String criteriaFor, WFRuleBean ruleBean, EntityMessages em) throws Exception {
        // criteriaFor selects the error path and the rule-type label; values other than before,
        // during and after leave both blank.
        String criteriaUsedIn = "";
        String criteriaRuleType = "";
        if (criteriaFor.equals("before")) {  //No I18N
            criteriaUsedIn = "transitions.before.before_rule.criteria"; //No I18N
            criteriaRuleType = "before_rule";  //No I18N
        } else if (criteriaFor.equals("during")) {
            criteriaUsedIn = "transitions.during.during_rules.criteria"; //No I18N
            criteriaRuleType = "during_rules";  //No I18N
        } else if (criteriaFor.equals("after")) {
            criteriaUsedIn = "transitions.after.after_rules.criteria"; //No I18N
            criteriaRuleType = "after_rules";  //No I18N
        }
        // approval_status, in any letter case, is rejected in criteria on transitions leaving
        // Start. That case returns false without the parent's check, while every other field goes
        // to the parent.
        if (field.equalsIgnoreCase("approval_status")) {
            if (transBean.getSourceNodeEntityID().equals(LifeCycleUtil.getStartNode().getLong("entity_id"))) {
                JSONObject msgObj = new JSONObject();
                JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, ruleBean, "transition", criteriaRuleType);
                msgObj.put("values", new JSONArray().put(valObj));
                msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.start.approval_status.not.allowed"));
                em.addMessageObj(new Message(MessageType.FAILED, 4001, msgObj, criteriaUsedIn + "." + "field"));
                return false;
            }
        }
        return super.isValidFieldInCriteria(field, criteriaMeta, transBean, criteriaFor, ruleBean, em);
    }

    @Override
    protected void validateRuleFieldUpdateActions(WFActionBean actionBean, JSONObject ruleActionMetaInfo, TransitionBean transBean, EntityMessages em, WFRuleBean ruleBean) throws Exception {
        // Scans the field updates for the "site" entry and stops at the first literal value. A
        // placeholder written as "$(...)" is skipped, so a later site entry can still set the
        // value, and "-1" maps to null. For example, the values "$(x)" and then 42 give
        // actionSiteId 42.
        if (actionBean != null && actionBean.getFieldUpdateActions() != null) {
            Object actionSiteId = null;
            Boolean isSiteAvailable = false;
            JSONArray fieldActionsArr = actionBean.getFieldUpdateActions();
            for (int j = 0; j < fieldActionsArr.length(); j++) {
                // Each field-update entry is cast to EntityBeanObject so that its name and value
                // can be read.
                EntityBeanObject fieldActionBean = (EntityBeanObject) fieldActionsArr.getJSONObject(j);
                String fieldName = fieldActionBean.getString("name");
                if (fieldName.equals("site")) {
                    isSiteAvailable = true;
                    Object fieldValue = fieldActionBean.opt("value");
                    if (fieldValue != null) {
                        if (!String.valueOf(fieldValue).startsWith("$(") || !String.valueOf(fieldValue).endsWith(")")) {
                            actionSiteId = fieldValue;
                            if (String.valueOf(fieldValue).equals("-1")) {
                                actionSiteId = null;
                            }
                            break;
                        }
                    }
                }
            }
            // The site is stored even when no literal site action was found, in which case null is
            // stored. This step is skipped only when there are no field-update actions at all.
            LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
            transObj.setReqFieldUpdateSite(actionSiteId);
        }
        // The parent's field-update validation always runs, after the site has been recorded.
        super.validateRuleFieldUpdateActions(actionBean, ruleActionMetaInfo, transBean, em, ruleBean);
    }

}

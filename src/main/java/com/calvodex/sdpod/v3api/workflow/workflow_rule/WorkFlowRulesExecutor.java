package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;

/**
 * Runs the rules of a workflow type (business rules, custom triggers) on a change of an entity.
 * Before the write (executePreDBFlows) the business rules whose events and criteria the change
 * meets apply the actions that change the entity (field updates, an SLA) or refuse the change
 * (negate), and leave the others (notifications, scripts, ...) for after it; after the write
 * (executePostDBFlows) those run, and so do the custom triggers the change meets. Each applied
 * rule, with its group, is kept in the run's operation info, from which the history writes the
 * rules applied. The rules come from the module's factory (its workflow settings'
 * "business_rule_factory", "custom_trigger_factory"), or the one rule list the executor is made
 * with.
 */
public class WorkFlowRulesExecutor {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRulesExecutor.class.getSimpleName());
	private static final Set<WorkFlowConfig.ActionType> PRE_DB_ACTIONS = EnumSet.of(WorkFlowConfig.ActionType.FIELD_UPDATE, WorkFlowConfig.ActionType.SET_SLA,
			WorkFlowConfig.ActionType.NEGATE);

	protected final WorkFlowExecutionIO workFlowExecutionIO;
	protected final WorkFlowConfig.WorkFlowType workFlowType;
	private final Optional<WorkFlowRuleList.WorkFlowRuleListDetail> workFlowRuleListDetail;

	public WorkFlowRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowRuleList.WorkFlowRuleListDetail workflowRulesExecutorDetail) throws Exception {
		this.workFlowExecutionIO = workFlowExecutionIO;
		this.workFlowType = workFlowExecutionIO.workFlowType;
		this.workFlowRuleListDetail = Optional.ofNullable(workflowRulesExecutorDetail);
		if (!workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()) {
			workFlowExecutionIO.setWorkFlowOperationInfo(new WorkFlowOperationInfo());
		}
	}

	public WorkFlowRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		this(workFlowExecutionIO, null);
	}

	/**
	 * Applies the business rules before the entity is written.
	 */
	public void executePreDBFlows() throws Exception {
		if (workFlowType != WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
			return;
		}
		workFlowExecutionIO.getPostDBActions().clear();
		executeRules(true);
	}

	/**
	 * Runs what the business rules left for after the write, or the custom triggers, and writes the
	 * run's history.
	 */
	public void executePostDBFlows() throws Exception {
		if (workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
			WorkFlowOperationInfo info = workFlowExecutionIO.getWorkFlowOperationInfo().get();
			for (Map.Entry<Stack<WorkFlowOperationInfo.OperationDetail>, ActionDetail> pending : new ArrayList<>(workFlowExecutionIO.getPostDBActions())) {
				info.getOnGoingWorkFlowOperationStack().clear();
				for (WorkFlowOperationInfo.OperationDetail detail : pending.getKey()) {
					info.pushOperation(detail);
				}
				fireAction(pending.getValue());
				info.getOnGoingWorkFlowOperationStack().clear();
			}
			workFlowExecutionIO.getPostDBActions().clear();
		} else {
			executeRules(false);
		}
		workFlowExecutionIO.getWorkFlowHistory().ifPresent(history -> history.handleHistoryForWorkFlow(workFlowExecutionIO, workFlowExecutionIO.getWorkFlowOperationInfo().get()));
	}

	/**
	 * The rule lists of the run.
	 */
	protected List<WorkFlowRuleList.WorkFlowRuleListDetail> getRuleListDetails() throws Exception {
		if (workFlowRuleListDetail.isPresent()) {
			List<WorkFlowRuleList.WorkFlowRuleListDetail> one = new ArrayList<>();
			one.add(workFlowRuleListDetail.get());
			return one;
		}
		WorkFlowConfig config = WorkFlowConfig.getEntityDefaultConf(workFlowExecutionIO.baseEntityName).orElse(null);
		String key = workFlowType == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER ? "custom_trigger_factory" : "business_rule_factory";
		Class<?> factoryClass = config == null ? null : config.getConfiguredClass(key);
		if (factoryClass == null) {
			factoryClass = workFlowType == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER ? CustomTriggerWorkFlowFactory.class : BusinessRuleWorkFlowFactory.class;
		}
		BusinessRuleWorkFlowFactory factory = (BusinessRuleWorkFlowFactory) factoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
		return factory.getWorkFlowRuleList().getRuleListDetails();
	}

	private void executeRules(boolean preDB) throws Exception {
		WorkFlowOperationInfo info = workFlowExecutionIO.getWorkFlowOperationInfo().get();
		EntityDOHolder bindings = workFlowExecutionIO.bindings;
		EntityDOHolder unchanged = new EntityDOHolder(bindings.getEntity(), bindings.getOldEntityObject(),
				bindings.getNewEntityObject() == null ? null : (EntityBeanObject) bindings.getNewEntityObject().clone());
		WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(workFlowExecutionIO.baseEntityName).orElse(null);
		boolean cascadeCurrentValues = true;
		for (WorkFlowRuleList.WorkFlowRuleListDetail group : getRuleListDetails()) {
			boolean matchedInGroup = false;
			boolean stopLaterGroups = false;
			info.pushOperation(new WorkFlowOperationInfo.OperationDetail(workFlowType, WorkFlowConfig.ActionType.RULE_LIST.name(), group.getName(), group.getId()));
			try {
				for (WorkFlowRuleList.WorkFlowRule rule : group.getRules()) {
					if (!isEventMatched(rule)) {
						continue;
					}
					if (rule.getCriteria() != null && !RuleParser.getRule(rule.getCriteria()).evaluate(cascadeCurrentValues ? bindings : unchanged)) {
						continue;
					}
					matchedInGroup = true;
					WF_LOGGER.log(Level.INFO, "Rule {0} ({1}) applies to {2} {3}", new Object[]{rule.getName(), rule.getId(), workFlowExecutionIO.baseEntityName, workFlowExecutionIO.entityID});
					info.pushOperation(new WorkFlowOperationInfo.OperationDetail(workFlowType, WorkFlowConfig.ActionType.RULE.name(), rule.getName(), rule.getId()));
					try {
						for (WFActionBean action : rule.getActions()) {
							runAction(util, action, preDB, info);
						}
					} finally {
						info.popOperation(true);
					}
					cascadeCurrentValues = rule.isCascade();
					if (!rule.isCascadeToNextGroup()) {
						stopLaterGroups = true;
					}
					if (rule.isExecuteOnFirstMatch()) {
						break;
					}
				}
			} finally {
				info.popOperation(false);
			}
			if (matchedInGroup && stopLaterGroups) {
				break;
			}
		}
	}

	private void runAction(WorkFlowRuleUtil util, WFActionBean action, boolean preDB, WorkFlowOperationInfo info) throws Exception {
		if (Boolean.FALSE.equals(action.opt("is_active"))) {
			return;
		}
		WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString(action.getActionType());
		if (type == null || util == null) {
			WF_LOGGER.logWarning("Action of unknown type " + action.getActionType() + " skipped");
			return;
		}
		ActionDetail detail = util.getActionDetail(workFlowExecutionIO.baseEntityName, action);
		if (detail == null) {
			return;
		}
		WorkFlowOperationInfo.OperationDetail operation = new WorkFlowOperationInfo.OperationDetail(workFlowType, type.name(), action.optString("name", type.getActionAPIName()), action.getId());
		if (preDB && !PRE_DB_ACTIONS.contains(type)) {
			Stack<WorkFlowOperationInfo.OperationDetail> stack = new Stack<>();
			stack.addAll(info.getOnGoingWorkFlowOperationStack());
			stack.push(operation);
			workFlowExecutionIO.getPostDBActions().add(new AbstractMap.SimpleEntry<>(stack, detail));
			return;
		}
		info.pushOperation(operation);
		try {
			fireAction(detail);
		} finally {
			info.popOperation(true);
		}
	}

	private void fireAction(ActionDetail detail) throws Exception {
		if (detail instanceof AbstractActionDetail) {
			((AbstractActionDetail<?>) detail).fire(workFlowExecutionIO);
		}
	}

	/**
	 * A rule without events runs on any event of the run; else one of its events must be one.
	 */
	private boolean isEventMatched(WorkFlowRuleList.WorkFlowRule rule) {
		List<String> ruleEvents = rule.getEvents();
		Optional<List<WorkFlowEvent>> current = workFlowExecutionIO.getCurrentWorkFlowEvents();
		if (ruleEvents.isEmpty() || !current.isPresent()) {
			return true;
		}
		Iterator<WorkFlowEvent> events = current.get().iterator();
		while (events.hasNext()) {
			String name = events.next().getWorkFlowEventAsString();
			for (String ruleEvent : ruleEvents) {
				if (ruleEvent.equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}
}

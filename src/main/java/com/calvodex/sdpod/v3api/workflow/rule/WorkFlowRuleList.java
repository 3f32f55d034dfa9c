package com.calvodex.sdpod.v3api.workflow.rule;

import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * The rules a workflow run may apply, group by group in their order (a group of rules is a rule
 * list, WFGroup; its rules are WFRule rows with their actions).
 */
public class WorkFlowRuleList {

	private final List<WorkFlowRuleListDetail> ruleListDetails;

	public WorkFlowRuleList(List<WorkFlowRuleListDetail> ruleListDetails) {
		this.ruleListDetails = ruleListDetails == null ? new ArrayList<>() : ruleListDetails;
	}

	public List<WorkFlowRuleListDetail> getRuleListDetails() {
		return Collections.unmodifiableList(ruleListDetails);
	}

	public boolean isEmpty() {
		return ruleListDetails.isEmpty();
	}

	/**
	 * A group of rules: its id, name, workflow type and rules in their order.
	 */
	public static class WorkFlowRuleListDetail {

		private final Long id;
		private final String name;
		private final WorkFlowConfig.WorkFlowType workFlowType;
		private final List<WorkFlowRule> rules = new ArrayList<>();

		public WorkFlowRuleListDetail(Long id, String name, WorkFlowConfig.WorkFlowType workFlowType) {
			this.id = id;
			this.name = name;
			this.workFlowType = workFlowType;
		}

		public Long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public WorkFlowConfig.WorkFlowType getWorkFlowType() {
			return workFlowType;
		}

		public List<WorkFlowRule> getRules() {
			return rules;
		}

		public WorkFlowRuleListDetail addRule(WorkFlowRule rule) {
			rules.add(rule);
			return this;
		}
	}

	/**
	 * A rule: the events it runs on, when (execute_during: any_time, within_operational_hours,
	 * outside_operational_hours), its criteria (none: always), its actions, and how its group goes
	 * on once it matched: execute_on_first_match stops the group at it, is_cascade lets the rules
	 * after it see its field updates, cascade_to_next_group lets the later groups run.
	 */
	public static class WorkFlowRule {

		private final Long id;
		private final String name;
		private final JSONArray criteria;
		private final List<String> events;
		private final String executeDuring;
		private final boolean executeOnFirstMatch;
		private final boolean cascade;
		private final boolean cascadeToNextGroup;
		private final List<WFActionBean> actions;

		public WorkFlowRule(Long id, String name, JSONArray criteria, List<String> events, String executeDuring, boolean executeOnFirstMatch, boolean cascade, boolean cascadeToNextGroup,
				List<WFActionBean> actions) {
			this.id = id;
			this.name = name;
			this.criteria = criteria;
			this.events = events == null ? new ArrayList<>() : events;
			this.executeDuring = executeDuring;
			this.executeOnFirstMatch = executeOnFirstMatch;
			this.cascade = cascade;
			this.cascadeToNextGroup = cascadeToNextGroup;
			this.actions = actions == null ? new ArrayList<>() : actions;
		}

		public Long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public JSONArray getCriteria() {
			return criteria;
		}

		public List<String> getEvents() {
			return events;
		}

		public String getExecuteDuring() {
			return executeDuring;
		}

		public boolean isExecuteOnFirstMatch() {
			return executeOnFirstMatch;
		}

		public boolean isCascade() {
			return cascade;
		}

		public boolean isCascadeToNextGroup() {
			return cascadeToNextGroup;
		}

		public List<WFActionBean> getActions() {
			return actions;
		}
	}
}

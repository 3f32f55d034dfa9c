package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Gives the business rules of a run's entity: the enabled WFRule rows of the module and rule type
 * (with the module type, when the module splits its rules so), grouped by their WFGroup in the
 * groups' order and each group's rules in theirs, with their actions. The list read is kept in
 * the cache (under the module, rule type and the module's dynamic key) until a rule, group or
 * action table is written; the rules that may not run at this time of day (execute_during) are
 * left out of what is handed on.
 */
public class BusinessRuleWorkFlowFactory {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(BusinessRuleWorkFlowFactory.class.getSimpleName());
	private static final String CACHE_KEY = "WORKFLOW_RULE_LIST";
	private static final List<String> RULE_TABLES = Arrays.asList("WFRule", "WFGroup", "WFRuleSiteToGroupMapping", "WFAction", "WFRule_Action_Map", "WFFieldUpdateAction",
			"WFNotificationAction", "WF_Notify_Users", "WF_Notify_PlaceHolders", "WF_Notify_Org_Roles", "WFNegateAction", "WFExternalAction", "RequestWFSLAUpdateAction",
			"WFSDPActionDetails", "NotificationContent");

	protected final WorkFlowExecutionIO workFlowExecutionIO;

	public BusinessRuleWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
		this.workFlowExecutionIO = workFlowExecutionIO;
	}

	/**
	 * The rule type of the rules (WFRule.RULE_TYPE).
	 */
	protected String getRuleType() {
		return "business_rules";
	}

	protected WorkFlowConfig.WorkFlowType getWorkFlowType() {
		return WorkFlowConfig.WorkFlowType.BUSINESS_RULES;
	}

	/**
	 * The module type the rules are of (WFRule.MODULE_TYPE); null when the module's rules are not
	 * split by type.
	 */
	protected String getModuleType() throws Exception {
		return null;
	}

	/**
	 * Whether now is within the operational hours of the site; without a calendar, always.
	 */
	protected Boolean checkOperationalTime(Long siteID) throws Exception {
		return Boolean.TRUE;
	}

	/**
	 * The part of the cache key that tells rule lists of one module apart.
	 */
	protected String getDynamicCacheKey() throws Exception {
		String moduleType = getModuleType();
		return "_" + workFlowExecutionIO.baseEntityName + "_" + getRuleType() + (moduleType == null ? "" : "_" + moduleType);
	}

	/**
	 * Lets a module narrow the rules read (to a site's groups, ...).
	 */
	protected SelectQuery modifyWorkFlowRuleListSelectQuery(SelectQuery ruleSelectQuery) throws Exception {
		return ruleSelectQuery;
	}

	/**
	 * The rules of the run's entity that may run now.
	 */
	public WorkFlowRuleList getWorkFlowRuleList() throws Exception {
		String dynamicKey = getDynamicCacheKey();
		WorkFlowRuleList ruleList = (WorkFlowRuleList) CacheUtil.getFromCache(CACHE_KEY, dynamicKey);
		if (ruleList == null) {
			ruleList = readWorkFlowRuleList();
			CacheUtil.addToCache(CACHE_KEY, dynamicKey, ruleList, RULE_TABLES);
		}
		Boolean withinOperationalHours = null;
		List<WorkFlowRuleList.WorkFlowRuleListDetail> runnable = new ArrayList<>();
		for (WorkFlowRuleList.WorkFlowRuleListDetail group : ruleList.getRuleListDetails()) {
			WorkFlowRuleList.WorkFlowRuleListDetail now = new WorkFlowRuleList.WorkFlowRuleListDetail(group.getId(), group.getName(), group.getWorkFlowType());
			for (WorkFlowRuleList.WorkFlowRule rule : group.getRules()) {
				String during = rule.getExecuteDuring();
				if (during != null && !"any_time".equals(during)) {
					if (withinOperationalHours == null) {
						withinOperationalHours = checkOperationalTime(getSiteID());
					}
					if ("within_operational_hours".equals(during) != withinOperationalHours) {
						continue;
					}
				}
				now.addRule(rule);
			}
			if (!now.getRules().isEmpty()) {
				runnable.add(now);
			}
		}
		return new WorkFlowRuleList(runnable);
	}

	private Long getSiteID() {
		EntityBeanObject bean = workFlowExecutionIO.bindings == null ? null : workFlowExecutionIO.bindings.getNewEntityObject();
		EntityBeanObject site = bean == null ? null : bean.getEntityBeanObject("site");
		return site == null ? null : site.getId();
	}

	private WorkFlowRuleList readWorkFlowRuleList() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));
		query.addSelectColumn(Column.getColumn("WFRule", "*"));
		query.addJoin(new Join("WFRule", "WFGroup", new String[]{"GROUPID"}, new String[]{"ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WFGroup", "*"));
		Criteria criteria = new Criteria(Column.getColumn("WFRule", "MODULE"), workFlowExecutionIO.baseEntityName, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), getRuleType(), QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("WFRule", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		String moduleType = getModuleType();
		if (moduleType != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "MODULE_TYPE"), moduleType, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		query = modifyWorkFlowRuleListSelectQuery(query);
		query.addSortColumn(new SortColumn(Column.getColumn("WFGroup", "ORDERID"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("WFRule", "ORDERID"), true));
		DataObject ruleDO = DataAccessUtil.getInstance().get(query);
		Map<Long, WorkFlowRuleList.WorkFlowRuleListDetail> groups = new LinkedHashMap<>();
		List<Long> ruleIDs = new ArrayList<>();
		List<Row> ruleRows = new ArrayList<>();
		if (ruleDO.containsTable("WFRule")) {
			Iterator<Row> rows = ruleDO.getRows("WFRule");
			while (rows.hasNext()) {
				Row row = rows.next();
				ruleRows.add(row);
				ruleIDs.add((Long) row.get("RULEID"));
			}
		}
		ruleRows.sort((one, other) -> {
			int byGroup = Long.compare(getGroupOrder(ruleDO, one), getGroupOrder(ruleDO, other));
			return byGroup != 0 ? byGroup : Long.compare(toLong(one.get("ORDERID")), toLong(other.get("ORDERID")));
		});
		Map<Long, List<WFActionBean>> actions = WorkFlowRuleUtil.getRuleActions(ruleIDs);
		for (Row row : ruleRows) {
			Long groupID = (Long) row.get("GROUPID");
			WorkFlowRuleList.WorkFlowRuleListDetail group = groups.get(groupID);
			if (group == null) {
				Row groupRow = groupID == null ? null : ruleDO.getRow("WFGroup", new Criteria(Column.getColumn("WFGroup", "ID"), groupID, QueryConstants.EQUAL));
				group = new WorkFlowRuleList.WorkFlowRuleListDetail(groupID, groupRow == null ? null : (String) groupRow.get("NAME"), getWorkFlowType());
				groups.put(groupID, group);
			}
			Long ruleID = (Long) row.get("RULEID");
			String ruleCriteria = (String) row.get("CRITERIAJSON");
			String events = (String) row.get("EVENTS");
			group.addRule(new WorkFlowRuleList.WorkFlowRule(ruleID, (String) row.get("NAME"), ruleCriteria == null || ruleCriteria.trim().isEmpty() ? null : new JSONArray(ruleCriteria),
					events == null ? null : WorkFlowRuleUtil.getEventNamesAsList(events), (String) row.get("EXECUTE_DURING"), Boolean.TRUE.equals(row.get("EXECUTE_ON_FIRST_MATCH")),
					!Boolean.FALSE.equals(row.get("IS_CASCADE")), !Boolean.FALSE.equals(row.get("CASCADE_TO_NEXT_GROUP")), actions.get(ruleID)));
		}
		WF_LOGGER.logFine("{0} rules read for {1}", new Object[]{ruleIDs.size(), getDynamicCacheKey()});
		return new WorkFlowRuleList(new ArrayList<>(groups.values()));
	}

	private static long getGroupOrder(DataObject ruleDO, Row ruleRow) {
		try {
			Object groupID = ruleRow.get("GROUPID");
			Row groupRow = groupID == null ? null : ruleDO.getRow("WFGroup", new Criteria(Column.getColumn("WFGroup", "ID"), groupID, QueryConstants.EQUAL));
			return groupRow == null ? 0L : toLong(groupRow.get("ORDERID"));
		} catch (Exception e) {
			return 0L;
		}
	}

	private static long toLong(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}
}

/*
 * Builds workflow business rules for requests, adding request-specific behavior on top of the
 * parent factory. The new entity object tells whether the request is a service or incident
 * request, and that choice selects the module type and prefixes the cache key. Each rule group's
 * condition is extended with a site criterion taken from the group-to-site mapping table, which is
 * loaded in one query on first use and then kept in siteToGroupDO. SET_SLA actions get an extra
 * join when their rows are queried, and createSetSLAAction reads the joined row back out of the
 * rule data to build the action.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.RequestSLAActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.condition.FieldCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleWorkFlowFactory extends BusinessRuleWorkFlowFactory {

    /**
     * Group-to-site mapping rows for every group in the rule group list; filled by
     * constructSiteToGroupDO on the first group condition request and then reused for later
     * groups.
     */
    protected DataObject siteToGroupDO = null;

    public RequestBusinessRuleWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        super(workFlowExecutionIO);
    }

    protected String getModuleType() throws Exception {
        if (((WorkOrder) workFlowExecutionIO.bindings.getNewEntityObject()).getIsServiceRequest()) {
            return "service_request";
        }
        return "incident_request";
    }

    @Override
    protected String getDynamicCacheKey() throws Exception {
        WorkOrder woBean = (WorkOrder) workFlowExecutionIO.bindings.getNewEntityObject();
        // The service or incident prefix keeps the two kinds of requests in separate cache
        // entries; if the parent returns K, a service request gets SERVICE followed by K.
        String dynamicCacheKey = woBean.getIsServiceRequest()?"SERVICE":"INCIDENT";
        dynamicCacheKey += super.getDynamicCacheKey();
        return dynamicCacheKey;
    }

    @Override
    protected WorkFlowCondition getWorkFlowGroupCondition(DataObject ruleListDO, Long groupID) throws Exception {
        if (siteToGroupDO == null)
            constructSiteToGroupDO();
        FieldCriteria criteria = null;
        // When no mapping rows exist the table may be absent from the data object, and the group
        // then gets no site criterion.
        if (siteToGroupDO.containsTable("WFRuleSiteToGroupMapping")) {
            List<Long> siteArr = new ArrayList<Long>();
            // Only the mapping rows of the requested group are read here, since the cached data
            // object covers all groups.
            Iterator<Row> groupSiteRowsIter = siteToGroupDO.getRows("WFRuleSiteToGroupMapping", new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID"), groupID, 0));
            while (groupSiteRowsIter.hasNext()) {
                Row groupSiteRow = groupSiteRowsIter.next();
                siteArr.add(groupSiteRow.getLong("SITEID"));
            }
            // A group with no mapped sites adds no site restriction, leaving criteria null.
            if (!siteArr.isEmpty()) {
                // One site.id criterion carries every site mapped to the group.
                JSONObject siteCriteria = RuleParser.getCriteriaObject("site.id", siteArr.toArray(new Long[0]), 8);
                criteria = new FieldCriteria(new JSONArray().put(siteCriteria), false, null);
            }
        }
        // If both conditions are present they are joined with and; otherwise whichever is non-null
        // is returned, or null when neither exists. For example, parent condition C and sites 3
        // and 5 give C and the site.id criterion over 3 and 5.
        WorkFlowCondition wfGroupCondition = super.getWorkFlowGroupCondition(ruleListDO, groupID);
        if (wfGroupCondition != null && criteria != null) {
            return wfGroupCondition.and(criteria);
        }
        return wfGroupCondition != null ? wfGroupCondition : criteria;
    }

    // Loads the site mappings of all rule groups returned by the rule group list query
    protected void constructSiteToGroupDO() throws Exception {
        SelectQuery siteToGroupSelectquery = new SelectQueryImpl(Table.getTable("WFRuleSiteToGroupMapping"));
        SelectQuery ruleGroupListSelectQuery  = getWorkFlowRuleGroupListSelectQuery(false, null);
        // Clearing the select and sort columns and selecting only WFRule.GROUPID turns the group
        // list query into a one-column subquery that can serve as a derived column.
        ruleGroupListSelectQuery.getSelectColumns().forEach(ruleGroupListSelectQuery::removeSelectColumn);
        ruleGroupListSelectQuery.getSortColumns().forEach(ruleGroupListSelectQuery::removeSortColumn);
        ruleGroupListSelectQuery.addSelectColumn(new Column("WFRule", "GROUPID"));
        DerivedColumn groupIdDerivedColumn = new DerivedColumn("GROUPID", ruleGroupListSelectQuery);

        // Mapping rows are limited by comparing their GROUPID with the group ids the subquery
        // yields, so the mapping for all groups comes back in a single query.
        Criteria criteria = new Criteria(new Column("WFRuleSiteToGroupMapping", "GROUPID"), groupIdDerivedColumn, 8);
        siteToGroupSelectquery.setCriteria(criteria);

        siteToGroupSelectquery.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SGMAPPINGID"));
        siteToGroupSelectquery.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID"));
        siteToGroupSelectquery.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"));
        siteToGroupDO = DataAccessUtil.getInstance().get(siteToGroupSelectquery);
    }

    @Override
    protected ActionDetail createAction(DataObject ruleDO, Row actionRow, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        ActionDetail action = null;
        WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionRow.getString("TYPE"));
        Long actionID = (Long) actionRow.get("ACTIONID");
        // Only SET_SLA is built here; every other action type goes to the parent factory.
        if (actionType == WorkFlowConfig.ActionType.SET_SLA) {
            action = createSetSLAAction(ruleDO, actionRow, actionID, wfRule);
        } else {
            action = super.createAction(ruleDO, actionRow, wfRule);
        }

        return action;
    }

    @Override
    protected SelectQuery modifyWorkFlowActionSelectQuery(SelectQuery actionSelectQuery, WorkFlowConfig.ActionType type) throws Exception {
        SelectQuery wfSelectQuery = super.modifyWorkFlowActionSelectQuery(actionSelectQuery, type);
        // For SET_SLA, the RequestWFSLAUpdateAction table is joined on ACTIONID and all its
        // columns are selected, so that createSetSLAAction can find the SLA row in the rule data
        // object.
        if (WorkFlowConfig.ActionType.SET_SLA == type) {
            String[] selectQueryActionIdCol = {"ACTIONID"};
            Join setSLAActionJoin = new Join("WFAction", "RequestWFSLAUpdateAction",
                    selectQueryActionIdCol, selectQueryActionIdCol, 1);
            wfSelectQuery.addJoin(setSLAActionJoin);

            wfSelectQuery.addSelectColumn(Column.getColumn("RequestWFSLAUpdateAction", "*"));
        }

        return wfSelectQuery;
    }

    protected ActionDetail createSetSLAAction(DataObject ruleDO, Row actionRow, Long actionID, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        String actionName = actionRow.getString("NAME");
        // The SLA row is looked up by action id in the rule data loaded through the join added in
        // modifyWorkFlowActionSelectQuery.
        Row slaActionRow = ruleDO.getRow("RequestWFSLAUpdateAction", new Criteria(Column.getColumn("RequestWFSLAUpdateAction", "ACTIONID"), actionID, 0));
        // The detail takes the module and the SET_SLA dispatcher class for the current flow type
        // from the entity rule config; each setter in the chain below returns a broader type, so
        // the result is cast back to the SLA detail before the next call, and the id set on it
        // comes from the SLA row rather than the action row.
        RequestSLAActionDispatcher.RequestSLAActionDetail slaActionDetail = new RequestSLAActionDispatcher.RequestSLAActionDetail(this.entityRuleConfig.getModule(), this.entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.SET_SLA, this.flowType));
        ((RequestSLAActionDispatcher.RequestSLAActionDetail) ((RequestSLAActionDispatcher.RequestSLAActionDetail) ((RequestSLAActionDispatcher.RequestSLAActionDetail) slaActionDetail.setId(slaActionRow.getLong("ID")))
                .setActionEntityName("wfslaaction")).setName(actionName))
                .setSLAId(slaActionRow.getLong("SLAID"));
        return slaActionDetail;
    }
}

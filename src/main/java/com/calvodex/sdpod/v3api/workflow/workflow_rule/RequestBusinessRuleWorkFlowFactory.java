/*
 * Supplies request-specific behaviour to business-rule workflows, reading the new WorkOrder from
 * the bindings. It picks the module type, builds the rule cache key and limits the rule query to
 * one site. The cache key and the query both pass the site through getReferedSiteID with 5 first,
 * so cached rules and queried rules are keyed by the same site.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

public class RequestBusinessRuleWorkFlowFactory extends BusinessRuleWorkFlowFactory {

	public RequestBusinessRuleWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {

		super(workFlowExecutionIO);
	}

	@Override
	protected String getModuleType() throws Exception {

		// Service requests and incidents are separate module types, chosen by the work order's
		// service-request flag.
		if (((WorkOrder) workFlowExecutionIO.bindings.getNewEntityObject()).getIsServiceRequest()) {
			return "service_request";
		}
		return "incident_request";
	}

	@Override
	protected Boolean checkOperationalTime(Long siteID) throws Exception {

		// Checks the current system time against the site's operational hours.
		return WorkOrderUtil.getInstance().checkOperationalTime(System.currentTimeMillis(), siteID, true);
	}

	@Override
	protected String getDynamicCacheKey() throws Exception {

		WorkOrder woBean = (WorkOrder) workFlowExecutionIO.bindings.getNewEntityObject();
		// Example: a service request whose site refers to 7 gives "SERVICE_7" followed by whatever
		// the parent key appends.
		String dynamicCacheKey = woBean.getIsServiceRequest() ? "SERVICE" : "INCIDENT";
		Long siteID = woBean.getSiteID();
		if (siteID != null) {
			siteID = AdminOperationalUtil.getInstance().getReferedSiteID(siteID, 5);
		}
		// With no site, no site segment is added, e.g. "INCIDENT" plus the parent suffix.
		if (siteID != null) {
			dynamicCacheKey += "_" + siteID;
		}
		dynamicCacheKey += super.getDynamicCacheKey();
		return dynamicCacheKey;
	}

	@Override
	protected SelectQuery modifyWorkFlowRuleListSelectQuery(SelectQuery ruleSelectQuery) throws Exception {

		WorkOrder woBean = (WorkOrder) workFlowExecutionIO.bindings.getNewEntityObject();
		Long siteID = woBean.getSiteID();
		if (siteID != null) {
			siteID = AdminOperationalUtil.getInstance().getReferedSiteID(siteID, 5);
		}
		String[] wfGroupID = { "ID" };
		String[] ruleToSiteMappingID = { "GROUPID" };
		// Inner join on WFGroup.ID = WFRuleSiteToGroupMapping.GROUPID keeps only rule groups that
		// have a site mapping row.
		Join sdpModulesJoin = new Join("WFGroup", "WFRuleSiteToGroupMapping", wfGroupID, ruleToSiteMappingID,
				Join.INNER_JOIN);
		ruleSelectQuery.addJoin(sdpModulesJoin);
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"));

		Criteria queryCritera = ruleSelectQuery.getCriteria();

		Criteria siteCriteria = new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"), siteID,
				QueryConstants.EQUAL);
		// ANDing keeps any criteria already on the query instead of replacing them with the site
		// filter.
		queryCritera = queryCritera != null ? queryCritera.and(siteCriteria) : siteCriteria;

		ruleSelectQuery.setCriteria(queryCritera);
		return ruleSelectQuery;
	}
}

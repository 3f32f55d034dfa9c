package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The criteria-based billing of the contracts: which bill rule of a service plan a request matches,
 * the cost of a worklog's hours at that rule's rates, the cost of a closed request (WorkOrderToCost)
 * and the request's history of the rules its worklogs were billed by.
 */
public class CriteriaBasedBillingUtil
{
	private static final Logger LOGGER = Logger.getLogger(CriteriaBasedBillingUtil.class.getName());

	private static final String[] HOUR_KINDS = {"operational", "nonOperational", "weekend", "holiday"};

	private static CriteriaBasedBillingUtil billingUtil = null;

	public static synchronized CriteriaBasedBillingUtil getInstance()
	{
		if (billingUtil == null) {
			billingUtil = new CriteriaBasedBillingUtil();
		}
		return billingUtil;
	}

	/**
	 * The first rule of the plan, in its order, whose criteria the request meets (a rule without a
	 * criteria column meets every request); null when none does.
	 */
	public SPBillRuleDetails getMatchedSPBillRuleDetails(ServicePlanDetails servicePlan, Long workOrderId) throws Exception
	{
		if (servicePlan == null) {
			return null;
		}
		DataObject request = null;
		for (SPBillRuleDetails rule : servicePlan.getSPBillRuleDetailsMap().values()) {
			String column = rule.getCriteriaColumn();
			if (column == null || column.trim().isEmpty()) {
				return rule;
			}
			if (request == null) {
				request = getRequestDO(workOrderId);
			}
			Object value = getRequestValue(request, column);
			if (value != null && rule.getCriteriaValues().contains(value.toString())) {
				return rule;
			}
		}
		return null;
	}

	/**
	 * The cost of each kind of hours (operational, nonOperational, weekend, holiday: milliseconds) at
	 * the rule's hourly rates, the kinds not enabled costing nothing.
	 */
	public double[] getDifferentialCosts(SPBillRuleDetails rule, long[] hours, boolean[] enabled)
	{
		double[] costs = new double[HOUR_KINDS.length];
		for (int i = 0; i < HOUR_KINDS.length; i++) {
			if (rule != null && enabled[i]) {
				costs[i] = (hours[i] / 3600000D) * rule.getRate(HOUR_KINDS[i]);
			}
		}
		return costs;
	}

	/**
	 * Records in the request's history the bill rule and service plan that its worklog was billed by
	 * under the contract (operation: ADD_requestworklog, UPDATE_requestworklog).
	 */
	public void updateBillRuleDetailsInRequestHistory(Long workOrderId, Long worklogId, String servicePlanName, SPBillRuleDetails rule, String operation, String contractName) throws Exception
	{
		Row history = new Row("WorkOrderHistory");
		history.set("WORKORDERID", workOrderId);
		history.set("OPERATION", operation);
		history.set("OPERATIONOWNERID", com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		history.set("DESCRIPTION", "Worklog " + worklogId + " billed under contract " + contractName + ", service plan " + servicePlanName + (rule == null ? "" : ", bill rule " + rule.getRuleName()));
		DataObject historyDO = DataAccess.constructDataObject();
		historyDO.addRow(history);
		DataAccess.add(historyDO);
	}

	/**
	 * Keeps the cost of the closed request under its contract: its billable worklogs' costs (Charge Per
	 * Hour), the plan's charge of an incident (Charge Per Incident, for a billable request), nothing
	 * for a fixed charge. A request without a contract has none.
	 */
	public void addToWorkOrderToCostTable(Long workOrderId, Long userId) throws Exception
	{
		MSPBillingUtil billing = MSPBillingUtil.getInstance();
		long contractId = billing.getContractId(workOrderId);
		if (contractId == 0L) {
			return;
		}
		ServicePlanDetails plan = billing.getServicePlanForContract(contractId);
		double cost = 0D;
		if (plan != null && "Charge Per Hour".equals(plan.getPlanType())) {
			cost = getBillableWorklogCost(workOrderId);
		} else if (plan != null && billing.isIncidentBasedServicePlan(plan.getPlanType()) && billing.isBillableRequest(workOrderId)) {
			cost = plan.getPlanCost() == null ? 0D : plan.getPlanCost();
		}
		Criteria woCrit = new Criteria(Column.getColumn("WorkOrderToCost", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
		DataObject costDO = DataAccess.get("WorkOrderToCost", woCrit);
		Row row = costDO.getFirstRow("WorkOrderToCost");
		boolean isNew = row == null;
		if (isNew) {
			row = new Row("WorkOrderToCost");
			row.set("WORKORDERID", workOrderId);
		}
		row.set("CONTRACTID", contractId);
		row.set("COST", cost);
		row.set("CREATEDBY", userId);
		row.set("CREATEDTIME", System.currentTimeMillis());
		if (isNew) {
			costDO.addRow(row);
			DataAccess.add(costDO);
		} else {
			costDO.updateRow(row);
			DataAccess.update(costDO);
		}
		LOGGER.log(Level.FINE, "Cost of request {0} under contract {1}: {2}", new Object[] {workOrderId, contractId, cost});
	}

	/** The total cost of the request's billable worklogs under a contract. */
	double getBillableWorklogCost(Long workOrderId) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
		query.addJoin(new Join("WorkOrderToCharge", "WorkLogCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("WorkOrderToCharge", "NoBillRequestCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
		query.addSelectColumn(Column.getColumn("WorkLogCharges", "*"));
		query.addSelectColumn(Column.getColumn("NoBillRequestCharges", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
		DataObject charges = DataAccess.get(query);
		double cost = 0D;
		for (Iterator it = charges.getRows("WorkLogCharges"); it.hasNext();) {
			Row charge = (Row) it.next();
			Row billable = charges.getRow("NoBillRequestCharges", new Criteria(Column.getColumn("NoBillRequestCharges", "REQUESTCHARGEID"), charge.get("REQUESTCHARGEID"), QueryConstants.EQUAL));
			if (billable != null && Boolean.FALSE.equals(billable.get("ISBILLABLEWORKLOG"))) {
				continue;
			}
			Object total = charge.get("TOTALCOST") != null ? charge.get("TOTALCOST") : charge.get("WORKLOGCOST");
			cost += total == null ? 0D : ((Number) total).doubleValue();
		}
		return cost;
	}

	private DataObject getRequestDO(Long workOrderId) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
		return DataAccess.get(query);
	}

	/** The request's value of the column: of WorkOrderStates where it has it (its current state), else of WorkOrder. */
	private Object getRequestValue(DataObject request, String column) throws Exception
	{
		Row states = request.getFirstRow("WorkOrderStates");
		if (states != null && states.getColumns().contains(column) && states.get(column) != null) {
			return states.get(column);
		}
		Row workOrder = request.getFirstRow("WorkOrder");
		return workOrder != null && workOrder.getColumns().contains(column) ? workOrder.get(column) : null;
	}
}

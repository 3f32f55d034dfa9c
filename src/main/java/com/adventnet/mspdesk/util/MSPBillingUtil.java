package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.servicedesk.common.util.WorkLogUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

/**
 * The contract billing of the managed service providers' edition. An account's contracts
 * (AccountContract) each follow a service plan (ServicePlan: charged per hour by its bill rules, per
 * incident, or a fixed charge a bill cycle); a request is billed to one contract (WorkorderToContract,
 * by default the account's default contract) and each of its worklogs to a contract of its own
 * (WorklogToContract), billable or not (NoBillRequestCharges), with its costs (WorkLogCharges,
 * DiffRequestCharges) and billing status (WorklogBillingStatus). A closed request takes its units of
 * the contract's bill cycle (ContractConsumedUnits). MSPFactory and getInstance hand out the edition's
 * class (MSPBILLING_UTIL: SCPBillingUtil in the support center edition).
 */
public class MSPBillingUtil extends MSPBillingUtilStub
{
	private static final Logger LOGGER = Logger.getLogger(MSPBillingUtil.class.getName());

	/** The BILLINGSTATUS values (BillingStatus rows). */
	public static final Long NOTBILLED = Long.valueOf(1L);
	public static final Long BILLED = Long.valueOf(2L);

	private static final String CHARGE_PER_HOUR = "Charge Per Hour";
	private static final String CHARGE_PER_INCIDENT = "Charge Per Incident";

	private static MSPBillingUtil billingUtil = null;

	public static synchronized MSPBillingUtil getInstance()
	{
		if (billingUtil == null) {
			try {
				Object util = ServiceDeskUtil.getUtilClassInstance("MSPBILLING_UTIL", null);
				billingUtil = util instanceof MSPBillingUtil ? (MSPBillingUtil) util : new MSPBillingUtil();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "The edition's billing could not be made", e);
				billingUtil = new MSPBillingUtil();
			}
		}
		return billingUtil;
	}

	/* ================= contracts of requests ================= */

	/** The contract the request is billed to; 0 when it has none. */
	@Override
	public long getContractId(Long workOrderID) throws Exception
	{
		Row row = getWorkOrderContractRow(workOrderID);
		return row == null || row.get("CONTRACTID") == null ? 0L : (Long) row.get("CONTRACTID");
	}

	@Override
	public boolean isRequestInContract(Long workOrderID) throws Exception
	{
		return workOrderID != null && getContractId(workOrderID) != 0L;
	}

	public boolean isBillingEnabledforRequest(Long workOrderID) throws Exception
	{
		return isRequestInContract(workOrderID);
	}

	/** Bills the request to its account's default contract, while that is active and the request has none. */
	@Override
	public void addContractIdToWO(Long workOrderID) throws Exception
	{
		if (isRequestInContract(workOrderID)) {
			return;
		}
		Long contractID = getDefaultContId(MSPDeskUtil.getInstance().getWOAccountId(workOrderID));
		if (contractID != null && isActiveContract(contractID)) {
			associateContractToRequest(workOrderID, contractID);
		}
	}

	/** Bills the request to the contract (its earlier contract, if any, replaced). */
	@Override
	public void associateContractToRequest(Long workOrderID, Long contractID) throws Exception
	{
		DataObject dob = DataAccess.get("WorkorderToContract", getWorkOrderCriteria("WorkorderToContract", workOrderID));
		Row row = dob.getFirstRow("WorkorderToContract");
		if (row == null) {
			row = new Row("WorkorderToContract");
			row.set("WORKORDERID", workOrderID);
			row.set("CONTRACTID", contractID);
			row.set("BILLINGSTATUS", NOTBILLED);
			dob.addRow(row);
			DataAccess.add(dob);
		} else {
			row.set("CONTRACTID", contractID);
			dob.updateRow(row);
			DataAccess.update(dob);
		}
	}

	/**
	 * Moves the request to the contract of the form and, when its worklogs are to be converted
	 * ("on"), bills them to it as well; within a transaction of its own.
	 */
	public void associateContract(Long workOrderID, AssociateContractForm form, DataObject chargesDO, boolean addHistory) throws Exception
	{
		TransactionManager txn = ResourcesUtil.getInstance().getUserTransaction();
		txn.begin();
		try {
			associateContractWithoutTxn(workOrderID, form, chargesDO, addHistory);
			txn.commit();
		} catch (Exception e) {
			if (txn.getStatus() != Status.STATUS_NO_TRANSACTION) {
				txn.rollback();
			}
			throw e;
		}
	}

	/** As associateContract, in the caller's transaction. */
	public void associateContractWithoutTxn(Long workOrderID, AssociateContractForm form, DataObject chargesDO, boolean addHistory) throws Exception
	{
		Long contractID = Long.valueOf(form.getContractId());
		associateContractToRequest(workOrderID, contractID);
		if ("on".equals(form.getConvertWorklogs()) && chargesDO != null) {
			for (Iterator it = chargesDO.getRows("ChargesTable"); it.hasNext();) {
				setWorklogContract((Long) ((Row) it.next()).get("CHARGEID"), contractID);
			}
		}
		if (addHistory) {
			addContractHistory(workOrderID, "Contract " + getContractNameFromContractId(contractID) + " associated");
		}
	}

	/** Takes the request, and its worklogs billed to it, off the contract. */
	public void disAssociateContract(Long workOrderID, Long contractID) throws Exception
	{
		Criteria woCrit = getWorkOrderCriteria("WorkorderToContract", workOrderID).and(new Criteria(Column.getColumn("WorkorderToContract", "CONTRACTID"), contractID, QueryConstants.EQUAL));
		DataAccess.delete(woCrit);
		DataObject charges = getRequestChargesDO(workOrderID);
		for (Iterator it = charges.getRows("ChargesTable"); it.hasNext();) {
			Long chargeID = (Long) ((Row) it.next()).get("CHARGEID");
			DataAccess.delete(new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), chargeID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WorklogToContract", "CONTRACTID"), contractID, QueryConstants.EQUAL)));
		}
	}

	/** The worklogs of a merged request follow the request it is merged into to that request's contract. */
	@Override
	public void handleWLConversionUnderMergeRequests(Long parentID, Long childID) throws Exception
	{
		long parentContract = getContractId(parentID);
		DataObject charges = getRequestChargesDO(childID);
		for (Iterator it = charges.getRows("ChargesTable"); it.hasNext();) {
			Long chargeID = (Long) ((Row) it.next()).get("CHARGEID");
			if (parentContract == 0L) {
				DataAccess.delete(new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), chargeID, QueryConstants.EQUAL));
			} else {
				setWorklogContract(chargeID, parentContract);
			}
		}
	}

	/** The request's worklogs (ChargesTable) with their contracts, billability and costs. */
	public DataObject getRequestChargesDO(Long workOrderID) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChargesTable"));
		query.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ChargesTable", "WorklogToContract", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ChargesTable", "NoBillRequestCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ChargesTable", "WorkLogCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		for (String table : new String[] {"ChargesTable", "WorkOrderToCharge", "WorklogToContract", "NoBillRequestCharges", "WorkLogCharges"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(getWorkOrderCriteria("WorkOrderToCharge", workOrderID));
		return DataAccess.get(query);
	}

	/** Whether the request's contract may be changed: while the request is not billed. */
	public boolean canAssociateBillingContract(Long workOrderID) throws Exception
	{
		return !isWorkOrderBilled(workOrderID);
	}

	public boolean canAssociateBillingContractWithRoleCheck(Long workOrderID) throws Exception
	{
		return MSPDeskUtil.getInstance().hasPermissionToAssociateContract() && canAssociateBillingContract(workOrderID);
	}

	/** A request's contract may be changed in this edition (the support center's follows its products). */
	public boolean allowBillingContractChangeInRequest() throws Exception
	{
		return true;
	}

	public boolean isWorkOrderBilled(Long workOrderID) throws Exception
	{
		Row row = getWorkOrderContractRow(workOrderID);
		return row != null && BILLED.equals(row.get("BILLINGSTATUS"));
	}

	/** A request may be billed while its account has contracts. */
	public boolean isWorkOrderApplicableForBilling(Long workOrderID, Long accountID) throws Exception
	{
		return accountID != null && !getAllContractsForAccount(accountID).isEmpty();
	}

	/** Whether the request itself is billable (a request without a contract always is). */
	public boolean isBillableRequest(Long workOrderID) throws Exception
	{
		Row row = getWorkOrderContractRow(workOrderID);
		return row == null || !Boolean.FALSE.equals(row.get("ISBILLABLEREQUEST"));
	}

	/** A new request of an account under a contract takes the account's active default contract. */
	public void addDefaultContractIdToWOBean(MSPWorkOrder workOrder) throws Exception
	{
		Long contractID = getDefaultContId(workOrder.getAccountID());
		workOrder.setAccountcontractID(contractID != null && isActiveContract(contractID) ? contractID : null);
	}

	/* ================= contracts ================= */

	/** A contract of the account that is active. */
	public boolean isValidContract(Long accountID, Long contractID) throws Exception
	{
		Row contract = getContractRow(contractID);
		return contract != null && accountID != null && accountID.equals(contract.get("ACCOUNTID")) && Boolean.TRUE.equals(contract.get("ISACTIVECONTRACT"));
	}

	@Override
	public boolean isActiveContract(Long contractID) throws Exception
	{
		Row contract = getContractRow(contractID);
		return contract != null && Boolean.TRUE.equals(contract.get("ISACTIVECONTRACT"));
	}

	@Override
	public String getContractNameFromContractId(Long contractID) throws Exception
	{
		Row contract = getContractRow(contractID);
		return contract == null ? null : (String) contract.get("CONTRACTNAME");
	}

	/** The account's contracts, by id: their names. */
	public HashMap getAllContractsForAccount(Long accountID) throws Exception
	{
		HashMap contracts = new LinkedHashMap();
		DataObject dob = DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountID, QueryConstants.EQUAL));
		for (Iterator it = dob.getRows("AccountContract"); it.hasNext();) {
			Row row = (Row) it.next();
			contracts.put(row.get("CONTRACTID"), row.get("CONTRACTNAME"));
		}
		return contracts;
	}

	/** The account's default contract; null when it has none. */
	public Long getDefaultContId(Long accountID) throws Exception
	{
		if (accountID == null) {
			return null;
		}
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AccountContract", "ISDEFAULTCONTRACT"), Boolean.TRUE, QueryConstants.EQUAL));
		Row row = DataAccess.get("AccountContract", crit).getFirstRow("AccountContract");
		return row == null ? null : (Long) row.get("CONTRACTID");
	}

	public boolean hasActiveDefaultContract(Long accountID) throws Exception
	{
		Long contractID = getDefaultContId(accountID);
		return contractID != null && isActiveContract(contractID);
	}

	/** The account's contracts whose period meets the one from startDate to endDate. */
	public SelectQuery getContractsInBetweenSql(Long accountID, Long startDate, Long endDate) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AccountContract"));
		query.addSelectColumn(Column.getColumn("AccountContract", "*"));
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountID, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("AccountContract", "STARTDATE"), endDate, QueryConstants.LESS_EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("AccountContract", "EXPIRYDATE"), startDate, QueryConstants.GREATER_EQUAL));
		query.setCriteria(crit);
		return query;
	}

	/**
	 * Whether the contract's plan blocks the use of more units than a bill cycle allows and the
	 * current cycle's are used up.
	 */
	public boolean isFurtherUsageBlockedForCurrentBillCycle(Long contractID) throws Exception
	{
		ServicePlanDetails plan = getServicePlanForContract(contractID);
		if (plan == null || !plan.getAdditionalOption("blockFurtherUsage") || plan.getAllowedUnits() == null) {
			return false;
		}
		return getConsumedUnits(contractID, getCurrentBillCycleStart(contractID, plan)) >= plan.getAllowedUnits();
	}

	/**
	 * The units the closed request takes of its contract's bill cycle: one incident of a Charge Per
	 * Incident plan (when billable), its billable hours of a Charge Per Hour plan.
	 */
	public void addConsumedUnitsForRequest(Long workOrderID) throws Exception
	{
		long contractID = getContractId(workOrderID);
		ServicePlanDetails plan = contractID == 0L ? null : getServicePlanForContract(contractID);
		if (plan == null) {
			return;
		}
		double units = 0D;
		if (CHARGE_PER_HOUR.equals(plan.getPlanType())) {
			units = getBillableTime(workOrderID) / 3600000D;
		} else if (isIncidentBasedServicePlan(plan.getPlanType()) && isBillableRequest(workOrderID)) {
			units = 1D;
		}
		DataAccess.delete(getWorkOrderCriteria("ContractConsumedUnits", workOrderID));
		Row row = new Row("ContractConsumedUnits");
		row.set("WORKORDERID", workOrderID);
		row.set("CONTRACTID", contractID);
		row.set("CONSUMEDTIME", System.currentTimeMillis());
		row.set("UNITS", units);
		DataObject dob = DataAccess.constructDataObject();
		dob.addRow(row);
		DataAccess.add(dob);
	}

	/** A request reopened or deleted gives back the units and the cost it took. */
	@Override
	public void removeConsumedUnitsForRequest(Long workOrderID, ActionOnWorkOrder action) throws Exception
	{
		DataAccess.delete(getWorkOrderCriteria("ContractConsumedUnits", workOrderID));
		DataAccess.delete(getWorkOrderCriteria("WorkOrderToCost", workOrderID));
		LOGGER.log(Level.FINE, "Units of request {0} given back on {1}", new Object[] {workOrderID, action});
	}

	/* ================= service plans ================= */

	public String getPlanType(Long contractID) throws Exception
	{
		ServicePlanDetails plan = getServicePlanForContract(contractID);
		return plan == null ? null : plan.getPlanType();
	}

	public boolean isIncidentBasedServicePlan(String planType)
	{
		return CHARGE_PER_INCIDENT.equals(planType);
	}

	public boolean isIncidentBasedRequest(Long workOrderID) throws Exception
	{
		return isIncidentBasedServicePlan(getPlanType(getContractId(workOrderID)));
	}

	/** Technicians add charges to a worklog without a contract, and under one whose plan allows it. */
	public boolean isAllowTechAddCharges(Long contractID) throws Exception
	{
		ServicePlanDetails plan = getServicePlanForContract(contractID);
		return plan == null || plan.getAdditionalOption("allowTechAddCharges");
	}

	public boolean isRoundOffApplicable(Long contractID) throws Exception
	{
		ServicePlanDetails plan = getServicePlanForContract(contractID);
		return plan != null && plan.getRoundOffMinutes() != null && plan.getRoundOffMinutes() > 0;
	}

	/** Whether the differential hours of a worklog follow its request's SLA (a billing setting). */
	public boolean showDiffHoursSLABased() throws Exception
	{
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DIFF_HOURS_SLA_BASED", "Billing", "false"));//No I18N
	}

	/** The plan of the request's contract, else that of its account's default contract; null without either. */
	public ServicePlanDetails getRecentServicePlanDetails(Long workOrderID) throws Exception
	{
		long contractID = getContractId(workOrderID);
		if (contractID != 0L) {
			return getServicePlanForContract(contractID);
		}
		Long defaultContract = getDefaultContId(MSPDeskUtil.getInstance().getWOAccountId(workOrderID));
		return defaultContract == null ? null : getServicePlanForContract(defaultContract);
	}

	public Long getServicePlanIdFromContId(Long contractID) throws Exception
	{
		Row contract = getContractRow(contractID);
		return contract == null ? null : (Long) contract.get("SERVICEPLANID");
	}

	public ServicePlanDetails getServicePlanForContract(Long contractID) throws Exception
	{
		return getServicePlan(getServicePlanIdFromContId(contractID));
	}

	public DataObject getServicePlanDetailsDo(Long servicePlanID) throws Exception
	{
		return DataAccess.get("ServicePlan", new Criteria(Column.getColumn("ServicePlan", "SERVICEPLANID"), servicePlanID, QueryConstants.EQUAL));
	}

	/** The service plan with its options, bill rules and SLAs; null for none. */
	public ServicePlanDetails getServicePlan(Long servicePlanID) throws Exception
	{
		if (servicePlanID == null) {
			return null;
		}
		Row row = getServicePlanDetailsDo(servicePlanID).getFirstRow("ServicePlan");
		if (row == null) {
			return null;
		}
		ServicePlanDetails plan = new ServicePlanDetails();
		plan.setServicePlanId(servicePlanID);
		plan.setServicePlanName((String) row.get("SERVICEPLANNAME"));
		plan.setPlanType((String) row.get("PLANTYPE"));
		plan.setBillCycle((String) row.get("BILLCYCLE"));
		plan.setAllowedUnits((Double) row.get("ALLOWEDUNITS"));
		plan.setPlanCost((Double) row.get("PLANCOST"));
		plan.setRoundOffMinutes((Integer) row.get("ROUNDOFFMINUTES"));
		plan.setAdditionalOption("allowTechAddCharges", (Boolean) row.get("ALLOWTECHADDCHARGES"));
		plan.setAdditionalOption("allowTechOverwriteTime", (Boolean) row.get("ALLOWTECHOVERWRITETIME"));
		plan.setAdditionalOption("blockFurtherUsage", (Boolean) row.get("BLOCKFURTHERUSAGE"));
		SelectQueryImpl rules = new SelectQueryImpl(Table.getTable("SPBillRule"));
		rules.addSelectColumn(Column.getColumn("SPBillRule", "*"));
		rules.setCriteria(new Criteria(Column.getColumn("SPBillRule", "SERVICEPLANID"), servicePlanID, QueryConstants.EQUAL));
		rules.addSortColumn(new SortColumn(Column.getColumn("SPBillRule", "RULEORDER"), true));
		for (Iterator it = DataAccess.get(rules).getRows("SPBillRule"); it.hasNext();) {
			Row ruleRow = (Row) it.next();
			SPBillRuleDetails rule = new SPBillRuleDetails();
			rule.setSpBrId((Long) ruleRow.get("SPBRID"));
			rule.setRuleName((String) ruleRow.get("RULENAME"));
			rule.setCriteriaColumn((String) ruleRow.get("CRITERIACOLUMN"));
			String values = (String) ruleRow.get("CRITERIAVALUES");
			if (values != null) {
				for (String value : values.split(",")) {
					rule.getCriteriaValues().add(value.trim());
				}
			}
			rule.setRates(toDouble(ruleRow.get("OPERATIONALRATE")), toDouble(ruleRow.get("NONOPERATIONALRATE")), toDouble(ruleRow.get("WEEKENDRATE")), toDouble(ruleRow.get("HOLIDAYRATE")));
			plan.getSPBillRuleDetailsMap().put(rule.getSpBrId(), rule);
		}
		updateServicePlanSlaMappingDetails(plan, getSpSLADO());
		return plan;
	}

	/** The SLAs of the service plans (SLAServicePlanMapping), with their names. */
	protected DataObject getSpSLADO() throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SLAServicePlanMapping"));
		query.addJoin(new Join("SLAServicePlanMapping", "SLADefinition", new String[] {"SLAID"}, new String[] {"SLAID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SLAServicePlanMapping", "*"));
		query.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
		query.addSelectColumn(Column.getColumn("SLADefinition", "SLANAME"));
		return DataAccess.get(query);
	}

	/** The plan's SLAs by id: their names (empty when it has none). */
	protected void updateServicePlanSlaMappingDetails(ServicePlanDetails plan, DataObject slaDO) throws Exception
	{
		HashMap<Long, String> slas = new HashMap<Long, String>();
		for (Iterator it = slaDO.getRows("SLAServicePlanMapping", new Criteria(Column.getColumn("SLAServicePlanMapping", "SERVICEPLANID"), plan.getServicePlanId(), QueryConstants.EQUAL)); it.hasNext();) {
			Row mapping = (Row) it.next();
			slas.put((Long) mapping.get("SLAID"), (String) slaDO.getValue("SLADefinition", "SLANAME", mapping));
		}
		plan.setMappedSlaMap(slas);
	}

	/** The service plans by id: their names. */
	public Map getServicePlanNames() throws Exception
	{
		Map plans = new LinkedHashMap();
		for (Iterator it = DataAccess.get("ServicePlan", (Criteria) null).getRows("ServicePlan"); it.hasNext();) {
			Row row = (Row) it.next();
			plans.put(row.get("SERVICEPLANID"), row.get("SERVICEPLANNAME"));
		}
		return plans;
	}

	public Map getBillingModes()
	{
		return namesAsMap("Prepaid", "Postpaid");//No I18N
	}

	public Map getBillcycles()
	{
		return namesAsMap("Monthly", "Quarterly", "Half Yearly", "Yearly");//No I18N
	}

	public Map getSPTypes()
	{
		return namesAsMap(CHARGE_PER_HOUR, CHARGE_PER_INCIDENT, "Fixed Charge");//No I18N
	}

	/* ================= worklogs ================= */

	public boolean isBillableModule(String associatedEntity)
	{
		return "request".equals(associatedEntity);
	}

	/** The contract a worklog is billed to; null when none. */
	public Long getContractIdFromChargeId(Long chargeID) throws Exception
	{
		if (chargeID == null) {
			return null;
		}
		Row row = DataAccess.get("WorklogToContract", new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), chargeID, QueryConstants.EQUAL)).getFirstRow("WorklogToContract");
		return row == null ? null : (Long) row.get("CONTRACTID");
	}

	/** A worklog is billable unless marked otherwise. */
	public boolean isBillableWorkLog(Long chargeID) throws Exception
	{
		return isBillableWorkLog(DataAccess.get("NoBillRequestCharges", new Criteria(Column.getColumn("NoBillRequestCharges", "REQUESTCHARGEID"), chargeID, QueryConstants.EQUAL)));
	}

	public boolean isBillableWorkLog(DataObject worklogDO) throws Exception
	{
		Row row = worklogDO.containsTable("NoBillRequestCharges") ? worklogDO.getFirstRow("NoBillRequestCharges") : null;
		return row == null || !Boolean.FALSE.equals(row.get("ISBILLABLEWORKLOG"));
	}

	/** A new worklog (no charge yet) is non-billable as the worklog setting says; one stored, as it was marked. */
	public boolean isNonBillableRequestCharge(Long chargeID, Long workOrderID) throws Exception
	{
		if (chargeID == null || chargeID.longValue() == -1L) {
			return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultNonBillable", "WorkLog", "false"));//No I18N
		}
		return !isBillableWorkLog(chargeID);
	}

	/** A worklog that is billed, or whose request is, can no longer be changed. */
	public boolean isWorkLogFreezed(Long chargeID) throws Exception
	{
		Row status = DataAccess.get("WorklogBillingStatus", new Criteria(Column.getColumn("WorklogBillingStatus", "CHARGEID"), chargeID, QueryConstants.EQUAL)).getFirstRow("WorklogBillingStatus");
		if (status != null && BILLED.equals(status.get("BILLINGSTATUS"))) {
			return true;
		}
		Row request = DataAccess.get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "CHARGEID"), chargeID, QueryConstants.EQUAL)).getFirstRow("WorkOrderToCharge");
		return request != null && isWorkOrderBilled((Long) request.get("WORKORDERID"));
	}

	public void markWorkLogAsBilled(Long chargeID) throws Exception
	{
		DataObject dob = DataAccess.get("WorklogBillingStatus", new Criteria(Column.getColumn("WorklogBillingStatus", "CHARGEID"), chargeID, QueryConstants.EQUAL));
		Row row = dob.getFirstRow("WorklogBillingStatus");
		if (row == null) {
			row = new Row("WorklogBillingStatus");
			row.set("CHARGEID", chargeID);
			row.set("BILLINGSTATUS", BILLED);
			dob.addRow(row);
			DataAccess.add(dob);
		} else {
			row.set("BILLINGSTATUS", BILLED);
			dob.updateRow(row);
			DataAccess.update(dob);
		}
	}

	/** Whether the user sees only the billable time of worklogs: an account manager (the customer's side) does. */
	@Override
	public boolean isUserRestrictedToViewOnlyBillableTime() throws Exception
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager");//No I18N
	}

	@Override
	public boolean isAllowedToViewTotalCost() throws Exception
	{
		return MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract();
	}

	/**
	 * The time sheets: the worklogs of requests (associatedEntity) of the accounts (all when null),
	 * with their accounts, technicians, contracts and billing status, those of the view
	 * ("Billable Timesheets", "Non-Billable Timesheets", "Billed Timesheets"; others unfiltered)
	 * started in the days of dates ("yyyy-MM-dd,yyyy-MM-dd"; "alltime": any).
	 */
	public SelectQuery getTimeEntrySQL(String associatedEntity, Long[] accountIDs, String dates, String viewName, String groupcolumn) throws Exception
	{
		SelectQueryImpl query = WorkLogUtil.getInstance().getWorkLogSelectQuery(associatedEntity);
		query.addJoin(new Join("WorkOrderToCharge", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("WorkOrderToCharge", "WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("WorkOrderAccountMapping", "AccountDefinition", new String[] {"ACCOUNTID"}, new String[] {"ORG_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ChargesTable", "AaaUser", new String[] {"TECHNICIANID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ChargesTable", "NoBillRequestCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ChargesTable", "WorklogToContract", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("WorklogToContract", "AccountContract", new String[] {"CONTRACTID"}, new String[] {"CONTRACTID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ChargesTable", "WorklogBillingStatus", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("WorklogBillingStatus", "BillingStatus", new String[] {"BILLINGSTATUS"}, new String[] {"BILLINGSTATUSID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ChargesTable", "WorkLogCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "TITLE", "title"));
		query.addSelectColumn(Column.getColumn("WorkOrderToCharge", "WORKORDERID", "id"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME", "AccountName"));
		query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "SupportRep"));
		query.addSelectColumn(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"));
		query.addSelectColumn(Column.getColumn("AccountContract", "CONTRACTNAME"));
		query.addSelectColumn(Column.getColumn("AccountContract", "ISACTIVECONTRACT"));
		query.addSelectColumn(Column.getColumn("BillingStatus", "BILLINGSTATUSNAME"));
		query.addSelectColumn(Column.getColumn("WorkLogCharges", "TIMESPENT", "BILLABLE_TIMESPENT"));
		CaseExpression module = new CaseExpression("module");
		module.addWhen(new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), null, QueryConstants.NOT_EQUAL), associatedEntity);
		module.elseVal("general");
		query.addSelectColumn(module);
		CaseExpression entity = new CaseExpression("associatedEntity");
		entity.addWhen(new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), null, QueryConstants.NOT_EQUAL), associatedEntity);
		entity.elseVal("task");
		query.addSelectColumn(entity);

		Criteria billable = new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), Boolean.FALSE, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), null, QueryConstants.EQUAL));
		Criteria crit = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), null, QueryConstants.NOT_EQUAL);
		if ("Billable Timesheets".equals(viewName)) {//No I18N
			crit = crit.and(billable);
		} else if ("Non-Billable Timesheets".equals(viewName)) {//No I18N
			crit = crit.and(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), Boolean.FALSE, QueryConstants.EQUAL));
		} else if ("Billed Timesheets".equals(viewName)) {//No I18N
			crit = crit.and(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLINGSTATUS"), BILLED, QueryConstants.EQUAL));
		}
		if (accountIDs != null) {
			crit = crit.and(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), accountIDs, QueryConstants.IN));
		}
		if (dates != null && !dates.trim().isEmpty() && !dates.contains("alltime") && dates.contains(",")) {//No I18N
			String[] days = dates.split(",");
			Long dayStart = com.adventnet.servicedesk.common.DateTime.dateInLong(days[0].trim() + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
			Long dayEnd = com.adventnet.servicedesk.common.DateTime.dateInLong(days[1].trim() + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
			crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), dayStart, QueryConstants.GREATER_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), dayEnd, QueryConstants.LESS_EQUAL));
		}
		query.setCriteria(crit);
		return query;
	}

	/** The column of the table, for a select column or a case's value. */
	protected Column getColumn(String tableName, String columnName)
	{
		return Column.getColumn(tableName, columnName);
	}

	/* ================= helpers ================= */

	/** The request's billable worklog time (the billed time of each, else its time spent), in milliseconds. */
	long getBillableTime(Long workOrderID) throws Exception
	{
		DataObject charges = getRequestChargesDO(workOrderID);
		long time = 0L;
		for (Iterator it = charges.getRows("ChargesTable"); it.hasNext();) {
			Row charge = (Row) it.next();
			Criteria chargeCrit = new Criteria(Column.getColumn("NoBillRequestCharges", "REQUESTCHARGEID"), charge.get("CHARGEID"), QueryConstants.EQUAL);
			Row billable = charges.getRow("NoBillRequestCharges", chargeCrit);
			if (billable != null && Boolean.FALSE.equals(billable.get("ISBILLABLEWORKLOG"))) {
				continue;
			}
			Row cost = charges.getRow("WorkLogCharges", new Criteria(Column.getColumn("WorkLogCharges", "REQUESTCHARGEID"), charge.get("CHARGEID"), QueryConstants.EQUAL));
			Object spent = cost != null && cost.get("TIMESPENT") != null ? cost.get("TIMESPENT") : charge.get("TIMESPENT");
			time += spent == null ? 0L : ((Number) spent).longValue();
		}
		return time;
	}

	/** The start of the contract's current bill cycle: its start, stepped on by the plan's cycle up to now. */
	long getCurrentBillCycleStart(Long contractID, ServicePlanDetails plan) throws Exception
	{
		Row contract = getContractRow(contractID);
		Long start = contract == null ? null : (Long) contract.get("STARTDATE");
		if (start == null) {
			return 0L;
		}
		int months = "Monthly".equals(plan.getBillCycle()) ? 1 : "Quarterly".equals(plan.getBillCycle()) ? 3 : "Half Yearly".equals(plan.getBillCycle()) ? 6 : "Yearly".equals(plan.getBillCycle()) ? 12 : 0;//No I18N
		Calendar cycle = Calendar.getInstance();
		cycle.setTimeInMillis(start);
		long now = System.currentTimeMillis();
		int steps = 1;
		while (months > 0) {
			Calendar next = Calendar.getInstance();
			next.setTimeInMillis(start);
			next.add(Calendar.MONTH, months * steps);
			if (next.getTimeInMillis() > now) {
				break;
			}
			cycle = next;
			steps++;
		}
		return cycle.getTimeInMillis();
	}

	/** The units that the contract's requests took since the time. */
	double getConsumedUnits(Long contractID, long since) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("ContractConsumedUnits", "CONTRACTID"), contractID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ContractConsumedUnits", "CONSUMEDTIME"), since, QueryConstants.GREATER_EQUAL));
		double units = 0D;
		for (Iterator it = DataAccess.get("ContractConsumedUnits", crit).getRows("ContractConsumedUnits"); it.hasNext();) {
			units += toDouble(((Row) it.next()).get("UNITS"));
		}
		return units;
	}

	private void setWorklogContract(Long chargeID, Long contractID) throws Exception
	{
		DataAccess.delete(new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), chargeID, QueryConstants.EQUAL));
		Row row = new Row("WorklogToContract");
		row.set("CHARGEID", chargeID);
		row.set("CONTRACTID", contractID);
		DataObject dob = DataAccess.constructDataObject();
		dob.addRow(row);
		DataAccess.add(dob);
	}

	private void addContractHistory(Long workOrderID, String description) throws Exception
	{
		Row history = new Row("WorkOrderHistory");
		history.set("WORKORDERID", workOrderID);
		history.set("OPERATION", "UPDATE");
		history.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		history.set("DESCRIPTION", description);
		DataObject dob = DataAccess.constructDataObject();
		dob.addRow(history);
		DataAccess.add(dob);
	}

	private Row getWorkOrderContractRow(Long workOrderID) throws Exception
	{
		if (workOrderID == null) {
			return null;
		}
		return DataAccess.get("WorkorderToContract", getWorkOrderCriteria("WorkorderToContract", workOrderID)).getFirstRow("WorkorderToContract");
	}

	private Row getContractRow(Long contractID) throws Exception
	{
		if (contractID == null) {
			return null;
		}
		return DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractID, QueryConstants.EQUAL)).getFirstRow("AccountContract");
	}

	private static Criteria getWorkOrderCriteria(String table, Long workOrderID)
	{
		return new Criteria(Column.getColumn(table, "WORKORDERID"), workOrderID, QueryConstants.EQUAL);
	}

	private static Map namesAsMap(String... names)
	{
		Map map = new LinkedHashMap();
		for (String name : names) {
			map.put(name, name);
		}
		return map;
	}

	static double toDouble(Object value)
	{
		return value == null ? 0D : ((Number) value).doubleValue();
	}
}

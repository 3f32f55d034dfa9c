package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.SPBillRuleDetails;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.servicedesk.common.form.MSPWorkLogForm;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The worklogs of the MSP edition (the edition's WORKLOG_UTIL): a request's worklog is billed to a
 * contract, billable or not, its time split into the hours its contract's bill rule charges apart,
 * its costs and additional cost items kept with it (NoBillRequestCharges, WorklogToContract,
 * WorkLogCharges, DiffRequestCharges, AddRequestCharges); the time sheets of the accounts; what
 * fields of a worklog each user and contract shows.
 */
public class MSPWorkLogUtil extends WorkLogUtil
{
	/** The differential hours' columns (DiffRequestCharges) and the worklog fields that show them. */
	public static final Map CPH_WORKLOG_TIME_FIELDS_COL_MAP;

	/** The billing columns that a worklog's history leaves out. */
	public static final List WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP = Collections.unmodifiableList(Arrays.asList("SPBRID", "OPERATIONALHOURCOST", "NONOPERATIONALHOURCOST", "WEEKENDHOURCOST", "HOLIDAYHOURCOST", "OPERATIONALENABLE", "NONOPERATIONALENABLE", "WEEKENDENABLE", "HOLIDAYENABLE", "WORKLOGCOST", "ADDITIONALCOST", "TOTALCOST"));//No I18N

	private static final String[] DIFF_HOUR_COLUMNS = {"OPERATIONALHOURS", "NONOPERATIONALHOURS", "WEEKENDHOURS", "HOLIDAYHOURS"};
	private static final String[] DIFF_ENABLE_COLUMNS = {"OPERATIONALENABLE", "NONOPERATIONALENABLE", "WEEKENDENABLE", "HOLIDAYENABLE"};
	private static final String[] DIFF_COST_COLUMNS = {"OPERATIONALHOURCOST", "NONOPERATIONALHOURCOST", "WEEKENDHOURCOST", "HOLIDAYHOURCOST"};
	private static final String[] BILLING_FIELDS = {"accountcontract", "is_billable", "billable_time", "billing_status", "owner_cost", "other_cost", "total_cost"};
	private static final String[] DIFF_TIME_FIELDS = {"operational_time_spent", "non_operational_time_spent", "weekend_time_spent", "holiday_time_spent"};
	private static final String SEPARATOR = "#----#";

	static {
		Map columns = new LinkedHashMap();
		for (int i = 0; i < DIFF_HOUR_COLUMNS.length; i++) {
			columns.put(DIFF_HOUR_COLUMNS[i], DIFF_TIME_FIELDS[i]);
		}
		CPH_WORKLOG_TIME_FIELDS_COL_MAP = Collections.unmodifiableMap(columns);
	}

	private static MSPWorkLogUtil mspWorkLogUtil = null;

	public static synchronized MSPWorkLogUtil getInstance() throws Exception
	{
		WorkLogUtil util = WorkLogUtil.getInstance();
		if (util instanceof MSPWorkLogUtil) {
			return (MSPWorkLogUtil) util;
		}
		if (mspWorkLogUtil == null) {
			mspWorkLogUtil = new MSPWorkLogUtil();
		}
		return mspWorkLogUtil;
	}

	@Override
	protected WorkLogForm getWorkLogForm() throws Exception
	{
		return new MSPWorkLogForm();
	}

	/** The worklog with its billing: billable or not, its costs and differential hours. */
	@Override
	public SelectQueryImpl getWorkLogSelectQuery(String associatedEntity) throws Exception
	{
		SelectQueryImpl query = super.getWorkLogSelectQuery(associatedEntity);
		query.addJoin(new Join("ChargesTable", "NoBillRequestCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ChargesTable", "WorkLogCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ChargesTable", "DiffRequestCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		for (String table : new String[] {"NoBillRequestCharges", "WorkLogCharges", "DiffRequestCharges"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		return query;
	}

	/** The worklog's form with its billing, its additional cost items joined as the worklog page shows them. */
	@Override
	public void loadViewWorkLogForm(DataObject dob, WorkLogForm form) throws Exception
	{
		super.loadViewWorkLogForm(dob, form);
		if (!(form instanceof MSPWorkLogForm)) {
			return;
		}
		MSPWorkLogForm mspForm = (MSPWorkLogForm) form;
		Long chargeId = (Long) dob.getFirstValue("ChargesTable", "CHARGEID");
		mspForm.setNonBillable(!MSPBillingUtil.getInstance().isBillableWorkLog(dob));
		mspForm.setContractId(MSPBillingUtil.getInstance().getContractIdFromChargeId(chargeId));
		mspForm.setInContract(mspForm.getContractId() != null);
		Row diff = dob.containsTable("DiffRequestCharges") ? dob.getFirstRow("DiffRequestCharges") : null;
		if (diff != null) {
			mspForm.setSpBrId((Long) diff.get("SPBRID"));
			mspForm.setOperationalEnable((Boolean) diff.get("OPERATIONALENABLE"));
			mspForm.setNonOperationalEnable((Boolean) diff.get("NONOPERATIONALENABLE"));
			mspForm.setWeekendEnable((Boolean) diff.get("WEEKENDENABLE"));
			mspForm.setHolidayEnable((Boolean) diff.get("HOLIDAYENABLE"));
			mspForm.setOperationalMillis((Long) diff.get("OPERATIONALHOURS"));
			mspForm.setNonOperationalMillis((Long) diff.get("NONOPERATIONALHOURS"));
			mspForm.setWeekendMillis((Long) diff.get("WEEKENDHOURS"));
			mspForm.setHolidayMillis((Long) diff.get("HOLIDAYHOURS"));
		}
		Row cost = dob.containsTable("WorkLogCharges") ? dob.getFirstRow("WorkLogCharges") : null;
		if (cost != null) {
			mspForm.setWorkMillis((Long) cost.get("TIMESPENT"));
			mspForm.setServiceCost((Double) cost.get("WORKLOGCOST"));
			mspForm.setTotalCost((Double) cost.get("TOTALCOST"));
		}
		StringBuilder descriptions = new StringBuilder(), quantities = new StringBuilder(), prices = new StringBuilder();
		for (Iterator it = DataAccess.get("AddRequestCharges", getChargeCriteria("AddRequestCharges", "REQUESTCHARGEID", chargeId)).getRows("AddRequestCharges"); it.hasNext();) {
			Row item = (Row) it.next();
			descriptions.append(item.get("DESCRIPTION")).append(SEPARATOR);
			quantities.append(item.get("QUANTITY")).append(SEPARATOR);
			prices.append(item.get("PRICE")).append(SEPARATOR);
		}
		mspForm.setAdditionalCostDescription(descriptions.toString());
		mspForm.setAdditionalCostQuantity(quantities.toString());
		mspForm.setAdditionalCostPrice(prices.toString());
	}

	/** The worklog page's billing parameters, over the base form's. */
	@Override
	protected void loadHTMLTOJForm(WorkLogForm form, SDRequestWrapper request) throws Exception
	{
		super.loadHTMLTOJForm(form, request);
		if (!(form instanceof MSPWorkLogForm)) {
			return;
		}
		MSPWorkLogForm mspForm = (MSPWorkLogForm) form;
		if (request.getParameter("nonBillable") != null) {
			mspForm.setNonBillable(isOn(request.getParameter("nonBillable")));
		}
		if (request.getParameter("contractId") != null && !request.getParameter("contractId").isEmpty()) {
			mspForm.setContractId(Long.valueOf(request.getParameter("contractId")));
		}
		if (request.getParameter("spBrId") != null && !request.getParameter("spBrId").isEmpty()) {
			mspForm.setSpBrId(Long.valueOf(request.getParameter("spBrId")));
		}
		if (request.getParameter("operationalEnable") != null) {
			mspForm.setOperationalEnable(isOn(request.getParameter("operationalEnable")));
		}
		if (request.getParameter("nonOperationalEnable") != null) {
			mspForm.setNonOperationalEnable(isOn(request.getParameter("nonOperationalEnable")));
		}
		if (request.getParameter("weekendEnable") != null) {
			mspForm.setWeekendEnable(isOn(request.getParameter("weekendEnable")));
		}
		if (request.getParameter("holidayEnable") != null) {
			mspForm.setHolidayEnable(isOn(request.getParameter("holidayEnable")));
		}
		if (request.getParameter("additionalCostDescription") != null) {
			mspForm.setAdditionalCostDescription(request.getParameter("additionalCostDescription"));
			mspForm.setAdditionalCostQuantity(request.getParameter("additionalCostQuantity"));
			mspForm.setAdditionalCostPrice(request.getParameter("additionalCostPrice"));
		}
	}

	@Override
	protected DataObject getAddWorkLogDO(WorkLogForm form) throws Exception
	{
		DataObject dob = super.getAddWorkLogDO(form);
		setBillingRows(dob, form);
		return dob;
	}

	@Override
	protected DataObject getUpdateWorkLogDO(DataObject dob, WorkLogForm presentForm) throws Exception
	{
		dob = super.getUpdateWorkLogDO(dob, presentForm);
		setBillingRows(dob, presentForm);
		return dob;
	}

	/** The worklog goes with its billing rows and its contract. */
	@Override
	public void deleteWorkLog(Long worklogid, WorkLogForm form) throws Exception
	{
		deleteBillingRows(worklogid);
		super.deleteWorkLog(worklogid, form);
	}

	/**
	 * The time sheets' worklogs deleted from their list (the checked ids): those not billed and that
	 * the user may delete; the others are reported.
	 */
	public void deleteWorkLogFromListView(SDRequestWrapper request) throws Exception
	{
		String ids = request.getParameter("checkbox");
		List failed = new ArrayList();
		for (String id : ids == null ? new String[0] : ids.split(",")) {
			Long worklogId = Long.valueOf(id.trim());
			WorkLogForm form = viewWorkLog(worklogId);
			if (MSPBillingUtil.getInstance().isWorkLogFreezed(worklogId) || !checkWorkLogPermissions(form, "Delete", request)) {
				failed.add(worklogId);
			} else {
				deleteWorkLog(worklogId, form);
			}
		}
		if (!failed.isEmpty()) {
			throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror", Collections.singletonList(failed.toString()));//No I18N
		}
	}

	/**
	 * A worklog of the v2 API may not be changed or deleted once billed, nor its billable flag set by a
	 * user who may not change it.
	 */
	public void validateV3WorkLogOperation(SDPAPIForm apiForm) throws Exception
	{
		String operation = apiForm.getOperationName();
		if (("update".equals(operation) || "delete".equals(operation)) && apiForm.getEntityID() != null && MSPBillingUtil.getInstance().isWorkLogFreezed(apiForm.getEntityID())) {
			throw new SDPAPIException("The worklog is billed and can no longer be changed", 4002);//No I18N
		}
		Map input = "add".equals(operation) || "update".equals(operation) ? apiForm.getEntityInputMap(0) : null;
		if (input != null && input.containsKey("billable") && !MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField()) {
			throw new SDPAPIException("The worklog's billable flag can not be changed", 4002);//No I18N
		}
	}

	/**
	 * The worklog fields that the contract and module leave out: the billing fields outside requests,
	 * the contract and its billing without a contract, the differential hours outside a Charge Per
	 * Hour plan, the billable time from those who may not see it.
	 */
	public ArrayList getRemovableFieldsForWorklog(Long contractId, String moduleName) throws Exception
	{
		return getRemovableFieldsForWorklog(contractId, moduleName, false);
	}

	/** As above; a form's (forForm) billable flag stays without a contract, as a worklog may still be billed. */
	public ArrayList getRemovableFieldsForWorklog(Long contractId, String moduleName, boolean forForm) throws Exception
	{
		ArrayList removable = new ArrayList();
		if (!"request".equals(moduleName)) {
			removable.addAll(Arrays.asList(BILLING_FIELDS));
			removable.addAll(Arrays.asList(DIFF_TIME_FIELDS));
			return removable;
		}
		if (contractId == null) {
			for (String field : BILLING_FIELDS) {
				if (!(forForm && "is_billable".equals(field))) {
					removable.add(field);
				}
			}
		} else if (!MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
			removable.add("accountcontract");
		}
		ServicePlanDetails plan = contractId == null ? null : MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
		if (plan == null || !"Charge Per Hour".equals(plan.getPlanType())) {
			removable.addAll(Arrays.asList(DIFF_TIME_FIELDS));
		}
		if (!isUserAllowedToViewBillableTime() && !removable.contains("billable_time")) {
			removable.add("billable_time");
		}
		return removable;
	}

	/** The fields of a worklog that an account manager sees. */
	public ArrayList getFieldsForAccManager()
	{
		return new ArrayList(Arrays.asList("id", "description", "owner", "start_time", "end_time", "time_spent", "is_billable", "billable_time", "accountcontract", "worklog_type"));//No I18N
	}

	/** The billable time of worklogs is shown to those who see the contracts. */
	public boolean isUserAllowedToViewBillableTime() throws Exception
	{
		return MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract();
	}

	/**
	 * The time sheets of the view (see MSPBillingUtil.getTimeEntrySQL): of the accounts given, else,
	 * for the user's own accounts (ofUserAccounts) when he is no administrator, of his accounts.
	 */
	public SelectQuery getTimeEntrySQL(String associatedEntity, boolean ofUserAccounts, Long[] accountIDs, String dates, String viewName, String groupcolumn) throws Exception
	{
		Long[] accounts = accountIDs;
		if (accounts == null && ofUserAccounts && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {//No I18N
			accounts = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()).toArray(new Long[0]);
		}
		return MSPBillingUtil.getInstance().getTimeEntrySQL(associatedEntity, accounts, dates, viewName, groupcolumn);
	}

	/** The billing rows of a request's worklog, kept in step with the form. */
	private void setBillingRows(DataObject dob, WorkLogForm form) throws Exception
	{
		if (!(form instanceof MSPWorkLogForm) || !"request".equals(form.getAssociatedEntity())) {
			return;
		}
		MSPWorkLogForm mspForm = (MSPWorkLogForm) form;
		MSPBillingUtil billing = MSPBillingUtil.getInstance();
		Object chargeId = dob.getFirstValue("ChargesTable", "CHARGEID");
		Long workOrderId = mspForm.getAssociatedEntityID();
		Long contractId = mspForm.getContractId();
		if (contractId == null && billing.isRequestInContract(workOrderId)) {
			contractId = billing.getContractId(workOrderId);
		}
		boolean billable = !mspForm.getNonBillable();
		setValue(dob, getOrAddRow(dob, "NoBillRequestCharges", "REQUESTCHARGEID", chargeId), "ISBILLABLEWORKLOG", billable);
		if (contractId == null) {
			return;
		}
		setValue(dob, getOrAddRow(dob, "WorklogToContract", "CHARGEID", chargeId), "CONTRACTID", contractId);
		ServicePlanDetails plan = billing.getServicePlanForContract(contractId);
		long billableTime = 0L;
		double worklogCost = 0D;
		if (billable && plan != null && "Charge Per Hour".equals(plan.getPlanType())) {
			long[] hours = getDifferentialHours(mspForm, plan, workOrderId);
			boolean[] enabled = {mspForm.getOperationalEnable(), mspForm.getNonOperationalEnable(), mspForm.getWeekendEnable(), mspForm.getHolidayEnable()};
			SPBillRuleDetails rule = mspForm.getSpBrId() != null ? plan.getSPBillRuleDetailsMap().get(mspForm.getSpBrId()) : CriteriaBasedBillingUtil.getInstance().getMatchedSPBillRuleDetails(plan, workOrderId);
			double[] costs = CriteriaBasedBillingUtil.getInstance().getDifferentialCosts(rule, hours, enabled);
			Row diff = getOrAddRow(dob, "DiffRequestCharges", "REQUESTCHARGEID", chargeId);
			diff.set("SPBRID", rule == null ? null : rule.getSpBrId());
			for (int i = 0; i < hours.length; i++) {
				diff.set(DIFF_HOUR_COLUMNS[i], hours[i]);
				diff.set(DIFF_ENABLE_COLUMNS[i], enabled[i]);
				diff.set(DIFF_COST_COLUMNS[i], costs[i]);
				billableTime += enabled[i] ? hours[i] : 0L;
				worklogCost += costs[i];
			}
			dob.updateRow(diff);
			if (plan.getRoundOffMinutes() != null && plan.getRoundOffMinutes() > 0 && billableTime > 0L) {
				long unit = plan.getRoundOffMinutes() * 60000L;
				long rounded = ((billableTime + unit - 1) / unit) * unit;
				worklogCost = worklogCost * rounded / billableTime;
				billableTime = rounded;
			}
		} else if (billable) {
			billableTime = form.getTimespent() == null ? 0L : form.getTimespent();
			worklogCost = form.getTech_charge() == null ? 0D : form.getTech_charge();
		}
		double additionalCost = setAdditionalCostRows(dob, mspForm, chargeId, contractId);
		Row cost = getOrAddRow(dob, "WorkLogCharges", "REQUESTCHARGEID", chargeId);
		cost.set("TIMESPENT", billableTime);
		cost.set("WORKLOGCOST", worklogCost);
		cost.set("ADDITIONALCOST", additionalCost);
		cost.set("TOTALCOST", worklogCost + additionalCost);
		dob.updateRow(cost);
		mspForm.setWorkMillis(billableTime);
		mspForm.setServiceCost(worklogCost);
		mspForm.setTotalCost(worklogCost + additionalCost);
	}

	/**
	 * The worklog's hours of each kind: as the form gives them where the plan lets the technician
	 * overwrite the time, else counted from its start and end.
	 */
	private long[] getDifferentialHours(MSPWorkLogForm form, ServicePlanDetails plan, Long workOrderId) throws Exception
	{
		long[] given = {nvl(form.getOperationalMillis()), nvl(form.getNonOperationalMillis()), nvl(form.getWeekendMillis()), nvl(form.getHolidayMillis())};
		if (plan.getAdditionalOption("allowTechOverwriteTime") && given[0] + given[1] + given[2] + given[3] > 0L) {
			return given;
		}
		HashMap hours = BillingTimerUtil.getInstance().getHours(workOrderId, form.getTs_starttime(), form.getTs_endtime(), form.getChargeid());
		return new long[] {nvl((Long) hours.get("operHours")), nvl((Long) hours.get("nonOperHours")), nvl((Long) hours.get("weekendHours")), nvl((Long) hours.get("holidayHours"))};
	}

	/** The additional cost items of the form, where the contract lets technicians add them; their total. */
	private double setAdditionalCostRows(DataObject dob, MSPWorkLogForm form, Object chargeId, Long contractId) throws Exception
	{
		if (chargeId instanceof Long) {
			DataAccess.delete(getChargeCriteria("AddRequestCharges", "REQUESTCHARGEID", chargeId));
		}
		if (!MSPBillingUtil.getInstance().isAllowTechAddCharges(contractId) || form.getAdditionalCostDescription().isEmpty()) {
			return 0D;
		}
		String[] descriptions = form.getAdditionalCostDescription().split(SEPARATOR);
		String[] quantities = form.getAdditionalCostQuantity().split(SEPARATOR);
		String[] prices = form.getAdditionalCostPrice().split(SEPARATOR);
		double total = 0D;
		for (int i = 0; i < descriptions.length; i++) {
			if (descriptions[i].trim().isEmpty()) {
				continue;
			}
			double quantity = i < quantities.length && !quantities[i].trim().isEmpty() ? Double.parseDouble(quantities[i].trim()) : 1D;
			double price = i < prices.length && !prices[i].trim().isEmpty() ? Double.parseDouble(prices[i].trim()) : 0D;
			Row item = new Row("AddRequestCharges");
			item.set("REQUESTCHARGEID", chargeId);
			item.set("DESCRIPTION", descriptions[i]);
			item.set("QUANTITY", quantity);
			item.set("PRICE", price);
			dob.addRow(item);
			total += quantity * price;
		}
		return total;
	}

	private void deleteBillingRows(Long chargeId) throws Exception
	{
		DataAccess.delete(getChargeCriteria("NoBillRequestCharges", "REQUESTCHARGEID", chargeId));
		DataAccess.delete(getChargeCriteria("WorkLogCharges", "REQUESTCHARGEID", chargeId));
		DataAccess.delete(getChargeCriteria("DiffRequestCharges", "REQUESTCHARGEID", chargeId));
		DataAccess.delete(getChargeCriteria("AddRequestCharges", "REQUESTCHARGEID", chargeId));
		DataAccess.delete(getChargeCriteria("WorklogToContract", "CHARGEID", chargeId));
		DataAccess.delete(getChargeCriteria("WorklogBillingStatus", "CHARGEID", chargeId));
	}

	/** The worklog's row of the table in the data object, a new one when it has none. */
	private static Row getOrAddRow(DataObject dob, String table, String keyColumn, Object chargeId) throws Exception
	{
		Row row = dob.containsTable(table) ? dob.getFirstRow(table) : null;
		if (row == null) {
			row = new Row(table);
			row.set(keyColumn, chargeId);
			dob.addRow(row);
		}
		return row;
	}

	private static void setValue(DataObject dob, Row row, String column, Object value) throws Exception
	{
		row.set(column, value);
		dob.updateRow(row);
	}

	private static Criteria getChargeCriteria(String table, String column, Object chargeId)
	{
		return new Criteria(Column.getColumn(table, column), chargeId, QueryConstants.EQUAL);
	}

	private static boolean isOn(String value)
	{
		return "true".equals(value) || "on".equals(value);
	}

	private static long nvl(Long value)
	{
		return value == null ? 0L : value;
	}
}

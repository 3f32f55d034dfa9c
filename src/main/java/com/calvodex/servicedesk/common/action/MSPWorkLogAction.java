/*
 * Handles work-log (time and charge) entries on requests and tasks, adding contract billing on top
 * of the inherited WorkLogAction. execute resolves the work order, the charge and the service plan
 * from the form and request parameters. When the work order is in a contract and the entity is
 * billable, it routes the submit action through doOperations: delete, add and update go to
 * MSPWorkLogUtil, and every other action prepares the form through showRequestChargesPage,
 * setAdditionalData and then setDifferentialHours or setHours. Otherwise it prefills start and end
 * times and delegates to the parent action. Data moves between steps through the MSPWorkLogForm
 * and request attributes.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.SPBillRuleDetails;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.mspdesk.util.WorkLogDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.common.form.MSPWorkLogForm;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.MSPWorkLogUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.WorklogAdditionalCostItemUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Its only field is the logger; all per-request data travels in the form and in request
 * attributes, so one instance can serve concurrent requests.
 */
public class MSPWorkLogAction extends WorkLogAction
{
	private Logger logger = Logger.getLogger(MSPWorkLogAction.class.getName());
	public MSPWorkLogAction() throws Exception
	{
	}

	/**
	 * The result is one of four outcomes: a redirect for the "/mc" context, AuthError, the forward
	 * chosen by doOperations, or the parent's forward, which is replaced by ViewWorkLog for
	 * account managers.
	 */
	@Override
	public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		logger.log(Level.INFO, "entering MSPWorkLogAction");
		MSPWorkLogForm f = (MSPWorkLogForm)form;
		Long workOrderId = f.getAssociatedEntityID();
		// The id already on the form wins; the associatedEntityID parameter is used only when the
		// form has none, and a non-numeric value throws NumberFormatException.
		if((workOrderId == null) && (req.getParameter("associatedEntityID") != null))
		{
			workOrderId = new Long(req.getParameter("associatedEntityID"));
		}
		// Written back so that doOperations, setAdditionalData and the parent action all read the
		// same resolved id.
		f.setAssociatedEntityID(workOrderId);
		f.setAssociatedEntity(req.getParameter("associatedEntity"));
		String module = req.getParameter("module");
		String worklogId = req.getParameter("worklogid");
		// A worklogid parameter marks an existing charge; it becomes the form's charge id.
		if(worklogId != null)
		{
			f.setChargeid(worklogId);

			// A charge linked in TaskToCharge belongs to a task, so the form is switched to that
			// task even when the caller named the request.
			Long worklogTaskId = (Long)DBUtilities.getInstance().getResultObject("TaskToCharge", new Criteria(Column.getColumn("TaskToCharge", "CHARGEID"), worklogId, QueryConstants.EQUAL), "TASKID");
			if(worklogTaskId != null)
			{
				f.setAssociatedEntityID(worklogTaskId);
				f.setAssociatedEntity("task");
			}
		}
		// Read after the possible setChargeid, so it reflects the worklogid parameter when one was
		// sent; null means a new entry.
		Long chargeId = f.getChargeid();
		// For a task work log inside the request module the parameter holds a task id, and the
		// left join to WorkOrderToTaskDetails finds the parent request so that billing checks use
		// the request, while the form still points at the task.
		if("request".equals(module) && "task".equals(req.getParameter("associatedEntity")))
		{
			String taskid = req.getParameter("associatedEntityID");

			SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));

			Criteria c = new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskid, QueryConstants.EQUAL);
			taskQuery.setCriteria(c);
			taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			taskQuery.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
			taskQuery.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));

			DataObject dobj = DataAccessUtil.getInstance().get(taskQuery);

			// Only an existing task row replaces workOrderId; otherwise the earlier value is kept
			// and still published as WorkOrderId.
			if(!dobj.isEmpty())
			{
				workOrderId = (Long)dobj.getRow("WorkOrderToTaskDetails").get("WORKORDERID");
			}
			req.setAttribute("WorkOrderId",workOrderId);
		}
		this.logger.log(Level.FINE, "The WOrkOrderId obtained is" + workOrderId);
		String contextPath = req.getContextPath();
		String path = null;
		ActionForward af = null;
		// In the "/mc" context, a request with billing enabled is sent to the work order page with
		// block=true and nothing else runs.
		if((contextPath != null) && ("/mc".equals(contextPath)) && (MSPBillingUtil.getInstance().isBillingEnabledforRequest(workOrderId)))
		{
			path = "/workorder/MCWoMore.jsp?woID=" + workOrderId + "&block=true";
			af = new ActionForward(path, true);
			return af;
		}

		ServicePlanDetails servicePlanDetails = null;
		// A new entry is priced by the work order's most recent plan; an existing charge follows
		// charge, then contract, then plan, so an edit keeps the plan it was booked under.
		if(chargeId == null)
		{
			servicePlanDetails = MSPBillingUtil.getInstance().getRecentServicePlanDetails(workOrderId);
		}
		else
		{
			Long contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(chargeId);
			Long servPlanId = MSPBillingUtil.getInstance().getServicePlanIdFromContId(contractId);
			servicePlanDetails = MSPBillingUtil.getInstance().getServicePlan(servPlanId);
		}
		String submit = req.getParameter("submitaction");
		// All three checks must pass. isBillableModule receives the associated entity, which may
		// have been rewritten to "task" above; delete and update also need the ModifyRequests
		// permission.
		if((servicePlanDetails != null) && (MSPBillingUtil.getInstance().isRequestInContract(workOrderId)) && (MSPBillingUtil.getInstance().isBillableModule(f.getAssociatedEntity())))
		{
			f.setInContract(true);
			if((submit != null) && (((submit.equals("DeleteWorkLog")) || (submit.equals("UpdateWorkLog")))) && (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyRequests")))
			{
				return map.findForward("AuthError");
			}
			af = doOperations(submit, map, req, f, servicePlanDetails);
			req.setAttribute("MSPWorkLogForm", f);
			return af;
		}
		f.setInContract(false);
		req.getParameter("associatedEntity");

		// Starts at 0, so the start time stays 0 for existing work logs, for other modules, or
		// when the lookup throws, because that failure is only printed.
		Long lastWorkLogTime = new Long(0L);
		if((worklogId == null) && ("request".equals(module)))
		{
			try
			{
				lastWorkLogTime = BillingTimerUtil.getInstance().getLastWorkLogTime(workOrderId, null);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		Long endTime = new Long(System.currentTimeMillis());
		// With automatic times, the start is the last work log time and the end is now, unless the
		// last time lies in the future; for example, last=1000 and now=900 give end=1000, so the
		// end never precedes the start.
		if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("WORKLOG", "AUTO_START_AND_END_TIME", true))
		{
			if((lastWorkLogTime.longValue() > endTime.longValue()) && (lastWorkLogTime != null))
			{
				endTime = lastWorkLogTime;
			}
			f.setTs_starttime(lastWorkLogTime);
			f.setTs_endtime(endTime);
			// Time spent is precomputed only for new request work logs, and only after the
			// non-operational flag is set, because getCalTimeSpent reads it from the form.
			if((worklogId == null) && ("request".equals(module)))
			{
				String isInc_nonoperationhours = GlobalConfigUtil.getInstance().getGlobalConfigValue("Include_non_operational_hours", "Worklog");
				f.setInc_nonOperationalHours(isInc_nonoperationhours);

				f.setTimespent(MSPWorkLogUtil.getInstance().getCalTimeSpent(f));
			}
		}
		else
		{
			// Without automatic times only the end is filled, and the start keeps whatever the
			// form holds.
			if((lastWorkLogTime.longValue() > endTime.longValue()) && (lastWorkLogTime != null))
			{
				endTime = lastWorkLogTime;
			}
			f.setTs_endtime(endTime);
		}
		af = super.execute(map, form, req, res);

		// Must run after the parent call, which is what stores the form under "WorkLogForm".
		setNonBillableDataInRequest(req, chargeId);
		// Account managers land on the view page unless they are cancelling; project task work
		// logs, where the module is "project" and the entity is "task", keep the parent's forward.
		if((ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) && (!"cancelWorkLog".equals(submit)) && ((!"project".equals(module)) || (!"task".equals(f.getAssociatedEntity()))))
		{
			af = map.findForward("ViewWorkLog");
		}
		return af;
	}

	/**
	 * Takes the form the parent action stored as "WorkLogForm" and marks it non-billable when the
	 * saved charge is not billable; nothing happens for new entries.
	 */
	private void setNonBillableDataInRequest(HttpServletRequest req, Long chargeId) throws Exception
	{
		if(chargeId != null)
		{
			MSPWorkLogForm form = (MSPWorkLogForm)req.getAttribute("WorkLogForm");
			form.setNonBillable(!MSPBillingUtil.getInstance().isBillableWorkLog(chargeId));
			req.setAttribute("WorkLogForm", form);
		}
	}

	/**
	 * Prepares the form and WorkLogDetails for a contract work log. All hour categories default to
	 * enabled, and with an SLA they take its 24-hour, holiday and weekend flags. WorkLogDetails
	 * receives these SLA flags only when showDiffHoursSLABased holds and receives all true
	 * otherwise, whereas the form always receives the SLA-derived flags, with operational hours
	 * always enabled.
	 */
	public void setAdditionalData(HttpServletRequest req, MSPWorkLogForm form, WorkLogDetails wLogDetails)
					throws Exception
	{
		Long workOrderId = form.getAssociatedEntityID();
		boolean overRideOH = true; boolean isOverRideHolidays = true; boolean isOverRideWeekends = true;
		Long slaID = BillingTimerUtil.getInstance().getSLAForWorkorder(workOrderId);
		Long siteId = MSPDeskUtil.getInstance().getSiteForWorkOrder(workOrderId);
		if(slaID != null)
		{
			boolean isCatalogTemplate = HdServiceDeskUtil.getInstance().isServiceRequest(workOrderId);
			HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "SLA", null, isCatalogTemplate);
			overRideOH = ((Boolean)slaDetails.get("IS24HourSLA")).booleanValue();
			isOverRideHolidays = ((Boolean)slaDetails.get("ISHolidayEnableSLA")).booleanValue();
			isOverRideWeekends = ((Boolean)slaDetails.get("ISWeekendEnableSLA")).booleanValue();
		}
		if(MSPBillingUtil.getInstance().showDiffHoursSLABased())
		{
			wLogDetails.setDifferentialHours("overRideOH", Boolean.valueOf(overRideOH));
			wLogDetails.setDifferentialHours("isOverRideHolidays", Boolean.valueOf(isOverRideHolidays));
			wLogDetails.setDifferentialHours("isOverRideWeekends", Boolean.valueOf(isOverRideWeekends));
		}
		else {
			wLogDetails.setDifferentialHours("overRideOH", Boolean.valueOf(true));
			wLogDetails.setDifferentialHours("isOverRideHolidays", Boolean.valueOf(true));
			wLogDetails.setDifferentialHours("isOverRideWeekends", Boolean.valueOf(true));
		}
		form.setOperationalEnable(true);
		form.setNonOperationalEnable(Boolean.valueOf(overRideOH));
		form.setHolidayEnable(Boolean.valueOf(isOverRideHolidays));
		form.setWeekendEnable(Boolean.valueOf(isOverRideWeekends));
		String planType = "";
		Long chargeId = form.getChargeid();
		// New entries take the work order's contract; existing charges take the contract they were
		// booked against.
		if(chargeId == null)
		{
			Long contractId = MSPBillingUtil.getInstance().getContractId(workOrderId);
			form.setContractId(contractId);
		}
		else
		{
			Long contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(chargeId);
			form.setContractId(contractId);
		}
		if(wLogDetails.getServicePlanDetails() != null)
		{
			planType = wLogDetails.getServicePlanDetails().getPlanType();
		}
		else
		{
			this.logger.log(Level.INFO, " No contract billing selected for the account");
		}
		Long endTime = new Long(System.currentTimeMillis());
		// Same automatic timing as in execute, but the lookup here is scoped to the charge and its
		// failures propagate; the end time is set in either case.
		if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("WORKLOG", "AUTO_START_AND_END_TIME", true))
		{
			Long lastWorkLogTime = BillingTimerUtil.getInstance().getLastWorkLogTime(workOrderId, chargeId);
			if(lastWorkLogTime.longValue() > endTime.longValue())
			{
				endTime = lastWorkLogTime;
			}
			form.setTs_starttime(lastWorkLogTime);
		}
		form.setTs_endtime(endTime);
		req.setAttribute("WorkLogDetails", wLogDetails);
		// -1, like null, means there is no saved charge; a real charge loads its stored values and
		// additional cost items into the form.
		if((chargeId != null) && (chargeId.longValue() != -1L))
		{
			form.setNonBillable(MSPBillingUtil.getInstance().isNonBillableRequestCharge(chargeId, workOrderId));
			DataObject dob = MSPWorkLogUtil.getInstance().getWorkLogDO(chargeId);
			MSPWorkLogUtil.getInstance().loadViewWorkLogForm(dob, form);
			setAdditionalCostDetails(null, chargeId, form);
		}
		// The differential split applies only to in-contract, "Charge Per Hour", billable entries;
		// everything else gets a single total from setHours.
		if((form.getInContract()) && ("Charge Per Hour".equals(planType)) && (!MSPBillingUtil.getInstance().isNonBillableRequestCharge(chargeId, workOrderId)))
			setDifferentialHours(null, req, form, workOrderId, wLogDetails);
		else
			setHours(null, req, form, workOrderId);
	}

	/**
	 * Fills the form from a loaded DataObject. The plan type comes from the work order's recent
	 * plan, or from the contract's plan when a charge with a contract is being edited, and chooses
	 * between the differential split and plain hours.
	 */
	public void setDOtoForm(DataObject dob, WorkLogForm f)
					throws Exception
	{
		MSPWorkLogForm form = (MSPWorkLogForm)f;
		Long requestChargeId = form.getChargeid();
		Long workOrderId = form.getAssociatedEntityID();

		setAdditionalCostDetails(dob, requestChargeId, form);
		String planType = MSPBillingUtil.getInstance().getRecentServicePlanDetails(workOrderId).getPlanType();
		if((requestChargeId != null) && (form.getContractId() != null))
		{
			planType = MSPBillingUtil.getInstance().getServicePlanForContract(form.getContractId()).getPlanType();
		}
		if(("Charge Per Hour".equals(planType)) && (MSPBillingUtil.getInstance().isBillableWorkLog(dob)))
		{
			ServicePlanDetails servicePlanDetails = MSPBillingUtil.getInstance().getRecentServicePlanDetails(workOrderId);
			WorkLogDetails wLogDetails = new WorkLogDetails(servicePlanDetails, workOrderId, requestChargeId);
			setDifferentialHours(dob, null, form, workOrderId, wLogDetails);
		}
		else
		{
			setHours(dob, null, form, workOrderId);
		}
	}
	/**
	 * Uses the given DataObject only when it already holds AddRequestCharges rows, and otherwise
	 * queries them by charge id.
	 */
	private void setAdditionalCostDetails(DataObject dob, Long requestChargeId, MSPWorkLogForm form) throws Exception
	{
		DataObject DO=dob;
		if(DO == null || !DO.containsTable("AddRequestCharges")) {
			DO = DataAccessUtil.getInstance().get("AddRequestCharges", new Criteria(Column.getColumn("AddRequestCharges","REQUESTCHARGEID"),requestChargeId,QueryConstants.EQUAL));
		}
		// When the charge has no additional cost rows, the form's cost fields are left unchanged.
		if(DO.containsTable("AddRequestCharges")) {
			// Each item's values are joined into one string, each value followed by the separator
			StringBuffer descBuf = new java.lang.StringBuffer();
			StringBuffer quantityBuf = new java.lang.StringBuffer();
			StringBuffer priceBuf = new java.lang.StringBuffer();
			String SEPARATOR = "#----#";
			Row row1=null;
			Iterator addCost=DO.getRows("AddRequestCharges");
			// Example: items (Cable, 2, 5.0) and (Fan, 1, 20.0) give the description
			// "Cable#----#Fan#----#" and the quantity "2#----#1#----#", keeping positions aligned
			// across the three strings.
			while(addCost.hasNext()) {
				row1 = (Row)addCost.next();
				descBuf.append(row1.get("DESCRIPTION"));
				quantityBuf.append(row1.get("QUANTITY"));
				priceBuf.append(row1.get("PRICE"));
				descBuf.append(SEPARATOR);
				quantityBuf.append(SEPARATOR);
				priceBuf.append(SEPARATOR);
			}
			form.setAdditionalCostDescription(descBuf.toString());
			form.setAdditionalCostQuantity(quantityBuf.toString());
			form.setAdditionalCostPrice(priceBuf.toString());
			// Clears any pending item-price edit once the stored items are loaded.
			form.setAddOrUpdateItemPrice("");
		}
	}

	/**
	 * Sets the non-billable flag, then recomputes the work amount only for new entries (charge id
	 * null or -1). Times come from the ts_starttime and ts_endtime parameters when there is no
	 * DataObject and from the ChargesTable row otherwise; a missing value stays -1.
	 */
	private void setHours(DataObject dob, HttpServletRequest req, MSPWorkLogForm form, Long workOrderId)
					throws Exception
	{
		Long requestId = form.getChargeid();
		form.setNonBillable(MSPBillingUtil.getInstance().isNonBillableRequestCharge(requestId, workOrderId));
		form.checkAll();
		if((requestId == null) || (requestId.longValue() == -1L))
		{
			Long execTime = Long.valueOf(-1L);Long startTime = Long.valueOf(-1L);
			if((dob == null) && (req != null))
			{
				if(req.getParameter("ts_endtime") != null)
					execTime = new Long(req.getParameter("ts_endtime"));
				if(req.getParameter("ts_starttime") != null)
					startTime = new Long(req.getParameter("ts_starttime")); 
			}
			else if(dob.containsTable("ChargesTable"))
			{
				Row row = dob.getFirstRow("ChargesTable");
				execTime = (Long)row.get("TS_ENDTIME");
				startTime = (Long)row.get("TS_STARTTIME");
			}
			HashMap hours = BillingTimerUtil.getInstance().getHours(workOrderId, startTime, execTime, requestId);
			Long operHours = (Long)hours.get("operHours");
			Long nonOperHours = (Long)hours.get("nonOperHours");
			Long weekendHours = (Long)hours.get("weekendHours");
			Long holidayHours = (Long)hours.get("holidayHours");
			Long totalHours = Long.valueOf(operHours.longValue() + nonOperHours.longValue() + weekendHours.longValue() + holidayHours.longValue());
			// Only the exact value "true" counts every category; otherwise only operational time
			// is used. For example, oper=3, nonOper=1, weekend=2 and holiday=0 give 6 with the
			// flag and 3 without it.
			String isInc_nonoperationhours = GlobalConfigUtil.getInstance().getGlobalConfigValue("Include_non_operational_hours", "Worklog");
			if(isInc_nonoperationhours.equals("true"))
			{
				totalHours = Long.valueOf(operHours.longValue() + nonOperHours.longValue() + weekendHours.longValue() + holidayHours.longValue());
			}
			else
			{
				totalHours = operHours;
			}
			form.setWorkMillis(totalHours);
		}
	}

	/**
	 * For a saved charge, reads the stored hour split, enable flags, costs and bill rule from
	 * DiffRequestCharges. For a new one, computes the split with getHours and leaves the costs at
	 * 0. It then totals the enabled categories and sets matching hours and costs on the form.
	 */
	private void setDifferentialHours(DataObject dob, HttpServletRequest req, MSPWorkLogForm form, Long workOrderId, WorkLogDetails wLogDetails)
					throws Exception
	{
		Long operHours = null; Long nonOperHours = null; Long weekendHours = null; Long holidayHours = null;
		Double opCost = Double.valueOf(0.0D); Double nonOpCost = Double.valueOf(0.0D); Double weekendCost = Double.valueOf(0.0D); Double holidayCost = Double.valueOf(0.0D); Double totalCost = Double.valueOf(0.0D);
		boolean isRoundOffApplicable = MSPBillingUtil.getInstance().isRoundOffApplicable(form.getContractId());
		Long requestChargeId = form.getChargeid();
		if((requestChargeId != null) && (requestChargeId.longValue() != -1L))
		{
			DataObject DO = dob;
			// Reloads the full work log when the supplied object lacks the split, or lacks
			// WorkLogCharges while round-off needs the stored cost.
			if((DO == null) || (!DO.containsTable("DiffRequestCharges")) || (isRoundOffApplicable && !DO.containsTable("WorkLogCharges")))
			{
				DO = MSPWorkLogUtil.getInstance().getWorkLogDO(requestChargeId);
			}

			if(!DO.isEmpty())
			{
				if(DO.containsTable("DiffRequestCharges"))
				{
					Row row = DO.getFirstRow("DiffRequestCharges");
					operHours = (Long)row.get("OPERATIONALHOURS");
					nonOperHours = (Long)row.get("NONOPERATIONALHOURS");
					weekendHours = (Long)row.get("WEEKENDHOURS");
					holidayHours = (Long)row.get("HOLIDAYHOURS");

					// The stored flags replace those set by setAdditionalData, so totals follow
					// what was saved and not the current SLA.
					form.setOperationalEnable((Boolean)row.get("OPERATIONALENABLE"));
					form.setNonOperationalEnable((Boolean)row.get("NONOPERATIONALENABLE"));
					form.setWeekendEnable((Boolean)row.get("WEEKENDENABLE"));
					form.setHolidayEnable((Boolean)row.get("HOLIDAYENABLE"));
					opCost = (Double)row.get("OPERATIONALHOURCOST");
					nonOpCost = (Double)row.get("NONOPERATIONALHOURCOST");
					weekendCost = (Double)row.get("WEEKENDHOURCOST");
					holidayCost = (Double)row.get("HOLIDAYHOURCOST");
					form.setSpBrId((Long)row.get("SPBRID"));
				}
				if((isRoundOffApplicable) && (DO.containsTable("WorkLogCharges")))
				{
					totalCost = (Double)DO.getFirstValue("WorkLogCharges", "WORKLOGCOST");
				}
			}
		}
		else {
			Long execTime = Long.valueOf(-1L); Long startTime = Long.valueOf(-1L);
			if((dob == null) && (req != null))
			{
				if(req.getParameter("ts_endtime") != null)
					execTime = new Long(req.getParameter("ts_endtime"));
				if(req.getParameter("ts_starttime") != null)
					startTime = new Long(req.getParameter("ts_starttime")); 
			}
			else if(dob.containsTable("ChargesTable"))
			{
				Row row = dob.getFirstRow("ChargesTable");
				execTime = (Long)row.get("TS_ENDTIME");
				startTime = (Long)row.get("TS_STARTTIME");
			}
			HashMap hours = BillingTimerUtil.getInstance().getHours(workOrderId, startTime, execTime, requestChargeId);
			operHours = (Long)hours.get("operHours");
			nonOperHours = (Long)hours.get("nonOperHours");
			weekendHours = (Long)hours.get("weekendHours");
			holidayHours = (Long)hours.get("holidayHours");

			SPBillRuleDetails spBillRuleDetails = wLogDetails.getMatchedSPBillRuleDetails();
			this.logger.log(Level.INFO, "spBillRuleDetails.getSPBRId():: " + spBillRuleDetails.getSpBrId() + "; form.getSpBrId(): " + form.getSpBrId());
			// A bill rule id already on the form is kept; the matched rule only fills an empty
			// one.
			if(form.getSpBrId() == null)
			{
				form.setSpBrId(spBillRuleDetails.getSpBrId());
			}
		}
		// Disabled or null categories are skipped: oper=4, nonOper=2, weekend=1 (disabled) and
		// holiday=null give 6.
		Long totalHours = Long.valueOf(0L);
		if(form.getOperationalEnable() && (operHours != null))
			totalHours = Long.valueOf(totalHours.longValue() + operHours.longValue());
		if(form.getNonOperationalEnable() && (nonOperHours != null))
			totalHours = Long.valueOf(totalHours.longValue() + nonOperHours.longValue());
		if(form.getWeekendEnable() && (weekendHours != null))
			totalHours = Long.valueOf(totalHours.longValue() + weekendHours.longValue());
		if(form.getHolidayEnable() && (holidayHours != null))
			totalHours = Long.valueOf(totalHours.longValue() + holidayHours.longValue());
		// With round-off the stored WORKLOGCOST is used as is (0 for new entries); otherwise the
		// cost is the sum of the four categories, for example 2.0 + 1.5 + 0 + 0 = 3.5.
		if(!isRoundOffApplicable)
			totalCost = Double.valueOf(opCost.doubleValue() + nonOpCost.doubleValue() + weekendCost.doubleValue() + holidayCost.doubleValue());
		form.setOperationalMillis(operHours);
		form.setOperationalCost(opCost);
		form.setNonOperationalMillis(nonOperHours);
		form.setNonOperationalCost(nonOpCost);
		form.setWeekendMillis(weekendHours);
		form.setWeekendCost(weekendCost);
		form.setHolidayMillis(holidayHours);
		form.setHolidayCost(holidayCost);
		form.setWorkMillis(totalHours);
		form.setServiceCost(totalCost);
		form.setTotalCost(totalCost);
	}

	/**
	 * Delete, add and update run against a wrapper of the request; a failure is not rethrown but
	 * recorded as the operationFaild attribute and a failure message. These three and cancel end
	 * at WorkLogList, and any other action, null included, shows the entry page.
	 */
	private ActionForward doOperations(String submit, ActionMapping map, HttpServletRequest req, MSPWorkLogForm f, ServicePlanDetails servicePDetails) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(req);
		if("DeleteWorkLog".equals(submit))
		{
			try
			{
				SDRequestWrapper wrapperReq = new SDRequestWrapper(req);

				MSPWorkLogUtil.getInstance().deleteWorkLog(wrapperReq);
			}
			catch(Exception e)
			{
				req.setAttribute("operationFaild", bnd.getString("sdp.requests.worklog.delete.error"));
				this.logger.log(Level.INFO, "problem in deleting request charge entry", e);
				HdServiceDeskUtil.addFailureMessage(req, bnd.getString("sdp.requests.viewrequest.requesterrmsg"), true);
			}
		}
		else if(("AddNew".equals(submit)) || ("SaveAndAddNew".equals(submit)))
		{
			try
			{
				SDRequestWrapper wrapperReq = new SDRequestWrapper(req);
				MSPWorkLogUtil.getInstance().addWorkLog(wrapperReq);
			}
			catch(Exception e)
			{
				req.setAttribute("operationFaild", bnd.getString("sdp.requests.worklog.add.error"));
				this.logger.log(Level.INFO, "problem in adding new request cost entry", e);
				HdServiceDeskUtil.addFailureMessage(req, bnd.getString("sdp.requests.viewrequest.requesterrmsg"), true);
			}
		}
		else if("UpdateWorkLog".equals(submit))
		{
			try {
				SDRequestWrapper wrapperReq = new SDRequestWrapper(req);

				MSPWorkLogUtil.getInstance().updateWorkLog(wrapperReq);
			}
			catch(Exception e)
			{
				req.setAttribute("operationFaild", bnd.getString("sdp.requests.worklog.update.error"));
				this.logger.log(Level.INFO, "problem in updating request charge entry", e);
				HdServiceDeskUtil.addFailureMessage(req, bnd.getString("sdp.requests.viewrequest.requesterrmsg"), true);
			}
		}
		else if(!"cancelWorkLog".equals(submit))
		{
			Boolean permission = null;
			// ViewWorkLog checks permission against the saved work log, and other actions check it
			// against the current form.
			if("ViewWorkLog".equals(submit))
			{
				String worklogId = req.getParameter("worklogid");
				WorkLogForm worklogForm = MSPWorkLogUtil.getInstance().viewWorkLog(new Long(worklogId));
				permission = MSPWorkLogUtil.getInstance().checkWorkLogViewPermissions(worklogForm);
			}
			else
			{
				permission = MSPWorkLogUtil.getInstance().checkWorkLogViewPermissions(f); 
			} 
			if (!permission.booleanValue()) return map.findForward("AuthError");

			showRequestChargesPage(req, f, servicePDetails);

			// Users who are not account managers get the editable page unless the charge is
			// frozen; frozen charges and account managers get the read-only view.
			if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) && ((f.getChargeid() == null) || (!MSPBillingUtil.getInstance().isWorkLogFreezed(f.getChargeid())))) {
				return map.findForward("AddWorkLog");
			}
			return map.findForward("ViewWorkLog");
		}

		return map.findForward("WorkLogList");
	}

	/**
	 * String.split drops trailing empty strings, so the trailing separator adds no entry. Each
	 * item maps to its flag, or to false when unknown, joined without a trailing separator: with
	 * "Cable#----#Fan#----#" and only Cable known as true, the result is "true#----#false".
	 */
	private String getHideQuantityFieldsString(MSPWorkLogForm f) throws Exception {
		String SEPARATOR = "#----#";
		String[] descArray = f.getAdditionalCostDescription().split("#----#");

		String hideQuantityFields = "";
		Hashtable itemNameVsHideQuantityField = WorklogAdditionalCostItemUtil.getInstance().getMatchingWorklogAdnlCostItemNameAndDQFTrueAsHT(Arrays.asList(descArray));

		for (String itemName : descArray) {
			if (!hideQuantityFields.equals("")) {
				hideQuantityFields = hideQuantityFields + "#----#";
			}
			if (itemNameVsHideQuantityField.containsKey(itemName))
				hideQuantityFields = hideQuantityFields + itemNameVsHideQuantityField.get(itemName);
			else {
				hideQuantityFields = hideQuantityFields + false;
			}
		}
		return hideQuantityFields;
	}

	/**
	 * Runs setAdditionalData first because it loads the additional cost description that the
	 * hide-quantity string is built from.
	 */
	private void showRequestChargesPage(HttpServletRequest req, MSPWorkLogForm f, ServicePlanDetails servicePDetails) throws Exception
	{
		WorkLogDetails wLogDetails = new WorkLogDetails(servicePDetails, f.getAssociatedEntityID(), f.getChargeid());
		setAdditionalData(req, f, wLogDetails);
		Column col = Column.getColumn("ChargesTable", "CHARGEID");
		Criteria crt = new Criteria(col, f.getChargeid(), QueryConstants.EQUAL);
		DataObject daob = ResourcesUtil.getInstance().get("ChargesTable", crt);
		// The description is set after WorkLogDetails was stored as a request attribute, and the
		// page still sees it because the attribute holds this same object.
		if(daob.containsTable("ChargesTable"))
		{
			wLogDetails.setDescription((String)daob.getFirstValue("ChargesTable", "DESCRIPTION"));
		}
		else
		{
			wLogDetails.setDescription("");
		}
		String hideQuantityFields = getHideQuantityFieldsString(f);
		req.setAttribute("hideQuantityFields", hideQuantityFields);
	}
}

/*
 * Builds the query behind the worklog list view. fetchAndCacheSelectQuery clears the cached column
 * objects and rebuilds the alias map used for sorting and criteria. It then gets the worklog query
 * for the entity identified by the request parameters, and can add a CHARGEID sort. Before the
 * list query is built, a separate worklog query is turned into an aggregate that sums charge and
 * time. The results go into the DUMMY request attribute, which WorkLogTransformer.renderHeader
 * later reads. setRange gives the print view a fixed range in place of the paged one.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.view.ViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class WorkLogViewController extends SDTableRetrieverAction 
{
	/**
	 * Maps a column alias to a three-string array that SearchSortController uses. It stays null
	 * until fetchAndCacheSelectQuery has run.
	 */
	private HashMap alisesMap = null;
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		// Clears the cached COLUMN_OBJECTS compiled data so the column objects are taken from the
		// new query.
		viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
		initAliasMap();
		SelectQuery query = getWorkLogSelectQuery(viewCtx);
		if(FeatureConfigurator.IS_WORKLOG_SORT_ENABLED) {
			// The CHARGEID sort is added with its second argument set to false, and only when the
			// feature flag is on.
			SortColumn sc = new SortColumn(com.adventnet.ds.query.Column.getColumn("ChargesTable", "CHARGEID"), false);
			query.addSortColumn(sc);
		}
		return query;
	}
	public String getTitle(ViewContext vc)
	{
		return SDDataManager.getInstance().getProductName();
	}
	@Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception
	{
		super.setSortColumn(query, viewCtx);
		// After the superclass sort, SearchSortController applies the alias map, with
		// ChargesTable.CHARGEID given as the fallback column.
		SearchSortController.getInstance().setSortColumn(query, viewCtx,alisesMap,"ChargesTable","CHARGEID");
	}
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) 
	{
		super.setCriteria(query, viewCtx);
		SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);
	}
	private void initAliasMap() throws Exception
	{
		alisesMap = new HashMap();
		alisesMap.put("CREATEDBY", new String[]{"ChargesTable","CREATEDBY","UserName"});
		alisesMap.put("TECHNICIANID", new String[]{"ChargesTable","TECHNICIANID","UserName"});
	}
	
	public SelectQuery getWorkLogSelectQuery(ViewContext viewCtx) throws Exception
	{
		HttpServletRequest req = viewCtx.getRequest();
		SelectQuery worklogDetailsQuery = null;
		// The associatedEntity parameter is only the starting value; getAssociatedEntityDetails
		// replaces it when it has to take the id from an entity-specific parameter.
		Map assocDetails = getAssociatedEntityDetails(viewCtx, req.getParameter("associatedEntity"));
		
		String associatedEntity = (String) assocDetails.get("associatedEntity");
		Long associatedEntityID = (Long) assocDetails.get("associatedEntityID");
		if(associatedEntity!=null && associatedEntityID!=null)
		{
			try
			{
				// A separate query from the two-argument getWorkLogListSQL is turned into totals
				// before the list query is fetched, so the DUMMY attribute is set before any
				// header renders.
				setTotal_Time_Charge(WorkLogUtil.getInstance().getWorkLogListSQL(associatedEntity, associatedEntityID), req);
				// The TASKID column is included in the list query only when it is visible or used
				// as the sort column.
				boolean isTaskIDEnabled= isColumnEnabled(viewCtx,"TASKID");
				worklogDetailsQuery =  WorkLogUtil.getInstance().getWorkLogListSQL(associatedEntity, associatedEntityID, isTaskIDEnabled);
			}
			catch(Exception e)
			{
				// On any failure the restricted query is used, and the DUMMY attribute may not
				// have been set.
				worklogDetailsQuery = WorkLogUtil.getInstance().getRestrictedWorklogListQuery();
			}
		}
		else
		{
			// Associated entity details missing: report a warning and fall back to the restricted query
			SDPAPIForm apiForm = (SDPAPIForm) req.getAttribute("apiForm");
			// This branch expects an SDPAPIForm under the apiForm request attribute.
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("warning", "sdp.api.worklog.entity.details.notfound"));
			worklogDetailsQuery = WorkLogUtil.getInstance().getRestrictedWorklogListQuery();
		}
		
		return worklogDetailsQuery;
	}
	
	public boolean isColumnEnabled(ViewContext viewCtx, String columnAlias) throws Exception{
		ViewModel viewModel = viewCtx.getModel();
		DataObject viewConfig = viewModel.getViewConfiguration();
		
		//Checking if the column exists and visible 
		Criteria crit = new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"),columnAlias, 0);
		crit = crit.and(new Criteria(Column.getColumn("ACTableColumns", "VISIBLE"),Boolean.valueOf(true), 0));
		// A column counts as visible only if a column row has both the matching alias and VISIBLE
		// set to true.
		boolean columnVisible =  viewConfig.getRow("ACTableColumns",crit) != null;
		
		//Checking for the case when sorted on an invisible column
		Row row= viewConfig.getFirstRow("ACTableViewConfig");
		// A column that is hidden but used as the sort column also counts as enabled.
		boolean isSorted = columnAlias.equals(row.get("SORTCOLUMN"));
		
		return columnVisible || isSorted;
	}
	
	public void setTotal_Time_Charge(SelectQuery sql,HttpServletRequest req) throws Exception
	{
		List list = sql.getSelectColumns();
		// Every existing select column is removed so that only the sums below are selected.
		for(int i=0;i<list.size();i++)
		{
			sql.removeSelectColumn((Column)list.get(i));
		}
		Column tot_char_col  = Column.getColumn("ChargesTable", "TOTAL_CHARGE");
		// summation turns the column into a SUM aggregate, so the query returns a single row of
		// totals.
		tot_char_col =  tot_char_col.summation();
		sql.addSelectColumn(tot_char_col);
		Column tot_time_col = Column.getColumn("ChargesTable", "TIMESPENT");
		tot_time_col = tot_time_col.summation();
		sql.addSelectColumn(tot_time_col);
		
		int mspModelPointerStart = -1;
		boolean isBillableTimeSpentApplicable = false;
		if (ServiceDeskUtil.isMSPOrSCP()) {
			List<Table> tableList = sql.getTableList();
			if (tableList != null) {
				if (tableList.contains(Table.getTable("WorkLogCharges"))) {
					isBillableTimeSpentApplicable =  true;
					// The billable-time sum comes after the two sums above, so with both present
					// it is at index 2.
					mspModelPointerStart = sql.getSelectColumns().size();
					Column tot_billable_time_col = Column.getColumn("WorkLogCharges", "TIMESPENT");
					tot_billable_time_col = tot_billable_time_col.summation();
					sql.addSelectColumn(tot_billable_time_col);
				}
			}
		}
		CVTableModelImpl model1 = (CVTableModelImpl) HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
		
		Double TOTAL_CHARGE_total = (Double) model1.getValueAt(0, 0);
		// A SUM over no rows comes back null, so empty worklogs give totals of 0.0 and 0.
		TOTAL_CHARGE_total = (Double) (TOTAL_CHARGE_total == null ? 0.0 : TOTAL_CHARGE_total);
		
		Long TIMESPENT_total = (Long) model1.getValueAt(0, 1);
		TIMESPENT_total = (Long) (TIMESPENT_total == null ? 0L : TIMESPENT_total);
		
		if(isBillableTimeSpentApplicable) {
			Long BILLABLE_TIME_SPENT_total = (Long ) model1.getValueAt(0, mspModelPointerStart);
			BILLABLE_TIME_SPENT_total = (Long ) (BILLABLE_TIME_SPENT_total == null ? 0L : BILLABLE_TIME_SPENT_total);
			// Users allowed to view only billable time get the billable sum as their displayed
			// time total.
			if (BILLABLE_TIME_SPENT_total != null && MSPFactory.getMSPBillingUtil().isUserRestrictedToViewOnlyBillableTime()) {
				TIMESPENT_total = BILLABLE_TIME_SPENT_total;
			}
		}
		// The list holds, in order, the charge as a string, the charge as a Double, the formatted
		// time and the raw time. On MSP/SCP installs with WorkLogCharges it also holds the
		// formatted and raw billable time.
		ArrayList<Object> dummy= new ArrayList<Object>();
		dummy.add(TOTAL_CHARGE_total+"");
		dummy.add(TOTAL_CHARGE_total);
		dummy.add(CommonUtil.getInstance().getHrs_MinsFromMillis(TIMESPENT_total,req));
		dummy.add(TIMESPENT_total);
		
		if (isBillableTimeSpentApplicable) {
			Long BILLABLE_TIME_SPENT_total = (Long ) model1.getValueAt(0, mspModelPointerStart);
			dummy.add(CommonUtil.getInstance().getHrs_MinsFromMillis(BILLABLE_TIME_SPENT_total,req));
			dummy.add(BILLABLE_TIME_SPENT_total);
		}
		req.setAttribute("DUMMY",dummy);
	}
	@Override
	public void setRange(SelectQuery sqImpl, ViewContext viewCtx){
		String id = viewCtx.getUniqueId();
		if("WorkLogPrintView".equals(id)) {
			// The print view gets Range(0,-1) in place of the paged range that the superclass
			// would set.
			Range fullRange = new Range(0,-1);
			sqImpl.setRange(fullRange);
		}
		else {
			try {
				super.setRange(sqImpl, viewCtx);
			} catch(Exception e) {
				// If the superclass throws, the stack trace is printed and the query keeps
				// whatever range it already had.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * An explicit associatedEntityID wins. Otherwise the first of the request, problem, change or
	 * task parameters supplies both the id and the entity type, e.g. only problem=42 gives
	 * ("problem", 42).
	 */
	private Map getAssociatedEntityDetails(ViewContext viewCtx, String from) throws Exception {
		Map associatedEntityDetails = new HashMap();
		Object associatedEntityId = viewCtx.getRequest().getParameter("associatedEntityID");
		
		Object requestObj = viewCtx.getRequest().getParameter("request");
		Object problemObj = viewCtx.getRequest().getParameter("problem");
		Object changeObj = viewCtx.getRequest().getParameter("change");
		Object taskObj = viewCtx.getRequest().getParameter("task");
		
		if(associatedEntityId == null) {
			if (requestObj != null) {
				associatedEntityId = new Long (requestObj.toString());
				from = "request";
			} else if (problemObj != null) {
				associatedEntityId = new Long (problemObj.toString());
				from = "problem";
			} else if (changeObj != null) {
				associatedEntityId = new Long(changeObj.toString());
				from = "change";
			} else if (taskObj != null) {
				associatedEntityId = new Long (taskObj.toString());
				from = "task";
			}
		}
		
		// A string id from the parameter is parsed and a Long is kept as it is. A null id stays
		// null, which sends the caller to its warning branch.
		Long assocID = associatedEntityId instanceof String ? new Long((String) associatedEntityId) : (Long) associatedEntityId;
		associatedEntityDetails.put("associatedEntity", from);
		associatedEntityDetails.put("associatedEntityID", assocID);
		return associatedEntityDetails;
	}
	
}

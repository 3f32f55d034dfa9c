/*
 * Builds the time-entry list query from request input: optional account IDs, dates, a view name
 * and a grouping column. The view name is saved as a user preference and read back, falling back
 * to a request attribute and then to "Billable Timesheets". The group column comes from the
 * groupby parameter, then the session, then AccountName, and is stored back in the session.
 * setSortColumn repeats that group choice to add the grouping sort. setCriteria passes search
 * criteria through the alias map that fetchAndCacheSelectQuery fills.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.common.util.MSPWorkLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class MSPWorkLogViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(MSPWorkLogViewController.class.getName());
	/**
	 * Maps TECHNICIANID to table, column and alias for search criteria; it is rebuilt on each
	 * fetchAndCacheSelectQuery call and shared by the instance.
	 */
	private HashMap alisesMap = null;

	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		initAliasMap();
		String accIds = viewCtx.getRequest().getParameter("accIds");
		String dates = viewCtx.getRequest().getParameter("dates");
		Long[] accountIDs =null;
		// A blank accIds leaves accountIDs null. Every entry must parse as a long, so "5,7" gives
		// {5, 7}, while "5, 7" throws.
		if (accIds != null && !"".equals(accIds.trim()) ) {
			boolean result = false;
			String[] acctIds = accIds.split(",");
			int len = acctIds.length;
			accountIDs = new Long[len];
			for (int i = 0; i < len; i++) {
				accountIDs[i] = new Long(acctIds[i]);
			}
		}
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		String viewName =  null;
		viewName =  viewCtx.getRequest().getParameter("viewName");
		// A new viewName is stored only for a known user. The preference is then read back, so for
		// a known user the stored value wins.
		if(viewName !=null && userID !=null){
			ServiceDeskUtil.getInstance().setUserPreference(viewCtx.getRequest(), "TIMESHEETS_VIEWNAME", viewName);
		}
		if(userID !=null){
			viewName =  ServiceDeskUtil.getInstance().getUserPreference(viewCtx.getRequest(), "TIMESHEETS_VIEWNAME");
		}
		// This fallback is reached for an unknown user, or when no preference is stored.
		if(viewName == null){
			viewName = (String)viewCtx.getRequest().getAttribute("viewName");
			if(viewName == null){
				viewName = "Billable Timesheets";
			}
		}
		viewCtx.getRequest().setAttribute("viewName",viewName);
		String groupcolumn = viewCtx.getRequest().getParameter("groupby");
		HttpSession session = viewCtx.getRequest().getSession();
		if(groupcolumn == null){
			String groupbyval = (String)session.getAttribute("groupcolumn");
			groupcolumn = (groupbyval == null) ? "AccountName" : groupbyval;
		}
		session.setAttribute("groupcolumn",groupcolumn);
		return getSelectQuery(viewCtx, viewName, accountIDs, dates,groupcolumn);
	}

	private SelectQuery getSelectQuery(ViewContext viewCtx, String viewName, Long[] accountIDs, String dates,String groupcolumn) throws Exception {
		HttpServletRequest req = viewCtx.getRequest();
		SelectQuery sqImpl = MSPWorkLogUtil.getInstance().getTimeEntrySQL("request", true, accountIDs, dates, viewName,groupcolumn);
		logger.log(Level.INFO, "worklogListViewQuery {0}", new Object[]{sqImpl});
		// The fromTimeEntry attribute is set on the request only after the query is built.
		req.setAttribute("fromTimeEntry", "fromTimeEntry");
		return sqImpl;
	}

	@Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
		// Parent sort columns are added first and the group sort after them. A group value other
		// than AccountName or SupportRep adds an empty list.
		super.setSortColumn(query, viewCtx);
		String groupcolumn = viewCtx.getRequest().getParameter("groupby");
		HttpSession session = viewCtx.getRequest().getSession();
		if(groupcolumn == null){
			String groupbyval = (String)session.getAttribute("groupcolumn");
			groupcolumn = (groupbyval == null) ? "AccountName" : groupbyval;
		}
		session.setAttribute("groupcolumn", groupcolumn);
		ArrayList<SortColumn> arrlist = new ArrayList<SortColumn>();
		if("AccountName".equals(groupcolumn)){
			arrlist.add(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME", "AccountName"), true));
		} else if("SupportRep".equals(groupcolumn)){
			arrlist.add(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Owner"), true));
		}
		query.addSortColumns(arrlist);
	}

	private void initAliasMap() throws Exception {
		alisesMap = new HashMap();
		alisesMap.put("TECHNICIANID", new String[]{"ChargesTable", "TECHNICIANID", "UserName"});
	}

	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		super.setCriteria(query, viewCtx);
		// alisesMap stays null until fetchAndCacheSelectQuery has run on this instance.
		SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);
	}

}

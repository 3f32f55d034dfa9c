/*
 * Builds the query for the change details table. It starts from the change list view's query,
 * taken from the local cache when the view came from the list or else rebuilt from the ChangesList
 * view's custom view. When CHANGEID is present it narrows the query to that change. The returned
 * query is limited to one row starting at index 1.
 */
package com.adventnet.servicedesk.change.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChangeDetailsTableController extends SDTableRetrieverAction{
	private static Logger logger = Logger.getLogger(AssociatedIncidentsController.class.getName());
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception{
		HttpServletRequest request = viewCtx.getRequest();
		Long userId = (Long)viewCtx.getRequest().getSession().getAttribute("accountID");
		SelectQuery sql = null;
		// The cached query is read only when the fromListView_2 state parameter is present, and
		// the flag is set again so it stays in the view state. A null from the cache falls through
		// to the rebuild below.
		if(viewCtx.getStateParameter("fromListView_2")!=null){
			sql = (SelectQuery)ServiceDeskUtil.getInstance().getFromLocalCache("CHANGE_QUERY", request);
			viewCtx.setStateParameter("fromListView_2", "true");
		}
		String changeId = request.getParameter("CHANGEID");
		if(sql==null){
			ViewContext listCtx = ViewContext.getViewContext("ChangesList", request);
			DataObject tableViewDO =  listCtx.getModel().getViewConfiguration();
			// The CVNAME of the list view's table configuration selects the custom view whose
			// query getSelectQuery builds.
			Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
			sql = getSelectQuery(customViewId,listCtx);
		}
		int cnt=1;
		if(changeId!=null){
			sql.setRange(new Range(1, 0));
			 // This replaces all of the list's criteria, so only the CHANGEID match remains.
			 sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"),changeId,QueryConstants.EQUAL));
		}else{
			// Without CHANGEID a clone is used, so the range set below does not change the list's
			// own query object.
			sql=(SelectQuery)sql.clone();
		}
		// Range(cnt, 1) with cnt equal to 1 means start at row 1 and return one row.
		sql.setRange(new Range(cnt, 1));
		return sql;
	}
	/**
	 * Unlike ChangeDetailsController, an encoding failure here prints the stack trace and returns
	 * null.
	 */
	public String getTitle(ViewContext vc)
    {
       try{
			return XSSEncoder.getInstance().encodeHTML(SDDataManager.getInstance().getProductName());
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
    }
}

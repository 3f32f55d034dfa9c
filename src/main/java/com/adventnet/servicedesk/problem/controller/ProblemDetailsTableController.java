/*
 * Builds the query behind a problem's details table. It reuses the problem list's query, taken
 * from a local cache when the fromListView_2 state is set. Otherwise it rebuilds that query from
 * the ProblemsList view's custom view. It then works on a copy limited to one row and, when a
 * PROBLEMID is given, to that problem.
 */
package com.adventnet.servicedesk.problem.controller;

import com.adventnet.servicedesk.change.controller.AssociatedIncidentsController;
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

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ProblemDetailsTableController extends SDTableRetrieverAction{
	private static Logger logger = Logger.getLogger(AssociatedIncidentsController.class.getName());
	
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
	     
	    HttpServletRequest request = viewCtx.getRequest();
	    Long userId = (Long) viewCtx.getRequest().getSession().getAttribute("accountID");
	    SelectQuery sql=null;
	    		
	    // The state parameter is set to true again so it stays set for this view; a cache miss
	    // leaves sql null and falls through to a rebuild.
	    if(viewCtx.getStateParameter("fromListView_2")!=null){
	    	sql=(SelectQuery)ServiceDeskUtil.getInstance().getFromLocalCache("PROBLEM_QUERY",request);
	    	viewCtx.setStateParameter("fromListView_2", "true");
	    }
	    
	    if(sql==null){
	     ViewContext listCtx = ViewContext.getViewContext("ProblemsList",request);
	     DataObject tableViewDO = listCtx.getModel().getViewConfiguration();
	    
	     // The list view's configured custom view name selects which list query is rebuilt.
	     Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
	     sql = getSelectQuery(customViewId,listCtx);
	    }
	     int cnt = 1;
	     if(request.getParameter("PROBLEMID") != null)
	     {
		     String problemId = request.getParameter("PROBLEMID");
		     sql = (SelectQuery)sql.clone();
		     // This range is replaced by the one set after the branch, so both paths end with the
		     // same range.
		     sql.setRange(new Range(1,0));
		     Criteria idCrit = new Criteria(Column.getColumn("Problem", "PROBLEMID"), new Long(problemId), QueryConstants.EQUAL);
		     Criteria existing = sql.getCriteria();
		     sql.setCriteria(existing == null ? idCrit : existing.and(idCrit));
	     }
	     else
	     {
	    	 sql = (SelectQuery)sql.clone();
	     }
	     sql.setRange(new Range(cnt, 1));
		 return sql;
	}
	
	public String getTitle(ViewContext vc){
		return SDDataManager.getInstance().getProductName();
	}  
}

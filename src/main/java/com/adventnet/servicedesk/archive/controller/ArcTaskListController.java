/*
 * Supplies the table view's query for the archived tasks of one work order. The id is sought in
 * the request parameter, then the request attribute, then the saved view state. The query from
 * SDArchiveQueryUtil is logged as SQL and returned, with ISARCHIVE set in the view state.
 */
package com.adventnet.servicedesk.archive.controller;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ArcTaskListController retrieves archived tasks
 */
public class ArcTaskListController extends TableRetrieverAction
{
	private Logger logger = Logger.getLogger(this.getClass().getName());
	
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
    	Long woId = null;
    	String woIdStr = viewCtx.getRequest().getParameter("woID");
    	if(woIdStr == null)
    	{
    		woIdStr = (String)viewCtx.getRequest().getAttribute("woID");
    	}
    	if(woIdStr == null)
    	{
    		woIdStr = (String)viewCtx.getStateParameter("woID");
    	}
    	if(woIdStr != null)
    	{
    		// A non-numeric id throws NumberFormatException here; a found id is saved to view
    		// state, so later calls without it reuse it.
    		woId = new Long(woIdStr);
    		viewCtx.setStateParameter("woID", woIdStr);
    	}
    	else
    	{
    		// With no id found anywhere, -1 is passed to the query builder.
    		woId = new Long("-1");
    	}
        SelectQuery sq = SDArchiveQueryUtil.getInstance().getTaskViewQuery(woId);
        
        String qry = RelationalAPI.getInstance().getSelectSQL(sq);
        logger.log(Level.FINE,"QUERY @ ArcTaskListController.fetchAndCacheSelectQuery(...) : {0} ",qry);
        viewCtx.setStateParameter("ISARCHIVE", "true");
        return sq;
    }
}

/*
 * Builds the list query for choosing requests to attach to a problem. It starts from a named
 * request view and left-joins the work order fields and the problem-to-incident mapping. It keeps
 * only rows with no mapping, then narrows by the problem's category, the user's site restriction
 * and non-template work orders. The query is passed back through the relational layer before it is
 * returned.
 */
package com.adventnet.servicedesk.problem.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderListViewController;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssociateNewIncidentsController extends WorkOrderListViewController {
    private static Logger logger = Logger.getLogger(AssociateNewIncidentsController.class.getName());
    /*
     * returns a sql query listing requests not yet associated with any problem, optionally limited to the problem's category
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
    	// TYPE picks the scope: CATEGORY asks for requests in the problem's category, ALL widens
    	// to the All_Requests view, and any other value keeps Open_System; the code expects TYPE
    	// to be present.
    	String problemId = viewCtx.getRequest().getParameter("PROBLEMID");
        String type = viewCtx.getRequest().getParameter("TYPE");
        Long catId = null;
        if("CATEGORY".equals(type))
        {
            HashMap proDetails = ProblemManagementUtil.getInstance().getProblemDetails(problemId,viewCtx.getRequest());
            catId = (Long)proDetails.get("CATEGORYID");
            // A problem without a category falls back to ALL and drops the session's CATEGORYNAME,
            // so TYPE=CATEGORY on an uncategorised problem lists All_Requests with no category
            // filter.
            if(catId == null)
            {
                type = "ALL";
                viewCtx.getRequest().getSession().removeAttribute("CATEGORYNAME");
            }
            else
            {
                viewCtx.getRequest().getSession().setAttribute("CATEGORYNAME",proDetails.get("CATEGORY"));
            }
        }
    	String viewName ="Open_System";
    	if(type.equals("ALL"))
    	{
    	    viewName = "All_Requests";
    	}
        SelectQuery mappingSql = HdSelectQueryUtil.getInstance().getSelectQuery(viewName, new HashMap());
        mappingSql.addSelectColumn(Column.getColumn("WorkOrder_Fields","*"));
        // Both joins are left joins from the wo alias, so work orders with no fields row or no
        // mapping row still appear, with nulls in the joined columns.
        mappingSql.addJoin(new Join("WorkOrder","WorkOrder_Fields",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},"wo","WorkOrder_Fields",Join.LEFT_JOIN));
        mappingSql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "*"));
        mappingSql.addJoin(new Join("WorkOrder","ProblemToIncidentMapping",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},"wo","ProblemToIncidentMapping",Join.LEFT_JOIN));
        // The base view may carry no criteria, so the condition on a null mapping PROBLEMID either
        // starts the criteria or is ANDed onto them.
        Criteria existing = mappingSql.getCriteria();
        if(existing == null)
        	mappingSql.setCriteria(new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), null, QueryConstants.EQUAL));
        else
        	mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), null, QueryConstants.EQUAL)));
        if(type.equals("CATEGORY") && catId != null)
        {
            Criteria crit=mappingSql.getCriteria();
            // The category filter reads CATEGORYID through the wos alias, which this method does
            // not join, so the base view query must supply that alias.
            crit = crit.and(new Criteria(Column.getColumn("wos", "CATEGORYID"), catId, QueryConstants.EQUAL));
            mappingSql.setCriteria(crit);
        }
        logger.log(Level.FINE,"ITIL QUERY .... "+mappingSql);
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        // Site restriction on the wo alias is added only when one exists for the current user.
        Criteria siteCriteria = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(userID, "wo");
        if(siteCriteria!=null){
    		mappingSql.setCriteria(mappingSql.getCriteria().and(siteCriteria));
    	}
        mappingSql.setCriteria(mappingSql.getCriteria().and(new Criteria(Column.getColumn("wo", "IS_CATALOG_TEMPLATE"),false, QueryConstants.EQUAL)));
        SelectQuery qry =(SelectQuery) RelationalAPI.getInstance().getModifiedQuery(mappingSql);
        logger.log(Level.INFO,"AssociateNewIncidentsController query is"+RelationalAPI.getInstance().getSelectSQL(qry));
        return qry;
    }
    @Override
    public String getTitle(ViewContext vc)
    {
    	return SDDataManager.getInstance().getProductName();
    }
}

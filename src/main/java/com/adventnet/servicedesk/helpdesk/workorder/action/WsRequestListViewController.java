/*
 * Builds the select query for the list of requests tied to a configuration item, and titles the
 * list with the product name. The ciid, viewlink, wsId and TYPE values are resolved from request
 * parameters, state parameters or request attributes. They are stored back as state so later
 * requests without the parameters still resolve them; the column transformer reads viewlink and
 * TYPE to build links. For IT Service or Business Service items, requests are filtered by
 * SERVICEID, otherwise by the CI mapping. TYPE then selects a pending, active or archive query,
 * limited to 100 rows.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * WsRequestListViewController Associates the SelectQuery to the Table, and also provide a Title for the Table.
 */
public class WsRequestListViewController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(WsRequestListViewController.class.getName());
	/**
	 * Lookup order for ciid is request parameter, then state, then request attribute; viewlink
	 * checks only parameter and state.
	 */
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        viewCtx.getModel().addCompiledData("COLUMN_OBJECTS",null);
		logger.log(Level.FINE,"fetchAndCacheSelectQuery of WsRequestListViewController called");
        SelectQuery sqImpl = null;
	String ciid = null;
	
        ciid =  viewCtx.getRequest().getParameter("ciid");
        if(ciid == null) ciid = (String) viewCtx.getStateParameter("ciid");
	if(ciid == null) ciid = (String) viewCtx.getRequest().getAttribute("ciid");
	if(ciid != null) viewCtx.setStateParameter("ciid", ciid);	
       	String viewlink;
	viewlink =  viewCtx.getRequest().getParameter("viewlink");
        if(viewlink == null) viewlink = (String) viewCtx.getStateParameter("viewlink");
	if(viewlink != null) viewCtx.setStateParameter("viewlink", viewlink);

        String wsId = null;
        // wsId is checked in four places, including a request attribute named "wsIdStr".
        String wsIdStr = viewCtx.getRequest().getParameter("wsId");
        if(wsIdStr == null) wsIdStr = (String) viewCtx.getStateParameter("wsId");
        if(wsIdStr == null) wsIdStr = (String) viewCtx.getRequest().getAttribute("wsIdStr");
        if(wsIdStr == null) wsIdStr = (String) viewCtx.getRequest().getAttribute("wsId");
        if(wsIdStr != null) { wsId = wsIdStr; viewCtx.setStateParameter("wsId", wsIdStr); }


        // ciid has to parse as a long here, since Long.valueOf throws NumberFormatException on
        // null or non-numeric text.
        Long citypeid = CMDBUtil.getInstance().getCITypeId(Long.valueOf(ciid));
        String citype = CMDBUtil.getInstance().getCIType(citypeid);
        String ciname = CMDBUtil.getInstance().getCINameToDisplay(Long.valueOf(ciid));

	// TYPE defaults to "PEN_REQ", so it is never null when stored and compared below.
	String type = viewCtx.getRequest().getParameter("TYPE");
        if(type == null)
          type = (String)viewCtx.getStateParameter("TYPE");

        if(type == null)
          type = "PEN_REQ"; // No I18N
       if(type != null) viewCtx.setStateParameter("TYPE", type);
        Criteria crt = null;
	// Service items filter WorkOrder.SERVICEID by wsId parsed as a Long; other items filter
	// WorkOrderToCI.CIID by the ciid string.
	Boolean isService = citype.equals(CMDBUtil.getInstance().getEditedCIType("IT Service"))||citype.equals(CMDBUtil.getInstance().getEditedCIType("Business Service"));
	if(isService) {
		crt = new Criteria(Column.getColumn("WorkOrder","SERVICEID"), new Long(wsId), QueryConstants.EQUAL);

	} else {
		crt = new Criteria(Column.getColumn("WorkOrderToCI","CIID"), ciid, QueryConstants.EQUAL);
	}
        // "PEN_REQ" gives pending requests and "REC_REQ" gives active ones; any other TYPE, such
        // as "ARC_REQ", gives archived requests without using crt.
        if(type.equals("PEN_REQ"))
        {
            sqImpl = getPendingRequestSQ(crt, isService);
        }
        else if(type.equals("REC_REQ"))
        {
            sqImpl = getActiveRequestSQ(crt, isService);
        }
        else
        {
        	 // Archived services are looked up by the item's display name, other items by ciid.
        	 if (citype.equals(CMDBUtil.getInstance().getEditedCIType("IT Service"))||citype.equals(CMDBUtil.getInstance().getEditedCIType("Business Service"))) {
        	 sqImpl = getArchiveRequestAssocService(ciname);
        	 } else {
        	 	 sqImpl = getArchiveRequestSQ(ciid);
        	 }
        }
        // Limits the result to the first 100 rows.
        sqImpl.setRange(new Range(0, 100));
	String q = RelationalAPI.getInstance().getSelectSQL(sqImpl);
	System.out.println("QUERY >>> "+q);
        return sqImpl;}

    /**
     * Method to get the active requests. It creates a SelectQuery using HdSelectQueryUtil and applies WHERE clause to that SelectQuery.
     *
     * @return SelectQuery
     *
     */
    private SelectQuery getActiveRequestSQ(Criteria crt, Boolean isService) throws Exception {
        // Takes the base CI query and ANDs a WorkOrder.ISPARENT LIKE "true" condition onto its
        // existing criteria.
        SelectQuery sqImpl = HdSelectQueryUtil.getInstance().getRequestsForCI(crt, isService);
        Criteria newCrt = sqImpl.getCriteria();
        Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),Boolean.TRUE.toString(),QueryConstants.LIKE);
        newCrt = newCrt.and(trashCriteria);
        sqImpl.setCriteria(newCrt);
        return sqImpl;
    }

    /**
     * Method to get the pending requests. It creates a SelectQuery using HdSelectQueryUtil and applies WHERE clause to that SelectQuery.
     *
     * @return SelectQuery
     *
     */
    private SelectQuery getPendingRequestSQ(Criteria crt, Boolean isService) throws Exception
    {
        SelectQuery sqImpl = HdSelectQueryUtil.getInstance().getRequestsForCI(crt, isService);
        // Adds StatusDefinition.ISPENDING equal to true and the ISPARENT LIKE "true" condition
        // after the base criteria.
        Criteria newCrt = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.valueOf(true), QueryConstants.EQUAL);
        Criteria oldCrt = sqImpl.getCriteria();
        newCrt = oldCrt.and(newCrt);
        Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),Boolean.TRUE.toString(),QueryConstants.LIKE);
        newCrt = newCrt.and(trashCriteria);
        sqImpl.setCriteria(newCrt);
        return sqImpl;
    }

    @Override
    public String getTitle(ViewContext vc)
    {
        // The title is the product name whatever the view.
        return SDDataManager.getInstance().getProductName();
    }
   
   
   private SelectQuery getArchiveRequestSQ(String ciId)throws Exception
   {
   	
   	// Archived requests are matched by the CI id string.
   	SelectQuery mappingSql = SDArchiveQueryUtil.getInstance().getWsCIArcRequestSQ(ciId);
	
   	
   return mappingSql;
   }

   private SelectQuery getArchiveRequestAssocService (String service)throws Exception
   {
   	
   	// Archived requests are matched by the service's display name.
   	SelectQuery qry = SDArchiveQueryUtil.getInstance().getServiceArcRequestSQ(service);
	

   return qry;
   }
   
    
}

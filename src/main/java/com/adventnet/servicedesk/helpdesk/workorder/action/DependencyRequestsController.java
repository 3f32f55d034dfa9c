/*
 * Builds the list query for the other requests in the current request's dependency group. It reads
 * the workorder id and the archive flag from the request, then picks the active or the archive
 * base query. It adds criteria that exclude the current workorder and match its dependency group
 * id, and lets the relational layer rewrite the query. For requester users, the criteria is then
 * set to one matching workorder id -1.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class DependencyRequestsController extends WorkOrderListViewController {

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null); 
        
        String woId = viewCtx.getRequest().getParameter("WorkorderId");
        // Falls back to the woID parameter when WorkorderId is absent or is the literal text
        // "null"; if both are missing, new Long(woId) below throws.
        if( woId == null || ("null").equals(woId) ) {
            woId = (String) viewCtx.getRequest().getParameter("woID");
        }

        boolean isArchiveMode = false;
        SelectQuery mappingSql=null;
        
        // The archive flag may come as a request parameter or as a request attribute. Only the
        // exact value "true" selects archive mode, and it is then also saved as a state parameter
        // of the view.
        String isArc = viewCtx.getRequest().getParameter("IsArchive");        
        if(isArc == null) {
            isArc = (String)viewCtx.getRequest().getAttribute("IsArchive");
        }
        
        if(isArc!=null && "true".equals(isArc)) {
        	isArchiveMode = true;
        	viewCtx.setStateParameter("IsArchive", "true");
        }
                        
        Long reqDependencyID = RequestDependencyUtil.getInstance().getDependentGrpId(new Long(woId));
        
        if(!isArchiveMode){
        	mappingSql = RequestDependencyUtil.getInstance().getActiveRequestSQ();
		}else{
			mappingSql = RequestDependencyUtil.getInstance().getArchiveRequestSQ();
		}
        
        // other requests (not this one) of the same dependency group
        Criteria existing = mappingSql.getCriteria();
        // Both branches add the same two conditions; when the base query already carries criteria,
        // they are ANDed onto it.
        if(existing==null){
            Criteria woCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
            mappingSql.setCriteria(woCri.and(new Criteria(Column.getColumn("WODependency","REQDEPENDENCYID"),reqDependencyID,QueryConstants.EQUAL)));
        }
        else{
            Criteria woCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
            existing = existing.and(woCri);
            mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("WODependency","REQDEPENDENCYID"),reqDependencyID,QueryConstants.EQUAL)));
        }
        
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(mappingSql);
        
        // The user type is compared without regard to case, so "requester" also matches.
        if( ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Requester") ) {
            Criteria emptyCrit = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), new Long(-1L), QueryConstants.EQUAL);
            qry.setCriteria(emptyCrit);
        }
        return qry;
    }
    
    @Override
    public String getTitle(ViewContext vc){
    	return SDDataManager.getInstance().getProductName();
    }
    

}

/*
 * Supplies the list query for requests associated with a purchase order, acting as a
 * table-retriever view controller. It settles the view name, purchase order id and operation from
 * state parameters, request attributes and request parameters. It saves them back as state
 * parameters so later retrievals of the same view reuse them. It then asks
 * WorkOrderToPurchaseOrderUtil for the query, using the logged-in user id and the fixed global
 * view "Service_Requests".
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class POAssociatedWOListViewController extends SDTableRetrieverAction {
    private static Logger logger = Logger.getLogger(POAssociatedWOListViewController.class.getName()); 
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        HttpServletRequest req = viewCtx.getRequest();
        String globalViewName = "Service_Requests";
        String viewName = (String) viewCtx.getStateParameter("viewName");
        // With no saved view name, the "status" attribute picks one. A missing status or
        // "Open_Requests" gives "Open_System", and any other status gives "All_Requests".
        if (viewName == null) {
            String status = (String) req.getAttribute("status");
            if(status==null){
                status = "Open_Requests";
            }
            if("Open_Requests".equals(status)){
                viewName= "Open_System";
            }else{
                viewName= "All_Requests";
            }
        }
        Long purchaseOrderID = null;
        purchaseOrderID = (Long) req.getAttribute("purchaseOrderID");
        // A request attribute wins over the saved state. A missing or unparsable state value
        // becomes 0, which is still passed to the query.
        if(purchaseOrderID==null){
        String poidStr = (String) viewCtx.getStateParameter("purchaseOrderID");
            try{
                purchaseOrderID = Long.valueOf(poidStr);
            }
            catch(Exception ex){
                purchaseOrderID = 0L;
            }
        }
        String operation = (String) req.getAttribute("operation");
        // The attribute counts as absent when it is null or the literal text "null". The parameter
        // and then the saved state are tried in turn.
        if(operation==null || "null".equals(operation) ){
            operation= req.getParameter("operation");
        }
        if(operation==null){
            operation = (String) viewCtx.getStateParameter("operation");
        }
        
        viewCtx.setStateParameter("viewName", viewName);
        viewCtx.setStateParameter("globalViewName", globalViewName);
        viewCtx.setStateParameter("operation", operation);
        // Only positive ids are saved, so a 0 fallback leaves the stored value as it was.
        if(purchaseOrderID>0){
            viewCtx.setStateParameter("purchaseOrderID", purchaseOrderID.toString());
        }
        Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
        logger.log(Level.FINE, "ViewName = {0}, Operation = {1}, purchaseOrderID = {2}", new Object[]{viewName, operation, purchaseOrderID});
        SelectQuery poAssociatedReqs = WorkOrderToPurchaseOrderUtil.getInstance().getSelectQueryForPOAssociatedRequests(operation, globalViewName, viewName, loggedInUserID, purchaseOrderID);
        return poAssociatedReqs;
    }

}

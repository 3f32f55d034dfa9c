/*
 * Builds the select query for a list view of purchase orders tied to a work order. Each input
 * (status filter, work order id, operation, archived flag) is resolved from the request or the
 * view's saved state, with fallbacks. The resolved values are then written back as view state
 * parameters, so a later refresh of the same view that lacks request attributes can still find
 * them. The query itself comes from the purchase-order utility.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOAssociatedPOListViewController extends SDTableRetrieverAction {
    
    private static Logger logger = Logger.getLogger(WOAssociatedPOListViewController.class.getName());
    
    public WOAssociatedPOListViewController()
    {
    }
    
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        HttpServletRequest req = viewCtx.getRequest();
        /** Getting ViewName and Setting it as StateParameter **/
        String poStatus = null;
        // Status lookup order: saved view state, then request attribute, then the "All_POs"
        // default.
        poStatus = (String) viewCtx.getStateParameter("poStatus");
        if(poStatus == null)
        {
            poStatus = (String) req.getAttribute("poStatus");
            if(poStatus == null)
            {
                poStatus = "All_POs";
            }
        }
        /** Getting WorkOrderID and Setting it as StateParameter **/
        Long workOrderID = null;
        // Request attribute wins; otherwise the saved state string is parsed, and a missing or
        // non-numeric value becomes 0.
        workOrderID = (Long) req.getAttribute("workOrderID");
        if(workOrderID == null)
        {
            String woidStr = (String) viewCtx.getStateParameter("workOrderID");
            try{
                workOrderID = Long.valueOf(woidStr);
            }catch(Exception ex){
                workOrderID = 0L;
            }
        }
        /** Getting Operation and Setting it as StateParameter **/
        String operation = null;
        // Attribute, then parameter, then saved state; operation can stay null if all three are
        // absent.
        operation = (String) req.getAttribute("operation");
        if(operation == null){
            operation = req.getParameter("operation");
            if(operation == null){
                operation = (String) viewCtx.getStateParameter("operation");
            }
        }
        /** Getting isArchivedReq and Setting it as StateParameter **/
        String isArchiveText = null;
        isArchiveText = (String) req.getAttribute("isArchivedReq");
        if(isArchiveText == null){
            isArchiveText = req.getParameter("isArchivedReq");
            if(isArchiveText == null){
                isArchiveText = (String) viewCtx.getStateParameter("isArchivedReq");
            }
        }
        // Boolean.valueOf yields true only for "true" in any case; null or any other text gives
        // false.
        boolean isArchivedReq = Boolean.valueOf(isArchiveText);
        // Only a positive id is saved, so the 0 fallback never replaces an id kept in view state.
        if(workOrderID > 0L){
            viewCtx.setStateParameter("workOrderID", workOrderID.toString());
        }
        viewCtx.setStateParameter("poStatus", poStatus);
        viewCtx.setStateParameter("operation", operation);
        viewCtx.setStateParameter("isArchivedReq", isArchiveText);
        
        SelectQuery woAssociatedPOs = null;
        logger.log(Level.FINE,"ViewName = {0}, Operation = {1}, WorkOrderID = {2}", new Object[] {poStatus, operation, workOrderID});
        try{
            // For "view_associated_pos" no query is built; that case and any exception raised
            // while building leave the result null.
            if(!operation.equals("view_associated_pos")){
                woAssociatedPOs = WorkOrderToPurchaseOrderUtil.getInstance().getSelectQueryForWOAssociatedPurchaseOrders(operation, poStatus, workOrderID, isArchivedReq);
            }
        }catch(Exception ex){
        }
        return woAssociatedPOs;
    }
}

/*
 * Links and unlinks requests and purchase orders in both directions, chosen by the "operation"
 * parameter, and reports the outcome as a small XML status document rather than forwarding to a
 * page. All four operations need a service desk build or MSP license, the ServiceCatalog module,
 * and both the ModifyRequests and ModifyPurchaseOrder permissions; otherwise the AuthError forward
 * is returned. The request-side operations take one purchase order id and several work order ids
 * from the "checkbox" values. The purchase-order-side operations take one work order id and
 * several purchase order ids. Status 200 means the utility reported success, 300 that it returned
 * false, and 500 an exception or an unknown operation.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WorkOrderToPurchaseOrderAction extends CommonAction {
    
    private static Logger logger = Logger.getLogger(WorkOrderToPurchaseOrderAction.class.getName());
    
    public WorkOrderToPurchaseOrderAction()
    {
    }
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            // Failures in the base action are printed and ignored, and processing continues.
            super.execute(mapping, form, request, response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        HdSDAuthorizationUtil sdAuthUtil =  new HdSDAuthorizationUtil();
        POUtil putil = new POUtil();
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        
        // Feature gate: service desk build or MSP license, and the ServiceCatalog module enabled.
        boolean isAssociatePOEnabled = (ServiceDeskUtil.getInstance().isServiceDeskBuild() || ServiceDeskUtil.isMSPLicense()) && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
        
        boolean isAllowedToAssociatePO = false;
        
        // Both permissions must hold on top of the feature gate.
        isAllowedToAssociatePO = isAssociatePOEnabled && sdAuthUtil.isUserPermitted(request, "ModifyRequests") && sdAuthUtil.isUserPermitted(request, "ModifyPurchaseOrder");
        
        if(isAssociatePOEnabled && isAllowedToAssociatePO){
            
            String operation = request.getParameter("operation");
            
            /** Associate Requests To Purchase Order **/
            if("associate_requests".equals(operation)){
                String purchaseOrderIDStr = request.getParameter("purchaseOrderID");
				// A missing or non-numeric id throws from Long.valueOf outside any try, so the
				// exception leaves execute. A canceled order returns the AuthError forward with a
				// message instead of XML.
				String currentStatusName = putil.getPurchaseOrderStatus(Long.valueOf(purchaseOrderIDStr));
				if ("Canceled".equals(currentStatusName)) {
					request.setAttribute("ErrorMsg", bnd.getString("sdp.purchase.status.canceled.information"));
					return mapping.findForward("AuthError");
				}
                // Null when no box was ticked; the loop's catch then leaves the log string empty
                // and the null array goes on to the utility.
                String[] workOrderIDs = request.getParameterValues("checkbox");
                String woids ="";
                // Builds a space-led id list only for the FINE log, e.g. {"5","9"} gives " 5 9".
                try{
                    for(int i=0; i < workOrderIDs.length; i++){
                        woids += (" "+workOrderIDs[i]);
                    }
                }catch(Exception ex){
                }
                logger.log(Level.FINE,"Operation = {0}, POID = {1}, WOIDs = {2}",new Object[]{operation, purchaseOrderIDStr, woids});
                
                try{
                    // True gives status 200 and false gives 300; an exception prints its stack
                    // trace and gives 500.
                    boolean isSuccess = WorkOrderToPurchaseOrderUtil.getInstance().associateWorkOrdersToPurchaseOrder(workOrderIDs, purchaseOrderIDStr);
                    if(isSuccess){
                        logger.log(Level.FINE,"Associated service requests to PO successfully");
                        sendResponse(response, 200);
                    }
                    else{
                        logger.log(Level.FINE,"Failed to Associate service requests to PO");
                        sendResponse(response, 300);
                    }
                }catch(Exception ex){
                	ex.printStackTrace();
                    sendResponse(response, 500);
                }
            }
            /** Detach Requests From Purchase Order **/
            else if("detach_requests".equals(operation)){
                String purchaseOrderIDStr = request.getParameter("purchaseOrderID");
				// Same canceled-order check as for association, with the same AuthError forward.
				String currentStatusName = putil.getPurchaseOrderStatus(Long.valueOf(purchaseOrderIDStr));
				if ("Canceled".equals(currentStatusName)) {
					request.setAttribute("ErrorMsg", bnd.getString("sdp.purchase.status.canceled.information"));
					return mapping.findForward("AuthError");
				}
                String[] workOrderIDs = request.getParameterValues("checkbox");
                String woids ="";
                try{
                    for(int i=0; i < workOrderIDs.length; i++){
                        woids += (" "+ workOrderIDs[i]);
                    }
                }catch(Exception ex){
                }
                logger.log(Level.FINE,"Operation = {0}, POID = {1}, WOIDs = {2}", new Object[] {operation, purchaseOrderIDStr, woids});
                
                try{
                    // Same status mapping as association, except the exception is not printed.
                    boolean isSuccess = WorkOrderToPurchaseOrderUtil.getInstance().detachWorkOrdersFromPurchaseOrder(workOrderIDs, purchaseOrderIDStr);
                    if(isSuccess){
                        logger.log(Level.FINE,"Detached service requests to PO successfully");
                        sendResponse(response, 200);
                    }
                    else{
                        logger.log(Level.FINE,"Failed to Detach service requests from PO");
                        sendResponse(response, 300);
                    }
                }catch(Exception ex){
                    sendResponse(response, 500);
                }
            }
            /** Associate Purchase Orders to Work Order  **/
            else if("associate_po".equals(operation)){
                // Reverse direction: the ticked boxes hold purchase order ids, and no
                // canceled-status check runs on this path.
                String[] purchaseOrderIDs = request.getParameterValues("checkbox");
                String workOrderIDStr = request.getParameter("workOrderID");
                String poids ="";
                try{
                    for(int i=0; i < purchaseOrderIDs.length; i++){
                        poids += (" "+ purchaseOrderIDs[i]);
                    }
                }catch(Exception ex){
                }
                logger.log(Level.FINE,"Operation = {0}, WOID = {1}, POIDs = {2}", new Object[]{operation, workOrderIDStr, poids});
                
                try{
                    boolean isSuccess = WorkOrderToPurchaseOrderUtil.getInstance().associatePurchaseOrdersToWorkOrder(purchaseOrderIDs, workOrderIDStr);
                    if(isSuccess){
                        logger.log(Level.FINE,"Associated POs to service request successfully");
                        sendResponse(response, 200);
                    }
                    else{
                        logger.log(Level.FINE,"Failed to Associate POs to service request");
                        sendResponse(response, 300);
                    }
                }catch(Exception ex){
                    sendResponse(response, 500);
                }
            }
            /** Detach Purchase Orders from Work Order  **/
            else if("detach_po".equals(operation)){
                String[] purchaseOrderIDs = request.getParameterValues("checkbox");
                String workOrderIDStr = request.getParameter("workOrderID");
                String poids ="";
                try{
                    for(int i=0; i < purchaseOrderIDs.length; i++){
                        poids += (" "+ purchaseOrderIDs[i]);
                    }
                }catch(Exception ex){
                }
                logger.log(Level.FINE,"Operation = {0}, WOID = {1}, POIDs = {2}", new Object[] {operation, workOrderIDStr, poids});
                try{
                    // Here the work order id comes before the purchase order ids, the reverse of
                    // the associate call's argument order.
                    boolean isSuccess = WorkOrderToPurchaseOrderUtil.getInstance().detachPurchaseOrdersFromWorkOrder(workOrderIDStr, purchaseOrderIDs);
                    if(isSuccess){
                        logger.log(Level.FINE,"Detached POs from service request successfully");
                        sendResponse(response, 200);
                    }
                    else{
                        logger.log(Level.FINE,"Failed to Detach POs from service request");
                        sendResponse(response, 300);
                    }
                }catch(Exception ex){
                    sendResponse(response, 500);
                }
            }
            else{
                // A missing or unrecognised operation gets status 500.
                sendResponse(response, 500);
            }
            // Null tells Struts the response was already written by sendResponse.
            return null;
        }
        return mapping.findForward("AuthError");
    }
    
    /**
     * Writes, e.g., "<result><status>200</status></result>" as UTF-8 text/xml and closes the
     * writer; an IOException is printed and not rethrown.
     */
    private void sendResponse(HttpServletResponse response, int statusCode){
        
        PrintWriter pout = null;
        try{
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            
            pout = response.getWriter();
            if(pout != null){
                pout.print("<result>");
                pout.print("<status>"+statusCode+"</status>");
                pout.print("</result>");
            }
        }
        catch(IOException e){
        	e.printStackTrace();
        }
        finally{
            if(pout !=null)
            {
                pout.close();
            }
        }
    }
}

/*
 * Prepares the page that lists requests tied to a purchase order, or the dialog for associating
 * more requests with it. Status and operation come from the form, then the request, then defaults,
 * and are written back to the form. The purchase order id comes from the form or the
 * "purchaseOrderID" parameter. Association with a canceled order is refused with an error forward.
 * A permitted association request forwards to the dialog with its filter options, while a refused
 * one gets an error text written straight to the response.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.workorder.form.WOToPOAssociationListForm;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WOToPOAssociationListAction extends CommonAction{

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	try
        {
            // Failures in the base action are printed and ignored, and processing continues.
            super.execute(mapping, form, request, response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        ActionForward forwardToRet = null;
        WOToPOAssociationListForm wpalForm = (WOToPOAssociationListForm)form;
        
        /** Getting Status and Setting it in the form **/
        String status = wpalForm.getStatus();
        // Fallback order is request attribute, then "Open_Requests"; the form is only updated when
        // it had no status.
        if(status == null)
        {
            status = (String) request.getAttribute("status");
            if(status == null)
            {
                status = "Open_Requests";
            }
            wpalForm.setStatus(status);
        }
        
        /** Getting Operation and Setting it in the form **/
        String operation = wpalForm.getOperation();
        
        // An empty operation counts as missing, and the default is "view_associated_requests".
        if(operation == null || "".equals(operation)){
            operation = request.getParameter("operation");
            if(operation == null){
                operation = "view_associated_requests";
            }
            wpalForm.setOperation(operation);
        }
        
        /** Getting PurchaseOrderID **/
        Long purchaseOrderID = wpalForm.getPoid();
        // A missing or non-numeric parameter leaves the id null, which skips every later step and
        // returns null.
        if(purchaseOrderID == null){
            String poidStr = request.getParameter("purchaseOrderID");
            try{
                purchaseOrderID = Long.valueOf(poidStr);
            }catch(Exception ex){
            }
        }
        // Associate Requests To PO - Restrict for the POs with Canceled Status
        if (purchaseOrderID != null) {
            POUtil putil = new POUtil();
            String currentStatusName = putil.getPurchaseOrderStatus(purchaseOrderID);
			// Only the associate operation is blocked for a canceled order; viewing its requests
			// continues.
			if ("Canceled".equals(currentStatusName) && "associate_requests".equals(operation)) {
				ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
				request.setAttribute("ErrorMsg", bnd.getString("sdp.purchase.status.canceled.information"));
				return mapping.findForward("AuthError");
			}
		}
        // An id of 0 or below sets no attributes and returns null.
        if(purchaseOrderID!= null && purchaseOrderID > 0L){
            request.setAttribute("purchaseOrderID", purchaseOrderID);
        
            
            request.setAttribute("operation", operation);
            request.setAttribute("status", status);
            
            //Permission
            
            
            boolean isEnableReqTab = (ServiceDeskUtil.getInstance().isServiceDeskBuild() || ServiceDeskUtil.isMSPLicense()) && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
            
            boolean isAllowedToAssociateReq = false;
            // Association also requires both the ModifyRequests and ModifyPurchaseOrder
            // permissions.
            isAllowedToAssociateReq = isEnableReqTab && HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyRequests") && HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyPurchaseOrder");
            
            
            request.setAttribute("ASSOCIATE_REQ", isAllowedToAssociateReq);
            request.setAttribute("ENABLE_REQ_TAB", isEnableReqTab);
            
            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            if("associate_requests".equals(operation)){
                if(isAllowedToAssociateReq){
                    // LinkedHashMap keeps insertion order, so "All_Requests" is listed before
                    // "Open_Requests" in the filter options.
                    LinkedHashMap<String, String> list =  new LinkedHashMap<String, String>();
                    String opt1 = bnd.getString("sdp.purchase.order.wotopo.filter.option1");
                    String opt2 = bnd.getString("sdp.purchase.order.wotopo.filter.option2");
                    list.put("All_Requests", opt1);
                    list.put("Open_Requests", opt2);
                    ServiceDeskUtil.getAsArrayList(list, request, "filterOpts", false);
                    forwardToRet = mapping.findForward("associateRequestsToPO");
                }
                else{
                    // Without permission, a localized error is written as plain HTML and the
                    // writer is closed. The forward stays null, so Struts treats the response as
                    // complete.
                    PrintWriter pout = null;
                    try{
                        
                        response.setContentType("text/html");
                        response.setCharacterEncoding("UTF-8");
                        pout = response.getWriter();
                        pout.println(bnd.getString("sdp.common.operation.autherror"));
                    }
                    catch(IOException ioe){
                        
                    }
                    finally{
                        if(pout !=null)
                        {
                            pout.close();
                        }
                    }
                }
            }
        }
        // Null unless the association dialog was chosen, including for the default view operation.
        return forwardToRet;
    }
}

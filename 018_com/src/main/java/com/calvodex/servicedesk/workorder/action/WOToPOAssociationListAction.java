/*
 * Handles the purchase order side of request-to-PO association: it returns the requests linked to
 * a purchase order as JSON, or prepares the page for associating requests with it. Status falls
 * back from the form to a request attribute to Open_Requests, and operation falls back from the
 * form to the request parameter to view_associated_requests; both are written back to the form.
 * Canceled purchase orders block association, and only positive IDs are processed further. The
 * view path writes the response body itself and returns null, while the associate path either
 * forwards or writes a plain-text error.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;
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
import org.json.JSONObject;

public class WOToPOAssociationListAction extends CommonAction {
    
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            // Runs the shared base action first; a failure there is printed and processing
            // continues.
            super.execute(mapping, form, request, response);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        ActionForward forwardToRet = null;
        final WOToPOAssociationListForm wpalForm = (WOToPOAssociationListForm)form;
        String status = wpalForm.getStatus();
        if (status == null) {
            // The fallback reads a request attribute rather than a parameter, and only then uses
            // the default.
            status = (String)request.getAttribute("status");
            if (status == null) {
                status = "Open_Requests";
            }
            wpalForm.setStatus(status);
        }
        String operation = wpalForm.getOperation();
        // An empty operation string counts as missing here, whereas for status only null does.
        if (operation == null || "".equals(operation)) {
            operation = request.getParameter("operation");
            if (operation == null) {
                operation = "view_associated_requests";
            }
            wpalForm.setOperation(operation);
        }
        Long purchaseOrderID = wpalForm.getPoid();
        if (purchaseOrderID == null) {
            final String poidStr = request.getParameter("purchaseOrderID");
            try {
                // A null or non-numeric purchaseOrderID parameter throws and leaves the ID null.
                purchaseOrderID = Long.valueOf(poidStr);
            }
            catch (final Exception ex) {}
        }
        // The canceled check runs for any non-null ID, before the positive-ID check below.
        if (purchaseOrderID != null) {
            final POUtil putil = new POUtil();
            final String currentStatusName = putil.getPurchaseOrderStatus(purchaseOrderID);
            // Only association is blocked for a canceled order; viewing its requests still
            // proceeds.
            if ("Canceled".equals(currentStatusName) && "associate_requests".equals(operation)) {
                final ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
                request.setAttribute("ErrorMsg", bnd.getString("sdp.purchase.status.canceled.information"));
                return mapping.findForward("AuthError");
            }
        }
        if (purchaseOrderID != null && purchaseOrderID > 0L) {
            request.setAttribute("purchaseOrderID", purchaseOrderID);
            request.setAttribute("operation", operation);
            request.setAttribute("status", status);
            // The request tab needs a service desk build with ServiceCatalog, and association also
            // needs both modify permissions; both flags are exposed to the page.
            final boolean isEnableReqTab = ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
            boolean isAllowedToAssociateReq = false;
            isAllowedToAssociateReq = (isEnableReqTab && HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyRequests") && HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyPurchaseOrder"));
            request.setAttribute("ASSOCIATE_REQ", isAllowedToAssociateReq);
            request.setAttribute("ENABLE_REQ_TAB", isEnableReqTab);
            final ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            // This branch answers with a response body and leaves forwardToRet null.
            if ("view_associated_requests".equals(operation)) {
                JSONObject jObj = null;
                PrintWriter pout = null;
                try {
                    if (HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ViewPurchaseOrder")) {
                        if (purchaseOrderID > 0L) {
                            final boolean canUserViewReq = HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ViewRequests");
                            // The status acts as the filter for the associated requests, and the
                            // user's ViewRequests right is added as the string "true" or "false".
                            jObj = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedRequestsDetails(status, purchaseOrderID);
                            jObj.put("canUserViewReq", Boolean.toString(canUserViewReq));
                            response.setContentType("application/json");
                            response.setCharacterEncoding("UTF-8");
                            pout = response.getWriter();
                            if (pout != null) {
                                pout.write(jObj.toString());
                            }
                        }
                    }
                    else {
                        // Without ViewPurchaseOrder the body is a plain-text authorization message
                        // instead of JSON.
                        response.setContentType("text/html");
                        response.setCharacterEncoding("UTF-8");
                        pout = response.getWriter();
                        pout.println(bnd.getString("sdp.common.header.autherror"));
                    }
                }
                catch (final IOException e) {
                    // Only IOException is caught here; other exceptions leave execute after
                    // finally closes the writer.
                    e.printStackTrace();
                }
                finally {
                    if (pout != null) {
                        pout.close();
                    }
                }
            }
            else if ("associate_requests".equals(operation)) {
                // Association here depends only on the combined module and permission flag, with
                // no per-order check.
                if (isAllowedToAssociateReq) {
                    final LinkedHashMap<String, String> list = new LinkedHashMap<String, String>();
                    final String opt1 = bnd.getString("sdp.purchase.wotopo.filter.option1");
                    final String opt2 = bnd.getString("sdp.purchase.wotopo.filter.option2");
                    list.put("All_Requests", opt1);
                    list.put("Open_Requests", opt2);
                    // Two filter options in insertion order, All_Requests then Open_Requests,
                    // handed over under the name filterOpts.
                    ServiceDeskUtil.getAsArrayList(list, request, "filterOpts", false);
                    forwardToRet = mapping.findForward("associateRequestsToPO");
                }
                else {
                    PrintWriter pout = null;
                    try {
                        response.setContentType("text/html");
                        response.setCharacterEncoding("UTF-8");
                        pout = response.getWriter();
                        pout.println(bnd.getString("sdp.common.operation.autherror"));
                    }
                    catch (final IOException ioe) {
                        // If the writer cannot be obtained, the method returns null with no body
                        // written.
                        return forwardToRet;
                    }
                    finally {
                        if (pout != null) {
                            pout.close();
                        }
                    }
                }
            }
        }
        // Null when the ID is missing or non-positive, after the view branch, after a denied
        // association, or for any unrecognized operation.
        return forwardToRet;
    }
}

/*
 * Resolves which work order and operation a request targets, checks permissions, and forwards
 * either to the page for associating purchase orders with that work order or to the view of
 * purchase orders already associated. Form values take precedence over request parameters, and
 * defaults fill any gaps. The status, operation, work order ID, archive flag and association
 * permission are put on the request as attributes for the target page. A missing, unparseable or
 * non-positive work order ID skips all of this and returns a null forward.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;
import com.calvodex.servicedesk.workorder.form.POToWOAssociationListForm;

import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class POToWOAssociationListAction extends CommonAction {
    
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            // Runs the shared base action first; any failure there is printed and processing
            // continues regardless.
            super.execute(mapping, form, request, response);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        ActionForward forwardToRet = null;
        final POToWOAssociationListForm palForm = (POToWOAssociationListForm)form;
        String status = palForm.getPoStatus();
        // A missing status defaults to Open_POs and is written back to the form so later rendering
        // sees the same value.
        if (status == null) {
            status = "Open_POs";
            palForm.setPoStatus(status);
        }
        request.setAttribute("poStatus", status);
        String operation = palForm.getOperation();
        // Operation comes from the form, then the request parameter, then view_associated_pos;
        // unlike status it is not written back to the form.
        if (operation == null) {
            operation = request.getParameter("operation");
            if (operation == null) {
                operation = "view_associated_pos";
            }
        }
        request.setAttribute("operation", operation);
        Long workOrderID = palForm.getWorkOrderID();
        if (workOrderID == null) {
            final String woidStr = request.getParameter("workOrderID");
            // Long.valueOf throws on a null or non-numeric parameter, so a missing or malformed
            // workOrderID leaves the ID null and falls through to the null forward.
            try {
                workOrderID = Long.valueOf(woidStr);
            }
            catch (final Exception ex) {}
        }
        // Zero or negative IDs are treated like a missing one and skip every branch below.
        if (workOrderID != null && workOrderID > 0L) {
            request.setAttribute("workOrderID", workOrderID);
            // The archive flag is passed through as raw text, defaulting to "false" when absent.
            String isArchiveText = request.getParameter("isArchivedReq");
            if (isArchiveText == null) {
                isArchiveText = "false";
            }
            request.setAttribute("isArchivedReq", isArchiveText);
            // Association is only offered in a service desk build with the ServiceCatalog module
            // enabled.
            final boolean isAssociatePOEnabled = ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
            boolean isAllowedToAssociatePO = false;
            // Both ModifyRequests and ModifyPurchaseOrder are required on top of the module check,
            // and the result is exposed so the page can show or hide association controls.
            isAllowedToAssociatePO = (isAssociatePOEnabled && HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyRequests") && HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyPurchaseOrder"));
            request.setAttribute("USER_ALLOWED_TO_ASSOCIATE_PO", isAllowedToAssociatePO);
            final ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            if ("associate_po".equals(operation)) {
                // Besides the role permissions, the user needs editWO rights on this particular
                // work order.
                if (isAllowedToAssociatePO && WorkOrderToPurchaseOrderUtil.getInstance().checkUserPermission(workOrderID, "editWO")) {
                    final LinkedHashMap<String, String> list = new LinkedHashMap<String, String>();
                    final String opt1 = bnd.getString("sdp.workorder.wotopo.filter.option1");
                    final String opt2 = bnd.getString("sdp.workorder.wotopo.filter.option2");
                    final String opt3 = bnd.getString("sdp.workorder.wotopo.filter.option3");
                    final String opt4 = bnd.getString("sdp.workorder.wotopo.filter.option4");
                    final String opt5 = bnd.getString("sdp.workorder.wotopo.filter.option5");
                    final String opt6 = bnd.getString("sdp.workorder.wotopo.filter.option6");
                    final String opt7 = bnd.getString("sdp.workorder.wotopo.filter.option7");
                    final String opt8 = bnd.getString("sdp.workorder.wotopo.filter.option8");
                    // LinkedHashMap keeps insertion order, so the filter options appear in this
                    // order; the bundle option numbers do not follow it, e.g. Approved_POs shows
                    // option8.
                    list.put("ALL_POs", opt1);
                    list.put("Open_POs", opt2);
                    list.put("Pending_Approval_POs", opt3);
                    list.put("Approved_POs", opt8);
                    list.put("Ordered_POs", opt6);
                    list.put("PartiallyReceived_POs", opt4);
                    list.put("Received_POs", opt7);
                    list.put("Closed_POs", opt5);
                    // The filter map is handed to ServiceDeskUtil.getAsArrayList under the name
                    // filterOpts for the association page.
                    ServiceDeskUtil.getAsArrayList(list, request, "filterOpts", false);
                    forwardToRet = mapping.findForward("associatePOsToRequest");
                }
                else {
                    // On denial the error page gets a message and a URL that points back to the
                    // work order list.
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.operation.autherror"));
                    request.setAttribute("url", "/WOListView.do");
                    forwardToRet = mapping.findForward("AuthError");
                }
            }
            else if ("view_associated_pos".equals(operation)) {
                // Viewing needs only viewWO rights on this work order, not the module check or the
                // modify permissions.
                if (WorkOrderToPurchaseOrderUtil.getInstance().checkUserPermission(workOrderID, "viewWO")) {
                    forwardToRet = mapping.findForward("view_associated_po");
                }
                else {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.header.autherror"));
                    request.setAttribute("url", "/WOListView.do");
                    forwardToRet = mapping.findForward("AuthError");
                }
            }
        }
        // An operation other than the two handled ones also ends here with a null forward.
        return forwardToRet;
    }
}

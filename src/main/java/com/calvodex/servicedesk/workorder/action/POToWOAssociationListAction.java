/*
 * Chooses the page for a request's purchase order associations: a picker for associating purchase
 * orders, or a view of those already associated. It fills in defaults for the status filter
 * ("Open_POs") and the operation ("view_associated_pos"). It reads the work order id from the form
 * or the workOrderID parameter, and only with a positive id does it set page attributes and check
 * permissions. Associating needs the ServiceCatalog module on a service desk build or MSP license,
 * the ModifyRequests and ModifyPurchaseOrder permissions, and edit rights on the request. Viewing
 * needs view rights on it.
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

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Errors from the parent's execute are printed and ignored. Its forward is discarded, so
        // this action's own forward decides the page.
        try {
            super.execute(mapping, form, request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ActionForward forwardToRet = null;
        POToWOAssociationListForm palForm = (POToWOAssociationListForm)form;
        String status = palForm.getPoStatus();
        if(status==null){
            status = "Open_POs";
            palForm.setPoStatus(status);
        }
        request.setAttribute("poStatus", status);

        String operation = palForm.getOperation();
        // The form value wins; the operation parameter is read only when the form has none.
        if(operation==null){
            operation = request.getParameter("operation");
            if(operation==null){
                operation = "view_associated_pos";
            }
        }
        request.setAttribute("operation", operation);

        Long workOrderID = palForm.getWorkOrderID();
        // An absent or unparsable workOrderID parameter leaves the id null. A null or non-positive
        // id skips everything below.
        if (workOrderID==null){
            String woidStr = request.getParameter("workOrderID");
            try {
                workOrderID = Long.valueOf(woidStr);
            }
            catch(Exception ex) {
                // do nothing
            }
        }
        if(workOrderID!=null && workOrderID>0){

            request.setAttribute("workOrderID", workOrderID);
            
            String isArchiveText = request.getParameter("isArchivedReq");
            if (isArchiveText == null) {
                isArchiveText = "false";
            }
            request.setAttribute("isArchivedReq", isArchiveText);


            // USER_ALLOWED_TO_ASSOCIATE_PO is set for both operations, so the view page receives
            // it too.
            boolean isAssociatePOEnabled = ( (ServiceDeskUtil.getInstance().isServiceDeskBuild() || ServiceDeskUtil.isMSPLicense())  && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"));
            boolean isAllowedToAssociatePO = false;
            
            isAllowedToAssociatePO = (isAssociatePOEnabled && HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyRequests") && HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyPurchaseOrder"));
            
            request.setAttribute("USER_ALLOWED_TO_ASSOCIATE_PO", isAllowedToAssociatePO);
            
            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            
            if("associate_po".equals(operation)){

                // && short-circuits, so edit rights on the request are checked only when the
                // broader permission holds. Failing either check sends the user to AuthError with
                // the operation error text and /WOListView.do as the return url.
                if(isAllowedToAssociatePO && WorkOrderToPurchaseOrderUtil.getInstance().checkUserPermission(workOrderID,"editWO")){    
                    // Display order follows insertion into the LinkedHashMap, not the numbering of
                    // the resource keys. For example, option8 comes fourth, under "Approved_POs".
                    // The finished map is handed to getAsArrayList under "filterOpts".
                    LinkedHashMap<String,String> list = new LinkedHashMap();
                    String opt1 = bnd.getString("sdp.workorder.wotopo.filter.option1");
                    String opt2 = bnd.getString("sdp.workorder.wotopo.filter.option2");
                    String opt3 = bnd.getString("sdp.workorder.wotopo.filter.option3");
                    String opt4 = bnd.getString("sdp.workorder.wotopo.filter.option4");
                    String opt5 = bnd.getString("sdp.workorder.wotopo.filter.option5");
                    String opt6 = bnd.getString("sdp.workorder.wotopo.filter.option6");
                    String opt7 = bnd.getString("sdp.workorder.wotopo.filter.option7");
                    String opt8 = bnd.getString("sdp.workorder.wotopo.filter.option8");

                    list.put("ALL_POs", opt1);
                    list.put("Open_POs", opt2);
                    list.put("Pending_Approval_POs", opt3);
                    list.put("Approved_POs", opt8);
                    list.put("Ordered_POs", opt6);
                    list.put("PartiallyReceived_POs", opt4);
                    list.put("Received_POs", opt7);
                    list.put("Closed_POs", opt5);

                    ServiceDeskUtil.getAsArrayList(list, request, "filterOpts", false);
                    forwardToRet = mapping.findForward("associatePOsToRequest");

                }
                else{
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.operation.autherror"));
                    request.setAttribute("url", "/WOListView.do");
                    forwardToRet = mapping.findForward("AuthError");
                }
            }
            else if("view_associated_pos".equals(operation)){
                // Failing view rights uses the header auth-error text, not the operation one used
                // for associating.
                if(WorkOrderToPurchaseOrderUtil.getInstance().checkUserPermission(workOrderID,"viewWO")){

                    forwardToRet = mapping.findForward("view_associated_po");
                }

                else{
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.header.autherror"));
                    request.setAttribute("url", "/WOListView.do");
                    forwardToRet = mapping.findForward("AuthError");
                }
            }
        }
        // Null when the id is missing or non-positive, or when the operation is neither
        // "associate_po" nor "view_associated_pos".
        return forwardToRet;
    }

}

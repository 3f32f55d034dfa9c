/*
 * Prepares the page for purchase orders tied to a request. It resolves the PO status filter, the
 * operation and the request id from the form or from the request parameters, then picks a forward.
 * For "associate_po" it also builds the ordered filter options, and it requires the feature to be
 * enabled and both modify permissions. For "view_associated_pos" only view access to the request
 * is checked. The resolved values are copied into request attributes for the page.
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

public class POToWOAssociationListAction extends CommonAction{
	@Override
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
        // Errors from the common setup are printed and ignored, so the rest of execute still runs.
        try {
			super.execute(mapping, form, request, response);
		} catch (Exception e) {
			e.printStackTrace();
		}
        ActionForward forwardToRet=null;
        POToWOAssociationListForm palForm = (POToWOAssociationListForm)  form;
        String status = palForm.getPoStatus();
        // With no status on the form the page opens on open POs. The default is written back to
        // the form so that the form and the poStatus attribute agree.
        if(status == null){
        	status= "Open_POs";
        	palForm.setPoStatus(status);
        }
        request.setAttribute("poStatus", status);
        String operation = palForm.getOperation();
        // Operation comes from the form first, then from the operation parameter, and otherwise
        // falls back to viewing the associated POs.
        if(operation == null){
        	operation = request.getParameter("operation");
        	if(operation == null){
        		operation = "view_associated_pos";
        	}
        }
        request.setAttribute("operation", operation);
        Long workOrderID = palForm.getWorkOrderID();
        if(workOrderID == null){
        	String woidStr = request.getParameter("workOrderID");
        	// A missing or non-numeric parameter makes Long.valueOf throw. The error is dropped
        	// and the id stays null.
        	try{
        		workOrderID = Long.valueOf(woidStr);
        	}catch (Exception e) {}
        }
        if(workOrderID != null && workOrderID > 0){
        	request.setAttribute("workOrderID", workOrderID);
        	String isArchiveText = request.getParameter("isArchivedReq");
        	if(isArchiveText == null) {
        		isArchiveText = "false";
        	}
        	request.setAttribute("isArchivedReq", isArchiveText);
        	// Associating needs a service desk build or an MSP license, the ServiceCatalog module,
        	// and both ModifyRequests and ModifyPurchaseOrder. The result also reaches the page as
        	// USER_ALLOWED_TO_ASSOCIATE_PO.
        	boolean isAssociatePOEnabled = (ServiceDeskUtil.getInstance().isServiceDeskBuild() || ServiceDeskUtil.isMSPLicense()) && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
        	boolean isAllowedToAssociatePO = false;
        	isAllowedToAssociatePO = (isAssociatePOEnabled && (HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyRequests") && HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyPurchaseOrder")));
        	request.setAttribute("USER_ALLOWED_TO_ASSOCIATE_PO", isAllowedToAssociatePO);
			ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        	if("associate_po".equals(operation)){ //select and associate POs to request
        		if(isAllowedToAssociatePO && WorkOrderToPurchaseOrderUtil.getInstance().checkUserPermission(workOrderID, "editWO")){
        			// LinkedHashMap keeps insertion order, so the filter lists options in the put
        			// order below. The keys are not paired with options in numeric order: for
        			// example, Approved_POs takes option8 and Closed_POs takes option5.
        			LinkedHashMap<String,String> list = new LinkedHashMap<String,String>();
        			
					String opt1 = bnd.getString("sdp.workorder.wotopo.filter.option1");
					String opt2 = bnd.getString("sdp.workorder.wotopo.filter.option2");
					String opt3 = bnd.getString("sdp.workorder.wotopo.filter.option3");
					String opt4 = bnd.getString("sdp.workorder.wotopo.filter.option4");
					String opt5 = bnd.getString("sdp.workorder.wotopo.filter.option5");
					String opt6 = bnd.getString("sdp.workorder.wotopo.filter.option6");
					String opt7 = bnd.getString("sdp.workorder.wotopo.filter.option7");
					String opt8 = bnd.getString("sdp.workorder.wotopo.filter.option8");
					list.put("ALL_POs",opt1); //No I18N
					list.put("Open_POs",opt2);
					
					list.put("Pending_Approval_POs",opt3);
					list.put("Approved_POs",opt8);
					list.put("Ordered_POs",opt6);
					list.put("PartiallyReceived_POs",opt4); //No I18N
					list.put("Received_POs",opt7);
					list.put("Closed_POs",opt5);
					
        			ServiceDeskUtil.getAsArrayList(list, request, "filterOpts", false); //No I18N
        			forwardToRet =mapping.findForward("associatePOsToRequest");
        		}
        		else{
        			// The error page gets the message text and WOListView.do as its return url.
        			request.setAttribute("ErrorMsg",bnd.getString("sdp.common.operation.autherror"));
					request.setAttribute("url","/WOListView.do");
					forwardToRet=mapping.findForward("AuthError");
        		}
        	}else if("view_associated_pos".equals(operation)){ //view the associated POs
        		if(WorkOrderToPurchaseOrderUtil.getInstance().checkUserPermission(workOrderID, "viewWO")){
        			forwardToRet=mapping.findForward("view_associated_po");
        		}
        		else{
        			request.setAttribute("ErrorMsg",bnd.getString("sdp.common.header.autherror"));
					request.setAttribute("url","/WOListView.do");
					forwardToRet=mapping.findForward("AuthError");
        		}
        	}
        }
    // Null when no forward was chosen: a null, zero or negative request id, or an operation that
    // is neither associate_po nor view_associated_pos.
    return forwardToRet;
    }
}

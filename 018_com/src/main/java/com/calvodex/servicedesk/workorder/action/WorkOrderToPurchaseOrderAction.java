/*
 * Links or unlinks service requests and purchase orders in either direction, as chosen by the
 * "operation" parameter, and answers with a small XML status document. The feature needs a service
 * desk build with the ServiceCatalog module enabled, plus both the ModifyRequests and
 * ModifyPurchaseOrder permissions; otherwise it forwards to AuthError. Each branch gathers the
 * "checkbox" IDs, logs them, passes them to WorkOrderToPurchaseOrderUtil, and turns the outcome
 * into a status through sendResponse. Only the two request-side operations first reject a canceled
 * purchase order.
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

	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// Any failure in the parent action is printed and swallowed, so the feature and
			// permission checks below still decide the outcome.
			super.execute(mapping, form, request, response);
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		HdSDAuthorizationUtil sdAuthUtil = new HdSDAuthorizationUtil();
		POUtil putil = new POUtil();
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			
		boolean isAssociatePOEnabled = ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
		boolean isAllowedToAssociatePO = false;
		// This flag already contains isAssociatePOEnabled, so the test below passes exactly when
		// this flag is true.
		isAllowedToAssociatePO = isAssociatePOEnabled && sdAuthUtil.isUserPermitted(request, "ModifyRequests") && sdAuthUtil.isUserPermitted(request, "ModifyPurchaseOrder");

		if(isAssociatePOEnabled && isAllowedToAssociatePO){
			String operation = request.getParameter("operation");
			// Attaches several work orders, given as checkbox values, to the single purchase order
			// named by purchaseOrderID.
			if("associate_requests".equals(operation)){ //no i18n
				
				String purchaseOrderIDStr = request.getParameter("purchaseOrderID");
				// Long.valueOf throws NumberFormatException for a missing or non-numeric
				// purchaseOrderID; no local try covers it, so the exception leaves execute.
				String currentStatusName = putil.getPurchaseOrderStatus(Long.valueOf(purchaseOrderIDStr));
				// A canceled purchase order is answered with a forward and a localized ErrorMsg
				// attribute, not with an XML status.
				if("Canceled".equals(currentStatusName)){
					request.setAttribute("ErrorMsg", bnd.getString("sdp.purchase.status.canceled.information")); //no i18n
					return mapping.findForward("AuthError");
				}

				String[] workOrderIDs = request.getParameterValues("checkbox");
				String woids = "";
				// getParameterValues returns null when no box was ticked; the resulting exception
				// is ignored and woids stays empty. Values 5 and 9 build " 5 9" for the log.
				try{
					for(int i=0; i<workOrderIDs.length; i++){
						woids += " "+workOrderIDs[i];
					}
				}catch(Exception ex){
					//DO NOTHING
				}
				logger.log(Level.FINE,"Operation = {0}, POID = {1}, WOIDs = {2}",new Object[]{operation,purchaseOrderIDStr,woids}); //No I18N
				try{
					// The array is passed on even when it is null; how an empty selection is
					// handled is left to the utility.
					boolean isSuccess = WorkOrderToPurchaseOrderUtil.getInstance().associateWorkOrdersToPurchaseOrder(workOrderIDs, purchaseOrderIDStr);
					if(isSuccess){
						logger.log(Level.FINE,"Associated service requests to PO successfully");
						// Status codes: 200 when the utility returns true, 300 when it returns
						// false, 500 when it throws.
						sendResponse(response,200);
					}else{
						logger.log(Level.FINE,"Failed to Associate service requests to PO");
						sendResponse(response,300);
					}
				}catch(Exception ex){
					ex.printStackTrace();
					sendResponse(response,500);
				}

			}
			else if("detach_requests".equals(operation)){ //no i18n
				
				String purchaseOrderIDStr = request.getParameter("purchaseOrderID");
				String currentStatusName = putil.getPurchaseOrderStatus(Long.valueOf(purchaseOrderIDStr));
				if("Canceled".equals(currentStatusName)){
					request.setAttribute("ErrorMsg", bnd.getString("sdp.purchase.status.canceled.information"));
					return mapping.findForward("AuthError"); //no i18n
				}

				String[] workOrderIDs = request.getParameterValues("checkbox");
				String woids = "";
				try{
					for(int i=0; i<workOrderIDs.length; i++){
						woids += " "+workOrderIDs[i];
					}
				}catch(Exception ex){
					//DO NOTHING
				}
				logger.log(Level.FINE,"Operation = {0}, POID = {1}, WOIDs = {2}",new Object[]{operation,purchaseOrderIDStr,woids}); //No I18N
				try{
					boolean isSuccess = WorkOrderToPurchaseOrderUtil.getInstance().detachWorkOrdersFromPurchaseOrder(workOrderIDs, purchaseOrderIDStr);
					if(isSuccess){
						logger.log(Level.FINE,"Detached service requests to PO successfully");
						sendResponse(response,200);
					}else{
						logger.log(Level.FINE,"Failed to Detach service requests from PO");
						sendResponse(response,300);
					}
				}catch(Exception ex){
					// Unlike the associate branch, the exception is not printed before answering
					// 500.
					sendResponse(response,500);
				}
			}
			else if("associate_po".equals(operation)){ //no i18n

				String[] purchaseOrderIDs = request.getParameterValues("checkbox");
				String workOrderIDStr = request.getParameter("workOrderID");
				String poids = "";
				try{
					for(int i=0; i<purchaseOrderIDs.length; i++){
						poids += " "+purchaseOrderIDs[i];
					}
				}catch(Exception ex){
					//DO NOTHING
				}
				logger.log(Level.FINE,"Operation = {0}, WOID = {1}, POIDs = {2}",new Object[]{operation,workOrderIDStr,poids}); //No I18N
				try{
					boolean isSuccess = WorkOrderToPurchaseOrderUtil.getInstance().associatePurchaseOrdersToWorkOrder(purchaseOrderIDs,workOrderIDStr);
					if(isSuccess){
						logger.log(Level.FINE,"Associated POs to service request successfully");
						sendResponse(response,200);
					}else{
						logger.log(Level.FINE,"Failed to Associate POs to service request");
						sendResponse(response,300);
					}
				}catch(Exception ex){
					sendResponse(response,500);
				}
			}
			else if("detach_po".equals(operation)){ //no i18n

				String[] purchaseOrderIDs = request.getParameterValues("checkbox");
				String workOrderIDStr = request.getParameter("workOrderID");
				String poids = "";
				try{
					for(int i=0; i<purchaseOrderIDs.length; i++){
						poids += " "+purchaseOrderIDs[i];
					}
				}catch(Exception ex){
					//DO NOTHING
				}
				logger.log(Level.FINE,"Operation = {0}, WOID = {1}, POIDs = {2}",new Object[]{operation,workOrderIDStr,poids}); //No I18N
				try{
					// The argument order differs from associate_po, with the work order ID first.
					boolean isSuccess = WorkOrderToPurchaseOrderUtil.getInstance().detachPurchaseOrdersFromWorkOrder(workOrderIDStr,purchaseOrderIDs);
					if(isSuccess){
						logger.log(Level.FINE,"Detached POs from service request successfully");
						sendResponse(response,200);
					}else{
						logger.log(Level.FINE,"Failed to Detach POs from service request");
						sendResponse(response,300);
					}
				}catch(Exception ex){
					sendResponse(response,500);
				}
			}
			else{
				// A missing or unrecognized operation is answered with status 500.
				sendResponse(response,500);
			}
		}else{
			return mapping.findForward("AuthError"); //no i18n
		}
		// Returning null tells Struts the response has already been written, so no forward is
		// followed.
		return null;
	}

	/**
	 * Writes the status as "<result><status>N</status></result>"; status 300 gives
	 * "<result><status>300</status></result>". An IOException is printed rather than rethrown, and
	 * the writer is closed once it has been obtained.
	 */
	private void sendResponse(HttpServletResponse response, int statusCode) {
		PrintWriter pout = null;
		try {
			// The content type and encoding are set before getWriter, because the writer's
			// character encoding is fixed when it is obtained.
			response.setContentType("text/xml"); //NO I18N
			response.setCharacterEncoding("UTF-8"); //NO I18N
			pout = response.getWriter();
			if (pout != null) {
				pout.print("<result>"); //No I18N
				pout.print("<status>" + statusCode + "</status>"); //No I18N
				pout.print("</result>"); //No I18N
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (pout != null) {
				pout.close();
			}
		}
	}


}

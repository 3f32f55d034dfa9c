/*
 * Handles a request for the request-history page of an inventory item, and separately builds the
 * table model of requests linked to that item. execute takes the id from the request parameter or
 * the form, checks it parses and that the item still has a name, then classifies the item and
 * stores flags and details as request attributes before forwarding to "wsRequestDetails". Each
 * failure along the way adds a failure message and forwards to "show_ws_list_view" instead.
 * get_CV_Model_For_WS_Requests starts from the "All_Requests" query, keeps requests tied to the
 * item through WorkOrderToCI, and further limits them for users holding the ViewQueueReq role.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.form.WsRequestHistoryForm;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WsRequestHistoryAction extends Action {
	private Logger logger = Logger.getLogger(WsRequestHistoryAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The header tab label depends on the user's tab map value; only the CMDB label is
		// trimmed.
		String tab = ServiceDeskUtil.getInstance().getUserTabMapValue();
		if (tab != null && tab.equals("CMDB")) {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
		} else {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		}
		WsRequestHistoryForm wsRequestForm = (WsRequestHistoryForm) form;
		logger.log(Level.INFO, "Form passed : {0}", wsRequestForm);
		// The request parameter wins, and the form field is read only when the parameter is
		// absent, so a present but empty parameter is not replaced by the form value.
		String wsIdStr = request.getParameter("wsId");
		if (wsIdStr == null) {
			wsIdStr = wsRequestForm.getWsId();
		}
		logger.log(Level.INFO, "Value of workstation id as parameter : {0}", wsIdStr);
		if (wsIdStr == null) {
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsAction.reqHistroy.idMissingMsg");
			logger.log(Level.SEVERE, message);
			ServiceDeskUtil.addFailureMessage(request, message, false);
			return mapping.findForward("show_ws_list_view");
		}
		// A non-numeric or empty id adds a failure message and forwards to the list view.
		Long wsId;
		try {
			wsId = new Long(wsIdStr);
		} catch (NumberFormatException nfe) {
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsAction.reqHistroy.idMissingMsg");
			logger.log(Level.SEVERE, message, nfe);
			ServiceDeskUtil.addFailureMessage(request, message, false);
			return mapping.findForward("show_ws_list_view");
		}

		// checkIfAssetExists has already added its own failure message, so this branch only
		// forwards.
		if (!this.checkIfAssetExists(wsId, request)) {
			return mapping.findForward("show_ws_list_view");
		}
		AssetUtil.getInstance().isSWLicense(wsId);
		boolean isWorkstation = false;
		boolean isAsset = false;
		boolean isComponent = false;
		// Exactly one of the three flags ends up true, and component is the fallback: if
		// isWorkstation and isAsset both return false, isComponent becomes true.
		isWorkstation = AssetUtil.getInstance().isWorkstation(wsId);
		if (isWorkstation == false) {
			isAsset = AssetUtil.getInstance().isAsset(wsId);
			if (isAsset == false) {
				isComponent = true;
			}
		}
		request.setAttribute("isWorkstation", new Boolean(isWorkstation));
		request.setAttribute("isAsset", new Boolean(isAsset));
		request.setAttribute("isComponent", new Boolean(isComponent));
	
		try {
			// The attribute holds the id as the original string, not the parsed Long.
			request.setAttribute("wsId", wsIdStr);
			AssetUtil.getInstance().setWSDetails(wsId, request);

			request.setAttribute("pageName", "Software");
			request.setAttribute("viewType", "ws_request_details");
			return mapping.findForward("wsRequestDetails");
		} catch (Exception e) {
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsAction.reqHistroy.fetchExceptionMsg");
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
			return mapping.findForward("show_ws_list_view");
		}
	}

//Adds a failure message and returns false if the asset no longer exists or cannot be read
	private boolean checkIfAssetExists(Long wsId, HttpServletRequest request) throws Exception {
		try {
			// A null name is treated as a deleted item, while a lookup that throws is reported
			// with a separate message; both cases return false.
			String wsName = AssetUtil.getInstance().getAssetName(wsId);
			if (wsName != null) {
				return true;
			} else {
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsAction.reqHistroy.wsDeletedMsg");
				logger.log(Level.SEVERE, message);
				ServiceDeskUtil.addFailureMessage(request, message, false);
				return false;
			}
		} catch (Exception e) {
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsAction.reqHistroy.availExceptionMsg");
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
			return false;
		}
	}

	/**
	 * Restricts the user's "All_Requests" query to work orders whose WORKORDERID appears in
	 * WorkOrderToCI rows with CIID equal to wsId, via an IN subquery.
	 */
	public CVTableModel get_CV_Model_For_WS_Requests(Long wsId) throws Exception {
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		HashMap map = new HashMap();
		map.put("USER_ID", userId);
		SelectQuery sqImpl = HdSelectQueryUtil.getInstance().getSelectQuery("All_Requests", map);

		SelectQuery subQry = new SelectQueryImpl(Table.getTable("WorkOrderToCI"));
		subQry.addSelectColumn(Column.getColumn("WorkOrderToCI", "WORKORDERID"));
		subQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), wsId, QueryConstants.EQUAL));
		DerivedColumn valCol = new DerivedColumn("WORKORDERID", subQry);

		Criteria c = new Criteria(Column.getColumn("wo", "WORKORDERID"), valCol, QueryConstants.IN);
		// With this role, rows must also match one of the user's queues, have the user as owner,
		// or have the user as requester.
		if (HdServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) 
		{
			Criteria qTechCrit = null;
			Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, QueryConstants.EQUAL);
			Vector qtechs = DBUtilities.getInstance().getResultVector("Queue_Technician", criteria, "QUEUEID");
			// Each queue the technician belongs to adds an OR term, so queues 3 and 7 give
			// wo_queue.QUEUEID = 3 OR wo_queue.QUEUEID = 7; each value must be a Long or the cast
			// throws.
			for (int i = 0; i < qtechs.size(); i++) {
				Criteria cqtech = new Criteria(Column.getColumn("wo_queue", "QUEUEID"), (Long) qtechs.get(i), QueryConstants.EQUAL);
				if (qTechCrit != null) {
					qTechCrit = qTechCrit.or(cqtech);
				} else {
					qTechCrit = cqtech;
				}
			}
			Criteria ownerCrit = new Criteria(Column.getColumn("wos", "OWNERID"), userId, QueryConstants.EQUAL);
			Criteria requesterCrit = new Criteria(Column.getColumn("wo", "REQUESTERID"), userId, QueryConstants.EQUAL);
			// queue criteria is null when the technician belongs to no queue
			if (qTechCrit != null) {
				ownerCrit = qTechCrit.or(ownerCrit);
			}
			// The result is the IN criteria AND (queues OR owner OR requester), with the queue
			// part dropped when the technician belongs to no queue.
			ownerCrit = ownerCrit.or(requesterCrit);
			c = c.and(ownerCrit);
		}
		sqImpl.setCriteria(c);
		logger.log(Level.FINE, "SelectQuery to fetch requests generated for the workstation : {0}", sqImpl);
		return HdAdminSelectQueryUtil.getInstance().getCVModel(sqImpl);
	}
}

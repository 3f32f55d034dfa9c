/*
 * Handles bulk actions from the time-entry list view. The checkbox parameter carries
 * comma-separated charge IDs, and the action parameter selects Billable, Billed or delete. Each
 * branch replies through sendResponseAsXML with status 200 or -1 and a localized message. When
 * checkbox is missing or the action is unknown, nothing is written and null is returned, so no
 * forward is followed.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIRequestUtil;
import com.calvodex.servicedesk.common.util.MSPWorkLogUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MSPWorkLogListViewAction extends Action {

	private static Logger logger = Logger.getLogger(MSPWorkLogListViewAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Inside MSPWorkLogListViewAction ......... ");
		SDResourceBundle bnd = new SDResourceBundle(request);
		String action = request.getParameter("action");
		String ids = request.getParameter("checkbox");
		if (ids != null) {
			boolean result = false;
			String[] timeSheetIDs = ids.split(",");
			int len = timeSheetIDs.length;
			Criteria crit = null;
			if ("Billable".equals(action)) {
				int status = -1;
				String message = bnd.getString("scp.timesheets.markedasbillable");
				try {
					for (int i = 0; i < len; i++) {
						// Each ID is looked up both as a request charge and as a task charge, to
						// choose which update path applies.
						DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "CHARGEID"), timeSheetIDs[i], QueryConstants.EQUAL));
						DataObject taskChargeDO = DataAccessUtil.getInstance().get("TaskToCharge", new Criteria(Column.getColumn("TaskToCharge", "CHARGEID"), timeSheetIDs[i], QueryConstants.EQUAL));
						Row rowObj = reqChargeDO.getRow("WorkOrderToCharge");
						Row taskrow = taskChargeDO.getRow("TaskToCharge");
						Long requestId = null;
						// Only a charge found for a request and not for a task goes through the
						// API worklog update. Task charges, and charges found in neither table, go
						// through MSPWorkLogUtil with nonBillable set to false.
						if(taskrow == null && rowObj !=null) {
							requestId = (Long) rowObj.get("WORKORDERID");
							Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
							Properties props = new Properties();
							props.put("worklogid", timeSheetIDs[i]);
							props.put("billable", "true");
							props.put("autoPopulateTime", "true");
							props.put("enableoperationaltime", "true");
							props.put("enablenonoperationaltime", "true");
							props.put("enableweekendtime", "true");
							props.put("enableholidaytime", "true");
							// The three-slot array holds only nulls, so no additional cost items
							// are passed.
							ArrayList [] additionalCostItems = new ArrayList[3];
							MSPAPIRequestUtil.getInstance().updateWorklog(requestId, Long.valueOf(timeSheetIDs[i]), userId, props, additionalCostItems);
						} else {
							java.util.HashMap hm = new java.util.HashMap();
							hm.put("chargeid", timeSheetIDs[i]);
							hm.put("nonBillable", false);
							SDRequestWrapper wrapperReq = new SDRequestWrapper(hm);
							MSPWorkLogUtil.getInstance().updateWorkLog(wrapperReq);
						}
					}
					// Status becomes 200 only if every ID succeeded. The first exception ends the
					// loop, and IDs handled before it stay updated.
					status = 200;
				} catch (Exception ex) {
					ex.printStackTrace();
					message = bnd.getString("sdp.msp.remote.exception.Exception");
				}
				sendResponseAsXML(response, status, message);
			} else if ("Billed".equals(action)) {
				int status = -1;
				String message = bnd.getString("scp.timesheets.markedasbilled");
				// Unlike Billable, each ID is tried on its own. For example, with IDs 1,2 where 1
				// succeeds and 2 fails, status is 200 while the message is the error text.
				for (int i = 0; i < len; i++) {
					try {
						MSPBillingUtil.getInstance().markWorkLogAsBilled(Long.parseLong(timeSheetIDs[i]));
						status = 200;
					} catch (Exception ex) {
						ex.printStackTrace();
						message = bnd.getString("sdp.msp.remote.exception.Exception");
					}
				}
				sendResponseAsXML(response, status, message);
			} else if ("delete".equals(action)) {
				int status = -1;
				String message = bnd.getString("scp.timesheets.deletetimeentry");
				// Delete hands the whole request to MSPWorkLogUtil; the split IDs are not used in
				// this branch.
				SDRequestWrapper wrapperReq = new SDRequestWrapper(request);
				try {
					MSPWorkLogUtil.getInstance().deleteWorkLogFromListView(wrapperReq);
					status = 200;
				} catch (Exception ex) {
					ex.printStackTrace();
					message = bnd.getString("sdp.msp.remote.exception.Exception");
				}
				sendResponseAsXML(response, status, message);
			}
		}
		return null;
	}

	/**
	 * Writes a fixed XML envelope of status and message, then closes the writer.
	 */
	private void sendResponseAsXML(HttpServletResponse response, int status, String message) throws Exception {
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<start>");
		out.println("<status>" + status + "</status>");
		// Tag-like text is removed with a lazy pattern, so "Marked <b>ok</b>" becomes "Marked ok".
		out.println("<message>" + message.replaceAll("<.*?>", "") + "</message>");
		out.println("</start>");
		out.close();
	}
}

/*
 * Adds account-manager and billing behaviour on top of the work-log table renderer. Cells first
 * render through the parent. For users with the SDAccountManager role, some columns then get a
 * work-log form link built from request parameters, and BILLABLE_TIMESPENT values are shown as
 * hours and minutes. Billing columns are hidden without the matching permission. The
 * BILLABLE_TIMESPENT header publishes its totals into a per-view JSON request attribute.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.MSPWorkLogUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MSPWorkLogTransformer extends WorkLogTransformer {

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		java.util.HashMap columnProperties = tableContext.getRenderedAttributes();
		String from = req.getParameter("from");
		String scopeid = req.getParameter("scopeid");
		String module = req.getParameter("module");
		String associatedEntity = req.getParameter("associatedEntity");
		String assocID = req.getParameter("associatedEntityID");
		// The ID comes from the parameter when it is non-empty, otherwise from the request
		// attribute. A non-numeric parameter throws NumberFormatException.
		Long associatedEntityID = (assocID != null && !"".equals(assocID)) ? new Long(assocID.toString()) : (Long) req.getAttribute("associatedEntityID");
		Long colConfId = (Long) tableContext.getColumnConfigRow().get("CONFIGNAME");
		String viewName = ServiceDeskUtil.getInstance().getColumnConfigListName(colConfId);
		// Because && binds tighter than ||, the view check applies only to TIMESPENT. A null
		// property and TECHNICIANID get the link in every view, and TIMESPENT gets it only outside
		// WorkLogPrintView.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") && (propName == null || "TECHNICIANID".equals(propName) || "TIMESPENT".equals(propName) && !"WorkLogPrintView".equals(viewName))) {
			Long chargeid = (Long) tableContext.getAssociatedPropertyValue("Chargeid");
			// Request-supplied strings pass through escapeForScript before entering the JavaScript
			// call; chargeid and associatedEntityID are numbers.
			String link = "javascript:loadWorkLogForm('module=" + escapeForScript(module) + "&mode=editworklog&worklogid=" + chargeid + "&scopeid=" + escapeForScript(scopeid) + "&associatedEntityID=" + associatedEntityID + "&submitaction=ViewWorkLog&associatedEntity=" + escapeForScript(associatedEntity) + "','" + escapeForScript(from) + "')";
			columnProperties.put("LINK", link);
		}
		if ("BILLABLE_TIMESPENT".equals(propName)) {
			columnProperties.put("VALUE", CommonUtil.getInstance().getHrs_MinsFromMillis((Long) tableContext.getPropertyValue(), req));
		}
	}

	private static String escapeForScript(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		String propName = (String) tableContext.getColumnConfigRow().get(3);
		// Contract and billing-status columns need the billing contract view permission; returning
		// false hides the column before any parent check runs.
		if ((("CONTRACTNAME".equals(propName)) || ("BILLINGSTATUSNAME".equals(propName)) || ("ISACTIVECONTRACT".equals(propName))) && !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
			return false;
		}
		if ("BILLABLE_TIMESPENT".equals(propName) && !MSPWorkLogUtil.getInstance().isUserAllowedToViewBillableTime()) {
			return false;
		}
		return super.checkIfColumnRendererable(tableContext);
	}

	@Override
	public void renderHeader(TransformerContext tableContext) throws Exception {
		super.renderHeader(tableContext);
		String propName = tableContext.getPropertyName();
		Object viewName=tableContext.getViewContext().getUniqueId();
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		// The JSON object is created once per view ID within a request and reused on later header
		// calls.
		if (propName != null && "BILLABLE_TIMESPENT".equals(propName) && req.getAttribute("custom_listViewProps"+viewName) == null) {
			req.setAttribute("custom_listViewProps"+viewName, new JSONObject());
		}
		if("BILLABLE_TIMESPENT".equals(propName)) {
			JSONObject json = (JSONObject) req.getAttribute("custom_listViewProps"+viewName);
			// The DUMMY attribute must hold at least six items by the time this header renders;
			// items 4 and 5 become the total entries.
			ArrayList dummy = (ArrayList) req.getAttribute("DUMMY");
			json.put("BILLABLE_TIMESPENT" + "_total", dummy.get(4));
			json.put("BILLABLE_TIMESPENT" + "_total" + "_actualValue", dummy.get(5));
		}
	}
}

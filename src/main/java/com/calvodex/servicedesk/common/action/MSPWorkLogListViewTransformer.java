/*
 * Renders the time-entry list view. The DESCRIPTION cell becomes a shortened description linking
 * to the work-log details dialog, followed by a link to the owning task or request. The
 * BILLABLE_TIMESPENT header takes its display name as the value. Every other cell and header is
 * delegated to MSPWorkLogTransformer.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPWorkLogListViewTransformer extends MSPWorkLogTransformer {

	private static Logger logger = Logger.getLogger(MSPWorkLogListViewTransformer.class.getName());

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		java.util.HashMap columnProperties = tableContext.getRenderedAttributes();
		// Index 3 of the column config row is taken as the property name here, rather than
		// getPropertyName.
		String propName = (String) tableContext.getColumnConfigRow().get(3);
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		if (propName.equals("DESCRIPTION")) {
			Long timeSheetId = (Long) tableContext.getAssociatedPropertyValue("Chargeid");
			String woTitle = (String) tableContext.getAssociatedPropertyValue("title");
			Long id = (Long) tableContext.getAssociatedPropertyValue("id");
			String module = (String) tableContext.getAssociatedPropertyValue("module");
			String associatedEntity = (String) tableContext.getAssociatedPropertyValue("associatedEntity");
			String hrefLink = null;
			String requestStr = null;
			// Module "general" marks a task, which opens the task popup with the current time in
			// millis in the query string, so each render gives a distinct URL. Any other module
			// opens the request print preview limited to the listed sections.
			if (module.equals("general")) {
				requestStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.newtask");
				hrefLink = "/TaskDefAction.do?" + new Date().getTime() + "&submitaction=viewTask&from=popup&TASKID=" + id;
			} else {
				hrefLink = "/workorder/WOPrintPreview.jsp?isPreview=true&trimmed_details=request_details,requester_details,share_request,conversations,resolution,worklog,notes&woID=" + id;
				requestStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.requesttab");
			}
			String desc = (String) tableContext.getAssociatedPropertyValue(propName);
			if (desc != null) {
				// Escaped BR tags are turned back into real tags before the text goes to
				// StringUtil with limit 80.
				desc = desc.replaceAll("&lt;BR&gt;", "<BR>");
			}
			// The title is escaped for form use before it is placed in the anchor text.
			woTitle = WebClientUtil.getEscapedStringForForm(woTitle);
			if (desc != null) {
				desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc, 80);
			} else {
				desc = "";
			}
			String viewTitle = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.timesheets.viewtimeentrydetails");
			// Only a non-blank description gets the dialog link; a blank one leaves just the task
			// or request line.
			if (desc != null && !"".equals(desc.trim())) {
				desc = "<span class='disp-b mb3'><a class='LinkTxtblue fsize12' href='javascript:void(0);' title='" + viewTitle + "' onclick=\"showURLInDialog('WorkLogAction.do?module=" + module + "&mode=editworklog&worklogid=" + timeSheetId + "&associatedEntityID=" + id + "&submitaction=ViewWorkLog&associatedEntity=" + associatedEntity + "&from=popup','modal=yes, position=absmiddle, closButton=no')\">" + desc + "</a></span>";
			}
			// The second line shows the localized label, then "id - title", which opens NewWindowP
			// at 700 by 550.
			desc += "<span class=\"text-muted mr5\">" + requestStr + " :</span> <a href=\"javascript:void(0);\" onclick=\"javascript:NewWindowP('" + hrefLink + "','','700','550','yes','center','yes','yes')\" class=\"LinkTxtblue\">" + id + " - " + woTitle + "</a></div>";
			columnProperties.put("VALUE", desc);
		} else {
			super.renderCell(tableContext);
		}
	}

	@Override
	public void renderHeader(TransformerContext transCtx) throws Exception {
		String propName = transCtx.getPropertyName();
		String dispName = transCtx.getDisplayName();
		HttpServletRequest request = transCtx.getViewContext().getRequest();
		java.util.HashMap renAttr = transCtx.getRenderedAttributes();
		if ("BILLABLE_TIMESPENT".equals(propName)) {
			// setDisplayName receives the name it already holds. A failure, such as the context
			// not being a DefaultTransformerContext, is logged at FINE, and the current display
			// name is still used.
			try {
				((DefaultTransformerContext) transCtx).setDisplayName(dispName);
			} catch (Exception ex) {
				logger.log(Level.FINE, "Error !!!. Table header value not found for key -{0} ", dispName);
			}
			renAttr.put("VALUE", transCtx.getDisplayName());
		} else {
			super.renderHeader(transCtx);
		}
	}
}

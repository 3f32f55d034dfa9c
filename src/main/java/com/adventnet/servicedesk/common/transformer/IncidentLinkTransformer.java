/*
 * Renders a work-order table cell as a link whose target depends on the view, the column alias and
 * whether archived data is shown. renderCell lets the parent render first, picks a base URL and
 * fixes its query separator. It then appends the woID parameter for Title and RequestLink columns
 * and stores the URL as LINK or ACTION_LINK in the rendered attributes. Both methods resolve the
 * column name the same way, and both use the ViewRequests permission: renderCell strips the links
 * and checkIfColumnRendererable hides the RequestLink column.
 */
package com.adventnet.servicedesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IncidentLinkTransformer extends WorkOrderColumnTransformer {

	DataObject actionDataObj;
	private static Logger logger = Logger.getLogger(IncidentLinkTransformer.class.getName());

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		// The parent renders first, so the attribute checks further down see whatever it has
		// already put in the rendered-attribute map.
		super.renderCell(tableContext);
		logger.log(Level.FINE, "actionDataObj " + actionDataObj);
		String configuredLink = null;
		String scriptLink = null;
		String propName = tableContext.getPropertyName();
		tableContext.getViewContext().getRequest()
				.getParameter("CHANGEINCIDENTDETAILS");
		tableContext.getViewContext().getRequest()
				.getParameter("PROJECTINCIDENTDETAILS");

		// When the context has no property name, the column alias from the column configuration is
		// used; the equals calls below need a non-null name.
		if (propName == null) {
			propName = (String) ((DataObject) (tableContext.getColumnConfiguration())).getFirstValue("ACColumnConfiguration",
					"COLUMNALIAS");
		}
		SDResourceBundle bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());

		boolean isChangeIncidents = false;
		boolean isRequestDependency = false;
		// The view is identified by the view context's string form; these four change-related
		// incident views get a javascript preview call for their Title column instead of a URL.
		if ((tableContext.getViewContext().toString().equals("AssociatedChangeIncidents")
				|| tableContext.getViewContext().toString().equals("AssociateNewChangeIncidents")
				|| tableContext.getViewContext().toString().equals("AssociatedIncidentsCausedByChange")
				|| tableContext.getViewContext().toString().equals("AssociateNewIncidentsCausedByChange"))) {
			isChangeIncidents = true;
		}
		if (tableContext.getViewContext().toString().equals("DependencyRequests")) {
			isRequestDependency = true;
		}
		boolean isProjectRequests = false;
		if (tableContext.getViewContext().toString().equals("AssociatedProjectRequests")) {
			isProjectRequests = true;
		}
		boolean isArchive = false;
		// Only the exact string "true" counts as archive mode, which swaps every target to
		// SDArchiveWorkOrder.do.
		if ("true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE"))) {
			isArchive = true;
		}
		if (!isArchive) {
			// RequestLink is matched ignoring case, while Title in the change and project branches
			// must match exactly; any other column falls through to the print view with
			// fromModule=Calendar.
			if (propName.equalsIgnoreCase("RequestLink")
					|| (isRequestDependency && propName.equalsIgnoreCase("Title"))) {
				configuredLink = "WorkOrder.do?woMode=viewWO";
			} else if (isChangeIncidents && propName.equals("Title")) {
				configuredLink = "javascript:parent.showIncidentPView('"+ tableContext.getAssociatedPropertyValue("WOID") + "')";
			} else if (isProjectRequests && propName.equals("Title")) {
				configuredLink = "WorkOrder.do?woMode=viewWO";
			}
			else {
					configuredLink = "WorkOrder.do?woMode=printWO&fromModule=Calendar";
			}
		}
		else {
			if (propName.equalsIgnoreCase("RequestLink")
					|| (isRequestDependency && propName.equalsIgnoreCase("Title"))) {
				configuredLink = "SDArchiveWorkOrder.do?woMode=viewWO";

			} else if (isChangeIncidents && propName.equals("Title")) {
				 configuredLink="javascript:parent.showArcIncidentPView('"+tableContext.getAssociatedPropertyValue("WOID")+"')";
			} else if (isProjectRequests && propName.equals("Title")) {
				configuredLink = "SDArchiveWorkOrder.do?woMode=viewWO";
			}
			else{
					configuredLink = "SDArchiveWorkOrder.do?woMode=PrintView&fromModule=Calendar";
			}
		}

		scriptLink = configuredLink;

		// For "WorkOrder.do?woMode=viewWO" a '?' is already present and the last char is 'D', so
		// '&' is appended, giving "...viewWO&" ready for another parameter.
		StringBuilder sb = new StringBuilder(configuredLink);
		if (configuredLink.indexOf('?') == -1) {
			sb.append('?');
		}
		int lastLetter = sb.charAt(sb.length() - 1);
		if ((lastLetter != '?') && (lastLetter != '&')) {
			sb.append('&');
		}

		HashMap columnProperties = tableContext.getRenderedAttributes();

		if (propName.equals("Title"))
		{
			if (isChangeIncidents)
			{
				// the javascript link is used as is, without request parameters
				sb = new StringBuilder(scriptLink);
			} else if (isRequestDependency || isProjectRequests)
			{
				sb.append("woID=").append(tableContext.getAssociatedPropertyValue("WOID").toString()).append("&");

			} else
			{
				// With woID 42 the print target becomes
				// "WorkOrder.do?woMode=printWO&fromModule=Calendar&woID=42&", opened in the
				// PreviewFrame target.
				sb.append("woID=").append(tableContext.getAssociatedPropertyValue("WOID").toString()).append("&");

				columnProperties.put("TARGET", "PreviewFrame");
			}
		} else if (propName.equalsIgnoreCase("RequestLink"))
		{
			sb.append("woID=").append(tableContext.getAssociatedPropertyValue("WOID").toString()).append("&");

			String toolTip = bnd.getString("sdp.change.associatedincidents.goto");
			// The tooltip is placed inside a single-quoted title attribute, so quote characters
			// are replaced to keep the generated img tag intact.
			toolTip = toolTip.replaceAll("\"", "&quot;");
			toolTip = toolTip.replaceAll("'", "&rsquo;");
			tableContext.getRenderedAttributes().put("VALUE",
					"<img src='/images/spacer.gif' title='" + toolTip + "'" + " class='popup-icon1-sm'>");
			tableContext.getRenderedAttributes().put("TARGET", "_blank");
		}
		// A NOLINK attribute suppresses the link entirely; when ACTUAL_VALUE exists the URL goes
		// to ACTION_LINK and any LINK is removed, so at most one of the two holds it.
		if (tableContext.getRenderedAttributes().get("NOLINK") == null) {
			if (tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")) {
				if (tableContext.getRenderedAttributes().containsKey("LINK")) {
					tableContext.getRenderedAttributes().remove("LINK");
				}
				tableContext.getRenderedAttributes().put("ACTION_LINK", sb.toString());

			} else {
				tableContext.getRenderedAttributes().put("LINK", sb.toString());
			}
		}

		SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		// Users without ViewRequests lose both link attributes, though the cell value set above
		// stays.
		if (!sdpAuthUtil.isUserPermitted(tableContext.getRequest(), "ViewRequests")) {
			tableContext.getRenderedAttributes().remove("LINK");
			tableContext.getRenderedAttributes().remove("ACTION_LINK");
		}
	}
	/**
	 * The RequestLink column is shown only to users with ViewRequests and only in the three
	 * associated-incident views named below; every other column is always rendered. The view name
	 * here comes from the model, not from the view context's string form.
	 */
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		String propName = tableContext.getPropertyName();
		if (propName == null) {
			propName = (String) ((DataObject) (tableContext.getColumnConfiguration())).getFirstValue("ACColumnConfiguration",
					"COLUMNALIAS");
		}
		String viewName = tableContext.getViewContext().getModel().getViewName();

		SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		if ("RequestLink".equalsIgnoreCase(propName)) {
			if (!sdpAuthUtil.isUserPermitted(tableContext.getRequest(), "ViewRequests")) {
				return false;
			}
			if ("AssociatedChangeIncidents".equalsIgnoreCase(viewName) || "AssociatedIncidents".equalsIgnoreCase(viewName)
					|| "AssociatedIncidentsCausedByChange".equalsIgnoreCase(viewName)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
}

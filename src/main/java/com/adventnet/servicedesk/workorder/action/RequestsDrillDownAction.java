/*
 * Turns a drill-down query string into search state for the requests list and forwards to
 * /WOListView.do. Requesters get the RequesterReqView view and everyone else RequestsView.
 * columnNames becomes SEARCH_COLUMN unless it is only SITEID. Each columnValues entry is decoded,
 * split on "#$#", has its commas escaped as "&#44;" and is rejoined with commas into SEARCH_VALUE.
 * SITEID suppression works only if columnNames comes before columnValues in the query string.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RequestsDrillDownAction extends Action {
	Logger logger = Logger.getLogger(AddNotesAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String viewName = "RequestsView";
		
		try {
			// If the requester check throws, the stack trace is printed and the default view is
			// kept.
			if(UserAdminUtil.getInstance().isRequester(ServiceDeskUtil.getInstance().getUserId())){
				viewName = "RequesterReqView";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ViewContext viewCtx = ViewContext.getViewContext(viewName, viewName, request);
		
		// Works on the raw query string, so a request without one throws here.
		String[] params = request.getQueryString().split("&");
		String[] columnNames = null;
		String[] columnValues = null;
		String colNames = request.getParameter("columnNames");
		boolean isSiteIdParam = false;
		
		for (int i = 0; i < params.length; i++) {
			// Matches any parameter whose name starts with columnNames; the names themselves come
			// from getParameter.
			if(params[i].startsWith("columnNames")){
				columnNames = colNames.split(",");
				if((columnNames.length == 1) && ("SITEID".equals(columnNames[0]))){
					isSiteIdParam = true;
				}else{
					viewCtx.setStateParameter("SEARCH_COLUMN",request.getParameter("columnNames"));
				}
			}
			if(params[i].startsWith("columnValues")){
				// The split limit of 2 keeps any "=" inside the value; for example "a,b#$#c"
				// decodes to SEARCH_VALUE "a&#44;b,c".
				String searchValues = URLDecoder.decode(params[i].split("=", 2)[1],"UTF-8");
				columnValues = searchValues.split("#\\$#");
				StringBuffer colValues = new StringBuffer();
				for (int j = 0; j < columnValues.length-1; j++) {
					colValues.append(columnValues[j].replace(",","&#44;")+",");
				}
				colValues.append(columnValues[columnValues.length-1].replace(",","&#44;"));
				if(!isSiteIdParam){
				viewCtx.setStateParameter("SEARCH_VALUE",colValues.toString());
				}
			}
		}
		
		return new ActionForward("/WOListView.do");
	}
}

/*
 * Handles a project request search by taking the search text and request type from SearchPRForm,
 * putting both on the request as attributes and forwarding to the requestSearchProjView mapping.
 */
package com.calvodex.servicedesk.project.action;

import com.calvodex.servicedesk.project.form.SearchPRForm;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchPRAction extends Action {

	private static Logger logger = Logger.getLogger(SearchPRAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception
	{
		logger.entering("SearchPRAction", "execute", new Object[]
		{
				mapping, form, request, response
		});
		ActionForward af = null;

		String forwardTo = null;
		SearchPRForm sform = (SearchPRForm) form;
		String searchText = sform.getSearchText();
		String reqType = sform.getReqType();
		// The attribute keeps the form value, even when null. The parameter fallback below only
		// changes the local value used in the log lines.
		request.setAttribute("searchText", searchText);
		if (searchText == null)
		{
			searchText = request.getParameter("searchText");
		}
		request.setAttribute("reqType", reqType);
		
		logger.log(Level.FINE, "Module :reqType Project Request Configuration ListView{0}", reqType);
		logger.log(Level.FINE, "Module :searchText Project Request Configuration ListView{0}", searchText);
		forwardTo = "requestSearchProjView";
		String projID=request.getParameter("PROJECTID");
		af = mapping.findForward(forwardTo);
		String path = af.getPath();
		// PROJECTID is parsed as a long, so a missing or non-numeric PROJECTID throws
		// NumberFormatException and execute ends before returning. The request type is URL-encoded
		// before it goes into the query string.
		path += "?PROJECTID=" + new Long(projID).longValue() + "&TYPE=" + XSSEncoder.getInstance().encodeURL(reqType);
		logger.log(Level.FINE, "forwardedFrom : setAttribute : {0}", searchText);
		return mapping.findForward(forwardTo);
	}
}

/*
 * Handles listing and removing links between a parent request and its child requests. When the
 * form carries a removeLink value, it checks the ModifyRequests permission, parses the parent and
 * child ids, and removes those links as the current user. It then either redirects a child page or
 * falls through to reload the remaining links. That reload puts the linked ids and their link
 * comments into request attributes and the form before forwarding to removeLink.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.workorder.form.RemoveRequestLinkForm;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RemoveRequestLinkAction extends Action {

	Logger logger = Logger.getLogger(RemoveRequestLinkAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		RemoveRequestLinkForm rf = (RemoveRequestLinkForm) form;
		
		// A value already on the form is kept when the parameter is absent.
		if (request.getParameter("actionFrom") != null) {
			rf.setActionFrom(request.getParameter("actionFrom"));
		}
		if (rf.getRemoveLink() != null) {

			// Only the removal path needs this permission; listing links does not.
			if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests")) {
				return mapping.findForward("AuthError");
			}
			String parentIdStr = rf.getParentId();
			String[] childIdStr = rf.getChildId();

			logger.log(Level.FINE, "Child array : {0}, parentId : {1}, removeLink : {2}", new Object[] { childIdStr, parentIdStr, rf.getRemoveLink() });

			// Ids are parsed outside the try, so a non-numeric parentId or childId throws
			// NumberFormatException out of execute instead of setting Operation to Failure;
			// childId must also be non-null for the loop below.
			Long parentId = new Long(parentIdStr);

			ArrayList al = new ArrayList();

			for (int i = 0; i < childIdStr.length; i++) {
				al.add(new Long(childIdStr[i]));
			}

			try {
				WorkOrderUtil.getInstance().removeRequestLink(parentId, al, ServiceDeskUtil.getInstance().getUserId());
				rf.setParentId(parentIdStr);
				request.setAttribute("Operation", "Success");
				// The response is written directly and null is returned so Struts forwards
				// nowhere; for childId {"42"} the parent window is sent to woID=42, and an empty
				// array yields an empty body.
				if (request.getParameter("fromChild") != null) {
					PrintWriter pw = response.getWriter();
					response.setContentType("text/html");
					if (childIdStr.length > 0) {
						String requestId = childIdStr[0];
						pw.print("<script>parent.window.location.href=\"/WorkOrder.do?woMode=viewWO&woID=" + XSSEncoder.getInstance().encodeURL(requestId) + "\";</script>");
					}
					pw.flush();
					pw.close();
					return null;
				}

			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while removing links.", e);
				request.setAttribute("Operation", "Failure");
			}
			mapping.findForward("removeLink");
		}

		// Also reached after a successful removal, so the page then shows only the links that
		// remain; the parent id is read from the request parameter, not the form.
		String parentIdStr = request.getParameter("parentId");
		if (parentIdStr != null) {

			try {
				Long parentId = new Long(parentIdStr);

				ArrayList al = WorkOrderUtil.getInstance().getLinkedRequests(parentId);

				HashMap linkCommentHash = WorkOrderUtil.getInstance().getLinkCommentsForListView(al);

				rf.setParentId(parentIdStr);

				// With no linked requests, neither the childId nor the LINKCOMMENTHASH attribute
				// is set and the form's childId keeps its earlier value.
				if (al.size() > 0) {
					int size = al.size();
					String[] childId = new String[size];

					for (int i = 0; i < size; i++) {
						childId[i] = al.get(i).toString();
					}

					request.setAttribute("childId", childId);
					request.setAttribute("LINKCOMMENTHASH", linkCommentHash);
					rf.setChildId(childId);
				}
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while fetching linked requests for : " + parentIdStr, e);
			}
		}
		return mapping.findForward("removeLink");
	}

}

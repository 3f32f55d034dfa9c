/*
 * Removes links between a parent request and its child requests, and lists a parent's linked
 * requests. When the form's removeLink value is "Remove Link", it checks the ModifyRequests
 * permission and confirms that every child id is linked to the parent. It then checks the user's
 * access to the parent and to each child before unlinking them. After a removal, a request flagged
 * fromChild gets a script that sends the parent window to the first child's view; otherwise
 * control falls through to the listing step, which loads the parent's remaining linked requests
 * into the form and request attributes and forwards to the removeLink view.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.workorder.form.RemoveRequestLinkForm;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoveRequestLinkAction {

    Logger logger = Logger.getLogger(RemoveRequestLinkAction.class.getName());

    /**
     * execute method of RemoveRequestLinkAction Class shows the Linked Request
     * and get the Request Id , Linked to it and Remove the link
     *
     * @param mapping The Action mapping object
     * @param form The Action Form Object
     * @param request The HttpRequest Object
     * @param response The HttpResponse Object
     * @throws Exception If the given parameters are invalid
     * @return The ActionForward object.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        RemoveRequestLinkForm rf = (RemoveRequestLinkForm) form;
        // The optional actionFrom parameter overrides the form value only when it is sent.
        if (request.getParameter("actionFrom") != null) {
            rf.setActionFrom(request.getParameter("actionFrom"));
        }
        // The comparison ignores case, so "remove link" also triggers removal; a null removeLink
        // skips straight to the listing step.
        if (rf.getRemoveLink() != null && "Remove Link".equalsIgnoreCase(rf.getRemoveLink())) {
            if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ModifyRequests")){
                return mapping.findForward("AuthError");
            }
            String parentIdStr = rf.getParentId();
            String[] childIdStr = rf.getChildId();
            logger.log(Level.FINE, "Child array : {0}, parentId : {1}, removeLink : {2}", new Object[]{childIdStr, parentIdStr, rf.getRemoveLink()});
            // Neither conversion is inside a try: a null or non-numeric parentId or child id
            // throws NumberFormatException out of execute, and a null child array throws at the
            // loop.
            Long parentId = new Long(parentIdStr);
            ArrayList childIds = new ArrayList();
            for (int i = 0; i < childIdStr.length; i++) {
                childIds.add(new Long(childIdStr[i]));
            }
            // Linkage is checked before permissions, so a child not linked to this parent is
            // rejected, with Operation set to Failure, before any unlinking.
            if (!WorkOrderUtil.getInstance().areRequestsLinkedTo(parentId, childIds)){
                logger.log(Level.SEVERE, "One or more of the child requests are not linked to the parent request. ParentId : {0}, childIds : {1}", new Object[]{parentIdStr, childIdStr});
                request.setAttribute("Operation", "Failure");
                return mapping.findForward("AuthError");
            }

            ArrayList<Long> requestIDs = new ArrayList<>();
            requestIDs.add(parentId);
            requestIDs.addAll(childIds);
            // The parent and all children are checked together, and the result holds the ids the
            // user may act on, so a shorter list means at least one was refused. For example,
            // parent 10 with children 11 and 12 gives three ids, and only two returned ids
            // forwards to AuthError.
            ArrayList<Long> validData = WorkOrderUtil.getInstance().checkUserPermissionForList(requestIDs);
            if (validData.size() != requestIDs.size()) {
                logger.log(Level.SEVERE, "User does not have permission to remove link for one or more requests. ParentId : {0}, childIds : {1}", new Object[]{parentIdStr, childIdStr});
                return mapping.findForward("AuthError");
            }
            try {
                WorkOrderUtil.getInstance().removeRequestLink(parentId, childIds, ServiceDeskUtil.getInstance().getUserId());
                rf.setParentId(parentIdStr);
                request.setAttribute("Operation", "Success");
                if (request.getParameter("fromChild") != null){
                    // With fromChild set, the response is written here and null is returned, so no
                    // forward is followed; only the first child id becomes the redirect target,
                    // URL-encoded before it is placed in the script.
                    PrintWriter pw = response.getWriter();
                    response.setContentType("text/html");
                    // An empty child array still returns null, with an empty body.
                    if(childIdStr.length > 0) {
                        String requestId = childIdStr[0];
                        pw.print("<script>parent.window.location.href=\"/WorkOrder.do?woMode=viewWO&woID="+XSSEncoder.getInstance().encodeURL(requestId)+"\";</script>");
                    }
                    pw.flush();
                    pw.close();
                    return null;
                 }
            } catch (Exception e){
                // A failed removal is logged and marked Failure but not rethrown, so the code
                // continues to the listing step just as it does after a success.
                logger.log(Level.SEVERE, "Exception while removing links.", e);
                request.setAttribute("Operation", "Failure");
            }
            mapping.findForward("removeLink");
        }
        
        // This step runs after a removal that did not write its own response, and on a plain view.
        // It lists the links of the parentId parameter; without that parameter it forwards
        // straight to removeLink.
        String parentIdStr = request.getParameter("parentId");
        if (parentIdStr != null) {
            try { 
                Long parentId = new Long(parentIdStr);
                if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(parentId)){
                    return mapping.findForward("AuthError");
                }
                // The linked ids become strings in list order and are stored in both the request
                // attribute and the form; with no links, neither the attributes nor the form's
                // child array is touched.
                ArrayList al = WorkOrderUtil.getInstance().getLinkedRequests(parentId);
                HashMap linkCommentHash = WorkOrderUtil.getInstance().getLinkCommentsForListView(al);
                rf.setParentId(parentIdStr);
                if (al.size() > 0) {
                    int size = al.size();
                    String[] childId = new String[size];
                    for (int i = 0; i < size; i++) {
                        childId[i] = al.get(i).toString();
                    }
                    request.setAttribute("childId", childId);
                    request.setAttribute("LINKCOMMENTHASH",linkCommentHash);
                    rf.setChildId(childId);
                }
            } catch (Exception e){
                // Only a missing-workorder message goes to the invalid-parameter error page; any
                // other failure, including a non-numeric parentId, is logged and the removeLink
                // view is still shown.
                logger.log(Level.SEVERE, "Exception while fetching linked requests for : "+parentIdStr, e);
                if (e.getMessage() != null && e.getMessage().contains("NO WORKORDER WITH ID")){
                    return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
                }
            }
        }
        return mapping.findForward("removeLink");
    }
}

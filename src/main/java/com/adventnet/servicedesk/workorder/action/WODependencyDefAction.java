/*
 * Removes dependencies from a request. SubmitAction picks between dissociating the selected
 * dependent requests and deleting the last dependency group, and each of these checks the
 * ModifyRequests permission first. Every path that does not fail the permission check forwards to
 * DependencyList. The IsArchive flag is passed on to the view.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WODependencyDefAction extends Action
{   
    private static Logger logger = Logger.getLogger(WODependencyDefAction.class.getName());
    
    public WODependencyDefAction()
    {
    }
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest req,
                                 HttpServletResponse response
                                )
                         throws Exception
    {
        // Parameters are read through the wrapper, while attributes and the permission check use
        // the raw request.
        SDRequestWrapper request = new SDRequestWrapper(req);
    	String returnTo="DependencyList";
        String submit = request.getParameter("SubmitAction");
        // AssociatedEntityId must be numeric in both branches, since Long.valueOf throws on null
        // or on any other text.
        String workOrderId = request.getParameter("AssociatedEntityId");
        String isArchive= request.getParameter("IsArchive");
        if("true".equals(isArchive)){
        	req.setAttribute("IsArchive","true");
        }
        // Any other SubmitAction value skips the permission check, changes nothing and just shows
        // the list.
        if("DissociateDependency".equals(submit))
        {
            if( ! ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyRequests") )
            {
                return mapping.findForward("AuthError");
            }
            String[] depRequests = request.getParameterValues("DepWorkorderId");
            // The selected DepWorkorderId values are converted to Long IDs before they are
            // dissociated from the associated request.
            Long[] depLRequests = WorkOrderUtil.getInstance().getAsLongArray(depRequests);
            RequestDependencyUtil.getInstance().dissoDependentRequests(Long.valueOf(workOrderId),depLRequests);            
        }
        else if("DissociateLastDependency".equals(submit))
        {
            if( ! ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyRequests") )
            {
                return mapping.findForward("AuthError");
            }
            RequestDependencyUtil.getInstance().deleteLastDependentGrp(Long.valueOf(workOrderId),null);
        }
        return mapping.findForward(returnTo);
    }
}

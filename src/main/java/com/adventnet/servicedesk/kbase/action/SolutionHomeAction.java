/*
 * Opens the solutions list page after a role check, choosing the current list view and the views
 * the user may pick. A signed-in user without the ViewSolutions role is sent to AuthError. The
 * form's view name comes from the viewName request attribute, or AllSolutions when it is absent.
 * The view list and a usage record depend on whether the user is a technician.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.kbase.form.SolutionHomeForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.StoreActionsUtil;

import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SolutionHomeAction extends CommonAction
{
   public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception
   {
     // The role check runs only when a user id is known; with a null id it is skipped and the page
     // is shown.
     if(ServiceDeskUtil.getInstance().getUserId() != null)
     {
       if(!request.isUserInRole("ViewSolutions"))
       {
         return mapping.findForward("AuthError");
       }
     }
     SDResourceBundle bnd=new SDResourceBundle(request);
     try
     {
       SolutionHomeForm f = (SolutionHomeForm) form;

       if (request.getAttribute("viewName") != null)
       {
         f.setViewName((String) request.getAttribute("viewName"));
       }
       else
       {
         f.setViewName("AllSolutions");
       }
       setCurrentViewAndViewList(request);
     }
     catch (Exception e)
     {
       // Errors while setting views are printed only; the tab name is still set and success is
       // still forwarded.
       e.printStackTrace();
     }
     request.setAttribute("tabName",bnd.getString("sdp.header.solutions"));
     return mapping.findForward("success");
   }
   /**
    * Puts a sorted map of view key to localized label in defaultViews, and records a list-view
    * action for the user type.
    */
   private void setCurrentViewAndViewList(HttpServletRequest request) throws Exception
   {
     SDResourceBundle bnd=new SDResourceBundle(request);
     request.setAttribute("viewName", (String)request.getAttribute("viewName"));
     // CompareImpl sets the key order, which is the order the views are listed in.
     TreeMap viewList = new TreeMap(new CompareImpl());
     viewList.put("AllSolutions",bnd.getString("sdp.solution.listview.allsolutions"));
     // Set to 2 for every user type except Technician, which gets 1; storeAction receives this
     // number.
     int userType = 2;
     // Technicians get four views beyond AllSolutions: approved, approval pending, unapproved and
     // rejected.
     if ("Technician".equals(HdServiceDeskUtil.getInstance().getUserType()))
     {
        viewList.put("AllApprovedSolutions",bnd.getString("sdp.solution.listview.approvedsolutions"));
        viewList.put("Approval_PendingSolutions",bnd.getString("sdp.solution.listview.approvalpendingsolutions"));
        viewList.put("AllUnApprovedSolutions",bnd.getString("sdp.solution.listview.unapprovedsolutions"));
        viewList.put("RejectedSolutions",bnd.getString("sdp.solution.listview.rejectedsolutions"));
        userType = 1;
     }
      StoreActionsUtil.getInstance().storeAction("Solution ListView",null,userType);
      request.setAttribute("defaultViews",viewList);
   }
}

/*
 * Handles a solution request by filling in the solution tab's request attributes and handing the
 * request to SolutionUtil.commonExecute, which names the forward to use. With no submit action and
 * neither solID nor solutionID, it returns the home page forward without calling SolutionUtil. A
 * view stores the solution's navigation details, and addResolution forwards to a path built from
 * the mapping plus a request attribute.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SolutionAction extends CommonAction
{
   private static Logger logger = Logger.getLogger(SolutionAction.class.getName());

   public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String submitaction = request.getParameter("submitaction");
      SDRequestWrapper requestWrapper = new SDRequestWrapper(request);
      String returnTo = "showHomePage";
      try{
    	  // Errors from the parent action are printed and swallowed, so the solution handling
    	  // below still runs.
    	  super.execute(mapping, form, request, response);
      }catch(Exception ex){
    	  ex.printStackTrace();
      }
      request.setAttribute("TAB_SELECT","sdp.header.solutions");
      request.setAttribute("tabName",null);
      //Assuming viewSolution if solID is not null
      if(submitaction == null && request.getParameter("solID")!= null)
      {
        submitaction = "viewsolution";
      }
      // Only reached with a null action when solID is also absent, since solID sets the action
      // above.
      if(submitaction == null && request.getParameter("solutionID") == null)
      {
        return mapping.findForward(returnTo);
      }
      returnTo = SolutionUtil.getInstance().commonExecute(requestWrapper);
      if("viewsolution".equalsIgnoreCase(submitaction))
      {
        // solutionID wins over solID; a non-numeric value throws NumberFormatException out of
        // execute.
        Long solutionID = (request.getParameter("solutionID") !=null) ? new Long(request.getParameter("solutionID")):new Long(request.getParameter("solID"));
        CommonUtil.getInstance().setNavigationDetailsInRequest(request,"solution",solutionID);
      }
      else if("addResolution".equalsIgnoreCase(submitaction))
      {
        ActionForward af = mapping.findForward(returnTo);
        String path = af.getPath();
        // The forwardPath attribute is joined to the mapped path as text, e.g. "/a.jsp" plus
        // "?x=1" gives "/a.jsp?x=1".
        path = path + request.getAttribute("forwardPath");
        return new ActionForward(path);
      }
      return mapping.findForward(returnTo);
   }
}

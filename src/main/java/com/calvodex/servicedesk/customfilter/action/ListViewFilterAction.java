/*
 * A Struts action that opens the custom filter or advanced search page for the module named in the
 * request's module parameter. It first checks whether the current user may add filters for that
 * module and forwards to AuthError if not; otherwise it sets the header tab attribute for project,
 * task or change and picks the forward.
 */
package com.calvodex.servicedesk.customfilter.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListViewFilterAction extends Action {
	/**
	 * Maps each supported module to the cclink value passed to the customFilter page; filled once
	 * in the static block.
	 */
	private static HashMap<String,String> forwardLinksMap = new HashMap<String, String>();
	
	static{
		forwardLinksMap.put("project","ProjectListView");
		forwardLinksMap.put("task","ShowTaskDetails");
		forwardLinksMap.put("change","ChangesList");
	}
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        ActionForward newAf = null;
        Long userid = ServiceDeskUtil.getInstance().getUserId();
        String module = request.getParameter("module");
        String action = request.getParameter("action");

        if( CustomFilterUtil.getInstance().isAllowedToAddFilter(userid, module, false) ){
            if("project".equalsIgnoreCase(module)){
                request.setAttribute("TAB_SELECT", "sdp.header.projects");
            }
            else if("task".equalsIgnoreCase(module))
            {
                request.setAttribute("TAB_SELECT", "sdp.header.home");
            }
            else if("change".equalsIgnoreCase(module))
            {
                request.setAttribute("TAB_SELECT", "sdp.header.changes");
            }

            // Only the exact value advsearch selects the advanced search forward; any other or
            // missing action uses customFilter.
            if( action != null && action.equals("advsearch")){
                newAf = mapping.findForward("advsearch");
            }else{
                // The lookup is case-sensitive, so a module outside the three lowercase keys sets
                // cclink to null.
                String cclink = forwardLinksMap.get(module);
                newAf = mapping.findForward("customFilter");
                request.setAttribute("cclink", cclink);
            }
        }else{
            newAf = mapping.findForward("AuthError");
        }

        return newAf;
    }
}

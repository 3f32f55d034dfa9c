/*
 * Struts action that opens the custom filter page for a module's list view after checking that the
 * user may add filters there. It sets the header tab attribute by module. It then forwards either
 * to the advanced search view or to the custom filter view, passing a return link name taken from
 * forwardLinksMap. Users who fail the check are sent to AuthError.
 */
package com.calvodex.servicedesk.customfilter.action;

import com.adventnet.servicedesk.utils.MSPFactory;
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
	 * Maps a module name to the list view name stored as cclink; it is filled once at class load
	 * and only read afterwards.
	 */
	private static HashMap<String, String> forwardLinksMap = new HashMap<String, String>();
	static {
		forwardLinksMap.put("project", "ProjectListView");
		forwardLinksMap.put("change", "ChangesList");
        forwardLinksMap.put("accountcontract", "ViewOtherContractView");
	}
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		ActionForward newAf = null;
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		String module = request.getParameter("module");
		String action = request.getParameter("action");
		if(CustomFilterUtil.getInstance().isAllowedToAddFilter(userid, module, false)){
			if("project".equalsIgnoreCase(module)){
				request.setAttribute("TAB_SELECT","sdp.header.projects");
				// Only MSP-licensed users who are not technicians get their requester account id
				// stored in the session as WF_ACCOUNTID.
				if(ServiceDeskUtil.getInstance().isMSPLicense() && !ServiceDeskUtil.getInstance().isTechnician()){
					Long userAccount = MSPFactory.getAccountUtil().getRequesterAccount(userid);
					request.getSession().setAttribute("WF_ACCOUNTID",userAccount.toString());
				}
			}
			else if("task".equalsIgnoreCase(module)){
				request.setAttribute("TAB_SELECT","sdp.header.home");
			}
			else if("change".equalsIgnoreCase(module)){
				request.setAttribute("TAB_SELECT", "sdp.header.changes");
			}
			else if(ServiceDeskUtil.getInstance().isMSPOrSCP() && "accountcontract".equalsIgnoreCase(module)){
				if(ServiceDeskUtil.getInstance().isMSPLicense()){
					request.setAttribute("TAB_SELECT", "sdp.header.admin");
				}
				else{
					request.setAttribute("TAB_SELECT", "sdp.header.contracts");
				}
			}

			if(action!=null && action.equals("advsearch")){
				newAf = mapping.findForward("advsearch");
			}
			else{
				// Module matching above ignores case but this lookup does not, so "Project" gets a
				// tab yet a null cclink. "task" has no entry and always yields null.
				String cclink = forwardLinksMap.get(module);
				newAf = mapping.findForward("customFilter");		//No I18N
				request.setAttribute("cclink", cclink);
			}
		}
		else{
			newAf = mapping.findForward("AuthError");		//No I18N
		}
		return newAf; 
	}
}

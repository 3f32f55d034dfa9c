/*
 * Struts action for the solutions list page. It sets the form's view name from the "viewName"
 * request attribute, or to "AllSolutions" when that is absent, then builds the map of selectable
 * views and records the list-view action. Failures in that setup are printed and ignored, and the
 * tab name is still set and "success" forwarded.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.kbase.form.SolutionHomeForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.utils.StoreActionsUtil;

import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Solution Home Action class.
 * 
 */
public class SolutionHomeAction extends CommonAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		try {
			SolutionHomeForm f = (SolutionHomeForm) form;
			if(request.getAttribute("viewName")!=null){
				f.setViewName((String)request.getAttribute("viewName"));
			}else{
				f.setViewName("AllSolutions");
			}
			setCurrentViewAndViewList(request);

		} catch (Exception e) {
			e.printStackTrace();
		}
		request.setAttribute("tabName", bnd
				.getString("sdp.header.solutions"));
		return mapping.findForward("success");
	}

	private void setCurrentViewAndViewList(HttpServletRequest request) throws Exception {
		
				SDResourceBundle bnd = new SDResourceBundle(request);
				request.setAttribute("viewName", (String)request.getAttribute("viewName"));
				// Keys are view names and values are localized labels, ordered by CompareImpl
				// rather than by insertion. Every user gets "AllSolutions", and only a user type
				// of exactly "Technician" adds the four approval-state views.
				TreeMap viewList = new TreeMap(new CompareImpl());
				viewList.put("AllSolutions", bnd.getString("sdp.solution.listview.allsolutions"));
				// 2 = non-technician, 1 = technician
				int userType = 2;
				if("Technician".equals(HdServiceDeskUtil.getInstance().getUserType())){
					viewList.put("AllApprovedSolutions", bnd.getString("sdp.solution.listview.approvedsolutions"));
					viewList.put("Approval_PendingSolutions", bnd.getString("sdp.solution.listview.approvalpendingsolutions"));
					viewList.put("AllUnApprovedSolutions", bnd.getString("sdp.solution.listview.unapprovedsolutions"));
					viewList.put("RejectedSolutions", bnd.getString("sdp.solution.listview.rejectedsolutions"));
					userType = 1;
				} 
				// The user type code recorded here is 1 when the technician views were added and 2
				// otherwise.
				StoreActionsUtil.getInstance().storeAction("Solution ListView", null,userType);
				request.setAttribute("defaultViews",viewList);
	}
	
	

}

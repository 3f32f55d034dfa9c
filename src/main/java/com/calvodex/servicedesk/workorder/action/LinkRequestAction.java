/*
 * Shows a pageable list of requests from which to pick ones to link to a parent request, and on
 * submit links the chosen requests to it. After the permission checks, a submitted form has its
 * child ids checked for access and then linked with an optional comment. Next the view is chosen,
 * with a search text overriding it, and a query built for that view, user, search and parent id
 * fills the table model shown on the page. getParsedToolTip separately builds an HTML summary of
 * one request for a tooltip.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.workorder.form.LinkRequestForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LinkRequestAction extends Action{
    private Logger logger = Logger.getLogger(LinkRequestAction.class.getName());
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		String woId = request.getParameter("parentId");
		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests")) {
			return mapping.findForward("AuthError");
		}
		// Access to the parent is checked only when parentId is given. A non-numeric value makes
		// Long.valueOf throw out of execute.
		if(woId != null) {
			boolean hasAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(woId)); //No I18N
			if(!hasAccess ){
				return mapping.findForward("AuthError");
			}
		}

		LinkRequestForm lrf = (LinkRequestForm)form;
		// Only a Submit parameter equal to "submit" marks the form as submitted. Otherwise the
		// form keeps whatever submit value it already had.
		if(request.getParameter("Submit")!=null && request.getParameter("Submit").equals("submit"))
			lrf.setSubmit("submit"); //No I18N

		logger.log(Level.INFO,"Form submitted : {0}",lrf);

		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
		String select 			= request.getParameter("viewType");	//No I18N
		lrf.setViewType(select);
		lrf.getSearch();
		lrf.setParentId(woId);
		Long userId				= HdServiceDeskUtil.getInstance().getUserId();
		if(lrf.getSubmit()!=null){
			String [] childIds	= lrf.getChildId();
			// Submit and child ids are cleared on the form before linking, so they are gone
			// whether the link succeeds or fails.
			lrf.setSubmit(null);
			lrf.setChildId(null);
			logger.log(Level.INFO,"Submit button invoked.");
			Long [] childIdArray	;
			childIdArray = WorkOrderUtil.getInstance().getAsLongArray(childIds);
			try {
				ArrayList al = new ArrayList(Arrays.asList(childIdArray));
				al.add(new Long(woId));
				ArrayList wl = WorkOrderUtil.getInstance().checkUserPermissionForList(al);
				// The permission list is checked for the children plus the parent, and the
				// returned count must match exactly. With three children four entries are
				// expected, and three returned sends the user to AuthError without linking.
				if(childIds.length+1 != wl.size()){
					logger.log(Level.INFO,"User {0} does not have permission to link requests.",HdServiceDeskUtil.getInstance().getLoginName());
					return mapping.findForward("AuthError");
				}
				String linkComment = request.getParameter("linkRequestComment");
                WorkOrderUtil.getInstance().linkRequests(new Long (woId),childIdArray,userId,linkComment);
                request.setAttribute("Operation","success");
                HdServiceDeskUtil.getInstance().addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.link.success"));
			}
			catch(Exception e) {
			    String message = "Exception while linking requests to request id : " + woId;
				logger.log(Level.SEVERE,message,e);
				HdServiceDeskUtil.addFailureMessage(request,
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.link.failure"), true);
			}
		}

		CVTableModelImpl model			=	null;
		HashMap ht =	new HashMap();
		String searchStr = request.getParameter("searchText");
		lrf.setSearchText(searchStr);
		// A non-empty search text replaces the chosen view with the search view and passes the
		// text to the query under SearchStr.
		if(searchStr!=null && !"".equals(searchStr)){
			select = "SearchNWorkOrder";

			ht.put("SearchStr",searchStr);

		}
		lrf.setSearch(null);

		if(select == null)
		{
			select 			= lrf.getViewType();
		}

		// A null or blank view falls back to All_Pending_User, which is also stored on the form.
		if(select == null || "".equals(select.trim())) {
			select = "All_Pending_User";
			lrf.setViewType(select);
		}
		LinkedHashMap viewList = WorkOrderUtil.getInstance().getViewList();
		request.setAttribute("ViewList",viewList);
		if(select != null&&select.equals("SearchNWorkOrder")){
			// The search title is the result label followed by the search text in double quotes.
			request.setAttribute("ViewTitle",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.MergeReq.searchresult")+"\""+lrf.getSearchText()+"\"");
		}
		else{
			// The view name maps to a resource key. A view not present in viewList gets no title.
			String viewKey = (String) viewList.get(select);
			if(viewKey != null){
				request.setAttribute("ViewTitle",ResourcesUtil.getInstance().getResourceBundle(request).getString(viewKey));
			}
		}

		ArrayList list = WorkOrderUtil.getInstance().getListOption();
		request.setAttribute("optionsList",list);
		try{
			SelectQuery sq = WorkOrderUtil.getInstance().getSelectQuery(select,userId,ht,woId);
			model	= (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sq);
			logger.log(Level.FINE, "The table model is {0}......................:",model);
			request.setAttribute("MergeModel",model);
			// Paging bounds set as request attributes win over the fromIndex and toIndex
			// parameters, which are read only when FROM_INDEX is absent. With no bounds at all,
			// the model shows its own start and end. A from index without a to index throws in new
			// Long and ends in the failure branch.
			String fromIndex = (String)request.getAttribute("FROM_INDEX");
			String toIndex	 = (String)request.getAttribute("TO_INDEX");
			if(fromIndex ==  null ){
				fromIndex = request.getParameter("fromIndex");
				toIndex  = request.getParameter("toIndex");
			}
			if(fromIndex != null){
				model.showRange(new Long(fromIndex),new Long(toIndex));
			}else{
				model.showRange(model.getStartIndex(),model.getEndIndex());
			}
			logger.log(Level.FINE, "The model after setting show range {0}......................:",model);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in here that is {0}:", e);
			request.setAttribute("Operation", "failure");
			request.setAttribute("OperationMessage", "sdp.requests.view.link.failure");
		}
		return mapping.findForward("viewPage");
	}
	/**
	 * Builds the tooltip from the Title, Description, Category and woId properties, with labels
	 * from the request's resource bundle. A missing title or description becomes empty and a
	 * missing category becomes a dash. Category, title and description are HTML-encoded, while the
	 * id is inserted as is.
	 */
	public static String getParsedToolTip(Properties prop,javax.servlet.http.HttpServletRequest request ) throws Exception{
		String title = (String)prop.get("Title");
		String desc = (String)prop.get("Description");
		String cat = (String)prop.get("Category");
		String id = (String)prop.get("woId");
		if( desc == null ){
			desc = "";
		}
		if( cat == null ){
			cat = "-";
		}
		if( title == null ){
			title = "";
		}
		String dispTitle = "<b>"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.requestid")+" : </b> "+id+"<br>";
		dispTitle = dispTitle +"<b>"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.category")+" : </b>"+XSSEncoder.getInstance().encodeHTML(cat)+" <br>";
		dispTitle = dispTitle +"<b>"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.title")+" : </b>";
		dispTitle = dispTitle +XSSEncoder.getInstance().encodeHTML(title) + " <br>";
		dispTitle = dispTitle + "<b>"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.desc")+" :</b> ";

		dispTitle = dispTitle +XSSEncoder.getInstance().encodeHTML(desc) + "<br>";
		// The assembled HTML is passed through getTrimmedString with a limit of 500.
		dispTitle = StringUtil.getInstance().getTrimmedString(dispTitle,500);
		return dispTitle;
	}
}

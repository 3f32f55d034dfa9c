/*
 * Handles the page that links child requests to a parent request and lists candidate requests to
 * choose from. execute first checks the ModifyRequests permission. When a submit is flagged, it
 * links the form's child ids to the parentId request through WorkOrderUtil and adds a success or
 * failure message. It then settles on a view name from the search text, the viewType parameter,
 * the form, or the default "All_Pending_User". It builds a query for that view with the user id,
 * the search map and the parent id, and stores the table model under "MergeModel" with a display
 * range.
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

public class LinkRequestAction extends Action {
	private Logger logger = Logger.getLogger(LinkRequestAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception {
		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests")) {
			return mapping.findForward("AuthError");
		}
		LinkRequestForm lrf = (LinkRequestForm)form;
		// Linking below runs whenever the form's submit value is non-null, and this is one place
		// it gets set, only for the exact text "submit".
		if(request.getParameter("Submit")!=null && request.getParameter("Submit").equals("submit")){
			lrf.setSubmit("submit");
		}
		this.logger.log(Level.INFO, "Form submitted : {0}", lrf);		
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));

		String select = request.getParameter("viewType");
		lrf.setViewType(select);
		String woId = request.getParameter("parentId");
		lrf.getSearch();

		lrf.setParentId(woId);
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		if (lrf.getSubmit() != null) {
			String[] child = lrf.getChildId();
			// Submit and the child ids are cleared right after they are read, so a later render
			// that reuses this form object does not link again.
			lrf.setSubmit(null);
			lrf.setChildId(null);
			this.logger.log(Level.INFO, "Submit button invoked.");
			Long[] childIds = WorkOrderUtil.getInstance().getAsLongArray(child);
			try {
				String linkComment=request.getParameter("linkRequestComment");
				// A missing or non-numeric parentId makes the Long constructor throw here. The
				// catch then adds the failure message instead of the action failing.
				WorkOrderUtil.getInstance().linkRequests(new Long(woId), childIds, userId,linkComment);
				request.setAttribute("Operation", "success");
			        HdServiceDeskUtil.getInstance().addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.link.success"));
			} catch (Exception e) {
				String message = "Exception while linking requests to request id : " + woId;
				this.logger.log(Level.SEVERE, message, e);
				HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.link.failure"),true);
			}
		}
		CVTableModelImpl model = null;
		HashMap ht = new HashMap();
		String searchStr = request.getParameter("searchText");
		lrf.setSearchText(searchStr);
		// A non-empty search text replaces any viewType with "SearchNWorkOrder" and reaches the
		// query under the "SearchStr" key. An empty string counts as no search.
		if ((searchStr != null) && (!("".equals(searchStr)))) {
			select = "SearchNWorkOrder";
			ht.put("SearchStr", searchStr);
		}
		lrf.setSearch(null);
		// Falls back to the form's view type when neither the viewType parameter nor a search
		// supplied one.
		if (select == null) {
			select = lrf.getViewType();
		}
		// A blank or whitespace-only name becomes "All_Pending_User", written back into the form
		// so the page shows it selected.
		if ((select == null) || ("".equals(select.trim()))) {
			select = "All_Pending_User";
			lrf.setViewType(select);
		}
		LinkedHashMap viewList = WorkOrderUtil.getInstance().getViewList();
		request.setAttribute("ViewList", viewList);
		if ((select != null) && (select.equals("SearchNWorkOrder"))) {
			request.setAttribute("ViewTitle", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.MergeReq.searchresult")+"\"" + lrf.getSearchText() + "\"");
		} else {
  			// viewList maps view names to resource keys. A name missing from it leaves ViewTitle
  			// unset rather than failing.
  			String viewKey = (String)viewList.get(select);
  			if (viewKey != null) {
  				request.setAttribute("ViewTitle", ResourcesUtil.getInstance().getResourceBundle(request).getString(viewKey));
  			}
		}
		ArrayList list = WorkOrderUtil.getInstance().getListOption();
		request.setAttribute("optionsList", list);
		try {
			SelectQuery sq = WorkOrderUtil.getInstance().getSelectQuery(select,
			        userId, ht, woId);
			model = (CVTableModelImpl) HdSelectQueryUtil.getInstance()
			        .getTableModel(sq);
			this.logger.log(Level.FINE,"The table model is {0}......................:",model);
			request.setAttribute("MergeModel", model);

			// Paging bounds come from request attributes first, and from the fromIndex and toIndex
			// parameters only when FROM_INDEX is absent. A fromIndex without a toIndex makes the
			// Long parse throw and ends in the failure attributes below.
			String fromIndex = (String)request.getAttribute("FROM_INDEX");

			String toIndex = (String)request.getAttribute("TO_INDEX");
			if(fromIndex==null){
				fromIndex = (String) request
			    .getParameter("fromIndex");
				toIndex =  (String) request.getParameter("toIndex");

			}
			if (fromIndex != null) {
				model.showRange(new Long(fromIndex).longValue(),
				        new Long(toIndex).longValue());

			} else {
				// With no explicit range, the model is shown over its own start and end indexes.
				model.showRange(model.getStartIndex(),
				        model.getEndIndex());
			}
			this.logger.log(Level.FINE,"The model after setting show range {0}......................:",model);
		} catch (Exception e) {
			// A failure while building or ranging the model sets a failure state and message key,
			// yet the action still forwards to viewPage.
			this.logger.log(Level.SEVERE, "Exception in here that is {0}:", e);
			request.setAttribute("Operation", "failure");
			request.setAttribute("OperationMessage","sdp.requests.view.link.failure");

		}
		return mapping.findForward("viewPage");
	}

	/**
	 * Builds the HTML tooltip for one request: id, category, title and description, each after a
	 * localized label. A missing title or description becomes empty and a missing category becomes
	 * "-". Category, title and description pass through the HTML encoder, and the whole string
	 * goes to getTrimmedString with a limit of 500. For example, properties holding only woId and
	 * Title show "-" as the category and an empty description.
	 */
	public static String getParsedToolTip(Properties prop, HttpServletRequest request) throws Exception {
		String title = (String) prop.get("Title");
		String desc = (String) prop.get("Description");
		String cat = (String) prop.get("Category");
		String id = (String) prop.get("woId");
		if (desc == null) {
			desc = "";
		}
		if (cat == null) {
			cat = "-";
		}
		if (title == null) {
			title = "";
		}
		String dispTitle = "<b>" + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.requestid")+" : </b> " + id + "<br>";
		dispTitle = dispTitle + "<b>" + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.category")+" : </b>" + XSSEncoder.getInstance().encodeHTML(cat) + " <br>";
		dispTitle = dispTitle + "<b>" +ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.title")+" : </b>";
		dispTitle = dispTitle + XSSEncoder.getInstance().encodeHTML(title);
		dispTitle = dispTitle + " <br>";
		dispTitle = dispTitle + "<b>" + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.desc")+" :</b> ";
		dispTitle = dispTitle + XSSEncoder.getInstance().encodeHTML(desc);
		dispTitle = dispTitle + "<br>";
		dispTitle = StringUtil.getInstance().getTrimmedString(dispTitle, 500);
		return dispTitle;
	}
}

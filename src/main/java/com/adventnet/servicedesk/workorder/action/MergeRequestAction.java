/*
 * Lists the requests that a target request could be merged with, for the user's chosen view or
 * search, and forwards to the "viewPage" page. execute settles the target id, the view and any
 * search text, then publishes the view drop-down, a title and page-size choices as request
 * attributes. getSelectQuery builds the named view query and adds the merge rules: the target
 * itself is left out, a numeric search also matches that id, and service requests are narrowed by
 * catalog template. execute then keeps only parent requests, loads the table model and applies the
 * paging range.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.form.MergeRequestForm;
import com.calvodex.servicedesk.utils.ConversationUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MergeRequestAction extends Action
{
	private Logger logger = Logger.getLogger(MergeRequestAction.class.getName());

	/**
	 * Without the ModifyRequests permission this forwards to "AuthError" before the form is read
	 * or any query runs.
	 */
	public ActionForward execute(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted( request, "ModifyRequests" ) )
		{
			final String message = "User does not have sufficient privilege to edit request.";
			return mapping.findForward("AuthError");
		}
		MergeRequestForm mrf = (MergeRequestForm)form;
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
		String select = mrf.getViewType();
		String mergeId = mrf.getMergeId();
		// The woID parameter wins over the form's mergeId. The result must be a numeric id,
		// because getSelectQuery passes it to new Long outside its try block. A null or
		// non-numeric id there throws NumberFormatException, which execute logs and rethrows.
		String work_id = request.getParameter("woID");
		if(work_id==null){
			work_id = mergeId;
		}
		// The target id goes back into the form and into the ToId attribute, so the rendered page
		// and the next submit keep the same target.
		mrf.setMergeId(work_id);
		request.setAttribute("ToId",work_id);
		// The merge choice is cleared so that no earlier selection is shown as chosen on the
		// refreshed list.
		mrf.setMergeTo(null);
		CVTableModelImpl model = null;
		HashMap ht = new HashMap();
		Long userid = HdServiceDeskUtil.getInstance().getUserId();
		// The view is taken from the form first, then from the "select" parameter, and falls back
		// to Open_User.
		if(select== null){
			select = request.getParameter("select");
		}
		if(select == null){
			select = "Open_User";
		}
		mrf.setViewType(select);
		// Any non-null search value switches the query to SearchNWorkOrder. The form still keeps
		// the chosen view type, so the drop-down stays on it. The search text travels to
		// getSelectQuery under the SearchStr key of ht.
		String search = mrf.getSearch();
		if(search != null){
			select = "SearchNWorkOrder";
			String searchStr = mrf.getSearchText();
			ht.put("SearchStr",searchStr);
		}
		request.setAttribute("SelectType",select);

		//To display drop down
		LinkedHashMap viewList = new LinkedHashMap();
		viewList.put("Open_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.myopenrequests"));
		viewList.put("Onhold_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.myrequestsonhold"));
		viewList.put("All_Pending_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.allmypendingrequests"));
		viewList.put("Overdue_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.myoverduerequests"));
		viewList.put("Due_Today_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.myrequestsduetoday"));
		viewList.put("Closed_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.myclosedrequests"));
		viewList.put("All_Completed_User", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.allmycompletedrequests"));
		viewList.put("Open_System", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.openrequests"));
		viewList.put("Onhold_System", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requestsonhold"));
		viewList.put("All_Pending", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.allpendingrequests"));
		viewList.put("Overdue_System", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.overduerequests"));
		viewList.put("Overdue_System_Today", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requestsduetoday"));
		viewList.put("Unassigned_System", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.unassignedrequests"));
		viewList.put("Closed_System", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closedrequests"));
		viewList.put("All_Completed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.allcompletedrequests"));
		viewList.put("All_Requests", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.allrequests"));
		String fromProduct = ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("product.name");
		// These three views are offered only when the product.name UI setting matches this value,
		// ignoring case.
		if(fromProduct != null && fromProduct.equalsIgnoreCase("IT360")){
			viewList.put("Assigned_System", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.assignedrequests"));
			viewList.put("Unassigned_Overdue_System", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.unassignedoverduerequests"));
			viewList.put("Assigned_Overdue_System", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.assignedoverduerequests"));
		}
		viewList.put("Share_Pending", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.share.pending"));
		viewList.put("Share_All_Requests", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.share.all"));
		request.setAttribute("ViewList",viewList);
		// A search is titled with the search-result label plus the quoted text. Any other view
		// uses its label from viewList, so a view name missing from the map gives a null title.
		if(select != null && select.equals("SearchNWorkOrder")){
			request.setAttribute("ViewTitle", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.MergeReq.searchresult")+"\""+mrf.getSearchText()+"\"");
		}else{
			request.setAttribute("ViewTitle", viewList.get(select));
		}
		try
		{
			SelectQuery sq = getSelectQuery(select,userid,ht,work_id);
			Criteria existingCrit = sq.getCriteria();
			// Only requests with ISPARENT true are listed. This is ANDed onto everything
			// getSelectQuery built, so the numeric-id search match is limited to parent requests
			// as well.
			Criteria crit = new Criteria( Column.getColumn("wo","ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL); 
			existingCrit = (existingCrit!=null) ? existingCrit.and(crit): crit;
			sq.setCriteria(existingCrit);
			model = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sq);
			logger.log(Level.FINE,"The model in here  is {0}......................:",model);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in here that is {0}:",e);
			// The exception is rethrown after logging, so a query failure ends the action instead
			// of showing an empty list.
			System.out.println("Exception in here");
			throw e;
		}
		String fromIndex = null;
		String toIndex = null;
		request.setAttribute("MergeModel",model);
		// Range attributes already set on the request take precedence over the fromIndex and
		// toIndex parameters. toIndex always comes from the same source as fromIndex and must be
		// numeric whenever fromIndex is present.
		fromIndex = (String) request.getAttribute("FROM_INDEX");
	    toIndex = (String) request.getAttribute("TO_INDEX");
		if(fromIndex==null)
		{
			 fromIndex = request.getParameter("fromIndex");
			 toIndex = request.getParameter("toIndex");
		}
		if (fromIndex != null) {
	            //Range is selected.
	            model.showRange(new Long(fromIndex), new Long(toIndex));
	      }
		else
		{
			  //First time request is processed.
	          model.showRange(model.getStartIndex(), model.getEndIndex());
		}

		// These are the page-size choices offered with the list.
		ArrayList list = new ArrayList();
		list.add(new Integer(10));
		list.add(new Integer(25));
		list.add(new Integer(50));
		list.add(new Integer(100));
		list.add(new Integer(200));
		request.setAttribute("optionsList",list);

		return mapping.findForward("viewPage");
	}

	/**
	 * Returns null for a null view name. Otherwise the view's own criteria are ANDed with the
	 * merge rules and replace the query's criteria. work_id must parse as a Long.
	 */
	public SelectQuery getSelectQuery(String viewName,Long userID,HashMap hash,String work_id) throws Exception
	{
		ViewData viewData = null;
		if (viewName == null)
		{
			return null;
		}
		logger.log(Level.FINE,"Before getting viewData");
		HashMap values = new HashMap();
		logger.log(Level.FINE, "UserID : {0}", userID);
		// USER_ID is sent with every view except SearchNWorkOrder, whose values map is replaced
		// further down.
		values.put("USER_ID", userID);
		// ENDTIME is today at 23:59:59 in the default time zone. The millisecond field is not
		// reset, so it keeps the current one. For example, at 14:30:12.345 ENDTIME is today
		// 23:59:59.345 and CURRENTTIME is that moment.
		if (viewName.equals("Overdue_System_Today"))
		{
			Calendar cal = new GregorianCalendar(Locale.US);
			int day = cal.get(Calendar.DATE);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			Calendar cal1 = new GregorianCalendar(Locale.US);
			cal1.set(year,month,day,23,59,59);
			Date dt1 = cal1.getTime();
			long timeMillis = dt1.getTime();
			values.put("ENDTIME", new Long(timeMillis));
			values.put("CURRENTTIME", new Long(System.currentTimeMillis()));
		}
		else if (viewName.equals("Due_Today_User"))
		{
			Calendar cal = new GregorianCalendar(Locale.US);
			int day = cal.get(Calendar.DATE);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			Calendar cal1 = new GregorianCalendar(Locale.US);
			cal1.set(year,month,day,23,59,59);
			cal1.set(Calendar.MILLISECOND,999);
			Date dt1 = cal1.getTime();
			long timeMillis = dt1.getTime();
			values.put("ENDTIME", new Long(timeMillis));

			Calendar cal2 = new GregorianCalendar(Locale.US);
			cal2.set(year,month,day,00,00,00);
			cal2.set(Calendar.MILLISECOND,0);
			Date dt2 = cal2.getTime();
			long timeMillis1 = dt2.getTime();
			values.put("CURRENTTIME", new Long(timeMillis1));
			values.put("USER_ID", userID);
		}
		else if(viewName.equals("SearchNWorkOrder")){
			// The search map holds only SearchStr, so the search view gets no USER_ID.
			values = hash;
		}
		SelectQuery sq=HdSelectQueryUtil.getInstance().getSelectQuery(viewName,values);
		Criteria c1 = sq.getCriteria();
		// The target request is never offered as a merge candidate for itself.
		Criteria c2 = new Criteria(Column.getColumn("wo","WORKORDERID"),new Long(work_id),QueryConstants.NOT_EQUAL);
		if(c1!=null){
			c2 = c1.and(c2);
		}
		String SearchWorkOrderID=null;
		Criteria c3 = null;
		try
		{
			SearchWorkOrderID = (String)values.get("SearchStr");
			if(SearchWorkOrderID!=null){
				// Numeric search text also matches that exact request id. The OR sits outside both
				// the view criteria, so this id is listed whatever the view returns, unless it is
				// the target request itself. Non-numeric text only adds a log entry.
				c3=new Criteria(Column.getColumn("wo","WORKORDERID"),new Long(SearchWorkOrderID),QueryConstants.EQUAL);
				c3 = c3.and(new Criteria(Column.getColumn("wo","WORKORDERID"),new Long(work_id),QueryConstants.NOT_EQUAL));
				c2 = c2.or(c3);
			}
		}
        catch(NumberFormatException nfe)
		{
			// Non-numeric text is logged at FINE level and leaves c2 without the id match.
			logger.log(Level.FINE, "Search string is not numeric.So it is not included in the workorderid search criteria.");
		}
		catch(Exception e)
		{
            logger.log(Level.SEVERE, "Merge Request-Exception while trying to search requests with the search string", e);
		}
		// For a service request, a candidate must either have IS_CATALOG_TEMPLATE false or be a
		// catalog-template request with the same TEMPLATEID as the target. This is ANDed after the
		// search OR, so it applies to the numeric-id match too. A null templateId from the
		// target's data object is passed into the criterion unchanged.
		if(HdServiceDeskUtil.getInstance().isServiceRequest(new Long(work_id)))
		{
			ArrayList<String> escapeList =new ArrayList<String>();
			escapeList.add("ServiceCatalog_Fields");
			escapeList.add("WorkOrder_Threaded");
			escapeList.add("WorkOrderToDescription");
			escapeList.add("WorkOrderStates");
			DataObject woDO = ConversationUtil.getInstance().getWorkOrderPersonality(new Long(work_id), escapeList);
			Long templateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
			Criteria c4 = new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.TRUE,QueryConstants.EQUAL);
			Criteria c5 = new Criteria(Column.getColumn("wo","TEMPLATEID"),templateId,QueryConstants.EQUAL);
			c4 = c4.and(c5);
			Criteria c6 = new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.FALSE,QueryConstants.EQUAL);
			c4 = c4.or(c6);
			c2 = c2.and(c4);
		}
		// The combined criteria replace the view's original criteria, which were already folded
		// into c2 above.
		sq.setCriteria(c2);
		return sq;
	}
}

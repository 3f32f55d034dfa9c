/*
 * Serves the advanced search page for requests. Users whose type is null or "Requester" get the
 * AuthError forward with a localized message. Everyone else gets request attributes for module 1's
 * filter columns and, outside MSP licensing, the technician list. When the form carries a search
 * filter, the shared search helper builds the search first. The helper's cached query id is read
 * only after that and mapped to a filter id, so the page can open the matching saved view.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.CustomFilterForm;
import com.calvodex.servicedesk.workorder.util.WOAdvancedSearchUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WOAdvancedSearchAction extends Action{
	
	private Logger logger = Logger.getLogger(WOAdvancedSearchAction.class.getName());
    
    /**
     * Search helper fetched once per action instance and used both to build a search and to read
     * back its cached query id.
     */
    private WOAdvancedSearchUtil woSearchUtil =  WOAdvancedSearchUtil.getInstance();

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)throws Exception {
		
		Locale locale = ResourcesUtil.getInstance().getLocale(request);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		String userType = HdServiceDeskUtil.getInstance().getUserType();
		// A null user type fails this test as well, so it takes the AuthError branch just like a
		// requester.
		if(userType != null && !userType.equals("Requester")){
			CustomFilterForm filterForm = (CustomFilterForm)form;
			
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
	
			// The module id is kept as a string for the request attribute and parsed to a number
			// for the form and the column lookup.
			String mid = "1";
			filterForm.setModuleID(new Long(mid));
			request.setAttribute("filter_columns", WorkOrderUtil.getInstance().getColumnDetailsForFilter(Integer.parseInt(mid),locale));
			request.setAttribute("moduleID", mid);
	
			String searchFilter = filterForm.getSearchFilter();
			String searchHideFilter = filterForm.getSearchHideFilter();
			
			String operation = null;
			// Either field being non-null, even an empty string, marks the call as a search; the
			// hide-filter field also asks the page to hide the filter panel.
			if(searchFilter != null || searchHideFilter != null){
				operation = "Search";
				if(searchHideFilter != null){
					request.setAttribute("hideFilter", "true");
				}
				
			}
			
			// With sites found for the user, technicians are limited to those site keys and the
			// sites are exposed; otherwise every technician is listed.
			if(!HdServiceDeskUtil.getInstance().isMSPLicense()) {
				Long userID = HdServiceDeskUtil.getInstance().getUserId();
				Map sites = HdServiceDeskUtil.getInstance().getUserSites(userID);
				Map techs = null;
				
				if(sites != null){
					request.setAttribute("userSites", sites);
					techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false);
				}
				else{
					techs = HdServiceDeskUtil.getInstance().getAllTechnician();
				}
				HdServiceDeskUtil.getAsArrayList(techs, request, "technicianArrayList");
			}	
			
			if(operation != null && operation.equals("Search")){
				woSearchUtil.createCVSQL(request,filterForm);
			}
			// Read even when no search was built in this request.
			Long queryID = woSearchUtil.getAdvSearchCacheInfo();
			if(queryID != null){
				Long filterId =woSearchUtil.getFilterIDFromQID(queryID);
				if(filterId != null){
					// The view name is the filter id plus a suffix, e.g. filter id 42 gives
					// "42_MyView".
					request.setAttribute("viewName",filterId+"_MyView");
				}
			}
			request.setAttribute("forwardedFrom" , "advancedsearch");
			return mapping.findForward("success");
		}
		
		else{
			request.setAttribute("ErrorMsg",bnd.getString("sdp.common.header.autherror") );
			return mapping.findForward("AuthError");
		}
		
		
	}

	
	/**
	 * Same column lookup as execute; a non-numeric mid throws NumberFormatException from the
	 * parse.
	 */
	protected HashMap getAdvColumnDetails(String mid,Locale locale) throws Exception
	{
		return  WorkOrderUtil.getInstance().getColumnDetailsForFilter(Integer.parseInt(mid),locale);
	}
	
}

/*
 * Prepares the configuration-item association picker. It checks access, then settles each input by
 * taking the form value first and the request parameter second, and writes the results as request
 * attributes before forwarding to "associateCI". Change-module callers without asset configuration
 * rights, and requesters when the SHOWWSOFREQINSS setting is on, are sent to "AuthError" before
 * any attribute is set. Under an MSP licence, CI type names are replaced with localized
 * product-type labels and sites come from the session's account; otherwise the site source depends
 * on the user type.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.form.AssociateCIListForm;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Fills request attributes for the CI association picker and forwards to "associateCI". Any
 * failure is logged and rethrown.
 */
public class AssociateCIListAction extends CommonAction {

	private static Logger logger = Logger.getLogger(AssociateCIListAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ActionForward toReturn = null;
		
		try {
			
			Long loggedInUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			String userType = ServiceDeskUtil.getInstance().getUserType(loggedInUserId);
			
			AssociateCIListForm aclForm = (AssociateCIListForm) form;
			String module = aclForm.getModule();
			if(module == null) {
				module = request.getParameter("module");
			}
			
			if("change".equalsIgnoreCase(module)) {
				
	    		if(!AccessTheChange.getInstance().isAssetConfigurableForUser()) {
	    			return mapping.findForward("AuthError");
	    		}
	    	}
			
			// The cast unboxes the config value, so a null from getDefaultConfigValue throws here,
			// and the outer catch logs and rethrows it.
			boolean restrictOtherAssetToRequester = (Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
				
			if ("Requester".equalsIgnoreCase(userType) && restrictOtherAssetToRequester) {
				return mapping.findForward("AuthError");
			}
			
			SDResourceBundle bnd = new SDResourceBundle(request);
			String siteIDStr = aclForm.getSiteID();
			String category = aclForm.getCategory();
			String selectedCICount = aclForm.getSelectedCICount();
			String parentElement1 = aclForm.parentElement1();
			Long userID = null;
			Long siteID = null;
			Long ciTypeID = null;
			Boolean showUserFilter = false;
			Boolean showDeptFilter = false;
			Boolean showNoSiteFilter = true;
			
			if(selectedCICount == null)
			{
				selectedCICount = request.getParameter("selectedCount");
			}
			
			// A missing session attribute, or one that is not a Long, leaves userID null, which
			// hides both the user and department filters.
			try
			{
				userID = (Long) request.getSession().getAttribute("userID");
			}
			catch(Exception e)
			{
			}
			
			if(userID != null)
			{
				showUserFilter = true;
				// The department filter is shown only when the session user has a department.
				showDeptFilter = (DBUtilities.getInstance().getDepartmentOfRequester(userID) != null)?true:false;
			}
			
			if(siteIDStr == null)
			{
				siteIDStr = request.getParameter("siteID");
			}
			
			// The literal text "null" is treated like an absent site; a value that cannot be
			// parsed is swallowed and also leaves siteID null.
			if(siteIDStr != null && !"null".equals(siteIDStr))
			{
				try
				{
					siteID = Long.parseLong(siteIDStr);
				}
				catch(Exception e)
				{
				}
			}
			if(category == null)
			{
				category = request.getParameter("category");
			}
			// With no category from either the form or the request, the user's own assets are
			// listed.
			if(category == null)
			{
				category = "userasset";
			}
			// Any other category is taken as a CI type id. For example, "5" gives category
			// "typewiseasset" and ciTypeID 5, while non-numeric text still selects "typewiseasset"
			// but with a null ciTypeID.
			if("userasset".equals(category) || "deptasset".equals(category))
			{
				request.setAttribute("category", category);
			}
			else
			{
				request.setAttribute("category", "typewiseasset");
				try
				{
					ciTypeID = Long.parseLong(category);
				}
				catch(Exception e)
				{
				}
				request.setAttribute("ciTypeID", ciTypeID);					
			}
			
			request.setAttribute("module", module);
			
			if(parentElement1 == null)
			{
				parentElement1 = request.getParameter("parentElement1");
			}
			request.setAttribute("parentElement1", parentElement1);
			
			HashMap<Long, String> ciTypes = HdCMDBUtil.getInstance().getAllAssetCITypes();
			
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				// Overwriting values while iterating over keySet only rewrites existing keys, so
				// the map is not structurally changed. "Access Point" becomes "AccessPoint" before
				// the key sdp.msp.productType.<name> is looked up; when the bundle lacks that key,
				// the name is kept with only that change.
				Iterator<Long> itr = ciTypes.keySet().iterator();
				while (itr.hasNext()) {
					Long key = itr.next();
					String value = ciTypes.get(key);
					if("Access Point".equals(value)){
						value = "AccessPoint";
					}
					try {
						value = bnd.getString("sdp.msp.productType." + value);
					} catch (Exception e) {
						logger.log(Level.FINE, "No i18n keys found for "+value+"proceeding with default value");
					}
					ciTypes.put(key, value);
				}
			}			
			
			ServiceDeskUtil.getAsArrayList(ciTypes, request, "ciTypesList");
			
			Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
			Map sites = null;
			String uType = ServiceDeskUtil.getInstance().getUserType();
			
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				showNoSiteFilter = false;
				// Under an MSP licence the no-site option is hidden and sites come from the
				// account id stored in the session as WF_ACCOUNTID; that attribute must be
				// present, or toString throws.
				Long accountId = Long.valueOf(request.getSession().getAttribute("WF_ACCOUNTID").toString());
				sites = MSPFactory.getAccountUtil().getSitesForAccount(accountId, loggedUserID);
			} else if ("Requester".equals(uType)) {
				sites = ServiceDeskUtil.getInstance().getAllSite();
			} else {
				sites = HdServiceDeskUtil.getInstance().getTechnicianSites(loggedUserID);
			}

			// For the change and workorder modules, a site id of 0 with no site name is labelled
			// with the localized no-site text.
			String siteName = ServiceDeskUtil.getInstance().getSiteName(siteID);
			if (("change".equalsIgnoreCase(module) || "workorder".equalsIgnoreCase(module)) && siteName == null && siteID != null && siteID.equals((long) 0)) {
				siteName = bnd.getString("sdp.admin.technician.addtechnician.nosite");
			}
			ServiceDeskUtil.getAsArrayList(sites, request, "avlSiteList");
			request.setAttribute("showUserFilter", showUserFilter);
			request.setAttribute("showDeptFilter", showDeptFilter);
			request.setAttribute("showNoSiteFilter", showNoSiteFilter);
			request.setAttribute("siteID", siteID);
			request.setAttribute("siteName", siteName);
			request.setAttribute("chosenCIs", aclForm.getChosenCIs());
			request.setAttribute("selectedCount", selectedCICount);
			toReturn = mapping.findForward("associateCI");
			
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception Listing associated CI's" + ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}

		return toReturn;
	}
}

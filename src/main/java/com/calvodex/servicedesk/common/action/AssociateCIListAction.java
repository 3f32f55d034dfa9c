/*
 * Prepares the page for choosing configuration items to associate with a record. It first checks
 * that the caller may see assets in this module. It then reads user, site, category, selection
 * count and parent element from the form, falling back to request parameters when a form field is
 * null, and converts the IDs to Longs. Finally it loads CI types and the sites the caller may pick
 * from, publishes every value and filter flag as a request attribute, and forwards to associateCI,
 * or to AuthError when access is refused.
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

public class AssociateCIListAction extends CommonAction{

	private static Logger logger = Logger.getLogger(AssociateCIListAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)throws Exception {

		ActionForward toReturn = null;
		try{
			Long loggedInUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			String userType = ServiceDeskUtil.getInstance().getUserType(loggedInUserId);
			
			AssociateCIListForm aclForm = (AssociateCIListForm) form;
			String module = aclForm.getModule();
			if(module==null)
			{
				module = request.getParameter("module");
			}
			// Change-module lists need asset configuration permission; other modules skip this
			// check.
			if("change".equalsIgnoreCase(module) && !AccessTheChange.getInstance().isAssetConfigurableForUser())
			{
				return mapping.findForward("AuthError");
			}
			
			// When this default configuration flag is true, requesters are refused the list
			// entirely; other user types are not affected by it.
			boolean restrictOtherAssetToRequester = (Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
			if("Requester".equalsIgnoreCase(userType) && restrictOtherAssetToRequester)
			{
				return mapping.findForward("AuthError");
			}
			SDResourceBundle bnd = new SDResourceBundle(request);
			String userIDStr = aclForm.getUserID();
			String siteIDStr = aclForm.getSiteID();
			String category = aclForm.getCategory();
			String selectedCICount = aclForm.getSelectedCICount();
			String parentElement = aclForm.parentElement();

			Long userID = null;
			Long siteID = null;
			Long ciTypeID = null;

			// By default there is no user or department filter and the no-site filter is shown;
			// the no-site filter is hidden later under an MSP license.
			Boolean showUserFilter = false;
			Boolean showDeptFilter = false;
			Boolean showNoSiteFilter = true;

			if(selectedCICount==null)
			{
				selectedCICount = request.getParameter("selectedCount");
			}

			if(userIDStr == null)
			{
				userIDStr = request.getParameter("userID");
			}
			// The literal string null counts as absent, and a value that fails to parse leaves
			// userID null without error, so userID=abc behaves like no user; siteID below follows
			// the same rule.
			if(userIDStr != null && !"null".equals(userIDStr))
			{
				try
				{
					userID = Long.parseLong(userIDStr);
				}
				catch(Exception ex){
				}
			}
			if(userID != null)
			{
				showUserFilter = true;
				// The department filter appears only when the chosen user has a department.
				showDeptFilter = (DBUtilities.getInstance().getDepartmentOfRequester(userID)!=null);
			}

			if(siteIDStr == null)
			{
				siteIDStr = request.getParameter("siteID");
			}
			if(siteIDStr != null && !"null".equals(siteIDStr))
			{
				try
				{
					siteID = Long.parseLong(siteIDStr);
				}
				catch(Exception ex){
				}	
			}

			if(category == null)
			{
				category = request.getParameter("category");
			}
			// With no category from the form or the request, the user-asset view is shown.
			if(category == null)
			{
				category="userasset";
			}
			if("userasset".equals(category) || "deptasset".equals(category))
			{
				request.setAttribute("category",category);
			}
			else
			{
				// Any other category is taken as a CI type ID: category 12 gives typewiseasset
				// with ciTypeID 12, while a non-numeric category still gives typewiseasset but
				// with a null ciTypeID.
				request.setAttribute("category","typewiseasset");
				try
				{
					ciTypeID = Long.parseLong(category);
				}
				catch(Exception ex){
				}
				request.setAttribute("ciTypeID",ciTypeID);
			}
			
			request.setAttribute("module",module);
			if(parentElement == null)
			{
				parentElement = request.getParameter("parentElement");
			}
			request.setAttribute("parentElement",parentElement);

			HashMap<Long,String> ciTypes = HdCMDBUtil.getInstance().getAllAssetCITypes();
			// Under an MSP license each CI type name is replaced by its sdp.msp.productType
			// resource label, and a missing label keeps the original name. Only values of existing
			// keys are replaced while iterating keySet, so the map's structure does not change and
			// the iteration stays valid.
			if(ServiceDeskUtil.getInstance().isMSPLicense())
			{
				Iterator<Long> itr = ciTypes.keySet().iterator();
				while(itr.hasNext())
				{
					Long key = itr.next();
					String value = ciTypes.get(key);
					// The resource key uses this type name without its space.
					if("Access Point".equals(value))
					{
						value="AccessPoint";
					}
					try{
						value=bnd.getString("sdp.msp.productType."+value);
					}
					catch(Exception e)
					{
						logger.log(Level.FINE,"No i18n keys found for "+value+ "proceeding with default value");
					}
					ciTypes.put(key,value);
				}
			}
			ServiceDeskUtil.getAsArrayList(ciTypes,request,"ciTypesList");
			Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
			
			Map sites = null;
			String uType = ServiceDeskUtil.getInstance().getUserType();

			// Available sites depend on licensing and role: MSP users get the sites of the account
			// held in the WF_ACCOUNTID session attribute, requesters get all sites, and others get
			// only their technician sites.
			if(ServiceDeskUtil.getInstance().isMSPLicense())
			{
				showNoSiteFilter = false;
				Long accountId = Long.valueOf(request.getSession().getAttribute("WF_ACCOUNTID").toString());
				sites = MSPFactory.getAccountUtil().getSitesForAccount(accountId,loggedUserID);
			}
			else if("Requester".equals(uType))
			{
				sites = ServiceDeskUtil.getInstance().getAllSite();
			}
			else
			{
				sites = HdServiceDeskUtil.getInstance().getTechnicianSites(loggedUserID);
			}
			ServiceDeskUtil.getAsArrayList(sites,request,"avlSiteList");

			request.setAttribute("showUserFilter",showUserFilter);
			request.setAttribute("showDeptFilter",showDeptFilter);
			request.setAttribute("showNoSiteFilter",showNoSiteFilter);
			request.setAttribute("userID",userID);
			request.setAttribute("siteID",siteID);
			// The site name is looked up from the parsed siteID, which is null when no usable site
			// was given.
			request.setAttribute("siteName",ServiceDeskUtil.getInstance().getSiteName(siteID));
			request.setAttribute("chosenCIs",aclForm.getChosenCIs());
			request.setAttribute("selectedCount",selectedCICount);
			toReturn = mapping.findForward("associateCI");
		}
		catch(Exception ex){
			// Any failure is logged and rethrown.
			logger.log(Level.SEVERE,"Exception Listing associated CI's"+ ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}
		// Reached only on success, when toReturn holds the associateCI forward.
		return toReturn;
	}
}

/*
 * A Struts action that prepares the page for picking configuration items to associate. It turns
 * requesters away when a configuration flag restricts them, then reads user, site, category and
 * selected count from the form, falling back to request parameters. It parses the ids, works out
 * which filters to show, loads CI types and sites, and stores all of it in request attributes
 * before forwarding to "associateCI".
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.form.AssociateCIListForm;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AssociateCIListAction extends CommonAction{

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		ActionForward toReturn = null; 
		try{ 
			Long loggedInUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			String userType = ServiceDeskUtil.getInstance().getUserType(loggedInUserId);
			boolean restrictOtherAssetToRequester = (Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
			// Requesters are sent to "AuthError" only when the SHOWWSOFREQINSS flag is on; other
			// user types pass this check.
			if("Requester".equalsIgnoreCase(userType) && restrictOtherAssetToRequester){
				return mapping.findForward("AuthError");
			}
			SDResourceBundle bnd = new SDResourceBundle(request);
			AssociateCIListForm aclForm = (AssociateCIListForm)form;
			String userIDStr = aclForm.getUserID();
			String siteIDStr = aclForm.getSiteID();
			String category = aclForm.getCategory();
			String selectedCICount = aclForm.getSelectedCICount();
			Long userID = null;
			Long siteID = null;
			Long ciTypeID = null;
			Boolean showUserFilter = false;
			Boolean showDeptFilter = false;
			Boolean showNoSiteFilter = false;
			// Form fields take precedence here and for the user, site and category below; a
			// request parameter is read only when the form field is null.
			if(selectedCICount == null){
				selectedCICount = request.getParameter("selectedCount");
			}
			if(userIDStr == null){
				userIDStr = request.getParameter("userID");
			}
			// The literal string "null" or text that does not parse leaves userID null, which
			// hides both the user and department filters.
			if(userIDStr != null && !"null".equals(userIDStr)){
				try{
					userID = Long.parseLong(userIDStr);
				}
				catch(Exception ex){
					//Not an valid login id
				}
			}
			if(userID != null){
				showUserFilter = true;
				// The department filter is offered only when the requester has a department.
				showDeptFilter = (DBUtilities.getInstance().getDepartmentOfRequester(userID) != null);
			}
			if(siteIDStr == null){
				siteIDStr = request.getParameter("siteID");
			}
			if(siteIDStr != null && !"null".equals(siteID)){
				try{
					siteID = Long.parseLong(siteIDStr);
				}
				catch(Exception ex){}
			}
			if(category == null){
				category = request.getParameter("category");
			}
			if(category == null){
				category = "userasset";
			}
			if("userasset".equals(category) || "deptasset".equals(category)){
				request.setAttribute("category",category);
			}
			else{
				// Any other category is taken as a CI type id; if it does not parse, ciTypeID
				// stays null and is still set on the request.
				request.setAttribute("category","typewiseasset");
				try{
					ciTypeID = Long.parseLong(category);
				}
				catch(Exception ex){}
				request.setAttribute("ciTypeID",ciTypeID);
			}
			//Get available CI types
			HashMap<Long,String> ciTypes = HdCMDBUtil.getInstance().getAllAssetCITypes();
			// Under an MSP license each CI type name is replaced by its label from the resource
			// bundle key "sdp.msp.productType." plus the name, so "Access Point" looks up
			// "sdp.msp.productType.AccessPoint". Putting new values for existing keys while
			// iterating does not change the map's structure, so the iterator stays valid.
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				Iterator<Long> itr = ciTypes.keySet().iterator();
				while(itr.hasNext()){
					Long key = itr.next();
					String value = ciTypes.get(key);
					if("Access Point".equals(value)){
						value = "AccessPoint";
					}
					value = bnd.getString("sdp.msp.productType."+value);
					ciTypes.put(key,value);
				}
			}
			ServiceDeskUtil.getAsArrayList(ciTypes,request,"ciTypesList");
			
			Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
			Map sites = null;
			String uType = ServiceDeskUtil.getInstance().getUserType();
			// Requesters get every site, and the no-site filter only without an MSP license; other
			// users get only the sites of the logged-in technician.
			if("Requester".equals(uType)){
				showNoSiteFilter = !ServiceDeskUtil.getInstance().isMSPLicense();
				sites = ServiceDeskUtil.getInstance().getAllSite();
			}
			else{
				sites = HdServiceDeskUtil.getInstance().getTechnicianSites(loggedUserID);
			}
			ServiceDeskUtil.getAsArrayList(sites,request,"avlSiteList");
			
			request.setAttribute("showUserFilter",showUserFilter);
			request.setAttribute("showDeptFilter",showDeptFilter);
			request.setAttribute("showNoSiteFilter",showNoSiteFilter);
			request.setAttribute("userID",userID);
			request.setAttribute("siteID",siteID);
			request.setAttribute("siteName", ServiceDeskUtil.getInstance().getSiteName(siteID));
			request.setAttribute("chosenCIs",aclForm.getChosenCIs());
			request.setAttribute("selectedCount",selectedCICount);
			toReturn = mapping.findForward("associateCI");
		}
		catch(Exception ex){
			throw ex;
		}
		return toReturn;
	}
}

/*
 * Prepares the request attributes for a change's detail page. It loads the change by CHANGEID,
 * adds the change to the logged-in user's recent items, and places navigation details in
 * NAV_DETAILS. Those details hold the session's CHID_LIST, the detail URL and the current id, for
 * moving through a list of changes.
 */
package com.adventnet.servicedesk.change.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChangeDetailsController extends SDTableRetrieverAction
{
	private static Logger logger = Logger.getLogger(ChangeDetailsController.class.getName());
	/**
	 * Purpose of this method is to update the viewModel needed for change 
	 * details, similar to SDTableRetrieverAction's updateViewModel() for tableviews.
	 * 
	 * @param viewCtx the ViewContext
	 */
	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
		HttpServletRequest req = viewCtx.getRequest();
		HashMap props = new HashMap();
		
		// CHANGEID must be a numeric string, because it is later turned into a Long.
		String changeId = req.getParameter("CHANGEID");
		HdServiceDeskUtil sUtil  = HdServiceDeskUtil.getInstance();
		CMSubmission cmSubmn = CMSubmission.getInstance();
		DataObject dataObject = cmSubmn.getChangeDO(changeId);
		
		// An empty change DataObject ends the method early, so no recent-item update happens and
		// neither NAV_DETAILS nor PROBLEM_DETAILS is set.
		if(dataObject.isEmpty()){
			return ;
		}
		
		if( sUtil.getLoggedInUserID( req) != null)
		{
			sUtil.updateRecentItemsList(new Long(changeId), "Change", sUtil.getLoggedInUserID( req));
		}		
		HashMap navDetailsMap = new HashMap();
		// The list may be null when the session lacks CHID_LIST; LIST then maps to null.
		ArrayList list = (ArrayList) req.getSession().getAttribute("CHID_LIST");
		String navURL = "/ChangeDetails.do?";
		navDetailsMap.put("LIST", list);
		navDetailsMap.put("URL", navURL);
		navDetailsMap.put("PARAM", "CHANGEID");
		navDetailsMap.put("ID", new Long(changeId));

		req.setAttribute("NAV_DETAILS", navDetailsMap);
		// PROBLEM_DETAILS is always an empty map here.
		req.setAttribute("PROBLEM_DETAILS", props);
		logger.log(Level.FINE,"updateViewModel(): The navigation details "+navDetailsMap);
	}//end of updateViewModel(ViewContext vc)
	
	/**
	 * Encodes the product name for HTML; if the encoding throws, it falls back to the raw name.
	 */
	public String getTitle(ViewContext vc)
    {
       try
       {
			return XSSEncoder.getInstance().encodeHTML(SDDataManager.getInstance().getProductName());
		}
		catch(Exception e)
		{
			return SDDataManager.getInstance().getProductName();
		}
    }  
	
}

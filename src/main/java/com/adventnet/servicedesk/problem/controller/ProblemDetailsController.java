/*
 * Prepares the data for a problem's details page. After checking that the problem module is
 * enabled, it loads the problem's data object and turns it into a property map. It records the
 * problem in the user's recent items and collects its general attachments and user-defined field
 * values. The result goes into the request as PROBLEM_DETAILS, with navigation details as
 * NAV_DETAILS.
 */
package com.adventnet.servicedesk.problem.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ProblemDetailsController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(ProblemDetailsController.class.getName());
	
	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception{
	    
		HttpServletRequest req = viewCtx.getRequest();
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(req);
		// With the module disabled the page receives only an error message and the module name,
		// and no problem data is loaded.
		if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
			req.setAttribute("ErrorMsg", bnd.getString("sdp.problem.license.error"));
			req.setAttribute("module", "Problem");
			return;
		}
		HashMap props = new HashMap();
	    String problemId = req.getParameter("PROBLEMID");
		
	    HdServiceDeskUtil sUtil = HdServiceDeskUtil.getInstance();
	    ProblemManagementUtil pmUtil = ProblemManagementUtil.getInstance();

	    DataObject dataObject = pmUtil.getProblemDO(problemId);
	    
	    // An unknown problem yields an empty data object, and the method returns before setting
	    // PROBLEM_DETAILS or NAV_DETAILS.
	    if(dataObject.isEmpty())
	    {
	        return;
	    }
	    
	    HashMap probRow = pmUtil.getProblemDetails(dataObject, req);
	    props.put("DATAOBJECT", dataObject);
	    props.put("PROPS", probRow);

	    // Recent items are tracked only for a logged-in user; here and below problemId must parse
	    // as a long, since new Long throws NumberFormatException otherwise.
	    if(sUtil.getLoggedInUserID(req) != null){
	    	sUtil.updateRecentItemsList(new Long(problemId), "Problem", sUtil.getLoggedInUserID(req));
	    }
	    
	    if(dataObject.containsTable("SDeskAttachment")){
	    	ArrayList attachments = new ArrayList();
			Iterator iter = dataObject.getRows("SDeskAttachment");
			while(iter.hasNext())
			{
			    Row current = (Row) iter.next();
			    Long attId = (Long)current.get("ATTACHMENTID");
			    Criteria crit = new Criteria(Column.getColumn("ProblemFileAttachment", "ATTACHMENTID"), attId, QueryConstants.EQUAL);
			    // Each attachment row is matched to its ProblemFileAttachment row by ATTACHMENTID,
			    // and only rows whose MODULE is GENERAL are listed; the code expects every
			    // attachment to have such a row.
			    Row attRow = dataObject.getRow("ProblemFileAttachment", crit);
			    String type = (String)attRow.get("MODULE");
			    if(type.equals("GENERAL"))
			    {
					HashMap dets = new HashMap();
					dets.put("ID", current.get("ATTACHMENTID"));
					dets.put("FileName",(String) current.get("ATTACHMENTNAME"));
					dets.put("FilePath",(String)  current.get("ATTACHMENTPATH"));
					String tKey = (String) current.get("ATTACHMENTKEY");
					// A row without a stored key gets one from AttachmentUtil, which is given the
					// data object and the row.
					if(tKey==null){ tKey = AttachmentUtil.getInstance().updateAttachmentKey(dataObject, current); }
					dets.put("FileKey",tKey );
					Long losize = (Long) current.get("ATTACHMENTSIZE");
					// The stored size is split into a display size and a unit, both kept as
					// strings.
					Hashtable map = AttachmentUtil.getInstance().getFormattedAttachmentSize(losize );
					dets.put("size", map.get("size").toString());
					dets.put("units",map.get("units").toString());
					attachments.add(dets);
			    }
			}
			// ATTACHMENTS is set only when the data object holds the SDeskAttachment table, so the
			// page must treat its absence as having no attachments.
			props.put("ATTACHMENTS", attachments);
	    }
	    
	    
		ArrayList udfFields = ProblemAndChangeUtil.getInstance().getUDFValues("Problem", dataObject, req);
		props.put("UDF_FIELDS", udfFields);
		
		HashMap navDetailsMap = new HashMap();
		// NAV_DETAILS hands the page the session's PRID_LIST, the details URL, the ID parameter
		// name and the current ID; the list is null if the session holds none.
		ArrayList list = (ArrayList) req.getSession().getAttribute("PRID_LIST");
		String navURL = "/ProblemDetails.cc?";
		navDetailsMap.put("LIST", list);
		navDetailsMap.put("URL", navURL);
		navDetailsMap.put("PARAM", "PROBLEMID");
		navDetailsMap.put("ID", new Long(problemId));
		req.setAttribute("NAV_DETAILS", navDetailsMap);

		req.setAttribute("PROBLEM_DETAILS" , props);	
	}
	
	public String getTitle(ViewContext vc){
		// The product name is HTML-encoded for the title; if encoding throws, the plain name is
		// returned instead.
		try{
			return XSSEncoder.getInstance().encodeHTML(SDDataManager.getInstance().getProductName());
		} catch(Exception ex){
			 
		}
		return SDDataManager.getInstance().getProductName();
	}

}

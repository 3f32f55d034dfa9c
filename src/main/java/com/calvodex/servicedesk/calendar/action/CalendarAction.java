/*
 * Handles the technician calendar page, and redirects requester users to the home page before
 * doing anything else. With module=saveBackupTech it sets or clears the backup technician on one
 * leave record and answers with a small XML document for the caller to update its view. Any other
 * module value forwards to the "scheduler" view.
 */
package com.calvodex.servicedesk.calendar.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CalendarAction extends Action {

    private static Logger logger = Logger.getLogger(CalendarAction.class.getName());

    public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse res) throws Exception {
    	String userType = HdServiceDeskUtil.getInstance().getUserType();
    	// A redirect rather than a forward, so the browser's address changes to the home page.
    	if(userType!=null && "Requester".equalsIgnoreCase(userType)){
    		ActionForward forward= new ActionForward("/HomePage.do?viewType=My");
    		forward.setRedirect(Boolean.TRUE);
			return forward; 
    	}
    	SDResourceBundle sdResBundle               = new SDResourceBundle(request);
        String module=request.getParameter("module");
        logger.log(Level.INFO, "Inside CalendarAction ......... "+module);

        if("saveBackupTech".equals(module))
        {
            String leaveId =request.getParameter("leaveid");
            String backuptechId =request.getParameter("backupTechId");
            String tooltip =ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.calendar.backuptech.assignto"); 
           // The literal text "null" from the client means unassign: the backup id becomes null
           // and the tooltip reads the move-to label followed by the unassign label.
           if (backuptechId.equals("null")) {
 				backuptechId = null;
				tooltip = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.calendar.backuptech.moveto") + ": "
				+ ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.unAssign");
 			} else {
 				// Otherwise the tooltip is the assign-to label plus the technician's name, with
 				// the unassign label as the fallback for the name lookup; a non-numeric id throws
 				// here.
 				tooltip=tooltip +": " +SDUtil.getTechName(Long.valueOf(backuptechId),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.unAssign"));
 			}
            
            // comparator 0: equal
            Criteria crit= new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"),leaveId,QueryConstants.EQUAL);
            DataObject dao=DataAccessUtil.getInstance().get("TechUnavailability", crit);
            // If no leave record matches, nothing is written to the response and null is still
            // returned below.
            if(!dao.isEmpty())
            {
                Row result=dao.getRow("TechUnavailability", crit);
                // The leave's own technician id, echoed in the XML so the client knows whose entry
                // changed.
                long techId=(Long)result.get("TECHNICIANID");
                if(backuptechId!=null)
                    result.set("BACKUPTECHNICIANID", new Long(backuptechId));
                else
                    result.set("BACKUPTECHNICIANID", backuptechId);

                // updateRow marks the changed row in the data object, then update writes that
                // object through the persistence service.
                dao.updateRow(result);
                ResourcesUtil.getInstance().getPersistenceRemote().update(dao);
                
	    			res.setContentType("text/xml");
	    			res.setCharacterEncoding("UTF-8");
	    			PrintWriter pout = res.getWriter();
                pout.print("<result>");
	    			pout.print("<status>"+200+"</status>");
	    			pout.print("<leaveid>"+escapeXml(leaveId)+"</leaveid>");
	    			// Printed as is: either a numeric id, or the text null when the backup was
	    			// cleared, as in <backup>null</backup>.
	    			pout.print("<backup>"+backuptechId+"</backup>");
	    			pout.print("<technician>"+techId+"</technician>");
	    			pout.print("<tooltip>"+escapeXml(tooltip)+"</tooltip>");
                pout.print("</result>");
	    			pout.close();
            }
            
            // Returning null tells Struts the response is already handled, so no forward takes
            // place.
            return null;
        }
        else
            return map.findForward("scheduler");
    }

    // Escapes text placed inside an XML element
    private static String escapeXml(String value) {
        // A null value stays null, which then prints as null when concatenated.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities made by the later replacements are not
        // escaped again; for example a<b&c becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}

/*
 * Prepares the request attributes for the work-order notes page and forwards to "newnotes". It
 * first checks access to the work order named by the workorderID parameter, then sets TYPE from
 * the toAdd and type parameters. Finally it looks up the work order's OWNERID to set
 * OwnerAssigned.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.workorder.form.AddNotesForm;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddNotesAction extends Action {
    
    Logger logger = Logger.getLogger(AddNotesAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        
        String workorderid = request.getParameter("workorderID");
        // A null or non-numeric workorderID makes new Long throw. That is caught below and handled
        // exactly like a failed access check.
        try {
            WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(new Long(workorderid), true);
        } catch (Exception e) {
            request.setAttribute("TYPE", "UnAuthorised");
            // Returning here skips everything after it, so the page receives only
            // TYPE=UnAuthorised.
            return mapping.findForward("newnotes");
        }
        
        AddNotesForm adf = (AddNotesForm) form;
        
        logger.log(Level.FINE, "ADDNOTES adf ::: {0}", adf);
        
        logger.log(Level.FINE, "ADDNOTES adf.getSubmit ::: {0}", adf.getSubmit());
        
        
        String type = request.getParameter("type");
        
        logger.log(Level.FINE, "ADDNO.TES TYPE ::: {0}" + type);
        
        // A toAdd parameter wins over type when choosing between ADD and EDIT.
        if(request.getParameter("toAdd")!=null) {
            request.setAttribute("TYPE", "ADD");
        } else if(request.getParameter("type") !=null) {
            request.setAttribute("TYPE", "EDIT");
        }
        
        // When type is present, its raw value replaces the ADD or EDIT set above. For example,
        // toAdd=1&type=edit leaves TYPE as "edit".
        if (type != null) {
            request.setAttribute("TYPE", type);
        }
        try {
            // comparison operator 0: equal
            Long reqOwnerId = (Long) DBUtilities.getInstance().getResultObject("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderid, QueryConstants.EQUAL), "OWNERID");
            // A null owner id tells the page that no owner is assigned.
            if (reqOwnerId != null) {
                request.setAttribute("OwnerAssigned", "true");
            } else {
                request.setAttribute("OwnerAssigned", "false");
            }
        } catch (Exception ex) {
            // If the lookup fails, OwnerAssigned stays unset and the request still forwards to
            // newnotes.
            ex.printStackTrace();
            logger.log(Level.INFO, "Exception in gettig the ownerid for workorder" + ex);
        }
        logger.log(Level.INFO, "The form obj is not initialized.... ");
        return (mapping.findForward("newnotes"));
        
    }
    
}

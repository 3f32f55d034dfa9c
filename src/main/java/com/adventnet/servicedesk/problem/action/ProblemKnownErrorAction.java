/*
 * Handles a known-error request for a problem. A view request just forwards to the success page.
 * An update request reads the problem's resolution row and records the old and new known-error
 * flag and comments as a history entry. It then writes the new flag, the acting user, the current
 * time and the comments back to that row. Both paths end on the success forward.
 */
package com.adventnet.servicedesk.problem.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProblemKnownErrorAction extends Action{
    
    private static Logger logger = Logger.getLogger(ProblemKnownErrorAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request,HttpServletResponse response)
            throws Exception
    {
        logger.log(Level.INFO, "Inside ProblemKnownErrorAction ......... ");
        // The request must carry mode; any value other than view or update, or an update without
        // markKE, goes straight to the success forward with nothing saved.
        String mode = request.getParameter("mode");
        String problemID = request.getParameter("ID");
        String markKE = request.getParameter("markKE");
        String comments = request.getParameter("keComments");
        boolean keStatus = false;
        if(mode.equals("view"))
        {
        	return mapping.findForward("success");
        }
        else if(mode.equals("update") && markKE != null)
        {
        	// Only the value on sets the flag; any other markKE value leaves keStatus false and
        	// clears the known-error flag.
        	if(markKE.equals("on"))
            {
            	keStatus = true;
            } 
            long userId = HdServiceDeskUtil.getInstance().getUserId();
            // Looks up the ProblemResolution row whose PROBLEMID equals the ID parameter; the
            // steps below expect that row to exist.
            Criteria crit = new Criteria(Column.getColumn("ProblemResolution", "PROBLEMID"), problemID, QueryConstants.EQUAL);
            DataObject problemDO = DataAccessUtil.getInstance().get("ProblemResolution", crit);
            problemDO.getRow("ProblemResolution");
            Row prevRow = problemDO.getRow("ProblemResolution");
            String prevComments = (String)prevRow.get("KNOWNERROR_COMMENTS");
            if(prevComments == null) prevComments = "";
            boolean prevKE = ((Boolean)prevRow.get("KNOWNERROR")).booleanValue();
            // History values put the flag as 1 or 0 before a # and the comments after it, so a
            // flagged problem with comments Needs patch becomes 1#Needs patch, and an unflagged
            // one with null comments becomes 0#.
            String prevValue = (prevKE?1:0)+"#"+prevComments;
            String curValue = (keStatus?1:0)+"#"+comments;
            Row keRow = problemDO.getRow("ProblemResolution");
            keRow.set("KNOWNERROR", keStatus);
            keRow.set("KNOWNERROR_BY", userId);
            keRow.set("KNOWNERROR_ON", new Long(System.currentTimeMillis()));
            keRow.set("KNOWNERROR_COMMENTS", comments);
            // Record the change in the problem history
            WritableDataObject dataObject = new WritableDataObject();
            // The diff row takes the new history row's HISTORYID, so both rows go into one data
            // object and are added together before the problem row itself is updated.
            Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(Long.parseLong(problemID),HdServiceDeskUtil.getInstance().getUserId(),"UPDATE","Problem");
            dataObject.addRow(historyRow);
            dataObject.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"),"KNOWNERROR,KNOWNERROR_COMMENTS",prevValue,curValue,"Problem"));
            ResourcesUtil.getInstance().add(dataObject);
             problemDO.updateRow(keRow);
             DataAccessUtil.getInstance().update(problemDO);
        }
        return mapping.findForward("success");
    }
}

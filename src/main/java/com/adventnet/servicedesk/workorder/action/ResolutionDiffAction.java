/*
 * Shows one recorded change to a request's resolution. Given a diffID parameter, it loads the
 * WorkOrderHistoryDiff row, then the parent WorkOrderHistory row for who made the change and when.
 * It hands all of these values to the success view in one Hashtable under resolutionDiffDetails.
 * The isAdded attribute tells the view whether there was a previous value to compare against.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.Hashtable;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ResolutionDiffAction extends Action
{
	private static Logger logger = Logger.getLogger(ResolutionDiffAction.class.getName());
    
    public ResolutionDiffAction()
    {
    }
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response
                                )
                         throws Exception
    {
    	SDResourceBundle bundle = new SDResourceBundle(request);
        String diffID = request.getParameter("diffID");
        // Without diffID, the view is forwarded to with no details set. A non-numeric diffID
        // throws from new Long.
        if(diffID != null)
        {
        	Row row = new Row("WorkOrderHistoryDiff");
        	row.set("HISTORYDIFFID", new Long(diffID));
        	DataObject diffDO =((DataAccessUtil.getInstance()).get("WorkOrderHistoryDiff",row));
            String currValue = (String) diffDO.getFirstValue("WorkOrderHistoryDiff", "CURRENT_VALUE");
            String prevValue = (String)diffDO.getFirstValue("WorkOrderHistoryDiff", "PREV_VALUE");
            // HISTORYID links the diff row to the history row that holds the owner and the
            // operation time.
            Long historyID = (Long)diffDO.getFirstValue("WorkOrderHistoryDiff","HISTORYID");
            Hashtable hash = new Hashtable();
            
            Row histRow = new Row("WorkOrderHistory");
            histRow.set("HISTORYID", historyID);
            DataObject histDO =((DataAccessUtil.getInstance()).get("WorkOrderHistory",histRow));
            Long ownerID = (Long)histDO.getFirstValue("WorkOrderHistory","OPERATIONOWNERID");
            Long operationTime = (Long)histDO.getFirstValue("WorkOrderHistory","OPERATIONTIME");
            // The owner ID is turned into a display name through resolveColumnValue under the
            // OWNERID column key.
            String ownerName = WorkOrderUtil.getInstance().resolveColumnValue(bundle, "OWNERID", ownerID, request);
            hash.put("OPERATIONOWNER",ownerName);
            hash.put("OPERATIONTIME",operationTime);  
            // A null PREV_VALUE marks a newly added resolution, so only the current value is
            // passed. Otherwise both values go to the view for comparison.
            if(prevValue == null)
            {
         	   	request.setAttribute("isAdded", "true");
         	   	hash.put("CURRENT_VALUE",currValue);            	   	
            }
            else
            {
         	   	request.setAttribute("isAdded", "false");
         	   	hash.put("CURRENT_VALUE",currValue);
         	   	hash.put("PREV_VALUE",prevValue);
            }
            request.setAttribute("resolutionDiffDetails",hash);            	   	
        }
        return mapping.findForward("success");
    }
}

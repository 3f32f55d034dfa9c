/*
 * Before checklists are deleted, renumbers CHECKLISTORDER in every request template that links a
 * deleted checklist. A bulk delete sends each id, together with the full id list, to the private
 * reorder. A single delete wraps its one id in an array. Each reorder loads the whole link table,
 * edits the orders in memory and saves them with one update.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChecklistListener implements EntityListener
{
	private static Logger logger = Logger.getLogger(ChecklistListener.class.getName());
	
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
    	if (event.getType().equals(EventType.DELETE))
        {
			logger.log(Level.INFO, "Inside ChecklistListener beforeDBEvent");
            // The ids come from the current APIContext request, not from the event.
            APIRequest apiRequest = APIContext.getAPIRequest();
            Long[] ids = null;
            if(apiRequest.isBulkOperation())
            {
                ids = apiRequest.inputData.getEntityIDs();
                for (int i = 0; i < ids.length; i++)
                {
                	// The full id array is passed on each pass, so a template's other deleted
                	// checklists also get no slot of their own.
                	reorderChecklists(ids[i], ids);
                }
            }
            else
            {
				reorderChecklists(apiRequest.inputData.getEntityId());
            }
        }
    }
    
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        return;
    }
    
	public void reorderChecklists(Long checklistid) throws Exception
	{
		reorderChecklists(checklistid, new Long[]{checklistid});
	}

	/**
	 * Orders are reassigned in ascending CHECKLISTORDER, and count grows only after a surviving
	 * checklist. For example, with A=1, B=2 (deleted) and C=3, the result is A=1, B=2 and C=2.
	 */
	private void reorderChecklists(Long checklistid, Long[] deletedIds) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("RequestTemplate_Checklist", "CHECKLISTID"), checklistid, QueryConstants.EQUAL);
		// Finds the templates that link this checklist.
		DataObject dob = ResourcesUtil.getInstance().get("RequestTemplate_Checklist", crit);
		Iterator iter = dob.getRows("RequestTemplate_Checklist");
		crit=null;
		// A null criteria loads every RequestTemplate_Checklist row. dob2 holds all the edits and
		// is the only object saved.
		DataObject dob2 = ResourcesUtil.getInstance().get("RequestTemplate_Checklist", crit);
		while(iter.hasNext())
		{
            Row row1 = (Row)iter.next();
            Long templateid = (Long)row1.get("TEMPLATEID");
            crit = new Criteria(Column.getColumn("RequestTemplate_Checklist", "TEMPLATEID"), templateid, QueryConstants.EQUAL);
            // Filters dob2 in memory down to the rows of one template.
            DataObject dob3 = dob2.getDataObject("RequestTemplate_Checklist", crit);
            dob3.sortRows("RequestTemplate_Checklist", new SortColumn[]{new SortColumn(new Column("RequestTemplate_Checklist", "CHECKLISTORDER"), true)});
            Iterator iter2 = dob3.getRows("RequestTemplate_Checklist");
            int count = 1;
            while(iter2.hasNext())
            {
                Row row = (Row)iter2.next();
                Long gid = (Long)row.get("CHECKLISTID");
				row.set("CHECKLISTORDER", count);
                // Writes the changed row back into dob2 so that the update at the end saves it.
                dob2.updateRow(row);
                if(!Arrays.asList(deletedIds).contains(gid))
                {
                    count++;
                }
            }

		}
		ResourcesUtil.getInstance().update(dob2);
	}
	
    public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}

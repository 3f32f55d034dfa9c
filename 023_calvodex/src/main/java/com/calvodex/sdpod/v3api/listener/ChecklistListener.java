/*
 * Before checklists are deleted, renumbers CHECKLISTORDER in every request template that uses
 * them, so the remaining checklists keep a run of consecutive positions starting at 1.
 * beforeDBEvent reads the ids from the current APIRequest, whether single or bulk, and calls
 * reorderChecklists once per id. The private overload loads the template mappings of one
 * checklist. It then sorts each affected template's rows by their current order and rewrites the
 * numbers on a copy of the whole mapping table, which is saved in one update. afterDBEvent does
 * nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class ChecklistListener implements EntityListener{

	private static Logger logger=Logger.getLogger(ChecklistListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent entityEvent) throws Exception {
		// Only deletes are handled; adds and updates leave template ordering untouched.
		if(entityEvent.getType().equals(EventType.DELETE))
		{

			logger.log(Level.INFO,"Inside ChecklistListener beforeDBEvent");
			APIRequest apiRequest = APIContext.getAPIRequest();
			Long[] ids=null;
			if(apiRequest.isBulkOperation())
			{
				ids=apiRequest.inputData.getEntityIDs();
				// The whole id array is passed on every pass, so all checklists removed in the
				// batch are skipped when counting, not just the one being processed.
				for(int i=0;i<ids.length;i++)
				{
					reorderChecklists(ids[i],ids);
				}
			}
			else
			{
				reorderChecklists(apiRequest.inputData.getEntityId());
			}
		}

	}

	@Override
	public void afterDBEvent(EntityEvent entityEvent) throws Exception {

	}
	//reorder checklists for all templates to which the checklist belongs to

	public void reorderChecklists(Long checklistid) throws Exception
	{
		// A single delete is treated as a batch of one, so only this checklist is left out of the
		// count.
		reorderChecklists(checklistid,new Long[]{checklistid});
	}

	private void reorderChecklists(Long checklistid,Long[] deletedIds) throws Exception
	{
		Criteria crit=new Criteria(Column.getColumn("RequestTemplate_Checklist","CHECKLISTID"),checklistid,0);
		DataObject dob=ResourcesUtil.getInstance().get("RequestTemplate_Checklist",crit);
		Iterator iter=dob.getRows("RequestTemplate_Checklist");
		// With a null criteria the whole RequestTemplate_Checklist table is read. Every template's
		// rows are then renumbered inside this one object and saved together at the end.
		crit=null;
		DataObject dob2=ResourcesUtil.getInstance().get("RequestTemplate_Checklist",crit);
		while(iter.hasNext())
		{
			Row row1=(Row)iter.next();
			Long templateid=(Long)row1.get("TEMPLATEID");
			crit=new Criteria(Column.getColumn("RequestTemplate_Checklist","TEMPLATEID"),templateid,0);
			DataObject dob3=dob2.getDataObject("RequestTemplate_Checklist",crit);
			dob3.sortRows("RequestTemplate_Checklist", new SortColumn[]{
					new SortColumn(new Column("RequestTemplate_Checklist", "CHECKLISTORDER"), true)
			});
			Iterator iter2=dob3.getRows("RequestTemplate_Checklist");
			int count=1;
			while(iter2.hasNext())
			{
				Row row=(Row)iter2.next();
				Long gid=(Long)row.get("CHECKLISTID");
				// Deleted rows still get a number but do not advance the counter. For example,
				// with orders A=1, B=2 (deleted) and C=3, the pass gives A=1, B=2 and C=2, and C
				// keeps 2 once B's row is gone.
				row.set("CHECKLISTORDER",count);
				dob2.updateRow(row);
				if(!Arrays.asList(deletedIds).contains(gid))
				{
					count++;
				}
			}
		}
		ResourcesUtil.getInstance().update(dob2);
	}
	@Override
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}

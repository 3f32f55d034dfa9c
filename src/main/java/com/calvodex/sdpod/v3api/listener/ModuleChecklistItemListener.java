/*
 * After a checklist item is deleted or updated, keeps its checklist's item order contiguous and
 * records work-order history. afterDBEvent first renumbers the items, or removes the whole
 * checklist, on delete. Then, only when the navigation path ends at a request, it writes history
 * through one of the two history builders. Both builders put a WorkOrderHistory row plus
 * WorkOrderHistoryDiff rows into one DataObject and store it with a single add. The checklist id,
 * work-order id and item id come from the current API request's navigation info and entity id.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;

public class ModuleChecklistItemListener implements EntityListener
	{
		
       public void afterDBEvent(EntityEvent event) throws Exception
		{
    	   APIRequest apiRequest = APIContext.getAPIRequest();
    	   NavigationInfo navinfo=event.getNavigationInfo();
    	   
    	   // Reordering runs for every delete, whatever the owning module is, and before any
    	   // history is written.
    	   if (event.getType().equals(EventType.DELETE))
    	   {
    		   reorderAndDeleteUnWantedChecklistsChecklists(apiRequest);
    	   }

    	
    		   // The path is item, then checklist, then the grandparent record, so the
    		   // grandparent's parent entity names the module that owns the checklist; only
    		   // requests get history here.
    		   if ("request".equals(navinfo.getGrandParentInfo().getParentEntity().getName())) 
    		   {
    			   if (event.getType().equals(EventType.DELETE))
    			   {
    				   addWorkorderHistoryforDelete(apiRequest, event, "DELETE");
    			   }

	    		   if (event.getType().equals(EventType.UPDATE))
	    		   {
	    			   addWorkorderHistoryforUpdate(apiRequest, event, "UPDATE");
	    		   }
	    	   }
		}

       /**
        * Renumbers the checklist's remaining items, or deletes the checklist when no items remain;
        * returns true only when that delete call succeeds.
        */
       public boolean reorderAndDeleteUnWantedChecklistsChecklists(APIRequest apiRequest) throws Exception
       {
    	   Long checklistid = apiRequest.navigationInfo.getParentId();
    	   Criteria crit = new Criteria(Column.getColumn("ModuleChecklistItem","CHECKLISTID"), checklistid, QueryConstants.EQUAL);
    	   DataObject dob = ResourcesUtil.getInstance().get("ModuleChecklistItem",crit);
    	   if(dob != null && !dob.isEmpty())
		   {
	    	   // Rows are sorted ascending by their current order before numbering, so relative
	    	   // order is kept: orders 1, 3, 4 become 1, 2, 3.
	    	   dob.sortRows("ModuleChecklistItem", new SortColumn[]{new SortColumn(new Column("ModuleChecklistItem", "CHECKLISTITEMORDER"), true)});
	    	   Iterator iter = dob.getRows("ModuleChecklistItem");
	    	   int count = 1;
	    	   while(iter.hasNext()){
	    		   Row row = (Row) iter.next();
	    		   Long cid = (Long)row.get("CHECKLISTITEMID");
	    		   row.set("CHECKLISTITEMORDER", new Integer(count));
	    		   dob.updateRow(row);
	    		   // A row whose id equals the deleted item's id does not advance the counter, so
	    		   // the next row takes the same number and no gap opens.
	    		   if(!cid.equals(apiRequest.entityId)){
	    			   count++;
	    		   }
	    	   }
	    	   // All renumbered rows are written back in one update call.
	    	   ResourcesUtil.getInstance().update(dob);
	    	   
	    	   
		   }
    	   else
		   {
    	       // if all checklist items are deleted, delete the checklist too
    		   APIRequest req = SDPAPIUtil.invokeBulkDelete("checklist",new Long[] {checklistid}, apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getPluralName()+"/"+apiRequest.navigationInfo.getGrandParentInfo().getParentId()+"/"+apiRequest.navigationInfo.getGrandParentInfo().getRefField().getName(),apiRequest.userId, false, false, false, null, true);		    		   
	    	   if(SDPAPIUtil.isAPICallSuccessfull(req))
	    	   {
	    		   return true;
	    	   }
		   }
    	   // This is also reached after a successful renumber, so false does not by itself mean a
    	   // failure.
    	   return false;
       }
       
       /**
        * Names come from the old read-only bean, the state before the delete. It must carry both
        * checklist and item sub-objects.
        */
       public void addWorkorderHistoryforDelete(APIRequest apiRequest, EntityEvent event , String operation) throws Exception
   	   {
   		
   		EntityBeanObject oldBean = event.old_ro_beanobj;
   		EntityBeanObject checklistBean=oldBean.getEntityBeanObject("checklist");
   		EntityBeanObject itemBean=oldBean.getEntityBeanObject("item");
   		String checklist_itemname=itemBean.optString("name");
   		
       	Long workorderid=apiRequest.navigationInfo.getGrandParentInfo().getParentId();
   		String title=checklistBean.optString("name");
   		
   		
   		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();		
   		
   		
   		Row historyRow = new Row("WorkOrderHistory");
   		historyRow.set("WORKORDERID",workorderid);
   		
   		
   		// The owner here is HdServiceDeskUtil's current user, not apiRequest.userId.
   		historyRow.set("OPERATIONOWNERID",
   				HdServiceDeskUtil.getInstance().getUserId());
   		historyRow.set("OPERATIONTIME", new Long(System
   				.currentTimeMillis()));
   		// With operation DELETE the stored operation is DELETE_checklist_item.
   		historyRow.set("OPERATION", operation+"_checklist_item");
   		historyDO.addRow(historyRow);
   		
   		
   			Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
   			woHistoryDiffRow.set("COLUMNNAME", "Checklist");			
   			woHistoryDiffRow.set("CURRENT_VALUE", title);
   			historyDO.addRow(woHistoryDiffRow);
   			Row HistoryDiffRow = new Row("WorkOrderHistoryDiff");
   			HistoryDiffRow.set("COLUMNNAME", "Checklistitem");			
   			HistoryDiffRow.set("CURRENT_VALUE", checklist_itemname);
   			historyDO.addRow(HistoryDiffRow);
   		
   			// Links the diff rows to the history row through HISTORYID, so that the single add
   			// stores them together.
   			historyDO.set("WorkOrderHistoryDiff", "HISTORYID",historyRow.get("HISTORYID"));					
   			historyDO = ResourcesUtil.getInstance().add(
   					historyDO);
   		

   		
   	   }
       
       /**
        * Logs a change to the item's cl_value. The checklist and item names are taken from the new
        * bean.
        */
       public void addWorkorderHistoryforUpdate(APIRequest apiRequest, EntityEvent event , String operation) throws Exception
       {
       	EntityBeanObject oldBean = event.old_ro_beanobj;
   		EntityBeanObject newBean = event.new_beanobj;
   		EntityBeanObject checklistBean=newBean.getEntityBeanObject("checklist");
   		EntityBeanObject itemBean=newBean.getEntityBeanObject("item");
   		String itemName=itemBean.optString("name");
       	Long workorderid=apiRequest.navigationInfo.getGrandParentInfo().getParentId();
   		String title=checklistBean.optString("name");
   		
   		String newvalue=newBean.optString("cl_value");
   		String oldvalue=oldBean.optString("cl_value");
   		
   		// History is written when both values are non-null and differ, when a null or empty value
   		// becomes non-empty, or when a non-empty value becomes null or empty. For example, null to
   		// "" or null to null writes nothing, while "" to "yes" does.
   		if(((oldvalue != null) && ((newvalue != null) && (!oldvalue.equals(newvalue))))||(((oldvalue == null)||(oldvalue.isEmpty()))&&((newvalue != null)&&(!newvalue.isEmpty())))||(((oldvalue != null)&&(!oldvalue.isEmpty()))&&((newvalue == null)||(newvalue.isEmpty()))))
   		{
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();		
			
			
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID",workorderid);
			
			
			historyRow.set("OPERATIONOWNERID",
					HdServiceDeskUtil.getInstance().getUserId());
			historyRow.set("OPERATIONTIME", new Long(System
					.currentTimeMillis()));
			historyRow.set("OPERATION", operation+"_checklist_item");
			historyDO.addRow(historyRow);
			
		
			Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
			woHistoryDiffRow.set("COLUMNNAME", "Checklist");			
		    woHistoryDiffRow.set("CURRENT_VALUE", title);
		    historyDO.addRow(woHistoryDiffRow);
		    Row HistoryDiffRow = new Row("WorkOrderHistoryDiff");
		    HistoryDiffRow.set("COLUMNNAME", "Checklistitem");			
		    HistoryDiffRow.set("CURRENT_VALUE", itemName);
		    historyDO.addRow(HistoryDiffRow);
		    // Only this third diff row carries PREV_VALUE, which holds the value from before the
		    // update.
		    Row DiffRow  = new Row("WorkOrderHistoryDiff");
	   		DiffRow.set("COLUMNNAME", "ChecklistItemValue");			
	   		DiffRow.set("PREV_VALUE", oldvalue);
	   		DiffRow.set("CURRENT_VALUE", newvalue);
	   		historyDO.addRow(DiffRow);
		    
		
		    
	   	    historyDO.set("WorkOrderHistoryDiff", "HISTORYID",historyRow.get("HISTORYID"));					
			historyDO = ResourcesUtil.getInstance().add(
			historyDO);
			
   		}

   		
   	   }
				
	}

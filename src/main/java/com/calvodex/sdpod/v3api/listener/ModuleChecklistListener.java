/*
 * After a checklist on a module record is added, updated or deleted, writes work-order history for
 * requests, keeps checklist order contiguous and hands the event to SignalProcessor. afterDBEvent
 * chooses the history builder by event type, but only when the parent entity is a request. It then
 * renumbers the remaining checklists on delete or, for other events, runs the request-closing
 * check for the parent id. SignalProcessor.processEvent runs last. Parent ids and the acting user
 * come from the API request's navigation info and user id.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;

import java.util.Iterator;

public class ModuleChecklistListener implements EntityListener

	{
		
       public void afterDBEvent(EntityEvent event) throws Exception
		{
    	 

	   		    APIRequest apiRequest = APIContext.getAPIRequest();
	   		    NavigationInfo navinfo=event.getNavigationInfo();
		   		// Here the parent is the checklist's direct owner, whereas the item listener looks
		   		// one level higher.
		   		if ("request".equals(navinfo.getParentEntity().getName())) 
		    	{
		    		if (event.getType().equals(EventType.DELETE))
		    		{
		    			addWorkorderHistory(apiRequest,"DELETE",event.old_ro_beanobj);
		    		}

		    		if (event.getType().equals(EventType.UPDATE))
		    		{
		    			addWorkorderHistoryForUpdate(apiRequest,"UPDATE",event.old_ro_beanobj,event.new_beanobj);
		    		}
		    		if (event.getType().equals(EventType.ADD))
		    		{
		    			// For adds the operation text is the event type's string form rather than
		    			// a fixed literal.
		    			addWorkorderHistory(apiRequest,event.getType().toString(),event.new_beanobj);
		    		}

				}
		    	// Reordering and the closing check run for any parent entity, not only for
		    	// requests.
		    	if (event.getType().equals(EventType.DELETE))
		    	{
		    		reorderChecklists(event.request, event.old_ro_beanobj);
		    	}
		    	else
		    	{
		    		if(navinfo!=null)//CHECK FOR GETTING THE CURRENT ID IN A CHECKLIST 
		    		{
		    		    Long requestId=navinfo.getParentId();
		    		    ChecklistUtil.checkRequestClosingSettings(requestId,event.request);
		    		}
		    	}
		    	// Called for every event type, after the history and ordering steps.
		    	SignalProcessor.processEvent(event);
		}
       
       /**
        * Loads the mapping rows that tie the parent record to its checklists, left-joined to
        * ModuleChecklist, and renumbers CHECKLISTORDER from 1 in the current order; orders 1, 3, 4
        * become 1, 2, 3.
        */
       public void reorderChecklists(APIRequest apiRequest, EntityBeanObject oldBean) throws Exception{
    	   // The navigation reference field names the mapping table that links parent and
    	   // checklist, and the column in it that holds the checklist id.
    	   String mappingTable = apiRequest.navigationInfo.getRefField().getTableName();
    	   String mappingColumn = apiRequest.navigationInfo.getRefField().getColumnName();

    	   SelectQueryImpl sql  = new SelectQueryImpl(Table.getTable(mappingTable));
    	   sql.addSelectColumn(Column.getColumn(mappingTable, "*"));
    	   sql.addSelectColumn(Column.getColumn("ModuleChecklist", "*"));
    	   Join join = new Join(mappingTable, "ModuleChecklist", new String[] {mappingColumn}, new String[] {"CHECKLISTID"}, Join.LEFT_JOIN);
    	   sql.addJoin(join);

    	   // The filter column is the first column of the foreign key from the mapping table to
    	   // the parent entity's identifier table, matched against the parent id, so only this
    	   // parent's checklists are renumbered.
    	   Criteria crit = new Criteria(Column.getColumn(mappingTable, (String)QueryConstructor.getSuitableFK(apiRequest.navigationInfo.getParentEntity().getIdentifierField().getTableName(), mappingTable).getFkColumns().get(0)), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL);
    	   sql.setCriteria(crit);

    	   DataObject dob = DataAccessUtil.getInstance().get(sql);
    	   // Sorting ascending before numbering keeps relative order. Unlike the item listener,
    	   // every returned row advances the counter.
    	   dob.sortRows("ModuleChecklist", new SortColumn[]{new SortColumn(new Column("ModuleChecklist", "CHECKLISTORDER"), true)});
    	   Iterator iter = dob.getRows("ModuleChecklist");
    	   int count = 1;
    	   while(iter.hasNext()){
    		   Row row = (Row) iter.next();
    		   row.set("CHECKLISTORDER", new Integer(count));
    		   count++;
    		   dob.updateRow(row);
    	   }

    	   // One update writes all the renumbered rows back.
    	   ResourcesUtil.getInstance().update(dob);
    	   
       }
       /**
        * Writes one history row and one diff row naming the checklist. Delete passes the old bean
        * and add passes the new bean.
        */
       public void addWorkorderHistory(APIRequest apiRequest, String operation, EntityBeanObject ebobj) throws Exception
  	   {   		
  		
          	String title=ebobj.optString("name");
          	
  	  		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();		
  	  		
  	  		
  	  		Row historyRow = new Row("WorkOrderHistory");
  	  		historyRow.set("WORKORDERID",apiRequest.navigationInfo.getParentId());
  	  		
  	  		
  	  		historyRow.set("OPERATIONOWNERID",
  	  				apiRequest.userId);
  	  		historyRow.set("OPERATIONTIME", new Long(System
  	  				.currentTimeMillis()));
  	  		// Operation DELETE is stored as DELETE_checklist.
  	  		historyRow.set("OPERATION", operation+"_checklist");
  	  		historyDO.addRow(historyRow);
  	  		
  	  	    Row woHistoryDiffRow;
  	  		
  	  		woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
  	  		woHistoryDiffRow.set("COLUMNNAME", "Checklist");			
  	  		woHistoryDiffRow.set("CURRENT_VALUE", title);
  	  		historyDO.addRow(woHistoryDiffRow);
  	  		
  	  		
  	  		// Links the diff row to the history row through HISTORYID, so that one add stores
  	  		// both.
  	  		historyDO.set("WorkOrderHistoryDiff", "HISTORYID",historyRow.get("HISTORYID"));					
  	  		historyDO = ResourcesUtil.getInstance().add(
  	  				historyDO);
  	  		
  	  		

  	  		
  	   }
       /**
        * Records only changes to the status name; other updates to the checklist produce no
        * history.
        */
       public void addWorkorderHistoryForUpdate(APIRequest apiRequest, String operation,EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception
       {
    	   	Long workorderid = apiRequest.navigationInfo.getParentId();
       		String title = newBean.optString("name");
       		// Expects both beans to hold a status object, because its name is read from each one
       		// directly.
       		String oldstatus=oldBean.getJSONObject("status").optString("name");
       		String newstatus=newBean.getJSONObject("status").optString("name");
       		
       		

       		if (!oldstatus.equals(newstatus))
       		{
       			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();		
    	  			  		
    	  		Row historyRow = new Row("WorkOrderHistory");
    	  		historyRow.set("WORKORDERID",workorderid);
    	  			  		
    	  			  		
    	  		historyRow.set("OPERATIONOWNERID",apiRequest.userId);
    	  		historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
    	  		historyRow.set("OPERATION", operation+"_checklist");
    	  		historyDO.addRow(historyRow);			
    	  			Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
    	  			woHistoryDiffRow.set("COLUMNNAME", "Checklist");			
    	  		    woHistoryDiffRow.set("CURRENT_VALUE", title);
    	  		    historyDO.addRow(woHistoryDiffRow);
    	  		    Row DiffRow ;
    	  		    
    	  		    DiffRow  = new Row("WorkOrderHistoryDiff");
    	  		 	DiffRow.set("COLUMNNAME", "ChecklistStatus");			
    	  		 	// The diff row keeps the old and new status names as its previous and current
    	  		 	// values.
    	  		 	DiffRow.set("PREV_VALUE", oldstatus);
    	  		 	DiffRow.set("CURRENT_VALUE", newstatus);
    	  		 	historyDO.addRow(DiffRow);
    	  		    historyDO.set("WorkOrderHistoryDiff", "HISTORYID",historyRow.get("HISTORYID"));					
    	  		    historyDO = ResourcesUtil.getInstance().add(historyDO);
       		}
    	   
       }				
	}

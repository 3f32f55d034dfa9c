/*
 * Keeps the item orders of one checklist in sequence by renumbering sibling ChecklistItem rows
 * when an item is created, deleted or edited, and sorts item lists by that order. Each of the
 * three write hooks finds the checklist from the navigation parent or from the input's
 * "checklist.id". It then loads that checklist's item rows, shifts the affected orders in memory
 * and writes them back with ResourcesUtil. Sub-requests leave sibling orders untouched.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps the CHECKLISTITEMORDER values of a checklist in sequence when an item is added, deleted or
 * moved.
 */
public class ChecklistItemHandler extends DefaultEntityHandler {
    
    private static Logger logger = Logger.getLogger(ChecklistItemHandler.class.getName());

    public ChecklistItemHandler(Entity entity) {
		super(entity);
	}
    
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
    {
		logger.log(Level.INFO,"Inside ChecklistItemHandler applyScopingRulesForSelectQuery");
		// Adding the sort here makes list queries over checklist items come back by
		// CHECKLISTITEMORDER; no filtering criteria are added to the query.
		SortColumn sortColumn = new SortColumn("ChecklistItem", "CHECKLISTITEMORDER",true);
		query.addSortColumn(sortColumn);
    }
    
   	@Override 
   	protected DataObject convertToDO(APIRequest apiRequest) throws Exception  
   	{ 
   		logger.log(Level.INFO,"Inside ChecklistItemHandler convertToDO");
   		EntityBeanObject entityJSON = apiRequest.inputData.getCurrentBeanObject();
		// "order" is unboxed in comparisons, so a request without it fails on a null.
		Long newOrder = entityJSON.getLong("order");

		// The returned DataObject comes from the base conversion and is separate from freeCLIDO,
		// which only carries the existing sibling rows that get shifted below.
		DataObject dobj = super.convertToDO(apiRequest); 
		Long checklistid =null;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
	    // The checklist comes from the navigation parent when the item is nested, otherwise from
	    // "checklist.id" in the input.
	    if(navigationInfo != null && navigationInfo.getParentEntity() != null)
	    {
	    	checklistid = navigationInfo.getParentId();
	    }
	    else
	    {
	    	JSONObject checklistObj = entityJSON.getJSONObject("checklist");
	    	checklistid= checklistObj.getLong("id");
	    }
	    // Sub-requests skip renumbering.
	    if(!apiRequest.isSubRequest()) {
	    	// Shift the following items down to make room for the new one
	    	DataObject freeCLIDO=null ;
		    Criteria crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistid,QueryConstants.EQUAL);
		    freeCLIDO = DataAccessUtil.getInstance().get("ChecklistItem", crit);
		    if(freeCLIDO != null){
		    	// Each row's new order depends only on its own old value, so the sort does not
		    	// change the result; it only fixes the order in which rows are visited.
		    	freeCLIDO.sortRows("ChecklistItem", new SortColumn[] { new SortColumn(Column.getColumn("ChecklistItem", "CHECKLISTITEMORDER"), true)});
		    	Iterator Rows = freeCLIDO.getRows("ChecklistItem");
				while(Rows.hasNext())
				{
		    		Row row = (Row)Rows.next();
			    	Long checklistorder = (Long)row.get("CHECKLISTITEMORDER");
			    	// Example: with orders 1, 2, 3 and a new item at 2, the existing items become
			    	// 1, 3, 4.
			    	if(checklistorder >= newOrder)
			    	{
			    		row.set("CHECKLISTITEMORDER", checklistorder+1);
		    		    freeCLIDO.updateRow(row);
			    	}
			    }
				// All shifted rows of the checklist are written back in one call after the loop.
				ResourcesUtil.getInstance().update(freeCLIDO); 
		    }
    	}
	    return dobj;
   	}
   	
   	@Override
   	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception{
   		logger.log(Level.INFO,"Inside ChecklistItemHandler handleDelete");
   		// Only a DELETE operation renumbers, and always before the base delete runs.
   		if(apiRequest.operation.equals(EntityOperation.DELETE)){
   			// Here "order" is the position of the item being deleted. Its own row keeps that
   			// order, since only larger orders drop by one, and the base delete then removes it.
   			Long newOrder = entityJSON.getLong("order");
	   		Long checklistid =null;
	   	    NavigationInfo navInfo = apiRequest.navigationInfo;
	   	    if(navInfo != null && navInfo.getParentEntity() != null)
	   	    {
	   	    	checklistid = navInfo.getParentId();	    	
	   	    }
	   	    else
	   	    {
	   	    	JSONObject checklistObj = entityJSON.getJSONObject("checklist");
	   	    	checklistid= checklistObj.getLong("id");
	   	    }
	   	    if(!apiRequest.isSubRequest()) {
		   	    DataObject freeCLIDO=null ;
			    Criteria crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistid,QueryConstants.EQUAL);
			    freeCLIDO = DataAccessUtil.getInstance().get("ChecklistItem", crit);	    	
			    freeCLIDO.sortRows("ChecklistItem", new SortColumn[] { new SortColumn(Column.getColumn("ChecklistItem", "CHECKLISTITEMORDER"), true)});
		    	Iterator Rows = freeCLIDO.getRows("ChecklistItem");   
				while(Rows.hasNext())
				{
		    		Row row = (Row)Rows.next();   	
			    	Long checklistorder = (Long)row.get("CHECKLISTITEMORDER");
			    	// Example: deleting order 2 from 1, 2, 3, 4 turns 3 and 4 into 2 and 3.
			    	if(checklistorder > newOrder)
			    	{
			    		row.set("CHECKLISTITEMORDER", checklistorder-1);
		    		    freeCLIDO.updateRow(row);
			    	}
			    }
				ResourcesUtil.getInstance().update(freeCLIDO); 
			}
   		}
   		super.handleDelete(entityDO,apiRequest,entityJSON);
   	}
   	
   	@Override 
   	protected void updateDOForEdit(APIRequest apiRequest,DataObject dobj) throws Exception{
   		logger.log(Level.INFO,"Inside ChecklistItemHandler updateDOForEdit");
   		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
   	    Long currentOrder = inputJSON.getLong("order");
   	    Long checklistid = null;
   	    // The stored order before the edit comes from dobj. The new order comes from the input.
   	    Long dobjOrder = (Long) dobj.getFirstRow("ChecklistItem").get("CHECKLISTITEMORDER");
   	    // Without "order" in the input the stored order is kept. Neither branch below then runs,
   	    // and the sibling orders stay as they are.
   	    if(currentOrder == null)
   	    {
   	    	currentOrder = dobjOrder;
   	    }
   	    NavigationInfo navInfo = apiRequest.navigationInfo;
   	    if(navInfo != null && navInfo.getParentEntity() != null)
   	    {
   	    	checklistid = navInfo.getParentId();
   	    }
   	    else
   	    {
     	   	JSONObject checklistObj = inputJSON.getJSONObject("checklist");
     	   	checklistid= checklistObj.getLong("id");
   	    }
	    if(!apiRequest.isSubRequest()) {
	    	DataObject freeCLIDO=null ;
		    Criteria crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistid,QueryConstants.EQUAL);
		    // Rows are loaded by checklist ID, so only items in the same checklist are renumbered.
		    freeCLIDO = DataAccessUtil.getInstance().get("ChecklistItem", crit);    	
		    freeCLIDO.sortRows("ChecklistItem", new SortColumn[] { new SortColumn(Column.getColumn("ChecklistItem", "CHECKLISTITEMORDER"), true)});
	    	Iterator Rows = freeCLIDO.getRows("ChecklistItem");
	    	// Moving down, e.g. 2 to 4 among 1 to 5: items 3 and 4 become 2 and 3, and the moved
	    	// item takes 4.
	    	if( dobjOrder < currentOrder)
	    	{
				while(Rows.hasNext())
				{
					Row row = (Row)Rows.next();   	
					Long checklistorder = (Long)row.get("CHECKLISTITEMORDER");
					// Only rows after the old position, up to and including the new one, move back
					// by one. The moved row itself is found by its old order.
					if(dobjOrder < checklistorder && currentOrder>=checklistorder )
					{
						row.set("CHECKLISTITEMORDER", checklistorder-1);
					}
					else if(checklistorder.equals(dobjOrder))
					{
						row.set("CHECKLISTITEMORDER", currentOrder);
					}
					// Every row goes through updateRow in this loop, whether or not its order
					// changed.
					freeCLIDO.updateRow(row);
				}
	    	}
	    	else if(dobjOrder > currentOrder)
	    	{
				while(Rows.hasNext())
				{
					Row row = (Row)Rows.next();   	
					Long checklistorder = (Long)row.get("CHECKLISTITEMORDER");
					// Moving up, e.g. 4 to 2 among 1 to 5: items 2 and 3 become 3 and 4, and the
					// moved item, matched by its old order 4, takes 2.
					if(checklistorder >= currentOrder && dobjOrder > checklistorder)
					{
						row.set("CHECKLISTITEMORDER", checklistorder+1);
					}
					// A plain if is enough here. The moved row can never pass the test above,
					// because that test needs dobjOrder to be greater than the row's own order.
					if(checklistorder.equals(dobjOrder))
					{
						row.set("CHECKLISTITEMORDER", currentOrder);
					}
					freeCLIDO.updateRow(row);
				}
	    	}
			// The moved item's row in freeCLIDO is saved here together with its siblings. dobj is
			// passed to the base edit only afterwards.
			ResourcesUtil.getInstance().update(freeCLIDO);
	    }
	    // The base edit runs only after the sibling orders are saved.
	    super.updateDOForEdit(apiRequest,dobj);
   	}  
}

/*
 * Maintains checklist items that are attached to work orders. Before an item is deleted, it
 * renumbers the remaining items of its checklist and records a work-order history entry. Before an
 * update, it records a history entry only if the item's value changed. After every event, the
 * parent checklist is deleted through an internal API call if it has no items left. The
 * before-steps read the item's stored row, so they depend on running before the database change.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ModuleChecklistItemListener implements EntityListener{

	private static Logger logger=Logger.getLogger(ModuleChecklistItemListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent entityEvent) throws Exception {
		logger.log(Level.INFO,"Inside ModuleChecklistItemListener beforeDBEvent");
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(entityEvent.getType().equals(EventType.DELETE))
		{

			// Runs before the row is removed, because reorderChecklists looks up the deleted
			// item's row to find its checklist.
			reorderChecklists(apiRequest.inputData.getCurrentEntityID());
			addWorkorderHistoryforDelete(apiRequest,"DELETE");

		}
		if(entityEvent.getType().equals(EventType.UPDATE))
		{
			addWorkorderHistoryforUpdate(apiRequest,"UPDATE");
		}

	}

	@Override
	public void afterDBEvent(EntityEvent entityEvent) throws Exception {
		// Runs for every event type, not only deletes. The parent checklist comes from the
		// request's navigation info.
		deletUnwantedChecklists(entityEvent.request);

	}

	/**
	 * Returns true only when the checklist has no items left and the internal module_checklist
	 * DELETE call succeeds. It returns false when items remain or the delete fails.
	 */
	public boolean deletUnwantedChecklists(APIRequest apiRequest) throws Exception
	{
		Long checklistid=apiRequest.navigationInfo.getParentId();
		Criteria crit=new Criteria(Column.getColumn("ModuleChecklistItem","CHECKLISTID"),checklistid,0);
		DataObject dob=ResourcesUtil.getInstance().get("ModuleChecklistItem",crit);
		// A null or empty result both mean the checklist has no items left.
		if((dob==null) || dob.isEmpty())
		{
			APIRequest req = SDPAPIUtil.invokeAPICall("module_checklist", checklistid, EntityOperation.DELETE, null, null, true, null);
			if(SDPAPIUtil.isAPICallSuccessfull(req))	
			{
				return true;
			}
		}
		return false;
	}

	//reorder checklist items for the checklist to which the checklistitem belongs to
	public void reorderChecklists(Long checklist_itemid) throws Exception
	{
		Criteria crit=null;
		// A null criteria loads the whole ModuleChecklistItem table. The rows of one checklist are
		// renumbered inside this object, and the whole object is saved at the end.
		DataObject dob=ResourcesUtil.getInstance().get("ModuleChecklistItem",crit);
		crit=new Criteria(Column.getColumn("ModuleChecklistItem","CHECKLISTITEMID"),checklist_itemid,0);
		// The item's row must still exist. If it does not, r1 is null and the next line throws.
		Row r1=dob.getRow("ModuleChecklistItem",crit);
		Long checklistid=(Long)r1.get("CHECKLISTID");
		crit=new Criteria(Column.getColumn("ModuleChecklistItem","CHECKLISTID"),checklistid,0);
		DataObject dob2=dob.getDataObject("ModuleChecklistItem",crit);
		dob2.sortRows("ModuleChecklistItem", new SortColumn[]{
				new SortColumn(new Column("ModuleChecklistItem", "CHECKLISTITEMORDER"), true)
		});
		Iterator iter=dob2.getRows("ModuleChecklistItem");
		int count=1;
		while(iter.hasNext())
		{
			Row row=(Row)iter.next();
			Long cid=(Long)row.get("CHECKLISTITEMID");
			row.set("CHECKLISTITEMORDER",count);
			dob.updateRow(row);
			// The item being deleted takes a number without advancing the counter. With items at
			// 1, 2 (deleted) and 3, the result is 1, 2 and 2, and the last item keeps 2 after the
			// delete.
			if(!cid.equals(checklist_itemid))
			{
				count++;
			}
		}
		ResourcesUtil.getInstance().update(dob);
	}

	@Override
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	/**
	 * Writes one WorkOrderHistory row with the operation name "<operation>_checklist_item" and two
	 * diff rows naming the checklist title and the item's FIELDNAME.
	 */
	public void addWorkorderHistoryforDelete(APIRequest apiRequest,String operation) throws Exception
	{
		Long checklist_itemid = apiRequest.inputData.getCurrentEntityID();
		Criteria crit=new Criteria(Column.getColumn("ModuleChecklistItem","CHECKLISTITEMID"),checklist_itemid,0);

		DataObject dob1=ResourcesUtil.getInstance().get("ModuleChecklistItem",crit);
		Row r =dob1.getFirstRow("ModuleChecklistItem");
		Long checklistid=(Long)r.get("CHECKLISTID");
		String checklist_itemname=(String)r.get("FIELDNAME");

		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("WorkOrderToChecklist"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
		sql.addSelectColumn(Column.getColumn("ModuleChecklist", "*"));
		// The join brings in the ModuleChecklist row so its TITLE can be read in the same query.
		Join join=new Join("WorkOrderToChecklist" ,"ModuleChecklist" ,new String[]{"CHECKLISTID"},new String[]{"CHECKLISTID"},1);
		sql.addJoin(join);
		crit=new Criteria(Column.getColumn("WorkOrderToChecklist","CHECKLISTID"),checklistid,0);
		sql.setCriteria(crit);

		DataObject dob2=DataAccessUtil.getInstance().get(sql);
		// Only the first matching work order is recorded, even if several link to this checklist.
		Row r1=dob2.getFirstRow("WorkOrderToChecklist");
		Long workorderid=(Long)r1.get("WORKORDERID");

		Row r2=dob2.getFirstRow("ModuleChecklist");
		String title=(String)r2.get("TITLE");


		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", workorderid);
		historyRow.set("OPERATIONOWNERID", HdServiceDeskUtil.getInstance().getUserId());
		historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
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

		// Links every WorkOrderHistoryDiff row in the object to the history row through HISTORYID,
		// so the diff rows belong to this one history entry.
		historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
		historyDO = ResourcesUtil.getInstance().add(historyDO);
	}

	public void addWorkorderHistoryforUpdate(APIRequest apiRequest,String operation) throws Exception
	{

		// Maps an item's FIELD_TYPE to the input key that holds its new value. Field types not
		// listed here map to null.
		HashMap <String,String> map = new HashMap <String,String>();
		map.put("Boolean","bool_value");
		map.put("Numeric","long_value");
		map.put("Single Line","text_value");
		map.put("Radio","text_value");


		JSONObject jobj=apiRequest.inputData.getCurrentBeanObject();
		// optLong gives 0 when the input has no id, and then the lookup below finds no item row.
		Long checklist_itemid = jobj.optLong("id");

		Criteria crit=new Criteria(Column.getColumn("ModuleChecklistItem","CHECKLISTITEMID"),checklist_itemid,0);

		DataObject dob1=ResourcesUtil.getInstance().get("ModuleChecklistItem",crit);
		Row r =dob1.getFirstRow("ModuleChecklistItem");
		Long checklistid=(Long)r.get("CHECKLISTID");
		String checklistname=(String)r.get("FIELDNAME");
		String fieldtype=(String)r.get("FIELD_TYPE");


		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("WorkOrderToChecklist"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
		sql.addSelectColumn(Column.getColumn("ModuleChecklist", "*"));
		Join join=new Join("WorkOrderToChecklist" ,"ModuleChecklist" ,new String[]{"CHECKLISTID"},new String[]{"CHECKLISTID"},1);
		sql.addJoin(join);
		crit=new Criteria(Column.getColumn("WorkOrderToChecklist","CHECKLISTID"),checklistid,0);
		sql.setCriteria(crit);

		DataObject dob2=DataAccessUtil.getInstance().get(sql);
		Row r1=dob2.getFirstRow("WorkOrderToChecklist");
		Long workorderid=(Long)r1.get("WORKORDERID");

		Row r2=dob2.getFirstRow("ModuleChecklist");
		String title=(String)r2.get("TITLE");



		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		// For example, a Numeric item takes its new value from long_value and a Radio item from
		// text_value.
		String newvalue= inputJSON.optString(map.get(fieldtype));

		String oldvalue=null;
		// The old value is read from the stored column that matches the type: CL_BOOL, CL_LONG, or
		// CL_CHAR for every other type. Null stays null.
		if(fieldtype.equals("Boolean"))
		{
			Boolean value=(Boolean)r.get("CL_BOOL");
			if(value!=null)
			{
				oldvalue=Boolean.toString(value);
			}
		}
		else if(fieldtype.equals("Numeric"))
		{
			Long value=(Long)r.get("CL_LONG");
			if(value!=null)
			{
				oldvalue=Long.toString(value);
			}

		}
		else 
		{
			oldvalue=(String)r.get("CL_CHAR");
		}




		// A history entry is written when both values exist and differ, or when one side is null
		// or empty and the other is not. Old "5" and new "7" is recorded. Old null and new "" is
		// not.
		if(((oldvalue!=null && newvalue!=null) && (!oldvalue.equals(newvalue))) || ((oldvalue==null || oldvalue.isEmpty()) && (newvalue!=null && !newvalue.isEmpty())) || ((oldvalue!=null && !oldvalue.isEmpty()) && (newvalue==null || newvalue.isEmpty())))
		{
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", workorderid);
			historyRow.set("OPERATIONOWNERID", HdServiceDeskUtil.getInstance().getUserId());
			historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
			historyRow.set("OPERATION", operation+"_checklist_item");
			historyDO.addRow(historyRow);

			Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
			woHistoryDiffRow.set("COLUMNNAME", "Checklist");
			woHistoryDiffRow.set("CURRENT_VALUE", title);
			historyDO.addRow(woHistoryDiffRow);

			Row HistoryDiffRow = new Row("WorkOrderHistoryDiff");
			HistoryDiffRow.set("COLUMNNAME", "Checklistitem");
			HistoryDiffRow.set("CURRENT_VALUE", checklistname);
			historyDO.addRow(HistoryDiffRow);

			Row DiffRow = new Row("WorkOrderHistoryDiff");
			DiffRow.set("COLUMNNAME", "ChecklistItemValue");
			DiffRow.set("PREV_VALUE", oldvalue);
			DiffRow.set("CURRENT_VALUE", newvalue);
			historyDO.addRow(DiffRow);



			historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
			historyDO = ResourcesUtil.getInstance().add(historyDO);	     
		}

	}

}

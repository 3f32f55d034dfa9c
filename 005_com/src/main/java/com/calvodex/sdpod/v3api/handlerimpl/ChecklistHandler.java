/*
 * Adjusts admin-entity handling for checklists and their items, mostly around history.
 * getHistoryJSON rewrites each entry from the base history: it prefixes the operation with
 * "checklist_", adds a localized operation name and a client_time copy, and puts a filter_entity
 * label on every diff. History is skipped when a diff has exactly one entry, and nothing is
 * recorded for child updates. fillHistoryDiffRow writes an item add or delete with the column
 * alias name from getAliasName, and a checklist add with its title. Lists sort by title when no
 * sort is requested.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistHandler extends AdminEntityHandler {

	private static Logger logger = Logger.getLogger(ChecklistHandler.class.getName());

	public ChecklistHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId,List<Field> partialFields) throws Exception{

		// Every label comes from a resource bundle built for the current user id.
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		HashMap<String, String> operationMap = new HashMap<>();
		operationMap.put("checklist_add", bnd.getString("sdp.checklist.add"));
		operationMap.put("checklist_edit", bnd.getString("sdp.checklist.update"));
		operationMap.put("checklist_item_add", bnd.getString("sdp.checklist_item.add"));
		operationMap.put("checklist_item_delete", bnd.getString("sdp.checklist_item.delete"));
		// Unlike the other operations, item edits get a fixed English label rather than a bundle
		// key.
		operationMap.put("checklist_item_edit", "Checklist Item Reordered");

		JSONArray historyJson =  super.getHistoryJSON(dob,historyTable,hisdiff,historyDiffDO,entityId,partialFields);
		JSONArray modifiedjson = new JSONArray();

		for(int i =0 ;i < historyJson.length() ;i++){
			JSONObject obj =  historyJson.getJSONObject(i);
			String operation = obj.getString("operation");
			// Base operations such as "add" become "checklist_add", while "checklist_item_add" is
			// left alone. Every map lookup therefore uses a prefixed key. An unmapped operation
			// yields null, and org.json's put with null removes operation_name.
			if(!operation.contains("checklist"))
			{
				operation="checklist_"+operation;
			}
			obj.put("operation",operation);
			obj.put("operation_name",operationMap.get(operation));
			// Each entry must carry a time object with "time" and "date", or getJSONObject and get
			// throw. Both values are copied into client_time as strings.
			JSONObject timeobj = obj.getJSONObject("time");
			String time = timeobj.get("time").toString();
			String date = timeobj.get("date").toString();
			JSONObject clientTime = new JSONObject();
			clientTime.put("date",date);
			clientTime.put("time",time);
			obj.put("client_time",clientTime);
			obj.put("className","list-sprite icon-sm notes-icon2");
			JSONArray diffarray = obj.getJSONArray("diff");
			// A checklist add with no diffs gets one diff object holding only the checklist
			// filter_entity label.
			if(diffarray.length() == 0 && operation.equals("checklist_add"))
			{
				JSONObject diffobject = new JSONObject();
				diffobject.put("filter_entity", bnd.getString("sdp.header.checklist"));
				diffarray.put(0,diffobject);
			}
			for(int j =0; j < diffarray.length();j++){
				JSONObject diffobject = diffarray.getJSONObject(j);
				// After prefixing, "item" can never sit at index 0. For example,
				// "checklist_item_add" gives 10 and the item label, while "checklist_edit" gives
				// -1 and the checklist label.
				if(operation.indexOf("item") > 0)
				{
					diffobject.put("filter_entity", bnd.getString("sdp.header.checklist_item"));
				}else
				{
					diffobject.put("filter_entity", bnd.getString("sdp.header.checklist"));
				}
				diffarray.put(j,diffobject);

			}
			obj.put("diff", diffarray);
			modifiedjson.put(obj);
		}
		return modifiedjson;
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(final Object id, final String operation, final String desc, final DataObject newdo, final DataObject olddo, final NavigationInfo info, final EntityBeanObject oldBean, final EntityBeanObject newBean) throws Exception {
		List<FieldDiff> diff = getDiff(olddo,newdo);
		// Exactly one diff suppresses history by returning null. Zero diffs or two and more go to
		// the base handler.
		if(diff.size() == 1){
			return null;
		}
		return super.addHistoryForOperation(id,operation,desc,newdo,olddo,info,oldBean,newBean);
	}

	// No history is recorded for child updates of a checklist
	protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{

	}

	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception
	{
		super.handleSortField(input,query);
		// Checklist.TITLE ascending is added only when the base sort handling left the query
		// unsorted.
		if(query.getSortColumns().size() == 0)
		{
			query.addSortColumn(new SortColumn("Checklist", "TITLE", true));
		}
	}

	/**
	 * Supplies no name value for checklist history.
	 */
	protected String getNameFieldValueForEntity(DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		return null;
	}

	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {

		// The operation is read from the history row through the inherited historyColumns mapping.
		String operation = (String)historyRow.get((String) historyColumns.get("operation"));
		// Checklist item operations without "edit" in any letter case, such as add or delete, get
		// a single custom diff row.
		if(entityObj.getName().equals("checklist_item") && !operation.toLowerCase().contains("edit")){

			Long id = null;
			// The new value of the first udf_field diff is taken as a ColumnAliases id.
			for (int i = 0; i < historyDiffValues.size(); i++) {
				FieldDiff f1 = historyDiffValues.get(i);
				if(f1.getFieldOrColName().equals("udf_field"))
				{
					id = (Long)f1.getNewValue();
					break;
				}
			}
			// The diff row takes the history row's id, the add/delete column name and the alias
			// name as its new value.
			Row historyDiffRow = new Row(hisDiff);
			historyDiffRow.set((String) historyColumns.get("id"), historyRow.get((String) historyColumns.get("id")));
			historyDiffRow.set((String) historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
			historyDiffRow.set((String) historyDiffColumns.get("new_value"), getAliasName(id));
			newDO.addRow(historyDiffRow);
		}else if(entityObj.getName().equals("checklist") && operation.toLowerCase().contains("add")){
			Row clrow = newDO.getFirstRow("Checklist");
			String title = (String)clrow.get("TITLE");
			Row historyDiffRow = new Row(hisDiff);
			historyDiffRow.set((String) historyColumns.get("id"), historyRow.get((String) historyColumns.get("id")));
			historyDiffRow.set((String) historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
			historyDiffRow.set((String) historyDiffColumns.get("new_value"), title);
			newDO.addRow(historyDiffRow);
		}else{
			// Everything else, including item edits and checklist edits, uses the base diff rows.
			super.fillHistoryDiffRow(entityObj,historyDiffValues,hisDiff,newDO,oldDO,historyRow);
		}
	}

	public String getAliasName(Long id) throws Exception {
		// Comparator 0 matches the id for equality. The first ColumnAliases row found supplies
		// ALIASNAME.
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), id, 0);
		DataObject fullDO = ResourcesUtil.getInstance().get("ColumnAliases", crit);
		Row row = fullDO.getFirstRow("ColumnAliases");
		String name = (String)row.get("ALIASNAME");
		return name;
	}

	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception
	{
		// udf_field values are parsed into a Long from their string form instead of being resolved
		// by the base handler. This matches the Long cast that fillHistoryDiffRow applies to
		// udf_field diffs.
		if(field.getName().equals("udf_field"))
		{
			return Long.parseLong(value.toString());
		}else{
			return super.getNameForReferEntity(value,field);
		}
	}

}

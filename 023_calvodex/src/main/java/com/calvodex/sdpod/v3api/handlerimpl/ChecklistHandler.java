/*
 * Builds and reshapes the audit history of checklists and checklist items. When history is
 * written, addHistoryForOperation records nothing if the old and new data differ in exactly one
 * entry, and fillHistoryDiffRow writes one diff row for item adds and deletes (the item's alias
 * name) and for checklist adds (the title). All other cases are handed to the parent handler. When
 * history is read, getHistoryJSON takes the parent's JSON and adds to each entry a "checklist_"
 * operation prefix, a localized operation name, a client_time copy, an icon class and a
 * filter_entity label on every diff.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class ChecklistHandler extends AdminAuditHistoryHandler{

	private static Logger logger = Logger.getLogger(ChecklistHandler.class.getName());
	
	public ChecklistHandler(Entity entity) {
		super(entity);
	}
	
	@Override 
	protected JSONArray getHistoryJSON(
		    DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields)
		    throws Exception 
	{
		// Labels are fetched through a bundle built for the current user's id.
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()); 
		// Maps each operation name, after the prefix is added below, to its display text; an
		// operation missing from this map gets a null operation_name.
		HashMap<String, String> operationMap = new HashMap<String,String>(); 
		operationMap.put("checklist_add", bnd.getString("sdp.checklist.add"));
		operationMap.put("checklist_edit", bnd.getString("sdp.checklist.update"));
		operationMap.put("checklist_item_add", bnd.getString("sdp.checklist_item.add"));
		operationMap.put("checklist_item_delete", bnd.getString("sdp.checklist_item.delete"));
		operationMap.put("checklist_item_edit", "Checklist Item Reordered");
		
		JSONArray historyJson = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
		
		JSONArray modifiedjson = new JSONArray();
		for (int i = 0; i < historyJson.length(); i++) {
			JSONObject obj = historyJson.getJSONObject(i);
			String operation = obj.getString("operation");
			// Gives every operation the checklist prefix, so "edit" becomes "checklist_edit" while
			// "checklist_add" is left unchanged, and the lookup keys above then match.
			if (!operation.contains("checklist")) {
				operation = "checklist_" + operation;
			}
			obj.put("operation", operation);
			obj.put("operation_name",operationMap.get(operation));
			
			// The entry's time object is copied into a new client_time object with the same date
			// and time values.
			JSONObject timeobj = (JSONObject)obj.getJSONObject("time");
			String time = timeobj.get("time").toString(); 
			String date = timeobj.get("date").toString();
			JSONObject clientTime = new JSONObject(); 
			clientTime.put("date", date);
			clientTime.put("time", time); obj.put("client_time", clientTime);
			obj.put("className","list-sprite icon-sm notes-icon2");
			
			JSONArray diffarray = obj.getJSONArray("diff");
			// A checklist add with no diff entries gets one placeholder diff, so it still carries
			// a filter_entity label.
			if(diffarray.length() == 0 && operation.equals("checklist_add")){
				JSONObject diffobject = new JSONObject(); 
				diffobject.put("filter_entity", bnd.getString("sdp.header.checklist"));
				diffarray.put(0,diffobject);
			}
			for(int j=0; j<diffarray.length(); j++){
				JSONObject diffobject = (JSONObject)diffarray.getJSONObject(j);
				// Every operation now starts with "checklist_", so "item" can only match past
				// index 0; "checklist_item_add" finds it at 10 and takes the item label.
				if(operation.indexOf("item") > 0){
					diffobject.put("filter_entity",bnd.getString("sdp.header.checklist_item"));
				}
				else { 
					diffobject.put("filter_entity",bnd.getString("sdp.header.checklist")); 
				} 
				diffarray.put(j,diffobject);
				}
				obj.put("diff",diffarray);
				modifiedjson.put(obj);
				}
		return modifiedjson;	
	}
	
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
			DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean)
			throws Exception {
		// When olddo and newdo differ in exactly one entry, no history is recorded and null is
		// returned instead of a diff list.
		List<FieldDiff> diff = getDiff(olddo, newdo);
		if(diff.size() == 1) {
			return null;
		}
		return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}
	
	protected void addHistoryForChildUpdate(
			Long id,
			Entity childEntity,
			String operationName,
			String desc,
			List<FieldDiff> differingValues,
		    DataObject newdo,
		    Map<String, Long> entityIDMap,
		    JSONObject additionalInfo)
		    throws Exception 
	{
		return;
	}
	
	@Override 
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception{
		super.handleSortField(input, query);
		// Falls back to sorting on Checklist.TITLE only when the parent added no sort column.
		if(query.getSortColumns().size()==0) {
			query.addSortColumn(new SortColumn("Checklist", "TITLE", true));
		}
	}
	
	protected String getNameFieldValueForEntity( 
			DataObject dataObject, 
			List<FieldDiff> historyDiffValues ) throws Exception { 
		return null;}
	
	@Override 
	protected void fillHistoryDiffRow(
			Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow )throws Exception { 
		// The operation is read from the history row through the historyColumns name mapping.
		String operation = (String) historyRow.get((String) historyColumns.get("operation")); 
		// Item history that is not an edit gets one diff row whose value is the alias name found
		// through the id in the udf_field diff; id stays null if no such diff exists.
		if(entityObj.getName().equals("checklist_item") && !(operation.toLowerCase().contains("edit"))) {
			Long id=null;
			for(int i=0;i<historyDiffValues.size();i++) {
				FieldDiff f1=historyDiffValues.get(i);
				String fieldName=f1.getFieldOrColName();
				if(fieldName.equals("udf_field")) {
					id=(Long) f1.getNewValue();
					break;
				}
			}
			Row historyDiffRow = new Row(hisDiff);
			historyDiffRow.set((String) historyColumns.get("id"), historyRow.get((String) historyColumns.get("id")));
			historyDiffRow.set((String) historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
			historyDiffRow.set((String) historyDiffColumns.get("new_value"), getAliasName(id));
			newDO.addRow(historyDiffRow);
		}
		else if(entityObj.getName().equals("checklist") && operation.toLowerCase().contains("add")) {
			Row clrow = newDO.getFirstRow("Checklist");
			String title =(String) clrow.get("TITLE");
			Row historyDiffRow = new Row(hisDiff);
			historyDiffRow.set((String) historyColumns.get("id"), historyRow.get((String) historyColumns.get("id")));
			historyDiffRow.set((String) historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
			historyDiffRow.set((String) historyDiffColumns.get("new_value"), title);
			newDO.addRow(historyDiffRow);
		}
		else {
			super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow );
  		} 
	}
	
	/**
	 * Looks up the ColumnAliases row whose COLUMNALIASESID equals id and returns its ALIASNAME.
	 */
	public String getAliasName(Long id) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), id,QueryConstants.EQUAL);
		DataObject fullDO = ResourcesUtil.getInstance().get("ColumnAliases", crit); 
		Row row = fullDO.getFirstRow("ColumnAliases"); 
		String name = (String) row.get("ALIASNAME");
		return name;
	}
	
	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		// udf_field values are parsed from their string form into a Long, so "301" becomes 301L,
		// and are not resolved to a name.
		if(field.getName().equals("udf_field")) {
			return Long.parseLong(value.toString());
		}
		else {
			return super.getNameForReferEntity(value,field);
		}
	}
	
}

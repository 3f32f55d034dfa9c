/*
 * Adapts the cached entity handler to checklist templates and the history records of their items.
 * getHistoryJSON takes the parent's history array and rewrites each record: it normalizes the
 * operation key, attaches a localized operation label and a client_time copy, and tags every diff
 * entry with a filter_entity label. fillHistoryDiffRow writes the diff rows that supply the shown
 * value for item adds and deletes and for template adds, using the inherited historyColumns and
 * historyDiffColumns maps. Listing falls back to sorting by title, and import metadata always
 * includes the checklist_items field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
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

public class ChecklistHandler extends CachedEntityHandler {

	private static Logger logger = Logger.getLogger(ChecklistHandler.class.getName());

	public ChecklistHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		// Allowed-value lookups for checklists return only these three fields.
		return new String[] { "id", "name", "description" };
	}

public boolean isSubReqErrorMsgNeeded()
    {
        return true;
    }
	/**
	 * Builds the history array from the parent's output. Operation keys are looked up in a label
	 * map built per call from the current user's resource bundle. Each record object is changed in
	 * place and appended to a new array in the same order.
	 */
	protected JSONArray getHistoryJSON(DataObject dob,String historyTable, String hisdiff, DataObject historyDiffDO,
															 Long entityId, List<Field> partialFields) throws Exception {
			SDResourceBundle bnd= new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			HashMap<String,String> operationMap = new HashMap<>();
			operationMap.put("checklist_template_add",bnd.getString("sdp.checklist.add"));
			operationMap.put("checklist_template_edit",bnd.getString("sdp.checklist.update"));
			operationMap.put("checklist_template_delete",bnd.getString("sdp.checklist.delete"));
			operationMap.put("checklist_item_template_add",bnd.getString("sdp.checklist_item.add"));
			operationMap.put("checklist_item_template_delete",bnd.getString("sdp.checklist_item.delete"));
            // Item template edits are shown as reorders, with a fixed English label rather than a
            // bundle string.
            operationMap.put("checklist_item_template_edit","Checklist Item Reordered");
			JSONArray historyJson = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
			JSONArray modifiedjson = new JSONArray();
			for(int i=0;i<historyJson.length();i++){
				JSONObject obj = historyJson.getJSONObject(i);
				String operation = obj.getString("operation");
				// Bare operations from template history get the template prefix so they match the
				// map keys. For example, "add" becomes "checklist_template_add", while
				// "checklist_item_template_delete" is kept as is. A key missing from the map gives
				// a null label, and org.json's put removes the key for a null value.
				if(!operation.contains("checklist")){
					operation = "checklist_template_"+operation;
				}
				obj.put("operation",operation);
				obj.put("operation_name",operationMap.get(operation));
				JSONObject timeobj = obj.getJSONObject("time");
				String time = timeobj.get("time").toString();
				String date = timeobj.get("date").toString();
				JSONObject clientTime = new JSONObject();
				clientTime.put("date",date);
				clientTime.put("time",time);
				obj.put("client_time",clientTime);
				// The icon class is set only when the current request addresses a single entity
				// id.
				if(APIContext.getAPIRequest() != null && APIContext.getAPIRequest().entityId != null) {
					obj.put("className", "list-sprite icon-sm notes-icon2");
				}

				JSONArray diffarray = new JSONArray();
				if(obj.optJSONArray("diff") != null){

					diffarray = obj.getJSONArray("diff");
				}
				// A template add with no diffs gets one synthetic diff entry, so the record still
				// appears under the checklist filter.
				if(diffarray.length() == 0 && operation.equals("checklist_template_add")){

					JSONObject diffobject = new JSONObject();
					diffobject.put("filter_entity",bnd.getString("sdp.header.checklist"));
					diffarray.put(0,diffobject);
				}
				for(int j=0;j<diffarray.length();j++){
					JSONObject diffobject = diffarray.getJSONObject(j);
					if(diffobject.has("field")){

						JSONObject fieldObj = diffobject.getJSONObject("field");
						String fieldName = fieldObj.optString("name");
						if("checklist_items".equalsIgnoreCase(fieldName))
						fieldObj.put("display_name",bnd.getString("sdp.header.checklist_item"));

					}
					// Only item operations contain "item" after the first character. For example,
					// "checklist_item_template_add" has it at index 10, so it is labelled as a
					// checklist item; all other operations are labelled as a checklist.
					if(operation.indexOf("item") > 0){

						diffobject.put("filter_entity",bnd.getString("sdp.header.checklist_item"));


					}else{
						diffobject.put("filter_entity",bnd.getString("sdp.header.checklist"));
					}
					diffarray.put(j,diffobject);
				}
				obj.put("diff",diffarray);

				modifiedjson.put(obj);
			}

			return  modifiedjson;

	}

	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
																 DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
			return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}

	/**
	 * The empty body means updates of child entities add no history rows through this handler.
	 */
	protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {

	}

	/**
	 * The parent's sort is applied first. Ascending TITLE is added only when that leaves the query
	 * with no sort column.
	 */
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		super.handleSortField(input, query);
		if (query.getSortColumns().size() == 0) {
			query.addSortColumn(new SortColumn("Checklist", "TITLE", true));
		}
	}

	/**
	 * Chooses the diff row by entity and operation, matching the operation text
	 * case-insensitively. Item adds and deletes, and template adds, get a single row whose
	 * new_value is the item text or the checklist title. Every other case goes to the parent.
	 */
	protected void fillHistoryDiffRow(Entity entityObj,List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow ) throws Exception{

		String operation = (String) historyRow.get((String) historyColumns.get("operation"));

		// Any item operation without "edit" takes the new value of the "item" diff. If no such
		// diff exists, new_value stays null.
		if(entityObj.getName().equals("checklist_item_template") && !operation.toLowerCase().contains("edit")){

			String fieldName=null;
			for(int i=0;i<historyDiffValues.size();i++)
			{
				FieldDiff f1=historyDiffValues.get(i);
				if(f1.getFieldOrColName().equals("item")) {
					fieldName = (String) f1.getNewValue();
					break;
				}
			}
			Row historyDiffRow = new Row(hisDiff);

			historyDiffRow.set((String) historyColumns.get("id"), historyRow.get((String) historyColumns.get("id")));
			historyDiffRow.set((String) historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));

			historyDiffRow.set((String) historyDiffColumns.get("new_value"), fieldName);
			newDO.addRow(historyDiffRow);

		}else if(entityObj.getName().equals("checklist_template") && operation.toLowerCase().contains("add")){

				// The title is read from the first Checklist row of the new data object, so that
				// object must hold one.
				Row clrow = newDO.getFirstRow("Checklist");
				String title = (String) clrow.get("TITLE");

				Row historyDiffRow = new Row(hisDiff);

				historyDiffRow.set((String) historyColumns.get("id"), historyRow.get((String) historyColumns.get("id")));
				historyDiffRow.set((String) historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));

				historyDiffRow.set((String) historyDiffColumns.get("new_value"), title);
				newDO.addRow(historyDiffRow);

		}
		else{
			// Template edits and deletes, item edits, and all other entities use the parent's diff
			// rows.
			super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
		}


	}


	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {

		if(inputData!=null) {
			// In the import context, checklist_items is always included, whatever the parent would
			// decide; otherwise the parent decides.
			if ("import".equalsIgnoreCase(inputData.getContextParam()  ) && "checklist_items".equalsIgnoreCase(field.getName()))
				return true;
		}



		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}
}

/*
 * Serves checklist item templates. Item metadata is extended with the list of non-deleted
 * item_detail records, fetched page by page through the list API. Allowed values get picklist data
 * appended, item lists sort by their stored order before any requested sort, and system log
 * entries are written only for some deletes, under the Checklist sub-module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistItemHandler extends CachedEntityHandler {

	public ChecklistItemHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		// Starts from the parent's metadata and adds a "fields" object under the "item" field only
		// when the metadata has a fields section.
		JSONObject obj1 = super.getMetaInfoFor(apiRequest);
		JSONObject fields = obj1.optJSONObject("fields");
		// Maps item_detail field types to API type names. Any other type gives a null, so put
		// drops the "type" key for that item.
		HashMap<String, String> fieldTypeInternalNameMap = new HashMap<String, String>() {
			{
				put("Single Line", "string");
				put("Radio", "lookup");
				put("Numeric", "long");
				put("Boolean", "boolean");
			}
		};
		if (fields != null) {
			JSONObject metainfoFields = obj1.getJSONObject("fields");
			JSONObject itemInfo = metainfoFields.getJSONObject("item");
			Entity udfEntity = Entity.getByName("item_detail");
			JSONObject search = RuleParser.getCriteriaObject("deleted", false, 0);
			JSONObject listInfo = new JSONObject();
			listInfo.put("search_criteria", search);
			// Pages of 100 are sorted by id ascending, so each successive start_index slice
			// continues where the previous one ended.
			listInfo.put("row_count", 100);
			listInfo.put("sort_fields", new JSONArray().put(new JSONObject().put("field", "id").put("order", "asc")));
			int startIndex = 0;
			Boolean hasMoreRows = true;
			JSONObject itemObject = new JSONObject();
			// page through all non-deleted item details
			while (hasMoreRows) {
				listInfo.put("start_index", startIndex);
				APIRequest request = SDPAPIUtil.invokeListAPICall("item_detail", listInfo, null, null, true, false);
				// A failed page ends the loop, and the items gathered so far are still returned.
				if (request.er.getFinalStatus() == MessageType.SUCCESS) {
					JSONObject obj = request.result.er.getResultJSON(request.operation);
					JSONArray arr = obj.getJSONArray(udfEntity.getPluralName());
					for (int i = 0; i < arr.length(); i++) {
						JSONObject item = arr.optJSONObject(i);
						String fieldType = item.optString("field_type");
						String id = item.getString("id");
						JSONObject itemProp = new JSONObject();
						itemProp.put("display_type", item.getString("field_type"));
						itemProp.put("name", item.getString("name"));
						itemProp.put("display_name", item.getString("name"));
						itemProp.put("type", fieldTypeInternalNameMap.get(fieldType));
						itemProp.put("id", id);
						// Entries are keyed by item_detail id, so a repeated id overwrites the
						// earlier entry.
						itemObject.put(id, itemProp);
					}
					// The offset advances by the row count the response reports. For example, 0
					// with a reported count of 100 gives 100 for the next page, and paging stops
					// when has_more_rows is false.
					startIndex += obj.getJSONObject("list_info").getInt("row_count");
					hasMoreRows = obj.getJSONObject("list_info").getBoolean("has_more_rows");
				} else {
					hasMoreRows = false;
				}
			}
			itemInfo.put("fields", itemObject);
		}
		return obj1;
	}

	protected void fillAllowedValues(InputData inputData, EntityOrRelationshipResponse er,
			EntityBeanObject thisEntityJSON) throws Exception {
		super.fillAllowedValues(inputData, er, thisEntityJSON);
		// The parent fills the allowed values first; the picklist data is then added onto that
		// same response.
		ChecklistUtil.appendPicklistListToAllowedValues(er);
	}

	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		// The item order column is added first, so it stays the primary sort. A caller's sort
		// field or fields are applied after it only when given.
		if (query.getTableList().contains(Table.getTable("ChecklistItem"))) {
			query.addSortColumn(
					new SortColumn(Column.getColumn("ChecklistItem", "CHECKLISTITEMORDER"), true));
		}
		if (input != null && (input.getSortField() != null || input.getSortFields() != null)) {
			super.handleSortField(input, query);
		}
	}
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON,operation, fieldDiff);
		sysLogInfo.put("sub_module","Checklist");
		// The message reads the checklist_template object from the result. It gives a localized
		// name label and the template name, then a localized id label and the template id.
		sysLogInfo.put("message",SDPAPIUtil.getI18NString("sdp.common.name")+" : "+resultJSON.getJSONObject("checklist_template").getString("name")+" , " +SDPAPIUtil.getI18NString("sdp.common.id")+" : "+resultJSON.getJSONObject("checklist_template").getLong("id"));
		return sysLogInfo;
	}
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		APIRequest request = APIContext.getAPIRequest();
		// Logging happens only for DELETE, and only when there is no navigation info or the parent
		// entity is set and is not checklist_template. The entry is recorded as an UPDATE. Any
		// other operation, or navigation info without a parent entity, logs nothing.
		if (EntityOperation.DELETE.equals(operation) && (request.navigationInfo == null || (request.navigationInfo != null && request.navigationInfo.getParentEntity() != null && !"checklist_template".equals(request.navigationInfo.getParentEntity().getName())))) {
			super.populateSystemLog(resultJSON,EntityOperation.UPDATE, fieldDiff);
		}
	}
	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}
}

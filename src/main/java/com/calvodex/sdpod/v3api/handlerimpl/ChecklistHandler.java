/*
 * Adjusts the generic admin handler for checklists and their items so that history and listings
 * read well. getHistoryJSON takes the entries built by the parent class and normalises each
 * operation to a "checklist_" form. It attaches a localized operation label and a client_time copy
 * of the timestamp, and tags every diff entry with a checklist or checklist-item header.
 * fillHistoryDiffRow writes the diff rows those entries are later built from. For item add/delete
 * it stores the column alias name, and for checklist add it stores the title. handleSortField
 * supplies a TITLE order when the request gives none.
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
import com.calvodex.sdpod.v3api.APIContext;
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

  public ChecklistHandler(Entity entity) {
    super(entity);
  }

  @Override
  protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    HashMap<String, String> operationMap = new HashMap<>();
    operationMap.put("checklist_add", bnd.getString("sdp.checklist.add"));
    operationMap.put("checklist_edit", bnd.getString("sdp.checklist.update"));
    operationMap.put("checklist_delete", bnd.getString("sdp.checklist.delete"));
    operationMap.put("checklist_item_add", bnd.getString("sdp.checklist_item.add"));
    operationMap.put("checklist_item_delete", bnd.getString("sdp.checklist_item.delete"));
    operationMap.put("checklist_item_edit", "Checklist Item Reordered");
    JSONArray historyJson = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
    JSONArray modifiedjson = new JSONArray();
    for(int i=0; i<historyJson.length(); i++) {
      JSONObject obj = historyJson.getJSONObject(i);
      String operation = obj.getString("operation");
      // Bare parent operations are prefixed, so "add" becomes "checklist_add". Item operations
      // such as "checklist_item_add" already contain "checklist" and pass through unchanged.
      if(!operation.contains("checklist")) {
        operation = "checklist_" + operation;
      }
      obj.put("operation", operation);
      obj.put("operation_name", operationMap.get(operation));
      JSONObject timeobj = obj.getJSONObject("time");
      String time = timeobj.get("time").toString();
      String date = timeobj.get("date").toString();
      JSONObject clientTime = new JSONObject();
      clientTime.put("date", date);
      clientTime.put("time", time);
      obj.put("client_time", clientTime);
      // The icon class is added only when the current API request targets a single entity.
      if(APIContext.getAPIRequest() != null && APIContext.getAPIRequest().entityId != null) {
        obj.put("className", "list-sprite icon-sm notes-icon2");
      }
      JSONArray diffarray = new JSONArray();
      if(obj.optJSONArray("diff") !=  null) {
        diffarray = obj.getJSONArray("diff");
      }
      // A checklist add with no recorded diff still gets one entry, which carries only the header,
      // so the client has something to show.
      if(diffarray.length() == 0 && operation.equals("checklist_add")) {
        JSONObject diffobject = new JSONObject();
        diffobject.put("filter_entity", bnd.getString("sdp.header.checklist"));
        diffarray.put(0, diffobject);
      }
      for(int j=0; j<diffarray.length(); j++) {
        JSONObject diffobject = diffarray.getJSONObject(j);
        // "checklist_item_add" has "item" at index 10 and gets the item header. "checklist_add"
        // gives -1 and gets the checklist header.
        if(operation.indexOf("item") > 0 ) {
          diffobject.put("filter_entity", bnd.getString("sdp.header.checklist_item"));
        }
        else {
          diffobject.put("filter_entity", bnd.getString("sdp.header.checklist"));
        }
        diffarray.put(j, diffobject);
      }
      obj.put("diff", diffarray);
      modifiedjson.put(obj);
    }
    return modifiedjson;
  }

  @Override
  protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
  }

  protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
    // No history is recorded for child updates
  }

  @Override
  protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
    super.handleSortField(input,query);
    if (query.getSortColumns().size() == 0) {
      query.addSortColumn(new SortColumn("Checklist","TITLE",true));
    }
  }

  /**
   * Returning null gives checklists no name field value for history.
   */
  protected String getNameFieldValueForEntity(DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
    return null;
  }

  @Override protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
    // Three paths. Item add or delete records an alias name, checklist add records the title, and
    // everything else, including item edits and checklist edits and deletes, goes to the parent.
    String operation = (String) historyRow.get(historyColumns.get("operation"));
    if (entityObj.getName().equals("checklist_item") && !operation.toLowerCase().contains("edit")) {
      Long id = null;
      // The udf_field diff carries the ColumnAliases id of the item's column. If no such diff
      // exists, id stays null and is still passed to getAliasName.
      for (int i = 0; i < historyDiffValues.size(); i++) {
        FieldDiff f1 = historyDiffValues.get(i);
        if (f1.getFieldOrColName().equals("udf_field")) {
          id = (Long) f1.getNewValue();
          break;
        }
      }

      Row historyDiffRow = new Row(hisDiff);
      historyDiffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
      historyDiffRow.set(historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
      historyDiffRow.set(historyDiffColumns.get("new_value"), getAliasName(id));
      newDO.addRow(historyDiffRow);
    } else {
      if(entityObj.getName().equals("checklist") && operation.toLowerCase().contains("add")){
        // The title is read from the first Checklist row of the new data object, so that object
        // must contain one.
        Row clrow = newDO.getFirstRow("Checklist");
        String title= (String)clrow.get("TITLE");
        Row historyDiffRow = new Row(hisDiff);
        historyDiffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
        historyDiffRow.set(historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
        historyDiffRow.set(historyDiffColumns.get("new_value"), title);
        newDO.addRow(historyDiffRow);
      }
      else {
        super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
      }
    }

  }

  /**
   * Looks up the ColumnAliases row whose COLUMNALIASESID equals id and returns its ALIASNAME,
   * taken from the first matching row.
   */
  public String getAliasName(Long id) throws Exception {
    Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),id,QueryConstants.EQUAL);
    DataObject fullDO = ResourcesUtil.getInstance().get("ColumnAliases",crit);
    Row row = fullDO.getFirstRow("ColumnAliases");
    String name = (String) row.get("ALIASNAME");
    return  name;
  }

  @Override protected Object getNameForReferEntity(Object value, Field field) throws Exception {
    // udf_field is kept as a numeric id, for example "42" becomes 42L, rather than being resolved
    // to a name. This matches the Long cast applied to udf_field new values in fillHistoryDiffRow.
    if(field.getName().equals("udf_field")){
      return Long.parseLong(value.toString());
    }
    return super.getNameForReferEntity(value, field);
  }
}

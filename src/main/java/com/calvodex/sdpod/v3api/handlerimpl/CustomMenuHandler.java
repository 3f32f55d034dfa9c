/*
 * Customises history output for custom menus. getHistoryJSON takes the parent's entries and puts
 * the localized "custom menu" label either on the entity display name of deletions or on the first
 * diff field of other non-edit operations. transformHistoryJson keeps the original diff array
 * attached to each entry after the parent's transformation runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomMenuHandler extends CachedEntityHandler {

  public CustomMenuHandler(Entity entity) {
    super(entity);
  }

  @Override protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
    JSONArray historyJson = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
    int historyJsonlen = historyJson.length();
    String customMenu = SDPAPIUtil.getI18NString("common.custom.menu");
    // Entries other than delete and edit must carry a diff array with at least one entry, or the
    // lookup throws. Edit entries are returned untouched.
    for(int i=0;i<historyJsonlen;i++){
      JSONObject history = historyJson.getJSONObject(i);
      String operation = historyJson.getJSONObject(i).getString("operation");
      if("delete".equals(operation)){
        history.remove("diff");
        if(history.has("entity")) {
          JSONObject entityObj = history.getJSONObject("entity");
          entityObj.put("display_name",customMenu);
        }
      } else if(!"edit".equals(historyJson.getJSONObject(i).getString("operation"))){
        JSONArray diff = history.getJSONArray("diff");
        diff.getJSONObject(0).getJSONObject("field").put("name",customMenu);
        historyJson.getJSONObject(i).put("diff",diff);
      }
    }
    return historyJson;
  }

  @Override protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
    // The diff array is saved before the parent runs and put back afterwards, so the entry keeps
    // this array object even if the parent replaces or removes the "diff" key.
    JSONArray diff = historyJson.getJSONArray("diff");
    super.transformHistoryJson(historyJson, historyRowData);
    historyJson.put("diff",diff);
    return historyJson;
  }
}

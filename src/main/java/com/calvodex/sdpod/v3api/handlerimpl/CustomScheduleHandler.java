/*
 * Adjusts cached-entity history for custom schedules so that entries show the localized
 * "custom.schedule" label instead of a generic field or entity name. Delete entries lose their
 * diff and are labelled on their entity. Entries other than edit and delete relabel their first
 * diff field. Edit entries are left as the parent produced them.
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

public class CustomScheduleHandler  extends CachedEntityHandler {
    public CustomScheduleHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        JSONArray historyJson = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
        int historyJsonlen = historyJson.length();
        String customSchedule= SDPAPIUtil.getI18NString("custom.schedule");
        for(int i = 0; i<historyJsonlen ;i++) {
            JSONObject history = historyJson.getJSONObject(i);
            String operation = historyJson.getJSONObject(i).getString("operation");
            // A delete entry keeps no diff; only the entity's display name is replaced when an
            // entity object exists.
            if("delete".equals(operation)){
                history.remove("diff");
                if(history.has("entity")) {
                    JSONObject entityObj = history.getJSONObject("entity");
                    entityObj.put("display_name", customSchedule);
                }
            }
            else if(!("edit".equals(historyJson.getJSONObject(i).getString("operation")))) {
                // These entries must carry a non-empty diff array; getJSONArray or
                // getJSONObject(0) throws if it is missing or empty.
                JSONArray diff = history.getJSONArray("diff");
                diff.getJSONObject(0).getJSONObject("field").put("name", customSchedule);
                historyJson.getJSONObject(i).put("diff", diff);
            }
        }
        return historyJson;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        // The diff is saved before the parent runs and put back afterwards, so whatever the parent
        // sets on the diff key is overwritten by the original array.
        JSONArray diff = historyJson.getJSONArray("diff");
        super.transformHistoryJson(historyJson, historyRowData);
        historyJson.put("diff", diff);
        return historyJson;
    }
}

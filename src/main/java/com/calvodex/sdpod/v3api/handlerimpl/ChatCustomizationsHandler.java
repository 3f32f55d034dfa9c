/*
 * Handles the chat customization entity, turning the "reset" operation into a delete of the
 * customization and tagging each history row with a module code taken from the record's CHAT_TYPE.
 * Every other operation goes to the parent handler, and the parent's history filling runs only
 * after the module code and operation name are adjusted here.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class ChatCustomizationsHandler extends AdminEntityHandler {
    public ChatCustomizationsHandler(Entity entity) {
        super(entity);
        // Registers the MODULE history column under the "module" key; fillHistoryRow below is what
        // puts a value into that column.
        this.historyColumns.put("module", "MODULE");
    }

    public Field getPrimaryField(Entity entity) {
        // Falls back to customization_json when the entity has no name field, and returns null if
        // it has neither.
        Field field = EntityFields.getFieldByName(entity, "name");
        if (field == null)
            field = EntityFields.getFieldByName(entity, "customization_json");
        return field;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String convenienceOperationName = apiRequest.convenienceOperationName;
        long userId = apiRequest.userId;
        // A reset is carried out as a delete of the customization whose id is the request's entity
        // id, and the delete's result is returned as it is.
        if (convenienceOperationName.equals("reset")) {
            long customizationID = apiRequest.entityId;
            APIResult res = SDPAPIUtil.invokeDeleteAPI("chat_customizations", customizationID, null,
                    userId, false, false, false, null).result;
            return res;
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        String module_type = "0";

        Row row = currentOrChildEntityDO.getFirstRow("CHAT_CUSTOMIZATIONS");
        Object typeObj = row.get("CHAT_TYPE");
        // A CHAT_TYPE that is not a number is treated as -1 and maps to "2"; 0 and 1 keep their
        // own codes, and any other value, such as 5, also becomes "2".
        int type = typeObj instanceof Number ? ((Number) typeObj).intValue() : -1;
        module_type = type == 0 ? "0" : type == 1 ? "1" :  "2";
        // Deletes are logged as resets, matching the way handleOperation carries out a reset as a
        // delete.
        if (operation.equalsIgnoreCase("delete")) {
            operation = "reset";
        }
        historyRow.set("MODULE",module_type);

        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
    }


}

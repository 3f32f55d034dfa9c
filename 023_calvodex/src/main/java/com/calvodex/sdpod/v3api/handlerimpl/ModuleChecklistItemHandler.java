package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleChecklistItemHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(ModuleChecklistItemHandler.class.getName());

    public ModuleChecklistItemHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        logger.log(Level.INFO, "Inside ModuleChecklistItemHandler updateDOForEdit");
        // The base edit runs first, so the row already carries the edited values before completion
        // is derived.
        super.updateDOForEdit(apiRequest, dobj);
        String tableName = apiRequest.entity.getIdentifierField().getTableName();
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        Row row = dobj.getFirstRow(tableName);
        String fieldType = row.get("FIELD_TYPE").toString();
        // ISCOMPLETED is recomputed on every edit from the merged row, so a value the edit leaves
        // out stays. For text, radio and numeric items, a missing or empty value marks the item not
        // completed.
        if (fieldType.equals("Single Line") || fieldType.equals("Radio")) {
            String value = (String) row.get("CL_CHAR");
            if (value != null && !value.isEmpty()) {
                row.set("ISCOMPLETED", true);
            } else {
                row.set("ISCOMPLETED", false);
            }
            dobj.updateRow(row);
        } else if (fieldType.equals("Numeric")) {
            Object value = row.get("CL_LONG");
            if (value != null) {
                row.set("ISCOMPLETED", true);
            } else {
                row.set("ISCOMPLETED", false);
            }
            dobj.updateRow(row);
        } else {
            // All other field types take completion directly from the boolean value.
            boolean value = Boolean.TRUE.equals(row.get("CL_BOOL"));
            row.set("ISCOMPLETED", value);
            dobj.updateRow(row);
        }
    }
}

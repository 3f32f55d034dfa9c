/*
 * Cached handler that turns off most history for its entity. Add and delete operations write no
 * diff rows. Operation history returns an empty diff list, and nothing is propagated to the
 * parent. Delimiter add and edit history rows are re-pointed at the custom module entity.
 * Delimiter diff rows lose their entry for the "id" field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MailConfigurationHandler extends CachedEntityHandler {

    public MailConfigurationHandler(Entity entity) {
        super(entity);
    }

    @Override
    public String getReferringColumnName(Field refField) throws Exception {

        return super.getReferringColumnName(refField);
    }

    @Override
    public boolean isHistoryDiffRowNeededForAddDeleteOper() {
        return false;
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Returning an empty list means callers get no field diffs for any operation on this
        // entity.
        return new ArrayList<>();
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // History is not propagated to the parent entity
    }

    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }

    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        // For delimiter add or edit, ENTITY and ENTITYID are overwritten after super fills the
        // row. The id comes from entityIDMap under "custom_module" and is null when that key is
        // absent.
        if ("delimiter_edit".equals(operation) || "delimiter_add".equals(operation)) {
            historyRow.set("ENTITY", "custom_module");
            historyRow.set("ENTITYID", entityIDMap.get("custom_module"));
        }
    }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
        if (entityObj.getName().equals("delimiter")) {
            // Drop the diff row recorded for the "id" field
            Iterator diffRows = newDO.getRows(entityObj.getHistoryDiffTable(), new Criteria(Column.getColumn(entityObj.getHistoryDiffTable(), historyColumns.get("id")), historyRow.get(historyColumns.get("id")), QueryConstants.EQUAL));
            Row r;
            while (diffRows.hasNext()) {
                r = (Row) diffRows.next();
                if (r.getString(historyDiffColumns.get("field")).equals("id")) {
                    newDO.deleteRow(r);
                    break;
                }
            }
        }

    }
}

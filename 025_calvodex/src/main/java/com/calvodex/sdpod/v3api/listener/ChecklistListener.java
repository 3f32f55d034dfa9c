/*
 * Before a checklist is deleted, renumbers CHECKLISTORDER for the remaining checklists of each
 * request template that holds it. For a bulk delete, each id is processed with the whole batch of
 * ids, so no checklist in the batch takes up an order slot. Each pass reads the target checklist's
 * template rows, then loads a separate working object. Rows are edited in that working object and
 * saved with a single update at the end.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.Arrays;
import java.util.Iterator;

public class ChecklistListener implements EntityListener {
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if (event.getType().equals(EventType.DELETE)) {
            APIRequest apiRequest= APIContext.getAPIRequest();
            Long[] ids = null;
            if (apiRequest.isBulkOperation()) {
                ids = apiRequest.inputData.getEntityIDs();
                for (int i = 0; i < ids.length; i++) {
                    // Passing the full batch means a row that is deleted later in the same batch
                    // is already skipped when the order numbers are counted.
                    reorderChecklists(ids[i], ids);
                }
            } else {
                reorderChecklists(apiRequest.inputData.getEntityId());
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {

    }

    public void reorderChecklists(Long checklistid) throws Exception {
        reorderChecklists(checklistid, new Long[]{checklistid});
    }

    private void reorderChecklists(Long checklistid, Long[] deletedIds) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_Checklist", "CHECKLISTID"), checklistid, 0);
        // The rows loaded here are used only to learn which templates contain this checklist; the
        // edits happen in allDob.
        DataObject checklistDob = ResourcesUtil.getInstance().get("RequestTemplate_Checklist", crit);
        Iterator iter = checklistDob.getRows("RequestTemplate_Checklist");
        crit = null;
        // allDob is the one object whose rows are changed and then saved, so the edits made for
        // every template go into a single update.
        DataObject allDob = ResourcesUtil.getInstance().get("RequestTemplate_Checklist", crit);
        while (iter.hasNext()) {
            Row checklistRow = (Row) iter.next();
            Long templateid = (Long) checklistRow.get("TEMPLATEID");
            crit = new Criteria(Column.getColumn("RequestTemplate_Checklist", "TEMPLATEID"), templateid, 0);
            DataObject templateDob = allDob.getDataObject("RequestTemplate_Checklist", crit);
            // The rows are sorted by their current order before renumbering, so the remaining
            // checklists keep their relative order while the gaps close.
            templateDob.sortRows("RequestTemplate_Checklist", new SortColumn[]{new SortColumn(new Column("RequestTemplate_Checklist", "CHECKLISTORDER"), true)});
            Iterator rowIter = templateDob.getRows("RequestTemplate_Checklist");
            int count = 1;
            while (rowIter.hasNext()) {
                Row row = (Row) rowIter.next();
                Long gid = (Long) row.get("CHECKLISTID");
                // Every row gets the current count, but count only advances for rows that are not
                // being deleted. For example, A(1), B(2, deleted), C(3) becomes A=1, B=2, C=2, so
                // C takes the slot B held.
                row.set("CHECKLISTORDER", count);
                allDob.updateRow(row);
                if (!Arrays.asList(deletedIds).contains(gid)) {
                    count++;
                }
            }
        }
        ResourcesUtil.getInstance().update(allDob);
    }

    public boolean isNotificationNeededForDeleteFailure(){
        return false;
    }
}

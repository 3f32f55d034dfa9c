/*
 * Before an item detail is deleted, removes its checklist links and any checklists left empty. It
 * first collects the ChecklistItem rows that point at the item, then bulk-deletes those mappings
 * through the checklist_item_template API. Next it checks which of the affected checklists still
 * have items, and bulk-deletes the empty ones through the checklist_template API. A failed bulk
 * call throws SDPAPIException 4001, which stops the delete of the item itself. After an update,
 * the post-edit work is handed to ChecklistUtil. Both hooks end by calling the interface default.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class ItemDetailListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EventType eventType = event.getType();
        if (EventType.DELETE.equals(eventType)) {
            EntityBeanObject itemDetailBean = event.old_ro_beanobj;

            ArrayList<Long> checklistItemMappingIdsList = new ArrayList<>();
            ArrayList<Long> checklistIdsList = new ArrayList<>();
            Criteria c1 = new Criteria(new Column("ChecklistItem", "ITEMDETAILSID"), itemDetailBean.getId(), QueryConstants.EQUAL);
            DataObject dObj = DataAccessUtil.getInstance().get("ChecklistItem", c1);

            // With no mapping rows, the item is deleted without touching any checklist.
            if (dObj.containsTable("ChecklistItem")) {

                Iterator<Row> itr = dObj.getRows("ChecklistItem");
                while (itr.hasNext()) {
                    Row row = itr.next();
                    // The two lists are filled in step, so each mapping's checklist id sits at the
                    // same index as the mapping id.
                    checklistItemMappingIdsList.add((Long) row.get("CHECKLISTITEMID"));
                    checklistIdsList.add((Long) row.get("CHECKLISTID"));
                }

                Entity.getByName("checklist_item_template");
                Long[] checklistItemMappingIds = checklistItemMappingIdsList.toArray(new Long[checklistItemMappingIdsList.size()]);
                APIRequest req = SDPAPIUtil.invokeBulkDelete("checklist_item_template", checklistItemMappingIds,
                        "/checklist_item_templates", ServiceDeskUtil.getInstance().getUserId(), false, false, false, null, true);

                if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
                    throw new SDPAPIException(4001);
                }

                ArrayList<Long> checklistsToBeDeleted = new ArrayList<>();

                // One query loads the items of every affected checklist, and each checklist is
                // then filtered in memory. The query runs after the mapping delete, so it sees
                // only the items that remain.
                Criteria crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistIdsList.toArray(), QueryConstants.IN);
                DataObject dob = ResourcesUtil.getInstance().get("ChecklistItem", crit);
                for (int i = 0; i < checklistIdsList.size(); i++) {
                    Long checklistid = checklistIdsList.get(i);
                    crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistid, QueryConstants.EQUAL);
                    DataObject checklistDob = dob.getDataObject("ChecklistItem", crit);
                    // A checklist with no remaining items is queued for deletion. The ids are not
                    // deduplicated: if mappings (m1, c5) and (m2, c5) were removed, c5 is checked
                    // twice and can be queued twice.
                    if (checklistDob == null || checklistDob.size("ChecklistItem") <= 0) {
                        checklistsToBeDeleted.add(checklistid);
                    }
                }
                if (checklistsToBeDeleted.size() > 0) {
                    APIRequest checklistreq = SDPAPIUtil.invokeBulkDelete("checklist_template", checklistsToBeDeleted.toArray(new Long[checklistsToBeDeleted.size()]),
                            "/checklist_templates", event.request.userId, false, false, false, null, true);
                    if (!SDPAPIUtil.isAPICallSuccessfull(checklistreq)) {
                        throw new SDPAPIException(4001);
                    }
                }
            }
        }
        // Runs for every event type, after any cleanup above has succeeded.
        EntityListener.super.beforeDBEvent(event);
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EventType eventType = event.getType();
        if (EventType.UPDATE.equals(eventType)) {
            // Only updates trigger the post-DB checklist item work; adds and deletes go straight
            // to the default hook.
            ChecklistUtil.itemEditPostDbOperations(event.request);
        }
        EntityListener.super.afterDBEvent(event);
    }
}

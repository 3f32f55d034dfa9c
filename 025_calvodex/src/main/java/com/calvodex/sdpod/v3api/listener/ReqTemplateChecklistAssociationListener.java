/*
 * Renumbers a request template's checklists after one of its checklist associations is deleted, so
 * the remaining CHECKLISTORDER values run from 1 without gaps. afterDBEvent works out the template
 * id and passes it to reorderChecklists, which loads, sorts, renumbers and saves the rows through
 * one data object.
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
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;

import org.json.JSONObject;

public class ReqTemplateChecklistAssociationListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {

    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {

        if (event.getType().equals(EventType.DELETE)) {

            APIRequest apiRequest = APIContext.getAPIRequest();

            EntityBeanObject entityJSON = apiRequest.inputData.getCurrentBeanObject();

            Long templateid = null;

            NavigationInfo navigationInfo = apiRequest.navigationInfo;

            // When the request was routed under a parent entity, the parent id is the template id.
            // Otherwise the current bean must carry a request_template object with an id, or
            // getJSONObject and getLong throw.
            if(navigationInfo != null && navigationInfo.getParentEntity() != null) {

                templateid = navigationInfo.getParentId();

            }  else {

                JSONObject templateObj = entityJSON.getJSONObject("request_template"); 

                templateid = templateObj.getLong("id");
            }

            reorderChecklists(templateid);
        }

    }

    public void reorderChecklists(Long templateid) throws Exception {

        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_Checklist", "TEMPLATEID"), templateid, 0);

        DataObject dob = ResourcesUtil.getInstance().get("RequestTemplate_Checklist", crit);

        // Sorting ascending by the old order keeps the checklists' relative positions. For
        // example, orders 1, 3 and 4 left after deleting 2 become 1, 2 and 3 in the loop below.
        dob.sortRows("RequestTemplate_Checklist", new SortColumn[] { new SortColumn(new Column("RequestTemplate_Checklist", "CHECKLISTORDER"), true) });

        Iterator iter = dob.getRows("RequestTemplate_Checklist");

        int count = 1;

        while (iter.hasNext()) {

            Row row = (Row) iter.next();

            row.set("CHECKLISTORDER", Integer.valueOf(count));

            dob.updateRow(row);

            count = count + 1;
        }

        // The renumbered rows are only staged on dob until this single update writes them all.
        ResourcesUtil.getInstance().update(dob);
    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}

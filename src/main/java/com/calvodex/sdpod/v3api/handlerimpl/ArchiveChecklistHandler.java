/*
 * Extends list conversion for archived checklists. When the request carries print=true, the items
 * of each returned checklist are fetched through nested list API calls and embedded in it. Each
 * nested call is scoped by a navigation chain that runs from the request's own parent entity,
 * through the archive_checklists field, to the checklist and its archive_checklist_items field.
 * Items are requested in pages of 100 until the response reports no more rows or the start index
 * passes the reported total.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveChecklistHandler extends DefaultEntityHandler {

    public ArchiveChecklistHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray checklistArray = super.converToJSONArray(apiRequest, query, listInfo);
        Map params = apiRequest.inputData.getParams();
        // Request parameters arrive as String arrays, and only the first "print" value is compared
        // with "true". Without it the base result is returned untouched.
        if (params != null && params.containsKey("print") && (((String[]) params.get("print"))[0]).equals("true")) {
            int len = checklistArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject checklist = checklistArray.optJSONObject(i);
                Long checklistId = checklist.getLong("id");
                Entity parent = Entity.getByName(entity.getName());
                // Recreates the current request's parent context so that each nested item call
                // resolves under the same parent record as the checklist list.
                NavigationInfo grandParent = new NavigationInfo(apiRequest.navigationInfo.getParentEntity(), apiRequest.navigationInfo.getParentId(), 
                        EntityFields.getFieldByName(Entity.getByName(apiRequest.navigationInfo.getParentEntity().getName()), "archive_checklists"), null);
                NavigationInfo navInfo = new NavigationInfo(parent, checklistId, EntityFields.getFieldByName(Entity.getByName(entity.getName()), "archive_checklist_items"), grandParent);
                JSONArray checklistitemObj = new JSONArray();
                JSONObject listinfo = new JSONObject();
                // The initial 500 only matters before the first response. After each page it is
                // overwritten with the total_count reported by the API.
                long total_count = 500;
                int start_index = 1;
                Boolean has_more_rows = false;
                // Example with 230 items: calls start at 1, 101 and 201. After the third call
                // start_index is 301, which exceeds 230, and has_more_rows is false, so the loop
                // ends with all 230 items collected.
                do {
                    listinfo.put("row_count", "100");
                    listinfo.put("start_index", start_index);
                    listinfo.put("get_total_count", Boolean.TRUE);
                    // The nested call runs as the logged-in user, so the item list goes through
                    // the normal scoping and authorization for that user.
                    APIRequest checklistitemsReq = SDPAPIUtil.invokeListAPICall(EntityFields.getFieldByName(Entity.getByName(entity.getName()), "archive_checklist_items").getRefEntity().getName(), 
                            new JSONObject().put("list_info", listinfo), navInfo, null, null, APIContext.getLoggedInUserId(), false, false, null, null, null, false);
                    JSONObject resultObj = checklistitemsReq.result.getResultJSON(EntityOperation.GET);
                    checklistitemObj.putAll(resultObj.getJSONArray("archive_checklist_items"));
                    start_index = start_index + 100;
                    JSONObject linfoObj = resultObj.getJSONObject("list_info");
                    total_count = linfoObj.optLong("total_count");
                    has_more_rows = linfoObj.optBoolean("has_more_rows");
                } while (has_more_rows && start_index <= total_count);
                // Items from all pages are accumulated in one array and attached under
                // archive_checklist_items on the checklist object itself.
                checklist.put("archive_checklist_items", checklistitemObj);
            }
        }
        return checklistArray;

    }
}

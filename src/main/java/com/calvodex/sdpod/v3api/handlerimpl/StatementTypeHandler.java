/*
 * Lists statement types, optionally filtered to the workflow actions allowed in a named context,
 * and limits allowed values for workflow actions to action types. When the input "for" is
 * rule_actions or trigger_actions, getList takes the parent's list and keeps only rows flagged
 * is_action whose name is one of that context's action types. It adds a module_list of workflow
 * module names to each kept row and rebuilds the response with a row count equal to the filtered
 * size.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatementTypeHandler extends CachedEntityHandler {

    /**
     * Maps each "for" value to the action type names it permits. rule_actions allows field update
     * and custom function; trigger_actions allows notification, custom function, webhook and task.
     */
    private static final Map<String, List<String>> FILTERNAME_VS_ACTIONS =
            new HashMap<String, List<String>>() {{
                put("rule_actions", Arrays.asList(WorkflowActionUtil.WFAction.FIELDUPDATE.getTypeName(), WorkflowActionUtil.WFAction.CUSTOMFUNCTION.getTypeName()));
                put("trigger_actions", Arrays.asList(WorkflowActionUtil.WFAction.NOTIFICATION.getTypeName(), WorkflowActionUtil.WFAction.CUSTOMFUNCTION.getTypeName(), WorkflowActionUtil.WFAction.WEBHOOK.getTypeName(), WorkflowActionUtil.WFAction.TASK.getTypeName()));
            }};

    public StatementTypeHandler(Entity entity) {
        super(entity);
    }

    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        ListResponse lResponse = super.getList(input, apiRequest);

        String filter;
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        // The assignment inside the condition sets filter only when "for" is present. Any "for"
        // value that is not a key returns the parent's list unchanged.
        if (inputJSON != null && inputJSON.has("for") && FILTERNAME_VS_ACTIONS.containsKey((filter = inputJSON.getString("for")))) {
            String entityName = getPluralName(apiRequest.navigationInfo);

            JSONObject response = lResponse.getResultJSON(EntityOperation.GET);

            JSONArray rows = null;
            JSONObject respListInfo = null;
            // If the response has no array under the plural entity name, getJSONArray throws and
            // the unfiltered list is returned.
            try {
                rows = response.getJSONArray(entityName);
                respListInfo = response.optJSONObject("list_info");
            } catch (JSONException jex) {
                return lResponse;
            }
            // Walking from the last index down lets rows.remove(i) delete in place without moving
            // entries not yet visited. For example, with [A,B,C] and B removed, C at index 2 was
            // already handled.
            int len = rows.length() - 1;
            for (int i = len; i >= 0; i--) {
                JSONObject row = rows.getJSONObject(i);

                String typeName = row.getString("name");
                if (row.optBoolean("is_action") && FILTERNAME_VS_ACTIONS.get(filter).contains(typeName)) {
                    addModuleList(row);
                } else {
                    rows.remove(i);
                }
            }

            // If the original response had no list_info, a default ListInfo is used and its row
            // count is left unset. Otherwise the copy's row count is set to the filtered size. A
            // new, empty EntityMessages replaces any messages from the parent response.
            ListInfo newListInfo = new ListInfo();
            if (respListInfo != null) {
                newListInfo = new ListInfo(respListInfo);
                newListInfo.setRowCount(rows.length());
            }
            EntityMessages messages = new EntityMessages();
            lResponse = new ListResponse(entityName, rows, newListInfo, messages, rows.length(), false);
        }
        return lResponse;
    }

    /**
     * Runs an internal GET on workflow_module with ListInfo(0, 20) and puts each returned name
     * into the row's module_list. If the call fails or its status is not SUCCESS, an empty array
     * is still set. Each kept row triggers its own request.
     */
    private void addModuleList(JSONObject row) {
        String action = row.optString("name");
        JSONArray modList = new JSONArray();
        if (action != null) {
            Entity module = Entity.getByName("workflow_module");
            try {
                APIHandler handler = EntityLocator.getEntityHandler(module);
                ListInfo listInfo = new ListInfo(0, 20);
                InputData inputData = new InputData(module, listInfo);
                APIRequest request = APIRequest.getInstance(inputData, null, true, EntityOperation.GET);
                handler.handleAPICall(request);

                if (request.er.getFinalStatus() == MessageType.SUCCESS) {
                    JSONObject response = request.result.er.getResultJSON(EntityOperation.GET);
                    JSONArray actionList = response.getJSONArray(module.getPluralName());
                    for (int i = 0; i < actionList.length(); i++) {
                        modList.put(actionList.getJSONObject(i).getString("name"));
                    }
                }
            } catch (SDPAPIException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        row.put("module_list", modList);
    }

    @Override
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // For workflow_action referrers, allowed statement types are limited to rows with ISACTION
        // true. That criterion is ANDed onto the parent's criteria, or used alone when the parent
        // returns null.
        Criteria crit = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
        if ("workflow_action".equals(referringEntity.getName())) {
            Criteria actionCrit = new Criteria(Column.getColumn("Statement_Type", "ISACTION"), true, QueryConstants.EQUAL);
            crit = crit == null ? actionCrit : crit.and(actionCrit);
        }
        return crit;
    }
}

/*
 * Declares workflow operations that callers reach through an implementation rather than directly.
 * WFLogger obtains one by loading a class by name and uses only the internal-event lookup. The
 * other members cover automation toggling, table drops, custom functions, field checks and
 * signal-cache sizing.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.util.ArrayList;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public interface WorkFlowInternalBridge {

    public void disableAutomation(EntityEvent event) throws Exception;
    public void enableAutomation(EntityEvent event) throws Exception;
    public void dropWorkflowTables(EntityEvent event) throws Exception;

    public void processWorkFlowCustomFunction(Long ruleId, JSONArray messageArray, JSONObject requestJSONObj) throws Exception;

    public void modifyFeatureJson(String module, JSONObject requestJSON, Long userId) throws Exception;

    public Optional<Integer> getSizeForSignalCache(String moduleName);

    public void deleteSubEntitySDPActions(APIRequest request, Long id, String entityLabel) throws Exception;

    public boolean checkFieldUsage(String entityLabelHint, String fieldImportUID) throws Exception;

    public ArrayList<String> getWorkflowFields();
    
    /**
     * WFLogger treats an empty result as "no internal event" and skips the event fields, so
     * implementations should return empty rather than null.
     */
    public Optional<EntityInternalEvent> getEntityInternalEventFromTransObj(APIRequest apiRequest);
}

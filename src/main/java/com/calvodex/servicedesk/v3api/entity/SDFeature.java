/*
 * Holds a feature read from a JSON object and turns it back into a JSON object of a different
 * shape. The constructor copies the input values into final fields. getFeatureJSON rebuilds the
 * output keyed by the mapping ID, and for the workflow feature and its dependent features it lets
 * a bridge loaded by reflection adjust the result in place.
 */
package com.calvodex.servicedesk.v3api.entity;

import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;

import org.json.JSONObject;

public class SDFeature {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(SDFeature.class.getSimpleName());

    private final Long mappingId;
    private final Long id;
    private final String name;
    private final String displayName;
    private final String description;
    private final JSONObject configurations;
    private final boolean internal;
    private final Long entityId;

    /**
     * id, mapping_id, name and display_name are required, because getLong and getString throw when
     * they are missing; when absent, description becomes an empty string, configurations null,
     * internal false and entityId 0.
     */
    public SDFeature(JSONObject featureJSON)
    {
        this.id = featureJSON.getLong("id");
        this.mappingId = featureJSON.getLong("mapping_id");
        this.name = featureJSON.getString("name");
        this.displayName = featureJSON.getString("display_name");
        this.description = featureJSON.optString("description");
        this.configurations = featureJSON.optJSONObject("configurations");
        this.internal = featureJSON.optBoolean("internal");
        this.entityId = featureJSON.optLong("entity_id");
    }

    public Long getId()
    {
        return this.id;
    }

    public Long getMappingId()
    {
        return this.mappingId;
    }

    public Long getEntityId()
    {
        return this.entityId;
    }

    public String getName()
    {
        return this.name;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public String getDescription()
    {
        return this.description;
    }

    /**
     * Returns a new JSONObject built from the stored one; it throws a NullPointerException when no
     * configurations were given, which getFeatureJSON guards against.
     */
    public JSONObject getConfigurations()
    {
    	return new JSONObject(this.configurations.toMap());
    }

    public JSONObject getFeatureJSON()
    {
        JSONObject featureJSON = new JSONObject();
        // The output "id" is the mapping ID as a string, not the feature's own id.
        featureJSON.put("id", this.getMappingId().toString());
        // org.json removes a key whose value is put as null, so "configuration" is left out when
        // the feature has none.
        featureJSON.put("configuration", (this.configurations != null) ? this.getConfigurations() : null);
        JSONObject featureSubEntityObject = new JSONObject();
        featureSubEntityObject.put("display_name", SDPAPIUtil.getI18NString(this.getDisplayName()));
        featureSubEntityObject.put("name", this.getName());
        featureJSON.put("feature", featureSubEntityObject);
        // valueOf throws for a name with no matching enum constant, and because this is outside
        // the try block the exception reaches the caller.
        SDFeatureEnum sdFeatureEnum = SDFeatureEnum.valueOf(this.getName().toUpperCase());
        if (SDFeatureEnum.WORKFLOW.equals(sdFeatureEnum) || Arrays.asList(SDFeatureEnum.WORKFLOW.getDependentFeatures()).contains(sdFeatureEnum)) {
            try {
                // The bridge class is loaded by name at runtime and may change featureJSON in
                // place; any failure is logged, and the JSON built so far is still returned.
                WorkFlowInternalBridge wfBridge = (WorkFlowInternalBridge)Class.forName("com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridgeImpl").newInstance();
                wfBridge.modifyFeatureJson(this.getName(), featureJSON, this.getEntityId());
            }
            catch (Exception e) {
                WF_LOGGER.logSevere("Exception occurred while modifying the feature JSON", e);
            }
        }
        return featureJSON;
    }

    public boolean isInternal()
    {
        return this.internal;
    }
}

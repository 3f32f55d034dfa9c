/*
 * Stops MCP tools from being disabled when too few would remain enabled, using a minimum count
 * read from the MCP properties. The parent validation runs first, and a false result from it is
 * returned at once. A single update that sets enabled to false is rejected when the current
 * enabled count is at or below the minimum. A bulk update checks once per request: the first bean
 * subtracts the listed IDs that are currently enabled and stores the outcome in the request's
 * transient values "disable_validated" and "allow_update", and later beans in the same request
 * return the stored "allow_update".
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MCPToolValidator extends DefaultEntityValidator {
    public MCPToolValidator(Entity entity) {
        super(entity);
    }

    private static final Logger LOGGER = Logger.getLogger(MCPToolValidator.class.getName());

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        if (super.validate(diff, currentBean, apiRequest)) {
            List<Long> enabledMcpTools = AIUtil.getEnabledMCPTools();
            // Read as text and parsed with Integer.parseInt, so a non-numeric property value
            // throws NumberFormatException before any check runs.
            int MIN_ENABLED_MCP_TOOL_COUNT = Integer.parseInt(AIUtil.getMcpProperties().getString("min_mcp_tool_count"));

            if (apiRequest.operation.equals(EntityOperation.UPDATE) && !apiRequest.isBulkOperation()) {
                if (diff.containsKey("enabled") && diff.get("enabled").getNewValue().equals(false)) {
                    int count = enabledMcpTools.size();
                    // With a minimum of 3 and 3 tools enabled, 3 <= 3, so the disable is rejected.
                    if (count <= MIN_ENABLED_MCP_TOOL_COUNT) {
                        throw new SDPAPIException("zia.mcp.tools.disable.validate", new Object[]{MIN_ENABLED_MCP_TOOL_COUNT}, 4001, "enabled");
                    }
                }
            } else if (apiRequest.operation.equals(EntityOperation.UPDATE) && apiRequest.isBulkOperation()) {
                // The flags are stored as the strings "true", and Boolean.parseBoolean(null) is
                // false, so the first bean of a bulk request sees validated as false.
                boolean validated = Boolean.parseBoolean((String) apiRequest.getTransientValue("disable_validated"));
                boolean allowUpdate = Boolean.parseBoolean((String) apiRequest.getTransientValue("allow_update"));

                if (!validated) {
                    boolean isDisableCall = false;

                    JSONObject inputJSON = apiRequest.inputData.getInputJSON();

                    if (inputJSON != null && !inputJSON.isEmpty()) {
                        JSONObject mcpToolJson = inputJSON.optJSONObject("mcp_tool");
                        if (mcpToolJson != null && mcpToolJson.has("enabled")) {
                            // optBoolean returns false for any value it cannot read as a boolean,
                            // so such a value is treated as a disable call.
                            isDisableCall = !mcpToolJson.optBoolean("enabled");
                        }
                    }

                    if (isDisableCall) {
                        Long[] idList = apiRequest.inputData.getEntityIDs();
                        int enabledCount = enabledMcpTools.size();
                        // Only IDs that are currently enabled lower the count. With 5 enabled and
                        // a minimum of 3, disabling three enabled IDs leaves 2, which is below 3
                        // and throws.
                        for (Long id : idList) {
                            if (enabledMcpTools.contains(id)) {
                                enabledCount--;
                            }
                        }

                        // Set before the check, so if the check throws, "allow_update" stays unset
                        // and later beans in the request return false without counting again.
                        apiRequest.setTransientValue("disable_validated", "true");
                        if (enabledCount < MIN_ENABLED_MCP_TOOL_COUNT) {
                            throw new SDPAPIException("zia.mcp.tools.disable.validate", new Object[]{MIN_ENABLED_MCP_TOOL_COUNT}, 4001, "enabled");
                        }
                        apiRequest.setTransientValue("allow_update", "true");
                        return true;
                    } else {
                        apiRequest.setTransientValue("disable_validated", "true");
                        apiRequest.setTransientValue("allow_update", "true");
                        return true;
                    }
                } else {
                    return allowUpdate;
                }
            }
            // Other operations, such as add, pass without the count check.
            return true;
        } else {
            return false;
        }
    }

}

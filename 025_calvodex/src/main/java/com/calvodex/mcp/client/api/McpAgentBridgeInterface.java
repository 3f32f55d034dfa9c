package com.calvodex.mcp.client.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge between this application and MCP agents. Connections are opened, reloaded and closed by
 * agent name, and tool lookups are keyed by MCP server URL.
 */
public interface  McpAgentBridgeInterface {

    /**
     * Initializes an agent and loads tools from the MCP server.
     *
     * @return                initialization status and the tools retrieved from the MCP Server.
     */
    public JSONObject initializeAndLoadTools(String agentName, String mcpServerUrl, Map<String, String> headers, Map<String, Map<String, String>> options, Long toolsLoadingDurationInMins);

    /**
     * Gets the tools loaded from the MCP server.
     *
     * @return                the loaded tools
     */
    public Map<String, String> getAvailableTools(String mcpServerUrl);

    /**
     * Initializes multiple MCP agents.
     */
    public void initializeMcpAgents(HashMap<String, JSONObject> agents);

    /**
     * Queries LLM layer.
     *
     * @return                LLM response
     */
    public JSONObject queryLlmWithTools(String llmProvider, JSONArray messages, String systemPrompt, List<String> mcpServerUrl, String modelName,
                                        boolean replaceToolName, Function<List<String>,String> toolCallHandler, Function<JSONObject,String> errorHandler , HashMap<String, String> apiKeys);
    /**
     * Queries LLM layer.
     *
     * @return                LLM response
     */
    public JSONObject queryLlmWithTools(String llmProvider, JSONArray messages, String systemPrompt, List<String> mcpServerUrl, String modelName, Long responseTimeoutInMs,
                                        boolean replaceToolName, Function<List<String>,String> toolCallHandler, Function<JSONObject,String> errorHandler, HashMap<String, String> apiKeys);

    /**
     * Opens a connection for the named agent over the given transport type. The next overload adds
     * a connection duration in minutes.
     */
    JSONObject initializeAgentConnection(String agentName, Map<String, String> headers, String transport_type);

    JSONObject initializeAgentConnection(String agentName, Map<String,String> headers, String transport_type, Long connectionDurationInMins);

    void reloadServer(Map<String,String> infoMap);

    /**
     * Closes the named agent's connection. Its overload takes a duration in milliseconds, while
     * the other durations here are in minutes.
     */
    void closeAgentConnection(String agentName, String type);

    void closeAgentConnection(String agentName, String type, Long durationInMS);

    void removeAgent(String agentName);
}

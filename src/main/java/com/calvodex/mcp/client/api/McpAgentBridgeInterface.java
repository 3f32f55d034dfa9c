/*
 * Declares the operations a client uses to connect named AI agents to MCP servers, load and list
 * their tools, send prompts to a language model together with chosen tools, and later reload
 * servers or close and remove agents. Several operations come as overloads that differ only by an
 * added Long request id or added callback hooks.
 */
package com.calvodex.mcp.client.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public interface McpAgentBridgeInterface {

    /**
     * Takes an agent name, a transport type, a config map and a map from server name to a map of
     * strings, and returns a JSONObject.
     */
    public JSONObject initializeAndLoadTools(String aiAgentName, String transportType, Map<String, String> config, Map<String, Map<String, String>> serverTools, Long requestId);
    public Map<String, String> getAvailableTools(String serverName);
    public void initializeMcpAgents(HashMap<String, JSONObject> mcpServers);
    /**
     * Each later overload extends this parameter list, first with a Long request id, then with two
     * String BiFunction hooks, then with a BiFunction that receives a String and a JSONObject.
     */
    public JSONObject queryLlmWithTools(String prompt, JSONArray schema, String serverName, List<String> toolNames, String aiAgentName, boolean flagTest, Function<List<String>, String> exceptionHandler, Function<JSONObject, String> schemaValidationHandler, HashMap<String, String> logDataMap);
    public JSONObject queryLlmWithTools(String prompt, JSONArray schema, String serverName, List<String> toolNames, String aiAgentName, Long requestId, boolean flagTest, Function<List<String>, String> exceptionHandler, Function<JSONObject, String> schemaValidationHandler, HashMap<String, String> logDataMap);
    public JSONObject queryLlmWithTools(String prompt, JSONArray schema, String serverName, List<String> toolNames, String aiAgentName, Long requestId, boolean flagTest, Function<List<String>, String> exceptionHandler, Function<JSONObject, String> schemaValidationHandler, BiFunction<String, String, String> fieldEnricher, BiFunction<String, String, String> responseFilterHandler, HashMap<String, String> logDataMap);
    public JSONObject queryLlmWithTools(String prompt, JSONArray schema, String serverName, List<String> toolNames, String aiAgentName, Long requestId, boolean flagTest, Function<List<String>, String> exceptionHandler, Function<JSONObject, String> schemaValidationHandler, BiFunction<String, String, String> fieldEnricher, BiFunction<String, String, String> responseFilterHandler, BiFunction<String, JSONObject, String> toolExecutionHandler, HashMap<String, String> logDataMap);
    /**
     * The second overload adds a Long request id, as the second closeAgentConnection does.
     */
    public JSONObject initializeAgentConnection(String agentName, Map<String, String> config, String agentId);
    public JSONObject initializeAgentConnection(String agentName, Map<String, String> config, String agentId, Long requestId);
    public void reloadServer(Map<String, String> serverConfig);
    public void closeAgentConnection(String aiAgentName, String agentId);
    public void closeAgentConnection(String aiAgentName, String agentId, Long requestId);
    public void removeAgent(String aiAgentName);
    /**
     * Installs a callback that takes two strings and returns an Object; the setter below installs
     * a String predicate.
     */
    public void setContextValueResolver(BiFunction<String, String, Object> resolver);
    public void setAlwaysKeepFieldPredicate(Predicate<String> predicate);
}

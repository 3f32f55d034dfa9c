package com.calvodex.servicedesk.mcp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mcp.client.api.McpAgentBridgeInterface;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.mcp.auth.MCPTokenUtil;
import com.calvodex.servicedesk.mcp.enums.MCPAgentsEnum;
import com.calvodex.servicedesk.mcp.pii.PIIFieldHandler;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide holder for the single MCP bridge and the flags that decide how requests behave
 * before and after initialization.
 */
public class MCPServiceUtil {
	private static final Logger LOGGER = Logger.getLogger(MCPServiceUtil.class.getName());
	private static volatile McpAgentBridgeInterface sdpMcpAgentBridge = null;
	private static volatile boolean isInitialized = false;
	private static volatile boolean isUntrustedSAN = false;
	private static volatile boolean isConnectionError = false;

	private static final String TOOL_LOADING = "tool_loading";

	/**
	 * These codes also select message keys: 495 reads "zia.mcp.error.495" from the user's resource
	 * bundle.
	 */
	public static final int UNTRUSTED_SAN = 495;
	public static final int MCP_SERVER_INITIALIZATION_IN_PROGRESS = 102;
	public static final int MCP_AGENT_NOT_INITIALIZED = 440;
	public static final int MCP_CONNECTION_ERROR = 503;

	/**
	 * The MCP home directory is <root>/ZIA/mcp and is handed to the bridge when tools are loaded.
	 */
	private static final String mcpHomePath = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA"
			+ File.separator + "mcp";

	/**
	 * Schedules a one-time MCP initialization task.
	 * <p>
	 *     The schedule will be added only if any agent is enabled.
	 *
	 */
	public static void scheduleForInitialization() {
		// When no agent is enabled in any helpdesk, nothing is scheduled. initializeAgent can
		// still start the service later.
		if (!isAnyAgentEnabled()) {
			LOGGER.log(Level.INFO, "No agents are enabled. Skipping MCP initialization scheduling.");
			return;
		}

		SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
		Calendar calendarInstance = Calendar.getInstance();
		Date date = calendarInstance.getTime();
		String formattedDate = dateFormater.format(date);
		Properties prop = new Properties();
		prop.put("workflowName", "MCPInitializationTemplate");
		prop.put("scheduleType", "Once");
		prop.put("scheduleName", "MCPInitializationSchedule");
		// The one-time run is set one minute after the current time, for example 10:15 schedules
		// 10:16 on today's date. Day, month and year are taken from the same instant formatted as
		// dd-MM-yyyy.
		prop.put("timeOfDay", CalendarScheduler.getConvertedTime(date.getHours(), date.getMinutes() + 1));
		prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(formattedDate));
		prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(formattedDate));
		prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(formattedDate));
		LOGGER.log(Level.INFO, "Schedule Once Properties : {0}", prop);
		CalendarScheduler scheduler = new CalendarScheduler();
		scheduler.addSchedule(prop);

	}

	/**
	 * Method to initialize the MCP service. This method sets up the MCP Agent
	 * Bridge, loads the available tools, and synchronizes them with the persisted
	 * MCP servers and agents. It also handles the initialization of agents based on
	 * their enabled status.
	 *
	 * @throws Exception if an error occurs during initialization or tool loading
	 */
	public static synchronized void initialization() throws Exception {
		// Once initialization succeeds, repeat calls do nothing. A failed attempt leaves the flag
		// false, so the next caller runs the whole sequence again.
		if (isInitialized) {
			LOGGER.log(Level.INFO, "MCP Service is already initialized. Skipping re-initialization.");
			return;
		}

		// Initialize the MCP Wrapper Bridge only if AI module is enabled
		if (AIUtil.isZiaAgentEnabled()) {
			// The bridge is created once through reflection and kept for later attempts and all
			// other calls.
			if (sdpMcpAgentBridge == null) {
				try {
					sdpMcpAgentBridge = (McpAgentBridgeInterface) Class
							.forName("com.calvodex.mcp.client.api.McpAgentBridgeImpl").newInstance();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error while getting McpAgentBridgeImpl instance", e);
					isConnectionError = true;
					return;
				}
			}

			String appBaseURI = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();

			// The temporary token authorizes tool loading under the tool-loading pseudo-user. The
			// finally block invalidates it whether loading succeeds, fails or throws.
			String tempMCPToken = MCPTokenUtil.generateTokenForUser(TOOL_LOADING);
			try {
				Map<String, Map<String, String>> toolCallHeaders = getToolCallRequestHeaders();

				Long apiRequestTimeout = getAPIRequestTimeoutInSeconds();

				Map<String, String> customHeaders = new HashMap<>();
				customHeaders.put("SDP-MCP-TOKEN", tempMCPToken);

				// Agents are set up only after the tools have loaded and been synchronized.
				// isInitialized turns true only after both steps, so a failed load leaves it false
				// and a later call retries.
				if (initializeAndLoadTools(appBaseURI, customHeaders, toolCallHeaders, apiRequestTimeout)) {
					
					initializeAgents();
					isInitialized = true;
					LOGGER.info("MCP Service initialized successfully");
				} else {
					LOGGER.log(Level.SEVERE, "Error while initializing MCP Service. Please check the configuration.");
				}
			} finally {
				MCPTokenUtil.invalidateToken(tempMCPToken);
			}
		} else {
			LOGGER.log(Level.WARNING, "AI Module is not enabled. MCP services will not be initialized.");
			// The early return above handles the already-initialized case, so this branch only
			// runs while the service is uninitialized.
			isInitialized = false;
		}
	}

	/**
	 * Initializes the MCP Wrapper Bridge and loads tools.
	 * <p>
	 *     Synchronizes the persisted MCP servers and their tools if the initialization is successful.
	 *
	 * @return true if the initialization was successful, false otherwise
	 */
	private static boolean initializeAndLoadTools(String appBaseURI, Map<String, String> customHeaders,
			Map<String, Map<String, String>> toolCallHeaders, Long apiRequestTimeOut) {
		// Both flags are reset on each attempt so a failure code from an earlier attempt does not
		// outlive a later success.
		isUntrustedSAN = false;
		isConnectionError = false;

		JSONObject statusObject = sdpMcpAgentBridge.initializeAndLoadTools(mcpHomePath, appBaseURI, customHeaders,
				toolCallHeaders, apiRequestTimeOut);

		// "success" is matched case-insensitively. Any other status is treated as failure, and the
		// response must then contain an integer "status_code" or getInt throws.
		if ("success".equalsIgnoreCase(statusObject.getString("status"))) {
			synchronizePersistedTools();
			return true;
		}

		// Every failed load counts as a connection error. Status 495 additionally sets the
		// untrusted-SAN flag, which wins when a status code is chosen for callers.
		isConnectionError = true;

		int statusCode = statusObject.getInt("status_code");

		if (UNTRUSTED_SAN == statusCode) {
			isUntrustedSAN = true;
		}

		LOGGER.log(Level.SEVERE, "Error in initializing MCP Wrapper Bridge or loading tools. Status Code: {0}",
				statusCode);
		return false;
	}

	/**
	 * This method synchronizes persisted tools and servers with the current state of
	 * the MCP Agent Bridge. It updates the tools in the database based on
	 * the fetched tools from the MCP servers.
	 */
	private static void synchronizePersistedTools() {
		// The loop below switches the thread-local helpdesk for each portal. The caller's helpdesk
		// is saved here and restored in finally, including when an exception ends the loop early.
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();

			for (long helpdeskID : helpdeskMap.keySet()) {
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				Map<String, Long> persistedServers = getPersistedServers();

				for (String serverName : persistedServers.keySet()) {
					Long serverId = persistedServers.get(serverName);

					Map<String, String> toolList = sdpMcpAgentBridge.getAvailableTools(serverName);
					// A server that returns no tools is skipped rather than compared. Otherwise
					// every persisted tool of that server would be marked for deletion.
					if (toolList.isEmpty()) {
						LOGGER.log(Level.WARNING,
								"No tools fetched from MCP server: {0}. Skipping synchronization for this server.",
								serverName);
						continue;
					}

					// Get persisted tools for this server
					Map<String, Map<String, Object>> persistedTools = getPersistedTools(serverId);

					// Categories tools into: to be deleted, to be added, and to be updated
					List<Long> toolsToDelete = new ArrayList<>();
					JSONArray toolsToAdd = new JSONArray();
					JSONArray toolsToUpdate = new JSONArray();

					// Check for tools to be deleted (exist in database but not in MCP server)
					for (String persistedToolName : persistedTools.keySet()) {
						if (!toolList.containsKey(persistedToolName)) {
							Map<String, Object> toolInfo = persistedTools.get(persistedToolName);
							Long toolId = (Long) toolInfo.get("id");
							// Persisted tools without an id cannot be bulk-deleted, so they are
							// left in place.
							if (toolId != null) {
								toolsToDelete.add(toolId);
								LOGGER.log(Level.INFO, "Tool marked for deletion: {0} (ID: {1})", new Object[]{persistedToolName, toolId});
							}
						}
					}

					// Check for tools to be added and updated
					for (Map.Entry<String, String> toolEntry : toolList.entrySet()) {
						String toolName = toolEntry.getKey();
						String toolDescription = toolEntry.getValue();

						if (persistedTools.containsKey(toolName)) {
							// Tool exists, check if update is needed
							Map<String, Object> toolInfo = persistedTools.get(toolName);
							String persistedDescription = (String) toolInfo.get("description");
							
							// Server descriptions are expected to be non-null. A null persisted
							// description always counts as changed.
							if (!toolDescription.equals(persistedDescription)) {
								// Description has changed, add to update list
								JSONObject updateInfo = new JSONObject();
								Long id = (Long) toolInfo.get("id");
								updateInfo.put("id", id);
								updateInfo.put("description", toolDescription);
								toolsToUpdate.put(updateInfo);
								LOGGER.log(Level.INFO, "Tool marked for update: {0} (ID: {1})", new Object[]{toolName, id});
							}
						} else {
							// Tool doesn't exist, prepare for addition
							JSONObject newToolInfo = new JSONObject();
							newToolInfo
									.put("name", toolName)
									.put("description", toolDescription)
									.put("enabled", false) // Tool is disabled by default
									.put("mcp_server", new JSONObject().put("id", serverId));
							toolsToAdd.put(newToolInfo);
							LOGGER.log(Level.INFO, "Tool marked for addition: {0}", toolName);
						}
					}

					LOGGER.log(Level.INFO, "Tool synchronization summary - To delete: {0}, To add: {1}, To update: {2}",
							new Object[]{toolsToDelete.size(), toolsToAdd.length(), toolsToUpdate.length()});

					// Perform deletion
					if (!toolsToDelete.isEmpty()) {
						Long[] array = toolsToDelete.toArray(new Long[0]);
						APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("mcp_tool",
								array, null, null, true, true, false, null, false);

						if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
							LOGGER.log(Level.INFO, "Tools deleted successfully");
						} else {
							LOGGER.log(Level.SEVERE, "Error while deleting tools");
						}
					}

					// Perform addition
					if (!toolsToAdd.isEmpty()) {
						APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI(
								"mcp_tool", null, toolsToAdd, null, false, false, true, false, null, false, false);

						if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
							LOGGER.log(Level.INFO, "Tools added successfully");
						} else {
							LOGGER.log(Level.SEVERE, "Error in adding tools");
						}
					}

					// Perform updates
					if (!toolsToUpdate.isEmpty()) {
						APIRequest apiRequest = SDPAPIUtil.invokeBulkUpdateAPI(
								"mcp_tool", null, toolsToUpdate, null, true, false, false, false, null, false, false);

						if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
							LOGGER.log(Level.INFO, "Tools updated successfully");
						} else {
							LOGGER.log(Level.SEVERE, "Error in updating tools");
						}
					}
				}
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while synchronizing persisted tools", e);
		} finally {
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
	}

	/**
	 * Retrieves the persisted tools for a specific MCP server.
	 * <p>
	 * This method fetches the tools associated with the given MCP server ID from the database.
	 * If no tools are found, it returns an empty map.
	 *
	 * @param serverId The ID of the MCP server for which to retrieve tools.
	 * @return A map containing tool names and their corresponding information.
	 * @throws Exception if an error occurs during tool retrieval.
	 */
	private static Map<String, Map<String, Object>> getPersistedTools(Long serverId) throws Exception {
		// Tools are filtered from the shared cache by server id, so serverId must be non-null.
		// When nothing matches, an empty map is returned and every tool on the server counts as
		// new.
		List<com.zoho.mickey.ds.Record> records = AIUtil.getMCPToolsCache();
		if (records != null && !records.isEmpty()) {
			List<com.zoho.mickey.ds.Record> filteredRecords = records.stream()
					.filter(record -> {
						Long serverRecord = record.getLong("MCP_SERVER_ID");
						return serverId.equals(serverRecord);
					})
					.collect(Collectors.toList());

			if (!filteredRecords.isEmpty()) {
				Map<String, Map<String, Object>> persistedTools = new HashMap<>();
				for (com.zoho.mickey.ds.Record record : filteredRecords) {
					Map<String, Object> toolInfo = new HashMap<>();
					toolInfo.put("id",
							record.getAsLong("ID"));
					toolInfo.put("description",
							record.getString("DESCRIPTION"));
					// The tool name is the key, so if the same name appears twice for one server,
					// the last record wins.
					persistedTools.put(
							record.getString("NAME"),
							toolInfo);
				}
				return persistedTools;
			}
			LOGGER.log(Level.WARNING, "No persisted tools found for MCP server: {0}",
					serverId);
		}
		return Collections.emptyMap();
	}

	/**
	 * Retrieves the persisted MCP servers from the database.
	 * <p>
	 * This method queries the database to get the names of the persisted MCP servers and their IDs.
	 *
	 * @return A map containing server names as keys and their corresponding IDs as values.
	 * @throws Exception if an error occurs during server retrieval.
	 */
	private static Map<String, Long> getPersistedServers() throws Exception {
		Map<String, Long> persistedServers = new HashMap<>();
		// The cache list is iterated without a null check. A duplicate server name keeps the id of
		// the last record.
		List<com.zoho.mickey.ds.Record> Records = AIUtil.getMCPServerCache();
		for (com.zoho.mickey.ds.Record record : Records) {
			persistedServers.put(
					record.getString("NAME"),
					record.getLong("ID"));
		}
		return persistedServers;
	}

	/**
	 * Retrieves the list of agents from the database.
	 * <p>
	 * This method queries the database to get the names of the agents and their corresponding use cases.
	 * If no agents are found, it returns an empty map.
	 *
	 * @return A map containing agent names as keys and their corresponding use cases as values.
	 * @throws Exception if an error occurs during agent retrieval.
	 */
	private static Map<String, String> getAgents() throws Exception {
		// The agent name is stored as its own use case, so LLM configuration for these agents is
		// looked up by the agent name.
		Map<String, String> agentVsUsecase = new HashMap<>();
		List<com.zoho.mickey.ds.Record> records = AIUtil.getAIAgentsCache();
		if (!records.isEmpty()) {
			for (com.zoho.mickey.ds.Record record : records) {
				String agentName = record.getString("NAME");
				agentVsUsecase.put(agentName, agentName);
			}
		}
		else {
			LOGGER.log(Level.WARNING, "No agents found in the database");
		}
		return agentVsUsecase;
	}

	/**
	 * Initializes the agents in every portal.
	 * <p>
	 * This method sets up the Ask Zia agent and all the enabled user-based agents
	 * in MCP server. It retrieves the LLM configuration for each agent based on
	 * their respective use cases and initializes them in the MCP server.
	 */
	private static void initializeAgents() {
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();

			for (long helpdeskID : helpdeskMap.keySet()) {
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				try {

				// Ask Zia is always included with use case "ask_zia". putAll runs afterwards, so a
				// stored agent with the same name replaces that entry with its own name as the use
				// case.
				Map<String, String> agentVsUseCase = new HashMap<>();
				agentVsUseCase.put(MCPAgentsEnum.ZIABOT.getAgentName(), "ask_zia");
				agentVsUseCase.putAll(getAgents());

				HashMap<String, JSONObject> agentsVsConfig = new HashMap<>();
				// The client configuration is built once per helpdesk and shared by all agents in
				// it.
				JSONObject clientConfig = getClientConfig();

				for (String agentName : agentVsUseCase.keySet()) {
					String usecaseName = agentVsUseCase.get(agentName);
					JSONObject llmConfig = getLlmConfig(usecaseName);

					// An agent whose use case has no vendor configuration is skipped, and no error
					// is raised for it.
					if (llmConfig != null) {
						JSONObject config = new JSONObject();
						config.put("clientConfig", clientConfig);
						config.put("llmConfig", llmConfig);
						// Agents are keyed by name with the helpdesk id appended, for example "X"
						// in helpdesk 5 becomes "X5". removeAgent, getAgentResponse and the
						// connection methods rebuild the key the same way from MDHThreadLocal, so
						// the same helpdesk must be set when they are called.
						agentsVsConfig.put(agentName + helpdeskID, config);
					}
				}

				if (!agentsVsConfig.isEmpty()) {
					sdpMcpAgentBridge.initializeMcpAgents(agentsVsConfig);
					LOGGER.log(Level.INFO, "MCP Service initialized for enabled agents in Portal Id: {0}", helpdeskID);
				} else {
					LOGGER.log(Level.WARNING, "No enabled agents found for initialization in Portal Id: {0}", helpdeskID);
				}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error while initializing agents in Portal Id: " + helpdeskID, e);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while initializing agents for all helpdesks", e);
		} finally {
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
	}

	/**
	 * Initializes a specific agent with the given name and use case.
	 *
	 * @param agentName    The name of the agent to initialize.
	 * @param useCaseName  The use case name associated with the agent.
	 * @throws Exception if an error occurs during agent initialization.
	 */
	public static void initializeAgent(String agentName, String useCaseName) throws Exception {
		// Initialization is triggered on demand so that enabling an agent can bring up the service
		// when the scheduled run has not happened yet.
		if (!isInitialized) {
			initialization();
		}
		JSONObject llmConfig = getLlmConfig(useCaseName);
		if (llmConfig != null) {
			JSONObject config = new JSONObject();
			config.put("clientConfig", getClientConfig());
			config.put("llmConfig", llmConfig);
			HashMap<String, JSONObject> agentsVsConfig = new HashMap<>();
			agentsVsConfig.put(agentName + MDHThreadLocal.getHelpdesk(), config);
			sdpMcpAgentBridge.initializeMcpAgents(agentsVsConfig);
		}
	}

	/**
	 * Removes an agent from the MCP Wrapper Bridge and clears its tokens.
	 *
	 * @param agentName The name of the agent to remove.
	 */
	public static void removeAgent(String agentName) {
		// The bridge and token store both use the helpdesk-suffixed name, so the agent is removed
		// only for the current helpdesk.
		if (isInitialized) {
			Long helpdeskId = MDHThreadLocal.getHelpdesk();
			agentName = agentName + helpdeskId;
			sdpMcpAgentBridge.removeAgent(agentName);
			MCPTokenUtil.clearAllTokensForAgent(agentName);
		}
		else {
			LOGGER.log(Level.WARNING, "MCP Wrapper Bridge is not initialized. Cannot remove agent: {0}", agentName);
		}
	}

	/**
	 * This overload uses session id 1, the same fixed id that initializeUserBasedAgentConnection
	 * registers the connection with.
	 */
	public static JSONObject getAgentResponse(String agent, JSONArray messages, String context, Long userId,
			List<String> scopedTools, boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction) throws Exception {

		return getAgentResponse(agent, messages, context, userId, 1L, scopedTools, isToolFilteringRequired, dynamicPromptFunction);
	}

	/**
	 * Queries the LLM with the specified agent and tools.
	 * <p>
	 *     For Ask Zia, the user connection is initialized if the session is not valid.
	 *
	 * @param agent                  The name of the agent to be used.
	 * @param messages               The list of messages to be processed by the
	 *                               agent.
	 * @param context                Additional context for the query.
	 * @param userId                 The ID of the user making the request.
	 * @param sessionId              The session ID for the user session.
	 * @param scopedTools            The list of scoped tools to be used by the agent.
	 * @param isToolFilteringRequired A flag indicating whether tool filtering is
	 *                               required.
	 * @param dynamicPromptFunction   A function to generate dynamic prompts based on
	 *                               the scoped tools.
	 * @return A JSONObject containing the agent's response, status, and usage stats.
	 * @throws Exception if an error occurs during agent initialization or query execution.
	 */
	public static JSONObject getAgentResponse(String agent, JSONArray messages, String context, Long userId,
			Long sessionId, List<String> scopedTools, boolean isToolFilteringRequired,
			Function<List<String>, String> dynamicPromptFunction) throws Exception {
		if (isInitialized) {

			String agentHelpdeskName = agent + MDHThreadLocal.getHelpdesk();

			// The key has the form "<agent><helpdeskId>_<userId>", for example agent "X", helpdesk
			// 5 and user 42 give "X5_42". closeAgentConnection splits on "_" and reads the agent
			// from part 0 and the user id from part 1, so every caller has to build the key in
			// this same shape.
			String agentUserId = agentHelpdeskName + "_" + userId;

			int statusCode = 0;
			Long requestedTime = System.currentTimeMillis();

			// Only the Ask Zia agent opens its connection lazily here. Every other agent must
			// first get a session from initializeSessionBasedAgentConnection, and until then the
			// caller receives status 440.
			if (!MCPTokenUtil.validateSession(agentUserId, sessionId)) {
				if (!agent.equals(MCPAgentsEnum.ZIABOT.getAgentName())) {
					LOGGER.log(Level.WARNING, "Session is not initialized for user");
					return new JSONObject().put("status_code", MCP_AGENT_NOT_INITIALIZED);
				}

				JSONObject statusObject = initializeUserBasedAgentConnection(agent, userId);
				if (!"success".equalsIgnoreCase(
						statusObject.getString("status"))) {
					return statusObject;
				}
			}

			// Add guardrail prompt to the context
			String guardrailPrompt = PlatformAIUtil.getPromptManager().getGuardrail("guardrails");
			// The guardrail prompt always comes first, separated by a newline. A null context
			// yields the guardrail alone.
			context = context != null ? guardrailPrompt + "\n" + context : guardrailPrompt;

			Function<JSONObject, String> dynamicPIIHandlingFunction = PIIFieldHandler.getPIIHandlingDynamicFunction();

			HashMap<String, String> extraConfig = PlatformAIUtil.getProxyConfig();

			JSONObject resultObject = sdpMcpAgentBridge.queryLlmWithTools(agentHelpdeskName, messages, context, scopedTools, 
					userId.toString(), sessionId, isToolFilteringRequired, dynamicPromptFunction, dynamicPIIHandlingFunction, extraConfig);
			Long completionTime = System.currentTimeMillis();

			String status = resultObject.getString("status");

			// Usage is recorded for every status other than "failure", so "usageStats" with both
			// token counts must be present then. Ask Zia is billed as "ask_zia", and every other
			// agent under its own name.
			if (!"failure".equalsIgnoreCase(status)) {
				JSONObject usageStats = resultObject.getJSONObject("usageStats");
				long promptTokens = usageStats.getLong("prompt_tokens");
				long completionTokens = usageStats.getLong("completion_tokens");

				String useCase = agent.equalsIgnoreCase(MCPAgentsEnum.ZIABOT.getAgentName())
						? "ask_zia"
						: agent;

				PlatformAIUtil.recordUsageStats(userId, useCase, promptTokens, completionTokens, requestedTime,
						completionTime);

			} else if (resultObject.has("status_code")) {
				statusCode = resultObject.getInt("status_code");
				resultObject.put("outputString", getErrorMessageFromStatusCode(statusCode, userId));
			}

			return resultObject;
		} else {
			LOGGER.log(Level.SEVERE,
					"MCP Service is not initialized. Please initialize the service before making requests.");

			// The checks run in order: untrusted SAN first, then connection error, then 102. The
			// last one also covers the case where initialization was never attempted.
			int statusCode;
			if (isUntrustedSAN) {
				statusCode = UNTRUSTED_SAN;
			} else if (isConnectionError) {
				statusCode = MCP_CONNECTION_ERROR;
			} else {
				statusCode = MCP_SERVER_INITIALIZATION_IN_PROGRESS;
			}

			return new JSONObject()
					.put("outputString", getErrorMessageFromStatusCode(statusCode, userId))
					.put("status_code", statusCode);
		}

	}

	/**
	 * Initializes the agent connection for a specific agent and user.
	 * <p>
	 *     This method generates a new token for the agent user and initializes the agent connection
	 *     with the provided custom headers. It returns a JSONObject containing the session information if successful.
	 *
	 * @param agent The name of the agent to initialize.
	 * @param userId The ID of the user for whom the agent connection is being initialized.
	 * @param expiryTimeinMs The expiry time for the token in milliseconds.
	 * @return A JSONObject containing the session information if the connection is successful, or an error message if it fails.
	 * @throws Exception if an error occurs during the connection initialization.
	 */
	public static JSONObject initializeSessionBasedAgentConnection(String agent, Long userId, long expiryTimeinMs)
			throws Exception {

		// The helpdesk id is appended here, so callers pass the bare agent name. Passing an
		// already suffixed name would add the id twice.
		agent = agent + MDHThreadLocal.getHelpdesk();

		String agentUserId = agent + "_" + userId;

		Map<String, String> customHeaders = new HashMap<>();
		// The token and session id come from the same map. The session id is returned to the
		// caller for later getAgentResponse and close calls, and the token is invalidated when the
		// connection fails.
		Map<String, Object> tokenSessionMap = MCPTokenUtil.generateTokenForAgent(agentUserId, expiryTimeinMs);

		String sdpMcpToken = (String) tokenSessionMap.get("tokenId");

		customHeaders.put("SDP-MCP-TOKEN", sdpMcpToken);

		Long sessionId = (Long) tokenSessionMap.get("sessionId");

		JSONObject statusObject = initializeAgentConnection(agent, userId, sessionId, customHeaders);
		if (!"success".equalsIgnoreCase(statusObject.getString("status"))) {
			MCPTokenUtil.invalidateToken(sdpMcpToken);
		} else {
			statusObject.put("sessionId", sessionId);
		}
		return statusObject;
	}

	/**
	 * Initializes the user-based agent connection.
	 * <p>
	 *     This method fetches the session token for the agent user and initializes the agent connection
	 *     with the provided custom headers. It returns a JSONObject containing the status of the connection.
	 *
	 * @param agent The name of the agent to initialize.
	 * @param userId The ID of the user for whom the agent connection is being initialized.
	 * @return A JSONObject containing the status of the connection, with an error message if it fails.
	 * @throws Exception if an error occurs during the connection initialization.
	 */
	public static JSONObject initializeUserBasedAgentConnection(String agent, Long userId) throws Exception {

		agent = agent + MDHThreadLocal.getHelpdesk();

		String agentUserId = agent + "_" + userId;

		Map<String, String> customHeaders = new HashMap<>();

		String sdpMcpToken = MCPTokenUtil.getSessionToken(agentUserId);

		customHeaders.put("SDP-MCP-TOKEN", sdpMcpToken);

		// startsWith is used because the helpdesk id has already been appended to the agent name
		// above.
		if (agent.startsWith(MCPAgentsEnum.ZIABOT.getAgentName())) {
			customHeaders.put("X-Client-Type",
					"Application (Ask Zia)");
		}

		// User-based connections always use session id 1, which is what the default
		// getAgentResponse overload validates against.
		JSONObject statusObject = initializeAgentConnection(agent, userId, 1L, customHeaders);
		if (!"success".equalsIgnoreCase(statusObject.getString("status"))) {
			MCPTokenUtil.invalidateToken(sdpMcpToken);
		}
		return statusObject;
	}

	/**
	 * Initializes the agent connection with the provided parameters.
	 * <p>
	 *     This method checks if the MCP Wrapper Bridge is initialized and then initializes the agent connection
	 *     with the provided custom headers. It returns a JSONObject containing the status of the connection.
	 *
	 * @param agent The name of the agent to initialize.
	 * @param userId The ID of the user for whom the agent connection is being initialized.
	 * @param sessionId The session ID for the user session.
	 * @param customHeaders A map of custom headers to be used during the connection initialization.
	 * @return A JSONObject containing the status of the connection initialization.
	 * @throws Exception if an error occurs during the connection initialization.
	 */
	public static JSONObject initializeAgentConnection(String agent, Long userId, Long sessionId,
			Map<String, String> customHeaders) throws Exception {
		// A status code of 0 means the service is ready. Any non-zero value returns a failure
		// without calling the bridge.
		int statusCode = 0;

		if (!isInitialized) {
			if (isUntrustedSAN) {
				statusCode = UNTRUSTED_SAN;
			} else if (isConnectionError) {
				statusCode = MCP_CONNECTION_ERROR;
			}
			else {
				statusCode = MCP_SERVER_INITIALIZATION_IN_PROGRESS;
			}
		}

		if (statusCode != 0) {
			return new JSONObject()
					.put("outputString", getErrorMessageFromStatusCode(statusCode, userId))
					.put("status_code", statusCode)
					.put("status", "failure");
		}

		// The agent name reaching the bridge here already carries the helpdesk suffix.
		JSONObject statusObject = sdpMcpAgentBridge.initializeAgentConnection(agent, customHeaders, userId.toString(), sessionId);

		if (!"success".equalsIgnoreCase(statusObject.getString("status"))) {
			statusCode = statusObject.getInt("status_code");
			statusObject.put("outputString", getErrorMessageFromStatusCode(statusCode, userId));
		}

		return statusObject;
	}

	/**
	 * Closes the agent connection for a specific agent and user.
	 * <p>
	 *     This method constructs the agent user ID from the provided agent name and user ID,
	 *     and then calls the closeAgentConnection method to close the connection.
	 *
	 * @param agent The name of the agent for which the connection is to be closed.
	 * @param userId The ID of the user for whom the agent connection is being closed.
	 * @param sessionId The session ID for the user session.
	 */
	public static void closeSessionBasedAgentConnection(String agent, Long userId, long sessionId) {

		agent = agent + MDHThreadLocal.getHelpdesk();

		String agentUserId = agent + "_" + userId;

		closeAgentConnection(agentUserId, sessionId);
	}

	/**
	 * Closes the agent connection for a specific agent and user.
	 * <p>
	 *     This method splits the agentUserId to extract the agent name and user ID,
	 *     and then calls the closeAgentConnection method of the MCP Agent Bridge to close the connection.
	 *
	 * @param agentUserId The agent user ID in the format "agent_userId".
	 * @param sessionId The session ID for the user session.
	 */
	public static void closeAgentConnection(String agentUserId, long sessionId) {
		// The tool-loading pseudo-user only has a temporary token and no agent connection, so
		// there is nothing to close for it.
		if (TOOL_LOADING.equalsIgnoreCase(agentUserId)) {
			return; 
		}
		// Part 0 is the helpdesk-suffixed agent and part 1 is the user id. The id needs at least
		// one "_", and an agent name that itself contains "_" would shift both parts.
		String[] splitArray = agentUserId.split("_");
		String agent = splitArray[0];
		String userIdStr = splitArray[1];
		if (sdpMcpAgentBridge != null) {
			try {
				sdpMcpAgentBridge.closeAgentConnection(agent, userIdStr, sessionId);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while closing agent connection", e);
			}
		}
		// Tokens are cleared even when the bridge is null or closing the connection threw, because
		// the exception above is only logged.
		MCPTokenUtil.clearUserTokens(agentUserId, sessionId);
	}

	public static void addMcpSessionManagementSchedule() {
		try {
			String scheduleName = "MCPSessionManagementSchedule";
			String templateName = "MCPSessionManagementTemplate";

			// An existing schedule is never recreated. It is only re-enabled when its ADMIN_STATUS
			// differs from 3.
			DataObject dObject = AdminUtil.getInstance().getExistingTask(templateName);
			if (!dObject.isEmpty()) {
				LOGGER.info("MCP Session Management schedule already exists");
				Row row = dObject.getFirstRow("Task_Input");
				Integer statusId = (Integer) row.get("ADMIN_STATUS");
				if (statusId != 3) {
					CalendarScheduler.enableTaskInputForSchedule(scheduleName, templateName, "CommonActivities");
					LOGGER.info("MCP Session Management schedule enabled successfully");
				}
			} else {
				dObject = ResourcesUtil.getInstance().constructDataObject();
				Row sRow = new Row("Schedule");
				sRow.set("SCHEDULE_NAME", scheduleName);
				dObject.addRow(sRow);

				Row periodicRow = new Row("Periodic");
				// The Periodic row points at the Schedule row in the same DataObject, so both are
				// saved by the one add call and repeat every 30 minutes.
				periodicRow.set("SCHEDULE_ID", sRow.get("SCHEDULE_ID"));
				periodicRow.set("TIME_PERIOD", "30");
				periodicRow.set("UNIT_OF_TIME", "Minutes");
				dObject.addRow(periodicRow);

				ResourcesUtil.getInstance().add(dObject);

				DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
				Row taskInputRow = new Row("Task_Input");
				spTaskInput.addRow(taskInputRow);
				Scheduler sc = ResourcesUtil.getInstance().getTaskEngine();
				sc.scheduleTask(scheduleName, templateName, spTaskInput, 0, 500, -1, "CommonActivities");
				LOGGER.log(Level.INFO, "MCP Session Management schedule added successfully");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while adding MCPSessionManagementSchedule", e);
		}
	}

	/**
	 * Returns the LLM configuration for the specified use case name.
	 * <p>
	 *     This method retrieves the AI use case details for the given use case name,
	 *     and constructs a JSONObject containing the LLM configuration.
	 *
	 * @param usecaseName The name of the use case for which the LLM configuration is to be retrieved.
	 * @return A JSONObject containing the LLM configuration, or null if the use case details are not found.
	 * @throws Exception if an error occurs during the retrieval of AI use case details.
	 */
	private static JSONObject getLlmConfig(String usecaseName) throws Exception {
		JSONObject useCaseDetails = PlatformAIUtil.getAIUseCaseDetails(usecaseName);

		// Null is returned when the use case is unknown or has no vendor id, and callers then skip
		// the agent.
		if (useCaseDetails != null && useCaseDetails.has("platform_ai_vendor_id")) {
			Long vendorId = useCaseDetails.getLong("platform_ai_vendor_id");
			JSONObject aiVendorConfiguration = PlatformAIUtil.getAIVendorConfiguration(vendorId);
			JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();

			JSONObject llmConfig = new JSONObject();
			String vendorName = PlatformAIUtil.getAIVendor(vendorId).getString("name");

			// Only these two vendor names set a provider and model. For any other vendor, the API
			// key, token limit and config path are still added.
			if (vendorName.equalsIgnoreCase("Chat GPT")) {
				llmConfig.put("provider", "openai");
				llmConfig.put("model", useCaseDetails.getString("platform_ai_model_name"));
				llmConfig.put("organizationId", aiVendorConfiguration.optString("organization_id"));
			} else if (vendorName.equalsIgnoreCase("Azure OpenAI")) {
				llmConfig.put("provider", "azure_oai");
				llmConfig.put("model", useCaseDetails.getString("platform_ai_model_api_name"));  
			}
			llmConfig.put("apiKey", aiVendorConfiguration.getString("api_key"));
			// max_tokens is stored as text, and a non-numeric value throws NumberFormatException
			// out of this method.
			llmConfig.put("maxTokens", Integer.parseInt(platformAIProperties.getString("max_tokens")));
			llmConfig.put("configPath", PlatformAIUtil.getPlatformAIAppHomePath());
			return llmConfig;
		}
		return null;
	}

	/**
	 * Returns the client configuration for the MCP service.
	 * <p>
	 *     This method constructs a JSONObject containing the client configuration,
	 *     including the number of allowed MCP tool calls.
	 *
	 * @return A JSONObject containing the client configuration.
	 * @throws Exception if an error occurs during the retrieval of the client configuration.
	 */
	private static JSONObject getClientConfig() throws Exception {
		JSONObject clientConfig = new JSONObject();

		// tool_trigger_count is stored as text, and a non-numeric value throws during agent setup.
		int toolTriggerCount = Integer.parseInt(AIUtil.getMcpProperties().getString("tool_trigger_count"));
		clientConfig.put("toolTriggerCount", toolTriggerCount);

		return clientConfig;
	}

	/**
	 * Returns the request headers for tool calls.
	 * <p>
	 *     This method constructs a map of headers that are dynamic and included in each tool call request.
	 *     It includes headers for MCP token, client type, and content type.
	 *
	 * @return A map containing the request headers for tool calls.
	 */
	private static Map<String, Map<String, String>> getToolCallRequestHeaders() {
		// Define headers that are dynamic and included in each tool call request
		Map<String, Map<String, String>> toolCallHeaders = new HashMap<>();

		// SDP-MCP-TOKEN: Dynamic header that will be set later
		Map<String, String> token = new HashMap<>();
		token.put("is_dynamic", "true");
		toolCallHeaders.put("SDP-MCP-TOKEN", token);

		// X-Client-Type: Dynamic header that will be set later
		Map<String, String> xClientType = new HashMap<>();
		xClientType.put("is_dynamic", "true");
		toolCallHeaders.put("X-Client-Type", xClientType);

		// Accept header is constant
		Map<String, String> accept = new HashMap<>();
		accept.put("default_value", "application/vnd.calvodex.sdp.v3+json");
		toolCallHeaders.put("Accept", accept);

		// Content-Type header is constant
		Map<String, String> contentType = new HashMap<>();
		contentType.put("default_value", "application/x-www-form-urlencoded; charset=UTF-8");
		toolCallHeaders.put("Content-Type", contentType);

		return toolCallHeaders;
	}

	/**
	 * Returns the API request timeout in seconds.
	 * <p>
	 *     This method retrieves the API request timeout value from the MCP properties.
	 *
	 * @return The API request timeout in seconds.
	 * @throws Exception if an error occurs during the retrieval of the timeout value.
	 */
	private static long getAPIRequestTimeoutInSeconds() throws Exception {
		// The value is in seconds and is parsed from text, so a non-numeric value fails
		// initialization.
		return Long.parseLong(AIUtil.getMcpProperties().getString("api_request_timeout"));
	}

	/**
	 * Reloads the MCP server by sending a request to the MCP Wrapper Bridge.
	 * <p>
	 * This method generates a temporary MCP token, sets it in the custom headers,
	 * and then calls the reloadServer method of the MCP Wrapper Bridge to reload the server.
	 *
	 * @throws Exception if an error occurs during the reload operation.
	 */
	public static void reloadServer() throws Exception {
		if (isInitialized) {
			// Each reload gets its own temporary token, which is invalidated afterwards even if
			// the reload throws.
			String tempMCPToken = MCPTokenUtil.generateTokenForUser(TOOL_LOADING);
			try {
				Map<String, String> customHeaders = new HashMap<>();
				customHeaders.put("SDP-MCP-TOKEN", tempMCPToken);
				sdpMcpAgentBridge.reloadServer(customHeaders);
			} finally {
				MCPTokenUtil.invalidateToken(tempMCPToken);
			}
		} else {
			LOGGER.log(Level.WARNING, "MCP Service is not initialized. Cannot reload server.");
		}
	}

	/**
	 * Validates the MCP token and returns the DataObject for AaaLogin.
	 *
	 * @param mcpToken The MCP token to validate.
	 * @return DataObject containing user information if valid, null otherwise
	 */
	public static DataObject validateAndGetUserDO(String mcpToken) {
		// This flag records whether this call enabled the AI-agent mode, so finally only resets a
		// flag it set itself.
		boolean isAIAgentTech = false;
		try {
			String agentUserID = MCPTokenUtil.getUserIdFromToken(mcpToken);
			if (agentUserID == null || agentUserID.isEmpty()) {
				return null;
			}
			// The token maps to an "agent_userId" string, and part 1 is parsed as the user id. A
			// malformed value throws, is logged, and the method returns null.
			String[] splitArray = agentUserID.split("_");
			String userIdStr = splitArray[1];
			Long userId = Long.valueOf(userIdStr);
			isAIAgentTech = UserAPIUtil.getInstance().isAIAgentTech(userId);
			if(isAIAgentTech) {
				// Enable the AI agent flag for AI agent technicians while fetching the login details
				MDHThreadLocal.setAIAgentEnabled(true);
			}
			return DataAccessUtil.getInstance().get("AaaLogin",
					new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while fetching the user id from MCP token", e);
		}finally {
			if(isAIAgentTech) {				
				MDHThreadLocal.setAIAgentEnabled(false);
			}
		}
		return null;
	}

	/**
	 * Checks whether any agents are enabled in all portals.
	 * <p>
	 *     This method retrieves all helpdesk details and checks if any use case is enabled for the agents.
	 *     It iterates through each helpdesk and checks the enabled status of use cases and if any is enabled,
	 *     it returns true. If no agents are enabled, it returns false.
	 *
	 * @return true if any agent is enabled, false otherwise.
	 */
	private static boolean isAnyAgentEnabled() {
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();

			// The method returns on the first enabled use case. finally still restores the
			// caller's helpdesk on that early return.
			for (long helpdeskID : helpdeskMap.keySet()) {
				MDHThreadLocal.setHelpdeskId(helpdeskID);

				if (PlatformAIUtil.isUseCaseEnabled("ask_zia")) {
					return true;
				}

				// Agent names double as use case names, as in getAgents.
				for (String useCaseName : getAgents().values()) {
					if (PlatformAIUtil.isUseCaseEnabled(useCaseName)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while checking whether any agents are enabled or not", e);
		}finally {
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
		return false;
	}

	private static String getErrorMessageFromStatusCode(int statusCode, long userId) throws Exception {
		SDResourceBundle resourceBundle = new SDResourceBundle(userId);
		// The message is localized for the given user and built from the status code, so each
		// returned code needs a matching bundle entry.
		return resourceBundle.getString("zia.mcp.error." + statusCode);
	}
}

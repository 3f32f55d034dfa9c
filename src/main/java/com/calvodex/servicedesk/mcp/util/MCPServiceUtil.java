/*
 * Connects the help desk to an agent bridge that loads external tools, builds per-portal agent
 * configurations and answers chat queries with tool calls. initialization() must succeed before
 * any query, connection or reload call does real work. It loads the bridge, fetches the tools and
 * syncs them into the mcp_tool records of each portal, then registers one agent per enabled use
 * case. getAgentResponse wraps each query in four callbacks that fix tool arguments, collect
 * created-entity URLs, intercept a mandatory-fields failure and clean the model's text. Static
 * volatile flags record why startup failed, and callers that come in before success get a matching
 * localized error.
 */
package com.calvodex.servicedesk.mcp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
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
import com.zoho.platformai.pii.PIIMaskingHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"java:S3776", "java:S1192"})
public class MCPServiceUtil
{
	private static final Logger LOGGER = Logger.getLogger(MCPServiceUtil.class.getName());
	// Set once by reflective loading in initialization() and reused after that, even when tool
	// loading later fails, so a retry skips the load.
	private static volatile McpAgentBridgeInterface sdpMcpAgentBridge = null;
	// Set to true only after the tools load and the agents are registered. Every public entry
	// point checks this flag first.
	private static volatile boolean isInitialized = false;
	// Raised only when the bridge reports UNTRUSTED_SAN. It outranks isConnectionError when a
	// status code is picked for an early caller.
	private static volatile boolean isUntrustedSAN = false;
	// Raised when the bridge class fails to load or tool loading fails. initializeAndLoadTools
	// clears both flags before each attempt.
	private static volatile boolean isConnectionError = false;
	// Pseudo user id for the short-lived token used while tools load or reload.
	// closeAgentConnection ignores this id.
	private static final String TOOL_LOADING = "tool_loading";

	// Group 1 holds the numeric solution id of a chunk key such as 42_chunk_3.
	private static final Pattern SOLUTION_CHUNK_ID_PATTERN = Pattern.compile("(\\d+)_chunk_\\d+");
	// Matches a chunk key in double braces that the model copied into its answer, for example
	// {{42_chunk_3}}, and captures 42.
	private static final Pattern RAW_CHUNK_ID_IN_TEXT_PATTERN = Pattern.compile("\\{\\{(\\d+)_chunk_\\d+\\}\\}");
	// Reads the application base URL from the prompt context. Every URL rebuilt in this class
	// starts with it.
	private static final Pattern APP_URL_PATTERN = Pattern.compile("Replace <app-url> with (\\S+)");
	// Shared by the context value resolver, chunk-link building and entity URLs. The first match
	// in the context wins.
	private static final Pattern PORTAL_ID_PATTERN = Pattern.compile("Portal ID:\\s*(\\d+)");
	// Fallback used when the tool error text holds the status code but cannot be parsed as JSON.
	private static final Pattern MANDATORY_FIELDS_STATUS_CODE_PATTERN = Pattern.compile("\"status_code\"\\s*:\\s*4012");

	// Status codes returned to callers in status_code. Each one also selects a resource-bundle
	// message in getErrorMessageFromStatusCode.
	public static final int UNTRUSTED_SAN = 495;
	public static final int MCP_SERVER_INITIALIZATION_IN_PROGRESS = 102;
	public static final int MCP_AGENT_NOT_INITIALIZED = 440;
	public static final int MCP_CONNECTION_ERROR = 503;

	// Pairs a created-entity URL with its PII-masked form, so either form in the model output
	// counts as already present.
	private static class EntityUrlHolder {
		final String realUrl;
		final String maskedUrl;
		EntityUrlHolder(String realUrl, String maskedUrl) {
			this.realUrl = realUrl;
			this.maskedUrl = maskedUrl;
		}
	}
	
	/**
	 * Extracts the single mandatory fields message object from an error payload,
	 * filtering by status_code = 4012.
	 *
	 * @param errorJson the full error JSON (may have nested structure)
	 * @return the matching message JSONObject with status_code = 4012, or null
	 */
	private static JSONObject getMandatoryFieldsErrorMessage(JSONObject errorJson) {
		JSONObject responseStatus = errorJson.optJSONObject("response_status");
		JSONArray errorMessages = (responseStatus != null) ? responseStatus.optJSONArray("messages") : null;
		// Returns null when response_status or its messages array is missing. Otherwise the first
		// message with code 4012 is returned, even if others follow.
		if (errorMessages == null) return null;

		for (int i = 0; i < errorMessages.length(); i++) {
			JSONObject messageObj = errorMessages.optJSONObject(i);
			// optInt's -1 default keeps messages with a missing or non-numeric status_code from
			// matching.
			if (messageObj != null && messageObj.optInt("status_code", -1) == 4012) {
				return messageObj;
			}
		}
		return null;
	}

	/**
	 * Builds the request form data (subject and template id) from the create_request tool arguments.
	 */
	private static JSONObject getRequestFormDataFromArgs(String argumentsString) {
		// Example: input_data.request with subject Printer and template id 77 gives
		// {"subject":"Printer","template_id":"77"}.
		JSONObject formData = new JSONObject();
		try {
			JSONObject argsJson = new JSONObject(argumentsString);
			JSONObject inputData = argsJson.optJSONObject("input_data");
			JSONObject requestData = (inputData != null) ? inputData.optJSONObject("request") : null;
			// subject is always present and empty when absent. template_id is added only when the
			// template object has an id.
			formData.put("subject", (requestData != null) ? requestData.optString("subject", "") : "");
			JSONObject template = (requestData != null) ? requestData.optJSONObject("template") : null;
			if (template != null && template.has("id")) {
				formData.put("template_id", template.optString("id"));
			}
		} catch (Exception e) {
			// On a parse failure whatever was already put is returned, so the caller still gets an
			// object, possibly empty.
			LOGGER.log(Level.WARNING, "Could not extract subject/template_id from create_request arguments", e);
		}
		return formData;
	}

	public static void scheduleForInitialization() {
		// No schedule is created when no portal has the ask_zia use case or any stored agent use
		// case enabled.
		if (!isAnyAgentEnabled()) {
			LOGGER.log(Level.INFO, "No agents are enabled. Skipping MCP initialization scheduling.");
			return;
		}
		SimpleDateFormat dateFormater = new SimpleDateFormat ( "dd-MM-yyyy" );
		Calendar calendarInstance = Calendar.getInstance();
		Date date = calendarInstance.getTime();
		String formattedDate = dateFormater.format(date);
		Properties prop = new Properties();
		prop.put("workflowName","MCPInitializationTemplate");
		prop.put("scheduleType","Once");
		prop.put("scheduleName","MCPInitializationSchedule");
		// The one-off schedule fires one minute after the current time on today's date. Day, month
		// and year come from the dd-MM-yyyy string.
		prop.put("timeOfDay", CalendarScheduler.getConvertedTime(date.getHours(),date.getMinutes() + 1));
		prop.put("dateOfMonth", CalendarScheduler.getDayOfDate (formattedDate));
		prop.put("monthOfYear", CalendarScheduler.getMonthOfDate (formattedDate));
		prop.put("yearOfDecade", CalendarScheduler.getYearOfDate (formattedDate));
		LOGGER.log(Level.INFO, "Schedule Once Properties : {0}", prop);
		CalendarScheduler scheduler = new CalendarScheduler();
		scheduler.addSchedule(prop);
	}

	// Directory under the server root passed to the bridge as its home path.
	private static final String mcpHomePath = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "mcp";
	// Synchronized so concurrent callers cannot load the bridge or register agents twice. A failed
	// attempt leaves isInitialized false, so the next call retries.
	public static synchronized void initialization() throws Exception {
		if (isInitialized) {
			LOGGER.log(Level.INFO, "MCP Service is already initialized. Skipping re-initialization.");
			return;
		}
		if (AIUtil.isZiaAgentEnabled()) {
			// The two callbacks are registered only right after the bridge is created, because
			// this branch runs once per bridge instance.
			if (sdpMcpAgentBridge == null) {
				try {
					// The implementation is loaded by class name. If loading fails, the error is
					// logged as a connection error and this attempt stops.
					sdpMcpAgentBridge = (McpAgentBridgeInterface) Class.forName("com.calvodex.mcp.client.api.McpAgentBridgeImpl").newInstance();
					registerContextValueResolver();
					registerAlwaysKeepFieldPredicate();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error while getting McpAgentBridgeImpl instance", e);
					isConnectionError = true;
					return;
				}
			}
			String appBaseURI = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
			// The temporary token authenticates the bridge's tool-listing calls. The finally block
			// invalidates it whether loading succeeds or throws.
			String tempMCPToken = MCPTokenUtil.generateTokenForUser(TOOL_LOADING);
			try {
				Map<String, Map<String, String>> toolCallHeaders = getToolCallRequestHeaders();
				Long apiRequestTimeout = getAPIRequestTimeoutInSeconds();
				Map<String, String> customHeaders = new HashMap<>();
				customHeaders.put("SDP-MCP-TOKEN", tempMCPToken);
				// Agents are registered only after the tools have loaded and been synced, so their
				// configuration sees the current tool set.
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
			// Clears the flag so a later call with the AI module enabled starts from scratch.
			isInitialized = false;
		}
	}

	private static boolean initializeAndLoadTools(String appBaseURI, Map<String, String> customHeaders, Map<String, Map<String, String>> toolCallHeaders, Long apiRequestTimeOut) {
		// Both error flags are reset so that a success clears the reason for an earlier failure.
		isUntrustedSAN = false;
		isConnectionError = false;
		JSONObject statusObject = sdpMcpAgentBridge.initializeAndLoadTools(mcpHomePath, appBaseURI, customHeaders, toolCallHeaders, apiRequestTimeOut);
		// On success, the persisted tool records are synced before true is returned to
		// initialization().
		if ("success".equalsIgnoreCase(statusObject.getString("status"))) {
			synchronizePersistedTools();
			return true;
		} else {
			isConnectionError = true;
			int statusCode = statusObject.getInt("status_code");
			// Every failure sets isConnectionError. Only the untrusted-SAN code also sets
			// isUntrustedSAN, which takes precedence in the status-code choice.
			if (UNTRUSTED_SAN == statusCode) {
				isUntrustedSAN = true;
			}
			LOGGER.log(Level.SEVERE, "Error in initializing MCP Wrapper Bridge or loading tools. Status Code: {0}", statusCode);
		}
		return false;
	}

	private static void registerContextValueResolver() {
		if (sdpMcpAgentBridge == null) {
			return;
		}
		// The bridge calls this resolver to fill a named field from the prompt context text.
		// Unknown fields and null inputs give null.
		sdpMcpAgentBridge.setContextValueResolver((context, fieldName) -> {
			if (context == null || fieldName == null) {
				return null;
			}
			// Field names are matched case-insensitively, so Portal_ID and portal_id resolve the
			// same way.
			String lowerField = fieldName.toLowerCase();
			try {
				// Pattern: "- Portal ID: 400481\n"
				if("portalid".equals(lowerField) || "portal_id".equals(lowerField)) {
					// A number too large for a long makes parseLong throw. The catch below turns
					// that into null.
					Matcher matcher = PORTAL_ID_PATTERN.matcher(context);
					return matcher.find() ? Long.parseLong(matcher.group(1)) : null;
				}
				// Pattern: "* ID: 12345 *"
				if("requester".equals(lowerField) || "requester_id".equals(lowerField)) {
					// Takes the first "* ID:" line in the context, so the first requester block
					// wins if there are several.
					Matcher matcher = Pattern.compile("\\* ID:\\s*(\\d+)").matcher(context);
					return matcher.find() ? Long.parseLong(matcher.group(1)) : null;
				}
				// Pattern: "* Name: <name>" (first word only)
				if("requester_name".equals(lowerField)) {
					// \S+ stops at whitespace, so "* Name: first second" yields only "first".
					Matcher matcher = Pattern.compile("\\* Name:\\s*(\\S+)").matcher(context);
					return matcher.find() ? matcher.group(1) : null;
				}
				return null;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Could not resolve context value for field: " + fieldName, e);
				return null;
			}
		});
	}

	private static void registerAlwaysKeepFieldPredicate() {
		if (sdpMcpAgentBridge == null) {
			return;
		}
		// Fields named here (case-insensitive) are always kept by the bridge, whatever filtering
		// it applies.
		sdpMcpAgentBridge.setAlwaysKeepFieldPredicate(fieldName -> {
			if (fieldName == null) {
				return false;
			}
			String lowerField = fieldName.toLowerCase();
			// Always keep the input_data and list_info keys
			return "input_data".equals(lowerField) || "list_info".equals(lowerField);
		});
	}

	// For each portal and each stored server, compares the server's live tool list with the stored
	// mcp_tool records. Stale ones are deleted, changed descriptions updated and new tools added,
	// disabled. A single try wraps the loop, so one exception ends the whole pass for the
	// remaining portals.
	private static void synchronizePersistedTools() {
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
			// The portal id in the thread-local scopes the cache reads and bulk API calls below to
			// that portal. The finally block restores the caller's value.
			for (long helpdeskID : helpdeskMap.keySet()) {
				MDHThreadLocal.setHelpdeskId(helpdeskID);

				Map<String, Long> persistedServers = getPersistedServers();
				for (String serverName : persistedServers.keySet()) {
					Long serverId = persistedServers.get(serverName);
					Map<String, String> toolList = sdpMcpAgentBridge.getAvailableTools(serverName);
					// An empty live list skips the server entirely. Otherwise every stored tool of
					// an unreachable server would be marked for deletion.
					if (toolList.isEmpty()) {
						LOGGER.log(Level.WARNING, "No tools fetched from MCP server: {0}. Skipping synchronization for this server.", serverName);
						continue;
					}
					// An empty map here means every live tool goes into toolsToAdd.
					Map<String, Map<String, Object>> persistedTools = getPersistedTools(serverId);

					List<Long> toolsToDelete = new ArrayList<>();
					JSONArray toolsToAdd = new JSONArray();
					JSONArray toolsToUpdate = new JSONArray();

					// Example: stored {a,b}, live {b,c} deletes a, adds c, and updates b only if
					// its description differs.
					for (String persistedToolName : persistedTools.keySet()) {
						if (!toolList.containsKey(persistedToolName)) {
							Map<String, Object> toolInfo = persistedTools.get(persistedToolName);
							Long toolId = (Long) toolInfo.get("id");
							if (toolId != null) {
								toolsToDelete.add(toolId);
								LOGGER.log(Level.INFO, "Tool marked for deletion: {0} (ID: {1})", new Object[]{persistedToolName, toolId});
							}
						}
					}

					for (Map.Entry<String, String> toolEntry : toolList.entrySet()) {
						String toolName = toolEntry.getKey();
						String toolDescription = toolEntry.getValue();

						if (persistedTools.containsKey(toolName)) {
							Map<String, Object> toolInfo = persistedTools.get(toolName);
							String persistedDescription = (String) toolInfo.get("description");
							// The live description is the receiver, so a null stored description
							// also counts as changed.
							if (!toolDescription.equals(persistedDescription)) {
								JSONObject updateInfo = new JSONObject();
								Long id = (Long) toolInfo.get("id");
								updateInfo.put("id", id);
								updateInfo.put("description", toolDescription);
								toolsToUpdate.put(updateInfo);
								LOGGER.log(Level.INFO, "Tool marked for update: {0} (ID: {1})", new Object[]{toolName, id});
							}
						} else {
							// New tools are added with enabled set to false and linked to the
							// server by id.
							JSONObject newToolInfo = new JSONObject();
							newToolInfo.put("name", toolName)
									.put("description", toolDescription)
									.put("enabled", false)
									.put("mcp_server", new JSONObject().put("id", serverId));
							toolsToAdd.put(newToolInfo);
							LOGGER.log(Level.INFO, "Tool marked for addition: {0}", toolName);
						}
					}

					LOGGER.log(Level.INFO, "Tool synchronization summary - To delete: {0}, To add: {1}, To update: {2}", new Object[]{toolsToDelete.size(), toolsToAdd.length(), toolsToUpdate.length()});

					// The three bulk calls run in this order: delete, add, update. A failed call
					// is only logged and does not stop the next.
					if (!toolsToDelete.isEmpty()) {
						Long[] array = toolsToDelete.toArray(new Long[0]);
						APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("mcp_tool", array, null, null, true, true, false, null, false);
						if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
							LOGGER.log(Level.INFO, "Tools deleted successfully");
						} else {
							LOGGER.log(Level.SEVERE, "Error while deleting tools");
						}
					}

					if (!toolsToAdd.isEmpty()) {
						APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("mcp_tool", null, toolsToAdd, null, false, false, true, false, null, false, false);
						if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
							LOGGER.log(Level.INFO, "Tools added successfully");
						} else {
							LOGGER.log(Level.SEVERE, "Error in adding tools");
						}
					}

					if (!toolsToUpdate.isEmpty()) {
						APIRequest apiRequest = SDPAPIUtil.invokeBulkUpdateAPI("mcp_tool", null, toolsToUpdate, null, true, false, false, false, null, false, false);
						if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
							LOGGER.log(Level.INFO, "Tools updated successfully");
						} else {
							LOGGER.log(Level.SEVERE, "Error in updating tools");
						}
					}
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while synchronizing persisted tools", e);
		} finally {
			// Restores the thread's original portal id even after an exception.
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
	}

	// Reads tools from the shared cache instead of the database. It returns an empty map when the
	// cache is null, empty or has no rows for serverId.
	private static Map<String, Map<String, Object>> getPersistedTools(Long serverId) throws Exception {
		List<com.zoho.mickey.ds.Record> records = AIUtil.getMCPToolsCache();
		if (records != null && !records.isEmpty()) {
			List<com.zoho.mickey.ds.Record> filteredRecords = records.stream().filter(record -> {
				Long serverRecord = record.getLong("MCP_SERVER_ID");
				return serverId.equals(serverRecord);
			}).collect(Collectors.toList());
			if (!filteredRecords.isEmpty()) {
				Map<String, Map<String, Object>> persistedTools = new HashMap<>();
				for (com.zoho.mickey.ds.Record record : filteredRecords) {
					Map<String, Object> toolInfo = new HashMap<>();
					toolInfo.put("id", record.getAsLong("ID"));
					toolInfo.put("description", record.getString("DESCRIPTION"));
					// Keyed by tool name. If two rows share a name for one server, the later row
					// overwrites the earlier.
					persistedTools.put(record.getString("NAME"), toolInfo);
				}
				return persistedTools;
			}
			LOGGER.log(Level.WARNING, "No persisted tools found for MCP server: {0}", serverId);
		}
		return Collections.emptyMap();
	}

	// Maps server name to id from the server cache. If names repeat, the last record wins.
	private static Map<String, Long> getPersistedServers() throws Exception {
		Map<String, Long> persistedServers = new HashMap<>();
		List<com.zoho.mickey.ds.Record> records = AIUtil.getMCPServerCache();
		for (com.zoho.mickey.ds.Record record : records) {
			persistedServers.put(record.getString("NAME"), record.getLong("ID"));
		}
		return persistedServers;
	}

	// Each stored agent name is also its use-case name, so getLlmConfig is looked up under the
	// agent's own name.
	private static Map<String, String> getAgents() throws Exception {
		Map<String, String> agentVsUsecase = new HashMap<>();
		List<com.zoho.mickey.ds.Record> records = AIUtil.getAIAgentsCache();
		if (!records.isEmpty()) {
			for (com.zoho.mickey.ds.Record record : records) {
				String agentName = record.getString("NAME");
				agentVsUsecase.put(agentName, agentName);
			}
		} else {
			LOGGER.log(Level.WARNING, "No agents found in the database");
		}
		return agentVsUsecase;
	}

	private static void initializeAgents() {
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
			for (long helpdeskID : helpdeskMap.keySet()) {
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				// This per-portal try lets one portal's failure be logged while the remaining
				// portals still get their agents.
				try {
				Map<String, String> agentVsUseCase = new HashMap<>();
				// The ZIABOT agent is always attempted under the ask_zia use case. putAll then
				// replaces that entry if a stored agent has the same name.
				agentVsUseCase.put(MCPAgentsEnum.ZIABOT.getAgentName(), "ask_zia");
				agentVsUseCase.putAll(getAgents());
				HashMap<String, JSONObject> agentsVsConfig = new HashMap<>();
				for (String agentName : agentVsUseCase.keySet()) {
					String usecaseName = agentVsUseCase.get(agentName);
					JSONObject llmConfig = getLlmConfig(usecaseName);
					// A null config means the use case has no vendor, so the agent is left out of
					// this portal.
					if (llmConfig != null) {
						JSONObject clientConfig = getClientConfig(agentName);
						JSONObject config = new JSONObject();
						config.put("clientConfig", clientConfig);
						config.put("llmConfig", llmConfig);
						// The bridge key is agent name plus portal id, for example agent X in
						// portal 5 becomes X5. Every lookup in this class builds the same suffix.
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

	// Triggers initialization() on demand, then registers one agent for the current thread's
	// portal only. Nothing is registered when the use case has no LLM config.
	public static void initializeAgent(String agentName, String useCaseName) throws Exception {
		if (!isInitialized) {
			initialization();
		}
		JSONObject llmConfig = getLlmConfig(useCaseName);
		if (llmConfig != null) {
			JSONObject config = new JSONObject();
			config.put("clientConfig", getClientConfig(agentName));
			config.put("llmConfig", llmConfig);
			HashMap<String, JSONObject> agentsVsConfig = new HashMap<>();
			agentsVsConfig.put(agentName + MDHThreadLocal.getHelpdesk(), config);
			sdpMcpAgentBridge.initializeMcpAgents(agentsVsConfig);
		}
	}

	public static void removeAgent(String agentName) {
		if (isInitialized) {
			Long helpdeskId = MDHThreadLocal.getHelpdesk();
			// The portal suffix is appended so the same key that initializeAgents registered is
			// removed, along with every token issued for it.
			agentName = agentName + helpdeskId;
			sdpMcpAgentBridge.removeAgent(agentName);
			MCPTokenUtil.clearAllTokensForAgent(agentName);
		} else {
			LOGGER.log(Level.WARNING, "MCP Wrapper Bridge is not initialized. Cannot remove agent: {0}", agentName);
		}
	}

	// Shorthand overload that fixes the session id to 1, the id used by user-based connections.
	public static JSONObject getAgentResponse(String agent, JSONArray messages, String  context, Long userId, List<String> scopedTools, boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction) throws Exception {
		return getAgentResponse(agent, messages, context, userId, 1L, scopedTools, isToolFilteringRequired, dynamicPromptFunction);
	}

	public static JSONObject getAgentResponse(String agent, JSONArray messages, String  context, Long userId, Long sessionId, List<String> scopedTools, boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction) throws Exception {
		if (isInitialized) {
			// For agent X, portal 5 and user 42 the keys are X5 and X5_42. MCPTokenUtil tracks
			// sessions under the second.
			String agentHelpdeskName = agent + MDHThreadLocal.getHelpdesk();
			String agentUserId = agentHelpdeskName + "_" + userId;
			Long requestedTime = System.currentTimeMillis();
			if(!MCPTokenUtil.validateSession(agentUserId, sessionId)) {
				// Only the ZIABOT agent opens a user connection on demand. Any other agent without
				// a valid session gets MCP_AGENT_NOT_INITIALIZED back without a query.
				if (!agent.equals(MCPAgentsEnum.ZIABOT.getAgentName())) {
					LOGGER.log(Level.WARNING, "Session is not initialized for user");
					return new JSONObject().put("status_code", MCP_AGENT_NOT_INITIALIZED);
				}
				JSONObject statusObject = initializeUserBasedAgentConnection(agent, userId);
				if (!"success".equalsIgnoreCase(statusObject.getString("status"))) {
					return statusObject;
				}
			}
			String guardrailPrompt = PlatformAIUtil.getPromptManager().getGuardrail("guardrails");
			// The guardrail prompt always goes first, and the caller's context, when given,
			// follows after a newline.
			context = (context != null) ? guardrailPrompt + "\n" + context : guardrailPrompt;
			Function<JSONObject, String> dynamicPIIHandlingFunction = PIIFieldHandler.getPIIHandlingDynamicFunction();
			HashMap<String, String> extraConfig = PlatformAIUtil.getProxyConfig();
			// Called by the bridge with each tool's name and JSON arguments. It returns rewritten
			// arguments only when a logical_operator was injected, and null otherwise or on a
			// parse error.
			BiFunction<String, String, String> argsPreprocessor = (functionName, argsString) -> {
				try {
					// Auto-inject missing logical_operator in search_criteria arrays.
					JSONObject rootObj = new JSONObject(argsString);
					if (fixSearchCriteriaLogicalOperator(rootObj)) {
						LOGGER.info("Auto-injected missing logical_operator in search_criteria for: " + functionName);
						return rootObj.toString();
					}
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Error in argsPreprocessor", e);
				}
				return null;
			};
			// Collects entity URLs from tool results so they can be appended to the LLM output.
			final String enrichmentContext = context;
			// Concurrent collections, because the callbacks may add to them from threads other
			// than the caller's.
			final ConcurrentLinkedQueue<EntityUrlHolder> entityUrls = new ConcurrentLinkedQueue<>();
			final Set<String> maskedKnownEmails = ConcurrentHashMap.newKeySet();

			// Records the URL of any request, change or task that a tool created. It always
			// returns null, so it only observes and never alters a tool result.
			BiFunction<String, String, String> resultPostprocessor = (functionName, resultString) -> {
				String entityUrl = getEntityUrl(functionName, resultString, enrichmentContext);
				if (entityUrl != null) {
					String maskedEntityUrl = entityUrl;
					// When masking fails, the real URL also serves as the masked one, and the
					// duplicate check then falls back to exact and id matching.
					try { maskedEntityUrl = PIIMaskingHandler.maskPII(entityUrl); }
					catch (Exception e) { LOGGER.log(Level.FINE, "Could not mask entity URL for duplicate check", e); }
					entityUrls.add(new EntityUrlHolder(entityUrl, maskedEntityUrl));
				}
				return null;
			};

			// toolFailureInterceptor: When create_request fails with 4012 (mandatory fields),
			// respond with a request form directive instead of the LLM's normal handling.
			BiFunction<String, JSONObject, String> toolFailureInterceptor = (functionName, toolError) -> {
				// Applies only to create_request. For any other tool, null lets the bridge handle
				// the failure as usual.
				if (!"create_request".equalsIgnoreCase(functionName)) return null;
				try {
					// Try to parse the error content as JSON; fall back to raw string matching.
					String errorContent = toolError.optString("error", "");
					// Parsing starts at the first brace, so any text before the JSON body is
					// skipped.
					int jsonStart = errorContent.indexOf('{');
					JSONObject mandatoryFieldsError = null;
					if (jsonStart >= 0) {
						try {
							mandatoryFieldsError = getMandatoryFieldsErrorMessage(new JSONObject(errorContent.substring(jsonStart)));
						} catch (Exception parseException) {
							LOGGER.log(Level.FINE, "Could not parse tool error content as JSON. Falling back to string matching.", parseException);
						}
					}
					if (mandatoryFieldsError == null) {
						// A 4012 status found only by regex still triggers the form, but with an
						// empty error object, so the logged missing-fields value is null.
						if (!MANDATORY_FIELDS_STATUS_CODE_PATTERN.matcher(errorContent).find()) {
							return null;
						}
						// Status code 4012 detected via string matching (fallback path)
						mandatoryFieldsError = new JSONObject();
					}
					JSONObject formData = getRequestFormDataFromArgs(toolError.optString("arguments", ""));
					LOGGER.log(Level.INFO, "create_request failed with mandatory-fields error (status code {0}) in portal {1}. Responding with the request form directive. Template ID: {2}, Missing fields: {3}", new Object[]{4012, MDHThreadLocal.getHelpdesk(), formData.optString("template_id", ""), mandatoryFieldsError.optJSONArray("fields")});
					// Example result: {{request_form}} on one line, then
					// {"subject":"Printer","template_id":"77"}.
					return "{{request_form}}" + "\n" + formData.toString();
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Error while handling create_request mandatory-fields failure. Falling back to normal LLM handling.", e);
					return null;
				}
			};
			JSONObject resultObject = sdpMcpAgentBridge.queryLlmWithTools(agentHelpdeskName, messages, context, scopedTools, userId.toString(), sessionId, isToolFilteringRequired, dynamicPromptFunction, dynamicPIIHandlingFunction, argsPreprocessor, resultPostprocessor, toolFailureInterceptor, extraConfig);
			Long completionTime = System.currentTimeMillis();
			String status = resultObject.getString("status");
			// Any status other than failure counts as success here, so the output cleanup and
			// usage recording below run.
			if (!"failure".equalsIgnoreCase(status)) {
				String outputString = resultObject.optString("outputString", "");
				if (!outputString.isEmpty()) {
					// Chunk keys are turned into solution links first, so the duplicate-link
					// removal that follows also sees the links created here.
					String fixedOutput = replaceRawChunkIdsInOutput(outputString, enrichmentContext);
					fixedOutput = removeDuplicateSolutionLinks(fixedOutput);
					// This replaces the <app-url> placeholder that the model wrote literally.
					// Chunk links above already carry the real base URL.
					fixedOutput = replaceAppUrlPlaceholder(fixedOutput, enrichmentContext);
					// Append entity URLs that aren't already in the output.
					if (!entityUrls.isEmpty()) {
						StringBuilder urlAppend = new StringBuilder();
						// Each collected URL is appended on its own line only when the output
						// lacks its real form, its masked form and any URL with the same id.
						for (EntityUrlHolder holder : entityUrls) {
							if (!outputContainsEntityUrl(fixedOutput, holder.realUrl, holder.maskedUrl)) {
								urlAppend.append("\n").append(holder.realUrl);
							}
						}
						if (urlAppend.length() > 0) {
							fixedOutput = fixedOutput + "\n" + urlAppend;
						}
					}
					// outputString is written back only when post-processing changed something.
					if (!fixedOutput.equals(outputString)) {
						resultObject.put("outputString", fixedOutput);
					}
				}
				JSONObject usageStats = resultObject.optJSONObject("usageStats");
				if (usageStats != null) {
					long promptTokens = usageStats.getLong("prompt_tokens");
					long completionTokens = usageStats.getLong("completion_tokens");
					// Tokens for the ZIABOT agent are recorded under ask_zia, and those for other
					// agents under their own names.
					String useCase = agent.equalsIgnoreCase(MCPAgentsEnum.ZIABOT.getAgentName()) ? "ask_zia" : agent;
					PlatformAIUtil.recordUsageStats(userId, useCase, promptTokens, completionTokens, requestedTime, completionTime);
				}
			} else {
				// A failure from the bridge with a status code gets a localized message in
				// outputString. Without a code the result is returned as is.
				if (resultObject.has("status_code")) {
					int statusCode = resultObject.getInt("status_code");
					resultObject.put("outputString", getErrorMessageFromStatusCode(statusCode, userId));
				}
			}
			return resultObject;
		} else {
			LOGGER.log(Level.SEVERE, "MCP Service is not initialized. Please initialize the service before making requests.");
			// Precedence is untrusted SAN, then connection error, and otherwise initialization in
			// progress, the same order initializeAgentConnection uses.
			int statusCode;
			if (isUntrustedSAN) {
				statusCode = UNTRUSTED_SAN;
			} else if (isConnectionError) {
				statusCode = MCP_CONNECTION_ERROR;
			} else {
				statusCode = MCP_SERVER_INITIALIZATION_IN_PROGRESS;
			}
			return new JSONObject().put("outputString", getErrorMessageFromStatusCode(statusCode, userId)).put("status_code", statusCode);
		}
	}

	/**
	 * Initializes a session-based connection to an AI agent service.
	 * Generates a temporary token and session with a configurable expiry period.
	 * @param agent The agent name/type
	 * @param userId The user ID for session tracking
	 * @param expiryTimeinMs How long the session should remain valid
	 * @return JSONObject containing connection status and sessionId
	 * @throws Exception if initialization fails
	 */
	public static JSONObject initializeSessionBasedAgentConnection(String agent, Long userId, long expiryTimeinMs) throws Exception {
		agent = agent + MDHThreadLocal.getHelpdesk();
		String agentUserId = agent + "_" + userId;
		Map<String, String> customHeaders = new HashMap<>();
		// The token expires after expiryTimeinMs and comes with a new session id. That pair
		// identifies this connection in later validateSession calls.
		Map<String, Object> tokenSessionMap = MCPTokenUtil.generateTokenForAgent(agentUserId, expiryTimeinMs);
		String sdpMcpToken = (String) tokenSessionMap.get("tokenId");
		customHeaders.put("SDP-MCP-TOKEN", sdpMcpToken);
		Long sessionId = (Long) tokenSessionMap.get("sessionId");
		JSONObject statusObject = initializeAgentConnection(agent, userId, sessionId, customHeaders);
		if (!"success".equalsIgnoreCase(statusObject.getString("status"))) {
			// A failed connection invalidates its token at once. Only a success adds sessionId to
			// the result for the caller to keep.
			MCPTokenUtil.invalidateToken(sdpMcpToken);
		} else {
			statusObject.put("sessionId", sessionId);
		}
		return statusObject;
	}

	// Opens the per-user connection that getAgentResponse uses, always under session id 1, with
	// the user's session token.
	public static JSONObject initializeUserBasedAgentConnection(String agent, Long userId) throws Exception {
		agent = agent + MDHThreadLocal.getHelpdesk();
		String agentUserId = agent + "_" + userId;
		Map<String, String> customHeaders = new HashMap<>();
		String sdpMcpToken = MCPTokenUtil.getSessionToken(agentUserId);
		customHeaders.put("SDP-MCP-TOKEN", sdpMcpToken);
		// startsWith is used because agent already carries the portal suffix, such as the ZIABOT
		// name followed by 5.
		if (agent.startsWith(MCPAgentsEnum.ZIABOT.getAgentName())) {
			customHeaders.put("X-Client-Type", "Application (Ask Zia)");
		}
		JSONObject statusObject = initializeAgentConnection(agent, userId, 1L, customHeaders);
		if (!"success".equalsIgnoreCase(statusObject.getString("status"))) {
			MCPTokenUtil.invalidateToken(sdpMcpToken);
		}
		return statusObject;
	}

	// agent must already carry the portal suffix. Zero means no error, and any startup failure
	// code returns a failure object without calling the bridge.
	public static JSONObject initializeAgentConnection(String agent, Long userId, Long sessionId, Map<String, String> customHeaders) throws Exception {
		int statusCode = 0;
		if (!isInitialized) {
			if (isUntrustedSAN) {
				statusCode = UNTRUSTED_SAN;
			} else if (isConnectionError) {
				statusCode = MCP_CONNECTION_ERROR;
			} else {
				statusCode = MCP_SERVER_INITIALIZATION_IN_PROGRESS;
			}
		}
		if (statusCode != 0) {
			return new JSONObject().put("outputString", getErrorMessageFromStatusCode(statusCode, userId)).put("status_code", statusCode).put("status", "failure");
		}
		// The bridge's own failure code is also turned into a localized outputString for the user.
		JSONObject statusObject = sdpMcpAgentBridge.initializeAgentConnection(agent, customHeaders, userId.toString(), sessionId);
		if (!"success".equalsIgnoreCase(statusObject.getString("status"))) {
			statusCode = statusObject.getInt("status_code");
			statusObject.put("outputString", getErrorMessageFromStatusCode(statusCode, userId));
		}
		return statusObject;
	}

	public static void closeSessionBasedAgentConnection(String agent, Long userId, long sessionId) {
		agent = agent + MDHThreadLocal.getHelpdesk();
		String agentUserId = agent + "_" + userId;
		closeAgentConnection(agentUserId, sessionId);
	}

	// agentUserId must have the form key_user, as built by the methods above. The first
	// underscore-separated part is taken as the agent key and the second as the user id.
	public static void closeAgentConnection(String agentUserId, long sessionId) {
		if (TOOL_LOADING.equalsIgnoreCase(agentUserId)) {
			return;
		}
		String[] splitArray = agentUserId.split("_");
		String agent = splitArray[0];
		String userIdStr = splitArray[1];

		// A null bridge skips only the remote close. The tokens for this user and session are
		// still cleared below.
		if (sdpMcpAgentBridge != null) {
			try {
				sdpMcpAgentBridge.closeAgentConnection(agent, userIdStr, sessionId);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while closing agent connection", e);
			}
		}
		MCPTokenUtil.clearUserTokens(agentUserId, sessionId);
	}

	public static void addMcpSessionManagementSchedule() {
		try {
			String scheduleName = "MCPSessionManagementSchedule";
			String templateName = "MCPSessionManagementTemplate";
			DataObject dObject = AdminUtil.getInstance().getExistingTask(templateName);
			// When the task already exists it is re-enabled only when its Task_Input ADMIN_STATUS
			// is not 3. Otherwise a new schedule is created.
			if (!dObject.isEmpty()) {
				LOGGER.info("MCP Session Management schedule already exists");
				Row row = dObject.getFirstRow("Task_Input");
				Integer statusId = (Integer)row.get("ADMIN_STATUS");
				if (statusId != 3) {
					CalendarScheduler.enableTaskInputForSchedule(scheduleName, templateName, "CommonActivities");
					LOGGER.info("MCP Session Management schedule enabled successfully");
				}
			}
			else {
				dObject = ResourcesUtil.getInstance().constructDataObject();
				Row sRow = new Row("Schedule");
				sRow.set("SCHEDULE_NAME", scheduleName);
				dObject.addRow(sRow);
				Row periodicRow = new Row("Periodic");
				// The Periodic row takes SCHEDULE_ID from the Schedule row in the same data object
				// and sets a 30-minute period. Both rows are added together before the task is
				// scheduled by that schedule name.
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

	// Turns a use case's vendor and model into the bridge's LLM settings. It returns null when the
	// use case is unknown or has no vendor id.
	private static JSONObject getLlmConfig(String usecaseName) throws Exception {
		JSONObject useCaseDetails = PlatformAIUtil.getAIUseCaseDetails(usecaseName);
		if (useCaseDetails != null && useCaseDetails.has("platform_ai_vendor_id")) {
			Long vendorId = useCaseDetails.getLong("platform_ai_vendor_id");
			JSONObject aiVendorConfiguration = PlatformAIUtil.getAIVendorConfiguration(vendorId);
			JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();
			JSONObject llmConfig = new JSONObject();
			String vendorName = PlatformAIUtil.getAIVendor(vendorId).getString("name");
			// A vendor whose name starts with Local LLM maps to the ollama provider with an empty
			// apiKey. Every other branch reads api_key, and getString throws when the key is
			// absent.
			if (vendorName.startsWith("Local LLM")) {
				llmConfig.put("provider", "ollama");
				llmConfig.put("model", useCaseDetails.getString("platform_ai_model_name"));
				llmConfig.put("apiKey", "");
			}
			else {
				if (vendorName.equalsIgnoreCase("Chat GPT")) {
					llmConfig.put("provider", "openai");
					llmConfig.put("model", useCaseDetails.getString("platform_ai_model_name"));
					llmConfig.put("organizationId", aiVendorConfiguration.optString("organization_id"));
				} else if (vendorName.equalsIgnoreCase("Azure OpenAI")) {
					llmConfig.put("provider", "azure_oai");
					// This vendor takes the model's API name rather than its display name.
					llmConfig.put("model", useCaseDetails.getString("platform_ai_model_api_name"));
				} else if (vendorName.equalsIgnoreCase("SiliconFlow")) {
					llmConfig.put("provider", "siliconflow");
					llmConfig.put("model", useCaseDetails.getString("platform_ai_model_name"));
				} else if (vendorName.equalsIgnoreCase("Google AI")) {
					llmConfig.put("provider", "google_ai");
					llmConfig.put("model", useCaseDetails.getString("platform_ai_model_name"));
				} else if (vendorName.equalsIgnoreCase("DeepSeek")) {
					llmConfig.put("provider", "deepseek");
					llmConfig.put("model", useCaseDetails.getString("platform_ai_model_name"));
				}
				llmConfig.put("apiKey", aiVendorConfiguration.getString("api_key"));
			}
			String modelName = llmConfig.getString("model");
			// Strips the six-character -other suffix, so m1-other becomes m1.
			if (modelName != null && modelName.endsWith("-other")) {
				modelName = modelName.substring(0, modelName.length() - 6);
			}
			llmConfig.put("model", modelName);
			// max_tokens must be a numeric string, or parseInt throws and no config is built for
			// this use case.
			llmConfig.put("max_tokens", Integer.parseInt(platformAIProperties.getString("max_tokens")));
			llmConfig.put("reasoning_effort", platformAIProperties.getString("reasoning_effort"));
			llmConfig.put("configPath", PlatformAIUtil.getPlatformAIAppHomePath());
			return llmConfig;
		}
		return null;
	}

	private static JSONObject getClientConfig(String agentName) throws Exception {
		JSONObject clientConfig = new JSONObject();
		// The ZIABOT agent reads tool_trigger_count, and every other agent reads
		// agent_tool_trigger_count from the same properties.
		String toolTriggerCountProperty = MCPAgentsEnum.ZIABOT.getAgentName().equals(agentName) ? "tool_trigger_count" : "agent_tool_trigger_count";
		int toolTriggerCount = Integer.parseInt(AIUtil.getMcpProperties().getString(toolTriggerCountProperty));
		clientConfig.put("toolTriggerCount", toolTriggerCount);
		return clientConfig;
	}

	// Describes the headers the bridge sends on each tool call. Entries marked is_dynamic are
	// filled per call, and the others carry a fixed default_value.
	private static Map<String, Map<String, String>> getToolCallRequestHeaders() {
		Map<String, Map<String, String>> toolCallHeaders = new HashMap<>();
		Map<String, String> token = new HashMap<>();
		token.put("is_dynamic", "true");
		toolCallHeaders.put("SDP-MCP-TOKEN", token);
		Map<String, String> xClientType = new HashMap<>();
		xClientType.put("is_dynamic","true");
		toolCallHeaders.put("X-Client-Type", xClientType);
		Map<String, String> accept = new HashMap<>();
		accept.put("default_value", "application/vnd.calvodex.sdp.v3+json");
		toolCallHeaders.put("Accept", accept);
		Map<String, String> contentType = new HashMap<>();
		contentType.put("default_value", "application/x-www-form-urlencoded; charset=UTF-8");
		toolCallHeaders.put("Content-Type", contentType);
		return toolCallHeaders;
	}

	// Reads api_request_timeout as a whole number of seconds. A non-numeric value makes parseLong
	// throw, which aborts initialization().
	private static long getAPIRequestTimeoutInSeconds() throws Exception {
		return Long.parseLong(AIUtil.getMcpProperties().getString("api_request_timeout"));
	}

	// Reloads the bridge's servers with a fresh temporary token, which is invalidated in finally
	// even when the reload throws.
	public static void reloadServer() throws Exception {
		if (isInitialized) {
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

	// Resolves an MCP token to its user's AaaLogin rows. It returns null for an unknown token, a
	// malformed user id or any failure.
	public static DataObject validateAndGetUserDO(String mcpToken) {
		boolean isAIAgentTech = false;
		try {
			String agentUserID = MCPTokenUtil.getUserIdFromToken(mcpToken);
			if (agentUserID == null || agentUserID.isEmpty()) {
				return null;
			}
			// The stored id has the form key_user, and the part after the first underscore is
			// parsed as the user id.
			String[] splitArray = agentUserID.split("_");
			String userIdStr = splitArray[1];
			Long userId = Long.valueOf(userIdStr);
			isAIAgentTech = UserAPIUtil.getInstance().isAIAgentTech(userId);
			// The AI-agent flag is set only for the lookup, and the finally block clears it on
			// every exit path.
			if (isAIAgentTech) {
				MDHThreadLocal.setAIAgentEnabled(true);
			}
			return DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while fetching the user id from MCP token", e);
		}
		finally {
			if (isAIAgentTech) {
				MDHThreadLocal.setAIAgentEnabled(false);
			}
		}
		return null;
	}

	// Walks every portal and stops at the first enabled use case. The finally block restores the
	// caller's portal id even on that early return.
	private static boolean isAnyAgentEnabled() {
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
			for (long helpdeskID : helpdeskMap.keySet()) {
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				if (PlatformAIUtil.isUseCaseEnabled("ask_zia")) {
					return true;
				}
				for (String useCaseName : getAgents().values()) {
					if (PlatformAIUtil.isUseCaseEnabled(useCaseName)) {
						return true;
					}
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while checking whether any agents are enabled or not", e);
		}
		finally {
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
		return false;
	}

	private static String getErrorMessageFromStatusCode(int statusCode, long userId) throws Exception {
		SDResourceBundle resourceBundle = new SDResourceBundle(Long.valueOf(userId));
		// These two codes format their message with the help desk's web URL. Any other code looks
		// up zia.mcp.error followed by the code.
		if(statusCode == MCP_CONNECTION_ERROR || statusCode == UNTRUSTED_SAN) {
			String hostUrl =  ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
			return resourceBundle.getString("zia.mcp.server.error." + statusCode, new Object[]{hostUrl});
		}
		return resourceBundle.getString("zia.mcp.error." + statusCode);
	}

	/**
	 * Recursively walks the JSON tree and injects "logical_operator": "and" into every
	 * search_criteria condition at index >= 1 that is missing the logical_operator key.
	 *
	 * @param node the JSON object to walk
	 * @return true if any modification was made
	 */
	private static boolean fixSearchCriteriaLogicalOperator(JSONObject node) {
		// Example: search_criteria [{a},{b},{c with or}] gains logical_operator and on b only. The
		// first condition is never changed, and existing operators are kept.
		if (node == null) return false;
		boolean modified = false;
		if (node.has("search_criteria")) {
			Object scObj = node.get("search_criteria");
			// A search_criteria value that is not an array is left alone, but the walk below still
			// descends into it.
			if (scObj instanceof JSONArray searchCriteria) {
				for (int i = 1; i < searchCriteria.length(); i++) {
					JSONObject condition = searchCriteria.optJSONObject(i);
					if (condition != null && !condition.has("logical_operator")) {
						condition.put("logical_operator", "and");
						modified = true;
					}
				}
			}
		}
		// Every key is visited, including search_criteria itself, so nested criteria inside
		// conditions are fixed too.
		for (String key : node.keySet()) {
			Object value = node.get(key);
			if (value instanceof JSONObject) {
				if (fixSearchCriteriaLogicalOperator((JSONObject) value)) modified = true;
			} else if (value instanceof JSONArray) {
				if (fixSearchCriteriaLogicalOperator((JSONArray) value)) modified = true;
			}
		}
		return modified;
	}

	// Visits each element so objects inside arrays, at any depth, get the same check.
	private static boolean fixSearchCriteriaLogicalOperator(JSONArray array) {
		if (array == null) return false;
		boolean modified = false;
		for (int i = 0; i < array.length(); i++) {
			Object element = array.get(i);
			if (element instanceof JSONObject) {
				if (fixSearchCriteriaLogicalOperator((JSONObject) element)) modified = true;
			} else if (element instanceof JSONArray) {
				if (fixSearchCriteriaLogicalOperator((JSONArray) element)) modified = true;
			}
		}
		return modified;
	}

	/**
	 * Safety-net post-processor: replaces any raw {@code {{<id>_chunk_<n>}}} placeholders
	 * that leaked into the LLM output with Markdown links to the solution, using the
	 * solution title when it can be looked up.
	 */
	private static String replaceRawChunkIdsInOutput(String output, String context) {
		// Without both an app URL and a portal id in the context, links cannot be built and the
		// output is returned unchanged.
		Matcher appUrlMatcher = APP_URL_PATTERN.matcher(context);
		Matcher portalMatcher = PORTAL_ID_PATTERN.matcher(context);
		if (!appUrlMatcher.find() || !portalMatcher.find()) {
			return output;
		}
		String appUrl = appUrlMatcher.group(1);
		String portalId = portalMatcher.group(1);

		// Collect all solution IDs referenced by raw chunk IDs in the output
		Matcher chunkMatcher = RAW_CHUNK_ID_IN_TEXT_PATTERN.matcher(output);
		if (!chunkMatcher.find()) {
			return output;
		}
		// reset rewinds the matcher after the probe so the loop below collects ids from the first
		// match.
		chunkMatcher.reset();

		// An ordered set looks up each solution once, however many chunks of it the model cited.
		LinkedHashSet<String> solutionIds = new LinkedHashSet<>();
		while (chunkMatcher.find()) {
			solutionIds.add(chunkMatcher.group(1));
		}

		// Build a map of solutionId -> title by looking up the solution titles
		Map<String, String> solutionTitles = new HashMap<>();
		for (String solId : solutionIds) {
			try {
				// A failed or titleless lookup leaves the id out of the map, and the link becomes
				// a bare URL.
				SolutionForm solutionDetails = SolutionUtil.getInstance().getSolutionDetails(Long.parseLong(solId));
				if (solutionDetails != null && solutionDetails.getTitle() != null) {
					solutionTitles.put(solId, solutionDetails.getTitle());
				}
			} catch (Exception e) {
				LOGGER.log(Level.FINE, " Could not fetch title for solution: " + solId, e);
			}
		}

		// Replace raw chunk IDs with Markdown links (or plain URLs when no title is known)
		chunkMatcher.reset();
		// Example: "See {{42_chunk_3}}, more" with title Reset becomes "See," then
		// [Reset](<app>/ui/solutions?entity_id=42&mode=detail&PORTALID=7) on its own line, then "
		// more".
		StringBuilder result = new StringBuilder();
		int lastEnd = 0;
		while (chunkMatcher.find()) {
			result.append(output, lastEnd, chunkMatcher.start());
			String solutionId = chunkMatcher.group(1);
			String title = solutionTitles.get(solutionId);
			String url = appUrl + "/ui/solutions?entity_id=" + solutionId + "&mode=detail&PORTALID=" + portalId;
			// Move trailing sentence punctuation before the link to avoid orphaned commas
			// e.g. "{{id}}, more text" → "[Title](url), more text"
			int chunkEnd = chunkMatcher.end();
			// When the character after the key is . , ; or :, it is moved before the link and
			// skipped in the copy, with any whitespace before it trimmed.
			if (chunkEnd < output.length()) {
				char nextChar = output.charAt(chunkEnd);
				if (nextChar == '.' || nextChar == ',' || nextChar == ';' || nextChar == ':') {
					trimTrailingWhitespace(result);
					result.append(nextChar);
					chunkEnd++;
				}
			}
			// Ensure the markdown link starts on its own line
			int start = chunkMatcher.start();
			if (start > 0 && output.charAt(start - 1) != '\n') {
				result.append("\n");
			}
			if (title != null) {
				result.append("[").append(title).append("](").append(url).append(")");
			} else {
				result.append(url);
			}
			// lastEnd points past any moved punctuation, so the next copy resumes right after it.
			lastEnd = chunkEnd;
			// Ensure newline after the markdown link
			if (lastEnd < output.length() && output.charAt(lastEnd) != '\n') {
				result.append("\n");
			}
		}
		// Copies the text after the last key, or the whole output if no key matched.
		result.append(output.substring(lastEnd));
		return result.toString();
	}

	/** Trims trailing whitespace from a StringBuilder. */
	private static void trimTrailingWhitespace(StringBuilder sb) {
		// Shortens the buffer one character at a time until it ends in a non-whitespace character
		// or is empty.
		int len = sb.length();
		while (len > 0 && Character.isWhitespace(sb.charAt(len - 1))) {
			len--;
			sb.setLength(len);
		}
	}

	/**
	 * Replaces {@code <app-url>} placeholder in the LLM output with the actual base URL
	 * extracted from the prompt context.
	 */
	private static String replaceAppUrlPlaceholder(String output, String context) {
		Matcher appUrlMatcher = APP_URL_PATTERN.matcher(context);
		if (!appUrlMatcher.find()) {
			return output;
		}
		String appUrl = appUrlMatcher.group(1);
		// Replaces every literal <app-url> occurrence. Only the first app URL line in the context
		// is used.
		return output.replace("<app-url>", appUrl);
	}

	// Group 1 is the link text and group 2 a URL containing /ui/solutions?entity_id and digits.
	// Only such solution links are deduplicated.
	private static final Pattern MARKDOWN_LINK_PATTERN = Pattern.compile(
			"\\[([^]]+)]\\(([^)]+/ui/solutions\\?entity_id=\\d+[^)]*)\\)");

	/**
	 * Removes duplicate solution markdown links from the output, keeping the first
	 * occurrence of each URL.
	 */
	private static String removeDuplicateSolutionLinks(String output) {
		// The first link for each URL is kept. Each later repeat is cut together with the text
		// before it on its line, back to the line start or the end of the previous link.
		Matcher matcher = MARKDOWN_LINK_PATTERN.matcher(output);
		Set<String> seenUrls = new LinkedHashSet<>();
		List<int[]> duplicateRanges = new ArrayList<>();
		int previousLinkEnd = 0;

		while (matcher.find()) {
			String url = matcher.group(2);
			if (!seenUrls.add(url)) {
				// Duplicate URL — record the range to remove (the line up to the link, including newlines)
				int start = matcher.start();
				// Example: "A [x](u)\nB [y](u)\nC" cuts "B [y](u)\n" and leaves "A [x](u)\nC".
				int end = matcher.end();
				// Extend back to the line start, but not over an earlier link on the same line
				while (start > previousLinkEnd && output.charAt(start - 1) != '\n') {
					start--;
				}
				// Only one newline after a link that ends a whole removed line is swallowed. Blank
				// lines left behind are collapsed below.
				if (end < output.length() && output.charAt(end) == '\n' && (start == 0 || output.charAt(start - 1) == '\n')) {
					end++;
				}
				duplicateRanges.add(new int[]{start, end});
			}
			// Updated for every link, kept or not, so a later repeat on the same line never cuts
			// back into it.
			previousLinkEnd = matcher.end();
		}

		// Returns early so output without repeats is not trimmed or collapsed.
		if (duplicateRanges.isEmpty()) {
			return output;
		}

		StringBuilder result = new StringBuilder();
		int lastEnd = 0;
		// The ranges come in match order and do not overlap, so copying the gaps in one pass is
		// enough.
		for (int[] range : duplicateRanges) {
			result.append(output, lastEnd, range[0]);
			lastEnd = range[1];
		}
		result.append(output.substring(lastEnd));

		// Clean up any triple+ newlines left behind
		String cleaned = result.toString().replaceAll("\\n{3,}", "\n\n");
		LOGGER.info("Removed duplicate solution links from output");
		// Any run of three or more newlines is cut to two, and trim then removes whitespace at
		// both ends.
		return cleaned.trim();
	}

	/**
	 * Builds the entity URL from a create_request, create_change or add_request_task tool result.
	 */
	private static String getEntityUrl(String functionName, String resultString, String context) {
		if (functionName == null || resultString == null) return null;
		String entityKey, urlTemplate;
		// Only these three tool names produce a URL. Any other tool, a missing result or missing
		// entity id gives null.
		switch (functionName) {
			case "create_request":
				entityKey = "request"; urlTemplate = "/WorkOrder.do?woMode=viewWO&woID=";
				break;
			case "create_change":
				entityKey = "change"; urlTemplate = "/ChangeDetails.do?CHANGEID=";
				break;
			case "add_request_task":
				entityKey = "task"; urlTemplate = "/ui/tasks?mode=detail&from=showAllTasks&taskId=";
				break;
			default:
				return null;
		}
		try {
			JSONObject result = new JSONObject(resultString);
			JSONObject entity = result.optJSONObject(entityKey);
			if (entity == null || !entity.has("id")) return null;
			String appUrl = "";
			Matcher appUrlMatcher = APP_URL_PATTERN.matcher(context);
			if (appUrlMatcher.find()) appUrl = appUrlMatcher.group(1);
			String portalParam = "";
			Matcher portalMatcher = PORTAL_ID_PATTERN.matcher(context);
			if (portalMatcher.find()) portalParam = "&PORTALID=" + portalMatcher.group(1);
			// Example: create_request with request id 9, app URL <base> and portal 7 gives
			// <base>/WorkOrder.do?woMode=viewWO&woID=9&PORTALID=7. A missing app URL or portal id
			// just drops that part.
			return appUrl + urlTemplate + entity.get("id") + portalParam;
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Could not extract entity URL from tool result", e);
			return null;
		}
	}

	/**
	 * Checks if the output already contains an entity URL — either unmasked (exact match)
	 * or masked (PII replaced with placeholders like &lt;xxxxx@yyyy.zzz&gt;).
	 */
	private static boolean outputContainsEntityUrl(String output, String realUrl, String maskedUrl) {
		// Check exact (unmasked) match first
		if (output.contains(realUrl)) {
			// Three checks run in order, and the first hit counts as present: exact URL, masked
			// URL, then same URL with any id.
			return true;
		}
		// Check masked URL match (LLM may have output a masked version)
		if (maskedUrl != null && !maskedUrl.equals(realUrl) && output.contains(maskedUrl)) {
			return true;
		}
		// Check by entity ID as last resort — the ID may appear as digits or as a masked placeholder
		String entityId = extractEntityIdFromUrl(realUrl);
		// The last check builds a pattern from the text before and after the id. It accepts digits
		// or a single <...> placeholder in the id's place, so a masked id still counts as present.
		if (entityId != null && !entityId.isEmpty()) {
			int idStart = realUrl.indexOf(entityId);
			if (idStart < 0) return false;
			String prefix = realUrl.substring(0, idStart);
			String suffix = realUrl.substring(idStart + entityId.length());
			String regex = Pattern.quote(prefix) + "(?:\\d+|<[^>]+>)" + Pattern.quote(suffix);
			return Pattern.compile(regex).matcher(output).find();
		}
		return false;
	}

	/**
	 * Extracts the entity ID from an entity URL.
	 */
	private static String extractEntityIdFromUrl(String url) {
		// URLs look like: https://host/WorkOrder.do?woMode=viewWO&woID=12345&PORTALID=1
		String[] idParams = {"woID=", "CHANGEID=", "taskId="};
		// Parameters are tried in this order, and the value runs to the next & or the end, for
		// example woID=12&PORTALID=1 gives 12.
		for (String param : idParams) {
			int idx = url.indexOf(param);
			if (idx >= 0) {
				int start = idx + param.length();
				int end = url.indexOf("&", start);
				if (end < 0) end = url.length();
				return url.substring(start, end);
			}
		}
		return null;
	}
}

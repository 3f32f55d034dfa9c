package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zia, the help desk's AI: its actions by module (AI_Module: template, category, approval and
 * reopen predictions, the mail parser…), their settings (AI_Properties), training jobs, history
 * and models (AI_TrainingJob, AI_TrainingDetail, AI_ZIAModel), the suggestions it makes on a
 * request and what the technicians did with them, its predictions' notices, and the MCP servers,
 * tools and agents it uses. The AI features stand under the licence (the Zia module) and the
 * build's IS_ZIA_ENABLED: without both, no suggestion, prediction or agent is offered.
 */
public class AIUtil
{
	private static final Logger LOGGER = Logger.getLogger(AIUtil.class.getName());

	/** The settings read when none was saved. */
	private static final Map<String, String> DEFAULT_PROPERTIES = new HashMap<String, String>();
	static
	{
		DEFAULT_PROPERTIES.put("max_limit_create", "50000");
		DEFAULT_PROPERTIES.put("max_limit_update", "10000");
		DEFAULT_PROPERTIES.put("min_limit", "100");
		DEFAULT_PROPERTIES.put("max_models", "3");
		DEFAULT_PROPERTIES.put("supported_languages", "en");
		DEFAULT_PROPERTIES.put("mcp.min_mcp_tool_count", "1");
		DEFAULT_PROPERTIES.put("mcp.tool_trigger_count", "5");
		DEFAULT_PROPERTIES.put("mcp.api_request_timeout", "60");
	}

	/** Requests whose suggestion each user put off (remind later) or turned down: request id to user ids. */
	private static final Map<Long, Set<Long>> REMIND_LATER = new ConcurrentHashMap<Long, Set<Long>>();
	private static final Map<Long, Set<Long>> DISCARDED = new ConcurrentHashMap<Long, Set<Long>>();

	/** Zia's approval and reopen predictions not yet seen, newest last. */
	private static final List<Properties> APPROVAL_PREDICTIONS = new CopyOnWriteArrayList<Properties>();
	private static final List<Properties> REOPEN_PREDICTIONS = new CopyOnWriteArrayList<Properties>();

	/** The verifications of predictions since the last daily count: action to [right, all]. */
	private static final Map<String, long[]> VERIFICATIONS = new ConcurrentHashMap<String, long[]>();

	private AIUtil()
	{
	}

	// ---- the licence and the switches

	/** Zia is in the build and the licence holds it. */
	private static boolean isZiaLicensed() throws Exception
	{
		return FeatureConfigurator.IS_ZIA_ENABLED && ServiceDeskUtil.getInstance().checkModuleInLicense("Zia");
	}

	/** Zia's agents answer (licensed, and an agent is defined and on). */
	public static boolean isZiaAgentEnabled() throws Exception
	{
		if (!isZiaLicensed())
		{
			return false;
		}
		return !getAIAgentsCache().isEmpty();
	}

	/** Zia suggests for the action (licensed and the action on for a module). */
	public static boolean isZiaSuggestionEnabled(String action) throws Exception
	{
		return isZiaLicensed() && getZiaSuggestionList().contains(action);
	}

	/** Category prediction is offered for requests of the template (licensed, on, and the template in scope). */
	public static boolean canDoCategoryPrediction(Long templateId) throws Exception
	{
		return isZiaSuggestionEnabled("categoryprediction") && getTemplateScope(templateId);
	}

	/**
	 * A suggestion on a request (woID, action) may be acted on: the action is on and the user
	 * has not turned it down.
	 */
	public static boolean canPerformZiaSuggestion(JSONObject input) throws Exception
	{
		Long workOrderId = input.has("woID") ? Long.valueOf(input.get("woID").toString()) : null;
		String action = input.optString("action", null);
		if (workOrderId == null || action == null || !isZiaSuggestionEnabled(action))
		{
			return false;
		}
		return !isUserDiscarded(workOrderId, ServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * A suggestion goes on for the request: Zia's own calls always, a user's while the request
	 * is open (its status pending) and he is a technician.
	 */
	public static boolean canProceedAISuggestion(Long workOrderId, String action, boolean isInternalCall, Long userId) throws Exception
	{
		if (!isZiaSuggestionEnabled(action))
		{
			return false;
		}
		if (isInternalCall)
		{
			return true;
		}
		return userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && !DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).isEmpty();
	}

	/** The template may be predicted: it exists and is not deleted. */
	public static boolean getTemplateScope(Long templateId) throws Exception
	{
		if (templateId == null)
		{
			return false;
		}
		DataObject templateDO = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		return !templateDO.isEmpty() && !Boolean.TRUE.equals(templateDO.getFirstValue("RequestTemplate_List", "ISDELETED"));
	}

	// ---- the settings

	private static Criteria helpdeskCriteria(String table)
	{
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		return helpdesk == null ? new Criteria(Column.getColumn(table, "HELPDESKID"), null, QueryConstants.EQUAL) : new Criteria(Column.getColumn(table, "HELPDESKID"), helpdesk, QueryConstants.EQUAL);
	}

	private static Criteria propertyCriteria(String name)
	{
		return new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), name, QueryConstants.EQUAL).and(helpdeskCriteria("AI_Properties"));
	}

	/** A setting of Zia (AI_Properties), its default when none was saved. */
	public static String getAIProperty(String name) throws Exception
	{
		DataObject propertyDO = DataAccessUtil.getInstance().get("AI_Properties", propertyCriteria(name));
		if (propertyDO.isEmpty())
		{
			return DEFAULT_PROPERTIES.get(name);
		}
		return (String) propertyDO.getFirstValue("AI_Properties", "PROPVALUE");
	}

	/** Saves a setting; null removes it. */
	public static void setAIProperty(String name, String value) throws Exception
	{
		DeleteQueryImpl delete = new DeleteQueryImpl("AI_Properties");
		delete.setCriteria(propertyCriteria(name));
		DataAccessUtil.getInstance().delete(delete);
		if (value != null)
		{
			DataObject propertyDO = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("AI_Properties");
			row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			row.set("PROPNAME", name);
			row.set("PROPVALUE", value);
			propertyDO.addRow(row);
			DataAccessUtil.getInstance().add(propertyDO);
		}
	}

	/** Whether the custom data of the prediction is balanced (BALANCED_APPROVAL, BALANCED_REOPEN); "delete" forgets it. */
	public static void setDataBalancedStatus(String status, String action) throws Exception
	{
		String name = "reopenprediction".equalsIgnoreCase(action) ? "BALANCED_REOPEN" : "BALANCED_APPROVAL";
		setAIProperty(name, "delete".equals(status) ? null : status);
	}

	/** The MCP settings (min_mcp_tool_count, tool_trigger_count, api_request_timeout). */
	public static JSONObject getMcpProperties() throws Exception
	{
		JSONObject properties = new JSONObject();
		for (String name : new String[] {"min_mcp_tool_count", "tool_trigger_count", "api_request_timeout"})
		{
			properties.put(name, getAIProperty("mcp." + name));
		}
		return properties;
	}

	/** The languages Zia reads (supported_languages, comma-separated codes). */
	public static ArrayList<String> getZiaSupportedLanguages() throws Exception
	{
		ArrayList<String> languages = new ArrayList<String>();
		for (String language : getAIProperty("supported_languages").split(","))
		{
			if (!language.trim().isEmpty())
			{
				languages.add(language.trim());
			}
		}
		return languages;
	}

	/** No acknowledgement is mailed for approvals Zia read from a reply. */
	public static void disableApprovalAcknowledgementNotification() throws Exception
	{
		setAIProperty("APPROVAL_ACKNOWLEDGEMENT_NOTIFICATION", "false");
	}

	// ---- the actions and modules

	/** Zia's actions by module (AI_Module) of the help desk. */
	public static DataObject getZIAModuleDO() throws Exception
	{
		return DataAccessUtil.getInstance().get("AI_Module", helpdeskCriteria("AI_Module"));
	}

	/** Each action with its modules and whether it is on for any. */
	public static JSONObject getZIAActionList() throws Exception
	{
		JSONObject actions = new JSONObject();
		Iterator rows = getZIAModuleDO().getRows("AI_Module");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			String action = (String) row.get("ACTIONNAME");
			JSONObject entry = actions.optJSONObject(action);
			if (entry == null)
			{
				entry = new JSONObject().put("modules", new JSONArray()).put("enabled", false);
				actions.put(action, entry);
			}
			entry.getJSONArray("modules").put(row.get("MODULENAME"));
			entry.put("enabled", entry.getBoolean("enabled") || Boolean.TRUE.equals(row.get("ACTION_ENABLED")));
		}
		return actions;
	}

	/** The modules the action runs for. */
	public static List<String> getPredictionSupportedModules(String action) throws Exception
	{
		List<String> modules = new ArrayList<String>();
		Iterator rows = getZIAModuleDO().getRows("AI_Module", new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), action, QueryConstants.EQUAL));
		while (rows.hasNext())
		{
			modules.add((String) ((Row) rows.next()).get("MODULENAME"));
		}
		return modules;
	}

	/** The actions that are on (none without the licence). */
	public static ArrayList getZiaSuggestionList() throws Exception
	{
		ArrayList<String> actions = new ArrayList<String>();
		if (!isZiaLicensed())
		{
			return actions;
		}
		Iterator rows = getZIAModuleDO().getRows("AI_Module", new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		while (rows.hasNext())
		{
			String action = (String) ((Row) rows.next()).get("ACTIONNAME");
			if (!actions.contains(action))
			{
				actions.add(action);
			}
		}
		return actions;
	}

	/** The action is on for no module and has no model yet. */
	public static Boolean isZiaActionNotYetEnabled(String action) throws Exception
	{
		Iterator rows = getZIAModuleDO().getRows("AI_Module", new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), action, QueryConstants.EQUAL));
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			if (Boolean.TRUE.equals(row.get("ACTION_ENABLED")) || modelAvailable(action, (Long) row.get("MODULEID")))
			{
				return false;
			}
		}
		return true;
	}

	/** The predictions of every help desk: help desk to module to action. */
	public static HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>> getZiaModulePredictions() throws Exception
	{
		HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>> predictions = new HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>>();
		Iterator rows = DataAccessUtil.getInstance().get("AI_Module", (Criteria) null).getRows("AI_Module");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			ZiaPredictionModule module = new ZiaPredictionModule();
			module.setId((Long) row.get("MODULEID"));
			module.setName((String) row.get("MODULENAME"));
			module.setAction((String) row.get("ACTIONNAME"));
			module.setActionEnabled(Boolean.TRUE.equals(row.get("ACTION_ENABLED")));
			module.setPortalId((Long) row.get("HELPDESKID"));
			HashMap<String, HashMap<String, ZiaPredictionModule>> byModule = predictions.get(row.get("HELPDESKID"));
			if (byModule == null)
			{
				byModule = new HashMap<String, HashMap<String, ZiaPredictionModule>>();
				predictions.put((Long) row.get("HELPDESKID"), byModule);
			}
			HashMap<String, ZiaPredictionModule> byAction = byModule.get(module.getName());
			if (byAction == null)
			{
				byAction = new HashMap<String, ZiaPredictionModule>();
				byModule.put(module.getName(), byAction);
			}
			byAction.put(module.getAction(), module);
		}
		return predictions;
	}

	// ---- training and models

	/** The training job of the module (AI_TrainingJob); null when it has none. */
	public static Long getTrainingJobID(Long moduleId) throws Exception
	{
		DataObject jobDO = DataAccessUtil.getInstance().get("AI_TrainingJob", new Criteria(Column.getColumn("AI_TrainingJob", "MODULEID"), moduleId, QueryConstants.EQUAL));
		return jobDO.isEmpty() ? null : (Long) jobDO.getFirstValue("AI_TrainingJob", "JOBID");
	}

	public static Long getTrainingJobID(TrainingParameter parameter) throws Exception
	{
		return getTrainingJobID(parameter.getAimodule().getId());
	}

	/** The module has a model in use for the action. */
	public static boolean modelAvailable(String action, Long moduleId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), moduleId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		return !DataAccessUtil.getInstance().get("AI_ZIAModel", criteria).isEmpty();
	}

	/** None of the action's modules has any model, in use or kept. */
	public static boolean isBackupModelNotAvailable(String action) throws Exception
	{
		List<Long> moduleIds = new ArrayList<Long>();
		Iterator rows = getZIAModuleDO().getRows("AI_Module", new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), action, QueryConstants.EQUAL));
		while (rows.hasNext())
		{
			moduleIds.add((Long) ((Row) rows.next()).get("MODULEID"));
		}
		return moduleIds.isEmpty() || DataAccessUtil.getInstance().get("AI_ZIAModel", new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), moduleIds.toArray(), QueryConstants.IN)).isEmpty();
	}

	/** The learning method of the action (algorithm_&lt;action&gt;), else fasttext, the text classifier the trainer uses. */
	public static String getAlgorithm(String operation, String action) throws Exception
	{
		String algorithm = getAIProperty("algorithm_" + action);
		return algorithm == null ? "fasttext" : algorithm;
	}

	/** The label a request is learnt under for the action (its template, its category). */
	private static String labelColumn(String action)
	{
		return "categoryprediction".equalsIgnoreCase(action) ? "CATEGORYID" : "TEMPLATEID";
	}

	/**
	 * Writes the training data of the module's action to a corpus file (one request a line:
	 * "__label__&lt;label&gt; &lt;title&gt;"), from the technicians' own data for the action when
	 * it has some, else the requests (the newest, up to max_limit_create or max_limit_update);
	 * answers its status (success when there are min_limit lines at least) and count.
	 */
	public static JSONObject getTrainingDataset(TrainingParameter parameter, boolean isDatasetRequired) throws Exception
	{
		AIModule module = parameter.getAimodule();
		String action = module != null ? module.getAction() : parameter.getActionName();
		List<String> lines = new ArrayList<String>();
		JSONObject custom = getDataToDisplay(action);
		if (custom.length() > 0)
		{
			for (String label : new String[] {"label_1", "label_2"})
			{
				JSONObject data = custom.optJSONObject(label);
				for (String key : data == null ? Collections.<String>emptySet() : data.keySet())
				{
					lines.add("__label__" + label + " " + data.get(key).toString().replace('\n', ' '));
				}
			}
		}
		else
		{
			int limit = Integer.parseInt(getAIProperty("update".equalsIgnoreCase(parameter.getOperation()) ? "max_limit_update" : "max_limit_create"));
			String label = labelColumn(action);
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrder"));
			query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
			query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
			query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
			DataObject requests = DataAccessUtil.getInstance().get(query);
			Iterator rows = requests.getRows("WorkOrder");
			long first = -1;
			long last = -1;
			while (rows.hasNext() && lines.size() < limit)
			{
				Row request = (Row) rows.next();
				Row states = requests.getRow("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), request.get("WORKORDERID"), QueryConstants.EQUAL));
				Object value = "CATEGORYID".equals(label) ? (states == null ? null : states.get(label)) : request.get(label);
				if (value == null || request.get("TITLE") == null)
				{
					continue;
				}
				lines.add("__label__" + value + " " + request.get("TITLE").toString().replace('\n', ' '));
				long id = (Long) request.get("WORKORDERID");
				first = first < 0 ? id : Math.min(first, id);
				last = Math.max(last, id);
			}
			parameter.setFirstRecord(first).setLastRecord(last);
		}
		parameter.setRowCount(lines.size());
		JSONObject result = new JSONObject().put("count", lines.size());
		if (lines.size() < Integer.parseInt(getAIProperty("min_limit")))
		{
			return result.put("status", "failure");
		}
		if (isDatasetRequired)
		{
			File folder = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "ai" + File.separator + "dataset");
			folder.mkdirs();
			File corpus = new File(folder, getDatasetFileName(action));
			try (PrintWriter out = new PrintWriter(corpus, StandardCharsets.UTF_8.name()))
			{
				for (String line : lines)
				{
					out.println(line);
				}
			}
			parameter.setCorpusPath(corpus.getAbsolutePath());
			result.put("path", corpus.getAbsolutePath());
		}
		return result.put("status", "success");
	}

	/** The name of the action's corpus file for this help desk. */
	public static String getDatasetFileName(String action)
	{
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		return action + (helpdesk == null ? "" : "_" + helpdesk) + ".txt";
	}

	/** The records the action would learn from: custom (the technicians' own data) or default (the requests). */
	public static Long getTrainingRecordCount(String action, String datasetType) throws Exception
	{
		if ("custom".equalsIgnoreCase(datasetType))
		{
			JSONObject custom = getDataToDisplay(action);
			long count = 0;
			for (String label : new String[] {"label_1", "label_2"})
			{
				count += custom.optJSONObject(label) == null ? 0 : custom.getJSONObject(label).length();
			}
			return count;
		}
		return (long) DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL)).size("WorkOrder");
	}

	/** A training of the module's job begins: its history row (AI_TrainingDetail), as a bean. */
	public static TrainingDetail createHistory(TrainingHistoryParameter parameter) throws Exception
	{
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("AI_TrainingDetail");
		row.set("JOBID", parameter.getJobId());
		row.set("MODULEID", parameter.getModuleId());
		row.set("FIRSTRECORD", parameter.getFirstRecord());
		row.set("LASTRECORD", parameter.getLastRecord());
		row.set("RECORDCOUNT", parameter.getRecordCount());
		row.set("OPERATION", parameter.getOperation());
		row.set("USERID", parameter.getUserId());
		row.set("STARTTIME", System.currentTimeMillis());
		row.set("STATUS", "inprogress");
		historyDO.addRow(row);
		historyDO = DataAccessUtil.getInstance().add(historyDO);
		TrainingDetail detail = new TrainingDetail();
		detail.put("id", historyDO.getFirstValue("AI_TrainingDetail", "TRAININGID"));
		detail.setJob(parameter.getJobId());
		detail.setModuleId(parameter.getModuleId());
		detail.setFirstRecord(parameter.getFirstRecord());
		detail.setLastRecord(parameter.getLastRecord());
		detail.setRecordCount(parameter.getRecordCount());
		detail.setOperation(parameter.getOperation());
		detail.setStatus("inprogress");
		return detail;
	}

	/** The action's state as the technicians see it (training, failure…), sent to those logged in. */
	public static void updateStatusInTechSpace(String status, String action) throws Exception
	{
		setAIProperty("STATUS_" + action, status);
		sendNotificationToLoggedInTech(new JSONObject().put("action", action).put("status", status), "zia_status");
	}

	/** Each day: the models of the help desk's modules learn from the requests since (an update of their job). */
	public static void handleDailyUpdate(Long scheduleId) throws Exception
	{
		if (!isZiaLicensed())
		{
			return;
		}
		Iterator rows = getZIAModuleDO().getRows("AI_Module", new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Long moduleId = (Long) row.get("MODULEID");
			Long jobId = getTrainingJobID(moduleId);
			if (jobId != null && modelAvailable((String) row.get("ACTIONNAME"), moduleId))
			{
				AITrainingUtil.handleTrainingJob(jobId, "update");
			}
		}
	}

	/** Each day: each action's accuracy (ACCURACY_&lt;action&gt;, in percent) from the verifications since. */
	public static void handleDailyAccuracy() throws Exception
	{
		for (Map.Entry<String, long[]> entry : VERIFICATIONS.entrySet())
		{
			long[] counts = entry.getValue();
			long right;
			long all;
			synchronized (counts)
			{
				right = counts[0];
				all = counts[1];
				counts[0] = 0;
				counts[1] = 0;
			}
			if (all > 0)
			{
				setAIProperty("ACCURACY_" + entry.getKey(), String.valueOf(right * 100 / all));
			}
		}
	}

	// ---- the technicians' own data

	/**
	 * Keeps the technicians' own examples for the action (newData: action, label_1, label_2);
	 * true when both labels hold some.
	 */
	public static boolean processDataFromWizard(JSONObject newData) throws Exception
	{
		JSONObject label1 = newData.optJSONObject("label_1");
		JSONObject label2 = newData.optJSONObject("label_2");
		if (label1 == null || label2 == null || label1.length() == 0 || label2.length() == 0)
		{
			return false;
		}
		setAIProperty("CUSTOM_DATASET_" + newData.getString("action"), new JSONObject().put("label_1", label1).put("label_2", label2).toString());
		return true;
	}

	/** The technicians' own examples for the action ({} when none). */
	public static JSONObject getDataToDisplay(String action) throws Exception
	{
		String data = getAIProperty("CUSTOM_DATASET_" + action);
		return data == null ? new JSONObject() : new JSONObject(data);
	}

	/** Two labels' examples are balanced when the smaller holds half the larger at least. */
	public static boolean isBalancedData(JSONObject label1, JSONObject label2)
	{
		int first = label1 == null ? 0 : label1.length();
		int second = label2 == null ? 0 : label2.length();
		int larger = Math.max(first, second);
		return larger > 0 && Math.min(first, second) * 2 >= larger;
	}

	// ---- suggestions on a request

	private static boolean contains(Map<Long, Set<Long>> cache, Long workOrderId, Long userId)
	{
		Set<Long> users = cache.get(workOrderId);
		return users != null && users.contains(userId);
	}

	private static void put(Map<Long, Set<Long>> cache, Long workOrderId, Long userId)
	{
		cache.computeIfAbsent(workOrderId, key -> ConcurrentHashMap.newKeySet()).add(userId);
	}

	public static boolean isUserDiscarded(Long workOrderId, Long userId)
	{
		return contains(DISCARDED, workOrderId, userId);
	}

	public static boolean isUserSetRemindLater(Long workOrderId, Long userId)
	{
		return contains(REMIND_LATER, workOrderId, userId);
	}

	/** The user puts the request's suggestion off till later. */
	public static void updateRemaindLaterCache(Long workOrderId, Long userId)
	{
		put(REMIND_LATER, workOrderId, userId);
	}

	private static void addRequestHistory(Long workOrderId, Long userId, String operation, String description) throws Exception
	{
		Row history = WorkOrderUtil.getInstance().createHistoryRow(workOrderId, userId, operation);
		history.set("DESCRIPTION", description);
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		historyDO.addRow(history);
		DataAccessUtil.getInstance().add(historyDO);
	}

	/** The user turns the request's suggestion (the template suggested) down; noted in its history. */
	public static void discardAISuggestion(Long workOrderId, String action, String templateId) throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		put(DISCARDED, workOrderId, userId);
		REMIND_LATER.getOrDefault(workOrderId, Collections.<Long>emptySet()).remove(userId);
		addRequestHistory(workOrderId, userId, "ZIA_SUGGESTION_DISCARDED", action + (templateId == null ? "" : ":" + templateId));
	}

	/** The request took Zia's suggestion for the action; noted in its history. */
	public static void applyAISuggestion(Long workOrderId, String action) throws Exception
	{
		addRequestHistory(workOrderId, ServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_APPLIED", action);
	}

	/** A line in the request's history for Zia's part in it (ZIA_SUGGESTION_APPLIED_BOT…). */
	public static void createZiaHistory(Long workOrderId, Long userId, String operation) throws Exception
	{
		addRequestHistory(workOrderId, userId, operation, null);
	}

	/** The template Zia recommended, added to the history entry of the notification that carried it. */
	public static void recommendAISuggestion(Long workOrderId, Long recommendedId, String type, Long historyId) throws Exception
	{
		DataObject diffDO = DataAccessUtil.getInstance().constructDataObject();
		diffDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyId, "ZIA_RECOMMENDED_" + type.toUpperCase(), null, String.valueOf(recommendedId)));
		DataAccessUtil.getInstance().add(diffDO);
	}

	/**
	 * A technician verified Zia's prediction (entityid, verifiedas, operation): noted in the
	 * request's history and counted for the action's accuracy.
	 */
	public static void updateVerificationHistory(JSONObject verification) throws Exception
	{
		Long entityId = verification.has("entityid") ? Long.valueOf(verification.get("entityid").toString()) : null;
		String verifiedAs = verification.optString("verifiedas");
		String action = verification.optString("action", "approvalprediction");
		long[] counts = VERIFICATIONS.computeIfAbsent(action, key -> new long[2]);
		synchronized (counts)
		{
			counts[1]++;
			if ("correct".equalsIgnoreCase(verifiedAs) || "right".equalsIgnoreCase(verifiedAs) || "true".equalsIgnoreCase(verifiedAs))
			{
				counts[0]++;
			}
		}
		if (entityId != null)
		{
			addRequestHistory(entityId, ServiceDeskUtil.getInstance().getUserId(), verification.optString("operation", "APPROVAL_VERIFIED"), verifiedAs);
		}
	}

	// ---- predictions and their notices

	/** Zia read an approval from a mail (entityid, approverid, content, prediction…): kept for the technicians' notices. */
	public static void setApprovalPrediction(Properties prediction)
	{
		prediction.put("time", System.currentTimeMillis());
		APPROVAL_PREDICTIONS.add(prediction);
	}

	/** Zia foresaw that a request will be reopened (entityid, reopenPrediction…): kept for the notices. */
	public static void setReopenPrediction(Properties prediction)
	{
		prediction.put("time", System.currentTimeMillis());
		REOPEN_PREDICTIONS.add(prediction);
	}

	private static boolean isForUser(Properties prediction, Long userId)
	{
		Object owner = prediction.get("approverid") != null ? prediction.get("approverid") : prediction.get("technicianid");
		return owner == null || String.valueOf(owner).equals(String.valueOf(userId));
	}

	private static JSONObject notices(List<Properties> predictions, Long userId)
	{
		JSONArray ids = new JSONArray();
		JSONArray notifications = new JSONArray();
		for (Properties prediction : predictions)
		{
			if (isForUser(prediction, userId))
			{
				ids.put(prediction.get("entityid"));
				JSONObject notice = new JSONObject();
				for (Map.Entry<Object, Object> entry : prediction.entrySet())
				{
					notice.put(String.valueOf(entry.getKey()), entry.getValue());
				}
				notifications.put(notice);
			}
		}
		return new JSONObject().put("id_list", ids).put("notifications", notifications);
	}

	public static JSONObject getZia_Global_Approval_Notifications(Long userId)
	{
		return notices(APPROVAL_PREDICTIONS, userId);
	}

	public static JSONObject getZia_Global_Reopen_Notifications(Long userId)
	{
		return notices(REOPEN_PREDICTIONS, userId);
	}

	public static JSONObject getZiaApprovalNotifications(APIRequest apiRequest)
	{
		return notices(APPROVAL_PREDICTIONS, apiRequest.userId);
	}

	public static JSONObject getZiaReopenNotifications(APIRequest apiRequest)
	{
		return notices(REOPEN_PREDICTIONS, apiRequest.userId);
	}

	/**
	 * Tells the technicians who are logged in what Zia did (its type: zia_action_performed,
	 * zia_action_verify…): kept among the approval or reopen notices they read.
	 */
	public static void sendNotificationToLoggedInTech(JSONObject message, String type)
	{
		Properties notice = new Properties();
		for (String key : message.keySet())
		{
			notice.put(key, message.get(key));
		}
		notice.put("type", type);
		notice.put("time", System.currentTimeMillis());
		if ("reopenprediction".equals(message.optString("action")))
		{
			REOPEN_PREDICTIONS.add(notice);
		}
		else if (message.has("entityid"))
		{
			APPROVAL_PREDICTIONS.add(notice);
		}
		LOGGER.log(Level.INFO, "Zia notice {0}: {1}", new Object[] {type, message});
	}

	/** The time of an action as the technicians read it. */
	public static String getTimeToDisplay(Long time)
	{
		return time == null ? "" : new SimpleDateFormat("dd MMM yyyy, hh:mm a").format(new Date(time));
	}

	// ---- MCP servers, tools and agents

	private static List<Record> records(String table, Criteria criteria)
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(criteria);
		return Records.query(query).type(Record.Type.IN_MEMORY).stream().collect(Collectors.toList());
	}

	/** The MCP tools of the help desk's servers (MCPToolDetails: ID, MCP_SERVER_ID, NAME, DESCRIPTION, ENABLED, SCOPE). */
	public static List<Record> getMCPToolsCache() throws Exception
	{
		return records("MCPToolDetails", helpdeskCriteria("MCPToolDetails"));
	}

	/** The help desk's MCP servers (MCPServerDetails: ID, NAME, URL). */
	public static List<Record> getMCPServerCache() throws Exception
	{
		return records("MCPServerDetails", helpdeskCriteria("MCPServerDetails"));
	}

	/** The help desk's agents that are on (ZiaAgentDefinition). */
	public static List<Record> getAIAgentsCache() throws Exception
	{
		return records("ZiaAgentDefinition", helpdeskCriteria("ZiaAgentDefinition").and(new Criteria(Column.getColumn("ZiaAgentDefinition", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL)));
	}

	/** The ids of the MCP tools that are on. */
	public static List<Long> getEnabledMCPTools() throws Exception
	{
		List<Long> ids = new ArrayList<Long>();
		for (Record tool : getMCPToolsCache())
		{
			if (Boolean.TRUE.equals(tool.getAsBoolean("ENABLED")))
			{
				ids.add(tool.getAsLong("ID"));
			}
		}
		return ids;
	}

	/**
	 * Keeps the Zia suggestion of a request (its zia_wo_suggestion, one a request).
	 */
	public static void recordZiaSuggestion(ZIASuggestion suggestion) throws Exception
	{
		ZIAAPIUtil.recordZiaSuggestion(suggestion);
	}
}

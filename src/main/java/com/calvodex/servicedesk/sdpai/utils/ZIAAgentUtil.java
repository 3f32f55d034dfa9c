package com.calvodex.servicedesk.sdpai.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.servicedesk.sdpai.task.ZiaAgentExecutionTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Zia agents of a help desk (ZiaAgentDefinition): an agent is on while its row is enabled, which
 * AIUtil.getAIAgentsCache reads. An agent run goes to the MCP service in the background
 * (ZiaAgentExecutionTask), which notes its outcome in the history of the record it ran on.
 */
public class ZIAAgentUtil {

	private static final Logger LOGGER = Logger.getLogger(ZIAAgentUtil.class.getName());

	private static final ZIAAgentUtil INSTANCE = new ZIAAgentUtil();

	public static ZIAAgentUtil getInstance() {
		return INSTANCE;
	}

	private static Row getAgentRow(Long agentId) throws Exception {
		DataObject agentDO = DataAccessUtil.getInstance().get("ZiaAgentDefinition", new Criteria(Column.getColumn("ZiaAgentDefinition", "ID"), agentId, QueryConstants.EQUAL));
		Row agent = agentDO.getRow("ZiaAgentDefinition");
		if (agent == null) {
			throw new SDPAPIException(4007);
		}
		return agent;
	}

	/**
	 * The agent's "enable" or "disable" operation.
	 */
	public static void toggleZiaAgents(Long agentId, String operation, EntityMessages em, EntityOrRelationshipResponse er) throws Exception {
		Row agent = getAgentRow(agentId);
		enableOrDisableZiaAgents("enable".equals(operation), (String) agent.get("NAME"), "zia_agent", (Long) agent.get("HELPDESKID"), null);
		er.setData(new JSONObject().put("id", agentId).put("name", agent.get("NAME")).put("is_enabled", "enable".equals(operation)));
		em.addMessageObj(new Message(MessageType.SUCCESS, "Zia agent " + operation + "d"));
	}

	/**
	 * The agent's "run" operation: the agent's prompts, run as its user in the background, on the
	 * record that the input's zia_agent.entityDetails names (entityName, entityId, parentInfo).
	 */
	public void executeAgent(Long agentId, APIRequest apiRequest, EntityMessages em, EntityOrRelationshipResponse er) throws Exception {
		Row agent = getAgentRow(agentId);
		JSONObject input = apiRequest.inputData == null || apiRequest.inputData.getInputJSON() == null ? new JSONObject() : apiRequest.inputData.getInputJSON().optJSONObject("zia_agent");
		JSONObject agentBean = new JSONObject().put("name", agent.get("NAME"))
				.put("user_id", new JSONObject().put("id", agent.get("USER_ID") != null ? agent.get("USER_ID") : apiRequest.userId))
				.put("user_prompt", agent.get("USER_PROMPT") == null ? "" : agent.get("USER_PROMPT"))
				.put("system_prompt", agent.get("SYSTEM_PROMPT") == null ? "" : agent.get("SYSTEM_PROMPT"))
				.put("tools", new JSONArray());
		JSONObject userObject = new JSONObject().put("agent_bean", agentBean);
		if (input != null && input.optJSONObject("entityDetails") != null) {
			userObject.put("entityDetails", input.getJSONObject("entityDetails"));
		}
		ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(ZiaAgentExecutionTask.class.getName(), 0L, null, null, null, userObject, null);
		er.setData(new JSONObject().put("id", agentId).put("name", agent.get("NAME")));
		em.addMessageObj(new Message(MessageType.SUCCESS, "Zia agent started"));
	}

	/**
	 * A line in the history of the request the agent ran on: the operation, and its outcome as the
	 * description.
	 */
	public static void addAgentHistory(Long userId, Long entityId, String entityName, String operation, String description) throws Exception {
		if (!"request".equalsIgnoreCase(entityName)) {
			LOGGER.log(Level.INFO, "Zia agent ran on {0} {1}: {2}", new Object[] {entityName, entityId, description});
			return;
		}
		Row history = WorkOrderUtil.getInstance().createHistoryRow(entityId, userId, operation);
		history.set("DESCRIPTION", description);
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		historyDO.addRow(history);
		DataAccessUtil.getInstance().add(historyDO);
	}

	/**
	 * Turns the named agent on or off in the help desk (the current one when helpdeskId is null);
	 * source names what asked for it (the AI use cases' settings), for the log.
	 */
	public static void enableOrDisableZiaAgents(boolean enable, String agentName, String source, Long helpdeskId, Long userId) throws Exception {
		Long helpdesk = helpdeskId != null ? helpdeskId : MDHThreadLocal.getHelpdesk();
		UpdateQuery uq = new UpdateQueryImpl("ZiaAgentDefinition");
		Criteria criteria = new Criteria(Column.getColumn("ZiaAgentDefinition", "NAME"), agentName, QueryConstants.EQUAL);
		if (helpdesk != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ZiaAgentDefinition", "HELPDESKID"), helpdesk, QueryConstants.EQUAL));
		}
		uq.setCriteria(criteria);
		uq.setUpdateColumn("IS_ENABLED", enable);
		ResourcesUtil.getInstance().update(uq);
		LOGGER.log(Level.INFO, "Zia agent {0} {1} by {2}", new Object[] {agentName, enable ? "enabled" : "disabled", source});
	}
}

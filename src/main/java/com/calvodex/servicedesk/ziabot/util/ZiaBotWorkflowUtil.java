package com.calvodex.servicedesk.ziabot.util;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Zia bot's designer: the bot's flow as a workflow (its nodes, each with the action it runs, the node it goes on
 * to and, expanded, its sections), the flow of an action or a button, and the flow saved back.
 */
public class ZiaBotWorkflowUtil {

	private static final Logger LOGGER = Logger.getLogger(ZiaBotWorkflowUtil.class.getName());

	public static JSONObject getWorkFlowJSON(boolean isCollapsed) throws Exception {
		DataObject sections = isCollapsed ? null : ZiaBotUtil.SDPBotDO();
		JSONArray nodes = new JSONArray();
		for (Iterator it = ZiaBotUtil.getZiaBotNodeDetailsDO().getRows("ZiaBot_NodeDetails"); it.hasNext();) {
			Row row = (Row) it.next();
			JSONObject node = new JSONObject().put("id", String.valueOf(row.get("ID"))).put("internal_name", row.get("INTERNAL_NAME"))
					.put("action", row.get("ACTION_NAME")).put("next_node", row.get("NEXT_NODE_ID") == null ? JSONObject.NULL : String.valueOf(row.get("NEXT_NODE_ID")))
					.put("is_enabled", !Boolean.FALSE.equals(row.get("ISENABLED")));
			if (sections != null) {
				JSONArray nodeSections = new JSONArray();
				for (Iterator s = sections.getRows("ZiaBot_NodeSection", new Criteria(Column.getColumn("ZiaBot_NodeSection", "NODE_ID"), row.get("ID"), QueryConstants.EQUAL)); s.hasNext();) {
					Row section = (Row) s.next();
					nodeSections.put(new JSONObject().put("title", section.get("TITLE") == null ? JSONObject.NULL : section.get("TITLE"))
							.put("variable", section.get("VARIABLE") == null ? JSONObject.NULL : section.get("VARIABLE")));
				}
				node.put("sections", nodeSections);
			}
			nodes.put(node);
		}
		return new JSONObject().put("start_node", ZiaBotUtil.getBot().getFlow().getStartNode()).put("nodes", nodes);
	}

	/**
	 * Saves the nodes' actions, next nodes and enabling as the workflow gives them; the bot's flow is read again.
	 */
	public static JSONObject saveWorkflow(JSONObject workflow) {
		try {
			JSONArray nodes = workflow.getJSONArray("nodes");
			for (int i = 0; i < nodes.length(); i++) {
				if (DataAccessUtil.getInstance().get("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), nodes.getJSONObject(i).getLong("id"), QueryConstants.EQUAL)).getFirstRow("ZiaBot_NodeDetails") == null) {
					return new JSONObject().put("status", "failure");
				}
			}
			for (int i = 0; i < nodes.length(); i++) {
				JSONObject node = nodes.getJSONObject(i);
				DataObject dobj = DataAccessUtil.getInstance().get("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), node.getLong("id"), QueryConstants.EQUAL));
				Row row = dobj.getFirstRow("ZiaBot_NodeDetails");
				if (row == null) {
					return new JSONObject().put("status", "failure");
				}
				if (node.has("action")) {
					row.set("ACTION_NAME", node.isNull("action") ? null : node.getString("action"));
				}
				if (node.has("next_node")) {
					row.set("NEXT_NODE_ID", node.isNull("next_node") ? null : node.getLong("next_node"));
				}
				if (node.has("is_enabled")) {
					row.set("ISENABLED", node.getBoolean("is_enabled"));
				}
				dobj.updateRow(row);
				DataAccessUtil.getInstance().update(dobj);
			}
			ZiaBotUtil.loadZiaBot(null);
			return new JSONObject().put("status", "success");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The Zia bot's workflow could not be saved", e);
			return new JSONObject().put("status", "failure");
		}
	}

	/** The action (by id) with the nodes that run it and the button that leads to it; with every action when asked. */
	public static JSONObject getActionFlowJSON(String actionId, boolean isActionsListRequired) throws Exception {
		JSONObject action = ZiaBotUtil.getActionDetails(Long.valueOf(actionId));
		JSONArray nodes = new JSONArray();
		for (Iterator it = ZiaBotUtil.getZiaBotNodeDetailsDO().getRows("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ACTION_NAME"), action.get("name"), QueryConstants.EQUAL)); it.hasNext();) {
			nodes.put(String.valueOf(((Row) it.next()).get("ID")));
		}
		JSONObject flow = new JSONObject().put("action", action.put("id", actionId)).put("nodes", nodes)
				.put("button", getButtonForAction(new JSONObject().put("action_id", actionId)));
		if (isActionsListRequired) {
			flow.put("actions", ZiaBotUtil.getZiaActionsJSON(null).getJSONArray("actions"));
		}
		return flow;
	}

	/** The button (by id) with the buttons under it; with every button when asked. */
	public static JSONObject getButtonFlowJSON(String buttonId, boolean isButtonsListRequired) throws Exception {
		DataObject buttons = ZiaBotUtil.getButtonDO();
		JSONArray children = new JSONArray();
		JSONArray all = new JSONArray();
		for (Iterator it = buttons.getRows("ZiaBot_ButtonDetails"); it.hasNext();) {
			JSONObject button = buttonJSON((Row) it.next());
			if (buttonId.equals(button.optString("parent_button"))) {
				children.put(button);
			}
			all.put(button);
		}
		JSONObject flow = new JSONObject().put("button", ZiaBotUtil.getButtonDetails(Long.valueOf(buttonId)).put("id", buttonId)).put("buttons_under", children);
		if (isButtonsListRequired) {
			flow.put("buttons", all);
		}
		return flow;
	}

	private static JSONObject buttonJSON(Row row) {
		return new JSONObject().put("id", String.valueOf(row.get("ID"))).put("name", row.get("NAME"))
				.put("action_id", row.get("ACTIONID") == null ? JSONObject.NULL : String.valueOf(row.get("ACTIONID")))
				.put("parent_button", row.get("PARENT_BUTTON_ID") == null ? JSONObject.NULL : String.valueOf(row.get("PARENT_BUTTON_ID")))
				.put("is_enabled", !Boolean.FALSE.equals(row.get("IS_ENABLED")));
	}

	/** The button that runs the action (input action_id), none when no button does. */
	public static JSONObject getButtonForAction(JSONObject input) throws Exception {
		Row row = DataAccessUtil.getInstance().get("ZiaBot_ButtonDetails", new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "ACTIONID"), input.getLong("action_id"), QueryConstants.EQUAL)).getFirstRow("ZiaBot_ButtonDetails");
		return row == null ? null : buttonJSON(row);
	}
}

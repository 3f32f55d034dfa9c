package com.calvodex.sdpod.v3api.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A flow as the API gives it: its statements ("statements", each with its kind, key, name and
 * attributes) and the connectors between them ("connectors", each with the keys of its source and
 * target and its transition).
 */
public class FlowBuilderBean extends DynamicEntityBean {

	/**
	 * The flow's statements, each knowing the connectors that leave and enter it.
	 */
	public List<FlowStatementBean> getStatementList() {
		List<FlowStatementBean> statements = new ArrayList<>();
		JSONArray array = optJSONArray("statements");
		List<FlowConnectorBean> connectors = getConnectorList();
		for (int i = 0; array != null && i < array.length(); i++) {
			FlowStatementBean statement = copy(array.getJSONObject(i), new FlowStatementBean());
			statement.setConnectors(connectors);
			statements.add(statement);
		}
		return statements;
	}

	/**
	 * The flow's connectors.
	 */
	public List<FlowConnectorBean> getConnectorList() {
		List<FlowConnectorBean> connectors = new ArrayList<>();
		JSONArray array = optJSONArray("connectors");
		for (int i = 0; array != null && i < array.length(); i++) {
			connectors.add(copy(array.getJSONObject(i), new FlowConnectorBean()));
		}
		return connectors;
	}

	private static <T extends JSONObject> T copy(JSONObject from, T to) {
		for (String key : from.keySet()) {
			to.put(key, from.get(key));
		}
		return to;
	}
}

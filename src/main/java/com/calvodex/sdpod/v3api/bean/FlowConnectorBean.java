package com.calvodex.sdpod.v3api.bean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A connector of a flow as the API gives it: the keys of the statements it leaves ("source") and
 * enters ("target"), and the transition an entity takes along it.
 */
public class FlowConnectorBean extends DynamicEntityBean {

	public String getSourceKey() {
		JSONObject source = optJSONObject("source");
		return source == null ? null : source.optString("key", null);
	}

	public String getTargetKey() {
		JSONObject target = optJSONObject("target");
		return target == null ? null : target.optString("key", null);
	}

	/**
	 * The connector's transition; one without placeholders before it has none.
	 */
	public TransitionBean getTransition() {
		TransitionBean transition = new TransitionBean();
		JSONObject given = optJSONObject("transition");
		if (given != null) {
			for (String key : given.keySet()) {
				transition.put(key, given.get(key));
			}
		}
		JSONObject before = transition.optJSONObject("before");
		if (before == null) {
			before = new JSONObject();
			transition.put("before", before);
		}
		if (!before.has("placeholders")) {
			before.put("placeholders", new JSONArray());
		}
		return transition;
	}

	public FlowStatementBean getSourceStatementFromList(List<FlowStatementBean> statements) {
		return statements.stream().filter(statement -> statement.getKey() != null && statement.getKey().equals(getSourceKey())).findFirst().orElse(null);
	}

	public FlowStatementBean getTargetStatementFromList(List<FlowStatementBean> statements) {
		return statements.stream().filter(statement -> statement.getKey() != null && statement.getKey().equals(getTargetKey())).findFirst().orElse(null);
	}
}

package com.calvodex.sdpod.v3api.workflow.signal;

import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A wait for signals (a SignalSubscription row): who waits (a module's entity, along its flow at
 * a wait statement), and for what (signals of an entity, those of the subscriber itself when it is
 * the same module, that meet the criteria).
 */
public class SignalSubscription {

	/** Who a subscription is for. */
	public enum SUBSCRIBER_TYPE {
		MODULE
	}

	private final Long subscriptionID;
	private final SUBSCRIBER_TYPE subscriberType;
	private final String subscriberModule;
	private final Long subscriberID;
	private final Long flowInstanceID;
	private final Long statementID;
	private final String signalEntity;
	private final JSONArray criteria;

	public SignalSubscription(Long subscriptionID, SUBSCRIBER_TYPE subscriberType, String subscriberModule, Long subscriberID, Long flowInstanceID, Long statementID,
			String signalEntity, JSONArray criteria) {
		this.subscriptionID = subscriptionID;
		this.subscriberType = subscriberType;
		this.subscriberModule = subscriberModule;
		this.subscriberID = subscriberID;
		this.flowInstanceID = flowInstanceID;
		this.statementID = statementID;
		this.signalEntity = signalEntity;
		this.criteria = criteria;
	}

	public static SignalSubscription of(Row row) throws Exception {
		Object criteria = row.get("CRITERIA");
		return new SignalSubscription(row.getLong("SUBSCRIPTION_ID"), SUBSCRIBER_TYPE.valueOf(row.getString("SUBSCRIBER_TYPE")), row.getString("SUBSCRIBER_MODULE"),
				row.getLong("SUBSCRIBER_ID"), row.getLong("FLOW_INSTANCE_ID"), row.getLong("STATEMENT_ID"), row.getString("SIGNAL_ENTITY"),
				criteria == null ? null : new JSONArray(criteria.toString()));
	}

	public static SignalSubscription of(JSONObject json) {
		return new SignalSubscription(json.has("id") ? json.getLong("id") : null, SUBSCRIBER_TYPE.valueOf(json.getString("subscriber_type")), json.optString("subscriber_module", null),
				json.has("subscriber_id") ? json.getLong("subscriber_id") : null, json.has("flow_instance_id") ? json.getLong("flow_instance_id") : null,
				json.has("statement_id") ? json.getLong("statement_id") : null, json.optString("signal_entity", null), json.optJSONArray("criteria"));
	}

	public JSONObject toJSON() {
		return new JSONObject().put("id", subscriptionID).put("subscriber_type", subscriberType.name()).put("subscriber_module", subscriberModule).put("subscriber_id", subscriberID)
				.put("flow_instance_id", flowInstanceID).put("statement_id", statementID).put("signal_entity", signalEntity).put("criteria", criteria);
	}

	public Long getSubscriptionID() {
		return subscriptionID;
	}

	public SUBSCRIBER_TYPE getSubscriberType() {
		return subscriberType;
	}

	public String getSubscriberModule() {
		return subscriberModule;
	}

	public Long getSubscriberID() {
		return subscriberID;
	}

	public Long getFlowInstanceID() {
		return flowInstanceID;
	}

	public Long getStatementID() {
		return statementID;
	}

	public String getSignalEntity() {
		return signalEntity;
	}

	public JSONArray getCriteria() {
		return criteria;
	}
}

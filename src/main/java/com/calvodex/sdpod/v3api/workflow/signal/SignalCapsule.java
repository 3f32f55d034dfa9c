package com.calvodex.sdpod.v3api.workflow.signal;

import org.json.JSONObject;

/**
 * A signal with the subscription it answers, as a workflow job carries it ("signal_capsule"); a
 * signal made by a workflow's own run may have no subscription yet.
 */
public class SignalCapsule {

	private final SignalSubscription signalSubscription;
	private final Signal signal;

	public SignalCapsule(SignalSubscription signalSubscription, Signal signal) {
		this.signalSubscription = signalSubscription;
		this.signal = signal;
	}

	public SignalCapsule(JSONObject json) {
		this(json.optJSONObject("subscription") == null ? null : SignalSubscription.of(json.getJSONObject("subscription")),
				json.optJSONObject("signal") == null ? null : new Signal(json.getJSONObject("signal")));
	}

	public SignalSubscription getSignalSubscription() {
		return signalSubscription;
	}

	public Signal getSignal() {
		return signal;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("subscription", signalSubscription == null ? null : signalSubscription.toJSON()).put("signal", signal == null ? null : signal.toJSON());
	}
}

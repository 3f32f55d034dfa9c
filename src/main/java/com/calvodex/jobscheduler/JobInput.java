/*
 * Wraps the JSONObject used as a job's input; toJSONObject returns the live object, so puts on it
 * change toString and isEmpty.
 */
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput {
	
	private JSONObject jobInput;

	public JobInput() {
		this.jobInput = new JSONObject();
	}
	
	public JobInput(JSONObject jobInput) {
		this.jobInput = jobInput;
	}
	
	public JSONObject toJSONObject() {
		return jobInput;
	}
	
	public boolean isEmpty() {
		return jobInput.names() == null;
	}
	
	@Override
	public String toString() {
		return this.toJSONObject().toString();
	}

}

/*
 * Carries the inputs and outputs of AI predictions for one record: subject and content text,
 * predicted values, module and entity id, a work order bean, and JSON blocks for suggestions,
 * predictions, scope and actions. Numeric getters go through getLongValue, which accepts numbers
 * or numeric strings. The object getters read with get and a cast, while the string getters use
 * optString.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAIEntity extends DynamicEntityBean {


	public void setPredictedValue(String predictedValue) {
		put("predicted_value" , predictedValue);
	}

	public String getPredictedValue() {
		return optString("predicted_value");
	}

	public void setContent(String content) {
		put("content" , content);
	}

	public String getContent() {
		return optString("content");
	}

	public void setSubject(String subject) {
		put("subject" , subject);
	}

	public String getSubject() {
		return optString("subject");
	}

	public void setCategory(Long category){
		put("category" , category);
	}

	public Long getCategory(){
		return getLongValue("category");
	}

    /**
     * Template is set as a string but read back parsed to a Long, so "305" becomes 305L.
     */
    public Long getTemplate(){
        return getLongValue("template");
    }
    
    public void setTemplate(String template){
	    put("template",template);
    }

    public String getReopenPrediction() {
    	return optString("reopenprediction");
    }

    public void setReopenPrediction(String reopenprediction) {
    	put("reopenprediction" , reopenprediction);
    }

    public String getApprovalPrediction() {
    	return optString("approvalprediction");
    }

    public void setApprovalPrediction(String approvalprediction) {
    	put("approvalprediction" , approvalprediction);
    }

    /**
     * Reads with get and casts, so the value stored under wobean must be a WorkOrder.
     */
    public WorkOrder getWOBean() {
    	return (WorkOrder)get("wobean");
    }

    public void setWOBean(WorkOrder wobean) {
    	put("wobean" , wobean);
    }

    public JSONObject getApprovalNotification() {
    	return (JSONObject)get("approvalnotification");
    }

    public void setApprovalNotification(JSONObject approvalnotification) {
    	put("approvalnotification" , approvalnotification);
    }

    public String getModule() {
    	return optString("module");
    }

    public void setModule(String module) {
    	put("module" , module);
    }
    
    public void setEntityId(Long id) {
    	put("entityid",id);
    }
    
    public Long getEntityId() {
    	return getLongValue("entityid");
    }
    
    public JSONObject getZiaSuggestion() {
		return (JSONObject)get("ziasuggestion");
    }
	
	public void setZiaSuggestion(JSONObject ziaSuggestion) {
		put("ziasuggestion",ziaSuggestion);
	}
	
	public JSONObject getZiaPrediction() {
		return (JSONObject) get("ziaprediction");
	}
	
	public void setZiaPrediction(JSONObject ziaPrediction) {
		put("ziaprediction",ziaPrediction);
	}
	
	public void setZiaScope(JSONObject ziaScope) {
		put("ziascope", ziaScope);
	}
	
	public JSONObject getZiaScope() {
		return (JSONObject)get("ziascope");
	}
	
	public void setEnabledPredictions(JSONObject enabledPredictions) {
		put("enabledpredictions",enabledPredictions);
	}
	
	public JSONObject getenabledPredictions() {
		return (JSONObject)get("enabledpredictions");
	}
	
	public void setWorkOrder(Long workOrder) {
		put("workorder",workOrder);
	}
	
	public Long getWorkOrder() {
		return getLongValue("workorder");
	}
	
	public void setActionName(String actionName) {
		put("actionname",actionName);
	}
	
	public String getActionName() {
		return optString("actionname");
	}
	
	public void setStartIndex(Integer startindex) {
		put("startindex",startindex);
	}
	
	/**
	 * The stored value is parsed as a Long and then narrowed with intValue, so values outside the
	 * int range wrap around.
	 */
	public Integer getStartIndex() {
		return getIntegerValue("startindex");
	}
	
	public JSONArray getZiaAction() {
		return (JSONArray) get("zia_action");
	}
	
	public void setZiaAction(JSONArray ziaAction) {
		put("zia_action",ziaAction);
	}

	/**
	 * Parses the value's text, so 3 and "3" both become 3L. Returns null for an absent key or JSON
	 * NULL.
	 */
	private Long getLongValue(String attributeName) {
		Object value = getValue(attributeName);
		if(value == null){
			return null;
		}
		return new Long(value.toString());
	}
	
	/**
	 * Returns null when the value is absent; otherwise returns the Long narrowed to an Integer.
	 */
	private Integer	getIntegerValue(String attibuteName) {
		Long longValue = getLongValue(attibuteName);
		if(longValue!=null) {
			return (Integer)longValue.intValue();
		}
		return null;
	}

	/**
	 * A missing key and JSON NULL both return null.
	 */
	private Object getValue(String attributeName) {
		if(has(attributeName) && !get(attributeName).equals(NULL)) {
			return opt(attributeName);
		}
		else {
			return null;
		}
	}
}

/*
 * Defines the integer error codes for workflow field and form rules, and normalises a bean's
 * "criteria" array in place. getModifiedBean reads the array and passes a non-empty one to
 * getModifiedCriteria. That method walks nested "children" depth-first and rebuilds each node's
 * "values". The only shared state is the lazily created singleton.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the error codes and criteria normalisation for workflow field and form rules.
 */
public class FieldFormRulesUtilForWF {

    /**
     * Set on the first getInstance call; the class keeps no other per-object state.
     */
    private static FieldFormRulesUtilForWF instance = null;

    /**
     * The codes fill the range 6665 to 6680 and each value appears once, so a new code must fall
     * outside that range.
     */
    public static final int ACTION_NOT_APPLICABLE_FOR_EVENT = 6665;
    public static final int VALUES_NOT_ALLOWED_FOR_FIELD = 6667;
    public static final int NO_SUCH_VALUE_FOR_FIELD = 6666;
    public static final int ACTION_NOT_APPLICABLE_FOR_FIELD = 6668;
    public static final int DATE_FIELDS_NOT_APPLICABLE = 6669;
    public static final int MODULE_CANNOT_BE_CHANGED = 6670;
    public static final int TEMPLATE_MODULE_ASSOCIATION = 6671;
    public static final int ID_VALUE_FOR_RESOURCE_MANDATORY = 6672;
    public static final int TASK_ACTIONS_ARE_APPLICABLE_ONLY_FOR_TEMPLATES = 6673;
    public static final int NO_SUCH_TASK_AVAILABLE = 6674;
    public static final int RESOURCE_ACTIONS_ARE_APPLICABLE_ONLY_FOR_TEMPLATES = 6677;

    public static final int SELECTED_DATE_FIELDS_NOT_APPLICABLE = 6678;
    public static final int SELECTED_FIELDS_NOT_APPLICABLE = 6679;

    public static final int APPROVERS_NOT_APPLICABLE_FOR_EDIT_ONLY = 6675;
    public static final int APPROVERS_NOT_APPLICABLE_FOR_INCIDENT = 6676;
    public static final int APPROVERS_USER_NOT_PERMITTED = 6680;

    public static FieldFormRulesUtilForWF getInstance() {
        if (instance == null) {
            instance = new FieldFormRulesUtilForWF();
        }
        return instance;
    }
    
    /**
     * Non-empty criteria are normalised in place. An empty criteria array is replaced by JSON
     * null.
     */
    public void getModifiedBean(EntityBeanObject fafrBean) {
		JSONArray criteria = fafrBean.optJSONArray("criteria");
		
		if(criteria != null && criteria != JSONObject.NULL && criteria.length() > 0) 
		{
			getModifiedCriteria(criteria);
		}	
		
		// This runs after normalisation, so it only catches arrays that were already empty.
		if(criteria != null && criteria.length() == 0) 
		{
			fafrBean.put("criteria", JSONObject.NULL);
		}
	}
    
    /**
     * Recursive: children are normalised before the node's own values. Each value is read with
     * optString, so numbers come back as strings.
     */
    public static void getModifiedCriteria(JSONArray criterias) 
	{
		for(int i=0; i<criterias.length(); i++) 
		{
			JSONObject criteria = criterias.optJSONObject(i);
			if(criteria != null && criteria != JSONObject.NULL)
			{
				if(criteria.has("children")) 
				{
					// getJSONArray throws if "children" is present but not an array, unlike the
					// opt reads used elsewhere.
					getModifiedCriteria(criteria.getJSONArray("children"));
				}
				
		    	JSONArray values = criteria.optJSONArray("values");
		    	
		    	if(values != null && values != JSONObject.NULL && values.length() > 0) 
		    	{
		    		// Each index j is written once, so the new array keeps the old length and
		    		// order.
		    		JSONArray newValues = new JSONArray();
		    		for(int j=0; j<values.length(); j++) 
		    		{
		    			String value = values.optString(j);
		    			
		    			// Example: ["", "{\"id\":5}", 7] becomes [null, {"id":5}, "7"].
		    			if(value.isEmpty()) 
		    			{
		    				newValues.put(j, JSONObject.NULL);
		    			}
		    			else if(value.startsWith("{")) 
		    			{
		    				try 
		    				{
		    					newValues.put(j, new JSONObject(value));
		    				}
		    				catch(Exception e) 
		    				{
		    					// A value that starts with "{" but does not parse is kept as the
		    					// raw string, not dropped.
		    					newValues.put(j, value);
		    				}
		    			}
		    			else
		    			{
		    				newValues.put(j, value);
		    			}
		    		}
		    		
		    		// The node's "values" is replaced; a missing or empty "values" is left
		    		// untouched.
		    		criteria.put("values", newValues);
		    	}
			}
		}
	}
}

/*
 * Restricts user group criteria to a fixed set of user fields once the parent validation succeeds,
 * and before saving replaces a blank description with "-".
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserGroupValidator extends DefaultEntityValidator{

	public UserGroupValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean,APIRequest apiRequest) throws Exception {
		// A false result from the parent is returned as is, without checking the criteria.
		if (!super.validate(diff, currentBean, apiRequest)) {
			return false;
		}
		if(currentBean.has("criteria")) {
			// Every criterion's field must be in this list. One other field, such as "mobile",
			// fails the whole request with 4001 on criteria.
			ArrayList<String> list = new ArrayList<String>(Arrays.asList("email_id","jobtitle","name","department","department.site"));
    		JSONArray criteriaJsonArray = currentBean.getJSONArray("criteria");
    		for (int index = 0; index < criteriaJsonArray.length(); index++) {
    			JSONObject criteriaFieldJson = criteriaJsonArray.getJSONObject(index);
    			String criteriaFieldName = criteriaFieldJson.getString("field");
    			if(!list.contains(criteriaFieldName)) {
    				throw new SDPAPIException("sdp.customfilter.invalid.criteria", 4001, "criteria");
    			}
    		}
    	}
		return true;
	}
	
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		
		if (currentBean.has("description")) {
			// A description that is null, empty or only whitespace is stored as "-". A bean
			// without the description key is left untouched.
			if (currentBean.isNull("description") || "".equals(currentBean.getString("description").trim())) {
				currentBean.put("description", "-");
			}
		}
	}
}

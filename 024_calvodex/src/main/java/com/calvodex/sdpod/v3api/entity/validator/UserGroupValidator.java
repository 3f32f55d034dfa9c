/*
 * Checks user-group input. validate runs the parent checks and then rejects the request if any
 * top-level criteria entry, or any nested child, fails isValidCriteria. preProcess replaces a null
 * or blank description with "-".
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

/**
 *
 * Validation class for user groups
 * Extends {@link DefaultEntityValidator}
 */

public class UserGroupValidator extends DefaultEntityValidator {

	public UserGroupValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate (Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		if(!super.validate(diff, currentBean, apiRequest))
			return false;

		if (currentBean.has("criteria")) {
			JSONArray criteriaJsonArray = currentBean.getJSONArray("criteria");
			// toList turns each criteria element into a Map, with nested children as lists of
			// maps, which is the shape isValidCriteria walks.
			boolean hasInvalidCriteria = criteriaJsonArray.toList().stream()
					.map(obj -> (Map<String, Object>)obj)
					.anyMatch(criteriaFieldJson -> !isValidCriteria(criteriaFieldJson));

			if (hasInvalidCriteria) {
				throw new SDPAPIException("sdp.customfilter.invalid.criteria", 4001, "criteria");
			}
		}

		return true;
	}

	@Override
	public void preProcess (Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		if (currentBean.has("description")) {
			// This applies only when the key is present; a description of "  " becomes "-", and an
			// absent description is left absent.
			if (currentBean.isNull("description") || "".equals(currentBean.getString("description").trim())) {
				currentBean.put("description", "-");
			}
		}
	}

	/**
	 * <P>This method validate criteria object tree</P>
	 */
	private boolean isValidCriteria(Map<String, Object> criteria) {
		// check field restriction
		if (criteria.get("field") == null || UserGroupUtil.getRestrictedFields().contains(criteria.get("field").toString())) {
			return false;
		}
		// A "type" node needs the condition "is" or "is not" and exactly one value, "user" or
		// "technician", compared case-insensitively. So "is" with ["Technician"] passes, while
		// ["user","technician"] or any other condition fails.
		if ("type".equals(criteria.get("field"))) {
			String condition = criteria.get("condition").toString();
			ArrayList values = (ArrayList) criteria.get("values");
			if (values.isEmpty()) {
				return false;
			}
			String value = values.get(0).toString().toLowerCase();
			if ("is".equals(condition) || "is not".equals(condition)) {
				if (values.size() > 1 || ("user".equals(value) || "technician".equals(value)) == false) {
					return false;
				}
			} else {
				return false;
			}
		}

		// check for children
		if(criteria.containsKey("children")) {
			// A node with children is valid only if every child is, checked recursively; an empty
			// children list passes.
			return ((ArrayList)criteria.get("children")).stream()
					.allMatch(this::isValidCriteria);
		}
		return true;
	}
}

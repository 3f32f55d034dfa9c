/*
 * Adds a field-level restriction on top of the parent's authorization check. When the entity
 * enforces field authorization and the request carries a map of permitted fields, a user-supplied
 * "description", "supervisor" or dynamic field that is missing from that map is rejected with
 * error 4021. Otherwise the parent's result passes through unchanged.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.LayoutField;

import java.util.Map;

/**
 * 
 * field level authorization enabled, restrict 'description','supervisor', dynamic fields taken aside
 */
public class FacilityServiceValidator extends TemplatingEntityValidator {

	public FacilityServiceValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	protected boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// The parent's verdict is returned untouched at the end, so this override can only add a
		// rejection by throwing and never turns a false result into true.
		boolean is_authorized = super.doFieldAuthorizationCheck(field, operation, currentBean, apiRequest);
		
		if(entity.doFieldsAuthorization() && (apiRequest.getTransientValue("permitted_fields") != null)) {
			Map<String, LayoutField> permittedFieldNameMap = (Map<String,LayoutField>) apiRequest.getTransientValue("permitted_fields");
			LayoutField layoutField = permittedFieldNameMap.get(field.getName());

			// Only fields the bean actually holds and that belong to one of these three kinds are
			// restricted.
			if (layoutField == null && currentBean.has(field) && ("description".equals(field.getName()) || "supervisor".equals(field.getName()) || field.isDynamicField())) {

				String fieldName = field.getName();

				// Namespaced fields are looked up as "namespace.name", for example "x.description"
				// for namespace "x".
				if (currentBean.isNameSpaceNeeded(field)) {
					fieldName = currentBean.getNameSpace(field);// With Namespace as a relation
					fieldName += "." + field.getName();
				}

				// The request fails only when the user supplied the value, so values the bean
				// already carried do not trigger 4021.
				if (currentBean.isUserGivenField(fieldName)) {
					throw new SDPAPIException(4021, field.getName());
				}
			}
		}
		
		return is_authorized;
	}
	

	

}

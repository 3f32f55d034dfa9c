/*
 * Adds template-driven field permissions to the base entity validation. Before delegating,
 * validate resolves the record's template: either the one given, fetched through an internal GET,
 * or the default template, whose id is written back into the bean. It then stores the layout's
 * permitted fields and the entity's templatable fields as the request's transient values
 * "permitted_fields" and "templating_fields". doFieldAuthorizationCheck acts on a field only when
 * both values are present, so it depends on validate having run first for the same request.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplatingEntityValidator extends DefaultEntityValidator
{
	/**
	 * The reference field named "template" is looked up once, at construction, and its referenced
	 * entity names the template type used below.
	 */
	protected final Field templateField;
	public TemplatingEntityValidator(Entity entity) 
	{
		super(entity);
		templateField = entity.getFieldByName("template");
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		// Template resolution happens only for entities that enforce field authorization;
		// otherwise only base validation runs.
		if(entity.doFieldsAuthorization())
		{
			Long templateID = null;
			APIRequest template = null;
			EntityBeanObject templateObj = currentBean.getEntityBeanObject(templateField);
			TemplateBean templateResultObj = null;
			if(templateObj != null)
			{
				templateID = templateObj.getId();
				template  = SDPAPIUtil.invokeGetAPI(templateField.getRefEntityName(), templateID, null, apiRequest.userId, false, false, true, null);
				// The GET result is read under the template entity's name and cast to
				// TemplateBean.
				templateResultObj = (TemplateBean) template.er.getResultJSON(EntityOperation.GET).optJSONObject(templateField.getRefEntityName());
			}
			else
			{
				// With no template given, the default one is used and its id is put into the bean,
				// so the record carries that template from here on.
				templateResultObj = TemplateUtil.getDefaultTemplate(templateField.getRefEntity(), entity.getName());
				templateID = templateResultObj.getId();
				EntityBeanObject eob = EntityBeanObject.getNewBeanObject(templateField.getRefEntity(), new JSONObject().put("id", templateID));
				currentBean.put(templateField, eob);
			}
			
			Map<String, LayoutField> permittedFieldNameMap = TemplateUtil.getPermittedFieldMapFromLayout(templateResultObj, currentBean, apiRequest, apiRequest.operation, entity);
			
			apiRequest.setTransientValue("permitted_fields", permittedFieldNameMap);
			apiRequest.setTransientValue("templating_fields", TemplateUtil.getTemplatingFieldsForEntity(apiRequest.entity));
		}
		
		return super.validate(diff, currentBean, apiRequest);
	}
	
	/**
	 * Returns true on every path that does not throw. It enforces the layout's permissions for one
	 * field, and on ADD it may fill an empty mandatory field from the template.
	 */
	protected boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		if(entity.doFieldsAuthorization() && apiRequest.getTransientValue("permitted_fields") != null && apiRequest.getTransientValue("templating_fields") != null)
		{
			Map<String, LayoutField> permittedFieldNameMap = (Map<String, LayoutField>) apiRequest.getTransientValue("permitted_fields");
			List<String> templatableFields = (List<String>) apiRequest.getTransientValue("templating_fields");
			LayoutField layoutField = permittedFieldNameMap.get(field.getName());
			
			// A templatable field that is missing from the layout but was supplied by the user is
			// rejected with 4011.
			if(templatableFields.contains(field.getName()) && layoutField == null && currentBean.has(field.getName()) && currentBean.isUserGivenField(field.getName()))
			{
				throw new SDPAPIException(4011, field.getName());
			}
			else if(layoutField != null && layoutField.isUserAllowed())
			{
				// On ADD, a mandatory field left empty (null, or an empty collection) takes the
				// template's value when that value exists and, for collections, is non-empty.
				// Collection template values are cast to JSONArray.
				if(layoutField.isMandatory() && layoutField.getTemplateValue() != null && (!field.isCollection() || !((JSONArray)layoutField.getTemplateValue()).isEmpty()) && (currentBean.isNull(field) || (field.isCollection() && currentBean.getJSONArray(field).isEmpty())) && apiRequest.operation == EntityOperation.ADD)
				{
					currentBean.put(field, layoutField.getTemplateValue());
				}
				else if(layoutField.isMandatory() && (layoutField.getTemplateValue() == null || (field.isCollection() && ((JSONArray)layoutField.getTemplateValue()).isEmpty())) && (currentBean.isNull(field) || (field.isCollection() && currentBean.getJSONArray(field).isEmpty())) && apiRequest.operation == EntityOperation.ADD)
				{
					throw new SDPAPIException(4012, field.getName());
				}
				else if(layoutField.isMandatory() && (currentBean.isNull(field) || (field.isCollection() && currentBean.getJSONArray(field).isEmpty())))
				{
					throw new SDPAPIException(4012, field.getName());
				}
			}
			else if(layoutField != null && !layoutField.isUserAllowed() )
			{
				
				// A field that is in the layout but not open to the user fails with 4021 only if
				// the user supplied it.
				if(currentBean.has(field) && currentBean.isUserGivenField(field.getName()) )
				{	
					throw new SDPAPIException(4021, field.getName());
				}
			}
			else if(layoutField == null && field.isDynamicField() && currentBean.has(field))
			{
				String fieldName = field.getName();
				if(currentBean.isNameSpaceNeeded(field))
				{
					 fieldName= currentBean.getNameSpace(field);
					 fieldName = fieldName + "."+ field.getName();
				}
				if(currentBean.isUserGivenField(fieldName) )
				{	
					throw new SDPAPIException(4021, field.getName());
				}
			}
		}
		return true;
	}
}

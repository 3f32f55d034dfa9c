/*
 * Removes fields the user may not see from an entity bean, based on the layout of the template the
 * bean refers to, and then runs the default transformation. When the entity requires field
 * authorization, transformEntityJSON finds the template and fetches it through a GET call. It
 * stores the permitted layout fields and the entity's templating field names as transient values
 * on the current request. fieldPermissionValidation then walks the entity's fields and drops each
 * one that doFieldAuthorizationCheck rejects; that check reads both transient values and passes
 * every field while either is missing.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.List;
import java.util.Map;

public class TemplatingEntityTransformer extends DefaultEntityTransformer {

	protected final Field templateField;

	public TemplatingEntityTransformer(Entity entity) {
		super(entity);
		templateField							= entity.getFieldByName("template");
	}

	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		/* field authorization */
		if(entity.doFieldsAuthorization()) {
			APIRequest apiRequest					= APIContext.getAPIRequest();
			EntityBeanObject theBean				= (apiRequest.isInternalReq && apiRequest.operation.equals(EntityOperation.UPDATE)) ? apiRequest.inputData.getCurrentBeanObject() : entityJSON;/* internal update requests read the template from the current bean*/
			EntityBeanObject templateObj			= theBean.getEntityBeanObject(templateField.getName());
			// If the chosen bean has no template, the template is read from entityJSON instead.
			templateObj								= (templateObj == null) ? entityJSON.getEntityBeanObject(templateField.getName()) : templateObj;
			Long templateID							= templateObj.getId();//template
			Entity refEntity						= templateField.getRefEntity();
			// Fetches the template record with a GET call on the referenced entity, passing the
			// request's user id; the bean is then read from the result under that entity's name.
			APIRequest template							= SDPAPIUtil.invokeGetAPI(refEntity.getName(), templateID, null, apiRequest.userId, false, false, true, null);
			TemplateBean templateResultObj				= (TemplateBean)template.er.getResultJSON(EntityOperation.GET).optJSONObject(refEntity.getName());

			Map<String, LayoutField> permittedFieldNameMap = TemplateUtil.getPermittedFieldMapFromLayout(templateResultObj, entityJSON,apiRequest,EntityOperation.GET, entity);
			apiRequest.setTransientValue("permitted_fields",permittedFieldNameMap);//read later in doFieldAuthorizationCheck
			apiRequest.setTransientValue("templating_fields",TemplateUtil.getTemplatingFieldsForEntity(apiRequest.entity));//getting all templating fields,used in fieldauth method
			// Must run after both transient values are set, because doFieldAuthorizationCheck
			// allows every field while they are absent.
			fieldPermissionValidation(entityJSON,apiRequest);
		}
		// Runs whether or not fields were authorized, and sees the bean with rejected fields
		// already removed.
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}

	protected void fieldPermissionValidation(EntityBeanObject entityJSON,APIRequest apiRequest) throws Exception {
		List<Field> fields = EntityFields.getFields(entity);
        for (Field field : fields) {
            // A UDF holder is not checked itself; each of its dynamic fields is checked and
            // removed one by one.
            if (field.isUDFFieldHolder()) {
                Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                for (Map.Entry<String, Field> entry : udfFields.entrySet()) {
                    Field udfField = entry.getValue();
                    if (!doFieldAuthorizationCheck(udfField, apiRequest.operation,entityJSON,apiRequest)) {
                        entityJSON.remove(udfField);
                    }
                }
            } else {
                if (!doFieldAuthorizationCheck(field, apiRequest.operation,entityJSON,apiRequest)) {
                    entityJSON.remove(field);
                }
            }
        }
    }

	/**
	 * Returns false in two cases and true otherwise. A field with a non-null value whose layout
	 * entry exists but does not allow the user is rejected. A templating field with no layout
	 * entry is rejected only when its key is present in the bean, even with a null value. Example:
	 * a templating field missing from the layout but sent as null is removed, while a
	 * non-templating field missing from the layout is kept.
	 */
	public boolean doFieldAuthorizationCheck(Field field, EntityOperation operation,EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception{
		if(entity.doFieldsAuthorization() && apiRequest.getTransientValue("permitted_fields") != null && apiRequest.getTransientValue("templating_fields")!= null) {
			Map<String,LayoutField> permittedFieldNameMap           = (Map<String,LayoutField>)apiRequest.getTransientValue("permitted_fields");
	     	LayoutField layoutField                        			   	= permittedFieldNameMap.get(field.getName());
	     	List<String> templatableFields	= (List<String>)apiRequest.getTransientValue("templating_fields");
	     	if(!entityJSON.isNull(field) && (layoutField != null) && (!layoutField.isUserAllowed())) {/*remove non-null field the user is not allowed*/
	    			return false;
	    		}
	    	 if(templatableFields.contains(field.getName()) && layoutField == null) {/*remove all templating field which is not in layout*/
	    		 if(entityJSON.has(field)){/*only when present in the JSON*/
	    			 return false;
	    		 }
	    	}
		}
		return true;
	}
}

/*
 * Adjusts life-cycle records for API output. In list responses without a convenience operation, it
 * attaches template associations. These are read from the published version when there is one, and
 * otherwise from the draft. When individual field values are transformed, it parses the stored
 * ui_attributes text into a JSON object.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeCycleTransformer extends EntityTransformer {

	public LifeCycleTransformer(Entity entity) {
		super(entity);		
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// The cast requires the bean passed in for this entity to be a LifeCycleBean; any other
		// type throws ClassCastException.
		LifeCycleBean lcBean = (LifeCycleBean) entityJSON;
		if(listInfo != null && APIContext.getAPIRequest().convenienceOperationName == null){
			// Published wins over draft: a record that is both published and has a draft gets
			// associations fetched with false. A record with neither flag gets no associations
			// from this method.
			if(lcBean.getIsPublished()){
				JSONArray templateAssociations = LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).getTemplatesForLifeCycle(lcBean,false);
				lcBean.setTemplateAssociation(templateAssociations);
	        }
	        else if(lcBean.getHasDraft()){
	        	JSONArray templateAssociations = LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).getTemplatesForLifeCycle(lcBean,true);
				lcBean.setTemplateAssociation(templateAssociations);
	        }
		}
	}
	
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		// Stored as text, ui_attributes is returned parsed so the response nests an object rather
		// than a string. A null value falls through to the base transform.
		if("ui_attributes".equals(field.getName()) && value != null){
			return new JSONObject(value.toString());
		}
		return super.getTransformedValue(field, value, listInfo);
	}
}

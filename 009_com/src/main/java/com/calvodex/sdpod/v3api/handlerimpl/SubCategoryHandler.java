/*
 * Exposes subcategories through the cached entity handler and, for allowed-values lookups made
 * under a request, adds each subcategory's parent category to it. getFieldsForAllowedValues adds
 * "category" to the inherited field list, and getPartialData fills that field from CSIUtil using
 * the subcategory's id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class SubCategoryHandler extends CachedEntityHandler {

	public SubCategoryHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected String[] getFieldsForAllowedValues()
	{
		String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
		// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
		// "category" is appended.
		ArrayList fieldsList = new ArrayList(Arrays.asList(parentAllowedFieldsArray));
		fieldsList.add("category");
		return (String[]) fieldsList.toArray(new String[0]);
	}
	
	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception
	{
		EntityBeanObject obj= super.getPartialData(id);
		if(APIContext.getAPIRequest()!=null){
			APIRequest currentreq=APIContext.getAPIRequest();
			// Only the allowed_values operation reached from the request entity gets the category
			// lookup; other reads return the inherited bean unchanged.
			if("allowed_values".equals(currentreq.convenienceOperationName) && currentreq.navigationInfo!=null && Entity.getByName("request").equals(currentreq.navigationInfo.getParentEntity())){
				Long subCatId=obj.getId();
				JSONObject categoryJSON= CSIUtil.getInstance().getCategoryForSubCategory(subCatId);
				obj.put("category",categoryJSON);
			}
		}
		return obj;
	}
}

/*
 * Serves subcategory records through the admin entity handling and adds "category" to the fields
 * shown for allowed-values lookups. For an allowed_values call made under a request, change or
 * release, getPartialData also attaches the parent category's JSON, looked up by the subcategory's
 * id. Every other read returns the parent's data unchanged.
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

public class SubCategoryHandler extends AdminEntityHandler{
	
	public SubCategoryHandler(Entity en) {
		super(en);
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
		// The parent's array is copied into an ArrayList because the list from Arrays.asList is
		// fixed-size, and calling add on it would throw.
		ArrayList<String> fieldsList = new ArrayList<>(Arrays.asList(parentAllowedFieldsArray));
		fieldsList.add("category");// No I18N
		return fieldsList.toArray(new String[0]);
	}
	
	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		EntityBeanObject obj = super.getPartialData(id);
		
		if(APIContext.getAPIRequest() != null)
		{
			APIRequest currentreq = APIContext.getAPIRequest();
			// The category is attached only for allowed_values calls made from a request, change
			// or release. The null check on navigationInfo stops getParentEntity from being called
			// on null.
			if("allowed_values".equals(currentreq.convenienceOperationName) && currentreq.navigationInfo != null && 
				( Entity.getByName("request").equals(currentreq.navigationInfo.getParentEntity()) || 
				  (Entity.getByName("change").equals(currentreq.navigationInfo.getParentEntity())) || 
				   Entity.getByName("release").equals(currentreq.navigationInfo.getParentEntity())))
			{	
				Long subCatId = obj.getId();
				JSONObject categoryJSON = CSIUtil.getInstance().getCategoryForSubCategory(subCatId);
				obj.put("category", categoryJSON);
			}
		}
	
		
		return obj;
	}
	
	
}

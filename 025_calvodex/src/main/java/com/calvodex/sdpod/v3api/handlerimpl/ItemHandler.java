/*
 * Serves the item entity from the cache and adds "subcategory" to the fields that report allowed
 * values. When a workflow rule is transforming values, partial data also carries the item's
 * subcategory, with that subcategory's category nested inside it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class ItemHandler extends CachedEntityHandler
{
	public ItemHandler(Entity entity)
	{
		super(entity);
	}
	
	@Override
	protected String[] getFieldsForAllowedValues() {
		String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
		// Copies the parent's array into a list so "subcategory" can be appended without changing
		// the parent's array.
		ArrayList<String> fieldsList = new ArrayList<String>(Arrays.asList(parentAllowedFieldsArray));
		fieldsList.add("subcategory");
		return fieldsList.toArray(new String[0]);
	}
	
	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		EntityBeanObject obj = super.getPartialData(id);
		// Outside an API request context the cached partial data is returned unchanged.
		if (APIContext.getAPIRequest() != null) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
			// Enrichment happens only when the request carries a workflow transient object whose
			// transform-value flag is set.
			boolean isFromWorkFlow = (wfRuleTransientObject != null && wfRuleTransientObject.getInvokedFromWorkFlowForTransformValue()) ? true : false;
			if (isFromWorkFlow) {
				Long itemId = (Long) obj.getId();
				JSONObject subCategoryJSON= CSIUtil.getInstance().getSubCategoryForItem(itemId);
				// The subcategory JSON must carry an "id"; getLong throws if it is absent.
				JSONObject categoryJSON=CSIUtil.getInstance().getCategoryForSubCategory(subCategoryJSON.getLong("id"));
				subCategoryJSON.put("category", categoryJSON);
				obj.put("subcategory",subCategoryJSON);
			}
		}
		return obj;
	}
}

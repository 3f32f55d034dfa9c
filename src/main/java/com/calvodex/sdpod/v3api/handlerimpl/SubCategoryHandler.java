/*
 * Extends the cached entity handler for subcategories so that allowed-value lookups also cover the
 * category field. When a workflow or a parent module's allowed_values call fetches a subcategory,
 * its partial data also carries its parent category. getPartialData first builds the base bean
 * through the superclass, then reads the current API request from APIContext to decide whether to
 * add the category.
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

public class SubCategoryHandler extends CachedEntityHandler{

	public SubCategoryHandler(Entity entity) {
		super(entity);
	}
	@Override
	protected String[] getFieldsForAllowedValues() {
		// The parent's array goes into an ArrayList because the list from Arrays.asList has a
		// fixed size and would reject the add of "category".
		String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
		ArrayList<String> fieldsList = new ArrayList<String>(Arrays.asList(parentAllowedFieldsArray));
		fieldsList.add("category");
		return fieldsList.toArray(new String[0]);
	}

	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		EntityBeanObject obj = super.getPartialData(id);

		// With no API request in context, the base bean is returned without any category.
		if(APIContext.getAPIRequest() != null){
			APIRequest currentreq = APIContext.getAPIRequest();

			WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(currentreq);//If API called from workflow, data will be stored in this object
			boolean isFromWorkFlow = wfRuleTransientObject != null && wfRuleTransientObject.getInvokedFromWorkFlowForTransformValue();
			ArrayList<Entity> modules = new ArrayList<>();
			modules.add(Entity.getByName("request"));
			modules.add(Entity.getByName("change"));
			modules.add(Entity.getByName("release"));
			modules.add(Entity.getByName("request_maintenance"));
			// Enrichment happens when the workflow transient object says it was invoked for value
			// transformation, or when the request is an allowed_values call navigated from a
			// request, change, release or request_maintenance parent. An allowed_values call from
			// any other parent gets no category.
			if(isFromWorkFlow || ("allowed_values".equals(currentreq.convenienceOperationName) && currentreq.navigationInfo != null && modules.contains(currentreq.navigationInfo.getParentEntity()))){
				Long subCatId = obj.getId();
				// The category is looked up by the id of the bean built above, not by the id
				// argument.
				JSONObject categoryJSON = CSIUtil.getInstance().getCategoryForSubCategory(subCatId);
				obj.put("category", categoryJSON);
			}
		}
		return obj;
	}

}

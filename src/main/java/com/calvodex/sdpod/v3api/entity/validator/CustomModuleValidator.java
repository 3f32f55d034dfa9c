/*
 * Extends module validation for custom modules. After the parent field checks pass, it reads the
 * first layout on the bean and requires at least one primary field in it. Before saving, it marks
 * the bean as a draft until the bean has both a non-empty layouts array and a permission entry.
 * The category prefix it returns is cm.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;

import java.util.List;
import java.util.Map;

public class CustomModuleValidator extends ModuleValidator {

	public CustomModuleValidator(Entity entity) {
		super(entity);		
	}

	public String getPrefixForCategory() {
		return "cm";
	}		

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);

		if(isValid) {
			Layout layout = (currentBean.has("layouts") && currentBean.getJSONArray("layouts").length() > 0) ? Layout.parse(currentBean.getJSONArray("layouts").getJSONObject(0)) : null;
			if(layout != null) {
				String primaryField = null;
				List<LayoutField> layoutFields = layout.getFields();
				// Keeps the first primary field in layout order and clears the primary flag on
				// every later one, so a layout with three primary fields ends up with only the
				// first marked.
				for(LayoutField layoutField : layoutFields) {
					if(layoutField.isPrimary()) {
						if(primaryField == null) {
							primaryField = layoutField.getName();
						}
						else {
							layoutField.setPrimaryField(false);
						}
					}
				}
				// This is reached only when a layout exists, so a bean with no layouts passes
				// without this check.
				if(primaryField == null) {
					throw new SDPAPIException("custom.primaryField.alert", 4001);
				}
			}
		}

		return isValid;
	}	

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		// An empty layouts array counts the same as a missing one, and either makes the bean a
		// draft.
		if(!currentBean.has("layouts") || currentBean.getJSONArray("layouts").length() <= 0 || !currentBean.has("permission")) {
			currentBean.put("is_draft", true);
		}
		else {
			currentBean.put("is_draft", false);
		}
	}	
}

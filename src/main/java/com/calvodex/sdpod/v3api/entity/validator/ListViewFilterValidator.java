package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListViewFilterValidator extends DefaultEntityValidator{

	public ListViewFilterValidator(Entity entity) {
		super(entity);
	}

	/**
	 * Both display_name and name must be unique within a module. name is overwritten with
	 * display_name before the checks, so the two checks run against the same value.
	 */
	protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff,EntityBeanObject currentBean) throws Exception {
		/**
		 * List view filter display name and name must each be unique within a module.
		 * The name is maintained internally based on the user provided display name.
		 */
		currentBean.put("name", currentBean.optString("display_name"));
		
		// Order matters: index 0 holds the name-like field and index 1 holds module, so each check
		// pairs one name field with module.
		List<Field> uniqueFields = new ArrayList<>();
		uniqueFields.add(0, EntityFields.getFieldByName(entity, "display_name"));
		uniqueFields.add(1, EntityFields.getFieldByName(entity, "module"));
								
		EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff, uniqueFields,false);
		
		// Swaps only index 0 from display_name to name. module stays at index 1 for the second
		// check.
		uniqueFields.remove(0);
		uniqueFields.add(0, EntityFields.getFieldByName(entity, "name"));
				
		EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff, uniqueFields,false);
		return true;

	}	
	
}

/*
 * Prepares section beans for saving. It first works out the templating entity the section belongs
 * to from the request's navigation path. It then sets the section's entity reference on adds and
 * enforces name rules for reusable (is_common) sections. When a section is reached through a
 * sub-module whose templating entity differs from the one the section is mapped to, it strips the
 * section's definition properties from the bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SectionValidator extends DefaultEntityValidator {

	public SectionValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();

		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		Long templatingEntityId = null;
		// The templating entity id comes from the grandparent in the path: a module or a
		// descendant of one gives its own id, a template gives the module id found in the path,
		// and any other entity is mapped by its name.
		Entity parentEntity = navigationInfo.getGrandParentInfo().getParentEntity();
		if (parentEntity.getName().equals("module") || parentEntity.isDescendantOf(Entity.getByName("module"))) {
			templatingEntityId = navigationInfo.getGrandParentInfo().getParentId();
		} else {
			if (parentEntity.getName().equals("template")) {
				templatingEntityId = navigationInfo.getEntityIdInPath("module");
			} else {
				templatingEntityId = TemplateUtil.getTemplatingEntityId(parentEntity.getName());
			}
		}

		if (apiRequest.operation == EntityOperation.ADD) {
			String entityName = CustomModuleUtil.getModuleDetails(templatingEntityId).getName();
			JSONObject moduleObj = new JSONObject().put("id", templatingEntityId).put("name", entityName);
			// On adds the section is tied to the resolved module, with both its id and its name
			// filled in.
			currentBean.put("entity", EntityBeanObject.getNewBeanObject(Entity.getByName("module"), moduleObj));
		}
		// A null diff is treated as a create here, where a reusable section must have a name.
		if (currentBean.optBoolean("is_common") && diff == null && (currentBean.isNull("name") || currentBean.get("name") == null)) {
			throw new SDPAPIException(4001, "name"); // Name field is mandatory while creating reusable section
		}
		// Uniqueness of name within the entity is checked on create, or whenever is_common is part
		// of the change; the null diff passed means the check does not depend on which fields
		// changed.
		if (currentBean.optBoolean("is_common") && (diff == null || diff.containsKey("is_common"))) {
			List<Field> uniqueFields = new ArrayList<>();
			uniqueFields.add(EntityFields.getFieldByName(entity, "name"));
			uniqueFields.add(EntityFields.getFieldByName(entity, "entity"));
			EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, null, uniqueFields, false);
		}
		/*Removing params from the bean that belong to the templating entity the section is mapped to,
		* when the section is used from a sub module of another templating entity.
		* */
		if (parentEntity.isDescendantOf(Entity.getByName("module"))) {
			// On adds, the entity was set above to the resolved module, so the ids match and
			// nothing is stripped.
			Long mappedEntityId = currentBean.getEntityBeanObject("entity").getId();
			if (currentBean.getId() != null && !templatingEntityId.equals(mappedEntityId)) {
				// These removals apply only to an existing section mapped to a different
				// templating entity, so later steps see no name, fields, styling, help text,
				// column count, entity or is_common from this request.
				currentBean.remove("name");
				currentBean.remove("fields");
				currentBean.remove("style_properties");
				currentBean.remove("help_text");
				currentBean.remove("column_count");
				currentBean.remove("entity");
				currentBean.remove("is_common");
			}
		}
	}
}

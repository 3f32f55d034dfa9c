/*
 * Before a section is saved, this code works out which module the section belongs to from the
 * request's navigation path. It stores that module, with its id and name, as the section's
 * "entity" reference. For common sections it then requires a name and checks that the name and
 * module are unique together. A null diff applies both checks unconditionally, while a non-null
 * diff runs the uniqueness check only when is_common is among the changed fields.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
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

	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		NavigationInfo navigationInfo = APIContext.getNavigationInfo();
		Long templatingEntityId = null;
		// The owner is read two levels up the path, as the parent entity of the grandparent.
		Entity parentEntity = navigationInfo.getGrandParentInfo().getParentEntity();
		// The owning entity is a module or a descendant of one, so its own id is the templating
		// entity; a template owner instead takes the module id from the path, and any other owner
		// is mapped from its name.
		if (parentEntity.getName().equals("module") || parentEntity.isDescendantOf(Entity.getByName("module"))) {
			templatingEntityId = navigationInfo.getGrandParentInfo().getParentId();
		} else if (parentEntity.getName().equals("template")) {
			templatingEntityId = navigationInfo.getEntityIdInPath("module");
		} else {
			templatingEntityId = TemplateUtil.getTemplatingEntityId(parentEntity.getName());
		}
		// The module name is looked up by id so that the reference built below carries both id and
		// name.
		String entityName = CustomModuleUtil.getModuleDetails(templatingEntityId).getName();
		JSONObject moduleObj = new JSONObject().put("id", templatingEntityId).put("name", entityName);
		currentBean.put("entity", EntityBeanObject.getNewBeanObject(Entity.getByName("module"), moduleObj));
		// A common section with a null diff must carry a name; an absent or null name fails with
		// error 4001 citing "name".
		if(currentBean.optBoolean("is_common") && diff == null && (currentBean.isNull("name") || currentBean.get("name") == null)) {
			throw new SDPAPIException(4001, "name");
		}
		// Name and entity are checked as a pair, so one name may repeat across different modules
		// but not within one.
		if (currentBean.optBoolean("is_common") && (diff == null || diff.containsKey("is_common"))) {
			List<Field> uniqueFields = new ArrayList<>();
			uniqueFields.add(EntityFields.getFieldByName(entity, "name"));
			uniqueFields.add(EntityFields.getFieldByName(entity, "entity"));
			EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, null, uniqueFields, false);
		}
	}
}

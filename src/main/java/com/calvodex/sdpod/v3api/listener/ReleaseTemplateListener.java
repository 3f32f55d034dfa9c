/*
 * Handles release templates on two paths. On delete, it clears the workflow field-update actions
 * and field-value references tied to the template. Before a template is saved, it turns the
 * release roles in the input into default-value rows. These rows group user ids by role, one
 * TemplateFieldValues row per role field. Each row is keyed to the template's id and to the field
 * id found by name in the templated module's field map.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;

public class ReleaseTemplateListener implements EntityListener {

	/**
	 * The list is unmodifiable, so any attempt to add to or remove from it throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> NON_EDITABLE_TEMPLATE_FIELDS = Collections.unmodifiableList(Arrays.asList(
			"scheduled_start_time",
			"scheduled_end_time",
			"created_time",
			"completed_time"));

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Cleanup runs only for delete operations and reads the id and name from the old read-only
		// bean. The final argument is true when the event is not marked as deleted.
		if (EntityOperation.DELETE.equals(event.request.operation)) {
			WorkflowActionUtil.clearDeletedFieldUpdateActionRows("template", new ArrayList(Arrays.asList(event.old_ro_beanobj.getId().toString())), (Criteria) null);
			WorkflowUtil.handleFieldValueDelete("release_template", event.old_ro_beanobj.getId(), event.old_ro_beanobj.getString("name"), !event.isMarkedAsDeleted());
		}

	}

	/**
	 * This is a static entry point that takes the request and the template DataObject directly
	 * rather than an entity event. templateDO must already hold its TemplateDefinition row,
	 * because the new rows reuse its TEMPLATE_ID.
	 */
	public static void beforeDBEvent(APIRequest apiRequest, DataObject templateDO) throws Exception {
		addRoleDefaultValuesIntoDO(apiRequest, templateDO);
	}

	private static void addRoleDefaultValuesIntoDO(APIRequest apiRequest, DataObject templateDO) throws Exception {
		Row row = null;
		Long moduleId = TemplateUtil.getTemplatingEntityId(apiRequest.entity.getName());

		BidiMap<Long, String> entityFieldMap = CustomModuleUtil.getFieldIdNameMap(moduleId);
		Object templateID = templateDO.getFirstRow("TemplateDefinition").get("TEMPLATE_ID");
		EntityBeanObject templateBean = apiRequest.inputData.getCurrentBeanObject();
		EntityBeanObject releaseBean = templateBean.getEntityBeanObject("release");
		// Nothing is added unless the input has a release bean with a non-empty roles array.
		if ((releaseBean != null)
				&& (releaseBean.optJSONArray("roles") != null)
				&& !(releaseBean.optJSONArray("roles").isEmpty())) {
			JSONArray templateRoles = releaseBean.getJSONArray("roles");
			String fieldName = null;
			HashMap<String, List> tempRoleUserMap = new HashMap();
			for (int i = 0; i < templateRoles.length(); i++) {
				// Field names take the form roles.<role id>. For example, the entries (role 5,
				// user 9) and (role 5, user 11) collect into roles.5 -> [9, 11], which becomes a
				// single row.
				fieldName = "roles." +  (templateRoles.getJSONObject(i).getJSONObject("role").getLong("id"));
				if (tempRoleUserMap.containsKey(fieldName)) {
					List<Long> idList = (List<Long>) tempRoleUserMap.get(fieldName);
					idList.add(templateRoles.getJSONObject(i).getJSONObject("user").getLong("id"));
					tempRoleUserMap.put(fieldName, idList);
				} else {
					List<Long> idList = new ArrayList<>();
					idList.add(templateRoles.getJSONObject(i).getJSONObject("user").getLong("id"));
					tempRoleUserMap.put(fieldName, idList);
				}
			}
			for (String key : tempRoleUserMap.keySet()) {
				row = new Row("TemplateFieldValues");
				row.set("TEMPLATE_ID", templateID);
				// The field id comes from a reverse lookup in the BidiMap, from field name to id.
				row.set("FIELD_ID", entityFieldMap.getKey(key));
				row.set("DEFAULT_VALUE", tempRoleUserMap.get(key));
				templateDO.addRow(row);
			}
		}
	}
}

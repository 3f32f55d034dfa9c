package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings a problem template's layouts (stored as JSON text) in line with the problem's fields as
 * they stand now, each time a template is read (ProblemTemplateHandler.get).
 */
public class ProblemTemplateTransformerUtil {

	/**
	 * Reads the layouts as a JSON array; drops the fields the problem no longer has (user-defined
	 * fields, "udf_*", stay) and adds the problem's mandatory fields that no layout shows to the
	 * first section of the first layout. A template without layouts is returned as it is. Each of
	 * its task templates (a problem_task_template link) names the template it links as
	 * "associated_task_template", as a link read under its template does (TaskTemplateTransformer).
	 */
	public static EntityBeanObject handleFieldsAdditionOrRemoval(EntityBeanObject template) throws Exception {
		JSONArray links = template == null ? null : template.optJSONArray("task_templates");
		for (int i = 0; links != null && i < links.length(); i++) {
			if (links.getJSONObject(i).has("task_template")) {
				links.getJSONObject(i).put("associated_task_template", links.getJSONObject(i).remove("task_template"));
			}
		}
		if (template == null || template.opt("layouts") == null || JSONObject.NULL.equals(template.opt("layouts"))) {
			return template;
		}
		Object stored = template.opt("layouts");
		JSONArray layouts = stored instanceof JSONArray ? (JSONArray) stored : new JSONArray(stored.toString());
		Entity problem = Entity.getByName("problem");
		List<String> removeFields = new ArrayList<>();
		Set<String> shown = new HashSet<>();
		for (int layoutIdx = 0; layoutIdx < layouts.length(); layoutIdx++) {
			JSONArray sections = layouts.getJSONObject(layoutIdx).optJSONArray("sections");
			for (int sectionIdx = 0; sections != null && sectionIdx < sections.length(); sectionIdx++) {
				JSONArray fields = sections.getJSONObject(sectionIdx).optJSONArray("fields");
				for (int fieldIdx = 0; fields != null && fieldIdx < fields.length(); fieldIdx++) {
					String name = fields.getJSONObject(fieldIdx).optString("name");
					shown.add(name);
					if (!name.startsWith("udf_") && EntityFields.getFieldByName(problem, name) == null) {
						removeFields.add(name);
					}
				}
			}
		}
		if (!removeFields.isEmpty()) {
			TemplateUtil.removeFieldsFromLayout(layouts, removeFields);
		}
		JSONArray firstSections = layouts.length() > 0 ? layouts.getJSONObject(0).optJSONArray("sections") : null;
		if (firstSections != null && firstSections.length() > 0) {
			JSONArray firstFields = firstSections.getJSONObject(0).optJSONArray("fields");
			for (Field field : EntityFields.getFields(problem)) {
				if (firstFields != null && field.isMandatory() && !shown.contains(field.getName())) {
					firstFields.put(new JSONObject().put("name", field.getName()));
				}
			}
		}
		template.put("layouts", layouts);
		return template;
	}
}

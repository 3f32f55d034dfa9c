package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.release.ReleaseConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The release module's settings: its stages and their statuses, roles and templates (the v3
 * entities release_stage, release_status, release_role and release_template) and the closure
 * rules of each stage (ReleaseClosureRules).
 */
public class ReleaseAdminUtil
{
	private static ReleaseAdminUtil instance = null;

	/** Fields of a release that no template's layout holds: they are always available. */
	private static final List<String> FIELDS_OUTSIDE_TEMPLATE = Arrays.asList("id", "display_id", "template", "stage", "status", "workflow", "created_time", "created_by", "last_updated_time", "deleted_time", "has_notes", "udf_fields", "roles");

	/**
	 * The stages of a release, by internal name (ReleaseStageDefinition.INTERNALNAME), with the
	 * descriptive fields (a description and its attachments) and the attachment fields that
	 * each stage holds. COMMON stands for what no one stage holds (the roles, for one).
	 */
	public static enum ReleaseStages
	{
		SUBMISSION("submission", new String[0], new String[] {"attachments"}),
		PLANNING("planning", new String[] {"impact_details", "roll_out_plan", "back_out_plan", "checklist"}, new String[0]),
		IMPLEMENTATION("implementation", new String[] {"development_plan"}, new String[0]),
		TESTING("testing", new String[] {"test_plan", "test_issues"}, new String[0]),
		UAT("UAT", new String[] {"uat_plan", "uat_issues"}, new String[0]),
		DEPLOYMENT("deployment", new String[] {"deployment_issues"}, new String[0]),
		TRAINING("training", new String[] {"training_plan"}, new String[0]),
		REVIEW("review", new String[] {"review_details"}, new String[0]),
		CLOSE("close", new String[] {"close_details"}, new String[0]),
		COMMON("common", new String[0], new String[0]);

		private final String internalName;
		private final List<String> descriptiveFields;
		private final List<String> attachmentFields;

		private ReleaseStages(String internalName, String[] descriptiveFields, String[] attachmentFields)
		{
			this.internalName = internalName;
			this.descriptiveFields = Collections.unmodifiableList(Arrays.asList(descriptiveFields));
			this.attachmentFields = Collections.unmodifiableList(Arrays.asList(attachmentFields));
		}

		public String getInternalName()
		{
			return internalName;
		}

		public List<String> getDescriptiveFields()
		{
			return descriptiveFields;
		}

		public List<String> getAttachmentFields()
		{
			return attachmentFields;
		}
	}

	/** The roles every release has, by internal name. */
	public static enum ReleaseRoles
	{
		RELEASE_MANAGER(ReleaseConstants.RELEASE_MANAGER), RELEASE_ENGINEER(ReleaseConstants.RELEASE_ENGINEER), RELEASE_REQUESTER(ReleaseConstants.RELEASE_REQUESTER);

		private final String internalName;

		private ReleaseRoles(String internalName)
		{
			this.internalName = internalName;
		}

		public String getInternalName()
		{
			return internalName;
		}
	}

	public static synchronized ReleaseAdminUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ReleaseAdminUtil();
		}
		return instance;
	}

	/** The release status (release_status) with its notification template. */
	public EntityBeanObject getStatusDetails(Long statusId, boolean partial) throws Exception
	{
		return SDPAPIUtil.getEntityBeanObject("release_status", statusId);
	}

	/**
	 * The status of the stage with the given internal name (byInternalName) or display name
	 * (ReleaseStageBasedStatus), compared without case; null when the stage has no such status.
	 */
	public EntityBeanObject getStatusDetails(Long stageId, String statusName, boolean byInternalName) throws Exception
	{
		DataObject statusDO = DataAccessUtil.getInstance().get("ReleaseStageBasedStatus", new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STAGEID"), stageId, QueryConstants.EQUAL));
		Iterator rows = statusDO.getRows("ReleaseStageBasedStatus");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Object name = row.get(byInternalName ? "INTERNALNAME" : "STATUSNAME");
			if (name != null && name.toString().equalsIgnoreCase(statusName))
			{
				return getStatusDetails((Long) row.get("STATUSID"), true);
			}
		}
		return null;
	}

	/** The stage (release_stage): its name, internal name and place among the stages (stage_index). */
	public EntityBeanObject getStageDetails(Long stageId, boolean partial) throws Exception
	{
		return SDPAPIUtil.getEntityBeanObject("release_stage", stageId);
	}

	/** The stage with the given internal name; null when there is none. */
	public EntityBeanObject getStageDetails(String stageInternalName) throws Exception
	{
		Long stageId = getStageId(stageInternalName);
		return stageId == null ? null : getStageDetails(stageId, true);
	}

	/** The id of the stage with the given internal name, compared without case; null when none. */
	public Long getStageId(String stageInternalName) throws Exception
	{
		for (Map.Entry<Long, String> stage : getAllStageIDWithName().entrySet())
		{
			if (stage.getValue() != null && stage.getValue().equalsIgnoreCase(stageInternalName))
			{
				return stage.getKey();
			}
		}
		return null;
	}

	/** Every stage's id and internal name (ReleaseStageDefinition), in the order of their ids. */
	public Map<Long, String> getAllStageIDWithName() throws Exception
	{
		Map<Long, String> stages = new java.util.TreeMap<Long, String>();
		DataObject stageDO = DataAccessUtil.getInstance().get("ReleaseStageDefinition", (Criteria) null);
		Iterator rows = stageDO.getRows("ReleaseStageDefinition");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			stages.put((Long) row.get("STAGEID"), (String) row.get("INTERNALNAME"));
		}
		return stages;
	}

	/** All stages (release_stage) with their names, internal names and stage_index. */
	public JSONArray getAllReleaseStages() throws Exception
	{
		return listEntities("release_stage", new JSONObject().put("row_count", ReleaseConstants.MAX_RELEASE_STAGES + 1));
	}

	/** All release roles (release_role) with their internal names and user types. */
	public JSONArray getAllReleaseRoles() throws Exception
	{
		return listEntities("release_role", new JSONObject().put("row_count", 100));
	}

	/** The role (release_role): its name, internal name, user type and whether it is inactive. */
	public EntityBeanObject getReleaseRoleDetails(Long roleId, boolean partial) throws Exception
	{
		return SDPAPIUtil.getEntityBeanObject("release_role", roleId);
	}

	/** The role with the given internal name (release_manager, for one); null when none. */
	public JSONObject getReleaseRoleBeanFromCache(String internalName, boolean partial) throws Exception
	{
		JSONArray roles = getAllReleaseRoles();
		for (int i = 0; roles != null && i < roles.length(); i++)
		{
			if (internalName.equals(roles.getJSONObject(i).optString("internal_name")))
			{
				return roles.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The statuses of the stage (all stages when stageId is null) that also meet the given
	 * search criteria (a status_type rule, for one).
	 */
	public JSONArray getReleaseStatuses(Long stageId, JSONObject criteria) throws Exception
	{
		JSONObject searchCriteria = criteria;
		if (stageId != null)
		{
			searchCriteria = new JSONObject().put("field", "stage.id").put("condition", "is").put("values", new JSONArray().put(stageId));
			if (criteria != null)
			{
				searchCriteria.put("children", new JSONArray().put(new JSONObject(criteria.toString()).put("logical_operator", "AND")));
			}
		}
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		if (searchCriteria != null)
		{
			listInfo.put("search_criteria", searchCriteria);
		}
		return listEntities("release_status", listInfo);
	}

	/** The statuses (of the stage, or of all) that mean the stage's approval was given (status_type Approved). */
	public JSONArray getAllApprovedStatuses(Long stageId) throws Exception
	{
		return getReleaseStatuses(stageId, statusTypeCriteria("Approved"));
	}

	/** The statuses (of the stage, or of all) that mean the stage's approval was refused (status_type Rejected). */
	public JSONArray getAllRejectedStatuses(Long stageId) throws Exception
	{
		return getReleaseStatuses(stageId, statusTypeCriteria("Rejected"));
	}

	private JSONObject statusTypeCriteria(String statusType)
	{
		return new JSONObject().put("field", "status_type").put("condition", "is").put("values", new JSONArray().put(statusType));
	}

	private JSONArray listEntities(String entityName, JSONObject listInfo) throws Exception
	{
		JSONArray entities = SDPAPIUtil.getJSONArrayForEntity(entityName, listInfo, null, true, false);
		return entities == null ? new JSONArray() : entities;
	}

	/**
	 * The template's layouts as the release's checks read them: LAYOUT_WISE_FIELDS (stage
	 * internal name to the fields of its layout, in order), LAYOUT_WISE_MANDATORY_FIELDS (stage to
	 * those of them that are mandatory; a role field "roles.&lt;id&gt;" is also put under "role" as
	 * the role's id), DEFAULT_TEMPLATE_VALUES_FIELDS (the template's default values) and
	 * RELEASE_TEMPLATE_ASSOCIATED_FIELDS (its emergency flag and workflow).
	 */
	public HashMap getTemplatePropertiesAsMap(Long templateId) throws Exception
	{
		EntityBeanObject template = SDPAPIUtil.getEntityBeanObject(ReleaseConstants.TEMPLATE, templateId);
		LinkedHashMap<String, ArrayList<String>> layoutFields = new LinkedHashMap<String, ArrayList<String>>();
		HashMap<String, HashSet<String>> mandatoryFields = new HashMap<String, HashSet<String>>();
		HashSet<String> mandatoryRoles = new HashSet<String>();
		mandatoryFields.put("role", mandatoryRoles);
		// The rules of no one stage (a comment on a change of status) stand under "general".
		mandatoryFields.put("general", new HashSet<String>());
		// The layouts are kept as JSON text (ReleaseTemplateDetails.LAYOUTS).
		JSONArray layouts = template == null || template.optString("layouts", "").isEmpty() ? null : new JSONArray(template.optString("layouts"));
		for (int i = 0; layouts != null && i < layouts.length(); i++)
		{
			JSONObject layout = layouts.getJSONObject(i);
			JSONObject stage = layout.optJSONObject("stage");
			String stageName = stage == null ? ReleaseStages.SUBMISSION.getInternalName() : stage.optString("internal_name");
			ArrayList<String> fields = new ArrayList<String>();
			HashSet<String> mandatory = new HashSet<String>();
			JSONArray sections = layout.optJSONArray("sections");
			for (int j = 0; sections != null && j < sections.length(); j++)
			{
				JSONArray sectionFields = sections.getJSONObject(j).optJSONArray("fields");
				for (int k = 0; sectionFields != null && k < sectionFields.length(); k++)
				{
					JSONObject field = sectionFields.getJSONObject(k);
					String name = field.optString("name");
					fields.add(name);
					if (field.optBoolean("mandatory"))
					{
						mandatory.add(name);
						if (name.startsWith(ReleaseConstants.ROLE_FIELD + "."))
						{
							mandatoryRoles.add(name.substring(name.indexOf('.') + 1));
						}
					}
				}
			}
			layoutFields.put(stageName, fields);
			mandatoryFields.put(stageName, mandatory);
		}
		HashMap properties = new HashMap();
		properties.put("LAYOUT_WISE_FIELDS", layoutFields);
		properties.put("LAYOUT_WISE_MANDATORY_FIELDS", mandatoryFields);
		// Kept as JSON text too (ReleaseTemplateDetails.DEFAULTVALUES).
		JSONObject defaults = template == null || template.optString("template_default_values", "").isEmpty() ? null : new JSONObject(template.optString("template_default_values"));
		properties.put("DEFAULT_TEMPLATE_VALUES_FIELDS", defaults == null ? new JSONObject() : defaults);
		JSONObject associated = new JSONObject();
		associated.put("is_emergency", template != null && template.optBoolean("is_emergency"));
		associated.putOpt("workflow", template == null ? null : template.opt("workflow"));
		properties.put("RELEASE_TEMPLATE_ASSOCIATED_FIELDS", associated);
		return properties;
	}

	public HashMap getTemplatePropertiesAsMap(long templateId) throws Exception
	{
		return getTemplatePropertiesAsMap(Long.valueOf(templateId));
	}

	/**
	 * The fields the user gave (those changed, or all given when there is no diff) that no
	 * layout of the release's template holds; the release's own fields outside any template
	 * (stage, status, roles…) are never counted.
	 */
	public Set<String> getFieldsNotInTemplate(Map<String, FieldDiff> diff, EntityBeanObject releaseBean, HashMap templateProperties, APIRequest apiRequest) throws Exception
	{
		Set<String> given = new HashSet<String>();
		if (diff != null)
		{
			given.addAll(diff.keySet());
		}
		else
		{
			given.addAll(releaseBean.keySet());
		}
		return fieldsNotInTemplate(given, templateProperties);
	}

	/** The fields of the release that no layout of its template holds. */
	public Set<String> getFieldsNotInTemplate(EntityBeanObject releaseBean, HashMap templateProperties, APIRequest apiRequest) throws Exception
	{
		return fieldsNotInTemplate(new HashSet<String>(releaseBean.keySet()), templateProperties);
	}

	private Set<String> fieldsNotInTemplate(Set<String> fields, HashMap templateProperties)
	{
		Set<String> inTemplate = new HashSet<String>();
		Map<String, ArrayList<String>> layoutFields = (Map<String, ArrayList<String>>) templateProperties.get("LAYOUT_WISE_FIELDS");
		if (layoutFields != null)
		{
			for (ArrayList<String> stageFields : layoutFields.values())
			{
				inTemplate.addAll(stageFields);
			}
		}
		Set<String> notInTemplate = new HashSet<String>();
		for (String field : fields)
		{
			ReleaseConstants.ReleaseStages fieldStage = ReleaseConstants.FIELD_DETAILS.get(field);
			boolean submissionField = fieldStage == ReleaseConstants.ReleaseStages.SUBMISSION;
			if (submissionField && !inTemplate.contains(field) && !FIELDS_OUTSIDE_TEMPLATE.contains(field))
			{
				notInTemplate.add(field);
			}
		}
		return notInTemplate;
	}

	/** A layout's section (numbered from 1) holding the given fields. */
	public JSONObject constructSectionJSON(List<String> fieldNames, int sectionNumber) throws Exception
	{
		JSONArray fields = new JSONArray();
		for (String fieldName : fieldNames)
		{
			fields.put(new JSONObject().put("name", fieldName));
		}
		return new JSONObject().put("name", "section" + sectionNumber).put("fields", fields);
	}

	/**
	 * The closure rules: for each stage's internal name, the fields (ReleaseClosureRules'
	 * columns) that must be filled before the release leaves it.
	 */
	public HashMap getStageWiseClosureMandateFields() throws Exception
	{
		Map<Long, String> stages = getAllStageIDWithName();
		HashMap<String, List<String>> closureFields = new HashMap<String, List<String>>();
		DataObject rulesDO = DataAccessUtil.getInstance().get("ReleaseClosureRules", new Criteria(Column.getColumn("ReleaseClosureRules", "MANDATORY"), Boolean.TRUE, QueryConstants.EQUAL));
		Iterator rows = rulesDO.getRows("ReleaseClosureRules");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			String stageName = stages.get(row.get("STAGEID"));
			if (stageName != null)
			{
				List<String> fields = closureFields.get(stageName);
				if (fields == null)
				{
					fields = new ArrayList<String>();
					closureFields.put(stageName, fields);
				}
				fields.add((String) row.get("COLUMNNAME"));
			}
		}
		return closureFields;
	}

	/** The closure rules' fields with their display names. */
	public HashMap getClosureFieldDisplayNameFromCache() throws Exception
	{
		HashMap<String, String> displayNames = new HashMap<String, String>();
		DataObject rulesDO = DataAccessUtil.getInstance().get("ReleaseClosureRules", (Criteria) null);
		Iterator rows = rulesDO.getRows("ReleaseClosureRules");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			displayNames.put((String) row.get("COLUMNNAME"), (String) row.get("DISPLAYNAME"));
		}
		return displayNames;
	}
}

/*
 * Handles the change_template API entity on top of DefaultEntityHandler. On writes it adds three
 * kinds of rows to the DataObject the superclass builds: CT_FieldChar layout rows,
 * ChangeTplt_Roles layout rows and a ChangeTplt_UDF row. On reads it joins the two layout tables
 * and rebuilds a "layouts" array and a "descriptive_fields" plan list in the returned JSON. A
 * "copy_template" operation loads a template, strips its identity fields, renames it and posts it
 * as a new ADD request. State moves through the static changeTemplateUtil, the current APIRequest
 * from APIContext, and the transient values "CT_LAYOUT_REQUIRED" and "isRoleLayoutChanged".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeTemplateHandler extends DefaultEntityHandler {
	/**
	 * Static, so every handler instance shares it; each constructor call reassigns it, and the
	 * layout and UDF methods read it without a null check.
	 */
	private static ChangeTemplateODAPIUtil changeTemplateUtil = null;

	public ChangeTemplateHandler(Entity entity) throws Exception {
		super(entity);
		changeTemplateUtil = ChangeTemplateODAPIUtil.getInstance();
	}

	/**
	 * For "copy_template" the result comes from the nested ADD request made by postChangeTemplate,
	 * not from the superclass. include_roles is false when there is no input JSON or the key is
	 * absent, because optBoolean defaults to false. Every other operation is passed to the
	 * superclass.
	 */
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String convenienceOperatiton = apiRequest.convenienceOperationName;

		if ("copy_template".equals(convenienceOperatiton)) {
			boolean includeRoles = false;
			if (apiRequest.inputData.getInputJSON() != null) {
				includeRoles = apiRequest.inputData.getInputJSON().optBoolean("include_roles");
			}
			// The fetched object wraps the template under the "change_template" key, and only that
			// inner object is posted.
			JSONObject toBeCopied = ChangeTemplateODAPIUtil.getInstance().getChangeTemplate(apiRequest.entityId);

			APIRequest apiReq = postChangeTemplate(toBeCopied.getJSONObject("change_template"), includeRoles);
			return apiReq.result;
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject changeTemplateDO = super.convertToDO(apiRequest);
		EntityBeanObject changeTemplateBean = apiRequest.inputData.getCurrentBeanObject();
		addLayoutInDO(changeTemplateDO, changeTemplateBean);
		addUDFInDO(changeTemplateDO, changeTemplateBean);
		return changeTemplateDO;
	}

	/**
	 * Layout rows are rewritten only when the diff between the old and incoming beans contains
	 * "layouts". The merge is done on a clone, so oldBean itself is left as it was.
	 */
	public void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
		Map diffMap = EntityBeanUtil.getDiff(oldBean, currentBean);
		if (diffMap.containsKey("layouts")) {
			EntityBeanObject mergedBean = (EntityBeanObject) oldBean.clone();
			mergedBean.merge(currentBean);
			addLayoutInDO(dobj, mergedBean);
		}
	}

	/**
	 * Top-level udf_fields are filled with defaults and moved under "change". Requests from a
	 * client always get all stages. Otherwise the CT_LAYOUT_REQUIRED transient value decides. When
	 * it is null, only the Submission and role layouts are built and descriptive_fields stays
	 * empty.
	 */
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject ctBean = super.convertToJSON(apiRequest, dobj);

		JSONObject udfFields = ctBean.optJSONObject("udf_fields");
		if (udfFields != null) {
			fillDefValuesForUDFFields(udfFields);
			ctBean.getJSONObject("change").put("udf_fields", udfFields);
			ctBean.remove("udf_fields");
		}

		String stages = "";
		if ((apiRequest.requestPolicy.fromClient)
				|| ("ALL_STAGES".equals(apiRequest.getTransientValue("CT_LAYOUT_REQUIRED")))) {
			stages = "ALL_STAGES";
		} else {
			stages = (String) apiRequest.getTransientValue("CT_LAYOUT_REQUIRED");
		}
		addLayoutInTemplateJSON(ctBean, dobj, stages);
		addPlansInTemplateJSON(ctBean, dobj, stages);
		return ctBean;
	}

	/**
	 * Only values that are JSONObject.NULL are replaced; values that are already set are kept.
	 * Every dynamic field must be a key in udfFields, because org.json's get throws JSONException
	 * for a missing key.
	 */
	private void fillDefValuesForUDFFields(JSONObject udfFields) throws Exception {
		Map<String, Field> dynFields = UDFValueHandler
				.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("change_template"), "udf_fields"));
		for (Field udfField : dynFields.values()) {
			String name = udfField.getName();
			Object defValue = udfField.getDefaultValue();
			if ((udfFields.get(name) == JSONObject.NULL) && (defValue != null))
				udfFields.put(name, defValue);
		}
	}

	/**
	 * Only UPDATE changes the message. For example, base message "T1" with a roles diff becomes
	 * "T1 has been updated.Roles section also has been updated." with no space between the
	 * sentences. The role flag comes from addLayoutInDO during the same request.
	 */
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation,
			Map<String, FieldDiff> fieldDiff) {
		HashMap sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		String roleUpdateMessage = "";
		APIRequest apiRequest = APIContext.getAPIRequest();
		if ((sysLogInfo != null) && (operation.equals(EntityOperation.UPDATE))) {
			boolean hasRolesLayoutDiff = false;

			hasRolesLayoutDiff = (apiRequest.getTransientValue("isRoleLayoutChanged") != null)
					&& (((Boolean) apiRequest.getTransientValue("isRoleLayoutChanged")).booleanValue());

			if ((fieldDiff.containsKey("roles")) || (hasRolesLayoutDiff)) {
				roleUpdateMessage = "Roles section also has been updated.";
			}
			sysLogInfo.put("message", new StringBuilder().append(sysLogInfo.get("message")).append(" has been updated.")
					.append(roleUpdateMessage).toString());
		}
		return sysLogInfo;
	}

	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery sq = super.getSelectQueryForEntityGet(id);

		// Left joins keep templates that have no role or layout rows. All columns of both tables
		// are selected so addLayoutInTemplateJSON can iterate their rows.
		Join roleLayoutTable = new Join("ChangeTemplate", "ChangeTplt_Roles", new String[] { "TEMPLATEID" },
				new String[] { "TEMPLATEID" }, Join.LEFT_JOIN);

		Join templateLayoutTable = new Join("ChangeTemplate", "CT_FieldChar", new String[] { "TEMPLATEID" },
				new String[] { "TEMPLATEID" }, Join.LEFT_JOIN);

		sq.addJoin(roleLayoutTable);
		sq.addSelectColumn(Column.getColumn("ChangeTplt_Roles", "*"));

		sq.addJoin(templateLayoutTable);
		sq.addSelectColumn(Column.getColumn("CT_FieldChar", "*"));

		return sq;
	}

	/**
	 * The empty descriptive_fields array is attached to "change" first and filled afterwards, so
	 * later puts into plans appear in the output. Stage ids are matched by internal name. A stage
	 * that the lookup does not return leaves its id null in the entries built for it.
	 */
	private void addPlansInTemplateJSON(EntityBeanObject entityJson, DataObject template_DO, String stagesRequired)
			throws Exception {
		JSONObject changeFields = entityJson.getJSONObject("change");
		JSONArray plans = new JSONArray();
		changeFields.put("descriptive_fields", plans);
		String[] stages = { "Planning", "Review", "Close" };
		JSONArray stageJSONs = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames(stages);
		Long planningId = null;
		Long reviewId = null;
		Long closeId = null;
		Long userId = APIContext.getAPIRequest().userId;
		new SDResourceBundle(userId);
		JSONObject stageJson;
		for (int index = 0; index < stageJSONs.length(); index++) {
			stageJson = stageJSONs.getJSONObject(index);
			if (stageJson.getString("internal_name").equals("Planning")) {
				planningId = Long.valueOf(stageJson.getLong("id"));
			} else if (stageJson.getString("internal_name").equals("Review")) {
				reviewId = Long.valueOf(stageJson.getLong("id"));
			} else if (stageJson.getString("internal_name").equals("Close")) {
				closeId = Long.valueOf(stageJson.getLong("id"));
			}
		}

		// "Planning" adds four plan entries, "Review" and "Close" add one each, and "ALL_STAGES"
		// adds all six. Null or any other value adds none.
		if (("Planning".equals(stagesRequired)) || ("ALL_STAGES".equals(stagesRequired))) {
			String[] planningPlans = { "roll_out_plan", "impact_details", "checklist", "back_out_plan" };

			for (String planName : planningPlans) {
				JSONObject planDetails = new JSONObject();
				planDetails.put("name", planName);
				planDetails.put("internal_name", planName);
				planDetails.put("stage", new JSONObject().put("id", planningId));
				plans.put(planDetails);
			}

		}

		if (("Review".equals(stagesRequired)) || ("ALL_STAGES".equals(stagesRequired))) {
			JSONObject reviewDetails = new JSONObject();
			reviewDetails.put("name", "review_details");
			reviewDetails.put("internal_name", "review_details");
			reviewDetails.put("stage", new JSONObject().put("id", reviewId));
			plans.put(reviewDetails);
		}

		if (("Close".equals(stagesRequired)) || ("ALL_STAGES".equals(stagesRequired))) {
			JSONObject closeDetails = new JSONObject();
			closeDetails.put("name", "close_details");
			closeDetails.put("internal_name", "close_details");
			closeDetails.put("stage", new JSONObject().put("id", closeId));
			plans.put(closeDetails);
		}
	}

	/**
	 * Walks every change stage in the order getStage(null) returns them. The Submission layout is
	 * rebuilt from CT_FieldChar rows, and each other selected stage gets a fixed one-column field
	 * list. A "Role_Layout" entry built from ChangeTplt_Roles rows is appended last, and the whole
	 * array replaces "layouts" on the bean.
	 */
	private void addLayoutInTemplateJSON(EntityBeanObject entityJson, DataObject template_DO, String stagesRequired)
			throws Exception {
		// When sites are disabled the site field is dropped from "change" here and also skipped in
		// the Submission layout below.
		if (!ServiceDeskUtil.getInstance().isSiteEnabled()) {
			entityJson.getJSONObject("change").remove("site");
		}
		JSONArray roleLayoutFields = new JSONArray();
		JSONObject stageBehavior = ChangeAdminODAPIUtil.getInstance().getStage(null);
		JSONArray stages = stageBehavior.getJSONArray("change_stages");
		JSONArray mainLayout = new JSONArray();
		int row = 1;
		int col = 1;
		for (int index = 0; index < stages.length(); index++) {
			JSONObject stageJson = stages.getJSONObject(index);
			String internalStageName = stageJson.getString("internal_name");
			if ("Submission".equals(internalStageName)) {
				Map<String, String> ctFieldCharToAPIMap = changeTemplateUtil.getCTFieldCharToAPIMap();

				Iterator itr_ctfieldchar = template_DO.getRows("CT_FieldChar");
				row = 1;
				col = 1;
				// The DisplayToApi alias map translates stored UDF names back to API names in the
				// name resolution below.
				Map<String, String> udfAliasToAPIMap = changeTemplateUtil.getCTUDFAPIToAliasMap("DisplayToApi", true);
				List<String> submissionDefaultFields = changeTemplateUtil.getSubmissionDefaultFields();
				JSONArray layoutFields = new JSONArray();
				while (itr_ctfieldchar.hasNext()) {
					Row catRow = (Row) itr_ctfieldchar.next();
					// COLSPANVAL and FIELD_INDEX are parsed from their string form, so both
					// columns must hold non-null numeric values.
					Integer colsPan = Integer.parseInt(catRow.get("COLSPANVAL").toString());
					Integer field_index = Integer.parseInt(catRow.get("FIELD_INDEX").toString());
					// A FIELD_INDEX of -1 means the field is not placed in the layout, so the row
					// is skipped.
					if ((!field_index.equals(Integer.valueOf(-1))) && (!field_index.equals("-1"))) {
						JSONObject fieldJSON = new JSONObject();
						String fieldName = (String) catRow.get("FIELD_NAME");
						if (!ServiceDeskUtil.getInstance().isSiteEnabled() && "site".equals(fieldName)) {
							continue;
						}
						fieldJSON.put("mandatory", catRow.get("MANDATORY"));

						JSONObject position = new JSONObject();

						// The flat FIELD_INDEX is split into a column and a row by the util, and
						// the row also feeds the attachments position after the loop.
						col = changeTemplateUtil.getColumnIndex(field_index.intValue());
						row = changeTemplateUtil.getRowIndex(field_index.intValue());

						position.put("row", new StringBuilder().append("").append(row).toString());
						position.put("col", new StringBuilder().append("").append(col).toString());
						position.put("col_size", colsPan);
						position.put("row_size", 1);

						fieldJSON.put("position", position);
						// Stored names are resolved first through the CT_FieldChar map, then
						// through the UDF alias map. A name found in neither map is kept only if
						// it is in submissionDefaultFields. binarySearch requires that list to be
						// sorted ascending.
						if (ctFieldCharToAPIMap.get(fieldName) != null) {
							fieldName = ctFieldCharToAPIMap.get(fieldName);
						} else {
							if (udfAliasToAPIMap.get(fieldName) != null) {
								fieldName = udfAliasToAPIMap.get(fieldName);
							} else {
								if (Collections.binarySearch(submissionDefaultFields, fieldName) < 0)
									continue;
							}
						}
						fieldJSON.put("name", fieldName);

						layoutFields.put(fieldJSON);
					}
				}
				// Attachments go one row below the row last computed in the loop (row 2 if no
				// field was positioned), at column 0 with width 2 and height 1.
				addFieldInLayoutFields(layoutFields, "attachments", row + 1, 0, 1, 2, false);

				EntityBeanObject layoutSectionJSON = new EntityBeanObject();
				layoutSectionJSON.put("fields", layoutFields);

				JSONArray layoutSections = new JSONArray();
				layoutSections.put(layoutSectionJSON);

				JSONObject detailLayoutJSON = new JSONObject();
				// inactive and description are removed from the stage object before it is embedded
				// as the layout's stage.
				stageJson.remove("inactive");
				stageJson.remove("description");
				detailLayoutJSON.put("sections", layoutSections);
				detailLayoutJSON.put("stage", stageJson);

				mainLayout.put(detailLayoutJSON);
				// With no stage requested, nothing after Submission is needed, so the loop ends
				// here.
				if (stagesRequired == null) {
					break;
				}
			} else if ((stagesRequired != null) && (("Planning".equals(internalStageName))
					|| ("Implementation".equals(internalStageName)) | ("Approval".equals(internalStageName))
					| ("Review".equals(internalStageName)) | ("Close".equals(internalStageName)))) {
				// Each stage is skipped with continue unless stagesRequired names it or is
				// "ALL_STAGES"; otherwise fields gets that stage's fixed list.
				String[] fields = null;
				if ("Planning".equals(stageJson.get("internal_name"))) {
					if (!"Planning".equals(stagesRequired) && !"ALL_STAGES".equals(stagesRequired)) {
						continue;
					}
					fields = new String[] { "descriptive_fields", "downtimes", "back_out_plan", "roll_out_plan",
							"checklist", "impact_details" };
				}

				else if ("Implementation".equals(stageJson.get("internal_name"))) {
					if (!"Implementation".equals(stagesRequired) && !"ALL_STAGES".equals(stagesRequired))
						continue;
					fields = new String[] { "projects", "tasks", "worklogs", "downtimes" };
				} else if ("Review".equals(stageJson.get("internal_name"))) {
					if (!"Review".equals(stagesRequired) && !"ALL_STAGES".equals(stagesRequired))
						continue;
					fields = new String[] { "descriptive_fields", "next_review_on", "review_details" };
				} else if ("Close".equals(stageJson.get("internal_name"))) {
					if (!"Close".equals(stagesRequired) && !"ALL_STAGES".equals(stagesRequired))
						continue;
					fields = new String[] { "descriptive_fields", "closure_code", "close_details" };
				} else if ("Approval".equals(stageJson.get("internal_name"))) {
					if (!"Approval".equals(stagesRequired) && !"ALL_STAGES".equals(stagesRequired)) {
						continue;
					}
					fields = new String[] { "cab" };
				}

				// Fixed stage layouts use one column: col stays 1 and col_size 2 spans the width.
				// For Close this gives descriptive_fields at row 1, closure_code at row 2 and
				// close_details at row 3.
				row = 1;
				col = 1;
				JSONArray layoutFields = new JSONArray();
				for (String field : fields) {
					JSONObject fieldJSON = new JSONObject();
					fieldJSON.put("mandatory", false);

					JSONObject position = new JSONObject();

					position.put("row", new StringBuilder().append("").append(row).toString());
					position.put("col", new StringBuilder().append("").append(col).toString());
					position.put("col_size", 2);
					position.put("row_size", 1);

					fieldJSON.put("position", position);
					fieldJSON.put("name", field);

					layoutFields.put(fieldJSON);
					row++;
				}

				EntityBeanObject layoutSectionJSON = new EntityBeanObject();
				layoutSectionJSON.put("fields", layoutFields);

				JSONArray layoutSections = new JSONArray();
				layoutSections.put(layoutSectionJSON);

				JSONObject layoutJSON = new JSONObject();
				layoutJSON.put("sections", layoutSections);
				layoutJSON.put("stage", stageJson);
				mainLayout.put(layoutJSON);
			}

		}

		row = 1;
		col = 1;
		// Role rows are positioned like Submission fields. The role id is used as the field name,
		// and each field is one column wide.
		Iterator rolesItr = template_DO.getRows("ChangeTplt_Roles");
		while (rolesItr.hasNext()) {
			Row specifcRow = (Row) rolesItr.next();
			Long roleID = (Long) specifcRow.get("ROLEID");
			int rfield_index = Integer.parseInt(specifcRow.get("FIELD_INDEX").toString());
			// Role rows with FIELD_INDEX -1 are not placed and are left out.
			if ((rfield_index == -1) || (rfield_index == -1)) {
				continue;
			}

			JSONObject position = new JSONObject();

			col = changeTemplateUtil.getColumnIndex(rfield_index);
			row = changeTemplateUtil.getRowIndex(rfield_index);

			position.put("row", new StringBuilder().append("").append(row).toString());
			position.put("col", new StringBuilder().append("").append(col).toString());
			position.put("col_size", 1);
			position.put("row_size", 1);
			JSONObject roleLayoutField = new JSONObject();
			roleLayoutField.put("name", roleID);
			roleLayoutField.put("mandatory", specifcRow.get("IS_MANDATORY"));
			roleLayoutField.put("position", position);

			roleLayoutFields.put(roleLayoutField);

		}

		// The role layout carries a "name" instead of a "stage" and is always appended, even when
		// it has no fields.
		JSONObject roleLayoutSectionJSON = new JSONObject();
		roleLayoutSectionJSON.put("fields", roleLayoutFields);
		JSONArray roleLayoutSections = new JSONArray();
		roleLayoutSections.put(roleLayoutSectionJSON);

		JSONObject roleLayuotJSON = new JSONObject();
		roleLayuotJSON.put("sections", roleLayoutSections);
		roleLayuotJSON.put("name", "Role_Layout");
		mainLayout.put(roleLayuotJSON);
		entityJson.put("layouts", mainLayout);
	}

	/**
	 * Matches the other layout entries: row and col are written as strings, while the sizes stay
	 * integers.
	 */
	private void addFieldInLayoutFields(JSONArray layoutFields, String name, int row, int col, int rowspan, int colspan,
			boolean mandatory) {
		JSONObject fieldJSON = new JSONObject();
		fieldJSON.put("mandatory", mandatory);

		JSONObject position = new JSONObject();

		position.put("row", new StringBuilder().append("").append(row).toString());
		position.put("col", new StringBuilder().append("").append(col).toString());
		position.put("col_size", colspan);
		position.put("row_size", rowspan);

		fieldJSON.put("position", position);
		fieldJSON.put("name", name);

		layoutFields.put(fieldJSON);
	}

	/**
	 * On ADD, every resolved layout field becomes a new row. On UPDATE, an existing row is looked
	 * up in the DataObject by template id and name, and it is changed only when its index or
	 * mandatory flag differs; otherwise a new row is added. Rows missing from the incoming layout
	 * are not removed here.
	 */
	private DataObject addLayoutInDO(DataObject changeTemplateDO, EntityBeanObject changeTemplateBean)
			throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		boolean isAddOperation = true;
		// optLong yields 0 when the bean has no id; the id is only used in the UPDATE lookups.
		Long templateId = changeTemplateBean.optLong("id");
		if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
			isAddOperation = false;
		}

		// The first call gets the Submission-stage field layout and the second the role layout,
		// which is requested with a null stage and the role flag set.
		JSONArray changeLayout = ChangeTemplateODAPIUtil.getInstance().getSpecificLayoutForCt(changeTemplateBean,
				getSubmissionStageId(), false);

		JSONArray roleLayout = ChangeTemplateODAPIUtil.getInstance().getSpecificLayoutForCt(changeTemplateBean, null,
				true);

		Map<String, String> udfAPIVsUdfAliasName = changeTemplateUtil.getCTUDFAPIToAliasMap("ApiToDisplay", true);

		Map<String, String> apiNameVsCTFieldCharNameForUdf = changeTemplateUtil.getApiToCTFieldCharMap();

		for (int i = 0; i < changeLayout.length(); i++) {
			JSONObject fieldJSON = (JSONObject) changeLayout.get(i);

			String name = (String) fieldJSON.get("name");
			// UDF API names map to their display aliases, and other API names map to CT_FieldChar
			// names; names in neither map are stored unchanged. name becomes null only when a map
			// holds the key with a null value.
			if ((name.contains("udf")) && (udfAPIVsUdfAliasName.get(name) != null)) {
				name = udfAPIVsUdfAliasName.get(name);
			} else if (apiNameVsCTFieldCharNameForUdf.containsKey(name)) {
				name = apiNameVsCTFieldCharNameForUdf.get(name);
			}

			if (name != null) {
				JSONObject pos = (JSONObject) fieldJSON.get("position");
				boolean mandatory = fieldJSON.optBoolean("mandatory");

				Row ctLayoutRow = null;

				if (!isAddOperation) {
					Criteria templateIdCr = new Criteria(Column.getColumn("CT_FieldChar", "TEMPLATEID"), templateId, QueryConstants.EQUAL);

					templateIdCr = templateIdCr
							.and(new Criteria(Column.getColumn("CT_FieldChar", "FIELD_NAME"), name, QueryConstants.EQUAL));

					ctLayoutRow = changeTemplateDO.getRow("CT_FieldChar", templateIdCr);
					if (ctLayoutRow != null) {
						// Values are compared as strings. For example, a stored index of 5 with
						// mandatory false against an incoming index of 7 with mandatory false
						// differs on index, so both columns are rewritten.
						if ((!ctLayoutRow.get("FIELD_INDEX").toString().equals(pos.getString("index")))
								|| (!ctLayoutRow.get("MANDATORY").toString().equals(
										new StringBuilder().append("").append(mandatory).toString()))) {
							ctLayoutRow.set("MANDATORY", Boolean.valueOf(mandatory));
							ctLayoutRow.set("FIELD_INDEX", Integer.valueOf(pos.getInt("index")));
							changeTemplateDO.updateRow(ctLayoutRow);
						}
					}
				}
				if (ctLayoutRow == null) {
					ctLayoutRow = new Row("CT_FieldChar");
					ctLayoutRow.set("TEMPLATEID", changeTemplateDO.getRow("ChangeTemplate").get("TEMPLATEID"));
					ctLayoutRow.set("FIELD_NAME", name);
					ctLayoutRow.set("MANDATORY", Boolean.valueOf(mandatory));
					ctLayoutRow.set("FIELD_INDEX", Integer.valueOf(pos.getInt("index")));
					// COLSPANVAL is set only for new rows; the update branch above leaves the
					// column span as it was.
					ctLayoutRow.set("COLSPANVAL", Integer.valueOf(pos.getInt("col_size")));

					changeTemplateDO.addRow(ctLayoutRow);
				}
			}
		}
		for (int i = 0; i < roleLayout.length(); i++) {
			JSONObject fieldJSON = (JSONObject) roleLayout.get(i);
			Long roleId = Long.valueOf(fieldJSON.getLong("name"));
			JSONObject pos = (JSONObject) fieldJSON.get("position");
			boolean mandatory = fieldJSON.optBoolean("mandatory");

			Row ctLayoutRow = null;

			if (!isAddOperation) {
				Criteria templateIdCr = new Criteria(Column.getColumn("ChangeTplt_Roles", "TEMPLATEID"), templateId, QueryConstants.EQUAL);

				templateIdCr = templateIdCr.and(new Criteria(Column.getColumn("ChangeTplt_Roles", "ROLEID"), roleId, QueryConstants.EQUAL));

				ctLayoutRow = changeTemplateDO.getRow("ChangeTplt_Roles", templateIdCr);
				if (ctLayoutRow != null) {
					if ((!ctLayoutRow.get("FIELD_INDEX").toString().equals(pos.getString("index")))
							|| (!ctLayoutRow.get("IS_MANDATORY").toString()
									.equals(new StringBuilder().append("").append(mandatory).toString()))) {
						ctLayoutRow.set("IS_MANDATORY", Boolean.valueOf(mandatory));
						// Role FIELD_INDEX is stored as a Long, whereas CT_FieldChar uses Integer.
						ctLayoutRow.set("FIELD_INDEX", Long.valueOf(pos.getLong("index")));
						changeTemplateDO.updateRow(ctLayoutRow);
						// Records that a role layout row changed, so getSysLogInfo adds the roles
						// sentence to the update message.
						if (apiRequest.getTransientValue("isRoleLayoutChanged") == null) {
							apiRequest.setTransientValue("isRoleLayoutChanged", Boolean.valueOf(true));
						}
					}
				}
			}
			if (ctLayoutRow == null) {
				ctLayoutRow = new Row("ChangeTplt_Roles");
				ctLayoutRow.set("TEMPLATEID", changeTemplateDO.getRow("ChangeTemplate").get("TEMPLATEID"));
				ctLayoutRow.set("ROLEID", roleId);
				ctLayoutRow.set("FIELD_INDEX", Long.valueOf(pos.getLong("index")));
				ctLayoutRow.set("IS_MANDATORY", Boolean.valueOf(mandatory));
				changeTemplateDO.addRow(ctLayoutRow);
			}
		}
		return changeTemplateDO;
	}

	/**
	 * Always adds exactly one ChangeTplt_UDF row, even when "change" has no udf_fields. Each API
	 * UDF name is mapped to its database column through the ApiToDb map.
	 */
	private void addUDFInDO(DataObject changeTemplateDO, EntityBeanObject changeTemplateBean) throws Exception {
		Row templateUDFRow = new Row("ChangeTplt_UDF");
		templateUDFRow.set("TEMPLATEID", changeTemplateDO.getRow("ChangeTemplate").get("TEMPLATEID"));
		JSONObject udfFields = changeTemplateBean.getJSONObject("change").optJSONObject("udf_fields");
		if (udfFields != null) {
			Map<String, String> udfAPIToAliasName = changeTemplateUtil.getCTUDFAPIToAliasMap("ApiToDb", false);
			Iterator udfIterator = udfFields.keys();
			while (udfIterator.hasNext()) {
				String udfName = udfIterator.next().toString();
				Object udfValue = null;
				// A udf_date value sent as an object is stored as its nested "value"; any other
				// value is stored as given.
				if ((udfName.startsWith("udf_date")) && (udfFields.optJSONObject(udfName) != null)) {
					udfValue = udfFields.getJSONObject(udfName).opt("value");
				} else {
					udfValue = udfFields.get(udfName);
				}
				// optString returns "" for empty strings, so those keys are not written. An object
				// value is stringified and is therefore written.
				if (!(udfFields.optString(udfName).equals(""))) {
					templateUDFRow.set(udfAPIToAliasName.get(udfName), udfValue);
				}
			}
		}
		changeTemplateDO.addRow(templateUDFRow);
	}

	/**
	 * Mutates the given JSON. Removing is_default, id and createdby lets the ADD call create a
	 * separate template instead of reusing the source's identity.
	 */
	public APIRequest postChangeTemplate(JSONObject changeTemplateJson, boolean includeRoles) throws Exception {
		changeTemplateJson.remove("is_default");
		changeTemplateJson.remove("id");
		changeTemplateJson.remove("createdby");

		editCTJsonForPost(changeTemplateJson, includeRoles);
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_template", null, EntityOperation.ADD,
				changeTemplateJson, null, Boolean.valueOf(false), null);
		return apiRequest;
	}

	/**
	 * With includeRoles, each role keeps its data but loses its id and change_template link;
	 * otherwise the roles array is removed entirely. The name gains a prefix and a random suffix
	 * from 0 to 99, so "Standard" can become "Copy of Standard_42".
	 */
	public void editCTJsonForPost(JSONObject changeTemplateJson, boolean includeRoles) {
		if (includeRoles) {
			JSONArray roles = changeTemplateJson.getJSONObject("change").optJSONArray("roles");
			if (roles != null)
				for (int index = 0; index < roles.length(); index++) {
					JSONObject roleJson = roles.getJSONObject(index);
					roleJson.remove("id");
					roleJson.remove("change_template");
				}
		} else {
			changeTemplateJson.getJSONObject("change").remove("roles");
		}
		changeTemplateJson.put("name", new StringBuilder().append("Copy of ").append(changeTemplateJson.getString("name"))
				.append("_").append(new SecureRandom().nextInt(100)).toString());
	}

	/**
	 * Returns a new handler on each call, which also reassigns the shared changeTemplateUtil.
	 */
	public static ChangeTemplateHandler getInstance() throws Exception {
		return new ChangeTemplateHandler(Entity.getByName("change_template"));
	}

	/**
	 * Takes the first stage returned for "Submission"; get(0) throws if the lookup returns no
	 * stages.
	 */
	public Long getSubmissionStageId() throws JSONException, Exception {
		JSONObject submissionStage = (JSONObject) ChangeAdminODAPIUtil.getInstance()
				.getChangeStagesFromInternalNames("Submission").get(0);
		return Long.valueOf(submissionStage.getLong("id"));
	}
}

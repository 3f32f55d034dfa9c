/*
 * Reshapes rule records for API output. initListRendering loads the rules matching the listed ids
 * for the module and template named in the list filters, flattens their criteria and actions into
 * one row per value or field, and stores them as the request's transient "rules" value.
 * transformEntityJSON reads that value, fills in each entity's criteria and actions when missing,
 * converts legacy field keys to API names through fafrKeyConversion, looks up referenced ids, and
 * regroups the rows by id. The transient value must be set before entities are transformed.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FFRTransformer extends EntityTransformer {
	private static Logger logger = Logger.getLogger(FFRTransformer.class
			.getName());

	public FFRTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson,
			ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo)
			throws Exception {

		// Rules staged by initListRendering, keyed by rule id; when nothing was stored an empty
		// object is used, so the lookups below find nothing.
		JSONObject rules = (JSONObject) APIContext.getAPIRequest()
				.getTransientValue("rules");
		if (rules == null) {
			rules = new JSONObject();
		}
		
		String id = entityJson.getString("id");
		if(rules.has(id)){
			// Staged criteria and actions are used only when the entity does not already carry
			// them.
			if(!entityJson.has("criteria")) entityJson.put("criteria", rules.getJSONObject(id).getJSONArray("criteria"));		
			if(!entityJson.has("actions")) entityJson.put("actions", rules.getJSONObject(id).getJSONArray("actions"));
		}

		if (entityJson.has("event")) {
			// Loads the whole RuleEventTypes table and picks the RULETYPE whose RULETYPEID equals
			// the stored event id, replacing the id with that name.
			DataObject ruleEventTypeDO = DataAccessUtil.getInstance().get(
					"RuleEventTypes", (Criteria) null);
			Criteria ruleTypeCrit = new Criteria(Column.getColumn(
					"RuleEventTypes", "RULETYPEID"), entityJson
					.get("event"), QueryConstants.EQUAL);
			String ruleevent = (String) ruleEventTypeDO.getValue(
					"RuleEventTypes", "RULETYPE", ruleTypeCrit);
			entityJson.put("event", ruleevent);
		}

		if (entityJson.has("module")) {
			entityJson.put("module", entityJson
					.getString("module").toLowerCase());
		}

		// A stored "3" becomes true; any other value becomes false.
		if (entityJson.has("applies_to_all_templates")) {
			entityJson.put("applies_to_all_templates", entityJson.get(
					"applies_to_all_templates").toString().equals("3"));
		}

		// The on_field_change object is replaced by the API name of its field, as a plain string.
		if (entityJson.has("on_field_change")
				&& !entityJson.isNull("on_field_change")) {
			entityJson.put("on_field_change", fafrKeyConversion(entityJson
					.getJSONObject("on_field_change").getString("name")));
		}

		if (entityJson.has("criteria")) {
			// Parsing the text form gives a new array whether criteria was held as an array or a
			// string. Each input row holds one value of one criterion; rows sharing an id merge
			// into one output criterion, and criteriaMap records each id's index in the output.
			// For example, rows {id 7, values "1"} and {id 7, values "2"} on a field needing no
			// lookup end as one criterion with values [{"id":"1"},{"id":"2"}].
			JSONArray criteriaArray = new JSONArray(entityJson.get("criteria")
					.toString());
			JSONArray criteria = new JSONArray();
			JSONObject criteriaMap = new JSONObject();
			for (int i = 0; i < criteriaArray.length(); i++) {
				JSONObject valueObj = new JSONObject();
				JSONObject ruleObj = criteriaArray.getJSONObject(i);
				String ruleid = ruleObj.getString("id");
				String ffr_key = ruleObj.getString("field");
				String apiKey = fafrKeyConversion(ffr_key);
				ruleObj.put("field", apiKey);
				// The lookup applies only to incident or service rules with a non-empty, non-zero
				// value on a request field other than group, site or a udf field that refers to
				// another entity; the id is swapped for that entity handler's getPartialData
				// result, and any exception, such as a value that is not a number, keeps the raw
				// value.
				if (!apiKey.equals("group") && !apiKey.equals("site") && !("").equals(ruleObj.getString("values")) && !("0").equals(ruleObj.getString("values"))
						&& (entityJson.getString("module").equals("incident") || entityJson
								.getString("module").equals("service"))
						&& apiKey.indexOf("udf") == -1
						&& Entity.getByName("request").getFieldByName(apiKey) != null
						&& Entity.getByName("request").getFieldByName(apiKey).getRefEntity() != null) {
					try {
						ruleObj.put(
								"values",
								((DefaultEntityHandler) Entity.getByName("request").getFieldByName(apiKey).getRefEntity().getHandlerInstance())
										.getPartialData(new Long(ruleObj.get("values").toString())));
					} catch (Exception e) {
						ruleObj.put("values", ruleObj.get("values"));
					}
				} else if ("ROLES".equals(ffr_key)) {
					valueObj.put("name", ruleObj.get("values").toString());
					ruleObj.put("values", UserAPIUtil.getInstance().getRoleId(ruleObj.get("values").toString()));
				}
				// A looked-up JSONObject replaces the {id} wrapper, and an empty value yields null
				// instead of a value object.
				valueObj.put("id", ruleObj.get("values"));
				if (ruleObj.get("values") instanceof JSONObject) {
					valueObj = ruleObj.getJSONObject("values");
				}
				if (ruleObj.get("values").toString().length() == 0) {
					valueObj = null;
				}
				// A repeated id appends this value to the criterion already emitted; a null value
				// clears that criterion's values.
				if (criteriaMap.has(ruleid)) {
					JSONArray existingValues = criteria.getJSONObject(criteriaMap.getInt(ruleid)).optJSONArray("values");
					if (existingValues != null) {
						existingValues.put(valueObj);
					}
					if (valueObj == null) {
						criteria.getJSONObject(criteriaMap.getInt(ruleid)).put("values", valueObj);
					}
				} else {
					// For the first row of an id, the value is wrapped in a one-element array, or
					// null when empty, and the row itself becomes the output criterion.
					JSONArray value = new JSONArray();
					value.put(valueObj);
					if (valueObj == null) {
						value = null;
					}
					ruleObj.put("values", value);
					criteria.put(ruleObj);
					criteriaMap.put(ruleid, criteria.length() - 1);
				}
			}
			entityJson.put("criteria", criteria);
		}

		if (entityJson.has("actions")) {
			// Action rows come one per field of an action; rows sharing an id become one action,
			// and actionMap holds its output index.
			JSONArray actionArray = new JSONArray(entityJson.get(
					"actions").toString());
			JSONArray actions = new JSONArray();
			JSONObject actionMap = new JSONObject();
			for (int i = 0; i < actionArray.length(); i++) {
				JSONObject actionObj = actionArray.getJSONObject(i);
				String actionid = actionObj.getString("id");
				actionObj.getString("actionname");
			
				// A missing field gives an empty key, which fafrKeyConversion returns unchanged,
				// so such rows keep no field.
				String ffr_key = actionObj.optString("field");
				String apiKey = fafrKeyConversion(ffr_key);
				if (apiKey.length() != 0) {
					// For task actions only the part of the key after "templateTask" is kept.
					if (actionObj.getString("actionname").endsWith("task_action")) {
						apiKey = apiKey.split("templateTask")[1];
					}
					actionObj.put("field", apiKey);
				}
				if (actionMap.has(actionid)) {
					// A repeated id only adds this row's field to the field array nested under the
					// action name; its values are not merged.
					actions.getJSONObject(actionMap.getInt(actionid)).getJSONObject(actionObj.getString("actionname")).getJSONArray("field").put(actionObj.get("field"));
				} else {
					// The text "null" marks an action with no fields. Otherwise each value becomes
					// an {id} object, or a getPartialData result under the same rules as criteria,
					// with failures keeping the {id} object.
					if (actionObj.has("values") && !actionObj.get("values").toString().equals("null")) {
						JSONArray value = new JSONArray(actionObj.get("values").toString());
						for (int j = 0; j < value.length(); j++) {
							JSONObject valueObj = new JSONObject();
							valueObj.put("id", value.get(j));
							if (!apiKey.equals("group") && !apiKey.equals("site") && !("null").equals(value.getString(j)) && !("0").equals(value.getString(j))
									&& (entityJson.getString("module").equals("incident") || entityJson
											.getString("module").equals("service"))
									&& apiKey.indexOf("udf") == -1
									&& Entity.getByName("request").getFieldByName(apiKey) != null
									&& Entity.getByName("request").getFieldByName(apiKey).getRefEntity() != null) {
								try {
									value.put(
											j,
											((DefaultEntityHandler) Entity.getByName("request").getFieldByName(apiKey).getRefEntity().getHandlerInstance()).getPartialData(Long.valueOf(value.getLong(j))));
								} catch (Exception e) {
									value.put(j, valueObj);
								}
							} else {
								value.put(j, valueObj);
							}
						}
						actionObj.put("values", value);
					}
					// The field becomes a one-element array so later rows of the same action can
					// append to it.
					if (apiKey.length() != 0) {
						JSONArray field = new JSONArray();
						field.put(actionObj.get("field"));
						actionObj.put("field", field);
					}
					// Script actions take their values from the entity's jscode, which is then
					// removed from the entity.
					if ("execute_script_action".equals(actionObj.getString("actionname"))) {
						actionObj.remove("field");
						actionObj.put("values", entityJson.getString("jscode"));
						entityJson.remove("jscode");
					}
					// A copy of the whole row, still holding actionname, field and values, is
					// nested under the action name before those top-level keys are dropped, so the
					// output is {id, <actionname>: {...}}.
					actionObj.put(actionObj.getString("actionname"), new JSONObject(actionObj.toString()));
					actionObj.remove("actionname");
					actionObj.remove("field");
					actionObj.remove("values");
					actions.put(actionObj);
					actionMap.put(actionid, actions.length() - 1);
				}
			}

			entityJson.put("actions", actions);
		}
	}

	/**
	 * Maps legacy rule field keys to API names. Listed keys come from a table rebuilt on each
	 * call. Otherwise a key starting with RES becomes a resource path: "RES_12" gives
	 * "resource.res_12", while longer keys use the fourth part as a question id whose answer type
	 * is fetched. A key containing UDF becomes a udf_fields name resolved by WOTemplateUtil
	 * against ServiceCatalog_Fields for GUDF keys, or otherwise the table named before "_UDF_".
	 * Any other key, an empty one included, is returned as is.
	 */
	public String fafrKeyConversion(String ffr_key) throws Exception {

		JSONObject fafrKeys = new JSONObject();
		fafrKeys.put("SLA", "sla");
		fafrKeys.put("SERVICECATEGORY", "service_category");
		fafrKeys.put("TEMPLATE", "template");
		fafrKeys.put("CREATEDDATE", "created_time");
		fafrKeys.put("DUEBYDATE", "due_by_time");
		fafrKeys.put("STATUS", "status");
		fafrKeys.put("MODE", "mode");
		fafrKeys.put("LEVEL", "level");
		fafrKeys.put("PRIORITY", "priority");
		fafrKeys.put("TECHNICIAN", "technician");
		fafrKeys.put("GROUP", "group");
		fafrKeys.put("CATEGORY", "category");
		fafrKeys.put("SUBCATEGORY", "subcategory");
		fafrKeys.put("ITEM", "item");
		fafrKeys.put("SITE", "site");
		fafrKeys.put("DESCRIPTION", "description");
		fafrKeys.put("SUBJECT", "subject");
		fafrKeys.put("EMAILCC", "email_ids_to_notify");
		fafrKeys.put("REQUESTTYPE", "request_type");
		fafrKeys.put("IMPACT", "impact");
		fafrKeys.put("IMPACTDETAILS", "impact_details");
		fafrKeys.put("URGENCY", "urgency");
		fafrKeys.put("EDITOR", "editor");
		fafrKeys.put("APPROVERS", "service_approvers");
		fafrKeys.put("APPROVALSTATUS", "approval_status");
		fafrKeys.put("ASSET", "assets");
		fafrKeys.put("SCHEDULEDSTARTTIME",
				"scheduled_start_time");
		fafrKeys.put("SCHEDULEDENDTIME", "scheduled_end_time");
		fafrKeys.put("REASON", "update_reason");
		fafrKeys.put("LOGINNAME", "login_name");
		fafrKeys.put("REQUESTER", "user");
		fafrKeys.put("ROLES", "roles");
		fafrKeys.put("REQUESTER.DEPARTMENT",
				"user.department");
		fafrKeys.put("REQUESTER.JOBTITLE",
				"user.jobtitle");
		fafrKeys.put("REQUESTER.EMAILID",
				"user.email_id");
		fafrKeys.put("REQUESTER.ASSETS",
				"user.assets");
		String tableName = "";
		String apiKey = "";

		if (!fafrKeys.has(ffr_key)) {

			if (ffr_key.startsWith("RES")) {
				String[] keys = ffr_key.split("_");
				if (keys.length == 2) {
					apiKey = "resource.res_" + keys[1];
				} else {
					JSONObject resource = ServiceCatalogUtil.getInstance()
							.getQuestionDetails(new Long(keys[3]));
					apiKey = "resource.res_" + keys[1] + ".qstn_"
							+ resource.getString("answerType") + "_" + keys[3];
				}
			} else if (ffr_key.indexOf("UDF") != -1) {
				tableName = "ServiceCatalog_Fields";
				// A non-GUDF key such as "ABC_UDF_X1" splits into table "ABC" and column alias
				// "UDF_X1".
				if (!ffr_key.startsWith("GUDF")) {
					tableName = ffr_key.split("_UDF_")[0];
					ffr_key = ffr_key.split(tableName + "_")[1];
				}
				apiKey = "udf_fields."
						+ WOTemplateUtil.getInstance()
								.getDynamicFieldNameFromColumnAliasName(ffr_key,
										tableName);
			}

		} else {
			apiKey = fafrKeys.getString(ffr_key);
		}

		if (apiKey.length() == 0) {
			apiKey = ffr_key;
		}
		return apiKey;
	}

	/**
	 * Builds the per-request rules object read by transformEntityJSON, limited to the rule ids
	 * that are keys of resultObj. Without list info an empty object is stored; when the filters
	 * name no module nothing is stored.
	 */
	public void initListRendering(APIRequest apiRequest,
			Map<Long, Object[]> resultObj) throws Exception {

		JSONObject rules = new JSONObject();
		if (apiRequest.inputData.getListInfoJSON() == null) {
			APIContext.getAPIRequest().setTransientValue("rules", rules);
			return;
		}
		JSONArray search_criteria = apiRequest.inputData.getListInfoJSON()
				.optJSONArray("search_criteria");
		List<Map.Entry<Long, Object[]>> resultList = new ArrayList<Map.Entry<Long, Object[]>>(
				resultObj.entrySet());
		// Set of listed rule ids as strings, used to skip rules not in the result.
		JSONObject mapList = new JSONObject();

		for (int i = 0; i < resultList.size(); i++) {
			mapList.put(resultList.get(i).getKey().toString(), resultList.get(i)
					.getKey().toString());
		}
		String module = null;
		String req_temp = null;
		String applies_to = "templateSpecific";
		// List info without search_criteria gives no filters. Only the first value of each filter
		// is read.
		for (int i = 0; search_criteria != null && i < search_criteria.length(); i++) {
			if ("module".equals(search_criteria.optJSONObject(i).optString(
					"field"))) {
				module = search_criteria.optJSONObject(i).optJSONArray(
						"values").optString(0);
			}
			if ("request_templates".equals(search_criteria
					.optJSONObject(i).optString("field"))) {
				req_temp = search_criteria.optJSONObject(i).optJSONArray(
						"values").optString(0);
			}
			if ("applies_to_all_templates"
					.equals(search_criteria.optJSONObject(i).optString(
							"field"))) {
				applies_to = search_criteria.optJSONObject(i).optJSONArray(
						"values").optString(0);
				// A filter value of "1" selects template-specific rules, "2" global ones, and
				// anything else all.
				applies_to = ("1").equals(applies_to) ? "templateSpecific"
						: ("2").equals(applies_to) ? "global" : "all";
			}
		}
		// With no request template filter the scope is global whatever applies_to_all_templates
		// says, and "-1" is passed as the template below.
		if (req_temp == null) {
			applies_to = "global";
		}
		if (module != null) {
			JSONObject itrRules = WOTemplateUtil.getInstance().getRulesObject(
					module.toUpperCase(),
					req_temp == null ? "-1" : req_temp,
					"get_rule", applies_to);
			// Each key of the returned object holds a list of rules; only rules whose RULEID is
			// among the listed ids are kept.
			Iterator<String> keys = itrRules.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray ruleList = itrRules.optJSONArray(key);
				for (int i = 0; i < ruleList.length(); i++) {
					if (mapList.has(ruleList.optJSONObject(i).optString(
							"RULEID"))) {
						JSONArray newCritArray = new JSONArray();
						if (ruleList.optJSONObject(i).has(
								"CRITERIAS")) {
							JSONArray oldCritArray = ruleList.optJSONObject(i)
									.optJSONArray("CRITERIAS");
							for (int j = 0; j < oldCritArray.length(); j++) {
								JSONObject newCriteriaObj = new JSONObject();
								// Each stored criterion is renamed to the field, condition,
								// logical_operator and id keys that transformEntityJSON expects,
								// and is emitted once per value.
								newCriteriaObj
										.put("field",
												oldCritArray.optJSONObject(j)
														.optString(
																"FIELDID"));
								newCriteriaObj
										.put("condition", oldCritArray
												.optJSONObject(j).optString(
														"CONDITION"));
								newCriteriaObj
										.put("logical_operator", oldCritArray
												.optJSONObject(j).optString(
														"OPERATOR"));
								newCriteriaObj.put("id", oldCritArray
										.optJSONObject(j).optString("ID"));
								JSONArray valueArray = oldCritArray
										.optJSONObject(j).optJSONArray(
												"VALUES");
								for (int k = 0; k < valueArray.length(); k++) {
									newCriteriaObj.put("values",
											valueArray.getString(k));
									// newCriteriaObj is reused across values, so each row is a
									// copy; without it every row would be one object holding the
									// last value.
									newCritArray.put(new JSONObject(
											newCriteriaObj.toString()));
								}
								// A value-less criterion gets a "null" placeholder row.
								if (valueArray.length() == 0) {
									newCriteriaObj.put("values", "null");
									newCritArray.put(newCriteriaObj);
								}
							}
						}
						JSONArray newActionArray = new JSONArray();
						if (ruleList.optJSONObject(i).has(
								"ACTIONS")) {
							JSONArray oldCritArray = ruleList.optJSONObject(i)
									.optJSONArray("ACTIONS");
							for (int j = 0; j < oldCritArray.length(); j++) {
								JSONObject newCriteriaObj = new JSONObject();

								JSONArray newaction = new JSONArray();
								JSONArray newfield = new JSONArray();
								// Actions are flattened the same way: one row per field with that
								// field's VALUES array, and an action with no fields gets one row
								// whose values is the text "null".
								newCriteriaObj
										.put("actionname",
												oldCritArray.optJSONObject(j)
														.optString(
																"ACTIONTYPE"));
								newCriteriaObj.put("id", oldCritArray
										.optJSONObject(j).optString("ID"));
								JSONArray oldFieldsArray = oldCritArray
										.optJSONObject(j).optJSONArray(
												"FIELDS");
								for (int k = 0; k < oldFieldsArray.length(); k++) {
									newCriteriaObj
											.put("field",
													oldFieldsArray
															.getJSONObject(k)
															.getString(
																	"FIELDID"));
									newCriteriaObj
											.put("values", oldFieldsArray
													.optJSONObject(k)
													.optJSONArray("VALUES"));
									newActionArray.put(new JSONObject(
											newCriteriaObj.toString()));
								}
								if (oldFieldsArray.length() == 0) {
									newCriteriaObj.put("values", "null");
									newActionArray.put(newCriteriaObj);
								}
							}

						}
						// Stored under the rule id so transformEntityJSON can match it by the
						// entity's id.
						JSONObject newRule = new JSONObject();
						newRule.put("criteria", newCritArray);
						newRule.put("actions", newActionArray);
						rules.put(ruleList.optJSONObject(i).optString(
								"RULEID"), newRule);
					}
				}
			}
			APIContext.getAPIRequest().setTransientValue("rules", rules);
		}
	}

}

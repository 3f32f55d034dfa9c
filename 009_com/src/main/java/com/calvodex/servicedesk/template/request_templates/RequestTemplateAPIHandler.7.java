package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler
{

	private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());

	private static Map<String, String> tableToSystemFieldMap = null;

	private static HashMap<String, String> fieldTypeMap = null;

	public JSONObject get_AllowedValues_MetaInfo(RequestTemplateForm reqTempForm, boolean isService, Object templateID, Long serviceId, String userType, String mode)
			throws Exception
	{
		JSONObject json = new JSONObject();
		try
		{
			JSONObject allowedValsJSON = new JSONObject();
			JSONObject udf_allowedValsJSON = new JSONObject();
			JSONObject metaInfoJSON = new JSONObject();
			JSONObject udf_metaInfoJSON = new JSONObject();
			String module = "template";
			// Only an underscore at index 2 or later splits mode, and only the part after the
			// first underscore is kept, so "service_edit" gives mode "edit" and "x_y_z" gives "y";
			// "a_edit" stays whole.
			if (mode.indexOf("_") > 1)
			{
				String[] arr = mode.split("_");
				module = arr[0];
				mode = arr[1];
			}
			ArrayList fields = null;
			if (!isService)
			{
				fields = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null, templateID, userType, null, mode, null, false, false);
			}
			else
			{
				HashMap locals = new HashMap();
				// SERVICEID is held in the thread-local only around the field lookup; the finally
				// block clears it again if the lookup throws.
				if (serviceId != null)
				{
					locals.put("SERVICEID", serviceId);
					SDPThreadLocal.set(locals);
				}
				fields = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, templateID, userType, null, mode, null, false, false);
				if (serviceId != null)
				{
					SDPThreadLocal.remove();
				}
				FieldDetail fd = new FieldDetail("SERVICE", "sdp.request.serviceaffected", "service");
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
				fd.setType("Pick List");
				fields.add(fd);
			}
			ArrayList noSelectOptionFields = new ArrayList();
			noSelectOptionFields.add("TECHNICIANID");
			noSelectOptionFields.add("SUBCATEGORYID");
			noSelectOptionFields.add("ITEMID");
			HashMap<String, String> extraFieldMap = new HashMap<String, String>();
			extraFieldMap.put("EDITORID", "editor");
			extraFieldMap.put("APPROVERS", "approvers");
			extraFieldMap.put("EMAILCC", "email_ids_to_notify");
			extraFieldMap.put("SERVICE", "service_category");
			JSONArray optionsJSONArr = new JSONArray();
			JSONObject optionJSON = new JSONObject();
			for (int i = 0; i < fields.size(); i++)
			{
				optionsJSONArr = new JSONArray();
				FieldDetail fd = (FieldDetail) fields.get(i);
				String fieldName = fd.getName();
				boolean isExtraField = extraFieldMap.containsKey(fieldName);
				// Extra fields take their API name from extraFieldMap first; sys_fieldname is null
				// when neither map holds the field.
				String sys_fieldname = isExtraField ? extraFieldMap.get(fieldName) : tableToSystemFieldMap.get(fieldName);
				String fieldType = fd.getMajorType();
				boolean isUDF = fd.getIsUDF();
				String apiKey = null;
				if (isUDF)
				{
					fieldType = fd.getType();
					apiKey = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, fd.getColumnAliasId());
				}
				else
				{
					fieldType = fd.getMajorType();
					if (fieldType == null)
					{
						fieldType = fd.getType();
					}
				}
				boolean read_only = "Not Editable".equals(fieldType);
				if ("site".equals(sys_fieldname))
				{
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().siteDefinition()));
				}
				if (fd.getAllowedValues() != null && fd.getAllowedValues().size() > 0)
				{
					optionJSON = new JSONObject();
					Iterator iter = fd.getAllowedValues().iterator();
					while (iter.hasNext())
					{
						String val, key;
						if (isUDF)
						{
							// UDF allowed values are plain values, so id and name are the same
							// string.
							key = val = iter.next().toString();
						}
						else
						{
							// Allowed values of system fields must be CommonListForm items.
							CommonListForm f = (CommonListForm) iter.next();
							key = f.getId();
							val = f.getName();
						}
						optionJSON = new JSONObject();
						optionJSON.put("id", key);
						optionJSON.put("name", val);
						optionsJSONArr.put(optionJSON);
					}
				}
				// Groups and approvers replace any options built from the field's allowed values.
				if ("group".equals(sys_fieldname))
				{
					TreeMap grp_map = TemplateToGroupUtil.getInstance().getGroupsTreeMap();
					optionsJSONArr = convertTreeMapToJSONArray(grp_map);
				}
				else if ("approvers".equals(sys_fieldname))
				{
					fieldType = "MultiSelect";
					read_only = true;
					Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
					Set<Map.Entry<String, HashMap>> entrySet = serviceApproverList.entrySet();
					JSONArray roles = new JSONArray();
					JSONArray users = new JSONArray();
					for (Map.Entry<String, HashMap> entry : entrySet)
					{
						optionJSON = new JSONObject();
						String id = entry.getKey();
						// A key containing "_orgRoleId" marks a role and loses that suffix, so
						// "12_orgRoleId" becomes id "12"; any other key is a user.
						int index = id.indexOf("_orgRoleId");
						if (index != -1)
						{
							id = id.substring(0, index);
							optionJSON.put("id", id);
							optionJSON.put("name", entry.getValue().get("NAME"));
							roles.put(optionJSON);
						}
						else
						{
							optionJSON.put("id", entry.getKey());
							optionJSON.put("name", entry.getValue().get("NAME"));
							String email = (String) entry.getValue().get("EMAIL");
							// A non-empty EMAIL keeps only the text between the first '[' and the
							// first ']'.
							if (!"".equals(email))
							{
								int index1 = email.indexOf("[");
								int index2 = email.indexOf("]");
								email = email.substring(index1 + 1, index2);
							}
							optionJSON.put("email_id", email);
							users.put(optionJSON);
						}
					}
					JSONObject apprs1 = new JSONObject();
					JSONObject apprs2 = new JSONObject();
					apprs1.put("org_roles", roles);
					apprs2.put("users", users);
					// The users object goes into the array before the org_roles object.
					optionsJSONArr.put(apprs2);
					optionsJSONArr.put(apprs1);
				}
				// Options are reported only for choice types; the fields in noSelectOptionFields
				// always get an empty list.
				if (fieldType.equals("Pick List") || fieldType.equals("MultiSelect") || fieldType.equals("CheckBox") || fieldType.equals("Radio"))
				{
					if (isUDF)
					{
						udf_allowedValsJSON.put(apiKey, optionsJSONArr);
					}
					else if (noSelectOptionFields.contains(fieldName))
					{
						allowedValsJSON.put(sys_fieldname, new JSONArray());
					}
					else
					{
						allowedValsJSON.put(sys_fieldname, optionsJSONArr);
					}
				}
				// This comes after the allowed-values step, so it changes only the display_type in
				// meta info, not whether options were collected.
				if ("email_ids_to_notify".equals(sys_fieldname) || "editor".equals(sys_fieldname))
				{
					fieldType = "Single Line";
				}
				JSONObject field_metainfoJSON = new JSONObject();
				field_metainfoJSON.put("display_type", fieldTypeMap.get(fieldType));
				field_metainfoJSON.put("label", fd.getDisplayName());
				// read_only is written only when true; absence means editable.
				if (read_only)
				{
					field_metainfoJSON.put("read_only", read_only);
				}
				if (isUDF)
				{
					field_metainfoJSON.put("default_value", fd.getDefaultValue());
					field_metainfoJSON.put("is_common", fd.getIs_common_udf()); // distinguish udf field as common or specific
					udf_metaInfoJSON.put(apiKey, field_metainfoJSON);
				}
				else if (tableToSystemFieldMap.containsKey(fieldName) || isExtraField)
				{
					metaInfoJSON.put(sys_fieldname, field_metainfoJSON);
				}
			}
			// udf_fields appears only when at least one UDF contributed.
			if (udf_allowedValsJSON.length() > 0)
			{
				allowedValsJSON.put("udf_fields", udf_allowedValsJSON);
			}
			if (udf_metaInfoJSON.length() > 0)
			{
				metaInfoJSON.put("udf_fields", udf_metaInfoJSON);
			}
			// User groups are listed only in edit mode, which needs a non-null templateID.
			if ("edit".equals(mode))
			{
				String temp_module = !isService ? "RequestTemplate" : "ServiceCatalog";
				TreeMap userGroups = UserGroupUtil.getInstance().getUserGroupList(templateID.toString(), temp_module);
				JSONArray usergroupJSON = convertTreeMapToJSONArray(userGroups);
				allowedValsJSON.put("user_groups", usergroupJSON);
			}
			// Pick List values for choosing icon.
			JSONArray templatesIconArray = new JSONArray();
			// Only regular files in the icon folder are listed, as web paths
			// "/custom/templateicons/<name>"; images is always present, empty when the folder is
			// missing.
			File templateIconfolder = new File(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "templateicons" + File.separator);
			if (templateIconfolder.exists())
			{
				File[] listOfFiles = templateIconfolder.listFiles();
				for (int i = 0; i < listOfFiles.length; i++) {
					if (listOfFiles[i].isFile()) {
						templatesIconArray.put("/custom/templateicons/"+listOfFiles[i].getName());
					}
				}
			}
			allowedValsJSON.put("images",templatesIconArray);
			ArrayList<String> fields_for_metaServ = new ArrayList();
			ArrayList<String> param_list = new ArrayList();
			json.put("allowed_values", allowedValsJSON);
			json.put("meta_info", metaInfoJSON);
			String msgkey = "api.fetched.success";
			msgkey = "api.fetched.success";
			List paramList = new ArrayList();
			paramList.add("meta_info");
			reqTempForm.setResponseObj(msgkey, "success", paramList, null);
		}

		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while processing the operation {0}", e);
			return json;
		}
		finally
		{
			// This runs on every exit, even when serviceId was null, so any SDPThreadLocal value
			// the caller had set is cleared as well.
			SDPThreadLocal.remove();
			logger.log(Level.INFO, "IN get meta_info , Removed SDPThreadLocal at finally");
		}
		return json;
	}

	/**
	 * Adds a label entry per resource as "resource_<UID>" and per question as
	 * "question_<QUESTIONID>" to the given object and returns that same object; on error it holds
	 * whatever was added so far.
	 */
	public JSONObject includeResourceMetaInfo(Object templateID, JSONObject metaInfoJSON)
	{
		try
		{
			DataObject rcDO = getResourceDO((Long) templateID);
			if (!rcDO.isEmpty())
			{
				Iterator it = rcDO.getRows("CatalogResource");
				while (it.hasNext())
				{
					Row r = (Row) it.next();
					Long resId = (Long) r.get("UID");
					JSONObject json = new JSONObject();
					json.put("label", (String) r.get("TITLE"));
					metaInfoJSON.put("resource_" + resId, json);
				}
				DataObject qnDO = ServiceCatalogUtil.getInstance().getQuestionDO();
				Iterator it1 = rcDO.getRows("Resource_Question");
				while (it1.hasNext())
				{
					Row r = (Row) it1.next();
					Long qnId = (Long) r.get("QUESTIONID");
					Criteria qnCrit = new Criteria(Column.getColumn("Questions", "QUESTIONID"), qnId, 0);
					// Every question linked to a resource needs a matching Questions row.
					Row q_r = qnDO.getRow("Questions", qnCrit);
					String answerType = (String) q_r.get("TYPE");
					answerType = ResourceQuestionUtil.getInstance().convertServerToClientTypeName(answerType);
					JSONObject json = new JSONObject();
					json.put("label", (String) q_r.get("QUESTION"));
					json.put("display_type", answerType);
					metaInfoJSON.put("question_" + qnId, json);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return metaInfoJSON;
	}

	/**
	 * Replaces the template's CUSTOM_JSON with all_layouts; the Template_Customization row must
	 * exist, and failures are only printed.
	 */
	public void updateLayoutAfterUDFFieldRemoval(RequestTemplateForm reqTempForm, JSONArray all_layouts)
	{
		try
		{
			Long tempId = reqTempForm.getTemplateId();
			SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("Template_Customization"));
			reqTempSql.addSelectColumn(Column.getColumn("Template_Customization", "*"));
			Criteria crit = new Criteria(Column.getColumn("Template_Customization", "TEMPLATEID"), tempId, 0);
			reqTempSql.setCriteria(crit);
			DataObject tempDO = ResourcesUtil.getInstance().get(reqTempSql);
			Row tempRow = tempDO.getRow("Template_Customization");
			tempRow.set("CUSTOM_JSON", all_layouts.toString());
			tempDO.updateRow(tempRow);
			ResourcesUtil.getInstance().update(tempDO);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return;
	}
	/**
	 * Returns one dynamic field name per ColumnAliases row that belongs to one of the given tables
	 * or is flagged IS_COMMON, whatever its table.
	 */
	public ArrayList<String> getTemplateUDFFields(ArrayList<String> tableList) throws Exception
	{
		ArrayList<String> udf_fields = new ArrayList();
		String field = null;
		DataObject udfFieldDO = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
		Criteria tableCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableList.toArray(new String[0]), 8);
		Criteria commonAddFieldCrit = new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"), true, 0);
		tableCrit = tableCrit.or(commonAddFieldCrit);
		Iterator itr = udfFieldDO.getRows("ColumnAliases", tableCrit);
		while (itr.hasNext())
		{
			Row columnAliasRow = (Row) itr.next();
			field = (String) columnAliasRow.get("ALIASNAME");
			Long columnAliasId = (Long) columnAliasRow.get("COLUMNALIASESID");
			String fieldType = (String) columnAliasRow.get("FIELD_TYPE");
			udf_fields.add(WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, columnAliasId));
		}
		return udf_fields;
	}

	/**
	 * Catalog forms must be ServiceTemplateForm; the category's own table comes first when a
	 * category is set, then ServiceCatalog_Fields.
	 */
	public ArrayList<String> getUDFTableList(RequestTemplateForm reqTempForm) throws Exception
	{
		ArrayList<String> tableList = new ArrayList();
		Boolean isCatalog = reqTempForm.getTemplateType();
		if (isCatalog)
		{
			ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
			Long servCatId = servTempForm.getServiceCategoryId();
			if (servCatId != null)
			{
				String servCategoryName = ServiceCatalogUtil.getInstance().getServiceTable(servCatId);
				tableList.add(servCategoryName);
			}
			tableList.add("ServiceCatalog_Fields");
		}
		else
		{
			tableList.add("WorkOrder_Fields");
			tableList.add("WorkOrder_Multi_Fields");
		}
		return tableList; // UDF fields related to table
	}

	public JSONArray getApproverDetails(Long tempId)
	{
		JSONArray approverLevels = new JSONArray();
		try
		{
			Map rev_orgRolesMap = RoleUtils.getInstance().getAllRolesMap();
			Map orgRolesMap = ServiceDeskUtil.getInstance().reverseMap(rev_orgRolesMap);
			// These are added after the reverse, so ids 1 and 2 always resolve to these
			// placeholders, replacing any role name with the same id.
			orgRolesMap.put(1L, "$DEPT_HEAD$");
			orgRolesMap.put(2L, "$REPORTING_TO$");
			int maxStages = 5;
			for (int stageNo = 1; stageNo <= maxStages; stageNo++)
			{
				JSONObject per_approval_level = new JSONObject();
				JSONObject approvers = new JSONObject();
				JSONArray org_roles = new JSONArray();
				JSONArray users = new JSONArray();
				List approversList = ServiceTemplateUtil.getInstance().getApproversForService(tempId, (long) stageNo);
				// Stage 1 is always reported, even when empty; after that the loop stops at the
				// first empty stage, so stage 4 is never read if stage 3 is empty.
				if (approversList.size() == 0 && stageNo != 1)
				{
					break;
				}
				for (int k = 0; k < approversList.size(); k++)
				{
					JSONObject per_approver = new JSONObject();
					String approverId = (String) approversList.get(k);
					String approverName = null;
					String[] arr = approverId.split("_");
					// Role entries look like "<id>_orgRoleId" and give a Long id; any other entry
					// must parse as a user id and is returned as a string.
					if (approverId.indexOf("orgRoleId") > 0)
					{
						Long apprv_id = Long.valueOf(arr[0]);
						approverName = (String) orgRolesMap.get(apprv_id);
						per_approver.put("id", apprv_id);
						per_approver.put("name", approverName);
						org_roles.put(per_approver);
					}
					else
					{
						approverName = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(approverId));
						String emailId = ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(approverId));
						per_approver.put("id", approverId);
						per_approver.put("name", approverName);
						per_approver.put("email_id", emailId);
						users.put(per_approver);
					}
				}
				approvers.put("org_roles", org_roles);
				approvers.put("users", users);
				if (approversList.size() > 0 || stageNo == 1)
				{
					per_approval_level.put("level", stageNo);
					per_approval_level.put("approvers", approvers);
					approverLevels.put(per_approval_level);
				}
			}
			return approverLevels;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return approverLevels;
	}
	/**
	 * CUSTOM_JSON must be a JSON array holding both technician_layout and requester_layout;
	 * technician sections are processed before requester sections.
	 */
	public JSONArray getFieldIndexPositions(RequestTemplateForm reqTempForm, DataObject tempDO, Long tempId, JSONObject udfFields) throws Exception
	{
		Boolean isUDFDeleted = false;
		JSONArray techFields = null;
		JSONArray reqFields = null;
		Row temp_index_row = tempDO.getRow("Template_Customization");
		JSONArray all_layouts = new JSONArray((String) temp_index_row.get("CUSTOM_JSON"));
		int tech_index = getLayoutIndex(all_layouts, "technician_layout");
		techFields = all_layouts.getJSONObject(tech_index).getJSONArray("sections");
		getFieldPermissions(reqTempForm, isUDFDeleted, true, tempId, techFields, udfFields);
		int req_index = getLayoutIndex(all_layouts, "requester_layout");
		reqFields = all_layouts.getJSONObject(req_index).getJSONArray("sections");
		getFieldPermissions(reqTempForm, isUDFDeleted, false, tempId, reqFields, udfFields);
		if (isUDFDeleted)
		{
			updateLayoutAfterUDFFieldRemoval(reqTempForm, all_layouts);
		}
		// Runs after both layouts have been processed.
		replaceEmptyUDFValues(udfFields);
		return all_layouts;
	}

	/**
	 * Builds defaults from the RequestTemplate_Fields row, skipping TEMPLATEID, nulls and empty
	 * strings; nothing is returned when the row is missing.
	 */
	public JSONObject getSystemDefaultValues(DataObject tempDO, Long userId)
	{
		JSONObject systemDefValues = new JSONObject();
		try
		{
			SDResourceBundle bnd = new SDResourceBundle(userId);
			Row fieldRow = tempDO.getRow("RequestTemplate_Fields");
			if (fieldRow != null)
			{
				List columnList = fieldRow.getColumns();
				for (int i = 0; i < columnList.size(); i++)
				{
					String columnName = (String) columnList.get(i);
					Object columnValue = fieldRow.get(columnName);
					if (!columnName.equals("TEMPLATEID") && columnValue != null && !(columnValue instanceof String && columnValue.equals("")))
					{
						if (columnName.equals("TITLE"))
						{
							systemDefValues.put("subject", columnValue);
						}
						else if (columnName.equals("DESCRIPTION"))
						{
							// Description and resolution are wrapped as {"content": value}.
							JSONObject contentObj = new JSONObject();
							contentObj.put("content", columnValue);
							systemDefValues.put("description", contentObj);
						}
						else if (columnName.equals("RESOLUTION"))
						{
							JSONObject resObj = new JSONObject();
							resObj.put("content", columnValue);
							systemDefValues.put("resolution", resObj);
						}
						else if (columnName.equals("IMPACTDETAILS"))
						{
							systemDefValues.put("impact_details", columnValue);
						}
						else
						{
							// A stored status that is no longer defined falls back to the Open
							// status id.
							if (columnName.equals("STATUSID") && !WorkOrderUtil.getInstance().statusDefinition().containsKey(columnValue))
							{
								columnValue = HdServiceDeskUtil.getInstance().getStatusID("Open").toString();
							}
							String name = WorkOrderUtil.getInstance().resolveColumnValue(bnd, columnName, columnValue.toString(), null);
							JSONObject obj = new JSONObject();
							obj.put("id", columnValue);
							obj.put("name", name);
							String jsonAttrName = tableToSystemFieldMap.get(columnName);
							// Columns with no entry in tableToSystemFieldMap are dropped.
							if (jsonAttrName != null)
							{
								systemDefValues.put(jsonAttrName, obj);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return systemDefValues;
	}
}

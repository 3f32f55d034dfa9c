/*
 * Supplies change template helpers: fixed maps between API field names and the template's internal
 * field names, a sorted list of submission default fields, and maps over change user-defined
 * fields read from the ColumnAliases table. It also provides grid arithmetic for placing template
 * fields in two columns, and parsers that walk a template's layouts, then sections, then fields
 * JSON. The static maps and list are filled by the first constructor call and shared by every
 * instance. getTemplateProperties keeps its result on the current API request, so repeated calls
 * within one request reuse it. getChangeTemplate fetches a template with all stage layouts, which
 * getChangeTemplateActiveFields then scans.
 */
package com.calvodex.servicedesk.changes.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeTemplateODAPIUtil {

	/**
	 * Created by the first getInstance call. The constructor is public too, and any instance it
	 * makes reads the same static tables.
	 */
	private static  ChangeTemplateODAPIUtil changeTemplateUtil =  null;
	
	public static ChangeTemplateODAPIUtil getInstance() throws Exception
	{
		if(changeTemplateUtil == null)
		{
			changeTemplateUtil = new ChangeTemplateODAPIUtil();
		}
    	return changeTemplateUtil;
    }
	
	private Logger logger = Logger.getLogger(ChangeTemplateODAPIUtil.class.getName());

	/**
	 * Maps API field names to template field names; built once in the constructor and read-only
	 * afterwards.
	 */
	private static ReadOnlyMap<String,String> apiToCTFieldCharMap=null;

    /**
     * The reverse of apiToCTFieldCharMap over the same fifteen pairs, so each name mapped one way
     * maps back to where it started.
     */
    private static ReadOnlyMap<String,String> ctFieldCharToAPIMap=null;

    private static List<String> submissionDefaultFields=null;

    /**
     * Column count of the template grid. getFieldOrder, getColumnIndex and getRowIndex all depend
     * on it, so changing it changes every position mapping.
     */
    public static final  int MAX_CT_COLSPAN = 2;
    
    public ChangeTemplateODAPIUtil() throws Exception {
        // Each static table is built only while it is still null, so later constructor calls leave
        // the existing tables untouched.
        if (apiToCTFieldCharMap == null) {
			HashMap map = new HashMap<>();
			map.put("change_type","changetype");
			map.put("status","wfstatus");
			map.put("stage","wfstage");
			map.put("change_owner","technician");
			map.put("change_manager","changemanager");
			map.put("change_requester","initiator");
			map.put("services","service");
			map.put("assets","asset");
			map.put("scheduled_end_time","scheduledendtime");
			map.put("scheduled_start_time","scheduledstarttime");
			map.put("reason_for_change","reasonforchange");
			map.put("comment","statuscomments");

			map.put("created_time","createdtime");
			map.put("completed_time","completedtime");
			map.put("retrospective","isretrospective");

			this.apiToCTFieldCharMap = new ReadOnlyMap<>(map);
		}

		if (ctFieldCharToAPIMap == null) {
			HashMap map = new HashMap<>();
			map.put("changetype","change_type");
			map.put("wfstatus","status");
			map.put("wfstage","stage");
			map.put("service","services");
			map.put("asset","assets");
			map.put("scheduledendtime","scheduled_end_time");
			map.put("scheduledstarttime","scheduled_start_time");
			map.put("reasonforchange","reason_for_change");
			map.put("statuscomments","comment");
			map.put("createdtime","created_time");
			map.put("completedtime","completed_time");
			map.put("isretrospective","retrospective");
			map.put("technician","change_owner");
			map.put("initiator","change_requester");
			map.put("changemanager","change_manager");
			this.ctFieldCharToAPIMap = new ReadOnlyMap<>(map);
		}

		if (submissionDefaultFields == null) {
			String[] fields = {"initiator","site","changetype","group","category","technician","subcategory","changemanager","item","impact","wfstage","urgency","wfstatus","priority","statuscomments","risk","scheduledstarttime","scheduledendtime","createdtime","completedtime","service","asset","title","reasonforchange","description","isretrospective"};

			// Arrays.asList is backed by the array, so the in-place sort works, but the list has a
			// fixed size and cannot grow or shrink.
			this.submissionDefaultFields = Arrays.asList(fields);
			Collections.sort(this.submissionDefaultFields);
		}
    }


	public DataObject getChangeColumnAliasDO() throws Exception
	{
		ArrayList udfTables = new ArrayList<>();
		udfTables.add("ColumnAliases");
		DataObject columnAliases = (DataObject) CacheManager.getCacheRepository().getFromCache("ChangeColumnAliasNames", udfTables, true);
		columnAliases=null;
		if (columnAliases == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
			Criteria templateCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Change_Fields", QueryConstants.EQUAL);
			sql.setCriteria(templateCriteria);
			columnAliases = ResourcesUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("ChangeColumnAliasNames", columnAliases.clone(), udfTables);
		}
		return columnAliases;
	}

	/**
	 * Builds one of four maps over the change user-defined fields, chosen by type: DisplayToApi
	 * maps alias to API key, ApiToDisplay the reverse, DbToApi maps column name to API key, and
	 * ApiToDb the reverse. Any other type gives an empty map. forTemplate lowercases the alias,
	 * which matters only for the two alias-keyed modes.
	 */
	public HashMap getCTUDFAPIToAliasMap(String type, boolean forTemplate) throws Exception
	{
		DataObject columnAliases = this.getChangeColumnAliasDO();
		HashMap<String, String> udfAPIMap = new HashMap<>();
		Iterator colIterator = columnAliases.getRows("ColumnAliases");
		while (colIterator.hasNext())
		{
			Row columnRow = (Row) colIterator.next();
			Long id = (Long) columnRow.get("COLUMNALIASESID");
			String alias = (String) columnRow.get("ALIASNAME");
			if (forTemplate)
			{
				alias = alias.toLowerCase();
			}
			String columnName = (String) columnRow.get("COLUMNNAME");
			Object fieldType = columnRow.get("FIELD_TYPE");
			// The API key is a prefix chosen from FIELD_TYPE plus the row id. The checks run in
			// order, and a type that matches none stays single-line. For example, a row with id
			// 301 whose type contains Pick List becomes udf_pick_301.
			String udfName = "udf_sline_";
			if (fieldType.toString().contains("Multi Line"))
			{

				udfName = "udf_mline_";
			}
			else if (fieldType.toString().contains("Numeric"))
			{
				udfName = "udf_long_";
			}
			else if (fieldType.toString().contains("Pick List"))
			{
				udfName = "udf_pick_";
			}
			else if (fieldType.toString().contains("Date/Time"))
			{
				udfName = "udf_date_";
			}
			if ("DisplayToApi".equals(type))
			{
				// A repeated alias or column name overwrites the earlier entry, so the last row
				// read wins.
				udfAPIMap.put(alias, udfName + id);
			}
			else if ("ApiToDisplay".equals(type))
			{
				udfAPIMap.put(udfName + id, alias);
			}
			else if ("DbToApi".equals(type))
			{
				udfAPIMap.put(columnName, udfName + id);
			}
			else if ("ApiToDb".equals(type))
			{
				udfAPIMap.put(udfName + id, columnName);
			}
		}
		return udfAPIMap;
	}

	public int getFieldOrder(int field_row, int field_col) throws Exception
	{
		// Converts a 1-based row and column to a 0-based position in the two-column grid as row*2
		// - (2-col) - 1. Row 1, col 1 gives 0; row 1, col 2 gives 1; row 2, col 1 gives 2. Any
		// negative result, such as row 0, col 1 giving -2, is clamped to -1.
		int order = (field_row * MAX_CT_COLSPAN) - (MAX_CT_COLSPAN - field_col) - 1;
		if(order < 0)
		{
			order = -1;
		}
		return order;
	}

	public int getColumnIndex(int field_index)
	{
		// Gives the 1-based column for a 0-based position: position 3 gives 3 % 2 + 1 = 2.
		return (field_index % MAX_CT_COLSPAN) + 1 ;
	}

	public int getRowIndex(int field_index)
	{
		// Gives the 1-based row: position 3 gives 3 / 2 + 1 = 2, and getFieldOrder(2, 2) returns 3
		// again.
		return (field_index / MAX_CT_COLSPAN) + 1 ;
	}

	public ReadOnlyMap<String,String> getApiToCTFieldCharMap(){
		return this.apiToCTFieldCharMap;
	}

	public ReadOnlyMap<String,String> getCTFieldCharToAPIMap(){
		return this.ctFieldCharToAPIMap;
	}

	public List<String> getSubmissionDefaultFields(){
		return this.submissionDefaultFields;
	}

	public boolean isNullForApi(Object object){
		// Treats both Java null and the JSON null marker as absent.
		if(object == null || object == JSONObject.NULL){
			return true;
		}
		return false;
	}

	/**
	 * Returns the first section's fields of a matching layout. When isRoleLayout is false, a
	 * layout matches if its stage id equals layoutStageId; when true, it matches if it is named
	 * Role_Layout. The loop does not stop at a match, so the last matching layout wins, and the
	 * result is null if none matches.
	 */
	public  JSONArray getSpecificLayoutForCt(JSONObject changeTemplateBean, Long layoutStageId, boolean isRoleLayout){
		JSONArray specificLayout = null;

		JSONArray layouts = changeTemplateBean.optJSONArray("layouts");
		JSONObject layout = null;

		for(int index = 0; index < layouts.length(); index++)
		{
			layout = layouts.optJSONObject(index);
			// && binds tighter than ||, so this reads as the stage case or the role case.
			if (!isRoleLayout && layout.optJSONObject("stage") != null && layoutStageId.equals(layout.optJSONObject("stage").optLong("id")) || isRoleLayout && "Role_Layout".equals(layout.optString("name")))
			{
				JSONArray sections = layout.getJSONArray("sections");
				JSONObject fields = sections.getJSONObject(0);
				specificLayout =fields.optJSONArray("fields");
			}
		}

		return specificLayout;
	}
	/**
	 * Splits a template's layouts into field sets and stores them on the current API request under
	 * change_template_ plus the id. Only the first call per request for a template parses it;
	 * later calls return the stored map.
	 */
	public HashMap getTemplateProperties(Long templateId) throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		HashMap propertyMap = null;
		propertyMap = (HashMap) apiRequest.getTransientValue("change_template_" + templateId);
		if (propertyMap == null) {
			propertyMap = new HashMap();
			JSONObject templateJSON = ChangeODAPIUtil.getInstance().getTemplateTransientValue(templateId,apiRequest);
			JSONArray layouts = templateJSON.getJSONObject("change_template").getJSONArray("layouts");
			JSONArray fieldArray = new JSONArray();
			Set fieldsList = new HashSet();
			Set rolesList = new HashSet();
			Set mandatoryFieldsList = new HashSet();
			Set mandatoryRolesList = new HashSet();
			Map<String, ArrayList<Field>> groupFields = EntityFields.getGroupFieldsWithGroupName(Entity.getByName("change"));
			HashMap stageWiseList = new HashMap();
			HashMap stageDefinition= new HashMap();

			for (int i = 0; i < layouts.length(); i++)
			{
				ArrayList fields = new ArrayList();
				JSONObject tempObject = layouts.getJSONObject(i);
				// A layout with a name key is treated as the role layout; stage layouts are
				// recognised by their stage object.
				Boolean isRoleLayout = tempObject.has("name");
				JSONArray sections = tempObject.optJSONArray("sections");
				JSONObject stageJSON = tempObject.optJSONObject("stage");
				for (int k = 0; k < sections.length(); k++)
				{
					fieldArray = sections.getJSONObject(k).getJSONArray("fields");
					for (int j = 0; j < fieldArray.length(); j++)
					{
						JSONObject field = fieldArray.getJSONObject(j);
						String fieldName = field.optString("name");
						// A group field adds each of its member fields and then the group name
						// itself; its mandatory flag is not read.
						if (groupFields.containsKey(fieldName))
						{
							ArrayList fieldArrayList = (ArrayList) groupFields.get(fieldName);
							Iterator listItr = fieldArrayList.iterator();
							while (listItr.hasNext()) {
								Field f = (Field) listItr.next();
								fieldsList.add(f.getName());
								fields.add(f.getName());
							}
							fieldsList.add(fieldName);
							fields.add(fieldName);
						}

						else if (isRoleLayout)
						{
							// In the role layout, non-group fields are role names. They go to
							// ROLES and, if mandatory, to MANDATORY_ROLES, but never to FIELDS.
							rolesList.add(fieldName);
							if (field.optBoolean("mandatory"))
							{
								mandatoryRolesList.add(fieldName);
							}

						}
						else {
							fieldsList.add(fieldName);
							fields.add(fieldName);
							if (field.optBoolean("mandatory"))
							{
								mandatoryFieldsList.add(fieldName);
							}
						}

					}
				}
				// Per-stage field lists are keyed by stage internal name, and the Submission stage
				// also gets template and workflow. A layout with neither a stage nor a name still
				// adds to FIELDS but gets no stage-wise entry.
				if(stageJSON != null) {
					if(stageJSON.optString("internal_name").equalsIgnoreCase("Submission")) {
						fieldsList.add("template");
						fieldsList.add("workflow");
						fields.add("template");
						fields.add("workflow");
					}
					stageWiseList.put(stageJSON.optString("internal_name"), fields);
					stageDefinition.put(stageJSON.optString("internal_name"),stageJSON);
				}
				// The role layout's list, which holds only its group fields, is stored under
				// common with an empty stage definition, and roles is added to FIELDS.
				if(isRoleLayout)
				{
					fieldsList.add("roles");
					stageWiseList.put("common", fields);
					stageDefinition.put("common", new JSONObject());
				}
			}
			propertyMap.put("FIELDS",fieldsList);
			propertyMap.put("STAGE_DEFINITION",stageDefinition);
			propertyMap.put("ROLES",rolesList);
			propertyMap.put("STAGE_WISE_FIELDS",stageWiseList);
			propertyMap.put("MANDATORY_FIELDS",mandatoryFieldsList);
			propertyMap.put("MANDATORY_ROLES",mandatoryRolesList);

			apiRequest.setTransientValue("change_template_" + templateId, propertyMap);
		}
		return propertyMap;
	}

    /**
     * Returns the TEMPLATEID of the first ChangeTemplate row whose NAME matches, or null when no
     * row is found.
     */
    public Long getChangeTemplateThroSQL(String name) throws Exception {
		SelectQueryImpl templateSQL = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
		templateSQL.addSelectColumn(Column.getColumn("ChangeTemplate", "TEMPLATEID"));
		Criteria userIDCrit = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), name, QueryConstants.EQUAL, false);
		Long id = null;
		templateSQL.setCriteria(userIDCrit);
		DataObject actionDO = DataAccessUtil.getInstance().get(templateSQL);
		if (actionDO != null && actionDO.containsTable("ChangeTemplate")) {
			Row actionRow = actionDO.getRow("ChangeTemplate");
			if(actionRow != null) {
				id = (Long) actionRow.get("TEMPLATEID");
			}
		}
		return id;
	}
	public JSONObject getChangeTemplate(Long templateID) throws Exception
	{
		// Requests all stage layouts: the CT_LAYOUT_REQUIRED flag is passed into the call and is
		// also set on the returned request.
		HashMap<String, String> stagesTransientValue = new HashMap<>();
		stagesTransientValue.put("CT_LAYOUT_REQUIRED", "ALL_STAGES");
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_template",templateID,EntityOperation.GET,null,null,false,stagesTransientValue);
		apiRequest.setTransientValue("CT_LAYOUT_REQUIRED", "ALL_STAGES");
		JSONObject templateJSON=apiRequest.result.getResultJSON(EntityOperation.GET);
		return templateJSON;
	}
	/**
	 * Collects field names from stage layouts only. The role layout, marked by a name key, is
	 * skipped, and a name repeated across stages appears once.
	 */
	public Set getChangeTemplateActiveFields(Long templateID) throws Exception
	{
		Set fields = new HashSet();
		JSONObject templateJSON = getChangeTemplate(templateID);
		JSONArray layouts = templateJSON.getJSONObject("change_template").getJSONArray("layouts");
		JSONArray fieldArray = new JSONArray();
		for (int i = 0; i < layouts.length(); i++)
		{
			JSONObject tempObject = layouts.getJSONObject(i);
			Boolean isRoleLayout = tempObject.has("name");
			JSONArray sections = tempObject.optJSONArray("sections");
			if(!isRoleLayout) {
				for (int k = 0; k < sections.length(); k++) {
					fieldArray = sections.getJSONObject(k).getJSONArray("fields");
					for (int j = 0; j < fieldArray.length(); j++) {
						JSONObject field = fieldArray.getJSONObject(j);
						String fieldName = field.optString("name");
						fields.add(fieldName);
					}
				}
			}
		}
		return fields;
	}
}

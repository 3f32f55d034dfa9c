/*
 * Serves list-view custom filters. It checks per-module permissions, turns stored filter criteria
 * into query Criteria, lists the filters the current user can see from a cached copy of the
 * CustomFilterDetails table, and builds the field metadata (names, field types, allowed values)
 * that a filter editor needs. Module-specific behaviour goes to a CustomFilterModuleInterface
 * implementation. Its class name is read from a properties file under the server's conf directory,
 * and it is built reflectively with the module's Entity and cached per module. All state is held
 * in static fields, so every caller shares it. getAllowedValues feeds getCriteriaFieldDetails,
 * which walks each metainfo field and resolves a type and value list for it.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFilterUtil{

	private static Logger logger = Logger.getLogger(CustomFilterUtil.class.getName());

	/**
	 * Created lazily by getInstance, which does no locking, so concurrent first calls can each
	 * build an object; all of them share the static state below.
	 */
	private static CustomFilterUtil filterUtil = null;
	/**
	 * Maps a module name to an implementation class name; loaded on the first getClassName call
	 * and never reloaded afterwards.
	 */
	private static Properties properties=null;

	/**
	 * Per-module implementation cache, accessed only while holding the CustomFilterUtil.class lock
	 * in getModuleInstance; a module whose class fails to load gets no entry, so the load is tried
	 * again on the next call.
	 */
	private static HashMap<String, CustomFilterModuleInterface> instances=new HashMap<>();

	/**
	 * Keyed by referenced entity name; fields that refer to one of these entities are given this
	 * servlet URL for searching instead of a fetched value list, and their field type becomes
	 * "#HREF". Both user and project_member point at the same customfilter_user module.
	 */
	private static final Map<String, String> HREF_MAP = new HashMap<>();
	static{
		HREF_MAP.put("user", "/servlet/Select2Servlet?module=customfilter_user");
		HREF_MAP.put("department", "/servlet/Select2Servlet?params={module:customfilter_department}&module=customfilter_department");
		HREF_MAP.put("support_group", "/servlet/Select2Servlet?params={module:customfilter_supportGroup}&module=customfilter_supportGroup");
		HREF_MAP.put("technician", "/servlet/Select2Servlet?module=customfilter_technician");
		HREF_MAP.put("site", "/servlet/Select2Servlet?params={module:customfilter_site}&module=customfilter_site");
		HREF_MAP.put("project_member", "/servlet/Select2Servlet?module=customfilter_user");
	}
	/**
	 * Placeholder name to i18n key, read only by getI18NValueForPlaceHolders.
	 */
	private static final Map<String,String> I18N_MAP;
	static{
		I18N_MAP = new HashMap<>();
		
		I18N_MAP.put("is_pending", "sdp.common.allpending");
		I18N_MAP.put("is_completed", "sdp.common.allcompleted");
		I18N_MAP.put("is_cancelled", "sdp.common.cancelled");
		I18N_MAP.put("approved","sdp.common.status.approved");
		I18N_MAP.put("unapproved","sdp.common.status.unapproved");
		I18N_MAP.put("my_group","sdp.requests.listview.allmyqueues");
		I18N_MAP.put("my_site","sdp.common.site.allmysite");
		I18N_MAP.put("none","common.none");
		I18N_MAP.put("my_department","sdp.common.department.mydepartment");
		I18N_MAP.put("logged_in_user", "sdp.common.loggedinuser");
		I18N_MAP.put("my_sites", "sdp.common.mysite");
		I18N_MAP.put("last_week", "sdp.common.lastweek");
		I18N_MAP.put("this_week", "sdp.common.thisweek");
		I18N_MAP.put("next_week", "sdp.common.nextweek");
		I18N_MAP.put("last_month", "sdp.common.lastmonth");
		I18N_MAP.put("this_month", "sdp.common.thismonth");
		I18N_MAP.put("next_month", "sdp.common.nextmonth");
		I18N_MAP.put("this_year", "sdp.common.thisyear");
		I18N_MAP.put("today", "sdp.common.today");
		I18N_MAP.put("tomorrow", "sdp.common.tomorrow");
		I18N_MAP.put("yesterday", "sdp.common.yesterday");
		I18N_MAP.put("current_time", "sdp.common.currenttime");
		I18N_MAP.put("my_changes", "sdp.change.listview.mychanges");
	}
	/**
	 * Placeholder values offered per field; every placeholder listed here also has a key in
	 * I18N_MAP, so each one can be translated.
	 */
	public static final Map<String,List<String>> PLACEHOLDERS;

	static{
		PLACEHOLDERS=new HashMap<>();
		PLACEHOLDERS.put("user", Arrays.asList("logged_in_user","none"));
		PLACEHOLDERS.put("technician", Arrays.asList("logged_in_user","none"));
		PLACEHOLDERS.put("department", Arrays.asList("my_department","none"));
		PLACEHOLDERS.put("site", Arrays.asList("my_site","none"));
		PLACEHOLDERS.put("project_type", Arrays.asList("none"));
		PLACEHOLDERS.put("support_group", Arrays.asList("my_group","none"));
		PLACEHOLDERS.put("project_status", Arrays.asList("is_pending","is_completed"));
		PLACEHOLDERS.put("priority", Arrays.asList("none"));
		PLACEHOLDERS.put("task_type", Arrays.asList("none"));
		PLACEHOLDERS.put("status", Arrays.asList("is_pending","is_completed"));
		PLACEHOLDERS.put("type", Arrays.asList("none"));
		PLACEHOLDERS.put("change_type", Arrays.asList("none"));
		PLACEHOLDERS.put("urgency", Arrays.asList("none"));
		PLACEHOLDERS.put("closure_code", Arrays.asList("none"));
		PLACEHOLDERS.put("queue", Arrays.asList("my_group","none"));
		PLACEHOLDERS.put("item", Arrays.asList("none"));
		PLACEHOLDERS.put("change_workflow", Arrays.asList("none"));
		PLACEHOLDERS.put("impact", Arrays.asList("none"));
		PLACEHOLDERS.put("service_category", Arrays.asList("none"));
		PLACEHOLDERS.put("reason_for_change", Arrays.asList("none"));
		PLACEHOLDERS.put("risk", Arrays.asList("none"));
		PLACEHOLDERS.put("category", Arrays.asList("none"));
		PLACEHOLDERS.put("subcategory", Arrays.asList("none"));
	}

	private CustomFilterUtil(){}

	public static CustomFilterUtil getInstance()
        {
                if(filterUtil==null)
                {
                        filterUtil= new CustomFilterUtil();
                }
                return filterUtil;
        }
	
	/**
	 * is_public is unboxed, so it must not be null; a public filter needs only the
	 * CREATE_PUBLIC_FILTER permission, a private one needs ADD_FILTER, and no bean is passed
	 * because the filter does not exist yet.
	 */
	public boolean isAllowedToAddFilter(Long userId,String module,Boolean is_public) {
		Boolean isAllowed;
		CustomFilterModuleInterface moduleInstance = this.getModuleInstance(module);
		if(is_public) isAllowed = this.isAllowedToCreatePublicFilter(userId, module);
		else isAllowed = moduleInstance.isUserPermitted(userId, FilterOperation.ADD_FILTER,null);
		return isAllowed;
	}

	public boolean isAllowedToCreatePublicFilter(Long userId,String module) {
		CustomFilterModuleInterface moduleInstance = this.getModuleInstance(module);
		return moduleInstance.isUserPermitted(userId, FilterOperation.CREATE_PUBLIC_FILTER, null);
	}
	
	/**
	 * A public update must pass both the CREATE_PUBLIC_FILTER and the UPDATE_FILTER checks, with
	 * UPDATE_FILTER evaluated against the stored bean; a private update needs only UPDATE_FILTER.
	 */
	public boolean isAllowedToUpdateFilter(Long userId,String module,EntityBeanObject oldBean,Boolean is_public) {
		Boolean isAllowed = true;
		CustomFilterModuleInterface moduleInstance = this.getModuleInstance(module);
		if(is_public) isAllowed = this.isAllowedToCreatePublicFilter(userId, module);
		if(isAllowed) isAllowed = moduleInstance.isUserPermitted(userId, FilterOperation.UPDATE_FILTER, oldBean);
		return isAllowed;
	}
	
	/**
	 * The permission check is made against the stored filter bean, so the module implementation
	 * can inspect it, for example to compare owners.
	 */
	public boolean isAllowedToDeleteFilter(Long userId,String module,EntityBeanObject oldBean) {
		CustomFilterModuleInterface moduleInstance = this.getModuleInstance(module);
		return moduleInstance.isUserPermitted(userId, FilterOperation.DELETE_FILTER, oldBean);
	}
	
	public boolean isAllowedToViewFilter(Long userId,String module,EntityBeanObject bean) {
		CustomFilterModuleInterface moduleInstance = this.getModuleInstance(module);
		return moduleInstance.isUserPermitted(userId, FilterOperation.VIEW_FILTER, bean);
	}
	
	/**
	 * Reads the saved filter's module and criteria array through the list_view_filter entity, then
	 * converts them with the overload below.
	 */
	public Criteria getFilterCriteria(Long filterId,SelectQuery query) throws Exception  {
		Entity filterEntity = Entity.getByName("list_view_filter");
		JSONObject listBean= SDPAPIUtil.getRefEntityPartialData(filterEntity, filterId);
		String module=listBean.get("module").toString();
		JSONArray criteriaJSON= listBean.getJSONArray("criteria");
		return this.getFilterCriteria(module,criteriaJSON,query);
	}

	/**
	 * Returns null when criteriaJSON is null or empty, so callers must treat null as "no
	 * restriction". Otherwise the JSON is parsed into a Rule, checked by a validator bound to the
	 * module entity, and converted against the given query.
	 */
	public Criteria getFilterCriteria(String module,JSONArray criteriaJSON,SelectQuery query) throws Exception  {
		Entity entity = Entity.getByName(module);
		DefaultEntityHandler referredEntityHandler=(DefaultEntityHandler)entity.getHandlerInstance();
		if(criteriaJSON != null && criteriaJSON.length() >0){
			Rule searchRule = RuleParser.getRule(criteriaJSON, new EntityRuleValidator(entity, null));
			// The converter is an inner class of DefaultEntityHandler, so it is created through
			// the handler instance; the query is handed in so the converter can work against it.
			return searchRule.getAsCriteria(referredEntityHandler.new EntityCriteriaRuleConvertor(referredEntityHandler, entity, query,null));
		}
		return null;
	}
	
	/**
	 * Caches the whole CustomFilterDetails table under one key, with the table name registered as
	 * the cache dependency; every lookup below filters this in-memory DataObject instead of
	 * querying the database.
	 */
	public DataObject getFilterDO() throws Exception {
		DataObject filterDO = (DataObject) CacheUtil.getFromCache("LISTVIEW_FILTER_DATA");
		if(filterDO == null) {
			filterDO = DataAccessUtil.getInstance().get("CustomFilterDetails", (Criteria) null);
			CacheUtil.addToCache("LISTVIEW_FILTER_DATA", filterDO,Arrays.asList("CustomFilterDetails"));
		}
		return filterDO;
	}
	
	/**
	 * Any failure is logged, and whatever has been built so far is returned, possibly an empty
	 * array; filter names are passed through i18n, so they may be resource keys.
	 */
	public JSONArray getCustomFilterList(String module,Long userId) {
		JSONArray jsonAry =new JSONArray();
		try {
			Map<String,String> customFilterMap = this.getFilterAsMap(module);
			for(Object key : customFilterMap.keySet()) {
				String filterId = (String) key;
				JSONObject json = new JSONObject();
				json.put("id", filterId);
				json.put("name", SDPAPIUtil.getI18NString(customFilterMap.get(filterId)));
				jsonAry.put(json);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occurred While getting the custom filter list", e);
		}
		return jsonAry;
	}
	
	/**
	 * Selects the rows for this module that are either public or created or updated by the current
	 * user, excluding advanced-search rows. LinkedHashMap keeps the row order. The module
	 * implementation may replace the map, and a null result keeps the database map.
	 */
	public Map<String,String> getFilterAsMap(String module) throws Exception {
		Map<String,String> filterMap = new LinkedHashMap<String,String>();
		DataObject filterDO = this.getFilterDO();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Criteria crit1 = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"),module,QueryConstants.EQUAL);
		Criteria crit2 = new Criteria(Column.getColumn("CustomFilterDetails", "ISPUBLIC"),true,QueryConstants.EQUAL);
		crit2 = crit2.or(new Criteria(Column.getColumn("CustomFilterDetails", "UPDATEDBY"),userId,QueryConstants.EQUAL));
		crit2 = crit2.or(new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"),userId,QueryConstants.EQUAL));
		Criteria crit3 = new Criteria(Column.getColumn("CustomFilterDetails", "ISADVANCEDSEARCH"),false,QueryConstants.EQUAL);
		// Evaluated as module AND (public OR updatedBy OR createdBy) AND not-advanced-search,
		// because crit2 was built as an OR group before being ANDed.
		for(Iterator itr= filterDO.getRows("CustomFilterDetails",crit1.and(crit2).and(crit3));itr.hasNext();) {
			Row row = (Row)itr.next();
			filterMap.put(row.get("FILTERID").toString(), row.get("FILTERNAME").toString());
		}
		LinkedHashMap<String, String> dynamicFilterMap = getModuleInstance(module).finaliseFiltersListForUser((LinkedHashMap<String, String>) filterMap, userId);
		if(dynamicFilterMap == null){
			return filterMap;
		}
		return dynamicFilterMap;
	}
	
	/**
	 * The filter is always resolved for the user of the current request, not for a user passed in.
	 */
	public Object getDynamicFilterCriteria(JSONObject filterDetails,String module) throws Exception {
		return getModuleInstance(module).getDynamicFilterCriteria(filterDetails,ServiceDeskUtil.getInstance().getUserId());
	}
	
	/**
	 * Matches on exact name and module; if the lookup fails for any reason, including finding no
	 * row, the exception is swallowed and null is returned.
	 */
	public String getFilterIDFromName(String module,String filterName) {
		String filterID = null;
		try {
			DataObject filterDO = this.getFilterDO();
			Criteria crit = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERNAME"),filterName,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"),module,QueryConstants.EQUAL));
			Row row = filterDO.getRow("CustomFilterDetails",crit);
			filterID = row.get("FILTERID").toString();
		}catch(Exception e) {
				
		}
		return filterID;
	}
	
	public JSONArray getCriteriaFieldDetails(String module) throws Exception{

		Entity entity = Entity.getByName(module);
		JSONObject inputJson = new JSONObject();
		inputJson.put("for", "list_view_filter");
		// Asks the module's metainfo operation with "for" set to list_view_filter, so only fields
		// offered for filtering come back, keyed by field name.
		APIRequest apiRequest=SDPAPIUtil.invokeAPICall(module, null, EntityOperation.GET, inputJson, null, "metainfo", true, null);
		JSONObject fieldsObject = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");

		Map<String, ArrayList<Field>> groupFieldsMap = EntityFields.getGroupFieldsWithGroupName(entity);

		String fieldName;
		Field field;
		JSONObject fieldMeta;
		JSONArray returnArr = new JSONArray();
		Iterator<String> fields=fieldsObject.keys();
		while(fields.hasNext()) {

			fieldName = fields.next();
			fieldMeta = fieldsObject.getJSONObject(fieldName);
			field = EntityFields.getFieldByName(entity, fieldName);
			// A group holder is replaced by its member fields, taken in the entity's group order;
			// a member is emitted only if the holder's metadata lists it under "fields".
			if(field.isGroupHolder()) {
				ArrayList<Field> groupFields = groupFieldsMap.get(fieldName);
				for(Field groupField1 : groupFields) {
					if(fieldMeta.has("fields")) {
						JSONObject groupFieldsMetaJson = fieldMeta.getJSONObject("fields");
						if(groupFieldsMetaJson.has(groupField1.getName())) {	
							JSONObject groupFieldMeta = groupFieldsMetaJson.getJSONObject(groupField1.getName());				
							putInFieldJson(returnArr, module, groupField1, groupFieldMeta);
						}				
					}
				}
			}
			else {
				putInFieldJson(returnArr, module, field, fieldMeta);
			}
		}

		return returnArr;
	}

	/**
	 * Non-udf fields give at most one entry. A udf field is expanded into one entry per key under
	 * its "fields" metadata, each resolved to its Field through the holder's dynamic-field map.
	 */
	private void putInFieldJson(JSONArray jsonArray,String module, Field field,JSONObject fieldMeta) throws Exception {
		String fieldType = fieldMeta.getString("type");
		if(!"udf".equals(fieldType)) {
			JSONObject json = this.getFilterFieldJSON(module, field, fieldMeta);
			if(json != null) {
				jsonArray.put(json);
			}
		}else {
			JSONObject udfJson = fieldMeta.getJSONObject("fields");
			Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
			Iterator<String> keys = udfJson.keys();
			while(keys.hasNext()) {
				String udfFieldName = keys.next();
				JSONObject udfFieldMeta = udfJson.getJSONObject(udfFieldName);
				Field udfField = udfFields.get(udfFieldName);
				JSONObject json = this.getFilterFieldJSON(module, udfField, udfFieldMeta);
				if(json != null) {
					jsonArray.put(json);
				}
			}
		}
	}

	/**
	 * Returns null, so the field is skipped, when the metadata has no display_name. A dynamic
	 * field is named as holder.field, for example holder h and field f become "h.f", and
	 * project_members is addressed through its user sub-field.
	 */
	private JSONObject getFilterFieldJSON(String module,Field field,JSONObject fieldMetaJSON) throws Exception {
		if(!fieldMetaJSON.has("display_name")) {
			return null;
		}
		JSONObject json = new JSONObject();
		String fieldName = field.getName();
		if(field.isDynamicField()) {
			fieldName = ((DynamicField)field).getUdfHolder().getName()+"."+fieldName;
		}
		else if("project_members".equals(fieldName)) {
			fieldName="project_members.user";
		}
		json.put("field",fieldName);
		json.put("display_value",fieldMetaJSON.getString("display_name"));
		// Values are computed before the type because getFieldType turns any field that has a
		// value list into a select.
		json.put("values", this.getAllowedValuesForField(field,module));
		String fieldType = fieldMetaJSON.getString("type");
		json.put("field_type", getFieldType(field, fieldType,json.opt("values")));
		return json;
	}

	/**
	 * Maps API types to editor types. A lookup to an HREF_MAP entity becomes "#HREF", any other
	 * lookup becomes "select", and a non-lookup selectable field becomes "select". Otherwise
	 * string or html becomes "text", datetime becomes "date" and int becomes "long"; other types
	 * pass through unchanged. Non-null values then force "select" unless the type is "#HREF", so
	 * an int field with dynamic values ends up as "select".
	 */
	private String getFieldType(Field field,String fieldType,Object values) {
		if(fieldType.equals("lookup")) {
			if(HREF_MAP.containsKey(field.getRefEntityName())) {
				fieldType = "#HREF";
			}else {
				fieldType = "select";
			}
		}else{
			if(field.isSelectable()) {
				fieldType = "select";
			}else if(fieldType.equals("string") || fieldType.equals("html")) {
				fieldType= "text";
			}else if(fieldType.equals("datetime")) {
				fieldType = "date";
			}else if(fieldType.equals("int")) {
				fieldType = "long";
			}
		}
		if(values != null && !"#HREF".equals(fieldType)) {
			fieldType = "select";
		}
		return fieldType;
	}

	/**
	 * Values come from three sources. An HREF entity gets its servlet URL with "&entity=<module>"
	 * appended and is returned at once, skipping module dynamic values. A lookup or selectable udf
	 * field is fetched page by page. The module's getDynamicValues are then merged in.
	 */
	private Object getAllowedValuesForField(Field field,String module) {
		Object returnObj =null;
		if(field.getRefEntityName() != null && HREF_MAP.containsKey(field.getRefEntityName())) {
			returnObj = HREF_MAP.get(field.getRefEntityName())+"&entity="+module;
			return returnObj;
		}
		else {
			if(field.getRefEntityName() != null || (field.isDynamicField() && field.isSelectable()) ){
				JSONObject listInfo = new JSONObject().put("row_count",100);
				listInfo.put("start_index",1);
				JSONObject input = new JSONObject().put("list_info",listInfo);
				boolean isUdf = field.isDynamicField() && field.isSelectable();
				String operationName = isUdf ? "udf_allowed_values" : "allowed_values";
				JSONArray allowedValues = new JSONArray();
				try {
					// Pages hold 100 rows and are capped at 10 requests, so at most 1000 values
					// are fetched; start_index advances from the response's own value, for example
					// 1, 101, 201, until has_more_rows is false.
					for(int i=0; i<10; i++) {
						NavigationInfo navInfo = new NavigationInfo(field.getEntity(), null, field, null);
						// Selectable udf fields are queried through the udf_field entity with the
						// udf_allowed_values operation; other fields are queried through their
						// referenced entity, and the result array is keyed by the field's name.
						APIRequest request = SDPAPIUtil.invokeAPICall(isUdf ? "udf_field" : field.getRefEntityName(), null, EntityOperation.GET, input, navInfo, operationName, null, true, true, false, null, true, null);
						JSONObject resultObj = request.result.er.getResultJSON(EntityOperation.GET);
						JSONArray temp = resultObj.getJSONArray(field.getName());
						int len = temp.length();
						for(int index=0; index<len; index++) {
							JSONObject obj = temp.optJSONObject(index);
							allowedValues.put(obj);
						}
						boolean fetchMore = resultObj.getJSONObject("list_info").optBoolean("has_more_rows");
						if(!fetchMore) {
							break;
						}
						int next = resultObj.getJSONObject("list_info").getInt("start_index")+100;
						listInfo.put("start_index",next);
					}
					returnObj = allowedValues;
				}
				catch(Exception ex) {
					logger.severe(ex.getMessage());
				}
			}
		}
		CustomFilterModuleInterface instance = getModuleInstance(module);
		JSONArray addlAllowedValues = instance.getDynamicValues(field);
		// If a fetched array exists and dynamic values are present, they are appended to it, even
		// when it is empty. With no array, non-empty dynamic values are returned alone. Otherwise
		// returnObj is returned, which may be null or the fetched array.
		if(returnObj != null && returnObj instanceof JSONArray && addlAllowedValues != null) {
			putAllinJSONArray((JSONArray)returnObj, addlAllowedValues);
		}else if(addlAllowedValues != null && addlAllowedValues.length()>0) {
			return addlAllowedValues;
		}
		return returnObj;
	}

	/**
	 * Appends in order and changes allowedValues in place.
	 */
	private void putAllinJSONArray(JSONArray allowedValues,JSONArray addlAllowedValues) {
		for(int i=0;i < addlAllowedValues.length();i++) {
			allowedValues.put(addlAllowedValues.get(i));
		}
	}

	/**
	 * Combines the field details with the public-filter permission into one payload for the filter
	 * editor.
	 */
	public JSONObject getAllowedValues(String module,Long userId) throws Exception {
		JSONObject allowedValues = new JSONObject();
		allowedValues.put("criteria_field_details", this.getCriteriaFieldDetails(module));
		allowedValues.put("can_create_public", this.isAllowedToCreatePublicFilter(userId,module));
		return allowedValues;
	}
	/**
	 * Service desk builds read CustomFilterSDPModuleMapper.properties and other builds read
	 * CustomFilterAEModuleMapper.properties. properties is assigned before the load, so a failed
	 * load leaves it empty and is not retried, and every module then falls back to
	 * DefaultFilterImpl. A module without a key also gets DefaultFilterImpl.
	 */
	private String getClassName(String module) throws IOException 
	{ 
		if(properties==null)
		{
			FileInputStream fileInput = null;
			try
			{
				String path=ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"conf"+File.separator;
				properties=new Properties();
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
				{
				
				fileInput = new FileInputStream(new File(path+"CustomFilterSDPModuleMapper.properties"));
				}
				else
				{
					
					fileInput = new FileInputStream(new File(path+"CustomFilterAEModuleMapper.properties"));
				}
				properties.load(fileInput);
			}
			catch(Exception e) 
	   	  	{ 
				 logger.log(Level.FINE,"Error Occurred while getting className"); 
				 e.printStackTrace();
			}
			finally
			{
				// Closing happens in finally so the stream is released even after a failed load;
				// an IOException from close propagates to the caller.
				if(fileInput != null)
				{
					fileInput.close();
				}
			}	
		}
		String className = properties.getProperty(module);
		if(className ==null)
		{
				  className="com.calvodex.servicedesk.customfilter.module.DefaultFilterImpl";
		}
		return className;
		
	} 

	/**
	 * The whole check-and-create runs under the class lock, so each module's implementation is
	 * built at most once. The class must have a public constructor taking an Entity. Any failure
	 * is logged at FINE, and null is returned because nothing was cached.
	 */
	public CustomFilterModuleInterface getModuleInstance(String module) { 
		synchronized(CustomFilterUtil.class) {
			try {
				if(!instances.containsKey(module))
			 	{
					Class impl=Class.forName(getClassName(module));
					Constructor constructor=impl.getConstructor(Entity.class);
					Entity entity=Entity.getByName(module);
				 	instances.put(module,  (CustomFilterModuleInterface)constructor.newInstance(entity));
			 	}
			}
			catch(Exception e) 
			{
				logger.log(Level.FINE,"Error Occurred while getting className");
				e.printStackTrace();
			}
			return this.instances.get(module); 
		}
	}
	/**
	 * An unknown placeholder yields a null key, which is passed straight to getI18NString.
	 */
	public String getI18NValueForPlaceHolders(String placeholder){
		return SDPAPIUtil.getI18NString(I18N_MAP.get(placeholder));
	}	
}

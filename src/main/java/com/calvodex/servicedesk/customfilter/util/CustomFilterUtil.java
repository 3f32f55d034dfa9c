/*
 * Permission checks, filter lookup and filter-editor metadata for list-view custom filters, where
 * each module's rules come from a CustomFilterModuleInterface implementation. The implementation
 * class is named in a properties file, created by reflection with the module's Entity and cached
 * per module name in shared static state. Stored filters are read from a cached copy of the
 * CustomFilterDetails table and narrowed in memory to the ones the current user may see. Filter
 * criteria JSON becomes a query Criteria through the entity's rule parser. The criteria field list
 * walks the module's metainfo to build, for each field, its name, label, allowed values and editor
 * type.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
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
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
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

/**
 * Every field is static, so all callers share the same module implementations, properties and
 * cached lookup tables whichever instance they use.
 */
public class CustomFilterUtil {
    private static Logger logger = Logger.getLogger(CustomFilterUtil.class.getName());

    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static CustomFilterUtil filterUtil = null;
    /**
     * Maps module name to implementation class name. It is read from a file only on the first
     * getClassName call, and after that only this object is consulted.
     */
    private static Properties properties  = null;
    /**
     * One module implementation per module name. Entries are added only inside getModuleInstance
     * while it holds the class lock.
     */
    private static HashMap<String,CustomFilterModuleInterface> instances = new HashMap<>();

    /**
     * Referenced entity names whose values the filter editor fetches from a servlet URL instead of
     * an inline list. getAllowedValuesForField appends "&entity=<module>" to the URL, and
     * getFieldType gives lookups to these entities the type "#HREF".
     */
    private static final Map<String,String> HREF_MAP  = new HashMap<>();
    /**
     * Placeholder keys mapped to i18n keys, used by getI18NValueForPlaceHolders. "logged_in_user"
     * and "current_user" share one key.
     */
    private static final Map<String, String> I18N_MAP = new HashMap<String, String>();
    /**
     * Field name mapped to the placeholder values offered for it. Each key used in these lists
     * also has an entry in I18N_MAP, so each one can be translated. Arrays.asList gives fixed-size
     * lists, so adding to an entry throws.
     */
    public static final Map<String, List<String>> PLACEHOLDERS = new HashMap<String, List<String>>();
    static {

        HREF_MAP.put("user", "/servlet/Select2Servlet?module=customfilter_user");
        HREF_MAP.put("department", "/servlet/Select2Servlet?params={module:customfilter_department}&module=customfilter_department");
        HREF_MAP.put("support_group", "/servlet/Select2Servlet?params={module:customfilter_supportGroup}&module=customfilter_supportGroup");
        HREF_MAP.put("technician", "/servlet/Select2Servlet?module=customfilter_technician");
        HREF_MAP.put("site", "/servlet/Select2Servlet?params={module:customfilter_site}&module=customfilter_site");
        HREF_MAP.put("project_member", "/servlet/Select2Servlet?module=customfilter_user");

        I18N_MAP.put("is_pending", "sdp.common.allpending");
        I18N_MAP.put("is_completed", "sdp.common.allcompleted");
        I18N_MAP.put("is_cancelled", "sdp.common.cancelled");
        I18N_MAP.put("approved", "sdp.common.status.approved");
        I18N_MAP.put("unapproved", "sdp.common.status.unapproved");
        I18N_MAP.put("my_group", "sdp.requests.listview.allmyqueues");
        I18N_MAP.put("my_site", "sdp.common.site.allmysite");
        I18N_MAP.put("none", "common.none");
        I18N_MAP.put("my_department", "sdp.common.department.mydepartment");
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
        I18N_MAP.put("current_user", "sdp.common.loggedinuser");

        PLACEHOLDERS.put("user", Arrays.asList("logged_in_user", "none"));
        PLACEHOLDERS.put("technician", Arrays.asList("logged_in_user", "none"));
        PLACEHOLDERS.put("department", Arrays.asList("my_department", "none"));
        PLACEHOLDERS.put("site", Arrays.asList("my_site","none"));
        PLACEHOLDERS.put("project_type", Arrays.asList("none"));
        PLACEHOLDERS.put("support_group", Arrays.asList("my_group", "none"));
        PLACEHOLDERS.put("project_status", Arrays.asList("is_pending", "is_completed"));
        PLACEHOLDERS.put("priority", Arrays.asList("none"));
        PLACEHOLDERS.put("task_type", Arrays.asList("none"));
        PLACEHOLDERS.put("status", Arrays.asList("is_pending", "is_completed"));
        PLACEHOLDERS.put("type", Arrays.asList("none"));
        PLACEHOLDERS.put("change_type", Arrays.asList("none"));
        PLACEHOLDERS.put("urgency", Arrays.asList("none"));
        PLACEHOLDERS.put("change_closure_code", Arrays.asList("none"));
        PLACEHOLDERS.put("queue", Arrays.asList("my_group", "none"));
        PLACEHOLDERS.put("item", Arrays.asList("none"));
        PLACEHOLDERS.put("workflow", Arrays.asList("none"));
        PLACEHOLDERS.put("impact", Arrays.asList("none"));
        PLACEHOLDERS.put("service_category", Arrays.asList("none"));
        PLACEHOLDERS.put("reason_for_change", Arrays.asList("none"));
        PLACEHOLDERS.put("risk", Arrays.asList("none"));
        PLACEHOLDERS.put("category", Arrays.asList("none"));
        PLACEHOLDERS.put("subcategory", Arrays.asList("none"));

    }
    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private CustomFilterUtil(){

    }
    public static CustomFilterUtil getInstance(){
        if(filterUtil == null){
            filterUtil = new CustomFilterUtil();
        }
        return filterUtil;
    }

    /**
     * is_public is unboxed, so it must not be null. A public filter only needs
     * CREATE_PUBLIC_FILTER permission, and the module's ADD_FILTER check is skipped for it. A
     * private filter is checked with ADD_FILTER and no bean.
     */
    public boolean isAllowedToAddFilter(Long userId, String module, Boolean is_public){
        CustomFilterModuleInterface moduleInstance = getModuleInstance(module);
        Boolean isAllowed;
        if(is_public){
            isAllowed = isAllowedToCreatePublicFilter(userId, module);
        }
        else {
            isAllowed = moduleInstance.isUserPermitted(userId, FilterOperation.ADD_FILTER, null);
        }
        return isAllowed;
    }

    /** Whether the user may add a filter of his own (not a public one) to the module. */
    public boolean isAllowedToAddFilter(Long userId, String module) {
        return isAllowedToAddFilter(userId, module, false);
    }

    /** Whether the module has the feature "custom_views" (filters shared with chosen users and groups). */
    public static boolean isCustomViewFeatureEnabled(String module) {
        com.calvodex.servicedesk.v3api.entity.SDModule moduleDetail = com.calvodex.servicedesk.v3api.utils.SDModuleUtil.getModuleDetails(module);
        return moduleDetail != null && moduleDetail.isFeatureEnabled("custom_views");
    }

    /** Whether the module has the feature "preferred_columns" (a filter keeps the columns its list shows). */
    public static boolean isPreferredColumnsEnabled(String module) {
        com.calvodex.servicedesk.v3api.entity.SDModule moduleDetail = com.calvodex.servicedesk.v3api.utils.SDModuleUtil.getModuleDetails(module);
        return moduleDetail != null && moduleDetail.isFeatureEnabled("preferred_columns");
    }

    /**
     * The module's custom views configuration in metadata (module_details.features.custom_views)
     * takes whether this user may add filters and make them public.
     */
    public void modifyCustomViewConfigurationsForModule(APIRequest apiRequest, JSONObject metadata) {
        // Each level is read with opt, so a missing module_details, features, custom_views or
        // configuration object leaves configuration null. The metadata is then returned unchanged.
        JSONObject features = metadata.optJSONObject("module_details") == null ? null : metadata.getJSONObject("module_details").optJSONObject("features");
        JSONObject customViews = features == null ? null : features.optJSONObject("custom_views");
        JSONObject configuration = customViews == null ? null : customViews.optJSONObject("configuration");
        if(configuration == null){
            return;
        }
        String module = apiRequest.entity.getName();
        // can_add_filter reports the private-filter permission, because is_public is passed as
        // false.
        configuration.put("can_add_filter", isAllowedToAddFilter(apiRequest.userId, module, false));
        configuration.put("can_create_public", isAllowedToCreatePublicFilter(apiRequest.userId, module));
    }

    /**
     * Delegates to the module implementation with no bean, so the answer depends only on the user
     * and the module.
     */
    public boolean isAllowedToCreatePublicFilter(Long userId, String module) {
        CustomFilterModuleInterface moduleInstance = getModuleInstance(module);
        return moduleInstance.isUserPermitted(userId, FilterOperation.CREATE_PUBLIC_FILTER, null);
    }

    /**
     * Both checks must pass. When is_public is true, the public-filter permission is tried first,
     * and UPDATE_FILTER is asked only if it passes. When is_public is false, only UPDATE_FILTER
     * against the stored bean decides.
     */
    public boolean isAllowedToUpdateFilter(Long userId, String module, EntityBeanObject oldBean, Boolean is_public){
        Boolean isAllowed = true;
        CustomFilterModuleInterface moduleInstance = getModuleInstance(module);
        if(is_public){
            isAllowed = isAllowedToCreatePublicFilter(userId, module);
        }
        if(isAllowed){
            isAllowed = moduleInstance.isUserPermitted(userId, FilterOperation.UPDATE_FILTER, oldBean);
        }
        return isAllowed;
    }

    /**
     * The decision rests with the module implementation, which gets the stored bean so it can look
     * at the filter's owner or its other fields.
     */
    public boolean isAllowedToDeleteFilter(Long userId, String module, EntityBeanObject oldBean){
        CustomFilterModuleInterface moduleInstance = getModuleInstance(module);
        return moduleInstance.isUserPermitted(userId, FilterOperation.DELETE_FILTER, oldBean);
    }

    /**
     * Same delegation as delete, but with VIEW_FILTER and the bean being viewed.
     */
    public boolean isAllowedToViewFilter(Long userId, String module, EntityBeanObject bean){
        CustomFilterModuleInterface moduleInstance = getModuleInstance(module);
        return moduleInstance.isUserPermitted(userId, FilterOperation.VIEW_FILTER, bean);
    }

    /**
     * Loads the stored filter through the list_view_filter entity, then takes its "module" and
     * "criteria" values to build the Criteria. A missing "criteria" array makes getJSONArray
     * throw.
     */
    public Criteria getFilterCriteria(Long filterId, SelectQuery query) throws Exception{
        Entity filterEntity = Entity.getByName("list_view_filter");
        JSONObject listBean = SDPAPIUtil.getRefEntityPartialData(filterEntity,filterId);
        String module = listBean.get("module").toString();
        JSONArray criteriaJSON = listBean.getJSONArray("criteria");
        return getFilterCriteria(module,criteriaJSON,query);
    }

    /**
     * The criteria array is parsed into a Rule validated against the module's entity. The Rule is
     * then converted with the entity's handler, which must be a DefaultEntityHandler or the cast
     * throws, and with the caller's query. A null or empty array returns null, which means the
     * filter adds no condition.
     */
    public Criteria getFilterCriteria(String module, JSONArray criteriaJSON, SelectQuery query) throws Exception {
        Entity entity = Entity.getByName(module);
        DefaultEntityHandler referredEntityHandler = (DefaultEntityHandler)entity.getHandlerInstance();
        if(criteriaJSON != null && criteriaJSON.length() > 0){
            Rule searchRule = RuleParser.getRule(criteriaJSON, new EntityRuleValidator(entity, null));
            return searchRule.getAsCriteria(new AbstractEntityHandler.EntityCriteriaRuleConvertor(referredEntityHandler, entity, query, null));
        }
        return null;
    }

    /**
     * Holds the whole CustomFilterDetails table for all modules, sorted by FILTERID ascending. The
     * cache entry is registered against that table name. The first call fills the cache from the
     * database, and later calls reuse that object.
     */
    public DataObject getFilterDO() throws Exception{
        DataObject filterDO = (DataObject)CacheUtil.getFromCache("LISTVIEW_FILTER_DATA");
        if(filterDO == null){
            SelectQuery sql = new SelectQueryImpl(Table.getTable("CustomFilterDetails"));
            sql.addSelectColumn(new Column("CustomFilterDetails", "*"));
            sql.addSortColumn(new SortColumn(Column.getColumn("CustomFilterDetails","FILTERID"),true));
            filterDO = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("LISTVIEW_FILTER_DATA",filterDO, Arrays.asList("CustomFilterDetails"));
        }
        return filterDO;
    }

    /**
     * Each entry holds the filter id and its translated name, because stored names may be i18n
     * keys. Any failure is logged, and the entries added before the failure are returned.
     */
    public JSONArray getCustomFilterList(String module, Long userId){
        JSONArray jsonAry = new JSONArray();
        try {
            Map<String, String> customFilterMap = getFilterAsMap(module);
            // The map keeps the order given by getFilterAsMap, so the list comes out in that order
            // too.
            for (Object key : customFilterMap.keySet()) {
                String filterId = (String) key;
                JSONObject json =  new JSONObject();
                json.put("id",filterId);
                json.put("name",SDPAPIUtil.getI18NString(customFilterMap.get(filterId)));
                jsonAry.put(json);
            }
        } catch (Exception e){
            // Errors are logged with their details, and callers may get an empty or partial list.
            logger.log(Level.SEVERE,"Error Occurred While getting the custom filter list",e);
        }
        return jsonAry;
    }

    /**
     * The current user comes from ServiceDeskUtil, not from a parameter. A row is kept when its
     * module matches, it is public or the user created or last updated it, and it is not an
     * advanced search. The module's scoping criteria are merged into this condition, and it is
     * evaluated in memory against the cached table.
     */
    public Map<String,String> getFilterAsMap(String module) throws Exception{
        Map<String,String> filterMap = new LinkedHashMap<>();
        DataObject filterDO= getFilterDO();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria crit1 = new Criteria(Column.getColumn("CustomFilterDetails","FILTERMODULE"),module, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("CustomFilterDetails","ISPUBLIC"), true, QueryConstants.EQUAL);
        crit2 = crit2.or(new Criteria(Column.getColumn("CustomFilterDetails","UPDATEDBY"), userId,QueryConstants.EQUAL));
        crit2 = crit2.or(new Criteria(Column.getColumn("CustomFilterDetails","CREATEDBY"), userId,QueryConstants.EQUAL));
        Criteria crit3 = new Criteria(Column.getColumn("CustomFilterDetails","ISADVANCEDSEARCH"), false, QueryConstants.EQUAL);
        crit1 = crit1.and(crit2).and(crit3);
        Criteria crit = getModuleInstance(module).getScopingCriteria(userId);
        crit1 = SDPAPIUtil.mergeCriteria(crit, crit1);
        Iterator itr = filterDO.getRows("CustomFilterDetails",crit1);
        while(itr.hasNext()){
            Row row = (Row)itr.next();
            // LinkedHashMap insertion keeps the cached FILTERID order, from id to stored name.
            filterMap.put(row.get("FILTERID").toString(),row.get("FILTERNAME").toString());
        }
        // The cast holds because filterMap was built as a LinkedHashMap. The module may return a
        // replacement map with filters added or removed, and a null return keeps the map built
        // here.
        LinkedHashMap<String,String> dynamicFilterMap = getModuleInstance(module).finaliseFiltersListForUser((LinkedHashMap<String, String>) filterMap,userId);
        if(dynamicFilterMap == null){
            return filterMap;
        }
        return dynamicFilterMap;
    }

    /**
     * Passes the filter details and the current user id to the module implementation, which
     * decides what the returned object holds.
     */
    public Object getDynamicFilterCriteria(JSONObject filterDetails, String module) throws Exception {
        return getModuleInstance(module).getDynamicFilterCriteria(filterDetails,ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Finds a filter by internal name within one module in the cached table. Any exception inside
     * the try leaves filterID null, including a failed lookup.
     */
    public String getFilterIDFromName(String module, String internalName){
        String filterID = null;
        try {
            DataObject filterDO = getFilterDO();
            Criteria crit = new Criteria(Column.getColumn("CustomFilterDetails","INTERNALNAME"),internalName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("CustomFilterDetails","FILTERMODULE"),module, QueryConstants.EQUAL));
            Row row = filterDO.getRow("CustomFilterDetails",crit);
            filterID = row.get("FILTERID").toString();
        } catch (Exception e){
            // no stored filter found; falls back to the default below
        }
        // The module's "all" list has no stored row, so for module "change" the name "all_changes"
        // resolves to "0". Any other unmatched name returns null.
        if(filterID == null && internalName.equals("all_" + module + "s")){
            return "0";
        }
        return filterID;
    }

    /**
     * Asks the module's own GET metainfo operation, with "for" set to "list_view_filter", for the
     * fields the filter editor may use. Plain fields are added as they are. A group holder is
     * replaced by those of its member fields that have their own entry in the holder's nested
     * "fields" meta, and the holder itself is never added.
     */
    public JSONArray getCriteriaFieldDetails(String module) throws Exception {
        Entity entity = Entity.getByName(module);
        JSONObject inputJson = new JSONObject();
        inputJson.put("for", "list_view_filter");
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall(module, null, EntityOperation.GET, inputJson, null, "metainfo", true, null, false, null);
        JSONObject fieldsObject = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
        Map<String, ArrayList<Field>> groupFieldsMap = EntityFields.getGroupFieldsWithGroupName(entity);
        JSONArray returnArr = new JSONArray();
        Iterator<String> fields = fieldsObject.keys();
        while (fields.hasNext()){
            String fieldName = fields.next();
            JSONObject fieldMeta = fieldsObject.getJSONObject(fieldName);
            Field field = EntityFields.getFieldByName(entity,fieldName);
            // Member fields come from the entity's group map, but only members that the metainfo
            // also describes are added.
            if(field.isGroupHolder()){
                ArrayList<Field> groupFields = groupFieldsMap.get(fieldName);
                for(Field groupField : groupFields){
                    if(fieldMeta.has("fields")){
                        JSONObject groupFieldsMetaJson = fieldMeta.getJSONObject("fields");
                        if(groupFieldsMetaJson.has(groupField.getName())){
                            JSONObject groupFieldMeta = groupFieldsMetaJson.getJSONObject(groupField.getName());
                            putInFieldJson(returnArr,module,groupField,groupFieldMeta);
                        }
                    }
                }
                continue;
            }
            putInFieldJson(returnArr,module,field,fieldMeta);
        }
        return returnArr;
    }

    /**
     * A "udf" meta entry stands for a set of user-defined fields. Its nested "fields" object names
     * each one, each name is resolved through UDFValueHandler, and each resolved field is added on
     * its own. An entry that getFilterFieldJSON rejects is skipped.
     */
    private void putInFieldJson(JSONArray jsonArray, String module, Field field, JSONObject fieldMeta) throws Exception {
        String fieldType = fieldMeta.getString("type");
        if (!"udf".equals(fieldType)){
            JSONObject json = getFilterFieldJSON(module, field, fieldMeta);
            if(json != null){
                jsonArray.put(json);
            }
        }else{
            JSONObject udfJson = fieldMeta.getJSONObject("fields");
            Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
            Iterator<String> keys = udfJson.keys();
            while (keys.hasNext()){
                String udfFieldName = keys.next();
                JSONObject udfFieldMeta = udfJson.getJSONObject(udfFieldName);
                Field udfField = udfFields.get(udfFieldName);
                JSONObject json = getFilterFieldJSON(module, udfField, udfFieldMeta);
                if(json != null){
                    jsonArray.put(json);
                }
            }
        }

    }

    /**
     * A field whose meta has no display_name returns null and is left out of the editor. Dynamic
     * fields are named "<holder>.<field>", so a UDF "u1" under holder "h" becomes "h.u1".
     * "members" is sent as "members.user".
     */
    private JSONObject getFilterFieldJSON(String module, Field field, JSONObject fieldMetaJSON) throws Exception {
        if ( !fieldMetaJSON.has("display_name")){
            return null;
        }
        JSONObject json = new JSONObject();
        String fieldName = field.getName();
        if(field.isDynamicField()){
            fieldName = ((DynamicField)field).getUdfHolder().getName()+"."+fieldName;
        }
        else if ("members".equals(fieldName)) {
            fieldName = "members.user";
        }
        json.put("field",fieldName);
        json.put("display_value", fieldMetaJSON.getString("display_name"));
        json.put("values",getAllowedValuesForField(field,module));
        String fieldType = fieldMetaJSON.getString("type");
        // The type is computed after "values" is set, because any non-null values change the type
        // to select.
        json.put("field_type", getFieldType(field,fieldType,json.opt("values")));
        return json;
    }

    /**
     * A lookup gives "#HREF" when its referenced entity is in HREF_MAP and "select" otherwise.
     * Selectable fields give select, string and html give text, datetime gives date, and int gives
     * long. Any other type passes through unchanged. Non-null values then force select, except for
     * "#HREF", whose values are a URL string.
     */
    private String getFieldType(Field field, String fieldType, Object values) {
        if(fieldType.equals("lookup")){
            if(HREF_MAP.containsKey(field.getRefEntityName())){
                fieldType = "#HREF";
            }else {
                fieldType = "select";
            }
        }else if(field.isSelectable()){
            fieldType = "select";
        }else if(fieldType.equals("string") || fieldType.equals("html")){
            fieldType = "text";
        }else if(fieldType.equals("datetime")){
            fieldType = "date";
        }else if(fieldType.equals("int")){
            fieldType = "long";
        }
        if(values != null && !"#HREF".equals(fieldType)){
            fieldType = "select";
        }
        return fieldType;
    }

    /**
     * There are three sources of values. A referenced entity in HREF_MAP returns its servlet URL
     * at once, and no module values are added. A reference field or selectable UDF has its values
     * fetched in pages. The module's dynamic values are then appended or used alone.
     */
    private Object getAllowedValuesForField(Field field, String module) {
        Object returnObj = null;
        if(field.getRefEntityName() != null && HREF_MAP.containsKey(field.getRefEntityName())){
            returnObj = HREF_MAP.get(field.getRefEntityName())+"&entity="+module;
            return returnObj;
        }
        if(field.getRefEntityName() != null || (field.isDynamicField() && field.isSelectable())){
            // Pages hold 100 rows each, and start_index begins at 1.
            JSONObject listInfo =   new JSONObject().put("row_count",100);
            listInfo.put("start_index",1);
            JSONObject input = new JSONObject().put("list_info",listInfo);
            boolean isUdf = field.isDynamicField() && field.isSelectable();
            String operationName = "allowed_values";
            JSONArray allowedValues = new JSONArray();
            try {
                // At most 10 pages, so at most 1000 values are fetched. A response with
                // start_index 1 and has_more_rows true sets the next request's start_index to 101.
                // The loop stops as soon as has_more_rows is false or absent.
                for(int i = 0; i < 10; i++) {
                    NavigationInfo navInfo = new NavigationInfo(field.getEntity(), null,field, null);
                    // A field with no referenced entity is queried through the "option" entity,
                    // which is the selectable UDF case. The navigation info ties the request to
                    // this field of its owning entity.
                    APIRequest request = SDPAPIUtil.invokeAPICall(field.getRefEntity() == null ? "option" : field.getRefEntityName(), null, EntityOperation.GET, input, navInfo, operationName, null,true, true, false, null, true, null, false);
                    JSONObject resultObj = request.result.er.getResultJSON(EntityOperation.GET);
                    // The values are read from the array named after the field. A missing array
                    // throws, and the catch below handles it.
                    JSONArray temp = resultObj.getJSONArray(field.getName());
                    int len = temp.length();
                    for (int index = 0; index < len; index++) {
                        JSONObject obj = temp.optJSONObject(index);
                        allowedValues.put(obj);
                    }
                    boolean fetchMore = resultObj.getJSONObject("list_info").optBoolean("has_more_rows");
                    if(fetchMore){
                        int next = resultObj.getJSONObject("list_info").getInt("start_index") + 100;
                        listInfo.put("start_index",next);
                    }else{
                        break;
                    }
                }
                returnObj = allowedValues;
            }catch (Exception ex){
                logger.severe(ex.getMessage());
            }
        }
        CustomFilterModuleInterface instance = getModuleInstance(module);
        JSONArray addlAllowedValues = instance.getDynamicValues(field);
        // When pages were fetched, the module's extra values are appended to that same array. When
        // nothing was fetched, a non-empty extra array is returned on its own. An empty or null
        // extra array leaves returnObj as it is.
        if(returnObj != null && returnObj instanceof JSONArray && addlAllowedValues != null){
            putAllinJSONArray((JSONArray) returnObj,addlAllowedValues);
        }
        else if(addlAllowedValues != null && addlAllowedValues.length() > 0){
            return addlAllowedValues;
        }
        return returnObj;
    }

    /**
     * Appends in order and changes allowedValues in place.
     */
    private void putAllinJSONArray(JSONArray allowedValues, JSONArray addlAllowedValues) {
        for(int i=0; i < addlAllowedValues.length(); i++){
            allowedValues.put(addlAllowedValues.get(i));
        }
    }

    /**
     * Builds the filter editor's data: the criteria field list, plus whether this user may create
     * public filters.
     */
    public JSONObject getAllowedValues(String module, Long userId) throws Exception {
        JSONObject allowedValues = new JSONObject();
        allowedValues.put("criteria_field_details",getCriteriaFieldDetails(module));
        allowedValues.put("can_create_public",isAllowedToCreatePublicFilter(userId, module));
        return allowedValues;
    }

    /**
     * The mapping file is read only while properties is null. The file read depends on whether
     * this is a ServiceDesk build. properties is assigned before loading, so if the load fails it
     * stays empty and is not read again. Every module then falls back to the default
     * implementation.
     */
    private String getClassName(String module) throws IOException {
        if(properties == null){
            FileInputStream fileInput = null;
            try{
                String path = ServiceDeskUtil.getInstance().getServerHomeDir()+ File.separator+"conf"+ File.separator;
                properties = new Properties();
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                    fileInput = new FileInputStream(new File(path+"CustomFilterSDPModuleMapper.properties"));
                }
                else{
                    fileInput = new FileInputStream(new File(path+"CustomFilterAEModuleMapper.properties"));
                }
                properties.load(fileInput);
            }
            catch (Exception e){
                logger.log(Level.FINE,"Error Occurred while getting className");
                e.printStackTrace();
            }
            finally {
                if(fileInput != null){
                    fileInput.close();
                }
            }

        }
        // A module with no mapping uses DefaultFilterImpl.
        String className = properties.getProperty(module);
        if(className == null) {
            className = "com.calvodex.servicedesk.customfilter.module.DefaultFilterImpl";
        }
        return className;
    }

    /**
     * The class lock serialises creation, so two callers for the same module get the same cached
     * object. The implementation must have a public constructor taking an Entity, and it receives
     * the module's entity. If creation fails, the error is logged, nothing is cached, null is
     * returned, and the next call tries again.
     */
    public CustomFilterModuleInterface getModuleInstance(String module) {
        synchronized (CustomFilterUtil.class) {
            try {
                if(!instances.containsKey(module)){
                    Class impl = Class.forName(getClassName(module));
                    Constructor constructor = impl.getConstructor(Entity.class);
                    Entity entity = Entity.getByName(module);
                    instances.put(module,(CustomFilterModuleInterface) constructor.newInstance(entity));
                }
            }catch (Exception e){
                logger.log(Level.FINE,"Error Occurred while getting className");
                e.printStackTrace();
            }
            return instances.get(module);
        }
    }

    /**
     * Translates a placeholder key through its i18n key, so "my_site" is looked up as
     * "sdp.common.site.allmysite".
     */
    public String getI18NValueForPlaceHolders(String placeholder) {
        return SDPAPIUtil.getI18NString(I18N_MAP.get(placeholder));
    }
}

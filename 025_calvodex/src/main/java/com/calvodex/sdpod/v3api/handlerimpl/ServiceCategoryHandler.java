/*
 * Serves the service-category API entity. It swaps in different roles when media is requested,
 * adds template-based filters to list and allowed-values queries, and picks a default sort order.
 * It also splices a synthetic category with id -1 into list results when incident templates exist
 * that have no service category. getCriteriaForFilterName is shared by the list path
 * (getFilterCriteria) and the allowed-values path (getBaseCriteriaForAllowedValues).
 * getCriteriaForNonField reads the filter name from the APIRequest held in APIContext.
 * getPartialData and checkAllowedValueAndGetID resolve categories from the ServiceDefinition data
 * object returned by ServiceCatalogUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCategoryHandler extends AEServiceCategoryHandler
{
    public ServiceCategoryHandler(Entity ent)
    {
        super(ent);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Only media requests get replaced roles. Under a request parent the role is ViewRequests.
        // With no parent it is ServiceRequestConfig. Under any other parent the caller's
        // definedRoles pass through unchanged.
        if(apiRequest.entity.getName().equals("media")) {
            if(info.parentInfo != null) {
                if("request".equals(info.parentInfo.getParentEntity().getName())) {
                    definedRoles = new JSONArray().put("ViewRequests");
                }
            }else {
                definedRoles = new JSONArray().put("ServiceRequestConfig");
            }
        }
        boolean isAuthorized =  super.isAuthorized(info, definedRoles, eob, apiRequest);
		return isAuthorized;
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        // The filter-name criteria is layered on top of whatever the base handler built. If
        // building it throws, the trace is printed and the base criteria is returned as it was.
        Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
        try {
            cri =  getCriteriaForFilterName(cri, input.getFilterName(), null);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return cri;
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        // The synthetic category is appended only after the base handler has produced the page of
        // real categories, so it never goes through the query itself.
        JSONArray list =  super.converToJSONArray(apiRequest, query, listInfo);
        String fileterName = listInfo.getFilterName();
        // The filter name may come only through the raw filter_by JSON of the request input. In
        // that case its name property is used.
        if(fileterName == null){
            ListInfo input = apiRequest.inputData.getListInfo();
            if(input != null && input.getFilterBy() != null) {
                fileterName = new JSONObject(input.getFilterBy()).optString("name", null);
            }
        }
        int rowCount = listInfo.getRowCount();
        int responseLength = list.length();
        boolean hasSearchFields = false;
        // The extra entry is added only for the hasIncidentTemplates and hasMergedTemplates
        // filters, and only when the page holds no more rows than the requested row count.
        if(fileterName!= null && !"".equals(fileterName) && (responseLength <= rowCount) && ("hasIncidentTemplates".equals(fileterName) || "hasMergedTemplates".equals(fileterName))) {
            EntityBeanObject entityJson = entity.getNewBeanObject();
            String templateName = null;
            if(listInfo != null){
                List<ListInfo.SearchInput> searchInputs =  listInfo.getSearchInput();
                 // Any search input switches to search mode. The synthetic entry then appears only
                 // if some input targets request_templates, and the last such input's value
                 // becomes the template name.
                 if(searchInputs != null)
                 {
                     hasSearchFields = true;
                     for(ListInfo.SearchInput searchInput : searchInputs) {
                         if(searchInput.getFieldName().equals("request_templates")) {
                             templateName = searchInput.getFieldValue();
                         }
                     }
                 }
            }
            if(!(hasSearchFields) || templateName != null)
            {
                // The template name, which is null when no search was given, decides whether any
                // uncategorised incident template matches.
                if(ServiceCatalogUtil.getInstance().hasIncidentTemplateWithoutServiceCategory(templateName)) {
                    Long sortIndex = null;
                    entityJson.put("id","-1");
                    // Name, description and icon file name are read from the
                    // Others_Category_Default_Value global configuration. The icon is served from
                    // the custom serviceicons folder.
                    entityJson.put("name", GlobalConfigUtil.getInstance().getGlobalConfigValue("Name","Others_Category_Default_Value"));
                    entityJson.put("description", GlobalConfigUtil.getInstance().getGlobalConfigValue("Description","Others_Category_Default_Value"));
                    entityJson.put("is_deleted",false);
                    entityJson.put("icon_name",new JSONObject().put("content-url","../custom/serviceicons/".concat(GlobalConfigUtil.getInstance().getGlobalConfigValue("Image","Others_Category_Default_Value"))));
                    DataObject serviceSortOrderDO = RequestTemplateCacheUtil.getInstance().getServiceCategoriesReorderDO();
                    // The reorder data keeps the synthetic category's position in a
                    // ServiceDefinitionSort row whose criteria is built against a null SERVICEID.
                    // If no such row exists, the entry gets no sort_index.
                    Criteria cri = new Criteria(Column.getColumn("ServiceDefinitionSort", "SERVICEID"), null, 0);
                    Row serviceSortRow = serviceSortOrderDO.getRow("ServiceDefinitionSort",cri);
                    if(serviceSortRow != null){
                        sortIndex = (Long) serviceSortRow.get("SORTINDEX");
                        entityJson.put("sort_index",sortIndex);
                    }
                    List<String> neededFields = listInfo.getRequiredFields();
                    // Templates are attached only when the caller asked for the templates field.
                    // Under a request parent only active templates are included. A template search
                    // filters by name or description.
                    if(neededFields != null && neededFields.contains("templates")) {
                      NavigationInfo navInfo = apiRequest.navigationInfo;
                      boolean includeActiveOnly = (navInfo != null) && navInfo.getParentEntity() != null && "request".equalsIgnoreCase(navInfo.getParentEntity().getName());
                      HashMap searchOptios = new HashMap();
                      if(templateName != null) {
                          searchOptios.put("name", templateName);
                          searchOptios.put("description", templateName);
                      }
                      entityJson.put("templates", ServiceCatalogUtil.getInstance().getTemplatesForCategory(null, false, includeActiveOnly, searchOptios, null, listInfo));
                    }
                    // The entry is inserted before the first category with a larger sort_index.
                    // With sort indexes [1, 3, 5] and a sortIndex of 4, index stops at 2. The last
                    // element is copied to slot 3, and the new entry is written to slot 2, giving
                    // [1, 3, 4, 5].
                    if(sortIndex != null) {
                        int index;
                        for(index = 0; index < list.length(); index++) {
                            EntityBeanObject entityJSON = (EntityBeanObject) list.get(index);
                            Long catgorySortIndex = entityJSON.getLong("sort_index");
                            if(sortIndex < catgorySortIndex) {
                                break;
                            }
                        }
                        for(int i = list.length();i> index;i--)
                        {
                            list.put(i,list.get(i-1));
                        }
                        list.put(index, entityJson);
                        return list;
                    }
                    // Without a stored sort position the entry simply goes last.
                    list.put(entityJson);
                }
            }
        }

        return list;
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        try {
            String sortField = input.getSortField();
            JSONArray sortFields = input.getSortFields();
            // A default applies only when the caller gave neither a single sort field nor a list
            // of sort fields. Even if choosing the default throws, the base sort handling still
            // runs.
            if(sortField == null && (sortFields == null || sortFields.length() == 0))
            {
                if(ServiceCatalogUtil.getInstance().isReorderEnabled())
                {
                    input.setSortField("sort_index");
                }else{
                    input.setSortField("name");
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        super.handleSortField(input,query);
    }

    protected String[] getFieldsForAllowedValues() {
        APIRequest request = APIContext.getAPIRequest();
        // Outside a request parent the base field set is used. Under a request parent, the fields
        // the caller asked for are returned as given. When none were asked for, a fixed set of
        // five display fields is returned.
        if((request.navigationInfo == null) || (request.navigationInfo.getParentEntity() == null) || (!"request".equalsIgnoreCase(request.navigationInfo.getParentEntity().getName())))
        {
            return super.getFieldsForAllowedValues();
        }else{
            ListInfo input = request.inputData.getListInfo();
            if(input.getRequiredFields() != null)
            {
                List<String> fieldsRequired = input.getRequiredFields();
                String[] fields = new String[fieldsRequired.size()];
                for(int i =0;i<fieldsRequired.size();i++)
                {
                    fields[i] = fieldsRequired.get(i);
                }
                return fields;
            }
            return new String[]{"id", "name", "description", "icon_name", "sort_index"};
        }
    }

    @Override
    public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field ref, Long parentID, JSONObject relatedData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
    {
        // The filter name comes from filter_by and the referring entity's name is passed along, so
        // a request referrer also restricts categories to those with active templates. optString
        // yields an empty string when the name is absent, which getCriteriaForFilterName ignores.
        Criteria baseCriteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, ref, parentID, relatedData, currentValueInDB, apiRequest);
        try {
            ListInfo input = apiRequest.inputData.getListInfo();
            if (input != null && input.getFilterBy() != null) {
                String filterName = new JSONObject(input.getFilterBy()).optString("name");
                baseCriteria = getCriteriaForFilterName(baseCriteria, filterName, referringEntity.getName());
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return baseCriteria;
    }

    /**
     * Returns null for any search field other than request_templates and for a null search value,
     * so those inputs add no criteria here.
     */
    protected Criteria getCriteriaForNonField(ListInfo.SearchInput searchInput) throws Exception {
        Criteria criteria = null;
        if(searchInput.getFieldName().equals("request_templates")) {
            String searchValue = searchInput.getFieldValue();
            if(searchValue != null) {
                APIRequest request = APIContext.getAPIRequest();
                Boolean templateType = null;
                ListInfo input = request.inputData.getListInfo();
                String referringEntityName = null;
                // The referring entity name is taken from the allowed-values info. It decides
                // whether the template lookup is done for the request context.
                if(input.getAllowedValuesInfo() != null && input.getAllowedValuesInfo().getReferringEntity() != null){
                    referringEntityName = input.getAllowedValuesInfo().getReferringEntity().getName();
                }
                Boolean activeOrInActiveTemplate = null;
                if(input != null && input.getFilterBy() != null){
                    String filterName = new JSONObject(input.getFilterBy()).optString("name");
                    // templateType is true for service-template filters and false for incident
                    // ones. activeOrInActiveTemplate is true for the active variants and false for
                    // the inactive ones. Both stay null for any other filter. For example,
                    // has_inactive_service_templates gives templateType true and
                    // activeOrInActiveTemplate false.
                    if("hasIncidentTemplates".equals(filterName) || "hasServiceTemplates".equals(filterName))
                    {
                        templateType = "hasServiceTemplates".equals(filterName);
                    }else if("has_active_incident_templates".equals(filterName) || "has_active_service_templates".equals(filterName)) {
                        templateType = "has_active_service_templates".equals(filterName);
                        activeOrInActiveTemplate = true;
                    }else if("has_inactive_incident_templates".equals(filterName) || "has_inactive_service_templates".equals(filterName)) {
                        templateType = "has_inactive_service_templates".equals(filterName);
                        activeOrInActiveTemplate = false;
                    }
                }
                ArrayList<Long> categoryIds = ServiceCatalogUtil.getInstance().getMatchedServiceCategoryIds(searchValue, templateType, "request".equalsIgnoreCase(referringEntityName), activeOrInActiveTemplate);
                // Matching category ids become a SERVICEID criteria over that id list.
                if(!categoryIds.isEmpty()) {
                    criteria = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), categoryIds.toArray(), 8);
                }else if(input.getSearchInput().size() == 1) {
                   criteria = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), null, 0);
                }
            }
        }
        return criteria;
    }

    private Criteria getCriteriaForFilterName( Criteria baseCriteria, String filterName, String referEntityName) throws Exception
    {
        // Null, empty or whitespace-only names leave the base criteria untouched, as do names
        // outside the seven template filters.
        if(filterName != null && !"".equals(filterName.trim())) {
            if("hasIncidentTemplates".equals(filterName) || "hasServiceTemplates".equals(filterName) || "hasMergedTemplates".equals(filterName) || "has_inactive_incident_templates".equals(filterName) || "has_inactive_service_templates".equals(filterName) || "has_active_incident_templates".equals(filterName) || "has_active_service_templates".equals(filterName))
            {
                // Every template filter limits results to categories whose ISDELETED is false.
                Criteria criteria = new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.valueOf(false), 0);
                // Only a request referrer narrows the list further, to the category ids
                // ServiceCatalogUtil reports as having active templates for this filter.
                if("request".equalsIgnoreCase(referEntityName)) {
                    ArrayList<Long> categoryIds = ServiceCatalogUtil.getInstance().getServiceCategoryIdsWithActiveTemplate(filterName);
                    criteria = criteria.and(new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), categoryIds.toArray(), 8));
                }
                // The new criteria is ANDed onto the base criteria, or used alone when there is no
                // base criteria.
                if(baseCriteria == null) {
                    baseCriteria = criteria;
                }else{
                    baseCriteria = baseCriteria.and(criteria);
                }
            }
        }
        return baseCriteria;
    }

    /**
     * Builds a light bean holding the id (as a string), the name and, when present, the translated
     * name for one category. It returns null when the ServiceDefinition table or the matching row
     * is absent.
     */
    public EntityBeanObject getPartialData(Long id) throws Exception
    {

        DataObject serviceDO = ServiceCatalogUtil.getInstance().getServiceDefinitionDetails();
        if(serviceDO.containsTable("ServiceDefinition"))
        {
            Row serviceRow = serviceDO.getRow("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), id, 0));
            if(serviceRow != null)
            {
                EntityBeanObject serviceBeanObj = Entity.getByName("service_category").getNewBeanObject();
                Entity entity = Entity.getByName("service_category");
                // The translation service names the localized column for the name field in the
                // request context. A separate translated_name is added only when that column is
                // not NAME itself.
                String localizedColumn = TranslationUtil.getInstance().getTranslatedColumn("request", entity , EntityFields.getFieldByName(entity,"name")).getColumnName();
                serviceBeanObj.put("name", serviceRow.getString("NAME"));
                if(!localizedColumn.equals("NAME")){
                    serviceBeanObj.put("translated_name", serviceRow.getString(localizedColumn));
                }
                serviceBeanObj.put("id", serviceRow.getLong("SERVICEID").toString());
                return serviceBeanObj;
            }
        }
        return null;
    }

    /**
     * Resolves the category chosen in a referring entity's field to a SERVICEID. A null object
     * means the field was not sent and yields null. An empty object is rejected with 4001 and the
     * field name.
     */
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField,Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        if(thisEntityJSON == null)
        {
            return null;
        }
        if(thisEntityJSON.isEmpty())
        {
            throw new SDPAPIException(4001, referringField.getName());
        }
        // optLong yields 0 for a missing id. When the id equals the stored value, that value is
        // returned without any lookup, so an unchanged reference is accepted even if the category
        // is now deleted.
        Long entityId = thisEntityJSON.optLong("id");
        if(String.valueOf(entityId).equals(String.valueOf(currentValueInDB)))
        {
            return currentValueInDB;
        }
        Criteria cri = null;
        // The id takes precedence and the name is used only when no id is given. If neither is
        // given, cri stays null and the call ends in 4001.
        if (!thisEntityJSON.isNull("id")) {
            cri = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), thisEntityJSON.getLong("id"), 0);
        }
        else if (!thisEntityJSON.isNull("name")) {
            cri = new Criteria(Column.getColumn("ServiceDefinition", "NAME"), thisEntityJSON.getString("name"), 0);
        }

        if (cri != null) {
            // A new or changed reference must point to a category that is not deleted.
            cri = cri.and(new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), false, 0));
            try {
                DataObject serviceDO = ServiceCatalogUtil.getInstance().getServiceDefinitionDetails();
                if (serviceDO.containsTable("ServiceDefinition")) {
                    Row serviceRow = serviceDO.getRow("ServiceDefinition", cri);
                    if (serviceRow != null) {
                        return serviceRow.getLong("SERVICEID");
                    }
                }

            } catch (Exception e) {
                // Any failure while reading the service data becomes error 4004, while a simple
                // miss falls through to 4001.
                throw new SDPAPIException(4004);
            }
        }
        throw new SDPAPIException(4001, referringField.getName());
    }

    /**
     * Always reports true to the base handler for this entity.
     */
    protected boolean isNewUDFFlow()
    {
        return true;
    }
}

/*
 * Serves the API entity for saved list-view filters, which are stored in the CustomFilterDetails
 * table and tied to a module name, by extending the cached entity handler. isAuthorized picks the
 * module from the new bean, the old bean, the fetched bean or a list search input, depending on
 * the operation, and asks CustomFilterUtil whether the user may act on it. handleOperation answers
 * three extra operations itself and passes every other request to the parent. During a GET-list
 * check the module is stored as a transient request value, and applyScopingRulesForSelectQuery and
 * getWriteProtectedRecordsByRule later read it back, so they rely on that check having run first
 * in the same request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewFilterHandler extends CachedEntityHandler
{
    
    /**
     * Operation names that handleOperation answers itself instead of passing to the parent
     * handler; any other convenience name goes to super.
     */
    private static final List<String> CONVENIENCE_OPERATIONS = new ArrayList<>(Arrays.asList("show_all", "new_form", "advanced_search"));
    
    public ListViewFilterHandler(Entity entity) {
        super(entity);
    }
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        String module = null;
        Boolean isAuthorized = false;
        // A request that comes through links with no entity id is let through before any module
        // check is made.
        if (info.isFromLinks() && apiRequest.entityId == null) {
            return true;
        }
        // Only GET is open to every caller; add, update and delete are refused unless the request
        // carries the fromWebClient transient flag set to true.
        if (!apiRequest.operation.equals(EntityOperation.GET) && !(boolean) apiRequest.getTransientValue("fromWebClient")) {
            return false;
        }
        switch (apiRequest.operation) {
            case ADD:
            {
                EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
                module = currentBean.optString("module");
                Boolean is_public = currentBean.optBoolean("is_public");
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToAddFilter(apiRequest.userId, module, is_public);
                break;
            }
            case UPDATE:
            {
                EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
                Boolean is_public = currentBean.optBoolean("is_public");
                module = currentBean.optString("module");
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToUpdateFilter(apiRequest.userId, module, info.oldBean, is_public);
                break;
            }
            case DELETE:
                // Delete has no input bean, so the module is read from the stored record held in
                // oldBean.
                module = info.oldBean.getString("module");
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToDeleteFilter(apiRequest.userId, module, info.oldBean);
                break;
            case GET:
                if (info.isGetList) {
                    ListInfo listInfo = apiRequest.inputData.getListInfo();
                    List<ListInfo.SearchInput> srchInpts = listInfo.getSearchInput();
                    if (srchInpts != null && srchInpts.size() > 0)
                    {
                        // The first search input named module wins, and it is saved as a transient
                        // value for the later query scoping and write-protection steps. For
                        // example, a list search on module "request" stores "request" and then
                        // checks view rights for that module.
                        for (ListInfo.SearchInput sin : srchInpts)
                        {
                            if ("module".equals(sin.getFieldName()))
                            {
                                module = sin.getFieldValue();
                                apiRequest.setTransientValue("module", module);
                                break;
                            }
                        }
                    }
                    // A list request without a module search input is refused outright, because
                    // the scoping criteria need a module to choose the module instance.
                    if (module == null)
                    {
                        return false;
                    }
                    isAuthorized = CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, eob);
                }
                else {
                    // For a single GET without a fetched bean, the module stays null and that null
                    // is passed on to the view check.
                    if (eob != null) {
                        module = eob.optString("module");
                    }
                    isAuthorized = CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, eob);
                }
                break;
            default:
                break;
        }
        return isAuthorized;
    }
    
    /**
     * Adds two allowed values for the bean's module: the criteria field details, and whether the
     * current user may create public filters.
     */
    protected void fillAllowedValues(InputData inputData, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();

        String module = thisEntityJSON.getString("module");
        er.addAllowedValues("criteria_field_details", CustomFilterUtil.getInstance().getCriteriaFieldDetails(module));
        er.addAllowedValues("can_create_public", CustomFilterUtil.getInstance().isAllowedToCreatePublicFilter(apiRequest.userId, module));
    }
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
    {
        String operationName = apiRequest.convenienceOperationName;

        // Convenience operations read their module from the input JSON under a key equal to the
        // operation name, for example {"show_all":{"module":"request"}}; org.json's getJSONObject
        // and getString throw if either key is absent.
        if (CONVENIENCE_OPERATIONS.contains(operationName)) {
            EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse(operationName);
            EntityMessages em = new EntityMessages();
            JSONObject inputdata = apiRequest.inputData.getInputJSON();
            String module = inputdata.getJSONObject(operationName).getString("module");
            if ("show_all".equals(operationName)) {
                // Each of the three branches checks a permission first; on refusal it records an
                // SDPAPIException(4002) failure in the messages and still returns an APIResult, so
                // the refusal comes back in the response body rather than as a thrown exception.
                if (CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, null)) {
                    JSONArray filters = CustomFilterUtil.getInstance().getCustomFilterList(module, apiRequest.userId);
                    for (int i = 0; i < filters.length(); i++) {
                        JSONObject temp = filters.getJSONObject(i);
                        tempER.setData(temp);
                    }
                }
                else {
                    em.addFailure(new SDPAPIException(4002));
                }
            }
            else if ("new_form".equals(operationName)) {
                // The add check passes false for is_public, so showing the new-filter form only
                // needs the right to add a private filter.
                if (CustomFilterUtil.getInstance().isAllowedToAddFilter(apiRequest.userId, module, false)) {
                    JSONObject allowedValues = CustomFilterUtil.getInstance().getAllowedValues(module, apiRequest.userId);
                    JSONObject finalJSON = new JSONObject();
                    finalJSON.put("allowed_values", allowedValues);
                    tempER.setData(finalJSON);
                }
                else {
                    em.addFailure(new SDPAPIException(4002));
                }
            }
            else if ("advanced_search".equals(operationName)) {
                if (CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, null)) {
                        DataObject criteriaDO = getAdvancedSearchFilter(module, apiRequest.userId);
                    JSONObject jsonObject = new JSONObject();
                    // When the user has no saved advanced-search filter, the response holds only
                    // allowed_values and leaves out list_view_filter.
                    if (criteriaDO != null) {
                        jsonObject.put("list_view_filter", convertToJSON(apiRequest, criteriaDO));
                    }
                    jsonObject.put("allowed_values", CustomFilterUtil.getInstance().getAllowedValues(module, apiRequest.userId));
                    tempER.setData(jsonObject);
                }
                else {
                    em.addFailure(new SDPAPIException(4002));
                }
            }
            tempER.addMessages(em);
            return new APIResult(tempER);
        }
        return super.handleOperation(apiRequest);
    }
    
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
    {
        // A filter is visible if the user last updated it, created it, or it is public; these
        // three tests are OR-ed together and then merged with the module's own scoping criteria.
        Criteria crit1 = new Criteria(Column.getColumn("CustomFilterDetails", "UPDATEDBY"), apiRequest.userId, 0);
        crit1 = crit1.or(new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), apiRequest.userId, 0));
        crit1 = crit1.or(new Criteria(Column.getColumn("CustomFilterDetails", "ISPUBLIC"), true, 0));
        // The module comes from the transient value that isAuthorized sets on the GET-list path.
        Criteria crit = CustomFilterUtil.getInstance().getModuleInstance((String) apiRequest.getTransientValue("module")).getScopingCriteria(apiRequest.userId);
        crit1 = SDPAPIUtil.mergeCriteria(crit, crit1);
        query.setCriteria(crit1);
    }
    
    /**
     * Resolves the entity that a filter applies to by looking up its module string with
     * Entity.getByName.
     */
    public Entity getRefferedEntity(EntityBeanObject beanObj) {
        String module = beanObj.optString("module");
        return Entity.getByName(module);
    }
    
    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff)
    {
        HashMap<String, String> sysLog = super.getSysLogInfo(resultJSON, operation, fieldDiff);
        // The parent may return null, and then nothing is added; otherwise the filter's module is
        // added to the system log entry.
        if(sysLog != null){
            sysLog.put("module", resultJSON.getString("module"));
        }
        return sysLog;
    }
    
    @Override
    public DataObject getFromCache() throws Exception {
        return super.getFromCache();
    }

    /**
     * Looks in the cached filter rows for the one advanced-search filter that this user created
     * for this module. It returns null when no row matches, and otherwise returns a DataObject
     * holding just that CustomFilterDetails row.
     */
    private DataObject getAdvancedSearchFilter(String module, Long userId) throws Exception
    {
        DataObject entityDO = null;
        DataObject filterDO = getFromCache();
        Criteria criteria1 = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, 0);
        Criteria criteria2 = new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), userId, 0);
        Criteria criteria3 = new Criteria(Column.getColumn("CustomFilterDetails", "ISADVANCEDSEARCH"), true, 0);
        Row row = filterDO.getRow("CustomFilterDetails", criteria1.and(criteria2).and(criteria3));

        if (row != null)
        {
            try
            {
                List<String> tablesList = new ArrayList<>();
                tablesList.add("CustomFilterDetails");
                entityDO = filterDO.getDataObject(Arrays.asList("CustomFilterDetails"), row);
            }
            catch (DataAccessException ex)
            {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                // A failure while extracting the row is logged, then reported as an
                // SDPAPIException with code 4001 that names the FILTERMODULE and CREATEDBY
                // columns.
                throw new SDPAPIException(4001, Arrays.asList("FILTERMODULE", "CREATEDBY"));
            }
        }
        return entityDO;
    }
    
    @Override
    protected JSONArray getWriteProtectedRecordsByRule(String operation, DataObject obj) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Narrows the rows to the module stored in the request's transient value before the parent
        // rule check runs, so that only that module's filters are considered.
        Criteria criteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), (String) apiRequest.getTransientValue("module"), 0);
        JSONArray toReturn = new JSONArray();
        try {
            DataObject obj1 = obj.getDataObject("CustomFilterDetails", criteria);
            toReturn = super.getWriteProtectedRecordsByRule(operation, obj1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return toReturn;
    }
}

/*
 * Serves the list-view filter API entity, with every permission decision delegated to
 * CustomFilterUtil and keyed by the filter's module and the calling user. Depending on the
 * operation, isAuthorized takes the module from the submitted bean, the stored old bean, the list
 * search input or the given bean, and on list calls it stores the module as the transient value
 * "module". handleOperation answers show_all, new_form and advanced_search itself, each one
 * rechecking view or add permission for the module named in the input, and passes other operations
 * to the cached entity handler. List queries are limited to filters the user created or last
 * updated, plus public ones. advanced_search reads the user's filter row from the cached
 * DataObject.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewFilterHandler extends CachedEntityHandler {
    
    /**
     * The convenience operations answered in handleOperation; any name outside this list goes to
     * the parent handler.
     */
    private static final List<String>  CONVENIENCE_OPERATIONS = new ArrayList<String>(Arrays.asList(new String[]{"show_all", "new_form", "advanced_search"}));

    public ListViewFilterHandler(final Entity entity){
        super(entity);
    }
    
    @Override
    public boolean isAuthorized(final AuthInfo info, final JSONArray definedRoles, final EntityBeanObject eob, final APIRequest apiRequest) throws Exception {
        String module = null ;
        Boolean isAuthorized = false;   
        // A non-GET call whose fromWebClient transient value is false is denied before any module
        // check.
        if (!apiRequest.operation.equals(EntityOperation.GET) && !((Boolean)apiRequest.getTransientValue("fromWebClient"))) {
                return false;
        }
        switch (apiRequest.operation) {
            // ADD and UPDATE take module and is_public from the incoming bean, and UPDATE also
            // passes the stored record in info.oldBean to the update check.
            case ADD:
            	EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
                module = currentBean.optString("module");
                Boolean is_public = currentBean.optBoolean("is_public");
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToAddFilter(apiRequest.userId, module, is_public);
                break;
            case UPDATE:
                currentBean = apiRequest.inputData.getCurrentBeanObject();
                is_public = currentBean.optBoolean("is_public");
                module = currentBean.optString("module");
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToUpdateFilter(apiRequest.userId, module, info.oldBean, is_public);
                break;
            case DELETE:
                // DELETE reads the module from the stored record in info.oldBean, not from request
                // input.
                module = info.oldBean.getString("module");
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToDeleteFilter(apiRequest.userId, module, info.oldBean);
                break;
            case GET:
                // A list call must search on module; without such a search input it is denied
                // outright, because the view check needs a module. The first module search input
                // wins and is kept as the transient "module".
                if (info.isGetList) {
                    ListInfo listInfo = apiRequest.inputData.getListInfo();
                    List<ListInfo.SearchInput> srchInpts = listInfo.getSearchInput();
                    if (srchInpts != null && srchInpts.size() > 0) {
                        for (final ListInfo.SearchInput sin : srchInpts) {
                            if ("module".equals(sin.getFieldName())) {
                                module = sin.getFieldValue();
                                apiRequest.setTransientValue("module", module);
                                break;
                            }
                        }
                    }
                    if (module == null) {
                        return false;
                    }

                    isAuthorized = CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, eob);
                } else {
                    // A single GET with a null bean passes a null module to the view check.
                    if(eob != null) {
                        module = eob.optString("module");
                    }
                    isAuthorized = CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, eob);
                }
                break;
            // Any other operation leaves isAuthorized false, so it is denied.
            default:
                break;
        }

        return isAuthorized;
    }
    
    /**
     * Adds to the response's allowed values the criteria field details for the bean's module and
     * whether the current user may create public filters; the user comes from the request held in
     * APIContext, not from a parameter.
     */
    protected void fillAllowedValues(final InputData inputData, final EntityOrRelationshipResponse er, final EntityBeanObject thisEntityJSON) throws Exception{
        APIRequest apiRequest = APIContext.getAPIRequest();
        String module = thisEntityJSON.getString("module");
        er.addAllowedValues("criteria_field_details" ,CustomFilterUtil.getInstance().getCriteriaFieldDetails(module));
        er.addAllowedValues("can_create_public" ,CustomFilterUtil.getInstance().isAllowedToCreatePublicFilter(apiRequest.userId, module));
    }
    
    @Override
    public APIResult handleOperation(final APIRequest apiRequest) throws SDPAPIException, Exception {
        String operationName = apiRequest.convenienceOperationName;
        if (CONVENIENCE_OPERATIONS.contains(operationName)) {
            EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse(operationName);
            EntityMessages em = new EntityMessages();
            JSONObject inputdata = apiRequest.inputData.getInputJSON();
            // The input must hold an object named after the operation with a module string, e.g.
            // {"show_all":{"module":"request"}}; org.json getJSONObject and getString throw if
            // either one is missing.
            String module = inputdata.getJSONObject(operationName).getString("module");
            if ("show_all".equals(operationName)) {
                // Permission failures are added to the messages instead of being thrown, so a
                // response carrying the failure is still returned.
                if (CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, null)) {
                    JSONArray filters = CustomFilterUtil.getInstance().getCustomFilterList(module, apiRequest.userId);
                    for (int i = 0; i < filters.length(); i++) {
                        JSONObject temp = filters.getJSONObject(i);
                        tempER.setData(temp);
                    }
                } else {
                    em.addFailure(new SDPAPIException(4002));
                }
            } else if ("new_form".equals(operationName)) {
                // new_form checks permission to add a non-public filter and returns the module's
                // allowed values under allowed_values.
                if(CustomFilterUtil.getInstance().isAllowedToAddFilter(apiRequest.userId, module,  false)){
                    JSONObject allowedValues = CustomFilterUtil.getInstance().getAllowedValues(module, apiRequest.userId);
                    JSONObject finalJSON = new JSONObject();
                    finalJSON.put("allowed_values", allowedValues);
                    tempER.setData(finalJSON);
                }
                else{
                    em.addFailure(new SDPAPIException(4002));
                }
            }
            else if("advanced_search".equals(operationName)){
                if (CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, null)) {
                    DataObject criteriaDO = getAdvancedSearchFilter(module, apiRequest.userId);
                    JSONObject jsonObject = new JSONObject();
                    // When the user has no advanced-search filter for the module, only
                    // allowed_values is returned.
                    if (criteriaDO != null) {
                        jsonObject.put("list_view_filter", convertToJSON(apiRequest, criteriaDO));
                    }
                    jsonObject.put("allowed_values", CustomFilterUtil.getInstance().getAllowedValues(module, apiRequest.userId ));
                    tempER.setData(jsonObject);
                } else {
                    em.addFailure(new SDPAPIException(4002));
                }
            }
            tempER.addMessages(em);
            return new APIResult(tempER);
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Sets the list criteria to UPDATEDBY = user OR CREATEDBY = user OR ISPUBLIC = true, so
     * another user's private filter is excluded while any public filter is included.
     */
    public void applyScopingRulesForSelectQuery(final SelectQuery query, final APIRequest apiRequest) throws Exception {
        Criteria crit1 = new Criteria(Column.getColumn("CustomFilterDetails", "UPDATEDBY"), apiRequest.userId, QueryConstants.EQUAL);
        crit1 = crit1.or(new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), apiRequest.userId, QueryConstants.EQUAL));
        crit1 = crit1.or(new Criteria(Column.getColumn("CustomFilterDetails", "ISPUBLIC"), Boolean.valueOf(true) , QueryConstants.EQUAL));
        query.setCriteria(crit1);  
    }
    
    /**
     * Resolves the entity a filter applies to by looking up its module name with Entity.getByName.
     */
    public Entity getRefferedEntity(final EntityBeanObject beanObj){
        String module = beanObj.optString("module");
        return Entity.getByName(module);
    }
    
    /**
     * Adds the filter's module to the parent's system-log fields; a null map from the parent is
     * returned unchanged.
     */
    @Override
    protected HashMap<String,String> getSysLogInfo(final EntityBeanObject resultJSON, final EntityOperation operation ,final Map<String,FieldDiff> fieldDiff){
        HashMap<String,String> sysLog = super.getSysLogInfo(resultJSON, operation, fieldDiff);
        if(sysLog!=null){
            sysLog.put("module", resultJSON.getString("module"));
        }
        return sysLog;
    }
    
    @Override
    public DataObject getFromCache() throws Exception {
        return super.getFromCache();
    }
    
    /**
     * Finds, in the cached filter DataObject, the row whose module and creator match and whose
     * ISADVANCEDSEARCH is true, and returns a DataObject holding just that CustomFilterDetails
     * row, or null when no such row exists.
     */
    private DataObject getAdvancedSearchFilter(final String module, final Long userId) throws Exception {
        DataObject entityDO = null;
        DataObject filterDO = getFromCache();
        Criteria criteria1 = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), userId, QueryConstants.EQUAL);
        Criteria criteria3 = new Criteria(Column.getColumn("CustomFilterDetails", "ISADVANCEDSEARCH"), true, QueryConstants.EQUAL);
        Row row = filterDO.getRow("CustomFilterDetails", criteria1.and(criteria2).and(criteria3));
        if (row != null) {
            try {
                List<String> tablesList = new ArrayList<>();
                tablesList.add("CustomFilterDetails");
                entityDO = filterDO.getDataObject(Arrays.asList("CustomFilterDetails"), row);
            } catch (DataAccessException ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                throw new SDPAPIException(4001, Arrays.asList("FILTERMODULE", "CREATEDBY"));
            }
        }
        return entityDO;
    }

}

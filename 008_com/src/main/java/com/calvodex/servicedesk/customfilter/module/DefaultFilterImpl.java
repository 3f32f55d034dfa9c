/*
 * Supplies base filter behaviour for an entity: placeholder values for reference or dynamic
 * selectable fields, permission decisions per filter operation, and a pass-through filter list and
 * criteria. Ownership and default-filter checks read the created_by and updated_by ids from the
 * filter JSON. Adding a filter, or viewing with no filter details, instead asks the entity's
 * handler whether the caller may run the entity's get_list operation. For task entities that check
 * is scoped by a parent path read from the current request's Referer. Subclasses can override the
 * protected hooks getPlaceHolders, canCreatePublicFilter, isOwnFilter and getDynamicFilters.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultFilterImpl implements CustomFilterModuleInterface {
    private static final Logger LOGGER = Logger.getLogger(DefaultFilterImpl.class.getName());
    /**
     * The entity whose handler, name, plural name and operations drive the permission and
     * navigation lookups; set once by the constructor.
     */
    protected Entity entity;

    public DefaultFilterImpl(Entity entity){
        this.entity=entity;
    }

    @Override
    public JSONArray getDynamicValues(Field field) {
        // Null or empty placeholders make the method return null rather than an empty array.
        List<String> placeholders = getPlaceHolders(field);
        if(placeholders!=null && !placeholders.isEmpty()) {
            JSONArray returnArray = new JSONArray();
            for(String placeholder:placeholders){
                JSONObject jsonObject = new JSONObject();
                // The id wraps the placeholder as $(...), so the placeholder none becomes
                // "$(none)"; the name is its localised label.
                jsonObject.put("id","$("+placeholder+")");
                jsonObject.put("name",CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(placeholder));
                returnArray.put(jsonObject);
            }
            return returnArray;
        }
        return null;
    }

    protected List<String> getPlaceHolders(Field field){
        // A reference entity listed in the shared PLACEHOLDERS map wins; otherwise a dynamic,
        // selectable field gets only the placeholder none, and any other field gets null.
        if(field.getRefEntityName() != null && CustomFilterUtil.PLACEHOLDERS.containsKey(field.getRefEntityName())){
            return CustomFilterUtil.PLACEHOLDERS.get(field.getRefEntityName());
        } else if(field.isDynamicField() && field.isSelectable()){
            return Arrays.asList(new String[]{"none"});
        }
        return null;
    }

    @Override
    public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
        boolean isAuthorized = false;

        // Operations without a case keep the initial false. UPDATE and DELETE read filterDetails
        // unconditionally, so they need it non-null.
        switch(operation){
            case CREATE_PUBLIC_FILTER:
                isAuthorized = canCreatePublicFilter(userID) ;
                break;

            case ADD_FILTER:
                isAuthorized = isAuthorizedForGetListOperation();
                break;

            case UPDATE_FILTER:
            case DELETE_FILTER:
                // Filters whose creator or updater id is 1 are never editable; otherwise the
                // caller must own the filter, or it must be public and the caller allowed to
                // create public filters.
                isAuthorized = !isDefaultFilter(filterDetails) && (isOwnFilter(userID,filterDetails) || ((filterDetails.optBoolean("is_public") ) && canCreatePublicFilter(userID)));
                break;

            case VIEW_FILTER:
                // With filter details the caller sees own or public filters; with none, the
                // request is treated as a list view and needs get_list authorisation.
                if(filterDetails != null ){
                    isAuthorized = (isOwnFilter(userID,filterDetails) || filterDetails.optBoolean("is_public")) ;
                }else{
                    isAuthorized = isAuthorizedForGetListOperation();
                }
        }
        return isAuthorized;
    }

    private boolean isDefaultFilter(JSONObject filterDetails){
        Long defaultVal = 1L;
        // optLong gives 0 when the nested object has no id, so null arises only when the
        // created_by or updated_by object itself is absent.
        Long createdBy = filterDetails.optJSONObject("created_by")!=null ? filterDetails.optJSONObject("created_by").optLong("id") : null;
        Long updatedBy= filterDetails.optJSONObject("updated_by") !=null ? filterDetails.optJSONObject("updated_by").optLong("id") : null;

        boolean isDef = defaultVal.equals(createdBy) || defaultVal.equals(updatedBy) ;
        return isDef;
    }

    protected boolean canCreatePublicFilter(Long userID){
        // The base rule lets every user create public filters.
        return true;
    }

    private boolean isAuthorizedForGetListOperation() {
        boolean isAuthorized = false;
        try{
            // Builds a GET request for the entity, flagged as coming from a client and carrying
            // the auth info and, for tasks, the parent navigation path.
            DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
            InputData inputData = new InputData(entity, new JSONObject());
            APIRequest apiRequest = APIRequest.getInstance(inputData, getNavigationInfo(), false, EntityOperation.GET);
            AuthInfo info = SDPAPIUtil.getAuthInfoForCustomOperation(entity,EntityOperation.GET,apiRequest.navigationInfo,null,true);
            apiRequest.authInfo=info;
            apiRequest.requestPolicy.fromClient=true;
            JSONArray roles = null;
            Operation listOper = SDPAPIUtil.getEntityOperation(entity,"get_list");
            // An entity with no get_list operation throws here, and the catch below turns that
            // into false.
            if(listOper == null){
                throw new SDPAPIException(4002);
            }
            // The caller's auth info is checked against the roles configured on get_list.
            roles = new JSONArray(listOper.getRoles());
            isAuthorized = handler.isAuthorized(info,roles,null,apiRequest);
        }catch (Exception e){
            // Any failure is logged and leaves the result false.
            LOGGER.log( Level.INFO ,"Unauthorized to do the filter operation",e.getMessage() );
        }
        return isAuthorized;
    }

    protected boolean isOwnFilter(Long userId, JSONObject filterDetails) {
        Long createdBy = filterDetails.optJSONObject("created_by")!=null ? filterDetails.optJSONObject("created_by").optLong("id") : null;
        Long updatedBy = filterDetails.optJSONObject("updated_by")!=null ? filterDetails.optJSONObject("updated_by").optLong("id") : null;

        // userId must be non-null; a match on either the updater or the creator counts as
        // ownership.
        boolean isOwn = userId.equals(updatedBy) || userId.equals(createdBy) ;
        return isOwn;
    }

    @Deprecated
    public LinkedHashMap<String, String> getDynamicFilters(Long userID) {
        // The base version adds no dynamic filters and returns a fresh empty map on each call.
        return new LinkedHashMap<String, String>();
    }

    @Override
    public LinkedHashMap<String,String> finaliseFiltersListForUser(LinkedHashMap<String,String> filters, Long userID){
        // Dynamic filters come first and the given filters are appended; on a key clash the given
        // value replaces the dynamic one but keeps the dynamic entry's position. The argument
        // itself is returned only when getDynamicFilters gives null.
        LinkedHashMap<String, String> dynamicFilters = getDynamicFilters(userID);
        if(dynamicFilters!=null){
            dynamicFilters.putAll(filters);
        }else{
            dynamicFilters=filters;
        }
        return dynamicFilters;
    }

    @Override
    public Object getDynamicFilterCriteria(JSONObject filterJSON, Long userID){
        // The base behaviour supplies no dynamic criteria.
        return null;
    }


    // For tasks, derives the parent path (project, change, problem or request) from the referer's query string.
    private NavigationInfo getNavigationInfo() {
        NavigationInfo navigationInfo = null;
        try {
            // Any entity other than task gets null navigation info.
            if ("task".equals(entity.getName())) {
                String path = "";
                APIRequest apiReqFromCntxt = APIContext.getAPIRequest();
                if(apiReqFromCntxt!=null && apiReqFromCntxt.getTransientValue("Referer")!=null){
                    String referer = apiReqFromCntxt.getTransientValue("Referer").toString();
                    if (referer.contains("?")) {
                        // Only the text after the first ? is parsed; for
                        // ...?projectid=5&milestoneid=7 the path becomes /projects/5/milestones/7,
                        // then a slash and the entity's plural name are added.
                        referer = referer.substring(referer.indexOf("?") + 1);
                        if (referer.length() > 0) {
                            String[] params = referer.split("&");
                            Map<String, String> map = new HashMap<>();
                            for (int i = 0; i < params.length; i++) {
                                // A parameter without = maps to an empty value, a=b=c keeps only
                                // b, and a repeated key keeps its last value.
                                String pair[] = params[i].split("=");
                                String key = pair[0];
                                String value = pair.length > 1 ? pair[1] : "";
                                map.put(key, value);
                            }

                            // Precedence is projectid, then CHANGEID, PROBLEMID, woID, and keys
                            // match case-sensitively.
                            if (map.containsKey("projectid")) {
                                path = "/projects/" + map.get("projectid");
                                if (map.containsKey("milestoneid")) {
                                    path = path + "/milestones/" + map.get("milestoneid");
                                }
                            } else if (map.containsKey("CHANGEID")) {
                                path = "/changes/" + map.get("CHANGEID");
                            } else if (map.containsKey("PROBLEMID")) {
                                path = "/problems/" + map.get("PROBLEMID");
                            } else if (map.containsKey("woID")) {
                                path = "/requests/" + map.get("woID");
                            }
                        }
                    }
                }
                // Without a recognised parent key the path stays empty and the result stays null.
                if (!"".equals(path)) {
                    navigationInfo = SDPAPIUtil.getNavigationInfo(path + "/" + entity.getPluralName());
                }
            }
        } catch (Exception e) {
            // Errors are printed and null is returned.
            e.printStackTrace();
        }
        return navigationInfo;
    }

}

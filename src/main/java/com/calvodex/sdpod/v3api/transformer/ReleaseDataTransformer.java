/*
 * Filters release JSON by its template for output. After the base transform, it reads the release
 * template's properties and asks the release util which fields of the bean the template does not
 * cover. For list responses those fields are set to null or an empty array, and for single-record
 * responses they are removed. UDF names are matched against the release entity's dynamic fields,
 * and names of the form roles.<id> remove entries from the roles array. Report requests and update
 * operations skip the filtering.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseDataTransformer extends TemplatingEntityTransformer {
    public ReleaseDataTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject releaseBean, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The release entity's UDF field map is resolved up front, so both helpers can tell UDF
        // names from top-level field names.
        APIRequest apiRequest = APIContext.getAPIRequest();
        Entity templatingEntity = Entity.getByName("release");
        Map<String, Field> entityFields = EntityFields.getFieldMap(templatingEntity);
        Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(entityFields.get("udf_fields"));
        super.transformEntityJSON(releaseBean, listInfo, additionalInfo, navInfo);

        // Report requests return before the template is read.
        if(apiRequest!= null && apiRequest.requestPolicy.fromReport){
            return;
        }
        // The template id is read before the list branch may remove template from the bean. The
        // bean must hold a template object here, since optJSONObject would otherwise return null.
        long templateId = releaseBean.optJSONObject("template").optLong("id");
        HashMap templateProperties=ReleaseAdminUtil.getInstance().getTemplatePropertiesAsMap(templateId);
        // Updates return after the template lookup, leaving every field as the base transform left
        // it.
        if(apiRequest != null && EntityOperation.UPDATE.equals(apiRequest.operation)) {
            return;
        }
        if(listInfo != null){
            // When list fields are named and template is not among them, template is dropped from
            // the output.
            if (listInfo.getRequiredFields() != null && !listInfo.getRequiredFields().contains("template")) {
                releaseBean.remove("template");
            }

            Set<String> fieldList = ReleaseAdminUtil.getInstance().getFieldsNotInTemplate(releaseBean, templateProperties, apiRequest);
            if (fieldList.size() > 0) {
                setNullForUnavailableFields(releaseBean, fieldList, udfFields);
            }
        }else{
            Set<String> fieldList = ReleaseAdminUtil.getInstance().getFieldsNotInTemplate(releaseBean, templateProperties, apiRequest);
            if (fieldList.size() > 0) {
                removeUnavailableFieldsFromBean(releaseBean, fieldList, udfFields);
            }
        }
    }
    /**
     * Used for single-record output. UDF names are removed from udf_fields, roles.<id> names are
     * collected for the pass below, and any other name is removed from the bean itself.
     */
    private void removeUnavailableFieldsFromBean(EntityBeanObject releaseBean,Set<String> fieldList,Map<String, Field> udfFields) throws Exception{
        ArrayList tempList = new ArrayList();
        for (String field : fieldList) {
            if(udfFields.containsKey(field)){
                releaseBean.optJSONObject("udf_fields").remove(field);
            }
            else if(field.startsWith("roles.")){
                tempList.add(field);
            }
            else{
                releaseBean.remove(field);
            }
        }
        if(tempList.size()>0){
            JSONArray tempJSArray = releaseBean.optJSONArray("roles");
            // For roles [id 1, id 2, id 3] and a fieldList holding roles.2, index 1 is removed,
            // and index 1 is checked again, now holding id 3.
            for(int i=0;i<tempJSArray.length();i++){
                String roleID = tempJSArray.optJSONObject(i).optJSONObject("role").getString("id");
                if(tempList.contains("roles."+roleID)){
                    tempJSArray.remove(i);
                    // stay on the same index, the next role has shifted into it
                    i--;
                }
            }
        }
    }
    /**
     * Used for list output, where keys stay present. Collection UDFs get an empty array, while
     * other UDFs and top-level fields get JSONObject.NULL.
     */
    private void setNullForUnavailableFields(EntityBeanObject releaseBean,Set<String> fieldList,Map<String, Field> udfFields) throws Exception{
        ArrayList tempList = new ArrayList();
        for (String field : fieldList) {
            if(udfFields.containsKey(field)){
                if (udfFields.get(field).isCollection()) {
                    releaseBean.optJSONObject("udf_fields").put(field, new JSONArray());
                } else {
                    releaseBean.optJSONObject("udf_fields").put(field, org.json.JSONObject.NULL);
                }
            }
            else if(field.startsWith("roles.")){
                tempList.add(field);
            }
            else{
                releaseBean.put(field, org.json.JSONObject.NULL);
            }
        }
        // Roles are removed here too rather than nulled, just as in the single-record helper.
        if(tempList.size()>0){
            JSONArray tempJSArray = releaseBean.optJSONArray("roles");
            for(int i=0;i<tempJSArray.length();i++){
                String roleID = tempJSArray.optJSONObject(i).optJSONObject("role").getString("id");
                if(tempList.contains("roles."+roleID)){
                    tempJSArray.remove(i);
                    // stay on the same index, the next role has shifted into it
                    i--;
                }
            }
        }
    }
}

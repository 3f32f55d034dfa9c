/*
 * Reads, validates and edits module templates through the v3 list, get and update API helpers and
 * their layout JSON. getDefaultTemplate finds the one non-deleted default template of a module by
 * a list call and then loads it in full by id. handleDynamicFieldDelete depends on a fixed order
 * of steps: getAllTemplates collects every template page by page, removeFieldsFromLayout removes
 * the deleted field from each template's layouts, removeDefaultValueForFields clears that field's
 * default value, and only templates that changed are saved back. Layouts are edited in place on
 * the JSON passed in, and apart from the logger no state is shared between calls.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateUtil {

    private static final Logger LOGGER = Logger.getLogger(TemplateUtil.class.getName());

    /**
     * Accepts a list result only when it has a success status and exactly one match. If no default
     * template is found, or more than one is, it logs the problem and throws error 4004. The final
     * result is a second call that fetches the whole template by its id.
     */
    public static APIResult getDefaultTemplate(Entity entity, String module) throws DataAccessException, Exception {

        JSONObject searchFieldsJSON = new JSONObject();
        searchFieldsJSON.put("is_deleted", false);
        searchFieldsJSON.put("is_default", true);
        searchFieldsJSON.put("module.name", module);


        JSONObject listInfo = new JSONObject();
        listInfo.put("search_fields", searchFieldsJSON);
        listInfo.put("include", "[allowed_values]");


        JSONObject template = SDPAPIUtil.invokeListAPICall(entity.getName(), listInfo, null, null, true, false).er.getResultJSON(EntityOperation.GET);

        // Only the first entry in response_status is checked. The array under the entity's plural
        // name must hold exactly one template.
        if ("success".equals(template.getJSONArray("response_status").getJSONObject(0).getString("status")) && template.getJSONArray(entity.getPluralName()).length() == 1) {
            Long defaultTemplateId = template.getJSONArray(entity.getPluralName()).getJSONObject(0).getLong("id");
            return SDPAPIUtil.invokeGetAPI(entity.getName(), defaultTemplateId, null, null, true, true, true, null).result;

        } else {
            LOGGER.log(Level.SEVERE, "Unable to get default template id internally");
            throw new SDPAPIException("sdp.admin.custom_module.default.template.errormsg", 4004);
        }
    }

    /**
     * Returns at the first layout whose field names include field_name. If no layout contains it,
     * it throws 4001 with that name. A template with no layouts fails earlier, inside getLayouts.
     */
    public static void checkFieldInTemplate(EntityBeanObject templateBean, String field_name) throws Exception {
        JSONArray layouts = getLayouts(templateBean);

        for (int i = 0; i < layouts.length(); i++) {

            if (Layout.parse(layouts.getJSONObject(i)).getFieldNames().contains(field_name)) {
                return;
            }
        }

        throw new SDPAPIException("api.common.template.error.defaultfieldmissing", 4001, field_name);

    }

    /**
     * Method used to remove fields from layout json in template once field is deleted
     * @param layouts layout json from template
     * @param removeFields fields names to remove from layout
     * @return has layout changed
     */
    public static boolean removeFieldsFromLayout(JSONArray layouts, List<String> removeFields) {

        // Each entry stores a layout, section and field index triple. Entries are inserted at the
        // front of the list, so removal runs in reverse of the order the fields were found.
        // Example: matches at field indices 1 and 3 in one section are stored as [3, 1]. Removing
        // 3 first keeps index 1 valid, whereas removing 1 first would shift the field at 3 to
        // index 2.
        List<JSONObject> removableIndices = new ArrayList<>();

        for (int layout_idx = 0; layout_idx < layouts.length(); layout_idx++) {

            JSONArray sections = layouts.getJSONObject(layout_idx).getJSONArray("sections");

            for (int section_idx = 0; section_idx < sections.length(); section_idx++) {

                JSONArray sectionFields = sections.getJSONObject(section_idx).getJSONArray("fields");

                for(int field_idx = 0; field_idx < sectionFields.length(); field_idx++) {

                    // Every field object must have a "name" string, because getString throws if it
                    // is missing.
                    if (removeFields.contains(sectionFields.getJSONObject(field_idx).getString("name"))) {
                        removableIndices.add(0, new JSONObject("{layout_idx:"+layout_idx+",section_idx:"+section_idx+",field_idx:"+field_idx+"}"));
                    }
                }
            }
        }

        for (Object removableIndex : removableIndices) {
            JSONObject ri = ((JSONObject) removableIndex);
            // The fields are removed from the JSONArray that the caller passed in, not from a
            // copy.
            layouts
                    .getJSONObject(ri.getInt("layout_idx"))
                    .getJSONArray("sections")
                    .getJSONObject(ri.getInt("section_idx"))
                    .getJSONArray("fields")
                    .remove(ri.getInt("field_idx"));
        }

        // Returns true when at least one field was removed, so callers can skip saving templates
        // that did not change.
        return removableIndices.size() > 0;
    }

    /**
     * Method used to reset field to empty default value (empty array for collection and null for others)
     * @param module name of module
     * @param template template to update
     * @param fields list of fields to reset
     * @throws Exception because of some json exception
     */
    public static void removeDefaultValueForFields(String module, EntityBeanObject template, List<String> fields) throws Exception {

        // Default values are read from the sub-object stored under the module name. A field that
        // is not found as a standard field or in any UDF holder is left as it is.
        Entity templatingEntity = Entity.getByName(module);
        EntityBeanObject defVal = template.getEntityBeanObject(module);
        List<Field> udfHolders = EntityFields.getUDFHolderFields(templatingEntity);

        for (String fieldName : fields) {

            Field field = EntityFields.getFieldByName(templatingEntity, fieldName);
            if (field != null) {
                // Collection fields are reset to an empty array and all other fields to
                // JSONObject.NULL. The continue stops a standard field from also being looked up
                // in the UDF holders.
                defVal.put(fieldName, field.isCollection() ? new JSONArray() : JSONObject.NULL);
                continue;
            }

            for (Field udfHolder : udfHolders) {
                // Every holder that contains the name is reset, so a name that appears in two
                // holders is cleared in both.
                if (defVal.has(udfHolder.getName()) && defVal.optJSONObject(udfHolder.getName()).has(fieldName)) {
                    defVal.optJSONObject(udfHolder.getName()).put(fieldName, UDFValueHandler.getDynamicField(udfHolder, fieldName).isCollection() ? new JSONArray() : JSONObject.NULL);
                }
            }
        }
    }

    public static JSONArray getLayouts(EntityBeanObject template) throws SDPAPIException {
        // opt returns null when the key is missing, and that case throws 4001 naming "layouts".
        if (template.opt("layouts") == null) {
            throw new SDPAPIException(4001, "layouts");
        }
        return (JSONArray) template.opt("layouts");
    }

    /**
     * Checks each entry's position: a col_size that is present and not null must be from 0 to 12,
     * and a row_size that is present and not null must be exactly 1. Any other value throws 4001
     * with the field's name. Example: col_size 12 passes, col_size 13 or -1 fails, and row_size 2
     * fails.
     */
    public static void validateLayout( JSONArray layoutArray) throws Exception{
        int allowedColumnCountInGrid = 2;
        boolean [][] layoutGrid = new boolean[layoutArray.length()][allowedColumnCountInGrid]; // 2 here is the no of columns to validate

        List<String> duplicateFields = new ArrayList<>();
        for (int i = 0; i < layoutArray.length(); i++) {

            JSONObject fieldJSON = layoutArray.getJSONObject(i);
            String fieldName = fieldJSON.getString("name");

            boolean new_field = true;

            // Below code checks col size range and row size
            JSONObject position = fieldJSON.optJSONObject("position");

            if(position != null && !position.isNull("col_size") &&  (position.getInt("col_size") > 12 || position.getInt("col_size") < 0)){
                throw new SDPAPIException("api.common.template.colsize.invalid.range", fieldName,
                        4001, new ArrayList<>());
            }
                if(position != null && !position.isNull("row_size") &&  position.getInt("row_size") != 1 ){
                    throw new SDPAPIException("api.common.template.rowsize.invalid", fieldName,
                            4001, new ArrayList<>());

            }

            // Sections hold nested fields; validate them recursively
          if(fieldJSON.has("fields")){                          // it is a section
              // Entries with a "fields" array are sections, so their own position is checked first
              // and then their child fields are checked with the same rules.
              validateLayout(fieldJSON.getJSONArray("fields"));
                continue;
            }
        }
            
           
    }

    /**
     * Changes only templates that contained layoutFieldName, and saves each one as the logged-in
     * user. The first failed save throws, and templates already saved by then stay changed.
     */
    public static void handleDynamicFieldDelete(String module, String templateEntityName, String layoutFieldName) throws Exception{
        JSONObject listInfo = new JSONObject().put("fields_required", new JSONArray().put("id"));
        JSONArray templates = getAllTemplates(templateEntityName, listInfo);
        Entity templatingEntity = Entity.getByName(templateEntityName);

        for(int i=0; i<templates.length(); i++){
            EntityBeanObject templateBean = (EntityBeanObject) templates.getJSONObject(i);

            // The default value is cleared only after the field was actually removed from the
            // layout, so templates without the field keep their defaults and are not saved.
            if(removeFieldsFromLayout(getLayouts(templateBean), Arrays.asList(layoutFieldName))) {
                removeDefaultValueForFields(module, templateBean, Collections.singletonList(layoutFieldName));

                APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(templateEntityName, templateBean.getId(), null, templateBean, APIContext.getLoggedInUserId(), true, false, true, false, null, false);

                // Only the FAILED final status is treated as an error; any other status moves on
                // to the next template.
                if (apiRequest.result.er.getFinalStatus().equals(MessageType.FAILED)) {
                    throw new Exception("Exception while updating template");
                }
            }
        }
        
    }


    /**
     * Collects every template by requesting pages of 100 rows until has_more_rows is false. The
     * listInfo passed in is changed, because row_count and start_index are written into it.
     * Example: for 250 templates the pages start at 1, 101 and 201.
     */
    public static JSONArray getAllTemplates(String templateEntityName, JSONObject listInfo) throws Exception{

        Entity templatingEntity = Entity.getByName(templateEntityName);
        JSONArray templates = new JSONArray();
        boolean hasMoreRows = true;

        if(listInfo == null) {
            listInfo = new JSONObject();
        }
        listInfo.put("row_count", 100);
        SDPAPIUtil.getNavigationInfo(templatingEntity.getPath());

        int start_index = 1;
        while(hasMoreRows){
            listInfo.put("start_index", start_index);
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(templateEntityName, listInfo, null, null, true, false);

            if(apiRequest.er.getFinalStatus()== MessageType.SUCCESS){
                JSONArray templatesFetched = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray(templatingEntity.getPluralName());

                for(int i=0;i<templatesFetched.length();i++){
                    templates.put(templatesFetched.getJSONObject(i));
                }

                // optBoolean gives false when the flag is missing, which also stops the loop.
                hasMoreRows = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
                // The step has to match the row_count of 100 set above, or rows would be skipped
                // or fetched twice.
                start_index += 100;
            } else {
                // A failed page ends paging with an error, so no partial list is returned.
                throw new Exception("Exception while fetching templates");
            }

        }
    return templates;
  }
}

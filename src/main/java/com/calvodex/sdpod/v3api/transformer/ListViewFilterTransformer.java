/*
 * Prepares a saved list-view filter for output by rewriting each criterion of its criteria array
 * in place. For each top-level criterion and each entry in its children array, transformCriteria
 * looks up the named field in the filter's module, adds a display_value, wraps date epochs as
 * id/name objects and resolves reference placeholders. replaceValues then turns the remaining
 * placeholders and reference ids into objects. Afterwards is_readonly is set from the current
 * user's update permission and the inherited transformation runs. Update requests, and calls with
 * no API request in context, are left untouched.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewFilterTransformer extends EntityTransformer {
    public ListViewFilterTransformer(Entity entity) {
        super(entity);
    }

    protected final static Logger LOGGER = Logger.getLogger(ListViewFilterTransformer.class.getName());

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Both the criteria rewrite and the superclass transformation are skipped here, so an
        // UPDATE response keeps the criteria exactly as stored.
        if (apiRequest != null && !apiRequest.operation.equals(EntityOperation.UPDATE)) {
            JSONArray criteriaJSON = entityJSON.getJSONArray("criteria");
            String module = entityJSON.getString("module");
            for (int i = 0; i < criteriaJSON.length(); i++) {
                JSONObject jsonObject = criteriaJSON.getJSONObject(i);

                // A NumberFormatException from a top-level criterion becomes error 4001; any other
                // exception is logged and that criterion keeps whatever was done before the
                // failure.
                try {
                    transformCriteria(module,jsonObject);
                } catch (Exception e) {
                    if(e instanceof NumberFormatException) {
                        throw new SDPAPIException(4001);
                    }
                    LOGGER.log(Level.SEVERE, "Exception occurred while transforming criteria", e);
                }

                // Nested criteria
                if(jsonObject.has("children")){
                    JSONArray nestedCriteria = jsonObject.getJSONArray("children");
                    for (int j = 0; j < nestedCriteria.length(); j++) {
                        JSONObject criterion = nestedCriteria.getJSONObject(j);

                        // Unlike the top-level call, an exception from a nested criterion is not
                        // caught here and propagates out of transformEntityJSON.
                        transformCriteria(module,criterion);
                    }
                }
            }
            // is_readonly is the inverse of the permission check, which receives the user, the
            // module, the filter JSON and its is_public flag.
            entityJSON.put("is_readonly", !CustomFilterUtil.getInstance().isAllowedToUpdateFilter(apiRequest.userId, module, entityJSON, entityJSON.getBoolean("is_public")));
            super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        }

    }

    /**
     * Mutates jsonObject in place; it must carry "field" and "values", and date fields also need
     * "condition", or the JSONObject getters throw.
     */
    public void transformCriteria(String module, JSONObject jsonObject) throws Exception {

        String fieldString = jsonObject.getString("field");
        // Add display value for field
        Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fieldString);
        // When the xpath names no field of the module, the raw field string becomes display_value
        // and every field-specific step below is skipped.
        String displayValue = field!=null?SDPAPIUtil.getI18NString(field.getDisplay_name()):fieldString;
        jsonObject.put("display_value", displayValue);

        // Replacing the value of the DateTime field epoch values with json object
        if (field != null && (field.getFieldType().equals(FieldType.DATE) || field.getFieldType().equals(FieldType.DATETIME))) {
            Long userId = APIContext.getLoggedInUserId();
            // For the on condition only a two-entry values array is merged; one value or any other
            // count is passed to replaceValues unchanged.
            if (jsonObject.get("condition").equals("on")) {
                JSONArray val = jsonObject.getJSONArray("values");
                if (val.length() == 2) // This is for On Condition when two values are present(startOfDay and endOfDay) has to get merged into one JSON Object in values array.
                {
                    // For example, values [1000, 2000] become [{"id":1000,"name":date text of
                    // 1000}]: the object overwrites index 1, dropping the end value, and index 0
                    // is then removed.
                    JSONObject temp = new JSONObject();
                    temp.put("id", val.getLong(0));
                    temp.put("name", ServiceDeskUtil.getDateAsString(userId, val.getLong(0), "-"));
                    val.put(1, temp);
                    val.remove(0);
                }
            } else {
                JSONArray val = jsonObject.getJSONArray("values");
                // Values containing "$" are placeholders left for replaceValues; otherwise the
                // first epoch is wrapped in place and any second value is kept.
                if (!val.get(0).toString().contains("$")) {
                    JSONObject temp = new JSONObject();
                    temp.put("id", val.getLong(0));
                    temp.put("name", ServiceDeskUtil.getDateAsString(userId, val.getLong(0), "-"));
                    // For example, values [1000, 2000] become [{"id":1000,"name":date text of
                    // 1000}, 2000].
                    val.put(0, temp);
                }
            }
        }
        else if(field != null && field.getRefEntity() != null){
            JSONArray val = jsonObject.getJSONArray("values");
            String value = val.get(0).toString();
            // A placeholder that autoFill resolves replaces the single value the same way as the
            // on-date merge, by a put at index 1 followed by a remove at index 0.
            if (val.get(0).toString().startsWith("$(")) {
                JSONObject temp = null;
                try{
                    if(field.getRefEntityName() != null) {
                        // Only ref entities listed in PLACEHOLDERS are handled; autoFill runs for
                        // a name absent from that entity's list, and listed names stay as strings
                        // for replaceValues to label.
                        if (CustomFilterUtil.PLACEHOLDERS.containsKey(field.getRefEntityName())) {
                            if (!CustomFilterUtil.PLACEHOLDERS.get(field.getRefEntityName()).contains(value.substring(2,value.length()-1)))//$( at start and ) at end has to be removed to check is present in PLACEHOLDERS Json
                            {
                                temp = (JSONObject) PlaceHolderUtil.autoFill(value, field, null);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // On failure temp stays null, so the placeholder string is left in place.
                    LOGGER.log(Level.SEVERE,"Replacing placeholder value failed",e);
                }
                if (temp != null) {
                    val.put(1, temp);
                    val.remove(0);
                }
            }
        }
        // Runs for every criterion, including ones whose field was not found (field null), in
        // which case only placeholders are replaced.
        replaceValues(field, jsonObject.getJSONArray("values"));
    }

    /**
     * Replaces placeholder values with id/name objects and reference ids with their partial data.
     *
     * @param field
     * @param values
     */
    private void replaceValues(Field field, JSONArray values) {
        String refEntName = (field != null) ? field.getRefEntityName() : null;
        for (int i = 0; i < values.length(); i++) {
            String value = values.get(i).toString();

            // For example "$(x)" becomes {"id":"$(x)","name": the i18n value for "x"}.
            if (value.contains("$(")) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", value);
                jsonObject.put("name",CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(removeParenthesis(value)));
                values.put(i, jsonObject);
            } else if (refEntName != null) {
                try {

                    // Getting partial data
                    Long id = Long.parseLong(value);
                    JSONObject partialData = null;

                    // These ref entities, and queue only when the site feature is enabled, are
                    // fetched through a full GET API call under the allowed_values convenience
                    // operation; all others use the handler's getPartialData.
                    if (refEntName.equals("change_status") || refEntName.equals("subcategory") || refEntName.equals("item") || (refEntName.equals("queue") && ServiceDeskUtil.getInstance().isSiteEnabled())) {
                        NavigationInfo navInfo = new NavigationInfo(field.getEntity(), null, field, null);
                        partialData = (JSONObject) SDPAPIUtil.invokeAPICall(field.getRefEntityName(), id,
                                EntityOperation.GET, null, navInfo, "allowed_values", value,
                                true, false, false, null, true, null, false).er.getData();
                    } else {
                        partialData = ((DefaultEntityHandler)field.getRefEntity().getHandlerInstance()).getPartialData(id);
                    }

                    if (partialData != null) {
                        values.put(i, partialData);
                    } else {
                        // For example, id 42 with no partial data becomes the string "42_NA".
                        values.put(i, value + "_NA");
                    }
                } catch (SDPAPIException e) {
                    // SDPAPIExceptions with any other code leave the entry unchanged and are not
                    // logged.
                    if(e.getErrorCode() == 4001){
                        values.put(i, value + "_NA");
                    }
                } catch(NullPointerException e) {
                    values.put(i, value + "_NA");
                } catch (Exception e) {
                    LOGGER.info("Exception occurred while getting partialData" + e.getMessage());
                }
            }
        }
    }
    /**
     * Strips a leading "$(" and the last character, so "$(x)" gives "x"; strings without that
     * prefix are returned unchanged.
     */
    private String removeParenthesis(String vname)
    {
        if(vname.startsWith("$("))
        {
            vname=vname.substring((vname.indexOf("$(")+2),vname.length()-1);
        }
        return vname;
    }
}

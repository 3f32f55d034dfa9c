/*
 * Turns space history diff rows into display-ready values. Collection fields arrive as bracketed,
 * comma-separated strings and become JSON arrays of referenced records. Any reference that no
 * longer resolves becomes an object holding the id and a localized "removed" label, built by
 * getRemovedJSONObjectWithId. transformEntityJSON runs the base transform first. It then resolves
 * room partition and non-building ids against the space entity, rewrites area values as plain
 * decimal strings, and swaps known field keys for localized display names.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.SpaceConstants;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpaceHistoryDiffTransformer extends DefaultHistoryDiffTransformer {
    public SpaceHistoryDiffTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        if (field.isCollection() && value != null) {
            // Collection values are handled as strings: "[12, 15]" loses its brackets and splits
            // on ", " into "12" and "15". "[]" becomes an empty list, so an empty array is
            // returned rather than one holding an empty string.
            String str = (String) value;
            str = str.replace("[", "");
            str = str.replace("]", "");
            ArrayList<Object> list = str.isEmpty() ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(str.split(", ")));
            JSONArray response = new JSONArray();
            for (Object item : list) {
                Object referData;
                if (field.getName().equals("room_layouts")) {
                    // Each room_layouts item must parse as a Long and is looked up on the
                    // room_layout entity; items of other collections go through the parent one at
                    // a time.
                    referData = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("room_layout"), Long.parseLong(item.toString()));
                } else {
                    referData = super.getTransformedValue(field, item, listInfo);
                }
                
                // An item that resolves to null is recorded as removed with its raw value, so the
                // array keeps one entry per input item.
                if (item != null && referData == null) {
                    response.put(getRemovedJSONObjectWithId(item));
                }
                else {
                    response.put(referData);
                }
            }
            return response;
        }

        Object temp = super.getTransformedValue(field, value, listInfo);
        // Single values use the same fallback; a null input returns whatever the parent produced.
        if (value != null && temp == null) {
            return getRemovedJSONObjectWithId(value);
        }
        return temp; 
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        String fieldOrColName = entityJSON.getString("field");
        if ("space_roompartition".equals(fieldOrColName) || "space_nonbuilding".equals(fieldOrColName)) {
            /**
             * If the referenced space (RoomPartition or Nonbuilding) no longer exists,
             * it is represented as a removed field.
             */
            Long id = entityJSON.isNull("previous_value") ? entityJSON.getLong("current_value") : entityJSON.getLong("previous_value");
            // The id comes from previous_value unless that is null, in which case it comes from
            // current_value.
            Object temp = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("space"), id);
            if (temp != null) {
                // The resolved object, or the removed placeholder, is written back into the slot
                // the id was read from.
                if(entityJSON.isNull("previous_value")){
                    entityJSON.putOpt("current_value" ,temp);
                }
                else{
                    entityJSON.putOpt("previous_value" ,temp);
                }
            }
            else{
                JSONObject partitionJSON = getRemovedJSONObjectWithId(id);
                if(entityJSON.isNull("previous_value")){
                    entityJSON.putOpt("current_value" ,partitionJSON);
                }
                else{
                    entityJSON.putOpt("previous_value" ,partitionJSON);
                }
            }
            // When both values were present, only previous_value was replaced above, so
            // current_value still holds a raw id and is resolved the same way here.
            if (!entityJSON.isNull("previous_value") && !entityJSON.isNull("current_value")) {
                Long currentId = entityJSON.getLong("current_value");
                Object current = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("space"), currentId);
                entityJSON.putOpt("current_value", current != null ? current : getRemovedJSONObjectWithId(currentId));
            }
        }
        else if("space_area".equals(fieldOrColName)) {
            if(!entityJSON.isNull("previous_value")) {
                // The value is parsed as a Double and passed through BigDecimal.toPlainString, so
                // "1.5E3" becomes "1500.0" instead of staying in exponent form.
                entityJSON.putOpt("previous_value" , java.math.BigDecimal.valueOf(Double.valueOf(entityJSON.getString("previous_value"))).toPlainString() );
            }
            if(!entityJSON.isNull("current_value")) {
                entityJSON.putOpt("current_value" , java.math.BigDecimal.valueOf(Double.valueOf(entityJSON.getString("current_value"))).toPlainString() );
            }
        }
        // The rename happens last because the checks above compare the raw field key; the label
        // comes from a bundle built for the API context's user.
        if (SpaceConstants.FIELD_DISPLAY_NAMES.containsKey(fieldOrColName)) {
            Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            entityJSON.putOpt("field", bnd.getString(SpaceConstants.FIELD_DISPLAY_NAMES.get(fieldOrColName)));
        }
    }

    /**
     * Builds {"id": id, "name": localized removed label}, keeping the id's given type (a Long, or
     * a string item from a split collection).
     */
    private JSONObject getRemovedJSONObjectWithId(Object id) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
        JSONObject jObj = new JSONObject();
        jObj.put("id", id);
        jObj.put("name", bnd.getString("sdp.requests.fieldFormRules.listview.removedField"));
        return jObj;
    }
}

/*
 * On update, checks a module checklist item's supplied value against the item's stored field type.
 * It loads the item's row by id, reads FIELD_TYPE and, for Radio items, OPTIONS, then rejects
 * values of the wrong kind with code 4001. The base validation result is what gets returned, and
 * these checks can only throw.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleChecklistItemValidator extends DefaultEntityValidator {
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ModuleChecklistItemValidator.class.getName());

    public ModuleChecklistItemValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate( Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        logger.log( Level.INFO, "Inside ModuleChecklistItemValidator validate");
        boolean valid = super.validate(diff, currentBean, apiRequest);
        // Only updates get these checks; any other operation returns the base result unchanged.
        if( apiRequest.operation.equals(EntityOperation.UPDATE) )
        {
            JSONObject jobj = apiRequest.inputData.getCurrentBeanObject();
            Long checklist_itemid = jobj.optLong("id");
            EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
            Criteria crit = new Criteria(Column.getColumn("ModuleChecklistItem", "CHECKLISTITEMID"), checklist_itemid, 0);

            DataObject dob = ResourcesUtil.getInstance().get("ModuleChecklistItem",crit);
            Row r1 = dob.getRow("ModuleChecklistItem");
            String fieldtype = (String) r1.get("FIELD_TYPE");
            String text_value = inputJSON.optString("text_value");
            String long_value = inputJSON.optString("long_value");
            // With the org.json opt accessors an absent key reads as an empty string or false, so
            // only values the caller sent trip the checks below.
            boolean bool_value = inputJSON.optBoolean("bool_value");

            if(text_value != null && !text_value.isEmpty() && fieldtype.equals("Radio")) {
                String options = (String) r1.get("OPTIONS");
                // OPTIONS holds a JSON array of strings, and a Radio text_value must equal one of
                // them exactly: with ["Yes","No"], the value "yes" is rejected.
                JSONArray jsonArray = new JSONArray(options);
                ArrayList<String> oplist = new ArrayList<>();
                for(int i = 0 ; i < jsonArray.length(); i++)
                {
                    String opt = jsonArray.getString(i);
                    oplist.add(opt);
                }
                if(!oplist.contains(text_value)) {
                    throw new SDPAPIException("sdp.item.value.invalid",4001);
                }
            }
            // A Boolean item may carry only bool_value, so any text or long value is refused.
            if(fieldtype.equals("Boolean") &&( ((text_value != null) && (!text_value.isEmpty())) || ((long_value != null) && (!long_value.isEmpty()) ))){
                throw new SDPAPIException("sdp.boolean.item.invalid",4001);
            }
            // A Numeric item may carry only long_value, so text or a true bool_value is refused.
            if(fieldtype.equals("Numeric") && ((text_value != null) && (!text_value.isEmpty()) || bool_value != false)){
                throw new SDPAPIException("sdp.numeric.item.invalid",4001);
            }
            // Single Line and Radio items hold text, so a long value or a true bool_value is
            // refused.
            if((fieldtype.equals("Single Line") || fieldtype.equals("Radio")) && ((long_value != null && !long_value.isEmpty()) || bool_value != false)){
                throw new SDPAPIException("sdp.single_line.item.invalid",4001);
            }
        }
        return valid;
    }
}

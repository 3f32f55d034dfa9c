/*
 * Validates checklist items attached to module records. On add, after the parent's preprocessing,
 * any last_updated_by and last_updated_time in the input are dropped. On an update with a
 * non-empty diff, an enabled item has its cl_value checked against its item's field_type, which is
 * one of Boolean, Numeric, Single Line or Radio, and its is_completed is recomputed whenever
 * cl_value changes. A disabled item may change only one field unless order is among the changes.
 * The parent's validate runs last and decides the result.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleChecklistItemValidator extends DefaultEntityValidator {
    public ModuleChecklistItemValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest= APIContext.getAPIRequest();
        super.validateAndPreProcess(oldBean, newBean);
        if(EntityOperation.ADD.equals(apiRequest.operation)){
            if(newBean.has("last_updated_by")){
                newBean.remove("last_updated_by");
            }
            if(newBean.has("last_updated_time")){
                newBean.remove("last_updated_time");
            }
        }
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
        if(APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE) && diff != null && !diff.isEmpty()) {
            Boolean isEnabled=currentBean.getBoolean("is_enabled");
            if(isEnabled) {
                currentBean.getBoolean("is_completed");
                // Trimmed so that a value of only spaces counts as empty in every check below.
                String clValue = currentBean.getString("cl_value")!=null ? currentBean.getString("cl_value").trim() : currentBean.getString("cl_value");//getting cl values that need to be validated
                String fieldType = currentBean.getJSONObject("item").getString("field_type");//get the field type of selected checklist
                // Checked even when cl_value is not in the diff: for a Boolean item, " TRUE "
                // passes after trimming, while "yes" or an empty value is rejected.
                if ("Boolean".equals(fieldType) && (clValue==null || clValue.isEmpty() || (!"true".equalsIgnoreCase(clValue) && !"false".equalsIgnoreCase(clValue)))) {
                    throw new SDPAPIException(4001, "cl_value");
                }
                // The Numeric, Single Line and Radio checks run only when cl_value changed and is
                // non-empty.
                if (diff.containsKey("cl_value") && clValue != null && !clValue.isEmpty()) {
                    if ("Numeric".equals(fieldType) && !(clValue.trim().equals(""))) {
                        try {
                            // A value that is not a whole number, such as "3.5", throws
                            // NumberFormatException and is reported as a 4001 error on cl_value; a
                            // bound in the constraint that cannot be parsed ends the same way.
                            Long clValue_num = Long.parseLong(clValue);
                            JSONArray constraints = currentBean.getJSONObject("item").optJSONArray("constraints");
                            int len = constraints != null ? constraints.length() : 0;

                            Long min = 0L;
                            Long max = 0L;
                            for (int i = 0; i < len; i++) {
                                JSONObject con = constraints.getJSONObject(i);
                                if (con.getString("constraint_name").equals("num_range")) {
                                    String temp = con.get("constraint_value").toString();
                                    // The num_range value has the form "min:max". For "5:10", a
                                    // value of 12 fails the max check. For ":10", the empty first
                                    // part skips the min check. For "5:", split drops the trailing
                                    // empty part and leaves one element, so only the min is
                                    // checked.
                                    String[] val = temp.split(":");
                                    if (val.length != 0) {
                                        if (!(val[0].equals(""))) {
                                            min = Long.parseLong(val[0]);
                                            if (min > clValue_num) {
                                                throw new SDPAPIException("ae.asset.min.num.limit", new Object[]{min}, 4001, "cl_value");
                                            }
                                        }
                                        if (val.length == 2) {
                                            max = Long.parseLong(val[1]);
                                            if (clValue_num > max) {
                                                throw new SDPAPIException("ae.asset.max.num.limit", new Object[]{max}, 4001, "cl_value");
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (java.lang.NumberFormatException e) {
                            throw new SDPAPIException(4001, "cl_value");
                        }

                    } else if ("Single Line".equals(fieldType)) {

                        JSONArray constraints = currentBean.getJSONObject("item").optJSONArray("constraints");
                        int len = constraints != null ? constraints.length() : 0;

                        // These defaults apply when no min_length or max_length constraint is
                        // given, so with no constraints a value of 1 to 250 characters passes.
                        int minLength = 0;
                        int maxLength = 250;
                        int value2Len = clValue.length();

                        for (int i = 0; i < len; i++) {
                            JSONObject con = constraints.getJSONObject(i);
                            if (con.optString("constraint_name").equals("min_length")) {
                                minLength = Integer.parseInt(con.get("constraint_value").toString());
                            } else if (con.get("constraint_name").equals("max_length")) {
                                maxLength = Integer.parseInt(con.get("constraint_value").toString());
                            }
                        }
                        if (minLength > value2Len) {
                            throw new SDPAPIException("sdp.api.error.constraint.min_length", new Object[]{null, minLength}, 4001, "cl_value");
                        }
                        if (value2Len > maxLength) {
                            throw new SDPAPIException("sdp.api.error.constraint.max_length", new Object[]{null, maxLength}, 4001, "cl_value");
                        }
                    } else if ("Radio".equals(fieldType)) {
                        boolean isAvailable = false;
                        // The value must equal the name of an allowed value exactly, with case
                        // counted; allowed_values must exist, since getJSONArray throws when it is
                        // missing.
                        JSONArray allowedValues = currentBean.getJSONObject("item").getJSONArray("allowed_values");
                        for (int i = 0; i < allowedValues.length(); i++) {
                            JSONObject value = (JSONObject) allowedValues.get(i);
                            if (value.get("name").toString().equals(clValue)) {
                                isAvailable = true;
                                break;
                            }
                        }
                        if (!(isAvailable)) {
                            throw new SDPAPIException(4001, "cl_value");
                        }
                    }
                }
                if (diff.containsKey("cl_value")) {
                    // Empty values and a Boolean "false" (in any case) mark the item not
                    // completed. Any other value, such as Numeric "0", marks it completed.
                    if ((clValue == null || clValue.isEmpty()) || ("Boolean".equalsIgnoreCase(fieldType) && "false".equalsIgnoreCase(clValue))) {

                        currentBean.put("is_completed", "false");

                    } else {
                        currentBean.put("is_completed", "true");
                    }
                }
            } else {
                // For a disabled item, a diff of {name, description} throws 4020, while {order,
                // name} or a single changed field passes.
                if( diff.size() > 1 && !diff.containsKey("order") ){
                    throw new SDPAPIException("sdp.checklist.checklistitem.edit.exclude.error.msg", 4020);
                }
            }
        }
        // Runs after is_completed has been set here, so the parent validation sees the recomputed
        // value and its result is returned.
        return super.validate(diff, currentBean, req);
    }

}

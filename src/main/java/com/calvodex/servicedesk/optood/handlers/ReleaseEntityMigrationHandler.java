/*
 * Adapts the generic entity migration handler to release-module entities: it fetches each record's
 * JSON, reshapes it into the form the target side accepts, and supplies the per-entity attribute
 * renames, URL segments, plural names, UDF settings and sub-entity ID lists that the base handler
 * asks for. Almost every method branches on the inherited entityName. getData swaps that name in
 * several branches, for example from release_approval_level to approval_level, so that the
 * name-keyed branches in this class take the generic entity's rules, and in most of them it
 * restores the name afterwards. Parent IDs pass between levels as transient values on the entity
 * details. For example, RELEASE_ID is stored for an approval level and read back when that level's
 * approvals are fetched.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseEntityMigrationHandler extends DefaultEntityMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(ReleaseEntityMigrationHandler.class.getName());
    /**
     * Filled by init only for release_notification, with notification rows linked to releases.
     * Otherwise it stays null.
     */
    private DataObject notificationDO = null;
    /**
     * Filled by init only for release_template, together with columnAliasesDO. For every other
     * entity it stays null.
     */
    private DataObject pickListDO = null;
    private DataObject columnAliasesDO = null;

    public ReleaseEntityMigrationHandler() {
        LOGGER.log(Level.INFO, "ReleaseEntityMigrationHandler instantiated");
    }

    @Override
    public void init(EntityDetailsForm entityDetails, OPtoODCoreConfig config) throws Exception {
        // The two branches are exclusive on the entity name. Other entities load nothing here and
        // go straight to the base init.
        if (entityDetails.getEntityName().equals("release_notification")) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Notification"));
            sql.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONTYPE"));
            sql.addSelectColumn(Column.getColumn("Notification", "MESSAGEID"));
            // The inner join keeps only notifications that have a matching NOTIFICATIONID row in
            // Notify_Release.
            sql.addJoin(new Join("Notification", "Notify_Release", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN));
            notificationDO = DataAccessUtil.getInstance().get(sql);
        } else if (entityDetails.getEntityName().equals("release_template")) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            columnAliasesDO = DataAccessUtil.getInstance().get(sql);
            // A null Criteria is passed, so no filter is placed on the UDF_PickListValues fetch.
            pickListDO = DataAccessUtil.getInstance().get("UDF_PickListValues", (Criteria) null);
        }
        super.init(entityDetails, config);
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        // Each branch below fetches the record through the migration util and often runs it
        // through getTransformedEntityData under another entity name. The field is set back
        // afterwards so that later calls such as getPluralName see the release-specific name
        // again.
        if (entityName.equals("release_notification")) {
            JSONObject inputJSON = new JSONObject();
            // The flag is sent as input to the notifications request under the release identified
            // by the parent's primary key.
            inputJSON.put("system_notifications", "true");
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("notifications", entityDetails.getPrimaryKeyValue(), "releases", parentEntityDetails.getPrimaryKeyValue(), inputJSON, null, entityDetails.getApiFramework());
            // During transformation the record is treated as a plain notification, so the
            // notification entry in getOPtoODAtrributeMap and the generic key lookup in
            // getTransformedEntityData apply.
            entityName = "notification";
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            entityName = "release_notification";
            // Stores the owning release's ID on this entity's details for later steps that need
            // it.
            entityDetails.setTransientValue("RELEASE_ID", parentEntityDetails.getPrimaryKeyValue());
            return transformedJSON;
        }
        else if (entityName.equals("release_approval_level")) {
            Long parentID = parentEntityDetails.getPrimaryKeyValue();
            // The RELEASE_ID is stored before the fetch. The release_approval branch reads it from
            // its parent, which is this approval level, to build the approvals URL.
            entityDetails.setTransientValue("RELEASE_ID", parentID);
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentID, null, null, entityDetails.getApiFramework());
            entityName="approval_level";
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            entityName="release_approval_level";
            return transformedJSON;
        } else if (entityName.equals("release_approval")) {
            // The name stays approval through Entity.getByName and getTransformedEntityData, and
            // is switched back only after transformation succeeds.
            entityName="approval";
            Entity entity = Entity.getByName(entityName);
            Long releaseID = (Long) parentEntityDetails.getTransientValue("RELEASE_ID");
            Long entityId = entityDetails.getPrimaryKeyValue();
            JSONObject entityData;
            try {
                InputData inputData = new InputData(null, entity, entityId, true);
                // Builds a nested path from three IDs. For example, release 5, approval level 12
                // and approval 30 give "/releases/5/approval_levels/12/approvals/30".
                NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/releases/" + releaseID + "/approval_levels/" + parentEntityDetails.getPrimaryKeyValue() + "/approvals/" + entityId);
                APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, true, EntityOperation.GET);
                APIHandler handler = apiRequest.getAPIHandler();
                handler.handleAPICall(apiRequest);
                // The result is wrapped from apiRequest.er before internal fields are stripped
                // from apiRequest.result. The JSON is taken from the wrapper only after that
                // stripping.
                APIResult result = new APIResult(apiRequest.er);
                if (apiRequest.result != null) {
                    apiRequest.result.removeInternalFields(apiRequest.entity);
                }
                entityData = result.getResultJSON(EntityOperation.GET);
            } catch(Exception ex) {
                // Any failure in the request chain is logged with the original exception and then
                // replaced by a generic Exception for the caller.
                LOGGER.log(Level.SEVERE, "Error occurred while getting response json via OD FW {0}", new Object[]{ex});
                throw new Exception("Error occurred while getting response json via OD FW");
            }
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            entityName="release_approval";
           return transformedJSON;
        }
        else if (entityName.equals("downtime")) {
            // Unlike the branches above, the name is left as release_downtime, and the raw
            // response is returned without getTransformedEntityData.
            entityName = "release_downtime";
            Long parentID = parentEntityDetails.getPrimaryKeyValue();
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentID, null, null, entityDetails.getApiFramework());
            return entityData;
        } else if (entityName.contains("note")) {
            entityName = "release_note";
            Long parentID = parentEntityDetails.getPrimaryKeyValue();
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentID, null, null, entityDetails.getApiFramework());
            // The response holds the record under note. Moving it under release_note lets
            // getTransformedEntityData find it with entityData.get(entityName). A response with no
            // note key throws a JSONException here.
            JSONObject releaseNote = entityData.getJSONObject("note");
            entityData.put("release_note", releaseNote);
            entityData.remove("note");
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            return transformedJSON;
        } else if (entityName.equals("release_descriptive_field") || entityName.equals("release_attachment_field")) {
            // Only the release ID is recorded. These two entities then fall through to the base
            // getData below.
            entityDetails.setTransientValue("RELEASE_ID", parentEntityDetails.getPrimaryKeyValue());
        } else if (entityName.equals("stage_data") || entityName.equals("release_stage_data")) {
            // The record is fetched as release_stage_data and transformed as stage_data. The
            // stage_data branch of getTransformedEntityData moves it back under
            // release_stage_data.
            entityName = "release_stage_data";
            Long parentID = parentEntityDetails.getPrimaryKeyValue();
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentID, null, null, entityDetails.getApiFramework());
            entityName = "stage_data";
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            entityName = "release_stage_data";
            return transformedJSON;
        }

        return super.getData(parentEntityDetails);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // The base transformation runs first. The record is then looked up under the current
        // entityName, and org.json throws if that key is missing. Branches change entityData in
        // place and return the same object.
        super.getTransformedEntityData(entityData);
        JSONObject entityJSON = (JSONObject) entityData.get(entityName);
        if (entityName.equals("closure_code")) {
            JSONObject moduleJSON = new JSONObject();
            moduleJSON.put("name", "release");
            // Tags the closure code with the release module before it is stored back under
            // closure_code.
            entityJSON.put("module", moduleJSON);
            entityData.remove(entityName);
            entityData.put("closure_code", entityJSON);
        } else if (entityName.equals("release_role")) {
            if (entityJSON.has("xpath")) {
                entityJSON.remove("xpath");
            }
            // Every permission must carry a stage object. Each stage is enriched with the internal
            // name found in the stage map, and a stage missing from the map gets a null value.
            JSONArray permissions = entityJSON.getJSONArray("permissions");
            Map stageMap = ReleaseAdminUtil.getInstance().getAllStageIDWithName();
            for (int index = 0; index < permissions.length(); index++) {
                JSONObject stagePermission = permissions.getJSONObject(index);
                JSONObject stageJson = stagePermission.getJSONObject("stage");
                Long stageId = stageJson.getLong("");
                stageJson.put("internal_name", stageMap.get(stageId));
            }
            if ("".equals(entityJSON.getString("user_type")) || "".equals(entityJSON.getString("user_type")) || "".equals(entityJSON.getString("user_type"))) {
                entityJSON.put("user_type", "TECH");
            }
        } else if (entityName.equals("release_status")) {
            JSONObject notificationTemplate = entityJSON.getJSONObject("notification_template");
            // display_name is removed from the notification template before the status is passed
            // on.
            notificationTemplate.remove("display_name");
            JSONArray internalNames = new JSONArray();
            if (entityJSON.getJSONObject("stage").optString("internal_name").equals("") && entityJSON.optString("internal_name").equals("rejected")) {
                entityJSON.put("internal_name", "build_rejected");
            }
            // For each notify_to xpath, release roles whose xpath matches are looked up, and only
            // the first match's internal_name is collected. An xpath with no matching role adds
            // nothing.
            if(notificationTemplate.has("notify_to")){
                JSONArray xpathArray=notificationTemplate.getJSONObject("notify_to").getJSONArray("xpaths");
                for (Object value : xpathArray) {
                    String xpathString = ((JSONObject)value).getString("xpath");
                    JSONArray roles = WorkflowSDPODAPIUtil.getList("release_role", RuleParser.getCriteriaObject("xpath", xpathString, 0));
                    if (roles.length() > 0) {
                        internalNames.put(roles.getJSONObject(0).optString("internal_name"));
                    }
                }
            }

            // Maps the textual status type to a number. Order matters: Cancelled in the stage
            // whose internal name is close gives 4, while Cancelled in any other stage reaches the
            // later check and gives 3. Any other text throws, including a missing status_type,
            // which optString reads as an empty string.
            String statusType=entityJSON.optString("status_type");
            if (statusType.equals("In Progress")|| statusType.equals("Need More Info") || statusType.equals("Approval Pending") || statusType.equals("On Hold")) {
                entityJSON.put("status_type",1);
            } else if (statusType.equals("Success") || statusType.equals("Completed")) {
                entityJSON.put("status_type", 2);
                } else if (statusType.equals("Cancelled") && entityJSON.getJSONObject("stage").optString("internal_name").equals("close")) {
                entityJSON.put("status_type", 4);
            } else if (statusType.equals("Failed") || statusType.equals("Rejected") || statusType.equals("Cancelled")) {
                entityJSON.put("status_type", 3);
            } else {
                throw new IllegalArgumentException("Unknown status type: "+ statusType);
            }
        } else if (entityName.equals("release")) {
            if (entityJSON.has("udf_fields")) {
                JSONObject udf_fields = (JSONObject) entityJSON.get("udf_fields");
                Iterator<String> keys = udf_fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = udf_fields.get(key);
                    // Only the literal text "null" is turned into a JSON null. Real nulls and
                    // other values stay as they are.
                    if (value.equals("null")) {
                        udf_fields.put(key, JSONObject.NULL);
                    }
                }
            }
            // Each of these sections, when present and not null, must contain an attachments
            // array, because getJSONArray throws otherwise. Every attachment is tagged with its
            // section name, except that close_details attachments are tagged closure.
            String[] moduleNames = {"roll_out_plan", "back_out_plan", "checklist", "impact_details", "close_details"};
            for (String module : moduleNames) {
                if (entityJSON.has(module) && !entityJSON.isNull(module)) {
                    JSONObject moduleDetails = entityJSON.getJSONObject(module);
                    JSONArray moduleAttachment = moduleDetails.getJSONArray("attachments");
                    for (int i = 0; i < moduleAttachment.length(); i++) {
                        JSONObject attachment = moduleAttachment.getJSONObject(i);
                        if (module.equals("close_details")) {
                            attachment.put("module", "closure");
                        } else {
                            attachment.put("module", module);
                        }
                    }
                }
            }
        }
        else if(entityName.equals("release_template")) {
            // Template records drop creation metadata and several release fields before their
            // layouts are reworked. If the template carries no udf_fields, the field renaming
            // below is skipped.
            entityJSON.remove("created_time");
            entityJSON.remove("created_by");
            JSONObject releaseFields=entityJSON.getJSONObject("release");
            releaseFields.remove("image_token");
            entityJSON.remove("UserSearchOption");
            releaseFields.remove("attachment_fields");
            releaseFields.remove("descriptive_fields");
            JSONObject udfFields = releaseFields.optJSONObject("udf_fields");
            JSONArray layouts = entityJSON.getJSONArray("layouts");
            JSONArray roleLayout = null;
            // Null entries in layouts are skipped. Each section of a layout is normalised, its UDF
            // fields renamed, its rows shifted, and for the submission stage its fields
            // repositioned.
            for (int index = 0; index < layouts.length(); index++) {
                     JSONObject layout = layouts.optJSONObject(index);
                if (layout != null) {
                    JSONArray sections = layout.optJSONArray("sections");
                    JSONObject sec = null;
                    for (int i = 0; i < sections.length(); i++) {
                        sec = sections.getJSONObject(i);
                        sec.put("field_align", "left-right");
                        sec.remove("is_common");
                        sec.remove("editable");
                        sec.remove("is_subform");
                        sec.remove("form_type");
                        sec.remove("help_text");
                        sec.remove("entity");
                        sec.remove("attributes");
                        // Only fields whose name is also a key in the template's udf_fields are
                        // renamed. The name prefix picks the lookup key. For example, a dec_ field
                        // with id 7 gives udf_decimal_7, which is then looked up in udfFieldsMap.
                        if (sec.has("fields") && udfFields != null) {
                            JSONArray fields = sec.getJSONArray("fields");
                            for (int j = 0; j < fields.length(); j++) {
                                JSONObject field = fields.getJSONObject(j);
                                String name = field.optString("name");
                                if (udfFields.has(name)) {
                                    String id = field.optString("");
                                    String replacementKey = null;
                                    if (name.startsWith("multi_")) {
                                        replacementKey = "udf_multiselect_" + id;
                                    } else if (name.startsWith("pick_")) {
                                        replacementKey = "" + id;
                                    } else if (name.startsWith("sline_")) {
                                        replacementKey = "udf_sline_" + id;
                                    } else if (name.startsWith("mline_")) {
                                        replacementKey = "udf_mline_" + id;
                                    } else if (name.startsWith("date")) {
                                        replacementKey = "" + id;
                                    } else if (name.startsWith("num_")) {
                                        replacementKey = "" + id;
                                    } else if (name.startsWith("dec_")) {
                                        replacementKey = "udf_decimal_" + id;
                                    }
                                    // The value moves from the old key to the mapped key in
                                    // udf_fields, and the layout field gets the same new name.
                                    // Fields with no prefix match or no mapping keep their
                                    // original names.
                                    if (replacementKey != null) {
                                        String mappedKey = udfFieldsMap.get(replacementKey);
                                        if (mappedKey != null) {
                                            Object value = udfFields.get(name);
                                            udfFields.put(mappedKey, value);
                                            udfFields.remove(name);
                                            field.put("name", mappedKey);
                                        }
                                    }
                                }
                            }
                        }
                        JSONObject sectionPosition = sec.optJSONObject("position");
                        // When the current section sits in row 1, the row of every section in this
                        // layout that has a position goes up by one. For example, sections at rows
                        // 1 and 2 move to rows 2 and 3.
                        if (sectionPosition!=null && sectionPosition.optInt("row") == 1) {
                            for (int pos = 0; pos < sections.length(); pos++) {
                                JSONObject section = sections.getJSONObject(pos);
                                JSONObject position = section.optJSONObject("position");
                                if (position != null) {
                                    position.put("row", position.optInt("row") + 1);
                                }
                            }
                        }
                        // Only the submission-stage layout gets this treatment. Its fields are
                        // renamed through udfFieldsMap, any column above 2 is clamped to 2, and
                        // row_size defaults to 1.
                        if (layout.optJSONObject("stage") != null && layout.getJSONObject("stage").getString("internal_name") != null && "submission".equals(layout.optJSONObject("stage").optString("internal_name"))) {
                            JSONArray submissionLayout = sec.optJSONArray("fields");
                            int maxRow = 0;
                            JSONObject titleFieldPosition = null, rfcFieldPosition = null, descFieldPosition = null;
                            for (int fieldIndex = 0; fieldIndex < submissionLayout.length(); fieldIndex++) {
                                JSONObject field = submissionLayout.getJSONObject(fieldIndex);
                                String fieldName = field.getString("name");
                                JSONObject position = field.getJSONObject("position");
                                maxRow = position.getInt("row") > maxRow ? position.getInt("row") : maxRow;
                                if (udfFieldsMap.containsKey(fieldName)) {
                                    field.put("name", udfFieldsMap.get(fieldName));
                                }
                                // Title and description are captured only if they sit exactly in
                                // column 2. The clamp comes later, so a title at column 3 becomes
                                // column 2 and stays in its row.
                                if ("title".equals(fieldName) && position.getInt("col") == 2) {
                                    titleFieldPosition = position;
                                }
                                if ("description".equals(fieldName) && position.getInt("col") == 2) {
                                    descFieldPosition = position;
                                }
                                if (position.getInt("col") > 2) {
                                    position.put("col", 2);
                                }
                                if (!position.has("row_size")) {
                                    position.put("row_size", 1);
                                }
                            }
                            // Captured fields move to fresh rows after the last used row, in
                            // column 1, and the values are written as strings. For example, with a
                            // highest row of 4, the title goes to row "5" and the description to
                            // row "6".
                            if (titleFieldPosition != null) {
                                maxRow = maxRow + 1;
                                titleFieldPosition.put("row", String.valueOf(maxRow));
                                titleFieldPosition.put("col", "1");
                            }
                            if (rfcFieldPosition != null) {
                                maxRow = maxRow + 1;
                                rfcFieldPosition.put("row", String.valueOf(maxRow));
                                rfcFieldPosition.put("col", "1");
                            }
                            if (descFieldPosition != null) {
                                maxRow = maxRow + 1;
                                descFieldPosition.put("row", String.valueOf(maxRow));
                                descFieldPosition.put("col", "1");
                            }
                        }
                    }
                }
            }
        } else if (entityName.equals("release_descriptive_field")) {
            String moduleName = entityJSON.getString("name");
            // The descriptive field's name is stored as ATT_MODULE on the entity details.
            entityDetails.setTransientValue("ATT_MODULE", moduleName);
        } else if (entityName.equals("release_attachment_field")) {
            String moduleName = entityJSON.getString("name");
            entityDetails.setTransientValue("ATT_MODULE", moduleName);
            // The owning field's internal_name decides every attachment's module. The six known
            // names map to themselves and any other name becomes GENERAL. The module read from the
            // attachment is always overwritten.
            JSONArray attachments = entityJSON.getJSONArray("attachments");
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject attachment = attachments.getJSONObject(i);
                Object module = attachment.get("module");
                String internalName = entityJSON.getString("internal_name");
                switch (internalName) {
                    case "development_plan":
                        module = "development_plan";
                        break;
                    case "test_plan":
                        module = "test_plan";
                        break;
                    case "test_issues":
                        module = "test_issues";
                        break;
                    case "deployment_issues":
                        module = "deployment_issues";
                        break;
                    case "training_plan":
                        module = "training_plan";
                        break;
                    case "review_plan":
                        module = "review_plan";
                        break;
                    default:
                        module = "GENERAL";
                        break;
                }
                attachment.put("module", module);
            }
            // The record is replaced by its bare attachments array under the attachment key.
            // handleODInvalidChars relies on this when it treats non-meta values as arrays for
            // this entity.
            entityData.remove(entityName);
            entityData.put("attachment", attachments);
        } else if (entityName.equals("release_note")) {
            String description = entityJSON.optString("description");
            description = description.replaceAll("", "");
            entityJSON.put("description", description);
            // Attachment data and last-update metadata are removed from the note after its
            // description has been rewritten.
            entityJSON.remove("attachments");
            entityJSON.remove("last_updated_by");
            entityJSON.remove("last_updated_time");
            entityJSON.remove("has_attachments");
            entityJSON.remove("image_token");
        }else if(entityName.equals("approval_level")){
            // Marks the level as belonging to a release. Each approval's obo_approver moves to
            // original_approver, and get throws if an approval lacks obo_approver.
            entityJSON.put("associated_entity", "release");
            JSONArray approvals=entityJSON.getJSONArray("approvals");
            for(int i=0;i<approvals.length();i++){
                JSONObject approval=approvals.getJSONObject(i);
                approval.put("original_approver",approval.get("obo_approver"));
                approval.remove("obo_approver");
                if(approval.has("comments") && !approval.isNull("comments")) {
                    String comments = approval.optString("comments");
                    // Comments are cut to their first 1000 characters. For example, a
                    // 1500-character comment keeps characters 0 to 999, and shorter ones are
                    // unchanged.
                    comments = comments.substring(0, Math.min(comments.length(), 1000));
                    approval.put("comments", comments);
                }
            }
            JSONObject rule=entityJSON.getJSONObject("rule");
            String ruleValue= rule.optString("value");
            List<String> opRules = Arrays.asList("everyone_approves", "anyone_approves", "first_response_action");
            List<String> odRules = Arrays.asList("sdp.approval.everyone_approves", "sdp.approval.anyone_approves", "sdp.approval.first_response_action");
            // The two lists are matched by position. For example, anyone_approves sits at index 1
            // and becomes sdp.approval.anyone_approves. An unknown value keeps the original rule
            // object unchanged.
            int index=opRules.indexOf(ruleValue);
            if(index !=-1) {
                JSONObject newRule = new JSONObject();
                newRule.put("name",odRules.get(index));
                entityJSON.put("rule",newRule);
            }
        }else if(entityName.equals("approval")){
            // Uses the same 1000-character limit on comments as the approvals inside an approval
            // level.
            if(entityJSON.has("comments") && !entityJSON.isNull("comments")) {
                String comments = entityJSON.optString("comments");
                comments = comments.substring(0, Math.min(comments.length(), 1000));
                entityJSON.put("comments", comments);
            }
        }
        else if(entityName.equals("release_downtime")){
            JSONObject downtime = entityData.getJSONObject("release_downtime");
            String downtimeDesc = downtime.optString("description");
            if(downtimeDesc != null){
                String regex = "";
                downtimeDesc = downtimeDesc.replaceAll(regex, "");
                downtime.put("description",downtimeDesc);
            }
        }
        else if(entityName.equals("stage_data")){
            // Undoes the name swap in getData by moving the record from stage_data to
            // release_stage_data. A response without stage_data is left alone.
            if(entityData.has("stage_data")){
                JSONObject stageData = entityData.getJSONObject("stage_data");
                entityData.remove("stage_data");
                entityData.put("release_stage_data", stageData);
            }
        }
        return entityData;
    }

    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        // The notification, approval_level and approval keys are the temporary names that getData
        // sets during transformation. Release notes are matched under their own name, and every
        // other name uses the base map.
        if (entityName.equals("notification")) {
            Map<String, String> renamedAttributes = new HashMap<String, String>();
            renamedAttributes.put("title","subject");
            renamedAttributes.put("from","sender");
            return renamedAttributes;
        } else if (entityName.equals("approval_level")) {
            Map<String,String> attributesMap=new HashMap<String, String>();
            attributesMap.put("created_on","created_time");
            attributesMap.put("stage","release_stage");
            return attributesMap;
        } else if (entityName.equals("approval")) {
            Map<String,String> attributesMap=new HashMap<String, String>();
            attributesMap.put("obo_approver","original_approver");
            return attributesMap;
        } else if (entityName.equals("release_note")) {
            Map<String, String> renamedAttributes = new HashMap<String, String>();
            renamedAttributes.put("added_by","performed_by");
            renamedAttributes.put("added_time","performed_time");
            renamedAttributes.put("performed_by.profile_pic", "");
            renamedAttributes.put("stage","release_stage");
            return renamedAttributes;
        } else {
            return super.getOPtoODAtrributeMap();
        }
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {
        // Only the first matching case applies, and String.replace rewrites every occurrence of
        // that segment. For example, "releases/1/release_downtime" becomes "releases/1/downtimes".
        if (url.contains("release_downtime")) {
            url = url.replace("release_downtime", "downtimes");
        } else if (url.contains("release_to_release_role")) {
            url = url.replace("release_to_release_role", "roles");
        } else if (url.contains("release_status_comment")) {
            url = url.replace("release_status_comment", "status_comments");
        } else if (url.contains("release_attachment_field")) {
            url = url.replace("release_attachment_field", "attachments");
            // This reassigns only the parameter, so the base call treats attachment-field metadata
            // as attachment. The entityName field is unchanged.
            entityName="attachment";
        }
        return super.getMetaDataJSON(url, entityName);
    }

    @Override
    public String getPluralName() throws Exception {
        // Gives the URL segment for each release sub-entity. Names not listed here, including the
        // temporary swapped names, get the base plural.
        switch(entityName){
            case "release_notification": return "notifications";
            case "release_approval_level": return "approval_levels";
            case "release_approval": return "approvals";
            case "release_stage_data": return "stage_data";
            case "release_attachment_field": return "attachments";
            case "release_note": return "notes";
            case "release_downtime": return "downtimes";
            default: return super.getPluralName();
        }
    }

    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
        // Task dependencies and worklogs are listed straight from the database. Both definitions
        // use the form Table:Column and are split at the first colon, so "TableX:COL_ID" gives
        // table TableX and column COL_ID. A definition with no colon makes substring throw.
        if("task_dependency".equals(subEntityDetails.getEntityName()) || "worklog".equals(subEntityDetails.getEntityName())){
            Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
            ArrayList<Long> subEntityIdList = new ArrayList<>();
            String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
            String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
            int index = primaryKeyDefinition.indexOf(':');
            String tableName = primaryKeyDefinition.substring(0, index);
            String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());
            int index1 = foreignKeyDefinition.indexOf(':');
            String foreignTable = foreignKeyDefinition.substring(0, index1);
            String foreignKeyColumn = foreignKeyDefinition.substring(index1 + 1, foreignKeyDefinition.length());
            if("task_dependency".equals(subEntityDetails.getEntityName())){
                SelectQueryImpl taskDependencySql = new SelectQueryImpl(Table.getTable(tableName));
                // Joins the dependency table to the foreign table and keeps rows whose RELEASEID
                // equals this release's primary key.
                taskDependencySql.addJoin(new Join(tableName, foreignTable, new String[]{primaryKeyColumn}, new String[]{foreignKeyColumn}, Join.INNER_JOIN));
                taskDependencySql.addSelectColumn(Column.getColumn(tableName, "*"));
                taskDependencySql.addSelectColumn(Column.getColumn(foreignTable, foreignKeyColumn));
                taskDependencySql.setCriteria(new Criteria(Column.getColumn(foreignTable, "RELEASEID"), primaryKeyValue, QueryConstants.EQUAL));
                DataObject taskDepDO = DataAccessUtil.getInstance().get(taskDependencySql);
                if (taskDepDO.containsTable(tableName)) {
                    Iterator iter1 = taskDepDO.getRows(tableName);
                    Map<Long, List<Long>> taskDependencyMap = new HashMap<>();
                    while (iter1.hasNext()) {
                        Row depRow = (Row) iter1.next();
                        // Each dependency index becomes a sub-entity ID, with its parent and child
                        // task IDs kept in a map. The map is stored on the sub-entity details as
                        // TaskDependencyMap for later steps. If the table is absent from the
                        // result, the list is empty and no map is stored.
                        Long dependenyIndex = (Long) depRow.get("DEPENDENCY_INDEX");
                        List<Long> taskids= new ArrayList<>();
                        taskids.add((Long) depRow.get("TASKID"));
                        taskids.add((Long) depRow.get("CHILD_TASKID"));
                        taskDependencyMap.put(dependenyIndex, taskids);
                        subEntityIdList.add(dependenyIndex);
                    }
                    subEntityDetails.setTransientValue("TaskDependencyMap", taskDependencyMap);
                }
                return subEntityIdList;
            }else{
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
                sql.addSelectColumn(Column.getColumn(tableName, "*"));
                Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, QueryConstants.EQUAL);
                // Worklog rows are those linked to the release by the foreign key. Charges
                // attached to the release's tasks through ReleaseToTasks and TaskToCharge are
                // excluded with NOT IN on the subquery.
                if("worklog".equals(subEntityDetails.getEntityName())){
                    SelectQueryImpl subQuery =new SelectQueryImpl(Table.getTable("ReleaseToTasks"));
                    subQuery.addJoin(new Join("ReleaseToTasks","TaskToCharge",new String[]{"TASKID"},new String[]{"TASKID"}, Join.INNER_JOIN));
                    subQuery.addSelectColumn(Column.getColumn("TaskToCharge","CHARGEID"));
                    subQuery.setCriteria(new Criteria(Column.getColumn("ReleaseToTasks", "RELEASEID"), primaryKeyValue,  QueryConstants.EQUAL));

                    DerivedColumn dc = new DerivedColumn("CHARGEID", subQuery);

                    criteria=criteria.and(new Criteria(Column.getColumn(tableName, primaryKeyColumn), dc, QueryConstants.NOT_IN));
                }
                sql.setCriteria(criteria);
                DataObject dob = DataAccessUtil.getInstance().get(sql);
                if(dob.containsTable(tableName)){
                    Iterator itr = dob.getRows(tableName);
                    while(itr.hasNext()) {
                        Row row = (Row) itr.next();
                        subEntityIdList.add((Long) row.get(primaryKeyColumn));
                    }
                }
                return subEntityIdList;
            }

        }
        return super.getSubEntityIdList(subEntityDetails);
    }

    @Override
    public String getEntityJsonName() throws Exception {
        // Release closure codes travel under the closure_code JSON key. All other names use the
        // base key.
        if(entityName.equals("release_closure_code")){
        return "closure_code";
    }
    return super.getEntityJsonName();
    }

    @Override
    public Map getUdfModuleMap() throws Exception {
        Map<String, String> udfMap = new HashMap<String, String>();
        // The same three names make getDependentsList return release_udf_fields, so get(0) always
        // finds an element here. Other entities get an empty map.
        if(entityName.equals("release_template") || entityName.equals("release_closure_rule") || entityName.equals("release")){
            udfMap.put("table", "ReleaseAdditionalFields");
            udfMap.put("module", "RELEASE");
            udfMap.put("entity_name", getDependentsList().get(0));
        }
        return udfMap;
    }

    @Override
    public Criteria getUDFCriteria() throws Exception {
        // Matches ColumnAliases rows whose TABLENAME fits either of the two release UDF table
        // patterns, joined with OR.
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ReleaseAdditionalFields*", QueryConstants.LIKE);
        criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ReleaseMultiSelectFields*", QueryConstants.LIKE));
        return criteria;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        // Starts from the base list, adds description, name and internal_name, and then adjusts
        // per entity. Release records swap description for short_description and title. Entities
        // without a case keep the three added fields.
        ArrayList<String> fieldList = super.getODSDPSafeStrFields();
        fieldList.add("description");
        fieldList.add("name");
        fieldList.add("internal_name");

        switch (entityName) {
            case "release":
                fieldList.remove("description");
                fieldList.add("short_description");
                fieldList.add("title");
                break;
            case "release_descriptive_field":
            case "note":
            case "release_notification":
                fieldList.remove("description");
                break;
            case "release_status_comment":
                fieldList.add("comment");
                break;
            case "release_template":
                fieldList.add("comments");
                break;
            case "release_status":
                fieldList.add("action_name");
                break;
            case "release_stage_data":
                fieldList.remove("description");
                break;
        } return fieldList;
    }

    @Override
    public void handleODInvalidChars(JSONObject entityData) throws Exception {
        // Role records sit under non-meta keys as objects. Every safe-string field present and not
        // JSON null is converted. Name and internal_name also go through
        // removeInvalidCharsInReleaseRoles.
        if (entityName.equals("release_role")) {
            Iterator<String> keys = entityData.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                if(!"meta".equals(key)) {
                JSONObject entityJSON = (JSONObject) entityData.get(key);
                for(String safeStringField : getODSDPSafeStrFields()) {
                    if(entityJSON.has(safeStringField) && entityJSON.get(safeStringField) != null && entityJSON.get(safeStringField) != JSONObject.NULL)  {
                        String str = entityJSON.optString(safeStringField);
                        str = convertToODSDPSafeString(str);
                        if(Arrays.asList("internal_name", "name").contains(safeStringField)) {
                            str = removeInvalidCharsInReleaseRoles(str);
                        }
                        entityJSON.put(safeStringField, str);
                    }
                }
                }
            }
        } else if (entityName.equals("release_attachment_field")) {
            // After transformation, attachment fields sit under the attachment key as an array.
            // Each element's safe-string fields are converted one by one.
            Iterator<String> keys = entityData.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                if(!"meta".equals(key)) {
                    JSONArray jsonArray = (JSONArray) entityData.get(key);
                    for(int i = 0;i < jsonArray.length();i++) {
                        JSONObject entityJSON = jsonArray.getJSONObject(i);
                        for (String safeStringField : getODSDPSafeStrFields()) {
                            if (entityJSON.has(safeStringField) && entityJSON.get(safeStringField) != null && entityJSON.get(safeStringField) != JSONObject.NULL) {
                                String str = entityJSON.optString(safeStringField);
                                entityJSON.put(safeStringField, convertToODSDPSafeString(str));
                            }
                        }
                    }
                }
            }
        } else {
            super.handleODInvalidChars(entityData);
        }
    }

    @Override
    public ArrayList<String> getHTMLFieldNames() {
        ArrayList<String> htmlFields = super.getHTMLFieldNames();
        // These are the same five release sections whose attachments getTransformedEntityData tags
        // with a module.
        if (entityName.equals("release")) {
            htmlFields.add("back_out_plan");
            htmlFields.add("roll_out_plan");
            htmlFields.add("impact_details");
            htmlFields.add("checklist");
            htmlFields.add("close_details");
        }
        return htmlFields;
    }

    /**
     * Applies the UDF-option cleanup first, then turns each backslash into a space. For example,
     * "a\b" becomes "a b".
     */
    private String removeInvalidCharsInReleaseRoles(String inputString) {
        inputString = removeInvalidCharsInUDFOptions(inputString);
        return inputString.replaceAll("\\\\", " ");
    }

    /**
     * Returns one entry, release_udf_fields, for the same three entity names that getUdfModuleMap
     * handles. Any other entity gets an empty list.
     */
    public List<String> getDependentsList() throws Exception {
        List<String> dependentsList = new ArrayList<String>();
        if(entityName.equals("release_template") || entityName.equals("release_closure_rule") || entityName.equals("release")){
            dependentsList.add("release_udf_fields");
        }
        return dependentsList;
    }
}

/*
 * Migrates change-module records and their sub-entities (notifications, approval levels,
 * approvals, templates, roles, statuses, task dependencies, worklogs) by overriding the default
 * migration handler per entity name. init loads the lookup data some transformations need:
 * notification rows for change notifications, and column aliases plus picklist values for change
 * templates. getData fetches the source JSON, sometimes swapping the shared entityName field to a
 * generic name so that getTransformedEntityData takes the matching branch, then restores it. The
 * mapping hooks (JSON name, attribute renames, UDF module, plural name, safe-string fields) each
 * branch on the same entityName, so init must run before data is fetched or transformed.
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
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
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

public class ChangeEntityMigrationHandler extends DefaultEntityMigrationHandler 
{

    /**
     * Class-wide logger; this file logs only construction and failed approval fetches through it.
     */
    private static Logger logger = Logger.getLogger(ChangeEntityMigrationHandler.class.getName());

    /**
     * Notification id, type and message id for notifications tied to changes; loaded only when
     * init runs for "change_notification", and read in the "notification" branch of
     * getTransformedEntityData.
     */
    private DataObject notificationDO = null;
    /**
     * All UDF picklist values, loaded only for "change_template"; used to check whether a
     * udf_pick_ value still exists and is not deleted.
     */
    private DataObject pickListDO = null;
    /**
     * All column alias rows, loaded only for "change_template"; maps a numeric UDF id to the
     * column name under which its picklist values are stored.
     */
    private DataObject columnAliasesDO = null;

    public ChangeEntityMigrationHandler() 
    {
        logger.log(Level.INFO, "ChangeEntityMigrationHandler instantiated");
    }

    /**
     * Preloads the lookup DataObjects the later transformation steps read, then calls the parent
     * init; for entities other than the two named here, all three fields stay null.
     */
    @Override
    public void init(EntityDetailsForm entityDetails, OPtoODCoreConfig config) throws Exception 
    {

        if (entityDetails.getEntityName().equals("change_notification")) 
        {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Notification"));
            sql.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONTYPE"));
            sql.addSelectColumn(Column.getColumn("Notification", "MESSAGEID"));
            // The inner join restricts the rows to notifications that have a Notify_Change link,
            // so only change-related notifications are loaded.
            sql.addJoin(new Join("Notification", "Notify_Change", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, Join.INNER_JOIN));

            notificationDO = DataAccessUtil.getInstance().get(sql);
        } 
        else if (entityDetails.getEntityName().equals("change_template")) 
        {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            columnAliasesDO = DataAccessUtil.getInstance().get(sql);

            // A null Criteria asks for every row of UDF_PickListValues; filtering by column and
            // value happens in memory in getTransformedEntityData.
            pickListDO = DataAccessUtil.getInstance().get("UDF_PickListValues", (Criteria) null);
        }
        super.init(entityDetails, config);
    }

    /**
     * Gives the key under which the transformed record is published; it matches the keys that
     * getTransformedEntityData renames for risk and closure codes, so the two methods must be
     * changed together.
     */
    @Override
    public String getEntityJsonName() throws Exception 
    {
        if (entityName.equals("risk")) 
        {
            return "change_risk";
        } 
        else if (entityName.equals("change_closure_code")) 
        {
            return "closure_code";
        }
        return super.getEntityJsonName();
    }

    /**
     * Fetches one record's JSON for the current entity, given the parent entity's details. Several
     * branches set entityName to a generic name around the transform call so the generic branch of
     * getTransformedEntityData applies, and then set it back so later hooks see the
     * change-specific name.
     */
    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception 
    {

        if (entityName.equals("change_notification")) 
        {
            JSONObject inputJSON = new JSONObject();
            // Passes system_notifications=true as input to the notifications request under the
            // parent change.
            inputJSON.put("system_notifications", "true");

            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("notifications", entityDetails.getPrimaryKeyValue(), "changes",
                    parentEntityDetails.getPrimaryKeyValue(), inputJSON, null, entityDetails.getApiFramework());
            // Switched to "notification" so the transform uses notificationDO and the notification
            // attribute renames, then restored right after.
            entityName = "notification";
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            entityName = "change_notification";
            // Stores the parent change id on the sub-entity so later steps can read it through
            // getTransientValue.
            entityDetails.setTransientValue("CHANGE_ID", parentEntityDetails.getPrimaryKeyValue());
            return transformedJSON;
        }

        else if (entityName.equals("change_approval_level")) 
        {
            Long parentID = parentEntityDetails.getPrimaryKeyValue();
            // CHANGE_ID is stored before the fetch; the "change_approval" branch later reads it
            // from this approval level's details to build its URL.
            entityDetails.setTransientValue("CHANGE_ID", parentID);
            // The parent's own entity name is passed as the parent path segment in the request.
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentID, null, null,
                    entityDetails.getApiFramework());
            entityName = "approval_level";
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            entityName = "change_approval_level";
            return transformedJSON;
        } 
        else if (entityName.equals("change_approval")) 
        {
            // Set before the fetch so Entity.getByName resolves the generic approval entity and
            // the transform takes the "approval" branch; it is restored to "change_approval" after
            // the transform.
            entityName = "approval";
            Entity entity = Entity.getByName(entityName);
            // The change id comes from the parent approval level's transient values, set when that
            // level was fetched; the parent's primary key is the approval level id.
            Long changeID = (Long) parentEntityDetails.getTransientValue("CHANGE_ID");
            Long entityId = entityDetails.getPrimaryKeyValue();

            JSONObject entityData;
            
            try
            {
                InputData inputData = new InputData(null, entity, entityId, true);
                // Builds the nested path, for example change 5, level 7 and approval 9 give
                // "/changes/5/approval_levels/7/approvals/9".
                NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/changes/" + changeID + "/approval_levels/" + parentEntityDetails.getPrimaryKeyValue() + "/approvals/" + entityId);
                APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, true, EntityOperation.GET);
                APIHandler handler = apiRequest.getAPIHandler();
                handler.handleAPICall(apiRequest);
                APIResult result = new APIResult(apiRequest.er);
                // Internal fields are stripped from the handler's result, when one exists, before
                // the response JSON is read.
                if (apiRequest.result != null)
                {
                    apiRequest.result.removeInternalFields(apiRequest.entity);
                }

                entityData = result.getResultJSON(EntityOperation.GET);
            }
            catch(Exception ex)
            {
                logger.log(Level.INFO, "Error occurred while getting response json via OD FW {0}", new Object[]
                {
                    ex.getMessage()
                });
                // The original message is only logged; the thrown exception carries a fixed text.
                throw new Exception("Error occurred while getting response json via OD FW");
            }
            
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            entityName = "change_approval";
            return transformedJSON;
        } 
        else if (entityName.equals("change_descriptive_field")) 
        {
            // Descriptive fields also record their parent change id; unlike the branches above,
            // this one falls through to the default fetch.
            entityDetails.setTransientValue("CHANGE_ID", parentEntityDetails.getPrimaryKeyValue());
        }

        return super.getData(parentEntityDetails);
    }

    /**
     * Runs the parent transformation first, then applies change-specific edits to the record
     * stored under the current entityName key. Some branches move that record to a different
     * top-level key, so callers must use the returned object's keys rather than entityName.
     */
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        super.getTransformedEntityData(entityData);
        // Cast without a check: the response must hold an object under the current entity name,
        // otherwise a ClassCastException or JSONException follows.
        JSONObject entityJSON = (JSONObject) entityData.get(this.entityName);

        if (entityName.equals("change_closure_code")) {
            JSONObject moduleJSON = new JSONObject();
            moduleJSON.put("name", "change");
            entityJSON.put("module", moduleJSON);
            // Removal and re-insert moves the record from "change_closure_code" to "closure_code",
            // matching getEntityJsonName, and tags it with module name "change".
            entityData.remove(entityName);
            entityData.put("closure_code", entityJSON);
        } else if (entityName.equals("risk")) {
            entityData.remove(entityName);
            entityData.put("change_risk", entityJSON);
        } else if (entityName.equals("change_role")) {

            if (entityJSON.has("xpath")) {
                entityJSON.remove("xpath");
            }

            JSONArray permissions = entityJSON.getJSONArray("permissions");
            // Stage ids map to their names; each permission's stage gets an internal_name from
            // this map, or null when the id is unknown.
            Map stageMap = AccessTheChange.getInstance().getAllStageIDWithName();

            for (int index = 0; index < permissions.length(); index++) {
                JSONObject stagePermission = permissions.getJSONObject(index);
                JSONObject stageJson = stagePermission.getJSONObject("stage");
                // Map lookup uses a Long key, so the map must be keyed by Long for a match to be
                // found.
                Long stageId = stageJson.getLong("id");
                stageJson.put("internal_name", stageMap.get(stageId));
            }
        } else if (entityName.equals("change_stage")) {
            if (entityJSON.has("stage_index")) {
                entityJSON.remove("stage_index");
            }
        } else if (entityName.equals("change_status")) {
            JSONObject notificationTemplate = entityJSON.getJSONObject("notification_template");
            // The template's type is dropped, and notify_to is rebuilt from a list of xpath
            // objects into a flat array of change role internal names.
            notificationTemplate.remove("type");

            JSONArray internalNames = new JSONArray();
            if (notificationTemplate.has("notify_to")) {
                JSONArray xpathArray = notificationTemplate.getJSONObject("notify_to").getJSONArray("xpaths");

                for (Object value : xpathArray) {
                    String xpathString = ((JSONObject) value).getString("xpath");
                    // Looks up change roles whose xpath equals this one; only the first match's
                    // internal_name is used, and xpaths with no matching role add nothing.
                    JSONArray roles = WorkflowSDPODAPIUtil.getList("change_role", RuleParser.getCriteriaObject("xpath", xpathString, 0));

                    if (roles.length() > 0) {
                        internalNames.put(roles.getJSONObject(0).optString("internal_name"));
                    }
                }
            }

            // Always written, so a template without notify_to ends up with an empty array.
            notificationTemplate.put("notify_to", internalNames);
        } else if (entityName.equals("change")) {
            if (entityJSON.has("udf_fields")) {

                JSONObject udf_fields = (JSONObject) entityJSON.get("udf_fields");
                Iterator<String> keys = udf_fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = udf_fields.get(key);

                    // Only the literal string "null" is turned into JSON null; real nulls and
                    // other values are left as they are.
                    if (value.equals("null")) {
                        udf_fields.put(key, JSONObject.NULL);
                    }
                }
            }
        } else if (entityName.equals("change_template")) {
            // For templates, UDF values live under the nested "change" object, and their keys are
            // renamed through udfFieldsMap.
            JSONObject changeFields = entityJSON.getJSONObject("change");

            if (changeFields.has("udf_fields")) {

                JSONObject udf_fields = changeFields.getJSONObject("udf_fields");
                JSONObject modifiedJson = new JSONObject();
                Iterator<String> keys = udf_fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys with no entry in udfFieldsMap are not copied, so they are dropped from
                    // the rebuilt udf_fields.
                    if(udfFieldsMap.get(key) != null)
                    {
                        Object value = udf_fields.get(key);

                        if (JSONObject.NULL.equals(value) == false) {
                            // Key suffix is the numeric UDF id: "udf_pick_42" gives 42, which is
                            // matched against COLUMNALIASESID to get the column name; the value
                            // then must exist in the picklist for that column and not be deleted,
                            // or it becomes null. A non-numeric suffix throws
                            // NumberFormatException.
                            if (key.startsWith("udf_pick_")) {
                                String idString = key.replace("udf_pick_", "");
                                Long udfID = Long.valueOf(idString);
                                Object columnName = columnAliasesDO.getValue("ColumnAliases", "COLUMNNAME", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfID, QueryConstants.EQUAL));

                                Criteria pickListLeftCrit = new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
                                Criteria pickListRightCrit = new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), value, QueryConstants.EQUAL);
                                Criteria pickListCrit = pickListLeftCrit.and(pickListRightCrit);

                                Row pickRow = pickListDO.getRow("UDF_PickListValues", pickListCrit);

                                if (pickRow != null && pickRow.getBoolean("IS_DELETED") == false) {
                                    value = removeInvalidCharsInUDFOptions(value.toString());
                                } else {
                                    value = JSONObject.NULL;
                                }
                            }

                            if (key.startsWith("udf_multiselect_")) {
                                // Multi-select values are expected to be arrays; each option is
                                // cleaned in place, keeping its index.
                                JSONArray jsonArray = (JSONArray) value;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                                }
                            }

                            if (value instanceof String) {
                                // The instanceof check skips picklist values that were nulled
                                // above; only single-line and multi-line text fields are converted
                                // to safe strings.
                                if (key.startsWith("udf_sline_") || key.startsWith("udf_mline_")) {
                                    value = convertToODSDPSafeString(value.toString());
                                }
                            }

                        }

                        // Stored under the mapped name, including values left null.
                        modifiedJson.put(udfFieldsMap.get(key), value);
                    }
                }

                changeFields.put("udf_fields", modifiedJson);
            }

            // Only the first section of each layout is read, and only the first layout whose stage
            // internal name is "Submission" is changed, because of the break below.
            JSONArray layouts = entityJSON.getJSONArray("layouts");
            JSONArray submissionLayout = null;
            for (int index = 0; index < layouts.length(); index++) {
                JSONObject layout = layouts.optJSONObject(index);
                JSONArray sections = layout.optJSONArray("sections");
                JSONObject fields = sections.getJSONObject(0);

                if ("Submission".equals(layout.getJSONObject("stage").optString("internal_name"))) {
                    // Move second-column title, reason and description fields below the others in the first column
                    submissionLayout = fields.optJSONArray("fields");

                    // Largest row seen among all Submission fields, counting the ones about to be
                    // moved; moved fields are placed after it.
                    int maxRow = 0;
                    JSONObject titleFieldPosition = null;
                    JSONObject rfcFieldPosition = null;
                    JSONObject descFieldPosition = null;

                    for (int fieldIndex = 0; fieldIndex < submissionLayout.length(); fieldIndex++) {
                        JSONObject field = submissionLayout.getJSONObject(fieldIndex);
                        // The name is read before the UDF rename below, so the title, reason and
                        // description checks compare against the original names.
                        String fieldName = field.getString("name");

                        JSONObject position = field.getJSONObject("position");

                        maxRow = (position.getInt("row") > maxRow) ? position.getInt("row") : maxRow;

                        if (udfFieldsMap.containsKey(fieldName)) {
                            field.put("name", udfFieldsMap.get(fieldName));
                        }

                        if ("title".equals(fieldName) && position.getInt("col") == 2) {
                            titleFieldPosition = position;
                        }

                        if ("reason_for_change".equals(fieldName) && position.getInt("col") == 2) {
                            rfcFieldPosition = position;
                        }

                        if ("description".equals(fieldName) && position.getInt("col") == 2) {
                            descFieldPosition = position;
                        }
                    }

                    // Moves happen in a fixed order. With rows 1 to 5 and title and description in
                    // column 2, title goes to row 6, description to row 7, both in column 1.
                    if (titleFieldPosition != null) {
                        maxRow += 1;
                        titleFieldPosition.put("row", maxRow);
                        titleFieldPosition.put("col", 1);
                    }

                    if (rfcFieldPosition != null) {
                        maxRow += 1;
                        rfcFieldPosition.put("row", maxRow);
                        rfcFieldPosition.put("col", 1);
                    }

                    if (descFieldPosition != null) {
                        maxRow += 1;
                        descFieldPosition.put("row", maxRow);
                        descFieldPosition.put("col", 1);
                    }

                    break;
                }

            }
        } else if (entityName.equals("change_closure_rule")) {
            String columnName = entityJSON.getString("column_name");
            // Closure rules that target a UDF column get the mapped column name; other column
            // names are kept.
            if (udfFieldsMap.containsKey(columnName)) {
                entityJSON.put("column_name", udfFieldsMap.get(columnName));
            }
        } else if (entityName.equals("notification")) {
            Long notifID = entityJSON.getLong("id");
            // Row found by notification id in notificationDO; the result is used without a null
            // check, so the id must have been loaded by init for "change_notification".
            Row row = notificationDO.getRow("Notification", new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), notifID, QueryConstants.EQUAL));
            Object notifType = row.get("NOTIFICATIONTYPE");
            Object messageID = row.get("MESSAGEID");
            entityJSON.put("type", notifType);
            entityJSON.put("messageid", messageID);

            // Truncate the subject to 250 characters
            String title = entityJSON.optString("subject");
            if (title != null) {
                title = title.substring(0, Math.min(title.length(), 250));
                entityJSON.put("subject", title);
            }

        } else if (entityName.equals("change_descriptive_field")) {
            String moduleName = entityJSON.getString("name");
            entityDetails.setTransientValue("ATT_MODULE", moduleName);
        } else if (entityName.equals("change_note")) {

            // The record is moved from "change_note" to "note".
            entityData.put("note", entityJSON);
            entityData.remove(entityName);
        } else if (entityName.equals("approval_level")) {

            // Each approval's obo_approver is renamed to original_approver, and non-null comments
            // are cut to at most 1000 characters.
            entityJSON.put("associated_entity", "change");
            JSONArray approvals = entityJSON.getJSONArray("approvals");

            for (int i = 0; i < approvals.length(); i++) {
                JSONObject approval = approvals.getJSONObject(i);
                approval.put("original_approver", approval.get("obo_approver"));
                approval.remove("obo_approver");
                if (approval.has("comments") && !approval.isNull("comments")) {
                    String comments = approval.optString("comments");
                    comments = comments.substring(0, Math.min(comments.length(), 1000));
                    approval.put("comments", comments);
                }
            }

            JSONObject rule = entityJSON.getJSONObject("rule");
            String ruleValue = rule.optString("value");
            List<String> opRules = Arrays.asList("everyone_approves", "anyone_approves", "first_response_action");
            List<String> odRules = Arrays.asList("sdp.approval.everyone_approves", "sdp.approval.anyone_approves", "sdp.approval.first_response_action");
            // The two lists are parallel: "anyone_approves" at index 1 becomes {"name":
            // "sdp.approval.anyone_approves"}. Unknown values leave rule as it was.
            int index = opRules.indexOf(ruleValue);

            if (index != -1) {
                JSONObject newRule = new JSONObject();
                newRule.put("name", odRules.get(index));
                entityJSON.put("rule", newRule);
            }
        } else if (entityName.equals("approval")) {
            // Same 1000-character comment limit as for approvals inside an approval level.
            if (entityJSON.has("comments") && !entityJSON.isNull("comments")) {
                String comments = entityJSON.optString("comments");
                comments = comments.substring(0, Math.min(comments.length(), 1000));
                entityJSON.put("comments", comments);
            }
        }

        return entityData;
    }

    /**
     * Gives attribute renames from source to target for the generic entities that change records
     * pass through while being transformed; other entities use the parent's map.
     */
    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {

        if (entityName.equals("notification")) {
            Map<String, String> renamedAttributes = new HashMap<String, String>();
            renamedAttributes.put("title", "subject");
            renamedAttributes.put("from", "sender");

            return renamedAttributes;
        } else if (entityName.equals("approval_level")) {
            Map<String, String> attributesMap = new HashMap<String, String>();
            attributesMap.put("created_on", "created_time");
            attributesMap.put("stage", "change_stage");
            return attributesMap;
        } else if (entityName.equals("approval")) {
            Map<String, String> attributesMap = new HashMap<String, String>();
            attributesMap.put("obo_approver", "original_approver");
            return attributesMap;
        }
        return super.getOPtoODAtrributeMap();
    }

    /**
     * Change records, templates and closure rules share one UDF description: tables matching
     * "Change_Fields*", module CHANGE, entity change_udf_fields.
     */
    @Override
    public Map getUdfModuleMap() throws Exception {
        if (entityName.equals("change_template") || entityName.equals("change_closure_rule") || entityName.equals("change")) {
            Map udfModuleMap = new HashMap();
            udfModuleMap.put("tablename", "Change_Fields*");
            udfModuleMap.put("module", "CHANGE");
            udfModuleMap.put("entity_name", "change_udf_fields");

            return udfModuleMap;
        }
        return super.getUdfModuleMap();
    }

    /**
     * Rewrites the metadata URL segment to its target form. Only the first matching case applies,
     * and String.replace swaps every occurrence of that segment. For notes the entity name becomes
     * "note" too, matching the key used in getTransformedEntityData.
     */
    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {
        if (url.contains("downtime")) {
            url = url.replace("downtime", "downtimes");
        } else if (url.contains("change_to_change_role")) {
            url = url.replace("change_to_change_role", "roles");
        } else if (url.contains("change_status_comment")) {
            url = url.replace("change_status_comment", "status_comments");
        } else if (url.contains("change_note")) {
            url = url.replace("change_note", "notes");
            entityName = "note";
        }
        return super.getMetaDataJSON(url, entityName);
    }

    /**
     * Adds the change's rich-text plan and detail fields to the parent's HTML field list; other
     * entities get the parent list unchanged.
     */
    @Override
    public ArrayList<String> getHTMLFieldNames() {
        ArrayList<String> htmlFields = super.getHTMLFieldNames();
        if (entityName.equals("change")) {
            htmlFields.add("back_out_plan");
            htmlFields.add("roll_out_plan");
            htmlFields.add("impact_details");
            htmlFields.add("checklist");
            htmlFields.add("review_details");
            htmlFields.add("close_details");

            return htmlFields;
        }
        return htmlFields;
    }

    /**
     * Plural path segment for the change sub-entities built by getData; it agrees with the URL
     * segments used there.
     */
    @Override
    public String getPluralName() throws Exception {
        if (entityName.equals("change_notification")) {
            return "notifications";
        } 
        else if (entityName.equals("change_approval_level")) 
        {
            return "approval_levels";
        } 
        else if (entityName.equals("change_approval")) 
        {
            return "approvals";
        }

        return super.getPluralName();
    }

    /**
     * Lists the ids of task dependencies or worklogs belonging to the current change, read
     * straight from the database; other sub-entities use the parent logic. Both definitions must
     * be "TABLE:COLUMN"; without a colon, substring throws StringIndexOutOfBoundsException.
     */
    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception 
    {
        if("task_dependency".equals(subEntityDetails.getEntityName()) || "worklog".equals(subEntityDetails.getEntityName()))
        {
            // Primary key of the change being migrated, used as the CHANGEID or foreign key
            // filter.
            Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
            ArrayList<Long> subEntityIdList = new ArrayList<>();
            String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
            String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
            int index = primaryKeyDefinition.indexOf(":");
            String tableName = primaryKeyDefinition.substring(0, index);
            String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());

            int index1 = foreignKeyDefinition.indexOf(":");
            String foreignTable = foreignKeyDefinition.substring(0, index1);
            String foreignKeyColumn = foreignKeyDefinition.substring(index1 + 1, foreignKeyDefinition.length());

            if("task_dependency".equals(subEntityDetails.getEntityName()))
            {
                // Joins the dependency table to its foreign table and keeps rows whose foreign
                // table CHANGEID equals the current change.
                SelectQueryImpl taskDependencySql = new SelectQueryImpl(Table.getTable(tableName));
                taskDependencySql.addJoin(new Join(tableName, foreignTable, new String[] {
                    primaryKeyColumn
                }, new String[] {
                    foreignKeyColumn
                }, Join.INNER_JOIN));
                taskDependencySql.addSelectColumn(Column.getColumn(tableName, "*"));
                taskDependencySql.addSelectColumn(Column.getColumn(foreignTable, foreignKeyColumn));
                taskDependencySql.setCriteria(new Criteria(Column.getColumn(foreignTable, "CHANGEID"), primaryKeyValue, QueryConstants.EQUAL));
                DataObject taskDepDO = DataAccessUtil.getInstance().get(taskDependencySql);

                if(taskDepDO.containsTable(tableName))
                {
                    Iterator iter1 = taskDepDO.getRows(tableName);
                    Map<Long, List<Long>> taskDependencyMap = new HashMap<>();
                    while (iter1.hasNext()) 
                    {
                        Row depRow = (Row) iter1.next();
                        // The dependency index serves as the sub-entity id; the map keeps the
                        // parent and child task ids for it, and a repeated index keeps only the
                        // last pair while the list holds duplicates.
                        Long dependenyIndex = (Long) depRow.get("DEPENDENCY_INDEX");
                        List<Long> taskids = new ArrayList<>();
                        taskids.add((Long) depRow.get("TASKID"));
                        taskids.add((Long) depRow.get("CHILD_TASKID"));
                        taskDependencyMap.put(dependenyIndex, taskids);
                        subEntityIdList.add(dependenyIndex);
                    }
                    // Stored on the sub-entity details for later retrieval by key; set only when
                    // rows were returned.
                    subEntityDetails.setTransientValue("TaskDependencyMap", taskDependencyMap);
                }
                // Empty list when the change has no dependencies.
                return subEntityIdList;
            }

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
            // Worklog rows are first filtered by the foreign key column equal to the change id.
            Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, QueryConstants.EQUAL);
            if("worklog".equals(subEntityDetails.getEntityName()))
            {
                // Restrict to worklogs charged against tasks of this change
                SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
                subQuery.addJoin(new Join("ChangeToTaskDetails", "TaskToCharge", new String[] {
                    "TASKID"
                }, new String[] {
                    "TASKID"
                }, Join.INNER_JOIN));
                subQuery.addSelectColumn(Column.getColumn("TaskToCharge", "CHARGEID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("ChangeToTaskDetails", "CHANGEID"), primaryKeyValue, QueryConstants.EQUAL));
                DerivedColumn dc = new DerivedColumn("CHARGEID", subQuery);
    
                // Keeps only rows whose primary key is NOT_IN the CHARGEID values linked through
                // TaskToCharge to tasks of this change.
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, primaryKeyColumn),dc,QueryConstants.NOT_IN));
            }    

            sql.setCriteria(criteria);

            // Ids are collected from the table's primary key column; an empty list is returned
            // when no row matches.
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if (dob.containsTable(tableName)) 
            {
                Iterator itr = dob.getRows(tableName);
                while (itr.hasNext()) 
                {
                    Row row = (Row) itr.next();
                    subEntityIdList.add((Long) row.get(primaryKeyColumn));
                }
            }
            return subEntityIdList;
        }
        return super.getSubEntityIdList(subEntityDetails);
    }

    /**
     * Builds a fresh list each call: the parent's fields plus description, name and internal_name,
     * then adjusted per entity. ArrayList.remove drops only the first "description", so a copy
     * already in the parent list would remain.
     */
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> fieldList = super.getODSDPSafeStrFields();
        fieldList.add("description");
        fieldList.add("name");
        fieldList.add("internal_name");

        switch (entityName) {
            case "change":
                fieldList.remove("description");
                fieldList.add("short_description");
                fieldList.add("title");
                break;
            case "change_status":
                fieldList.add("action_name");
                break;
            case "change_notification":
                fieldList.remove("description");
                break;
            case "change_template":
                fieldList.add("comments");
                break;
            case "change_descriptive_field":
                fieldList.remove("description");
                break;
            case "change_status_comment":
                fieldList.add("comment");
                break;

        }
        return fieldList;
    }

    @Override
    public void handleODInvalidChars(JSONObject entityData) throws Exception {
        // Change roles get special handling: every top-level object except "meta" is cleaned field
        // by field, and name and internal_name also lose characters invalid in role names.
        if (entityName.equals("change_role")) {
            Iterator<String> keys = entityData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"meta".equals(key)) {
                    // Cast without a check, so every key other than meta must hold a JSON object.
                    JSONObject entityJSON = (JSONObject) entityData.get(key);
                    for (String safeStringField : getODSDPSafeStrFields()) {
                        if (entityJSON.has(safeStringField)) {
                            // Null and JSON null values are skipped so they are not turned into
                            // strings.
                            if (entityJSON.get(safeStringField) == null || entityJSON.get(safeStringField) == (JSONObject.NULL)) {
                                continue;
                            }
                            String str = entityJSON.optString(safeStringField);
                            str = convertToODSDPSafeString(str);
                            if (Arrays.asList("internal_name", "name").contains(safeStringField)) {
                                str = removeInvalidCharsInChangeRoles(str);
                            }
                            entityJSON.put(safeStringField, str);
                        }
                    }
                }
            }
        } else {
            super.handleODInvalidChars(entityData);
        }
    }

    /**
     * Applies the UDF option cleanup, then replaces each backslash with a space; "a\b" becomes "a
     * b". The regex "\\\\" in Java source matches a single backslash.
     */
    private String removeInvalidCharsInChangeRoles(String inputString) {
        inputString = removeInvalidCharsInUDFOptions(inputString);
        inputString = inputString.replaceAll("\\\\", " ");
        return inputString;
    }
}

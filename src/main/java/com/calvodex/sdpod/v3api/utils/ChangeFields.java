/*
 * Maps each change field name to a group name and the stages it belongs to, then builds lookup
 * lists from that map. The role list and the stage-and-status list are made by filtering
 * FIELD_DETAILS on group names, so they depend on that map being filled first during class
 * initialization. Further fixed lists and small maps link attachment module IDs to fields and
 * stages, and task names to stages, using the same stage names as FIELD_DETAILS.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Every member declared here is static, so the tables are read without creating an instance.
 */
public class ChangeFields extends ChangeConstants {
    /**
     * Holds one field's group name and stage names; both are public and mutable, and either may be
     * null, as the stage, status and worklogs entries show.
     */
    public static final class FieldDetails {
        public String[] stages;
        public String authGroup;

        /**
         * The group comes first and the stages second, the reverse of the field order above; the
         * array reference is stored as passed, so later changes to that array show through.
         */
        public FieldDetails(String authGroup, String[] stages) {
            this.stages = stages;
            this.authGroup = authGroup;
        }
    }

    // Dictionary of each field and its stage(s)
    public static final HashMap<String, FieldDetails> FIELD_DETAILS = new HashMap<String, FieldDetails>(128) {
        {
            // Submission
            put("title", new FieldDetails("Submission", new String[]{"Submission"}));
            // Lookups match exact strings, and get returns null both for an unknown name and for
            // the standalone event entries, so only containsKey tells them apart. The 69 entries
            // stay under the resize threshold of 96 that the default 0.75 load factor gives
            // capacity 128.
            put("retrospective", new FieldDetails("Submission", new String[]{"Submission"}));
            put("description", new FieldDetails("Submission", new String[]{"Submission"}));
            put("reason_for_change", new FieldDetails("Submission", new String[]{"Submission"}));
            put("risk", new FieldDetails("Submission", new String[]{"Submission"}));
            put("impact", new FieldDetails("Submission", new String[]{"Submission"}));
            put("priority", new FieldDetails("Submission", new String[]{"Submission"}));
            put("category", new FieldDetails("Submission", new String[]{"Submission"}));
            put("subcategory", new FieldDetails("Submission", new String[]{"Submission"}));
            put("item", new FieldDetails("Submission", new String[]{"Submission"}));
            put("urgency", new FieldDetails("Submission", new String[]{"Submission"}));
            put("change_type", new FieldDetails("Submission", new String[]{"Submission"}));
            put("services", new FieldDetails("Submission", new String[]{"Submission"}));
            put("assets", new FieldDetails("Submission", new String[]{"Submission"}));
            put("configuration_items", new FieldDetails("Submission", new String[]{"Submission"}));
            put("scheduled_start_time", new FieldDetails("Submission", new String[]{"Submission"}));
            put("scheduled_end_time", new FieldDetails("Submission", new String[]{"Submission"}));
            put("created_time", new FieldDetails("Submission", new String[]{"Submission"}));
            put("completed_time", new FieldDetails("Submission", new String[]{"Submission"}));
            // template and workflow carry their own group names, so filtering on the group
            // Submission leaves them out even though their stage is Submission.
            put("template", new FieldDetails("template", new String[]{"Submission"}));
            put("workflow", new FieldDetails("workflow", new String[]{"Submission"}));
            // These six entries share the group roles, which ROLE_FIELDS filters on, so any field
            // added here with that group also joins ROLE_FIELDS.
            put("site", new FieldDetails("roles", new String[]{"Submission"}));
            put("group", new FieldDetails("roles", new String[]{"Submission"}));
            put("change_requester", new FieldDetails("roles", new String[]{"Submission"}));
            put("change_manager", new FieldDetails("roles", new String[]{"Submission"}));
            put("change_owner", new FieldDetails("roles", new String[]{"Submission"}));
            put("roles", new FieldDetails("roles", new String[]{"Submission"}));

            // Planning
            put("roll_out_plan", new FieldDetails("Planning", new String[]{"Planning"}));
            put("roll_out_plan_description", new FieldDetails("Planning", new String[]{"Planning"}));
            put("back_out_plan", new FieldDetails("Planning", new String[]{"Planning"}));
            put("back_out_plan_description", new FieldDetails("Planning", new String[]{"Planning"}));
            put("impact_details", new FieldDetails("Planning", new String[]{"Planning"}));
            put("impact_details_description", new FieldDetails("Planning", new String[]{"Planning"}));
            put("checklist", new FieldDetails("Planning", new String[]{"Planning"}));
            put("checklist_description", new FieldDetails("Planning", new String[]{"Planning"}));
            put("initiated_by_requests", new FieldDetails("Planning", new String[]{"Planning"}));
            put("initiated_requests", new FieldDetails("Planning", new String[]{"Planning"}));
            put("problems", new FieldDetails("Planning", new String[]{"Planning"}));

            // Implementation
            put("projects", new FieldDetails("Implementation", new String[]{"Implementation"}));

            // UAT
            put("uat_details", new FieldDetails("uat", new String[]{"uat"}));
            // Stage and group names mix cases, with uat and release in lowercase beside Planning
            // and Review; string equality and HashMap lookups are case-sensitive, so each name
            // must be used exactly as written.
            put("uat_details_description", new FieldDetails("uat", new String[]{"uat"}));
            put("uat_scheduled_start", new FieldDetails("uat", new String[]{"uat"}));
            put("uat_scheduled_end", new FieldDetails("uat", new String[]{"uat"}));
            put("uat_actual_start", new FieldDetails("uat", new String[]{"uat"}));
            put("uat_actual_end", new FieldDetails("uat", new String[]{"uat"}));

            // Release
            put("release_details", new FieldDetails("release_details", new String[]{"Planning", "release"}));
            put("release_details_description", new FieldDetails("release", new String[]{"release"}));
            // The scheduled release times sit only in Planning under their own group,
            // release_schedule, while release_details and downtimes list both Planning and
            // release.
            put("release_scheduled_start", new FieldDetails("release_schedule", new String[]{"Planning"}));
            put("release_scheduled_end", new FieldDetails("release_schedule", new String[]{"Planning"}));
            put("release_actual_start", new FieldDetails("release", new String[]{"release"}));
            put("release_actual_end", new FieldDetails("release", new String[]{"release"}));
            put("downtimes", new FieldDetails("release", new String[]{"Planning", "release"}));

            // Review
            put("review_details", new FieldDetails("Review", new String[]{"Review"}));
            put("review_details_description", new FieldDetails("Review", new String[]{"Review"}));
            put("next_review_on", new FieldDetails("Review", new String[]{"Review"}));

            // Close
            put("close_details", new FieldDetails("Close", new String[]{"Close"}));
            put("closure_code", new FieldDetails("Close", new String[]{"Close"}));
            put("close_details_description", new FieldDetails("Close", new String[]{"Close"}));

            // Stage & status
            put("stage", new FieldDetails("stage", null));
            // These three have null stages, so code reading stages must handle null; their groups,
            // stage and status, are what STAGE_STATUS_FIELDS filters on, giving stage, status and
            // comment.
            put("status", new FieldDetails("status", null));
            put("comment", new FieldDetails("status", null));

            // Standalone events
            put("status_comments", null);
            // Standalone events map to null rather than a FieldDetails, so getFieldsForAuthGroup
            // skips them and no filtered list includes them.
            put("notes", null);
            put("reminders", null);
            put("notifications", null);
            put("conversations", null);
            put("approval_levels", null);
            put("attachments", null);

            // Standalone fields
            put("worklogs", new FieldDetails(null, new String[]{"Submission", "Planning", "Approval", "Implementation", "uat", "release", "Review", "Close"}));
        }
    };

    /**
     * Walks every key of FIELD_DETAILS and keeps those whose entry is non-null and whose group is
     * in the given list, returning them in HashMap iteration order, not insertion order. worklogs
     * has a null group, so it matches only a list that itself contains null.
     */
    private static List<String> getFieldsForAuthGroup(List<String> authGroup) {
        List<String> fields = new ArrayList<String>();
        for (String field: FIELD_DETAILS.keySet()) {
            // The null check must come first: reading authGroup on a standalone event entry would
            // throw a NullPointerException.
            if(FIELD_DETAILS.get(field) != null && authGroup.contains(FIELD_DETAILS.get(field).authGroup)) {
                fields.add(field);
            }
        }
        // Static fields initialize in textual order, so the list initializers below can call this
        // only because FIELD_DETAILS is declared above them.
        return fields;
    }

    // Role fields
    public static final List<String> ROLE_FIELDS = getFieldsForAuthGroup(Arrays.asList("roles"));

    // Stage & status fields
    public static final List<String> STAGE_STATUS_FIELDS = getFieldsForAuthGroup(Arrays.asList("stage", "status"));

    // Fields not returned for some/all records if not crossed the stage
    public static final List<String> CROSSED_STAGE_RESTRICTED_FIELDS = Arrays.asList("impact_details", "impact_details_description", "back_out_plan", "back_out_plan_description", "roll_out_plan", "roll_out_plan_description", "checklist", "checklist_description", "release_scheduled_start", "release_scheduled_end", "review_details", "review_details_description", "next_review_on", "downtimes");

    // Fields that are not in template
    public static final List<String> FIELDS_IGNORED_IN_TEMPLATE = Arrays.asList("attachments", "roll_out_plan", "roll_out_plan_description", "back_out_plan", "back_out_plan_description", "impact_details", "impact_details_description", "checklist", "checklist_description", "uat_details", "uat_details_description", "uat_scheduled_start", "uat_scheduled_end", "uat_actual_start", "uat_actual_end", "release_details", "release_details_description", "release_scheduled_start", "release_scheduled_end", "release_actual_start", "release_actual_end", "review_details", "review_details_description", "next_review_on", "close_details", "close_details_description", "closure_code", "created_time", "completed_time", "template", "workflow", "releases");

    // Mapping of attachment's module ID to field name
    protected static final HashMap<String, String> ATTACHMENT_MODULE_TO_FIELD_MAP = new HashMap<String, String>(8) {
        {
            // UAT_PLAN and UAT_ISSUES both map to uat_details, so this map has no one-to-one
            // inverse; the reverse map below covers six fields.
            put("GENERAL", "description");
            put("IMPACTDESC", "impact_details");
            put("ROLLOUTPLAN", "roll_out_plan");
            put("BACKOUTPLAN", "back_out_plan");
            put("CHECKLIST", "checklist");
            put("UAT_PLAN", "uat_details");
            put("UAT_ISSUES", "uat_details");
            put("RELEASE_ISSUES", "release_details_description");
            put("REVIEW", "review_details");
        }
    };

    // Mapping of field name to attachment's module ID
    protected static final HashMap<String, String> FIELD_TO_ATTACHMENT_MODULE_MAP = new HashMap<String, String>(8) {
        {
            // Fields missing here, such as uat_details or release_details_description, return null
            // even though they appear as values in the forward map.
            put("description", "GENERAL");
            put("impact_details", "IMPACTDESC");
            put("roll_out_plan", "ROLLOUTPLAN");
            put("back_out_plan", "BACKOUTPLAN");
            put("checklist", "CHECKLIST");
            put("review_details", "REVIEW");
        }
    };

    // Mapping of attachment's module ID to stage name
    public static final HashMap<String, String> ATTACHMENT_MODULE_TO_STAGE_MAP = new HashMap<String, String>(8) {
        {
            // For every module, the stage here matches the stage FIELD_DETAILS gives its mapped
            // field; for example IMPACTDESC maps to impact_details, whose stage is Planning.
            put("GENERAL", "Submission");
            put("IMPACTDESC", "Planning");
            put("ROLLOUTPLAN", "Planning");
            put("BACKOUTPLAN", "Planning");
            put("CHECKLIST", "Planning");
            put("UAT_PLAN", "uat");
            put("UAT_ISSUES", "uat");
            put("RELEASE_ISSUES", "release");
            put("REVIEW", "Review");
        }
    };

    // Mapping of tasks to stages
    public static final HashMap<String, String> TASK_TO_STAGE_MAP = new HashMap<String, String>(8) {
        {
            // Holds the same eight stage names that worklogs lists, including Approval, which no
            // other FIELD_DETAILS entry uses; task keys must be spelled exactly as they stand
            // here.
            put("TASK_SUBMISSION", "Submission");
            put("TASK_PLANNING", "Planning");
            put("TASK_CAB_EVALUATION", "Approval");
            put("TASK_IMPLEMENATION", "Implementation");
            put("TASK_UAT", "uat");
            put("TASK_RELEASE", "release");
            put("TASK_REVIEW", "Review");
            put("TASK_CLOSE", "Close");
        }
    };
}

/*
 * Shared string constants for the change module: stage names, field keys, role names,
 * authorization group keys, notification types and attachment kinds. Two maps give the status each
 * default stage moves to when it is approved or rejected, and another map links association keys
 * to the module on the other side. The class has no methods, so it only provides values.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeConstants {
    public static final String CHANGE = "change";
    public static final String CHANGETEMPLATE = "change_template";
    public static final String STAGE_SUBMISSION = "Submission";
    public static final String STAGE_PLANNING = "Planning";
    /**
     * The constant is named for CAB evaluation but holds "Approval", so any comparison against
     * stored stage names must use "Approval".
     */
    public static final String STAGE_CAB_EVALUATION = "Approval";
    public static final String STAGE_IMPLEMENATION = "Implementation";
    /**
     * Unlike the other stages, this value is lowercase, and string comparisons are case-sensitive.
     * The details key for this stage is "uat_details", not this value.
     */
    public static final String STAGE_UAT = "uat";
    public static final String STAGE_RELEASE = "release";
    public static final String STAGE_REVIEW = "Review";
    public static final String STAGE_CLOSE = "Close";
    public static final String IMPACT_DETAILS = "impact_details";
    public static final String ROLL_OUT_PLAN = "roll_out_plan";
    public static final String BACK_OUT_PLAN = "back_out_plan";
    public static final String CHECKLIST = "checklist";
    public static final String UAT = "uat_details";
    public static final String REVIEW = "review_details";
    /**
     * This submission status appears in neither status map below; those maps hold only the outcome
     * after approval or rejection.
     */
    public static final String STATUS_SUBMISSION_REQUESTED = "requested";
    public static final String STAGE = "stage";
    public static final String STATUS = "status";
    public static final String SITE = "site";
    public static final String GROUP = "group";
    public static final String CHANGE_TYPE = "change_type";
    public static final String TEMPLATE = "template";
    public static final String WORKFLOW = "workflow";
    public static final String APPROVAL_STATUS = "approval_status";
    public static final String ROLES = "roles";
    public static final String CREATED_TIME = "created_time";
    public static final String COMPLETED_TIME = "completed_time";
    public static final String CHANGE_OWNER = "change_owner";
    public static final String CHANGE_REQUESTER = "change_requester";
    public static final String CHANGE_MANAGER = "change_manager";
    /**
     * Role names use joined capitalized words, while the field keys above use lowercase with
     * underscores, so the two forms are not interchangeable.
     */
    public static final String CHANGE_OWNER_ROLE_NAME = "ChangeOwner";
    public static final String CHANGE_REQUESTER_ROLE_NAME = "ChangeRequester";
    public static final String CHANGE_MANAGER_ROLE_NAME = "ChangeManager";
    public static final String CHANGE_APPROVER="ChangeApprover";
    /**
     * This value contains a space, unlike the other role names.
     */
    public static final String LINE_MANAGER = "Line Manager";
    public static final String REVIEWER = "Reviewer";
    public static final String IMPLEMENTER = "Implementer";
    public static final String CAB = "CAB";
    public static final String UAT_OWNER = "uat_owner";
    public static final String WORKFLOW_INSTANCE_DETAILS ="workflow_instance_details";
    /**
     * The map is filled inside an anonymous HashMap initializer and only then wrapped as
     * unmodifiable, so callers can read it but not change it. Both request associations map to
     * "request".
     */
    public static final Map<String, String> CHANGE_ASSOCIATION = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                put("request_initiated_by_change", "request");
                put("change_initiated_by_request", "request");
                put("problem_change_association", "problem");
                put("project_change_association", "project");
            }});

    /**
     * The list order follows the stage sequence from submission to close. Arrays.asList gives a
     * fixed-size list, so add and remove throw, but set does not.
     */
    public static final List<String> DEFAULT_CHANGE_STAGE_INTERNAL_NAMES = Arrays.asList(STAGE_SUBMISSION, STAGE_PLANNING, STAGE_CAB_EVALUATION, STAGE_IMPLEMENATION, STAGE_UAT, STAGE_RELEASE, STAGE_REVIEW, STAGE_CLOSE);

    /**
     * Gives, for each of the eight default stages, the status reached on approval. For example,
     * Submission gives "accepted" and Implementation gives "completed". Keys are the stage values,
     * so the UAT key is lowercase "uat".
     */
    protected static final HashMap<String, String> APPROVED_STATUS = new HashMap<String, String>(8){
        {
            put(STAGE_SUBMISSION,"accepted");
            put(STAGE_PLANNING,"approved");
            put(STAGE_CAB_EVALUATION,"approved");
            put(STAGE_IMPLEMENATION,"completed");
            put(STAGE_UAT,"accepted");
            put(STAGE_RELEASE,"completed");
            put(STAGE_REVIEW,"completed");
            put(STAGE_CLOSE,"completed");
        }
    };

    /**
     * Gives each stage's status on rejection, which differs by stage: Implementation gives
     * "back_out", Release and Close give "cancelled", and Review gives "failed".
     */
    protected static final HashMap<String,String> REJECTED_STATUS = new HashMap<String, String>(8){
        {
            put(STAGE_SUBMISSION,"rejected");
            put(STAGE_PLANNING,"rejected");
            put(STAGE_CAB_EVALUATION,"rejected");
            put(STAGE_IMPLEMENATION,"back_out");
            put(STAGE_UAT,"rejected");
            put(STAGE_RELEASE,"cancelled");
            put(STAGE_REVIEW,"failed");
            put(STAGE_CLOSE,"cancelled");
        }
    };
    //Authorization Group
    public static final String VIEW="view";
    public static final String EDIT="edit";
    public static final String APPROVE="approve";
    /**
     * These authorization group keys hold the same strings as ROLES, STAGE, STATUS, TEMPLATE and
     * WORKFLOW above, so either form matches the same key.
     */
    public static final String AUTHGROUP_ROLES = "roles";
    public static final String AUTHGROUP_STAGE = "stage";
    public static final String AUTHGROUP_STATUS = "status";
    public static final String AUTHGROUP_TEMPLATE = "template";
    public static final String AUTHGROUP_WORKFLOW = "workflow";
    public static final String AUTHGROUP_RELEASE_SCHEDULE = "release_schedule";
    public static final String AUTHGROUP_RELEASE_DETAILS = "release_details";

    /**
     * Notification type values mix forms, with a "CHG_" prefix for mail types and "Notify_Change"
     * for general notifications.
     */
    public static final String STATUS_NOTIFICATION_PREFIX = "ChangeStatus_E-Mail";
    public static final String NOTIFTYPE_INCOMING = "CHG_INCOMING";
    public static final String NOTIFTYPE_REPLY = "CHG_REPLY";
    public static final String NOTIFTYPE_FORWARD = "CHG_FORWARD";
    public static final String NOTIFTYPE_NOTIF = "Notify_Change";

    //attachment related constants
    public static final String ATTACHMENT_GENERAL = "GENERAL";
    /**
     * Attachment kinds are uppercase, unlike the lowercase field keys such as "impact_details" and
     * "roll_out_plan" that name the same sections.
     */
    public static final String ATTACHMENT_IMPACTDESC = "IMPACTDESC";
    public static final String ATTACHMENT_ROLLOUTPLAN = "ROLLOUTPLAN";
    public static final String ATTACHMENT_BACKOUTPLAN = "BACKOUTPLAN";
    public static final String ATTACHMENT_CHECKLIST = "CHECKLIST";
    public static final String ATTACHMENT_UAT_PLAN = "UAT_PLAN";
    public static final String ATTACHMENT_UAT_ISSUES = "UAT_ISSUES";
    public static final String ATTACHMENT_RELEASE_ISSUES = "RELEASE_ISSUES";
    public static final String ATTACHMENT_REVIEW = "REVIEW";
}

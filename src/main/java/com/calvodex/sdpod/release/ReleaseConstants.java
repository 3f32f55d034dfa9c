/*
 * Gathers the release module's fixed names and lookup tables: field and key strings, the
 * ReleaseStages enum, and maps from fields, attachment modules and internal names to stages. Each
 * ReleaseStages constant starts with an empty field list. The FIELD_DETAILS initializer fills
 * these lists through addField, which also records which fields of each stage need the per-field
 * edit permission check. Static initializers run in declaration order.
 * INTERNALNAME_VS_STAGEENUM_MAP is built from the enum alone, and STAGE_WISE_STATIC_FIELDS,
 * declared last, reads the lists that FIELD_DETAILS filled.
 */
package com.calvodex.sdpod.release;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class ReleaseConstants {

	public static final String APPROVERS = "approvers";

	public static final String RELEASE = "release";

	public static final String RELEASE_MODULE = "Release";

	public static final String TEMPLATE = "release_template";

	public static final String STAGE = "release_stage";

	public static final String STATUS = "release_status";

	public static final String STAGE_DATA = "release_stage_data";

	public static final String REASON = "reason_for_release";

	public static final String ROLE = "release_role";

	public static final String WORKFLOW="workflow";

	public static final String WORKFLOW_INSTANCE = "workflow_instance";

	public static final String CLOSURE_CODE = "release_closure_code";

	public static final String ATTACHMENT_MODULE = "Releases";

	public static final String DEFAULT_STAGE_STATUS = "requested";

	public static final String STATUS_NOTIFICATION_PREFIX = "ReleaseStatus_E-Mail";

	public static final int MAX_RELEASE_STAGES = 12;

	public static final String STAGE_FIELD = "stage";
	
	public static final String STATUS_FIELD ="status";

	public static final String ROLE_FIELD = "roles";

	/**
	 * Holds "comments" in the plural, while the STATUS stage registers "comment" in FIELD_DETAILS;
	 * the two are distinct keys.
	 */
	public static final List<String> STAGE_STATUS_FIELDS = Collections
			.unmodifiableList(Arrays.asList(STAGE_FIELD, STATUS_FIELD, "comments"));

	/**
	 * These are the five constants whose internal name is null. They are also the ones left out of
	 * INTERNALNAME_VS_STAGEENUM_MAP and STAGE_WISE_STATIC_FIELDS.
	 */
	public static final List<ReleaseStages> EXCLUDE_STAGES = Collections
			.unmodifiableList(Arrays.asList(ReleaseStages.STAGE, ReleaseStages.STATUS, ReleaseStages.WORKFLOW,
					ReleaseStages.TEMPLATE, ReleaseStages.OTHERS));

	/**
	 * Holds internal names, not enum constants: "submission", "planning" and "close".
	 */
	public static final List<String> EXCLUDE_STAGE_DATA_HISTORY_FOR_STAGES = Collections
			.unmodifiableList(Arrays.asList(ReleaseStages.SUBMISSION.getInternalName(),
					ReleaseStages.PLANNING.getInternalName(), ReleaseStages.CLOSE.getInternalName()));

	/**
	 * The operations that change a release's sub-entities (add, update, delete), and the text key
	 * of each.
	 */
	public static final List<com.calvodex.sdpod.v3api.EntityOperation> CUD_OPERATIONS = Collections.unmodifiableList(Arrays.asList(
			com.calvodex.sdpod.v3api.EntityOperation.ADD, com.calvodex.sdpod.v3api.EntityOperation.UPDATE, com.calvodex.sdpod.v3api.EntityOperation.DELETE));

	/**
	 * Keyed by operation name as text and built by double-brace initialization before being
	 * wrapped read-only. It also carries a "GET" entry beyond the three operations in
	 * CUD_OPERATIONS, and "UPDATE" maps to the edit key.
	 */
	public static final Map<String, String> CUD_I18N_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {
		{
			put("ADD", "sdp.common.add");
			put("UPDATE", "sdp.common.edit");
			put("DELETE", "sdp.common.delete");
			put("GET", "sdp.common.view");
		}
	});

	/**
	 * The status types of a release that is over, whether it succeeded or failed.
	 */
	public static final String[] COMPLETED_SUCCESS_FAILED_STATUS_TYPES = { "Completed", "Failed" };

	/**
	 * The stages whose data is not kept as stage data (release_stage_data): their fields stand
	 * in the release itself.
	 */
	public static final List<String> EXCLUDE_STAGE_DATA_FOR_STAGES = EXCLUDE_STAGE_DATA_HISTORY_FOR_STAGES;

	/**
	 * The text key of each of a release's default plans.
	 */
	public static final Map<String, String> DEFAULT_PLANS_I18N_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {
		{
			// Each of the ten plans maps to the fixed prefix followed by its own name; for
			// example, "test_plan" gives "sdp.release.test_plan".
			for (String plan : new String[] { "impact_details", "roll_out_plan", "back_out_plan", "checklist", "development_plan", "test_plan",
					"uat_plan", "training_plan", "review_details", "close_details" }) {
				put(plan, "sdp.release." + plan);
			}
		}
	});

	/**
	 * The descriptive fields that stand in the release itself (those of the stages with no stage
	 * data: planning and close).
	 */
	public static final List<String> DESCRIPTIVE_FIELDS_IN_BASE_RELEASE = Collections.unmodifiableList(Arrays.asList(
			"impact_details", "roll_out_plan", "back_out_plan", "checklist", "close_details"));

	/**
	 * These three role field names also head both permission arrays further down.
	 */
	public static final String RELEASE_ENGINEER = "release_engineer";

	public static final String RELEASE_REQUESTER = "release_requester";

	public static final String RELEASE_MANAGER = "release_manager";

	// Enum of the stages in which different fields are available for the release.
	public static enum ReleaseStages {
		/**
		 * Only the first nine constants carry an internal name. Names are compared with exact
		 * case, so user acceptance testing is found only as "UAT".
		 */
		SUBMISSION("submission"), PLANNING("planning"), IMPLEMENATION("implementation"), TESTING("testing"),
		USER_ACCEPTANCE_TESTING("UAT"), DEPLOYMENT("deployment"), TRAINING_AND_SUPPORT("training"), REVIEW("review"),
		CLOSE("close"), STAGE(null), STATUS(null), TEMPLATE(null), WORKFLOW(null), OTHERS(null);

		private String internalName;

		/**
		 * The constructor replaces this null with a fresh list. The list grows only through
		 * addField, which the FIELD_DETAILS initializer calls, so it stays empty until
		 * ReleaseConstants itself has been initialized.
		 */
		private List<String> stageFields = null;

		/**
		 * Kept per constant, so the same field name can be checked in one stage and not in
		 * another.
		 */
		private Collection<String> fieldsOfCanEditFieldCheck = new HashSet<>();

		private ReleaseStages(String stageInternalName) {
			this.internalName = stageInternalName;
			stageFields = new ArrayList<>();
		}

		public String getInternalName() {
			return internalName;
		}

		/**
		 * The fields that the stage holds (FIELD_DETAILS).
		 */
		public List<String> getStageFields() {
			// Returns a read-only view over the live list rather than a copy, so it also shows
			// fields added after the call; STAGE_WISE_STATIC_FIELDS stores these views.
			return Collections.unmodifiableList(stageFields);
		}

		/**
		 * Lists the field in this stage without the edit check and returns the name unchanged, so
		 * the call can act as the map key in FIELD_DETAILS. There is no duplicate check: a second
		 * call lists the name twice.
		 */
		private String addField(String fieldName) {
			stageFields.add(fieldName);
			return fieldName;
		}

		/**
		 * Behaves like the one-argument form; when the flag is true, it also marks the field for
		 * the edit check.
		 */
		private String addField(String fieldName, boolean checkFieldEditPermission) {
			stageFields.add(fieldName);
			if (checkFieldEditPermission) {
				fieldsOfCanEditFieldCheck.add(fieldName);
			}
			return fieldName;
		}

		/**
		 * Marks a field for the edit check without adding it to the stage's field list, and
		 * returns the constant so calls can be chained.
		 */
		private ReleaseStages addFieldIntoFieldBasedEditCheck(String fieldName) {
			fieldsOfCanEditFieldCheck.add(fieldName);
			return this;
		}

		/**
		 * True only for a name registered with the flag on this very constant. For example,
		 * SUBMISSION gives true for "site" and false for "title", while PLANNING gives false for
		 * "site".
		 */
		public boolean shouldCheckFieldEditPermission(String fieldName) {
			return fieldsOfCanEditFieldCheck.contains(fieldName);
		}

	}

	/**
	 * Maps each internal name to its constant, e.g. "planning" to PLANNING.
	 */
	public static final Map<String, ReleaseStages> INTERNALNAME_VS_STAGEENUM_MAP = getStageNameVsStageEnumMap();

	private static Map<String, ReleaseStages> getStageNameVsStageEnumMap() {
		Map<String, ReleaseStages> map = new HashMap<>();
		// The five null-named constants all write to the single null key, which the removal below
		// drops, leaving nine entries. Looking up an unknown or differently cased name such as
		// "uat" returns null.
		for (ReleaseStages stageEnum : ReleaseStages.values()) {
			map.put(stageEnum.getInternalName(), stageEnum);
		}
		map.remove(null); // remove entry with null key
		return Collections.unmodifiableMap(map);
	}

	/**
	 *
	 * Holds each field and the stage in which its available.
	 *
	 * Note: Make sure if any field needs permission == canEdit(Stage check) in
	 * particular is added to FieldBasedEditCheck in this map initialization.
	 *
	 */
	@SuppressWarnings("serial")
	public static final Map<String, ReleaseStages> FIELD_DETAILS = Collections
			.unmodifiableMap(new HashMap<String, ReleaseStages>() {
				{
					// submission fields
					put(ReleaseStages.SUBMISSION.addField("title"), ReleaseStages.SUBMISSION);
					// Each put appends the name to the stage's list through addField's return
					// value and also maps it to the stage. A stage's getStageFields order
					// therefore follows the order of these calls.
					put(ReleaseStages.SUBMISSION.addField("description"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("reason_for_release"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("risk"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("impact"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("priority"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("category"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("subcategory"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("item"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("urgency"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("release_type"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("services"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("assets"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("configuration_items"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("scheduled_start_time"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("scheduled_end_time"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("created_time"), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("completed_time"), ReleaseStages.SUBMISSION);
					// With the true flag, shouldCheckFieldEditPermission returns true for site,
					// group and roles, but only on SUBMISSION.
					put(ReleaseStages.SUBMISSION.addField("site", true), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("group", true), ReleaseStages.SUBMISSION);
					put(ReleaseStages.SUBMISSION.addField("roles", true), ReleaseStages.SUBMISSION);
					// Workflow fields
					put(ReleaseStages.WORKFLOW.addField("workflow", true), ReleaseStages.WORKFLOW);
					// Template fields
					put(ReleaseStages.TEMPLATE.addField("template", true), ReleaseStages.TEMPLATE);
					// Planning fields
					// Note - Be cautious if the field is also available in templates
					put(ReleaseStages.PLANNING.addField("roll_out_plan", true), ReleaseStages.PLANNING);
					// Every planning field, descriptions included, is marked for the edit check.
					put(ReleaseStages.PLANNING.addField("roll_out_plan_description", true), ReleaseStages.PLANNING);
					put(ReleaseStages.PLANNING.addField("back_out_plan", true), ReleaseStages.PLANNING);
					put(ReleaseStages.PLANNING.addField("back_out_plan_description", true), ReleaseStages.PLANNING);
					put(ReleaseStages.PLANNING.addField("impact_details", true), ReleaseStages.PLANNING);
					put(ReleaseStages.PLANNING.addField("impact_details_description", true), ReleaseStages.PLANNING);
					put(ReleaseStages.PLANNING.addField("checklist", true), ReleaseStages.PLANNING);
					put(ReleaseStages.PLANNING.addField("checklist_description", true), ReleaseStages.PLANNING);
					// "changes" also appears in FIELDS_IGNORED_IN_TEMPLATE,
					// CROSSED_STAGE_RESTRICTED_FIELDS and the edit-or-approve permission fields.
					put(ReleaseStages.PLANNING.addField("changes", true), ReleaseStages.PLANNING);
					// Review fields
					put(ReleaseStages.REVIEW.addField("next_review_on"), ReleaseStages.REVIEW);
					// Close Fields
					put(ReleaseStages.CLOSE.addField("close_details"), ReleaseStages.CLOSE);
					// Close fields, like the review field, are listed without the edit check.
					put(ReleaseStages.CLOSE.addField("closure_code"), ReleaseStages.CLOSE);
					put(ReleaseStages.CLOSE.addField("close_details_description"), ReleaseStages.CLOSE);
					// current stage and status
					put(ReleaseStages.STAGE.addField(STAGE_FIELD, true), ReleaseStages.STAGE);
					// STATUS holds both "status" and "comment", each with the edit check. STAGE
					// and STATUS have null internal names, so these fields stay out of
					// STAGE_WISE_STATIC_FIELDS.
					put(ReleaseStages.STATUS.addField(STATUS_FIELD, true), ReleaseStages.STATUS);
					put(ReleaseStages.STATUS.addField("comment", true), ReleaseStages.STATUS);
					// other fields
					put(ReleaseStages.OTHERS.addField("status_comments"), ReleaseStages.OTHERS);
					// OTHERS fields carry no edit check, and their null-named stage keeps them out
					// of the stage-wise map.
					put(ReleaseStages.OTHERS.addField("reminders"), ReleaseStages.OTHERS);
					put(ReleaseStages.OTHERS.addField("notifications"), ReleaseStages.OTHERS);
					put(ReleaseStages.OTHERS.addField("conversations"), ReleaseStages.OTHERS);
					put(ReleaseStages.OTHERS.addField("approval_levels"), ReleaseStages.OTHERS);
					put(ReleaseStages.OTHERS.addField("attachments"), ReleaseStages.OTHERS);
				}
			});

	/**
	 * Eighteen names: every planning, review and close field of FIELD_DETAILS, plus the two
	 * timestamps, template, workflow and attachments.
	 */
	public static final List<String> FIELDS_IGNORED_IN_TEMPLATE = Collections
			.unmodifiableList(Arrays.asList("attachments", "roll_out_plan", "roll_out_plan_description", "back_out_plan",
					"back_out_plan_description", "impact_details", "impact_details_description", "checklist",
					"checklist_description", "next_review_on", "close_details", "close_details_description",
					"closure_code", "created_time", "completed_time", "template", "workflow", "changes"));

	/**
	 * Eleven names: the nine planning fields, next_review_on and "tasks". "tasks" is not a key of
	 * FIELD_DETAILS but is one of STAGE_BASED_ENTITIES.
	 */
	public static final List<String> CROSSED_STAGE_RESTRICTED_FIELDS = Collections
			.unmodifiableList(Arrays.asList("impact_details", "impact_details_description", "back_out_plan",
					"back_out_plan_description", "roll_out_plan", "roll_out_plan_description", "checklist",
					"checklist_description", "tasks", "next_review_on", "changes"));

	@SuppressWarnings("serial")
	public static final Map<String, String> ATTACHMENT_MODULE_TO_STAGE_MAP = Collections
			.unmodifiableMap(new HashMap<String, String>() {
				{
					// Thirteen modules map to internal stage names. No module maps to close, and
					// names of the CUSTOM_STAGE_PATTERN form are not keys here, so get returns
					// null for them.
					put("GENERAL", ReleaseStages.SUBMISSION.getInternalName());
					put("RELEASE_IMPACTDESC", ReleaseStages.PLANNING.getInternalName());
					put("RELEASE_ROLLOUTPLAN", ReleaseStages.PLANNING.getInternalName());
					put("RELEASE_BACKOUTPLAN", ReleaseStages.PLANNING.getInternalName());
					put("RELEASE_CHECKLIST", ReleaseStages.PLANNING.getInternalName());
					put("RELEASE_DEVELOPMENT_PLAN", ReleaseStages.IMPLEMENATION.getInternalName());
					put("RELEASE_TEST_ISSUES", ReleaseStages.TESTING.getInternalName());
					put("RELEASE_TEST_PLAN", ReleaseStages.TESTING.getInternalName());
					put("RELEASE_UAT_PLAN", ReleaseStages.USER_ACCEPTANCE_TESTING.getInternalName());
					put("RELEASE_UAT_ISSUES", ReleaseStages.USER_ACCEPTANCE_TESTING.getInternalName());
					put("RELEASE_DEPLOYMENT_ISSUES", ReleaseStages.DEPLOYMENT.getInternalName());
					put("RELEASE_TRAINING_PLAN", ReleaseStages.TRAINING_AND_SUPPORT.getInternalName());
					put("RELEASE_REVIEW_DETAILS", ReleaseStages.REVIEW.getInternalName());
				}
			});

	/**
	 * For "CUSTOM_STAGE_3_ATTACHMENTS", matches() succeeds and group(1) gives "3". The digit run
	 * must not be empty, so "CUSTOM_STAGE__ATTACHMENTS" does not match.
	 */
	public static final Pattern CUSTOM_STAGE_PATTERN = Pattern.compile("CUSTOM_STAGE_([0-9]+)_ATTACHMENTS");

	public static final List<String> STAGE_BASED_ENTITIES = Collections.unmodifiableList(Arrays.asList("tasks", "worklogs"));

	/**
	 * These five fields are also the first five of the edit-or-approve array below, which adds
	 * stage, status, workflow, changes and deleted_time.
	 */
	public static final String[] FIELDS_FOR_CHECK_VIEW_PERMISSION = { RELEASE_MANAGER, RELEASE_ENGINEER,
			RELEASE_REQUESTER, ROLE_FIELD, "site" };

	public static final String[] FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION = { RELEASE_MANAGER, RELEASE_ENGINEER,
			RELEASE_REQUESTER, ROLE_FIELD, "site", STAGE_FIELD, STATUS_FIELD, WORKFLOW,"changes","deleted_time"};

	/**
	 * These values are lower case, unlike "Completed" and "Failed" in
	 * COMPLETED_SUCCESS_FAILED_STATUS_TYPES, so an exact-case comparison would not match "failed"
	 * to "Failed".
	 */
	public static final String[] CLOSE_STAGE_REJECT_STATUSES = { "failed", "cancelled" };

	/**
	 * The six module names below are the same strings used as keys in
	 * ATTACHMENT_MODULE_TO_STAGE_MAP.
	 */
	public static final String IMPACT_DETAILS_ATTACHMENT_MODULE = "RELEASE_IMPACTDESC";

	public static final String BACKOUT_PLAN_ATTACHMENT_MODULE = "RELEASE_BACKOUTPLAN";

	public static final String ROLLOUT_PLAN_ATTACHMENT_MODULE = "RELEASE_ROLLOUTPLAN";

	public static final String CHECKLIST_ATTACHMENT_MODULE = "RELEASE_CHECKLIST";

	public static final String TRAINING_ATTACHMENT_MODULE = "RELEASE_TRAINING_PLAN";

	public static final String REVIEW_ATTACHMENT_MODULE = "RELEASE_REVIEW_DETAILS";

	/**
	 * Holds the four planning modules plus review and training; GENERAL and the development, test,
	 * UAT and deployment modules are not included.
	 */
	public static final List<String> CLOSURE_RULE_CHECK_ATTACHMENT_MODULES = Collections.unmodifiableList(Arrays
			.asList(IMPACT_DETAILS_ATTACHMENT_MODULE, BACKOUT_PLAN_ATTACHMENT_MODULE, ROLLOUT_PLAN_ATTACHMENT_MODULE,
					CHECKLIST_ATTACHMENT_MODULE, REVIEW_ATTACHMENT_MODULE, TRAINING_ATTACHMENT_MODULE));

	/**
	 * Maps the four planning plan fields to their attachment modules. The initial capacity of 8
	 * holds these four entries without a resize at the default load factor.
	 */
	@SuppressWarnings("serial")
	public static final HashMap<String, String> FIELD_TO_ATTACHMENT_MODULE_MAP = new HashMap<String, String>(8) {
		{
			put("impact_details", ReleaseConstants.IMPACT_DETAILS_ATTACHMENT_MODULE);
			put("roll_out_plan", ReleaseConstants.ROLLOUT_PLAN_ATTACHMENT_MODULE);
			put("back_out_plan", ReleaseConstants.BACKOUT_PLAN_ATTACHMENT_MODULE);
			put("checklist", ReleaseConstants.CHECKLIST_ATTACHMENT_MODULE);
		}
	};

	/**
	 * The fields of each stage, by the stage's internal name.
	 */
	public static final Map<String, List<String>> STAGE_WISE_STATIC_FIELDS = getStageWiseStaticFields();

	/**
	 * Only named stages are kept, so the lists of WORKFLOW, TEMPLATE, STAGE, STATUS and OTHERS are
	 * left out. Stages with no addField call, such as testing or deployment, map to an empty list.
	 */
	private static Map<String, List<String>> getStageWiseStaticFields() {
		Map<String, List<String>> map = new HashMap<>();
		// Runs after FIELD_DETAILS by declaration order; the stored views would reflect later
		// additions in any case.
		for (ReleaseStages stage : ReleaseStages.values()) {
			if (stage.getInternalName() != null) {
				map.put(stage.getInternalName(), stage.getStageFields());
			}
		}
		return Collections.unmodifiableMap(map);
	}
}

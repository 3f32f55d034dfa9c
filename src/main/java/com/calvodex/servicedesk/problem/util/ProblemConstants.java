/*
 * Holds the shared names, lists and lookup maps for problem records: field keys, closure action
 * codes with their display keys, per-context lists of fields to leave out of or add to metadata,
 * and the i18n keys and CSS classes shown for history operations. Static blocks fill the maps
 * once, when the class loads. The template exclusion list is built from the result of
 * ServiceDeskUtil.isMSPLicense() at that moment. Lists built only with Arrays.asList or
 * Collections.singletonList cannot grow: add and remove throw UnsupportedOperationException. The
 * HashMaps and the lists wrapped in ArrayList can be changed by any caller.
 */
package com.calvodex.servicedesk.problem.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only static members are declared, so callers read every value through the class name.
 */
public class ProblemConstants {
	public static final String PROBLEM_MODULE = "Problem";

	public static final String ID = "id";
	public static final String PROBLEM = "problem";
	public static final String PROBLEMS = "problems";
	public static final String CATEGORY = "category";
	public static final String SUBCATEGORY = "subcategory";
	public static final String ITEM = "item";
	public static final String URGENCY = "urgency";
	public static final String PRIORITY = "priority";
	public static final String IMPACT = "impact";
	public static final String AFFECTED_SERVICE = "affected_service";
	public static final String CI = "configuration_items";
	public static final String ASSOCIATED_ASSET = "associated_asset";

	public static final String TITLE = "title";
	public static final String SITE = "site";
	public static final String STATUS = "status";
	public static final String CLOSED_TIME = "closed_time";
	public static final String REPORTED_TIME = "reported_time";
	public static final String GROUP = "group";
	public static final String TECHNICIAN = "technician";
	public static final String REPORTED_BY = "reported_by";
	public static final String UDF_FIELDS = "udf_fields";
	public static final String IMPACT_DETAILS = "impact_details";
	public static final String NOTIFICATION = "notification";

	public static final String KNOWN_ERROR_DETAILS = "known_error_details";
	public static final String TASKS = "tasks";
	public static final String WORKLOG = "worklog";
	public static final String WORKLOGS = "worklogs";
	public static final String DESCRIPTION = "description";
	public static final String SHORT_DESCRIPTION = "short_description";
	public static final String RESOLUTION = "resolution";
	public static final String WORKAROUND = "workaround";
	public static final String SOLUTIONS = "solutions";
	public static final String ROOT_CAUSE = "root_cause";
	public static final String SYMPTOM = "symptoms";
	public static final String NOTES = "notes";
	public static final String DUE_BY_TIME = "due_by_time";

	public static final String UPDATED_TIME = "updated_time";
	public static final String NOTESPRESENT = "notes_present";
	public static final String CLOSE_OPERATION = "close";
	public static final String ASSIGN_OPERATION = "assign";
	public static final String PICKUP_OPERATION = "pickup";
	public static final String PROBLEM_CUSTOM_TRIGGER_CRITERIA = "problem_custom_trigger.criteria";
	public static final String NAME = "name";
	public static final String STOP_TIMER = "stop_timer";
	public static final String IN_PROGRESS = "in_progress";
	public static final String IS_KNOWN_ERROR = "is_known_error";
	public static final String UPDATED_BY = "updated_by";
	public static final String ASSOCIATED_INCIDENTS = "associated_incidents";
	public static final String ASSOCIATED_ARCINCIDENTS = "associated_arcincidents";
    public static final String CLOSURE_ACTION = "closure_action";
    /**
     * The four codes are written as literals here and again as the constants just below, so adding
     * or renaming a closure action means editing both places. The list has a fixed size.
     */
    public static final List<String> PROBLEM_CLOSURE_ACTION_LIST = Arrays.asList(new String[] { "pr_not_req", "pr_not_tech", "closeincidents", "copyresolution" });

    public static final String PR_NOT_REQ = "pr_not_req";
    public static final String PR_NOT_TECH = "pr_not_tech";
    public static final String CLOSEINCIDENTS = "closeincidents";
    public static final String COPYRESOLUTION = "copyresolution";
    /**
     * Maps each closure action code to the i18n key that displays it. The double-brace form
     * creates an anonymous HashMap subclass. With capacity 8 and the default load factor of 0.75,
     * the resize threshold is 6, so these four entries never trigger a resize.
     */
    public static final HashMap<String, String> PROBLEM_CLOSURE_ACTION_TO_DISPLAY_KEY_MAP = new HashMap<String, String>(8) {{
    	put(PR_NOT_REQ, "sdp.problem.closurerule.optfields.PR_NOT_REQ");
    	put(PR_NOT_TECH, "sdp.problem.closurerule.optfields.PR_NOT_TECH");
    	put(CLOSEINCIDENTS, "sdp.problem.closurerule.optfields.CloseIncidents");
    	put(COPYRESOLUTION, "sdp.problem.closurerule.optfields.CopyResolution");
    }};
    

    public static final String TEMPLATE = "template";
    public static final String UPDATED_ON="updated_on";
    public static final String COMMENTS = "comments";
    public static final String ATTACHMENTS = "attachments";
    /**
     * The literals are the values of TITLE, DESCRIPTION, STATUS, CLOSED_TIME, REPORTED_TIME and
     * TECHNICIAN. Wrapping them in a new ArrayList makes the list growable.
     */
    public static final ArrayList<String> TEMPLATE_DEFAULT_FIELDS= new ArrayList<String>(Arrays.asList("title","description","status","closed_time","reported_time","technician"));
    /**
     * Title is the only field listed as mandatory.
     */
    public static final ArrayList<String> PROBLEM_MANDATORY_FIELDS = new ArrayList<String>(Arrays.asList("title"));
  
    public static final String IMAGES = "images";
    public static final String PROBLEM_LINK = "problem_link";
    public static final String UDF_MLINE = "udf_mline_";
    public static final String PROBLEM_TEMPLATE_TASK_IDS = "problem_template_task_ids";	
    public static final String HISTORY_FILTER = "history_filter";
    public static final String LIST_VIEW = "list_view";
    public static final String DEFAULT_COLUMN_CHOOSER = "default_column_chooser";
    public static final String PROBLEM_INCOMING = "PB_INCOMING";
    public static final String SKIP_MANDATORY_VALIDATION = "skip_mandatory_validation";
    

    public static final int CLOSURE_ACTION_NOT_INITIATED = 10007;
	public static final String FIELDS = "fields";
	public static final String SUB_ENTITIES = "sub_entities";

	/**
	 * Keyed by context (TEMPLATE, HISTORY_FILTER, PROBLEM_CUSTOM_TRIGGER_CRITERIA,
	 * DEFAULT_COLUMN_CHOOSER). Each value names the fields to drop from metadata in that context.
	 * get returns null for any other context.
	 */
	public static final Map<String, List<String>> METAINFO_EXCLUDE_LIST = new HashMap<String, List<String>>();
	static {
		// The copy into an ArrayList is needed because the next step may append "account".
		// Appending to a bare Arrays.asList list would throw. The list holds 11 names, or 12 under
		// an MSP license.
		List<String> exclusionFieldList = new ArrayList<String>(Arrays.asList("known_error_details","template","resolution", "workaround", "id", "notes_present", "updated_time", UPDATED_ON, "is_known_error", "updated_by", "comments"));
		// Checked once, during class loading. A license change after that does not alter the list.
		if(ServiceDeskUtil.isMSPLicense()) {
			exclusionFieldList.add("account");
		}
		METAINFO_EXCLUDE_LIST.put(TEMPLATE, exclusionFieldList);
		
		// Unlike the template list, these three lists are fixed-size Arrays.asList views.
		METAINFO_EXCLUDE_LIST.put(HISTORY_FILTER, Arrays.asList("template","id","reported_time","closed_time","updated_time","udf_fields"));
		
		// The key is the full dotted string "problem_custom_trigger.criteria", so a lookup must
		// use that exact text. Here "worklogs" and "associated_incidents" are excluded alongside
		// the time fields.
		METAINFO_EXCLUDE_LIST.put(PROBLEM_CUSTOM_TRIGGER_CRITERIA, Arrays.asList("id","tasks", "workaround", "due_by_time", "reported_time","closed_time","updated_time","resolution", "worklogs", "associated_incidents"));
		
		// Fields left out of the default column chooser. These are mostly long text and sub-entity
		// fields such as description, tasks and worklogs.
		METAINFO_EXCLUDE_LIST.put(DEFAULT_COLUMN_CHOOSER, Arrays.asList("updated_time", "description", "resolution", "workaround", "tasks", "root_cause", "symptoms", "affected_service", "impact_details", "associated_asset", "worklogs", "configuration_items"));
				
	}
	
	/**
	 * The counterpart of the exclusion map. Only the list view gets an extra field,
	 * associated_incidents.
	 */
	public static final Map<String, List<String>> METAINFO_INCLUDE_LIST = new HashMap<String, List<String>>();
	static {
		METAINFO_INCLUDE_LIST.put(LIST_VIEW,Arrays.asList("associated_incidents"));
	}
	/**
	 * Uses the singular "worklog", while the exclusion lists use "worklogs". Matching is by exact
	 * string, so the two spellings never stand for each other.
	 */
	public static final ArrayList<String> PROBLEM_REFER_ENTITY_FIELDS = new ArrayList<>(Arrays.asList("impact_details", "root_cause", "symptoms", "tasks", "worklog"));

    /**
     * Maps a history operation name to the i18n keys that render it. In two-key lists, the first
     * key is the action message and the second is the entity. For example, "symptoms_edit" gives
     * "api.updated.success" then "sdp.problem.symptoms". One-key lists carry a single complete
     * message key. Lookups are case-sensitive, so mixed-case names like "ADD_problemtask" must
     * match exactly.
     */
    public static final Map<String, List<String>> HISTORY_OPERATIONS_I18N_MAP = new HashMap<String, List<String>>();
    static {
		HISTORY_OPERATIONS_I18N_MAP.put("add", Arrays.asList("api.created.success", "common.newproblem"));
		HISTORY_OPERATIONS_I18N_MAP.put("edit", Arrays.asList("api.updated.success", "common.newproblem"));
		// The attachment entries reuse keys under sdp.solutions. They are single-element lists
		// from Collections.singletonList and cannot be modified.
		HISTORY_OPERATIONS_I18N_MAP.put("attachment_add", Collections.singletonList("sdp.solutions.attachments.addedby"));
		HISTORY_OPERATIONS_I18N_MAP.put("attachment_delete", Collections.singletonList("sdp.solutions.attachments.deletedby"));
		HISTORY_OPERATIONS_I18N_MAP.put("root_cause_add", Arrays.asList("api.created.success", "sdp.problem.rootcause"));
		HISTORY_OPERATIONS_I18N_MAP.put("root_cause_edit", Arrays.asList("api.updated.success", "sdp.problem.rootcause"));
		HISTORY_OPERATIONS_I18N_MAP.put("rootcause_attachment_add", Arrays.asList("common.attachment.added", "sdp.problem.rootcause"));
		HISTORY_OPERATIONS_I18N_MAP.put("rootcause_attachment_delete", Arrays.asList("common.attachment.deleted", "sdp.problem.rootcause"));
		HISTORY_OPERATIONS_I18N_MAP.put("impact_details_add", Arrays.asList("api.created.success", "sdp.problem.impactdetails"));
		HISTORY_OPERATIONS_I18N_MAP.put("impact_details_edit", Arrays.asList("api.updated.success", "sdp.problem.impactdetails"));
		HISTORY_OPERATIONS_I18N_MAP.put("impact_attachment_add", Arrays.asList("common.attachment.added", "sdp.problem.impactdetails"));
		HISTORY_OPERATIONS_I18N_MAP.put("impact_attachment_delete", Arrays.asList("common.attachment.deleted", "sdp.problem.impactdetails"));
		HISTORY_OPERATIONS_I18N_MAP.put("symptoms_add", Arrays.asList("api.created.success", "sdp.problem.symptoms"));
		HISTORY_OPERATIONS_I18N_MAP.put("symptoms_edit", Arrays.asList("api.updated.success", "sdp.problem.symptoms"));
		HISTORY_OPERATIONS_I18N_MAP.put("symptom_attachment_add", Arrays.asList("common.attachment.added", "sdp.problem.symptoms"));
		HISTORY_OPERATIONS_I18N_MAP.put("symptom_attachment_delete", Arrays.asList("common.attachment.deleted", "sdp.problem.symptoms"));
		HISTORY_OPERATIONS_I18N_MAP.put("notes_add", Arrays.asList("api.created.success", "sdp.common.note"));
		HISTORY_OPERATIONS_I18N_MAP.put("notes_edit", Arrays.asList("api.updated.success", "sdp.common.note"));
		HISTORY_OPERATIONS_I18N_MAP.put("notes_delete", Arrays.asList("api.deleted.success", "sdp.common.note"));
		HISTORY_OPERATIONS_I18N_MAP.put("notes_attachment_add", Arrays.asList("common.attachment.added", "sdp.common.note"));
		HISTORY_OPERATIONS_I18N_MAP.put("notes_attachment_delete", Arrays.asList("common.attachment.deleted", "sdp.common.note"));
		// Task add and delete, and worklog add and edit, use one key each. Worklog delete uses the
		// two-key action-plus-entity form.
		HISTORY_OPERATIONS_I18N_MAP.put("ADD_problemtask", Arrays.asList("common.taskadded"));
		HISTORY_OPERATIONS_I18N_MAP.put("problem_worklog_add", Arrays.asList("common.worklogadded"));
		HISTORY_OPERATIONS_I18N_MAP.put("problem_worklog_edit", Arrays.asList("sdp.project.history.taskworklogupdated0"));
		HISTORY_OPERATIONS_I18N_MAP.put("DELETE_problemtask", Arrays.asList("common.taskdeleted"));
		HISTORY_OPERATIONS_I18N_MAP.put("problem_worklog_delete", Arrays.asList("api.deleted.success", "common.worklog"));
		HISTORY_OPERATIONS_I18N_MAP.put("attach_incident", Arrays.asList("api.associate.success.msg" , "common.newrequest"));
		HISTORY_OPERATIONS_I18N_MAP.put("detach_incident", Arrays.asList("api.dissociate.success.msg", "common.newrequest"));
		HISTORY_OPERATIONS_I18N_MAP.put("attach_change", Arrays.asList("api.associate.success.msg", "common.change"));
		HISTORY_OPERATIONS_I18N_MAP.put("detach_change", Arrays.asList("api.dissociate.success.msg", "common.change"));
		// The four WORKFLOW_ operations also have icon classes in HISTORY_OPERATIONS_CLASS_MAP.
		HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_E_MAIL_NOTIFICATION", Arrays.asList("sdp.admin.security.settings.email.notification"));
		HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_APPLIED_CUSTOM_TRIGGER", Arrays.asList("request.applied.ct"));
		HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_EXTERNAL_ACTION", Arrays.asList("external.action"));
		HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_SMS_NOTIFICATION", Arrays.asList("notification.sms.action"));
    }
    /**
     * Holds CSS class strings for history entries, covering only the four workflow operations. For
     * any other operation, get returns null. Email and SMS notifications share the mail icon, and
     * custom triggers and external actions share the edit glyph.
     */
    public static final Map<String, String> HISTORY_OPERATIONS_CLASS_MAP = new HashMap<String, String>();
    static {
		HISTORY_OPERATIONS_CLASS_MAP.put("WORKFLOW_E_MAIL_NOTIFICATION", "cspr icon-md mail-icon");
		HISTORY_OPERATIONS_CLASS_MAP.put("WORKFLOW_SMS_NOTIFICATION", "cspr icon-md mail-icon");
		HISTORY_OPERATIONS_CLASS_MAP.put("WORKFLOW_APPLIED_CUSTOM_TRIGGER", "sdp-glyph sdp-glyph-edit2");
		HISTORY_OPERATIONS_CLASS_MAP.put("WORKFLOW_EXTERNAL_ACTION", "sdp-glyph sdp-glyph-edit2");
    }
    /**
     * Maps field names in history data to their i18n label keys. Keys mix upper-case names such as
     * "WORKORDERID" and lower-case ones such as "note_id". Lookups are case-sensitive, so
     * "workorderid" finds nothing.
     */
    public static final Map<String, String> FIELD_TO_I18N = new HashMap<String, String>();
    static {
        FIELD_TO_I18N.put("IPADDRESS", "sdp.request.history.ipaddress");
        FIELD_TO_I18N.put("name", "sdp.common.name");
        FIELD_TO_I18N.put("note_id", "notes.id");
        FIELD_TO_I18N.put("WORKORDERID", "common.requestid");
        FIELD_TO_I18N.put("CHANGEID", "sdp.change.changeId");
    }
}

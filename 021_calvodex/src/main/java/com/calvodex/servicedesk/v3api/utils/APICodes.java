/*
 * Integer error codes for the v3 API, grouped by range: 44xx for files, 42xx for attachments,
 * 100xx, 200xx and 300xx for field and input validation, 201xx for request status transitions and
 * 170xx for UDF options. The class holds only constants, so callers read the codes statically and
 * nothing is computed or shared at runtime.
 */
package com.calvodex.servicedesk.v3api.utils;

public class APICodes {

    /**
     * Private so the class is never instantiated; every member is a static constant.
     */
    private APICodes(){

    }
    //-------------Input Validation Error Codes:------------------

    // File Errors:
    public static final int INVALID_FILE = 4401;
    /**
     * File codes run 4401 to 4404 with no gaps, so a new file error would take 4405.
     */
    public static final int FILE_LIMIT_EXCEEDED = 4402;
    public static final int FILE_SIZE_EXCEEDED = 4403;
    public static final int FILE_NAME_EXCEEDS_MAX_LENGTH = 4404;
    // Attachment Errors:
    public static final int NO_ATTACHMENT_AVAILABLE = 4201;

    // Field value validation codes:
    public static final int DUPLICATE_VALUE_PROVIDED = 20003;
    /**
     * This group shares the 200xx range with the lifecycle codes further down, so a new value here
     * has to be checked against both lists.
     */
    public static final int EXACT_LENGTH_NOT_MATCHED = 20013;
    public static final int VALUE_NOT_NUMBER = 20014;
    public static final int VALUE_MANDATORY = 20015;
    public static final int DEPENDENCY_VIOLATION = 20016;

    //invalid input error codes:
    public static final int VALUE_COULD_NOT_BE_SET = 30001;
    public static final int INVALID_FIELD_VALUE = 30002;
    public static final int FIELD_MISSING = 30003;
    public static final int INVALID_FIELD = 30004;
    public static final int GENERAL_TO_EMERGENCY_WORKFLOW = 30005;
    public static final int MANDATORY_FIELD = 30006;
    /**
     * Neither 30007 nor 30012 is used in this group, so check the whole 300xx range before adding
     * a value.
     */
    public static final int CANNOT_DELETE = 30008;
    public static final int SCHEDULETIME_INVALID=30009;
    public static final int COLUMNSIZE_INVALID= 30010;
    public static final int FILEDS_REARRANGED= 30011;
    public static final int SITE_GROUP_MISMATCH= 30013;

    // invalid method:
    public static final int INVALID_METHOD = 4021;

    /**
     * The 100xx codes run from 10001 to 10008 without gaps.
     */
    public static final int MAX_LENGTH_EXCEEDED = 10001;
    public static final int FGA_FAILED = 10002;
    public static final int SGT_VALIDATION_FAILED = 10003;
    public static final int CSI_VALIDATION_FAILED = 10004;
    public static final int LIFE_CYCLE_NEGATE = 10005;
    public static final int NOTE_RESTRICTION = 10006;
    public static final int MOVE_REQUEST_CONFIGURATION_NOT_ENABLED = 10007;
    public static final int PARENT_NOT_PENDING = 10008;

    public static final int ALREADY_HAS_LIFECYCLE = 20002;
    /**
     * Has the same value, 20003, as DUPLICATE_VALUE_PROVIDED, so a client that receives 20003
     * cannot tell which constant produced it.
     */
    public static final int DUPLICATE_VALUE = 20003;
    public static final int NO_PATH_CONNECTING_NODE = 20004;
    public static final int OPTIONAL_FIELD_ALREADY_IN_MANDATORY = 20005;
    public static final int NO_TRANSITION_FROM_NODE = 20006;
    public static final int NODE_USED_IN_MODULE = 20007;
    public static final int TEMPLATE_DEFAULT_VALUE_NOT_ASSOCIATED = 20008;
    public static final int ALREADY_USED_TEMPLATES_INACTIVE_TO_ACTIVE = 20009;
    public static final int NEGATE_CANNOT_COEXIST = 20010;
    public static final int INVALID_FIELD_VALUE_IN_CRITERIA = 20011;
    public static final int DRAFT_VERSION_MISMATCH = 20012;

    //Request Statuses Error Codes
    public static final int INVALID_TRANSITION_BETWEEN_STATUSES = 20100;
    public static final int NO_OF_TRANSITIONS_BETWEEN_END_PENDING = 20101;
    public static final int INVALID_DURING_MANDATORY_FROM_START = 20102;
    public static final int NEW_STATUSES_NOT_ENABLED = 20103;

    // UDF Options Error Codes
    public static final int OPTIONS_ADDITIONAL_ATTRIBUTES_NOT_ALLOWED = 17000;
    public static final int OPTIONS_ADDITIONAL_ATTRIBUTE_VALUE_NOT_PROVIDED = 17001;
    public static final int OPTIONS_ADDITIONAL_ATTRIBUTE_TYPE_MISMATCH = 17002;
    /**
     * 17003 is not used between the attribute codes and this one.
     */
    public static final int OPTIONS_IMAGE_NOT_ALLOWED = 17004;
    public static final int UDF_OPTIONS_LIMIT_EXCEEDED = 17005;
    public static final int UDF_TYPE_LIMIT_EXCEEDED = 17006;
    public static final int  UDF_TYPE_NOT_ALLOWED = 17007;
    public static final int UDF_OPTION_SELECTION_LIMIT_EXCEEDED = 17008;
    public static final int UDF_DISPLAY_NAME_LENGTH_EXCEEDED = 17009;


}

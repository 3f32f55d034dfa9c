package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

public class APICodes {

    /**
     * Holds only the nested enum and is never instantiated.
     */
    private APICodes() {
    }

    /**
     * getCode and getErrorMessage use each constant's number, not its ordinal, so reordering
     * constants changes neither.
     */
    public enum CodeEnum {
        INVALID_FILE(4401),
        FILE_LIMIT_EXCEEDED(4402),
        FILE_SIZE_EXCEEDED(4403),
        FILE_NAME_EXCEEDS_MAX_LENGTH(4404),
        NO_ATTACHMENT_AVAILABLE(4201),
        /**
         * Codes are not unique: DUPLICATE_VALUE also carries 20003, so both constants return the
         * same code and the same message.
         */
        DUPLICATE_VALUE_PROVIDED(20003),
        EXACT_LENGTH_NOT_MATCHED(20013),
        VALUE_NOT_NUMBER(20014),
        VALUE_MANDATORY(20015),
        DEPENDENCY_VIOLATION(20016),
        VALUE_COULD_NOT_BE_SET(30001),
        INVALID_FIELD_VALUE(30002),
        FIELD_MISSING(30003),
        INVALID_FIELD(30004),
        GENERAL_TO_EMERGENCY_WORKFLOW(30005),
        MANDATORY_FIELD(30006),
        CANNOT_DELETE(30008),
        /**
         * A service category that active templates stand under: it cannot be deleted (30008).
         */
        SERVICE_CATEGORY_DELETE_RESTRICTED(30008),
        SCHEDULETIME_INVALID(30009),
        COLUMNSIZE_INVALID(30010),
        FILEDS_REARRANGED(30011),
        SITE_GROUP_MISMATCH(30013),
        INVALID_METHOD(4021),
        /**
         * A feature the module's type can't take: an invalid value (4001) for the module.
         */
        UNSUPPORTED_FEATURE(4001),
        /**
         * A table, column, foreign key or index that a module's change would make and that is
         * there already: a duplicate (20003).
         */
        TABLE_ALREADY_EXISTS(20003),
        COLUMN_ALREADY_EXISTS(20003),
        FK_CONSTRAINT_ALREADY_EXIST(20003),
        INDEX_ALREADY_EXISTS(20003),
        MAX_LENGTH_EXCEEDED(10001),
        FGA_FAILED(10002),
        SGT_VALIDATION_FAILED(10003),
        CSI_VALIDATION_FAILED(10004),
        LIFE_CYCLE_NEGATE(10005),
        /**
         * A change a request workflow (flow builder) refuses, as a life cycle refuses one.
         */
        FLOW_BUILDER_NEGATE(10005),
        NOTE_RESTRICTION(10006),
        MOVE_REQUEST_CONFIGURATION_NOT_ENABLED(10007),
        PARENT_NOT_PENDING(10008),
        LINKED_REQ_OP_FAILED(10026),
        USER_SELECTION_DISABLED(10027),
        /**
         * A topic that is not among the allowed ones (trashed, or of support groups the user
         * is not in).
         */
        TOPIC_ERROR(10028),
        ALREADY_HAS_LIFECYCLE(20002),
        DUPLICATE_VALUE(20003),
        NO_PATH_CONNECTING_NODE(20004),
        OPTIONAL_FIELD_ALREADY_IN_MANDATORY(20005),
        NO_TRANSITION_FROM_NODE(20006),
        NODE_USED_IN_MODULE(20007),
        TEMPLATE_DEFAULT_VALUE_NOT_ASSOCIATED(20008),
        ALREADY_USED_TEMPLATES_INACTIVE_TO_ACTIVE(20009),
        NEGATE_CANNOT_COEXIST(20010),
        INVALID_FIELD_VALUE_IN_CRITERIA(20011),
        DRAFT_VERSION_MISMATCH(20012),
        NO_DIFF_ABORT(4511),
        INVALID_TRANSITION_BETWEEN_STATUSES(20100),
        /**
         * A workflow (flow builder) whose states and transitions break a rule of its statuses.
         */
        WORKFLOW_ERROR(20100),
        NO_OF_TRANSITIONS_BETWEEN_END_PENDING(20101),
        INVALID_DURING_MANDATORY_FROM_START(20102),
        NEW_STATUSES_NOT_ENABLED(20103),
        OPTIONS_ADDITIONAL_ATTRIBUTES_NOT_ALLOWED(17000),
        OPTIONS_ADDITIONAL_ATTRIBUTE_VALUE_NOT_PROVIDED(17001),
        OPTIONS_ADDITIONAL_ATTRIBUTE_TYPE_MISMATCH(17002),
        OPTIONS_IMAGE_NOT_ALLOWED(17004),
        UDF_OPTIONS_LIMIT_EXCEEDED(17005),
        UDF_TYPE_LIMIT_EXCEEDED(17006),
        UDF_TYPE_NOT_ALLOWED(17007),
        UDF_OPTION_SELECTION_LIMIT_EXCEEDED(17008),
        UDF_DISPLAY_NAME_LENGTH_EXCEEDED(17009),
        OPTIONS_UNAVAILABLE(21003),
        ST_VALIDATION_FAILED(10025),
        MAIL_SENDING_FAILED(50000),
        OPERATIONS_ON_CLOSED_STATUS(60000),
        SCHEDULE_START_OUT_OF_BOUND(60001),
        SCHEDULE_END_OUT_OF_BOUND(60002),
        DENY_CLOSING_PARENT_IF_CHILDREN_OPEN(60003),
        DENY_OPENING_CHILD_IF_PARENT_CLOSE(60004),
        PARENT_BOUNDARY_RESTRICTION_ON_DEPENDENT_TASKS(60005),
        EMPTY_MANDATORY_FIELDS_TASKS_AUTO_CLOSE_RESTRICTION(60006),
        ATTACHMENT_PATH_NOT_AVAILABLE(21000),
        OLD_ATTACHMENT_PATH_NOT_AVAILABLE(21001),
        PIXEL_SIZE_LIMIT_EXCEEDED(21002),
        DESCRIPTION_FILE_MISSING(21004);

        private int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * The message is resolved on every call by numeric code through the current
         * ApiInterfaceUtil implementation. Constants that share a code therefore share a message.
         */
        public String getErrorMessage() {
            return ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(code);
        }
    }
}

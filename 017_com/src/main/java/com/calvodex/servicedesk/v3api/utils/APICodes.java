/*
 * Defines a fixed catalogue of API error constants, each bound to a numeric code through the enum
 * constructor. getCode returns that number, and getErrorMessage fetches the message for it from
 * the implementation returned by ApiInterfaceUtil, so the message text is kept outside this enum.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

public class APICodes {
	
	/**
	 * The private constructor means the holder class is never instantiated; only its nested enum
	 * is used.
	 */
	private APICodes() {}

	public enum CodeEnum {
		
		INVALID_FILE(4401),
		FILE_LIMIT_EXCEEDED(4402),
		FILE_SIZE_EXCEEDED(4403),
		FILE_NAME_EXCEEDS_MAX_LENGTH(4404),
		NO_ATTACHMENT_AVAILABLE(4201),
		DUPLICATE_VALUE_PROVIDED(20003),
		EXACT_LENGTH_NOT_MATCHED(20013),
		VALUE_NOT_NUMBER(20014),
		VALUE_MANDATORY(20015),
		DEPENDENCY_VIOLATION(20016),
		VALUE_COULD_NOT_BE_SET(30001),//Couldn't set value for fields
		INVALID_FIELD_VALUE(30002),//Invalid value for the field: field;
		FIELD_MISSING(30003),//Mandatory field missing: field;
		INVALID_FIELD(30004),//Invalid fields have been provided
		GENERAL_TO_EMERGENCY_WORKFLOW(30005),
		MANDATORY_FIELD(30006),
		CANNOT_DELETE(30008),
        SCHEDULETIME_INVALID(30009),
        COLUMNSIZE_INVALID(30010),
        FILEDS_REARRANGED(30011),//The fields have been rearranged and will not function as expected.
        SITE_GROUP_MISMATCH(30013),

		INVALID_METHOD(4021),

		MAX_LENGTH_EXCEEDED(10001),
		FGA_FAILED(10002),
		SGT_VALIDATION_FAILED(10003),
		CSI_VALIDATION_FAILED(10004),
		LIFE_CYCLE_NEGATE(10005),
		NOTE_RESTRICTION(10006),
		MOVE_REQUEST_CONFIGURATION_NOT_ENABLED(10007),
		PARENT_NOT_PENDING(10008),
		LINKED_REQ_OP_FAILED(10026),
		USER_SELECTION_DISABLED(10027),

		ALREADY_HAS_LIFECYCLE(20002),
		/**
		 * Codes need not be unique: DUPLICATE_VALUE_PROVIDED and DUPLICATE_VALUE both carry 20003,
		 * so getCode and getErrorMessage give the same result for both.
		 */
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
        NO_OF_TRANSITIONS_BETWEEN_END_PENDING(20101),
        INVALID_DURING_MANDATORY_FROM_START(20102),
        NEW_STATUSES_NOT_ENABLED(20103),

        OPTIONS_ADDITIONAL_ATTRIBUTES_NOT_ALLOWED(17000),
        OPTIONS_ADDITIONAL_ATTRIBUTE_VALUE_NOT_PROVIDED(17001),
        OPTIONS_ADDITIONAL_ATTRIBUTE_TYPE_MISMATCH(17002),
        OPTIONS_IMAGE_NOT_ALLOWED(17004),

        UDF_OPTIONS_LIMIT_EXCEEDED(17005),//udf limit exceeded, columnsize exceeded
        UDF_TYPE_LIMIT_EXCEEDED(17006),//udf type limit exceeded like dropdown limit
        UDF_TYPE_NOT_ALLOWED(17007),//dropdown list not allowed like in sdp edition
        UDF_OPTION_SELECTION_LIMIT_EXCEEDED(17008),
        UDF_DISPLAY_NAME_LENGTH_EXCEEDED(17009),//udf display name limit exceeded
        OPTIONS_UNAVAILABLE(21003),
        ST_VALIDATION_FAILED(10025),

        MAIL_SENDING_FAILED(50000),
        
        ATTACHMENT_PATH_NOT_AVAILABLE(21000),
        OLD_ATTACHMENT_PATH_NOT_AVAILABLE(21001),
        PIXEL_SIZE_LIMIT_EXCEEDED(21002),
        
        ;
		/**
		 * Fixed at construction, this code is the only input to the message lookup.
		 */
		private int code;

		CodeEnum(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
        /**
         * Resolves the message on every call through ApiInterfaceUtil's current implementation,
         * passing only the numeric code; nothing is cached here.
         */
        public String getErrorMessage() {
            return ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(code);
        }
	}
}

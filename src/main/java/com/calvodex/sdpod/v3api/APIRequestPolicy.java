package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;

import java.util.EnumSet;
import java.util.Set;

/**
 * How a request is to be served: whether the permission check and the basic validation are
 * skipped (calls made from within the server), whether it came from a client, and which checks
 * it asks for anyway.
 */
public class APIRequestPolicy {

	public enum RequestSourceEnum {
		SDP_CLIENT, MOBILE_CLIENT, EXTERNAL_CLIENT, INTERNAL_CALL
	}

	public boolean skipAuthorization;
	public boolean skipBasicValidation;
	public boolean fromClient;
	public boolean trackInputKeys = true;
	public boolean isImport;
	public boolean isRetrospectiveImport;
	public boolean fromReport;
	public RequestSourceEnum requestSource = RequestSourceEnum.INTERNAL_CALL;
	private final Set<APIRequestValidator.ValidationType> validations = EnumSet.noneOf(APIRequestValidator.ValidationType.class);

	public void includeValidation(APIRequestValidator.ValidationType validationType) {
		validations.add(validationType);
	}

	public Set<APIRequestValidator.ValidationType> getValidations() {
		return validations;
	}

	/**
	 * Whether the input is validated: always, unless basic validation is skipped and input
	 * validation was not asked for.
	 */
	public boolean isInputValidationNeeded() {
		return !skipBasicValidation || validations.contains(APIRequestValidator.ValidationType.INPUT_VALIDATION);
	}

	/**
	 * Whether the user's roles are checked.
	 */
	public boolean isRoleCheckNeeded() {
		return !skipAuthorization || validations.contains(APIRequestValidator.ValidationType.ROLE_CHECK);
	}
}

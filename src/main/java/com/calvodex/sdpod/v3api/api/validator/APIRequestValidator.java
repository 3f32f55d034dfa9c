package com.calvodex.sdpod.v3api.api.validator;

/**
 * The checks a request made from within the server may ask for even though it skips the basic
 * ones: the input's values (INPUT_VALIDATION) and the user's roles (ROLE_CHECK).
 */
public class APIRequestValidator {

	public enum ValidationType {
		INPUT_VALIDATION, ROLE_CHECK
	}

	private APIRequestValidator() {
	}
}

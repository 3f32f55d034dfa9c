/*
 * Checks a release close request. An explicit JSON null for closure_code is refused. The
 * close_details sub-entity then goes through the base validator's id-field check.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReleaseCloseValidator extends ReleaseBaseValidator {

	private static final Logger LOGGER = Logger.getLogger(ReleaseCloseValidator.class.getName());

	private static ReleaseCloseValidator releCloseValidator = null;

	public static ReleaseCloseValidator getInstance() {
		if (releCloseValidator == null) {
			releCloseValidator = new ReleaseCloseValidator();
		}
		return releCloseValidator;
	}
	

	@Override
	public void validate(Map<String, FieldDiff> diff,
			EntityBeanObject currentBean, APIRequest apiRequest,
			HashMap templateProperties) throws Exception {
		// Only a closure_code the caller supplied as JSON null is refused, and leaving the field
		// out passes.
		if (currentBean.isUserGivenField("closure_code") && currentBean.opt("closure_code") == JSONObject.NULL) {
			throw new SDPAPIException("api.validation.field.setempty", 4001, "closure_code");
		}
		String nonCollectiveSubEntities[] = {"close_details"};
		super.validateIDFieldExists(nonCollectiveSubEntities, currentBean, apiRequest);
	}

}

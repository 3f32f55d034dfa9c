package com.adventnet.mspdesk.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

import org.json.JSONObject;

/**
 * A check of the MSP edition's v3 validation framework: given one field's validation (its "field" and
 * its "validator"), the changes and the record as it will be saved, true when the record passes.
 */
public interface MSPV3ValidatorInterface {

	public boolean validate(JSONObject validationJSON, Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception;
}

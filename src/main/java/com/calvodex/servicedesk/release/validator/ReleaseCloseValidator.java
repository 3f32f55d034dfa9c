/*
 * Close-stage validator. It rejects a closure_code that the caller explicitly sets to null and
 * requires an id on a close_details object when one is sent. One instance is created lazily
 * through getInstance.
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
	 private static Logger logger=Logger.getLogger(ReleaseCloseValidator.class.getName());
	 private static ReleaseCloseValidator releCloseValidator=null;
	
	public static ReleaseCloseValidator getInstance() {
        if (releCloseValidator == null) {
        	releCloseValidator = new ReleaseCloseValidator();
        }
        return releCloseValidator;
    }
	@Override
	public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {
		// Only a field given by the caller is checked; an omitted closure_code passes.
		if(currentBean.isUserGivenField("closure_code") && (currentBean.opt("closure_code") == JSONObject.NULL)) 
		{
			throw new SDPAPIException("api.validation.field.setempty", 4001, "closure_code");
		}

		String[] nonCollectiveSubEntities = {"close_details"};
		// close_details is a single sub-entity, so an update must name it by id.
		super.validateIDFieldExists(nonCollectiveSubEntities,currentBean,apiRequest);
	}

}

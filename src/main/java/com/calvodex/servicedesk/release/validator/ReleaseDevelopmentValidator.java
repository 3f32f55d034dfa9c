/*
 * Development-stage validator whose validate adds no checks, so only the inherited base helpers
 * can report problems for this stage. One instance is created lazily through getInstance.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ReleaseDevelopmentValidator extends ReleaseBaseValidator {
 private static Logger logger=Logger.getLogger(ReleaseDevelopmentValidator.class.getName());
 
private static ReleaseDevelopmentValidator releDevValidator;
	
	public static ReleaseDevelopmentValidator getInstance() {
        if (releDevValidator == null) {
        	releDevValidator = new ReleaseDevelopmentValidator();
        }
        return releDevValidator;
    }
	
	@Override
	public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {
	}
	
}

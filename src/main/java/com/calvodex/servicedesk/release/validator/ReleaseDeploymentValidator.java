/*
 * Deployment-stage validator with no field checks of its own in validate. Its closure-rule check
 * adds an actual_downtime rule to the base result when a release is updated.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ReleaseDeploymentValidator extends ReleaseBaseValidator {
 private static Logger logger=Logger.getLogger(ReleaseDeploymentValidator.class.getName());
 private static ReleaseDeploymentValidator releDeploymentValidator=null;
	
	public static ReleaseDeploymentValidator getInstance() {
        if (releDeploymentValidator == null) {
        	releDeploymentValidator = new ReleaseDeploymentValidator();
        }
        return releDeploymentValidator;
    }
	
	@Override
	public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {
	}

	@Override
	public HashSet<String> checkForClosureRuleViolation(String stageName,EntityBeanObject currentBean, HashMap templateProperties, APIRequest apiRequest,HashMap stagewiseClosureFields) throws Exception {
		// The base result is extended in place and returned.
		HashSet fieldList= super.checkForClosureRuleViolation(stageName,currentBean,templateProperties,apiRequest,stagewiseClosureFields);
		List stage_closureFields = (ArrayList) stagewiseClosureFields.get(stageName);
		// Applies only to UPDATE requests whose stage closure rules include actual_downtime;
		// ReleaseUtil decides whether downtime is set.
		if (apiRequest.operation.equals(EntityOperation.UPDATE) && (stage_closureFields != null) && stage_closureFields.contains("actual_downtime")) {
			Boolean violated = !ReleaseUtil.getInstance().isActualDowntimeSet(currentBean);
   			if (violated) {
   				fieldList.add("actual_downtime");
   			}
		}
		return fieldList;
	}

}

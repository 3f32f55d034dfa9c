/*
 * Planning-stage validator requiring an id on each plan sub-entity sent with the release. One
 * instance is created lazily through getInstance.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ReleasePlanningValidator extends ReleaseBaseValidator {
	 private static Logger logger = Logger.getLogger(ReleasePlanningValidator.class.getName());
	 private static ReleasePlanningValidator relePlanningValidator=null;

		public static ReleasePlanningValidator getInstance() {
	        if (relePlanningValidator == null) {
	        	relePlanningValidator = new ReleasePlanningValidator();
	        }
	        return relePlanningValidator;
	    }

		@Override
		public void validate(Map<String, FieldDiff> diff,EntityBeanObject currentBean, APIRequest apiRequest,HashMap templateProperties) throws Exception {
			// These four are single sub-entities. Any of them present without an id fails with
			// error 4001 naming it, and absent ones are skipped.
			String[] nonCollectiveSubEntities = {"roll_out_plan","back_out_plan","checklist","impact_details"};
			super.validateIDFieldExists(nonCollectiveSubEntities,currentBean,apiRequest);

		}
}

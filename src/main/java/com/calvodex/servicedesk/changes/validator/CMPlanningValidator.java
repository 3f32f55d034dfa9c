package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Planning-stage validator, obtained through getInstance: the planned schedule of the change, or
 * of a downtime planned for it, must not end before it starts.
 */
public class CMPlanningValidator extends CMBaseValidator {

    private static CMPlanningValidator validator = null;
    private static final Logger LOGGER = Logger.getLogger(CMPlanningValidator.class.getName());

    private CMPlanningValidator() {

    }

    public static CMPlanningValidator getInstance() {
        if (validator == null) {
            validator = new CMPlanningValidator();
        }
        return validator;
    }

    @Override
    public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO, "Validating the planned schedule");
        CMSubmissionValidator.getInstance().validateDateFields(currentBean, "scheduled_start_time", "scheduled_end_time");
        return true;
    }
}

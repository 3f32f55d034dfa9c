package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

/**
 * Review-stage validator, obtained through getInstance. The stage's fields are checked by the
 * template's mandatory rules and the closure rules of CMBaseValidator; the user's data holds
 * nothing else of this stage to check.
 */
public class CMReviewValidator extends CMBaseValidator {

    private static CMReviewValidator validator = null;

    private CMReviewValidator() {

    }

    public static CMReviewValidator getInstance() {
        if (validator == null) {
            validator = new CMReviewValidator();
        }
        return validator;
    }

    @Override
    public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        return true;
    }
}

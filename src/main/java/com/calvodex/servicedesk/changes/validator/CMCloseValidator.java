package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

/**
 * Close-stage validator, obtained through getInstance. The stage's fields are checked by the
 * template's mandatory rules and the closure rules of CMBaseValidator; the user's data holds
 * nothing else of this stage to check.
 */
public class CMCloseValidator extends CMBaseValidator {

    private static CMCloseValidator validator = null;

    private CMCloseValidator() {

    }

    public static CMCloseValidator getInstance() {
        if (validator == null) {
            validator = new CMCloseValidator();
        }
        return validator;
    }

    @Override
    public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        return true;
    }
}

/*
 * Holds the fixed strings the AI features compare and send: module and action names, API entity
 * names, prediction labels, job operation names and algorithm names.
 */
package com.calvodex.servicedesk.sdpai.utils;

public class AIConstants {
    public static final String DEFAULT_TRAINING = "default training";

    public static final String MODULE_REQUEST = "request";
    public static final String MODULE_GENERAL = "general";
    public static final String ACTION_CATEGORY_PREDICTION = "categoryprediction";
    public static final String ACTION_TEMPLATE_PREDICTION = "templateprediction";
    public static final String ACTION_REOPEN_PREDICTION = "reopenprediction";
    public static final String ACTION_APPROVAL_PREDICTION = "approvalprediction";

    /**
     * These hold the same four strings as the ACTION_ constants above, so comparing against either
     * set gives the same result.
     */
    public static final String CATEGORY_PREDICTION = "categoryprediction";
    public static final String TEMPLATE_PREDICTION = "templateprediction";
    public static final String REOPEN_PREDICTION = "reopenprediction";
    public static final String APPROVAL_PREDICTION = "approvalprediction";

    /**
     * Entity names used in API calls; ENTITY_TRAINING_JOB is the one passed to SDPAPIUtil when
     * training jobs are added or updated.
     */
    public static final String ENTITY_MODULE = "zia_module";
    public static final String ENTITY_TRAINING_JOB = "zia_training_job";
    public static final String ENTITY_ZIAMODEL = "zia_model";
    public static final String ENTITY_ZIADEFAULTMODEL = "zia_default_model";
    public static final String ENTITY_SDPAI = "sdpai";
    public static final String ENTITY_WOSUGGESTION = "zia_wo_suggestion";
    public static final String ENTITY_WODISCARDDETAILS = "zia_wo_discarddetail";
    public static final String ENTITY_TRAINING_DETAIL = "zia_training_detail";
    public static final String ENTITY_ZIAACTION = "zia_action";
    public static final String ENTITY_GETZIASCOPE = "getziascope";
    public static final String ENTITY_APPROVALPREDICTION = "zia_approval_prediction";
    public static final String ENTITY_REOPENPREDICTION = "zia_reopen_prediction";
    public static final String ENTITY_APPROVAL_NOTIFICATION = "approval_notifications";
    public static final String ENTITY_REOPEN_NOTIFICATION = "reopen_notifications";

    /**
     * Display values of predictions: two reopen outcomes, one fallback label, and two approval
     * outcomes.
     */
    public static final String REOPEN_VALID_PREDICTION = "Reopen";
    public static final String REOPEN_NOISE_PREDICTION = "Retain Closure";
    public static final String UNKNOWN_PREDICTION = "Unable to predict";
    public static final String APPROVE_PREDICTION_VALUE = "Approve";
    public static final String REJECT_PREDICTION_VALUE = "Reject";

    /**
     * Upper-case names for the two training job operations.
     */
    public static final String JOB_OPERATION_CREATE = "CREATE";
    public static final String JOB_OPERATION_UPDATE = "UPDATE";

    /**
     * Algorithm names as upper-case strings.
     */
    public static final String DOC2VEC_ALGORITHM = "DOC2VEC";
    public static final String FASTTEXT_ALGORITHM = "FASTTEXT";
}

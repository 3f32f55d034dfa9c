/*
 * Holds the string keys shared by the Zia prediction code: module and action names, entity names,
 * prediction result labels, job operations and algorithm names. Each ACTION_* constant has the
 * same value as its plain *_PREDICTION counterpart, so either form matches the same string. The
 * two language maps are filled once, when the class is loaded, from the locales that AIUtil
 * reports as supported.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.I18NUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AIConstants {

	public static final String DEFAULT_TRAINING = "default training";

	public static final String MODULE_REQUEST = "request";
	public static final String ACTION_CATEGORY_PREDICTION = "categoryprediction";
	public static final String ACTION_TEMPLATE_PREDICTION = "templateprediction";
	public static final String ACTION_REOPEN_PREDICTION="reopenprediction";
	public static final String ACTION_APPROVAL_PREDICTION="approvalprediction";

	public static final String CATEGORY_PREDICTION = "categoryprediction";
	public static final String TEMPLATE_PREDICTION = "templateprediction";
	public static final String REOPEN_PREDICTION="reopenprediction";
	public static final String APPROVAL_PREDICTION="approvalprediction";

	/**
	 * AIWorkOrderUtil matches PARSER case-insensitively against a module's action. There it
	 * selects a separate dataset-size property and leaves out the last-record condition.
	 */
	public static final String PARSER = "parser";
	public static final String SENTIMENTANALYSIS = "sentimentanalysis"; 

	public static final String ENTITY_MODULE = "zia_module_prediction";
	public static final String ENTITY_TRAINING_JOB = "zia_training_job";
	public static final String ENTITY_ZIAMODEL = "zia_model";
	public static final String ENTITY_SDPAI = "sdpai";
	public static final String ENTITY_WOSUGGESTION = "zia_wo_suggestion";
	public static final String ENTITY_WODISCARDDETAILS ="zia_wo_discarddetail";
	public static final String ENTITY_TRAINING_DETAIL ="zia_training_detail";
	public static final String ENTITY_ZIAACTION ="zia_action";
	public static final String ENTITY_GETZIASCOPE ="getziascope";
	public static final String ENTITY_APPROVALPREDICTION ="zia_approval_prediction";
	public static final String ENTITY_REOPENPREDICTION ="zia_reopen_prediction";
	public static final String ENTITY_APPROVAL_NOTIFICATION="approval_notifications";
	public static final String ENTITY_REOPEN_NOTIFICATION = "reopen_notifications";


	public static final String REOPEN_VALID_PREDICTION = "Reopen";
	public static final String REOPEN_NOISE_PREDICTION = "Retain Closure";
	public static final String UNKNOWN_PREDICTION = "Unable to predict";
	public static final String APPROVE_PREDICTION_VALUE = "Approve";
	public static final String REJECT_PREDICTION_VALUE = "Reject";
	public static final String NEED_CLARIFICATION_VALUE = "Need Clarification";
	
	/**
	 * AIWorkOrderUtil compares JOB_OPERATION_UPDATE case-insensitively with the operation to
	 * decide whether to add the last-record condition.
	 */
	public static final String JOB_OPERATION_CREATE = "CREATE";
	public static final String JOB_OPERATION_UPDATE = "UPDATE";

	public static final String WVCS_ALGORITHM = "WVCS";
	public static final String FASTTEXT_ALGORITHM = "FASTTEXT";
	
	/**
	 * Keyed by locale; each value is the LANGUAGE column of the matching LanguageDetails row.
	 */
	public static final HashMap<String, String> MLAP_SUPPORTED_LANGUAGES = new HashMap<>();
	/**
	 * Uses the same keys as MLAP_SUPPORTED_LANGUAGES, with the I18NKEY column as the value.
	 */
	public static final HashMap<String, String> MLAP_SUPPORTED_LANGUAGES_I18N = new HashMap<>();
	static {
		// Runs once at class load. Each LanguageDetails row whose LOCALE is in the supported list
		// adds one entry to both maps, and a locale that appears twice keeps the values from its
		// last row. A failure prints the stack trace and leaves the maps with whatever was added
		// before it, possibly nothing, rather than failing class initialization.
		try {
			ArrayList<String> ziaSupportedLanguages = AIUtil.getZiaSupportedLanguages();
			DataObject localeDO = I18NUtil.getInstance().getLanguageDetailsDO();
			Iterator itr = localeDO.getRows("LanguageDetails");
			while(itr.hasNext()) {
				Row languageDetailsRow = (Row) itr.next();
				String locale = (String) languageDetailsRow.getString("LOCALE");
				if(ziaSupportedLanguages.contains(locale)) {
					MLAP_SUPPORTED_LANGUAGES.put(locale, (String)languageDetailsRow.getString("LANGUAGE"));
					MLAP_SUPPORTED_LANGUAGES_I18N.put(locale, (String) languageDetailsRow.getString("I18NKEY"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static final String TEST_ZIA_PARSER="test_zia_parser";
	public static final String GET_MAIL_CONTENT ="get_mail_content";
	public static final String PREDICT_SENTIMENT = "predict_sentiment";
	public static final String ZIA_SENTIMENT_ANALYSIS = "zia_sentiment_analysis";
	public static final int SENTIMENT_CONTENT_LENGTH = 1000;
}

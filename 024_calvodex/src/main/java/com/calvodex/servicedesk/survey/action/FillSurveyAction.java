/*
 * Loads a customer survey from an encrypted link and puts either the survey data or a message on
 * the request for the "showSurvey" view. The link's parameters pick the portal, the user and the
 * survey response. A resend link may also carry a resend count and time. The answered state, the
 * survey's resend setting and the stored resend count decide whether a resent, already-answered
 * survey is shown again, a fresh one is shown, or a failure message appears.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FillSurveyAction {

	private static Logger logger = Logger.getLogger(FillSurveyAction.class.getName());
	private SDResourceBundle bnd;

	/**
	 * If the resource bundle cannot be built, the error is logged and the action is still created.
	 */
	public FillSurveyAction() throws Exception {
		try {
			bnd = new SDResourceBundle(Locale.getDefault());
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred", e);
		}
	}

	/**
	 * Every path returns the "showSurvey" forward; the request attributes "message" or "survey"
	 * tell the view what to render.
	 */
	public ActionForward loadSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String encryptedSurveyData = request.getParameter("surveyData");
		Map surveyData = null;
		if(encryptedSurveyData != null){
			surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
			// portalID is optional; when present, the thread-local helpdesk context is switched to
			// that portal before any survey lookup.
			String pid = (String) surveyData.get("portalID");
			Long portalID = pid == null ? null : Long.valueOf(Long.parseLong(pid));
			if(portalID != null){
				MDHThreadLocal.loadHelpdeskDetails(portalID);
			}
		}
		if(surveyData == null) { 
			request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
			return mapping.findForward("showSurvey");
		}
		if (ServiceDeskUtil.isMSPOrSCP() && MSPFactory.getMSPDeskUtil().isSurveyLoginInvalid(Long.parseLong(((String) surveyData.get("userID"))),request)) {
			return mapping.findForward("showSurvey");
		}
		Long responseID = null;
		String formatted_locale = getFormattedLocale( request );
		// The language id is only used to pick the language of the failure message near the end.
		Long matchLangID = SurveyUtil.getInstance().getLangIdFromLocale(formatted_locale);
		responseID = Long.parseLong((String) surveyData.get("responseID"));
		boolean preLoadCheckValue = false;
		SurveyUtil.SurveyResponseRowData responseRowData = null;
		try {
			// If the response cannot be loaded, the exception text becomes the user-facing
			// message.
			responseRowData = SurveyUtil.getInstance().preLoadCheck(responseID);
			preLoadCheckValue = responseRowData.isUnAnsweredSurvey();	
		}catch (Exception e) {
			request.setAttribute("message", e.getMessage());
			return mapping.findForward("showSurvey");
		}	
		boolean resendSurvey = false;
		boolean resendUrl = false;
		int resendCount  = -1;
		Long resendTime = null;
		String isResendFromToken = (surveyData.get("isResend") == null)?null:String.valueOf(surveyData.get("isResend"));
		if("true".equalsIgnoreCase(isResendFromToken)) {
			resendUrl = true;
			try {
				// A resend link missing or holding unparsable count or resendTime falls back to -1
				// and null. A count of -1 is then unlikely to match the stored count.
				resendCount = Integer.parseInt(String.valueOf(surveyData.get("count")));
				resendTime = Long.parseLong(String.valueOf(surveyData.get("resendTime")));
			} catch (Exception ex) { // occurs when no value is passed for the variables count, resendTime in the url
				resendCount = -1;
				resendTime = null;
			}
		}
			
		if( responseID != null ) {
			//Checking the Resend Feature
			APIRequest getSurveyMain = 	SDPAPIUtil.invokeGetAPI("survey_main", responseRowData.getSurveyId(), null, null, false, false, false,  null);
			JSONObject surveyDetails = (JSONObject) (getSurveyMain.er.getData()) ;
			resendSurvey = surveyDetails.optBoolean("resend_enabled");
			int resendCountDB = SurveyUtil.getInstance().getResendCount(responseID);
			// The resent survey is shown only when resend is enabled and the response is already
			// answered. The link must also be a resend link whose count equals the stored count,
			// and that count must be at most 1. For example, link count 1 with stored count 1
			// qualifies; link count 0 with stored count 1 falls to the else branch.
			if (resendSurvey && ! preLoadCheckValue && resendUrl && (resendCount==resendCountDB) && resendCountDB <= 1) {
				boolean isSurveyExpired = SurveyUtil.getInstance().checkSurveyExpiry(responseRowData.getSurveyId(), resendTime);
				if(isSurveyExpired) {						
					try {
						logger.log(Level.INFO, "Resend survey expired");
						// The expiry message is raised and caught at once so it reaches the
						// request the same way as other survey errors.
						throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.expired"));
					} catch (Exception e) {
						request.setAttribute("message", e.getMessage());
						return mapping.findForward("showSurvey");
					}
				}
				// The stored response is combined with the survey's comment and submission
				// settings plus the resend and unanswered flags the view reads.
				JSONObject responseObj = SurveyUtil.getInstance().getResponseDetails(responseID);
				responseObj.put("is_comments_required", surveyDetails.optBoolean("is_comments_required"));
				responseObj.put("is_comments_mandatory", surveyDetails.optBoolean("is_comments_mandatory"));
				responseObj.put("submission_type", surveyDetails.optInt("submission_type"));
				responseObj.put("resend_url", resendUrl);
				responseObj.put("is_unanswered", preLoadCheckValue);
				request.setAttribute("survey", responseObj);
			} else {
				// An unanswered response shows the survey definition itself. An answered one that
				// failed the resend rules gets a failure message for its survey type and language.
				if (preLoadCheckValue) {
					surveyDetails.put("resend_url", resendUrl);
					surveyDetails.put("is_unanswered", preLoadCheckValue);
					request.setAttribute("survey", surveyDetails);
				} else {
					request.setAttribute("message", SurveyUtil.getInstance().showFailureMsg(responseRowData.getSurveyTypeId(), matchLangID));
				}
			}
		}	
		return mapping.findForward("showSurvey");
	}

	/**
	 * Passes the explicit "locale" parameter together with the browser's language and country to
	 * SurveyUtil, which builds the locale string.
	 */
	private String getFormattedLocale( HttpServletRequest request ) throws Exception {
		String locale = request.getParameter( "locale" );
		String lang =  request.getLocale().getLanguage();
		String country = request.getLocale().getCountry();
		return SurveyUtil.getInstance().getLocale(locale,lang,country);
	}
}

/*
 * Serves end-user survey pages as a Struts dispatch action, where a request parameter chooses
 * which public method runs. Most methods decrypt a "surveyData" parameter through SecurityUtil
 * into a map of string ids (userID, surveyID, responseID). When login is required, they check that
 * the signed-in user matches the userID in that map, then ask SurveyUtil to load, save or skip the
 * response. Page methods set a "survey" or "message" request attribute and forward to "showSurvey"
 * or "preview". saveSurvey and the two translation methods write to the response writer and return
 * null. The resource bundle and the login-required flag are read once in the constructor and used
 * by every call.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class FillSurveyAction extends DispatchAction {

    private static Logger logger = Logger.getLogger(FillSurveyAction.class.getName());
    /**
     * Built from the JVM default locale, not the request's, so messages taken from it are in the
     * server's language.
     */
    private SDResourceBundle bnd;
    /**
     * Static, so every constructed instance overwrites the value for all instances; it keeps its
     * previous value if the SurveyUtil lookup throws.
     */
    private static boolean isLoginRequiredForSurvey = false;
    
    public FillSurveyAction() throws Exception {
        // Exceptions are printed and swallowed so construction still succeeds; if the bundle
        // constructor throws, bnd stays null and the flag is not read.
        try {
            bnd = new SDResourceBundle(Locale.getDefault());
            isLoginRequiredForSurvey = SurveyUtil.getInstance().isLoginRequiredForSurvey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside FillSurveyAction unspecified");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        String encryptedSurveyData = request.getParameter("surveyData");
        Map surveyData = null;

        // A missing parameter and a decrypt that yields null both end in the same invalid-URL
        // message.
        if (encryptedSurveyData != null) {
            surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
        }

        if (surveyData == null) {
            request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
            return mapping.findForward("showSurvey");
        }

        // userID must be present and numeric here; Long.parseLong throws NumberFormatException on
        // null or text, and that exception leaves the method.
        Long userID = Long.parseLong((String) surveyData.get("userID"));
        // The login gate refuses anonymous users with a login message and refuses a different
        // account with the invalid-URL message, so a link only works for the user it carries.
        if(isLoginRequiredForSurvey) {
            Long loggedUserId = ServiceDeskUtil.getInstance().getUserId();
            if (loggedUserId == null) {
                request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.login"));
                return mapping.findForward("showSurvey");
            }
            // Long.equals compares values, so 42 matches 42 whether or not the two boxes are the
            // same object.
            if (!loggedUserId.equals(userID)) {
                request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
                return mapping.findForward("showSurvey");
            }
        }

        Long responseID = null;

        // The language id is resolved up front because the failure message at the end is localized
        // with it.
        String formatted_locale = getFormattedLocale(request);
        Long matchLangID = SurveyUtil.getInstance().getLangIdFromLocale(formatted_locale);

        // Only surveyID is consulted here; a map carrying just responseID leaves responseID null,
        // which is still passed to preLoadCheck.
        if (surveyData.containsKey("surveyID")) {
            Long surveyID = Long.parseLong((String) surveyData.get("surveyID"));
            responseID = SurveyUtil.getInstance().getResponseIDforOldSurvey(surveyID);
        }

        boolean preLoadCheckValue = false;
        SurveyUtil.SurveyResponseRowData responseRowData = null;

        try {
            responseRowData = SurveyUtil.getInstance().preLoadCheck(responseID);
            preLoadCheckValue = responseRowData.isUnAnsweredSurvey();
        } catch (Exception e) {
            request.setAttribute("message", e.getMessage());
            return mapping.findForward("showSurvey");
        }

        // The survey is shown only when an id was resolved and the response is still unanswered;
        // otherwise a failure text chosen by survey type and language is shown.
        if (responseID != null && preLoadCheckValue) {
            request.setAttribute("survey", SurveyUtil.getInstance().getSurveyDetails(responseRowData.getSurveyId(), formatted_locale, 0));
        } else {
            request.setAttribute("message", SurveyUtil.getInstance().showFailureMsg(responseRowData.getSurveyTypeId(), matchLangID));
        }
        return mapping.findForward("showSurvey");
    }

    /**
     * Saves answers posted as a JSON string in the "response" parameter and replies with a JSON
     * object holding an HTML-encoded result message.
     */
    public ActionForward saveSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        logger.log(Level.INFO, "Inside FillSurveyAction saveSurvey");
        String responseStr = request.getParameter("response");
        // new JSONObject throws when the parameter is missing or is not valid JSON, so malformed
        // posts fail before any check.
        JSONObject responseObj = new JSONObject(responseStr);

        Long respID = null;
        Long userID = null;

        Map surveyData = null;
        // optString returns an empty string rather than null for a missing key, so the null test
        // below always passes and decryptParamValues decides the outcome.
        String encryptedSurveyData = responseObj.optString("surveyData");

        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();

        if (encryptedSurveyData != null) {
            surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
        }
        if (surveyData == null) {
            request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
            return mapping.findForward("showSurvey");
        }
        // surveyID takes precedence over responseID; when neither key is present, respID stays
        // null and is handed to fillUserResponse as is.
        if (surveyData.containsKey("surveyID")) {
            respID = SurveyUtil.getInstance().getResponseIDforOldSurvey(Long.parseLong((String) surveyData.get("surveyID")));
        } else if (surveyData.containsKey("responseID")) {
            respID = Long.parseLong((String)surveyData.get("responseID"));
        }
        String userIdInSurveyData = (String)surveyData.get("userID");
        // userID is optional here; if it is absent while login is required, equals(null) is false
        // and the invalid-URL branch is taken.
        if(userIdInSurveyData != null) {
            userID = Long.parseLong(userIdInSurveyData);
        }

        if(isLoginRequiredForSurvey) {
            Long loggedUserId = ServiceDeskUtil.getInstance().getUserId();
            if (loggedUserId == null) {
                request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.login"));
                return mapping.findForward("showSurvey");
            }
            if (!loggedUserId.equals(userID)) {
                request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
                return mapping.findForward("showSurvey");
            }
        }

        // Comments longer than 500 characters are rejected before anything is saved: 501
        // characters fail, exactly 500 pass, and a missing comment counts as length 0. The reply
        // is plain text with the default status.
        if (responseObj.optString("response_comment").length() > 500) {
            out.println(bnd.getString("sdp.admin.survey.fillsurvey.commentmaxlength"));
            return null;
        }

        SurveyUtil.SurveyResponseRowData surveyResponseRowData = null;

        // Any failure while storing answers becomes HTTP 400 with a generic operation-error text
        // instead of JSON.
        try{
            surveyResponseRowData=SurveyUtil.getInstance().fillUserResponse(respID, userID, responseObj);
        } catch(Exception e){
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            e.printStackTrace();
            out.println(bnd.getString("sdp.admin.survey.error.operation"));
            return null;
        }

        String formatted_locale = getFormattedLocale(request);
        Long matchLangID = SurveyUtil.getInstance().getLangIdFromLocale(formatted_locale);

        JSONObject msgObject = new JSONObject();
        // The message is HTML-encoded before it goes into the JSON, and isOperationSuccessful
        // picks the success or failure text for the survey type.
        if(!surveyResponseRowData.isOperationSuccessful()){
            msgObject.put("responseText", XSSEncoder.getInstance().encodeHTML(SurveyUtil.getInstance().showFailureMsg(surveyResponseRowData.getSurveyTypeId(), matchLangID)));
        }else{
            msgObject.put("responseText", XSSEncoder.getInstance().encodeHTML(SurveyUtil.getInstance().showSuccessMsg(surveyResponseRowData.getSurveyTypeId(), matchLangID)));
        }
        out.println(msgObject);
        // Returning null tells Struts the response body is already written and no forward is
        // needed.
        return null;
    }

    /**
     * Renders a survey by its plain numeric surveyID, with no decryption and no login check;
     * Long.valueOf throws NumberFormatException when the parameter is missing or not a number.
     */
    public ActionForward previewSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        Long surveyID = Long.valueOf(request.getParameter("surveyID"));
        request.setAttribute("survey", SurveyUtil.getInstance().getSurveyDetails(surveyID, "default", 0));
        return mapping.findForward("preview");
    }

    /**
     * Follows the same flow as unspecified, but takes responseID directly from the decrypted map
     * instead of resolving it from surveyID.
     */
    public ActionForward loadSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        String encryptedSurveyData = request.getParameter("surveyData");
        Map surveyData = null;

        if (encryptedSurveyData != null) {
            surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
        }

        if (surveyData == null) {
            request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
            return mapping.findForward("showSurvey");
        }

        Long userID = Long.parseLong((String) surveyData.get("userID"));
        if(isLoginRequiredForSurvey) {
            Long loggedUserId = ServiceDeskUtil.getInstance().getUserId();
            if (loggedUserId == null) {
                request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.login"));
                return mapping.findForward("showSurvey");
            }
            if (!loggedUserId.equals(userID)) {
                request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
                return mapping.findForward("showSurvey");
            }
        }

        Long responseID = null;

        String formatted_locale = getFormattedLocale(request);
        Long matchLangID = SurveyUtil.getInstance().getLangIdFromLocale(formatted_locale);

        // Long.parseLong throws on a missing responseID, so responseID is never null past this
        // line.
        responseID = Long.parseLong((String)surveyData.get("responseID"));

        boolean preLoadCheckValue = false;
        SurveyUtil.SurveyResponseRowData responseRowData = null;

        try {
            responseRowData = SurveyUtil.getInstance().preLoadCheck(responseID);
            preLoadCheckValue = responseRowData.isUnAnsweredSurvey();
        } catch (Exception e) {
            request.setAttribute("message", e.getMessage());
            return mapping.findForward("showSurvey");
        }

        if (responseID != null && preLoadCheckValue) {
            request.setAttribute("survey", SurveyUtil.getInstance().getSurveyDetails(responseRowData.getSurveyId(), formatted_locale, 0));
        } else {
            request.setAttribute("message", SurveyUtil.getInstance().showFailureMsg(responseRowData.getSurveyTypeId(), matchLangID));
        }
        return mapping.findForward("showSurvey");
    }

    /**
     * Marks a response as skipped. It sets no tabName attribute, unlike the page methods above.
     */
    public ActionForward skipSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String encryptedSurveyData = request.getParameter("surveyData");
        Map surveyData = null;

        if (encryptedSurveyData != null) {
            surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
        }

        if (surveyData == null) {
            request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
            return mapping.findForward("showSurvey");
        }

        Long responseID = null;
        Long userID = null;
        // userID is read only when responseID is present, so a link without responseID fails the
        // login gate whenever login is required.
        if (surveyData.containsKey("responseID")) {
            responseID = Long.parseLong((String) surveyData.get("responseID"));
            String userIdInSurveyData =(String)surveyData.get("userID");
            if(userIdInSurveyData != null){
                userID = Long.parseLong(userIdInSurveyData);
            }
        }

        if(isLoginRequiredForSurvey) {
            Long loggedUserId = ServiceDeskUtil.getInstance().getUserId();
            if (loggedUserId == null) {
                request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.login"));
                return mapping.findForward("showSurvey");
            }
            if (!loggedUserId.equals(userID)) {
                request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
                return mapping.findForward("showSurvey");
            }
        }
        logger.log(Level.SEVERE, "skipping survey : " + responseID);
        // Both ids go to skipUserResponse; a false result shows the invalid-URL message instead of
        // the skipped text.
        boolean doneSkip = SurveyUtil.getInstance().skipUserResponse(responseID,userID);

        if (doneSkip) {
            request.setAttribute("message", SurveyUtil.getInstance().getSurveySkippedMessage());
        } else {
            request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
        }
        return mapping.findForward("showSurvey");
    }


    /**
     * Passes the still-encrypted surveyData straight to SurveyUtil, which decodes it, and checks
     * no login. Any failure gives HTTP 400 with a plain error text.
     */
    public ActionForward getConfiguredTranslations(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        try{
            String surveyData = request.getParameter("surveyData");
            JSONObject translationsObject = SurveyUtil.getInstance().getTranslationListFromSurveyData(surveyData);
            out.println(translationsObject);
        }catch(Exception e){
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.println(bnd.getString("sdp.admin.survey.error.operation"));
        }
        return null;
    }

    /**
     * Returns the survey content for an explicit "locale" parameter, with the same error handling
     * as getConfiguredTranslations.
     */
    public ActionForward getSurveyQuestionsForLocale(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        try{
            String locale = request.getParameter("locale");
            String surveyData = request.getParameter("surveyData");
            JSONObject surveyDetails = SurveyUtil.getInstance().getSurveyDetailsForLocale(surveyData,locale);
            out.println(surveyDetails);

        }catch(Exception e){
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.println(bnd.getString("sdp.admin.survey.error.operation"));
        }
        return null;
    }

    /**
     * Combines the optional "locale" parameter with the language and country of the request's
     * preferred locale. SurveyUtil.getLocale decides which of them wins; the servlet API falls
     * back to the server default locale when the client sends none.
     */
    private String getFormattedLocale(HttpServletRequest request) throws Exception {
        String locale = request.getParameter("locale");
        String lang = request.getLocale().getLanguage();
        String country = request.getLocale().getCountry();
        return SurveyUtil.getInstance().getLocale(locale, lang, country);
    }
}

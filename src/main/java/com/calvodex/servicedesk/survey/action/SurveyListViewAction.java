/*
 * Serves the survey admin screens as a Struts DispatchAction, where the request's method parameter
 * picks which public method runs. Page methods put localized labels and data from SurveyUtil into
 * request attributes and forward to a named view. Data methods write SurveyUtil's result straight
 * to the response and return null, so Struts renders no view. Every read and change of survey,
 * rule, email-translation and order data goes through the SurveyUtil singleton. The one shared
 * field, a resource bundle built in the constructor, supplies the error text written with a 400
 * status when a call fails.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyListViewAction extends DispatchAction{
	
	private static Logger logger = Logger.getLogger(SurveyListViewAction.class.getName());
	/**
	 * Built once per action instance from the JVM default locale rather than from the request, and
	 * used only for the error messages on failure paths.
	 */
	private SDResourceBundle bnd;
	
	public SurveyListViewAction() throws Exception 
	{			
		try					
		{								
			this.bnd = new SDResourceBundle(Locale.getDefault());
		} 		
		catch (Exception e) 			
		{
			e.printStackTrace();						
		}			
	}
	
	/**
	 * Runs when no dispatch method is named: sets the admin tab label and the two limits from
	 * SurveyUtil, then forwards to the survey list page.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {
		
		logger.log(Level.INFO, "Inside SurveyListViewAction unspecified");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		request.setAttribute("UGLimit", SurveyUtil.getInstance().getUserGroupLimit());
		request.setAttribute("UserCapLimit", SurveyUtil.getInstance().getUserCapLimit());
		return mapping.findForward("surveyListViewPage");
	}
	
	/**
	 * Writes the survey list filtered by the "type" parameter, mapped to a SurveyTypeInRequest
	 * before filtering.
	 */
	public ActionForward getSurveyList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {
		logger.log(Level.INFO, "Inside SurveyListViewAction getSurvey");
		String type = request.getParameter("type");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		JSONObject survey_list = new JSONObject();
		logger.log(Level.INFO, "type is"+type);
		SurveyUtil.SurveyTypeInRequest typeInReq = null;
		try
		{
			// A type that SurveyUtil cannot map makes this call throw; the catch answers 400 with
			// localized text and returns before any list is built.
			typeInReq = SurveyUtil.getInstance().getSurveyTypeInRequestFor(type);
		}
		catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			out.println(bnd.getString("sdp.admin.survey.alert.surveytype"));
			return null;
		}
		survey_list = SurveyUtil.getInstance().filteredSurveyList(typeInReq);
		out.println(survey_list);
		return null;
	}
	
	/**
	 * Expects "globalRules" to hold a JSON object with ruleArray, excludeTechnician and
	 * allowException, and passes the parsed parts to updateGlobalRules.
	 */
	public ActionForward setExcludeCriterias(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {

		logger.log(Level.INFO,"Inside SurveyListViewAction setExcludeCriterias");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		try{
			String jsonString = request.getParameter("globalRules");
			// If the parameter is absent, jsonString is null, so this call throws and the catch
			// answers 400 with the global-rules error text.
			logger.log(Level.INFO,"jsonString is"+jsonString.toString());

			JSONObject jsonObj = new JSONObject(jsonString);
			if(!jsonString.isEmpty())
			{
				// The ruleArray text is wrapped in brackets and parsed as an array; its first
				// element is then read back as a string and parsed again, so updateGlobalRules
				// receives a JSONArray of criteria.
				JSONArray critJson = new JSONArray('['+jsonObj.optString("ruleArray")+']');
				// optInt yields 0 when the key is missing or not numeric, so both flags default to
				// 0.
				int excludeTech = jsonObj.optInt("excludeTechnician");
				int allowException = jsonObj.optInt("allowException");
				JSONArray critValueJson = new JSONArray(critJson.getString(0));
				SurveyUtil.getInstance().updateGlobalRules(critValueJson,excludeTech,allowException);
			}
		}
		catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			e.printStackTrace();
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.alert.error.update.globalrules"));	
		}
		return null;
	}
	
	/**
	 * Forwards to the global rules page with the list of selectable criteria and the currently
	 * stored rules.
	 */
	public ActionForward getGlobalRules(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {

		logger.log(Level.INFO,"Inside SurveyListViewAction getGlobalRules");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		JSONArray selCritArray = getGlobalCriteriaArray(request);
		request.setAttribute("SelCritValues", selCritArray);		
		request.setAttribute("globalRules", SurveyUtil.getInstance().getGlobalRules());
		return mapping.findForward("surveyGlobalRules");
	}

	/**
	 * Builds eight {value, name} entries in a fixed order, each pairing a code string with its
	 * label looked up in the request's resource bundle; the codes are sent as they stand.
	 */
	public JSONArray getGlobalCriteriaArray(HttpServletRequest request) throws Exception
	{
		JSONArray selCritArray = new JSONArray();
		selCritArray.put(new JSONObject().put("value", "9").put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.priority")));
		selCritArray.put(new JSONObject().put("value", "11").put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
		selCritArray.put(new JSONObject().put("value", "12").put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.mode")));
		selCritArray.put(new JSONObject().put("value", "54").put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.site")));
		selCritArray.put(new JSONObject().put("value", "6").put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.reqname")));
		selCritArray.put(new JSONObject().put("value", "7").put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept")));
		selCritArray.put(new JSONObject().put("value", "1").put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.group.user.addgroup.criteria.email")));
		selCritArray.put(new JSONObject().put("value", "57").put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.vipuser")));
		return selCritArray;
		
	}

	/**
	 * Writes SurveyUtil's values for the given criteria and site; both parameters are passed as
	 * received and may be null.
	 */
	public ActionForward retrieveCriteria(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {

		logger.log(Level.INFO,"Inside SurveyListViewAction retrieveCriteria");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		String criteria = request.getParameter("criteria");
		String siteName = request.getParameter("siteName");
		out.println(SurveyUtil.getInstance().getGlobalCriteriaValue(criteria,siteName));
		return null;
	}
	
	/**
	 * Forwards to the email page with the full email translation list from SurveyUtil.
	 */
	public ActionForward getEmailConfig(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {

		logger.log(Level.INFO,"Inside SurveyListViewAction getEmailConfig");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		request.setAttribute("emailConfig", SurveyUtil.getInstance().getEmailTranslationList());	
		return mapping.findForward("surveyEmailPage");
	}
	
	/**
	 * Writes one email translation by id; a missing or non-numeric config_id makes Long.valueOf
	 * throw, which becomes a 400 with the generic operation error.
	 */
	public ActionForward getEmailTranslation(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {
		logger.log(Level.INFO,"Inside SurveyListViewAction getEmailTranslation");
	  	response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        
        try{
        	request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        	Long config_id = Long.valueOf(request.getParameter("config_id"));
        	out.println(SurveyUtil.getInstance().getEmailTranslation(config_id));
        }
        catch (Exception e) {
        	e.printStackTrace();
        	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	out.println(bnd.getString("sdp.admin.survey.error.operation"));
		}
		return null;
	}
	
	/**
	 * Writes the language options for a survey type; as above, a bad type_id gives a 400 with the
	 * generic error text.
	 */
	public ActionForward getAvailableLanguage(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {
		logger.log(Level.INFO,"Inside SurveyListViewAction getAvailableLanguage");
	  	response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        try{
        	request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        	Long type_id = Long.valueOf(request.getParameter("type_id"));
        	out.println(SurveyUtil.getInstance().getLangOptions(type_id));
        }
        catch (Exception e) {
        	e.printStackTrace();
        	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	out.println(bnd.getString("sdp.admin.survey.error.operation"));
		}
		return null;
	}
	
	/**
	 * Creates an email configuration for a type and language and writes back the object SurveyUtil
	 * returns.
	 */
	public ActionForward addEmailConfig(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {
		logger.log(Level.INFO,"Inside SurveyListViewAction addEmailConfig");
		// These parses run before the try, so a missing id or malformed email_config throws out of
		// the method instead of producing the 400 response.
		Long typeid = Long.valueOf(request.getParameter("type_id"));
		Long langid = Long.valueOf(request.getParameter("lang_id"));
		String email_config = request.getParameter("email_config");
		JSONObject emailConfigObj = new JSONObject(email_config);
		response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try{
        	JSONObject configObj = SurveyUtil.getInstance().addEmailConfig(typeid,langid,emailConfigObj);
        	PrintWriter out = response.getWriter();
        	out.println(configObj);
        }
        catch (Exception e) {
        	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	PrintWriter out = response.getWriter();
        	out.println(bnd.getString("sdp.admin.survey.error.operation"));
		}
		return null;
	}
	
	
	
	/**
	 * The mode parameter picks toggleStatus, delete or edit for the config_id; any other mode does
	 * nothing and the response is left empty.
	 */
	public ActionForward updateEmailConfig(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {
		logger.log(Level.INFO,"Inside SurveyListViewAction updateEmailConfig");
        
        try{
        	String mode = request.getParameter("mode");
        	Long configid = Long.valueOf(request.getParameter("config_id"));
        	// config_id is parsed first, so a bad id fails before mode is read; a missing mode
        	// throws here and is answered with 400.
        	if(mode.equals("toggleStatus")){
        		SurveyUtil.getInstance().toggleEmailTranslationStatus(configid);
        	}
        	else if(mode.equals("delete")){
        		SurveyUtil.getInstance().deleteEmailTranslation(configid);
        	}
        	else if(mode.equals("edit")){
        		// Only edit reads email_config, so toggle and delete need no body.
        		String email_config = request.getParameter("email_config");
        		JSONObject emailConfigObj = new JSONObject(email_config);
        		SurveyUtil.getInstance().updateEmailConfig(configid,emailConfigObj);
        	}
        }
        catch (Exception e) {
        	e.printStackTrace();
        	response.setContentType("application/json");
        	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	PrintWriter out = response.getWriter();
        	out.println(bnd.getString("sdp.admin.survey.error.operation"));
		}
		return null;
	}
	
	/**
	 * Writes the template list from SurveyUtil as the whole response.
	 */
	public ActionForward getTemplateList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {
		logger.log(Level.FINER,"Inside SurveyListViewAction getTemplateList");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println(SurveyUtil.getInstance().getTemplateList());
		return null;
	}
	
	/**
	 * Passes the whole survey_order JSON array to SurveyUtil; success writes nothing, while a
	 * parse or update failure gives 400 with the generic error text.
	 */
	public ActionForward updateOrder(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {
		logger.log(Level.FINER,"Inside SurveyListViewAction updateOrder");
		try
		{
		String sOrder = request.getParameter("survey_order");
		JSONArray surveyOrder = new JSONArray(sOrder);
		SurveyUtil.getInstance().updateSurveyOrder(surveyOrder);
		}
		catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.error.operation"));
		}
		return null;
	}
}

/*
 * Serves the survey administration screens as a Struts DispatchAction, which sends each request to
 * the ActionForward method named by its dispatch parameter, or to unspecified when none is given.
 * Most handlers read request parameters, often one JSON string, and call SurveyUtil or the
 * persistence helpers. They then either write JSON, or a localized error from bnd with status 400,
 * and return null, or forward to a view. Creating a survey or template first stores a ticket or
 * periodic select query, then builds the main row, questions, options and mapping rows in one
 * DataObject and persists it with a single add. Updating a survey clones the loaded DataObject
 * before editing it, so getUpdateDiff can turn the differences into a history entry.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyViewAction extends DispatchAction {

	private static Logger logger = Logger.getLogger(SurveyViewAction.class.getName());
	
	private StringUtil strUtil = new StringUtil();
	/**
	 * Built once in the constructor with the JVM default locale, so error texts follow the server
	 * locale rather than the request's; it stays null if that construction throws.
	 */
	private SDResourceBundle bnd;
	
	/**
	 * Exceptions from building the bundle are printed and swallowed, so the action is still
	 * created.
	 */
	public SurveyViewAction() throws Exception {
		try {
			bnd = new SDResourceBundle(Locale.getDefault());   
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.INFO,"Inside SurveyViewAction unspecified");
		
		// The user-group limit is exposed to the view as UGLimit, the same attribute viewSurvey
		// sets.
		request.setAttribute("UGLimit",SurveyUtil.getInstance().getUserGroupLimit());
		
		// templateID is optional here: when present, the JSON built by loadTemplate(Long) is
		// handed to the view as "template". A non-numeric value makes Long.valueOf throw
		// NumberFormatException out of the handler.
		if(request.getParameter("templateID") != null){
			Long templateID = Long.valueOf(request.getParameter("templateID"));
			request.setAttribute("template", loadTemplate(templateID));
		}
		// tabName comes from the request's resource bundle, not from bnd, so this label follows
		// the request's locale.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		return mapping.findForward("viewSurvey");
	}
	
	/**
	 * JSON endpoint for one template: the object from loadTemplate(Long) is printed as the body.
	 * Without templateID it answers through sendError with status 204 and a plain message.
	 * Returning null tells Struts the response is already written.
	 */
	public ActionForward loadTemplate (ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.INFO,"Inside SurveyViewAction loadTemplate");
		
		if(request.getParameter("templateID") != null){
			Long templateID = Long.valueOf(request.getParameter("templateID"));
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.println(loadTemplate(templateID));
		}
		else{
			response.sendError(HttpServletResponse.SC_NO_CONTENT,"Request do not have valid input param : templateID");
		}
		return null;
	}
	
	/**
	 * Deletes through deleteTemplate(Long) and writes no body on success; exceptions from parsing
	 * or deletion propagate to the framework because there is no catch here.
	 */
	public ActionForward deleteTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.INFO,"Inside SurveyViewAction deleteTemplate");
		
		if(request.getParameter("templateID") != null){
			Long templateID = Long.valueOf(request.getParameter("templateID"));
			deleteTemplate(templateID);
		}
		else{
			response.sendError(HttpServletResponse.SC_NO_CONTENT,"Request do not have valid input param : templateID");
		}
		return null;
	}
	
	/**
	 * surveyID is required, since Long.valueOf fails on a missing value. Survey details are loaded
	 * only when tab equals "viewWS"; any other tab forwards to the same view without a "survey"
	 * attribute.
	 */
	public ActionForward viewSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.INFO,"Inside SurveyViewAction viewSurvey");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		request.setAttribute("UGLimit",SurveyUtil.getInstance().getUserGroupLimit());
		Long surveyID = Long.valueOf(request.getParameter("surveyID"));
		String tab = request.getParameter("tab");
		// tab is compared with equals on the parameter value, so the tab parameter has to be
		// present.
		if(tab.equals("viewWS")){
			request.setAttribute("survey",SurveyUtil.getInstance().getSurveyDetails(surveyID,"default",1)); 
		}
		return mapping.findForward("viewSurvey"); 
	}
	
	public ActionForward getReports(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {	
		logger.log(Level.INFO,"Inside SurveyViewAction getReports");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));	
		return mapping.findForward("globalReports");
	}
	
	/**
	 * Creates a survey from the "survey" JSON parameter and answers with the new ID as JSON. The
	 * two try blocks pick different messages: an exception from validation writes the generic
	 * operation error, and any exception from addSurvey(JSONObject) writes the unique-name
	 * message, whatever the actual cause.
	 */
	public ActionForward addSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.INFO,"Inside SurveyViewAction addSurvey");
		
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String survey = request.getParameter("survey");
		// Parsing happens before either try block, so malformed JSON propagates out of the handler
		// instead of producing a 400.
		JSONObject surveyObj = new JSONObject(survey);
		Long sID = 0L;  
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		boolean isvalid = false;
		try{
			isvalid = SurveyUtil.getInstance().validSurveyObject(surveyObj);
		}
		catch(Exception e){
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST); // Bad request
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.error.operation"));
			return null;
		}
		
		try{
			sID = addSurvey(surveyObj);
		}
		catch(Exception e)
		{
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST); // Bad request
			e.printStackTrace();
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.unique.name.check"));
			return null;
		}
		
		// On success the body is like {"surveyID":301}. A group_id outside 1 to 4 makes addSurvey
		// return 0 without saving anything, and the body is then {"surveyID":0}.
		JSONObject surveyID=new JSONObject();
		surveyID.put("surveyID",sID);
		PrintWriter out = response.getWriter();
		out.println(surveyID);
		return null;
	}
	
	/**
	 * mode selects the operation: start, stop, delete, or edit, which also needs the "survey"
	 * JSON. Any other mode does nothing. Every exception inside the try, including a missing mode
	 * or surveyID, becomes a 400 with the generic message; success forwards to viewSurvey.
	 */
	public ActionForward editSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.INFO,"Inside SurveyViewAction editSurvey");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		try{
			String mode = request.getParameter("mode");
			Long surveyID = Long.valueOf(request.getParameter("surveyID"));
			if(mode.equals("start")){
				SurveyUtil.getInstance().startSurvey(surveyID);
			}
			else if(mode.equals("stop")){
				SurveyUtil.getInstance().stopSurvey(surveyID);
			}
			else if(mode.equals("delete")){
				SurveyUtil.getInstance().deleteSurvey(surveyID);
			}
			else if(mode.equals("edit")){
				String updateStr = request.getParameter("survey");
				JSONObject updateObj = new JSONObject(updateStr);				
				// The edit is applied only when validSurveyObject returns true; a false result
				// skips updateSurvey silently and still forwards.
				if(SurveyUtil.getInstance().validSurveyObject(updateObj)){
					updateSurvey(surveyID,updateObj);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.error.operation"));
			return null;
		}
		
		return mapping.findForward("viewSurvey");
	}
	
	/**
	 * Validates and stores the "template" JSON through addTemplate; success writes no body and
	 * returns null.
	 */
	public ActionForward createTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		try {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			logger.log(Level.FINE, "Inside SurveyViewAction addTemplate");
			String template = request.getParameter("template");
			JSONObject templateObj = new JSONObject(template);
			logger.log(Level.FINE, "template obj is "+templateObj);
			if (SurveyUtil.getInstance().validSurveyObject(templateObj)) {
				addTemplate(templateObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			// addTemplate wraps every failure while building or saving the template rows in an
			// Exception whose message is "5010". Matching that text here selects the
			// template-exists message; other failures get the generic one.
			if(e.getMessage() != null && e.getMessage().contains("5010")){//No I18N
				out.println(bnd.getString("sdp.admin.survey.template.exists"));
			}
			else{
				out.println(bnd.getString("sdp.admin.survey.error.operation"));
			}
		}
		return null;
	}
	
	/**
	 * The writer is obtained before the try so the catch can write the error message to the same
	 * stream.
	 */
	public ActionForward viewWorkSpace(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.FINE, "Inside SurveyViewAction viewWorkSpace");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		try{
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			Long surveyID = Long.valueOf(request.getParameter("surveyID"));
			out.println(SurveyUtil.getInstance().getSurveyDetails(surveyID,"default",1));
		}
		catch(Exception e){
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			out.println(bnd.getString("sdp.admin.survey.error.operation"));
		}
		return null;
	}
	
	public ActionForward viewReportChart(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.FINE, "Inside SurveyViewAction viewReportChart");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String report = request.getParameter("report_config");
		logger.log(Level.FINE, "report received is {0}", report);
		JSONObject reportObj = new JSONObject(report);
		// The filters in report_config become a SelectQuery; SurveyUtil runs it and prints the
		// chart JSON. Malformed JSON propagates because nothing here catches it.
		SelectQuery sq =  getSelectQueryForReportChart(reportObj);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println(SurveyUtil.getInstance().getReportChart(sq));
		return null;
	}
	
	/**
	 * Turns report_config into the arguments of SurveyUtil.selectResponses. surveyIDs and groupIDs
	 * are JSON arrays, techIDs is a comma-separated string, and any filter that is absent stays
	 * null. For example
	 * {"surveyType":1,"surveyIDs":[4,9],"techIDs":"5,7","minlevel":2,"maxlevel":5} gives surveyIDS
	 * {4,9}, techIDS {5,7}, queueIDS null, low 2 and high 5.
	 */
	public SelectQuery getSelectQueryForReportChart(JSONObject reportObj) throws Exception{
		Long surveyType = 0L;
		surveyType = reportObj.optLong("surveyType");
		String technicianString = reportObj.optString("techIDs");
		JSONArray sidArr = reportObj.optJSONArray("surveyIDs");
		JSONArray queueArr = reportObj.optJSONArray("groupIDs");
		Long surveyIDS [] = null;
		Long techIDS [] = null;
		Long queueIDS [] = null;
		if(sidArr != null){
			surveyIDS = new Long [sidArr.length()];
			for(int i=0;i<sidArr.length();i++){
				// optLong yields 0 for an entry that is not a number, so a bad survey ID becomes 0
				// rather than an error.
				surveyIDS[i]=sidArr.optLong(i);
			}
		}
		// An empty or missing techIDs string leaves techIDS null. Each comma-separated part goes
		// through Long.parseLong, so "5, 7" throws on the space in " 7".
		if(technicianString != null && !technicianString.contentEquals("")){
			String[] techIDArray = technicianString.split(",");
			techIDS = new Long [techIDArray.length];
			for(int i=0;i<techIDArray.length;i++){
				techIDS[i]=Long.parseLong(techIDArray[i]);
			}
		}
		if(queueArr != null){
			queueIDS = new Long [queueArr.length()];
			for(int i=0;i<queueArr.length();i++){
				queueIDS[i]=queueArr.optLong(i);
			}
		}
		int high_satisfaction = 0;
		int low_satisfaction = 0;
		// optInt returns 0 when maxlevel or minlevel is missing, so a missing bound is passed on
		// as 0.
		high_satisfaction = reportObj.optInt("maxlevel");
		low_satisfaction = reportObj.optInt("minlevel");
		// Both dates are converted by SurveyUtil.dateToMillis from whatever string optString
		// returns, which is empty when the key is missing.
		Long fromDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("start_date"));
		Long toDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("end_date"));
		SelectQuery sq = SurveyUtil.getInstance().selectResponses(surveyType, surveyIDS, fromDate,toDate,queueIDS,techIDS,low_satisfaction,high_satisfaction);
		return sq;
	}
	
	/**
	 * Lists survey responses page by page. The query comes from getSelectQueryForResponseView, and
	 * limit and offset are passed to getSurveyResponses.
	 */
	public ActionForward viewResponseList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.FINE, "Inside SurveyViewAction viewResponseList");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String report = request.getParameter("report_config");
		JSONObject reportObj = new JSONObject(report);
		int limit = 10;
		int offset = 0;
		// optInt returns 0 for a missing key, so the initial values 10 and 0 are replaced: a
		// report_config without "limit" passes limit 0. For example {"limit":20,"offset":40}
		// passes 20 and 40.
		limit = reportObj.optInt("limit");
		offset = reportObj.optInt("offset");
		SelectQuery sq = getSelectQueryForResponseView(reportObj);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println(SurveyUtil.getInstance().getSurveyResponses(sq,limit,offset));
		return null;
	}
	
	/**
	 * Builds the same filter query as getSelectQueryForReportChart from the same keys, with the
	 * same parsing rules: arrays for surveyIDs and groupIDs, a comma-separated techIDs string, and
	 * 0 for missing levels.
	 */
	public SelectQuery getSelectQueryForResponseView(JSONObject reportObj) throws Exception{
		Long surveyType = reportObj.optLong("surveyType");
		String technicianString = reportObj.optString("techIDs");
		JSONArray sidArr = reportObj.optJSONArray("surveyIDs");
		JSONArray queueArr = reportObj.optJSONArray("groupIDs");
		Long fromDate = null;
		Long toDate = null;
		int limit =10,offset=0;
		int high_satisfaction = 0;
		int low_satisfaction = 0;
		Long surveyIDS [] = null;
		Long techIDS [] = null;
		Long queueIDS [] = null;
		if(sidArr != null){
			surveyIDS = new Long [sidArr.length()];
			for(int i=0;i<sidArr.length();i++){
				surveyIDS[i] = sidArr.optLong(i);
			}
		}
		// Long.parseLong runs on each comma-separated piece, so "3,8" gives {3,8} and a blank
		// piece such as in "3,,8" throws NumberFormatException.
		if(technicianString != null && !technicianString.contentEquals("")){
			String[] techIDArray = technicianString.split(",");
			techIDS = new Long [techIDArray.length];
			for(int i=0;i<techIDArray.length;i++){
				techIDS[i]= Long.parseLong(techIDArray[i]);
			}
		}
		if(queueArr != null){
			queueIDS = new Long [queueArr.length()];
			for(int i=0; i<queueArr.length(); i++){
				queueIDS[i] = queueArr.optLong(i);
			}
		}
		fromDate=SurveyUtil.getInstance().dateToMillis(reportObj.optString("start_date"));
		toDate=SurveyUtil.getInstance().dateToMillis(reportObj.optString("end_date"));
		
		limit = reportObj.optInt("limit");
		offset = reportObj.optInt("offset");
		high_satisfaction = reportObj.optInt("maxlevel");
		low_satisfaction = reportObj.optInt("minlevel");
		// Only the filters reach selectResponses; paging is applied by the caller,
		// viewResponseList.
		SelectQuery sq = SurveyUtil.getInstance().selectResponses(surveyType, surveyIDS, fromDate,
				toDate, queueIDS,techIDS,low_satisfaction,high_satisfaction);
		return sq;
	}
	
	/**
	 * responseID is required; the response details from SurveyUtil are printed as JSON with no
	 * catch, so a bad ID propagates.
	 */
	public ActionForward viewResponse(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.FINE, "Inside SurveyViewAction viewResponse");
		Long respID = Long.valueOf(request.getParameter("responseID"));
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println(SurveyUtil.getInstance().getResponseDetails(respID));
		return null;
	}
	
	/**
	 * Stores the "translation" JSON only when vaildTranslationObject returns true. Parse or
	 * storage failures become a 400 with the generic message, and success writes no body.
	 */
	public ActionForward addTranslation(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.FINE, "Inside SurveyViewAction addTranslation");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		try{
			String translation = request.getParameter("translation");
			JSONObject transObj = new JSONObject(translation);
			if(SurveyUtil.getInstance().vaildTranslationObject(transObj)){
				SurveyUtil.getInstance().addTranslation(transObj);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.error.operation"));
		}
		return null;
	}
	
	/**
	 * translationID and mode are read outside the try, so a bad ID propagates to the framework
	 * instead of giving a 400. mode "delete" removes the translation, "toggleStatus" flips it, and
	 * any other value does nothing.
	 */
	public ActionForward editTranslation(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.FINE, "Inside SurveyViewAction editTranslation");
		response.setContentType("application/json");
		String mode = request.getParameter("mode");
		Long translationID = Long.valueOf(request.getParameter("translationID"));
		try{
			if(mode.equals("delete")){
				SurveyUtil.getInstance().deleteTranslation(translationID,0);
			}
			else if(mode.equals("toggleStatus")){
				SurveyUtil.getInstance().toggleTranslationStatus(translationID);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.error.operation"));
		}
		return null;
	}	
	
	/**
	 * Prints the translation list for surveyID. A missing or bad ID, or a lookup failure, gives a
	 * 400 with the list-loading message.
	 */
	public ActionForward viewTranslationList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Inside SurveyViewAction viewTranslationList");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		try {
			Long surveyID = Long.valueOf(request.getParameter("surveyID"));
			PrintWriter out = response.getWriter();
			out.println(SurveyUtil.getInstance().getTranslationList(surveyID,0));
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.alert.loadTranslationlist"));
		}
		return null;
	}
	
	/**
	 * Prints one translation as JSON; failures give a 400 with the translation-loading message.
	 */
	public ActionForward viewTranslation(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.FINE, "Inside SurveyViewAction viewTranslation");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		try {
			Long translationID = Long.valueOf(request.getParameter("translationID"));
			PrintWriter out = response.getWriter();
			out.println(SurveyUtil.getInstance().getTranslation(translationID));
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.alert.loadTranslation"));
		}
		return null;
	}
	
	/**
	 * Prints the languages SurveyUtil returns for the survey and reuses the translation-loading
	 * message on failure.
	 */
	public ActionForward getAvailableLanguage(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.FINE, "Inside SurveyViewAction getAvailableLanguage");
		try {
			Long surveyID = Long.valueOf(request.getParameter("surveyID"));
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.println(SurveyUtil.getInstance().getLanguageDO(surveyID));
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.alert.loadTranslation"));
		}
		return null;
	}	
	
	/**
	 * The "comment" parameter must be a JSON object string; parse and save failures both become a
	 * 400 with the add-comment message.
	 */
	public ActionForward addComment(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		logger.log(Level.FINE, "Inside SurveyViewAction addComment");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		try{
			Long surveyID = Long.valueOf(request.getParameter("surveyID"));
			String comment = request.getParameter("comment");
			logger.log(Level.FINE, "comment received is" + comment);
			JSONObject commentObj = new JSONObject(comment);
			logger.log(Level.FINE, "comment jsonobject received is "+commentObj);
			SurveyUtil.getInstance().addComment(surveyID,commentObj);
		}
		catch(Exception e){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.alert.addcomment"));
		}
		return null;
	}
	
	/**
	 * Deletes one comment by commentID; success writes no body.
	 */
	public ActionForward deleteComment(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		logger.log(Level.FINE, "Inside SurveyViewAction deleteComment");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		try{
			Long commentID = Long.valueOf(request.getParameter("commentID"));
			SurveyUtil.getInstance().deleteComment(commentID);
		}
		catch(Exception e){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.alert.deletecomment"));
		}
		return null;
	}
	
	/**
	 * Prints the survey's comments; a missing surveyID or a lookup failure gives a 400 with the
	 * comment-loading message.
	 */
	public ActionForward viewComments(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		logger.log(Level.FINE, "Inside SurveyViewAction viewComments");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		try{
			Long surveyID = Long.valueOf(request.getParameter("surveyID"));
			PrintWriter out = response.getWriter();
			out.println(SurveyUtil.getInstance().getSurveyComments(surveyID));
		}
		catch(Exception e){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.alert.loadcomment"));
		}
		return null;
	}
	
	/**
	 * Prints the history entries recorded by addHistory, for example the ones written on creation
	 * and in updateHistoryAndStartSurvey.
	 */
	public ActionForward viewHistory(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		logger.log(Level.FINE, "Inside SurveyViewAction viewHistory");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		try{
			Long surveyID = Long.valueOf(request.getParameter("surveyID"));
			PrintWriter out = response.getWriter();
			out.println(SurveyUtil.getInstance().getSurveyHistory(surveyID));
		}
		catch(Exception e){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.alert.loadhistory"));
		}
		return null;
	}
	
	/**
	 * Prints the user-group list with no error handling, so failures propagate to the framework.
	 */
	public ActionForward getUserGroups(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.FINE, "Inside SurveyViewAction getUserGroups");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println(SurveyUtil.getInstance().getUserGroupList());
		return null;
	}
	
	/**
	 * Only forwards; the view loads its data through the other handlers.
	 */
	public ActionForward viewSurveyResult(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.FINE, "Inside SurveyViewAction viewSurveyResult");
		return mapping.findForward("viewSurveyResult");
	}
	
	/**
	 * Folds the rule entries in critArray into one Criteria, left to right, and stores it as a
	 * WorkOrder select query. With isUpdate 1 the stored query queryID is rewritten and that same
	 * ID is returned. Otherwise a new query is added and its generated QUERYID is returned.
	 */
	private Long createTicketSelectQuery( JSONArray critArray, int isUpdate, Long queryID) throws Exception {
		logger.log(Level.FINE, "Inside createTicketSelectQuery ......... ");
		Criteria queryCriteria = null;
		for(int i=0;i<critArray.length();i++){
			JSONObject json = (JSONObject)critArray.get(i);
			logger.log(Level.INFO, "json received is{0}", json.toString());
			String operator = "and";
			boolean isAnd = true;
			// The first entry's operator is ignored; later entries are joined with AND unless
			// their operator is "or". For [A, {operator:"or"} B, C] the result is built as (A or
			// B), then and C.
			if(i != 0){
				if(json.has("operator")){
					operator = json.getString("operator");
				}
				logger.log(Level.INFO, "json operator after first run is {0}", operator);
				if("or".equals(operator)){
					logger.log(Level.INFO, "Setting isAnd false");
					isAnd = false;
				}
			}
			// An entry that getRuleCriteria cannot use returns the accumulated criteria unchanged,
			// so it is skipped rather than breaking the chain.
			queryCriteria = getRuleCriteria(json, queryCriteria, isAnd);
		}
			SelectQueryImpl sqi = createSelectQuery();
			// With no usable rule the query has no criteria at all, so it selects every WorkOrder.
			if(queryCriteria!=null){
				sqi.setCriteria(queryCriteria);
			}
			if(isUpdate==1)
			{
						DataObject selectDO = QueryUtil.getSelectQueryDO(queryID);
						QueryUtil.updateDOWithSelectQuery(selectDO,sqi,queryID);
						ResourcesUtil.getInstance().update(selectDO);
			}
			else
			{
						DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
						Row row = QueryUtil.addSelectQueryIntoDO(sqi,dataobject);
						ResourcesUtil.getInstance().add(dataobject);
						// QUERYID is read from the row after the add, so it is the value assigned
						// when the query was stored.
						queryID = (Long)row.get("QUERYID");
			}
		return queryID;
	}
	
	/**
	 * Builds the WorkOrder query with left joins to WorkOrderStates, to SDUser on REQUESTERID =
	 * USERID, and to WorkOrder_Queue. These are all the tables whose columns getRuleCriteria can
	 * pick. The joins are left joins, so requests without a row in a joined table are not dropped
	 * by the join itself.
	 */
	private SelectQueryImpl createSelectQuery() throws Exception{
		    SelectQueryImpl  sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
			String joinCol11[] = {"WORKORDERID"};
			String joinCol12[] = {"WORKORDERID"};
			Join join1 = new Join("WorkOrder","WorkOrderStates", joinCol11,joinCol12,Join.LEFT_JOIN);
			sqi.addJoin(join1);
			
			String joinCol71[] = {"REQUESTERID"};
			String joinCol72[] = {"USERID"};
			Join join2 = new Join("WorkOrder","SDUser",joinCol71, joinCol72, Join.LEFT_JOIN);
			sqi.addJoin(join2);
			
			String woJoin[] = {"WORKORDERID"};
			String woqueue[] = {"WORKORDERID"};
			Join join5 = new Join ("WorkOrder","WorkOrder_Queue", woJoin, woqueue, Join.LEFT_JOIN);
			sqi.addJoin(join5);
		return sqi;
	}
	
	/**
	 * Translates one rule such as {"column":"3","criteria":"1","criteriaVal":"[2,4]"} into
	 * WorkOrderStates.PRIORITYID IN (2,4). The new criterion is combined with the accumulated one
	 * by AND or OR as isAnd says, or becomes the first criterion. criteria "2" gives NOT IN, and
	 * any other code adds nothing.
	 */
	private Criteria getRuleCriteria(JSONObject json, Criteria criteria, boolean isAnd) throws Exception
	{
		String selcrit = null, condVal = null, values = null;
		if(json.has("column")) {
			selcrit = json.getString("column");
		}
		if(json.has("criteria")) {
			condVal = json.getString("criteria");
		}
		if(json.has("criteriaVal")) {
			values = json.getString("criteriaVal");
		}
		// criteriaVal is itself a JSON array held as a string. Empty, missing or the literal
		// "null" gives no values, and then the whole rule is skipped by the check below.
		JSONArray valueArr = ((values != null) && !(values.equals("")) && !("null".equals(values))) ? new JSONArray(values) : new JSONArray();
		int arrayVals [] = new int [valueArr.length()];
		for(int x=0;x<valueArr.length();x++){
			// optInt gives 0 for non-numeric entries, so "[\"x\",5]" yields the values 0 and 5.
			arrayVals[x] = valueArr.optInt(x);
		}
		int prop = -1;
		Column column = null;
		if ( (values != null) && !(values.equals("")) && !("null".equals(values)) ) {
			try{
				// A column code that is not an integer is logged and leaves prop at -1.
				prop = (selcrit != null) ? Integer.parseInt(selcrit) : -1;
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "selcrit is not a int value");
			}
			// A prop of -1 passes this test but matches no case in the switch, so column stays
			// null and the criteria is returned unchanged; codes above 16 end the same way.
			if((prop > 0 && arrayVals.length > 0) || prop == -1) {
				switch(prop)
				{
					case 1 : column = Column.getColumn("WorkOrder","REQUESTERID");
							 break;
					case 2 : column = Column.getColumn("WorkOrder","DEPTID");
							 break;
					case 3 : column = Column.getColumn("WorkOrderStates","PRIORITYID");
							 break;
					case 4 : column = Column.getColumn("WorkOrderStates","CATEGORYID");
							 break;
					case 5 : column = Column.getColumn("WorkOrderStates","LEVELID");
							 break;
					case 6 : column = Column.getColumn("WorkOrder","SITEID");
							 break;
					case 7 : column = Column.getColumn("WorkOrderStates","URGENCYID");
							 break;
					case 8 : column = Column.getColumn("WorkOrderStates","IMPACTID");
							 break;
					case 9 : column = Column.getColumn("WorkOrderStates","REQUESTTYPEID");
							 break;
					case 10: column = Column.getColumn("SDUser","ISVIPUSER");
							 break;
					case 11: column = Column.getColumn("WorkOrder_Queue","QUEUEID");
							 break;
					case 12: column = Column.getColumn("WorkOrderStates","SUBCATEGORYID");
							 break;
					case 13: column = Column.getColumn("WorkOrderStates","ITEMID");
							 break;
					case 14: column = Column.getColumn("WorkOrder","SERVICEID");
							 break;
					case 15: column = Column.getColumn("WorkOrder","TEMPLATEID");
							 break;
					case 16: column = Column.getColumn("WorkOrder","MODEID");
							 break;
				} 
				if(column != null) {
					Criteria initCrit = null;
					if((condVal != null) && (condVal.equals("1"))) {
						if(arrayVals.length > 0){
							 initCrit = new Criteria(column,arrayVals, QueryConstants.IN);
							 if(criteria != null) {
								if(isAnd){
									logger.log(Level.FINE, "grc isAnd true");
									criteria = criteria.and( initCrit );
								}
								else{
									logger.log(Level.FINE, "grc isAnd false");
									criteria = criteria.or( initCrit );
								}
							}
							else {
								criteria = initCrit;
							} 
						}
					} 
					else if((condVal != null) && (condVal.equals("2"))){
						if(arrayVals.length > 0){
							initCrit = new Criteria(column,arrayVals, QueryConstants.NOT_IN);
							if(criteria != null){
								if(isAnd){
									criteria = criteria.and(initCrit);
								}
								else{
									criteria = criteria.or(initCrit);
								} 
							}
							else{
								criteria = initCrit;
							} 
						}
					}
				}
			}
		}
		return criteria;
	}
	
	/**
	 * Applies an edit to a stored survey: it loads the survey DataObject, changes it in memory and
	 * persists it with one update. The clone taken before any set call is the baseline for
	 * getUpdateDiff; cloning after the edits would make the diff empty.
	 */
	private void updateSurvey(Long sID, JSONObject surveyObj) throws Exception{
		DataObject surveyDO = SurveyUtil.getInstance().getSurveyDO(sID,"default");
		DataObject tempDO = (DataObject) surveyDO.clone();
		Row surveyRow = surveyDO.getRow("Survey_Main");
		
		String title = surveyObj.optString("name");
		surveyRow.set("SURVEYNAME",title);
		int loop_interval = surveyObj.optInt("loop_interval");
		// The loop interval is capped at 1000, so 1500 is stored as 1000, while negative values
		// are kept.
		surveyRow.set("LOOPINTERVAL",(loop_interval>1000)?1000 : loop_interval);
		 
		// The stored type and status are read before this method overwrites TYPEID and possibly
		// STATUSID. All the branches below therefore follow the stored values, not the incoming
		// group_id and status_id.
		Long group_id = (Long)surveyRow.get("TYPEID");
		Long status_id = (Long)surveyRow.get("STATUSID");
		// An incoming status 1 with loop_interval -1 stores status 2. The status_id local still
		// holds the old value for the comparison in updateHistoryAndStartSurvey.
		if(surveyObj.optInt("status_id") == 1 && surveyObj.optInt("loop_interval") == -1) surveyRow.set("STATUSID",2L);
		
		Long queryId = (Long)surveyRow.get("QUERYID");
		JSONArray critArr = surveyObj.optJSONArray("criteria");
		
		if(group_id == 1 || group_id == 2 || group_id== 3){
			surveyRow.set("SURVEYMODE",surveyObj.optInt("survey_mode"));
			// isUpdate 1 rewrites the existing ticket query in place, so QUERYID normally keeps
			// its value.
			queryId = createTicketSelectQuery(critArr, 1, queryId);
			surveyRow.set("QUERYID",queryId);
		}
		else if(group_id == 4){
			// For type 4 the criteria entries only carry user groups:
			// [{"user_group":12},{"user_group":15}] becomes {12,15} for the periodic query, which
			// is rewritten in place under the same queryId.
			surveyRow.set("PCTUSER", surveyObj.optInt("pct_user"));
			int size=critArr.length();
			long[] ugArr = new long[size];
			for(int i=0;i<critArr.length();i++){
				ugArr[i]=critArr.getJSONObject(i).optLong("user_group");
			}
			queryId=SurveyUtil.getInstance().createPeriodicSelectQuery(ugArr,1,queryId);
			surveyRow.set("QUERYID",queryId);
			surveyRow.set("STARTTIME", SurveyUtil.getInstance().dateToMillis(surveyObj.optString("start_time")));
			surveyRow.set("ENDTIME", SurveyUtil.getInstance().dateToMillis(surveyObj.optString("end_time")));
		}
		
		JSONArray quesArr = surveyObj.optJSONArray("questions");
		if(status_id == 4) {
			//status 4: questions are deleted and added afresh
			surveyDO.deleteRows("Survey_Question",(Criteria) null);
			addQuestion(quesArr,surveyDO,sID,"addSurvey");
			removeTranslations(sID);
		}
		else if(status_id == 1 || status_id == 2) { 
			//status 1 / 2: existing questions are updated in place
			updateQuestions(quesArr, surveyDO);
		}

		// The incoming group_id is stored after the branches have used the stored type, so the new
		// type takes effect for the criteria only on the next edit.
		surveyRow.set("TYPEID", surveyObj.optLong("group_id"));
		surveyDO.updateRow(surveyRow);
		
		Row detailsRow = surveyDO.getRow("Survey_Details");
		detailsRow.set("DESCRIPTION",surveyObj.optString("description"));
		surveyDO.updateRow(detailsRow);
		
		//comments
		String commentQues = surveyObj.optString("comment_question");
		logger.log(Level.FINE, "commentQues {0}", commentQues);
		// A stored comment row is deleted when the incoming comment_question is blank, and a row
		// is added when none exists.
		Row commentRow = surveyDO.getRow("SurveyCommentQuestion");
		if(commentRow != null && commentQues.trim().isEmpty()) {
			logger.log(Level.FINE, "deleting comment row");
			surveyDO.deleteRow(commentRow);
		}
		else if(commentRow == null) {
			logger.log(Level.FINE, "adding comment row");
			addCommentQues(surveyDO,sID,commentQues);
		}
			
		// The diff compares the clone with the edited DataObject before it is persisted, so it
		// sees the pending changes and deletions.
		String updateString = getUpdateDiff(tempDO, surveyDO);
		logger.log(Level.SEVERE, "diff is:{0}", updateString);
		
		ResourcesUtil.getInstance().update(surveyDO);
		// The stored status from before the edit is passed on, so the start or stop decision
		// compares old and new statuses.
		updateHistoryAndStartSurvey(sID, surveyObj, status_id, updateString);
	}

	/**
	 * Always writes a history entry made of the localized update label, a newline and the diff
	 * text. It then starts or stops the survey only when the requested status differs from the
	 * stored one: stored 2 with requested 1 calls startSurvey, stored 1 with requested 2 calls
	 * stopSurvey, and other values are only recorded.
	 */
	void updateHistoryAndStartSurvey(Long sID, JSONObject surveyObj, Long status_id, String updateString) throws Exception {
		SurveyUtil.getInstance().addHistory(sID, bnd.getString("sdp.admin.survey.history.update") +"\n"+ updateString);
		int new_status = surveyObj.optInt("status_id");
		if(new_status != status_id ){
			if(new_status == 1){
				SurveyUtil.getInstance().startSurvey(sID);
			}
			else if(new_status == 2)
			{
				SurveyUtil.getInstance().stopSurvey(sID);
			}
		}
	}

	/**
	 * Deletes every Survey_Translation row of the survey directly through ResourcesUtil. This runs
	 * before updateSurvey persists surveyDO, so it is not part of that update.
	 */
	private void removeTranslations(Long surveyID) throws Exception{
		Criteria c = new Criteria(Column.getColumn("Survey_Translation","SURVEYID"),surveyID,QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(c);
	}
	
	/**
	 * Creates a survey from its JSON in one DataObject: the main row, details, questions with
	 * options and mapping rows, and an optional comment question. The criteria are stored first as
	 * a separate select query. After the add it records history, writes the system log, appends
	 * the ID to Survey_Order for active ticket surveys, and may send a periodic survey at once.
	 */
	public Long addSurvey(JSONObject surveyObj) throws Exception{
		logger.log(Level.FINE,"adding survey");
		String action = "addSurvey";
		int sendnow = 0;
		DataObject surveyDO = ResourcesUtil.getInstance().constructDataObject();

		JSONArray critArr = surveyObj.optJSONArray("criteria");
		Long group_id = surveyObj.optLong("group_id");
		Long queryId = 0L;
		Long statusID=surveyObj.optLong("status_id");
		 
		Row surveyRow = new Row("Survey_Main");
		String title = surveyObj.optString("name").trim(); 
		surveyRow.set("SURVEYNAME",title);
		surveyRow.set("OWNERID",HdServiceDeskUtil.getInstance().getUserId());
		surveyRow.set("STATUSID", statusID);
		surveyRow.set("VALID_RESPONSES",0);
		
		// Types 1 to 3 build a ticket query from the rule entries; type 4 builds a periodic query
		// from the user_group of each entry.
		if(group_id== 1 || group_id== 2 || group_id== 3){
			surveyRow.set("SURVEYMODE",surveyObj.optInt("survey_mode"));
			queryId = createTicketSelectQuery(critArr, 0, null);
			surveyRow.set("QUERYID", queryId);
		}
		else if(group_id == 4){
			surveyRow.set("PCTUSER", surveyObj.optInt("pct_user"));
			int size=critArr.length();
			long[] ugArr = new long[size];
			for(int i=0;i<critArr.length();i++){
				ugArr[i]=critArr.getJSONObject(i).optLong("user_group");
			}
			queryId=SurveyUtil.getInstance().createPeriodicSelectQuery(ugArr,0,null);
		}else{
			logger.log(Level.FINE, "error in adding survey");
			return 0L;
		} 
		surveyRow.set("QUERYID",queryId);
		int loop_interval = surveyObj.optInt("loop_interval");
		loop_interval = (loop_interval>1000)?1000 : loop_interval;
		// A type 4 survey created with status 1 and a negative loop interval is stored with status
		// 2 and sent once, through sendPeriodicSurvey, after it has been saved.
		if(loop_interval<0 &&group_id==4&&surveyObj.optLong("status_id")==1)
		{sendnow=1;surveyRow.set("STATUSID", 2L);}
		surveyRow.set("LOOPINTERVAL",loop_interval);
		// Active ticket surveys start at the current time and get no end time; every other survey
		// takes start_time and end_time from the JSON.
		if(group_id != 4 && surveyObj.optLong("status_id") == 1){
			surveyRow.set("STARTTIME",System.currentTimeMillis());
		}
		else{
			surveyRow.set("STARTTIME", SurveyUtil.getInstance().dateToMillis(surveyObj.optString("start_time")));
			surveyRow.set("ENDTIME", SurveyUtil.getInstance().dateToMillis(surveyObj.optString("end_time")));
		}
		surveyRow.set("TYPEID",group_id);
		surveyDO.addRow(surveyRow);

		Row detailsRow = new Row("Survey_Details");
		// The unsaved row's SURVEYID links the details, question-mapping and comment rows inside
		// the same DataObject. The final ID is read back from the row only after the add.
		detailsRow.set("SURVEYID", surveyRow.get("SURVEYID"));
		detailsRow.set("DESCRIPTION", surveyObj.optString("description"));
		/*add details*/
			surveyDO.addRow(detailsRow);

		/*add questions*/
		addQuestion(surveyObj.optJSONArray("questions"),surveyDO,surveyRow.get("SURVEYID"),action);
		logger.log(Level.FINE,"added survey questions...............");
		String commentQues = surveyObj.optString("comment_question");
		if(!commentQues.isEmpty()){
			addCommentQues(surveyDO,surveyRow.get("SURVEYID"),commentQues);
		}
		ResourcesUtil.getInstance().add(surveyDO);
		// Read after the add so history, the system log and Survey_Order get the stored survey ID.
		Long surveyId = (Long) surveyRow.get("SURVEYID");
		SurveyUtil.getInstance().addHistory(surveyId, bnd.getString("sdp.admin.survey.history.created"));
		HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey","New Survey '"+title+"' with ID "+surveyId+" is added by "+HdServiceDeskUtil.getInstance().getUserName(),"",2,1);	//No I18N

		//add ID to the survey order list when the status is 1
		if(statusID == 1 && (group_id== 1 || group_id== 2 || group_id== 3)){
			// Survey_Order holds the ranking as a JSON array string in RANK, and only the first
			// row is used. With "[4,9]" stored, adding survey 12 writes "[4,9,12]"; with no row, a
			// new row holding "[12]" is added.
			SelectQuery sq1 = new SelectQueryImpl(new Table("Survey_Order"));
			sq1.addSelectColumn(new Column("Survey_Order","*"));
			DataObject orderDO = DataAccessUtil.getInstance().get(sq1);
			Row orderRow = orderDO.getRow("Survey_Order");
			if(orderRow != null){
				JSONArray orderArr =new JSONArray((String) orderRow.get("RANK"));
				orderArr.put(surveyId);
				orderRow.set("RANK", orderArr.toString());
				orderDO.updateRow(orderRow);
				ResourcesUtil.getInstance().update(orderDO);
			}
			else{
				orderRow = new Row ("Survey_Order");
				JSONArray orderArr =new JSONArray();
				orderArr.put(surveyId);
				orderRow.set("RANK",orderArr.toString());
				orderDO.addRow(orderRow);
				ResourcesUtil.getInstance().add(orderDO);
			}
			
		}
		// This runs only after the survey rows are stored, so the row passed to sendPeriodicSurvey
		// carries its final ID.
		if(sendnow==1)
			SurveyUtil.getInstance().sendPeriodicSurvey(surveyRow);
		return surveyId;
	}
	/**
	 * Updates loaded questions in place, matching each incoming question by its "id". Ids not
	 * found are skipped, so no rows are added here. QUESTION_ORDER becomes the array position plus
	 * one, so the second entry gets 2.
	 */
	private void updateQuestions(JSONArray questArr, DataObject dataObj) throws Exception{
		logger.log(Level.FINE,"updating questions ....");
		for(int i=0;i<questArr.length();i++){
			Long quesID = questArr.getJSONObject(i).optLong("id");
			Row quesRow = dataObj.getRow("Survey_Question",
					new Criteria(new Column("Survey_Question", "QUESID"), quesID, QueryConstants.EQUAL));
			if(quesRow != null) {
				quesRow.set("QUESTEXT" ,questArr.getJSONObject(i).optString("question_text"));
				quesRow.set("ISMANDATORY",questArr.getJSONObject(i).optBoolean("is_mandatory"));
				quesRow.set("QUESTION_ORDER", i+1);
				dataObj.updateRow(quesRow);
				// The question type is taken from the stored row, not from the request, so it
				// decides how "options" is read and cannot be changed here.
				String quesType = (String) quesRow.get("QUESTYPE");
				
				// Choice options arrive as an array and are matched by option id; only their text
				// is updated, and the multipliers keep their stored values.
				if(quesType.equals("Radio") || quesType.equals("binaryValue")){
					JSONArray optArr = questArr.getJSONObject(i).optJSONArray("options");
					for(int j=0;j<optArr.length();j++){
						Row optRow = dataObj.getRow("Survey_Radio_Option",
								new Criteria(new Column("Survey_Radio_Option", "OPTIONID"), optArr.getJSONObject(j)
										.optLong("id"), QueryConstants.EQUAL));
						if(optRow != null) {
							optRow.set("OPTIONTEXT",optArr.getJSONObject(j).optString("text"));
							dataObj.updateRow(optRow);
						}
					}
				}
				else if (quesType.equals("Rating") || quesType.equals("starRating")){
					// Rating questions have one option object, matched by its id; only its three
					// labels change, and the stored least and max values stay.
					JSONObject optObj = questArr.getJSONObject(i).optJSONObject("options");
					Row optRow = dataObj.getRow("Survey_Rating_Option",
							new Criteria(new Column("Survey_Rating_Option", "RATINGID"), optObj.optLong("id"),
									QueryConstants.EQUAL));
					if(optRow != null) {
						optRow.set("LEAST_LABEL",optObj.optString("least_label"));
						optRow.set("MID_LABEL",optObj.optString("mid_label"));
						optRow.set("MAX_LABEL",optObj.optString("max_label"));
						dataObj.updateRow(optRow);
					}
				}
				
			}			
			
		}
	}
	
	/**
	 * Builds the readable change text for the history entry from the diff of the old and new
	 * survey DataObjects. Main-table column indices are named through colsMap. Type and mode codes
	 * are turned into labels, so a type change from 1 to 4 reads "Type changed from: Incident
	 * Survey to General Survey".
	 */
	private String getUpdateDiff(DataObject oldDO, DataObject newDO) throws Exception {
		StringBuilder updateString = new StringBuilder();
		DataObject diffDO = oldDO.diff(newDO);
		if(diffDO.containsTable("Survey_Main")){
			logger.severe("changes in main table");
			Map <Integer,String> colsMap = new HashMap<Integer, String>();
			colsMap.put(2, "Name");	//No I18N
			colsMap.put(3, "Criteria");	//No I18N
			colsMap.put(6, "Type");	//No I18N
			colsMap.put(7, "Start Time");	//No I18N
			colsMap.put(8, "End Time");	//No I18N
			colsMap.put(10, "Loop interval");	//No I18N
			colsMap.put(11, "Survey Mode");	//No I18N
			colsMap.put(12, "% users");	//No I18N
					Map<Integer,Map> idToTextMap = new HashMap<Integer, Map>();
					Map<Integer,String> modeMap = new HashMap <Integer,String>();
					modeMap.put(1,"All closed Requests");	//No I18N
					modeMap.put(2,"Every 'n' Requests"); //No I18N
					modeMap.put(3,"Every 'n' Requests closed for a requester");	//No I18N
					modeMap.put(4,"Every 'n' Requests closed for a technician");	//No I18N
					
					Map<Long,String> typeMap = new HashMap <Long,String>();
					typeMap.put(1L,"Incident Survey");	//No I18N
					typeMap.put(2L,"Service Survey");	//No I18N
					typeMap.put(3L,"Incident/Service Survey");	//No I18N
					typeMap.put(4L,"General Survey");	//No I18N
				idToTextMap.put(6,typeMap);
				idToTextMap.put(11,modeMap);
				Row oldRow = oldDO.getRow("Survey_Main");
				Row newRow = newDO.getRow("Survey_Main");
				// The changed indices come from the new Row's own change tracking, so only columns
				// set since loading are listed.
				List<Integer> changes = newRow.getChangedColumnIndices();
				if(changes!=null) {
					for(Integer i:changes){
						updateString.append(colsMap.get(i));
						updateString.append(" changed from: ");	//No I18N
						updateString.append(idToTextMap.get(i) == null ? oldRow.get(i.intValue()) : idToTextMap.get(i).get(oldRow.get(i.intValue())));
						updateString.append(" to ");	//No I18N
						updateString.append(idToTextMap.get(i) == null ? newRow.get(i.intValue()) : idToTextMap.get(i).get(newRow.get(i.intValue())));
						updateString.append("\n");
					}
				}
		} 
		// Column index 2 of Survey_Details holds the description, so any change there prints its
		// old and new text.
		if(diffDO.containsTable("Survey_Details")){
			logger.severe("changes in description table");
			Row oldRow = oldDO.getRow("Survey_Details");
			Row newRow = newDO.getRow("Survey_Details");
			updateString.append("Description changed from : ");	//No I18N
			updateString.append(oldRow.get(2));
			updateString.append(" to ");	//No I18N
			updateString.append(newRow.get(2));
			updateString.append("\n");
		} 
		// Any change in this table is reported as "Comments Enabled"; removals are reported
		// separately as "Comments Disabled" from the operation list below.
		if(diffDO.containsTable("SurveyCommentQuestion")){
			logger.severe("changes in comments table");
			updateString.append("Comments Enabled");	//No I18N
			updateString.append("\n");
		} 
		if(diffDO.containsTable("Survey_Question")){
			logger.severe("changes in questions table");
			Map <Integer,String> colsMap = new HashMap<Integer, String>();
			colsMap.put(2, "Question Text");	//No I18N
			colsMap.put(3, "Type");	//No I18N
			colsMap.put(4, "Mandatory Question status");	//No I18N
			colsMap.put(5, "Position");	//No I18N
			// Each changed question row is looked up in both DataObjects. A row missing from the
			// old one is reported as a new question with its text; otherwise its changed columns
			// are listed.
			for(Iterator diffRows = diffDO.getRows("Survey_Question"); diffRows.hasNext();){
				logger.severe("new question");
				Row diffRow = (Row)diffRows.next();
				List<Integer> changes = null;
				Row oldRow = oldDO.getRow("Survey_Question", diffRow);
				Row newRow = newDO.getRow("Survey_Question", diffRow);
				if(oldRow == null) {
					updateString.append("New question added :");	//No I18N
					updateString.append(newRow.get(2));
					updateString.append("\n");
				} 
				else {
					changes = diffRow.getChangedColumnIndices();
				}
				if(changes!=null) {
					for(Integer i:changes){
						// For a position change the old position is named first, giving text such
						// as "Question 2's Position changed from: 2 to 3".
						if(i == 5){
							updateString.append("Question ");	//No I18N
							updateString.append(oldRow.get(i.intValue()));
							updateString.append("'s ");	//No I18N
						}
						updateString.append(colsMap.get(i));
						updateString.append(" changed from: ");	//No I18N
						updateString.append(oldRow.get(i.intValue()));
						updateString.append(" to ");	//No I18N
						updateString.append(newRow.get(i.intValue()));
						updateString.append("\n");
					}
				}
			}
		}
		// The operations recorded on the new DataObject are scanned, and entries with operation
		// code 3 are reported as removals of a comment question or of a question, named by its
		// text in column 2.
		List<ActionInfo> deleteOps = newDO.getOperations();
		logger.severe("delete operations");
		for(ActionInfo ai:deleteOps){
			if(ai.getOperation()==3){
				Row aiRow=(Row)ai.getValue();
				if(aiRow.getTableName().equals("SurveyCommentQuestion")){
					updateString.append("Comments Disabled");	//No I18N
					updateString.append("\n");
				}
				else if(aiRow.getTableName().equals("Survey_Question")){
					updateString.append("Question ");	//No I18N
					updateString.append(aiRow.get(2));
					updateString.append(" is deleted.");	//No I18N
					updateString.append("\n");
				}
			}
		}
		return updateString.toString();
	}
	
	/**
	 * Adds one Survey_Question row per entry, numbered by array position plus one, with radio or
	 * rating options by type. Each question is then mapped to containerId through
	 * SurveyToQuestionMapping for "addSurvey" or SurveyTemplateToQuestionMap for "addTemplate";
	 * any other action adds no mapping row.
	 */
	private void addQuestion(JSONArray questArr,DataObject dataObj,Object containerId,String action) throws Exception{	
		for(int i=0;i<questArr.length();i++){ 
			Row quesRow = new Row("Survey_Question");
			String quesType = questArr.getJSONObject(i).optString("type");
			quesRow.set("QUESTYPE" ,quesType);
			quesRow.set("QUESTEXT" ,questArr.getJSONObject(i).optString("question_text"));
			quesRow.set("ISMANDATORY",questArr.getJSONObject(i).optBoolean("is_mandatory"));
			quesRow.set("QUESTION_ORDER", i+1);

			dataObj.addRow(quesRow);
			
			// Types other than Radio, binaryValue, Rating and starRating get no option rows.
			if(quesType.equals("Radio") || quesType.equals("binaryValue"))
				addRadioOption(questArr.getJSONObject(i).optJSONArray("options"),dataObj,quesRow.get("QUESID"));
			else if(quesType.equals("Rating") || quesType.equals("starRating"))
				addRatingOption(questArr.getJSONObject(i).optJSONObject("options"),dataObj,quesRow.get("QUESID"));
			
			if(action.equals("addSurvey")){
				Row mapRow = new Row("SurveyToQuestionMapping");
				mapRow.set("SURVEYID",containerId);
				mapRow.set("QUESID", quesRow.get("QUESID"));
				dataObj.addRow(mapRow);
			}
			else if(action.equals("addTemplate")){
				Row mapRow = new Row("SurveyTemplateToQuestionMap");
				mapRow.set("TEMPLATEID",containerId);
				mapRow.set("QUESID", quesRow.get("QUESID"));
				dataObj.addRow(mapRow);
			}
		}
	}
	
	/**
	 * Adds one Survey_Radio_Option row per option, with its text and its multiplier; a missing
	 * multiplier becomes 0.
	 */
	private void addRadioOption(JSONArray optArr,DataObject optionDO,Object quesID) throws Exception{	
		for(int i=0;i<optArr.length();i++){
			Row optRow = new Row ("Survey_Radio_Option");
			optRow.set("QUESID" , quesID);
			optRow.set("OPTIONTEXT" , optArr.getJSONObject(i).optString("text"));
			optRow.set("MULTIPLIER" , optArr.getJSONObject(i).optInt("multiplier"));
			optionDO.addRow(optRow);
		}
	}
	
	/**
	 * A rating question has one option row holding the scale bounds and labels; missing bounds
	 * become 0 and missing labels empty strings.
	 */
	private void addRatingOption(JSONObject optObj,DataObject optionDO,Object quesID) throws Exception{	
		Row optRow = new Row("Survey_Rating_Option");
		optRow.set("QUESID" , quesID);
		optRow.set("LEAST_VAL" , optObj.optInt("least_val"));
		optRow.set("MAX_VAL" , optObj.optInt("max_val"));
		optRow.set("LEAST_LABEL" , optObj.optString("least_label"));
		optRow.set("MAX_LABEL" , optObj.optString("max_label"));
		optRow.set("MID_LABEL" , optObj.optString("mid_label"));
		optionDO.addRow(optRow);
	}	

	/**
	 * Only adds the row to the given DataObject; the caller persists it together with the survey
	 * rows.
	 */
	public void addCommentQues(DataObject commentDO,Object surveyID,String quesText)  throws Exception{
		Row commentRow = new Row("SurveyCommentQuestion");
		commentRow.set("SURVEYID", surveyID);
		commentRow.set("COMMENTQUESTEXT",quesText);
		commentDO.addRow(commentRow);
	}	
	
	/**
	 * Stores the criteria query before the try, so failures there propagate unchanged. The
	 * template row and its questions are then added in one DataObject. Any failure in that step is
	 * replaced by Exception("5010"), which createTemplate checks for. A group_id outside 1 to 4
	 * leaves QUERYID at 0.
	 */
	public Long addTemplate(JSONObject templateObj) throws Exception{
		String action = "addTemplate";
		DataObject templateDO = ResourcesUtil.getInstance().constructDataObject();
		Long templateId = null;

		JSONArray critArr = templateObj.optJSONArray("criteria");
		Long group_id = templateObj.optLong("group_id");
		Long queryId = 0L;
		if(group_id== 1 || group_id== 2|| group_id== 3){
			queryId = createTicketSelectQuery(critArr, 0, null);
		}
		else if(group_id == 4){
			long[] ugArr= new long[critArr.length()];
			for(int i=0;i<critArr.length();i++){
				ugArr[i]=critArr.getJSONObject(i).optLong("user_group");
			}
			queryId=SurveyUtil.getInstance().createPeriodicSelectQuery(ugArr,0,null);
		}
		
		String title = templateObj.optString("name");
		try{
			Row tempRow = new Row("Survey_Templates");
			tempRow.set("NAME", title);
			tempRow.set("QUERYID", queryId);
			tempRow.set("OWNERID", HdServiceDeskUtil.getInstance().getUserId());
			tempRow.set("TYPEID", group_id);
			templateDO.addRow(tempRow);
			addQuestion(templateObj.optJSONArray("questions"), templateDO, tempRow.get("TEMPLATEID"),action);
			ResourcesUtil.getInstance().add(templateDO);
			// TEMPLATEID is read after the add, so the log entry carries the stored ID.
			templateId = (Long) tempRow.get("TEMPLATEID");
			HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Template","New Template '"+title+"' with ID "+templateId+" is added by "+HdServiceDeskUtil.getInstance().getUserName(),"",2,1);	//No I18N
		}
		catch(Exception e)	{
			throw new Exception("5010");
		}
	
		return templateId;
	}
	
	/**
	 * Loads a template with one query. Inner joins link the template, its question map and the
	 * questions; left joins add radio and rating options. The rows are filtered on the template
	 * ID. The JSON carries id, name, owner, type, criteria rebuilt from the stored query according
	 * to the type, and the questions built by SurveyUtil.getQuestions.
	 */
	public JSONObject loadTemplate(Long tempID) throws Exception {
		
		SelectQuery query = new SelectQueryImpl(new Table("Survey_Templates"));
		query.addSelectColumn(new Column("Survey_Templates","*"));
		query.addSelectColumn(new Column("SurveyTemplateToQuestionMap","*"));
		query.addSelectColumn(new Column("Survey_Question","*"));
		query.addSelectColumn(new Column("Survey_Radio_Option","*"));
		query.addSelectColumn(new Column("Survey_Rating_Option","*"));

		
		Join join1 = new Join("Survey_Templates","SurveyTemplateToQuestionMap",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.INNER_JOIN);	//No I18N
		query.addJoin(join1);
		Join join2 = new Join("SurveyTemplateToQuestionMap","Survey_Question",new String[]{"QUESID"},new String[]{"QUESID"},Join.INNER_JOIN);
		query.addJoin(join2);
		Join join3 = new Join("Survey_Question","Survey_Radio_Option",new String[]{"QUESID"},new String[]{"QUESID"},Join.LEFT_JOIN);
		query.addJoin(join3);
		Join join4 = new Join("Survey_Question","Survey_Rating_Option",new String[]{"QUESID"},new String[]{"QUESID"},Join.LEFT_JOIN);
		query.addJoin(join4);
		
		query.setCriteria(new Criteria(new Column("SurveyTemplateToQuestionMap","TEMPLATEID"),tempID,QueryConstants.EQUAL));
		
		DataObject templateDO= DataAccessUtil.getInstance().get(query);
		logger.log(Level.FINE, "Template dataobject is "+templateDO);
		JSONObject tempObj = new JSONObject();
		Row tempRow = templateDO.getRow("Survey_Templates");
		tempObj.put("id",(Long)tempRow.get("TEMPLATEID"));
		tempObj.put("name",tempRow.get("NAME"));
		Long groupID=(Long)tempRow.get("TYPEID");
		if(groupID == 1 || groupID == 2 || groupID== 3){
			tempObj.put("criteria",SurveyUtil.getInstance().createTicketCriteria((Long)tempRow.get("QUERYID")));
		}
		else if(groupID==4){
			tempObj.put("criteria",SurveyUtil.getInstance().getPeriodicCriteria((Long)tempRow.get("QUERYID")));
		}
		tempObj.put("owner_id",(Long)tempRow.get("OWNERID"));
		tempObj.put("group_id",groupID);	
		tempObj.put("questions", SurveyUtil.getInstance().getQuestions(templateDO,"default",0));	//No I18N
		logger.log(Level.INFO, "template loaded is {0}", tempObj);
		return tempObj;
	}
	
	/**
	 * Loads the template row, reads its name before deleting it, and persists the deletion through
	 * update so the system log can still name it. A missing template gives a null row, and reading
	 * its name then fails.
	 */
	public void deleteTemplate(Long templateId) throws Exception{
			SelectQuery query = new SelectQueryImpl(new Table("Survey_Templates"));	//No I18N
			query.addSelectColumn(new Column("Survey_Templates","*"));	//No I18N
			query.setCriteria(new Criteria(new Column("Survey_Templates","TEMPLATEID"),templateId,QueryConstants.EQUAL));	//No I18N
			DataObject templateDO = DataAccessUtil.getInstance().get(query);
			Row templateRow = templateDO.getRow("Survey_Templates");
			String templateName = (String) templateRow.get("NAME");
			templateDO.deleteRow(templateRow);
			ResourcesUtil.getInstance().update(templateDO);
			HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey","Survey Template '"+templateName+" is deleted by "+HdServiceDeskUtil.getInstance().getUserName(),"",2,3);	//No I18N
	}
	
	/**
	 * Both IDs are required, since parseLong throws on null. The body is {"isSurveySent":true} or
	 * false, as reported by sendTicketSurvey.
	 */
	public ActionForward sendSurveyForRequest(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Long ticketID = Long.parseLong(request.getParameter("ticketID"));
		Long requesterID = Long.parseLong(request.getParameter("requesterID"));
		boolean isSurveySent = SurveyUtil.getInstance().sendTicketSurvey(ticketID,requesterID);		
		JSONObject responseObject = new JSONObject();
		responseObject.put("isSurveySent",isSurveySent); //No I18N
		response.setContentType("application/json");	//No I18N
		PrintWriter out = response.getWriter();	
		out.println(responseObject);
		return null;
	}
	
	/**
	 * The limit text is passed to updateSurveyUserCap unparsed, and the result is returned under
	 * the key "statuss" as written.
	 */
	public ActionForward updateUserCap(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String limit = request.getParameter("limit");
		boolean isUpdated = SurveyUtil.getInstance().updateSurveyUserCap(limit);		
		JSONObject responseObject = new JSONObject();
		responseObject.put("statuss",isUpdated); //No I18N
		response.setContentType("application/json");	//No I18N
		PrintWriter out = response.getWriter();	
		out.println(responseObject);
		return null;
	}	
}

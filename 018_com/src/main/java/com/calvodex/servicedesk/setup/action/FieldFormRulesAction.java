/*
 * Struts dispatch handlers for the rules attached to a template: listing, creating, editing,
 * saving, deleting, copying, enabling or disabling rules, and reading or updating a rule's script.
 * DispatchAction picks the handler method from a request parameter named in the action mapping.
 * View handlers put JSON data from WOTemplateUtil into request attributes and forward to "success"
 * or "execute". Text handlers write a plain-text body and return null, so no forward follows.
 * After a change, most handlers call addDataForListView to rebuild the list view. That method
 * reads the woUtil field, so each caller assigns woUtil first.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Vector;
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

public class FieldFormRulesAction extends DispatchAction {

	/**
	 * Used only for INFO-level entry, exit and failure messages; stack traces go to standard error
	 * through printStackTrace.
	 */
	private static final Logger LOGGER = Logger.getLogger(FieldFormRulesAction.class.getName());
	/**
	 * Instance field reassigned by the handlers and read by addDataForListView; it is null until a
	 * handler sets it, and addDataForListView would then fail inside its try and return false.
	 */
	private WOTemplateUtil woUtil = null;

	/**
	 * get all rules of a template
	 */
	public ActionForward getTemplateRules(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		// Every parameter is read raw: a missing or non-numeric templateId makes new Long throw,
		// and the catch below still lets the forward happen without the attributes.
		String templateId = request.getParameter("templateId");
		String module = request.getParameter("module");
		String userType = request.getParameter("userType");
		String operationType = request.getParameter("operationType");
		LOGGER.log(Level.INFO, "Inside Field Form Rules Action -->> Get Template Allowed Rules For Execution for template Id:: {0},module::  {1} , user:: {2} and operation :: {3}", new Object[]{templateId, module, userType, operationType});
		try {
			woUtil = WOTemplateUtil.getInstance();
			JSONObject ruleEventsData = woUtil.getTemplateRules(new Long(templateId), module, userType, operationType);
			// The view here gets the REVFIELDOBJECT part of the field JSON, while the other views
			// use FIELDOBJECT.
			JSONObject fieldObject = woUtil.getFieldJSON(module, new Long(templateId), request);

			request.setAttribute("rules", ruleEventsData);
			request.setAttribute("fields", fieldObject.getJSONObject("REVFIELDOBJECT"));
			request.setAttribute("resources", fieldObject.getJSONObject("RESOURCESOBJECT"));
			request.setAttribute("tasks", fieldObject.getJSONObject("TASKSOBJECT"));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Get Template Allowed Rules For Execution");
			e.printStackTrace();
		}
		LOGGER.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Get Template Allowed Rules For Execution");
		// Forwards to "execute", not "success", so this result is used by a different page than
		// the rule-setup views.
		return mapping.findForward("execute");
	}

	/**
	 * Get script code of a rule based on its rule Id
	 *
	 * @return Null
	 */
	public ActionForward getScript(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		// templateId and module are read but not used; only ruleId selects the row.
		String ruleId = request.getParameter("ruleId");
		String templateId = request.getParameter("templateId");
		String module = request.getParameter("module");
		LOGGER.log(Level.INFO, "Inside Field Form Rules Action -->> Get Script Code for Rule Id:: {0}", ruleId);
		try {
			woUtil = WOTemplateUtil.getInstance();
			Long ruleID = new Long(ruleId);
			Criteria ruleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleID, QueryConstants.EQUAL);

			// Reads the JSCODE column of the RuleData row whose RULEID matches.
			String scriptCode = (String) DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "JSCODE");

			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			// PrintWriter.print writes the text "null" when no script is stored, so the client
			// must treat that string as empty.
			out.print(scriptCode);
			out.close();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Get Script Code");
			e.printStackTrace();
		}
		LOGGER.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Get Script Code");
		// Returning null tells Struts the response is already written, so no page forward follows.
		return null;
	}

	/**
	 * get all rules in a particular event
	 */
	public ActionForward getRulesList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String templateId = request.getParameter("templateId");
		String module = request.getParameter("module");
		String ruleEvent = request.getParameter("ruleEvent");
		// Stays "RuleInfo" unless addDataForListView finds at least one rule and fills the list
		// data.
		String divToShow = "RuleInfo";
		LOGGER.log(Level.INFO, "Inside Field Form Rules Action -->> List Rules View for template Id:: {0},module::  {1} and ruleEvent:: {2}", new Object[]{templateId, module, ruleEvent});
		try {
			woUtil = WOTemplateUtil.getInstance();
			// With no event in the request, WOTemplateUtil chooses an event type for the template,
			// and that value is sent back to the view below.
			if (ruleEvent == null) {
				ruleEvent = woUtil.getValidEventType(new Long(templateId), module);
			}
			if (addDataForListView(request, module, templateId, ruleEvent)) {
				divToShow = "ListRules"; // sets data and displays the list rules div
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception Inside Field Form Rules Action -->> List Rules View");
			e.printStackTrace();
		}
		// These attributes are set even after an exception, so the page can still render its frame
		// with the ids it was given.
		request.setAttribute("TemplateId", templateId);
		request.setAttribute("Module", module);
		request.setAttribute("RuleEvent", ruleEvent);
		request.setAttribute("FieldFormRulesDiv", request.getParameter("FieldFormRulesDiv"));
		request.setAttribute("FieldFormDisplayTableId", divToShow);
		LOGGER.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> List Rules View");
		return mapping.findForward("success");
	}

	/**
	 * Creates new Rule page
	 */
	public ActionForward createRule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String templateId = request.getParameter("templateId");
		String module = request.getParameter("module");
		String ruleEvent = request.getParameter("ruleEvent");
		LOGGER.log(Level.INFO, "Inside Field Form Rules Action -->> Create New Rule for template Id:: {0},module::  {1} and ruleEvent:: {2}", new Object[]{templateId, module, ruleEvent});
		try {
			// Rule-building options and field data for the template are loaded; nothing is written
			// to the database here.
			JSONObject ruleDetailsJSON = (WOTemplateUtil.getInstance()).getRuleDetailsJSON(module, new Long(templateId));

			JSONObject fieldJSON = (WOTemplateUtil.getInstance()).getFieldJSON(module, new Long(templateId), request);

			request.setAttribute("Resources", fieldJSON.getJSONObject("RESOURCESOBJECT"));
			request.setAttribute("Tasks", fieldJSON.getJSONObject("TASKSOBJECT"));
			request.setAttribute("FieldDetails", fieldJSON.getJSONObject("FIELDOBJECT"));
			request.setAttribute("RuleCreationDetails", ruleDetailsJSON);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception Inside Field Form Rules Action -->> Create New Rule");
			e.printStackTrace();
		}
		request.setAttribute("TemplateId", templateId);
		request.setAttribute("Module", module);
		request.setAttribute("RuleEvent", ruleEvent);
		request.setAttribute("FieldFormRulesDiv", request.getParameter("FieldFormRulesDiv"));
		// "RuleDetails" makes the page show the rule editor instead of the list.
		request.setAttribute("FieldFormDisplayTableId", "RuleDetails");
		LOGGER.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Create New Rule");
		return mapping.findForward("success");
	}

	/**
	 * Save rule data to database; answers "ruleAlreadyExist" if the template
	 * already has a rule with the same name for the event.
	 */
	public ActionForward saveRuleData(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String templateId = request.getParameter("templateId");
		String module = request.getParameter("module");
		String ruleEvent = request.getParameter("ruleEvent");
		LOGGER.log(Level.INFO, "Inside Field Form Rules Action -->> Save Rule Data for template Id:: {0},module::  {1} and ruleEvent:: {2}", new Object[]{templateId, module, ruleEvent});
		// Falls back to "RuleInfo" when the save fails or the event has no rules left to list.
		String divToShow = "RuleInfo";
		try {
			woUtil = WOTemplateUtil.getInstance();
			JSONObject ruleObject = new JSONObject(request.getParameter("ruleData"));
			String scriptCode = request.getParameter("script");
			String ruleName = ruleObject.getString("RULENAME");
			// The event comes from the posted ruleData JSON and replaces the request parameter, so
			// the list shown afterwards is for the rule's own event.
			ruleEvent = ruleObject.getString("RuleEvent");
			// Stays null when the JSON has no RULEID, which the save and duplicate check receive
			// as the new-rule case.
			String ruleId = null;
			if (ruleObject.has("RULEID")) {
				ruleId = ruleObject.getString("RULEID");
			}
			// Maps the event name (RULETYPE) to its RULETYPEID, which the duplicate-name check
			// needs.
			Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, QueryConstants.EQUAL);
			Long ruleTypeID = (Long) DBUtilities.getInstance().getResultObject("RuleEventTypes", ruleTypeCrit, "RULETYPEID");
			// The duplicate check runs before any write; on a match the client gets the plain text
			// "ruleAlreadyExist" and null ends the request without a forward.
			if ((WOTemplateUtil.getInstance()).IsRuleExistWithSameName(new Long(templateId), module, ruleName, ruleTypeID, ruleId)) {
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print("ruleAlreadyExist");
				out.close();
				return null;
			}
			// The script comes as a separate "script" parameter and is passed next to the rule
			// JSON.
			woUtil.saveRuleData(ruleObject, templateId, module, scriptCode, ruleId);
			if (addDataForListView(request, module, templateId, ruleEvent)) {
				// RuleName is only set when the list view is shown.
				request.setAttribute("RuleName", ruleName);
				divToShow = "ListRules";
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Save Rule Data");
			e.printStackTrace();
		}
		request.setAttribute("TemplateId", templateId);
		request.setAttribute("Module", module);
		request.setAttribute("RuleEvent", ruleEvent);
		request.setAttribute("FieldFormRulesDiv", request.getParameter("FieldFormRulesDiv"));
		request.setAttribute("FieldFormDisplayTableId", divToShow);
		LOGGER.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Save Rule Data");
		return mapping.findForward("success");
	}

	/**
	 * Loads the data of a rule for editing
	 */
	public ActionForward editRule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String templateId = request.getParameter("templateId");
		String module = request.getParameter("module");
		String ruleEvent = request.getParameter("ruleEvent");
		String ruleId = request.getParameter("ruleId");
		LOGGER.log(Level.INFO, "Inside Field Form Rules Action -->> Get Rule Data For Editing(edit rule) for template Id:: {0},module::  {1} , ruleEvent :: {2} and rule Id :: {3}", new Object[]{templateId, module, ruleEvent, ruleId});
		try {
			woUtil = WOTemplateUtil.getInstance();
			Long ruleID = new Long(ruleId);
			JSONObject ruleJson = new JSONObject();
			// Rules come grouped by event name; getJSONArray throws if the template has no entry
			// for ruleEvent, and the catch then skips all the edit attributes.
			JSONObject rulesObject = woUtil.getRulesObject(module, templateId);
			JSONArray rulesArray = rulesObject.getJSONArray(ruleEvent);
			// Linear scan for the matching RULEID; if none matches, ruleJson stays an empty object
			// and the editor gets only the RuleEvent key added below.
			for (int i = 0; i < rulesArray.length(); i++) {
				JSONObject ruleObj = rulesArray.getJSONObject(i);
				Long rId = ruleObj.getLong("RULEID");
				if (ruleID.equals(rId)) {
					ruleJson = ruleObj;
					break;
				}
			}
			ruleJson.put("RuleEvent", ruleEvent);
			JSONObject ruleDetailsJSON = (WOTemplateUtil.getInstance()).getRuleDetailsJSON(module, new Long(templateId));
			request.setAttribute("RuleCreationDetails", ruleDetailsJSON);

			JSONObject fieldJSON = (WOTemplateUtil.getInstance()).getFieldJSON(module, new Long(templateId), request);

			request.setAttribute("Resources", fieldJSON.getJSONObject("RESOURCESOBJECT"));
			request.setAttribute("Tasks", fieldJSON.getJSONObject("TASKSOBJECT"));
			request.setAttribute("FieldDetails", fieldJSON.getJSONObject("FIELDOBJECT"));
			request.setAttribute("RuleData", ruleJson);
			// IsEdit and RuleId let the editor page tell an update from a new rule.
			request.setAttribute("IsEdit", true);
			request.setAttribute("RuleId", ruleId);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Get Rule Data For Editing(edit rule)");
			e.printStackTrace();
		}
		request.setAttribute("TemplateId", templateId);
		request.setAttribute("Module", module);
		request.setAttribute("RuleEvent", ruleEvent);
		request.setAttribute("FieldFormRulesDiv", request.getParameter("FieldFormRulesDiv"));
		request.setAttribute("FieldFormDisplayTableId", "RuleDetails");
		LOGGER.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Get Rule Data For Editing(edit rule)");
		return mapping.findForward("success");
	}

	/**
	 * delete selected rules
	 */
	public ActionForward deleteRule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String templateId = request.getParameter("templateId");
		String module = request.getParameter("module");
		String ruleEvent = request.getParameter("ruleEvent");
		// The "[]" suffix is the name the client gives the repeated rule id parameter.
		String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
		LOGGER.log(Level.INFO, "Inside Field Form Rules Action -->> Delete Selected Rules for template Id:: {0},module::  {1} , ruleEvent:: {2} and rule Ids :: {3}", new Object[]{templateId, module, ruleEvent, Arrays.toString(getRuleIdsArray)});
		String divToShow = "RuleInfo";
		try {
			woUtil = WOTemplateUtil.getInstance();
			Criteria rulesCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), getRuleIdsArray, QueryConstants.IN);
			// Rule names are read before the delete so the system log entry can still list them
			// afterwards; reversing these steps would log an empty list.
			Vector rulesVtr = DBUtilities.getInstance().getResultVector("RuleData", rulesCriteria, "RULENAME");
			ResourcesUtil.getInstance().getPersistenceRemote().delete(rulesCriteria);
			(WOTemplateUtil.getInstance()).populateFieldFormRuleSystemLog(module, new Long(templateId), "Selected rules deleted: " + rulesVtr.toString(), 2, 3, null, null);
			// After deletion the event may have no rules, and then the page falls back to
			// "RuleInfo".
			if (addDataForListView(request, module, templateId, ruleEvent)) {
				divToShow = "ListRules"; // sets data and displays the list rules div
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Delete Selected Rules");
			e.printStackTrace();
		}
		request.setAttribute("TemplateId", templateId);
		request.setAttribute("Module", module);
		request.setAttribute("RuleEvent", ruleEvent);
		request.setAttribute("FieldFormRulesDiv", request.getParameter("FieldFormRulesDiv"));
		request.setAttribute("FieldFormDisplayTableId", divToShow);
		LOGGER.log(Level.INFO, "Getting Out Of In Field Form Rules Action -->> Delete Selected Rules");
		return mapping.findForward("success");
	}

	/**
	 * copy selected rules to another template
	 *
	 * @return Null
	 */
	public ActionForward copyRules(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String module = request.getParameter("module");
		String templateId = request.getParameter("templateId");
		String ruleEvent = request.getParameter("ruleEvent");
		// tempId is the target template and templateId the source; both must parse as Long.
		String tempId = request.getParameter("tempId");
		String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
		LOGGER.log(Level.INFO, "Inside Field Form Rules Action -->> Copy Selected Rules To Another Template from template Id:: {0},module::  {1} , ruleEvent:: {2} to template Id :: {3} and rules Ids :: {4} , ", new Object[]{templateId, module, ruleEvent, tempId, Arrays.toString(getRuleIdsArray)});
		try {
			// The string returned by the copy is sent to the client unchanged as the response
			// body.
			String result = (WOTemplateUtil.getInstance()).CopyRulesArrayToTemplate(new Long(templateId), new Long(tempId), module, ruleEvent, getRuleIdsArray);
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(result);
			out.close();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Copy Selected Rules To Another Template");
			// Only this handler and updateScript report failure with status 500; the others
			// forward as usual after an exception.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace();
		}
		LOGGER.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Copy Selected Rules To Another Template");
		return null;
	}

	/**
	 * Enabling/disabling one or more rules in a template
	 */
	public ActionForward changeRulesStatus(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String templateId = request.getParameter("templateId");
		String module = request.getParameter("module");
		String ruleEvent = request.getParameter("ruleEvent");
		String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
		String status = request.getParameter("status");
		LOGGER.log(Level.INFO, "Inside Field Form Rules Action -->> Change Rules Status for template Id:: {0}, module::  {1}, ruleEvent:: {2} and RuleIds:: {3}", new Object[]{templateId, module, ruleEvent, Arrays.toString(getRuleIdsArray)});
		try {
			woUtil = WOTemplateUtil.getInstance();
			// Any status other than "enable" or "disable" changes nothing but still rebuilds the
			// list; a missing status throws a NullPointerException, which the catch handles.
			if (status.equals("enable")) {
				woUtil.changeStatusRulesArray(getRuleIdsArray, true);
			} else if (status.equals("disable")) {
				woUtil.changeStatusRulesArray(getRuleIdsArray, false);
			}
			// The return value is ignored: "ListRules" is shown even when no rules remain or the
			// rebuild fails.
			addDataForListView(request, module, templateId, ruleEvent);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Change Rules Status");
			e.printStackTrace();
		}
		request.setAttribute("TemplateId", templateId);
		request.setAttribute("Module", module);
		request.setAttribute("RuleEvent", ruleEvent);
		request.setAttribute("FieldFormRulesDiv", request.getParameter("FieldFormRulesDiv"));
		request.setAttribute("FieldFormDisplayTableId", "ListRules");
		LOGGER.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Change Rules Status");
		return mapping.findForward("success");
	}

	/**
	 * saves script code of a rule based on its rule Id
	 *
	 * @return Null
	 */
	public ActionForward updateScript(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String ruleId = request.getParameter("ruleId");
		LOGGER.log(Level.INFO, "Inside Field Form Rules Action -->> Update Script Code for Rule Id:: {0}", ruleId);
		try {
			String jsCode = request.getParameter("script");
			// Boolean.TRUE.equals treats a null result as a failure, so the client then gets
			// status 500 with no body.
			Boolean savedSuccessfully = (WOTemplateUtil.getInstance()).updateRuleScript(new Long(ruleId), jsCode);
			if (!Boolean.TRUE.equals(savedSuccessfully)) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return null;
			}
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print("success");
			out.close();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Update Script Code");
			e.printStackTrace();
		}
		LOGGER.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Update Script Code");
		return null;
	}

	/**
	 * this method for sets the data required to reflect the given event in listrules view jsp
	 *
	 * @return true or false
	 */
	public boolean addDataForListView(HttpServletRequest request, String module, String templateId, String ruleEvent)
	{
		try {
			// Reads woUtil, so a handler must have set it before calling this method.
			JSONObject templateEventRuleData = woUtil.getTemplateEventRulesJson(new Long(templateId), module, ruleEvent);
			// An event without rules returns false at once, and callers then show "RuleInfo"
			// instead of the list.
			if (templateEventRuleData.getJSONArray("rules").length() == 0) {//no rules for the event
				return false;
			} else { // fetch all the data for reflecting the rule in the view
				// The current user's id is passed when formatting dates, so date values appear in
				// that user's format.
				Long accountId = (ServiceDeskUtil.getInstance()).getUserId();
				JSONObject fieldObject = woUtil.getFieldJSON(module, new Long(templateId), request);
				JSONObject fieldDetails = fieldObject.getJSONObject("FIELDOBJECT");

				JSONArray rulesArray = templateEventRuleData.getJSONArray("rules");
				JSONArray newRulesArray = new JSONArray();
				// Each rule's criteria are copied into new arrays; criteria whose FIELDID is
				// missing from FIELDOBJECT, or whose type is not "date", pass through unchanged.
				for (int i = 0; i < rulesArray.length(); i++) {//traversing through the array of rule jsons
					JSONObject ruleData = rulesArray.getJSONObject(i);
					JSONArray criteriasArray = ruleData.getJSONArray("CRITERIAS");
					JSONArray newCriteiasArray = new JSONArray();
					for (int j = 0; j < criteriasArray.length(); j++) {//traversing through the array of all criterias in the rule
						JSONObject criteria = criteriasArray.getJSONObject(j);
						String fieldId = criteria.getString("FIELDID");
						if (fieldDetails.has(fieldId)) {
							JSONObject fieldDetail = fieldDetails.getJSONObject(fieldId);
							String type = fieldDetail.getString("TYPE");
							if (type.equals("date")) {
								JSONArray fieldValuesArray = criteria.getJSONArray("VALUES");
								// Only the first value is formatted: a date criterion with VALUES
								// ["123"] keeps VALUES and gains VALUES_DATE holding the formatted
								// string for 123; a non-numeric value throws and makes the method
								// return false.
								String value = fieldValuesArray.getString(0);
								String dateString = ServiceDeskUtil.getTimeAsString(accountId, new Long(value), null);
								JSONArray newFieldValuesArray = new JSONArray();
								newFieldValuesArray.put(dateString);
								criteria.put("VALUES_DATE", newFieldValuesArray); //setting json VALUES_DATE to the criteria
							}
						}
						newCriteiasArray.put(criteria);
					}
					ruleData.put("CRITERIAS", newCriteiasArray); // updates the criteria json with VALUES_DATE json
					newRulesArray.put(ruleData);
				}
				templateEventRuleData.put("rules", newRulesArray);

				// Lists the module's templates, with the current templateId passed in, to fill the
				// copy-to-template choices.
				JSONArray templates = woUtil.getAllTemplatesOfModule(module, templateId);

				request.setAttribute("Resources", fieldObject.getJSONObject("RESOURCESOBJECT"));
				request.setAttribute("Tasks", fieldObject.getJSONObject("TASKSOBJECT"));
				request.setAttribute("FieldDetails", fieldDetails);
				request.setAttribute("TemplateEventRules", templateEventRuleData);
				request.setAttribute("Templates", templates);

				// true only after all five attributes are set; any exception above falls through
				// to return false with some attributes possibly missing.
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

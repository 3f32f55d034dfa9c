/*
 * Serves the field and form rule setup screens. Each request handler reads module and template
 * parameters, applies role and license gates for that module, and then hands listing, saving,
 * deleting, copying, retyping, enabling and script edits to WOTemplateUtil. It writes the result
 * as a JSON or plain-text body on the response. ruleList assembles the full editor payload and is
 * shared by NewRuleList, which streams it as JSON, and getRulesList, which copies it into request
 * attributes for a view. The woUtil field is set from WOTemplateUtil.getInstance() by ruleList,
 * saveRuleData and changeRulesStatus, and saveRule reads it, so saveRule depends on one of those
 * having run first.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers share the (mapping, form, request, response) signature. A null return is used once the
 * handler has written its own body, or has chosen to write nothing.
 */
public class FieldFormRulesAction   {

    private static Logger logger = Logger.getLogger(FieldFormRulesAction.class.getName());

    /**
     * Stays null until ruleList, saveRuleData or changeRulesStatus assigns
     * WOTemplateUtil.getInstance() to it. saveRule dereferences it without a check, so calling
     * saveRule on a fresh instance throws NullPointerException.
     */
    private WOTemplateUtil woUtil = null;

    /**
     * Checks licensing only, never roles. It acts only when ServiceDeskUtil.isSCPLicense() holds,
     * and in every other case it returns null without touching the request.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                HttpServletResponse response) throws Exception {       
       if(ServiceDeskUtil.isSCPLicense()){
			String module = request.getParameter("module");
			// Example: module "INCIDENT" with AutomationBundle disabled is refused, and
			// "PAGESCRIPT" is refused only when page scripts are off, whatever the
			// AutomationBundle state. A null module matches none of the equals tests and passes.
			if((!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle") && ("INCIDENT".equals(module) || "SERVICE".equals(module)))||("PAGESCRIPT".equals(module)&&!ServiceDeskUtil.getInstance().isPageScriptEnabled())){
			// The ErrorMsg attribute is set before forwarding, so the AuthError target can show
			// the reason.
			request.setAttribute("ErrorMsg", "Under-licensed to perform this operation");
			return mapping.findForward("AuthError");
		}
		}
		return null;
    }

    /**
     * Sends the whole editor payload as a JSON attachment. ruleList builds the object,
     * sampleScript adds the "sampleScript" array, and then a user-audit entry records the list
     * action. Any exception is logged at INFO and the success forward is still returned, including
     * after the body has already been written.
     */
    public ActionForward NewRuleList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            String module = request.getParameter("module");
            // Role gates: PAGESCRIPT needs SDAdmin, INCIDENT needs IncidentRequestConfig and
            // SERVICE needs ServiceRequestConfig. Each failing gate returns AuthError before any
            // data is read.
            if(("PAGESCRIPT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))){
                    return mapping.findForward("AuthError");
                }

			if("INCIDENT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig"))){
				return mapping.findForward("AuthError");
			}

			if(("SERVICE".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")))){
				return mapping.findForward("AuthError");
			}

			// A change module is refused only when the user lacks SDAdmin and ChangeModule is also
			// disabled. For example, a non-admin passes while ChangeModule is enabled. ruleList
			// separately stops building when ChangeModule is disabled.
			if("change".equalsIgnoreCase(module) && (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")))){
				return mapping.findForward("AuthError");
			}
 
            // ruleList never throws. On an internal failure it returns whatever keys it had
            // already added, so a partial object can be sent here.
            JSONObject allDataJson = ruleList(request);
            // Returns an empty array when the configuration file cannot be read or parsed, so the
            // payload always carries a "sampleScript" array.
            JSONArray sampleScript = sampleScript(response);
            allDataJson.put("sampleScript", sampleScript);
            response.setContentType("application/json; charset=UTF-8");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            PrintWriter out = response.getWriter();
            out.print(allDataJson);
            out.close();
            // The audit entry is built after the writer is closed, so an audit failure is only
            // logged and does not change the body already sent.
            JSONObject userAudit = new JSONObject();
            userAudit.put("action", "list");
            userAudit.put("module", "ffr");
            // sub_module is lower-cased, with "cm" (compared case-insensitively) getting no
            // underscore. "CM" gives "cmffr", while "INCIDENT" gives "incident_ffr".
            userAudit.put("sub_module",
                    module.equalsIgnoreCase("cm") ? module.toLowerCase() + "ffr" : module.toLowerCase() + "_ffr");
            UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> rule List");
        }
        return mapping.findForward("success");
    }

    /**
     * Reads sample_script.json from a conf directory, parses it, and returns its "sample_scripts"
     * array. A missing file, unparsable text or absent key is logged and yields an empty
     * JSONArray. The response argument is not read.
     */
    public JSONArray sampleScript(HttpServletResponse response) {
        JSONArray sampleScriptArray = new JSONArray();
        try {
            String JsonFileName = "sample_script.json";
            // The path is resolved from the JVM working directory, one level up and then into
            // conf. A working directory of /opt/app/bin gives
            // /opt/app/bin/../conf/sample_script.json.
            String  simpleScriptConf = System.getProperty("user.dir") + File.separator +".."+ File.separator +"conf"+File.separator+JsonFileName;
            String sampleScripts = CommonUtil.getInstance().readFile(simpleScriptConf, false);
            JSONObject simpleScriptJsonObject = new JSONObject(sampleScripts);
            sampleScriptArray = simpleScriptJsonObject.getJSONArray("sample_scripts");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> Sample Script");
        }
        return sampleScriptArray;
    }

    /**
     * Applies the same role and change gates as NewRuleList, then writes only the sample-script
     * array, with content type text/json. Failures are logged and leave the body empty.
     */
    public ActionForward getSampleScript(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            String module = request.getParameter("module");
            if(("PAGESCRIPT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))){
                return mapping.findForward("AuthError");
			}

			if("INCIDENT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig"))){
				return mapping.findForward("AuthError");
			}

			if("SERVICE".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig"))){
				return mapping.findForward("AuthError");
			}

			// The grouping differs from NewRuleList, but the condition is the same: refusal needs
			// a change module, no SDAdmin role and ChangeModule disabled.
			if(("change".equalsIgnoreCase(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) ){
				return mapping.findForward("AuthError");
			}
            JSONArray sampleScriptArray = sampleScript(response);
            response.setContentType("text/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            PrintWriter out = response.getWriter();
            out.print(sampleScriptArray);
            out.close();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> getSampleScript");
        }
        return mapping.findForward(null);
    }

    /**
     * Returns the rules of one event for a template, wrapped in a list envelope with
     * "list_info.row_count", "response_status" and "fafr_list". ruleType names the event key
     * inside the rules object, such as "onform_load".
     */
    public ActionForward setTemplateRules(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            String templateId = request.getParameter("templateId");
            String module = request.getParameter("module");
            if(("PAGESCRIPT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))){
                return mapping.findForward("AuthError");
            }

			if("INCIDENT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig"))){
				return mapping.findForward("AuthError");
			}

			if("SERVICE".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig"))){
				return mapping.findForward("AuthError");
			}

			if(("change".equalsIgnoreCase(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) ){
				return mapping.findForward("AuthError");
			}
 
            String ruleType = request.getParameter("ruleType");
            String rulesRequired = request.getParameter("rulesRequired");
            // Without a rulesRequired parameter, only the template's own rules are fetched.
            if (rulesRequired == null) {
                rulesRequired = "templateSpecific";
            }
            // getTemplateRules returns an empty object when the lookup fails. The
            // getJSONArray(ruleType) call below then throws, is caught, and nothing is written; a
            // ruleType missing from the rules object ends the same way.
            JSONObject newRulesObject = getTemplateRules(null, module, templateId, rulesRequired);
            JSONObject ruleData = new JSONObject();
            JSONObject response_status = new JSONObject();
            response_status.put("status", "success");
            response_status.put("messages", setResponceStatus());
            JSONObject list_info = new JSONObject();
            // row_count is the length of the same array placed under fafr_list, so the two always
            // agree.
            list_info.put("row_count", newRulesObject.getJSONArray(ruleType).length());
            ruleData.put("list_info", list_info);
            ruleData.put("response_status", response_status);
            ruleData.put("fafr_list", newRulesObject.getJSONArray(ruleType));
            response.setContentType("text/json; charset=UTF-8");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            PrintWriter out = response.getWriter();
            out.print(ruleData);
            out.close();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> setTemplateRules");
        }
        return mapping.findForward(null);
    }

    /**
     * Thin wrapper over WOTemplateUtil.getRulesObject with the "get_rules" operation. fieldDetails
     * is not read. Any exception is logged and an empty JSONObject is returned instead.
     */
    public JSONObject getTemplateRules(JSONObject fieldDetails, String module, String templateId, String rulesRequired) {
        JSONObject newRulesObject = new JSONObject();
        try {
            newRulesObject = WOTemplateUtil.getInstance().getRulesObject(module, templateId, "get_rules", rulesRequired);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> getTemplateRules");
        }
        return newRulesObject;
    }

    /**
     * Builds a one-element array holding a fixed success message object, with status_code given as
     * the string "200". A fresh array is built on every call.
     */
    public JSONArray setResponceStatus() throws JSONException {
        JSONArray result = new JSONArray();
        try {
            JSONObject message = new JSONObject();
            message.put("message", "successFully featched");
            message.put("status_code", "200");
            message.put("type", "success");
            result.put(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Loads the global rules for the module and template and reports true when any of onform_load,
     * onfield_change or onform_submit is non-empty. For example, empty onform_load with two
     * onfield_change rules gives true. If one of the three keys is missing, getJSONArray throws
     * first and the result stays false.
     */
    public Boolean hasGlobalRules(String module, String templateId) {
        Boolean hasGlobalRules = false;
        try {
            JSONObject rulesObject = WOTemplateUtil.getInstance().getRulesObject(module, templateId, "get_rules", "global");
            if (rulesObject.getJSONArray("onform_load").length() > 0 || rulesObject.getJSONArray("onfield_change").length() > 0
                    || rulesObject.getJSONArray("onform_submit").length() > 0) {
                hasGlobalRules = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> hasGlobalRules");
        }
        return hasGlobalRules;
    }

    /**
     * Builds the editor payload for one module and template. It stores the request in
     * SDPThreadLocal for the WOTemplateUtil lookups and removes it again in finally. Exceptions
     * end population partway: keys already added stay, and the partial object is returned rather
     * than thrown, so callers must cope with missing keys.
     */
    public JSONObject ruleList(HttpServletRequest request) {
        JSONObject allDataJson = new JSONObject();
        String templateId = request.getParameter("templateId");
        String module = request.getParameter("module");
        String rulesRequired = request.getParameter("rulesRequired");
        // The default rulesRequired is template-specific, but for PAGESCRIPT the next check forces
        // "all" whatever the parameter says.
        if (rulesRequired == null) {
            rulesRequired = "templateSpecific";
        }
        if ("PAGESCRIPT".equals(module)) {
            rulesRequired = "all";
        }
        try {
			// This exception is caught below, so a change module without ChangeModule yields an
			// empty payload.
			if("change".equalsIgnoreCase(module) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
				throw new Exception("License Error : Change module is not enabled");
			}
			// The request is placed in a map under "locale" and set on the thread before any
			// WOTemplateUtil call. The finally block removes it so a pooled thread does not keep
			// this request.
			HashMap locale = new HashMap();
			locale.put("locale",request);
			SDPThreadLocal.set(locale);
			woUtil = WOTemplateUtil.getInstance();
			JSONObject fieldObject = new JSONObject();
            // Global mode reads fields for template -1. Otherwise templateId is parsed with new
            // Long, so a null or non-numeric id throws NumberFormatException and ends population.
            if("global".equals(rulesRequired)){
                fieldObject = woUtil.getFieldJSON(module, -1L, request);
            }
            else{
			    fieldObject =  woUtil.getFieldJSON(module, new Long(templateId), request);
            }
			// optJSONObject returns null for an absent key. Putting a null value into an org.json
			// object removes that key, so such sections are simply left out of the payload.
			JSONObject fieldDetails = fieldObject.optJSONObject("FIELDOBJECT");
			JSONObject loginDetails = fieldObject.optJSONObject("LOGINDETAILS");
            JSONObject requesterDetails = fieldObject.optJSONObject("REQUESTERDETAILS");

            JSONObject newRulesObject = getTemplateRules(fieldDetails, module, templateId, rulesRequired);
            SDPThreadLocal.set(locale);
            Boolean hasGlobalRules = false;
            // Only a template-specific request for a real template checks for global rules. With
            // templateId "-1" or another rulesRequired value, hasGlobalRules stays false.
            if("templateSpecific".equals(rulesRequired) && !"-1".equals(templateId)){
                hasGlobalRules = hasGlobalRules(module, templateId);
            }

            JSONArray templates = new JSONArray();
            // Release templates come from the release cache rather than woUtil. Each entry is
            // reduced to VALUE and TITLE and grouped under one "Release Templates" category; for
            // example, TEMPLATE_ID 5 with NAME "Hotfix" becomes VALUE 5, TITLE "Hotfix".
            if("RELEASE".equals(module)) {
                JSONArray templateArr = ReleaseAdminUtil.getInstance().getAllReleaseTemplateDetailsFromCache();
                JSONArray modifiedTemplateArr = new JSONArray();
                for (int i = 0; i < templateArr.length(); i++) {
                    JSONObject jsonObject = templateArr.getJSONObject(i);
                    JSONObject filteredObject = new JSONObject();
                    filteredObject.put("VALUE", jsonObject.get("TEMPLATE_ID"));
                    filteredObject.put("TITLE", jsonObject.get("NAME"));
                    modifiedTemplateArr.put(filteredObject);
                }
                templates.put(new JSONObject()
                        .put("CATEGORY", "Release Templates")
                        .put("TEMPLATES", modifiedTemplateArr));
            }
            else{
                templates = woUtil.getAllTemplatesOfModule(module, templateId);
            }
           
            // These three lookups parse templateId again, even in global mode, so the request must
            // still carry a numeric templateId for the payload to go past this point.
            JSONArray inactiveTemplates = woUtil.getInactiveTemplatesOfModule(module);
            JSONObject ruleDetailsJSON = woUtil.getRuleDetailsJSON(module, new Long(templateId));
            JSONObject tasksObj = woUtil.getTemplateTaskJSON(new Long(templateId));
			JSONObject checklistsObj = new JSONObject();
			JSONObject resourcesObj = new JSONObject();
            // Resources are collected only for modules other than change, CM and release, outside
            // global mode and for a real template. IMAGE_TOKEN is dropped, and every other value
            // must be a JSON object or getJSONObject throws.
            if(!("change".equalsIgnoreCase(module) ||"CM".equalsIgnoreCase(module) || "release".equalsIgnoreCase(module)) && !"global".equals(rulesRequired) && !"-1".equals(templateId)){
				JSONObject resObj = woUtil.getTemplateResourcesJSON(new Long(templateId));
				Iterator resourceItr = resObj.keys();
				while(resourceItr.hasNext()){
					String key = (String)resourceItr.next();
					if(!"IMAGE_TOKEN".equals(key)){
						resourcesObj.put(key, resObj.getJSONObject(key));
					}
				}

			}
			// Checklists apply only to incident and service modules (case-insensitive) on a real
			// template. They are keyed by id as a string, so id 42 named "Onboarding" becomes
			// "42": "Onboarding". A null or empty array leaves the object empty.
			if(("INCIDENT".equalsIgnoreCase(module) || "SERVICE".equalsIgnoreCase(module)) && !"global".equals(rulesRequired) && !"-1".equals(templateId)){
				JSONArray checklistsArray = ChecklistUtil.getInstance().getTemplateChecklists(new Long(templateId));
				if(checklistsArray != null && checklistsArray.length() > 0){
					for(int clIt = 0;clIt < checklistsArray.length(); clIt++){
						JSONObject clObj = checklistsArray.getJSONObject(clIt);
						checklistsObj.put(String.valueOf(clObj.getLong("id")), clObj.getString("name"));
					}
				}
			}
            // These key names become request attribute names in getRulesList, so renaming one
            // changes what the view receives.
            allDataJson.put("RuleCreationDetails", ruleDetailsJSON);
            allDataJson.put("FieldDetails", fieldDetails);
            allDataJson.put("Resources", resourcesObj);
			allDataJson.put("Tasks", tasksObj);
			allDataJson.put("Checklists", checklistsObj);
            allDataJson.put("TemplateEventRules", newRulesObject);
            allDataJson.put("Templates", templates);
            allDataJson.put("InactiveTemplates", inactiveTemplates);
            allDataJson.put("RequesterDetails", requesterDetails);
            allDataJson.put("LoginDetails", loginDetails);
            allDataJson.put("TemplateId", templateId);
            allDataJson.put("Module", module);
            allDataJson.put("hasGlobalRules", hasGlobalRules);
            // Global field details are added for any real template outside the CM module.
            // getJSONObject throws when FIELDOBJECT is absent, and that ends population before
            // response_status and FieldFormRulesDiv are added.
            if(!"-1".equals(templateId) && !module.equals("CM")){
                JSONObject globalFieldObject =  woUtil.getFieldJSON(module, -1L, request);
                JSONObject globalFieldDetails = globalFieldObject.getJSONObject("FIELDOBJECT");
                allDataJson.put("GlobalFieldDetails", globalFieldDetails);
            }
            JSONObject response_status = new JSONObject();
            response_status.put("status", "success");
            response_status.put("messages", setResponceStatus());
            allDataJson.put("response_status", response_status);
            // The FieldFormRulesDiv parameter is passed through XSSEncoder's escaping before it
            // goes into the payload.
            allDataJson.put("FieldFormRulesDiv", XSSEncoder.getInstance().getEscapedString(request.getParameter("FieldFormRulesDiv")));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> List Rules View");
            e.printStackTrace();
        }finally{
            // Runs on success and on failure, pairing with the set call at the start of the try
            // block.
            SDPThreadLocal.remove();
        }
        return allDataJson;
    }

    /**
     * Page variant of NewRuleList: after the same gates, it copies every key of the ruleList
     * payload into a request attribute and forwards to success. TemplateId, Module and
     * FieldFormRulesDiv are set after the try, so they reach the view even when ruleList returns a
     * partial object.
     */
    public ActionForward getRulesList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        String templateId = request.getParameter("templateId");
        String module = request.getParameter("module");
        logger.log(Level.FINE, "Inside Field Form Rules Action -->> List Rules View for template Id:: {0},module::  {1}",
                new Object[] { templateId, module });
        try {
            if(("PAGESCRIPT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))){
                return mapping.findForward("AuthError");
            }

			if("INCIDENT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig"))){
				return mapping.findForward("AuthError");
			}

			if(("SERVICE".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")))){
				return mapping.findForward("AuthError");
			}

			if("change".equalsIgnoreCase(module) && (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")))){
				return mapping.findForward("AuthError");
			}

            JSONObject allDataJson = ruleList(request);
            Iterator<String> keys = allDataJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Attribute values keep their org.json types, such as JSONObject, JSONArray,
                // Boolean or String, so the view has to read them as such.
                request.setAttribute(key, allDataJson.get(key));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> List Rules View");
        }
        // These overwrite the same keys copied from the payload, using the raw parameters, and the
        // escaped div value is computed again the same way.
        request.setAttribute("TemplateId", templateId);
        request.setAttribute("Module", module);
        request.setAttribute("FieldFormRulesDiv", XSSEncoder.getInstance().getEscapedString(request.getParameter("FieldFormRulesDiv")));
        logger.log(Level.FINE, "Getting Out Of Field Form Rules Action -->> List Rules View");
        return mapping.findForward("success");
    }

    /**
     * Treats templateId as a custom module id and returns one of four codes; the module argument
     * is not read. Retirement is checked first, so a retired module reports "retired_module" even
     * when Custom_Modules is disabled. Any exception, such as a non-numeric id, gives
     * "wrong_parameters". Callers accept only "not_retired".
     */
    public String customModuleRestrictions(String templateId, String module) {
        try{
            SDModule moduleDetail = SDModuleUtil.getModuleDetails(Long.parseLong(templateId));
            Boolean isCMEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Custom_Modules");
            if (CustomModuleUtil.getStatusName(moduleDetail.getStatusId()).equals("retired")) {
                return "retired_module";
            } else if(isCMEnabled) {
                return "not_retired";
            } else {
                return "custom_module_disabled";
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting module status in retiredModule");
            e.printStackTrace();
            return "wrong_parameters";
        }
    }

    /**
     * Returns only the FIELDOBJECT section of fieldObject and throws JSONException when it is
     * absent. module, templateId and request are not read.
     */
    public JSONObject getTemplateFieldJSON(String module, String templateId, JSONObject fieldObject, HttpServletRequest request) throws Exception{
		return fieldObject.getJSONObject("FIELDOBJECT");
    }

    /**
     * Saves one rule from a POST. The outer test accepts any letter case, and the inner one
     * requires exactly "POST". Checks run in a fixed order: roles, event, user type, rule type,
     * template list, template existence, helpdesk status, actions, custom module, then duplicate
     * name. Each failure writes {"error": code} and returns null, most of them with status 400.
     * Otherwise the rule is saved through saveRule, and for CHANGE the stored rule is echoed back.
     */
    public ActionForward saveRuleData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        if ("post".equalsIgnoreCase(request.getMethod().toString())) {
            String templateId = request.getParameter("templateId");
            String module = request.getParameter("module");
            String ruleEvent = request.getParameter("ruleEvent");
            logger.log(Level.FINE,
                    "Inside Field Form Rules Action -->> Save Rule Data for template Id:: {0},module::  {1} and ruleEvent:: {2}",
                    new Object[] { templateId, module, ruleEvent });
            try {
			if(("PAGESCRIPT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))){
				return mapping.findForward("AuthError");
			}

			if("INCIDENT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig"))){
				return mapping.findForward("AuthError");
			}

			if(("SERVICE".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")))){
				return mapping.findForward("AuthError");
			}

			// A method such as "post" in lower case passes the outer case-insensitive test but is
			// refused here.
			if (!("POST".equals(request.getMethod()))) {
				return mapping.findForward("AuthError");
			}

			if("change".equalsIgnoreCase(module) && (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")))){
				return mapping.findForward("AuthError");
			}
                    
                woUtil = WOTemplateUtil.getInstance();
                JSONObject ruleJson = new JSONObject();
                JSONObject resultJson = new JSONObject();
                // ruleData must parse as JSON and carry RULENAME. Otherwise the exception is
                // caught before any writer is opened, and the response stays empty.
                JSONObject ruleObject = new JSONObject(request.getParameter("ruleData"));
                String scriptCode = request.getParameter("script");
                String ruleName = ruleObject.getString("RULENAME");
                String ruleId = null;
                // The number of ACTIONS entries drives the no_actions check further down.
                int ruleArrLen =  (ruleObject.get("ACTIONS").toString() != "null") ? ruleObject.getJSONArray("ACTIONS").length() : 0;

                boolean isDemo = SDDataManager.getInstance().isDemoBuild();
                // Scripts are restricted in demo builds
                if (isDemo && !"".equals(scriptCode)) {
                    resultJson.put("error","demo_build");
                }

                if (ruleObject.has("RULEID")) {
                    ruleId = ruleObject.getString("RULEID");
                }
                
                // Headers are set before validation, so every error below is sent as a JSON
                // attachment.
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=response.json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();

                String ruleTemplateId = templateId;
                // A RuleEvent holding JSON null gives 400 with {"error":"invalid_event"}. An
                // absent RuleEvent key makes get throw, which is caught, and nothing is printed.
                if(ruleObject.get("RuleEvent").toString() == null || ruleObject.get("RuleEvent").toString().equals("null")) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    request.setAttribute("message","invalid_event");
                    resultJson = new JSONObject();
                    resultJson.put("error","invalid_event");
                    out.print(resultJson);
                    out.close();
                    return null;
                }
                ruleEvent = ruleObject.getString("RuleEvent");
                // Looks up the numeric rule type id whose RULETYPE column matches the event name.
                // The id feeds the duplicate-name check.
                Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, 0);
                Long ruleTypeID = (Long) DBUtilities.getInstance().getResultObject("RuleEventTypes", ruleTypeCrit, "RULETYPEID");
                
                // ruleTemplateId is used for the duplicate check and for the CHANGE echo. It keeps
                // the request template only when RULETYPE equals the integer 1; any other type
                // scopes it to -1.
                if(!ruleObject.get("RULETYPE").equals(1)){
                    ruleTemplateId = "-1";
                }

                // Only the presence of USERTYPE is checked here, not its value.
                if(ruleObject.get("USERTYPE").toString() == null || ruleObject.get("USERTYPE").toString().equals("null")) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    request.setAttribute("message","invalid_user_type");
                    resultJson = new JSONObject();
                    resultJson.put("error","invalid_user_type");
                    out.print(resultJson);
                    out.close();
                    return null;
                }

                // RULETYPE is compared by string form against "1", "2" and "3". A numeric 2 passes
                // as "2", while 4 gives 400 with invalid_rule_type.
                JSONArray rule_types = new JSONArray("[\"1\", \"2\", \"3\"]");
                if((!rule_types.toList().contains(ruleObject.get("RULETYPE").toString())) || ruleObject.get("RULETYPE").toString() == null || ruleObject.get("RULETYPE").toString().equals("null")) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    request.setAttribute("message","invalid_rule_type");
                    resultJson = new JSONObject();
                    resultJson.put("error","invalid_rule_type");
                    out.print(resultJson);
                    out.close();
                    return null;
                }

                // TEMPLATEIDS is parsed again from its string form into an array. An empty array
                // gives 400 with no_templates.
                JSONArray templateArr = (ruleObject.get("TEMPLATEIDS").toString() != "null") ? new JSONArray(ruleObject.get("TEMPLATEIDS").toString()) : new JSONArray();
                if(templateArr.length() == 0) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    request.setAttribute("message","no_templates");
                    resultJson = new JSONObject();
                    resultJson.put("error","no_templates");
                    out.print(resultJson);
                    out.close();
                    return null;
                }

                // A list holding only null, such as [null], is treated the same as an empty one.
                if((templateArr.length() ==1) && (templateArr.get(0).toString().equals("null"))){
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    request.setAttribute("message","no_templates");
                    resultJson = new JSONObject();
                    resultJson.put("error","no_templates");
                    out.print(resultJson);
                    out.close();
                    return null;
                }

            
                // A RULETYPE of integer 3 skips template checking. Otherwise incident and service
                // ids must exist as request templates, release ids must be in the release cache,
                // and other modules are not checked. Ids go through Long.parseLong, so a
                // non-numeric id throws into the catch.
                if ( (templateArr.length() > 0) && !ruleObject.get("RULETYPE").equals(3)) {
                    JSONObject obj;
                    JSONArray releaseTemplateArr = new JSONArray();
                    // Release templates are validated against the cached template list
                    if (module.equalsIgnoreCase("release")) {
                        // The release cache is fetched once, before the loop, and reused for every
                        // id.
                        releaseTemplateArr = ReleaseAdminUtil.getInstance().getAllReleaseTemplateDetailsFromCache();
                    }
                    for (int i = 0; i < templateArr.length(); i++) {

                        // If Module is Incident or service
                        if (module.equalsIgnoreCase("incident") || module.equalsIgnoreCase("service")) {
                            if (!woUtil.isRequestTemplateIdExists(Long.parseLong(templateArr.get(i).toString()))) {
                                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                                request.setAttribute("message","invalid_template");
                                resultJson = new JSONObject();
                                resultJson.put("error","invalid_template");
                                out.print(resultJson);
                                out.close();
                                return null;
                            }
                        } 

                        // If module is Release
                        else if (module.equalsIgnoreCase("release")) {
                            // Linear search of the cached templates. For ids [7, 9] against a
                            // cache that holds only 7, id 9 is not found and invalid_template is
                            // returned.
                            boolean found = false;
                            // cache validation
                            for (int j = 0; j < releaseTemplateArr.length(); j++) {
                                obj = releaseTemplateArr.getJSONObject(j);
                                if (obj.has("TEMPLATE_ID")
                                        && obj.getLong("TEMPLATE_ID") == Long.parseLong(templateArr.get(i).toString())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                                request.setAttribute("message","invalid_template");
                                resultJson = new JSONObject();
                                resultJson.put("error","invalid_template");
                                out.print(resultJson);
                                out.close();
                                return null;
                            }
                        }
                    }
                }
                // A retired or license-expired helpdesk gets the localized restriction message,
                // with no status code set. Writing to "error" replaces any demo_build marker.
                if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
					resultJson.put( "error", ResourcesUtil.getInstance().getResourceBundle(request).getString("mdh.restricted.portals.cud.msg") );
					out.print(resultJson);
					out.close();
					return null;
				}
                // No actions gives 400 with no_actions. resultJson is reused here, so its "error"
                // key takes this value.
                if(ruleArrLen == 0) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    request.setAttribute("message","no_actions");
                    resultJson.put("error","no_actions");
					out.print(resultJson);
					out.close();
                    return null;
                }

                
                // For CM, templateId is checked as a custom module id. Any code other than
                // "not_retired" is returned as the error, with no status code set.
                if(module.equals("CM")){
                    String restrictionResult = customModuleRestrictions(templateId, module);
                    if ("retired_module".equals(restrictionResult) || "wrong_parameters".equals(restrictionResult) || "custom_module_disabled".equals(restrictionResult))
                    {
						resultJson.put( "error", restrictionResult);
						out.print(resultJson);
						out.close();
						return null;
                    }
                }
                
                // The duplicate check is scoped by ruleTemplateId, module, rule name, rule type id
                // and the rule's own id.
                boolean isRuleExist = WOTemplateUtil.getInstance().IsRuleExistWithSameName(Long.parseLong(ruleTemplateId), module, ruleName, ruleTypeID, ruleId);
                if (isRuleExist || (isDemo && !"".equals(scriptCode))) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    request.setAttribute("message","duplicate");
                    resultJson.put("result", "failure");
					resultJson.put("output", "duplicate");
                } else {
                    // saveRule uses woUtil, which was assigned at the top of this try block.
                    Long ruleid = saveRule(request, ruleObject, templateId, module, scriptCode, ruleId);

                        resultJson.put("result", "success");
                        ruleJson = new JSONObject();
						JSONObject rulesObject = new JSONObject();
                        // For CHANGE, all rules of the scoped template are read back and the one
                        // whose RULEID equals the saved id is returned as a JSON string. For
                        // example, saved id 120 selects the entry with RULEID 120. If none
                        // matches, "{}" is sent.
                        if (module.equalsIgnoreCase("CHANGE")) {
                            rulesObject = woUtil.getRulesObject(module, ruleTemplateId, "get_rules", "all");
							JSONArray rulesArray = rulesObject.getJSONArray(ruleEvent);
							for (int i = 0; i < rulesArray.length(); i++) {
								JSONObject ruleObj = rulesArray.getJSONObject(i);
								Long rId = ruleObj.getLong("RULEID");
								if (ruleid.equals(rId)) {
									ruleJson = ruleObj;
									break;
								}
							}
							resultJson.put("ruleData", ruleJson.toString());
                        }
						ServiceDeskUtil.getInstance().getUserId();
                }
                // One write covers both the duplicate branch and the success branch.
                out.print(resultJson);
                out.close();
            } catch (Exception e) {
                // Exceptions leave the response without a body. The method still returns null.
                logger.log(Level.INFO,
                        "Exception in saving rule, getting Out Of Field Form Rules Action -->> Save Rule Data");
                e.printStackTrace();
            }
            logger.log(Level.FINE, "Getting Out Of Field Form Rules Action -->> Save Rule Data");
        }
        return null;
    }

    /**
     * Deletes the selected rules after the POST, role, helpdesk and custom-module checks. Rule
     * names are written to the field-form-rule system log before the rows are removed, and the
     * page-script file is rebuilt afterwards for PAGESCRIPT. On success the body is
     * {"result":"success"}; exceptions are logged and nothing is written.
     */
    public ActionForward deleteRule(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        if ("post".equalsIgnoreCase(request.getMethod().toString())) {

            String templateId = request.getParameter("templateId");
            String module = request.getParameter("module");
            String ruleEvent = request.getParameter("ruleEvent");
            String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
            JSONObject resultObject = new JSONObject();
            logger.log(Level.FINE,
                    "Inside Field Form Rules Action -->> Delete Selected Rules for template Id:: {0},module::  {1} , ruleEvent:: {2} and rule Ids :: {3}",
                    new Object[] { templateId, module, ruleEvent, getRuleIdsArray.toString() });
                    
            try {
			if(("PAGESCRIPT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))){
				return mapping.findForward("AuthError");
			}

			if("INCIDENT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig"))){
				return mapping.findForward("AuthError");
			}

			if(("SERVICE".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")))){
				return mapping.findForward("AuthError");
			}

			if (!("POST".equals(request.getMethod()))) {
				return mapping.findForward("AuthError");
			}

			if("change".equalsIgnoreCase(module) && (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")))){
				return mapping.findForward("AuthError");
			}

                if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
                    response.setContentType("application/json");
                    response.setHeader("Content-Disposition", "attachment; filename=response.json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(new JSONObject().put("error", ResourcesUtil.getInstance().getResourceBundle(request).getString("mdh.restricted.portals.cud.msg")));
                    out.close();
                    return null;
                }

                if(module.equals("CM")){
                    String restrictionResult = customModuleRestrictions(templateId, module);
                    if ("retired_module".equals(restrictionResult) || "wrong_parameters".equals(restrictionResult) || "custom_module_disabled".equals(restrictionResult))
                    {
                        response.setContentType("application/json");
                        response.setHeader("Content-Disposition", "attachment; filename=response.json");
                        response.setCharacterEncoding("UTF-8");
                        PrintWriter out = response.getWriter();
                        out.print(new JSONObject().put("error", restrictionResult));
                        out.close();
                        return null;
                    }
                }

                resultObject.put("result", "failure");
                // The same criteria selects the names for the log and the rows to delete. The
                // names are read first, while the rows still exist.
                Criteria rulesCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), getRuleIdsArray, 8);
                Vector rulesVtr = DBUtilities.getInstance().getResultVector("RuleData", rulesCriteria, "RULENAME");
                // templateId is parsed with new Long, so it must be numeric for the log entry and
                // the delete to go ahead.
                WOTemplateUtil.getInstance().populateFieldFormRuleSystemLog(module, new Long(templateId),
                        "Selected rules deleted: " + rulesVtr.toString(), 2, 3, null, null,
                        new JSONObject().put("ruleIds", getRuleIdsArray));
                ResourcesUtil.getInstance().delete(rulesCriteria);
                // The rebuild runs only after the delete has completed, and only for the
                // PAGESCRIPT module.
                if (module.equals("PAGESCRIPT")) {
                    WOTemplateUtil.getInstance().constructPSJSfile();
                }
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=response.json");
                response.setCharacterEncoding("UTF-8");
                // result is switched to success only after the delete, and for PAGESCRIPT the
                // rebuild, have completed.
                resultObject.put("result", "success");
                PrintWriter out = response.getWriter();
                out.print(resultObject);
                out.close();
            } catch (Exception e) {
                logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Delete Selected Rules");
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Copies the selected rules from templateId to each id in templateIds[] through
     * CopyRulesArrayToTemplates and writes the returned array as it is. Any exception is logged
     * and answered with status 500 and no body.
     */
    public ActionForward copyRules(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        String module = request.getParameter("module");
        String templateId = request.getParameter("templateId");
        String ruleEvent = request.getParameter("ruleEvent");
        try {
            String[] templateIds = request.getParameterValues("templateIds[]");
            String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");

            // Runs before the role gates, so any caller missing either array gets the localized
            // selectTemplateErr message.
            if (templateIds == null || getRuleIdsArray == null) {

                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=response.json");
                response.setCharacterEncoding("UTF-8");
                JSONObject resultJson = new JSONObject();
                PrintWriter out = response.getWriter();
                resultJson.put("error",
                        ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.fieldFormRules.selectTemplateErr"));
                out.print(resultJson);
                out.close();
                return null;
            }

            logger.log(Level.FINE,
                    "Inside Field Form Rules Action -->> Copy Selected Rules To Another Template from template Id:: {0},module::  {1} , ruleEvent:: {2} to templates Ids :: {3} and rules Ids :: {4} , ",
                    new Object[] { templateId, module, ruleEvent, templateIds.toString(), getRuleIdsArray.toString() });

            if(("PAGESCRIPT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))){
                return mapping.findForward("AuthError");
            }

            if("INCIDENT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig"))){
                return mapping.findForward("AuthError");
            }

            if(("SERVICE".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")))){
                return mapping.findForward("AuthError");
            }

            // The POST check comes after the role gates in this handler.
            if (!("POST".equals(request.getMethod()))) {
                return mapping.findForward("AuthError");
            }

            if("change".equalsIgnoreCase(module) && (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")))){
                return mapping.findForward("AuthError");
            }

            // templateId is parsed with new Long, and a non-numeric value ends in the 500 path.
            JSONArray result = WOTemplateUtil.getInstance().CopyRulesArrayToTemplates(new Long(templateId), templateIds,
                    module, ruleEvent, getRuleIdsArray);
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(result);
            out.close();
        } catch (Exception e) {
            logger.log(Level.INFO,
                    "Getting Exception In Field Form Rules Action -->> Copy Selected Rules To Another Template");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        logger.log(Level.FINE, "Getting Out Of Field Form Rules Action -->> Copy Selected Rules To Another Template");
        return null;
    }

    /**
     * Changes the type of the selected rules through WOTemplateUtil.changeRuleType and writes its
     * result object. Validation failures are thrown as Exceptions, which are logged only, so the
     * caller then gets no body and no error status.
     */
    public ActionForward changeRuleType(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        String module = request.getParameter("module");
        String templateId = request.getParameter("templateId");
        request.getParameter("ruleEvent");
        String[] templateIds = request.getParameterValues("templateIds[]");
        String[] ruleIds = request.getParameterValues("ruleIds[]");
        String ruleType = request.getParameter("ruleType");

        logger.log(Level.FINE,
                "Inside Field Form Rules Action -->> Change rule type of rules Ids :: {0} to ruleType :: {1} , ",
                new Object[] { ruleIds.toString(), ruleType });

        try {
            if(("PAGESCRIPT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))){
                return mapping.findForward("AuthError");
            }

            if("INCIDENT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig"))){
                return mapping.findForward("AuthError");
            }

            if("SERVICE".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig"))){
                return mapping.findForward("AuthError");
            }

            if("change".equalsIgnoreCase(module) && (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")))){
                return mapping.findForward("AuthError");
            }

            // An empty target list is refused only when converting to type "2", which the message
            // ties to global rules.
            if(templateIds.length == 0 && "2".equals(ruleType)){
                throw new Exception("Conversion Error : Template list cannot be empty when converting FAFR to global rule");
            }

            // Service rules can be retyped only while ServiceCatalog is enabled.
            if("service".equalsIgnoreCase(module) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))){
                throw new Exception("License Error : Service Catalog module is not enabled");
            }
            // Only "1", "2" or "3" are accepted, so "4" fails with the conversion error.
            if(!"1".equals(ruleType) && !"2".equals(ruleType) && !"3".equals(ruleType)){
                throw new Exception("Conversion Error : Invalid Rule Type Provided");
            }
            JSONObject result = WOTemplateUtil.getInstance().changeRuleType(templateIds, module, ruleIds, ruleType, templateId);
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(result);
            out.close();
        } catch (Exception e) {
            logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Change rule type");
        }

        logger.log(Level.FINE, "Getting Out Of Field Form Rules Action -->> Change rule type");
        return null;
    }

    /**
     * Enables or disables the selected rules after the POST, role, helpdesk and custom-module
     * checks, then writes {"result":"success"}.
     */
    public ActionForward changeRulesStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        if ("post".equalsIgnoreCase(request.getMethod().toString())) {

            String templateId = request.getParameter("templateId");
            String module = request.getParameter("module");
            String ruleEvent = request.getParameter("ruleEvent");
            String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
            String status = request.getParameter("status");
            JSONObject resultObject = new JSONObject();
            logger.log(Level.FINE,
                    "Inside Field Form Rules Action -->> Change Rules Status for template Id:: {0}, module::  {1}, ruleEvent:: {2} and RuleIds:: {3}",
                    new Object[] { templateId, module, ruleEvent, getRuleIdsArray.toString() });

            try {
			
			if(("PAGESCRIPT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))){
				return mapping.findForward("AuthError");
			}

			if("INCIDENT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig"))){
				return mapping.findForward("AuthError");
			}

			if(("SERVICE".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")))){
				return mapping.findForward("AuthError");
			}

			if (!("POST".equals(request.getMethod()))) {
				return mapping.findForward("AuthError");
			}

			if("change".equalsIgnoreCase(module) && (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")))){
				return mapping.findForward("AuthError");
			}
    
                // The result starts as failure and is set to success only after the status change.
                resultObject.put("result", "failure");
                if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
                    response.setContentType("application/json");
                    response.setHeader("Content-Disposition", "attachment; filename=response.json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(new JSONObject().put("error", ResourcesUtil.getInstance().getResourceBundle(request).getString("mdh.restricted.portals.cud.msg")));
                    out.close();
                    return null;
                }
                if(module.equals("CM")){
                    String restrictionResult = customModuleRestrictions(templateId, module);
                    if ("retired_module".equals(restrictionResult) || "wrong_parameters".equals(restrictionResult) || "custom_module_disabled".equals(restrictionResult))
                    {
						response.setContentType("application/json");
						response.setHeader("Content-Disposition", "attachment; filename=response.json");
						response.setCharacterEncoding("UTF-8");
						PrintWriter out = response.getWriter();
						out.print(new JSONObject().put("error", restrictionResult));
						out.close();
						return null;
					}
				}
                woUtil = WOTemplateUtil.getInstance();
                // "enable" passes true and "disable" passes false. Any other status value changes
                // no rule, yet the handler still reports success.
                if (status.equals("enable")) {
                    woUtil.changeStatusRulesArray(getRuleIdsArray, true);
                } else if (status.equals("disable")) {
                    woUtil.changeStatusRulesArray(getRuleIdsArray, false);
                }
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=response.json");
                response.setCharacterEncoding("UTF-8");
                resultObject.put("result", "success");
                PrintWriter out = response.getWriter();
                out.print(resultObject);
                out.close();

            } catch (Exception e) {
                logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Change Rules Status");
            }
            // This exit message is logged at INFO, while the other handlers log their exit at
            // FINE.
            logger.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Change Rules Status");

        }
        return null;
    }

    /**
     * Replaces the script of one rule. In a demo build it writes the plain text "demo_build" and
     * stops. A false return from updateRuleScript gives status 500 with no body, and success
     * writes "success" as text/plain.
     */
    public ActionForward updateScript(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        String ruleId = request.getParameter("ruleId");
        String templateId = request.getParameter("templateId");

        logger.log(Level.FINE, "Inside Field Form Rules Action -->> Update Script Code for Rule Id:: {0}",
                new Object[] { ruleId });
        try {
            String module = request.getParameter("module");
            if(("PAGESCRIPT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))){
                return mapping.findForward("AuthError");
            }

            if("INCIDENT".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig"))){
                return mapping.findForward("AuthError");
            }

            if(("SERVICE".equals(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")))){
                return mapping.findForward("AuthError");
            }
 
			if("change".equalsIgnoreCase(module) && (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")))){
				return mapping.findForward("AuthError");
			}

			// There is no outer method test in this handler, so this is the only place that
			// requires POST.
			if (!("POST".equals(request.getMethod()))) {
				return mapping.findForward("AuthError");
			}
                
                
			// The demo refusal comes before the helpdesk and custom-module checks, so a demo build
			// always answers "demo_build".
			boolean isDemo = SDDataManager.getInstance().isDemoBuild();
			if (isDemo) {
				PrintWriter out = response.getWriter();
				out.print("demo_build");
				out.close();
               	return null;
			}
			
	
			
                if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
                    // Retired or license-expired helpdesks cannot modify rules
                    response.setContentType("application/json");
                    response.setHeader("Content-Disposition", "attachment; filename=response.json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(new JSONObject().put("error", ResourcesUtil.getInstance().getResourceBundle(request).getString("mdh.restricted.portals.cud.msg")));
                    out.close();
                    return null;
                }

                if(module.equals("CM")){
                    String restrictionResult = customModuleRestrictions(templateId, module);
                    if ("retired_module".equals(restrictionResult) || "wrong_parameters".equals(restrictionResult) || "custom_module_disabled".equals(restrictionResult))
                    {
						response.setContentType("application/json");
						response.setHeader("Content-Disposition", "attachment; filename=response.json");
						response.setCharacterEncoding("UTF-8");
						PrintWriter out = response.getWriter();
						out.print(new JSONObject().put("error", restrictionResult));
						out.close();
						return null;
					}
				}
                String jsCode = request.getParameter("script");
                // ruleId is parsed with new Long, so a missing or non-numeric id ends in the
                // catch. The script parameter is passed on unchecked.
                if (!WOTemplateUtil.getInstance().updateRuleScript(new Long(ruleId), jsCode)) {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return null;
                }
                response.setContentType("text/plain");
                response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print("success");
                out.close();
            }
        
         catch (Exception e) {
            logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Update Script Code");
            e.printStackTrace();
        }
        logger.log(Level.FINE, "Getting Out Of Field Form Rules Action -->> Update Script Code");

        return null;
    }

    /**
     * Adds readable date strings beside numeric date values for fields whose TYPE is "date" in
     * fieldDetails. Fields not in fieldDetails pass through unchanged. CRITERIAS and ACTIONS are
     * parsed again from their string forms, and the criteria and action objects are changed in
     * place. The same ruleData is returned.
     */
    public JSONObject fixDateValue(JSONObject ruleData, JSONObject fieldDetails, Long accountId)
            throws Exception {
        JSONArray criteriasArray = new JSONArray(ruleData.get("CRITERIAS").toString()); // No I18N
        JSONArray newCriteiasArray = new JSONArray();
        for (int j = 0; j < criteriasArray.length(); j++) {
            JSONObject criteria = criteriasArray.getJSONObject(j);
            String fieldId = criteria.getString("FIELDID"); // No I18N
            if (fieldDetails.has(fieldId)) {
                JSONObject fieldDetail = fieldDetails.getJSONObject(fieldId);
                String type = fieldDetail.getString("TYPE"); // No I18N
                if (type.equals("date")) { // No I18N
                    JSONArray fieldValuesArray = criteria.getJSONArray("VALUES"); // No I18N
                    String value = fieldValuesArray.getString(0);
                    // An empty criteria value is skipped. Otherwise a value such as "12345" is
                    // converted through getTimeAsString for the account and stored as a
                    // one-element VALUES_DATE array.
                    if (!value.equals("")) {
                        String dateString = ServiceDeskUtil.getTimeAsString(accountId, new Long(value), null);
                        JSONArray newFieldValuesArray = new JSONArray();
                        newFieldValuesArray.put(dateString);
                        criteria.put("VALUES_DATE",newFieldValuesArray);   // No I18N
                    }
                }
            }
            newCriteiasArray.put(criteria);
        }
        ruleData.put("CRITERIAS", newCriteiasArray); // No I18N

        JSONArray actionsArray = new JSONArray(ruleData.get("ACTIONS").toString()); // No I18N
        JSONArray newActionsArray = new JSONArray();
        for (int j = 0; j < actionsArray.length(); j++) {
            JSONObject action = actionsArray.getJSONObject(j);

            JSONArray fields = action.getJSONArray("FIELDS"); // No I18N
            JSONArray newFields = new JSONArray();
            for (int k = 0; k < fields.length(); k++) {
                JSONObject fieldData = fields.getJSONObject(k);
                String fieldId = fieldData.getString("FIELDID"); // No I18N
                // Only action fields that carry VALUES are converted.
                if (fieldDetails.has(fieldId) && fieldData.has("VALUES")) {
                    JSONObject fieldDetail = fieldDetails.getJSONObject(fieldId);
                    String type = fieldDetail.getString("TYPE"); // No I18N
                    if (type.equals("date")) {
                        JSONArray valArray = fieldData.getJSONArray("VALUES"); // No I18N
                        // Unlike criteria, action values have no empty-string check, so "" makes
                        // new Long throw and aborts the method. VALUES_DATE is stored here as a
                        // plain string, not an array.
                        String value = valArray.getString(0);
                        String dateString = ServiceDeskUtil.getTimeAsString(accountId, new Long(value), null);
                        fieldData.put("VALUES_DATE", dateString);   // No I18N
                    }

                }
                newFields.put(fieldData);
            }
            action.put("FIELDS", newFields); // No I18N
            newActionsArray.put(action);
        }
        ruleData.put("ACTIONS", newActionsArray); // No I18N
        return ruleData;
    }

    /**
     * Delegates to woUtil.saveRuleData and returns the id it gives back. request is not read, and
     * woUtil must already be assigned.
     */
    public Long saveRule(HttpServletRequest request, JSONObject ruleObject, String tempId, String module, String jsCode, String ruleId)
            throws Exception {
        return woUtil.saveRuleData(ruleObject, tempId, module, jsCode, ruleId);
    }

    /**
     * The body is empty, so calling it changes nothing; being protected, it can be overridden.
     */
    protected void includeAccountsInRuleJson(JSONObject ruleJson, Long ruleid) {
    }
}

/*
 * Struts dispatch handlers that let an admin view and change the form rules attached to one
 * request or change template. Each handler reads the template id and module from request
 * parameters, and all but updateScript reject the "change" module when the change module is not
 * enabled. The list view fills request attributes and forwards to "success". The save, delete,
 * copy, status and script handlers write a short text or JSON reply themselves and return null.
 * Rules shown in the list or returned after a save pass through fixDateValue, which adds readable
 * date strings next to stored date values, and saveRule depends on the woUtil field being set
 * first.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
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

public class FieldFormRulesAction extends DispatchAction 
{

    private static Logger logger = Logger.getLogger(FieldFormRulesAction.class.getName());
    /**
     * getRulesList, saveRuleData and changeRulesStatus assign this before they use it, and
     * saveRule reads it without assigning it, so saveRule must only run after one of those
     * assignments.
     */
    private WOTemplateUtil woUtil = null;

    /**
     * Writes the "sample_scripts" array from sample_script.json as the response body. A missing
     * file, malformed JSON or an absent key is only logged, and then nothing is written.
     */
    public ActionForward getSampleScript(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
   {
        try
        {
            String JsonFileName = "sample_script.json";
            // The path is built from the working directory. For example, a working directory of
            // /opt/app/bin gives /opt/app/bin/../conf/sample_script.json.
            String simpleScriptConf = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + JsonFileName;
            String sampleScripts = CommonUtil.getInstance().readFile(simpleScriptConf, false);
            JSONObject simpleScriptJsonObject = new JSONObject(sampleScripts);
            JSONArray sampleScriptArray= simpleScriptJsonObject.getJSONArray("sample_scripts");
            response.setContentType("text/json");
            PrintWriter out = response.getWriter();
            out.print(sampleScriptArray);
            out.close();
        }
        catch (Exception e) 
        {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> Sample Script");
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Loads the rules, fields, tasks, resources and sibling templates of one template into request
     * attributes for the rule list page. If anything in the try block fails, the attributes set so
     * far stay in place, the rest are missing, and the page is still forwarded with TemplateId,
     * Module and FieldFormRulesDiv set.
     */
    public ActionForward getRulesList(ActionMapping mapping, ActionForm actionForm, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
    {
        String templateId = request.getParameter("templateId");
        String module = request.getParameter("module");
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> List Rules View for template Id:: {0},module::  {1}", new Object[]{templateId, module});
        try
        {
            // Throwing here skips all data loading, and the catch only logs, so the page still
            // renders, with just the three attributes set after the try block.
            if("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) 
            {
               throw new Exception("License Error : Change module is not enabled");
            }
            woUtil = WOTemplateUtil.getInstance();
            JSONObject rulesObject = ruleList(request);
            // A missing or non-numeric templateId makes new Long throw here, which sends control
            // to the catch block.
            JSONObject fieldObject = woUtil.getFieldJSON(module, new Long(templateId), request);
            Long accountId = ServiceDeskUtil.getInstance().getUserId();
            // This yields the map of field id to field detail that fixDateValue uses to find date
            // fields.
            JSONObject fieldDetails = getTemplateFieldJSON(module, templateId, fieldObject, request);
            JSONObject loginDetails = fieldObject.getJSONObject("LOGINDETAILS");
            JSONObject requesterDetails = fieldObject.getJSONObject("REQUESTERDETAILS");
            JSONObject newRulesObject = new JSONObject();
            // Each key of the rules object is an event name that maps to an array of rules. The
            // rebuilt object keeps the same keys and rule order, and every rule gains date strings
            // wherever its date fields hold values. For example, an event with two rules comes out
            // as the same event with those two rules, each rule object updated in place.
            Iterator<String> keys = rulesObject.keys();
            while(keys.hasNext()){
                String ruleEventName = keys.next();
                JSONArray rulesArray = rulesObject.getJSONArray(ruleEventName);
                JSONArray newRulesArray = new JSONArray();
                for(int i=0; i<rulesArray.length(); i++){
                    JSONObject ruleData = rulesArray.getJSONObject(i);
                    ruleData = fixDateValue(ruleData, fieldDetails, accountId);
                    newRulesArray.put(ruleData);
                }
                newRulesObject.put(ruleEventName, newRulesArray);
            }
            JSONArray templates = woUtil.getAllTemplatesOfModule(module, templateId);
            JSONObject ruleDetailsJSON = woUtil.getRuleDetailsJSON(module, new Long(templateId));
            JSONObject tasksObj = woUtil.getTemplateTaskJSON(new Long(templateId));
            JSONObject resourcesObj = woUtil.getTemplateResourcesJSON(new Long(templateId));
            request.setAttribute("RuleCreationDetails", ruleDetailsJSON);
            request.setAttribute("FieldDetails", fieldDetails);
            request.setAttribute("Resources", resourcesObj);
            request.setAttribute("Tasks", tasksObj);
            request.setAttribute("TemplateEventRules", newRulesObject);
            request.setAttribute("Templates",templates);
            request.setAttribute("RequesterDetails",requesterDetails);
            request.setAttribute("LoginDetails",loginDetails);
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> List Rules View");
            ex.printStackTrace();
        }
        request.setAttribute("TemplateId", templateId);
        request.setAttribute("Module", module);
        request.setAttribute("FieldFormRulesDiv", request.getParameter("FieldFormRulesDiv"));
        logger.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> List Rules View");
        return mapping.findForward("success");
    }
    
    /**
     * The template's rules of each event (an edition's action widens them to every account for the global rules)
     */
    public JSONObject ruleList(HttpServletRequest request) {
        // Any failure, including a missing parameter, gives an empty object, so getRulesList then
        // adds no events and the page shows no rules.
        try {
            return WOTemplateUtil.getInstance().getRulesObject(request.getParameter("module"), request.getParameter("templateId"), "get_rules");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> rule List", e);
            return new JSONObject();
        }
    }

    /**
     * Only fieldObject is used and the other arguments are ignored. getJSONObject throws if
     * FIELDOBJECT is absent.
     */
    public JSONObject getTemplateFieldJSON(String module, String templateId, JSONObject fieldObject, HttpServletRequest request) throws Exception{
        return fieldObject.getJSONObject("FIELDOBJECT");
    }
    
    /**
     * Saves one rule, creating it or updating it, after checking that no rule of the same event
     * type in this template already has its name. There are three possible replies:
     * {"result":"success","ruleData":"<rule JSON as a string>"},
     * {"result":"failure","output":"duplicate"}, or a bare {"result":"failure"} when an exception
     * occurs.
     */
    public ActionForward saveRuleData(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) 
    {
        String templateId = request.getParameter("templateId");
        String module = request.getParameter("module");
        String ruleEvent = request.getParameter("ruleEvent");
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Save Rule Data for template Id:: {0},module::  {1} and ruleEvent:: {2}", new Object[]{templateId, module, ruleEvent});
        try{
            if("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) 
            {
               throw new Exception("License Error : Change module is not enabled");
            }
            woUtil = WOTemplateUtil.getInstance();
            JSONObject resultJson = new JSONObject();
            JSONObject ruleObject = new JSONObject(request.getParameter("ruleData"));
            String scriptCode = request.getParameter("script");
            String ruleName = ruleObject.getString("RULENAME");
            // The event name inside ruleData replaces the ruleEvent request parameter, so that
            // parameter only appears in the entry log line.
            ruleEvent = ruleObject.getString("RuleEvent");
            String ruleId = null;
            // Without RULEID, ruleId stays null for both the duplicate check and saveRule.
            if(ruleObject.has("RULEID")){
                ruleId = ruleObject.getString("RULEID");
            }
            // comparator 0: equal
            Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, QueryConstants.EQUAL);
            // Turns the event name into its RULETYPEID, which the duplicate-name check uses as the
            // event type.
            Long ruleTypeID = (Long) DBUtilities.getInstance().getResultObject("RuleEventTypes",ruleTypeCrit,"RULETYPEID");
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            if( !(WOTemplateUtil.getInstance().IsRuleExistWithSameName( new Long( templateId ), module, ruleName, ruleTypeID, ruleId ))) 
            {
                Long ruleid = saveRule(request, ruleObject, templateId, module, scriptCode, ruleId);
                resultJson.put("result","success");
                JSONObject ruleJson = new JSONObject();
                // The rules are read back from storage so the reply carries the rule as stored,
                // including its assigned RULEID.
                JSONObject rulesObject = woUtil.getRulesObject(module, templateId, "get_rules");
                JSONArray rulesArray = rulesObject.getJSONArray(ruleEvent);
                // Finds the saved rule by comparing Long values. If no rule matches, ruleJson
                // stays an empty object, fixDateValue throws on its missing CRITERIAS, and the
                // catch block replies with failure instead. getJSONArray also throws if the event
                // key is absent.
                for(int i=0; i<rulesArray.length(); i++){
                    JSONObject ruleObj = rulesArray.getJSONObject(i);
                    Long rId = ruleObj.getLong("RULEID");
                    if(ruleid.equals(rId)){
                        ruleJson = ruleObj;
                        break;
                    }
                }
                Long accountId = ServiceDeskUtil.getInstance().getUserId();
                JSONObject fieldObject = woUtil.getFieldJSON(module, new Long(templateId), request);
                JSONObject fieldDetails = fieldObject.getJSONObject("FIELDOBJECT");
                ruleJson = fixDateValue(ruleJson, fieldDetails, accountId);
                // The rule is placed in the reply as a string, not as a nested object, so the
                // client has to parse it a second time.
                resultJson.put("ruleData", ruleJson.toString());
            }
            else 
            {
                resultJson.put("result","failure");
                resultJson.put("output", "duplicate");
            }
            out.print( resultJson );
            out.close();

        } 
        catch (Exception exception) 
        {
            logger.log(Level.INFO, "Exception in saving rule, getting Out Of Field Form Rules Action -->> Save Rule Data");
            exception.printStackTrace();
            // This branch builds a new reply, so a success result that was built but not yet
            // printed is dropped. A failure while writing is only logged.
            try
            {
                JSONObject failureJson = new JSONObject();
                failureJson.put("result","failure");
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print( failureJson );
                out.close();
            }
            catch (Exception e)
            {
                logger.log(Level.INFO, "Exception in writing Save Rule Data result", e);
            }
        }
        logger.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Save Rule Data");
        return null;
    }

    /**
     * Deletes every RuleData row whose RULEID is among the ruleIds[] values, writes an entry to
     * the field form rule system log listing the deleted names, and replies {"result":"success"}.
     * On any exception, nothing is written to the response.
     */
    public ActionForward deleteRule(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) 
    {
        String templateId = request.getParameter("templateId");
        String module = request.getParameter("module");
        String ruleEvent = request.getParameter("ruleEvent");
        String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
        JSONObject resultObject = new JSONObject();
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Delete Selected Rules for template Id:: {0},module::  {1} , ruleEvent:: {2} and rule Ids :: {3}", new Object[]{templateId, module, ruleEvent, getRuleIdsArray.toString() });
        try
        {
            if("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) 
            {
               throw new Exception("License Error : Change module is not enabled");
            }
            resultObject.put( "result", "failure" );
            // comparator 8: in
            Criteria rulesCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), getRuleIdsArray, QueryConstants.IN);
            // The rule names are read before the delete because the rows are gone afterwards. The
            // delete call below uses the same criteria, so these names belong to the rows it
            // targets.
            Vector rulesVtr = DBUtilities.getInstance().getResultVector("RuleData",rulesCriteria, "RULENAME");
            ResourcesUtil.getInstance().delete(rulesCriteria);
            WOTemplateUtil woTemplateUtil = WOTemplateUtil.getInstance();
            Long templateIdValue =  new Long(templateId);
            // The Vector's toString lists the names in brackets, for example "Selected rules
            // deleted: [Rule A, Rule B]".
            String resultMessage = "Selected rules deleted: " + rulesVtr.toString();
            ServiceDeskUtil.getInstance();
            ServiceDeskUtil.getInstance();
            woTemplateUtil.populateFieldFormRuleSystemLog( module, templateIdValue, resultMessage,
                    2 ,3,null,null);
            response.setContentType( "application/json" );
            response.setCharacterEncoding( "UTF-8" );
            resultObject.put( "result", "success" );
            PrintWriter out= response.getWriter();
            out.print(resultObject);
            out.close();
        } 
        catch ( Exception ex ) 
        {
            logger.log( Level.INFO, "Getting Exception In Field Form Rules Action -->> Delete Selected Rules" );
            ex.printStackTrace();
        }
        return null;
     }

    /**
     * Copies the selected rules of one event to each template in templateIds[] and writes the
     * helper's returned string unchanged as plain text. On failure, the status is set to 500 and
     * no body is written.
     */
    public ActionForward copyRules( ActionMapping mapping, ActionForm actionForm, javax.servlet.http.HttpServletRequest request,
            javax.servlet.http.HttpServletResponse response ) 
    {
        String module = request.getParameter("module");
        String templateId = request.getParameter("templateId");
        String ruleEvent = request.getParameter("ruleEvent");
        String[] templateIds =  request.getParameterValues("templateIds[]") ;
        String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Copy Selected Rules To Another Template from template Id:: {0},module::  {1} , ruleEvent:: {2} to templates Ids :: {3} and rules Ids :: {4} , ", new Object[]{templateId, module, ruleEvent, templateIds.toString(), getRuleIdsArray.toString() });
        try
        {
            if("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) 
            {
               throw new Exception("License Error : Change module is not enabled");
            }
            String result = WOTemplateUtil.getInstance().CopyRulesArrayToTemplates( new Long( templateId ), templateIds, module, ruleEvent, getRuleIdsArray);
            response.setContentType( "text/plain" );
            response.setCharacterEncoding( "UTF-8" );
            PrintWriter out= response.getWriter();
            out.print(result);
            out.close();
        } 
        catch ( Exception ex )
        {
            logger.log( Level.INFO, "Getting Exception In Field Form Rules Action -->> Copy Selected Rules To Another Template" );
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Copy Selected Rules To Another Template");
        return null;
     }

     /**
      * Enables or disables all the listed rules together. Only the exact strings "enable" and
      * "disable" change anything. Any other status changes nothing but still replies success, and
      * a missing status throws and is only logged.
      */
     public ActionForward changeRulesStatus(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) 
     {
        String templateId = request.getParameter("templateId");
        String module = request.getParameter("module");
        String ruleEvent = request.getParameter("ruleEvent");
        String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
        String status = request.getParameter("status");
        JSONObject resultObject = new JSONObject();
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Change Rules Status for template Id:: {0}, module::  {1}, ruleEvent:: {2} and RuleIds:: {3}", new Object[]{templateId, module, ruleEvent, getRuleIdsArray.toString()});
        try
        {
            if("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) 
            {
               throw new Exception("License Error : Change module is not enabled");
            }
            resultObject.put( "result", "failure" );
            woUtil = WOTemplateUtil.getInstance();
            if(status.equals("enable"))
            {
                woUtil.changeStatusRulesArray(getRuleIdsArray, true);
            }
            else if(status.equals("disable")){
                woUtil.changeStatusRulesArray(getRuleIdsArray, false);
            }
            response.setContentType( "application/json" );
            response.setCharacterEncoding( "UTF-8" );
            resultObject.put( "result", "success" );
            PrintWriter out= response.getWriter();
            out.print(resultObject);
            out.close();
       }
       catch ( Exception ex )
       {
           logger.log( Level.INFO, "Getting Exception In Field Form Rules Action -->> Change Rules Status" );
           ex.printStackTrace();
      }
      logger.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Change Rules Status");
      return null;
   }
   /**
    * Replaces the script of a single rule. There is no module licence check here. A false result
    * from the update gives status 500 with no body, while an exception, such as a non-numeric
    * ruleId, is only logged and leaves the status unchanged.
    */
   public ActionForward updateScript(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response){
        String ruleId = request.getParameter("ruleId");
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Update Script Code for Rule Id:: {0}", ruleId ); 
        try
        {
            String jsCode = request.getParameter("script");
            if (!WOTemplateUtil.getInstance().updateRuleScript(new Long(ruleId), jsCode)) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return null;
            }
            response.setContentType( "text/plain" );
            response.setCharacterEncoding( "UTF-8" );
            PrintWriter out= response.getWriter();
            out.print("success");
            out.close();            
        }
        catch ( Exception ex ) 
        {
            logger.log( Level.INFO, "Getting Exception In Field Form Rules Action -->> Update Script Code" );
            ex.printStackTrace();
       }
       logger.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Update Script Code");
       return null;
   }
   
   /**
    * Mutates ruleData in place and returns the same object. Each criterion and action field whose
    * field id is listed in fieldDetails with TYPE "date", and whose first value is not empty, gets
    * a VALUES_DATE entry formatted for the account. For example, the criterion
    * {FIELDID:"f1",VALUES:["12345"]} with f1 of type date gains VALUES_DATE:[<12345 formatted>].
    */
   public org.json.JSONObject fixDateValue(JSONObject ruleData, JSONObject fieldDetails, Long accountId) throws Exception{
        // Criteria fixes
       JSONArray criteriasArray = ruleData.getJSONArray("CRITERIAS");
       JSONArray newCriteiasArray = new JSONArray();
       for(int j=0;j<criteriasArray.length();j++){
           JSONObject criteria = criteriasArray.getJSONObject(j);
           String fieldId = criteria.getString("FIELDID");
           // Criteria on fields missing from fieldDetails, and on fields that are not dates, are
           // copied through unchanged.
           if(fieldDetails.has(fieldId)){
               JSONObject fieldDetail = fieldDetails.getJSONObject(fieldId);
               String type = fieldDetail.getString("TYPE");
               if(type.equals("date"))
               {
                   JSONArray fieldValuesArray = criteria.getJSONArray("VALUES");
                   // Only the first value is converted. An empty VALUES array throws, and a
                   // non-numeric value makes new Long throw.
                   String value = fieldValuesArray.getString(0);
                   if(!value.equals("")){
                       String dateString = ServiceDeskUtil.getTimeAsString(accountId, new Long(value), null);
                       JSONArray newFieldValuesArray = new JSONArray();
                       newFieldValuesArray.put(dateString);
                       // In criteria, VALUES_DATE is a one-element array. In action fields further
                       // down, it is a plain string.
                       criteria.put("VALUES_DATE", newFieldValuesArray);
                   }
               }
           }
           newCriteiasArray.put(criteria);
       }
       ruleData.put("CRITERIAS", newCriteiasArray);
               // Rule Actions Fixes
       JSONArray actionsArray = ruleData.getJSONArray("ACTIONS");
       JSONArray newActionsArray = new JSONArray();
       for(int j=0;j<actionsArray.length();j++)
       {
           JSONObject action = actionsArray.getJSONObject(j);
           JSONArray fields = action.getJSONArray("FIELDS");
           JSONArray newFields = new JSONArray();
           for(int k=0; k<fields.length(); k++)
           {
               JSONObject fieldData = fields.getJSONObject(k);
               String fieldId = fieldData.getString("FIELDID");
               // Action fields that have no VALUES, such as ones that only change a field's state,
               // are passed through without conversion.
               if(fieldDetails.has(fieldId) && fieldData.has("VALUES" ))
               {
                   JSONObject fieldDetail = fieldDetails.getJSONObject(fieldId);
                   String type = fieldDetail.getString("TYPE");
                   if(type.equals("date"))
                   {
                       JSONArray valArray = fieldData.getJSONArray("VALUES" );   
                       String value = valArray.getString(0);
                       if(!value.equals("")){
                           String dateString = ServiceDeskUtil.getTimeAsString(accountId, new Long(value), null);
                           fieldData.put("VALUES_DATE", dateString);
                       }
                   }
               }
               newFields.put(fieldData);
           }
           action.put("FIELDS", newFields);
           newActionsArray.put(action);
       }
       ruleData.put("ACTIONS", newActionsArray);
       return ruleData;
    }

    /**
     * This relies on the woUtil field, which saveRuleData assigns just before calling it. It
     * returns the id of the stored rule.
     */
    public Long saveRule(HttpServletRequest request, JSONObject ruleObject, String tempId, String module, String jsCode, String ruleId) throws Exception{
        return woUtil.saveRuleData(ruleObject, tempId, module, jsCode, ruleId);
    }
}

/*
 * Converts a V3 API request JSON into a WorkOrderForm. setJSONInputToForm, called directly or
 * through validateandSetInputToForm, first uses getTemplateFields to resolve the request template
 * for an add, update or GET operation. That produces a map of the template's FieldDetail entries,
 * keyed by field name, plus a TEMPLATE_ID entry. handleTemplateFields walks that map, copies each
 * mapped JSON key onto the form, then fills category, assets, on-behalf-of, UDF and resource
 * values, collecting missing mandatory keys into one list that raises a single validation
 * exception at the end. handleOtherReqFields then adds status-dependent extras and must run after
 * it, because it reads the status the template step set.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.request.RequestV3APIUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class RequestV3OperationUtil {

    /**
     * Shared instance built on the first getInstance call; the synchronized getter keeps
     * concurrent first calls from building separate copies. The class keeps no per-request state
     * in fields, so one instance serves every caller.
     */
    private static RequestV3OperationUtil requestV3OperationUtil=null;
    public static synchronized RequestV3OperationUtil getInstance()throws Exception{
        if(requestV3OperationUtil == null){
            requestV3OperationUtil = new RequestV3OperationUtil();
        }
        return requestV3OperationUtil;
    }  
  
    
    private static Logger logger = Logger.getLogger(RequestV3OperationUtil.class.getName());
    /**
     * Sentinel texts: STRING_NULL is what an explicit JSON null becomes after opt(...).toString(),
     * and STRING_ZERO is the marker this code uses for a value the caller cleared on update.
     */
    public static final String STRING_EMPTY = "";
    public static final String STRING_NULL = "null";
    public static final String STRING_ZERO = "0";
    
     /**
      * Resolves which template governs the request and returns its field details keyed by field
      * name, with the resolved template id under TEMPLATE_ID. The operation text picks both how
      * the template id is found and in which mode (none, edit, view) the field details are
      * fetched.
      */
     public HashMap getTemplateFields(JSONObject requestJson,DataObject woPersonality,String uType)throws Exception, JSONException{

        HashMap templateHash = new HashMap();
        
        // optLong yields 0 when the key is absent or not numeric, so 0 here means no template was
        // supplied; the same applies to the id read on the next line.
        Long inputTemplateID = (Long)requestJson.optLong("template");
        Long woID = (Long)requestJson.optLong("id");
        // optString yields an empty string when the key is absent, so a missing operation matches
        // no branch below and the map comes back holding only TEMPLATE_ID with a null value.
        String commandStr = requestJson.optString("operation");
        try
        {
            Long requestTemplateID=null;
            boolean isCatalogTemplate = false;
            // A null user type falls back to the type of the user of the current session, which
            // decides both the requester check below and which fields the template exposes.
            if(uType == null){
                uType = HdServiceDeskUtil.getInstance().getUserType();
            }
            ArrayList<FieldDetail> fdList = new ArrayList<FieldDetail>();

            if(commandStr.equalsIgnoreCase("add")){      
                // Add without a template: a requester is refused when the default request template
                // is disabled; every other case falls back to the default template id.
                if(inputTemplateID == 0 ){
                    if(uType.equals("Requester")){
                        if(HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()){
                            logger.log(Level.INFO,"Default Template is disabled for requester");
                            throw MessageUtil.getInstance().constructSDException("api.requests.templatescope.autherror");
                        }
                    }
                
                    inputTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
                }                
                    requestTemplateID=inputTemplateID;
                    // The catalog flag chooses whether ServiceTemplateUtil or WOTemplateUtil
                    // supplies the field details further down.
                    isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(requestTemplateID);
                
            }
            else if(commandStr.equalsIgnoreCase("GET")){   
                // GET ignores any template in the input and reads the template id and catalog flag
                // from the stored WorkOrder row, so woPersonality must be loaded and the flag
                // non-null, since it is unboxed.
                Row woRow = woPersonality.getRow("WorkOrder");              
                requestTemplateID = (Long)woRow.get("TEMPLATEID");
                 isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
            } 
            else if(commandStr.equalsIgnoreCase("update")){
                boolean istemplateChanged = false;
                Row woRow = woPersonality.getRow("WorkOrder");
                boolean isServReq = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
                requestTemplateID = (Long)woRow.get("TEMPLATEID");
                 // A non-zero input template that differs from the stored one switches the
                 // template. Example: stored 5, input 7 gives requestTemplateID 7 and
                 // istemplateChanged true; input 0 or 5 keeps 5.
                 if(inputTemplateID != 0 && !requestTemplateID.equals(inputTemplateID)){
                     requestTemplateID = inputTemplateID;
                     istemplateChanged = true;
                 }
                 
                 // The catalog flag is taken from the template that will be used, not from the
                 // stored row, so the two rules below compare old request kind against new
                 // template kind.
                 isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(requestTemplateID);
                 // A service request may not switch to another template at all, and an incident
                 // request may not switch to a catalog template. Example: a stored incident with
                 // input template 9, where 9 is a catalog template, fails the second check.
                 if(isServReq && istemplateChanged){
                     logger.log(Level.FINE, "Template is Invalid, You cannot change the template for the service requests");
                     throw MessageUtil.getInstance().constructSDException("api.request.service.templatechange.error");
                 }
                 if(!isServReq && isCatalogTemplate){
                     logger.log(Level.FINE, "Template is Invalid, You cannot change the incident request's template as service template");
                     throw MessageUtil.getInstance().constructSDException("api.request.incident.templatechange.error");
                 }
                
            }
            // Add fetches field details with no work order context; update and GET pass the
            // request id, the mode "edit" or "view" and the personality, so the details reflect
            // the existing request.
            if(commandStr.equalsIgnoreCase("add")){
                if(isCatalogTemplate){
                    fdList = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null,requestTemplateID, uType, null,null,null);
                }
                else
                    fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null,requestTemplateID, uType, null, null,null);
            }
            else if(commandStr.equalsIgnoreCase("update")){
                if(isCatalogTemplate){
                   fdList = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null,requestTemplateID, uType, woID.toString(),"edit", woPersonality);
                }
                else
                    fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null,requestTemplateID, uType, woID.toString(),"edit", woPersonality);
            }
            else if(commandStr.equalsIgnoreCase("GET")){
                if(isCatalogTemplate){
                fdList = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null,requestTemplateID, uType, woID.toString(),"view", woPersonality);
                }
                else
                    fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null,requestTemplateID, uType, woID.toString(),"view", woPersonality);
            }
            else{

                logger.log(Level.FINE,"Inside getTemplateFields and command is null ::No operation given");
            }
            // Fields whose position is not -1 are always kept. Of the unplaced ones, RESOLUTION is
            // always kept, STATUSID is kept on GET only when viewable and otherwise only when
            // editable, and every other unplaced field is dropped.
            if(fdList != null){
                Iterator<FieldDetail> fdIter = fdList.iterator();
                while(fdIter.hasNext()){
                    FieldDetail fd = fdIter.next();
                    if(fd.getPosition() != -1 ){
                        templateHash.put(fd.getName(),fd);
                        continue;
                    }
                    else if(fd.getName().equals("RESOLUTION"))
                    {
                        templateHash.put(fd.getName(),fd); 
                        continue;
                    }
                    else if(fd.getName().equals("STATUSID") )
                    {
                        if(commandStr.equalsIgnoreCase("GET"))
                        {
                            if(fd.getViewable())
                            {
                                templateHash.put(fd.getName(),fd);
                            }
                            continue;
                        }
                        if(fd.getEditable()){
                            templateHash.put(fd.getName(),fd);              
                        }
                    }
                    
                }
            }
       
            // The template id shares the map with the field details, so every consumer that
            // iterates the keys has to skip TEMPLATE_ID.
            templateHash.put("TEMPLATE_ID",requestTemplateID);

        logger.log(Level.FINE,"Inside getTemplateFields and templateHash at end is {0}",templateHash);
        return templateHash;
        }
        catch(Exception ex)
        {
            // The exception is logged and rethrown unchanged, so callers see the original error.
            logger.log(Level.SEVERE,"Inside getTemplateFields and exception thrown is ",ex);
            throw ex;
        }
    } 
   
    /**
     * Fills the caller's form in place from the JSON: template fields first, then the
     * status-dependent extras, then the template's task list.
     */
    public void setJSONInputToForm(JSONObject requestJson, DataObject woPersonality, WorkOrderForm wof,String uType, boolean isAdd)throws Exception{

        if(uType == null){
            uType = HdServiceDeskUtil.getInstance().getUserType();
        }

        Long woID = (Long)requestJson.optLong("id");
        boolean isTech = "Technician".equalsIgnoreCase(uType);
        // An update without a preloaded personality loads it by the input id, because the update
        // and GET paths of getTemplateFields read the stored WorkOrder row; an add keeps null.
        if (!isAdd && woPersonality == null) {
            woPersonality = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
        }
        try {
            HashMap templateHash = this.getTemplateFields(requestJson, woPersonality, uType);

            if (templateHash == null || templateHash.size() == 0) {
                wof = new WorkOrderForm();

                logger.log(Level.FINE, "Inside setRequestDetails &  templateHash is null");
                return;
            }
            // Order matters: handleTemplateFields sets the status that handleOtherReqFields reads
            // through wof.getStatus(), and TEMPLATE_ID must already be in the map for
            // handleTemplateOptions.
            handleTemplateFields(requestJson, templateHash, wof, isTech, isAdd);
            this.handleOtherReqFields(requestJson, templateHash, wof, isAdd, isTech);
            this.handleTemplateOptions(wof, templateHash);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

    }
    private void handleTemplateOptions( WorkOrderForm wof, HashMap templateHash) throws Exception{
        // Stores the template's tasks as text, looked up by the template id; String.valueOf turns
        // a null id into the text "null".
        wof.setTmplTaskId(TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(String.valueOf(templateHash.get("TEMPLATE_ID"))));
    }
    
    /**
     * Builds a fresh form marked as coming from API V3, seeds it with the stored work order id and
     * editor when a personality is given, and maps the technician flag to the user type that
     * setJSONInputToForm expects.
     */
    public WorkOrderForm validateandSetInputToForm(JSONObject inputJSON, DataObject personalityDO, Boolean isTech, Boolean isAdd) throws Exception {

        WorkOrderForm wof = new WorkOrderForm();
        wof.setFromAPIV3(true);
        if (personalityDO != null && personalityDO.getFirstValue("WorkOrder", "WORKORDERID") != null) {
            wof.setWorkOrderID(personalityDO.getFirstValue("WorkOrder", "WORKORDERID").toString());
        }
        // The stored editor is copied only when the input has no editor key, so an update that
        // omits editor keeps the current one. When the key is present, the editor case in
        // handleTemplateFields decides instead.
        if (personalityDO != null && !inputJSON.has("editor") && personalityDO.getValue("WorkOrderStates", "EDITORID", (Criteria) null) != null) {
            Long editorId = (Long) personalityDO.getValue("WorkOrderStates", "EDITORID", (Criteria) null);
            wof.setEditor(editorId.toString());
            wof.setEditorName(ServiceDeskUtil.getInstance().getUserName(editorId));
        }
        String userType = isTech ? "Technician" : "Requester";
        this.setJSONInputToForm(inputJSON, personalityDO, wof, userType, isAdd);
        return wof;
    }
    /**
     * Applies request values that are not template fields but depend on the operation, the user
     * type or the status already placed on the form.
     */
    private void handleOtherReqFields(JSONObject requestJson,HashMap templateHash, WorkOrderForm wof, boolean isAdd, boolean isTech)throws Exception{
              
        String statusChangeCommentMand = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory", "StatusChangeReason");
        // The status change comment is taken only on updates, and only when the global mandatory
        // setting for StatusChangeReason is exactly "true".
        if(!isAdd && statusChangeCommentMand != null && "true".equals(statusChangeCommentMand)){
            wof.setStatusComment(requestJson.optString("status_change_comments"));
        }
        
        // The on-hold scheduler is read only for technicians and only when the form's status is
        // set, not "0", is a pending status and stops the clock.
        if(isTech && requestJson.has("onhold_scheduler") && (wof.getStatus() != null) && !"0".equals(wof.getStatus()) && HdServiceDeskUtil.getInstance().getIsPending(new Long(wof.getStatus())) && HdServiceDeskUtil.getInstance().getStatusStopClock(new Long(wof.getStatus()))){
            JSONObject OnHoldObj = requestJson.optJSONObject("onhold_scheduler");
            if(OnHoldObj != null){
                Object statusId = OnHoldObj.has("change_to_status") ? OnHoldObj.opt("change_to_status") : null;
                // A given change_to_status must appear among the statuses of type
                // pending_timer_running; empty text and "0" skip this check.
                if((statusId != null) && !statusId.equals("") && !statusId.equals("0")){
                    HashMap status = HdSelectQueryUtil.getInstance().getStatusByType("pending_timer_running");
                    if (status != null && status.get(statusId) == null) {
                        throw MessageUtil.getInstance().constructSDException("api.validation.request.onholdscheduler.invalid.status");
                    }
                }
                
                // An absent scheduled_time stays null. A present non-zero value must not be
                // earlier than now, in epoch milliseconds; 0 passes unchecked.
                Long scheduledTime = OnHoldObj.has("scheduled_time") ? OnHoldObj.optLong("scheduled_time") : null;                
                if(scheduledTime != null && scheduledTime != 0 && (scheduledTime < System.currentTimeMillis()))
                {
                    throw MessageUtil.getInstance().constructSDException("api.onholdscheduler.scheduledtime.invalid");
                }
                // Any comments here replace the status comment that may have been set above,
                // because setStatusComment is called again with this value, even when it is null.
                String comments = OnHoldObj.has("comments") ? OnHoldObj.optString("comments") : null;
                
                wof.setOnHoldScheduledTime(scheduledTime);
                if(statusId != null){
                  wof.setChangeToStatus(statusId.toString()); 
                }
                wof.setStatusComment(comments);
            }
        }
        // The internal status name is looked up once and drives both the first call resolution
        // (FCR) flag and the closure handling below.
        if(wof.getStatus() != null){
            String statusName = SDUtil.getStatusInternalName(new Long(wof.getStatus()),null);
            // is_fcr is honoured only for technicians and only when the status name is Closed or
            // Resolved, compared without regard to case.
            if(isTech && requestJson.has("is_fcr") && (statusName != null) && ("Closed".equalsIgnoreCase(statusName) || "Resolved".equalsIgnoreCase(statusName))){
                Boolean markFCR = requestJson.has("is_fcr") ? requestJson.optBoolean("is_fcr") : null;
                wof.setCheckFCR(markFCR);
            }
            // Closure info is applied for Closed only when close confirmation is enabled, and for
            // Resolved only when aging is enabled; here the names are compared case-sensitively.
            if(requestJson.optJSONObject("closure_info") != null && (statusName != null) && (("Closed".equals(statusName) && WorkOrderUtil.getInstance().isCloseConfirmationEnabled()) || ("Resolved".equals(statusName) && WorkOrderUtil.getInstance().isAgingEnabled()))){
                JSONObject closureInfoJson = requestJson.optJSONObject("closure_info");
                String requesterAckComments = closureInfoJson.has("requester_ack_comments") ? closureInfoJson.optString("requester_ack_comments") : null;
                String requesterAckResolution = closureInfoJson.has("requester_ack_resolution") ? closureInfoJson.optString("requester_ack_resolution") : null;
                String closureComment = closureInfoJson.has("closure_comments") ? closureInfoJson.optString("closure_comments") : null;
                String closureCode = closureInfoJson.has("closure_code") ? closureInfoJson.optString("closure_code") : null;  
                // The acknowledgement becomes "YES" only for the exact text "true"; anything else,
                // including empty, ends as "NO". Absent keys stay null.
                if(requesterAckResolution != null){
                    if("".equals(requesterAckResolution)){
                      requesterAckResolution = "NO";
                    }

                    requesterAckResolution = "true".equals(requesterAckResolution) ? "YES" : "NO";
                }
                // An empty closure code becomes "0" and an empty closure comment becomes "-"; an
                // absent key leaves the value null.
                if("".equals(closureCode)){
                    closureCode = "0";
                }
                if("".equals(closureComment)){
                    closureComment = "-";
                }
                wof.setRequesterAckClosureComments(requesterAckComments);
                wof.setRequesterAcknowledgedResolution(requesterAckResolution);
                wof.setClosureCode(closureCode);
                wof.setClosureComments(closureComment);
            }
        }
        // The callback URL is copied only when the key is present.
        if(requestJson.has("callback_url")){
            String callbackURL = requestJson.optString("callback_url");
            wof.setCallbackURL(callbackURL);
        }
    }
    
    /**
     * Copies each mapped template field from the JSON to the form, applying per-field rules, and
     * collects the JSON keys of mandatory fields left empty. It then fills category, subcategory
     * and item, assets, on-behalf-of, UDF values and resources, and throws one validation
     * exception naming every missing key.
     */
    private void handleTemplateFields(JSONObject requestJson,HashMap templateHash, WorkOrderForm wof, Boolean isTech, boolean isAdd) throws ServiceDeskException, Exception {
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        ArrayList<String> mandatoryList = new ArrayList<String>();
        if (isTech == null) {
            isTech = HdServiceDeskUtil.getInstance().isTechnician();
        }
        // A requester making an add is always recorded as the requester. A technician must name
        // one on add, and on update may omit the key but may not set it to an explicit null; a
        // given value is parsed as a numeric user id.
        if (!isTech) {
            if(isAdd) {
                wof.setReqID(String.valueOf(userID));
                wof.setReqName(HdServiceDeskUtil.getInstance().getUserName());
            }
        } else {
            String requester = requestJson.optString("requester");
            if (requester != null && !"".equals(requester)) {
                wof.setReqID(requester);
                wof.setReqName(HdServiceDeskUtil.getInstance().getUserName(new Long(requester)));
            } else if (isAdd || (requestJson.has("requester") && requestJson.isNull("requester"))) {
                throw MessageUtil.getInstance().constructSDException("api.validation.mandatory",null, new String[]{"requester"});
            }
        }
        Long templateId = (Long)templateHash.get("TEMPLATE_ID");


        // The template id is recorded on the form as text.
        wof.setReqTemplate(String.valueOf(templateId));
        
        Boolean isServiceTemplate = false;
        // A catalog template records its parent service, disables the service_category case below
        // and enables resource handling at the end.
        if (ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId)) {
            isServiceTemplate = true;
            Long serviceId = ServiceTemplateUtil.getInstance().getParentService(templateId);
            wof.setRequestServiceId(serviceId);
        }

        Iterator templateFieldsIter = templateHash.keySet().iterator();

        while(templateFieldsIter.hasNext()){
            String fieldValue = null;
            String templFieldName = (String)templateFieldsIter.next();
            // TEMPLATE_ID and the multi-field keys are skipped, as are UDF keys, which
            // setWorkOrderUDF handles later through the same map.
            if(templFieldName.equals("TEMPLATE_ID") || templFieldName.contains("_UDF_") || templFieldName.contains("GUDF_") || templFieldName.contains("WorkOrder_Multi_Fields_")){
                continue;
            }
            FieldDetail fd = (FieldDetail) templateHash.get(templFieldName);
            // Each remaining template field must have a mapping, and the mapped JSON name must be
            // a constant of apiRequestOperations, or valueOf throws. The JSON value is read as
            // text, so an explicit JSON null arrives as "null".
            String inputkeyname = (this.getTemplateRequestFieldsMapping()).get(templFieldName);
            String inputkeyValue = (requestJson.opt(inputkeyname)!=null)?requestJson.opt(inputkeyname).toString():null;
            
            // Cases that end in break fall through to the shared mandatory check after the switch.
            // Subject and default use continue and bypass it.
            switch (RequestV3APIUtil.apiRequestOperations.valueOf(inputkeyname)) {
                case subject:
                    fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                    // Subject is set only when it has real text. On add, null or empty is reported
                    // missing. On update, "0" (what checkFieldTemplateMapping returns for null or
                    // empty input) is reported missing. Example: an update with "subject": null
                    // gives "null", then "0", then missing; an update without the key leaves the
                    // title untouched.
                    if (fieldValue != null && !STRING_NULL.equals(fieldValue) && !"".equals(fieldValue) && !"0".equals(fieldValue)) {
                        wof.setTitle(fieldValue);
                    } else if ((fieldValue == null || "".equals(fieldValue) )&& isAdd) {
                        mandatoryList.add(inputkeyname);
                    } else if (!isAdd && ("".equals(fieldValue) || "0".equals(fieldValue))) {
                        mandatoryList.add(inputkeyname);
                    }
                    continue;
                case description:
                    fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                    if (fieldValue != null) {
                        // Line feeds become HTML breaks and carriage returns become spaces.
                        // Example: "a\r\nb" becomes "a <br />b".
                        fieldValue = fieldValue.replaceAll("\n", "<br />");
                        fieldValue = fieldValue.replaceAll("\r", " ");
                        wof.setDescription(fieldValue);
                    }
                    break;
                case resolution:
                    // Resolution is an object with a content key. An explicit null content clears
                    // it, and on update an explicit null for the whole key also clears it;
                    // otherwise fieldValue stays null and the form keeps its value.
                    if (requestJson.optJSONObject(inputkeyname) != null && requestJson.optJSONObject(inputkeyname).has("content")) {
                        if(requestJson.optJSONObject(inputkeyname).isNull("content")){
                            fieldValue = STRING_EMPTY;
                        }
                        else {
                            fieldValue = requestJson.optJSONObject(inputkeyname).optString("content");
                        }
                    } else if (!isAdd && requestJson.has(inputkeyname) && requestJson.isNull(inputkeyname)) {
                        fieldValue = STRING_EMPTY;
                    }
                    if (fieldValue != null) {
                        fieldValue = fieldValue.replaceAll("\n", "<br />");
                        fieldValue = fieldValue.replaceAll("\r", " ");
                        wof.setResolution(fieldValue);
                    }
                    break;
                case priority:
                      // Priority is applied only when the technician priority override setting is
                      // exactly "true". Otherwise fieldValue stays null for the shared mandatory
                      // check.
                      String overridePriority = WorkOrderUtil.getInstance().getTechOverridePriority();
                    if("true".equals(overridePriority)){  
                        fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                        if (fieldValue != null) {
                            wof.setPriority(fieldValue);
                        }
                    }
                    break;
                case level:
                    fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                    if (fieldValue != null) {
                        wof.setLevel(fieldValue);
                    }
                    break;
                case status:
                    fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                    if (fieldValue != null) {
                        // On add with no status supplied, the status defaults to the id of Open.
                        wof.setStatus(fieldValue);
                    } else if (isAdd) {
                        wof.setStatus((HdServiceDeskUtil.getInstance().getStatusID("Open")).toString());
                    }
                    JSONObject closureInfo = requestJson.optJSONObject("closure_info");
                    // On update, closure_info keys that are explicitly null become "-" for the
                    // comment and "0" for the code. Absent keys become empty text through
                    // optString.
                    if (!isAdd && closureInfo != null) {
                        String closureComment = null;
                        String closureCode = null;
                        if(closureInfo.has("closure_comments") && closureInfo.isNull("closure_comments")){
                            closureComment = "-";
                        }else{
                            closureComment = closureInfo.optString("closure_comments");
                        }
                        if(closureInfo.has("closure_code") && closureInfo.isNull("closure_code")){
                            closureCode = "0";
                        }else{
                            closureCode = closureInfo.optString("closure_code");
                        }
                        wof.setClosureCode(closureCode);
                        wof.setClosureComments(closureComment);
                    }
                    break;
                case mode:
                    fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                    if (fieldValue != null) {
                        wof.setModeID(fieldValue);
                    }
                    break;
                case technician:
                    fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                    if (fieldValue != null) {
                        wof.setTechnician(fieldValue);
                    }
                    break;
                case urgency:
                    fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                    if (fieldValue != null) {
                        wof.setUrgency(fieldValue);
                    }
                    break;
                case impact:
                    fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                    if (fieldValue != null) {
                        wof.setImpact(fieldValue);
                    }
                    break;
                case impact_details:
                    fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                    if (fieldValue != null) {
                        // A cleared impact detail, "0", is stored as "-".
                        String tmpImpDetails =  fieldValue.equals("0") ? "-" : fieldValue;
                        wof.setImpactDetails(tmpImpDetails);
                    }

                    break;
                case request_type:
                    fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                    if (fieldValue != null) {
                        wof.setRequestType(fieldValue);
                    }
                    break;
                case site:
                    // A requester cannot choose the site: a value preset in the template field
                    // wins. Failing that, the requester's own site is used unless the lookup
                    // returns -1. The JSON value is ignored.
                    if (!isTech) {
                        FieldDetail fdSite = (FieldDetail) templateHash.get(templFieldName);
                        if (fdSite != null && fdSite.getValue() != null) {
                            fieldValue = String.valueOf(fdSite.getValue());
                            wof.setSiteID(fieldValue);
                            break;
                        }
                        String siteID = String.valueOf(ServiceDeskUtil.getInstance().getRequesterSite(userID));
                        if (!siteID.equals("-1")) {
                            fieldValue = siteID;
                            wof.setSiteID(siteID);
                        }
                        break;
                    }
                    fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                    if (fieldValue != null) {
                        wof.setSiteID(fieldValue);
                    }
                    break;
                case group:
                    fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                    if (fieldValue != null){
                        wof.setGroup(fieldValue);
                    }
                    break;
                case created_time:
                    // Created, due-by and first-response due-by times are accepted only on update
                    // and only when non-empty and not "null".
                    if(!isAdd && inputkeyValue != null && !inputkeyValue.equals(STRING_NULL) && !inputkeyValue.equals("")){
                        wof.setCreatedTime(inputkeyValue);
                    }
                    break;
                case due_by_time:
                    if(!isAdd && inputkeyValue != null && !inputkeyValue.equals(STRING_NULL) && !inputkeyValue.equals("")){
                        wof.setDueByDate(inputkeyValue);
                    }
                    break;
                case first_response_due_by_time:
                    if(!isAdd && inputkeyValue != null && !inputkeyValue.equals(STRING_NULL) && !inputkeyValue.equals("")){
                        wof.setFrDueByDate(inputkeyValue);
                    }
                    break;
                case service_category:
                    // Incident service is set only for non-catalog templates, and its value is
                    // normalised against the SERVICE template field.
                    if (!isServiceTemplate) {
                        fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, "SERVICE", inputkeyValue);
                        if (fieldValue != null) {
                            wof.setIncidentService(fieldValue);
                        }
                    }
                    break;
                case email_ids_to_notify:
                    // The addresses array is joined with commas. Example: ["a","b"] gives "a,b".
                    // On update, an empty array or a non-array value gives empty text, which
                    // clears the list.
                    if(inputkeyValue!= null){
                        JSONArray tempEmailCC = requestJson.optJSONArray(inputkeyname);
                        if(tempEmailCC != null){
                            for(int i =0 ; i < tempEmailCC.length() ;i++){
                                if(fieldValue != null) {
                                    fieldValue = (fieldValue+","+tempEmailCC.getString(i));
                                }
                                else {
                                    fieldValue = tempEmailCC.getString(i);
                                }
                            }
                        }
                        if(!isAdd && fieldValue == null)
                        {
                            fieldValue = STRING_EMPTY;
                        }
                        wof.setEmailCC(fieldValue);
                    }
                    break;
                case editor:
                    fieldValue = this.checkFieldTemplateMapping(isAdd, templateHash, templFieldName, inputkeyValue);
                    if (fieldValue != null) {
                        // An editor of "0", produced on update for empty or null input, clears
                        // both the editor id and the name; any other value is parsed as a user id
                        // whose name is looked up.
                        if (!fieldValue.equals("0")) {
                            wof.setEditor(fieldValue);
                            wof.setEditorName(ServiceDeskUtil.getInstance().getUserName(Long.parseLong(fieldValue)));
                        } else {
                            wof.setEditor("");
                            wof.setEditorName("");
                        }
                    }
                    break;
                case update_reason:
                    // The update reason becomes the memo only on update and only when it is not
                    // "null".
                    if(inputkeyValue != null && !STRING_NULL.equals(inputkeyValue) && !isAdd) {
                        wof.setMemo(inputkeyValue);
                    }
                    break;
                case service_approvers:
                    Object tempApprovers = requestJson.opt(inputkeyname);
                    // Approvers are taken only on add and only from an object. org_roles are
                    // resolved to user ids for the requester set earlier, "users" entries are
                    // added as given, and the set drops repeated users before joining with commas.
                    if(isAdd){
                        if(tempApprovers instanceof JSONObject){
                            HashMap tmpfieldValue = new HashMap ();
                             
                            Set<String> apprSet = new HashSet<String>();

                            JSONArray orgRoleArray = ((JSONObject)tempApprovers).optJSONArray("org_roles");

                            if(orgRoleArray != null && orgRoleArray.length() > 0){
                                ArrayList<String> orgRoleList = new ArrayList<String>();
                                for(int i=0 ; i < orgRoleArray.length(); i++){
                                    orgRoleList.add(orgRoleArray.getString(i));
                                }
                                tmpfieldValue = ServiceTemplateUtil.getInstance().getUserIdforOrgRole(orgRoleList,new Long(wof.getReqID()));
                                if(!tmpfieldValue.values().isEmpty()){
                                    apprSet.addAll(tmpfieldValue.values());
                                }
                                else{
                                    apprSet.add(STRING_ZERO);
                                    fieldValue= STRING_ZERO;
                                }
                            }
                            JSONArray servApproverArray = ((JSONObject)tempApprovers).optJSONArray("users");                            
                            for(int i=0 ; servApproverArray != null && i < servApproverArray.length();i++){
                                    apprSet.add(servApproverArray.optString(i));
                            }
                            
                            Iterator apprIter = apprSet.iterator();

                            while(apprIter.hasNext()){
                                if(fieldValue != null) {
                                    fieldValue = (fieldValue+","+apprIter.next().toString());
                                }
                                else {
                                    fieldValue = apprIter.next().toString();
                                }
                            }  

                            wof.setApprovers(fieldValue);
                        }
                    }
                    
                    break;
                default:
                    continue;
            }
            // Shared mandatory rule: on add, null or empty is missing; otherwise empty or "0" is
            // missing. Example: an update with a mandatory "urgency": "" gives "0" and is
            // reported.
            if(isAdd && fd.getMandatory() && (fieldValue == null || "".equals(fieldValue))){
                mandatoryList.add(inputkeyname);
            }
            else if(fd.getMandatory() && ("".equals(fieldValue) || "0".equals(fieldValue))){
                mandatoryList.add(inputkeyname);
            }

        }
       
        // Category, subcategory and item are filled after the loop and report into the same
        // mandatory list.
        this.populateV2CSIValues(requestJson, templateHash, wof, mandatoryList, isAdd);
         // to handle assets
            Object tempAssetArray = requestJson.opt("assets");
            // A JSON array of assets is joined with commas. On update, an explicit null clears the
            // selection; any other form of the key is ignored.
            if(tempAssetArray != null && tempAssetArray instanceof JSONArray){
                String fieldValue = null; 
                
                for(int i=0; i < ((JSONArray)tempAssetArray).length(); i++){
                    if(fieldValue != null) {
                        fieldValue = (fieldValue+","+((JSONArray)tempAssetArray).getString(i));
                    }
                    else {
                        fieldValue = ((JSONArray)tempAssetArray).getString(i);
                    }
                }                 
               wof.setSelectedCIs(fieldValue);
            }            
            else if(!isAdd && requestJson.has("assets") && requestJson.isNull("assets")){
                wof.setSelectedCIs(null);
            }
            // On add with no asset chosen, or with "-1", the requester's first asset is assigned
            // when the global setting allows it; otherwise the selection becomes null.
            if((wof.getSelectedCIs() == null || "-1".equals(wof.getSelectedCIs())) && isAdd){
                String tmpfieldValue=null;
                if(WorkOrderUtil.getInstance().canSetAsset()){
                    LinkedHashMap<Long, String> userCIs = HdCMDBUtil.getInstance().getAssetCIsByUser(Long.valueOf(wof.getReqID()));
                    if (userCIs != null && userCIs.size() > 0) {
                        Iterator<Long> ids = userCIs.keySet().iterator();
                        tmpfieldValue = String.valueOf(ids.next());
                    }
                    logger.log(Level.INFO,"Asset assign by Globalconfig option :" + tmpfieldValue );
                }
                wof.setSelectedCIs(tmpfieldValue);
            }
            
            // to handle On Behalf Of feature.
            String isOBOFieldEnabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures", "ON_BEHALF_OF_USERFIELD").toString();
            // On-behalf-of is read only for requesters and only when the global feature setting is
            // "true". On update, an explicit null stores "0" to clear it.
            if (!isTech && "true".equals(isOBOFieldEnabled)) {
                String oboID = requestJson.optString("on_behalf_of");
                if (!(oboID.equals(""))) {
                    wof.setOboID(oboID);
                } else if (!isAdd && requestJson.has("on_behalf_of") && requestJson.isNull("on_behalf_of")) {
                    wof.setOboID("0");
                }
            }
            // to handle UDF values.
            wof = this.setWorkOrderUDF(requestJson, wof, templateHash, isAdd, mandatoryList);
            
            // to handle resources info.
            if(isServiceTemplate) {
                this.handleResourceInfo(requestJson, wof, isAdd, templateId);
            }
        // All missing keys, from template fields, category, subcategory and item, and UDFs, are
        // logged to the system log and reported together in one validation exception.
        if( mandatoryList.size() > 0 ){
            ServiceDeskUtil.getInstance().populateSystemLog("Request", "API", "Mandatory Fields not filled during api operation  :"+mandatoryList.toString() , "", 3, 1);
            logger.log(Level.INFO,"Request Mandatory Fields not filled during api operation  :"+mandatoryList.toString());
            throw MessageUtil.getInstance().constructSDException("api.validation.mandatory", null,mandatoryList.toArray(new String[mandatoryList.size()]));
        }
    }
    
    /**
     * Normalises an input value for a field. On add, null, "null" and empty mean not supplied and
     * return null. On update, "null" and empty mean cleared and return "0", while null (key
     * absent) returns null so the form keeps its value. Anything else is returned as is.
     */
    private String checkFieldTemplateMapping(boolean isAdd, HashMap templateHash, String field, String keyvalue) {
        String fieldValue = null;
        FieldDetail fd = (FieldDetail) templateHash.get(field);
        if (isAdd && (keyvalue == null || keyvalue.equals(STRING_NULL) || keyvalue.equals(""))) {
            fieldValue = null;
        } else if (keyvalue != null && (keyvalue.equals(STRING_NULL) || keyvalue.equals(""))) {
            fieldValue = STRING_ZERO;
        } else {
            fieldValue = keyvalue;
        }
        return fieldValue;
    }
     
    /**
     * Maps template field names to V3 JSON keys; handleTemplateFields relies on each value naming
     * an apiRequestOperations constant. A new map is built on every call.
     */
    public HashMap<String,String> getTemplateRequestFieldsMapping() throws Exception{
        HashMap<String,String> attributesType = new HashMap<String,String>();
        attributesType.put("TITLE","subject");
        attributesType.put("DESCRIPTION","description");
        attributesType.put("STATUSID","status");
        attributesType.put("SITEID","site");
        attributesType.put("GROUPID", "group");
        attributesType.put("CATEGORYID", "category");
        attributesType.put("SUBCATEGORYID", "subcategory");
        attributesType.put("ITEMID", "item");
        attributesType.put("PRIORITYID", "priority");
        attributesType.put("URGENCYID", "urgency");
        attributesType.put("IMPACTID", "impact");
        attributesType.put("IMPACTDETAILS", "impact_details");
        attributesType.put("REQUESTTYPEID", "request_type");
        attributesType.put("EDITORID", "editor");
        attributesType.put("TECHNICIANID", "technician");
        attributesType.put("on_behalf_of","on_behalf_of");
        attributesType.put("REQUESTERDETAILS", "requester");
        attributesType.put("TEMPLATE_ID","ReferEntity_Request_Template");
        attributesType.put("MODEID", "mode");
        attributesType.put("EMAILCC","email_ids_to_notify");
        attributesType.put("SERVICE","service_category");
        attributesType.put("APPROVERS","service_approvers");
        attributesType.put("LEVELID", "level");
        attributesType.put("assets", "assets");
        attributesType.put("department", "department");
        attributesType.put("udf_fields", "udf_fields");
        attributesType.put("resources", "resources");
        attributesType.put("RESOLUTION", "resolution");
        attributesType.put("COMPLETEDDATE", "completed_time");
        attributesType.put("DUEBYDATE", "due_by_time");
        attributesType.put("CREATEDDATE", "created_time");
        attributesType.put("RESPONDEDDATE", "responded_time");
        attributesType.put("RESOLVEDDATE", "resolved_time");
        attributesType.put("FR_DUETIME", "first_response_due_by_time");
        attributesType.put("ATTACHMENT", "attachments");
        attributesType.put("REASON", "update_reason");
        
        return attributesType;
    }
    
    /**
     * Resource details are built only when the resources key is present and not JSON null;
     * failures are printed and rethrown.
     */
    private void handleResourceInfo(JSONObject requestJSON, WorkOrderForm wof, boolean isADD,Long templateId)throws Exception{
        try{
            if (requestJSON.has("resources") && !requestJSON.isNull("resources")) {                       
                wof.setResourcesInfo( WorkOrderAPIUtil.getInstance().getResourceInfo(requestJSON,isADD,templateId));
            
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
    
    /**
     * For every template key containing "UDF_", this derives the JSON key from the field type and
     * column alias, reads the value from udf_fields and normalises it by type. It then either
     * reports the field as missing or stores it under the template key. The resulting map replaces
     * the form's UDF map.
     */
    public WorkOrderForm setWorkOrderUDF(JSONObject requestJSON, WorkOrderForm form,HashMap templateHash,boolean isadd,ArrayList toFill) throws Exception {
        try {
            
            JSONObject inputUdfJson = requestJSON.optJSONObject("udf_fields");
            HashMap udfMap = new HashMap();
            Set keyset = templateHash.keySet();            
            Iterator it = keyset.iterator();
            while(it.hasNext()){
                String key = it.next().toString();
                if(key.indexOf("UDF_") >= 0){
                    FieldDetail fd  = (FieldDetail)templateHash.get(key);
                    String udfKey = WOTemplateUtil.getInstance().getDynamicFieldName(fd.getType() ,fd.getColumnAliasId()); 
                    String udfValue = this.getUDFValueForKey(inputUdfJson, udfKey);
                    if(fd.getType().equals("MultiSelect")){
                        ArrayList allowedValues = fd.getAllowedValues();
                        if(udfValue != null  && !udfValue.equals("") && !udfValue.equals(STRING_NULL))
                        {
                            // A multi-select value must be JSON array text. Only allowed values
                            // are kept, repeats are dropped by searching the ";"-joined buffer,
                            // and the result is joined with ";". Example: ["A","B","A","X"] with
                            // allowed A and B gives "A;B". An empty array gives empty text, and an
                            // array with no allowed values gives null.
                            JSONArray valueArray = new JSONArray(udfValue);
                            StringBuffer valueBuffer = new StringBuffer();
                            for(int i=0; i < valueArray.length(); i++){
                                if(allowedValues.contains(valueArray.getString(i)) && (";" + valueBuffer).indexOf(";" + valueArray.getString(i) + ";")<0 ){
                                    valueBuffer.append(valueArray.getString(i)).append(";");
                                }
                            }
                            if(valueBuffer.length() > 1)
                            {
                                udfValue = valueBuffer.toString().substring(0, valueBuffer.length()-1);
                            }
                            else if(valueArray.length() < 1)
                            {
                                udfValue = STRING_EMPTY;
                            }
                            else{
                                udfValue = null;
                            }
                                        
                        }
                    }
                    // A date field is read from a nested object's value key; only a non-null value
                    // replaces udfValue.
                    if(fd.getType().startsWith("Date/Time") && inputUdfJson != null)
                    {
                        Object dateObj = inputUdfJson.optJSONObject(udfKey);
                        if(dateObj != null && ((JSONObject)dateObj).has("value"))
                        {
                            Object dateVal = ((JSONObject)dateObj).opt("value");
                            if(!dateVal.equals(JSONObject.NULL))
                            {
                                udfValue = dateVal.toString();
                            }
                            
                        }
                        
                    }
                    // For a pick list, "null" becomes "0", cleared below, and a value outside the
                    // allowed list becomes null.
                    if(fd.getType().equals("Pick List"))
                    {
                        ArrayList allowedValues = fd.getAllowedValues();
                        if(udfValue != null && udfValue.equals(STRING_NULL)){
                            udfValue = "0";
                        }
                        else if(!allowedValues.contains(udfValue)){
                            udfValue=null;
                        }
                    }
                    // A non-null "null" or "0" becomes empty text, the cleared form used by the
                    // mandatory check below.
                    if(udfValue!= null && (!udfValue.equals(STRING_EMPTY) || udfValue.equals(STRING_NULL))){
                        if(udfValue.equals(STRING_NULL) || udfValue.equals(STRING_ZERO))
                            udfValue = STRING_EMPTY;
                    }                    
                    // Missing UDFs are reported as "udf_fields.udf_" plus the column alias: on add
                    // when null or empty, on update when empty. Otherwise the value is stored,
                    // with a cleared pick list stored as null.
                    if(isadd && fd.getMandatory() && (udfValue == null || "".equals(udfValue))){
                        toFill.add("udf_fields." + "udf_" + fd.getColumnAliasId());
                    }
                    else if(fd.getMandatory() && "".equals(udfValue)){
                        toFill.add("udf_fields." + "udf_" + fd.getColumnAliasId());
                    }
                    else{
                        if(fd.getType().equals("Pick List") && udfValue != null && udfValue.equals(""))
                            udfValue = null;
                        udfMap.put(key,udfValue);                        
                    }                    
                    
                }
            }
            form.setWorkOrderUDFMap(udfMap);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        logger.log(Level.FINE, " Inside setWorkOrderUDF() loop and form.getudfchar1 is {0}", form.getUDF_CHAR1());
        return form;
    }
    
    /**
     * Returns the value's text, or null when the object or key is absent; an explicit JSON null
     * comes back as "null".
     */
    public String getUDFValueForKey(JSONObject inputUdfJson, String udfMappingKey) throws Exception {
       if(inputUdfJson!=null && inputUdfJson.opt(udfMappingKey) != null)
       {
           return inputUdfJson.opt(udfMappingKey).toString();
       }
       return null;
        
    }
    
    /**
     * Category, subcategory and item are nested: subcategory is read only when the template has a
     * category, and item only when it also has a subcategory. Mandatory checks use null on add and
     * "0" otherwise.
     */
    public void populateV2CSIValues(JSONObject inputReqJson, HashMap templateHash,WorkOrderForm wof,ArrayList toFill,boolean isAdd) throws Exception{
      String inputCategory = (inputReqJson.opt("category")!=null)?inputReqJson.opt("category").toString():null;
      String inputSubCategory = (inputReqJson.opt("subcategory")!=null)?inputReqJson.opt("subcategory").toString():null;
      String inputItem = (inputReqJson.opt("item")!=null)?inputReqJson.opt("item").toString():null;
      
      String category = null; 
      String subCategory = null;
      String item = null;
      if(templateHash.get("CATEGORYID") != null){
                FieldDetail catFieldDetail = (FieldDetail)templateHash.get("CATEGORYID");
                category = this.checkFieldTemplateMapping(isAdd, templateHash, "CATEGORYID", inputCategory);
                if(isAdd && catFieldDetail.getMandatory() && category == null){
                    toFill.add("category");
                }
                else if(catFieldDetail.getMandatory() && "0".equals(category)){
                     toFill.add("category");
                }
                if(templateHash.get("SUBCATEGORYID") != null){
                    subCategory = this.checkFieldTemplateMapping(isAdd, templateHash, "SUBCATEGORYID", inputSubCategory);
                    FieldDetail subCatFieldDetail = (FieldDetail)templateHash.get("SUBCATEGORYID");
                     if(isAdd && subCatFieldDetail.getMandatory() && subCategory == null){
                        toFill.add("subcategory");
                    }
                    else if(subCatFieldDetail.getMandatory() && "0".equals(subCategory)){
                         toFill.add("subcategory");
                    }
                    if(templateHash.get("ITEMID") != null){
                        item = this.checkFieldTemplateMapping(isAdd, templateHash, "ITEMID", inputItem);
                        FieldDetail itemFieldDetail = (FieldDetail)templateHash.get("ITEMID");
                        if(isAdd && itemFieldDetail.getMandatory() && item == null){
                            toFill.add("item");
                        }
                        else if(itemFieldDetail.getMandatory() && "0".equals(item)){
                            toFill.add("item");
                        }
                    }
                }
                
            }
            // Clearing a parent clears its children. Example: category "0" forces subcategory and
            // item to "0"; subcategory "0" forces item to "0". All three are set on the form even
            // when null.
            if( category != null && category.equals("0")){
                subCategory = "0" ; item = "0";
            }else if(category != null && subCategory != null && subCategory.equals("0")){
                item = "0";
            }
            wof.setCategory(category);
            wof.setSubCategory(subCategory);
            wof.setItem(item);
           
      
    }
}

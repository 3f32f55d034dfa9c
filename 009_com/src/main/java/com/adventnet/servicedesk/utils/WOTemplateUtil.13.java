package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON that describes fields, allowed values and templates for the field and form rules
 * screens. Every public method catches its own exceptions and returns whatever it had built before
 * the failure.
 */
public class WOTemplateUtil
{
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    // for field form rules
    public org.json.JSONObject getApproverAllowedValues() {
        org.json.JSONObject allowedValues = new org.json.JSONObject();
        org.json.JSONObject rallowedValues = new org.json.JSONObject();
        org.json.JSONObject allowedValuesObject =new org.json.JSONObject();
        try {
            Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
            Set<Map.Entry<String,HashMap>> entrySet = serviceApproverList.entrySet();
            for ( Map.Entry<String , HashMap> entry : entrySet) {
                allowedValues.put(entry.getKey(),entry.getValue().get("NAME"));
                rallowedValues.put(entry.getValue().get("NAME").toString(),entry.getKey());
            }
            allowedValuesObject.put("allowedValues", allowedValues);
            allowedValuesObject.put("rallowedValues", rallowedValues);
        }
        catch(Exception e) {
                 e.printStackTrace();
        }
        return allowedValuesObject;
    }

    /**
     * Adds an APPROVALSTATUS entry to both given objects. Its allowed values are keyed by the
     * status id's string form.
     */
    public void getApprovalDetails( JSONObject fieldObject , JSONObject reversefieldObject ) {
        org.json.JSONObject allowedValuesAppr = new org.json.JSONObject();
        try {
                     ApprovalUtil.getInstance();
                     HashMap statusMap = ApprovalUtil.getApprStatusMap();
                     Long userId = ServiceDeskUtil.getInstance().getUserId();
                     SDResourceBundle bnd=new SDResourceBundle(userId);
                     Set<Map.Entry<Long, String>> entrySet = statusMap.entrySet();
                     for(Map.Entry<Long, String> entry : entrySet) {
                               allowedValuesAppr.put(entry.getKey().toString(),entry.getValue());
                     }
                     // The title list and the value list are read in lockstep, so they must keep
                     // the same length and order.
                     ArrayList<String> title = new ArrayList<String>();
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.approval.ApprovalStatus"));
                     ArrayList<String> approval = new ArrayList<String>();
                     approval.add("APPROVALSTATUS");
                     Iterator itrApproval = approval.iterator();
                     Iterator itrTitle = title.iterator();
                     String category=bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields");
                     while(itrApproval.hasNext()) {
                         JSONObject obj = new JSONObject();
                         String value = (String)itrApproval.next();
                         String tit = (String)itrTitle.next();
                         if(value == "APPROVALSTATUS") {
                                      obj.put("AllowedValues",allowedValuesAppr);
                                      obj.put("TYPE","multiselect");
                         }
                         obj.put("VALUE",value);
                         obj.put("TITLE",tit);
                         obj.put("CATEGORY",category);
                         fieldObject.put(value,obj);
                         reversefieldObject.put(value,obj);
                    }
        }
        catch(Exception e) {
                logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> Approval Details");
                e.printStackTrace();
        }
    }

    public JSONObject getRequesterDetails( JSONObject reversefieldObject ) {
        org.json.JSONObject allowedValues = new org.json.JSONObject();
        org.json.JSONObject requesterDetails = new org.json.JSONObject();
        try {
                     Long userId = ServiceDeskUtil.getInstance().getUserId();
                     SDResourceBundle bnd=new SDResourceBundle(userId);
                     // Must stay parallel to the title list below: each value takes the title at
                     // the same index.
                     ArrayList<String> requester = new ArrayList<String>();
                     requester.add("REQUESTER");
                     requester.add("REQUESTER.JOBTITLE");
                     requester.add("REQUESTER.DEPARTMENT");
                     requester.add("REQUESTER.EMAILID");
                     ArrayList<String> title = new ArrayList<String>();
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.name"));
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.jobtitle"));
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.department"));
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.emailid"));
                     String category=bnd.getString("sdp.requests.fieldFormRules.actions.requester_details");
                     Iterator itrValue = requester.iterator();
                     Iterator itrTitle = title.iterator();
                     while(itrValue.hasNext()) {
                         JSONObject obj = new JSONObject();
                         String value = (String)itrValue.next();
                         String tit = (String)itrTitle.next();
                         obj.put("VALUE",value);
                         obj.put("TITLE",tit);
                         obj.put("TYPE","text");
                         // The same empty object is shared by every requester entry.
                         obj.put("AllowedValues", allowedValues);
                         obj.put("CATEGORY",category);
                         // Only the requester name is required; the other requester attributes may
                         // be empty.
                         if(value.equals("REQUESTER")){
                            obj.put("TYPE","text_notEmpty");
                         }
                         requesterDetails.put(value,obj);
                         reversefieldObject.put(value,obj);
                     }
        }
        catch(Exception e) {
                logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> Requester Details");
                e.printStackTrace();
        }
        return requesterDetails;
    }

    public JSONObject getLoginDetails(JSONObject reversefieldObject ) {
        org.json.JSONObject allowedValues = new org.json.JSONObject();
        org.json.JSONObject loginDetails = new org.json.JSONObject();
        try {
                     JSONObject rolesList = getRoleList();
                     Long userId = ServiceDeskUtil.getInstance().getUserId();
                     SDResourceBundle bnd=new SDResourceBundle(userId);
                     // Must stay parallel to the title list below: each value takes the title at
                     // the same index.
                     ArrayList<String> loginValue = new ArrayList<String>();
                     loginValue.add("LOGGEDIN_USERID");
                     loginValue.add("USERNAME");
                     loginValue.add("LOGINNAME");
                     loginValue.add("ROLES");
                     ArrayList<String> title = new ArrayList<String>();
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userId"));
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userName"));
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.loginname"));
                     title.add(bnd.getString("common.roles"));
                     String category=bnd.getString("sdp.requests.fieldFormRules.actions.login_details");
                     Iterator itrVal = loginValue.iterator();
                     Iterator itrTit = title.iterator();
                     while(itrVal.hasNext()) {
                         String value = (String)itrVal.next();
                         String tit = (String)itrTit.next();
                         JSONObject obj = new JSONObject();
                         obj.put("VALUE",value);
                         obj.put("TITLE",tit);
                         // Only ROLES carries allowed values, taken from getRoleList.
                         // LOGGEDIN_USERID is numeric, and every login entry must be non-empty.
                         if(value.equals("ROLES")) {
                            obj.put("TYPE","multiselect_notEmpty");
                            obj.put("AllowedValues",rolesList);
                         }
                         else if(value.equals("LOGGEDIN_USERID")) {
                            obj.put("TYPE","number_notEmpty");
                            obj.put("AllowedValues",allowedValues);
                         }
                        else{
                            obj.put("TYPE","text_notEmpty");
                            obj.put("AllowedValues",allowedValues);
                         }
                         obj.put("CATEGORY",category);
                         loginDetails.put(value,obj);
                         reversefieldObject.put(value,obj);
                     }
        }
        catch(Exception e) {
                logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> login Details");
                e.printStackTrace();
        }
        return loginDetails;
    }

    /**
     * Gives the fields which are present in the given template of the selected module.
     * @param module
     * @return JSON with the login, requester and field details
     */
    public  JSONObject getFieldJSON(String module, Long templateId, HttpServletRequest request) {
        JSONObject resultFieldObject = new JSONObject();
        JSONObject fieldObject = new JSONObject();
        JSONObject reversefieldObject = new JSONObject();
        Map<String, String> fieldType = getFieldTypeMap();
        Map<String, String> fieldMap = getFieldMapForModule(module);
        List<String> unwantedChangeFields = ChangeManagementUtil.getInstance().getUnwantedFieldsForChangeFAFR();
        try {
                     // The login, requester and approval helpers fill reversefieldObject before
                     // the template fields. A template field with the same name replaces their
                     // entry.
                     JSONObject loginJson = getLoginDetails(reversefieldObject);
                     JSONObject requesterJson = getRequesterDetails(reversefieldObject);
                     getApprovalDetails(fieldObject,reversefieldObject);
                     resultFieldObject.put("LOGINDETAILS",loginJson);
                     resultFieldObject.put("REQUESTERDETAILS",requesterJson);
                     Long userId = null;
                     // With a request, the user id is read from the session attribute "userID".
                     // Otherwise the current user from ServiceDeskUtil is used.
                     if(request != null) {
                         userId = (Long) request.getSession().getAttribute("userID");
                     }
                     else{
                         userId = ServiceDeskUtil.getInstance().getUserId();
                     }
                     SDResourceBundle bnd = new SDResourceBundle(userId);
                     ArrayList fieldDetails =null;
                     if(module.equals("INCIDENT")) {
                                    fieldDetails = getInstance().getWorkOrderFieldDetails(request,templateId,"Technician",null,"edit",null,false,false);
                          }else if(module.equals("SERVICE")) {
                                    fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, templateId , "Technician", null, "edit",null,false,false);
                         }else if(module.equals("CHANGE")){
                                    fieldDetails=ChangeTemplateUtil.getInstance().getTemplateFieldsListForFAFR(templateId,userId);
                         }
                         JSONObject CSI = WorkOrderUtil.getInstance().getCSIModel();
             JSONObject subCategoryJSON =new JSONObject();
                         JSONObject itemAllowedValues =new JSONObject();
                         JSONObject SubCategoryJSONOld =new JSONObject();
                         JSONObject ItemAllowedValuesOld =new JSONObject();
                         Iterator<String> keys = CSI.keys();
                         while(keys.hasNext()) {
                                        String categorykey = keys.next();
                                        JSONArray category = CSI.getJSONArray(categorykey);
                                        // Each CSI entry is an array of [display name, object of
                                        // children]. Services and items use the same layout, so
                                        // index 0 is always the name and index 1 the next level.
                                        JSONObject serviceObject = category.getJSONObject(1);
                                        String categoryVal = category.getString(0);
                                        Iterator<String> servicekeys = serviceObject.keys();
                                        while(servicekeys.hasNext()) {
                                                       String servicekey = servicekeys.next();
                                                       JSONArray service = serviceObject.getJSONArray(servicekey);
                                                       String serviceVal = service.getString(0);
                                            // Ids from all categories go into one flat object. The
                                            // same service or item id seen under two parents keeps
                                            // the last label written.
                                            SubCategoryJSONOld.put(servicekey,serviceVal);
                                                       // The label is written child first. A service
                                                       // "Laptop" under category "Hardware" becomes
                                                       // "Laptop>>Hardware", and an item "Battery" under it
                                                       // becomes "Battery>>Laptop>>Hardware".
                                                       serviceVal = serviceVal+">>"+categoryVal;
                                            subCategoryJSON.put(servicekey, serviceVal);
                                                       JSONObject itemObject = service.getJSONObject(1);
                                                       Iterator<String> itemkeys = itemObject.keys();
                                                       while(itemkeys.hasNext()) {
                                                                      String itemkey = itemkeys.next();
                                                                      JSONArray item = itemObject.getJSONArray(itemkey);
                                                                      String itemVal = item.getString(0);
                                                                      ItemAllowedValuesOld.put(itemkey,itemVal);
                                                                      itemVal = itemVal+">>"+serviceVal;
                                                                      itemAllowedValues.put(itemkey,itemVal);
                                                       }
                                        }
                         }
            /*
             *  prepare JSON for change and it's stages, status
             */
                     JSONObject changeStatusJSONComputed = new JSONObject();
                     JSONObject changeStatusJSONOrig = new JSONObject();
                    // Stage and status labels are built only for CHANGE. For other modules both
                    // objects stay empty.
                    if(module.equals("CHANGE")){
                        DataObject changeStageStatusModel =CMQueryUtil.getInstance().getStageStatusModelforutil();
                        Iterator itStg = changeStageStatusModel.getRows("Change_StageDefinition");
                        while(itStg.hasNext()){
                             Row stage = (Row) itStg.next();
                             Long stageId = (Long) stage.get("WFSTAGEID");
                             String stageName = (String) stage.get("DISPLAYNAME");
                             Criteria critStg = new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), stageId, QueryConstants.EQUAL);
                             Iterator itSts = changeStageStatusModel.getRows("Change_StatusDefinition",critStg);
                             while(itSts.hasNext()){
                                 Row status = (Row) itSts.next();
                                 Long statusId = (Long) status.get("WFSTATUSID");
                                 String statusName = (String) status.get("STATUSDISPLAYNAME");
                                 changeStatusJSONOrig.put(statusId.toString(),statusName);
                                 // Here the parent comes first, unlike the CSI labels. For
                                 // example, stage "Planning" and status "Open" give
                                 // "Planning>>Open".
                                 statusName = stageName+">>"+statusName;
                                 changeStatusJSONComputed.put(statusId.toString(),statusName);
                             }
                        }
                    }
                     Iterator fdIter= fieldDetails.iterator();
                         while(fdIter.hasNext()) {
                              JSONObject fieldJSON = new JSONObject();
                              JSONObject allowedValuesObj =new JSONObject();
                              JSONObject reversefieldJSON = new JSONObject();
                              JSONObject reverseAllowedValues =new JSONObject();
                              FieldDetail fd = (FieldDetail) fdIter.next();
                              Boolean isUDF =fd.getIsUDF();
                              String viewId = fd.getName();
                              String title = fd.getDisplayName();
                              // The unwanted-field check uses the raw field name, before fieldMap
                              // renames it. A list entry must therefore hold the original name.
                              if(module.equals("CHANGE") && unwantedChangeFields.contains(viewId)) {
                                      continue;
                              }
                              // Every later check (ASSET, SERVICE, GROUP, STATUS and so on)
                              // compares against the mapped name.
                              if(fieldMap.containsKey(viewId)) {
                                               viewId = fieldMap.get(viewId);
                              }
                              String fieldtype ;
                              // UDFs always use getType. System fields prefer the major type. The
                              // ASSET, COMPLETEDTIME and SERVICE overrides apply only when a major
                              // type exists, otherwise getType is used unchanged.
                              if(isUDF) {
                                 fieldtype = fd.getType();
                              }
                              else{
                                 fieldtype = fd.getMajorType();
                                 if(fieldtype == null) {
                                    fieldtype = fd.getType();
                                 }
                                 else {
                                    if(viewId.equals("ASSET") && module.equals("CHANGE")) {
                                               fieldtype = "text";
                                            }
                                            else if(viewId.equals("COMPLETEDTIME")) {
                                               fieldtype = "date";
                                            }
                                            else if(viewId.equals("SERVICE") && module.equals("CHANGE")){
                                               fieldtype = "MultiSelect";
                                            }
                                  }
                              }
                              // The translation runs after the overrides, so "text", "date" and
                              // "MultiSelect" can themselves be remapped here.
                              if(fieldType.containsKey(fieldtype)) {
                                 fieldtype = fieldType.get(fieldtype);
                              }
                              // System field titles are resource keys. When a key is missing, the
                              // raw title is kept and only a FINE message is logged.
                              if(!isUDF) {
                                    try{
                                        title=bnd.getString(title);
                                    }catch(MissingResourceException ex){
                                        logger.log(Level.FINE,"field title not i18n-ed");
                                    }
                              }
                              if(fd.getAllowedValues() != null && fd.getAllowedValues().size() > 0 ) {
                                    Iterator iter = fd.getAllowedValues().iterator();
                                    String val,key;
                                    while(iter.hasNext()) {
                                               if(isUDF) {
                                                   // UDF allowed values are plain objects, so the key
                                                   // and the value are both the value's string form.
                                                   key =  val = iter.next().toString();
                                                }
                                                else{
                                                   CommonListForm f = (CommonListForm)iter.next();
                                                   key = f.getId();
                                                   val = f.getName();
                                               }
                                               allowedValuesObj.put(key,val);
                                               // The reverse map is keyed by display name. When two
                                               // ids share a name, the last id put wins.
                                               reverseAllowedValues.put(val,key);
                                    }
                    if(viewId.equals("GROUP") || viewId.equals("SITE")){
                        allowedValuesObj=new JSONObject();
                        Iterator<String> allowedKeys=reverseAllowedValues.keys();
                        // GROUP and SITE are rebuilt from the name-to-id map and keep at most five
                        // entries. The five are the first in that map's iteration order, not the
                        // template order: a group list of 8 names gives 5 entries. Names that
                        // occurred twice were already collapsed to one id.
                        for(int i=0;allowedKeys.hasNext() && i <5;i++){
                            String value=allowedKeys.next();
                            allowedValuesObj.put(reverseAllowedValues.getString(value),value);
                        }
                    }
                              }
                              // Approver values replace whatever the field detail supplied, in
                              // both directions. The type is set here, after the translation step,
                              // so it stays "multipleselect" as written.
                              if(viewId.equals("APPROVERS")) {
                                    fieldtype = "multipleselect";
                                JSONObject approversAllowedValues=new JSONObject();
                                    approversAllowedValues = getApproverAllowedValues();
                                allowedValuesObj = approversAllowedValues.getJSONObject("allowedValues");
                                reverseAllowedValues = approversAllowedValues.getJSONObject("rallowedValues");
                                                       }
                          // SUBCATEGORY and ITEM use the CSI-derived labels that carry the parent
                          // path. ALLOWEDVALUESOLD keeps the bare names under the same ids.
                          if (viewId.equals("SUBCATEGORY")) {
                                        allowedValuesObj = subCategoryJSON;
                                        fieldJSON.put("ALLOWEDVALUESOLD", SubCategoryJSONOld);
                             }
                         else if (viewId.equals("ITEM")) {
                                    allowedValuesObj = itemAllowedValues;
                                        fieldJSON.put("ALLOWEDVALUESOLD", ItemAllowedValuesOld);
                            }
                              else if(!viewId.equals("GROUP") && !viewId.equals("TECHNICIAN")){
                                        reversefieldJSON.put("AllowedValues",reverseAllowedValues);
                                       }
                        
                        // For change templates, STATUS always uses the stage>>status labels,
                        // overriding values taken from the field detail. The plain status names go
                        // under ALLOWEDVALUESOLD.
                        if(module.equals("CHANGE") && viewId.equals("STATUS")){
                            allowedValuesObj = changeStatusJSONComputed;
                            fieldJSON.put("ALLOWEDVALUESOLD", changeStatusJSONOrig);
                        }  
                                   reversefieldJSON.put("TITLE",title);
                                   reversefieldJSON.put("TYPE",fieldtype);
                                       fieldJSON.put("AllowedValues",allowedValuesObj);
                                        // Names listed here are never offered as rule fields, even
                                        // when the template contains them.
                                        ArrayList fieldsList =new ArrayList();
                          /* Removing unwanted fields from fieldList */
                                           fieldsList.add("REQUESTERDETAILS");
                                           fieldsList.add("ATTACHMENT");
                                           fieldsList.add("EDITORID");
                                           fieldsList.add("COMPLETEDDATE");
                                           fieldsList.add("RESOLVEDDATE");
                                           fieldsList.add("RESPONDEDDATE");
                                           fieldsList.add("FR_DUETIME");
                                               Collections.sort(fieldsList);
                                              // A field is published only when its position is not
                                              // -1 and its mapped name is not in the list above.
                                              // Skipped fields are missing from both FIELDOBJECT
                                              // and REVFIELDOBJECT.
                                              if(fd.getPosition() != -1 && !fieldsList.contains(viewId)) {
                                                           ArrayList systemFields = new ArrayList();
                                                                   systemFields.add("STATUS");
                                                                   systemFields.add("GROUP");
                                                                   systemFields.add("SITE");
                                      if( (fieldtype.equals("select") || fieldtype.equals("multiselect")) && !systemFields.contains(viewId)) {
                                                // Adds a "0" entry for "not specified" to select and
                                                // multiselect fields, except STATUS, GROUP and SITE.
                                                // For SUBCATEGORY and ITEM this writes into the
                                                // shared CSI-derived object itself. APPROVERS never
                                                // gets it, because its type "multipleselect" is set
                                                // after the fieldType translation and matches
                                                // neither test.
                                                allowedValuesObj.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                                            }
                                                        fieldJSON.put("TITLE", title);
                                                        fieldJSON.put("IsUDF",isUDF);
                                                        fieldJSON.put("TYPE",fieldtype);
                                                        fieldJSON.put("VALUE",viewId);
                                                        if(isUDF) {
                                                           fieldJSON.put("CATEGORY",bnd.getString("sdp.requests.fieldFormRules.scriptpopup.additionalFields"));
                                                       }
                                                       else {
                                                           fieldJSON.put("CATEGORY",bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields"));
                                                        }
                                                       fieldObject.put(viewId,fieldJSON);
                                                       reversefieldObject.put(viewId,reversefieldJSON);
                                }
                                // These puts are inside the loop. If the template yields no field
                                // details, the result has only LOGINDETAILS and REQUESTERDETAILS,
                                // and the APPROVALSTATUS entry written into fieldObject never
                                // reaches the caller.
                                resultFieldObject.put("FIELDOBJECT", fieldObject);
                                resultFieldObject.put("REVFIELDOBJECT", reversefieldObject);
                         }
        }catch(Exception ex) {
                   logger.log(Level.INFO, "Exception in getting fields JSON  for template Id ::{0} of module :: {1}" , new Object[]{templateId,module});
                   ex.printStackTrace();
        }
        return resultFieldObject;
    }

    /**
     * The templateid text is parsed as a Long. A non-numeric value throws before anything is
     * added, so an empty array is returned.
     */
    public JSONArray getAllTemplatesOfModule(String module,String templateid) {
               JSONArray templates = new JSONArray();

               try {
                 if(module.equals("SERVICE") || module.equals("INCIDENT")) {
                               boolean isCatalog = false;
                               if(module.equals("SERVICE")){
                                 isCatalog = true;
                               }
                               Long userId =  ServiceDeskUtil.getInstance().getUserId();
                               // This criteria is used only for incident templates. The service
                               // branch below selects by parent service and catalog flag alone.
                               Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(isCatalog), QueryConstants.EQUAL).and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId)).and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", QueryConstants.NOT_EQUAL));
                               DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
                               Iterator ruleFieldTemplates = allTemplDO.getRows("RequestTemplate_List",templateCriteria);
                               Long templId = new Long(templateid);
                               // One category is added per active service, with an empty TEMPLATES
                               // array when the service has no templates.
                               if(isCatalog){
                                 DataObject dob =ServiceCatalogUtil.getInstance().getActiveServicesDO();
                                 Iterator rowIter = dob.getRows("ServiceDefinition");
                                 while(rowIter.hasNext()){
                                   Row  serviceRow = (Row) rowIter.next();
                                   Long  serviceId = (Long) serviceRow.get("SERVICEID");
                                   String serviceName =(String) serviceRow.get("NAME");
                                   JSONArray serviceTemplates = new JSONArray();
                                   Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, QueryConstants.EQUAL);
                                   Criteria getServiceTemplatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.TRUE,QueryConstants.EQUAL);
                                   serviceCategoryCrit = serviceCategoryCrit.and(getServiceTemplatesCrit);
                                   Iterator templateRowItr = allTemplDO.getRows("RequestTemplate_List",serviceCategoryCrit);
                                   while(templateRowItr.hasNext()) {
                                       Row templateRow = (Row)templateRowItr.next();              
                                       Long templateId = (Long)templateRow.get("TEMPLATEID");
                                       String templateName = (String)templateRow.get("TEMPLATENAME");  
                                       // The template being edited and template id 5 are always
                                       // left out.
                                       if(templateId.equals(templId) || templateId.equals(new Long(5)) ){
                                         continue;
                                       }
                                     serviceTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE",templateName));
                                  }
                               JSONObject serviceCategory = new JSONObject();
                               serviceCategory.put("CATEGORY", serviceName);
                               serviceCategory.put("TEMPLATES",serviceTemplates);
                               templates.put(serviceCategory);
                         }
                  }else{
                       JSONArray incidentTemplates = new JSONArray ();
                       while(ruleFieldTemplates.hasNext()){
                        Row templateRow = (Row) ruleFieldTemplates.next();
                        Long templateId = (Long) templateRow.get("TEMPLATEID");
                        String templateName = (String)templateRow.get("TEMPLATENAME");
                        if(templateId.equals(templId) ||  templateId.equals(new Long(5)) ) {
                                       continue;
                        }
                        incidentTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE",templateName));
                      }
                      JSONObject templatesCategory = new JSONObject();
                      // This category label is a fixed English string and is not taken from the
                      // resource bundle.
                      templatesCategory.put("CATEGORY", "Incident Templates");
                      templatesCategory.put("TEMPLATES",incidentTemplates);
                      templates.put(templatesCategory);
                 }
             }else if(module.equals("CHANGE")) {
                 Long tempId = new Long(templateid);
                 JSONArray changeTemplates = new JSONArray();
                 ReadOnlyMap<Long, String> changeTemplatesMap = ChangeTemplateUtil.getInstance().getAllTemplates();
                 // Change templates go into a single group with no CATEGORY key. Only the template
                 // being edited is left out.
                 for (Object templateId : changeTemplatesMap.keySet()) {
                     if (templateId.equals(tempId)) {
                         continue;
                     }
                     String templateName = (String) ((ReadOnlyMap) changeTemplatesMap).get(templateId);
                     changeTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                 }
                 JSONObject templatesCategory = new JSONObject();
                 templatesCategory.put("TEMPLATES", changeTemplates);
                 templates.put(templatesCategory);
             }
            }catch(Exception ex) {
                logger.log(Level.INFO, "Exception in getting templates list  for  module :: {0}",module);
                ex.printStackTrace();
            }
        return templates;
    }

}

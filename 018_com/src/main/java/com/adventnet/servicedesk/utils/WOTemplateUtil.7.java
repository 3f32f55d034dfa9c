package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for request templates: field filtering and values for archived requests, template
 * lookups, and field list adjustments.
 */
public class WOTemplateUtil {
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Returns the fields to show for an archived request. The input list itself is not shortened.
     */
    private ArrayList getRequiredFieldsForArcWO(ArrayList fields, String mode) throws Exception{
        // Removals happen on a clone, so iterating the original list is never disturbed. Removing
        // a field twice is harmless.
        ArrayList posFields = (ArrayList) fields.clone();
        Iterator fdIter = fields.iterator();
        String displayVal = null;
        String status = null;
        while (fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            Integer pos = fd.getPosition();
            // A null or negative position hides the field in every mode. The other filters below
            // apply only in view mode.
            if (pos == null || pos.intValue() < 0) {
                posFields.remove(fd);
            }
            String fieldName = fd.getName();
            if ("view".equals(mode)) {
                if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) ||
                        "REQUESTERDETAILS".equals(fieldName)) {
                    posFields.remove(fd);
                }
                else if ("CREATEDBYID".equals(fieldName) || "TECHNICIANID".equals(fieldName) ||
                        "OWNERID".equals(fieldName)) {
                    displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
                else if ("CLOSURECODEID".equals(fieldName)) {
                    fd.setDisplayValue((String) fd.getValue());
                } else if("CLOSURECOMMENTS".equals(fieldName)) {
                    fd.setDisplayValue((String) fd.getValue());
                }
                else if("STATUSID".equals(fieldName)){
                    // Status is compared by its display text, so it must already be set on the
                    // field.
                    status = fd.getDisplayValue();
                }
                else if ("TEMPLATEID".equals(fieldName)) {
                    displayVal = getTemplateName((Long)fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
                else if("TIMESPENTONREQ".equals(fieldName) && fd.getValue() != null)
                {
                  fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
                }

                if ("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName)) {
                    // A 0 here only matches because setArcWorkOrderValues leaves 0 as a Long. Any
                    // non-zero time arrives as a String and is kept.
                    if (fd.getValue() == null || (fd.getValue()).equals(new Long("0"))) {
                        posFields.remove(fd);
                    }
                }
                // These fields use the status read when STATUSID was visited earlier in this loop.
                // Any of them that comes before STATUSID in the list sees a null status and is
                // dropped. Keep STATUSID ahead of them.
                if("TIMESPENTONREQ".equals(fieldName) || "COMPLETEDTIME".equals(fieldName)||
                    "CLOSURECODEID".equals(fieldName)|| "CLOSURECOMMENTS".equals(fieldName)){
                    if(!"Closed".equalsIgnoreCase(status)){
                        posFields.remove(fd);
                    }
                 } 
                 
                 if("EDITORID".equals(fieldName)){
                     Long editor=(Long)fd.getValue();
                     if(editor!=null && !"".equals(editor)){
                         String editorName=HdServiceDeskUtil.getInstance().getUserName(editor);
                         fd.setDisplayValue(editorName);
                     }
                     else{
                          posFields.remove(fd);
                          
                     }
                     
                 }                   
            }
        }

        return posFields;
    }

    /**
     * Reads each field's value from the archived request data into the FieldDetail. It returns a
     * map from form name to value.
     */
    public HashMap setArcWorkOrderValues(ArrayList fields, String woID, DataObject woPersonality) throws Exception {
        logger.log(Level.FINE, "woPersonality in setArcWorkOrderValues(...) : {0}", woPersonality); //No I18N
        logger.log(Level.FINE, "in setArcWorkOrderValues for woID " + woID + ". Field Size is " + fields.size());
        HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        // A SERVICEID in the thread-local map takes priority over the template's parent service.
        // Its value is passed through a string, so any numeric type is accepted.
        Map locals=com.calvodex.servicedesk.utils.SDPThreadLocal.get();
        Object serviceId=locals.get("SERVICEID");
        String udfTable = null;
        if(serviceId != null){
            udfTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable(new Long(serviceId+""));
        }else{
            // This is reached only without a thread-local service. Only catalog templates resolve
            // a service archive table.
            Object templateID = (Long) woPersonality.getValue("Arc_WorkOrder","TEMPLATEID",(Criteria)null);
            if (templateID != null && ServiceCatalogUtil.getInstance().isCatalogTemplate((Long) templateID)) {
                serviceId = getParentService(templateID);
                udfTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable((Long)serviceId);
            }
        }
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();
            if (fd.getIsUDF()) {
                // GUDF is checked first because "GUDF" also contains "UDF". The column is the name
                // from GUDF onward, e.g. a name ending in GUDF_CHAR1 reads column GUDF_CHAR1.
                if (fieldName.indexOf("GUDF") >= 0) {        // service Category fields
                    tableName.append("Arc_ServiceCatalog_Fields");                                  //No I18N
                    columnName.append(fieldName.substring(fieldName.indexOf("GUDF"), fieldName.length()));
                } else if (fd.getIsServiceUDF() && udfTable != null) {
                    tableName.append(udfTable);
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
                } else {
                    tableName.append("Arc_WorkOrder_Fields");                                  //No I18N
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
                }
            } else {
                setArcTableColumn(tableName, columnName,fieldName);
            }
            // Each field has its own try, so one failing column is logged and the rest are still
            // filled. A failed field gets no entry in the returned map.
            try {
                value = woPersonality.getValue(tableName.toString(), columnName.toString(), (Criteria) null);
                logger.log(Level.FINE, "tableName : {0}", tableName); //No I18N
                logger.log(Level.FINE, "columnName : {0}", columnName); //No I18N
                logger.log(Level.FINE, "value : {0}", value); //No I18N
                // LAST_TECH_UPDATE must be tested before the DATE/TIME branch below, because
                // "UPDATE" contains "DATE". Otherwise it would become a raw millisecond string
                // instead of formatted text.
                if(columnName.indexOf("LAST_TECH_UPDATE")>=0) {
                    value = SDUtil.getTimeAsString((Long) value, " ");
                }
                else if (value != null && !fieldName.equals("TIMESPENTONREQ")) {
                    // Date and time columns other than TIMESPENTONREQ are turned into decimal
                    // strings of the stored long, e.g. 1500 becomes "1500". The values 0 and -1
                    // stay as Long. TIMESPENTONREQ stays a Long because the view filter casts it
                    // to Long.
                    if ((columnName.indexOf("DATE") >= 0) || (columnName.indexOf("TIME") >= 0)) {        //No I18N
                        if (!value.equals(new Long("0")) && !value.equals(new Long("-1"))) {
                            Long date = (Long) value;
                            value = date.longValue() + "";
                        }
                    }
                }
                if(fieldName.equals("RESPONDEDTIME")){
                    String respondedTime = fd.getDisplayName();
                    // The display name may carry an HTML-escaped apostrophe. It is turned back
                    // into a plain quote.
                    if(respondedTime.contains("&#39;")){
                        respondedTime = respondedTime.replaceAll("&#39;","'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                if("CIID".equals(fieldName)){//getting the ci display names:
                    SelectQuery assQry = new SelectQueryImpl(Table.getTable("Arc_WorkOrderToCI"));         //No I18N
                    assQry.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "*"));                    //No I18N
                    assQry.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToCI", "WORKORDERID"), woID, 0));        //No I18N
                    DataObject wociDO = null;
                    StringBuffer ciNames = new StringBuffer();
                    try{
                         wociDO = DataAccessUtil.getInstance().get(assQry);
                         if(wociDO.containsTable("Arc_WorkOrderToCI")){                    
                            Iterator rows = wociDO.getRows("Arc_WorkOrderToCI");                   //No I18N
                            while (rows.hasNext()){
                                    Row temp = (Row)rows.next();                                    //No I18N
                                    String ciName = temp.get("CINAME").toString();
                                    ciNames.append(ciName);
                                    ciNames.append(", ");
                            }                        
                         }
                        // Drops the trailing ", ", e.g. "A, B, " becomes "A, B". With no CI rows
                        // the substring call fails, and the empty catch keeps the value read
                        // earlier.
                        value = ciNames.substring(0,ciNames.length()-2);
                    }catch(Exception ex){}
                }
                logger.log(Level.INFO, "value of "+fd.getName()+" is " +value);
                fd.setValue(value);
                // A null value leaves the field's previous display value as it was.
                if(value != null){ //No i18n
                    fd.setDisplayValue(value.toString());
                }
                // Keyed by form name. Fields sharing a form name overwrite each other, and null
                // values are stored too.
                fieldValues.put(fd.getFormName(), value);
            } catch (Exception se) {
                logger.log(Level.SEVERE, "setWorkOrderValuesForArc: Exception setting value [" + value + "] for field:" + fieldName + " from table:" + tableName + " and column:" + columnName, se);        //No i18N
            }
        }
        logger.log(Level.FINE, "setWorkOrderValues >> FieldDetails : {0}", fieldValues); //No I18N
        return fieldValues;

    }
    /**
     * Fills the empty buffers with the archive table and column for a standard field. For an
     * unknown name both buffers stay empty and only a warning is logged.
     */
    private void setArcTableColumn(StringBuffer tableName, StringBuffer columnName, String fieldName)throws Exception{
        if ("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)) {   //No I18N
                    // Group and queue both read the stored queue name.
                    tableName.append("Arc_WorkOrder");    //No I18N
                    columnName.append("QUEUENAME");        //No I18N
                } else if ("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)) {    //No I18N
                    // Technician and owner share the OWNERID column.
                    tableName.append("Arc_WorkOrder");    //No I18N
                    columnName.append("OWNERID");        //No I18N
                } else if ("RESOLUTION".equals(fieldName)) {    //No I18N
                    tableName.append("Arc_RequestResolution");    //No I18N
                    columnName.append("RESOLUTION");        //No I18N
                } else if ("REQUESTERDETAILS".equals(fieldName)) {    //No I18N
                    tableName.append("Arc_WorkOrder");    //No I18N
                    columnName.append("REQUESTERID");        //No I18N
                } else if ("TEMPLATEID".equals(fieldName)) {    //No I18N
                    tableName.append("Arc_WorkOrder");    //No I18N
                    columnName.append(fieldName);        //No I18N
                } else if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) ||
                        "CREATEDBYID".equals(fieldName) || "CREATEDTIME".equals(fieldName)) {        //No I18N
                    tableName.append("Arc_WorkOrder");    //No I18N
                    columnName.append(fieldName);        //No I18N
                } else if ("RESPONDEDTIME".equals(fieldName) || "DUEBYTIME".equals(fieldName) ||
                        "RESOLVEDTIME".equals(fieldName) || "COMPLETEDTIME".equals(fieldName) || "TIMESPENTONREQ".equals(fieldName) || "IMPACTDETAILS".equals(fieldName)) {    //No I18N
                    tableName.append("Arc_WorkOrder");    //No I18N
                    columnName.append(fieldName);  
                } else if ("MODEID".equals(fieldName) || "SITEID".equals(fieldName) || "CATEGORYID".equals(fieldName) || "SUBCATEGORYID".equals(fieldName)
                        || "ITEMID".equals(fieldName) || "LEVELID".equals(fieldName) || "STATUSID".equals(fieldName) || "PRIORITYID".equals(fieldName) 
                                    || "URGENCYID".equals(fieldName) || "IMPACTID".equals(fieldName) || "SLAID".equals(fieldName) || "DEPTID".equals(fieldName) 
                                    || "CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName) || "SERVICEID".equals(fieldName)) {     //No I18N
                        tableName.append("Arc_WorkOrder");    //No I18N
                        // String.replace swaps every "ID", e.g. CATEGORYID becomes CATEGORYNAME
                        // and SITEID becomes SITENAME. CLOSURECOMMENTS has no "ID" and is read
                        // unchanged.
                        String newColumnName = fieldName.replace("ID","NAME");
                        columnName.append(newColumnName);    //No I18N
                  } else if ("SERVICE".equals(fieldName)) {                  //No I18N
                    tableName.append("Arc_WorkOrder");
                    columnName.append("SERVICENAME");                        //No I18N
                }else if ("REQUESTERDETAILS".equals(fieldName)) {             //No I18N
                    tableName.append("Arc_WorkOrder");
                    columnName.append("REQUESTERID");                       //No I18N
                }else if ("REQUESTTYPEID".equals(fieldName)) {             //No I18N
                tableName.append("Arc_WorkOrder");
                columnName.append("REQUESTTYPE");                       //No I18N
                }else if ("FR_DUETIME".equals(fieldName)) {             //No I18N
                    tableName.append("Arc_WorkOrder");
                    columnName.append(fieldName);                       //No I18N
                }else if ("EMAILCC".equals(fieldName)) {             //No I18N
                    tableName.append("Arc_WorkOrder");
                    columnName.append("EMAIL_CC");                       //No I18N
                }else if("EDITORID".equals(fieldName)){
                    tableName.append("Arc_WorkOrder");
                    columnName.append("EDITORID");                       //No I18N
                }else if("LAST_TECH_UPDATE".equals(fieldName)){
                    tableName.append("Arc_WorkOrder");
                    columnName.append("LAST_TECH_UPDATE");                       //No I18N
                }else if("HASPROJECT".equals(fieldName)){
                    tableName.append("Arc_WorkOrder");                 //No I18N
                    columnName.append("HASPROJECT");               //No I18N
                }else {
                    logger.log(Level.WARNING,"No column found for  Field "+fieldName);
                }
               

    }

    public Long getTemplateForWorkOrder(String woID) {
        try {
            Long templateID = null;
            // Returns null for an empty ID, a missing work order, or any failure, including a
            // non-numeric ID, which is logged.
            if (woID == null || (woID.equals(""))) {        //No I18N
                return null;
            } else {
                Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(Long.parseLong(woID)), 0);        //No I18N
                DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", woCrit);
                if (woDO.isEmpty()) {
                    return null;
                } else {
                    Row woRow = woDO.getRow("WorkOrder");
                    templateID = (Long) woRow.get("TEMPLATEID");        //No I18N
                }

            }
            return templateID;
        }catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching templateid for WorkorderID: " + woID +" is",ex);        //No i18n
        }
        return null;
    }


    
    public DataObject getCustomizerDataForTemplate(String templateName) throws Exception{
        // The customizer form is named "WorkOrder_" followed by the template name.
        Criteria fccr = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),new String("WorkOrder_"+templateName),0);       //No I18N
         logger.log(Level.FINE,"crit {0}",fccr);                                                                                                 //No I18N
         DataObject fcDO = DataAccessUtil.getInstance().get("Form_Customizer",fccr);
         return fcDO;
    }
    public boolean isSwInstallEnabled(Long templateId)throws Exception{
        boolean isEnabled = false;
        ArrayList tableNames = new ArrayList();
        tableNames.add("TemplateActions");                                                                  //No I18N
        // Both action checks share this cache entry holding every TemplateActions row, so either
        // method may fill it.
        DataObject daob = (DataObject)CacheUtil.getFromCache("TEMPLATE_ACTIONS");
        if(daob == null){
            SelectQuery sql= new SelectQueryImpl(new Table("TemplateActions"));                             //No I18N
            sql.addSelectColumn(Column.getColumn("TemplateActions","*"));                                   //No I18N
            daob=DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);                                       //No I18N
        }
        Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"),templateId,0);         //no i18n
        // Enabled only when a row matches both the template ID and this exact action name.
        installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Software Install",0));  //No I18N
        Row installRow = daob.getRow("TemplateActions",installCrit);                                       //No I18N
        if(installRow != null){
            isEnabled = true;
        }
        return isEnabled;
    }
    
    public boolean isRunScriptEnabled(Long templateId)throws Exception{
        boolean isEnabled = false;
        ArrayList tableNames = new ArrayList();
        tableNames.add("TemplateActions");                                                                  //No I18N
        DataObject daob = (DataObject)CacheUtil.getFromCache("TEMPLATE_ACTIONS");
        if(daob == null){
            SelectQuery sql= new SelectQueryImpl(new Table("TemplateActions"));                             //No I18N
            sql.addSelectColumn(Column.getColumn("TemplateActions","*"));                                   //No I18N
            daob=DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);                                       //No I18N
        }
        Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"),templateId,0);         //no i18n
        installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Run Script",0));  //No I18N
        Row installRow = daob.getRow("TemplateActions",installCrit);                                       //No I18N
        if(installRow != null){
            isEnabled = true;
        }
        return isEnabled;
    }

    
    public Long getParentService(Object templateNameOrID)throws Exception {
          // A null or empty argument is rejected before any lookup.
          if (templateNameOrID == null || "".equals(templateNameOrID.toString())) { throw new Exception("Invalid template ID or Name - " + templateNameOrID ); }
        Long serviceID = null;
        String templateName = null;
        Long templateID = null;
        Criteria templateCrit = null;
        try{
          // Any string that parses as a long is treated as an ID, so a template whose name is all
          // digits cannot be found by name.
          templateID = new Long(Long.parseLong(templateNameOrID.toString()));
          templateCrit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),templateID,0);
        }catch(NumberFormatException nfe){
          templateName = templateNameOrID.toString();
          templateCrit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"),templateName,0);
        }
        // All templates are cached once with just the four columns needed here, and filtered in
        // memory.
        Object cacheObj = SDCacheUtil.getFromCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE");
        DataObject stdo = null;
        if (cacheObj != null) {
            stdo = (DataObject) cacheObj;
        } else {
            SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List","TEMPLATEID"));
            sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List","TEMPLATENAME"));
            sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"));
            sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"));
            stdo = DataAccessUtil.getInstance().get(sqlimpl);
            ArrayList tNames = new ArrayList(2);
            tNames.add("RequestTemplate_List");
            SDCacheUtil.addToCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE", stdo, tNames);
        }
        // The "no entry" exception is reached only when the cached data holds no template rows at
        // all.
        if(stdo.containsTable("RequestTemplate_List")){
          Row r = stdo.getRow("RequestTemplate_List",templateCrit);
          serviceID = (Long) r.get("PARENT_SERVICE"); //no i18n
          String serviceName = (String) r.get("TEMPLATENAME");
          Boolean isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE"); //No i18n
          // A catalog template must have a parent service. A non-catalog template may return null.
          if(isCatalogTemplate && serviceID == null){
              throw new Exception("No Parent service for this template " +" "+ serviceName +":"+ templateID);
          }
          return serviceID;
        }
        throw new Exception("No Template Entry found for this ID/Name: "        //No I18N
                + templateNameOrID);
    }
    protected boolean isFieldPresent(List<FieldDetail> fieldList,String fieldToCheck){
          FieldDetail fd = getFieldDetailObject(fieldList,fieldToCheck);
        if(fd != null){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Returns -1 when the field is absent, the same value used for hidden fields.
     */
    protected int getFieldPosition(List<FieldDetail> fieldList,String fieldToCheck){
        FieldDetail fd = getFieldDetailObject(fieldList,fieldToCheck);
        if(fd != null){
            return fd.getPosition();
        }
        else{
            return -1;
        }
    }
    
    /**
     * Returns the first field whose name matches, or null.
     */
    protected FieldDetail getFieldDetailObject(List<FieldDetail> fieldList,String fieldToCheck){
        Iterator<FieldDetail> fIter = fieldList.iterator();
        while (fIter.hasNext()) {
            FieldDetail fd = fIter.next();
            if(fieldToCheck.equals(fd.getName())){
                return fd;
            }
        }
        return null;
    }
    
    protected void addSiteAtEnd(ArrayList fields){
        FieldDetail siteField = null;
        // A present SITEID with position -1 is moved after the last field. Any other position,
        // including other negatives, is left as it is.
        boolean sitePresent =  isFieldPresent(fields,"SITEID");
        if(sitePresent){
            siteField = getFieldDetailObject(fields,"SITEID");
            int sitePos = siteField.getPosition();
            logger.log(Level.FINE,"addSiteAtEnd : sitePresent : "+sitePresent+" position : "+sitePos);
            if(sitePos == -1){
                logger.log(Level.INFO,"addSiteAtEnd : setting site position to last");
                // Example: with a highest position of 7, site goes to 8.
                siteField.setPosition(getMaxPosition(fields).intValue() + 1);
            }else{
                logger.log(Level.FINE, "addSiteAtEnd : returning from addSiteAtEnd");
                return;
            }
        }else{
            logger.log(Level.FINE, "addSiteAtEnd : adding site to the list");
            // A missing site field is created and appended after the current highest position.
            siteField = new FieldDetail("SITEID", "sdp.requests.common.site", "siteid");
            siteField.setColspan(1);
            siteField.setFormName("siteID");

            ArrayList allowedValues = new ArrayList();
            try {
                Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
                // Allowed values are the user's sites plus 0 as the default. Without a logged-in
                // user the list stays empty.
                allowedValues = HdServiceDeskUtil.getAsArrayListWithDefault(HdServiceDeskUtil.getInstance().getUserSites(loggedUser), Long.valueOf(0));
            } catch (Exception exp) {
                logger.log(Level.WARNING, "No logged user found. Probably Non-login usage. "+exp.getCause());
            }

            siteField.setAllowedValues(allowedValues);
            int maxPos = getMaxPosition(fields);
            siteField.setPosition(maxPos = maxPos + 1);
            fields.add(siteField);
            logger.log(Level.INFO, "addSiteAtEnd : added site field at position "+maxPos);
        }
    }

    /**
     * Returns the same list instance unchanged.
     */
    protected ArrayList removeCreateOnlyFields(ArrayList fields){
        return fields;
    }

    /**
     * A null field is ignored. Only site, technician and group get allowed values, each reloaded
     * in full on every call. Other fields are untouched.
     */
    private void addSGTAllowedValuesForFeildDetails(FieldDetail fd) throws Exception{
        if(fd == null){
            return;
        }

        String fieldName = fd.getName();

        if( "SITEID".equals(fieldName)){             //No I18N
            Map sites = HdServiceDeskUtil.getInstance().getAllSite();
            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
        }
        else if("TECHNICIANID".equals(fieldName)){             //No I18N
            TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListTM(techHash));
        }
        else if("GROUPID".equals(fieldName)){             //No I18N
            Map groupHash = QueueUtil.getInstance().getAllQueues();
            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(groupHash));
        }
    }
}

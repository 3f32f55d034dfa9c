package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This class contains all the template related APIs.
 */
public class WOTemplateUtil {
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    // Some important table names associated with the Request Template
    private static ArrayList<String> requestTemplateTableNames = new ArrayList<String>(19);

    private static WorkOrderUtil woUtil = null;

    protected ArrayList getRequiredFields(ArrayList fields, String mode, Long woID, DataObject woDO) throws Exception {
        logger.log(Level.FINE, "in getRequiredFields for mode "+mode);
        // The clone lets fields be dropped from posFields while the loop walks the original list.
        // Both lists hold the same FieldDetail objects, so the display values and renames below
        // also show up in the caller's list.
        ArrayList posFields = (ArrayList)fields.clone();
        Iterator fdIter = fields.iterator();
        FieldDetail fd;
        String displayVal = null;
        String status = null;
        Long userID = null;
        boolean removeTimeSpent = true;
        
        if(woDO == null){
            userID = WorkOrderUtil.getInstance().getReqIDforWorkorder(woID);
        }
        else if(woDO.containsTable("WorkOrder")){
            userID = (Long)woDO.getFirstValue("WorkOrder", "REQUESTERID");
        }
              
        while(fdIter.hasNext()){
            fd = (FieldDetail)fdIter.next();
            Integer pos = fd.getPosition();
            // A field with no position or a negative one is dropped, but it still passes through
            // the view-mode handling below.
            if(pos == null || pos.intValue() < 0){
                logger.log(Level.FINE, "getRequiredFields >> removing field "+fd.getName());
                posFields.remove(fd);
            }
            String fieldName = fd.getName();    
            if("view".equals(mode)){
                if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "RESOLUTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) ) {
                    posFields.remove(fd);
                }
                else if("CREATEDBYID".equals(fieldName)) {
                    displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
              else if( "DEPTID".equals(fieldName)) {
                    displayVal = fd.getValue() == null ? "-" : HdServiceDeskUtil.getInstance().getDepartmentName((Long)fd.getValue());  
                    fd.setDisplayValue(displayVal);
                }
              else if( "SLAID".equals(fieldName)) {
                    displayVal = fd.getValue() == null ? "-" : WorkOrderUtil.getInstance().getSLAName((Long)fd.getValue());  
                    fd.setDisplayValue(displayVal);
                }
              else if( "TEMPLATEID".equals(fieldName)) {
                    displayVal = getTemplateName((Long)fd.getValue());  
                    fd.setDisplayValue(displayVal);
                }
              else if( "SUBCATEGORYID".equals(fieldName)) {
                  Hashtable hash = WorkOrderUtil.getInstance().subCategoryDefinition((Long)null, new Boolean(true));
                    if(fd.getValue() != null){
                        displayVal = (String)hash.get(fd.getValue());   
                    }
                    fd.setDisplayValue(displayVal);
                }
              else if( "ITEMID".equals(fieldName)) {
                    Hashtable hash = WorkOrderUtil.getInstance().itemDefinition((Long)null, new Boolean(true));
                    if(fd.getValue() != null){
                        displayVal = (String)hash.get(fd.getValue());
                    }
                    fd.setDisplayValue(displayVal);
                }
              else if( "GROUPID".equals(fieldName)) {
                    // Renames the shared FieldDetail itself, so the caller's object now carries
                    // QUEUEID; TECHNICIANID below becomes OWNERID the same way.
                    fd.setName("QUEUEID");
                }
              else if( "TECHNICIANID".equals(fieldName)) {
                    fd.setName("OWNERID");
                }
              else if( "IMPACTDETAILS".equals(fieldName)) {
                    fd.setDisplayValue((String)fd.getValue());
                } 
              else if( "CLOSURECOMMENTS".equals(fieldName)) {
                    fd.setDisplayValue((String)fd.getValue());
                }
              else if("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName) ){
                // A zero timestamp counts as unset, and the field is hidden.
                if( fd.getValue() == null || fd.getValue().equals(new Long("0")) )                   
                    posFields.remove(fd);
                }
                else if("STATUSID".equals(fieldName)) {
                    // status carries over to later iterations. The TIMESPENTONREQ, CLOSURECODEID
                    // and CLOSURECOMMENTS checks below only see it if STATUSID comes earlier in
                    // the list. Otherwise status is still null and those fields are removed.
                    status = SDUtil.getStatusInternalName((Long)fd.getValue(),"null");
                }
                else if( "SERVICE".equals(fieldName)) {
                    Hashtable hash = SDUtil.serviceDefinition((Long)null, Boolean.TRUE);
                    if(fd.getValue() != null){
                        displayVal = (String)hash.get(fd.getValue());   
                    }
                    fd.setDisplayValue(displayVal);
                  }
                if("TIMESPENTONREQ".equals(fieldName) && fd.getValue() != null){
                    fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
                }
                
                // Once a Closed or Resolved status is seen, removeTimeSpent stays false for the
                // rest of the loop.
                if("Closed".equalsIgnoreCase(status) || "Resolved".equalsIgnoreCase(status)){
                    removeTimeSpent= false;
                }
                if( "TIMESPENTONREQ".equals(fieldName) && removeTimeSpent) {
                    posFields.remove(fd);
             }
                if(("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName)) && !"Closed".equalsIgnoreCase(status)){
                    posFields.remove(fd);
                }
                if("EMAILCC".equals(fieldName)){
                    String emailCC = (String)fd.getValue();
                    if(emailCC != null && !"".equals(emailCC)) {
                         emailCC = emailCC.replaceAll(",", ",<br>");
                         fd.setValue(emailCC);
                         fd.setDisplayValue(emailCC);
                    }
                    else
                        posFields.remove(fd);
                }
                if("EDITORID".equals(fieldName)){
                   Long editor = (Long)fd.getValue();
                   if(editor != null && !"".equals(editor)) {
                        String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
                        fd.setDisplayValue(editorName);
                   }
                    else
                        posFields.remove(fd);
                }
            }
        }
       return posFields;
    }
    
    protected ArrayList getViewableFields(ArrayList fields) throws Exception {
        // Works on a copy, so the caller's list keeps its non-viewable fields.
        ArrayList viewFields = (ArrayList)fields.clone();
        Iterator fdIter = fields.iterator();
        FieldDetail fd;
        boolean view;
        while(fdIter.hasNext()) {
            fd = (FieldDetail)fdIter.next();
            view = fd.getViewable();
            if(!view) 
                viewFields.remove(fd);
        }
        return viewFields;
    }
    /**
     * This method is capable of returning the list of fields associated with field detail object for a Request Template
     * @param requestTemplate Can be Template ID or template name
     * @param user "requester" or "technician"
     * @return List of FieldDetail Objects
     */
    public ArrayList getTemplateFieldDetails(Object requestTemplate, String user)
    throws Exception 
    {
        // With no request, the service id comes from the template's parent service and STATUSID
        // gets no allowed values.
        return getTemplateFieldDetails(null, requestTemplate, user);
    }
    
    public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user)
    throws Exception 
    {
        long startTime=0, endTime=0;
        startTime = System.nanoTime();
        ArrayList fields;
        String reqTemplate = "";
        Long requestTemplateID = null;
        logger.log(Level.FINE, "in getTemplateFieldDetails >> requestTemplate:"+requestTemplate+" userType:"+user);
        // A numeric value is taken as the template ID and its name is looked up. Any other
        // non-empty value is used as the name. Null or "" falls back to "Default Request".
        if(requestTemplate != null && !requestTemplate.equals("") ) {
            try {
              requestTemplateID = new Long(requestTemplate.toString());
              reqTemplate = getTemplateName(requestTemplateID);
            }
            catch(NumberFormatException nfe) { 
                reqTemplate = requestTemplate.toString();
            }
            catch(Exception ue){
                logger.log(Level.SEVERE, "UnKnown exception in getTemplateFieldDetails :" + requestTemplate , ue);
            }
        }
        else{
            reqTemplate = "Default Request";
        }
        logger.log(Level.FINE, "reqTemplate is "+reqTemplate);
        
        if (requestTemplateID == null) {
            requestTemplateID = getTemplateId(reqTemplate);
        }
        
        String usr;
        if("requester".equalsIgnoreCase(user)){
            usr = "_REQ";
        }
        else{
            usr = "_TCH";
        }
        // Example key: template 5 with user "requester" gives
        // "REQUEST_TEMPLATE_FIELD_DETAILS_5_REQ". Every other user value shares the "_TCH" entry.
        String cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_"+requestTemplateID.toString() + usr;
                
        logger.log(Level.FINE, "getting templateFieldDetails from cache " + cacheName);
        Long serviceId = null;
        try {
            if (request != null) {
                String serviceIdStr = request.getParameter("serviceId");
                if (serviceIdStr != null) {
                    serviceId = new Long(serviceIdStr);
                }
            }
            else {
                // With no request, the service comes from the template's parent. With a request,
                // it comes only from the "serviceId" parameter.
                serviceId = getParentService(requestTemplateID);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception @ getTemplateFieldDetails(...) - {0}", e);
        }
        // SERVICEID is put in the thread local only when a service id was found, and before the
        // cache lookup and build, so code those steps call on this thread can see it.
        if (serviceId != null) {
            HashMap locals = new HashMap();
            locals.put("SERVICEID", serviceId);
            SDPThreadLocal.set(locals);
        }
        // requestTemplateTableNames is passed with every cache read and write for these entries.
        fields = (ArrayList)CacheManager.getCacheRepository().getFromCache(cacheName,requestTemplateTableNames, false);
        // A non-empty cached list is reused, except for "Default Service Item", which is always
        // rebuilt from scratch.
        if(fields!=null && fields.size()!=0 && !"Default Service Item".equals(reqTemplate)){
            ;
        } else {
            logger.log(Level.FINE, "Creating "+cacheName+" Cache form scratch for template "+requestTemplateID);
            fields = new ArrayList(25);
            // The build order matters: standard fields, then UDFs, then template defaults, then
            // per-user constraints. Requester lists are then trimmed by technician position.
            fields.addAll(getDefaultFields());
            
            logger.log(Level.FINE, "getTemplateFieldDetails >>  default field size "+fields.size()+"fields are :"+fields);
            fields.addAll(getUDFFields());
            logger.log(Level.FINE, "getTemplateFieldDetails >>  total field size "+fields.size());
            
            DataObject fcDO = getCustomizerDataForTemplate(reqTemplate);

            //Next set the associate Template defaults
            setTemplateDefaultValues(fields,reqTemplate, fcDO);
            //mandatory and editable fields - user specific.
            setFieldConstraints(fields,reqTemplate, user, fcDO);
            if("requester".equalsIgnoreCase(user)){
                fields = removeUnWantedFields(fields, reqTemplate, user, fcDO);
            }
            logger.log(Level.FINE, "adding templateFieldDetails to cache " + cacheName);
            // A copy of the list is cached, so the cached list keeps its size and order whatever
            // happens to fields later.
            CacheManager.getCacheRepository().addToCache(cacheName, fields.clone(), requestTemplateTableNames);
        }
        // Each FieldDetail is cloned so that callers which rename fields or set values (as
        // getRequiredFields does) never change the cached entries. On a cache hit, fields is the
        // cached list itself.
        ArrayList clonedFields= new ArrayList(fields.size());
        FieldDetail fd, fdCloned;
        Iterator fdIter = fields.iterator();
        while(fdIter.hasNext()) {
            fd = (FieldDetail) fdIter.next();
            fdCloned = (FieldDetail) fd.clone();
            // Looks for the status named "Open" to pass to statusDefinitionFGA. If there is none,
            // statId is whichever key was enumerated last. Allowed values are set only when a
            // request is present.
            if(fdCloned.getName().equals("STATUSID")){
                Long statId = null;
                Hashtable statusDef= WorkOrderUtil.getInstance().statusDefinition();
                Enumeration en = statusDef.keys();
                while(en.hasMoreElements()){
                    statId = (Long)en.nextElement();   
                    String val = (String)statusDef.get(statId);
                    if(val.equals("Open")){
                        break;
                    }
                }
                if(request != null){
                    fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request, statId)));
                }
            }else if(fdCloned.getName().equals("SITEID") || fdCloned.getName().equals("TECHNICIANID") || fdCloned.getName().equals("GROUPID")){
                addSGTAllowedValuesForFeildDetails(fdCloned);
            }
            clonedFields.add(fdCloned);
        }
     
        return clonedFields;
    }
    
    protected void setTemplateDefaultValues(ArrayList fields, String reqTemplate, DataObject fcDO) throws Exception{
        
        // The ColumnAliases fallback defaults are limited to the WorkOrder_Fields table.
        Criteria gdcr = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"WorkOrder_Fields",0);
        setTemplateDefaultValues(fields, reqTemplate, fcDO , gdcr);
    }
    
    protected void setTemplateDefaultValues(ArrayList fields,String reqTemplate,DataObject fcDO,Criteria udfTableCrit) throws Exception {
        Object defValue=null;
        Iterator fldIter;
        FieldDetail fd;
        String defValTable = null;
        String confTable = "Form_Customizer";
        Long date;
        SelectQuery sql = getRequestTemplateSQL(reqTemplate);
        DataObject rtDO = DataAccessUtil.getInstance().get(sql);
        // The customizer data is reloaded when none was passed or it lacks Form_Customizer.
        if(fcDO == null || !fcDO.containsTable(confTable)){
            fcDO = getCustomizerDataForTemplate(reqTemplate);
        }
        DataObject gdDO = DataAccessUtil.getInstance().get("ColumnAliases",udfTableCrit);

        logger.log(Level.FINE, "rtDO : {0}",rtDO);
        fldIter = fields.iterator();
        while(fldIter.hasNext()) {
            fd = (FieldDetail) fldIter.next();
            String fldName = fd.getName();
            defValTable = null;
            String columnName=null;
            if(fd.getIsUDF()) {
                columnName=fd.getName();
                // For UDF names without "GUDF", everything before "UDF" is cut off, e.g.
                // "X_UDF_CHAR1" becomes "UDF_CHAR1".
                if(columnName.indexOf("GUDF")<0)
                	columnName=columnName.substring(columnName.indexOf("UDF"),columnName.length());
                fldName = fd.getDisplayName();
            }
            else{
                defValTable = "RequestTemplate_Fields";
                columnName=fd.getName();
                fldName = fd.getName().toLowerCase();
                int idx = fldName.indexOf("id");
                // Non-UDF names are lowercased and cut at the first "id", e.g. "EDITORID" becomes
                // "editor" and "CLOSURECODEID" becomes "closurecode". This matches the
                // Form_Customizer FIELD_NAME form.
                fldName = (idx >= 0) ? fldName.substring(0,idx) : fldName;
            }
            try {
                Criteria fldCrit = new Criteria(Column.getColumn(confTable,"FIELD_NAME"), fldName.toLowerCase(), 0);
                //get default value from the Customizer DO
                if(fd.getIsUDF())
                    defValue = fcDO.getValue(confTable, "DEFAULT_VALUE",fldCrit);
                else if("SERVICE".equals(columnName)){
                    defValue = rtDO.getValue(defValTable, "SERVICEID", (Criteria)null);
                }else if("STATUSID".equals(columnName)){
                    defValue = rtDO.getValue(defValTable, columnName, (Criteria)null);
                    // A template status that is not in the status definitions is replaced by the
                    // ID of "Open".
                    if(!WorkOrderUtil.getInstance().statusDefinition().containsKey(defValue)){
                        defValue = HdServiceDeskUtil.getInstance().getStatusID("Open");
                    }
                }else if("APPROVERS".equals(columnName)){
                    defValue = "";
                } else
                    defValue = rtDO.getValue(defValTable, columnName, (Criteria)null);
                logger.log(Level.FINE, "setTemplateDefaultValues >>> fieldName: "+fldName+"  default value: "+defValue);
                // UDF_DATE defaults other than null, "", 0 and -1 are normalized to the decimal
                // string of the long, e.g. 1700000000000L becomes "1700000000000".
                if(defValue != null && !defValue.equals("") && (columnName.indexOf("UDF_DATE")>=0) && !defValue.equals(new Long("0")) && !defValue.equals(new Long("-1"))){
                    date= new Long(defValue.toString());
                    defValue=date.longValue()+"";
                }
                // A CHAR UDF with no customizer default falls back to the ColumnAliases default,
                // matched on both column name and alias. "> 0" means "CHAR" must not start the
                // column name.
                if((defValue == null) && fd.getIsUDF() && (columnName.indexOf("CHAR") > 0)){
                    Criteria newCR = udfTableCrit.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"), columnName, 0));
                    newCR = newCR.and(new Criteria(Column.getColumn("ColumnAliases","ALIASNAME"), fldName, 0));
                    logger.log(Level.FINE, "setTemplateDefaultValues >>> new Crieria is "+newCR);
                    defValue = gdDO.getValue("ColumnAliases", "DEFAULT_VALUE", newCR);         
                }
                	
                fd.setValue(defValue);
                fd.setDefaultValue(defValue);
            } catch (Exception er) {
                if(!columnName.equals("REQUESTERDETAILS"))
                    logger.log(Level.SEVERE, "Exception fetching default value for "+columnName , er);
            }
        }
    }
    
    
    protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user) throws Exception {
        setFieldConstraints(fields, reqTemplate, user, null);
    }
    
    protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user, DataObject fcDO) throws Exception {
        String fieldName;
        Iterator fldIter;
        FieldDetail fd;
        if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
            fcDO = getCustomizerDataForTemplate(reqTemplate);
        }
        fldIter = fields.iterator();
        while(fldIter.hasNext()) {
            fd = (FieldDetail) fldIter.next();
            String confTable = "Form_Customizer";
            fieldName = null;
            if(fd.getIsUDF())
                fieldName = fd.getDisplayName();
            else{
                fieldName = fd.getName().toLowerCase();
                int idx = fieldName.indexOf("id");
                if(idx >= 0)
                    fieldName = fieldName.substring(0,idx);
            }
            //fetch mandatory, editable, viewable & position from Customizer table
            Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"), fieldName, 0, false);
            Row mevRow = fcDO.getRow("Form_Customizer", fldcr);
            // Without a customizer row, a field is optional, editable, viewable and has position
            // -1. Null columns in a row get the same defaults below.
            Boolean mand=false, edit=true, view=true;
            // rid and cid are never read from the row here, so row and column index are always set
            // to -1.
            Integer pos=-1, rid=-1, cid=-1;
            if(mevRow != null){
                mand= (Boolean)mevRow.get("MANDATORY");
                edit= (Boolean)mevRow.get("EDIT");
                view= (Boolean) mevRow.get("VIEWABLE");
                // Requesters take INDEX_REQ, matched case-insensitively; every other user,
                // including null, takes INDEX_TECH.
                if(user != null && user.toLowerCase().equals("requester"))
                    pos= (Integer) mevRow.get("INDEX_REQ");
                else
                    pos= (Integer) mevRow.get("INDEX_TECH");
            }
            if (mand != null) {
                fd.setMandatory(mand);
            } else {
                fd.setMandatory(false);
            }
            if (edit != null) {
                fd.setEditable(edit);
            } else {
                fd.setEditable(true);
            }
            if (view != null) {
                fd.setViewable(view);
            } else {
                fd.setViewable(true);
            }
            if (pos != null) {
                fd.setPosition(pos);
            } else {
                fd.setPosition(-1);
            }
            if (rid != null) {
                fd.setRowIndex(rid);
            } else {
                fd.setRowIndex(-1);
            }
            if (cid != null) {
                fd.setColumnIndex(cid);
            } else {
                fd.setColumnIndex(-1);
            }
        }
    }
    
    protected ArrayList removeUnWantedFields(ArrayList fields,String reqTemplate,String user, DataObject fcDO) throws Exception{
        String fieldName;
        Iterator fldIter;
        FieldDetail fd;
        if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
            fcDO = getCustomizerDataForTemplate(reqTemplate);
        }
        ArrayList posFields = (ArrayList)fields.clone();
        fldIter = fields.iterator();
        while(fldIter.hasNext()) {
            fd = (FieldDetail) fldIter.next();
            String confTable = "Form_Customizer";
            fieldName = null;
            if(fd.getIsUDF())
                fieldName = fd.getDisplayName();
            else{
                fieldName = fd.getName().toLowerCase();
                int idx = fieldName.indexOf("id");
                if(idx >= 0)
                    fieldName = fieldName.substring(0,idx);
            }
            //fetch technician position from Customizer table
            Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"), fieldName, 0, false);
            Row mevRow = fcDO.getRow("Form_Customizer", fldcr);
            Integer pos=-1;
            // Position is read from INDEX_TECH even though this method is called only for
            // requester lists. No row or a null/negative value removes the field.
            if(mevRow != null)
                pos= (Integer) mevRow.get("INDEX_TECH");
           if(pos == null || pos.intValue() < 0 ){
               posFields.remove(fd);
            }
        }
        return posFields;
    }
    
    /**
     * To get fields from the specified Request Template
     * @param reqTemplate Name of the Request Template
     * @return the field details
     */
    public ArrayList getRequesterTemplateFields(String reqTemplate)
    throws Exception
    {
        return getRequesterTemplateFields(null, reqTemplate);
    }    
    
    
    public ArrayList getRequesterTemplateFields(HttpServletRequest request, String reqTemplate) 
    throws Exception
    {
        // Fields are built with technician constraints, and only the viewable ones are kept.
        ArrayList fields = getTemplateFieldDetails(request, reqTemplate,"technician");
        ArrayList reqFields = (ArrayList)fields.clone();
        Iterator fldIter = fields.iterator();
        FieldDetail fd;
        
        while(fldIter.hasNext()) {
            fd =(FieldDetail) fldIter.next();
            if(!fd.getViewable()) {
                reqFields.remove(fd);
            }
        }
        logger.log(Level.FINE, "reqFields : "+reqFields);
        return reqFields;
    }
    
    /**
     * Get the UDF fields of whose table name is 'WorkOrder_Fields'
     */
    protected ArrayList getUDFFields() throws Exception {
        // The default UDF table is WorkOrder_Fields; the flag defaults to false in the overload
        // below.
        return getUDFFields("WorkOrder_Fields");
    }
    
    
    protected ArrayList getUDFFields(String udfTable) throws Exception {
        return getUDFFields(udfTable,Boolean.valueOf(false));
    }
}

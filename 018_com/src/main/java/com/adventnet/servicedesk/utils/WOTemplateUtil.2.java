package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles work-order field setup driven by request templates: loading template names and ids,
 * building template queries, assembling the field list for a work order, and filling in the
 * values each field should show.
 */
public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    
    public String getTemplateName(Long tempId) throws Exception {
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("RequestTemplate_List");
        // This cache entry is keyed with the RequestTemplate_List table and maps TEMPLATEID to
        // TEMPLATENAME.
        HashMap templateNameMap = (HashMap) CacheManager.getCacheRepository().getFromCache("TEMPLATE_NAMES_ALL", tableNames, false);
        if (templateNameMap == null) {
            HashMap hm=null;
            try{
                // On MSP licenses the thread's MSPThreadLocal value is cleared while the map is
                // built. It is restored in the finally block, so the caller's value survives even
                // if the build throws.
                if(ServiceDeskUtil.getInstance().isMSPLicense())
                {
                    hm = MSPThreadLocal.get();
                    MSPThreadLocal.set(null);
                }
                templateNameMap=setTemplateMap(true);
            }
            finally{
                if(ServiceDeskUtil.getInstance().isMSPLicense()){
                    MSPThreadLocal.set(hm);
                }
            }
            CacheManager.getCacheRepository().addToCache("TEMPLATE_NAMES_ALL", templateNameMap, tableNames);
        }
        // Returns null when no template has this id.
        String tempName = (String) templateNameMap.get(tempId);
        return tempName;
    }

    public Long getTemplateId(String tempName) throws Exception {
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("RequestTemplate_List");
        // This is a separate cache entry, the reverse of the name map, from TEMPLATENAME to
        // TEMPLATEID.
        HashMap templateIdMap = (HashMap) CacheManager.getCacheRepository().getFromCache("TEMPLATE_ID_ALL", tableNames, false);
        if (templateIdMap == null) {
            templateIdMap = setTemplateMap(false);
            CacheManager.getCacheRepository().addToCache("TEMPLATE_ID_ALL", templateIdMap, tableNames);
        }
        Long tempId = (Long) templateIdMap.get(tempName);
        return tempId;
    }
    
    /**
     * A true order gives TEMPLATEID to TEMPLATENAME. False or null gives TEMPLATENAME to
     * TEMPLATEID, where a later row with a duplicate name replaces the earlier one.
     */
    protected HashMap setTemplateMap(Boolean order) throws Exception
    {
        DataObject rtlDO = ServiceCatalogUtil.getInstance().getTemplatesDO(true);
        Iterator rtRows = rtlDO.getRows("RequestTemplate_List");
        HashMap templateMap = new HashMap(10);
        while (rtRows.hasNext()) {
            Row rtr = (Row) rtRows.next();
            if (order!=null && order.equals(true)) {
                templateMap.put(rtr.get("TEMPLATEID"), rtr.get("TEMPLATENAME"));
            } else {
                templateMap.put(rtr.get("TEMPLATENAME"), rtr.get("TEMPLATEID"));
            }
        }
        return templateMap;
    }
    
    public Long getDefaultTemplateID() throws Exception {
        // Returns null if no template is named "Default Request".
        return getTemplateId("Default Request");
    }

    public SelectQuery getRequestTemplateSQL(Object nameOrId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        Join defFldVals = new Join("RequestTemplate_List", "RequestTemplate_Fields",
                new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"},
                1);
        Join actions = new Join("RequestTemplate_List", "TemplateActions",
                new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"},
                1);
        Criteria rtcr = null;
        Long tempID = null;
        String tempName = null;
        try {
            // Any value that parses as a Long is matched by TEMPLATEID, so a template whose name
            // is all digits can only be reached by id.
            tempID = new Long(nameOrId.toString());
            rtcr = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempID, 0);
        } catch (NumberFormatException nfe) {
            //not a numeric template ID, so treat it as the template name
            tempName = nameOrId.toString();
            rtcr = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), tempName, 0);
        }
        logger.log(Level.FINE, "getRequestTemplateSQL >> rtcr crit {0}", rtcr);
        sql.addJoin(defFldVals);
        sql.addJoin(actions);
        sql.setCriteria(rtcr);
        sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        sql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "*"));
        sql.addSelectColumn(Column.getColumn("TemplateActions", "*"));
        return sql;
    }

    /**
     * Defaults to a live work order, with the template value not overwriting stored values.
     */
    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality) throws Exception
    {
        boolean isArchiveMode = false;
        boolean isOverwrite = false;
        return getWorkOrderFieldDetails(request, requestTemplate, userType, woID, mode, woPersonality, isArchiveMode, isOverwrite);
    }

    /**
     * There is no request here, so CIID details and STATUSID choices are never filled in.
     */
    public ArrayList getWorkOrderFieldDetails(Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality) throws Exception
    {
        boolean isArchiveMode = false;
        boolean isOverwrite = false;
        return getWorkOrderFieldDetails(null, requestTemplate, userType, woID, mode, woPersonality, Boolean.FALSE, isOverwrite);
    }

    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality, boolean isArchiveMode, boolean isOverwrite) throws Exception
    {
        logger.log(Level.FINE, "in getWorkOrderFieldDetails >> RequestTemplate:" + requestTemplate + " userType:" + userType + " woID:" + woID + " mode:" + mode); // No I18N
        logger.log(Level.FINE, "in getWorkOrderFieldDetails >> isArchiveMode : {0}", isArchiveMode);                                    // No I18N

        // A null or empty template falls back to the one named "Default Request", matched by name
        // in the query.
        if (requestTemplate == null || requestTemplate.equals("")) // No I18N
        {
            //is default template....
            requestTemplate = "Default Request";
        }

        if (userType == null || userType.equals("")) { // No I18N
            try {
                userType = HdServiceDeskUtil.getInstance().getUserTypeFromCache();
            } catch (Exception utexp) {
                logger.log(Level.SEVERE, "Could not fetch user type from login. UserType will be set as Requester. ", utexp.getCause()); // No I18N
                userType = "Requester"; // No I18N
            }
        }

        //the cached user type may still be null
        if (userType == null) {
            userType = "requester"; // No I18N
        }
        ArrayList fields;
        // Technicians always get the full template fields, whatever the mode. Other users in View
        // mode get only the requester fields.
        if ("Technician".equalsIgnoreCase(userType)) {
            fields = getTemplateFieldDetails(request, requestTemplate.toString(), userType);        // Fetch tech fields from template.
        } else if ("View".equalsIgnoreCase(mode)) {
            fields = getRequesterTemplateFields(request, requestTemplate.toString());                // Get only the fields which are to be displayed for a requester
        } else {
            fields = getTemplateFieldDetails(request, requestTemplate.toString(), userType);
            if (mode != null) {
                if (fields != null && fields.size() > 0) {
                    for (int fieldCount = 0; fieldCount < fields.size(); fieldCount++) {
                        FieldDetail field = (FieldDetail) fields.get(fieldCount);
                        // Only the first EDITORID field is removed, and only when a mode is given.
                        if (field.getName().equalsIgnoreCase("EDITORID")) {
                            fields.remove(field);
                            break;
                        }
                    }
                }
            }
        }
        // Sorting comes before the max position is taken so the extra fields go after all template
        // fields. If getMaxPosition returns 12, the extras start at 13.
        Collections.sort(fields, FieldDetail.FIELD_POSITION_ASC);
        if (mode != null) {
            Integer maxIndex = getMaxPosition(fields);
            fields.addAll(getWOExtraFields(mode, userType, ++maxIndex));
        }
        // A null woID means a new work order, so no stored values are filled in and create-only
        // fields stay.
        if (woID != null) {
            fields = removeCreateOnlyFields(fields); // Remove the create-only fields.
            if (!isArchiveMode) {
                setWorkOrderValues(request, fields, woID, woPersonality, requestTemplate.toString(),isOverwrite);
            } else {
                setArcWorkOrderValues(fields, woID, woPersonality);
            }
        }
        if ("View".equalsIgnoreCase(mode)) {
            // View mode expects a woID; a null or non-numeric one makes parseLong throw
            // NumberFormatException.
            Long lWoid = Long.parseLong(woID);
            if (!isArchiveMode) {
                fields = getRequiredFields(fields, mode, lWoid, woPersonality);
            } else {
                fields = getRequiredFieldsForArcWO(fields, mode);
            }
        }
        return fields;
    }

    /**
     * Defaults isOverwrite to false.
     */
    protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate) throws Exception {
        return setWorkOrderValues(request, fields, woID, woPersonality, requestTemplate, false);
    }

    protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate, boolean isOverwrite) throws Exception {
        logger.log(Level.FINE, "in setWorkOrderValues for woID " + woID + ". Field Size is " + fields.size());
        // The work-order object is fetched here only when the caller did not supply one.
        if (woPersonality == null) {
            logger.log(Level.INFO, "WO personality is null, hence fetching the object");
            SelectQuery sql = getWorkOrderSQL(woID);
            woPersonality = DataAccessUtil.getInstance().get(sql);
        }

        boolean templateChanged = false;
        Object woTemplate = woPersonality.getValue("WorkOrder", "TEMPLATEID", (Criteria) null);
        woPersonality.getValue("WorkOrderStates", "STATUSID", (Criteria) null);
        logger.log(Level.FINE, "template passed: " + requestTemplate + " workorder tmeplate in DB: " + woTemplate);
        // The template counts as changed when the passed text differs from the stored TEMPLATEID's
        // text, so only the numeric id form can match: "301" matches 301, but a template name
        // never does.
        if (!requestTemplate.equals(woTemplate.toString())) {
            templateChanged = Boolean.TRUE;
            logger.log(Level.FINE, "template has been changed in the edit screen");
        }


        HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        String udfTable = "WorkOrder_Fields";
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();
            if (fd.getIsUDF()) {
                // Names containing "GUDF" read from ServiceCatalog_Fields, with the column taken
                // from "GUDF" onwards.
                if (fieldName.indexOf("GUDF") >= 0) {
                    tableName.append("ServiceCatalog_Fields");
                    columnName.append(fieldName.substring(fieldName.indexOf("GUDF"), fieldName.length()));
                } else {
                    // Non-GUDF UDF names must contain "_UDF". For example,
                    // "WorkOrder_Fields_UDF_CHAR1" reads table "WorkOrder_Fields", column
                    // "UDF_CHAR1". Without "_UDF" the substring throws outside the per-field try,
                    // which ends the whole method.
                    tableName.append(fieldName.substring(0, fieldName.indexOf("_UDF")));
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
                }
            } else {
                setTableColumn(tableName, columnName, fieldName);
            }
            logger.log(Level.FINE, "setWorkOrderValues >>> field name is " + fieldName + " tableName: " + tableName);
            try {
                value = woPersonality.getValue(tableName.toString(), columnName.toString(), (Criteria) null);
                // LAST_TECH_UPDATE is turned into a formatted time string instead of millisecond
                // text.
                if(columnName.indexOf("LAST_TECH_UPDATE") >=0){
                        value = SDUtil.getTimeAsString((Long)value, " ");
                } else if ((value != null) && !fieldName.equals("TIMESPENTONREQ")  && (columnName.indexOf("DATE") >= 0 || columnName.indexOf("TIME") >= 0) && !(value.equals(new Long("0")) || value.equals(new Long("-1")))) {
                    Long date = (Long) value;
                    value = date.longValue() + "";                                      // NoI18N
                }
                if(fieldName.equals("RESPONDEDTIME")) {
                    String respondedTime = fd.getDisplayName();
                    // "&#39;" is the HTML entity for an apostrophe, restored so the display name
                    // shows a plain quote.
                    if(respondedTime.contains("&#39;")) // NO I18N
                    {
                        respondedTime = respondedTime.replaceAll("&#39;","'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                
                // CIID is filled only when a request is present, because the CI lookup uses its
                // User-Agent header. The display value joins CINAME values with commas, e.g.
                // "web01,db02". An empty list keeps the column value.
                if ("CIID".equals(fieldName) && request!=null) {
                    ArrayList<HashMap<String, Object>> ciList = WorkOrderToCIUtil.getInstance().getAssociatedCIDetails(new Long(woID), request.getHeader("User-Agent"));
                    if (ciList != null && !ciList.isEmpty()) {
                        value = ciList;
                        String dispVal = "";
                        StringBuffer buff = new StringBuffer();
                        for (HashMap<String, Object> itr : ciList) {
                            String ciName = (String) itr.get("CINAME");
                            buff.append(ciName);
                            buff.append(",");
                        }
                        if (buff.length() > 0) {
                            dispVal = buff.substring(0, buff.length() - 1);
                        }
                        fd.setDisplayValue(dispVal);
                        fd.setListValues(null);
                    }
                }
                Object tempValue = fd.getValue();
                logger.log(Level.FINE, "Field " + fd.getName() + "'s template value is: " + fd.getValue() + " Workorder value is: " + value);
                // With a changed template and isOverwrite, a non-blank template value wins for
                // every field except TITLE and DESCRIPTION. Blank means empty after removing
                // "&nbsp;", or a "0" on a UDF_CHAR pick list. Otherwise a non-blank work-order
                // value wins. TITLE and DESCRIPTION always keep the work-order value.
                if (templateChanged) {
                    if (isOverwrite && (fd.getValue() != null
                            && !"".equals(fd.getValue().toString().replaceAll("&nbsp;", "").trim()) && (fd.getName().indexOf("UDF_CHAR") != -1 && ("Pick List").equals(fd.getMajorType()) && "0".equals(tempValue.toString())) == false)) { // NO I18N
                        logger.log(Level.FINE, "#### changeTemplate->true, isOverwrite->true , setting value for " + fd.getName() + " to " + value);// NO I18N
                        if (!"TITLE".equals(fd.getName()) && !"DESCRIPTION".equals(fd.getName())) {
                            logger.log(Level.FINE, "#### changeTemplate->true, isOverwrite->true, setting formvalue value for " + fd.getName() + " to " + fd.getValue());// NO I18N
                            fieldValues.put(fd.getFormName(), fd.getValue());
                        } else {
                            logger.log(Level.FINE, "#### changeTemplate->true, title / desc setting value for " + fd.getName() + " to " + value);// NO I18N
                            fd.setValue(value);
                            fieldValues.put(fd.getFormName(), value);
                        }
                    } else {
                        logger.log(Level.INFO, "@@@@ inside ifOverwrite = false");
                        if (value != null && !"".equals(value.toString().replaceAll("&nbsp;", "").trim()) && (fd.getName().indexOf("UDF_CHAR") != -1 && ("Pick List").equals(fd.getMajorType()) && "0".equals(value.toString())) == false) {// NO I18N
                            logger.log(Level.FINE, "@@@@ isOverwrite->false, retaining wo values, setting value for " + fd.getName() + " to " + value);// NO I18N
                            fd.setValue(value);
                            fieldValues.put(fd.getFormName(), value);
                        } else {
                            logger.log(Level.FINE, "@@@@ isOverwrite->false, retaining wo values, setting value for " + fd.getName() + " to " + value);// NO I18N
                            if (!"DESCRIPTION".equals(fd.getName()) && !"TITLE".equals(fd.getName())) {
                                logger.log(Level.FINE, "@@@@ isOverwrite->false, updating" + fd.getName() + " with template values " + fd.getValue());// NO I18N
                                fieldValues.put(fd.getFormName(), fd.getValue());
                            } else {
                                logger.log(Level.FINE, "@@@@ isOverwrite->false, updating" + fd.getName() + " with wo values " + value);// NO I18N
                                fd.setValue(value);
                                fieldValues.put(fd.getFormName(), value);
                            }
                        }
                    }
                } else {
                    // The template is unchanged, so the stored work-order value always replaces
                    // the template value.
                    logger.log(Level.FINE, "!!! changeTemplate->false setting value for " + fd.getName() + " to " + value);// NO I18N
                    fd.setValue(value);
                    fieldValues.put(fd.getFormName(), value);
                }
            } catch (Exception se) {
                // No Field Value Found
                logger.log(Level.SEVERE, "setWorkOrderValues: Exception setting value [" + value + "] for field:" + fieldName + " from table:" + tableName + " and column:" + columnName, se);           // No I18N
            }
        }

        // Set the allowed value lists only when a user is logged in.
        if (HdServiceDeskUtil.getInstance().getUserId() != null) {
            fdIter = fields.iterator();
                while (fdIter.hasNext()) {
                    FieldDetail fd = (FieldDetail) fdIter.next();
                    String fieldName = fd.getName();
                    if (!fd.getIsUDF()) {
                        Object val = fieldValues.get(fd.getFormName());
                        logger.log(Level.FINE, fd.getName() + ":-----:" + val);
                        if (val != null) {
                            if (fieldName.equals("URGENCYID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("IMPACTID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("REQUESTTYPEID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("PRIORITYID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("LEVELID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("MODEID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("STATUSID")) {
                                // STATUSID choices depend on the request, so none are set when it
                                // is null.
                                if (request != null) {
                                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request, new Long(val.toString()))));
                                }
                            } else if (fieldName.equals("CATEGORYID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("CLOSURECODEID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes(new Long(val.toString()))));
                            } else
                                if (fieldName.equals("SERVICE"))
                                {
                                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.serviceDefinition(new Long(val.toString()))));
                                }
                        }
                    }
                }
            }
            // The result maps each field's form name to the value chosen for it.
            return fieldValues;
        }


}

package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.RequestTemplateForm;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil
{
    private static Logger logger;
    private static SDAuthorizationUtil sdAuthUtil;
    
    static {
        WOTemplateUtil.logger = Logger.getLogger(WOTemplateUtil.class.getName());
        WOTemplateUtil.sdAuthUtil = null;
    }
    
    public ArrayList getWOBulkEditFields() throws Exception {
        return this.getWOBulkEditFields(null);
    }
    
    /**
     * This builds the bulk-edit field list. Title, description, resolution, requester details and
     * email CC are left out, base fields are sorted by their index in baseFLId, and UDF fields are
     * appended.
     */
    public ArrayList getWOBulkEditFields(final HttpServletRequest request) throws Exception {
        final ArrayList fields = this.getDefaultFields();
        String[] baseFLId = null;
        WOTemplateUtil.sdAuthUtil.isUserPermitted(request, "AssigningTechnician");
        // The array order fixes each field's position. STATUSID is always 1. SITEID is included
        // only when at least one site exists, and SERVICE only with sites or the Assets module.
        if (HdServiceDeskUtil.getInstance().getAllSite().size() > 0) {
            baseFLId = new String[] { "REQUESTTYPEID", "STATUSID", "IMPACTID", "IMPACTDETAILS", "URGENCYID", "MODEID", "PRIORITYID", "LEVELID", "CATEGORYID", "SITEID", "SUBCATEGORYID", "GROUPID", "ITEMID", "TECHNICIANID", "SERVICE" };
        }
        else if (HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            baseFLId = new String[] { "REQUESTTYPEID", "STATUSID", "IMPACTID", "IMPACTDETAILS", "URGENCYID", "MODEID", "PRIORITYID", "LEVELID", "CATEGORYID", "GROUPID", "SUBCATEGORYID", "TECHNICIANID", "ITEMID", "SERVICE" };
        }
        else {
            baseFLId = new String[] { "REQUESTTYPEID", "STATUSID", "IMPACTID", "IMPACTDETAILS", "URGENCYID", "MODEID", "PRIORITYID", "LEVELID", "CATEGORYID", "GROUPID", "SUBCATEGORYID", "TECHNICIANID", "ITEMID" };
        }
        final HashMap hash = new HashMap();
        for (int i = 0; i < baseFLId.length; ++i) {
            hash.put(baseFLId[i], i);
        }
        // Removals go to a copy so the iterator over fields stays valid.
        final ArrayList posFields = (ArrayList)fields.clone();
        final Iterator fdIter = fields.iterator();
        int strLength = baseFLId.length;
        while (fdIter.hasNext()) {
            final FieldDetail fd = (FieldDetail)fdIter.next();
            if (fd.getName().equals("STATUSID")) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request)));
            }
            final String fieldName = fd.getName();
            if (!"TITLE".equals(fieldName) && !"DESCRIPTION".equals(fieldName) && !"RESOLUTION".equals(fieldName) && !"REQUESTERDETAILS".equals(fieldName) && !"EMAILCC".equals(fieldName)) {
                // A field absent from baseFLId gets a null position here.
                fd.setPosition((Integer)hash.get(fieldName));
            }
            else {
                posFields.remove(fd);
            }
            // SERVICE is dropped without the Assets module even when the site branch listed it.
            if ("SERVICE".equals(fieldName) && !HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                posFields.remove(fd);
            }
            if (fd.getName().equals("SITEID")) {
                final Map sites = WorkOrderUtil.getInstance().siteDefinition();
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
            }
            ServiceDeskUtil.getInstance();
            // Allowed values are added for TECHNICIANID always, and for GROUPID only without an
            // MSP license.
            if ((ServiceDeskUtil.isMSPLicense() && fd.getName().equals("GROUPID")) || (!fd.getName().equals("TECHNICIANID") && !fd.getName().equals("GROUPID"))) {
                continue;
            }
            this.addSGTAllowedValuesForFeildDetails(fd);
        }
        Collections.sort(posFields, FieldDetail.FIELD_POSITION_ASC);
        final ArrayList fields2 = this.getUDFFields();
        final ArrayList posFields2 = (ArrayList)fields2.clone();
        final Iterator fdIter2 = fields2.iterator();
        while (fdIter2.hasNext()) {
            final FieldDetail fd2 = (FieldDetail)fdIter2.next();
            // UDF positions continue after the base list. With 15 base ids the first UDF gets 16.
            ++strLength;
            fd2.setPosition(strLength);
        }
        // UDFs are ordered by field type, not by the positions just given, and always follow the
        // base fields.
        Collections.sort(posFields2, FieldDetail.UDF_FIELD_TYPE_ASC);
        posFields.addAll(posFields2);
        return posFields;
    }
    
    public Boolean templateColRenderable(final String templateID, final String fieldName) throws Exception {
        final String userType = HdServiceDeskUtil.getInstance().getUserType();
        return this.templateColRenderable(templateID, fieldName, userType);
    }
    
    /**
     * A field that is neither in the template field set nor a UDF is always renderable. UDF names
     * are mapped through the alias map before the lowercase lookup. templateID must parse as a
     * long, or new Long throws before any check.
     */
    public Boolean templateColRenderable(final String templateID, String fieldName, final String userType) throws Exception {
        final Set allFieldSet = this.getAllTemplateFieldSet();
        final String templateName = this.getTemplateName(new Long(templateID));
        final Set templateFieldSet = this.getTemplateFieldSet(templateName, userType);
        if (!allFieldSet.contains(fieldName.toLowerCase()) && fieldName.indexOf("UDF") < 0) {
            return true;
        }
        if (fieldName.indexOf("UDF") >= 0) {
            fieldName = WorkOrderUtil.getInstance().getUDFAliasesMap(false).get(fieldName).toString();
        }
        fieldName = fieldName.toLowerCase();
        return templateFieldSet.contains(fieldName);
    }
    
    protected void createTemplate(final DataObject rtDO, final RequestTemplateForm form) throws Exception {
        final String templateName = form.getTemplateName();
        final String comment = form.getTempComments();
        // CREATEDBY stays null when the form carries no creator.
        final Long createdByID = (form.getCreatedByID() != null) ? new Long(form.getCreatedByID()) : null;
        final Boolean showToRequester = form.getShowToRequester();
        final long tempCreatedTime = System.currentTimeMillis();
        WOTemplateUtil.logger.log(Level.INFO, "in addRequestTemplate\n templateName: " + templateName + "\n showToRequester: " + showToRequester);
        final Row rtlist = new Row("RequestTemplate_List");
        rtlist.set("TEMPLATENAME", templateName);
        rtlist.set("COMMENTS", comment);
        rtlist.set("CREATEDBY", createdByID);
        rtlist.set("CREATEDTIME", (Object)tempCreatedTime);
        rtlist.set("SHOWTOREQUESTER", showToRequester);
        // HAS_USER_GROUP is set only when user groups were selected; otherwise the row leaves it
        // unset.
        if (form.getSelectedUserGroupsId() != null) {
            rtlist.set("HAS_USER_GROUP", (Object)true);
        }
        rtDO.addRow(rtlist);
        WOTemplateUtil.logger.log(Level.FINE, "createTemplate >> rtDO is " + rtDO);
    }
    
    /**
     * This adds one Form_Customizer row per field under form "WorkOrder_<template name>". The
     * RequestTemplate_List row must already be in rtDO, because its name and TEMPLATEID are read
     * from it.
     */
    protected void setTemplateConfiguration(final DataObject rtDO, final ArrayList fieldList) throws Exception {
        WOTemplateUtil.logger.log(Level.FINE, "no of fields : {0}", fieldList.size());
        final Row rtlist = rtDO.getRow("RequestTemplate_List");
        final String templateName = (String)rtlist.get("TEMPLATENAME");
        final Long parentService = (Long)rtlist.get("PARENT_SERVICE");
        final Row rtfield = new Row("RequestTemplate_Fields");
        rtfield.set("TEMPLATEID", rtlist.get("TEMPLATEID"));
        if (parentService != null && parentService != 0L) {
            rtfield.set("SERVICEID", (Object)parentService);
        }
        final Iterator fields = fieldList.iterator();
        while (fields.hasNext()) {
            final FieldDetail fd = (FieldDetail)fields.next();
            this.setRTF4FieldDetail(rtfield, fd);
            final String formName = "WorkOrder_".concat(templateName);
            try {
                String fieldName = null;
                if (fd.getIsUDF()) {
                    fieldName = fd.getDisplayName().toLowerCase();
                }
                else {
                    fieldName = fd.getName().toLowerCase();
                }
                // The name is cut at the first "id", so "statusid" becomes "status" and
                // "requesttypeid" becomes "requesttype". UDF names keep their display name as is.
                final int idx = fieldName.indexOf("id");
                if (idx >= 0 && !fd.getIsUDF()) {
                    fieldName = fieldName.substring(0, idx);
                }
                final Row fcRow = new Row("Form_Customizer");
                fcRow.set("FORM_NAME", (Object)formName);
                fcRow.set("FIELD_NAME", (Object)fieldName);
                fcRow.set("MANDATORY", (Object)fd.getMandatory());
                fcRow.set("EDIT", (Object)fd.getEditable());
                fcRow.set("VIEWABLE", (Object)fd.getViewable());
                fcRow.set("INDEX_TECH", (Object)fd.getPosition());
                // INDEX_REQ is set only for editable fields, so read-only fields get no requester
                // position.
                if (fd.getEditable()) {
                    fcRow.set("INDEX_REQ", (Object)fd.getPosition());
                }
                if (fd.getIsUDF()) {
                    if (fd.getName().indexOf("CHAR") >= 0) {
                        fcRow.set("DEFAULT_VALUE", (Object)(String)fd.getValue());
                    }
                    else if (fd.getName().indexOf("DATE") >= 0) {
                        // Empty, null or literal "null" date values store no default. Others are
                        // stored as the millisecond value from DateTime.dateInLong, as text.
                        if (fd.getValue() != null && !fd.getValue().toString().equals("null") && !fd.getValue().equals("")) {
                            final Long dateLong = new Long(DateTime.dateInLong(fd.getValue().toString()));
                            WOTemplateUtil.logger.log(Level.FINE, new StringBuilder().append("[").append(fd.getName()).append(":").append(":").append(fd.getValue()).append(":").append(dateLong).append("]").toString());
                            fcRow.set("DEFAULT_VALUE", (Object)dateLong.toString());
                        }
                    }
                    else if (fd.getValue() != null && !fd.getValue().toString().equals("null") && !fd.getValue().equals("")) {
                        fcRow.set("DEFAULT_VALUE", (Object)fd.getValue().toString());
                    }
                }
                rtDO.addRow(fcRow);
            }
            catch (final Exception fe) {
                WOTemplateUtil.logger.log(Level.SEVERE, "Exception orrurred while setting constraints for field " + fd.getName() + " in form " + formName, fe);
                // Rethrowing aborts the whole configuration on one bad field, so the shared
                // RequestTemplate_Fields row is never added.
                throw fe;
            }
        }
        // One RequestTemplate_Fields row collects every field through setRTF4FieldDetail and is
        // added once, after all Form_Customizer rows.
        rtDO.addRow(rtfield);
        WOTemplateUtil.logger.log(Level.FINE, "setTemplateConfiguration >> operations are " + rtDO.getOperations());
    }
    
    /**
     * Fields with null or negative positions are always dropped. The other filters and display
     * values apply only in "view" mode.
     */
    private ArrayList getRequiredFieldsForArcWO(final ArrayList fields, final String mode) throws Exception {
        final ArrayList posFields = (ArrayList)fields.clone();
        final Iterator fdIter = fields.iterator();
        String displayVal = null;
        String status = null;
        // status carries over between iterations and is only set when STATUSID is reached, so
        // STATUSID must come before TIMESPENTONREQ, COMPLETEDTIME and the closure fields in the
        // list. If it comes later, status is still null when they are tested and they are removed.
        while (fdIter.hasNext()) {
            final FieldDetail fd = (FieldDetail)fdIter.next();
            final Integer pos = fd.getPosition();
            if (pos == null || pos < 0) {
                posFields.remove(fd);
            }
            final String fieldName = fd.getName();
            if ("view".equals(mode)) {
                if (!"TITLE".equals(fieldName) && !"DESCRIPTION".equals(fieldName) && !"REQUESTERDETAILS".equals(fieldName)) {
                    if ("CREATEDBYID".equals(fieldName) || "TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)) {
                        displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
                        fd.setDisplayValue(displayVal);
                    }
                    else if ("CLOSURECODEID".equals(fieldName)) {
                        fd.setDisplayValue((String)fd.getValue());
                    }
                    else if ("CLOSURECOMMENTS".equals(fieldName)) {
                        fd.setDisplayValue((String)fd.getValue());
                    }
                    else if ("STATUSID".equals(fieldName)) {
                        status = fd.getDisplayValue();
                    }
                    else if ("TEMPLATEID".equals(fieldName)) {
                        displayVal = this.getTemplateName((Long)fd.getValue());
                        fd.setDisplayValue(displayVal);
                    }
                    else if ("TIMESPENTONREQ".equals(fieldName) && fd.getValue() != null) {
                        fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
                    }
                }
                else {
                    posFields.remove(fd);
                }
                // Completed and responded times of null or 0 are hidden as unset.
                if (("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName)) && (fd.getValue() == null || fd.getValue().equals(new Long("0")))) {
                    posFields.remove(fd);
                }
                if (("TIMESPENTONREQ".equals(fieldName) || "COMPLETEDTIME".equals(fieldName)) && !"Closed".equalsIgnoreCase(status)) {
                    posFields.remove(fd);
                }
                // Closure code and comments stay only when the request is Closed and the user
                // holds ClosingRequest, or when it is Resolved, the user holds ResolvingRequest
                // and aging is enabled.
                if (("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName)) && (!"Closed".equalsIgnoreCase(status) || !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")) && (!ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest") || !"Resolved".equalsIgnoreCase(status) || !WorkOrderUtil.getInstance().isAgingEnabled())) {
                    posFields.remove(fd);
                }
                if (!"EDITORID".equals(fieldName)) {
                    continue;
                }
                final Long editor = (Long)fd.getValue();
                if (editor == null || "".equals(editor)) {
                    posFields.remove(fd);
                }
                else {
                    final String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
                    fd.setDisplayValue(editorName);
                }
            }
        }
        return posFields;
    }
    
    /**
     * This returns archived values keyed by form name and also stores them on each FieldDetail. A
     * service id in the thread-local wins. Otherwise a catalog template's parent service selects
     * the service UDF table.
     */
    public HashMap setArcWorkOrderValues(final ArrayList fields, final String woID, final DataObject woPersonality) throws Exception {
        WOTemplateUtil.logger.log(Level.FINE, "woPersonality in setArcWorkOrderValues(...) : {0}", woPersonality);
        WOTemplateUtil.logger.log(Level.FINE, "in setArcWorkOrderValues for woID " + woID + ". Field Size is " + fields.size());
        final HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        final Map locals = SDPThreadLocal.get();
        Object serviceId = locals.get("SERVICEID");
        String udfTable = null;
        if (serviceId != null) {
            udfTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable(new Long(serviceId.toString()));
        }
        else {
            final Object templateID = (Long)woPersonality.getValue("Arc_WorkOrder", "TEMPLATEID", (Criteria)null);
            if (templateID != null && ServiceCatalogUtil.getInstance().isCatalogTemplate((Long)templateID)) {
                serviceId = this.getParentService(templateID);
                udfTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable((Long)serviceId);
            }
        }
        final Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            final FieldDetail fd = (FieldDetail)fdIter.next();
            final String fieldName = fd.getName();
            if (fd.getIsUDF()) {
                if (fieldName.indexOf("GUDF") >= 0) {
                    tableName.append("Arc_ServiceCatalog_Fields");
                    // The column starts at "GUDF", so "X_GUDF_CHAR1" reads GUDF_CHAR1 from the
                    // catalog field table.
                    columnName.append(fieldName.substring(fieldName.indexOf("GUDF"), fieldName.length()));
                }
                else if (fd.getIsServiceUDF() && udfTable != null) {
                    tableName.append(udfTable);
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
                }
                else {
                    // The table is "Arc_" plus the name before "_UDF", and the column starts at
                    // "UDF". For example, "WorkOrder_UDF_CHAR1" reads Arc_WorkOrder.UDF_CHAR1. A
                    // name without "_UDF" makes substring throw, which the per-field catch does
                    // not cover.
                    tableName.append("Arc_" + fieldName.substring(0, fieldName.indexOf("_UDF")));
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
                }
            }
            else {
                this.setArcTableColumn(tableName, columnName, fieldName);
            }
            // A failing field is logged and skipped, so its entry is missing from the returned
            // map.
            try {
                value = woPersonality.getValue(tableName.toString(), columnName.toString(), (Criteria)null);
                WOTemplateUtil.logger.log(Level.FINE, "tableName : {0}", tableName);
                WOTemplateUtil.logger.log(Level.FINE, "columnName : {0}", columnName);
                WOTemplateUtil.logger.log(Level.FINE, "value : {0}", value);
                if (columnName.indexOf("LAST_TECH_UPDATE") >= 0) {
                    value = SDUtil.getTimeAsString((Long)value, " ");
                }
                else if (value != null && !fieldName.equals("TIMESPENTONREQ") && (columnName.indexOf("DATE") >= 0 || columnName.indexOf("TIME") >= 0) && !value.equals(new Long("0")) && !value.equals(new Long("-1"))) {
                    final Long date = (Long)value;
                    value = date + "";
                }
                if (fieldName.equals("RESPONDEDTIME")) {
                    String respondedTime = fd.getDisplayName();
                    // The display name may carry an escaped apostrophe, which is restored for
                    // display.
                    if (respondedTime.contains("&#39;")) {
                        respondedTime = respondedTime.replaceAll("&#39;", "'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                if ("CIID".equals(fieldName)) {
                    final StringBuffer ciNames = new StringBuffer();
                    try {
                        if (woPersonality.containsTable("Arc_WorkOrderToCI")) {
                            final Iterator rows = woPersonality.getRows("Arc_WorkOrderToCI");
                            while (rows.hasNext()) {
                                final Row temp = (Row)rows.next();
                                final String ciName = temp.get("CINAME").toString();
                                ciNames.append(ciName);
                                ciNames.append(", ");
                            }
                        }
                        if (woPersonality.containsTable("Arc_WOToDeletedCI")) {
                            final Iterator deletedCIRows = woPersonality.getRows("Arc_WOToDeletedCI");
                            while (deletedCIRows.hasNext()) {
                                final Row deletedCIRow = (Row)deletedCIRows.next();
                                final String ciName = (String)deletedCIRow.get("CINAME");
                                ciNames.append(ciName);
                                ciNames.append(", ");
                            }
                        }
                        // This joins every live and deleted CI name with ", " and drops the
                        // trailing separator, so "A, B, " becomes "A, B". With no rows the
                        // substring end is -2, which throws; the empty catch then leaves value as
                        // the column lookup returned it.
                        value = ciNames.substring(0, ciNames.length() - 2);
                    }
                    catch (final Exception ex) {}
                }
                WOTemplateUtil.logger.log(Level.INFO, "value of " + fd.getName() + " is " + value);
                fd.setValue(value);
                if (value != null) {
                    fd.setDisplayValue(value.toString());
                }
                fieldValues.put(fd.getFormName(), value);
            }
            catch (final Exception se) {
                WOTemplateUtil.logger.log(Level.SEVERE, "setWorkOrderValuesForArc: Exception setting value [" + value + "] for field:" + fieldName + " from table:" + tableName + " and column:" + columnName, se);
            }
        }
        WOTemplateUtil.logger.log(Level.FINE, "setWorkOrderValues >> FieldDetails : {0}", fieldValues);
        return fieldValues;
    }
    
    /**
     * Appends the archive table and column for a standard field to the given buffers. An unknown
     * field leaves both buffers empty and only logs a warning.
     */
    private void setArcTableColumn(final StringBuffer tableName, final StringBuffer columnName, final String fieldName) throws Exception {
        // Group and queue both read QUEUENAME. Technician reads OWNERID.
        if ("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("QUEUENAME");
        }
        else if ("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("OWNERID");
        }
        else if ("RESOLUTION".equals(fieldName)) {
            tableName.append("Arc_RequestResolution");
            columnName.append("RESOLUTION");
        }
        else if ("REQUESTERDETAILS".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("REQUESTERID");
        }
        else if ("TEMPLATEID".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append(fieldName);
        }
        else if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "CREATEDBYID".equals(fieldName) || "CREATEDTIME".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append(fieldName);
        }
        else if ("RESPONDEDTIME".equals(fieldName) || "DUEBYTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName) || "COMPLETEDTIME".equals(fieldName) || "TIMESPENTONREQ".equals(fieldName) || "IMPACTDETAILS".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append(fieldName);
        }
        else if ("MODEID".equals(fieldName) || "SITEID".equals(fieldName) || "CATEGORYID".equals(fieldName) || "SUBCATEGORYID".equals(fieldName) || "ITEMID".equals(fieldName) || "LEVELID".equals(fieldName) || "STATUSID".equals(fieldName) || "PRIORITYID".equals(fieldName) || "URGENCYID".equals(fieldName) || "IMPACTID".equals(fieldName) || "SLAID".equals(fieldName) || "DEPTID".equals(fieldName) || "CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName) || "SERVICEID".equals(fieldName)) {
            // the archive table stores the display name in place of the id
            tableName.append("Arc_WorkOrder");
            // Every "ID" becomes "NAME", so CATEGORYID becomes CATEGORYNAME and SLAID becomes
            // SLANAME.
            final String newColumnName = fieldName.replace("ID", "NAME");
            columnName.append(newColumnName);
        }
        else if ("SERVICE".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("SERVICENAME");
        }
        else if ("REQUESTERDETAILS".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("REQUESTERID");
        }
        else if ("REQUESTTYPEID".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("REQUESTTYPE");
        }
        else if ("FR_DUETIME".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append(fieldName);
        }
        else if ("EMAILCC".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("EMAIL_CC");
        }
        else if ("EDITORID".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("EDITORID");
        }
        else if ("LAST_TECH_UPDATE".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("LAST_TECH_UPDATE");
        }
        else if ("HASPROJECT".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("HASPROJECT");
        }
        else {
            WOTemplateUtil.logger.log(Level.WARNING, "No column found for  Field " + fieldName);
        }
    }
}

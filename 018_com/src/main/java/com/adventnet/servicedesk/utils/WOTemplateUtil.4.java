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
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds FieldDetail lists for work order forms and inserts fields into such lists by reference to
 * another field.
 */
public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Builds the field details of the UDF columns configured for the given table,
     * including pick list values.
     */
    protected ArrayList getUDFFields(String udfTable, Boolean onlyCommon) throws Exception {

        logger.log(Level.FINE, "in WOTemplateUtil.getUDFFields for table " + udfTable);
        ArrayList tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        tableNames.add("UDF_PickListValues");
        ArrayList ufl = null;
        ufl = new ArrayList();
        Criteria fieldCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTable, 0);
        // onlyCommon is unboxed here, so it must not be null.
        if (onlyCommon) {
            fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"),
                    Boolean.valueOf(true), 0));
        }
        DataObject udfDO = DataAccessUtil.getInstance().get("ColumnAliases", fieldCriteria);
        Iterator rows = udfDO.getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row urow = (Row) rows.next();

            String id, name, type;

            id = (String) urow.get("COLUMNNAME");
            name = (String) urow.get("ALIASNAME");

            type = (String) urow.get("FIELD_TYPE");

            FieldDetail fd = null;
            // Service catalog ids are used bare; other tables prefix the column, so table
            // WorkOrder_Fields with column UDF_CHAR1 gives WorkOrder_Fields_UDF_CHAR1. The form
            // name follows the same rule.
            if (udfTable.equals("ServiceCatalog_Fields")) {
                fd = new FieldDetail(id, name, type);
            } else {
                fd = new FieldDetail(udfTable + "_" + id, name, type);
            }
            fd.setIsUDF(true);
            if (udfTable.equals("ServiceCatalog_Fields")) {
                fd.setFormName(id);
            } else {
                fd.setFormName(udfTable + "_" + id);
            }
            fd.setColspan(1);
            // Every field gets a list and a map, left empty unless it is a pick list, so callers
            // never see null allowed values.
            ArrayList pickListValues = new ArrayList();
            HashMap listVlaues = new HashMap();
            // FIELD_TYPE must be set on every alias row, or this comparison throws.
            if (type.equals("Pick List")) {
                Criteria plCR = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), udfTable, 0);
                plCR = plCR.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), id, 0));
                DataObject uplvDO = DataAccessUtil.getInstance().get("UDF_PickListValues", plCR);
                logger.log(Level.FINE, "uplvDO " + uplvDO);
                Iterator plRows = uplvDO.getRows("UDF_PickListValues");
                while (plRows.hasNext()) {
                    Row plRow = (Row) plRows.next();
                    String val = (String) plRow.get("VALUE");
                    pickListValues.add(val);
                    // The map is keyed by the value itself, so duplicate values collapse in the
                    // map while the list keeps each one.
                    listVlaues.put(val, val);
                }
            }
            fd.setAllowedValues(pickListValues);
            fd.setListValues(listVlaues);
            ufl.add(fd);
        }
        logger.log(Level.FINE, "adding to chache UDF_FIELD_DETAILS :" + ufl.size() + "\n" + ufl);
        return ufl;
    }

    /**
     * Method which returns the ArrayList of all the default work order fields.
     */
    protected ArrayList getDefaultFields() throws Exception {

        ArrayList fldList = null;
        // These Id, Name, Type and Form arrays are parallel: index i of each describes one field,
        // so entries must be added or removed at the same index in all of them.
        String[] baseFLId = {"STATUSID", "MODEID", "LEVELID", "PRIORITYID", "TECHNICIANID", "GROUPID", "CATEGORYID", "SUBCATEGORYID", "ITEMID", "TITLE", "SITEID", "DESCRIPTION", "REQUESTERDETAILS", "RESOLUTION", "EMAILCC"};
        String[] problemFLId = {"REQUESTTYPEID", "IMPACTID", "IMPACTDETAILS", "URGENCYID"};
        String[] itilFLId = {"SERVICE"};

        String[] baseFLName = {"sdp.requests.common.status", "sdp.requests.common.mode", "sdp.requests.common.level", "sdp.requests.common.priority",
            "sdp.requests.common.technician", "sdp.requests.common.queue", "sdp.requests.common.category", "sdp.common.subcategory", "sdp.common.item",
            "sdp.requests.common.title", "sdp.requests.common.site", "sdp.requests.common.desc", "sdp.requests.viewrequest.requesterdetails", "sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc"};

        String[] problemFLName = {"sdp.requests.common.requesttype", "sdp.problem.impact", "sdp.problem.impactdetails", "sdp.itil.common.urgency"};
        String[] itilFLName = {"sdp.request.serviceaffected"};
        String[] baseFLType = {"status", "mode", "level", "priority", "technician", "group", "category", "subCategory", "item", "Subject", "site", "Description", "RequesterDetails", "resolution", "emailcc"};
        String[] problemFLType = {"requestType", "impact", "Multi Line", "urgency"};
        String[] itilFLType = {"service"};

        String[] baseFLForm = {"status", "modeID", "level", "priority", "technician", "group", "category", "subCategory", "item", "title", "siteID", "description", "noProperty", "resolution", "emailCC"};
        String[] problemFLForm = {"requestType", "impact", "impactDetails", "urgency"};

        String[] itilFLForm = {"incidentService"};

        // without configured sites the site field is left out
        if (HdServiceDeskUtil.getInstance().getAllSite().size() <= 0) {
            // Same as the arrays above with the SITEID entry removed at the same index from all
            // four, keeping them aligned.
            baseFLId = new String[]{"STATUSID", "MODEID", "LEVELID", "PRIORITYID", "TECHNICIANID", "GROUPID", "CATEGORYID", "SUBCATEGORYID", "ITEMID", "TITLE", "DESCRIPTION", "REQUESTERDETAILS", "RESOLUTION", "EMAILCC"};
            baseFLName = new String[]{"sdp.requests.common.status", "sdp.requests.common.mode", "sdp.requests.common.level", "sdp.requests.common.priority", "sdp.requests.common.technician", "sdp.requests.common.queue", "sdp.requests.common.category", "sdp.common.subcategory", "sdp.common.item", "sdp.requests.common.title", "sdp.requests.common.desc", "sdp.requests.viewrequest.requesterdetails", "sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc"};
            baseFLType = new String[]{"status", "mode", "level", "priority", "technician", "group", "category", "subCategory", "item", "Subject", "Description", "RequesterDetails", "resolution", "emailcc"};
            baseFLForm = new String[]{"status", "modeID", "level", "priority", "technician", "group", "category", "subCategory", "item", "title", "description", "noProperty", "resolution", "emailCC"};
        }
        fldList = new ArrayList();
        for (int i = 0; i < baseFLId.length; i++) {
            //add details for each field, which being WO default.
            FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
            String fieldName = fd.getName();
            // These four take two columns; every other default field takes one.
            if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || "RESOLUTION".equals(fieldName)) {
                fd.setColspan(2);
            } else {
                fd.setColspan(1);
            }
            fd.setFormName(baseFLForm[i]);
            if ("LEVELID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition()));
            } else if ("STATUSID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition()));
            } else if ("MODEID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition()));
            } else if ("CATEGORYID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition()));
            } else if ("PRIORITYID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition()));
            }
            fldList.add(fd);
        }
        // The service field is always added, after the base fields.
        for (int k = 0; k < itilFLId.length; k++) {
            //add details for each field, which being WO default.
            FieldDetail fd = new FieldDetail(itilFLId[k], itilFLName[k], itilFLType[k]);
            String fieldName = fd.getName();
            fd.setColspan(1);
            fd.setFormName(itilFLForm[k]);

            if ("SERVICE".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));// setting active services list
            }

            fldList.add(fd);
        }
        // Problem fields are appended last and only with the module enabled, so the list holds 14
        // or 15 base fields, then 1 service field, then 0 or 4 problem fields.
        if (HdServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {

            for (int i = 0; i < problemFLId.length; i++) {
                //add details for each field, which being WO default.
                FieldDetail fd = new FieldDetail(problemFLId[i], problemFLName[i], problemFLType[i]);
                String fieldName = fd.getName();
                fd.setColspan(1);
                fd.setFormName(problemFLForm[i]);
                if ("REQUESTTYPEID".equals(fieldName)) {
                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition()));
                } else if ("URGENCYID".equals(fieldName)) {
                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition()));
                } else if ("IMPACTID".equals(fieldName)) {
                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition()));
                }
                fldList.add(fd);
            }
        }
        logger.log(Level.FINE, "returnning default fields DEFAULT_FIELD_DETAILS " + fldList.size() + "\n" + fldList);
        return fldList;
    }

    /**
     * Method which returns ArrayList of extra workorder fields for the given mode and user type,
     * positioned from startPos onwards.
     */
    protected ArrayList getWOExtraFields(String mode, String userType, Integer startPos) throws Exception {

        logger.log(Level.FINE, "in getWOExtraFields >> mode: " + mode + " userType:" + userType + " startPos:" + startPos);
        // start at an even position
        if (startPos % 2 != 0) {
            startPos++;
        }
        //initialize all the field details in the following arrays
        String[] baseFLId = null;

        String[] baseFLName = null;
        String[] baseFLType = null;
        String[] baseFLForm = null;

        // mode must be add, edit or view; any other value leaves baseFLId null and the loop below
        // throws. In view mode userType must not be null.
        if ("add".equals(mode)) {
            baseFLId = new String[]{"ATTACHMENT"};
            baseFLName = new String[]{"sdp.common.attachments"};
            baseFLType = new String[]{"attachment"};
            baseFLForm = new String[]{"attachments"};
        } else if ("edit".equals(mode)) {
            baseFLId = new String[]{"CREATEDDATE", "RESPONDEDDATE", "DUEBYDATE", "COMPLETEDDATE",
                "RESOLVEDDATE", "FR_DUETIME", "ATTACHMENT", "REASON"};
            baseFLName = new String[]{"sdp.requests.common.createddate", "sdp.requests.viewrequest.respondeddate", "sdp.requests.newrequest.duebydate",
                "sdp.requests.viewrequest.completeddate", "sdp.requests.viewrequest.resolveddate", "sdp.request.details.responsetime", "sdp.common.attachments"
                , "sdp.request.edit.reason"};
            baseFLType = new String[]{"createddate", "respondeddate", "duebydate", "completeddate", "resolveddate", "frduebydate", "attachment", "reason"};
            baseFLForm = new String[]{"createdTime", "respondedTime", "dueByDate", "completedTime", "resolvedTime", "frDueByDate", "attachments", "memo"};
        } else if ("view".equals(mode)) {
            if (userType.toLowerCase().equals("technician")) {
                baseFLId = new String[]{"CIID", "CREATEDBYID", "DEPTID", "SLAID", "TEMPLATEID", "CREATEDTIME", "DUEBYTIME", "COMPLETEDTIME", "RESOLVEDTIME", "RESPONDEDTIME", "TIMESPENTONREQ", "FR_DUETIME", "CLOSURECODEID", "CLOSURECOMMENTS", "LAST_TECH_UPDATE"};

                baseFLName = new String[]{"sdp.helpdesk.common.cis", "sdp.requests.viewrequest.createdby", "sdp.requests.common.dept", "sdp.admin.sla.title", "sdp.admin.requesttemplate.template", "sdp.requests.common.createddate", "sdp.requests.newrequest.duebydate", "sdp.requests.viewrequest.completeddate",
                    "sdp.requests.viewrequest.resolveddate", "sdp.requests.newrequest.respondeddate", "sdp.reportcols.mod1.timespent", "sdp.request.details.responsetime", "sdp.request.closurecode", "sdp.request.closurecomments","sdp.requests.common.lastUpdateTime"};
                baseFLType = new String[]{"workstationid", "createdby", "department", "sla", "templateName", "createddate", "duebydate", "completedtime", "resolvedtime", "respondedtime", "timespenttoreq", "frduebydate", "closurecode", "closurecomments","lasttechupdate"};
                baseFLForm = new String[]{"workstationID", "createdByID", "department", "sla", "templateName", "createdTime", "dueByDate", "completedTime", "resolvedTime", "respondedTime", "timeSpentToReq", "frDueByDate", "closureCode", "closureComments", "lastTechUpdate"};
            } else {
                baseFLId = new String[]{"CIID", "CREATEDBYID", "DEPTID", "TEMPLATEID", "CREATEDTIME", "DUEBYTIME", "COMPLETEDTIME", "RESOLVEDTIME", "RESPONDEDTIME", "TIMESPENTONREQ" , "LAST_TECH_UPDATE"};
                baseFLName = new String[]{"sdp.helpdesk.common.cis", "sdp.requests.viewrequest.createdby", "sdp.requests.common.dept", "sdp.admin.requesttemplate.template", "sdp.requests.common.createddate", "sdp.requests.newrequest.duebydate", "sdp.requests.viewrequest.completeddate", "sdp.requests.viewrequest.resolveddate", "sdp.requests.newrequest.respondeddate", "sdp.reportcols.mod1.timespent","sdp.requests.common.lastUpdateTime"};
                baseFLType = new String[]{"workstationid", "createdby", "department", "templateName", "createddate", "duebydate", "completedtime", "resolvedtime", "respondedtime", "timespenttoreq","lasttechupdate"};
                baseFLForm = new String[]{"workstationID", "createdByID", "department", "templateName", "createdTime", "dueByDate", "completedTime", "resolvedTime", "respondedTime", "timeSpentToReq", "lastTechUpdate"};
            }
        }

        ArrayList fldList = new ArrayList();

        for (int i = 0; i < baseFLId.length; i++) {
            //add details for each field, which being WO default.
            FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
            // Reason and attachment take two columns, but still advance the position by one only.
            if (fd.getName().equals("REASON") || fd.getName().equals("ATTACHMENT")) {
                fd.setColspan(2);
            } else {
                fd.setColspan(1);
            }
            fd.setFormName(baseFLForm[i]);
            // Positions run on from startPos, so edit mode from 8 gives CREATEDDATE 8 through
            // REASON 15.
            fd.setPosition(startPos++);
            fd.setAllowedValues(new ArrayList());

            // Only the closure code gets real values; all other extra fields keep the empty list.
            if (fd.getName().equals("CLOSURECODEID")) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes()));
            }
            fldList.add(fd);
        }
        return fldList;
    }

    /**
     * Inserts newField relative to the first field whose name equals referenceFieldID and returns
     * true; returns false and leaves the list unchanged when no field matches.
     */
    public boolean insertField(FieldDetail newField, ArrayList fieldList, String referenceFieldID, String beforeAfter, int numBefAft) {
        logger.log(Level.FINE, "in insertField >>> referenceFieldID: " + referenceFieldID + " beforeAfter: " + beforeAfter + " numBefAft: " + numBefAft);
        int pos = 0;
        boolean found = false;
        // Zero or negative counts act as 1, meaning directly before or after the reference.
        if (numBefAft < 1) {
            numBefAft = 1;
        }
        Iterator<FieldDetail> fdIter = fieldList.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = fdIter.next();
            // pos ends as the index of the matching field.
            if (!fd.getName().equals(referenceFieldID)) {
                pos++;
                continue;
            }
            // With the reference at index 5 and numBefAft 3, pos becomes 3, leaving two fields
            // between the new field and the reference. Any other beforeAfter value inserts at the
            // reference's own index, i.e. directly before it.
            if ("before".equalsIgnoreCase(beforeAfter)) {
                //for before case, if there are no n-th element before, pos will become negative, in case of negative, take first position
                pos = Math.max(0, pos - (numBefAft - 1));
                //duplicate fields will be inserted before, if numBefAft==1
            } else if ("after".equalsIgnoreCase(beforeAfter)) {
                //duplicate fields will be inserted after, if numBefAft==1
                pos += numBefAft;
            }
            logger.log(Level.FINE, "inserting new field " + newField.getName() + " at " + pos);
            fieldList.add(pos, newField);
            found = true;
            // The list has been changed under the iterator, so the loop must stop here before
            // next() is called again.
            break;
        }
        return found;
    }

    /**
     * Method which returns the maximum integer value among the position values
     * of the FieldDetails objects in the passed ArrayList This will be useful
     * in setting the new field position as max(position)+1
     *
     */
    protected Integer getMaxPosition(ArrayList fields) {
        // An empty list gives 0. Every position must be non-null to unbox.
        Integer maxPos = 0;
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            Integer pos = fd.getPosition();
            if (pos > maxPos) {
                // A two-column field also occupies the next slot, so position 3 with colspan 2
                // counts as 4.
                maxPos = (fd.getColspan() == 2) ? pos + 1 : pos;
            }
        }
        return maxPos;
    }

    /**
     * Returns property as setProperty
     *
     */
    public String getSetter(String property) {
        StringBuffer setter = new StringBuffer("set");
        // Only the first character is upper-cased: udfName becomes setUdfName. property needs at
        // least one character.
        setter.append(property.substring(0, 1).toUpperCase());
        setter.append(property.substring(1, property.length()));
        return setter.toString();
    }

    /**
     * Returns property as getProperty
     *
     */
    public String getGetter(String property) {
        StringBuffer getter = new StringBuffer("get");
        // Only the first character is upper-cased: udfName becomes getUdfName. property needs at
        // least one character.
        getter.append(property.substring(0, 1).toUpperCase());
        getter.append(property.substring(1, property.length()));
        return getter.toString();
    }

    /**
     * Puts the template's task list into the request; nothing is set when the template has no
     * tasks. Each entry is a Vector of task template id, title, and "true" or "false" for whether
     * it is selected.
     */
    public void setTemplateTasks(String reqtemplate, Boolean selectAll, String woid, HttpServletRequest request) throws Exception {
        logger.log(Level.FINE, "in setTemplateTasks for template " + reqtemplate + "  woid " + woid);
        DataObject templateTaskDO = TemplateTaskUtils.getInstance().getTemplateTasks(reqtemplate);
        if (templateTaskDO.containsTable("TaskTemplateDetails")) {
            logger.log(Level.FINE, "tasks exists for template ");
            request.setAttribute("TemplateTasksPresent", "true");
            DataObject woTTaskDO = null;
            if (woid != null) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
                // woid and reqtemplate are parsed as longs here, so both must be numeric when woid
                // is given.
                Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), new Long(woid), 0);
                cr = cr.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), new Long(reqtemplate), 0));
                sql.setCriteria(cr);
                sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
                woTTaskDO = DataAccessUtil.getInstance().get(sql);
                if (woTTaskDO.containsTable("WO_Template_Tasks")) {
                    // Set only when this work order already has saved tasks for this template.
                    request.setAttribute("tasksForTemplate", reqtemplate);
                }
            }
            Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
            ArrayList taskList = new ArrayList();
            while (iter.hasNext()) {
                Vector taskDetails = new Vector();
                Row ttRow = (Row) iter.next();
                taskDetails.add(ttRow.get("TEMPLATEID"));
                taskDetails.add(ttRow.get("TITLE"));
                // Selection rules: no work order selects all; a work order with saved tasks
                // selects only those saved; a work order without saved tasks follows selectAll.
                if (woid == null) {//no work order yet, so all tasks are selected
                    taskDetails.add("true");
                } else if (woTTaskDO.containsTable("WO_Template_Tasks")) {//tasks exist for the work order already. Check if the current task template exists in the WO_Template_Tasks table
                    // A saved row's TEMPLATE_TASKID refers to the task template's TEMPLATEID.
                    Row wttRow = woTTaskDO.getRow("WO_Template_Tasks", new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), ttRow.get("TEMPLATEID"), 0));
                    logger.log(Level.FINEST, "wttRow " + wttRow);
                    if (wttRow == null) {
                        taskDetails.add("false");
                    } else {
                        taskDetails.add("true");
                    }
                } else if (selectAll) {
                    taskDetails.add("true");
                } else {
                    taskDetails.add("false");
                }
                taskList.add(taskDetails);
            }
            request.setAttribute("TaskList", taskList);
            // The userType comparison ignores case; a missing userType leaves ShowTemplateTasks
            // unset.
            if ("technician".equalsIgnoreCase((String) request.getSession().getAttribute("userType"))) {
                request.setAttribute("ShowTemplateTasks", "true");
            }
        }
    }

    protected SelectQuery getWorkOrderSQL(String woID) throws Exception {
        // Uses WorkOrder_Fields as the field table.
        return getWorkOrderSQL(woID, "WorkOrder_Fields");
    }
}

package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Returns true when the work order held in dataObject satisfies criteria. A null criteria
     * matches everything. A leaf is tested against the rows already in dataObject. Compound nodes
     * are split and each side is evaluated through matches.
     */
    public boolean matchesRule(DataObject dataObject, Criteria criteria) throws Exception {
        if (criteria == null) {
            return true;
        }
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();
        if (lc == null && rc == null) {
            // A leaf on WorkOrder_Queue.QUEUEID with comparator 0 and a null value is not looked
            // up as a row. It holds exactly when the work order has no WorkOrder_Queue row at all.
            if (criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID") && criteria.getComparator() == 0 && criteria.getValue() == null) {
                return !dataObject.containsTable(criteria.getColumn().getTableAlias());
            } else {
                String columnName = criteria.getColumn().getColumnName();
                // TO_CC_BCC on its own always matches. It only narrows the result when it is ANDed
                // with RECIPIENT_EMAIL, which the AND branch below handles.
                if (columnName.equals("TO_CC_BCC")) {
                    return true;
                }
                logger.log(Level.FINE, "  columnName: " + columnName);
                String tableName = criteria.getColumn().getTableAlias();
                return isTableRowPresentForCriteria(dataObject, criteria, tableName);
            }
        }
        // The operator string must be exactly " AND ", spaces included, to be treated as AND. Any
        // other operator is evaluated as OR.
        String oper = criteria.getOperator();
        if (oper.equals(" AND ")) {
            if (lc != null && rc != null && lc.getColumn() != null && rc.getColumn() != null) {
                String lcColumnName = lc.getColumn().getColumnName();
                String rcColumnName = rc.getColumn().getColumnName();
                // TO_CC_BCC and RECIPIENT_EMAIL are joined into one criteria so that both must
                // hold on the same recipient row. Testing them separately could let each condition
                // match a different row.
                if (lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL") || lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC")) {
                    boolean negate = false;
                    // With comparator 3 on the email side, that side is negated and the row test
                    // is inverted. The rule then holds when no row matches the recipient type
                    // together with the negated email condition. Only the first side found with
                    // comparator 3 is negated, and lc is checked before rc.
                    if (lcColumnName.equals("RECIPIENT_EMAIL") && lc.getComparator() == 3) {
                        lc = lc.negate();
                        negate = true;
                    } else if (rcColumnName.equals("RECIPIENT_EMAIL") && rc.getComparator() == 3) {
                        rc = rc.negate();
                        negate = true;
                    }
                    Criteria joinedCrit = lc.and(rc);
                    // The table alias is taken from lc, so both sides are expected to refer to the
                    // same table.
                    String tableName = lc.getColumn().getTableAlias();
                    if (negate) {
                        return !isTableRowPresentForCriteria(dataObject, joinedCrit, tableName);
                    } else {
                        return isTableRowPresentForCriteria(dataObject, joinedCrit, tableName);
                    }
                } else {
                    return matches(dataObject, lc) && matches(dataObject, rc);
                }
            } else {
                return matches(dataObject, lc) && matches(dataObject, rc);
            }
        } else {
            return matches(dataObject, lc) || matches(dataObject, rc);
        }
    }

    /**
     * True when dataObject already holds at least one row of tableName that satisfies criteria. No
     * database query is made here.
     */
    protected boolean isTableRowPresentForCriteria(DataObject dataObject, Criteria criteria, String tableName) throws Exception {
        logger.log(Level.FINE, "  tableName: " + tableName);
        logger.log(Level.FINE, "  dataObject {0}", dataObject);
        logger.log(Level.FINE, "  criteria {0}", criteria);
        logger.log(Level.FINE, "  getRow {0}", dataObject.getRow(tableName, criteria));

        return (dataObject.getRow(tableName, criteria) != null);
    }

    /**
     * Formats value with exactly fraction_digits decimals, using the default locale's grouping and
     * separators. A null value formats as zero. A non-numeric value throws NumberFormatException.
     * For example, ("1234.5", 2) gives "1,234.50" in an English locale.
     */
    public static String formatDigit(String value, int fraction_digits) {
        if (value == null) {
            value = "0";
        }
        double d = Double.parseDouble(value);
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits(fraction_digits);
        fmt.setMinimumFractionDigits(fraction_digits);
        return fmt.format(d);
    }

    /**
     * Fills empty fields of a new request from the template whose id is requestTemplate, which
     * must parse as a Long. Only null or blank fields are filled. Template ids are applied only
     * when they exist in the matching definition map. Every changed row is written back into woDO
     * at the end.
     */
    public void applyRequestDefaultValues(DataObject woDO, String requestTemplate) throws Exception {
        logger.log(Level.FINE,"in applyRequestDefaultValues");
        Row woRow = woDO.getRow("WorkOrder");
        Row wosRow = woDO.getRow("WorkOrderStates");
        Row wotoDescRow = woDO.getRow("WorkOrderToDescription");
        Row woudfRow = null;
        Row woudfRow1 = null;

        // This value is unboxed further down, so the WorkOrder row must carry a non-null
        // IS_CATALOG_TEMPLATE.
        Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
        SelectQuery rtSQL = WOTemplateUtil.getInstance().getRequestTemplateSQL(requestTemplate);
        DataObject rtDO = DataAccessUtil.getInstance().get(rtSQL);
        String templateName = WOTemplateUtil.getInstance().getTemplateName(new Long(requestTemplate));
        DataObject fcDO = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(templateName);
        Row rtfRow = rtDO.getRow("RequestTemplate_Fields");
        // Without a template field row, woDO is left completely unchanged.
        if (rtfRow == null) {
            logger.log(Level.SEVERE, "no REQUESTTEMPLATE_FIELDS row found for query: " + rtSQL);
            return;
        }
        // here taking site id of created request
        Long siteID = (Long) woRow.get("SITEID");
        // A site id of 0 stands for "no site". Some lookups below convert it back to null, while
        // testTechInSite and testGroupInSite receive 0.
        siteID = siteID == null ? 0L : siteID;
        logger.log(Level.FINE, "Inside set req default values and condition is {0}", rtfRow.get("CATEGORYID") == wosRow.get("CATEGORYID"));
        Long category = (Long) wosRow.get("CATEGORYID"), subCategory = (Long) wosRow.get("SUBCATEGORYID"), item = (Long) wosRow.get("ITEMID");

        Long defaultCategory = (Long) rtfRow.get("CATEGORYID"), defaultSubCategory = (Long) rtfRow.get("SUBCATEGORYID"), defaultItem = (Long) rtfRow.get("ITEMID");
        // Category, sub-category and item defaults only fill gaps that are consistent with what
        // the request already has. A default sub-category is applied only under the template's own
        // category. A default item is applied only when both the category and the sub-category
        // equal the template's.
        if (category == null) {
            if (defaultCategory != null && categoryDefinition().containsKey(defaultCategory)) {
                wosRow.set("CATEGORYID", defaultCategory);
                if (defaultSubCategory != null && subCategoryDefinition().containsKey(defaultSubCategory)) {
                    wosRow.set("SUBCATEGORYID", defaultSubCategory);
                    if (defaultItem != null && itemDefinition().containsKey(defaultItem)) {
                        wosRow.set("ITEMID", defaultItem);
                    }
                }
            }
        } else if (subCategory == null && defaultCategory != null && defaultCategory.equals(category)) {
            if (defaultSubCategory != null && subCategoryDefinition().containsKey(defaultSubCategory)) {
                wosRow.set("SUBCATEGORYID", defaultSubCategory);
                if (defaultItem != null && itemDefinition().containsKey(defaultItem)) {
                    wosRow.set("ITEMID", defaultItem);
                }
            }
        } else if (item == null && defaultCategory != null && defaultSubCategory != null && defaultItem != null && defaultCategory.equals(category) && defaultSubCategory.equals(subCategory) && itemDefinition().containsKey(defaultItem)) {
            wosRow.set("ITEMID", defaultItem);
        }
        Long ownerID = null;
        // The template technician takes precedence. It is checked against the request's queue when
        // one exists, otherwise against the request's site. Without a template technician, the
        // category owner is used. That owner must belong to the site and, if there is a queue, to
        // the queue. The assigned time is the creation time, or the current time when no creation
        // time is set.
        if (wosRow.get("OWNERID") == null) {
            ownerID = (Long) rtfRow.get("TECHNICIANID");
            if (ownerID != null) {
                if (woDO.containsTable("WorkOrder_Queue")) {
                    Row wo_queueRow = woDO.getRow("WorkOrder_Queue");
                    Long groupID = (Long) wo_queueRow.get("QUEUEID");
                    boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(groupID, ownerID);
                    if (isTechInGroup) {
                        wosRow.set("OWNERID", ownerID);
                        wosRow.set("ASSIGNEDTIME", woRow.get("CREATEDTIME") != null ? (Long) woRow.get("CREATEDTIME") : System.currentTimeMillis());
                    }
                } else {
                    Long siteIdTemp = siteID == 0 ? null : siteID;
                    boolean isTechInSite = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(ownerID, siteIdTemp);
                    if (ownerID != null && isTechInSite) {
                        wosRow.set("OWNERID", ownerID);
                        wosRow.set("ASSIGNEDTIME", woRow.get("CREATEDTIME") != null ? (Long) woRow.get("CREATEDTIME") : System.currentTimeMillis());
                    }
                }
            } else {
                // Any failure in the category-owner lookup is treated as "no owner".
                try {
                    ownerID = DBUtilities.getInstance().getOwnerForCategory((Long) wosRow.get("CATEGORYID"));
                } catch (Exception ettn) {
                    logger.log(Level.FINE, "No owner for category : " + wosRow.get("CATEGORYID"));
                }
                if (ownerID != null && HdServiceDeskUtil.getInstance().testTechInSite(ownerID, siteID)) {
                    if (woDO.containsTable("WorkOrder_Queue")) {
                        Row wo_queueRow = woDO.getRow("WorkOrder_Queue");
                        Long groupID = (Long) wo_queueRow.get("QUEUEID");
                        boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(groupID, ownerID);
                        if (isTechInGroup) {
                            wosRow.set("OWNERID", ownerID);
                            wosRow.set("ASSIGNEDTIME", woRow.get("CREATEDTIME") != null ? (Long) woRow.get("CREATEDTIME") : System.currentTimeMillis());
                        }
                    } else {
                        wosRow.set("OWNERID", ownerID);
                        wosRow.set("ASSIGNEDTIME", woRow.get("CREATEDTIME") != null ? (Long) woRow.get("CREATEDTIME") : System.currentTimeMillis());
                    }
                }
            }
        }
        Row wo_q_Row = null;
        Long defGroupID = null;
        // This step runs after owner assignment so that a template group is added only if it
        // contains the owner just chosen. When no owner is set, the group is added regardless.
        if (!woDO.containsTable("WorkOrder_Queue")) {
            if (rtfRow.get("GROUPID") != null) {
                defGroupID = (Long) rtfRow.get("GROUPID");
            }
            if (defGroupID != null) {
                ownerID = (Long) wosRow.get("OWNERID");
                // If the template group is outside the request's site, the group with the same
                // name in that site is used instead. If no such group exists, no queue is added.
                if (!HdServiceDeskUtil.getInstance().testGroupInSite(defGroupID, siteID)) {
                    siteID = siteID.equals(0L) ? null : siteID;
                    String grpName = (String) QueueUtil.getInstance().getAllQueues().get(defGroupID);
                    defGroupID = null;
                    if (grpName != null && !grpName.equals("")) {
                        Map siteGroups = QueueUtil.getInstance().getAllQueues(siteID);
                        // The map is reversed so that a group name can be looked up to find its id
                        // within the site.
                        siteGroups = HdServiceDeskUtil.getInstance().reverseMap(siteGroups);
                        defGroupID = (Long) siteGroups.get(grpName);
                        logger.log(Level.FINE, "Matching group for the request site is " + defGroupID + ":" + grpName);
                    }
                }
                if (defGroupID != null) {
                    boolean isTechInGroup = false;
                    if (ownerID != null) {
                        isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(defGroupID, ownerID);
                    } else {
                        isTechInGroup = true;
                    }
                    if (isTechInGroup) {
                        wo_q_Row = new Row("WorkOrder_Queue");
                        wo_q_Row.set("QUEUEID", defGroupID);
                        wo_q_Row.set("WORKORDERID", ((Row) (woRow.clone())).get("WORKORDERID"));
                        wo_q_Row.set("CREATEDTIME", System.currentTimeMillis());
                        woDO.addRow(wo_q_Row);
                    }
                }
            }
        }
        if (wosRow.get("PRIORITYID") == null) {
            Object defValue = rtfRow.get("PRIORITYID");
            if (defValue != null && priorityDefinition().containsKey(defValue)) {
                wosRow.set("PRIORITYID", defValue);
            }
        }
        if (wosRow.get("LEVELID") == null) {
            Object defValue = rtfRow.get("LEVELID");
            if (defValue != null && levelDefinition().containsKey(defValue)) {
                wosRow.set("LEVELID", defValue);
            }
        }
        if (wosRow.get("STATUSID") == null) {
            Object defValue = rtfRow.get("STATUSID");
            if (defValue != null && statusDefinition().containsKey(defValue)) {
                wosRow.set("STATUSID", defValue);
            }
        }
        if (woRow.get("MODEID") == null) {
            Object defValue = rtfRow.get("MODEID");
            if (defValue != null && modeDefinition().containsKey(defValue)) {
                woRow.set("MODEID", defValue);
            }
        }
        if (woRow.get("SERVICEID") == null) {
            Object defValue = rtfRow.get("SERVICEID");
            if (defValue != null && SDUtil.serviceDefinition().containsKey(defValue)) {
                woRow.set("SERVICEID", defValue);
            }
        }
        if (woRow.get("TITLE") == null) {
            if (rtfRow.get("TITLE") != null && !rtfRow.get("TITLE").equals("")) {
                woRow.set("TITLE", rtfRow.get("TITLE"));
            } else {
                woRow.set("TITLE", "(no subject)");
            }
        }
        // A description that is null, empty or a single space is replaced from the template, in
        // both the short and the full description rows.
        if (woRow.get("DESCRIPTION") == null || woRow.get("DESCRIPTION").equals("") || woRow.get("DESCRIPTION").equals(" ")) {
            woRow.set("DESCRIPTION", rtfRow.get("DESCRIPTION"));
            wotoDescRow.set("FULLDESCRIPTION", rtfRow.get("DESCRIPTION"));
        }
        if (!woDO.containsTable("RequestResolution")) {
            insertResolutionInfo(woDO, woRow, (String) rtfRow.get("RESOLUTION"), ServiceDeskUtil.getInstance().getSystemUser());
        }
        // Impact, urgency and impact details are defaulted only when the Assets module is enabled.
        // The request type is defaulted in both cases.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            if (wosRow.get("IMPACTID") == null) {
                Object defValue = rtfRow.get("IMPACTID");
                if (defValue != null && SDUtil.impactDefinition().containsKey(defValue)) {
                    wosRow.set("IMPACTID", defValue);
                }
            }
            if (wosRow.get("URGENCYID") == null) {
                Object defValue = rtfRow.get("URGENCYID");
                if (defValue != null && SDUtil.urgencyDefinition().containsKey(defValue)) {
                    wosRow.set("URGENCYID", defValue);
                }
            }
            if (wosRow.get("REQUESTTYPEID") == null) {
                Object defValue = rtfRow.get("REQUESTTYPEID");
                if (defValue != null && SDUtil.requestTypeDefinition().containsKey(defValue)) {
                    wosRow.set("REQUESTTYPEID", defValue);
                }
            }
            if (wosRow.get("IMPACTDETAILS") == null) {
                wosRow.set("IMPACTDETAILS", rtfRow.get("IMPACTDETAILS"));
            }
        } else {
            if (wosRow.get("REQUESTTYPEID") == null) {
                Object defValue = rtfRow.get("REQUESTTYPEID");
                if (defValue != null && SDUtil.requestTypeDefinition().containsKey(defValue)) {
                    wosRow.set("REQUESTTYPEID", defValue);
                }
            }
        }
        // The object is cloned before anything is appended, so the service table's aliases are
        // added to this copy only.
        DataObject colAliasDO = (DataObject) ServiceDeskUtil.getInstance().getUDFDO("WorkOrder_Fields").clone();
        DataObject serviceCatDO = null;
        if (isCatalogTemplate) {
            serviceCatDO = ServiceDeskUtil.getInstance().getUDFDO("ServiceCatalog_Fields");
            if (woRow.get("SERVICEID") != null) {
                String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable((Long) woRow.get("SERVICEID"));
                colAliasDO.append(ServiceDeskUtil.getInstance().getUDFDO(serviceTableName));
            }
        }
        Iterator caIter = colAliasDO.getRows("ColumnAliases");
        logger.log(Level.FINE, "wo udf row is >> " + woudfRow);
        // For each user-defined column still null, the default comes from the template's form
        // customizer, keyed by the lowercased alias name. The column name prefix selects the type.
        // Long and date defaults are parsed with new Long and double defaults with new Double; a
        // non-numeric default throws NumberFormatException. The UDF table row for each alias must
        // already be present in woDO.
        while (caIter.hasNext()) {
            Row caRow = (Row) caIter.next();
            String udfTableName = (String) caRow.get("TABLENAME");
            woudfRow = woDO.getRow(udfTableName);
            String colName = (String) caRow.get("COLUMNNAME");
            String alsName = (String) caRow.get("ALIASNAME");
            String fldName = alsName.toLowerCase();
            Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fldName, 0);
            Object defValue = fcDO.getValue("Form_Customizer", "DEFAULT_VALUE", fldCrit);
            if (woudfRow.get(colName) == null) {
                if (defValue != null) {
                    if (colName.startsWith("UDF_CHAR")) {
                        if (!defValue.toString().equals("")) {
                            woudfRow.set(colName, defValue.toString());
                        }
                    }
                    if (colName.startsWith("UDF_LONG") || colName.startsWith("UDF_DATE")) {
                        if (defValue != null && !defValue.equals("")) {
                            woudfRow.set(colName, new Long(defValue.toString()));
                        }
                    }
                    if (colName.startsWith("UDF_DOUBLE")) {
                        if (!defValue.equals("")) {
                            woudfRow.set(colName, new Double(defValue.toString()));
                        }
                    }
                }
            }
        }
        logger.log(Level.FINE, "woudfRow is >> {0}", woudfRow);

        //service Catalog UDFs
        if (serviceCatDO != null) {
            Iterator servicecaIter = serviceCatDO.getRows("ColumnAliases");
            logger.log(Level.FINE, "wo udf row is >> " + woudfRow1);
            while (servicecaIter.hasNext()) {
                Row caRow = (Row) servicecaIter.next();
                String udfTableName = (String) caRow.get("TABLENAME");
                woudfRow1 = woDO.getRow(udfTableName);
                String colName = (String) caRow.get("COLUMNNAME");
                String alsName = (String) caRow.get("ALIASNAME");
                String fldName = alsName.toLowerCase();
                Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fldName, 0);
                if (woudfRow1.get(colName) == null) {
                    Object defValue = fcDO.getValue("Form_Customizer", "DEFAULT_VALUE", fldCrit);
                    if (defValue != null) {
                        // Unlike the work-order loop, an empty char default is stored here as is.
                        if (colName.startsWith("GUDF_CHAR")) {
                            woudfRow1.set(colName, defValue.toString());
                        }
                        if (colName.startsWith("GUDF_LONG") || colName.startsWith("GUDF_DATE")) {
                            if (defValue != null && !defValue.equals("")) {
                                woudfRow1.set(colName, new Long(defValue.toString()));
                            }
                        }
                        if (colName.startsWith("GUDF_DOUBLE")) {
                            if (!defValue.equals("")) {
                                woudfRow1.set(colName, new Double(defValue.toString()));
                            }
                        }
                    }
                }
            }
            
        }
        logger.log(Level.FINE, "woudfRow is >> {0}", woudfRow1);
        // The rows are updated in woDO so that the changes are carried with the data object.
        woDO.updateRow(woRow);
        woDO.updateRow(wosRow);
        woDO.updateRow(wotoDescRow);
        if (woudfRow != null) {
            woDO.updateRow(woudfRow);
        }
        if (woudfRow1 != null) {
            woDO.updateRow(woudfRow1);
        }
    }
    
    /**
     * Applies the global defaults when there is no template. A queue row is added only if none
     * exists and a default group is set. Each other field is set whenever it is null, even if its
     * default is null.
     */
    public void applyRequestDefaultValues(DataObject woDO) throws Exception {
        Row woRow = woDO.getFirstRow("WorkOrder");
        Row wosRow = woDO.getFirstRow("WorkOrderStates");
        Row wo_q_Row = null;
        if (!woDO.containsTable("WorkOrder_Queue") && getDefaultGroup() != null) {
            wo_q_Row = new Row("WorkOrder_Queue");
            wo_q_Row.set("QUEUEID", (getDefaultGroup()));
            wo_q_Row.set("WORKORDERID", (woRow.get("WORKORDERID")));
            wo_q_Row.set("CREATEDTIME", System.currentTimeMillis());
            woDO.addRow(wo_q_Row);
        }
        if (wosRow.get("PRIORITYID") == null) {
            wosRow.set("PRIORITYID", getDefaultPriority());
        }
        if (wosRow.get("CATEGORYID") == null) {
            wosRow.set("CATEGORYID", getDefaultCategory());
        }
        if (wosRow.get("LEVELID") == null) {
            wosRow.set("LEVELID", getDefaultLevel());
        }
        if (wosRow.get("STATUSID") == null) {
            wosRow.set("STATUSID", getDefaultStatus());
        }
        if (woRow.get("MODEID") == null) {
            woRow.set("MODEID", getDefaultMode());
        }
        woDO.updateRow(woRow);
        woDO.updateRow(wosRow);
    }
    
    /**
     * Publishes, for the WorkOrder form, the sorted and de-duplicated field names that are
     * mandatory, non-editable (EDIT false) and non-viewable (VIEWABLE false). The three attributes
     * are set only after all three lists are built. Any failure is logged and leaves the request
     * without them.
     */
    public void setFields(HttpServletRequest request) {
        Hashtable tempTable = new Hashtable();
        TreeSet mandatorySet = new TreeSet();
        TreeSet editableSet = new TreeSet();
        TreeSet viewableSet = new TreeSet();

        Criteria formCriteria = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder", 0);
        Criteria mandatory = new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), true, 0);
        Criteria editable = new Criteria(Column.getColumn("Form_Customizer", "EDIT"), false, 0);
        Criteria viewable = new Criteria(Column.getColumn("Form_Customizer", "VIEWABLE"), false, 0);
        try {
            logger.log(Level.FINE, "in setFields try block: ##############");

            // The form's rows are read once, then filtered in memory three times.
            DataObject dobj1 = DataAccessUtil.getInstance().get("Form_Customizer", formCriteria);
            Iterator list1 = dobj1.getRows("Form_Customizer", mandatory);
            while (list1.hasNext()) {
                Row r = (Row) list1.next();
                String s = (String) r.get("FIELD_NAME");
                mandatorySet.add(s);
            }
            Iterator list2 = dobj1.getRows("Form_Customizer", editable);
            while (list2.hasNext()) {
                Row r = (Row) list2.next();
                String s = (String) r.get("FIELD_NAME");
                editableSet.add(s);
            }
            Iterator list3 = dobj1.getRows("Form_Customizer", viewable);
            while (list3.hasNext()) {
                Row r = (Row) list3.next();
                String s = (String) r.get("FIELD_NAME");
                viewableSet.add(s);
            }
            request.setAttribute("mandatoryFields", mandatorySet);
            request.setAttribute("nonEditableFields", editableSet);
            request.setAttribute("nonViewableFields", viewableSet);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "in setFields ", ex);
        }
    }

}

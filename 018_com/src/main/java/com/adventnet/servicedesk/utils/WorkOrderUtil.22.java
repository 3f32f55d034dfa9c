package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * Common methods related to the workorder
 */
public class WorkOrderUtil {
    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    
    /**
     * To get the UDF values + definition for a single request
     * This method should be used only by workorder for getting UDFs
     *
     * @param woID the workorder to be queried on
     * @return ArrayList conatining the request's UDF details and value
     * @throws Exception any exception
     */
    public ArrayList getUDFValues(Long woID) throws Exception {

        DataObject dataObject = getWorkOrderPersonality(woID);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", 0));
        DataObject obj = DataAccessUtil.getInstance().get(sql);

        // An empty row stands in when the workorder has no UDF row, so every column reads as null
        // and shows as " ".
        Row udfRow = new Row("WorkOrder_Fields");
        if (dataObject.containsTable("WorkOrder_Fields")) {
            udfRow = dataObject.getRow("WorkOrder_Fields");
        }
        Iterator iter = obj.getRows("ColumnAliases");
        ArrayList udfFields = new ArrayList();
        while (iter.hasNext()) {
            Row current = (Row) iter.next();
            ArrayList dets = new ArrayList();
            String columnName = (String) current.get("COLUMNNAME");
            String type = (String) current.get("FIELD_TYPE");
            String val = null;
            if (udfRow != null && udfRow.get(columnName) != null) {
                val = udfRow.get(columnName).toString();
            }
            
            //If the TypeOfField is Date, call the converter with the value which is a number in database. 
            if (val != null && columnName.indexOf("UDF_DATE") >= 0) { //column in DB name started with UDF_DATE
                val = SDUtil.getTimeAsString(new Long(val), "N/A");//Handle date in util method
            }
            // A missing value becomes a single space, never null, so callers can call toString on
            // index 1.
            if (val == null) {
                val = " ";
            }
            // Entry layout read by index elsewhere: 0 alias, 1 display value, 2 column name, 3
            // field type, and 4 the option list added only for "Pick List".
            dets.add(current.get("ALIASNAME"));
            dets.add(val);
            dets.add(columnName);
            dets.add(type);
            // FIELD_TYPE must be non-null here, or equals throws.
            if (type.equals("Pick List")) {
                Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, 0);
                Criteria crit1 = crit.and(new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), "WorkOrder_Fields", 0));
                DataObject dobj = DataAccessUtil.getInstance().get("UDF_PickListValues", crit1);
                Iterator vals = dobj.getRows("UDF_PickListValues", crit1);
                ArrayList list = new ArrayList();
                while (vals.hasNext()) {
                    Row vl = (Row) vals.next();
                    CommonListForm listForm = new CommonListForm();
                    listForm.setName((String) vl.get("VALUE"));
                    // Name and id are both the option text, so a selection is matched by its text.
                    listForm.setId((String) vl.get("VALUE"));
                    list.add(listForm);
                }
                dets.add(list);
            }
            udfFields.add(dets);
        }
        return udfFields;
    }

    
    /**
     * To getValues for pick lists of default fields
     *
     */
    public ArrayList getDropDownFor(String fieldName, String tableName, String columnName, String module, String value, String itemID) throws Exception {

        logger.log(Level.FINE, "getDropDownFor  " + fieldName + " module: " + module);
        
        // "WorkOrder" resolves to "Technician" when itemID is a technician, otherwise "Requester".
        // "WO" maps to "WorkOrder".
        if (module.equals("WorkOrder")) {
            if (itemID != null && HdServiceDeskUtil.getInstance().isTechnicianCheck(new Long(itemID))) {
                module = "Technician";
            } else {
                module = "Requester";
            }
        }
        else if(module.equals("WO")) {
            module = "WorkOrder";
        }

        logger.log(Level.FINE, " module set : " + module);
        ArrayList fields = new ArrayList();
        Boolean deletedValue = false;
        Long valAsInt = null;
        // A real current value is parsed as a Long so the definition lookups can include it even
        // if it was deleted. "NULL" and "" count as no value. Attribute and UDF_CHAR fields hold
        // text and are never parsed. Any other non-numeric value throws NumberFormatException.
        if (value != null && !value.equals("NULL") && !value.equals("") && !fieldName.contains("ATTRIBUTE_") && !fieldName.contains("UDF_CHAR")) { //To show the deleted value in the pick list
            deletedValue = true;
            valAsInt = new Long(value);
        }
        logger.log(Level.FINE, "getDropDownFor >> fieldName:{0}", fieldName);

        //[START] ID Fields:
        if (fieldName.equals("STATUSID")) {
            if (deletedValue) {
                fields = HdServiceDeskUtil.getAsArrayList(statusDefinition(new Long(value)));
            } else {
                fields = HdServiceDeskUtil.getAsArrayList(statusDefinition());
            }
        } else if (fieldName.equals("PRIORITYID")) {
            if (deletedValue) {
                fields = HdServiceDeskUtil.getAsArrayList(priorityDefinition(new Long(value)));
            } else {
                fields = HdServiceDeskUtil.getAsArrayList(priorityDefinition());
            }
        } else if (fieldName.equals("URGENCYID")) {
            // valAsInt is null when no value was given. These lookups receive it as is.
            fields = HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(valAsInt)); //No I18N
        } else if (fieldName.equals("IMPACTID") || ("ImpactDefinition".equals(tableName) && "NAME".equals(columnName))) {
            fields = HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(valAsInt)); //No I18N
        } //[END] ID Fields:
        else if (fieldName.equals("REQUESTTYPEID")) {
            fields = HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(valAsInt));
        } else if (fieldName.equals("CATEGORYID")) {
            fields = HdServiceDeskUtil.getAsArrayList(categoryDefinition(valAsInt));
        } else if (fieldName.equals("SUBCATEGORYID")) {
            fields = HdServiceDeskUtil.getAsArrayList(subCategoryDefinition(valAsInt));
        } else if (fieldName.equals("ITEMID")) {
            fields = HdServiceDeskUtil.getAsArrayList(itemDefinition(valAsInt));
        } else if (fieldName.equals("LEVELID")) {
            if (deletedValue) {
                fields = HdServiceDeskUtil.getAsArrayList(levelDefinition(new Long(value)));
            } else {
                fields = HdServiceDeskUtil.getAsArrayList(levelDefinition());
            }
        } else if (fieldName.equals("MODEID")) {
            if (deletedValue) {
                fields = HdServiceDeskUtil.getAsArrayList(modeDefinition(new Long(value)));
            } else {
                fields = HdServiceDeskUtil.getAsArrayList(modeDefinition());
            }
        } else if ("REGIONNAME".equals(fieldName)) {
            fields = HdServiceDeskUtil.getAsArrayList(SDUtil.getInstance().getRegionDefinition(false));
        } else if (fieldName.equals("SITEID") || ("SDOrganization".equals(tableName) && "NAME".equals(columnName))) {
            if (deletedValue) {
                fields = HdServiceDeskUtil.getAsArrayList(siteDefinition(new Long(value)));
            } else {
                fields = HdServiceDeskUtil.getAsArrayList(siteDefinition());
            }
        } else if ((fieldName.equals("OWNERID") || fieldName.equals("TECHNICIANID")) || ("AaaUser".equals(tableName) && "FIRST_NAME".equals(columnName))) {
            fields = HdServiceDeskUtil.getAsArrayList(sdUtil.getAllTechnician());
        } else if (fieldName.equals("QUEUEID") || fieldName.equals("GROUPID")) {
            fields = HdServiceDeskUtil.getAsArrayList(QueueUtil.getInstance().getAllQueues());
        } else if (fieldName.equals("WORKSTATIONID")) {
            fields = HdServiceDeskUtil.getAsArrayList(sdUtil.getAllWorkstation());
        } else if (fieldName.equals("DEPARTMENTID") || ("DepartmentDefinition".equals(tableName) && "DEPTNAME".equals(columnName))) {
            // Returns directly, so the department list skips the final log.
            ArrayList arrList = UserAdminUtil.getInstance().populateDepartment(true);
            return arrList;
        } else if (fieldName.indexOf("ATTRIBUTE_") >= 0 || fieldName.indexOf("UDF_CHAR") >= 0) {
            Long attributeId = CMDBUtil.getInstance().getAttributeId(fieldName);
            fields = getPicklistValuesAsCLFArray(attributeId, null);
        }
        logger.log(Level.FINE, "getDropDownFor >> fields list : " + fields);
        return fields;
    }

    /**
     * To getValues for pick lists of default fields
     *
     */
    public ArrayList getDropDownFor(String fieldName, String module, HttpServletRequest request, String value, String itemID) throws Exception {


        logger.log(Level.FINE, "getDropDownFor  " + fieldName + " module: " + module);
        
        // Null table and column mean only fieldName selects the options. The result is also
        // published as the request attribute "list".
        ArrayList fields = getDropDownFor(fieldName, null, null, module, value, itemID);
        request.setAttribute("list", fields);

        logger.log(Level.FINE, "getDropDownFor >> fields list : " + fields);
        return fields;
    }

    /**
     * To add history details to the workorder
     *
     * @param id
     * @param userId
     * @param updateType
     */
    public Row createHistoryRow(Long id, Long userId, String updateType) throws Exception {
        String historyTable = "WorkOrderHistory";
        String colName = "WORKORDERID";
        Row historyRow = new Row(historyTable);
        historyRow.set(colName, id);
        historyRow.set("OPERATIONOWNERID", userId);
        // Operation time is stored as epoch milliseconds.
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATION", updateType);
        return historyRow;
    }

    public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) {
        String diffTable = "WorkOrderHistoryDiff";
        Row updatedRow = new Row(diffTable);
        // The diff row links to its history row through HISTORYID and keeps both values as
        // strings.
        updatedRow.set("HISTORYID", historyId);
        updatedRow.set("COLUMNNAME", columnName);
        updatedRow.set("PREV_VALUE", prevValue);
        updatedRow.set("CURRENT_VALUE", currentValue);
        return updatedRow;

    }

    public ArrayList getRequesterFieldDetails(Long requesterId, ArrayList udfFields, HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        DataObject contactDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(requesterId);
        Long dID = null;
        String department = null;
        if (contactDO.containsTable("UserDepartment")) {
            dID = (Long) contactDO.getFirstValue("UserDepartment", "DEPTID");
            department = (String) contactDO.getFirstValue("DepartmentDefinition", "DEPTNAME");
        }
        // A requester with no department gets department id 0 rather than null.
        if (dID == null) {
            dID = new Long("0");
        }
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        // Site restrictions apply only to a logged-in user without the SDAdmin role.
        if (loggedUserID != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            Vector sites = new Vector();
            sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(loggedUserID);
            // A null site in the viewer's mapping becomes 0. This matches the 0 used at 263 for a
            // requester without a site, so site-less users compare equal. Only the first null is
            // removed.
            if (sites.contains(null)) {
                sites.remove(null);
                sites.add(new Long("0"));
            }
            Map techs = null;
            Long reqSite = null;
            Boolean isRequester = true;
            if (contactDO.containsTable("HelpDeskCrew") && contactDO.getFirstValue("HelpDeskCrew", "TECHNICIANID") != null) {
                isRequester = false;
            }
            if (contactDO.containsTable("DepartmentDefinition")) {
                reqSite = (Long) contactDO.getFirstValue("DepartmentDefinition", "SITEID");
            }
            if (reqSite == null) {
                reqSite = new Long("0");
            }
            // Edit is blocked for a requester outside the viewer's sites. It is also blocked for a
            // technician outside those sites when the viewer is an SDSiteAdmin.
            if ((isRequester && !sites.contains(reqSite)) || (!isRequester && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !HdServiceDeskUtil.getInstance().getTechniciansForSites(sites, false).containsKey(requesterId))) {
                request.setAttribute("userEditNotAllowed", true);
            }
        }
        String requesterName = sdUtil.getUserName(requesterId,contactDO);
        request.setAttribute("REQUESTERNAME", requesterName);
        ArrayList fields = new ArrayList();
        fields.add(new FieldDetail("REQUESTERID", bnd.getString("sdp.leftpanel.quickcreate.requestername"), requesterId, requesterName, true));
        
        fields.add(new FieldDetail("EMAILID", bnd.getString("sdp.requests.viewrequest.emailaddress"), "_", sdUtil.getUserEMailID(requesterId,contactDO), true));
        fields.add(new FieldDetail("CONTACTNUMBER", bnd.getString("sdp.requests.viewrequest.contactnumber"), "_", sdUtil.getUserContactNumber(requesterId,contactDO), true));
        fields.add(new FieldDetail("MOBILENO", bnd.getString("sdp.requests.viewrequest.mobilenumber"), "_", sdUtil.getUserMobileNo(requesterId,contactDO), true));
        // The department is an editable pick list only for a logged-in user, and only when the
        // request has no skip_dept attribute.
        if(ServiceDeskUtil.getInstance().getUserId() != null && request.getAttribute("skip_dept")==null){
            fields.add(new FieldDetail("DEPARTMENTID",bnd.getString("sdp.admin.technician.listview.department"), dID, department, true, "Pick List", UserAdminUtil.getInstance().populateDepartment(true)));
        }
        else {
            fields.add(new FieldDetail("DEPARTMENTID",bnd.getString("sdp.admin.technician.listview.department"), dID, department, true));
        }
        if (udfFields != null) {
            for (int cnt = 0; cnt < udfFields.size(); cnt++) {
                ArrayList dets = (ArrayList) udfFields.get(cnt);
                // Each entry must follow the layout of getUDFValues or getUserUDFValues: alias,
                // value, column, type, and the option list at index 4 only for "Pick List". Value
                // must not be null, since toString is called on it.
                if (dets.get(3).toString().equals("Pick List")) {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), (ArrayList) dets.get(4)));
                } //Now set UDFS value for Inline editing
                else {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), null));
                }
            }
        }
        return fields;
    }
    
    
    /**
     * Get User UDF values from CMDB tables 
     * @param reqID
     * @return the user's attribute details and values
     * @throws Exception 
     */
    public ArrayList getUserUDFValues(Long reqID) throws Exception {
        ArrayList udfFields = new ArrayList();
        Long ciId = CMDBUtil.getInstance().getCIIDForUser(new Long(reqID));
        Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciId);
        Vector<Long> parentTypeIdVec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId,null);
        DataObject ciTypeAttrInfoDO = CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentTypeIdVec);

        DataObject ciTypeAttrValuesTableDO = CMDBUtil.getInstance().getCITypeIdAttributeValues(ciId);
        if (ciTypeAttrInfoDO != null && ciTypeAttrInfoDO.containsTable("Attributes")) {
            // attributes whose COLUMNNAME is not null
            Criteria cr = new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), null, 1);//No i18n
            Iterator attrItr = ciTypeAttrInfoDO.getRows("Attributes", cr);
            while (attrItr.hasNext()) {
                // Sized for the five-slot layout described below.
                ArrayList attributeDetail = new ArrayList(5);
                Row attributeRow = (Row) attrItr.next();
                Long attributeID = (Long) attributeRow.get("ATTRIBUTEID");//No i18n
                String attribute = (String) attributeRow.get("ATTRIBUTE");
                String columnName = (String) attributeRow.get("COLUMNNAME");
                Integer sourceFieldID = (Integer) attributeRow.get("SOURCEFIELDID");//No I18N
                String dataType = CMDBUtil.getInstance().getAttributeDataType((Integer) attributeRow.get("DATATYPEID"));
                String typeOfField = (String) attributeRow.get("TYPEOFFIELD");//No i18n
                String value = "";
                String uiDataType = "Single Line";
                // TYPEOFFIELD wins over the data type. A pick-list attribute with a Long data type
                // is still shown as "Pick List".
                if ("multi-line".equals(typeOfField)) {//No i18n
                    uiDataType = "Multi Line";
                } else if ("pick-list".equals(typeOfField)) {
                    uiDataType = "Pick List";
                } else if ("Long".equals(dataType)) {
                    uiDataType = "Numeric Field";
                } else if ("DateTime".equals(dataType)) {
                    uiDataType = "Date/Time Field";
                }
                String ciTypeTableName = null;
                if (ciTypeAttrInfoDO.containsTable("CITypeAttribute")) {
                    // The attribute may be declared on a parent CI type. The declaring type's
                    // TABLENAME says which values table holds its column.
                    Row citypeAttrRow = ciTypeAttrInfoDO.getRow("CITypeAttribute", new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), attributeID, 0));//No I18N
                    if (citypeAttrRow != null) {
                        Long tmpCitypeId = (Long) citypeAttrRow.get("CITYPEID");
                        citypeAttrRow = ciTypeAttrInfoDO.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), tmpCitypeId, 0));//No I18N
                        ciTypeTableName = (String) citypeAttrRow.get("TABLENAME");//No I18N
                    }
                    if (ciTypeTableName != null && ciTypeAttrValuesTableDO != null && ciTypeAttrValuesTableDO.containsTable(ciTypeTableName)) {
                        Row ciTypeAttrRow = ciTypeAttrValuesTableDO.getRow(ciTypeTableName);
                        try {
                            if (ciTypeAttrRow != null && ciTypeAttrRow.get(columnName) != null) {
                                //Value can be Long or String
                                if ("DateTime".equals(dataType) || "Long".equals(dataType)) {
                                    value = ((Long) ciTypeAttrRow.get(columnName)).toString();
                                } else {
                                    try {
                                        value = (String) ciTypeAttrRow.get(columnName);
                                    } catch (ClassCastException cce) {
                                        value = ((Long) ciTypeAttrRow.get(columnName)).toString();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                //Now get the values for this UDF
                //ArrayList: AliasName, Value, ColumnName, DataType[, pick list values]
                attributeDetail.add(attribute);
                attributeDetail.add(value);
                attributeDetail.add(columnName);
                attributeDetail.add(uiDataType);
                if ("pick-list".equals(typeOfField)) {
                    String tableName = null;
                    if (sourceFieldID != null) {
                        Row srcFieldRow = ciTypeAttrInfoDO.getRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), sourceFieldID, 0));//No I18N
                        if (srcFieldRow != null) {
                            tableName = (String) srcFieldRow.get("TABLENAME");
                            // columnName is reassigned to the source field's column only after it
                            // was added to attributeDetail. The entry keeps the attribute's own
                            // column, while the pick list is built from the source table and
                            // column.
                            columnName = (String) srcFieldRow.get("COLUMNNAME");
                        }
                    }
                    // Passing "WO" and an empty value means no current value is parsed as a Long.
                    // columnName serves as both fieldName and column.
                    ArrayList valuesArr = getDropDownFor(columnName, tableName, columnName, "WO", "", reqID.toString());//No I18N
                    attributeDetail.add(valuesArr);
                }
                //AttributeDetail is added to UDFfields for displaying in UI
                udfFields.add(attributeDetail);
            }
        }
        return udfFields;
    }
    
    /**
     * If we pass only attributeID to populate picklist then we get Attribute DO from CMDBUtil 
     * @param attributeId
     * @param attributeDO
     * @return the picklist values as CommonListForm objects
     */
    private ArrayList getPicklistValuesAsCLFArray(Long attributeId, DataObject attributeDO) {
        ArrayList valuesArr = new ArrayList();
        try {
            // When no DataObject is passed, it is fetched by attribute id. Any exception yields an
            // empty list rather than failing.
            if (attributeDO == null) {
                CMDBUtil.getInstance();
                attributeDO = CMDBUtil.getAttributeDO(attributeId);
            }
            Criteria pickCrit = new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attributeId, 0);//No i18n
            if (attributeDO.containsTable("PicklistValues")) {
                Iterator itr = attributeDO.getRows("PicklistValues", pickCrit);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    CommonListForm listForm = new CommonListForm();
                    listForm.setName((String) row.get("VALUE"));
                    listForm.setId((String) row.get("VALUE"));
                    valuesArr.add(listForm);
                }
            }
        } catch (Exception e) {
        }
        return valuesArr;
    }

    /**
     * Updates history.
     *
     * @param changedDO
     * @param workorderID
     * @param changedByID
     * @return history with diff each single cell value
     * @throws Exception
     */
    public DataObject createUpdateHistoryDO(DataObject changedDO, Long workorderID, Long changedByID) throws Exception {
        // Records the diff under the operation name "UPDATE".
        return addWOHistoryWithDiff(changedByID, changedDO, workorderID, "UPDATE"); //No I18N
    }

    /**
     * Sets the group and/or technician for the request
     *
     * @param workorderID the request id
     * @param groupID the queue(group) id
     * @param techID the technician id
     * @param woPersonalityDO woPersonalityDO
     * @return the woPersonalityDO updated with group and/or technician
     * @throws Exception if any exception
     */
    public DataObject setGroupAndTechForRequest(String workorderID, Long groupID, Long techID, DataObject woPersonalityDO) throws Exception {
        logger.log(Level.FINE, "Setting Group and Technician for request : woid:{0}  groupID:{1} techID:{2}", new Object[]{workorderID, groupID, techID});
        Row grpRow = null, wosRow = null;
        Object oldTechID;
        Boolean techChanged = false, groupChanged = false;

        // The technician is applied only when the DataObject already holds a WorkOrderStates row.
        // Otherwise techID is ignored.
        if (techID != null && woPersonalityDO.containsTable("WorkOrderStates")) {
            wosRow = woPersonalityDO.getRow("WorkOrderStates");
            // A techID of 0 means unassign. OWNERID is set to null, but techChanged stays false so
            // no group check follows.
            if (techID == 0) { //Technician needs to be unassigned
                techChanged = false; //Note techChanged is false here but we are setting techID explicitly as null
                wosRow.set("OWNERID", null);
            } else {
                techChanged = true;
                wosRow.set("OWNERID", techID);
            }
            woPersonalityDO.updateRow(wosRow);
        }

        if (groupID != null) {
            if (woPersonalityDO.containsTable("WorkOrder_Queue")) {
                grpRow = woPersonalityDO.getRow("WorkOrder_Queue");
                // A groupID of 0 deletes the WorkOrder_Queue row instead of updating it.
                if (groupID == 0) { //Group needs to be unassigned
                    woPersonalityDO.deleteRow(grpRow);
                    groupChanged = false;
                } else {
                    grpRow.set("QUEUEID", groupID);
                    woPersonalityDO.updateRow(grpRow);
                    groupChanged = true;
                }
            } else {
                logger.log(Level.FINE, "No group exist for workorder {0} ", workorderID);
                // With no queue row and a groupID of 0 there is nothing to unassign, so no row is
                // added and groupChanged stays false.
                if (groupID != 0L) {
                    grpRow = new Row("WorkOrder_Queue");
                    grpRow.set("WORKORDERID", new Long(workorderID));
                    grpRow.set("QUEUEID", groupID);
                    grpRow.set("CREATEDTIME", System.currentTimeMillis());
                    woPersonalityDO.addRow(grpRow);
                    groupChanged = true;
                }
            }
        }

        //Need to check whether the changed technician/group doesn't already assigned to the request
        logger.log(Level.FINE, "techChanged = {0}   groupChanged = {1}", new Object[]{techChanged, groupChanged});
        // The cross-checks run only when exactly one of technician and group changed to a new
        // value. When both change in one call, neither check runs. Unassigning either one (id 0)
        // never counts as a change.
        if (techChanged && !groupChanged) {
            getInstance().checkGroupOnTechChange(woPersonalityDO, techID.toString());
        }

        if (groupChanged && !techChanged) {//To make sure only group has been changed
            // Reached only when the technician was not changed to a new one, so this is the owner
            // already on the request. If techID was 0, OWNERID was just cleared and no technician
            // check runs.
            oldTechID = woPersonalityDO.getFirstValue("WorkOrderStates", "OWNERID");
            if (oldTechID != null) {
                getInstance().checkTechOnGroupChange(woPersonalityDO, new Long(oldTechID.toString()), groupID.toString());
            }
        }

        return woPersonalityDO;
    }

    /**
     *
     * @param woID
     * @return whether request sent for approval
     * @throws Exception
     */
    public boolean isRequestSentForApproval(Long woID) throws Exception {
        boolean isAppr = false;
        // A request counts as sent for approval when its states row has any APPR_STATUSID. No row
        // means false.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0);
        sql.setCriteria(crit);
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        if (daob.containsTable("WorkOrderStates")) {
            Row row = daob.getRow("WorkOrderStates");
            Long appr_status = (Long) row.get("APPR_STATUSID");
            if (appr_status != null) {
                isAppr = true;
            }
        }
        return isAppr;
    }

}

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
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility for Work Order
 */
public class WorkOrderUtil {
    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Returns the fixed requester fields (name, email, contact number, mobile, department)
     * followed by one field per entry of udfFields. Each udfFields entry is read by index: 0 name,
     * 1 value, 2 column name, 3 type, 4 pick list values. This is the order getUserUDFValues
     * builds.
     */
    public ArrayList getRequesterFieldDetails(Long requesterId,
            ArrayList udfFields, HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        DataObject contactDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(requesterId);
        Long dID = null;
        String department = null;
        if (contactDO.containsTable("UserDepartment")) {
            dID = (Long) contactDO.getFirstValue("UserDepartment", "DEPTID");
            department = (String) contactDO.getFirstValue("DepartmentDefinition", "DEPTNAME");
        }
        // A requester without a department gets department ID 0.
        if (dID == null) {
            dID = new Long("0");
        }
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        //Check if logged in user is creating the request from the self service portal.
        //if loggedUserID is null then user is creating the request from portal.
        if (loggedUserID != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {//For admin no site check has been done
            Vector sites = new Vector();
            sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(loggedUserID);
            // A null site mapping is treated as site 0, the same value a requester without a
            // department site gets below. Requesters with no site therefore match users mapped to
            // the null site.
            if (sites.contains(null)) {
                sites.remove(null);
                sites.add(new Long("0"));
            }
            Map techs = null;
            Long reqSite = null;
            Boolean isRequester = true;
            // The contact counts as a technician only when a HelpDeskCrew row with a non-null
            // TECHNICIANID is present.
            if (contactDO.containsTable("HelpDeskCrew") && contactDO.getFirstValue("HelpDeskCrew", "TECHNICIANID") != null) {
                isRequester = false;
            }
            if (contactDO.containsTable("DepartmentDefinition")) {
                reqSite = (Long) contactDO.getFirstValue("DepartmentDefinition", "SITEID");
            }
            if (reqSite == null) {
                reqSite = new Long(0);
            }
            // Only the userEditNotAllowed request attribute is set here; the fields are still
            // built and returned. A technician outside the user's sites is flagged only for
            // SDSiteAdmin users.
            if ((isRequester && !sites.contains(reqSite)) || (!isRequester && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !(HdServiceDeskUtil.getInstance().getTechniciansForSites(sites, false)).containsKey(requesterId))) {
                request.setAttribute("userEditNotAllowed", true);
            }
        }
        String requesterName = sdUtil.getUserName(requesterId, contactDO);
        request.setAttribute("REQUESTERNAME", requesterName);

        ArrayList fields = new ArrayList();
        FieldDetail det = null;
        det = new FieldDetail("REQUESTERID", bnd.getString("sdp.leftpanel.quickcreate.requestername"), requesterId, requesterName, true);
        fields.add(det);
        det = new FieldDetail("EMAILID", bnd.getString("sdp.requests.viewrequest.emailaddress"), "_", sdUtil.getUserEMailID(requesterId, contactDO), true);
        fields.add(det);
        det = new FieldDetail("CONTACTNUMBER", bnd.getString("sdp.requests.viewrequest.contactnumber"), "_", sdUtil.getUserContactNumber(requesterId, contactDO), true);
        fields.add(det);
        det = new FieldDetail("MOBILENO", bnd.getString("sdp.requests.viewrequest.mobilenumber"), "_", sdUtil.getUserMobileNo(requesterId, contactDO), true);
        fields.add(det);
        // The department is a pick list only for a logged-in user when the skip_dept attribute is
        // unset. Otherwise it is a plain field.
        if (ServiceDeskUtil.getInstance().getUserId() != null && request.getAttribute("skip_dept") == null) {
            det = new FieldDetail("DEPARTMENTID", bnd.getString("sdp.admin.technician.listview.department"), dID, department, true, "Pick List", UserAdminUtil.getInstance().populateDepartment(true));
            fields.add(det);
        } else {
            det = new FieldDetail("DEPARTMENTID", bnd.getString("sdp.admin.technician.listview.department"), dID, department, true);
            fields.add(det);
        }
        if (udfFields != null) {
            FieldDetail dto;
            for (int cnt = 0; cnt < udfFields.size(); cnt++) {
                ArrayList dets = (ArrayList) udfFields.get(cnt);
                // Index 4 is read only for pick lists. The value at index 1 is used as both the ID
                // and the display value.
                if (dets.get(3).toString().equals("Pick List")) {
                    dto = new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), (ArrayList) dets.get(4));
                } else {
                    dto = new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), null);
                }
                fields.add(dto);
            }
        }
        return fields;
    }
    
    /**
     * Returns one entry per Attributes row of the requester's CI type and its parent types. Each
     * entry holds name, value, column name and UI type, plus pick list values for pick-list
     * fields.
     */
    public ArrayList getUserUDFValues(Long reqID) throws Exception {
        ArrayList udfFields = new ArrayList();
        Long ciId = CMDBUtil.getInstance().getCIIDForUser(new Long(reqID));
        Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciId);
        Vector parentTypeIdVec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null);//to fetch the values of CI type specific in cmdb
        DataObject ciTypeAttrInfoDO = CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentTypeIdVec);
        DataObject ciTypeAttrValuesTableDO = CMDBUtil.getInstance().getCITypeIdAttributeValues(ciId);
        if (ciTypeAttrInfoDO != null && ciTypeAttrInfoDO.containsTable("Attributes")) {
            Criteria cr = new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), null, 1);
            Iterator attrItr = ciTypeAttrInfoDO.getRows("Attributes", cr);
            while (attrItr.hasNext()) {
                ArrayList attributeDetail = new ArrayList(5);
                Row attributeRow = (Row) attrItr.next();
                Long attributeID = (Long) attributeRow.get("ATTRIBUTEID");
                String attribute = (String) attributeRow.get("ATTRIBUTE");
                String columnName = (String) attributeRow.get("COLUMNNAME");
                Integer sourceFieldID = (Integer) attributeRow.get("SOURCEFIELDID");
                String dataType = CMDBUtil.getInstance().getAttributeDataType((Integer) attributeRow.get("DATATYPEID"));
                String typeOfField = (String) attributeRow.get("TYPEOFFIELD");
                String value = "";
                String uiDataType = "Single Line";

                // typeOfField takes precedence over the data type. For example, a pick-list
                // attribute with data type Long becomes "Pick List", not "Numeric Field". Anything
                // unmatched stays "Single Line".
                if ("multi-line".equals(typeOfField)) {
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
                    // The value is found through CITypeAttribute, then CIType's TABLENAME, then
                    // that table's row in the values DO. If any link is missing, the value stays
                    // an empty string.
                    Row citypeAttrRow = ciTypeAttrInfoDO.getRow("CITypeAttribute", new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), attributeID, 0));
                    if (citypeAttrRow != null) {
                        Long tmpCitypeId = (Long) citypeAttrRow.get("CITYPEID");
                        citypeAttrRow = ciTypeAttrInfoDO.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), tmpCitypeId, 0));
                        ciTypeTableName = (String) citypeAttrRow.get("TABLENAME");
                    }
                    if (ciTypeTableName != null && ciTypeAttrValuesTableDO != null && ciTypeAttrValuesTableDO.containsTable(ciTypeTableName)) {
                        Row ciTypeAttrRow = ciTypeAttrValuesTableDO.getRow(ciTypeTableName);
                        try {
                            if (ciTypeAttrRow != null && ciTypeAttrRow.get(columnName) != null) {
                                // DateTime and Long values are stored as Long, so a DateTime comes
                                // out as the raw number string.
                                if ("DateTime".equals(dataType) || "Long".equals(dataType)) {
                                    value = ((Long) ciTypeAttrRow.get(columnName)).toString();
                                } else {
                                    // Other types are read as String first, with a Long fallback.
                                    // Any other failure is printed and leaves the value as it was.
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
                // This order is relied on by index in getRequesterFieldDetails.
                attributeDetail.add(attribute);//name
                attributeDetail.add(value);//value
                attributeDetail.add(columnName);//columnName
                attributeDetail.add(uiDataType);//type
                if ("pick-list".equals(typeOfField)) {
                    String tableName = null;
                    if (sourceFieldID != null) {
                        Row srcFieldRow = ciTypeAttrInfoDO.getRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), sourceFieldID, 0));
                        if (srcFieldRow != null) {
                            tableName = (String) srcFieldRow.get("TABLENAME");
                            // columnName is overwritten only after index 2 was added. The entry
                            // keeps the attribute's own column, and the source column is used only
                            // for the drop-down. tableName stays null when no SourceFields row is
                            // found.
                            columnName = (String) srcFieldRow.get("COLUMNNAME");
                        }
                    }
                    ArrayList valuesArr = getDropDownFor(columnName, tableName, columnName, "WO", "", reqID.toString());
                    attributeDetail.add(valuesArr);
                }
                udfFields.add(attributeDetail);
            }
        }
        return udfFields;
    }

    /**
     * Each VALUE becomes both the name and the ID of a list entry. Any exception returns the
     * entries collected so far, which may be none.
     */
    private ArrayList getPicklistValuesAsCLFArray(Long attributeId, DataObject attributeDO) {
        ArrayList valuesArr = new ArrayList();
        try {
        if (attributeDO == null) {
            CMDBUtil.getInstance();
            attributeDO = CMDBUtil.getAttributeDO(attributeId);
        }
        Criteria pickCrit = new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attributeId, 0);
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
        }catch(Exception e) {
                
        }
        return valuesArr;
    }

/**
 * Records the changes in changedDO as an UPDATE history entry for the work order.
 */
public DataObject createUpdateHistoryDO(DataObject changedDO,
            Long workorderID, Long changedByID) throws Exception {
        return addWOHistoryWithDiff(changedByID, changedDO, workorderID, "UPDATE");

    }

    /**
     * Applies a group and technician change to woDO, may auto-assign a technician, saves woDO,
     * records an UPDATE history and sends notifications. woDO must contain WorkOrder and
     * WorkOrderStates rows.
     */
    public DataObject setGroupAndTechForRequest(String workorderID, Long groupID, Long techID, DataObject woDO) throws Exception{
        logger.log(Level.FINE, "Setting Group and Technician for request : woid:{0}  groupID:{1} techID:{2}", new Object[]{workorderID, groupID, techID});
        Boolean techChanged = false;
        Boolean groupChanged = false;
        logger.log(Level.FINE, "Existing DO : {0}", woDO);
        Row woRow = woDO.getFirstRow("WorkOrder");
        Row wosRow = woDO.getFirstRow("WorkOrderStates");
        Long techIDOld = (Long) wosRow.get("OWNERID");
        Long duebytime = (Long) woRow.get("DUEBYTIME");
        Long createdtime = (Long) woRow.get("CREATEDTIME");

        if (techID != null && techID != 0l) {
            // ASSIGNEDTIME is reset only when the owner actually changes. Reassigning the same
            // technician keeps the original time.
            if (techIDOld == null || (techIDOld != null && !techIDOld.equals(techID))) {
                logger.log(Level.INFO, "---->>>>> Changing Technician to {0}", techID);
                wosRow.set("OWNERID", techID);
                wosRow.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
                woDO.updateRow(wosRow);
                techChanged = true;
            }
        } else {
            logger.log(Level.INFO, "---->>>>> removing technician");
            wosRow.set("OWNERID", null);
            wosRow.set("ASSIGNEDTIME", new Long(0l));
            woDO.updateRow(wosRow);
        }
        Long oldGroupID = null;
        if (woDO.containsTable("WorkOrder_Queue")) {
            oldGroupID = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
            // A null or zero groupID deletes the queue row. A new group resets the queue
            // CREATEDTIME and clears ISESCALATED.
            if (groupID != null && groupID != 0l) {
                if (!oldGroupID.equals(groupID)) {
                    logger.log(Level.INFO, "---->>>>> chaging group");
                    woDO.set("WorkOrder_Queue", "QUEUEID", groupID);
                    woDO.set("WorkOrder_Queue", "CREATEDTIME", new Long(System.currentTimeMillis()));
                    woDO.set("WorkOrder_Queue", "ISESCALATED", Boolean.FALSE);
                    groupChanged = true;
                }
            } else {
                logger.log(Level.INFO, "---->>>>> Removing group");
                woDO.deleteRows("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woRow.get("WORKORDERID"), 0));
            }
        } else {
            if (groupID != null && groupID != 0l) {
                logger.log(Level.INFO, "---->>>>> setting new group");
                Row qrow = new Row("WorkOrder_Queue");
                qrow.set("QUEUEID", groupID);
                qrow.set("WORKORDERID", woRow.get("WORKORDERID"));
                qrow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
                woDO.addRow(qrow);
                groupChanged = true;
            }
        }
        
        
        logger.log(Level.FINE, "techChanged = {0}   groupChanged = {1}", new Object[]{techChanged, groupChanged});
        //Update for group only if tech has been changed in the edit screen. The group needs to be changed automatically
        if (techChanged && !groupChanged) {
            getInstance().checkGroupOnTechChange(woDO, techID.toString());
        }
        //The tech needs to be unassigned if the existing tech is not part of the changed group.
        if (groupChanged && !techChanged) {
            // The technician was not changed here, so this is the current owner (null if it was
            // just removed). checkTechOnGroupChange runs only for an existing owner.
            Object oldTechID = woDO.getFirstValue("WorkOrderStates", "OWNERID");
            if (oldTechID != null) {
                getInstance().checkTechOnGroupChange(woDO, new Long((oldTechID).toString()), groupID.toString());
            }
        }
        
        // Auto-assignment is tried only when no owner remains after the steps above. Catalog
        // templates are auto-assigned only when assign-if-approved is enabled, the approval status
        // equals Approved, and auto-assignment is enabled for service requests.
        Long techIDBefTAA = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
        if(techIDBefTAA == null) {
            Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            if(!isCatalogTemplate ) {
                getInstance().applyTechAutoAssign(woDO, "EDIT");
            } else {//catalog templates
                Long catTemplId = (Long) woRow.get("TEMPLATEID");
                Long requesterId = (Long) woRow.get("REQUESTERID");
                boolean assignTechIfApproved = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(catTemplId, requesterId);
                Long finalStatus = ApprovalUtil.getInstance().getApprovalStatus(new Long(workorderID));
                Long ApprovedStatus = ApprovalUtil.getApprStatusId("Approved");
                logger.log(Level.INFO," In Assign Action::The templateid is {0},assignTechIfApproved value is {1},finalstatus is {2}",new Object[]{catTemplId,assignTechIfApproved,finalStatus});
                if(assignTechIfApproved && finalStatus!=null && finalStatus.equals(ApprovedStatus) && TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()) {
                    getInstance().applyTechAutoAssign(woDO, "EDIT");
                }
            }
        } else if(TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled() && techIDBefTAA != techIDOld){
            TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
        }
        
        Long techIDAftTAA = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
        boolean isTechAssignedByTAA = false;
        if(techIDBefTAA!=techIDAftTAA) {
            isTechAssignedByTAA = true;
        }
        Long loggedUserID = HdServiceDeskUtil.getInstance().getUserId();
        // The history row is built with the logged-in user as operation owner and "UPDATE" as the
        // operation.
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", new Long(workorderID));
        historyRow.set("OPERATIONOWNERID", loggedUserID);
        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        historyRow.set("OPERATION", "UPDATE");
        historyDO.addRow(historyRow);

        getInstance().getUpdatedData(woDO, historyDO);
        if(isTechAssignedByTAA) {
            Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff"); 
            woHistoryDiffRow.set("COLUMNNAME","TECHAUTOASSIGN");     
            woHistoryDiffRow.set("CURRENT_VALUE", "YES");
            historyDO.addRow(woHistoryDiffRow);
        }
        // HISTORYID is copied from the history row into the WorkOrderHistoryDiff table so the diff
        // rows carry the parent's ID.
        historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
        historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
        logger.log(Level.FINE, "History of Request Assignment is going to be logged : {0}", historyDO);
        logger.log(Level.INFO, "---->>>>> updating DB before adding history and notifications..");
        // The work order is saved before the history, so the assignment persists even when no diff
        // rows exist. In that case no history is written and the notification block below is
        // skipped.
        ResourcesUtil.getInstance().update(woDO);
        if (historyDO.containsTable("WorkOrderHistoryDiff")) {
            // historyDO is replaced by what add returns, so the diff lookups below read the stored
            // rows.
            historyDO = ResourcesUtil.getInstance().add(historyDO);
        } else {
            logger.log(Level.FINE, "No WORKORDERHISTORYDIFF rows. ie, no changes took place");
        }

        if (historyDO.containsTable("WorkOrderHistoryDiff")) {
            Criteria cc = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "OWNERID", 2);
            historyRow = historyDO.getRow("WorkOrderHistoryDiff", cc);
            if (historyRow != null) {
                String oldId = (String) historyRow.get("PREV_VALUE");
                String techId = (String) historyRow.get("CURRENT_VALUE");
                // Technicians are notified only when the OWNERID diff has a non-null new value
                // that differs from the previous one. Under an MSP license the new owner is always
                // notified. Otherwise the owner is skipped when it is the robo technician or when
                // no robo technician ID exists. The requester is notified either way.
                if (techId != null && (oldId == null || !techId.equals(oldId))) {
                    ServiceDeskUtil.getInstance();
                    if (ServiceDeskUtil.isMSPLicense()) {
                        getInstance().notifyOnRequest(new Long(workorderID), new Long(techId), "Technician");
                    } else {                        
                        Long roboTechID = HdServiceDeskUtil.getInstance().getRoboTechID();
                        if (roboTechID != null && !roboTechID.toString().equals(techId)) {
                            getInstance().notifyOnRequest(new Long(workorderID), new Long(techId), "Technician");
                        }
                    }
                    getInstance().notifyOnRequest(new Long(workorderID), (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID"), "RequestAssignReqrNotify");
                }
            }
                cc = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "QUEUEID", 2);
                historyRow = historyDO.getRow("WorkOrderHistoryDiff", cc);
                if (historyRow != null) {
                    String oldQId = (String) historyRow.get("PREV_VALUE");
                    String newQId = (String) historyRow.get("CURRENT_VALUE");
                    logger.log(Level.FINE, "Queue details : {0}", historyRow);
                    // A failed group notification is logged and swallowed, so the RequesterUpdate
                    // notification below is still sent.
                    if (newQId != null && (oldQId == null || !newQId.equals(oldQId))) {
                        try {
                            QueueUtil.getInstance().checkAndSendQNotification(new Long(workorderID));
                        } catch (Exception ee) {
                            logger.log(Level.SEVERE, "Exception while trying to notify group techs.  Hence not notifying on request assignment to Group.", ee);
                        }
                    }
                }
        }

        // This is sent on every call, including when nothing changed and no history was written.
        getInstance().notifyOnRequest(new Long(workorderID), (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID"), "RequesterUpdate");
        return woDO;
    }
    
    //Checks whether the request is sent for approval
    public boolean isRequestSentForApproval(Long woID) throws Exception{
        boolean isAppr = false;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0);
        sql.setCriteria(crit);
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        if(daob.containsTable("WorkOrderStates")) {
            Row row = daob.getRow("WorkOrderStates");
            Long appr_status = (Long) row.get("APPR_STATUSID");
            if(appr_status != null) {
                isAppr = true;    
            }
        }
        
        return isAppr;
    }    
    
}

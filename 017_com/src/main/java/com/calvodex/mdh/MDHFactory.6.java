package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.common.dto.DTObject;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;
import org.json.JSONObject;

public class MDHFactory {

    private static Logger out = Logger.getLogger(MDHFactory.class.getName());

    /**
     * Updates owners and license for one helpdesk inside a single transaction and reports the
     * outcome through statusCode and i18nKey, where 200 means committed.
     */
    public DTObject updateHelpDesk(JSONObject portalDetails) {
        DTObject dto = new DTObject();
        TransactionManager txnMgr = DataAccess.getTransactionManager();
        // Kept so the previous helpdesk is restored in the finally block.
        Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            Long helpdeskID = portalDetails.getLong("id");
            MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
            txnMgr.begin();
            MDHSettings.getInstance().enableHelpDeskUpdateMode(helpdeskID);
            // getBoolean throws when the key is absent, so both flags are required. A missing flag
            // ends in status 11001 and a rollback.
            boolean isOwnerAssigned = portalDetails.getBoolean("isOwnersAssigned"); //NO I18N 
            if (isOwnerAssigned) {
                portalDetails.remove("isOwnersAssigned");
                JSONObject jObj = new JSONObject();
                jObj.put("helpdeskid", helpdeskID);
                jObj.put("owners", portalDetails.getJSONArray("owners"));
                jObj.put("status", portalDetails.getJSONObject("status"));
                jObj.put("is_new_helpdesk", false);
                jObj.put("license_details",portalDetails.optJSONObject("license_details"));

                APIRequest apiReq = CommonAPIUtil.invokeAPICall("orguser", null, 
                        EntityOperation.UPDATE, new JSONObject("{associate_owners:" + jObj + "}"), 
                        null, "associate_owners", null, false, true, false, //No I18N 
                        MDHThreadLocal.getUserId(), true, null, false);

                if (apiReq.er.getFinalStatus().equals(MessageType.FAILED)) {
                    out.log(Level.INFO, "Error while associating helpdesk owner :" + ((EntityMessages) apiReq.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages")); //No I18N
                    // Only the first message of the first EntityMessages becomes the i18n key of
                    // the result.
                    throw new MDHException(((EntityMessages) apiReq.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message"), 11020); 
                }
            }

            boolean isLicenseDetaisAllocted = portalDetails.getBoolean("isLicenseAllocated"); //NO I18N
            if(isLicenseDetaisAllocted){
            	portalDetails.remove("isLicenseAllocated");
                UpdateQueryImpl uQueryImpl = new UpdateQueryImpl("HelpDeskDetails");
                Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0);
                uQueryImpl.setCriteria(cri);
                JSONObject licenseObject = portalDetails.optJSONObject("license_details");
                // Without license_details the name is derived from the id, so helpdesk 7 gets
                // "NO_LICENSE_ALLOCATED_7".
                String licenseName = licenseObject == null ? "NO_LICENSE_ALLOCATED"+ "_" +helpdeskID : licenseObject.getString("name");
                uQueryImpl.setUpdateColumn("LICENSE_COMPONENT_NAME", licenseName);
                // An absent flag or false goes to the plain persistence path.
                if(portalDetails.has("isLicenseUpdateByOrgAdmin") && portalDetails.optBoolean("isLicenseUpdateByOrgAdmin")) {
                    // An update by the org admin goes through the all-portal persistence and reloads the helpdesk details cache
                	SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(uQueryImpl);
                	portalDetails.remove("isLicenseUpdateByOrgAdmin");
                    MDHSettings.getInstance().reloadHelpDeskDetailsDOCache();
                }else {
                	PersistenceUtil.getPersistence().update(uQueryImpl);
                }
            } 

            dto.statusCode = 200;
        } catch (MDHException ve) {
            ve.printStackTrace();
            dto.statusCode = ve.getErrorCode();
            dto.i18nKey = ve.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            dto.statusCode = 11001;
            dto.i18nKey = "mdh.instance.update.operation.error"; //No I18N
        } finally {
            try {
                // Any exception leaves a status other than 200, so this one check decides between
                // rollback and commit.
                if (dto.statusCode != 200) {
                    txnMgr.rollback();
                    // Caches are reloaded after a rollback so they match the restored rows.
                    MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
                } else {
                    txnMgr.commit();
                    dto.statusCode = 200;
                    dto.i18nKey = "sdp.common.success";
                }
                // Runs on both outcomes, so the thread never stays in update mode or on
                // helpdeskID. An exception in rollback or commit skips these two steps.
                MDHSettings.getInstance().removeHelpDeskUpdateMode();
                MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dto;
    }

    /**
     * Sets each helpdesk sequence state to the largest generated key already used inside the
     * helpdesk's key block, so later keys continue after it.
     */
    private void updateSDSeqGenState(Long helpdeskId, Long startSequenceNumber) {
        try {
            List<String> mdhtables = MDHSettings.getInstance().getMDHTables();
            DataObject dObj = PersistenceUtil.getPurePersistenceLite().constructDataObject();
            if (mdhtables.size() > 0) {
                SelectQuery query = null;
                for (String tableName : mdhtables) {

                    TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                    if (!tableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) {  //only tables with a nullable HELPDESKID column
                        continue;
                    }

                    query = new SelectQueryImpl(Table.getTable(tableName));
                    for (String pkcolumnName : tableObj.getPrimaryKey().getColumnList()) {
                        if (tableObj.getColumnDefinitionByName(pkcolumnName).getUniqueValueGeneration() == null) {  //only generated key columns
                            continue;
                        }
                        Column columnObj = Column.getColumn(tableName, pkcolumnName);
                        columnObj = columnObj.maximum();
                        columnObj.setTableAlias(tableName);
                        columnObj.setColumnName(pkcolumnName);
                        columnObj.setColumnAlias(pkcolumnName);
                        query.addSelectColumn(columnObj);

                        Criteria criteria = new Criteria(Column.getColumn(tableName, pkcolumnName), startSequenceNumber, 4);
                        // The upper bound is the last key of a block of
                        // MAX_NO_OF_ROWS_PER_HELPDESK keys starting at startSequenceNumber. With a
                        // start of 1000 and a block of 500 it is 1499.
                        criteria = criteria.and(Column.getColumn(tableName, pkcolumnName), (startSequenceNumber + MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK - 1), 6);
                        query.setCriteria(criteria);
                        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);

                        if (dObject.containsTable(tableName)) {
                            criteria = new Criteria(Column.getColumn("SDSeqGenState", "SEQNAME"), tableName + "." + pkcolumnName, 0, false);
                            criteria = criteria.and(new Criteria(Column.getColumn("SDSeqGenState", "HELPDESKID"), helpdeskId, 0));
                            DataObject seqDObj = PersistenceUtil.getPurePersistenceLite().get("SDSeqGenState", criteria);
                            if (seqDObj.containsTable("SDSeqGenState")) {
                                UpdateQueryImpl uQueryImpl = new UpdateQueryImpl("SDSeqGenState");
                                uQueryImpl.setCriteria(criteria);
                                uQueryImpl.setUpdateColumn("CURRENTBATCHEND", (Long) dObject.getFirstRow(tableName).get(1));
                                PersistenceUtil.getPersistence().update(uQueryImpl);
                            } else {
                                Row rowObj = new Row("SDSeqGenState");
                                rowObj.set("SEQNAME", tableName + "." + pkcolumnName);
                                rowObj.set("CURRENTBATCHEND", (Long) dObject.getFirstRow(tableName).get(1));
                                rowObj.set("HELPDESKID", helpdeskId);
                                dObj.addRow(rowObj);
                            }
                        }
                        // Only the first generated primary key column of each table is handled;
                        // the columns before it are skipped by the continue above.
                        break;
                    }
                }
                // New SDSeqGenState rows are gathered across all tables and added in one call,
                // while existing rows were updated one by one above. Any failure here or in the
                // loop is only printed and never reaches the caller.
                PersistenceUtil.getPurePersistenceLite().add(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void associateProjectRoleForUser(ArrayList<Long> ownerList) throws Exception {
        // Without a "Project Admin" role nothing is added. Each owner gets one row, so a duplicate
        // id in the list yields a duplicate row.
        DataObject roleDO = PersistenceUtil.getPurePersistenceLite().get("ProjectRoles", new Criteria(Column.getColumn("ProjectRoles", "ROLENAME"), "Project Admin", 0));
        if (roleDO.containsTable("ProjectRoles")) {
            Long roleId = (Long) roleDO.getFirstRow("ProjectRoles").get("ROLEID");
            DataObject dObject = PersistenceUtil.getPersistence().constructDataObject();
            Row rowObj = null;
            for (Long ownedBy : ownerList) {
                rowObj = new Row("SDUserProjectRoles");
                rowObj.set("USERID", ownedBy);
                rowObj.set("PROJECTROLEID", roleId);
                dObject.addRow(rowObj);
            }
            PersistenceUtil.getPersistence().add(dObject);
        }
    }

    /**
     * Creates a CI and a PortalDepartments row for every department. Each department is added
     * separately, so the ones added before a failure stay.
     */
    private void addPortalDepartmentEntries(Long helpdeskID) throws Exception {
        try {
            Long deptId = null;
            String deptName = null, deptDesc = null;
            Long siteId = null;
            DataObject portalDO = null;
            HashMap ciDetails = new HashMap();

            SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTDESC"));
            DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(query);
            if (dObj.containsTable("DepartmentDefinition")) {
                Row rowObj = null;
                for (Iterator it = dObj.getRows("DepartmentDefinition"); it.hasNext();) {
                    rowObj = (Row) it.next();
                    deptId = (Long) rowObj.get("DEPTID");
                    deptName = (String) rowObj.get("DEPTNAME");
                    siteId = (Long) rowObj.get("SITEID");
                    deptDesc = (String) rowObj.get("DEPTDESC");
                    portalDO = PersistenceUtil.getPurePersistenceLite().constructDataObject();
                    // If no Department CI type resolves, addCIDetails returns null, and the first
                    // department ends the whole loop through the catch below.
                    final DataObject ciDO = addCIDetails(deptName, deptDesc, getCITypeId(getEditedCIType("Department")), siteId);
                    Row row = new Row("PortalDepartments");
                    row.set("CIID", ciDO.getFirstRow("CI").get("CIID"));
                    row.set("DEPTID", deptId);
                    row.set("HELPDESKID", helpdeskID);
                    portalDO.addRow(row);
                    portalDO.merge(ciDO);
                    if (portalDO.containsTable("PortalDepartments")) {
                        PersistenceUtil.getPurePersistenceLite().add(portalDO);
                    }
                }  
            }
        } catch (Exception e) {
            e.printStackTrace();
            out.log(Level.INFO, "Exception while population departments for the portalid + " + helpdeskID);
        }
    }
    /**
     * Maps the internal type name to the CIType name joined to it by TYPEID, or null when there is
     * none.
     */
    private String getEditedCIType(String ciTypeName) throws Exception {
        if (ciTypeName != null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("InternalCIType"));
            sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPEID"));
            sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPENAME"));
            sql.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
            sql.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
            sql.addJoin(new Join("InternalCIType", "CIType", new String[]{"TYPEID"}, new String[]{"TYPEID"}, 1));
            sql.setCriteria(new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), ciTypeName, 0));
            DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
            if (dObj.containsTable("CIType")) {
                return (String) dObj.getFirstRow("CIType").get("TYPENAME");
            }
        }
        return null;
    }
    private Long getCITypeId(String ciTypeName) throws Exception {
        if (ciTypeName != null) {
            DataObject ciTypesDO = PersistenceUtil.getPurePersistenceLite().get("CIType", new Criteria(Column.getColumn("CIType", "TYPENAME"), ciTypeName, 0, false));
            if (ciTypesDO.containsTable("CIType")) {
                return (Long) ciTypesDO.getFirstRow("CIType").get("TYPEID");
            }
        }
        return null;
    }
    /**
     * Builds one CI row plus one row per table along the type chain, all sharing the CI row's
     * CIID. It returns null when ciTypeID is null.
     */
    private DataObject addCIDetails(String ciName, String description, Long ciTypeID, Long siteId) throws Exception {
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().constructDataObject();
        if (ciTypeID != null) {
            Row rowObj = new Row("CI");
            rowObj.set("CINAME", ciName);
            rowObj.set("CITYPEID", ciTypeID);
            rowObj.set("SITEID", siteId);
            rowObj.set("DESCRIPTION", description);
            dObj.addRow(rowObj);
            Object ciID = rowObj.get("CIID");
            Vector<Long> ciTypeIDs = getParentCITypeIds(ciTypeID, null);
            for (int i = 0; i < ciTypeIDs.size(); i++) {
                String tableName = getCITypeTableName(ciTypeIDs.get(i));
                rowObj = new Row(tableName);
                rowObj.set("CIID", ciID);
                dObj.addRow(rowObj);
            }
            return dObj;
        }
        return null;
    }
    private String getCITypeTableName(Long ciTypeId) throws Exception {
        if (ciTypeId != null) {
            DataObject ciTypesDO = PersistenceUtil.getPurePersistenceLite().get("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0, false));
            if (ciTypesDO.containsTable("CIType")) {
                return (String) ciTypesDO.getFirstRow("CIType").get("TABLENAME");
            }
        }
        return null;
    }
    /**
     * Returns the type followed by each ancestor, child first and root last. Type 5 with parent 3,
     * where 3 has no hierarchy row, gives [5, 3].
     */
    private Vector<Long> getParentCITypeIds(Long ciTypeID, Vector<Long> returnVec) throws Exception {
        if (returnVec == null) {
            returnVec = new Vector<>();
        }
        DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("CITypeHierarchy", new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeID, 0));
        if (dObject.containsTable("CITypeHierarchy")) {
            Row ciTypeHierarchyRow = dObject.getFirstRow("CITypeHierarchy");
            Long parentTypeId = (Long) ciTypeHierarchyRow.get("PARENTTYPEID");
            returnVec.add(ciTypeID);
            return getParentCITypeIds(parentTypeId, returnVec);
        } else {
            returnVec.add(ciTypeID);
            return returnVec;
        }
    }
    
    /**
     * Rewrites UDF field names in the form and template rows of the given DataObject in memory and
     * returns the same object; nothing is persisted here.
     */
    private DataObject replaceUdfValuesForForm(DataObject dObject) throws Exception, DataAccessException {
        Criteria cri = null;
        cri = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "udf_", 10);
        cri = cri.and(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder_", 10);

        ArrayList<String> formNameList = new ArrayList<>();
        Row rowObj = null;
        String field_name = null;
        String form_name = null;

        for (Iterator it = dObject.getRows("Form_Customizer", cri); it.hasNext();) {
            rowObj = (Row) it.next();
            field_name = (String) rowObj.get("FIELD_NAME");
            // substring(4) strips the "udf_" prefix, so "udf_char1" is looked up as alias "char1".
            // A row is rewritten only when the new name still contains "udf_"; otherwise it is
            // left unchanged.
            field_name = getUDFIDAsString(dObject, field_name.substring(4));
            if (field_name != null && field_name.indexOf("udf_") >= 0) {
                rowObj.set("FIELD_NAME", field_name);
                dObject.updateRow(rowObj);
                form_name = (String) rowObj.get("FORM_NAME");
                // substring(10) strips the ten-character "WorkOrder_" prefix, so
                // "WorkOrder_Incident" yields the template name "Incident".
                form_name = form_name.substring(10);
                if (!formNameList.contains(form_name)) {
                    formNameList.add(form_name);
                }
            }
        }

        if (formNameList.size() > 0) {
            Join jObj = new Join("RequestTemplate_List", "Template_Customization", 
                    new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
            String arr[] = new String[formNameList.size()];
            arr = formNameList.toArray(arr);
            cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), arr, 8);
            rowObj = null;
            String json = null;
            for (Iterator it = dObject.getRows("Template_Customization", cri, jObj); it.hasNext();) {
                rowObj = (Row) it.next();
                json = (String) rowObj.get("CUSTOM_JSON");
                rowObj.set("CUSTOM_JSON", replaceUDF(json, dObject));
                dObject.updateRow(rowObj);
            }
        }

        return dObject;
    }

    private String getUDFIDAsString(DataObject udfDO, String field_name) throws Exception {
        String fname = null;
        Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), field_name, 0, false);
        Row rowObj = udfDO.getRow("ColumnAliases", cri);
        if (rowObj != null) {
            CustomModuleConstants.CustomFieldType cus_fieldType = CustomModuleConstants.CustomFieldType.getFieldType((String) rowObj.get("FIELD_TYPE"));
            // The name is built as the field type's API name, "_", and the alias id, so an alias
            // id of 42 gives "<apiName>_42". It returns null when no alias matches.
            fname = cus_fieldType.getApiName() + "_" + (Long) rowObj.get("COLUMNALIASESID");
        }
        return fname;
    }

    private String replaceUDF(String json, DataObject udfDO) throws Exception {
        String udfName = null;
        String jsonCopy = json;
        // The loop scans the untouched copy so its indexes stay valid while json is rewritten.
        // Each token runs from "udf_" up to the next double quote, so in "udf_char1":"x" the token
        // is udf_char1. String.replace rewrites every occurrence at once, so later hits of the
        // same token just repeat the replacement.
        for (int i = jsonCopy.indexOf("udf_"); i >= 0; i = jsonCopy.indexOf("udf_", i + 4)) {
            udfName = jsonCopy.substring(i, jsonCopy.indexOf("\"", i));
            // Every token needs a matching alias: a null name from getUDFIDAsString makes
            // String.replace throw, and a token with no closing quote makes substring throw.
            json = json.replace(udfName, getUDFIDAsString(udfDO, udfName.substring(4)));
        }
        return json;
    }
}

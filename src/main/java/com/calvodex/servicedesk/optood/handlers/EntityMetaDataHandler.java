/*
 * Drives and records an entity-by-entity data migration kept in the OPToODEntityDetails and
 * OPToODSubEntityDetails tables. A lazily built singleton loads a properties file that maps entity
 * names to handler class names, and getInstanceOfEntity uses that map to build and initialise a
 * handler for each entity with one shared core config. getNextEntity resumes the entity that is in
 * progress, or else picks the first released, licensed, yet-to-start entity by ORDERID. Any
 * released-status or licence rejects met before that pick are closed through updateEntityDetails,
 * which writes back only the form's modified fields. The other methods read rows as forms,
 * DataObjects or JSON, reset progress columns, persist the core config and export pre-validation
 * failures to an XLS workbook with jxl.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityMetaDataHandler {

    private static Logger logger = Logger.getLogger(EntityMetaDataHandler.class.getName());
    private static EntityMetaDataHandler instance = null;
    /**
     * Parent of the working directory, ending in a separator, so conf/Helpdesk is resolved one
     * level up; with working directory /app/bin this becomes /app/bin/../.
     */
    private static String rootDir;
    /**
     * Shared by every caller and filled by getInstance; keys are entity names and values are fully
     * qualified handler class names.
     */
    private static Properties optoodModuleHandlers;
    /**
     * Cached config handed to every handler built by getInstanceOfEntity; getCoreConfig creates it
     * lazily and resetAndGetCoreConfig replaces it.
     */
    private static OPtoODCoreConfig coreConfig;
    
    static
    {
        instance = null;
        rootDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
        optoodModuleHandlers = new Properties();
        try {
            // getInstance reads rootDir and optoodModuleHandlers, so both must be set above this
            // call. A load failure is only printed here, and the next getInstance call reads the file again.
            instance = getInstance();
        } catch (Exception ex) {
            // The exception is swallowed, so the class still loads with instance left null.
            ex.printStackTrace();
        }
        coreConfig = null;
    }

    private EntityMetaDataHandler() {
        logger.log(Level.INFO, "EntityMetaDataHandler instantiated");
    }

    /**
     * Returns the cached handler, and only the first successful call reads the properties file.
     * Properties.load adds to the same shared object, so a retry after a partial load keeps
     * whatever keys were already read.
     */
    public static EntityMetaDataHandler getInstance() throws Exception {
        if (EntityMetaDataHandler.instance == null) {
            // The instance is stored only after the properties file is read. If loading fails, a
            // later call tries the file again.
            InputStream inStream = null;
            try {
                inStream = new FileInputStream(rootDir + "conf" + File.separator + "Helpdesk" + File.separator + "OPtoODModuleHandlers.properties");
                optoodModuleHandlers.load(inStream);
            } catch (Exception ex) {
                logger.log(Level.INFO, "Error occurred in loading OPtoODModuleHandlers properties file {0}", ex.getMessage());
                // Rethrown so the caller sees the failure; instance is not assigned, which makes
                // the next call retry.
                throw ex;
            } finally {
                if (inStream != null) {
                    inStream.close();
                }
            }
            EntityMetaDataHandler.instance = new EntityMetaDataHandler();
        }
        return EntityMetaDataHandler.instance;
    }

    /**
     * Returns null when the entity name has no mapping (Class.forName(null) throws), when the
     * class can't be built, or when it doesn't implement EntityDataHandlerIfc. Each failure is
     * only logged, so callers must check for null. If init itself throws, the handler already
     * built is still returned.
     */
    public EntityDataHandlerIfc getInstanceOfEntity(EntityDetailsForm entityDetails) throws Exception {
        EntityDataHandlerIfc instance = null;
        String entityName = entityDetails.getEntityName();
        Class<?> cls = null;
        try {
            cls = Class.forName(optoodModuleHandlers.getProperty(entityName));
            instance = (EntityDataHandlerIfc) cls.newInstance();
            instance.init(entityDetails, getCoreConfig());
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error occurred while creating entity instances {0}", new Object[]{ex.getMessage()});
        }
        return instance;
    }

    public EntityDetailsForm getNextEntity() throws Exception {
        logger.log(Level.INFO, "EntityMetaDataHandler getNextEntity() instantiated");
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));

        // First pass: an entity left IN_PROGRESS, for example after a restart, is resumed before
        // any new entity starts.
        Criteria SelectCriteria = new Criteria(Column.getColumn("OPToODEntityDetails", "STATUS"), OPtoODConstants.EntityStatus.IN_PROGRESS, QueryConstants.EQUAL);
        sql.setCriteria(SelectCriteria);
        logger.log(Level.INFO, "EntityMetaDataHandler getNextEntity sql ::::::" + sql.toString());
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        /**
         * Return the Entity which has inprogress status
         */
        if (!dObj.isEmpty()) {
            // Only one row is used even if several entities are in progress, and ORDERID is not
            // applied on this path.
            return new EntityDetailsForm(dObj.getRow("OPToODEntityDetails"));
        }

        Row nextEntityRow = null;
        // The sort and the select columns stay on the same query object; only the criteria is
        // replaced below. Ascending ORDERID means the first row that qualifies has the lowest
        // order.
        sql.addSortColumn(new SortColumn(Column.getColumn("OPToODEntityDetails", "ORDERID"), true));
        SelectCriteria = new Criteria(Column.getColumn("OPToODEntityDetails", "STATUS"), OPtoODConstants.EntityStatus.YET_TO_START, QueryConstants.EQUAL);
        sql.setCriteria(SelectCriteria);
        logger.log(Level.INFO, "EntityMetaDataHandler getNextEntity sql ::::::" + sql.toString());
        dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.isEmpty()) {
            return null;
        } else {
            Iterator rows = dObj.getRows("OPToODEntityDetails");
            while (rows.hasNext()) {
                Row tempRow = (Row) rows.next();
                // getInt returns a boxed value, so equals compares it with the constant; a null
                // OD_RELEASE_STATUS throws NullPointerException here.
                boolean isSupportedInOD = tempRow.getInt("OD_RELEASE_STATUS").equals(OPtoODConstants.ODReleaseStatus.RELEASED);
                // Short-circuit: the licence is checked only for released rows.
                if (isSupportedInOD && isLicenseEnabled(tempRow.getString("ENTITY_NAME"))) {
                    nextEntityRow = tempRow;
                    // Rows after the chosen one are left as they are; only the rejected rows
                    // before it were closed out.
                    break;
                } else {
                    //Update Details for entities unreleased in OD or not licensed
                    if (tempRow != null) {
                        EntityDetailsForm entityDetails = new EntityDetailsForm(tempRow);
                        // The skipped entity gets a start time, a total of 0 and ZIP_CREATED
                        // status, so it no longer matches YET_TO_START and later calls pass over
                        // it.
                        entityDetails.setStartTime(System.currentTimeMillis());
                        entityDetails.setTotalCount(0L);
                        entityDetails.setStatus(OPtoODConstants.EntityStatus.ZIP_CREATED);
                        updateEntityDetails(entityDetails);
                    }
                }

            }
        }
        // Null when no row was yet to start, or when every such row was rejected and closed out
        // above.
        return nextEntityRow != null ? new EntityDetailsForm(nextEntityRow) : null;
    }

    /**
     * The match is case-insensitive. impact and urgency need ProblemModule or ChangeModule, so
     * "Impact" with only ChangeModule enabled returns true. Any other name asks SDPAPIUtil which
     * module guards it and casts that answer to String.
     */
    private boolean isLicenseEnabled(String entityName) throws Exception {

        if (entityName.equalsIgnoreCase("impact") || entityName.equalsIgnoreCase("urgency")) {
            return ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
        } else if (entityName.equalsIgnoreCase("priority_matrix_tech_override")) {
            return ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");
        } else if (entityName.equalsIgnoreCase("change_udf_fields")) {
            return ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
        }

        Object licenseToCheck = SDPAPIUtil.getLicenseToCheck(entityName);
        return ServiceDeskUtil.getInstance().isModuleEnabled((String) licenseToCheck);
    }

    public Map<String, EntityDetailsForm> getSubEntityList(String entityName) throws Exception {
        logger.log(Level.INFO, "EntityMetaDataHandler getSubEntityList Instantiated");
        // LinkedHashMap keeps rows in ascending ORDERID order. If two rows share a SUBENTITY_NAME,
        // the later row's form replaces the value but keeps the first position.
        Map<String, EntityDetailsForm> subEntityMap = new LinkedHashMap<>();
        SelectQuery subEntityQuery = new SelectQueryImpl(Table.getTable("OPToODSubEntityDetails"));
        subEntityQuery.addSelectColumn(Column.getColumn("OPToODSubEntityDetails", "*"));
        subEntityQuery.addSortColumn(new SortColumn(Column.getColumn("OPToODSubEntityDetails", "ORDERID"), true));
        Criteria criteria = new Criteria(Column.getColumn("OPToODSubEntityDetails", "ENTITY_NAME"), entityName, QueryConstants.EQUAL);
        logger.log(Level.INFO, "EntityMetaDataHandler getSubEntityList  subEntityQuery :::::::::" + subEntityQuery.toString());
        subEntityQuery.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(subEntityQuery);
        // With no matching rows the table is absent and an empty map is returned.
        if (dob.containsTable("OPToODSubEntityDetails")) {
            Iterator itr = dob.getRows("OPToODSubEntityDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // Sub-entity forms carry only id, name, parent name, key definitions and
                // framework; every other field keeps the form's default.
                EntityDetailsForm subEntityDetails = new EntityDetailsForm();
                String subEntityName = (String) row.get("SUBENTITY_NAME");
                subEntityDetails.setEntityId((Long) row.get("SUBENTITY_ID"));
                subEntityDetails.setEntityName(subEntityName);
                subEntityDetails.setParentEntityName((String) row.get("ENTITY_NAME"));
               
                subEntityDetails.setPrimaryKeyDefinition((String) row.get("PRIMARYKEYDEFINITION"));
                subEntityDetails.setForeignKeyDefinition((String) row.get("FOREIGNKEYDEFINITION"));
                subEntityDetails.setApiFramework((String) row.get("APIFRAMEWORK"));
                subEntityMap.put(subEntityName, subEntityDetails);
            }
        }
        return subEntityMap;
    }

    /**
     * Copies each name in the form's modified list to its column by reflection. For example,
     * "TotalCount" maps to TOTAL_COUNT and is read through getTotalCount(). getDeclaredMethod
     * finds only methods declared on the form's own class, so a name without such a no-arg getter
     * throws NoSuchMethodException and nothing is written.
     */
    public void updateEntityDetails(EntityDetailsForm entityDetailsForm) throws Exception {
        ArrayList<String> modifiedList = entityDetailsForm.getModifiedList();
        Class[] params = new Class[]{};
        Object[] paramsObj = new Object[]{};
        Map columnMap = getOPTOODEntityColumnNames();
        Criteria criteria = new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"), entityDetailsForm.getEntityId(), QueryConstants.EQUAL);
        DataObject entityDO = DataAccessUtil.getInstance().get("OPToODEntityDetails", criteria);
        logger.log(Level.INFO, "EntityMetaDataHandler updateEntityDetails DataObject Before Update ::" + entityDO.toString());
        // If no row has this ENTITY_ID, no column is set, but the unchanged DataObject is still
        // passed to update.
        if (entityDO.containsTable("OPToODEntityDetails")) {
            for (int index = 0; index < modifiedList.size(); index++) {
                String colName = (String) columnMap.get(modifiedList.get(index));
                String formMethodString = "get" + modifiedList.get(index);
                Method formMethod = entityDetailsForm.getClass().getDeclaredMethod(formMethodString, params);
                Object formValue = formMethod.invoke(entityDetailsForm, paramsObj);
                entityDO.set("OPToODEntityDetails", colName, formValue);
            }
        }

        logger.log(Level.INFO, "EntityMetaDataHandler updateEntityDetails DataObject After Update ::" + entityDO.toString());
        // Persisted through ResourcesUtil, while updateCoreConfig writes through DataAccessUtil.
        ResourcesUtil.getInstance().update(entityDO);
    }

    /**
     * Keys are form property names used to build getter names, and values are column names, so
     * "Order" reads getOrder() into ORDERID. OD_RELEASE_STATUS and the key-definition columns
     * other than PRIMARYKEYDEFINITION have no entry. A new map is built on every call.
     */
    public Map getOPTOODEntityColumnNames() throws Exception {
        Map formToDB = new LinkedHashMap();
        formToDB.put("EntityId", "ENTITY_ID");
        formToDB.put("EntityName", "ENTITY_NAME");
        formToDB.put("DisplayName", "DISPLAYNAME");
        formToDB.put("IsAdminEntity", "ISADMINENTITY");
        formToDB.put("StartTime", "START_TIME");
        formToDB.put("TotalCount", "TOTAL_COUNT");
        formToDB.put("ProcessedCount", "PROCESSED_COUNT");
        formToDB.put("ImportFailedCount", "IMPORT_FAILED_COUNT");
        formToDB.put("LastProcessedID", "LAST_PROCESSED_ID");
        formToDB.put("EndTime", "END_TIME");
        formToDB.put("PrimaryKeyDefinition", "PRIMARYKEYDEFINITION");
        formToDB.put("ApiFramework", "APIFRAMEWORK");
        formToDB.put("HelpdeskID", "HELPDESKID");
        formToDB.put("Order", "ORDERID");
        formToDB.put("Status", "STATUS");
        return formToDB;
    }

    public EntityDetailsForm getEntityByEntityId(Long entityId) throws Exception {
        Row row = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // Null when no row has this id; otherwise the single row becomes a form.
        if (dObj.isEmpty()) {
            return null;
        } else {
            row = dObj.getRow("OPToODEntityDetails");
            return new EntityDetailsForm(row);
        }
    }

    public DataObject getEntityDO(Object entityName) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
        // Only an ArrayList triggers an IN match over its elements; any other value, including
        // other List types, is compared for equality.
        if (entityName instanceof ArrayList) {
            sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), ((ArrayList) entityName).toArray(), QueryConstants.IN));
        } else {
            sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), entityName, QueryConstants.EQUAL));
        }
        return DataAccessUtil.getInstance().get(sql);
    }

    public JSONObject getEntityDetailsJson() throws Exception {
        logger.log(Level.INFO, "EntityMetaDataHandler getEntityDetailsJson Instantiated");
        JSONObject returnObject = new JSONObject();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
        // Rows come back in ascending ENTITY_ID order, and that order is kept in the JSON array.
        sql.addSortColumn(new SortColumn(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"), true));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (!dObj.isEmpty()) {
            Iterator<Row> itr = dObj.getRows("OPToODEntityDetails");
            JSONArray jsonArray = new JSONArray();
            while (itr.hasNext()) {
                Row r = itr.next();
                String entityName = r.get("ENTITY_NAME").toString();
                boolean isSupportedInOD = r.getInt("OD_RELEASE_STATUS").equals(OPtoODConstants.ODReleaseStatus.RELEASED);
                // Same release and licence rule as getNextEntity. priority_matrix_tech_override is
                // always left out, and this equals is case-sensitive while isLicenseEnabled
                // ignores case.
                if (!(isSupportedInOD && isLicenseEnabled(r.getString("ENTITY_NAME"))) || "priority_matrix_tech_override".equals(entityName)) {
                    continue;
                }
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("ENTITY_ID", r.get("ENTITY_ID"));
                jsonObj.put("ENTITY_NAME", entityName);
                jsonObj.put("TOTAL_COUNT", r.get("TOTAL_COUNT"));
                jsonObj.put("PROCESSED_COUNT", r.get("PROCESSED_COUNT"));
                jsonObj.put("IMPORT_FAILED_COUNT", r.get("IMPORT_FAILED_COUNT"));
                jsonObj.put("LAST_PROCESSED_ID", r.get("LAST_PROCESSED_ID"));
                jsonObj.put("START_TIME", r.get("START_TIME"));
                jsonObj.put("END_TIME", r.get("END_TIME"));
                jsonObj.put("STATUS", r.get("STATUS"));
                jsonObj.put("DISPLAYNAME", r.get("DISPLAYNAME"));
                jsonArray.put(jsonObj);
            }
            // entityList exists only when the table has rows. If every row is filtered out, it is
            // an empty array; if the table is empty, the result is {}.
            returnObject.put("entityList", jsonArray);
        }
        logger.log(Level.INFO, "EntityMetaDataHandler getEntityDetailsJson returnObject ::::::::" + returnObject.toString());
        return returnObject;
    }

    public void resetEntityDetailsTable() throws Exception {
        logger.log(Level.INFO, "EntityMetaDataHandler resetEntityDetailsTable Instantiated");
        // No criteria is set, so every entity row is cleared and goes back to YET_TO_START.
        // getNextEntity then starts again from the lowest ORDERID, with ORDERID and
        // OD_RELEASE_STATUS left as they are.
        UpdateQuery updateQuery = new UpdateQueryImpl("OPToODEntityDetails");
        updateQuery.setUpdateColumn("TOTAL_COUNT", null);
        updateQuery.setUpdateColumn("PROCESSED_COUNT", null);
        updateQuery.setUpdateColumn("IMPORT_FAILED_COUNT", null);
        updateQuery.setUpdateColumn("LAST_PROCESSED_ID", null);
        updateQuery.setUpdateColumn("START_TIME", null);
        updateQuery.setUpdateColumn("END_TIME", null);
        updateQuery.setUpdateColumn("STATUS", OPtoODConstants.EntityStatus.YET_TO_START);
        ResourcesUtil.getInstance().update(updateQuery);
        logger.log(Level.INFO, "Reset EntityDetailsTable");
    }

    /**
     * Builds the shared config once, on first use, and returns that same object on every later
     * call.
     */
    public static OPtoODCoreConfig getCoreConfig() throws Exception {
        if (coreConfig == null) {
            coreConfig = new OPtoODCoreConfig();
        }
        return coreConfig;
    }

    public void updateCoreConfig(OPtoODCoreConfig modifiedConfig) throws Exception {
        logger.log(Level.INFO, "EntityMetaDataHandler updateCoreConfig Instantiated");
        // No criteria is set, so the values are written to every OPToODCoreConfig row. The cached
        // coreConfig object is not changed here.
        UpdateQuery updateQuery = new UpdateQueryImpl("OPToODCoreConfig");
        updateQuery.setUpdateColumn("CLOUD_DC_NAME", modifiedConfig.getCloudDataCenter());
        updateQuery.setUpdateColumn("CLOUD_PORTAL_NAME", modifiedConfig.getCloudPortalName());
        updateQuery.setUpdateColumn("CREDENTIAL_ID", modifiedConfig.getCredentialID());
        updateQuery.setUpdateColumn("START_TIME", modifiedConfig.getStartTime());
        updateQuery.setUpdateColumn("FROM_DATE", modifiedConfig.getBoundryToStart());
        updateQuery.setUpdateColumn("IS_ALREADY_MIGRATED", modifiedConfig.isAlreadyMigrated());
        updateQuery.setUpdateColumn("IS_TRIAL", modifiedConfig.isTrial());
        updateQuery.setUpdateColumn("USER_ID", modifiedConfig.getUserID());
        updateQuery.setUpdateColumn("MIGRATION_STATUS", modifiedConfig.getMigrationStatus());
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Replaces the cached config unconditionally; handlers already initialised keep the object
     * they were given.
     */
    public static OPtoODCoreConfig resetAndGetCoreConfig() throws Exception {
        coreConfig = new OPtoODCoreConfig();
        return coreConfig;
    }

    public EntityDetailsForm getEntityByEntityName(String entityName) throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), entityName, QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        // Null for an unknown name; the name must match ENTITY_NAME exactly, and if several rows
        // match only one is used.
        if (dObj.isEmpty()) {
            return null;
        } else {
            Row row = dObj.getRow("OPToODEntityDetails");
            return new EntityDetailsForm(row);
        }

    }

    /**
     * Runs the pre-validation of each fixed entity that is released and licensed, and collects the
     * non-empty result arrays keyed by localized display name. If two entities share a display
     * name, the later array replaces the earlier one. Returns false when nothing failed; otherwise
     * writes the failures to the XLS file and returns true.
     */
    public static Boolean hasValidationFailures(SDResourceBundle bnd) throws Exception {
        ArrayList<String> entitiesToPreValidate = getEntitiesToPreValidate();
        JSONObject jsonObject = new JSONObject();
        Boolean isReleasedInOD = true;
        for (String entityToValidate : entitiesToPreValidate) {
            // The flag is recomputed for each entity, so its initial true value is never used by
            // the check.
            isReleasedInOD = DataAccessUtil.getInstance().get("OPToODEntityDetails", new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), entityToValidate, QueryConstants.EQUAL)).getFirstRow("OPToODEntityDetails").get("OD_RELEASE_STATUS").equals(OPtoODConstants.ODReleaseStatus.RELEASED);
            if (isReleasedInOD && EntityMetaDataHandler.getInstance().isLicenseEnabled(entityToValidate)) {
                EntityDetailsForm entityDetailsForm = EntityMetaDataHandler.getInstance().getEntityByEntityName(entityToValidate);
                // A null handler is not checked here. The NullPointerException it causes at
                // getPreValidationResults is caught and logged inside the try below.
                EntityDataHandlerIfc entityDataHandlerIfc = EntityMetaDataHandler.getInstance().getInstanceOfEntity(entityDetailsForm);
                try {
                    JSONArray jsonArray = entityDataHandlerIfc.getPreValidationResults();
                    if (jsonArray.length() > 0) {
                        jsonObject.put(bnd.getString(entityDetailsForm.getDisplayName()), jsonArray);
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Error occurred while getting pre validation results {0}", ex.getMessage());
                }
            }
        }
        if (jsonObject.length() == 0) {
            return false;
        } else {
            File file = OPtoODMigrationUtil.getPreValXLSFile();
            // Any old report is deleted first, and the folder is created before jxl writes the new
            // file.
            if (!file.isDirectory() && file.exists()) {
                file.delete();
            }
            File inputPath = new File(new StringBuffer(OPtoODMigrationUtil.getPreValXLSLocation()).toString());
            inputPath.mkdirs();
            WritableWorkbook workbook = Workbook.createWorkbook(file);
            try {
            int sheetNo = 0;
            // Sheets are named Validation Failed List_1, Validation Failed List_2 and so on,
            // matching sheet index plus one.
            workbook.createSheet("Validation Failed List_" + (sheetNo + 1), sheetNo);
            WritableSheet excelSheet = workbook.getSheet(sheetNo);
            ArrayList headers = new ArrayList();
            headers.add("Entity");
            headers.add("EntityId");
            headers.add("FieldName");
            headers.add("ReasonForFailure");
            headers.add("EntityTitle");
            int rowNo = 0;
            // Post-increment: the header takes row 0 and data starts at row 1.
            addArrayListToXLSSheet(headers, excelSheet, rowNo++);

            // org.json does not keep insertion order for keys, so the order of entities in the
            // sheet can differ from the validation order.
            Iterator entities = jsonObject.keys();

            while (entities.hasNext()) {
                String entity = entities.next().toString();
                JSONArray jsonArray = jsonObject.getJSONArray(entity);
                for(int i=0; i < jsonArray.length(); i++){
                    ArrayList row = new ArrayList();
                    JSONObject preValResult = jsonArray.getJSONObject(i);
                    // optString gives "" for a missing key, so a missing or empty "entity" falls
                    // back to the display-name key.
                    if(!"".equals(preValResult.optString("entity"))){
                        row.add(preValResult.optString("entity"));
                    }else{
                        row.add(entity);
                    }
                    // get throws JSONException when a key is missing, which aborts the workbook;
                    // the finally below still closes it.
                    row.add(preValResult.get("entity_id"));
                    row.add(preValResult.get("field_name"));
                    row.add(preValResult.get("message"));
                    // The title is added only when the key is present and not an empty string. A
                    // JSON null prints as "null", and rows without a title have four cells instead
                    // of five.
                    if(preValResult.has("entity_title") && (!"".equals(preValResult.get("entity_title")) || preValResult.get("entity_title")==JSONObject.NULL)){
                        row.add(preValResult.get("entity_title"));
                    }
                    addArrayListToXLSSheet(row, excelSheet, rowNo++);
                    // Start a new sheet before reaching the XLS row limit
                    if (rowNo >= 65535) {
                        sheetNo++;
                        workbook.createSheet("Validation Failed List_" + (sheetNo + 1), sheetNo);
                        excelSheet = workbook.getSheet(sheetNo);
                        rowNo = 0;
                        addArrayListToXLSSheet(headers, excelSheet, rowNo++);
                    }
                }

            }
            // write must run before close; the finally closes the workbook even when building it
            // fails.
            workbook.write();
            } finally {
            workbook.close();
            }

        }
        return true;
    }

    /**
     * Each element becomes a text cell in column i via toString, so numeric ids are stored as
     * text; a null element throws NullPointerException.
     */
    private static void addArrayListToXLSSheet(ArrayList row, WritableSheet excelSheet, int rowCount) throws Exception {
        for (int i = 0; i < row.size(); i++) {
            excelSheet.addCell(new Label(i, rowCount, row.get(i).toString()));
        }
    }

    /**
     * The list order sets the order of validation in hasValidationFailures, and a new list is
     * built on each call.
     */
    public static ArrayList getEntitiesToPreValidate() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("user");
        list.add("technician");
        list.add("udf_field");
        list.add("virtual_machine");
        list.add("request");
        list.add("project");
        list.add("task");
        list.add("site");
        return list;
    }
}

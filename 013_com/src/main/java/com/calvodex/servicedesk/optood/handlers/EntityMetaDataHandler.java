/*
 * Drives a data migration one entity at a time, with progress kept in the OPToODEntityDetails
 * table and related tables. A singleton loads a properties file that maps each entity name to a
 * handler class; getInstanceOfEntity builds and initialises that handler with the shared core
 * config. getNextEntity picks the entity to work on, and updateEntityDetails writes the form's
 * changed fields back by reflection. Other methods list entities as JSON, reset progress, save the
 * core configuration, and run pre-validation that writes failures to an .xls workbook.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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

	/**
	 * Single shared handler, created on first use by getInstance and also by the static block when
	 * the class loads.
	 */
	private static EntityMetaDataHandler instance = null;

	/**
	 * Parent of the process working directory; the handler-mapping properties file is read from
	 * the conf/Helpdesk folder beneath it.
	 */
	private static String rootDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;

	/**
	 * Entity name to handler class name, filled once by getInstance and read by
	 * getInstanceOfEntity.
	 */
	private static Properties optoodModuleHandlers = new Properties();

	/**
	 * Shared core config, created lazily by getCoreConfig and replaced by resetAndGetCoreConfig.
	 */
	private static OPtoODCoreConfig coreConfig;

	static {
		try {
			// Any failure here, including a missing properties file, is printed and does not stop
			// the class from loading.
			instance = getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		coreConfig = null;
	}

	private EntityMetaDataHandler() {
		logger.log(Level.INFO, "EntityMetaDataHandler instantiated");
	}

	/**
	 * Creates the instance and loads the handler mapping only on the first call; a load failure is
	 * logged and rethrown to the caller.
	 */
	public static EntityMetaDataHandler getInstance() throws Exception {
		if (instance == null) {
			instance = new EntityMetaDataHandler();
			InputStream inStream = null;
			try {
				inStream = new FileInputStream(
						rootDir + "conf" + File.separator + "Helpdesk" + File.separator + "OPtoODModuleHandlers.properties");
				optoodModuleHandlers.load(inStream);
			} catch (Exception e) {
				logger.log(Level.INFO, "Error occurred in loading OPtoODModuleHandlers properties file {0}", e.getMessage());
				throw e;

			} finally {
				// Closes the stream whether or not loading succeeded.
				if (inStream != null) {
					inStream.close();
				}
			}
		}

		return instance;
	}

	/**
	 * Returns null rather than throwing when the entity has no mapped class, or when the class
	 * cannot be created or its init fails; the error is only logged, so callers must check for
	 * null.
	 */
	public EntityDataHandlerIfc getInstanceOfEntity(EntityDetailsForm entityDetails) throws Exception {

		EntityDataHandlerIfc instance = null;
		String entityName = entityDetails.getEntityName();
		Class<?> cls = null;
		try {
			// Class.forName on a missing property gets null and fails, which the catch below
			// handles.
			cls = Class.forName(optoodModuleHandlers.getProperty(entityName));
			instance = (EntityDataHandlerIfc) cls.newInstance();
			instance.init(entityDetails, getCoreConfig());
		} catch (Exception e) {
			logger.log(Level.INFO, "Error occurred while creating entity instances {0}", new Object[] { e.getMessage() });
		}
		return instance;
	}

	public EntityDetailsForm getNextEntity() throws Exception {

		logger.log(Level.INFO, "EntityMetaDataHandler getNextEntity() instantiated");

		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
		// First looks for an entity already in progress, so an interrupted run resumes it before
		// starting a new one.
		sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails", "STATUS"), OPtoODConstants.EntityStatus.IN_PROGRESS,
				0));

		logger.log(Level.INFO, "EntityMetaDataHandler getNextEntity sql ::::::" + sql.toString());

		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		if (!dObj.isEmpty()) {
			// Only the first matching row is used if more than one entity is in progress.
			return new EntityDetailsForm(dObj.getRow("OPToODEntityDetails"));
		}

		Row nextEntityRow = null;

		// Otherwise scans entities that have not started, sorted by ORDERID, reusing the same
		// query with a new criteria.
		sql.addSortColumn(new SortColumn(Column.getColumn("OPToODEntityDetails", "ORDERID"), true));
		sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails", "STATUS"), OPtoODConstants.EntityStatus.YET_TO_START, 0));

		logger.log(Level.INFO, "EntityMetaDataHandler getNextEntity sql ::::::" + sql.toString());

		dObj = DataAccessUtil.getInstance().get(sql);

		if (dObj.isEmpty()) {
			return null;
		}

		Iterator rows = dObj.getRows("OPToODEntityDetails");

		while (rows.hasNext()) {
			Row tempRow = (Row) rows.next();

			// An entity is taken only if it is released, opted in, and its license check passes;
			// the first such row in ORDERID order wins.
			boolean isSupportedInOD = tempRow.getInt("OD_RELEASE_STATUS").equals(OPtoODConstants.ODReleaseStatus.RELEASED);
			boolean isOptMigration = tempRow.getInt("OPT_MIGRATION").equals(OPtoODConstants.OptMigration.OPTED);

			/*
			 * Allows only entity whose license feature is present in the user account. Also sets other data entity as zip
			 * created and proceeds to fetch the next entity in the list. This will make sure all the entity will fetched
			 * from SDP into zips only if their respective license features are available in their accounts.
			 */
			if (isSupportedInOD && isOptMigration && isLicenseEnabled(tempRow.getString("ENTITY_NAME"))) {
				nextEntityRow = tempRow;
				break;
			} else if (tempRow != null) {
				// Each skipped row is stored as ZIP_CREATED with a total count of 0, so it no
				// longer matches the not-started filter and later calls do not look at it again.
				EntityDetailsForm entityDetails = new EntityDetailsForm(tempRow);
				entityDetails.setStartTime(System.currentTimeMillis());
				entityDetails.setTotalCount(0L);
				entityDetails.setStatus(OPtoODConstants.EntityStatus.ZIP_CREATED);
				updateEntityDetails(entityDetails);
			}
		}

		return nextEntityRow != null ? new EntityDetailsForm(nextEntityRow) : null;
	}

	/**
	 * Some entity names map straight to module checks: for example, "impact" passes if either
	 * ProblemModule or ChangeModule is enabled. Every other name asks SDPAPIUtil which license to
	 * check.
	 */
	private boolean isLicenseEnabled(String entityName) throws Exception {
		if (entityName.equalsIgnoreCase("impact") || entityName.equalsIgnoreCase("urgency")) {
			return ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")
					|| ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
		} else if (entityName.equalsIgnoreCase("priority_matrix_tech_override")) {
			return ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");
		} else if (entityName.equalsIgnoreCase("change_udf_fields")) {
			return ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
		} else if (entityName.equalsIgnoreCase("projects_to_request_association")) {
			return ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
		}
		Object licenseToCheck = SDPAPIUtil.getLicenseToCheck(entityName);
		return ServiceDeskUtil.getInstance().isModuleEnabled((String) licenseToCheck);
	}

	/**
	 * Returns only released sub-entities of the given parent, keyed by sub-entity name in ORDERID
	 * order. A repeated name overwrites the earlier value but keeps its first position.
	 */
	public Map<String, EntityDetailsForm> getSubEntityList(String entityName) throws Exception {
		logger.log(Level.INFO, "EntityMetaDataHandler getSubEntityList Instantiated");

		Map<String, EntityDetailsForm> subEntityMap = new LinkedHashMap<String, EntityDetailsForm>();

		SelectQuery subEntityQuery = new SelectQueryImpl(Table.getTable("OPToODSubEntityDetails"));
		subEntityQuery.addSelectColumn(Column.getColumn("OPToODSubEntityDetails", "*"));
		subEntityQuery.addSortColumn(new SortColumn(Column.getColumn("OPToODSubEntityDetails", "ORDERID"), true));

		Criteria criteria = null;

		criteria = new Criteria(Column.getColumn("OPToODSubEntityDetails", "ENTITY_NAME"), (Object) entityName, 0);

		logger.log(Level.INFO, "EntityMetaDataHandler getSubEntityList  subEntityQuery :::::::::" + subEntityQuery.toString());

		subEntityQuery.setCriteria(criteria);

		DataObject dob = DataAccessUtil.getInstance().get(subEntityQuery);

		// Returns an empty map when the query finds no rows.
		if (dob.containsTable("OPToODSubEntityDetails")) {

			Iterator itr = dob.getRows("OPToODSubEntityDetails");

			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				boolean isSupportedInOD = row.getInt("OD_RELEASE_STATUS").equals(OPtoODConstants.ODReleaseStatus.RELEASED);

				if (isSupportedInOD) {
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
		}

		return subEntityMap;
	}

	/**
	 * Writes back only the fields named in the form's modified list. Each name is turned into a
	 * getter and a column; for example, "Status" calls getStatus() and stores the result in
	 * STATUS. getDeclaredMethod finds only getters declared on the form's own class.
	 */
	public void updateEntityDetails(EntityDetailsForm entityDetailsForm) throws Exception {

		ArrayList<String> modifiedList = entityDetailsForm.getModifiedList();

		Class<?> params[] = {};
		Object paramsObj[] = {};
		Map columnMap = getOPTOODEntityColumnNames();
		Criteria criteria = new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"), entityDetailsForm.getEntityId(), 0);
		DataObject entityDO = DataAccessUtil.getInstance().get("OPToODEntityDetails", criteria);

		logger.log(Level.INFO, "EntityMetaDataHandler updateEntityDetails DataObject Before Update ::" + entityDO.toString());
		// If no row has this ENTITY_ID, no value is set before the update call.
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

		ResourcesUtil.getInstance().update(entityDO);
	}

	/**
	 * Maps form property names, the suffix after "get" on EntityDetailsForm getters, to
	 * OPToODEntityDetails column names, as used by updateEntityDetails. A new property must be
	 * added here before it can be persisted.
	 */
	public Map getOPTOODEntityColumnNames() throws Exception {

		Map formToDB = new LinkedHashMap<String, Object>();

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

	/**
	 * Returns null when no row has the id; otherwise builds the form from the first row found.
	 */
	public EntityDetailsForm getEntityByEntityId(Long entityId) throws Exception {
		Row row = null;
		EntityDetailsForm entityDetails = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"), entityId, 0));

		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		if (dObj.isEmpty()) {
			return null;
		}

		else {
			row = dObj.getRow("OPToODEntityDetails");
			entityDetails = new EntityDetailsForm(row);
		}

		return entityDetails;
	}

	/**
	 * A list argument is matched as an array of names; any other value is compared as a single
	 * name.
	 */
	public DataObject getEntityDO(Object entityName) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
		if (entityName instanceof ArrayList) {
			sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), ((ArrayList) entityName).toArray(), 8));
		} else {
			sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), entityName, 0));
		}

		return DataAccessUtil.getInstance().get(sql);

	}

	/*
	 * Returns JSONObject with array of json objects with entitylist details
	 */
	public JSONObject getEntityDetailsJson(boolean isAllEntities) throws Exception {
		JSONObject returnObject = new JSONObject();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("OPToODEntityDetails", "ORDERID"), true));

		Criteria criteria = new Criteria(Column.getColumn("OPToODEntityDetails", "OD_RELEASE_STATUS"), OPtoODConstants.ODReleaseStatus.NOT_RELEASED, 1);

		if (!isAllEntities) {
			criteria = criteria.and(new Criteria(Column.getColumn("OPToODEntityDetails", "OPT_MIGRATION"), OPtoODConstants.OptMigration.NOT_OPTED, 1));
		}

		criteria = criteria
				.and(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), "priority_matrix_tech_override", 1));

		sql.setCriteria(criteria);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		// With no matching rows the result has no "entityList" key at all; with rows but none
		// licensed it holds an empty array.
		if (!dObj.isEmpty()) {
			Iterator<Row> itr = dObj.getRows("OPToODEntityDetails");
			Row r;
			JSONArray jsonArray = new JSONArray();
			while (itr.hasNext()) {
				r = (Row) itr.next();
				String entityName = r.get("ENTITY_NAME").toString();
				if (isLicenseEnabled(r.getString("ENTITY_NAME"))) {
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

			}

			returnObject.put("entityList", jsonArray);

		}

		return returnObject;

	}

	public void updateSelectedEntities(String[] entityList) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("OPToODEntityDetails");
		Criteria criteria = null;

		// The given entity ids are compared using criteria code 9, and the rows that match are set
		// to NOT_OPTED.
		criteria = new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"), entityList, 9);

		updateQuery.setCriteria(criteria);

		updateQuery.setUpdateColumn("OPT_MIGRATION", OPtoODConstants.OptMigration.NOT_OPTED);

		ResourcesUtil.getInstance().update(updateQuery);

		logger.log(Level.INFO, "Updated EntityDetailsTable");
	}

	public void resetEntityDetailsTable() throws Exception {

		logger.log(Level.INFO, "EntityMetaDataHandler resetEntityDetailsTable Instantiated");

		// Has no criteria, so every entity row is cleared of counts, times and last id, set to not
		// started, and opted back in.
		UpdateQuery updateQuery = new UpdateQueryImpl("OPToODEntityDetails");

		updateQuery.setUpdateColumn("TOTAL_COUNT", null);

		updateQuery.setUpdateColumn("PROCESSED_COUNT", null);

		updateQuery.setUpdateColumn("IMPORT_FAILED_COUNT", null);

		updateQuery.setUpdateColumn("LAST_PROCESSED_ID", null);

		updateQuery.setUpdateColumn("START_TIME", null);

		updateQuery.setUpdateColumn("END_TIME", null);

		updateQuery.setUpdateColumn("STATUS", OPtoODConstants.EntityStatus.YET_TO_START);

		updateQuery.setUpdateColumn("OPT_MIGRATION", OPtoODConstants.OptMigration.OPTED);

		ResourcesUtil.getInstance().update(updateQuery);

		logger.log(Level.INFO, "Reset EntityDetailsTable");
	}

	/**
	 * Lazily creates one config shared by all callers, including each handler built in
	 * getInstanceOfEntity.
	 */
	public static OPtoODCoreConfig getCoreConfig() throws Exception {
		if (coreConfig == null) {
			coreConfig = new OPtoODCoreConfig();
		}
		return coreConfig;
	}

	/**
	 * Has no criteria, so the values are written to every row of OPToODCoreConfig.
	 */
	public void updateCoreConfig(OPtoODCoreConfig modifiedConfig) throws Exception {

		logger.log(Level.INFO, "EntityMetaDataHandler updateCoreConfig Instantiated");
		UpdateQuery updateQuery = new UpdateQueryImpl("OPToODCoreConfig");

		updateQuery.setUpdateColumn("CLOUD_DC_NAME", modifiedConfig.getCloudDataCenter());

		updateQuery.setUpdateColumn("CLOUD_PORTAL_NAME", modifiedConfig.getCloudPortalName());

		updateQuery.setUpdateColumn("CREDENTIAL_ID", modifiedConfig.getCredentialID());

		updateQuery.setUpdateColumn("START_TIME", modifiedConfig.getStartTime());

		updateQuery.setUpdateColumn("FROM_DATE", modifiedConfig.getBoundryToStart());

		updateQuery.setUpdateColumn("TO_DATE", modifiedConfig.getBoundryToEnd());

		updateQuery.setUpdateColumn("IS_TRIAL", modifiedConfig.isTrial());

		updateQuery.setUpdateColumn("USER_ID", modifiedConfig.getUserID());

		updateQuery.setUpdateColumn("MIGRATION_STATUS", modifiedConfig.getMigrationStatus());

		DataAccessUtil.getInstance().update(updateQuery);

	}

	/**
	 * Replaces the shared config, so handlers built afterwards get the new object.
	 */
	public static OPtoODCoreConfig resetAndGetCoreConfig() throws Exception {
		coreConfig = new OPtoODCoreConfig();
		return coreConfig;
	}

	/**
	 * Returns null when no row has this name; otherwise the form is built from the first row.
	 */
	public EntityDetailsForm getEntityByEntityName(String entityName) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), entityName, 0));

		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		if (dObj.isEmpty()) {
			return null;
		} else {
			Row row = dObj.getRow("OPToODEntityDetails");
			return new EntityDetailsForm(row);
		}
	}

	/**
	 * Runs pre-validation only for names in the fixed list that are released, licensed, and among
	 * the selected ids. Results are keyed by localized display name. Returns false when nothing
	 * failed; otherwise it rebuilds the report workbook and returns true.
	 */
	public static Boolean hasValidationFailures(SDResourceBundle bnd, Long[] entitySelection) throws Exception {
		ArrayList<String> entitiesToPreValidate = getEntitiesToPreValidate();
		List entityList = Arrays.asList(entitySelection);
		JSONObject jsonObject = new JSONObject();
		for (String entityToValidate : entitiesToPreValidate) {
			EntityDetailsForm entityDetailsForm = EntityMetaDataHandler.getInstance().getEntityByEntityName(entityToValidate);
			if (entityDetailsForm.getOdReleaseStatus() == OPtoODConstants.ODReleaseStatus.RELEASED.intValue() && EntityMetaDataHandler.getInstance().isLicenseEnabled(entityToValidate) && entityList.contains(entityDetailsForm.getEntityId())) {
				EntityDataHandlerIfc entityDataHandlerIfc = EntityMetaDataHandler.getInstance().getInstanceOfEntity(entityDetailsForm);
				try {
					// A null handler or any failure here is logged and that entity is skipped, so
					// one bad handler does not stop the others.
					JSONArray jsonArray = entityDataHandlerIfc.getPreValidationResults();
					if (jsonArray.length() > 0) {
						jsonObject.put(bnd.getString(entityDetailsForm.getDisplayName()), jsonArray);
					}
				} catch (Exception e) {
					logger.log(Level.INFO, "Error occurred while getting pre validation results {0}", e.getMessage());
				}
			}
		}
		if (jsonObject.length() == 0) {
			return false;
		}
		// Removes old report files, but not subfolders, before writing a new one.
		File dir = new File(new StringBuffer(OPtoODMigrationUtil.getPreValXLSLocation()).toString());
		if (dir.exists()) {
			for (File file : dir.listFiles()) {
				if (!file.isDirectory()) {
					file.delete();
				}
			}
		}

		File inputPath = new File(new StringBuffer(OPtoODMigrationUtil.getPreValXLSLocation()).toString());
		inputPath.mkdirs();
		File file = OPtoODMigrationUtil.getPreValXLSFile();
		// Closed in the finally block even if writing fails partway.
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		try {
		/* Writing in excelsheet */
		int SheetNo = 0;
		workbook.createSheet("Validation Failed List_" + (SheetNo + 1), SheetNo);
		WritableSheet excelSheet = workbook.getSheet(SheetNo);
		ArrayList headers = new ArrayList();
		headers.add("Entity");
		headers.add("EntityId");
		headers.add("FieldName");
		headers.add("ReasonForFailure");
		headers.add("EntityTitle");
		int rowNo = 0;
		addArrayListToXLSSheet(headers, excelSheet, rowNo++);
		Iterator entities = jsonObject.keys();
		while (entities.hasNext()) {
			String entity = entities.next().toString();
			JSONArray jsonArray = jsonObject.getJSONArray(entity);
			for (int i = 0; i < jsonArray.length(); i++) {
				ArrayList row = new ArrayList();
				JSONObject preValResult = jsonArray.getJSONObject(i);
				// Uses the result's own "entity" value when it is not empty; otherwise uses the
				// display-name key.
				if (!"".equals(preValResult.optString("entity"))) {
					row.add(preValResult.optString("entity"));
				} else {
					row.add(entity);
				}
				row.add(preValResult.get("entity_id"));
				row.add(preValResult.get("field_name"));
				row.add(preValResult.get("message"));
				// The title column is added only when the key is present and its value is not an
				// empty string; a JSON null value is still added.
				if (preValResult.has("entity_title") && (!"".equals(preValResult.get("entity_title")) || preValResult.get("entity_title") == JSONObject.NULL)) {
					row.add(preValResult.get("entity_title"));
				}
				addArrayListToXLSSheet(row, excelSheet, rowNo++);
				// Starts a new sheet with its own header once rowNo reaches 65535, keeping within
				// the .xls row limit. Each sheet holds the header at row 0 plus data rows 1 to
				// 65534, so 65534 data rows per sheet.
				if (rowNo >= 65535) {
					SheetNo++;
					workbook.createSheet("Validation Failed List_" + (SheetNo + 1), SheetNo);
					excelSheet = workbook.getSheet(SheetNo);
					rowNo = 0;
					addArrayListToXLSSheet(headers, excelSheet, rowNo++);
				}

			}
		}
		workbook.write();
		} finally {
		workbook.close();
		}
		return true;

	}

	/**
	 * Writes each value as a text cell in column i of the given row, after passing its string form
	 * through replaceVulnarableChar.
	 */
	private static void addArrayListToXLSSheet(ArrayList row, WritableSheet excelSheet, int rowCount) throws Exception {

		for (int i = 0; i < row.size(); i++) {
			excelSheet.addCell(new Label(i, rowCount, StringUtil.getInstance().replaceVulnarableChar(row.get(i).toString())));
		}
	}

	/**
	 * Fixed set of entity names that hasValidationFailures checks, in this order; a new list is
	 * returned on each call.
	 */
	public static ArrayList getEntitiesToPreValidate() {
		ArrayList<String> list = new ArrayList();
		list.add("user");
		list.add("technician");
		list.add("udf_field");
		list.add("virtual_machine");
		list.add("request");
		list.add("project");
		list.add("task");
		list.add("site");
		list.add("solution");
		list.add("support_group");
		return list;
	}

	/**
	 * Resolves a media id to its stored file: the first MediaDetails row gives a FILEID, whose
	 * file row holds the PATH returned.
	 */
	public static String getFilePath(long id) throws Exception {
		String path = null;
		DataObject obj = InlineImageUtil.getInstance().getImageDO(Collections.singletonList(id));
		Row row = obj.getFirstRow("MediaDetails");
		Row fileRow = InlineImageUtil.getFileRow(obj, row.getLong("FILEID"));
		path = fileRow.getString("PATH");
		return path;

	}
}

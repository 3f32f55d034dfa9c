/*
 * Restores a whole-instance backup into one portal. It unpacks the password-protected archive,
 * checks the build number and helpdesk, decides whether the backup came from this same setup, and
 * then runs a restore handler, chosen by reflection, for each entity returned by
 * ExportImportUtil.getBackupRestoreEntities. Data moves between steps through MDHThreadLocal
 * entries (restore path, progress flags, API-to-backup entity name map) and static members of
 * ImportInstanceAPIHandler (same-setup flag, same-SQL-server flag, UVH DataObject,
 * special-handling map, ID map, summaries). For same-setup restores, resigned users of the default
 * helpdesk are copied as active rows before the entity loop and set back to resigned afterwards.
 * Post-processing, thread-local cleanup, backup folder deletion, throttle reset and summary
 * writing run in a finally block whether or not a step failed.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.db.adapter.RestoreErrors;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.tools.BackupUtil;
import com.calvodex.servicedesk.tools.Restore;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipArchiver;
import com.zoho.toolkit.commons.archive.SevenZipExtract;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold no fields; every step shares state through static members of
 * ImportInstanceAPIHandler and MDHThreadLocal entries, which is why initializeInstanceRestore
 * clears them in its finally block before returning.
 */
public class ImportInstanceInitializer {

	private static final Logger LOGGER = Logger.getLogger(ImportInstanceInitializer.class.getName());

	/**
	 * The handler class name from the entity metadata is appended to this prefix, so a handler
	 * named X resolves to com.calvodex.servicedesk.optoop.handlers.X.
	 */
	protected static final String PACKAGE_STRING = "com.calvodex.servicedesk.optoop.handlers.";
	/**
	 * Thread-local key whose value maps an entity's API name to its backup restore name while that
	 * entity's handler runs.
	 */
	protected static final String APIENTITY_VS_BACKUPRESTOREENTITY = "APIEntity_VS_BackupRestoreEntity";

	/**
	 * This static list is shared by all restores. It is cleared and the four module directory names
	 * are added to it on every call to initializeInstanceRestore.
	 */
	protected static final List<String> MODULEHANDLINGENTITYDIRECTORYLIST = new ArrayList<>();

	/**
	 * backupPathLocationToRestore must be non-null, because replaceFirst is called on it at the
	 * start of the try. For example, "/data/b1.ezip" becomes the restore path "/data/b1", and
	 * BackupDetails.txt and UVHValues.json are read from that path. Any exception is rethrown
	 * after the finally block has cleaned up.
	 */
	public void initializeInstanceRestore(Long portalID, String password, String backupPathLocationToRestore) throws Exception {

		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		String isThrottleDisabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_THROTTLES","SECURITY_SETTINGS");

		// Throttles are switched on here only when they were not already disabled. The same test
		// in the finally block sets them back to false only in that case, so a setup that already
		// had them disabled keeps that setting.
		if(!"true".equalsIgnoreCase(isThrottleDisabled)) {
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("DISABLE_THROTTLES","SECURITY_SETTINGS","true");
		}
		// The portal ID is set before the try, and validateSetupForRestoration checks it. If there
		// was no previous helpdesk ID, the finally block does not reset it, and portalID stays on
		// the thread.
		MDHThreadLocal.setHelpdeskId(portalID);
		try {
			// The pattern removes ".ezip" only at the very end of the path; any other path is
			// stored unchanged. The loaders and the folder deletion in finally all read this
			// entry.
			MDHThreadLocal.setAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH",backupPathLocationToRestore.replaceFirst("\\.ezip$",""));
			ExportImportUtil exportImportUtil = ExportImportUtil.getInstance();

			// Extraction must come first, because every following step reads files from the
			// extracted backup.
			unZipBackUpFolder(backupPathLocationToRestore,password);

			// Validation runs before any data is changed. A build mismatch or an invalid helpdesk
			// throws here, and only the finally cleanup runs after it.
			validateSetupForRestoration();
			
			// This sets ImportInstanceAPIHandler.isSimilarSetupRestoration. executePreRestoration
			// and the entity skip test below both depend on it, so the call must stay before them.
			determineIfSameSetupRestore();

			executePreRestoration();

			loadUVHValuesDObj();

			loadModuleHandlingEntityDirectories();

			// These flags are set only once all preparation has succeeded, and they stay in place
			// for the whole entity loop.
			MDHThreadLocal.setAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS",Boolean.TRUE);
			MDHThreadLocal.setAdditionalInfo("ESMACCESSAUTHORIZEDBYFILTER", Boolean.TRUE);
			for(String restoreEntityName : exportImportUtil.getBackupRestoreEntities()) {

				InstanceBREntityMetaDataHolder.InstanceEntity instanceLevelEntity = InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(restoreEntityName);

				// In a same-setup restore, entities marked as skippable are left out completely,
				// and their handler is never loaded.
				if(instanceLevelEntity.getIsSkippedForSameInstanceRestoration() && ImportInstanceAPIHandler.isSimilarSetupRestoration) {
					continue;
				}

				// Restore handler for the entity is resolved by class name within this package
				Class<?> classObj = Class.forName(PACKAGE_STRING + instanceLevelEntity.getRestoreHandlerClass());
				// The resolved class needs a no-argument constructor and must extend
				// ImportInstanceAPIHandler; otherwise reflection or the cast throws. That
				// exception stops the loop, so later entities are not restored.
				Constructor<?> constructor = classObj.getDeclaredConstructor();
				ImportInstanceAPIHandler importInstanceAPIHandler = (ImportInstanceAPIHandler) constructor.newInstance();

				// When the backup entity name differs from its API entity name (ignoring case),
				// the API-to-backup name map is published only for the duration of that handler's
				// restoreData call. If restoreData throws, the finally block removes the entry
				// instead.
				if( ! restoreEntityName.equalsIgnoreCase( instanceLevelEntity.getAPIEntityName() ) ) {
					HashMap<String,String> additionalInfo = new HashMap();
					additionalInfo.put(instanceLevelEntity.getAPIEntityName(),restoreEntityName);
					MDHThreadLocal.setAdditionalInfo(APIENTITY_VS_BACKUPRESTOREENTITY,additionalInfo);
					importInstanceAPIHandler.restoreData(restoreEntityName);
					MDHThreadLocal.removeAdditionalInfo(APIENTITY_VS_BACKUPRESTOREENTITY);
				} else {
					importInstanceAPIHandler.restoreData(restoreEntityName);
				}
			}

		} catch(Exception e) {
			// The exception is rethrown unchanged; this block only ensures the finally cleanup
			// runs first.
			throw e;
		} finally {
			// Post-restoration errors are printed and swallowed so that the remaining cleanup
			// still runs.
			try { executePostRestoration(); } catch (Exception e) { e.printStackTrace(); }

			MDHThreadLocal.removeAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS");
			MDHThreadLocal.removeAdditionalInfo("ESMACCESSAUTHORIZEDBYFILTER");
			MDHThreadLocal.removeAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_FOLDER_NAME");
			MDHThreadLocal.removeAdditionalInfo(APIENTITY_VS_BACKUPRESTOREENTITY);

			LOGGER.log(Level.INFO, " **** Going to delete the backup directory ****** ");
			// The path is read here, before its thread-local entry is removed below; the reverse
			// order would pass null to the deletion.
			ExportInstanceInitializer.deleteBackUpFolder((String)MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH"));

			LOGGER.log(Level.INFO, " **** Backup directory deletion completed ****** ");

			MDHThreadLocal.removeAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH");

			if(!"true".equalsIgnoreCase(isThrottleDisabled)) {
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("DISABLE_THROTTLES","SECURITY_SETTINGS","false");
			}

			if(oldHelpDeskID != null) {
				MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
			}

			// Summaries and failure logs are saved before the static collections are cleared
			// below, because clearing first would lose them. Clearing is also what keeps one
			// restore's results out of the next.
			if(!ImportInstanceAPIHandler.responseSummaryJSONArray.isEmpty()) {
				ExportImportConfigUtil.getInstance().addInstanceRestoreSummary(ImportInstanceAPIHandler.responseSummaryJSONArray.toString());
			}
			if(!ImportInstanceAPIHandler.instanceRestoreFailureResponse.isEmpty()) {
				ExportImportConfigUtil.getInstance().writeFailureLogs(ImportInstanceAPIHandler.instanceRestoreFailureResponse);
			}

			ImportInstanceAPIHandler.clearSourceVsTargetIdMap();
			ImportInstanceAPIHandler.getSpecialHandlingObject().clear();
			ImportInstanceAPIHandler.responseSummaryJSONArray.clear();
			ImportInstanceAPIHandler.instanceRestoreFailureResponse.clear();
		}
	}

	/**
	 * Extracts the archive into ExportImportUtil.DEFAULTDACKUPDIRECTORY, using two extraction
	 * threads and the given password.
	 */
	private void unZipBackUpFolder(String zipName, String archivePassword) throws Exception {

		try {
			// A null archive name falls back to Restore.pathOfFile.
			if (null == zipName) {
				zipName = Restore.pathOfFile;
			}
			File zipFile = new File(zipName);
			SevenZipArchiver archiver = SevenZip.archiverBaseDir(new File(BackupUtil.getArchivePath()).toPath());
			SevenZipExtract extractSevenZip = SevenZip.extractBuilder().archiveFile(zipFile.toPath()).destination(new File(ExportImportUtil.DEFAULTDACKUPDIRECTORY).toPath()).noOfThreads(2).password(archivePassword).build();
			archiver.extract(extractSevenZip);

		} catch (Exception e) {
			// Every failure, whether a bad password, a corrupt archive or an I/O error, is
			// reported as the same incorrect-contents-or-password message, and the original
			// exception is not attached.
			throw new Exception(RestoreErrors.INCORRECT_CONTENTS_OR_PASSWORD_IN_ZIP.getMessage());
		}
	}

	/**
	 * Reads UVHValues.json from the restore path and deserializes it into the static
	 * ImportInstanceAPIHandler.UVHValueDObj for the handlers to use. A missing file or invalid
	 * JSON throws and aborts the restore.
	 */
	private void loadUVHValuesDObj() throws Exception{

		File uvhValuesJSON = Paths.get((String)MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH")+ File.separator+ "UVHValues.json").normalize().toFile();
		ImportInstanceAPIHandler.UVHValueDObj = PersistenceUtil.deserializeJson(new JSONObject(FileUtils.readFileToString(uvhValuesJSON, StandardCharsets.UTF_8)), true);
	}

	private void determineIfSameSetupRestore() throws DataAccessException, IOException {

		// The flag is reset first because it is static and would otherwise keep the value from an
		// earlier restore.
		ImportInstanceAPIHandler.isSimilarSetupRestoration = Boolean.FALSE;
		
		File backupDetailsFile = Paths.get((String)MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH")+ File.separator+ "BackupDetails.txt").normalize().toFile();
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "INSTANCE_LEVEL_BACKUP_RESTORE", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"BACKUP_DETAILS",QueryConstants.EQUAL));
		DataObject globalConfigDO = DataAccess.get(QueryConstructor.get("GlobalConfig",criteria));
		// BackupDetails.txt is read only when GlobalConfig holds at least one
		// INSTANCE_LEVEL_BACKUP_RESTORE / BACKUP_DETAILS row. With no such row the restore is
		// treated as a different setup.
		if(globalConfigDO.containsTable("GlobalConfig")) {
			JSONObject fileJSON = new JSONObject(FileUtils.readFileToString(backupDetailsFile, StandardCharsets.UTF_8));
			JSONObject dbJSON;
			Iterator<Row> rowIterator = globalConfigDO.getRows("GlobalConfig");
			while(rowIterator.hasNext()) {
				Row globalConfigRow = rowIterator.next();
				dbJSON = new JSONObject(globalConfigRow.get("PARAMVALUE").toString());
				// Both RANDOM_NUMBER and BACKUP_TIME must be equal between the backup file and one
				// stored row. One matching row is enough, and the loop stops there. A missing key
				// in either JSON makes getLong throw.
				if(fileJSON.getLong("RANDOM_NUMBER") == dbJSON.getLong("RANDOM_NUMBER") && fileJSON.getLong("BACKUP_TIME") == dbJSON.getLong("BACKUP_TIME")) {
					ImportInstanceAPIHandler.isSimilarSetupRestoration = Boolean.TRUE;
					break;
				}
			}
		}
		LOGGER.log(Level.INFO, " **** IS SAME SETUP RESTORATION PROCESS ****** "+ImportInstanceAPIHandler.isSimilarSetupRestoration);
	}

	/**
	 * Two checks can reject the restore: the backup's BUILD_NUMBER must equal the running build,
	 * and the thread's helpdesk, set to portalID earlier, must be valid. It also records whether
	 * the backup was taken on the same database server type.
	 */
	private void validateSetupForRestoration() throws JSONException, IOException, Exception {

		File backupDetailsFile = Paths.get((String) MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH") + File.separator + "BackupDetails.txt").normalize().toFile();
		JSONObject fileJSON = new JSONObject(FileUtils.readFileToString(backupDetailsFile, StandardCharsets.UTF_8));
		if(fileJSON.getLong("BUILD_NUMBER") != Long.valueOf(SDDataManager.getInstance().getBuildNumber())) {
			LOGGER.log(Level.INFO, " **** RESTORATION OPERATION CANNOT BE PERFORMED ****** ");
			LOGGER.log(Level.INFO, " **** MISS MATCH IN BACKUP BUILD NUMBER AND RESTORING BUILD NUMBER ****** ");
			throw new Exception(" MISS MATCH IN BACKUP BUILD NUMBER AND RESTORING BUILD NUMBER ");
		}else if(!MDHSettings.getInstance().isValidHelpdeskId(MDHThreadLocal.getHelpdesk())) {
			LOGGER.log(Level.INFO, " **** RESTORATION OPERATION CANNOT BE PERFORMED ****** ");
			LOGGER.log(Level.INFO, " **** INVALID HELPDESK ID PROVIDED FOR RESTORATION ****** ");
			throw new Exception(" INVALID HELPDESK ID PROVIDED FOR RESTORATION ");
		}
		// The SQL_SERVER value from the file is compared with the active database server, ignoring
		// case. optString does not throw when the key is missing.
		if(ConnectionUtil.getActiveDBServer().equalsIgnoreCase(fileJSON.optString("SQL_SERVER"))){
			ImportInstanceAPIHandler.isBackupRestoreInSameSQLServer = Boolean.TRUE;
		}else{
			ImportInstanceAPIHandler.isBackupRestoreInSameSQLServer = Boolean.FALSE;
		}
	}

	/**
	 * Runs only for same-setup restores. Its failures are logged or printed and never stop the
	 * restore.
	 */
	private void executePreRestoration() {

		if(ImportInstanceAPIHandler.isSimilarSetupRestoration) {

			JSONObject associateJSON = new JSONObject("{\"associate_portal_requester\":{\"is_alluser_as_requester\":true}}");
			Entity entity = Entity.getByName("associate_portal_requester");
			// An internal update API call on associate_portal_requester with
			// is_alluser_as_requester=true. A failed result is only logged.
			InternalAPICallDetail.InternalAPICallResult apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(entity, MDHThreadLocal.getHelpdesk(), associateJSON).buildAndInvoke();
			JSONObject resultantJSON = apiCallResult.getResultJSON();

			if(apiCallResult.isAPICallSuccessfull()) {
				LOGGER.log(Level.INFO, " :: All user get imported to the user sucessfully :: "+resultantJSON);
			}else {
				LOGGER.log(Level.INFO, " !!! FAILURE in importing users to the portal :: "+resultantJSON);
			}

			LOGGER.info(" :: Going to make inactive users as active users for same-setup restore operations :: ");

			try {

				// On MSSQL the resigned users are processed in primary-key ranges; every other
				// database uses offset paging, as below.
				if("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
					makeInactiveUserActiveInMssql();
				} else {

					SelectQuery selectQueryObj = new SelectQueryImpl(Table.getTable("PortalUsers"));
					selectQueryObj.addSelectColumn(Column.getColumn("PortalUsers", "*"));

					Criteria criteriaObj = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", QueryConstants.EQUAL);
					criteriaObj = criteriaObj.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), QueryConstants.EQUAL));


					// Pages hold 200 rows. For example, 450 resigned users give three pages, and
					// the query for the fourth page returns no PortalUsers table, which ends the
					// loop.
					int startIndex = 0; int fetchCount = 200;
					selectQueryObj.setCriteria(criteriaObj);

					try {

						// Resigned users are fetched page by page until no rows are left
						while (Boolean.TRUE) {

							// Offset paging stays stable because processed users are not changed:
							// active copies are inserted instead, and those copies no longer match
							// the RESIGNED filter.
							selectQueryObj.setRange(new Range(startIndex,fetchCount));

							LOGGER.info(" :: Select Query for fetching resigned users in IT Helpdesk :: "+RelationalAPI.getInstance().getSelectSQL(selectQueryObj));

							DataObject dataObject = DataAccess.get(selectQueryObj);
							if (!dataObject.containsTable("PortalUsers")) {
								break;
							}

							addIncativeUsersAsActiveInRestoratinSetup(dataObject);

							startIndex +=fetchCount;
						}

					} catch(Exception e) {
						// A failure on any page ends the paging, and users on later pages are not
						// reactivated.
						e.printStackTrace();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			LOGGER.info(" :: Making inactive users as active users for same-setup restore operation completed :: ");
		}
	}

	/**
	 * For each resigned row, inserts a new PortalUsers row copying every column except ID, with
	 * STATUS forced to ACTIVE. The new row's ID is recorded so executePostRestoration can mark it
	 * RESIGNED again.
	 */
	private void addIncativeUsersAsActiveInRestoratinSetup(DataObject dataObject) throws Exception{

		TransactionManager transactionManager = null;
		try {
			Iterator<Row> iterator = dataObject.getRows("PortalUsers");

			while (iterator.hasNext()) {

				Row rowObj = iterator.next();
				Row insertingRow = new Row("PortalUsers");

				// Columns come from the table definition, so a column added to PortalUsers is
				// copied without changes here.
				for (String columnName : MetaDataUtil.getTableDefinitionByName("PortalUsers").getColumnNames()) {

					if ("STATUS".equalsIgnoreCase(columnName)) {
						insertingRow.set(columnName, "ACTIVE");
						continue;
					} else if ("ID".equalsIgnoreCase(columnName) && ( ! "HELPDESKID".equalsIgnoreCase(columnName) )) {
						continue;
					}

					insertingRow.set(columnName, rowObj.get(columnName));
				}

				transactionManager = DataAccess.getTransactionManager();
				DataObject insertingDO = new WritableDataObject();
				insertingDO.addRow(insertingRow);

				// Each user is inserted and committed in its own transaction. Users committed
				// before a failure stay inserted and stay recorded in the list.
				transactionManager.begin();
				Row insertedRow = ResourcesUtil.getInstance().add(insertingDO).getFirstRow("PortalUsers");
				transactionManager.commit();

				// Inserted user IDs are kept so they can be set back to RESIGNED after the restore
				if(!ImportInstanceAPIHandler.getSpecialHandlingObject().containsKey("Ressigned_Users_Update")) {
					List<Long> ressignedUsersList = new ArrayList<Long>();
					ressignedUsersList.add(insertedRow.getLong("ID"));
					ImportInstanceAPIHandler.getSpecialHandlingObject().put("Ressigned_Users_Update", ressignedUsersList);
				} else {
					((List) ImportInstanceAPIHandler.getSpecialHandlingObject().get("Ressigned_Users_Update")).add(insertedRow.getLong("ID"));
				}
			}

		}catch(Exception e) {
			// On failure the current transaction is rolled back and the exception is swallowed.
			// The remaining rows of this DataObject are skipped, and the caller carries on.
			if(transactionManager != null) {
				try {
					transactionManager.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * With MDH enabled, each allowed ID range of the default helpdesk (start mapped to end) is
	 * scanned from its start up to the highest resigned ID inside it. Without MDH, one scan runs
	 * from ID 1 up to the highest resigned ID overall.
	 */
	private void makeInactiveUserActiveInMssql() throws Exception {

		if(MDHSettings.getInstance().isMDHSetup()) {

			for(Map.Entry<Long,Long> entry : MDHSettings.getInstance().getAllowedRange(MDHSettings.getInstance().getDefaultHelpdeskId()).entrySet()) {

				Long startSequence = entry.getKey();
				Long endSequence = entry.getValue();

				Long startPrimeKeyValue = startSequence;
				Long maxPrimeKeyValue = getMaxPrimeColumnValueForPortalUser(startSequence, endSequence);

				makeInactiveUserActiveInMssql(startPrimeKeyValue, maxPrimeKeyValue);
			}
		} else {

			Long startPrimeKeyValue = 1l;
			Long maxPrimeKeyValue = getMaxPrimeColumnValueForPortalUser(null, null);
			
			makeInactiveUserActiveInMssql(startPrimeKeyValue, maxPrimeKeyValue);
		}
	}

	/**
	 * Returns the largest ID of a RESIGNED PortalUsers row, restricted to the inclusive range only
	 * when both bounds are given, or null when no such row exists. The query goes through
	 * getAllHelpdeskData and has no HELPDESKID filter, unlike the batch query.
	 */
	protected Long getMaxPrimeColumnValueForPortalUser(Long startSequence, Long endSequence) throws Exception {

		Long maxPrimeColumnValue = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
		// The MAX aggregate gets the alias ID so that the result row can be read back with
		// getLong("ID").
		Column column = Column.getColumn("PortalUsers", "ID").maximum();
		column.setTableAlias("PortalUsers");
		column.setColumnName("ID");
		column.setColumnAlias("ID");
		selectQuery.addSelectColumn(column);

		if (startSequence != null && endSequence != null) {
			Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "ID"), new Long[]{startSequence,endSequence}, QueryConstants.BETWEEN);
			selectQuery.setCriteria(criteria);
		}

		// When a range criterion was set above, the RESIGNED condition is ANDed onto it; otherwise
		// it becomes the only criterion.
		if(selectQuery.getCriteria() != null) {
			selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", QueryConstants.EQUAL)));
		}else {
			selectQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", QueryConstants.EQUAL));
		}

		DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData(selectQuery);
		if (dataObject.containsTable("PortalUsers")) {
			maxPrimeColumnValue = (Long) dataObject.getFirstRow("PortalUsers").getLong("ID");
		}
		return maxPrimeColumnValue;
	}

	/**
	 * Scans IDs in inclusive windows of 100 up to maxPrimeKeyValue. For example, start 1 and max
	 * 250 give windows 1–100, 101–200 and 201–300, and the loop ends when start reaches 301. A
	 * null max runs no window.
	 */
	private void makeInactiveUserActiveInMssql(Long startPrimeKeyValue, Long maxPrimeKeyValue) throws Exception {

		Long identifierTableBackupRowCount = 0l;
		// Users are processed in ID batches of 100 up to the highest resigned user ID
		while (maxPrimeKeyValue != null && startPrimeKeyValue <= maxPrimeKeyValue) {

			SelectQuery selectQueryObj = new SelectQueryImpl(Table.getTable("PortalUsers"));
			selectQueryObj.addSelectColumn(Column.getColumn("PortalUsers", "*"));

			Criteria criteriaObj = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", QueryConstants.EQUAL);
			criteriaObj = criteriaObj.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), QueryConstants.EQUAL));
			// Each window is further limited to RESIGNED users of the default helpdesk, so rows
			// from other helpdesks in the range are left alone.
			criteriaObj = criteriaObj.and(new Criteria(Column.getColumn("PortalUsers", "ID"), new Long[]{startPrimeKeyValue,startPrimeKeyValue+99}, QueryConstants.BETWEEN));

			selectQueryObj.setCriteria(criteriaObj);
			LOGGER.log(Level.INFO, " Select Query for MSSQL making users inactive : "+RelationalAPI.getInstance().getSelectSQL(selectQueryObj));
			DataObject backUpDObj = DataAccess.get(selectQueryObj);

			// Empty windows still advance by 100, so gaps in the ID sequence cannot stall the
			// loop.
			if (backUpDObj.isEmpty()) {
				startPrimeKeyValue += 100;
				continue;
			}

			addIncativeUsersAsActiveInRestoratinSetup(backUpDObj);

			startPrimeKeyValue +=100;
			// This count of fetched rows is used only for the log line below.
			identifierTableBackupRowCount += backUpDObj.size("PortalUsers");
		}

		LOGGER.log(Level.INFO, " :: Total fetched Identifier table rows for the table PortalUsers :: "+identifierTableBackupRowCount);
	}

	/**
	 * Runs from the finally block of initializeInstanceRestore, even after a failed restore.
	 * Failures in the per-user updates are printed; failures in the template and bulk API steps
	 * propagate to the caller, which prints them.
	 */
	private void executePostRestoration() throws Exception {

		// The active copies made by executePreRestoration are set back to RESIGNED one ID at a
		// time, so one failed update does not block the rest. The key is then removed.
		if( ImportInstanceAPIHandler.isSimilarSetupRestoration && ImportInstanceAPIHandler.getSpecialHandlingObject().containsKey("Ressigned_Users_Update") ) {

			LOGGER.info(" :: Making inactive users from active users in same setup restoration has been started :: ");

			List<Long> ressignedUsersList = (List) ImportInstanceAPIHandler.getSpecialHandlingObject().get("Ressigned_Users_Update");

			for( Long ressignedUserId : ressignedUsersList ) {

				UpdateQuery updateQueryObj = new UpdateQueryImpl("PortalUsers");
				updateQueryObj.setUpdateColumn("STATUS", "RESIGNED");
				updateQueryObj.setCriteria(new Criteria(Column.getColumn("PortalUsers", "ID"), ressignedUserId, QueryConstants.EQUAL));

				try {
					ResourcesUtil.getInstance().update(updateQueryObj);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			ImportInstanceAPIHandler.getSpecialHandlingObject().remove("Ressigned_Users_Update");

			LOGGER.info(" :: Making inactive users from active users in same setup restoration has been completed :: ");
		}
		
		// Template IDs recorded from the backup are translated to their restored IDs through the
		// IncidentTemplate ID map before the matching RequestTemplate_List rows are marked
		// INACTIVE.
		if(ImportInstanceAPIHandler.getSpecialHandlingObject().containsKey("inactive_request_template_ids")) {
			
			List<Long> inactiveTemplateIds = (List)ImportInstanceAPIHandler.getSpecialHandlingObject().get("inactive_request_template_ids");
			
			for(Long oldInactiveTemplateId : inactiveTemplateIds) {
				
				InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity = InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("IncidentTemplate");
				
				Long newInactiveTemplateId = ImportInstanceAPIHandler.getTargetEntityIdForSourceEntityId(instanceEntity, oldInactiveTemplateId);
				
				UpdateQueryImpl impl = new UpdateQueryImpl("RequestTemplate_List");
				impl.setUpdateColumn("STATUS", "INACTIVE");
				Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), newInactiveTemplateId, QueryConstants.EQUAL);
				impl.setCriteria(criteria);
				ResourcesUtil.getInstance().update(impl);
			}
		}
		
		// Works like the block above, but marks the restored templates as deleted (ISDELETED =
		// true) instead of inactive.
		if(ImportInstanceAPIHandler.getSpecialHandlingObject().containsKey("delete_request_template_ids")) {
			
			List<Long> inactiveTemplateIds = (List)ImportInstanceAPIHandler.getSpecialHandlingObject().get("delete_request_template_ids");
			
			for(Long oldInactiveTemplateId : inactiveTemplateIds) {
				
				InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity = InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("IncidentTemplate");
				
				Long newInactiveTemplateId = ImportInstanceAPIHandler.getTargetEntityIdForSourceEntityId(instanceEntity, oldInactiveTemplateId);
				
				UpdateQueryImpl impl = new UpdateQueryImpl("RequestTemplate_List");
				impl.setUpdateColumn("ISDELETED", Boolean.TRUE);
				Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), newInactiveTemplateId, QueryConstants.EQUAL);
				impl.setCriteria(criteria);
				ResourcesUtil.getInstance().update(impl);
			}
		}
		
		// Only keys with the two prefixes below are handled here; other keys, such as the template
		// lists above, are skipped.
		if(!ImportInstanceAPIHandler.getSpecialHandlingObject().isEmpty()) {
			
			for(Map.Entry<String, Object> entry : ImportInstanceAPIHandler.getSpecialHandlingObject().entrySet()) {
				
				String key = entry.getKey();
				
				if(key.startsWith("delete_to_make_inactive_")) {
				
					// The entity name is the text after the prefix; for example, key
					// "delete_to_make_inactive_X" selects entity X. Each recorded source ID is
					// mapped to its restored ID before the bulk call.
					InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity = InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(key.split("delete_to_make_inactive_")[1]);
					Entity apiEntityObj = instanceEntity.getAPIEntityObj();
					
					List<Long> inactiveOldIDList = (List)ImportInstanceAPIHandler.getSpecialHandlingObject().get(key);
					List<Long> inactiveNewIDList = new ArrayList();
					for(Long sourceID :inactiveOldIDList) {
						inactiveNewIDList.add( ImportInstanceAPIHandler.getTargetEntityIdForSourceEntityId(instanceEntity, sourceID) );
					}
					
					Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
					try {
						
						// For org-admin entities in an MDH setup, the thread is switched into
						// org-admin mode with validation skipped, and helpdesk details are loaded
						// with the negated ID (helpdesk 5 becomes -5). The finally block always
						// switches back to the saved helpdesk.
						if(instanceEntity.getIsOrgAdminOperationEnabledEntity() && MDHSettings.getInstance().isMDHSetup()) {
							MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
							MDHThreadLocal.setUserSkipValidation(Boolean.TRUE);
							MDHThreadLocal.loadHelpdeskDetails(-1*currentHelpdeskID);
						}
						
						// Bulk DELETE under the current thread user. The result is only logged,
						// and failed items are not retried.
						InternalAPICallDetail.InternalAPICallResult apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(apiEntityObj, EntityOperation.DELETE, inactiveNewIDList.toArray(new Long[0]), null)
								.setUserId(MDHThreadLocal.getUserId())
								.buildAndInvoke();
						JSONObject resultantJSON = apiCallResult.getResultJSON();
						LOGGER.log(Level.INFO, " Deleting Inactive ID for entity :: "+apiEntityObj.getName());
						LOGGER.log(Level.INFO, " Response JSON :: "+ resultantJSON);
						
					}finally {
						if(instanceEntity.getIsOrgAdminOperationEnabledEntity() && MDHSettings.getInstance().isMDHSetup()) {
							MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
							MDHThreadLocal.setUserSkipValidation(Boolean.FALSE);
							MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskID);
						}
					}
					
				} else if(key.startsWith("update_to_make_inactive_")) {
					
					InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity = InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(key.split("update_to_make_inactive_")[1]);
					Entity apiEntityObj = instanceEntity.getAPIEntityObj();
					
					List<Long> inactiveOldIDList = (List)ImportInstanceAPIHandler.getSpecialHandlingObject().get(key);
					List<Long> inactiveNewIDList = new ArrayList();
					for(Long sourceID :inactiveOldIDList) {
						inactiveNewIDList.add( ImportInstanceAPIHandler.getTargetEntityIdForSourceEntityId(instanceEntity, sourceID) );
					}
					
					
					Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
					try {
						
						if(instanceEntity.getIsOrgAdminOperationEnabledEntity() && MDHSettings.getInstance().isMDHSetup()) {
							MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
							MDHThreadLocal.setUserSkipValidation(Boolean.TRUE);
							MDHThreadLocal.loadHelpdeskDetails(-1*currentHelpdeskID);
						}
						
						// Bulk UPDATE setting inactive=true on all mapped IDs. The same org-admin
						// switch and restore apply, and the result is only logged.
						JSONObject inputJSON = new JSONObject().put("inactive", Boolean.TRUE);
						InternalAPICallDetail.InternalAPICallResult apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(apiEntityObj, EntityOperation.UPDATE, inactiveNewIDList.toArray(new Long[0]), inputJSON)
								.setUserId(MDHThreadLocal.getUserId())
								.buildAndInvoke();
						JSONObject resultantJSON = apiCallResult.getResultJSON();
						LOGGER.log(Level.INFO, " Updating Inactive ID for entity :: "+apiEntityObj.getName());
						LOGGER.log(Level.INFO, " Response JSON :: "+ resultantJSON);
						
					} finally {
						if(instanceEntity.getIsOrgAdminOperationEnabledEntity() && MDHSettings.getInstance().isMDHSetup()) {
							MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
							MDHThreadLocal.setUserSkipValidation(Boolean.FALSE);
							MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskID);
						}
					}
				}
			}
		}
	}

	private void loadModuleHandlingEntityDirectories() {

		// The list is filled before the entity loop starts, so every handler run sees these four
		// directory names.
		MODULEHANDLINGENTITYDIRECTORYLIST.clear();
		MODULEHANDLINGENTITYDIRECTORYLIST.add("attachments");
		MODULEHANDLINGENTITYDIRECTORYLIST.add("resolution_attachments");
		MODULEHANDLINGENTITYDIRECTORYLIST.add("images");
		MODULEHANDLINGENTITYDIRECTORYLIST.add("udf_fields");
	}
}

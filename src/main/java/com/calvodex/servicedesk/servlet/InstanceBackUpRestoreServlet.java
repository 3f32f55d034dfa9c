/*
 * Handles admin requests to back up a help-desk portal's instance data, restore it from a backup
 * file, and list or delete backup files. It also reads the backup/restore configuration and
 * per-entity failure logs. doPost handles backup, restore and deletion; doGet handles the
 * read-only operations. Both first call initializeInstanceEntity on the shared
 * ExportImportConfigUtil singleton. That singleton also holds the in-progress markers that keep a
 * backup and a restore from running at once. Each branch answers through generateResponse, which
 * writes a single JSON object and closes the writer.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.db.adapter.RestoreErrors;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.optoop.handlers.ExportImportConfigUtil;
import com.calvodex.servicedesk.optoop.handlers.ExportImportUtil;
import com.calvodex.servicedesk.optoop.handlers.ExportInstanceInitializer;
import com.calvodex.servicedesk.optoop.handlers.ImportInstanceInitializer;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstanceBackUpRestoreServlet extends HttpServlet{
	/**
	 * Response JSON keys and status values, request parameter names, and the operation names that
	 * doPost and doGet dispatch on.
	 */
	private static final String SUCCESS = "success";
	private static final String FAILURE = "failure";
	private static final String STATUS = "status";
	private static final String STATUS_CODE = "status_code";
	private static final String MESSAGE = "message";
	private static final String FILENAME_TO_RESTORE = "fileNameToRestore";
	private static final String PASSWORD = "password";
	private static final String ERROR_MESSAGE = "errorMessage";
	private static final String OPERATION = "operation";
	private static final String BACKUP_RESTORE_CONFIG = "backup_restore_config";
	private static final String FETCH_INSTANCE_BACKUP_FILES = "fetch_instance_backup_files";
	private static final String DELETE_INSTANCE_BACKUP_FILES = "delete_instance_backup_files";
	private static final String BACKUP = "backup";
	private static final String RESTORE = "restore";
	
	/**
	 * Backup and restore run to completion inside this request before the response is written.
	 * Backup and restore names match case-insensitively; deletion matches exactly. Any other
	 * operation value, including a missing one, writes no response body. The outer catch only
	 * prints the stack trace.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			SDResourceBundle bnd =  ServiceDeskUtil.getInstance().getResourceBundleObject(request);
			JSONObject result = null;
			String operation = request.getParameter(OPERATION);
			// Runs before any branch, so every operation sees an initialized instance entity.
			ExportImportConfigUtil.getInstance().initializeInstanceEntity();
			if(BACKUP.equalsIgnoreCase(operation)){
				// On a demo build the failure response has already been written, so the method
				// only returns.
				if(isDemoBuildRestricted(request, response, BACKUP, bnd)) { return; }

				try {
					// A null result means no backup is running; any other value is rejected in the
					// else branch.
					String backupInProgress = ExportImportConfigUtil.getInstance().isBackupOperationInProgress();
					if (backupInProgress == null) {
						// Retired or license-expired portals may not create new backups.
						if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())){
							generateResponse(response, BACKUP, FAILURE, bnd.getString("mdh.restricted.portals.cud.msg"), null);
							return;
						}
						// A restore running in this same portal blocks a backup.
						if (ExportImportConfigUtil.getInstance().isRestoreOperationInProgressInSamePortal()) {
							generateResponse(response, RESTORE, FAILURE, bnd.getString("instance.backup.restore.restrict.backup"), null);
							return;
						}
						// The in-progress marker is set before the export starts, so a second
						// request arriving during the export finds it at the check above.
						ExportImportConfigUtil.getInstance().populateErrorLog(operation);
						ExportImportConfigUtil.getInstance().setBackupOperationInProgress();
						ExportInstanceInitializer exportInstanceInitializer = new ExportInstanceInitializer();
						exportInstanceInitializer.initializeInstanceBackup();
						ExportImportConfigUtil.getInstance().populateBackupLogs("sdp.common.success");
						// The marker is cleared only after the success log is written; without
						// this, every later backup request would get the already-in-progress
						// failure.
						ExportImportConfigUtil.getInstance().deleteBackupInProgressStatus();
						generateResponse(response, BACKUP, SUCCESS, bnd.getString("sdp.admin.backup.title") + " " + bnd.getString("sdp.common.successfully"), null);
					}
					else {
						generateResponse(response, BACKUP, FAILURE, bnd.getString("instance.backup.already.inprogress"), null);
					}
				}
				catch (Exception e) {
					// Records the failure and clears the in-progress marker so later backups are
					// not blocked. The exception message is returned under errorMessage.
					ExportImportConfigUtil.getInstance().populateBackupLogs("sdp.common.failed");
					e.printStackTrace();
					JSONObject error = new JSONObject();
					error.put(ERROR_MESSAGE, e.getMessage());
					ExportImportConfigUtil.getInstance().deleteBackupInProgressStatus();
					generateResponse(response, BACKUP, FAILURE,bnd.getString("sdp.admin.backup.title") + " " + bnd.getString("sdp.discovery.sccm.failure"), error);
				} finally {
					// Runs on every exit from the backup block, including the early returns, so
					// the backup path value does not stay on the request thread.
					MDHThreadLocal.removeAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH");
				}
			} 
			else if (RESTORE.equalsIgnoreCase(operation)){
				if(isDemoBuildRestricted(request, response, RESTORE, bnd)) { return; }
				try {
					// A restore is allowed only once per portal: an existing restore summary
					// rejects the request before any other check.
					if (ExportImportConfigUtil.getInstance().fetchInstanceRestoreSummary() != null) {
						generateResponse(response, RESTORE, FAILURE, bnd.getString("instance.backup.restore.already.completed"), null);
						return;
					}
					if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())){
						generateResponse(response, RESTORE, FAILURE, bnd.getString("mdh.restricted.portals.cud.msg"), null);
						return;
					}
					// A restore in any portal blocks this one, while a backup is checked only
					// through isBackupOperationInProgress.
					if (ExportImportConfigUtil.getInstance().isRestoreOperationInProgressInAnyPortal()) {
						generateResponse(response, RESTORE, FAILURE, bnd.getString("instance.backup.restore.already.inprogress.inotherportal"), null);
						return;
					}
					if (ExportImportConfigUtil.getInstance().isBackupOperationInProgress() != null) {
						generateResponse(response, RESTORE, FAILURE, bnd.getString("instance.backup.restore.restrict.retore"), null);
						return;
					}
					ExportImportConfigUtil.getInstance().populateErrorLog(operation);
					String restoreInProgress = ExportImportConfigUtil.getInstance().isRestoreOperationInProgress();
					JSONArray summary = ExportImportConfigUtil.getInstance().fetchInstanceRestoreSummary();

					// The state is read again after populateErrorLog, and the request goes ahead
					// only if neither a restore marker nor a summary exists.
					if (restoreInProgress != null || summary != null) {
						if (summary != null) {
							generateResponse(response, RESTORE, FAILURE, "Already Instance Restored", null);
						} 
						else {
							generateResponse(response, RESTORE, FAILURE, "Already Instance Restore in progress in this or other instance", null);
						}
					}
					else {
						Long portalID = MDHThreadLocal.getHelpdesk();
						// With no portal on the thread, the method returns without writing a
						// response.
						if(portalID == null) {
							return;
						}
						// The password arrives RSA-encrypted and is decrypted here; a null result
						// is rejected together with a missing file below.
						String password = SecurityUtil.getInstance().decryptDataWithRSA(request.getParameter(PASSWORD));
						String fileNameToRestore = request.getParameter(FILENAME_TO_RESTORE);
						String file_path;
						// Only .ezip files are accepted. A missing fileNameToRestore parameter
						// throws a NullPointerException here, which the catch below turns into a
						// failure response.
						if (!fileNameToRestore.endsWith(".ezip")) {
							generateResponse(response, RESTORE, FAILURE, bnd.getString("sdp.import.incorrect.file.format"), null);
							return;
						}
						else{ 
							// Names that contain either path separator are refused, so the name is
							// joined directly under the default backup directory. For example,
							// "site.ezip" becomes that directory, plus the separator, plus
							// "site.ezip".
							if (fileNameToRestore.contains("/") || fileNameToRestore.contains("\\")) {
								generateResponse(response, RESTORE, FAILURE, bnd.getString("instance.backup.error.alert"), null);
								return;
							}
							else{
								file_path = Paths.get(ExportImportUtil.DEFAULTDACKUPDIRECTORY).normalize() + File.separator + fileNameToRestore;
							}
						}

						File restorePath = new File(file_path);
						if (!restorePath.exists() || password == null) {
							generateResponse(response, RESTORE, FAILURE, bnd.getString("ae.backup.fileNotFound"), null);
						}
						else {
							ImportInstanceInitializer importInstanceInitializer = new ImportInstanceInitializer();
							// The restore marker is set just before the import begins so that
							// concurrent restore requests are refused.
							ExportImportConfigUtil.getInstance().setRestoreOperationInProgress();
							importInstanceInitializer.initializeInstanceRestore(portalID, password, file_path);
							generateResponse(response, RESTORE, SUCCESS, bnd.getString("sdp.requests.restorerequests") + " " + bnd.getString("sdp.common.successfully"), null);
						}
						// Runs after both the success branch and the file-not-found branch. The
						// system log entry is therefore written even when no restore took place.
						ExportImportConfigUtil.getInstance().deleteRestoreInProgressStatus();
						JSONObject errorMessage = new JSONObject()
								.put("MESSAGE", "InstanceLevel Restore Operation performed")
								.put("PORTALID", MDHThreadLocal.getHelpdesk())
								.put("OPERATION_TIME", System.currentTimeMillis());
						ErrorLogUtil.getInstance().populateSystemLog("Admin", "Instance Level Backup Restore", errorMessage.toString(),"InstanceLevel Restore Operation performed",2,1);
					}
				}
				catch (Exception e) {
					// The marker is cleared first so a failed restore can be retried. A wrong
					// password or wrong zip contents is recognised by exact message equality and
					// gets its own message. Any other error returns the current backup/restore
					// configuration with the exception message added.
					ExportImportConfigUtil.getInstance().deleteRestoreInProgressStatus();
					e.printStackTrace();
					if(RestoreErrors.INCORRECT_CONTENTS_OR_PASSWORD_IN_ZIP.getMessage().equals(e.getMessage())) {
						generateResponse(response, RESTORE, FAILURE, bnd.getString("sslimport.error.pfx.certificate.failed"), null);
						return;
					}
					result = ExportImportConfigUtil.getInstance().fetchBackupRestoreConfig();
					result.put(ERROR_MESSAGE, e.getMessage());
					generateResponse(response, RESTORE, FAILURE, bnd.getString("sdp.requests.restorerequests") + " " + bnd.getString("sdp.discovery.sccm.failure"), result);
				}
			} 
			else if (DELETE_INSTANCE_BACKUP_FILES.equals(operation)){
				if(isDemoBuildRestricted(request, response, DELETE_INSTANCE_BACKUP_FILES, bnd)) { return; }
				try {
					// deleteInstanceBackupFiles reads which files to delete from the request
					// itself.
					ExportImportConfigUtil.getInstance().deleteInstanceBackupFiles(request);
					generateResponse(response, DELETE_INSTANCE_BACKUP_FILES, SUCCESS, SUCCESS, null);
				}
				catch(Exception ex) {
					result = new JSONObject();
					result.put(ERROR_MESSAGE, ex.getMessage());
					generateResponse(response, DELETE_INSTANCE_BACKUP_FILES, FAILURE, "Error while deleting Instance Backup Files", result);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An unrecognised operation writes no body. Unlike doPost, an exception reaching the outer
	 * catch here still produces a failure response.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			String operation = request.getParameter(OPERATION);
			JSONObject responseJSON;
			String inputDataString = request.getParameter("input_data");
			// Without input_data, listing defaults to a page starting at index 1 with 10 rows.
			// Malformed input_data throws here and reaches the outer catch.
			JSONObject inputData = ( ( inputDataString == null) ? ( new JSONObject("{\"list_info\":{\"start_index\":1,\"row_count\":10}}")) : ( new JSONObject(inputDataString)) );
			ExportImportConfigUtil.getInstance().initializeInstanceEntity();
			if(BACKUP_RESTORE_CONFIG.equals(operation)){
				// Has no local catch, so a failure fetching the configuration is answered by the
				// outer catch with a generic message.
				JSONObject result = ExportImportConfigUtil.getInstance().fetchBackupRestoreConfig();		
				generateResponse(response, BACKUP_RESTORE_CONFIG, SUCCESS, SUCCESS, result);
			}
			else if(FETCH_INSTANCE_BACKUP_FILES.equals(operation)) {
				try {
					JSONObject result = new JSONObject();
					result = ExportImportConfigUtil.getInstance().getInstanceBackupFiles(request, inputData);
					generateResponse(response, FETCH_INSTANCE_BACKUP_FILES, SUCCESS, SUCCESS, result);
				}catch(Exception ex) {
					JSONObject result = new JSONObject();
					result.put(ERROR_MESSAGE, ex.getMessage());
					generateResponse(response, FETCH_INSTANCE_BACKUP_FILES, FAILURE, "Error while fetching Instance Backup Files List", result);
				}
			}
			else if("fetch_failure_log_for_entity".equals(operation)) {
				try {
					String entityName = request.getParameter("entityname");
					// The entity name is passed through unchanged, null included.
					responseJSON = ExportImportConfigUtil.getInstance().fetchFailureLogsForEntity(entityName);
					generateResponse(response, "fetch_failure_log_for_entity", SUCCESS, SUCCESS, responseJSON);
				}catch(Exception ex) {
					JSONObject result = new JSONObject();
					result.put(ERROR_MESSAGE, ex.getMessage());
					generateResponse(response, "fetch_failure_log_for_entity", FAILURE, "The InstanceRestoreFailure log file is missing from the logs directory", result);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			generateResponse(response, request.getParameter(OPERATION), FAILURE, "Error while processing the request", null);
		}
	}
	
	/**
	 * Writes the failure response itself when the build is a demo, so callers must return as soon
	 * as this yields true.
	 */
	private boolean isDemoBuildRestricted(HttpServletRequest request, HttpServletResponse response, String operation, SDResourceBundle bnd) throws Exception
	{
		if (SDDataManager.getInstance().isDemoBuild()) {
			generateResponse(response, operation, FAILURE, bnd.getString("sdp.setup.orgdef.demoonline.jserror"), null);
			return true;
		}
		return false;
	}
	
	/**
	 * Only the exact value SUCCESS counts as success; any other statusType is reported as failure.
	 */
	public void generateResponse (HttpServletResponse response, String operation, String statusType, String operationMessage, JSONObject resultExtravalues) throws IOException{
		response.setContentType("application/json");
		// The operation name becomes the download file name, for example backup.json.
		response.setHeader("Content-Disposition", "attachment; filename="+operation+".json");
		response.setCharacterEncoding("UTF-8");
		// Success gives HTTP 200 with status_code 2000; failure gives HTTP 500 with status_code
		// 2001.
		response.setStatus(statusType.equals(SUCCESS) ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		JSONObject obj = new JSONObject();
		JSONObject responseStatus = new JSONObject();
		responseStatus.put(STATUS, statusType.equals(SUCCESS) ? SUCCESS : FAILURE);
		responseStatus.put(STATUS_CODE, statusType.equals(SUCCESS) ? 2000 : 2001);
		obj.put("response_status", responseStatus);
		JSONObject result = new JSONObject();
		result.put(STATUS, statusType.equals(SUCCESS) ? SUCCESS : FAILURE);
		result.put(MESSAGE, operationMessage);
		if(resultExtravalues != null)
		{
			// Extra values are copied after status and message, so an extra key named status or
			// message replaces those entries.
			for(String key : resultExtravalues.keySet()){
				result.put(key, resultExtravalues.get(key));
			}
		}
		obj.put("result", result);
		PrintWriter out = response.getWriter();
		out.write(obj.toString());
		// Closing the writer ends the response, so each request path calls this method at most
		// once.
		out.close();
	}
}

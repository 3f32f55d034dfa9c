/*
 * Runs as a scheduled task that uploads modified records to the reports service for the default
 * helpdesk. executeTask binds that helpdesk's details to the current thread and skips the run if
 * the shared DataSyncer reports "Running". It starts an upload only when DB credentials are
 * configured, and otherwise stops upload activities as an initial-data case. Each failure type
 * maps to a localized message plus an English log text, which go to stopSyncActivity. That method
 * picks regular or initial handling from the syncer's upload type.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRScheduleDataUploader implements Task {

	private Logger logger = null;
	/**
	 * Static but assigned in the constructor, so each new instance replaces the handler seen by
	 * all instances.
	 */
	static private ZRMEFrameWorkHandler zrHandler = null;
	private DataSyncer dataSync = null;

	/**
	 * Throws if the framework handler or its logger cannot be obtained, so no task instance exists
	 * without a logger.
	 */
	public ZRScheduleDataUploader() throws Exception {
		zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		logger = zrHandler.getZRLogger();
		dataSync = DataSyncer.getInstance();
	}

	public void executeTask(TaskContext context) {

		HashMap userObject = (HashMap) context.getUserObject();
		String message = null;
		logger.log(Level.INFO, "Schedule zoho reports upload task called. Going to upload modified recoreds in reports.zoho.com", Thread.currentThread().getName());

		try {
			// Binds the default helpdesk to this thread before any syncer call; the finally block
			// removes it on every path.
			MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId());
			logger.log(Level.INFO, "Executing Schedule zoho reports data uploader in thread : {0}", Thread.currentThread().getName());
			// Any status other than "Running", compared ignoring case, lets a new run proceed, so
			// two overlapping schedules do not start two uploads.
			if (!dataSync.getUploadStatus().equalsIgnoreCase("Running")) {
				if (ZRConfigurator.getInstance().isDBCredentialsConfigured()) {
					dataSync.startUploadData(userObject);
				} else {
					String description = zrHandler.getResourceBuldleString("sdp.admin.zreports.modified.datapopulation.notstarted.notification.description");
					String errorMessage = "Regular data sync schedule is stopped due to the database is not copied or DBCredentials are not copied in Zoho Analytics";
					logger.log(Level.INFO, errorMessage);
					// Passes TRUE, so a missing-credentials stop is always handled as an
					// initial-data stop, regardless of the syncer's upload type.
					DataSyncer.getInstance().stopUploadActivities(Boolean.TRUE, description, errorMessage);
				}
			} else {
				logger.log(Level.INFO, "Already an upload has been initiated, so try again after some time");
			}
		} catch (ServerException se) {
			try {
				// If the bundle lookup fails, message stays null and is still passed to
				// stopSyncActivity.
				message = zrHandler.getResourceBuldleString("sdp.admin.zreports.invalid.credentials", new Object[] { ZRMEHandlerConstant.report_server_product_name, ZRMEHandlerConstant.zr_email_label, ZRMEHandlerConstant.zr_atkey_label });
			} catch (Exception e1) {
				logger.log(Level.INFO, "Exception in locale property key value ", e1);
			}
			String errorMessage = "Exception in conneting analytics.zoho.com, may invalid zoho analytics credentials are configured, please check the root user email , Auth Token key and proxy details";
			logger.log(Level.INFO, errorMessage, se);
			stopSyncActivity(message, errorMessage);
		} catch (UnknownHostException uhe) {
			try {
				message = zrHandler.getResourceBuldleString("sdp.admin.zreports.network.connection.error");
			} catch (Exception e1) {
				logger.log(Level.INFO, "Exception in locale property key value ::: ", e1);
			}
			String errorMessage = "There is a problem with your internet connection, please try again later.";
			logger.log(Level.INFO, errorMessage, uhe);
			stopSyncActivity(message, errorMessage);
		} catch (IntegrationException integEx) {
			String errorMessage = null;
			// The exception carries a resource bundle key rather than a message
			String keyForMessage = integEx.getErrorMessage();
			try {
				message = zrHandler.getResourceBuldleString(keyForMessage);
				// The US-locale text is used for the log, while message keeps the user's locale
				// for the notification.
				errorMessage = zrHandler.getUSResourceBuldleString(keyForMessage);
			} catch (Exception e1) {
				logger.log(Level.INFO, "Exception in locale property key value ", e1);
			}
			logger.log(Level.INFO, errorMessage, integEx);
			stopSyncActivity(message, errorMessage);
		} catch (Exception e) {
			String errorMessage = "Exception while invoking zoho analytics upload tool";
			try {
				message = zrHandler.getResourceBuldleString("sdp.admin.zreports.error.tool.invocation");
			} catch (Exception e1) {
				logger.log(Level.INFO, "Exception in locale property key value ", e1);
			}
			logger.log(Level.INFO, errorMessage, e);
			stopSyncActivity(message, errorMessage);
		} finally {
			MDHThreadLocal.remove();
		}

		logger.log(Level.INFO, "Zoho reports upload tool schedule is completed.");
	}

	/**
	 * Does nothing, so stopping the task does not interrupt an upload already started by the
	 * syncer.
	 */
	public void stopTask() {
	}

	/**
	 * Upload type "regular" in any case gives false; null or any other value, for example
	 * "Initial", gives true.
	 */
	void stopSyncActivity(String message, String errorMessage) {
		String uploadType = dataSync.getUploadType();
		// Anything other than a regular upload is treated as the initial data upload
		boolean isInitialDataUpload = Boolean.TRUE;
		if (uploadType != null && uploadType.equalsIgnoreCase("Regular")) {
			isInitialDataUpload = Boolean.FALSE;
		}
		// Failures while stopping are logged and swallowed, so executeTask still reaches its
		// completion log.
		try {
			dataSync.stopUploadActivities(isInitialDataUpload, message, errorMessage);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in stopping schedules and sending error notificaiton to admin user", e);
		}
	}
}

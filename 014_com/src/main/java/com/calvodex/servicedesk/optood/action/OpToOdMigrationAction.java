/*
 * Handles the admin screen and its AJAX calls for moving this server's data to the ServiceDesk
 * Plus Cloud edition, choosing the branch by the request parameter forwardTo. The saveCredentials
 * branch validates the data center, portal access, entity selection and date window, writes the
 * core config and then resumes the two migration schedules; if the portal is not yet reachable it
 * stores OAuth client credentials instead. Other branches return JSON for progress, portal,
 * entity, build-compatibility and pre-validation checks, send the newest pre-validation
 * spreadsheet, or resume a paused or halted run. Every branch reads or writes the shared core
 * config through EntityMetaDataHandler, and any exception reaching the outer catch becomes a
 * generic error message.
 */
package com.calvodex.servicedesk.optood.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.optood.ZipUploader;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.form.OpToOdMigrationForm;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.optood.util.SdpODUrlUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class OpToOdMigrationAction extends Action {

	/**
	 * Per-instance logger; all branches log at INFO level only.
	 */
	private Logger logger = Logger.getLogger(OpToOdMigrationAction.class.getName());
	/**
	 * Shared by every instance to put error messages on the request through an SDRequestWrapper.
	 */
	private static MessageUtil messageUtil = MessageUtil.getInstance();

	/**
	 * Each branch either forwards to a named view, returns a redirect, or writes JSON or a file
	 * straight to the response and returns findForward(null).
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// The feature is refused in two cases: an MSP or SCP build without the migration
			// feature flag, or the global config entry isEnabled under OPtoODMigration set to the
			// string "false". Any other value, including a missing one, lets the request through.
			if (((ServiceDeskUtil.isMSPOrSCP()) && !FeatureConfigurator.IS_OP_TO_OD_MIGRATION_ENABLED) || "false".equals((GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "OPtoODMigration")))) {
				logger.log(Level.INFO, "OPtoODMigration global config entry is false");
				return mapping.findForward("AuthError");
			}
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			String forwardTo = request.getParameter("forwardTo");
			OpToOdMigrationForm opToOdMigrationForm = (OpToOdMigrationForm) form;
			EntityMetaDataHandler entityMetaDataHandler = EntityMetaDataHandler.getInstance();
			MDHThreadLocal.getHelpdesk();
			String mode = opToOdMigrationForm.getMode();
			String accessToken = null;
			List<String> sdpODDataCenterList = SdpODUrlUtil.getInstance().getOnDemandDataCenterAsList();
			JSONObject ODUrlJsonObj = SdpODUrlUtil.getInstance().getOnDemandUrlAsJsonObj();
			// Starting a migration needs a data center in the form; a null data center with
			// saveCredentials falls through to the later branches and ends in the default screen
			// logic.
			if ("saveCredentials".equals(forwardTo) && (opToOdMigrationForm.getSdpODDataCenter() != null)) {
				if (!sdpODDataCenterList.contains(opToOdMigrationForm.getSdpODDataCenter())) {
					logger.log(Level.INFO, "Invalid ServiceDesk Plus Cloud Data Center");
					messageUtil.setErorrMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("error", "admin.optood.sdpdatacenter.invalid"));
					return mapping.findForward(null);
				}
				// Either schedule being enabled counts as a migration in progress, so a second
				// start is refused and the setup screen is shown again with the error.
				boolean isMigrationInProgress = AdminUtil.getInstance().isScheduleEnabled("OPToODZipCreationTemplate") || AdminUtil.getInstance().isScheduleEnabled("OPToODDataUploadTemplate");
				request.setAttribute("isMigrationInProgress", isMigrationInProgress);
				if (isMigrationInProgress) {
					logger.log(Level.INFO, "Migration related schedules already running");
					messageUtil.setErorrMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("error", "admin.optood.errormsg"));
					request.setAttribute("sdp_ondemand_urls_list", ODUrlJsonObj.toString());
					return mapping.findForward("displayScreen");
				}
				String maxYears = GlobalConfigUtil.getInstance().getGlobalConfigValue("noOfYearsData", "OPtoODMigration");
				request.setAttribute("maxNoOfYears", maxYears);
				String sdpODDataCenter = opToOdMigrationForm.getSdpODDataCenter();
				String sdpODUrl = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(sdpODDataCenter);
				String portalName = opToOdMigrationForm.getSdpODPortalName();
				OPtoODCoreConfig coreConfig = EntityMetaDataHandler.resetAndGetCoreConfig();
				String selectedEntities = opToOdMigrationForm.getEntitySelection();
				JSONObject entityList = entityMetaDataHandler.getEntityDetailsJson(true);
				request.setAttribute("entityList", entityList.toString());
				// Permission is granted only when a credential ID exists, a token can be obtained
				// and the cloud portal list contains the exact portal name; otherwise the else
				// branch stores the OAuth credentials so the user can authorize first.
				if (this.isPermittedToMoveData(portalName, sdpODUrl, coreConfig.getCredentialID())) {
					try {
						// The null check comes second, but "".equals(null) is false, so a null
						// selection still reaches it before split is called.
						if (("".equals(selectedEntities)) || (selectedEntities == null)) {
							logger.log(Level.INFO, "Invalid Entity Selection. Please add at least one entity");
							return mapping.findForward(null);
						}
						String[] entitySelection = selectedEntities.split(",");
						// Collects every known ENTITY_ID as a string so the comma-separated
						// selection can be matched by string equality. With known IDs 1, 2, 3, the
						// selection "1,2" passes while "1,9" or "1, 2" (with a space) fails.
						Iterator<Object> itr = entityList.getJSONArray("entityList").iterator();
						List entityIDs = new ArrayList();
						while (itr.hasNext()) {
							JSONObject entityJson = (JSONObject) itr.next();
							entityIDs.add(entityJson.get("ENTITY_ID").toString());
						}
						if (!entityIDs.containsAll(Arrays.asList(entitySelection))) {
							logger.log(Level.INFO, "Invalid Entity Selection. Please add proper entityID Values");
							return mapping.findForward(null);
						}
						long startTime;
						long endTime;
						// A full run takes its window from the form and checks it; trial mode
						// builds its own window below.
						if (!"trial".equals(mode)) {
							startTime = opToOdMigrationForm.getStartTime();
							endTime = opToOdMigrationForm.getEndTime();
							Calendar calObj = Calendar.getInstance();
							calObj.setTime(new Date());
							calObj.set(Calendar.HOUR_OF_DAY, 23);
							calObj.set(Calendar.MINUTE, 59);
							calObj.set(Calendar.SECOND, 59);
							calObj.set(Calendar.MILLISECOND, 999);
							// The allowed span is capped at five years. A maxYears of "3" gives
							// 1095 days, while "10" is clamped to 5 and gives 1825 days. A
							// non-numeric value throws and ends in the outer catch.
							long maxNoOfDays = 365L * ((Long.parseLong(maxYears)) > 5L ? 5L : Long.parseLong(maxYears));
							// The window is rejected if it is empty or reversed, longer than the
							// cap in whole days (integer division by 86400000), ends after
							// 23:59:59.999 today, or has a zero start. For example, a start and
							// end 400 days apart pass a 3-year cap but fail a 1-year cap of 365
							// days.
							if ((startTime >= endTime) || ((((endTime - startTime) / 86400000L) > maxNoOfDays) || (endTime > calObj.getTimeInMillis())) || (startTime == 0)) {
								logger.log(Level.INFO, "Invalid Date Selection. Please select proper start and end time");
								return mapping.findForward(null);
							}
						} else {
							// Trial mode covers data from the start of the previous month until now
							int noOfMonths = 1;
							Calendar cal = Calendar.getInstance();
							endTime = cal.getTimeInMillis();
							cal.add(Calendar.MONTH, -noOfMonths);
							// After stepping back one month, day, hour, minute and second are set
							// to their minimums, so a request made mid-month starts at midnight on
							// the first of the previous month and ends at the current instant.
							cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
							cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
							cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
							cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
							startTime = cal.getTimeInMillis();
						}
						coreConfig.setCloudDataCenter(sdpODDataCenter);
						coreConfig.setCloudPortalName(portalName);
						// This is the migration's own start instant, separate from the data window
						// boundaries; the default branch later compares it with the current time
						// to decide whether a run has started.
						coreConfig.setStartTime(System.currentTimeMillis());
						coreConfig.setUserID(ServiceDeskUtil.getInstance().fetchLoggedInUserID(request));
						coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.RUNNING);
						coreConfig.setBoundryToStart(startTime);
						coreConfig.setBoundryToEnd(endTime);
						coreConfig.setTrial("trial".equals(mode));
						// Clears the paused flag, resets per-entity progress, deletes earlier zip
						// files, and only then saves the config and the entity selection. Any
						// failure here is logged and rethrown to the outer catch, so the schedules
						// below are not resumed.
						GlobalConfigUtil.getInstance().updateGlobalConfigValue("isAlreadyPaused", "OPtoODMigration", "false");
						entityMetaDataHandler.resetEntityDetailsTable();
						ZipUploader.getInstance().deleteAllZip();
						EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
						entityMetaDataHandler.updateSelectedEntities(entitySelection);
					} catch (Exception e) {
						logger.log(Level.INFO, "Error occurred in writing to coreconfig table {0}", e.getMessage());
						throw e;
					}
					// The two schedules are resumed only after the new config is written. The same
					// pair is checked above to detect a run in progress.
					AdminUtil.getInstance().resumeTask("OPToODZipCreationTemplate", null, null, null);
					AdminUtil.getInstance().resumeTask("OPToODDataUploadTemplate", null, null, null);
					request.setAttribute("disabled", "true");
					request.setAttribute("mode", mode);
					request.setAttribute("sdp_ondemand_url", sdpODUrl);
					// The import history link is built from the data center's domain and the
					// portal name, with the path /app/<portal>/AdminDetails.cc.
					request.setAttribute("import_history_url", sdpODUrl + "/app/" + portalName + "/AdminDetails.cc?forwardTo=dataImportHistory");
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "Migration initiated", "-", 2, 4, Long.valueOf(coreConfig.getUserID()));
					return mapping.findForward("displayProgress");
				} else {
					request.setAttribute("sdp_ondemand_urls_list", ODUrlJsonObj.toString());
					// Credentials are saved unless the client ID or the client secret is an empty
					// string; the stored credential ID is passed so an existing row is updated
					// instead of a second one being added.
					if (!("".equals(((OpToOdMigrationForm) form).getOauthClientId()) || "".equals(((OpToOdMigrationForm) form).getOauthClientSecret()))) {
						addOrUpdateOauthCred(request, (OpToOdMigrationForm) form, coreConfig.getCredentialID());
					}
					return mapping.findForward("displayScreen");
				}
			} else if ("getProgressDetails".equals(forwardTo)) {
				response.setHeader("Content-Type", "application/json");
				response.setCharacterEncoding("UTF-8");
				JSONObject json = entityMetaDataHandler.getEntityDetailsJson(false);
				// Both flags read the stored migration status. showDialogBox is true only for
				// PAUSED, and isMigrationStopped only for HALTED.
				json.put("showDialogBox", ((EntityMetaDataHandler.getCoreConfig().getMigrationStatus() == OPtoODConstants.MigrationStatus.PAUSED) ? true : false));
				json.put("isMigrationStopped", ((EntityMetaDataHandler.getCoreConfig().getMigrationStatus() == OPtoODConstants.MigrationStatus.HALTED) ? true : false));
				response.getWriter().print(json.toString());
				return mapping.findForward(null);
			} else if ("getPortalInfo".equals(forwardTo)) {
				response.setHeader("Content-Type", "application/json");
				response.setCharacterEncoding("UTF-8");
				String sdpODDataCenter = request.getParameter("sdpODDataCenter");
				// The token is fetched from the stored credential before the data center is
				// checked. If either value is null, or the portal call returns null, the response
				// body stays empty.
				accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(EntityMetaDataHandler.getCoreConfig().getCredentialID());
				if (sdpODDataCenter != null && accessToken != null) {
					if (!sdpODDataCenterList.contains(sdpODDataCenter)) {
						logger.log(Level.INFO, "Invalid ServiceDesk Plus Cloud DataCenter");
						messageUtil.setErorrMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("error", "admin.optood.sdpdatacenter.invalid"));
					} else {
						String sdpODUrl = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(sdpODDataCenter);
						JSONObject output = getPortalInfo(sdpODUrl, accessToken);
						if (output != null) {
							PrintWriter print = response.getWriter();
							print.println(output.toString());
							print.close();
						}
					}
				}
				return mapping.findForward(null);
			} else if ("getEntityInfo".equals(forwardTo)) {
				response.setHeader("Content-Type", "application/json");
				response.setCharacterEncoding("UTF-8");
				JSONObject output = entityMetaDataHandler.getEntityDetailsJson(true);
				if (output != null) {
					PrintWriter print = response.getWriter();
					print.println(output.toString());
					print.close();
				}
				return mapping.findForward(null);
			} else if ("getVersionInfo".equals(forwardTo)) {
				String odSupportedVersion = null;
				response.setHeader("Content-Type", "application/json");
				response.setCharacterEncoding("UTF-8");
				String sdpODDataCenter = EntityMetaDataHandler.getCoreConfig().getCloudDataCenter();
				accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(EntityMetaDataHandler.getCoreConfig().getCredentialID());
				String url = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(sdpODDataCenter);
				url = url + "/api/v3/migration_settings/_validate_build_version";
				// The build number is placed unquoted, so the cloud side receives it as a JSON
				// number along with the fixed module name SDPOP.
				String build_version = "{" +
				"\"validate_build_version\": {" +
				"\"build_version\":" + SDDataManager.getInstance().getBuildNumber() + "," +
				"\"module\": \"SDPOP\"" +
				"}" +
				"}";
				JSONObject odResponse = OPtoODMigrationUtil.getInstance().getResponseJSON(url, build_version, accessToken, "GET", null, false);
				// Only a reply holding migration_settings is reported. When
				// is_build_version_compatible is false, the cloud's supported_op_build is added so
				// the page can show which build is needed. Any other reply puts a connection error
				// message on the request and writes no JSON.
				if (odResponse != null && odResponse.has("migration_settings")) {
					odResponse = odResponse.getJSONObject("migration_settings");
					boolean result = (boolean) odResponse.get("is_build_version_compatible");
					logger.log(Level.INFO, "is_build_version_compatible ::::::" + result);
					JSONObject output = new JSONObject();
					output.put("isVersionSupport", result);
					if (!result) {
						odSupportedVersion = odResponse.get("supported_op_build").toString();
						logger.log(Level.INFO, "ODSupportedVersion ::::::" + odSupportedVersion);
						output.put("odSupportedVersion", odSupportedVersion);
					}
					if (output != null) {
						PrintWriter print = response.getWriter();
						print.println(output);
						print.close();
					}
				} else {
					logger.log(Level.INFO, "Unexpected response from OD==>" + odResponse);
					messageUtil.setErorrMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("error", "admin.optood.connection.error"));
				}
				return mapping.findForward(null);
			} else if ("getPreValidationInfo".equals(forwardTo)) {
				String selectedEntities = request.getParameter("entitySelection");
				// Each comma-separated ID is parsed to a Long. A missing parameter or a
				// non-numeric ID throws and ends in the outer catch with the generic error.
				String[] entitySelection = selectedEntities.split(",");
				Long[] entityList=new Long[entitySelection.length];
				for(int i =0;i<entitySelection.length;i++)
				{
					entityList[i]= Long.parseLong(entitySelection[i]);
				}
				OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
				// Pre-validation results are written only when no migration is running; in any
				// other state the response is left empty.
				if (coreConfig.getMigrationStatus() == OPtoODConstants.MigrationStatus.NOT_RUNNING) {
					response.setHeader("Content-Type", "application/json");
					response.setCharacterEncoding("UTF-8");
					JSONObject json = new JSONObject().put("hasPreValidationFailures", EntityMetaDataHandler.hasValidationFailures(new SDResourceBundle(request), entityList));
					response.getWriter().println(json.toString());
				}
				return mapping.findForward(null);
			} else if ("getPreValXLS".equals(forwardTo)) {
				File dir = new File(new StringBuffer(OPtoODMigrationUtil.getPreValXLSLocation()).toString());
				File[] files = dir.listFiles();
				// Files are sorted by last-modified time, newest first, and the first one is sent.
				// The download name is the text before the first dot, so "report.2.xls" is sent as
				// "report".
				Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
				File file = Arrays.stream(files).iterator().next();
				if (file != null) {
					String fileName = file.getName().substring(0, file.getName().indexOf("."));
					SDPAPIUtil.getInstance().sendAttachement(file.getPath(), request, response, fileName, "XLS");
				}
				return mapping.findForward(null);
			} else if ("resumeMigration".equals(forwardTo)) {
				OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
				// Only a PAUSED or HALTED run is resumed: both schedules are restarted and the
				// status is saved as RUNNING. Every request, resumed or not, is redirected back to
				// the setup wizard page.
				if ((coreConfig.getMigrationStatus() == OPtoODConstants.MigrationStatus.PAUSED) || (coreConfig.getMigrationStatus() == OPtoODConstants.MigrationStatus.HALTED)) {
					AdminUtil.getInstance().resumeTask("OPToODZipCreationTemplate", null, null, null);
					AdminUtil.getInstance().resumeTask("OPToODDataUploadTemplate", null, null, null);
					coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.RUNNING);
					EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "Migration resumed", "-", 2, 4, ServiceDeskUtil.getInstance().getUserId());
				}
				ActionForward newAf = new ActionForward("/SetUpWizard.do?forwardTo=optood");
				newAf.setRedirect(true);
				return newAf;
			} else {
				boolean showFormPage = false;
				if ("true".equals(request.getParameter("showFormPage"))) {
					showFormPage = true;
				}
				JSONObject entityDetailsJson = entityMetaDataHandler.getEntityDetailsJson(false);
				request.setAttribute("sdp_ondemand_urls_list", ODUrlJsonObj.toString());
				if (entityDetailsJson.has("entityList")) {
					JSONArray entityList = (JSONArray) entityDetailsJson.get("entityList");
					Long completedEntity = 0l;
					boolean isStarted = false;
					// The progress decision below reads its status, start time, data center and
					// portal from this config object.
					OPtoODCoreConfig coreConfig = new OPtoODCoreConfig();
					Long start_time = coreConfig.getStartTime();
					for (int i = 0; i < entityList.length(); i++) {
						JSONObject entityJson = entityList.getJSONObject(i);
						Long processed_count = 0l, total_count = 0l;
						// An entity counts as complete when its STATUS is 4, or when it is 3 and
						// the processed count equals the total. Missing counts default to 0, so a
						// status-3 entity with neither count also counts as complete.
						Long status = entityJson.getLong("STATUS");
						if (entityJson.has("PROCESSED_COUNT")) {
							processed_count = entityJson.getLong("PROCESSED_COUNT");
						}
						if (entityJson.has("TOTAL_COUNT")) {
							total_count = entityJson.getLong("TOTAL_COUNT");
						}
						if ((start_time != 0) && (start_time < System.currentTimeMillis())) {
							isStarted = true;
						}
						if ((status == 4L) || ((status == 3L) && (processed_count.equals(total_count)))) {
							completedEntity++;
						}
					}
					// The progress page is chosen unless the form was requested and nothing is
					// running. With showFormPage true and a started run at 2 of 5 entities
					// complete, progress is shown; with all 5 complete, the setup form is shown.
					// Without showFormPage, progress is shown once the run has started or all
					// entities are done.
					if (((coreConfig.getMigrationStatus() != OPtoODConstants.MigrationStatus.NOT_RUNNING) || !showFormPage) && ((isStarted && ((completedEntity != entityList.length()) || !showFormPage)) || ((completedEntity == entityList.length()) && !showFormPage))) {
						// The cloud links are added only when the stored data center is a key of
						// the known URL map, so a blank or unknown data center still shows
						// progress without them.
						if (ODUrlJsonObj.optJSONObject(coreConfig.getCloudDataCenter()) != null) {
							String sdpODUrl = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(coreConfig.getCloudDataCenter());
							request.setAttribute("sdp_ondemand_url", sdpODUrl);
							request.setAttribute("import_history_url", sdpODUrl + "/app/" + coreConfig.getCloudPortalName() + "/AdminDetails.cc?forwardTo=dataImportHistory");
						}
						return mapping.findForward("displayProgress");
					}
				}
				// Reached when there is no entity list or the progress condition fails. The
				// schedule state tells the setup screen whether to block a new start.
				boolean isMigrationInProgress = AdminUtil.getInstance().isScheduleEnabled("OPToODZipCreationTemplate") || AdminUtil.getInstance().isScheduleEnabled("OPToODDataUploadTemplate");
				request.setAttribute("isMigrationInProgress", isMigrationInProgress);
				return mapping.findForward("displayScreen");
			}
		} catch (Exception e) {
			messageUtil.setErorrMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("error", "sdp.archive.adminSetup.saveErrorMsg"));
			e.printStackTrace();
			return mapping.findForward(null);
		}
	}

	/**
	 * Adds or updates the OauthCredential row: it looks the row up by credId and creates a new one
	 * when the ID is null or matches nothing. The client ID and secret arrive RSA-encrypted and
	 * are stored decrypted. Those two decryptions run outside the try, so their failures reach
	 * execute's outer catch. The auth and token URLs are derived from the data center's account
	 * URL. Save failures inside the try are only logged, so the caller still shows the setup
	 * screen.
	 */
	private void addOrUpdateOauthCred(HttpServletRequest request, OpToOdMigrationForm form, Object credId) throws Exception {
		DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
		boolean exists = false;
		Row oauthRow = null;
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		if (credId != null) {
			Criteria pkCriteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credId, QueryConstants.EQUAL);
			dataObject = DataAccessUtil.getInstance().get("OauthCredential", pkCriteria);
			oauthRow = dataObject.getFirstRow("OauthCredential");
			exists = (oauthRow != null);
		}
		if (!exists) {
			oauthRow = new Row("OauthCredential");
		}
		String accUrl = SdpODUrlUtil.getInstance().getAccUrlForOdDc(form.getSdpODDataCenter());
		oauthRow.set("CLIENTID", SecurityUtil.getInstance().decryptDataWithRSA(form.getOauthClientId()));
		oauthRow.set("CLIENTSECRET", SecurityUtil.getInstance().decryptDataWithRSA(form.getOauthClientSecret()));
		oauthRow.set("AUTHURL", accUrl + "/oauth/v2/auth");
		oauthRow.set("TOKENURL", accUrl + "/oauth/v2/token");
		oauthRow.set("SCOPE", "SDPOnDemand.setup.CREATE,SDPOnDemand.setup.READ,SDPOnDemand.setup.UPDATE");
		try {
			OPtoODCoreConfig coreConf = EntityMetaDataHandler.getCoreConfig();
			// An update keeps the existing credential ID and only changes the data center. An
			// insert takes the CREDENTIALID generated by the add call and stores it in the core
			// config, so later token lookups find the new row.
			if (exists) {
				dataObject.updateRow(oauthRow);
				ResourcesUtil.getInstance().update(dataObject);
				coreConf.setCloudDataCenter(form.getSdpODDataCenter());
			} else {
				tempDO.addRow(oauthRow);
				DataObject dob = ResourcesUtil.getInstance().add(tempDO);
				credId = dob.getFirstValue("OauthCredential", "CREDENTIALID");
				coreConf.setCredentialID(credId.toString());
				coreConf.setCloudDataCenter(form.getSdpODDataCenter());
			}
			EntityMetaDataHandler.getInstance().updateCoreConfig(coreConf);
			// These attributes give the page what it needs to send the user to the OAuth servlet
			// for the migration module, along with an info alert about the redirect.
			request.setAttribute("od_dc", form.getSdpODDataCenter());
			request.setAttribute("client_id", (SecurityUtil.getInstance().decryptDataWithRSA(form.getOauthClientId())));
			request.setAttribute("client_secret", SecurityUtil.getInstance().decryptDataWithRSA(form.getOauthClientSecret()));
			SDResourceBundle bnd = new SDResourceBundle(request);
			String url = "/servlet/OauthServlet?module=opodmigration";
			request.setAttribute("OauthInitUri", url);
			MailUtilities.setInfoAlert(request, bnd.getString("auth.oauth.common.redirect.info"));
		} catch (Exception e) {
			logger.log(Level.INFO, "Error occurred in saving credentials to db {0}", e.getMessage());
		}
	}

	/**
	 * Lists the cloud portals visible to the token with a GET on /api/v3/portals. The result is
	 * used both for the JSON portal lookup and for the permission check.
	 */
	private JSONObject getPortalInfo(String sdpODUrl, String accessToken) throws Exception {
		return OPtoODMigrationUtil.getInstance().getResponseJSON(sdpODUrl + "/api/v3/portals", null, accessToken, "GET", null, false);
	}

	/**
	 * Returns false when there is no credential, no token can be obtained, or the portal call
	 * returns null. Otherwise it compares names exactly and case-sensitively: with portals "alpha"
	 * and "beta", "beta" passes and "Beta" fails. A reply without a portals array throws to the
	 * caller.
	 */
	private boolean isPermittedToMoveData(String portalName, String sdpODUrl, Object credId) throws Exception {
		if (credId == null) {
			return false;
		}
		String accessToken = null;
		try {
			accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(credId);
		} catch (Exception e) {
			return false;
		}
		JSONObject output = getPortalInfo(sdpODUrl, accessToken);
		if (output == null) {
			return false;
		}
		List<String> portalsList = new ArrayList<String>();
		JSONArray jsonArray = output.getJSONArray("portals");
		int len = jsonArray.length();
		for (int i = 0; i < len; i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			portalsList.add(jsonObject.getString("name"));
		}
		return portalsList.contains(portalName);
	}
}

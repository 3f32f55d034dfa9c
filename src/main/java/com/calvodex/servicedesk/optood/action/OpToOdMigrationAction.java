/*
 * Struts action behind the admin screen that moves this help desk's data to a cloud portal, and
 * the JSON, file and redirect endpoints that screen calls. It does nothing unless both the feature
 * flag and the "isEnabled" global setting allow it, then branches on the "forwardTo" request
 * parameter. Saving credentials checks the data center, the two migration schedules and portal
 * access, then fills the shared core config record and resumes both schedules. If portal access
 * fails, it stores OAuth client credentials instead. The other branches report progress, portal
 * lists or pre-validation results, send a spreadsheet or resume a paused run. With no matching
 * branch, it chooses between the progress page and the form page.
 */
package com.calvodex.servicedesk.optood.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.form.OpToOdMigrationForm;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.optood.util.SdpODUrlUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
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

/**
 * Every branch reads or writes the single core config record held through EntityMetaDataHandler,
 * and the two scheduled tasks "OPToODZipCreationTemplate" and "OPToODDataUploadTemplate" are
 * treated as one unit: both are checked together and both are resumed together.
 */
public class OpToOdMigrationAction extends Action {

    private Logger logger = Logger.getLogger(OpToOdMigrationAction.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // Only the literal "false" in the global setting blocks access; any other value,
            // including a missing one, lets the request through as long as the feature flag is on.
            if (!FeatureConfigurator.IS_OP_TO_OD_MIGRATION_ENABLED || "false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "OPtoODMigration"))) {

                logger.log(Level.INFO, "OPtoODMigration global config entry is false");

                return mapping.findForward("AuthError");
            }

            // The admin tab label is set before any branch runs, so every screen this action
            // forwards to shows it.
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

            String forwardTo = request.getParameter("forwardTo");

            OpToOdMigrationForm opToOdMigrationForm = (OpToOdMigrationForm) form;
            EntityMetaDataHandler entityMetaDataHandler = EntityMetaDataHandler.getInstance();
            MDHThreadLocal.getHelpdesk();

            String mode = opToOdMigrationForm.getMode();

            // The data center list validates user input, and the URL JSON object is passed to the
            // page and also used to check the data center stored in the config.
            List<String> sdpODDataCenterList = SdpODUrlUtil.getInstance().getOnDemandDataCenterAsList();
            JSONObject ODUrlJsonObj = SdpODUrlUtil.getInstance().getOnDemandUrlAsJsonObj();

            // The data center must appear in the configured list before it is used to build a URL,
            // so a value absent from that list never reaches getDomainUrlForOdDc.
            if ("saveCredentials".equals(forwardTo) && opToOdMigrationForm.getSdpODDataCenter() != null) {
                if (!sdpODDataCenterList.contains(opToOdMigrationForm.getSdpODDataCenter())) {
                    logger.log(Level.INFO, "Invalid ServiceDesk Plus Cloud Data Center");
                    messageUtil.setErorrMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("error", "admin.optood.sdpdatacenter.invalid"));
                    return mapping.findForward(null);
                }
                // Either schedule being enabled counts as a migration in progress, and a second
                // start is then refused with the form screen redisplayed.
                boolean isMigrationInProgress = AdminUtil.getInstance().isScheduleEnabled("OPToODZipCreationTemplate") || AdminUtil.getInstance().isScheduleEnabled("OPToODDataUploadTemplate");
                request.setAttribute("isMigrationInProgress", isMigrationInProgress);
                if (isMigrationInProgress) {
                    logger.log(Level.INFO, "Migration related schedules already running");
                    messageUtil.setErorrMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("error", "admin.optood.errormsg"));
                    request.setAttribute("sdp_ondemand_urls_list", ODUrlJsonObj.toString());
                    return mapping.findForward("displayScreen");
                }
                String sdpODDataCenter = opToOdMigrationForm.getSdpODDataCenter();
                String sdpODUrl = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(sdpODDataCenter);
                String portalName = opToOdMigrationForm.getSdpODPortalName();

				// The credential id on this config decides whether the portal check below can
				// pass; with no credential the check fails, and the else branch stores the
				// submitted OAuth credentials instead.
				OPtoODCoreConfig coreConfig = EntityMetaDataHandler.resetAndGetCoreConfig();
				// Migration starts only if the access token's portal list contains the submitted
				// portal name exactly.
				if (isPermittedToMoveData(portalName, sdpODUrl, coreConfig.getCredentialID())) {
                    try {
                        coreConfig.setCloudDataCenter(sdpODDataCenter);
                        coreConfig.setCloudPortalName(portalName);
                        coreConfig.setStartTime(System.currentTimeMillis());
                        coreConfig.setUserID(ServiceDeskUtil.getInstance().fetchLoggedInUserID(request));
                        coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.RUNNING);

                        // Trial mode always looks back one month; other modes read the look-back
                        // window from the "timeInterval" global setting.
                        String timeInterval = "1m";
                        Calendar cal = Calendar.getInstance();

                        if (!"trial".equals(mode)) {
                            timeInterval = GlobalConfigUtil.getInstance().getGlobalConfigValue("timeInterval", "OPtoODMigration");
                        }
                        int timeIntervalLen = timeInterval.length();
                        logger.log(Level.INFO, "OpToOdMigrationAction TimeInterval Value :::" + timeInterval);
                        // The last character is the unit and the rest is the number. For example,
                        // "6m" gives 6 and goes back six months, and "45d" gives 45 and goes back
                        // 45 days. Any unit other than 'm' is treated as days.
                        int timeIntervalValue = Integer.parseInt(timeInterval.substring(0, timeIntervalLen - 1));
                        if (timeInterval.charAt(timeIntervalLen - 1) == 'm') {
                            int noOfMonths = timeIntervalValue;
                            // Months are capped at 60, so "90m" goes back only 60 months, and the
                            // date is moved to the first day of that month.
                            noOfMonths = noOfMonths > 60 ? 60 : noOfMonths;
                            cal.add(Calendar.MONTH, -noOfMonths);
                            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                        } else {
                            int noOfDays = timeIntervalValue;
                            cal.add(Calendar.DAY_OF_YEAR, -noOfDays);
                        }

                        // Hour, minute and second are set to their minimum, so the boundary falls
                        // at the start of that day; the result becomes the start boundary for the
                        // migration.
                        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));

                        coreConfig.setBoundryToStart(cal.getTimeInMillis());
                        coreConfig.setTrial("trial".equals(mode));

                        // When no entity is left to process, the config is marked as already
                        // migrated and the entity details table is reset, whatever the mode.
                        if (entityMetaDataHandler.getNextEntity() == null) {
                            logger.log(Level.INFO, "Reset entity details if mode is trial");
                            coreConfig.setAlreadyMigrated(true);
                            entityMetaDataHandler.resetEntityDetailsTable();
                        }

                        EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Error occurred in writing to coreconfig table {0}", e.getMessage());
                        throw e;
                    }
                    // Both schedules are resumed only after the config has been written with
                    // RUNNING status and the new boundary.
                    AdminUtil.getInstance().resumeTask("OPToODZipCreationTemplate", null, null, null);
                    AdminUtil.getInstance().resumeTask("OPToODDataUploadTemplate", null, null, null);
                    request.setAttribute("disabled", "true");
                    request.setAttribute("mode", mode);
                    request.setAttribute("sdp_ondemand_url", sdpODUrl);
                    // The import history link is built as "<cloud url>/app/<portal
                    // name>/AdminDetails.cc?forwardTo=dataImportHistory".
                    request.setAttribute("import_history_url", sdpODUrl + "/app/" + portalName + "/AdminDetails.cc?forwardTo=dataImportHistory");
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "Migration initiated", "-", 2, 4, coreConfig.getUserID());
                    return mapping.findForward("displayProgress");
                } else {
                    request.setAttribute("sdp_ondemand_urls_list", ODUrlJsonObj.toString());
                    // OAuth credentials are saved only when neither the client id nor the secret
                    // is an empty string; otherwise the form is just shown again.
                    if (!"".equals(((OpToOdMigrationForm) form).getOauthClientId()) && !"".equals(((OpToOdMigrationForm) form).getOauthClientSecret())) {
                        addOrUpdateOauthCred(request, (OpToOdMigrationForm) form, coreConfig.getCredentialID());
                    }
                    return mapping.findForward("displayScreen");
                }
            } else if ("getProgressDetails".equals(forwardTo)) {
                response.setHeader("Content-Type", "application/json");
                response.setCharacterEncoding("UTF-8");
                JSONObject json = entityMetaDataHandler.getEntityDetailsJson();
                // The polling response tells the page to show its dialog only while the stored
                // status is PAUSED.
                json.put("showDialogBox", EntityMetaDataHandler.getCoreConfig().getMigrationStatus() == OPtoODConstants.MigrationStatus.PAUSED.intValue());
                response.getWriter().print(json.toString());
                return mapping.findForward(null);
            } else if ("getPortalInfo".equals(forwardTo)) {
                response.setHeader("Content-Type", "application/json");
                response.setCharacterEncoding("UTF-8");
                String sdpODDataCenter = request.getParameter("sdpODDataCenter");
                // The access token is fetched before the data center is checked. If either the
                // parameter or the token is null, the response body stays empty.
                String accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(EntityMetaDataHandler.getCoreConfig().getCredentialID());
                if (sdpODDataCenter != null && accessToken != null) {
                    if (!sdpODDataCenterList.contains(sdpODDataCenter)) {
                        logger.log(Level.INFO, "Invalid ServiceDesk Plus Cloud DataCenter");
                        messageUtil.setErorrMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("error", "admin.optood.sdpdatacenter.invalid"));
                    } else {
                        String sdpODUrl = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(sdpODDataCenter);
                        JSONObject output = getPortalInfo(sdpODUrl, accessToken);
                        // A null reply from the portals call leaves the body empty instead of
                        // writing an error.
                        if (output != null) {
                            PrintWriter print = response.getWriter();
                            print.println(output.toString());
                            print.close();
                        }
                    }
                }
                return mapping.findForward(null);
            } else if ("getPreValidationInfo".equals(forwardTo)) {
                OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
                // Pre-validation results are written only while no migration is running; in any
                // other state the response body is empty.
                if (coreConfig.getMigrationStatus() == OPtoODConstants.MigrationStatus.NOT_RUNNING.intValue()) {
                    response.setHeader("Content-Type", "application/json");
                    response.setCharacterEncoding("UTF-8");
                    JSONObject json = new JSONObject().put("hasPreValidationFailures", EntityMetaDataHandler.hasValidationFailures(new SDResourceBundle(request)));
                    response.getWriter().println(json.toString());
                }
                return mapping.findForward(null);
            } else if ("getPreValXLS".equals(forwardTo)) {
                File file = OPtoODMigrationUtil.getPreValXLSFile();
                if (file != null) {
                    // The download name is the file name cut off at its first dot, so "report.xls"
                    // is sent as "report".
                    String fileName = file.getName().substring(0, file.getName().indexOf("."));
                    SDPAPIUtil.getInstance().sendAttachement(file.getPath(), request, response, fileName, "XLS");
                }
                return mapping.findForward(null);
            } else if ("resumeMigration".equals(forwardTo)) {
                OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
                // Only a PAUSED run is resumed and marked RESUMED. The redirect back to the wizard
                // happens in every case, so a repeated or late request just reloads the page.
                if (coreConfig.getMigrationStatus() == OPtoODConstants.MigrationStatus.PAUSED.intValue()) {
                    AdminUtil.getInstance().resumeTask("OPToODZipCreationTemplate", null, null, null);
                    AdminUtil.getInstance().resumeTask("OPToODDataUploadTemplate", null, null, null);
                    coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.RESUMED);
                    EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "Migration resumed", "-", 2, 4, ServiceDeskUtil.getInstance().getUserId());
                }
                // A redirect, not a forward, so the browser lands on the wizard URL and a refresh
                // does not repeat the resume.
                ActionForward newAf = new ActionForward("/SetUpWizard.do?forwardTo=optood");
                newAf.setRedirect(true);
                return newAf;
            }
            // "showFormPage=true" asks for the form page even after every entity is complete.
            boolean showFormPage = false;
            if ("true".equals(request.getParameter("showFormPage"))) {
                showFormPage = true;
            }
            JSONObject entityDetailsJson = entityMetaDataHandler.getEntityDetailsJson();
            request.setAttribute("sdp_ondemand_urls_list", ODUrlJsonObj.toString());
            JSONArray entityList;
            if (entityDetailsJson.has("entityList")) {
                entityList = (JSONArray) entityDetailsJson.get("entityList");
                // Each entity's counts are read from the details JSON. Missing PROCESSED_COUNT or
                // TOTAL_COUNT default to 0, so an entity with status 3 and neither count counts as
                // complete.
                Long completedEntity = 0L;
                boolean isStarted = false;
                OPtoODCoreConfig coreConfig = new OPtoODCoreConfig();
                Long start_time = coreConfig.getStartTime();
                for (int i = 0; i < entityList.length(); i++) {
                    JSONObject entityJson = entityList.getJSONObject(i);
                    Long processed_count = 0L, total_count = 0L;

                    Long status = entityJson.getLong("STATUS");
                    if (entityJson.has("PROCESSED_COUNT")) {
                        processed_count = entityJson.getLong("PROCESSED_COUNT");
                    }
                    if (entityJson.has("TOTAL_COUNT")) {
                        total_count = entityJson.getLong("TOTAL_COUNT");
                    }

                    // isStarted depends only on the start time from the config object, not on the
                    // entity being looped over.
                    if (start_time != 0L && start_time < System.currentTimeMillis()) {
                        isStarted = true;
                    }
                    // An entity counts as complete when its status is 4, or when its status is 3
                    // and its processed count equals its total count.
                    if (status == 4 || (status == 3 && processed_count.longValue() == total_count.longValue())) {
                        completedEntity++;
                    }
                }
                // The progress page is possible only when the status is not NOT_RUNNING or the
                // config is flagged as already migrated.
                if (coreConfig.getMigrationStatus() != OPtoODConstants.MigrationStatus.NOT_RUNNING.intValue() || coreConfig.isAlreadyMigrated()) {
                    // Trace with 5 entities all complete, started, mode not "final": with
                    // showFormPage true, both clauses are false and the form screen is shown; with
                    // showFormPage false, the progress page is shown. With 3 of 5 complete and
                    // started, progress is shown either way.
                    if ("final".equals(mode) || (isStarted && (completedEntity != entityList.length() || !showFormPage)) || (completedEntity == entityList.length() && !showFormPage)) {
                        request.setAttribute("mode", mode);
						// The cloud URLs are set only if the stored data center is a key in the
						// configured URL object, so a data center no longer in that object shows
						// progress without links.
						if (ODUrlJsonObj.optJSONObject(coreConfig.getCloudDataCenter()) != null) {
							String sdpODUrl = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(coreConfig.getCloudDataCenter());
							request.setAttribute("sdp_ondemand_url", sdpODUrl);
							request.setAttribute("import_history_url", sdpODUrl + "/app/" + coreConfig.getCloudPortalName() + "/AdminDetails.cc?forwardTo=dataImportHistory");
						}
                        return mapping.findForward("displayProgress");
                    }
                }
            }
            // This is the fallback form screen, and it still reports whether a schedule is running
            // so the page can block a second start.
            boolean isMigrationInProgress = AdminUtil.getInstance().isScheduleEnabled("OPToODZipCreationTemplate") || AdminUtil.getInstance().isScheduleEnabled("OPToODDataUploadTemplate");
            request.setAttribute("isMigrationInProgress", isMigrationInProgress);
            return mapping.findForward("displayScreen");

        } catch (Exception e) {
            // Any exception, including ones rethrown from the branches above, ends with the
            // generic save error message and a null forward.
            messageUtil.setErorrMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("error", "sdp.archive.adminSetup.saveErrorMsg"));
            e.printStackTrace();
            return mapping.findForward(null);
        }
    }

    /**
     * Writes the submitted client id, secret, auth and token URLs and fixed scopes to an
     * OauthCredential row, then sets request attributes that lead the page into the OAuth
     * redirect. It updates the row matching credId when one exists; otherwise it inserts a new row
     * and stores the generated CREDENTIALID in the core config so later portal checks can find it.
     */
    private void addOrUpdateOauthCred(HttpServletRequest request, OpToOdMigrationForm form, Object credId) throws Exception {
		DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
		boolean exists = false;
		Row oauthRow = null;
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		// A null credId, or an id with no matching row, both lead to inserting a new row.
		if (credId != null) {
			Criteria pkCriteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credId, QueryConstants.EQUAL);
			dataObject = DataAccessUtil.getInstance().get("OauthCredential", pkCriteria);
			oauthRow = dataObject.getFirstRow("OauthCredential");
			exists = oauthRow != null ? true : false;
		}
		if (!exists) {
			oauthRow = new Row("OauthCredential");
		}
        // The auth and token URLs are derived from the account URL of the chosen data center, as
        // "<acc url>/oauth/v2/auth" and "<acc url>/oauth/v2/token".
        String accUrl= SdpODUrlUtil.getInstance().getAccUrlForOdDc(form.getSdpODDataCenter());
		oauthRow.set("CLIENTID", form.getOauthClientId());
		oauthRow.set("CLIENTSECRET", form.getOauthClientSecret());
		oauthRow.set("AUTHURL", accUrl+"/oauth/v2/auth");
		oauthRow.set("TOKENURL", accUrl+"/oauth/v2/token");
		oauthRow.set("SCOPE", "SDPOnDemand.setup.CREATE,SDPOnDemand.setup.READ,SDPOnDemand.setup.UPDATE");

		try {
			if (exists) {
				dataObject.updateRow(oauthRow);
				ResourcesUtil.getInstance().update(dataObject);
			} else {
				DataObject dob;
				// The new row goes into a separate empty DataObject so only it is added, and the
				// returned object supplies the generated CREDENTIALID.
				tempDO.addRow(oauthRow);
				dob = ResourcesUtil.getInstance().add(tempDO);
				credId = dob.getFirstValue("OauthCredential", "CREDENTIALID");
                OPtoODCoreConfig coreConf = EntityMetaDataHandler.getCoreConfig();
                coreConf.setCredentialID(credId.toString());
                EntityMetaDataHandler.getInstance().updateCoreConfig(coreConf);
			}
			request.setAttribute("od_dc", form.getSdpODDataCenter());
			request.setAttribute("client_id", form.getOauthClientId());
			request.setAttribute("client_secret", form.getOauthClientSecret());
			SDResourceBundle bnd = new SDResourceBundle(request);
			// The page is given this servlet path and the data center, client id and secret as
			// attributes, along with an info alert about the coming redirect.
			String url = "/servlet/OauthServlet?module=opodmigration";
			request.setAttribute("OauthInitUri", url);
			MailUtilities.setInfoAlert(request, bnd.getString("auth.oauth.common.redirect.info"));
		} catch (Exception e) {
			logger.log(Level.INFO, "Error occurred in saving credentials to db {0}", e.getMessage());
			throw e;
		}
	}

    /**
     * Calls the cloud portals endpoint with a GET and the given access token. Callers treat a null
     * result as "no portal information".
     */
    private JSONObject getPortalInfo(String sdpODUrl, String accessToken) throws Exception {
        return OPtoODMigrationUtil.getInstance().getResponseJSON(sdpODUrl + "/api/v3/portals", null, accessToken, "GET", null, false);
    }

	// checks whether admin access token has the permission to move data to the given portal or not
	private boolean isPermittedToMoveData(String portalName, String sdpODUrl, Object credId) throws Exception {
		// Without a stored credential, no token can be fetched, so access is refused at once.
		if (credId == null) {
			return false;
		}
		String accessToken = null;
		// Any failure to get a token counts as not permitted instead of an error, which sends the
		// caller to its credential-saving branch.
		try {
			accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(credId);
		} catch (Exception e) {
			return false;
		}
        JSONObject output = getPortalInfo(sdpODUrl, accessToken);
        if (output == null) {
            return false;
        }
        List<String> portalsList = new ArrayList<>();
        // The reply must hold a "portals" array, and each entry's "name" is compared to the
        // requested portal name by exact string match.
        JSONArray jsonArray = output.getJSONArray("portals");
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            portalsList.add(jsonObject.getString("name"));
        }
        return portalsList.contains(portalName);
    }
}
